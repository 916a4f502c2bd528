/*
 * Shows a fixed backdrop with a button that lights up on hover, hosts a 320x200 LoaderApplet panel
 * inside it, and forwards parameter, URL, image and audio lookups to the wrapping host applet.
 * init loads the two images, and start launches a thread whose run creates the panel once. The
 * thread then polls every second until a mouse press lands inside the button rectangle, and after
 * that it stops the panel. The mouse handlers share buttonHovered with paint and redraw only when
 * the hover state flips, while mouseDown sets the volatile buttonPressed that ends the polling
 * loop. Images fetched through getImage(URL) come back tile-scrambled with a fixed seed.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.IOException;
import java.net.URL;
import java.util.Random;

public class BackdropApplet extends Applet implements Runnable {

    private Thread thread;
    private Image backdropImage;
    private Image buttonImage;
    /**
     * Wrapped applet that supplies the real parameters, code and document bases, images and audio;
     * every lookup here dereferences it.
     */
    private Applet hostApplet;
    private LoaderApplet gamePanel;
    private boolean buttonHovered;
    /**
     * Written by mouseDown on the event thread and read by the polling loop in run; volatile makes
     * that write visible to the loop.
     */
    private volatile boolean buttonPressed;
    /**
     * Guards run so the panel is created and added only once, even when start runs again after
     * stop.
     */
    private boolean panelCreated;

    /**
     * Button hit box, inclusive on all four edges: x from 558 to 586 and y from 381 to 392. The
     * hover image is drawn at its top-left corner.
     */
    private static final int BUTTON_LEFT = 558;
    private static final int BUTTON_TOP = 381;
    private static final int BUTTON_RIGHT = 586;
    private static final int BUTTON_BOTTOM = 392;

    public BackdropApplet(Applet applet) {
        hostApplet = applet;
    }

    public String getParameter(String s) {
        return hostApplet.getParameter(s);
    }

    public URL getCodeBase() {
        return hostApplet.getCodeBase();
    }

    public URL getDocumentBase() {
        return hostApplet.getDocumentBase();
    }

    public Image getImage(URL url) {
        Image img = hostApplet.getImage(url);

        // Every image requested this way is scrambled with the same seed, so a given image always
        // gets the same tile shuffle.
        img = scrambleImage(img, 99L);

        return img;
    }

    /**
     * Swaps 16x16 tiles of the image in an order given by the seeded random generator.
     */
    private Image scrambleImage(Image img, long seed) {
        // Dimensions are read without an observer. An image still loading reports -1, so the size
        // check returns it unchanged.
        int width = img.getWidth(null);
        int height = img.getHeight(null);

        if (width < 16 || height < 16)
            return img;

        int tileShift = 4;
        int origWidth = width;
        int origHeight = height;
        // Tiles per side are the shifted size plus one whenever that is nonzero, which the
        // 16-pixel minimum guarantees. Example: width 64 gives 4 + 1 = 5 columns.
        width = width >> tileShift;
        if (origWidth >> tileShift != 0)
            width++;
        height = height >> tileShift;
        if (origHeight >> tileShift != 0)
            height++;

        Random random = new Random(seed);

        // Each swap takes four ints, source x,y then target x,y, and there is one swap per tile.
        // Each coordinate is (int)((tiles-1)*f)*16 with f in [0,1), so with 5 columns x lands on
        // 0, 16, 32 or 48.
        int coordCount = width * height * 4;
        int[] coords = new int[coordCount];
        int idx = 0;
        while (idx < coords.length) {
            coords[idx++] = (int) ((width - 1) * random.nextFloat()) * 16;
            coords[idx++] = (int) ((height - 1) * random.nextFloat()) * 16;
        }

        Image newImg = hostApplet.createImage(origWidth, origHeight);
        Image tempBuf1 = hostApplet.createImage(1 << tileShift, 1 << tileShift);
        Image tempBuf2 = hostApplet.createImage(1 << tileShift, 1 << tileShift);
        Graphics g = newImg.getGraphics();
        Graphics g1 = tempBuf1.getGraphics();
        Graphics g2 = tempBuf2.getGraphics();

        // The source is copied only once. All swaps then read and write newImg itself, so later
        // swaps can move tiles that earlier ones already moved.
        g.drawImage(img, 0, 0, null);
        // Walks the groups from the end. Each step copies two 16x16 tiles into the buffers by
        // drawing newImg at a negative offset, then draws each buffer at the other tile's
        // position, which swaps them.
        for (int i = coordCount - 4; i >= 0; i -= 4) {
            g1.drawImage(newImg, -coords[i], -coords[i + 1], null);
            g2.drawImage(newImg, -coords[i + 2], -coords[i + 3], null);
            g.drawImage(tempBuf1, coords[i + 2], coords[i + 3], null);
            g.drawImage(tempBuf2, coords[i], coords[i + 1], null);
        }
        g.dispose();
        g1.dispose();
        g2.dispose();
        return newImg;
    }

    public AudioClip getAudioClip(URL url, String name) {
        return hostApplet.getAudioClip(url, name);
    }

    // Applet methods

    /**
     * initalize the applet at startup
     */
    public void init() {
        // Loaded through the host's getImage(URL, String) rather than the getImage(URL) override,
        // so these two images are not scrambled.
        backdropImage = loadImage("data/main_backdrop.jpg");
        buttonImage = loadImage("data/button.jpg");
        buttonHovered = false;
        buttonPressed = false;
        panelCreated = false;
    }

    private void createGamePanel() {
        gamePanel = new LoaderApplet(this);
        // A null layout lets reshape fix the panel at 320x200 with its top-left at (233,100). The
        // panel is added and sized before its init and start run.
        setLayout(null);
        add(gamePanel);
        gamePanel.reshape(233, 100, 320, 200);
        gamePanel.show();
        gamePanel.init();
        gamePanel.start();
        panelCreated = true;
    }

    public void start() {
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        if (gamePanel != null)
            gamePanel.stop();
        // After stop, start can launch a new thread; run then skips panel creation because
        // panelCreated stays true.
        thread.stop();
        thread = null;
    }

    public void run() {
        // Focus is requested here so keyboard events reach this applet once it runs.
        requestFocus();
        if (!panelCreated)
            createGamePanel();

        // Polls once a second. The thread leaves this loop only after mouseDown flags a press
        // inside the button, and an interrupt just starts the next wait.
        while (!buttonPressed) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException interruptedexception) {
            }
        }
        if (gamePanel != null)
            gamePanel.stop();
    }

    /**
     * Paints straight over the old frame instead of letting the default update clear it first.
     */
    public void update(Graphics g) {
        paint(g);
    }

    private void repaintButton() {
        // Draws immediately on a Graphics object of its own and releases it afterwards, rather
        // than waiting for a queued repaint.
        Graphics g = getGraphics();
        paint(g);
        g.dispose();
    }

    public void paint(Graphics g) {
        if (g == null)
            return;

        // Nothing is drawn until the backdrop exists, and the button image goes over it only while
        // hovered.
        if (backdropImage != null) {
            g.drawImage(backdropImage, 0, 0, null);
            if (buttonHovered)
                g.drawImage(buttonImage, BUTTON_LEFT, BUTTON_TOP, null);
        }
    }

    public Image loadImage(String s) {
        // Tries the code base first and the document base only if the host returned null.
        // MediaTracker then blocks until the image has loaded or failed. A width of -1 after that
        // means it failed, so the code prints a stack trace and waits for a key on standard input
        // before returning the image anyway.
        Image image = hostApplet.getImage(getCodeBase(), s);
        if (image == null)
            image = hostApplet.getImage(getDocumentBase(), s);
        MediaTracker mediatracker = new MediaTracker(this);
        mediatracker.addImage(image, 0);
        try {
            mediatracker.waitForID(0);
        } catch (InterruptedException interruptedexception) {
        }
        if (image.getWidth(this) == -1) {
            System.out.println("Image: " + s + " didn't exist at :");
            (new Exception()).printStackTrace();
            System.out.println("Press any key to continue!");
            try {
                System.in.read();
            } catch (IOException ex) {
            }
        }
        return image;
    }

    public Image loadImageFallback(String s) {
        // Same steps and same result as loadImage.
        Image image = hostApplet.getImage(getCodeBase(), s);
        if (image == null)
            image = hostApplet.getImage(getDocumentBase(), s);
        MediaTracker mediatracker = new MediaTracker(this);
        mediatracker.addImage(image, 0);
        try {
            mediatracker.waitForID(0);
        } catch (InterruptedException interruptedexception) {
        }
        if (image.getWidth(this) == -1) {
            System.out.println("Image: " + s + " didn't exist at :");
            (new Exception()).printStackTrace();
            System.out.println("Press any key to continue!");
            try {
                System.in.read();
            } catch (IOException ex) {
            }
        }
        return image;
    }

    public boolean mouseMove(Event e, int x, int y) {
        // Repaints only when the pointer crosses the button edge, so moves entirely inside or
        // outside the button do no drawing.
        if (x >= BUTTON_LEFT && x <= BUTTON_RIGHT && y >= BUTTON_TOP
                && y <= BUTTON_BOTTOM) {
            if (!buttonHovered) {
                buttonHovered = true;
                repaintButton();
            }
            buttonHovered = true;
        } else {
            if (buttonHovered) {
                buttonHovered = false;
                repaintButton();
            }
            buttonHovered = false;
        }
        return true;
    }

    public boolean mouseDrag(Event e, int x, int y) {
        // Dragging updates the hover state exactly as a plain move does.
        if (x >= BUTTON_LEFT && x <= BUTTON_RIGHT && y >= BUTTON_TOP
                && y <= BUTTON_BOTTOM) {
            if (!buttonHovered) {
                buttonHovered = true;
                repaintButton();
            }
            buttonHovered = true;
        } else {
            if (buttonHovered) {
                buttonHovered = false;
                repaintButton();
            }
            buttonHovered = false;
        }
        return true;
    }

    public boolean mouseDown(Event e, int x, int y) {
        // Only a press inside the button counts, and every press returns true whether or not it
        // hit the button.
        if (x >= BUTTON_LEFT && x <= BUTTON_RIGHT && y >= BUTTON_TOP
                && y <= BUTTON_BOTTOM) {
            buttonPressed = true;
        }
        return true;
    }

    public boolean mouseEnter(Event e, int x, int y) {
        // Sets the hover state from the entry point, because the pointer can enter directly onto
        // the button.
        if (x >= BUTTON_LEFT && x <= BUTTON_RIGHT && y >= BUTTON_TOP
                && y <= BUTTON_BOTTOM) {
            if (!buttonHovered) {
                buttonHovered = true;
                repaintButton();
            }
            buttonHovered = true;
        } else {
            if (buttonHovered) {
                buttonHovered = false;
                repaintButton();
            }
            buttonHovered = false;
        }
        return true;
    }

    public boolean mouseExit(Event e, int x, int y) {
        // Leaving the applet always clears the hover highlight.
        if (buttonHovered) {
            buttonHovered = false;
            repaintButton();
        }
        buttonHovered = false;
        return true;
    }
}
