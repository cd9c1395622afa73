// Stands in for the game: a named way to draw, which buffers are grouped by.
package net.minecraft.client.renderer.rendertype;

public record RenderType(String name, RenderSetup setup) {

    public static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name, setup);
    }
}
