// Stands in for the NeoForge loader: a client tick.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {

    /** At the end of the tick. */
    public static class Post extends ClientTickEvent {
    }
}
