package pribevo.ots.core.mesh;

import org.joml.Vector3f;

/**
 * An axis-aligned box around a mesh's positions.
 */
public record MeshBounds(Vector3f min, Vector3f max)
{
    /**
     * The box around every primitive's positions; an empty mesh gives infinite bounds.
     */
    public static MeshBounds compute(OtsMesh mesh)
    {
        var min = new Vector3f(Float.POSITIVE_INFINITY);
        var max = new Vector3f(Float.NEGATIVE_INFINITY);
        for (var primitive : mesh.primitivesColoured())
        {
            include(primitive.positions(), min, max);
        }
        for (var primitive : mesh.primitivesTextured())
        {
            include(primitive.positions(), min, max);
        }
        return new MeshBounds(min, max);
    }

    /**
     * The eight corners as new vectors, so callers may change them.
     */
    public Vector3f[] corners()
    {
        var corners = new Vector3f[8];
        for (int i = 0; i < 8; i++)
        {
            corners[i] = new Vector3f(
                    (i & 1) == 0 ? min.x : max.x,
                    (i & 2) == 0 ? min.y : max.y,
                    (i & 4) == 0 ? min.z : max.z
            );
        }
        return corners;
    }

    private static void include(float[] positions, Vector3f min, Vector3f max)
    {
        for (int i = 0; i + 2 < positions.length; i += 3)
        {
            min.min(new Vector3f(positions[i], positions[i + 1], positions[i + 2]));
            max.max(new Vector3f(positions[i], positions[i + 1], positions[i + 2]));
        }
    }
}
