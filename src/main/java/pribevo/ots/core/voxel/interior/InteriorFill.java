package pribevo.ots.core.voxel.interior;

/** How a filled cavity voxel colours itself. */
public enum InteriorFill {
    /** The colour of the nearest surface voxel. */
    NEAREST_SURFACE,
    /** An average colour. */
    AVERAGE,
    /** The fixed colour from the settings. */
    FIXED;

    /** Display name. */
    public String label() {
        // An exhaustive switch expression, so a new constant will not compile until it gets a
        // display name here.
        return switch (this) {
            case NEAREST_SURFACE -> "Nearest surface";
            case AVERAGE -> "Average";
            case FIXED -> "Fixed";
        };
    }
}
