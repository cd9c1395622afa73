/*
 * Draws a VoxelGhostData placed at a world position using the same cull, sort and camera-relative
 * steps as the block ghost path, but with untextured coloured quads. Sections outside the frustum
 * once shifted to the object position are skipped, and visible ones are sorted far to near. Each
 * vertex is then emitted with only position and colour into the debug quads buffer.
 */
package pribevo.ots.client.render.voxel;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3d;

public final class VoxelGhostRenderer {
    private VoxelGhostRenderer() {}

    public static void render(
        VoxelGhostData data,
        Vector3d objectPosition,
        PoseStack poseStack,
        MultiBufferSource.BufferSource bufferSource,
        Vec3 cameraPos,
        Frustum frustum
    ) {
        // Returning early avoids the sort and the pose stack push when there is nothing to draw.
        if (data.sections().isEmpty()) return;

        List<VoxelGhostData.Section> visible = new ArrayList<>();
        for (VoxelGhostData.Section section : data.sections()) {
            AABB worldBounds = section.localBounds().move(objectPosition.x, objectPosition.y, objectPosition.z);
            if (frustum.isVisible(worldBounds)) {
                visible.add(section);
            }
        }

        if (visible.isEmpty()) return;

        double camX = cameraPos.x();
        double camY = cameraPos.y();
        double camZ = cameraPos.z();
        // Comparing b before a puts the farthest section first, so nearer colour is blended over
        // farther colour.
        visible.sort((a, b) -> Double.compare(
            distanceSquared(b, objectPosition, camX, camY, camZ),
            distanceSquared(a, objectPosition, camX, camY, camZ))
        );

        poseStack.pushPose();
        // Shifts object-local vertex positions into camera-relative space; the matching pop below
        // restores the stack.
        poseStack.translate(objectPosition.x - camX, objectPosition.y - camY, objectPosition.z - camZ);

        Matrix4f matrix = poseStack.last().pose();
        // The debug quads type takes only position and colour, which matches the 7-float vertex
        // layout.
        VertexConsumer consumer = bufferSource.getBuffer(RenderTypes.debugQuads());

        for (VoxelGhostData.Section section : visible) {
            float[] verts = section.vertexData();
            // Only whole 7-float vertices are read; a 20-float array gives 2 vertices and the last
            // 6 floats are ignored.
            for (int i = 0; i + VoxelGhostData.FLOATS_PER_VERTEX <= verts.length; i += VoxelGhostData.FLOATS_PER_VERTEX) {
                consumer.addVertex(matrix, verts[i], verts[i + 1], verts[i + 2])
                    .setColor(verts[i + 3], verts[i + 4], verts[i + 5], verts[i + 6]);
            }
        }

        poseStack.popPose();
    }

    /**
     * Squared distance from the camera to the shifted centre of the section's bounds, used only as
     * a sort key.
     */
    private static double distanceSquared(
        VoxelGhostData.Section section,
        Vector3d objectPosition,
        double camX, double camY, double camZ
    ) {
        double cx = objectPosition.x + (section.localBounds().minX + section.localBounds().maxX) * 0.5 - camX;
        double cy = objectPosition.y + (section.localBounds().minY + section.localBounds().maxY) * 0.5 - camY;
        double cz = objectPosition.z + (section.localBounds().minZ + section.localBounds().maxZ) * 0.5 - camZ;
        return cx * cx + cy * cy + cz * cz;
    }
}
