/*
 * Checks SourceImport.read on the three supported endings. It writes small files into a JUnit temp
 * folder and reads them back. A glTF file with an embedded base64 buffer and a PNG beside it must
 * give coloured, vertex-coloured and textured primitives placed by their node. A 64-byte .splat
 * file must give two splats. An unknown ending, a short splat file and cut-off JSON must each
 * throw IOException.
 */
package pribevo.ots.client.io;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pribevo.ots.core.mesh.TextureSampling;
import pribevo.ots.core.mesh.TextureWrapping;

class SourceImportTest {

    @TempDir
    Path dir;

    // One triangle drawn red, with its positions as vertex colours, and with a PNG beside the file.
    private static final String GLTF = """
            {"asset": {"version": "2.0"}, "scenes": [{"nodes": [0]}],
             "nodes": [{"mesh": 0, "translation": [1, 2, 3], "scale": [2, 2, 2]}],
             "meshes": [{"primitives": [
               {"attributes": {"POSITION": 0}, "material": 0},
               {"attributes": {"POSITION": 0, "COLOR_0": 0}},
               {"attributes": {"POSITION": 0, "TEXCOORD_0": 1}, "material": 1}]}],
             "materials": [{"pbrMetallicRoughness": {"baseColorFactor": [1, 0, 0, 1]}},
               {"pbrMetallicRoughness": {"baseColorTexture": {"index": 0}}}],
             "textures": [{"source": 0, "sampler": 0}], "images": [{"uri": "t.png"}],
             "samplers": [{"magFilter": 9728, "minFilter": 9987, "wrapS": 33071, "wrapT": 33648}],
             "buffers": [{"byteLength": 60, "uri": "data:application/octet-stream;base64,%s"}],
             "bufferViews": [{"buffer": 0, "byteLength": 36}, {"buffer": 0, "byteOffset": 36, "byteLength": 24}],
             "accessors": [
               {"bufferView": 0, "componentType": 5126, "count": 3, "type": "VEC3"},
               {"bufferView": 1, "componentType": 5126, "count": 3, "type": "VEC2"}]}
            """;

    @Test
    void gltfImportsPrimitivesPlacedByTheirNode() throws IOException {
        // The glTF standard stores buffers little-endian, so the floats must be written in that
        // order.
        var buffer = ByteBuffer.allocate(60).order(ByteOrder.LITTLE_ENDIAN);
        // 15 floats make 60 bytes: three positions (0,0,0), (1,0,0), (0,1,0), then texcoords
        // (0,0), (1,0), (0,1).
        for (float f : new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 1}) buffer.putFloat(f);
        // The base64 of the buffer fills the %s in the data URI of the JSON.
        Files.writeString(dir.resolve("m.gltf"), GLTF.formatted(Base64.getEncoder().encodeToString(buffer.array())));
        // A 2 by 1 image whose size is checked on the loaded texture below, showing that t.png is
        // found relative to the .gltf file.
        ImageIO.write(new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("t.png").toFile());

        var source = SourceImport.read("m.gltf", dir.resolve("m.gltf"));

        assertFalse(source.isSplat());
        var coloured = source.mesh().primitivesColoured().getFirst();
        // The node scales by 2 and then translates by (1,2,3), so (1,0,0) becomes (3,2,3) and
        // (0,1,0) becomes (1,4,3).
        assertArrayEquals(new float[] {1, 2, 3, 3, 2, 3, 1, 4, 3}, coloured.positions());
        // The primitives have no index accessor, so the importer numbers the three vertices in
        // order.
        assertArrayEquals(new int[] {0, 1, 2}, coloured.indices());
        assertTrue(coloured.isSolid());
        // A baseColorFactor of [1, 0, 0, 1] gives solid red, 0xFF0000.
        assertEquals(0xFF0000, coloured.solidColour());
        var vertex = source.mesh().primitivesColoured().get(1);
        assertFalse(vertex.isSolid());
        // The vertex colours are the raw accessor values, so the node's scale and translation are
        // not applied to them.
        assertArrayEquals(new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0}, vertex.colours());
        var textured = source.mesh().primitivesTextured().getFirst();
        assertArrayEquals(new float[] {0, 0, 1, 0, 0, 1}, textured.texcoords());
        var texture = source.mesh().textures().get(textured.textureIndex());
        assertEquals(2, texture.width);
        assertEquals(1, texture.height);
        assertEquals(TextureSampling.NEAREST, texture.filterMag);
        assertEquals(TextureSampling.LINEAR, texture.filterMin);
        assertEquals(TextureWrapping.CLAMP, texture.wrapS);
        assertEquals(TextureWrapping.REPEAT, texture.wrapT);
    }

    @Test
    void splatImportsAsSplats() throws IOException {
        // 64 zero bytes import as two splats, which fixes a splat record at 32 bytes.
        Files.write(dir.resolve("c.splat"), new byte[64]);

        var source = SourceImport.read("c.splat", dir.resolve("c.splat"));

        assertTrue(source.isSplat());
        assertEquals(2, source.splats().count());
    }

    @Test
    void unsupportedEndingAndBrokenFilesAreErrors() throws IOException {
        Files.write(dir.resolve("x.obj"), new byte[3]);
        Files.write(dir.resolve("x.splat"), new byte[3]);
        Files.writeString(dir.resolve("x.gltf"), "{\"asset\": ");

        var error = assertThrows(IOException.class, () -> SourceImport.read("x.obj", dir.resolve("x.obj")));
        // The message for an unsupported ending names the accepted endings.
        assertTrue(error.getMessage().contains(".glb, .gltf, .splat"));
        // Three bytes are too short for even one splat record.
        assertThrows(IOException.class, () -> SourceImport.read("x.splat", dir.resolve("x.splat")));
        assertThrows(IOException.class, () -> SourceImport.read("x.gltf", dir.resolve("x.gltf")));
    }
}
