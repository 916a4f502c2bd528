/*
 * Drives the front applet in a real AWT frame and reads the result off the screen with a Robot.
 * start gives the applet a TestHost stub, runs init and start on the event thread, then finds the
 * shown window whose only component is a BackdropApplet. The static window, backdrop and robot are
 * shared by every test, and the tests run in Order sequence because each depends on the state the
 * previous one left. Colours are checked within a tolerance against the placeholder images,
 * decoded the way the host decodes them.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.util.Arrays;

import javax.swing.ImageIcon;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Jobs 1 and 2: the demo started as its host starts it, seen on the screen.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FrontAppletTest {
    static TestHost host;
    static FrontApplet_t front;
    static Robot robot;
    static Window window;
    static Component backdrop;

    @BeforeAll
    static void start() throws Exception {
        robot = new Robot();
        host = new TestHost();
        front = new FrontApplet_t();
        front.setStub(host);
        Frame frame = new Frame();
        frame.add(front);
        frame.setSize(640, 480);
        frame.setVisible(true);
        // The host calls init and start on the event thread.
        EventQueue.invokeAndWait(() -> {
            front.init();
            front.start();
        });
        // The last showing window that matches is kept; if none matches, window stays null and the
        // next line throws.
        for (Window w : Window.getWindows())
            if (w.isShowing() && w.getComponentCount() == 1 && w.getComponent(0) instanceof BackdropApplet)
                window = w;
        backdrop = window.getComponent(0);
    }

    @AfterAll
    static void stop() {
        front.stop();
        window.dispose();
        ((Frame) front.getParent()).dispose();
    }

    /** The colour of a placeholder image, decoded as the host decodes it. */
    static Color colourOf(String path) throws Exception {
        int[] pixel = new int[1];
        // Only the top-left pixel is grabbed, and grabPixels blocks until the image has delivered
        // it; new Color(int) then drops the alpha byte.
        new PixelGrabber(new ImageIcon(path).getImage(), 0, 0, 1, 1, pixel, 0, 1).grabPixels();
        return new Color(pixel[0]);
    }

    static void assertNear(Color expected, Color actual) {
        // Each channel must differ by less than 8, so (100,50,0) against (107,43,7) passes but
        // against (108,50,0) fails.
        assertTrue(Math.abs(expected.getRed() - actual.getRed()) < 8
                && Math.abs(expected.getGreen() - actual.getGreen()) < 8
                && Math.abs(expected.getBlue() - actual.getBlue()) < 8, expected + " wanted, " + actual + " seen");
    }

    /**
     * x and y are relative to the backdrop's top-left corner on screen, not the window's.
     */
    static Color pixel(int x, int y) {
        Point at = backdrop.getLocationOnScreen();
        return robot.getPixelColor(at.x + x, at.y + y);
    }

    static int[] panel() {
        Point at = backdrop.getLocationOnScreen();
        // Captures the 320x200 area whose top-left is 233,100 inside the backdrop; getRGB returns
        // it row by row, so pixel x,y sits at index y * 320 + x.
        BufferedImage shot = robot.createScreenCapture(new Rectangle(at.x + 233, at.y + 100, 320, 200));
        return shot.getRGB(0, 0, 320, 200, null, 0, 320);
    }

    @Test
    @Order(1)
    void opensABlackFullScreenWindowWithTheBackdropCentredThenTheLoadingImageThenFrames() throws Exception {
        assertEquals(Toolkit.getDefaultToolkit().getScreenSize(), window.getSize());
        // The backdrop must be 600x400 and centred; on a 1920x1080 screen that puts it at 660,340.
        assertEquals(new Rectangle((window.getWidth() - 600) / 2, (window.getHeight() - 400) / 2, 600, 400), backdrop.getBounds());
        robot.waitForIdle();
        Point at = backdrop.getLocationOnScreen();
        assertNear(Color.black, robot.getPixelColor(at.x - 5, at.y - 5));

        Color loading = colourOf("data/loading.jpg");
        // Both points must first leave black: 20,20 shows the backdrop image and 400,200 the
        // loading image.
        TestHost.waitFor(5000, () -> !pixel(20, 20).equals(Color.black) && !pixel(400, 200).equals(Color.black));
        assertNear(colourOf("data/main_backdrop.jpg"), pixel(20, 20));
        assertNear(loading, pixel(400, 200));

        // Ten seconds after loading the intro starts and each frame differs from the last.
        TestHost.waitFor(40000, () -> { Color c = pixel(400, 200); return !c.equals(Color.black) && Math.abs(c.getRed() - loading.getRed()) > 8; });
        int[] first = panel();
        Thread.sleep(1500);
        assertFalse(Arrays.equals(first, panel()), "the demo panel does not change");
    }

    @Test
    @Order(2)
    void stoppingHidesTheWindowAndStartingAgainShowsItWithTheSameDemoPanel() throws Exception {
        EventQueue.invokeAndWait(front::stop);
        TestHost.waitFor(3000, () -> !window.isShowing());
        assertFalse(window.isShowing(), "the window is still shown");
        EventQueue.invokeAndWait(front::start);
        TestHost.waitFor(3000, window::isShowing);
        assertTrue(window.isShowing(), "the window is not shown again");
        // A duplicate panel gets up to a second to appear; the assertion then requires exactly one
        // child in the backdrop.
        TestHost.waitFor(1000, () -> ((Container) backdrop).getComponentCount() > 1);
        assertEquals(1, ((Container) backdrop).getComponentCount(), "a second demo panel");
    }

    @Test
    @Order(3)
    void theExitButtonShowsOnHoverAndAClickStopsTheDemoAndHidesTheWindow() throws Exception {
        Point at = backdrop.getLocationOnScreen();
        Color button = colourOf("data/button.jpg");
        // Hovering at 570,386 must change that pixel away from the backdrop colour to the button
        // image, and moving away must restore the backdrop.
        robot.mouseMove(at.x + 570, at.y + 386);
        TestHost.waitFor(2000, () -> pixel(570, 386).getRGB() != pixel(20, 20).getRGB());
        assertNear(button, pixel(570, 386));
        robot.mouseMove(at.x + 100, at.y + 386);
        TestHost.waitFor(2000, () -> pixel(570, 386).getRGB() == pixel(20, 20).getRGB());
        assertNear(colourOf("data/main_backdrop.jpg"), pixel(570, 386));

        robot.mouseMove(at.x + 570, at.y + 386);
        // A press and release at the same point make one left click on the exit button.
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        TestHost.waitFor(3000, () -> !window.isShowing());
        assertFalse(window.isShowing(), "the window is still shown");
        TestHost.waitFor(3000, () -> !TestHost.panelRuns());
        assertFalse(TestHost.panelRuns(), "the demo panel still runs");
    }

}
