/*
 * Shows a shop's discussion posts in a pull-to-refresh list, fetched ten at a time from the tweets
 * endpoint for the first deal of the Shops passed in as "shop". init wires the list and the
 * RefreshLayout listeners, then starts the first load. Pull-down calls refresh(0) to replace all
 * posts and load-more calls refresh(1) to append the next page; both write the shared bbsBean and
 * page fields that the inner Adapter reads. Coming back from the add-post screen with result 1
 * reloads from page one. Each row shows title, content, date, reply count and an image grid, and
 * taps lead to replies or a full-size image viewer.
 */
package com.syneria.qingyou.business;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.syneria.qingyou.bean.BBSBean;
import com.syneria.qingyou.bean.Shops;
import com.syneria.qingyou.business.activity.AddBBSActivity;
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

@ContentView(R.layout.fragment_merchants_bb)
public class MerchantsBBSActivity extends BaseActivity {

    @ViewInject(R.id.no_bbs)
    private TextView no_bbs;

    @ViewInject(R.id.lv_list)
    private ListView lv;

    @ViewInject(R.id.rl)
    private RefreshLayout p_list;

    @ViewInject(R.id._title)
    private LinearLayout _title;

    /**
     * The single adapter set on lv; refresh calls notifyDataSetChanged on it after every
     * successful response.
     */
    private Adapter adapter;

    private Shops shops;

    /**
     * Holds the latest parsed response and is read directly by Adapter. It is null until the first
     * refresh succeeds, is replaced by a pull-down, and grows in place on load-more.
     */
    private BBSBean bbsBean;

    /** The last page of posts shown. */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        // When base.getSdk() returns less than 19, the title layout is hidden.
        if (base.getSdk() < 19)
            _title.setVisibility(View.GONE);
        // Must be read before any request, because every request and both the add and reply
        // screens use the id of the first deal in shops.
        shops = getIntent().getParcelableExtra("shop");
        // The no_bbs text takes the list's place whenever Adapter.getCount returns 0, which
        // includes the time before the first response.
        lv.setEmptyView(no_bbs);
        adapter = new Adapter();
        lv.setAdapter(adapter);

        p_list.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        p_list.setDistanceToTriggerSync(100);
        p_list.setSize(SwipeRefreshLayout.DEFAULT);
        p_list.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(0);
            }
        });
        p_list.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                refresh(1);
            }
        });
        // Runs last so that the adapter and both listeners are in place before the first response
        // arrives.
        startRefresh();
    }

    private void startRefresh() {
        // Posting defers showing the spinner and starting the request until the view's message
        // queue runs the Runnable, after init has returned.
        p_list.post(new Runnable() {
            @Override
            public void run() {
                p_list.setRefreshing(true);
                refresh(0);
            }
        });
    }

    /**
     * Type 0 asks for the first page of up to 10 posts, and the parsed response replaces bbsBean
     * as a whole; type 1 (load-more) asks for the page after the last one shown and adds its posts.
     */
    private void refresh(final int type) {
        RequestParams params = new RequestParams("https://api.shop.example:6628/app/v3/tweets.php");
        params.addQueryStringParameter("deal_id", shops.getDeals().get(0).getDeal_id());
        params.addQueryStringParameter("user_id", base.user.getUser().getUser_id());
        // The int sum is taken before the string join, so with page at 1 a load-more asks for "2",
        // not "11".
        params.addQueryStringParameter("page", type == 0 ? "1" : page + 1 + "");
        params.addQueryStringParameter("limit", "10");
        Http.get(params, base, new HttpListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinished() {
                // Runs after success or failure, so the spinners stop either way.
                p_list.setRefreshing(false);
                p_list.setLoading(false);
            }

            @Override
            public void onSuccess(String result) {
                Gson g = new Gson();
                BBSBean bean = g.fromJson(result, BBSBean.class);
                // A page past the last post has no tweets, and changes nothing.
                if (type == 0) {
                    bbsBean = bean;
                    // Resets the counter, so a load-more after a pull-down asks for page 2 again
                    // whatever was loaded before.
                    page = 1;
                } else if (bean.getTweets() != null) {
                    // Appends to the list of the current bbsBean in place and advances page only
                    // here. With page at 1, a successful load-more of page 2 sets page to 2, and
                    // the next load-more asks for 3.
                    bbsBean.getTweets().addAll(bean.getTweets());
                    page++;
                }
                // Runs on every success, including a load-more that added nothing.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Event(R.id.add_bbs)
    private void add(View v) {
        // Request code 1 is the one onActivityResult watches to trigger a reload.
        Intent i = new Intent(MerchantsBBSActivity.this, AddBBSActivity.class);
        i.putExtra("deal_id", shops.getDeals().get(0).getDeal_id());
        startActivityForResult(i, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result 1 from the add-post screen (request 1) reloads from page one. Results from
        // the reply screen, which is started with request 2, change nothing here.
        if (requestCode == 1 && resultCode == 1) {
            p_list.post(new Runnable() {
                @Override
                public void run() {
                    p_list.setRefreshing(true);
                    refresh(0);
                }
            });
        }
    }

    @Event(R.id.back)
    private void back(View v) {
        finish();
    }

    private class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Counts zero before the first response and whenever total_count is 0, whatever the
            // tweets list holds. Otherwise it is the list size, which grows with each load-more.
            return bbsBean == null || bbsBean.getTotal_count() == 0 ? 0 : bbsBean.getTweets().size();
        }

        @Override
        public Object getItem(int position) {
            return bbsBean.getTweets().get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as its id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(MerchantsBBSActivity.this);
            Holder holder;
            // A recycled row carries its Holder in the view tag. A new row is inflated and tagged,
            // then xutils injection fills its Holder fields from the inflated layout.
            if (convertView != null) {
                holder = (Holder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.store_tab_business_talk_adapter, parent, false);
                holder = new Holder();
                convertView.setTag(holder);
                x.view().inject(holder, convertView);
            }

            // Both branches set visibility because a recycled row may still be hidden from an
            // earlier post with an empty title; the same holds for the content below.
            if (bbsBean.getTweets().get(position).getTitle().length() == 0) {
                holder.title.setVisibility(View.GONE);
            } else {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(bbsBean.getTweets().get(position).getTitle());
            }

            if (bbsBean.getTweets().get(position).getContent().length() == 0) {
                holder.main.setVisibility(View.GONE);
            } else {
                holder.main.setVisibility(View.VISIBLE);
                holder.main.setText(bbsBean.getTweets().get(position).getContent());
            }

            holder.date.setText(bbsBean.getTweets().get(position).getCreated_date());
            holder.num.setText(bbsBean.getTweets().get(position).getReplies_count() + "");

            // A fresh ImageAdapter is attached on every bind before this post's images are handed
            // to the grid.
            ImageAdapter adapter = new ImageAdapter();
            holder.gv.setAdapter(adapter);
            holder.gv.setImagesData(bbsBean.getTweets().get(position).getImages());

            // The listener is replaced on every bind, so a recycled row opens replies for the post
            // now at its position. Request code 2 is not acted on in onActivityResult.
            holder.num_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MerchantsBBSActivity.this, ReplyActivity.class);
                    intent.putExtra("tweet_id", bbsBean.getTweets().get(position).getTweet_id());
                    intent.putExtra("deal_id", shops.getDeals().get(0).getDeal_id());
                    startActivityForResult(intent, 2);
                }
            });
            return convertView;
        }

        private class Holder {

            @ViewInject(R.id.store_tab_business_talk_adapter_ll)
            private LinearLayout num_ll;

            @ViewInject(R.id.store_tab_business_talk_adapter_tv_time)
            private TextView date;

            @ViewInject(R.id.store_tab_business_talk_adapter_tv_num)
            private TextView num;

            @ViewInject(R.id.store_tab_business_talk_adapter_gv)
            private NineGridImageView gv;

            @ViewInject(R.id.store_tab_business_talk_adapter_tv_title)
            private TextView title;

            @ViewInject(R.id.store_tab_business_talk_adapter_tv_main)
            private TextView main;
        }

        private class ImageAdapter extends NineGridImageViewAdapter<BBSBean.TweetsBean.ImagesBean> {

            @Override
            protected void onDisplayImage(Context context, ImageView imageView, BBSBean.TweetsBean.ImagesBean imagesBean) {
                // The grid shows the small image URL from getS_image, while a tap passes the
                // getImage URLs to the viewer.
                x.image().bind(imageView, imagesBean.getS_image());
            }

            @Override
            protected void onItemImageClick(Context context, int index, List<BBSBean.TweetsBean.ImagesBean> list) {
                // Collects the full-size URLs of every image in the tapped post in grid order,
                // passes the tapped index as "sign", and leaves "info" null.
                ArrayList<String> urls = new ArrayList<>();
                for (BBSBean.TweetsBean.ImagesBean imagesBean : list) {
                    urls.add(imagesBean.getImage());
                }
                Intent i = new Intent(MerchantsBBSActivity.this, ImageShowActivity.class);
                i.putStringArrayListExtra("urls", urls);
                i.putExtra("sign", index);
                i.putStringArrayListExtra("info", null);
                startActivity(i);
                super.onItemImageClick(context, index, list);
            }
        }
    }
}
