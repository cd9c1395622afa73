// Stands in for the game: the one client instance.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientPacketListener;

public class Minecraft {

    private static final Minecraft INSTANCE = new Minecraft();

    /** The connection to a server, null when the client is not in a world; the host sets it. */
    public ClientPacketListener connection;

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }
}
