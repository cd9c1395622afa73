package pribevo.ots.core.voxel.interior;

/**
 * What an interior analysis found: the grid it ran on, the solid and interior cells, and how many
 * separate cavities those interior cells form.
 *
 * @param wasSkipped        no analysis was asked for
 * @param grid              the grid the bits index, null when nothing was analysed
 * @param solid             the cells that held a voxel when the analysis ran
 * @param interior          the empty cells enclosed by the solid ones
 * @param cavityCount       face-connected regions among the interior cells
 * @param interiorCellCount how many interior cells there are
 */
public record VoxelInteriorReport(
        boolean wasSkipped,
        VoxelInteriorGrid grid,
        long[] solid,
        long[] interior,
        int cavityCount,
        int interiorCellCount) {

    /** Nothing has been analysed yet, or there was nothing to analyse. */
    public static VoxelInteriorReport notAnalysed() {
        return new VoxelInteriorReport(false, null, null, null, 0, 0);
    }

    /** The settings asked for no analysis. */
    public static VoxelInteriorReport skipped() {
        return new VoxelInteriorReport(true, null, null, null, 0, 0);
    }

    public static VoxelInteriorReport of(VoxelInteriorGrid grid, long[] solid, long[] interior,
                                         int cavityCount, int interiorCellCount) {
        return new VoxelInteriorReport(false, grid, solid, interior, cavityCount, interiorCellCount);
    }

    /** Whether an analysis ran and left cells to read. */
    public boolean analysed() {
        return grid != null;
    }

    /** Whether the shell encloses at least one interior cell. */
    public boolean sealed() {
        return analysed() && interiorCellCount > 0;
    }
}
