// Stand-in for the content server's key-sentence-pattern (重点句型) replies, from data/pattern.json.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class PatternRoutes {
    private PatternRoutes() { }

    static void register(ContentServer s) {
        JsonObject d = s.load("pattern");
        // 150: rows [id, sentence, Chinese, audio name, "", "", picture name, 0, video name, audio URL,
        // video URL, picture URL, notes (HTML)] of the unit's patterns; a pattern without video has "" there.
        s.route("Lesson/patternlist", 150, p -> {
            JsonArray patterns = d.getAsJsonArray(p.getOrDefault("unitid", "").trim());
            if (patterns == null) throw new ContentServer.Reject("没有这个单元。");
            JsonArray out = new JsonArray();
            for (JsonElement e : patterns) {
                JsonObject t = e.getAsJsonObject();
                String audio = t.get("audio").getAsString(), picture = t.get("picture").getAsString(), video = t.get("video").getAsString();
                out.add(SpokenRoutes.row(t.get("id"), t.get("en"), t.get("cn"), audio, "", "", picture, 0, video,
                        s.fileUrl(audio), video.isEmpty() ? "" : s.fileUrl(video), s.fileUrl(picture), t.get("notes")));
            }
            return out;
        });
    }
}
