/*
 * Tests the shops tab of Main: the first page with its badges, stars and distances, paging by
 * pulling up, and the category, sort and district menus with their labels. It also covers opening
 * a shop, the nearby screen for the chosen district, a category whose subcategory list was
 * emptied, scrolling while a reload goes unanswered, and the route screen. shopsTab builds Main,
 * switches to the tab and returns the BusinessFragment's view. pullUp scrolls to the end and feeds
 * a touch drag to the refresh layout. Rows' helpers read row texts while skipping footers, and
 * badges, star and labels turn the rest of a row or tab into values to compare.
 */
package com.syneria.qingyou.shops;

import static com.syneria.qingyou.support.Ui.pick;
import static com.syneria.qingyou.shops.Rows.row;
import static com.syneria.qingyou.shops.Rows.text;
import static com.syneria.qingyou.shops.Rows.texts;
import static com.syneria.qingyou.support.Ui.click;
import static com.syneria.qingyou.support.Ui.idle;
import static com.syneria.qingyou.support.Ui.nextStarted;
import static com.syneria.qingyou.support.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.syneria.qingyou.Main;
import com.syneria.qingyou.NearbyActivity;
import com.syneria.qingyou.R;
import com.syneria.qingyou.RoutePlanActivity;
import com.syneria.qingyou.StoreActivity;
import com.syneria.qingyou.base.Base;
import com.syneria.qingyou.bean.Business;
import com.syneria.qingyou.fragment.BusinessFragment;
import com.syneria.qingyou.support.AppTest;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

public class ShopsTest extends AppTest {

    @Test
    public void shopsTabFiltersSortsPagesAndOpensAShop() {
        View tab = shopsTab();
        ListView lv = tab.findViewById(R.id.business_lv_list);
        waitFor(() -> texts(lv, R.id.index_tv_adapter_title).size() == 10);
        View first = row(lv, 0);
        assertEquals("海信广场汉堡", text(first, R.id.index_tv_adapter_title));
        assertEquals("1.5km", text(first, R.id.index_tv_adapter_distance));
        assertEquals("市南区澳门路117号", text(first, R.id.index_tv_adapter_location));
        // The badges read in the order status, reservation, order, pay, so only this first shop's
        // order badge is shown.
        assertEquals("gone gone shown gone", badges(first));
        assertEquals(R.drawable.star_full, star(first, R.id.index_iv_adapter_star4));
        // The fourth star is drawn full and the fifth empty; star compares the resource each
        // drawable was created from.
        assertEquals(R.drawable.star_empty, star(first, R.id.index_iv_adapter_star5));
        assertEquals("美食 默认排序 全城", labels(tab));

        pullUp(tab.findViewById(R.id.business_rl), lv);
        // The first page holds 10 shops, and the pull brings the last 2, making 12; the footer
        // then reads no_more_the.
        waitFor(() -> texts(lv, R.id.index_tv_adapter_title).size() == 12);
        assertEquals("春川炸鸡", text(row(lv, 10), R.id.index_tv_adapter_title));
        assertEquals("shown gone gone gone", badges(row(lv, 10)));
        assertEquals(tab.getContext().getString(R.string.no_more_the), text(tab, R.id.pull_to_refresh_loadmore_text));
        // With 12 rows at positions 0 to 11, position 12 is the footer, and picking it shows the
        // no_more toast.
        pick(lv, 12);
        assertEquals(tab.getContext().getString(R.string.no_more), ShadowToast.getTextOfLatestToast());

        click(tab.findViewById(R.id.menu));
        pick(tab.findViewById(R.id.double_menu_title), 0);
        pick(tab.findViewById(R.id.double_menu_main), 0);
        // The first category and its first subcategory leave five shops.
        waitFor(() -> texts(lv, R.id.index_tv_adapter_title).size() == 5);
        click(tab.findViewById(R.id.business_ll_sp_sort));
        pick(tab.findViewById(R.id.menu_title), 3);
        // Sort option 3 reorders the five shops; the label afterwards names it as highest rated.
        waitFor(() -> texts(lv, R.id.index_tv_adapter_title).equals(Arrays.asList("黄岛鲅鱼水饺", "老船长海鲜饺子", "崂山农家宴", "即墨老酒馆", "台东排骨米饭")));
        click(tab.findViewById(R.id.business_ll_sp_positiom));
        pick(tab.findViewById(R.id.menu_title), 2);
        // District option 2 narrows the list to a single shop, and all three labels reflect the
        // choices.
        waitFor(() -> texts(lv, R.id.index_tv_adapter_title).equals(Arrays.asList("老船长海鲜饺子")));
        assertEquals("美食 评分最高 市南区", labels(tab));

        pick(lv, 0);
        Intent store = nextStarted();
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        // The shop reaches StoreActivity as a Parcelable under "data"; the one left here has
        // deal_id 6.
        assertEquals("6", store.<Business.DealsBean>getParcelableExtra("data").getDeal_id());
    }

    @Test
    public void nearbyShowsTheDistrictsShopsNearestFirst() {
        View tab = shopsTab();
        click(tab.findViewById(R.id.business_ll_sp_positiom));
        pick(tab.findViewById(R.id.menu_title), 2);
        click(tab.getRootView().findViewById(R.id.main_ll_index));
        click(tab.getRootView().findViewById(R.id.main_ll_business));
        click(tab.findViewById(R.id.search));
        Intent intent = nextStarted();
        // The district chosen before switching tabs away and back is still passed to the nearby
        // screen as "shinan".
        assertEquals("shinan", intent.getStringExtra("location"));

        NearbyActivity nearby = Robolectric.buildActivity(NearbyActivity.class, intent).setup().get();
        ListView lv = nearby.findViewById(R.id.lv);
        waitFor(() -> texts(lv, R.id.index_tv_adapter_title).size() == 7);
        assertEquals(Arrays.asList("明洞拌饭", "雪肌美容", "海信广场汉堡", "韩语培训学校", "青大快餐", "海景花园酒店", "老船长海鲜饺子"),
                texts(lv, R.id.index_tv_adapter_title));
        // Under 1000 m the distance is shown in metres, and above that in km with one decimal, for
        // example 495m but 1.5km.
        assertEquals(Arrays.asList("100m", "495m", "1.5km", "1.6km", "2.9km", "3.1km", "6.0km"), texts(lv, R.id.index_tv_adapter_distance));

        pick(lv, 1);
        Intent store = nextStarted();
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        // The second nearby row opens the shop with deal_id 17.
        assertEquals("17", store.<Business.DealsBean>getParcelableExtra("data").getDeal_id());
    }

    @Test
    public void aCategoryWithoutSubcategoriesDropsTheSubcategoryPickedBefore() {
        View tab = shopsTab();
        ListView lv = tab.findViewById(R.id.business_lv_list);
        waitFor(() -> texts(lv, R.id.index_tv_adapter_title).size() == 10);
        click(tab.findViewById(R.id.menu));
        pick(tab.findViewById(R.id.double_menu_title), 0);
        pick(tab.findViewById(R.id.double_menu_main), 0);
        waitFor(() -> texts(lv, R.id.index_tv_adapter_title).size() == 5);
        ((Base) RuntimeEnvironment.getApplication()).categoryConfig.getCategories_1().get(1).getSubcategories().clear();
        click(tab.findViewById(R.id.menu));
        pick(tab.findViewById(R.id.double_menu_title), 1);
        waitFor(() -> texts(lv, R.id.index_tv_adapter_title).size() == 3);
    }

    @Test
    public void theListScrollsWhileAReloadIsUnanswered() {
        View tab = shopsTab();
        ListView lv = tab.findViewById(R.id.business_lv_list);
        waitFor(() -> texts(lv, R.id.index_tv_adapter_title).size() == 10);
        Backend.down(true);
        click(tab.findViewById(R.id.business_ll_sp_sort));
        pick(tab.findViewById(R.id.menu_title), 3);
        lv.scrollListBy(lv.getHeight());
        // While the sort reload is unanswered, the list has been emptied down to one item, its
        // footer, and scrolling by a full height must not fail.
        assertEquals(1, lv.getCount());
    }

    @Test
    public void routeGoesFromTheUserToTheShop() {
        ListView lv = shopsTab().findViewById(R.id.business_lv_list);
        waitFor(() -> texts(lv, R.id.index_tv_adapter_title).size() == 10);
        pick(lv, 6);
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, nextStarted()).setup().get();
        click(store.findViewById(R.id.store_tab_business_ll_route));
        Intent intent = nextStarted();
        assertEquals(RoutePlanActivity.class.getName(), intent.getComponent().getClassName());
        RoutePlanActivity route = Robolectric.buildActivity(RoutePlanActivity.class, intent).setup().get();
        // The route screen fills in the taxi estimate only after it loads, so the test waits for
        // non-empty text before comparing.
        waitFor(() -> text(route.getWindow().getDecorView(), R.id.activity_route_plan_tv_dache).length() > 0);
        assertEquals("打车约56元", text(route.getWindow().getDecorView(), R.id.activity_route_plan_tv_dache));
    }

    /** Main as the splash leaves it, on the shops tab. */
    private static View shopsTab() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // A pager adapter is set only once Main has left the splash, so the tab click has to wait
        // for it.
        waitFor(() -> main.vp.getAdapter() != null);
        click(main.findViewById(R.id.main_ll_business));
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof BusinessFragment) {
                return f.getView();
            }
        }
        // Fails the test if the tab shows no BusinessFragment.
        throw new AssertionError();
    }

    /** Scrolls to the end of the list and pulls it further up. */
    private static void pullUp(View layout, ListView lv) {
        lv.setSelection(lv.getCount() - 1);
        // setSelection jumps to the last item, and idling lets the layout settle so the drag
        // starts at the end of the list.
        idle(100);
        long t = SystemClock.uptimeMillis();
        int x = layout.getWidth() / 2, y = layout.getHeight() / 2;
        // The drag is a down at the centre, a move 200 px higher, and an up there, all stamped
        // with the same time t.
        for (int[] move : new int[][]{{MotionEvent.ACTION_DOWN, y}, {MotionEvent.ACTION_MOVE, y - 200}, {MotionEvent.ACTION_UP, y - 200}}) {
            MotionEvent e = MotionEvent.obtain(t, t, move[0], x, move[1], 0);
            layout.dispatchTouchEvent(e);
            // Each event goes back to MotionEvent's pool once dispatched, since obtain handed it
            // out.
            e.recycle();
        }
        // Idling runs the load that the drag started.
        idle(0);
    }

    private static String labels(View tab) {
        return text(tab, R.id.business_sp_classification) + " " + text(tab, R.id.business_sp_sort) + " " + text(tab, R.id.business_sp_position);
    }

    private static int star(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String badges(View row) {
        StringBuilder s = new StringBuilder();
        for (int id : new int[]{R.id.status, R.id.reservation, R.id.order, R.id.pay}) {
            // A space goes before every entry except the first, giving four words such as "gone
            // gone shown gone".
            s.append(s.length() == 0 ? "" : " ").append(row.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "gone");
        }
        return s.toString();
    }
}
