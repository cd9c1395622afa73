/*
 * Checks that ObjectLibrary saves a scene object to an .ots file and spawns it back. The spawned
 * object keeps the settings, masks and source, gets a fresh id and is moved to the crosshair
 * block. Each test starts with a new temp game folder, a local player and a fixed block hit, and
 * writes a two-splat c.splat into the import folder. Sources and previews are produced by
 * OtsWorkers, so the tests post client tick events until the result appears. Files that are not
 * valid saved objects must be refused, leaving the object count unchanged.
 */
package pribevo.ots.client.scene.persist;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import pribevo.ots.client.atlas.PalettePreset;
import pribevo.ots.client.io.ImportFolder;
import pribevo.ots.client.io.ObjectsFolder;
import pribevo.ots.client.scene.*;
import pribevo.ots.client.worker.OtsWorkers;
import pribevo.ots.core.block.BlockifySettings;
import pribevo.ots.core.block.modifiers.BlockModifierInstance;
import pribevo.ots.core.common.Neighbourhood;
import pribevo.ots.core.mask.*;
import pribevo.ots.core.splat.SplatVoxeliseSettings;
import pribevo.ots.core.voxel.*;
import pribevo.ots.core.voxel.interior.*;
import pribevo.ots.core.voxel.modifiers.VoxelModifierInstance;

class ObjectLibraryTest {

    /**
     * Static so that OtsWorkers.init runs only once across all tests of this class.
     */
    private static boolean workersStarted;
    // Subtracts everything at x >= 0, where the second of the two splats lies.
    private static final SourceMask RIGHT_HALF = new SourceMask(
            MaskPolygon.of(new float[] {0, -5, 5, -5, 5, 5, 0, 5}), new Matrix4f(), MaskOp.SUBTRACT, true);

    private final Minecraft client = Minecraft.getInstance();

    @BeforeEach
    void host(@TempDir Path game) throws Exception {
        // Points the mod folders at this test's temp directory, so the import and objects folders
        // start empty.
        FMLPaths.loadAbsolutePaths(game);
        client.player = new LocalPlayer(chat -> { }, new Vec3(0, 64, 0));
        // Spawned objects are expected at this block, (10, 70, -3).
        client.hitResult = new BlockHitResult(new BlockPos(10, 70, -3));
        if (!workersStarted) OtsWorkers.init();
        workersStarted = true;
        // Two 32-byte splat records with x = -1 at byte 0 and x = 1 at byte 32. RIGHT_HALF removes
        // only the second one.
        var splats = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN).putFloat(0, -1).putFloat(32, 1);
        Files.createDirectories(ImportFolder.folder());
        Files.write(ImportFolder.resolve("c.splat"), splats.array());
    }

    private static SceneObject object(String name, String source) {
        var object = new SceneObject(OtsClientState.nextId(), name, null, new Vector3d(0, 60, 0));
        object.setSourcePath(source);
        // The position is moved away from the initial (0, 60, 0) so the test can tell which value
        // spawn replaces.
        object.position().set(2.5, 64, 0.5);
        return object;
    }

    private SceneObject spawn(String fileName) {
        assertTrue(ObjectLibrary.spawn(client, fileName));
        // A successful spawn selects the new object, and that is how the helper finds it.
        return OtsClientState.selected().orElseThrow();
    }

    private static void tickUntil(BooleanSupplier done) throws InterruptedException {
        // Posts a tick every 5 ms, because finished work is handed back on ticks. It fails after
        // 10 seconds.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
    }

    @Test
    void spawnGivesTheSavedObjectAtTheCrosshairWithItsSource() throws Exception {
        var saved = object("Chair", "c.splat");
        saved.origin().set(1, 2, 3);
        saved.rotation().set(new Quaternionf().rotateY(1));
        saved.setScale(new Vector3f(2, 3, 4));
        saved.setScaleLinked(false);
        saved.setSeed(7);
        saved.setVoxeliseSettings(new VoxeliseSettings(VoxeliseAlgorithm.RASTERISE, false, 0.25f, VoxelBlendMode.AVERAGE));
        saved.setSplatVoxeliseSettings(new SplatVoxeliseSettings(1, 0.2f, 0.01f, true, VoxelBlendMode.REPLACE));
        saved.setInteriorSettings(new InteriorSettings(HoleHandling.PATCH, 2, true, InteriorFill.FIXED, 5, true, true));
        saved.setVoxelModifiers(List.of(new VoxelModifierInstance(VoxelModifierInstance.Kind.COLOUR_NOISE, 0.3f, true)));
        saved.setBlockifySettings(new BlockifySettings(List.of("minecraft:stone"), 0.5f));
        saved.setPalettePreset(PalettePreset.CUSTOM);
        saved.setMinBlockCountEnabled(true);
        saved.setMinBlockCountValue(8);
        saved.setMaxUniqueBlocksEnabled(true);
        saved.setMaxUniqueBlocksValue(4);
        saved.setBlockModifiers(List.of(BlockModifierInstance.replace("minecraft:stone", "minecraft:dirt")));
        saved.setViewMode(ViewMode.VOXELS);
        saved.setSliceSettings(new SliceSettings(SliceMode.LAYER_ONLY, 66));
        saved.setTranslucentBlocks(true);
        saved.setVisible(false);
        saved.setMasks(List.of(RIGHT_HALF));
        saved.setBakedMasks(List.of(RIGHT_HALF.withEnabled(false)));

        // The false argument saves unbaked, so the masks stay live masks.
        var spawned = spawn(ObjectLibrary.save(saved, false));

        // The spawn gets a new id, so it cannot clash with the saved object still in the scene.
        assertNotEquals(saved.id(), spawned.id());
        assertEquals("Chair", spawned.name());
        assertEquals(new Vector3d(10, 70, -3), spawned.position());
        // Both the position and the initial position move to the crosshair block.
        assertEquals(new Vector3d(10, 70, -3), spawned.initialPosition());
        // The slice layer moves with the object's y. Saved at y 64 with layer 66 and spawned at y
        // 70, it becomes 66 + 6 = 72.
        assertEquals(new SliceSettings(SliceMode.LAYER_ONLY, 72), spawned.sliceSettings());
        assertEquals(saved.origin(), spawned.origin());
        assertEquals(saved.rotation(), spawned.rotation());
        assertEquals(saved.scale(), spawned.scale());
        // The spawned object keeps the unlinked scale and the hidden state, and is not applied.
        assertFalse(spawned.scaleLinked() || spawned.isVisible() || spawned.isApplied());
        assertEquals(saved.seed(), spawned.seed());
        assertEquals(saved.voxeliseSettings(), spawned.voxeliseSettings());
        assertEquals(saved.splatVoxeliseSettings(), spawned.splatVoxeliseSettings());
        assertEquals(saved.interiorSettings(), spawned.interiorSettings());
        assertEquals(saved.voxelModifiers(), spawned.voxelModifiers());
        assertEquals(saved.blockifySettings(), spawned.blockifySettings());
        assertEquals(PalettePreset.CUSTOM, spawned.palettePreset());
        assertTrue(spawned.minBlockCountEnabled() && spawned.maxUniqueBlocksEnabled());
        assertEquals(8, spawned.minBlockCountValue());
        assertEquals(4, spawned.maxUniqueBlocksValue());
        assertEquals(saved.blockModifiers(), spawned.blockModifiers());
        assertEquals(ViewMode.VOXELS, spawned.viewMode());
        assertTrue(spawned.translucentBlocks());
        var mask = spawned.masks().getFirst();
        assertArrayEquals(RIGHT_HALF.polygon().points(), mask.polygon().points());
        assertEquals(RIGHT_HALF.localToClip(), mask.localToClip());
        assertEquals(MaskOp.SUBTRACT, mask.op());
        assertFalse(spawned.bakedMasks().getFirst().enabled());
        // The source is loaded on a worker, so the splat count can only be checked once hasSource
        // turns true.
        tickUntil(spawned::hasSource);
        assertEquals(2, spawned.splats().count());
    }

    @Test
    void bakedSaveSpawnsWithoutTheMaskedPart() throws Exception {
        var saved = object("Chair", "c.splat");
        saved.setMasks(List.of(RIGHT_HALF));

        // Saving baked folds the mask into the source, so it no longer appears as a live mask.
        var spawned = spawn(ObjectLibrary.save(saved, true));

        assertTrue(spawned.masks().isEmpty());
        assertEquals(1, spawned.bakedMasks().size());
        tickUntil(spawned::hasSource);
        assertEquals(1, spawned.splats().count());
        // Only the splat at x = -1 survives the subtract mask over x >= 0.
        assertEquals(-1, spawned.splats().positions()[0]);
    }

    @Test
    void aSecondSaveGetsANewFileAndVoxelsAPreview() throws Exception {
        var saved = object("A/B", "c.splat");
        // The slash in the name is replaced by an underscore in the file name.
        assertEquals("A_B.ots", ObjectLibrary.save(saved, false));
        var voxels = new VoxelMesh(Neighbourhood.Calculations.CARDINAL);
        voxels.setVoxel(0, 0, 0, 0xFF0000);
        saved.setVoxels(voxels, 0);

        // A file of that name already exists, so the second save gets " (2)" added.
        assertEquals("A_B (2).ots", ObjectLibrary.save(saved, false));

        var png = ObjectsFolder.resolve("A_B (2).png");
        // The preview is written in the background, so the test waits for a readable PNG 128
        // pixels wide.
        tickUntil(() -> readable(png));
        // The first save had no voxels and so produced no preview.
        assertFalse(Files.exists(ObjectsFolder.resolve("A_B.png")));
    }

    private static boolean readable(Path png) {
        try {
            return ImageIO.read(png.toFile()).getWidth() == 128;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void spawnRefusesWhatIsNoSavedObject() throws Exception {
        Files.createDirectories(ObjectsFolder.folder());
        Files.writeString(ObjectsFolder.resolve("other.ots"), "{\"objects\": []}");
        Files.writeString(ObjectsFolder.resolve("broken.ots"), "{\"format\": \"ots\", ");
        Files.writeString(ObjectsFolder.resolve("empty.ots"), "{\"format\": \"ots\", \"objects\": []}");
        int count = OtsClientState.objects().size();

        // Refused in order: a missing file, JSON without the ots format, JSON cut off mid-way, a
        // file with no objects, and a name that climbs out of the objects folder.
        for (var name : List.of("none.ots", "other.ots", "broken.ots", "empty.ots", "../import/c.splat")) {
            assertFalse(ObjectLibrary.spawn(client, name), name);
        }
        assertEquals(count, OtsClientState.objects().size());
    }

    @Test
    void aSourceThatIsGoneMarksTheObjectMissing() throws Exception {
        // gone.splat was never written to the import folder, so the spawned object is flagged as
        // missing its source.
        var spawned = spawn(ObjectLibrary.save(object("Lamp", "gone.splat"), false));

        assertTrue(spawned.isSourceMissing());
    }
}
