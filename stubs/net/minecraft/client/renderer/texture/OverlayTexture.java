// Stands in for the game: the overlay texture coordinates (hurt flash, white flash).
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {

    /** u 0 (no white flash) and v 10 (not hurt), packed v << 16 | u as the game does. */
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {
    }
}
