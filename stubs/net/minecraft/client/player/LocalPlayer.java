// Stands in for the game: the player on this client. The host gives it where its chat goes and
// where it stands.
package net.minecraft.client.player;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends Player {

    private final Consumer<Component> chat;
    private final Vec3 position;

    public LocalPlayer(Consumer<Component> chat, Vec3 position) {
        this.chat = chat;
        this.position = position;
    }

    public void sendSystemMessage(Component message) {
        chat.accept(message);
    }

    public Vec3 position() {
        return position;
    }
}
