/*
 * Holds voxel ghost geometry as sections with local bounds and flat vertex arrays of position plus
 * RGBA colour.
 */
package pribevo.ots.client.render.voxel;

import java.util.List;

import net.minecraft.world.phys.AABB;

public record VoxelGhostData(List<Section> sections, AABB bounds) {
    public static final int FLOATS_PER_VERTEX = 7;

    public record Section(int sectionX, int sectionY, int sectionZ, AABB localBounds, float[] vertexData) {}
}
