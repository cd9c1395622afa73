// Stands in for the NeoForge loader: the loaded mods, read from every META-INF/neoforge.mods.toml
// on the class path (the [[mods]] tables' modId and version).
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;

import net.neoforged.neoforgespi.language.IModInfo;

/**
 * Reads the mod list once, on class load, from every neoforge.mods.toml on the class path; get()
 * returns that single list, and a lookup gives the first mod whose id matches.
 */
public final class ModList {

    private static final ModList INSTANCE = new ModList(readMods());

    private final List<ModContainer> mods;

    private ModList(List<ModContainer> mods) {
        this.mods = mods;
    }

    public static ModList get() {
        return INSTANCE;
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return mods.stream().filter(mod -> mod.getModInfo().getModId().equals(modId)).findFirst();
    }

    private static List<ModContainer> readMods() {
        List<ModContainer> mods = new ArrayList<>();
        try {
            Enumeration<URL> files = ModList.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream()) {
                    readTables(new String(in.readAllBytes(), StandardCharsets.UTF_8), mods);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return mods;
    }

    private static void readTables(String toml, List<ModContainer> mods) {
        String modId = null;
        String version = null;
        boolean inMod = false;
        for (String raw : (toml + "\n[end]").split("\\R")) {
            String line = raw.strip();
            if (line.startsWith("[")) {
                if (inMod && modId != null) {
                    mods.add(new ModContainer(new ModInfo(modId, version)));
                }
                inMod = line.equals("[[mods]]");
                modId = null;
                version = null;
            } else if (inMod && line.contains("=") && !line.startsWith("#")) {
                String key = line.substring(0, line.indexOf('=')).strip();
                // A ${file.jarVersion} placeholder stays literal text here, where NeoForge fills
                // it from the jar's manifest.
                String value = line.substring(line.indexOf('=') + 1).strip().replace("\"", "");
                if (key.equals("modId")) {
                    modId = value;
                } else if (key.equals("version")) {
                    version = value;
                }
            }
        }
    }

    private record ModInfo(String modId, String version) implements IModInfo {

        @Override
        public String getModId() {
            return modId;
        }

        @Override
        public String getVersion() {
            return version;
        }
    }
}
