/*
 * Renders thumbnails of a one-voxel VoxelMesh and an empty BlockMesh at size 32, and checks that
 * the first is not blank and the second is.
 */
package pribevo.ots.core.thumbnail;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import pribevo.ots.core.block.BlockMesh;
import pribevo.ots.core.common.Neighbourhood;
import pribevo.ots.core.voxel.VoxelMesh;

class GridThumbnailsTest {

    @Test
    void oneVoxelShowsItsColourAndAnEmptyGridIsBlank() {
        var voxels = new VoxelMesh(Neighbourhood.Calculations.CARDINAL);
        voxels.setVoxel(3, -1, 7, 0x336699);
        var image = GridThumbnails.ofVoxels(voxels, 32);
        assertFalse(image.isBlank());
        // The voxel's 0x336699 must appear in an ARGB pixel with full alpha.
        assertTrue(Arrays.stream(image.argb()).anyMatch(pixel -> pixel == 0xFF336699));
        assertTrue(GridThumbnails.ofBlocks(new BlockMesh(), 32).isBlank());
    }

}
