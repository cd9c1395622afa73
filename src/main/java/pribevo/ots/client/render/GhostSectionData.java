package pribevo.ots.client.render;

import java.nio.ByteBuffer;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;

/**
 * A built ghost: one vertex buffer that its sections split into ranges. The atlas is null for
 * untextured geometry.
 */
public record GhostSectionData(ByteBuffer vertexData, List<GhostSection> sections, AABB bounds, Identifier atlasLocation) {
}
