package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the captive-portal probe server (ConfigStore's portal_url) and a hotspot's sign-in
 * page, on loopback. /generate_204 answers 204, or, while ShadowWifiDevice is connected to an
 * access point marked as portal, a redirect (302) to /login, the sign-in page (200).
 */
public class PortalProbeStandIn {

    /** The port portal_url names on the test host. */
    public static final int DEFAULT_PORT = 20204;

    private final HttpServer server;

    private PortalProbeStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/generate_204", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                ShadowWifiDevice.AccessPoint ap = ShadowWifiDevice.connectedAccessPoint();
                if (ap != null && ap.portal) {
                    String host = exchange.getRequestHeaders().getFirst("Host");
                    exchange.getResponseHeaders().set("Location", "http://" + host + "/login");
                    exchange.sendResponseHeaders(302, -1);
                } else {
                    exchange.sendResponseHeaders(204, -1);
                }
                exchange.close();
            }
        });
        server.createContext("/login", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] page = "<html><head><title>Sign in</title></head><body>Sign in to use this Wi-Fi</body></html>"
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, page.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(page);
                }
            }
        });
        server.start();
    }

    /** Starts on DEFAULT_PORT. */
    public static PortalProbeStandIn start() throws IOException {
        return new PortalProbeStandIn(DEFAULT_PORT);
    }

    /** Starts on the given port; 0 takes a free one (see getPort). */
    public static PortalProbeStandIn start(int port) throws IOException {
        return new PortalProbeStandIn(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
