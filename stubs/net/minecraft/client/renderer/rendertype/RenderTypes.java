// Stands in for the game: the game's own render types that the mod draws with.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class RenderTypes {

    private static final RenderType DEBUG_QUADS = RenderType.create("debug_quads",
            RenderSetup.builder(RenderPipelines.DEBUG_QUADS).sortOnUpload().createRenderSetup());

    private RenderTypes() {
    }

    public static RenderType debugQuads() {
        return DEBUG_QUADS;
    }

    /** Equal for the same texture, so its vertices share one buffer. */
    public static RenderType entityTranslucentEmissive(Identifier texture) {
        return RenderType.create("entity_translucent_emissive", RenderSetup.builder(RenderPipelines.ENTITY_TRANSLUCENT_EMISSIVE)
                .withTexture("Sampler0", texture)
                .sortOnUpload()
                .createRenderSetup());
    }
}
