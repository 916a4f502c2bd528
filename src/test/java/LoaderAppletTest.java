/*
 * Runs a LoaderApplet inside a TestHost frame and judges loading by what it prints to System.out.
 * Before each test capture redirects standard output into printed; after each test stop restores
 * it, stops the panel, spins until TestHost.panelRuns is false and disposes the host. The music
 * tests loop over several values inside one method, so they call stop and capture themselves
 * between runs. The failure test runs against a temporary copy of the data folder with one mesh
 * file removed.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 3 and 4: the demo panel inside its backdrop, as BackdropApplet creates it.
 */
class LoaderAppletTest {
    TestHost host;
    LoaderApplet panel;
    PrintStream out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @BeforeEach
    void capture() {
        printed.reset();
        out = System.out;
        // Autoflush makes each printed line reach the buffer at once, so waitFor can poll for
        // markers.
        System.setOut(new PrintStream(printed, true));
    }

    @AfterEach
    void stop() {
        System.setOut(out);
        // panel is null when no panel was started or a manual stop already ran.
        if (panel != null)
            panel.stop();
        panel = null;
        // The renderer's state is shared, so the panel's thread must be gone before the next test.
        while (TestHost.panelRuns())
            Thread.yield();
        host.dispose();
    }

    /** Starts the panel the way BackdropApplet.createGamePanel does and waits for loading to end. */
    void start(String marker) throws InterruptedException {
        host.show(320, 200);
        panel = new LoaderApplet(new BackdropApplet(host));
        host.frame.add(panel);
        panel.setBounds(0, 0, 320, 200);
        panel.init();
        panel.start();
        // Waits up to 30 seconds for the marker text to appear in the captured output.
        TestHost.waitFor(30000, () -> printed.toString().contains(marker));
    }

    void startWithMusic(String music) throws InterruptedException {
        host = new TestHost();
        if (music != null)
            host.params.put("music", music);
        start("music...");
        // The clip is played once every scene is built.
        TestHost.waitFor(30000, () -> !host.clipsPlayed.isEmpty() || host.clipsAsked.isEmpty());
    }

    @Test
    void musicYesInAnyCaseAsksTheHostForTheClipAndPlaysItAfterLoading() throws Exception {
        for (String yes : new String[] {"yes", "YES"}) {
            startWithMusic(yes);
            assertTrue(printed.toString().contains("Enabling music..."), printed.toString());
            // Exactly one clip is requested, the data file resolved by the host, and the played
            // list must match it.
            assertEquals(List.of(host.url("data/loopdot2.au")), host.clipsAsked);
            assertEquals(host.clipsAsked, host.clipsPlayed);
            stop();
            capture();
        }
    }

    @Test
    void anyOtherOrNoMusicParameterLeavesMusicOff() throws Exception {
        for (String no : new String[] {"no", null}) {
            startWithMusic(no);
            assertTrue(printed.toString().contains("Disabling music..."), printed.toString());
            assertTrue(host.clipsAsked.isEmpty());
            stop();
            capture();
        }
    }

    @Test
    void aSceneThatCannotBeBuiltShowsTheFailureScreenAndTheDemoIdles() throws Exception {
        Path copy = Files.createTempDirectory("demo");
        // The walk visits each directory before its files, so copying a directory first creates it
        // empty and the files then have somewhere to go.
        try (Stream<Path> files = Files.walk(Path.of("data"))) {
            for (Path file : (Iterable<Path>) files::iterator)
                Files.copy(file, copy.resolve(file.toString()));
        }
        Files.delete(copy.resolve("data/objects/r11.tmd"));
        host = new TestHost(copy.toFile());
        start("Error!");
        assertTrue(printed.toString().contains("TriMeshData: not able to get 3d-data from .TMD file"), printed.toString());

        BufferedImage shown = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        panel.paint(shown.getGraphics());
        int white = 0;
        // More than 100 white pixels inside x 55 to 299 and y 95 to 114 count as a drawn message,
        // while the corner must stay opaque black.
        for (int y = 95; y < 115; y++)
            for (int x = 55; x < 300; x++)
                if (shown.getRGB(x, y) == 0xffffffff)
                    white++;
        assertTrue(white > 100, "no message drawn");
        assertEquals(0xff000000, shown.getRGB(10, 10));
        Thread.sleep(300);
        assertTrue(TestHost.panelRuns(), "the demo panel stopped");
    }
}
