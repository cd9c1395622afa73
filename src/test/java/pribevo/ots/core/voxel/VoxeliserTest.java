/*
 * Voxelises a unit cube and a unit quad through Voxeliser, some tests with each VoxeliseAlgorithm,
 * and checks where voxels land and what colour they take. The cube gives a closed shell with links
 * set, and a normal bias moves that shell out. A textured quad picks up single texels or averaged
 * ones, a mask subtracts one triangle, and AVERAGE blending mixes two overlapping primitives where
 * REPLACE keeps the later one. Each mesh is scaled by 4 and shifted half a voxel, so a unit edge
 * spans five voxels.
 */
package pribevo.ots.core.voxel;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import pribevo.ots.core.common.ColorLinear;
import pribevo.ots.core.common.Neighbourhood;
import pribevo.ots.core.common.OtsTransform;
import pribevo.ots.core.mask.MaskOp;
import pribevo.ots.core.mask.MaskPolygon;
import pribevo.ots.core.mask.SourceMask;
import pribevo.ots.core.mesh.ColouredPrimitive;
import pribevo.ots.core.mesh.MeshTexture;
import pribevo.ots.core.mesh.OtsMesh;
import pribevo.ots.core.mesh.TexturedPrimitive;
import pribevo.ots.core.mesh.TextureSampling;
import pribevo.ots.core.mesh.TextureWrapping;

class VoxeliserTest {

    // Unit quad (two triangles) and unit cube (corner i at i&1, i>>1&1, i>>2&1), wound outwards.
    static final float[] QUAD = {0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0};
    /**
     * Triangles 0-1-2 and 0-2-3 split the quad along its diagonal from (0, 0) to (1, 1).
     */
    static final int[] QUAD_TRIS = {0, 1, 2, 0, 2, 3};
    /**
     * Twelve triangles, two a face.
     */
    static final int[] CUBE_TRIS = {0, 4, 6, 0, 6, 2, 1, 3, 7, 1, 7, 5, 0, 1, 5, 0, 5, 4, 2, 6, 7, 2, 7, 3, 0, 2, 3, 0, 3, 1, 4, 5, 7, 4, 7, 6};

    // Scaled by 4 and placed at the world position less half a voxel, as SceneObject does.
    static VoxelMesh voxelise(OtsMesh mesh, float x, float y, float z, VoxeliseSettings settings, List<SourceMask> masks) {
        // For x = -3.5 the translation is -4, and with scale 4 the cube's corners fall at world x
        // = -4 and 0.
        var transform = new OtsTransform(new Vector3f(x - 0.5f, y - 0.5f, z - 0.5f), new Quaternionf(), new Vector3f(4));
        return Voxeliser.voxelise(mesh, transform, settings, masks, Neighbourhood.Calculations.CARDINAL);
    }

    static VoxeliseSettings settings(VoxeliseAlgorithm algorithm, boolean area, float bias, VoxelBlendMode blend) {
        return new VoxeliseSettings(algorithm, area, bias, blend);
    }

    static OtsMesh cube() {
        var positions = new float[24];
        // Component i % 3 of vertex i / 3 is bit 0, 1 or 2 of the vertex number; for example,
        // vertex 5 (binary 101) is (1, 0, 1).
        for (var i = 0; i < 24; i++) positions[i] = (i % 3 == 0 ? i / 3 : i % 3 == 1 ? i / 3 >> 1 : i / 3 >> 2) & 1;
        var mesh = new OtsMesh();
        mesh.addColouredPrimitive(new ColouredPrimitive(positions, CUBE_TRIS, new float[0], true, 0x808080));
        return mesh;
    }

    static Set<Integer> colours(VoxelMesh mesh) {
        // The set collapses repeats, so a single entry means every voxel has that colour.
        return Arrays.stream(mesh.voxels().values().toLongArray()).mapToObj(v -> VoxelMesh.getVoxelPackedColour(v)).collect(Collectors.toSet());
    }

    @Test
    void cubeBecomesAClosedShellInTheBlocksItStandsIn() {
        for (var algorithm : VoxeliseAlgorithm.values()) {
            // World x -3.5..0.5 stands in blocks -4..0: five a side, 5³ - 3³ shell voxels.
            var voxels = voxelise(cube(), -3.5f, 64.5f, 7.5f, settings(algorithm, true, 0, VoxelBlendMode.REPLACE), List.of());
            // 5³ - 3³ = 98: a shell with no interior voxels.
            assertEquals(98, voxels.voxels().size(), algorithm.name());
            for (var x = -4; x <= 0; x++) {
                for (var y = 64; y <= 68; y++) {
                    for (var z = 7; z <= 11; z++) {
                        assertEquals(x == -4 || x == 0 || y == 64 || y == 68 || z == 7 || z == 11, voxels.isVoxelAt(x, y, z));
                    }
                }
            }
            // +X, -X, +Z, -Z neighbours on the bottom face
            assertEquals(0b110011, voxels.getVoxelAt(-2, 64, 9) & Neighbourhood.NEIGHBOUR_MASK);
        }
    }

    @Test
    void normalBiasPushesTheShellOutwards() {
        var voxels = voxelise(cube(), -3.5f, 64.5f, 7.5f, settings(VoxeliseAlgorithm.RAYCAST, true, 1, VoxelBlendMode.REPLACE), List.of());
        // Bias 1 moves the -X face out from x = -4 to -5.
        assertTrue(voxels.isVoxelAt(-5, 66, 9));
        assertFalse(voxels.isVoxelAt(-4, 66, 9));
    }

    @Test
    void texturedQuadTakesTheTexturesColours() {
        // 4x4 checkerboard, one texel a voxel: nearest hits single texels, area sampling averages four.
        var data = new byte[64];
        // Texel i is at column i % 4, row i / 4; where column + row is even all four bytes are
        // 255, white with full alpha, else 0.
        for (var i = 0; i < 16; i++) Arrays.fill(data, i * 4, i * 4 + 4, (byte) ((i + i / 4) % 2 == 0 ? 255 : 0));
        var mesh = new OtsMesh();
        mesh.addTexture(new MeshTexture(4, 4, data, TextureSampling.NEAREST, TextureSampling.LINEAR, TextureWrapping.REPEAT, TextureWrapping.REPEAT));
        var uv = new float[]{0, 0, 1, 0, 1, 1, 0, 1};
        mesh.addTexturedPrimitive(new TexturedPrimitive(QUAD, uv, QUAD_TRIS, 0));

        var nearest = voxelise(mesh, 0.5f, 0.5f, 0.5f, settings(VoxeliseAlgorithm.RAYCAST, false, 0, VoxelBlendMode.REPLACE), List.of());
        // The quad spans world 0 to 4 in x and y at z = 0: 5 × 5 voxels.
        assertEquals(25, nearest.voxels().size());
        for (var x = 0; x <= 4; x++) {
            for (var y = 0; y <= 4; y++) assertEquals((x + y) % 2 == 0 ? 0xFFFFFF : 0, nearest.getVoxel(x, y, 0).getAsInt());
        }
        var area = voxelise(mesh, 0.5f, 0.5f, 0.5f, settings(VoxeliseAlgorithm.RAYCAST, true, 0, VoxelBlendMode.REPLACE), List.of());
        // Area sampling averages two white and two black texels to one linear grey of 0.5 for
        // every voxel.
        assertEquals(Set.of(ColorLinear.pack(0.5f, 0.5f, 0.5f)), colours(area));
    }

    @Test
    void maskedOutTrianglesLeaveNoVoxels() {
        var mesh = new OtsMesh();
        mesh.addColouredPrimitive(new ColouredPrimitive(QUAD, QUAD_TRIS, new float[0], true, 0xFF0000));
        // Takes out the triangle below the diagonal by its centroid (2/3, 1/3), in the quad's own space.
        var mask = new SourceMask(MaskPolygon.of(new float[]{0.5f, -1, 2, -1, 2, 0.5f, 0.5f, 0.5f}), new Matrix4f(), MaskOp.SUBTRACT, true);
        var voxels = voxelise(mesh, 0.5f, 0.5f, 0.5f, settings(VoxeliseAlgorithm.RAYCAST, true, 0, VoxelBlendMode.REPLACE), List.of(mask));
        // Only the half above the diagonal is left: 5 + 4 + 3 + 2 + 1 = 15 voxels.
        assertEquals(15, voxels.voxels().size());
        assertTrue(voxels.isVoxelAt(0, 4, 0));
        assertFalse(voxels.isVoxelAt(4, 0, 0));
    }

    @Test
    void averageBlendsWhereReplaceKeepsTheLaterSample() {
        var mesh = new OtsMesh();
        mesh.addColouredPrimitive(new ColouredPrimitive(QUAD, QUAD_TRIS, new float[0], true, 0xFF0000));
        // The same quad again, coloured by four per-vertex RGB triples of pure blue, added after
        // the red one.
        mesh.addColouredPrimitive(new ColouredPrimitive(QUAD, QUAD_TRIS, new float[]{0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1}, false, 0));
        for (var algorithm : VoxeliseAlgorithm.values()) {
            var replace = voxelise(mesh, 0.5f, 0.5f, 0.5f, settings(algorithm, true, 0, VoxelBlendMode.REPLACE), List.of());
            assertEquals(Set.of(0x0000FF), colours(replace));
            var average = voxelise(mesh, 0.5f, 0.5f, 0.5f, settings(algorithm, true, 0, VoxelBlendMode.AVERAGE), List.of());
            // AVERAGE gives the halfway point of red and blue as ColorLinear.lerp computes it.
            assertEquals(Set.of(ColorLinear.lerp(0xFF0000, 0x0000FF, 0.5f)), colours(average));
        }
    }

}
