package pribevo.ots.core.voxel.modifiers;

import java.util.Arrays;
import java.util.Random;

import pribevo.ots.core.common.ColorLinear;
import pribevo.ots.core.common.ColorRgb;
import pribevo.ots.core.voxel.VoxelMesh;
import pribevo.ots.core.voxel.interior.VoxelSolidity;

/**
 * One modifier in an object's voxel stack. A value, so copies of an object can share the stack,
 * and its kind is a plain field, so it saves and loads like the rest of the settings.
 *
 * @param kind        what the modifier does
 * @param strength    colour noise: the largest relative change of a voxel's brightness
 * @param surfaceOnly colour noise: leave voxels in the analysed interior alone
 */
public record VoxelModifierInstance(Kind kind, float strength, boolean surfaceOnly) {

    public enum Kind { COLOUR_NOISE }

    public void apply(VoxelMesh mesh, Random random, VoxelSolidity solidity) {
        switch (kind) {
            case COLOUR_NOISE -> applyColourNoise(mesh, random, solidity);
        }
    }

    /** Whether the stage must analyse the interior before this modifier runs. */
    public boolean usesInteriorAnalysis() {
        return switch (kind) {
            case COLOUR_NOISE -> surfaceOnly;
        };
    }

    /** Scales each voxel's colour, in linear light, by a factor in [1 - strength, 1 + strength]. */
    private void applyColourNoise(VoxelMesh mesh, Random random, VoxelSolidity solidity) {
        long[] keys = mesh.voxels().keySet().toLongArray();
        // Sorted so a seed gives the same colours whatever order the map was filled in.
        Arrays.sort(keys);
        for (long key : keys) {
            if (surfaceOnly && solidity.isInterior(key)) {
                continue;
            }
            float factor = 1 + strength * (2 * random.nextFloat() - 1);
            int colour = VoxelMesh.getVoxelPackedColour(mesh.voxels().get(key));
            mesh.setVoxelColour(key, ColorLinear.pack(
                    ColorLinear.decodeByte((byte) ColorRgb.red(colour)) * factor,
                    ColorLinear.decodeByte((byte) ColorRgb.green(colour)) * factor,
                    ColorLinear.decodeByte((byte) ColorRgb.blue(colour)) * factor));
        }
    }
}
