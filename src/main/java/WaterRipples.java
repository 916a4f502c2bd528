/*
 * Animates a water surface for about 12 seconds. Each frame drops random disturbances into a
 * height field, advances it one damped wave step and uses it to blend two water textures into the
 * shared canvas. The field is a 162 by 102 grid, so each grid cell drives a 2 by 2 pixel block.
 * run fades in from white over 2 s, plays plainly until 10 s and then fades to white over 2 s,
 * asking the host to repaint after every frame.
 */
import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.net.URL;

import loop7.PixelBuffer;
import loop7.PixelSurface;

public class WaterRipples extends Applet implements Runnable, ImageObserver
{
    private Thread thread;

    private PixelSurface canvas;

    private PixelBuffer waterTextureA;
    private PixelBuffer waterTextureB;

    /**
     * heightA is the current field read by propagateWaves and renderWater; heightB receives each
     * step's result before it is copied back.
     */
    private float[] heightA;
    private float[] heightB;
    /**
     * Per-cell vertical speed carried between steps and damped by 0.96 each step.
     */
    private float[] velocity;
    private float[] activeHeight;
    private float[] spareHeight;

    private float offsetX;
    private float offsetY;
    private int lastX;
    private int lastY;

    private LoaderApplet host;

    private long startTime;
    private int frameCount;

    private static final int SCREEN_WIDTH = 324;
    private static final int SCREEN_HEIGHT = 204;

    private static final int RIPPLE_GRID_WIDTH = 162;
    private static final int RIPPLE_GRID_HEIGHT = 102;
    private static final int RIPPLE_WIDTH = 162;
    private static final int RIPPLE_HEIGHT = 102;

    /**
     * Runs init at once, so host must already be able to load tiles.
     */
    public WaterRipples(LoaderApplet host, PixelSurface canvas) {
        this.host = host;
        this.canvas = canvas;
        this.init();
    }

    public URL getCodeBase() {
        return this.host.getCodeBase();
    }

    public URL getDocumentBase() {
        return this.host.getDocumentBase();
    }

    public void init() {
        this.frameCount = 0;
        this.offsetY = 0.0F;
        this.offsetX = 0.0F;

        this.waterTextureA = this.host.loadTile("data/water2.jpg");
        this.waterTextureB = this.host.loadTile("data/water.jpg");
        // One float per grid cell. The grid is half the 324 * 204 screen in each axis.
        this.heightA = new float[RIPPLE_GRID_WIDTH * RIPPLE_GRID_HEIGHT];
        this.heightB = new float[RIPPLE_GRID_WIDTH * RIPPLE_GRID_HEIGHT];
        this.velocity = new float[RIPPLE_GRID_WIDTH * RIPPLE_GRID_HEIGHT];
        this.activeHeight = this.heightA;
        this.spareHeight = this.heightB;
    }

    // Adds the given colour to every pixel, saturating each channel at 255.
    private void brightenPixels(int color) {
        int length = this.canvas.pixels.length;
        int addend = color & 0xfefefe;

        for (int index = 0; index < length; ++index) {
            int sum = (this.canvas.pixels[index] & 0xfefefe) + addend;
            int carry = sum & 0x1010100;
            this.canvas.pixels[index] = carry - (carry >> 8) | sum;
        }
    }

    /**
     * Each frame draws fresh water first, so brightening always lands on a new image.
     */
    public void run() {
        long start = System.currentTimeMillis();
        long now = System.currentTimeMillis();
        this.startTime = System.currentTimeMillis();

        long mainEnd = start + 10000L;

        while (now < start + 2000L) {
            this.updateRipples();

            // fade falls from 255 at start to 0 at 2000 ms; at 500 ms it is 255 - 63 = 192.
            int fade = Math.max(0, Math.min(255, 255 - (int)((float)(now - start) * 0.1275F)));
            this.brightenPixels((fade << 16) + (fade << 8) + fade);
            ++this.frameCount;
            this.host.repaintNow();
            now = System.currentTimeMillis();
        }

        while (now < mainEnd) {
            this.updateRipples();
            ++this.frameCount;
            this.host.repaintNow();
            now = System.currentTimeMillis();
        }

        while (now < mainEnd + 2000L) {
            this.updateRipples();

            // fade rises from 0 at mainEnd to 255 two seconds later, washing the frame to white.
            int fade = Math.max(0, Math.min(255, (int)((float)(now - mainEnd) * 0.1275F)));
            this.brightenPixels((fade << 16) + (fade << 8) + fade);
            ++this.frameCount;
            this.host.repaintNow();
            now = System.currentTimeMillis();
        }

    }

    /**
     * Makes three drop attempts: size is 0, 1 or 2, and size 0 places nothing. For size 2 the
     * modulus keeps x in 1 to 158 and y in 1 to 98, so the block stays off the border. Drops come
     * before the wave step and rendering after it, so each frame shows the newest step.
     */
    public void updateRipples() {
        for (int drop = 0; drop < 3; ++drop) {
            int size = (int)(Math.random() * 3.0D);
            int x = (int)((double)((int)(Math.random() * 24543.0D)) % (162 - size - 2)) + 1;
            int y = (int)((double)((int)(Math.random() * 23543.0D)) % (102 - size - 2)) + 1;
            if (size != 0) {
                this.disturbArea(x, y, size);
            }
        }

        this.propagateWaves();
        this.renderWater();
    }

    private void disturbLine(int x, int y) {
        float steps = Math.max(x - this.lastX, y - this.lastY);
        if (steps != 0.0F) {
            float stepX = (float)(x - this.lastX) / steps;
            float stepY = (float)(y - this.lastY) / steps;
            float pointX = (float)this.lastX;
            float pointY = (float)this.lastY;

            int count = (int)steps;

            for (int step = 0; step < count; ++step) {
                this.disturbPoint((int)pointX, (int)pointY);
                pointX += stepX;
                pointY += stepY;
            }

        } else {
            this.disturbPoint(x, y);
        }
    }

    private void disturbPoint(int x, int y) {
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 3; ++col) {
                this.heightA[(y + row) * RIPPLE_GRID_WIDTH + x + col] = 256.0F * ((float)Math.random() - 0.5F) * 2.0F;
            }
        }

    }

    /**
     * Sets a size by size block with top-left corner (x, y) to independent random heights in
     * [-256, 256). There is no bounds check, so callers must keep the block inside the grid.
     */
    private void disturbArea(int x, int y, int size) {
        for (int row = 0; row < size; ++row) {
            for (int col = 0; col < size; ++col) {
                this.heightA[(y + row) * RIPPLE_GRID_WIDTH + x + col] = 256.0F * ((float)Math.random() - 0.5F) * 2.0F;
            }
        }

    }

    // One damped wave-equation step over the inner cells of the ripple grid.
    private void propagateWaves() {
        // Only rows 1 to 100 and columns 1 to 160 are updated, so every neighbour read is in
        // range. heightB's border is never written and stays 0, and the final copy keeps heightA's
        // border at 0 as a fixed edge.
        for (int row = 1; row < 101; ++row) {
            int index = row * RIPPLE_GRID_WIDTH + 1;

            for (int col = 1; col < 161; ++col) {
                float height = this.heightA[index];
                float speed = this.velocity[index];
                // A lone cell of 100 among zeros gets pull (0 - 400) * 0.42 = -168, new height -68
                // and velocity -161.28; each of its neighbours gets pull 42 and new height 42.
                float pull = (this.heightA[index - 1] + this.heightA[index + 1] + this.heightA[index - RIPPLE_GRID_WIDTH] + this.heightA[index + RIPPLE_GRID_WIDTH] - height * 4.0F) * 0.42F;
                this.velocity[index] = (speed + pull) * 0.96F;
                // Only heightA is read and only heightB written, so every cell in the pass sees
                // the old heights whatever the loop order.
                this.heightB[index++] = height + (speed + pull);
            }
        }

        // Copies the whole step back into heightA for rendering and the next step.
        System.arraycopy(this.heightB, 0, this.heightA, 0, this.heightA.length);
    }

    // Blends the two water textures per pixel, weighted by the ripple height.
    private void renderWater() {
        // Halving the screen row and column gives the grid cell, so 204 rows and 324 columns map
        // exactly onto the 102 by 162 grid.
        for (int row = 0; row < SCREEN_HEIGHT; ++row) {
            int pixel = row * SCREEN_WIDTH;
            int gridRow = row >> 1;
            int gridOffset = gridRow * RIPPLE_GRID_WIDTH;

            for (int col = 0; col < SCREEN_WIDTH; ++col) {
                int gridCol = col >> 1;
                int cell = gridOffset + gridCol;
                // Height 0 gives blend 128, a near-even mix; heights of 127 or more show only
                // texture B, and -128 or less only texture A.
                int blend = (int)this.heightA[cell] + 128;
                blend = Math.min(255, Math.max(0, blend));
                // Both textures are indexed with the screen offset, so each must hold at least 324
                // * 204 pixels laid out 324 wide.
                int colorA = this.waterTextureA.pixels[pixel];
                // For bright red the product passes the int sign bit, and the mask after the
                // signed shift drops the extended bits, so 0xff0000 * 255 >> 8 still gives red
                // 0xFE.
                colorA = (((colorA & 0xff00ff) * (255 - blend) >> 8 & 0xff00ff) + ((colorA & 0xff00) * (255 - blend) >> 8 & 0xff00)) & 0xfefefe;
                int colorB = this.waterTextureB.pixels[pixel];
                colorB = (((colorB & 0xff00ff) * blend >> 8 & 0xff00ff) + ((colorB & 0xff00) * blend >> 8 & 0xff00)) & 0xfefefe;
                // The two weighted colours are added with the same saturating carry step as
                // brightenPixels.
                int carry = colorA + colorB & 0x1010100;
                this.canvas.pixels[pixel++] = carry - (carry >> 8) | colorA + colorB;
            }
        }

    }

    public void start() {
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }

    }

    public void stop() {
        if (this.thread != null) {
            this.thread.stop();
            this.thread = null;
        }

    }

    public synchronized boolean imageUpdate(Image image, int infoflags, int x, int y, int width, int height) {
        return true;
    }

    public void update(Graphics graphics) {
        this.paint(graphics);
    }

    private void refreshHost() {
        this.host.repaintNow();
    }

    public void paint(Graphics graphics) {
        if (graphics == null) {
            return;
        }

        this.host.repaintNow();
    }

    private Image loadImage(String path) {
        return this.host.loadImage(path);
    }
}
