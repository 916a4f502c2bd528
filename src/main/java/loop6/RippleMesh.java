package loop6;

import loop4.Camera;
import loop4.Vector3;

/**
 * Vertex colours are blended from eight control colours that drift towards random targets, one
 * step per draw.
 */
public class RippleMesh extends MeshNode
{
    private int frame;
    private int period;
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
        // Runs once per call, so the colour animation advances per draw, not per unit of time.
        this.advance();
        SceneRenderer.clipper.setup(camera, faceBuffer, this.vertexPool, this.attrPool, this.triPool, this.model.getAttributes());
        // World position is rotated into the mesh's local frame and negated, giving the camera's
        // position there for the facing test below.
        MeshNode.scratchVector.set(this.worldPosition);
        this.worldOrientation.transposeInto(MeshNode.scratchMatrix);
        MeshNode.scratchVector.transform(MeshNode.scratchMatrix);
        MeshNode.scratchVector.negate();
        final Face[] faces = this.model.faces;
        for (int faceCount = 0; faceCount < this.model.faceCount; ++faceCount)
        {
            final Face item = faces[faceCount];
            if (item.isFacing(MeshNode.scratchVector))
            {
                if (phase == 1)
                {
                    camera.projectAndClip(item.vertices[0]);
                    camera.projectAndClip(item.vertices[1]);
                    camera.projectAndClip(item.vertices[2]);
                    // A bit shared by all three flags puts the face wholly outside one boundary,
                    // so it is dropped.
                    if ((item.vertices[0].clipFlags & item.vertices[1].clipFlags & item.vertices[2].clipFlags) == 0x0)
                    {
                        // Any flag set means partly outside, so the face is clipped; otherwise it
                        // is added as is.
                        if ((item.vertices[0].clipFlags | item.vertices[1].clipFlags | item.vertices[2].clipFlags) != 0x0)
                        {
                            SceneRenderer.clipper.setFaceInfo(item.getFlags(), item.normal);
                            SceneRenderer.clipper.clipTriangle(item.vertices[0], item.vertices[1], item.vertices[2],  item.vertexData[0], item.vertexData[1], item.vertexData[2], 32);
                        }
                        else
                        {
                            camera.updateScreen(item.vertices[0]);
                            camera.updateScreen(item.vertices[1]);
                            camera.updateScreen(item.vertices[2]);
                            faceBuffer.add(item);
                        }
                    }
                }
                else
                {
                    if (camera.projectPoint(item.vertices[0]))
                    {
                        // Screen coordinates are divided by 256; the blend stays within the corner
                        // colours only for results between 0 and 1.
                        this.shadeVertex(item.vertices[0].screenX / 256.0f, item.vertices[0].screenY / 256.0f, item.vertices[0].rotatedPosition.z, item.vertexData[0]);
                    }
                    if (camera.projectPoint(item.vertices[1]))
                    {
                        this.shadeVertex(item.vertices[1].screenX / 256.0f, item.vertices[1].screenY / 256.0f, item.vertices[1].rotatedPosition.z, item.vertexData[1]);
                    }
                    if (camera.projectPoint(item.vertices[2]))
                    {
                        this.shadeVertex(item.vertices[2].screenX / 256.0f, item.vertices[2].screenY / 256.0f, item.vertices[2].rotatedPosition.z, item.vertexData[2]);
                    }
                    // In this phase the face is added even when none of its vertices project.
                    faceBuffer.add(item);
                }
            }
        }
    }
    
    // Blends the eight animated corner colours by screen position and depth.
    private void shadeVertex(final float u, final float v, final float z, final VertexData vertexData)
    {
        // u weights even against odd corners, v corners 0,1,4,5 against 2,3,6,7, and z*6.5 corners
        // 0–3 against 4–7. Example: u = 0.25 gives 0.25·c0 + 0.75·c1. For z above 1/6.5 ≈ 0.154 a
        // weight turns negative and the result extrapolates.
        final float displayZ = z * 6.5f;
        final float displayU = 1.0f - u;
        final float displayV = 1.0f - v;
        final float displayW = 1.0f - displayZ;
        final float zStep00 = u * this.currentPoints[0].x + displayU * this.currentPoints[1].x;
        final float zStep2 = u * this.currentPoints[0].y + displayU * this.currentPoints[1].y;
        final float zStep3 = u * this.currentPoints[0].z + displayU * this.currentPoints[1].z;
        final float zStep4 = u * this.currentPoints[2].x + displayU * this.currentPoints[3].x;
        final float zStep5 = u * this.currentPoints[2].y + displayU * this.currentPoints[3].y;
        final float zStep6 = u * this.currentPoints[2].z + displayU * this.currentPoints[3].z;
        final float zStep7 = u * this.currentPoints[4].x + displayU * this.currentPoints[5].x;
        final float zStep8 = u * this.currentPoints[4].y + displayU * this.currentPoints[5].y;
        final float zStep9 = u * this.currentPoints[4].z + displayU * this.currentPoints[5].z;
        final float zStep10 = u * this.currentPoints[6].x + displayU * this.currentPoints[7].x;
        final float zStep11 = u * this.currentPoints[6].y + displayU * this.currentPoints[7].y;
        final float zStep12 = u * this.currentPoints[6].z + displayU * this.currentPoints[7].z;
        final float p0x = v * zStep00 + displayV * zStep4;
        final float p0y = v * zStep2 + displayV * zStep5;
        final float p0z = v * zStep3 + displayV * zStep6;
        final float p1x = v * zStep7 + displayV * zStep10;
        final float p1y = v * zStep8 + displayV * zStep11;
        final float p1z = v * zStep9 + displayV * zStep12;
        vertexData.shade.x = displayZ * p0x + displayW * p1x;
        vertexData.shade.y = displayZ * p0y + displayW * p1y;
        
        vertexData.shade.z = displayZ * p0z + displayW * p1z;
    }
    
    // Moves the corner colours towards random targets, picking new targets once reached.
    private void advance()
    {
        // frame and period both start at 0, so the first call only picks targets and leaves the
        // colours unchanged.
        if (this.frame == this.period)
        {
            // (int)(random*32) gives 0–31, so period runs from 5 to 36 frames.
            this.period = (int)(Math.random() * 32.0) + 5;
            this.frame = 0;
            for (int i = 0; i < 8; ++i)
            {
                this.targetPoints[i].x = (float)Math.random();
                this.targetPoints[i].y = (float)Math.random();
                this.targetPoints[i].z = (float)Math.random();
                // Steps reach the target after exactly period advances. Example: current 0.2,
                // target 0.8, period 6 gives 0.1.
                this.stepSizes[i].x = (this.targetPoints[i].x - this.currentPoints[i].x) / this.period;
                this.stepSizes[i].y = (this.targetPoints[i].y - this.currentPoints[i].y) / this.period;
                this.stepSizes[i].z = (this.targetPoints[i].z - this.currentPoints[i].z) / this.period;
            }
        }
        else
        {
            for (int i = 0; i < 8; ++i)
            {
                final Vec3 currentPoint = this.currentPoints[i];
                currentPoint.x += this.stepSizes[i].x;
                final Vec3 vec3 = this.currentPoints[i];
                vec3.y += this.stepSizes[i].y;
                final Vec3 vec4 = this.currentPoints[i];
                vec4.z += this.stepSizes[i].z;
            }
            ++this.frame;
        }
    }
}
