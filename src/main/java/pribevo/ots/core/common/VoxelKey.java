package pribevo.ots.core.common;

/**
 * A voxel position packed into one long: 21 signed bits an axis, x highest.
 */
public final class VoxelKey {

    private static final int BITS = 21;
    private static final long MASK = (1L << BITS) - 1;

    private VoxelKey() {
    }

    public static long pack(int x, int y, int z) {
        return (x & MASK) << 2 * BITS | (y & MASK) << BITS | z & MASK;
    }

    public static int unpackX(long key) {
        return signExtend(key >>> 2 * BITS);
    }

    public static int unpackY(long key) {
        return signExtend(key >>> BITS);
    }

    public static int unpackZ(long key) {
        return signExtend(key);
    }

    private static int signExtend(long bits) {
        // Shifting the axis's top bit into the int's sign bit and back restores negative values.
        return (int) (bits << 64 - BITS >> 64 - BITS);
    }

}
