package pribevo.ots.core.voxel.interior;

import java.util.function.IntConsumer;

import it.unimi.dsi.fastutil.longs.LongIterator;

import pribevo.ots.core.common.VoxelKey;
import pribevo.ots.core.voxel.VoxelMesh;

/**
 * A dense grid over a mesh's voxel bounds, padded by a margin on every side, whose cell sets are
 * bitsets ({@code long[]}, one bit a cell, x fastest, then y, then z).
 */
public final class VoxelInteriorGrid {

    private final int minX;
    private final int minY;
    private final int minZ;
    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    private final int cellCount;

    private VoxelInteriorGrid(int minX, int minY, int minZ, int sizeX, int sizeY, int sizeZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.cellCount = Math.toIntExact((long) sizeX * sizeY * sizeZ);
    }

    /** The grid around the mesh's voxels, {@code margin} cells larger a side; null when the mesh is empty. */
    public static VoxelInteriorGrid of(VoxelMesh mesh, int margin) {
        if (mesh.voxels().isEmpty()) {
            return null;
        }
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (LongIterator keys = mesh.voxels().keySet().iterator(); keys.hasNext(); ) {
            long key = keys.nextLong();
            minX = Math.min(minX, VoxelKey.unpackX(key));
            minY = Math.min(minY, VoxelKey.unpackY(key));
            minZ = Math.min(minZ, VoxelKey.unpackZ(key));
            maxX = Math.max(maxX, VoxelKey.unpackX(key));
            maxY = Math.max(maxY, VoxelKey.unpackY(key));
            maxZ = Math.max(maxZ, VoxelKey.unpackZ(key));
        }
        return new VoxelInteriorGrid(minX - margin, minY - margin, minZ - margin,
                maxX - minX + 1 + 2 * margin, maxY - minY + 1 + 2 * margin, maxZ - minZ + 1 + 2 * margin);
    }

    public long[] newBits() {
        return new long[(cellCount + 63) >>> 6];
    }

    public int cellCount() {
        return cellCount;
    }

    /** The cells holding a voxel of the mesh. */
    public long[] solidBits(VoxelMesh mesh) {
        long[] bits = newBits();
        for (LongIterator keys = mesh.voxels().keySet().iterator(); keys.hasNext(); ) {
            long key = keys.nextLong();
            set(bits, index(VoxelKey.unpackX(key), VoxelKey.unpackY(key), VoxelKey.unpackZ(key)));
        }
        return bits;
    }

    /** The cells within Chebyshev distance {@code radius} of a set cell. */
    public long[] dilate(long[] bits, int radius) {
        return sweep(bits, radius, true);
    }

    /** The cells whose whole cube of Chebyshev radius {@code radius} is set; cells past the grid count as empty. */
    public long[] erode(long[] bits, int radius) {
        return sweep(bits, radius, false);
    }

    public void forEachSet(long[] bits, IntConsumer action) {
        for (int word = 0; word < bits.length; word++) {
            for (long rest = bits[word]; rest != 0; rest &= rest - 1) {
                action.accept((word << 6) + Long.numberOfTrailingZeros(rest));
            }
        }
    }

    public int index(int x, int y, int z) {
        return ((z - minZ) * sizeY + (y - minY)) * sizeX + (x - minX);
    }

    public int worldX(int index) {
        return minX + index % sizeX;
    }

    public int worldY(int index) {
        return minY + index / sizeX % sizeY;
    }

    public int worldZ(int index) {
        return minZ + index / sizeX / sizeY;
    }

    public boolean contains(int x, int y, int z) {
        return x >= minX && x < minX + sizeX && y >= minY && y < minY + sizeY && z >= minZ && z < minZ + sizeZ;
    }

    public boolean isOnBoundary(int index) {
        int x = index % sizeX;
        int y = index / sizeX % sizeY;
        int z = index / sizeX / sizeY;
        return x == 0 || y == 0 || z == 0 || x == sizeX - 1 || y == sizeY - 1 || z == sizeZ - 1;
    }

    public static boolean get(long[] bits, int index) {
        return (bits[index >>> 6] & 1L << index) != 0;
    }

    public static void set(long[] bits, int index) {
        bits[index >>> 6] |= 1L << index;
    }

    public static int count(long[] bits) {
        int count = 0;
        for (long word : bits) {
            count += Long.bitCount(word);
        }
        return count;
    }

    /** A cube is the product of three segments, so one pass an axis does the whole cube. */
    private long[] sweep(long[] bits, int radius, boolean grow) {
        if (radius <= 0) {
            return bits.clone();
        }
        long[] result = bits;
        result = sweepAxis(result, radius, 1, sizeX, grow);
        result = sweepAxis(result, radius, sizeX, sizeY, grow);
        return sweepAxis(result, radius, sizeX * sizeY, sizeZ, grow);
    }

    /** Growing sets a cell when any cell of its segment is set; shrinking keeps it only when all are. */
    private long[] sweepAxis(long[] bits, int radius, int stride, int size, boolean grow) {
        long[] result = newBits();
        for (int index = 0; index < cellCount; index++) {
            int at = index / stride % size;
            boolean keep = !grow;
            for (int step = -radius; step <= radius; step++) {
                boolean set = at + step >= 0 && at + step < size && get(bits, index + step * stride);
                if (set == grow) {
                    keep = grow;
                    break;
                }
            }
            if (keep) {
                set(result, index);
            }
        }
        return result;
    }
}
