// Stands in for the NeoForge loader: whether the game runs as a release install or a development run.
package net.neoforged.fml.loading;

import java.net.URL;

public final class FMLEnvironment {

    private FMLEnvironment() {
    }

    /** A release install loads mods from their jars; a development run from a classes folder. */
    public static boolean isProduction() {
        URL modsToml = FMLEnvironment.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        return modsToml != null && "jar".equals(modsToml.getProtocol());
    }
}
