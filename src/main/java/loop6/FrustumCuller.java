/*
 * Classifies a mesh's bounding box against a perspective camera's view volume. The constructor
 * builds the eight corners of an axis-aligned box around the vertices once, in object space.
 * classify transforms each corner by the camera and combines six-bit outcodes. When all corners
 * lie outside one shared plane the box is OUTSIDE, when any corner lies outside some plane it is
 * PARTIAL, and otherwise it is INSIDE.
 */
package loop6;

import loop4.Vector3;

public class FrustumCuller {
  public static final int INSIDE = 0;
  public static final int PARTIAL = 1;
  public static final int OUTSIDE = 2;
  
  private Vector3[] corners;
  private Vector3 scratchVector;

  public FrustumCuller(int count, Vertex[] vertices) {
    // The bounds start at -1 and 0 rather than at the first vertex, so the box always contains the
    // box from (-1,-1,-1) to the origin. For vertices whose x lies in 2..4, the box's x range is
    // -1..4, and a count of 0 leaves just that fixed box.
    float minX = -1, minY = -1, minZ = -1;
    float maxX = 0, maxY = 0, maxZ = 0;
    
    for (int i = 0; i < count; i++) {
      if (vertices[i].objectPosition.x < minX) minX = vertices[i].objectPosition.x;
      if (vertices[i].objectPosition.x > maxX) maxX = vertices[i].objectPosition.x;
      if (vertices[i].objectPosition.y < minY) minY = vertices[i].objectPosition.y;
      if (vertices[i].objectPosition.y > maxY) maxY = vertices[i].objectPosition.y;
      if (vertices[i].objectPosition.z < minZ) minZ = vertices[i].objectPosition.z;
      if (vertices[i].objectPosition.z > maxZ) maxZ = vertices[i].objectPosition.z;
    }
    
    corners = new Vector3[8];
    corners[0] = new Vector3(minX, minY, minZ);
    corners[1] = new Vector3(maxX, minY, minZ);
    corners[2] = new Vector3(minX, maxY, minZ);
    corners[3] = new Vector3(maxX, maxY, minZ);
    corners[4] = new Vector3(minX, minY, maxZ);
    corners[5] = new Vector3(maxX, minY, maxZ);
    corners[6] = new Vector3(minX, maxY, maxZ);
    corners[7] = new Vector3(maxX, maxY, maxZ);
    scratchVector = new Vector3();
  }
  
  public int classify(PerspectiveCamera camera) {
    // andMask starts with all six bits set and keeps only the bits that every corner has, while
    // orMask gathers any bit from any corner.
    int andMask = 0x3F, orMask = 0x00;
    
    // outcode bits of each bounding-box corner against the view volume
    for (int i = 0; i < 8; i++) {
      int outCode = 0;
      scratchVector.set(corners[i]);
      scratchVector.transform(camera);
      // Bits 0x01 to 0x08 test the planes x = ±z and y = ±z. 0x10 and 0x20 test z against
      // getFarLimit and getNearOverFar.
      if (scratchVector.x > scratchVector.z) outCode += 0x01;
      if (scratchVector.x < -scratchVector.z) outCode += 0x02;
      if (scratchVector.y > scratchVector.z) outCode += 0x04;
      if (scratchVector.y < -scratchVector.z) outCode += 0x08;
      if (scratchVector.z > camera.getFarLimit()) outCode += 0x10;
      if (scratchVector.z < camera.getNearOverFar()) outCode += 0x20;
      andMask &= outCode;
      orMask |= outCode;
    }
    
    // Example: if every corner has z beyond getFarLimit, each outcode carries 0x10 and andMask
    // keeps it, so the result is OUTSIDE. If only some corners do, andMask loses the bit but
    // orMask keeps it, so the result is PARTIAL.
    if (andMask != 0) return(OUTSIDE);
    if (orMask != 0) return(PARTIAL);
    return(INSIDE);
  }
  
  public void printCorners() {
    for (int i = 0; i < 8; i++) {
      corners[i].print();
    }
  }
}
