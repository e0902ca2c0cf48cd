// Stand-in for the 爱背单词 column's part of the content server (not the real one): 115 gives the
// words of the chosen units and levels, 116 keeps a word's new level; each unit of the book carries
// how many of its words stand at level 1, 3 and 5 (level1word, level2word, level3word).
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

class AbdcRoutes {
    static void register(ContentServer s) {
        JsonArray words = s.load("abdc").getAsJsonArray("words");
        s.route("abdc/abdcwords", 115, p -> words(s, words, p));
        s.route("abdc/setwordlevel", 116, p -> {
            for (JsonElement e : words) {
                JsonObject w = e.getAsJsonObject();
                if (!w.get("id").getAsString().equals(p.get("wordid"))) continue;
                w.addProperty("level", Integer.parseInt(p.getOrDefault("wordlevel", "0").trim()));
                count(s, words);
                return JsonNull.INSTANCE;
            }
            throw new ContentServer.Reject("没有这个单词。");
        });
        count(s, words);
    }

    /** Rows [id, unit, word, meanings, phonetic, audio1, url, audio2, url, image, url, level]. */
    private static JsonElement words(ContentServer s, JsonArray words, Map<String, String> p) {
        List<String> units = Arrays.asList(p.getOrDefault("units", "").split(","));
        List<String> levels = Arrays.asList(p.getOrDefault("levels", "").split(","));
        JsonArray out = new JsonArray();
        for (JsonElement e : words) {
            JsonObject w = e.getAsJsonObject();
            if (!units.contains(w.get("unit").getAsString()) || !levels.contains(w.get("level").getAsString())) continue;
            String id = w.get("id").getAsString();
            JsonArray row = new JsonArray();
            row.add(w.get("id")); row.add(w.get("unit")); row.add(w.get("word")); row.add(w.get("meaning")); row.add(w.get("phonetic"));
            row.add("abdc_" + id + "_uk.mp3"); row.add(s.fileUrl("abdc.mp3"));
            row.add("abdc_" + id + "_us.mp3"); row.add(s.fileUrl("abdc.mp3"));
            row.add("abdc_" + id + ".png"); row.add(s.fileUrl("abdc.png"));
            row.add(w.get("level"));
            out.add(row);
        }
        return out;
    }

    /** Sets each unit's level counts from the words. */
    private static void count(ContentServer s, JsonArray words) {
        for (JsonElement b : s.data.getAsJsonArray("books")) {
            for (JsonElement u : b.getAsJsonObject().getAsJsonArray("units")) {
                int[] n = new int[6];
                for (JsonElement e : words) {
                    JsonObject w = e.getAsJsonObject();
                    if (w.get("unit").getAsInt() == u.getAsJsonObject().get("_id").getAsInt()) n[w.get("level").getAsInt()]++;
                }
                u.getAsJsonObject().addProperty("level1word", n[1]);
                u.getAsJsonObject().addProperty("level2word", n[3]);
                u.getAsJsonObject().addProperty("level3word", n[5]);
            }
        }
    }
}
