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
        float multiplier = face.vertexAttrs[0].position.dot(origin);
        if (multiplier < 0.00952381F)
            multiplier = 0.00952381F;

        SceneNode.accumulatorX.red += position2.red * multiplier;
        SceneNode.accumulatorX.green += position2.green * multiplier;
        SceneNode.accumulatorX.blue += position2.blue * multiplier;

        multiplier = face.vertexAttrs[1].position.dot(origin);
        if (multiplier < 0.00952381F)
            multiplier = 0.00952381F;

        SceneNode.accumulatorY.red += position2.red * multiplier;
        SceneNode.accumulatorY.green += position2.green * multiplier;
        SceneNode.accumulatorY.blue += position2.blue * multiplier;

        multiplier = face.vertexAttrs[2].position.dot(origin);
        if (multiplier < 0.00952381F)
            multiplier = 0.00952381F;

        SceneNode.accumulatorZ.red += position2.red * multiplier;
        SceneNode.accumulatorZ.green += position2.green * multiplier;
        SceneNode.accumulatorZ.blue += position2.blue * multiplier;
    }
}
