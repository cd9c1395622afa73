package pribevo.ots.core.block.modifiers;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import pribevo.ots.core.block.BlockAtlas;
import pribevo.ots.core.block.BlockMesh;

/**
 * A floor on how often a block type is used, so the build has no one-off blocks to gather.
 */
public final class MinBlockCountApplier {

    private MinBlockCountApplier() {
    }

    /**
     * Types used fewer than minCount times hand their blocks to the nearest-coloured type used at
     * least minCount times; when no type is, all go to the most used type.
     */
    public static void apply(BlockMesh mesh, BlockAtlas atlas, int minCount) {
        var counts = mesh.countBlocks();
        if (counts.isEmpty()) return;
        var byUse = BlockTypeMerge.byUse(counts);
        var kept = new IntArrayList();
        for (int id : byUse) {
            if (counts.get(id) >= minCount) kept.add(id);
        }
        if (kept.isEmpty()) kept.add(byUse.getInt(0));
        BlockTypeMerge.mergeInto(mesh, atlas, counts, kept);
    }

}
