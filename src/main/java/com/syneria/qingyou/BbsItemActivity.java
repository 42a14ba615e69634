/*
 * Displays one post, received as the Parcelable extra "data", with its images stacked in a
 * LinearLayout and its comments in a pull-to-refresh ListView. The header and body are filled once
 * from that extra. Only the comments are fetched from the server, by post id, into `bean_comment`,
 * which CommentAdapter reads for every count and row. The reply button opens the reply screen with
 * request code 0. Tapping a comment's reply count opens the comment-reply screen with request code
 * 2. Any child that returns result code 1 triggers a comment reload.
 */
package com.syneria.qingyou;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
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
import com.syneria.qingyou.base.Base;
import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.bean.Bbs;
import com.syneria.qingyou.bean.Comment;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;
import com.syneria.qingyou.tool.ImageShowActivity;

import java.util.ArrayList;
import java.util.List;

import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/***
 * 帖子详情页面
 */
@ContentView(R.layout.activity_bbs_item)
public class BbsItemActivity extends BaseActivity {
    @ViewInject(R.id._title)
    private LinearLayout _title;
    @ViewInject(R.id.lv)
    private SwipeRefreshLayout lv;
    @ViewInject(R.id.lv_list)
    private LinearLayout lv_list;
    @ViewInject(R.id.lv_comment)
    private ListView lv_comment;
    @ViewInject(R.id.title)
    private TextView title;
    @ViewInject(R.id.text)
    private TextView text;
    @ViewInject(R.id.user_id)
    private TextView user_id;
    @ViewInject(R.id.time)
    private TextView time;
    @ViewInject(R.id.num)
    private TextView num;
    @ViewInject(R.id.main)
    private TextView main;

    private LayoutInflater inflater;
    private Bbs.BbsBean bean;
    /**
     * Parsed comment response for the current post. It stays null until the first request
     * succeeds, and CommentAdapter guards against that only in getCount.
     */
    private Comment bean_comment;
    private Adapter adapter;
    private CommentAdapter commentAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        if (base.getSdk() < 19){
            _title.setVisibility(View.GONE);
        }

        inflater = LayoutInflater.from(this);
        // The extra must be present: every following header line dereferences `bean`.
        bean = getIntent().getParcelableExtra("data");
        title.setText(bean.getTitle());
        text.setText(bean.getTitle());
        user_id.setText(bean.getUser().getNickname());
        time.setText(bean.getCreated_date());
        num.setText(""+bean.getHit());
        // The body is trimmed and then prefixed with two full-width spaces, giving the first line
        // a paragraph indent.
        String content = bean.getContent().trim();
        content = "　　"+content;
        // This adapter is never attached to a view. Its getView is called directly for each post
        // image, and each result is appended to the LinearLayout, so the images are built once, in
        // order, with no recycling.
        adapter = new Adapter();
        if (adapter.getCount() > 0){
            for (int i = 0;i < adapter.getCount() ;i++){
                lv_list.addView(adapter.getView(i,null,null));
            }
        }
        main.setText(content);

        commentAdapter = new CommentAdapter();
        lv_comment.setAdapter(commentAdapter);
        lv.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        lv.setDistanceToTriggerSync(100);
        lv.setSize(SwipeRefreshLayout.DEFAULT);
        lv.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // The comments load as soon as the screen opens. The post body itself is never re-fetched
        // on refresh.
        startRefresh();
    }
    private void startRefresh(){
        // Deferring with post() lets setRefreshing(true) take effect on an attached layout before
        // the request starts.
        lv.post(new Runnable() {
            @Override
            public void run() {
                lv.setRefreshing(true);
                refresh();
            }
        });
    }
    /**
     * Requests the comments for this post's id. On success the whole comment model is replaced and
     * the list redrawn, and the spinner is cleared in onFinished whether or not the request
     * succeeded.
     */
    private void refresh(){
        RequestParams params = new RequestParams("https://json.forum.example:6628/app/v3/bbs_comment.php");
        params.addQueryStringParameter("bbs_id",bean.getBbs_id());
        Http.get(params, base, new HttpListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinished() {
                lv.setRefreshing(false);
            }

            @Override
            public void onSuccess(String result) {
                if (Base.DEBUG) Log.d("VideoFragment", result);
                Gson g = new Gson();
                bean_comment = g.fromJson(result, Comment.class);
                commentAdapter.notifyDataSetChanged();
            }
        });
    }

    @Event(R.id.reply)
    private void reply(View v) {
        Intent i = new Intent(this, BbsReplyActivity.class);
        // The same post object is handed on so the reply screen knows which post id to comment on.
        i.putExtra("data", bean);
        startActivityForResult(i, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the reply screen (request code 0) and the comment-reply screen (request code 2)
        // land here. The request code is ignored, and any result code of 1 reloads the comments.
        if (resultCode == 1) {
            startRefresh();
        }
    }
    @Event(R.id.back)
    private void back(View v) {
        finish();
    }

    class CommentAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Returns zero rows before any response or when total_count is 0. Otherwise it returns
            // the size of the comments list.
            return bean_comment == null || bean_comment.getTotal_count() == 0 ? 0 : bean_comment.getComments().size();
        }

        @Override
        public Object getItem(int position) {
            return bean_comment.getComments().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Comment.CommentsBean c = bean_comment.getComments().get(position);
            Holder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.store_tab_comment_adapter, null);
                holder = new Holder();
                holder.gv = (NineGridImageView) convertView.findViewById(R.id.store_tab_comment_adapter_gv);
                holder.num = (TextView) convertView.findViewById(R.id.store_tab_comment_adapter_tv_num);
                holder.name = (TextView) convertView.findViewById(R.id.store_tab_comment_adapter_username);
                holder.time = (TextView) convertView.findViewById(R.id.store_tab_comment_adapter_time);
                holder.main = (TextView) convertView.findViewById(R.id.store_tab_comment_adapter_main);
                holder.image = (ImageView) convertView.findViewById(R.id.store_tab_comment_adapter_image);
                holder.ll_num = (LinearLayout) convertView.findViewById(R.id.store_tab_comment_adapter_ll_num);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // A fresh image adapter is set on every bind, and the grid receives this comment's
            // image list, so a recycled row never shows the previous comment's images.
            ImageAdapter adapter = new ImageAdapter();
            holder.gv.setAdapter(adapter);
            holder.gv.setImagesData(c.getImages());
            // Prefixing "" turns the reply count into text, so setText does not treat the number
            // as a string resource id.
            holder.num.setText("" + c.getReplies_count());
            // The avatar loads through xUtils with the shared imageOptionsRNoCache options from
            // base.
            x.image().bind(holder.image, c.getUser().getAvatar(), base.imageOptionsRNoCache);
            // Comments whose user has no nickname show a fixed placeholder name instead of an
            // empty label.
            if (c.getUser().getNickname() == null) {
                holder.name.setText("no username");
            } else {
                holder.name.setText(c.getUser().getNickname());
            }
            holder.time.setText(c.getCreated_date());
            holder.main.setText(c.getContent());
            // The listener is replaced on each bind, so a recycled row opens the comment it
            // currently shows. It passes the post and that comment's id, and uses request code 2.
            holder.ll_num.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(BbsItemActivity.this, BbsCommentReplyActivity.class);
                    i.putExtra("bean", bean);
                    i.putExtra("comment_id",c.getComment_id());
                    startActivityForResult(i, 2);
                }
            });
            return convertView;
        }

        class Holder {
            NineGridImageView gv;
            TextView num;
            ImageView image;
            TextView name;
            TextView time;
            TextView main;
            LinearLayout ll_num;
        }

        private class ImageAdapter extends NineGridImageViewAdapter<Comment.CommentsBean.ImagesBean> {

            @Override
            protected void onDisplayImage(Context context, ImageView imageView, Comment.CommentsBean.ImagesBean imagesBean) {
                // The grid cells load the small version of each image, while a tap opens the
                // full-size URLs.
                x.image().bind(imageView, imagesBean.getS_image());
            }

            @Override
            protected void onItemImageClick(Context context, int index, List<Comment.CommentsBean.ImagesBean> list) {
                // The full-image URLs are collected in grid order, so the tapped index passed as
                // "sign" selects the matching image in the viewer.
                ArrayList<String> urls = new ArrayList<>();
                for (Comment.CommentsBean.ImagesBean i : list) {
                    urls.add(i.getImage());
                }
                Intent i = new Intent(BbsItemActivity.this, ImageShowActivity.class);
                i.putStringArrayListExtra("urls", urls);
                i.putStringArrayListExtra("info", null);
                i.putExtra("sign", index);
                startActivity(i);
                super.onItemImageClick(context, index, list);
            }
        }
    }

    private class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Returns zero when the post has no image list. Otherwise there is one view per image.
            return bean.getImages() == null ? 0 : bean.getImages().size();
        }

        @Override
        public Object getItem(int position) {
            return bean.getImages().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the passed view when given one, otherwise inflates the image layout. It then
            // binds the image URL into its ImageView.
            View v = convertView == null ? inflater.inflate(R.layout.image, null) : convertView;
            ImageView image = (ImageView) v.findViewById(R.id.image);
            x.image().bind(image, bean.getImages().get(position).getImage());
            return image;
        }
    }

}
