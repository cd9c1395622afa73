/*
 * Draws a BlockGhostData placed at a world position. Sections whose local bounds, shifted to that
 * position, are outside the frustum are dropped, and the rest are sorted far to near by centre
 * distance. Every remaining vertex is then written to one translucent emissive buffer for the
 * data's atlas. Vertices are drawn relative to the camera, so the pose stack is translated by
 * object minus camera position for the draw and restored afterwards.
 */
package pribevo.ots.client.render.block;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class BlockGhostRenderer {
    private BlockGhostRenderer() {}

    public static void render(
        BlockGhostData data,
        Vector3d objectPosition,
        PoseStack poseStack,
        MultiBufferSource.BufferSource bufferSource,
        Vec3 cameraPos,
        Frustum frustum
    ) {
        // With no sections there is nothing to cull or draw, so the pose stack and buffer are left
        // untouched.
        if (data.sections().isEmpty()) {
            return;
        }

        List<BlockGhostData.Section> visible = new ArrayList<>();
        for (var section : data.sections()) {
            // Section bounds are local to the object, so they must be offset by the object
            // position before the frustum test.
            var worldBounds = section.localBounds().move(objectPosition.x, objectPosition.y, objectPosition.z);
            if (frustum.isVisible(worldBounds)) {
                visible.add(section);
            }
        }

        if (visible.isEmpty()) {
            return;
        }

        double camX = cameraPos.x();
        double camY = cameraPos.y();
        double camZ = cameraPos.z();
        // Far-to-near order for translucent blending
        visible.sort((a, b) -> Double.compare(
            distanceSquared(b, objectPosition, camX, camY, camZ),
            distanceSquared(a, objectPosition, camX, camY, camZ))
        );

        poseStack.pushPose();
        // Vertex positions are object-local, so this single translation places them correctly in
        // camera-relative space.
        poseStack.translate(objectPosition.x - camX, objectPosition.y - camY, objectPosition.z - camZ);

        var pose = poseStack.last();
        var matrix = pose.pose();
        var consumer = bufferSource.getBuffer(RenderTypes.entityTranslucentEmissive(data.atlasLocation()));

        for (var section : visible) {
            float[] verts = section.vertexData();
            // The bound check stops at the last whole vertex; a 30-float array yields 2 vertices
            // and the 6 trailing floats are ignored.
            for (int i = 0; i + BlockGhostData.FLOATS_PER_VERTEX <= verts.length; i += BlockGhostData.FLOATS_PER_VERTEX) {
                consumer.addVertex(matrix, verts[i], verts[i + 1], verts[i + 2])
                    .setColor(verts[i + 3], verts[i + 4], verts[i + 5], verts[i + 6])
                    .setUv(verts[i + 7], verts[i + 8])
                    // No overlay, full-bright lightmap.
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(0xF000F0)
                    .setNormal(pose, verts[i + 9], verts[i + 10], verts[i + 11]);
            }
        }

        // Pairs with the push above so callers get their pose stack back unchanged.
        poseStack.popPose();
    }

    /**
     * Measures from the camera to the centre of the section's local bounds shifted by the object
     * position; the square root is skipped because only ordering matters. Bounds 0..16 on each
     * axis, with object and camera at the origin, give centre (8, 8, 8) and 192.
     */
    private static double distanceSquared(
        BlockGhostData.Section section,
        Vector3d objectPosition,
        double camX,
        double camY,
        double camZ
    ) {
        double cx = objectPosition.x + (section.localBounds().minX + section.localBounds().maxX) * 0.5 - camX;
        double cy = objectPosition.y + (section.localBounds().minY + section.localBounds().maxY) * 0.5 - camY;
        double cz = objectPosition.z + (section.localBounds().minZ + section.localBounds().maxZ) * 0.5 - camZ;
        return cx * cx + cy * cy + cz * cz;
    }
}
