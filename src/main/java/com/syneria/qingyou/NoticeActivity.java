/*
 * Lists the signed-in user's notices. init wires an adapter and an empty-view label to the list,
 * then getNotice requests the notices for base.user's id. The base class's alert is shown while
 * the request runs. On success Gson parses the reply into notice and the adapter is refreshed. The
 * adapter reads notice's messages for count, items and rows, so the list stays empty until a reply
 * arrives.
 */
package com.syneria.qingyou;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.bean.Notice;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;

import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(value = R.layout.activity_notice)
public class NoticeActivity extends BaseActivity {
    @ViewInject(R.id._title)
    private LinearLayout _title;
    @ViewInject(R.id.list)
    private ListView list;
    @ViewInject(R.id.no_notice)
    private TextView no_notice;
    private LayoutInflater inflater;
    private Notice notice;
    private Adapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }
    private void init() {
        // The custom title bar is hidden when base.getSdk() reports a level below 19.
        if (base.getSdk() < 19){
            _title.setVisibility(View.GONE);
        }
        inflater = LayoutInflater.from(this);
        adapter = new Adapter();
        list.setAdapter(adapter);
        // With no messages the list shows no_notice in its place, including before the reply
        // arrives.
        list.setEmptyView(no_notice);
        getNotice();
    }

    private void getNotice() {
        RequestParams params = new RequestParams("https://api.example:6628/app/v3/notice.php");
        // Needs base.user set; this reads its user id without a null check.
        params.addQueryStringParameter("user_id",base.user.getUser().getUser_id());
        Http.get(params, base, new HttpListener() {
            @Override
            public void onStart() {
                // alert is shown in onStart and dismissed in onFinished, so it covers the whole
                // request.
                alert.show();
            }

            @Override
            public void onFinished() {
                alert.dismiss();
            }

            @Override
            public void onSuccess(String result) {
                Gson gson = new Gson();
                // Replaces the whole notice object; notifyDataSetChanged then redraws from the new
                // messages.
                notice = gson.fromJson(result,Notice.class);
                adapter.notifyDataSetChanged();
            }
        });
    }
    private class Adapter extends BaseAdapter{

        @Override
        public int getCount() {
            // A null notice or null message list counts as zero rows, so the list is safe to draw
            // before the first reply.
            return notice==null||notice.getMessages()==null?0:notice.getMessages().size();
        }

        @Override
        public Object getItem(int position) {
            return notice.getMessages().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Notice.MessagesBean bean = notice.getMessages().get(position);
            Holder holder ;
            // Recycled rows reuse the Holder stored in their tag; new rows are inflated, tagged
            // and have their TextViews filled by xUtils injection.
            if (convertView!=null){
                holder = (Holder) convertView.getTag();
            }else {
                convertView = inflater.inflate(R.layout.notive_adapter,null);
                holder = new Holder();
                convertView.setTag(holder);
                x.view().inject(holder,convertView);
            }
            holder.title.setText(bean.getTitle());
            holder.time.setText(bean.getTime());
            holder.main.setText(bean.getContent());
            return convertView;
        }

        /**
         * Caches the three TextViews of one row so they are not looked up again on reuse.
         */
        class Holder{
            @ViewInject(R.id.main)
            private TextView main;
            @ViewInject(R.id.time)
            private TextView time;
            @ViewInject(R.id.title)
            private TextView title;
        }


    }

    @Event(R.id.back)
    private void back(View view){
        finish();
    }
}
