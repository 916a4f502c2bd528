/*
 * Plays a fixed 26-second animation of a textured 3D scene into a PixelSurface that the host
 * supplies along with the blitter, render context and camera transform. Construction runs init,
 * which loads seven textures through the host and builds eleven mesh nodes. run then hangs the
 * other ten nodes under the floor node as the scene root and renders frames in three timed phases:
 * a 2-second fade in from white, 22 seconds of plain frames, and a 2-second fade toward white.
 * Every frame spins the two star nodes in opposite directions, orbits the camera, renders,
 * overlays a texture additively and asks the host to repaint.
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
import loop6.MappedFaceRenderer;
import loop6.TriMeshData;
import loop6.RenderContext;
import loop6.Dimensions;
import loop6.MeshNode;

import loop7.PixelBuffer;
import loop7.TriangleRasterizer;
import loop7.PixelSurface;

public class RotatingDemoApplet extends Applet implements Runnable, ImageObserver, Renderable
{
	private Thread thread;
	private PixelSurface screen;
	private TriangleRasterizer rasterizer;
	private PixelBlitter blitter;
	private PixelBuffer textureMarble;
	private PixelBuffer textureLoft;
	private PixelBuffer texturePlate;
	private PixelBuffer texturePod;
	private PixelBuffer textureWall;
	private PixelBuffer textureLight;
	private PixelBuffer textureTransparent;
	private RenderContext renderer;
	private Camera rotationMatrix;
	private Camera axisMatrix;
	private Camera scratchMatrix;
	private Vector3 camera;
	private Vector3 axisX;
	private Vector3 axisY;
	private Vector3 axisZ;
	private float spinAngle;
	private float driftAngle;
	private float wobbleAngle;
	private Dimensions cameraTransform;
	private MeshNode floorNode;
	private MeshNode box2Node;
	private MeshNode bundNode;
	private MeshNode box1Node;
	private MeshNode topNode;
	private MeshNode pod1TopNode;
	private MeshNode pod2SideNode;
	private MeshNode pod2TopNode;
	private MeshNode starLowNode;
	private MeshNode starHighNode;
	private MeshNode pod1SideNode;
	private Vector3 lightPosition;
	private Camera cameraRotation;
	private LoaderApplet host;
	private long startTime;
	private int frameCount;
	private static final float ZOOM_FACTOR = 2.0F;
	private static final float ANGLE_STEP = 0.024543693F;
	private static final int PANEL_WIDTH = 324;
	private static final int PANEL_HEIGHT = 204;

	public RotatingDemoApplet(LoaderApplet host, PixelSurface screen, PixelBlitter blitter, RenderContext renderer,
								TriangleRasterizer rasterizer, Dimensions transform)
	{
		this.host = host;
		
		this.screen = screen;
		this.blitter = blitter;
		this.renderer = renderer;
		this.rasterizer = rasterizer;
		cameraTransform = transform;
		// The constructor runs init itself, so all textures and meshes are loaded before the
		// object is returned.
		init();
	}

	/**
	 * Both base URLs come from the host applet, so paths resolved against them point at the host's
	 * location.
	 */
	public URL getCodeBase()
	{
		return host.getCodeBase();
	}

	public URL getDocumentBase()
	{
		return host.getDocumentBase();
	}

	public void init()
	{
		frameCount = 0;
		// This applet is registered with the shared Renderable loader before any texture or mesh
		// below is loaded.
		Renderable.loader.setApplet(this);
		axisX = new Vector3(1.0F, 0.0F, 0.0F);
		axisY = new Vector3(0.0F, 1.0F, 0.0F);
		axisZ = new Vector3(0.0F, 0.0F, 1.0F);
		camera = new Vector3();
		rotationMatrix = new Camera();
		axisMatrix = new Camera();
		scratchMatrix = new Camera();
		lightPosition = new Vector3(-40F, -40F, 30F);
		cameraRotation = new Camera();
		textureMarble = host.loadTile("data/textures/r2marble.jpg");
		textureLoft = host.loadTile("data/textures/r2loft3.jpg");
		texturePlate = host.loadTile("data/textures/r2plateplus.jpg");
		texturePod = host.loadTile("data/textures/r2pod.jpg");
		textureWall = host.loadTile("data/textures/r2wall4.jpg");
		textureLight = host.loadTile("data/textures/r2light.jpg");
		textureTransparent = host.loadTile("data/textures/r2transparent.jpg");
		// Only the floor mesh is built with Face.FLAG_AVERAGE; every other mesh passes 0 in that
		// position.
		TriMeshData floorMesh = new TriMeshData("data/objects/r2floor.tmd", 5, textureMarble, null, null, null, Face.FLAG_AVERAGE);
		floorNode = new MeshNode(floorMesh);
		TriMeshData box2Mesh = new TriMeshData("data/objects/r2box2.tmd", 5, texturePlate, null, null, null, 0);
		box2Node = new MeshNode(box2Mesh);
		TriMeshData bundMesh = new TriMeshData("data/objects/r2bund.tmd", 5, textureLoft, null, null, null, 0);
		bundNode = new MeshNode(bundMesh);
		TriMeshData box1Mesh = new TriMeshData("data/objects/r2box1.tmd", 5, texturePlate, null, null, null, 0);
		box1Node = new MeshNode(box1Mesh);
		TriMeshData topMesh = new TriMeshData("data/objects/r2top.tmd", 5, textureLoft, null, null, null, 0);
		topNode = new MeshNode(topMesh);
		TriMeshData pod1TopMesh = new TriMeshData("data/objects/r2pod1top.tmd", 5, texturePod, null, null, null, 0);
		pod1TopNode = new MeshNode(pod1TopMesh);
		TriMeshData pod2SideMesh = new TriMeshData("data/objects/r2pod2side.tmd", 5, textureWall, null, null, null, 0);
		pod2SideNode = new MeshNode(pod2SideMesh);
		TriMeshData pod2TopMesh = new TriMeshData("data/objects/r2pod2top.tmd", 5, texturePod, null, null, null, 0);
		pod2TopNode = new MeshNode(pod2TopMesh);
		TriMeshData starMesh = new TriMeshData("data/objects/r2stjerne.tmd", 9, textureLight, null, null, null, 0);
		// Each star node gets its own TriMeshData from the same file, and the two sit mirrored at
		// z = -23 and z = 23.
		starLowNode = new MappedFaceRenderer(starMesh);
		starLowNode.setPositionXYZ(0.0F, 0.0F, -23F);
		TriMeshData starMesh2 = new TriMeshData("data/objects/r2stjerne.tmd", 9, textureLight, null, null, null, 0);
		starHighNode = new MappedFaceRenderer(starMesh2);
		starHighNode.setPositionXYZ(0.0F, 0.0F, 23F);
		TriMeshData pod1SideMesh = new TriMeshData("data/objects/r2pod1side.tmd", 5, textureWall, null, null, null, 0);
		pod1SideNode = new MeshNode(pod1SideMesh);
	}

	// saturating add of the fade colour to every pixel
	private void applyFade(int fadeColour)
	{
		// This covers screen.pixels.length entries rather than width * height, with the same
		// arithmetic as PixelBlitter.brightenPixels; even a grey of 0 clears the alpha byte and
		// each colour byte's low bit.
		int pixelCount = screen.pixels.length;
		int fadeMask = fadeColour & 0xfefefe;

		for (int i = 0; i < pixelCount; i++)
		{
			int pixel = (screen.pixels[i] & 0xfefefe) + fadeMask;
			int carry = pixel & 0x1010100;
			screen.pixels[i] = (carry - (carry >> 8)) | pixel;
		}
	}

	public void run()
	{
		long start = System.currentTimeMillis();
		long t = System.currentTimeMillis();
		renderer.setScene(floorNode);
		floorNode.addChild(box2Node);
		floorNode.addChild(bundNode);
		floorNode.addChild(box1Node);
		floorNode.addChild(topNode);
		floorNode.addChild(pod1TopNode);
		floorNode.addChild(pod2SideNode);
		floorNode.addChild(pod2TopNode);
		floorNode.addChild(starLowNode);
		floorNode.addChild(starHighNode);
		floorNode.addChild(pod1SideNode);
		// The starting orientation is 4.1887903 rad (240 degrees) about X combined with pi about
		// Z; the frame loops overwrite it from their first iteration.
		rotationMatrix.setAxisAngle(axisX, 4.1887903F);
		axisMatrix.setAxisAngle(axisZ, 3.1415927F);
		rotationMatrix.multiply(axisMatrix);
		cameraRotation.set(rotationMatrix);
		
		lightPosition.set(-30F, -30F, 20F);
		cameraTransform.setPosition(lightPosition);
		cameraTransform.setOrientation(cameraRotation);
		Vector3 lookTarget = new Vector3();
		lookTarget.set(0.0F, 0.0F, 20F);

		float cameraPhase = 4.3982296F;
		// Phase boundaries are measured from start: the fade-in runs to 2000 ms, the plain phase
		// to 24000 ms and the fade-out to 26000 ms.
		long introEndTime = start + 2000L;
		long outroStartTime = start + 24000L;
		long frameTimeBefore;
		// lastFrameTime is seeded with the fade-in end, so the first stall correction in the
		// middle loop has a previous time to step from.
		long lastFrameTime = introEndTime;

		for (; t < introEndTime; t = System.currentTimeMillis())
		{
			rotationMatrix.setAxisAngle(axisY, spinAngle);
			axisMatrix.setAxisAngle(axisX, spinAngle);
			rotationMatrix.multiply(axisMatrix);
			starLowNode.setOrientation(rotationMatrix);
			rotationMatrix.setAxisAngle(axisY, -spinAngle);
			axisMatrix.setAxisAngle(axisX, -spinAngle);
			rotationMatrix.multiply(axisMatrix);
			starHighNode.setOrientation(rotationMatrix);
			// 0.0006544985 rad per ms is one turn every 9600 ms; (cos + sin, cos - sin) * 63
			// traces a circle of radius 63 * sqrt 2, about 89, starting at (63, 63).
			float moveAngle = 0.0006544985F * (t - start);
			float sin = (float)Math.sin(moveAngle);
			float cos = (float)Math.cos(moveAngle);
			cameraTransform.setPositionXYZ((cos + sin) * 63.0F, (-sin + cos) * 63.0F, 0.0F);
			// The look target circles at radius 40 * sqrt 2, one turn every 6000 ms, with a phase
			// shift of -1.9 rad.
			float moveAngle2 = 0.0010471976F * (t - start);
			float sin2 = (float)Math.sin(moveAngle2 - 1.9);
			float cos2 = (float)Math.cos(moveAngle2 - 1.9);
			lookTarget.set((cos2 + sin2) * 40.0F, (-sin2 + cos2) * 40.0F, 0.0F);
			cameraTransform.lookAt(box2Node.getPosition());
			cameraTransform.lookAt(lookTarget);
			// A roll about Z is combined with the look-at orientation; it starts at 2.0943952 rad
			// (120 degrees) and unwinds at the camera's orbit rate.
			rotationMatrix.setAxisAngle(axisZ, -0.0006544985F * (t - start) + 2.0943952F);
			rotationMatrix.multiply(cameraTransform.getOrientation());
			cameraTransform.setOrientation(rotationMatrix);
			float moveAngle3 = 0.0006544985F * (t - start);
			float sin3 = (float)Math.sin(moveAngle3);
			float cos3 = (float)Math.cos(moveAngle3);
			// This uses the same angle as the first position, so only the height changes: the
			// orientation is derived with the camera at z = 0, then the camera is lifted to z =
			// 15.
			cameraTransform.setPositionXYZ((cos3 + sin3) * 63.0F, (-sin3 + cos3) * 63.0F, 15.0F);
			screen.commitMask();
			renderer.renderer.render(renderer.scene);
			spinAngle += 0.085F;
			driftAngle += 0.035F;
			wobbleAngle += 0.043F;
			// The overlay is drawn after rendering and before the fade, so the fade covers it too.
			blitter.drawSpriteAdditive(2, 2, textureTransparent);
			// Grey falls by 0.1275 per ms, from 255 at start to 0 at 2000 ms; at 1000 ms, (int)
			// 127.5 is 127, giving 128, packed as 0x808080.
			int fade = Math.max(0, Math.min(255, 255 - (int)((t - start) * 0.1275F)));
			applyFade((fade << 16) + (fade << 8) + fade);
			frameCount++;
			host.repaintNow();
		}

		// The middle phase draws the same frame without any fade.
		while (t < outroStartTime)
		{
			rotationMatrix.setAxisAngle(axisY, spinAngle);
			axisMatrix.setAxisAngle(axisX, spinAngle);
			rotationMatrix.multiply(axisMatrix);
			starLowNode.setOrientation(rotationMatrix);
			rotationMatrix.setAxisAngle(axisY, -spinAngle);
			axisMatrix.setAxisAngle(axisX, -spinAngle);
			rotationMatrix.multiply(axisMatrix);
			starHighNode.setOrientation(rotationMatrix);
			float moveAngle = 0.0006544985F * (t - start);
			float sin = (float)Math.sin(moveAngle);
			float cos = (float)Math.cos(moveAngle);
			cameraTransform.setPositionXYZ((cos + sin) * 63.0F, (-sin + cos) * 63.0F, 0.0F);
			float moveAngle2 = 0.0010471976F * (t - start);
			float sin2 = (float)Math.sin(moveAngle2 - 1.9);
			float cos2 = (float)Math.cos(moveAngle2 - 1.9);
			lookTarget.set((cos2 + sin2) * 40.0F, (-sin2 + cos2) * 40.0F, 0.0F);
			cameraTransform.lookAt(box2Node.getPosition());
			cameraTransform.lookAt(lookTarget);
			rotationMatrix.setAxisAngle(axisZ, -0.0006544985F * (t - start) + 2.0943952F);
			rotationMatrix.multiply(cameraTransform.getOrientation());
			cameraTransform.setOrientation(rotationMatrix);
			float moveAngle3 = 0.0006544985F * (t - start);
			float sin3 = (float)Math.sin(moveAngle3);
			float cos3 = (float)Math.cos(moveAngle3);
			cameraTransform.setPositionXYZ((cos3 + sin3) * 63.0F, (-sin3 + cos3) * 63.0F, 15.0F);
			screen.commitMask();
			renderer.renderer.render(renderer.scene);
			spinAngle += 0.085F;
			driftAngle += 0.035F;
			wobbleAngle += 0.043F;
			blitter.drawSpriteAdditive(2, 2, textureTransparent);
			frameCount++;
			host.repaintNow();
			frameTimeBefore = lastFrameTime;
			lastFrameTime = t;
			// The clock is read after the frame is shown, so t becomes the timestamp of the next
			// frame.
			t = System.currentTimeMillis();

			// clock did not advance: step forward by the previous frame time
			if (t == lastFrameTime)
				t += lastFrameTime - frameTimeBefore;
		}

		while (t < outroStartTime + 2000L)
		{
			rotationMatrix.setAxisAngle(axisY, spinAngle);
			axisMatrix.setAxisAngle(axisX, spinAngle);
			rotationMatrix.multiply(axisMatrix);
			starLowNode.setOrientation(rotationMatrix);
			rotationMatrix.setAxisAngle(axisY, -spinAngle);
			axisMatrix.setAxisAngle(axisX, -spinAngle);
			rotationMatrix.multiply(axisMatrix);
			starHighNode.setOrientation(rotationMatrix);
			float moveAngle = 0.0006544985F * (t - start);
			float sin = (float)Math.sin(moveAngle);
			float cos = (float)Math.cos(moveAngle);
			cameraTransform.setPositionXYZ((cos + sin) * 63.0F, (-sin + cos) * 63.0F, 0.0F);
			float moveAngle2 = 0.0010471976F * (t - start);
			float sin2 = (float)Math.sin(moveAngle2 - 1.9);
			float cos2 = (float)Math.cos(moveAngle2 - 1.9);
			lookTarget.set((cos2 + sin2) * 40.0F, (-sin2 + cos2) * 40.0F, 0.0F);
			cameraTransform.lookAt(box2Node.getPosition());
			cameraTransform.lookAt(lookTarget);
			rotationMatrix.setAxisAngle(axisZ, -0.0006544985F * (t - start) + 2.0943952F);
			rotationMatrix.multiply(cameraTransform.getOrientation());
			cameraTransform.setOrientation(rotationMatrix);
			moveAngle = 0.0006544985F * (t - start);
			sin = (float)Math.sin(moveAngle);
			cos = (float)Math.cos(moveAngle);
			cameraTransform.setPositionXYZ((cos + sin) * 63.0F, (-sin + cos) * 63.0F, 15.0F);
			screen.commitMask();
			renderer.renderer.render(renderer.scene);
			spinAngle += 0.085F;
			driftAngle += 0.035F;
			wobbleAngle += 0.043F;
			blitter.drawSpriteAdditive(2, 2, textureTransparent);
			// This mirrors the fade-in: grey rises from 0 at 24000 ms to 255 at 26000 ms, washing
			// the frame toward white.
			int fade = Math.max(0, Math.min(255, (int)((t - outroStartTime) * 0.1275F)));
			applyFade((fade << 16) + (fade << 8) + fade);
			frameCount++;
			host.repaintNow();
			// This phase applies no stall correction; t is just the fresh clock reading.
			t = System.currentTimeMillis();
		}
	}

	public void start()
	{
		// A thread is made only when none is recorded, so repeated start calls do not launch a
		// second frame loop; stop clears the field so a later start can create a new one.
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
			thread.stop();
			thread = null;
		}
	}

	/**
	 * Returning true tells AWT that this observer still wants further updates for the image.
	 */
	public synchronized boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
	{
		return true;
	}

	public void update(Graphics g)
	{
		paint(g);
	}

	private void flushDisplay()
	{
		host.repaintNow();
	}

	public void paint(Graphics g)
	{
		// A null Graphics is ignored; otherwise painting is handed to the host's repaintNow, the
		// same call each frame makes.
		if (g == null)
			return;
		else
			host.repaintNow();
	}

	private Image loadImage(String s)
	{
		return host.loadImage(s);
	}

}
