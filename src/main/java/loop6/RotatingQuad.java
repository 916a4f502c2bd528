/*
 * Draws a textured square, split into two additive triangles over four shared corners, that spins
 * in view space. render updates this node's world transform, renders the children, sets the shared
 * active camera to this node's world transform, then takes the node's position into view space and
 * places the corners around it, turned by angle. The triangles are then dropped, clipped or added
 * to the current face buffer by their corners' clip flags, and angle advances. Side lengths are
 * size times the active camera's scale factors.
 */
package loop6;

import loop4.Camera;
import loop4.Vector3;

import loop7.PixelBuffer;

public class RotatingQuad extends Transformable
{
    private boolean centered;
    private float size;
    private float width;
    private float height;
    private float angle;
    private int textureWidth;
    private int textureHeight;
    private Face[] triangles;
    private Vertex[] corners;
    private VertexData[] uvs;
    private RenderState material;
    private VertexPool vertexPool;
    private VertexDataPool attrPool;
    private TrianglePool triPool;
    
    public void render(final Vector3 cameraPosition, final Camera cameraMatrix)
    {
        // World position is the local position through the parent's matrix, then this node's
        // orientation, plus the parent's position; world orientation is this node's times the
        // parent's.
        this.worldPosition.set(this.getPosition());
        this.worldPosition.transform(cameraMatrix);
        this.worldPosition.transform(this.orientation);
        this.worldPosition.add(cameraPosition);
        this.worldOrientation.set(this.orientation);
        this.worldOrientation.multiply(cameraMatrix);
        // Children render first, before the shared camera is reconfigured below.
        for (Transformable child = this.getFirstChild(); child != null; child = child.getNextSibling())
        {
            child.render(this.worldPosition, this.worldOrientation);
        }
        // The shared active camera is overwritten with this node's viewport size, world
        // orientation and world position on every call, and createProjection rebuilds it from
        // them.
        final PerspectiveCamera camera = SceneRenderer.activeCamera;
        camera.setViewport(SceneRenderer.current.getWidth(), SceneRenderer.current.getHeight());
        camera.setOrientation(this.getWorldOrientation());
        camera.setPosition(this.getWorldPosition());
        camera.createProjection();
        SceneRenderer.clipper.setup(camera, SceneRenderer.current.getFaceBuffer(), this.vertexPool, this.attrPool, this.triPool, this.material);
        float localX = this.getPosition().x;
        float localY = this.getPosition().y;
        float localZ = this.getPosition().z;
        // The node's own position, as a row vector with an implied fourth component of 1, goes
        // through the camera matrix: rows 0 to 2 rotate and row 3 translates.
        final float viewX = localX * camera.matrix[0][0] + localY * camera.matrix[1][0] + localZ * camera.matrix[2][0] + camera.matrix[3][0];
        final float viewY = localX * camera.matrix[0][1] + localY * camera.matrix[1][1] + localZ * camera.matrix[2][1] + camera.matrix[3][1];
        final float viewZ = localX * camera.matrix[0][2] + localY * camera.matrix[1][2] + localZ * camera.matrix[2][2] + camera.matrix[3][2];
        // The quad is centred on the projected point, its corners turned by angle about it before
        // the clip flags are taken, so the clipper sees where they end up. Width and height are
        // already equal on the screen, so the turn stays square there.
        final float cos = (float)Math.cos(this.angle) / 2.0f;
        final float sin = (float)Math.sin(this.angle) / 2.0f;
        // Points at or beyond getFarLimit, or at or nearer than getNearOverFar, return before any
        // corner is updated, so corners keep their previous values.
        if (viewZ >= camera.getFarLimit())
        {
            return;
        }
        if (viewZ <= camera.getNearOverFar())
        {
            return;
        }
        // With cos and sin halved, angle 0 puts the corners at (−w/2, −h/2), (w/2, −h/2), (w/2,
        // h/2) and (−w/2, h/2) around the point, so width and height are full side lengths; all
        // share viewZ, so the square stays parallel to the screen.
        this.corners[0].rotatedPosition.set(viewX + this.width * (sin - cos), viewY - this.height * (sin + cos), viewZ);
        this.corners[1].rotatedPosition.set(viewX + this.width * (cos + sin), viewY + this.height * (sin - cos), viewZ);
        this.corners[2].rotatedPosition.set(viewX + this.width * (cos - sin), viewY + this.height * (sin + cos), viewZ);
        this.corners[3].rotatedPosition.set(viewX - this.width * (cos + sin), viewY + this.height * (cos - sin), viewZ);
        // Both triangles share these corners, so each corner's flags are computed once.
        SceneRenderer.clipper.computeClipFlags(this.corners[0]);
        SceneRenderer.clipper.computeClipFlags(this.corners[1]);
        SceneRenderer.clipper.computeClipFlags(this.corners[2]);
        SceneRenderer.clipper.computeClipFlags(this.corners[3]);
        // The texture is spread over the whole square, corner 0 at (0, 0) and corner 2 at (width,
        // height).
        this.uvs[0].u = 0;
        this.uvs[0].v = 0;
        this.uvs[1].u = this.textureWidth;
        this.uvs[1].v = 0;
        this.uvs[2].u = this.textureWidth;
        this.uvs[2].v = this.textureHeight;
        this.uvs[3].u = 0;
        this.uvs[3].v = this.textureHeight;
        int i = 0;
        do
        {
            // A flag shared by all three corners drops the triangle, any other set flag clips it,
            // and none adds it whole.
            if ((this.triangles[i].vertices[0].clipFlags & this.triangles[i].vertices[1].clipFlags & this.triangles[i].vertices[2].clipFlags) == 0x0)
            {
                if ((this.triangles[i].vertices[0].clipFlags | this.triangles[i].vertices[1].clipFlags | this.triangles[i].vertices[2].clipFlags) != 0x0)
                {
                    SceneRenderer.clipper.setFaceInfo(this.triangles[i].getFlags(), this.triangles[i].normal);
                    SceneRenderer.clipper.clipTriangle(this.triangles[i].vertices[0], this.triangles[i].vertices[1], this.triangles[i].vertices[2], this.triangles[i].vertexData[0], this.triangles[i].vertexData[1], this.triangles[i].vertexData[2], TriangleClipper.CLIP_BEHIND);
                }
                else
                {
                    camera.updateScreen(this.triangles[i].vertices[0]);
                    camera.updateScreen(this.triangles[i].vertices[1]);
                    camera.updateScreen(this.triangles[i].vertices[2]);
                    SceneRenderer.current.getFaceBuffer().add(this.triangles[i]);
                }
            }
        } while (++i < 2);
        // Angle grows by π/64 per call that reaches here, a full turn every 128 drawn calls; the
        // early returns above leave it unchanged.
        this.angle = (float)(this.angle + Math.PI / 64);
    }
    
    public final void setAngle(final float angle)
    {
        this.angle = angle;
    }
    
    public RotatingQuad(final float size, final PixelBuffer texture, final boolean centered)
    {
        this.size = size;
        this.textureWidth = texture.getWidth();
        this.textureHeight = texture.getHeight();
        this.centered = centered;
        this.triangles = new Face[2];
        this.corners = new Vertex[4];
        this.uvs = new VertexData[4];
        int i = 0;
        do
        {
            this.corners[i] = new Vertex();
            this.uvs[i] = new VertexData();
        } while (++i < 4);
        this.material = new RenderState(5, texture, null, null, null);
        // The square is split along the diagonal from corner 0 to corner 2, both triangles listed
        // in the same winding.
        this.triangles[0] = new Face(this.corners[0], this.corners[1], this.corners[2], this.uvs[0], this.uvs[1], this.uvs[2]);
        this.triangles[1] = new Face(this.corners[0], this.corners[2], this.corners[3], this.uvs[0], this.uvs[2], this.uvs[3]);
        this.triangles[0].setAttributes(this.material);
        this.triangles[1].setAttributes(this.material);
        // Both triangles are flagged additive and share one material holding the texture.
        this.triangles[0].setFlags(Face.FLAG_ADDITIVE);
        this.triangles[1].setFlags(Face.FLAG_ADDITIVE);
        final PerspectiveCamera camera = SceneRenderer.activeCamera;
        // Reads SceneRenderer.activeCamera, so it must be set before construction; only setSize recomputes
        // width and height afterwards.
        this.width = this.size * camera.getScaleX();
        this.height = this.size * camera.getScaleY();
        // Pool sizes come from segments: 16 and 8 for triangles, 48 and 24 for vertices and vertex
        // data.
        final int segments = 16;
        this.triPool = new TrianglePool(segments, segments / 2);
        this.vertexPool = new VertexPool(segments * 3, segments / 2 * 3);
        this.attrPool = new VertexDataPool(segments * 3, segments / 2 * 3);
    }
    
    public final void setSize(final float size)
    {
        this.size = size;
        final PerspectiveCamera camera = SceneRenderer.activeCamera;
        this.width = this.size * camera.getScaleX();
        this.height = this.size * camera.getScaleY();
    }
}
