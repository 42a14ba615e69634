/*
 * Feeds a list of store comments to a ListView-style view, with comment_type choosing which of
 * four lists (all, good, average, bad) backs the rows. getView reuses row views through a Holder
 * filled by xUtils injection, then binds the avatar, name, time, text, reply count and a
 * nine-image grid. Tapping the reply count opens ReplyActivity for a result, carrying the comment
 * id. Tapping a grid image opens ImageShowActivity with every full-size URL and the tapped index.
 * getReplies fetches one comment's replies into commentReply and refreshes commentAdapter.
 */
package com.syneria.qingyou.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jaeger.ninegridimageview.NineGridImageView;
import com.jaeger.ninegridimageview.NineGridImageViewAdapter;
import com.syneria.qingyou.R;
import com.syneria.qingyou.ReplyActivity;
import com.syneria.qingyou.base.Base;
import com.syneria.qingyou.bean.Comment;
import com.syneria.qingyou.bean.CommentReply;
import com.syneria.qingyou.bean.CommentScore;
import com.syneria.qingyou.fragment.CommentFragment;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;
import com.syneria.qingyou.tool.ImageShowActivity;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class Adapter extends BaseAdapter {

    /**
     * getCount, getItem and getView must test this value in the same order. Any value matching
     * none of all, good or average falls through to bad_list.
     */
    private int comment_type =0;

    private CommentFragment fragment;
    /**
     * The lists are kept by reference. Changes the caller makes to them show on the next
     * notifyDataSetChanged.
     */
    private List<Comment.CommentsBean> all_list;
    private List<Comment.CommentsBean> good_list;
    private List<Comment.CommentsBean> average_list;
    private List<Comment.CommentsBean> bad_list;
    private LayoutInflater inflater;
    private Base base;
    private RequestParams params;
    private CommentReply commentReply;
    private CommentAdapter commentAdapter;
    private boolean setted;
    /**
     * base supplies the avatar image options. fragment starts the reply and image-viewer
     * activities.
     */
    public Adapter(Base base,CommentFragment fragment, List<Comment.CommentsBean> all_list, List<Comment.CommentsBean> good_list, List<Comment.CommentsBean> average_list, List<Comment.CommentsBean> bad_list, LayoutInflater inflater,boolean setted) {
        this.base=base;
        this.fragment = fragment;
        this.all_list = all_list;
        this.good_list = good_list;
        this.average_list = average_list;
        this.bad_list = bad_list;
        this.inflater = inflater;
        this.setted = setted;
    }

    @Override
    public int getCount() {
        return comment_type==CommentScore.all.getValue()?all_list.size():comment_type==CommentScore.good.getValue()?good_list.size():comment_type==CommentScore.average.getValue()?average_list.size():bad_list.size();
    }

    @Override
    public Object getItem(int position) {
        return comment_type==CommentScore.all.getValue()?all_list.get(position):comment_type==CommentScore.good.getValue()?good_list.get(position):comment_type==CommentScore.average.getValue()?average_list.get(position):bad_list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so it names a different comment when the filter or list
        // contents change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // The row is inflated and its views injected only once, then found again through the tag
        // when Android recycles it.
        if (convertView==null){
            // With a null parent, the root's layout_ attributes in the XML are ignored.
            convertView=inflater.inflate(R.layout.store_tab_comment_adapter,null);
            holder=new Holder();
            convertView.setTag(holder);
            // Fills each @ViewInject field of the holder with the view carrying that id in this
            // row.
            x.view().inject(holder,convertView);
        }else {
            holder= (Holder) convertView.getTag();
        }
        // bean is reset on every bind, so a recycled row's click listener reads the comment it now
        // shows.
        if (comment_type==CommentScore.all.getValue()){
            holder.bean=all_list.get(position);
        }else if (comment_type==CommentScore.good.getValue()){
            holder.bean=good_list.get(position);
        }else if (comment_type==CommentScore.average.getValue()){
            holder.bean=average_list.get(position);
        }else {
            holder.bean=bad_list.get(position);
        }
        // A fresh ImageAdapter is set on each bind, and setImagesData then supplies this comment's
        // images to it.
        ImageAdapter adapter=new ImageAdapter();
        holder.gv.setAdapter(adapter);
        holder.gv.setImagesData(holder.bean.getImages());
        // The count is turned into text first, because setText with a bare int would look it up as
        // a string resource id.
        holder.num.setText(""+holder.bean.getReplies_count());
        x.image().bind(holder.image,holder.bean.getUser().getAvatar(), base.imageOptionsRNoCache, new Callback.CacheCallback<Drawable>() {
            @Override
            public boolean onCache(Drawable drawable) {
                return false;
            }

            @Override
            public void onSuccess(Drawable drawable) {

            }

            @Override
            public void onError(Throwable throwable, boolean b) {

            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });
        // A missing nickname shows a fixed placeholder instead of a blank name.
        if (holder.bean.getUser().getNickname()==null){
            holder.name.setText("no username");
        }else{
            holder.name.setText(holder.bean.getUser().getNickname());
        }
        holder.time.setText(holder.bean.getCreated_date());
        holder.main.setText(holder.bean.getContent());
        // The anonymous listener needs an effectively final reference. It reads bean when clicked,
        // not when bound.
        Holder finalHolder = holder;
        holder.ll_num.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i=new Intent(fragment.getContext(),ReplyActivity.class);
                i.putExtra("comment_id", finalHolder.bean.getComment_id());
                // Request code 1, so the fragment's onActivityResult receives the reply screen's
                // result.
                fragment.startActivityForResult(i,1);
            }
        });
        return convertView;
    }

    /**
     * Sends a GET to replies.php with comment_id as a query parameter. On success, Gson parses the
     * body into commentReply and commentAdapter is told to redraw.
     */
    private void getReplies(String comment_id){
        params=new RequestParams("https://data.example:6628/app/v4/replies.php");
        params.addQueryStringParameter("comment_id",comment_id);
        Http.get(params, base, new HttpListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onSuccess(String result) {
                Gson g=new Gson();
                commentReply=g.fromJson(result,CommentReply.class);
                commentAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Holds one row's views so they are looked up only once. bean is the comment the row currently
     * shows.
     */
    private class Holder{
        @ViewInject(R.id.store_tab_comment_adapter_image)
        ImageView image;
        @ViewInject(R.id.store_tab_comment_adapter_username)
        TextView name;
        @ViewInject(R.id.store_tab_comment_adapter_gv)
        NineGridImageView gv;
        @ViewInject(R.id.store_tab_comment_adapter_main)
        TextView main;
        @ViewInject(R.id.store_tab_comment_adapter_tv_num)
        TextView num;
        @ViewInject(R.id.store_tab_comment_adapter_ll_num)
        LinearLayout ll_num;
        @ViewInject(R.id.store_tab_comment_adapter_time)
        TextView time;
        private Comment.CommentsBean bean;
    }

    /**
     * Grid cells load the small image from getS_image, while a tap passes the full images from
     * getImage.
     */
    private class ImageAdapter extends NineGridImageViewAdapter<Comment.CommentsBean.ImagesBean>{

        @Override
        protected void onDisplayImage(Context context, ImageView imageView, Comment.CommentsBean.ImagesBean bean) {
            x.image().bind(imageView,bean.getS_image());
        }

        @Override
        protected void onItemImageClick(Context context, int index, List<Comment.CommentsBean.ImagesBean> list) {
            // URLs are collected in grid order, so index still points at the tapped picture inside
            // the viewer.
            ArrayList<String> urls=new ArrayList<>();
            for(Comment.CommentsBean.ImagesBean imagesBean : list){
                urls.add(imagesBean.getImage());
            }
            Intent i=new Intent(fragment.getActivity(),ImageShowActivity.class);
            i.putExtra("urls", urls);
            i.putExtra("sign",index);
            fragment.startActivity(i);
            super.onItemImageClick(context, index, list);
        }
    }
}
