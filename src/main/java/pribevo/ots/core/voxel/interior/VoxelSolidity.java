package pribevo.ots.core.voxel.interior;

import pribevo.ots.core.common.VoxelKey;
import pribevo.ots.core.voxel.VoxelMesh;

/**
 * Answers whether a voxel position lies in the interior an analysis found, so modifiers can tell
 * filled voxels from the surface.
 */
public final class VoxelSolidity {

    private final VoxelInteriorReport report;

    private VoxelSolidity(VoxelInteriorReport report) {
        this.report = report;
    }

    /**
     * The report's grid was fitted to this mesh before any fill, so its bits answer for every
     * position the mesh will hold; a report without an analysis makes nothing interior.
     */
    public static VoxelSolidity of(VoxelMesh mesh, VoxelInteriorReport report) {
        return new VoxelSolidity(report);
    }

    public boolean isInterior(long key) {
        if (!report.analysed()) {
            return false;
        }
        int x = VoxelKey.unpackX(key);
        int y = VoxelKey.unpackY(key);
        int z = VoxelKey.unpackZ(key);
        VoxelInteriorGrid grid = report.grid();
        return grid.contains(x, y, z) && VoxelInteriorGrid.get(report.interior(), grid.index(x, y, z));
    }
}
