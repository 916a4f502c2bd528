/*
 * Keeps a reusable pool of ScanlineSpan objects, built through createItem. Each push takes the
 * next unused span, growing the pool when it is full, and overwrites that span's fields. flushTo
 * then blends every recorded span into a PixelSurface.
 */
package loop7;

import loop5.ObjectPool;

public class SpanPool extends ObjectPool {
	/**
	 * ScanlineSpan.drawTo blends only with these two mode values; any other value prints a message
	 * and draws nothing.
	 */
	public static final int MODE_AVERAGE = 1, MODE_ADDITIVE = 2;

	public SpanPool(int size, int growSize) {
		super(size, growSize);
	}
	
	public final Object createItem()
	{
		return new ScanlineSpan();
	}
	
	public void pushImage(PixelBuffer source, int x, int count, int u, int du, int mode) {
		if(size>=capacity)
			grow();
		// items[size] is read right after grow, so a span object must exist at that slot.
		ScanlineSpan span = (ScanlineSpan)items[size];
		size++;
		span.setImageSpan(source, x, count, u, du, mode);
	}
	
	public void pushIndexed(IndexedImage source, int x, int count, int u, int du, int mode) {
		if(size>=capacity)
			grow();
		ScanlineSpan span = (ScanlineSpan)items[size];
		size++;
		span.setIndexedSpan(source, x, count, u, du, mode);
	}

	public void pushSolid(int x, int count, int color, int mode) {
		if(size>=capacity)
			grow();
		ScanlineSpan span = (ScanlineSpan) items[size];
		size++;
		span.setSolidSpan(x, count, color, mode);
	}

	/**
	 * Spans are drawn newest first, so the earliest pushed span ends up on top. The pool is not
	 * emptied; reset does that.
	 */
	public void flushTo(PixelSurface target) {
		if (size == 0)
			return;
		for (int i = size - 1; i >= 0; i--) {
			ScanlineSpan scanlineSpan = (ScanlineSpan) items[i];
			scanlineSpan.drawTo(target);
		}
	}
}
