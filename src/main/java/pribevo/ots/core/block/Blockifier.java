package pribevo.ots.core.block;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2LongMaps;

import java.util.List;

import pribevo.ots.core.common.Neighbourhood;
import pribevo.ots.core.common.ParallelFor;
import pribevo.ots.core.common.VoxelKey;
import pribevo.ots.core.voxel.VoxelMesh;

/**
 * Turns voxels into palette blocks.
 */
public final class Blockifier {

    private static final int COLOURS_PER_WORKER = 256;

    private Blockifier() {
    }

    /**
     * Each voxel becomes the palette block with the least colour distance plus noiseWeight times
     * its noise, placed at the voxel moved by (tx, ty, tz). Equal costs go to the earlier palette
     * entry.
     */
    public static BlockMesh convert(VoxelMesh voxels, BlockAtlas atlas, List<Integer> palette, float noiseWeight,
            int tx, int ty, int tz, Neighbourhood.Calculations neighbourCalcs) {
        var grid = voxels.voxels();
        // Textured sources repeat few colours over many voxels, so the choice is made once a colour.
        var distinct = new IntOpenHashSet();
        for (var iterator = grid.values().iterator(); iterator.hasNext(); ) {
            distinct.add(VoxelMesh.getVoxelPackedColour(iterator.nextLong()));
        }
        var colours = distinct.toIntArray();
        var choices = new int[colours.length];
        ParallelFor.range(colours.length, COLOURS_PER_WORKER,
                i -> choices[i] = nearest(colours[i], atlas, palette, noiseWeight));
        var choiceByColour = new Int2IntOpenHashMap(colours, choices);

        var mesh = new BlockMesh();
        var blocks = mesh.blocks();
        for (var entry : Long2LongMaps.fastIterable(grid)) {
            var key = entry.getLongKey();
            var id = choiceByColour.get(VoxelMesh.getVoxelPackedColour(entry.getLongValue()));
            var moved = VoxelKey.pack(VoxelKey.unpackX(key) + tx, VoxelKey.unpackY(key) + ty, VoxelKey.unpackZ(key) + tz);
            blocks.put(moved, BlockMesh.pack(id, atlas.getColour(id), 0L));
        }
        mesh.recalculateNeighbour(neighbourCalcs);
        return mesh;
    }

    private static int nearest(int colour, BlockAtlas atlas, List<Integer> palette, float noiseWeight) {
        int best = palette.getFirst();
        var bestCost = Float.MAX_VALUE;
        for (int id : palette) {
            var cost = BlockAtlas.colourDistance(colour, atlas.getColour(id)) + noiseWeight * atlas.getNoise(id);
            if (cost < bestCost) {
                best = id;
                bestCost = cost;
            }
        }
        return best;
    }

}
