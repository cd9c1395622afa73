package pribevo.ots.core.mesh;

import pribevo.ots.core.common.ColorLinear;

/**
 * A per-channel summed-area table over one MeshTexture, in linear colour, for averaging the texture
 * over a footprint at a cost independent of the footprint's size.
 */
public final class TextureSat
{
    /**
     * Each entry holds the inclusive sum over all texels at or above and left of it, kept in
     * double to limit rounding.
     */
    private final double[] sumR;
    private final double[] sumG;
    private final double[] sumB;
    private final int width;
    private final int height;
    private final TextureWrapping wrapS;
    private final TextureWrapping wrapT;

    public TextureSat(MeshTexture texture)
    {
        this.width = texture.width;
        this.height = texture.height;
        this.wrapS = texture.wrapS;
        this.wrapT = texture.wrapT;

        int count = width * height;

        this.sumR = new double[count];
        this.sumG = new double[count];
        this.sumB = new double[count];

        byte[] data = texture.data;

        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                int idx = 4 * (width * y + x);

                // Texels past the end of a short data array count as black.
                double r = idx < data.length ? ColorLinear.decodeByte(data[idx]) : 0;
                double g = idx + 1 < data.length ? ColorLinear.decodeByte(data[idx + 1]) : 0;
                double b = idx + 2 < data.length ? ColorLinear.decodeByte(data[idx + 2]) : 0;

                int here = y * width + x;
                int above = y > 0 ? (y - 1) * width + x : -1;
                int left = x > 0 ? y * width + (x - 1) : -1;
                int diag = x > 0 && y > 0 ? (y - 1) * width + (x - 1) : -1;

                // Texels 1,2 over 3,4 give sums 1,3 over 4,10. The diagonal is subtracted because
                // both above and left already include it.
                sumR[here] = r + (above >= 0 ? sumR[above] : 0) + (left >= 0 ? sumR[left] : 0) - (diag >= 0 ? sumR[diag] : 0);
                sumG[here] = g + (above >= 0 ? sumG[above] : 0) + (left >= 0 ? sumG[left] : 0) - (diag >= 0 ? sumG[diag] : 0);
                sumB[here] = b + (above >= 0 ? sumB[above] : 0) + (left >= 0 ? sumB[left] : 0) - (diag >= 0 ? sumB[diag] : 0);
            }
        }
    }

    /**
     * The mean colour inside the footprint centred at (u, v) with the half-extents halfDu and halfDv, in
     * UV units. The work does not grow with the footprint. Wrapping follows this texture's own wrap
     * modes: under repeat a foot that pushes past the seam counts the texels on the other side, under
     * clamp the foot is cut to the image.
     */
    public int sampleArea(float u, float v, float halfDu, float halfDv)
    {
        if (width == 0 || height == 0)
        {
            return 0;
        }

        // Ranges are in texel units, so the half-extents are scaled by the texture size first.
        float halfPw = halfDu * width;
        float halfPh = halfDv * height;
        float uc = applyWrap(u, wrapS);
        float vc = applyWrap(v, wrapT);
        int[][] xRanges = pixelRanges(uc * width, halfPw, width, wrapS);
        int[][] yRanges = pixelRanges(vc * height, halfPh, height, wrapT);

        double totalR = 0, totalG = 0, totalB = 0;
        long totalCount = 0;

        for (int[] xRange : xRanges)
        {
            for (int[] yRange : yRanges)
            {
                double[] sum = rectQuery(xRange[0], yRange[0], xRange[1], yRange[1]);
                // The product is taken in long so a large footprint can't overflow int.
                long count = (long) (xRange[1] - xRange[0] + 1) * (yRange[1] - yRange[0] + 1);

                totalR += sum[0];
                totalG += sum[1];
                totalB += sum[2];
                totalCount += count;
            }
        }

        if (totalCount == 0)
        {
            return 0;
        }

        return ColorLinear.pack(
                (float) (totalR / totalCount),
                (float) (totalG / totalCount),
                (float) (totalB / totalCount)
        );
    }

    /**
     * Corners are inclusive and must lie in the image. In the 2x2 example above, the single texel
     * (1,1) is 10 - 4 - 3 + 1 = 4.
     */
    private double[] rectQuery(int x1, int y1, int x2, int y2)
    {
        int br = y2 * width + x2;
        double brR = sumR[br], brG = sumG[br], brB = sumB[br];
        double blR = 0, blG = 0, blB = 0;

        if (x1 > 0)
        {
            int bl = y2 * width + (x1 - 1);
            blR = sumR[bl];
            blG = sumG[bl];
            blB = sumB[bl];
        }

        double trR = 0, trG = 0, trB = 0;

        if (y1 > 0)
        {
            int tr = (y1 - 1) * width + x2;
            trR = sumR[tr];
            trG = sumG[tr];
            trB = sumB[tr];
        }

        double tlR = 0, tlG = 0, tlB = 0;

        if (x1 > 0 && y1 > 0)
        {
            int tl = (y1 - 1) * width + (x1 - 1);
            tlR = sumR[tl];
            tlG = sumG[tl];
            tlB = sumB[tl];
        }

        return new double[]{
                brR - blR - trR + tlR,
                brG - blG - trG + tlG,
                brB - blB - trB + tlB
        };
    }

    private static float applyWrap(float t, TextureWrapping wrap)
    {
        return wrap == TextureWrapping.CLAMP ? Math.clamp(t, 0.0f, 1.0f) : t - (float) Math.floor(t);
    }

    /**
     * The texel intervals under the footprint [px - halfP, px + halfP] along one axis: one range, two
     * under repeat wrap when the foot hangs off the seam, or the full range when the foot covers the
     * whole texture.
     */
    private static int[][] pixelRanges(float px, float halfP, int size, TextureWrapping wrap)
    {
        int lo = (int) Math.floor(px - halfP);
        // The max keeps at least one texel under a zero-width foot: px = 2.0 with halfP = 0 gives
        // lo = hi = 2.
        int hi = Math.max((int) Math.ceil(px + halfP) - 1, lo);

        if (wrap == TextureWrapping.CLAMP)
        {
            // Clamp wrap: the foot is cut to the image
            int x1 = Math.clamp(lo, 0, size - 1);
            int x2 = Math.clamp(hi, 0, size - 1);

            return new int[][]{{x1, x2}};
        }

        // A span of size - 1 or more already covers every texel once, so the full range is
        // returned rather than counting any texel twice.
        int span = Math.min(hi - lo, size - 1);

        if (span >= size - 1)
        {
            return new int[][]{{0, size - 1}};
        }

        int loMod = Math.floorMod(lo, size);
        int hiMod = loMod + span;

        // For example, size 8, px 0.5 and halfP 1 give lo -1, span 2 and loMod 7, so the ranges
        // are {7,7} and {0,1}.
        if (hiMod < size)
        {
            return new int[][]{{loMod, hiMod}};
        }

        // The foot strokes past the seam and comes back around on the left
        return new int[][]{{loMod, size - 1}, {0, hiMod - size}};
    }
}
