/*
 * Drives the merchant's shop hub and its four menu screens through Robolectric, checking each
 * change against the backend's menus.php listing for deal 1. Each test reaches the hub with hub()
 * and opens a screen with open(), which clicks and then builds the activity that the click
 * started. It then acts through clicks, dialog answers or synthetic drags, and uses returnTo()
 * where a finished screen must hand its result back. The private helpers read rows by position:
 * title() reads ListView children, while row() and dish() read ExpandableListView children
 * scrolled into view. The seeded menu starts with three categories, which the sort test shows in
 * their order.
 */
package com.syneria.qingyou.business;

import static com.syneria.qingyou.support.Ui.click;
import static com.syneria.qingyou.support.Ui.idle;
import static com.syneria.qingyou.support.Ui.pick;
import static com.syneria.qingyou.support.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.syneria.qingyou.R;
import com.syneria.qingyou.business.activity.EditCategoryActivity;
import com.syneria.qingyou.business.activity.EditFoodActivity;
import com.syneria.qingyou.business.activity.SetMenuItem;
import com.syneria.qingyou.business.activity.SortCategoryActivity;
import com.syneria.qingyou.business.activity.SortFoodActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends MerchantTest {

    @Test
    public void onlyBackLeavesTheShopHub() throws IOException {
        ShopActivity hub = hub();
        // A key other than Back must leave the hub open, so the finish seen next can only come
        // from KEYCODE_BACK.
        hub.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(hub.isFinishing());
        hub.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(hub.isFinishing());
    }

    @Test
    public void categoriesAreAddedRenamedAndDeleted() throws IOException {
        ShopActivity hub = hub();
        // Each call to hub() signs in and builds a new dashboard before clicking its
        // shop_management entry.
        EditCategoryActivity edit = open(hub.findViewById(R.id.edit_category), EditCategoryActivity.class);
        ListView list = edit.findViewById(R.id.lv);
        // Add raises the title dialog, and answer() fills and confirms it; the test then waits for
        // the success toast.
        click(edit.findViewById(R.id.add));
        answer("烧烤套餐");
        waitToast("添加成功");

        // Picking a row raises the same title dialog for renaming. An empty title is refused with
        // complete_information, and this is asserted without waiting, so the refusal toast must
        // appear synchronously.
        pick(list, 0);
        answer("");
        assertEquals(edit.getString(R.string.complete_information), ShadowToast.getTextOfLatestToast());
        pick(list, 0);
        answer("精品烤肉");
        waitToast("修改成功");

        // With four rows (the three seeded ones plus the added one at the end), deleting row 2
        // leaves three, and the added category moves from index 3 to index 2.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 2);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(edit.getString(R.string.delete_category), shadowOf(ask).getMessage().toString());
        click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
        waitToast("已删除");
        waitFor(() -> list.getCount() == 3 && title(list, 0).equals("精品烤肉") && title(list, 2).equals("烧烤套餐"));

        // The test waits on the static ShopActivity.menu reaching three categories before it
        // compares the backend listing, so the hub has taken in the editor's result.
        click(edit.findViewById(R.id.back));
        returnTo(edit, hub);
        waitFor(() -> ShopActivity.menu.getMenus().size() == 3);
        assertEquals("[精品烤肉, 汤锅, 烧烤套餐]", menu().toString());
    }

    @Test
    public void categoriesAreReorderedByDrag() throws IOException {
        ShopActivity hub = hub();
        SortCategoryActivity sort = open(hub.findViewById(R.id.sort_category), SortCategoryActivity.class);
        ListView list = sort.findViewById(R.id.lv);
        // Dragging child 2 onto child 0 moves the third category to the top: [烤肉, 汤锅, 小菜饮品]
        // becomes [小菜饮品, 烤肉, 汤锅].
        drag(list, 2, 0);
        assertEquals("小菜饮品", title(list, 0));
        // Back with an unsubmitted order asks setting_no_submit, and the negative button keeps the
        // screen open.
        click(sort.findViewById(R.id.back));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(sort.getString(R.string.setting_no_submit), shadowOf(ask).getMessage().toString());
        click(ask.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(sort.isFinishing());

        // Submit finishes with RESULT_FIRST_USER, and only after that is the backend order
        // checked.
        click(sort.findViewById(R.id.submit));
        waitFor(sort::isFinishing);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(sort).getResultCode());
        assertEquals("[小菜饮品, 烤肉, 汤锅]", menu().toString());
    }

    @Test
    public void categorySortAsksOnTheBackKeyAndStaysOnOtherKeys() throws IOException {
        SortCategoryActivity sort = open(hub().findViewById(R.id.sort_category), SortCategoryActivity.class);
        // press() sends both the down and the up event through dispatchKeyEvent, so this covers
        // the screen's own key handling rather than a direct onKeyDown call.
        press(sort, KeyEvent.KEYCODE_VOLUME_UP);
        assertFalse(sort.isFinishing());
        drag(sort.findViewById(R.id.lv), 2, 0);
        press(sort, KeyEvent.KEYCODE_BACK);
        assertEquals(sort.getString(R.string.setting_no_submit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(sort.isFinishing());
    }

    @Test
    public void dishesAreAddedEditedAndDeleted() throws IOException {
        ShopActivity hub = hub();
        EditFoodActivity foods = open(hub.findViewById(R.id.edit_food), EditFoodActivity.class);
        ExpandableListView list = foods.findViewById(R.id.elv);
        // Every group row carries its own add button; the one in group 0 opens SetMenuItem for the
        // first category.
        SetMenuItem add = open(list.getChildAt(0).findViewById(R.id.add), SetMenuItem.class);
        type(add, R.id.et_dishes, "石锅拌饭");
        type(add, R.id.et_price, "32");
        // Name and price alone are refused with complete_information; the image picked next is
        // what lets the form submit.
        click(add.findViewById(R.id.ok));
        assertEquals(add.getString(R.string.complete_information), ShadowToast.getTextOfLatestToast());
        click(add.findViewById(R.id.image_ll));
        pickImage(add);
        click(add.findViewById(R.id.ok));
        waitFor(add::isFinishing);
        returnTo(add, foods);
        // The added dish is awaited at child index 3 of group 0.
        waitFor(() -> dish(list, 0, 3).equals("石锅拌饭"));

        // The clicked dish opens SetMenuItem with the update_menu title and its fields filled. The
        // saved price comes back as ￥ plus a decimal, so 52 reads ￥52.0.
        View first = row(list, 0, 0);
        list.performItemClick(first, list.getPositionForView(first), 0);
        SetMenuItem edit = next(SetMenuItem.class);
        assertEquals(edit.getString(R.string.update_menu), text(edit, R.id.t));
        assertEquals("五花肉", text(edit, R.id.et_dishes));
        type(edit, R.id.et_price, "52");
        click(edit.findViewById(R.id.ok));
        waitFor(edit::isFinishing);
        returnTo(edit, foods);
        waitFor(() -> text(row(list, 0, 0), R.id.price).equals("￥52.0"));

        // After confirm_delete, child 0 becomes the dish that followed it, and the added dish is
        // still in the backend listing.
        click(row(list, 0, 0).findViewById(R.id.sub));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(foods.getString(R.string.confirm_delete), shadowOf(ask).getMessage().toString());
        click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> dish(list, 0, 0).equals("牛排骨"));
        assertTrue(api("menus.php?deal_id=1").toString().contains("\"石锅拌饭\""));
    }

    @Test
    public void dishesAreReorderedAndMovedByDrag() throws IOException {
        ShopActivity hub = hub();
        SortFoodActivity sort = open(hub.findViewById(R.id.sort_food), SortFoodActivity.class);
        ListView list = sort.findViewById(R.id.lv_list);
        // drag() indexes laid-out child views of one flat list that holds both category headers
        // and dishes, so each drag changes the indexes the next drag uses.
        drag(list, 1, 0);
        drag(list, 0, 2);
        assertEquals("烤肉", title(list, 0));
        drag(list, 5, 1);
        drag(list, 4, 2);
        click(sort.findViewById(R.id.submit));
        waitFor(sort::isFinishing);
        // Flattening every category's dish titles, with | closing each category, checks the order
        // within categories and the moves between them in one string.
        List<String> foods = new ArrayList<>();
        for (JsonElement m : api("menus.php?deal_id=1").getAsJsonArray("menus")) {
            for (JsonElement f : m.getAsJsonObject().getAsJsonArray("foods")) {
                foods.add(f.getAsJsonObject().get("title").getAsString());
            }
            foods.add("|");
        }
        assertEquals("[大酱汤, 调味猪颈肉, 五花肉, 牛排骨, |, 部队锅, |, 泡菜小菜(免费), 大麦茶(免费), 烧酒, 米酒, |]", foods.toString());
    }

    private static ShopActivity hub() throws IOException {
        return open(dashboard().findViewById(R.id.shop_management), ShopActivity.class);
    }

    /** Types the text into the title dialog and confirms it. */
    private static void answer(String text) {
        // Only the most recently shown AlertDialog is filled, so answer() must run right after the
        // action that raised the dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.et_title)).setText(text);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The category titles that the customer's menu shows. */
    private static List<String> menu() throws IOException {
        List<String> titles = new ArrayList<>();
        for (JsonElement m : api("menus.php?deal_id=1").getAsJsonArray("menus")) {
            titles.add(m.getAsJsonObject().get("title").getAsString());
        }
        return titles;
    }

    private static String title(ListView list, int row) {
        // getChildAt takes a child index, not an adapter position, so this fits only rows that are
        // laid out; an absent row reads as "".
        return text(list.getChildAt(row), R.id.title);
    }

    /** The row of the dish, scrolled into view. */
    private static View row(ExpandableListView list, int group, int child) {
        // The flat position counts group headers and the children of expanded groups.
        // MerchantTest.row then scrolls to that position and returns its view.
        return row(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)));
    }

    private static String dish(ExpandableListView list, int group, int child) {
        return text(row(list, group, child), R.id.title);
    }

    private static void press(Activity screen, int key) {
        // Down and then up, followed by idle(0), so whatever the key raises is in place before the
        // caller asserts.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        idle(0);
    }

    /** Drags a row by a finger moved vertically onto another row, and lets go. */
    private static void drag(ListView list, int from, int to) {
        View a = list.getChildAt(from), b = list.getChildAt(to);
        // The finger goes down at the centre of row from, moves at the same x to the vertical
        // centre of row to, and lifts there. For rows 48 px high with tops at 0 and 96, it goes
        // from y=24 to y=120.
        float x = a.getWidth() / 2f, y = b.getTop() + b.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Event times are 100 ms apart and all share one down time t, so they form a single
        // gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, a.getTop() + a.getHeight() / 2f, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y, 0));
        // Waiting for no pending layout means getChildAt reflects the reordered rows for the next
        // drag or assertion.
        waitFor(() -> !list.isLayoutRequested());
    }
}
