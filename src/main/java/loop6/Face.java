/*
 * Represents one triangle of a mesh and passes it to the rasterizer held in RenderContext. A face
 * reads positions and depths from its three Vertex objects and keeps a unit normal for facing
 * tests. It chooses a rasterizer call from its RenderState's mode and its own flags, so
 * setAttributes must be called before draw.
 */
package loop6;

import loop4.Vector3;

import loop7.TriangleRasterizer;

/**
 * A triangle holding three vertices, their per-vertex data, a unit normal and a next link. draw
 * picks a routine from the low eight bits of the render state's mode.
 */
public class Face {
  /**
   * FLAG_NONE is zero, so every (flags & FLAG_NONE) == FLAG_NONE test in draw is true whatever the
   * flags are.
   */
  public static final int FLAG_NONE = 0x00;
  public static final int FLAG_PERSPECTIVE = 0x01;
  public static final int FLAG_AVERAGE = 0x02;
  public static final int FLAG_ADDITIVE = 0x04;
  public static final int FLAG_8 = 0x08;

  public Vertex[] vertices;
  public VertexData[] vertexData;
  public Vector3 normal;
  public Face next;
  private RenderState attributes;
  private int flags;

  public Face() {
    vertices = new Vertex[3];
    vertexData = new VertexData[3];
    normal = new Vector3();
  }

  public Face(Vertex v0, Vertex v1, Vertex v2, VertexData d0,
    VertexData d1, VertexData d2) {
    normal = new Vector3();

    vertices = new Vertex[3];
    vertices[0] = v0;
    vertices[1] = v1;
    vertices[2] = v2;

    vertexData = new VertexData[3];
    vertexData[0] = d0;
    vertexData[1] = d1;
    vertexData[2] = d2;

    computeNormal();
  }

  public final void setAttributes(RenderState r) {
    attributes = r;
  }
  
  public final void setFlags(int flags) {
    this.flags = flags;
  }
  
  public final int getFlags() {
    return flags; 
  }

  /**
   * Returns the largest depth of the three vertices, and never less than zero.
   */
  public final int getMaxDepth() {
    int maxDepth = 0;

    if (vertices[0].depth > maxDepth) maxDepth = vertices[0].depth;
    if (vertices[1].depth > maxDepth) maxDepth = vertices[1].depth;
    if (vertices[2].depth > maxDepth) maxDepth = vertices[2].depth;

    return (maxDepth);
  }

  /**
   * Unlike setNormalComponents, this applies no normalize, so the normal keeps the length of n.
   */
  public final void setNormal(Vector3 n) {
    normal.set(n);
  }

  public final void setNormalComponents(float x, float y, float z) {
    normal.set(x, y, z);
    normal.normalize();
  }

  /**
   * Returns true only when the vector from c to vertex 0 has a negative dot product with the
   * normal. A face seen exactly edge-on, with a dot product of zero, counts as not facing.
   * Example: normal (0,0,1), vertex at z 0 and c at z 5 give an offset z of -5 and a dot product
   * of -5, so the result is true.
   */
  public final boolean isFacing(Vector3 c) {
    float x, y, z;

    x = vertices[0].objectPosition.x;
    y = vertices[0].objectPosition.y;
    z = vertices[0].objectPosition.z;
    x -= c.x;
    y -= c.y;
    z -= c.z;

    if ((x * normal.x + y * normal.y + z * normal.z) >= 0) {
      return (false);
    } else {
      return (true);
    }
  }

  /**
   * Crosses (v1 - v2) with (v1 - v0), so the normal's direction depends on the vertex winding. The
   * no-argument constructor leaves the vertices null, so they must be filled in before this runs.
   * Each call allocates two vectors.
   */
  public void computeNormal() {
    Vector3 u, v;

    u = new Vector3();
    v = new Vector3();

    u.set(vertices[1].objectPosition);
    u.subtract(vertices[2].objectPosition);
    v.set(vertices[1].objectPosition);
    v.subtract(vertices[0].objectPosition);
    u.cross(v);
    normal.set(u);
    normal.normalize();
  }

  public void draw() {
    // Only the low byte of the mode selects a case, and a mode with no case, such as 2, 6 or 11,
    // draws nothing. Because the FLAG_NONE tests always match, cases 1, 4, 5 and 9 always return
    // and never fall through to the next case.
    switch (attributes.getMode() & 0xFF) {
    case 1:
      // FLAG_AVERAGE is checked first, and the blended flat path colours the face with the first
      // pixel of the color map.
      if ((flags & Face.FLAG_AVERAGE) == Face.FLAG_AVERAGE) {
        RenderContext.rasterizer.drawBlendedFlatTriangle(this,
          attributes.getColorMap().pixels[0]);
        return;
      } else if (((flags & Face.FLAG_NONE) == Face.FLAG_NONE)) {
        RenderContext.rasterizer.renderFlat(this);
        return;
      }

    case 3:
      RenderContext.rasterizer.renderOutline(this);
      return;

    case 4:
      if ((flags & Face.FLAG_NONE) == Face.FLAG_NONE) {
        RenderContext.rasterizer.renderTextured(this,
          attributes.getColorMap());
        return;
      }

    case 5:
      // Flags are tested in the order perspective, average, additive, so a face with several bits
      // set gets the first match. Average blends with MODE_SINGLE and additive with MODE_DOUBLE.
      if ((flags & Face.FLAG_PERSPECTIVE) == Face.FLAG_PERSPECTIVE) {
        RenderContext.rasterizer.renderPerspectiveTextured(this, attributes.getColorMap());
        return;
      } else if ((flags & Face.FLAG_AVERAGE) == Face.FLAG_AVERAGE) {
        RenderContext.rasterizer.drawBlendedTexturedTriangle(this,
          attributes.getColorMap(), TriangleRasterizer.MODE_SINGLE);
        return;
      } else if ((flags & Face.FLAG_ADDITIVE) == Face.FLAG_ADDITIVE) {
        RenderContext.rasterizer.drawBlendedTexturedTriangle(this,
          attributes.getColorMap(), TriangleRasterizer.MODE_DOUBLE);
        return;
      } else if ((flags & Face.FLAG_NONE) == Face.FLAG_NONE) {
        RenderContext.rasterizer.renderTextured(this,
          attributes.getColorMap());
        return;
      }

    case 7:
      RenderContext.rasterizer.renderShadedTextured(this, attributes.getColorMap());
      return;

    case 8:
      RenderContext.rasterizer.renderDualTextured(this, attributes.getColorMap(),
        attributes.getSecondaryTexture());
       return;
      
    case 9:
      // Copies s and t into u and v before texturing. These are the values written by
      // MappedFaceRenderer.projectVertices.
      for ( int i = 0; i < 3; i++ ) {
        // The copied values stay in the VertexData objects after draw returns.
        vertexData[i].u = vertexData[i].s;
        vertexData[i].v = vertexData[i].t;
      }
      
      if ((flags & Face.FLAG_NONE) == Face.FLAG_NONE) {
        RenderContext.rasterizer.renderTextured(this,
          attributes.getColorMap());
        return;
      }
      
    case 10:
      RenderContext.rasterizer.renderMappedTextured(this, attributes.getColorMap(),
        attributes.getShader());
      return;

    case 12:
      RenderContext.rasterizer.renderDualMappedTextured(this, attributes.getColorMap(),
        attributes.getShader(), attributes.getSecondaryTexture());
      return;

    // Mode 13 makes the same call as mode 12.
    case 13:
      RenderContext.rasterizer.renderDualMappedTextured(this, attributes.getColorMap(),
        attributes.getShader(), attributes.getSecondaryTexture());
    }
  }

  public void printDebug() {
    System.out.println("**FACE DATA**");
    System.out.println("Vertices:");
    vertices[0].dumpVertex();
    vertices[1].dumpVertex();
    vertices[2].dumpVertex();
    System.out.println("Vertex data:");
    vertexData[0].dump();
    vertexData[1].dump();
    vertexData[2].dump();
    System.out.println("Face normal:");
    normal.print();
  }

}
