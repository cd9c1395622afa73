package pribevo.ots.core.voxel.interior;

/** How interior analysis treats holes in the shell of a model. */
public enum HoleHandling {
    /** Any gap in the shell opens the interior to the outside. */
    STRICT,
    /** Gaps up to {@code radius} voxels wide are treated as closed. */
    TOLERANT,
    /** Holes in the shell are filled in with voxels. */
    PATCH;

    /** Display name. */
    public String label() {
        // An exhaustive switch expression over the enum, so adding a constant without a label here
        // fails to compile.
        return switch (this) {
            case STRICT -> "Strict";
            case TOLERANT -> "Tolerant";
            case PATCH -> "Patch holes";
        };
    }
}
