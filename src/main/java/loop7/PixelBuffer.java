/*
 * Holds an image as 24-bit RGB ints in row-major order. Pixels are grabbed as ARGB and the alpha
 * byte is cleared. The protected constructor leaves every field unset for subclasses to fill.
 */
package loop7;

import java.awt.Image;
import java.awt.image.PixelGrabber;

public class PixelBuffer {
	public int[] pixels;
	public int height, width;
	public float floatHeight, floatWidth;

	public PixelBuffer(Image src) {
		width = src.getWidth(null);
		height = src.getHeight(null);
		floatWidth = width;
		floatHeight = height;
		pixels = new int[width * height];
		PixelGrabber pixelGrabber = new PixelGrabber(src, 0, 0, width, height, pixels, 0, width);
		try {
			pixelGrabber.grabPixels();
		} catch (InterruptedException e) {
		}
		int size = width * height;
		for (int i = 0; i < size; i++)
			pixels[i] = 0xffffff & pixels[i];
	}

	protected PixelBuffer() {
	}

	private void repackPixels() { // Rearranges a 256x256 image into 8x8 pixel tiles
		int[] tiled = new int[pixels.length];
		// Loops over i = y*256 and j = x*256, so it needs at least 65536 pixels.
		for (int i = 0; i < 65536; i += 256) {
			for (int j = 0; j < 65536; j += 256) {
				// Target index is (y>>3)<<11 + (x&7)<<8 + (y&7)<<5 + (x>>3): x 9, y 10 gives
				// 2048+256+64+1 = 2369, read from source 2569.
				int k = (i & 0xf800) + (j & 0x700) + (i >> 3 & 0xe0) + (j >> 11 & 0x1f);
				tiled[k] = pixels[(i & 0xff00) + (j >> 8 & 0xff)];
			}
		}
		pixels = tiled;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}
}
