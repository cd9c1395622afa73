/*
 * Checks Blockifier.convert, which maps a VoxelMesh to a BlockMesh using a BlockAtlas and a list
 * of allowed palette ids. Each block takes the nearest palette colour, is shifted by the given
 * offset, and keeps neighbour bits under CARDINAL. Each atlas entry's third value, together with
 * the noise weight argument, can move the choice to another block.
 */
package pribevo.ots.core.block;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import pribevo.ots.core.common.Neighbourhood;
import pribevo.ots.core.common.VoxelKey;
import pribevo.ots.core.voxel.VoxelMesh;

class BlockifierTest {

    /**
     * Ids follow list order: red wool 0, blue wool 1, stone 2, smooth stone 3. Only stone has a
     * non-zero third value, 0.3.
     */
    private static final BlockAtlas ATLAS = new BlockAtlas(List.of(
            new BlockAtlas.Entry("minecraft:red_wool", 0xC02020, 0.0f),
            new BlockAtlas.Entry("minecraft:blue_wool", 0x2020C0, 0.0f),
            new BlockAtlas.Entry("minecraft:stone", 0x808080, 0.3f),
            new BlockAtlas.Entry("minecraft:smooth_stone", 0x707070, 0.0f)));

    private static VoxelMesh voxels(int... colours) {
        var mesh = new VoxelMesh(Neighbourhood.Calculations.CARDINAL);
        for (var x = 0; x < colours.length; x++) mesh.setVoxel(x, 0, 0, colours[x]);
        return mesh;
    }

    private static int idAt(BlockMesh mesh, int x, int y, int z) {
        return BlockMesh.getBlockId(mesh.blocks().get(VoxelKey.pack(x, y, z)));
    }

    @Test
    void eachVoxelTakesTheNearestPaletteColourAtTheOffset() {
        // 0xB03030 lies nearer red wool and 0x3030A0 nearer blue wool. The offset (5, -2, 3) moves
        // voxel x 0 and 1 to block x 5 and 6.
        var blocks = Blockifier.convert(voxels(0xB03030, 0x3030A0), ATLAS, List.of(0, 1), 0.0f, 5, -2, 3,
                Neighbourhood.Calculations.CARDINAL);
        assertEquals(2, blocks.blocks().size());
        assertEquals(0, idAt(blocks, 5, -2, 3));
        assertEquals(1, idAt(blocks, 6, -2, 3));
        var first = blocks.blocks().get(VoxelKey.pack(5, -2, 3));
        // The block stores the palette colour, not the voxel's own colour.
        assertEquals(0xC02020, VoxelMesh.getVoxelPackedColour(first));
        // The block at x = 5 has only one neighbour, at x = 6, which shows up as the lowest
        // neighbour bit.
        assertEquals(1L, first & Neighbourhood.NEIGHBOUR_MASK);
    }

    @Test
    void aHighNoiseWeightTurnsTheChoiceToTheSmootherBlock() {
        var palette = List.of(2, 3);
        // 0x808080 is exactly stone's colour, so with weight 0 stone wins outright.
        assertEquals(2, idAt(Blockifier.convert(voxels(0x808080), ATLAS, palette, 0.0f, 0, 0, 0,
                Neighbourhood.Calculations.NONE), 0, 0, 0));
        // At weight 1 the choice moves to smooth stone, whose third value is 0, even though stone
        // is the exact colour match.
        assertEquals(3, idAt(Blockifier.convert(voxels(0x808080), ATLAS, palette, 1.0f, 0, 0, 0,
                Neighbourhood.Calculations.NONE), 0, 0, 0));
    }

    @Test
    void aPaletteOfOneBlockGivesOnlyThatBlock() {
        var blocks = Blockifier.convert(voxels(0xC02020, 0x2020C0, 0xFFFFFF), ATLAS, List.of(2), 0.0f, 0, 0, 0,
                Neighbourhood.Calculations.NONE);
        // Even white and blue voxels become stone when stone is the only id allowed.
        assertEquals(3, blocks.countBlocks().get(2));
        assertEquals(1, blocks.countBlocks().size());
    }

}
