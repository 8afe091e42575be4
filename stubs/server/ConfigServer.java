/* Stand-in for the app's config server (not available): serves the config from a JSON file that the
 * user edits, and the page that shows a scanned QR code's text. */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ConfigServer {
    public static final int PORT = 8790;

    /**
     * Serves GET /config (the file, read anew each time) and GET /qr/?x=TEXT on 127.0.0.1.
     */
    public static HttpServer start(final Path configFile, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/config", exchange -> send(exchange, "application/json", Files.readAllBytes(configFile)));
        server.createContext("/qr/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String text = query != null && query.startsWith("x=") ? URLDecoder.decode(query.substring(2), "UTF-8") : "";
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>QR code</title></head><body><pre>"
                    + text.replace("&", "&amp;").replace("<", "&lt;") + "</pre></body></html>";
            send(exchange, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        Path file = Paths.get(args.length > 0 ? args[0] : "stubs/config.json");
        start(file, PORT);
        System.out.println("Config server on http://127.0.0.1:" + PORT + "/ serving " + file.toAbsolutePath());
    }
}
