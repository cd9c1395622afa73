package pribevo.ots.core.voxel.modifiers;

import java.util.List;
import java.util.Random;

import pribevo.ots.core.voxel.VoxelMesh;
import pribevo.ots.core.voxel.interior.VoxelSolidity;

/**
 * Runs an object's voxel modifier stack.
 */
public final class VoxelModifiers {

    private VoxelModifiers() {
    }

    /** Applies the modifiers in list order; they share one generator, so a seed gives the same result. */
    public static void apply(VoxelMesh mesh, List<VoxelModifierInstance> modifiers, int seed, VoxelSolidity solidity) {
        var random = new Random(seed);
        for (var modifier : modifiers) {
            modifier.apply(mesh, random, solidity);
        }
    }

    public static boolean usesInteriorAnalysis(List<VoxelModifierInstance> modifiers) {
        return modifiers.stream().anyMatch(VoxelModifierInstance::usesInteriorAnalysis);
    }
}
