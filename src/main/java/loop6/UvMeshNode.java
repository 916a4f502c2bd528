package loop6;

import loop2.Renderable;

import loop4.Camera;
import loop4.Matrix4;
import loop4.Vector3;

/**
 * This node extends MeshNode with environment mapping: the s and t
 * values of each vertex are generated from its normal and the world orientation.
 */
public class UvMeshNode extends MeshNode implements Renderable {
    /**
     * This is rebuilt from worldOrientation on every computeUvs call.
     */
    private Matrix4 uvMatrix;

    public UvMeshNode(TriMeshData theModel) {
        super(theModel);
        initUvs();
    }

    public UvMeshNode(Vector3 initialPosition, Camera initialOrientation, TriMeshData theModel) {
        super(initialPosition, initialOrientation, theModel);
        initUvs();
    }

    /**
     * The shared model's normals are left as they are, so several nodes can be built on the same
     * TriMeshData; computeUvs scales them as it projects them.
     */
    private void initUvs() {
        if (model.getTexture().width != model.getTexture().height)
            System.out.println("Warning - your UV mapping will look funny if the width " +
                    "and height of the texture is not equal!");

        uvMatrix = new Matrix4();
    }

    /**
     * computeUvs runs only after the mesh passes the frustum test and before drawTriangles. The
     * clipper copies and interpolates s and t, so they must be current first.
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

        // Build the projection and classify the mesh against the frustum
        camera.createProjection();
        int clipMode = culler.classify(camera);
        if (clipMode == FrustumCuller.OUTSIDE)
            return;

        // we are also ready for UV mapping, since we know the camera orientation 
        // is valid 
        computeUvs();
        // Draw all of the faces.
        drawTriangles(SceneRenderer.current.getFaceBuffer(), camera, clipMode);
    }

    // Projects the normals, scaled by half the texture width, through the world orientation to
    // get the environment-map coordinates around the texture center.
    private void computeUvs() {
        // remove any camera translation, not needed for UV
        uvMatrix.loadIdentity();
        uvMatrix.setOrientation(worldOrientation);
        uvMatrix.perspective(model.getTexture().width / 2, model.getTexture().width / 2, model.getTexture().width / 2);

        // This offset centers the coordinates in the texture. For example, size 256 gives 127, so
        // a projected 0 lands on 127.
        int texCenterOffset = ((model.getTexture().width / 2) - 1);
        for (int n = 0; n < model.vertexCount; n++) {
            // Column 0 of uvMatrix gives s and column 1 gives t, and both are truncated
            // to int.
            model.vertexData[n].s = (int) ((model.vertexData[n].normal.x * uvMatrix.matrix[0][0] +
                    model.vertexData[n].normal.y * uvMatrix.matrix[1][0] +
                    model.vertexData[n].normal.z * uvMatrix.matrix[2][0] + uvMatrix.matrix[3][0])
                    + texCenterOffset);
            model.vertexData[n].t = (int) ((model.vertexData[n].normal.x * uvMatrix.matrix[0][1] +
                    model.vertexData[n].normal.y * uvMatrix.matrix[1][1] +
                    model.vertexData[n].normal.z * uvMatrix.matrix[2][1] + uvMatrix.matrix[3][1])
                    + texCenterOffset);

        }
    }
}
