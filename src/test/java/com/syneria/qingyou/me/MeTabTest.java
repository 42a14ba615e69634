/*
 * Exercises the rows of Main's Me tab: managing addresses, feedback, the about page, clearing the
 * image cache, sharing by SMS, switching language, the prompts shown when logged out, and the
 * merchant row. Each test opens Main with meTab or builds it directly, clicks a row, then uses
 * next and back from MeBase to build started screens and return their results. List rows are built
 * on demand by the private row helper, which asks the adapter for a new view, so row text reflects
 * the adapter's data at that moment.
 */
package com.syneria.qingyou.me;

import static com.syneria.qingyou.support.Ui.click;
import static com.syneria.qingyou.support.Ui.nextStarted;
import static com.syneria.qingyou.support.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.syneria.qingyou.AboutActivity;
import com.syneria.qingyou.AddAddress;
import com.syneria.qingyou.Feedback;
import com.syneria.qingyou.LoginActivity;
import com.syneria.qingyou.Main;
import com.syneria.qingyou.MainActivity;
import com.syneria.qingyou.R;
import com.syneria.qingyou.SelectAddress;
import com.syneria.qingyou.base.Base;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class MeTabTest extends MeBase {

    @Test
    public void managesAddresses() throws Exception {
        signIn("xiaoming", "abc123");
        Main main = meTab();
        click(main.findViewById(R.id.activity_me_ll_edit_address));
        SelectAddress list = next();
        assertEquals(list.getString(R.string.edit_address), text(list, R.id.title));
        ListView rows = list.findViewById(R.id.activity_select_address_lv_lv);
        // xiaoming starts with two addresses.
        waitFor(() -> rows.getAdapter().getCount() == 2);

        click(list.findViewById(R.id.activity_select_address_tv_add));
        AddAddress add = next();
        type(add, R.id.activity_add_address_et_name, "李华");
        type(add, R.id.activity_add_address_et_tel, "13900000001");
        type(add, R.id.activity_add_address_et_address1, "市北区辽宁路1号");
        View save = add.findViewById(R.id.activity_add_address_actionBar_right);
        // Saving without the second address line is refused as incomplete.
        clickFor(save, add.getString(R.string.to_completed_yo));
        type(add, R.id.activity_add_address_et_address2, "101室");
        clickFor(save, "保存成功");
        back(list, add);
        waitFor(() -> rows.getAdapter().getCount() == 3);
        // The new address lands at position 2, with its two lines joined by a space.
        assertEquals("市北区辽宁路1号 101室", text(row(rows, 2), R.id.select_activity_adapter_address));

        // The setting link switches the list to edit mode, where each row shows its edit button.
        click(list.findViewById(R.id.activity_select_address_tv_setting));
        View edit = row(rows, 2).findViewById(R.id.select_activity_adapter_tv_edit);
        assertEquals(View.VISIBLE, edit.getVisibility());
        click(edit);
        AddAddress change = next();
        assertEquals("李华", text(change, R.id.activity_add_address_et_name));
        type(change, R.id.activity_add_address_et_address2, "202室");
        clickFor(change.findViewById(R.id.activity_add_address_actionBar_right), "保存成功");
        back(list, change);
        waitFor(() -> text(row(rows, 2), R.id.select_activity_adapter_address).endsWith("202室"));

        // Deleting the first row after confirming leaves two rows, with the added address now at
        // position 1.
        click(row(rows, 0).findViewById(R.id.iv_delete));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.confirm_delete), shadowOf(ask).getMessage().toString());
        clickFor(ask.getButton(DialogInterface.BUTTON_POSITIVE), "已删除");
        waitFor(() -> rows.getAdapter().getCount() == 2);
        assertEquals("李华", text(row(rows, 1), R.id.select_activity_adapter_username));
    }

    @Test
    public void sendsFeedback() {
        Main main = meTab();
        click(main.findViewById(R.id.activity_me_ll_feedback));
        Feedback feedback = next();
        type(feedback, R.id.feedback_et_name, "小王");
        type(feedback, R.id.feedback_et_tel, "13900000002");
        View send = feedback.findViewById(R.id.user_center_fragment_bt_out);
        // Logged out, feedback with a name and phone but no content is refused and the screen
        // stays open.
        clickFor(send, "请输入反馈内容");
        assertFalse(feedback.isFinishing());
        type(feedback, R.id.feedback_et_main, "希望增加更多商家");
        clickFor(send, "感谢您的反馈");
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void opensAboutForTheLanguage() {
        Main main = meTab();
        click(main.findViewById(R.id.activity_me_ll_about));
        AboutActivity about = next();
        // With no language chosen the about page loads in Chinese.
        assertEquals("http://app.example/app/about.php?language=zh", shadowOf((WebView) about.findViewById(R.id.web)).getLastLoadedUrl());
    }

    @Test
    public void clearsTheImageCache() {
        Main main = meTab();
        // Switches between the index and Me tabs, re-reading the cache label each time, until it
        // is no longer 0.00MB.
        waitFor(() -> {
            click(main.findViewById(R.id.main_ll_index));
            click(main.findViewById(R.id.main_ll_me));
            return !text(main, R.id.activity_me_tv_cache).equals("0.00MB");
        });
        click(main.findViewById(R.id.activity_me_ll_cleanCache));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.clear_cache_ok), shadowOf(ask).getMessage().toString());
        click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
        // After confirming, the label reads 0.00MB at once, without any wait.
        assertEquals("0.00MB", text(main, R.id.activity_me_tv_cache));
    }

    @Test
    public void sharesTheAppBySms() {
        Main main = meTab();
        click(main.findViewById(R.id.activity_me_ll_share));
        AlertDialog board = ShadowAlertDialog.getLatestAlertDialog();
        // The share board lists seven targets; the seventh, at index 6, is SMS.
        assertEquals(7, board.getListView().getAdapter().getCount());
        assertEquals("短信", board.getListView().getAdapter().getItem(6));
        shadowOf(board).clickOnItem(6);
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS body is the share title followed by a space and the app's address.
        assertEquals(main.getString(R.string.share_title) + " https://api.app.example:6628", sms.getStringExtra("sms_body"));
        assertTrue(ShadowLog.getLogsForTag("MeFragment").stream().anyMatch(l -> l.msg.equals("success")));
    }

    @Test
    public void switchesToKorean() {
        Main main = meTab();
        click(main.findViewById(R.id.activity_me_ll_language));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Choosing the second language stores ko and finishes Main, which restarts through
        // MainActivity and then a new Main, built here in the order they were started.
        assertEquals("ko", prefs().getString("language", null));
        assertTrue(main.isFinishing());
        MainActivity splash = next();
        Main again = next();
        assertTrue(splash.isFinishing());
        assertEquals("ko", ((Base) again.getApplication()).language);
        assertEquals("마이", text(again, R.id.main_tv_me));
        click(again.findViewById(R.id.main_ll_me));
        assertEquals("한국어", text(again, R.id.language));
    }

    @Test
    public void loggedOutTheAccountRowsAskForLogin() {
        Main main = meTab();
        assertEquals(View.GONE, main.findViewById(R.id.activity_me_ll_backstage).getVisibility());
        // Each of these four rows, logged out, shows the no-login toast and starts LoginActivity.
        for (int id : new int[]{R.id.activity_me_ll_edit_address, R.id.activity_me_ll_management, R.id.activity_me_ll_reservation, R.id.activity_me_ll_announcement}) {
            ShadowToast.reset();
            click(main.findViewById(id));
            assertEquals(main.getString(R.string.no_login), ShadowToast.getTextOfLatestToast());
            assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void aMerchantOfTheSecondKindSeesItsShopRow() {
        // Setting the identity to "4" on the signed-in user before Main is built makes the
        // backstage row show the my-shop label.
        signIn("laoli", "abc123").user.getUser().setIdentity("4");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        waitFor(() -> main.findViewById(R.id.activity_me_ll_backstage) != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.activity_me_ll_backstage).getVisibility());
        assertEquals(main.getString(R.string.mine_shop), text(main, R.id.set_business));
    }

    private static View row(ListView rows, int position) {
        // A null convertView makes the adapter build a new row view on each call.
        return rows.getAdapter().getView(position, null, rows);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
