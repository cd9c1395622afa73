// Plays the host's part for the OTS mod, as Minecraft with NeoForge would: loads the mod on the
// stand-in game and loader, then reads what a player does from standard input.
//   /ots ...   a command line the player types
//   wait N     N seconds of client ticks (20 a second), each followed by one frame
//   look X Y Z puts that block under the crosshair
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import accountservice.AccountServiceStandIn;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import pribevo.ots.neoforge.OtsNeoForge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.LevelRenderState;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class OtsExample {

    /**
     * Registers the mod as a loader would, then reads commands from standard input until it ends;
     * args[0] names the game directory and defaults to "run".
     */
    public static void main(String[] args) throws Exception {
        // Set before any refresh, because ClientEntitlements reads ots.api.url each time it asks
        // for the tier.
        System.setProperty("ots.api.url", AccountServiceStandIn.start());
        FMLPaths.loadAbsolutePaths(Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath());
        Minecraft game = Minecraft.getInstance();
        // The player's messages go to chat, and its position is used as the camera in frame.
        game.player = new LocalPlayer(OtsExample::chat, new Vec3(0.5D, 64.0D, 0.5D));
        game.level = () -> 384;

        var modBus = BusBuilder.builder().build();
        // Building the mod registers its listeners on modBus, so it must come before the posts
        // below.
        new OtsNeoForge(modBus, Dist.CLIENT);
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterKeyMappingsEvent(new ArrayList<>()));
        // A LinkedHashMap keeps the listeners in the order they were added, so they reload in that
        // order.
        Map<Identifier, PreparableReloadListener> reloadListeners = new LinkedHashMap<>();
        modBus.post(new AddClientReloadListenersEvent(reloadListeners));
        for (PreparableReloadListener listener : reloadListeners.values()) {
            // Both executors run work on this thread and join waits, so every listener has
            // finished before the first command is read.
            listener.reload(ResourceManager.CLASS_PATH, Runnable::run, Runnable::run).join();
        }
        var dispatcher = new CommandDispatcher<CommandSourceStack>();
        // Client commands are registered on the game bus, not on modBus.
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(dispatcher));
        // Both feedback and errors of commands go to chat.
        var commandSource = new CommandSourceStack(OtsExample::chat, OtsExample::chat);

        var in = new BufferedReader(new InputStreamReader(System.in));
        int lastQuads = 0;
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            // The untrimmed line is tested, so a line with spaces before the slash is not a
            // command; an empty line gives words[0] "" and matches nothing.
            if (line.startsWith("/")) {
                try {
                    // The slash is dropped because the command tree starts at the literal "ots".
                    dispatcher.execute(line.substring(1), commandSource);
                } catch (CommandSyntaxException e) {
                    // An unknown command or bad argument is printed to chat and the loop goes on.
                    chat(Component.literal(e.getMessage()));
                }
            } else if (words[0].equals("look") && words.length == 4) {
                game.hitResult = new BlockHitResult(new BlockPos(
                        Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3])));
            } else if (words[0].equals("wait") && words.length == 2) {
                // "wait 2" gives 40 ticks; with 50 ms sleeps that is about two seconds of real
                // time.
                for (int tick = 0; tick < Integer.parseInt(words[1]) * 20; tick++) {
                    Thread.sleep(50);
                    // The tick comes before the frame, so each frame shows the state after that
                    // tick.
                    NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
                    int quads = frame(game);
                    // Prints only on a change: 0, 120, 120 prints once; lastQuads starts at 0, so
                    // an empty scene prints nothing.
                    if (quads != lastQuads) System.out.println("[frame] " + quads + " quads submitted");
                    lastQuads = quads;
                }
            }
        }
        // Ends the JVM even if threads the mod started are still running.
        System.exit(0);
    }

    /** Renders one frame from the player's eyes and counts the quads the mod submitted. */
    private static int frame(Minecraft game) {
        var collector = new SubmitNodeCollector();
        var state = new LevelRenderState();
        state.cameraRenderState.pos = game.player.position();
        // A fresh collector per frame, so the count covers only this frame's submits.
        NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent(state, collector, new PoseStack()));
        // Each quad has four vertices, so 24 vertices in all give 6 quads.
        return collector.submitted().values().stream().mapToInt(BufferBuilder::vertexCount).sum() / 4;
    }

    /**
     * A § and the character after it are removed, so "§aDone" prints as "Done".
     */
    private static void chat(Component message) {
        // The game would show the § formatting codes as colours; plain text has none.
        System.out.println("[chat] " + message.getString().replaceAll("\u00a7.", ""));
    }
}
