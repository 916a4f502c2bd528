package loop4;

/**
 * A 3x3 rotation for row vectors (v' = v M), the identity when new.
 */
public class Camera {
    public float[][] matrix = new float[3][3];

    public Camera() {
        matrix[0][0] = matrix[1][1] = matrix[2][2] = 1;
    }

    public final void set(Camera c) {
        for (int i = 0; i < 3; i++)
            System.arraycopy(c.matrix[i], 0, matrix[i], 0, 3);
    }

    /**
     * This becomes this x c.
     */
    public final void multiply(Camera c) {
        float[][] a = matrix, b = c.matrix;
        float[][] r = new float[3][3];
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                r[i][j] = a[i][0] * b[0][j] + a[i][1] * b[1][j] + a[i][2] * b[2][j];
        matrix = r;
    }

    /**
     * A turn of angle radians about the axis, right-handed; the axis need not be unit.
     */
    public final void setAxisAngle(Vector3 axis, float angle) {
        float len = (float) Math.sqrt(axis.dot(axis));
        float x = axis.x / len, y = axis.y / len, z = axis.z / len;
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle), t = 1 - c;
        matrix[0][0] = t * x * x + c;
        matrix[0][1] = t * x * y + s * z;
        matrix[0][2] = t * x * z - s * y;
        matrix[1][0] = t * x * y - s * z;
        matrix[1][1] = t * y * y + c;
        matrix[1][2] = t * y * z + s * x;
        matrix[2][0] = t * x * z + s * y;
        matrix[2][1] = t * y * z - s * x;
        matrix[2][2] = t * z * z + c;
    }

    /**
     * The transpose goes into target, which for a rotation is its inverse.
     */
    public final void transposeInto(Camera target) {
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                target.matrix[j][i] = matrix[i][j];
    }

    /**
     * Appends the shortest turn that takes the direction from onto the direction to.
     */
    public final void rotateBetween(Vector3 from, Vector3 to) {
        Vector3 axis = new Vector3();
        axis.set(from);
        axis.cross(to);
        float cos = from.dot(to) / (float) Math.sqrt(from.dot(from) * to.dot(to));
        float angle = (float) Math.acos(Math.max(-1, Math.min(1, cos)));
        if (axis.dot(axis) < 1e-12f) {
            if (cos > 0)
                return;
            // Opposite directions: turn half way round any axis across them.
            axis.set(from.y, -from.x, 0);
            if (axis.dot(axis) < 1e-12f)
                axis.set(0, from.z, -from.y);
        }
        Camera turn = new Camera();
        turn.setAxisAngle(axis, angle);
        multiply(turn);
    }

    /**
     * Inverts the rotation in place.
     */
    public final void invert() {
        Camera copy = new Camera();
        copy.set(this);
        copy.transposeInto(this);
    }
}
