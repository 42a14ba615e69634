/*
 * Drives the forum screens end to end under Robolectric. The home activity's category pager opens
 * a board, the board's list opens a post, and the reply, comment-reply and post-form activities
 * are each built from the intent the screen before them started. Results are handed back with
 * receiveResult so that the calling screen reloads. Every list read first waits in loaded for the
 * swipe refresh to stop. Posts come from the server data behind the inherited api helper, seedPost
 * adds more through it, and signIn has to run before any screen that needs a user.
 */
package com.syneria.qingyou.forum;

import static com.syneria.qingyou.support.Ui.click;
import static com.syneria.qingyou.support.Ui.idle;
import static com.syneria.qingyou.support.Ui.nextStarted;
import static com.syneria.qingyou.support.Ui.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.syneria.qingyou.BbsActivity;
import com.syneria.qingyou.BbsAddActivity;
import com.syneria.qingyou.BbsCommentReplyActivity;
import com.syneria.qingyou.BbsEditActivity;
import com.syneria.qingyou.BbsItemActivity;
import com.syneria.qingyou.BbsReplyActivity;
import com.syneria.qingyou.LoginActivity;
import com.syneria.qingyou.Main;
import com.syneria.qingyou.R;
import com.syneria.qingyou.bean.Bbs;
import com.syneria.qingyou.support.AppTest;
import com.syneria.qingyou.support.Ui;
import com.syneria.qingyou.tool.ImageEditActivity;
import com.syneria.qingyou.tool.ImageShowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xutils.image.AsyncDrawable;

public class ForumTest extends AppTest {
    /**
     * Raw view ids, passed straight to findViewById, for the post form's two submit buttons. Each
     * one finishes the form once every field is filled.
     */
    private static final int SURE = 2131493041, SEND = 2131493065;

    @Test
    public void boardFiltersBySubCategorySortAndDistrict() {
        BbsActivity board = board(main(), 0);
        assertEquals("招聘求职", text(board, R.id.title));
        assertEquals(asList("IT公司招聘前端", "招聘服务员", "求职：中韩翻译"), titles(board));
        // Each filter opens a menu first. The sub-category menu needs a row in both its title
        // column and its main column.
        click(board.findViewById(R.id.business_ll));
        pick(board, R.id.double_menu_title, 0);
        pick(board, R.id.double_menu_main, 0);
        assertEquals(asList("IT公司招聘前端", "招聘服务员"), titles(board));
        click(board.findViewById(R.id.sort_ll));
        pick(board, R.id.menu_title, 1);
        assertEquals("人气最高", text(board, R.id.business_sp_sort));
        assertEquals(asList("招聘服务员", "IT公司招聘前端"), titles(board));
        click(board.findViewById(R.id.service_ll));
        pick(board, R.id.menu_title, 4);
        assertEquals("崂山区", text(board, R.id.business_sp_position));
        assertEquals(asList("IT公司招聘前端"), titles(board));
    }

    @Test
    public void boardLoadsPagesOfTenUntilTheLast() throws IOException {
        for (int i = 0; i < 9; i++) {
            seedPost("post" + i);
        }
        BbsActivity board = board(main(), 0);
        assertEquals(10, titles(board).size());
        pullUp(board);
        waitFor(() -> titles(board).size() == 12);
        assertEquals("求职：中韩翻译", titles(board).get(11));
        pullUp(board);
        assertEquals(board.getString(R.string.no_more_the), text(board, R.id.pull_to_refresh_loadmore_text));
        assertEquals(12, titles(board).size());
    }

    @Test
    public void aDistrictPickedWhileAPageLoadsShowsItsPostsOnly() {
        for (int i = 0; i < 9; i++) {
            seedPost("post" + i);
        }
        BbsActivity board = board(main(), 0);
        assertEquals(10, titles(board).size());
        // The district menu is opened before the pull-up, so the pick lands while the next page is
        // still loading.
        click(board.findViewById(R.id.service_ll));
        pullUp(board);
        pick(board, R.id.menu_title, 4);
        waitFor(() -> titles(board).contains("IT公司招聘前端"));
        assertEquals(asList("IT公司招聘前端"), titles(board));
    }

    @Test
    public void postShowsItsImagesAndCommentsWhoseImagesOpenFullScreen() {
        BbsItemActivity post = post(2, "青岛哪里的海边人少？");
        assertEquals("　　周末想去看海，求推荐。", text(post, R.id.main));
        assertEquals(1, ((ViewGroup) post.findViewById(R.id.lv_list)).getChildCount());
        ListView comments = comments(post);
        assertEquals(2, comments.getAdapter().getCount());
        View row = comments.getAdapter().getView(0, null, comments);
        assertEquals("石老人海水浴场早上人少。", text(row, R.id.store_tab_comment_adapter_main));
        assertEquals("大伟", text(row, R.id.store_tab_comment_adapter_username));
        // Taps the first cell of the comment's image grid.
        click(((ViewGroup) row.findViewById(R.id.store_tab_comment_adapter_gv)).getChildAt(0));
        Intent show = nextStarted();
        assertEquals(ImageShowActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(asList("https://api.example:6628/app/img/bbs_comment/236_0.png"), show.getStringArrayListExtra("urls"));
    }

    @Test
    public void commentWithAPhotoShowsUnderThePost() throws IOException {
        signIn("xiaoming", "abc123");
        BbsItemActivity post = post(2, "青岛哪里的海边人少？");
        // Lets the comments finish loading before the reply button is tapped.
        comments(post);
        click(post.findViewById(R.id.reply));
        Intent toReply = nextStarted();
        BbsReplyActivity reply = Robolectric.buildActivity(BbsReplyActivity.class, toReply).setup().get();
        click(reply.findViewById(R.id.submit));
        assertEquals(reply.getString(R.string.to_completed_yo), ShadowToast.getTextOfLatestToast());
        pickPhoto(reply, reply.findViewById(R.id.add_image));
        assertEquals(1, ((ViewGroup) reply.findViewById(R.id.activity_comment_gl_images)).getChildCount());
        ((EditText) reply.findViewById(R.id.main)).setText("下午人也不多");
        click(reply.findViewById(R.id.submit));
        waitFor(reply::isFinishing);
        assertEquals(reply.getString(R.string.comments_success), ShadowToast.getTextOfLatestToast());
        // Copies the finished reply screen's result code, so the post reacts as it would on a real
        // return; no data intent is needed.
        shadowOf(post).receiveResult(toReply, shadowOf(reply).getResultCode(), null);
        ListView comments = comments(post);
        assertEquals(3, comments.getAdapter().getCount());
        View row = comments.getAdapter().getView(2, null, comments);
        assertEquals("下午人也不多", text(row, R.id.store_tab_comment_adapter_main));
        assertEquals(1, ((ViewGroup) row.findViewById(R.id.store_tab_comment_adapter_gv)).getChildCount());
    }

    @Test
    public void repliesToACommentAreReadAndAdded() throws IOException {
        signIn("xiaoming", "abc123");
        BbsItemActivity post = post(0, "招聘服务员");
        ListView comments = comments(post);
        View row = comments.getAdapter().getView(0, null, comments);
        assertEquals("1", text(row, R.id.store_tab_comment_adapter_tv_num));
        click(row.findViewById(R.id.store_tab_comment_adapter_ll_num));
        Intent toReplies = nextStarted();
        BbsCommentReplyActivity replies = Robolectric.buildActivity(BbsCommentReplyActivity.class, toReplies).setup().get();
        ListView list = replies.findViewById(R.id.lv_list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("老李烤肉", text(list.getAdapter().getView(0, null, list), R.id.username));
        click(replies.findViewById(R.id.submit));
        assertEquals(replies.getString(R.string.to_completed_yo), ShadowToast.getTextOfLatestToast());
        EditText input = replies.findViewById(R.id.et_title);
        input.setText("周六可以吗？");
        click(replies.findViewById(R.id.submit));
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("周六可以吗？", text(list.getAdapter().getView(1, null, list), R.id.main));
        assertEquals("", input.getText().toString());
        // Back finishes the replies screen with a result code, which is then delivered to the post
        // so that its comments reload.
        click(replies.findViewById(R.id.back));
        shadowOf(post).receiveResult(toReplies, shadowOf(replies).getResultCode(), null);
        comments = comments(post);
        assertEquals("2", text(comments.getAdapter().getView(0, null, comments), R.id.store_tab_comment_adapter_tv_num));
    }

    @Test
    public void newPostWithNinePhotosShowsOnItsBoard() throws IOException {
        signIn("xiaoming", "abc123");
        BbsActivity board = board(main(), 2);
        titles(board);
        click(board.findViewById(R.id.submit));
        Intent toForm = nextStarted();
        BbsAddActivity form = Robolectric.buildActivity(BbsAddActivity.class, toForm).setup().get();
        fill(form, 2, 2, 0, "八大关拍照", "哪里拍照好看？");
        // The add-photo control is the first child of the form's image container.
        View add = ((ViewGroup) form.findViewById(R.id.fl)).getChildAt(0);
        for (int i = 0; i < 9; i++) {
            pickPhoto(form, add);
        }
        // The ninth photo hides the add control.
        assertEquals(View.GONE, add.getVisibility());
        click(form.findViewById(SURE));
        waitFor(form::isFinishing);
        shadowOf(board).receiveResult(toForm, shadowOf(form).getResultCode(), null);
        assertEquals("八大关拍照", titles(board).get(0));
        pick(board, R.id.lv_list, 0);
        BbsItemActivity post = Robolectric.buildActivity(BbsItemActivity.class, nextStarted()).setup().get();
        assertEquals(9, ((ViewGroup) post.findViewById(R.id.lv_list)).getChildCount());
    }

    @Test
    public void postFormWantsEveryFieldAndItsOtherButtonSendsToo() throws IOException {
        Main main = main();
        BbsActivity board = board(main, 3);
        titles(board);
        click(board.findViewById(R.id.submit));
        assertEquals(board.getString(R.string.no_login), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        signIn("xiaoming", "abc123");
        click(board.findViewById(R.id.submit));
        Intent toForm = nextStarted();
        BbsAddActivity form = Robolectric.buildActivity(BbsAddActivity.class, toForm).setup().get();
        click(form.findViewById(SEND));
        assertEquals(form.getString(R.string.to_completed_yo), ShadowToast.getTextOfLatestToast());
        fill(form, 3, 3, 1, "中韩翻译", "");
        // Clears the recorded toasts, so that the next assertion proves the second tap raised its
        // own toast rather than seeing the first one again.
        ShadowToast.reset();
        click(form.findViewById(SEND));
        assertEquals(form.getString(R.string.to_completed_yo), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.main)).setText("周末有空");
        click(form.findViewById(SEND));
        waitFor(form::isFinishing);
        shadowOf(board).receiveResult(toForm, shadowOf(form).getResultCode(), null);
        assertEquals("中韩翻译", titles(board).get(0));
    }

    @Test
    public void myPostsAreEditedInTheFormAndDeletedAfterConfirming() throws IOException {
        signIn("xiaoming", "abc123");
        Main main = main();
        click(main.findViewById(R.id.main_ll_me));
        click(main.findViewById(R.id.activity_me_ll_announcement));
        BbsEditActivity mine = Robolectric.buildActivity(BbsEditActivity.class, nextStarted()).setup().get();
        assertEquals(asList("青岛哪里的海边人少？", "周末兼职发传单"), titles(mine));
        pick(mine, R.id.lv_list, 0);
        Intent toForm = nextStarted();
        BbsAddActivity form = Robolectric.buildActivity(BbsAddActivity.class, toForm).setup().get();
        EditText title = form.findViewById(R.id.title);
        assertEquals("青岛哪里的海边人少？", title.getText().toString());
        assertEquals("市南区", text(form, R.id.address));
        assertEquals("自由讨论 - 闲聊", text(form, R.id.category));
        assertEquals("周末想去看海，求推荐。", text(form, R.id.main));
        ViewGroup images = form.findViewById(R.id.fl);
        assertEquals(2, images.getChildCount());
        ImageView image = (ImageView) images.getChildAt(0);
        // Waits until the first photo's drawable is no longer the loader's in-progress
        // AsyncDrawable, so the form holds the loaded image before saving.
        waitFor(() -> image.getDrawable() != null && !(image.getDrawable() instanceof AsyncDrawable));
        title.setText("青岛哪里的海边人少");
        click(form.findViewById(SURE));
        waitFor(form::isFinishing);
        shadowOf(mine).receiveResult(toForm, shadowOf(form).getResultCode(), null);
        assertEquals(asList("青岛哪里的海边人少", "周末兼职发传单"), titles(mine));
        pick(mine, R.id.lv_list, 0);
        BbsAddActivity again = Robolectric.buildActivity(BbsAddActivity.class, nextStarted()).setup().get();
        assertEquals(2, ((ViewGroup) again.findViewById(R.id.fl)).getChildCount());
        ListView list = mine.findViewById(R.id.lv_list);
        // Calls the long-click listener directly with position and id 1, which targets the second
        // post.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mine.getString(R.string.del_bbs), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> titles(mine).size() == 1);
        assertEquals(asList("青岛哪里的海边人少"), titles(mine));
    }

    @Test
    public void anEditedPostsPhotoThatFailsToLoadIsToldAndLeftOffTheForm() {
        signIn("xiaoming", "abc123");
        // Fetches the signed-in user's posts through the api helper; passing null as the second
        // argument sends no request body.
        JsonObject post = api("v3/bbs.php?user_id=xiaoming", null).getAsJsonArray("bbs").get(0).getAsJsonObject();
        post.getAsJsonArray("images").get(0).getAsJsonObject().addProperty("image", "https://api.example:6628/app/none.png");
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), BbsAddActivity.class).putExtra("data", new Gson().fromJson(post, Bbs.BbsBean.class));
        BbsAddActivity form = Robolectric.buildActivity(BbsAddActivity.class, edit).setup().get();
        waitFor(() -> form.getString(R.string.load_erro).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ((ViewGroup) form.findViewById(R.id.fl)).getChildCount());
    }

    @Test
    public void commentsRepliesAndMyPostsNeedLogin() {
        Main main = main();
        click(main.findViewById(R.id.main_ll_me));
        click(main.findViewById(R.id.activity_me_ll_announcement));
        assertEquals(main.getString(R.string.no_login), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Returns to the index tab so that the category pager is on screen again for board.
        click(main.findViewById(R.id.main_ll_index));
        BbsActivity board = board(main, 0);
        pick(board, R.id.lv_list, titles(board).indexOf("招聘服务员"));
        BbsItemActivity post = Robolectric.buildActivity(BbsItemActivity.class, nextStarted()).setup().get();
        ListView comments = comments(post);
        click(post.findViewById(R.id.reply));
        // Building the reply screen is enough for it to start the login screen; nothing is tapped
        // on it.
        Robolectric.buildActivity(BbsReplyActivity.class, nextStarted()).setup();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(comments.getAdapter().getView(0, null, comments).findViewById(R.id.store_tab_comment_adapter_ll_num));
        BbsCommentReplyActivity replies = Robolectric.buildActivity(BbsCommentReplyActivity.class, nextStarted()).setup().get();
        ((EditText) replies.findViewById(R.id.et_title)).setText("你好");
        click(replies.findViewById(R.id.submit));
        assertEquals(replies.getString(R.string.no_login), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private static Main main() {
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /**
     * Tiles sit three to a pager page, so the tile's page is tile / 3 and its slot is tile % 3.
     * For example, tile 2 is page 0, slot l3, and tile 3 is page 1, slot l1. The method waits
     * until the pager has built its pages.
     */
    private static BbsActivity board(Main main, int tile) {
        ViewGroup tiles = main.findViewById(R.id.vp_category);
        waitFor(() -> tiles.getChildCount() > 0);
        View page = tiles.getChildAt(tile / 3);
        click(page.findViewById(new int[]{R.id.l1, R.id.l2, R.id.l3}[tile % 3]));
        return Robolectric.buildActivity(BbsActivity.class, nextStarted()).setup().get();
    }

    /**
     * Opens the board and then the row whose title matches, so callers name posts by title instead
     * of by list position.
     */
    private static BbsItemActivity post(int tile, String title) {
        BbsActivity board = board(main(), tile);
        pick(board, R.id.lv_list, titles(board).indexOf(title));
        return Robolectric.buildActivity(BbsItemActivity.class, nextStarted()).setup().get();
    }

    /** Titles of the posts listed, once the list has loaded. */
    private static List<String> titles(Activity screen) {
        // Only rows whose adapter item is a Bbs.BbsBean are counted, so the list holds post titles
        // in adapter order.
        ListView list = loaded(screen, R.id.lv_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Bbs.BbsBean) {
                titles.add(((Bbs.BbsBean) list.getAdapter().getItem(i)).getTitle());
            }
        }
        return titles;
    }

    private static ListView comments(BbsItemActivity post) {
        return loaded(post, R.id.lv_comment);
    }

    private static ListView loaded(Activity screen, int list) {
        // Polls the refresh layout with id lv until it stops refreshing. The idle call comes first
        // so that the check does not run ahead of queued work.
        SwipeRefreshLayout refresh = screen.findViewById(R.id.lv);
        idle(0);
        waitFor(() -> !refresh.isRefreshing());
        return screen.findViewById(list);
    }

    private static void pick(Activity screen, int list, int row) {
        // Looks the list up by id on the given screen and passes the row to the shared Ui.pick.
        Ui.pick(screen.findViewById(list), row);
    }

    /** Scrolls the list to its end and pulls it up further. */
    private static void pullUp(Activity screen) {
        ListView list = screen.findViewById(R.id.lv_list);
        // Selecting the last row puts the list at its end, so the swipe on the refresh layout acts
        // as a pull for the next page rather than a refresh.
        list.setSelection(list.getCount() - 1);
        // Gives the list time to lay out the selection before the swipe.
        idle(100);
        Ui.swipeUp(screen.findViewById(R.id.lv));
    }

    /** Picks district, board and sub-category in the form's lists, and types title and content. */
    private static void fill(BbsAddActivity form, int district, int board, int sub, String title, String content) {
        // The district and category pickers share the list with id elv. After the board row at
        // index board is picked, its sub-categories follow it, so the sub-category is row board +
        // 1 + sub. For example, board 2 and sub 0 pick row 3.
        click(form.findViewById(R.id.address));
        pick(form, R.id.elv, district);
        click(form.findViewById(R.id.category));
        pick(form, R.id.elv, board);
        pick(form, R.id.elv, board + 1 + sub);
        ((EditText) form.findViewById(R.id.title)).setText(title);
        ((EditText) form.findViewById(R.id.main)).setText(content);
    }

    /** Taps the add-photo control and hands back a photo as the image editor does. */
    private static void pickPhoto(Activity screen, View add) throws IOException {
        // Writes a 60 by 40 JPEG into the cache and returns its path in the image extra with
        // result code 1. The same file is overwritten on each call, so nine calls add that one
        // file nine times.
        click(add);
        Intent edit = shadowOf(screen).getNextStartedActivity();
        // Confirms that the tapped control started the image editor before a result is faked for
        // it.
        assertEquals(ImageEditActivity.class.getName(), edit.getComponent().getClassName());
        File photo = new File(screen.getCacheDir(), "photo.jpg");
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(screen).receiveResult(edit, 1, new Intent().putExtra("image", photo.getPath()));
    }

    private static void seedPost(String title) {
        // Posts with the same category, sub-category and district each time, and only the title
        // changes. The board tests find these posts on tile 0.
        api("v3/bbs_ok.php", "user_id=dawei&category=hr&sub_category=qiuzhi&district=shinan&content=c&title=" + title);
    }

    private static String text(Activity screen, int id) {
        // Searches the whole decor view, so that any view on the screen can be read.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        // The id must name a TextView or one of its subclasses, because the view is cast to
        // TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
