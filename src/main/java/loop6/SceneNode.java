package loop6;

import loop4.Camera;
import loop4.Vector3;

/**
 * Every constructed node joins a static singly linked list starting at root, newest first;
 * renderAll and shadeAll walk that list.
 */
public class SceneNode extends SceneNode2
{
    protected Vec3 position2 = new Vec3(0, 0, 0);
    protected SceneNode next;
    protected Vector3 origin;
    protected Vector3 offset = new Vector3(0, 0, 0);
    protected Camera localMatrix;
    private Camera worldMatrix;
    public static SceneNode root;
    protected static Vec3 accumulatorX;
    protected static Vec3 accumulatorY;
    protected static Vec3 accumulatorZ;
    protected static Vector3 lightDirection;

    public SceneNode()
    {
        this.origin = new Vector3(0, 0, 0);
        this.localMatrix = new Camera();
        this.worldMatrix = new Camera();
        this.next = SceneNode.root;
        SceneNode.root = this;
    }

    public final Vec3 getPosition2()
    {
        return this.position2;
    }

    public final void setPosition(float x, float y, float z)
    {
        this.position2.x = x;
        this.position2.y = y;
        this.position2.z = z;
    }

    /**
     * The vector is stored, not copied, and renderAll overwrites it in place, so the caller's
     * instance changes too.
     */
    public final void setOffset(Vector3 offset)
    {
        this.offset = offset;
    }

    public final void setOrigin(Vector3 origin)
    {
        this.origin = origin;
    }

    public final SceneNode getNext()
    {
        return this.next;
    }

    /**
     * For each node, offset becomes its world position relative to the mesh in the mesh's frame,
     * and origin becomes lightDirection carried through that frame and the node's own orientation.
     */
    public static void renderAll(MeshNode node)
    {
        for (SceneNode scene = SceneNode.root; scene != null; scene = scene.next)
        {
            node.worldOrientation.transposeInto(scene.worldMatrix);
            scene.offset.set(scene.worldPosition);
            scene.offset.subtract(node.worldPosition);
            scene.offset.transform(scene.worldMatrix);
            scene.origin.set(SceneNode.lightDirection);
            // This must follow the offset transform: offset uses only the transposed mesh
            // orientation, origin the combined matrix.
            scene.worldMatrix.multiply(scene.worldOrientation);
            scene.origin.transform(scene.worldMatrix);
        }
    }

    public void processFace(final Face face)
    {
    }

    public static void shadeAll(final Face face)
    {
        (SceneNode.accumulatorX).x = 0.0f;
        (SceneNode.accumulatorX).y = 0.0f;
        (SceneNode.accumulatorX).z = 0.0f;
        (SceneNode.accumulatorY).x = 0.0f;
        (SceneNode.accumulatorY).y = 0.0f;
        (SceneNode.accumulatorY).z = 0.0f;
        (SceneNode.accumulatorZ).x = 0.0f;
        (SceneNode.accumulatorZ).y = 0.0f;
        (SceneNode.accumulatorZ).z = 0.0f;
        // Only nodes linked into the scene graph contribute to the face's shading.
        for (SceneNode scene = SceneNode.root; scene != null; scene = scene.next)
        {
            if (scene.getParent() != null || scene.getFirstChild() != null || scene.getPrevSibling() != null || scene.getNextSibling() != null)
            {
                scene.processFace(face);
            }
        }
        (SceneNode.accumulatorX).clampToUnit();
        (SceneNode.accumulatorY).clampToUnit();
        (SceneNode.accumulatorZ).clampToUnit();
        // Accumulators are capped at 1 above but not below; the face needs at least three
        // vertexData entries.
        face.vertexData[0].shade.set(SceneNode.accumulatorX);
        face.vertexData[1].shade.set(SceneNode.accumulatorY);
        face.vertexData[2].shade.set(SceneNode.accumulatorZ);
    }
}
