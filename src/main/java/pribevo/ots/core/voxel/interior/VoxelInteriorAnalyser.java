package pribevo.ots.core.voxel.interior;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import pribevo.ots.core.common.Neighbourhood;
import pribevo.ots.core.voxel.VoxelMesh;

/**
 * Finds the empty cells enclosed by a solid voxel mesh.
 *
 * <p>Interior means:
 * <ol>
 *   <li>The solid voxels are dilated by the tolerance, so gaps up to that width block the flood.</li>
 *   <li>Every empty position reachable from the grid boundary through unblocked space is <em>outside</em>;
 *       the outside is then dilated by the tolerance again.</li>
 *   <li>Every cell that is neither solid nor in the dilated outside is <em>interior</em>.</li>
 * </ol>
 */
public final class VoxelInteriorAnalyser {

    /** How many bits of a mask are the cardinal neighbours, the graph the flood runs on. */
    private static final int CARDINAL_COUNT = Neighbourhood.relayCountFor(Neighbourhood.Calculations.CARDINAL);

    private VoxelInteriorAnalyser() {
    }

    /** Analyse a mesh, treating gaps in the shell up to {@code toleranceRadius} wide as closed. */
    public static VoxelInteriorReport analyse(VoxelMesh mesh, int toleranceRadius) {
        // A null grid gives a not-analysed report, which is distinct from an analysed mesh with no
        // interior.
        VoxelInteriorGrid grid = VoxelInteriorGrid.of(mesh, toleranceRadius + 1);
        if (grid == null) {
            return VoxelInteriorReport.notAnalysed();
        }
        long[] solid = grid.solidBits(mesh);

        // Flood the outside around the solid dilated by the tolerance, so narrow gaps block it, then grow it back.
        long[] blocked = grid.dilate(solid, toleranceRadius);
        long[] outside = floodFromBoundary(grid, blocked);
        // Growing the outside back reclaims the empty margin the dilated solid covered, so cells
        // just inside an open wall are not counted as interior.
        long[] outsideOpen = grid.dilate(outside, toleranceRadius);

        // Interior: empty and not reached from the outside.
        long[] interior = grid.newBits();
        for (int index = 0, count = grid.cellCount(); index < count; index++) {
            if (!VoxelInteriorGrid.get(solid, index) && !VoxelInteriorGrid.get(outsideOpen, index)) {
                VoxelInteriorGrid.set(interior, index);
            }
        }
        // The cavity count and the cell count are both taken from the same interior bits.
        return VoxelInteriorReport.of(grid, solid, interior, countCavities(grid, interior), VoxelInteriorGrid.count(interior));
    }

    /** Flood the empty space connected to the grid boundary, refusing to step onto {@code blocked} cells. */
    private static long[] floodFromBoundary(VoxelInteriorGrid grid, long[] blocked) {
        long[] outside = grid.newBits();
        IntArrayList stack = new IntArrayList();
        // Every unblocked boundary cell seeds the flood. If the whole boundary is blocked, nothing
        // is outside and every empty cell counts as interior.
        for (int index = 0, count = grid.cellCount(); index < count; index++) {
            if (grid.isOnBoundary(index) && !VoxelInteriorGrid.get(blocked, index) && !VoxelInteriorGrid.get(outside, index)) {
                VoxelInteriorGrid.set(outside, index);
                stack.push(index);
            }
        }
        spread(grid, blocked, outside, stack);
        return outside;
    }

    /** Count the connected cavities among the interior cells. */
    private static int countCavities(VoxelInteriorGrid grid, long[] interior) {
        long[] visited = grid.newBits();
        IntArrayList stack = new IntArrayList();
        // Single-element array so the lambda can increment the count.
        int[] cavities = {0};
        // Each interior cell not yet visited starts a new cavity. Its flood marks the rest of that
        // cavity, so each cavity is counted once.
        grid.forEachSet(interior, index -> {
            if (VoxelInteriorGrid.get(visited, index)) {
                return;
            }
            cavities[0]++;
            VoxelInteriorGrid.set(visited, index);
            stack.push(index);
            spreadWithin(grid, interior, visited, stack);
        });
        return cavities[0];
    }

    /** Spread over the cardinal graph, never entering a blocked or already reached cell. */
    private static void spread(VoxelInteriorGrid grid, long[] blocked, long[] reached, IntArrayList stack) {
        // An explicit stack keeps large floods off the call stack. Cells are marked when pushed,
        // so each cell is pushed at most once.
        while (!stack.isEmpty()) {
            int index = stack.popInt();
            int x = grid.worldX(index);
            int y = grid.worldY(index);
            int z = grid.worldZ(index);
            // Only the cardinal relays are used, so regions are face-connected. Two cells touching
            // only at an edge or corner stay separate.
            for (int bit = 0; bit < CARDINAL_COUNT; bit++) {
                Neighbourhood.Relay relay = Neighbourhood.RELAYS[bit];
                int nx = x + relay.dx();
                int ny = y + relay.dy();
                int nz = z + relay.dz();
                // Neighbours outside the grid are skipped, so the flood never leaves the grid.
                if (!grid.contains(nx, ny, nz)) {
                    continue;
                }
                int neighbour = grid.index(nx, ny, nz);
                if (!VoxelInteriorGrid.get(blocked, neighbour) && !VoxelInteriorGrid.get(reached, neighbour)) {
                    VoxelInteriorGrid.set(reached, neighbour);
                    stack.push(neighbour);
                }
            }
        }
    }

    /** As {@link #spread}, but stays inside {@code region}. */
    private static void spreadWithin(VoxelInteriorGrid grid, long[] region, long[] visited, IntArrayList stack) {
        while (!stack.isEmpty()) {
            int index = stack.popInt();
            int x = grid.worldX(index);
            int y = grid.worldY(index);
            int z = grid.worldZ(index);
            // Uses the same face-connected steps as spread, so cavities are split exactly where
            // the outside flood would be.
            for (int bit = 0; bit < CARDINAL_COUNT; bit++) {
                Neighbourhood.Relay relay = Neighbourhood.RELAYS[bit];
                int nx = x + relay.dx();
                int ny = y + relay.dy();
                int nz = z + relay.dz();
                if (!grid.contains(nx, ny, nz)) {
                    continue;
                }
                int neighbour = grid.index(nx, ny, nz);
                if (VoxelInteriorGrid.get(region, neighbour) && !VoxelInteriorGrid.get(visited, neighbour)) {
                    VoxelInteriorGrid.set(visited, neighbour);
                    stack.push(neighbour);
                }
            }
        }
    }
}
