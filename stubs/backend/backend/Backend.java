// Stand-in for the app's PHP backend, which can't be had here: a small HTTP server on this machine.
// It registers devices (klva.php), lists the topics of stubs/backend/topics.tsv (gettopic.php),
// serves each topic's page from stubs/backend/pages (getpage.php) and records favourites
// (addfav.php). Replies are JSON arrays whose element 0 holds the status. State lives while it runs.
// Run it alone from the project's root: java stubs/backend/backend/Backend.java [port]
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Backend {
    static final Path DATA = Path.of("stubs", "backend");
    private final Map<String, String> idsByDevice = new HashMap<>();
    private final Map<String, Set<String>> favourites = new HashMap<>();
    private final List<String[]> topics; // topicno, title, pageurl

    Backend() throws IOException {
        topics = Files.readAllLines(DATA.resolve("topics.tsv")).stream().map(l -> l.split("\t")).toList();
    }

    public static HttpServer start(int port) throws IOException {
        Backend backend = new Backend();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", ex -> {
            try {
                backend.handle(ex);
            } finally {
                ex.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("backend listening on localhost");
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> p = params(ex.getRequestURI().getRawQuery());
        p.putAll(params(body));
        String id = p.getOrDefault("q", "");
        boolean known = favourites.containsKey(id);
        String reply;
        switch (ex.getRequestURI().getPath()) {
            case "/klva.php":
                String device = p.getOrDefault("t", "");
                if (device.isEmpty() || p.getOrDefault("q", "").isEmpty()) { // q: the push token
                    reply = status("missing device or token");
                    break;
                }
                String newId = idsByDevice.computeIfAbsent(device, d -> String.valueOf(idsByDevice.size() + 1));
                favourites.putIfAbsent(newId, new HashSet<>());
                reply = status("no") + ",{\"id\":" + quote(newId) + "}";
                break;
            case "/gettopic.php":
                StringBuilder list = new StringBuilder(status(known ? "no" : "unknown user"));
                for (String[] t : known ? topics : List.<String[]>of()) {
                    list.append(",{\"topicno\":").append(t[0]).append(",\"title\":").append(quote(t[1]))
                            .append(",\"pageurl\":").append(quote(t[2])).append('}');
                }
                reply = list.toString();
                break;
            case "/getpage.php":
                String[] page = topic(2, p.get("p"));
                if (known && page != null) {
                    send(ex, 200, "text/html", Files.readString(DATA.resolve("pages").resolve(page[2] + ".html")));
                } else {
                    send(ex, 404, "text/html", "<html><body>No such page</body></html>");
                }
                return;
            case "/addfav.php":
                String[] topic = topic(0, p.get("t"));
                if (!known || topic == null) {
                    reply = status(known ? "unknown topic" : "unknown user");
                } else {
                    String msg = favourites.get(id).add(topic[0]) ? " added to favourites" : " is already in favourites";
                    reply = status("no") + ",{\"msg\":" + quote(topic[1] + msg) + "}";
                }
                break;
            default:
                send(ex, 404, "text/plain", "not found");
                return;
        }
        send(ex, 200, "application/json", "[" + reply + "]");
    }

    private String[] topic(int column, String value) {
        return topics.stream().filter(t -> t[column].equals(value)).findFirst().orElse(null);
    }

    private static Map<String, String> params(String s) {
        Map<String, String> map = new HashMap<>();
        for (String pair : s == null ? new String[0] : s.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String status(String error) {
        return "{\"error\":" + quote(error) + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
