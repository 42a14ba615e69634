/*
 * Fills the store details from the host activity's deal and lists the discussion tweets posted for
 * that deal. init sets the address, phone, hours, detail text and reservation badge, then calls
 * loadingBBS. loadingBBS fetches tweets by deal_id and parses them into bbsBean, then redraws the
 * list. Each row shows a tweet's title, text, date, reply count and an image grid, and opens
 * ReplyActivity on tap. The route, phone and reservation handlers act on the same deal.
 */
package com.syneria.qingyou.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jaeger.ninegridimageview.NineGridImageView;
import com.jaeger.ninegridimageview.NineGridImageViewAdapter;
import com.syneria.qingyou.R;
import com.syneria.qingyou.ReplyActivity;
import com.syneria.qingyou.RoutePlanActivity;
import com.syneria.qingyou.StoreActivity;
import com.syneria.qingyou.base.BaseFrament;
import com.syneria.qingyou.bean.BBSBean;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;
import com.syneria.qingyou.tool.ImageShowActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Business tab of StoreActivity. It shows store details from activity.deal and lists the tweets for
 * that deal.
 */
@ContentView(R.layout.store_tab_business)
public class StoreFragment extends BaseFrament {
    @ViewInject(R.id.store_tab_business_ll_talk)
    private ListView lv;
    private Adapter adapter;
    private LayoutInflater inflater;
    @ViewInject(R.id.store_tab_business_tv_address)
    private TextView tv_address;
    @ViewInject(R.id.store_tab_business_tv_tel)
    private TextView tv_tel;
    @ViewInject(R.id.store_tab_business_tv_time)
    private TextView tv_time;
    @ViewInject(R.id.store_tab_business_tv_deal_detail)
    private TextView detail;
    @ViewInject(R.id.store_tab_business_sv)
    private ScrollView sv;
    @ViewInject(R.id.is_reservatsion)
    private ImageView is_reservatsion;
    /**
     * Null until a response with a nonzero total_count arrives; the adapter shows no rows while it
     * or its tweet list is null.
     */
    private BBSBean bbsBean;
    private StoreActivity activity;
    List<String> test = new ArrayList<>();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    private void init() {
        // The host must be a StoreActivity, or this cast throws. Every handler below reads
        // activity.deal through it.
        activity = (StoreActivity) getActivity();
        inflater = LayoutInflater.from(activity);
        adapter = new Adapter();
        lv.setAdapter(adapter);
        sv.scrollTo(0, 1); //恢复到scrollview管理
        loadingBBS();
        for (int i = 0; i < 10; i++) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < 100; j++) {
                sb.append(i);
            }
            test.add(sb.toString());
        }

        // The badge is only ever switched to visible here; otherwise it keeps the layout's
        // visibility.
        if (activity.deal.isAllow_reserve()) {
            is_reservatsion.setVisibility(View.VISIBLE);
        }
        // Shown as opening and closing times joined by a dash, for example "09:00-21:00".
        tv_time.setText(activity.deal.getOpening_time() + "-" + activity.deal.getClosing_time());
        tv_tel.setText(activity.deal.getTelephone());
        tv_address.setText(activity.deal.getLocation().getAddress1());
        detail.setText(activity.deal.getDeal_detail());

    }

    /**
     * The alert is shown for the request's duration, and the scroll reset is repeated after the
     * list has refilled.
     */
    private void loadingBBS() {
        RequestParams params = new RequestParams("https://json.api.example:6628/app/v3/tweets.php");
        params.addQueryStringParameter("deal_id", activity.deal.getDeal_id());
        Http.get(params, base, new HttpListener() {
            @Override
            public void onStart() {
                alert.show();
            }

            @Override
            public void onFinished() {
                alert.dismiss();
                sv.scrollTo(0, 1);
            }

            @Override
            public void onSuccess(String result) {
                try {
                    // A zero total_count leaves bbsBean as it was; if this check cannot parse the
                    // body, the trace is printed and Gson still parses it.
                    if (new JSONObject(result).getInt("total_count") == 0) {
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Gson g = new Gson();
                bbsBean = g.fromJson(result, BBSBean.class);

                adapter.notifyDataSetChanged();
            }
        });
    }

    @Event(R.id.store_tab_business_ll_route)
    private void route(View v) {
        Intent i = new Intent(activity, RoutePlanActivity.class);
        i.putExtra("latitude", activity.deal.getLocation().getLatitude());
        i.putExtra("longitude", activity.deal.getLocation().getLongitude());
        startActivity(i);
    }

    /**
     * Opens the dialer with the first number found, and does nothing if the stored string is
     * shorter than five characters.
     */
    @Event(R.id.store_tab_business_ll_tel)
    private void tel(View v) {
        String s = activity.deal.getTelephone();
        if (s.length() < 5) {
            return;
        }
        // take the digits of the first number only
        StringBuilder tel = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ('0' <= c && c <= '9') {
                tel.append(s.charAt(i));
            } else if (c == ',' || (c == ' ' && tel.length() > 0)) {
                break;
            }
        }
        Intent intent = new Intent();
        // ACTION_DIAL only fills in the dialer; it does not place the call.
        intent.setAction("android.intent.action.DIAL");
        intent.setData(Uri.parse("tel:" + tel.toString()));
        startActivity(intent);
    }

    @Event(R.id.store_tab_business_ll_reservaion)
    private void reservation(View v) {
        // Reservation is delegated to the activity only when the deal allows it.
        if (activity.deal.isAllow_reserve()) {
            activity.reservation(v);
        }
    }


    /**
     * Rows are reused through a Holder kept in the view's tag, whose fields are injected once when
     * the row is first inflated.
     */
    private class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return bbsBean != null && bbsBean.getTweets() != null ? bbsBean.getTweets().size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return bbsBean.getTweets().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView != null) {
                holder = (Holder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.store_tab_business_talk_adapter, null);
                holder = new Holder();
                convertView.setTag(holder);
                x.view().inject(holder, convertView);
            }
            final BBSBean.TweetsBean bean = bbsBean.getTweets().get(position);
            // Visibility is set on both branches because a reused row may still carry GONE from an
            // earlier tweet.
            if (bean.getTitle().length() == 0) {
                holder.title.setVisibility(View.GONE);
            } else {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(bean.getTitle());
            }
            if (bean.getContent().length() == 0) {
                holder.main.setVisibility(View.GONE);
            } else {
                holder.main.setVisibility(View.VISIBLE);
                holder.main.setText(bean.getContent());
            }
            holder.time.setText(bean.getCreated_date());
            holder.num.setText(bean.getReplies_count() + "");
            // A fresh grid adapter is made for each bind, and the grid gets the tweet's image
            // list.
            ImageAdapter adapter = new ImageAdapter();

            holder.gv.setAdapter(adapter);
            holder.gv.setImagesData(bbsBean.getTweets().get(position).getImages());

            holder.ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ReplyActivity.class);
                    intent.putExtra("tweet_id", bean.getTweet_id());
                    intent.putExtra("deal_id", activity.deal.getDeal_id());
                    startActivityForResult(intent, 2);
                }
            });
            return convertView;
        }

        /**
         * Grid cells show each image's small version, while a tap opens ImageShowActivity with the
         * full-size URLs of all images in the tweet and the tapped index.
         */
        private class ImageAdapter extends NineGridImageViewAdapter<BBSBean.TweetsBean.ImagesBean> {

            @Override
            protected void onItemImageClick(Context context, int index, List<BBSBean.TweetsBean.ImagesBean> list) {
                ArrayList<String> urls = new ArrayList<>();
                for (BBSBean.TweetsBean.ImagesBean imagesBean : list) {
                    urls.add(imagesBean.getImage());
                }
                Intent i = new Intent(activity, ImageShowActivity.class);
                i.putExtra("urls", urls);
                i.putExtra("sign", index);
                startActivity(i);
                super.onItemImageClick(context, index, list);
            }

            @Override
            protected void onDisplayImage(Context context, ImageView imageView, BBSBean.TweetsBean.ImagesBean imagesBean) {
                x.image().bind(imageView, imagesBean.getS_image());
            }
        }

        /**
         * Fields are bound by x.view().inject to the matching ids of the row layout.
         */
        class Holder {
            @ViewInject(R.id.store_tab_business_talk_adapter_ll)
            LinearLayout ll;
            @ViewInject(R.id.store_tab_business_talk_adapter_tv_title)
            TextView title;
            @ViewInject(R.id.store_tab_business_talk_adapter_tv_main)
            TextView main;
            @ViewInject(R.id.store_tab_business_talk_adapter_tv_time)
            TextView time;
            @ViewInject(R.id.store_tab_business_talk_adapter_tv_num)
            TextView num;
            @ViewInject(R.id.store_tab_business_talk_adapter_gv)
            NineGridImageView gv;
        }
    }
}
