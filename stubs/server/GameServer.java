// Stand-in for the app's game server (not available here): serves the remote config, the ban
// check and a plain page for every other path. Run from the repo root:
//     java stubs/server/GameServer.java [port]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class GameServer {
    static final Path DIR = Path.of("stubs/server");
    static int port;

    public static void main(String[] args) throws IOException {
        port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", GameServer::handle);
        server.start();
        System.out.println("Game server on http://127.0.0.1:" + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String type = "application/json";
        String body;
        try {
            if (path.equals("/config.json")) {
                body = Files.readString(DIR.resolve("config.json"))
                        .replace("{{BASE}}", "http://127.0.0.1:" + port);
            } else if (path.equals("/bancheck.php")) {
                body = banCheck(param(exchange.getRequestURI().getRawQuery(), "device_id"));
            } else {
                type = "text/html; charset=utf-8";
                body = "<!DOCTYPE html><html><body><h1>Ludo</h1><p>" + html(path) + "</p></body></html>";
            }
        } catch (IOException e) {
            status = 500;
            type = "text/plain";
            body = "error: " + e.getMessage();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : bytes.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
    }

    static String banCheck(String deviceId) throws IOException {
        for (String line : Files.readAllLines(DIR.resolve("banned_devices.txt"))) {
            String id = line.trim();
            if (!id.isEmpty() && !id.startsWith("#") && id.equals(deviceId)) {
                return "{\"banned\": true, \"message\": \"" + json("Device " + deviceId + " is banned.") + "\"}";
            }
        }
        return "{\"banned\": false, \"message\": \"\"}";
    }

    /** The decoded value of a query parameter, or "" when it is absent. */
    static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals(name)) {
                    return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
                }
            }
        }
        return "";
    }

    static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
