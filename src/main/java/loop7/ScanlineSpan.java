/*
 * Records one horizontal run of destination pixels so that SpanPool can draw it later. Its source
 * is a PixelBuffer, an IndexedImage or a solid color, and each setter nulls the other references
 * so drawTo picks its branch by which one is non-null. x is used directly as an index into the
 * destination pixel array, so it already includes the row offset. Pixels are blended in one of two
 * modes, average or additive.
 */
package loop7;

public class ScanlineSpan {
	protected IndexedImage indexedSource;
	protected PixelBuffer imageSource;
	/**
	 * uStart packs the texel: for width 256, bits 8 to 15 give row*256 and the top byte the
	 * column, so 0x05000300 reads row 3, column 5, index 773.
	 */
	protected int x, count, uStart, uStep, mode, solidColor;

	public void setImageSpan(PixelBuffer pSource, int pX, int pCount, int pU, int pDU, int pMode) {
		imageSource = pSource;
		indexedSource = null;
		x = pX;
		count = pCount;
		uStart = pU;
		uStep = pDU;
		mode = pMode;
	}

	public void setIndexedSpan(IndexedImage pSource, int pX, int pCount, int pU, int pDU, int pMode) {
		indexedSource = pSource;
		imageSource = null;
		x = pX;
		count = pCount;
		uStart = pU;
		uStep = pDU;
		mode = pMode;
	}

	public void setSolidSpan(int pX, int pCount, int pColor, int pMode) {
		imageSource = null;
		indexedSource = null;
		x = pX;
		count = pCount;
		solidColor = pColor;
		mode = pMode;
	}

	public void drawTo(PixelSurface pDest) {
		int begin = x;
		int end = begin + count;
		int u = uStart;
		int du = uStep;
		PixelBuffer image = imageSource;
		IndexedImage iimage = indexedSource;
		if ((image != null) || (iimage != null)) {
			int width;
			if (image != null) {
				width = image.width;
				// Only widths 256 and 128 have code paths; an image of any other width leaves the
				// destination untouched.
				if (width == 256) {
					switch (mode) {
					case SpanPool.MODE_AVERAGE:
						for (; begin < end; begin++) {
							int bg = pDest.pixels[begin];
							int fg = image.pixels[(u & 0xff00) + (u >> 24 & 0xff)];
							// Masking with 0xfefefefe clears each byte's low bit, so the shift
							// halves every channel without borrowing: 0xff8040 halves to 0x7f4020.
							pDest.pixels[begin] = ((bg & 0xfefefefe) >> 1) +
									((fg & 0xfefefefe) >> 1);
							u += du;
						}
						return;
					case SpanPool.MODE_ADDITIVE:
						for (; begin < end; begin++) {
							int bg = pDest.pixels[begin] & 0xfefefe;
							// The low bit of each channel is cleared in both operands, so a
							// channel's carry lands in the cleared bit above it instead of
							// changing the next channel.
							int fg = image.pixels[(u & 0xff00) + (u >> 24 & 0xff)] & 0xfefefe;
							int val = bg + fg;
							int high = val & 0x1010100;
							// Each carry bit becomes 0xff in the channel below: blue 0xf0 + 0x20 =
							// 0x110, high 0x100, low 0xff, and the OR clamps blue to 0xff.
							int low = high - (high >> 8);
							pDest.pixels[begin] = (val | low);
							u += du;
						}
						return;
					default:
						// Unknown modes draw nothing; they only print the mode and this span.
						System.out.println("Unsupported render mode (" +
								mode + ") at : " + this);
						return;
					}
				} else if (width == 128) {
					switch (mode) {
					case SpanPool.MODE_AVERAGE:
						for (; begin < end; begin++) {
							int bg = pDest.pixels[begin];
							// For width 128, bits 7 to 13 give row*128 and bits 24 to 30 the
							// column.
							int fg = image.pixels[(u & 0x3f80) + (u >> 24 & 0x7f)];
							pDest.pixels[begin] = ((bg & 0xfefefefe) >> 1) +
									((fg & 0xfefefefe) >> 1);
							u += du;
						}
						return;
					case SpanPool.MODE_ADDITIVE:
						for (; begin < end; begin++) {
							int bg = pDest.pixels[begin] & 0xfefefe;
							int fg = image.pixels[(u & 0x3f80) + (u >> 24 & 0x7f)] & 0xfefefe;
							int val = bg + fg;
							int high = val & 0x1010100;
							int low = high - (high >> 8);
							pDest.pixels[begin] = (val | low);
							u += du;
						}
						return;
					default:
						System.out.println("Unsupported render mode (" +
								mode + ") at : " + this);
						return;
					}
				}
			} else if (iimage != null) {
				width = iimage.width;
				if (width == 256) {
					switch (mode) {
					case SpanPool.MODE_AVERAGE:
						for (; begin < end; begin++) {
							int bg = pDest.pixels[begin];
							// indices holds signed bytes, so the & 0xff turns slots 128 to 255
							// back into valid palette positions.
							int fg = iimage.palette[(iimage.indices[
									(u & 0xff00) + (u >> 24 & 0xff)] & 0xff)];
							pDest.pixels[begin] =
									((bg & 0xfefefefe) >> 1) + ((fg & 0xfefefefe) >> 1);

							u += du;
						}
						return;
					case SpanPool.MODE_ADDITIVE:
						for (; begin < end; begin++) {
							int bg = pDest.pixels[begin] & 0xfefefe;
							int fg = iimage.palette[(iimage.indices[
									(u & 0xff00) + (u >> 24 & 0xff)] & 0xff)] & 0xfefefe;
							int val = bg + fg;
							int high = val & 0x1010100;
							int low = high - (high >> 8);
							pDest.pixels[begin] = (val | low);

							u += du;
						}
						return;
					default:
						System.out.println("Unsupported render mode (" +
								mode + ") at : " + this);
						return;
					}
				} else if (width == 128) {
					switch (mode) {
					case SpanPool.MODE_AVERAGE:
						for (; begin < end; begin++) {
							int bg = pDest.pixels[begin];
							int fg = iimage.palette[(iimage.indices
									[(u & 0x3f80) + (u >> 24 & 0x7f)] & 0xff)];
							pDest.pixels[begin] = ((bg & 0xfefefefe) >> 1) +
									((fg & 0xfefefefe) >> 1);
							u += du;
						}
						return;
					case SpanPool.MODE_ADDITIVE:
						for (; begin < end; begin++) {
							int bg = pDest.pixels[begin] & 0xfefefe;
							int fg = iimage.palette[(iimage.indices
									[(u & 0x3f80) + (u >> 24 & 0x7f)] & 0xff)] & 0xfefefe;
							int val = bg + fg;
							int high = val & 0x1010100;
							int low = high - (high >> 8);
							pDest.pixels[begin] = (val | low);
							u += du;
						}
						return;
					default:
						System.out.println("Unsupported render mode (" +
								mode + ") at : " + this);
						return;
					}
				}
			}
		} else {
			int color = solidColor;
			int bg;
			int val;
			switch (mode) {
			case SpanPool.MODE_AVERAGE:
				for (; begin < end; begin++) {
					bg = pDest.pixels[begin];
					pDest.pixels[begin] = ((color & 0xfefefefe) >> 1) +
							((bg & 0xfefefefe) >> 1);
				}
				return;
			case SpanPool.MODE_ADDITIVE:
				// The solid color is masked once before the loop, since it is the same for every
				// pixel.
				for (color &= 0xfefefe; begin < end; begin++) {
					val = (pDest.pixels[begin] & 0xfefefe) + color;
					int high = val & 0x1010100;
					int low = high - (high >> 8);
					pDest.pixels[begin] = (val | low);
				}
				return;
			default:
				System.out.println("Unsupported render mode (" +
						mode + ") at : " + this);
				return;
			}
		}
	}
}
