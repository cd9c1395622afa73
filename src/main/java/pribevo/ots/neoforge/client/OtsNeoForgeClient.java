package pribevo.ots.neoforge.client;

import pribevo.ots.client.OtsClient;

import net.neoforged.bus.api.IEventBus;

/** NeoForge client entry point: wires client-only platform services, then the shared client init. */
public final class OtsNeoForgeClient {
    private OtsNeoForgeClient() {}

    /**
     * Hooks the mod-bus listeners first; they collect whatever is registered before their events
     * fire.
     */
    public static void init(IEventBus modEventBus) {
        NeoForgeClientPlatform.bootstrap(modEventBus);
        OtsClient.initClient();
    }
}
