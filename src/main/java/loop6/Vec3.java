/*
 * Mutable triple of floats used for colours and points, compared by exact equality and capped from
 * above by clampToUnit.
 */
package loop6;

public class Vec3
{
    public float x;
    public float y;
    public float z;
    
    public Vec3(final float x, final float y, final float z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }
    
    public boolean isEqualTo(final Vec3 vec3)
    {
        // Plain float ==: NaN never matches, and 0.0 matches −0.0.
        if (vec3.x == this.x && vec3.y == this.y && vec3.z == this.z)
        {
            return true;
        }
        return false;
    }
    
    public final void reset()
    {
        this.x = 0.0f;
        this.y = 0.0f;
        this.z = 0.0f;
    }
    
    public final void set(final Vec3 vec3)
    {
        this.x = vec3.x;
        this.y = vec3.y;
        this.z = vec3.z;
    }
    
    /**
     * Only values above one change: (1.5, −0.2, 0.7) becomes (1, −0.2, 0.7).
     */
    public void clampToUnit()
    {
        if (this.x > 1.0f)
        {
            this.x = 1.0f;
        }
        if (this.y > 1.0f)
        {
            this.y = 1.0f;
        }
        if (this.z > 1.0f)
        {
            this.z = 1.0f;
        }
    }
}
