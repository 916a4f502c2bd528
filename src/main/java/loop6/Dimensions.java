package loop6;

/**
 * Holds the camera's near and far clip distances and field of view exactly as given; neither
 * the constructor nor the setters check sign or range, so zero and negative values are kept.
 */
public class Dimensions extends Transformable
{
    private float nearClip;
    private float farClip;
    private float fieldOfView;
    
    public Dimensions(final float nearClip, final float farClip, final float fieldOfView)
    {
        this.nearClip = nearClip;
        this.farClip = farClip;
        this.fieldOfView = fieldOfView;
    }
    
    public final float getNearClip()
    {
        return this.nearClip;
    }
    
    public final float getFarClip()
    {
        return this.farClip;
    }
    
    public final float getFieldOfView()
    {
        return this.fieldOfView;
    }
    
    public final void setNearClip(final float nearClip)
    {
        this.nearClip = nearClip;
    }
    
    public final void setFarClip(final float farClip)
    {
        this.farClip = farClip;
    }
    
    public final void setFieldOfView(final float fieldOfView)
    {
        this.fieldOfView = fieldOfView;
    }
}
