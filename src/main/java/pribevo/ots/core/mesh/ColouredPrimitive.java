/*
 * Triangle positions, indices and per-vertex colours, or one solid colour.
 */
package pribevo.ots.core.mesh;

public record ColouredPrimitive(
        float[] positions,
        int[] indices,
        float[] colours,
        boolean isSolid,
        int solidColour
) {}
