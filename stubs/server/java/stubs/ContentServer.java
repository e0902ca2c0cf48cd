// Stand-in for the app's content server (not the real one): answers the app's requests from the sample
// data in stubs/server/data/book.json and serves stubs/server/data/files/. Everything is unpaid.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContentServer {
    /** Answers one request with the reply's data; throws Reject for a non-zero status. */
    interface Handler { JsonElement handle(Map<String, String> p) throws Reject; }

    static class Reject extends Exception { Reject(String message) { super(message); } }

    private final HttpServer http;
    final Path root;
    final JsonObject data;
    private final Map<Integer, JsonObject> books = new LinkedHashMap<>();
    private final List<Map<String, String>> received = new ArrayList<>();
    /** "module/action" (lower case) → funcid → handler. */
    private final Map<String, Map<Integer, Handler>> routes = new HashMap<>();

    private ContentServer() throws IOException {
        root = Paths.get(System.getProperty("stubs.root", ""), "stubs", "server", "data").toAbsolutePath();
        try (Reader r = Files.newBufferedReader(root.resolve("book.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        }
        for (JsonElement b : data.getAsJsonArray("books")) books.put(b.getAsJsonObject().get("id").getAsInt(), b.getAsJsonObject());
        route("bookdata/bookinfo2", 55, this::bookInfo);
        route("Serve/gethwkey", 52, this::userKey);
        route("bookdata/gradelist", 53, p -> data.getAsJsonArray("grades"));
        route("bookdata/booklist", 54, this::bookList);
        route("Serve/request", 100, this::units);
        // Each column's routes: a class of its own beside this one, with its data in data/<column>.json.
        WordRoutes.register(this);
        DictionaryRoutes.register(this);
        AbdcRoutes.register(this);
        DictationRoutes.register(this);
        ExerciseRoutes.register(this);
        ListeningRoutes.register(this);
        SpokenRoutes.register(this);
        NotesRoutes.register(this);
        PatternRoutes.register(this);
        HuibenRoutes.register(this);
        LetterRoutes.register(this);
        DianduRoutes.register(this);
        ShopRoutes.register(this);
        AppInfoRoutes.register(this);
        GamesRoutes.register(this);
        SongRoutes.register(this);
        ClassRoutes.register(this);
        VideoRoutes.register(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
    }

    public static ContentServer start() throws IOException {
        ContentServer s = new ContentServer();
        s.http.start();
        return s;
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public List<Map<String, String>> received() {
        synchronized (received) { return new ArrayList<>(received); }
    }

    /**
     * A later handler for the same path and funcid is asked first; one that returns null or rejects the request
     * passes it on to the one before.
     */
    void route(String path, int funcid, Handler h) {
        Map<Integer, Handler> byFuncid = routes.computeIfAbsent(path.toLowerCase(), k -> new HashMap<>());
        Handler before = byFuncid.get(funcid);
        byFuncid.put(funcid, before == null ? h : p -> {
            JsonElement out;
            try {
                out = h.handle(p);
            } catch (Reject r) {
                return before.handle(p);
            }
            return out != null ? out : before.handle(p);
        });
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (body.startsWith("[")) p.put("body", body); else parse(body, p); // a JSON body: an outside service's call
        p.put("path", path);
        synchronized (received) { received.add(new LinkedHashMap<>(p)); }
        if (path.startsWith("/files/")) { file(ex, path.substring(7)); return; }
        String[] seg = path.replaceAll("/+$", "").split("/");
        String key = seg.length >= 2 ? (seg[seg.length - 2] + "/" + seg[seg.length - 1]).toLowerCase() : "";
        int funcid;
        try { funcid = Integer.parseInt(p.getOrDefault("funcid", "").trim()); } catch (NumberFormatException e) { funcid = 0; }
        Handler h = routes.getOrDefault(key, Map.of()).get(funcid);
        JsonArray reply = new JsonArray();
        JsonElement out = JsonNull.INSTANCE;
        String message = "OK";
        int status = 0;
        try {
            if (h == null) throw new Reject("未知请求");
            out = h.handle(p);
        } catch (Reject r) { status = 1; message = r.getMessage(); }
        if (p.containsKey("body")) { send(ex, status == 0 ? 200 : 400, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8)); return; }
        reply.add(status);
        reply.add(message);
        reply.add(funcid);
        reply.add(p.getOrDefault("tag", ""));
        reply.add(out);
        send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private void file(HttpExchange ex, String name) throws IOException {
        Path dir = root.resolve("files"), f = dir.resolve(name).normalize();
        if (!f.getParent().equals(dir) || !Files.isRegularFile(f)) { send(ex, 404, "text/plain", new byte[0]); return; }
        String type = URLConnection.guessContentTypeFromName(name);
        send(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(f));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    /** The sample data of one column: data/<name>.json. */
    JsonObject load(String name) {
        try (Reader r = Files.newBufferedReader(root.resolve(name + ".json"), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    String fileUrl(String name) { return baseUrl() + "/files/" + name; }

    JsonObject book(String id) throws Reject {
        JsonObject b = null;
        try { b = books.get(Integer.parseInt(id.trim())); } catch (NumberFormatException ignored) { }
        if (b == null) throw new Reject("没有这本书。");
        return b;
    }

    /** 55: flat book info; [33] (bought) stays 0. */
    private JsonElement bookInfo(Map<String, String> p) throws Reject {
        JsonObject b = book(p.getOrDefault("bookid", ""));
        JsonElement[] a = new JsonElement[34];
        a[0] = b.get("id"); a[11] = b.get("pages"); a[12] = b.get("chapters"); a[13] = b.get("words");
        a[15] = b.get("price"); a[20] = b.get("version"); a[21] = b.get("type"); a[22] = b.get("title");
        a[23] = b.get("author"); a[24] = b.get("cover");
        a[25] = new JsonPrimitive(fileUrl(b.get("cover").getAsString()));
        JsonArray out = new JsonArray();
        for (JsonElement e : a) { if (e == null) out.add(0); else out.add(e); }
        return out;
    }

    /** 52: flat [0] 0, [1] user name, [2] 0, [3] user code, [4] 0. */
    private JsonElement userKey(Map<String, String> p) {
        JsonObject u = data.getAsJsonObject("user");
        JsonArray out = new JsonArray();
        out.add(0); out.add(u.get("name")); out.add(0); out.add(u.get("code")); out.add(0);
        return out;
    }

    /** 54: rows [bookId, title, author] of the grade. */
    private JsonElement bookList(Map<String, String> p) {
        JsonArray out = new JsonArray();
        for (JsonObject b : books.values()) {
            if (!b.get("grade").getAsString().equals(p.getOrDefault("gradecode", ""))) continue;
            JsonArray row = new JsonArray();
            row.add(b.get("id")); row.add(b.get("title")); row.add(b.get("author"));
            out.add(row);
        }
        return out;
    }

    /** 100 (positional, a1 = bookId, default 101): obj-rows of the book's units, photourl on this server. */
    private JsonElement units(Map<String, String> p) throws Reject {
        JsonArray out = new JsonArray();
        String id = p.getOrDefault("a1", "");
        for (JsonElement e : book(id.isEmpty() ? "101" : id).getAsJsonArray("units")) {
            JsonObject u = e.getAsJsonObject().deepCopy();
            u.addProperty("photourl", fileUrl(u.get("photo").getAsString()));
            out.add(u);
        }
        return out;
    }
}
