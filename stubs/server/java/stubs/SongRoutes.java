// Stand-in for the content server's songs (英文歌曲) and nursery rhymes (经典童谣), not the real one:
// the song lists of the book's units, the rhyme units and rhymes of book 137, and each one's lines,
// from data/song.json. 80 and 81 are positional requests that videoMain sends too (same path, same
// funcid): the class registered later is asked first and passes on what is not its own, so song and
// rhyme ids are not the videos' ids.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Map;

final class SongRoutes {
    /** The book that holds the nursery rhymes. */
    private static final String RHYMES = "137";
    private final ContentServer s;
    private final JsonObject data;

    private SongRoutes(ContentServer s) {
        this.s = s;
        data = s.load("song");
    }

    static void register(ContentServer s) {
        SongRoutes r = new SongRoutes(s);
        s.route("Serve/request", 149, p -> r.videos("songs", p.getOrDefault("a2", "")));
        s.route("Serve/request", 120, r::rhymeUnits);
        s.route("Serve/request", 80, p -> RHYMES.equals(p.get("a1")) ? r.videos("rhymes", p.getOrDefault("a2", "")) : r.videos("songs", p.getOrDefault("a2", "")));
        s.route("Serve/request", 81, r::lines);
    }

    /**
     * 149 P(book, unit) and 80 P(book, unit): video rows [id, name, file, URL (with a query, as the app
     * appends "&filename="), media type 0, script, part, sub name, type or seconds].
     */
    private JsonElement videos(String kind, String unitId) throws ContentServer.Reject {
        JsonArray list = data.getAsJsonObject(kind).getAsJsonArray(unitId.trim());
        if (list == null) return new JsonArray();
        JsonArray out = new JsonArray();
        for (JsonElement e : list) {
            JsonObject v = e.getAsJsonObject();
            JsonArray row = new JsonArray();
            row.add(v.get("id")); row.add(v.get("name")); row.add(v.get("file"));
            row.add(s.fileUrl(v.get("file").getAsString()) + "?id=" + v.get("id").getAsString());
            row.add(0); row.add(v.get("script")); row.add(0); row.add(v.get("sub"));
            row.add(v.has("type") ? v.get("type") : v.get("seconds"));
            out.add(row);
        }
        return out;
    }

    /** 120 P("137"): rows [level, name, title, picture URL (none), picture type, height (1 open, 2 locked)]. */
    private JsonElement rhymeUnits(Map<String, String> p) throws ContentServer.Reject {
        if (!RHYMES.equals(p.get("a1"))) throw new ContentServer.Reject("没有这本书。");
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("rhymeUnits")) {
            JsonObject u = e.getAsJsonObject();
            JsonArray row = new JsonArray();
            row.add(u.get("level")); row.add(u.get("name")); row.add(u.get("title"));
            row.add(""); row.add(0); row.add(u.get("height"));
            out.add(row);
        }
        return out;
    }

    /** 81 P(video id): rows [number, start s, end s, text, extra, translation, scorable]. */
    private JsonElement lines(Map<String, String> p) throws ContentServer.Reject {
        JsonArray lines = data.getAsJsonObject("lines").getAsJsonArray(p.getOrDefault("a1", "").trim());
        if (lines == null) throw new ContentServer.Reject("没有这个视频。");
        JsonArray out = new JsonArray();
        for (int i = 0; i < lines.size(); i++) {
            JsonArray row = new JsonArray();
            row.add(i + 1);
            for (JsonElement e : lines.get(i).getAsJsonArray()) row.add(e);
            out.add(row);
        }
        return out;
    }
}
