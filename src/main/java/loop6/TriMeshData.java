/*
 * Holds a mesh's vertices, per-vertex data and faces together with their counts, plus the
 * RenderState its faces draw with. The path constructor passes itself to TmdLoader to load the
 * file at path. It then builds one RenderState and gives it and faceFlags to each of the first
 * faceCount faces. The mode and texture getters read through that RenderState.
 */
package loop6;

import java.io.IOException;

import loop7.EmbossMap;
import loop7.PixelBuffer;
import loop7.ShadeRamp;

public class TriMeshData {
  public int vertexCount;
  public int vertexDataCount;
  public int faceCount;
  public Vertex[] vertices;
  public VertexData[] vertexData;
  public Face[] faces;
  protected RenderState attributes;

  public TriMeshData() {}

  /**
   * Counts come from the array lengths, here and in the setters below. attributes stays null
   * here, so the attribute getters need the path constructor.
   */
  public TriMeshData(Vertex[] v, VertexData[] vd, Face[] f) {
    vertexCount = v.length;
    vertexDataCount = vd.length;
    faceCount = f.length;
    vertices = v;
    vertexData = vd;
    faces = f;
  }

  public TriMeshData(String path, int mode, PixelBuffer texture,
    PixelBuffer secondaryTexture, EmbossMap shader, ShadeRamp shadeRamp,
    int faceFlags) {
    // A null texture passes a width and height of 0 to the loader; otherwise the loader gets the
    // texture's size.
    if (texture == null) {
      try {
        new TmdLoader(this, path, 0, 0);
      } catch (IOException e) {
        // A failed load is only reported and construction goes on. If the load left faceCount at
        // 0, no face gets attributes or flags.
        System.out.println("TriMeshData: not able to get 3d-data from .TMD file");
      }
    } else {
      try {
        new TmdLoader(this, path, texture.width, texture.height);
      } catch (IOException e) {
        System.out.println("TriMeshData: not able to get 3d-data from .TMD file");
      }
    }

    attributes = new RenderState(mode, texture, secondaryTexture, shader, shadeRamp);

    // Every face shares the one RenderState and gets the same flags.
    for (int i = 0; i < faceCount; i++) {
      faces[i].setAttributes(attributes);
      faces[i].setFlags(faceFlags);
    }
  }

  public final int getMode() {
    return (attributes.getMode());
  }

  public final PixelBuffer getTexture() {
    return (attributes.getColorMap());
  }

  public final PixelBuffer getSecondaryTexture() {
    return (attributes.getSecondaryTexture());
  }

  public final EmbossMap getShader() {
    return (attributes.getShader());
  }

  public final Vertex[] getVertices() {
    return (vertices);
  }

  public final VertexData[] getVertexData() {
    return (vertexData);
  }

  public final Face[] getFaces() {
    return (faces);
  }

  public final RenderState getAttributes() {
    return (attributes);
  }

  /**
   * Each setter takes the array's length as the count, so the count always matches the array
   * length, including any null slots.
   */
  public final void setVertices(Vertex[] v) {
    vertexCount = v.length;
    vertices = v;
  }

  public final void setVertexData(VertexData[] vd) {
    vertexDataCount = vd.length;
    vertexData = vd;
  }

  public final void setFaces(Face[] f) {
    faceCount = f.length;
    faces = f;
  }

  public void printInfo() {
    System.out.println("TriMeshData object:");
    System.out.println(" " + vertexCount + " vertices");
    System.out.println(" " + vertexDataCount + " vertex data");
    System.out.println(" " + faceCount + " faces");

    for (int i = 0; i < vertexCount; i++) {
      vertices[i].dumpVertex();
    }

    for (int i = 0; i < vertexDataCount; i++) {
      vertexData[i].dump();
    }

    for (int i = 0; i < faceCount; i++) {
      faces[i].printDebug();
    }
  }

}
