package loop6;

import loop4.Camera;
import loop4.Vector3;

public class SceneRenderer {
	
	/**
	 * This is the capacity of the face buffer, which is cleared each frame.
	 */
	public static final int MAX_ITEMS = 5000;
	
	private int viewportX, viewportY;
	private int width, height;
	
	private float aspectRatio;
	
	private Dimensions cameraNode;
	
	private FaceBuffer faceBuffer;
	private PerspectiveCamera camera;
	private Face[] bucketsA, bucketsB, bucketTails; 
	
	private Vector3 cameraPosition;
	private Camera cameraOrientation;
	
	public static TriangleClipper clipper;
	public static SceneRenderer current;
	public static PerspectiveCamera activeCamera;
	
	SceneRenderer(int viewportX, int viewportY, int width, int height, Dimensions dimensions) {
		this.viewportX = viewportX;
		this.viewportY = viewportY;
		this.width = width;
		this.height = height;
		
		cameraNode = dimensions;
		aspectRatio = ((float) width / (float) height);
		
		faceBuffer = new FaceBuffer(MAX_ITEMS);
		camera = new PerspectiveCamera(cameraNode.getFieldOfView(), cameraNode.getNearClip(), cameraNode.getFarClip(), aspectRatio);
		activeCamera = camera;
		
		clipper = new TriangleClipper();
		
		bucketsA = new Face[256];
		bucketsB = new Face[256];
		bucketTails = new Face[256];
		
		cameraPosition = new Vector3();
		cameraOrientation = new Camera();
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public final FaceBuffer getFaceBuffer() {
		return faceBuffer;
	}
	
	/**
	 * Each frame clears the face buffer, rebuilds the camera from cameraNode, lets the node graph queue
	 * faces, then draws them sorted. current and activeCamera are set before object.render so
	 * nodes can reach this renderer.
	 */
	public void render(Transformable object) {
		faceBuffer.clear();
		cameraNode.accumulatePosition(cameraPosition);
		cameraPosition.negate();
		cameraNode.accumulateOrientation(cameraOrientation);
		cameraOrientation.invert();
		cameraPosition.transform(cameraOrientation);
		RenderContext.rasterizer.flush();
		current = this;
		activeCamera = camera;
		
		object.render(cameraPosition, cameraOrientation);
		drawSorted();
	}
	
	void drawSorted() {
		if (faceBuffer.getCount() == 0) {
			return;
		}
		
		faceBuffer.relinkFaces();
		Face sorted = radixSort(faceBuffer.getFaces()[0], 16);
		
		// Faces are drawn in ascending getMaxDepth order. The loop assumes the sorted list
		// holds faceBuffer.getCount() faces.
		for (int i = 0; i < faceBuffer.getCount(); i++) {
			sorted.draw();
			sorted = sorted.next;
		}
		
		RenderContext.rasterizer.present();
	}

	/**
	 * This is a stable least-significant-byte radix sort on a linked list, 8 bits per pass, using
	 * only the low keyWidth bits. bucketTails tracks each bucket's tail, so appends keep input order.
	 * Example: 0x0102 and 0x0201 come out 0x0201, 0x0102 after the low byte and 0x0102, 0x0201
	 * after the high byte.
	 */
	private Face radixSort (Face head, int keyWidth) {
		for (int i = 0; i < 256; i++) {
			bucketsA[i] = null;
			bucketTails[i] = null;
		}
		
		Face[] bucketsSrc = bucketsA;
		Face[] bucketsDst = bucketsB;
		int index = 0;
		Face node = head;
		
		while (node != null) {
			index = ((node.getMaxDepth()) & 0xff);
			
			if (bucketTails[index] != null) {
				bucketTails[index].next = node;
			} else {
				bucketsSrc[index] = node;
			}
			
			bucketTails[index] = node;
			node = node.next;
			// The link is cut only after advancing node, or the walk would stop early.
			bucketTails[index].next = null;
		}
		
		// With keyWidth 16 there is one extra pass, from bucketsA into bucketsB.
		for (int shift = 8; shift < keyWidth; shift += 8) {
			for (int i = 0; i < 256; i++) {
				bucketsB[i] = null;
				bucketTails[i] = null;
			}
			
			for (int i = 0; i < 256; i++) {
				for (node = bucketsSrc[i]; node != null; ) {
					index = ((node.getMaxDepth() >> shift) & 0xff);
					
					if (bucketTails[index] != null) {
						bucketTails[index].next = node;
					} else {
						bucketsDst[index] = node;
					}
					
					bucketTails[index] = node;
					node = node.next;
					bucketTails[index].next = null;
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
		
		// This ends the list. tail is set because drawSorted returns early on an empty face buffer.
		tail.next = null;
		return head;
	}

}
