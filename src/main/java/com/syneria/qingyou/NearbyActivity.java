/*
 * Lists the shops of the district handed over in the intent, ten at a time, with pull-to-refresh
 * for the first page and load-more for the next. refresh() sends each request and onSuccess fills
 * the list that IndexLvAdapter also holds, so the adapter only needs notifying afterwards. The
 * fields page, total_count and is_loading carry the paging state between calls. Tapping a shop row
 * opens StoreActivity with that shop.
 */
package com.syneria.qingyou;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.syneria.qingyou.adapter.IndexLvAdapter;
import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.bean.Business;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;
import com.syneria.qingyou.view.RefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * The shops of the district handed over as "location", nearest to the user first, page by page.
 */
@ContentView(R.layout.activity_nearby)
public class NearbyActivity extends BaseActivity {
    @ViewInject(R.id._title)
    private LinearLayout _title;
    @ViewInject(R.id.p_list)
    private RefreshLayout p_list;
    @ViewInject(R.id.lv)
    private ListView lv;
    /**
     * The load-more row under the list; onSuccess switches its progress view and text between
     * loading and no-more.
     */
    private View footer;
    /**
     * The same list object the adapter reads; it is cleared when page 1 arrives and appended to
     * otherwise.
     */
    private List<Business.DealsBean> list = new ArrayList<>();
    private IndexLvAdapter adapter;
    private String location;
    private int page;
    /**
     * The total the server reports, compared with list.size() to tell whether another page exists.
     */
    private int total_count;
    /**
     * Set when a request is sent and cleared in onFinished, so a refresh or load-more during a
     * running request is ignored.
     */
    private boolean is_loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        if (base.getSdk() < 19) {
            _title.setVisibility(View.GONE);
        }
        location = getIntent().getStringExtra("location");
        adapter = new IndexLvAdapter(this, list, base);
        footer = LayoutInflater.from(this).inflate(R.layout.listview_footer, null, false);
        // Added before setAdapter, because before API 19 a footer could not be added once an
        // adapter was set.
        lv.addFooterView(footer);
        lv.setAdapter(adapter);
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
        // The first page loads as soon as the screen is created.
        refresh(0);
    }

    /**
     * type 0 loads the first page again, type 1 the next one.
     */
    private void refresh(int type) {
        // A load-more is also dropped once everything is loaded: with total_count 23 and 23 shops
        // in the list, nothing is requested. setLoading(false) still stops the spinner that the
        // gesture started.
        if (is_loading || type == 1 && total_count == list.size()) {
            p_list.setLoading(false);
            return;
        }
        is_loading = true;
        // Type 0 goes back to page 1; type 1 moves on from the last page, e.g. from 2 to 3.
        page = type == 0 ? 1 : page + 1;
        RequestParams params = new RequestParams("https://deals-api.example:6628/app/v3/deals.php");
        params.addQueryStringParameter("page", "" + page);
        params.addQueryStringParameter("district", location);
        // The user's position from Base is sent so that the server can order shops by distance.
        params.addQueryStringParameter("latitude", "" + base.latitude);
        params.addQueryStringParameter("longitude", "" + base.longitude);
        // Sort 0: nearest first.
        params.addQueryStringParameter("sort", "0");
        params.addQueryStringParameter("limit", "10");
        Http.get(params, base, new HttpListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinished() {
                // Both indicators are stopped, since either gesture may have started this request.
                p_list.setLoading(false);
                p_list.setRefreshing(false);
                is_loading = false;
            }

            @Override
            public void onSuccess(String result) {
                Business business = new Gson().fromJson(result, Business.class);
                // The page field is read when the answer arrives; page 1 replaces the list and
                // later pages append to it.
                if (page == 1) {
                    list.clear();
                }
                total_count = business.getTotal_count();
                if (business.getDeals() != null) {
                    list.addAll(business.getDeals());
                }
                // With a total of 23, pages of 10, 10 and 3 reach 23, so the footer hides its
                // progress view and shows the no-more text.
                boolean end = total_count == list.size();
                footer.findViewById(R.id.pull_to_refresh_load_progress).setVisibility(end ? View.GONE : View.VISIBLE);
                ((TextView) footer.findViewById(R.id.pull_to_refresh_loadmore_text)).setText(end ? R.string.no_more_the : R.string.loading);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Event(value = R.id.lv, type = AdapterView.OnItemClickListener.class)
    private void onItem(AdapterView<?> parent, View view, int position, long id) {
        // The footer row has no item.
        if (position < list.size()) {
            Intent i = new Intent(this, StoreActivity.class);
            i.putExtra("data", list.get(position));
            startActivity(i);
        }
    }

    @Event(R.id.back)
    private void back(View v) {
        finish();
    }
}
