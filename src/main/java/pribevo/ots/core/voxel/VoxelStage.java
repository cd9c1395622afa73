/*
 * Runs the post-voxelisation passes on a mesh in a fixed order: patching holes, analysing the
 * interior when filling or a modifier needs it, filling and applying modifiers, then removing
 * hidden voxels. It returns the interior report, which is the skipped placeholder when no analysis
 * ran.
 */
package pribevo.ots.core.voxel;

import java.util.List;

import pribevo.ots.core.voxel.interior.InteriorSettings;
import pribevo.ots.core.voxel.interior.VoxelClosing;
import pribevo.ots.core.voxel.interior.VoxelHollower;
import pribevo.ots.core.voxel.interior.VoxelInteriorAnalyser;
import pribevo.ots.core.voxel.interior.VoxelInteriorReport;
import pribevo.ots.core.voxel.interior.VoxelSolidifier;
import pribevo.ots.core.voxel.interior.VoxelSolidity;
import pribevo.ots.core.voxel.modifiers.VoxelModifierInstance;
import pribevo.ots.core.voxel.modifiers.VoxelModifiers;

public final class VoxelStage {

    private VoxelStage() {
    }

    /**
     * Runs hole patching, interior analysis, filling, modifiers and hollowing on the mesh
     */
    public static VoxelInteriorReport run(
            VoxelMesh mesh,
            InteriorSettings interior,
            List<VoxelModifierInstance> modifiers,
            int seed
    ) {
        if (interior.patchesHoles()) {
            VoxelClosing.patch(mesh, interior.radius());
        }

        // Only run analysis when filling or when a modifier uses it
        var report = (interior.fillInterior() || VoxelModifiers.usesInteriorAnalysis(modifiers))
                ? VoxelInteriorAnalyser.analyse(mesh, interior.toleranceRadius())
                : VoxelInteriorReport.skipped();
        // Solidity is derived even from a skipped report and passed to every modifier run.
        var solidity = VoxelSolidity.of(mesh, report);

        // When modifiers apply to all voxels, filling comes first so modifiers also see filled
        // voxels. Otherwise modifiers run first and the fill is added after, untouched by them.
        if (interior.fillInterior() && interior.modifiersApplyToAllVoxels()) {
            VoxelSolidifier.fill(mesh, report, interior.fill(), interior.fixedColour());
            VoxelModifiers.apply(mesh, modifiers, seed, solidity);
        } else {
            VoxelModifiers.apply(mesh, modifiers, seed, solidity);
            if (interior.fillInterior()) {
                VoxelSolidifier.fill(mesh, report, interior.fill(), interior.fixedColour());
            }
        }

        // Hollowing runs last, after filling and modifiers have placed every voxel.
        if (interior.removeHiddenVoxels()) {
            VoxelHollower.hollow(mesh);
        }
        return report;
    }

}
