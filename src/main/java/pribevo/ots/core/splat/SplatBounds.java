/*
 * Computes an axis-aligned box around a splat cloud's positions: either the exact min/max extent
 * or a trimmed one that ignores outlying gaussians. compute first scans every position on each
 * axis for the exact extent. When trimming, it then sorts a strided sample of each axis and reads
 * its trim and 1 - trim quantiles. contains and longestAxis query the finished box.
 */
package pribevo.ots.core.splat;

import java.util.Arrays;

public record SplatBounds(float[] min, float[] max) {

    /**
     * The sampling stride is count / MAX_SAMPLES in integer division, so fewer than twice this
     * many values are sorted per axis. For example, 239,999 gaussians give stride 1, while 240,000
     * give stride 2 and 120,000 samples.
     */
    private static final int MAX_SAMPLES = 120_000;

    /**
     * Bounds taking the inner {@code 1 - 2 * trim} interval on each axis,
     * or the full extent when {@code trim} is not positive
     */
    public static SplatBounds compute(SplatCloud cloud, float trim) {
        var min = new float[3];
        var max = new float[3];

        if (cloud.isEmpty()) {
            // An empty cloud yields a zero-size box at the origin.
            return new SplatBounds(min, max);
        }

        var positions = cloud.positions();
        var count = cloud.count();

        for (var axis = 0; axis < 3; axis++) {
            var lo = Float.POSITIVE_INFINITY;
            var hi = Float.NEGATIVE_INFINITY;
            for (var i = 0; i < count; i++) {
                var value = positions[i * 3 + axis];
                lo = Math.min(lo, value);
                hi = Math.max(hi, value);
            }
            min[axis] = lo;
            max[axis] = hi;
        }

        if (trim <= 0f) {
            return new SplatBounds(min, max);
        }

        var stride = Math.max(1, count / MAX_SAMPLES);
        // Ceiling division matches the number of indices 0, stride, 2·stride, … below count; for
        // example 250,000 with stride 2 gives 125,000.
        var sampleCount = (count + stride - 1) / stride;
        var samples = new float[sampleCount];

        for (var axis = 0; axis < 3; axis++) {
            var written = 0;
            for (var i = 0; i < count; i += stride) {
                samples[written++] = positions[i * 3 + axis];
            }
            Arrays.sort(samples, 0, written);

            // Worked example with 101 samples and trim 0.25: lo is samples[floor(25)] and hi is
            // samples[ceil(75)]. A trim of 0.5 or more makes hi no greater than lo, so the check
            // below keeps the full extent.
            var lo = samples[(int) Math.floor((written - 1) * trim)];
            var hi = samples[(int) Math.ceil((written - 1) * (1f - trim))];
            // keep the full min/max bounds when the trimmed interval is empty
            if (hi > lo) {
                min[axis] = lo;
                max[axis] = hi;
            }
        }

        return new SplatBounds(min, max);
    }

    public boolean contains(float x, float y, float z) {
        return x >= min[0] && x <= max[0]
                && y >= min[1] && y <= max[1]
                && z >= min[2] && z <= max[2];
    }

    public float longestAxis() {
        return Math.max(max[0] - min[0], Math.max(max[1] - min[1], max[2] - min[2]));
    }

}
