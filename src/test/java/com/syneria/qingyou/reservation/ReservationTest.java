/*
 * Drives the customer's reservation flows through the UI: booking from a shop page, each check
 * that refuses a booking, cancelling, paging, recovering from a failed reload, reopening a shop
 * from a cancelled booking, and reviewing a finished one. Shops are reached by main and then
 * store, which searches from the home tab. Each screen opened by a click is built by next from the
 * Intent the app started. rows waits for at least one data row and renders every row through the
 * adapter, and text reads a TextView from either an activity or a row. Backend.down switches
 * backend failures on and off, and post seeds reservations before a screen is built.
 */
package com.syneria.qingyou.reservation;

import static com.syneria.qingyou.support.Ui.click;
import static com.syneria.qingyou.support.Ui.idle;
import static com.syneria.qingyou.support.Ui.pick;
import static com.syneria.qingyou.support.Ui.nextStarted;
import static com.syneria.qingyou.support.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syneria.qingyou.CommentActivity;
import com.syneria.qingyou.LoginActivity;
import com.syneria.qingyou.Main;
import com.syneria.qingyou.R;
import com.syneria.qingyou.ReservationActivity;
import com.syneria.qingyou.Search;
import com.syneria.qingyou.StoreActivity;
import com.syneria.qingyou.support.AppTest;
import com.syneria.qingyou.support.Ui;
import com.syneria.qingyou.view.RefreshLayout;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ReservationTest extends AppTest {

    @Test
    public void booksAVisitThatShowsInMyReservations() throws IOException {
        signIn("xiaoming", "abc123");
        Main main = main();
        StoreActivity store = store(main, "韩宫宴");
        // The date field starts at tomorrow, so the same value is expected later as the first half
        // of the stored reserve_date.
        String date = LocalDate.now().plusDays(1).toString();
        assertEquals(date, text(store, R.id.date));
        click(store.findViewById(R.id.store_tab_business_ll_reservaion));
        assertEquals(View.VISIBLE, store.findViewById(R.id.reservation).getVisibility());
        ((EditText) store.findViewById(R.id.phone)).setText("13900000009");
        click(store.findViewById(R.id.confirm));
        waitFor(() -> "预约成功，请等待商家确认".equals(ShadowToast.getTextOfLatestToast()));

        click(main.findViewById(R.id.main_ll_me));
        click(main.findViewById(R.id.activity_me_ll_reservation));
        View row = rows(next(ReservationActivity.class)).get(0);
        assertEquals("韩宫宴烤肉(城阳店)", text(row, R.id.title));
        // The list's reserve_date joins the picked date and the store's time field with one space,
        // for example "2031-01-11 12:00".
        assertEquals(date + " " + text(store, R.id.time), text(row, R.id.reserve_date));
        assertEquals("13900000009", text(row, R.id.mobile));
        assertEquals(main.getString(R.string.reservation_wait_ok), text(row, R.id.status));
    }

    @Test
    public void bookingNeedsALoginAPhoneAndALaterTimeAndAShopThatTakesBookings() throws IOException {
        Main main = main();
        StoreActivity store = store(main, "韩宫宴");
        click(store.findViewById(R.id.store_tab_business_ll_reservaion));
        click(store.findViewById(R.id.confirm));
        // With nobody signed in, confirm is refused first for the login, and LoginActivity is
        // started.
        assertEquals(store.getString(R.string.no_login), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        signIn("xiaoming", "abc123");
        click(store.findViewById(R.id.confirm));
        // Once signed in, an empty phone field is the next thing refused.
        assertEquals(store.getString(R.string.please_input_your_mobile), ShadowToast.getTextOfLatestToast());
        ((EditText) store.findViewById(R.id.phone)).setText("13900000009");
        String tomorrow = text(store, R.id.date);
        // A date before today is rejected with format_erro, and the date field keeps tomorrow.
        pickDate(store, LocalDate.now().minusDays(1));
        assertEquals(store.getString(R.string.format_erro), ShadowToast.getTextOfLatestToast());
        assertEquals(tomorrow, text(store, R.id.date));
        pickDate(store, LocalDate.now());
        assertEquals(LocalDate.now().toString(), text(store, R.id.date));
        // Resetting drops the toast left by the rejected date, so the next assertion can only see
        // the toast from this confirm.
        ShadowToast.reset();
        click(store.findViewById(R.id.confirm));
        // Today is accepted by the picker, but confirm then refuses with the same toast, and the
        // form stays open.
        assertEquals(store.getString(R.string.format_erro), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, store.findViewById(R.id.reservation).getVisibility());

        StoreActivity closed = store(main, "台东排骨");
        // A shop that takes no bookings hides its reservation badge, and its reservation tab does
        // not open the form.
        assertEquals(View.GONE, closed.findViewById(R.id.is_reservatsion).getVisibility());
        click(closed.findViewById(R.id.store_tab_business_ll_reservaion));
        assertEquals(View.GONE, closed.findViewById(R.id.reservation).getVisibility());
    }

    @Test
    public void cancelsAReservationAfterReachingTheEndOfTheList() throws IOException {
        signIn("xiaoming", "abc123");
        Main main = main();
        click(main.findViewById(R.id.main_ll_me));
        click(main.findViewById(R.id.activity_me_ll_reservation));
        ReservationActivity mine = next(ReservationActivity.class);
        List<View> rows = rows(mine);
        // The user's two reservations fit on one page, so the footer already reads no_more_the and
        // the pull up loads nothing more.
        assertEquals(2, rows.size());
        assertEquals(mine.getString(R.string.no_more_the), text(mine, R.id.pull_to_refresh_loadmore_text));
        pullUp(mine.findViewById(R.id.rl));

        click(rows.get(0).findViewById(R.id.cancel));
        // Cancelling rewrites the first row's status; rows is re-read on each poll because the
        // adapter renders fresh views.
        waitFor(() -> mine.getString(R.string.reservation_cancel_buyer).equals(text(rows(mine).get(0), R.id.status)));
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        // Only the clicked row changes: the second row keeps its waiting-for-review status.
        assertEquals(mine.getString(R.string.wait_evaluation), text(rows(mine).get(1), R.id.status));
    }

    @Test
    public void myReservationsLoadPageByPage() throws IOException {
        signIn("xiaoming", "abc123");
        // Eleven bookings for days 10 through 20 join the user's two existing ones, making 13: a
        // first page of 10, then 3 on the next pull.
        for (int i = 10; i < 21; i++) {
            post("book_ok.php", "user_id=xiaoming&deal_id=2&mobile=13900000009&reserve_date=2031-01-" + i + "+12:00");
        }
        ReservationActivity mine = Robolectric.buildActivity(ReservationActivity.class).setup().get();
        assertEquals(10, rows(mine).size());
        // A full first page leaves the footer reading loading, because more rows may follow.
        assertEquals(mine.getString(R.string.loading), text(mine, R.id.pull_to_refresh_loadmore_text));
        Backend.down(true);
        // With the backend down, the load-more request fails with load_erro; the next pull must
        // retry the same page and bring the remaining 3.
        pullUp(mine.findViewById(R.id.rl));
        waitFor(() -> mine.getString(R.string.load_erro).equals(ShadowToast.getTextOfLatestToast()));
        Backend.down(false);
        pullUp(mine.findViewById(R.id.rl));
        waitFor(() -> rows(mine).size() == 13);
        // After the last 3 rows arrive, the footer switches to no_more_the.
        assertEquals(mine.getString(R.string.no_more_the), text(mine, R.id.pull_to_refresh_loadmore_text));
    }

    @Test
    public void aFailedReloadLeavesAListThatScrolls() throws ReflectiveOperationException {
        signIn("xiaoming", "abc123");
        for (int i = 10; i < 14; i++) {
            post("book_ok.php", "user_id=xiaoming&deal_id=2&mobile=13900000009&reserve_date=2031-01-" + i + "+12:00");
        }
        ReservationActivity mine = Robolectric.buildActivity(ReservationActivity.class).setup().get();
        // The 2 existing reservations plus the 4 posted make 6, which is less than one page.
        assertEquals(6, rows(mine).size());
        Backend.down(true);
        // What a pull down calls once its spinner is in place (an animation Robolectric doesn't draw).
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(mine.findViewById(R.id.rl))).onRefresh();
        waitFor(() -> mine.getString(R.string.load_erro).equals(ShadowToast.getTextOfLatestToast()));
        ListView lv = mine.findViewById(R.id.lv);
        lv.scrollListBy(300);
        idle(100);
        // The scroll and the idle run a layout pass; afterwards the list must hold exactly as many
        // child views as it has footers.
        assertEquals(lv.getFooterViewsCount(), lv.getChildCount());
    }

    @Test
    public void opensTheShopAgainFromACancelledReservation() throws IOException {
        Main main = main();
        signIn("xiaoming", "abc123");
        // Reservation 951 is marked as cancelled by the buyer before the list loads, so its row
        // offers again_order.
        post("book_status.php", "user_id=xiaoming&reservation_id=951&status=CANCEL_BY_BUYER");
        click(main.findViewById(R.id.main_ll_me));
        click(main.findViewById(R.id.activity_me_ll_reservation));
        View row = rows(next(ReservationActivity.class)).get(0);
        assertEquals(row.getContext().getString(R.string.again_order), text(row, R.id.determine));
        click(row.findViewById(R.id.determine));
        // On a cancelled row, the determine button opens the shop that the reservation was made
        // at.
        StoreActivity store = next(StoreActivity.class);
        assertEquals("韩宫宴烤肉(城阳店)", text(store, R.id.activity_store_tv_title));
    }

    @Test
    public void reviewsTheShopOfAFinishedReservation() throws IOException {
        signIn("xiaoming", "abc123");
        ReservationActivity mine = Robolectric.buildActivity(ReservationActivity.class).setup().get();
        // The second reservation is finished, and on it the cancel button is labelled
        // go_evaluation.
        View row = rows(mine).get(1);
        assertEquals(mine.getString(R.string.go_evaluation), text(row, R.id.cancel));
        click(row.findViewById(R.id.cancel));
        CommentActivity review = next(CommentActivity.class);
        assertEquals("韩宫宴烤肉(城阳店)", text(review, R.id.activity_comment_tv_title));
        ((EditText) review.findViewById(R.id.activity_comment_et_comment)).setText("服务很好");
        click(review.findViewById(R.id.activity_comment_bt_submit));
        // A successful submit finishes CommentActivity, so waiting for isFinishing waits for the
        // review to be saved.
        waitFor(review::isFinishing);

        // A newly built ReservationActivity reloads from the backend, so row 1 must now show the
        // evaluated status and the see-review button.
        View rated = rows(Robolectric.buildActivity(ReservationActivity.class).setup().get()).get(1);
        assertEquals(mine.getString(R.string.evaluationed) + " " + mine.getString(R.string.see_evaluation), text(rated, R.id.status) + " " + text(rated, R.id.determine));
    }

    private static Main main() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The home tab's search view only exists once Main has loaded its content, so callers wait
        // for it before clicking.
        waitFor(() -> main.findViewById(R.id.index_search) != null);
        return main;
    }

    /** Searches from the home tab and opens the first shop found. */
    private static StoreActivity store(Main main, String keyword) {
        click(main.findViewById(R.id.index_search));
        Search search = next(Search.class);
        EditText input = search.findViewById(com.arlib.floatingsearchview.R.id.search_bar_text);
        input.setText(keyword);
        // A key-down of Enter on the floating search view's text field submits the keyword.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ListView results = search.findViewById(R.id.search_lv);
        waitFor(() -> results.getAdapter().getCount() > 0);
        pick(results, 0);
        return next(StoreActivity.class);
    }

    /**
     * Skips every started Intent that has no component or points at another class, then builds the
     * first one that matches.
     */
    private static <T extends Activity> T next(Class<T> type) {
        Intent intent;
        do {
            intent = nextStarted();
        } while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void pickDate(Activity activity, LocalDate date) {
        click(activity.findViewById(R.id.date));
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0 while LocalDate's count from 1; March 5, for example,
        // becomes updateDate(year, 2, 5).
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static void pullUp(View list) {
        Ui.swipeUp(list);
        // A swipe up at the end of the list must load more, not start the pull-down refresh
        // spinner.
        assertFalse(((RefreshLayout) list).isRefreshing());
    }

    private static List<View> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.lv);
        // Waits until at least one data row exists beyond the footers, so callers can index row 0
        // directly.
        waitFor(() -> list.getAdapter().getCount() > list.getFooterViewsCount());
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            // Passing no convertView asks the adapter for a newly drawn row rather than a recycled
            // one.
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    private static String text(Object in, int id) {
        // Activity and View share no type that declares findViewById, so the argument is Object
        // and is cast on each branch.
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static void post(String endpoint, String form) {
        assertEquals(0, api("v3/" + endpoint, form).get("code").getAsInt());
    }
}
