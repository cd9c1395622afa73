// Stands in for the game: its registry of render pipelines, and the ones the stand-in render types use.
package net.minecraft.client.renderer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

public final class RenderPipelines {

    private static final Map<Identifier, RenderPipeline> BY_LOCATION = new ConcurrentHashMap<>();

    public static final RenderPipeline.Snippet MATRICES_PROJECTION_SNIPPET =
            new RenderPipeline.Snippet(List.of("DynamicTransforms", "Projection"));

    public static final RenderPipeline DEBUG_QUADS = register(translucent("debug_quads", "core/position_color")
            .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS)
            .build());

    public static final RenderPipeline ENTITY_TRANSLUCENT_EMISSIVE = register(translucent("entity_translucent_emissive", "core/entity")
            .withVertexFormat(DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS)
            .build());

    private RenderPipelines() {
    }

    /** A location names one pipeline only. */
    public static RenderPipeline register(RenderPipeline pipeline) {
        if (BY_LOCATION.putIfAbsent(pipeline.location(), pipeline) != null) {
            throw new IllegalStateException("Pipeline already registered: " + pipeline.location());
        }
        return pipeline;
    }

    private static RenderPipeline.Builder translucent(String name, String shader) {
        return RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("minecraft", "pipeline/" + name))
                .withVertexShader(shader)
                .withFragmentShader(shader)
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                .withCull(false);
    }
}
