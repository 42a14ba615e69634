/*
 * Covers the shop side of the Me tab: applying to open a shop on WantNewShopActivity, the personal
 * applicant type that hides the licence fields, a category with no subcategories, and a merchant
 * entering the back office. The application test fills every field, sets hours through the private
 * time helper and pictures through pickPicture, and submits twice to show that the two licence
 * pictures are required. Afterwards the Me tab's business row starts an activity whose intent
 * carries status true, and the account's identity reads "2".
 */
package com.syneria.qingyou.me;

import static com.syneria.qingyou.support.Ui.click;
import static com.syneria.qingyou.support.Ui.idle;
import static com.syneria.qingyou.support.Ui.nextStarted;
import static com.syneria.qingyou.support.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import com.syneria.qingyou.Main;
import com.syneria.qingyou.R;
import com.syneria.qingyou.WantNewShopActivity;
import com.syneria.qingyou.base.Base;
import com.syneria.qingyou.bean.CategoryConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ShopTest extends MeBase {

    @Test
    public void appliesToOpenAShop() throws Exception {
        signIn("dawei", "abc123");
        Main main = meTab();
        // dawei is not yet a merchant; the backstage row appears with the start-business label.
        waitFor(() -> main.findViewById(R.id.activity_me_ll_backstage).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.start_open_business), text(main, R.id.set_business));
        click(main.findViewById(R.id.set_business));
        WantNewShopActivity shop = next();
        type(shop, R.id.name, "大伟小馆");
        type(shop, R.id.tel_number, "0532-8888888");
        type(shop, R.id.address, "市南区东海路9号");
        type(shop, R.id.profile, "家常菜");
        type(shop, R.id.introduction, "二十年老店");
        time(shop, R.id.start_time_ll, 9);
        time(shop, R.id.end_time_ll, 21);
        assertEquals("09:00", text(shop, R.id.start_time));
        ((Spinner) shop.findViewById(R.id.hotel_downtown)).setSelection(2);
        click(shop.findViewById(R.id.categorie));
        ExpandableListView categories = shop.findViewById(R.id.elv);
        // Flat position 0 is the group header and 1 its first child, so position 2 picks the
        // group's second child, shown as group name and child name joined by a dash.
        categories.expandGroup(0);
        categories.performItemClick(null, 2, 0);
        assertEquals("美食 - 韩国料理", text(shop, R.id.categorie));
        assertEquals(View.GONE, shop.findViewById(R.id.select_ll).getVisibility());
        // Opens the category picker again and closes it by clicking the parent view.
        click(shop.findViewById(R.id.categorie));
        idle(100);
        click(shop.findViewById(R.id.parent));
        // Four pictures are given first; submitting then is refused until both licence pictures
        // are added too.
        for (int id : new int[]{R.id.avatar_shop, R.id.store_photos, R.id.card_image, R.id.surroundings_image}) {
            pickPicture(shop, id);
        }
        View submit = shop.findViewById(R.id.submit);
        clickFor(submit, shop.getString(R.string.to_completed_yo));
        pickPicture(shop, R.id.license1_image);
        pickPicture(shop, R.id.license2_image);
        clickFor(submit, "申请已提交，请等待审核");
        // After a successful submit the info panel replaces the form.
        assertEquals(View.VISIBLE, shop.findViewById(R.id.ll_info).getVisibility());
        assertEquals(View.GONE, shop.findViewById(R.id.info_ll).getVisibility());

        // Handing the shop screen's result back lets the business row open the pending-review
        // screen.
        click(shop.findViewById(R.id.back));
        back(main, shop);
        click(main.findViewById(R.id.set_business));
        Intent review = nextStarted();
        assertTrue(review.getBooleanExtra("status", false));
        assertEquals("2", signIn("dawei", "abc123").user.getUser().getIdentity());
    }

    @Test
    public void personalApplicantsNeedNoLicences() {
        WantNewShopActivity shop = Robolectric.buildActivity(WantNewShopActivity.class).setup().get();
        View licences = shop.findViewById(R.id.license_ll);
        assertEquals(View.VISIBLE, licences.getVisibility());
        click(shop.findViewById(R.id.type_ll));
        // The first type in the dialog is personal, which hides the licence section.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(View.GONE, licences.getVisibility());
        assertEquals(shop.getString(R.string.personal), text(shop, R.id.type));
    }

    @Test
    public void aCategoryWithoutSubCategoriesAsksForOneInsteadOfCrashing() {
        // Fetches the category config, removes the first category's subcategories, and stores the
        // result in Base before the screen is built, so the screen reads the altered config.
        JsonObject config = api("v3/category.php", null);
        config.getAsJsonArray("categories_1").get(0).getAsJsonObject().remove("subcategories");
        ((Base) RuntimeEnvironment.getApplication()).categoryConfig = new Gson().fromJson(config, CategoryConfig.class);
        WantNewShopActivity shop = Robolectric.buildActivity(WantNewShopActivity.class).setup().get();
        for (int id : new int[]{R.id.name, R.id.tel_number, R.id.address, R.id.profile, R.id.introduction}) {
            type(shop, id, "x");
        }
        time(shop, R.id.start_time_ll, 9);
        time(shop, R.id.end_time_ll, 21);
        ((Spinner) shop.findViewById(R.id.hotel_downtown)).setSelection(2);
        click(shop.findViewById(R.id.categorie));
        ((ExpandableListView) shop.findViewById(R.id.elv)).performItemClick(null, 0, 0);
        assertEquals("美食", text(shop, R.id.categorie));
        // Submit gives the incomplete-form toast rather than crashing; the pictures are also
        // missing here.
        clickFor(shop.findViewById(R.id.submit), shop.getString(R.string.to_completed_yo));
    }

    @Test
    public void aMerchantEntersTheBackOffice() throws Exception {
        signIn("laoli", "abc123");
        Main main = meTab();
        waitFor(() -> text(main, R.id.set_business).equals(main.getString(R.string.mine_shop)));
        click(main.findViewById(R.id.set_business));
        // A merchant's business row opens the back office and finishes Main.
        assertEquals(com.syneria.qingyou.business.MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /**
     * Opens the time picker for the field, sets the hour with zero minutes and confirms, so hour 9
     * reads 09:00.
     */
    private static void time(WantNewShopActivity shop, int id, int hour) {
        click(shop.findViewById(id));
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, 0);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        idle(0);
    }
}
