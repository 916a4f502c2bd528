/*
 * Builds a fixed cube mesh, 40 units on a side and centered on the object origin, from eight
 * shared corner vertices and twelve triangles, two per side. Each triangle gets three corner
 * references, three texture-coordinate entries scaled to the given buffer's width and height, and
 * a fixed axis-aligned normal. All faces then share one RenderState built from the buffer, and the
 * arrays and counts are handed to the inherited TriMeshData fields.
 */
package loop6;

import loop7.PixelBuffer;

public class CubeModel extends TriMeshData {
	
	public CubeModel (PixelBuffer buffer) {
		Vertex[] vertices = new Vertex[8];
		VertexData[] uv = new VertexData[8];
		Face[] faces = new Face[12];
		
		// Every slot is filled before use, since the face wiring below dereferences each entry.
		for (int i = 0; i < 8; i++) {
			vertices[i] = new Vertex();
			uv[i] = new VertexData();
		}
		
		for (int i = 0; i < 12; i++) {
			faces[i] = new Face();
		}
		
		// Corners 0 to 3 lie on the z = -20 plane and 4 to 7 on z = 20, each set in the same order
		// round x and y, so corner i and corner i + 4 differ only in z; for example corner 1 is
		// (-20, -20, -20) and corner 5 is (-20, -20, 20).
		vertices[0].objectPosition.set(-20.0f, 20.0f, -20.0f);
		vertices[1].objectPosition.set(-20.0f, -20.0f, -20.0f);
		vertices[2].objectPosition.set(20.0f, -20.0f, -20.0f);
		vertices[3].objectPosition.set(20.0f, 20.0f, -20.0f);
		vertices[4].objectPosition.set(-20.0f, 20.0f, 20.0f);
		vertices[5].objectPosition.set(-20.0f, -20.0f, 20.0f);
		vertices[6].objectPosition.set(20.0f, -20.0f, 20.0f);
		vertices[7].objectPosition.set(20.0f, 20.0f, 20.0f);
		
		// Both 0 to 3 and 4 to 7 hold (0,0), (width,0), (width,height), (0,height). A corner
		// belongs to three sides, so each side picks the entries that put its four corners, in
		// order round the side, on the texture's four corners.
		uv[0].u = 0;
		uv[0].v = 0;
		uv[1].u = buffer.width;
		uv[1].v = 0;
		uv[2].u = buffer.width;
		uv[2].v = buffer.height;
		uv[3].u = 0;
		uv[3].v = buffer.height;
		
		uv[4].u = 0;
		uv[4].v = 0;
		uv[5].u = buffer.width;
		uv[5].v = 0;
		uv[6].u = buffer.width;
		uv[6].v = buffer.height;
		uv[7].u = 0;
		uv[7].v = buffer.height;
		
		// Faces store references to the shared Vertex and VertexData objects, so anything later
		// written into corner 0 is seen by every face listing it. Faces 0 and 1 split the z = -20
		// side along the diagonal from corner 0 to corner 2.
		faces[0].vertices[0] = vertices[0];
		faces[0].vertices[1] = vertices[1];
		faces[0].vertices[2] = vertices[2];
		faces[0].vertexData[0] = uv[0];
		faces[0].vertexData[1] = uv[1];
		faces[0].vertexData[2] = uv[2];
		// Normals are set directly rather than derived from the corners, and both triangles of a
		// side carry the same one.
		faces[0].normal.set(0.0f, 0.0f, -1.0f);
		
		faces[1].vertices[0] = vertices[0];
		faces[1].vertices[1] = vertices[2];
		faces[1].vertices[2] = vertices[3];
		faces[1].vertexData[0] = uv[0];
		faces[1].vertexData[1] = uv[2];
		faces[1].vertexData[2] = uv[3];
		faces[1].normal.set(0.0f, 0.0f, -1.0f);
		
		// Faces 2 and 3 cover the y = 20 side, split along the diagonal from corner 0 to corner 7.
		faces[2].vertices[0] = vertices[0];
		faces[2].vertices[1] = vertices[3];
		faces[2].vertices[2] = vertices[7];
		faces[2].vertexData[0] = uv[0];
		faces[2].vertexData[1] = uv[3];
		faces[2].vertexData[2] = uv[6];
		faces[2].normal.set(0.0f, 1.0f, 0.0f);
		
		faces[3].vertices[0] = vertices[0];
		faces[3].vertices[1] = vertices[7];
		faces[3].vertices[2] = vertices[4];
		faces[3].vertexData[0] = uv[0];
		faces[3].vertexData[1] = uv[6];
		faces[3].vertexData[2] = uv[5];
		faces[3].normal.set(0.0f, 1.0f, 0.0f);
		
		faces[4].vertices[0] = vertices[2];
		faces[4].vertices[1] = vertices[6];
		faces[4].vertices[2] = vertices[7];
		faces[4].vertexData[0] = uv[1];
		faces[4].vertexData[1] = uv[6];
		faces[4].vertexData[2] = uv[7];
		faces[4].normal.set(1.0f, 0.0f, 0.0f);
		
		faces[5].vertices[0] = vertices[2];
		faces[5].vertices[1] = vertices[7];
		faces[5].vertices[2] = vertices[3];
		faces[5].vertexData[0] = uv[1];
		faces[5].vertexData[1] = uv[7];
		faces[5].vertexData[2] = uv[0];
		faces[5].normal.set(1.0f, 0.0f, 0.0f);
		
		faces[6].vertices[0] = vertices[1];
		faces[6].vertices[1] = vertices[5];
		faces[6].vertices[2] = vertices[6];
		faces[6].vertexData[0] = uv[0];
		faces[6].vertexData[1] = uv[5];
		faces[6].vertexData[2] = uv[6];
		faces[6].normal.set(0.0f, -1.0f, 0.0f);
		
		faces[7].vertices[0] = vertices[1];
		faces[7].vertices[1] = vertices[6];
		faces[7].vertices[2] = vertices[2];
		faces[7].vertexData[0] = uv[0];
		faces[7].vertexData[1] = uv[6];
		faces[7].vertexData[2] = uv[3];
		faces[7].normal.set(0.0f, -1.0f, 0.0f);
		
		faces[8].vertices[0] = vertices[0];
		faces[8].vertices[1] = vertices[4];
		faces[8].vertices[2] = vertices[5];
		faces[8].vertexData[0] = uv[0];
		faces[8].vertexData[1] = uv[7];
		faces[8].vertexData[2] = uv[6];
		faces[8].normal.set(-1.0f, 0.0f, 0.0f);
		
		faces[9].vertices[0] = vertices[0];
		faces[9].vertices[1] = vertices[5];
		faces[9].vertices[2] = vertices[1];
		faces[9].vertexData[0] = uv[0];
		faces[9].vertexData[1] = uv[6];
		faces[9].vertexData[2] = uv[1];
		faces[9].normal.set(-1.0f, 0.0f, 0.0f);
			
		faces[10].vertices[0] = vertices[4];
		faces[10].vertices[1] = vertices[7];
		faces[10].vertices[2] = vertices[6];
		faces[10].vertexData[0] = uv[4];
		faces[10].vertexData[1] = uv[7];
		faces[10].vertexData[2] = uv[6];
		faces[10].normal.set(0.0f, 0.0f, 1.0f);
		
		faces[11].vertices[0] = vertices[4];
		faces[11].vertices[1] = vertices[6];
		faces[11].vertices[2] = vertices[5];
		faces[11].vertexData[0] = uv[4];
		faces[11].vertexData[1] = uv[6];
		faces[11].vertexData[2] = uv[5];
		faces[11].normal.set(0.0f, 0.0f, 1.0f);
		
		// Counts match the array lengths: 8 corners, 8 texture entries and 12 faces.
		vertexCount = vertices.length;
		vertexDataCount = uv.length;
		faceCount = faces.length;
		
		this.vertices = vertices;
		vertexData = uv;
		this.faces = faces;

		// Every side is drawn textured with the given buffer.
		attributes = new RenderState(5, buffer, null, null, null);
		// The same RenderState object is handed to every face, so a later change to it reaches all
		// twelve.
		for (int i = 0; i < 12; i++) {
			faces[i].setAttributes(attributes);
		}
	}
}
