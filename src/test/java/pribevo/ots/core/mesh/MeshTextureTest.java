/*
 * Builds a one-row, four-texel texture and checks three sampling rules against it: REPEAT wraps u
 * round while CLAMP holds it at the edge texel, NEAREST takes one texel while LINEAR blends
 * neighbours in linear light, and TextureSat area sampling follows the wrapping across the u = 0
 * seam.
 */
package pribevo.ots.core.mesh;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MeshTextureTest
{
    private static final int RED = 0xFF0000, BLACK = 0, WHITE = 0xFFFFFF, BLUE = 0x0000FF;

    // One row of four texels: red, black, white, blue.
    private static MeshTexture texture(TextureWrapping wrap)
    {
        // Four bytes a texel, RGBA; the alpha bytes stay zero.
        byte[] data = new byte[16];
        int[] texels = {RED, BLACK, WHITE, BLUE};

        for (int i = 0; i < 4; i++)
        {
            data[i * 4] = (byte) (texels[i] >> 16);
            data[i * 4 + 1] = (byte) (texels[i] >> 8);
            data[i * 4 + 2] = (byte) texels[i];
        }

        // Width 4, height 1, with the same wrapping on both axes.
        return new MeshTexture(4, 1, data, TextureSampling.LINEAR, TextureSampling.NEAREST, wrap, wrap);
    }

    @Test
    void repeatWrapsAndClampStopsAtTheEdge()
    {
        MeshTexture repeat = texture(TextureWrapping.REPEAT);
        MeshTexture clamp = texture(TextureWrapping.CLAMP);

        // REPEAT: u = 1.25 wraps to 0.25, texel 1 (black); u = -0.25 wraps to 0.75, texel 3
        // (blue). CLAMP pins the same two to the last and first texels.
        assertEquals(BLACK, repeat.sample(1.25f, 0.5f, TextureSampling.NEAREST));
        assertEquals(BLUE, repeat.sample(-0.25f, 0.5f, TextureSampling.NEAREST));
        assertEquals(BLUE, clamp.sample(1.25f, 0.5f, TextureSampling.NEAREST));
        assertEquals(RED, clamp.sample(-0.25f, 0.5f, TextureSampling.NEAREST));
    }

    @Test
    void nearestTakesOneTexelAndLinearBlendsInLinearLight()
    {
        MeshTexture texture = texture(TextureWrapping.CLAMP);

        assertEquals(WHITE, texture.sample(0.5f, 0.5f, TextureSampling.NEAREST));
        // u = 0.5 lies halfway between black and white; blending in linear light and encoding back
        // gives 0xBC per channel rather than 0x80.
        assertEquals(0xBCBCBC, texture.sample(0.5f, 0.5f, TextureSampling.LINEAR));
    }

    @Test
    void areaUnderRepeatReachesAcrossTheSeam()
    {
        // A two-texel foot centred on u = 0 covers the last texel and the first.
        assertEquals(0xBC00BC, new TextureSat(texture(TextureWrapping.REPEAT)).sampleArea(0, 0.5f, 0.125f, 0));
        // Under CLAMP the part of the foot left of u = 0 takes the red edge texel, so only red is
        // averaged; under REPEAT it took in blue too, giving 0xBC00BC, the linear-light mean of
        // red and blue.
        assertEquals(RED, new TextureSat(texture(TextureWrapping.CLAMP)).sampleArea(0, 0.5f, 0.125f, 0));
    }
}
