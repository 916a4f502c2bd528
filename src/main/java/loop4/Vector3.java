package loop4;

/**
 * A point or direction in 3D space. Vectors are rows: transform multiplies this vector by a
 * matrix from the left.
 */
public class Vector3 {
    public float x, y, z;

    public Vector3() {
    }

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void set(Vector3 v) {
        x = v.x;
        y = v.y;
        z = v.z;
    }

    public final void add(Vector3 v) {
        x += v.x;
        y += v.y;
        z += v.z;
    }

    public final void subtract(Vector3 v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
    }

    public final void scale(float s) {
        x *= s;
        y *= s;
        z *= s;
    }

    public final float dot(Vector3 v) {
        return x * v.x + y * v.y + z * v.z;
    }

    /**
     * This becomes this x v.
     */
    public final void cross(Vector3 v) {
        float cx = y * v.z - z * v.y;
        float cy = z * v.x - x * v.z;
        float cz = x * v.y - y * v.x;
        x = cx;
        y = cy;
        z = cz;
    }

    public final void normalize() {
        scale(1 / (float) Math.sqrt(x * x + y * y + z * z));
    }

    /**
     * This becomes this (as a row) times the rotation.
     */
    public final void transform(Camera c) {
        float[][] m = c.matrix;
        float tx = x * m[0][0] + y * m[1][0] + z * m[2][0];
        float ty = x * m[0][1] + y * m[1][1] + z * m[2][1];
        float tz = x * m[0][2] + y * m[1][2] + z * m[2][2];
        x = tx;
        y = ty;
        z = tz;
    }

    /**
     * This becomes this (as a row) times the 3x3 part, plus row 3.
     */
    public final void transform(Matrix4 t) {
        float[][] m = t.matrix;
        float tx = x * m[0][0] + y * m[1][0] + z * m[2][0] + m[3][0];
        float ty = x * m[0][1] + y * m[1][1] + z * m[2][1] + m[3][1];
        float tz = x * m[0][2] + y * m[1][2] + z * m[2][2] + m[3][2];
        x = tx;
        y = ty;
        z = tz;
    }

    /**
     * Negates the vector, as SceneRenderer needs to turn the camera position into the view
     * translation.
     */
    public final void negate() {
        x = -x;
        y = -y;
        z = -z;
    }

    public void print() {
        System.out.println(x + ", " + y + ", " + z);
    }
}
