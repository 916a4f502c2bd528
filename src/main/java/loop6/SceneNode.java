/*
 * Every constructed node pushes itself on a global singly linked list headed by root, which
 * nothing here shortens. renderAll brings each node's position and lightDirection into a given
 * mesh's frame; shadeAll zeroes three shared accumulators, lets each node linked into the scene
 * graph add to them through processFace, caps them at one and copies them into the face's three
 * vertex shades. The static accumulators and lightDirection are never created here, so they must
 * be assigned before renderAll or shadeAll runs.
 */
package loop6;

import loop4.Camera;
import loop4.Vector3;

public class SceneNode extends Transformable
{
    protected Vec3 color = new Vec3(0, 0, 0);
    protected SceneNode next;
    protected Vector3 direction;
    protected Vector3 offset = new Vector3(0, 0, 0);
    protected Camera localMatrix;
    private Camera worldMatrix;
    public static SceneNode root;
    protected static Vec3 accumulator0;
    protected static Vec3 accumulator1;
    protected static Vec3 accumulator2;
    protected static Vector3 lightDirection;

    public SceneNode()
    {
        this.direction = new Vector3(0, 0, 0);
        this.localMatrix = new Camera();
        this.worldMatrix = new Camera();
        // The new node becomes the head, so the list runs from the newest node to the oldest.
        this.next = SceneNode.root;
        SceneNode.root = this;
    }

    public final Vec3 getColor()
    {
        return this.color;
    }

    public final void setColor(float x, float y, float z)
    {
        this.color.x = x;
        this.color.y = y;
        this.color.z = z;
    }

    /**
     * Keeps the caller's vector itself, so renderAll later writes into it.
     */
    public final void setOffset(Vector3 offset)
    {
        this.offset = offset;
    }

    public final void setDirection(Vector3 direction)
    {
        this.direction = direction;
    }

    public final SceneNode getNext()
    {
        return this.next;
    }

    /**
     * For each node, offset becomes its world position relative to the mesh in the mesh's frame,
     * and direction becomes lightDirection carried through that frame and the node's own
     * orientation.
     */
    public static void renderAll(MeshNode mesh)
    {
        for (SceneNode node = SceneNode.root; node != null; node = node.next)
        {
            mesh.worldOrientation.transposeInto(node.worldMatrix);
            node.offset.set(node.worldPosition);
            node.offset.subtract(mesh.worldPosition);
            node.offset.transform(node.worldMatrix);
            node.direction.set(SceneNode.lightDirection);
            // This must follow the offset transform: offset uses only the transposed mesh
            // orientation, direction the combined matrix.
            node.worldMatrix.multiply(node.worldOrientation);
            node.direction.transform(node.worldMatrix);
        }
    }

    /**
     * Does nothing here, so a plain node adds nothing to the accumulators.
     */
    public void processFace(final Face face)
    {
    }

    public static void shadeAll(final Face face)
    {
        // The accumulators are shared statics, so they are zeroed for each face before any node
        // adds to them.
        SceneNode.accumulator0.x = 0.0f;
        SceneNode.accumulator0.y = 0.0f;
        SceneNode.accumulator0.z = 0.0f;
        SceneNode.accumulator1.x = 0.0f;
        SceneNode.accumulator1.y = 0.0f;
        SceneNode.accumulator1.z = 0.0f;
        SceneNode.accumulator2.x = 0.0f;
        SceneNode.accumulator2.y = 0.0f;
        SceneNode.accumulator2.z = 0.0f;
        // Only nodes linked into the scene graph contribute to the face's shading.
        for (SceneNode node = SceneNode.root; node != null; node = node.next)
        {
            if (node.getParent() != null || node.getFirstChild() != null || node.getPrevSibling() != null || node.getNextSibling() != null)
            {
                node.processFace(face);
            }
        }
        // Capping is only from above: a sum of 1.7 becomes 1, while negative sums reach the shades
        // unchanged.
        SceneNode.accumulator0.clampToUnit();
        SceneNode.accumulator1.clampToUnit();
        SceneNode.accumulator2.clampToUnit();
        face.vertexData[0].shade.set(SceneNode.accumulator0);
        face.vertexData[1].shade.set(SceneNode.accumulator1);
        face.vertexData[2].shade.set(SceneNode.accumulator2);
    }
}
