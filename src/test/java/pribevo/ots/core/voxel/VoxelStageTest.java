/*
 * Runs VoxelStage on a hollow 5×5×5 box and checks the report and the mesh afterwards. It covers
 * whether the shell counts as sealed under each HoleHandling, how each InteriorFill colours the
 * 27-voxel cavity, and that removing hidden voxels takes the fill out again. It also covers when
 * colour noise reaches filled voxels, that a seed fixes the noise, and that an empty mesh is not
 * analysed. Most checks build a fresh box because run changes the mesh in place.
 */
package pribevo.ots.core.voxel;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import pribevo.ots.core.common.ColorLinear;
import pribevo.ots.core.common.Neighbourhood;
import pribevo.ots.core.voxel.interior.HoleHandling;
import pribevo.ots.core.voxel.interior.InteriorFill;
import pribevo.ots.core.voxel.interior.InteriorSettings;
import pribevo.ots.core.voxel.modifiers.VoxelModifierInstance;

class VoxelStageTest {

    private static final int RED = 0xFF0000, BLUE = 0x0000FF, GREY = 0x808080;

    /** A 5x5x5 shell around a 3x3x3 cavity; its -X face is red, the rest blue. */
    private static VoxelMesh box() {
        var mesh = new VoxelMesh(Neighbourhood.Calculations.CARDINAL);
        // A voxel goes wherever any coordinate is 0 or 4: 5³ - 3³ = 98 shell voxels, 25 red on x =
        // 0 and 73 blue.
        for (var x = 0; x < 5; x++)
            for (var y = 0; y < 5; y++)
                for (var z = 0; z < 5; z++)
                    if (x % 4 == 0 || y % 4 == 0 || z % 4 == 0) mesh.setVoxel(x, y, z, x == 0 ? RED : BLUE);
        return mesh;
    }

    private static InteriorSettings settings(HoleHandling holes, boolean fill, InteriorFill how, boolean all, boolean hollow) {
        // Fill colour is GREY; the last two flags say whether modifiers apply to all voxels and
        // whether hidden voxels are removed.
        return new InteriorSettings(holes, 1, fill, how, GREY, all, hollow);
    }

    private static InteriorSettings filled(InteriorFill how, boolean all) {
        return settings(HoleHandling.STRICT, true, how, all, false);
    }

    private static List<VoxelModifierInstance> noise(boolean surfaceOnly) {
        return List.of(new VoxelModifierInstance(VoxelModifierInstance.Kind.COLOUR_NOISE, 0.5F, surfaceOnly));
    }

    private static int colour(VoxelMesh mesh, int x, int y, int z) {
        return mesh.getVoxel(x, y, z).orElseThrow();
    }

    @Test
    void closedBoxIsSealedAndEachFillColoursItsCavity() {
        var mesh = box();
        var report = VoxelStage.run(mesh, filled(InteriorFill.FIXED, false), List.of(), 1);
        assertTrue(report.sealed());
        assertEquals(1, report.cavityCount());
        assertEquals(125, mesh.voxels().size());
        assertEquals(GREY, colour(mesh, 2, 2, 2));
        // The filled centre has all six link bits, so links are rebuilt after filling.
        assertEquals(0b111111, mesh.getVoxelAt(2, 2, 2) & 0b111111, "masks rebuilt after the fill");

        mesh = box();
        VoxelStage.run(mesh, filled(InteriorFill.AVERAGE, false), List.of(), 1);
        // AVERAGE takes the shell's mean in linear light: red from 25 of 98 voxels, blue from 73.
        assertEquals(ColorLinear.pack(25F / 98, 0, 73F / 98), colour(mesh, 2, 2, 2));

        mesh = box();
        VoxelStage.run(mesh, filled(InteriorFill.NEAREST_SURFACE, false), List.of(), 1);
        // NEAREST_SURFACE copies the closest shell colour: x = 1 is next to the red face, x = 3 to
        // a blue one.
        assertEquals(RED, colour(mesh, 1, 2, 2));
        assertEquals(BLUE, colour(mesh, 3, 2, 2));
    }

    @Test
    void holeOpensUnderStrictClosesUnderTolerantAndIsPatchedWithTheShellColour() {
        var mesh = box();
        // Taking out (0, 2, 2) opens the cavity through the red face.
        mesh.removeVoxel(0, 2, 2);
        var strict = VoxelStage.run(mesh, settings(HoleHandling.STRICT, true, InteriorFill.FIXED, false, false), List.of(), 1);
        // Under STRICT the cavity counts as open, so nothing is filled and 98 - 1 = 97 voxels
        // remain.
        assertFalse(strict.sealed());
        assertEquals(0, strict.cavityCount());
        assertEquals(97, mesh.voxels().size());

        // TOLERANT counts the same one-voxel hole as closed but leaves it empty in the mesh.
        var tolerant = VoxelStage.run(mesh, settings(HoleHandling.TOLERANT, false, InteriorFill.FIXED, false, false), noise(true), 1);
        assertTrue(tolerant.sealed());
        assertFalse(mesh.isVoxelAt(0, 2, 2));

        mesh = box();
        mesh.removeVoxel(0, 2, 2);
        var patched = VoxelStage.run(mesh, settings(HoleHandling.PATCH, true, InteriorFill.FIXED, false, false), List.of(), 1);
        assertTrue(patched.sealed());
        // PATCH fills the hole with the colour of the face around it, and the cavity is then
        // filled grey.
        assertEquals(RED, colour(mesh, 0, 2, 2));
        assertEquals(GREY, colour(mesh, 2, 2, 2));
    }

    @Test
    void removingHiddenVoxelsAfterTheFillLeavesOnlyTheShell() {
        var mesh = box();
        VoxelStage.run(mesh, settings(HoleHandling.STRICT, true, InteriorFill.FIXED, false, true), List.of(), 1);
        // Removing hidden voxels takes the 27 fill voxels back out; a face voxel such as (1, 1, 0)
        // stays.
        assertEquals(98, mesh.voxels().size());
        assertFalse(mesh.isVoxelAt(2, 2, 2));
        assertTrue(mesh.isVoxelAt(1, 1, 0));
    }

    @Test
    void noiseReachesFilledVoxelsOnlyWhenModifiersApplyToAll() {
        var mesh = box();
        VoxelStage.run(mesh, filled(InteriorFill.FIXED, false), noise(false), 1);
        // With modifiers not applied to all, the filled centre keeps its GREY while a shell voxel
        // changes.
        assertEquals(GREY, colour(mesh, 2, 2, 2));
        assertNotEquals(BLUE, colour(mesh, 4, 2, 2));

        mesh = box();
        VoxelStage.run(mesh, filled(InteriorFill.FIXED, true), noise(false), 1);
        assertNotEquals(GREY, colour(mesh, 2, 2, 2));
    }

    @Test
    void surfaceOnlyNoiseAsksForTheAnalysisAndLeavesTheInteriorAlone() {
        var mesh = box();
        var report = VoxelStage.run(mesh, filled(InteriorFill.FIXED, true), noise(true), 1);
        // Surface-only noise keeps off the filled interior even with modifiers set to apply to
        // all.
        assertEquals(GREY, colour(mesh, 2, 2, 2));
        assertNotEquals(BLUE, colour(mesh, 4, 2, 2));
        assertFalse(report.wasSkipped());

        var unfilled = settings(HoleHandling.STRICT, false, InteriorFill.FIXED, false, false);
        // With no fill, surface-only noise still needs the analysis and gets a sealed result;
        // noise on all voxels needs none, so the analysis is skipped.
        assertTrue(VoxelStage.run(box(), unfilled, noise(true), 1).sealed());
        assertTrue(VoxelStage.run(box(), unfilled, noise(false), 1).wasSkipped());
    }

    @Test
    void aSeedGivesTheSameColoursAndAnotherSeedOthers() {
        var a = box();
        var b = box();
        var c = box();
        var unfilled = settings(HoleHandling.STRICT, false, InteriorFill.FIXED, false, false);
        VoxelStage.run(a, unfilled, noise(false), 7);
        VoxelStage.run(b, unfilled, noise(false), 7);
        VoxelStage.run(c, unfilled, noise(false), 8);
        // Equal seeds give equal voxel maps; seed 8 gives different colours.
        assertEquals(a.voxels(), b.voxels());
        assertNotEquals(a.voxels(), c.voxels());
    }

    @Test
    void anEmptyMeshIsNotAnalysed() {
        var mesh = new VoxelMesh(Neighbourhood.Calculations.CARDINAL);
        var report = VoxelStage.run(mesh, filled(InteriorFill.FIXED, false), List.of(), 1);
        // With no voxels there is nothing to analyse, and that is not reported as skipped.
        assertFalse(report.analysed());
        assertFalse(report.wasSkipped());
        assertTrue(mesh.voxels().isEmpty());
    }
}
