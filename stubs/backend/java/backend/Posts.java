/*
 * Stand-in for the app's backend server: reviews, shop posts ("tweets"), forum posts with their
 * comments and replies, news, videos, banners, and the web pages the app's WebViews open.
 */
package backend;

import static backend.Store.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class Posts {
    private Posts() {
    }

    static void routes(Map<String, Backend.Handler> m) {
        m.put("banner.php", r -> r.page(r.ok(), "banners", Store.t("banner"), x -> x));
        m.put("news.php", r -> r.page(r.ok(), "news", Store.where("news", "category", r.p("category")), x -> x));
        m.put("video.php", Posts::videos);
        m.put("comment.php", r -> r.page(r.ok(), "comments", Store.newest(Store.where("comments", "deal_id", r.p("deal_id"))), Posts::entry));
        m.put("comment_ok.php", Posts::review);
        m.put("replies.php", r -> replies(r, find(r, "comments", "comment_id")));
        m.put("replies_ok.php", r -> reply(r, find(r, "comments", "comment_id")));
        m.put("tweets.php", r -> {
            JsonObject d = Shops.deal(r);
            if (r.p("user_id") == null) {
                // the shop's page loads its posts: one view of the shop
                d.addProperty("views_count", (long) Store.d(d, "views_count") + 1);
            }
            return r.page(r.ok(), "tweets", Store.newest(Store.where("tweets", "deal_id", s(d, "deal_id"))), Posts::entry);
        });
        m.put("treplies.php", r -> replies(r, find(r, "tweets", "tweet_id")));
        m.put("treplies_ok.php", r -> reply(r, find(r, "tweets", "tweet_id")));
        m.put("tweets_ok.php", r -> {
            JsonObject d = Shops.own(r, r.p("deal_id")), t = new JsonObject();
            t.addProperty("title", r.need("title", "请输入标题", "제목을 입력하세요"));
            t.addProperty("content", r.need("content", "请输入内容", "내용을 입력하세요"));
            t.addProperty("tweet_id", Store.id());
            t.add("deal_id", d.get("deal_id"));
            t.addProperty("created_date", Store.now());
            t.add("images", pictures(r));
            t.add("replies", new JsonArray());
            Store.t("tweets").add(t);
            return r.ok("发布成功", "게시되었습니다");
        });
        m.put("bbs.php", Posts::board);
        m.put("bbs_ok.php", Posts::post);
        m.put("bbs_del.php", r -> {
            Store.t("bbs").remove(ownPost(r));
            return r.ok("已删除", "삭제되었습니다");
        });
        m.put("bbs_comment.php", r -> {
            JsonObject b = find(r, "bbs", "bbs_id");
            b.addProperty("hit", (long) Store.d(b, "hit") + 1);
            List<JsonObject> comments = new ArrayList<>();
            for (JsonElement c : Store.a(b, "comments")) {
                comments.add(c.getAsJsonObject());
            }
            return r.page(r.ok(), "comments", comments, Posts::entry);
        });
        m.put("bbs_comment_ok.php", r -> {
            JsonObject b = find(r, "bbs", "bbs_id"), u = Users.user(r), c = new JsonObject();
            r.check(r.p("content") != null || !r.files.isEmpty(), "请输入评论内容", "댓글을 입력하세요");
            c.addProperty("comment_id", Store.id());
            c.add("user_id", u.get("user_id"));
            c.addProperty("content", r.p.get("content") == null ? "" : r.p.get("content"));
            c.addProperty("created_date", Store.now());
            c.add("images", pictures(r));
            c.add("replies", new JsonArray());
            Store.a(b, "comments").add(c);
            return r.ok("评论成功", "댓글을 달았습니다");
        });
        m.put("bbs_replies.php", r -> replies(r, postComment(r)));
        m.put("bbs_replies_ok.php", r -> reply(r, postComment(r)));
        m.put("protocal.php", r -> page(r.t("青游用户协议", "청유 이용약관"), r.t(
                "<p>1. 用户应使用真实手机号注册，并妥善保管账号和密码。</p><p>2. 用户发布的评价、帖子须真实合法，不得侵犯他人权益。</p>"
                        + "<p>3. 订单和预约由商家确认并提供服务，青游提供信息平台。</p>",
                "<p>1. 실제 휴대폰 번호로 가입하고 아이디와 비밀번호를 안전하게 관리해야 합니다.</p>"
                        + "<p>2. 리뷰와 게시글은 사실에 근거해야 하며 타인의 권리를 침해해서는 안 됩니다.</p>"
                        + "<p>3. 주문과 예약은 가게가 확인하고 서비스를 제공하며, 청유는 정보 플랫폼을 제공합니다.</p>")));
        m.put("about.php", r -> page(r.t("关于青游", "청유 소개"), "<p>" + r.t("青游：青岛吃喝玩乐，一个App全搞定。",
                "청유: 칭다오 생활 정보를 한 앱에서.") + "</p><p>" + s(Store.data, "version") + "</p>"));
        for (String table : new String[]{"news", "banner"}) {
            m.put(table + "/", r -> article(r, table));
        }
    }

    private static JsonObject find(Backend.Req r, String table, String key) {
        JsonObject row = Store.find(table, key, r.p(key));
        r.check(row != null, "内容不存在", "내용이 없습니다");
        return row;
    }

    /** A comment of the forum post bbs_id. */
    private static JsonObject postComment(Backend.Req r) {
        JsonObject c = Store.find(Store.a(find(r, "bbs", "bbs_id"), "comments"), "comment_id", r.p("comment_id"));
        r.check(c != null, "内容不存在", "내용이 없습니다");
        return c;
    }

    /** A row with its author's nickname and avatar (if it has an author) in place of the user id. */
    private static JsonObject authored(JsonObject row) {
        JsonObject v = Users.copy(row);
        if (row.has("user_id")) {
            v.add("user", Users.author(s(row, "user_id")));
        }
        return v;
    }

    /** A review, shop post or forum comment: its replies become replies_count. */
    private static JsonObject entry(JsonObject row) {
        JsonObject v = authored(row);
        v.remove("replies");
        v.addProperty("replies_count", Store.a(row, "replies").size());
        return v;
    }

    private static Object replies(Backend.Req r, JsonObject parent) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : Store.a(parent, "replies")) {
            rows.add(e.getAsJsonObject());
        }
        return r.page(r.ok(), "replies", rows, Posts::authored);
    }

    private static Object reply(Backend.Req r, JsonObject parent) {
        JsonObject u = Users.user(r), reply = new JsonObject();
        reply.add("user_id", u.get("user_id"));
        reply.addProperty("content", r.need("content", "请输入回复内容", "답글을 입력하세요"));
        reply.addProperty("created_date", Store.now());
        Store.a(parent, "replies").add(reply);
        return r.ok("回复成功", "답글을 달았습니다");
    }

    /** The uploaded pictures bf_file[0..8]. */
    private static JsonArray pictures(Backend.Req r) {
        JsonArray pictures = new JsonArray();
        for (int i = 0; i < 9; i++) {
            byte[] file = r.files.get("bf_file[" + i + "]");
            if (file != null) {
                pictures.add(Store.picture(file));
            }
        }
        return pictures;
    }

    /** A review of a shop; the user's finished orders and reservations there become rated. */
    private static Object review(Backend.Req r) {
        JsonObject u = Users.user(r), d = Shops.deal(r), c = new JsonObject();
        r.check(r.p("content") != null || !r.files.isEmpty(), "请输入评价内容", "리뷰 내용을 입력하세요");
        double rating = r.num("rating", 5);
        r.check(rating >= 1 && rating <= 5, "评分须在1到5之间", "평점은 1에서 5 사이입니다");
        c.addProperty("comment_id", Store.id());
        c.add("deal_id", d.get("deal_id"));
        c.add("user_id", u.get("user_id"));
        c.addProperty("rating", rating);
        c.addProperty("content", r.p.get("content") == null ? "" : r.p.get("content"));
        c.addProperty("created_date", Store.now());
        c.add("images", pictures(r));
        c.add("replies", new JsonArray());
        Store.t("comments").add(c);
        for (String table : new String[]{"orders", "reservations"}) {
            for (JsonObject row : Store.where(table, "user_id", s(u, "user_id"))) {
                if (s(d, "deal_id").equals(s(row, "deal_id")) && "FINISHED".equals(s(row, "status"))) {
                    row.addProperty("status", "CUSTOMER_RATED");
                }
            }
        }
        return r.ok("评价成功", "리뷰를 남겼습니다");
    }

    private static Object videos(Backend.Req r) {
        String category = r.p("category"), district = r.p("district");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject v : Store.newest(Store.t("video"))) {
            if ((category == null || category.equals(s(v, "category")))
                    && (district == null || district.equals("quancheng") || district.equals(s(v, "district")))) {
                rows.add(v);
            }
        }
        if (r.i("sort", 1) == 2) {
            rows.sort(Comparator.comparingDouble((JsonObject v) -> Store.d(v, "hit")).reversed());
        }
        return r.page(r.ok(), "video", rows, x -> x);
    }

    /** A board's posts (newest, or most viewed with sort 3) or, with user_id, that user's posts. */
    private static Object board(Backend.Req r) {
        String user = r.p("user_id"), category = r.p("category"), sub = r.p("sub_category"), district = r.p("district");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject b : Store.newest(Store.t("bbs"))) {
            String at = s(b, "district");
            if (user != null ? user.equals(s(b, "user_id")) : (category == null || category.equals(s(b, "category")))
                    && (sub == null || sub.equals(s(b, "sub_category")))
                    && (district == null || district.equals("quancheng") || district.equals(at) || "quancheng".equals(at))) {
                rows.add(b);
            }
        }
        if (user == null && r.i("sort", 2) == 3) {
            rows.sort(Comparator.comparingDouble((JsonObject b) -> Store.d(b, "hit")).reversed());
        }
        return r.page(r.ok(), "bbs", rows, b -> {
            JsonObject v = authored(b);
            v.remove("comments");
            return v;
        });
    }

    private static JsonObject ownPost(Backend.Req r) {
        JsonObject b = find(r, "bbs", "bbs_id");
        r.check(s(b, "user_id").equals(r.p("user_id")), "只能修改自己的帖子", "본인 글만 수정할 수 있습니다");
        return b;
    }

    /** A new forum post, or (bbs_id) the user's post edited; the pictures sent replace its pictures. */
    private static Object post(Backend.Req r) {
        JsonObject u = Users.user(r);
        String title = r.need("title", "请输入标题", "제목을 입력하세요"), content = r.need("content", "请输入内容", "내용을 입력하세요");
        String sub = r.p("sub_category") == null ? "" : r.p("sub_category");
        JsonObject board = Shops.category("categories_2", r.p("category"));
        r.check(board != null && (sub.isEmpty() || Shops.subcategory(board, sub) != null), "请选择版块", "게시판을 선택하세요");
        JsonObject b = r.p("bbs_id") == null ? null : ownPost(r);
        if (b == null) {
            b = new JsonObject();
            b.addProperty("bbs_id", Store.id());
            b.add("user_id", u.get("user_id"));
            b.addProperty("created_date", Store.now());
            b.addProperty("hit", 0);
            b.add("comments", new JsonArray());
            Store.t("bbs").add(b);
        }
        b.addProperty("title", title);
        b.addProperty("content", content);
        b.addProperty("category", r.p("category"));
        b.addProperty("sub_category", sub);
        b.addProperty("district", r.p("district") == null ? "quancheng" : r.p("district"));
        b.add("images", pictures(r));
        return r.ok("发布成功", "게시되었습니다");
    }

    /** The web page of a news item or banner (/app/news/<id>.html); opening it counts a view. */
    private static Object article(Backend.Req r, String table) {
        JsonObject a = Store.find(table, table + "_id", r.path.replaceAll(".*/(\\w+)\\.html$", "$1"));
        if (a == null) {
            return null;
        }
        if (a.has("hit")) {
            a.addProperty("hit", (long) Store.d(a, "hit") + 1);
        }
        return page(s(a, "title"), "<img src=\"" + s(a, "image_url") + "\" width=\"100%\">"
                + (a.has("digest") ? "<p>" + s(a, "digest") + "</p>" : ""));
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + title + "</title></head><body><h2>" + title + "</h2>" + body + "</body></html>";
    }
}
