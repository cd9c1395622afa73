package pribevo.ots.client.platform;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.state.CameraRenderState;

/** What a renderer needs after the level's translucent pass. */
public record OtsLevelRenderContext(PoseStack poseStack, CameraRenderState camera) {
}
