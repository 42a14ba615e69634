/*
 * Shows the comments of the deal held by the hosting StoreActivity as a list that can be filtered
 * by rating. loadComment fetches the comments using the deal id, parses the JSON with Gson and
 * splits the full list into good, average and bad lists, writing each count onto its filter
 * button. The four button handlers share comment_type with the inner Adapter, which reads it on
 * every call to decide which list backs the ListView. Tapping a reply count opens ReplyActivity,
 * and a matching result from it triggers a fresh load.
 */
package com.syneria.qingyou.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import com.syneria.qingyou.StoreActivity;
import com.syneria.qingyou.base.BaseFrament;
import com.syneria.qingyou.bean.Comment;
import com.syneria.qingyou.bean.CommentScore;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;
import com.syneria.qingyou.tool.ImageShowActivity;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.store_tab_comment)
public class CommentFragment extends BaseFrament {
    @ViewInject(R.id.store_tab_comment_ll)
    private ListView comment_ll;
    @ViewInject(R.id.store_tab_comment_btn_all)
    private TextView all;
    @ViewInject(R.id.store_tab_comment_btn_favorable)
    private TextView favorable;
    @ViewInject(R.id.store_tab_comment_btn_average)
    private TextView average;
    @ViewInject(R.id.store_tab_comment_btn_bad)
    private TextView bad;
    @ViewInject(R.id.store_tab_comment_sv_comment)
    private ScrollView sv;
    /**
     * all_list holds every comment from the last load; the other three are subsets of it, rebuilt
     * together in onSuccess, so their sizes add up to all_list's size.
     */
    private List<Comment.CommentsBean> all_list;
    private List<Comment.CommentsBean> good_list;
    private List<Comment.CommentsBean> average_list;
    private List<Comment.CommentsBean> bad_list;
    private Adapter adapter;
    private LayoutInflater inflater;
    private Comment bean_comment;

    /**
     * This literal must equal CommentScore.all's value, because the adapter and the click guards
     * compare comment_type against CommentScore.
     */
    private int comment_type = 0;//0为全部，1为好评，2为中评，3为差评
    /**
     * Cast from getActivity in init, so the host must be a StoreActivity; its deal supplies the id
     * sent with each load.
     */
    private StoreActivity activity;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init runs once the view exists, since it sets the adapter on the injected comment_ll and
        // starts the first load.
        init();
    }

    private void init() {
        activity = (StoreActivity) getActivity();
        all_list = new ArrayList<>();
        good_list = new ArrayList<>();
        average_list = new ArrayList<>();
        bad_list = new ArrayList<>();
        inflater = LayoutInflater.from(getActivity());
        adapter = new Adapter();
        comment_ll.setAdapter(adapter);

        // The first load starts only after all four lists and the adapter exist, because onSuccess
        // fills the lists and notifies the adapter.
        loadComment();
    }

    @Event(R.id.store_tab_comment_btn_all)
    private void all(View view) {
        // Clicking the filter that is already active returns early, so the button is not restyled
        // and the list is not redrawn.
        if (comment_type == CommentScore.all.getValue())
            return;
        // All four buttons are reset to the unselected look first; resetting after the highlight
        // below would wipe out the clicked button's styling.
        initBtnLoadingComment();
        TextView button = (TextView) view;
        comment_type = CommentScore.all.getValue();
        button.setBackgroundResource(R.drawable.tv_orange_select);
        button.setTextColor(Color.WHITE);
        // The adapter reads comment_type on every call, so notifying it is all a filter switch
        // needs; nothing is reloaded.
        adapter.notifyDataSetChanged();
    }

    @Event(R.id.store_tab_comment_btn_favorable)
    private void favorable(View view) {
        if (comment_type == CommentScore.good.getValue())
            return;
        initBtnLoadingComment();
        TextView button = (TextView) view;
        // Same steps as all, keyed on the good value; average and bad below follow the same
        // pattern.
        comment_type = CommentScore.good.getValue();
        button.setBackgroundResource(R.drawable.tv_orange_select);
        button.setTextColor(Color.WHITE);
        adapter.notifyDataSetChanged();
    }

    @Event(R.id.store_tab_comment_btn_average)
    private void average(View view) {
        if (comment_type == CommentScore.average.getValue())
            return;
        initBtnLoadingComment();
        TextView button = (TextView) view;
        comment_type = CommentScore.average.getValue();
        button.setBackgroundResource(R.drawable.tv_orange_select);
        button.setTextColor(Color.WHITE);
        adapter.notifyDataSetChanged();
    }

    @Event(R.id.store_tab_comment_btn_bad)
    private void bad(View view) {
        if (comment_type == CommentScore.bad.getValue())
            return;
        initBtnLoadingComment();
        TextView button = (TextView) view;
        comment_type = CommentScore.bad.getValue();
        button.setBackgroundResource(R.drawable.tv_orange_select);
        button.setTextColor(Color.WHITE);
        adapter.notifyDataSetChanged();
    }

    public void loadComment() {
        RequestParams params = new RequestParams("https://api.app.example:6628/app/v3/comment.php");
        // Reads activity, which init sets, so this must not run before onViewCreated; the deal id
        // goes out as a query parameter.
        params.addQueryStringParameter("deal_id", activity.deal.getDeal_id());
        Http.get(params, base, new HttpListener() {
            @Override
            public void onStart() {
                alert.show();
            }

            @Override
            public void onFinished() {
                alert.dismiss();
            }

            @Override
            public void onSuccess(String result) {

                // The lists are cleared before parsing, so a reload, such as the one after a
                // reply, replaces the old comments instead of appending to them.
                all_list.clear();
                average_list.clear();
                bad_list.clear();
                good_list.clear();
                Gson gson = new Gson();
                bean_comment = gson.fromJson(result, Comment.class);
                // With a zero total count the method stops here, after the lists were cleared.
                if (bean_comment.getTotal_count() == 0) {
                    return;
                }

                all_list.addAll(bean_comment.getComments());

                // Bucketing by rating: below 3 is bad, from 3 up to but not including 4 is
                // average, and 4 or more is good; for example, ratings 2, 3 and 4 land in bad,
                // average and good. Each comment lands in exactly one list.
                for (Comment.CommentsBean bean : all_list) {
                    if (bean.getRating() < 3)
                        bad_list.add(bean);
                    else if (bean.getRating() < 4)
                        average_list.add(bean);
                    else
                        good_list.add(bean);
                }
                // Each label is its string resource followed directly by the count, e.g. the
                // favorable label followed by 5 when there are five good comments.
                all.setText(getString(R.string.all2) + all_list.size());
                favorable.setText(getString(R.string.favorable_comment) + good_list.size());
                average.setText(getString(R.string.average) + average_list.size());
                bad.setText(getString(R.string.bad_review) + bad_list.size());

                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 每次切换评论时，初始化按钮状态
     */
    private void initBtnLoadingComment() {
        // Callers highlight one button right after this, so this only clears the styling.
        all.setBackgroundResource(R.drawable.tv_orange_unselect);
        favorable.setBackgroundResource(R.drawable.tv_orange_unselect);
        average.setBackgroundResource(R.drawable.tv_orange_unselect);
        bad.setBackgroundResource(R.drawable.tv_orange_unselect);
        all.setTextColor(0xffff9000);
        favorable.setTextColor(0xffff9000);
        average.setTextColor(0xffff9000);
        bad.setTextColor(0xffff9000);
    }

    private class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Any comment_type other than all, good or average falls through to bad_list. The same
            // chain is repeated in getItem and getView, so positions below this count stay valid
            // in the list they read.
            return comment_type == CommentScore.all.getValue() ? all_list.size() :
                    comment_type == CommentScore.good.getValue() ? good_list.size() :
                            comment_type == CommentScore.average.getValue() ? average_list.size() : bad_list.size();
        }

        @Override
        public Object getItem(int position) {
            return comment_type == CommentScore.all.getValue() ? all_list.get(position) :
                    comment_type == CommentScore.good.getValue() ? good_list.get(position) :
                            comment_type == CommentScore.average.getValue() ? average_list.get(position) : bad_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // This must pick the list with the same chain as getCount, or a position that is valid
            // for one list could overrun another.
            final Comment.CommentsBean bean = comment_type == CommentScore.all.getValue() ? all_list.get(position) :
                    comment_type == CommentScore.good.getValue() ? good_list.get(position) :
                            comment_type == CommentScore.average.getValue() ? average_list.get(position) : bad_list.get(position);
            final Holder holder;
            // Recycled rows reuse the Holder stored in their tag; only new rows are inflated and
            // injected.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.store_tab_comment_adapter, null);
                holder = new Holder();
                convertView.setTag(holder);
                // x.view().inject fills the Holder's annotated fields from the row's views.
                x.view().inject(holder, convertView);
            } else
                holder = (Holder) convertView.getTag();
            //初始化布局
            ImageAdapter adapter = new ImageAdapter();
            holder.gv.setAdapter(adapter);
            holder.gv.setImagesData(bean.getImages());
            // Appending an empty string makes the reply count a String, so the text overload of
            // setText is used.
            holder.num.setText(bean.getReplies_count() + "");
            // Returning false from onCache tells the xUtils loader not to settle for a cached
            // avatar, so it still fetches the image; the other callbacks do nothing.
            x.image().bind(holder.image, bean.getUser().getAvatar(), base.imageOptionsRNoCache, new Callback.CacheCallback<Drawable>() {
                @Override
                public boolean onCache(Drawable result) {
                    return false;
                }

                @Override
                public void onSuccess(Drawable result) {

                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {

                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
            // A null nickname is shown as a fixed placeholder text.
            if (bean.getUser().getNickname() == null)
                holder.name.setText("no username");
            else
                holder.name.setText(bean.getUser().getNickname());
            holder.time.setText(bean.getCreated_date());
            holder.main.setText(bean.getContent());

            // The listener is replaced on every bind, so a recycled row opens replies for the
            // comment it now shows, not the one it was created for.
            holder.ll_num.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ReplyActivity.class);
                    intent.putExtra("comment_id", bean.getComment_id());
                    // Request code 1 is the code onActivityResult checks before reloading.
                    startActivityForResult(intent, 1);
                }
            });
            return convertView;
        }

        /**
         * Fields are filled by x.view().inject through these annotations instead of findViewById.
         */
        private class Holder {
            @ViewInject(R.id.store_tab_comment_adapter_image)
            ImageView image;
            @ViewInject(R.id.store_tab_comment_adapter_username)
            TextView name;
            @ViewInject(R.id.store_tab_comment_adapter_time)
            TextView time;
            @ViewInject(R.id.store_tab_comment_adapter_main)
            TextView main;
            @ViewInject(R.id.store_tab_comment_adapter_gv)
            NineGridImageView gv;
            @ViewInject(R.id.store_tab_comment_adapter_tv_num)
            TextView num;
            @ViewInject(R.id.store_tab_comment_adapter_ll_num)
            LinearLayout ll_num;
        }

        /**
         * Feeds the nine-image grid: small images are shown in the grid, while a tap opens the
         * full-size image list.
         */
        private class ImageAdapter extends NineGridImageViewAdapter<Comment.CommentsBean.ImagesBean> {
            @Override
            protected void onItemImageClick(Context context, int index, List<Comment.CommentsBean.ImagesBean> list) {
                // Full-size URLs come from getImage, whereas onDisplayImage uses getS_image; the
                // list passed in holds every image of that comment.
                ArrayList<String> urls = new ArrayList<>();
                for (Comment.CommentsBean.ImagesBean imagesBean : list)
                    urls.add(imagesBean.getImage());

                Intent intent = new Intent(activity, ImageShowActivity.class);
                intent.putExtra("urls", urls);
                // The tapped index is sent as the sign extra, along with all the URLs.
                intent.putExtra("sign", index);
                startActivity(intent);
                super.onItemImageClick(context, index, list);
            }

            @Override
            protected void onDisplayImage(Context context, ImageView imageView, Comment.CommentsBean.ImagesBean imagesBean) {
                x.image().bind(imageView, imagesBean.getS_image());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when the activity started with request code 1 finishes with result code 1;
        // any other result leaves the list untouched.
        if (requestCode == 1 && resultCode == 1)
            loadComment();
    }
}
