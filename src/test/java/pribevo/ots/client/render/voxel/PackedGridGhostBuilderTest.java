/*
 * Checks PackedGridGhostBuilder on small voxel meshes. It counts the emitted vertices at four per
 * face and reads positions and colour bytes out of the packed vertex buffer. It also checks face
 * culling between neighbours, per-face shading, slicing with its cut faces, and that each
 * section's vertices stay inside that section's bounds.
 */
package pribevo.ots.client.render.voxel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import pribevo.ots.client.render.GhostSection;
import pribevo.ots.client.render.GhostSectionData;
import pribevo.ots.client.render.SliceRange;
import pribevo.ots.client.scene.SliceMode;
import pribevo.ots.client.scene.SliceSettings;
import pribevo.ots.core.common.Neighbourhood;
import pribevo.ots.core.voxel.VoxelMesh;

class PackedGridGhostBuilderTest {

    /**
     * Stride of one packed vertex. The x float is read at offset 0 and the colour bytes at 12 to
     * 15.
     */
    private static final int BYTES_PER_VERTEX = 16;

    /** Three voxels stacked at x = z = 0. */
    private static VoxelMesh column() {
        VoxelMesh mesh = new VoxelMesh(Neighbourhood.Calculations.CARDINAL);
        for (int y = 0; y < 3; y++) {
            // 0xC86432 has red 200, which the shading check below relies on.
            mesh.setVoxel(0, y, 0, 0xC86432);
        }
        return mesh;
    }

    private static GhostSectionData build(VoxelMesh mesh, SliceMode mode, int layer) {
        // The colour callback ignores the bit argument and returns only the voxel's packed colour.
        return PackedGridGhostBuilder.build(mesh.voxels(), 0.5F,
                (value, bit) -> VoxelMesh.getVoxelPackedColour(value), SliceRange.from(new SliceSettings(mode, layer)));
    }

    private static int vertexCount(GhostSectionData data) {
        // Each vertex takes 16 bytes, so the buffer capacity divided by 16 is the vertex count.
        return data.vertexData().capacity() / BYTES_PER_VERTEX;
    }

    @Test
    void facesANeighbourHidesAreLeftOutAndEachFaceIsShaded() {
        GhostSectionData data = build(column(), SliceMode.OFF, 0);
        // 18 faces less the two shared pairs.
        assertEquals(14 * 4, vertexCount(data));
        assertEquals(3.0D, data.bounds().maxY);
        Set<Integer> reds = new HashSet<>();
        for (int v = 0; v < vertexCount(data); v++) {
            reds.add(data.vertexData().get(v * BYTES_PER_VERTEX + 12) & 0xFF);
            // Every vertex carries 128 in its alpha byte.
            assertEquals(128, data.vertexData().get(v * BYTES_PER_VERTEX + 15) & 0xFF);
        }
        // X sides, Z sides, top and bottom of a red of 200.
        assertEquals(Set.of(120, 160, 200, 100), reds);
    }

    @Test
    void sliceDrawsTheCutFacesAtItsEdges() {
        GhostSectionData data = build(column(), SliceMode.LAYER_ONLY, 1);
        // LAYER_ONLY at layer 1 keeps only the voxel at y = 1. Its top and bottom are cut faces,
        // so all 6 faces are drawn and the bounds span y 1 to 2.
        assertEquals(6 * 4, vertexCount(data));
        assertEquals(1.0D, data.bounds().minY);
        assertEquals(2.0D, data.bounds().maxY);
        // LAYER_AND_BELOW keeps y = 0 and y = 1: 12 faces minus the shared pair leaves 10.
        assertEquals(10 * 4, vertexCount(build(column(), SliceMode.LAYER_AND_BELOW, 1)));
    }

    @Test
    void eachSectionsVerticesLieInItsOwnRange() {
        VoxelMesh mesh = new VoxelMesh(Neighbourhood.Calculations.CARDINAL);
        mesh.setVoxel(-1, 0, 0, 0xFFFFFF);
        mesh.setVoxel(0, 0, 0, 0xFFFFFF);
        mesh.setVoxel(63, 0, 0, 0xFFFFFF);
        mesh.setVoxel(70, 5, -3, 0xFFFFFF);
        GhostSectionData data = build(mesh, SliceMode.OFF, 0);

        // The four voxels fall into three sections, with -1 and 0 on different sides of a section
        // border.
        assertEquals(3, data.sections().size());
        int covered = 0;
        for (GhostSection section : data.sections()) {
            for (int v = section.firstVertex(); v < section.firstVertex() + section.vertexCount(); v++) {
                float x = data.vertexData().getFloat(v * BYTES_PER_VERTEX);
                assertTrue(x >= section.bounds().minX && x <= section.bounds().maxX, "x " + x);
            }
            covered += section.vertexCount();
        }
        // -1 and 0 hide one face each across the section border.
        assertEquals((5 + 5 + 6 + 6) * 4, covered);
        // The sections together must account for every vertex in the buffer, with none left
        // outside a section.
        assertEquals(vertexCount(data), covered);
    }
}
