/*
 * Gathers faces into a fixed-size array in the order added; relinkFaces then chains the held faces
 * through their next fields in that order, and clear rewinds the counters without emptying the
 * array.
 */
package loop6;

public class FaceBuffer
{
    private int count;
    private int capacity;
    private int pending;
    private int writeIndex;
    private Face[] faces;
    
    public FaceBuffer(final int capacity)
    {
        this.count = 0;
        this.capacity = capacity;
        this.faces = new Face[capacity];
        this.pending = 0;
        this.writeIndex = 0;
    }
    
    public boolean isEmpty()
    {
        return this.count == 0;
    }
    
    public int getCount()
    {
        return this.count;
    }
    
    public Face[] getFaces()
    {
        return this.faces;
    }
    
    public void clear()
    {
        this.writeIndex = (this.count = 0);
        this.pending = 0;
    }
    
    public void removeLast()
    {
        --this.count;
        --this.pending;
        --this.writeIndex;
    }
    
    /**
     * No capacity check: the store throws once writeIndex reaches capacity.
     */
    public void add(final Face face)
    {
        ++this.count;
        this.faces[this.writeIndex++] = face;
    }
    
    /**
     * Needs at least one face; with count 0 the final store indexes -1 and throws.
     */
    public void relinkFaces()
    {
        int i;
        for (i = 0; i < this.count - 1; ++i)
        {
            this.faces[i].next = this.faces[i + 1];
        }
        this.faces[this.count - 1].next = null;
    }
}
