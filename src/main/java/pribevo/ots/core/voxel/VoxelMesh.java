/*
 * Stores a sparse voxel grid as a map from packed xyz keys to a long per voxel. Each long holds a
 * 24-bit colour shifted above Neighbourhood.BIT_COUNT, plus one low bit for each relay direction
 * whose neighbour exists. setVoxel and removeVoxel keep both ends of every neighbour link in step.
 * setVoxelWithoutNeighbours and direct writes through voxels() leave the bits stale until
 * recalculateNeighbour rebuilds them all in parallel. Only the first relayCountFor(neighbourCalcs)
 * relays are tracked.
 */
package pribevo.ots.core.voxel;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.OptionalInt;

import pribevo.ots.core.common.Neighbourhood;
import pribevo.ots.core.common.ParallelFor;
import pribevo.ots.core.common.VoxelKey;

public final class VoxelMesh {

    /**
     * The number of voxel indices handed to each parallel worker.
     */
    private static final int CELLS_PER_WORKER = 1_024;

    private final Long2LongOpenHashMap voxels = new Long2LongOpenHashMap();
    private Neighbourhood.Calculations neighbourCalcs;

    public VoxelMesh(Neighbourhood.Calculations neighbourCalcs) {
        this.neighbourCalcs = neighbourCalcs;
        // Absent keys read as 0, the same as a colour-0 voxel with no neighbours; isVoxelAt or
        // getVoxel tells the two apart.
        voxels.defaultReturnValue(0L);
    }

    /**
     * Recomputes every voxel's neighbour bits for the given neighbourhood, keeping the colours
     */
    public void recalculateNeighbour(Neighbourhood.Calculations neighbourCalcs) {
        this.neighbourCalcs = neighbourCalcs;
        var relays = Neighbourhood.relayCountFor(neighbourCalcs);
        // snapshot the keys and write the results back after the parallel pass so the map is only read while workers run
        var hashes = voxels.keySet().toLongArray();
        var updated = new long[hashes.length];

        ParallelFor.range(hashes.length, CELLS_PER_WORKER, i -> {
            var hash = hashes[i];
            var x = VoxelKey.unpackX(hash);
            var y = VoxelKey.unpackY(hash);
            var z = VoxelKey.unpackZ(hash);
            var neighbours = 0L;
            for (var bit = 0; bit < relays; bit++) {
                var relay = Neighbourhood.RELAYS[bit];
                if (voxels.containsKey(VoxelKey.pack(x + relay.dx(), y + relay.dy(), z + relay.dz()))) {
                    neighbours |= 1L << bit;
                }
            }
            // Keeps the colour bits and replaces only the neighbour bits.
            updated[i] = (voxels.get(hash) & ~Neighbourhood.NEIGHBOUR_MASK) | neighbours;
        });

        // Applied serially after the parallel pass has finished.
        for (var i = 0; i < hashes.length; i++) voxels.put(hashes[i], updated[i]);
    }

    public long getVoxelAt(int x, int y, int z) {
        return voxels.get(VoxelKey.pack(x, y, z));
    }

    /**
     * Sets the new voxel's bit for each existing neighbour and each neighbour's inverse bit back
     * to it. Overwriting an existing voxel recomputes its bits from scratch.
     */
    public void setVoxel(int x, int y, int z, int colour) {
        var neighbours = 0L;
        var relays = Neighbourhood.relayCountFor(neighbourCalcs);
        for (var bit = 0; bit < relays; bit++) {
            var relay = Neighbourhood.RELAYS[bit];
            var hash = VoxelKey.pack(x + relay.dx(), y + relay.dy(), z + relay.dz());
            if (voxels.containsKey(hash)) {
                neighbours |= 1L << bit;
                voxels.put(hash, voxels.get(hash) | (1L << relay.inverse().bit()));
            }
        }
        voxels.put(VoxelKey.pack(x, y, z), packColour(colour) | neighbours);
    }

    /**
     * Writes colour only, with no bits on this voxel or its neighbours.
     */
    public void setVoxelWithoutNeighbours(int x, int y, int z, int colour) {
        voxels.put(VoxelKey.pack(x, y, z), packColour(colour));
    }

    public OptionalInt getVoxel(int x, int y, int z) {
        var hash = VoxelKey.pack(x, y, z);
        if (!voxels.containsKey(hash)) return OptionalInt.empty();
        return OptionalInt.of(unpackColour(voxels.get(hash)));
    }

    /**
     * Returns false and changes nothing when no voxel is at that cell.
     */
    public boolean removeVoxel(int x, int y, int z) {
        var hash = VoxelKey.pack(x, y, z);
        if (!voxels.containsKey(hash)) return false;
        var relays = Neighbourhood.relayCountFor(neighbourCalcs);
        for (var bit = 0; bit < relays; bit++) {
            var relay = Neighbourhood.RELAYS[bit];
            var neighbourHash = VoxelKey.pack(x + relay.dx(), y + relay.dy(), z + relay.dz());
            if (voxels.containsKey(neighbourHash)) {
                // clear the bit pointing back at the removed voxel
                voxels.put(neighbourHash, voxels.get(neighbourHash) & ~(1L << relay.inverse().bit()));
            }
        }
        voxels.remove(hash);
        return true;
    }

    public void clearVoxels() {
        voxels.clear();
    }

    /**
     * Takes a raw packed key and does nothing when no voxel is stored there.
     */
    public void setVoxelColour(long hash, int colour) {
        if (voxels.containsKey(hash)) {
            // keep the neighbour bits intact
            var neighbours = voxels.get(hash) & Neighbourhood.NEIGHBOUR_MASK;
            voxels.put(hash, packColour(colour) | neighbours);
        }
    }

    public boolean isVoxelAt(int x, int y, int z) {
        return voxels.containsKey(VoxelKey.pack(x, y, z));
    }

    public boolean isVoxelHashPresent(long hash) {
        return voxels.containsKey(hash);
    }

    /**
     * Returns the live map, so writes through it bypass neighbour-bit upkeep.
     */
    public Long2LongOpenHashMap voxels() {
        return voxels;
    }

    public Neighbourhood.Calculations neighbourhoodCalcs() {
        return neighbourCalcs;
    }

    public static int getVoxelPackedColour(long packedVoxel) {
        return unpackColour(packedVoxel);
    }

    private static long packColour(int colour) {
        // Keeps only the low 24 bits, so 0xAARRGGBB is stored as 0xRRGGBB.
        return (long) (colour & 0xFF_FF_FF) << Neighbourhood.BIT_COUNT;
    }

    private static int unpackColour(long packedVoxel) {
        return (int) ((packedVoxel >>> Neighbourhood.BIT_COUNT) & 0xFF_FF_FF);
    }

}
