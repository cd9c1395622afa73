/*
 * Checks the block-level passes on short rows of blocks. A replace modifier swaps one block kind
 * for another and rewrites its colour. An unknown block name stops the modifier list and leaves
 * the mesh untouched. MinBlockCountApplier merges types below a count floor, and
 * UniqueBlocksLimiter cuts the number of distinct types.
 */
package pribevo.ots.core.block.modifiers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import pribevo.ots.core.block.BlockAtlas;
import pribevo.ots.core.block.BlockMesh;
import pribevo.ots.core.common.VoxelKey;

class BlockModifiersTest {

    /**
     * Ids follow list order: stone 0, andesite 1, dirt 2, sand 3.
     */
    private static final BlockAtlas ATLAS = new BlockAtlas(List.of(
            new BlockAtlas.Entry("minecraft:stone", 0x7F7F7F, 0.0f),
            new BlockAtlas.Entry("minecraft:andesite", 0x8A8A8A, 0.0f),
            new BlockAtlas.Entry("minecraft:dirt", 0x8B5A3C, 0.0f),
            new BlockAtlas.Entry("minecraft:sand", 0xDBCFA3, 0.0f)));

    /** One row of blocks along x, by id. */
    private static BlockMesh row(int... ids) {
        var mesh = new BlockMesh();
        for (var x = 0; x < ids.length; x++) {
            // Each block is packed with its atlas colour and no neighbour bits.
            mesh.blocks().put(VoxelKey.pack(x, 0, 0), BlockMesh.pack(ids[x], ATLAS.getColour(ids[x]), 0L));
        }
        return mesh;
    }

    @Test
    void replaceSwapsEveryBlockOfOneKind() {
        var mesh = row(0, 2, 0);
        var error = BlockModifiers.apply(mesh, ATLAS,
                List.of(BlockModifierInstance.replace("minecraft:stone", "minecraft:sand")));
        assertEquals(Optional.empty(), error);
        // Row 0, 2, 0 becomes 3, 2, 3: two sand and one dirt.
        assertEquals(Map.of(3, 2, 2, 1), mesh.countBlocks());
        // The low 30 bits hold the colour shifted left by 6, so this shows the colour was
        // rewritten to sand as well.
        assertEquals(0xDBCFA3 << 6, mesh.blocks().get(VoxelKey.pack(0, 0, 0)) & 0x3FFFFFFFL);
    }

    @Test
    void anUnknownNameIsTheErrorAndNothingAfterItRuns() {
        var mesh = row(0, 2);
        // A copy taken before the call, to show that neither modifier changed any block.
        var before = mesh.blocks().clone();
        var error = BlockModifiers.apply(mesh, ATLAS, List.of(
                BlockModifierInstance.replace("minecraft:stone", "minecraft:nope"),
                BlockModifierInstance.replace("minecraft:dirt", "minecraft:sand")));
        assertEquals(Optional.of("Unknown block 'minecraft:nope'."), error);
        // The dirt-to-sand replace comes after the failing one, so dirt is still in place.
        assertEquals(before, mesh.blocks());
    }

    @Test
    void theFloorMergesARareTypeIntoTheNearestCommonOne() {
        var mesh = row(0, 0, 0, 2, 2, 2, 2, 1);
        MinBlockCountApplier.apply(mesh, ATLAS, 3);
        // Andesite appears once, under the floor of 3, and its block becomes stone: stone goes
        // from 3 to 4 and dirt stays at 4.
        assertEquals(Map.of(0, 4, 2, 4), mesh.countBlocks());
    }

    @Test
    void theLimitKeepsTheMostUsedTypes() {
        var mesh = row(2, 2, 2, 0, 0, 1);
        UniqueBlocksLimiter.apply(mesh, ATLAS, 2);
        // With a limit of 2, dirt (3) and stone (2) are kept, and the single andesite block
        // becomes stone, making 3.
        assertEquals(Map.of(2, 3, 0, 3), mesh.countBlocks());
    }

}
