// Stand-in for the content server's exercise requests (not the real one): the exercises of each unit,
// the set a test registers, its answers, the last score per unit and the wrong-question book, from
// data/exercise.json, kept in memory for the one user.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

class ExerciseRoutes {
    private final ContentServer s;
    private final Map<String, List<JsonObject>> units = new HashMap<>();
    private final Map<String, JsonObject> questions = new HashMap<>();
    /** unit id → the ids of its last registered set (129). */
    private final Map<String, List<String>> sets = new HashMap<>();
    /** question id → its answer (130): [score, lessonId, parentId]. */
    private final Map<String, String[]> answers = new HashMap<>();
    /** unit id → [score in tenths, right rate] (131). */
    private final Map<String, String[]> results = new HashMap<>();
    private final Set<String> wrongBook = new LinkedHashSet<>();

    private ExerciseRoutes(ContentServer s) {
        this.s = s;
        JsonObject data = s.load("exercise");
        for (Map.Entry<String, JsonElement> u : data.getAsJsonObject("questions").entrySet()) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement q : u.getValue().getAsJsonArray()) {
                list.add(q.getAsJsonObject());
                questions.put(q.getAsJsonObject().get("id").getAsString(), q.getAsJsonObject());
            }
            units.put(u.getKey(), list);
        }
        for (JsonElement r : data.getAsJsonArray("results")) {
            JsonArray a = r.getAsJsonArray();
            results.put(a.get(0).getAsString(), new String[]{a.get(1).getAsString(), a.get(2).getAsString()});
        }
        for (JsonElement id : data.getAsJsonArray("wrongbook")) wrongBook.add(id.getAsString());
    }

    static void register(ContentServer s) {
        ExerciseRoutes r = new ExerciseRoutes(s);
        s.route("Serve/request", 126, r::lastScores);
        s.route("exerdata/getlastexer", 127, r::lastSet);
        s.route("exerdata/exerlist", 128, r::exerList);
        s.route("exerdata/exerinit", 129, r::exerInit);
        s.route("Serve/request", 130, r::answer);
        s.route("exerdata/submitexerunit", 131, r::submit);
        s.route("Serve/request", 132, r::wrongBookChange);
        s.route("exerdata/getexerbook", 133, r::wrongBookRows);
    }

    private static String field(JsonObject q, String name) {
        return q.has(name) ? q.get(name).getAsString() : "";
    }

    /** The exercise row [0]-[10], with [11]-[13] when withAnswer: the kept answer or none. */
    private JsonArray row(JsonObject q, boolean withAnswer) {
        JsonArray row = new JsonArray();
        String type = field(q, "type"), options = field(q, "options"), file = field(q, "file");
        List<String> urls = new ArrayList<>();
        if (type.equals("2") || type.equals("6")) for (String name : options.split("\r\n")) urls.add(s.fileUrl(name));
        row.add(q.get("id"));
        row.add(q.get("type"));
        row.add(field(q, "stem"));
        row.add(options);
        row.add(String.join("\r\n", urls));
        row.add(field(q, "answer"));
        row.add(file);
        row.add(file.isEmpty() ? "" : s.fileUrl(file));
        row.add(field(q, "note"));
        row.add(field(q, "hint"));
        row.add(field(q, "tips"));
        if (withAnswer) {
            String[] a = answers.getOrDefault(q.get("id").getAsString(), new String[]{"-1", "0", "-1"});
            row.add(Integer.parseInt(a[0]));
            row.add(Integer.parseInt(a[1]));
            row.add(a[2]);
        }
        return row;
    }

    /** 126: rows [unit id, last score in tenths (-1 untested), right rate] of every unit with exercises. */
    private JsonElement lastScores(Map<String, String> p) {
        JsonArray out = new JsonArray();
        for (String unit : new TreeSet<>(units.keySet())) {
            String[] result = results.getOrDefault(unit, new String[]{"-1", "0.0%"});
            JsonArray row = new JsonArray();
            row.add(Integer.parseInt(unit));
            row.add(Integer.parseInt(result[0]));
            row.add(result[1]);
            out.add(row);
        }
        return out;
    }

    /** 128: up to count exercises of the unit whose type is in typelist, shuffled when random=1. */
    private JsonElement exerList(Map<String, String> p) {
        List<String> types = List.of(p.getOrDefault("typelist", "").replaceAll("[() ]", "").split(","));
        List<JsonObject> pick = new ArrayList<>();
        for (JsonObject q : units.getOrDefault(p.getOrDefault("unitid", ""), List.of()))
            if (types.contains(field(q, "type"))) pick.add(q);
        if ("1".equals(p.get("random"))) Collections.shuffle(pick);
        int count;
        try { count = Integer.parseInt(p.getOrDefault("count", "")); } catch (NumberFormatException e) { count = pick.size(); }
        JsonArray out = new JsonArray();
        for (JsonObject q : pick.subList(0, Math.min(count, pick.size()))) out.add(row(q, false));
        return out;
    }

    /** 129: registers the set the user starts; its earlier answers are dropped. */
    private JsonElement exerInit(Map<String, String> p) {
        List<String> ids = new ArrayList<>();
        int size;
        try { size = Integer.parseInt(p.getOrDefault("size", "0")); } catch (NumberFormatException e) { size = 0; }
        for (int i = 0; i < size; i++) {
            String id = p.getOrDefault("item" + i, "");
            ids.add(id);
            answers.remove(id);
        }
        sets.put(p.getOrDefault("unitid", ""), ids);
        return new JsonArray();
    }

    /** 127: the unit's last set with its answers. */
    private JsonElement lastSet(Map<String, String> p) {
        JsonArray out = new JsonArray();
        for (String id : sets.getOrDefault(p.getOrDefault("unitid", ""), List.of()))
            if (questions.containsKey(id)) out.add(row(questions.get(id), true));
        return out;
    }

    /** 130 (a1 position, a2 id, a3 score, a4 lessonId, a5 parentId): keeps the answer; a wrong one goes to the book. */
    private JsonElement answer(Map<String, String> p) throws ContentServer.Reject {
        String id = p.getOrDefault("a2", "");
        if (!questions.containsKey(id)) throw new ContentServer.Reject("没有这道题。");
        int score;
        try { score = Integer.parseInt(p.getOrDefault("a3", "")); } catch (NumberFormatException e) { score = -1; }
        String lesson = p.getOrDefault("a4", "0");
        answers.put(id, new String[]{String.valueOf(score), lesson.matches("-?\\d+") ? lesson : "0", p.getOrDefault("a5", "")});
        if (score >= 0 && score < 3) wrongBook.add(id);
        return new JsonArray();
    }

    /** 131: the unit's last score and right rate. */
    private JsonElement submit(Map<String, String> p) {
        results.put(p.getOrDefault("unitid", ""), new String[]{p.getOrDefault("score", "0"), p.getOrDefault("rightrate", "0.0%")});
        return new JsonArray();
    }

    /** 132 (a1 id, a2 unit id): adds to the book, or takes out of it from inside the book (-400). */
    private JsonElement wrongBookChange(Map<String, String> p) throws ContentServer.Reject {
        String id = p.getOrDefault("a1", "");
        if (!questions.containsKey(id)) throw new ContentServer.Reject("没有这道题。");
        if ("-400".equals(p.get("a2"))) wrongBook.remove(id);
        else wrongBook.add(id);
        return new JsonArray();
    }

    /** 133: the questions in the book, each to be answered afresh. */
    private JsonElement wrongBookRows(Map<String, String> p) {
        JsonArray out = new JsonArray();
        for (String id : wrongBook) {
            JsonArray row = row(questions.get(id), false);
            row.add(-1);
            row.add(0);
            row.add("-1");
            out.add(row);
        }
        return out;
    }
}
