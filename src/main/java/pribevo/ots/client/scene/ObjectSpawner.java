package pribevo.ots.client.scene;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import pribevo.ots.client.io.ImportFolder;
import pribevo.ots.client.io.SourceImport;
import pribevo.ots.client.telemetry.Telemetry;
import pribevo.ots.client.ui.ObjectManagerScreenController;
import pribevo.ots.client.worker.OtsWorkers;
import pribevo.ots.core.mesh.MeshBounds;
import pribevo.ots.core.mesh.OtsMesh;
import pribevo.ots.core.splat.SplatCloud;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.joml.Vector3d;

/**
 * Imports source files (meshes or splat clouds) as scene objects, off the game thread. Resolves an
 * import-folder file name into a readable display name, a starting in-world position at the
 * player's crosshair, and an initial uniform scale.
 */
public final class ObjectSpawner {

    /** Largest import file accepted, in bytes. */
    private static final long MAX_FILE_SIZE_BYTES = 64L * 1024 * 1024;

    /**
     * Target size for the longest axis of a freshly imported object. The auto-scale targets this so
     * an object arrives at a consistent size regardless of the units its source file uses.
     */
    private static final float TARGET_LONGEST_AXIS_BLOCKS = 64.0f;

    private ObjectSpawner() {
    }

    /**
     * Loads the file at {@code fileName} in the import folder in the background, adds it as a
     * selected scene object, and reports a missing, unreadable or oversized file to the chat log.
     */
    public static void importFile(Minecraft client, String fileName) {
        Path path = ImportFolder.resolve(fileName);
        if (!ImportFolder.isValidImportPath(path)) {
            sendError(client, "No such file in the import folder: '" + fileName + "'.");
            return;
        }
        long size;
        try {
            // The size is read before queueing, so missing or oversized files are rejected without
            // starting a background job.
            size = Files.size(path);
        } catch (IOException e) {
            sendError(client, "Failed to read '" + fileName + "': " + e.getMessage());
            return;
        }
        if (size > MAX_FILE_SIZE_BYTES) {
            // Whole-MB division truncates. For example, 67,108,865 bytes is rejected yet reported
            // as "64 MB, max 64 MB".
            sendError(client, "'" + fileName + "' is too large (" + (size / (1024 * 1024)) + " MB, max "
                    + (MAX_FILE_SIZE_BYTES / (1024 * 1024)) + " MB).");
            return;
        }
        // The crosshair and name are captured now, so the object lands where the player was aiming
        // when the import was issued, not when loading finished.
        BlockPos spawnPos = crosshairBlock(client);
        String name = ObjectNames.displayName(fileName);
        // Timing starts before submission, so duration_ms includes any queue wait as well as the
        // read.
        long startMillis = System.currentTimeMillis();
        OtsWorkers.submitStandalone("Importing '" + name + "'",
                () -> {
                    SourceImport source = SourceImport.read(fileName, path);
                    // Emitted only after read returns, so a read that throws records no success
                    // event.
                    Telemetry.emit("mod_import_success", Map.of(
                            "file_bytes", size,
                            "duration_ms", System.currentTimeMillis() - startMillis,
                            "source", source.isSplat() ? "splat" : "mesh"));
                    return source;
                },
                source -> {
                    if (source.isSplat()) {
                        spawnSplat(name, source.splats(), spawnPos, fileName);
                    } else {
                        spawn(name, source.mesh(), spawnPos, fileName);
                    }
                });
    }

    /**
     * Re-reads the source file at {@code fileName} in the background and reattaches its geometry to
     * {@code object}, keeping the object's name and transform.
     */
    public static void relink(Minecraft client, SceneObject object, String fileName) {
        Path path = ImportFolder.resolve(fileName);
        if (!ImportFolder.isValidImportPath(path)) {
            sendError(client, "No such file in the import folder: '" + fileName + "'.");
            return;
        }
        OtsWorkers.submitStandalone("Relinking '" + object.name() + "'",
                () -> SourceImport.read(fileName, path),
                source -> {
                    if (source.isSplat()) {
                        object.attachSplats(source.splats(), fileName);
                    } else {
                        object.attachMesh(source.mesh(), fileName);
                    }
                    ObjectManagerScreenController.refreshIfShowing(object);
                });
    }

    /**
     * Adds a new scene object backed by {@code mesh} at {@code spawnPos}, auto-scaled, selects it,
     * and records {@code sourcePath} as its source.
     */
    public static void spawn(String name, OtsMesh mesh, BlockPos spawnPos, String sourcePath) {
        SceneObject object = new SceneObject(OtsClientState.nextId(), name, mesh,
                new Vector3d(spawnPos.getX(), spawnPos.getY(), spawnPos.getZ()));
        object.setSourcePath(sourcePath);
        finishSpawn(object);
    }

    /**
     * Adds a new scene object backed by a Gaussian-splat cloud at {@code spawnPos}, auto-scaled,
     * and selects it. It carries no mesh, and records {@code sourcePath} as its source.
     */
    public static void spawnSplat(String name, SplatCloud splats, BlockPos spawnPos, String sourcePath) {
        SceneObject object = new SceneObject(OtsClientState.nextId(), name, null,
                new Vector3d(spawnPos.getX(), spawnPos.getY(), spawnPos.getZ()));
        // For splats, attachSplats records the source path; spawn sets it separately. This must
        // precede finishSpawn, because autoScale reads the bounds it provides.
        object.attachSplats(splats, sourcePath);
        finishSpawn(object);
    }

    /** Shared tail of {@link #spawn} and {@link #spawnSplat}: scale, default to BLOCKS, register, select. */
    private static void finishSpawn(SceneObject object) {
        // Scale is set before the object is added, so it never appears at its source-file size.
        object.setUniformScale(autoScale(object));
        // Imported objects default to the blocks view.
        object.setViewMode(ViewMode.BLOCKS);
        OtsClientState.addObject(object);
        OtsClientState.select(object.id());
        ObjectManagerScreenController.refreshIfShowing(object);
    }

    /**
     * The uniform scale that makes {@code object}'s longest axis span
     * {@code TARGET_LONGEST_AXIS_BLOCKS}, or {@code 1} when the object has no bounds or a zero extent.
     */
    public static float autoScale(SceneObject object) {
        MeshBounds bounds = object.sourceBounds();
        if (bounds == null) return 1.0f;
        float longest = Math.max(bounds.max().x - bounds.min().x,
                Math.max(bounds.max().y - bounds.min().y, bounds.max().z - bounds.min().z));
        // For example, a longest axis of 2 gives 32, and 256 gives 0.25. A zero, negative or NaN
        // extent falls to 1.
        return longest > 0 ? TARGET_LONGEST_AXIS_BLOCKS / longest : 1.0f;
    }

    /** The block at the crosshair; falls back to the player's block for non-block hits. */
    public static BlockPos crosshairBlock(Minecraft client) {
        HitResult hit = client.hitResult;
        // A miss (such as looking at the sky) can still be a BlockHitResult, so the type check is
        // needed as well.
        if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
            return blockHit.getBlockPos();
        }
        // Requires client.player to be non-null, as sendError does.
        return BlockPos.containing(client.player.position());
    }

    private static void sendError(Minecraft client, String message) {
        // The § codes colour the message red, then reset formatting.
        client.player.sendSystemMessage(Component.literal("\u00a7c" + message + "\u00a7r"));
    }
}
