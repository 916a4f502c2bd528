/*
 * Stores an image as one byte per pixel plus a palette of up to 256 colors. After grabbing the
 * pixels, buildPalette assigns each distinct color the next free slot, in the order colors first
 * appear, and records that slot for every pixel.
 */
package loop7;

import java.awt.Image;
import java.awt.image.PixelGrabber;

public class IndexedImage {
	public byte[] indices;
	public int[] palette;
	public int height, width;
	public float floatHeight, floatWidth;

	public IndexedImage(Image src) {
		width = src.getWidth(null);
		height = src.getHeight(null);
		floatWidth = width;
		floatHeight = height;
		indices = new byte[width * height];
		palette = new int[256];
		int[] pixels = new int[width * height];
		PixelGrabber pixelGrabber = new PixelGrabber(src, 0, 0, width, height, pixels, 0, width);
		try {
			pixelGrabber.grabPixels();
		} catch (InterruptedException e) {
		}
		buildPalette(pixels);
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	private void buildPalette(int[] pixels) {
		int size = width * height;
		int index = 0;
		for (int i = 0; i < size; i++) {
			int color = pixels[i];
			byte slot = 0;
			boolean found = false;
			// Linear search over the slots filled so far, so the cost grows with pixels times
			// distinct colors.
			for (int m = 0; (m < index) && (!found); m++) {
				if (palette[m] == color) {
					slot = (byte) m;
					found = true;
				}
			}
			if(!found)
			{
				// A 257th distinct color makes palette[index] throw
				// ArrayIndexOutOfBoundsException.
				palette[index] = color;
				// Slots 128 to 255 are stored as negative bytes; readers such as ScanlineSpan mask
				// with 0xff to recover the index.
				slot = (byte)index;
				index++;
			}
			indices[i] = slot;
		}
	}
}
