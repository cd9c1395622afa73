/*
 * Checks that VoxelMesh keeps neighbour link bits in each voxel's packed long beside its colour.
 * It updates both voxels of a link on set and remove, and it rebuilds all links when recalculated
 * under another neighbourhood.
 */
package pribevo.ots.core.voxel;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import pribevo.ots.core.common.Neighbourhood;

class VoxelMeshTest {

    private static long bits(VoxelMesh mesh, int x, int y, int z) {
        // Keeps only the link bits; the colour sits in the same long.
        return mesh.getVoxelAt(x, y, z) & Neighbourhood.NEIGHBOUR_MASK;
    }

    @Test
    void setAndRemoveKeepLinksSymmetric() {
        var mesh = new VoxelMesh(Neighbourhood.Calculations.CARDINAL);
        mesh.setVoxel(0, 0, 0, 0x123456);
        mesh.setVoxel(1, 0, 0, 0xABCDEF);

        // Bit 0 is the +X link and bit 1 the -X link, so each voxel of the pair points at the
        // other.
        assertEquals(0b01, bits(mesh, 0, 0, 0));
        assertEquals(0b10, bits(mesh, 1, 0, 0));

        assertTrue(mesh.removeVoxel(1, 0, 0));
        assertEquals(0, bits(mesh, 0, 0, 0));
        assertEquals(0x123456, mesh.getVoxel(0, 0, 0).getAsInt());
    }

    @Test
    void recalculateLinksNegativeCoordinatesAndKeepsColours() {
        // Voxels are placed with no links; recalculateNeighbour then derives the links from
        // positions alone.
        var mesh = new VoxelMesh(Neighbourhood.Calculations.NONE);
        mesh.setVoxelWithoutNeighbours(-1, -1, -1, 0x00FF00);
        mesh.setVoxelWithoutNeighbours(-2, -1, -1, 1);
        mesh.setVoxelWithoutNeighbours(-1, 0, -1, 1);
        mesh.setVoxelWithoutNeighbours(-1, -1, 0, 1);

        mesh.recalculateNeighbour(Neighbourhood.Calculations.CARDINAL);

        // -X, +Y and +Z.
        assertEquals(0b010110, bits(mesh, -1, -1, -1));
        // -2 has only its +X neighbour at -1, so only bit 0 is set.
        assertEquals(0b000001, bits(mesh, -2, -1, -1));
        assertEquals(0x00FF00, mesh.getVoxel(-1, -1, -1).getAsInt());

        // Recalculating under NONE clears the links again.
        mesh.recalculateNeighbour(Neighbourhood.Calculations.NONE);
        assertEquals(0, bits(mesh, -1, -1, -1));
    }

}
