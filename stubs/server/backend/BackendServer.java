/*
 * Stand-in for the app's web backend: the portal's app API under WEB_BASE_URL + "/api/app" that
 * ApiManager calls, which cannot be had here. A small HTTP server on this machine (the JDK's
 * com.sun.net.httpserver), in memory, started from its main with a port, or in-process by tests
 * through startLocal(). The app is pointed at it with the system property konapp.baseUrl.
 * Portal holds the data and rules, Seed what the web portal would hold; uploaded files are served
 * back under /files/.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

    /** The app sends this key (ApiManager: X-API-KEY) on every request. */
    static final String API_KEY = System.getProperty("konapp.apiKey", "YOUR_API_KEY");
    /** Larger request bodies (videos as base64) get HTTP 413. */
    static final long MAX_BODY_BYTES = 64L * 1024 * 1024;

    /** MAX_BODY_BYTES, unless a test lowers it (ServerState) to see the 413 answer. */
    long maxBodyBytes = MAX_BODY_BYTES;

    private final HttpServer http;
    private final ExecutorService executor;
    private final Portal portal;

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        portal = new Portal(getBaseUrl());
        Seed.fill(portal);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    /**
     * Starts a server in this JVM and points the app at it: on the port konapp.baseUrl names, if
     * set (ApiManager reads it only once), else on a free port, and then sets konapp.baseUrl.
     */
    public static BackendServer startLocal() throws IOException {
        String url = System.getProperty("konapp.baseUrl");
        int port = url != null ? Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)) : 0;
        BackendServer server = new BackendServer(port);
        System.setProperty("konapp.baseUrl", server.getBaseUrl());
        return server;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public Portal getPortal() {
        return portal;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("[backend] listening on " + server.getBaseUrl() + " (app API: " + server.getBaseUrl() + "/api/app)");
        System.out.println("[backend] point the app at it with -Dkonapp.baseUrl=" + server.getBaseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String method = exchange.getRequestMethod();
            if (path.startsWith("/files/") && method.equals("GET")) {
                serveFile(exchange, path);
                return;
            }
            byte[] body = readBody(exchange);
            if (body == null) {
                send(exchange, 413, "application/json", "{\"status\":413}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!path.startsWith("/api/app/")) {
                sendJson(exchange, 404, new JSONObject().put("status", Portal.ACCESS_DENIED));
                return;
            }
            if (!API_KEY.equals(exchange.getRequestHeaders().getFirst("X-API-KEY"))) {
                sendJson(exchange, 403, new JSONObject().put("status", Portal.ACCESS_DENIED));
                return;
            }
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            Map<String, String> form = parse(new String(body, StandardCharsets.UTF_8));
            JSONObject reply;
            try {
                reply = portal.handle(method, path.substring("/api/app".length()), query, form);
            } catch (Portal.ApiError e) {
                reply = new JSONObject().put("status", e.status);
            } catch (Portal.NotFound e) {
                System.out.println("[backend] " + method + " " + path + " -> 404");
                sendJson(exchange, 404, new JSONObject().put("status", Portal.ACCESS_DENIED));
                return;
            }
            System.out.println("[backend] " + method + " " + path + " -> " + reply.getInt("status"));
            sendJson(exchange, 200, reply);
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        byte[] bytes;
        synchronized (portal) {
            bytes = portal.files.get(path);
        }
        if (bytes == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = path.toLowerCase();
        String type = name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".pdf") ? "application/pdf"
                : "application/octet-stream";
        send(exchange, 200, type, bytes);
    }

    /** The whole body, or null when it is larger than maxBodyBytes (read to its end all the same). */
    private byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            total += n;
            if (total <= maxBodyBytes) out.write(buffer, 0, n);
        }
        return total > maxBodyBytes ? null : out.toByteArray();
    }

    /** Query string or form body, application/x-www-form-urlencoded in UTF-8. */
    private static Map<String, String> parse(String text) {
        Map<String, String> params = new HashMap<>();
        if (text == null || text.isEmpty()) return params;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IllegalArgumentException | IOException e) {
                params.put(key, value);
            }
        }
        return params;
    }

    private static void sendJson(HttpExchange exchange, int code, JSONObject json) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
