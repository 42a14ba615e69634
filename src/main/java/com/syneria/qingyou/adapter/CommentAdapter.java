/*
 * Lists the replies to one comment, held in a CommentReply, with each row showing a reply's
 * content, time and author nickname. Rows are recycled through a Holder whose TextViews xUtils
 * injects once per inflated view.
 */
package com.syneria.qingyou.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syneria.qingyou.R;
import com.syneria.qingyou.bean.CommentReply;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class CommentAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private CommentReply commentReply;

    /**
     * commentReply may be null, in which case getCount reports zero rows.
     */
    public CommentAdapter(CommentReply commentReply, LayoutInflater inflater) {
        this.commentReply=commentReply;
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        // One row per reply in the list, which a page may hold fewer of than total_count; an empty
        // answer carries no list.
        return commentReply==null||commentReply.getReplies()==null?0:commentReply.getReplies().size();
    }

    @Override
    public Object getItem(int position) {
        // Unlike getCount, this has no null check, so it relies on positions below getCount.
        return commentReply.getReplies().get(position);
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
            // Passing parent with attachToRoot false keeps the XML layout params, and leaves
            // attaching to the list.
            convertView=inflater.inflate(R.layout.reply_adapter,parent,false);
            holder=new Holder();
            convertView.setTag(holder);
            x.view().inject(holder,convertView);
        }
        holder.main.setText(commentReply.getReplies().get(position).getContent());
        holder.time.setText(commentReply.getReplies().get(position).getCreated_date());
        holder.username.setText(commentReply.getReplies().get(position).getUser().getNickname());
        return convertView;
    }
    class Holder {
        @ViewInject(R.id.main)
        TextView main;

        @ViewInject(R.id.username)
        TextView username;

        @ViewInject(R.id.time)
        TextView time;

    }
}
