package pribevo.ots.core.mesh;

/**
 * TextureWrapping is how a texture is to be sampled outside its 0-1 coordinates.
 * <p>
 * Repeat wraps around, Clamp stands at the edge of the texture.
 */
public enum TextureWrapping
{
    /**
     * Any value other than CLAMP is sampled by taking the fractional part of the coordinate.
     */
    CLAMP,
    REPEAT
}
