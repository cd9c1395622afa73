package pribevo.ots.client.scene;

import java.util.Locale;

/**
 * Derives a readable default display name from an imported file's path. Plain names,
 * {@code a/b/c} paths and hashed suffixes are reduced to a short, recognizable title.
 */
public final class ObjectNames {

    /** Word cap for derived names. */
    private static final int MAX_WORDS = 5;
    /** Character cap for derived names, applied while collecting up to {@link #MAX_WORDS} words. */
    private static final int MAX_CHARACTERS = 32;

    private ObjectNames() {
    }

    /**
     * Returns a display name derived from the given file name: the file extension and any leading
     * folder components are dropped, a trailing hash token is stripped, separators are normalized
     * to spaces, and the result is capped at {@link #MAX_WORDS} words and {@link #MAX_CHARACTERS}
     * characters and capitalized. Falls back to the raw file name (extension stripped) if nothing
     * usable remains.
     */
    public static String displayName(String fileName) {
        String name = stripExtension(fileName);
        name = stripLeadingFolders(name);
        // Must run before the separator replacement below, because the hash is found by its '-'
        // separator.
        name = stripTrailingHash(name);
        name = name.replace('_', ' ').replace('-', ' ').trim();
        if (name.isEmpty()) {
            // The fallback keeps folders, separators and case as given, and it is not capped.
            return stripExtension(fileName);
        }
        return capitalise(shorten(name));
    }

    /** Caps a derived name to {@link #MAX_WORDS} words / {@link #MAX_CHARACTERS} chars. */
    private static String shorten(String name) {
        String[] words = name.split("\\s+");
        StringBuilder shortened = new StringBuilder();
        for (int i = 0; i < Math.min(words.length, MAX_WORDS); i++) {
            // The +1 counts the joining space after the first word. Words stop at the first one
            // that would push past the cap, and later shorter words are not tried.
            if (shortened.length() + (shortened.isEmpty() ? 0 : 1) + words[i].length() > MAX_CHARACTERS) {
                break;
            }
            if (!shortened.isEmpty()) shortened.append(' ');
            shortened.append(words[i]);
        }
        if (shortened.isEmpty()) {
            // A single word longer than the character cap cannot be broken cleanly, so hard-cut it.
            return name.substring(0, Math.min(name.length(), MAX_CHARACTERS));
        }
        return shortened.toString();
    }

    /** Drops the trailing {@code .ext} if present and not at the start of the name. */
    private static String stripExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // dot > 0 leaves a leading-dot name such as ".hidden" whole.
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /** Keeps only the final path component of a slash-separated source path. */
    private static String stripLeadingFolders(String name) {
        int slash = name.lastIndexOf('/');
        return slash >= 0 ? name.substring(slash + 1) : name;
    }

    /**
     * Removes a trailing {@code -<hash>} token when it looks like a hash suffix: a run of at least
     * 6 hex digits. Short real words such as {@code my-model} are left intact.
     */
    private static String stripTrailingHash(String name) {
        int dash = name.lastIndexOf('-');
        // A dash at the start or end has nothing on one side, so there is nothing to strip.
        if (dash <= 0 || dash == name.length() - 1) {
            return name;
        }
        String tail = name.substring(dash + 1);
        // Any tail of 6 or more hex characters counts, so "chair-3fa9c2e1" becomes "chair", and so
        // does an all-a-to-f word such as "facade".
        boolean hex = tail.length() >= 6 && tail.chars().allMatch(ObjectNames::isHexDigit);
        return hex ? name.substring(0, dash) : name;
    }

    private static boolean isHexDigit(int c) {
        return Character.digit(c, 16) >= 0;
    }

    private static String capitalise(String name) {
        // name is never empty here: displayName returns early on empty, and shorten always keeps
        // at least one non-empty word or the non-empty start of the name.
        return name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
    }
}
