/*
 * Checks that ClientEntitlements reports pro only while the service named by the ots.api.url
 * system property answers with a pro tier. The test moves that property between a local
 * HttpServer, the address from AccountServiceStandIn.start() and a server that has been stopped.
 * Each step calls refresh and then polls until the expected answer arrives. The property is
 * cleared at the end so that no URL is left behind.
 */
package pribevo.ots.client.api;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import accountservice.AccountServiceStandIn;

class ClientEntitlementsTest {

    @Test
    void onlyAClearProAnswerMakesAClientPro() throws Exception {
        // With no URL set yet, the client must still settle on the free tier.
        expectPro(false);

        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/entitlements", exchange -> {
            try (exchange) {
                // 14 is the exact byte length of the JSON body written on the next line.
                exchange.sendResponseHeaders(200, 14);
                exchange.getResponseBody().write("{\"tier\":\"pro\"}".getBytes());
            }
        });
        server.start();
        var own = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("ots.api.url", own);
        expectPro(true);

        // Moving to this address must bring the tier back to free, even though the previous answer
        // was pro.
        System.setProperty("ots.api.url", AccountServiceStandIn.start());
        expectPro(false);

        System.setProperty("ots.api.url", own);
        expectPro(true);
        // A service that does not answer counts as the free tier.
        server.stop(0);
        expectPro(false);
        System.clearProperty("ots.api.url");
    }

    private static void expectPro(boolean pro) throws InterruptedException {
        ClientEntitlements.refresh();
        // Polls at most 250 times with 20 ms sleeps, about five seconds, and stops early once the
        // tier is known and matches.
        for (var i = 0; i < 250 && !(ClientEntitlements.isTierKnown() && ClientEntitlements.isPro() == pro); i++) {
            Thread.sleep(20);
        }
        // Every step waits for its own answer, since the tier stays known after the first one.
        assertTrue(ClientEntitlements.isTierKnown());
        assertEquals(pro, ClientEntitlements.isPro());
    }
}
