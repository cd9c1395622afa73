/*
 * Collects a mesh's coloured primitives, textured primitives and textures in three lists, each
 * appended in call order. The getters return the live lists, so changes made through them alter
 * the mesh itself.
 */
package pribevo.ots.core.mesh;

import java.util.ArrayList;
import java.util.List;

public final class OtsMesh
{
    private final List<ColouredPrimitive> primitivesColoured = new ArrayList<>();
    private final List<TexturedPrimitive> primitivesTextured = new ArrayList<>();
    private final List<MeshTexture> textures = new ArrayList<>();

    public OtsMesh()
    {
    }

    public List<ColouredPrimitive> primitivesColoured()
    {
        return primitivesColoured;
    }

    public List<TexturedPrimitive> primitivesTextured()
    {
        return primitivesTextured;
    }

    public List<MeshTexture> textures()
    {
        return textures;
    }

    public void addColouredPrimitive(ColouredPrimitive primitive)
    {
        primitivesColoured.add(primitive);
    }

    public void addTexturedPrimitive(TexturedPrimitive primitive)
    {
        primitivesTextured.add(primitive);
    }

    /**
     * Returns the new texture's position in the list.
     */
    public int addTexture(MeshTexture texture)
    {
        textures.add(texture);

        return textures.size() - 1;
    }

    /**
     * Textures alone do not count, so a mesh that has textures but no primitives is empty.
     */
    public boolean isEmpty()
    {
        return primitivesColoured.isEmpty() && primitivesTextured.isEmpty();
    }
}
