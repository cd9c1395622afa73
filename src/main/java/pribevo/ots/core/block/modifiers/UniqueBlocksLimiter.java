package pribevo.ots.core.block.modifiers;

import pribevo.ots.core.block.BlockAtlas;
import pribevo.ots.core.block.BlockMesh;

/**
 * A budget of distinct block types, so the build needs fewer kinds of block.
 */
public final class UniqueBlocksLimiter {

    private UniqueBlocksLimiter() {
    }

    /**
     * Keeps the max most used types (at least one, as the blocks must go somewhere); the others'
     * blocks go to the nearest-coloured kept type.
     */
    public static void apply(BlockMesh mesh, BlockAtlas atlas, int max) {
        var keep = Math.max(1, max);
        var counts = mesh.countBlocks();
        if (counts.size() <= keep) return;
        BlockTypeMerge.mergeInto(mesh, atlas, counts, BlockTypeMerge.byUse(counts).subList(0, keep));
    }

}
