// Stands in for the game: what a frame's renderers submit their geometry to. The game draws the
// submitted geometry later; the stand-in runs each renderer at once into a buffer per render type,
// so a host can read back what a frame submitted.
package net.minecraft.client.renderer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

public class SubmitNodeCollector {

    private final Map<RenderType, BufferBuilder> submitted = new LinkedHashMap<>();

    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        renderer.render(poseStack.last(), submitted.computeIfAbsent(renderType, type -> new BufferBuilder()));
    }

    /** The vertices received so far, by render type, in the order the types first came. */
    public Map<RenderType, BufferBuilder> submitted() {
        return Collections.unmodifiableMap(submitted);
    }

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer buffer);
    }
}
