package pribevo.ots.core.block;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongMaps;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import pribevo.ots.core.common.Neighbourhood;
import pribevo.ots.core.voxel.VoxelMesh;

/**
 * Placed blocks keyed by VoxelKey. A value holds the block id above the block's 24-bit colour
 * above the neighbour bits, the colour and bits sitting where VoxelMesh keeps them, so the voxel
 * readers and the ghost builder take a block grid as they take a voxel grid.
 */
public final class BlockMesh {

    private static final int ID_SHIFT = Neighbourhood.BIT_COUNT + 24;

    /** A voxel grid keeps the blocks, so its neighbour upkeep serves blocks too. */
    private final VoxelMesh grid = new VoxelMesh(Neighbourhood.Calculations.NONE);

    public Long2LongOpenHashMap blocks() {
        return grid.voxels();
    }

    /**
     * Recomputes every block's neighbour bits, keeping ids and colours.
     */
    public void recalculateNeighbour(Neighbourhood.Calculations neighbourCalcs) {
        grid.recalculateNeighbour(neighbourCalcs);
    }

    public static long pack(int blockId, int colour, long neighbours) {
        return (long) blockId << ID_SHIFT | (long) (colour & 0xFF_FF_FF) << Neighbourhood.BIT_COUNT
                | neighbours & Neighbourhood.NEIGHBOUR_MASK;
    }

    public static int getBlockId(long packedBlock) {
        return (int) (packedBlock >>> ID_SHIFT);
    }

    /**
     * How many blocks of each id the mesh holds.
     */
    public Int2IntOpenHashMap countBlocks() {
        var counts = new Int2IntOpenHashMap();
        for (var iterator = blocks().values().iterator(); iterator.hasNext(); ) {
            counts.addTo(getBlockId(iterator.nextLong()), 1);
        }
        return counts;
    }

    /**
     * Every block whose id is a key becomes the mapped block, taking that block's colour; the
     * positions, and so the neighbour bits, stay as they are.
     */
    public void replaceBlocks(Int2IntMap replacements, BlockAtlas atlas) {
        for (var entry : Long2LongMaps.fastIterable(blocks())) {
            var value = entry.getLongValue();
            var id = getBlockId(value);
            if (replacements.containsKey(id)) {
                var to = replacements.get(id);
                entry.setValue(pack(to, atlas.getColour(to), value));
            }
        }
    }

}
