/*
 * Stand-in for the app's backend server: the category config, shops ("deals") and their lists,
 * search and menus, and the merchant's edits of the shop, its status and its menu.
 */
package backend;

import static backend.Store.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Shops {
    private Shops() {
    }

    static void routes(Map<String, Backend.Handler> m) {
        m.put("category.php", r -> {
            JsonObject o = r.ok();
            for (Map.Entry<String, JsonElement> e : Store.data.getAsJsonObject("category").entrySet()) {
                o.add(e.getKey(), e.getValue());
            }
            return o;
        });
        m.put("version.php", r -> {
            JsonObject o = r.ok(), v = new JsonObject();
            v.add("version", Store.data.get("version"));
            o.add("versions", v);
            return o;
        });
        m.put("deals.php", Shops::deals);
        m.put("search.php", Shops::search);
        m.put("deal_detail.php", r -> r.page(r.ok(), "deals", Collections.singletonList(deal(r)), Shops::view));
        m.put("menus.php", r -> r.page(r.ok(), "menus", Store.where("menus", "deal_id", r.p("deal_id")), Shops::menu));
        m.put("deals_cnt.php", r -> {
            JsonObject d = Store.find("deals", "user_id", r.p("user_id"));
            return r.page(r.ok(), "deals", d == null ? Collections.emptyList() : Collections.singletonList(d), x -> {
                JsonObject v = view(x);
                v.addProperty("orders_count", Store.where("orders", "deal_id", s(x, "deal_id")).size());
                v.addProperty("books_count", Store.where("reservations", "deal_id", s(x, "deal_id")).size());
                return v;
            });
        });
        m.put("deals_ok.php", Shops::save);
        m.put("deals_status.php", r -> {
            JsonObject d = own(r, r.p("deal_id"));
            d.addProperty("status", "1".equals(r.p("status")) ? 1 : 0);
            for (String key : new String[]{"allow_pay", "allow_reserve", "allow_purchase"}) {
                d.addProperty(key, "1".equals(r.p(key)));
            }
            return r.ok("设置成功", "설정되었습니다");
        });
        m.put("menus_category_ok.php", Shops::saveCategory);
        m.put("menus_category_del.php", r -> {
            Store.t("menus").remove(menu(r));
            return r.ok("已删除", "삭제되었습니다");
        });
        m.put("menus_category_up.php", Shops::sortCategories);
        m.put("menus_ok.php", Shops::saveFood);
        m.put("menus_del.php", r -> {
            JsonArray foods = Store.a(foodMenu(r), "foods");
            foods.remove(Store.find(foods, "food_id", r.p("food_id")));
            return r.ok("已删除", "삭제되었습니다");
        });
        m.put("menus_up.php", Shops::sortFoods);
    }

    /** The shop named by deal_id, open to the public (not an application under review). */
    static JsonObject deal(Backend.Req r) {
        JsonObject d = Store.find("deals", "deal_id", r.p("deal_id"));
        r.check(d != null && !Store.b(d, "reviewing"), "店铺不存在", "가게가 없습니다");
        return d;
    }

    /** The shop named by dealId, which must be the user's. */
    static JsonObject own(Backend.Req r, String dealId) {
        JsonObject d = Store.find("deals", "deal_id", dealId);
        r.check(d != null && r.p("user_id") != null && r.p("user_id").equals(s(d, "user_id")), "无权管理该店铺", "이 가게를 관리할 권한이 없습니다");
        return d;
    }

    /** A shop as the app reads it: rating from its reviews, has_menus from its menu. */
    static JsonObject view(JsonObject d) {
        JsonObject v = Users.copy(d);
        v.remove("reviewing");
        v.addProperty("rating", rating(d));
        boolean menus = false;
        for (JsonObject menu : Store.where("menus", "deal_id", s(d, "deal_id"))) {
            menus |= Store.a(menu, "foods").size() > 0;
        }
        v.addProperty("has_menus", menus);
        return v;
    }

    private static double rating(JsonObject d) {
        double sum = 0;
        List<JsonObject> reviews = Store.where("comments", "deal_id", s(d, "deal_id"));
        for (JsonObject c : reviews) {
            sum += Store.d(c, "rating");
        }
        return reviews.isEmpty() ? 0 : Math.round(sum / reviews.size() * 10) / 10.0;
    }

    /** An entry of a category list of the config (categories_1 shops, categories_2 forum boards). */
    static JsonObject category(String list, String pinyin) {
        return Store.find(Store.data.getAsJsonObject("category").getAsJsonArray(list), "pinyin", pinyin);
    }

    static JsonObject subcategory(JsonObject category, String pinyin) {
        return category == null ? null : Store.find(Store.list(category, "subcategories"), "pinyin", pinyin);
    }

    private static Object deals(Backend.Req r) {
        String category = r.p("category"), sub = r.p("sub_category"), district = r.p("district");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject d : Store.t("deals")) {
            if (!Store.b(d, "reviewing") && (category == null || category.equals(s(d, "category")))
                    && (sub == null || sub.equals(s(d, "sub_category")))
                    && (district == null || district.equals("quancheng") || district.equals(s(d.getAsJsonObject("location"), "district")))) {
                rows.add(d);
            }
        }
        double lat = r.num("latitude", 0), lon = r.num("longitude", 0);
        switch (r.i("sort", 1)) {
            case 0:
                rows.sort(Comparator.comparingDouble(d -> {
                    JsonObject at = d.getAsJsonObject("location");
                    double dy = Store.d(at, "latitude") - lat, dx = (Store.d(at, "longitude") - lon) * Math.cos(Math.toRadians(lat));
                    return dx * dx + dy * dy;
                }));
                break;
            case 2:
                rows.sort(Comparator.comparingDouble((JsonObject d) -> Store.d(d, "views_count")).reversed());
                break;
            case 3:
                rows.sort(Comparator.comparingDouble(Shops::rating).reversed());
                break;
            default:
                rows = Store.newest(rows);
        }
        return r.page(r.ok(), "deals", rows, Shops::view);
    }

    /** Shops whose name, texts, address or category names hold the keyword. */
    private static Object search(Backend.Req r) {
        String keyword = r.p("keyword") == null ? "" : r.p("keyword").trim().toLowerCase();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject d : Store.t("deals")) {
            StringBuilder text = new StringBuilder();
            for (String key : new String[]{"title", "deal_description", "deal_detail"}) {
                text.append(s(d, key)).append('\n');
            }
            text.append(s(d.getAsJsonObject("location"), "address1"));
            JsonObject c = category("categories_1", s(d, "category"));
            for (JsonObject named : new JsonObject[]{c, subcategory(c, s(d, "sub_category"))}) {
                if (named != null) {
                    text.append('\n').append(s(named, "title")).append('\n').append(s(named, "title_ko"));
                }
            }
            if (!keyword.isEmpty() && !Store.b(d, "reviewing") && text.toString().toLowerCase().contains(keyword)) {
                rows.add(d);
            }
        }
        return r.page(r.ok(), "deals", rows, Shops::view);
    }

    private static JsonObject menu(JsonObject m) {
        JsonObject v = m.deepCopy();
        v.remove("deal_id");
        for (JsonElement f : Store.a(v, "foods")) {
            JsonObject food = f.getAsJsonObject();
            if (!food.has("image_url_zoom")) {
                food.add("image_url_zoom", food.get("image_url"));
            }
        }
        return v;
    }

    /** Applies for a shop (no deal_id; it then waits for review) or edits the user's shop. */
    private static Object save(Backend.Req r) {
        JsonObject u = Users.user(r);
        boolean apply = r.p("deal_id") == null;
        JsonObject d = apply ? Store.find("deals", "user_id", s(u, "user_id")) : own(r, r.p("deal_id"));
        r.check(!apply || d == null || Store.b(d, "reviewing"), "您已拥有店铺", "이미 가게가 있습니다");
        String title = r.need("title", "请输入店铺名称", "가게 이름을 입력하세요");
        String telephone = r.need("telephone", "请输入联系电话", "연락처를 입력하세요");
        String address1 = r.need("address1", "请输入地址", "주소를 입력하세요");
        String sub = r.p("sub_category") == null ? "" : r.p("sub_category");
        JsonObject category = category("categories_1", r.p("category"));
        r.check(category != null && (sub.isEmpty() || subcategory(category, sub) != null), "请选择分类", "분류를 선택하세요");
        String district = String.valueOf(r.p("district"));
        JsonArray centre = Store.list(Store.data.getAsJsonObject("districts"), district);
        r.check(centre.size() == 2, "请选择区域", "지역을 선택하세요");
        String opening = String.valueOf(r.p("opening_time")), closing = String.valueOf(r.p("closing_time"));
        r.check(opening.matches("([01]\\d|2[0-3]):[0-5]\\d") && closing.matches("([01]\\d|2[0-3]):[0-5]\\d"), "营业时间格式错误", "영업시간 형식이 틀렸습니다");
        byte[][] files = new byte[6][];
        for (int i = 0; i < files.length; i++) {
            files[i] = r.files.get("bf_file[" + i + "]");
            // logo, shop photo, ID card, surroundings; a company adds two licences
            r.check(!apply || files[i] != null || i >= 4 && !"1".equals(r.p("identity")), "请上传全部照片", "사진을 모두 올려주세요");
        }
        if (d == null) {
            d = new JsonObject();
            d.addProperty("deal_id", Store.id());
            d.addProperty("user_id", s(u, "user_id"));
            d.addProperty("status", 1);
            d.addProperty("allow_pay", false);
            d.addProperty("allow_purchase", false);
            d.addProperty("allow_reserve", false);
            d.addProperty("views_count", 0);
            d.addProperty("created_date", Store.now());
            d.addProperty("reviewing", true);
            Store.t("deals").add(d);
        }
        d.addProperty("title", title);
        d.addProperty("telephone", telephone);
        d.addProperty("category", r.p("category"));
        d.addProperty("sub_category", sub);
        d.addProperty("opening_time", opening);
        d.addProperty("closing_time", closing);
        for (String key : new String[]{"deal_detail", "deal_description", "deal_alipay", "deal_wechat"}) {
            String value = r.p.get(key);
            d.addProperty(key, value != null ? value : d.has(key) ? s(d, key) : "");
        }
        JsonObject at = d.has("location") ? d.getAsJsonObject("location") : new JsonObject();
        if (!district.equals(s(at, "district"))) {
            // no coordinates are sent: a new district places the shop at the district's centre
            at.add("latitude", centre.get(0));
            at.add("longitude", centre.get(1));
            at.addProperty("address2", "");
        }
        at.addProperty("address1", address1);
        at.addProperty("district", district);
        d.add("location", at);
        if (files[0] != null) {
            d.addProperty("logo_url", s(Store.picture(files[0]), "image"));
        }
        if (files[1] != null) {
            d.addProperty("image_url", s(Store.picture(files[1]), "image"));
        }
        if (!apply) {
            return r.ok("保存成功", "저장되었습니다");
        }
        JsonObject application = new JsonObject();
        application.addProperty("deal_id", s(d, "deal_id"));
        application.addProperty("identity", r.p("identity"));
        JsonArray documents = new JsonArray();
        for (int i = 2; i < files.length; i++) {
            if (files[i] != null) {
                documents.add(Store.picture(files[i]));
            }
        }
        application.add("documents", documents);
        application.addProperty("created_date", Store.now());
        Store.t("applications").add(application);
        u.addProperty("identity", "2");
        return r.ok("申请已提交，请等待审核", "신청되었습니다. 심사를 기다려 주세요");
    }

    /** The menu category named by menu_id, of a shop the user owns. */
    private static JsonObject menu(Backend.Req r) {
        JsonObject m = Store.find("menus", "menu_id", r.p("menu_id"));
        r.check(m != null, "分类不存在", "분류가 없습니다");
        own(r, s(m, "deal_id"));
        return m;
    }

    /** The menu category holding food_id, of a shop the user owns. */
    private static JsonObject foodMenu(Backend.Req r) {
        for (JsonObject m : Store.t("menus")) {
            if (Store.find(Store.a(m, "foods"), "food_id", r.p("food_id")) != null) {
                own(r, s(m, "deal_id"));
                return m;
            }
        }
        throw r.fail("菜品不存在", "메뉴가 없습니다");
    }

    private static Object saveCategory(Backend.Req r) {
        String title = r.need("title", "请输入分类名称", "분류 이름을 입력하세요");
        if (r.p("menu_id") != null) {
            menu(r).addProperty("title", title);
            return r.ok("修改成功", "수정되었습니다");
        }
        JsonObject d = own(r, r.p("deal_id")), m = new JsonObject();
        m.addProperty("menu_id", Store.id());
        m.addProperty("deal_id", s(d, "deal_id"));
        m.addProperty("title", title);
        m.add("foods", new JsonArray());
        Store.t("menus").add(m);
        JsonObject o = r.ok("添加成功", "추가되었습니다");
        o.add("menus", m.get("menu_id"));
        return o;
    }

    /** Puts the shop's categories in the order of the JSON body's menus. */
    private static Object sortCategories(Backend.Req r) {
        JsonObject d = own(r, r.p("deal_id"));
        List<JsonObject> menus = Store.where("menus", "deal_id", s(d, "deal_id")), sorted = new ArrayList<>();
        for (JsonElement e : Store.list(r.json, "menus")) {
            JsonObject m = Store.find(menus, "menu_id", s(e.getAsJsonObject(), "menu_id"));
            if (m != null && !sorted.contains(m)) {
                sorted.add(m);
            }
        }
        for (JsonObject m : menus) {
            if (!sorted.contains(m)) {
                sorted.add(m);
            }
        }
        Store.t("menus").removeAll(menus);
        Store.t("menus").addAll(sorted);
        return r.ok("排序已保存", "순서가 저장되었습니다");
    }

    /** Adds a dish to the category menu_id, or edits food_id (and moves it there). */
    private static Object saveFood(Backend.Req r) {
        JsonObject m = menu(r);
        r.check(s(m, "deal_id").equals(r.p("deal_id")), "分类不存在", "분류가 없습니다");
        String title = r.need("title", "请输入菜名", "메뉴 이름을 입력하세요");
        BigDecimal price;
        try {
            price = new BigDecimal(r.p("price").trim());
        } catch (NullPointerException | NumberFormatException e) {
            price = null;
        }
        r.check(price != null && price.signum() >= 0, "价格格式错误", "가격 형식이 틀렸습니다");
        JsonObject food;
        if (r.p("food_id") != null) {
            JsonObject from = foodMenu(r);
            r.check(s(from, "deal_id").equals(s(m, "deal_id")), "分类不存在", "분류가 없습니다");
            food = Store.find(Store.a(from, "foods"), "food_id", r.p("food_id"));
            if (from != m) {
                Store.a(from, "foods").remove(food);
                Store.a(m, "foods").add(food);
            }
        } else {
            food = new JsonObject();
            food.addProperty("food_id", Store.id());
            food.addProperty("image_url", Store.HOST + "/app/img/food/" + s(food, "food_id") + ".png");
            Store.a(m, "foods").add(food);
        }
        food.addProperty("title", title);
        food.addProperty("price", price);
        byte[] image = r.files.get("bf_file[0]");
        if (image != null) {
            JsonObject picture = Store.picture(image);
            food.addProperty("image_url", s(picture, "s_image"));
            food.addProperty("image_url_zoom", s(picture, "image"));
        }
        return r.ok("保存成功", "저장되었습니다");
    }

    /** Puts the shop's dishes into the categories and order of the JSON body's menus. */
    private static Object sortFoods(Backend.Req r) {
        JsonObject d = own(r, r.p("deal_id"));
        List<JsonObject> menus = Store.where("menus", "deal_id", s(d, "deal_id"));
        Map<String, JsonObject> foods = new LinkedHashMap<>();
        Map<String, String> home = new HashMap<>();
        Map<String, JsonArray> sorted = new HashMap<>();
        for (JsonObject m : menus) {
            sorted.put(s(m, "menu_id"), new JsonArray());
            for (JsonElement f : Store.a(m, "foods")) {
                foods.put(s(f.getAsJsonObject(), "food_id"), f.getAsJsonObject());
                home.put(s(f.getAsJsonObject(), "food_id"), s(m, "menu_id"));
            }
        }
        for (JsonElement e : Store.list(r.json, "menus")) {
            JsonArray into = sorted.get(s(e.getAsJsonObject(), "menu_id"));
            for (JsonElement f : into == null ? new JsonArray() : Store.list(e.getAsJsonObject(), "foods")) {
                JsonObject food = foods.remove(s(f.getAsJsonObject(), "food_id"));
                if (food != null) {
                    into.add(food);
                }
            }
        }
        for (Map.Entry<String, JsonObject> left : foods.entrySet()) {
            sorted.get(home.get(left.getKey())).add(left.getValue());
        }
        for (JsonObject m : menus) {
            m.add("foods", sorted.get(s(m, "menu_id")));
        }
        return r.ok("排序已保存", "순서가 저장되었습니다");
    }
}
