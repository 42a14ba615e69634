/*
 * Drives the app's Main activity under Robolectric to check the video tab's filters, its list
 * during an unanswered reload, and the home tab's latest video. Each test opens Main, finds the
 * root view of a tab by its fragment class, waits until the list or title holds the expected data,
 * and then asserts on titles read from the list adapter. Filter choices go through choose, which
 * opens a filter menu, picks a row and expects the menu to close. A tapped video must produce a
 * started intent that builds a VideoActivity showing the expected title and playing the expected
 * URL.
 */
package com.syneria.qingyou.video;

import static com.syneria.qingyou.support.Ui.click;
import static com.syneria.qingyou.support.Ui.pick;
import static com.syneria.qingyou.support.Ui.nextStarted;
import static com.syneria.qingyou.support.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.syneria.qingyou.Main;
import com.syneria.qingyou.R;
import com.syneria.qingyou.VideoActivity;
import com.syneria.qingyou.bean.Video;
import com.syneria.qingyou.fragment.IndexFragment;
import com.syneria.qingyou.fragment.VideoFragment;
import com.syneria.qingyou.support.AppTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

import backend.Backend;

public class VideoTest extends AppTest {

    @Test
    public void filtersVideosAndPlaysOne() {
        Main main = main();
        click(main.findViewById(R.id.main_ll_video));
        View tab = tab(main, VideoFragment.class);
        ListView list = tab.findViewById(R.id.lv_list);
        // Once all four titles are listed in the default order, the load-more footer must show the
        // no_more_the string.
        waitFor(() -> titles(list).equals(Arrays.asList("城阳韩餐一条街探店", "中山路老字号美食", "台东夜市小吃", "鲅鱼水饺制作全过程")));
        assertEquals(main.getString(R.string.no_more_the), ((TextView) tab.findViewById(R.id.pull_to_refresh_loadmore_text)).getText().toString());

        // Row 1 of the ll2 filter is the 人气最高 sort, which reorders the same four titles.
        choose(tab, R.id.ll2, 1);
        assertEquals("人气最高", ((TextView) tab.findViewById(R.id.business_sp_sort)).getText().toString());
        waitFor(() -> titles(list).equals(Arrays.asList("台东夜市小吃", "城阳韩餐一条街探店", "中山路老字号美食", "鲅鱼水饺制作全过程")));
        // Row 2 of the ll3 filter picks 市南区, which narrows the list to a single title.
        choose(tab, R.id.ll3, 2);
        assertEquals("市南区", ((TextView) tab.findViewById(R.id.business_sp_position)).getText().toString());
        waitFor(() -> titles(list).equals(Arrays.asList("中山路老字号美食")));
        // Row 1 of the ll1 filter picks 旅游 and gives two titles that were not in the earlier list.
        choose(tab, R.id.ll1, 1);
        assertEquals("旅游", ((TextView) tab.findViewById(R.id.business_sp_classification)).getText().toString());
        waitFor(() -> titles(list).equals(Arrays.asList("八大关的四季", "栈桥日落")));
        // Picking the same sort again must keep these two titles in the same order.
        choose(tab, R.id.ll2, 1);
        assertEquals("人气最高", ((TextView) tab.findViewById(R.id.business_sp_sort)).getText().toString());
        waitFor(() -> titles(list).equals(Arrays.asList("八大关的四季", "栈桥日落")));

        // getView builds a fresh row for position 1, which is 栈桥日落, and a tap on its ll child must
        // start the player.
        click(list.getAdapter().getView(1, null, list).findViewById(R.id.ll));
        assertPlays(nextStarted(), "栈桥日落", "https://api.example:6628/app/video/707.mp4");
    }

    @Test
    public void theListScrollsWhileAReloadIsUnanswered() {
        Main main = main();
        click(main.findViewById(R.id.main_ll_video));
        View tab = tab(main, VideoFragment.class);
        ListView list = tab.findViewById(R.id.lv_list);
        // Waits for the first full load of four titles before Backend.down(true) is called, so
        // only the reload that the sort choice starts is affected.
        waitFor(() -> titles(list).size() == 4);
        Backend.down(true);
        choose(tab, R.id.ll2, 1);
        // getCount includes footer views, so a count of 1 means the four loaded rows are gone and
        // the list can still be scrolled by a whole height while the reload is pending.
        list.scrollListBy(list.getHeight());
        assertEquals(1, list.getCount());
    }

    @Test
    public void theHomeTabsLatestVideoPlays() {
        Main main = main();
        View home = tab(main, IndexFragment.class);
        // Waits until the home tab's first video slot shows its title before tapping that slot.
        waitFor(() -> "啤酒节现场".equals(((TextView) home.findViewById(R.id.video_title1)).getText().toString()));
        click(home.findViewById(R.id.video_ll1));
        assertPlays(nextStarted(), "啤酒节现场", "https://api.example:6628/app/video/709.mp4");
    }

    private static Main main() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Tests go on only once both the video tab button and a list view are in Main's view tree.
        waitFor(() -> main.findViewById(R.id.main_ll_video) != null && main.findViewById(R.id.lv_list) != null);
        return main;
    }

    private static View tab(Main main, Class<? extends Fragment> type) {
        // The first support fragment of the given class supplies the view, and if no such fragment
        // exists the test fails with an AssertionError.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError(type + " missing");
    }

    /** Opens a filter's menu and picks a row. */
    private static void choose(View tab, int filter, int row) {
        click(tab.findViewById(filter));
        ListView menu = tab.findViewById(R.id.double_menu_title);
        pick(menu, row);
        // A hidden double_menu_ll confirms that picking a row also closes the filter menu.
        assertEquals(View.GONE, tab.findViewById(R.id.double_menu_ll).getVisibility());
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // The adapter's count includes footer views, so they are subtracted, and each remaining
        // item is read as a Video.VideoBean.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            titles.add(((Video.VideoBean) list.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    private static void assertPlays(Intent intent, String title, String url) {
        // The intent must target VideoActivity, and the same intent then launches the player so
        // that its extras supply the title and the URL.
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        assertEquals(title, ((TextView) player.findViewById(R.id.title)).getText().toString());
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video));
        assertEquals(url, video.getVideoURIString());
        // START shows that playback was actually started, not only that a video URI was set.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }
}
