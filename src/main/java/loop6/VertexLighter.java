package loop6;

/**
 * This class is used for doing vertex light calculations.
 */
public class VertexLighter extends SceneNode {
    /**
     * The light for vertex 0, 1 and 2 goes into accumulator0, accumulator1 and accumulator2. The
     * floor on each dot product gives vertices turned away a small positive share instead of zero
     * or negative light.
     */
    public void processFace(Face face) {
        // For each vertex, dot the vertex normal with the light, clamp the
        // result to a small minimum, and add the light's color scaled by it
        // to that vertex's accumulator.
        float multiplier = face.vertexData[0].normal.dot(direction);
        if (multiplier < 0.00952381F)
            multiplier = 0.00952381F;

        SceneNode.accumulator0.x += color.x * multiplier;
        SceneNode.accumulator0.y += color.y * multiplier;
        SceneNode.accumulator0.z += color.z * multiplier;

        multiplier = face.vertexData[1].normal.dot(direction);
        if (multiplier < 0.00952381F)
            multiplier = 0.00952381F;

        SceneNode.accumulator1.x += color.x * multiplier;
        SceneNode.accumulator1.y += color.y * multiplier;
        SceneNode.accumulator1.z += color.z * multiplier;

        multiplier = face.vertexData[2].normal.dot(direction);
        if (multiplier < 0.00952381F)
            multiplier = 0.00952381F;

        SceneNode.accumulator2.x += color.x * multiplier;
        SceneNode.accumulator2.y += color.y * multiplier;
        SceneNode.accumulator2.z += color.z * multiplier;
    }
}
