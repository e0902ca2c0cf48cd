// Stand-in routes of the shop (激活使用) on the content-server stand-in (not the real one): a book's price and
// contents (5), WeChat and Alipay app orders (6, 10), QR pay codes (47, 48) and their confirmations (9, 12),
// the order history (7), from data/shop.json and the book data. Every order stays unpaid: nothing here
// marks a book bought.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

final class ShopRoutes {
    private final ContentServer s;
    private final JsonObject shop;
    /** The last order issued on each channel ("wx", "ali"); none is ever paid. */
    private final Map<String, String> lastOrder = new HashMap<>();
    private int orderCount;
    /** The book whose detail the device asked last: the session that the history (7) lists. */
    private String session = "";

    private ShopRoutes(ContentServer s) {
        this.s = s;
        shop = s.load("shop");
    }

    static void register(ContentServer s) {
        ShopRoutes r = new ShopRoutes(s);
        s.route("bookdata/bookdetail", 5, r::detail);
        s.route("userdata/getpays", 7, r::history);
        s.route("WXpay/wxreqpay", 6, p -> r.appOrder(p, "wx"));
        s.route("ALIpay/alireqpay", 10, p -> r.appOrder(p, "ali"));
        s.route("WXpay/getpaycode", 47, p -> r.payCode(p, "wx"));
        s.route("ALIpay/getpaycode", 48, p -> r.payCode(p, "ali"));
        s.route("Serve/request", 9, p -> r.confirm("wx"));
        s.route("Serve/request", 12, p -> r.confirm("ali"));
    }

    private JsonObject onSale(String bookId) {
        return shop.getAsJsonObject("books").getAsJsonObject(bookId.trim());
    }

    /** 5: [on sale, old price, sale price, description, catalogue, paid amount, pay date, valid date]. */
    private JsonElement detail(Map<String, String> p) throws ContentServer.Reject {
        JsonObject book = s.book(p.getOrDefault("bookid", "")), sale = onSale(session = book.get("id").getAsString());
        JsonArray out = new JsonArray();
        if (sale == null) { out.add(0); return out; }
        StringBuilder catalogue = new StringBuilder();
        for (JsonElement u : book.getAsJsonArray("units"))
            catalogue.append(u.getAsJsonObject().get("unitname").getAsString()).append(' ').append(u.getAsJsonObject().get("unittitle").getAsString()).append("\r\n");
        out.add(1); out.add(sale.get("oldprice")); out.add(book.get("price"));
        out.add(sale.get("description")); out.add(catalogue.toString());
        JsonArray orders = sale.getAsJsonArray("orders");
        JsonObject last = orders.size() > 0 ? orders.get(orders.size() - 1).getAsJsonObject() : null;
        out.add(last != null ? last.get("amount").getAsInt() : -1);
        out.add(last != null ? last.get("paid").getAsString() : "");
        out.add(last != null ? last.get("valid").getAsString() : "");
        return out;
    }

    /** 7: rows [title, subtitle, cover, pay date, valid date, trade no, amount, user type, pay type, book, cover URL]. */
    private JsonElement history(Map<String, String> p) throws ContentServer.Reject {
        JsonArray out = new JsonArray();
        JsonObject sale = session.isEmpty() ? null : onSale(session);
        if (sale == null) return out;
        for (JsonElement e : sale.getAsJsonArray("orders")) {
            JsonObject o = e.getAsJsonObject(), book = s.book(o.get("book").getAsString());
            JsonArray row = new JsonArray();
            row.add(book.get("title")); row.add(book.get("author")); row.add(book.get("cover"));
            row.add(o.get("paid")); row.add(o.get("valid")); row.add(o.get("trade")); row.add(o.get("amount"));
            row.add(o.get("usertype")); row.add(o.get("paytype")); row.add(book.get("id"));
            row.add(s.fileUrl(book.get("cover").getAsString()));
            out.add(row);
        }
        return out;
    }

    /** A new unpaid order of the book on the channel; its trade number. */
    private String order(Map<String, String> p, String channel) throws ContentServer.Reject {
        JsonObject book = s.book(p.getOrDefault("bookid", ""));
        if (onSale(book.get("id").getAsString()) == null) throw new ContentServer.Reject("本书不在销售中。");
        String no = shop.getAsJsonObject(channel).get("prefix").getAsString() + book.get("id").getAsString() + String.format("%04d", ++orderCount);
        lastOrder.put(channel, no);
        return no;
    }

    /** 6: [0, "success", order no, WeChat pay package (signed)]; 10: [order no, Alipay order string]. */
    private JsonElement appOrder(Map<String, String> p, String channel) throws ContentServer.Reject {
        String no = order(p, channel);
        JsonObject c = shop.getAsJsonObject(channel);
        JsonArray out = new JsonArray();
        if (channel.equals("ali")) {
            out.add(no);
            out.add("app_id=" + c.get("appid").getAsString() + "&out_trade_no=" + no + "&total_amount=" + p.getOrDefault("saleprice", ""));
            return out;
        }
        JsonObject pack = new JsonObject();
        pack.add("appid", c.get("appid"));
        pack.add("partnerid", c.get("partnerid"));
        pack.addProperty("prepayid", "prepay" + no);
        pack.addProperty("package", "Sign=WXPay");
        pack.addProperty("noncestr", Integer.toHexString(no.hashCode()));
        pack.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        pack.addProperty("sign", sign(pack, c.get("key").getAsString()));
        pack.addProperty("return_code", "SUCCESS");
        pack.addProperty("result_code", "SUCCESS");
        out.add(0); out.add("success"); out.add(no); out.add(pack);
        return out;
    }

    /** The pay package's sign, as a pay server makes it: the MD5 of "k=v&…&key=" + the merchant key, fields by name, in capitals. */
    private static String sign(JsonObject pack, String key) {
        StringBuilder text = new StringBuilder();
        new TreeMap<>(pack.asMap()).forEach((k, v) -> text.append(k).append('=').append(v.getAsString()).append('&'));
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.append("key=").append(key).toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 47/48: [0, "success", order no, the pay code's URL]. */
    private JsonElement payCode(Map<String, String> p, String channel) throws ContentServer.Reject {
        String no = order(p, channel);
        JsonArray out = new JsonArray();
        out.add(0); out.add("success"); out.add(no); out.add(shop.getAsJsonObject(channel).get("codeurl").getAsString() + no);
        return out;
    }

    /** 9/12: [state of the channel's last order, 0, "", ""]: always the unpaid state. */
    private JsonElement confirm(String channel) throws ContentServer.Reject {
        if (!lastOrder.containsKey(channel)) throw new ContentServer.Reject("没有待确认的订单。");
        JsonArray out = new JsonArray();
        out.add(shop.getAsJsonObject(channel).get("unpaid")); out.add(0); out.add(""); out.add("");
        return out;
    }
}
