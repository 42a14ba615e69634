/*
 * Stand-in for the app's backend server: accounts (registration with SMS codes, login with a
 * captcha after failed tries, profile), addresses, notices and feedback.
 */
package backend;

import static backend.Store.s;

import com.google.gson.JsonObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class Users {
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Failed logins or registrations in a session after which a captcha is asked for. */
    private static final int TRIES = 3;
    /** Seven-segment digits (segments a to g, a the high bit) and the segments' lines in units. */
    private static final int[] DIGITS = {0x7E, 0x30, 0x6D, 0x79, 0x33, 0x5B, 0x5F, 0x70, 0x7F, 0x7B};
    private static final int[][] SEGMENTS = {{0, 0, 1, 0}, {1, 0, 1, 1}, {1, 1, 1, 2}, {0, 2, 1, 2}, {0, 1, 0, 2}, {0, 0, 0, 1}, {0, 1, 1, 1}};

    private Users() {
    }

    static void routes(Map<String, Backend.Handler> m) {
        m.put("login.php", Users::login);
        m.put("code_lost.php", r -> {
            JsonObject o = r.ok();
            o.addProperty("timelost", r.session().fails >= TRIES);
            return o;
        });
        m.put("code_num.php", Users::captchaImage);
        m.put("code_phone.php", Users::sms);
        m.put("repeat.php", Users::repeat);
        m.put("join.php", Users::join);
        m.put("password.php", Users::password);
        m.put("user.php", r -> withUser(r.ok(), user(r)));
        m.put("modify.php", Users::modify);
        m.put("address.php", r -> r.page(r.ok(), "addresses", Store.where("address", "user_id", r.p("user_id")), Users::copy));
        m.put("address_ok.php", Users::addressOk);
        m.put("address_up.php", r -> {
            JsonObject a = address(r);
            Store.t("address").remove(a);
            Store.t("address").add(0, a);
            return r.ok("已设为默认地址", "기본 주소로 설정되었습니다");
        });
        m.put("address_del.php", r -> {
            Store.t("address").remove(address(r));
            return r.ok("已删除", "삭제되었습니다");
        });
        m.put("notice.php", Users::notices);
        m.put("request_ok.php", r -> {
            JsonObject f = new JsonObject();
            f.addProperty("name", r.p("name"));
            f.addProperty("tel", r.p("tel"));
            f.addProperty("content", r.need("content", "请输入反馈内容", "내용을 입력하세요"));
            f.addProperty("time", Store.now());
            Store.t("feedback").add(f);
            return r.ok("感谢您的反馈", "의견 감사합니다");
        });
    }

    /** The user named by user_id, who must exist. */
    static JsonObject user(Backend.Req r) {
        JsonObject u = Store.find("users", "user_id", r.p("user_id"));
        r.check(u != null, "请先登录", "먼저 로그인하세요");
        return u;
    }

    /** The user with this user name or phone number. */
    private static JsonObject byLogin(String name) {
        JsonObject u = Store.find("users", "user_id", name);
        return u != null ? u : Store.find("users", "mobile", name);
    }

    static JsonObject withUser(JsonObject o, JsonObject u) {
        String id = s(u, "user_id");
        JsonObject v = new JsonObject();
        for (String key : new String[]{"user_id", "nickname", "avatar", "identity", "mobile"}) {
            v.add(key, u.get(key));
        }
        v.addProperty("bulletin_count", count("bbs", id));
        v.addProperty("orders_count", count("orders", id));
        v.addProperty("books_count", String.valueOf(count("reservations", id)));
        v.add("bonus_point", u.get("bonus_point"));
        o.add("user", v);
        return o;
    }

    /** The author shown beside a review, post or reply. */
    static JsonObject author(String userId) {
        JsonObject u = Store.find("users", "user_id", userId), v = new JsonObject();
        v.addProperty("nickname", u == null ? null : s(u, "nickname"));
        v.addProperty("avatar", u == null ? null : s(u, "avatar"));
        return v;
    }

    private static int count(String table, String userId) {
        return Store.where(table, "user_id", userId).size();
    }

    static JsonObject copy(JsonObject row) {
        JsonObject v = row.deepCopy();
        v.remove("user_id");
        return v;
    }

    private static Object login(Backend.Req r) {
        try {
            if (r.session().fails >= TRIES) {
                captcha(r);
            }
            JsonObject u = byLogin(r.p("user_id"));
            r.check(u != null && Objects.equals(s(u, "password"), r.p("password")), "用户名或密码错误", "아이디 또는 비밀번호가 틀렸습니다");
            r.session().fails = 0;
            return withUser(r.ok("登录成功", "로그인되었습니다"), u);
        } catch (Backend.Fail f) {
            r.session().fails++;
            throw f;
        }
    }

    /** The captcha shown last in this session must have been typed; each one is good for one try. */
    private static void captcha(Backend.Req r) {
        String shown = r.session().captcha;
        r.session().captcha = null;
        r.check(shown != null && shown.equals(r.p("captcha")), "图形验证码错误", "보안문자가 틀렸습니다");
    }

    private static Object captchaImage(Backend.Req r) throws IOException {
        String text = String.format("%06d", RANDOM.nextInt(1000000));
        r.session().captcha = text;
        Store.captcha = text;
        BufferedImage image = new BufferedImage(150, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xEEF2F7));
        g.fillRect(0, 0, 150, 50);
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(RANDOM.nextInt(0xFFFFFF)));
            g.drawLine(RANDOM.nextInt(150), RANDOM.nextInt(50), RANDOM.nextInt(150), RANDOM.nextInt(50));
        }
        g.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int i = 0; i < text.length(); i++) {
            int digit = DIGITS[text.charAt(i) - '0'], x = 10 + i * 23, y = 10 + RANDOM.nextInt(7);
            g.setColor(new Color(RANDOM.nextInt(0x60), RANDOM.nextInt(0x60), 0x40 + RANDOM.nextInt(0x80)));
            for (int s = 0; s < 7; s++) {
                if ((digit >> (6 - s) & 1) == 1) {
                    int[] l = SEGMENTS[s];
                    g.drawLine(x + l[0] * 14, y + l[1] * 14, x + l[2] * 14, y + l[3] * 14);
                }
            }
        }
        g.dispose();
        return Backend.png(image);
    }

    /** Sends a 6-digit code: to a new mobile (registration) or to the mobile of user_id (password reset). */
    private static Object sms(Backend.Req r) {
        String mobile = r.p("mobile");
        if (mobile == null) {
            JsonObject u = byLogin(r.need("user_id", "请输入手机号", "휴대폰 번호를 입력하세요"));
            r.check(u != null, "该用户不存在", "존재하지 않는 사용자입니다");
            mobile = s(u, "mobile");
        } else {
            checkMobile(r, mobile);
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        Store.CODES.put(mobile, code);
        String line = "SMS to " + mobile + ": " + code;
        // No text message goes out here: the code is only recorded in Store.OUTBOX and printed to
        // standard output, whereas a real SMS code reaches the phone as a text message, so a test
        // or developer has to read it from there to pass checkCode.
        Store.OUTBOX.add(line);
        System.out.println(line);
        return r.ok("验证码已发送", "인증번호를 보냈습니다");
    }

    private static void checkMobile(Backend.Req r, String mobile) {
        r.check(mobile.matches("\\d{11}"), "手机号格式错误", "휴대폰 번호 형식이 틀렸습니다");
        r.check(Store.find("users", "mobile", mobile) == null, "该手机号已注册", "이미 가입된 휴대폰 번호입니다");
    }

    private static Object repeat(Backend.Req r) {
        String id = r.p("user_id"), mobile = r.p("mobile");
        r.check(id != null || mobile != null, "请输入用户名", "아이디를 입력하세요");
        if (id != null) {
            r.check(id.matches("[A-Za-z][A-Za-z0-9]{2,19}"), "用户名须为字母开头的3-20位字母或数字", "아이디는 영문으로 시작하는 3-20자의 영문 또는 숫자입니다");
            r.check(Store.find("users", "user_id", id) == null, "该用户名已被注册", "이미 사용 중인 아이디입니다");
        }
        if (mobile != null) {
            checkMobile(r, mobile);
        }
        return r.ok("可以使用", "사용 가능합니다");
    }

    private static Object join(Backend.Req r) {
        String id, mobile, password;
        try {
            if (r.session().fails >= TRIES) {
                captcha(r);
            }
            id = r.need("user_id", "请输入用户名", "아이디를 입력하세요");
            mobile = r.need("mobile", "请输入手机号", "휴대폰 번호를 입력하세요");
            repeat(r);
            password = newPassword(r, "password");
            checkCode(r, mobile);
            r.session().fails = 0;
        } catch (Backend.Fail f) {
            r.session().fails++;
            throw f;
        }
        JsonObject u = new JsonObject();
        u.addProperty("user_id", id);
        u.addProperty("password", password);
        u.addProperty("nickname", id);
        u.addProperty("avatar", Store.HOST + "/app/img/avatar/default.png");
        u.addProperty("identity", "0");
        u.addProperty("mobile", mobile);
        u.addProperty("state", r.p("state"));
        u.addProperty("bonus_point", 0);
        Store.t("users").add(u);
        return r.ok("注册成功", "가입되었습니다");
    }

    /** The SMS code sent last to this mobile must match message_code; it is then used up. */
    private static void checkCode(Backend.Req r, String mobile) {
        String code = r.p("message_code");
        r.check(code != null && code.equals(Store.CODES.get(mobile)), "短信验证码错误", "인증번호가 틀렸습니다");
        Store.CODES.remove(mobile);
    }

    private static String newPassword(Backend.Req r, String key) {
        String password = r.p(key);
        r.check(password != null && password.matches("\\w{6,16}"), "密码须为6-16位字母、数字或下划线", "비밀번호는 6-16자의 영문, 숫자 또는 _입니다");
        return password;
    }

    private static Object password(Backend.Req r) {
        JsonObject u = byLogin(r.p("user_id"));
        r.check(u != null, "该用户不存在", "존재하지 않는 사용자입니다");
        String password = newPassword(r, "password_new");
        checkCode(r, s(u, "mobile"));
        u.addProperty("password", password);
        return r.ok("密码已重置", "비밀번호가 변경되었습니다");
    }

    private static Object modify(Backend.Req r) {
        JsonObject u = user(r);
        switch (String.valueOf(r.p("type"))) {
            case "1000":
                u.addProperty("nickname", r.need("nickname", "请输入昵称", "닉네임을 입력하세요"));
                return r.ok("修改成功", "수정되었습니다");
            case "2000":
                byte[] icon = r.files.get("mb_icon");
                r.check(icon != null, "请选择头像", "사진을 선택하세요");
                u.addProperty("avatar", s(Store.picture(icon), "image"));
                return withUser(r.ok("修改成功", "수정되었습니다"), u);
            case "3000":
                r.check(Objects.equals(s(u, "password"), r.p("password_old")), "原密码错误", "기존 비밀번호가 틀렸습니다");
                u.addProperty("password", newPassword(r, "password_new"));
                return r.ok("修改成功", "수정되었습니다");
            case "4000":
                u.addProperty("registration_id", r.p("registration_id"));
                u.addProperty("system", r.p("system"));
                return r.ok();
            default:
                throw r.fail("未知的修改类型", "알 수 없는 요청입니다");
        }
    }

    /** The address named by address_id, which must be the user's. */
    private static JsonObject address(Backend.Req r) {
        JsonObject a = Store.find("address", "address_id", r.p("address_id"));
        r.check(a != null && Objects.equals(s(a, "user_id"), r.p("user_id")), "地址不存在", "주소가 없습니다");
        return a;
    }

    private static Object addressOk(Backend.Req r) {
        JsonObject u = user(r);
        String name = r.need("name", "请输入联系人", "이름을 입력하세요"), mobile = r.need("mobile", "请输入手机号", "휴대폰 번호를 입력하세요");
        String address1 = r.need("address1", "请输入地址", "주소를 입력하세요");
        JsonObject a;
        if (r.p("address_id") != null) {
            a = address(r);
        } else {
            a = new JsonObject();
            a.addProperty("address_id", Store.id());
            a.addProperty("user_id", s(u, "user_id"));
            Store.t("address").add(a);
        }
        a.addProperty("name", name);
        a.addProperty("mobile", mobile);
        a.addProperty("gender", "female".equals(r.p("gender")) ? "female" : "male");
        a.addProperty("address1", address1);
        a.addProperty("address2", r.p("address2") == null ? "" : r.p("address2"));
        return r.ok("保存成功", "저장되었습니다");
    }

    private static Object notices(Backend.Req r) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject n : Store.t("notice")) {
            String to = s(n, "user_id");
            if (to == null || to.isEmpty() || to.equals(r.p("user_id"))) {
                rows.add(n);
            }
        }
        rows.sort(Comparator.comparing((JsonObject n) -> s(n, "time")).reversed());
        return r.page(r.ok(), "messages", rows, Users::copy);
    }

    /** Leaves a notice for a user. */
    static void notify(String userId, String title, String content) {
        if (userId == null) {
            return;
        }
        JsonObject n = new JsonObject();
        n.addProperty("user_id", userId);
        n.addProperty("title", title);
        n.addProperty("content", content);
        n.addProperty("time", Store.now());
        Store.t("notice").add(n);
    }
}
