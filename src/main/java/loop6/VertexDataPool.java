/*
 * Copies vertex attributes into pooled VertexData objects for the clipper's output triangles,
 * reusing slots instead of allocating.
 */
package loop6;

import loop5.ObjectPool;

/**
 * This class is a version of {@link VertexPool} except it stores VertexData objects.
 */
public class VertexDataPool extends ObjectPool {
	public VertexDataPool(int startSize, int growSize) {
		super(startSize, growSize);
	}

	public final Object createItem() {
		return new VertexData();
	}

	/**
	 * Only the fields the clipper interpolates are copied; the slot's normal is left as it was.
	 */
	public final VertexData copyAttrs(VertexData source) {
		if (size >= capacity) grow();

		VertexData newAttrs = (VertexData) items[size];

		newAttrs.u = source.u;
		newAttrs.v = source.v;

		newAttrs.s = source.s;
		newAttrs.t = source.t;

		newAttrs.shade.x = source.shade.x;
		newAttrs.shade.y = source.shade.y;
		newAttrs.shade.z = source.shade.z;

		size++;
		return newAttrs;
	}
}
