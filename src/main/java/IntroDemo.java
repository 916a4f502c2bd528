/*
 * Plays a timed intro into the shared PixelSurface, where each frame redraws a plasma-like
 * background mixed from two background tiles, optionally draws title tiles scaled by a depth
 * value, then asks the host to repaint. run() chains fixed-length stages (fade from black, pauses,
 * tile crossfades, fade to white), and each stage loops on System.currentTimeMillis until its time
 * is up, so the number of frames depends on machine speed. init, called from the constructor,
 * loads every tile through the host and builds the two sine tables that advanceBackground and
 * renderPlasma read. The phase and offset fields and the columnIndex scratch array carry state
 * between frames and between the drawing helpers.
 */
import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.net.URL;

import loop7.PixelBuffer;
import loop7.PixelSurface;

public class IntroDemo extends Applet
 implements Runnable, ImageObserver {
    private Thread thread;
    /**
     * Output surface indexed as y * WIDTH + x; every helper here changes its pixels array in
     * place.
     */
    private PixelSurface buffer;
    private PixelBuffer introBack1;
    private PixelBuffer introBack2;
    private int[] sinePalette;
    private int[] sineTable;
    /**
     * Per-frame starting offsets for renderPlasma, each read from sineTable and so within ±5120.
     */
    private int offsetAngleA;
    private int offsetAngleB;
    private int offsetAngleC;
    private int offsetAngleD;
    /**
     * Indices into sineTable, kept in 0..4095 by advanceBackground.
     */
    private int phaseA;
    private int phaseB;
    private int phaseC;
    private int phaseD;
    private PixelBuffer codeImage;
    private PixelBuffer graphicsImage;
    private PixelBuffer musicImage;
    private PixelBuffer tarnowImage;
    private PixelBuffer gargoyleImage;
    private PixelBuffer addictImage;
    private PixelBuffer spacebrainImage;
    private PixelBuffer spareImage;
    /**
     * Scratch map from destination column to source column, shared by both scaled drawers; WIDTH
     * entries suffice because clipping caps the drawn width at WIDTH.
     */
    private int[] columnIndex;
    private float depthOffset;
    private LoaderApplet host;
    private long startTime;
    private int frameCount;
    /**
     * Row stride and height of buffer; renderPlasma and the drawers compute every index from
     * these.
     */
    private static final int WIDTH = 324;
    private static final int HEIGHT = 204;
    private static final int CENTER_X = 162;
    private static final int CENTER_Y = 102;
    private static final int SINE_SIZE = 4096;
    private static final int SINE_MASK = 4095;
    private static final int UNIT_COUNT = 1;
    private static final int TRIPLE_COUNT = 3;
    private static final int NEGATIVE_TWO_OFFSET = -2;
    private static final int QUAD_COUNT = 4;

    /**
     * Calls init at once, so every tile is loaded during construction and the host must already be
     * able to serve loadTile.
     */
    public IntroDemo(LoaderApplet host, PixelSurface buffer) {
        this.host = host;
        this.buffer = buffer;
        init();
    }

    /**
     * Answers with the host's URLs, so resource paths resolve against the host's location.
     */
    public URL getCodeBase() {
        return host.getCodeBase();
    }

    public URL getDocumentBase() {
        return host.getDocumentBase();
    }

    /**
     * The 2000 starting values of offsetAngleA and offsetAngleD are replaced by advanceBackground
     * before renderPlasma first reads them.
     */
    public void init() {
        frameCount = 0;
        depthOffset = 0.0F;
        offsetAngleD = 2000;
        offsetAngleA = 2000;
        phaseD = 0;
        phaseC = 0;
        phaseB = 0;
        phaseA = 0;
        introBack1 = host.loadTile("data/introback1.jpg");
        introBack2 = host.loadTile("data/introback2.jpg");
        // Half a sine period over 4096 entries, each a grey with the same level in all three
        // channels; index 2048 is angle π/2, level 255, colour 0xFFFFFF, and no entry is negative.
        sinePalette = new int[SINE_SIZE];
        float step = (float)(Math.PI / SINE_SIZE);
        float angle = 0.0F;
        for (int i = 0; i < SINE_SIZE; i++) {
            int level = (int)(Math.sin(angle) * 255D);
            sinePalette[i] = (level << 16) + (level << 8) + level;
            angle += step;
        }

        // A full sine period over 4096 entries, scaled to ±5120. Negative values are wrapped by
        // the SINE_MASK masks in renderPlasma, so they still index the palette.
        sineTable = new int[SINE_SIZE];
        // π/2048 per step makes the 4096 steps span a full 2π.
        step = (float)(Math.PI / 2048D);
        angle = 0.0F;
        for (int k = 0; k < SINE_SIZE; k++) {
            sineTable[k] = (int)(Math.sin(angle) * 1024D * 5D);
            angle += step;
        }

        tarnowImage = host.loadTile("data/tarnow.jpg");
        gargoyleImage = host.loadTile("data/gargoyle.jpg");
        addictImage = host.loadTile("data/addict.jpg");
        spacebrainImage = host.loadTile("data/spacebrain.jpg");
        musicImage = host.loadTile("data/music.jpg");
        codeImage = host.loadTile("data/code.jpg");
        graphicsImage = host.loadTile("data/graphics.jpg");
        columnIndex = new int[WIDTH];
    }

    // Per-channel saturating subtraction of the colour from every pixel.
    private void addColorToBuffer(int color) {
        int count = buffer.pixels.length;
        // ~color + pixel + 1 equals pixel - color in two's complement; the masked term becomes
        // 0xFF in each channel whose sum carried, which is where the pixel channel is at least the
        // colour channel, so ANDing clamps the other channels to 0 and clears the top byte.
        int inverted = ~color;
        for (int index = 0; index < count; index++) {
            int pixel = buffer.pixels[index];
            buffer.pixels[index] = ((((inverted ^ pixel) >> 1 ^ (inverted >> 1) + (pixel >> 1)) & 0x808080) >> 7) * 255
                    & inverted + pixel + 1;
        }

    }

    // Per-channel saturating addition of the colour to every pixel.
    private void addBrightnessToBuffer(int color) {
        int count = buffer.pixels.length;
        // Clearing each channel's low bit means a channel overflow lands in bits 8, 16 or 24; the
        // next line turns each such carry into 0xFF for that channel. Example: blue 0xF0 plus 0x20
        // gives 0x110, and 0x100 - 0x1 = 0xFF is ORed in, so blue ends at 0xFF.
        int masked = color & 0xfefefe;
        for (int index = 0; index < count; index++) {
            int sum = (buffer.pixels[index] & 0xfefefe) + masked;
            sum |= (sum & 0x1010100) - ((sum & 0x1010100) >> 8);
            buffer.pixels[index] = sum;
        }

    }

    public void run() {
        // Each stage measures its own start time, so the whole run lasts about 60 seconds (8 + 4 +
        // 13 + 4 + 10 + 3 + 10 + 3 + 5), plus the last frame of each stage.
        startTime = System.currentTimeMillis();
        depthOffset = -3F;
        fadeInIntro(8000L);
        pauseAndRender(4000);
        crossfadeSequence(13000, codeImage, tarnowImage,
                gargoyleImage);
        pauseAndRender(4000);
        crossfadeTwo(10000, graphicsImage, addictImage);
        pauseAndRender(3000);
        crossfadeTwo(10000, musicImage, spacebrainImage);
        pauseAndRender(3000);
        fadeOutIntro(5000L);
    }

    private void fadeInIntro(long duration) {
        long start = System.currentTimeMillis();
        long now = System.currentTimeMillis();
        // Level falls from 255 to 0; with 8000 ms the rate is 0.031875, so at 4000 ms level is 255
        // - 127 = 128.
        float rate = 255F / duration;
        for (; now < start + duration; now = System.currentTimeMillis()) {
            advanceBackground();
            int level = 255 - (int)((float)(now - start) * rate);
            level = Math.max(0, Math.min(255, level));
            // Subtracting level from every channel darkens the fresh background; 255 at the start
            // gives black.
            addColorToBuffer((level << 16) + (level << 8) + level);
            frameCount++;
            host.repaintNow();
        }

    }

    private void fadeOutIntro(long duration) {
        long start = System.currentTimeMillis();
        long now = System.currentTimeMillis();
        float rate = 255F / duration;
        for (; now < start + duration; now = System.currentTimeMillis()) {
            advanceBackground();
            // Level rises from 0 to 255; with 5000 ms, 2500 ms gives 127.
            int level = (int)((float)(now - start) * rate);
            level = Math.max(0, Math.min(255, level));
            addBrightnessToBuffer((level << 16) + (level << 8) + level);
            frameCount++;
            host.repaintNow();
        }

        // The last frame in the loop can stop short of 255 (4990 ms gives 254), so a final full
        // add forces every channel to 0xFF.
        addBrightnessToBuffer(0xffffff);
        host.repaintNow();
    }

    private void pauseAndRender(int duration) {
        long now = System.currentTimeMillis();
        // Background only: each frame redraws the plasma with no tiles over it.
        for (long end = System.currentTimeMillis() + duration; now < end; now = System.currentTimeMillis()) {
            advanceBackground();
            frameCount++;
            host.repaintNow();
        }

    }

    /**
     * The phases step a fixed amount per frame, not per millisecond, so the background moves
     * faster on faster machines. The SINE_MASK masks keep them inside the 4096-entry table.
     */
    private void advanceBackground() {
        phaseA = phaseA + 3 & SINE_MASK;
        phaseB = phaseB + 4 & SINE_MASK;
        phaseC = phaseC + 7 & SINE_MASK;
        phaseD = phaseD + 8 & SINE_MASK;
        // phaseB feeds offsetAngleC and phaseC feeds offsetAngleB, so the per-frame steps reach
        // renderPlasma's third and second offsets in that crossed order.
        offsetAngleA = sineTable[phaseA];
        offsetAngleC = sineTable[phaseB];
        offsetAngleB = sineTable[phaseC];
        offsetAngleD = sineTable[phaseD];
        // renderPlasma rewrites rows 2..201, columns 2..321 each frame, so tiles drawn afterward
        // never pile up across frames; the 2-pixel border is left as it was.
        renderPlasma(introBack1, introBack2, offsetAngleA, offsetAngleB, offsetAngleC, offsetAngleD);
    }

    private void crossfadeSequence(int duration, PixelBuffer outgoing, PixelBuffer incoming,
              PixelBuffer nextIncoming) {
        float total = duration;
        // outgoing travels depth -3.9 to 0 over the whole duration. Each incoming tile travels 0 to
        // -3.9 in half of it. start - now is the negative elapsed time.
        float outRate = 3.9F / total;
        float inRate = 3.9F / (total / 2.0F);
        long start = System.currentTimeMillis();
        long now = System.currentTimeMillis();
        // First half: incoming comes toward the viewer. With 13000 ms, inRate is 0.0006, and at 3250
        // ms incoming sits at depth -1.95, about 124 pixels wide.
        for (; now < start + (duration >> 1); now = System.currentTimeMillis()) {
            advanceBackground();
            drawImageAt(-3.9F - (float)(start - now) * outRate, outgoing);
            drawImageAt((float)(start - now) * inRate, incoming);
            frameCount++;
            host.repaintNow();
        }

        // Second half: outgoing keeps its full-duration path, ending near depth 0.
        for (; now < start + duration; now = System.currentTimeMillis()) {
            advanceBackground();
            drawImageAt(-3.9F - (float)(start - now) * outRate, outgoing);
            // Adding back half the duration restarts the incoming path at depth 0, so nextIncoming
            // repeats incoming's approach.
            drawImageAt((float)((start - now) + (duration >> 1)) * inRate, nextIncoming);
            frameCount++;
            host.repaintNow();
        }

    }

    private void crossfadeTwo(int duration, PixelBuffer outgoing,
              PixelBuffer incoming) {
        float total = duration;
        float outRate = 3.9F / total;
        // Both tiles use the full duration, so at the midpoint (5000 of 10000 ms) both sit at
        // depth -1.95 and both take the additive path.
        float inRate = 3.9F / total;
        long start = System.currentTimeMillis();
        for (long now = System.currentTimeMillis(); now < start + duration; now = System
                .currentTimeMillis()) {
            advanceBackground();
            drawImageAt(-3.9F - (float)(start - now) * outRate, outgoing);
            drawImageAt((float)(start - now) * inRate, incoming);
            frameCount++;
            host.repaintNow();
        }

    }

    // Projects the image at the given depth; the blend mode depends on the depth.
    private void drawImageAt(float depth, PixelBuffer tile) {
        // A 256 by 128 rectangle is divided by depth + 4 and centred on the screen: depth 0 gives
        // 64 by 32 pixels, depth -3.9 gives 2560 by 1280, which the drawer clips to the screen.
        float left = -128F;
        float top = -64F;
        float right = 128F;
        float bottom = 64F;
        float scale = depth + 4F;
        left /= scale;
        top /= scale;
        right /= scale;
        bottom /= scale;
        int width = (int)(right - left);
        int height = (int)(bottom - top);
        left += CENTER_X;
        top += CENTER_Y;
        // Deepest band: the blend path subtracts this shade from each texel before adding it;
        // depth -3.9 gives (-3.5 × 256) & 0xff = 128, so shade 127.
        if (depth < -3.5F) {
            int shade = 255 - ((int)((depth + 0.4D) * 256D) & 0xff);
            int red = shade << 16;
            int green = shade << 8;
            int color = red + green + shade;
            drawScaledBlend((int)left, (int)top, width, height, color, tile);
        } else if (depth > -1F) {
            int shade = (int)((depth + 1.0F) * 256F);
            shade = Math.max(0, Math.min(255, shade));
            int red = shade << 16;
            int green = shade << 8;
            int color = red + green + shade;
            drawScaledBlend((int)left, (int)top, width, height, color, tile);
        } else {
            // Between -3.5 and -1 the tile is added at full strength.
            drawScaledAdditive((int)left, (int)top, width, height, tile);
        }
    }

    private void drawScaledBlend(int originX, int originY,
              int width, int height, int colourMask, PixelBuffer sourceTile) {
        // Whole-rectangle reject; a rectangle starting exactly at WIDTH passes this test but clips
        // to zero width below and draws nothing.
        if (originX + width < 0 || originX > WIDTH || originY + height < 0 || originY > HEIGHT) {
            return;
        }
        // Source texels per destination pixel; a 256-wide tile drawn 64 wide gives stepX 4.
        float stepX = (float)sourceTile.width / (float)width;
        float stepY = (float)sourceTile.height / (float)height;
        float startColumn = 0.0F;
        float endColumn = sourceTile.width - 1;
        float sourceRow = 0.0F;
        float endRow = sourceTile.height - 1;
        // Left clip: with originX -10 and stepX 2, sampling starts at source column 20 and the
        // width loses 10.
        if (originX < 0) {
            startColumn += (float)(-originX) * stepX;
            width += originX;
            originX = 0;
        }
        // Right clip trims width so every target index stays inside the row.
        if (originX + width > WIDTH) {
            endColumn -= (float)(width - WIDTH - originX) * stepX;
            width = WIDTH - originX;
        }
        if (originY < 0) {
            sourceRow += (float)(-originY) * stepY;
            height += originY;
            originY = 0;
        }
        if (originY + height > HEIGHT) {
            height = HEIGHT - originY;
            endRow -= (float)(HEIGHT - originY) * stepY;
        }
        // Columns are mapped once per call and reused for every row, which keeps float work out of
        // the inner loop.
        float column = startColumn;
        for (int i = 0; i < width; i++) {
            columnIndex[i] = (int)column;
            column += stepX;
        }

        int rowStart = originY * WIDTH;
        int inverted = ~colourMask;
        for (int y = 0; y < height; y++) {
            // Source row is truncated once per destination row, repeating or skipping rows
            // according to stepY.
            int sourceOffset = (int)sourceRow * sourceTile.width;
            int target = rowStart + originX;
            for (int x = 0; x < width; x++) {
                int texel = sourceTile.pixels[sourceOffset + columnIndex[x]];
                // A texel of 0 is treated as transparent and leaves the pixel unchanged.
                if (texel != 0) {
                    int pixel = buffer.pixels[target] & 0xfefefefe;
                    // Same saturating subtract as addColorToBuffer applied to the texel, then the
                    // saturating add from addBrightnessToBuffer mixes it into the screen.
                    texel = ((((inverted ^ texel) >> 1 ^ (inverted >> 1) + (texel >> 1)) & 0x808080) >> 7) * 255
                            & inverted + texel + 1 & 0xfefefefe;
                    pixel += texel;
                    pixel |= (pixel & 0x1010100) - ((pixel & 0x1010100) >> 8);
                    buffer.pixels[target] = pixel;
                }
                target++;
            }

            sourceRow += stepY;
            rowStart += WIDTH;
        }

    }

    /**
     * Clipping and sampling match drawScaledBlend; only the per-texel mix differs.
     */
    private void drawScaledAdditive(int originX, int originY,
              int width, int height, PixelBuffer sourceTile) {
        if (originX + width < 0 || originX > WIDTH || originY + height < 0 || originY > HEIGHT) {
            return;
        }
        float stepX = (float)sourceTile.width / (float)width;
        float stepY = (float)sourceTile.height / (float)height;
        float startColumn = 0.0F;
        float endColumn = sourceTile.width - 1;
        float sourceRow = 0.0F;
        float endRow = sourceTile.height - 1;
        if (originX < 0) {
            startColumn += (float)(-originX) * stepX;
            width += originX;
            originX = 0;
        }
        if (originX + width > WIDTH) {
            endColumn -= (float)(width - WIDTH - originX) * stepX;
            width = WIDTH - originX;
        }
        if (originY < 0) {
            sourceRow += (float)(-originY) * stepY;
            height += originY;
            originY = 0;
        }
        if (originY + height > HEIGHT) {
            height = HEIGHT - originY;
            endRow -= (float)(HEIGHT - originY) * stepY;
        }
        float column = startColumn;
        for (int i = 0; i < width; i++) {
            columnIndex[i] = (int)column;
            column += stepX;
        }

        int rowStart = originY * WIDTH;
        for (int y = 0; y < height; y++) {
            int sourceOffset = (int)sourceRow * sourceTile.width;
            int target = rowStart + originX;
            for (int x = 0; x < width; x++) {
                int texel = sourceTile.pixels[sourceOffset + columnIndex[x]];
                if (texel != 0) {
                    int pixel = buffer.pixels[target] & 0xfefefefe;
                    // The texel is added unchanged, with channel overflow saturated to 0xFF by the
                    // next line.
                    pixel += texel & 0xfefefefe;
                    pixel |= (pixel & 0x1010100) - ((pixel & 0x1010100) >> 8);
                    buffer.pixels[target] = pixel;
                }
                target++;
            }

            sourceRow += stepY;
            rowStart += WIDTH;
        }

    }

    // Mixes both background images with shades taken from the sine palette, line by line.
    public void renderPlasma(PixelBuffer first, PixelBuffer second,
              int offsetA, int offsetB, int offsetC, int offsetD) {
        // Both background tiles are read at the same index as the target, so each must be laid out
        // with WIDTH stride and hold at least 201 × 324 + 322 pixels.
        int[] target = buffer.pixels;
        int[] firstPixels = first.pixels;
        int[] secondPixels = second.pixels;
        for (int y = 2; y < 202; y++) {
            int index = y * WIDTH + 2;
            // The offsets are parameters, so stepping them per row leaves the fields untouched;
            // each frame restarts from values advanceBackground sets.
            offsetA = offsetA + 1 & SINE_MASK;
            offsetB = offsetB + 3 & SINE_MASK;
            offsetC = offsetC - 2 & SINE_MASK;
            offsetD = offsetD + 4 & SINE_MASK;
            // One shade per image per row: (C + A) and (D + B) pick entries from the 4096-entry
            // grey palette.
            int firstShade = sinePalette[offsetC + offsetA & SINE_MASK];
            int secondShade = sinePalette[offsetD + offsetB & SINE_MASK];
            int firstHalf = firstShade >> 1;
            int secondHalf = secondShade >> 1;
            for (int x = 0; x < 320; x++) {
                int texel = firstPixels[index];
                // The first image's term replaces the target pixel; no earlier contents survive.
                target[index] = ((((firstShade ^ texel) >> 1 ^ firstHalf + (texel >> 1)) & 0x80808080) >> 7) * 255
                        & firstShade + texel + 1;
                texel = secondPixels[index];
                // The second image's term is added with the low-bit mask and carry saturation used
                // by addBrightnessToBuffer.
                target[index++] &= 0xfefefe;
                target[index - 1] += ((((secondShade ^ texel) >> 1 ^ secondHalf + (texel >> 1)) & 0x808080) >> 7)
                        * 255 & secondShade + texel + 1 & 0xfefefe;
                texel = target[index - 1];
                texel |= (texel & 0x1010100) - ((texel & 0x1010100) >> 8);
                target[index - 1] = texel;
            }

        }

    }

    /**
     * Creates at most one worker thread; a later start after stop runs the sequence again from
     * fadeInIntro.
     */
    public void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Stops the worker and clears the field so start can create a new one.
     */
    public void stop() {
        if (thread != null) {
            thread.stop();
            thread = null;
        }
    }

    /**
     * Returning true tells the AWT image loader that more updates are wanted.
     */
    public synchronized boolean imageUpdate(Image image, int infoflags, int x, int y,
                                                 int width, int height) {
        return true;
    }

    /**
     * Skips the default background clear by going straight to paint.
     */
    public void update(Graphics g) {
        paint(g);
    }

    private void flush() {
        host.repaintNow();
    }

    /**
     * Ignores g and asks the host to repaint.
     */
    public void paint(Graphics g) {
        if (g == null) {
            return;
        } else {
            host.repaintNow();
            return;
        }
    }

    private Image loadImage(String s) {
        return host.loadImage(s);
    }
}
