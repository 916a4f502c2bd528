package loop6;

import loop4.Vector3;

/**
 * This class is just a container for storing the vertex data at multiple
 * stages of processing - object and view.
 */
public class Vertex {
    public Vector3 objectPosition;
    /**
     * This is the position the clipper tests and interpolates. Bit n of clipFlags equals
     * TriangleClipper's 1 << n; for example, bit 5 is 0x20, CLIP_BEHIND.
     */
    public Vector3 rotatedPosition;

    public int screenX, screenY;
    public int depth;

    public float invZ;

    /**
     * After perspective projection, the Vertex class records which viewing
     * frustum planes that the vertex has breached.
     * <p/>
     * <pre>
     * 0) Far Clip
     * 1) Top Clip
     * 2) Bottom Clip
     * 3) Right Clip
     * 4) Left Clip
     * 5) Near Clip (Behind)
     * </pre>
     */
    public int clipFlags;

    public int transformVersion, screenVersion;

    public Vertex() {
        objectPosition = new Vector3();
        rotatedPosition = new Vector3();
    }

    /**
     * Only objectPosition takes the given values; rotatedPosition starts new in every constructor.
     */
    public Vertex(Vector3 theVertex) {
        objectPosition = new Vector3();
        objectPosition.set(theVertex);

        rotatedPosition = new Vector3();
    }

    public Vertex(float x, float y, float z) {
        objectPosition = new Vector3(x, y, z);
        rotatedPosition = new Vector3();
    }

    public void dumpVertex() {
        System.out.println("*VERTEX DATA*");
        System.out.println("Object vertex:");
        objectPosition.print();
        System.out.println("Rotated vertex:");
        rotatedPosition.print();
    }
}
