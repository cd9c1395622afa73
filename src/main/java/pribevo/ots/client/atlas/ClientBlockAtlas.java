package pribevo.ots.client.atlas;

import pribevo.ots.core.block.BlockAtlas;

/**
 * The block atlas built from the running game's blocks and textures.
 */
public record ClientBlockAtlas(BlockAtlas atlas) {
}
