package pribevo.ots.core.thumbnail;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrays;

import pribevo.ots.core.block.BlockMesh;
import pribevo.ots.core.common.ColorRgb;
import pribevo.ots.core.common.VoxelKey;
import pribevo.ots.core.voxel.VoxelMesh;

/**
 * Isometric pictures of a voxel or block grid, seen from above along -X, -Y, -Z, so the top, +X
 * and +Z faces show. Cells are painted far to near, so nearer faces cover farther ones.
 */
public final class GridThumbnails {

    /** How far across the picture one step along X or Z goes (cos 30 degrees). */
    private static final float ISO_X = (float) (Math.sqrt(3.0) / 2.0);
    /** Shades as the ghost preview draws them: top brightest, Z sides lighter than X sides. */
    private static final float TOP_SHADE = 1.0F;
    private static final float X_SHADE = 0.6F;
    private static final float Z_SHADE = 0.8F;
    /** Lets faces overlap by a hair so rounding leaves no pinholes on their shared edges. */
    private static final float EDGE_SLACK = 1.0E-4F;

    private GridThumbnails() {
    }

    public static ThumbnailImage ofVoxels(VoxelMesh voxels, int size) {
        return render(voxels.voxels(), size);
    }

    public static ThumbnailImage ofBlocks(BlockMesh blocks, int size) {
        return render(blocks.blocks(), size);
    }

    private static ThumbnailImage render(Long2LongOpenHashMap grid, int size) {
        var image = new ThumbnailImage(size, size, new int[size * size]);
        if (grid.isEmpty()) return image;

        var minU = Float.MAX_VALUE;
        var maxU = -Float.MAX_VALUE;
        var minV = Float.MAX_VALUE;
        var maxV = -Float.MAX_VALUE;
        var keys = grid.keySet().toLongArray();
        for (var key : keys) {
            var x = VoxelKey.unpackX(key);
            var y = VoxelKey.unpackY(key);
            var z = VoxelKey.unpackZ(key);
            // A unit cube's outline spans one step either side of its corner's u, and from its top
            // back corner down to its bottom front corner in v.
            minU = Math.min(minU, u(x, z) - ISO_X);
            maxU = Math.max(maxU, u(x, z) + ISO_X);
            minV = Math.min(minV, v(x, y + 1, z));
            maxV = Math.max(maxV, v(x + 1, y, z + 1));
        }
        var scale = size / Math.max(maxU - minU, maxV - minV);
        var view = new View(image, scale, (size - (maxU - minU) * scale) / 2 - minU * scale,
                (size - (maxV - minV) * scale) / 2 - minV * scale);

        // Cells of equal x + y + z never overlap on the picture, so this order paints far to near.
        LongArrays.quickSort(keys, (a, b) -> Integer.compare(depth(a), depth(b)));
        for (var key : keys) {
            var x = VoxelKey.unpackX(key);
            var y = VoxelKey.unpackY(key);
            var z = VoxelKey.unpackZ(key);
            var colour = VoxelMesh.getVoxelPackedColour(grid.get(key));
            if (!grid.containsKey(VoxelKey.pack(x, y + 1, z))) {
                view.face(x, y + 1, z, 1, 0, 0, 0, 0, 1, colour, TOP_SHADE);
            }
            if (!grid.containsKey(VoxelKey.pack(x + 1, y, z))) {
                view.face(x + 1, y, z, 0, 1, 0, 0, 0, 1, colour, X_SHADE);
            }
            if (!grid.containsKey(VoxelKey.pack(x, y, z + 1))) {
                view.face(x, y, z + 1, 1, 0, 0, 0, 1, 0, colour, Z_SHADE);
            }
        }
        return image;
    }

    private static int depth(long key) {
        return VoxelKey.unpackX(key) + VoxelKey.unpackY(key) + VoxelKey.unpackZ(key);
    }

    private static float u(float x, float z) {
        return (x - z) * ISO_X;
    }

    /** Down the picture: nearer (larger x + z) and lower points sit lower. */
    private static float v(float x, float y, float z) {
        return (x + z) / 2 - y;
    }

    private record View(ThumbnailImage image, float scale, float offsetU, float offsetV) {

        /**
         * Fills the parallelogram from corner (x, y, z) along unit edges a and b.
         */
        void face(int x, int y, int z, int ax, int ay, int az, int bx, int by, int bz, int colour, float shade) {
            var ox = u(x, z) * scale + offsetU;
            var oy = v(x, y, z) * scale + offsetV;
            var aU = u(ax, az) * scale;
            var aV = v(ax, ay, az) * scale;
            var bU = u(bx, bz) * scale;
            var bV = v(bx, by, bz) * scale;
            var det = aU * bV - aV * bU;
            var size = image.width();
            var fromX = Math.max(0, (int) Math.floor(ox + Math.min(0, aU) + Math.min(0, bU)));
            var toX = Math.min(size - 1, (int) Math.ceil(ox + Math.max(0, aU) + Math.max(0, bU)));
            var fromY = Math.max(0, (int) Math.floor(oy + Math.min(0, aV) + Math.min(0, bV)));
            var toY = Math.min(size - 1, (int) Math.ceil(oy + Math.max(0, aV) + Math.max(0, bV)));
            var argb = 0xFF00_0000 | ColorRgb.pack(shaded(ColorRgb.red(colour), shade),
                    shaded(ColorRgb.green(colour), shade), shaded(ColorRgb.blue(colour), shade));
            for (var py = fromY; py <= toY; py++) {
                for (var px = fromX; px <= toX; px++) {
                    // The pixel centre in the face's own (s, t) coordinates; inside is 0..1 on both.
                    var du = px + 0.5F - ox;
                    var dv = py + 0.5F - oy;
                    var s = (du * bV - dv * bU) / det;
                    var t = (aU * dv - aV * du) / det;
                    if (s >= -EDGE_SLACK && s <= 1 + EDGE_SLACK && t >= -EDGE_SLACK && t <= 1 + EDGE_SLACK) {
                        image.argb()[py * size + px] = argb;
                    }
                }
            }
        }

        private static int shaded(int channel, float shade) {
            return Math.min(255, (int) (channel * shade + 0.5F));
        }
    }

}
