// Stand-in for the word column's part of the content server (not the real one): a unit's words (110),
// the scores the app sends (111), the word book (72 add or remove, 103 pages) and the notes on similar
// words and word groups (73, 74), from data/word.json and what the app has sent, kept in memory. The
// word book also takes the entries of data/dictionary.json that the dictionary column adds.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

class WordRoutes {
    /** The fields of a word in the order of a 110 row; "+" is the download address of the file before it. */
    private static final String[] UNIT_ROW = {"id", "word", "meaning", "phonetic", "uk", "+", "us", "+", "", "", "image", "+",
            "", "", "antonyms", "synonyms", "collocation", "spelling", "cnLines", "enAudios", "+", "forms", "altLines",
            "altAudios", "+", "note", "differ", "wordGroup", "derived", "similarId", "groupId", "", ""};
    /** The same for a row of the word book (103). */
    private static final String[] BOOK_ROW = {"id", "", "word", "meaning", "phonetic", "uk", "+", "us", "+", "", "", "image",
            "+", "", "", "antonyms", "synonyms", "collocation", "spelling", "cnLines", "enAudios", "+", "forms", "altLines",
            "altAudios", "+", "note", "differ", "wordGroup", "derived", "similarId", "groupId", "", "", "", "", "wordFun",
            "prefix", "suffix", "wordRoot", "source"};

    private final ContentServer s;
    private final JsonObject data;
    private final Map<Integer, JsonObject> words = new HashMap<>();
    /** Word id → the four scores sent with 111 (tenths; -1 = not tried). */
    private final Map<Integer, int[]> scores = new HashMap<>();
    private final List<Integer> wordBook = new ArrayList<>();

    private WordRoutes(ContentServer s) {
        this.s = s;
        data = s.load("word");
        Map<String, String> unitNames = new HashMap<>();
        for (JsonElement b : s.data.getAsJsonArray("books"))
            for (JsonElement u : b.getAsJsonObject().getAsJsonArray("units"))
                unitNames.put(u.getAsJsonObject().get("_id").getAsString(), u.getAsJsonObject().get("unitname").getAsString());
        for (Map.Entry<String, JsonElement> unit : data.getAsJsonObject("units").entrySet()) {
            for (JsonElement e : unit.getValue().getAsJsonArray()) {
                JsonObject w = e.getAsJsonObject();
                int id = w.get("id").getAsInt();
                w.addProperty("uk", "word_" + id + "_uk.mp3");
                w.addProperty("us", "word_" + id + "_us.mp3");
                w.addProperty("image", "word_" + id + ".png");
                w.addProperty("source", unitNames.getOrDefault(unit.getKey(), ""));
                words.put(id, w);
            }
        }
        // A dictionary entry as a word of the word book: its fields under the names of a word's.
        for (JsonElement e : s.load("dictionary").getAsJsonArray("entries")) {
            JsonObject d = e.getAsJsonObject(), w = new JsonObject();
            for (String[] f : new String[][]{{"id", "id"}, {"word", "word"}, {"meaning", "definitions"}, {"phonetic", "uk"}, {"uk", "audio"},
                    {"us", "audio"}, {"image", "image"}, {"synonyms", "synonyms"}, {"collocation", "collocations"}, {"forms", "forms"}})
                if (d.has(f[1])) w.add(f[0], d.get(f[1]));
            w.addProperty("source", "词典查询");
            words.put(w.get("id").getAsInt(), w);
        }
    }

    static void register(ContentServer s) {
        WordRoutes r = new WordRoutes(s);
        s.route("Serve/request", 110, r::unitWords);
        s.route("Serve/request", 111, r::saveScores);
        s.route("Serve/request", 72, r::addOrRemove);
        s.route("wordbook/getwordbook", 103, r::wordBookPage);
        s.route("bookdata/wordsimilar", 73, p -> note("similar", p.get("similarid"), r.data));
        s.route("bookdata/wordgroup", 74, p -> note("groups", p.get("groupid"), r.data));
    }

    private static JsonElement note(String kind, String id, JsonObject data) throws ContentServer.Reject {
        JsonElement n = data.getAsJsonObject(kind).get(String.valueOf(id));
        if (n == null) throw new ContentServer.Reject("没有这条说明。");
        if (n.isJsonArray()) return n;
        JsonArray out = new JsonArray();
        out.add(n);
        return out;
    }

    private JsonObject word(String id) throws ContentServer.Reject {
        JsonObject w = null;
        try { w = words.get(Integer.parseInt(String.valueOf(id).trim())); } catch (NumberFormatException ignored) { }
        if (w == null) throw new ContentServer.Reject("没有这个单词。");
        return w;
    }

    private JsonArray row(JsonObject w, String[] layout) {
        JsonArray out = new JsonArray();
        String last = "";
        for (String f : layout) {
            if (f.equals("+")) {
                StringJoiner urls = new StringJoiner("##");
                if (!last.isEmpty()) for (String n : last.split("##")) urls.add(file(n));
                out.add(urls.toString());
                continue;
            }
            JsonElement v = w.get(f);
            last = v == null ? "" : v.getAsString();
            out.add(v == null ? new JsonPrimitive("") : v);
        }
        return out;
    }

    private String file(String name) {
        return s.fileUrl(name.endsWith(".png") ? "word_image.png" : "word_audio.mp3");
    }

    /** 110 (a1 = unit id, a2 = "1"): a row a word with its scores and levels so far and its exercises. */
    private JsonElement unitWords(Map<String, String> p) throws ContentServer.Reject {
        JsonElement unit = "1".equals(p.get("a2")) ? data.getAsJsonObject("units").get(p.getOrDefault("a1", "").trim()) : null;
        if (unit == null) throw new ContentServer.Reject("没有这个单元。");
        JsonArray out = new JsonArray();
        for (JsonElement e : unit.getAsJsonArray()) {
            JsonObject w = e.getAsJsonObject();
            int id = w.get("id").getAsInt();
            JsonArray row = row(w, UNIT_ROW);
            int[] sc = scores.getOrDefault(id, new int[]{-1, -1, -1, -1});
            // [33]-[36] read score, level, write score, level; [37]-[40] level, score of each use exercise.
            row.add(sc[0]); row.add(level(sc[0])); row.add(sc[1]); row.add(level(sc[1]));
            row.add(level(sc[2])); row.add(sc[2]); row.add(level(sc[3])); row.add(sc[3]);
            row.add("");
            JsonArray exercises = new JsonArray();
            JsonArray given = w.has("exercises") ? w.getAsJsonArray("exercises") : new JsonArray();
            for (int k = 0; k < given.size(); k++) exercises.add(exercise(id, k, given.get(k).getAsJsonObject()));
            row.add(exercises);
            out.add(row);
        }
        return out;
    }

    /** [1] type, [3] stem^hint, [4] options or picture names, [5] their addresses, [6] key, [7] picture or audio, [8] its address. */
    private JsonArray exercise(int id, int k, JsonObject x) {
        int type = x.get("type").getAsInt();
        String base = "word_" + id + "_e" + k;
        StringJoiner names = new StringJoiner("\r\n"), urls = new StringJoiner("\r\n");
        for (int j = 0; type == 2 && j < x.get("pictures").getAsInt(); j++) {
            names.add(base + "_" + j + ".png");
            urls.add(s.fileUrl("word_image.png"));
        }
        String own = base + (type == 1 ? ".png" : ".mp3");
        JsonArray out = new JsonArray();
        for (Object v : new Object[]{k, type, "", x.get("stem").getAsString(), type == 1 ? x.get("options").getAsString() : names.toString(),
                urls.toString(), x.get("answer").getAsString(), own, file(own), "", ""})
            out.add(v instanceof Integer ? new JsonPrimitive((Integer) v) : new JsonPrimitive((String) v));
        return out;
    }

    /** Level 0-5 of a score in tenths, as the app's stars count it. */
    private static int level(int score) {
        int level = 0;
        for (int step : new int[]{200, 400, 600, 750, 900}) if (score >= step) level++;
        return level;
    }

    /** 111: a2 word id, a4-a7 its read, write and two use scores. */
    private JsonElement saveScores(Map<String, String> p) throws ContentServer.Reject {
        int id = word(p.get("a2")).get("id").getAsInt();
        int[] sc = new int[4];
        for (int i = 0; i < 4; i++) sc[i] = Integer.parseInt(p.getOrDefault("a" + (i + 4), "-1").trim());
        synchronized (scores) { scores.put(id, sc); }
        return JsonNull.INSTANCE;
    }

    /** 72 (a1 = "0" a word of a unit, "1" of the dictionary): a2 word id; from the word book itself (a3 = -100) it is removed, else added. */
    private JsonElement addOrRemove(Map<String, String> p) throws ContentServer.Reject {
        if (!"0".equals(p.get("a1")) && !"1".equals(p.get("a1"))) throw new ContentServer.Reject("没有这个单词。");
        Integer id = word(p.get("a2")).get("id").getAsInt();
        synchronized (wordBook) {
            wordBook.remove(id);
            if (!"-100".equals(p.getOrDefault("a3", "").trim())) wordBook.add(id);
        }
        return JsonNull.INSTANCE;
    }

    /** 103: [page, page size, words in the book, words on this page, rows]. */
    private JsonElement wordBookPage(Map<String, String> p) {
        int page = Integer.parseInt(p.getOrDefault("pageindex", "1").trim());
        int size = Integer.parseInt(p.getOrDefault("pagesize", "20").trim());
        JsonArray rows = new JsonArray();
        List<Integer> ids;
        synchronized (wordBook) { ids = new ArrayList<>(wordBook); }
        for (int i = (page - 1) * size; i >= 0 && i < Math.min(ids.size(), page * size); i++) rows.add(row(words.get(ids.get(i)), BOOK_ROW));
        JsonArray out = new JsonArray();
        out.add(page); out.add(size); out.add(ids.size()); out.add(rows.size()); out.add(rows);
        return out;
    }
}
