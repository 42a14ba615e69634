/*
 * Robolectric tests for Main. Starting it stores a category config in shared preferences and asks
 * for location permission; clicking switches tabs, and Main quits on a second back press. With the
 * backend down, Main falls back to the config cached in preferences, and when none is cached, to
 * the bundled asset. An answer that is not JSON is not stored. Each test starts Main through
 * start(), which waits for the category grid.
 */
package com.syneria.qingyou;

import static com.syneria.qingyou.support.Ui.click;
import static com.syneria.qingyou.support.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.syneria.qingyou.base.Base;
import com.syneria.qingyou.bean.CategoryConfig;
import com.syneria.qingyou.support.AppTest;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

public class MainTest extends AppTest {

    @Test
    public void loadsTheConfigAsksPermissionsSwitchesTabsAndQuitsOnTheSecondBack() {
        Main main = start();
        assertTrue(prefs().getString("category_config", "").contains("\"categories_1\""));
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        int[][] tabs = {{R.id.main_ll_business, R.id.main_tv_business}, {R.id.main_ll_news, R.id.main_tv_news},
                {R.id.main_ll_video, R.id.main_tv_video}, {R.id.main_ll_me, R.id.main_tv_me}, {R.id.main_ll_index, R.id.main_tv_index}};
        for (int i = 0; i < tabs.length; i++) {
            click(main.findViewById(tabs[i][0]));
            // Tabs are listed starting from business, so clicking tabs[i] lands on page i+1 and
            // the index tab, listed last, wraps to page 0: i = 4 gives (4+1)%5 = 0.
            assertEquals((i + 1) % 5, main.vp.getCurrentItem());
            for (int[] tab : tabs) {
                // Only the clicked tab's label may have the selected colour. tab == tabs[i]
                // compares array identity, which works because both come from the same array.
                assertEquals(Color.parseColor(tab == tabs[i] ? "#3a88c8" : "#898988"), ((TextView) main.findViewById(tab[1])).getCurrentTextColor());
            }
        }
        // The first back press shows the press-again toast and keeps Main open; the second, right
        // after it, finishes it.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.press_again_to_quit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void unreachableBackendFallsBackToTheCachedConfigThenToTheAsset() throws IOException {
        Base base = (Base) RuntimeEnvironment.getApplication();
        CategoryConfig cached = base.categoryConfig;
        // Keeps only the first category of the first group, so this cached config shows one label
        // in tv00 and leaves the cell l01 invisible.
        cached.getCategories_1().subList(1, cached.getCategories_1().size()).clear();
        prefs().edit().putString("category_config", new Gson().toJson(cached)).commit();
        Backend.down(true);
        Main main = start();
        assertEquals("美食", ((TextView) main.findViewById(R.id.tv00)).getText().toString());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.l01).getVisibility());
        main.finish();

        // With preferences cleared and the backend still down, only the bundled asset is left, and
        // its exact text must end up stored.
        prefs().edit().clear().commit();
        main = start();
        try (InputStream in = base.getAssets().open("category_config.json")) {
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8), prefs().getString("category_config", ""));
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.l01).getVisibility());
    }

    @Test
    public void anUnreadableConfigIsNotKept() {
        // The answer is HTML and cannot be parsed; the stored value must still hold categories,
        // and l01 must show.
        Backend.answer("api.server.example/category.php", "<html>busy</html>");
        Main main = start();
        assertTrue(prefs().getString("category_config", "").contains("\"categories_1\""));
        assertEquals(View.VISIBLE, main.findViewById(R.id.l01).getVisibility());
    }

    private static Main start() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // setup() returns before the config arrives; waiting here keeps later lookups from meeting
        // a grid that is not yet built.
        waitFor(() -> main.findViewById(R.id.tv00) != null);
        return main;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Base.PREFERENCES, Context.MODE_PRIVATE);
    }
}
