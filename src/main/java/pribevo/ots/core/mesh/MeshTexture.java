package pribevo.ots.core.mesh;

import pribevo.ots.core.common.ColorLinear;
import pribevo.ots.core.common.ColorRgb;

/**
 * MeshTexture is a decoded texture image: RGBA8 bytes and the way they're to be sampled.
 */
public final class MeshTexture
{
    /** Image width, in texels. */
    public final int width;

    /** Image height, in texels. */
    public final int height;

    /** width*height*4 bytes of interleaved RGBA8. */
    public final byte[] data;

    /** How to sample when the texture is minified. */
    public final TextureSampling filterMin;

    /** How to sample when the texture is magnified. */
    public final TextureSampling filterMag;

    /** How to move along U past 0 and 1. */
    public final TextureWrapping wrapS;

    /**
     * How to move along V past 0 and 1.
     */
    public final TextureWrapping wrapT;

    /**
     * Assemble it: width and height are texel dimensions, and data holds width*height*4 bytes of
     * interleaved RGBA8.
     */
    public MeshTexture(
            int width,
            int height,
            byte[] data,
            TextureSampling filterMin,
            TextureSampling filterMag,
            TextureWrapping wrapS,
            TextureWrapping wrapT
    ){
        this.width = width;
        this.height = height;
        this.data = data;
        this.filterMin = filterMin;
        this.filterMag = filterMag;
        this.wrapS = wrapS;
        this.wrapT = wrapT;
    }

    /**
     * Sample this texture at uv, after applying its wrap modes, with the given filter.
     */
    public int sample(float u, float v, TextureSampling filter)
    {
        // Repeat keeps the fractional part: 1.25 becomes 0.25, and -0.25 becomes 0.75.
        float uWrapped = wrapS == TextureWrapping.CLAMP ? clamp01(u) : u - (float) Math.floor(u);
        float vWrapped = wrapT == TextureWrapping.CLAMP ? clamp01(v) : v - (float) Math.floor(v);

        return filter == TextureSampling.NEAREST
                ? sampleNearest(uWrapped, vWrapped)
                : sampleLinear(uWrapped, vWrapped);
    }

    /**
     * Whether the footprint, given as half-extents in UV units, spans at least one texel on either axis.
     */
    public boolean isMinified(float halfDu, float halfDv)
    {
        // 2 * halfDu * width is the footprint's width in texels. halfDu = 0.125 on a 4-wide
        // texture gives exactly 1, which counts as minified.
        return 2 * halfDu * width >= 1 || 2 * halfDv * height >= 1;
    }

    /**
     * The filter for a footprint: filterMin when minified, filterMag otherwise.
     */
    public TextureSampling filterFor(float halfDu, float halfDv)
    {
        return isMinified(halfDu, halfDv) ? filterMin : filterMag;
    }

    private int sampleNearest(float u, float v)
    {
        return samplePixel(texelIndex(u, width), texelIndex(v, height));
    }

    private int sampleLinear(float u, float v)
    {
        // The 0.5 shift puts texel centres on whole numbers. For example, u = 0.5 with width 4
        // gives x = 1.5, an even blend of texels 1 and 2.
        float x = u * width - 0.5f;
        float y = v * height - 0.5f;

        int left = (int) Math.floor(x);
        int top = (int) Math.floor(y);

        float tX = x - left;
        float tY = y - top;

        // samplePixel clamps neighbours past the image, so the edge texel is reused whatever the
        // wrap mode.
        int ab = ColorLinear.lerp(samplePixel(left, top), samplePixel(left + 1, top), tX);
        int cd = ColorLinear.lerp(samplePixel(left, top + 1), samplePixel(left + 1, top + 1), tX);

        return ColorLinear.lerp(ab, cd, tY);
    }

    /**
     * The RGB of the texel at (x, y), clamped to the image; 0 for an empty image or a short data array.
     */
    private int samplePixel(int x, int y)
    {
        if (width == 0 || height == 0)
        {
            return 0;
        }

        int cX = Math.clamp(x, 0, width - 1);
        int cY = Math.clamp(y, 0, height - 1);

        int index = 4 * (width * cY + cX);

        // Alpha is not read; only the three colour bytes need to be present.
        if (index + 2 < data.length)
        {
            return ColorRgb.pack(
                    data[index] & 0xFF,
                    data[index + 1] & 0xFF,
                    data[index + 2] & 0xFF
            );
        }

        return 0;
    }

    private static float clamp01(float value)
    {
        return Math.clamp(value, 0.0f, 1.0f);
    }

    private static int texelIndex(float t, int size)
    {
        // The min keeps t = 1.0, reachable under clamp, on the last texel instead of one past it.
        return Math.min((int) (t * size), size - 1);
    }
}
