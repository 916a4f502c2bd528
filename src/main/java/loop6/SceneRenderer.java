package loop6;

import loop4.Camera;
import loop4.Vector3;

public class SceneRenderer {
	
	/**
	 * This is the capacity of the face pool, which is cleared each frame.
	 */
	public static final int MAX_ITEMS = 5000;
	
	private int viewportX, viewportY;
	private int width, height;
	
	private float aspectRatio;
	
	private Dimensions config;
	
	private FaceBuffer pool;
	private PerspectiveCamera buffer;
	private Face[] bucketsA, bucketsB, bucketsC; 
	
	private Vector3 cameraTransform;
	private Camera cameraMatrix;
	
	public static TriangleClipper cache;
	public static SceneRenderer current;
	public static PerspectiveCamera activeBuffer;
	
	SceneRenderer(int viewportX, int viewportY, int width, int height, Dimensions dimensions) {
		this.viewportX = viewportX;
		this.viewportY = viewportY;
		this.width = width;
		this.height = height;
		
		config = dimensions;
		aspectRatio = ((float) width / (float) height);
		
		pool = new FaceBuffer(MAX_ITEMS);
		buffer = new PerspectiveCamera(config.getDepth(), config.getWidth(), config.getHeight(), aspectRatio);
		activeBuffer = buffer;
		
		cache = new TriangleClipper();
		
		bucketsA = new Face[256];
		bucketsB = new Face[256];
		bucketsC = new Face[256];
		
		cameraTransform = new Vector3();
		cameraMatrix = new Camera();
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public final FaceBuffer getPool() {
		return pool;
	}
	
	/**
	 * Each frame clears the pool, rebuilds the camera from config, lets the node graph queue
	 * faces, then draws them sorted. current and activeBuffer are set before object.render so
	 * nodes can reach this renderer.
	 */
	public void render(SceneNode2 object) {
		pool.clear();
		config.accumulatePosition(cameraTransform);
		cameraTransform.negate();
		config.accumulateOrientation(cameraMatrix);
		cameraMatrix.invert();
		cameraTransform.transform(cameraMatrix);
		RenderContext.platform.flush();
		current = this;
		activeBuffer = buffer;
		
		object.render(cameraTransform, cameraMatrix);
		drawSorted();
	}
	
	void drawSorted() {
		if (pool.getCount() == 0) {
			return;
		}
		
		pool.relinkFaces();
		Face sorted = radixSort(pool.getFaces()[0], 16);
		
		// Faces are drawn in ascending getMaxDepth order. The loop assumes the sorted list
		// holds pool.getCount() faces.
		for (int i = 0; i < pool.getCount(); i++) {
			sorted.draw();
			sorted = sorted.next;
		}
		
		RenderContext.platform.present();
	}

	/**
	 * This is a stable least-significant-byte radix sort on a linked list, 8 bits per pass, using
	 * only the low keyWidth bits. bucketsC tracks each bucket's tail, so appends keep input order.
	 * Example: 0x0102 and 0x0201 come out 0x0201, 0x0102 after the low byte and 0x0102, 0x0201
	 * after the high byte.
	 */
	private Face radixSort (Face head, int keyWidth) {
		for (int i = 0; i < 256; i++) {
			bucketsA[i] = null;
			bucketsC[i] = null;
		}
		
		Face[] bucketsSrc = bucketsA;
		Face[] bucketsDst = bucketsB;
		int index = 0;
		Face node = head;
		
		while (node != null) {
			index = ((node.getMaxDepth()) & 0xff);
			
			if (bucketsC[index] != null) {
				bucketsC[index].next = node;
			} else {
				bucketsSrc[index] = node;
			}
			
			bucketsC[index] = node;
			node = node.next;
			// The link is cut only after advancing node, or the walk would stop early.
			bucketsC[index].next = null;
		}
		
		// With keyWidth 16 there is one extra pass, from bucketsA into bucketsB.
		for (int node_l = 8; node_l < keyWidth; node_l += 8) {
			for (int i = 0; i < 256; i++) {
				bucketsB[i] = null;
				bucketsC[i] = null;
			}
			
			for (int i = 0; i < 256; i++) {
				for (node = bucketsSrc[i]; node != null; ) {
					index = ((node.getMaxDepth() >> node_l) & 0xff);
					
					if (bucketsC[index] != null) {
						bucketsC[index].next = node;
					} else {
						bucketsDst[index] = node;
					}
					
					bucketsC[index] = node;
					node = node.next;
					bucketsC[index].next = null;
				}
			}
			
			Face[] swap = bucketsSrc;
			bucketsSrc = bucketsDst;
			bucketsDst = swap;
		}
		
		//join all bucket lists into one list
		Face tail = null;
		
		for (int i = 0; i < 256; i++) {
			for (node = bucketsSrc[i]; node != null; ) {
				if (tail != null) {
					tail.next = node;
				} else {
					head = node;
				}
				tail = node;
				node = node.next;
			}
		}
		
		// This ends the list. tail is set because drawSorted returns early on an empty pool.
		tail.next = null;
		return head;
	}

}
