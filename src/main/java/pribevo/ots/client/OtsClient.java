package pribevo.ots.client;

import pribevo.ots.client.api.ClientEntitlements;
import pribevo.ots.client.atlas.RuntimeAtlasBuilder;
import pribevo.ots.client.platform.ClientPlatform;
import pribevo.ots.client.render.GhostRenderer;
import pribevo.ots.client.scene.OtsClientState;
import pribevo.ots.client.scene.SceneObjectPipeline;
import pribevo.ots.client.worker.OtsWorkers;

/**
 * Starts the client side: background work, the conversion pipeline, the ghosts and the command.
 */
public final class OtsClient {

    private OtsClient() {
    }

    public static void initClient() {
        OtsWorkers.init();
        SceneObjectPipeline.init();
        // New resource packs may bring new block textures.
        ClientPlatform.get().onResourceReload(RuntimeAtlasBuilder::invalidate);
        ClientPlatform.get().onClientStarted(client -> ClientEntitlements.refresh());
        ClientPlatform.get().onClientDisconnect(OtsClientState::reset);
        ClientPlatform.get().onCollectSubmits(GhostRenderer::submit);
        ClientPlatform.get().registerClientCommand(new OtsClientCommand());
    }
}
