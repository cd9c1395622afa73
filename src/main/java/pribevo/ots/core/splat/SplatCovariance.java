/*
 * Turns a rotation quaternion and per-axis scales into the six unique entries of a symmetric 3x3
 * covariance. The output is written into the caller's array in the order xx, xy, xz, yy, yz, zz,
 * which SplatEllipse reads back with the same layout.
 */
package pribevo.ots.core.splat;

/**
 * Builds a gaussian's world covariance
 * <pre>{@code
 * Σ = R · S · SᵀRᵀ
 * }</pre>
 */
public final class SplatCovariance {

    private SplatCovariance() {
    }

    public static void build(float qw, float qx, float qy, float qz, float sx, float sy, float sz, float[] out) {
        var lenSq = qw * qw + qx * qx + qy * qy + qz * qz;
        var length = (float) Math.sqrt(lenSq);
        // A zero quaternion is left at zero rather than divided by zero, so the matrix below
        // becomes the identity rotation.
        var inv = length > 0f ? 1f / length : 1f;
        var w = qw * inv;
        var x = qx * inv;
        var y = qy * inv;
        var z = qz * inv;

        // Standard rotation matrix of the normalised quaternion, with rows r0*, r1*, r2*.
        var r00 = 1f - 2f * (y * y + z * z);
        var r01 = 2f * (x * y - w * z);
        var r02 = 2f * (x * z + w * y);
        var r10 = 2f * (x * y + w * z);
        var r11 = 1f - 2f * (x * x + z * z);
        var r12 = 2f * (y * z - w * x);
        var r20 = 2f * (x * z - w * y);
        var r21 = 2f * (y * z + w * x);
        var r22 = 1f - 2f * (x * x + y * y);

        // S · Sᵀ is diag(sx², sy², sz²), so only the squared scales are needed; out must hold at
        // least six floats.
        var sxSq = sx * sx;
        var sySq = sy * sy;
        var szSq = sz * sz;

        // upper triangle of R · diag(sx², sy², sz²) · Rᵀ
        out[0] = r00 * r00 * sxSq + r01 * r01 * sySq + r02 * r02 * szSq;
        out[1] = r00 * r10 * sxSq + r01 * r11 * sySq + r02 * r12 * szSq;
        out[2] = r00 * r20 * sxSq + r01 * r21 * sySq + r02 * r22 * szSq;
        out[3] = r10 * r10 * sxSq + r11 * r11 * sySq + r12 * r12 * szSq;
        out[4] = r10 * r20 * sxSq + r11 * r21 * sySq + r12 * r22 * szSq;
        out[5] = r20 * r20 * sxSq + r21 * r21 * sySq + r22 * r22 * szSq;
    }

}
