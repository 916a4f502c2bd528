/*
 * Hands out pooled Vertex objects: obtain grows the pool when full, copies the given vector into
 * the next item's rotatedPosition and advances size.
 */
package loop6;

import loop4.Vector3;

import loop5.ObjectPool;

/**
 *Pool of reusable Vertex objects.
 */
public class VertexPool extends ObjectPool {

	public VertexPool(int size, int grow) {
		super(size, grow);
	}

	public final Object createItem() {
		return new Vertex();
	}
	
	public final Vertex obtain(Vector3 vertex) {
		if (size >= capacity) {
			grow();
		}
		
		Vertex vertex_l = (Vertex) items[size];
		vertex_l.rotatedPosition.set(vertex);
		size++;
		
		return vertex_l;
	}

}
