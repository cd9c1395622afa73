package pribevo.ots.core.voxel.interior;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongIterator;

import pribevo.ots.core.common.ColorLinear;
import pribevo.ots.core.common.ColorRgb;
import pribevo.ots.core.common.Neighbourhood;
import pribevo.ots.core.voxel.VoxelMesh;

/**
 * Fills the interior an analysis found with voxels.
 */
public final class VoxelSolidifier {

    private VoxelSolidifier() {
    }

    /** Adds a voxel at every interior cell of the report, coloured as {@code fill} says. */
    public static void fill(VoxelMesh mesh, VoxelInteriorReport report, InteriorFill fill, int fixedColour) {
        if (!report.sealed()) {
            return;
        }
        switch (fill) {
            case FIXED -> fillWith(mesh, report, fixedColour);
            case AVERAGE -> fillWith(mesh, report, averageColour(mesh));
            case NEAREST_SURFACE -> fillNearest(mesh, report);
        }
        // Every added voxel changes its neighbours' masks, so they are rebuilt once here.
        mesh.recalculateNeighbour(mesh.neighbourhoodCalcs());
    }

    private static void fillWith(VoxelMesh mesh, VoxelInteriorReport report, int colour) {
        VoxelInteriorGrid grid = report.grid();
        grid.forEachSet(report.interior(), index ->
                mesh.setVoxelWithoutNeighbours(grid.worldX(index), grid.worldY(index), grid.worldZ(index), colour));
    }

    /** The mean of the voxels' colours, taken in linear light as the blend modes mix them. */
    private static int averageColour(VoxelMesh mesh) {
        float r = 0;
        float g = 0;
        float b = 0;
        for (LongIterator values = mesh.voxels().values().iterator(); values.hasNext(); ) {
            int colour = VoxelMesh.getVoxelPackedColour(values.nextLong());
            r += ColorLinear.decodeByte((byte) ColorRgb.red(colour));
            g += ColorLinear.decodeByte((byte) ColorRgb.green(colour));
            b += ColorLinear.decodeByte((byte) ColorRgb.blue(colour));
        }
        int count = mesh.voxels().size();
        return ColorLinear.pack(r / count, g / count, b / count);
    }

    /**
     * A breadth-first spread from every solid cell, so each interior cell takes the colour of the
     * voxel fewest face steps away. It crosses empty cells outside the interior too: with a
     * tolerance, part of a cavity can be walled off from the shell by such cells.
     */
    private static void fillNearest(VoxelMesh mesh, VoxelInteriorReport report) {
        VoxelInteriorGrid grid = report.grid();
        long[] reached = report.solid().clone();
        // Each entry carries its cell index above the colour it spreads, so no per-cell colour table is needed.
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        grid.forEachSet(reached, index -> queue.enqueue(entry(index, VoxelMesh.getVoxelPackedColour(
                mesh.getVoxelAt(grid.worldX(index), grid.worldY(index), grid.worldZ(index))))));
        int left = report.interiorCellCount();
        while (left > 0 && !queue.isEmpty()) {
            long entry = queue.dequeueLong();
            int index = (int) (entry >>> 32);
            int colour = (int) entry;
            for (Neighbourhood.Relay relay : Neighbourhood.RELAYS) {
                int nx = grid.worldX(index) + relay.dx();
                int ny = grid.worldY(index) + relay.dy();
                int nz = grid.worldZ(index) + relay.dz();
                if (!grid.contains(nx, ny, nz) || VoxelInteriorGrid.get(reached, grid.index(nx, ny, nz))) {
                    continue;
                }
                int neighbour = grid.index(nx, ny, nz);
                VoxelInteriorGrid.set(reached, neighbour);
                if (VoxelInteriorGrid.get(report.interior(), neighbour)) {
                    mesh.setVoxelWithoutNeighbours(nx, ny, nz, colour);
                    left--;
                }
                queue.enqueue(entry(neighbour, colour));
            }
        }
    }

    private static long entry(int index, int colour) {
        return (long) index << 32 | colour & 0xFFFFFFFFL;
    }
}
