package loop6;

/**
 * An integer rectangle.
 */
public class IntRect
{
    /**
     * Nothing here enforces left <= right or top <= bottom.
     */
    public int left;
    public int top;
    public int right;
    public int bottom;
}
