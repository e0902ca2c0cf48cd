// Stand-in for the content server's study-notes (学霸笔记) replies, from data/notes.json.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class NotesRoutes {
    private NotesRoutes() { }

    static void register(ContentServer s) {
        JsonObject d = s.load("notes");
        // 145: rows [title, text (HTML)] of the unit's notes.
        s.route("bookdata/XBNotes", 145, p -> {
            JsonArray notes = d.getAsJsonArray(p.getOrDefault("unitid", "").trim());
            if (notes == null) throw new ContentServer.Reject("没有这个单元。");
            JsonArray out = new JsonArray();
            for (JsonElement e : notes) out.add(SpokenRoutes.row(e.getAsJsonObject().get("title"), e.getAsJsonObject().get("text")));
            return out;
        });
    }
}
