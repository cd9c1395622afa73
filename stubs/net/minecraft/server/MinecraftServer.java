// Stands in for the game: the server a server tick belongs to.
package net.minecraft.server;

public class MinecraftServer {
}
