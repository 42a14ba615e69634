package com.syneria.qingyou.business;

import static com.syneria.qingyou.support.Ui.click;
import static com.syneria.qingyou.support.Ui.nextStarted;
import static com.syneria.qingyou.support.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import com.syneria.qingyou.R;
import com.syneria.qingyou.support.AppTest;
import com.syneria.qingyou.tool.ImageEditActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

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

    /** Answers the image editor that the screen has just opened with a picture. */
    static void pickImage(Activity screen) throws IOException {
        Intent editor = nextStarted();
        assertEquals(ImageEditActivity.class.getName(), editor.getComponent().getClassName());
        File png = File.createTempFile("picked", ".png");
        ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(screen).receiveResult(editor, 1, new Intent().putExtra("image", png.getPath()));
    }

    /** What the backend answers to a GET of /app/v3/<path>. */
    static JsonObject api(String path) {
        return api("v3/" + path, null);
    }

    /** The list's row at the position, scrolled into view. */
    static View row(ListView list, int position) {
        list.setSelection(position);
        waitFor(() -> !list.isLayoutRequested());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The text in the row, or "" while the row is not there (or a reload shows the footer in its place). */
    static String text(View row, int id) {
        return row == null || row.findViewById(id) == null ? "" : ((TextView) row.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void waitToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
