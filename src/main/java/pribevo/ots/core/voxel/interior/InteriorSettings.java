package pribevo.ots.core.voxel.interior;

import pribevo.ots.core.common.ColorRgb;

/**
 * Settings for interior processing of a voxel model.
 *
 * @param holeHandling         how holes in the shell are treated
 * @param radius               hole size threshold in voxels, within {@link #MIN_RADIUS}..{@link #MAX_RADIUS}
 * @param fillInterior         whether to fill the interior found
 * @param fill                 how filled voxels colour themselves
 * @param fixedColour          packed RGB for {@link InteriorFill#FIXED}
 * @param modifiersApplyToAllVoxels modifiers also affect hidden voxels
 * @param removeHiddenVoxels   delete hidden voxels from the voxel model
 */
public record InteriorSettings(
        HoleHandling holeHandling,
        int radius,
        boolean fillInterior,
        InteriorFill fill,
        int fixedColour,
        boolean modifiersApplyToAllVoxels,
        boolean removeHiddenVoxels) {

    /** Smallest selectable radius. */
    public static final int MIN_RADIUS = 1;
    /** Largest selectable radius. */
    public static final int MAX_RADIUS = 3;

    /**
     * Strict handling at the smallest radius, no fill, hidden voxels left alone, and a mid grey
     * fixed colour of (128, 128, 128).
     */
    public static InteriorSettings defaults() {
        return new InteriorSettings(
                HoleHandling.STRICT, MIN_RADIUS, false, InteriorFill.NEAREST_SURFACE,
                ColorRgb.pack(128, 128, 128), false, false);
    }

    /** The analysis tolerance this configuration asks for (zero unless {@link HoleHandling#TOLERANT}). */
    public int toleranceRadius() {
        // The radius matters only for TOLERANT. STRICT and PATCH both analyse with zero tolerance,
        // so any gap opens the interior.
        return holeHandling == HoleHandling.TOLERANT ? radius : 0;
    }

    /** Whether this configuration asks for a {@link VoxelClosing patch}. */
    public boolean patchesHoles() {
        // PATCH is the only mode that returns true here. TOLERANT closes gaps during analysis and
        // does not add voxels.
        return holeHandling == HoleHandling.PATCH;
    }
}
