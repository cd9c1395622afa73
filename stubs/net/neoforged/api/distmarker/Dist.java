// Stands in for the NeoForge loader: which side of the game this is.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
