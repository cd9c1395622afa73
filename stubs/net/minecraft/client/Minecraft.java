// Stands in for the game: the one client instance.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.phys.HitResult;

public class Minecraft {

    private static final Minecraft INSTANCE = new Minecraft();

    /** The connection to a server, null when the client is not in a world; the host sets it. */
    public ClientPacketListener connection;
    /** The player, the world and what the crosshair is on; null outside a world. The host sets them. */
    public LocalPlayer player;
    public LevelHeightAccessor level;
    public HitResult hitResult;

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public ResourceManager getResourceManager() {
        return ResourceManager.CLASS_PATH;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }
}
