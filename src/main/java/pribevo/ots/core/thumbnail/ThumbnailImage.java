package pribevo.ots.core.thumbnail;

/**
 * A picture as ARGB pixels, row by row from the top left.
 */
public record ThumbnailImage(int width, int height, int[] argb) {

    /**
     * True when no pixel is opaque, so there is nothing worth saving.
     */
    public boolean isBlank() {
        for (var pixel : argb) {
            if (pixel >>> 24 == 0xFF) return false;
        }
        return true;
    }

}
