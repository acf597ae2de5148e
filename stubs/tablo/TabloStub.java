// Stand-in for the Tablo over-the-air DVR: its HTTP API (port 8885), its read-only disk (port 18080),
// and the Tablo discovery service (/assocserver/getipinfo/ on port 8885, for the setting finder.url).
// Run: java stubs/tablo/TabloStub.java DATA_DIR   (make DATA_DIR with stubs/tablo/make-sample-data.sh)
// DATA_DIR holds one folder per recording: meta.json and segs/ (index.m3u8, 00000.ts, ...).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class TabloStub {
    /**
     * Every response reports this fixed server id and name, whereas a real device reports its own.
     */
    private static final String SERVER_ID = "SID_stub";
    private static final String NAME = "Tablo stand-in";
    private static final Pattern PATH = Pattern.compile("\"path\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern OBJECT_ID = Pattern.compile("\"object_id\"\\s*:\\s*(\\d+)");

    private static Path dataDir;

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java stubs/tablo/TabloStub.java DATA_DIR");
            System.exit(2);
        }
        dataDir = Paths.get(args[0]).toAbsolutePath().normalize();
        start(8885, TabloStub::api);
        start(18080, TabloStub::disk);
        System.out.println("Tablo stand-in: API and discovery on 127.0.0.1:8885, disk on 127.0.0.1:18080, data " + dataDir);
    }

    interface Handler {
        void handle(HttpExchange ex) throws IOException;
    }

    private static void start(int port, Handler handler) throws IOException {
        // Binds only to the loopback address, so other machines cannot reach it, unlike a device
        // on the local network.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try (ex) {
                String uri = ex.getRequestURI().getPath();
                if (uri.contains("..")) {
                    send(ex, 403, "text/plain", "forbidden");
                } else {
                    handler.handle(ex);
                }
            } catch (IOException | RuntimeException e) {
                System.err.println(ex.getRequestURI() + ": " + e);
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
    }

    private static void api(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String uri = ex.getRequestURI().getPath();
        String host = ex.getLocalAddress().getAddress().getHostAddress();
        Map<String, Path> recordings = recordingsByPath();
        if (method.equals("GET") && uri.equals("/server/info")) {
            json(ex, "{\"server_id\": \"" + SERVER_ID + "\", \"name\": \"" + NAME + "\", \"local_address\": \"" + host + "\"}");
        } else if (method.equals("GET") && uri.startsWith("/assocserver/getipinfo")) {
            // Discovery always lists exactly this one server, at the address the request arrived
            // on, whoever asks.
            json(ex, "{\"success\": true, \"cpes\": [{\"serverid\": \"" + SERVER_ID + "\", \"name\": \"" + NAME
                    + "\", \"private_ip\": \"" + host + "\"}]}");
        } else if (method.equals("GET") && uri.equals("/recordings/airings")) {
            StringBuilder sb = new StringBuilder("[");
            for (String path : recordings.keySet()) {
                sb.append(sb.length() > 1 ? ", " : "").append('"').append(path).append('"');
            }
            json(ex, sb.append(']').toString());
        } else if (method.equals("GET") && uri.startsWith("/stream/")) {
            String[] parts = uri.substring("/stream/".length()).split("/");
            if (parts.length != 2) {
                send(ex, 404, "text/plain", "not found");
            } else {
                sendFile(ex, dataDir.resolve(parts[0]).resolve("segs").resolve(parts[1]));
            }
        } else if (method.equals("POST") && uri.endsWith("/watch")
                && recordings.containsKey(uri.substring(0, uri.length() - "/watch".length()))) {
            Path folder = recordings.get(uri.substring(0, uri.length() - "/watch".length()));
            json(ex, "{\"playlist_url\": \"http://" + host + ":8885/stream/" + folder.getFileName() + "/index.m3u8\"}");
        } else if (method.equals("GET") && recordings.containsKey(uri)) {
            sendFile(ex, recordings.get(uri).resolve("meta.json"));
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    private static void disk(HttpExchange ex) throws IOException {
        String uri = ex.getRequestURI().getPath();
        Matcher m = Pattern.compile("/pvr/(\\d+)/segs/(.*)").matcher(uri);
        Path folder = m.matches() ? recordingsById().get(m.group(1)) : null;
        // The disk side serves only segment files directly under a known recording's segs folder;
        // any other path gets 404.
        if (!ex.getRequestMethod().equals("GET") || folder == null || m.group(2).contains("/")) {
            send(ex, 404, "text/plain", "not found");
        } else if (m.group(2).isEmpty()) {
            StringBuilder sb = new StringBuilder("<html><body>\n");
            try (Stream<Path> files = Files.list(folder.resolve("segs"))) {
                files.map(f -> f.getFileName().toString()).sorted()
                        .forEach(f -> sb.append("<a href=\"").append(f).append("\">").append(f).append("</a><br>\n"));
            }
            send(ex, 200, "text/html", sb.append("</body></html>\n").toString());
        } else {
            sendFile(ex, folder.resolve("segs").resolve(m.group(2)));
        }
    }

    /** Reads DATA_DIR afresh: meta.json "path" value -> recording folder, sorted by path. */
    private static Map<String, Path> recordingsByPath() throws IOException {
        return recordings(PATH);
    }

    /** Reads DATA_DIR afresh: meta.json "object_id" value -> recording folder. */
    private static Map<String, Path> recordingsById() throws IOException {
        return recordings(OBJECT_ID);
    }

    private static Map<String, Path> recordings(Pattern key) throws IOException {
        Map<String, Path> result = new TreeMap<>();
        try (Stream<Path> folders = Files.list(dataDir)) {
            for (Path folder : (Iterable<Path>) folders::iterator) {
                Path meta = folder.resolve("meta.json");
                if (Files.isRegularFile(meta)) {
                    Matcher m = key.matcher(Files.readString(meta));
                    if (m.find()) {
                        result.put(m.group(1), folder);
                    }
                }
            }
        }
        return result;
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "application/json", body);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static void sendFile(HttpExchange ex, Path file) throws IOException {
        if (!file.normalize().startsWith(dataDir) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : name.endsWith(".ts") ? "video/mp2t"
                : name.endsWith(".json") ? "application/json" : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        long size = Files.size(file);
        ex.sendResponseHeaders(200, size == 0 ? -1 : size);
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file, out);
        }
    }
}
