package pribevo.ots.client.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import pribevo.ots.core.mesh.OtsMesh;
import pribevo.ots.core.splat.GltfImporter;
import pribevo.ots.core.splat.SplatCloud;
import pribevo.ots.core.splat.SplatImporter;

/**
 * A source file read from the import folder: a splat cloud or a mesh, whichever its ending names.
 */
public record SourceImport(SplatCloud splats, OtsMesh mesh) {

    public static SourceImport read(String fileName, Path path) throws IOException {
        String lower = fileName.toLowerCase(Locale.ROOT);
        try {
            if (lower.endsWith(".splat")) {
                return new SourceImport(SplatImporter.importSplat(Files.readAllBytes(path)), null);
            }
            if (lower.endsWith(".glb") || lower.endsWith(".gltf")) {
                return new SourceImport(null, GltfImporter.importGltf(path));
            }
        } catch (RuntimeException e) {
            // The readers report malformed content unchecked; callers handle only IOException.
            throw new IOException("'" + fileName + "' is not a valid source file: " + e.getMessage(), e);
        }
        throw new IOException("Unsupported file type: '" + fileName + "' (supported: .glb, .gltf, .splat).");
    }

    public boolean isSplat() {
        return splats != null;
    }
}
