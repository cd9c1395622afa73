package pribevo.ots.core.mask;

/**
 * An immutable polygon in clip space: a single closed ring of vertices, with its bounding box.
 */
public record MaskPolygon(float[] points, float minX, float minY, float maxX, float maxY)
{
    /**
     * @param points x and y interleaved, in clip space. Copied; callers are free to reuse and mutate
     *               their arrays.
     */
    public static MaskPolygon of(float[] points)
    {
        // Three pairs is the fewest that enclose an area, and an odd length would leave an x
        // without its y.
        if (points.length < 6 || points.length % 2 != 0)
        {
            throw new IllegalArgumentException(
                    "A mask polygon needs at least three (x, y) pairs, got " + points.length + " floats.");
        }

        // Infinite seeds let the first vertex set every bound.
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;

        for (int i = 0; i < points.length; i += 2)
        {
            minX = Math.min(minX, points[i]);
            maxX = Math.max(maxX, points[i]);
            minY = Math.min(minY, points[i + 1]);
            maxY = Math.max(maxY, points[i + 1]);
        }

        // The clone keeps later writes to the caller's array from moving the ring away from its
        // stored bounds.
        return new MaskPolygon(points.clone(), minX, minY, maxX, maxY);
    }

    public int vertexCount()
    {
        return points.length / 2;
    }

    public float x(int vertex)
    {
        return points[vertex * 2];
    }

    public float y(int vertex)
    {
        return points[vertex * 2 + 1];
    }

    /**
     * Even-odd point-in-polygon, with an early out for points outside the bounding box.
     */
    public boolean contains(float x, float y)
    {
        // The bounds are inclusive, so a point on the box edge goes on to the full test.
        if (x < minX || x > maxX || y < minY || y > maxY)
        {
            return false;
        }

        boolean inside = false;
        int count = vertexCount();

        for (int v = 0, prev = count - 1; v < count; prev = v++)
        {
            // The strict > tests below count a vertex lying exactly on the line for only one of
            // its two edges.
            float currentY = y(v);
            float previousY = y(prev);

            // Does the edge cross the horizontal line through y?
            if (currentY > y != previousY > y)
            {
                // An edge that reaches here straddles y, so previousY differs from currentY and
                // the division is never by zero.
                float currentX = x(v);
                float previousX = x(prev);

                // If so, then at which x? Linear interpolation along the edge
                float cx = currentX + (y - currentY) / (previousY - currentY) * (previousX - currentX);

                if (x < cx)
                {
                    inside = !inside;
                }
            }
        }

        return inside;
    }

    /** Twice the signed area of the ring: positive for anticlockwise rings with y up. */
    public float doubleSignedArea()
    {
        // For the unit square (0,0),(1,0),(1,1),(0,1), only the edge from (1,1) to (0,1) adds
        // anything: (1-0)*(1+1) = 2.
        float sum = 0;
        int count = vertexCount();

        for (int v = 0, prev = count - 1; v < count; prev = v++)
        {
            sum += (x(prev) - x(v)) * (y(prev) + y(v));
        }

        return sum;
    }
}
