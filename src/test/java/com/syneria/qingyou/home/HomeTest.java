/*
 * Exercises the home tab of Main under Robolectric. It covers the feed's sections, the paging of
 * its shop list when the scroll view is pulled, the located-district offer and the spinner that
 * filter the feed, and the taps that open shops, notices, banners and search. home builds Main and
 * waits for the first ten shops; pull fakes a drag gesture; offered reads the latest alert dialog;
 * prefs reads the shared preferences that store the chosen district. Screens opened by taps are
 * built from the intent that nextStarted returns.
 */
package com.syneria.qingyou.home;

import static com.syneria.qingyou.support.Ui.click;
import static com.syneria.qingyou.support.Ui.idle;
import static com.syneria.qingyou.support.Ui.nextStarted;
import static com.syneria.qingyou.support.Ui.pick;
import static com.syneria.qingyou.support.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syneria.qingyou.BannerActivity;
import com.syneria.qingyou.Main;
import com.syneria.qingyou.NoticeActivity;
import com.syneria.qingyou.R;
import com.syneria.qingyou.Search;
import com.syneria.qingyou.StoreActivity;
import com.syneria.qingyou.base.Base;
import com.syneria.qingyou.bean.Business;
import com.syneria.qingyou.support.AppTest;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTest {

    @Test
    public void feedShowsEverySectionAndPagesTheShopList() throws ReflectiveOperationException {
        Main main = home();
        assertEquals(View.VISIBLE, main.findViewById(R.id.banner3).getVisibility());
        assertTrue(texts(main.findViewById(R.id.vp_category)).contains("招聘求职"));
        assertEquals("美食", text(main, R.id.tv00));
        waitFor(() -> texts(main.findViewById(R.id.viewpager)).contains("青岛国际啤酒节八月开幕"));
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        waitFor(() -> texts(main.findViewById(R.id.viewpager)).contains("韩国乐队青岛演唱会"));
        waitFor(() -> "啤酒节现场".equals(text(main, R.id.video_title1)));
        assertEquals("城阳韩餐一条街探店", text(main, R.id.video_title2));
        ListView lv = main.findViewById(R.id.index_lv);
        // Lets the list lay out, so that getChildCount counts its visible rows.
        idle(100);
        assertEquals(10, lv.getChildCount());
        for (int n : new int[]{20, 25}) {
            pull(main, -1);
            waitFor(() -> lv.getCount() == n);
        }
        pull(main, -1);
        waitFor(() -> main.getString(R.string.no_more_the).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(25, lv.getCount());
        // Records the listener count before the refresh. The same count afterward shows that
        // reloading does not add another page listener to the news pager.
        int listeners = pageListeners(main);
        pull(main, 1);
        waitFor(() -> lv.getCount() == 10);
        assertEquals(listeners, pageListeners(main));
    }

    @Test
    public void theLocatedDistrictOrTheSpinnersChoiceFiltersTheFeed() {
        Main main = home();
        waitFor(() -> offered(main));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("定位到您在市南区，是否切换？", shadowOf(offer).getMessage());
        click(offer.getButton(AlertDialog.BUTTON_POSITIVE));
        ListView lv = main.findViewById(R.id.index_lv);
        waitFor(() -> lv.getCount() == 7);
        assertEquals("shinan", prefs().getString("location", ""));
        ((Spinner) main.findViewById(R.id.index_sp_location)).setSelection(4);
        waitFor(() -> lv.getCount() == 5);
        assertEquals("laoshan", prefs().getString("location", ""));
        assertEquals("崂山区", ((TextView) ((Spinner) main.findViewById(R.id.index_sp_location)).getSelectedView()).getText().toString());
    }

    @Test
    public void noDistrictOfferOutsideQingdaoOrInTheSavedDistrict() {
        Base base = (Base) RuntimeEnvironment.getApplication();
        System.setProperty("amap.city", "北京市");
        try {
            ActivityController<Main> first = Robolectric.buildActivity(Main.class).setup();
            waitFor(() -> base.latitude != 0);
            idle(100);
            assertFalse(offered(first.get()));
            first.pause().stop().destroy();
        } finally {
            System.clearProperty("amap.city");
        }
        // The preferences are cleared, then shinan is saved. Resetting latitude to 0 lets the wait
        // detect a fresh position for the new Main.
        prefs().edit().clear().putString("location", "shinan").commit();
        base.latitude = 0;
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        waitFor(() -> base.latitude != 0 && main.findViewById(R.id.index_lv) != null && ((ListView) main.findViewById(R.id.index_lv)).getCount() == 7);
        assertEquals("市南区", ((TextView) ((Spinner) main.findViewById(R.id.index_sp_location)).getSelectedView()).getText().toString());
        assertFalse(offered(main));
    }

    @Test
    public void aCategoryIconOpensTheShopsTabFiltered() {
        Main main = home();
        click(main.findViewById(R.id.l02));
        assertEquals(1, main.vp.getCurrentItem());
        assertEquals("丽人", text(main, R.id.business_sp_classification));
        ListView shops = main.findViewById(R.id.business_lv_list);
        waitFor(() -> texts(shops).contains("剪艺造型"));
        for (int i = 0; i < shops.getCount(); i++) {
            Object row = shops.getItemAtPosition(i);
            assertTrue(row == null || "liren".equals(((Business.DealsBean) row).getCategory()));
        }
        assertEquals(3, shops.getCount() - shops.getFooterViewsCount());
    }

    @Test
    public void aShopInTheFeedOpensItsStorePage() {
        Main main = home();
        ListView lv = main.findViewById(R.id.index_lv);
        Business.DealsBean shop = (Business.DealsBean) lv.getItemAtPosition(3);
        pick(lv, 3);
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, nextStarted()).setup().get();
        assertEquals(shop.getTitle(), text(store, R.id.activity_store_tv_title));
    }

    @Test
    public void noticesNeedALoginAndListTheUsersNotices() throws IOException {
        Main main = home();
        click(main.findViewById(R.id.index_message));
        assertEquals(main.getString(R.string.no_login), ShadowToast.getTextOfLatestToast());
        // String.valueOf turns a null intent into "null", so this check holds both when nothing
        // started and when another screen did.
        assertFalse(String.valueOf(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).contains("Notice"));
        signIn("xiaoming", "abc123");
        click(main.findViewById(R.id.index_message));
        NoticeActivity notices = Robolectric.buildActivity(NoticeActivity.class, nextStarted()).setup().get();
        ListView list = notices.findViewById(R.id.list);
        waitFor(() -> texts(list).contains("积分到账"));
        assertTrue(texts(list).contains("欢迎使用青游"));
        assertFalse(texts(list).contains("店铺审核通过"));
    }

    @Test
    public void aBannerOpensItsPage() {
        Main main = home();
        waitFor(() -> main.findViewById(R.id.banner2).getVisibility() == View.VISIBLE);
        click(main.findViewById(R.id.banner2));
        BannerActivity page = Robolectric.buildActivity(BannerActivity.class, nextStarted()).setup().get();
        assertEquals("https://api.example:6628/app/banner/2.html", shadowOf((WebView) page.findViewById(R.id.web)).getLastLoadedUrl());
        click(first(main.findViewById(R.id.banner1)));
        assertEquals("https://api.example:6628/app/banner/1.html", nextStarted().getStringExtra("url"));
    }

    @Test
    public void theSearchBoxOpensSearch() {
        Main main = home();
        click(main.findViewById(R.id.index_search));
        Intent next = nextStarted();
        assertEquals(Search.class.getName(), next.getComponent().getClassName());
        assertEquals("quancheng", next.getStringExtra("location"));
        assertFalse(Robolectric.buildActivity(Search.class, next).setup().get().isFinishing());
    }

    private static Main home() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Main's feed list may be null at first, so the wait checks that it exists and then that
        // it holds ten shops.
        waitFor(() -> main.findViewById(R.id.index_lv) != null && ((ListView) main.findViewById(R.id.index_lv)).getCount() == 10);
        return main;
    }

    /** Scrolls the home to its top (down = 1) or bottom (-1), and pulls it that way. */
    private static void pull(Main main, int down) {
        // Starts at half the pull view's height and moves 30 px every 10 ms over ten moves, then
        // releases 300 px away. With down = -1 the finger goes up from the bottom, and with 1 it
        // goes down from the top.
        idle(100);
        ScrollView sv = main.findViewById(R.id.sv);
        // Scrolls to 0 for the top, or to the full content height for the bottom, so the gesture
        // starts at the matching edge.
        sv.scrollTo(0, down > 0 ? 0 : sv.getChildAt(0).getHeight());
        View ptr = main.findViewById(R.id.index_pv_main);
        long t = SystemClock.uptimeMillis();
        float y = ptr.getHeight() / 2f;
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        for (int i = 1; i <= 10; i++) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, y + down * i * 30, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 50, y + down * 300, 0));
        // Lets the work started by the release run before the caller waits.
        idle(0);
    }

    /** How many listeners hear the news pager of the home change pages. */
    private static int pageListeners(Main main) throws ReflectiveOperationException {
        // Reads the support ViewPager's private listener list by reflection, so the count depends
        // on that field keeping its name.
        Field listeners = ViewPager.class.getDeclaredField("mOnPageChangeListeners");
        listeners.setAccessible(true);
        return ((List<?>) listeners.get(main.findViewById(R.id.viewpager))).size();
    }

    private static boolean offered(Main main) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf keeps a null dialog title from failing the comparison.
        return dialog != null && main.getString(R.string.change_city).equals(String.valueOf(shadowOf(dialog).getTitle()));
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Base.PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Walks the tree depth first and collects the text of every TextView, including TextViews
     * nested inside other TextViews' groups.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /**
     * Returns the first ImageView found depth first, or null when there is none. Every view that
     * is not an ImageView must be a ViewGroup, because of the cast.
     */
    private static View first(View view) {
        for (int i = 0; !(view instanceof ImageView) && i < ((ViewGroup) view).getChildCount(); i++) {
            View image = first(((ViewGroup) view).getChildAt(i));
            if (image != null) {
                return image;
            }
        }
        return view instanceof ImageView ? view : null;
    }
}
