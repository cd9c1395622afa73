package pribevo.ots.core.block.modifiers;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import pribevo.ots.core.block.BlockAtlas;
import pribevo.ots.core.block.BlockMesh;

/**
 * What the block-count limits share: ranking the used types and handing the dropped ones to the
 * kept types.
 */
final class BlockTypeMerge {

    private BlockTypeMerge() {
    }

    /**
     * The used ids, most used first; equal counts by id, so a limit gives the same result each run.
     */
    static IntList byUse(Int2IntMap counts) {
        var ids = new IntArrayList(counts.keySet());
        ids.sort((a, b) -> counts.get(a) != counts.get(b) ? Integer.compare(counts.get(b), counts.get(a)) : Integer.compare(a, b));
        return ids;
    }

    /**
     * Every used type not kept goes to the kept type nearest in colour (the earlier kept one on a tie).
     */
    static void mergeInto(BlockMesh mesh, BlockAtlas atlas, Int2IntMap counts, IntList kept) {
        var replacements = new Int2IntOpenHashMap();
        for (int id : counts.keySet()) {
            if (kept.contains(id)) continue;
            var colour = atlas.getColour(id);
            var best = kept.getInt(0);
            var bestDistance = Float.MAX_VALUE;
            for (int candidate : kept) {
                var distance = BlockAtlas.colourDistance(colour, atlas.getColour(candidate));
                if (distance < bestDistance) {
                    best = candidate;
                    bestDistance = distance;
                }
            }
            replacements.put(id, best);
        }
        if (!replacements.isEmpty()) mesh.replaceBlocks(replacements, atlas);
    }

}
