// Stands in for the game: the shaders, uniforms, blending and vertex layout of one kind of draw.
package com.mojang.blaze3d.pipeline;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

public record RenderPipeline(Identifier location, List<String> uniforms, String vertexShader, String fragmentShader,
                             ColorTargetState colorTargetState, boolean cull, VertexFormat vertexFormat,
                             VertexFormat.Mode vertexFormatMode) {

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) {
            builder.uniforms.addAll(snippet.uniforms());
        }
        return builder;
    }

    /** Uniforms several pipelines share. */
    public record Snippet(List<String> uniforms) {
    }

    public static final class Builder {
        private final List<String> uniforms = new ArrayList<>();
        private Identifier location;
        private String vertexShader;
        private String fragmentShader;
        private ColorTargetState colorTargetState;
        private boolean cull = true;
        private VertexFormat vertexFormat;
        private VertexFormat.Mode vertexFormatMode;

        private Builder() {
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(String shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(String shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withVertexFormat(VertexFormat format, VertexFormat.Mode mode) {
            this.vertexFormat = format;
            this.vertexFormatMode = mode;
            return this;
        }

        public RenderPipeline build() {
            // Anything unset goes into the record as null here, while the game's builder throws
            // IllegalStateException when the location, either shader, the vertex format or its
            // mode is missing.
            return new RenderPipeline(location, List.copyOf(uniforms), vertexShader, fragmentShader, colorTargetState,
                    cull, vertexFormat, vertexFormatMode);
        }
    }
}
