package pribevo.ots.core.mesh;

/**
 * TextureSampling is how a texture is to be read.
 * <p>
 * Linear blends the neighbouring texels, nearest takes the texel that falls under each point.
 */
public enum TextureSampling
{
    /**
     * MeshTexture.sample treats anything other than NEAREST as LINEAR.
     */
    LINEAR,
    NEAREST
}
