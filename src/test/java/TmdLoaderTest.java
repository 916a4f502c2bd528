/*
 * Writes small TMD-tagged model files into a temporary folder and reads them back through
 * TriMeshData(path, ...). The tests check counts, shared vertices, UVs scaled by the texture,
 * normals that are stored or rebuilt, index width, and how bad input is reported. write lays out a
 * header, the float sections and the index sections. It leaves out the UV sections unless the tag
 * is TMD0 or TMD1, and the normal sections unless it is TMD0 or TMD2.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import loop2.Renderable;
import loop6.Face;
import loop6.TriMeshData;
import loop7.PixelBuffer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 12: TMD0..TMD3 models read through TriMeshData(path, ...), as every 3D scene loads them.
 */
class TmdLoaderTest {
    static File dir;

    @BeforeAll
    static void host() throws IOException {
        dir = Files.createTempDirectory("tmd").toFile();
        // The host's base is the folder write puts files in, so models are named by bare file
        // name.
        Renderable.loader.setApplet(new TestHost(dir));
    }

    /** A texture of the given size; only its width and height matter to the loader. */
    static PixelBuffer texture(int width, int height) {
        return new PixelBuffer(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB));
    }

    static void writeIndices(DataOutputStream out, int[] indices, int count) throws IOException {
        for (int i : indices) {
            // Index width follows the count of entries it points into: below 127 a byte, below
            // 32768 a short, else an int; 130 vertices thus take shorts.
            if (count < 127) out.writeByte(i);
            else if (count < 32768) out.writeShort(i);
            else out.writeInt(i);
        }
    }

    /**
     * Writes a model in the order TmdLoader reads it; sections the tag leaves out are skipped.
     */
    static String write(String name, String tag, float[] positions, float[] uvs, float[] normals,
                        float[] faceNormals, int[] faces, int[] uvFaces) throws IOException {
        // Any other tag, such as the failure test's TMDX, is written in TMD3's layout, with
        // neither section.
        boolean hasNormals = tag.equals("TMD0") || tag.equals("TMD2");
        boolean hasUvs = tag.equals("TMD0") || tag.equals("TMD1");
        // uvs is read for its length even when UVs are left out, so callers pass an empty array
        // there; normals and uvFaces may be null only when their sections are skipped.
        int vertexCount = positions.length / 3, uvCount = uvs.length / 2;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, name)))) {
            out.writeChars(tag);
            out.writeInt(vertexCount);
            out.writeInt(uvCount);
            out.writeInt(faces.length / 3);
            for (float f : positions) out.writeFloat(f);
            if (hasUvs) for (float f : uvs) out.writeFloat(f);
            if (hasNormals) {
                for (float f : normals) out.writeFloat(f);
                for (float f : faceNormals) out.writeFloat(f);
            }
            writeIndices(out, faces, vertexCount);
            if (hasUvs) writeIndices(out, uvFaces, uvCount);
            if (hasNormals) writeIndices(out, faces, vertexCount);
        }
        return name;
    }

    // Two triangles of the unit square in the z = 0 plane, wound to face +z.
    static final float[] SQUARE = {0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0};
    static final float[] SQUARE_UV = {0, 0, 0.5f, 0, 0.5f, 0.25f, 0, 0.25f};
    /**
     * Each vertex normal is (1, 0, 1), not of unit length, so a stored normal can be told from a
     * rebuilt one.
     */
    static final float[] TILTED = {1, 0, 1, 1, 0, 1, 1, 0, 1, 1, 0, 1};
    /**
     * (0, 0, 3) per face has length 3, so making it unit gives z 1.
     */
    static final float[] FACE_NORMALS = {0, 0, 3, 0, 0, 3};
    /**
     * Face 0 uses vertices 0, 1, 2 and face 1 uses 0, 2, 3; the same indices serve as UV indices.
     */
    static final int[] FACES = {0, 1, 2, 0, 2, 3};

    @Test
    void tmd0ReadsNormalsAndScalesUvsByTheTextureWithVNegated() throws IOException {
        String path = write("a.tmd", "TMD0", SQUARE, SQUARE_UV, TILTED, FACE_NORMALS, FACES, FACES);
        TriMeshData model = new TriMeshData(path, 5, texture(256, 128), null, null, null, 0);

        assertEquals(4, model.vertexCount);
        assertEquals(2, model.faceCount);
        Face face = model.faces[0];
        assertSame(model.vertices[2], face.vertices[2]);
        // u 0.5 * 256 = 128, v 0.25 * 128 = 32 negated.
        assertEquals(128, face.vertexData[2].u);
        assertEquals(-32, face.vertexData[2].v);
        // Vertex normals are taken as stored, face normals made unit.
        assertEquals(1, face.vertexData[0].normal.x);
        assertEquals(1, face.vertexData[0].normal.z);
        assertEquals(1, face.normal.z, 1e-6);
        assertEquals(5, model.getMode());
    }

    @Test
    void tmd1And3RebuildNormalsFromTheFacesAndTmd2And3HaveNoUvs() throws IOException {
        TriMeshData rebuilt = new TriMeshData(write("b.tmd", "TMD1", SQUARE, SQUARE_UV, null, null, FACES, FACES),
                5, texture(256, 256), null, null, null, 0);
        // TMD1 stores no normals: face 1's second corner is vertex 2, whose rebuilt normal is the
        // square's +z, while its UV (0.5, 0.25) still scales to u 128.
        assertEquals(1, rebuilt.faces[1].vertexData[1].normal.z, 1e-6);
        assertEquals(0, rebuilt.faces[1].vertexData[1].normal.x, 1e-6);
        assertEquals(128, rebuilt.faces[1].vertexData[1].u);
        assertEquals(1, rebuilt.faces[0].normal.z, 1e-6);

        TriMeshData stored = new TriMeshData(write("c.tmd", "TMD2", SQUARE, new float[0], TILTED, FACE_NORMALS, FACES, null),
                5, texture(256, 256), null, null, null, 0);
        // TMD2 keeps the stored (1, 0, 1) but has no UVs, so u stays 0, with one vertex data entry
        // per vertex.
        assertEquals(1, stored.faces[1].vertexData[1].normal.x);
        assertEquals(0, stored.faces[1].vertexData[1].u);
        assertEquals(4, stored.vertexDataCount);

        TriMeshData bare = new TriMeshData(write("d.tmd", "TMD3", SQUARE, new float[0], null, null, FACES, null),
                3, null, null, null, null, 0);
        assertEquals(1, bare.faces[0].vertexData[2].normal.z, 1e-6);
        assertEquals(0, bare.faces[0].vertexData[2].v);
        // With no UV indices, face 1's second corner, vertex 2, shares the object at
        // vertexData[2].
        assertSame(bare.vertexData[2], bare.faces[1].vertexData[1]);
    }

    @Test
    void indicesWidenToShortsFrom127Vertices() throws IOException {
        // 130 vertices along x; the one face uses the last three, so the indices need shorts.
        float[] line = new float[130 * 3];
        for (int i = 0; i < 130; i++) {
            line[i * 3] = i;
            // y alternates 0 and 1, so the face over vertices 127, 128 and 129 is not a straight
            // line.
            line[i * 3 + 1] = i % 2;
        }
        TriMeshData model = new TriMeshData(write("e.tmd", "TMD3", line, new float[0], null, null, new int[] {127, 128, 129}, null),
                3, null, null, null, null, 0);
        assertEquals(1, model.faceCount);
        // The x of a vertex equals its index, so 129 shows that the short index was read whole.
        assertEquals(129, model.faces[0].vertices[2].objectPosition.x);
    }

    @Test
    void aBadTagOrAMissingFileReportsThatNoDataCameIn() throws IOException {
        write("f.tmd", "TMDX", SQUARE, SQUARE_UV, TILTED, FACE_NORMALS, FACES, FACES);
        // System.out is captured so the loader's reports can be counted, and is put back in
        // finally even when an assertion fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            assertEquals(0, new TriMeshData("f.tmd", 5, null, null, null, null, 0).faceCount);
            assertEquals(0, new TriMeshData("missing.tmd", 5, null, null, null, null, 0).faceCount);
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one counts
        // the message, once per failed load.
        assertEquals(2, text.split("TriMeshData: not able to get 3d-data from .TMD file", -1).length - 1, text);
        assertTrue(text.contains("TMDLoader: loadData() failed."), text);
    }
}
