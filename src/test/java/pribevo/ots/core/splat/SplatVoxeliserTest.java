/*
 * Voxelises small splat clouds through SplatVoxeliser with a fixed transform and settings. The
 * tests check that a far outlier is left out, that hollowing removes the enclosed voxels, and that
 * a splat too faint to pass the density threshold makes no voxel.
 */
package pribevo.ots.core.splat;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import pribevo.ots.core.common.Neighbourhood;
import pribevo.ots.core.common.OtsTransform;
import pribevo.ots.core.voxel.VoxelBlendMode;
import pribevo.ots.core.voxel.VoxelMesh;

class SplatVoxeliserTest {

    // Round splats of sigma 0.1, each filling just the voxel it sits in.
    static SplatCloud cloud(float[] positions, int alpha) {
        var n = positions.length / 3;
        var covariances = new float[n * 6];
        var colours = new byte[n * 4];
        for (var i = 0; i < n; i++) {
            // Six covariance floats a splat; indices 0, 3 and 5 take 0.01 = 0.1², the squared
            // sigma on each axis.
            covariances[i * 6] = covariances[i * 6 + 3] = covariances[i * 6 + 5] = 0.01f;
            // Four colour bytes a splat; only red (200) and alpha are set.
            colours[i * 4] = (byte) 200;
            colours[i * 4 + 3] = (byte) alpha;
        }
        return new SplatCloud(positions, covariances, colours);
    }

    static VoxelMesh voxelise(SplatCloud cloud, boolean hollow) {
        // Identity rotation and unit scale shifted by (10, 64, 10): the blob's centre splat at (2,
        // 2, 2) lands in voxel (12, 66, 12).
        var transform = new OtsTransform(new Vector3f(10, 64, 10), new Quaternionf(), new Vector3f(1));
        var settings = new SplatVoxeliseSettings(2, 0.5f, 0.05f, hollow, VoxelBlendMode.AVERAGE);
        return SplatVoxeliser.voxelise(cloud, transform, settings, List.of(), Neighbourhood.Calculations.CARDINAL);
    }

    @Test
    void blobDropsTheOutlierAndHollows() {
        // A 5x5x5 blob of splats one voxel apart, and one far out along x.
        var positions = new float[126 * 3];
        for (var i = 0; i < 125; i++) {
            positions[i * 3] = i % 5;
            positions[i * 3 + 1] = i / 5 % 5;
            positions[i * 3 + 2] = i / 25;
        }
        // Index 375 = 125 × 3 is the x of the 126th splat, which sits at (50, 2, 2).
        positions[375] = 50;
        positions[376] = positions[377] = 2;
        var solid = voxelise(cloud(positions, 255), false);
        assertEquals(125, solid.voxels().size());
        assertTrue(solid.isVoxelAt(12, 66, 12));
        var hollow = voxelise(cloud(positions, 255), true);
        // 98 = 5³ - 3³: hollowing takes out the 27 enclosed voxels, the centre among them.
        assertEquals(98, hollow.voxels().size());
        assertFalse(hollow.isVoxelAt(12, 66, 12));
    }

    @Test
    void splatUnderTheDensityThresholdLeavesNothing() {
        // A lone splat at the origin with alpha 100 leaves nothing; at alpha 255 the same splat
        // fills one voxel.
        assertTrue(voxelise(cloud(new float[3], 100), false).voxels().isEmpty());
        assertEquals(1, voxelise(cloud(new float[3], 255), false).voxels().size());
    }

}
