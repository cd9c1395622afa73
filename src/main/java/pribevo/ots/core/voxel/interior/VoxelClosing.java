package pribevo.ots.core.voxel.interior;

import pribevo.ots.core.voxel.VoxelMesh;

/**
 * Fills holes up to {@code radius} voxels across by a morphological closing (dilate, then erode) of the solid voxels.
 */
public final class VoxelClosing {

    private VoxelClosing() {
    }

    /**
     * Fills every fillable hole in place.
     *
     * @return the number of voxels added
     */
    public static long patch(VoxelMesh mesh, int radius) {
        // A zero or negative radius closes nothing and leaves the mesh untouched.
        if (radius <= 0) {
            return 0;
        }
        // A null grid means there is nothing to close, so no voxels are added.
        VoxelInteriorGrid grid = VoxelInteriorGrid.of(mesh, radius + 1);
        if (grid == null) {
            return 0;
        }
        long[] solid = grid.solidBits(mesh);
        // Dilate and erode by the same radius. Original solid cells stay set, and gaps narrow
        // enough to grow shut stay filled.
        long[] closed = grid.erode(grid.dilate(solid, radius), radius);

        long[] added = {0};
        grid.forEachSet(closed, index -> {
            // Only cells the closing added become new voxels. Existing voxels keep their colour.
            if (VoxelInteriorGrid.get(solid, index)) {
                return;
            }
            int x = grid.worldX(index);
            int y = grid.worldY(index);
            int z = grid.worldZ(index);
            // Neighbour masks are skipped for each voxel here and rebuilt once after the loop.
            mesh.setVoxelWithoutNeighbours(x, y, z, nearestSurfaceColour(grid, solid, mesh, x, y, z, radius));
            added[0]++;
        });
        if (added[0] > 0) {
            // Added voxels change the neighbour masks of the voxels around them.
            mesh.recalculateNeighbour(mesh.neighbourhoodCalcs());
        }
        return added[0];
    }

    /**
     * The colour of the closest original voxel, searched ring by ring out to {@code radius}.
     */
    private static int nearestSurfaceColour(VoxelInteriorGrid grid, long[] solid, VoxelMesh mesh,
                                            int x, int y, int z, int radius) {
        // Searches Chebyshev shells of growing size, so the first hit is one of the nearest in the
        // max-norm. Ties go to the first cell in z, then y, then x order.
        for (int ring = 1; ring <= radius; ring++) {
            for (int dz = -ring; dz <= ring; dz++) {
                for (int dy = -ring; dy <= ring; dy++) {
                    for (int dx = -ring; dx <= ring; dx++) {
                        // Cells inside the shell were already checked by earlier rings. For
                        // example, ring 2 visits 5³ − 3³ = 98 cells.
                        if (Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz))) != ring) {
                            continue;
                        }
                        int nx = x + dx;
                        int ny = y + dy;
                        int nz = z + dz;
                        if (grid.contains(nx, ny, nz) && VoxelInteriorGrid.get(solid, grid.index(nx, ny, nz))) {
                            return VoxelMesh.getVoxelPackedColour(mesh.getVoxelAt(nx, ny, nz));
                        }
                    }
                }
            }
        }
        // A voxel added by a closing of this radius always has an original voxel within the radius.
        throw new IllegalStateException("A closed voxel must have an original voxel within the closing radius.");
    }
}
