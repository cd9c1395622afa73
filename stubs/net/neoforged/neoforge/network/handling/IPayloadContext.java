// Stands in for the NeoForge loader: the player a payload came from or went to, and the game thread.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {

    Player player();

    CompletableFuture<Void> enqueueWork(Runnable task);
}
