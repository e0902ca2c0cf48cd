// Stand-in for the dictation column's part of the content server (not the real one): 33 gives a
// unit's words with their two audio files, 114 the sentences of a unit's text with their place in
// the text's audio, from data/dictation.json.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class DictationRoutes {
    static void register(ContentServer s) {
        JsonObject units = s.load("dictation").getAsJsonObject("units");
        // Rows [word, meaning, phonetic, audio1, url, audio2, url, level].
        s.route("Serve/request", 33, p -> {
            String id = p.getOrDefault("a1", "");
            JsonArray out = new JsonArray();
            if (!units.has(id)) return out;
            for (JsonElement e : units.getAsJsonObject(id).getAsJsonArray("words")) {
                JsonArray w = e.getAsJsonArray(), row = new JsonArray();
                String word = w.get(0).getAsString();
                row.add(word); row.add(w.get(1)); row.add(w.get(2));
                row.add("dictation_" + word + "_uk.mp3"); row.add(s.fileUrl("dictation.mp3"));
                row.add("dictation_" + word + "_us.mp3"); row.add(s.fileUrl("dictation.mp3"));
                row.add(w.get(3));
                out.add(row);
            }
            return out;
        });
        // Rows [index, sentence, meaning, text audio, url, start, end].
        s.route("Serve/request", 114, p -> {
            String id = p.getOrDefault("a1", "");
            JsonArray out = new JsonArray();
            if (!units.has(id)) return out;
            JsonArray text = units.getAsJsonObject(id).getAsJsonArray("text");
            for (int i = 0; i < text.size(); i++) {
                JsonArray t = text.get(i).getAsJsonArray(), row = new JsonArray();
                row.add(i); row.add(t.get(0)); row.add(t.get(1));
                row.add("dictation_" + id + ".mp3"); row.add(s.fileUrl("dictation.mp3"));
                row.add(t.get(2).getAsString()); row.add(t.get(3).getAsString());
                out.add(row);
            }
            return out;
        });
    }
}
