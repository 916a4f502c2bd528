import loop4.Camera;
import loop4.Vector3;

import loop6.Face;
import loop6.SceneRenderer;
import loop6.VertexData;
import loop6.Vertex;
import loop6.RenderContext2;
import loop6.SceneNode2;
import loop6.PerspectiveCamera;

import loop7.PixelBuffer;

/**
 * A screen-aligned square sprite drawn as two triangles, (0,1,2) and (0,2,3), sharing the diagonal
 * from vertex 0 to 2. Vertex 0 is top-left, 1 top-right, 2 bottom-right, 3 bottom-left.
 */
public class SpriteBillboard extends SceneNode2 {
    private float segmentWidth;
    private float focalLength;

    private Vector3 position3;
    private Face[] quads;
    private Vertex[] vertices;
    private VertexData[] texCoords;
    private RenderContext2 material;
    private PixelBuffer[] sprites;
    private int startFrame;

    public SpriteBillboard(PixelBuffer tex, float x, float y, float z, float w) {
        segmentWidth = w;
        // This is half the texture width, rounded down by integer division. Texture coordinates
        // span 0..focalLength*2, so a 64-wide texture gives u and v in 0..64.
        focalLength = tex.width / 2;
        position3 = new Vector3(x, y, z);
        quads = new Face[2];
        vertices = new Vertex[4];
        texCoords = new VertexData[4];

        for (int i = 0; i < 4; i++) {
            vertices[i] = new Vertex();
            texCoords[i] = new VertexData();
        }
        material = new RenderContext2(5, tex, null, null,
                null);
        quads[0] = new Face(vertices[0], vertices[1], vertices[2], texCoords[0],
                texCoords[1], texCoords[2]);
        quads[1] = new Face(vertices[0], vertices[2], vertices[3], texCoords[0],
                texCoords[2], texCoords[3]);
        quads[0].setAttributes(material);
        quads[1].setAttributes(material);
        quads[0].setFlags(4);
        quads[1].setFlags(4);
        sprites = null;
    }

    public SpriteBillboard(PixelBuffer[] sprites, float x, float y, float z, float w) {
        this(sprites, x, y, z, w, 0);
    }

    public SpriteBillboard(PixelBuffer[] tex, float x, float y, float z, float w, int offset) {
        segmentWidth = w;
        focalLength = tex[0].width / 2;
        position3 = new Vector3(x, y, z);
        quads = new Face[2];
        vertices = new Vertex[4];
        texCoords = new VertexData[4];

        for (int i = 0; i < 4; i++) {
            vertices[i] = new Vertex();
            texCoords[i] = new VertexData();
        }
        material = new RenderContext2(5, tex[0], null,
                null, null);
        quads[0] = new Face(vertices[0], vertices[1], vertices[2], texCoords[0],
                texCoords[1], texCoords[2]); //tris
        quads[1] = new Face(vertices[0], vertices[2], vertices[3], texCoords[0],
                texCoords[2], texCoords[3]);
        quads[0].setAttributes(material);
        quads[1].setAttributes(material);
        quads[0].setFlags(4);
        quads[1].setFlags(4);
        sprites = tex;
        // A negative offset leaves startFrame negative, since % keeps the sign of the dividend. An
        // empty array fails earlier, at tex[0].
        startFrame = offset % sprites.length;
    }

    public void render(Vector3 o, Camera c) {
        worldPosition.set(position);
        worldPosition.transform(c);
        worldPosition.add(o);
        worldOrientation.set(orientation);
        worldOrientation.multiply(c);
        // Children are rendered with this node's world transform before the camera is set up for
        // the sprite itself.
        SceneNode2 temp = getFirstChild();
        while (temp != null) {
            temp.render(worldPosition, worldOrientation);
            temp = temp.getNextSibling();
        }
        PerspectiveCamera p = SceneRenderer.activeBuffer;
        p.setViewport(SceneRenderer.current.getWidth(), SceneRenderer.current.getHeight());
        p.setOrientation(worldOrientation);
        p.setPosition(worldPosition);
        p.createProjection();
        float scrx, scry, scrx2, scry2;

        float viewX = 0, viewY = 0, viewZ = 0;
        {
            float genTempX = position3.x;
            float genTempY = position3.y;
            float genTempZ = position3.z;

            // Transforms position3 into view space, with the translation taken from row 3 of
            // the matrix.
            viewX = (genTempX * p.matrix[0][0] + genTempY * p.matrix[1][0]
                    + genTempZ * p.matrix[2][0] + p.matrix[3][0]);
            viewY = (genTempX * p.matrix[0][1] + genTempY * p.matrix[1][1]
                    + genTempZ * p.matrix[2][1] + p.matrix[3][1]);
            viewZ = (genTempX * p.matrix[0][2] + genTempY * p.matrix[1][2]
                    + genTempZ * p.matrix[2][2] + p.matrix[3][2]);
            scrx = viewX - ((segmentWidth / 2.0f) * p.getProjScale());
            scry = (viewY - ((segmentWidth / 2.0f) * p.getProjOffset()));
            float dist = viewZ;
            // Outside the depth range nothing is queued for this frame.
            if (dist >= p.getZScale())
                return;
            if (dist <= p.getNearOverFar())
                return;
            {
                scrx2 = viewX + ((segmentWidth / 2.0f) * p.getProjScale());
                scry2 = (viewY + ((segmentWidth / 2.0f) * p.getProjOffset()));
                // Screen scale at this depth; the sprite's on-screen size shrinks as dist grows.
                float factor = focalLength / dist;

                int top1 = (int) (scrx * factor + SceneRenderer.current.getWidth() / 2);
                int top2 = (int) (scry * factor + SceneRenderer.current.getHeight() / 2);
                // Rejects a sprite lying wholly off one side: left edge at or past the right
                // border, or right edge left of 0.
                if (top1 >= SceneRenderer.current.getWidth())
                    return;
                if (top2 >= SceneRenderer.current.getHeight())
                    return;
                int bot1 = (int) (scrx2 * factor + SceneRenderer.current.getWidth() / 2.0f);
                int bot2 = (int) (scry2 * factor + SceneRenderer.current.getHeight() / 2.0f);
                if (bot1 < 0)
                    return;
                if (bot2 < 0)
                    return;
                // The texture spans the whole sprite, so the right and bottom clips below measure
                // from these edges as they were before the left and top clamps.
                int unclippedTop1 = top1;
                int unclippedTop2 = top2;
                // clip the quad to the screen and move the texture coordinates along
                if (top1 < 0) {

                    // Since top1 < 0 <= bot1 here, the divisor is positive. This is the fraction
                    // cut off on the left, moved into u. Example: top1 = -20, bot1 = 60 and
                    // focalLength 32 give diff 0.25 and u = 16.
                    float diff = (float) (-top1) / (float) ((bot1 - top1));

                    texCoords[0].u = (int) (((diff * focalLength * (2))));
                    texCoords[3].u = (int) (((diff * focalLength * (2))));
                    top1 = 0;
                } else {
                    texCoords[0].u = 0;
                    texCoords[3].u = 0;
                }
                if (bot1 > SceneRenderer.current.getWidth() - 1) {
                    // unclippedTop1 < width <= bot1 keeps the divisor positive. Example: width
                    // 320, top1 200 and bot1 400 give diff 0.6 and u = 38 with focalLength 32.
                    float diff = (float) ((SceneRenderer.current.getWidth() - unclippedTop1))
                            / (float) ((bot1 - unclippedTop1));
                    texCoords[1].u = (int) ((diff * focalLength * (2)));
                    texCoords[2].u = (int) ((diff * focalLength * (2)));
                    bot1 = SceneRenderer.current.getWidth() - 1;
                } else {
                    texCoords[1].u = (int) focalLength * 2;
                    texCoords[2].u = (int) focalLength * 2;
                }
                // The same clipping applied vertically, moving v on the top vertices (0, 1) or the
                // bottom vertices (2, 3).
                if (top2 < 0) {

                    float diff = -top2 / (float) ((bot2 - top2));

                    texCoords[0].v = (int) ((diff * focalLength * (2)));
                    texCoords[1].v = (int) ((diff * focalLength * (2)));
                    top2 = 0;
                } else {
                    texCoords[0].v = 0;
                    texCoords[1].v = 0;
                }
                if (bot2 > SceneRenderer.current.getHeight() - 1) {
                    float diff = (float) ((SceneRenderer.current.getHeight() - unclippedTop2))
                            / (float) ((bot2 - unclippedTop2));
                    texCoords[2].v = (int) ((diff * focalLength * (2)));
                    texCoords[3].v = (int) ((diff * focalLength * (2)));
                    bot2 = SceneRenderer.current.getHeight() - 1;
                } else {
                    texCoords[2].v = (int) focalLength * 2;
                    texCoords[3].v = (int) focalLength * 2;
                }

                vertices[0].screenX = top1;
                vertices[0].screenY = top2;
                vertices[1].screenX = bot1;
                vertices[1].screenY = top2;
                vertices[2].screenX = bot1;
                vertices[2].screenY = bot2;
                vertices[3].screenX = top1;
                vertices[3].screenY = bot2;

                // All four vertices carry the same encoded depth, taken at the sprite's center.
                int x = p.encodeDepth(dist);

                vertices[3].frameId = x;
                vertices[2].frameId = x;
                vertices[1].frameId = x;
                vertices[0].frameId = x;
            }
        }

        // The same two Face objects are queued on every call, so a later render call overwrites
        // the vertex data they refer to.
        SceneRenderer.current.getPool().add(quads[0]);
        SceneRenderer.current.getPool().add(quads[1]);
    }
}
