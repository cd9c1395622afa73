/*
 * Triangle positions, texture coordinates and indices, naming one texture by index.
 */
package pribevo.ots.core.mesh;

public record TexturedPrimitive(
        float[] positions,
        float[] texcoords,
        int[] indices,
        int textureIndex
) {}
