package pribevo.ots.neoforge;

import pribevo.ots.Ots;
import pribevo.ots.neoforge.client.OtsNeoForgeClient;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

/**
 * NeoForge entry point: sets up the platform, runs the shared init, and the client init on the client.
 */
@Mod("ots")
public final class OtsNeoForge {

    public OtsNeoForge(IEventBus modEventBus, Dist dist) {
        // Must run during construction so the listener is on the mod bus before payload
        // registration fires.
        NeoForgePlatform.bootstrap(modEventBus);
        Ots.initCommon();
        // Client-only setup runs only on the physical client.
        if (dist == Dist.CLIENT) {
            OtsNeoForgeClient.init(modEventBus);
        }
    }
}
