// Stands in for the NeoForge loader: fired on the mod bus for mods to register their payloads.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {

    /** The stand-in network negotiates no versions. */
    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar();
    }
}
