/*
 * Bridges the shared client platform interface onto NeoForge events and client networking. Most
 * hooks register a listener on the game event bus straight away. Key mappings and reload callbacks
 * are different: they are queued in static lists and handed over only when the mod-bus
 * registration events that bootstrap subscribes to fire. Anything queued after those events have
 * fired is never registered, so callers must register during client init.
 */
package pribevo.ots.neoforge.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import pribevo.ots.client.platform.OtsClientPlatform;
import pribevo.ots.client.platform.OtsCommandSource;
import pribevo.ots.client.platform.OtsCommandTree;
import pribevo.ots.client.platform.OtsLevelRenderContext;
import pribevo.ots.client.platform.OtsSubmitContext;
import pribevo.ots.neoforge.NeoForgePlatform;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

/** NeoForge implementation of {@link OtsClientPlatform}. */
public final class NeoForgeClientPlatform implements OtsClientPlatform {

    /**
     * Filled by registerKeyMapping and read once per RegisterKeyMappingsEvent; the list is never
     * cleared.
     */
    private static final List<KeyMapping> KEY_MAPPINGS = new ArrayList<>();
    /**
     * Filled by onResourceReload; each entry becomes its own reload listener when
     * AddClientReloadListenersEvent fires.
     */
    private static final List<Runnable> RELOAD_LISTENERS = new ArrayList<>();
    /**
     * Shared across all event firings and never reset, so listener ids stay distinct even if the
     * event fires more than once.
     */
    private static final AtomicInteger RELOAD_LISTENER_COUNTER = new AtomicInteger();

    /**
     * Hooks the mod-bus client events OTS needs - key-mapping and reload-listener
     * registration.
     */
    static void bootstrap(IEventBus modBus) {
        modBus.addListener(NeoForgeClientPlatform::onRegisterKeyMappings);
        modBus.addListener(NeoForgeClientPlatform::onAddReloadListeners);
    }

    private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        for (KeyMapping mapping : KEY_MAPPINGS) {
            event.register(mapping);
        }
    }

    private static void onAddReloadListeners(AddClientReloadListenersEvent event) {
        for (Runnable onReload : RELOAD_LISTENERS) {
            // Each callback gets a sequential id such as ots:resource_reload_0, then
            // ots:resource_reload_1, so listeners never share an id.
            Identifier id = Identifier.fromNamespaceAndPath("ots", "resource_reload_" + RELOAD_LISTENER_COUNTER.getAndIncrement());
            event.addListener(id, new InvalidatingReloadListener(onReload));
        }
    }

    @Override
    public void onClientTickEnd(Consumer<Minecraft> listener) {
        // Runs after every client tick, and always passes the Minecraft singleton rather than
        // anything taken from the event.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> listener.accept(Minecraft.getInstance()));
    }

    @Override
    public void onClientStarted(Consumer<Minecraft> listener) {
        // An anonymous class is used instead of a lambda because the one-shot flag needs mutable
        // per-listener state.
        NeoForge.EVENT_BUS.addListener(new Consumer<ClientTickEvent.Post>() {
            private boolean fired;

            @Override
            public void accept(ClientTickEvent.Post event) {
                // Only the first post-tick fires the callback; the listener stays subscribed but
                // does nothing on later ticks.
                if (!fired) {
                    fired = true;
                    listener.accept(Minecraft.getInstance());
                }
            }
        });
    }

    @Override
    public void onClientStopping(Consumer<Minecraft> listener) {
        // Runs as a JVM shutdown hook on its own thread rather than on the client thread, and only
        // when the process exits.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> listener.accept(Minecraft.getInstance()),
                "OtsClientStopping"));
    }

    @Override
    public void onClientDisconnect(Runnable listener) {
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> listener.run());
    }

    @Override
    public void onCollectSubmits(Consumer<OtsSubmitContext> listener) {
        // The record is rebuilt on every event, so listeners should not keep the context beyond
        // the call.
        NeoForge.EVENT_BUS.addListener((SubmitCustomGeometryEvent event) -> listener.accept(new OtsSubmitContext(
                event.getPoseStack(),
                event.getSubmitNodeCollector(),
                event.getLevelRenderState().cameraRenderState)));
    }

    @Override
    public void onAfterTranslucentRender(Consumer<OtsLevelRenderContext> listener) {
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent.AfterTranslucentBlocks event) -> listener.accept(new OtsLevelRenderContext(
                event.getPoseStack(),
                event.getLevelRenderState().cameraRenderState)));
    }

    @Override
    public void onHudRender(Consumer<GuiGraphicsExtractor> listener) {
        NeoForge.EVENT_BUS.addListener((RenderGuiEvent.Post event) -> listener.accept(event.getGuiGraphics()));
    }

    @Override
    public void onResourceReload(Runnable listener) {
        // Only queued here; it takes effect at the next AddClientReloadListenersEvent.
        RELOAD_LISTENERS.add(listener);
    }

    @Override
    public KeyMapping registerKeyMapping(KeyMapping mapping) {
        KEY_MAPPINGS.add(mapping);
        // The same instance is returned so callers can keep it and poll it after registration.
        return mapping;
    }

    @Override
    public void registerDevCommand(String name, Consumer<OtsCommandSource> action) {
        // Every RegisterClientCommandsEvent re-registers the literal, so the command survives
        // dispatcher rebuilds.
        NeoForge.EVENT_BUS.addListener((RegisterClientCommandsEvent event) -> event.getDispatcher()
                .register(Commands.<CommandSourceStack>literal(name)
                        .executes(context -> {
                            action.accept(commandSource(context.getSource()));
                            // Returning 1 reports a single successful execution to Brigadier.
                            return 1;
                        })));
    }

    @Override
    public void registerClientCommand(OtsCommandTree tree) {
        NeoForge.EVENT_BUS.addListener((RegisterClientCommandsEvent event) -> event.getDispatcher()
                .register(tree.build(NeoForgeClientPlatform::commandSource)));
    }

    private static OtsCommandSource commandSource(final CommandSourceStack source) {
        return new OtsCommandSource() {
            @Override
            public void sendFeedback(Component message) {
                // sendSuccess takes a supplier, so the already-built message is wrapped in a
                // lambda.
                source.sendSuccess(() -> message, false);
            }

            @Override
            public void sendError(Component message) {
                source.sendFailure(message);
            }
        };
    }

    @Override
    public <T extends CustomPacketPayload> void setClientboundHandler(CustomPacketPayload.Type<T> type,
            Consumer<T> handler) {
        // Writes into the map owned by the common platform class, which the common payload
        // receiver reads.
        NeoForgePlatform.CLIENTBOUND_HANDLERS.put(type, handler);
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        ClientPacketDistributor.sendToServer(payload);
    }

    @Override
    public boolean canSendToServer(CustomPacketPayload.Type<?> type) {
        // The connection is null when the client is not connected to a server, so the check
        // short-circuits before hasChannel.
        return Minecraft.getInstance().getConnection() != null
                && Minecraft.getInstance().getConnection().hasChannel(type);
    }

    /**
     * Has no preparation work and runs its callback in the apply step.
     */
    private static final class InvalidatingReloadListener extends SimplePreparableReloadListener<Void> {
        private final Runnable onReload;

        private InvalidatingReloadListener(Runnable onReload) {
            this.onReload = onReload;
        }

        @Override
        protected Void prepare(ResourceManager resourceManager, ProfilerFiller profiler) {
            // Nothing is loaded off-thread, so the prepared value is always null and apply ignores
            // it.
            return null;
        }

        @Override
        protected void apply(Void nothing, ResourceManager resourceManager, ProfilerFiller profiler) {
            onReload.run();
        }
    }
}
