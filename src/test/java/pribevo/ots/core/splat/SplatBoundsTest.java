/*
 * Checks that trimming by a fraction of the splats drops one splat a thousand units out, leaving
 * bounds under a unit long, while a trim of 0 keeps it.
 */
package pribevo.ots.core.splat;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SplatBoundsTest {

    @Test
    void trimDropsAFarOutlier() {
        // 100 splats along x in [0, 0.99] and one at x = 1000.
        var positions = new float[101 * 3];
        for (var i = 0; i < 100; i++) positions[i * 3] = i * 0.01f;
        positions[300] = 1000;
        // Covariances and colours are all zero; only positions matter here.
        var cloud = new SplatCloud(positions, new float[101 * 6], new byte[101 * 4]);

        var trimmed = SplatBounds.compute(cloud, 0.01f);

        assertTrue(trimmed.contains(0.5f, 0, 0));
        assertFalse(trimmed.contains(1000, 0, 0));
        assertTrue(trimmed.longestAxis() < 1);
        assertEquals(1000, SplatBounds.compute(cloud, 0).max()[0]);
    }

}
