/*
 * Tests of ordering from a shop's menu in StoreActivity and of the cart in ShopCar, plus static
 * helpers that the other order tests import. Server data is read and changed through api(path,
 * body) and parsed with Gson: orders and status read the customer's orders, and store builds the
 * shop screen from a deal's detail. row scrolls a list until a position is laid out and returns
 * that row's child view, which the taps and text checks then use. open asserts an intent's target
 * before building that activity, because started activities are only recorded. Some tests first
 * change server data, such as the shop's ordering switch or deleted dishes, and only then open the
 * shop.
 */
package com.syneria.qingyou.order;

import static com.syneria.qingyou.support.Ui.click;
import static com.syneria.qingyou.support.Ui.idle;
import static com.syneria.qingyou.support.Ui.nextStarted;
import static com.syneria.qingyou.support.Ui.pick;
import static com.syneria.qingyou.support.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.syneria.qingyou.LoginActivity;
import com.syneria.qingyou.OrderForm;
import com.syneria.qingyou.R;
import com.syneria.qingyou.ShopCar;
import com.syneria.qingyou.StoreActivity;
import com.syneria.qingyou.bean.Business;
import com.syneria.qingyou.bean.BusinessOrder;
import com.syneria.qingyou.pay.PayOnlineActivity;
import com.syneria.qingyou.support.AppTest;
import com.syneria.qingyou.tool.ImageShowActivity;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends AppTest {
    /**
     * Ids of a dish row's plus button, minus button and count label; the menu rows and the cart
     * rows both use them.
     */
    static final int ADD = R.id.store_tab_menu_adapter2_ib_add, SUB = R.id.store_tab_menu_adapter2_ib_sub, NUM = R.id.store_tab_menu_adapter2_tv_num;

    static List<BusinessOrder.OrdersBean> orders() {
        // Fetches the signed-in customer's orders again on each call; callers treat get(0) as the
        // most recent order.
        return new Gson().fromJson(api("v3/orders.php?user_id=xiaoming", null), BusinessOrder.class).getOrders();
    }

    static String status(String orderId) {
        // A linear search by order id, returning null when the id is absent. Callers compare the
        // result with the constant on the left, so null does not throw.
        for (BusinessOrder.OrdersBean o : orders()) {
            if (o.getOrder_id().equals(orderId)) {
                return o.getStatus();
            }
        }
        return null;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // A wrong target fails on this assertion instead of later, when the activity is built.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The shop's page, as a tap on it in a list opens it. */
    static StoreActivity store(String dealId) {
        // Only the first deal of the detail response is passed on, as the "data" extra.
        Business b = new Gson().fromJson(api("v3/deal_detail.php?deal_id=" + dealId, null), Business.class);
        return open(StoreActivity.class, new Intent(RuntimeEnvironment.getApplication(), StoreActivity.class).putExtra("data", b.getDeals().get(0)));
    }

    /** The row at position, scrolled into view once the list has it. */
    static View row(ListView list, int position) {
        idle(100);
        // The list may still be loading, so its count is polled until the position exists.
        waitFor(() -> list.getCount() > position);
        // setSelection scrolls the row in. A ListView keeps child views only for visible rows, so
        // the child index is taken relative to the first visible position: position 2 with first
        // visible 1 gives child 1.
        list.setSelection(position);
        waitFor(() -> list.getLastVisiblePosition() >= position && list.getFirstVisiblePosition() <= position);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void menuAddsAndRemovesDishesAndTheTotalFollows() {
        StoreActivity store = store("1");
        ListView dishes = store.findViewById(R.id.store_tab_menu_lv_list2);
        View pork = row(dishes, 0);
        assertEquals("五花肉", text(pork, R.id.store_tab_menu_adapter2_tv_title));
        // With none of the dish ordered yet, its minus button is hidden.
        assertEquals(View.INVISIBLE, pork.findViewById(SUB).getVisibility());
        click(pork.findViewById(ADD));
        click(pork.findViewById(ADD));
        click(pork.findViewById(SUB));
        // Two plus taps and one minus leave a count of 1, and the total shows that one dish's
        // price, 48.0.
        assertEquals("1", text(pork, NUM));
        assertEquals("￥48.0", text(store, R.id.activity_store_tv_total_cost));

        click(pork.findViewById(R.id.store_tab_menu_adapter2_iv));
        Intent photos = nextStarted();
        assertEquals(ImageShowActivity.class.getName(), photos.getComponent().getClassName());
        // The photo viewer receives the titles of the first category's dishes, in menu order.
        assertEquals("[五花肉, 牛排骨, 调味猪颈肉]", photos.getStringArrayListExtra("infos").toString());

        ListView categories = store.findViewById(R.id.store_tab_menu_lv_list1);
        // The category row is scrolled into view before pick, so that its view exists.
        row(categories, 2);
        pick(categories, 2);
        View free = row(dishes, 0);
        assertEquals("泡菜小菜(免费)", text(free, R.id.store_tab_menu_adapter2_tv_title));
        // A free dish offers no plus button.
        assertEquals(View.INVISIBLE, free.findViewById(ADD).getVisibility());
        View soju = row(dishes, 2);
        // 100 taps leave the count at 99, so quantities stop at 99. The total is then 2523.0 =
        // 48.0 + 99 × 25.0, the earlier dish plus 99 of this one.
        for (int i = 0; i < 100; i++) {
            click(soju.findViewById(ADD));
        }
        assertEquals("99", text(soju, NUM));
        assertEquals("￥2523.0", text(store, R.id.activity_store_tv_total_cost));
    }

    @Test
    public void aShopTakingNoOrdersOffersNoCartAndNoAddButtons() {
        // The shop's settings for deal 1 are posted with allow_purchase=0 before the shop is
        // built, so the screen reads them when it opens.
        api("v3/deals_status.php", "user_id=laoli&deal_id=1&status=1&allow_pay=1&allow_reserve=1&allow_purchase=0");
        StoreActivity store = store("1");
        View pork = row(store.findViewById(R.id.store_tab_menu_lv_list2), 0);
        assertEquals(View.INVISIBLE, pork.findViewById(ADD).getVisibility());
        assertEquals(View.GONE, store.findViewById(R.id.activity_store_ll_shop_car).getVisibility());
    }

    @Test
    public void cartChangesQuantitiesAndChecksOutOnceSignedIn() throws IOException {
        StoreActivity store = store("1");
        ListView dishes = store.findViewById(R.id.store_tab_menu_lv_list2);
        // Waiting for row 0 makes sure the menu has loaded before the empty cart is tapped.
        row(dishes, 0);
        click(store.findViewById(R.id.activity_store_ll_shop_car));
        // With nothing chosen, a tap on the cart starts no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        click(row(dishes, 0).findViewById(ADD));
        click(row(dishes, 1).findViewById(ADD));
        click(store.findViewById(R.id.activity_store_ll_shop_car));
        Intent toCart = nextStarted();
        ShopCar cart = open(ShopCar.class, toCart);
        ListView chosen = cart.findViewById(R.id.shopcar_lv_list);
        // The second dish added is the cart's second row.
        assertEquals("牛排骨", text(row(chosen, 1), R.id.store_tab_menu_adapter2_tv_title));
        click(row(chosen, 0).findViewById(ADD));
        click(row(chosen, 1).findViewById(SUB));
        assertEquals("2", text(row(chosen, 0), NUM));
        // A cart row brought down to 0 stays in the list.
        assertEquals("0", text(row(chosen, 1), NUM));

        click(cart.findViewById(R.id.store_content_orderform));
        // Checking out while signed out shows the not-logged-in toast and starts LoginActivity;
        // after signIn the same tap opens OrderForm.
        assertEquals(string(R.string.no_login), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        signIn("xiaoming", "abc123");
        click(cart.findViewById(R.id.store_content_orderform));
        Intent form = nextStarted();
        assertEquals(OrderForm.class.getName(), form.getComponent().getClassName());
        // The form's "map" extra holds quantities keyed by food id: food 101 has 2, from one tap
        // in the menu and one in the cart.
        assertEquals(2, ((Map<?, ?>) form.getSerializableExtra("map")).get("101"));

        // Closing the cart sets a result, which the test hands back to StoreActivity. The store's
        // total then follows the cart: 2 × 48.0 = 96.0, and the dish at 0 adds nothing.
        click(cart.findViewById(R.id._left));
        shadowOf(store).receiveResult(toCart, shadowOf(cart).getResultCode(), shadowOf(cart).getResultIntent());
        assertEquals("￥96.0", text(store, R.id.activity_store_tv_total_cost));
    }

    @Test
    public void aCartRowDrawnAgainAtZeroOffersNoMinus() {
        StoreActivity store = store("1");
        click(row(store.findViewById(R.id.store_tab_menu_lv_list2), 0).findViewById(ADD));
        click(store.findViewById(R.id.activity_store_ll_shop_car));
        ListView chosen = open(ShopCar.class, nextStarted()).findViewById(R.id.shopcar_lv_list);
        click(row(chosen, 0).findViewById(SUB));
        ((BaseAdapter) chosen.getAdapter()).notifyDataSetChanged();
        assertEquals("0 " + View.INVISIBLE, text(row(chosen, 0), NUM) + " " + row(chosen, 0).findViewById(SUB).getVisibility());
    }

    @Test
    public void aCategoryWithNoDishesIsSkippedAndTheLaterOnesStillOrder() throws IOException {
        // Foods 104 and 105 are deleted from deal 1 first, so a category ends up with no dishes
        // before the shop opens.
        api("v3/menus_del.php", "deal_id=1&user_id=laoli&food_id=104");
        api("v3/menus_del.php", "deal_id=1&user_id=laoli&food_id=105");
        signIn("xiaoming", "abc123");
        StoreActivity store = store("1");
        ListView categories = store.findViewById(R.id.store_tab_menu_lv_list1);
        row(categories, 2);
        pick(categories, 2);
        ListView dishes = store.findViewById(R.id.store_tab_menu_lv_list2);
        click(row(dishes, 2).findViewById(ADD));
        // One of the third category's third dish costs 25.0.
        assertEquals("￥25.0", text(store, R.id.activity_store_tv_total_cost));

        click(store.findViewById(R.id.activity_store_ll_shop_car));
        ShopCar cart = open(ShopCar.class, nextStarted());
        assertEquals("烧酒", text(row(cart.findViewById(R.id.shopcar_lv_list), 0), R.id.store_tab_menu_adapter2_tv_title));
        click(cart.findViewById(R.id.store_content_orderform));
        OrderForm form = open(OrderForm.class, nextStarted());
        // Submit is held back until the name field has text, that is, until the user's address has
        // filled the form.
        waitFor(() -> text(form, R.id.activity_order_form_username).length() > 0);
        click(form.findViewById(R.id.submit));
        assertEquals(PayOnlineActivity.class.getName(), nextStarted().getComponent().getClassName());
        BusinessOrder.OrdersBean placed = orders().get(0);
        // The newest order holds just that one dish, for an amount of 25.0.
        assertEquals("25.0 烧酒", placed.getAmount() + " " + placed.getFoods().get(0).getTitle());
    }

    @Test
    public void aFreeDishShowsNoCountAndDishesAfterAnEmptyCategoryStayInTheTotal() {
        api("v3/menus_del.php", "deal_id=1&user_id=laoli&food_id=104");
        api("v3/menus_del.php", "deal_id=1&user_id=laoli&food_id=105");
        StoreActivity store = store("1");
        ListView dishes = store.findViewById(R.id.store_tab_menu_lv_list2);
        click(row(dishes, 0).findViewById(ADD));
        ListView categories = store.findViewById(R.id.store_tab_menu_lv_list1);
        row(categories, 2);
        pick(categories, 2);
        // The free dish shows neither minus nor count, even while another dish is already in the
        // cart.
        assertEquals(View.INVISIBLE, row(dishes, 0).findViewById(SUB).getVisibility());
        assertEquals(View.INVISIBLE, row(dishes, 0).findViewById(NUM).getVisibility());
        click(row(dishes, 2).findViewById(ADD));

        click(store.findViewById(R.id.activity_store_ll_shop_car));
        Intent toCart = nextStarted();
        ShopCar cart = open(ShopCar.class, toCart);
        click(cart.findViewById(R.id._left));
        shadowOf(store).receiveResult(toCart, shadowOf(cart).getResultCode(), shadowOf(cart).getResultIntent());
        // After the cart round trip the total is 48.0 + 25.0 = 73.0, so the dish after the emptied
        // category is still counted.
        assertEquals("￥73.0", text(store, R.id.activity_store_tv_total_cost));
    }
}
