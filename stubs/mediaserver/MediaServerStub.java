// Stand-in for the user's own media server search service over their media library
// (the setting gui.mediaServerUrl points at it, e.g. http://127.0.0.1:32500).
// Run: java stubs/mediaserver/MediaServerStub.java LIBRARY_DIR [PORT]   (default port 32500)
// GET /search?q=TEXT -> [{"name": "...", "lastModified": "2026-12-10T14:00:00", "size": 1234}, ...]
// for every file under LIBRARY_DIR whose file name contains TEXT, ignoring case.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MediaServerStub {
    private static Path library;

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java stubs/mediaserver/MediaServerStub.java LIBRARY_DIR [PORT]");
            System.exit(2);
        }
        library = Paths.get(args[0]).toAbsolutePath().normalize();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 32500;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/search", MediaServerStub::search);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("Media server stand-in on http://127.0.0.1:" + port + "/search?q=..., library " + library);
    }

    private static void search(HttpExchange ex) throws IOException {
        try (ex) {
            String q = query(ex.getRequestURI().getRawQuery(), "q");
            if (!ex.getRequestURI().getPath().equals("/search")) {
                send(ex, 404, "text/plain", "not found");
                return;
            }
            if (q == null) {
                send(ex, 400, "text/plain", "missing q");
                return;
            }
            String text = q.toLowerCase(Locale.ROOT);
            List<String> found;
            try (Stream<Path> files = Files.walk(library)) {
                found = files.filter(Files::isRegularFile)
                        .filter(f -> f.getFileName().toString().toLowerCase(Locale.ROOT).contains(text))
                        .sorted()
                        .map(MediaServerStub::toJson)
                        .collect(Collectors.toList());
            }
            send(ex, 200, "application/json", "[" + String.join(", ", found) + "]");
        } catch (IOException | RuntimeException e) {
            System.err.println(ex.getRequestURI() + ": " + e);
        }
    }

    /** The decoded value of the parameter, or null when it is not there. */
    private static String query(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (URLDecoder.decode(key, StandardCharsets.UTF_8).equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String toJson(Path file) {
        try {
            BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
            LocalDateTime modified = LocalDateTime.ofInstant(attrs.lastModifiedTime().toInstant(), ZoneId.systemDefault())
                    .truncatedTo(ChronoUnit.SECONDS);
            return "{\"name\": \"" + escape(file.getFileName().toString()) + "\", \"lastModified\": \""
                    + modified.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + "\", \"size\": " + attrs.size() + "}";
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
