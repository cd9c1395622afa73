// Stands in for the game: the loaded resource packs, handed to reload listeners.
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
