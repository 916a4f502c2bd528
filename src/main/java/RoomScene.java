/*
 * Renders a room for a fixed time into the shared PixelSurface and asks LoaderApplet to show each
 * frame. The constructor keeps the shared surface, blitter, render context, rasterizer and camera,
 * then calls init. init loads textures through the owner, most of them block-shuffled, and wraps
 * nine meshes in nodes. run makes wall1Model the scene root with the other eight as children, then
 * runs three timed loops: a 2 s fade from white, 24 s unfaded and a 2 s fade to white. Each frame
 * spins the object, moves the camera on a circle, renders, overlays a sprite and applies the fade.
 */
import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.net.URL;

import loop2.Renderable;

import loop4.Camera;
import loop4.Vector3;

import loop6.Face;
import loop6.AttenuationShader;
import loop6.MappedFaceRenderer;
import loop6.TriMeshData;
import loop6.RenderContext;
import loop6.Dimensions;
import loop6.MeshNode;

import loop7.PixelBuffer;
import loop7.TriangleRasterizer;
import loop7.PixelSurface;

public class RoomScene extends Applet implements Runnable,
								 ImageObserver,
								 Renderable {
	private Thread thread;
	private PixelSurface screen;
	private TriangleRasterizer rasterizer;
	private PixelBlitter spriteRenderer;
	private PixelBuffer lightTexture;
	private PixelBuffer floorTexture;
	private PixelBuffer wallTexture;
	private PixelBuffer edgeTexture;
	private PixelBuffer bundTexture;
    	private PixelBuffer fakeTexture;
	private PixelBuffer transparentTexture;

	private RenderContext renderer;
	private Camera yRotation;
	private Camera xRotation;
	private Camera combinedRotation;
	private Vector3 scratchVector;
	private Vector3 xAxis;
	private Vector3 yAxis;
	private Vector3 zAxis;
	/**
	 * Advanced by 0.085 per frame, so the object's spin speed follows the frame rate while the
	 * camera path follows elapsed time.
	 */
	private float spinAngle;
	private float wobbleAngle;
	private float tiltAngle;

	private Dimensions camera;
	private MeshNode wall1Model;
	private MeshNode wall2Model;
	private MeshNode wall3Model;
	private MeshNode bundModel;
	private MeshNode topModel;
	private MeshNode kantTopModel;
	private MeshNode kantBundModel;
	private MeshNode transModel;
    	private MeshNode objectModel;

	private Vector3 cameraPosition;
	private Camera objectOrientation;
	private AttenuationShader scratchBuffer;
	private Vector3 scratchPoint;

	/**
	 * Source of images, tiles and repaints; the scene draws only into the shared surface and has
	 * no display of its own.
	 */
	private LoaderApplet owner;

	private long unusedTime;
	private int frameCount;

	private static final float SCALE_FACTOR = 2.0f;
	private static final float ANGLE_STEP = (float)(Math.PI / 128);
	private static final int WIDTH = 324;
	private static final int HEIGHT = 204;

/**
 * init runs here, so all textures and meshes load when LoaderApplet builds the scene, before run
 * is called.
 */
public RoomScene(LoaderApplet owner, PixelSurface screen, PixelBlitter spriteRenderer,
	RenderContext renderer, TriangleRasterizer rasterizer, Dimensions camera) {
	this.owner = owner;
	this.screen = screen;
	this.spriteRenderer = spriteRenderer;
	this.renderer = renderer;
	this.rasterizer = rasterizer;
	this.camera = camera;

	init();
}

/**
 * Return the owner's URLs, so this scene reports the same bases as the owner.
 */
public URL getCodeBase() {
	return (owner.getCodeBase());
}

public URL getDocumentBase() {
	return (owner.getDocumentBase());
}

public void init() {

	frameCount = 0;

	// Points the shared Renderable.loader at this scene before any mesh is loaded.
	Renderable.loader.setApplet(this);

	xAxis = new Vector3(1, 0, 0);
	yAxis = new Vector3(0, 1, 0);
	zAxis = new Vector3(0, 0, 1);
	scratchVector = new Vector3();

	yRotation = new Camera();
	xRotation = new Camera();
	combinedRotation = new Camera();
	
	cameraPosition = new Vector3(0, 0, -20);
	objectOrientation = new Camera();

	// loadTile block-shuffles each image with seed 1972 before it is used as a texture.
	lightTexture = owner.loadTile("data/textures/r1light.jpg");
	floorTexture = owner.loadTile("data/textures/r1gulvs.jpg");
	bundTexture = owner.loadTile("data/textures/r1bund.jpg");
	wallTexture = owner.loadTile("data/textures/r1wall1.jpg");
	edgeTexture = owner.loadTile("data/textures/r1kant.jpg");
	transparentTexture = owner.loadTile("data/textures/r1transparent.jpg");
    	// Loaded without loadTile, so this texture is not shuffled.
    	fakeTexture = new PixelBuffer(owner.loadImage("data/textures/r1fake.gif"));  
    
	TriMeshData mesh1 = new TriMeshData("data/objects/r11.tmd",
		5, wallTexture, null, null, null, Face.FLAG_PERSPECTIVE);
	wall1Model = new MeshNode(mesh1);

	TriMeshData mesh2 = new TriMeshData("data/objects/r12.tmd",
		5, wallTexture, null, null, null, Face.FLAG_PERSPECTIVE);
	wall2Model = new MeshNode(mesh2);

	TriMeshData mesh3 = new TriMeshData("data/objects/r13.tmd",
		5, wallTexture, null, null, null, Face.FLAG_PERSPECTIVE);
	wall3Model = new MeshNode(mesh3);

	TriMeshData mesh4 = new TriMeshData("data/objects/r1bund.tmd",
		5, bundTexture, null, null, null, Face.FLAG_PERSPECTIVE);
	bundModel = new MeshNode(mesh4);

	TriMeshData mesh5 = new TriMeshData("data/objects/r1top.tmd",
		5, floorTexture, null, null, null, Face.FLAG_PERSPECTIVE);
	topModel = new MeshNode(mesh5);

{
	TriMeshData mesh6 = new TriMeshData("data/objects/r1kanttop.tmd",
		5, edgeTexture, null, null, null, Face.FLAG_PERSPECTIVE);
	kantTopModel = new MeshNode(mesh6);

	TriMeshData mesh7 = new TriMeshData("data/objects/r1kantbund.tmd",
		5, edgeTexture, null, null, null, Face.FLAG_PERSPECTIVE);
	kantBundModel = new MeshNode(mesh7);

	// Unlike the other room parts, this mesh uses FLAG_AVERAGE and the unshuffled fake texture.
	TriMeshData mesh8 = new TriMeshData("data/objects/r1trans.tmd",
		1, fakeTexture, null, null, null, Face.FLAG_AVERAGE);
	transModel = new MeshNode(mesh8);

}

	{
	TriMeshData mesh9 = new TriMeshData("data/objects/r1object2.tmd",
		9, lightTexture, null, null, null, 0);
	// A MappedFaceRenderer held as a MeshNode; run sets its orientation every frame, and it is
	// built with flags 0.
	objectModel = new MappedFaceRenderer(mesh9);
    	}

}

// Laegger farven til hver pixel med maetning pr. kanal
private void applyFade(int color) {
	// Masking with 0xfefefe drops each channel's lowest bit, so two channels of at most 254 sum to
	// at most 508 and any overflow appears as one bit just above that channel.
	int i = 0;
	int length = screen.pixels.length;
	int masked = color & 0xfefefe;
	while (i < length) {
		int sum = (screen.pixels[i] & 0xfefefe) + masked;
		int carry = sum & 0x01010100;
		// carry minus carry>>8 turns each overflow bit into 0xff over the channel below it. For
		// example, blue 0xf0 plus 0x20 gives 0x110, and the OR sets blue to 0xff. With fade 255 a
		// black pixel becomes 254 per channel and brighter ones saturate at 255.
		screen.pixels[i] = carry - (carry >> 8) | sum;
		i++;
	}
}

public void run() {

	long startTime = System.currentTimeMillis();
	long now = System.currentTimeMillis();

	// Links the scene graph on entry: wall1Model becomes the render context's scene and the other
	// eight nodes are added as its children.
	renderer.setScene(wall1Model);
	wall1Model.addChild(wall2Model);
	wall1Model.addChild(wall3Model);
	wall1Model.addChild(bundModel);
	wall1Model.addChild(topModel);
	wall1Model.addChild(kantTopModel);
	wall1Model.addChild(kantBundModel);
	wall1Model.addChild(transModel);
	wall1Model.addChild(objectModel);

	// The starting camera orientation is a quarter turn about the x axis combined with a quarter
	// turn about the z axis, copied into objectOrientation; the position starts at the origin
	// until the first frame moves it.
	yRotation.setAxisAngle(xAxis, (float)Math.PI / 2);
	xRotation.setAxisAngle(zAxis, (float)Math.PI / 2);
	yRotation.multiply(xRotation);
        objectOrientation.set(yRotation);
	cameraPosition.set(0, 0, 0);
	camera.setPosition(cameraPosition);
	camera.setOrientation(objectOrientation);

	Vector3 lookTarget = new Vector3();
	lookTarget.set(0, 0, 20);
	float amp = 4.3982296f;
    	// Phases: fade-in until startTime+2000, plain until stop at +26000, fade-out until +28000;
    	// all three use the same per-frame steps.
    	long stop = startTime + 26000;

	while (now < startTime + 2000) {

		yRotation.setAxisAngle(yAxis, spinAngle);
		xRotation.setAxisAngle(xAxis, spinAngle);
		yRotation.multiply(xRotation);
		objectModel.setOrientation(yRotation);

		float amp1 = 0.00060415245f * (now - startTime);
		float sin = (float)Math.sin(amp1);
		float cos = (float)Math.cos(amp1);
		// The vector (cos+sin, cos-sin) has length √2, so the camera moves on a circle of radius
		// about 75 (53·√2) in the z=0 plane, its angle growing linearly with elapsed milliseconds.
		camera.setPositionXYZ((cos + sin) * 53, (-sin + cos) * 53, 0);

		float amp2 = 0.0009666439f * (now - startTime);
		sin = (float)Math.sin(amp2 - 0.9);
		cos = (float)Math.cos(amp2 - 0.9);
		// The look target moves on a circle of radius about 68 (48·√2), at its own rate and with a
		// 0.9 rad phase offset.
		lookTarget.set((cos + sin) * 48, (-sin + cos) * 48, 0);

		camera.lookAt(wall2Model.getPosition());
		camera.lookAt(lookTarget);

		screen.commitRows();
		renderer.renderer.render(renderer.scene);
		spinAngle += 0.085f;
		wobbleAngle += 0.035f;
		tiltAngle += 0.043f;
			// The sprite is drawn after the 3D render so it lands over the room, and before
			// applyFade so the fade covers it too.
			spriteRenderer.drawSpriteAdditive(2, 91, transparentTexture);
			// Fade falls from 255 to 0 over the first 2000 ms, since 0.1275·2000 = 255; at 1000 ms
			// it is 255-127 = 128, added equally to all three channels.
			int fade = Math.max(0, Math.min(255, 255 - (int)((now - startTime) * 0.1275f)));

		applyFade(fade << 16 | fade << 8 | fade);

		frameCount++;
		// The frame is shown synchronously through the owner before the clock is read for the next
		// frame.
		owner.repaintNow();
		now = System.currentTimeMillis();
	}

	// The middle phase skips applyFade, so each rendered frame is shown as is.
	while (now < stop) {
		yRotation.setAxisAngle(yAxis, spinAngle);
		xRotation.setAxisAngle(xAxis, spinAngle);
		yRotation.multiply(xRotation);
		objectModel.setOrientation(yRotation);

		float amp1 = 0.00060415245f * (now - startTime);
		float sin = (float)Math.sin(amp1);
		float cos = (float)Math.cos(amp1);
		camera.setPositionXYZ((cos + sin) * 53, (-sin + cos) * 53, 0);

		float amp2 = 0.0009666439f * (now - startTime);
		sin = (float)Math.sin(amp2 - 0.9);
		cos = (float)Math.cos(amp2 - 0.9);
		lookTarget.set((cos + sin) * 48, (-sin + cos) * 48, 0);

		camera.lookAt(wall2Model.getPosition());
		camera.lookAt(lookTarget);

		screen.commitRows();
		renderer.renderer.render(renderer.scene);
		spinAngle += 0.085f;
		wobbleAngle += 0.035f;
		tiltAngle += 0.043f;
		spriteRenderer.drawSpriteAdditive(2, 91, transparentTexture);
		frameCount++;
		owner.repaintNow();
		now = System.currentTimeMillis();
	}

	while (now < stop + 2000) {
		yRotation.setAxisAngle(yAxis, spinAngle);
		xRotation.setAxisAngle(xAxis, spinAngle);
		yRotation.multiply(xRotation);
		objectModel.setOrientation(yRotation);

		float amp1 = 0.00060415245f * (now - startTime);
		float sin = (float)Math.sin(amp1);
		float cos = (float)Math.cos(amp1);
		camera.setPositionXYZ((cos + sin) * 53, (-sin + cos) * 53, 0);

		float amp2 = 0.0009666439f * (now - startTime);
		sin = (float)Math.sin(amp2 - 0.9);
		cos = (float)Math.cos(amp2 - 0.9);
		lookTarget.set((cos + sin) * 48, (-sin + cos) * 48, 0);

		camera.lookAt(wall2Model.getPosition());
		camera.lookAt(lookTarget);

		screen.commitRows();
		renderer.renderer.render(renderer.scene);
		spinAngle += 0.085f;
		wobbleAngle += 0.035f;
		tiltAngle += 0.043f;
			spriteRenderer.drawSpriteAdditive(2, 91, transparentTexture);
			// Mirrors the fade-in: (now-stop)·0.1275 climbs from 0 to 255 over the last 2000 ms
			// and is clamped at 255.
			int fade = Math.max(0, Math.min(255, (int)((now - stop) * 0.1275f)));

		applyFade(fade << 16 | fade << 8 | fade);

		frameCount++;
		owner.repaintNow();
		now = System.currentTimeMillis();

	}
}

/**
 * LoaderApplet calls run directly on its own thread; start creates a separate thread only when
 * thread is null.
 */
public void start() {
	if (thread == null) {
		thread = new Thread(this);
		thread.start();
	}
}

public void stop() {
	if (thread != null) {
		thread.stop();
		thread = null;
	}
}

public synchronized boolean imageUpdate(Image image, int infoflags,
				int x, int y, int width, int height) {
	// Always asks for further image updates and does nothing with them.
	return(true);
}

public void update(Graphics g) {
	paint(g);
}

private void repaintFrame() {

	owner.repaintNow();
}

/**
 * Paint requests are forwarded to the owner, which draws the shared surface.
 */
public void paint(Graphics g) {
	if (g == null)
		return;

	owner.repaintNow();
}

private Image loadImage(String resource) {
	return(owner.loadImage(resource));
}
}
