package pribevo.ots.core.splat;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

class SplatImporterTest {

    @Test
    void recordTurnsAboutX() {
        // Position, scale, RGBA, then a 45° turn about z (w, x, y, z quantised).
        var record = ByteBuffer.allocate(SplatImporter.RECORD_SIZE).order(ByteOrder.LITTLE_ENDIAN)
                .putFloat(1).putFloat(2).putFloat(3).putFloat(1).putFloat(2).putFloat(1)
                .put(new byte[]{10, 20, 30, 40, (byte) 246, (byte) 128, (byte) 128, (byte) 177}).array();

        var cloud = SplatImporter.importSplat(record);

        assertArrayEquals(new float[]{1, -2, -3}, cloud.positions());
        assertArrayEquals(new byte[]{10, 20, 30, 40}, cloud.colours());
        // Unflipped the xy covariance is -1.5; flipping y turns its sign.
        assertEquals(1.5f, cloud.covariances()[1], 0.01f);
    }

    @Test
    void lengthNotAWholeRecordIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> SplatImporter.importSplat(new byte[33]));
    }

}
