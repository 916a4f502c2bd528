package loop6;

/**
 * Holds three extents exactly as given; neither the constructor nor the setters check sign or
 * range, so zero and negative values are kept.
 */
public class Dimensions extends SceneNode2
{
    private float width;
    private float height;
    private float depth;
    
    public Dimensions(final float width, final float height, final float depth)
    {
        this.width = width;
        this.height = height;
        this.depth = depth;
    }
    
    public final float getWidth()
    {
        return this.width;
    }
    
    public final float getHeight()
    {
        return this.height;
    }
    
    public final float getDepth()
    {
        return this.depth;
    }
    
    public final void setWidth(final float width)
    {
        this.width = width;
    }
    
    public final void setHeight(final float height)
    {
        this.height = height;
    }
    
    public final void setDepth(final float depth)
    {
        this.depth = depth;
    }
}
