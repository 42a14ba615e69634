/*
 * Robolectric tests of the news section. Each test builds Main and switches to the news tab,
 * either through newsTab or the same steps written inline, then reads the NewsFragment's pager
 * pages with page and titles. page tells the shown page from a neighbouring one by its
 * user-visible hint, and titles reads the bean titles from a list's adapter, leaving out footer
 * rows. News loads asynchronously, so every expected list is awaited with waitFor before it is
 * asserted. The tests cover the tab labels and items, an article opened from a list, rapid tab
 * switching, and the tab surviving a recreated activity.
 */
package com.syneria.qingyou.news;

import static com.syneria.qingyou.support.Ui.click;
import static com.syneria.qingyou.support.Ui.idle;
import static com.syneria.qingyou.support.Ui.pick;
import static com.syneria.qingyou.support.Ui.nextStarted;
import static com.syneria.qingyou.support.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.syneria.qingyou.Main;
import com.syneria.qingyou.NewsItemActivity;
import com.syneria.qingyou.R;
import com.syneria.qingyou.bean.News;
import com.syneria.qingyou.fragment.NewsFragment;
import com.syneria.qingyou.support.AppTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class NewsTest extends AppTest {

    @Test
    public void readsTheNewsOfEachCategory() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The news button is polled for before the click, because the main layout may not hold it
        // right after setup.
        waitFor(() -> main.findViewById(R.id.main_ll_news) != null);
        click(main.findViewById(R.id.main_ll_news));
        // The fragment is found by type among the activity's fragments; get() throws
        // NoSuchElementException if the click added none.
        NewsFragment news = (NewsFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof NewsFragment).findFirst().get();
        TabLayout tabs = news.getView().findViewById(R.id.tabs);
        List<String> names = new ArrayList<>();
        // Labels are collected in tab order, so the assertion also checks the order of the three
        // categories.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names.add(tabs.getTabAt(i).getText().toString());
        }
        assertEquals(Arrays.asList("热点", "本地", "韩流"), names);
        // The first category's five titles arrive asynchronously, so the condition is rechecked
        // until the shown page's adapter holds exactly these titles, in this order.
        waitFor(() -> titles(page(news, true)).equals(Arrays.asList("青岛国际啤酒节八月开幕", "地铁6号线开通运营", "五四广场灯光秀回归",
                "青岛发布高温预警", "崂山景区推出夜游")));
        ListView list = page(news, true);
        // The page beside the shown one is expected to have no rows yet.
        assertEquals(new ArrayList<String>(), titles(page(news, false)));
        // Row 0 has no digest view and row 1 has one, so rows are not all drawn from one layout.
        assertNull(list.getAdapter().getView(0, null, list).findViewById(R.id.digest));
        assertNotNull(list.getAdapter().getView(1, null, list).findViewById(R.id.digest));

        // The TabLayout's child 0 is its strip of tab views, and child 1 of that strip is the
        // second tab, so this taps it the way a user would.
        click(((ViewGroup) tabs.getChildAt(0)).getChildAt(1));
        waitFor(() -> titles(page(news, true)).equals(Arrays.asList("城阳韩国美食节开幕", "台东步行街改造完成", "李沧区新建三座公园", "市南区推出便民服务站")));
        ListView local = page(news, true);
        // Picking row 1 of the second category must start NewsItemActivity; the test builds that
        // activity from the recorded intent itself.
        pick(local, 1);
        Intent intent = nextStarted();
        assertEquals(NewsItemActivity.class.getName(), intent.getComponent().getClassName());
        NewsItemActivity article = Robolectric.buildActivity(NewsItemActivity.class, intent).setup().get();
        assertEquals("台东步行街改造完成", ((TextView) article.findViewById(R.id.title)).getText().toString());
        // The WebView shadow keeps the last URL loaded, which tells which page the article screen
        // asked for.
        assertEquals("https://api.example:6628/app/news/607.html", shadowOf((WebView) article.findViewById(R.id.web)).getLastLoadedUrl());
    }

    @Test
    public void tabsTappedInQuickSuccessionLoadEachPageOnceWithItsOwnNews() throws InterruptedException {
        NewsFragment news = newsTab(Robolectric.buildActivity(Main.class).setup().get());
        waitFor(() -> titles(page(news, true)).size() == 5);
        TabLayout tabs = news.getView().findViewById(R.id.tabs);
        // Tabs 1, 2 and 1 are selected back to back with no idling in between, so the page loads
        // overlap; the asserts below check that each page still ends with only its own items.
        for (int tab : new int[]{1, 2, 1}) {
            tabs.getTabAt(tab).select();
        }
        // idle(0) is called so that the selections are processed before the third page is looked
        // up.
        idle(0);
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
        // this finds the third category's page even though it is not the shown one.
        ListView third = news.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":2").getView().findViewById(R.id.lv_list);
        waitFor(() -> titles(third).size() >= 3);
        // The one-second sleep leaves room for any late or repeated load to land, so a list filled
        // twice or with another tab's items fails the checks that follow.
        Thread.sleep(1000);
        waitFor(() -> titles(page(news, true)).size() >= 4);
        // The assertion wants exactly four titles, not at least four, so a second load appending
        // to the list would fail here.
        assertEquals(Arrays.asList("城阳韩国美食节开幕", "台东步行街改造完成", "李沧区新建三座公园", "市南区推出便民服务站"), titles(page(news, true)));
        assertEquals(Arrays.asList("韩国乐队青岛演唱会", "韩剧取景地青岛游", "韩国料理烹饪课开课"), titles(third));
    }

    @Test
    public void theNewsTabComesBackWhenTheScreenIsMadeAgain() {
        ActivityController<Main> screen = Robolectric.buildActivity(Main.class).setup();
        waitFor(() -> titles(page(newsTab(screen.get()), true)).size() == 5);
        // recreate() destroys and rebuilds the activity. The pager's adapter is polled for because
        // it is set again only after that rebuild.
        screen.recreate();
        waitFor(() -> screen.get().vp.getAdapter() != null);
        NewsFragment news = newsTab(screen.get());
        waitFor(() -> titles(page(news, true)).size() == 5);
    }

    /** Main on the news tab. */
    private static NewsFragment newsTab(Main main) {
        waitFor(() -> main.findViewById(R.id.main_ll_news) != null);
        click(main.findViewById(R.id.main_ll_news));
        return (NewsFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof NewsFragment).findFirst().get();
    }

    /** The list of the page shown, or of the one beside it. */
    private static ListView page(NewsFragment news, boolean shown) {
        // Only child fragments that have a view are considered. The first match in fragment
        // manager order is returned, so when several pages are hidden, the one picked as the
        // neighbour depends on that order.
        for (Fragment page : news.getChildFragmentManager().getFragments()) {
            if (page.getUserVisibleHint() == shown && page.getView() != null) {
                return page.getView().findViewById(R.id.lv_list);
            }
        }
        // No match means the pager has not yet made a page in the asked state.
        throw new AssertionError("no such page");
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Footer rows are subtracted so that a loading footer is not read as an item. For example,
        // five items plus one footer give a count of 6, and the loop reads positions 0 to 4.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            titles.add(((News.NewsBean) list.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }
}
