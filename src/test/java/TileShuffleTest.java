/*
 * Checks that images loaded through LoaderApplet.loadTile and BackdropApplet.getImage come back
 * with their 16x16 blocks moved whole to new places. A numbered image, whose every pixel colour is
 * its own index, is put in the shared host's image map. blockOrder then reads back which source
 * block each block of the result holds, and fails on a torn or repeated block. The tests compare
 * those orders between two loads and between the two ways of loading.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 13: textures come in with their 16x16 blocks swapped in a fixed seeded order.
 */
class TileShuffleTest {
    static TestHost host;
    static BackdropApplet backdrop;

    @BeforeAll
    static void start() {
        // Both tests share this host and backdrop, and each puts its own differently named image
        // in host.images.
        host = new TestHost().show(64, 64);
        backdrop = new BackdropApplet(host);
    }

    @AfterAll
    static void stop() {
        host.dispose();
    }

    /** An image whose every pixel differs, so that each block can be told apart. */
    static BufferedImage numbered(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, y * width + x);
        return image;
    }

    static int[] pixels(Image image, int width, int height) throws InterruptedException {
        int[] pixels = new int[width * height];
        new PixelGrabber(image, 0, 0, width, height, pixels, 0, width).grabPixels();
        // The alpha byte is dropped so the values compare with the 24-bit numbers that numbered
        // wrote.
        for (int i = 0; i < pixels.length; i++)
            pixels[i] &= 0xffffff;
        return pixels;
    }

    /**
     * For each 16x16 block of the result, the index of the source block it holds whole; fails when
     * a block is torn or one source block appears twice.
     */
    static int[] blockOrder(int[] pixels, int width, int height) {
        int across = width / 16;
        int[] order = new int[across * (height / 16)];
        Map<Integer, Integer> seen = new HashMap<>();
        for (int b = 0; b < order.length; b++) {
            int x0 = b % across * 16, y0 = b / across * 16;
            int first = pixels[y0 * width + x0];
            // A block moved whole is a straight copy, so each pixel is the top-left value plus its
            // row times width plus its column.
            for (int y = 0; y < 16; y++)
                for (int x = 0; x < 16; x++)
                    assertEquals(first + y * width + x, pixels[(y0 + y) * width + x0 + x], "block " + b + " is torn");
            // The top-left value gives source row first / width and column first % width. For
            // example, at width 256 (16 across), first 8240 is row 32, column 48, so block 2 * 16
            // + 3 = 35.
            order[b] = first / width / 16 * across + first % width / 16;
            // Map.put returns the block that held this source index before, or null the first time
            // the index is seen.
            assertEquals(null, seen.put(order[b], b), "source block " + order[b] + " appears twice");
        }
        return order;
    }

    /**
     * True when at least one block lies outside its own place, that is, when the order is not the
     * identity.
     */
    static boolean moved(int[] order) {
        for (int b = 0; b < order.length; b++)
            if (order[b] != b)
                return true;
        return false;
    }

    @Test
    void loadTileSwapsWholeBlocksInTheSameOrderEveryTime() throws Exception {
        host.images.put(host.url("data/numbered.jpg"), numbered(256, 256));
        LoaderApplet loader = new LoaderApplet(backdrop);

        int[] first = blockOrder(loader.loadTile("data/numbered.jpg").pixels, 256, 256);
        int[] again = blockOrder(loader.loadTile("data/numbered.jpg").pixels, 256, 256);
        // The second load must give the same order as the first.
        assertArrayEquals(first, again);
        assertTrue(moved(first), "no block was swapped");
    }

    @Test
    void getImageSwapsBlocksInAnotherOrderThanLoadTile() throws Exception {
        host.images.put(host.url("data/grid.jpg"), numbered(128, 64));
        // 128x64 gives 8 blocks across and 4 down, 32 in all.
        int[] tiles = blockOrder(new LoaderApplet(backdrop).loadTile("data/grid.jpg").pixels, 128, 64);

        Image image = backdrop.getImage(host.url("data/grid.jpg"));
        int[] order = blockOrder(pixels(image, 128, 64), 128, 64);
        assertArrayEquals(order, blockOrder(pixels(backdrop.getImage(host.url("data/grid.jpg")), 128, 64), 128, 64));
        assertTrue(moved(order), "no block was swapped");
        // The two loaders must not give the same order.
        assertFalse(java.util.Arrays.equals(order, tiles), "seed 99 gave the same order as seed 1972");
    }
}
