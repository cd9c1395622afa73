package pribevo.ots.core.voxel.interior;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import pribevo.ots.core.common.Neighbourhood;
import pribevo.ots.core.voxel.VoxelMesh;

/**
 * Removes every solid voxel with all six cardinal neighbours present, then recalculates neighbour masks.
 */
public final class VoxelHollower {

    private VoxelHollower() {
    }

    /**
     * Remove all internal voxels from {@code mesh}.
     *
     * @return number of voxels removed (0 if the mesh was already hollow or empty)
     */
    public static long hollow(VoxelMesh mesh) {
        // The removal test below reads the cardinal bits of the neighbour masks, so those masks
        // must have been calculated.
        if (mesh.neighbourhoodCalcs() == Neighbourhood.Calculations.NONE) {
            throw new IllegalStateException("Hollowing reads the cardinal neighbour masks, but this mesh was built with Calculations.NONE.");
        }
        // Keys are collected first and removed afterwards, so the map is never changed while it is
        // being iterated.
        LongArrayList enclosed = new LongArrayList();
        for (Long2LongMap.Entry entry : mesh.voxels().long2LongEntrySet()) {
            // The low six bits are the cardinal neighbour flags.
            if ((entry.getLongValue() & Neighbourhood.NEIGHBOUR_MASK) == Neighbourhood.NEIGHBOUR_MASK) {
                enclosed.add(entry.getLongKey());
            }
        }
        if (enclosed.isEmpty()) {
            return 0;
        }
        // Every decision uses the masks from before any removal, so a voxel whose neighbour is
        // also removed here is still removed.
        for (int i = 0; i < enclosed.size(); i++) {
            mesh.voxels().remove(enclosed.getLong(i));
        }
        // The surviving voxels next to removed ones have lost neighbours, so their masks need
        // rebuilding.
        mesh.recalculateNeighbour(mesh.neighbourhoodCalcs());
        return enclosed.size();
    }
}
