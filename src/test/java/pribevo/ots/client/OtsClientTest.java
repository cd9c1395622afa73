/*
 * Boots the NeoForge entry point on a client bus with a temporary game directory, then drives the
 * mod only through the client "ots" command and client ticks. Each test reads results from the
 * collected chat lines, the selected scene object and the quads one frame submits. A local HTTP
 * account service holds back its answer until a latch is released, and the first test relies on
 * that gap. Tests share static state, including the import folder and the scene, so the ordered
 * first test must run before any other releases the latch.
 */
package pribevo.ots.client;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.sun.net.httpserver.HttpServer;

import org.joml.Matrix4f;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import pribevo.ots.client.scene.OtsClientState;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.core.mask.*;
import pribevo.ots.neoforge.OtsNeoForge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.LevelRenderState;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.*;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** The mod loaded as the example host loads it, driven through the ots command. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OtsClientTest {

    /**
     * An embedded glTF document with one mesh of 8 positions and 36 indices, held in a base64 data
     * URI so the import needs no second file; its two buffer views of 96 and 72 bytes add up to
     * the buffer's 168.
     */
    private static final String CUBE = "{\"asset\":{\"version\":\"2.0\"},\"nodes\":[{\"mesh\":0}],\"meshes\":[{\"primitives\":[{\"attributes\":{\"POSITION\":0},\"indices\":1}]}],"
            + "\"buffers\":[{\"byteLength\":168,\"uri\":\"data:application/octet-stream;base64,AAAAvwAAAL8AAAC/AAAAvwAAAL8AAAA/AAAAvwAAAD8AAAC/AAAAvwAAAD8AAAA/AAAAPwAAAL8AAAC/AAAAPwAAAL8AAAA/AAAAPwAAAD8AAAC/AAAAPwAAAD8AAAA/"
            + "AAABAAMAAAADAAIABAAGAAcABAAHAAUAAAAEAAUAAAAFAAEAAgADAAcAAgAHAAYAAAACAAYAAAAGAAQAAQAFAAcAAQAHAAMA\"}],"
            + "\"bufferViews\":[{\"buffer\":0,\"byteLength\":96},{\"buffer\":0,\"byteOffset\":96,\"byteLength\":72}],\"accessors\":[{\"bufferView\":0,\"componentType\":5126,\"count\":8,\"type\":\"VEC3\"},"
            + "{\"bufferView\":1,\"componentType\":5123,\"count\":36,\"type\":\"SCALAR\"}]}";
    /**
     * Released once, by the first test or at the end, after which every entitlement request gets
     * an answer at once.
     */
    private static final CountDownLatch TIER_ANSWER = new CountDownLatch(1);
    private static final List<String> chat = new ArrayList<>();
    private static final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    /**
     * Feedback and error messages both land in chat, with errors prefixed "error ", which the
     * assertions match.
     */
    private static final CommandSourceStack source = new CommandSourceStack(m -> chat.add(m.getString()), m -> chat.add("error " + m.getString()));

    @BeforeAll
    static void loadMod(@TempDir Path gameDir) throws Exception {
        // An account service that answers only when the test lets it, so the tier stays unknown until then.
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler blocks on the latch, so the tier lookup stays pending while the first test
        // checks that no blocks exist yet.
        server.createContext("/entitlements", exchange -> {
            try {
                TIER_ANSWER.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the server thread can still see it.
                Thread.currentThread().interrupt();
            }
            // 15 is the byte length of the body written next, {"tier":"free"}.
            exchange.sendResponseHeaders(200, 15);
            exchange.getResponseBody().write("{\"tier\":\"free\"}".getBytes());
            exchange.close();
        });
        server.start();
        // Port 0 let the system choose a free port, so the real one is read back for the mod's API
        // URL.
        System.setProperty("ots.api.url", "http://127.0.0.1:" + server.getAddress().getPort());
        FMLPaths.loadAbsolutePaths(gameDir);
        Path imports = Files.createDirectories(gameDir.resolve("ots/import"));
        Files.writeString(imports.resolve("Cube.gltf"), CUBE);
        // 27 records of 32 bytes each: six floats and two ints.
        var splats = ByteBuffer.allocate(27 * 32).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 27; i++) {
            // The positions form a 3 by 3 by 3 lattice 0.1 apart; for i = 14 that is x 0.2, y 0.1,
            // z 0.1.
            splats.putFloat(i % 3 * 0.1F).putFloat(i / 3 % 3 * 0.1F).putFloat(i / 9 * 0.1F)
                    .putFloat(0.05F).putFloat(0.05F).putFloat(0.05F).putInt(0xFF3060C0).putInt(0x80808080);
        }
        Files.write(imports.resolve("Blob.splat"), splats.array());
        // The same bytes under a long, space-free name, for the test of the name cap.
        Files.write(imports.resolve("HighResolutionPhotogrammetryScanOfTheHarbour.splat"), splats.array());
        // The player stands in block (0, 64, 0), where the first test expects the cube.
        Minecraft.getInstance().player = new LocalPlayer(m -> chat.add(m.getString()), new Vec3(0.5, 64, 0.5));
        Minecraft.getInstance().level = () -> 384;

        var modBus = BusBuilder.builder().build();
        new OtsNeoForge(modBus, Dist.CLIENT);
        modBus.post(new RegisterPayloadHandlersEvent());
        Map<Identifier, PreparableReloadListener> reloads = new LinkedHashMap<>();
        modBus.post(new AddClientReloadListenersEvent(reloads));
        // Both executors run tasks inline and join waits, so every reload finishes before commands
        // are registered.
        for (var listener : reloads.values()) listener.reload(ResourceManager.CLASS_PATH, Runnable::run, Runnable::run).join();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(dispatcher));
    }

    @AfterAll
    static void answerTier() {
        // Frees the blocked handler if the first test never reached its own countDown; a second
        // countDown does nothing.
        TIER_ANSWER.countDown();
    }

    @BeforeEach
    void leaveWorld() {
        // Chat is emptied so chat.getLast() reads only this test's messages.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        chat.clear();
    }

    @Test
    @Order(1)
    void importedMeshBlockifiesOnceTheTierIsKnownAndIsDrawn() throws Exception {
        ots("import Cube.gltf");
        tickUntil(() -> OtsClientState.selected().map(SceneObject::hasValidVoxels).orElse(false));
        SceneObject cube = OtsClientState.selected().orElseThrow();
        // Voxels are drawn even though no blocks exist yet.
        tickUntil(() -> quads() > 0);
        assertNull(cube.blocks());
        TIER_ANSWER.countDown();
        tickUntil(cube::hasValidBlocks);
        // The cube gives one block for each voxel.
        assertEquals(cube.voxels().voxels().size(), cube.blocks().blocks().size());
        // Scaled to 32 blocks at the player's block (0, 64, 0), seen from the origin.
        assertEquals(64, frame().getFirst().position(0).y(), 17);
    }

    @Test
    void importedSplatCloudBecomesBlocksAndIsDrawn() throws Exception {
        SceneObject blob = importAndWait("Blob.splat");
        assertEquals(27, blob.splats().count());
        assertFalse(blob.blocks().blocks().isEmpty());
        assertTrue(quads() > 0);
    }

    @Test
    void anImportedFileWithOneLongWordIsNamedWithinTheCap() throws Exception {
        // The result keeps the first 32 characters, exactly the three leading words.
        assertEquals("HighResolutionPhotogrammetryScan", importAndWait("HighResolutionPhotogrammetryScanOfTheHarbour.splat").name());
    }

    @Test
    void duplicateCopiesAndDuplicateMaskedBakesTheMasks() throws Exception {
        SceneObject cube = importAndWait("Cube.gltf");
        int whole = cube.voxels().voxels().size();
        ots("duplicate masked");
        assertEquals("error 'Cube' has no masks to bake.", chat.getLast());
        // The rectangle spans x 0 to 5 and y -5 to 5 and subtracts, removing part of the cube.
        cube.setMasks(List.of(new SourceMask(MaskPolygon.of(new float[] {0, -5, 5, -5, 5, 5, 0, 5}), new Matrix4f(), MaskOp.SUBTRACT, true)));
        ots("duplicate");
        // A plain duplicate keeps its mask as a live mask.
        assertEquals("Cube Copy", OtsClientState.selected().orElseThrow().name());
        assertEquals(1, OtsClientState.selected().orElseThrow().masks().size());
        ots("select " + cube.id());
        ots("duplicate masked");
        SceneObject masked = OtsClientState.selected().orElseThrow();
        // The masked duplicate has no live masks; the one mask is baked instead and yields fewer
        // voxels.
        assertEquals(List.of(), masked.masks());
        assertEquals(1, masked.bakedMasks().size());
        tickUntil(masked::hasValidBlocks);
        assertTrue(masked.voxels().voxels().size() < whole);
    }

    @Test
    void saveSpawnAndRelink() throws Exception {
        SceneObject cube = importAndWait("Cube.gltf");
        ots("save");
        assertEquals("Saved 'Cube' as Cube.ots.", chat.getLast());
        // The spawn takes its height, 70, from this hit.
        Minecraft.getInstance().hitResult = new BlockHitResult(new BlockPos(5, 70, 5));
        ots("spawn Cube.ots");
        // Cleared so later commands don't place objects at this hit.
        Minecraft.getInstance().hitResult = null;
        SceneObject spawned = OtsClientState.selected().orElseThrow();
        assertNotEquals(cube.id(), spawned.id());
        assertEquals(70, spawned.position().y);
        tickUntil(spawned::hasValidBlocks);
        ots("relink Blob.splat");
        tickUntil(() -> spawned.splats() != null);
        // Relinking swaps the source but keeps the object's name.
        assertEquals("Cube", spawned.name());
    }

    @Test
    void listViewAndSliceChangeWhatIsListedAndDrawn() throws Exception {
        SceneObject cube = importAndWait("Cube.gltf");
        int count = cube.voxels().voxels().size();
        int all = quads();
        ots("list");
        // The cube has as many blocks as voxels, so count appears twice.
        assertEquals("#" + cube.id() + " 'Cube' (selected) view blocks, voxels " + count + ", blocks " + count, chat.getLast());
        ots("view voxels");
        ots("list");
        assertTrue(chat.getLast().contains(" view voxels,"));
        ots("slice layer_only 64");
        // A single layer at y 64 draws some, but not all, of the quads.
        assertTrue(quads() > 0 && quads() < all);
        ots("view mesh");
        // The mesh view submits no quads in this frame.
        assertEquals(0, quads());
        ots("view sideways");
        assertEquals("error No view 'sideways'; use mesh, voxels or blocks.", chat.getLast());
    }

    @Test
    void wrongInputIsAnswered() throws Exception {
        ots("import Missing.gltf");
        // The missing-file message arrives through the player, wrapped in the section-sign
        // formatting codes for red and reset.
        assertEquals("\u00a7cNo such file in the import folder: 'Missing.gltf'.\u00a7r", chat.getLast());
        ots("duplicate");
        assertEquals("error No object is selected.", chat.getLast());
        ots("select 99");
        assertEquals("error No object with id 99.", chat.getLast());
        // An unknown subcommand fails in the dispatcher instead of replying in chat.
        assertThrows(CommandSyntaxException.class, () -> ots("teleport"));
    }

    private static void ots(String line) throws Exception {
        dispatcher.execute("ots " + line, source);
    }

    private static void tickUntil(BooleanSupplier done) throws InterruptedException {
        // At most 400 ticks about 25 ms apart, roughly ten seconds, before the final assertion
        // fails as timed out.
        for (int tick = 0; tick < 400 && !done.getAsBoolean(); tick++) {
            Thread.sleep(25);
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
        assertTrue(done.getAsBoolean(), "timed out");
    }

    private static SceneObject importAndWait(String file) throws Exception {
        ots("import " + file);
        // Waits on the newly selected object, which the import makes current.
        tickUntil(() -> OtsClientState.selected().map(SceneObject::hasValidBlocks).orElse(false));
        return OtsClientState.selected().orElseThrow();
    }

    /** The quads one frame submits, with the camera at the origin. */
    private static List<BufferBuilder> frame() {
        var collector = new SubmitNodeCollector();
        // Collects what the mod submits for a render pass with an identity pose.
        NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent(new LevelRenderState(), collector, new PoseStack()));
        return List.copyOf(collector.submitted().values());
    }

    private static int quads() {
        // Each quad has four vertices, so the vertex total divided by four counts quads.
        return frame().stream().mapToInt(BufferBuilder::vertexCount).sum() / 4;
    }
}
