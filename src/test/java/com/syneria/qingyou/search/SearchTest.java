/*
 * Exercises the Search screen. A keyword search lists the matching shops, opens one, and can be
 * left with the back button. Past keywords come back as suggestions ordered by how often they were
 * used and filtered by the typed text. The typed text is kept across a saved instance state, and
 * the history is emptied through the overflow menu. submit types a keyword, presses Enter and
 * waits for the loading dialog to close before returning the result list. titles reads the deal
 * beans behind the results, and suggestions reads the suggestion rows in screen order.
 */
package com.syneria.qingyou.search;

import static com.syneria.qingyou.support.Ui.click;
import static com.syneria.qingyou.support.Ui.pick;
import static com.syneria.qingyou.support.Ui.idle;
import static com.syneria.qingyou.support.Ui.nextStarted;
import static com.syneria.qingyou.support.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syneria.qingyou.Main;
import com.syneria.qingyou.R;
import com.syneria.qingyou.Search;
import com.syneria.qingyou.StoreActivity;
import com.syneria.qingyou.bean.Business;
import com.syneria.qingyou.support.AppTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SearchTest extends AppTest {
    /**
     * This is the floating search view library's id for its text field, not one of the app's own
     * ids.
     */
    private static final int QUERY = com.arlib.floatingsearchview.R.id.search_bar_text;

    @Test
    public void findsShopsAndOpensOne() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        waitFor(() -> main.findViewById(R.id.index_search) != null);
        click(main.findViewById(R.id.index_search));
        Intent intent = nextStarted();
        assertEquals(Search.class.getName(), intent.getComponent().getClassName());
        Search search = Robolectric.buildActivity(Search.class, intent).setup().get();
        ListView results = submit(search, "海鲜");
        // Exactly two shops match, in this order, so pick(results, 1) below opens the second one.
        assertEquals(Arrays.asList("釜山海鲜汤", "老船长海鲜饺子"), titles(results));

        pick(results, 1);
        intent = nextStarted();
        assertEquals(StoreActivity.class.getName(), intent.getComponent().getClassName());
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
        assertEquals("老船长海鲜饺子", ((TextView) store.findViewById(R.id.activity_store_tv_title)).getText().toString());

        click(search.findViewById(R.id.search_back));
        // The back button of the search bar finishes Search.
        assertTrue(search.isFinishing());
    }

    @Test
    public void keepsPastSearchesAsSuggestionsByUseUntilCleared() {
        ActivityController<Search> controller = Robolectric.buildActivity(Search.class).setup();
        Search search = controller.get();
        // The first keyword is used twice and the second three times; the third, used once further
        // down, finds nothing.
        for (String keyword : new String[]{"烤肉", "海鲜", "烤肉", "海鲜", "海鲜"}) {
            submit(search, keyword);
        }
        assertEquals(0, submit(search, "火锅").getAdapter().getCount());
        // A search with no hits shows no_more but is still recorded in the history.
        assertEquals(View.VISIBLE, search.findViewById(R.id.no_more).getVisibility());
        EditText query = search.findViewById(QUERY);
        query.setText("");
        query.clearFocus();
        // Emptying the text and moving focus away and back makes the view list suggestions for an
        // empty query, that is, the whole history.
        query.requestFocus();
        // Most used comes first: three uses, then two, then one.
        assertEquals(Arrays.asList("海鲜", "烤肉", "火锅"), suggestions(search));
        // One typed character narrows the list to the one stored keyword that matches it.
        query.setText("烤");
        assertEquals(Arrays.asList("烤肉"), suggestions(search));
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        // Writing the Bundle to a Parcel and reading it back reproduces how the system stores
        // state, so the restored Search must show the typed text again.
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Search restored = Robolectric.buildActivity(Search.class).setup(parcel.readBundle(Search.class.getClassLoader())).get();
        assertEquals("烤", ((EditText) restored.findViewById(QUERY)).getText().toString());

        RecyclerView list = search.findViewById(com.arlib.floatingsearchview.R.id.suggestions_list);
        // Clicking the top suggestion runs that keyword as a search.
        click(list.getChildAt(0));
        ListView results = search.findViewById(R.id.search_lv);
        waitFor(() -> results.getAdapter().getCount() > 0);
        assertEquals(Arrays.asList("韩宫宴烤肉(城阳店)"), titles(results));

        click(search.findViewById(com.arlib.floatingsearchview.R.id.search_bar_overflow_menu));
        // The overflow menu opens as a popup window whose content is a ListView, with
        // clear-history as its first item.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(search.getString(R.string.cust_clear_history), ((TextView) menu.getChildAt(0).findViewById(R.id.title)).getText().toString());
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        // Idling lets the item click show its confirmation dialog before the test looks for it.
        idle(0);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        query.setText("");
        query.clearFocus();
        query.requestFocus();
        // After the confirmed clear, an empty query lists no suggestions.
        assertEquals(new ArrayList<String>(), suggestions(search));
    }

    /** Types the keyword and presses the keyboard's search key; returns the results once they came. */
    private static ListView submit(Search search, String keyword) {
        EditText query = search.findViewById(QUERY);
        query.setText(keyword);
        query.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The latest dialog right after Enter is the loading dialog; once it is hidden, the
        // results have been set.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        return search.findViewById(R.id.search_lv);
    }

    private static List<String> titles(ListView results) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            // The adapter's items are DealsBean objects, so titles come from the data itself, not
            // from drawn views.
            titles.add(((Business.DealsBean) results.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    /** The suggestions as shown, top to bottom. */
    private static List<String> suggestions(Search search) {
        // Idling half a second lets the suggestion list finish its update and layout pass.
        idle(500);
        RecyclerView list = search.findViewById(com.arlib.floatingsearchview.R.id.suggestions_list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        // Child order need not match screen order, so the rows are sorted by their top edge.
        rows.sort(Comparator.comparingInt(View::getTop));
        List<String> texts = new ArrayList<>();
        for (View row : rows) {
            texts.add(((TextView) row.findViewById(com.arlib.floatingsearchview.R.id.body)).getText().toString());
        }
        return texts;
    }
}
