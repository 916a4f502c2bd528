/*
 * Wraps MemoryImageSource and remembers the consumer registered most recently. PixelSurface.flush
 * uses it to restart production after drawing. Every constructor passes straight through to the
 * superclass.
 */
package loop7;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.MemoryImageSource;

public class PixelImageSource extends MemoryImageSource {
	private ImageConsumer consumer;

	public PixelImageSource(int width, int height, int[] pixels, int offset, int scansize) {
		super(width, height, pixels, offset, scansize);
	}

	public PixelImageSource(int width, int height, ColorModel colorModel, int[] pixels, int offset, int scansize) {
		super(width, height, colorModel, pixels, offset, scansize);
	}

	public PixelImageSource(int width, int height, ColorModel colorModel, byte[] pixels, int offset, int scansize) {
		super(width, height, colorModel, pixels, offset, scansize);
	}
	
	public ImageConsumer getConsumer() {
		return consumer;	
	}
	
	public synchronized void addConsumer(ImageConsumer pConsumer) {
		// Only the latest consumer is kept here; the superclass still receives every consumer that
		// is added.
		consumer = pConsumer;
		super.addConsumer(consumer);
	}
}
