/*
 * Exercises the merchant's order and reservation screens, reached from the dashboard, against the
 * test backend. A load counts as finished once the SwipeRefreshLayout rl has stopped refreshing
 * and the adapter count, minus footers, equals the expected row count; waitRows() waits for both.
 * tab() selects a tab and then waits that way. startLoad() selects a tab but runs main-looper
 * tasks only until a refresh starts, leaving the request in flight so that the test can act during
 * it. Row contents are read through MerchantTest.row and text(), where a missing view reads as "".
 */
package com.syneria.qingyou.business;

import static com.syneria.qingyou.support.Ui.click;
import static com.syneria.qingyou.support.Ui.idle;
import static com.syneria.qingyou.support.Ui.nextStarted;
import static com.syneria.qingyou.support.Ui.pick;
import static com.syneria.qingyou.support.Ui.swipeUp;
import static com.syneria.qingyou.support.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.syneria.qingyou.R;
import com.syneria.qingyou.StoreActivity;
import com.syneria.qingyou.bean.Business;
import com.syneria.qingyou.business.activity.OrderItemActivity;
import com.syneria.qingyou.business.activity.ReservationActivity;

import java.io.IOException;

import org.junit.Test;

import backend.Backend;

public class OrdersTest extends MerchantTest {
    /**
     * The action label of an order row. Its text shows the order's state, and clicking it performs
     * that action.
     */
    private static final int SUBMIT = R.id.order_management_adapter_tv_submit;

    @Test
    public void aReloadEmptiesTheListAtOnceAndATabPickedMeanwhileLoadsAfterIt() throws IOException {
        OrderActivity orders = open(dashboard().findViewById(R.id.order_management), OrderActivity.class);
        ListView list = orders.findViewById(R.id.lv_list);
        // Five orders show before any tab is picked.
        waitRows(orders, list, 5);
        TabLayout tabs = orders.findViewById(R.id.tabs);
        // The backend answers nothing while the test holds it.
        synchronized (Backend.class) {
            // Selecting tab 3 while the request is held must empty the list at once: row 0 then
            // has no action label and reads "".
            tabs.getTabAt(3).select();
            idle(0);
            assertEquals("", text(row(list, 0), SUBMIT));
            // Tab 1, picked while tab 3's load is still held, must be the tab whose single order
            // shows once the lock is released.
            tabs.getTabAt(1).select();
            idle(0);
        }
        waitRows(orders, list, 1);
        assertEquals(orders.getString(R.string.accepting_orders), text(row(list, 0), SUBMIT));
    }

    @Test
    public void ordersAreFilteredByTabAndAcceptedFromTheList() throws IOException {
        OrderActivity orders = open(dashboard().findViewById(R.id.order_management), OrderActivity.class);
        ListView list = orders.findViewById(R.id.lv_list);
        waitRows(orders, list, 5);
        // Tab 1 holds one order awaiting acceptance; accepting it from the list leaves the tab
        // empty.
        tab(orders, 1, list, 1);
        assertEquals(orders.getString(R.string.accepting_orders), text(row(list, 0), SUBMIT));
        click(row(list, 0).findViewById(SUBMIT));
        waitRows(orders, list, 0);
        // Tab 2 lists two orders awaiting stock, and tab 3 lists three. The third row in tab 3
        // offers see_evaluation and opens the store page with deal 1 as its data extra.
        tab(orders, 2, list, 2);
        assertEquals(orders.getString(R.string.wait_stock), text(row(list, 0), SUBMIT));
        tab(orders, 3, list, 3);
        assertEquals(orders.getString(R.string.see_evaluation), text(row(list, 2), SUBMIT));
        click(row(list, 2).findViewById(SUBMIT));
        Intent store = nextStarted();
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("1", ((Business.DealsBean) store.getParcelableExtra("data")).getDeal_id());
    }

    @Test
    public void detailOffersAcceptOrRefuseToWaitingOrdersOnly() throws IOException {
        OrderActivity orders = open(dashboard().findViewById(R.id.order_management), OrderActivity.class);
        ListView list = orders.findViewById(R.id.lv_list);
        waitRows(orders, list, 5);
        // Row 1 is order 903, already underway, so its detail hides the accept/refuse bar; the
        // waiting order in row 0 shows it.
        OrderItemActivity underway = detail(list, 1);
        assertEquals("903", text(underway, R.id.activity_order_management_item_tv_order_number));
        assertEquals(View.GONE, underway.findViewById(R.id.activity_order_management_item_ll).getVisibility());
        OrderItemActivity waiting = detail(list, 0);
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.activity_order_management_item_ll).getVisibility());
        click(waiting.findViewById(R.id.activity_order_management_item_tv_refuse));
        waitFor(waiting::isFinishing);
        // The row updates only after the finished detail's result reaches the list screen.
        returnTo(waiting, orders);
        waitFor(() -> text(row(list, 0), SUBMIT).equals(orders.getString(R.string.already_refuse_orders)));
    }

    @Test
    public void reservationsAreAcceptedMarkedUsedAndCalled() throws IOException {
        ReservationActivity books = open(dashboard().findViewById(R.id.reservation_management), ReservationActivity.class);
        ListView list = books.findViewById(R.id.lv);
        // Four reservations show in the first tab.
        waitRows(books, list, 4);
        tab(books, 1, list, 1);
        assertEquals(books.getString(R.string.accept), text(row(list, 0), R.id.determine));
        click(row(list, 0).findViewById(R.id.determine));
        waitRows(books, list, 0);
        tab(books, 2, list, 2);
        // Row 1 of tab 2 is already consumed, so its cancel button is gone; call_mobile starts an
        // intent with a tel: URI for the guest's number.
        assertEquals(books.getString(R.string.consumptioned), text(row(list, 1), R.id.determine));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.cancel).getVisibility());
        click(row(list, 1).findViewById(R.id.call_mobile));
        assertEquals("tel:13800000001", shadowOf(books).getNextStartedActivity().getDataString());
        // Marking row 0 used leaves one row in tab 2 and moves the reservation to tab 3 as
        // awaiting a review.
        click(row(list, 0).findViewById(R.id.determine));
        waitRows(books, list, 1);
        tab(books, 3, list, 3);
        assertEquals(books.getString(R.string.wait_evaluation), text(row(list, 0), R.id.status));
    }

    @Test
    public void reservationsAreDeclined() throws IOException {
        ReservationActivity books = open(dashboard().findViewById(R.id.reservation_management), ReservationActivity.class);
        ListView list = books.findViewById(R.id.lv);
        waitRows(books, list, 4);
        tab(books, 1, list, 1);
        // Declining from tab 1 empties that tab, and the reservation shows in tab 3 with
        // reservation_cancel_business as its status.
        click(row(list, 0).findViewById(R.id.cancel));
        waitRows(books, list, 0);
        tab(books, 3, list, 3);
        assertEquals(books.getString(R.string.reservation_cancel_business), text(row(list, 0), R.id.status));
    }

    @Test
    public void reservationTabTappedDuringALoadIsLoaded() throws IOException {
        ReservationActivity books = open(dashboard().findViewById(R.id.reservation_management), ReservationActivity.class);
        ListView list = books.findViewById(R.id.lv);
        waitRows(books, list, 4);
        // Tab 1's load is left in flight when tab 2 is tapped. The single consumed row that
        // follows shows that the later tab was loaded, not the earlier one.
        startLoad(books, 1);
        tab(books, 2, list, 1);
        assertEquals(books.getString(R.string.consumptioned), text(row(list, 0), R.id.determine));
    }

    @Test
    public void reservationsPageOnAfterAFailedLoadAndScrollDuringAReload() throws IOException {
        // Seven more bookings, dated the 10th to the 16th, make eleven; the first load shows ten
        // of them.
        for (int i = 10; i < 17; i++) {
            api("v3/book_ok.php", "user_id=xiaoming&deal_id=1&mobile=13900000009&reserve_date=2031-01-" + i + "+12:00");
        }
        ReservationActivity books = open(dashboard().findViewById(R.id.reservation_management), ReservationActivity.class);
        ListView list = books.findViewById(R.id.lv);
        View rl = books.findViewById(R.id.rl);
        waitRows(books, list, 10);
        // Scrolling to position 10 brings the list's end into view, so swipeUp asks for the next
        // page.
        row(list, 10);
        // With the backend down the page load fails with load_erro. Once it is back up, swipeUp
        // repeats inside waitFor until the eleventh row arrives, so paging must resume after the
        // failure.
        Backend.down(true);
        swipeUp(rl);
        waitToast(books.getString(R.string.load_erro));
        Backend.down(false);
        waitFor(() -> {
            swipeUp(rl);
            return list.getAdapter().getCount() - list.getFooterViewsCount() == 11;
        });

        row(list, 0);
        // swipeUp during tab 1's pending reload must not disturb it; the tab then settles at eight
        // rows.
        startLoad(books, 1);
        swipeUp(rl);
        waitRows(books, list, 8);
    }

    /** Selects the tab and lets the screen only start its reload. */
    private static void startLoad(Activity screen, int index) {
        ((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(index).select();
        // runOneTask rather than idle, so the loop stops as soon as refreshing starts, before the
        // response can be handled.
        while (!((SwipeRefreshLayout) screen.findViewById(R.id.rl)).isRefreshing()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    private static OrderItemActivity detail(ListView list, int position) {
        // pick opens the row, and next() builds the OrderItemActivity that it started.
        pick(list, position);
        return next(OrderItemActivity.class);
    }

    private static void tab(Activity screen, int index, ListView list, int rows) {
        ((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(index).select();
        waitRows(screen, list, rows);
    }

    /** Waits for the list to show its rows (without the footer), loaded. */
    private static void waitRows(Activity screen, ListView list, int rows) {
        SwipeRefreshLayout refresh = screen.findViewById(R.id.rl);
        // Checking that refreshing has stopped keeps a list whose count matches mid-reload from
        // passing as loaded.
        waitFor(() -> !refresh.isRefreshing() && list.getAdapter().getCount() - list.getFooterViewsCount() == rows);
    }
}
