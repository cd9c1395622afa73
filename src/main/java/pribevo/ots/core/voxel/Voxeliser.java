package pribevo.ots.core.voxel;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.List;

import org.joml.Vector3f;

import pribevo.ots.core.common.ColorLinear;
import pribevo.ots.core.common.ColorRgb;
import pribevo.ots.core.common.Neighbourhood;
import pribevo.ots.core.common.OtsTransform;
import pribevo.ots.core.common.ParallelFor;
import pribevo.ots.core.common.VoxelKey;
import pribevo.ots.core.mask.SourceMask;
import pribevo.ots.core.mask.SourceMasks;
import pribevo.ots.core.mesh.ColouredPrimitive;
import pribevo.ots.core.mesh.OtsMesh;
import pribevo.ots.core.mesh.TexturedPrimitive;

/**
 * Turns a mesh's surface into voxels. The transform puts voxel i's centre at integer i, so a point p
 * lands in voxel floor(p + 0.5).
 */
public final class Voxeliser {

    private static final int TRIANGLES_PER_CHUNK = 256;

    private Voxeliser() {
    }

    /**
     * The colour at a triangle's barycentric coordinates.
     */
    private interface Shade {
        int at(float w0, float w1, float w2);
    }

    public static VoxelMesh voxelise(OtsMesh mesh, OtsTransform transform, VoxeliseSettings settings,
                                     List<SourceMask> masks, Neighbourhood.Calculations neighbourCalcs) {
        var source = VoxeliseSource.prepare(mesh, transform, settings);
        var chunks = source.plan(TRIANGLES_PER_CHUNK);
        // Each chunk keeps its samples (x, y, z, colour) apart and they are merged in chunk order,
        // so the result doesn't depend on which worker finishes first.
        var samples = new IntArrayList[chunks.size()];
        ParallelFor.range(chunks.size(), 1, i -> samples[i] = sample(source, chunks.get(i), settings, masks));

        var result = new VoxelMesh(neighbourCalcs);
        if (settings.blendMode() == VoxelBlendMode.REPLACE) {
            for (var chunk : samples) {
                for (var i = 0; i < chunk.size(); i += 4) {
                    result.setVoxelWithoutNeighbours(chunk.getInt(i), chunk.getInt(i + 1), chunk.getInt(i + 2), chunk.getInt(i + 3));
                }
            }
        } else {
            // Linear red, green and blue sums and the sample count of each voxel.
            var sums = new Long2ObjectOpenHashMap<float[]>();
            for (var chunk : samples) {
                for (var i = 0; i < chunk.size(); i += 4) {
                    var sum = sums.computeIfAbsent(VoxelKey.pack(chunk.getInt(i), chunk.getInt(i + 1), chunk.getInt(i + 2)), k -> new float[4]);
                    var colour = chunk.getInt(i + 3);
                    sum[0] += ColorLinear.decodeByte((byte) ColorRgb.red(colour));
                    sum[1] += ColorLinear.decodeByte((byte) ColorRgb.green(colour));
                    sum[2] += ColorLinear.decodeByte((byte) ColorRgb.blue(colour));
                    sum[3]++;
                }
            }
            for (var entry : sums.long2ObjectEntrySet()) {
                var key = entry.getLongKey();
                var sum = entry.getValue();
                result.setVoxelWithoutNeighbours(VoxelKey.unpackX(key), VoxelKey.unpackY(key), VoxelKey.unpackZ(key),
                        ColorLinear.pack(sum[0] / sum[3], sum[1] / sum[3], sum[2] / sum[3]));
            }
        }
        result.recalculateNeighbour(neighbourCalcs);
        return result;
    }

    private static IntArrayList sample(VoxeliseSource source, VoxeliseSource.Chunk chunk, VoxeliseSettings settings,
                                       List<SourceMask> masks) {
        var out = new IntArrayList();
        var textured = chunk.textured() ? source.texturedPrimitive(chunk.primitive()) : null;
        var coloured = chunk.textured() ? null : source.colouredPrimitive(chunk.primitive());
        var local = textured != null ? textured.positions() : coloured.positions();
        var indices = textured != null ? textured.indices() : coloured.indices();
        var positions = textured != null ? source.texturedPositions(chunk.primitive()) : source.colouredPositions(chunk.primitive());
        for (var t = chunk.fromTriangle(); t < chunk.toTriangle(); t++) {
            var i0 = indices[t * 3];
            var i1 = indices[t * 3 + 1];
            var i2 = indices[t * 3 + 2];
            var p0 = positions[i0];
            var p1 = positions[i1];
            var p2 = positions[i2];
            var normal = new Vector3f(p1).sub(p0).cross(new Vector3f(p2).sub(p0));
            // A triangle with no area covers nothing; masks judge the source's own positions.
            if (normal.lengthSquared() == 0f || !SourceMasks.includesTriangle(masks, local, i0, i1, i2)) continue;
            var shade = textured != null
                    ? textureShade(source, textured, p0, p1, p2, normal, i0, i1, i2)
                    : colourShade(coloured, i0, i1, i2);
            if (settings.algorithm() == VoxeliseAlgorithm.RAYCAST) {
                raycast(p0, p1, p2, normal, settings.normalBias(), shade, out);
            } else {
                rasterise(p0, p1, p2, normal, shade, out);
            }
        }
        return out;
    }

    private static Shade colourShade(ColouredPrimitive primitive, int i0, int i1, int i2) {
        var c = primitive.colours();
        // A masked copy of a primitive whose colours didn't cover its vertices has none, so it
        // keeps to the solid colour.
        if (primitive.isSolid() || c.length < primitive.positions().length) {
            return (w0, w1, w2) -> primitive.solidColour();
        }
        // Vertex colours are linear, so they are mixed as they are.
        return (w0, w1, w2) -> ColorLinear.pack(
                w0 * c[i0 * 3] + w1 * c[i1 * 3] + w2 * c[i2 * 3],
                w0 * c[i0 * 3 + 1] + w1 * c[i1 * 3 + 1] + w2 * c[i2 * 3 + 1],
                w0 * c[i0 * 3 + 2] + w1 * c[i1 * 3 + 2] + w2 * c[i2 * 3 + 2]
        );
    }

    private static Shade textureShade(VoxeliseSource source, TexturedPrimitive primitive, Vector3f p0, Vector3f p1,
                                      Vector3f p2, Vector3f normal, int i0, int i1, int i2) {
        var uv = primitive.texcoords();
        float u0 = uv[i0 * 2], v0 = uv[i0 * 2 + 1], u1 = uv[i1 * 2], v1 = uv[i1 * 2 + 1], u2 = uv[i2 * 2], v2 = uv[i2 * 2 + 1];
        // The uv gradients across the triangle's plane tell how much texture one voxel spans:
        // g1 and g2 turn the differences along the two edges into a gradient.
        var nn = normal.lengthSquared();
        var g1 = new Vector3f(p2).sub(p0).cross(normal).div(nn);
        var g2 = new Vector3f(normal).cross(new Vector3f(p1).sub(p0)).div(nn);
        var halfDu = 0.5f * new Vector3f(g1).mul(u1 - u0).fma(u2 - u0, g2).length();
        var halfDv = 0.5f * new Vector3f(g1).mul(v1 - v0).fma(v2 - v0, g2).length();
        var texture = source.texture(primitive.textureIndex());
        var sat = source.sat(primitive.textureIndex());
        var filter = texture.filterFor(halfDu, halfDv);
        return (w0, w1, w2) -> {
            var u = w0 * u0 + w1 * u1 + w2 * u2;
            var v = w0 * v0 + w1 * v1 + w2 * v2;
            // A table exists only when area sampling is on.
            return sat != null ? sat.sampleArea(u, v, halfDu, halfDv) : texture.sample(u, v, filter);
        };
    }

    /**
     * Casts rays along each axis through the voxel centres inside the triangle's box.
     */
    private static void raycast(Vector3f p0, Vector3f p1, Vector3f p2, Vector3f normal, float bias, Shade shade, IntArrayList out) {
        var push = new Vector3f(normal).normalize(bias);
        var min = new Vector3f(p0).min(p1).min(p2);
        var max = new Vector3f(p0).max(p1).max(p2);
        for (var a = 0; a < 3; a++) {
            // The projected area along the ray is the normal's component; zero means the rays
            // run along the triangle.
            var area = normal.get(a);
            if (area == 0f) continue;
            var b = (a + 1) % 3;
            var c = (a + 2) % 3;
            for (var j = (int) Math.ceil(min.get(b)); j <= max.get(b); j++) {
                for (var k = (int) Math.ceil(min.get(c)); k <= max.get(c); k++) {
                    var w0 = edge(p1, p2, b, c, j, k) / area;
                    var w1 = edge(p2, p0, b, c, j, k) / area;
                    var w2 = edge(p0, p1, b, c, j, k) / area;
                    // Edges count as inside, so a ray along a shared edge hits both triangles.
                    if (w0 < 0f || w1 < 0f || w2 < 0f) continue;
                    var hit = new Vector3f().setComponent(a, w0 * p0.get(a) + w1 * p1.get(a) + w2 * p2.get(a))
                            .setComponent(b, j).setComponent(c, k).add(push);
                    add(out, (int) Math.floor(hit.x + 0.5f), (int) Math.floor(hit.y + 0.5f), (int) Math.floor(hit.z + 0.5f), shade.at(w0, w1, w2));
                }
            }
        }
    }

    /**
     * Twice the signed area of (p, q, (j, k)) in the plane of axes b and c.
     */
    private static float edge(Vector3f p, Vector3f q, int b, int c, int j, int k) {
        return (q.get(b) - p.get(b)) * (k - p.get(c)) - (q.get(c) - p.get(c)) * (j - p.get(b));
    }

    /**
     * Marks every voxel cube the triangle overlaps, by the separating-axis test.
     */
    private static void rasterise(Vector3f p0, Vector3f p1, Vector3f p2, Vector3f normal, Shade shade, IntArrayList out) {
        // The cube's three axes, the nine products of them with the triangle's edges, and the normal.
        var edges = new Vector3f[]{new Vector3f(p1).sub(p0), new Vector3f(p2).sub(p1), new Vector3f(p0).sub(p2)};
        var axes = new Vector3f[13];
        for (var i = 0; i < 3; i++) {
            axes[i] = new Vector3f().setComponent(i, 1f);
            for (var e = 0; e < 3; e++) axes[3 + i * 3 + e] = new Vector3f(axes[i]).cross(edges[e]);
        }
        axes[12] = normal;
        var min = new Vector3f(p0).min(p1).min(p2);
        var max = new Vector3f(p0).max(p1).max(p2);
        var nn = normal.lengthSquared();
        for (var x = (int) Math.ceil(min.x - 0.5f); x <= max.x + 0.5f; x++) {
            for (var y = (int) Math.ceil(min.y - 0.5f); y <= max.y + 0.5f; y++) {
                for (var z = (int) Math.ceil(min.z - 0.5f); z <= max.z + 0.5f; z++) {
                    if (!overlaps(axes, p0, p1, p2, x, y, z)) continue;
                    // Colour from the centre's projection onto the plane, held inside the triangle.
                    var q = new Vector3f(x, y, z);
                    var w0 = Math.max(0f, new Vector3f(p1).sub(q).cross(new Vector3f(p2).sub(q)).dot(normal) / nn);
                    var w1 = Math.max(0f, new Vector3f(p2).sub(q).cross(new Vector3f(p0).sub(q)).dot(normal) / nn);
                    var w2 = Math.max(0f, new Vector3f(p0).sub(q).cross(new Vector3f(p1).sub(q)).dot(normal) / nn);
                    var sum = w0 + w1 + w2;
                    add(out, x, y, z, shade.at(w0 / sum, w1 / sum, w2 / sum));
                }
            }
        }
    }

    private static boolean overlaps(Vector3f[] axes, Vector3f p0, Vector3f p1, Vector3f p2, int x, int y, int z) {
        for (var axis : axes) {
            var centre = axis.dot(x, y, z);
            var d0 = axis.dot(p0) - centre;
            var d1 = axis.dot(p1) - centre;
            var d2 = axis.dot(p2) - centre;
            // Half the cube's extent along this axis; touching counts as overlapping.
            var reach = 0.5f * (Math.abs(axis.x) + Math.abs(axis.y) + Math.abs(axis.z));
            if (Math.min(d0, Math.min(d1, d2)) > reach || Math.max(d0, Math.max(d1, d2)) < -reach) return false;
        }
        return true;
    }

    private static void add(IntArrayList out, int x, int y, int z, int colour) {
        out.add(x);
        out.add(y);
        out.add(z);
        out.add(colour);
    }

}
