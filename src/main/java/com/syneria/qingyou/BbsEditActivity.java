/*
 * Shows the signed-in user's own posts in a pull-to-refresh list, where a tap opens a post for
 * editing, a long press offers deletion and the add button opens an empty editor. Each refresh
 * asks the server for the user's post list and replaces the shared `bbs` field, which MainAdapter
 * reads for its count and every row. Pull-down and load-more both run the same request. A
 * successful delete, or an editor that returns result code 1, sets `setted` and reloads the list.
 * back() turns `setted` into the result code handed to the calling screen.
 */
package com.syneria.qingyou;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.syneria.qingyou.base.Base;
import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.bean.Bbs;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;
import com.syneria.qingyou.view.RefreshLayout;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/***
 * 我的帖子
 */
@ContentView(R.layout.activity_bbs_edit)
public class BbsEditActivity extends BaseActivity {
    @ViewInject(R.id._title)
    private LinearLayout _title;
    @ViewInject(R.id.lv)
    private RefreshLayout lv;
    @ViewInject(R.id.lv_list)
    private ListView lv_list;

    private LayoutInflater inflater;
    /**
     * Latest parsed server response. It stays null until the first successful request, and
     * MainAdapter reads it on every call.
     */
    private Bbs bbs;
    private MainAdapter adapter;
    /**
     * Becomes true after a successful delete or after a child screen returns result code 1. back()
     * reports it as 10086 when true and 10010 otherwise.
     */
    private boolean setted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        // Below API level 19 the custom title bar is hidden entirely.
        if (base.getSdk() < 19){
            _title.setVisibility(View.GONE);
        }

        inflater = LayoutInflater.from(this);
        adapter = new MainAdapter();
        lv_list.setAdapter(adapter);
        lv.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // The pull-down refresh starts only after a drag of 100 units past the top of the list.
        lv.setDistanceToTriggerSync(100);
        lv.setSize(SwipeRefreshLayout.DEFAULT);
        lv.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(0);
            }
        });
        lv.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                refresh(1);
            }
        });
        // Loads the list as soon as the screen opens, showing the spinner without the user having
        // to pull.
        startRefresh();
    }
    private void startRefresh(){
        // Posting to the layout runs the code after it is attached, so setRefreshing(true)
        // actually shows the spinner for the initial or repeated load.
        lv.post(new Runnable() {
            @Override
            public void run() {
                lv.setRefreshing(true);
                refresh(0);
            }
        });
    }
    /**
     * Pull-down passes 0 and load-more passes 1, but each call sends the same request with only
     * the user id. The result replaces the whole list rather than adding to it.
     */
    private void refresh(int type){
        RequestParams params = new RequestParams("https://json.forum.example:6628/app/v3/bbs.php");
        params.addQueryStringParameter("user_id",base.user.getUser().getUser_id());
        Http.get(params, base, new HttpListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinished() {
                // Runs after success and failure alike, so whichever indicator started the
                // request, pull-down or load-more, stops.
                lv.setLoading(false);
                lv.setRefreshing(false);
            }

            @Override
            public void onSuccess(String result) {
                if (Base.DEBUG) Log.d("VideoFragment", result);
                Gson g = new Gson();
                // Replaces the previous model entirely, then notifyDataSetChanged makes the
                // adapter re-read count and rows from it.
                bbs = g.fromJson(result, Bbs.class);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Event(value = R.id.lv_list, type = AdapterView.OnItemClickListener.class)
    private void onItemClick(AdapterView<?> parent, View view, int position, long id){
        Intent i = new Intent(this,BbsAddActivity.class);
        if(Base.DEBUG) Log.e("BbsEditActivity",bbs.getBbs().get(position).getBbs_id());
        // The cast selects the Parcelable overload of putExtra, so the post travels by value under
        // "data". Result code 1 from the editor triggers a reload in onActivityResult.
        i.putExtra("data",(Parcelable) bbs.getBbs().get(position));
        startActivityForResult(i,0);
    }

    @Event(value = R.id.lv_list, type = AdapterView.OnItemLongClickListener.class)
    private boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id){
        AlertDialog.Builder builder = new AlertDialog
                .Builder(this)
                .setMessage(getString(R.string.del_bbs))
                .setNegativeButton(R.string.cancel,null)
                .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row position is captured when the dialog opens, and the id is read
                        // from the current list when the confirm button is pressed.
                        del(bbs.getBbs().get(position).getBbs_id());
                    }
                });
        builder.show();
        // Returning true consumes the long press so the single-tap handler does not also open the
        // editor.
        return true;
    }
    /**
     * Sends the post id and the owner's user id as form fields. The base progress dialog is shown
     * for the duration of the request.
     */
    private void del(String bbs_id){
        RequestParams params = new RequestParams("https://json.forum.example:6628/app/v3/bbs_del.php");
        params.addBodyParameter("bbs_id",bbs_id);
        params.addBodyParameter("user_id",base.user.getUser().getUser_id());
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
                try {
                    JSONObject json = new JSONObject(result);
                    // The server's message is shown whatever the outcome. Only code 0 counts as a
                    // successful delete, which marks the change and reloads the list.
                    Toast.makeText(BbsEditActivity.this,json.getString("msg"),Toast.LENGTH_SHORT).show();
                    if(json.getInt("code")==0) {
                        setted = true;
                        startRefresh();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Event(R.id.add)
    private void add(View v){
        Intent i = new Intent(this,BbsAddActivity.class);
        startActivityForResult(i,0);
    }

    @Event(R.id.back)
    private void back(View v){
        if(Base.DEBUG) Log.e("BbsEditActivity","setted:"+setted);
        if (setted){
            setResult(10086);
        } else {
            setResult(10010);
        }
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both editor launches use request code 0, so only the result code is checked. Result 1
        // marks a change and reloads.
        if(resultCode==1){
            setted = true;
            startRefresh();
        }
    }

    public class MainAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Reports zero rows while no response has arrived or the server reports total_count 0,
            // even if the list is non-empty. getView and getItem are therefore never reached with
            // a null `bbs`.
            return bbs==null||bbs.getTotal_count()==0? 0 : bbs.getBbs().size();
        }

        @Override
        public Object getItem(int position) {
            return bbs.getBbs().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Bbs.BbsBean bbsBean = bbs.getBbs().get(position);
            Holder h;
            // A recycled row already carries its Holder in its tag. A new row gets a Holder whose
            // annotated TextViews xUtils fills from the inflated layout.
            if (convertView != null) {
                h = (Holder)convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.bbs_activity_adapter,parent,false);
                h = new Holder();
                convertView.setTag(h);
                x.view().inject(h, convertView);
            }
            h.title.setText(bbsBean.getTitle());
            h.main.setText(bbsBean.getContent());
            h.time.setText(bbsBean.getCreated_date());
            // Concatenating with "" makes the hit count a string, so setText takes it as text
            // rather than as a resource id.
            h.num.setText(""+bbsBean.getHit());
            return convertView;
        }

        class Holder{
            @ViewInject(R.id.title)
            TextView title;
            @ViewInject(R.id.main)
            TextView main;
            @ViewInject(R.id.time)
            TextView time;
            @ViewInject(R.id.num)
            TextView num;
        }
    }
}
