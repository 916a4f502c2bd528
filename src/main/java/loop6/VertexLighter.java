package loop6;

/**
 * This class is used for doing vertex light calculations.
 */
public class VertexLighter extends SceneNode {
    /**
     * The light for vertex 0, 1 and 2 goes into accumulatorX, accumulatorY and accumulatorZ. The
     * floor on each dot product gives vertices turned away a small positive share instead of zero
     * or negative light.
     */
    public void processFace(Face face) {
        // For each vertex, dot the vertex normal with the light, clamp the
        // result to a small minimum, and add the light's color scaled by it
        // to that vertex's accumulator.
        float multiplier = face.vertexData[0].normal.dot(origin);
        if (multiplier < 0.00952381F)
            multiplier = 0.00952381F;

        SceneNode.accumulatorX.x += position2.x * multiplier;
        SceneNode.accumulatorX.y += position2.y * multiplier;
        SceneNode.accumulatorX.z += position2.z * multiplier;

        multiplier = face.vertexData[1].normal.dot(origin);
        if (multiplier < 0.00952381F)
            multiplier = 0.00952381F;

        SceneNode.accumulatorY.x += position2.x * multiplier;
        SceneNode.accumulatorY.y += position2.y * multiplier;
        SceneNode.accumulatorY.z += position2.z * multiplier;

        multiplier = face.vertexData[2].normal.dot(origin);
        if (multiplier < 0.00952381F)
            multiplier = 0.00952381F;

        SceneNode.accumulatorZ.x += position2.x * multiplier;
        SceneNode.accumulatorZ.y += position2.y * multiplier;
        SceneNode.accumulatorZ.z += position2.z * multiplier;
    }
}
