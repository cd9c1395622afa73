package pribevo.ots.core.block.modifiers;

import java.util.List;
import java.util.Optional;

import pribevo.ots.core.block.BlockAtlas;
import pribevo.ots.core.block.BlockMesh;

public final class BlockModifiers {

    private BlockModifiers() {
    }

    /**
     * Applies the modifiers in order; the first error ends the run, leaving the earlier modifiers'
     * changes in place.
     */
    public static Optional<String> apply(BlockMesh mesh, BlockAtlas atlas, List<BlockModifierInstance> modifiers) {
        for (var modifier : modifiers) {
            var error = modifier.apply(mesh, atlas);
            if (error.isPresent()) return error;
        }
        return Optional.empty();
    }

}
