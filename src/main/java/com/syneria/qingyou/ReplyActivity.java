/*
 * Shows the replies under either a comment or a tweet and lets a logged-in user post a new one.
 * The Intent extras pick the mode: a non-null comment_id selects the comment adapter and the
 * comment endpoints, and otherwise tweet_id and deal_id drive the tweet ones. init attaches the
 * matching adapter and calls getReplies, which replaces the reply bean that adapter reads from. A
 * successful submit sets setted, fetches the replies again and clears the input. Leaving with the
 * back button or any key press reports result 1 if a reply was posted in this session and 0
 * otherwise.
 */
package com.syneria.qingyou;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.bean.CommentReply;
import com.syneria.qingyou.bean.TweetReply;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;

import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_reply)
public class ReplyActivity extends BaseActivity {
    @ViewInject(R.id.lv_list)
    private ListView lv_list;
    @ViewInject(R.id.et_title)
    private EditText et_title;
    private LayoutInflater inflater;
    private CommentAdapter commentAdapter;
    private TweetAdapter tweetAdapter;
    private CommentReply commentReply;
    private TweetReply tweetReply;
    private String comment_id;
    private String tweet_id;
    private String deal_id;
    /**
     * Becomes true after the first successful post and is never reset. back and onKeyDown turn it
     * into the result code 1 (true) or 0 (false).
     */
    private boolean setted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        // Below SDK 19 the view with id _title is hidden; at 19 and above it stays as laid out.
        if (base.getSdk() < 19) {
            findViewById(R.id._title).setVisibility(View.GONE);
        }
        inflater = LayoutInflater.from(this);
        commentAdapter = new CommentAdapter();
        tweetAdapter = new TweetAdapter();
        tweet_id = getIntent().getStringExtra("tweet_id");
        comment_id = getIntent().getStringExtra("comment_id");
        deal_id = getIntent().getStringExtra("deal_id");
        // The mode is fixed once here. Tweet mode is used whenever comment_id is absent, even if
        // tweet_id is null too.
        if (comment_id == null) {
            lv_list.setAdapter(tweetAdapter);
        } else {
            lv_list.setAdapter(commentAdapter);
        }
        getReplies();
    }

    /**
     * Fetches the whole reply set for the current mode and replaces the bean field. Each adapter
     * reads straight from its bean, so notifyDataSetChanged is all the list needs to redraw.
     */
    private void getReplies() {
        RequestParams params;
        if (comment_id == null) {
            params = new RequestParams("https://api.example:6628/app/v3/treplies.php");
            params.addQueryStringParameter("tweet_id", tweet_id);
            params.addQueryStringParameter("deal_id", deal_id);
        } else {
            params = new RequestParams("https://api.example:6628/app/v3/replies.php");
            params.addQueryStringParameter("comment_id", comment_id);
        }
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
                Gson g = new Gson();
                // This is the same test as in init, so the bean that gets filled always belongs to
                // the adapter attached to the list.
                if (comment_id != null) {
                    commentReply = g.fromJson(result, CommentReply.class);
                    commentAdapter.notifyDataSetChanged();
                } else {
                    tweetReply = g.fromJson(result, TweetReply.class);
                    tweetAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Event(R.id.submit)
    private void submit(View v) {
        // Without a logged-in user nothing is sent. A notice is shown, the login screen is opened,
        // and the typed text stays in the box.
        if (base.user == null) {
            Toast.makeText(this, R.string.no_login, Toast.LENGTH_SHORT).show();
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
            return;
        }
        RequestParams params;
        // comment_id picks the endpoint, as in init. When it is set, the reply goes to the comment
        // endpoint; otherwise it goes to the tweet endpoint along with tweet_id and deal_id.
        if (comment_id != null) {
            params = new RequestParams("https://api.example:6628/app/v3/replies_ok.php");
        } else {
            params = new RequestParams("https://api.example:6628/app/v3/treplies_ok.php");
        }
        // The text is sent as typed; no length or emptiness check is made here.
        params.addBodyParameter("content", et_title.getText().toString());
        if (comment_id != null) {
            params.addBodyParameter("comment_id", comment_id);
        } else {
            params.addBodyParameter("tweet_id", tweet_id);
            params.addBodyParameter("deal_id", deal_id);
        }
        // base.user was checked for null above, so the user id can be read here.
        params.addBodyParameter("user_id", base.user.getUser().getUser_id());
        Http.post(params, base, new HttpListener() {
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
                // The list is not updated locally. The replies are requested again, so the new
                // reply appears only when that second request returns.
                setted = true;
                getReplies();
                et_title.setText("");
            }
        });
    }

    @Event(R.id.back)
    private void back(View v) {
        if (setted) {
            setResult(1);
        } else {
            setResult(0);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Runs for every key, not only back. The result is set before super handles the key, so
        // when the back key finishes the activity the caller gets the same code as from the back
        // button.
        if (setted) {
            setResult(1);
        } else {
            setResult(0);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The row count comes from total_count in the response, not from the size of the replies list.
     * Before the first response the bean is null and the list shows no rows.
     */
    class CommentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return commentReply == null ? 0 : commentReply.getTotal_count();
        }

        @Override
        public Object getItem(int position) {
            return commentReply.getReplies().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Recycled rows carry their Holder in the view tag. New rows are inflated and injected
            // once and then rebound for each position.
            if (convertView != null) {
                holder = (Holder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.reply_adapter, parent, false);
                holder = new Holder();
                convertView.setTag(holder);
                x.view().inject(holder, convertView);
            }
            holder.main.setText(commentReply.getReplies().get(position).getContent());
            holder.time.setText(commentReply.getReplies().get(position).getCreated_date());
            holder.username.setText(commentReply.getReplies().get(position).getUser().getNickname());
            return convertView;
        }

        class Holder {
            @ViewInject(R.id.username)
            TextView username;
            @ViewInject(R.id.time)
            TextView time;
            @ViewInject(R.id.main)
            TextView main;
        }
    }

    /**
     * Mirrors CommentAdapter, but over tweetReply, and uses the same reply_adapter row layout.
     */
    class TweetAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return tweetReply == null ? 0 : tweetReply.getTotal_count();
        }

        @Override
        public Object getItem(int position) {
            return tweetReply.getReplies().get(position);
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
            holder.main.setText(tweetReply.getReplies().get(position).getContent());
            holder.time.setText(tweetReply.getReplies().get(position).getCreated_date());
            holder.username.setText(tweetReply.getReplies().get(position).getUser().getNickname());
            return convertView;
        }

        class Holder {
            @ViewInject(R.id.username)
            TextView username;
            @ViewInject(R.id.time)
            TextView time;
            @ViewInject(R.id.main)
            TextView main;
        }
    }

}
