/*
 * Checks that RuntimeAtlasBuilder builds one shared atlas of the textured blocks with fixed
 * colours. It also checks that ObjectPalette.idsFor picks every atlas id under the default preset,
 * and only the known, listed names under CUSTOM.
 */
package pribevo.ots.client.atlas;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import pribevo.ots.client.scene.SceneObject;

class RuntimeAtlasBuilderTest {

    @Test
    void atlasHoldsTheTexturedBlocksWithTheirColours() {
        var atlas = RuntimeAtlasBuilder.get().atlas();
        // Maps each atlas id to its block name and colour, so the whole atlas can be compared to
        // one map. Duplicate names would make toMap throw.
        var colours = atlas.ids().stream()
                .collect(Collectors.toMap(id -> atlas.getBlockName(id).orElseThrow(), atlas::getColour));
        // Air has no texture, so it is left out.
        assertEquals(Map.of("minecraft:stone", 0x7D7D7D, "minecraft:dirt", 0x866043,
                "minecraft:oak_planks", 0xA2824E, "minecraft:sand", 0xDBCFA3, "minecraft:white_wool", 0xE9ECEC,
                "minecraft:red_wool", 0xA02722, "minecraft:green_wool", 0x546D1B, "minecraft:blue_wool", 0x35399D,
                "minecraft:yellow_wool", 0xF8C527, "minecraft:black_wool", 0x141519), colours);
        // get() must hand back the same instance each time, so every caller shares one atlas.
        assertSame(RuntimeAtlasBuilder.get(), RuntimeAtlasBuilder.get());
    }

    @Test
    void paletteIsEveryIdForAllAndTheKnownNamesForCustom() {
        var atlas = RuntimeAtlasBuilder.get();
        var object = new SceneObject(1, "Chair", null, new Vector3d());
        // A new object uses a preset other than CUSTOM, so its palette is every id in the atlas,
        // in atlas order.
        assertEquals(atlas.atlas().ids(), ObjectPalette.idsFor(object, atlas));

        object.setPalettePreset(PalettePreset.CUSTOM);
        object.setBlockifySettings(object.blockifySettings().withPaletteBlockNames(
                List.of("minecraft:red_wool", "minecraft:air", "othermod:brick", "minecraft:stone")));
        // Air has no atlas entry and othermod:brick is unknown, so both are dropped. The remaining
        // names keep their listed order: red wool, then stone.
        assertEquals(List.of("minecraft:red_wool", "minecraft:stone"), ObjectPalette.idsFor(object, atlas).stream()
                .map(id -> atlas.atlas().getBlockName(id).orElseThrow()).toList());
    }
}
