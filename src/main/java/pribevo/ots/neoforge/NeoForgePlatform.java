/*
 * Adapts the shared platform interface to NeoForge: game and config directories, the development
 * flag, the mod version, server tick and logout hooks, and custom payload networking. The register
 * methods only queue lambdas in PAYLOAD_REGISTRATIONS. Once bootstrap has subscribed to the mod
 * bus, NeoForge's register-payloads event replays every queued lambda against one registrar under
 * the "ots" namespace, so payloads must be registered before that event fires. Clientbound
 * payloads are routed through CLIENTBOUND_HANDLERS by type when they arrive, so client code can
 * fill that map separately from registration.
 */
package pribevo.ots.neoforge;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import pribevo.ots.platform.OtsPlatform;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** NeoForge implementation of {@link OtsPlatform}. */
public final class NeoForgePlatform implements OtsPlatform {

    /** Payload handler registrations, replayed in the register-payloads event. */
    private static final List<Consumer<PayloadRegistrar>> PAYLOAD_REGISTRATIONS = new ArrayList<>();

    /** Client-side handlers for clientbound payloads, by payload type. */
    public static final Map<CustomPacketPayload.Type<?>, Consumer<? extends CustomPacketPayload>> CLIENTBOUND_HANDLERS = new ConcurrentHashMap<>();

    /**
     * The entry point calls this before the shared init, so the listener exists before any payload
     * registration is queued or replayed.
     */
    static void bootstrap(IEventBus modBus) {
        modBus.addListener(NeoForgePlatform::onRegisterPayloadHandlers);
    }

    private static void onRegisterPayloadHandlers(RegisterPayloadHandlersEvent event) {
        // The optional() registrar lets a connection go ahead when the other side has not
        // registered these payloads.
        PayloadRegistrar registrar = event.registrar("ots").optional();
        for (Consumer<PayloadRegistrar> registration : PAYLOAD_REGISTRATIONS) {
            registration.accept(registrar);
        }
    }

    @Override
    public Path gameDir() {
        return FMLPaths.GAMEDIR.get();
    }

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        // Development means any non-production launch, so the result is the inverse of the
        // production flag.
        return !FMLEnvironment.isProduction();
    }

    @Override
    public String modVersion() {
        // Falls back to "unknown" when no mod container with id "ots" is loaded.
        return ModList.get()
                .getModContainerById("ots")
                .map(mod -> mod.getModInfo().getVersion().toString())
                .orElse("unknown");
    }

    @Override
    public void onServerTickEnd(Consumer<MinecraftServer> listener) {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> listener.accept(event.getServer()));
    }

    @Override
    public void onServerPlayerDisconnect(Consumer<ServerPlayer> listener) {
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            // The logout event carries a general player, and only server-side players are passed
            // on to the listener.
            if (event.getEntity() instanceof ServerPlayer player) {
                listener.accept(player);
            }
        });
    }

    @Override
    public <T extends CustomPacketPayload> void registerServerbound(CustomPacketPayload.Type<T> type,
                                                                    StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                                    BiConsumer<T, ServerPlayer> handler) {
        PAYLOAD_REGISTRATIONS.add(registrar -> registrar.playToServer(type, codec, (payload, context) ->
                context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        handler.accept(payload, player);
                    }
                })));
    }

    @Override
    public <T extends CustomPacketPayload> void registerClientbound(CustomPacketPayload.Type<T> type,
                                                                    StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        PAYLOAD_REGISTRATIONS.add(registrar -> registrar.playToClient(type, codec, (payload, context) ->
                context.enqueueWork(() -> dispatchClientbound(type, payload))));
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void dispatchClientbound(CustomPacketPayload.Type<T> type, T payload) {
        // The cast holds only if each map entry's consumer accepts the payload class of its key;
        // the map's declared types do not enforce this.
        Consumer<T> handler = (Consumer<T>) CLIENTBOUND_HANDLERS.get(type);
        // A payload whose type has no handler in the map is silently discarded.
        if (handler != null) {
            handler.accept(payload);
        }
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }
}
