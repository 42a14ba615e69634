/*
 * Checks under Robolectric that the app reacts to outside broadcasts. The refresh action must be
 * registered to exactly one receiver, an AppRegister. A push broadcast must make the merchant's
 * reservation or order list reload. Each list test signs in as a merchant through open and waits
 * for the starting row count. It then adds one record through the API with post, sends a push with
 * push, and waits for the count to grow by one. The order test first sends a push of the other
 * kind and checks that the order list keeps its count.
 */
package com.syneria.qingyou.receiver;

import static com.syneria.qingyou.support.Ui.click;
import static com.syneria.qingyou.support.Ui.idle;
import static com.syneria.qingyou.support.Ui.nextStarted;
import static com.syneria.qingyou.support.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.syneria.qingyou.AppRegister;
import com.syneria.qingyou.R;
import com.syneria.qingyou.business.MainActivity;
import com.syneria.qingyou.business.OrderActivity;
import com.syneria.qingyou.business.activity.ReservationActivity;
import com.syneria.qingyou.support.AppTest;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ReceiverTest extends AppTest {

    @Test
    public void weChatsRefreshBroadcastReachesAppRegister() {
        Application app = RuntimeEnvironment.getApplication();
        Intent refresh = new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
        // getReceiversForIntent lists the receivers the manifest registers for this action, so a
        // size of one proves there is no second handler.
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(refresh);
        assertEquals(1, receivers.size());
        assertTrue(receivers.get(0) instanceof AppRegister);
        // Sending and then idling the main looper runs the receiver's onReceive; the test only
        // requires that this completes without throwing.
        app.sendBroadcast(refresh);
        idle(0);
    }

    @Test
    public void aBookingPushReloadsTheMerchantsReservations() throws IOException {
        // The list must show four rows before the booking, so that a later count of five proves
        // exactly one reload.
        ListView list = open(R.id.reservation_management, ReservationActivity.class).findViewById(R.id.lv);
        waitFor(() -> rows(list) == 4);
        // The body is form-encoded, so '+' in reserve_date stands for the space between the date
        // and the time.
        post("book_ok.php", "user_id=xiaoming&deal_id=1&mobile=13900000009&reserve_date=2031-01-10+12:00");
        push("{\"key1\":\"book\"}");
        waitFor(() -> rows(list) == 5);
        // The new booking is read at position 0, so the reloaded list must put the newest
        // reservation first.
        assertEquals("13900000009", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.mobile)).getText().toString());
    }

    @Test
    public void anOrderPushReloadsTheMerchantsOrdersAndOtherPushesDoNot() throws IOException {
        Activity orders = open(R.id.order_management, OrderActivity.class);
        ListView list = orders.findViewById(R.id.lv_list);
        waitFor(() -> rows(list) == 5);
        // Unlike book_ok.php, order_ok.php is sent a JSON body with the food lines nested inside
        // it.
        post("order_ok.php", "{\"user_id\":\"xiaoming\",\"deal_id\":\"1\",\"payment_method\":\"COD\",\"address_id\":\"801\","
                + "\"foods\":[{\"food_id\":\"101\",\"count\":1}]}");
        push("{\"key1\":\"book\"}");
        // The count is checked right after push has idled the looper: a book push must leave the
        // order list at five rows.
        assertEquals(5, rows(list));
        push("{\"key1\":\"order\"}");
        waitFor(() -> rows(list) == 6);
    }

    /** The merchant's dashboard, then the screen behind one of its rows. */
    private static <T extends Activity> T open(int row, Class<T> type) throws IOException {
        // Signing in before MainActivity is built makes the dashboard load as the merchant;
        // waiting for a non-empty name ensures its data arrived before a row is clicked.
        signIn("laoli", "abc123");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ((TextView) home.findViewById(R.id.name)).length() > 0);
        click(home.findViewById(row));
        Intent intent = nextStarted();
        // The click must start exactly the expected screen, and that Intent is then reused so its
        // extras reach the built activity.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** What the push service delivers to the app when it has shown a notification. */
    private static void push(String customContent) {
        // setPackage keeps the broadcast inside this app; type "showed" plus the key1 value in
        // custom_content decide which list reloads.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("type", "showed").putExtra("custom_content", customContent));
        idle(0);
    }

    private static int rows(ListView list) {
        // Load-more footers are views in the adapter too, so they are subtracted to count only
        // data rows.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    private static void post(String endpoint, String form) {
        // A response code of 0 means the API accepted the write; every endpoint is addressed under
        // the v3/ prefix.
        assertEquals(0, api("v3/" + endpoint, form).get("code").getAsInt());
    }
}
