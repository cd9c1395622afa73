package pribevo.ots.client.io;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import pribevo.ots.platform.Platform;

/**
 * {@code <game dir>/ots/objects}, the library of saved objects ({@code .ots} files).
 */
public final class ObjectsFolder {

    private ObjectsFolder() {
    }

    public static Path folder() {
        return Platform.get().gameDir().resolve("ots").resolve("objects");
    }

    public static Path resolve(String fileName) {
        return folder().resolve(fileName);
    }

    /**
     * A regular {@code .ots} file inside the folder; a name that climbs out with {@code ..} is refused.
     */
    public static boolean isValidObjectPath(Path path) {
        return path.normalize().startsWith(folder().normalize()) && path.toString().endsWith(".ots")
                && Files.isRegularFile(path);
    }

    /**
     * Writes a new file named after the object and returns its name; an existing file is never overwritten, the
     * name takes a number instead ({@code Chair.ots}, {@code Chair (2).ots}).
     */
    public static String write(String name, String json) throws IOException {
        Files.createDirectories(folder());
        // Letters, digits, spaces and a few marks only, so no name reaches a separator or a "..".
        String base = name.replaceAll("[^\\p{L}\\p{N} _()-]", "_").strip();
        if (base.isEmpty()) base = "Object";
        for (int n = 1; ; n++) {
            String fileName = n == 1 ? base + ".ots" : base + " (" + n + ").ots";
            try {
                // CREATE_NEW fails on an existing file, so a name taken meanwhile is not overwritten either.
                Files.writeString(resolve(fileName), json, StandardOpenOption.CREATE_NEW);
                return fileName;
            } catch (FileAlreadyExistsException taken) {
                // try the next number
            }
        }
    }
}
