/*
 * Filters meshes and splat clouds through a list of source masks, letting SourceMasks decide each
 * triangle or splat. A mesh is rebuilt into a fresh OtsMesh. Every texture is copied first. Each
 * primitive then passes through keptTriangles, which flags kept triangles and marks the vertices
 * they use, then through compactionRemap, which gives those vertices dense new numbers, and
 * finally through remappedIndices, which rewrites the kept triangles. A splat cloud takes one pass
 * to flag splats and a second pass to copy the kept ones out of its parallel arrays.
 */
package pribevo.ots.core.mask;

import java.util.List;

import pribevo.ots.core.mesh.ColouredPrimitive;
import pribevo.ots.core.mesh.MeshTexture;
import pribevo.ots.core.mesh.OtsMesh;
import pribevo.ots.core.mesh.TexturedPrimitive;
import pribevo.ots.core.splat.SplatCloud;

/**
 * Returns a source with its masked-out geometry removed.
 *
 * <p>Triangles are kept or dropped whole, by their centroid; splats by their position. Vertices no
 * kept triangle uses are dropped and the indices remapped. Textures are carried over unchanged.
 *
 * <p>When no mask is enabled, or nothing is dropped, the original source is returned as is.
 */
public final class MaskedSource
{
    private MaskedSource()
    {
    }

    public static OtsMesh bake(OtsMesh mesh, List<SourceMask> masks)
    {
        if (mesh == null || !SourceMasks.isActive(masks))
        {
            return mesh;
        }

        // Textures go in first and in their original order, so the unchanged textureIndex of each
        // kept textured primitive still names the same texture.
        OtsMesh baked = new OtsMesh();

        for (MeshTexture texture : mesh.textures())
        {
            baked.addTexture(texture);
        }

        for (ColouredPrimitive coloured : mesh.primitivesColoured())
        {
            ColouredPrimitive kept = bakeColoured(coloured, masks);

            // Null means every triangle was masked out, so the primitive is left out of the result
            // entirely.
            if (kept != null)
            {
                baked.addColouredPrimitive(kept);
            }
        }

        for (TexturedPrimitive textured : mesh.primitivesTextured())
        {
            TexturedPrimitive kept = bakeTextured(textured, masks);

            if (kept != null)
            {
                baked.addTexturedPrimitive(kept);
            }
        }

        return baked;
    }

    public static SplatCloud bake(SplatCloud cloud, List<SourceMask> masks)
    {
        if (cloud == null || !SourceMasks.isActive(masks))
        {
            return cloud;
        }

        float[] positions = cloud.positions();
        int count = cloud.count();
        // The first pass only flags and counts, so the output arrays can be sized exactly before
        // anything is copied.
        boolean[] keep = new boolean[count];
        int kept = 0;

        for (int i = 0; i < count; i++)
        {
            if (SourceMasks.includes(masks, positions[i * 3], positions[i * 3 + 1], positions[i * 3 + 2]))
            {
                keep[i] = true;
                kept++;
            }
        }

        if (kept == count)
        {
            return cloud;
        }

        // Each splat has 3 position floats, 6 covariance floats and 4 colour bytes. j counts the
        // kept splats, so they keep their source order. When kept is 0 the result is a cloud with
        // empty arrays.
        float[] covariances = cloud.covariances();
        byte[] colours = cloud.colours();
        float[] keptPositions = new float[kept * 3];
        float[] keptCovariances = new float[kept * 6];
        byte[] keptColours = new byte[kept * 4];

        for (int i = 0, j = 0; i < count; i++)
        {
            if (!keep[i])
            {
                continue;
            }

            System.arraycopy(positions, i * 3, keptPositions, j * 3, 3);
            System.arraycopy(covariances, i * 6, keptCovariances, j * 6, 6);
            System.arraycopy(colours, i * 4, keptColours, j * 4, 4);
            j++;
        }

        return new SplatCloud(keptPositions, keptCovariances, keptColours);
    }

    private static ColouredPrimitive bakeColoured(ColouredPrimitive primitive, List<SourceMask> masks)
    {
        float[] positions = primitive.positions();
        int[] indices = primitive.indices();
        // keptTriangles fills used as a side effect, with one slot per vertex at three position
        // floats each.
        boolean[] used = new boolean[positions.length / 3];
        boolean[] keep = keptTriangles(masks, positions, indices, used);
        int keptTriangles = countTrue(keep);

        if (keptTriangles == 0)
        {
            return null;
        }

        // When every triangle is kept, the input primitive itself is returned, so its arrays are
        // shared with the source mesh.
        if (keptTriangles == keep.length)
        {
            return primitive;
        }

        // Example: used = [true, false, true, true] gives remap [0, -1, 1, 2] and keptVertices 3,
        // so vertex 3 is copied into slot 2.
        int[] remap = compactionRemap(used);
        int keptVertices = countTrue(used);
        float[] keptPositions = new float[keptVertices * 3];
        // Per-vertex colours are carried over only for a non-solid primitive whose colour array
        // covers every vertex. Otherwise an empty colour array is passed on, with the solid flag
        // and solid colour unchanged.
        boolean coloured = !primitive.isSolid() && primitive.colours().length >= used.length * 3;
        float[] keptColours = coloured ? new float[keptVertices * 3] : new float[0];

        for (int i = 0; i < used.length; i++)
        {
            int target = remap[i];

            if (target < 0)
            {
                continue;
            }

            System.arraycopy(positions, i * 3, keptPositions, target * 3, 3);

            if (coloured)
            {
                System.arraycopy(primitive.colours(), i * 3, keptColours, target * 3, 3);
            }
        }

        return new ColouredPrimitive(
                keptPositions,
                remappedIndices(indices, keep, remap, keptTriangles),
                keptColours,
                primitive.isSolid(),
                primitive.solidColour()
        );
    }

    private static TexturedPrimitive bakeTextured(TexturedPrimitive primitive, List<SourceMask> masks)
    {
        float[] positions = primitive.positions();
        int[] indices = primitive.indices();
        boolean[] used = new boolean[positions.length / 3];
        boolean[] keep = keptTriangles(masks, positions, indices, used);
        int keptTriangles = countTrue(keep);

        if (keptTriangles == 0)
        {
            return null;
        }

        if (keptTriangles == keep.length)
        {
            return primitive;
        }

        int[] remap = compactionRemap(used);
        int keptVertices = countTrue(used);
        float[] keptPositions = new float[keptVertices * 3];
        float[] keptTexcoords = new float[keptVertices * 2];

        for (int i = 0; i < used.length; i++)
        {
            int target = remap[i];

            if (target < 0)
            {
                continue;
            }

            System.arraycopy(positions, i * 3, keptPositions, target * 3, 3);
            // Texcoords are read at two floats per vertex, indexed by the same vertex number as
            // positions.
            System.arraycopy(primitive.texcoords(), i * 2, keptTexcoords, target * 2, 2);
        }

        return new TexturedPrimitive(
                keptPositions,
                keptTexcoords,
                remappedIndices(indices, keep, remap, keptTriangles),
                primitive.textureIndex()
        );
    }

    /**
     * Each triangle is judged whole by its centroid. A vertex shared with a dropped triangle stays
     * marked if any kept triangle uses it. Trailing indices that do not make up a full triangle
     * are ignored.
     */
    private static boolean[] keptTriangles(List<SourceMask> masks, float[] positions, int[] indices, boolean[] used)
    {
        boolean[] keep = new boolean[indices.length / 3];

        for (int t = 0; t < keep.length; t++)
        {
            int i0 = indices[t * 3], i1 = indices[t * 3 + 1], i2 = indices[t * 3 + 2];

            if (SourceMasks.includesTriangle(masks, positions, i0, i1, i2))
            {
                keep[t] = true;
                used[i0] = used[i1] = used[i2] = true;
            }
        }

        return keep;
    }

    /**
     * Used vertices are numbered 0, 1, 2 and on in their original order, and unused ones map to
     * -1.
     */
    private static int[] compactionRemap(boolean[] used)
    {
        int[] remap = new int[used.length];

        for (int i = 0, next = 0; i < remap.length; i++)
        {
            remap[i] = used[i] ? next++ : -1;
        }

        return remap;
    }

    /**
     * Every vertex of a kept triangle was marked used, so no remapped index is -1, and kept
     * triangles keep their original order.
     */
    private static int[] remappedIndices(int[] indices, boolean[] keep, int[] remap, int keptTriangles)
    {
        int[] kept = new int[keptTriangles * 3];

        for (int t = 0, j = 0; t < keep.length; t++)
        {
            if (!keep[t])
            {
                continue;
            }

            kept[j++] = remap[indices[t * 3]];
            kept[j++] = remap[indices[t * 3 + 1]];
            kept[j++] = remap[indices[t * 3 + 2]];
        }

        return kept;
    }

    private static int countTrue(boolean[] flags)
    {
        int count = 0;

        for (boolean flag : flags)
        {
            if (flag)
            {
                count++;
            }
        }

        return count;
    }
}
