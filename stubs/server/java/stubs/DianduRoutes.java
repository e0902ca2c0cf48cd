// Stand-in for the content server's read-along (课文点读) and textbook reading (课本朗读) requests,
// from the sample data in stubs/server/data/diandu.json.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class DianduRoutes {
    private DianduRoutes() { }

    static void register(ContentServer s) {
        JsonObject data = s.load("diandu");
        // 112 (unitid): the unit's sections, obj-rows as SectionData reads them, photourl on this server.
        s.route("diandu2/getsection", 112, p -> {
            JsonArray out = new JsonArray();
            JsonArray sections = data.getAsJsonObject("sections").getAsJsonArray(p.getOrDefault("unitid", ""));
            if (sections == null) return out;
            for (JsonElement e : sections) {
                JsonObject section = e.getAsJsonObject().deepCopy();
                section.addProperty("photo", "diandu_section.png");
                section.addProperty("photourl", s.fileUrl("diandu_section.png"));
                out.add(section);
            }
            return out;
        });
        // 113 (sectionid): the dialogue's lines, rows [no, text, .., Chinese, mp3, URL, start, end, .. (8-17),
        // scored (18), role, role in Chinese, avatar, avatar URL], all lines in one mp3 of the section.
        s.route("diandu2/getdialog", 113, p -> {
            String id = p.getOrDefault("sectionid", "");
            JsonArray lines = data.getAsJsonObject("dialogs").getAsJsonArray(id);
            if (lines == null) throw new ContentServer.Reject("没有这段对话。");
            JsonArray out = new JsonArray();
            for (JsonElement e : lines) {
                JsonArray l = e.getAsJsonArray(), row = new JsonArray();
                row.add(l.get(0)); row.add(l.get(1)); row.add(""); row.add(l.get(2));
                row.add("diandu_" + id + ".mp3"); row.add(s.fileUrl("diandu_dialog.mp3"));
                row.add(l.get(3).getAsString()); row.add(l.get(4).getAsString());
                for (int i = 8; i < 18; i++) row.add(i < 11 ? "0" : "");
                row.add(1); row.add(l.get(5)); row.add(l.get(6));
                row.add("diandu_" + l.get(5).getAsString() + ".png"); row.add(s.fileUrl("diandu_role.png"));
                out.add(row);
            }
            return out;
        });
        // 117 (unitid): the unit's sentences for reading aloud, the lines of its sections in order, rows [no, text, Chinese].
        s.route("diandu2/getsentence", 117, p -> {
            JsonArray out = new JsonArray();
            JsonArray sections = data.getAsJsonObject("sections").getAsJsonArray(p.getOrDefault("unitid", ""));
            if (sections == null) return out;
            for (JsonElement e : sections) {
                JsonArray lines = data.getAsJsonObject("dialogs").getAsJsonArray(e.getAsJsonObject().get("_id").getAsString());
                for (JsonElement l : lines) {
                    JsonArray row = new JsonArray();
                    row.add(out.size() + 1); row.add(l.getAsJsonArray().get(1)); row.add(l.getAsJsonArray().get(2));
                    out.add(row);
                }
            }
            return out;
        });
    }
}
