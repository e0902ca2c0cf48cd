// Stand-in for the dictionary column's part of the content server (78 lookup, 104 translation; its
// words go into the word book of WordRoutes) and for the outside translator service that Dictionary calls when the
// dictionary has no entry (not the real service): its dictionary lookup and examples calls, answered
// from the small bilingual word list in data/dictionary.json.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

class DictionaryRoutes {
    /** Fields [13] to [26] of a dictionary entry, in order. */
    private static final String[] NOTES = {"syllables", "forms", "synonyms", "antonyms", "homonyms", "etymology", "roots",
            "prefixes", "suffixes", "collocations", "mnemonic", "distinctions", "phonics", "story"};

    static void register(ContentServer s) {
        JsonObject d = s.load("dictionary");
        s.route("Serve/request", 78, p -> lookup(s, d, p.getOrDefault("a1", "").trim()));
        s.route("Serve/request", 104, p -> phrase(s, d, p.getOrDefault("a1", "").trim(), "en".equals(p.get("a2"))));
        s.route("dictionary/lookup", 0, p -> translate(d, p, false));
        s.route("dictionary/examples", 0, p -> translate(d, p, true));
    }

    private static JsonObject entry(JsonObject d, String key, String value) {
        for (JsonElement e : d.getAsJsonArray("entries")) {
            if (e.getAsJsonObject().get(key).getAsString().equalsIgnoreCase(value)) return e.getAsJsonObject();
        }
        return null;
    }

    /** 78: [0], [1] the speech service's key and region, [2], [3] the translator's, [4] the entry or null. */
    private static JsonElement lookup(ContentServer s, JsonObject d, String word) {
        JsonArray out = new JsonArray();
        out.addAll(d.getAsJsonArray("speech"));
        out.addAll(d.getAsJsonArray("translator"));
        JsonObject e = entry(d, "word", word);
        if (e == null) { out.add(JsonNull.INSTANCE); return out; }
        JsonArray a = new JsonArray();
        a.add(e.get("us")); a.add(e.get("uk"));
        a.add(e.get("audio")); a.add(s.fileUrl(e.get("audio").getAsString()));
        a.add(e.get("image")); a.add(s.fileUrl(e.get("image").getAsString()));
        a.add(""); a.add(""); a.add("");
        a.add(e.get("definitions"));
        StringBuilder lines = new StringBuilder(), files = new StringBuilder(), urls = new StringBuilder();
        for (JsonElement x : e.getAsJsonArray("examples")) {
            JsonArray ex = x.getAsJsonArray();
            if (lines.length() > 0) { lines.append("\r\n"); files.append("##"); urls.append("##"); }
            lines.append(ex.get(0).getAsString()).append("##").append(ex.get(1).getAsString());
            files.append(ex.get(2).getAsString());
            urls.append(s.fileUrl(ex.get(2).getAsString()));
        }
        a.add(lines.toString()); a.add(files.toString()); a.add(urls.toString());
        for (String n : NOTES) a.add(e.has(n) ? e.get(n).getAsString() : "");
        a.add(e.get("id"));
        out.add(a);
        return out;
    }

    /**
     * 104 (opcode 0): [1] = [_, original, translation, pronunciation's address]; nothing found gives an empty reply.
     * A phrase with its word forms (a fourth element) is a word: opcode 1, [1][1] the audio's address, then meanings, forms, synonyms.
     */
    private static JsonElement phrase(ContentServer s, JsonObject d, String text, boolean fromEnglish) {
        JsonArray out = new JsonArray();
        for (JsonElement e : d.getAsJsonArray("phrases")) {
            JsonArray pair = e.getAsJsonArray();
            if (!pair.get(fromEnglish ? 0 : 1).getAsString().equalsIgnoreCase(text)) continue;
            boolean word = pair.size() > 3;
            String audio = s.fileUrl(pair.get(2).getAsString());
            JsonArray t = new JsonArray();
            t.add(0); t.add(word ? audio : text); t.add(pair.get(fromEnglish ? 1 : 0)); t.add(audio);
            out.add(word ? 1 : 0);
            out.add(t);
            if (word) { out.add(new JsonArray()); out.add(pair.get(3)); out.add(new JsonArray()); }
            break;
        }
        return out;
    }

    /** The translator: [{"Text"}] gives the word's translations; [{"Text","Translation"}] the pair's examples. */
    private static JsonElement translate(JsonObject d, Map<String, String> p, boolean examples) {
        boolean en = "en".equals(p.get("from"));
        String src = en ? "en" : "zh", dst = en ? "zh" : "en";
        JsonObject q = JsonParser.parseString(p.getOrDefault("body", "[{}]")).getAsJsonArray().get(0).getAsJsonObject();
        String text = q.has("Text") ? q.get("Text").getAsString().trim() : "";
        String target = q.has("Translation") ? q.get("Translation").getAsString() : "";
        JsonObject r = new JsonObject();
        r.addProperty("normalizedSource", text.toLowerCase());
        r.addProperty("displaySource", text);
        JsonArray found = new JsonArray();
        for (JsonElement e : d.getAsJsonArray("translator_words")) {
            JsonObject w = e.getAsJsonObject();
            if (!w.get(src).getAsString().equalsIgnoreCase(text)) continue;
            String to = w.get(dst).getAsString();
            if (examples) {
                if (!to.equalsIgnoreCase(target)) continue;
                r.addProperty("normalizedTarget", target);
                for (JsonElement x : w.getAsJsonArray("examples")) {
                    JsonArray pair = x.getAsJsonArray();
                    JsonObject ex = new JsonObject();
                    split(ex, "source", pair.get(en ? 0 : 1).getAsString(), text);
                    split(ex, "target", pair.get(en ? 1 : 0).getAsString(), to);
                    found.add(ex);
                }
                continue;
            }
            JsonObject t = new JsonObject();
            t.addProperty("normalizedTarget", to.toLowerCase());
            t.addProperty("displayTarget", to);
            t.addProperty("posTag", w.get("pos").getAsString());
            JsonArray back = new JsonArray();
            for (JsonElement o : d.getAsJsonArray("translator_words")) {
                if (!o.getAsJsonObject().get(dst).getAsString().equalsIgnoreCase(to)) continue;
                JsonObject b = new JsonObject();
                b.addProperty("normalizedText", o.getAsJsonObject().get(src).getAsString().toLowerCase());
                b.addProperty("displayText", o.getAsJsonObject().get(src).getAsString());
                back.add(b);
            }
            t.add("backTranslations", back);
            found.add(t);
        }
        r.add(examples ? "examples" : "translations", found);
        JsonArray out = new JsonArray();
        out.add(r);
        return out;
    }

    /** Puts sentence into prefix, term and suffix around the first place the term stands. */
    private static void split(JsonObject into, String side, String sentence, String term) {
        int i = sentence.toLowerCase().indexOf(term.toLowerCase());
        if (i < 0) { i = sentence.length(); term = ""; }
        into.addProperty(side + "Prefix", sentence.substring(0, i));
        into.addProperty(side + "Term", sentence.substring(i, i + term.length()));
        into.addProperty(side + "Suffix", sentence.substring(i + term.length()));
    }
}
