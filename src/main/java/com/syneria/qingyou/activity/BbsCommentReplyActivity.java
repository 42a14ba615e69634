/*
 * Shows the replies to one comment on a post and lets a logged-in user add a reply. The post and
 * the comment id come from the intent; refresh fetches the replies and replaces bbsCommentReply,
 * which the adapter reads on every call. A successful submit clears the input, fetches the replies
 * again and sets setted, so leaving the screen returns result 1 instead of 0.
 */
package com.syneria.qingyou.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.syneria.qingyou.R;
import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.bean.Bbs;
import com.syneria.qingyou.bean.BbsCommentReply;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_reply)
public class BbsCommentReplyActivity extends BaseActivity {
    /**
     * The post the comment belongs to; only its bbs_id is sent with requests.
     */
    private Bbs.BbsBean bean;
    private String comment_id;

    private Adapter adapter;
    private LayoutInflater inflater;

    /**
     * Null until the first answer arrives, which the adapter treats as zero rows.
     */
    private BbsCommentReply bbsCommentReply;

    @ViewInject(R.id.et_title)
    private EditText title;
    @ViewInject(R.id.lv_list)
    private ListView lv_list;

    /**
     * Set after any accepted reply and never cleared, so back reports 1 even if later replies
     * fail.
     */
    private boolean setted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        inflater = LayoutInflater.from(this);

        adapter = new Adapter();
        // The adapter is attached before any data exists and shows nothing until refresh's answer
        // arrives.
        lv_list.setAdapter(adapter);

        comment_id = getIntent().getStringExtra("comment_id");
        bean = getIntent().getParcelableExtra("bean");

        refresh();
    }

    private void refresh() {
        RequestParams params = new RequestParams("https://api.example:6628/app/v4/bbs_replies.php");
        params.addQueryStringParameter("bbs_id", bean.getBbs_id());
        params.addQueryStringParameter("comment_id", comment_id);
        Http.get(params, base, new HttpListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onSuccess(String result) {
                Gson g = new Gson();
                // Each answer replaces the whole object, so the list always shows the latest
                // answer in full.
                bbsCommentReply = g.fromJson(result, BbsCommentReply.class);

                adapter.notifyDataSetChanged();
            }
        });
    }

    @Event(R.id.submit)
    private void submit(View v) {
        // The login check comes first and sends the user to the login screen; only a logged-in
        // user with non-empty text reaches the post.
        if (base.user == null) {
            Toast.makeText(this, R.string.no_login, Toast.LENGTH_SHORT).show();
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
        } else if (title.getText().length() == 0) {
            Toast.makeText(this, R.string.to_completed_yo, Toast.LENGTH_SHORT).show();
        } else {
            submit(title.getText().toString());
        }
    }

    private void submit(String s_title) {
        RequestParams params = new RequestParams("https://api.example:6628/app/v4/bbs_replies_ok.php");
        params.addBodyParameter("user_id", base.user.getUser().getUser_id());
        params.addBodyParameter("bbs_id", bean.getBbs_id());
        params.addBodyParameter("comment_id", comment_id);
        params.addBodyParameter("content", s_title);
        Http.post(params, base, new HttpListener() {
            @Override
            public void onStart() {
                // The dialog covers the whole post and is dismissed in onFinished.
                alert.show();
            }

            @Override
            public void onFinished() {
                alert.dismiss();
            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // A code of 0 means the reply was accepted; any other code shows the server's
                    // msg, and a malformed answer is only printed.
                    if (json.getInt("code") == 0) {
                        setted = true;
                        title.setText("");
                        refresh();
                    } else
                        Toast.makeText(BbsCommentReplyActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Event(R.id.back)
    private void back(View v) {
        // A result of 1 tells the caller that at least one reply was added.
        if (setted)
            setResult(1);
        else
            setResult(0);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key goes through the same path, so it sets the same result as the back
        // button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
        }
        return super.onKeyDown(keyCode, event);
    }

    private class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One row per reply in the list, which a page may hold fewer of than total_count. An
            // empty answer carries no list.
            return bbsCommentReply == null || bbsCommentReply.getReplies() == null ? 0 : bbsCommentReply.getReplies().size();
        }

        @Override
        public Object getItem(int position) {
            return bbsCommentReply.getReplies().get(position);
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
                convertView = inflater.inflate(R.layout.reply_adapter, parent, false);
                holder = new Holder();
                convertView.setTag(holder);
                x.view().inject(holder, convertView);
            }
            holder.main.setText(bbsCommentReply.getReplies().get(position).getContent());
            holder.time.setText(bbsCommentReply.getReplies().get(position).getCreated_date());

            // The author's nickname and avatar come from the user object nested in each reply; the
            // avatar is loaded with the no-cache image options.
            holder.username.setText(bbsCommentReply.getReplies().get(position).getUser().getNickname());

            x.image().bind(holder.image,
                    bbsCommentReply.getReplies().get(position).getUser().getAvatar(), base.imageOptionsRNoCache);

            return convertView;
        }

        class Holder {
            @ViewInject(R.id.main)
            TextView main;
            @ViewInject(R.id.time)
            TextView time;
            @ViewInject(R.id.username)
            TextView username;
            @ViewInject(R.id.image)
            ImageView image;
        }
    }
}
