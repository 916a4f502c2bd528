import loop7.PixelBuffer;
import loop7.PixelSurface;

public class PixelBlitter
{
	private int pixels[];
	private byte byteBuffer[];
	private int width;
	private int height;

	/**
	 * Keeps the surface's own arrays, so every draw here writes straight into that surface.
	 */
	public PixelBlitter(PixelSurface pixelbuffer)
	{
		byteBuffer = pixelbuffer.mask;
		pixels = pixelbuffer.pixels;
		width = pixelbuffer.getWidth();
		height = pixelbuffer.getHeight();
	}

	public void blendInverse(int colour)
	{
		int pixelCount = width * height;
		// After the inversion, colour + pixel + 1 equals pixel minus the original colour. Only bit
		// 7 of each byte of the masked term survives, and >> 7 then * 255 widens it into a
		// per-byte mask that keeps or zeroes each byte of that difference.
		colour = ~colour;

		// per-channel packed arithmetic on all four bytes of each pixel
		for (int y = 0; y < pixelCount; y++)
		{
			int _pixel = pixels[y];
			pixels[y] = ((((colour ^ _pixel) >> 1  ^  (colour >> 1) + (_pixel >> 1)) & 0x80808080) >> 7) * 255  &  (colour + _pixel + 1);
		}			
	}

	public void brightenPixels(int amount)
	{
		int pixelCount = width * height;
		// Clearing each channel's low bit leaves room for its carry. For example, blue 0xf0 + 0x20
		// = 0x110, the carry 0x100 - 0x1 = 0xff is ORed in, and blue saturates at 0xff.
		int pixelmask = amount & 0xfefefe;

		// saturating add of the colour to every pixel
		for (int i = 0; i < pixelCount; i++)
		{
			int pixel = (pixels[i] & 0xfefefe) + pixelmask;
			int carry = pixel & 0x1010100;
			pixels[i] = (carry - (carry >> 8)) | pixel;
		}
	}

	public void drawSprite(int x, int y, PixelBuffer pixelbuffer)
	{
		int x1 = 0;
		int y1 = 0;
		int _width = pixelbuffer.width;
		int maxwidth = _width;
		int _height = pixelbuffer.height;
		// The right and bottom extents are taken here, before left/top clipping resets x and y.
		int maxheight = x + _width;
		int maxheight2 = y + _height;

		if (x >= width || maxheight < 0 || y >= height || maxheight2 < 0)
			return;

		int _pixels[] = pixelbuffer.pixels;
		int pixels[] = this.pixels;

		if (x < 0)
		{
			x1 = -x;
			_width -= x1;
			x = 0;
		}

		if (y < 0)
		{
			y1 = -y;
			_height -= y1;
			y = 0;
		}

		// Trims the overhang. With surface width 320, x 300 and a 30-wide sprite, 30 - 10 = 20
		// columns are drawn.
		if (maxheight >= width)
			_width -= maxheight - width;

		if (maxheight2 >= height)
			_height -= maxheight2 - height;

		for (int i = y; i < y + _height; i++)
		{
			int l = 0 + x + i * width;
			// Source rows advance by the unclipped sprite width.
			int j1 = 0 + x1 + (i - y + y1) * maxwidth;

			for (int i2 = 0; i2 < _width; i2++)
				pixels[l++] = _pixels[j1++];
		}
	}
	
	public void fillByteBuffer(int x, int y, PixelBuffer pixelbuffer)
	{
		int _width = pixelbuffer.width;
		int _height = pixelbuffer.height;
		int x2 = x + _width;
		int y2 = y + _height;

		if (x >= width || x2 < 0 || y >= height || y2 < 0)
			return;

		int startx = 0;
		int starty = 0;

		if (x < 0)
		{
			startx = -x;
			_width -= startx;
			x = 0;
		}

		if (y < 0)
		{
			starty = -y;
			_height -= starty;
			y = 0;
		}

		if (x2 >= width)
			_width -= x2 - width;

		if (y2 >= height)
			_height -= y2 - height;

		for (int _y = y; _y < y + _height; _y++)
		{
			int l = 0 + x + _y * width;
			int w = _width;

			// Each row gets a countdown from the clipped width to 1, wrapped to a byte, so a
			// 3-wide row holds 3, 2, 1.
			for (int _x = _width; _x > 0; _x--)
				byteBuffer[l++] = (byte)(_x & 255);
		}
	}

	public void drawSpriteKeyed(int x, int y, PixelBuffer pixelbuffer)
	{
		int x1 = 0;
		int y1 = 0;
		int _width = pixelbuffer.width;
		int maxwidth = _width;
		int _height = pixelbuffer.height;
		int maxheight = x + _width;
		int maxheight2 = y + _height;

		if (x >= width || maxheight < 0 || y >= height || maxheight2 < 0)
			return;

		int _pixels[] = pixelbuffer.pixels;
		int pixels[] = this.pixels;

		if (x < 0)
		{
			x1 = -x;
			_width -= x1;
			x = 0;
		}

		if (y < 0)
		{
			y1 = -y;
			_height -= y1;
			y = 0;
		}

		if (maxheight >= width)
			_width -= maxheight - width;

		if (maxheight2 >= height)
			_height -= maxheight2 - height;

		for (int i = y; i < y + _height; i++)
		{
			int l = 0 + x + i * width;
			int j1 = 0 + x1 + (i - y + y1) * maxwidth;

			for (int i2 = 0; i2 < _width; i2++)
			{
				int k2 = _pixels[j1++];

				// Opaque black 0xff000000 is the key colour and is never copied.
				if (k2 != 0xff000000)
					pixels[l] = k2;

				l++;
			}
		}
	}

	public void drawSpriteAdditive(int x, int y, PixelBuffer pixelbuffer)
	{
		int startx = 0;
		int starty = 0;
		int _width = pixelbuffer.width;
		int maxwidth = _width;
		int _height = pixelbuffer.height;
		int maxheight = x + _width;
		int maxheight2 = y + _height;

		if (x >= width || maxheight < 0 || y >= height || maxheight2 < 0)
			return;

		int _pixels[] = pixelbuffer.pixels;
		int pixels[] = this.pixels;

		if (x < 0)
		{
			startx = -x;
			_width -= startx;
			x = 0;
		}

		if (y < 0)
		{
			starty = -y;
			_height -= starty;
			y = 0;
		}

		if (maxheight >= width)
			_width -= maxheight - width;

		if (maxheight2 >= height)
			_height -= maxheight2 - height;

		for (int _y = y; _y < y + _height; _y++)
		{
			int l = 0 + x + _y * width;
			int w = 0 + startx + (_y - y + starty) * maxwidth;

			for (int _x = 0; _x < _width; _x++)
			{
				int __pixel = _pixels[w++];

				// Zero source pixels are skipped; the others are saturating-added as in
				// brightenPixels.
				if (__pixel != 0)
				{
					int _pixel = pixels[l];
					_pixel = (_pixel & 0xfefefe) + (__pixel & 0xfefefe);
					__pixel = _pixel & 0x1010100;
					pixels[l] = (__pixel - (__pixel >> 8)) | _pixel;
				}

				l++;
			}
		}
	}

	public void drawSpriteAverage(int x, int y, PixelBuffer pixelbuffer)
	{
		int x1 = 0;
		int y1 = 0;
		int _width = pixelbuffer.width;
		int maxwidth = _width;
		int _height = pixelbuffer.height;
		int maxheight = x + _width;
		int maxheight2 = y + _height;

		if (x >= width || maxheight < 0 || y >= height || maxheight2 < 0)
			return;

		int _pixels[] = pixelbuffer.pixels;
		int pixels[] = this.pixels;

		if (x < 0)
		{
			x1 = -x;
			_width -= x1;
			x = 0;
		}

		if (y < 0)
		{
			y1 = -y;
			_height -= y1;
			y = 0;
		}

		if (maxheight >= width)
			_width -= maxheight - width;

		if (maxheight2 >= height)
			_height -= maxheight2 - height;

		for (int i = y; i < y + _height; i++)
		{
			int l1 = 0 + x + i * width;
			int j2 = 0 + x1 + (i - y + y1) * maxwidth;

			for (int i3 = 0; i3 < _width; i3++)
			{
				int j3 = _pixels[j2++];

				if (j3 != 0)
				{
					int dest = pixels[l1];
					// Floor average per byte. Masking bit 0 stops it shifting into the byte below,
					// and a & b & 1 adds back a shared low bit. For example, 0x80 and 0x41 give
					// 0x40 + 0x20 + 0 = 0x60.
					pixels[l1] = ((j3 & 0xfefefefe) >> 1) + ((dest & 0xfefefefe) >> 1) + (j3 & dest & 0x1010101);
				}

				l1++;
			}

		}
	}

}
