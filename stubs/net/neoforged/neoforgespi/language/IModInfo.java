// Stands in for the NeoForge loader: what a mod's neoforge.mods.toml says about it.
package net.neoforged.neoforgespi.language;

public interface IModInfo {

    String getModId();

    /** The loader's version type prints as the version text; the stand-in gives that text. */
    String getVersion();
}
