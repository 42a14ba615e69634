/*
 * Covers signing in, the picture captcha that appears after failed tries, registration with its
 * field checks and SMS code, the user agreement page, and resetting a forgotten password. The
 * tests type straight into views and mostly wait for the toast the app shows in answer. Some start
 * from the Me tab; others build LoginActivity or RegisteredActivity directly. Backend supplies
 * replacement replies and the current captcha and SMS codes, so tests read codes from it rather
 * than hard-coding them. A successful login ends with LoginActivity finishing with result code
 * 10086, which the tests check and, where a caller exists, hand back through back.
 */
package com.syneria.qingyou.me;

import static com.syneria.qingyou.support.Ui.click;
import static com.syneria.qingyou.support.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.syneria.qingyou.ForgetPassword;
import com.syneria.qingyou.LoginActivity;
import com.syneria.qingyou.Main;
import com.syneria.qingyou.R;
import com.syneria.qingyou.RegisteredActivity;
import com.syneria.qingyou.UserAgreementActivity;
import com.syneria.qingyou.base.Base;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

public class LoginTest extends MeBase {

    @Test
    public void logsInByPhoneAndMeShowsTheProfile() {
        Main main = meTab();
        click(main.findViewById(R.id.user_ll));
        LoginActivity login = next();
        // Logs in with the phone number; the preferences then record the account's user id, not
        // the number typed.
        type(login, R.id.activity_login_et_number, "13800000001");
        type(login, R.id.activity_login_et_password, "abc123");
        click(login.findViewById(R.id.activity_login_bt_login));
        waitFor(login::isFinishing);
        // Result code 10086 is what the login screen reports to its caller on success.
        assertEquals(10086, shadowOf(login).getResultCode());
        SharedPreferences prefs = prefs();
        assertTrue(prefs.getBoolean("login", false));
        assertEquals("xiaoming", prefs.getString("user_id", null));
        // The typed password is stored in preferences as given.
        assertEquals("abc123", prefs.getString("password", null));

        // Handing the login result to Main makes the Me tab load the profile shown below.
        back(main, login);
        waitFor(() -> text(main, R.id.user_id_tv).equals("138****0001"));
        assertEquals("小明", text(main, R.id.activity_me_tv_login));
    }

    @Test
    public void aReplyWithoutCodeLogsNobodyIn() {
        // Replaces the login reply with JSON that has a message but no code field; the app must
        // treat it as a load error, leaving Base.user null and the login flag unset.
        Backend.answer("api.server.example/login.php", "{\"msg\":\"服务器繁忙\"}");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.activity_login_et_number, "xiaoming");
        type(login, R.id.activity_login_et_password, "abc123");
        clickFor(login.findViewById(R.id.activity_login_bt_login), login.getString(R.string.load_erro));
        assertNull(((Base) login.getApplication()).user);
        assertFalse(prefs().getBoolean("login", false));
    }

    @Test
    public void failedTriesBringTheCaptchaWhichMustBeTyped() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View row = login.findViewById(R.id.activity_login_ll_codes), submit = login.findViewById(R.id.activity_login_bt_login);
        ImageView picture = login.findViewById(R.id.activity_login_iv_codes);
        type(login, R.id.activity_login_et_number, "xiaoming");
        // Three wrong passwords in a row, each rejected; before each of these tries the captcha
        // row is still hidden.
        for (int i = 0; i < 3; i++) {
            assertEquals(View.GONE, row.getVisibility());
            type(login, R.id.activity_login_et_password, "abc12" + i);
            clickFor(submit, "用户名或密码错误");
        }
        // After the third failure the captcha row appears and its image has loaded.
        waitFor(() -> row.getVisibility() == View.VISIBLE && picture.getDrawable() != null);
        // Clicking the picture asks for a new captcha, seen as a change in the code Backend
        // currently holds.
        String shown = Backend.captcha();
        click(picture);
        waitFor(() -> !shown.equals(Backend.captcha()));

        // The correct password with an empty captcha field is refused for the captcha, and the
        // backend issues a new code, so the test waits for it to change before typing it.
        type(login, R.id.activity_login_et_password, "abc123");
        String reloaded = Backend.captcha();
        clickFor(submit, "图形验证码错误");
        waitFor(() -> !reloaded.equals(Backend.captcha()));
        type(login, R.id.activity_login_et_codes, Backend.captcha());
        type(login, R.id.activity_login_et_password, "abc123");
        click(submit);
        waitFor(login::isFinishing);
        assertEquals("xiaoming", ((Base) login.getApplication()).user.getUser().getUser_id());
    }

    /**
     * Registers a new account from the login screen and checks that the login screen then finishes
     * as signed in.
     */
    @Test
    public void registersAndTheNewAccountLogsIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login.findViewById(R.id.activity_login_tv_registered));
        RegisteredActivity reg = next();
        type(reg, R.id.activity_registered_et_username, "haizi");
        type(reg, R.id.activity_registered_et_number, "13900000009");
        click(reg.findViewById(R.id.type_ll));
        // The second entry of the country-code dialog selects +82.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("+82", text(reg, R.id.select_tv));
        View send = reg.findViewById(R.id.activity_registered_btn_codes);
        // Sending a code starts a countdown: the button reads 60s at once and 59s after the first
        // tick.
        clickFor(send, "验证码已发送");
        assertEquals("60s后重新获取", text(reg, R.id.activity_registered_btn_codes));
        waitFor(() -> text(reg, R.id.activity_registered_btn_codes).equals("59s后重新获取"));

        // Types the SMS code Backend issued for this number.
        type(reg, R.id.activity_registered_et_codes, Backend.smsCode("13900000009"));
        type(reg, R.id.activity_registered_et_password, "haizi123");
        click(reg.findViewById(R.id.activity_registered_btn_submit));
        waitFor(reg::isFinishing);
        // Registration's result handed to LoginActivity is enough for it to finish as logged in,
        // with the new nickname and password stored.
        back(login, reg);
        waitFor(login::isFinishing);
        assertEquals(10086, shadowOf(login).getResultCode());
        assertEquals("haizi", ((Base) login.getApplication()).user.getUser().getNickname());
        assertEquals("haizi123", prefs().getString("password", null));
    }

    @Test
    public void registrationChecks() {
        RegisteredActivity reg = Robolectric.buildActivity(RegisteredActivity.class).setup().get();
        View name = reg.findViewById(R.id.activity_registered_et_username), number = reg.findViewById(R.id.activity_registered_et_number);
        View submit = reg.findViewById(R.id.activity_registered_btn_submit);
        // Moving focus away from the username field triggers the check that laoli is already
        // taken.
        type(reg, R.id.activity_registered_et_username, "laoli");
        name.requestFocus();
        number.requestFocus();
        waitFor(() -> "该用户名已被注册".equals(ShadowToast.getTextOfLatestToast()));
        // The number 13800000002 is already registered; the check runs when focus leaves the
        // number field.
        type(reg, R.id.activity_registered_et_number, "13800000002");
        name.requestFocus();
        waitFor(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
        // With both fields flagged, submit shows no toast at all.
        ShadowToast.reset();
        click(submit);
        assertEquals(0, ShadowToast.shownToastCount());

        type(reg, R.id.activity_registered_et_username, "haizi");
        // A ten-digit number; submit is clicked again on each poll until the wrong-format toast is
        // the latest one.
        type(reg, R.id.activity_registered_et_number, "1390000000");
        number.requestFocus();
        String badNumber = reg.getString(R.string.wrong_format_of_phone_number);
        waitFor(() -> {
            click(submit);
            return badNumber.equals(ShadowToast.getTextOfLatestToast());
        });
        type(reg, R.id.activity_registered_et_number, "13900000009");
        type(reg, R.id.activity_registered_et_password, "haizi123");
        // A five-digit code is refused with the enter-correct-code message; six digits are sent
        // and rejected by the backend as wrong.
        type(reg, R.id.activity_registered_et_codes, "12345");
        clickFor(submit, reg.getString(R.string.please_enter_correct_verify_code));
        type(reg, R.id.activity_registered_et_codes, "123456");
        // After three wrong SMS codes the picture-code row appears and submit asks for that code.
        for (int i = 0; i < 3; i++) {
            clickFor(submit, "短信验证码错误");
        }
        waitFor(() -> reg.findViewById(R.id.activity_registered_ll_code).getVisibility() == View.VISIBLE);
        clickFor(submit, reg.getString(R.string.please_enter_verification_code));

        // After a new SMS code is sent the test waits for the captcha image before reading both
        // codes from Backend.
        clickFor(reg.findViewById(R.id.activity_registered_btn_codes), "验证码已发送");
        waitFor(() -> ((ImageView) reg.findViewById(R.id.activity_registered_iv_code)).getDrawable() != null);
        type(reg, R.id.activity_registered_et_codes, Backend.smsCode("13900000009"));
        type(reg, R.id.activity_registered_et_code, Backend.captcha());
        click(submit);
        waitFor(reg::isFinishing);
        // A fresh LoginActivity is given the registration result as if it had started
        // RegisteredActivity with request code 1, and finishes in response.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(login).callOnActivityResult(1, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
        waitFor(login::isFinishing);
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void theAgreementOpensInKorean() throws Exception {
        RegisteredActivity reg = Robolectric.buildActivity(RegisteredActivity.class).setup().get();
        click(reg.findViewById(R.id.activity_registered_tv_protocol));
        UserAgreementActivity page = next();
        String url = shadowOf((WebView) page.findViewById(R.id.wv)).getLastLoadedUrl();
        assertEquals("https://json.service.example:6628/protocal.php?language=ko", url);
        // Reads the whole page as one token, since the start-of-input delimiter never matches
        // again, and checks for the Korean title.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next().contains("청유 이용약관"));
        }
    }

    @Test
    public void resetsAForgottenPasswordBySms() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login.findViewById(R.id.activity_login_tv_forget));
        ForgetPassword forget = next();
        // The account is given by user id, while the SMS code is read for the phone number the
        // backend ties to it.
        type(forget, R.id.activity_forget_password_et_number, "xiaoming");
        clickFor(forget.findViewById(R.id.activity_forget_password_btn_codes), "验证码已发送");
        // A second click on the send button still leaves exactly one SMS receiver registered.
        click(forget.findViewById(R.id.activity_forget_password_btn_codes));
        assertEquals(1, shadowOf(forget.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver instanceof ForgetPassword.SmsReceiver).count());
        type(forget, R.id.activity_forget_password_et_codes, Backend.smsCode("13800000001"));
        View submit = forget.findViewById(R.id.activity_forget_password_bt_submit);
        // Submitting with no new password is refused for its format.
        clickFor(submit, forget.getString(R.string.wrong_format_of_password));
        type(forget, R.id.activity_forget_password_et_password1, "new_pass1");
        type(forget, R.id.activity_forget_password_et_password2, "new_pass2");
        // Mismatched new passwords are refused and the confirmation field is emptied.
        clickFor(submit, forget.getString(R.string.the_two_passwords_do_not_match));
        assertEquals("", text(forget, R.id.activity_forget_password_et_password2));
        type(forget, R.id.activity_forget_password_et_password2, "new_pass1");
        clickFor(submit, forget.getString(R.string.reset_password_success));
        assertTrue(forget.isFinishing());

        // The login screen that opened the reset screen then signs in with the new password.
        type(login, R.id.activity_login_et_number, "xiaoming");
        type(login, R.id.activity_login_et_password, "new_pass1");
        click(login.findViewById(R.id.activity_login_bt_login));
        waitFor(login::isFinishing);
        assertEquals(10086, shadowOf(login).getResultCode());
    }
}
