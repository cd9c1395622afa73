package pribevo.ots.net;

/**
 * How an object's blocks are pasted into the world.
 */
public enum PasteMode {
    REPLACE_ALL
}
