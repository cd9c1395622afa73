/*
 * Checks SourceMasks.includes and MaskedSource.bake with rectangular masks in an identity clip
 * space. The first enabled mask sets the starting state: inside only for ADD, everything outside
 * the shape for SUBTRACT. Each later enabled mask then adds or removes points in list order.
 * Baking keeps the vertices or splats that pass and renumbers triangle indices to match.
 */
package pribevo.ots.core.mask;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

import pribevo.ots.core.mesh.ColouredPrimitive;
import pribevo.ots.core.mesh.OtsMesh;
import pribevo.ots.core.splat.SplatCloud;

class SourceMasksTest
{
    // Identity into clip space: a point's x and y are its clip position.
    private static SourceMask mask(float x0, float x1, MaskOp op, boolean enabled)
    {
        // A rectangle from x0 to x1 with y from -1 to 1.
        return new SourceMask(MaskPolygon.of(new float[]{x0, -1, x1, -1, x1, 1, x0, 1}), new Matrix4f(), op, enabled);
    }

    /**
     * ADD_A covers x 0 to 2 and SUB_B covers x 1 to 3, so they overlap on x 1 to 2.
     */
    private static final SourceMask ADD_A = mask(0, 2, MaskOp.ADD, true);
    private static final SourceMask SUB_B = mask(1, 3, MaskOp.SUBTRACT, true);

    private static boolean[] kept(List<SourceMask> masks, float... xs)
    {
        boolean[] kept = new boolean[xs.length];

        for (int i = 0; i < xs.length; i++)
        {
            // Only x varies. y and z stay 0, inside the rectangles' y range.
            kept[i] = SourceMasks.includes(masks, xs[i], 0, 0);
        }

        return kept;
    }

    @Test
    void firstEnabledMaskSetsTheStart()
    {
        assertArrayEquals(new boolean[]{true, false}, kept(List.of(ADD_A), 0.5f, 4));
        assertArrayEquals(new boolean[]{false, true}, kept(List.of(SUB_B), 1.5f, 4));
    }

    @Test
    void laterMasksApplyInOrder()
    {
        // x = 1.5 is added by A and then removed by B, and x = 4 is outside A, which started as
        // add-only.
        assertArrayEquals(new boolean[]{true, false, false}, kept(List.of(ADD_A, SUB_B), 0.5f, 1.5f, 4));
        // B first, so points start included. 1.5 is removed and then re-added by A, 2.5 is
        // removed, and 4 is untouched.
        assertArrayEquals(new boolean[]{true, false, true}, kept(List.of(SUB_B, ADD_A), 1.5f, 2.5f, 4));
    }

    @Test
    void disabledMasksAreSkipped()
    {
        List<SourceMask> masks = List.of(ADD_A.withEnabled(false), SUB_B);

        // With A disabled, B becomes the first mask, so points outside B, such as x = 4, are kept.
        assertArrayEquals(new boolean[]{false, true}, kept(masks, 1.5f, 4));
        assertFalse(SourceMasks.isActive(List.of(ADD_A.withEnabled(false))));
    }

    @Test
    void bakingCompactsAndRemapsIndices()
    {
        OtsMesh mesh = new OtsMesh();
        // Four vertices: x = 9 lies outside ADD_A, and the rest at x 0, 1 and 0.5 are inside.
        float[] positions = {9, 0, 0, 0, 0, 0, 1, 0, 0, 0.5f, 0.5f, 0};
        float[] colours = {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3};
        // Triangles (0, 1, 2) and (3, 1, 2). The first uses the dropped vertex 0, so only the
        // second survives.
        mesh.addColouredPrimitive(new ColouredPrimitive(positions, new int[]{0, 1, 2, 3, 1, 2}, colours, false, 0));

        ColouredPrimitive baked = MaskedSource.bake(mesh, List.of(ADD_A)).primitivesColoured().get(0);

        assertArrayEquals(new float[]{0, 0, 0, 1, 0, 0, 0.5f, 0.5f, 0}, baked.positions());
        // Old vertices 1, 2, 3 become 0, 1, 2, so triangle (3, 1, 2) turns into (2, 0, 1).
        assertArrayEquals(new int[]{2, 0, 1}, baked.indices());
        assertArrayEquals(new float[]{1, 1, 1, 2, 2, 2, 3, 3, 3}, baked.colours());
    }

    @Test
    void splatsAreKeptByPosition()
    {
        // Two splats at x = 5 and x = 0.5, with four colour bytes each.
        SplatCloud cloud = new SplatCloud(new float[]{5, 0, 0, 0.5f, 0, 0}, new float[12], new byte[]{1, 1, 1, 1, 2, 2, 2, 2});

        SplatCloud baked = MaskedSource.bake(cloud, List.of(ADD_A));

        assertArrayEquals(new float[]{0.5f, 0, 0}, baked.positions());
        // Only the second splat is inside ADD_A, and its colour bytes stay with it.
        assertArrayEquals(new byte[]{2, 2, 2, 2}, baked.colours());
    }
}
