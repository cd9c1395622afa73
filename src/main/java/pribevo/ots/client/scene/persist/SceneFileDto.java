package pribevo.ots.client.scene.persist;

import java.util.List;

import pribevo.ots.client.atlas.PalettePreset;
import pribevo.ots.client.scene.SliceSettings;
import pribevo.ots.client.scene.ViewMode;
import pribevo.ots.core.block.BlockifySettings;
import pribevo.ots.core.block.modifiers.BlockModifierInstance;
import pribevo.ots.core.mask.SourceMask;
import pribevo.ots.core.splat.SplatVoxeliseSettings;
import pribevo.ots.core.voxel.VoxeliseSettings;
import pribevo.ots.core.voxel.interior.InteriorSettings;
import pribevo.ots.core.voxel.modifiers.VoxelModifierInstance;
import pribevo.ots.net.PasteMode;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * An {@code .ots} file: the objects it holds, marked by {@code format} so that other JSON is not taken for one, and
 * the tier it was saved under.
 */
public record SceneFileDto(String format, String tier, List<SceneObjectDto> objects) {

	/**
	 * What an object carries, bar its voxels and blocks: those are rebuilt from the source, which is referred to
	 * by its import-folder file name.
	 */
	public record SceneObjectDto(
			String modVersion,
			String name,
			String sourcePath,
			Vector3d position,
			Vector3d initialPosition,
			Vector3f origin,
			Quaternionf rotation,
			Vector3f scale,
			boolean scaleLinked,
			int seed,
			VoxeliseSettings voxeliseSettings,
			SplatVoxeliseSettings splatVoxeliseSettings,
			InteriorSettings interiorSettings,
			List<VoxelModifierInstance> voxelModifiers,
			BlockifySettings blockifySettings,
			PalettePreset palettePreset,
			boolean minBlockCountEnabled,
			int minBlockCountValue,
			boolean maxUniqueBlocksEnabled,
			int maxUniqueBlocksValue,
			List<BlockModifierInstance> blockModifiers,
			ViewMode viewMode,
			SliceSettings sliceSettings,
			PasteMode pasteMode,
			boolean translucentBlocks,
			boolean visible,
			List<SourceMask> masks,
			List<SourceMask> bakedMasks) {
	}
}
