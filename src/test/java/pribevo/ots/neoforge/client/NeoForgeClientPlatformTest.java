/*
 * Checks how NeoForgeClientPlatform turns its own registration calls into NeoForge events. Key
 * mappings and resource-reload callbacks are handed over when their events fire on the mod bus.
 * Client-started fires once while tick-end fires every tick. Dev and client commands land in a
 * CommandDispatcher and report through the source's feedback and error channels.
 */
package pribevo.ots.neoforge.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import org.junit.jupiter.api.Test;

import pribevo.ots.client.platform.OtsCommandSource;
import pribevo.ots.client.platform.OtsCommandTree;

import net.minecraft.client.KeyMapping;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

class NeoForgeClientPlatformTest {

    private final NeoForgeClientPlatform client = new NeoForgeClientPlatform();

    @Test
    void keyMappingsAndReloadListenersGoOverWhenTheirEventsFire() {
        IEventBus modBus = BusBuilder.builder().build();
        // Bootstrap hooks the platform onto this new mod bus, which the events below are posted
        // to.
        NeoForgeClientPlatform.bootstrap(modBus);
        // Registered before RegisterKeyMappingsEvent, so it lands in the event's list; the one
        // registered after does not.
        KeyMapping early = client.registerKeyMapping(new KeyMapping("key.early"));
        AtomicInteger reloads = new AtomicInteger();
        client.onResourceReload(reloads::incrementAndGet);
        // Two callbacks counting into the same AtomicInteger.
        client.onResourceReload(reloads::incrementAndGet);

        List<KeyMapping> keys = new ArrayList<>();
        var first = new LinkedHashMap<Identifier, PreparableReloadListener>();
        modBus.post(new RegisterKeyMappingsEvent(keys));
        modBus.post(new AddClientReloadListenersEvent(first));
        KeyMapping late = client.registerKeyMapping(new KeyMapping("key.late"));
        assertTrue(keys.contains(early));
        assertFalse(keys.contains(late));

        // Each added listener runs with inline executors and its future is joined; the count
        // reaching 2 shows both callbacks ran.
        first.values().forEach(listener -> listener.reload(null, Runnable::run, Runnable::run).join());
        assertEquals(2, reloads.get());
        var second = new LinkedHashMap<Identifier, PreparableReloadListener>();
        modBus.post(new AddClientReloadListenersEvent(second));
        // A second reload event gets listeners under identifiers none of which the first one used.
        assertTrue(Collections.disjoint(first.keySet(), second.keySet()));
    }

    @Test
    void clientStartedFiresOnceOverManyTicks() {
        AtomicInteger started = new AtomicInteger();
        AtomicInteger ticks = new AtomicInteger();
        client.onClientStarted(minecraft -> started.incrementAndGet());
        client.onClientTickEnd(minecraft -> ticks.incrementAndGet());
        for (int i = 0; i < 5; i++) {
            // Over five end-of-tick events, client-started runs once and the tick callback five
            // times.
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
        assertEquals(1, started.get());
        assertEquals(5, ticks.get());
    }

    @Test
    void clientAndDevCommandsRunThroughTheDispatcher() throws CommandSyntaxException {
        // A dev command whose action sends feedback.
        client.registerDevCommand("ots_dev", source -> source.sendFeedback(Component.literal("dev ran")));
        client.registerClientCommand(new OtsCommandTree() {
            @Override
            public <S> LiteralArgumentBuilder<S> build(Function<S, OtsCommandSource> sources) {
                // The tree is built over the dispatcher's own source type S; sources maps each S
                // to an OtsCommandSource.
                return LiteralArgumentBuilder.<S>literal("ots_select").executes(context -> {
                    sources.apply(context.getSource()).sendError(Component.literal("No such object."));
                    // The command reports an error and returns 0; the test checks the message, not
                    // the result.
                    return 0;
                });
            }
        });
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        // Posting RegisterClientCommandsEvent puts both commands into this dispatcher.
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(dispatcher));

        List<String> feedback = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        // Feedback and errors go to separate lists, so each command's output is checked on its own
        // channel.
        var source = new CommandSourceStack(m -> feedback.add(m.getString()), m -> errors.add(m.getString()));
        dispatcher.execute("ots_dev", source);
        dispatcher.execute("ots_select", source);
        assertEquals(List.of("dev ran"), feedback);
        assertEquals(List.of("No such object."), errors);
    }
}
