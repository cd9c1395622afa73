package pribevo.ots.core.block.modifiers;

import it.unimi.dsi.fastutil.ints.Int2IntMaps;

import java.util.Optional;

import pribevo.ots.core.block.BlockAtlas;
import pribevo.ots.core.block.BlockMesh;

/**
 * One modifier in an object's block stack, saved with its kind. Replace turns every block named
 * from into the block named to.
 */
public record BlockModifierInstance(Kind kind, String from, String to) {

    public enum Kind { REPLACE }

    public static BlockModifierInstance replace(String from, String to) {
        return new BlockModifierInstance(Kind.REPLACE, from, to);
    }

    /**
     * Returns the error, if any; on an error the mesh is left as it was.
     */
    public Optional<String> apply(BlockMesh mesh, BlockAtlas atlas) {
        return switch (kind) {
            case REPLACE -> replace(mesh, atlas);
        };
    }

    private Optional<String> replace(BlockMesh mesh, BlockAtlas atlas) {
        var fromId = atlas.getBlockId(from);
        if (fromId.isEmpty()) return unknown(from);
        var toId = atlas.getBlockId(to);
        if (toId.isEmpty()) return unknown(to);
        mesh.replaceBlocks(Int2IntMaps.singleton(fromId.getAsInt(), toId.getAsInt()), atlas);
        return Optional.empty();
    }

    private static Optional<String> unknown(String name) {
        return Optional.of("Unknown block '" + name + "'.");
    }

}
