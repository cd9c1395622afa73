package pribevo.ots.core.voxel;

/**
 * How samples landing in one voxel combine: the later sample in a fixed order wins, or their mean
 * in linear light.
 */
public enum VoxelBlendMode {
    REPLACE,
    AVERAGE
}
