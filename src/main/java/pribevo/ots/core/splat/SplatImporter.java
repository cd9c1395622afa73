/*
 * Parses .splat data made of fixed 32-byte little-endian records and builds a SplatCloud from it.
 * For each record it reads the position and converts it into ots axes, copies the four colour
 * bytes, dequantises the rotation, and stores the covariance built by SplatCovariance.
 */
package pribevo.ots.core.splat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class SplatImporter {

    /**
     * Record layout: bytes 0–11 hold position xyz floats, 12–23 scale xyz floats, 24–27 colour
     * bytes, and 28–31 quantised quaternion w, x, y, z.
     */
    public static final int RECORD_SIZE = 32;

    private SplatImporter() {
    }

    public static SplatCloud importSplat(byte[] data) {
        // Zero-length input passes this check and yields an empty cloud.
        if (data.length % RECORD_SIZE != 0) {
            throw new IllegalArgumentException(
                    "Not a .splat file: length " + data.length + " is not a multiple of " + RECORD_SIZE + "."
            );
        }
        var count = data.length / RECORD_SIZE;
        var buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

        var positions = new float[count * 3];
        var covariances = new float[count * 6];
        var colours = new byte[count * 4];
        // A scratch buffer reused for every record and copied into the flat covariance array.
        var cov = new float[6];

        for (var i = 0; i < count; i++) {
            var at = i * RECORD_SIZE;
            var x = buffer.getFloat(at);
            var y = buffer.getFloat(at + 4);
            var z = buffer.getFloat(at + 8);
            // splat and ots differ by a 180° rotation about x
            positions[i * 3] = x;
            positions[i * 3 + 1] = -y;
            positions[i * 3 + 2] = -z;

            var sx = buffer.getFloat(at + 12);
            var sy = buffer.getFloat(at + 16);
            var sz = buffer.getFloat(at + 20);

            colours[i * 4] = data[at + 24];
            colours[i * 4 + 1] = data[at + 25];
            colours[i * 4 + 2] = data[at + 26];
            colours[i * 4 + 3] = data[at + 27];

            // the quaternion components are reordered and negated to match the converted axes
            var rw = dequantise(data[at + 28]);
            var rx = dequantise(data[at + 29]);
            var ry = dequantise(data[at + 30]);
            var rz = dequantise(data[at + 31]);
            // SplatCovariance.build normalises the quaternion, so the 1/128 scale of the
            // dequantised values does not affect the rotation.
            SplatCovariance.build(-rx, rw, -rz, ry, sx, sy, sz, cov);

            System.arraycopy(cov, 0, covariances, i * 6, 6);
        }
        return new SplatCloud(positions, covariances, colours);
    }

    private static float dequantise(byte value) {
        // Maps an unsigned byte into [-1, 127/128]: 0 becomes -1, 128 becomes 0, and 255 becomes
        // about 0.992.
        return ((value & 0xFF) - 128f) / 128f;
    }

}
