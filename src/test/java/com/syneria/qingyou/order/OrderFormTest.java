/*
 * Tests of OrderForm, the checkout form opened from a shop's menu. orderForm adds the first dish
 * and taps the shop's order button; withAddress also waits until the signed-in user's default
 * address has filled the form. payMethods opens the payment method dialog and returns its items,
 * and the tests pick from that dialog by index through the latest AlertDialog's shadow. Results
 * from the form and from SelectAddress are handed back with receiveResult, since the test has to
 * pass them on itself.
 */
package com.syneria.qingyou.order;

import static com.syneria.qingyou.order.MenuTest.ADD;
import static com.syneria.qingyou.order.MenuTest.open;
import static com.syneria.qingyou.order.MenuTest.orders;
import static com.syneria.qingyou.order.MenuTest.row;
import static com.syneria.qingyou.order.MenuTest.store;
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
import android.widget.EditText;
import android.widget.ListView;

import com.syneria.qingyou.AddAddress;
import com.syneria.qingyou.OrderForm;
import com.syneria.qingyou.R;
import com.syneria.qingyou.SelectAddress;
import com.syneria.qingyou.StoreActivity;
import com.syneria.qingyou.bean.BusinessOrder;
import com.syneria.qingyou.support.AppTest;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class OrderFormTest extends AppTest {

    /** The order form for the shop's first dish, as the menu's checkout opens it. */
    static OrderForm orderForm(StoreActivity store) {
        // One of the first dish, priced 48.0, is added, so the form opens with a non-empty order.
        click(row(store.findViewById(R.id.store_tab_menu_lv_list2), 0).findViewById(ADD));
        click(store.findViewById(R.id.fragment_store_tv_reservation));
        return open(OrderForm.class, nextStarted());
    }

    static OrderForm withAddress(String dealId) {
        OrderForm form = orderForm(store(dealId));
        // The name field fills only once the address has loaded, so waiting on it keeps later taps
        // from acting on an empty form.
        waitFor(() -> text(form, R.id.activity_order_form_username).length() > 0);
        return form;
    }

    private static String payMethods(OrderForm form) {
        click(form.findViewById(R.id.pay_function_tv));
        // The latest AlertDialog is the method picker just opened, and Arrays.toString turns its
        // items into bracketed, comma-separated text.
        return Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
    }

    @Test
    public void placesAnOrderPaidByTransferWithRemarks() throws IOException {
        signIn("xiaoming", "abc123");
        StoreActivity store = store("1");
        OrderForm form = orderForm(store);
        waitFor(() -> text(form, R.id.activity_order_form_username).length() > 0);
        assertEquals("小明", text(form, R.id.activity_order_form_username));
        assertEquals("城阳区正阳路200号 3号楼1单元502", text(form, R.id.activity_order_form_address));
        assertEquals("￥48.0", text(form, R.id.activity_store_tv_total_cost));
        assertEquals("[在线支付, 货到付款, 转账给商家]", payMethods(form));
        // Item 2 chooses transfer, which shows the shop's payment accounts on the form.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("shop1@alipay.example", text(form, R.id.alipay_content));
        click(form.findViewById(R.id.copy_wechatpay));
        assertEquals("shop1_wx", ((ClipboardManager) form.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        assertEquals(string(R.string.copy_success), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.activity_order_form_et_ps)).setText("七点前送到");

        // Submitting finishes the form with result 1 and creates an order whose method, status,
        // remark, amount and dish are checked below.
        click(form.findViewById(R.id.submit));
        waitFor(form::isFinishing);
        assertEquals(string(R.string.order_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(form).getResultCode());
        BusinessOrder.OrdersBean placed = orders().get(0);
        assertEquals("TRANSFERS WAIT_SHOP_CONFIRM 七点前送到 48.0 五花肉", placed.getPayment_method() + " " + placed.getStatus() + " "
                + placed.getRemarks() + " " + placed.getAmount() + " " + placed.getFoods().get(0).getTitle());
        // Handing result 1 back to the store empties its cart, so the total falls to ￥0.
        shadowOf(store).receiveResult(form.getIntent(), 1, null);
        assertEquals("￥0", text(store, R.id.activity_store_tv_total_cost));
    }

    @Test
    public void payMethodsFollowTheShop() throws IOException {
        signIn("xiaoming", "abc123");
        // Deal 12 offers no online payment, so the form starts on cash on delivery and lists only
        // two methods. Deal 11 lists no transfer.
        OrderForm noOnline = withAddress("12");
        assertEquals(string(R.string.cash_on_delivery), text(noOnline, R.id.pay_function_tv));
        assertEquals("[货到付款, 转账给商家]", payMethods(noOnline));
        assertEquals("[在线支付, 货到付款]", payMethods(withAddress("11")));
        OrderForm alipayOnly = withAddress("3");
        payMethods(alipayOnly);
        // For deal 3, choosing transfer shows only the Alipay account and hides the WeChat one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(View.VISIBLE, alipayOnly.findViewById(R.id.ll_alipay).getVisibility());
        assertEquals(View.GONE, alipayOnly.findViewById(R.id.ll_wechatpay).getVisibility());
    }

    @Test
    public void withoutAnAddressTheFormOpensAddAddressAndCloses() throws IOException {
        // This account has no saved address, so the form starts AddAddress and finishes at once.
        signIn("dawei", "abc123");
        OrderForm form = orderForm(store("1"));
        assertEquals(AddAddress.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(form.isFinishing());
    }

    @Test
    public void anotherAddressChosenBecomesTheDefault() throws IOException {
        signIn("xiaoming", "abc123");
        OrderForm form = withAddress("1");
        click(form.findViewById(R.id.selectAddress));
        Intent pick = nextStarted();
        SelectAddress select = open(SelectAddress.class, pick);
        ListView addresses = select.findViewById(R.id.activity_select_address_lv_lv);
        row(addresses, 1);
        // Picking the second address finishes SelectAddress. Its result is handed to the form,
        // which reloads and shows that address.
        pick(addresses, 1);
        waitFor(select::isFinishing);
        shadowOf(form).receiveResult(pick, shadowOf(select).getResultCode(), null);
        waitFor(() -> text(form, R.id.activity_order_form_address).equals("市南区香港中路10号 写字楼12层"));
    }
}
