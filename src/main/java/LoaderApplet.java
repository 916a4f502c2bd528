/*
 * Hosts a demo on a 324x204 PixelSurface. init builds the surface, rasterizer, camera and render
 * context. run, on the thread that start creates, shows a loading image, builds the seven scenes,
 * starts optional music, and then calls each scene's run once in a fixed order. The scenes share
 * the surface, blitter, render context and camera created here, and each calls repaintNow to show
 * a frame. The failed and loading flags select what paint draws. Textures fetched through loadTile
 * and loadIndexedTile have their 16x16 blocks swapped in place by a fixed-seed shuffle before use.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;
import java.util.Random;

import loop2.Renderable;

import loop6.RenderContext;
import loop6.Dimensions;

import loop7.PixelBuffer;
import loop7.TriangleRasterizer;
import loop7.EmbossMap;
import loop7.PixelSurface;

public class LoaderApplet extends Applet implements Renderable, Runnable {

private RenderContext renderer;

  private PixelSurface screen;
  private TriangleRasterizer rasterizer;
  private PixelBlitter spriteRenderer;
  private Image loadingImage;
  private Dimensions camera;

  /**
   * Source of parameters, URLs, audio clips and images; every such lookup in this class delegates
   * to it.
   */
  private BackdropApplet stub;

  // Demoer til demo sekvensen
  private DemoApplet endScene;
  private IntroDemo introScene;
  private RotatingDemoApplet rotatingScene;
  private RoomScene roomScene;
  private TorusScene torusScene;
  private ObjectDemo objectScene;
  private WaterRipples waterScene;

  private AudioClip music;
  private Thread thread;
  /**
   * True from init until loadContent finishes, even when a scene fails; while it is true, paint
   * shows loadingImage.
   */
  private boolean loading;
  /**
   * Set on an exception from init, from scene construction or from a scene's run; once it is set,
   * paint shows the error text and run only idles.
   */
  private boolean failed;
  private boolean musicEnabled;

  /**
   * Size of the surface and of the render viewport; paint also fills this area with black on
   * error.
   */
  private static final int WIDTH = 324;
  private static final int HEIGHT = 204;

public LoaderApplet(BackdropApplet stub) {
	this.stub = stub;
}

/**
 * Delegated to the stub, so parameters and base URLs come from it rather than from this applet's
 * own context.
 */
public String getParameter(String key) {
	return stub.getParameter(key);
}

public URL getCodeBase() {
	return stub.getCodeBase();
}

public URL getDocumentBase() {
	return stub.getDocumentBase();
}

// Initialisere skaermen og andre grafiske ting
public void init() {
	// Any exception here only sets failed; run checks that flag before doing anything else and
	// then idles.
	try {

	Renderable.loader.setApplet(this);
	screen = new PixelSurface(WIDTH, HEIGHT, this);
	rasterizer = new TriangleRasterizer(screen, 1000, 1000);
	camera = new Dimensions(5, 10240,
					(float)Math.PI / 3);
	renderer = new RenderContext(0, 0, WIDTH, HEIGHT,
					camera, rasterizer);
	spriteRenderer = new PixelBlitter(screen);
	loadingImage = loadImage("data/loading.jpg");

	loading = true;
	failed = false;

	System.gc();
	} catch(Exception e){
		failed = true;
	}
}

// Indlaeser musik og hele demoen.
private void loadContent() {
	// Music is on only when the music parameter equals yes, ignoring case; a missing parameter or
	// an exception from the lookup leaves it off.
	musicEnabled = false;

	try {
		String musicParameter = getParameter("music");
		if (musicParameter != null) {
			if (musicParameter.equalsIgnoreCase("yes"))
				musicEnabled = true;
		}
	} catch(Exception ex) {}

	if (musicEnabled)
		System.out.println("Enabling music...");
	else
		System.out.println("Disabling music...");

	if (musicEnabled) {
		try {
			// A failed clip load is only reported and leaves music null, so run and stop skip it
			// and the demo continues without sound.
			music = stub.getAudioClip(getCodeBase(), "data/loopdot2.au");
		} catch (Exception ex) { System.out.println("Music not loaded!"); }
	}

	// Each scene is built here on the run thread, and RoomScene's constructor loads its textures
	// and meshes. An exception from any constructor sets failed and leaves the scenes not yet
	// built null.
	try {
	waterScene = new WaterRipples(this, screen);
System.gc();

	endScene = new DemoApplet(this, screen, spriteRenderer);
System.gc();

	introScene = new IntroDemo(this, screen);
System.gc();
	rotatingScene = new RotatingDemoApplet(this, screen, spriteRenderer,
                        renderer, rasterizer, camera);
System.gc();
	roomScene = new RoomScene(this, screen, spriteRenderer, renderer,
		rasterizer, camera);
System.gc();
	torusScene = new TorusScene(this, screen, spriteRenderer,
		renderer, rasterizer, camera);
System.gc();
	objectScene = new ObjectDemo(this, screen, spriteRenderer,
		renderer, rasterizer, camera);
System.gc();
	} catch (Exception ex) { failed = true; }

	// Cleared even after a failure, so paint moves from the loading image to either the error text
	// or the surface.
	loading = false;
}

// Demo programmet starter...
public void start() {
	// A new thread on each start; run reads this field to decide when its idle loops end.
	thread = new Thread(this);
	thread.start();
}

public void stop() {
	if (music != null)
		music.stop();
	// Clearing the field is what the 100 ms wait loops in run test for.
	thread.stop();
	thread = null;
}

public void pause(long millis) {
	try {
		Thread.sleep(millis);
	} catch (InterruptedException ex) {}
}

/**
 * Order: show the loading image, wait one second, build the content, repaint with loading cleared,
 * start music, wait ten seconds, then play the scenes.
 */
public void run() {
	if (failed == true) {
		System.out.println("Error!");
		// Idles until stop clears thread, so the error stays on screen and the thread does not
		// exit early.
		while(thread != null) {
			try { Thread.sleep(100); }
			catch (InterruptedException ex) {}
		}
		return;
	}

	repaintNow();
	pause(1000);

	if (loading)
		loadContent();

	repaintNow();

	if (failed == true) {
		System.out.println("Error!");
		while(thread != null) {
			try { Thread.sleep(100); }
			catch (InterruptedException ex) {}
		}
		return;
	}

	if (music != null)
		music.play();

	pause(1000 * 10);

	// Each scene runs once and is then nulled so later passes skip it. After the end scene every
	// check fails and the loop only sleeps 100 ms until stop. Play order is intro, room, rotating,
	// water, torus, object, end, which differs from the construction order.
	while(thread != null) {
		try {
			if (introScene != null) { introScene.run();
				introScene = null; }
			if (roomScene != null) { roomScene.run();
				roomScene = null; }
			if (rotatingScene != null) { rotatingScene.run();
				rotatingScene = null; }
			if (waterScene != null) { waterScene.run();
				waterScene = null; }
			if (torusScene != null) {torusScene.run();
				torusScene = null; }
			if (objectScene != null) {objectScene.run();
				objectScene = null; }
			if (endScene != null) { endScene.run();
				endScene = null; }

		} catch (Exception ex) {
			// A failing scene shows the error text at once through repaintNow, then idles like the
			// other failure paths.
			failed = true;
			repaintNow();
			System.out.println("Error!");
			ex.printStackTrace();

			while(thread != null) {
			try { Thread.sleep(100); }
			catch (InterruptedException ex2) {}
			}
			return;
		}

		try { Thread.sleep(100); }
		catch (InterruptedException ex) {}
	}
}

public void update(Graphics g) {
	paint(g);
}

/**
 * Paints synchronously on the caller's thread with a fresh Graphics instead of queueing a repaint;
 * this is how the scenes push each finished frame.
 */
public void repaintNow() {
	Graphics g = getGraphics();
	paint(g);
	g.dispose();
}

// Paint tegner skaermbilledet
public void paint(Graphics g) {
	if (g == null)
		return;

	if (failed) {
		g.setColor(Color.black);
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.setColor(Color.white);

		g.drawString("An error occured! Demo will not continue!!!", 60, 110);
	} else if (loading) {
		// Nothing is drawn until both the image and the surface exist.
		if (loadingImage == null || screen == null)
			return;
		g.drawImage(loadingImage, 0, 0, this);

	} else {
		if (screen == null)
			return;
		// flush is called before the surface's image is drawn; the -2,-2 offset shifts that image
		// up and left, cropping two rows and two columns.
		screen.flush();
		g.drawImage(screen.getImage(), -2, -2, null);
	}
}

public Image loadImage(String resource) {
	return stub.loadImage(resource);
}

public Image loadImageDirect(String resource) {
	return stub.loadImageFallback(resource);
}

/**
 * Wraps the image and scrambles it in place with seed 1972, so every load of an image of a given
 * size gets the same block swaps.
 */
public PixelBuffer loadTile(String resource) {
	PixelBuffer tex = new PixelBuffer(loadImage(resource));
	shuffleTiles(tex, 1972);
	return tex;
}

/**
 * Same as loadTile, but for an EmbossMap, whose edges array is the one shuffled.
 */
public EmbossMap loadIndexedTile(String resource) {
	EmbossMap tex = new EmbossMap(loadImage(resource));
	shuffleIndexedTiles(tex, 1972);
	return tex;
}

// Ombytter 16x16 blokke i billedet efter en fast seed
private void shuffleTiles(PixelBuffer tex, long seed) {
	int width = tex.width;
	int height = tex.height;

	// Images smaller than one block are returned unchanged.
	if (width < 16 || height < 16)
		return;

	int blockWidth = (width >> 4 != 0) ? (width >> 4) + 1 : width >> 4;
	int blockHeight = (height >> 4 != 0) ? (height >> 4) + 1 : height >> 4;

	Random rnd = new Random(seed);
	int coords[] = new int[blockWidth * blockHeight * 4];

	int index = 0;
	while (index < coords.length) {
		// Offsets are (int)(f*(blocks-1))*16 with f in [0,1); for width 64 that gives 0, 16, 32 or
		// 48, so a block ends by column 63. Since blocks-1 equals width/16, every block stays
		// inside the image.
		coords[index++] = (int)(rnd.nextFloat() * (blockWidth - 1)) * 16;
		coords[index++] = (int)(rnd.nextFloat() * (blockHeight - 1)) * 16;
	}

	int x, y;
	// Groups are applied from last to first. Offsets are multiples of 16, so the two blocks of a
	// group are either the same, leaving pixels unchanged, or disjoint; later swaps move the
	// results of earlier ones.
	for (int i = (blockWidth * blockHeight * 4) - 4; i >= 0; i-=4) {
		int xSrc = coords[i + 0];
		int ySrc = coords[i + 1];
		int xDest = coords[i + 2];
		int yDest = coords[i + 3];

		for (y = 0; y < 16; y++)
			for (x = 0; x < 16; x++) {
				int srcOfs = (ySrc + y) * width + xSrc + x;
				int dstOfs = (yDest + y) * width + xDest + x;

				int tmp = tex.pixels[srcOfs];
				tex.pixels[srcOfs] = tex.pixels[dstOfs];
				tex.pixels[dstOfs] = tmp;
			}
	}
}

// Ombytter 16x16 blokke i billedet efter en fast seed
private void shuffleIndexedTiles(EmbossMap tex, long seed) {
	int width = tex.width;
	int height = tex.height;

	if (width < 16 || height < 16)
		return;

	int blockWidth = (width >> 4 != 0) ? (width >> 4) + 1 : width >> 4;
	int blockHeight = (height >> 4 != 0) ? (height >> 4) + 1 : height >> 4;

	Random rnd = new Random(seed);
	int coords[] = new int[blockWidth * blockHeight * 4];

	int index = 0;
	while (index < coords.length) {
		coords[index++] = (int)(rnd.nextFloat() * (blockWidth - 1)) * 16;
		coords[index++] = (int)(rnd.nextFloat() * (blockHeight - 1)) * 16;
	}

	int x, y;
	for (int i = (blockWidth * blockHeight * 4) - 4; i >= 0; i-=4) {
		int xSrc = coords[i + 0];
		int ySrc = coords[i + 1];
		int xDest = coords[i + 2];
		int yDest = coords[i + 3];

		for (y = 0; y < 16; y++)
			for (x = 0; x < 16; x++) {
				int srcOfs = (ySrc + y) * width + xSrc + x;
				int dstOfs = (yDest + y) * width + xDest + x;

				int tmp = tex.edges[srcOfs];
				tex.edges[srcOfs] = tex.edges[dstOfs];
				tex.edges[dstOfs] = tmp;
			}
	}
}
}
