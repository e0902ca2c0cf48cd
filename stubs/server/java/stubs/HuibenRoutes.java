// Stand-in for the content server's picture-book (绘本) replies, from data/huiben.json.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class HuibenRoutes {
    private HuibenRoutes() { }

    static void register(ContentServer s) {
        JsonObject d = s.load("huiben");
        // 160: rows [id, title, cover name, cover URL, free flag] of the book's picture books.
        s.route("huiben/booklist", 160, p -> {
            s.book(p.getOrDefault("bookid", ""));
            JsonArray out = new JsonArray();
            for (JsonElement e : d.getAsJsonArray("books")) {
                JsonObject b = e.getAsJsonObject();
                if (!b.get("bookid").getAsString().equals(p.get("bookid").trim())) continue;
                out.add(SpokenRoutes.row(b.get("id"), b.get("title"), b.get("cover"), s.fileUrl(b.get("cover").getAsString()), b.get("free")));
            }
            return out;
        });
        // 161: rows [picture name, picture URL, [[text, Chinese, audio name, audio URL], ...]] of the picture book's pages.
        s.route("huiben/bookpages", 161, p -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : picture(d, p.get("hbid")).getAsJsonArray("pages")) {
                JsonObject page = e.getAsJsonObject();
                JsonArray sentences = new JsonArray();
                for (JsonElement t : page.getAsJsonArray("sentences")) {
                    JsonObject o = t.getAsJsonObject();
                    sentences.add(SpokenRoutes.row(o.get("en"), o.get("cn"), o.get("audio"), stream(s, o.get("audio").getAsString())));
                }
                out.add(SpokenRoutes.row(page.get("picture"), s.fileUrl(page.get("picture").getAsString()), sentences));
            }
            return out;
        });
        // 162: rows [word, phonetic, meanings ("|" between), audio name, audio URL] of the picture book's words.
        s.route("huiben/bookwords", 162, p -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : picture(d, p.get("hbid")).getAsJsonArray("words")) {
                JsonObject w = e.getAsJsonObject();
                out.add(SpokenRoutes.row(w.get("word"), w.get("phonetic"), w.get("meaning"), w.get("audio"), stream(s, w.get("audio").getAsString())));
            }
            return out;
        });
    }

    /** A streamed file's URL, which the app extends with "&filename=". */
    static String stream(ContentServer s, String name) { return s.fileUrl(name) + "?stream=1"; }

    /** The open picture book with that id; locked ones are not served. */
    static JsonObject picture(JsonObject d, String id) throws ContentServer.Reject {
        for (JsonElement e : d.getAsJsonArray("books")) {
            JsonObject b = e.getAsJsonObject();
            if (b.get("id").getAsString().equals(String.valueOf(id).trim()) && b.get("free").getAsInt() > 0) return b;
        }
        throw new ContentServer.Reject("没有这本绘本。");
    }
}
