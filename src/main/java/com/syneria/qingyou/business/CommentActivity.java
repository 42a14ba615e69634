/*
 * Lists the customer comments on the first deal of the Shops passed as the "shop" extra, with
 * filters for all, good, average or bad ratings. refresh requests the comment endpoint with that
 * deal's id, Gson turns the reply into bean_comment, and loading() sorts its comments by rating
 * into three lists and rewrites the four counter labels. The inner Adapter reads bean_comment or
 * one of those lists, depending on type, which the four filter buttons set before asking it to
 * redraw. Pull-to-refresh and load-more both go through refresh, and each reply replaces the
 * previous data in full.
 */
package com.syneria.qingyou.business;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jaeger.ninegridimageview.NineGridImageView;
import com.jaeger.ninegridimageview.NineGridImageViewAdapter;
import com.syneria.qingyou.R;
import com.syneria.qingyou.ReplyActivity;
import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.bean.Comment;
import com.syneria.qingyou.bean.Shops;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;
import com.syneria.qingyou.tool.ImageShowActivity;
import com.syneria.qingyou.view.RefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_comment)
public class CommentActivity extends BaseActivity {

    /**
     * all, favorable, average and bad carry the counter text written by loading(); the btn_ fields
     * below are bound to the same four views and carry the selected-filter styling.
     */
    @ViewInject(R.id.btn_all)
    private TextView all;
    @ViewInject(R.id.btn_favorable)
    private TextView favorable;
    @ViewInject(R.id.btn_average)
    private TextView average;
    @ViewInject(R.id.btn_bad)
    private TextView bad;
    @ViewInject(R.id.btn_all)
    private TextView btn_all;
    @ViewInject(R.id.btn_favorable)
    private TextView btn_favorable;
    @ViewInject(R.id.btn_average)
    private TextView btn_average;
    @ViewInject(R.id.btn_bad)
    private TextView btn_bad;
    @ViewInject(R.id.no_comment)
    private TextView no_comment;
    @ViewInject(R.id.lv_list)
    private ListView lv_list;
    @ViewInject(R.id.rl_list)
    private RefreshLayout rl_list;
    @ViewInject(R.id._title)
    private LinearLayout _title;

    /**
     * Last parsed reply; it is null until the first successful request, and loading() and getCount
     * both check for that.
     */
    private Comment bean_comment;
    /**
     * Subsets of bean_comment's comments split by rating and rebuilt together by loading(), so
     * their sizes add up to the count shown under all.
     */
    private List<Comment.CommentsBean> list_good;
    private List<Comment.CommentsBean> list_average;
    private List<Comment.CommentsBean> list_bad;

    private LayoutInflater inflater;
    /**
     * Selected filter: 0 all, 1 good, 2 average, 3 bad, the same numbering as CommentScore's
     * values. Only the four button handlers change it.
     */
    private int type = 0;
    private Adapter adapter;

    private Shops shops;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        if (base.getSdk() < 19) {
            _title.setVisibility(View.GONE);
        }

        inflater = LayoutInflater.from(this);

        list_good = new ArrayList<>();
        list_average = new ArrayList<>();
        list_bad = new ArrayList<>();

        adapter = new Adapter();
        // The adapter is attached before any data arrives; while getCount is 0 the list shows
        // no_comment in its place.
        lv_list.setAdapter(adapter);
        lv_list.setEmptyView(no_comment);

        // refresh reads getDeals().get(0) from this object, so the caller must pass a Shops
        // holding at least one deal.
        shops = getIntent().getParcelableExtra("shop");

        // bean_comment is still null here, so this call returns at once and the counters keep
        // their layout text until the first reply.
        loading();

        // The colors cycle in the refresh spinner; the distance and size settings only tune the
        // pull gesture.
        rl_list.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        rl_list.setDistanceToTriggerSync(100);
        rl_list.setSize(SwipeRefreshLayout.DEFAULT);
        rl_list.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(0);
            }
        });
        rl_list.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                // Load-more sends the same full request as a pull; loading() then rebuilds the
                // lists instead of appending, so no paging state is kept.
                refresh(1);
            }
        });
        startRefresh();
    }

    private void startRefresh() {
        // Deferred with post so it runs on the UI thread once the view is attached and laid out;
        // setRefreshing(true) then shows the spinner for the first fetch, which onFinished hides.
        rl_list.post(new Runnable() {
            @Override
            public void run() {
                rl_list.setRefreshing(true);
                refresh(0);
            }
        });
    }

    private void refresh(int type) {
        RequestParams params = new RequestParams("https://api.shop.example:6628/app/v3/comment.php");
        params.addQueryStringParameter("deal_id", shops.getDeals().get(0).getDeal_id());
        Http.get(params, base, new HttpListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinished() {
                // Clears the spinner started by startRefresh or by the user's pull gesture.
                rl_list.setRefreshing(false);
            }

            @Override
            public void onSuccess(String result) {
                Gson g = new Gson();
                // Replaces the previous reply outright; loading() then rebuilds the lists and
                // counters from it.
                bean_comment = g.fromJson(result, Comment.class);
                loading();
            }
        });
    }

    private void loading() {
        // A missing response leaves the lists and counter labels as they were. A total_count of 0
        // comes without a comments list, and empties them.
        if (bean_comment == null) {
            return;
        }
        list_bad.clear();
        list_average.clear();
        list_good.clear();
        Comment.CommentsBean c;
        // The total_count test comes first, so getComments() is not touched when the count is 0.
        // Ratings below 3 go to bad, below 4 to average and the rest to good: ratings 2, 3 and 5
        // land in bad, average and good.
        for (int i = 0; bean_comment.getTotal_count() != 0 && i < bean_comment.getComments().size(); i++) {
            c = bean_comment.getComments().get(i);
            if (c.getRating() < 3) {
                list_bad.add(c);
            } else if (c.getRating() < 4) {
                list_average.add(c);
            } else {
                list_good.add(c);
            }
        }
        // Counts the comments actually received, not total_count, so this number equals the sum of
        // the three labels below.
        all.setText(getString(R.string.all2) + (bean_comment.getTotal_count() == 0 ? 0 : bean_comment.getComments().size()));
        favorable.setText(getString(R.string.favorable_comment) + list_good.size());
        average.setText(getString(R.string.average) + list_average.size());
        bad.setText(getString(R.string.bad_review) + list_bad.size());
        // Needed because the adapter reads the lists directly; without it the rows would still
        // show the data from before the clear.
        adapter.notifyDataSetChanged();
    }

    @Event(value = R.id.btn_all)
    private void btn_all(View v) {
        // Each filter handler keeps this order: set type, reset all four buttons through initView,
        // then highlight the chosen one. Swapping the last two steps would leave every button
        // unselected.
        type = 0;
        initView();
        btn_all.setBackgroundResource(R.drawable.selector_orange_btn_small);
        btn_all.setTextColor(0xffffffff);
        // The adapter's count and rows depend on type, so the list must be redrawn after each
        // change.
        adapter.notifyDataSetChanged();
    }

    @Event(value = R.id.btn_favorable)
    private void btn_favorable(View v) {
        type = 1;
        initView();
        btn_favorable.setBackgroundResource(R.drawable.selector_orange_btn_small);
        btn_favorable.setTextColor(0xffffffff);
        adapter.notifyDataSetChanged();
    }

    @Event(value = R.id.btn_average)
    private void btn_average(View v) {
        type = 2;
        initView();
        btn_average.setBackgroundResource(R.drawable.selector_orange_btn_small);
        btn_average.setTextColor(0xffffffff);
        adapter.notifyDataSetChanged();
    }

    @Event(value = R.id.btn_bad)
    private void btn_bad(View v) {
        type = 3;
        initView();
        btn_bad.setBackgroundResource(R.drawable.selector_orange_btn_small);
        btn_bad.setTextColor(0xffffffff);
        adapter.notifyDataSetChanged();
    }

    private void initView() {
        btn_all.setBackgroundResource(R.drawable.tv_orange_unselect);
        btn_favorable.setBackgroundResource(R.drawable.tv_orange_unselect);
        btn_average.setBackgroundResource(R.drawable.tv_orange_unselect);
        btn_bad.setBackgroundResource(R.drawable.tv_orange_unselect);
        // Restores the unselected text color on all four buttons, undoing whichever one was
        // highlighted before.
        btn_all.setTextColor(0xffff9800);
        btn_favorable.setTextColor(0xffff9800);
        btn_average.setTextColor(0xffff9800);
        btn_bad.setTextColor(0xffff9800);
    }

    @Event(value = R.id.back)
    private void back(View v) {
        finish();
    }

    /**
     * Serves rows from bean_comment when type is 0 and from the matching split list otherwise;
     * each row is a store_tab_comment_adapter view with a Holder that is reused.
     */
    private class Adapter extends BaseAdapter {

        private class Holder {
            @ViewInject(R.id.store_tab_comment_adapter_username)
            private TextView username;
            @ViewInject(R.id.store_tab_comment_adapter_time)
            private TextView time;
            @ViewInject(R.id.store_tab_comment_adapter_main)
            private TextView main;
            @ViewInject(R.id.store_tab_comment_adapter_tv_num)
            private TextView num;
            @ViewInject(R.id.store_tab_comment_adapter_ll_num)
            private LinearLayout click;
            @ViewInject(R.id.store_tab_comment_adapter_image)
            private ImageView image;
            @ViewInject(R.id.store_tab_comment_adapter_gv)
            private NineGridImageView gv;
        }

        private int width;

        Adapter() {
            WindowManager wm = (WindowManager) CommentActivity.this.getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        }

        @Override
        public int getCount() {
            // Reports 0 until a response with comments has arrived. getItem and getView dereference
            // bean_comment, so they rely on this count being 0 while it is null or has none.
            int i = 0;
            if (bean_comment != null && bean_comment.getTotal_count() != 0) {
                switch (type) {
                    case 0:
                        i = bean_comment.getComments().size();
                        break;
                    case 1:
                        i = list_good.size();
                        break;
                    case 2:
                        i = list_average.size();
                        break;
                    case 3:
                        i = list_bad.size();
                        break;
                }
            }
            return i;
        }

        @Override
        public Object getItem(int position) {
            // Stays null only for a type outside 0 to 3, which the handlers never set.
            Object o = null;
            switch (type) {
                case 0:
                    o = bean_comment.getComments().get(position);
                    break;
                case 1:
                    o = list_good.get(position);
                    break;
                case 2:
                    o = list_average.get(position);
                    break;
                case 3:
                    o = list_bad.get(position);
                    break;
            }
            return o;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Recycled rows keep their Holder in the view tag; new rows are inflated and tagged,
            // and xUtils injects the Holder's fields from the row's views.
            if (convertView != null) {
                holder = (Holder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.store_tab_comment_adapter, parent, false);
                holder = new Holder();
                convertView.setTag(holder);
                x.view().inject(holder, convertView);
            }
            Comment.CommentsBean bean;
            switch (type) {
                case 0:
                    bean = bean_comment.getComments().get(position);
                    break;
                case 1:
                    bean = list_good.get(position);
                    break;
                case 2:
                    bean = list_average.get(position);
                    break;
                // default covers type 3, because type never holds another value.
                default:
                    bean = list_bad.get(position);
                    break;
            }
            holder.username.setText(bean.getUser().getNickname());
            holder.time.setText(bean.getCreated_date());
            holder.main.setText(bean.getContent());
            holder.num.setText("" + bean.getReplies_count());
            // The anonymous listener needs a final copy. A new listener is set on every bind, so a
            // recycled row opens the comment it shows now.
            final Comment.CommentsBean bean1 = bean;
            holder.click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(CommentActivity.this, ReplyActivity.class);
                    i.putExtra("comment_id", bean1.getComment_id());
                    startActivityForResult(i, 1);
                }
            });

            // The xUtils image loader binds the avatar URL into the reused ImageView.
            x.image().bind(holder.image, bean.getUser().getAvatar());

            // Each bind gets a fresh ImageAdapter, and setImagesData lays out the grid from this
            // comment's image list.
            ImageAdapter adapter = new ImageAdapter();
            holder.gv.setAdapter(adapter);
            holder.gv.setImagesData(bean.getImages());
            return convertView;
        }

        /**
         * The grid shows each image's getS_image URL, while a tap hands the viewer the getImage
         * URL of every image in the comment.
         */
        private class ImageAdapter extends NineGridImageViewAdapter<Comment.CommentsBean.ImagesBean> {
            @Override
            protected void onItemImageClick(Context context, int index, List<Comment.CommentsBean.ImagesBean> list) {
                // URLs keep the list's order, so the tapped index still points at the same image
                // when it is sent as "sign".
                ArrayList<String> urls = new ArrayList<>();
                for (Comment.CommentsBean.ImagesBean imagesBean : list) {
                    urls.add(imagesBean.getImage());
                }
                Intent i = new Intent(CommentActivity.this, ImageShowActivity.class);
                i.putStringArrayListExtra("urls", urls);
                i.putExtra("sign", index);
                i.putStringArrayListExtra("info", null);
                startActivity(i);
                super.onItemImageClick(context, index, list);
            }

            @Override
            protected void onDisplayImage(Context context, ImageView imageView, Comment.CommentsBean.ImagesBean imagesBean) {
                x.image().bind(imageView, imagesBean.getS_image());
            }
        }
    }
}
