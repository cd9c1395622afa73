package pribevo.ots.client.telemetry;

import java.util.Map;

import pribevo.ots.Ots;

/**
 * Usage events, written to the log only; nothing is sent anywhere.
 */
public final class Telemetry {

    private Telemetry() {
    }

    public static void emit(String event, Map<String, ?> properties) {
        Ots.LOGGER.info("telemetry {} {}", event, properties);
    }
}
