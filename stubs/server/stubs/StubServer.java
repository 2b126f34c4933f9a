// Stand-in for the app's servers (ad server, consent server, the Play Store's app page), which are not reachable here.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves, on 127.0.0.1, what the data file holds: "ads" by appKey, "consent" by appName then
 * accountName, "store" by package (currentVersion, updated). Records the posted consent choices.
 */
public final class StubServer {
    private static final String ERROR = "{\"isError\":true,\"message\":\"unknown key\"}";
    private final JsonObject data;
    private final HttpServer server;
    private final List<String> posted = new CopyOnWriteArrayList<>();

    private StubServer(JsonObject data) throws IOException {
        this.data = data;
        // Port 0 lets the system pick a free port, so callers must build URLs from baseUrl()
        // rather than a fixed address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app/getAds", ex -> {
            JsonElement ads = data.getAsJsonObject("ads").get(query(ex).get("appKey"));
            send(ex, 200, "application/json", ads == null ? ERROR : ads.toString());
        });
        server.createContext("/consent/privacy-policy", ex -> {
            Map<String, String> q = query(ex);
            JsonObject app = data.getAsJsonObject("consent").getAsJsonObject(q.get("appName"));
            JsonElement texts = app == null ? null : app.get(q.get("accountName"));
            send(ex, 200, "application/json", texts == null ? ERROR : texts.toString());
        });
        server.createContext("/consent/policy-button", ex -> {
            posted.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            send(ex, 200, "application/json", "{\"isError\":false,\"message\":\"saved\"}");
        });
        server.createContext("/store/apps/details", ex -> {
            JsonObject app = data.getAsJsonObject("store").getAsJsonObject(query(ex).get("id"));
            if (app == null) {
                send(ex, 404, "text/html", "<html><body>Not found</body></html>");
                return;
            }
            send(ex, 200, "text/html", "<html><body>"
                    + "<div><div>updated</div><span>" + app.get("updated").getAsString() + "</span></div>"
                    + "<div><div>current version</div><span>" + app.get("currentVersion").getAsString() + "</span></div>"
                    + "</body></html>");
        });
        server.start();
    }

    public static StubServer start() throws IOException {
        return start(Paths.get("stubs/data.json"));
    }

    public static StubServer start(Path dataFile) throws IOException {
        String text = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8);
        return new StubServer(new JsonParser().parse(text).getAsJsonObject());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The bodies posted to /consent/policy-button, oldest first. */
    public List<String> postedChoices() {
        return posted;
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
