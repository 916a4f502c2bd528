/*
 * Owns the int pixel array that backs an AWT Image through PixelImageSource, plus a byte mask of
 * the same size. Drawing code writes into pixels directly and flush resends the array to the
 * image's consumer. The private row templates are allocated zero-filled and never written in this
 * class. commitRows therefore clears pixels and mask, and commitMask, also run after fades and
 * setPixels, clears the mask.
 */
package loop7;

import java.applet.Applet;
import java.awt.Image;
import java.awt.image.DirectColorModel;

public class PixelSurface {
	private PixelImageSource source;
	private Image image;
	public int width, height, pixels[];
	public byte mask[];
	private byte[] maskRow;
	private int[] pixelRow;

	public PixelSurface(int width, int height, Applet applet) {
		this.width = width;
		this.height = height;
		pixels = new int[width * height];
		mask = new byte[width * height];
		pixelRow = new int[width];
		maskRow = new byte[width];
		// The color model has no alpha mask, so the top byte of each pixel is ignored on display;
		// the source shares this pixels array.
		source = new PixelImageSource(width, height, new DirectColorModel(32, 0xff0000, 0xff00, 255),
				pixels, 0, width);
		image = applet.createImage(source);
	}

	public void commitRows() {
		for (int i = 0; i < height; i++)
			System.arraycopy(pixelRow, 0, pixels, i * width, width);
		for (int i = 0; i < height; i++)
			System.arraycopy(maskRow, 0, mask, i * width, width);
	}

	public void commitMask() {
		for (int i = 0; i < height; i++)
			System.arraycopy(maskRow, 0, mask, i * width, width);
	}

	public void fadeDark() {
		int len = pixels.length;
		for (int i = 0; i < len; i++)
			pixels[i] = pixels[i] - ((pixels[i] >> 2) & 0x3f3f3f);
		commitMask();
	}

	public void fadeLight() {
		int len = pixels.length;
		for (int i = 0; i < len; i++)
			pixels[i] = pixels[i] - ((pixels[i] >> 3) & 0x1f1f1f);
		commitMask();
	}

	public void setPixels(int[] val) {
		// val needs at least pixels.length entries or arraycopy throws.
		System.arraycopy(val, 0, pixels, 0, pixels.length);
		commitMask();
	}
	
	public final Image getImage() {
		return image;
	}

	public final void flush() {
		// Before any consumer has registered this does nothing; afterwards the whole pixel array
		// is sent again.
		if (source.getConsumer() != null)
			source.startProduction(source.getConsumer());
	}
	
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
