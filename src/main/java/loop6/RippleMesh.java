/*
 * Draws a mesh whose vertex colours ripple: each call first moves eight colour points a step
 * toward random targets, then keeps only the faces that face the camera position expressed in the
 * mesh's frame. In the PARTIAL phase those faces are projected and, by their clip flags, dropped,
 * passed to the shared clipper or added to the face buffer. In any other phase each projected
 * vertex is shaded by blending the eight points on screen position and depth, and the face is
 * added whatever the projection returned.
 */
package loop6;

import loop4.Camera;
import loop4.Vector3;

public class RippleMesh extends MeshNode
{
    /**
     * frame counts steps since targets were last picked and period is the number of steps that
     * reach them; both start at 0, so the first advance picks targets at once.
     */
    private int frame;
    private int period;
    /**
     * Eight colour points, blended in shadeVertex: pairs 0–1, 2–3, 4–5 and 6–7 by u, then those
     * results by v and by depth.
     */
    private Vec3[] currentPoints;
    private Vec3[] targetPoints;
    private Vec3[] stepSizes;

    public RippleMesh(final TriMeshData model)
    {
        super(model);
        initPoints();
    }
    public RippleMesh(final Vector3 offset, final Camera localMatrix, final TriMeshData model)
    {
        super(offset, localMatrix, model);
        initPoints();
    }
    
    private void initPoints()
    {
        this.currentPoints = new Vec3[8];
        this.targetPoints = new Vec3[8];
        this.stepSizes = new Vec3[8];
        for (int i = 0; i < 8; ++i)
        {
            this.currentPoints[i] = new Vec3(0.0f, 0.0f, 0.0f);
            this.targetPoints[i] = new Vec3(0.0f, 0.0f, 0.0f);
            this.stepSizes[i] = new Vec3(0.0f, 0.0f, 0.0f);
        }
    }
    
    public void drawTriangles(final FaceBuffer faceBuffer, final PerspectiveCamera camera, final int phase)
    {
        this.advance();
        // The shared clipper is rebound to this mesh's pools and the model's attributes before any
        // face can reach clipTriangle.
        SceneRenderer.clipper.setup(camera, faceBuffer, this.vertexPool, this.attrPool, this.triPool, this.model.getAttributes());
        // World position is rotated into the mesh's local frame and negated, giving the camera's
        // position there for the facing test below.
        MeshNode.scratchVector.set(this.worldPosition);
        this.worldOrientation.transposeInto(MeshNode.scratchMatrix);
        MeshNode.scratchVector.transform(MeshNode.scratchMatrix);
        MeshNode.scratchVector.negate();
        final Face[] faces = this.model.faces;
        for (int i = 0; i < this.model.faceCount; ++i)
        {
            final Face face = faces[i];
            if (face.isFacing(MeshNode.scratchVector))
            {
                if (phase == FrustumCuller.PARTIAL)
                {
                    camera.projectAndClip(face.vertices[0]);
                    camera.projectAndClip(face.vertices[1]);
                    camera.projectAndClip(face.vertices[2]);
                    // A flag shared by all three vertices means the triangle lies wholly beyond
                    // one boundary and is dropped; otherwise any set flag sends it to the clipper,
                    // and none at all adds it with screen coordinates.
                    if ((face.vertices[0].clipFlags & face.vertices[1].clipFlags & face.vertices[2].clipFlags) == 0x0)
                    {
                        if ((face.vertices[0].clipFlags | face.vertices[1].clipFlags | face.vertices[2].clipFlags) != 0x0)
                        {
                            SceneRenderer.clipper.setFaceInfo(face.getFlags(), face.normal);
                            SceneRenderer.clipper.clipTriangle(face.vertices[0], face.vertices[1], face.vertices[2],  face.vertexData[0], face.vertexData[1], face.vertexData[2], TriangleClipper.CLIP_BEHIND);
                        }
                        else
                        {
                            camera.updateScreen(face.vertices[0]);
                            camera.updateScreen(face.vertices[1]);
                            camera.updateScreen(face.vertices[2]);
                            faceBuffer.add(face);
                        }
                    }
                }
                else
                {
                    // No clip test here: a vertex is shaded only when projectPoint returns true,
                    // otherwise its data keeps its last shade.
                    if (camera.projectPoint(face.vertices[0]))
                    {
                        this.shadeVertex(face.vertices[0].screenX / 256.0f, face.vertices[0].screenY / 256.0f, face.vertices[0].rotatedPosition.z, face.vertexData[0]);
                    }
                    if (camera.projectPoint(face.vertices[1]))
                    {
                        this.shadeVertex(face.vertices[1].screenX / 256.0f, face.vertices[1].screenY / 256.0f, face.vertices[1].rotatedPosition.z, face.vertexData[1]);
                    }
                    if (camera.projectPoint(face.vertices[2]))
                    {
                        this.shadeVertex(face.vertices[2].screenX / 256.0f, face.vertices[2].screenY / 256.0f, face.vertices[2].rotatedPosition.z, face.vertexData[2]);
                    }
                    faceBuffer.add(face);
                }
            }
        }
    }
    
    // Blends the eight animated corner colours by screen position and depth.
    private void shadeVertex(final float u, final float v, final float z, final VertexData vertexData)
    {
        // Depth is scaled by 6.5, and none of u, v or zWeight is clamped, so values outside 0 to 1
        // extrapolate past the corner colours.
        final float zWeight = z * 6.5f;
        final float oneMinusU = 1.0f - u;
        final float oneMinusV = 1.0f - v;
        final float oneMinusZ = 1.0f - zWeight;
        // u = 1 picks the even point of each pair and u = 0 the odd; with u = 1, v = 1 and zWeight
        // = 1 the result is exactly currentPoints[0].
        final float row01x = u * this.currentPoints[0].x + oneMinusU * this.currentPoints[1].x;
        final float row01y = u * this.currentPoints[0].y + oneMinusU * this.currentPoints[1].y;
        final float row01z = u * this.currentPoints[0].z + oneMinusU * this.currentPoints[1].z;
        final float row23x = u * this.currentPoints[2].x + oneMinusU * this.currentPoints[3].x;
        final float row23y = u * this.currentPoints[2].y + oneMinusU * this.currentPoints[3].y;
        final float row23z = u * this.currentPoints[2].z + oneMinusU * this.currentPoints[3].z;
        final float row45x = u * this.currentPoints[4].x + oneMinusU * this.currentPoints[5].x;
        final float row45y = u * this.currentPoints[4].y + oneMinusU * this.currentPoints[5].y;
        final float row45z = u * this.currentPoints[4].z + oneMinusU * this.currentPoints[5].z;
        final float row67x = u * this.currentPoints[6].x + oneMinusU * this.currentPoints[7].x;
        final float row67y = u * this.currentPoints[6].y + oneMinusU * this.currentPoints[7].y;
        final float row67z = u * this.currentPoints[6].z + oneMinusU * this.currentPoints[7].z;
        // v chooses between the first two pairs for near and the last two for far; zWeight weights
        // near, so z = 0 gives the far value alone.
        final float nearX = v * row01x + oneMinusV * row23x;
        final float nearY = v * row01y + oneMinusV * row23y;
        final float nearZ = v * row01z + oneMinusV * row23z;
        final float farX = v * row45x + oneMinusV * row67x;
        final float farY = v * row45y + oneMinusV * row67y;
        final float farZ = v * row45z + oneMinusV * row67z;
        vertexData.shade.x = zWeight * nearX + oneMinusZ * farX;
        vertexData.shade.y = zWeight * nearY + oneMinusZ * farY;
        
        vertexData.shade.z = zWeight * nearZ + oneMinusZ * farZ;
    }
    
    // Moves the corner colours towards random targets, picking new targets once reached.
    private void advance()
    {
        // On the call where frame reaches period, new targets are drawn and no step is taken, so
        // each cycle spans period + 1 calls.
        if (this.frame == this.period)
        {
            // Math.random() * 32 truncates to 0..31, so period runs from 5 to 36 steps.
            this.period = (int)(Math.random() * 32.0) + 5;
            this.frame = 0;
            for (int i = 0; i < 8; ++i)
            {
                this.targetPoints[i].x = (float)Math.random();
                this.targetPoints[i].y = (float)Math.random();
                this.targetPoints[i].z = (float)Math.random();
                // The step is the remaining distance over period, so a point lands on its target
                // after period steps; 0.2 to 0.8 over 6 steps moves 0.1 each.
                this.stepSizes[i].x = (this.targetPoints[i].x - this.currentPoints[i].x) / this.period;
                this.stepSizes[i].y = (this.targetPoints[i].y - this.currentPoints[i].y) / this.period;
                this.stepSizes[i].z = (this.targetPoints[i].z - this.currentPoints[i].z) / this.period;
            }
        }
        else
        {
            for (int i = 0; i < 8; ++i)
            {
                this.currentPoints[i].x += this.stepSizes[i].x;
                this.currentPoints[i].y += this.stepSizes[i].y;
                this.currentPoints[i].z += this.stepSizes[i].z;
            }
            ++this.frame;
        }
    }
}
