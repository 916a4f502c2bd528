import java.applet.Applet;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import loop7.PixelBuffer;

public class ScrollingFontText extends PixelBuffer {

    private DataInputStream bitmapStream;
    private boolean complete;
    private int streamLength;
    private char[] data;
    private int pos;
    private int bit;
    /**
     * Shared by all instances and loaded only by the first constructor that finds it null. Later
     * paths are ignored. It is set only once the whole file has come, so after a failed load the
     * next constructor tries again.
     */
    private static byte[] fontPixels;

    public ScrollingFontText(Applet applet, String path, String text) throws IOException {
        if (fontPixels == null) {
            URL url = null;
            try {
                url = new URL(applet.getCodeBase(), path);
            } catch (MalformedURLException ex) {
                try {
                    url = new URL(applet.getDocumentBase(), path);
                } catch (MalformedURLException ex2) {
                    complete = true;
                    throw new IOException("FontError!" + path);
                }
            }
            URLConnection conn;
            try {
                conn = url.openConnection();
            } catch (IOException ex1) {
                complete = true;
                throw ex1;
            }
            InputStream in;
            try {
                in = conn.getInputStream();
            } catch (IOException ex1) {
                complete = true;
                throw ex1;
            }
            bitmapStream = new DataInputStream(in);

            // The connection gives the whole file length. The stream may hand the bytes out in
            // parts, so reads go on until that many have come; a stream that ends sooner fails
            // construction. The stream is closed either way.
            streamLength = conn.getContentLength();
            byte[] font = new byte[streamLength];
            int i = 0;
            try {
                int n;
                while (i < streamLength
                        && (n = bitmapStream.read(font, i, streamLength - i)) > 0) {
                    i += n;
                }
            } finally {
                bitmapStream.close();
            }
            if (i != streamLength) {
                throw new IOException();
            }
            fontPixels = font;
        }
        pixels = new int[320 * 8];
        width = 320;
        height = 8;
        data = new char[text.length()];
        text.getChars(0, text.length(), data, 0);
        pos = 0;
        bit = 0;
    }

    public void advance() {
        // Wraps to the first character before drawing. Empty text has no character to wrap to, so
        // drawColumn throws.
        if (pos >= data.length) {
            pos = 0;
        }
        shiftScreen();
        int mask = 0;
        // Bit 0 selects 128, so the high bit of each glyph byte is the leftmost column. Eight
        // calls draw one character.
        if (bit == 0) {
            mask = 128;
        } else if (bit == 1) {
            mask = 64;
        } else if (bit == 2) {
            mask = 32;
        } else if (bit == 3) {
            mask = 16;
        } else if (bit == 4) {
            mask = 8;
        } else if (bit == 5) {
            mask = 4;
        } else if (bit == 6) {
            mask = 2;
        } else {
            mask = 1;
        }
        drawColumn(mask);
        bit++;
        if (bit == 8) {
            pos++;
            bit = 0;
        }
    }

    private void shiftScreen() {
        for (int y = 0; y < 8; y++) {
            // Shifts each 320-pixel row one pixel left; System.arraycopy handles the overlapping
            // ranges. Column 319 is then overwritten by drawColumn.
            System.arraycopy(pixels, 1 + y * 320, pixels, y * 320, 319);
        }
    }

    private void drawColumn(int mask) {
        // Glyphs take eight bytes each, starting at space. The clamp maps codes below 32 to the
        // first glyph and codes above 127 to the last. 'A' (65) gives (65-32)*8 = 264, and the
        // font needs at least 768 bytes.
        int glyphOffset = (data[pos] - 32) * 8;
        glyphOffset = Math.max(0, Math.min(760, glyphOffset));
        for (int y = 0; y < 8; y++) {
            if ((fontPixels[glyphOffset + y] & mask) != 0) {
                pixels[y * 320 + 319] = 0x3f3f3f;
            } else {
                pixels[y * 320 + 319] = 0;
            }
        }
    }
}
