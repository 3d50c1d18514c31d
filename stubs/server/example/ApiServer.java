// A small working replacement for the app's server, http://api-host.example, which can't be had
// here. It answers the API the app calls from a folder of pictures (stubs/server/data), read anew
// on each request: each file <id>.png or <id>.jpg is an item, a higher id is newer. Likes and the
// devices' registrations are kept while it runs. The app reaches it through the JVM's
// http.proxyHost / http.proxyPort, so its URLs stay as they are written.
// Alone: java stubs/server/example/ApiServer.java [port] [folder]
package example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    public static final String HOST = "http://api-host.example";
    public static final int PAGE_SIZE = 5;

    private static final Pattern API = Pattern.compile("/api/(main|new|best|like|unlike)(?:_([^_/.]+))?\\.json");
    private static final Pattern PICTURE = Pattern.compile("(\\d+)\\.(png|jpg)");

    private final File folder;
    private final HttpServer server;

    // Likes by item id
    public final Map<String, Integer> likes = new ConcurrentHashMap<>();
    // Registered GCM ids, each with the lastNewId it reported ("" before any)
    public final Map<String, String> registrations = new ConcurrentHashMap<>();

    public ApiServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    // Points the JVM's HTTP connections at this server
    public void setAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    // The items, newest first
    private List<File> pictures() {
        List<File> pictures = new ArrayList<>();
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (PICTURE.matcher(file.getName()).matches()) {
                pictures.add(file);
            }
        }
        pictures.sort(Comparator.comparingLong(ApiServer::id).reversed());
        return pictures;
    }

    private static long id(File picture) {
        return Long.parseLong(picture.getName().replaceAll("\\..*", ""));
    }

    private static int indexOf(List<File> pictures, String id) {
        for (int i = 0; i < pictures.size(); i++) {
            if (String.valueOf(id(pictures.get(i))).equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private int likesOf(File picture) {
        return likes.getOrDefault(String.valueOf(id(picture)), 0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        List<File> pictures = pictures();
        Matcher api = API.matcher(path);
        String name = path.startsWith("/pictures/") ? path.substring(10) : "";
        try {
            if (api.matches()) {
                String mod = api.group(1), id = api.group(2);
                int index = id == null ? -1 : indexOf(pictures, id);
                if (id != null && index < 0) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else if (mod.equals("main")) {
                    json(exchange, "{\"newNumber\": " + (id == null ? pictures.size() : index) + "}");
                } else if (mod.equals("new") || mod.equals("best")) {
                    if (mod.equals("best")) {
                        pictures.sort(Comparator.comparingInt(this::likesOf).reversed());
                        index = id == null ? -1 : indexOf(pictures, id);
                    }
                    StringBuilder page = new StringBuilder("[");
                    for (int i = index + 1; i < Math.min(index + 1 + PAGE_SIZE, pictures.size()); i++) {
                        File picture = pictures.get(i);
                        page.append(page.length() > 1 ? ", " : "").append("{\"id\": \"").append(id(picture))
                                .append("\", \"url\": \"").append(HOST).append("/pictures/").append(picture.getName())
                                .append("\", \"likes\": ").append(likesOf(picture)).append('}');
                    }
                    json(exchange, page.append(']').toString());
                } else if (id == null) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else {
                    int count = likes.merge(id, mod.equals("like") ? 1 : -1, Integer::sum);
                    json(exchange, "{\"id\": \"" + id + "\", \"likes\": " + count + "}");
                }
            } else if (path.equals("/api.php") && query != null && query.startsWith("gcmRegId=")) {
                Map<String, String> params = new HashMap<>();
                for (String pair : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    params.put(kv[0], kv.length > 1 ? kv[1] : "");
                }
                String regId = params.get("gcmRegId");
                String old = params.containsKey("oldRegId") ? registrations.remove(params.get("oldRegId")) : null;
                String lastNewId = params.getOrDefault("lastNewId", registrations.getOrDefault(regId, old == null ? "" : old));
                registrations.put(regId, lastNewId);
                String line = "registered " + regId + " lastNewId=" + lastNewId;
                System.out.println(line);
                send(exchange, 200, "text/plain", line.getBytes(StandardCharsets.UTF_8));
            } else if (PICTURE.matcher(name).matches() && new File(folder, name).isFile()) {
                send(exchange, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(new File(folder, name).toPath()));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(new File(args.length > 1 ? args[1] : "stubs/server/data"),
                args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Serving " + HOST + " on 127.0.0.1:" + server.getPort() + " (use it as the HTTP proxy)");
    }
}
