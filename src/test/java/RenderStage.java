import java.awt.image.BufferedImage;

import loop6.Dimensions;
import loop6.RenderContext;
import loop6.SceneNode;
import loop6.Transformable;
import loop6.SceneRenderer;
import loop7.PixelBuffer;
import loop7.PixelSurface;
import loop7.TriangleRasterizer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * A RenderContext over a 324x204 surface with an empty scene graph, set up as LoaderApplet sets
 * up the scenes' one, for tests that put nodes in it and render frames.
 */
abstract class RenderStage {
    TestHost host;
    PixelSurface screen;
    Dimensions camera;
    RenderContext renderer;
    Transformable world;

    @BeforeEach
    void build() {
        host = new TestHost().show(324, 204);
        loop2.Renderable.loader.setApplet(host);
        screen = new PixelSurface(324, 204, host);
        camera = new Dimensions(5, 10240, (float) Math.PI / 3);
        // Every SceneNode ever made stays on SceneNode's list, so each test starts a fresh one, as the
        // demo's single RenderContext does.
        SceneNode.root = null;
        renderer = new RenderContext(0, 0, 324, 204, camera, new TriangleRasterizer(screen, 1000, 1000));
        world = new Transformable();
        renderer.setScene(world);
    }

    @AfterEach
    void dispose() {
        host.dispose();
    }

    static PixelBuffer flat(int rgb) {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 256; y++)
            for (int x = 0; x < 256; x++)
                image.setRGB(x, y, rgb);
        return new PixelBuffer(image);
    }

    /** Renders one frame on a cleared surface and returns the number of faces it queued. */
    int frame() {
        screen.commitRows();
        renderer.renderer.render(renderer.scene);
        return SceneRenderer.current.getFaceBuffer().getCount();
    }
}
