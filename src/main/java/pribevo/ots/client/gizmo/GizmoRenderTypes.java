/*
 * Builds one render type for gizmos when the class loads: it registers a pipeline that draws
 * position-color triangles with the vanilla position-color shaders, then wraps that pipeline in a
 * render type exposed as a shared constant.
 */
package pribevo.ots.client.gizmo;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/**
 * Render types used to draw gizmos.
 *
 * <p>Reuses Minecraft's {@code MATRICES_PROJECTION_SNIPPET} and the vanilla
 * {@code core/position_color} shader pair for the solid gizmo pipeline.
 */
public final class GizmoRenderTypes {

    /**
     * Holds only static constants, so it is never instantiated.
     */
    private GizmoRenderTypes() {}

    /**
     * Created once during static initialisation, so the pipeline is registered the first time this
     * class is touched.
     */
    public static final RenderType SOLID_NO_DEPTH = buildSolidNoDepth();

    private static RenderType buildSolidNoDepth() {
        // Translucent, unculled position-color triangles, sorted on upload.
        RenderPipeline pipeline = RenderPipelines.register(RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("ots", "pipeline/gizmo_solid"))
                .withVertexShader("core/position_color")
                .withFragmentShader("core/position_color")
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                .withCull(false)
                .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLES)
                .build());
        // Upload sorting orders the translucent triangles so that overlapping gizmo faces blend
        // consistently.
        return RenderType.create("ots_gizmo_solid", RenderSetup.builder(pipeline).sortOnUpload().createRenderSetup());
    }
}
