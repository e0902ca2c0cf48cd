// Stand-in for the content server's word games (单词游戏), not the real one: the level limits, the
// units, word-link pairs and crosswords of data/games.json, and the results the app reports (124).
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class GamesRoutes {
    private final ContentServer s;
    private final JsonObject games, units;
    /** Game type (0 link, 1 crossword) → unit id ("0" = the continuous run) → [time or levels, rate]. */
    private final Map<Integer, Map<String, int[]>> results = new HashMap<>();
    /** The game last fetched, which the result (124) belongs to. */
    private int currentType;

    private GamesRoutes(ContentServer s) {
        this.s = s;
        games = s.load("games");
        units = games.getAsJsonObject("units");
    }

    static void register(ContentServer s) {
        GamesRoutes r = new GamesRoutes(s);
        s.route("game/gamepara", 121, r::limits);
        s.route("game/gameunit", 122, r::unitList);
        s.route("game/gamelink", 123, r::link);
        s.route("game/gamecross", 125, r::cross);
        s.route("Serve/request", 124, r::result);
    }

    /** 121: one row of the six level limits. */
    private JsonElement limits(Map<String, String> p) {
        JsonArray out = new JsonArray();
        out.add(games.getAsJsonArray("limits"));
        return out;
    }

    /**
     * 122: a totals row [0, 0, "", rate, levels passed] of the continuous run, then per unit with games
     * [unit id (-1 = locked), unit id, title, rate in 1/100 %, time in seconds].
     */
    private synchronized JsonElement unitList(Map<String, String> p) throws ContentServer.Reject {
        Map<String, int[]> done = results.computeIfAbsent(Integer.parseInt(p.getOrDefault("gametype", "0")), k -> new HashMap<>());
        JsonArray out = new JsonArray();
        int[] run = done.getOrDefault("0", new int[2]);
        JsonArray totals = new JsonArray();
        totals.add(0); totals.add(0); totals.add(""); totals.add(run[1]); totals.add(run[0]);
        out.add(totals);
        for (JsonObject u : bookUnits(p)) {
            String id = u.get("_id").getAsString();
            int[] r = done.getOrDefault(id, new int[2]);
            JsonArray row = new JsonArray();
            row.add(units.getAsJsonObject(id).get("free").getAsInt() > 0 ? u.get("_id").getAsInt() : -1);
            row.add(u.get("_id")); row.add(u.get("unitname").getAsString() + " " + u.get("unittitle").getAsString());
            row.add(r[1]); row.add(r[0]);
            out.add(row);
        }
        return out;
    }

    private List<JsonObject> bookUnits(Map<String, String> p) throws ContentServer.Reject {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : s.book(p.getOrDefault("bookid", "")).getAsJsonArray("units")) {
            if (units.has(e.getAsJsonObject().get("_id").getAsString())) out.add(e.getAsJsonObject());
        }
        return out;
    }

    /** The unit's games; unit "0" (the continuous run) takes the book's units in turn by index. */
    private synchronized JsonObject unit(Map<String, String> p, int type) throws ContentServer.Reject {
        currentType = type;
        String id = p.getOrDefault("unitid", "").trim();
        if ("0".equals(id)) {
            List<JsonObject> all = bookUnits(p);
            if (all.isEmpty()) throw new ContentServer.Reject("没有游戏。");
            id = all.get(Math.max(0, Integer.parseInt(p.getOrDefault("index", "0"))) % all.size()).get("_id").getAsString();
        }
        JsonObject u = units.getAsJsonObject(id);
        if (u == null) throw new ContentServer.Reject("没有这个单元。");
        return u;
    }

    /** 123: rows [word, meaning]. */
    private JsonElement link(Map<String, String> p) throws ContentServer.Reject {
        return unit(p, 0).getAsJsonArray("pairs");
    }

    /** 125: flat ("" where unused), layout 0: [2] 0, [3] across word, [4] its hint, [5] column of the down word, [18] down word, [19] its hint, [20] row of the across word. */
    private JsonElement cross(Map<String, String> p) throws ContentServer.Reject {
        JsonObject c = unit(p, 1).getAsJsonObject("cross");
        JsonElement[] a = new JsonElement[31];
        a[2] = new com.google.gson.JsonPrimitive(0); a[3] = c.get("across"); a[4] = c.get("acrossHint"); a[5] = c.get("col");
        a[18] = c.get("down"); a[19] = c.get("downHint"); a[20] = c.get("row");
        JsonArray out = new JsonArray();
        for (JsonElement e : a) { if (e == null) out.add(""); else out.add(e); }
        return out;
    }

    /** 124 P(unit id, time or levels, rate in 1/100 %, stars): the result of the game last fetched. */
    private synchronized JsonElement result(Map<String, String> p) {
        int[] r = {Integer.parseInt(p.getOrDefault("a2", "0")), Integer.parseInt(p.getOrDefault("a3", "0"))};
        results.computeIfAbsent(currentType, k -> new HashMap<>()).put(p.getOrDefault("a1", ""), r);
        return new JsonArray();
    }
}
