package pribevo.ots.client.render;

import net.minecraft.world.phys.AABB;

/** One section's share of a ghost vertex buffer, culled as a whole by its bounds. */
public record GhostSection(AABB bounds, int firstVertex, int vertexCount) {
}
