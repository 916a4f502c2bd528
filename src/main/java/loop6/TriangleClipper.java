package loop6;

import loop4.Vector3;

/**
 * This class clips triangles to the view frustum.
 * <p/>
 * It takes the render state, normal and flags of the source face, the vertices
 * and vertex attributes, and the kinds of clipping to perform, and sends the
 * resulting triangles to a face buffer. New vertices and attributes are
 * interpolated along the clipped edges.
 * <p/>
 * Each call for one face has its own scratch vertices and attributes, so we keep
 * arrays of 127 of them.
 */
public class TriangleClipper {
    // This is the most calls that clipping one face can make: seven levels, the six planes and
    // CLIP_NONE, each call making at most two at the next, give 1 + 2 + ... + 64 = 127.
    protected static final int MAX_DEPTH = 127;

    // Clip flags for whether or not a vertex or edge is clipped.
    protected static final int CLIP_NONE = 0x00;
    /**
     * The plane bits are ordered so that clipTriangle's clipFlag >> 1 steps from CLIP_BEHIND
     * (0x20) through left, right, bottom and top to CLIP_FAR and then CLIP_NONE. Changing a value
     * changes the order in which the planes are clipped.
     */
    protected static final int CLIP_FAR = 0x01;
    protected static final int CLIP_TOP = 0x02;
    protected static final int CLIP_BOTTOM = 0x04;
    protected static final int CLIP_RIGHT = 0x08;
    protected static final int CLIP_LEFT = 0x10;
    protected static final int CLIP_BEHIND = 0x20;

    // Reference to the camera so we can grab its near and far
    // plane settings.
    private PerspectiveCamera camera;

    // This is the sink that will receive the output data from the clipper.
    private FaceBuffer sink;

    // Our vertex and face memory pools.
    private VertexPool vertexPool;
    private VertexDataPool attrPool;
    private TrianglePool triPool;

    // The clipper's current depth.
    private int depth;

    // This is our actual set of scratch Vertex objects we're going to use.
    private Vertex[] clipVertsA = new Vertex[MAX_DEPTH];
    private Vertex[] clipVertsB = new Vertex[MAX_DEPTH];
    private VertexData[] clipAttrsA = new VertexData[MAX_DEPTH];
    private VertexData[] clipAttrsB = new VertexData[MAX_DEPTH];

    // This is the polygon normal, the render state and the polygon's face flags.
    private Vector3 faceNormal;
    private RenderState renderState;
    private int faceFlags;

    /**
     * All scratch vertices and attributes are allocated once here, so clipping itself allocates
     * nothing outside the pools.
     */
    public TriangleClipper() {
        for (int i = 0; i < MAX_DEPTH; i++) {
            clipVertsA[i] = new Vertex();
            clipVertsB[i] = new Vertex();
            clipAttrsA[i] = new VertexData();
            clipAttrsB[i] = new VertexData();
        }
    }

    /**
     * This must run before setFaceInfo and clipTriangle, because computeClipFlags and clipEdge
     * read their near and far values from this camera.
     */
    public void setup(PerspectiveCamera camera,
                      FaceBuffer sink,
                      VertexPool vertexPool,
                      VertexDataPool attrPool,
                      TrianglePool triPool,
                      RenderState r) {
        this.camera = camera;
        this.sink = sink;
        this.vertexPool = vertexPool;
        this.attrPool = attrPool;
        this.triPool = triPool;
        renderState = r;
    }

    /**
     * Setting depth to -1 makes the first clipTriangle call of the face use slot 0. It must be
     * called before every face is clipped, or depth keeps counting from the last face.
     */
    public final void setFaceInfo(int faceFlags,
                                  Vector3 surfaceNormal) {
        // Reset clipper for a new face!
        depth = -1;
        faceNormal = surfaceNormal;
        this.faceFlags = faceFlags;
    }

    /**
     * This method tests to see if a vertex is visible with respect to the clipping
     * frustum. It sets the vertices' clip flags to reflect if the vertex is ok, or
     * clipped beyond the top/bottom/left/right, far or near sides of the frustum.
     */
    public void computeClipFlags(Vertex v) {
        // Assume all is ok, until we hear otherwise...
        v.clipFlags = 0;

        // Left and right clipping...
        if (v.rotatedPosition.x > v.rotatedPosition.z) v.clipFlags += TriangleClipper.CLIP_LEFT;
        // The side planes are x = ±z and y = ±z. For example, z = 10 and x = 12 sets CLIP_LEFT.
        if (v.rotatedPosition.x < -v.rotatedPosition.z) v.clipFlags += TriangleClipper.CLIP_RIGHT;

        // Top and bottom clipping...
        if (v.rotatedPosition.y > v.rotatedPosition.z) v.clipFlags += TriangleClipper.CLIP_BOTTOM;
        if (v.rotatedPosition.y < -v.rotatedPosition.z) v.clipFlags += TriangleClipper.CLIP_TOP;

        // Near and far clipping...
        if (v.rotatedPosition.z > camera.getFarLimit()) v.clipFlags += TriangleClipper.CLIP_FAR;
        // This is an assignment, not an add, so a vertex behind the near plane carries only
        // CLIP_BEHIND and loses any side or far bits.
        if (v.rotatedPosition.z < camera.getNearOverFar()) v.clipFlags = TriangleClipper.CLIP_BEHIND;
    }

    /**
     * This method performs an aggregate clipping operation where some, all, or
     * none of the vertices are clipped to the viewport.
     * <p/>
     * Each call clips against the plane given by clipFlag and then recurses with
     * the next lower plane flag, until no planes are left.
     */
    public void clipTriangle(Vertex v1,
                             Vertex v2,
                             Vertex v3,
                             VertexData a1,
                             VertexData a2,
                             VertexData a3,
                             int clipFlag) {
        // depth is never decremented on return, so every call for one face takes a fresh pair of
        // slots. A sibling call then cannot overwrite scratch vertices that a deeper call still
        // reads. Only MAX_DEPTH calls fit per face.
        depth++;

        // Grab a set of local vertices from depth for us to use...
        Vertex vertA = clipVertsA[depth];
        Vertex vertB = clipVertsB[depth];

        // Grab a set of local attrs from depth for us to use...
        VertexData attrA = clipAttrsA[depth];
        VertexData attrB = clipAttrsB[depth];

        // If we've got no more clipping to do then just screen map the
        // vertices.
        if (clipFlag == TriangleClipper.CLIP_NONE) {
            // Copies of the vertices and attributes come from the object pools.
            Vertex newVert1, newVert2, newVert3;
            // Scratch slots are reused by the next face, so the output triangle gets pooled copies
            // of positions and attributes.
            newVert1 = vertexPool.obtain(v1.rotatedPosition);
            newVert2 = vertexPool.obtain(v2.rotatedPosition);
            newVert3 = vertexPool.obtain(v3.rotatedPosition);

            // Screen mapping happens only after every plane is done, so only positions inside the
            // frustum are projected.
            camera.updateScreen(newVert1);
            camera.updateScreen(newVert2);
            camera.updateScreen(newVert3);

            Face finishedPoly;
            finishedPoly = triPool.addTriangle(renderState,
                    newVert1,
                    newVert2,
                    newVert3,
                    attrPool.copyAttrs(a1),
                    attrPool.copyAttrs(a2),
                    attrPool.copyAttrs(a3),
                    faceNormal, faceFlags);

            sink.add(finishedPoly);

            return;
        }

        // Check for trivial accept/reject...
        if ((v1.clipFlags & clipFlag) != TriangleClipper.CLIP_NONE) {
            // Vertex #1 is clipped.
            if ((v2.clipFlags & clipFlag) != TriangleClipper.CLIP_NONE) {
                // Vertices #1 and #2 are clipped.
                if ((v3.clipFlags & clipFlag) != TriangleClipper.CLIP_NONE) {
                    // All 3 are clipped - triangle is trivially rejected!
                    return;
                } else {
                    // ONLY vertex #1 and #2 are clipped - we have clipped vertices 1 and 2
                    // to vertices 1b and 2b and we have created one final triangle.
                    clipEdge(clipFlag, v3, v1, vertA, a3, a1, attrA);
                    clipEdge(clipFlag, v3, v2, vertB, a3, a2, attrB);
                    // The order v3, 1b, 2b follows the cyclic order 3, 1, 2, which keeps the
                    // source winding.
                    clipTriangle(v3, vertA, vertB, a3, attrA, attrB, clipFlag >> 1);
                }
            } else // 2 doesn't have the flag...
            {
                if ((v3.clipFlags & clipFlag) != TriangleClipper.CLIP_NONE) {
                    // ONLY #1 and #3 clipped.
                    clipEdge(clipFlag, v2, v1, vertA, a2, a1, attrA);
                    clipEdge(clipFlag, v2, v3, vertB, a2, a3, attrB);
                    clipTriangle(vertA, v2, vertB, attrA, a2, attrB, clipFlag >> 1);
                } else {
                    // ONLY vertex #1 is clipped - we have clipped vertex #1 to make 1b
                    // and two final triangles exist.
                    clipEdge(clipFlag, v2, v1, vertA, a2, a1, attrA);
                    clipEdge(clipFlag, v3, v1, vertB, a3, a1, attrB);
                    // The quad 1b, 2, 3, 1b' is split as a fan from vertA, keeping the source
                    // winding.
                    clipTriangle(vertA, v2, v3, attrA, a2, a3, clipFlag >> 1);
                    clipTriangle(vertA, v3, vertB, attrA, a3, attrB, clipFlag >> 1);
                }
            }
        } else {
            if ((v2.clipFlags & clipFlag) != TriangleClipper.CLIP_NONE) {
                // 2 is clipped to 2b - v1 is fine. There are 2 cases - 3 is fine, or
                // 3 is clipped - in which case 3 gets clipped to 3b as well.
                if ((v3.clipFlags & clipFlag) != TriangleClipper.CLIP_NONE) {
                    // #1 is fine - #2 and #3 must be clipped to 2b and 3b.
                    clipEdge(clipFlag, v1, v2, vertA, a1, a2, attrA);
                    clipEdge(clipFlag, v1, v3, vertB, a1, a3, attrB);
                    clipTriangle(v1, vertA, vertB, a1, attrA, attrB, clipFlag >> 1);
                } else {
                    // ONLY 2 is clipped - two final triangles exist.
                    clipEdge(clipFlag, v1, v2, vertA, a1, a2, attrA);
                    clipEdge(clipFlag, v3, v2, vertB, a3, a2, attrB);
                    // The quad 1, 2b, 2b', 3 is split as a fan from v3 into two triangles with the
                    // source winding.
                    clipTriangle(v1, vertA, v3, a1, attrA, a3, clipFlag >> 1);
                    clipTriangle(vertA, vertB, v3, attrA, attrB, a3, clipFlag >> 1);
                }
            } else {
                if ((v3.clipFlags & clipFlag) != TriangleClipper.CLIP_NONE) {
                    // 3 is clipped to 3b - two final triangles exist like above.
                    clipEdge(clipFlag, v1, v3, vertA, a1, a3, attrA);
                    clipEdge(clipFlag, v2, v3, vertB, a2, a3, attrB);
                    // The quad 3b, 1, 2, 3b' is split as a fan from vertA, with the source
                    // winding.
                    clipTriangle(vertA, v1, v2, attrA, a1, a2, clipFlag >> 1);
                    clipTriangle(vertA, v2, vertB, attrA, a2, attrB, clipFlag >> 1);
                } else {
                    // NO CLIPPING NECESSARY!
                    clipTriangle(v1, v2, v3, a1, a2, a3, clipFlag >> 1);
                }
            }
        }
    }

    /**
     * This method clips a single edge and the two attributes that lie
     * on the clipped vertex.
     */
    private void clipEdge(int clipSide,
                          Vertex v1,
                          Vertex v2,
                          Vertex vNew,
                          VertexData a1,
                          VertexData a2,
                          VertexData aNew) {
        // Compute clip fractionals - however, we only need to compute
        // the side of the clipping we're using!
        float t1 = 0, t2 = 0;

        // Each t is a signed distance to the plane. It is negative on the clipped side for every
        // plane except CLIP_FAR, where it is positive. Only the opposite signs of t1 and t2 matter
        // for the ratio.
        switch (clipSide) {
            case CLIP_BEHIND:
                t1 = v1.rotatedPosition.z - camera.getNearOverFar();
                t2 = v2.rotatedPosition.z - camera.getNearOverFar();
                break;
            case CLIP_FAR:
                t1 = v1.rotatedPosition.z - camera.getFarLimit();
                t2 = v2.rotatedPosition.z - camera.getFarLimit();
                break;
            case CLIP_BOTTOM:
                t1 = v1.rotatedPosition.z - v1.rotatedPosition.y;
                t2 = v2.rotatedPosition.z - v2.rotatedPosition.y;
                break;
            case CLIP_TOP:
                t1 = v1.rotatedPosition.z + v1.rotatedPosition.y;
                t2 = v2.rotatedPosition.z + v2.rotatedPosition.y;
                break;
            case CLIP_LEFT:
                t1 = v1.rotatedPosition.z - v1.rotatedPosition.x;
                t2 = v2.rotatedPosition.z - v2.rotatedPosition.x;
                break;
            case CLIP_RIGHT:
                t1 = v1.rotatedPosition.z + v1.rotatedPosition.x;
                t2 = v2.rotatedPosition.z + v2.rotatedPosition.x;
                break;
        }

        // Callers always pass the inside vertex as v1, so t1 and t2 differ in sign and t1 - t2 is
        // nonzero. For example, t1 = 3 and t2 = -1 give ratio 0.75, a point 3/4 of the way from v1
        // to v2.
        float ratio = t1 / (t1 - t2), invRatio = 1.0f - ratio;

        vNew.rotatedPosition.x = invRatio * v1.rotatedPosition.x + ratio * v2.rotatedPosition.x;
        vNew.rotatedPosition.y = invRatio * v1.rotatedPosition.y + ratio * v2.rotatedPosition.y;
        vNew.rotatedPosition.z = invRatio * v1.rotatedPosition.z + ratio * v2.rotatedPosition.z;
        // The flags are cleared first. Only planes still ahead in the >> 1 order are flagged
        // again, and bits for planes already clipped are never needed.
        vNew.clipFlags = TriangleClipper.CLIP_NONE;

        // u, v, s and t are truncated to int, while shade stays float.
        aNew.u = (int) (invRatio * a1.u + ratio * a2.u);
        aNew.v = (int) (invRatio * a1.v + ratio * a2.v);

        aNew.s = (int) (invRatio * a1.s + ratio * a2.s);
        aNew.t = (int) (invRatio * a1.t + ratio * a2.t);

        aNew.shade.x = invRatio * a1.shade.x + ratio * a2.shade.x;
        aNew.shade.y = invRatio * a1.shade.y + ratio * a2.shade.y;
        aNew.shade.z = invRatio * a1.shade.z + ratio * a2.shade.z;

        // Recompute the new vertex's clip flags for the planes that are
        // still to be clipped against.
        switch (clipSide) {
            // After BOTTOM, only TOP and FAR remain.
            case CLIP_BOTTOM:
                if (vNew.rotatedPosition.y < -vNew.rotatedPosition.z) vNew.clipFlags |= TriangleClipper.CLIP_TOP;

                // Clip to far
                if (vNew.rotatedPosition.z > camera.getFarLimit()) vNew.clipFlags |= TriangleClipper.CLIP_FAR;
                break;
            // After TOP, only FAR remains. After CLIP_FAR nothing remains, so that case has no
            // entry.
            case CLIP_TOP:
                // Clip to far
                if (vNew.rotatedPosition.z > camera.getFarLimit()) vNew.clipFlags |= TriangleClipper.CLIP_FAR;
                break;
            // After LEFT, the remaining planes are RIGHT, BOTTOM, TOP and FAR.
            case CLIP_LEFT:
                if (vNew.rotatedPosition.x < -vNew.rotatedPosition.z) vNew.clipFlags |= TriangleClipper.CLIP_RIGHT;

                // Clip to top & bottom
                if (vNew.rotatedPosition.y > vNew.rotatedPosition.z) vNew.clipFlags |= TriangleClipper.CLIP_BOTTOM;
                if (vNew.rotatedPosition.y < -vNew.rotatedPosition.z) vNew.clipFlags |= TriangleClipper.CLIP_TOP;

                // Clip to far
                if (vNew.rotatedPosition.z > camera.getFarLimit()) vNew.clipFlags |= TriangleClipper.CLIP_FAR;
                break;
            // After RIGHT, the remaining planes are BOTTOM, TOP and FAR.
            case CLIP_RIGHT:
                // Clip to top & bottom
                if (vNew.rotatedPosition.y > vNew.rotatedPosition.z) vNew.clipFlags |= TriangleClipper.CLIP_BOTTOM;
                if (vNew.rotatedPosition.y < -vNew.rotatedPosition.z) vNew.clipFlags |= TriangleClipper.CLIP_TOP;

                // Clip to far
                if (vNew.rotatedPosition.z > camera.getFarLimit()) vNew.clipFlags |= TriangleClipper.CLIP_FAR;
                break;
            // BEHIND is clipped first, so every other plane is still ahead.
            case CLIP_BEHIND:
                if (vNew.rotatedPosition.x > vNew.rotatedPosition.z) vNew.clipFlags |= TriangleClipper.CLIP_LEFT;
                if (vNew.rotatedPosition.x < -vNew.rotatedPosition.z) vNew.clipFlags |= TriangleClipper.CLIP_RIGHT;

                // Clip to top & bottom
                if (vNew.rotatedPosition.y > vNew.rotatedPosition.z) vNew.clipFlags |= TriangleClipper.CLIP_BOTTOM;
                if (vNew.rotatedPosition.y < -vNew.rotatedPosition.z) vNew.clipFlags |= TriangleClipper.CLIP_TOP;

                // Clip to far
                if (vNew.rotatedPosition.z > camera.getFarLimit()) vNew.clipFlags |= TriangleClipper.CLIP_FAR;
                break;
        }
    }
}
