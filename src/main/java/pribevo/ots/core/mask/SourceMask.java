package pribevo.ots.core.mask;

import org.joml.Matrix4f;

/**
 * One mask attached to a source: a {@link MaskPolygon polygon} in clip space, the matrix that maps
 * the source's local space into clip space, how it combines with its siblings and whether it is on
 * at all.
 */
public record SourceMask(MaskPolygon polygon, Matrix4f localToClip, MaskOp op, boolean enabled)
{
    /**
     * Copies the matrix, so later changes to the caller's Matrix4f don't alter this mask.
     */
    public SourceMask
    {
        localToClip = new Matrix4f(localToClip);
    }

    public SourceMask withOp(MaskOp op)
    {
        return new SourceMask(polygon, localToClip, op, enabled);
    }

    public SourceMask withEnabled(boolean enabled)
    {
        return new SourceMask(polygon, localToClip, op, enabled);
    }

    /**
     * @param x source-local position.
     *
     * @return {@code false} for a point with a non-positive clip w, which has no projection.
     */
    public boolean contains(float x, float y, float z)
    {
        // JOML's mCR is column C, row R, so this is the fourth row of the product: the clip w.
        float w = localToClip.m03() * x + localToClip.m13() * y + localToClip.m23() * z + localToClip.m33();

        if (w <= 0)
        {
            return false;
        }

        float cx = localToClip.m00() * x + localToClip.m10() * y + localToClip.m20() * z + localToClip.m30();
        float cy = localToClip.m01() * x + localToClip.m11() * y + localToClip.m21() * z + localToClip.m31();

        // Divide by w before testing against the polygon.
        return polygon.contains(cx / w, cy / w);
    }
}
