// Stand-in for the radio server that TV2 Radio talks to (Api, RadioMediaService, ImageLoader):
// the catalog, now-playing titles, logos, the stations' page and endless MP3 streams, all worked
// out from the stations in stations.tsv and the clock. It answers the requests as the app's code
// writes them: the station id under the key "" that Api.parseStation reads, streams at
// /radio2/<quality>/<id> (Api.streamUrl gives an empty quality).
// Run from the project root: java stubs/RadioServer.java PORT [stations.tsv]  (127.0.0.1 only)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class RadioServer {
    /** MPEG-1 Layer III bitrates (kbps) by the header's bitrate index. */
    static final int[] KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    static final Pattern LOGO = Pattern.compile("/radio2/logo/([^/]+)\\.png");
    static final Pattern STREAM = Pattern.compile("/radio2/[^/]*/([^/]+)");
    static final List<Map<String, String>> stations = new ArrayList<>();
    static String updated;

    public static void main(String[] args) throws IOException {
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/stations.tsv");
        String[] head = null;
        for (String line : Files.readAllLines(data)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] cells = line.split("\t", -1);
            if (head == null) { head = cells; continue; }
            Map<String, String> s = new LinkedHashMap<>();
            for (int i = 0; i < cells.length; i++) if (!cells[i].isEmpty()) s.put(head[i], cells[i]);
            stations.add(s);
        }
        updated = Files.getLastModifiedTime(data).toInstant().toString();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", RadioServer::handle);
        server.start();
        System.out.println("listening on http://127.0.0.1:" + args[0]);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        Matcher logo = LOGO.matcher(path), stream = STREAM.matcher(path);
        Map<String, String> withLogo = logo.matches() ? find(logo.group(1)) : null;
        Map<String, String> streamed = stream.matches() ? find(stream.group(1)) : null;
        try (ex) {
            if (path.equals("/radio2/api/stations")) {
                StringJoiner list = new StringJoiner(",", "[", "]");
                for (Map<String, String> s : stations) list.add(json(s, base));
                send(ex, 200, "application/json", "{\"updated\":" + q(updated) + ",\"stations\":" + list + "}");
            } else if (path.equals("/radio2/api/now")) {
                Map<String, String> s = find(query.replaceFirst("^(.*&)?channel=([^&]*).*$", "$2"));
                if (s == null) send(ex, 404, "application/json", "{\"error\":\"unknown channel\"}");
                else send(ex, 200, "application/json", "{\"title\":" + q(nowPlaying(s)) + "}");
            } else if (path.equals("/radio2/") || path.equals("/radio2")) {
                StringBuilder html = new StringBuilder("<!doctype html><meta charset=utf-8><title>Σταθμοί</title><ul>");
                for (Map<String, String> s : stations)
                    html.append("<li><a href=\"/radio2//").append(s.get("id")).append("\">").append(s.get("name"))
                        .append("</a> ").append(s.getOrDefault("frequency", "")).append("</li>");
                send(ex, 200, "text/html; charset=utf-8", html + "</ul>");
            } else if (withLogo != null && withLogo.containsKey("logo")) {
                BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                var g = img.createGraphics();
                g.setColor(Color.decode(withLogo.get("logo")));
                g.fillRect(0, 0, 64, 64);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(img, "png", png);
                send(ex, 200, "image/png", png.toByteArray());
            } else if (streamed != null && streamed.containsKey("bitrate")) {
                stream(ex, Integer.parseInt(streamed.get("bitrate")));
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        }
    }

    static Map<String, String> find(String id) {
        for (Map<String, String> s : stations) if (s.get("id").equals(id)) return s;
        return null;
    }

    /** The station's songs follow each other every three minutes, each station at its own offset. */
    static String nowPlaying(Map<String, String> s) {
        if (!s.containsKey("songs")) return "";
        String[] songs = s.get("songs").split(";");
        long slot = System.currentTimeMillis() / 180_000 + stations.indexOf(s);
        return songs[(int) (slot % songs.length)];
    }

    static String json(Map<String, String> s, String base) {
        StringJoiner o = new StringJoiner(",", "{", "}");
        o.add("\"\":" + q(s.get("id")));
        for (String k : List.of("name", "area", "place", "city", "category", "codec"))
            if (s.containsKey(k)) o.add(q(k) + ":" + q(s.get(k)));
        for (String k : List.of("frequency", "bitrate", "popular"))
            if (s.containsKey(k)) o.add(q(k) + ":" + s.get(k));
        if (s.containsKey("logo")) o.add("\"logo\":" + q(base + "/radio2/logo/" + s.get("id") + ".png"));
        StringJoiner tags = new StringJoiner(",", "[", "]");
        if (s.containsKey("tags")) for (String t : s.get("tags").split(",")) tags.add(q(t));
        return o.add("\"tags\":" + tags).toString();
    }

    static String q(String v) {
        return "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    /**
     * Silent MPEG-1 Layer III frames, 48 kHz mono (so every frame is 3 bytes per kbps and the
     * bitrate is exact without padding), sent in real time until the client leaves.
     */
    static void stream(HttpExchange ex, int kbps) throws IOException {
        int index = 1;
        while (index + 1 < KBPS.length && KBPS[index + 1] <= kbps) index++;
        byte[] frame = new byte[144 * KBPS[index] / 48];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) (index << 4 | 1 << 2);
        frame[3] = (byte) 0xC4;
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        long start = System.nanoTime();
        try {
            for (long n = 1; ; n++) {
                out.write(frame);
                out.flush();
                long ahead = start + n * 24_000_000L - System.nanoTime();
                if (ahead > 0) Thread.sleep(ahead / 1_000_000);
            }
        } catch (IOException | InterruptedException gone) {
            // The listener has gone.
        }
    }
}
