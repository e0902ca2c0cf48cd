// Stand-in for the content server's lesson requests of the class column (干货课堂), not the real
// server: the lesson list (146), a lesson's slides (147) and its quizzes (148), from data/ganhuo.json.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

final class ClassRoutes {
    private ClassRoutes() { }

    static void register(ContentServer s) {
        JsonObject lessons = s.load("ganhuo").getAsJsonObject("lessons");
        s.route("Lesson/lessonlist2", 146, p -> lessonList(s, lessons, p));
        s.route("Lesson/slide", 147, p -> slides(s, lesson(lessons, p)));
        s.route("Lesson/slideexer", 148, p -> exercises(s, lesson(lessons, p), p.getOrDefault("typelist", "")));
    }

    /** Rows [id, file, url, name, sub, info, teacher, userType, type]; a lesson that is not free is locked (0). */
    private static JsonElement lessonList(ContentServer s, JsonObject lessons, Map<String, String> p) throws ContentServer.Reject {
        s.book(p.getOrDefault("bookid", ""));
        JsonArray out = new JsonArray();
        JsonArray unit = lessons.getAsJsonArray(p.getOrDefault("unitid", ""));
        if (unit == null) return out;
        for (JsonElement e : unit) {
            JsonObject l = e.getAsJsonObject();
            JsonArray row = new JsonArray();
            row.add(l.get("id"));
            row.add(l.get("file"));
            row.add(s.fileUrl(l.get("file").getAsString()) + "?lessonid=" + l.get("id").getAsString());
            row.add(l.get("name"));
            row.add(l.get("sub"));
            row.add(l.get("info"));
            row.add(l.get("teacher"));
            row.add(l.get("free").getAsBoolean() ? 1 : 0);
            row.add(l.get("type"));
            out.add(row);
        }
        return out;
    }

    private static JsonObject lesson(JsonObject lessons, Map<String, String> p) throws ContentServer.Reject {
        for (Map.Entry<String, JsonElement> unit : lessons.entrySet()) {
            for (JsonElement e : unit.getValue().getAsJsonArray()) {
                if (e.getAsJsonObject().get("id").getAsString().equals(p.getOrDefault("lessonid", ""))) return e.getAsJsonObject();
            }
        }
        throw new ContentServer.Reject("没有这个课程。");
    }

    /** Rows [index, seconds, image name, image url]. */
    private static JsonElement slides(ContentServer s, JsonObject lesson) {
        JsonArray out = new JsonArray();
        int i = 0;
        for (JsonElement e : lesson.getAsJsonArray("slides")) {
            JsonArray slide = e.getAsJsonArray(), row = new JsonArray();
            row.add(++i);
            row.add(slide.get(0).getAsString());
            row.add(slide.get(1));
            row.add(s.fileUrl(slide.get(1).getAsString()));
            out.add(row);
        }
        return out;
    }

    /**
     * Rows [index, seconds, type, title, options, option urls, answer, audio name, audio url, hint, parent] of the
     * types in typelist; option lines that name files get their URLs, line for line.
     */
    private static JsonElement exercises(ContentServer s, JsonObject lesson, String typelist) {
        JsonArray out = new JsonArray();
        int i = 0;
        for (JsonElement e : lesson.getAsJsonArray("exercises")) {
            JsonObject x = e.getAsJsonObject();
            if (!("," + typelist.replaceAll("[() ]", "") + ",").contains("," + x.get("type").getAsString() + ",")) continue;
            String options = x.get("options").getAsString(), audio = x.has("audio") ? x.get("audio").getAsString() : "";
            StringBuilder urls = new StringBuilder();
            for (String line : options.split("\r\n")) {
                if (urls.length() > 0) urls.append("\r\n");
                if (line.matches("[\\w.-]+\\.(png|mp3)")) urls.append(s.fileUrl(line));
            }
            JsonArray row = new JsonArray();
            row.add(++i);
            row.add(x.get("time").getAsString());
            row.add(x.get("type"));
            row.add(x.get("title"));
            row.add(options);
            row.add(urls.toString());
            row.add(x.get("answer"));
            row.add(audio);
            row.add(audio.isEmpty() ? "" : s.fileUrl(audio));
            row.add(x.has("hint") ? x.get("hint").getAsString() : "");
            row.add("-1");
            out.add(row);
        }
        return out;
    }
}
