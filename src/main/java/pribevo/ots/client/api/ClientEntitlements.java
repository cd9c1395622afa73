package pribevo.ots.client.api;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import com.google.gson.JsonParser;

import pribevo.ots.Ots;

/**
 * The account tier, asked of the account service at {@code ots.api.url}. Anything but a clear Pro
 * answer counts as the free tier.
 */
public final class ClientEntitlements {

    private static final Duration TIMEOUT = Duration.ofSeconds(5);

    private static volatile boolean tierKnown;
    private static volatile boolean pro;

    private ClientEntitlements() {
    }

    public static boolean isTierKnown() {
        return tierKnown;
    }

    public static boolean isPro() {
        return pro;
    }

    /**
     * Asks off the client thread, so a slow service never stalls a frame.
     */
    public static void refresh() {
        var thread = new Thread(() -> {
            pro = askIsPro();
            tierKnown = true;
        }, "OtsEntitlements");
        thread.setDaemon(true);
        thread.start();
    }

    private static boolean askIsPro() {
        var url = System.getProperty("ots.api.url");
        if (url == null || url.isBlank()) return false;
        try (var http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build()) {
            var request = HttpRequest.newBuilder(URI.create(url + "/entitlements")).timeout(TIMEOUT).GET().build();
            var response = http.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) return false;
            var tier = JsonParser.parseString(response.body()).getAsJsonObject().get("tier");
            return tier != null && "pro".equals(tier.getAsString());
        } catch (Exception e) {
            Ots.LOGGER.warn("Could not reach the account service at {}: {}", url, e.toString());
            return false;
        }
    }
}
