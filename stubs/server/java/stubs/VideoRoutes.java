// Stand-in for the content server's video requests (not the real server): a unit's videos (80), a video's
// sentences (81), the favourites (105 list, 106 add/remove, kept in memory), the search by a word (107) and a
// unit's word videos (108), from data/video.json.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class VideoRoutes {
    private final ContentServer s;
    private final JsonObject videos, wordVideos;
    /** Favourite video id → the time it was added. */
    private final Map<String, String> favourites = new LinkedHashMap<>();

    private VideoRoutes(ContentServer s) {
        this.s = s;
        JsonObject data = s.load("video");
        videos = data.getAsJsonObject("videos");
        wordVideos = data.getAsJsonObject("wordvideos");
    }

    static void register(ContentServer s) {
        VideoRoutes v = new VideoRoutes(s);
        s.route("Serve/request", 80, p -> v.unitVideos(p));
        s.route("Serve/request", 81, p -> v.sentences(p.getOrDefault("a1", "")));
        s.route("userdata/videobook", 105, p -> v.favourites(p));
        s.route("userdata/addvideo", 106, p -> v.addOrRemove(p));
        s.route("userdata/findvideo", 107, p -> v.find(p));
        s.route("Serve/request", 108, p -> v.wordVideos(p));
    }

    /** [id, name, file, url, media type, script, part, sub name]. */
    private JsonArray row(JsonObject v) {
        JsonArray row = new JsonArray();
        row.add(v.get("id"));
        row.add(v.get("name"));
        row.add(v.get("file"));
        row.add(s.fileUrl(v.get("file").getAsString()) + "?videoid=" + v.get("id").getAsString());
        row.add(v.get("media"));
        row.add(v.get("script"));
        row.add(v.get("part"));
        row.add(v.get("sub"));
        return row;
    }

    private JsonArray unit(String unitId) {
        JsonArray unit = videos.getAsJsonArray(unitId);
        return unit != null ? unit : new JsonArray();
    }

    private JsonElement unitVideos(Map<String, String> p) throws ContentServer.Reject {
        s.book(p.getOrDefault("a1", ""));
        JsonArray out = new JsonArray();
        for (JsonElement e : unit(p.getOrDefault("a2", ""))) out.add(row(e.getAsJsonObject()));
        return out;
    }

    private JsonObject video(String id) throws ContentServer.Reject {
        for (Map.Entry<String, JsonElement> u : videos.entrySet()) {
            for (JsonElement e : u.getValue().getAsJsonArray()) {
                if (e.getAsJsonObject().get("id").getAsString().equals(id.trim())) return e.getAsJsonObject();
            }
        }
        throw new ContentServer.Reject("没有这个视频。");
    }

    private JsonElement sentences(String videoId) throws ContentServer.Reject {
        return video(videoId).getAsJsonArray("sentences");
    }

    /** [page, page size, pages, items, rows + added time]. */
    private synchronized JsonElement favourites(Map<String, String> p) throws ContentServer.Reject {
        s.book(p.getOrDefault("bookid", ""));
        JsonArray rows = new JsonArray();
        for (Map.Entry<String, String> f : favourites.entrySet()) {
            JsonArray row = row(video(f.getKey()));
            row.add(f.getValue());
            rows.add(row);
        }
        JsonArray out = new JsonArray();
        out.add(0);
        out.add(rows.size());
        out.add(rows.isEmpty() ? 0 : 1);
        out.add(rows.size());
        out.add(rows);
        return out;
    }

    /** Unit -200 (the favourites) removes the video; any other unit adds it. */
    private synchronized JsonElement addOrRemove(Map<String, String> p) throws ContentServer.Reject {
        String id = video(p.getOrDefault("videoid", "")).get("id").getAsString();
        if ("-200".equals(p.getOrDefault("unitid", "").trim())) favourites.remove(id);
        else favourites.putIfAbsent(id, java.time.LocalDate.now().toString());
        JsonArray out = new JsonArray();
        out.add(favourites.size());
        return out;
    }

    /** The book's videos whose name or sentences hold the word. */
    private JsonElement find(Map<String, String> p) throws ContentServer.Reject {
        JsonObject book = s.book(p.getOrDefault("bookid", ""));
        String word = p.getOrDefault("keyword", "").trim().toLowerCase(Locale.ROOT);
        JsonArray out = new JsonArray();
        for (JsonElement u : book.getAsJsonArray("units")) {
            for (JsonElement e : unit(u.getAsJsonObject().get("_id").getAsString())) {
                JsonObject v = e.getAsJsonObject();
                String text = v.get("name").getAsString() + " " + v.getAsJsonArray("sentences");
                if (!word.isEmpty() && text.toLowerCase(Locale.ROOT).contains(word)) out.add(row(v));
            }
        }
        return out;
    }

    /** [word id, word, meaning, file, url] of the unit. */
    private JsonElement wordVideos(Map<String, String> p) throws ContentServer.Reject {
        s.book(p.getOrDefault("a1", ""));
        JsonArray out = new JsonArray(), unit = wordVideos.getAsJsonArray(p.getOrDefault("a2", ""));
        if (unit == null) return out;
        for (JsonElement e : unit) {
            JsonArray row = e.getAsJsonArray().deepCopy();
            row.add(s.fileUrl(row.get(3).getAsString()) + "?wordid=" + row.get(0).getAsString());
            out.add(row);
        }
        return out;
    }
}
