/*
 * Robolectric tests for the splash screen, MainActivity. By default it hands over to Main, and to
 * the merchant dashboard when merchant mode and a saved login are stored. A version answer that
 * cannot be parsed is passed over. Version 9.9.9 brings an update offer whose text follows the
 * saved language. Accepting the offer downloads a package, which is deleted when it is not signed
 * as the app. Cancelling the download goes on to Main once. A saved login signs in again and
 * registers the push token with the backend.
 */
package com.syneria.qingyou;

import static com.syneria.qingyou.support.Ui.click;
import static com.syneria.qingyou.support.Ui.nextStarted;
import static com.syneria.qingyou.support.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.widget.ImageView;

import com.syneria.qingyou.base.Base;
import com.syneria.qingyou.support.AppTest;
import com.tencent.android.tpush.XGPushConfig;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

public class SplashTest extends AppTest {

    @Test
    public void handsOverToMain() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = nextStarted();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void merchantModeWithSavedLoginHandsOverToTheDashboard() {
        RuntimeEnvironment.getApplication().getSharedPreferences(Base.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean("login", true).putString("user_id", "laoli").putString("password", "abc123")
                .putBoolean("mode", true).commit();
        // The login answer is held back 4000 ms, so the hand-over to the dashboard is checked
        // while the sign-in is still pending.
        Backend.delay("login.php", 4000);
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = nextStarted();
        assertEquals(com.syneria.qingyou.business.MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void anUnreadableVersionAnswerGoesOnToTheApp() {
        Backend.answer("api.example/version.php", "<html>busy</html>");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Main.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void savedKoreanShowsTheKoreanGuideAndTexts() {
        prefs().edit().putString("language", "ko").commit();
        Backend.version("9.9.9");
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView guide = splash.findViewById(R.id.aa);
        // shownUrl returns "" until the picture has loaded, so the wait keeps polling until the
        // Korean guide image is shown.
        waitFor(() -> shownUrl(guide).startsWith("https://api.example:6628/app/img/guide_ko.png"));
        AlertDialog offer = offer();
        assertEquals("새 버전이 있습니다. 지금 업데이트하시겠습니까?", shadowOf(offer).getMessage());
        // Declining the update still goes on to Main.
        click(offer.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(Main.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void upgradeDeletesAPackageThatIsNotTheAppsSigned() {
        Backend.version("9.9.9");
        // The backend serves the build's resource archive as the update, a file not signed as the
        // app, so the package check must reject it.
        System.setProperty("backend.update", new File("target/resources.ap_").getAbsolutePath());
        try {
            MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
            AlertDialog offer = offer();
            assertEquals("发现新版本，是否立即更新？", shadowOf(offer).getMessage());
            click(offer.getButton(AlertDialog.BUTTON_POSITIVE));
            waitFor(() -> splash.getString(R.string.load_erro).equals(ShadowToast.getTextOfLatestToast()));
            // The progress dialog reached 100, so the whole file was downloaded before it was
            // rejected and deleted.
            assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
            assertFalse(new File(Environment.getExternalStorageDirectory(), "update_qingplay/QingPlay.apk").exists());
            assertEquals(Main.class.getName(), nextStarted().getComponent().getClassName());
        } finally {
            // System properties are global to the JVM; clearing this one keeps later tests on the
            // normal update.
            System.clearProperty("backend.update");
        }
    }

    @Test
    public void cancellingTheDownloadGoesOnToTheAppOnce() throws InterruptedException {
        Backend.version("9.9.9");
        System.setProperty("backend.update", new File("target/resources.ap_").getAbsolutePath());
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            click(offer().getButton(AlertDialog.BUTTON_POSITIVE));
            click(((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(ProgressDialog.BUTTON_NEGATIVE));
            assertEquals(Main.class.getName(), nextStarted().getComponent().getClassName());
            // After waiting a second, no further activity may have started, which shows the
            // cancelled download does not start Main a second time.
            Thread.sleep(1000);
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            System.clearProperty("backend.update");
        }
    }

    @Test
    public void savedLoginSignsInAgainAndSendsThePushToken() {
        prefs().edit().putBoolean("login", true).putString("user_id", "xiaoming").putString("password", "abc123").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Main.class.getName(), nextStarted().getComponent().getClassName());
        Base base = (Base) RuntimeEnvironment.getApplication();
        assertNotNull(base.user);
        // The device's push token must equal what the backend stored for xiaoming. waitFor polls
        // because the sign-in and the token upload finish in the background.
        waitFor(() -> XGPushConfig.getToken(base).equals(Backend.pushToken("xiaoming")));
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Base.PREFERENCES, Context.MODE_PRIVATE);
    }

    private static AlertDialog offer() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The address of the picture xUtils put into the view ("" while it loads). */
    private static String shownUrl(ImageView view) {
        Drawable d = view.getDrawable();
        try {
            // When the drawable is null or has no getMemCacheKey, the catch returns "" and the
            // caller keeps waiting.
            Method key = d.getClass().getMethod("getMemCacheKey");
            key.setAccessible(true);
            return String.valueOf(key.invoke(d));
        } catch (ReflectiveOperationException | NullPointerException loading) {
            return "";
        }
    }
}
