// Stand-in for the content server's letters (字母入门, 趣学字母), phonics (自然拼读) and phonetics
// (国际音标) requests, from the sample data in stubs/server/data/letter.json.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;


final class LetterRoutes {
    private LetterRoutes() { }

    static void register(ContentServer s) {
        JsonObject data = s.load("letter");
        // 136 (a1 = set id): the set's chapters, rows [id, name, .., a1 (5), .., file (8), stream URL (9), ..].
        s.route("Serve/request", 136, p -> {
            JsonArray set = data.getAsJsonObject("sets").getAsJsonArray(p.getOrDefault("a1", ""));
            if (set == null) throw new ContentServer.Reject("没有这组视频。");
            JsonArray out = new JsonArray();
            for (JsonElement e : set) {
                JsonObject c = e.getAsJsonObject();
                String file = c.has("file") ? c.get("file").getAsString() : "";
                out.add(row(c.get("id"), c.get("name").getAsString(), "", "", "", p.get("a1"), "", "", file,
                        file.isEmpty() ? "" : s.fileUrl(file) + "?id=" + c.get("id"), "", "", "", ""));
            }
            return out;
        });
        // 110 with a2 = "0" (a1 = letter group key): the group's letter and words, 14 columns as LetterWords reads them.
        s.route("Serve/request", 110, p -> {
            if (!"0".equals(p.get("a2"))) return null; // a2 = "1": the word column's unit words
            JsonArray words = data.getAsJsonObject("words").getAsJsonArray(p.getOrDefault("a1", ""));
            JsonArray out = new JsonArray();
            if (words == null) return out;
            for (JsonElement e : words) {
                JsonArray w = e.getAsJsonArray();
                String word = w.get(1).getAsString(), video = word.length() == 1 ? "letter_video.mp4" : "";
                out.add(row(w.get(0), word, w.get(2).getAsString(), w.get(3).getAsString(),
                        "letter_" + w.get(0) + ".mp3", s.fileUrl("letter_audio.mp3"), "", "",
                        video, video.isEmpty() ? "" : s.fileUrl(video) + "?id=" + w.get(0),
                        "letter_" + w.get(0) + ".png", s.fileUrl("letter_picture.png"),
                        "letter_word" + w.get(0) + ".mp4", s.fileUrl("letter_video.mp4") + "?id=" + w.get(0)));
            }
            return out;
        });
        // 138: the phonemes, rows [id, symbol, tips, video file, video URL, examples, lines].
        s.route("bookdata/phonetic", 138, p -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("phonemes")) {
                JsonObject m = e.getAsJsonObject();
                JsonArray examples = new JsonArray(), lines = new JsonArray();
                for (JsonElement x : m.getAsJsonArray("examples")) {
                    JsonArray w = x.getAsJsonArray();
                    examples.add(row(w.get(0), w.get(1), "letter_audio.mp3", s.fileUrl("letter_audio.mp3") + "?w=1",
                            "letter_audio.mp3", s.fileUrl("letter_audio.mp3") + "?w=2"));
                }
                for (JsonElement x : m.getAsJsonArray("lines")) {
                    JsonArray l = x.getAsJsonArray();
                    lines.add(row(l.get(0), l.get(1), "letter_audio.mp3", s.fileUrl("letter_audio.mp3") + "?l=1"));
                }
                out.add(row(m.get("id"), m.get("symbol"), m.get("tips"), "letter_video.mp4",
                        s.fileUrl("letter_video.mp4") + "?id=" + m.get("id"), examples, lines));
            }
            return out;
        });
        // 139 (wordid = phoneme id, type = "(4,8,17)"): the phoneme's follow-read lines (4), exercise (8) and
        // say-fast lines (17), rows [order, type, .., text (3), start (4), .., end (6), file (7), URL (8), video (9)].
        s.route("exerdata/wordexercises", 139, p -> {
            JsonArray items = data.getAsJsonObject("exercises").getAsJsonArray(p.getOrDefault("wordid", ""));
            JsonArray out = new JsonArray();
            String types = p.getOrDefault("type", "");
            if (items == null) return out;
            for (JsonElement e : items) {
                JsonArray x = e.getAsJsonArray();
                if (!types.matches(".*\\b" + x.get(1).getAsInt() + "\\b.*")) continue;
                out.add(row(x.get(0), x.get(1), "", x.get(2), "0", "", "0", "letter_audio.mp3",
                        s.fileUrl("letter_audio.mp3") + "?e=" + x.get(0), ""));
            }
            return out;
        });
    }

    private static JsonArray row(Object... values) {
        JsonArray a = new JsonArray();
        for (Object v : values) {
            if (v instanceof JsonElement) a.add((JsonElement) v);
            else a.add(String.valueOf(v));
        }
        return a;
    }

}
