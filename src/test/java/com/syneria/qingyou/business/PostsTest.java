/*
 * Covers the merchant's announcement board and review screens against the test backend, both
 * opened from the dashboard. Lists are checked by count and by row text through MerchantTest.row
 * and text(). reply() drives ReplyActivity for both a post and a review: it waits for the existing
 * replies, submits one and expects it as the new last row. Paging and failed loads are triggered
 * with swipeUp and Backend.down.
 */
package com.syneria.qingyou.business;

import static com.syneria.qingyou.support.Ui.click;
import static com.syneria.qingyou.support.Ui.idle;
import static com.syneria.qingyou.support.Ui.nextStarted;
import static com.syneria.qingyou.support.Ui.swipeUp;
import static com.syneria.qingyou.support.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syneria.qingyou.R;
import com.syneria.qingyou.ReplyActivity;
import com.syneria.qingyou.business.activity.AddBBSActivity;
import com.syneria.qingyou.tool.ImageShowActivity;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

public class PostsTest extends MerchantTest {

    @Test
    public void morePostsLoadAtTheEndAndAFailedLoadStopsTheSpinner() throws IOException {
        MainActivity dashboard = dashboard();
        // Eight new posts plus the three seeded ones make eleven, one more than the first load of
        // ten.
        for (int i = 0; i < 8; i++) {
            api("v3/tweets_ok.php", "deal_id=1&user_id=laoli&title=T" + i + "&content=C" + i);
        }
        MerchantsBBSActivity posts = open(dashboard.findViewById(R.id.announcement), MerchantsBBSActivity.class);
        ListView list = posts.findViewById(R.id.lv_list);
        waitFor(() -> list.getCount() == 10);
        // Row 9 must be in view before swipeUp, so the list is at its end and asks for more; the
        // eleventh row is the oldest seeded post.
        list.setSelection(9);
        idle(100);
        swipeUp(posts.findViewById(R.id.rl));
        waitFor(() -> list.getCount() == 11);
        assertEquals("五一特惠", text(row(list, 10), R.id.store_tab_business_talk_adapter_tv_title));

        // A board opened while the backend is down must both show load_erro and stop its spinner.
        Backend.down(true);
        MerchantsBBSActivity offline = open(dashboard.findViewById(R.id.announcement), MerchantsBBSActivity.class);
        SwipeRefreshLayout refresh = offline.findViewById(R.id.rl);
        waitFor(() -> offline.getString(R.string.load_erro).equals(ShadowToast.getTextOfLatestToast()) && !refresh.isRefreshing());
    }

    @Test
    public void postsAreListedRepliedToAndAddedWithNinePhotos() throws IOException {
        MerchantsBBSActivity posts = open(dashboard().findViewById(R.id.announcement), MerchantsBBSActivity.class);
        ListView list = posts.findViewById(R.id.lv_list);
        // Three seeded posts, the oldest at row 2 with one reply so far.
        waitFor(() -> list.getCount() == 3);
        assertEquals("五一特惠", text(row(list, 2), R.id.store_tab_business_talk_adapter_tv_title));
        reply(open(row(list, 2).findViewById(R.id.store_tab_business_talk_adapter_ll), ReplyActivity.class), 1);

        AddBBSActivity add = open(posts.findViewById(R.id.add_bbs), AddBBSActivity.class);
        // Nine pictures fill the post. A tenth tap on comment_img starts no activity, so nothing
        // waits for an image editor.
        for (int i = 0; i < 9; i++) {
            click(add.findViewById(R.id.comment_img));
            pickImage(add);
        }
        click(add.findViewById(R.id.comment_img));
        assertNull(shadowOf(add).getNextStartedActivity());
        type(add, R.id.title, "端午特惠");
        type(add, R.id.activity_comment_et_comment, "端午节粽子免费送。");
        click(add.findViewById(R.id.activity_comment_tv_submit));
        waitFor(add::isFinishing);
        returnTo(add, posts);
        // The new post lists first, and its grid holds all nine images.
        waitFor(() -> list.getCount() == 4);
        assertEquals("端午特惠", text(row(list, 0), R.id.store_tab_business_talk_adapter_tv_title));
        assertEquals(9, ((ViewGroup) row(list, 0).findViewById(R.id.store_tab_business_talk_adapter_gv)).getChildCount());
    }

    @Test
    public void reviewsAreFilteredShownFullScreenAndRepliedTo() throws IOException {
        CommentActivity reviews = open(dashboard().findViewById(R.id.comment), CommentActivity.class);
        ListView list = reviews.findViewById(R.id.lv_list);
        waitFor(() -> list.getCount() == 5);
        // The filter buttons show each count next to its label: 5 in all, 3 favorable, 1 average
        // and 1 bad.
        assertEquals("[全部 5, 好评 3, 中评 1, 差评 1]", Arrays.asList(text(reviews, R.id.btn_all), text(reviews, R.id.btn_favorable),
                text(reviews, R.id.btn_average), text(reviews, R.id.btn_bad)).toString());
        click(reviews.findViewById(R.id.btn_bad));
        waitFor(() -> list.getCount() == 1);
        assertEquals("上菜太慢，等了四十分钟。", text(row(list, 0), R.id.store_tab_comment_adapter_main));
        // The average filter's single row is read without waiting.
        click(reviews.findViewById(R.id.btn_average));
        assertEquals("一般般，牛排骨有点咸。", text(row(list, 0), R.id.store_tab_comment_adapter_main));
        click(reviews.findViewById(R.id.btn_favorable));
        waitFor(() -> list.getCount() == 3);
        View first = row(list, 2);
        // Tapping the second image of that favorable review opens ImageShowActivity with the
        // review's two urls and sign 1, matching the tapped index.
        click(((ViewGroup) first.findViewById(R.id.store_tab_comment_adapter_gv)).getChildAt(1));
        Intent show = nextStarted();
        assertEquals(ImageShowActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(2, show.getStringArrayListExtra("urls").size());
        assertEquals(1, show.getIntExtra("sign", 0));
        reply(open(first.findViewById(R.id.store_tab_comment_adapter_ll_num), ReplyActivity.class), 1);
    }

    /** Reads the replies there are and adds one. */
    private static void reply(ReplyActivity replies, int count) {
        ListView list = replies.findViewById(R.id.lv_list);
        // The existing replies must have loaded before typing, so that count + 1 really means one
        // new reply.
        waitFor(() -> list.getCount() == count);
        type(replies, R.id.et_title, "欢迎再来！");
        click(replies.findViewById(R.id.submit));
        waitFor(() -> list.getCount() == count + 1);
        assertEquals("欢迎再来！", text(row(list, count), R.id.main));
    }
}
