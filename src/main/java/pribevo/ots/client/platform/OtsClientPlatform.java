/*
 * Lists the hooks the client code needs from its loader: listeners for ticks, start, stop,
 * disconnect, rendering, HUD and resource reloads, registration of key mappings and commands, and
 * custom payload networking. ClientPlatform finds the implementation through ServiceLoader, and
 * OtsClient registers its listeners here at start.
 */
package pribevo.ots.client.platform;

import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** What the client code needs from the mod loader, whichever loader that is. */
public interface OtsClientPlatform {

    void onClientTickEnd(Consumer<Minecraft> listener);

    void onClientStarted(Consumer<Minecraft> listener);

    void onClientStopping(Consumer<Minecraft> listener);

    void onClientDisconnect(Runnable listener);

    /**
     * The listener gets one OtsSubmitContext per frame; GhostRenderer.submit is registered here.
     */
    void onCollectSubmits(Consumer<OtsSubmitContext> listener);

    void onAfterTranslucentRender(Consumer<OtsLevelRenderContext> listener);

    void onHudRender(Consumer<GuiGraphicsExtractor> listener);

    /**
     * RuntimeAtlasBuilder.invalidate is registered here, so the atlas is rebuilt after a reload.
     */
    void onResourceReload(Runnable listener);

    KeyMapping registerKeyMapping(KeyMapping mapping);

    void registerDevCommand(String name, Consumer<OtsCommandSource> action);

    /**
     * The implementation supplies the function that turns its own source into an OtsCommandSource.
     */
    void registerClientCommand(OtsCommandTree tree);

    <T extends CustomPacketPayload> void setClientboundHandler(CustomPacketPayload.Type<T> type, Consumer<T> handler);

    void sendToServer(CustomPacketPayload payload);

    boolean canSendToServer(CustomPacketPayload.Type<?> type);
}
