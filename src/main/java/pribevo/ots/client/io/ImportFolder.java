package pribevo.ots.client.io;

import java.nio.file.Files;
import java.nio.file.Path;

import pribevo.ots.platform.Platform;

/**
 * {@code <game dir>/ots/import}, where the player puts the files to import.
 */
public final class ImportFolder {

    private ImportFolder() {
    }

    public static Path folder() {
        return Platform.get().gameDir().resolve("ots").resolve("import");
    }

    public static Path resolve(String fileName) {
        return folder().resolve(fileName);
    }

    /**
     * A regular file inside the folder; a name that climbs out with {@code ..} is refused.
     */
    public static boolean isValidImportPath(Path path) {
        return path.normalize().startsWith(folder().normalize()) && Files.isRegularFile(path);
    }
}
