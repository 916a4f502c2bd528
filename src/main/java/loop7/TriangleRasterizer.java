/*
 * Fills screen-space triangles into a shared pixel array one row at a time, using flat colour,
 * Gouraud shading, affine or perspective-correct texturing, two-layer averaging and offset-map
 * sampling. Textures are addressed as 256 texels per row. Each draw method follows the same path:
 * sortVertices orders the three vertices by row, and the method derives per-row edge slopes and
 * attribute gradients. It takes per-pixel gradients from the triangle's width on the middle
 * vertex's row, then walks the top half and then the bottom half, handing each row to a span
 * method. The fill methods write a pixel only while its byte in the shared mask is zero and then
 * mark it, so the first triangle to reach a pixel keeps it. The blended draws instead queue
 * uncovered runs into the shared spanPool, which flush resets and present sends to a surface. All
 * working state is static, so draw calls must run one at a time, and every instance draws into the
 * arrays of the most recently constructed one.
 */
package loop7;

import loop6.Face;
import loop6.Vertex;
import loop6.VertexData;

public class TriangleRasterizer {
    /**
     * Kept per instance, together with stride. The pixels and mask arrays below are static and
     * follow whichever surface was passed to the latest constructor. present hands this particular
     * surface to the span pool.
     */
    private PixelSurface surface;
    /**
     * Pixels per row, taken from the surface width. Row r starts at index r * stride in both
     * pixels and mask, and every row index used below is pre-multiplied by it.
     */
    private int stride;

    /**
     * Packed 0xRRGGBB colours in row-major order. The span methods index it directly with no
     * bounds check, so every pixel a span touches must lie inside it.
     */
    private static int[] pixels;
    // Coverage buffer: a non-zero entry marks a drawn pixel and tells how many pixels to skip.
    private static byte[] mask;
    /**
     * Per-pixel colour offsets from a span's start, rebuilt by each shaded draw before its rows
     * run. It is allocated once, at the first constructor's stride, so a shaded triangle's width
     * on its middle row must stay below that length.
     */
    private static int[] gradient;

    /**
     * Shared by all instances and created only by the first constructor, so poolSize and poolDepth
     * passed to later constructors have no effect. The blended draws push runs into it, flush
     * resets it and present hands it a surface.
     */
    protected static SpanPool spanPool;

    /**
     * The triangle's vertices after sortVertices. vTop has the smallest screenY and vBot the
     * largest, and equal rows are ordered by screenX.
     */
    private static Vertex vTop;
    private static Vertex vMid;
    private static Vertex vBot;
    /**
     * Swap scratch used only by sortVertices.
     */
    private static Vertex tmpVertex;

    /**
     * Per-vertex attributes kept paired with vTop, vMid and vBot. Every swap in sortVertices moves
     * a vertex and its data together, so u, v, s, t and shade stay with their own vertex.
     */
    private static VertexData aTop;
    private static VertexData aMid;
    private static VertexData aBot;
    /**
     * Swap scratch for the attribute references in sortVertices.
     */
    private static VertexData tmpAttr;

    /**
     * Row counts between the sorted vertices, which are never negative after sorting. heightTopMid
     * plus heightMidBot always equals heightTopBot.
     */
    private static float heightTopMid;
    private static float heightTopBot;
    private static float heightMidBot;
    /**
     * Scratch reciprocal reused in turn for each edge height, for the middle-row width, for 255 /
     * width in the shaded paths and for the run length in the subdivided paths. Its value only
     * means something right after it is assigned.
     */
    private static float invStep;

    /**
     * Change per row along the edge from vTop to vMid, for x and for each attribute. A group is
     * recomputed only when its edge height is non-zero, so a flat edge keeps the previous
     * triangle's values. Those stale values never reach a drawn pixel: a zero-height half draws no
     * rows, and their only other use is multiplied by heightTopMid, which is then zero.
     */
    private static float slopeTopMid;
    private static float dUdyTopMid;
    private static float dVdyTopMid;
    private static float dRdyTopMid;
    private static float dGdyTopMid;
    private static float dBdyTopMid;
    private static float dWdyTopMid;
    private static float dS1dyTopMid;
    private static float dS2dyTopMid;

    /**
     * The same quantities along the long edge from vTop to vBot, the one edge that spans both
     * halves of the walk.
     */
    private static float slopeTopBot;
    private static float dUdyTopBot;
    private static float dVdyTopBot;
    private static float dRdyTopBot;
    private static float dGdyTopBot;
    private static float dBdyTopBot;
    private static float dWdyTopBot;
    private static float dS1dyTopBot;
    private static float dS2dyTopBot;

    /**
     * The same quantities along the edge from vMid to vBot, used only once the walk reaches vMid's
     * row.
     */
    private static float slopeMidBot;
    private static float dUdyMidBot;
    private static float dVdyMidBot;
    private static float dRdyMidBot;
    private static float dGdyMidBot;
    private static float dBdyMidBot;
    private static float dWdyMidBot;
    private static float dS1dyMidBot;
    private static float dS2dyMidBot;

    /**
     * Where the long edge crosses vMid's row: its x there and the attribute values interpolated
     * along it. In the perspective paths uAtMid and vAtMid hold u * invZ and v * invZ rather than
     * u and v.
     */
    private static float xAtMid;
    private static float uAtMid;
    private static float vAtMid;
    /**
     * Signed width on vMid's row, negative when the long edge lies left of vMid. A zero value ends
     * the draw before anything is written.
     */
    private static float midSpan;

    /**
     * Shade components at the long edge's crossing of vMid's row. Together with vMid's own shade
     * they give the horizontal colour change.
     */
    private static float rAtMid;
    private static float gAtMid;
    private static float bAtMid;

    /**
     * invZ, s and t at that same crossing, for the perspective and two-coordinate paths.
     */
    private static float wAtMid;
    private static float s1AtMid;
    private static float s2AtMid;

    /**
     * Per-pixel change across a span. It is constant for the whole triangle because every
     * attribute varies linearly in screen space, so it is computed once per draw.
     */
    private static float dUdx;
    private static float dVdx;
    /**
     * Per-pixel step for a packed coordinate. The high 16 bits hold u's step times 256, and the
     * low 16 bits hold v's step times the source's floatWidth. It is added once per pixel, or k
     * times for a skip of k.
     */
    private static int stepUV;

    /**
     * Change over one whole run in the run-based perspective fills: 16 pixels in the 16-pixel
     * paths, spanLength pixels in the subdivided paths.
     */
    private static float dUdx16;
    private static float dVdx16;

    /**
     * Per-pixel change of the second coordinate pair, s and t, and its packed step in the same
     * layout as stepUV.
     */
    private static float dS1dx;
    private static float dS2dx;
    private static int stepS;

    /**
     * Per-pixel change of invZ, and its change over one run in the run-based fills.
     */
    private static float dWdx;
    private static float dWdx16;

    /**
     * Current palette image. Each byte is masked to 0 to 255 and used as an index into palette to
     * get the packed colour.
     */
    private static byte[] indices;
    private static int[] palette;

    /**
     * Texel arrays of the current draw, indexed as row * 256 + column. Every lookup wraps its
     * index to 0 to 65535.
     */
    private static int[] texture;
    private static int[] texture2;

    /**
     * Second palette image for the two-image indexed paths.
     */
    private static byte[] indices2;
    private static int[] palette2;

    /**
     * Sources handed to spanPool with each queued run by the blended textured and blended indexed
     * draws.
     */
    private static PixelBuffer spanTexture;
    private static IndexedImage spanImage;

    /**
     * Per-texel offsets from the current EmbossMap. Each offset is added to the second
     * coordinate's texel index before that index wraps to 16 bits.
     */
    private static int[] edgeMap;
    /**
     * Mode passed to spanPool with each queued run. Every blended draw sets it before its rows
     * run.
     */
    private static int blendMode;

    /**
     * Pixels per run in the subdivided perspective fills. The draw sets it before calling the
     * fill, together with stepScale, which is 256 / runLength.
     */
    private static int runLength;
    private static float stepScale;

    /**
     * Blend modes forwarded to spanPool, the values of SpanPool's average and additive modes.
     */
    public static final int MODE_DOUBLE = 2;
    public static final int MODE_SINGLE = 1;

    /**
     * Binds this instance to surface and points the static pixels and mask at that surface's
     * arrays, which repoints every other instance too. The gradient table and span pool are
     * created only when still null, so their sizes come from the first call.
     */
    public TriangleRasterizer(PixelSurface surface, int poolSize, int poolDepth) {
        this.surface = surface;
        this.stride = surface.width;

        pixels = surface.pixels;
        mask = surface.mask;

        if (gradient == null) {
            gradient = new int[stride];
        }

        if (spanPool == null) {
            spanPool = new SpanPool(poolSize, poolDepth);
        }
    }

    /**
     * Resets the pool shared by every instance, not a pool of this instance's own, so it affects
     * runs queued through any rasterizer.
     */
    public void flush() {
        spanPool.reset();
    }

    /**
     * Passes this instance's surface to the shared pool's flushTo. The blended draws only queue
     * runs, so their output depends on this call.
     */
    public final void present() {
        spanPool.flushTo(surface);
    }

    /**
     * Orders the face's first three vertices, with their vertexData, by screenY using three
     * compare-and-swaps, lowest row first. Equal rows put the smaller screenX first. Example: rows
     * 7, 3 and 9 swap the first two to give 3, 7, 9, and the other two tests pass. The results go
     * into the statics that every draw method reads next.
     */
    private void sortVertices(Face face) {
        vTop = face.vertices[0];
        vMid = face.vertices[1];
        vBot = face.vertices[2];

        aTop = face.vertexData[0];
        aMid = face.vertexData[1];
        aBot = face.vertexData[2];

        // Swaps when vMid is strictly above vTop, or on the same row and further left. After this
        // test and the next one, vTop holds the minimum.
        if (vMid.screenY <= vTop.screenY && (vMid.screenY < vTop.screenY || vMid.screenX < vTop.screenX)) {
            tmpVertex = vTop;
            vTop = vMid;
            vMid = tmpVertex;

            tmpAttr = aTop;
            aTop = aMid;
            aMid = tmpAttr;
        }

        // Compares against the current vTop, which may already be the old vMid.
        if (vBot.screenY <= vTop.screenY && (vBot.screenY < vTop.screenY || vBot.screenX < vTop.screenX)) {
            tmpVertex = vTop;
            vTop = vBot;
            vBot = tmpVertex;

            tmpAttr = aTop;
            aTop = aBot;
            aBot = tmpAttr;
        }

        // The last test only orders the two remaining vertices, because vTop is already final.
        if (vBot.screenY <= vMid.screenY && (vBot.screenY < vMid.screenY || vBot.screenX < vMid.screenX)) {
            tmpVertex = vMid;
            vMid = vBot;
            vBot = tmpVertex;

            tmpAttr = aMid;
            aMid = aBot;
            aBot = tmpAttr;
        }
    }

    /**
     * Affine texturing from a palette image: u and v are interpolated linearly in screen space and
     * looked up per pixel through fillIndexedSpan. Every draw method that follows repeats these
     * steps with small variations.
     */
    public void drawIndexedTriangle(Face face, IndexedImage image) {
        sortVertices(face);

        // Heights are whole rows, because screenY values are multiplied by stride as ints. After
        // sorting they are zero or positive.
        heightTopMid = vMid.screenY - vTop.screenY;
        heightTopBot = vBot.screenY - vTop.screenY;
        heightMidBot = vBot.screenY - vMid.screenY;

        // A zero-height edge is skipped so there is no division by zero. Its stale gradients from
        // an earlier triangle never affect a drawn row.
        if (heightTopMid != 0.0f) {
            // One reciprocal, then several multiplies. Example: height 8 gives invStep 0.125, and
            // x going from 10 to 30 gives slopeTopMid 2.5 pixels per row.
            invStep = 1.0f / heightTopMid;
            slopeTopMid = (vMid.screenX - vTop.screenX) * invStep;
            dUdyTopMid = (aMid.u - aTop.u) * invStep;
            dVdyTopMid = (aMid.v - aTop.v) * invStep;
        }

        if (heightTopBot != 0.0f) {
            invStep = 1.0f / heightTopBot;
            slopeTopBot = (vBot.screenX - vTop.screenX) * invStep;
            dUdyTopBot = (aBot.u - aTop.u) * invStep;
            dVdyTopBot = (aBot.v - aTop.v) * invStep;
        }

        if (heightMidBot != 0.0f) {
            invStep = 1.0f / heightMidBot;
            slopeMidBot = (vBot.screenX - vMid.screenX) * invStep;
            dUdyMidBot = (aBot.u - aMid.u) * invStep;
            dVdyMidBot = (aBot.v - aMid.v) * invStep;
        }

        // Position of the long edge on vMid's row. For vTop.screenX 10, slopeTopBot 1.5 and
        // heightTopMid 4, xAtMid is 16.
        xAtMid = heightTopMid * slopeTopBot + vTop.screenX;
        uAtMid = heightTopMid * dUdyTopBot + aTop.u;
        vAtMid = heightTopMid * dVdyTopBot + aTop.v;
        // With vMid.screenX 12 that gives midSpan 4: the long edge lies right of vMid, so the
        // middle vertex is on the left edge.
        midSpan = xAtMid - vMid.screenX;

        // Zero width means the three vertices are collinear, so nothing is drawn.
        if (midSpan == 0.0f) {
            return;
        }

        // Widens the span by one pixel away from zero: 4 becomes 5 and -4 becomes -5. Afterwards
        // |midSpan| exceeds 1, so its reciprocal is below 1 in size, and the steps are the
        // difference over width plus one.
        if (midSpan < 0.0f) {
            midSpan -= 1.0f;
        } else {
            midSpan += 1.0f;
        }

        invStep = 1.0f / midSpan;

        // Horizontal gradients come from the one row where both ends are known exactly: vMid at
        // one end and the long-edge crossing at the other. The sign of invStep makes them
        // left-to-right steps whichever side vMid is on. Example: u 40 at the crossing, 20 at vMid
        // and midSpan 5 give dUdx 4.
        dUdx = (uAtMid - aMid.u) * invStep;
        dVdx = (vAtMid - aMid.v) * invStep;

        // Packs the per-pixel step in the same layout as the per-row start value. u's step times
        // 256 goes in the high half, and v's step times the image's floatWidth is masked to the
        // low 16 bits. Example: dUdx 0.5 puts 128 << 16 in the high half.
        stepUV = ((int) (dUdx * 256.0f) << 16) + ((int) (dVdx * image.floatWidth) & 0xFFFF);

        // Index of the first pixel on vTop's row. The loop adds stride per row, so the first half
        // stops just before vMid's row.
        int rowStart = vTop.screenY * stride;
        int rowEnd = vMid.screenY * stride;
        // bottomRow + stride becomes the second half's bound, so that half covers vMid's row
        // through vBot's row inclusive. Example: rows 10, 14 and 20 give rows 10 to 13, then 14 to
        // 20.
        int bottomRow = vBot.screenY * stride;

        indices = image.indices;
        palette = image.palette;

        // Both edges start at vTop; xA is the left edge and xB the right. Attributes are tracked
        // only on the left edge, because each span starts there and steps right.
        float xB = vTop.screenX;
        float xA = xB;
        float u = aTop.u;
        float v = aTop.v;

        float dxA, duA, dvA, dxB;

        // If the long edge crosses vMid's row left of vMid, it is the left edge for the whole
        // triangle, and the right edge changes at vMid. Otherwise the left edge runs from vTop to
        // vMid and is the one that changes.
        if (xAtMid < vMid.screenX) {
            dxA = slopeTopBot;
            duA = dUdyTopBot;
            dvA = dVdyTopBot;
            dxB = slopeTopMid;
        } else {
            dxA = slopeTopMid;
            duA = dUdyTopMid;
            dvA = dVdyTopMid;
            dxB = slopeTopBot;
        }

        // Two passes: the rows above vMid, then vMid's row down to vBot. Between passes only the
        // edge that ends at vMid is replaced.
        for (int half = 0; half < 2; half++) {
            while (rowStart < rowEnd) {
                // Edge x positions truncate toward zero, and a span whose right end is not past
                // its left end draws nothing. The start value packs u and v as 8.8 fixed point: u
                // * 256 in the high 16 bits and v * 256 in the low 16. Example: u 3.5 and v 2.25
                // pack as 896 << 16 plus 576.
                fillIndexedSpan(rowStart + (int) xA, rowStart + (int) xB, ((int) (u * 256.0f) << 16) + ((int) (v * 256.0f) & 0xFFFF));

                xA += dxA;
                xB += dxB;
                u += duA;
                v += dvA;
                rowStart += stride;
            }

            // From here the bound includes vBot's row. rowStart already stands on vMid's row,
            // because the first loop stopped exactly there.
            rowEnd = bottomRow + stride;

            // Same test as before the loop. The side that met vMid restarts exactly at vMid, which
            // also discards drift built up by repeated additions on that edge.
            if (xAtMid < vMid.screenX) {
                xB = vMid.screenX;
                dxB = slopeMidBot;
            } else {
                // A restarting left edge also takes vMid's own attributes and the vMid-to-vBot
                // gradients, since attributes are carried only on the left.
                xA = vMid.screenX;
                u = aMid.u;
                v = aMid.v;
                dxA = slopeMidBot;
                duA = dUdyMidBot;
                dvA = dVdyMidBot;
            }
        }
    }

    /**
     * Writes palette colours into pixels from start up to, but not including, end, wherever the
     * mask is clear. Covered pixels are jumped over by their mask value, and the texture
     * coordinate advances by the same number of steps, so texels stay aligned with screen x after
     * a gap.
     */
    private final void fillIndexedSpan(int start, int end, int packedUV) {
        int count = end - start;

        while (count > 0) {
            // Mask bytes are read unsigned, so skips range from 1 to 255.
            int skip = mask[start] & 0xFF;

            if (skip != 0) {
                // Skipping k pixels advances the coordinate by k steps: a skip of 3 adds 3 *
                // stepUV.
                packedUV += stepUV * skip;
                // A skip can run past the span's end. count then goes negative and the loop ends.
                count -= skip;
                start += skip;
            } else {
                // Marks the pixel with the number of pixels left in this span, itself included, so
                // a later span landing here jumps over the rest of it in one step. In a 10-pixel
                // span the first pixel stores 10 and the last stores 1. The byte cast keeps only
                // the low 8 bits, so a count of 300 stores 44.
                mask[start] = (byte) count;
                // (packedUV & 0xFF00) is v's whole part times 256, the row offset, and bits 24 to
                // 31 are u's whole part, the column; both wrap at 256. Example: u 3.5 and v 2.25
                // read index 2 * 256 + 3 = 515. The index byte is masked to 0 to 255 before the
                // palette lookup.
                pixels[start++] = palette[indices[((packedUV & 0xFF00) + ((packedUV >> 24) & 0xFF))] & 0xFF];
                packedUV += stepUV;
                count--;
            }
        }
    }

    /**
     * Same walk as drawIndexedTriangle, but texels come straight from a packed-colour PixelBuffer
     * with no palette step. renderTextured forwards here.
     */
    public void drawTexturedTriangle(Face face, PixelBuffer buffer) {
        sortVertices(face);

        heightTopMid = vMid.screenY - vTop.screenY;
        heightTopBot = vBot.screenY - vTop.screenY;
        heightMidBot = vBot.screenY - vMid.screenY;

        if (heightTopMid != 0.0f) {
            invStep = 1.0f / heightTopMid;
            slopeTopMid = (vMid.screenX - vTop.screenX) * invStep;
            dUdyTopMid = (aMid.u - aTop.u) * invStep;
            dVdyTopMid = (aMid.v - aTop.v) * invStep;
        }

        if (heightTopBot != 0.0f) {
            invStep = 1.0f / heightTopBot;
            slopeTopBot = (vBot.screenX - vTop.screenX) * invStep;
            dUdyTopBot = (aBot.u - aTop.u) * invStep;
            dVdyTopBot = (aBot.v - aTop.v) * invStep;
        }

        if (heightMidBot != 0.0f) {
            invStep = 1.0f / heightMidBot;
            slopeMidBot = (vBot.screenX - vMid.screenX) * invStep;
            dUdyMidBot = (aBot.u - aMid.u) * invStep;
            dVdyMidBot = (aBot.v - aMid.v) * invStep;
        }

        xAtMid = heightTopMid * slopeTopBot + vTop.screenX;
        uAtMid = heightTopMid * dUdyTopBot + aTop.u;
        vAtMid = heightTopMid * dVdyTopBot + aTop.v;
        midSpan = xAtMid - vMid.screenX;

        if (midSpan == 0.0f) {
            return;
        }

        if (midSpan < 0.0f) {
            midSpan -= 1.0f;
        } else {
            midSpan += 1.0f;
        }

        invStep = 1.0f / midSpan;

        dUdx = (uAtMid - aMid.u) * invStep;
        dVdx = (vAtMid - aMid.v) * invStep;

        stepUV = ((int) (dUdx * 256.0f) << 16) + ((int) (dVdx * buffer.floatWidth) & 0xFFFF);

        int rowStart = vTop.screenY * stride;
        int rowEnd = vMid.screenY * stride;
        int bottomRow = vBot.screenY * stride;

        // Must be set before the rows run, because fillTexturedSpan reads the static texture, not
        // the buffer argument.
        texture = buffer.pixels;

        float xB = vTop.screenX;
        float xA = xB;

        float u = aTop.u;
        float v = aTop.v;

        float dxA, duA, dvA, dxB;

        if (xAtMid < vMid.screenX) {
            dxA = slopeTopBot;
            duA = dUdyTopBot;
            dvA = dVdyTopBot;
            dxB = slopeTopMid;
        } else {
            dxA = slopeTopMid;
            duA = dUdyTopMid;
            dvA = dVdyTopMid;
            dxB = slopeTopBot;
        }

        for (int half = 0; half < 2; half++) {
            while (rowStart < rowEnd) {
                fillTexturedSpan(rowStart + (int) xA, rowStart + (int) xB, ((int) (u * 256.0f) << 16) + ((int) (v * 256.0f) & 0xFFFF));

                xA += dxA;
                xB += dxB;
                u += duA;
                v += dvA;
                rowStart += stride;
            }

            rowEnd = bottomRow + stride;

            if (xAtMid < vMid.screenX) {
                xB = vMid.screenX;
                dxB = slopeMidBot;
            } else {
                xA = vMid.screenX;
                u = aMid.u;
                v = aMid.v;
                dxA = slopeMidBot;
                duA = dUdyMidBot;
                dvA = dVdyMidBot;
            }
        }
    }

    /**
     * Writes texels into the uncovered pixels of one row, using the same 256-wide index as the
     * indexed span. The count stored in the mask lets later triangles step over the rest of this
     * span at once.
     */
    private final void fillTexturedSpan(int start, int end, int packedUV) {
        int count = end - start;

        while (count > 0) {
            int skip = mask[start] & 0xFF;

            if (skip != 0) {
                packedUV += stepUV * skip;
                count -= skip;
                start += skip;
            } else {
                mask[start] = (byte) count;
                // Example: a high half of 0x0A40 (u 10.25) and a low half of 0x1180 (v 17.5) read
                // index 0x1100 + 0x0A = 4362.
                pixels[start++] = texture[((packedUV & 0xFF00) + ((packedUV >> 24) & 0xFF))];
                packedUV += stepUV;
                count--;
            }
        }
    }

    /**
     * Affine texture averaged half-and-half with an interpolated vertex colour. Shade x, y and z
     * are red, green and blue times 255, so values outside 0 to 1 would spill into a neighbouring
     * channel. Each row's start colour is combined with a per-triangle table of offsets in
     * gradient.
     */
    public void drawGouraudTexturedTriangle(Face face, PixelBuffer buffer) {
        sortVertices(face);

        heightTopMid = vMid.screenY - vTop.screenY;
        heightTopBot = vBot.screenY - vTop.screenY;
        heightMidBot = vBot.screenY - vMid.screenY;

        if (heightTopMid != 0.0f) {
            invStep = 1.0f / heightTopMid;
            slopeTopMid = (vMid.screenX - vTop.screenX) * invStep;
            dUdyTopMid = (aMid.u - aTop.u) * invStep;
            dVdyTopMid = (aMid.v - aTop.v) * invStep;
            // Shade gradients per row follow the same pattern as u and v, with one reciprocal per
            // edge.
            dRdyTopMid = (aMid.shade.x - aTop.shade.x) * invStep;
            dGdyTopMid = (aMid.shade.y - aTop.shade.y) * invStep;
            dBdyTopMid = (aMid.shade.z - aTop.shade.z) * invStep;
        }

        if (heightTopBot != 0.0f) {
            invStep = 1.0f / heightTopBot;
            slopeTopBot = (vBot.screenX - vTop.screenX) * invStep;
            dUdyTopBot = (aBot.u - aTop.u) * invStep;
            dVdyTopBot = (aBot.v - aTop.v) * invStep;
            dRdyTopBot = (aBot.shade.x - aTop.shade.x) * invStep;
            dGdyTopBot = (aBot.shade.y - aTop.shade.y) * invStep;
            dBdyTopBot = (aBot.shade.z - aTop.shade.z) * invStep;
        }

        if (heightMidBot != 0.0f) {
            invStep = 1.0f / heightMidBot;
            slopeMidBot = (vBot.screenX - vMid.screenX) * invStep;
            dUdyMidBot = (aBot.u - aMid.u) * invStep;
            dVdyMidBot = (aBot.v - aMid.v) * invStep;
            dRdyMidBot = (aBot.shade.x - aMid.shade.x) * invStep;
            dGdyMidBot = (aBot.shade.y - aMid.shade.y) * invStep;
            dBdyMidBot = (aBot.shade.z - aMid.shade.z) * invStep;
        }

        xAtMid = heightTopMid * slopeTopBot + vTop.screenX;
        uAtMid = heightTopMid * dUdyTopBot + aTop.u;
        vAtMid = heightTopMid * dVdyTopBot + aTop.v;

        // Colour where the long edge crosses vMid's row, the far end of the widest span.
        rAtMid = heightTopMid * dRdyTopBot + aTop.shade.x;
        gAtMid = heightTopMid * dGdyTopBot + aTop.shade.y;
        bAtMid = heightTopMid * dBdyTopBot + aTop.shade.z;

        midSpan = xAtMid - vMid.screenX;

        if (midSpan == 0.0f) {
            return;
        }

        if (midSpan < 0.0f) {
            midSpan -= 1.0f;
        } else {
            midSpan += 1.0f;
        }

        invStep = 1.0f / midSpan;

        dUdx = (uAtMid - aMid.u) * invStep;
        dVdx = (vAtMid - aMid.v) * invStep;

        float rampB = 0.0f;
        float rampG = 0.0f;
        float rampR = 0.0f;

        // 255 / midSpan folds the 0-to-1 to 0-to-255 scaling into the reciprocal, so the ramp
        // steps are already in channel units. Example: red 0.2 at vMid, 0.6 at the crossing and
        // midSpan 5 give dRdx 0.4 * 51 = 20.4.
        invStep = 255.0f / midSpan;

        float dRdx = (rAtMid - aMid.shade.x) * invStep;
        float dGdx = (gAtMid - aMid.shade.y) * invStep;
        float dBdx = (bAtMid - aMid.shade.z) * invStep;

        // The table length is the widened width truncated toward zero, made positive: midSpan -7.6
        // gives 7 entries.
        int count = (int) midSpan;

        if (count < 0) {
            count = -count;
        }

        // Colour ramp across the widest span, added to each row's start colour.
        for (int k = 0; k < count; k++) {
            // Each channel offset is truncated separately and may be negative. Packing is linear,
            // so rgb plus this packed offset equals the packing of the per-channel sums, and each
            // channel is right while its own sum stays in 0 to 255. Example: green 100 and blue 10
            // plus offsets -20 and +5 give 80 and 15.
            gradient[k] = ((int) rampR << 16) + ((int) rampG << 8) + (int) rampB;
            // The ramps accumulate from 0, so entry k is the colour offset k pixels to the right
            // of a span's start.
            rampR += dRdx;
            rampG += dGdx;
            rampB += dBdx;
        }

        stepUV = ((int) (dUdx * 256.0f) << 16) + ((int) (dVdx * buffer.floatWidth) & 0xFFFF);

        int rowStart = vTop.screenY * stride;
        int rowEnd = vMid.screenY * stride;
        int bottomRow = vBot.screenY * stride;

        texture = buffer.pixels;

        float xB = vTop.screenX;
        float xA = xB;

        float u = aTop.u;
        float v = aTop.v;

        float r = aTop.shade.x;
        float g = aTop.shade.y;
        float b = aTop.shade.z;

        float dxA, duA, dvA, drA, dgA, dbA, dxB;

        if (xAtMid < vMid.screenX) {
            dxA = slopeTopBot;
            duA = dUdyTopBot;
            dvA = dVdyTopBot;
            drA = dRdyTopBot;
            dgA = dGdyTopBot;
            dbA = dBdyTopBot;
            dxB = slopeTopMid;
        } else {
            dxA = slopeTopMid;
            duA = dUdyTopMid;
            dvA = dVdyTopMid;
            drA = dRdyTopMid;
            dgA = dGdyTopMid;
            dbA = dBdyTopMid;
            dxB = slopeTopBot;
        }

        for (int half = 0; half < 2; half++) {
            while (rowStart < rowEnd) {
                // The row's start colour packs r, g and b times 255 as 0xRRGGBB. gradient supplies
                // the change across the row, so only the left edge carries colour.
                fillGouraudTexturedSpan(rowStart + (int) xA, rowStart + (int) xB, ((int) (u * 256.0f) << 16) + ((int) (v * 256.0f) & 0xFFFF), ((int) (r * 255.0f) << 16) + ((int) (g * 255.0f) << 8) + (int) (b * 255.0f));

                xA += dxA;
                xB += dxB;
                u += duA;
                v += dvA;
                r += drA;
                g += dgA;
                b += dbA;
                rowStart += stride;
            }

            rowEnd = bottomRow + stride;

            if (xAtMid < vMid.screenX) {
                xB = vMid.screenX;
                dxB = slopeMidBot;
            } else {
                // Restarting at vMid also resets the colour, since colour is carried on the left
                // edge together with u and v.
                xA = vMid.screenX;
                u = aMid.u;
                v = aMid.v;
                r = aMid.shade.x;
                g = aMid.shade.y;
                b = aMid.shade.z;
                dxA = slopeMidBot;
                duA = dUdyMidBot;
                dvA = dVdyMidBot;
                drA = dRdyMidBot;
                dgA = dGdyMidBot;
                dbA = dBdyMidBot;
            }
        }
    }

    /**
     * For each pixel, reads a texel and a shade and averages them channel by channel. total -
     * count is the pixel's offset from the span start, so gradient is indexed by position even
     * after skips.
     */
    private final void fillGouraudTexturedSpan(int start, int end, int packedUV, int rgb) {
        int count = end - start;
        int total = count;

        while (count > 0) {
            int skip = mask[start] & 0xFF;

            if (skip != 0) {
                packedUV += stepUV * skip;
                count -= skip;
                start += skip;
            } else {
                mask[start] = (byte) count;
                // Offset from the span start: after 3 pixels of a 10-pixel span, count is 7 and
                // the index is 3.
                int shade = gradient[total - count] + rgb;
                int texel = texture[((packedUV & 0xFF00) + ((packedUV >> 24) & 0xFF))];
                // Clearing each byte's low bit before shifting right stops a bit from one channel
                // dropping into the top of the next. The two halves then add without carries.
                // Example: channels 0xFF and 0x41 give 0x7F + 0x20 = 0x9F.
                pixels[start++] = ((texel & 0xFEFEFEFE) >> 1) + ((shade & 0xFEFEFEFE) >> 1);
                packedUV += stepUV;
                count--;
            }
        }
    }

    /**
     * Palette-image version of the shaded texture path. The only difference is the palette lookup
     * in fillGouraudIndexedSpan.
     */
    public void drawGouraudIndexedTriangle(Face face, IndexedImage image) {
        sortVertices(face);

        heightTopMid = vMid.screenY - vTop.screenY;
        heightTopBot = vBot.screenY - vTop.screenY;
        heightMidBot = vBot.screenY - vMid.screenY;

        if (heightTopMid != 0.0f) {
            invStep = 1.0f / heightTopMid;
            slopeTopMid = (vMid.screenX - vTop.screenX) * invStep;
            dUdyTopMid = (aMid.u - aTop.u) * invStep;
            dVdyTopMid = (aMid.v - aTop.v) * invStep;
            dRdyTopMid = (aMid.shade.x - aTop.shade.x) * invStep;
            dGdyTopMid = (aMid.shade.y - aTop.shade.y) * invStep;
            dBdyTopMid = (aMid.shade.z - aTop.shade.z) * invStep;
        }

        if (heightTopBot != 0.0f) {
            invStep = 1.0f / heightTopBot;
            slopeTopBot = (vBot.screenX - vTop.screenX) * invStep;
            dUdyTopBot = (aBot.u - aTop.u) * invStep;
            dVdyTopBot = (aBot.v - aTop.v) * invStep;
            dRdyTopBot = (aBot.shade.x - aTop.shade.x) * invStep;
            dGdyTopBot = (aBot.shade.y - aTop.shade.y) * invStep;
            dBdyTopBot = (aBot.shade.z - aTop.shade.z) * invStep;
        }

        if (heightMidBot != 0.0f) {
            invStep = 1.0f / heightMidBot;
            slopeMidBot = (vBot.screenX - vMid.screenX) * invStep;
            dUdyMidBot = (aBot.u - aMid.u) * invStep;
            dVdyMidBot = (aBot.v - aMid.v) * invStep;
            dRdyMidBot = (aBot.shade.x - aMid.shade.x) * invStep;
            dGdyMidBot = (aBot.shade.y - aMid.shade.y) * invStep;
            dBdyMidBot = (aBot.shade.z - aMid.shade.z) * invStep;
        }

        xAtMid = heightTopMid * slopeTopBot + vTop.screenX;
        uAtMid = heightTopMid * dUdyTopBot + aTop.u;
        vAtMid = heightTopMid * dVdyTopBot + aTop.v;

        rAtMid = heightTopMid * dRdyTopBot + aTop.shade.x;
        gAtMid = heightTopMid * dGdyTopBot + aTop.shade.y;
        bAtMid = heightTopMid * dBdyTopBot + aTop.shade.z;

        midSpan = xAtMid - vMid.screenX;

        if (midSpan == 0.0f) {
            return;
        }

        if (midSpan < 0.0f) {
            midSpan -= 1.0f;
        } else {
            midSpan += 1.0f;
        }

        invStep = 1.0f / midSpan;

        dUdx = (uAtMid - aMid.u) * invStep;
        dVdx = (vAtMid - aMid.v) * invStep;

        float rampB = 0.0f;
        float rampG = 0.0f;
        float rampR = 0.0f;

        invStep = 255.0f / midSpan;

        float dRdx = (rAtMid - aMid.shade.x) * invStep;
        float dGdx = (gAtMid - aMid.shade.y) * invStep;
        float dBdx = (bAtMid - aMid.shade.z) * invStep;

        int count = (int) midSpan;

        if (count < 0) {
            count = -count;
        }

        // Same ramp as the shaded texture path. With midSpan -6 and a blue difference of 0.3, dBdx
        // is 0.3 * (255 / -6) = -12.75, so the entries run 0, -12, -25, -38 and on.
        for (int k = 0; k < count; k++) {
            gradient[k] = ((int) rampR << 16) + ((int) rampG << 8) + (int) rampB;
            rampR += dRdx;
            rampG += dGdx;
            rampB += dBdx;
        }

        stepUV = ((int) (dUdx * 256.0f) << 16) + ((int) (dVdx * image.floatWidth) & 0xFFFF);

        int rowStart = vTop.screenY * stride;
        int rowEnd = vMid.screenY * stride;
        int bottomRow = vBot.screenY * stride;

        indices = image.indices;
        palette = image.palette;

        float xB = vTop.screenX;
        float xA = xB;

        float u = aTop.u;
        float v = aTop.v;

        float r = aTop.shade.x;
        float g = aTop.shade.y;
        float b = aTop.shade.z;

        float dxA, duA, dvA, drA, dgA, dbA, dxB;

        if (xAtMid < vMid.screenX) {
            dxA = slopeTopBot;
            duA = dUdyTopBot;
            dvA = dVdyTopBot;
            drA = dRdyTopBot;
            dgA = dGdyTopBot;
            dbA = dBdyTopBot;
            dxB = slopeTopMid;
        } else {
            dxA = slopeTopMid;
            duA = dUdyTopMid;
            dvA = dVdyTopMid;
            drA = dRdyTopMid;
            dgA = dGdyTopMid;
            dbA = dBdyTopMid;
            dxB = slopeTopBot;
        }

        for (int half = 0; half < 2; half++) {
            while (rowStart < rowEnd) {
                fillGouraudIndexedSpan(rowStart + (int) xA, rowStart + (int) xB, ((int) (u * 256.0f) << 16) + ((int) (v * 256.0f) & 0xFFFF), ((int) (r * 255.0f) << 16) + ((int) (g * 255.0f) << 8) + (int) (b * 255.0f));

                xA += dxA;
                xB += dxB;
                u += duA;
                v += dvA;
                r += drA;
                g += dgA;
                b += dbA;
                rowStart += stride;
            }

            rowEnd = bottomRow + stride;

            if (xAtMid < vMid.screenX) {
                xB = vMid.screenX;
                dxB = slopeMidBot;
            } else {
                xA = vMid.screenX;
                u = aMid.u;
                v = aMid.v;
                r = aMid.shade.x;
                g = aMid.shade.y;
                b = aMid.shade.z;
                dxA = slopeMidBot;
                duA = dUdyMidBot;
                dvA = dVdyMidBot;
                drA = dRdyMidBot;
                dgA = dGdyMidBot;
                dbA = dBdyMidBot;
            }
        }
    }

    /**
     * Averages a palette colour with the ramped shade, as the texture version does with a texel.
     */
    private final void fillGouraudIndexedSpan(int start, int end, int packedUV, int rgb) {
        int count = end - start;
        int total = count;

        while (count > 0) {
            int skip = mask[start] & 0xFF;

            if (skip != 0) {
                packedUV += stepUV * skip;
                count -= skip;
                start += skip;
            } else {
                mask[start] = (byte) count;
                int shade = gradient[total - count] + rgb;
                int texel = palette[indices[((packedUV & 0xFF00) + ((packedUV >> 24) & 0xFF))] & 0xFF];
                pixels[start++] = ((texel & 0xFEFEFEFE) >> 1) + ((shade & 0xFEFEFEFE) >> 1);
                packedUV += stepUV;
                count--;
            }
        }
    }

    /**
     * Perspective-correct texturing with one division per drawn pixel. The edges carry u * invZ, v
     * * invZ and invZ instead of u and v, with invZ taken from each Vertex.
     */
    public void drawPerspectiveTriangle(Face face, PixelBuffer buffer) {
        sortVertices(face);

        heightTopMid = vMid.screenY - vTop.screenY;
        heightTopBot = vBot.screenY - vTop.screenY;
        heightMidBot = vBot.screenY - vMid.screenY;

        // The code interpolates u * invZ, v * invZ and invZ linearly across the
        // screen, and dividing the first two by the third per pixel gives u and v back. Example: u
        // 0 at invZ 1 and u 10 at invZ 0.5 give products 0 and 5. Halfway, 2.5 / 0.75
        // gives u of about 3.33 instead of the linear 5. invZ must be non-zero wherever a
        // pixel is drawn.
        float wTop = aTop.u * vTop.invZ;
        float wTopV = aTop.v * vTop.invZ;
        float wMid = aMid.u * vMid.invZ;
        float wMidV = aMid.v * vMid.invZ;
        float wBot = aBot.u * vBot.invZ;
        float wBotV = aBot.v * vBot.invZ;

        if (heightTopMid != 0.0f) {
            invStep = 1.0f / heightTopMid;
            slopeTopMid = (vMid.screenX - vTop.screenX) * invStep;
            dUdyTopMid = (wMid - wTop) * invStep;
            dVdyTopMid = (wMidV - wTopV) * invStep;
            // invZ itself is stepped per row on each edge, with its own gradient.
            dWdyTopMid = (vMid.invZ - vTop.invZ) * invStep;
        }

        if (heightTopBot != 0.0f) {
            invStep = 1.0f / heightTopBot;
            slopeTopBot = (vBot.screenX - vTop.screenX) * invStep;
            dUdyTopBot = (wBot - wTop) * invStep;
            dVdyTopBot = (wBotV - wTopV) * invStep;
            dWdyTopBot = (vBot.invZ - vTop.invZ) * invStep;
        }

        if (heightMidBot != 0.0f) {
            invStep = 1.0f / heightMidBot;
            slopeMidBot = (vBot.screenX - vMid.screenX) * invStep;
            dUdyMidBot = (wBot - wMid) * invStep;
            dVdyMidBot = (wBotV - wMidV) * invStep;
            dWdyMidBot = (vBot.invZ - vMid.invZ) * invStep;
        }

        xAtMid = heightTopMid * slopeTopBot + vTop.screenX;
        uAtMid = heightTopMid * dUdyTopBot + wTop;
        vAtMid = heightTopMid * dVdyTopBot + wTopV;
        // All three interpolants at the long edge's crossing of vMid's row. The per-pixel changes
        // follow from them.
        wAtMid = heightTopMid * dWdyTopBot + vTop.invZ;
        midSpan = xAtMid - vMid.screenX;

        if (midSpan == 0.0f) {
            return;
        }

        if (midSpan < 0.0f) {
            midSpan -= 1.0f;
        } else {
            midSpan += 1.0f;
        }

        invStep = 1.0f / midSpan;

        // These are gradients of the products, not of u and v; the fill divides them back per
        // pixel.
        dUdx = (uAtMid - wMid) * invStep;
        dVdx = (vAtMid - wMidV) * invStep;
        dWdx = (wAtMid - vMid.invZ) * invStep;

        int rowStart = vTop.screenY * stride;
        int rowEnd = vMid.screenY * stride;
        int bottomRow = vBot.screenY * stride;

        texture = buffer.pixels;

        float xB = vTop.screenX;
        float xA = xB;

        // The left edge starts from the products at vTop, not from raw u and v.
        float uA = wTop;
        float vA = wTopV;
        float w = vTop.invZ;

        float dxA, duA, dvA, dlA, dxB;

        if (xAtMid < vMid.screenX) {
            dxA = slopeTopBot;
            duA = dUdyTopBot;
            dvA = dVdyTopBot;
            dlA = dWdyTopBot;
            dxB = slopeTopMid;
        } else {
            dxA = slopeTopMid;
            duA = dUdyTopMid;
            dvA = dVdyTopMid;
            dlA = dWdyTopMid;
            dxB = slopeTopBot;
        }

        for (int half = 0; half < 2; half++) {
            while (rowStart < rowEnd) {
                // Unlike the affine paths, the coordinates go in as floats, so no packed start
                // value is built here.
                fillPerspectiveTexturedSpan(rowStart + (int) xA, rowStart + (int) xB, uA, vA, w);

                xA += dxA;
                xB += dxB;
                uA += duA;
                vA += dvA;
                w += dlA;
                rowStart += stride;
            }

            rowEnd = bottomRow + stride;

            if (xAtMid < vMid.screenX) {
                xB = vMid.screenX;
                dxB = slopeMidBot;
            } else {
                // Restarts at vMid with vMid's products and invZ.
                xA = vMid.screenX;
                uA = wMid;
                vA = wMidV;
                w = vMid.invZ;
                dxA = slopeMidBot;
                duA = dUdyMidBot;
                dvA = dVdyMidBot;
                dlA = dWdyMidBot;
            }
        }
    }

    /**
     * Perspective-correct fill that divides by the interpolated invZ at every drawn pixel.
     */
    private final void fillPerspectiveTexturedSpan(int start, int end, float uA, float vA, float w) {
        // z is 1 / invZ at the current pixel, and multiplying the carried products by it gives
        // texel u and v.
        int count = end - start;

        while (count > 0) {
            int skip = mask[start] & 0xFF;

            if (skip != 0) {
                // Skips advance all three interpolants by k steps, because the values depend on
                // screen position, not on how many pixels were drawn.
                float skipF = skip;
                uA += dUdx * skipF;
                vA += dVdx * skipF;
                w += dWdx * skipF;
                count -= skip;
                start += skip;
            } else {
                // One division per drawn pixel; skipped pixels cost none.
                float z = 1.0f / w;
                mask[start] = (byte) count;
                // Texel units here, not 8.8: the row (v) shifted left by 8 plus the column (u),
                // with the sum wrapped to 16 bits. Example: u 5.9 and v 2.2 read 2 * 256 + 5 =
                // 517. A column past 255 carries into the row.
                pixels[start++] = texture[((int) (vA * z) << 8) + (int) (uA * z) & 0xFFFF];
                uA += dUdx;
                vA += dVdx;
                w += dWdx;
                count--;
            }
        }
    }

    /**
     * Per-pixel perspective divide, reading a palette image instead of packed texels.
     */
    public void drawPerspectiveIndexedTriangle(Face face, IndexedImage image) {
        sortVertices(face);

        heightTopMid = vMid.screenY - vTop.screenY;
        heightTopBot = vBot.screenY - vTop.screenY;
        heightMidBot = vBot.screenY - vMid.screenY;

        float wTop = aTop.u * vTop.invZ;
        float wTopV = aTop.v * vTop.invZ;
        float wMid = aMid.u * vMid.invZ;
        float wMidV = aMid.v * vMid.invZ;
        float wBot = aBot.u * vBot.invZ;
        float wBotV = aBot.v * vBot.invZ;

        if (heightTopMid != 0.0f) {
            invStep = 1.0f / heightTopMid;
            slopeTopMid = (vMid.screenX - vTop.screenX) * invStep;
            dUdyTopMid = (wMid - wTop) * invStep;
            dVdyTopMid = (wMidV - wTopV) * invStep;
            dWdyTopMid = (vMid.invZ - vTop.invZ) * invStep;
        }

        if (heightTopBot != 0.0f) {
            invStep = 1.0f / heightTopBot;
            slopeTopBot = (vBot.screenX - vTop.screenX) * invStep;
            dUdyTopBot = (wBot - wTop) * invStep;
            dVdyTopBot = (wBotV - wTopV) * invStep;
            dWdyTopBot = (vBot.invZ - vTop.invZ) * invStep;
        }

        if (heightMidBot != 0.0f) {
            invStep = 1.0f / heightMidBot;
            slopeMidBot = (vBot.screenX - vMid.screenX) * invStep;
            dUdyMidBot = (wBot - wMid) * invStep;
            dVdyMidBot = (wBotV - wMidV) * invStep;
            dWdyMidBot = (vBot.invZ - vMid.invZ) * invStep;
        }

        xAtMid = heightTopMid * slopeTopBot + vTop.screenX;
        uAtMid = heightTopMid * dUdyTopBot + wTop;
        vAtMid = heightTopMid * dVdyTopBot + wTopV;
        wAtMid = heightTopMid * dWdyTopBot + vTop.invZ;
        midSpan = xAtMid - vMid.screenX;

        if (midSpan == 0.0f) {
            return;
        }

        if (midSpan < 0.0f) {
            midSpan -= 1.0f;
        } else {
            midSpan += 1.0f;
        }

        invStep = 1.0f / midSpan;

        dUdx = (uAtMid - wMid) * invStep;
        dVdx = (vAtMid - wMidV) * invStep;
        dWdx = (wAtMid - vMid.invZ) * invStep;

        int rowStart = vTop.screenY * stride;
        int rowEnd = vMid.screenY * stride;
        int bottomRow = vBot.screenY * stride;

        indices = image.indices;
        palette = image.palette;

        float xB = vTop.screenX;
        float xA = xB;

        float uA = wTop;
        float vA = wTopV;
        float w = vTop.invZ;

        float dxA, duA, dvA, dlA, dxB;

        if (xAtMid < vMid.screenX) {
            dxA = slopeTopBot;
            duA = dUdyTopBot;
            dvA = dVdyTopBot;
            dlA = dWdyTopBot;
            dxB = slopeTopMid;
        } else {
            dxA = slopeTopMid;
            duA = dUdyTopMid;
            dvA = dVdyTopMid;
            dlA = dWdyTopMid;
            dxB = slopeTopBot;
        }

        for (int half = 0; half < 2; half++) {
            while (rowStart < rowEnd) {
                fillPerspectiveIndexedSpan(rowStart + (int) xA, rowStart + (int) xB, uA, vA, w);

                xA += dxA;
                xB += dxB;
                uA += duA;
                vA += dvA;
                w += dlA;
                rowStart += stride;
            }

            rowEnd = bottomRow + stride;

            if (xAtMid < vMid.screenX) {
                xB = vMid.screenX;
                dxB = slopeMidBot;
            } else {
                xA = vMid.screenX;
                uA = wMid;
                vA = wMidV;
                w = vMid.invZ;
                dxA = slopeMidBot;
                duA = dUdyMidBot;
                dvA = dVdyMidBot;
                dlA = dWdyMidBot;
            }
        }
    }

    /**
     * Same per-pixel divide as fillPerspectiveTexturedSpan, followed by a palette lookup.
     */
    private final void fillPerspectiveIndexedSpan(int start, int end, float uA, float vA, float w) {
        int count = end - start;

        while (count > 0) {
            int skip = mask[start] & 0xFF;

            if (skip != 0) {
                float skipF = skip;
                uA += dUdx * skipF;
                vA += dVdx * skipF;
                w += dWdx * skipF;
                count -= skip;
                start += skip;
            } else {
                float z = 1.0f / w;
                mask[start] = (byte) count;
                // The index wraps to 16 bits, and the index byte is masked to 0 to 255 before the
                // palette.
                pixels[start++] = palette[indices[((int) (vA * z) << 8) + (int) (uA * z) & 0xFFFF] & 0xFF];
                uA += dUdx;
                vA += dVdx;
                w += dWdx;
                count--;
            }
        }
    }

    /**
     * Perspective texturing that divides only at the ends of 16-pixel runs and steps linearly
     * between them. Besides the per-pixel gradients it precomputes their totals over 16 pixels.
     */
    public void drawPerspectiveIndexedTriangle16(Face face, IndexedImage image) {
        sortVertices(face);

        heightTopMid = vMid.screenY - vTop.screenY;
        heightTopBot = vBot.screenY - vTop.screenY;
        heightMidBot = vBot.screenY - vMid.screenY;

        float wTop = aTop.u * vTop.invZ;
        float wTopV = aTop.v * vTop.invZ;
        float wMid = aMid.u * vMid.invZ;
        float wMidV = aMid.v * vMid.invZ;
        float wBot = aBot.u * vBot.invZ;
        float wBotV = aBot.v * vBot.invZ;

        if (heightTopMid != 0.0f) {
            invStep = 1.0f / heightTopMid;
            slopeTopMid = (vMid.screenX - vTop.screenX) * invStep;
            dUdyTopMid = (wMid - wTop) * invStep;
            dVdyTopMid = (wMidV - wTopV) * invStep;
            dWdyTopMid = (vMid.invZ - vTop.invZ) * invStep;
        }

        if (heightTopBot != 0.0f) {
            invStep = 1.0f / heightTopBot;
            slopeTopBot = (vBot.screenX - vTop.screenX) * invStep;
            dUdyTopBot = (wBot - wTop) * invStep;
            dVdyTopBot = (wBotV - wTopV) * invStep;
            dWdyTopBot = (vBot.invZ - vTop.invZ) * invStep;
        }

        if (heightMidBot != 0.0f) {
            invStep = 1.0f / heightMidBot;
            slopeMidBot = (vBot.screenX - vMid.screenX) * invStep;
            dUdyMidBot = (wBot - wMid) * invStep;
            dVdyMidBot = (wBotV - wMidV) * invStep;
            dWdyMidBot = (vBot.invZ - vMid.invZ) * invStep;
        }

        xAtMid = heightTopMid * slopeTopBot + vTop.screenX;
        uAtMid = heightTopMid * dUdyTopBot + wTop;
        vAtMid = heightTopMid * dVdyTopBot + wTopV;
        wAtMid = heightTopMid * dWdyTopBot + vTop.invZ;
        midSpan = xAtMid - vMid.screenX;

        if (midSpan == 0.0f) {
            return;
        }

        if (midSpan < 0.0f) {
            midSpan -= 1.0f;
        } else {
            midSpan += 1.0f;
        }

        invStep = 1.0f / midSpan;

        dUdx = (uAtMid - wMid) * invStep;
        dVdx = (vAtMid - wMidV) * invStep;
        dWdx = (wAtMid - vMid.invZ) * invStep;

        // Change over 16 pixels, the far end of each linear run: dUdx 0.01 gives dUdx16 0.16.
        dUdx16 = dUdx * 16.0f;
        dVdx16 = dVdx * 16.0f;
        dWdx16 = dWdx * 16.0f;

        int rowStart = vTop.screenY * stride;
        int rowEnd = vMid.screenY * stride;
        int bottomRow = vBot.screenY * stride;

        indices = image.indices;
        palette = image.palette;

        float xB = vTop.screenX;
        float xA = xB;

        float uA = wTop;
        float vA = wTopV;
        float w = vTop.invZ;

        float dxA, duA, dvA, dlA, dxB;

        if (xAtMid < vMid.screenX) {
            dxA = slopeTopBot;
            duA = dUdyTopBot;
            dvA = dVdyTopBot;
            dlA = dWdyTopBot;
            dxB = slopeTopMid;
        } else {
            dxA = slopeTopMid;
            duA = dUdyTopMid;
            dvA = dVdyTopMid;
            dlA = dWdyTopMid;
            dxB = slopeTopBot;
        }

        for (int half = 0; half < 2; half++) {
            while (rowStart < rowEnd) {
                fillPerspectiveIndexedSpan16(rowStart + (int) xA, rowStart + (int) xB, uA, vA, w);

                xA += dxA;
                xB += dxB;
                uA += duA;
                vA += dvA;
                w += dlA;
                rowStart += stride;
            }

            rowEnd = bottomRow + stride;

            if (xAtMid < vMid.screenX) {
                xB = vMid.screenX;
                dxB = slopeMidBot;
            } else {
                xA = vMid.screenX;
                uA = wMid;
                vA = wMidV;
                w = vMid.invZ;
                dxA = slopeMidBot;
                duA = dUdyMidBot;
                dvA = dVdyMidBot;
                dlA = dWdyMidBot;
            }
        }
    }

    // Perspective-correct only every 16 pixels, linear stepping in between.
    private final void fillPerspectiveIndexedSpan16(int start, int end, float uA, float vA, float w) {
        // count counts down from total, so total - count is the current pixel's offset from the
        // span start.
        int count = end - start;
        int total = count;
        // Starting at -1 forces a reload at the first drawn pixel, so packedUV and packedStep are
        // set before they are used.
        int untilReload = -1;
        int packedUV = 0;
        int packedStep = 0;

        while (count > 0) {
            int skip = mask[start] & 0xFF;

            if (skip != 0) {
                // Covered pixels still advance the linear coordinate and the run counter. If the
                // run ends inside the gap, the next drawn pixel reloads from its exact offset.
                packedUV += packedStep * skip;
                count -= skip;
                start += skip;
                untilReload -= skip;
            } else {
                if (untilReload < 0) {
                    // Recomputed from the span start on each reload rather than accumulated, so
                    // error does not build up from run to run. At offset 32 with dWdx 0.001, w0 is
                    // w + 0.032.
                    float w0 = w + (total - count) * dWdx;
                    float w1 = w0 + dWdx16;
                    float z0 = 1.0f / w0;
                    float z1 = 1.0f / w1;
                    // Setting 16 and decrementing after each pixel lets 17 pixels draw per run,
                    // offsets 0 through 16. The last of them lands exactly on tu1 and tv1.
                    untilReload = 16;
                    float u0 = uA + (total - count) * dUdx;
                    float v0 = vA + (total - count) * dVdx;
                    float u1 = u0 + dUdx16;
                    float v1 = v0 + dVdx16;
                    float tu0 = u0 * z0;
                    float tv0 = v0 * z0;
                    float tu1 = u1 * z1;
                    float tv1 = v1 * z1;
                    // Texel coordinates at the run start, packed as 8.8 with u in the high half
                    // and v in the low half.
                    packedUV = (int) (tv0 * 256.0f) + ((int) (tu0 * 256.0f) << 16);
                    // The step per pixel is the run's change divided by 16, in 8.8 units: times
                    // 256 over 16, which is times 16. Example: v going from 10 to 18 over the run
                    // gives 8 * 16 = 128, half a texel per pixel.
                    packedStep = (int) ((tv1 - tv0) * 16.0f) + ((int) ((tu1 - tu0) * 16.0f) << 16);
                }

                mask[start] = (byte) count;
                // Same 256-wide index as the affine paths, with the sum wrapped to 16 bits.
                pixels[start++] = palette[indices[(packedUV & 0xFF00) + (packedUV >> 24) & 0xFFFF] & 0xFF];
                packedUV += packedStep;
                count--;
                untilReload--;
            }
        }
    }

    /**
     * Packed-texel version of the 16-pixel perspective path. The setup is the same, with texture
     * in place of the palette image.
     */
    public void drawPerspectiveTexturedTriangle16(Face face, PixelBuffer buffer) {
        sortVertices(face);

        heightTopMid = vMid.screenY - vTop.screenY;
        heightTopBot = vBot.screenY - vTop.screenY;
        heightMidBot = vBot.screenY - vMid.screenY;

        float wTop = aTop.u * vTop.invZ;
        float wTopV = aTop.v * vTop.invZ;
        float wMid = aMid.u * vMid.invZ;
        float wMidV = aMid.v * vMid.invZ;
        float wBot = aBot.u * vBot.invZ;
        float wBotV = aBot.v * vBot.invZ;

        if (heightTopMid != 0.0f) {
            invStep = 1.0f / heightTopMid;
            slopeTopMid = (vMid.screenX - vTop.screenX) * invStep;
            dUdyTopMid = (wMid - wTop) * invStep;
            dVdyTopMid = (wMidV - wTopV) * invStep;
            dWdyTopMid = (vMid.invZ - vTop.invZ) * invStep;
        }

        if (heightTopBot != 0.0f) {
            invStep = 1.0f / heightTopBot;
            slopeTopBot = (vBot.screenX - vTop.screenX) * invStep;
            dUdyTopBot = (wBot - wTop) * invStep;
            dVdyTopBot = (wBotV - wTopV) * invStep;
            dWdyTopBot = (vBot.invZ - vTop.invZ) * invStep;
        }

        if (heightMidBot != 0.0f) {
            invStep = 1.0f / heightMidBot;
            slopeMidBot = (vBot.screenX - vMid.screenX) * invStep;
            dUdyMidBot = (wBot - wMid) * invStep;
            dVdyMidBot = (wBotV - wMidV) * invStep;
            dWdyMidBot = (vBot.invZ - vMid.invZ) * invStep;
        }

        xAtMid = heightTopMid * slopeTopBot + vTop.screenX;
        uAtMid = heightTopMid * dUdyTopBot + wTop;
        vAtMid = heightTopMid * dVdyTopBot + wTopV;
        wAtMid = heightTopMid * dWdyTopBot + vTop.invZ;
        midSpan = xAtMid - vMid.screenX;

        if (midSpan == 0.0f) {
            return;
        }

        if (midSpan < 0.0f) {
            midSpan -= 1.0f;
        } else {
            midSpan += 1.0f;
        }

        invStep = 1.0f / midSpan;

        dUdx = (uAtMid - wMid) * invStep;
        dVdx = (vAtMid - wMidV) * invStep;
        dWdx = (wAtMid - vMid.invZ) * invStep;

        dUdx16 = dUdx * 16.0f;
        dVdx16 = dVdx * 16.0f;
        dWdx16 = dWdx * 16.0f;

        int rowStart = vTop.screenY * stride;
        int rowEnd = vMid.screenY * stride;
        int bottomRow = vBot.screenY * stride;

        texture = buffer.pixels;

        float xB = vTop.screenX;
        float xA = xB;

        float uA = wTop;
        float vA = wTopV;
        float w = vTop.invZ;

        float dxA, duA, dvA, dlA, dxB;

        if (xAtMid < vMid.screenX) {
            dxA = slopeTopBot;
            duA = dUdyTopBot;
            dvA = dVdyTopBot;
            dlA = dWdyTopBot;
            dxB = slopeTopMid;
        } else {
            dxA = slopeTopMid;
            duA = dUdyTopMid;
            dvA = dVdyTopMid;
            dlA = dWdyTopMid;
            dxB = slopeTopBot;
        }

        for (int half = 0; half < 2; half++) {
            while (rowStart < rowEnd) {
                fillPerspectiveTexturedSpan16(rowStart + (int) xA, rowStart + (int) xB, uA, vA, w);

                xA += dxA;
                xB += dxB;
                uA += duA;
                vA += dvA;
                w += dlA;
                rowStart += stride;
            }

            rowEnd = bottomRow + stride;

            if (xAtMid < vMid.screenX) {
                xB = vMid.screenX;
                dxB = slopeMidBot;
            } else {
                xA = vMid.screenX;
                uA = wMid;
                vA = wMidV;
                w = vMid.invZ;
                dxA = slopeMidBot;
                duA = dUdyMidBot;
                dvA = dVdyMidBot;
                dlA = dWdyMidBot;
            }
        }
    }

    /**
     * One texel lookup per pixel and one reload per run, as in the indexed 16-pixel fill.
     */
    private final void fillPerspectiveTexturedSpan16(int start, int end, float uA, float vA, float w) {
        int count = end - start;
        int total = count;
        int untilReload = -1;
        int packedUV = 0;
        int packedStep = 0;

        while (count > 0) {
            int skip = mask[start] & 0xFF;

            if (skip != 0) {
                packedUV += packedStep * skip;
                count -= skip;
                start += skip;
                untilReload -= skip;
            } else {
                // A reload happens at the first drawn pixel and then each time untilReload has
                // dropped below zero, including after a skip.
                if (untilReload < 0) {
                    float w0 = w + (total - count) * dWdx;
                    float w1 = w0 + dWdx16;
                    float z0 = 1.0f / w0;
                    float z1 = 1.0f / w1;
                    untilReload = 16;
                    float u0 = uA + (total - count) * dUdx;
                    float v0 = vA + (total - count) * dVdx;
                    float u1 = u0 + dUdx16;
                    float v1 = v0 + dVdx16;
                    float tu0 = u0 * z0;
                    float tv0 = v0 * z0;
                    float tu1 = u1 * z1;
                    float tv1 = v1 * z1;
                    packedUV = (int) (tv0 * 256.0f) + ((int) (tu0 * 256.0f) << 16);
                    packedStep = (int) ((tv1 - tv0) * 16.0f) + ((int) ((tu1 - tu0) * 16.0f) << 16);
                }

                mask[start] = (byte) count;
                pixels[start++] = texture[(packedUV & 0xFF00) + (packedUV >> 24) & 0xFFFF];
                packedUV += packedStep;
                count--;
                untilReload--;
            }
        }
    }

    /**
     * Affine texturing from two packed-texel buffers at once, averaged per pixel. u and v address
     * buffer, and s and t address buffer2. Both pairs are stepped along the left edge in the same
     * way.
     */
    public void drawDualTexturedTriangle(Face face, PixelBuffer buffer, PixelBuffer buffer2) {
        sortVertices(face);

        heightTopMid = vMid.screenY - vTop.screenY;
        heightTopBot = vBot.screenY - vTop.screenY;
        heightMidBot = vBot.screenY - vMid.screenY;

        if (heightTopMid != 0.0f) {
            invStep = 1.0f / heightTopMid;
            slopeTopMid = (vMid.screenX - vTop.screenX) * invStep;
            dUdyTopMid = (aMid.u - aTop.u) * invStep;
            dVdyTopMid = (aMid.v - aTop.v) * invStep;
            // s and t get per-row gradients in the same way as u and v.
            dS1dyTopMid = (aMid.s - aTop.s) * invStep;
            dS2dyTopMid = (aMid.t - aTop.t) * invStep;
        }

        if (heightTopBot != 0.0f) {
            invStep = 1.0f / heightTopBot;
            slopeTopBot = (vBot.screenX - vTop.screenX) * invStep;
            dUdyTopBot = (aBot.u - aTop.u) * invStep;
            dVdyTopBot = (aBot.v - aTop.v) * invStep;
            dS1dyTopBot = (aBot.s - aTop.s) * invStep;
            dS2dyTopBot = (aBot.t - aTop.t) * invStep;
        }

        if (heightMidBot != 0.0f) {
            invStep = 1.0f / heightMidBot;
            slopeMidBot = (vBot.screenX - vMid.screenX) * invStep;
            dUdyMidBot = (aBot.u - aMid.u) * invStep;
            dVdyMidBot = (aBot.v - aMid.v) * invStep;
            dS1dyMidBot = (aBot.s - aMid.s) * invStep;
            dS2dyMidBot = (aBot.t - aMid.t) * invStep;
        }

        xAtMid = heightTopMid * slopeTopBot + vTop.screenX;
        uAtMid = heightTopMid * dUdyTopBot + aTop.u;
        vAtMid = heightTopMid * dVdyTopBot + aTop.v;
        s1AtMid = heightTopMid * dS1dyTopBot + aTop.s;
        s2AtMid = heightTopMid * dS2dyTopBot + aTop.t;
        midSpan = xAtMid - vMid.screenX;

        if (midSpan == 0.0f) {
            return;
        }

        if (midSpan < 0.0f) {
            midSpan -= 1.0f;
        } else {
            midSpan += 1.0f;
        }

        invStep = 1.0f / midSpan;

        dUdx = (uAtMid - aMid.u) * invStep;
        dVdx = (vAtMid - aMid.v) * invStep;
        dS1dx = (s1AtMid - aMid.s) * invStep;
        dS2dx = (s2AtMid - aMid.t) * invStep;

        stepUV = ((int) (dUdx * 256.0f) << 16) + ((int) (dVdx * buffer.floatWidth) & 0xFFFF);
        // Second packed step, in the same layout as stepUV, with t's step scaled by buffer2's
        // floatWidth.
        stepS = ((int) (dS1dx * 256.0f) << 16) + ((int) (dS2dx * buffer2.floatWidth) & 0xFFFF);

        int rowStart = vTop.screenY * stride;
        int rowEnd = vMid.screenY * stride;
        int bottomRow = vBot.screenY * stride;

        texture = buffer.pixels;
        // Both arrays must be in place before the rows run, because the fill reads the statics.
        texture2 = buffer2.pixels;

        float xB = vTop.screenX;
        float xA = xB;

        float u = aTop.u;
        float v = aTop.v;
        float s = aTop.s;
        float t = aTop.t;

        float dxA, duA, dvA, dsA, dtA, dxB;

        if (xAtMid < vMid.screenX) {
            dxA = slopeTopBot;
            duA = dUdyTopBot;
            dvA = dVdyTopBot;
            dsA = dS1dyTopBot;
            dtA = dS2dyTopBot;
            dxB = slopeTopMid;
        } else {
            dxA = slopeTopMid;
            duA = dUdyTopMid;
            dvA = dVdyTopMid;
            dsA = dS1dyTopMid;
            dtA = dS2dyTopMid;
            dxB = slopeTopBot;
        }

        for (int half = 0; half < 2; half++) {
            while (rowStart < rowEnd) {
                // Two packed start values per row, each 8.8 with the first coordinate in the high
                // half.
                fillDualTexturedSpan(rowStart + (int) xA, rowStart + (int) xB, ((int) (u * 256.0f) << 16) + ((int) (v * 256.0f) & 0xFFFF), ((int) (s * 256.0f) << 16) + ((int) (t * 256.0f) & 0xFFFF));

                xA += dxA;
                xB += dxB;
                u += duA;
                v += dvA;
                s += dsA;
                t += dtA;
                rowStart += stride;
            }

            rowEnd = bottomRow + stride;

            if (xAtMid < vMid.screenX) {
                xB = vMid.screenX;
                dxB = slopeMidBot;
            } else {
                xA = vMid.screenX;
                u = aMid.u;
                v = aMid.v;
                s = aMid.s;
                t = aMid.t;
                dxA = slopeMidBot;
                duA = dUdyMidBot;
                dvA = dVdyMidBot;
                dsA = dS1dyMidBot;
                dtA = dS2dyMidBot;
            }
        }
    }

    /**
     * Reads one texel from each buffer and stores their per-channel average. Covered pixels
     * advance both coordinates by the skip.
     */
    private final void fillDualTexturedSpan(int start, int end, int packedUV, int packedST) {
        int count = end - start;

        while (count > 0) {
            int skip = mask[start] & 0xFF;

            if (skip != 0) {
                packedUV += stepUV * skip;
                packedST += stepS * skip;
                count -= skip;
                start += skip;
            } else {
                mask[start] = (byte) count;
                int texel = texture[(packedUV & 0xFF00) + ((packedUV >> 24) & 0xFF)];
                int texel2 = texture2[(packedST & 0xFF00) + ((packedST >> 24) & 0xFF)];
                // Masking with 0xFEFEFE also drops the top byte, so only the low 24 bits of each
                // texel count. Example: 0x204080 and 0x0020FF average to 0x1030BF.
                pixels[start++] = ((texel2 & 0xFEFEFE) >> 1) + ((texel & 0xFEFEFE) >> 1);
                packedUV += stepUV;
                packedST += stepS;
                count--;
            }
        }
    }

    /**
     * Two palette images, each with its own coordinate pair, averaged per pixel. The walk is the
     * same as in the two-buffer path.
     */
    public void drawDualIndexedTriangle(Face face, IndexedImage image, IndexedImage image2) {
        sortVertices(face);

        heightTopMid = vMid.screenY - vTop.screenY;
        heightTopBot = vBot.screenY - vTop.screenY;
        heightMidBot = vBot.screenY - vMid.screenY;

        if (heightTopMid != 0.0f) {
            invStep = 1.0f / heightTopMid;
            slopeTopMid = (vMid.screenX - vTop.screenX) * invStep;
            dUdyTopMid = (aMid.u - aTop.u) * invStep;
            dVdyTopMid = (aMid.v - aTop.v) * invStep;
            dS1dyTopMid = (aMid.s - aTop.s) * invStep;
            dS2dyTopMid = (aMid.t - aTop.t) * invStep;
        }

        if (heightTopBot != 0.0f) {
            invStep = 1.0f / heightTopBot;
            slopeTopBot = (vBot.screenX - vTop.screenX) * invStep;
            dUdyTopBot = (aBot.u - aTop.u) * invStep;
            dVdyTopBot = (aBot.v - aTop.v) * invStep;
            dS1dyTopBot = (aBot.s - aTop.s) * invStep;
            dS2dyTopBot = (aBot.t - aTop.t) * invStep;
        }

        if (heightMidBot != 0.0f) {
            invStep = 1.0f / heightMidBot;
            slopeMidBot = (vBot.screenX - vMid.screenX) * invStep;
            dUdyMidBot = (aBot.u - aMid.u) * invStep;
            dVdyMidBot = (aBot.v - aMid.v) * invStep;
            dS1dyMidBot = (aBot.s - aMid.s) * invStep;
            dS2dyMidBot = (aBot.t - aMid.t) * invStep;
        }

        xAtMid = heightTopMid * slopeTopBot + vTop.screenX;
        uAtMid = heightTopMid * dUdyTopBot + aTop.u;
        vAtMid = heightTopMid * dVdyTopBot + aTop.v;
        s1AtMid = heightTopMid * dS1dyTopBot + aTop.s;
        s2AtMid = heightTopMid * dS2dyTopBot + aTop.t;
        midSpan = xAtMid - vMid.screenX;

        if (midSpan == 0.0f) {
            return;
        }

        if (midSpan < 0.0f) {
            midSpan -= 1.0f;
        } else {
            midSpan += 1.0f;
        }

        invStep = 1.0f / midSpan;

        dUdx = (uAtMid - aMid.u) * invStep;
        dVdx = (vAtMid - aMid.v) * invStep;
        dS1dx = (s1AtMid - aMid.s) * invStep;
        dS2dx = (s2AtMid - aMid.t) * invStep;

        stepUV = ((int) (dUdx * 256.0f) << 16) + ((int) (dVdx * image.floatWidth) & 0xFFFF);
        // t's step is scaled by image2's floatWidth, while v's step above uses image's.
        stepS = ((int) (dS1dx * 256.0f) << 16) + ((int) (dS2dx * image2.floatWidth) & 0xFFFF);

        int rowStart = vTop.screenY * stride;
        int rowEnd = vMid.screenY * stride;
        int bottomRow = vBot.screenY * stride;

        indices = image.indices;
        palette = image.palette;
        indices2 = image2.indices;
        // All four arrays are held in statics for the fill.
        palette2 = image2.palette;

        float xB = vTop.screenX;
        float xA = xB;

        float u = aTop.u;
        float v = aTop.v;
        float s = aTop.s;
        float t = aTop.t;

        float dxA, duA, dvA, dsA, dtA, dxB;

        if (xAtMid < vMid.screenX) {
            dxA = slopeTopBot;
            duA = dUdyTopBot;
            dvA = dVdyTopBot;
            dsA = dS1dyTopBot;
            dtA = dS2dyTopBot;
            dxB = slopeTopMid;
        } else {
            dxA = slopeTopMid;
            duA = dUdyTopMid;
            dvA = dVdyTopMid;
            dsA = dS1dyTopMid;
            dtA = dS2dyTopMid;
            dxB = slopeTopBot;
        }

        for (int half = 0; half < 2; half++) {
            while (rowStart < rowEnd) {
                fillDualIndexedSpan(rowStart + (int) xA, rowStart + (int) xB, ((int) (u * 256.0f) << 16) + ((int) (v * 256.0f) & 0xFFFF), ((int) (s * 256.0f) << 16) + ((int) (t * 256.0f) & 0xFFFF));

                xA += dxA;
                xB += dxB;
                u += duA;
                v += dvA;
                s += dsA;
                t += dtA;
                rowStart += stride;
            }

            rowEnd = bottomRow + stride;

            if (xAtMid < vMid.screenX) {
                xB = vMid.screenX;
                dxB = slopeMidBot;
            } else {
                xA = vMid.screenX;
                u = aMid.u;
                v = aMid.v;
                s = aMid.s;
                t = aMid.t;
                dxA = slopeMidBot;
                duA = dUdyMidBot;
                dvA = dVdyMidBot;
                dsA = dS1dyMidBot;
                dtA = dS2dyMidBot;
            }
        }
    }

    /**
     * Two palette lookups per pixel, then the same per-channel average as the two-buffer fill.
     */
    private final void fillDualIndexedSpan(int start, int end, int packedUV, int packedST) {
        int count = end - start;

        while (count > 0) {
            int skip = mask[start] & 0xFF;

            if (skip != 0) {
                packedUV += stepUV * skip;
                packedST += stepS * skip;
                count -= skip;
                start += skip;
            } else {
                mask[start] = (byte) count;
                int texel = palette[indices[(packedUV & 0xFF00) + ((packedUV >> 24) & 0xFF)] & 0xFF];
                int texel2 = palette2[indices2[(packedST & 0xFF00) + ((packedST >> 24) & 0xFF)] & 0xFF];
                pixels[start++] = ((texel2 & 0xFEFEFE) >> 1) + ((texel & 0xFEFEFE) >> 1);
                packedUV += stepUV;
                packedST += stepS;
                count--;
            }
        }
    }

    /**
     * Texturing where an EmbossMap read at (u, v) gives an index offset for a texel read at (s,
     * t). Both coordinate pairs are interpolated and stepped exactly as in the two-buffer path.
     */
    public void drawMappedTexturedTriangle(Face face, PixelBuffer buffer, EmbossMap map) {
        sortVertices(face);

        heightTopMid = vMid.screenY - vTop.screenY;
        heightTopBot = vBot.screenY - vTop.screenY;
        heightMidBot = vBot.screenY - vMid.screenY;

        if (heightTopMid != 0.0f) {
            invStep = 1.0f / heightTopMid;
            slopeTopMid = (vMid.screenX - vTop.screenX) * invStep;
            dUdyTopMid = (aMid.u - aTop.u) * invStep;
            dVdyTopMid = (aMid.v - aTop.v) * invStep;
            dS1dyTopMid = (aMid.s - aTop.s) * invStep;
            dS2dyTopMid = (aMid.t - aTop.t) * invStep;
        }

        if (heightTopBot != 0.0f) {
            invStep = 1.0f / heightTopBot;
            slopeTopBot = (vBot.screenX - vTop.screenX) * invStep;
            dUdyTopBot = (aBot.u - aTop.u) * invStep;
            dVdyTopBot = (aBot.v - aTop.v) * invStep;
            dS1dyTopBot = (aBot.s - aTop.s) * invStep;
            dS2dyTopBot = (aBot.t - aTop.t) * invStep;
        }

        if (heightMidBot != 0.0f) {
            invStep = 1.0f / heightMidBot;
            slopeMidBot = (vBot.screenX - vMid.screenX) * invStep;
            dUdyMidBot = (aBot.u - aMid.u) * invStep;
            dVdyMidBot = (aBot.v - aMid.v) * invStep;
            dS1dyMidBot = (aBot.s - aMid.s) * invStep;
            dS2dyMidBot = (aBot.t - aMid.t) * invStep;
        }

        xAtMid = heightTopMid * slopeTopBot + vTop.screenX;
        uAtMid = heightTopMid * dUdyTopBot + aTop.u;
        vAtMid = heightTopMid * dVdyTopBot + aTop.v;
        s1AtMid = heightTopMid * dS1dyTopBot + aTop.s;
        s2AtMid = heightTopMid * dS2dyTopBot + aTop.t;
        midSpan = xAtMid - vMid.screenX;

        if (midSpan == 0.0f) {
            return;
        }

        if (midSpan < 0.0f) {
            midSpan -= 1.0f;
        } else {
            midSpan += 1.0f;
        }

        invStep = 1.0f / midSpan;

        dUdx = (uAtMid - aMid.u) * invStep;
        dVdx = (vAtMid - aMid.v) * invStep;
        dS1dx = (s1AtMid - aMid.s) * invStep;
        dS2dx = (s2AtMid - aMid.t) * invStep;

        stepUV = ((int) (dUdx * 256.0f) << 16) + ((int) (dVdx * buffer.floatWidth) & 0xFFFF);
        stepS = ((int) (dS1dx * 256.0f) << 16) + ((int) (dS2dx * map.floatWidth) & 0xFFFF);

        int rowStart = vTop.screenY * stride;
        int rowEnd = vMid.screenY * stride;
        int bottomRow = vBot.screenY * stride;

        texture = buffer.pixels;
        // The fill reads texture and edgeMap from the statics.
        edgeMap = map.edges;

        float xB = vTop.screenX;
        float xA = xB;

        float u = aTop.u;
        float v = aTop.v;
        float s = aTop.s;
        float t = aTop.t;

        float dxA, duA, dvA, dsA, dtA, dxB;

        if (xAtMid < vMid.screenX) {
            dxA = slopeTopBot;
            duA = dUdyTopBot;
            dvA = dVdyTopBot;
            dsA = dS1dyTopBot;
            dtA = dS2dyTopBot;
            dxB = slopeTopMid;
        } else {
            dxA = slopeTopMid;
            duA = dUdyTopMid;
            dvA = dVdyTopMid;
            dsA = dS1dyTopMid;
            dtA = dS2dyTopMid;
            dxB = slopeTopBot;
        }

        for (int half = 0; half < 2; half++) {
            while (rowStart < rowEnd) {
                fillMappedTexturedSpan(rowStart + (int) xA, rowStart + (int) xB, ((int) (u * 256.0f) << 16) + ((int) (v * 256.0f) & 0xFFFF), ((int) (s * 256.0f) << 16) + ((int) (t * 256.0f) & 0xFFFF));

                xA += dxA;
                xB += dxB;
                u += duA;
                v += dvA;
                s += dsA;
                t += dtA;
                rowStart += stride;
            }

            rowEnd = bottomRow + stride;

            if (xAtMid < vMid.screenX) {
                xB = vMid.screenX;
                dxB = slopeMidBot;
            } else {
                xA = vMid.screenX;
                u = aMid.u;
                v = aMid.v;
                s = aMid.s;
                t = aMid.t;
                dxA = slopeMidBot;
                duA = dUdyMidBot;
                dvA = dVdyMidBot;
                dsA = dS1dyMidBot;
                dtA = dS2dyMidBot;
            }
        }
    }

    /**
     * Reads an offset from edgeMap at (u, v), adds it to the (s, t) texel index, wraps the sum to
     * 16 bits and reads texture there. Both coordinates advance on every pixel, whether drawn or
     * skipped.
     */
    private final void fillMappedTexturedSpan(int start, int end, int packedUV, int packedST) {
        int count = end - start;

        while (count > 0) {
            int skip = mask[start] & 0xFF;

            if (skip != 0) {
                packedUV += stepUV * skip;
                packedST += stepS * skip;
                count -= skip;
                start += skip;
            } else {
                mask[start] = (byte) count;
                int offset = edgeMap[(packedUV & 0xFF00) + ((packedUV >> 24) & 0xFF)];
                // Example: an (s, t) index of 1000 with offset -3 reads texel 997, and index 65534
                // with offset 5 wraps to 3.
                pixels[start++] = texture[(packedST & 0xFF00) + ((packedST >> 24) & 0xFF) + offset & 0xFFFF];
                packedUV += stepUV;
                packedST += stepS;
                count--;
            }
        }
    }

    /**
     * Palette-image version of the mapped path. The offset from edgeMap shifts the index into the
     * image's index bytes.
     */
    public void drawMappedIndexedTriangle(Face face, IndexedImage image, EmbossMap map) {
        sortVertices(face);

        heightTopMid = vMid.screenY - vTop.screenY;
        heightTopBot = vBot.screenY - vTop.screenY;
        heightMidBot = vBot.screenY - vMid.screenY;

        if (heightTopMid != 0.0f) {
            invStep = 1.0f / heightTopMid;
            slopeTopMid = (vMid.screenX - vTop.screenX) * invStep;
            dUdyTopMid = (aMid.u - aTop.u) * invStep;
            dVdyTopMid = (aMid.v - aTop.v) * invStep;
            dS1dyTopMid = (aMid.s - aTop.s) * invStep;
            dS2dyTopMid = (aMid.t - aTop.t) * invStep;
        }

        if (heightTopBot != 0.0f) {
            invStep = 1.0f / heightTopBot;
            slopeTopBot = (vBot.screenX - vTop.screenX) * invStep;
            dUdyTopBot = (aBot.u - aTop.u) * invStep;
            dVdyTopBot = (aBot.v - aTop.v) * invStep;
            dS1dyTopBot = (aBot.s - aTop.s) * invStep;
            dS2dyTopBot = (aBot.t - aTop.t) * invStep;
        }

        if (heightMidBot != 0.0f) {
            invStep = 1.0f / heightMidBot;
            slopeMidBot = (vBot.screenX - vMid.screenX) * invStep;
            dUdyMidBot = (aBot.u - aMid.u) * invStep;
            dVdyMidBot = (aBot.v - aMid.v) * invStep;
            dS1dyMidBot = (aBot.s - aMid.s) * invStep;
            dS2dyMidBot = (aBot.t - aMid.t) * invStep;
        }

        xAtMid = heightTopMid * slopeTopBot + vTop.screenX;
        uAtMid = heightTopMid * dUdyTopBot + aTop.u;
        vAtMid = heightTopMid * dVdyTopBot + aTop.v;
        s1AtMid = heightTopMid * dS1dyTopBot + aTop.s;
        s2AtMid = heightTopMid * dS2dyTopBot + aTop.t;
        midSpan = xAtMid - vMid.screenX;

        if (midSpan == 0.0f) {
            return;
        }

        if (midSpan < 0.0f) {
            midSpan -= 1.0f;
        } else {
            midSpan += 1.0f;
        }

        invStep = 1.0f / midSpan;

        dUdx = (uAtMid - aMid.u) * invStep;
        dVdx = (vAtMid - aMid.v) * invStep;
        dS1dx = (s1AtMid - aMid.s) * invStep;
        dS2dx = (s2AtMid - aMid.t) * invStep;

        stepUV = ((int) (dUdx * 256.0f) << 16) + ((int) (dVdx * image.floatWidth) & 0xFFFF);
        stepS = ((int) (dS1dx * 256.0f) << 16) + ((int) (dS2dx * map.floatWidth) & 0xFFFF);

        int rowStart = vTop.screenY * stride;
        int rowEnd = vMid.screenY * stride;
        int bottomRow = vBot.screenY * stride;

        indices = image.indices;
        palette = image.palette;
        edgeMap = map.edges;

        float xB = vTop.screenX;
        float xA = xB;

        float u = aTop.u;
        float v = aTop.v;
        float s = aTop.s;
        float t = aTop.t;

        float dxA, duA, dvA, dsA, dtA, dxB;

        if (xAtMid < vMid.screenX) {
            dxA = slopeTopBot;
            duA = dUdyTopBot;
            dvA = dVdyTopBot;
            dsA = dS1dyTopBot;
            dtA = dS2dyTopBot;
            dxB = slopeTopMid;
        } else {
            dxA = slopeTopMid;
            duA = dUdyTopMid;
            dvA = dVdyTopMid;
            dsA = dS1dyTopMid;
            dtA = dS2dyTopMid;
            dxB = slopeTopBot;
        }

        for (int half = 0; half < 2; half++) {
            while (rowStart < rowEnd) {
                fillMappedIndexedSpan(rowStart + (int) xA, rowStart + (int) xB, ((int) (u * 256.0f) << 16) + ((int) (v * 256.0f) & 0xFFFF), ((int) (s * 256.0f) << 16) + ((int) (t * 256.0f) & 0xFFFF));

                xA += dxA;
                xB += dxB;
                u += duA;
                v += dvA;
                s += dsA;
                t += dtA;
                rowStart += stride;
            }

            rowEnd = bottomRow + stride;

            if (xAtMid < vMid.screenX) {
                xB = vMid.screenX;
                dxB = slopeMidBot;
            } else {
                xA = vMid.screenX;
                u = aMid.u;
                v = aMid.v;
                s = aMid.s;
                t = aMid.t;
                dxA = slopeMidBot;
                duA = dUdyMidBot;
                dvA = dVdyMidBot;
                dsA = dS1dyMidBot;
                dtA = dS2dyMidBot;
            }
        }
    }

    /**
     * Offset lookup at (u, v), then a palette lookup at the shifted (s, t) index.
     */
    private final void fillMappedIndexedSpan(int start, int end, int packedUV, int packedST) {
        int count = end - start;

        while (count > 0) {
            int skip = mask[start] & 0xFF;

            if (skip != 0) {
                packedUV += stepUV * skip;
                packedST += stepS * skip;
                count -= skip;
                start += skip;
            } else {
                mask[start] = (byte) count;
                int offset = edgeMap[(packedUV & 0xFF00) + ((packedUV >> 24) & 0xFF)];
                pixels[start++] = palette[indices[(packedST & 0xFF00) + ((packedST >> 24) & 0xFF) + offset & 0xFFFF] & 0xFF];
                packedUV += stepUV;
                packedST += stepS;
                count--;
            }
        }
    }

    /**
     * Averages a plain read of buffer at (u, v) with a read of buffer2 at (s, t) shifted by the
     * map's offset. The edge walk matches the other two-coordinate paths.
     */
    public void drawDualMappedTexturedTriangle(Face face, PixelBuffer buffer, PixelBuffer buffer2, EmbossMap map) {
        sortVertices(face);

        heightTopMid = vMid.screenY - vTop.screenY;
        heightTopBot = vBot.screenY - vTop.screenY;
        heightMidBot = vBot.screenY - vMid.screenY;

        if (heightTopMid != 0.0f) {
            invStep = 1.0f / heightTopMid;
            slopeTopMid = (vMid.screenX - vTop.screenX) * invStep;
            dUdyTopMid = (aMid.u - aTop.u) * invStep;
            dVdyTopMid = (aMid.v - aTop.v) * invStep;
            dS1dyTopMid = (aMid.s - aTop.s) * invStep;
            dS2dyTopMid = (aMid.t - aTop.t) * invStep;
        }

        if (heightTopBot != 0.0f) {
            invStep = 1.0f / heightTopBot;
            slopeTopBot = (vBot.screenX - vTop.screenX) * invStep;
            dUdyTopBot = (aBot.u - aTop.u) * invStep;
            dVdyTopBot = (aBot.v - aTop.v) * invStep;
            dS1dyTopBot = (aBot.s - aTop.s) * invStep;
            dS2dyTopBot = (aBot.t - aTop.t) * invStep;
        }

        if (heightMidBot != 0.0f) {
            invStep = 1.0f / heightMidBot;
            slopeMidBot = (vBot.screenX - vMid.screenX) * invStep;
            dUdyMidBot = (aBot.u - aMid.u) * invStep;
            dVdyMidBot = (aBot.v - aMid.v) * invStep;
            dS1dyMidBot = (aBot.s - aMid.s) * invStep;
            dS2dyMidBot = (aBot.t - aMid.t) * invStep;
        }

        xAtMid = heightTopMid * slopeTopBot + vTop.screenX;
        uAtMid = heightTopMid * dUdyTopBot + aTop.u;
        vAtMid = heightTopMid * dVdyTopBot + aTop.v;
        s1AtMid = heightTopMid * dS1dyTopBot + aTop.s;
        s2AtMid = heightTopMid * dS2dyTopBot + aTop.t;
        midSpan = xAtMid - vMid.screenX;

        if (midSpan == 0.0f) {
            return;
        }

        if (midSpan < 0.0f) {
            midSpan -= 1.0f;
        } else {
            midSpan += 1.0f;
        }

        invStep = 1.0f / midSpan;

        dUdx = (uAtMid - aMid.u) * invStep;
        dVdx = (vAtMid - aMid.v) * invStep;
        dS1dx = (s1AtMid - aMid.s) * invStep;
        dS2dx = (s2AtMid - aMid.t) * invStep;

        stepUV = ((int) (dUdx * 256.0f) << 16) + ((int) (dVdx * buffer.floatWidth) & 0xFFFF);
        stepS = ((int) (dS1dx * 256.0f) << 16) + ((int) (dS2dx * map.floatWidth) & 0xFFFF);

        int rowStart = vTop.screenY * stride;
        int rowEnd = vMid.screenY * stride;
        int bottomRow = vBot.screenY * stride;

        texture = buffer.pixels;
        texture2 = buffer2.pixels;
        // Three arrays for the fill: the base texels, the shifted texels and the offset map.
        edgeMap = map.edges;

        float xB = vTop.screenX;
        float xA = xB;

        float u = aTop.u;
        float v = aTop.v;
        float s = aTop.s;
        float t = aTop.t;

        float dxA, duA, dvA, dsA, dtA, dxB;

        if (xAtMid < vMid.screenX) {
            dxA = slopeTopBot;
            duA = dUdyTopBot;
            dvA = dVdyTopBot;
            dsA = dS1dyTopBot;
            dtA = dS2dyTopBot;
            dxB = slopeTopMid;
        } else {
            dxA = slopeTopMid;
            duA = dUdyTopMid;
            dvA = dVdyTopMid;
            dsA = dS1dyTopMid;
            dtA = dS2dyTopMid;
            dxB = slopeTopBot;
        }

        for (int half = 0; half < 2; half++) {
            while (rowStart < rowEnd) {
                fillDualMappedTexturedSpan(rowStart + (int) xA, rowStart + (int) xB, ((int) (u * 256.0f) << 16) + ((int) (v * 256.0f) & 0xFFFF), ((int) (s * 256.0f) << 16) + ((int) (t * 256.0f) & 0xFFFF));

                xA += dxA;
                xB += dxB;
                u += duA;
                v += dvA;
                s += dsA;
                t += dtA;
                rowStart += stride;
            }

            rowEnd = bottomRow + stride;

            if (xAtMid < vMid.screenX) {
                xB = vMid.screenX;
                dxB = slopeMidBot;
            } else {
                xA = vMid.screenX;
                u = aMid.u;
                v = aMid.v;
                s = aMid.s;
                t = aMid.t;
                dxA = slopeMidBot;
                duA = dUdyMidBot;
                dvA = dVdyMidBot;
                dsA = dS1dyMidBot;
                dtA = dS2dyMidBot;
            }
        }
    }

    /**
     * The offset and the base texel are both read at (u, v); only the second buffer's read is
     * shifted.
     */
    private final void fillDualMappedTexturedSpan(int start, int end, int packedUV, int packedST) {
        int count = end - start;

        while (count > 0) {
            int skip = mask[start] & 0xFF;

            if (skip != 0) {
                packedUV += stepUV * skip;
                packedST += stepS * skip;
                count -= skip;
                start += skip;
            } else {
                mask[start] = (byte) count;
                int offset = edgeMap[(packedUV & 0xFF00) + ((packedUV >> 24) & 0xFF)];
                int texel2 = texture2[(packedST & 0xFF00) + ((packedST >> 24) & 0xFF) + offset & 0xFFFF];
                int texel = texture[(packedUV & 0xFF00) + ((packedUV >> 24) & 0xFF)];
                pixels[start++] = ((texel2 & 0xFEFEFE) >> 1) + ((texel & 0xFEFEFE) >> 1);
                packedUV += stepUV;
                packedST += stepS;
                count--;
            }
        }
    }

    /**
     * Two palette images: image is read at (u, v), and image2 at (s, t) shifted by the map offset.
     * The two colours are then averaged.
     */
    public void drawDualIndexedMappedTriangle(Face face, IndexedImage image, IndexedImage image2, EmbossMap map) {
        sortVertices(face);

        heightTopMid = vMid.screenY - vTop.screenY;
        heightTopBot = vBot.screenY - vTop.screenY;
        heightMidBot = vBot.screenY - vMid.screenY;

        if (heightTopMid != 0.0f) {
            invStep = 1.0f / heightTopMid;
            slopeTopMid = (vMid.screenX - vTop.screenX) * invStep;
            dUdyTopMid = (aMid.u - aTop.u) * invStep;
            dVdyTopMid = (aMid.v - aTop.v) * invStep;
            dS1dyTopMid = (aMid.s - aTop.s) * invStep;
            dS2dyTopMid = (aMid.t - aTop.t) * invStep;
        }

        if (heightTopBot != 0.0f) {
            invStep = 1.0f / heightTopBot;
            slopeTopBot = (vBot.screenX - vTop.screenX) * invStep;
            dUdyTopBot = (aBot.u - aTop.u) * invStep;
            dVdyTopBot = (aBot.v - aTop.v) * invStep;
            dS1dyTopBot = (aBot.s - aTop.s) * invStep;
            dS2dyTopBot = (aBot.t - aTop.t) * invStep;
        }

        if (heightMidBot != 0.0f) {
            invStep = 1.0f / heightMidBot;
            slopeMidBot = (vBot.screenX - vMid.screenX) * invStep;
            dUdyMidBot = (aBot.u - aMid.u) * invStep;
            dVdyMidBot = (aBot.v - aMid.v) * invStep;
            dS1dyMidBot = (aBot.s - aMid.s) * invStep;
            dS2dyMidBot = (aBot.t - aMid.t) * invStep;
        }

        xAtMid = heightTopMid * slopeTopBot + vTop.screenX;
        uAtMid = heightTopMid * dUdyTopBot + aTop.u;
        vAtMid = heightTopMid * dVdyTopBot + aTop.v;
        s1AtMid = heightTopMid * dS1dyTopBot + aTop.s;
        s2AtMid = heightTopMid * dS2dyTopBot + aTop.t;
        midSpan = xAtMid - vMid.screenX;

        if (midSpan == 0.0f) {
            return;
        }

        if (midSpan < 0.0f) {
            midSpan -= 1.0f;
        } else {
            midSpan += 1.0f;
        }

        invStep = 1.0f / midSpan;

        dUdx = (uAtMid - aMid.u) * invStep;
        dVdx = (vAtMid - aMid.v) * invStep;
        dS1dx = (s1AtMid - aMid.s) * invStep;
        dS2dx = (s2AtMid - aMid.t) * invStep;

        stepUV = ((int) (dUdx * 256.0f) << 16) + ((int) (dVdx * image.floatWidth) & 0xFFFF);
        stepS = ((int) (dS1dx * 256.0f) << 16) + ((int) (dS2dx * map.floatWidth) & 0xFFFF);

        int rowStart = vTop.screenY * stride;
        int rowEnd = vMid.screenY * stride;
        int bottomRow = vBot.screenY * stride;

        indices = image.indices;
        palette = image.palette;
        indices2 = image2.indices;
        palette2 = image2.palette;
        edgeMap = map.edges;

        float xB = vTop.screenX;
        float xA = xB;

        float u = aTop.u;
        float v = aTop.v;
        float s = aTop.s;
        float t = aTop.t;

        float dxA, duA, dvA, dsA, dtA, dxB;

        if (xAtMid < vMid.screenX) {
            dxA = slopeTopBot;
            duA = dUdyTopBot;
            dvA = dVdyTopBot;
            dsA = dS1dyTopBot;
            dtA = dS2dyTopBot;
            dxB = slopeTopMid;
        } else {
            dxA = slopeTopMid;
            duA = dUdyTopMid;
            dvA = dVdyTopMid;
            dsA = dS1dyTopMid;
            dtA = dS2dyTopMid;
            dxB = slopeTopBot;
        }

        for (int half = 0; half < 2; half++) {
            while (rowStart < rowEnd) {
                fillDualIndexedMappedSpan(rowStart + (int) xA, rowStart + (int) xB, ((int) (u * 256.0f) << 16) + ((int) (v * 256.0f) & 0xFFFF), ((int) (s * 256.0f) << 16) + ((int) (t * 256.0f) & 0xFFFF));

                xA += dxA;
                xB += dxB;
                u += duA;
                v += dvA;
                s += dsA;
                t += dtA;
                rowStart += stride;
            }

            rowEnd = bottomRow + stride;

            if (xAtMid < vMid.screenX) {
                xB = vMid.screenX;
                dxB = slopeMidBot;
            } else {
                xA = vMid.screenX;
                u = aMid.u;
                v = aMid.v;
                s = aMid.s;
                t = aMid.t;
                dxA = slopeMidBot;
                duA = dUdyMidBot;
                dvA = dVdyMidBot;
                dsA = dS1dyMidBot;
                dtA = dS2dyMidBot;
            }
        }
    }

    /**
     * Three lookups per pixel: the offset, the shifted second image and the plain first image.
     * Skipped pixels advance both coordinates.
     */
    private final void fillDualIndexedMappedSpan(int start, int end, int packedUV, int packedST) {
        int count = end - start;

        while (count > 0) {
            int skip = mask[start] & 0xFF;

            if (skip != 0) {
                packedUV += stepUV * skip;
                packedST += stepS * skip;
                count -= skip;
                start += skip;
            } else {
                mask[start] = (byte) count;
                int offset = edgeMap[(packedUV & 0xFF00) + ((packedUV >> 24) & 0xFF)];
                int texel2 = palette2[indices2[(packedST & 0xFF00) + ((packedST >> 24) & 0xFF) + offset & 0xFFFF] & 0xFF];
                int texel = palette[indices[(packedUV & 0xFF00) + ((packedUV >> 24) & 0xFF)] & 0xFF];
                pixels[start++] = ((texel2 & 0xFEFEFE) >> 1) + ((texel & 0xFEFEFE) >> 1);
                packedUV += stepUV;
                packedST += stepS;
                count--;
            }
        }
    }

    /**
     * Untextured smooth shading. Only x and the three shade components are interpolated, and each
     * pixel is the row's start colour plus the gradient entry for its offset.
     */
    public void drawGouraudTriangle(Face face) {
        sortVertices(face);

        heightTopMid = vMid.screenY - vTop.screenY;
        heightTopBot = vBot.screenY - vTop.screenY;
        heightMidBot = vBot.screenY - vMid.screenY;

        if (heightTopMid != 0.0f) {
            invStep = 1.0f / heightTopMid;
            slopeTopMid = (vMid.screenX - vTop.screenX) * invStep;
            dRdyTopMid = (aMid.shade.x - aTop.shade.x) * invStep;
            dGdyTopMid = (aMid.shade.y - aTop.shade.y) * invStep;
            dBdyTopMid = (aMid.shade.z - aTop.shade.z) * invStep;
        }

        if (heightTopBot != 0.0f) {
            invStep = 1.0f / heightTopBot;
            slopeTopBot = (vBot.screenX - vTop.screenX) * invStep;
            dRdyTopBot = (aBot.shade.x - aTop.shade.x) * invStep;
            dGdyTopBot = (aBot.shade.y - aTop.shade.y) * invStep;
            dBdyTopBot = (aBot.shade.z - aTop.shade.z) * invStep;
        }

        if (heightMidBot != 0.0f) {
            invStep = 1.0f / heightMidBot;
            slopeMidBot = (vBot.screenX - vMid.screenX) * invStep;
            dRdyMidBot = (aBot.shade.x - aMid.shade.x) * invStep;
            dGdyMidBot = (aBot.shade.y - aMid.shade.y) * invStep;
            dBdyMidBot = (aBot.shade.z - aMid.shade.z) * invStep;
        }

        xAtMid = heightTopMid * slopeTopBot + vTop.screenX;
        rAtMid = heightTopMid * dRdyTopBot + aTop.shade.x;
        gAtMid = heightTopMid * dGdyTopBot + aTop.shade.y;
        bAtMid = heightTopMid * dBdyTopBot + aTop.shade.z;
        midSpan = xAtMid - vMid.screenX;

        if (midSpan == 0.0f) {
            return;
        }

        if (midSpan < 0.0f) {
            midSpan -= 1.0f;
        } else {
            midSpan += 1.0f;
        }

        float rampB = 0.0f;
        float rampG = 0.0f;
        float rampR = 0.0f;

        // Example: red going from 0.8 at vMid to 0.2 at the crossing, with midSpan 7, gives dRdx =
        // -0.6 * 255 / 7, about -21.9 per pixel.
        invStep = 255.0f / midSpan;

        float dRdx = (rAtMid - aMid.shade.x) * invStep;
        float dGdx = (gAtMid - aMid.shade.y) * invStep;
        float dBdx = (bAtMid - aMid.shade.z) * invStep;

        int count = (int) midSpan;

        if (count < 0) {
            count = -count;
        }

        // The entries cover |midSpan| pixels, and the fill reads entry k at k pixels from a span's
        // start.
        for (int k = 0; k < count; k++) {
            gradient[k] = ((int) rampR << 16) + ((int) rampG << 8) + (int) rampB;
            rampR += dRdx;
            rampG += dGdx;
            rampB += dBdx;
        }

        int rowStart = vTop.screenY * stride;
        int rowEnd = vMid.screenY * stride;
        int bottomRow = vBot.screenY * stride;

        float xB = vTop.screenX;
        float xA = xB;

        float r = aTop.shade.x;
        float g = aTop.shade.y;
        float b = aTop.shade.z;

        float dxA, drA, dgA, dbA, dxB;

        if (xAtMid < vMid.screenX) {
            dxA = slopeTopBot;
            drA = dRdyTopBot;
            dgA = dGdyTopBot;
            dbA = dBdyTopBot;
            dxB = slopeTopMid;
        } else {
            dxA = slopeTopMid;
            drA = dRdyTopMid;
            dgA = dGdyTopMid;
            dbA = dBdyTopMid;
            dxB = slopeTopBot;
        }

        for (int half = 0; half < 2; half++) {
            while (rowStart < rowEnd) {
                // Base colour at the left end of the row, packed as 0xRRGGBB with each channel
                // truncated.
                fillGouraudSpan(rowStart + (int) xA, rowStart + (int) xB, ((int) (r * 255.0f) << 16) + ((int) (g * 255.0f) << 8) + (int) (b * 255.0f));

                xA += dxA;
                xB += dxB;
                r += drA;
                g += dgA;
                b += dbA;
                rowStart += stride;
            }

            rowEnd = bottomRow + stride;

            if (xAtMid < vMid.screenX) {
                xB = vMid.screenX;
                dxB = slopeMidBot;
            } else {
                xA = vMid.screenX;
                r = aMid.shade.x;
                g = aMid.shade.y;
                b = aMid.shade.z;
                dxA = slopeMidBot;
                drA = dRdyMidBot;
                dgA = dGdyMidBot;
                dbA = dBdyMidBot;
            }
        }
    }

    /**
     * Writes base plus offset with no blending. No texture coordinate is carried, so a skip only
     * moves the position.
     */
    private final void fillGouraudSpan(int start, int end, int rgb) {
        int count = end - start;
        int total = count;

        while (count > 0) {
            int skip = mask[start] & 0xFF;

            if (skip != 0) {
                count -= skip;
                start += skip;
            } else {
                mask[start] = (byte) count;
                // Example: base 0x406080 plus entry 0x09FFF6 (red +10, green 0, blue -10) gives
                // 0x4A6076. The borrow from blue cancels the extra 0xFF in green.
                pixels[start++] = gradient[total - count] + rgb;
                count--;
            }
        }
    }

    /**
     * Combines the 16-pixel perspective palette path with the Gouraud ramp. Texture coordinates
     * come from the run-based divide, colour comes from the row base plus gradient, and the two
     * are averaged.
     */
    public void drawGouraudPerspectiveIndexedTriangle(Face face, IndexedImage image) {
        sortVertices(face);

        heightTopMid = vMid.screenY - vTop.screenY;
        heightTopBot = vBot.screenY - vTop.screenY;
        heightMidBot = vBot.screenY - vMid.screenY;

        float wTop = aTop.u * vTop.invZ;
        float wTopV = aTop.v * vTop.invZ;
        float wMid = aMid.u * vMid.invZ;
        float wMidV = aMid.v * vMid.invZ;
        float wBot = aBot.u * vBot.invZ;
        float wBotV = aBot.v * vBot.invZ;

        if (heightTopMid != 0.0f) {
            invStep = 1.0f / heightTopMid;
            slopeTopMid = (vMid.screenX - vTop.screenX) * invStep;
            dUdyTopMid = (wMid - wTop) * invStep;
            dVdyTopMid = (wMidV - wTopV) * invStep;
            dWdyTopMid = (vMid.invZ - vTop.invZ) * invStep;
            dRdyTopMid = (aMid.shade.x - aTop.shade.x) * invStep;
            dGdyTopMid = (aMid.shade.y - aTop.shade.y) * invStep;
            dBdyTopMid = (aMid.shade.z - aTop.shade.z) * invStep;
        }

        if (heightTopBot != 0.0f) {
            invStep = 1.0f / heightTopBot;
            slopeTopBot = (vBot.screenX - vTop.screenX) * invStep;
            dUdyTopBot = (wBot - wTop) * invStep;
            dVdyTopBot = (wBotV - wTopV) * invStep;
            dWdyTopBot = (vBot.invZ - vTop.invZ) * invStep;
            dRdyTopBot = (aBot.shade.x - aTop.shade.x) * invStep;
            dGdyTopBot = (aBot.shade.y - aTop.shade.y) * invStep;
            dBdyTopBot = (aBot.shade.z - aTop.shade.z) * invStep;
        }

        if (heightMidBot != 0.0f) {
            invStep = 1.0f / heightMidBot;
            slopeMidBot = (vBot.screenX - vMid.screenX) * invStep;
            dUdyMidBot = (wBot - wMid) * invStep;
            dVdyMidBot = (wBotV - wMidV) * invStep;
            dWdyMidBot = (vBot.invZ - vMid.invZ) * invStep;
            dRdyMidBot = (aBot.shade.x - aMid.shade.x) * invStep;
            dGdyMidBot = (aBot.shade.y - aMid.shade.y) * invStep;
            dBdyMidBot = (aBot.shade.z - aMid.shade.z) * invStep;
        }

        xAtMid = heightTopMid * slopeTopBot + vTop.screenX;
        uAtMid = heightTopMid * dUdyTopBot + wTop;
        vAtMid = heightTopMid * dVdyTopBot + wTopV;
        wAtMid = heightTopMid * dWdyTopBot + vTop.invZ;
        rAtMid = heightTopMid * dRdyTopBot + aTop.shade.x;
        gAtMid = heightTopMid * dGdyTopBot + aTop.shade.y;
        bAtMid = heightTopMid * dBdyTopBot + aTop.shade.z;
        midSpan = xAtMid - vMid.screenX;

        if (midSpan == 0.0f) {
            return;
        }

        if (midSpan < 0.0f) {
            midSpan -= 1.0f;
        } else {
            midSpan += 1.0f;
        }

        invStep = 1.0f / midSpan;

        dUdx = (uAtMid - wMid) * invStep;
        dVdx = (vAtMid - wMidV) * invStep;
        dWdx = (wAtMid - vMid.invZ) * invStep;

        // Totals over 16 pixels, which the fill uses as the far ends of its runs.
        dUdx16 = dUdx * 16.0f;
        dVdx16 = dVdx * 16.0f;
        dWdx16 = dWdx * 16.0f;

        float rampB = 0.0f;
        float rampG = 0.0f;
        float rampR = 0.0f;

        invStep = 255.0f / midSpan;

        float dRdx = (rAtMid - aMid.shade.x) * invStep;
        float dGdx = (gAtMid - aMid.shade.y) * invStep;
        float dBdx = (bAtMid - aMid.shade.z) * invStep;

        int count = (int) midSpan;

        if (count < 0) {
            count = -count;
        }

        for (int k = 0; k < count; k++) {
            gradient[k] = ((int) rampR << 16) + ((int) rampG << 8) + (int) rampB;
            rampR += dRdx;
            rampG += dGdx;
            rampB += dBdx;
        }

        int rowStart = vTop.screenY * stride;
        int rowEnd = vMid.screenY * stride;
        int bottomRow = vBot.screenY * stride;

        indices = image.indices;
        palette = image.palette;

        float xB = vTop.screenX;
        float xA = xB;

        float uA = wTop;
        float vA = wTopV;
        float w = vTop.invZ;

        float r = aTop.shade.x;
        float g = aTop.shade.y;
        float b = aTop.shade.z;

        // Colour gradients follow the left edge, just like the perspective products.
        float dxA, duA, dvA, dlA, dxB, drA, dgA, dbA;

        if (xAtMid < vMid.screenX) {
            dxA = slopeTopBot;
            duA = dUdyTopBot;
            dvA = dVdyTopBot;
            dlA = dWdyTopBot;
            dxB = slopeTopMid;
            drA = dRdyTopBot;
            dgA = dGdyTopBot;
            dbA = dBdyTopBot;
        } else {
            dxA = slopeTopMid;
            duA = dUdyTopMid;
            dvA = dVdyTopMid;
            dlA = dWdyTopMid;
            dxB = slopeTopBot;
            drA = dRdyTopMid;
            dgA = dGdyTopMid;
            dbA = dBdyTopMid;
        }

        for (int half = 0; half < 2; half++) {
            while (rowStart < rowEnd) {
                fillGouraudPerspectiveIndexedSpan(rowStart + (int) xA, rowStart + (int) xB, uA, vA, w, ((int) (r * 255.0f) << 16) + ((int) (g * 255.0f) << 8) + (int) (b * 255.0f));

                xA += dxA;
                xB += dxB;
                uA += duA;
                vA += dvA;
                w += dlA;
                r += drA;
                g += dgA;
                b += dbA;
                rowStart += stride;
            }

            rowEnd = bottomRow + stride;

            if (xAtMid < vMid.screenX) {
                xB = vMid.screenX;
                dxB = slopeMidBot;
            } else {
                xA = vMid.screenX;
                uA = wMid;
                vA = wMidV;
                w = vMid.invZ;
                dxA = slopeMidBot;
                duA = dUdyMidBot;
                dvA = dVdyMidBot;
                dlA = dWdyMidBot;
                r = aMid.shade.x;
                g = aMid.shade.y;
                b = aMid.shade.z;
                drA = dRdyMidBot;
                dgA = dGdyMidBot;
                dbA = dBdyMidBot;
            }
        }
    }

    /**
     * Same run reloads as fillPerspectiveIndexedSpan16, plus a shade from gradient at the pixel's
     * offset, averaged with the palette colour.
     */
    private final void fillGouraudPerspectiveIndexedSpan(int start, int end, float uA, float vA, float w, int rgb) {
        int count = end - start;
        int total = count;
        int untilReload = -1;
        int packedUV = 0;
        int packedStep = 0;

        while (count > 0) {
            int skip = mask[start] & 0xFF;

            if (skip != 0) {
                packedUV += packedStep * skip;
                count -= skip;
                start += skip;
                untilReload -= skip;
            } else {
                if (untilReload < 0) {
                    float w0 = w + (total - count) * dWdx;
                    float w1 = w0 + dWdx16;
                    float z0 = 1.0f / w0;
                    float z1 = 1.0f / w1;
                    untilReload = 16;
                    float u0 = uA + (total - count) * dUdx;
                    float v0 = vA + (total - count) * dVdx;
                    float u1 = u0 + dUdx16;
                    float v1 = v0 + dVdx16;
                    float tu0 = u0 * z0;
                    float tv0 = v0 * z0;
                    float tu1 = u1 * z1;
                    float tv1 = v1 * z1;
                    packedUV = (int) (tv0 * 256.0f) + ((int) (tu0 * 256.0f) << 16);
                    packedStep = (int) ((tv1 - tv0) * 16.0f) + ((int) ((tu1 - tu0) * 16.0f) << 16);
                }

                mask[start] = (byte) count;
                // Indexed by the offset from the span start, so the shade stays correct after
                // skips even though no colour is stepped.
                int shade = gradient[total - count] + rgb;
                int texel = palette[indices[(packedUV & 0xFF00) + (packedUV >> 24) & 0xFFFF] & 0xFF];
                // This average masks with 0xFEFEFE, so the top byte of both inputs is dropped.
                pixels[start++] = ((texel & 0xFEFEFE) >> 1) + ((shade & 0xFEFEFE) >> 1);
                packedUV += packedStep;
                count--;
                untilReload--;
            }
        }
    }

    /**
     * Packed-texel version of the shaded 16-pixel perspective path.
     */
    public void drawGouraudPerspectiveTexturedTriangle(Face face, PixelBuffer buffer) {
        sortVertices(face);

        heightTopMid = vMid.screenY - vTop.screenY;
        heightTopBot = vBot.screenY - vTop.screenY;
        heightMidBot = vBot.screenY - vMid.screenY;

        float wTop = aTop.u * vTop.invZ;
        float wTopV = aTop.v * vTop.invZ;
        float wMid = aMid.u * vMid.invZ;
        float wMidV = aMid.v * vMid.invZ;
        float wBot = aBot.u * vBot.invZ;
        float wBotV = aBot.v * vBot.invZ;

        if (heightTopMid != 0.0f) {
            invStep = 1.0f / heightTopMid;
            slopeTopMid = (vMid.screenX - vTop.screenX) * invStep;
            dUdyTopMid = (wMid - wTop) * invStep;
            dVdyTopMid = (wMidV - wTopV) * invStep;
            dWdyTopMid = (vMid.invZ - vTop.invZ) * invStep;
            dRdyTopMid = (aMid.shade.x - aTop.shade.x) * invStep;
            dGdyTopMid = (aMid.shade.y - aTop.shade.y) * invStep;
            dBdyTopMid = (aMid.shade.z - aTop.shade.z) * invStep;
        }

        if (heightTopBot != 0.0f) {
            invStep = 1.0f / heightTopBot;
            slopeTopBot = (vBot.screenX - vTop.screenX) * invStep;
            dUdyTopBot = (wBot - wTop) * invStep;
            dVdyTopBot = (wBotV - wTopV) * invStep;
            dWdyTopBot = (vBot.invZ - vTop.invZ) * invStep;
            dRdyTopBot = (aBot.shade.x - aTop.shade.x) * invStep;
            dGdyTopBot = (aBot.shade.y - aTop.shade.y) * invStep;
            dBdyTopBot = (aBot.shade.z - aTop.shade.z) * invStep;
        }

        if (heightMidBot != 0.0f) {
            invStep = 1.0f / heightMidBot;
            slopeMidBot = (vBot.screenX - vMid.screenX) * invStep;
            dUdyMidBot = (wBot - wMid) * invStep;
            dVdyMidBot = (wBotV - wMidV) * invStep;
            dWdyMidBot = (vBot.invZ - vMid.invZ) * invStep;
            dRdyMidBot = (aBot.shade.x - aMid.shade.x) * invStep;
            dGdyMidBot = (aBot.shade.y - aMid.shade.y) * invStep;
            dBdyMidBot = (aBot.shade.z - aMid.shade.z) * invStep;
        }

        xAtMid = heightTopMid * slopeTopBot + vTop.screenX;
        uAtMid = heightTopMid * dUdyTopBot + wTop;
        vAtMid = heightTopMid * dVdyTopBot + wTopV;
        wAtMid = heightTopMid * dWdyTopBot + vTop.invZ;
        rAtMid = heightTopMid * dRdyTopBot + aTop.shade.x;
        gAtMid = heightTopMid * dGdyTopBot + aTop.shade.y;
        bAtMid = heightTopMid * dBdyTopBot + aTop.shade.z;
        midSpan = xAtMid - vMid.screenX;

        if (midSpan == 0.0f) {
            return;
        }

        if (midSpan < 0.0f) {
            midSpan -= 1.0f;
        } else {
            midSpan += 1.0f;
        }

        invStep = 1.0f / midSpan;

        dUdx = (uAtMid - wMid) * invStep;
        dVdx = (vAtMid - wMidV) * invStep;
        dWdx = (wAtMid - vMid.invZ) * invStep;

        dUdx16 = dUdx * 16.0f;
        dVdx16 = dVdx * 16.0f;
        dWdx16 = dWdx * 16.0f;

        float rampB = 0.0f;
        float rampG = 0.0f;
        float rampR = 0.0f;

        invStep = 255.0f / midSpan;

        float dRdx = (rAtMid - aMid.shade.x) * invStep;
        float dGdx = (gAtMid - aMid.shade.y) * invStep;
        float dBdx = (bAtMid - aMid.shade.z) * invStep;

        int count = (int) midSpan;

        if (count < 0) {
            count = -count;
        }

        for (int k = 0; k < count; k++) {
            gradient[k] = ((int) rampR << 16) + ((int) rampG << 8) + (int) rampB;
            rampR += dRdx;
            rampG += dGdx;
            rampB += dBdx;
        }

        int rowStart = vTop.screenY * stride;
        int rowEnd = vMid.screenY * stride;
        int bottomRow = vBot.screenY * stride;

        texture = buffer.pixels;

        float xB = vTop.screenX;
        float xA = xB;

        float uA = wTop;
        float vA = wTopV;
        float w = vTop.invZ;

        float r = aTop.shade.x;
        float g = aTop.shade.y;
        float b = aTop.shade.z;

        float dxA, duA, dvA, dlA, dxB, drA, dgA, dbA;

        if (xAtMid < vMid.screenX) {
            dxA = slopeTopBot;
            duA = dUdyTopBot;
            dvA = dVdyTopBot;
            dlA = dWdyTopBot;
            dxB = slopeTopMid;
            drA = dRdyTopBot;
            dgA = dGdyTopBot;
            dbA = dBdyTopBot;
        } else {
            dxA = slopeTopMid;
            duA = dUdyTopMid;
            dvA = dVdyTopMid;
            dlA = dWdyTopMid;
            dxB = slopeTopBot;
            drA = dRdyTopMid;
            dgA = dGdyTopMid;
            dbA = dBdyTopMid;
        }

        for (int half = 0; half < 2; half++) {
            while (rowStart < rowEnd) {
                fillGouraudPerspectiveTexturedSpan(rowStart + (int) xA, rowStart + (int) xB, uA, vA, w, ((int) (r * 255.0f) << 16) + ((int) (g * 255.0f) << 8) + (int) (b * 255.0f));

                xA += dxA;
                xB += dxB;
                uA += duA;
                vA += dvA;
                w += dlA;
                r += drA;
                g += dgA;
                b += dbA;
                rowStart += stride;
            }

            rowEnd = bottomRow + stride;

            if (xAtMid < vMid.screenX) {
                xB = vMid.screenX;
                dxB = slopeMidBot;
            } else {
                xA = vMid.screenX;
                uA = wMid;
                vA = wMidV;
                w = vMid.invZ;
                dxA = slopeMidBot;
                duA = dUdyMidBot;
                dvA = dVdyMidBot;
                dlA = dWdyMidBot;
                r = aMid.shade.x;
                g = aMid.shade.y;
                b = aMid.shade.z;
                drA = dRdyMidBot;
                dgA = dGdyMidBot;
                dbA = dBdyMidBot;
            }
        }
    }

    /**
     * As in the indexed version, but reading texture directly.
     */
    private final void fillGouraudPerspectiveTexturedSpan(int start, int end, float uA, float vA, float w, int rgb) {
        int count = end - start;
        int total = count;
        int untilReload = -1;
        int packedUV = 0;
        int packedStep = 0;

        while (count > 0) {
            int skip = mask[start] & 0xFF;

            if (skip != 0) {
                packedUV += packedStep * skip;
                count -= skip;
                start += skip;
                untilReload -= skip;
            } else {
                if (untilReload < 0) {
                    float w0 = w + (total - count) * dWdx;
                    float w1 = w0 + dWdx16;
                    float z0 = 1.0f / w0;
                    float z1 = 1.0f / w1;
                    untilReload = 16;
                    float u0 = uA + (total - count) * dUdx;
                    float v0 = vA + (total - count) * dVdx;
                    float u1 = u0 + dUdx16;
                    float v1 = v0 + dVdx16;
                    float tu0 = u0 * z0;
                    float tv0 = v0 * z0;
                    float tu1 = u1 * z1;
                    float tv1 = v1 * z1;
                    packedUV = (int) (tv0 * 256.0f) + ((int) (tu0 * 256.0f) << 16);
                    packedStep = (int) ((tv1 - tv0) * 16.0f) + ((int) ((tu1 - tu0) * 16.0f) << 16);
                }

                mask[start] = (byte) count;
                int shade = gradient[total - count] + rgb;
                int texel = texture[(packedUV & 0xFF00) + (packedUV >> 24) & 0xFFFF];
                pixels[start++] = ((texel & 0xFEFEFE) >> 1) + ((shade & 0xFEFEFE) >> 1);
                packedUV += packedStep;
                count--;
                untilReload--;
            }
        }
    }

    /**
     * Draws one solid colour taken from the top vertex's shade after sorting; only x is
     * interpolated. The order from sortVertices therefore decides which vertex colours the face.
     */
    public void drawFlatTriangle(Face face) {
        sortVertices(face);

        heightTopMid = vMid.screenY - vTop.screenY;
        heightTopBot = vBot.screenY - vTop.screenY;
        heightMidBot = vBot.screenY - vMid.screenY;

        if (heightTopMid != 0.0f) {
            // Plain division is enough here, because each slope is used only once.
            slopeTopMid = (vMid.screenX - vTop.screenX) / heightTopMid;
        }

        if (heightTopBot != 0.0f) {
            slopeTopBot = (vBot.screenX - vTop.screenX) / heightTopBot;
        }

        if (heightMidBot != 0.0f) {
            slopeMidBot = (vBot.screenX - vMid.screenX) / heightMidBot;
        }

        xAtMid = heightTopMid * slopeTopBot + vTop.screenX;
        // midSpan is only tested for zero. With no horizontal gradients it is neither widened nor
        // inverted.
        midSpan = xAtMid - vMid.screenX;

        if (midSpan == 0.0f) {
            return;
        }

        int rowStart = vTop.screenY * stride;
        int rowEnd = vMid.screenY * stride;
        int bottomRow = vBot.screenY * stride;

        // Channels are truncated: shade 0.5 gives 127, or 0x7F.
        int color = ((int) (aTop.shade.x * 255.0f) << 16) + ((int) (aTop.shade.y * 255.0f) << 8)
                + (int) (aTop.shade.z * 255.0f);

        float xB = vTop.screenX;
        float xA = xB;

        float dxA, dxB;

        if (xAtMid < vMid.screenX) {
            dxA = slopeTopBot;
            dxB = slopeTopMid;
        } else {
            dxA = slopeTopMid;
            dxB = slopeTopBot;
        }

        for (int half = 0; half < 2; half++) {
            while (rowStart < rowEnd) {
                fillFlatSpan(rowStart + (int) xA, rowStart + (int) xB, color);

                xA += dxA;
                xB += dxB;
                rowStart += stride;
            }

            rowEnd = bottomRow + stride;

            if (xAtMid < vMid.screenX) {
                xB = vMid.screenX;
                dxB = slopeMidBot;
            } else {
                xA = vMid.screenX;
                dxA = slopeMidBot;
            }
        }
    }

    /**
     * Writes the same colour to each uncovered pixel and marks it.
     */
    private final void fillFlatSpan(int start, int end, int color) {
        int count = end - start;

        while (count > 0) {
            int skip = mask[start] & 0xFF;

            if (skip != 0) {
                count -= skip;
                start += skip;
            } else {
                mask[start] = (byte) count;
                pixels[start++] = color;
                count--;
            }
        }
    }

    /**
     * Queues solid runs of color into spanPool with MODE_SINGLE instead of writing pixels. The
     * colour argument is used as given, not taken from a vertex. The bottom pass includes vBot's
     * row, as in the direct paths.
     */
    public void drawBlendedFlatTriangle(Face face, int color) {
        sortVertices(face);

        heightTopMid = vMid.screenY - vTop.screenY;
        heightTopBot = vBot.screenY - vTop.screenY;
        heightMidBot = vBot.screenY - vMid.screenY;

        if (heightTopMid != 0.0f) {
            slopeTopMid = (vMid.screenX - vTop.screenX) / heightTopMid;
        }

        if (heightTopBot != 0.0f) {
            slopeTopBot = (vBot.screenX - vTop.screenX) / heightTopBot;
        }

        if (heightMidBot != 0.0f) {
            slopeMidBot = (vBot.screenX - vMid.screenX) / heightMidBot;
        }

        xAtMid = heightTopMid * slopeTopBot + vTop.screenX;
        midSpan = xAtMid - vMid.screenX;

        if (midSpan == 0.0f) {
            return;
        }

        int rowStart = vTop.screenY * stride;
        int rowEnd = vMid.screenY * stride;
        int bottomRow = vBot.screenY * stride;

        // Must be set before the rows run, because queueColorSpan reads the static.
        blendMode = MODE_SINGLE;
        int spanColor = color;

        float xB = vTop.screenX;
        float xA = xB;

        float dxA, dxB;

        if (xAtMid < vMid.screenX) {
            dxA = slopeTopBot;
            dxB = slopeTopMid;
        } else {
            dxA = slopeTopMid;
            dxB = slopeTopBot;
        }

        for (int half = 0; half < 2; half++) {
            while (rowStart < rowEnd) {
                queueColorSpan(rowStart + (int) xA, rowStart + (int) xB, spanColor);

                xA += dxA;
                xB += dxB;
                rowStart += stride;
            }

            rowEnd = bottomRow + stride;

            if (xAtMid < vMid.screenX) {
                xB = vMid.screenX;
                dxB = slopeMidBot;
            } else {
                xA = vMid.screenX;
                dxA = slopeMidBot;
            }
        }
    }

    // Hands each run of uncovered pixels to the span pool instead of drawing it.
    private final void queueColorSpan(int start, int end, int color) {
        // Coverage is read but never written here, so queued runs leave the mask clear for later
        // triangles.
        int count = end - start;

        while (count > 0) {
            int skip = mask[start] & 0xFF;

            if (skip != 0) {
                count -= skip;
                start += skip;
            } else {
                // Counts consecutive clear pixels, up to count. The loop increments start before
                // it tests count, so it always ends one past the pixel where it stopped.
                int before = count;
                // Example: clear pixels at 100 to 103, a covered pixel at 104 and count 10. Four
                // passes leave start at 104 and count at 6; the test at 104 fails, and start
                // becomes 105. If the scan reaches count 0 instead, the mask is still read at the
                // first pixel past the span.
                for (; mask[start++] == 0 && count > 0; count--) {}
                int length = before - count;
                // start - length - 1 is the run's first pixel: 105 - 4 - 1 = 100 in the example
                // above.
                spanPool.pushSolid(start - length - 1, length, color, blendMode);
                // Steps back to the pixel that stopped the scan, so the outer loop reads its skip
                // next.
                start--;
            }
        }
    }

    /**
     * Perspective texturing with a caller-chosen run length in place of 16. It divides at the ends
     * of runs of spanLength pixels and steps linearly between them. spanLength must be non-zero,
     * because stepScale divides by it.
     */
    public void drawSubdividedTexturedTriangle(Face face, PixelBuffer buffer, int spanLength) {
        sortVertices(face);

        heightTopMid = vMid.screenY - vTop.screenY;
        heightTopBot = vBot.screenY - vTop.screenY;
        heightMidBot = vBot.screenY - vMid.screenY;

        float wTop = aTop.u * vTop.invZ;
        float wTopV = aTop.v * vTop.invZ;
        float wMid = aMid.u * vMid.invZ;
        float wMidV = aMid.v * vMid.invZ;
        float wBot = aBot.u * vBot.invZ;
        float wBotV = aBot.v * vBot.invZ;

        if (heightTopMid != 0.0f) {
            invStep = 1.0f / heightTopMid;
            slopeTopMid = (vMid.screenX - vTop.screenX) * invStep;
            dUdyTopMid = (wMid - wTop) * invStep;
            dVdyTopMid = (wMidV - wTopV) * invStep;
            dWdyTopMid = (vMid.invZ - vTop.invZ) * invStep;
        }

        if (heightTopBot != 0.0f) {
            invStep = 1.0f / heightTopBot;
            slopeTopBot = (vBot.screenX - vTop.screenX) * invStep;
            dUdyTopBot = (wBot - wTop) * invStep;
            dVdyTopBot = (wBotV - wTopV) * invStep;
            dWdyTopBot = (vBot.invZ - vTop.invZ) * invStep;
        }

        if (heightMidBot != 0.0f) {
            invStep = 1.0f / heightMidBot;
            slopeMidBot = (vBot.screenX - vMid.screenX) * invStep;
            dUdyMidBot = (wBot - wMid) * invStep;
            dVdyMidBot = (wBotV - wMidV) * invStep;
            dWdyMidBot = (vBot.invZ - vMid.invZ) * invStep;
        }

        xAtMid = heightTopMid * slopeTopBot + vTop.screenX;
        uAtMid = heightTopMid * dUdyTopBot + wTop;
        vAtMid = heightTopMid * dVdyTopBot + wTopV;
        wAtMid = heightTopMid * dWdyTopBot + vTop.invZ;
        midSpan = xAtMid - vMid.screenX;

        if (midSpan == 0.0f) {
            return;
        }

        if (midSpan < 0.0f) {
            midSpan -= 1.0f;
        } else {
            midSpan += 1.0f;
        }

        invStep = 1.0f / midSpan;

        dUdx = (uAtMid - wMid) * invStep;
        dVdx = (vAtMid - wMidV) * invStep;
        dWdx = (wAtMid - vMid.invZ) * invStep;

        // invStep is reused here as spanLength in float form. dUdx16, dVdx16 and dWdx16 then
        // hold the change over spanLength pixels, which the fill uses as the far end of each
        // linear run.
        invStep = spanLength;
        dUdx16 = dUdx * invStep;
        dVdx16 = dVdx * invStep;
        dWdx16 = dWdx * invStep;

        int rowStart = vTop.screenY * stride;
        int rowEnd = vMid.screenY * stride;
        int bottomRow = vBot.screenY * stride;

        texture = buffer.pixels;
        // The fill reads runLength and stepScale from the statics. stepScale is 256 / spanLength:
        // 8 gives 32, so a change of 2 texels over a run steps 64, a quarter texel, per pixel.
        runLength = spanLength;
        stepScale = 256.0f / invStep;

        float xB = vTop.screenX;
        float xA = xB;

        float uA = wTop;
        float vA = wTopV;
        float w = vTop.invZ;

        float dxA, duA, dvA, dlA, dxB;

        if (xAtMid < vMid.screenX) {
            dxA = slopeTopBot;
            duA = dUdyTopBot;
            dvA = dVdyTopBot;
            dlA = dWdyTopBot;
            dxB = slopeTopMid;
        } else {
            dxA = slopeTopMid;
            duA = dUdyTopMid;
            dvA = dVdyTopMid;
            dlA = dWdyTopMid;
            dxB = slopeTopBot;
        }

        for (int half = 0; half < 2; half++) {
            while (rowStart < rowEnd) {
                fillSubdividedTexturedSpan(rowStart + (int) xA, rowStart + (int) xB, uA, vA, w);

                xA += dxA;
                xB += dxB;
                uA += duA;
                vA += dvA;
                w += dlA;
                rowStart += stride;
            }

            rowEnd = bottomRow + stride;

            if (xAtMid < vMid.screenX) {
                xB = vMid.screenX;
                dxB = slopeMidBot;
            } else {
                xA = vMid.screenX;
                uA = wMid;
                vA = wMidV;
                w = vMid.invZ;
                dxA = slopeMidBot;
                duA = dUdyMidBot;
                dvA = dVdyMidBot;
                dlA = dWdyMidBot;
            }
        }
    }

    /**
     * Works like the 16-pixel fill with runLength in place of 16. Each run draws runLength + 1
     * pixels, offsets 0 through runLength, before the next reload.
     */
    private final void fillSubdividedTexturedSpan(int start, int end, float uA, float vA, float w) {
        int count = end - start;
        int total = count;
        int untilReload = -1;
        int packedUV = 0;
        int packedStep = 0;

        while (count > 0) {
            int skip = mask[start] & 0xFF;

            if (skip != 0) {
                packedUV += packedStep * skip;
                count -= skip;
                start += skip;
                untilReload -= skip;
            } else {
                if (untilReload < 0) {
                    float w0 = w + (total - count) * dWdx;
                    float w1 = w0 + dWdx16;
                    float z0 = 1.0f / w0;
                    float z1 = 1.0f / w1;
                    untilReload = runLength;
                    float u0 = uA + (total - count) * dUdx;
                    float v0 = vA + (total - count) * dVdx;
                    float u1 = u0 + dUdx16;
                    float v1 = v0 + dVdx16;
                    float tu0 = u0 * z0;
                    float tv0 = v0 * z0;
                    float tu1 = u1 * z1;
                    float tv1 = v1 * z1;
                    packedUV = (int) (tv0 * 256.0f) + ((int) (tu0 * 256.0f) << 16);
                    // The change over a run times stepScale is the per-pixel step in 8.8 units.
                    packedStep = (int) ((tv1 - tv0) * stepScale) + ((int) ((tu1 - tu0) * stepScale) << 16);
                }

                mask[start] = (byte) count;
                pixels[start++] = texture[(packedUV & 0xFF00) + (packedUV >> 24) & 0xFFFF];
                packedUV += packedStep;
                count--;
                untilReload--;
            }
        }
    }

    /**
     * Palette-image version of the run-length perspective path.
     */
    public void drawSubdividedIndexedTriangle(Face face, IndexedImage image, int spanLength) {
        sortVertices(face);

        heightTopMid = vMid.screenY - vTop.screenY;
        heightTopBot = vBot.screenY - vTop.screenY;
        heightMidBot = vBot.screenY - vMid.screenY;

        float wTop = aTop.u * vTop.invZ;
        float wTopV = aTop.v * vTop.invZ;
        float wMid = aMid.u * vMid.invZ;
        float wMidV = aMid.v * vMid.invZ;
        float wBot = aBot.u * vBot.invZ;
        float wBotV = aBot.v * vBot.invZ;

        if (heightTopMid != 0.0f) {
            invStep = 1.0f / heightTopMid;
            slopeTopMid = (vMid.screenX - vTop.screenX) * invStep;
            dUdyTopMid = (wMid - wTop) * invStep;
            dVdyTopMid = (wMidV - wTopV) * invStep;
            dWdyTopMid = (vMid.invZ - vTop.invZ) * invStep;
        }

        if (heightTopBot != 0.0f) {
            invStep = 1.0f / heightTopBot;
            slopeTopBot = (vBot.screenX - vTop.screenX) * invStep;
            dUdyTopBot = (wBot - wTop) * invStep;
            dVdyTopBot = (wBotV - wTopV) * invStep;
            dWdyTopBot = (vBot.invZ - vTop.invZ) * invStep;
        }

        if (heightMidBot != 0.0f) {
            invStep = 1.0f / heightMidBot;
            slopeMidBot = (vBot.screenX - vMid.screenX) * invStep;
            dUdyMidBot = (wBot - wMid) * invStep;
            dVdyMidBot = (wBotV - wMidV) * invStep;
            dWdyMidBot = (vBot.invZ - vMid.invZ) * invStep;
        }

        xAtMid = heightTopMid * slopeTopBot + vTop.screenX;
        uAtMid = heightTopMid * dUdyTopBot + wTop;
        vAtMid = heightTopMid * dVdyTopBot + wTopV;
        wAtMid = heightTopMid * dWdyTopBot + vTop.invZ;
        midSpan = xAtMid - vMid.screenX;

        if (midSpan == 0.0f) {
            return;
        }

        if (midSpan < 0.0f) {
            midSpan -= 1.0f;
        } else {
            midSpan += 1.0f;
        }

        invStep = 1.0f / midSpan;

        dUdx = (uAtMid - wMid) * invStep;
        dVdx = (vAtMid - wMidV) * invStep;
        dWdx = (wAtMid - vMid.invZ) * invStep;

        invStep = spanLength;
        dUdx16 = dUdx * invStep;
        dVdx16 = dVdx * invStep;
        dWdx16 = dWdx * invStep;

        int rowStart = vTop.screenY * stride;
        int rowEnd = vMid.screenY * stride;
        int bottomRow = vBot.screenY * stride;

        indices = image.indices;
        palette = image.palette;
        runLength = spanLength;
        // With spanLength 24, stepScale is about 10.67.
        stepScale = 256.0f / invStep;

        float xB = vTop.screenX;
        float xA = xB;

        float uA = wTop;
        float vA = wTopV;
        float w = vTop.invZ;

        float dxA, duA, dvA, dlA, dxB;

        if (xAtMid < vMid.screenX) {
            dxA = slopeTopBot;
            duA = dUdyTopBot;
            dvA = dVdyTopBot;
            dlA = dWdyTopBot;
            dxB = slopeTopMid;
        } else {
            dxA = slopeTopMid;
            duA = dUdyTopMid;
            dvA = dVdyTopMid;
            dlA = dWdyTopMid;
            dxB = slopeTopBot;
        }

        for (int half = 0; half < 2; half++) {
            while (rowStart < rowEnd) {
                fillSubdividedIndexedSpan(rowStart + (int) xA, rowStart + (int) xB, uA, vA, w);

                xA += dxA;
                xB += dxB;
                uA += duA;
                vA += dvA;
                w += dlA;
                rowStart += stride;
            }

            rowEnd = bottomRow + stride;

            if (xAtMid < vMid.screenX) {
                xB = vMid.screenX;
                dxB = slopeMidBot;
            } else {
                xA = vMid.screenX;
                uA = wMid;
                vA = wMidV;
                w = vMid.invZ;
                dxA = slopeMidBot;
                duA = dUdyMidBot;
                dvA = dVdyMidBot;
                dlA = dWdyMidBot;
            }
        }
    }

    /**
     * Run reloads as in fillSubdividedTexturedSpan, with a palette lookup per pixel.
     */
    private final void fillSubdividedIndexedSpan(int start, int end, float uA, float vA, float w) {
        int count = end - start;
        int total = count;
        int untilReload = -1;
        int packedUV = 0;
        int packedStep = 0;

        while (count > 0) {
            int skip = mask[start] & 0xFF;

            if (skip != 0) {
                packedUV += packedStep * skip;
                count -= skip;
                start += skip;
                untilReload -= skip;
            } else {
                if (untilReload < 0) {
                    float w0 = w + (total - count) * dWdx;
                    float w1 = w0 + dWdx16;
                    float z0 = 1.0f / w0;
                    float z1 = 1.0f / w1;
                    untilReload = runLength;
                    float u0 = uA + (total - count) * dUdx;
                    float v0 = vA + (total - count) * dVdx;
                    float u1 = u0 + dUdx16;
                    float v1 = v0 + dVdx16;
                    float tu0 = u0 * z0;
                    float tv0 = v0 * z0;
                    float tu1 = u1 * z1;
                    float tv1 = v1 * z1;
                    packedUV = (int) (tv0 * 256.0f) + ((int) (tu0 * 256.0f) << 16);
                    packedStep = (int) ((tv1 - tv0) * stepScale) + ((int) ((tu1 - tu0) * stepScale) << 16);
                }

                mask[start] = (byte) count;
                pixels[start++] = palette[indices[(packedUV & 0xFF00) + (packedUV >> 24) & 0xFFFF] & 0xFF];
                packedUV += packedStep;
                count--;
                untilReload--;
            }
        }
    }

    /**
     * Direct write with no coverage test and no mask update. Nothing is checked, so x and y must
     * lie on the surface.
     */
    public final void setPixel(int x, int y, int color) {
        pixels[y * stride + x] = color;
    }

    // Per-channel saturating add.
    public final void addPixel(int x, int y, int color) {
        int index = y * stride + x;
        // Clearing each channel's low bit first makes bits 8, 16 and 24 of the sum hold nothing
        // but the carries out of blue, green and red.
        int sum = (pixels[index] & 0xFEFEFE) + (color & 0xFEFEFE);
        int overflow = sum & 0x1010100;
        // overflow - (overflow >> 8) turns each carry into 0xFF across its channel: a carry at bit
        // 8 gives 0x100 - 0x1 = 0xFF. Example: blue 0xF0 + 0x20 is 0x110, so blue ends at 0xFF.
        pixels[index] = overflow - (overflow >> 8) | sum;
    }

    /**
     * Per-channel average of the stored pixel and color. The low bits are dropped first so the
     * halves cannot carry into the next channel.
     */
    public final void blendPixel(int x, int y, int color) {
        int index = y * stride + x;
        pixels[index] = ((pixels[index] & 0xFEFEFE) >> 1) + ((color & 0xFEFEFE) >> 1);
    }

    /**
     * Writes only where no triangle has marked coverage. The mask itself is left unchanged.
     */
    public final void setPixelMasked(int x, int y, int color) {
        int index = y * stride + x;
        if (mask[index] == 0) {
            pixels[y * stride + x] = color;
        }
    }

    /**
     * Saturating add as in addPixel, limited to pixels whose mask is clear.
     */
    public final void addPixelMasked(int x, int y, int color) {
        int index = y * stride + x;
        if (mask[index] == 0) {
            int sum = (pixels[index] & 0xFEFEFE) + (color & 0xFEFEFE);
            int overflow = sum & 0x1010100;
            pixels[index] = overflow - (overflow >> 8) | sum;
        }
    }

    /**
     * Average as in blendPixel, limited to pixels whose mask is clear.
     */
    public final void blendPixelMasked(int x, int y, int color) {
        int index = y * stride + x;
        if (mask[index] == 0) {
            pixels[index] = ((pixels[index] & 0xFEFEFE) >> 1) + ((color & 0xFEFEFE) >> 1);
        }
    }

    public final void drawBlendedTexturedTriangleDouble(Face face, PixelBuffer buffer) {
        drawBlendedTexturedTriangle(face, buffer, MODE_DOUBLE);
    }

    public final void drawBlendedTexturedTriangleSingle(Face face, PixelBuffer buffer) {
        drawBlendedTexturedTriangle(face, buffer, MODE_SINGLE);
    }

    /**
     * Like the affine textured path, except that each uncovered run goes to spanPool with this
     * mode instead of being written. The second pass stops at bottomRow, so it does not include
     * vBot's own row.
     */
    public void drawBlendedTexturedTriangle(Face face, PixelBuffer buffer, int mode) {
        sortVertices(face);

        heightTopMid = vMid.screenY - vTop.screenY;
        heightTopBot = vBot.screenY - vTop.screenY;
        heightMidBot = vBot.screenY - vMid.screenY;

        if (heightTopMid != 0.0f) {
            invStep = 1.0f / heightTopMid;
            slopeTopMid = (vMid.screenX - vTop.screenX) * invStep;
            dUdyTopMid = (aMid.u - aTop.u) * invStep;
            dVdyTopMid = (aMid.v - aTop.v) * invStep;
        }

        if (heightTopBot != 0.0f) {
            invStep = 1.0f / heightTopBot;
            slopeTopBot = (vBot.screenX - vTop.screenX) * invStep;
            dUdyTopBot = (aBot.u - aTop.u) * invStep;
            dVdyTopBot = (aBot.v - aTop.v) * invStep;
        }

        if (heightMidBot != 0.0f) {
            invStep = 1.0f / heightMidBot;
            slopeMidBot = (vBot.screenX - vMid.screenX) * invStep;
            dUdyMidBot = (aBot.u - aMid.u) * invStep;
            dVdyMidBot = (aBot.v - aMid.v) * invStep;
        }

        xAtMid = heightTopMid * slopeTopBot + vTop.screenX;
        uAtMid = heightTopMid * dUdyTopBot + aTop.u;
        vAtMid = heightTopMid * dVdyTopBot + aTop.v;
        midSpan = xAtMid - vMid.screenX;

        if (midSpan == 0.0f) {
            return;
        }

        if (midSpan < 0.0f) {
            midSpan -= 1.0f;
        } else {
            midSpan += 1.0f;
        }

        invStep = 1.0f / midSpan;

        dUdx = (uAtMid - aMid.u) * invStep;
        dVdx = (vAtMid - aMid.v) * invStep;

        stepUV = ((int) (dUdx * 256.0f) << 16) + ((int) (dVdx * buffer.floatWidth) & 0xFFFF);

        int rowStart = vTop.screenY * stride;
        int rowEnd = vMid.screenY * stride;
        int bottomRow = vBot.screenY * stride;

        // The fill hands this buffer itself to the pool, not its pixel array.
        spanTexture = buffer;
        blendMode = mode;

        float xB = vTop.screenX;
        float xA = xB;

        float u = aTop.u;
        float v = aTop.v;

        float dxA, duA, dvA, dxB;

        if (xAtMid < vMid.screenX) {
            dxA = slopeTopBot;
            duA = dUdyTopBot;
            dvA = dVdyTopBot;
            dxB = slopeTopMid;
        } else {
            dxA = slopeTopMid;
            duA = dUdyTopMid;
            dvA = dVdyTopMid;
            dxB = slopeTopBot;
        }

        for (int half = 0; half < 2; half++) {
            while (rowStart < rowEnd) {
                queueTexturedSpan(rowStart + (int) xA, rowStart + (int) xB, ((int) (u * 256.0f) << 16) + ((int) (v * 256.0f) & 0xFFFF));

                xA += dxA;
                xB += dxB;
                u += duA;
                v += dvA;
                rowStart += stride;
            }

            rowEnd = bottomRow;

            if (xAtMid < vMid.screenX) {
                xB = vMid.screenX;
                dxB = slopeMidBot;
            } else {
                xA = vMid.screenX;
                u = aMid.u;
                v = aMid.v;
                dxA = slopeMidBot;
                duA = dUdyMidBot;
                dvA = dVdyMidBot;
            }
        }
    }

    /**
     * Splits the row into clear runs and pushes each one with its starting packed coordinate and
     * stepUV, leaving the mask clear. The coordinate is advanced past each pushed run and each
     * skip, so every run starts at the texel for its own x.
     */
    private final void queueTexturedSpan(int start, int end, int packedUV) {
        int count = end - start;

        while (count > 0) {
            int skip = mask[start] & 0xFF;

            if (skip != 0) {
                packedUV += stepUV * skip;
                count -= skip;
                start += skip;
            } else {
                int before = count;
                for (; mask[start++] == 0 && count > 0; count--) {}
                int length = before - count;
                spanPool.pushImage(spanTexture, start - length - 1, length, packedUV, stepUV, blendMode);
                // Moves past the run just pushed: a run of length 4 adds 4 * stepUV.
                packedUV += length * stepUV;
                start--;
            }
        }
    }

    public final void drawBlendedIndexedTriangleDouble(Face face, IndexedImage image) {
        drawBlendedIndexedTriangle(face, image, MODE_DOUBLE);
    }

    public final void drawBlendedIndexedTriangleSingle(Face face, IndexedImage image) {
        drawBlendedIndexedTriangle(face, image, MODE_SINGLE);
    }

    /**
     * Indexed counterpart of the blended textured path. Runs go to spanPool with spanImage and
     * this mode.
     */
    public void drawBlendedIndexedTriangle(Face face, IndexedImage image, int mode) {
        sortVertices(face);

        heightTopMid = vMid.screenY - vTop.screenY;
        heightTopBot = vBot.screenY - vTop.screenY;
        heightMidBot = vBot.screenY - vMid.screenY;

        if (heightTopMid != 0.0f) {
            invStep = 1.0f / heightTopMid;
            slopeTopMid = (vMid.screenX - vTop.screenX) * invStep;
            dUdyTopMid = (aMid.u - aTop.u) * invStep;
            dVdyTopMid = (aMid.v - aTop.v) * invStep;
        }

        if (heightTopBot != 0.0f) {
            invStep = 1.0f / heightTopBot;
            slopeTopBot = (vBot.screenX - vTop.screenX) * invStep;
            dUdyTopBot = (aBot.u - aTop.u) * invStep;
            dVdyTopBot = (aBot.v - aTop.v) * invStep;
        }

        if (heightMidBot != 0.0f) {
            invStep = 1.0f / heightMidBot;
            slopeMidBot = (vBot.screenX - vMid.screenX) * invStep;
            dUdyMidBot = (aBot.u - aMid.u) * invStep;
            dVdyMidBot = (aBot.v - aMid.v) * invStep;
        }

        xAtMid = heightTopMid * slopeTopBot + vTop.screenX;
        uAtMid = heightTopMid * dUdyTopBot + aTop.u;
        vAtMid = heightTopMid * dVdyTopBot + aTop.v;
        midSpan = xAtMid - vMid.screenX;

        if (midSpan == 0.0f) {
            return;
        }

        if (midSpan < 0.0f) {
            midSpan -= 1.0f;
        } else {
            midSpan += 1.0f;
        }

        invStep = 1.0f / midSpan;

        dUdx = (uAtMid - aMid.u) * invStep;
        dVdx = (vAtMid - aMid.v) * invStep;

        stepUV = ((int) (dUdx * 256.0f) << 16) + ((int) (dVdx * image.floatWidth) & 0xFFFF);

        int rowStart = vTop.screenY * stride;
        int rowEnd = vMid.screenY * stride;
        int bottomRow = vBot.screenY * stride;

        // The pool receives the image itself; indices and palette are not set on this path.
        spanImage = image;
        blendMode = mode;

        float xB = vTop.screenX;
        float xA = xB;

        float u = aTop.u;
        float v = aTop.v;

        float dxA, duA, dvA, dxB;

        if (xAtMid < vMid.screenX) {
            dxA = slopeTopBot;
            duA = dUdyTopBot;
            dvA = dVdyTopBot;
            dxB = slopeTopMid;
        } else {
            dxA = slopeTopMid;
            duA = dUdyTopMid;
            dvA = dVdyTopMid;
            dxB = slopeTopBot;
        }

        for (int half = 0; half < 2; half++) {
            while (rowStart < rowEnd) {
                queueIndexedSpan(rowStart + (int) xA, rowStart + (int) xB, ((int) (u * 256.0f) << 16) + ((int) (v * 256.0f) & 0xFFFF));

                xA += dxA;
                xB += dxB;
                u += duA;
                v += dvA;
                rowStart += stride;
            }

            // Excludes vBot's row, matching the blended textured path.
            rowEnd = bottomRow;

            if (xAtMid < vMid.screenX) {
                xB = vMid.screenX;
                dxB = slopeMidBot;
            } else {
                xA = vMid.screenX;
                u = aMid.u;
                v = aMid.v;
                dxA = slopeMidBot;
                duA = dUdyMidBot;
                dvA = dVdyMidBot;
            }
        }
    }

    /**
     * Indexed twin of queueTexturedSpan: each clear run goes to pushIndexed with spanImage, its
     * start coordinate, stepUV and blendMode.
     */
    private final void queueIndexedSpan(int start, int end, int packedUV) {
        int count = end - start;

        while (count > 0) {
            int skip = mask[start] & 0xFF;

            if (skip != 0) {
                packedUV += stepUV * skip;
                count -= skip;
                start += skip;
            } else {
                int before = count;
                for (; mask[start++] == 0 && count > 0; count--) {}
                int length = before - count;
                spanPool.pushIndexed(spanImage, start - length - 1, length, packedUV, stepUV, blendMode);
                packedUV += length * stepUV;
                start--;
            }
        }
    }

    public void renderTextured(Face face, PixelBuffer buffer) {
        drawTexturedTriangle(face, buffer);
    }

    /**
     * Runs of 24 pixels: stepScale becomes 256 / 24, about 10.67, and each run draws 25 pixels
     * before the next reload.
     */
    public void renderPerspectiveTextured(Face face, PixelBuffer buffer) {
        drawSubdividedTexturedTriangle(face, buffer, 24);
    }

    public void renderFlat(Face face) {
        drawFlatTriangle(face);
    }

    public void renderShadedTextured(Face face, PixelBuffer buffer) {
        drawGouraudTexturedTriangle(face, buffer);
    }

    public void renderShadedPerspectiveTextured(Face face, PixelBuffer buffer) {}

    public void renderDualTextured(Face face, PixelBuffer buffer, PixelBuffer buffer2) {
        drawDualTexturedTriangle(face, buffer, buffer2);
    }

    public void renderMappedTextured(Face face, PixelBuffer buffer, EmbossMap map) {
        drawMappedTexturedTriangle(face, buffer, map);
    }

    /**
     * The argument order differs from the draw method's: map comes before buffer2 here and is
     * passed last.
     */
    public void renderDualMappedTextured(Face face, PixelBuffer buffer, EmbossMap map, PixelBuffer buffer2) {
        drawDualMappedTexturedTriangle(face, buffer, buffer2, map);
    }

    /**
     * Same call as drawBlendedTexturedTriangleSingle.
     */
    public final void renderBlendedTextured(Face face, PixelBuffer buffer) {
        drawBlendedTexturedTriangle(face, buffer, MODE_SINGLE);
    }

    public final void renderBlendedTexturedDouble(Face face, PixelBuffer buffer) {
        drawBlendedTexturedTriangle(face, buffer, MODE_DOUBLE);
    }

    public final void renderTextureOverlay(Face face, PixelBuffer buffer) {}

    public final void renderFlatOverlay(Face face) {}

    public final void renderShadedOverlay(Face face) {}

    public final void renderOutline(Face face) {}
}
