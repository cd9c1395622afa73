/*
 * Packs three channels into one int and reads each back; every channel is masked to its low byte,
 * so an out-of-range value cannot spill into its neighbour.
 */
package pribevo.ots.core.common;

/**
 * Packed 0xRRGGBB colours, one byte a channel.
 */
public final class ColorRgb {

    private ColorRgb() {
    }

    public static int pack(int r, int g, int b) {
        return (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF;
    }

    public static int red(int colour) {
        // Shift binds tighter than &, so this is (colour >> 16) & 0xFF, which also drops any bits
        // above red.
        return colour >> 16 & 0xFF;
    }

    public static int green(int colour) {
        return colour >> 8 & 0xFF;
    }

    public static int blue(int colour) {
        return colour & 0xFF;
    }

}
