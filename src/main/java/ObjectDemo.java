/*
 * Renders a 3D scene in three timed loops: a 2-second fade from white, a main pass until 30
 * seconds after start, and a 2-second fade to white. objectB is attached under objectA, which
 * becomes the scene root of the shared RenderContext, and each frame tumbles objectB, moves the
 * camera around the origin and aims it there, renders, adds an overlay tile at (2, 2), and asks
 * the host to repaint. init, called from the constructor, registers this applet with the shared
 * loader, then loads the textures, light and bump maps and the two mesh files.
 */
import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.net.URL;

import loop2.Renderable;

import loop4.Camera;
import loop4.Vector3;

import loop6.Dimensions;
import loop6.MappedFaceRenderer;
import loop6.MeshNode;
import loop6.RenderContext;
import loop6.TriMeshData;

import loop7.EmbossMap;
import loop7.PixelBuffer;
import loop7.PixelSurface;
import loop7.TriangleRasterizer;

public class ObjectDemo extends Applet
 implements Runnable, ImageObserver, Renderable {
    private Thread thread;
    private PixelSurface screen;
    private TriangleRasterizer rasterizer;
    private PixelBlitter blitter;
    private PixelBuffer lightMap1;
    private PixelBuffer lightMap2;
    private PixelBuffer texture2;
    private PixelBuffer transTexture;
    private EmbossMap bumpMap1;
    private EmbossMap bumpMap2;
    private RenderContext renderer;
    /**
     * Scratch rotations rebuilt and combined every frame.
     */
    private Camera rotA;
    private Camera rotB;
    private Camera rotC;
    private Vector3 scratch;
    private Vector3 axisX;
    private Vector3 axisY;
    private Vector3 axisZ;
    /**
     * Tumble angles for objectB, advanced a fixed amount per frame, so the spin speed follows the
     * frame rate while the camera path follows elapsed time.
     */
    private float angleX;
    private float angleY;
    private float angleZ;
    private Dimensions camera;
    private MeshNode objectA;
    private MeshNode objectB;
    private Vector3 cameraOffset;
    private Camera orientation;
    private LoaderApplet host;
    private long startTime;
    private int frameCount;
    private static final float PAN_SCALE = 2F;
    private static final float TILT_STEP = 0.024543693F;
    private static final int WIDTH = 324;
    private static final int HEIGHT = 204;

    /**
     * Drawing objects come from the host and are shared; init runs at once, so loading happens
     * during construction.
     */
    public ObjectDemo(LoaderApplet host, PixelSurface screen, PixelBlitter blitter, RenderContext renderer,
              TriangleRasterizer rasterizer, Dimensions camera) {
        this.host = host;
        this.screen = screen;
        this.blitter = blitter;
        this.renderer = renderer;
        this.rasterizer = rasterizer;
        this.camera = camera;
        init();
    }

    public URL getCodeBase() {
        return host.getCodeBase();
    }

    public URL getDocumentBase() {
        return host.getDocumentBase();
    }

    public void init() {
        frameCount = 0;
        // Registers this applet with the loader shared through Renderable before any texture or
        // mesh is created.
        Renderable.loader.setApplet(this);
        axisX = new Vector3(1.0F, 0.0F, 0.0F);
        axisY = new Vector3(0.0F, 1.0F, 0.0F);
        axisZ = new Vector3(0.0F, 0.0F, 1.0F);
        scratch = new Vector3();
        rotA = new Camera();
        rotB = new Camera();
        rotC = new Camera();
        cameraOffset = new Vector3(0.0F, 0.0F, -20F);
        orientation = new Camera();
        lightMap1 = new PixelBuffer(host.loadImage("data/textures/r4light1.jpg"));
        lightMap2 = new PixelBuffer(host.loadImage("data/textures/r4light2.jpg"));
        texture2 = new PixelBuffer(host.loadImage("data/textures/r4texture2.jpg"));
        bumpMap1 = new EmbossMap(host.loadImage("data/textures/r4bump1.jpg"));
        bumpMap2 = new EmbossMap(host.loadImage("data/textures/r4bump2.jpg"));
        transTexture = host.loadTile("data/textures/r4trans.jpg");
        TriMeshData objectAData = new TriMeshData(
                "data/objects/rum4.tmd", 10, lightMap1, null,
                bumpMap1, null, 0);
        objectA = new MappedFaceRenderer(objectAData);
        // objectB gets both a texture and a light map, while objectA gets a light map only.
        TriMeshData objectBData = new TriMeshData(
                "data/objects/rum4-object.tmd", 13, texture2, lightMap2,
                bumpMap2, null, 0);
        objectB = new MappedFaceRenderer(objectBData);
        // Set once here; run never moves objectB.
        objectB.setPositionXYZ(20F, 10F, 30F);
    }

    // Per-channel saturating addition of the colour to every pixel.
    private void addBrightnessToBuffer(int color) {
        int count = screen.pixels.length;
        // Same carry-to-0xFF saturating add as IntroDemo.addBrightnessToBuffer.
        int masked = color & 0xfefefe;
        for (int index = 0; index < count; index++) {
            int sum = (screen.pixels[index] & 0xfefefe) + masked;
            sum |= (sum & 0x1010100) - ((sum & 0x1010100) >> 8);
            screen.pixels[index] = sum;
        }

    }

    public void run() {
        long start = System.currentTimeMillis();
        long now = System.currentTimeMillis();
        // objectA becomes the scene root, and objectB is attached beneath it. Both are rendered
        // through renderer.scene.
        renderer.setScene(objectA);
        objectA.addChild(objectB);
        // Starting camera orientation: a quarter turn about X combined with a quarter turn about
        // Z.
        rotA.setAxisAngle(axisX, 1.5707964F);
        rotB.setAxisAngle(axisZ, 1.5707964F);
        rotA.multiply(rotB);
        orientation.set(rotA);
        cameraOffset.set(0.0F, 0.0F, -10F);
        camera.setPosition(cameraOffset);
        camera.setOrientation(orientation);
        Vector3 target = new Vector3();
        target.set(0.0F, 0.0F, 0.0F);
        float phase = 4.3982296F;
        // Main pass ends 30 s after start, counting the fade-in, so the scene runs about 32 s in
        // all.
        long end = start + 30000L;
        // fade in
        for (; now < start + 2000L; now = System.currentTimeMillis()) {
            // rotB and rotC both turn about the X axis; rotA combines the Y turn with them and
            // becomes objectB's orientation.
            rotA.setAxisAngle(axisY, angleX);
            rotB.setAxisAngle(axisX, angleY);
            rotC.setAxisAngle(axisX, angleZ);
            rotB.multiply(rotC);
            rotA.multiply(rotB);
            objectB.setOrientation(rotA);
            // 0.0005235988 rad per ms is one camera circle every 12000 ms; at 3000 ms the angle is
            // π/2, giving position (60, -60, 0). The circle lies in the z = 0 plane with radius
            // 60√2, about 84.9.
            float angle = 0.0005235988F * (float)(now - start);
            float sin = (float)Math.sin(angle);
            float cos = (float)Math.cos(angle);
            camera.setPositionXYZ((sin + cos) * 60F, (-sin + cos) * 60F, 0.0F);
            camera.lookAt(target);
            camera.lookAt(target);
            // Frame order: prepare the screen, render the scene, add the overlay, then any fade,
            // then repaint.
            screen.commitMask();
            renderer.renderer.render(renderer.scene);
            blitter.drawSpriteAdditive(2, 2, transTexture);
            angleX += 0.085F;
            angleY += 0.035F;
            angleZ += 0.043F;
            // 0.1275 is 255 / 2000, so the added white drops from 255 to 0 over the fade; at 1000
            // ms it is 128.
            int level = 255 - (int)((float)(now - start) * 0.1275F);
            level = Math.max(0, Math.min(255, level));
            addBrightnessToBuffer((level << 16) + (level << 8) + level);
            frameCount++;
            host.repaintNow();
        }

        for (; now < end; now = System.currentTimeMillis()) {
            rotA.setAxisAngle(axisY, angleX);
            rotB.setAxisAngle(axisX, angleY);
            rotC.setAxisAngle(axisX, angleZ);
            rotB.multiply(rotC);
            rotA.multiply(rotB);
            objectB.setOrientation(rotA);
            float angle = 0.0005235988F * (float)(now - start);
            float sin = (float)Math.sin(angle);
            float cos = (float)Math.cos(angle);
            camera.setPositionXYZ((sin + cos) * 60F, (-sin + cos) * 60F, 0.0F);
            camera.lookAt(target);
            camera.lookAt(target);
            screen.commitMask();
            renderer.renderer.render(renderer.scene);
            blitter.drawSpriteAdditive(2, 2, transTexture);
            angleX += 0.085F;
            angleY += 0.035F;
            angleZ += 0.043F;
            frameCount++;
            host.repaintNow();
        }

        // fade out to white
        for (; now < end + 2000L; now = System.currentTimeMillis()) {
            rotA.setAxisAngle(axisY, angleX);
            rotB.setAxisAngle(axisX, angleY);
            rotC.setAxisAngle(axisX, angleZ);
            rotB.multiply(rotC);
            rotA.multiply(rotB);
            objectB.setOrientation(rotA);
            float angle = 0.0005235988F * (float)(now - start);
            float sin = (float)Math.sin(angle);
            float cos = (float)Math.cos(angle);
            camera.setPositionXYZ((sin + cos) * 60F, (-sin + cos) * 60F, 0.0F);
            camera.lookAt(target);
            camera.lookAt(target);
            screen.commitMask();
            renderer.renderer.render(renderer.scene);
            blitter.drawSpriteAdditive(2, 2, transTexture);
            angleX += 0.085F;
            angleY += 0.035F;
            angleZ += 0.043F;
            // Measured from end, so the added white rises from 0 at 30 s to 255 at 32 s.
            int level = (int)((float)(now - end) * 0.1275F);
            level = Math.max(0, Math.min(255, level));
            addBrightnessToBuffer((level << 16) + (level << 8) + level);
            frameCount++;
            host.repaintNow();
        }

    }

    /**
     * Creates at most one worker thread running run.
     */
    public void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Stops the worker and clears the field so start can create a new one.
     */
    public void stop() {
        if (thread != null) {
            thread.stop();
            thread = null;
        }
    }

    /**
     * Returning true tells the AWT image loader that more updates are wanted.
     */
    public synchronized boolean imageUpdate(Image image, int infoflags, int x, int y,
                                                 int width, int height) {
        return true;
    }

    public void update(Graphics g) {
        paint(g);
    }

    private void flush() {
        host.repaintNow();
    }

    /**
     * Ignores g and asks the host to repaint.
     */
    public void paint(Graphics g) {
        if (g == null) {
            return;
        } else {
            host.repaintNow();
            return;
        }
    }

    private Image loadImage(String s) {
        return host.loadImage(s);
    }
}
