// Stand-in for the content server's listening column (听力练习), not the real one: the units and
// tests of data/listening.json, and the last test of each unit as the app registers (143) and
// reports it (144).
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.HashMap;
import java.util.Map;

final class ListeningRoutes {
    private final ContentServer s;
    private final JsonObject units;
    /** Unit id → the ids of the items of its last test. */
    private final Map<String, JsonArray> tests = new HashMap<>();
    /** Unit id → item index → the reported [status, type, answers]. */
    private final Map<String, Map<Integer, String[]>> results = new HashMap<>();
    /** The unit of the test being answered (144 names no unit). */
    private String current = "";

    private ListeningRoutes(ContentServer s) {
        this.s = s;
        units = s.load("listening").getAsJsonObject("units");
    }

    static void register(ContentServer s) {
        ListeningRoutes r = new ListeningRoutes(s);
        s.route("bookdata/listeningunit", 140, r::unitList);
        s.route("bookdata/listeninglist", 142, p -> r.rows(p.getOrDefault("unitid", ""), null));
        s.route("exerdata/getlastlistening", 141, r::lastTest);
        s.route("userdata/listeninit", 143, r::init);
        s.route("Serve/request", 144, r::report);
    }

    /** 140: rows [unit id, name, title, CN name, free flag, icon file, icon URL] of the book's units that have tests. */
    private synchronized JsonElement unitList(Map<String, String> p) throws ContentServer.Reject {
        JsonArray out = new JsonArray();
        for (JsonElement e : s.book(p.getOrDefault("bookid", "")).getAsJsonArray("units")) {
            JsonObject u = e.getAsJsonObject(), l = units.getAsJsonObject(u.get("_id").getAsString());
            if (l == null) continue;
            JsonArray row = new JsonArray();
            row.add(u.get("_id")); row.add(u.get("unitname")); row.add(u.get("unittitle")); row.add(u.get("namecn"));
            row.add(l.get("free")); row.add(l.get("icon")); row.add(s.fileUrl(l.get("icon").getAsString()));
            out.add(row);
        }
        return out;
    }

    /**
     * 142 (and 141 with results): one row per item, [id, audio file, audio URL, start, end, type, text, "",
     * transcript] then the sub-item rows at [9], or, with results, [status, type, answers] at [10]-[12] and the
     * sub-items at [13].
     */
    private JsonArray rows(String unitId, Map<Integer, String[]> done) throws ContentServer.Reject {
        JsonObject unit = units.getAsJsonObject(unitId.trim());
        if (unit == null) throw new ContentServer.Reject("没有这个单元。");
        JsonArray out = new JsonArray();
        int index = 0;
        for (JsonElement e : unit.getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject();
            JsonArray row = new JsonArray();
            row.add(item.get("id")); row.add(item.get("audio")); row.add(s.fileUrl(item.get("audio").getAsString()));
            row.add(item.get("start")); row.add(item.get("end")); row.add(item.get("type")); row.add(item.get("text"));
            row.add(""); row.add(item.get("transcript"));
            JsonArray subs = new JsonArray();
            for (JsonElement se : item.getAsJsonArray("subs")) subs.add(sub(se.getAsJsonObject()));
            if (done != null) {
                String[] r = done.getOrDefault(index, new String[] {"-1", "0", ""});
                row.add(""); row.add(Integer.parseInt(r[0])); row.add(Integer.parseInt(r[1])); row.add(r[2]);
            }
            row.add(subs);
            out.add(row);
            index++;
        }
        return out;
    }

    /** A sub-item: [id, audio, URL, start, end, text, options, option picture URLs, answer, type, English]. */
    private JsonArray sub(JsonObject q) {
        String options = q.has("options") ? q.get("options").getAsString() : "";
        int type = q.get("type").getAsInt();
        StringBuilder urls = new StringBuilder();
        if (type == 1) for (String name : options.split("\r\n")) urls.append(urls.length() > 0 ? "\r\n" : "").append(s.fileUrl(name));
        JsonArray row = new JsonArray();
        row.add(q.get("id")); row.add(""); row.add(""); row.add(""); row.add(""); row.add(q.get("text"));
        row.add(options); row.add(urls.toString()); row.add(q.get("answer")); row.add(type); row.add(q.get("en"));
        return row;
    }

    /** 141: the unit's last test with its results; empty when none was started. */
    private synchronized JsonElement lastTest(Map<String, String> p) throws ContentServer.Reject {
        String unitId = p.getOrDefault("unitid", "");
        if (!tests.containsKey(unitId)) return new JsonArray();
        return rows(unitId, results.get(unitId));
    }

    /** 143: a new test of the unit (unitid, size, item0..); its results start empty. */
    private synchronized JsonElement init(Map<String, String> p) {
        current = p.getOrDefault("unitid", "");
        JsonArray ids = new JsonArray();
        int size = Integer.parseInt(p.getOrDefault("size", "0"));
        for (int i = 0; i < size; i++) ids.add(p.getOrDefault("item" + i, ""));
        tests.put(current, ids);
        results.put(current, new HashMap<>());
        return new JsonArray();
    }

    /** 144 P(entry, index, type, status, score, answers): one item's result in the current test. */
    private synchronized JsonElement report(Map<String, String> p) throws ContentServer.Reject {
        Map<Integer, String[]> done = results.get(current);
        if (done == null) throw new ContentServer.Reject("没有开始的测验。");
        done.put(Integer.parseInt(p.getOrDefault("a2", "0")), new String[] {p.getOrDefault("a4", "-1"), p.getOrDefault("a3", "0"), p.getOrDefault("a6", "")});
        return new JsonArray();
    }
}
