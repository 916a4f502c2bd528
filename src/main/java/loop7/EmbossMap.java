/*
 * Converts an image into one signed gradient value per pixel. Each value is built from luminance
 * differences between the left and right neighbours and between the upper and lower neighbours.
 * The vertical part is multiplied by width, so each result has the form dx + dy*width, like an
 * index offset in a row-major array of this pitch.
 */
package loop7;

import java.awt.Image;
import java.awt.image.PixelGrabber;

public class EmbossMap { //Emboss means generating borders around elements from the pixel information
	public int[] edges;
	public int height, width;
	public float floatHeight, floatWidth;

	public EmbossMap(Image src) {
		width = src.getWidth(null);
		height = src.getHeight(null);
		floatWidth = width;
		floatHeight = height;
		edges = new int[width * height];
		int[] pixels = new int[width * height];
		PixelGrabber pixelGrabber = new PixelGrabber(src, 0, 0, width, height, pixels, 0, width);
		try {
			pixelGrabber.grabPixels();
		} catch (InterruptedException e) {
		}
		for (int y = 0; y < height; y++) {
			int rowStart = y * width;
			for (int x = 0; x < width; x++) {
				edges[x + rowStart] = -(luminanceAt(x - 1, y, pixels) - luminanceAt(x + 1, y, pixels) + (luminanceAt(x, y - 1, pixels) - luminanceAt(x, y + 1, pixels))
						* width);
			}
		}
	}
	
	public final int getWidth() {
		return width;
	}
	
	public final int getPitch() {
		return width;
	}

	private int luminanceAt(int x, int y, int[] pixels) {
		// Neighbour lookups wrap with & (size - 1), which wraps edges correctly only for
		// power-of-two sizes: with width 256, x = -1 reads column 255.
		int pixel = pixels[(x & width - 1) + (y & height - 1) * width];
		// Plain average of the red, green and blue bytes, in the range 0 to 255.
		return ((pixel >> 16 & 0xff) + (pixel >> 8 & 0xff) + (pixel & 0xff)) / 3;
	}
}
