/*
 * Renders a looping effect into a pixel buffer that it shares with its host. Two textures are
 * mixed with two grey ramps whose phases drift every frame, and three text scrollers and a fixed
 * image are drawn over the result; the host is then asked to repaint after each frame. The
 * constructor runs init(), which loads the fonts, textures and end image through the host and
 * fills two 4096-entry sine tables. start() then launches a thread that runs run(). run() first
 * spends four seconds in fadeIn(), which draws the same warp and image and brightens them by a
 * shrinking grey, and then loops forever advancing the phases, rendering and repainting. The phase
 * and offset fields carry over from fadeIn() into the main loop, so the motion continues without a
 * jump.
 */
import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.net.URL;

import loop7.PixelBuffer;
import loop7.PixelSurface;

/**
 * Runs as a Runnable on its own thread and never draws through AWT itself. renderWarp() and
 * addBrightness() write straight into the PixelSurface's pixel array, and showing the result is
 * left to the host through repaintNow().
 */
public class DemoApplet extends Applet implements Runnable, ImageObserver 
{
    /**
     * Worker thread that executes run(); it is null whenever the animation is not running, which
     * is what start() and stop() test.
     */
    private Thread thread;
    
    /**
     * Frame target whose pixels array renderWarp() and addBrightness() overwrite in place;
     * renderWarp() addresses it as rows of STRIDE pixels.
     */
    private PixelSurface buffer;
    /**
     * Draws the scrollers and the end image at fixed positions each frame, after renderWarp() has
     * filled the buffer; that order matters because renderWarp() overwrites every pixel in its
     * area.
     */
    private PixelBlitter blitter;
    
    //----------
    // Font data.
    //----------
    private ScrollingFontText topScroller;
    /**
     * The second and third scrollers use the same font file as the first and differ only in their
     * text; run() draws the three bands at y 158, 172 and 186.
     */
    private ScrollingFontText midScroller;
    private ScrollingFontText bottomScroller;
    
    /**
     * Read by renderWarp() at the same indices as the destination, so each texture must be at
     * least as large as the rendered area; texture1 pairs with the first grey ramp and texture2
     * with the second.
     */
    private PixelBuffer texture1;
    private PixelBuffer texture2;
    /**
     * Drawn at (19, 7) on every frame, both during the fade and afterwards.
     */
    private PixelBuffer endImage;
    
    //----------
    private int[] grayTable;
    /**
     * One full sine period over TABLE_SIZE entries, scaled to about ±5120. grayTable, built next
     * to it, holds half a period of grey levels. run() and fadeIn() index waveTable with the
     * phases to get renderWarp()'s four start offsets.
     */
    private int[] waveTable;
    
    //----------
    // Rendering control variables.
    //----------
    private int offsetX1;
    /**
     * Start offsets handed to renderWarp() each frame; they can be as low as about -5120, and
     * renderWarp() folds them back into table range with TABLE_MASK.
     */
    private int offsetY1; 
    private int offsetX2; 
    private int offsetY2;
    
    //----------
    private int phaseA;
    /**
     * Per-frame counters into waveTable, kept in 0..4095 by masking. They step by 7, 9, 8 and 11,
     * so phaseC (step 8) repeats every 512 frames and the others every 4096, and the four offsets
     * drift out of step.
     */
    private int phaseB;
    private int phaseC;
    private int phaseD;
    
    //----------
    private LoaderApplet host;
    
    //----------
    // Diagnostics.
    //----------
    private long startTime;
    /**
     * Reset in init() and incremented once per rendered frame, in both fadeIn() and run().
     */
    private int frameCount;
    
    
    //----------
    public DemoApplet(LoaderApplet host, PixelSurface buffer, PixelBlitter blitter)
    {
        super();
        
        // Kept so that base URLs, file loading and repaint requests all go through the host.
        this.host = host;
        
        this.buffer = buffer;
        this.blitter = blitter;
        
        // init() is called here instead of being left to an applet container, so tables, fonts and
        // textures are ready as soon as the object is constructed; host is assigned first, so the
        // two base-URL overrides already work during init().
        init();
    }
    
    /**
     * Reports the host's code base, so anything that asks this applet for its base URL gets the
     * host's.
     */
    public URL getCodeBase()
    {
        return host.getCodeBase();
    }
    
    public URL getDocumentBase()
    {
        return host.getDocumentBase();
    }    
    
    
    /**
     * Resets counters and phases, loads the three scrollers, two textures and the end image, and
     * fills grayTable and waveTable. Because the phases start at 0, the first frame uses
     * waveTable[7], [9], [8] and [11].
     */
    public void init()
    {
        // Frame diagnostic.
        frameCount = 0;
        
        // Texture offsets.
        offsetY2 = 2000;
        // Whatever is set here is replaced from waveTable before the first renderWarp() call in
        // fadeIn(), so these values never reach the screen.
        offsetX1 = 2000;
        offsetY2 = 2000;
        offsetX1 = 2000;
        
        // The phases start at zero on every init(), so the effect begins from the same point each
        // time.
        phaseA = 0;
        phaseB = 0;
        phaseC = 0;
        phaseD = 0;
        
        // Create the fonts and set up the scrolling text.
        try 
        {
            // An IOException from the font file is caught and ignored, and the scroller field
            // stays null.
            topScroller = new ScrollingFontText(this, "data/font.bin", SCROLL_TEXT_ONE);
        }
        catch (IOException e)
        {
        }
        
        try 
        {
            midScroller = new ScrollingFontText(this, "data/font.bin", SCROLL_TEXT_TWO);
        }
        catch (IOException e)
        {
        }
        
        try 
        {
            bottomScroller = new ScrollingFontText(this, "data/font.bin", SCROLL_TEXT_THREE);
        }
        catch (IOException e)
        {
        }            
        
        // Load texture pile.
        texture1 = host.loadTile("data/texture3.jpg");
        texture2 = host.loadTile("data/texture4.jpg");
        
        // Load ending image.
        endImage = new PixelBuffer(host.loadImage("data/end_trans.jpg"));
        
        // Lookup table for grey ramps...
        grayTable = new int[TABLE_SIZE];

        // step is π/4096, so the TABLE_SIZE entries cover 0..π. That is half a sine wave, rising
        // from 0 to about 255 near index 2048 and falling back toward 0 by index 4095.
        float step = (float)(Math.PI * 2.0 / (TABLE_SIZE * 2));
        float radian = 0;
        for (int i = 0; i < TABLE_SIZE; i++)
        {
            // sin is not negative on 0..π, so gray stays in 0..255 and fits in one channel.
            int gray = (int)(Math.sin(radian) * 255.0);
            
            // The same level goes into red, green and blue; for example, 128 becomes 0x808080, and
            // the top byte stays 0.
            grayTable[i] = gray << 16 | gray << 8 | gray;
            radian += step;
        }        
        
        // Lookup table for waves...
        waveTable = new int[TABLE_SIZE];

        // Here step is 2π/4096, a full period, so entry 1024 is about +5120, entry 3072 about
        // -5120, and entries 0 and 2048 about 0.
        step = (float)((Math.PI * 2.0) / TABLE_SIZE);
        radian = 0;

        for (int i = 0; i < TABLE_SIZE; i++)
        {
            // The value is scaled by 1024 * 5 = 5120 and truncated toward zero, so entries run
            // from -5120 to 5120.
            waveTable[i] = (int)(Math.sin(radian) * 1024 * 5);
            radian += step;
        }        
    }

    //----------
    private void addBrightness(int col)
    {
        // Adds col to every pixel channel by channel, clamping each channel at 255. The loop runs
        // over the whole array, so pixels outside the warp area are brightened too.
        int length = buffer.pixels.length;
        
        // Clearing the low bit of each channel in both operands leaves bits 8, 16 and 24 at zero.
        // A channel's overflow then lands there as a carry instead of spilling into the next
        // channel, at the cost of the lowest bit of precision.
        col &= 0x00FEFEFE;
        
        for (int i = 0; i < length; i++)
        {
            int sum = (buffer.pixels[i] & 0x00FEFEFE) + col;
            int carry = sum & 0x01010100;
            
            // carry - (carry >> 8) turns each carry bit into 0xFF for that channel, and the OR
            // forces it into the sum. For example, channel 0xF0 plus 0x20 gives 0x110; the carry
            // 0x100 minus 0x1 is 0xFF, so the channel ends as 0xFF.
            buffer.pixels[i] = carry - (carry >> 8) | sum;
        }
    }
    
    //----------
    // The main execution routine.
    //----------
    public void run()
    {
        // Wall-clock start of the animation, set once per run() call before the fade.
        startTime = System.currentTimeMillis();
        
        // Fade in.
        fadeIn(4000);
        
        //----------
        while (true)
        {
            // Increase texture phases.
            phaseA = (phaseA + 7) & TABLE_MASK;
            // These are the same four steps as in fadeIn(), so the motion carries on unchanged
            // after the fade.
            phaseB = (phaseB + 9) & TABLE_MASK;
            phaseC = (phaseC + 8) & TABLE_MASK;
            phaseD = (phaseD + 11) & TABLE_MASK;

            // offsetX1 and offsetX2 come from phases A and B, and offsetY1 and offsetY2 from C and
            // D. renderWarp() uses X1 and X2 for its first ramp and Y1 and Y2 for its second.
            offsetX1 = waveTable[phaseA];
            offsetX2 = waveTable[phaseB];
            offsetY1 = waveTable[phaseC];
            offsetY2 = waveTable[phaseD];
            
            // This overwrites the whole 320 by 202 area, so anything drawn there in the last frame
            // is replaced before the overlays below are drawn again.
            renderWarp(texture1, texture2, offsetX1, offsetY1, offsetX2, offsetY2);

            //----------
            // Scroller update/render.
            //----------
            topScroller.advance();
            // Each scroller is advanced twice before it is drawn, doubling its movement per frame.
            topScroller.advance();       
            // The overlays go on after renderWarp() so they are not overwritten; the three bands
            // sit 14 rows apart.
            blitter.drawSpriteAdditive(0, 158, topScroller);

            // Scroller two update/render.
            midScroller.advance();        		
            midScroller.advance();      		
            blitter.drawSpriteAdditive(0, 172, midScroller);

            // Scroller three update/render.
            bottomScroller.advance();        		
            bottomScroller.advance();
            blitter.drawSpriteAdditive(0, 186, bottomScroller);
            
            //----------
            // Draw ending image to the buffer.
            //----------
            blitter.drawSpriteAdditive(19, 7, endImage);
            
            // There is no sleep or frame cap in this loop. It renders as fast as the thread is
            // scheduled and ends only when stop() stops the thread.
            frameCount++;
            
            // This is called only after every layer of the frame is in the buffer.
            requestRepaint();
        }  // End outer while(true).
    }
    
    /**
     * Draws the warp and end image, without scrollers, for duration milliseconds, brightening each
     * frame by a grey that falls linearly from 255 toward 0. With duration 4000, perMilli is
     * 0.06375; after 2000 ms the brightening is 255 - (int)127.5 = 128.
     */
    private void fadeIn(long duration)
    {
        long curTime = System.currentTimeMillis();
        // This local startTime hides the field of the same name and times only the fade.
        long startTime = System.currentTimeMillis();
        float perMilli = 255.0f / duration;
        
        // With a duration of 0 or less the body never runs, and run() goes straight to its main
        // loop.
        while (curTime < startTime + duration)
        {
            // Increase texture phases.
            phaseA = (phaseA + 7) & TABLE_MASK;
            phaseB = (phaseB + 9) & TABLE_MASK;
            phaseC = (phaseC + 8) & TABLE_MASK;
            phaseD = (phaseD + 11) & TABLE_MASK;

            offsetX1 = waveTable[phaseA];
            offsetX2 = waveTable[phaseB];
            offsetY1 = waveTable[phaseC];
            offsetY2 = waveTable[phaseD];
            
            renderWarp(texture1, texture2, offsetX1, offsetY1, offsetX2, offsetY2);

            //----------
            // Draw ending image to the buffer.
            //----------
            blitter.drawSpriteAdditive(19, 7, endImage);
            
            // Do fade.
            int fade = 255 - (int)((float)(curTime - startTime) * perMilli);
            // Keeps the level within 0..255. Values outside that range would spill into the
            // neighbouring channel in the packed colour.
            fade = Math.max(0, Math.min(fade, 255));
            
            // Applied after the end image is drawn, so it brightens the image as well as the warp.
            // A fade of 255 pushes every channel holding 2 or more up to 255.
            addBrightness((fade << 16) | (fade << 8) | fade);
            
            frameCount++;
            requestRepaint();
            
            // Read after the repaint, so each frame's own render time counts toward the duration.
            curTime = System.currentTimeMillis();
        }
    }
    
    //----------
    // Performs wobbly, rippling water warp transformations.
    //----------
    public void renderWarp(PixelBuffer source1, PixelBuffer source2, int off1, int off2, int off3, int off4)
    {
        // Fills a 320 by 202 block of the buffer row by row from two grey ramps and two textures.
        // Each ramp value is grayTable indexed by the sum of two counters. The counters start from
        // the offsets, step up per row and down per column, so the bands slope and shift between
        // rows. Each ramp is then combined with its texture pixel, and the two results are added
        // with per-channel clamping.
        int destPos = 0;
		
        int rampA = 0;
        int rampC = 0;
        int rampB = 0;
        int rampD = 0;
		
        int layer;
        int finalPixel;
        int srcCol1;
        int srcCol2;
		
        // The offsets map to the counters as a = off1, b = off3, c = off2 and d = off4; a and b
        // feed the first ramp, c and d the second. They can be negative, and the mask wraps them:
        // -5120 + 8 = -5112 masks to 3080.
        int a = off1;
        int b = off3;
        int c = off2;
        int d = off4;
        
        // --- Rows and columns to render ---
        int rows = 202;
        // With rows 0..201, columns 0..319 and a start of 2, indices run up to 201 * 324 + 321 =
        // 65445 in the buffer and both textures, so every array needs at least 65446 entries.
        int columns = 320;

        int[] dest = buffer.pixels;
        int[] buf1 = source1.pixels;
        int[] buf2 = source2.pixels;
		
        // --- Outer screen loop ---
        for (int i = 0; i < rows; i++)
        {
            // Each row starts two pixels in.
            destPos = i * STRIDE + 2;
            
            // Per row, the first ramp's index sum a + b grows by 8 + 11 = 19, and the second's c +
            // d by 15 + 4 = 19.
            a += 8;
            c += 15;
            a &= TABLE_MASK;
            c &= TABLE_MASK;
			
            b += 11;
            d += 4;
            b &= TABLE_MASK;
            d &= TABLE_MASK;

            // The column counters restart from the row's values, so each row does not depend on
            // how far the previous row's columns ran.
            rampA = a;
            rampC = c;
            rampB = b;
            rampD = d;

            // --- Inner screen loop ---
            for (int column = 0; column < columns; column++)
            {
                // The index sums are masked again because rampA + rampB can reach 8190. Column 0
                // uses the row's start values, and the steps below take effect from column 1.
                layer = grayTable[(rampA + rampB) & TABLE_MASK];
                finalPixel = grayTable[(rampC + rampD) & TABLE_MASK];

                // Per column, the first sum falls by 2 + 8 = 10 and the second by 3 + 14 = 17.
                // Across 320 columns they fall by 3200 and 5440, the second more than one full
                // table.
                rampA += MINUS_TWO;
                rampC += MINUS_THREE;
                rampB += MINUS_EIGHT;
                rampD += MINUS_FOURTEEN;

                // TABLE_MASK wraps negative values back into 0..4095, so the table indexes always
                // stay in range.
                rampA &= TABLE_MASK;
                rampC &= TABLE_MASK;
                rampB &= TABLE_MASK;
                rampD &= TABLE_MASK;

                // Textures are read at destPos, the same index as the output, so they must share
                // the buffer's 324-pixel stride and two-pixel margin.
                srcCol1 = buf1[destPos];

                // Bit 7 of each byte here is the carry into the top bit when the two channels,
                // each halved, are added, so it is set roughly when their sum exceeds 255. For
                // channels 192 and 128, 96 + 64 = 160 sets it; for 64 and 64, 32 + 32 = 64 leaves
                // it clear. Shifting right by 7 moves each such bit to bit 0 of its byte.
                int innerTest = ((((layer ^ srcCol1) >> 1) ^ ((layer >> 1) + (srcCol1 >> 1))) & 0x80808080) >> 7;
                // Multiplying by 255 spreads each of those single bits into a full 0xFF byte,
                // giving a per-channel keep mask.
                innerTest *= 255;
				
                layer = layer + srcCol1 + 1;
                // The sum plus one survives only in channels whose test bit was set. For 192 and
                // 128 that channel becomes (192 + 128 + 1) mod 256 = 65, and channels with a clear
                // bit become 0.
                layer = layer & innerTest;
				
                srcCol2 = buf2[destPos];

                // Uses the same carry test, but masks only the three colour bytes with 0x00808080,
                // so the top byte of the mask is always 0.
                innerTest = ((((finalPixel ^ srcCol2) >> 1) ^ ((finalPixel >> 1) + (srcCol2 >> 1))) & 0x00808080) >> 7;
                innerTest *= 255;
				
                // Clearing each channel's low bit here, and in layer on the next step, keeps bits
                // 8, 16 and 24 free so the following addition carries per channel, as in
                // addBrightness().
                finalPixel = (finalPixel + srcCol2 + 1) & 0x00FEFEFE;
				
                // Blend the two surfaces.
                finalPixel = (layer & 0x00FEFEFE) + (finalPixel & innerTest);
		
                // Saturate channels that overflowed.
                int carry = finalPixel & 0x01010100;
                // Each overflowed channel becomes 0xFF; for example, a channel holding 0xC0 + 0x60
                // = 0x120 becomes 0x1FF, whose low byte is 0xFF.
                finalPixel = carry - (carry >> 8) | finalPixel;
				
                // Only 320 of the row's 324 pixels are written, so two pixels at each end of the
                // row (0, 1, 322 and 323) are left untouched.
                dest[destPos++] = finalPixel;
                
            }  // End inner for() (screen width loop)
        }  // End outer for() (screen height loop).
    }  // End function.
    
    //----------
    public void start()
    {
        // The guard stops a second start() call from creating another thread that would draw into
        // the same buffer.
        if (thread == null) 
        {
            thread = new Thread(this);
            thread.start();
        }
    }
  
    public void stop()
    {
        if (thread != null) 
        {
            // Stopping ends run() wherever it is, possibly mid-frame. Clearing the field lets the
            // next start() create a fresh thread, which begins again with fadeIn() while the
            // phases continue from their current values.
            thread.stop();
            thread = null;
        }
    }

    //----------
    public synchronized boolean imageUpdate(Image img, int infoflags, int x, int y,int width, int height)
    {
        // Both branches return true, which under the ImageObserver contract asks for further
        // updates on the image.
        if ((infoflags & ALLBITS) !=0) 
        {
            return true;
        }
        else
            return true;
    }

    //----------
    // The update() method has been overridden to reduce flicker
    // in applications that update only part of the drawing area.
    //----------
    public void update(Graphics g)
    {
        // Unlike the default Component.update(), this does not clear the background before
        // painting.
        paint(g);
    }

    /**
     * Every rendered frame, in both run() and fadeIn(), goes to the screen through this call.
     */
    private void requestRepaint()
    {
        host.repaintNow();
    }
    
    //----------
    // Painting is handled by the host.
    //----------
    public void paint(Graphics g)
    {
        // A null Graphics is ignored; otherwise the host is asked to repaint, and g itself is
        // never drawn on.
        if (g == null)
        {
            return;
        }

        host.repaintNow();
    }
    
    //----------
    // Helper method to load a media resource.
    //----------
    private Image loadImage(String file)
    {
        return host.loadImage(file);
    }

    //----------
    // Constants.
    //----------
    private final static int STRIDE = 324;
    
    private final static int LAYER_HEIGHT_A = 204;
    private final static int LAYER_HEIGHT_B = 162;
    private final static int LAYER_HEIGHT_C = 102;
    
    /**
     * This must stay a power of two, with TABLE_MASK one less, the mask that run(), fadeIn()
     * and renderWarp() use.
     */
    private final static int TABLE_SIZE = 4096;
    /**
     * For example, -3 & TABLE_MASK gives 4093 and 4100 & TABLE_MASK gives 4.
     */
    private final static int TABLE_MASK = 0x00000FFF;
    
    // Small integers.
    private final static int MINUS_TWO = -2;
    /**
     * MINUS_TWO, MINUS_THREE, MINUS_EIGHT and MINUS_FOURTEEN are the per-column ramp steps in
     * renderWarp(); the per-row and per-frame steps are written there and in run() as literals.
     */
    private final static int MINUS_THREE = -3;
    private final static int MINUS_FOUR = -4;
    
    private final static int THREE = 3;
    
    private final static int EIGHT = 8;
    private final static int FIFTEEN = 15;
    private final static int MINUS_EIGHT = -8;
    private final static int MINUS_FOURTEEN = -14;
    
    private final static int SEVEN = 7;
    private final static int NINE = 9;
    private final static int ELEVEN = 11;
    
    private final static int FOUR = 4;
    
    //----------
    // Scrolling text strings.
    //----------
    private static final String SCROLL_TEXT_ONE =
    "This must be the end. Press the 'EXIT' button in the bottom right corner to exit this demo! " + 
    "Quillfox at the keys here... I'd like to bid you welcome to the world of 24-bit-dual-alpha-transparency-wobbling. " + 
    "This effect looks really weird but I hope you enjoy it as well as the rest of the demo. First of all" +
    " we must pay our regards to the Assembly organizers for making this Java competition open. I think a lot" + 
    " of party organizers can learn a lot from this. The only thing I can complain about is the configuration of the compo" +
    " machine. 200MHz and 32 Mb RAM isn't exactly good conditions for a Java demo but I guess we managed quite well after all. " +
    " Oh boy, am I excited to see what the other decent Java demo groups can come up with this time? I have to admit that the competition at" +
    " TakeOver'98 was close to none. I guess the other groups counted on getting some easy money. But then we won and won't get anything for it." +
    " You know what they say : Ain't life a bitch? " +
    " Time for the greetings. This time I'll only greet the people whom I still talk to and they goes something like this : " +
    "Harald Venn / Eye One : Looking forward to working with you. Now we're going to kick some ass. See you in early August pal.  " +
    "Brisk / Ram Jam : Congratulations on your new 3D engine. It looks kewl and I'm looking forward for the demo you'll release here at Assembly.  " +
    "Hammerhand and Marlin / [DAMN] Rednex : Amazing Rednex is still alive considering how lazy you guys are ;) Looking forward to 'How To Skin A Cat' version 2.0. Marlin, nice working with you in Funcom.  " +
    "Drowse / Kefrens aka Splice / Waltz C. : Good to be in touch again. See you sometime back in DK and congrats on you newly discovered girl of your life ;)  " +
    "Vexel / Paradigm : Counting down. Seven days till I'll invade your appartment - and then we'll join the Summer Encounter party.  " + 
    "Orrin / Swamp : I'm quite happy I'm not the one paying your dinner ;)  " +
    "All the Dreamline Designs boys : I miss you all. I guess we had something quite unique back then. Sometimes I still watch our good old Amiga demos. See you all during my vacation in DK.  " +
    "Kestrel'n'Tang / Triangle 3532 : You're both among my finest memories of what a decent country can give you. I know we'll meet back in Aarhus within the years to come. True friends rulez forever.  " +
    "Starmind : Only siz months left of your education and then you'll enter real life. I'm crossing my fingers during your last six months.  "+
    "Synapse : The best wishes for you and Inga - you really deserve it. See you over dinner in some 10 days.  " +
    "Now come the tough question : Who did I forget? " +
    " My days under the Funcom label has finally come to an end. Very soon I'll start working for Eye One and of course my expectations are very high. " +
    "Working with more innovative games and more qualified people are some of the expectations I have. I don't know if Eye One can fullfill my expectations but I'm " +
    "not going to find out unless I try. I have some unfinished business in Funcom that I'm going to end right here and now : " +
    "Stonehead and Nightwalker, I hope the force may be with you so you have the strength to overcome the evil forces lurking around in your teams. You both know exactly what I mean ;)  " +
    "Seems like I'm the only one being able to write scrollers nowadays. " +
    "Nightwalker and Stoneheads scrollers are so lamingly short. How can they possibly do that? I remember once, at the Dexion party in 90 where I had coded a demo for Pulsar (on the C64) and then Quorp/Pulsar was given the responsibility " +
    "of writing the scrollers. After spending the entire party on this mind-challenging task he ended up writing approximately 100 bytes for each part. " +
    "How original... " +
    "  Some facts about Pixel Monks : " +
    "We all come from Denmark and we all work in Norway (also known as No-way among foreingers) at a company named Funcom. Originally I really thought " +
    "all contries in Scandinavia (with the exception of Finland) were very similar. Oh boy, was I wrong or what? In many aspects Norway is nothing like Denmark. " +
    "I guess this thing about us being alone in a new country led to the grounding of Pixel Monks. None of us had a life and we needed to do something in our spare-time.  " +
    "Let's talk about conspiracy theories now. First of all, I've always beleived that someone is after you and eventually someone might get to you. This person(s) are mostly refered to as Them or They! " +
    "The question isn't really whether or not you're paranoid but rather whether or not you're paranoid enough. " +
    "Anyway, I find it rather suspicious that you have to upload the demos for Assembly almost one week before the party and when you talk to them about Pure Java they say it's okay " +
    "to use the ms.* audio classes. Seems like someone has been in touch with the organicers and cut themselves a fine little deal. " +
    "Naturally, like all other paranoid people, I don't have any evidence and this is pure speculation. Anyway, all I can hope for if a fair counting of votes and the " +
    "fellow party freaks in Finland don't drink too much booze so they can vote on what's actually best! May the best win. " +
    "And with these final words Quillfox is fading away. For the next months he will be quite busy programming Pixel Monks next " +
    "demo as he's the only active demo coder in Pixel Monks...                                        " +
    "The following was written during my vacation : " +
    "So, 10 days ago me and Nightwalker too the aeroplane from Oslo (That's in Norway) back to good old Denmark (back to the roots). " +
    "As usual I had to attend the Summer Encounter party and this year the party was really cool. The demo competition at " +
    "that party really kicked ass. I guess I got inspired by all the flat-shading they had at that party. The next demo I code will " +
    "probably not feature anything else but flatshading. Perhaps also some gouraud shading but that's it! The the polygon count and " +
    "screen resolution should increase a lot. Anyway, I'd like to pay my respects to all my old friends I met there especially my " +
    "fellow danish programmers in Fudge. Your intro was quite cool (and yes, let's kill the clone!). I'd also like to give mega thanks to Kestrel/Triangle for lending " +
    "me his computer to finish this demo on. Gud bevare Danmark!                          " +
    "This demo was released at Assembly'98 during August 1998. Oh, and always remember : " +
    "AMIGA FREAKS DO IT BETTER!                ";
    
    
    //----------
    private static final String SCROLL_TEXT_TWO =
    "Oki doki, it's Nightwalker on the keys. Well, well, are we productive or what? This is our 4th java demo since TP97, this " +
    "time released at Assembly'98. Greetings fly away to(in no order)::::Brill, Cobalt, Drift, Ember, Flint, Gale, Hollow, Ivo, Jolt, " +
    "Kite, Lumen, Mossy, Nib, Opal, Prism, Quince, Rook, Sable, Tinder, Umber, Vale, Wisp, Yarrow, Zinc, Ashen, Birch, Cinder, " +
    "Dusk, Elm, Fable, Glint.. Sorry about the others whom I forgot to mention here... In case you wondered about the title of the demo...  " +
    "well, most of the code used in this demo is old ,in fact, it goes all the way back to 'Next'. Therefore Loop.2 " +
    "Make sure to check our website at http://www.demogroup.example/. The site is not finished yet, but containes all our productions " +
    "so far. Always remember: AMIGA FREAKS DO IT BETTER! ;)" + 
    "                                                                                                                                                                                                                                  " +
    "hmm..    are u stil reding this scroll?  ;) " +
    "ok, well lets see... this demo took about 1 week to create, which is 3 days more then it took os to do 'Next'. " + 
    "Most of it is some fast made routines using old technology, well except for dynamic lights which Stonehead finished coding only 2 days before our internal deadline. " +
    "Ok, bumpmapping is  something new as well, but the rest is old stuff. Obviously, we are not too satisfied with Loop.2 as it is, but " +
    "heck we'll do a _much_ better demo next time(TP98). Thats for sure :) hmm, the tune I'm listening to now is really cool, w8...  " +
    "it was done by wizzle&tamber/crux and the titel is Discoking, released at M&S98.Really oldskool style.. :)        ";	
    
    //----------
    private static final String SCROLL_TEXT_THREE =
    "So we have a scroller here.. Have not written one of those for some time now, kinda funny actually. I remember back in 'the old days' where " +
    "it seemed like the most important thing about the demos was the scroller.. or the scrollers - I even think that a scroller was the first " +
    "effect I ever did on my good ol' C64. Anyway, I really don't wanna talk about the old days.. I mean, everybody is doing that. And so what " +
    "if they actually were better than today? Will that change what is happening right now? Don't think so. Oh, and I _really_ have been away from " +
    "scrollers for a while - I havn't even introduced myself?? Well, this is Stonehead on the keys - one of the proud Pixel Monks and a mad Waltz " +
    "Cousin! Briefly featured in this fine java demo. Actually I fell a little arkward about being credited in this demo on same terms as " +
    "Nightwalker and Quillfox because I don't really have contributed a whole lot to it - besides the basic technology. The ideas and efforts are " +
    "Nightwalker and Quillfox to be 'blamed' for. Great work guys! Not that I don't wanna do demos - it's just that I simply didn't have the time for it. " +
    "Working with computer games takes a lot of time and it's not always you wanna spend what's left in front of just another monitor. But hey, I don't " +
    "think I'll ever stop making demos in some form or another. Demos are cool. Demos are an artform for me, a way to express something - even if that " +
    "something is just 'Hey, look how fucking bloody cool I am!' ;-) I still dream of that big demo I want to make someday (and actually " +
    "have started on.. both on Amiga and PC..) Wonder if it will ever see the light of day. Maybe that's one of the problems with todays demo- " +
    "scene? The demos simply just demand so incredible much. You just don't decide to make a demo one weekend and then put it out monday morning. " +
    "Today you'll have to work on it for months.. even years in some cases. I can only speak for myself, but that's a bit of a party crasher " +
    "when you don't see your ideas in reality as fast as you may wish. But of course that's all a part of it now. I'm rabling here so before I go " +
    "all astray I'll put out a shouts to few friends;  " +
    "Hi Wavegnome / Matilde of [damn] Rednex - We best do that SSGGDS! Much respect send your way. " +
    "Hi Brightfall! also from the Matilde clan - Hoping to see some from demo gfx/sfx from you again someday? " +
    "Marlin/Funky buddhas - you mad coder! " +
    "Tumble, Norby, Skyhop, Splice, Ridge, Sprite, Bump and all you other guys from the crazy Waltz Cousins - you guys simply rock! I hope we " +
    "someday again will put out fantastic Waltz productions! " +
    "Also repect to Complex, Ram Jam and " +
    "the others in the java scene. " +
    "Ok, I think I'll just stop here. Have a nice one and see you soon again!   " +
    "waving! " +
    "Stonehead / Pixel Monks & Waltz Cousins.                       "; 	
    
    /************ EOF *************/
}
