// Stands in for the game: the client's connection to a server. The stand-in server runs in the same
// process, so the connection knows the player the server sees for this client.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ClientPacketListener {

    private final Player serverSidePlayer;

    public ClientPacketListener(Player serverSidePlayer) {
        this.serverSidePlayer = serverSidePlayer;
    }

    /** A channel is open when a handler is registered for the type on the server side. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return PayloadRegistrar.handlesOnServer(type);
    }

    public void send(CustomPacketPayload payload) {
        PayloadRegistrar.deliverToServer(payload, serverSidePlayer);
    }
}
