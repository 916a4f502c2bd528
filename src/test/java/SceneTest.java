import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

import com.sun.net.httpserver.HttpServer;

import loop6.Dimensions;
import loop6.RenderContext;
import loop7.PixelSurface;
import loop7.TriangleRasterizer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 5 to 11: each scene built as LoaderApplet builds it, a few seconds of its run().
 */
class SceneTest {
    TestHost host;
    PixelSurface screen;
    TriangleRasterizer rasterizer;
    Dimensions camera;
    RenderContext renderer;
    PixelBlitter sprites;
    LoaderApplet loader;
    volatile int[] shown;
    volatile Throwable thrown;
    Thread thread;

    @BeforeEach
    void build() {
        host = new TestHost().show(320, 200);
        loader = new LoaderApplet(new BackdropApplet(host)) {
            // The scenes hand each finished frame to the panel here.
            public void repaintNow() {
                shown = screen.pixels.clone();
            }
        };
        host.frame.add(loader);
        // As LoaderApplet.init builds them.
        loop2.Renderable.loader.setApplet(loader);
        screen = new PixelSurface(324, 204, loader);
        rasterizer = new TriangleRasterizer(screen, 1000, 1000);
        camera = new Dimensions(5, 10240, (float) Math.PI / 3);
        // Every SceneNode ever made stays on SceneNode's list, so each test starts a fresh one, as the
        // demo's single RenderContext does.
        loop6.SceneNode.root = null;
        renderer = new RenderContext(0, 0, 324, 204, camera, rasterizer);
        sprites = new PixelBlitter(screen);
    }

    @AfterEach
    void stop() throws InterruptedException {
        // The renderer's state is shared, so the scene must be gone before the next one starts.
        // A stop that lands in a compiled loop can go unanswered, so it is repeated.
        while (thread != null && thread.isAlive()) {
            thread.stop();
            thread.join(100);
        }
        host.dispose();
    }

    void play(Runnable scene) {
        thread = new Thread(scene);
        thread.setUncaughtExceptionHandler((t, e) -> thrown = e);
        thread.start();
    }

    /** The frame shown at the given time after the scene started. */
    int[] at(long millis, long started) throws InterruptedException {
        long wait = started + millis - System.currentTimeMillis();
        if (wait > 0)
            Thread.sleep(wait);
        assertTrue(thread.isAlive(), "the scene ended early: " + thrown);
        return shown;
    }

    static int brightness(int[] frame) {
        long sum = 0;
        for (int p : frame)
            sum += (p >> 16 & 255) + (p >> 8 & 255) + (p & 255);
        return (int) (sum / frame.length / 3);
    }

    static int distinct(int[] frame) {
        return (int) Arrays.stream(frame).distinct().count();
    }

    /** A scene that fades in from white shows its pictures, which move, once the fade is over. */
    void fadesFromWhiteIntoMovingPictures(Runnable scene) throws InterruptedException {
        fadesFromWhiteIntoMovingPictures(scene, 2000);
    }

    void fadesFromWhiteIntoMovingPictures(Runnable scene, long fade) throws InterruptedException {
        long start = System.currentTimeMillis();
        play(scene);
        int[] fading = at(300, start);
        int[] lateInFade = at(fade * 3 / 4, start);
        int[] first = at(fade + 600, start);
        int[] second = at(fade + 1400, start);
        assertTrue(brightness(fading) > 200, "no fade from white: " + brightness(fading));
        // A quarter of the white is left: the fade ramps rather than jumping at its end.
        assertTrue(brightness(lateInFade) < 250 && brightness(lateInFade) > brightness(first),
                "no ramp: " + brightness(lateInFade) + " then " + brightness(first));
        assertTrue(brightness(first) < 200, "still white after the fade");
        assertTrue(distinct(first) > 3, "nothing drawn");
        assertFalse(Arrays.equals(first, second), "the picture does not move");
    }

    @Test
    void introFadesInFromBlackOverMovingBackgrounds() throws Exception {
        long start = System.currentTimeMillis();
        play(new IntroDemo(loader, screen));
        int[] dark = at(300, start);
        int[] lighter = at(8500, start);
        assertTrue(brightness(dark) < brightness(lighter), brightness(dark) + " then " + brightness(lighter));
        assertFalse(Arrays.equals(lighter, at(9000, start)), "the backgrounds do not move");
    }

    @Test
    void roomFlyThroughFadesInAndMoves() throws Exception {
        fadesFromWhiteIntoMovingPictures(new RoomScene(loader, screen, sprites, renderer, rasterizer, camera));
    }

    @Test
    void rotatingRoomGoesOnPastItsFadeIn() throws Exception {
        fadesFromWhiteIntoMovingPictures(new RotatingDemoApplet(loader, screen, sprites, renderer, rasterizer, camera));
    }

    @Test
    void torusTubeFadesInAndMoves() throws Exception {
        fadesFromWhiteIntoMovingPictures(new TorusScene(loader, screen, sprites, renderer, rasterizer, camera));
    }

    @Test
    void bumpMappedObjectFadesInAndOrbits() throws Exception {
        fadesFromWhiteIntoMovingPictures(new ObjectDemo(loader, screen, sprites, renderer, rasterizer, camera));
    }

    @Test
    void waterFadesInAndRipples() throws Exception {
        fadesFromWhiteIntoMovingPictures(new WaterRipples(loader, screen));
    }

    @Test
    void endPartFadesInAndWarps() throws Exception {
        fadesFromWhiteIntoMovingPictures(new DemoApplet(loader, screen, sprites), 4000);
    }

    @Test
    void scrollerTextEntersAtTheRightInTheGlyphsOfAFontServedInPartsAfterALoadThatBrokeOff() throws Exception {
        byte[] font = Files.readAllBytes(Path.of("data/font.bin"));
        // A web server that sends the font's first bytes, then the rest a little later; its first
        // answer breaks off after those bytes.
        int[] answers = {0};
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, font.length);
            OutputStream body = exchange.getResponseBody();
            body.write(font, 0, 8);
            body.flush();
            if (answers[0]++ == 0) {
                exchange.close();
                return;
            }
            LockSupport.parkNanos(300_000_000L);
            body.write(font, 8, font.length - 8);
            body.close();
        });
        server.start();
        URL base = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // The font is loaded once for all scrollers; this one must load it again.
        Field loaded = ScrollingFontText.class.getDeclaredField("fontPixels");
        loaded.setAccessible(true);
        loaded.set(null, null);
        Applet player = new Applet() {
            public URL getCodeBase() { return base; }
        };
        ScrollingFontText scroller;
        try {
            assertThrows(IOException.class, () -> new ScrollingFontText(player, "data/font.bin", "A"));
            // The next scroller loads the font again, whole.
            scroller = new ScrollingFontText(player, "data/font.bin", "A");
        } finally {
            server.stop(0);
        }
        for (int step = 0; step < 10; step++)
            scroller.advance();
        // Ten columns in, the glyph's eight columns stand at x 310..317, leftmost bit first.
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 8; x++) {
                boolean set = (font[('A' - 32) * 8 + y] & (128 >> x)) != 0;
                assertTrue((scroller.pixels[y * 320 + 310 + x] != 0) == set, "row " + y + " column " + x);
            }
    }
}
