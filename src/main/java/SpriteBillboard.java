/*
 * Draws a textured square that always faces the camera, as two triangles over four shared
 * vertices. Each render call first composes this node's world position and orientation from its
 * parent and renders the children with them. It then sets up the active camera from that
 * transform, moves the fixed center into view space and projects a square of side segmentWidth to
 * a screen rectangle. Rectangles beyond the depth limits or wholly off screen are dropped. The
 * others are clipped to the screen, their texture coordinates are moved to match, and both
 * triangles go into the current renderer's face buffer, with the vertices and texture coordinates
 * overwritten in place on every call.
 */
import loop4.Camera;
import loop4.Vector3;

import loop6.Face;
import loop6.SceneRenderer;
import loop6.VertexData;
import loop6.Vertex;
import loop6.RenderState;
import loop6.Transformable;
import loop6.PerspectiveCamera;

import loop7.PixelBuffer;

public class SpriteBillboard extends Transformable {
    /**
     * Side length of the square in view units, before perspective is applied.
     */
    private float segmentWidth;
    /**
     * Half the texture width, by integer division. It serves both as the projection scale, factor
     * = focalLength / depth, and as half the u and v extent. Example: a 64-wide texture gives 32,
     * so u and v run from 0 to 64.
     */
    private float focalLength;

    private Vector3 center;
    private Face[] triangles;
    /**
     * Corners in the order top-left, top-right, bottom-right, bottom-left. The two triangles share
     * the 0-2 diagonal.
     */
    private Vertex[] vertices;
    private VertexData[] texCoords;
    private RenderState material;
    private PixelBuffer[] sprites;
    private int startFrame;

    public SpriteBillboard(PixelBuffer tex, float x, float y, float z, float w) {
        segmentWidth = w;
        focalLength = tex.width / 2;
        center = new Vector3(x, y, z);
        triangles = new Face[2];
        vertices = new Vertex[4];
        texCoords = new VertexData[4];

        for (int i = 0; i < 4; i++) {
            vertices[i] = new Vertex();
            texCoords[i] = new VertexData();
        }
        // Both triangles point at this one material, so a change to it affects the whole quad.
        material = new RenderState(5, tex, null, null,
                null);
        triangles[0] = new Face(vertices[0], vertices[1], vertices[2], texCoords[0],
                texCoords[1], texCoords[2]);
        triangles[1] = new Face(vertices[0], vertices[2], vertices[3], texCoords[0],
                texCoords[2], texCoords[3]);
        triangles[0].setAttributes(material);
        triangles[1].setAttributes(material);
        triangles[0].setFlags(Face.FLAG_ADDITIVE);
        triangles[1].setFlags(Face.FLAG_ADDITIVE);
        sprites = null;
    }

    public SpriteBillboard(PixelBuffer[] sprites, float x, float y, float z, float w) {
        // Delegates with a frame offset of 0.
        this(sprites, x, y, z, w, 0);
    }

    public SpriteBillboard(PixelBuffer[] tex, float x, float y, float z, float w, int offset) {
        segmentWidth = w;
        // The projection scale and the texture extent come from the first frame only.
        focalLength = tex[0].width / 2;
        center = new Vector3(x, y, z);
        triangles = new Face[2];
        vertices = new Vertex[4];
        texCoords = new VertexData[4];

        for (int i = 0; i < 4; i++) {
            vertices[i] = new Vertex();
            texCoords[i] = new VertexData();
        }
        material = new RenderState(5, tex[0], null,
                null, null);
        triangles[0] = new Face(vertices[0], vertices[1], vertices[2], texCoords[0],
                texCoords[1], texCoords[2]); //tris
        triangles[1] = new Face(vertices[0], vertices[2], vertices[3], texCoords[0],
                texCoords[2], texCoords[3]);
        triangles[0].setAttributes(material);
        triangles[1].setAttributes(material);
        triangles[0].setFlags(Face.FLAG_ADDITIVE);
        triangles[1].setFlags(Face.FLAG_ADDITIVE);
        sprites = tex;
        // The offset wraps into the frame count; for example, offset 7 with 4 frames gives 3.
        startFrame = offset % sprites.length;
    }

    public void render(Vector3 parentPosition, Camera parentOrientation) {
        // The world position is the local position rotated by the parent's orientation and then
        // moved by the parent's position; the orientation is composed the same way.
        worldPosition.set(position);
        worldPosition.transform(parentOrientation);
        worldPosition.add(parentPosition);
        worldOrientation.set(orientation);
        worldOrientation.multiply(parentOrientation);
        // Children are rendered before this quad, using the world transform just computed.
        Transformable child = getFirstChild();
        while (child != null) {
            child.render(worldPosition, worldOrientation);
            child = child.getNextSibling();
        }
        PerspectiveCamera camera = SceneRenderer.activeCamera;
        // The shared active camera is reset on every call from this node's world transform and the
        // current viewport, so its matrix describes this node's view.
        camera.setViewport(SceneRenderer.current.getWidth(), SceneRenderer.current.getHeight());
        camera.setOrientation(worldOrientation);
        camera.setPosition(worldPosition);
        camera.createProjection();
        float left, top, right, bottom;

        float viewX = 0, viewY = 0, viewZ = 0;
        {
            // Transforms center into view space, with the translation taken from row 3 of
            // the matrix.
            viewX = center.x * camera.matrix[0][0] + center.y * camera.matrix[1][0]
                    + center.z * camera.matrix[2][0] + camera.matrix[3][0];
            viewY = center.x * camera.matrix[0][1] + center.y * camera.matrix[1][1]
                    + center.z * camera.matrix[2][1] + camera.matrix[3][1];
            viewZ = center.x * camera.matrix[0][2] + center.y * camera.matrix[1][2]
                    + center.z * camera.matrix[2][2] + camera.matrix[3][2];
            // Half the side, scaled per axis by the camera, gives the quad's view-space edges
            // around the projected center.
            left = viewX - ((segmentWidth / 2.0f) * camera.getScaleX());
            top = viewY - ((segmentWidth / 2.0f) * camera.getScaleY());
            float dist = viewZ;
            // A depth outside the range between getNearOverFar and getFarLimit skips the quad and
            // adds no faces, although the children have already been rendered.
            if (dist >= camera.getFarLimit())
                return;
            if (dist <= camera.getNearOverFar())
                return;
            {
                right = viewX + ((segmentWidth / 2.0f) * camera.getScaleX());
                bottom = viewY + ((segmentWidth / 2.0f) * camera.getScaleY());
                // Every edge is divided by the same depth, so the square stays a screen-aligned
                // rectangle.
                float factor = focalLength / dist;

                // Left and top are checked first and right and bottom next, so a quad wholly off
                // any side returns before any clipping.
                int screenLeft = (int) (left * factor + SceneRenderer.current.getWidth() / 2);
                int screenTop = (int) (top * factor + SceneRenderer.current.getHeight() / 2);
                if (screenLeft >= SceneRenderer.current.getWidth())
                    return;
                if (screenTop >= SceneRenderer.current.getHeight())
                    return;
                int screenRight = (int) (right * factor + SceneRenderer.current.getWidth() / 2.0f);
                int screenBottom = (int) (bottom * factor + SceneRenderer.current.getHeight() / 2.0f);
                if (screenRight < 0)
                    return;
                if (screenBottom < 0)
                    return;
                // The texture spans the whole sprite, so the right and bottom clips below measure
                // from these edges as they were before the left and top clamps.
                int unclippedLeft = screenLeft;
                int unclippedTop = screenTop;
                // clip the quad to the screen and move the texture coordinates along
                if (screenLeft < 0) {

                    // Since screenLeft < 0 <= screenRight here, the divisor is positive. This is
                    // the fraction cut off on the left, moved into u. Example: screenLeft = -20,
                    // screenRight = 60 and focalLength 32 give diff 0.25 and u = 16.
                    float diff = (float) -screenLeft / (screenRight - screenLeft);

                    texCoords[0].u = (int) (diff * focalLength * 2);
                    texCoords[3].u = (int) (diff * focalLength * 2);
                    screenLeft = 0;
                } else {
                    texCoords[0].u = 0;
                    texCoords[3].u = 0;
                }
                if (screenRight > SceneRenderer.current.getWidth() - 1) {
                    // unclippedLeft < width <= screenRight keeps the divisor positive. Example:
                    // width 320, screenLeft 200 and screenRight 400 give diff 0.6 and u = 38 with
                    // focalLength 32.
                    float diff = (float) (SceneRenderer.current.getWidth() - unclippedLeft)
                            / (screenRight - unclippedLeft);
                    texCoords[1].u = (int) (diff * focalLength * 2);
                    texCoords[2].u = (int) (diff * focalLength * 2);
                    screenRight = SceneRenderer.current.getWidth() - 1;
                } else {
                    // With no right clip, u reaches the full texture extent, 2 * focalLength.
                    texCoords[1].u = (int) focalLength * 2;
                    texCoords[2].u = (int) focalLength * 2;
                }
                if (screenTop < 0) {

                    // Same clipping as on the left, moved into v. Example: screenTop -10,
                    // screenBottom 30 and focalLength 32 give diff 0.25 and v = 16.
                    float diff = -screenTop / (float) (screenBottom - screenTop);

                    texCoords[0].v = (int) (diff * focalLength * 2);
                    texCoords[1].v = (int) (diff * focalLength * 2);
                    screenTop = 0;
                } else {
                    texCoords[0].v = 0;
                    texCoords[1].v = 0;
                }
                if (screenBottom > SceneRenderer.current.getHeight() - 1) {
                    // The bottom clip measures from the unclipped top. Example: height 200, top
                    // 150, bottom 250 and focalLength 32 give diff 0.5 and v = 32.
                    float diff = (float) (SceneRenderer.current.getHeight() - unclippedTop)
                            / (screenBottom - unclippedTop);
                    texCoords[2].v = (int) (diff * focalLength * 2);
                    texCoords[3].v = (int) (diff * focalLength * 2);
                    screenBottom = SceneRenderer.current.getHeight() - 1;
                } else {
                    texCoords[2].v = (int) focalLength * 2;
                    texCoords[3].v = (int) focalLength * 2;
                }

                // Screen corners follow the vertex order, so each triangle covers half of the
                // clipped rectangle.
                vertices[0].screenX = screenLeft;
                vertices[0].screenY = screenTop;
                vertices[1].screenX = screenRight;
                vertices[1].screenY = screenTop;
                vertices[2].screenX = screenRight;
                vertices[2].screenY = screenBottom;
                vertices[3].screenX = screenLeft;
                vertices[3].screenY = screenBottom;

                // One depth serves all four corners, since the quad lies flat at the center's view
                // depth.
                int depth = camera.encodeDepth(dist);

                vertices[3].depth = depth;
                vertices[2].depth = depth;
                vertices[1].depth = depth;
                vertices[0].depth = depth;
            }
        }

        // Hands both triangles to the current renderer's face buffer. The same Face objects go in
        // on every call, carrying this call's corners.
        SceneRenderer.current.getFaceBuffer().add(triangles[0]);
        SceneRenderer.current.getFaceBuffer().add(triangles[1]);
    }
}
