/*
 * Shared helpers for the Me tab tests: building Main on its Me tab, turning the intent the app
 * started last into a live activity, handing a finished activity's result back to its caller,
 * standing in for the image editor, and reading and setting views and preferences. Tests chain
 * them in order: click a view, call next to build what it started, act on that screen, then call
 * back with the caller and the finished screen. Robolectric only records start requests and
 * results in shadows, so these helpers move them between activities by hand.
 */
package com.syneria.qingyou.me;

import static com.syneria.qingyou.support.Ui.click;
import static com.syneria.qingyou.support.Ui.nextStarted;
import static com.syneria.qingyou.support.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.syneria.qingyou.Main;
import com.syneria.qingyou.R;
import com.syneria.qingyou.base.Base;
import com.syneria.qingyou.support.AppTest;
import com.syneria.qingyou.tool.ImageEditActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The Me tab's tests: screens reached from it and handed back to their callers.
 */
abstract class MeBase extends AppTest {

    static Main meTab() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Waits for the pager adapter so the tab click lands on a built pager, and drops
        // activities started during setup so next sees only what the test's clicks start.
        waitFor(() -> main.vp.getAdapter() != null);
        shadowOf(main).clearNextStartedActivities();
        click(main.findViewById(R.id.main_ll_me));
        return main;
    }

    /** The activity the app started next, created as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next() {
        Intent intent = nextStarted();
        try {
            // Missing classes surface as an AssertionError, so the test fails instead of throwing
            // a checked exception.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The cast to T is unchecked; a wrong type shows up as a ClassCastException at the
            // caller's assignment.
            return (T) Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The finished screen's result, handed back to the screen that started it. */
    static void back(Activity caller, Activity done) {
        // The finished screen's own start intent is passed so the caller can match the result to
        // the request it made.
        assertTrue(done.isFinishing());
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /** Clicks a picture slot and hands back what the image editor returns: a 300 x 200 JPEG. */
    static void pickPicture(Activity a, int id) throws IOException {
        click(a.findViewById(id));
        Intent edit = shadowOf(a).getNextStartedActivity();
        // The click must have started the image editor before a result is faked.
        assertEquals(ImageEditActivity.class.getName(), edit.getComponent().getClassName());
        // Naming the file after the view id keeps each slot's picture separate when several are
        // picked on one screen.
        File picture = new File(a.getCacheDir(), id + ".jpg");
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        // Answers with result code 1 and the picture path under the extra "image".
        shadowOf(a).receiveResult(edit, 1, new Intent().putExtra("image", picture.getPath()));
    }

    static SharedPreferences prefs() {
        // Opens the same preferences file the app uses, named by Base.PREFERENCES.
        return RuntimeEnvironment.getApplication().getSharedPreferences(Base.PREFERENCES, Context.MODE_PRIVATE);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, with no key events.
     */
    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Clicks and waits for the toast the app shows in answer. */
    static void clickFor(View v, String toast) {
        // Clearing earlier toasts keeps a previous toast with the same text from ending the wait.
        ShadowToast.reset();
        click(v);
        try {
            waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        } catch (AssertionError e) {
            // When the wait gives up, this assert reports the expected text against the toast
            // actually shown.
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
    }
}
