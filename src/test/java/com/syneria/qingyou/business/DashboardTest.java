/*
 * Robolectric tests for the merchant dashboard, business.MainActivity, using the inherited helpers
 * signIn, open, next, returnTo, api, text and waitToast. They cover: opening the dashboard from
 * Main and leaving merchant mode with back; a pushed order and status changes reaching the
 * dashboard; the hand-over to Main when no user is signed in; no push receiver left behind by a
 * screen destroyed before its categories arrive; and management entries doing nothing while the
 * shop has failed to load.
 */
package com.syneria.qingyou.business;

import static com.syneria.qingyou.support.Ui.click;
import static com.syneria.qingyou.support.Ui.idle;
import static com.syneria.qingyou.support.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;

import com.syneria.qingyou.Main;
import com.syneria.qingyou.R;
import com.syneria.qingyou.base.Base;
import com.syneria.qingyou.business.activity.StatusActivity;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

public class DashboardTest extends MerchantTest {

    @Test
    public void meOpensTheDashboardAndBackLeavesMerchantMode() throws IOException {
        Base base = signIn("laoli", "abc123");
        Main main = Robolectric.buildActivity(Main.class, new Intent().putExtra("a", true)).setup().get();
        MainActivity dashboard = open(main.findViewById(R.id.set_business), MainActivity.class);
        // The shop's figures arrive after the screen opens, so the test waits for the name before
        // checking the counts.
        waitFor(() -> text(dashboard, R.id.name).length() > 0);
        assertEquals("韩宫宴烤肉(城阳店)", text(dashboard, R.id.name));
        assertEquals("356", text(dashboard, R.id.browse_num));
        assertEquals("5", text(dashboard, R.id.order_num));
        assertEquals("4", text(dashboard, R.id.order_money));
        assertEquals(dashboard.getString(R.string.open_now), text(dashboard, R.id.user_id_tv));
        assertTrue(base.mode);

        click(dashboard.findViewById(R.id.back));
        Main back = next(Main.class);
        assertEquals(4, back.vp.getCurrentItem());
        // Passing true as the default makes the check fail when the key is missing; it passes only
        // when back stored mode as false.
        assertFalse(base.getSharedPreferences(Base.PREFERENCES, Context.MODE_PRIVATE).getBoolean("mode", true));
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void pushedOrderAndStatusChangesShowOnTheDashboard() throws IOException {
        MainActivity dashboard = dashboard();
        // Places a cash-on-delivery order through the API. The broadcast with msg "order" then
        // makes the dashboard reload, raising the order count from 5 to 6.
        api("v3/order_ok.php", "{\"deal_id\":\"1\",\"user_id\":\"xiaoming\",\"payment_method\":\"COD\",\"address_id\":\"801\","
                + "\"foods\":[{\"food_id\":\"101\",\"count\":2}]}");
        dashboard.sendBroadcast(new Intent("com.syneria.qingyou.business.TPUSH.0").putExtra("msg", "order"));
        waitFor(() -> text(dashboard, R.id.order_num).equals("6"));
        StatusActivity status = open(dashboard.findViewById(R.id.user_ll), StatusActivity.class);
        Switch pay = status.findViewById(R.id.pay_online_type);
        assertTrue(pay.isChecked());
        // The switch starts checked, so this click turns online pay off, and the change is saved
        // at once with a success toast.
        click(pay);
        waitToast("设置成功");
        // Turning business off hides the order_type row.
        click(status.findViewById(R.id.type));
        waitFor(() -> status.findViewById(R.id.order_type).getVisibility() == View.GONE);
        click(status.findViewById(R.id.back));
        returnTo(status, dashboard);
        waitFor(() -> text(dashboard, R.id.user_id_tv).equals(dashboard.getString(R.string.suspend_business)));

        // A new status screen reads back the saved state: business and online pay off,
        // reservations still on.
        StatusActivity again = open(dashboard.findViewById(R.id.user_ll), StatusActivity.class);
        assertFalse(((Switch) again.findViewById(R.id.type)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.pay_online_type)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.reservation_type)).isChecked());
    }

    @Test
    public void withoutAUserGoesBackToMain() {
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).create().get();
        // Tasks are run one at a time, up to the start of Main.
        long end = System.currentTimeMillis() + 20_000;
        Intent next;
        // Running tasks one at a time instead of calling setup() lets the test stop as soon as
        // Main is started, and check the dashboard's state at that moment.
        while ((next = shadowOf(dashboard).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertEquals(dashboard.getString(R.string.no_login), ShadowToast.getTextOfLatestToast());
        assertTrue(dashboard.isFinishing());
        // The loading dialog must already be closed when the screen finishes.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void leavingBeforeTheCategoriesArriveLeavesNoReceiver() {
        signIn("laoli", "abc123");
        // The backend answers nothing while the test holds it.
        synchronized (Backend.class) {
            // While the backend is held, create, finish and destroy all complete, so the
            // categories answer can arrive only after the screen is destroyed.
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).create();
            screen.get().finish();
            screen.destroy();
        }
        // Android removes the windows that a destroyed screen leaves, the spinner's too.
        ShadowDialog.getLatestDialog().dismiss();
        // Running the pending tasks lets the held answer arrive; the destroyed screen must not
        // register a receiver for the TPUSH action then.
        idle(0);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("com.syneria.qingyou.business.TPUSH.0")));
    }

    @Test
    public void managementOpensNothingBeforeTheShopHasLoaded() {
        signIn("laoli", "abc123");
        // With the backend down the shop never loads, which the load error toast confirms.
        Backend.down(true);
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitToast(dashboard.getString(R.string.load_erro));
        // Clicking each entry, including the status row user_ll, must start no activity.
        for (int id : new int[]{R.id.shop_management, R.id.order_management, R.id.reservation_management, R.id.announcement, R.id.comment, R.id.user_ll}) {
            click(dashboard.findViewById(id));
        }
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }
}
