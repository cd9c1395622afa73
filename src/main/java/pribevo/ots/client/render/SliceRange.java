package pribevo.ots.client.render;

import pribevo.ots.client.scene.SliceSettings;
import pribevo.ots.core.common.Neighbourhood;

/** The layers a slice preview draws, inclusive; an open side runs to the int limit. */
public record SliceRange(int minY, int maxY) {

    private static final long UP = 1L << Neighbourhood.RELAYS[2].bit();
    private static final long DOWN = 1L << Neighbourhood.RELAYS[3].bit();

    public static SliceRange from(SliceSettings settings) {
        int layer = settings.layer();
        return switch (settings.mode()) {
            case OFF -> new SliceRange(Integer.MIN_VALUE, Integer.MAX_VALUE);
            case LAYER_ONLY -> new SliceRange(layer, layer);
            case LAYER_AND_BELOW -> new SliceRange(Integer.MIN_VALUE, layer);
            case LAYER_AND_ABOVE -> new SliceRange(layer, Integer.MAX_VALUE);
        };
    }

    public boolean contains(int y) {
        return y >= minY && y <= maxY;
    }

    /**
     * The neighbours that hide a face. A neighbour past the cut is not drawn, so it no longer
     * hides the face towards it, and the cut shows a closed surface.
     */
    public long occludingNeighbours(long cardinalBits, int y) {
        long bits = cardinalBits;
        if (y == maxY) {
            bits &= ~UP;
        }
        if (y == minY) {
            bits &= ~DOWN;
        }
        return bits;
    }
}
