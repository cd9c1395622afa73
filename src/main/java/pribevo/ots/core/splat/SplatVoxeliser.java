package pribevo.ots.core.splat;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.List;

import org.joml.Vector3f;

import pribevo.ots.core.common.ColorLinear;
import pribevo.ots.core.common.Neighbourhood;
import pribevo.ots.core.common.OtsTransform;
import pribevo.ots.core.common.VoxelKey;
import pribevo.ots.core.mask.SourceMask;
import pribevo.ots.core.mask.SourceMasks;
import pribevo.ots.core.voxel.VoxelBlendMode;
import pribevo.ots.core.voxel.VoxelMesh;
import pribevo.ots.core.voxel.interior.VoxelHollower;

/**
 * Turns a splat cloud into voxels, each splat a flat ellipse disc of its two largest axes.
 */
public final class SplatVoxeliser {

    /**
     * The disc's minor sigma is at least this share of its major one, so a needle still covers a
     * strip.
     */
    private static final float MINOR_AXIS_RATIO = 0.1f;

    private SplatVoxeliser() {
    }

    public static VoxelMesh voxelise(SplatCloud cloud, OtsTransform transform, SplatVoxeliseSettings settings,
                                     List<SourceMask> masks, Neighbourhood.Calculations neighbourCalcs) {
        var bounds = SplatBounds.compute(cloud, settings.outlierTrim());
        var positions = cloud.positions();
        var centres = transform.applyToVecs(positions);
        var scale = transform.scale();
        var axes = new float[SplatEllipse.AXES_LENGTH];
        // Per voxel: the largest density, then the linear colour sums and their weight.
        var cells = new Long2ObjectOpenHashMap<float[]>();
        for (var i = 0; i < cloud.count(); i++) {
            float x = positions[i * 3], y = positions[i * 3 + 1], z = positions[i * 3 + 2];
            if (!bounds.contains(x, y, z) || !SourceMasks.includes(masks, x, y, z)) continue;
            // A splat with no extent (or a broken covariance) covers nothing.
            if (SplatEllipse.principalAxes(cloud.covariances(), i * 6, scale.x, scale.y, scale.z, MINOR_AXIS_RATIO, axes) <= 0f) continue;
            var major = new Vector3f(axes[0], axes[1], axes[2]).rotate(transform.rotation());
            var minor = new Vector3f(axes[3], axes[4], axes[5]).rotate(transform.rotation());
            splat(cells, centres[i], major, minor, cloud.colours(), i, settings);
        }

        var result = new VoxelMesh(neighbourCalcs);
        for (var entry : cells.long2ObjectEntrySet()) {
            var key = entry.getLongKey();
            var cell = entry.getValue();
            if (cell[0] < settings.densityThreshold()) continue;
            result.setVoxelWithoutNeighbours(VoxelKey.unpackX(key), VoxelKey.unpackY(key), VoxelKey.unpackZ(key),
                    ColorLinear.pack(cell[1] / cell[4], cell[2] / cell[4], cell[3] / cell[4]));
        }
        result.recalculateNeighbour(neighbourCalcs);
        if (settings.hollow()) {
            VoxelHollower.hollow(result);
        }
        return result;
    }

    private static void splat(Long2ObjectOpenHashMap<float[]> cells, Vector3f centre, Vector3f major, Vector3f minor,
                              byte[] colours, int i, SplatVoxeliseSettings settings) {
        var opacity = (colours[i * 4 + 3] & 0xFF) / 255f;
        var r = ColorLinear.decodeByte(colours[i * 4]);
        var g = ColorLinear.decodeByte(colours[i * 4 + 1]);
        var b = ColorLinear.decodeByte(colours[i * 4 + 2]);
        var sigma = settings.sigma();
        var normal = new Vector3f(major).cross(minor).normalize();
        // The farthest the disc's plane may pass from a cube's centre and still cut the cube.
        var slab = 0.5f * (Math.abs(normal.x) + Math.abs(normal.y) + Math.abs(normal.z));
        var majorSq = major.lengthSquared();
        var minorSq = minor.lengthSquared();
        var lo = new int[3];
        var hi = new int[3];
        for (var a = 0; a < 3; a++) {
            var reach = sigma * (float) Math.sqrt(major.get(a) * major.get(a) + minor.get(a) * minor.get(a));
            lo[a] = (int) Math.floor(centre.get(a) - reach + 0.5f);
            hi[a] = (int) Math.floor(centre.get(a) + reach + 0.5f);
        }
        for (var x = lo[0]; x <= hi[0]; x++) {
            for (var y = lo[1]; y <= hi[1]; y++) {
                for (var z = lo[2]; z <= hi[2]; z++) {
                    if (Math.abs(normal.dot(x - centre.x, y - centre.y, z - centre.z)) > slab) continue;
                    // Measured at the cube's point nearest the centre, so a splat smaller than a
                    // voxel still fills the voxel it sits in.
                    var d = new Vector3f(Math.clamp(centre.x, x - 0.5f, x + 0.5f), Math.clamp(centre.y, y - 0.5f, y + 0.5f),
                            Math.clamp(centre.z, z - 0.5f, z + 0.5f)).sub(centre);
                    var s = d.dot(major) / majorSq;
                    var t = d.dot(minor) / minorSq;
                    var rSq = s * s + t * t;
                    if (rSq > sigma * sigma) continue;
                    var density = opacity * (float) Math.exp(-rSq / 2f);
                    var cell = cells.computeIfAbsent(VoxelKey.pack(x, y, z), k -> new float[5]);
                    if (settings.blendMode() == VoxelBlendMode.AVERAGE) {
                        cell[1] += density * r;
                        cell[2] += density * g;
                        cell[3] += density * b;
                        cell[4] += density;
                    } else if (density >= cell[0]) {
                        // the densest splat so far, a later one winning a tie
                        cell[1] = r;
                        cell[2] = g;
                        cell[3] = b;
                        cell[4] = 1f;
                    }
                    cell[0] = Math.max(cell[0], density);
                }
            }
        }
    }

}
