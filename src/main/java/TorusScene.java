/*
 * Plays a timed 3D sequence of about 28 seconds inside a host applet, in which the camera flies a
 * circular track through a textured two-mesh torus scene while four coloured light rings and four
 * lens sprites circle the same track. init loads all textures and meshes through the host and sets
 * up the rings and sprites. run then builds the scene graph, fixes the camera orientation and
 * loops. Each frame places the camera, rings and sprites from the time since run began, renders
 * into the shared canvas, overlays a texture additively and asks the host to repaint. The first
 * two seconds fade in from white and the last two fade out to white.
 */
import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.net.URL;

import loop2.Renderable;

import loop4.Camera;
import loop4.Vector3;

import loop6.AttenuationShader;
import loop6.TriMeshData;
import loop6.RenderContext;
import loop6.Dimensions;
import loop6.MeshNode;
import loop6.Transformable;

import loop7.PixelBuffer;
import loop7.TriangleRasterizer;
import loop7.PixelSurface;

public class TorusScene extends Applet implements Runnable, ImageObserver, Renderable
{
    /**
     * Animation thread created by start; null while none is running, which is how start avoids
     * launching a second one.
     */
    private Thread thread;

    private PixelSurface canvas;
    private TriangleRasterizer rasterizer;
    private PixelBlitter blitter;

    private PixelBuffer torusWallTexture;
    private PixelBuffer floorTexture;

    private RenderContext renderer;
    private PixelBuffer lensTexture1;
    private PixelBuffer lensTexture2;
    private PixelBuffer lensTexture3;
    private PixelBuffer transTexture;

    private SpriteBillboard lensSprite1;
    private SpriteBillboard lensSprite2;
    private SpriteBillboard lensSprite3;
    private SpriteBillboard lensSprite4;

    /**
     * Rotation about X that run combines with flipMatrix to build the fixed camera orientation.
     */
    private Camera spinMatrix;
    private Camera flipMatrix;
    private Camera auxMatrix;

    private Vector3 origin;
    private Vector3 axisX;
    private Vector3 axisY;
    private Vector3 axisZ;

    private float spinX;
    private float spinY;
    private float spinZ;

    private Dimensions camera;

    private MeshNode bundleMesh;
    private MeshNode topMesh;
    private Transformable world;

    /**
     * Starting camera position; run overwrites it with (-30, -30, 20) before handing it to the
     * camera, and each frame then places the camera on the circular track instead.
     */
    private Vector3 cameraPosition;
    private Camera cameraRotation;

    /**
     * Four attenuated light sources, each moved every frame onto the shared track 5 units above
     * the plane where its lens sprite sits.
     */
    private AttenuationShader ring1;
    private AttenuationShader ring2;
    private AttenuationShader ring3;
    private AttenuationShader ring4;

    /**
     * Zero vector given to ring1 as its offset; the other three rings get no offset.
     */
    private Vector3 ringCenter;

    private LoaderApplet host;

    private long startTime;
    private int frameCount;

    private static final float BASE_SCALE = 2.0F;
    private static final float ANGLE_STEP = 0.024543693F;
    private static final int SCREEN_WIDTH = 324;
    private static final int SCREEN_HEIGHT = 204;

    /**
     * Stores the collaborators and runs init at once, so host must already be able to load tiles
     * when this object is constructed.
     */
    public TorusScene(LoaderApplet host, PixelSurface canvas, PixelBlitter blitter, RenderContext renderer, TriangleRasterizer rasterizer, Dimensions camera) {
        this.host = host;
        this.canvas = canvas;
        this.blitter = blitter;
        this.renderer = renderer;
        this.rasterizer = rasterizer;
        this.camera = camera;
        this.init();
    }

    /**
     * Delegates to the host, so anything asking this object for its code base or document base
     * gets the host's URLs.
     */
    public URL getCodeBase() {
        return this.host.getCodeBase();
    }

    public URL getDocumentBase() {
        return this.host.getDocumentBase();
    }

    /**
     * Registers this object with the shared Renderable loader before any texture or mesh is
     * loaded, then loads everything and configures rings and sprites. All of them start at the
     * origin; run sets their positions per frame.
     */
    public void init() {
        this.frameCount = 0;
        Renderable.loader.setApplet(this);

        this.axisX = new Vector3(1.0F, 0.0F, 0.0F);
        this.axisY = new Vector3(0.0F, 1.0F, 0.0F);
        this.axisZ = new Vector3(0.0F, 0.0F, 1.0F);
        this.origin = new Vector3();
        this.spinMatrix = new Camera();
        this.flipMatrix = new Camera();
        this.auxMatrix = new Camera();

        this.cameraPosition = new Vector3(-40.0F, -40.0F, 30.0F);
        this.cameraRotation = new Camera();

        this.torusWallTexture = this.host.loadTile("data/textures/toruswall.jpg");
        this.floorTexture = this.host.loadTile("data/textures/turus_floor.jpg");

        this.lensTexture1 = this.host.loadTile("data/textures/dyn_lens.jpg");
        this.lensTexture2 = this.host.loadTile("data/textures/dyn_lens2.jpg");
        this.lensTexture3 = this.host.loadTile("data/textures/dyn_lens3.jpg");
        this.transTexture = this.host.loadTile("data/textures/torus_trans.jpg");

        // Both meshes pass the same 7 and no extra textures; the floor texture skins the bundle
        // mesh and the wall texture skins the top mesh.
        TriMeshData bundleData = new TriMeshData("data/objects/torus_bund.tmd", 7, this.floorTexture, null, null, null, 0);
        this.bundleMesh = new MeshNode(bundleData);

        TriMeshData topData = new TriMeshData("data/objects/torus_top.tmd", 7, this.torusWallTexture, null, null, null, 0);
        this.topMesh = new MeshNode(topData);

        this.ringCenter = new Vector3();
        this.ringCenter.set(0.0F, 0.0F, 0.0F);
        this.ring1 = new AttenuationShader();
        // All four rings share the range 7 to 30 and differ only in colour, and rings 3 and 4
        // share a colour as well.
        this.ring1.setRange(7.0F, 30.0F);
        this.ring1.setColor(1.0F, 1.0F, 0.0F);
        this.ring1.setOffset(this.ringCenter);
        this.ring2 = new AttenuationShader();
        this.ring2.setRange(7.0F, 30.0F);
        this.ring2.setColor(0.0F, 1.0F, 1.0F);
        this.ring3 = new AttenuationShader();
        this.ring3.setRange(7.0F, 30.0F);
        this.ring3.setColor(1.0F, 0.3F, 0.4F);
        this.ring4 = new AttenuationShader();
        this.ring4.setRange(7.0F, 30.0F);
        this.ring4.setColor(1.0F, 0.3F, 0.4F);

        // Textures are assigned in reverse: sprite 1 uses the third lens texture, sprite 2 the
        // second, and sprites 3 and 4 both use the first. All four pass the same final argument,
        // 25.
        this.lensSprite1 = new SpriteBillboard(this.lensTexture3, 0.0F, 0.0F, 0.0F, 25.0F);
        this.lensSprite2 = new SpriteBillboard(this.lensTexture2, 0.0F, 0.0F, 0.0F, 25.0F);
        this.lensSprite3 = new SpriteBillboard(this.lensTexture1, 0.0F, 0.0F, 0.0F, 25.0F);
        this.lensSprite4 = new SpriteBillboard(this.lensTexture1, 0.0F, 0.0F, 0.0F, 25.0F);
    }

    // Adds the given colour to every pixel, saturating each channel at 255.
    private void brightenPixels(int color) {
        int length = this.canvas.pixels.length;
        // Each masked channel is at most 0xFE, so a channel sum is at most 0x1FC and its overflow
        // is a single bit.
        int addend = color & 0xfefefe;

        for (int index = 0; index < length; ++index) {
            int sum = (this.canvas.pixels[index] & 0xfefefe) + addend;
            // 0x1010100 holds the three overflow bits. carry - (carry >> 8) fills an
            // overflowed channel with 0xFF and the OR saturates it. For example, blue 0xC0 + 0x80
            // = 0x140 gives carry 0x100 and blue 0xFF. Each channel's lowest bit is lost and may
            // be set by the carry below it.
            int carry = sum & 0x1010100;
            this.canvas.pixels[index] = carry - (carry >> 8) | sum;
        }
    }

    /**
     * Runs the sequence once and returns: fade-in until 2000 ms, main part until 26000 ms,
     * fade-out until 28000 ms. All three loops time their animation from start, so motion carries
     * on smoothly across phase changes. The loops never sleep, so frames come as fast as rendering
     * allows.
     */
    public void run() {
        long start = System.currentTimeMillis();
        long now = System.currentTimeMillis();

        // A fresh root is built on each run and installed in the renderer, and then rings, sprites
        // and meshes are added in that order.
        this.world = new Transformable();
        this.renderer.setScene(this.world);
        this.world.addChild(this.ring1);
        this.world.addChild(this.ring2);
        this.world.addChild(this.ring3);
        this.world.addChild(this.ring4);
        this.world.addChild(this.lensSprite1);
        this.world.addChild(this.lensSprite2);
        this.world.addChild(this.lensSprite3);
        this.world.addChild(this.lensSprite4);

        this.world.addChild(this.bundleMesh);
        this.world.addChild(this.topMesh);

        // The fixed orientation is 4.1887903 rad (240 degrees) about X, combined by multiply with
        // a half turn about Z, then copied into cameraRotation.
        this.spinMatrix.setAxisAngle(this.axisX, 4.1887903F);
        this.flipMatrix.setAxisAngle(this.axisZ, 3.1415927F);
        this.spinMatrix.multiply(this.flipMatrix);

        this.cameraRotation.set(this.spinMatrix);
        this.cameraPosition.set(-30.0F, -30.0F, 20.0F);
        this.camera.setPosition(this.cameraPosition);
        this.camera.setOrientation(this.cameraRotation);

        Vector3 lookTarget = new Vector3();
        float phase0 = 0.0F;
        float phase1 = 1.0F;
        float phase2 = 2.0F;
        float phase3 = 3.0F;
        float phase4 = 4.0F;

        // Anchor for the later phases: the main loop ends 26 s after start and the fade-out ends 2
        // s after that.
        long mainEnd = start + 26000L;

        while (now < start + 2000L) {
            // The camera moves 0.00036249147 rad per ms, about 17.3 s per lap. The point ((cos +
            // sin) * 70, (cos - sin) * 70) lies on a circle of radius 70 * sqrt 2, about 99, in
            // the z = 0 plane, because (cos + sin)^2 + (cos - sin)^2 = 2.
            float angle = 0.00036249147F * (float)(now - start);

            float sin = (float)Math.sin(angle);
            float cos = (float)Math.cos(angle);
            this.camera.setPositionXYZ((cos + sin) * 70.0F, (-sin + cos) * 70.0F, 0.0F);
            // The look target is the same circle 0.3 rad further on, so the camera faces along its
            // own path.
            float aheadSin = (float)Math.sin(angle + 0.3F);
            float aheadCos = (float)Math.cos(angle + 0.3F);
            lookTarget.set((aheadCos + aheadSin) * 70.0F, (-aheadSin + aheadCos) * 70.0F, 0.0F);
            this.camera.lookAt(this.topMesh.getPosition());
            this.camera.lookAt(lookTarget);

            // Each ring runs the same circle at its own rate, and its sprite takes the same x and
            // y, so every ring stays 5 units straight above its sprite.
            angle = 0.0007612321F * (float)(now - start);
            sin = (float)Math.sin(angle);
            cos = (float)Math.cos(angle);
            this.ring1.setPositionXYZ((cos + sin) * 70.0F, (-sin + cos) * 70.0F, 5.0F);

            this.lensSprite1.setPositionXYZ((cos + sin) * 70.0F, (-sin + cos) * 70.0F, 0.0F);

            angle = 0.0009666439F * (float)(now - start);
            sin = (float)Math.sin(angle);
            cos = (float)Math.cos(angle);
            this.ring2.setPositionXYZ((cos + sin) * 70.0F, (-sin + cos) * 70.0F, 5.0F);

            this.lensSprite2.setPositionXYZ((cos + sin) * 70.0F, (-sin + cos) * 70.0F, 0.0F);

            angle = 0.0010874744F * (float)(now - start);
            // Negating the angle reverses the direction, so ring 3 and its sprite circle against
            // the other three.
            sin = (float)Math.sin(-angle);
            cos = (float)Math.cos(-angle);
            this.ring3.setPositionXYZ((cos + sin) * 70.0F, (-sin + cos) * 70.0F, 5.0F);

            this.lensSprite3.setPositionXYZ((cos + sin) * 70.0F, (-sin + cos) * 70.0F, 0.0F);

            angle = 0.0008458135F * (float)(now - start);
            sin = (float)Math.sin(angle);
            cos = (float)Math.cos(angle);
            this.ring4.setPositionXYZ((cos + sin) * 70.0F, (-sin + cos) * 70.0F, 5.0F);

            this.lensSprite4.setPositionXYZ((cos + sin) * 70.0F, (-sin + cos) * 70.0F, 0.0F);

            // Per-frame order: prepare the canvas, render the scene, then add the overlay texture
            // at (2, 135) so it lands on top of the 3D image.
            this.canvas.commitMask();
            this.renderer.renderer.render(this.renderer.scene);
            this.blitter.drawSpriteAdditive(2, 135, this.transTexture);
            this.spinX += 0.085F;
            this.spinY += 0.035F;
            this.spinZ += 0.043F;

            // 0.1275 per ms reaches 255 at 2000 ms, so fade falls from 255 to 0 over the phase. At
            // 1000 ms, (int) 127.5 = 127 and fade = 128, which adds 0x808080 to every pixel; the
            // clamp keeps the value in 0 to 255.
            int fade = Math.max(0, Math.min(255, 255 - (int)((float)(now - start) * 0.1275F)));
            // Brightening runs after the overlay, so the whole frame, overlay included, fades in
            // from white.
            this.brightenPixels((fade << 16) + (fade << 8) + fade);
            ++this.frameCount;
            // Hands the finished frame to the host for display.
            this.host.repaintNow();
            now = System.currentTimeMillis();
        }

        // Main phase: the same animation as the fade-in, without brightening.
        while (now < mainEnd) {
            float angle = 0.00036249147F * (float)(now - start);

            float sin = (float)Math.sin(angle);
            float cos = (float)Math.cos(angle);
            this.camera.setPositionXYZ((cos + sin) * 70.0F, (-sin + cos) * 70.0F, 0.0F);
            float aheadSin = (float)Math.sin(angle + 0.3F);
            float aheadCos = (float)Math.cos(angle + 0.3F);
            lookTarget.set((aheadCos + aheadSin) * 70.0F, (-aheadSin + aheadCos) * 70.0F, 0.0F);
            this.camera.lookAt(this.topMesh.getPosition());
            this.camera.lookAt(lookTarget);

            angle = 0.0007612321F * (float)(now - start);
            sin = (float)Math.sin(angle);
            cos = (float)Math.cos(angle);
            this.ring1.setPositionXYZ((cos + sin) * 70.0F, (-sin + cos) * 70.0F, 5.0F);

            this.lensSprite1.setPositionXYZ((cos + sin) * 70.0F, (-sin + cos) * 70.0F, 0.0F);

            angle = 0.0009666439F * (float)(now - start);
            sin = (float)Math.sin(angle);
            cos = (float)Math.cos(angle);
            this.ring2.setPositionXYZ((cos + sin) * 70.0F, (-sin + cos) * 70.0F, 5.0F);

            this.lensSprite2.setPositionXYZ((cos + sin) * 70.0F, (-sin + cos) * 70.0F, 0.0F);

            angle = 0.0010874744F * (float)(now - start);
            sin = (float)Math.sin(-angle);
            cos = (float)Math.cos(-angle);
            this.ring3.setPositionXYZ((cos + sin) * 70.0F, (-sin + cos) * 70.0F, 5.0F);

            this.lensSprite3.setPositionXYZ((cos + sin) * 70.0F, (-sin + cos) * 70.0F, 0.0F);

            angle = 0.0008458135F * (float)(now - start);
            sin = (float)Math.sin(angle);
            cos = (float)Math.cos(angle);
            this.ring4.setPositionXYZ((cos + sin) * 70.0F, (-sin + cos) * 70.0F, 5.0F);

            this.lensSprite4.setPositionXYZ((cos + sin) * 70.0F, (-sin + cos) * 70.0F, 0.0F);

            this.canvas.commitMask();
            this.renderer.renderer.render(this.renderer.scene);
            this.blitter.drawSpriteAdditive(2, 135, this.transTexture);
            this.spinX += 0.085F;
            this.spinY += 0.035F;
            this.spinZ += 0.043F;
            this.frameCount++;
            this.host.repaintNow();
            now = System.currentTimeMillis();
        }

        // Fade-out phase, lasting 2000 ms past mainEnd.
        while (now < mainEnd + 2000L) {
            float angle = 0.00036249147F * (float)(now - start);

            float sin = (float)Math.sin(angle);
            float cos = (float)Math.cos(angle);
            this.camera.setPositionXYZ((cos + sin) * 70.0F, (-sin + cos) * 70.0F, 0.0F);
            float aheadSin = (float)Math.sin(angle + 0.3F);
            float aheadCos = (float)Math.cos(angle + 0.3F);
            lookTarget.set((aheadCos + aheadSin) * 70.0F, (-aheadSin + aheadCos) * 70.0F, 0.0F);
            this.camera.lookAt(this.topMesh.getPosition());
            this.camera.lookAt(lookTarget);

            angle = 0.0007612321F * (float)(now - start);
            sin = (float)Math.sin(angle);
            cos = (float)Math.cos(angle);
            this.ring1.setPositionXYZ((cos + sin) * 70.0F, (-sin + cos) * 70.0F, 5.0F);

            this.lensSprite1.setPositionXYZ((cos + sin) * 70.0F, (-sin + cos) * 70.0F, 0.0F);

            angle = 0.0009666439F * (float)(now - start);
            sin = (float)Math.sin(angle);
            cos = (float)Math.cos(angle);
            this.ring2.setPositionXYZ((cos + sin) * 70.0F, (-sin + cos) * 70.0F, 5.0F);

            this.lensSprite2.setPositionXYZ((cos + sin) * 70.0F, (-sin + cos) * 70.0F, 0.0F);

            angle = 0.0010874744F * (float)(now - start);
            sin = (float)Math.sin(-angle);
            cos = (float)Math.cos(-angle);
            this.ring3.setPositionXYZ((cos + sin) * 70.0F, (-sin + cos) * 70.0F, 5.0F);

            this.lensSprite3.setPositionXYZ((cos + sin) * 70.0F, (-sin + cos) * 70.0F, 0.0F);

            angle = 0.0008458135F * (float)(now - start);
            sin = (float)Math.sin(angle);
            cos = (float)Math.cos(angle);
            this.ring4.setPositionXYZ((cos + sin) * 70.0F, (-sin + cos) * 70.0F, 5.0F);

            this.lensSprite4.setPositionXYZ((cos + sin) * 70.0F, (-sin + cos) * 70.0F, 0.0F);

            this.canvas.commitMask();
            this.renderer.renderer.render(this.renderer.scene);
            this.blitter.drawSpriteAdditive(2, 135, this.transTexture);
            this.spinX += 0.085F;
            this.spinY += 0.035F;
            this.spinZ += 0.043F;
            // fade counts up from mainEnd instead: 1000 ms in it is 127, and at 2000 ms it reaches
            // 255, so the frame washes out to white.
            int fade = Math.max(0, Math.min(255, (int)((float)(now - mainEnd) * 0.1275F)));
            this.brightenPixels((fade << 16) + (fade << 8) + fade);
            ++this.frameCount;
            this.host.repaintNow();
            now = System.currentTimeMillis();
        }

    }

    /**
     * Starts the animation thread only when none is running, so repeated calls don't launch a
     * second run.
     */
    public void start() {
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }

    }

    /**
     * Halts the thread and clears the field so a later start makes a new one, and that run
     * rebuilds the scene graph from scratch.
     */
    public void stop() {
        if (this.thread != null) {
            this.thread.stop();
            this.thread = null;
        }

    }

    /**
     * Returning true tells the image producer that this observer still wants further updates.
     */
    public synchronized boolean imageUpdate(Image image, int infoflags, int x, int y, int width, int height) {
        return true;
    }

    /**
     * Skips AWT's default background clear and goes straight to paint.
     */
    public void update(Graphics graphics) {
        this.paint(graphics);
    }

    private void refreshHost() {
        this.host.repaintNow();
    }

    /**
     * Draws nothing itself: a null graphics is ignored, and otherwise the host is asked to
     * repaint.
     */
    public void paint(Graphics graphics) {
        if (graphics == null) {
            return;
        }

        this.host.repaintNow();
    }

    private Image loadImage(String path) {
        return this.host.loadImage(path);
    }
}
