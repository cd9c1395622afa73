// Stands in for the NeoForge loader: registers payload handlers, and, as its network registry,
// keeps them so that an arriving payload is handed to the handler of its type. The stand-in
// server runs in the same process and negotiates nothing, so versions and optional payloads
// change nothing here.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {

    private static final Map<CustomPacketPayload.Type<?>, IPayloadHandler<?>> SERVER_HANDLERS = new ConcurrentHashMap<>();
    private static final Map<CustomPacketPayload.Type<?>, IPayloadHandler<?>> CLIENT_HANDLERS = new ConcurrentHashMap<>();

    public PayloadRegistrar optional() {
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        SERVER_HANDLERS.put(type, handler);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        CLIENT_HANDLERS.put(type, handler);
        return this;
    }

    public static boolean handlesOnServer(CustomPacketPayload.Type<?> type) {
        return SERVER_HANDLERS.containsKey(type);
    }

    public static void deliverToServer(CustomPacketPayload payload, Player sender) {
        deliver(SERVER_HANDLERS, payload, sender);
    }

    /** In one process the receiving player stands for the client's own player. */
    public static void deliverToClient(CustomPacketPayload payload, Player receiver) {
        deliver(CLIENT_HANDLERS, payload, receiver);
    }

    @SuppressWarnings("unchecked")
    private static void deliver(Map<CustomPacketPayload.Type<?>, IPayloadHandler<?>> handlers,
                                CustomPacketPayload payload, Player player) {
        IPayloadHandler<CustomPacketPayload> handler = (IPayloadHandler<CustomPacketPayload>) handlers.get(payload.type());
        if (handler == null) {
            throw new IllegalStateException("No handler registered for payload " + payload.type().id());
        }
        handler.handle(payload, new Context(player));
    }

    /** The payload is handed over on the game thread already, so queued work runs at once. */
    private record Context(Player player) implements IPayloadContext {

        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}
