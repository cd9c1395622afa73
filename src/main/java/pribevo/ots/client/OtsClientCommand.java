/*
 * Builds the Brigadier tree for the ots command, generic over the loader's source type S, turning
 * each S into an OtsCommandSource through the supplied function. The helpers wrap each action: run
 * looks up the selected object when the command executes, refuses an action that needs one when
 * none is selected, and turns an IOException into an error with result 0. The text, id and slice
 * helpers add argument parsing in front of run or, for id, an existence check. The leaves hand off
 * to ObjectSpawner, SceneObjectDuplicator, ObjectLibrary and OtsClientState, or change the
 * selected SceneObject directly.
 */
package pribevo.ots.client;

import java.io.IOException;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.ObjIntConsumer;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import pribevo.ots.client.platform.OtsCommandSource;
import pribevo.ots.client.platform.OtsCommandTree;
import pribevo.ots.client.scene.ObjectSpawner;
import pribevo.ots.client.scene.OtsClientState;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.scene.SceneObjectDuplicator;
import pribevo.ots.client.scene.SliceMode;
import pribevo.ots.client.scene.SliceSettings;
import pribevo.ots.client.scene.ViewMode;
import pribevo.ots.client.scene.persist.ObjectLibrary;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * The {@code ots} client command: the player's way to import, convert, save and spawn objects.
 */
public final class OtsClientCommand implements OtsCommandTree {

    /** What a command line does with its source and, where it needs one, the selected object. */
    private interface Action {
        /**
         * selected is null when nothing is selected and the action was built with needsSelection
         * false, as for import, spawn and list.
         */
        void run(OtsCommandSource source, SceneObject selected) throws IOException;
    }

    /**
     * text is the whole rest of the input after the literal, spaces included.
     */
    private interface TextAction {
        void run(OtsCommandSource source, SceneObject selected, String text) throws IOException;
    }

    @Override
    public <S> LiteralArgumentBuilder<S> build(Function<S, OtsCommandSource> sources) {
        // import and spawn work without a selection; relink, duplicate, save, view and slice need
        // one; select and remove go through id instead of run, so they check the id and not the
        // selection. Each slice branch builds its Command while executing, passing null or the
        // parsed layer, and runs it on the same context.
        return LiteralArgumentBuilder.<S>literal("ots")
                .then(LiteralArgumentBuilder.<S>literal("import").then(text("file", sources, false,
                        (source, selected, file) -> ObjectSpawner.importFile(Minecraft.getInstance(), file))))
                .then(LiteralArgumentBuilder.<S>literal("relink").then(text("file", sources, true,
                        (source, selected, file) -> ObjectSpawner.relink(Minecraft.getInstance(), selected, file))))
                .then(LiteralArgumentBuilder.<S>literal("duplicate")
                        .executes(run(sources, true, (source, selected) -> SceneObjectDuplicator.duplicate(selected)))
                        .then(LiteralArgumentBuilder.<S>literal("masked").executes(run(sources, true, (source, selected) -> {
                            // When there are no masks, needsMasks has already sent the error, yet
                            // the command still returns 1 because nothing was thrown.
                            if (needsMasks(source, selected)) SceneObjectDuplicator.duplicateMaskedPieces(selected);
                        }))))
                .then(LiteralArgumentBuilder.<S>literal("save")
                        .executes(run(sources, true, (source, selected) -> save(source, selected, false)))
                        .then(LiteralArgumentBuilder.<S>literal("baked").executes(run(sources, true, (source, selected) -> {
                            // Same rule as the masked duplicate: a save with no masks reports the
                            // error and returns 1.
                            if (needsMasks(source, selected)) save(source, selected, true);
                        }))))
                .then(LiteralArgumentBuilder.<S>literal("spawn").then(text("file", sources, false, (source, selected, file) -> {
                    // A failed spawn sends an error but returns 1, because only an IOException
                    // makes run return 0.
                    if (!ObjectLibrary.spawn(Minecraft.getInstance(), file)) {
                        source.sendError(Component.literal("Could not spawn '" + file + "' from the library."));
                    }
                })))
                .then(LiteralArgumentBuilder.<S>literal("list").executes(run(sources, false, (source, selected) -> list(source))))
                .then(LiteralArgumentBuilder.<S>literal("select").then(id(sources, (source, id) -> OtsClientState.select(id))))
                .then(LiteralArgumentBuilder.<S>literal("remove").then(id(sources, (source, id) -> OtsClientState.removeObject(id))))
                .then(LiteralArgumentBuilder.<S>literal("view").then(text("mode", sources, true, (source, selected, mode) -> {
                    // Matching ignores case, so "Voxels" and "VOXELS" both pick the same view.
                    ViewMode view = parse(ViewMode.class, mode);
                    if (view == null) source.sendError(Component.literal("No view '" + mode + "'; use mesh, voxels or blocks."));
                    else selected.setViewMode(view);
                })))
                .then(LiteralArgumentBuilder.<S>literal("slice").then(RequiredArgumentBuilder.<S, String>argument("mode", StringArgumentType.word())
                        .executes(context -> slice(sources, context, null).run(context))
                        .then(RequiredArgumentBuilder.<S, Integer>argument("layer", IntegerArgumentType.integer())
                                .executes(context -> slice(sources, context, IntegerArgumentType.getInteger(context, "layer")).run(context)))));
    }

    /**
     * greedyString takes the rest of the line, so a file name may contain spaces, and the argument
     * must end its branch. The Command from run is built per execution and run at once, so it
     * reads the argument from this context.
     */
    private static <S> RequiredArgumentBuilder<S, String> text(String name, Function<S, OtsCommandSource> sources,
            boolean needsSelection, TextAction action) {
        return RequiredArgumentBuilder.<S, String>argument(name, StringArgumentType.greedyString())
                .executes(context -> run(sources, needsSelection,
                        (source, selected) -> action.run(source, selected, StringArgumentType.getString(context, name))).run(context));
    }

    /**
     * The id is checked against OtsClientState before the action runs; an unknown id sends an
     * error and still returns 1.
     */
    private static <S> RequiredArgumentBuilder<S, Integer> id(Function<S, OtsCommandSource> sources,
            ObjIntConsumer<OtsCommandSource> action) {
        return RequiredArgumentBuilder.<S, Integer>argument("id", IntegerArgumentType.integer()).executes(context -> {
            OtsCommandSource source = sources.apply(context.getSource());
            int id = IntegerArgumentType.getInteger(context, "id");
            if (OtsClientState.getObject(id).isEmpty()) source.sendError(Component.literal("No object with id " + id + "."));
            else action.accept(source, id);
            return 1;
        });
    }

    /** Without a layer the object keeps the one it has. */
    private static <S> Command<S> slice(Function<S, OtsCommandSource> sources, CommandContext<S> context, Integer layer) {
        // The mode is read here, but parsed inside the action, so an unknown mode is reported only
        // after the selection check passes.
        String mode = StringArgumentType.getString(context, "mode");
        return run(sources, true, (source, selected) -> {
            SliceMode slice = parse(SliceMode.class, mode);
            if (slice == null) {
                source.sendError(Component.literal("No slice mode '" + mode + "'; use off, layer_only, layer_and_below or layer_and_above."));
            } else {
                // With no layer the current one is kept: after "slice layer_only 5", "slice
                // layer_and_below" still uses layer 5. "slice off 3" stores layer 3 with the mode
                // off.
                selected.setSliceSettings(new SliceSettings(slice, layer != null ? layer : selected.sliceSettings().layer()));
            }
        });
    }

    /**
     * Every leaf except the id ones goes through here, so the selection check and the IOException
     * handling live in one place.
     */
    private static <S> Command<S> run(Function<S, OtsCommandSource> sources, boolean needsSelection, Action action) {
        return context -> {
            OtsCommandSource source = sources.apply(context.getSource());
            // The selection is read at each execution, not when the tree is built, so a later
            // select takes effect.
            SceneObject selected = OtsClientState.selected().orElse(null);
            if (needsSelection && selected == null) {
                source.sendError(Component.literal("No object is selected."));
                // Result 0 tells Brigadier the command failed; the action is not run.
                return 0;
            }
            try {
                action.run(source, selected);
            } catch (IOException e) {
                source.sendError(Component.literal(e.getMessage()));
                return 0;
            }
            return 1;
        };
    }

    /**
     * Reports the error itself, so callers only branch on the result.
     */
    private static boolean needsMasks(OtsCommandSource source, SceneObject selected) {
        boolean hasMasks = SceneObjectDuplicator.hasMasksToResolve(selected);
        if (!hasMasks) source.sendError(Component.literal("'" + selected.name() + "' has no masks to bake."));
        return hasMasks;
    }

    private static void save(OtsCommandSource source, SceneObject selected, boolean baked) throws IOException {
        // ObjectLibrary.save returns the name that is shown back; its IOException goes up to run,
        // which sends it as an error.
        source.sendFeedback(Component.literal("Saved '" + selected.name() + "' as " + ObjectLibrary.save(selected, baked) + "."));
    }

    private static void list(OtsCommandSource source) {
        // With no objects this line is the only output, since the loop below has nothing to print.
        if (OtsClientState.objects().isEmpty()) source.sendFeedback(Component.literal("No objects."));
        for (SceneObject object : OtsClientState.objects()) {
            // A line reads, for example, "#3 'Chair' (selected) view voxels, voxels 1200, blocks
            // 0"; a missing voxel or block grid counts as 0.
            StringBuilder line = new StringBuilder("#" + object.id() + " '" + object.name() + "'");
            if (object.id() == OtsClientState.selectedId()) line.append(" (selected)");
            line.append(" view ").append(object.effectiveViewMode().name().toLowerCase(Locale.ROOT))
                    .append(", voxels ").append(object.voxels() == null ? 0 : object.voxels().voxels().size())
                    .append(", blocks ").append(object.blocks() == null ? 0 : object.blocks().blocks().size());
            if (object.activeJob() != null) {
                line.append(", ").append(object.activeJob().verb()).append(' ')
                        .append(Math.round(object.activeJob().tracker().fraction() * 100)).append('%');
            }
            if (object.blockifyError() != null) line.append(", error: ").append(object.blockifyError());
            if (object.isSourceMissing()) line.append(", source missing");
            source.sendFeedback(Component.literal(line.toString()));
        }
    }

    /**
     * A linear scan that ignores case; null means no constant matched, and each caller turns that
     * into an error listing the choices.
     */
    private static <E extends Enum<E>> E parse(Class<E> type, String name) {
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equalsIgnoreCase(name)) return constant;
        }
        return null;
    }
}
