/*
 * Adds a light's contribution to the three per-vertex colour accumulators that SceneNode shares,
 * one face at a time. For each vertex, processFace takes the vector from the vertex position to
 * offset and uses it only when it lies on the normal's side and within maxRange. It then scales
 * color by the dot product and a smoothstep falloff and adds the result to that vertex's
 * accumulator.
 */
package loop6;

import loop4.Vector3;

public class AttenuationShader extends SceneNode {
  private Vector3 scratchVector;
  private float minRange, maxRange;
  private float maxRangeSq;
  private float scale;
  private float invRange;

  public AttenuationShader() {
    setRange(5, 250);
    scratchVector = new Vector3();
  }
  
  /**
   * Precomputes the squared range and both reciprocals, so processFace does no division per
   * vertex. With the defaults 5 and 250, maxRangeSq is 62500, scale is 2/245 and invRange is
   * 1/(62500 - 25) = 1/62475.
   */
  public void setRange(float minRange, float maxRange) {
    this.minRange = minRange;
    this.maxRange = maxRange;
    this.maxRangeSq = maxRange * maxRange;
    this.scale = 2 / (maxRange - minRange);
    this.invRange = 1 / (maxRangeSq - (minRange * minRange));
  }

  public void processFace(loop6.Face f) {
    float lengthSq, illumination;

    scratchVector.set(offset);
    scratchVector.subtract(f.vertices[0].objectPosition);
    illumination = scratchVector.dot(f.vertexData[0].normal);
    
    // Only a positive dot product with the vertex normal adds light. Vertices 1 and 2
    // repeat these steps into accumulator1 and accumulator2.
    if (illumination > 0) {
      lengthSq = scratchVector.dot(scratchVector);
      
      if (lengthSq < maxRangeSq) {
        // atten is 1 at distance minRange and 0 at maxRange, and atten * atten * (3 - 2 * atten)
        // smooths that ramp. With the defaults, a vertex 125 away has lengthSq 15625, so atten is
        // 46875/62475, about 0.75, and the falloff is about 0.5625 * 1.5, or 0.84. The dot product
        // is not normalized, so it also grows with distance.
        float atten = ((maxRangeSq - lengthSq) * invRange);  
        illumination *= atten * atten * (3 - 2 * atten);
        illumination *= scale;
        SceneNode.accumulator0.x += color.x * illumination;
        SceneNode.accumulator0.y += color.y * illumination;
        SceneNode.accumulator0.z += color.z * illumination;
      }
    }


    scratchVector.set(offset);
    scratchVector.subtract(f.vertices[1].objectPosition);
    illumination = scratchVector.dot(f.vertexData[1].normal);
    
    if (illumination > 0) {
      lengthSq = scratchVector.dot(scratchVector);      
      if (lengthSq < maxRangeSq) {
        float atten = ((maxRangeSq - lengthSq) * invRange);  
        illumination *= atten * atten * (3 - 2 * atten);
        illumination *= scale;
        SceneNode.accumulator1.x += color.x * illumination;
        SceneNode.accumulator1.y += color.y * illumination;
        SceneNode.accumulator1.z += color.z * illumination;
      }
    }

  
    scratchVector.set(offset);
    scratchVector.subtract(f.vertices[2].objectPosition);
    illumination = scratchVector.dot(f.vertexData[2].normal);
    
    if (illumination > 0) {
      lengthSq = scratchVector.dot(scratchVector);
      if (lengthSq < maxRangeSq) { 
        float atten = ((maxRangeSq - lengthSq) * invRange);  
        illumination *= atten * atten * (3 - 2 * atten);
        illumination *= scale;
        SceneNode.accumulator2.x += color.x * illumination;
        SceneNode.accumulator2.y += color.y * illumination;
        SceneNode.accumulator2.z += color.z * illumination;
      }
    }
  }

}
