/*
 * Stand-in for the app's backend server: orders from the cart and reservations, with the status
 * rules of bean.OrderStatus and bean.ReservationStatus, and the payment signing (HMAC-SHA256 of the
 * order under the server's key; the payment providers themselves are stand-ins on the app side).
 */
package backend;

import static backend.Store.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Orders {
    private static final String KEY = "qingplay-backend-key";
    /** Allowed status changes: who, from, to. */
    private static final List<String> ORDER_MOVES = Arrays.asList(
            "buyer WAIT_PAY CANCEL_BY_CUSTOMER", "buyer WAIT_SHOP_CONFIRM CANCEL_BY_CUSTOMER", "buyer WAIT_RECIVE CANCEL_BY_CUSTOMER",
            "buyer WAIT_RECIVE FINISHED", "shop WAIT_SHOP_CONFIRM WAIT_RECIVE", "shop WAIT_SHOP_CONFIRM CANCEL_BY_SHOP");
    private static final List<String> BOOK_MOVES = Arrays.asList(
            "buyer WAIT_SHOP_CONFIRM CANCEL_BY_BUYER", "buyer WAIT_USE CANCEL_BY_BUYER",
            "shop WAIT_SHOP_CONFIRM WAIT_USE", "shop WAIT_SHOP_CONFIRM CANCEL_BY_SELLER", "shop WAIT_USE FINISHED");
    /** Statuses of the merchant's tabs WAITING and UNDERWAY; the others are HISTORY. */
    private static final List<String> WAITING = Arrays.asList("WAIT_PAY", "WAIT_SHOP_CONFIRM", "WAIT_SHOP_CONFIRM_COD");
    private static final List<String> UNDERWAY = Arrays.asList("WAIT_RECIVE", "WAIT_USE");
    private static final Map<String, String> LABELS = new HashMap<>();

    static {
        String[] labels = {"WAIT_RECIVE", "商家已接单", "FINISHED", "已完成",
                "CANCEL_BY_SHOP", "商家已拒单", "CANCEL_BY_CUSTOMER", "顾客已取消", "WAIT_USE", "商家已确认",
                "CANCEL_BY_SELLER", "商家已拒绝", "CANCEL_BY_BUYER", "顾客已取消"};
        for (int i = 0; i < labels.length; i += 2) {
            LABELS.put(labels[i], labels[i + 1]);
        }
    }

    private Orders() {
    }

    static void routes(Map<String, Backend.Handler> m) {
        m.put("order_ok.php", Orders::order);
        m.put("orders.php", r -> list(r, "orders", false));
        m.put("deals_orders.php", r -> list(r, "orders", true));
        m.put("order_status.php", r -> move(r, "orders", "order_id", ORDER_MOVES));
        m.put("book_ok.php", Orders::book);
        m.put("books.php", r -> list(r, "reservations", false));
        m.put("deals_books.php", r -> list(r, "reservations", true));
        m.put("book_status.php", r -> move(r, "reservations", "reservation_id", BOOK_MOVES));
        m.put("alipaysign/signatures_url.php", Orders::alipay);
        m.put("alipaysign/return_url.php", Orders::alipayResult);
        m.put("wechatsign/example/app.php", Orders::wechat);
    }

    /** Cancels unpaid orders after 30 minutes and unconfirmed reservations whose time has passed. */
    private static void expire() {
        String unpaid = Store.ago(30), now = Store.now();
        for (JsonObject o : Store.t("orders")) {
            if ("WAIT_PAY".equals(s(o, "status")) && s(o, "created_date").compareTo(unpaid) < 0) {
                o.addProperty("status", "CANCEL_BY_SYS");
            }
        }
        for (JsonObject b : Store.t("reservations")) {
            if ("WAIT_SHOP_CONFIRM".equals(s(b, "status")) && s(b, "reserve_date").compareTo(now) < 0) {
                b.addProperty("status", "CANCEL_BY_SYS");
            }
        }
    }

    private static String owner(JsonObject row) {
        JsonObject d = Store.find("deals", "deal_id", s(row, "deal_id"));
        return d == null ? null : s(d, "user_id");
    }

    private static JsonObject view(JsonObject row) {
        JsonObject v = Users.copy(row), d = Store.find("deals", "deal_id", s(row, "deal_id"));
        v.add("deal", d == null ? null : Shops.view(d));
        return v;
    }

    /** The user's own orders or reservations, or (shop) those of the user's shop; phrase picks a tab. */
    private static Object list(Backend.Req r, String table, boolean shop) {
        expire();
        String user = r.p("user_id"), phrase = r.p("phrase");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : Store.t(table)) {
            String status = s(row, "status");
            String tab = WAITING.contains(status) ? "WAITING" : UNDERWAY.contains(status) ? "UNDERWAY" : "HISTORY";
            if (user != null && user.equals(shop ? owner(row) : s(row, "user_id")) && (phrase == null || phrase.equals(tab))) {
                rows.add(row);
            }
        }
        return r.page(r.ok(), table, Store.newest(rows), Orders::view);
    }

    /** A status change by the buyer or the shop's owner, as the rules allow; the other side gets a notice. */
    private static Object move(Backend.Req r, String table, String key, List<String> moves) {
        expire();
        JsonObject row = Store.find(table, key, r.p(key));
        r.check(row != null, "订单不存在", "주문이 없습니다");
        String user = String.valueOf(r.p("user_id")), from = s(row, "status"), to = r.p("status"), owner = owner(row);
        boolean buyer = user.equals(s(row, "user_id")), shop = user.equals(owner);
        r.check(buyer || shop, "无权操作该订单", "권한이 없습니다");
        r.check(buyer && moves.contains("buyer " + from + " " + to) || shop && moves.contains("shop " + from + " " + to),
                "当前状态不能进行此操作", "현재 상태에서는 할 수 없습니다");
        row.addProperty("status", to);
        notice(shop ? s(row, "user_id") : owner, table, row, LABELS.get(to));
        return r.ok("操作成功", "처리되었습니다");
    }

    private static void notice(String userId, String table, JsonObject row, String what) {
        JsonObject d = Store.find("deals", "deal_id", s(row, "deal_id"));
        String id = s(row, table.equals("orders") ? "order_id" : "reservation_id");
        Users.notify(userId, table.equals("orders") ? "订单通知" : "预约通知", s(d, "title") + "：" + what + "（" + id + "）");
    }

    /** An order from the cart (JSON body); the amount comes from the menu's prices. */
    private static Object order(Backend.Req r) {
        JsonObject u = Users.user(r), d = Shops.deal(r);
        r.check(Store.d(d, "status") == 1 && Store.b(d, "allow_purchase"), "该店铺暂不接受订单", "이 가게는 지금 주문을 받지 않습니다");
        String method = String.valueOf(r.p("payment_method"));
        r.check(Arrays.asList("ONLINE_PAY", "COD", "TRANSFERS").contains(method), "请选择支付方式", "결제 방식을 선택하세요");
        r.check(!method.equals("ONLINE_PAY") || Store.b(d, "allow_pay"), "该店铺不支持在线支付", "이 가게는 온라인 결제를 지원하지 않습니다");
        JsonObject address = Store.find("address", "address_id", r.p("address_id"));
        r.check(address != null && s(u, "user_id").equals(s(address, "user_id")), "请选择收货地址", "배송 주소를 선택하세요");
        JsonArray foods = new JsonArray();
        BigDecimal amount = BigDecimal.ZERO;
        for (JsonElement e : Store.list(r.json, "foods")) {
            JsonObject item = e.getAsJsonObject(), food = null;
            for (JsonObject menu : Store.where("menus", "deal_id", s(d, "deal_id"))) {
                food = food != null ? food : Store.find(Store.a(menu, "foods"), "food_id", s(item, "food_id"));
            }
            int count = item.has("count") ? item.get("count").getAsInt() : 0;
            r.check(food != null && count > 0, "菜品不存在", "메뉴가 없습니다");
            BigDecimal price = food.get("price").getAsBigDecimal();
            r.check(price.signum() > 0, s(food, "title") + "仅供展示，不能点", s(food, "title") + "은(는) 주문할 수 없습니다");
            amount = amount.add(price.multiply(BigDecimal.valueOf(count)));
            JsonObject line = new JsonObject();
            line.add("food_id", food.get("food_id"));
            line.add("title", food.get("title"));
            line.addProperty("count", count);
            line.addProperty("price", price);
            foods.add(line);
        }
        r.check(foods.size() > 0, "请选择菜品", "메뉴를 선택하세요");
        JsonObject o = new JsonObject(), to = new JsonObject(), at = new JsonObject();
        o.addProperty("order_id", Store.id());
        o.addProperty("user_id", s(u, "user_id"));
        o.addProperty("deal_id", s(d, "deal_id"));
        o.addProperty("status", method.equals("ONLINE_PAY") ? "WAIT_PAY" : "WAIT_SHOP_CONFIRM");
        o.addProperty("payment_method", method);
        o.addProperty("amount", amount);
        o.addProperty("remarks", r.p.get("remarks") == null ? "" : r.p.get("remarks"));
        o.addProperty("created_date", Store.now());
        to.add("name", address.get("name"));
        to.add("mobile", address.get("mobile"));
        at.add("address1", address.get("address1"));
        at.add("address2", address.get("address2"));
        to.add("location", at);
        o.add("address", to);
        o.add("foods", foods);
        Store.t("orders").add(o);
        if (!method.equals("ONLINE_PAY")) {
            notice(s(d, "user_id"), "orders", o, "新订单");
        }
        JsonObject out = r.ok("下单成功", "주문되었습니다"), ref = new JsonObject();
        ref.add("order_id", o.get("order_id"));
        out.add("orders", ref);
        out.addProperty("signed_data", "");
        return out;
    }

    private static Object book(Backend.Req r) {
        JsonObject u = Users.user(r), d = Shops.deal(r);
        r.check(Store.d(d, "status") == 1 && Store.b(d, "allow_reserve"), "该店铺暂不接受预约", "이 가게는 지금 예약을 받지 않습니다");
        String mobile = r.need("mobile", "请输入手机号", "휴대폰 번호를 입력하세요");
        String date = String.valueOf(r.p("reserve_date"));
        r.check(date.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d") && date.compareTo(Store.now()) > 0, "请选择以后的预约时间", "예약 시간을 다시 선택하세요");
        JsonObject b = new JsonObject();
        b.addProperty("reservation_id", Store.id());
        b.addProperty("user_id", s(u, "user_id"));
        b.addProperty("deal_id", s(d, "deal_id"));
        b.addProperty("status", "WAIT_SHOP_CONFIRM");
        b.addProperty("mobile", mobile);
        b.addProperty("remarks", r.p.get("remarks") == null ? "" : r.p.get("remarks"));
        b.addProperty("reserve_date", date);
        b.addProperty("created_date", Store.now());
        Store.t("reservations").add(b);
        notice(s(d, "user_id"), "reservations", b, "新预约 " + date);
        return r.ok("预约成功，请等待商家确认", "예약되었습니다. 가게의 확인을 기다려 주세요");
    }

    private static JsonObject unpaid(Backend.Req r) {
        expire();
        JsonObject o = Store.find("orders", "order_id", r.p("order_id"));
        r.check(o != null && "WAIT_PAY".equals(s(o, "status")), "该订单无需支付", "결제할 주문이 아닙니다");
        return o;
    }

    /** The order string for the Alipay SDK: the order's fields, signed. */
    private static Object alipay(Backend.Req r) throws Exception {
        JsonObject o = unpaid(r), d = Store.find("deals", "deal_id", s(o, "deal_id"));
        String info = "app_id=qingplay&out_trade_no=" + s(o, "order_id") + "&total_amount=" + s(o, "amount")
                + "&subject=" + URLEncoder.encode(s(d, "title"), "UTF-8");
        JsonObject out = r.ok();
        // Unlike this string, a real Alipay app order string carries method, charset, sign_type,
        // timestamp, version and biz_content (which holds out_trade_no, total_amount and subject),
        // and is signed with RSA2 under the merchant's private key. This stub sends only a few
        // fields signed with HMAC-SHA256 under a fixed shared key, so only this backend can check
        // the signature.
        out.addProperty("sign", info + "&sign=" + hmac(info));
        return out;
    }

    /** The SDK's result as the app reports it: a success that carries an order string signed here pays the order. */
    private static Object alipayResult(Backend.Req r) throws GeneralSecurityException {
        Matcher m = Pattern.compile("(app_id=qingplay&out_trade_no=(\\w+)&[^\"}]*?)&sign=([0-9a-f]{64})").matcher(r.body);
        if (r.body.contains("resultStatus={9000}") && m.find() && hmac(m.group(1)).equals(m.group(3))) {
            JsonObject o = Store.find("orders", "order_id", m.group(2));
            if (o != null && "WAIT_PAY".equals(s(o, "status"))) {
                o.addProperty("status", "WAIT_SHOP_CONFIRM");
                notice(owner(o), "orders", o, "新订单（已付款）");
            }
        }
        return r.ok();
    }

    /** The fields of a WeChat Pay request for the order, signed. */
    private static Object wechat(Backend.Req r) throws GeneralSecurityException {
        JsonObject o = unpaid(r);
        Map<String, Object> fields = new TreeMap<>();
        fields.put("appid", "wxqingplay");
        fields.put("partnerid", "1900000109");
        // In WeChat Pay the prepayid comes back from WeChat's unified order call. This stub builds
        // it locally from the first 30 hex digits of an HMAC over the order id and amount, so it
        // is the same each time for the same order and amount.
        fields.put("prepayid", "wx" + hmac(s(o, "order_id") + "/" + s(o, "amount")).substring(0, 30));
        fields.put("package", "Sign=WXPay");
        fields.put("noncestr", Long.toHexString(ThreadLocalRandom.current().nextLong()));
        fields.put("timestamp", System.currentTimeMillis() / 1000);
        JsonObject out = r.ok();
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            signed.append(signed.length() == 0 ? "" : "&").append(f.getKey()).append('=').append(f.getValue());
            out.add(f.getKey(), Backend.GSON.toJsonTree(f.getValue()));
        }
        out.addProperty("sign", hmac(signed.toString()).toUpperCase());
        return out;
    }

    private static String hmac(String text) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
