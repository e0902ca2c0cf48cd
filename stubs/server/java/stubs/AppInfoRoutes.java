// Stand-in routes of the drawer's 应用信息 and 系统设置 on the content-server stand-in (not the real one): the
// support contact (98), service codes (68), report texts (109), the vendor's market apps (34) and the
// WeChat sign-in (95, 96), from data/appinfo.json. It keeps the service codes the devices register and the
// sign-ins that 95 begins.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class AppInfoRoutes {
    private final ContentServer s;
    private final JsonObject info;
    /** Service code → the device's info, as registered by 68. */
    private final Map<Integer, String> serviceCodes = new LinkedHashMap<>();
    /** The auth codes of the sign-ins that 95 began (WechatQrSignIn makes them from the request). */
    private final Set<String> signIns = new HashSet<>();

    private AppInfoRoutes(ContentServer s) {
        this.s = s;
        info = s.load("appinfo");
    }

    static void register(ContentServer s) {
        AppInfoRoutes r = new AppInfoRoutes(s);
        s.route("Ufiles/getqcode", 98, r::contact);
        s.route("Serve/servicecode", 68, r::serviceCode);
        s.route("Serve/request", 109, r::report);
        s.route("Ufiles/marketapp", 34, r::apps);
        s.route("Serve/request", 95, r::wechatAuth);
        s.route("Serve/request", 96, r::wechatUser);
    }

    private JsonArray one(String value) {
        JsonArray out = new JsonArray();
        out.add(value);
        return out;
    }

    /** 98: [account, QR cache file name, QR content, "", "", email]. */
    private JsonElement contact(Map<String, String> p) {
        JsonObject c = info.getAsJsonObject("contact");
        JsonArray out = new JsonArray();
        out.add(c.get("account")); out.add(c.get("qrfile")); out.add(c.get("qrurl")); out.add(""); out.add(""); out.add(c.get("email"));
        return out;
    }

    /** 68: registers the device's six-digit code and answers it, for the support call to quote. */
    private JsonElement serviceCode(Map<String, String> p) throws ContentServer.Reject {
        String code = p.getOrDefault("servcode", "");
        if (!code.matches("[1-9][0-9]{5}")) throw new ContentServer.Reject("服务码无效。");
        synchronized (serviceCodes) { serviceCodes.put(Integer.valueOf(code), p.getOrDefault("mobileinfo", "") + " " + p.getOrDefault("deviceid", "")); }
        JsonArray out = new JsonArray();
        out.add(Integer.valueOf(code));
        return out;
    }

    /** 109 (positional, a1 = the report's name): [its HTML]. */
    private JsonElement report(Map<String, String> p) throws ContentServer.Reject {
        JsonElement text = info.getAsJsonObject("reports").get(p.getOrDefault("a1", ""));
        if (text == null) throw new ContentServer.Reject("没有这份报告。");
        return one(text.getAsString());
    }

    /** 34: rows [package, title, version, "", APK name, APK URL, screenshot names "##", screenshot URLs "##"]. */
    private JsonElement apps(Map<String, String> p) {
        JsonArray out = new JsonArray();
        for (JsonElement e : info.getAsJsonArray("apps")) {
            JsonObject a = e.getAsJsonObject();
            StringBuilder names = new StringBuilder(), urls = new StringBuilder();
            for (JsonElement shot : a.getAsJsonArray("shots")) {
                if (names.length() > 0) { names.append("##"); urls.append("##"); }
                names.append(shot.getAsString());
                urls.append(s.fileUrl(shot.getAsString()));
            }
            JsonArray row = new JsonArray();
            row.add(a.get("package")); row.add(a.get("title")); row.add(a.get("version")); row.add("");
            row.add(a.get("apk")); row.add(s.fileUrl(a.get("apk").getAsString())); row.add(names.toString()); row.add(urls.toString());
            out.add(row);
        }
        return out;
    }

    /** 95: [WeChat app id, scope, a fresh nonce] for the QR sign-in. */
    private JsonElement wechatAuth(Map<String, String> p) {
        JsonObject w = info.getAsJsonObject("wechat");
        String nonce = Long.toHexString(System.nanoTime());
        synchronized (signIns) { signIns.add(WechatQrSignIn.authCode(w.get("appid").getAsString(), nonce)); }
        JsonArray out = new JsonArray();
        out.add(w.get("appid")); out.add(w.get("scope")); out.add(nonce);
        return out;
    }

    /** 96 (a1 = the auth code): [user id, nickname] of the user made from the code of a sign-in that 95 began. */
    private JsonElement wechatUser(Map<String, String> p) throws ContentServer.Reject {
        String code = p.getOrDefault("a1", "");
        synchronized (signIns) { if (!signIns.contains(code)) throw new ContentServer.Reject("微信授权码无效。"); }
        int id = 1000000 + Math.floorMod(code.hashCode(), 9000000);
        JsonArray out = new JsonArray();
        out.add(id); out.add("微信用户" + id);
        return out;
    }
}
