/*
 * Drives NeoForgePlatform and NeoForgeClientPlatform through their event buses to check payload
 * registration and delivery. A serverbound type becomes sendable only if it was registered before
 * RegisterPayloadHandlersEvent, and its handler takes messages only from server players.
 * Clientbound messages reach only the handler set for their type, disconnect listeners hear only
 * server players, and modVersion reads a dotted version number.
 */
package pribevo.ots.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import pribevo.ots.neoforge.client.NeoForgeClientPlatform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

class NeoForgePlatformTest {

    /**
     * The payload carries its own type, so one record serves every type the tests make.
     */
    record Msg(Type<Msg> type, String text) implements CustomPacketPayload {
    }

    /**
     * Anonymous codec that overrides nothing, passed wherever a registration asks for one.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, Msg> CODEC = new StreamCodec<>() {
    };
    private final NeoForgePlatform platform = new NeoForgePlatform();
    private final NeoForgeClientPlatform client = new NeoForgeClientPlatform();

    private static CustomPacketPayload.Type<Msg> type(String path) {
        // Each path becomes a distinct type under the ots_test namespace.
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("ots_test", path));
    }

    private static void firePayloadEvent() {
        // A fresh mod bus per call; bootstrap hooks the platform onto it, and posting the event
        // hands over the registrations made before it.
        IEventBus modBus = BusBuilder.builder().build();
        NeoForgePlatform.bootstrap(modBus);
        modBus.post(new RegisterPayloadHandlersEvent());
    }

    @Test
    void serverboundPayloadReachesItsHandlerFromServerPlayersAfterTheEvent() {
        var type = type("to_server");
        var late = type("late");
        List<String> received = new ArrayList<>();
        platform.registerServerbound(type, CODEC, (msg, player) -> received.add(msg.text()));
        Minecraft.getInstance().connection = new ClientPacketListener(new ServerPlayer());
        // The registered type cannot be sent yet.
        assertFalse(client.canSendToServer(type));

        firePayloadEvent();
        // Registered after the event, so this type is not sendable.
        platform.registerServerbound(late, CODEC, (msg, player) -> received.add(msg.text()));
        assertTrue(client.canSendToServer(type));
        assertFalse(client.canSendToServer(late));

        client.sendToServer(new Msg(type, "from server player"));
        // A connection whose player is a plain Player, not a ServerPlayer; its message must not
        // reach the handler.
        Minecraft.getInstance().connection = new ClientPacketListener(new Player() {
        });
        client.sendToServer(new Msg(type, "from another player"));
        // Clears the shared client connection so later tests start without one.
        Minecraft.getInstance().connection = null;
        assertEquals(List.of("from server player"), received);
    }

    @Test
    void clientboundPayloadGoesToTheHandlerOfItsType() {
        var handled = type("handled");
        var unhandled = type("unhandled");
        platform.registerClientbound(handled, CODEC);
        platform.registerClientbound(unhandled, CODEC);
        firePayloadEvent();
        List<String> received = new ArrayList<>();
        client.setClientboundHandler(handled, msg -> received.add(msg.text()));

        platform.sendToPlayer(new ServerPlayer(), new Msg(handled, "hello"));
        // No client handler is set for this type, so the message is dropped.
        platform.sendToPlayer(new ServerPlayer(), new Msg(unhandled, "dropped"));
        assertEquals(List.of("hello"), received);
    }

    @Test
    void disconnectListenersSeeOnlyServerPlayers() {
        List<ServerPlayer> left = new ArrayList<>();
        platform.onServerPlayerDisconnect(left::add);
        ServerPlayer serverPlayer = new ServerPlayer();
        // An ordinary Player logging out is ignored; only the ServerPlayer reaches the listener.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(new Player() {
        }));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(serverPlayer));
        assertEquals(List.of(serverPlayer), left);
    }

    @Test
    void modVersionComesFromTheFilteredModsToml() {
        // The version must start with three dot-separated numbers; on failure the message shows
        // the actual value.
        assertTrue(platform.modVersion().matches("\\d+\\.\\d+\\.\\d+.*"), platform.modVersion());
    }
}
