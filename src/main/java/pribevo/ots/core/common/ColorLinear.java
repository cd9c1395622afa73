package pribevo.ots.core.common;

/**
 * Conversions between sRGB bytes and linear light, where colours are mixed.
 */
public final class ColorLinear {

    private static final float[] DECODE = new float[256];

    static {
        for (var i = 0; i < DECODE.length; i++) DECODE[i] = toLinear(i / 255.0F);
    }

    private ColorLinear() {
    }

    public static float decodeByte(byte value) {
        return DECODE[value & 0xFF];
    }

    /**
     * Linear channels in 0..1 (clamped) to a packed sRGB colour.
     */
    public static int pack(float r, float g, float b) {
        return ColorRgb.pack(encode(r), encode(g), encode(b));
    }

    /**
     * Mixes two packed sRGB colours in linear light; t = 0 gives a, t = 1 gives b.
     */
    public static int lerp(int a, int b, float t) {
        return pack(
                mix(ColorRgb.red(a), ColorRgb.red(b), t),
                mix(ColorRgb.green(a), ColorRgb.green(b), t),
                mix(ColorRgb.blue(a), ColorRgb.blue(b), t)
        );
    }

    private static float mix(int a, int b, float t) {
        return DECODE[a] + (DECODE[b] - DECODE[a]) * t;
    }

    private static float toLinear(float s) {
        return s <= 0.04045F ? s / 12.92F : (float) Math.pow((s + 0.055F) / 1.055F, 2.4F);
    }

    private static int encode(float linear) {
        var l = Math.clamp(linear, 0.0F, 1.0F);
        var s = l <= 0.0031308F ? l * 12.92F : 1.055F * (float) Math.pow(l, 1.0F / 2.4F) - 0.055F;
        return Math.round(s * 255.0F);
    }

}
