// Stands in for the account service that tells a client its tier; that service is not part of this
// code. It serves GET /entitlements on 127.0.0.1 and answers every client with the free tier.
package accountservice;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public final class AccountServiceStandIn {

    private AccountServiceStandIn() {
    }

    /**
     * Starts the service on a free loopback port and returns its base URL, the value for the
     * {@code ots.api.url} system property.
     */
    public static String start() throws IOException {
        var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/entitlements", exchange -> {
            var body = "{\"tier\":\"free\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (var out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
