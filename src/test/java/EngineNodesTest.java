import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import loop4.Camera;
import loop4.Vector3;
import loop6.CubeModel;
import loop6.Face;
import loop6.MeshNode;
import loop6.RippleMesh;
import loop6.RotatingQuad;
import loop6.TriMeshData;
import loop6.UvMeshNode;
import loop6.VertexData;
import loop6.VertexLighter;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job 14: the engine nodes no scene uses, put in a scene graph under a RenderContext.
 */
class EngineNodesTest extends RenderStage {
    @BeforeEach
    void place() {
        camera.setPositionXYZ(0, 0, -200);
    }

    TriMeshData box(int mode) {
        return new TriMeshData("data/objects/r12.tmd", mode, flat(0x808080), null, null, null, 0);
    }

    @Test
    void aCubeModelInAMeshNodeDrawsItsFacesTowardTheCamera() {
        CubeModel cube = new CubeModel(flat(0x3060c0));
        // Each face covers half the 256x256 texture, on every side.
        for (Face f : cube.faces) {
            VertexData[] t = f.vertexData;
            assertEquals(256 * 256, Math.abs((t[1].u - t[0].u) * (t[2].v - t[0].v) - (t[2].u - t[0].u) * (t[1].v - t[0].v)));
        }
        world.addChild(new MeshNode(cube));
        // Seen straight on, only the side at z -20 faces the camera.
        assertEquals(2, frame());
        assertEquals(0x3060c0, screen.pixels[102 * 324 + 162] & 0xffffff);
        assertEquals(0, screen.pixels[10 * 324 + 10] & 0xffffff);
    }

    @Test
    void aUvMeshNodeWritesEnvironmentCoordinatesThatFollowItsTurn() {
        UvMeshNode node = new UvMeshNode(box(9));
        world.addChild(node);
        assertTrue(frame() > 0);
        Face front = node.model.faces[0];
        int x = front.vertexData[0].s, y = front.vertexData[0].t;
        // The normal scaled by 128 lands around the texture centre, 127.
        assertTrue(Math.abs(x - 127) <= 128 && Math.abs(y - 127) <= 128);
        // A second node on the same model leaves the coordinates as they were.
        new UvMeshNode(node.model);
        frame();
        assertEquals(x, front.vertexData[0].s);

        Camera turn = new Camera();
        turn.setAxisAngle(new Vector3(0, 1, 0), 0.5f);
        node.setOrientation(turn);
        frame();
        assertNotEquals(x, front.vertexData[0].s);
    }

    @Test
    void aRippleMeshMovesItsVertexColoursTowardTheirTargets() {
        RippleMesh mesh = new RippleMesh(box(7));
        world.addChild(mesh);
        frame();
        Face front = null;
        for (Face f : mesh.model.faces)
            if (f.vertices[0].objectPosition.z == -20)
                front = f;
        // The first draw only picks targets, so the colours are still black.
        assertEquals(0, front.vertexData[0].shade.x + front.vertexData[0].shade.y + front.vertexData[0].shade.z);
        float before = 0;
        for (int i = 0; i < 3; i++) {
            frame();
            float now = front.vertexData[0].shade.x + front.vertexData[0].shade.y + front.vertexData[0].shade.z;
            assertNotEquals(before, now);
            before = now;
        }
    }

    @Test
    void aRotatingQuadAddsItsTwoFacesInFrontOfTheCameraAndNoneBehindIt() {
        RotatingQuad quad = new RotatingQuad(50, flat(0x40a040), true);
        world.addChild(quad);
        quad.setPositionXYZ(0, 0, 100);
        for (int i = 0; i < 200; i++)
            assertEquals(2, frame());

        quad.setPositionXYZ(0, 0, -300);
        assertEquals(0, frame());
    }

    @Test
    void aVertexLighterLightsFacesTurnedToItsDirectionMoreThanFacesTurnedAway() {
        // Mode 7 with 0x100 draws every face, whichever way it is turned.
        MeshNode mesh = new MeshNode(box(7 | 0x100));
        VertexLighter light = new VertexLighter();
        light.setColor(1, 1, 1);
        world.addChild(mesh);
        world.addChild(light);
        frame();
        // The light shines along +z, the direction every light starts from.
        float toward = 0, away = 0;
        for (Face f : mesh.model.faces) {
            if (f.vertexData[0].normal.z > 0.5f)
                toward = f.vertexData[0].shade.x;
            if (f.vertexData[0].normal.z < -0.5f)
                away = f.vertexData[0].shade.x;
        }
        assertTrue(toward > 0.5f && away < 0.1f, toward + " toward, " + away + " away");

        Camera turn = new Camera();
        turn.setAxisAngle(new Vector3(0, 1, 0), (float) Math.PI);
        light.setOrientation(turn);
        frame();
        for (Face f : mesh.model.faces)
            if (f.vertexData[0].normal.z > 0.5f)
                toward = f.vertexData[0].shade.x;
        assertTrue(toward < 0.1f, "turning the light does not move it: " + toward);
    }
}
