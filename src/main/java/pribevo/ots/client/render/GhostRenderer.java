/*
 * On each submit callback, picks the packed grid for each visible object's effective view, voxels
 * or blocks, and turns it into vertex data through PackedGridGhostBuilder. The built data is
 * cached by object id in BUILT and reused while the grid instance, slice range and alpha stay the
 * same. Vertices are drawn relative to the camera, translated by the object's render offset minus
 * the camera position, as debug quads. At the end of each submit, entries of objects no longer in
 * OtsClientState are dropped.
 */
package pribevo.ots.client.render;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import pribevo.ots.client.platform.OtsSubmitContext;
import pribevo.ots.client.render.voxel.PackedGridGhostBuilder;
import pribevo.ots.client.scene.OtsClientState;
import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.scene.ViewMode;
import pribevo.ots.core.voxel.VoxelMesh;

import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Draws each visible object's voxels or blocks as a ghost. The MESH view draws nothing here.
 */
public final class GhostRenderer {

    /**
     * Each vertex is three floats for x, y and z at bytes 0, 4 and 8, then four colour bytes at 12
     * to 15.
     */
    private static final int BYTES_PER_VERTEX = 16;
    private static final float VOXEL_ALPHA = 0.6F;
    private static final float TRANSLUCENT_BLOCK_ALPHA = 0.5F;

    /** A built ghost and what it was built from, so it is rebuilt only when one of those changes. */
    private record Built(Long2LongOpenHashMap grid, SliceRange slice, float alpha, GhostSectionData data) {
    }

    /**
     * Keyed by object id; entries live until their object leaves OtsClientState.
     */
    private static final Map<Integer, Built> BUILT = new HashMap<>();

    private GhostRenderer() {
    }

    public static void submit(OtsSubmitContext context) {
        Vec3 camera = context.camera().pos;
        for (SceneObject object : OtsClientState.objects()) {
            if (!object.isVisible()) continue;
            ViewMode view = object.effectiveViewMode();
            Long2LongOpenHashMap grid;
            Vector3d offset;
            float alpha;
            // A VOXELS view whose voxels are still null falls to the last branch and draws
            // nothing.
            if (view == ViewMode.VOXELS && object.voxels() != null) {
                grid = object.voxels().voxels();
                offset = object.voxelRenderOffset();
                alpha = VOXEL_ALPHA;
            } else if (view == ViewMode.BLOCKS) {
                grid = object.blocks().blocks();
                offset = object.blockRenderOffset();
                // Opaque blocks are drawn with alpha 1.
                alpha = object.translucentBlocks() ? TRANSLUCENT_BLOCK_ALPHA : 1.0F;
            } else {
                continue;
            }
            // Offsets are taken from the camera: an offset x of 100.5 with the camera at x 90
            // translates by 10.5.
            draw(context, ghostOf(object.id(), grid, SliceRange.from(object.sliceSettings()), alpha),
                    offset.x - camera.x(), offset.y - camera.y(), offset.z - camera.z());
        }
        // Objects that are gone keep no ghost.
        BUILT.keySet().removeIf(id -> OtsClientState.getObject(id).isEmpty());
    }

    private static GhostSectionData ghostOf(int id, Long2LongOpenHashMap grid, SliceRange slice, float alpha) {
        Built built = BUILT.get(id);
        // The grid is compared by identity, so only a new grid instance counts as a change; the
        // slice is compared with equals and the alpha as a float.
        if (built == null || built.grid() != grid || !built.slice().equals(slice) || built.alpha() != alpha) {
            built = new Built(grid, slice, alpha, PackedGridGhostBuilder.build(grid, alpha,
                    (value, normalBit) -> VoxelMesh.getVoxelPackedColour(value), slice));
            BUILT.put(id, built);
        }
        return built.data();
    }

    private static void draw(OtsSubmitContext context, GhostSectionData data, double dx, double dy, double dz) {
        // An empty ghost submits nothing and leaves the pose stack untouched.
        if (data.sections().isEmpty()) return;
        // The push and the pop below keep this translation from reaching later objects.
        context.poseStack().pushPose();
        context.poseStack().translate(dx, dy, dz);
        // The lambda reads the vertex buffer when the collector runs it, not now.
        context.collector().submitCustomGeometry(context.poseStack(), RenderTypes.debugQuads(), (pose, consumer) -> {
            ByteBuffer vertices = data.vertexData();
            // Reads up to capacity in 16-byte steps: a capacity of 64 gives 4 vertices, one quad.
            for (int at = 0; at < vertices.capacity(); at += BYTES_PER_VERTEX) {
                consumer.addVertex(pose.pose(), vertices.getFloat(at), vertices.getFloat(at + 4), vertices.getFloat(at + 8))
                        .setColor(channel(vertices, at + 12), channel(vertices, at + 13), channel(vertices, at + 14), channel(vertices, at + 15));
            }
        });
        context.poseStack().popPose();
    }

    private static float channel(ByteBuffer vertices, int at) {
        // The mask reads the byte unsigned, so a byte of -1 gives 255 and then 1.0.
        return (vertices.get(at) & 0xFF) / 255.0F;
    }
}
