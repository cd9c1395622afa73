/*
 * Options for mesh voxelisation; defaults() picks raycasting, texture area sampling on, zero
 * normal bias and replace blending.
 */
package pribevo.ots.core.voxel;

public record VoxeliseSettings(
        VoxeliseAlgorithm algorithm,   // which voxeliser to run
        boolean textureAreaSampling,
        float normalBias,
        VoxelBlendMode blendMode
) {

    public static VoxeliseSettings defaults() {
        return new VoxeliseSettings(VoxeliseAlgorithm.RAYCAST, true, 0.0f, VoxelBlendMode.REPLACE);
    }

}
