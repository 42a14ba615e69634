/*
 * Drives the shop page and the screens it opens (a post's replies, a review's replies, writing a
 * review) against the backend under Robolectric, checking what the page shows and which screens it
 * starts. Most tests build a StoreActivity from a shop record fetched the way the shops list hands
 * it over (deal, then store), then click views and use waitFor wherever content comes from
 * requests answered on the main looper. Robolectric only records started activities, so a test
 * reads each one with nextStarted and builds it itself, handing results back with receiveResult.
 * Tests that write replies or reviews call signIn first so Base holds a user.
 */
package com.syneria.qingyou.shops;

import static com.syneria.qingyou.shops.Rows.row;
import static com.syneria.qingyou.shops.Rows.text;
import static com.syneria.qingyou.shops.Rows.texts;
import static com.syneria.qingyou.support.Ui.click;
import static com.syneria.qingyou.support.Ui.nextStarted;
import static com.syneria.qingyou.support.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.syneria.qingyou.CommentActivity;
import com.syneria.qingyou.LoginActivity;
import com.syneria.qingyou.R;
import com.syneria.qingyou.ReplyActivity;
import com.syneria.qingyou.StoreActivity;
import com.syneria.qingyou.bean.Business;
import com.syneria.qingyou.support.AppTest;
import com.syneria.qingyou.tool.ImageEditActivity;
import com.syneria.qingyou.tool.ImageShowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StoreTest extends AppTest {

    @Test
    public void storePageShowsTheShopItsInfoAndPosts() throws IOException {
        // With a rating of 3.8 the checks pin the star boundary: the fourth star is drawn full and
        // the fifth empty.
        StoreActivity store = store(deal("1"));
        assertEquals("韩宫宴烤肉(城阳店)", text(store.getWindow().getDecorView(), R.id.activity_store_tv_title));
        assertEquals("3.8", text(store.getWindow().getDecorView(), R.id.activity_store_tv_star));
        assertEquals(R.drawable.star_full, shadowOf(((ImageView) store.findViewById(R.id.activity_store_iv_star4)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.star_empty, shadowOf(((ImageView) store.findViewById(R.id.activity_store_iv_star5)).getDrawable()).getCreatedFromResId());
        // The shop's picture arrives by a network load, so its drawable is only looked for once it
        // has been set.
        waitFor(() -> ((ImageView) store.findViewById(R.id.image_b)).getDrawable() != null);
        View info = store.findViewById(R.id.store_tab_business_sv);
        // The four fields are joined with spaces so that one assertion shows every difference at
        // once.
        assertEquals("城阳区正阳路168号 0532-80001013,13800000002 10:00-22:00 正宗风味，食材新鲜。欢迎光临！", text(info, R.id.store_tab_business_tv_address) + " "
                + text(info, R.id.store_tab_business_tv_tel) + " " + text(info, R.id.store_tab_business_tv_time) + " " + text(info, R.id.store_tab_business_tv_deal_detail));
        ListView posts = store.findViewById(R.id.store_tab_business_ll_talk);
        // The posts come from a separate request; three titles mean the list is complete.
        waitFor(() -> texts(posts, R.id.store_tab_business_talk_adapter_tv_title).size() == 3);
        assertEquals(Arrays.asList("营业时间调整", "新品上市", "五一特惠"), texts(posts, R.id.store_tab_business_talk_adapter_tv_title));
        // Only the third post has a reply, and the next check shows it also carries two pictures
        // in its grid.
        assertEquals(Arrays.asList("0", "0", "1"), texts(posts, R.id.store_tab_business_talk_adapter_tv_num));
        assertEquals(2, ((ViewGroup) row(posts, 2).findViewById(R.id.store_tab_business_talk_adapter_gv)).getChildCount());
    }

    @Test
    public void callDialsTheShopsFirstNumberOnly() throws IOException {
        StoreActivity store = store(deal("1"));
        // Both the row on the info tab and the tel view dial, and both must give the same number.
        click(store.findViewById(R.id.store_tab_business_ll_tel));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The telephone field holds two comma-separated numbers; only the first is dialed, with
        // its dash dropped.
        assertEquals("tel:053280001013", dial.getDataString());
        click(store.findViewById(R.id.tel));
        assertEquals("tel:053280001013", nextStarted().getDataString());

        // A three-digit number makes neither button start anything.
        JsonObject shortNumber = deal("2");
        shortNumber.addProperty("telephone", "110");
        store = store(shortNumber);
        click(store.findViewById(R.id.store_tab_business_ll_tel));
        click(store.findViewById(R.id.tel));
        // The queue is read directly rather than through nextStarted, which would wait 20 s for an
        // activity that never comes.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aPostsRepliesAreReadAndOneAdded() throws IOException {
        // Posting a reply needs a user in Base.
        signIn("xiaoming", "abc123");
        ReplyActivity reply = postReplies();
        ListView lv = reply.findViewById(R.id.lv_list);
        waitFor(() -> texts(lv, R.id.main).size() == 1);
        assertEquals("敏智 周末也有优惠吗？", text(row(lv, 0), R.id.username) + " " + text(row(lv, 0), R.id.main));

        // A submit with an empty field adds nothing, as the later wait for exactly two rows shows.
        click(reply.findViewById(R.id.submit));
        ((EditText) reply.findViewById(R.id.et_title)).setText("周末也八八折");
        click(reply.findViewById(R.id.submit));
        waitFor(() -> texts(lv, R.id.main).size() == 2);
        // The new reply goes last, under the signed-in user's nickname.
        assertEquals("小明 周末也八八折", text(row(lv, 1), R.id.username) + " " + text(row(lv, 1), R.id.main));
        // Opening the post afresh reads its replies from the backend again, proving the reply was
        // stored and not only added to the list.
        ListView again = postReplies().findViewById(R.id.lv_list);
        waitFor(() -> texts(again, R.id.main).size() > 0);
        assertEquals(Arrays.asList("周末也有优惠吗？", "周末也八八折"), texts(again, R.id.main));
    }

    @Test
    public void aPostReplyNeedsLogin() throws IOException {
        // No signIn here, so the submit meets no user.
        ReplyActivity reply = postReplies();
        ((EditText) reply.findViewById(R.id.et_title)).setText("有包间吗");
        click(reply.findViewById(R.id.submit));
        assertEquals(reply.getString(R.string.no_login), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The typed text stays in the field while the login screen is opened.
        assertEquals("有包间吗", ((EditText) reply.findViewById(R.id.et_title)).getText().toString());
    }

    @Test
    public void aReplyGoesToTheReviewShownAlsoWhenAPostIsNamedToo() {
        signIn("xiaoming", "abc123");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReplyActivity.class)
                .putExtra("comment_id", "201").putExtra("tweet_id", "401").putExtra("deal_id", "1");
        ReplyActivity reply = Robolectric.buildActivity(ReplyActivity.class, intent).setup().get();
        ListView lv = reply.findViewById(R.id.lv_list);
        // The one reply shown belongs to review 201, so the read went to the review.
        waitFor(() -> texts(lv, R.id.main).size() == 1);
        ((EditText) reply.findViewById(R.id.et_title)).setText("下次还来");
        click(reply.findViewById(R.id.submit));
        // The new reply lands after the review's own reply, so the write went to the review too.
        waitFor(() -> texts(lv, R.id.main).equals(Arrays.asList("谢谢惠顾，欢迎再来！", "下次还来")));
    }

    /** The replies of shop 1's oldest post, opened from its row. */
    private ReplyActivity postReplies() throws IOException {
        StoreActivity store = store(deal("1"));
        ListView posts = store.findViewById(R.id.store_tab_business_ll_talk);
        waitFor(() -> texts(posts, R.id.store_tab_business_talk_adapter_tv_title).size() == 3);
        // Row 2 is the post whose id, 401, the intent is checked for next.
        click(row(posts, 2).findViewById(R.id.store_tab_business_talk_adapter_ll));
        Intent intent = nextStarted();
        assertEquals("401", intent.getStringExtra("tweet_id"));
        // The recorded intent is replayed by building the screen from it.
        return Robolectric.buildActivity(ReplyActivity.class, intent).setup().get();
    }

    @Test
    public void reviewsFilterByRatingShowImagesAndTakeReplies() throws IOException {
        signIn("xiaoming", "abc123");
        StoreActivity store = store(deal("1"));
        ((TabLayout) store.findViewById(R.id.tabs)).getTabAt(2).select();
        ListView lv = store.findViewById(R.id.store_tab_comment_ll);
        waitFor(() -> texts(lv, R.id.store_tab_comment_adapter_main).size() == 5);
        View tab = store.findViewById(R.id.store_tab_comment_sv_comment);
        // Each filter button shows its count: five in all, split 3, 1 and 1.
        assertEquals("全部 5好评 3中评 1差评 1", text(tab, R.id.store_tab_comment_btn_all) + text(tab, R.id.store_tab_comment_btn_favorable)
                + text(tab, R.id.store_tab_comment_btn_average) + text(tab, R.id.store_tab_comment_btn_bad));
        // Each filter keeps the list's order and shows only reviews of that rating.
        click(tab.findViewById(R.id.store_tab_comment_btn_favorable));
        assertEquals(Arrays.asList("소라", "大伟", "敏智"), texts(lv, R.id.store_tab_comment_adapter_username));
        click(tab.findViewById(R.id.store_tab_comment_btn_average));
        assertEquals(Arrays.asList("一般般，牛排骨有点咸。"), texts(lv, R.id.store_tab_comment_adapter_main));
        click(tab.findViewById(R.id.store_tab_comment_btn_bad));
        assertEquals(Arrays.asList("上菜太慢，等了四十分钟。"), texts(lv, R.id.store_tab_comment_adapter_main));
        // Going back to all restores the five rows.
        click(tab.findViewById(R.id.store_tab_comment_btn_all));
        assertEquals(5, texts(lv, R.id.store_tab_comment_adapter_main).size());

        // The fifth row is review 201; its second thumbnail (child 1) is tapped.
        click(((ViewGroup) row(lv, 4).findViewById(R.id.store_tab_comment_adapter_gv)).getChildAt(1));
        Intent show = nextStarted();
        assertEquals(ImageShowActivity.class.getName(), show.getComponent().getClassName());
        // The viewer gets all of the review's picture URLs, named by review id and picture index,
        // and sign is 1, matching the tapped thumbnail.
        assertEquals(Arrays.asList("https://api.example:6628/app/img/review/201_0.png", "https://api.example:6628/app/img/review/201_1.png"),
                show.getStringArrayListExtra("urls"));
        assertEquals(1, show.getIntExtra("sign", 0));

        // The reply count opens the review's replies.
        click(row(lv, 4).findViewById(R.id.store_tab_comment_adapter_ll_num));
        Intent intent = nextStarted();
        ReplyActivity reply = Robolectric.buildActivity(ReplyActivity.class, intent).setup().get();
        ListView replies = reply.findViewById(R.id.lv_list);
        waitFor(() -> texts(replies, R.id.main).equals(Arrays.asList("谢谢惠顾，欢迎再来！")));
        ((EditText) reply.findViewById(R.id.et_title)).setText("下次还来");
        click(reply.findViewById(R.id.submit));
        waitFor(() -> texts(replies, R.id.main).size() == 2);
        click(reply.findViewById(R.id.back));
        // The back button's result is handed to the store with the same intent, as Robolectric
        // does not deliver it.
        shadowOf(store).receiveResult(intent, shadowOf(reply).getResultCode(), null);
        // The row's count reads 2 only after the store takes in the result and shows the reply
        // just added.
        waitFor(() -> text(row(lv, 4), R.id.store_tab_comment_adapter_tv_num).equals("2"));
    }

    @Test
    public void aReviewWithPhotosShowsInTheStoresReviews() throws IOException {
        signIn("xiaoming", "abc123");
        StoreActivity store = store(deal("1"));
        // The comment button opens the review screen.
        click(store.findViewById(R.id.comment));
        Intent intent = nextStarted();
        CommentActivity comment = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        // One small JPEG on disk serves as every edited picture.
        File photo = File.createTempFile("photo", ".jpg");
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // Each add opens the image editor, whose result (code 1 with the saved path in "image") is
        // fed back in turn.
        for (int i = 0; i < 9; i++) {
            click(comment.findViewById(R.id.activity_comment_tv_add));
            Intent edit = nextStarted();
            assertEquals(ImageEditActivity.class.getName(), edit.getComponent().getClassName());
            shadowOf(comment).receiveResult(edit, 1, new Intent().putExtra("image", photo.getPath()));
        }
        // After nine pictures a further add starts nothing, so nine is the limit.
        click(comment.findViewById(R.id.activity_comment_tv_add));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ((EditText) comment.findViewById(R.id.activity_comment_et_comment)).setText("第二次来，烤肉依旧好吃");
        click(comment.findViewById(R.id.activity_comment_bt_submit));
        // The screen finishes only once the upload succeeds.
        waitFor(comment::isFinishing);
        assertEquals(comment.getString(R.string.comments_success), ShadowToast.getTextOfLatestToast());

        // The store reloads its reviews when the review screen's result arrives.
        shadowOf(store).receiveResult(intent, shadowOf(comment).getResultCode(), null);
        ListView lv = store.findViewById(R.id.store_tab_comment_ll);
        waitFor(() -> texts(lv, R.id.store_tab_comment_adapter_main).size() == 6);
        // The new review is listed first, with all nine pictures.
        assertEquals("第二次来，烤肉依旧好吃", text(row(lv, 0), R.id.store_tab_comment_adapter_main));
        assertEquals(9, ((ViewGroup) row(lv, 0).findViewById(R.id.store_tab_comment_adapter_gv)).getChildCount());
    }

    @Test
    public void aReviewShowsInTheReviewsOfAStorePageRecreatedMeanwhile() {
        signIn("xiaoming", "abc123");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreActivity.class)
                .putExtra("data", new Gson().fromJson(deal("1"), Business.DealsBean.class));
        // The store page is recreated, as on a configuration change, before any review comes back.
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, intent).setup().recreate().get();
        ListView lv = store.findViewById(R.id.store_tab_comment_ll);
        waitFor(() -> texts(lv, R.id.store_tab_comment_adapter_main).size() == 5);
        // A review is posted straight to the backend, as another client would, so only a reload
        // from the server can show six.
        api("v3/comment_ok.php", "deal_id=1&user_id=xiaoming&content=again&rating=5");
        click(store.findViewById(R.id.comment));
        // Result code 1 delivered to the recreated page must still reach its reviews list.
        shadowOf(store).receiveResult(nextStarted(), 1, null);
        waitFor(() -> texts(lv, R.id.store_tab_comment_adapter_main).size() == 6);
    }

    @Test
    public void aReviewNeedsLoginAndContent() throws IOException {
        StoreActivity store = store(deal("1"));
        click(store.findViewById(R.id.comment));
        // Opening the review screen without a user starts the login screen at once, as checked
        // next.
        CommentActivity comment = Robolectric.buildActivity(CommentActivity.class, nextStarted()).setup().get();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        ((EditText) comment.findViewById(R.id.activity_comment_et_comment)).setText("不错");
        // Submitting while still signed out starts the login screen again.
        click(comment.findViewById(R.id.activity_comment_bt_submit));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        signIn("xiaoming", "abc123");
        ((EditText) comment.findViewById(R.id.activity_comment_et_comment)).setText("");
        click(comment.findViewById(R.id.activity_comment_bt_submit));
        // Once signed in, an empty review gives a toast and the screen stays open.
        waitFor(() -> "请输入评价内容".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(comment.isFinishing());
    }

    /** A shop as the shops tab's list hands it over. */
    private static JsonObject deal(String id) {
        // The detail endpoint answers with a deals array; its first entry is the shop record.
        return api("v3/deal_detail.php?deal_id=" + id, null).getAsJsonArray("deals").get(0).getAsJsonObject();
    }

    private static StoreActivity store(JsonObject deal) {
        // The record is turned into the bean the page reads from its "data" extra; setup then
        // takes the page through create, start and resume.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreActivity.class)
                .putExtra("data", new Gson().fromJson(deal, Business.DealsBean.class));
        return Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
    }
}
