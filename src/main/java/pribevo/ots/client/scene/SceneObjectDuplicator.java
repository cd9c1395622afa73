/*
 * Creates a copy of a scene object, registers and selects it, and reports the action to telemetry.
 * copyOf builds a sourceless object carrying the source's transform and settings. A public entry
 * point then attaches the source and sets masks, and finish adds, selects, emits and refreshes.
 * duplicate keeps the active masks live. duplicateMaskedPieces bakes them into the copied source
 * and leaves the copy without active masks.
 */
package pribevo.ots.client.scene;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import pribevo.ots.client.telemetry.Telemetry;
import pribevo.ots.client.ui.ObjectManagerScreenController;
import pribevo.ots.core.mask.MaskedSource;
import pribevo.ots.core.mask.SourceMask;
import pribevo.ots.core.mask.SourceMasks;

public final class SceneObjectDuplicator {
    private SceneObjectDuplicator() {}

    /**
     * True when the object's active masks would affect the result, which is when the baked variant
     * differs from a plain copy.
     */
    public static boolean hasMasksToResolve(SceneObject object) {
        return SourceMasks.isActive(object.masks());
    }

    public static SceneObject duplicate(SceneObject source) {
        // The source is attached before setBakedMasks, while the copy's baked list is still empty.
        // The already-baked source data is therefore not baked a second time.
        var copy = copyOf(source);
        if (source.splats() != null) {
            copy.attachSplats(source.splats(), source.sourcePath());
        } else {
            copy.attachMesh(source.mesh(), source.sourcePath());
        }
        copy.setMasks(source.masks());
        copy.setBakedMasks(source.bakedMasks());
        return finish(copy, source, false);
    }

    public static SceneObject duplicateMaskedPieces(SceneObject source) {
        var copy = copyOf(source);
        if (source.splats() != null) {
            // The active masks are baked into the source data before it is attached. Attaching
            // then bakes against the copy's still-empty baked list, which leaves the data
            // unchanged.
            copy.attachSplats(MaskedSource.bake(source.splats(), source.masks()), source.sourcePath());
        } else {
            copy.attachMesh(MaskedSource.bake(source.mesh(), source.masks()), source.sourcePath());
        }
        // The new object starts with no masks; all of the source's masks are recorded as baked.
        copy.setBakedMasks(concatenated(source));
        return finish(copy, source, true);
    }

    private static SceneObject copyOf(SceneObject source) {
        // The copy starts with a null mesh, so every source change happens through attach.
        // Position is set separately because the constructor places the object at initialPosition.
        var copy = new SceneObject(OtsClientState.nextId(), copyName(source.name()), null, source.initialPosition());

        copy.position().set(source.position());
        copy.origin().set(source.origin());
        copy.rotation().set(source.rotation());
        copy.setScale(source.scale());
        copy.setScaleLinked(source.scaleLinked());

        copy.setSeed(source.seed());
        copy.setVoxeliseSettings(source.voxeliseSettings());
        copy.setSplatVoxeliseSettings(source.splatVoxeliseSettings());
        copy.setInteriorSettings(source.interiorSettings());
        copy.setVoxelModifiers(source.voxelModifiers());

        copy.setBlockifySettings(source.blockifySettings());
        copy.setPalettePreset(source.palettePreset());
        copy.setMinBlockCountEnabled(source.minBlockCountEnabled());
        copy.setMinBlockCountValue(source.minBlockCountValue());
        copy.setMaxUniqueBlocksEnabled(source.maxUniqueBlocksEnabled());
        copy.setMaxUniqueBlocksValue(source.maxUniqueBlocksValue());
        copy.setBlockModifiers(source.blockModifiers());

        copy.setViewMode(source.viewMode());
        // View mode is set first, but the copy has no voxels or blocks yet, so sliceLayerBounds
        // returns null and the layer is copied unclamped.
        copy.setSliceSettings(source.sliceSettings());
        copy.setPasteMode(source.pasteMode());
        copy.setTranslucentBlocks(source.translucentBlocks());
        copy.setVisible(source.isVisible());

        return copy;
    }

    private static List<SourceMask> concatenated(SceneObject source) {
        // Baked masks come first, then the active ones, keeping the order in which they were
        // applied.
        return Stream.concat(source.bakedMasks().stream(), source.masks().stream()).toList();
    }

    private static SceneObject finish(SceneObject copy, SceneObject source, boolean baked) {
        OtsClientState.addObject(copy);
        OtsClientState.select(copy.id());

        // mask_count counts the source's active masks only, including in the baked case where they
        // were baked into the copy.
        Telemetry.emit("mod_object_duplicate", Map.of(
                "baked", baked,
                "mask_count", source.masks().size(),
                "source", source.splats() != null ? "splat" : "mesh"
        ));

        ObjectManagerScreenController.refreshIfShowing(copy);
        return copy;
    }

    private static String copyName(String name) {
        // A copy of "Chair" becomes "Chair Copy". Names are not checked for uniqueness, so
        // duplicating twice gives two objects named "Chair Copy".
        return name + " Copy";
    }
}
