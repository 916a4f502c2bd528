import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import loop4.Camera;
import loop4.Vector3;
import loop6.AttenuationShader;
import loop6.Face;
import loop6.FaceBuffer;
import loop6.FrustumCuller;
import loop6.MeshNode;
import loop6.PerspectiveCamera;
import loop6.RenderState;
import loop6.Transformable;
import loop6.SceneRenderer;
import loop6.TriMeshData;
import loop6.Vertex;
import loop6.VertexData;
import loop7.PixelBuffer;

import org.junit.jupiter.api.Test;

/**
 * The rules the 3D scenes rest on: the camera's place and lookAt reach the view, frustum
 * classification, clipping at the near plane, the depth order and per-vertex lights.
 */
class RenderRulesTest extends RenderStage {
    /** A 40-unit box from data/objects, textured in one colour. */
    MeshNode box(int mode, int rgb, float x, float y, float z) {
        return model("data/objects/r12.tmd", mode, rgb, x, y, z);
    }

    MeshNode model(String path, int mode, int rgb, float x, float y, float z) {
        MeshNode node = new MeshNode(new TriMeshData(path, mode, flat(rgb), null, null, null, 0));
        node.setPositionXYZ(x, y, z);
        world.addChild(node);
        return node;
    }

    int at(int x, int y) {
        return screen.pixels[y * 324 + x] & 0xffffff;
    }

    @Test
    void theCamerasPlaceAndLookAtReachTheView() {
        box(5, 0xff0000, 0, 0, 0);
        camera.setPositionXYZ(0, 0, -200);
        frame();
        assertEquals(0xff0000, at(162, 102));
        assertEquals(0, at(20, 20));

        // Moved aside, the camera still looks along +z and the box leaves the view ...
        camera.setPositionXYZ(400, 0, -200);
        assertEquals(0, frame());
        // ... until it turns to the box, which then lies in the middle of the picture again.
        camera.lookAt(new Vector3(0, 0, 0));
        Vector3 forward = new Vector3(0, 0, 1);
        forward.transform(camera.getOrientation());
        assertEquals(-400 / Math.sqrt(400 * 400 + 200 * 200), forward.x, 1e-5);
        frame();
        assertEquals(0xff0000, at(162, 102));
        assertEquals(0, at(20, 20));
    }

    @Test
    void meshesAreClassifiedAgainstTheFrustum() {
        camera.setPositionXYZ(0, 0, -200);
        frame();
        PerspectiveCamera view = SceneRenderer.activeCamera;
        view.setViewport(324, 204);
        FrustumCuller culler = new FrustumCuller(1, new loop6.Vertex[] {new loop6.Vertex(20, 20, 20)});
        // The box of one vertex spans -1..20 on each axis.
        view.setPosition(new Vector3(0, 0, 200));
        view.createProjection();
        assertEquals(FrustumCuller.INSIDE, culler.classify(view));
        view.setViewport(324, 204);
        view.setPosition(new Vector3(0, 0, 3));
        view.createProjection();
        assertEquals(FrustumCuller.PARTIAL, culler.classify(view));
        view.setViewport(324, 204);
        view.setPosition(new Vector3(0, 0, -100));
        view.createProjection();
        assertEquals(FrustumCuller.OUTSIDE, culler.classify(view));
    }

    /** Renders a frame and checks that it queued faces and that none reaches behind the near plane. */
    void frameCutAtTheNearPlane() {
        int faces = frame();
        assertTrue(faces > 0);
        float near = SceneRenderer.activeCamera.getNearOverFar();
        FaceBuffer pool = SceneRenderer.current.getFaceBuffer();
        for (int i = 0; i < faces; i++)
            for (int v = 0; v < 3; v++)
                assertTrue(pool.getFaces()[i].vertices[v].rotatedPosition.z >= near - 1e-7f, "a vertex behind the near plane");
    }

    @Test
    void facesCrossingTheNearPlaneAreCutAtIt() {
        // The 300-unit room shell, with the camera just inside a wall: the side walls pass behind it.
        model("data/objects/r11.tmd", 5, 0x00ff00, 0, 0, 0);
        camera.setPositionXYZ(0, 0, -145);
        frameCutAtTheNearPlane();
        assertEquals(0x00ff00, at(162, 102));
    }

    @Test
    void aFaceCrossingTheNearFarAndSidePlanesIsCutIntoAsManyPiecesAsItNeeds() {
        // Seen from the origin, this triangle reaches behind the camera, past the far plane and
        // past all four sides: clipping it takes 71 calls.
        Vertex[] corners = {new Vertex(1408, -1687, 11034), new Vertex(7412, 18785, -952), new Vertex(-2456, -6220, 322)};
        VertexData[] uv = {new VertexData(), new VertexData(), new VertexData()};
        Face face = new Face(corners[0], corners[1], corners[2], uv[0], uv[1], uv[2]);
        PixelBuffer texture = flat(0x00ff00);
        world.addChild(new MeshNode(new TriMeshData(corners, uv, new Face[] {face}) {{
            // Mode 5 with 0x100 draws the face whichever way it is turned.
            attributes = new RenderState(5 | 0x100, texture, null, null, null);
            face.setAttributes(attributes);
        }}));
        frameCutAtTheNearPlane();
    }

    @Test
    void aNodesOwnTurnMovesNeitherItNorItsChildrenAndLookAtAllowsForItsParentsTurn() {
        Camera quarter = new Camera();
        quarter.setAxisAngle(new Vector3(0, 1, 0), (float) Math.PI / 2);
        camera.setPositionXYZ(0, 0, -200);
        MeshNode turned = box(5, 0xff0000, 0, 0, 100);
        turned.setOrientation(quarter);
        frame();
        assertEquals(0xff0000, at(162, 102));

        turned.unlink();
        Transformable group = new Transformable();
        group.setPositionXYZ(0, 0, 100);
        group.setOrientation(quarter);
        world.addChild(group);
        group.addChild(box(5, 0x0000ff, 0, 0, 0));
        frame();
        assertEquals(0x0000ff, at(162, 102));

        // A node at the group's origin, turned to a point straight ahead of it, faces +z.
        Transformable eye = new Transformable();
        group.addChild(eye);
        eye.lookAt(new Vector3(0, 0, 500));
        Camera global = new Camera();
        eye.accumulateOrientation(global);
        Vector3 forward = new Vector3(0, 0, 1);
        forward.transform(global);
        assertEquals(1, forward.z, 1e-5);
    }

    @Test
    void unlinkingANodeTwiceLeavesItsOldParentsChildren() {
        Transformable first = new Transformable(), second = new Transformable(), third = new Transformable();
        world.addChild(second);
        world.addChild(first);
        first.unlink();
        world.addChild(third);
        first.unlink();
        assertEquals(third, world.getFirstChild());
        assertEquals(second, third.getNextSibling());
        assertNull(first.getParent());
    }

    @Test
    void aSpriteLargerThanTheScreenShowsTheMiddleOfItsTexture() {
        // The 256-wide texture spans u and v 0..256 over the whole sprite, which reaches past all
        // four edges by the same amount each side, so the two visible ends sum to 256.
        world.addChild(new SpriteBillboard(flat(0xffffff), 0, 0, 100, 400));
        assertEquals(2, frame());
        VertexData[] corners = SceneRenderer.current.getFaceBuffer().getFaces()[0].vertexData;
        assertTrue(corners[0].u > 0 && corners[1].v > 0, "the sprite does not reach past the edges");
        assertEquals(256, corners[0].u + corners[1].u, 2);
        assertEquals(256, corners[1].v + corners[2].v, 2);
    }

    @Test
    void nearerFacesCoverFartherOnesWhateverTheOrder() {
        box(5, 0x0000ff, 30, 0, 100);
        box(5, 0xff0000, 0, 0, 0);
        box(5, 0x00ff00, 0, 0, 200);
        camera.setPositionXYZ(0, 0, -200);
        frame();
        assertEquals(0xff0000, at(162, 102));
        // Right of the near box's edge the one behind it shows, and the farthest nowhere.
        assertEquals(0x0000ff, at(205, 102));
        for (int p : screen.pixels)
            assertNotEquals(0x00ff00, p & 0xffffff);
    }

    @Test
    void movingLightsChangeTheColoursOfTheFacesTheyReach() {
        MeshNode lit = box(7, 0xffffff, 0, 0, 0);
        AttenuationShader light = new AttenuationShader();
        light.setRange(7, 80);
        light.setColor(1, 0.5f, 0);
        world.addChild(light);
        camera.setPositionXYZ(0, 0, -200);

        light.setPositionXYZ(0, 0, -40);
        frame();
        int near = at(162, 102);
        Face front = null;
        for (Face f : lit.model.faces)
            if (f.vertices[0].objectPosition.z == -20 && f.vertices[1].objectPosition.z == -20)
                front = f;
        float shade = front.vertexData[0].shade.x;
        assertTrue(shade > 0, "the light does not reach the face it stands before");

        light.setPositionXYZ(0, 0, -95);
        frame();
        assertTrue(front.vertexData[0].shade.x < shade, "a farther light lights no less");
        assertNotEquals(near, at(162, 102));
    }
}
