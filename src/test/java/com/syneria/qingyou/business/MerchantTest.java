package com.syneria.qingyou.business;

import static com.syneria.qingyou.support.Ui.click;
import static com.syneria.qingyou.support.Ui.nextStarted;
import static com.syneria.qingyou.support.Ui.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.syneria.qingyou.R;
import com.syneria.qingyou.support.AppTest;

import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The merchant laoli's screens, reached from the dashboard.
 */
abstract class MerchantTest extends AppTest {

    /** The dashboard of laoli, signed in, once it shows the shop. */
    static MainActivity dashboard() throws IOException {
        signIn("laoli", "abc123");
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> text(dashboard, R.id.name).length() > 0);
        return dashboard;
    }

    /** The screen of the given type that the app starts next. */
    static <T extends Activity> T next(Class<T> type) {
        Intent intent = nextStarted();
        while (!intent.getComponent().getClassName().equals(type.getName())) {
            intent = nextStarted();
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Clicks the view and returns the screen the click starts. */
    static <T extends Activity> T open(View view, Class<T> type) {
        click(view);
        return next(type);
    }

    /** Hands the result of the finished screen back to the screen that started it. */
    static void returnTo(Activity from, Activity to) {
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void waitToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
