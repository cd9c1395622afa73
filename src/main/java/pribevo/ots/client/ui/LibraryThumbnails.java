package pribevo.ots.client.ui;

/**
 * The hook through which the library drops a cached thumbnail tile after a new one is written. The
 * library browser that caches the tiles is not part of this code, so there is no cache to drop.
 */
public final class LibraryThumbnails {

    private LibraryThumbnails() {
    }

    public static void invalidate(String fileName) {
    }
}
