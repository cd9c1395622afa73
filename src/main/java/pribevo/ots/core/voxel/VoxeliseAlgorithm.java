/*
 * Names the two voxeliser choices that VoxeliseSettings selects between.
 */
package pribevo.ots.core.voxel;

public enum VoxeliseAlgorithm {

    RAYCAST,

    RASTERISE
}
