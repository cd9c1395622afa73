package pribevo.ots.client.scene;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import pribevo.ots.client.api.ClientEntitlements;
import pribevo.ots.client.atlas.ClientBlockAtlas;
import pribevo.ots.client.atlas.ObjectPalette;
import pribevo.ots.client.atlas.PalettePreset;
import pribevo.ots.client.atlas.RuntimeAtlasBuilder;
import pribevo.ots.client.platform.ClientPlatform;
import pribevo.ots.client.telemetry.Telemetry;
import pribevo.ots.client.ui.ObjectManagerScreenController;
import pribevo.ots.client.worker.OtsWorkers;
import pribevo.ots.core.block.BlockMesh;
import pribevo.ots.core.block.Blockifier;
import pribevo.ots.core.block.modifiers.BlockModifierInstance;
import pribevo.ots.core.block.modifiers.BlockModifiers;
import pribevo.ots.core.block.modifiers.MinBlockCountApplier;
import pribevo.ots.core.block.modifiers.UniqueBlocksLimiter;
import pribevo.ots.core.common.Neighbourhood;
import pribevo.ots.core.common.OtsTransform;
import pribevo.ots.core.mask.SourceMask;
import pribevo.ots.core.splat.SplatCloud;
import pribevo.ots.core.splat.SplatVoxeliseSettings;
import pribevo.ots.core.splat.SplatVoxeliser;
import pribevo.ots.core.voxel.VoxelMesh;
import pribevo.ots.core.voxel.VoxelStage;
import pribevo.ots.core.voxel.VoxeliseSettings;
import pribevo.ots.core.voxel.Voxeliser;
import pribevo.ots.core.voxel.interior.InteriorSettings;
import pribevo.ots.core.voxel.interior.VoxelInteriorReport;
import pribevo.ots.core.voxel.modifiers.VoxelModifierInstance;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.joml.Vector3d;

/**
 * The conversion pipeline — a driver over {@link SceneObject}'s own pipeline state. Invalidating an object marks
 * its stages for regeneration; nothing here keys off {@code viewMode}. Each tick an idle, edited-and-settled object
 * is given the next missing stage, voxelising before blockifying.
 *
 * <p>Voxelise and blockify drive {@link Voxeliser}/{@link Blockifier} directly and write the result back onto the
 * client {@link SceneObject}.
 */
public final class SceneObjectPipeline {

	/**
	 * Edits closer together than 300 ms are coalesced, so a slider drag triggers one regeneration
	 * after the last change instead of one per tick.
	 */
	private static final long DEBOUNCE_MS = 300L;

	private SceneObjectPipeline() {
	}

	public static void init() {
		// This end-of-tick hook is the only thing that calls onEndClientTick, so no stage ever
		// starts until init() has run.
		ClientPlatform.get().onClientTickEnd(SceneObjectPipeline::onEndClientTick);
	}

	/**
	 * Request a mesh regeneration — invalidates the mesh and marks the object edited.
	 */
	public static void requestMeshRegen(SceneObject object) {
		object.invalidateMesh();
		object.markEdited();
	}

	/**
	 * Request a voxels regeneration; the pipeline re-voxelises once the edit has settled.
	 */
	public static void requestVoxelRegen(SceneObject object) {
		object.invalidateVoxels();
		object.markEdited();
	}

	/**
	 * Request a blocks re-blockify from the existing voxels (and atlas) — e.g. after a texture-noise, palette or
	 * block-modifier change.
	 */
	public static void requestBlockRegen(SceneObject object) {
		object.invalidateBlocks();
		object.markEdited();
	}

	/**
	 * Runs on the client thread and starts at most one stage per object per tick, voxels before
	 * blocks, since blockify reads the finished voxels.
	 */
	private static void onEndClientTick(Minecraft client) {
		long now = System.currentTimeMillis();
		for (SceneObject object : OtsClientState.objects()) {
			// only idle, unapplied objects with a source whose last edit has settled
			if (object.isBusy() || !object.hasSource() || object.isApplied() || now - object.lastEditMillis() < DEBOUNCE_MS) {
				continue;
			}
			if (!object.hasValidVoxels()) {
				// Once attempted, voxelising is not restarted here until that flag is cleared, so
				// a source that yields no valid voxels is not resubmitted every tick.
				if (!object.hasAttemptedVoxelise()) startVoxelise(client, object);
			} else if (!object.hasValidBlocks() && ClientEntitlements.isTierKnown()) {
				// blockifying waits until the entitlement tier is known
				startBlockify(object);
			}
		}
	}

	/**
	 * Settings, masks and modifiers are read here on the client thread and captured for the
	 * worker; object.mesh() is the exception and is read inside the worker.
	 */
	private static void startVoxelise(Minecraft client, SceneObject object) {
		HeightLimitGuard.clampToHeightLimit(object, client.level);
		OtsTransform transform = object.voxeliseTransform();
		VoxeliseSettings settings = object.voxeliseSettings();
		SplatVoxeliseSettings splatSettings = object.splatVoxeliseSettings();
		InteriorSettings interior = object.interiorSettings();
		SplatCloud splats = object.splats();                     // a splat object voxelises its splat cloud, not a mesh
		List<SourceMask> masks = object.masks();
		List<VoxelModifierInstance> voxelModifiers = object.voxelModifiers();
		int seed = object.seed();
		// The result is stored against the revision captured here, the one these inputs belong to.
		int targetRevision = object.voxelRevision();
		// Marked before submitting, so the next tick cannot start a second voxelise for the same
		// object.
		object.markVoxeliseAttempted();
		long startMillis = System.currentTimeMillis();
		OtsWorkers.submit(object, "Voxelising", 1, tracker -> {
			VoxelMesh mesh = splats != null
					? SplatVoxeliser.voxelise(splats, transform, splatSettings, masks, Neighbourhood.Calculations.CARDINAL)
					: Voxeliser.voxelise(object.mesh(), transform, settings, masks, Neighbourhood.Calculations.CARDINAL);
			VoxelInteriorReport report = VoxelStage.run(mesh, interior, voxelModifiers, seed);
			Telemetry.emit("mod_voxelise_result", Map.of(
					"voxel_count", mesh.voxels().size(),
					"duration_ms", System.currentTimeMillis() - startMillis,
					"source", splats != null ? "splat" : "mesh",
					"algorithm", settings.algorithm().name().toLowerCase(Locale.ROOT),
					"modifier_count", voxelModifiers.size(),
					"mask_count", masks.size(),
					"interior_analysed", !report.wasSkipped(),
					"interior_sealed", report.sealed(),
					"interior_cavities", report.cavityCount()));
			return new VoxeliseResult(mesh, report);
		}, (obj, result) -> {
			// This callback receives the worker's result, so the mesh and the interior report
			// arrive together.
			obj.setVoxels(result.mesh(), targetRevision);
			obj.setInteriorReport(result.report());
			ObjectManagerScreenController.refreshIfShowing(obj);
		});
	}

	private record VoxeliseResult(VoxelMesh mesh, VoxelInteriorReport report) {
	}

	private static void startBlockify(SceneObject object) {
		ClientBlockAtlas atlas = RuntimeAtlasBuilder.get();
		PalettePreset preset = object.palettePreset();
		List<Integer> palette = ObjectPalette.idsFor(object, atlas);
		if (palette.isEmpty()) {
			// an empty palette must not fail silently — report it once per block revision
			reportEmptyPalette(object, preset);
			return;
		}
		Vector3d offset = object.voxelRenderOffset();
		// The render offset is rounded to whole blocks, e.g. (0.5, -1.4, 2.6) becomes (1, -1, 3).
		int tx = (int) Math.round(offset.x), ty = (int) Math.round(offset.y), tz = (int) Math.round(offset.z);
		VoxelMesh voxels = object.voxels();

		// for a non-Custom preset, record the resolved block names in the object's blockify settings
		if (preset != PalettePreset.CUSTOM) {
			List<String> paletteNames = palette.stream()
					.flatMap(id -> atlas.atlas().getBlockName(id).stream())
					.toList();
			object.setBlockifySettings(object.blockifySettings().withPaletteBlockNames(paletteNames));
		}
		// clear before submit so a stale failure doesn't linger if this run succeeds
		object.setBlockifyError(null);
		int targetRevision = object.blockRevision();
		float noiseWeight = object.blockifySettings().textureNoiseWeight();
		// captured on the client thread for use by the worker
		List<BlockModifierInstance> blockModifiers = object.blockModifiers();
		boolean minBlockCountEnabled = object.minBlockCountEnabled();
		int minBlockCountValue = object.minBlockCountValue();
		boolean maxUniqueBlocksEnabled = object.maxUniqueBlocksEnabled();
		int maxUniqueBlocksValue = object.maxUniqueBlocksValue();
		// carries a block-modifier failure from the worker back to the client thread
		AtomicReference<String> modifierError = new AtomicReference<>();
		long startMillis = System.currentTimeMillis();
		OtsWorkers.submit(object, "Blockifying", 1, tracker -> {
			BlockMesh result = Blockifier.convert(voxels, atlas.atlas(), palette, noiseWeight, tx, ty, tz, Neighbourhood.Calculations.CARDINAL);
			Optional<String> error = BlockModifiers.apply(result, atlas.atlas(), blockModifiers);
			// When a block modifier fails, the min-count and unique-block steps are skipped, but
			// the partly modified mesh is still returned and stored.
			if (error.isPresent()) {
				// surfaced to the panel instead of vanishing silently
				modifierError.set(error.get());
			} else {
				// post-pipeline: top up the size floor first, then apply the unique-block budget
				if (minBlockCountEnabled) {
					MinBlockCountApplier.apply(result, atlas.atlas(), minBlockCountValue);
				}
				if (maxUniqueBlocksEnabled) {
					UniqueBlocksLimiter.apply(result, atlas.atlas(), maxUniqueBlocksValue);
				}
			}
			Telemetry.emit("mod_blockify_result", Map.of(
					"block_count", result.blocks().size(),
					"duration_ms", System.currentTimeMillis() - startMillis,
					"palette_preset", preset.name().toLowerCase(Locale.ROOT),
					"modifier_count", blockModifiers.size()));
			return result;
		}, (obj, result) -> {
			// Blocks are stored even on a modifier error; the error is set afterwards so the panel
			// shows both.
			obj.setBlocks(result, targetRevision);
			if (modifierError.get() != null) obj.setBlockifyError(modifierError.get());
			ObjectManagerScreenController.refreshIfShowing(obj);
		});
	}

	private static void reportEmptyPalette(SceneObject object, PalettePreset preset) {
		// Every tick with an empty palette lands here, and this guard keeps the chat message and
		// error to one per block revision.
		if (object.blockifyErrorReportedForRevision() == object.blockRevision()) return; // already reported for this revision
		object.setBlockifyErrorReportedForRevision(object.blockRevision());
		String message = "No blocks available in the '" + preset.label() + "' palette.";
		object.setBlockifyError(message);
		Minecraft client = Minecraft.getInstance();
		// §c and §r are Minecraft formatting codes for red text and reset. Without a player, for
		// example outside a world, only the panel error is set.
		if (client.player != null) client.player.sendSystemMessage(Component.literal("§c" + message + "§r"));
		ObjectManagerScreenController.refreshIfShowing(object);
	}
}
