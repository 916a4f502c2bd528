package loop4;

/**
 * A 4x4 transform for row vectors: rows 0..2 hold the rotation, row 3 the translation.
 */
public class Matrix4 {
    public float[][] matrix = new float[4][4];

    public Matrix4() {
        loadIdentity();
    }

    public final void loadIdentity() {
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                matrix[i][j] = i == j ? 1 : 0;
    }

    public final void setOrientation(Camera c) {
        for (int i = 0; i < 3; i++)
            System.arraycopy(c.matrix[i], 0, matrix[i], 0, 3);
    }

    public final void setPosition(Vector3 v) {
        matrix[3][0] = v.x;
        matrix[3][1] = v.y;
        matrix[3][2] = v.z;
    }

    /**
     * Scales columns 0, 1 and 2 by sx, sy and sz, translation included.
     */
    public final Matrix4 perspective(float sx, float sy, float sz) {
        for (int i = 0; i < 4; i++) {
            matrix[i][0] *= sx;
            matrix[i][1] *= sy;
            matrix[i][2] *= sz;
        }
        return this;
    }
}
