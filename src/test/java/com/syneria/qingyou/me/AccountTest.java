/*
 * Drives the signed-in Me tab and the user settings screens through the app and against the
 * backend, checking what the screens show, what the shared Base application object and preferences
 * hold, and what the server gives back afterwards. Each test signs in first, opens the Me tab
 * through meTab, and reaches UserSetting through the private settings helper, which waits for the
 * profile to load before clicking. A change made on a SettingInfo screen travels back in two hops:
 * its result goes to UserSetting, then UserSetting's result goes to Main. After that the test
 * waits for Base.user to be replaced by a new object before checking it.
 */
package com.syneria.qingyou.me;

import static com.syneria.qingyou.support.Ui.click;
import static com.syneria.qingyou.support.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.syneria.qingyou.Main;
import com.syneria.qingyou.R;
import com.syneria.qingyou.SettingInfo;
import com.syneria.qingyou.UserSetting;
import com.syneria.qingyou.base.Base;
import com.syneria.qingyou.bean.User;

import java.io.InputStream;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.xutils.http.cookie.DbCookieStore;

public class AccountTest extends MeBase {

    @Test
    public void meShowsTheProfileCounts() throws Exception {
        signIn("xiaoming", "abc123");
        Main main = meTab();
        // The counts load asynchronously, so the test waits on the order count and then asserts
        // the other fields without waiting.
        waitFor(() -> text(main, R.id.order_num).equals("5"));
        assertEquals("2", text(main, R.id.browse_num));
        assertEquals("2", text(main, R.id.order_money));
        assertEquals("120", text(main, R.id.point_num));
        // The phone number of the xiaoming account is shown masked, with its middle four digits
        // replaced by asterisks.
        assertEquals("138****0001", text(main, R.id.user_id_tv));
        assertEquals("小明", text(main, R.id.activity_me_tv_login));
        // The backstage row stays hidden for this ordinary account.
        assertEquals(View.GONE, main.findViewById(R.id.activity_me_ll_backstage).getVisibility());
    }

    @Test
    public void changesTheNickname() throws Exception {
        Base base = signIn("xiaoming", "abc123");
        Main main = meTab();
        UserSetting setting = settings(main);
        click(setting.findViewById(R.id.activity_user_setting_ll_username));
        SettingInfo info = next();
        assertEquals("小明", text(info, R.id.activity_setting_et_username));
        type(info, R.id.activity_setting_et_username, "明明");
        // clickFor waits until the latest toast is the success message, so the change has been
        // answered before the test goes back.
        clickFor(info.findViewById(R.id.activity_setting_bt_submit), info.getString(R.string.successfully_modified));
        // Handing SettingInfo's result to UserSetting is what makes the username label show the
        // new name.
        back(setting, info);
        assertEquals("明明", text(setting, R.id.activity_user_setting_tv_username));
        // Keeps the current Base.user reference so the wait below can see when Main loads a fresh
        // user object, rather than comparing fields that may already hold the new value.
        User before = base.user;
        click(setting.findViewById(R.id.title_back));
        back(main, setting);
        waitFor(() -> base.user != before);
        assertEquals("明明", base.user.getUser().getNickname());
        assertEquals("明明", text(main, R.id.activity_me_tv_login));
    }

    @Test
    public void changesTheAvatar() throws Exception {
        Base base = signIn("xiaoming", "abc123");
        Main main = meTab();
        UserSetting setting = settings(main);
        click(setting.findViewById(R.id.activity_user_setting_ll_head));
        SettingInfo info = next();
        // Submitting before any picture is chosen must leave the screen open.
        click(info.findViewById(R.id.activity_setting_bt_submit));
        assertFalse(info.isFinishing());
        // pickPicture answers the image editor request with a generated 300 x 200 JPEG.
        pickPicture(info, R.id.activity_user_setting_bt_image);
        clickFor(info.findViewById(R.id.activity_setting_bt_submit), info.getString(R.string.successfully_modified));
        back(setting, info);
        String avatar = base.user.getUser().getAvatar();
        // The avatar string doubles as the failure message, so a wrong URL is printed in full.
        assertTrue(avatar, avatar.startsWith("https://api.example:6628/app/upload/"));
        User before = base.user;
        click(setting.findViewById(R.id.title_back));
        back(main, setting);
        waitFor(() -> base.user != before);
        assertEquals(avatar, base.user.getUser().getAvatar());
        // Downloads the uploaded file and checks its width is the 300 pixels of the picture that
        // was picked.
        try (InputStream in = new URL(avatar).openStream()) {
            assertEquals(300, ImageIO.read(in).getWidth());
        }
    }

    @Test
    public void changesThePassword() throws Exception {
        signIn("xiaoming", "abc123");
        Main main = meTab();
        UserSetting setting = settings(main);
        click(setting.findViewById(R.id.activity_user_setting_ll_password));
        SettingInfo info = next();
        View submit = info.findViewById(R.id.activity_setting_bt_submit);
        // The old password is one character short of the real one, so it fails only once the new
        // passwords match.
        type(info, R.id.activity_setting_et_old_password, "abc12");
        type(info, R.id.activity_setting_et_password1, "xyz789");
        type(info, R.id.activity_setting_et_password2, "xyz788");
        // The mismatch is reported first, and the confirmation field is then found emptied.
        clickFor(submit, info.getString(R.string.the_two_passwords_do_not_match));
        assertEquals("", text(info, R.id.activity_setting_et_password2));
        type(info, R.id.activity_setting_et_password2, "xyz789");
        // With matching new passwords the wrong old password is rejected by the backend.
        clickFor(submit, "原密码错误");
        type(info, R.id.activity_setting_et_old_password, "abc123");
        clickFor(submit, info.getString(R.string.successfully_modified));
        // A successful change replaces the password kept in preferences.
        assertEquals("xyz789", prefs().getString("password", null));
        // Signing in with the new password must return the same user id.
        assertEquals("xiaoming", signIn("xiaoming", "xyz789").user.getUser().getUser_id());
    }

    @Test
    public void logsOut() throws Exception {
        Base base = signIn("xiaoming", "abc123");
        // Sets mode and stores a cookie for the API host in the xUtils cookie store, so the
        // asserts below can see that logging out clears both.
        base.mode = true;
        DbCookieStore.INSTANCE.add(URI.create("https://api.example:6628/"), new HttpCookie("QSID", "s1"));
        Main main = meTab();
        UserSetting setting = settings(main);
        clickFor(setting.findViewById(R.id.activity_user_setting_tv_logout), setting.getString(R.string.exit_success));
        assertNull(base.user);
        assertFalse(base.mode);
        // The default of true makes this fail if the key is missing, not only if it is still true.
        assertFalse(prefs().getBoolean("login", true));
        assertNull(prefs().getString("user_id", null));
        assertTrue(DbCookieStore.INSTANCE.getCookies().isEmpty());
        back(main, setting);
        // Once UserSetting's result reaches Main, the Me tab falls back to its logged-out texts
        // and a zero order count.
        waitFor(() -> text(main, R.id.user_id_tv).equals(main.getString(R.string.request_login)));
        assertEquals(main.getString(R.string.click_login), text(main, R.id.activity_me_tv_login));
        assertEquals("0", text(main, R.id.order_num));
    }

    /**
     * Waits for the masked phone number, the sign that the profile has loaded, then clicks the
     * user row; the activity built by next is cast to UserSetting through the return type.
     */
    private static UserSetting settings(Main main) {
        waitFor(() -> text(main, R.id.user_id_tv).equals("138****0001"));
        click(main.findViewById(R.id.user_ll));
        return next();
    }
}
