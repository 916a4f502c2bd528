/*
 * Reads a binary triangle model from a named resource into a caller's TriMeshData. A
 * four-character tag decides whether texture coordinates and vertex normals are present, and the
 * file then gives three counts, positions, optional texture coordinates, optional vertex and face
 * normals, and per-face index triples for positions, texture coordinates and normals. The loader
 * then builds shared VertexData entries and wires each face to them; when the file has no vertex
 * normals it derives them by summing computed face normals. The constructor runs the whole load
 * and closes the stream whether it succeeds or fails.
 */
package loop6;

import java.io.DataInputStream;
import java.io.IOException;

import loop2.Renderable;

import loop3.ResourceReader;

import loop4.Vector3;

/**
 *TMDLoader
 *loads TMD0 to TMD3 models into a TriMeshData.
 */

public class TmdLoader implements Renderable {
	
	/**
	 * TMD0 has both normals and texture coordinates; the two flag bits mark what is missing, and
	 * TMD3 sets both, giving 0x3.
	 */
	private static final int NORMALS_AND_UVS = 0x0;			//TMD Version 0		vertex normal and uv data present
	private static final int NO_NORMALS = 0x1;			//flag				no vertex normal data
	private static final int NO_UVS = 0x2;			//flag				no uv data
	
	/**
	 * Holds 0 to 3 and is always tested bit by bit against NO_NORMALS and NO_UVS.
	 */
	private int format;
	private ResourceReader reader;
	
	/**
	 * Texture coordinates are read as floats and multiplied by these scales, e.g. 0.5 with scaleX
	 * 256 gives u 128.
	 */
	private int scaleX;
	private int scaleY;
	
	public TmdLoader(TriMeshData tmdData, String fileName, int scaleX, int scaleY) throws IOException {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		
		reader = new ResourceReader(Renderable.loader.getApplet(), fileName);
		
		// Only an IOException is logged and rethrown here; others, such as a bad index raising
		// ArrayIndexOutOfBoundsException, skip the message, yet finally still closes the stream.
		try {
			loadData(tmdData);
		} catch (IOException e) {
			System.out.println("TMDLoader: loadData() failed.");
			throw e;
		} finally {
			reader.getDataStream().close();
		}
	}
	
	private void loadData(TriMeshData tmdData) throws IOException {
		char[] formatChars = new char[4];
		String formatString;
		
		DataInputStream data = reader.getDataStream();
		
		// readChar takes two bytes per character, so the tag occupies the first eight bytes.
		formatChars[0] = data.readChar();
		formatChars[1] = data.readChar();
		formatChars[2] = data.readChar();
		formatChars[3] = data.readChar();
		formatString = new String (formatChars);
		
		if (formatString.compareTo("TMD0") == 0) {
			format = NORMALS_AND_UVS;
		} else if (formatString.compareTo("TMD1") == 0) {
			format = NO_NORMALS;
		} else if (formatString.compareTo("TMD2") == 0) {
			format = NO_UVS;
		} else if (formatString.compareTo("TMD3") == 0) {
			format = NO_UVS + NO_NORMALS;
		} else {
			// Any other tag stops the load before any counts are read.
			throw new IOException();
		}
		
		// uvCount is read for every format, even those without texture coordinates, because it
		// also sizes the u and v arrays and vertexData.
		tmdData.vertexCount = data.readInt();
		int uvCount = data.readInt();
		tmdData.faceCount = data.readInt();
		tmdData.vertices = new Vertex[tmdData.vertexCount];
		
		for (int i = 0; i < tmdData.vertexCount; i++) {
			tmdData.vertices[i] = new Vertex(data.readFloat(), data.readFloat(), data.readFloat());
		}
		
		int u[] = new int[uvCount];
		int v[] = new int[uvCount];
		
		if ((format & NO_UVS) != NO_UVS) {	//if textured
			for (int i = 0; i < uvCount; i++) {
				u[i] = (int) (data.readFloat() * scaleX);
				// v is truncated toward zero and then negated, e.g. 0.25 with scaleY 256 gives
				// -64.
				v[i] = ((int) (data.readFloat() * scaleY)) * -1;
			}
		}
		
		// One normal slot per vertex; without stored normals the slots start empty and are filled
		// later by summing face normals.
		Vector3 vn[] = new Vector3[tmdData.vertexCount];
		if ((format & NO_NORMALS) != NO_NORMALS) { //if has vertex normals
			for (int i = 0; i < tmdData.vertexCount; i++) {
				vn[i] = new Vector3(data.readFloat(), data.readFloat(), data.readFloat());
			}
		} else {
			for (int i = 0; i < tmdData.vertexCount; i++) {
				vn[i] = new Vector3();	//create empty vector
			}
		}
		
		//Read Tris
		tmdData.faces = new Face[tmdData.faceCount];
		// Face normals share the NO_NORMALS flag with vertex normals. They are normalized as
		// they are read.
		if ((format & NO_NORMALS) != NO_NORMALS) { // if has face normals
			// Face normals follow the vertex normals in the file and come before the index
			// triples.
			for (int i = 0; i < tmdData.faceCount; i++) {
				tmdData.faces[i] = new Face();
				Face face = tmdData.faces[i];
				
				face.normal.set(data.readFloat(), data.readFloat(), data.readFloat());
				face.normal.normalize();
			}
		} else {
			for (int i = 0; i < tmdData.faceCount; i++) {
				tmdData.faces[i] = new Face();
			}
		}
		
		int tv[] = new int[tmdData.faceCount * 3];
		
		// Index width follows the count: below 127 each index is a signed byte, below 32768 a
		// short, otherwise an int. For example 200 vertices means shorts, six bytes per face.
		if (tmdData.vertexCount < 127) {	//if faces use bytes
			for (int i = 0; i < tmdData.faceCount; i++) {
				tv[i * 3] = data.readByte();
				tv[i * 3 + 1] = data.readByte();
				tv[i * 3 + 2] = data.readByte();
			}
		} else if (tmdData.vertexCount < 32768) {	//if faces use shorts
			for (int i = 0; i < tmdData.faceCount; i++) {
				tv[i * 3] = data.readShort();
				tv[i * 3 + 1] = data.readShort();
				tv[i * 3 + 2] = data.readShort();
			}
		} else {
			for (int i = 0; i < tmdData.faceCount; i++) {	//if faces use ints
				tv[i * 3] = data.readInt();
				tv[i * 3 + 1] = data.readInt();
				tv[i * 3 + 2] = data.readInt();
			}
		}
		
		/*
		 * Set Face Vertices
		 * Iterate through tv and set Face Vertices to ref Vertex Objects
		 */
		
		for (int i = 0; i < tmdData.faceCount; i++) {
			// Indices are used straight as array positions; one outside the vertex count throws
			// ArrayIndexOutOfBoundsException.
			tmdData.faces[i].vertices[0] = tmdData.vertices[tv[i * 3]];
			tmdData.faces[i].vertices[1] = tmdData.vertices[tv[i * 3 + 1]];
			tmdData.faces[i].vertices[2] = tmdData.vertices[tv[i * 3 + 2]];
		}
		
		int tu[] = new int[tmdData.faceCount * 3];
		
		if ((format & NO_UVS) != NO_UVS) { //If format has UV map
			//read int array
			
			if (uvCount < 127) {
				for (int i = 0; i < tmdData.faceCount; i++) {
					tu[i * 3] = data.readByte();
					tu[i * 3 + 1] = data.readByte();
					tu[i * 3 + 2] = data.readByte();
				}
			} else if (uvCount < 32768) {
				for (int i = 0; i < tmdData.faceCount; i++) {
					tu[i * 3] = data.readShort();
					tu[i * 3 + 1] = data.readShort();
					tu[i * 3 + 2] = data.readShort();
				}
			} else {
				for (int i = 0; i < tmdData.faceCount; i++) {
					tu[i * 3] = data.readInt();
					tu[i * 3 + 1] = data.readInt();
					tu[i * 3 + 2] = data.readInt();
				}
			}
		}
		
		int tvn[] = new int[tmdData.faceCount * 3];
		
		if ((format & NO_NORMALS) != NO_NORMALS) { //If format has Vertex normals
			//read
			if (tmdData.vertexCount < 127) {
				for (int i = 0; i < tmdData.faceCount; i++) {
					tvn[i * 3] = data.readByte();
					tvn[i * 3 + 1] = data.readByte();
					tvn[i * 3 + 2] = data.readByte();
				}
			} else if (tmdData.vertexCount < 32768) {
				for (int i = 0; i < tmdData.faceCount; i++) {
					tvn[i * 3] = data.readShort();
					tvn[i * 3 + 1] = data.readShort();
					tvn[i * 3 + 2] = data.readShort();
				}
			} else {
				for (int i = 0; i < tmdData.faceCount; i++) {
					tvn[i * 3] = data.readInt();
					tvn[i * 3 + 1] = data.readInt();
					tvn[i * 3 + 2] = data.readInt();
				}
			}
		}
		
		/*
		 * Set VertexData Objects
		 */
		
		if (uvCount >= tmdData.vertexCount) {
			tmdData.vertexDataCount = uvCount;
			tmdData.vertexData = new VertexData[uvCount];
		} else {
			tmdData.vertexDataCount = tmdData.vertexCount;
			tmdData.vertexData = new VertexData[tmdData.vertexCount];
		}
		
		// Entries are keyed by texture-coordinate index and created by the first face that uses
		// that index, so a later face reusing the index with another normal index gets the first
		// face's normal.
		if (format == NORMALS_AND_UVS) { //there is vertex normal data and uv data
			for (int i = 0; i < tmdData.faceCount; i++) {	
				int tu1, tu2, tu3;
				tu1 = tu[i * 3];
				tu2 = tu[i * 3 + 1];
				tu3 = tu[i * 3 + 2];
				
				if (tmdData.vertexData[tu1] == null) {
					tmdData.vertexData[tu1] = new VertexData(vn[tvn[i * 3]], u[tu1], v[tu1]);
				}
				
				if (tmdData.vertexData[tu2] == null) {
					tmdData.vertexData[tu2] = new VertexData(vn[tvn[i * 3 + 1]], u[tu2], v[tu2]);
				}
				
				if (tmdData.vertexData[tu3] == null) {
					tmdData.vertexData[tu3] = new VertexData(vn[tvn[i * 3 + 2]], u[tu3], v[tu3]);
				}
				
				tmdData.faces[i].vertexData[0] = tmdData.vertexData[tu1];
				tmdData.faces[i].vertexData[1] = tmdData.vertexData[tu2];
				tmdData.faces[i].vertexData[2] = tmdData.vertexData[tu3];
			}
			
		} else if ((format & NO_NORMALS) == NO_NORMALS) { //there is no vertex Normal Data
			if ((format & NO_UVS) != NO_UVS) { // there IS uv data
				//compute face normals
				for (int i = 0; i < tmdData.faceCount; i++) {
					// Each vertex normal becomes the sum of the normals of the faces touching it,
					// then normalized; a corner shared by faces with normals (0, 0, 1) and (1, 0,
					// 0) first sums to (1, 0, 1).
					tmdData.faces[i].computeNormal();
				}
				
				for (int i = 0; i < tmdData.faceCount; i++) {
					vn[tv[i * 3]].add(tmdData.faces[i].normal);
					vn[tv[i * 3 + 1]].add(tmdData.faces[i].normal);
					vn[tv[i * 3 + 2]].add(tmdData.faces[i].normal);
				}
				
				for (int i = 0; i < tmdData.vertexCount; i++) {
					vn[i].normalize();
				}
				
				// Entries are keyed by texture-coordinate index while the normal comes from the
				// vertex index of the same corner.
				for (int i = 0; i < tmdData.faceCount; i++) {
					int tc1, tc2, tc3;
					tc1 = tu[i * 3];
					tc2 = tu[i * 3 + 1];
					tc3 = tu[i * 3 + 2];
					
					if (tmdData.vertexData[tc1] == null) {
						tmdData.vertexData[tc1] = new VertexData(vn[tv[i * 3]], u[tc1], v[tc1]);
					}
					
					if (tmdData.vertexData[tc2] == null) {
						tmdData.vertexData[tc2] = new VertexData(vn[tv[i * 3 + 1]], u[tc2], v[tc2]);
					}
					
					if (tmdData.vertexData[tc3] == null) {
						tmdData.vertexData[tc3] = new VertexData(vn[tv[i * 3 + 2]], u[tc3], v[tc3]);
					}
					
					tmdData.faces[i].vertexData[0] = tmdData.vertexData[tc1];
					tmdData.faces[i].vertexData[1] = tmdData.vertexData[tc2];
					tmdData.faces[i].vertexData[2] = tmdData.vertexData[tc3];
				}
				
			} else if ((format & NO_UVS) == NO_UVS) { // there is no uv data
				//compute face normals
				for (int i = 0; i < tmdData.faceCount; i++) {
					tmdData.faces[i].computeNormal();
				}
				
				//compile normal average
				for (int i = 0; i < tmdData.faceCount; i++) {
					vn[tv[i * 3]].add(tmdData.faces[i].normal);
					vn[tv[i * 3 + 1]].add(tmdData.faces[i].normal);
					vn[tv[i * 3 + 2]].add(tmdData.faces[i].normal);
				}
				
				for (int i = 0; i < tmdData.vertexCount; i++) {
					vn[i].normalize();
				}
				
				// Without texture coordinates entries are keyed by vertex index and get u and v of
				// 0.
				for (int i = 0; i < tmdData.faceCount; i++) {
					int tc1, tc2, tc3;
					tc1 = tv[i * 3];
					tc2 = tv[i * 3 + 1];
					tc3 = tv[i * 3 + 2];
					
					if (tmdData.vertexData[tc1] == null) {
						tmdData.vertexData[tc1] = new VertexData(vn[tv[i * 3]], 0, 0);
					}
					
					if (tmdData.vertexData[tc2] == null) {
						tmdData.vertexData[tc2] = new VertexData(vn[tv[i * 3 + 1]], 0, 0);
					}
					
					if (tmdData.vertexData[tc3] == null) {
						tmdData.vertexData[tc3] = new VertexData(vn[tv[i * 3 + 2]], 0, 0);
					}
					
					tmdData.faces[i].vertexData[0] = tmdData.vertexData[tc1];
					tmdData.faces[i].vertexData[1] = tmdData.vertexData[tc2];
					tmdData.faces[i].vertexData[2] = tmdData.vertexData[tc3];
				}
				
			}
			
		} else if (format == NO_UVS) { // there IS vertex Normal Data and no uv data
				// Here normals come from the file's normal indices instead of being derived, and
				// entries are again keyed by vertex index with zero texture coordinates.
				for (int i = 0; i < tmdData.faceCount; i++) {
					int tc1, tc2, tc3;
					tc1 = tv[i * 3];
					tc2 = tv[i * 3 + 1];
					tc3 = tv[i * 3 + 2];
					
					if (tmdData.vertexData[tc1] == null) {
						tmdData.vertexData[tc1] = new VertexData(vn[tvn[i * 3]], 0, 0);
					}
					
					if (tmdData.vertexData[tc2] == null) {
						tmdData.vertexData[tc2] = new VertexData(vn[tvn[i * 3 + 1]], 0, 0);
					}
					
					if (tmdData.vertexData[tc3] == null) {
						tmdData.vertexData[tc3] = new VertexData(vn[tvn[i * 3 + 2]], 0, 0);
					}
					
					tmdData.faces[i].vertexData[0] = tmdData.vertexData[tc1];
					tmdData.faces[i].vertexData[1] = tmdData.vertexData[tc2];
					tmdData.faces[i].vertexData[2] = tmdData.vertexData[tc3];
				}
		}
	}
}
