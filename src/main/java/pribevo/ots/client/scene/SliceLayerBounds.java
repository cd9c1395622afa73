package pribevo.ots.client.scene;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;

import pribevo.ots.core.common.VoxelKey;

/**
 * The vertical range of an object's voxel grid — the bounds the slice-layer slider clamps to. Derived from the
 * voxel positions rather than geometry.
 */
public record SliceLayerBounds(int minY, int maxY) {

	/** {@code null} when the grid is empty. */
	public static SliceLayerBounds compute(Long2LongOpenHashMap voxels) {
		// An empty grid has no vertical range, so callers must handle null.
		if (voxels.isEmpty()) return null;
		// The sentinels are always replaced, because the map holds at least one key here.
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		LongIterator it = voxels.keySet().iterator();
		while (it.hasNext()) {
			int y = VoxelKey.unpackY(it.nextLong());
			min = Math.min(min, y);
			max = Math.max(max, y);
		}
		return new SliceLayerBounds(min, max);
	}

	/** Clamp a layer into {@code [minY, maxY]}. */
	public int clamp(int layer) {
		// Math.clamp requires minY <= maxY, which compute() guarantees since both come from real
		// keys.
		return Math.clamp(layer, minY, maxY);
	}
}
