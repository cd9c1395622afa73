package pribevo.ots.core.mask;

import java.util.List;

/**
 * The set of masks attached to a source, and what it means for a point.
 *
 * <p>The enabled masks are read in their order in the list: the first enabled mask sets the starting
 * state, thereafter a later {@link MaskOp Add} may re-admit a point and a later {@link MaskOp
 * Subtract} may take it back out. Disabled masks are skipped entirely.
 */
public final class SourceMasks
{
    private SourceMasks()
    {
    }

    /** @return whether the list can drop anything at all. An empty or fully-disabled list never can. */
    public static boolean isActive(List<SourceMask> masks)
    {
        for (int i = 0; i < masks.size(); i++)
        {
            if (masks.get(i).enabled())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Whether the point survives the masks. When no enabled mask exists, everything survives.
     */
    public static boolean includes(List<SourceMask> masks, float x, float y, float z)
    {
        // For example, [Add A, Subtract B] keeps points in A but not in B, while [Subtract B]
        // alone keeps everything outside B.
        boolean included = true;
        boolean decided = false;

        for (int i = 0; i < masks.size(); i++)
        {
            SourceMask mask = masks.get(i);

            // Disabled masks leave the state unchanged and never count as the first.
            if (!mask.enabled())
            {
                continue;
            }

            if (!decided)
            {
                // The first enabled mask sets the starting state:
                // Add starts from nothing, Subtract starts from everything
                decided = true;
                included = mask.op() == MaskOp.SUBTRACT;
            }

            boolean inside = mask.contains(x, y, z);

            // Add unions the inside into the result; Subtract removes it.
            included = mask.op() == MaskOp.ADD ? included || inside : included && !inside;
        }

        return included;
    }

    /**
     * Tests the triangle by its centroid, so it keeps the whole triangle or drops it whole.
     */
    public static boolean includesTriangle(List<SourceMask> masks, float[] positions, int i0, int i1, int i2)
    {
        // A triangle straddling a mask edge goes wholly with the side its centroid lands on.
        // Positions are xyz triples.
        return includes(
                masks,
                (positions[i0 * 3] + positions[i1 * 3] + positions[i2 * 3]) / 3,
                (positions[i0 * 3 + 1] + positions[i1 * 3 + 1] + positions[i2 * 3 + 1]) / 3,
                (positions[i0 * 3 + 2] + positions[i1 * 3 + 2] + positions[i2 * 3 + 2]) / 3
        );
    }
}
