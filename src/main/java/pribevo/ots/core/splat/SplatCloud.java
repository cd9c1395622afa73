/*
 * Holds gaussian splats as three parallel flat arrays: 3 position floats, 6 covariance floats and
 * 4 colour bytes per gaussian. The constructor rejects arrays whose lengths disagree on that
 * count.
 */
package pribevo.ots.core.splat;

public record SplatCloud(float[] positions, float[] covariances, byte[] colours) {

    public SplatCloud(float[] positions, float[] covariances, byte[] colours) {
        if (positions.length % 3 != 0) {
            throw new IllegalArgumentException("Splat positions must be a flat xyz-triplet array.");
        }
        // Positions set the count; two gaussians, for instance, need lengths 6, 12 and 8.
        var count = positions.length / 3;
        if (covariances.length != count * 6 || colours.length != count * 4) {
            throw new IllegalArgumentException("Splat arrays must all describe the same number of gaussians.");
        }
        this.positions = positions;
        this.covariances = covariances;
        this.colours = colours;
    }

    public int count() {
        return positions.length / 3;
    }

    public boolean isEmpty() {
        return positions.length == 0;
    }

}
