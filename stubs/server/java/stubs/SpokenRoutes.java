// Stand-in for the content server's spoken-English (口语指导) replies, from data/spoken.json.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class SpokenRoutes {
    private SpokenRoutes() { }

    static void register(ContentServer s) {
        JsonObject d = s.load("spoken");
        // 140: rows [unit id, name, "", Chinese name, free flag, cover name, cover URL] of the book.
        s.route("bookdata/spokenunit", 140, p -> {
            s.book(p.getOrDefault("bookid", ""));
            JsonArray out = new JsonArray();
            JsonArray units = d.getAsJsonObject("units").getAsJsonArray(p.get("bookid").trim());
            if (units != null) for (JsonElement e : units) {
                JsonObject u = e.getAsJsonObject();
                out.add(row(u.get("id"), u.get("name"), "", u.get("namecn"), u.get("free"), u.get("cover"), s.fileUrl(u.get("cover").getAsString())));
            }
            return out;
        });
        // 141: rows [lesson id, title, Chinese title, cover name, cover URL, video name, video URL, version] of the unit;
        // version 0 is free, 1..99 locked.
        s.route("bookdata/spokenlist", 141, p -> {
            JsonArray out = new JsonArray();
            JsonArray lessons = d.getAsJsonObject("lessons").getAsJsonArray(p.getOrDefault("unitid", "").trim());
            if (lessons == null) throw new ContentServer.Reject("没有这个单元。");
            for (JsonElement e : lessons) {
                JsonObject l = e.getAsJsonObject();
                String video = l.get("video").getAsString();
                out.add(row(l.get("id"), l.get("title"), l.get("titlecn"), l.get("cover"), s.fileUrl(l.get("cover").getAsString()),
                        video, s.fileUrl(video), l.get("version")));
            }
            return out;
        });
    }

    static JsonArray row(Object... cells) {
        JsonArray a = new JsonArray();
        for (Object c : cells) {
            if (c instanceof JsonElement) a.add((JsonElement) c);
            else a.add(String.valueOf(c));
        }
        return a;
    }
}
