/*
 * Tests of the customer's order list in OrderActivity and of one order's detail in
 * OrderItemActivity. myOrders signs in, opens the list with the "type" extra set to true, and
 * stores its ListView in list; tap and shows then work on rows of that list by position. shows
 * pairs a row's status label with the text of its action button. That action depends on the
 * order's status: cancel, pay, confirm receipt, review or order again. The tests check both the
 * server's status through status and the row once the list reloads, using helpers from MenuTest.
 */
package com.syneria.qingyou.order;

import static com.syneria.qingyou.order.MenuTest.open;
import static com.syneria.qingyou.order.MenuTest.orders;
import static com.syneria.qingyou.order.MenuTest.row;
import static com.syneria.qingyou.order.MenuTest.status;
import static com.syneria.qingyou.order.MenuTest.string;
import static com.syneria.qingyou.order.MenuTest.text;
import static com.syneria.qingyou.support.Ui.click;
import static com.syneria.qingyou.support.Ui.nextStarted;
import static com.syneria.qingyou.support.Ui.pick;
import static com.syneria.qingyou.support.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syneria.qingyou.CommentActivity;
import com.syneria.qingyou.LoginActivity;
import com.syneria.qingyou.Main;
import com.syneria.qingyou.R;
import com.syneria.qingyou.StoreActivity;
import com.syneria.qingyou.bean.Business;
import com.syneria.qingyou.business.OrderActivity;
import com.syneria.qingyou.business.activity.OrderItemActivity;
import com.syneria.qingyou.pay.PayOnlineActivity;
import com.syneria.qingyou.support.AppTest;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class MyOrdersTest extends AppTest {
    /**
     * STATUS is the row's status label, which has the id username; ACTION is the row's action
     * button.
     */
    private static final int STATUS = R.id.username, ACTION = R.id.order_management_adapter_tv_submit;

    /**
     * Set by myOrders or by the first test, and must be set before tap or shows are called.
     */
    private ListView list;

    /** My orders as the Me tab opens them, once signed in; seeded newest first: 904, 903, 905, 901, 902. */
    private OrderActivity myOrders() throws IOException {
        signIn("xiaoming", "abc123");
        OrderActivity mine = open(OrderActivity.class, new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class).putExtra("type", true));
        list = mine.findViewById(R.id.lv_list);
        return mine;
    }

    private void tap(int position) {
        click(row(list, position).findViewById(ACTION));
    }

    /** A row's status and action; empty while a reload shows only the list's footer there. */
    private String shows(int position) {
        View row = row(list, position);
        // For a waiting order this gives the status label, a space, then the button text, such as
        // a cancel action.
        return row.findViewById(STATUS) == null ? "" : text(row, STATUS) + " " + text(row, ACTION);
    }

    private static String steps(View view) {
        StringBuilder texts = new StringBuilder();
        // Each child of the step bar is a group whose second child is the step's label. The labels
        // are joined with single spaces, and the trailing space is trimmed.
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(((TextView) ((ViewGroup) ((ViewGroup) view).getChildAt(i)).getChildAt(1)).getText()).append(' ');
        }
        return texts.toString().trim();
    }

    @Test
    public void myOrdersFromTheMeTabOpenOneWithItsStepsAndAccounts() throws IOException {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Opening order management while signed out shows a toast and starts LoginActivity; the
        // same tap after signIn starts OrderActivity.
        click(main.findViewById(R.id.main_ll_me));
        click(main.findViewById(R.id.activity_me_ll_management));
        assertEquals(string(R.string.no_login), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        signIn("xiaoming", "abc123");
        click(main.findViewById(R.id.activity_me_ll_management));
        Intent mine = nextStarted();
        assertTrue(mine.getBooleanExtra("type", false));
        list = open(OrderActivity.class, mine).findViewById(R.id.lv_list);
        View first = row(list, 0);
        assertEquals("韩宫宴烤肉(城阳店) ￥68.5", text(first, R.id.order_management_adapter_tv_username) + " " + text(first, R.id.order_management_adapter_tv_price));
        assertEquals("等待商家接单 取消订单", shows(0));
        // Row 0 is order 904, waiting for the shop to accept it, and row 3 is 901, which is
        // finished.
        assertEquals("已完成 去评价", shows(3));

        // Row 0 is scrolled back into view before pick, so that the list has its child view.
        row(list, 0);

        pick(list, 0);
        OrderItemActivity detail = open(OrderItemActivity.class, nextStarted());
        assertEquals("商家确认 收货 评价 完成", steps(detail.findViewById(R.id.step)));
        assertEquals("七点前送到", text(detail, R.id.activity_order_management_item_tv_remark));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.cancel).getVisibility());
        click(detail.findViewById(R.id.ll_alipay));
        // Tapping the shop's Alipay account copies it to the clipboard and shows the copied toast.
        assertEquals("shop1@alipay.example", ((ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        assertEquals(string(R.string.copy_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = {PayTest.PaidPayTask.class, PayTest.NoWeChat.class})
    public void payAWaitingOrderFromTheList() throws IOException {
        // A new online-pay order of 88.0 for food 102 is posted first, so it heads the list as a
        // row waiting for payment.
        api("v3/order_ok.php", "{\"address_id\":\"801\",\"amount\":88,\"deal_id\":\"1\",\"payment_method\":\"ONLINE_PAY\",\"remarks\":\"\","
                + "\"user_id\":\"xiaoming\",\"foods\":[{\"count\":1,\"food_id\":\"102\",\"price\":\"88.0\"}]}");
        OrderActivity mine = myOrders();
        assertEquals("待付款 去支付", shows(0));
        tap(0);
        Intent toPay = nextStarted();
        PayOnlineActivity pay = open(PayOnlineActivity.class, toPay);
        assertEquals("￥88.0", text(pay, R.id.money));
        click(pay.findViewById(R.id.button));
        // Paying finishes the pay screen and moves the newest order to WAIT_SHOP_CONFIRM on the
        // server. The result is then handed back to the list, which reloads row 0.
        waitFor(pay::isFinishing);
        waitFor(() -> orders().get(0).getStatus().equals("WAIT_SHOP_CONFIRM"));
        shadowOf(mine).receiveResult(toPay, shadowOf(pay).getResultCode(), null);
        waitFor(() -> shows(0).equals("等待商家接单 取消订单"));
    }

    @Test
    public void cancelMyOrderFromTheListAndFromItsDetail() throws IOException {
        myOrders();
        tap(0);
        // Cancelling from the row changes order 904 on the server, and the row is then redrawn as
        // cancelled, offering to order again.
        waitFor(() -> "CANCEL_BY_CUSTOMER".equals(status("904")));
        waitFor(() -> shows(0).equals("已取消 再来一次"));

        row(list, 1);

        // Row 1 is order 903. Cancelling it from its detail finishes that screen with result code
        // 1.
        pick(list, 1);
        OrderItemActivity detail = open(OrderItemActivity.class, nextStarted());
        click(detail.findViewById(R.id.cancel));
        waitFor(detail::isFinishing);
        assertEquals(1, shadowOf(detail).getResultCode());
        assertEquals("CANCEL_BY_CUSTOMER", status("903"));
    }

    @Test
    public void aCancelThatTheStatusNoLongerAllowsIsRefused() throws IOException {
        myOrders();
        assertEquals("等待商家接单 取消订单", shows(0));
        // Order 904's status is changed on the server while the list still offers cancel, so the
        // tap is refused with a toast and the reloaded row shows the new status.
        api("v3/order_status.php", "order_id=904&user_id=laoli&status=CANCEL_BY_SHOP");
        tap(0);
        waitFor(() -> "当前状态不能进行此操作".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> shows(0).equals("商家已拒单 商家已拒单"));
        row(list, 3);
        // Row 3, order 901, is finished, so its detail hides the cancel button.
        pick(list, 3);
        OrderItemActivity finished = open(OrderItemActivity.class, nextStarted());
        assertEquals(View.GONE, finished.findViewById(R.id.cancel).getVisibility());
    }

    @Test
    public void confirmGoodsReceived() throws IOException {
        myOrders();
        // Row 1, order 903, was accepted by the shop, and confirming receipt moves it to FINISHED.
        assertEquals("商家已接单 确认收货", shows(1));
        tap(1);
        waitFor(() -> "FINISHED".equals(status("903")));
        waitFor(() -> shows(1).equals("已完成 去评价"));
    }

    @Test
    public void reviewAFinishedOrder() throws IOException {
        myOrders();
        // The review action on finished order 901 opens CommentActivity with the order's deal as
        // "data".
        tap(3);
        Intent review = nextStarted();
        assertEquals(CommentActivity.class.getName(), review.getComponent().getClassName());
        assertEquals("1", review.<Business.DealsBean>getParcelableExtra("data").getDeal_id());
    }

    @Test
    public void orderAgainFromACancelledOrder() throws IOException {
        myOrders();
        // Row 2, order 905, is cancelled, and ordering again opens that deal's shop.
        assertEquals("已取消 再来一次", shows(2));
        tap(2);
        Intent shop = nextStarted();
        assertEquals(StoreActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("1", shop.<Business.DealsBean>getParcelableExtra("data").getDeal_id());
    }
}
