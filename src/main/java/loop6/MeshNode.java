package loop6;

import loop2.Renderable;

import loop4.Camera;
import loop4.Vector3;

/**
 * This class notes where a polygon mesh lies in space
 * with respect to its parent node coordinate system.
 */
public class MeshNode extends Transformable implements Renderable {
    // Pools for the scratch vertices, attributes and faces made while clipping.
    protected VertexPool vertexPool;
    protected VertexDataPool attrPool;
    protected TrianglePool triPool;
    // Frustum culling state.
    protected FrustumCuller culler;
    // The actual mesh data we're drawing.
    public TriMeshData model;
    // Scratch objects for transforming the camera into the object's coordinate system.
    protected static Vector3 scratchVector = new Vector3();
    /**
     * These are static and shared by every MeshNode, so their values hold only within one
     * drawTriangles call.
     */
    protected static Camera scratchMatrix = new Camera();

    public MeshNode(TriMeshData theModel) {
        super(new Vector3(), new Camera());
        initBuffers(theModel);
    }

    public MeshNode(Vector3 initialPosition, Camera initialOrientation, TriMeshData theModel) {
        super(initialPosition, initialOrientation);
        initBuffers(theModel);
    }

    // The pools start at 1/4 the number of faces in the mesh and grow by half that.
    private void initBuffers(TriMeshData theModel) {
        model = theModel;

        // Pre-allocate the frustum culling buffers.
        culler = new FrustumCuller(model.vertices.length, model.vertices);

        // For example, 400 faces give a start size of 100 and a growth of 50. The vertex and
        // attribute pools get 300 and 150, three per triangle. Fewer than 4 faces gives 0 for
        // both.
        int poolSize = model.faceCount / 4;
        triPool = new TrianglePool(poolSize, poolSize / 2);

        vertexPool = new VertexPool(poolSize * 3, (poolSize / 2) * 3);

        attrPool = new VertexDataPool(poolSize * 3, (poolSize / 2) * 3);
    }

    /**
     * Children are rendered before this node's own faces.
     */
    public void render(Vector3 parentPosition, Camera parentOrientation) {
        // Compute world position
        worldPosition.set(position);
        worldPosition.transform(parentOrientation);

        worldPosition.add(parentPosition);

        worldOrientation.set(orientation);
        worldOrientation.multiply(parentOrientation);

        // Render all children
        for (Transformable n = getFirstChild(); n != null; n = n.getNextSibling())
            n.render(worldPosition, worldOrientation);

        // Grab frustum and finish setting up
        PerspectiveCamera camera = SceneRenderer.activeCamera;
        camera.setViewport(SceneRenderer.current.getWidth(), SceneRenderer.current.getHeight());
        camera.setOrientation(worldOrientation);
        camera.setPosition(worldPosition);

        // Build the projection
        camera.createProjection();

        // The pools are reset for each tri-mesh.
        triPool.reset();
        // Reused pool objects are overwritten by this frame's clipping, so clipped faces from the
        // last frame must be out of the face buffer by now.
        vertexPool.reset();
        attrPool.reset();

        int clipMode = culler.classify(camera);

        if (clipMode == FrustumCuller.OUTSIDE)
            return;

        // Draw all of the faces.
        drawTriangles(SceneRenderer.current.getFaceBuffer(), camera, clipMode);
    }

    /**
     * Mode bit 0x200 skips lighting and shading, and bit 0x100 turns off backface culling. The
     * comparison with 512 just tests that single bit. clipMode PARTIAL clips per vertex; any
     * other value reaching here projects without clip tests.
     */
    public void drawTriangles(FaceBuffer buffer, PerspectiveCamera camera, int clipMode) {

        // Light the mesh unless the mode skips lighting (0x200).
        if ((model.getMode() & 0x200) != 512)
            SceneNode.renderAll(this);

        // SceneRenderer.clipper is one shared clipper, so it is pointed at this mesh's pools and render
        // state before any face is clipped.
        SceneRenderer.clipper.setup(camera,
                buffer,
                vertexPool,
                attrPool,
                triPool,
                model.getAttributes());

        // Transform camera position into object coordinate system for backface culling...
        scratchVector.set(worldPosition);

        // Transform direction vector of camera into the object's coordinate system for culling
        worldOrientation.transposeInto(scratchMatrix);	// vector space orientation matrix for objects
        // The world position is taken into object space through the inverse orientation and then
        // negated, which gives the camera's position in object space for isFacing.
        scratchVector.transform(scratchMatrix);

        scratchVector.negate();

        // Clipping and backface culling handled during Face iteration
        Face[] faceList = model.faces;
        for (int i = 0; i < model.faceCount; i++) {

            Face face = faceList[i];

            // Backface cull the face, unless the mode (0x100) draws
            // every face regardless of facing.
            if (((model.getMode() & RenderContext.FLAG_NO_CULL) == RenderContext.FLAG_NO_CULL) ||
                    face.isFacing(scratchVector)) {
                // Shade the face unless the mode skips lighting
                if ((model.getMode() & 0x200) != 512)
                    SceneNode.shadeAll(face);

                // Some vertices may lie outside the frustum.
                if (clipMode == FrustumCuller.PARTIAL) {
                    // Project all vertices and compute their clip flags.
                    camera.projectAndClip(face.vertices[0]);
                    camera.projectAndClip(face.vertices[1]);
                    // The AND below is nonzero only when all three vertices are outside one common
                    // plane. The OR is zero only when all three are inside.
                    camera.projectAndClip(face.vertices[2]);

                    // Handle trivial reject
                    if ((face.vertices[0].clipFlags & face.vertices[1].clipFlags & face.vertices[2].clipFlags) == 0) {
                        // Check if clipping needs to be done - if no vertex has a clip flag,
                        // then there is no clipping necessary!
                        if ((face.vertices[0].clipFlags | face.vertices[1].clipFlags | face.vertices[2].clipFlags) != 0) {
                            // Once it is clipped, new triangle(s) will be added to the face buffer.

                            // Set clipping information and clip!
                            SceneRenderer.clipper.setFaceInfo(face.getFlags(),
                                    face.normal);

                            // Clipping starts at CLIP_BEHIND, the highest bit, so all six planes
                            // are visited down to CLIP_NONE. setFaceInfo just above resets the
                            // clipper's depth.
                            SceneRenderer.clipper.clipTriangle(face.vertices[0],
                                    face.vertices[1],
                                    face.vertices[2],
                                    face.vertexData[0],
                                    face.vertexData[1],
                                    face.vertexData[2],
                                    TriangleClipper.CLIP_BEHIND);
                        } else {
                            // Otherwise screen map the vertices and add the face
                            // directly to the drawing buffer.
                            camera.updateScreen(face.vertices[0]);
                            camera.updateScreen(face.vertices[1]);
                            camera.updateScreen(face.vertices[2]);

                            // An unclipped face is added by reference, not as a pooled copy.
                            buffer.add(face);
                        }
                    }
                } else {
                    // Each vertex has to be projected to viewspace with the 
                    // data in the camera. No clipping is done.
                    camera.projectPoint(face.vertices[0]);
                    camera.projectPoint(face.vertices[1]);
                    camera.projectPoint(face.vertices[2]);

                    buffer.add(face);
                }
            }
        }
    }

    /**
     * This debugging function projects the vertex normals and the face normal
     * of a particular face into screen rectangles.
     */
    private void drawNormals(Face face, PerspectiveCamera camera) {
        for (int n = 0; n < 3; n++) {
            Vertex v1 = new Vertex();
            Vertex v2 = new Vertex();

            v1.objectPosition.set(face.vertices[n].objectPosition);
            v2.objectPosition.set(face.vertices[n].objectPosition);

            Vector3 normalOffset = new Vector3();
            normalOffset.set(face.vertexData[n].normal);
            normalOffset.scale(5.0f);

            v2.objectPosition.add(normalOffset);

            camera.projectPoint(v1);
            camera.projectPoint(v2);

            IntRect normalBox = new IntRect();
            normalBox.left = v1.screenX;
            normalBox.top = v1.screenY;

            normalBox.right = v2.screenX;
            normalBox.bottom = v2.screenY;
        }

        Vertex v1 = new Vertex();
        Vertex v2 = new Vertex();

        v1.objectPosition.set(face.vertices[0].objectPosition);
        v2.objectPosition.set(face.vertices[0].objectPosition);

        Vector3 normalOffset = new Vector3();
        normalOffset.set(face.normal);
        normalOffset.scale(5.0f);

        v2.objectPosition.add(normalOffset);

        camera.projectPoint(v1);
        camera.projectPoint(v2);

        IntRect normalBox = new IntRect();
        normalBox.left = v1.screenX;
        normalBox.top = v1.screenY;

        normalBox.right = v2.screenX;
        normalBox.bottom = v2.screenY;

        v1.objectPosition.set(face.vertices[1].objectPosition);
        v2.objectPosition.set(face.vertices[1].objectPosition);

        normalOffset.set(face.normal);
        normalOffset.scale(5.0f);

        v2.objectPosition.add(normalOffset);

        camera.projectPoint(v1);
        camera.projectPoint(v2);

        IntRect normalBox2 = new IntRect();
        normalBox2.left = v1.screenX;
        normalBox2.top = v1.screenY;

        normalBox2.right = v2.screenX;
        normalBox2.bottom = v2.screenY;

        v1.objectPosition.set(face.vertices[2].objectPosition);
        v2.objectPosition.set(face.vertices[2].objectPosition);

        normalOffset.set(face.normal);
        normalOffset.scale(5.0f);

        v2.objectPosition.add(normalOffset);

        camera.projectPoint(v1);
        camera.projectPoint(v2);

        IntRect normalBox3 = new IntRect();
        normalBox3.left = v1.screenX;
        normalBox3.top = v1.screenY;

        normalBox3.right = v2.screenX;
        normalBox3.bottom = v2.screenY;
    }
}
