package pribevo.ots.client.scene;

import pribevo.ots.core.mesh.MeshBounds;

import net.minecraft.world.level.LevelHeightAccessor;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Keeps a {@link SceneObject} from being scaled past the world's height.
 */
public final class HeightLimitGuard {

    private HeightLimitGuard() {
    }

    /**
     * Reduces {@code object}'s scale if its rotated, scaled extent is taller than the world.
     * Scales down and never up. A no-op for objects with no source bounds or a non-positive height.
     */
    public static void clampToHeightLimit(SceneObject object, LevelHeightAccessor level) {
        MeshBounds bounds = object.sourceBounds();
        if (bounds == null) return;
        float scaledHeight = rotatedScaledHeight(bounds, object.rotation(), object.scale());
        int limit = level.getHeight();
        // Only shrinks: the factor limit / scaledHeight is below 1 whenever it is applied. For
        // example, a height of 512 against a limit of 384 multiplies the scale by 0.75.
        if (scaledHeight <= limit || scaledHeight <= 0) return;
        object.scale().mul(limit / scaledHeight);
    }

    /**
     * The vertical span of the object's bounding box under its rotation and scale. Every corner is
     * scaled and rotated and the extents are taken from those, so a rotated object is measured
     * correctly.
     */
    private static float rotatedScaledHeight(MeshBounds bounds, Quaternionf rotation, Vector3f scale) {
        // The infinite seeds mean the first corner sets both extremes.
        float minY = Float.POSITIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        for (Vector3f corner : bounds.corners()) {
            Vector3f world = corner.mul(scale);
            // Scale is applied before rotation, so a stretched axis that is tipped sideways is
            // measured by its rotated height.
            rotation.transform(world);
            minY = Math.min(minY, world.y);
            maxY = Math.max(maxY, world.y);
        }
        return maxY - minY;
    }
}
