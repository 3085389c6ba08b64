// Stand-in for Music Painter's web API (/api/v1/), for local runs and tests only: it is NOT the
// real server. JDK only (com.sun.net.httpserver, hand-written JSON), a single file, so that
//     java stubs/ApiServer.java [port] [data folder]
// runs it as a single-file program (port 0 = a free port). Tests start it in-process:
//     ApiServer s = ApiServer.start(0, data_dir); ... s.port(); s.root_url(); s.stop();
// The data folder holds version.json, list-song.json, tpl/<id>.mp, img/<id>, audio/<id>.
// Uploads and posted covers go to a temporary folder of the run, never into the data folder.

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    private static final String PREFIX = "/api/v1/";
    private static final String JSTR = "\"((?:[^\"\\\\]|\\\\.)*)\"";

    public final File data_dir;
    public final File upload_dir;
    private HttpServer server;
    private ExecutorService executor;
    private String latest = null, update = null;      // null: read data/version.json
    private int next_cover_id = 1001;
    private int next_file_id = 5001;
    // cover_id -> {"body": posted JSON minus cover_id, "audio"/"thumb"/"image": file ids}
    private final LinkedHashMap<String, Map<String, String>> covers = new LinkedHashMap<>();

    private ApiServer(File data_dir) throws IOException {
        this.data_dir = data_dir;
        this.upload_dir = Files.createTempDirectory("mp-api-uploads").toFile();
        new File(upload_dir, "img").mkdirs();
        new File(upload_dir, "audio").mkdirs();
    }

    public static ApiServer start(int port, File data_dir) throws IOException {
        ApiServer s = new ApiServer(data_dir);
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.executor = Executors.newCachedThreadPool();
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }
    public String root_url() { return "http://127.0.0.1:" + port() + PREFIX; }
    public synchronized void set_version(String latest, String update) { this.latest = latest; this.update = update; }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/data");
        ApiServer s = start(port, data);
        System.out.println("ApiServer (stand-in) on " + s.root_url() + " data=" + data + " uploads=" + s.upload_dir);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath();
            Map<String, String> q = query(uri.getRawQuery());
            boolean post = ex.getRequestMethod().equals("POST");
            if (!path.startsWith(PREFIX)) { send(ex, 404, "not found"); return; }
            String[] p = path.substring(PREFIX.length()).split("/");
            String what = p[0], id = p.length == 2 ? p[1] : null;
            if (p.length > 2 || (id != null && !id.matches("[A-Za-z0-9_-]+"))) { send(ex, 404, "not found"); return; }
            if (!post && id == null && what.equals("version-check")) {
                send(ex, 200, version_json());
            } else if (!post && id == null && what.equals("list-song") && "song".equals(q.get("type"))) {
                send_file(ex, new File(data_dir, "list-song.json"));
            } else if (!post && id == null && what.equals("list-song") && "cover".equals(q.get("type"))) {
                send(ex, 200, cover_list());
            } else if (!post && id != null && what.equals("tpl")) {
                send_file(ex, new File(data_dir, "tpl/" + id + ".mp"));
            } else if (!post && id != null && (what.equals("img") || what.equals("audio"))) {
                File f = new File(upload_dir, what + "/" + id);
                send_file(ex, f.isFile() ? f : new File(data_dir, what + "/" + id));
            } else if (!post && id != null && what.equals("cover")) {
                String json = cover_json(id);
                if (json == null) send(ex, 404, "not found"); else send(ex, 200, json);
            } else if (post && id == null && what.equals("post-song")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                if (!body.startsWith("{") || !body.endsWith("}")) { send(ex, 400, "bad json"); return; }
                send(ex, 200, "{\"cover_id\":\"" + post_cover(body) + "\"}");
            } else if (post && id == null && (what.equals("post-audio") || what.equals("post-img"))) {
                String kind = what.equals("post-audio") ? "audio" : "1".equals(q.get("type")) ? "thumb" : "2".equals(q.get("type")) ? "image" : null;
                String file_id = q.get(what.equals("post-audio") ? "audio_id" : "image_id");
                if (kind == null || !has_cover(q.get("cover_id")) || (file_id != null && !file_id.matches("[A-Za-z0-9_-]+"))) {
                    send(ex, 400, "bad request");
                    return;
                }
                byte[] bytes = ex.getRequestBody().readAllBytes();
                file_id = post_file(q.get("cover_id"), kind, file_id, bytes);
                send(ex, 200, "{\"file_id\":\"" + file_id + "\"}");
            } else {
                send(ex, 404, "not found");
            }
        } catch (Exception e) {
            send(ex, 500, "error: " + e);
        } finally {
            ex.close();
        }
    }

    private synchronized String version_json() throws IOException {
        String l = latest, u = update;
        File f = new File(data_dir, "version.json");
        if ((l == null || u == null) && f.isFile()) {
            String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            if (l == null) l = field(s, "latest");
            if (u == null) u = field(s, "update");
        }
        return "{\"latest\":\"" + (l == null ? "2" : l) + "\",\"update\":\"" + (u == null ? "0" : u) + "\"}";
    }

    private synchronized boolean has_cover(String cover_id) { return cover_id != null && covers.containsKey(cover_id); }

    private synchronized String post_cover(String body) {
        String cover_id = field(body, "cover_id");
        // a cover_id carried by the body (string or number) is dropped from it: the store keeps its own
        body = body.replaceAll("\"cover_id\"\\s*:\\s*(" + JSTR + "|[^,}]*)\\s*,?", "")
                   .replaceAll(",\\s*}$", "}");
        Map<String, String> cover = cover_id == null ? null : covers.remove(cover_id);
        if (cover == null) {
            cover = new HashMap<>();
            cover_id = String.valueOf(next_cover_id++);
        }
        cover.put("body", body);
        covers.put(cover_id, cover);     // (re)inserted last: the newest
        return cover_id;
    }

    private String post_file(String cover_id, String kind, String file_id, byte[] bytes) throws IOException {
        synchronized (this) {
            if (file_id == null) file_id = String.valueOf(next_file_id++);
            covers.get(cover_id).put(kind, file_id);
        }
        Files.write(new File(upload_dir, (kind.equals("audio") ? "audio/" : "img/") + file_id).toPath(), bytes);
        return file_id;
    }

    private synchronized String cover_json(String cover_id) {
        Map<String, String> c = covers.get(cover_id);
        if (c == null) return null;
        StringBuilder sb = new StringBuilder("{\"cover_id\":\"" + cover_id + "\"");
        for (String k : new String[] {"audio", "thumb", "image"}) {
            if (c.containsKey(k)) sb.append(",\"" + k + "\":\"" + c.get(k) + "\",\"" + k + "_id\":\"" + c.get(k) + "\"");
        }
        String rest = c.get("body").substring(1).trim();
        if (!c.get("body").contains("\"format\"")) sb.append(",\"format\":\"v2\"");
        return sb + (rest.equals("}") ? "}" : "," + rest);
    }

    private synchronized String cover_list() {
        List<String> ids = new ArrayList<>(covers.keySet());
        StringBuilder sb = new StringBuilder("{\"list\":[");
        for (int i = ids.size() - 1; i >= 0; i--) {
            Map<String, String> c = covers.get(ids.get(i));
            String body = c.get("body");
            sb.append("{\"cover_id\":\"" + ids.get(i) + "\",\"thumb\":\"" + c.getOrDefault("thumb", "None")
                    + "\",\"audio\":\"" + c.getOrDefault("audio", "None")
                    + "\",\"title\":\"" + raw(body, "cover_title") + "\",\"creator\":\"" + raw(body, "creator")
                    + "\",\"song_id\":\"" + raw(body, "song_id") + "\",\"style\":\"" + raw(body, "style") + "\"}");
            if (i > 0) sb.append(",");
        }
        return sb.append("]}").toString();
    }

    // a field of a flat JSON text: a string (still escaped) or a bare value; null when absent
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(?:" + JSTR + "|([^,}\\s]+))").matcher(json);
        if (!m.find()) return null;
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    private static String raw(String json, String key) {
        String v = field(json, key);
        return v == null ? "" : v;   // strings stay JSON-escaped, bare values hold no quotes
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(java.net.URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                             java.net.URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send_file(HttpExchange ex, File f) throws IOException {
        if (!f.isFile()) { send(ex, 404, "not found"); return; }
        String name = f.getName();
        String type = name.endsWith(".json") || name.endsWith(".mp") ? "application/json" : "application/octet-stream";
        send(ex, 200, Files.readAllBytes(f.toPath()), type);
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, text.getBytes(StandardCharsets.UTF_8), code < 300 ? "application/json" : "text/plain");
    }

    private static void send(HttpExchange ex, int code, byte[] bytes, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
        }
    }
}
