package pribevo.ots.client.scene.persist;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import com.google.gson.Gson;

import pribevo.ots.client.scene.OtsClientState;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.core.mask.SourceMask;
import pribevo.ots.platform.Platform;

/**
 * Reads and writes {@code .ots} files as JSON.
 */
public final class SceneCodec {

	private static final String FORMAT = "ots";
	private static final Gson GSON = new Gson();

	private SceneCodec() {
	}

	/**
	 * A file holding the one object. Baking records the live masks as baked, as a masked duplicate does, so the
	 * source re-read on spawn comes without the masked part.
	 */
	public static String encodeLibraryObject(SceneObject object, boolean pro, boolean bakeMasks) {
		List<SourceMask> baked = bakeMasks
				? Stream.concat(object.bakedMasks().stream(), object.masks().stream()).toList()
				: object.bakedMasks();
		var dto = new SceneFileDto.SceneObjectDto(Platform.get().modVersion(), object.name(), object.sourcePath(),
				object.position(), object.initialPosition(), object.origin(), object.rotation(), object.scale(),
				object.scaleLinked(), object.seed(), object.voxeliseSettings(), object.splatVoxeliseSettings(),
				object.interiorSettings(), object.voxelModifiers(), object.blockifySettings(), object.palettePreset(),
				object.minBlockCountEnabled(), object.minBlockCountValue(), object.maxUniqueBlocksEnabled(),
				object.maxUniqueBlocksValue(), object.blockModifiers(), object.viewMode(), object.sliceSettings(),
				object.pasteMode(), object.translucentBlocks(), object.isVisible(),
				bakeMasks ? List.of() : object.masks(), baked);
		return GSON.toJson(new SceneFileDto(FORMAT, pro ? "pro" : "free", List.of(dto)));
	}

	/** Empty for text that is not an {@code .ots} file: broken JSON, other JSON, no objects. */
	public static Optional<SceneFileDto> decode(String json) {
		try {
			var file = GSON.fromJson(json, SceneFileDto.class);
			return Optional.ofNullable(file).filter(f -> FORMAT.equals(f.format()) && f.objects() != null);
		} catch (RuntimeException e) {
			// Gson reports malformed text and values of the wrong shape unchecked.
			return Optional.empty();
		}
	}

	/** A new object with a fresh id and no source yet: {@link SceneRestorer} attaches it. */
	public static SceneObject fromDto(SceneFileDto.SceneObjectDto dto) {
		var object = new SceneObject(OtsClientState.nextId(), dto.name(), null, dto.initialPosition());
		object.setSourcePath(dto.sourcePath());
		object.position().set(dto.position());
		object.origin().set(dto.origin());
		object.rotation().set(dto.rotation());
		object.setScale(dto.scale());
		object.setScaleLinked(dto.scaleLinked());
		object.setSeed(dto.seed());
		object.setVoxeliseSettings(dto.voxeliseSettings());
		object.setSplatVoxeliseSettings(dto.splatVoxeliseSettings());
		object.setInteriorSettings(dto.interiorSettings());
		object.setVoxelModifiers(dto.voxelModifiers());
		object.setBlockifySettings(dto.blockifySettings());
		object.setPalettePreset(dto.palettePreset());
		object.setMinBlockCountEnabled(dto.minBlockCountEnabled());
		object.setMinBlockCountValue(dto.minBlockCountValue());
		object.setMaxUniqueBlocksEnabled(dto.maxUniqueBlocksEnabled());
		object.setMaxUniqueBlocksValue(dto.maxUniqueBlocksValue());
		object.setBlockModifiers(dto.blockModifiers());
		object.setViewMode(dto.viewMode());
		// With no grid yet the layer is kept as saved.
		object.setSliceSettings(dto.sliceSettings());
		object.setPasteMode(dto.pasteMode());
		object.setTranslucentBlocks(dto.translucentBlocks());
		object.setVisible(dto.visible());
		object.setMasks(dto.masks());
		object.setBakedMasks(dto.bakedMasks());
		return object;
	}
}
