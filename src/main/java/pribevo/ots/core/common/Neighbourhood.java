package pribevo.ots.core.common;

/**
 * The neighbour relays a voxel links to, one bit each.
 */
public final class Neighbourhood {

    public enum Calculations { NONE, CARDINAL }

    /**
     * A step to one neighbour; bit is its index in RELAYS.
     */
    public record Relay(int bit, int dx, int dy, int dz) {

        public Relay inverse() {
            // Relays come in opposite pairs, +axis at an even bit and -axis right after it.
            return RELAYS[bit ^ 1];
        }
    }

    /**
     * Face bits in order +X, -X, +Y, -Y, +Z, -Z.
     */
    public static final Relay[] RELAYS = {
            new Relay(0, 1, 0, 0),
            new Relay(1, -1, 0, 0),
            new Relay(2, 0, 1, 0),
            new Relay(3, 0, -1, 0),
            new Relay(4, 0, 0, 1),
            new Relay(5, 0, 0, -1),
    };

    public static final int BIT_COUNT = RELAYS.length;
    public static final long NEIGHBOUR_MASK = (1L << BIT_COUNT) - 1;

    private Neighbourhood() {
    }

    public static int relayCountFor(Calculations calculations) {
        return switch (calculations) {
            case NONE -> 0;
            case CARDINAL -> RELAYS.length;
        };
    }

}
