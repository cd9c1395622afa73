/*
 * Groups the options for voxelising a splat cloud; defaults() gives sigma 2, density threshold
 * 0.5, outlier trim 0.005, non-hollow output and average blending.
 */
package pribevo.ots.core.splat;

import pribevo.ots.core.voxel.VoxelBlendMode;

public record SplatVoxeliseSettings(
        float sigma,
        float densityThreshold,
        float outlierTrim,
        boolean hollow,
        VoxelBlendMode blendMode
) {

    public static SplatVoxeliseSettings defaults() {
        return new SplatVoxeliseSettings(2.0f, 0.5f, 0.005f, false, VoxelBlendMode.AVERAGE);
    }

}
