package pribevo.ots.client.scene.persist;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import pribevo.ots.Ots;
import pribevo.ots.client.api.ClientEntitlements;
import pribevo.ots.client.io.ObjectThumbnails;
import pribevo.ots.client.io.ObjectsFolder;
import pribevo.ots.client.scene.ObjectSpawner;
import pribevo.ots.client.scene.OtsClientState;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.scene.SliceSettings;
import pribevo.ots.client.telemetry.Telemetry;
import pribevo.ots.client.ui.LibraryThumbnails;
import pribevo.ots.client.ui.ObjectManagerScreenController;
import pribevo.ots.client.worker.OtsWorkers;
import pribevo.ots.core.block.BlockMesh;
import pribevo.ots.core.thumbnail.GridThumbnails;
import pribevo.ots.core.thumbnail.ThumbnailImage;
import pribevo.ots.core.voxel.VoxelMesh;
import pribevo.ots.platform.Platform;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.joml.Vector3d;

/**
 * Saves a session object to the local library and spawns a library object back from it. Each save writes an
 * {@code .ots} holding the object; spawning reads one back into an unapplied object anchored at the crosshair.
 * Serialisation uses {@link SceneCodec#encodeLibraryObject}.
 */
public final class ObjectLibrary {

	private ObjectLibrary() {
	}

	/** Write the object as an {@code .ots}, plus a thumbnail sidecar; returns the file name. */
	public static String save(SceneObject object, boolean bakeMasks) throws IOException {
		// The encoding depends on whether the client holds the Pro tier and on whether masks are
		// baked in.
		String json = SceneCodec.encodeLibraryObject(object, ClientEntitlements.isPro(), bakeMasks);
		String fileName = ObjectsFolder.write(object.name(), json);
		// The thumbnail is rendered on a worker, so save() returns before the sidecar file exists.
		saveThumbnail(object, fileName);
		// an aggregate of what the object carries and whether the masks were baked
		Telemetry.emit("mod_library_save", Map.of(
				"source", object.splats() != null ? "splat" : "mesh",
				"mask_count", object.masks().size(),
				"baked", bakeMasks,
				"voxel_modifier_count", object.voxelModifiers().size()));
		return fileName;
	}

	/**
	 * Render the object's preview thumbnail off-thread and write it next to the .ots. Skipped when the object has
	 * no voxels/blocks to render.
	 */
	private static void saveThumbnail(SceneObject object, String fileName) {
		BlockMesh blocks = object.blocks();
		VoxelMesh voxels = object.voxels();
		// With neither voxels nor blocks there is nothing to render, and the .ots is saved without
		// a thumbnail.
		if (blocks == null && voxels == null) return;
		OtsWorkers.submitStandalone("Rendering the preview of '" + object.name() + "'", () -> {
			// Blocks are preferred over voxels when both exist; both are rendered at size 128.
			ThumbnailImage image = blocks != null
					? GridThumbnails.ofBlocks(blocks, 128)
					: GridThumbnails.ofVoxels(voxels, 128);
			if (image.isBlank()) return false; // a blank image writes nothing
			ObjectThumbnails.write(fileName, image);
			return true;
		}, written -> {
			// The cached tile is dropped only when a new image was actually written.
			if (written) LibraryThumbnails.invalidate(fileName); // drop the cached tile
		});
	}

	/**
	 * Load a saved {@code .ots} as an unapplied object positioned at the crosshair's block, starting the source
	 * re-import. Returns {@code true} on success; on {@code false} (file missing/unreadable/empty) nothing is added.
	 */
	public static boolean spawn(Minecraft client, String fileName) {
		Path path = ObjectsFolder.resolve(fileName);
		// An invalid path returns false before anything is read.
		if (!ObjectsFolder.isValidObjectPath(path)) {
			Ots.LOGGER.error("No such saved object in the library: {}", fileName);
			return false;
		}
		Optional<SceneFileDto> file;
		try {
			file = SceneCodec.decode(Files.readString(path));
		} catch (IOException e) {
			Ots.LOGGER.error("Failed to read the saved object at {}", path, e);
			return false;
		}
		if (file.isEmpty() || file.get().objects().isEmpty()) {
			Ots.LOGGER.error("The saved object at {} holds no object.", path);
			return false;
		}
		// Only the first object in the file is spawned; any further entries are ignored.
		SceneFileDto.SceneObjectDto dto = file.get().objects().getFirst();
		SceneObject object = SceneCodec.fromDto(dto);
		// The loaded version is recorded only when the file names one that differs from the
		// running mod version.
		if (dto.modVersion() != null && !dto.modVersion().equals(Platform.get().modVersion())) {
			object.setLoadedFromVersion(dto.modVersion());
		}
		// The pipeline skips applied objects, so this flag is what lets the spawned object be
		// regenerated.
		object.setApplied(false);
		anchorAt(object, ObjectSpawner.crosshairBlock(client));
		OtsClientState.addObject(object);
		OtsClientState.select(object.id());
		SceneRestorer.startSourceImport(object);
		ObjectManagerScreenController.refreshIfShowing(object);
		Telemetry.emit("mod_library_spawn", Map.of("source_missing", object.isSourceMissing()));
		return true;
	}

	/**
	 * Move the object's position and initial position to {@code spawnPos} and shift its slice layer by the same
	 * vertical delta, so it keeps pointing at the same layer relative to the object.
	 */
	private static void anchorAt(SceneObject object, BlockPos spawnPos) {
		Vector3d target = new Vector3d(spawnPos.getX(), spawnPos.getY(), spawnPos.getZ());
		// The shift must be computed before the position is overwritten, e.g. y 64.0 moved to
		// block y 70 gives a shift of 6, so layer 64 becomes 70.
		int layerShift = (int) Math.round(target.y - object.position().y);
		object.position().set(target);
		object.initialPosition().set(target);
		SliceSettings slice = object.sliceSettings();
		object.setSliceSettings(slice.withLayer(slice.layer() + layerShift));
	}
}
