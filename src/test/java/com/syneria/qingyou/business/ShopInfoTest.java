/*
 * Tests the merchant's shop form, the activity.ShopActivity as distinct from the hub ShopActivity
 * in this package: its validation, the saving of every field, and how it loads unusual shop data.
 * The first test reaches the form through the dashboard and the hub, then checks the backend's
 * deals_cnt.php record and the dashboard name. The other two build the form directly with form(),
 * which fetches that record, lets a lambda change its first deal, and passes the result as the
 * Shops extra named shop. pickTime() answers the time dialog, and str() reads JSON strings.
 */
package com.syneria.qingyou.business;

import static com.syneria.qingyou.support.Ui.click;
import static com.syneria.qingyou.support.Ui.idle;
import static com.syneria.qingyou.support.Ui.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.syneria.qingyou.R;
import com.syneria.qingyou.bean.Shops;

import java.io.IOException;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ShopInfoTest extends MerchantTest {

    @Test
    public void editedShopIsSavedAndShownBack() throws IOException {
        MainActivity dashboard = dashboard();
        ShopActivity hub = open(dashboard.findViewById(R.id.shop_management), ShopActivity.class);
        com.syneria.qingyou.business.activity.ShopActivity form = open(hub.findViewById(R.id.shop_management),
                com.syneria.qingyou.business.activity.ShopActivity.class);
        // The form opens with the current shop name; after that name is emptied, submit is refused
        // with to_completed_yo.
        assertEquals("韩宫宴烤肉(城阳店)", text(form, R.id.activity_store_management_et_store_name));
        type(form, R.id.activity_store_management_et_store_name, "");
        click(form.findViewById(R.id.activity_store_management_btn_submit));
        assertEquals(form.getString(R.string.to_completed_yo), ShadowToast.getTextOfLatestToast());

        type(form, R.id.activity_store_management_et_store_name, "韩宫宴烤肉(市南店)");
        type(form, R.id.activity_store_management_et_contact_number, "0532-80001099");
        type(form, R.id.activity_store_management_et_address, "香港中路10号");
        type(form, R.id.activity_store_management_et_business_introduction, "新店开业");
        type(form, R.id.activity_store_management_et_business_profile, "炭火烤肉");
        type(form, R.id.alipay_content, "new@alipay.example");
        type(form, R.id.wechatpay_content, "new_wx");
        pickTime(form.findViewById(R.id.activity_store_management_ll_starting_time), 9, 30);
        pickTime(form.findViewById(R.id.activity_store_management_ll_end_time), 23, 5);
        ((Spinner) form.findViewById(R.id.activity_store_management_sp_hotel_downtown)).setSelection(2);
        // activity_all shows the category list. Child 0 of group 1 is clicked through its flat
        // position minus the first visible position, which sets the label 休闲娱乐 - KTV and saves
        // category yule with sub_category ktv.
        click(form.findViewById(R.id.activity_store_management_ll_activity_all));
        ExpandableListView categories = form.findViewById(R.id.elv);
        categories.expandGroup(1);
        idle(0);
        int ktv = categories.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
        categories.performItemClick(categories.getChildAt(ktv - categories.getFirstVisiblePosition()), ktv, 0);
        assertEquals("休闲娱乐 - KTV", text(form, R.id.categorie));
        // The saved category is still the KTV one after the list is reopened, group 0 is expanded
        // and select_ll is tapped.
        click(form.findViewById(R.id.activity_store_management_ll_activity_all));
        categories.expandGroup(0);
        idle(0);
        click(form.findViewById(R.id.select_ll));
        // The logo and the store photo each go through the image editor, and both are saved under
        // /upload/.
        click(form.findViewById(R.id.activity_store_management_iv_avatar_shop));
        pickImage(form);
        click(form.findViewById(R.id.activity_store_management_iv_store_photos));
        pickImage(form);
        click(form.findViewById(R.id.activity_store_management_btn_submit));
        waitToast("保存成功");

        JsonObject deal = api("deals_cnt.php?user_id=laoli").getAsJsonArray("deals").get(0).getAsJsonObject();
        // Joining the fields into one string lets a single assertion show every saved value.
        assertEquals("韩宫宴烤肉(市南店) 0532-80001099 09:30 23:05 yule ktv 新店开业 炭火烤肉 new@alipay.example new_wx",
                String.join(" ", str(deal, "title"), str(deal, "telephone"), str(deal, "opening_time"), str(deal, "closing_time"),
                        str(deal, "category"), str(deal, "sub_category"), str(deal, "deal_detail"), str(deal, "deal_description"),
                        str(deal, "deal_alipay"), str(deal, "deal_wechat")));
        JsonObject at = deal.getAsJsonObject("location");
        assertEquals("shinan 香港中路10号", str(at, "district") + " " + str(at, "address1"));
        assertEquals(true, str(deal, "logo_url").contains("/upload/") && str(deal, "image_url").contains("/upload/"));

        // Results are passed back from the form to the hub and then to the dashboard, which must
        // show the new name.
        click(form.findViewById(R.id.commodity_back));
        returnTo(form, hub);
        click(hub.findViewById(R.id.back));
        returnTo(hub, dashboard);
        waitFor(() -> text(dashboard, R.id.name).equals("韩宫宴烤肉(市南店)"));
    }

    @Test
    public void shopWithAnUnknownCategoryAndNoHoursOpensAndTakesHours() {
        // An unknown category leaves the label empty, and with no opening time a picked time still
        // shows as HH:MM, e.g. 9 and 30 give 09:30.
        com.syneria.qingyou.business.activity.ShopActivity form = form(deal -> {
            deal.addProperty("category", "none");
            deal.addProperty("opening_time", "");
        });
        assertEquals("", text(form, R.id.categorie));
        pickTime(form.findViewById(R.id.activity_store_management_ll_starting_time), 9, 30);
        assertEquals("09:30", text(form, R.id.activity_store_management_tv_starting_time));
    }

    @Test
    public void aLogoThatDidNotLoadIsKept() {
        // Submitting the unchanged form with a logo_url that does not load must keep the stored
        // logo.
        String logo = str(api("deals_cnt.php?user_id=laoli").getAsJsonArray("deals").get(0).getAsJsonObject(), "logo_url");
        com.syneria.qingyou.business.activity.ShopActivity form = form(
                deal -> deal.addProperty("logo_url", "https://api.example:6628/app/upload/none.jpg"));
        click(form.findViewById(R.id.activity_store_management_btn_submit));
        waitToast("保存成功");
        assertEquals(logo, str(api("deals_cnt.php?user_id=laoli").getAsJsonArray("deals").get(0).getAsJsonObject(), "logo_url"));
    }

    /** laoli's shop form, opened on his shop as changed. */
    private static com.syneria.qingyou.business.activity.ShopActivity form(Consumer<JsonObject> change) {
        // The activity is built straight from an intent, so no dashboard or hub is involved;
        // signing in still comes first.
        signIn("laoli", "abc123");
        JsonObject shop = api("deals_cnt.php?user_id=laoli");
        change.accept(shop.getAsJsonArray("deals").get(0).getAsJsonObject());
        Intent intent = new Intent().putExtra("shop", new Gson().fromJson(shop, Shops.class));
        return Robolectric.buildActivity(com.syneria.qingyou.business.activity.ShopActivity.class, intent).setup().get();
    }

    private static void pickTime(android.view.View row, int hour, int minute) {
        click(row);
        // The row click must have made a TimePickerDialog the latest dialog, since that dialog is
        // set and confirmed here.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static String str(JsonObject o, String key) {
        // Throws if the key is absent, so a missing field fails the test rather than reading as
        // "".
        return o.get(key).getAsString();
    }
}
