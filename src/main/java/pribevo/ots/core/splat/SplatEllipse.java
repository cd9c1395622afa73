/*
 * Finds the two longest principal axes of a gaussian's covariance with a cyclic Jacobi
 * eigen-solver in double precision. principalAxes first expands the six stored entries into a
 * scaled full matrix. It then rotates the matrix towards diagonal form while accumulating the same
 * rotations into an eigenvector matrix. Finally it picks the largest two diagonal variances and
 * writes their eigenvector columns scaled by the square-root sigmas. Non-finite or non-positive
 * input produces all-zero axes.
 */
package pribevo.ots.core.splat;

/**
 * Principal axes of a gaussian's 1-σ contour
 */
public final class SplatEllipse {

    /** Two axis records (major then minor) of three floats (x, y, z) each */
    public static final int AXES_LENGTH = 6;

    /**
     * Upper limit on Jacobi sweeps; if it is reached, the matrix is left only nearly diagonal and
     * its diagonal is still used.
     */
    private static final int MAX_SWEEPS = 16;
    /**
     * Iteration stops once the squared off-diagonal sum is at most this fraction of the squared
     * diagonal sum.
     */
    private static final double CONVERGENCE_RATIO = 1.0e-12;

    private SplatEllipse() {
    }

    /**
     * Writes the gaussian's two largest principal axes, scaled by their sigmas, into out and returns the major sigma
     */
    public static float principalAxes(float[] covariances, int offset, float scaleX, float scaleY, float scaleZ,
                                      float minorAxisRatio, float[] out)
    {
        // Each entry ij is multiplied by scale_i · scale_j, which is the covariance seen after
        // scaling the axes by those factors.
        var matrix = scaledCovariance(covariances, offset, scaleX, scaleY, scaleZ);
        if (matrix == null) {
            return degenerate(out);
        }
        // Starts as the identity; each rotation is applied to its columns, so column k ends up as
        // the eigenvector for diagonal entry k.
        var vectors = new double[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
        diagonalise(matrix, vectors);

        // pick the largest and second largest variances on the diagonal
        var major = 0;
        for (var i = 1; i < 3; i++) {
            // matrix[i * 4] is diagonal element i (indices 0, 4, 8); the strict comparison keeps
            // the lower index on ties.
            if (matrix[i * 4] > matrix[major * 4]) major = i;
        }
        // The minor axis is the larger of the two remaining diagonal variances.
        var minor = -1;
        for (var i = 0; i < 3; i++) {
            if (i != major && (minor < 0 || matrix[i * 4] > matrix[minor * 4])) minor = i;
        }

        var majorSigma = sigma(matrix[major * 4]);
        // Reached when every variance is zero or negative.
        if (majorSigma <= 0f) {
            return degenerate(out);
        }
        writeAxis(out, 0, vectors, major, majorSigma);
        // floor the minor sigma at a fraction of the major one
        writeAxis(out, 3, vectors, minor, Math.max(sigma(matrix[minor * 4]), majorSigma * minorAxisRatio));
        // Example: a major sigma of 2 with a raw minor sigma of 0.1 and minorAxisRatio 0.2 writes
        // a minor axis of length 0.4.
        return majorSigma;
    }

    // full symmetric 3x3 matrix of the covariance with rows and columns scaled per axis; null if any entry is not finite
    private static double[] scaledCovariance(float[] covariances, int offset, float scaleX, float scaleY, float scaleZ) {
        for (var i = 0; i < 6; i++) {
            if (!Float.isFinite(covariances[offset + i])) return null;
        }
        var xx = (double) covariances[offset] * scaleX * scaleX;
        var xy = (double) covariances[offset + 1] * scaleX * scaleY;
        var xz = (double) covariances[offset + 2] * scaleX * scaleZ;
        var yy = (double) covariances[offset + 3] * scaleY * scaleY;
        var yz = (double) covariances[offset + 4] * scaleY * scaleZ;
        var zz = (double) covariances[offset + 5] * scaleZ * scaleZ;
        return new double[]{xx, xy, xz, xy, yy, yz, xz, yz, zz};
    }

    private static void diagonalise(double[] matrix, double[] vectors) {
        for (var sweep = 0; sweep < MAX_SWEEPS; sweep++) {
            var offSq = matrix[1] * matrix[1] + matrix[2] * matrix[2] + matrix[5] * matrix[5];
            var diagSq = matrix[0] * matrix[0] + matrix[4] * matrix[4] + matrix[8] * matrix[8];
            if (offSq <= CONVERGENCE_RATIO * diagSq) return;
            rotate(matrix, vectors, 0, 1);
            rotate(matrix, vectors, 0, 2);
            rotate(matrix, vectors, 1, 2);
        }
    }

    /**
     * A Jacobi rotation in the (p, q) plane that zeroes that off-diagonal pair. The tangent is the
     * smaller-magnitude root of t² + 2θt − 1 = 0, so the rotation angle stays within 45°.
     */
    private static void rotate(double[] matrix, double[] vectors, int p, int q) {
        var apq = matrix[p * 3 + q];
        // Already zero: nothing to rotate, and the division by apq is avoided.
        if (apq == 0.0) return;
        var theta = (matrix[q * 4] - matrix[p * 4]) / (2.0 * apq);
        // Equal diagonal entries give θ = 0 and a 45° rotation (t = 1).
        var tangent = theta == 0.0 ? 1.0 : Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1.0));
        var cosine = 1.0 / Math.sqrt(tangent * tangent + 1.0);
        var sine = tangent * cosine;

        var app = matrix[p * 4];
        var aqq = matrix[q * 4];
        matrix[p * 4] = cosine * cosine * app - 2.0 * sine * cosine * apq + sine * sine * aqq;
        matrix[q * 4] = sine * sine * app + 2.0 * sine * cosine * apq + cosine * cosine * aqq;
        matrix[p * 3 + q] = 0.0;
        matrix[q * 3 + p] = 0.0;
        // The third index, since 0 + 1 + 2 = 3; its row and column entries mix under the rotation
        // and are kept symmetric.
        var r = 3 - p - q;
        var arp = matrix[r * 3 + p];
        var arq = matrix[r * 3 + q];
        matrix[r * 3 + p] = cosine * arp - sine * arq;
        matrix[p * 3 + r] = matrix[r * 3 + p];
        matrix[r * 3 + q] = sine * arp + cosine * arq;
        matrix[q * 3 + r] = matrix[r * 3 + q];

        // Applies the same rotation to columns p and q of the eigenvector accumulator.
        for (var row = 0; row < 3; row++) {
            var vp = vectors[row * 3 + p];
            var vq = vectors[row * 3 + q];
            vectors[row * 3 + p] = cosine * vp - sine * vq;
            vectors[row * 3 + q] = sine * vp + cosine * vq;
        }
    }

    private static float sigma(double variance) {
        // Zero or negative variances map to a zero sigma.
        return variance > 0.0 ? (float) Math.sqrt(variance) : 0f;
    }

    private static void writeAxis(float[] out, int at, double[] vectors, int column, float sigma) {
        // Reads column `column` of the row-major vector matrix, rows 0, 1 and 2.
        out[at] = (float) (vectors[column] * sigma);
        out[at + 1] = (float) (vectors[3 + column] * sigma);
        out[at + 2] = (float) (vectors[6 + column] * sigma);
    }

    private static float degenerate(float[] out) {
        // Clears both axis records so callers can detect the zero case from the return value of 0.
        for (var i = 0; i < AXES_LENGTH; i++) out[i] = 0f;
        return 0f;
    }

}
