package pribevo.ots.client.platform;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.CameraRenderState;

/** What a renderer needs to submit geometry for one frame. */
public record OtsSubmitContext(PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
}
