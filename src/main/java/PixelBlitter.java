/*
 * Draws into the pixel and mask arrays of a PixelSurface, which are held by reference from
 * construction, so every write lands directly in the surface. Pixels are packed ints stored
 * row-major at index x + y * width, and the whole-surface passes run over width * height entries.
 * The sprite methods share one clipping step and then walk destination rows with the surface width
 * as stride. The copying ones read source rows with the sprite width as stride. They differ only
 * in what each writes per pixel.
 */
import loop7.PixelBuffer;
import loop7.PixelSurface;

public class PixelBlitter
{
	private int pixels[];
	private byte mask[];
	private int width;
	private int height;

	public PixelBlitter(PixelSurface surface)
	{
		mask = surface.mask;
		pixels = surface.pixels;
		width = surface.getWidth();
		height = surface.getHeight();
	}

	public void blendInverse(int colour)
	{
		int pixelCount = width * height;
		colour = ~colour;

		// per-channel packed arithmetic on all four bytes of each pixel
		for (int i = 0; i < pixelCount; i++)
		{
			int pixel = pixels[i];
			pixels[i] = ((((colour ^ pixel) >> 1  ^  (colour >> 1) + (pixel >> 1)) & 0x80808080) >> 7) * 255  &  (colour + pixel + 1);
		}			
	}

	public void brightenPixels(int amount)
	{
		int pixelCount = width * height;
		// Clearing each colour byte's low bit makes bits 8, 16 and 24 of the sum hold only the
		// carry out of the byte below; the top byte of amount is dropped.
		int pixelmask = amount & 0xfefefe;

		// saturating add of the colour to every pixel
		for (int i = 0; i < pixelCount; i++)
		{
			int pixel = (pixels[i] & 0xfefefe) + pixelmask;
			int carry = pixel & 0x1010100;
			// Each carry bit c becomes c - (c >> 8), eight ones over the byte that overflowed, so
			// that byte saturates: blue 0xF0 plus 0x20 gives 0x110, carry 0x100, and 0x100 - 0x01
			// = 0xFF is ORed in.
			pixels[i] = (carry - (carry >> 8)) | pixel;
		}
	}

	public void drawSprite(int x, int y, PixelBuffer sprite)
	{
		int startX = 0;
		int startY = 0;
		int drawWidth = sprite.width;
		int spriteWidth = drawWidth;
		int drawHeight = sprite.height;
		int right = x + drawWidth;
		int bottom = y + drawHeight;

		// The method returns when the sprite lies wholly off the surface; a sprite ending exactly
		// at column or row 0 passes this test but clips to zero size below and draws nothing.
		if (x >= width || right < 0 || y >= height || bottom < 0)
			return;

		int spritePixels[] = sprite.pixels;
		int pixels[] = this.pixels;

		if (x < 0)
		{
			// startX and startY count the columns and rows cut off the left and top, and become
			// the offset into the sprite.
			startX = -x;
			drawWidth -= startX;
			x = 0;
		}

		if (y < 0)
		{
			startY = -y;
			drawHeight -= startY;
			y = 0;
		}

		// Trims the overhang. With surface width 320, x 300 and a 30-wide sprite, 30 - 10 = 20
		// columns are drawn.
		if (right >= width)
			drawWidth -= right - width;

		if (bottom >= height)
			drawHeight -= bottom - height;

		for (int row = y; row < y + drawHeight; row++)
		{
			int destIndex = x + row * width;
			// The source row is shifted by the clipped rows, and the stride is the unclipped
			// sprite width, not drawWidth.
			int srcIndex = startX + (row - y + startY) * spriteWidth;

			for (int col = 0; col < drawWidth; col++)
				pixels[destIndex++] = spritePixels[srcIndex++];
		}
	}
	
	public void fillMask(int x, int y, PixelBuffer sprite)
	{
		int drawWidth = sprite.width;
		int drawHeight = sprite.height;
		int right = x + drawWidth;
		int bottom = y + drawHeight;

		if (x >= width || right < 0 || y >= height || bottom < 0)
			return;

		int startX = 0;
		int startY = 0;

		if (x < 0)
		{
			startX = -x;
			drawWidth -= startX;
			x = 0;
		}

		if (y < 0)
		{
			startY = -y;
			drawHeight -= startY;
			y = 0;
		}

		if (right >= width)
			drawWidth -= right - width;

		if (bottom >= height)
			drawHeight -= bottom - height;

		for (int row = y; row < y + drawHeight; row++)
		{
			int destIndex = x + row * width;

			for (int col = drawWidth; col > 0; col--)
				mask[destIndex++] = (byte)(col & 255);
		}
	}

	public void drawSpriteKeyed(int x, int y, PixelBuffer sprite)
	{
		int startX = 0;
		int startY = 0;
		int drawWidth = sprite.width;
		int spriteWidth = drawWidth;
		int drawHeight = sprite.height;
		int right = x + drawWidth;
		int bottom = y + drawHeight;

		if (x >= width || right < 0 || y >= height || bottom < 0)
			return;

		int spritePixels[] = sprite.pixels;
		int pixels[] = this.pixels;

		if (x < 0)
		{
			startX = -x;
			drawWidth -= startX;
			x = 0;
		}

		if (y < 0)
		{
			startY = -y;
			drawHeight -= startY;
			y = 0;
		}

		if (right >= width)
			drawWidth -= right - width;

		if (bottom >= height)
			drawHeight -= bottom - height;

		for (int row = y; row < y + drawHeight; row++)
		{
			int destIndex = x + row * width;
			int srcIndex = startX + (row - y + startY) * spriteWidth;

			for (int col = 0; col < drawWidth; col++)
			{
				int source = spritePixels[srcIndex++];

				// Exactly 0xFF000000 is the transparent key and leaves the destination unchanged;
				// any other value, even black with a different alpha, is copied.
				if (source != 0xff000000)
					pixels[destIndex] = source;

				destIndex++;
			}
		}
	}

	public void drawSpriteAdditive(int x, int y, PixelBuffer sprite)
	{
		int startX = 0;
		int startY = 0;
		int drawWidth = sprite.width;
		int spriteWidth = drawWidth;
		int drawHeight = sprite.height;
		int right = x + drawWidth;
		int bottom = y + drawHeight;

		if (x >= width || right < 0 || y >= height || bottom < 0)
			return;

		int spritePixels[] = sprite.pixels;
		int pixels[] = this.pixels;

		if (x < 0)
		{
			startX = -x;
			drawWidth -= startX;
			x = 0;
		}

		if (y < 0)
		{
			startY = -y;
			drawHeight -= startY;
			y = 0;
		}

		if (right >= width)
			drawWidth -= right - width;

		if (bottom >= height)
			drawHeight -= bottom - height;

		for (int row = y; row < y + drawHeight; row++)
		{
			int destIndex = x + row * width;
			int srcIndex = startX + (row - y + startY) * spriteWidth;

			for (int col = 0; col < drawWidth; col++)
			{
				int source = spritePixels[srcIndex++];

				// Zero source pixels are skipped; the rest are added with the same saturating
				// per-byte carry trick as brightenPixels.
				if (source != 0)
				{
					int pixel = pixels[destIndex];
					pixel = (pixel & 0xfefefe) + (source & 0xfefefe);
					int carry = pixel & 0x1010100;
					pixels[destIndex] = (carry - (carry >> 8)) | pixel;
				}

				destIndex++;
			}
		}
	}

	public void drawSpriteAverage(int x, int y, PixelBuffer sprite)
	{
		int startX = 0;
		int startY = 0;
		int drawWidth = sprite.width;
		int spriteWidth = drawWidth;
		int drawHeight = sprite.height;
		int right = x + drawWidth;
		int bottom = y + drawHeight;

		if (x >= width || right < 0 || y >= height || bottom < 0)
			return;

		int spritePixels[] = sprite.pixels;
		int pixels[] = this.pixels;

		if (x < 0)
		{
			startX = -x;
			drawWidth -= startX;
			x = 0;
		}

		if (y < 0)
		{
			startY = -y;
			drawHeight -= startY;
			y = 0;
		}

		if (right >= width)
			drawWidth -= right - width;

		if (bottom >= height)
			drawHeight -= bottom - height;

		for (int row = y; row < y + drawHeight; row++)
		{
			int destIndex = x + row * width;
			int srcIndex = startX + (row - y + startY) * spriteWidth;

			for (int col = 0; col < drawWidth; col++)
			{
				int source = spritePixels[srcIndex++];

				if (source != 0)
				{
					int dest = pixels[destIndex];
					// Each colour byte is halved after its low bit is cleared, so no bit crosses
					// into the neighbour byte; then 1 is added where both low bits were set,
					// giving the floor of the mean: 0x03 and 0x05 give 1 + 2 + 1 = 0x04.
					pixels[destIndex] = ((source & 0xfefefefe) >> 1) + ((dest & 0xfefefefe) >> 1) + (source & dest & 0x1010101);
				}

				destIndex++;
			}

		}
	}

}
