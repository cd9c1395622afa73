// Stands in for the game: its built-in registries. The stand-in game knows a few blocks, each with
// a texture under stubs/assets but air, which has none.
package net.minecraft.core.registries;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {

    private static final Set<Identifier> BLOCK_NAMES = new LinkedHashSet<>(Stream.of(
            "air", "stone", "dirt", "oak_planks", "sand", "white_wool", "red_wool", "green_wool",
            "blue_wool", "yellow_wool", "black_wool"
    ).map(path -> Identifier.fromNamespaceAndPath("minecraft", path)).toList());

    public static final Registry<Block> BLOCK = () -> BLOCK_NAMES;

    private BuiltInRegistries() {
    }
}
