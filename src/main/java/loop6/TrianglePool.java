/*
 * Hands out reusable Face objects so the clipper can emit triangles without allocating.
 * addTriangle fills the next free slot and advances size. MeshNode.render resets this pool before
 * drawing its mesh.
 */
package loop6;

import loop4.Vector3;

import loop5.ObjectPool;

/**
 * This class is the triangle pool.
 */
public class TrianglePool extends ObjectPool {
	public TrianglePool(int startSize, int growSize) {
		super(startSize, growSize);
	}

	/**
	 * Supplies the item type for this pool; addTriangle casts the slots back to Face.
	 */
	public final Object createItem() {
		return new Face();
	}

	public final Face addTriangle(RenderState renderState,
	                              Vertex v1,
	                              Vertex v2,
	                              Vertex v3,
	                              VertexData attr1,
	                              VertexData attr2,
	                              VertexData attr3,
	                              Vector3 normal,
	                              int faceFlags) {
		// A full pool grows before the next slot is read.
		if (size >= capacity) grow();

		Face newFace = (Face) items[size];
		newFace.setAttributes(renderState);

		newFace.vertices[0] = v1;
		newFace.vertices[1] = v2;
		newFace.vertices[2] = v3;

		newFace.vertexData[0] = attr1;
		newFace.vertexData[1] = attr2;
		newFace.vertexData[2] = attr3;

		// The normal is copied into the face's own vector, but the vertices and attributes are
		// stored by reference.
		newFace.normal.set(normal);
		newFace.setFlags(faceFlags);
		size++;
		return newFace;
	}
}
