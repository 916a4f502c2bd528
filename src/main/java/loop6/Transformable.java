package loop6;

import loop4.Camera;
import loop4.Vector3;

/**
 * A node of the scene graph. It holds its position and orientation relative to
 * its parent's coordinate system, as well as some overrideable rendering routines.
 */
public class Transformable {
    /**
     * This is where you can put your AI or other code.
     */
    public void onUpdate() {
    }

    public final Vector3 getPosition() {
        return position;
    }


    public final Camera getOrientation() {
        return orientation;
    }

    protected final Vector3 getWorldPosition() {
        return worldPosition;
    }

    protected final Camera getWorldOrientation() {
        return worldOrientation;
    }

    /**
     * A convenience mutator method to set the position of this transformable in its
     * parent's coordinate system.
     *
     * @param theVector the new position.
     */
    public final void setPosition(Vector3 theVector) {
        position.set(theVector);
    }

    public final void setPositionXYZ(float x, float y, float z) {
        position.set(x, y, z);
    }

    public final void setOrientation(Camera theCamera) {
        orientation.set(theCamera);
    }
    // The position of this node relative to its parent.
    protected Vector3 position = new Vector3();
    // The rotation matrix describing this node's orientation relative to
    // its parent.
    protected Camera orientation = new Camera();
    // The position of this object in world space...
    protected Vector3 worldPosition = new Vector3();
    // The orientation of this object in world space...
    protected Camera worldOrientation = new Camera();
    /**
     * A reference to this transformable's parent in the scene graph. This pointer is
     * null for the root.
     */
    private Transformable parent;
    /**
     * A reference to this transformable's first child in the scene graph. This pointer
     * is null if this transformable has no children.
     */
    private Transformable firstChild;
    /**
     * A doubly-linked list of siblings of this transformable. The last child's next
     * sibling is null, and the first child's previous sibling is null.
     */
    private Transformable nextSibling;
    private Transformable prevSibling;

    /**
     * Creates a node at the origin with the default orientation.
     */
    public Transformable() {
        parent = null;
        firstChild = null;
        nextSibling = null;
        prevSibling = null;
    }

    public Transformable(Vector3 initialPosition, Camera initialOrientation) {
        position.set(initialPosition);
        orientation.set(initialOrientation);

        parent = null;
        firstChild = null;
        nextSibling = null;
        prevSibling = null;
    }

    /**
     * Access functions for the parent, first child, sibling pointers and previous
     * sibling pointers.
     */
    public final Transformable getParent() {
        return parent;
    }

    public final Transformable getFirstChild() {
        return firstChild;
    }

    public final Transformable getNextSibling() {
        return nextSibling;
    }

    public final Transformable getPrevSibling() {
        return prevSibling;
    }

    /**
     * Adds a new child to the front of this node's list of children.
     *
     * @param newChild the node to add as a child.
     */
    public void addChild(Transformable newChild) {
        // Detach the new child from any previous parent first.
        newChild.unlink();

        // Insertion at the front means children are visited in reverse order of addition.
        if (firstChild != null) firstChild.prevSibling = newChild;

        newChild.prevSibling = null;
        newChild.nextSibling = firstChild;
        newChild.parent = this;
        firstChild = newChild;
    }

    /**
     * Detaches this node from its parent, if any. This is used by addChild to prevent
     * the addition of the same node to two or more different parents at the same time.
     */
    public void unlink() {
        // A null prevSibling marks the head of the list, so the parent's firstChild moves on. This
        // node's own parent and sibling links are then cleared, so a second unlink does nothing.
        if (prevSibling == null) {
            if (parent != null) {
                parent.firstChild = nextSibling;

                if (nextSibling != null)
                    nextSibling.prevSibling = null;
            }
        } else {
            if (nextSibling != null)
                nextSibling.prevSibling = prevSibling;

            prevSibling.nextSibling = nextSibling;
        }
        parent = null;
        nextSibling = null;
        prevSibling = null;
    }

    /**
     * This recursive procedure performs a depth-first traversal of the scene tree,
     * carrying the accumulated rotation and translation down the branches to
     * all sub-transformables.
     */
    public void render(Vector3 parentPosition, Camera parentOrientation)
    {
        // First, concatenate this node's position with that of its parent.
        worldPosition.set(position);
        // The position goes through the parent orientation, not this node's own, before the parent
        // position is added, as accumulatePosition does.
        worldPosition.transform(parentOrientation);
        worldPosition.add(parentPosition);

        worldOrientation.set(orientation);
        worldOrientation.multiply(parentOrientation);

        // Render all children
        for (Transformable n = firstChild;
             n != null;
             n = n.nextSibling) {
            // Each child receives this node's world transform, not the parent's.
            n.render(worldPosition, worldOrientation);
        }

        // Render this node with the final global transform
        drawTriangles(SceneRenderer.current.getFaceBuffer(), SceneRenderer.activeCamera, 0);
    }

    /**
     * The base class draws nothing, and subclasses override this.
     */
    public void drawTriangles(FaceBuffer buffer, PerspectiveCamera camera, int clipMode) {
    }

    /**
     * This method turns this node so that it looks at a given target point.
     * The position of the node is kept.
     */
    public void lookAt(Vector3 targetPoint) {
        // The look direction comes from this node's local orientation, so the direction to the
        // global target is turned into the parent's frame below.
        Camera globalOrientation = new Camera();
        globalOrientation.set(orientation);

        // Assume that the camera is pointing down the forward vector with
        // no strafe.
        Vector3 lookVector = new Vector3(0, 0, 1);
        lookVector.transform(globalOrientation);
        lookVector.normalize();

        Vector3 upVector = new Vector3(0, 1, 0);
        upVector.transform(globalOrientation);

        Vector3 cameraPosition = new Vector3();
        accumulatePosition(cameraPosition);
        // The caller's targetPoint is overwritten with the unit direction from this node to the
        // target.
        targetPoint.subtract(cameraPosition);
        targetPoint.normalize();

        cameraPosition.set(targetPoint);
        if (parent != null) {
            parent.accumulateOrientation(globalOrientation);
            globalOrientation.invert();
            cameraPosition.transform(globalOrientation);
        }
        orientation.rotateBetween(lookVector, cameraPosition);
    }

    /**
     * This method computes the global position of this node.
     */
    public void accumulatePosition(Vector3 globalPosition) {
        globalPosition.set(position);

        // This walks to the root, applying each ancestor's orientation and then its position. This
        // node's own orientation is not applied.
        Transformable n = parent;
        while (n != null) {
            globalPosition.transform(n.orientation);
            globalPosition.add(n.position);

            n = n.parent;
        }
    }

    /**
     * This method computes the global orientation of this node.
     */
    public void accumulateOrientation(Camera globalOrientation) {
        globalOrientation.set(orientation);

        Transformable n = parent;
        while (n != null) {
            // Ancestor orientations are multiplied from the nearest parent to the root, the same
            // order render uses.
            globalOrientation.multiply(n.orientation);
            n = n.parent;
        }
    }
}
