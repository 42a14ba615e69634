/*
 * Shows a paged, pull-to-refresh list of orders for the user id held in base.user, and gives each
 * row a button that changes the order's status, starts payment or opens the matching deal. The
 * boolean "type" intent extra chooses the list endpoint, hides the filter tabs when true and
 * selects how each row is drawn. Tab changes, pull-down, a row screen returning result code 1, a
 * successful status post and an "order" push broadcast all lead to refresh(0), which clears the
 * list and loads page 1 with the current status filter. Reaching the list end calls refresh(1),
 * which appends the next page. The list, page counters and loading flags are shared by refresh,
 * its HTTP callbacks and the adapter.
 */
package com.syneria.qingyou.business;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.syneria.qingyou.CommentActivity;
import com.syneria.qingyou.R;
import com.syneria.qingyou.StoreActivity;
import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.bean.Business;
import com.syneria.qingyou.bean.BusinessOrder;
import com.syneria.qingyou.bean.OrderStatus;
import com.syneria.qingyou.bean.PayOrder;
import com.syneria.qingyou.business.activity.OrderItemActivity;
import com.syneria.qingyou.pay.PayOnlineActivity;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;
import com.syneria.qingyou.view.RefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_order)
public class OrderActivity extends BaseActivity {
    /**
     * Hidden in init when base.getSdk() is below 19.
     */
    @ViewInject(R.id._title)
    private LinearLayout _title;


    /**
     * Serves both the pull-down gesture, which calls refresh(0), and the load-more callback at the
     * list end, which calls refresh(1).
     */
    @ViewInject(R.id.rl)
    private RefreshLayout p_list;

    /**
     * Tab positions 0 to 3 map to the status filters "", WAITING, UNDERWAY and HISTORY; the whole
     * bar is hidden when type is true.
     */
    @ViewInject(R.id.tabs)
    private TabLayout tab;

    @ViewInject(R.id.lv_list)
    private ListView lv;

    /**
     * Reads list directly, so every change to list is followed by notifyDataSetChanged.
     */
    private Adapter adapter;
    /**
     * Holds the last parsed page; only its orders and total_count are read.
     */
    private BusinessOrder order;
    /**
     * Rows shown so far, in load order; cleared by each refresh(0) and grown by each page's
     * orders.
     */
    private List<BusinessOrder.OrdersBean> list;

    /**
     * Sent as the phrase query parameter; the empty string is the starting value and the
     * all-orders tab's value.
     */
    private String status = "";
    /**
     * Registered in init and unregistered in onDestroy.
     */
    private Receiver receiver;

    /**
     * Read from the "type" intent extra; picks orders.php over deals_orders.php, hides the tabs,
     * switches rows to deal image and title, and is passed on to OrderItemActivity.
     */
    private boolean type = false;
    /**
     * Set once list holds total_count rows; while set, refresh(1) only stops the spinners.
     * refresh(0) clears it.
     */
    private boolean is_null = false;
    /**
     * Keeps list requests to one at a time; set before a request and cleared in onFinished.
     */
    private boolean is_loading = false;
    /**
     * Records a refresh(0) that came in while a request was running, so onFinished can start it
     * afterwards.
     */
    private boolean reload = false;
    /**
     * Page number of the latest request; refresh(0) resets it to 1 and refresh(1) advances it
     * before sending.
     */
    private int page = 1;
    /**
     * Total reported by the last response; 0 before any response arrives.
     */
    private int total_count = 0;

    /**
     * True until the first page with orders arrives, so the adapter is set a second time only
     * once.
     */
    private boolean first = true;

    //加载更多
    private View mListViewFooter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * Pairs with registerReceiver in init; the receiver is removed before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Builds the tabs, list and refresh callbacks, starts the first load, then registers the push
     * receiver.
     */
    private void init() {
        if (base.getSdk() < 19)
            _title.setVisibility(View.GONE);

        List<String> mTitleList = new ArrayList<>();
        mTitleList.add(getString(R.string.all_order));
        mTitleList.add(getString(R.string.wait_process));
        mTitleList.add(getString(R.string.processing));
        mTitleList.add(getString(R.string.history_order));

        for (String s : mTitleList) {
            tab.addTab(tab.newTab().setText(s));
        }
        tab.setSelectedTabIndicatorHeight(base.dip2px(3));
        // The listener is added after the tabs, so the automatic selection of the first tab does
        // not reach it; the first load comes from startRefresh instead.
        tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Positions follow the order of mTitleList; each handler reloads only if the
                // filter actually changes.
                switch (tab.getPosition()) {
                    case 0:
                        order_all_ll();
                        break;
                    case 1:
                        order_wait_ll();
                        break;
                    case 2:
                        order_processing_ll();
                        break;
                    case 3:
                        order_success_ll();
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            // Tapping the current tab again starts no reload.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Created before the adapter and before the first refresh, both of which read it.
        list = new ArrayList<>();

        type = getIntent().getBooleanExtra("type", false);
        adapter = new Adapter();
        // Inflated here, but added to lv only when a page with orders arrives.
        mListViewFooter = LayoutInflater.from(this).inflate(R.layout.listview_footer, null, false);

        if (type)
            tab.setVisibility(View.GONE);

        // Set while no footer exists yet; onSuccess sets it again after the footer is first added.
        lv.setAdapter(adapter);

        p_list.setColorSchemeResources(
                android.R.color.holo_blue_bright, android.R.color
                        .holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        p_list.setDistanceToTriggerSync(100);
        p_list.setSize(SwipeRefreshLayout.DEFAULT);
        // Pull-down gesture: full reload from page 1.
        p_list.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(0);
            }
        });
        // End of list reached: append the next page.
        p_list.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                refresh(1);
            }
        });

        // First load, using the empty filter that matches tab 0.
        startRefresh();

        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        // Only this action is listened for; Receiver then checks the msg extra.
        filter.addAction("com.syneria.qingyou.business.TPUSH.0");
        registerReceiver(receiver, filter);
    }

    /**
     * Shows the spinner and reloads page 1. Posting to p_list defers the work to the view's
     * message queue, so when called from onCreate the spinner is set after the layout is attached.
     */
    private void startRefresh() {
        p_list.post(new Runnable() {
            @Override
            public void run() {
                p_list.setRefreshing(true);
                refresh(0);
            }
        });
    }

    /**
     * Loads one page of orders. loadMode 0 reloads from page 1 and drops the current rows;
     * loadMode 1 appends the next page. A load-more asked for while a request is in flight is
     * ignored and a full reload (tab, push, pull) waits for it, so two requests never run at once.
     */
    private void refresh(final int loadMode) {
        // The endpoint depends on type; the URL is built even when a guard below returns early.
        RequestParams params;
        if (type)
            params = new RequestParams("https://api.shop.example:6628/app/v3/orders.php");
        else
            params = new RequestParams("https://api.shop.example:6628/app/v3/deals_orders.php");

        // Example: a pull arrives while page 2 is loading; reload becomes true, and the page-2
        // request's onFinished then calls startRefresh.
        if (is_loading) {
            if (loadMode == 0)
                reload = true;
            return;
        }

        // Every row has already been loaded, so load-more only stops the spinners.
        if (is_null && loadMode == 1) {
            p_list.setLoading(false);
            p_list.setRefreshing(false);
            return;
        }

        is_loading = true;

        //加载中状态
        if (loadMode == 0) {
            // A full reload puts the footer back to its loading look; onSuccess may later switch
            // it to the no-more text.
            mListViewFooter.findViewById(R.id.pull_to_refresh_load_progress).setVisibility(View.VISIBLE);
            ((TextView) mListViewFooter.findViewById(R.id.pull_to_refresh_loadmore_text)).setText(R.string.loading);
            list.clear();
            // The emptied list shows at once, so no row is left for an order that has gone.
            adapter.notifyDataSetChanged();
        }

        if (loadMode == 1) {
            // Example: total_count 25 with 20 rows shown moves page from 2 to 3; with total_count
            // 0, before any data, page also advances; equal counts send nothing.
            if (total_count == 0 || total_count != list.size())
                page++;
            else
                return;
        } else {
            // A full reload starts over: load-more is allowed again and page 1 is requested.
            is_null = false;
            page = 1;
            list.clear();
        }

        // base.user must hold a user here, since getUser() is dereferenced without a check.
        params.addQueryStringParameter("user_id", base.user.getUser().getUser_id());
        params.addQueryStringParameter("page", page + "");
        // The current tab filter, empty for the all-orders tab.
        params.addQueryStringParameter("phrase", status);

        Http.get(params, base, new HttpListener() {
            @Override
            public void onStart() {

            }

            // Runs after success or failure alike, so both spinners stop and the loading guard is
            // released either way; then a full reload asked for meanwhile starts.
            @Override
            public void onFinished() {
                p_list.setLoading(false);
                p_list.setRefreshing(false);
                is_loading = false;
                if (reload) {
                    // Cleared before startRefresh, and is_loading is already false, so the posted
                    // refresh(0) runs instead of being deferred again.
                    reload = false;
                    startRefresh();
                }
            }

            @Override
            public void onSuccess(String result) {
                Gson gson = new Gson();
                order = gson.fromJson(result, BusinessOrder.class);

                // Orders are appended after the rows already shown; the footer goes in once, with
                // the first page that has orders, and is removed when a page has none.
                if (order.getOrders() != null) {
                    list.addAll(order.getOrders());
                    if (lv.getFooterViewsCount() == 0)
                        lv.addFooterView(mListViewFooter);
                    // Setting the adapter again after the footer is first added makes lv rebuild
                    // with the footer in place; first keeps this to once per activity.
                    if (first) {
                        lv.setAdapter(adapter);
                        first = false;
                    }

                } else
                    lv.removeFooterView(mListViewFooter);

                // total_count from this response decides whether every row has now arrived.
                total_count = order.getTotal_count();
                // Example: total_count 25 and list now holds 25 rows: the footer shows the no-more
                // text and is_null blocks load-more until the next refresh(0). A total of 0 never
                // counts as complete.
                if (total_count != 0 && total_count == list.size()) {
                    mListViewFooter.findViewById(R.id.pull_to_refresh_load_progress).setVisibility(View.GONE);
                    ((TextView) mListViewFooter.findViewById(R.id.pull_to_refresh_loadmore_text)).setText(R.string.no_more_the);
                    p_list.setLoading(false);
                    p_list.setRefreshing(false);
                    is_loading = false;
                    is_null = true;
                }
                // Redraws whether or not this page added rows.
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The footer sits at position list.size(), so tapping it opens nothing; any other row opens
     * its order together with type, with request code 1.
     */
    @Event(value = R.id.lv_list, type = AdapterView.OnItemClickListener.class)
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position != list.size()) {
            Intent i = new Intent(this, OrderItemActivity.class);
            i.putExtra("data", list.get(position));
            i.putExtra("type", type);
            startActivityForResult(i, 1);
        }
    }

    /**
     * The request code is not checked: any screen returning result code 1 triggers a reload,
     * including the payment screen started with code 4.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("OrderActivity", "resultCode:" + resultCode);
        if (resultCode == 1) {
            p_list.post(new Runnable() {
                @Override
                public void run() {
                    p_list.setRefreshing(true);
                    refresh(0);
                }
            });
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each of the four tab handlers sets status and reloads only when the new filter differs from
     * the current one, so the same value twice starts no request.
     */
    private void order_all_ll() {
        if (status.length() != 0) {
            status = "";
            p_list.post(new Runnable() {
                @Override
                public void run() {
                    p_list.setRefreshing(true);
                    refresh(0);
                }
            });
        }
    }

    /**
     * Filter for tab 1.
     */
    private void order_wait_ll() {
        if (!status.equals("WAITING")) {
            status = "WAITING";
            p_list.post(new Runnable() {
                @Override
                public void run() {
                    p_list.setRefreshing(true);
                    refresh(0);
                }
            });
        }
    }

    /**
     * Filter for tab 2.
     */
    private void order_processing_ll() {
        if (!status.equals("UNDERWAY")) {
            status = "UNDERWAY";
            p_list.post(new Runnable() {
                @Override
                public void run() {
                    p_list.setRefreshing(true);
                    refresh(0);
                }
            });
        }
    }

    /**
     * Filter for tab 3.
     */
    private void order_success_ll() {
        if (!status.equals("HISTORY")) {
            status = "HISTORY";
            p_list.post(new Runnable() {
                @Override
                public void run() {
                    p_list.setRefreshing(true);
                    refresh(0);
                }
            });
        }
    }

    //提交操作
    private void submit(String order_id, String status) {
        // Posts a new status for one order. The status parameter shadows the field, so the list
        // filter stays as it was. The server's msg is toasted and the list reloads; a body that is
        // not JSON or lacks msg throws JSONException, which is only printed, so no reload follows.
        RequestParams params = new RequestParams("https://api.shop.example:6628/app/v3/order_status.php");
        params.addBodyParameter("order_id", order_id);
        params.addBodyParameter("user_id", base.user.getUser().getUser_id());
        params.addBodyParameter("status", status);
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
                Log.d("Adapter", result);
                try {
                    JSONObject json = new JSONObject(result);
                    Toast.makeText(OrderActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                    startRefresh();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Renders the rows of list and holds the per-status row actions; it reads the activity's list,
     * type and base directly.
     */
    private class Adapter extends BaseAdapter {

        LayoutInflater inflater = LayoutInflater.from(OrderActivity.this);

        @Override
        public int getCount() {
            // Covers a null list, although init creates list before the adapter.
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Item ids are positions, so they change whenever rows are reloaded.
            return i;
        }

        /**
         * Reuses row views through the Holder kept as the view's tag. Each status branch sets the
         * button's text, color, background and listener, because a recycled view still carries the
         * previous row's settings. When type is true, username is then replaced by a status label;
         * otherwise it keeps the address name.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView != null) {
                holder = (Holder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.order_management_adapter, parent, false);
                convertView.setBackgroundResource(R.drawable.list_selector_white);
                holder = new Holder();

                convertView.setTag(holder);

                x.view().inject(holder, convertView);
            }
            // The amount is printed as is after the yuan sign, without formatting.
            holder.price.setText("￥" + list.get(position).getAmount());
            holder.time.setText(list.get(position).getCreated_date());
            holder.username.setText(list.get(position).getAddress().getName());
            holder.tel.setText(list.get(position).getAddress().getMobile());

            // image visibility is set on both sides, while tel is only ever hidden; type never
            // changes within one activity, so recycled rows stay consistent.
            if (!type) {
                holder.image.setVisibility(View.GONE);

                holder.t_username.setText(R.string.user);
                holder.name.setText(list.get(position).getAddress().getName());
            } else {
                holder.image.setVisibility(View.VISIBLE);
                x.image().bind(holder.image, list.get(position).getDeal().getImage_url(), base.imageOptions);

                holder.t_username.setText(R.string.store);
                holder.name.setText(list.get(position).getDeal().getTitle());

                holder.tel.setVisibility(View.GONE);
            }

            // Besides WAIT_FOR_PAYMENT, the literal status "2" also lands here. Branches are tried
            // in order and only the first match applies.
            if (list.get(position).getStatus().equals(OrderStatus.WAIT_FOR_PAYMENT.getValue()) || list.get(position).getStatus().equals("2")) {
                if (type) {
                    holder.username.setText(R.string.wait_for_payment);
                    holder.submit.setText(R.string.go_payment);
                    holder.submit.setBackgroundResource(R.drawable.selector_blue_btn);
                    holder.submit.setTextColor(0xffffffff);
                    // Builds a PayOrder that holds only this order's id, passes the amount as a
                    // string, and uses request code 4.
                    holder.submit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PayOrder payOrder = new PayOrder();
                            PayOrder.OrdersBean ordersBean = new PayOrder.OrdersBean();
                            ordersBean.setOrder_id(list.get(position).getOrder_id());
                            payOrder.setOrders(ordersBean);
                            Intent i = new Intent(OrderActivity.this, PayOnlineActivity.class);
                            i.putExtra("money", list.get(position).getAmount() + "");
                            i.putExtra("order", payOrder);

                            startActivityForResult(i, 4);
                        }
                    });

                } else {
                    holder.submit.setText(R.string.wait_for_payment);
                    holder.submit.setBackgroundColor(0xffffffff);
                    holder.submit.setTextColor(0xffbdbdbd);
                    holder.submit.setOnClickListener(null);
                }
            } else if (list.get(position).getStatus().equals(OrderStatus.NOT_RECEIVED.getValue())) {
                if (type) {
                    holder.username.setText(R.string.wait_orders);
                    holder.submit.setText(R.string.cancel_order);
                    holder.submit.setBackgroundResource(R.drawable.selector_blue_btn);
                    holder.submit.setTextColor(0xffffffff);
                    // The row position is captured when the view is bound, and the order is read
                    // from list at click time.
                    holder.submit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            submit(list.get(position).getOrder_id(), (TextView) v, OrderStatus.CANCEL_USER.getValue());
                        }
                    });
                } else {
                    holder.submit.setText(R.string.accepting_orders);
                    holder.submit.setBackgroundResource(R.drawable.selector_orange_btn_small);
                    holder.submit.setTextColor(0xffffffff);
                    // Posts the new status through the adapter's submit, which reloads the list on
                    // success.
                    holder.submit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            submit(list.get(position).getOrder_id(), (TextView) v, OrderStatus.RECEIVED.getValue());
                        }
                    });
                }
            } else if (list.get(position).getStatus().equals(OrderStatus.RECEIVED.getValue())) {
                if (type) {
                    holder.username.setText(R.string.already_accepting_orders);
                    holder.submit.setText(R.string.confirm_stock);
                    holder.submit.setBackgroundResource(R.drawable.selector_orange_btn_small);
                    holder.submit.setTextColor(0xffffffff);
                    holder.submit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            submit(list.get(position).getOrder_id(), (TextView) v, OrderStatus.COMPLETED.getValue());
                        }
                    });
                } else {
                    holder.submit.setText(R.string.wait_stock);
                    holder.submit.setBackgroundColor(0xffffffff);
                    holder.submit.setTextColor(0xffbdbdbd);
                    holder.submit.setOnClickListener(null);
                }
            } else if (list.get(position).getStatus().equals(OrderStatus.COMPLETED.getValue())) {
                if (type) {
                    holder.username.setText(R.string.already_success_orders);
                    holder.submit.setText(R.string.go_evaluation);
                    holder.submit.setBackgroundResource(R.drawable.selector_blue_btn);
                    holder.submit.setTextColor(0xffffffff);
                    // goComment looks up the deal first and opens CommentActivity with it.
                    holder.submit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goComment(list.get(position).getDeal().getDeal_id());
                        }
                    });
                } else {
                    holder.submit.setText(R.string.already_success_orders);
                    holder.submit.setBackgroundColor(0xffffffff);
                    holder.submit.setTextColor(0xffbdbdbd);
                    holder.submit.setOnClickListener(null);
                }
            } else if (list.get(position).getStatus().equals(OrderStatus.EVALUATIONED.getValue())) {
                if (type) {
                    holder.username.setText(R.string.evaluationed);
                    holder.submit.setText(R.string.evaluationed);
                    holder.submit.setBackgroundColor(0xffffffff);
                    holder.submit.setTextColor(0xffbdbdbd);
                    holder.submit.setOnClickListener(null);
                } else {
                    holder.submit.setText(R.string.see_evaluation);
                    holder.submit.setBackgroundResource(R.drawable.selector_orange_btn_small);
                    holder.submit.setTextColor(0xffffffff);
                    // getInfo looks up the deal by id and opens StoreActivity with it.
                    holder.submit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getInfo(list.get(position).getDeal().getDeal_id());
                        }
                    });
                }
            } else if (list.get(position).getStatus().equals(OrderStatus.CANCEL_BUSINESS.getValue())) {
                // Both sides show the same disabled button for this status.
                if (type) {
                    holder.username.setText(R.string.already_refuse_orders);
                    holder.submit.setText(R.string.already_refuse_orders);
                    holder.submit.setBackgroundColor(0xffffffff);
                    holder.submit.setTextColor(0xffbdbdbd);
                    holder.submit.setOnClickListener(null);
                } else {
                    holder.submit.setText(R.string.already_refuse_orders);
                    holder.submit.setBackgroundColor(0xffffffff);
                    holder.submit.setTextColor(0xffbdbdbd);
                    holder.submit.setOnClickListener(null);
                }
            } else if (list.get(position).getStatus().equals(OrderStatus.CANCEL_USER.getValue())) {
                if (type) {
                    holder.username.setText(R.string.already_abolish_orders);
                    holder.submit.setText(R.string.again_order);
                    holder.submit.setBackgroundResource(R.drawable.selector_orange_btn_small);
                    holder.submit.setTextColor(0xffffffff);
                    // Same store lookup as the evaluated case, reached here for cancelled orders.
                    holder.submit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getInfo(list.get(position).getDeal().getDeal_id());
                        }
                    });
                } else {
                    holder.submit.setText(R.string.already_abolish_orders);
                    holder.submit.setBackgroundColor(0xffffffff);
                    holder.submit.setTextColor(0xffbdbdbd);
                    holder.submit.setOnClickListener(null);
                }
            } else if (list.get(position).getStatus().equals(OrderStatus.TIME_OUT.getValue())) {
                if (type) {
                    holder.username.setText(R.string.already_overtime_orders);
                    holder.submit.setText(R.string.again_order);
                    holder.submit.setBackgroundResource(R.drawable.selector_orange_btn_small);
                    holder.submit.setTextColor(0xffffffff);
                    holder.submit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getInfo(list.get(position).getDeal().getDeal_id());
                        }
                    });
                } else {
                    holder.submit.setText(R.string.already_overtime_orders);
                    holder.submit.setBackgroundColor(0xffffffff);
                    holder.submit.setTextColor(0xffbdbdbd);
                    holder.submit.setOnClickListener(null);
                }
            }
            return convertView;
        }

        /**
         * Fetches the deal's details by id, with alert shown during the request, and opens
         * StoreActivity with the result.
         */
        private void getInfo(String deal_id) {
            RequestParams params = new RequestParams("https://api.shop.example:6628/app/v3/deal_detail.php");
            params.addQueryStringParameter("deal_id", deal_id);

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
                    Gson gson = new Gson();
                    Business business = gson.fromJson(result, Business.class);
                    // A deal that is gone comes back without deals, and opens nothing.
                    if (business.getDeals() == null || business.getDeals().isEmpty())
                        return;

                    Intent i = new Intent(OrderActivity.this, StoreActivity.class);
                    // Only the first entry of getDeals() is used.
                    i.putExtra("data", business.getDeals().get(0));

                    startActivity(i);
                }
            });
        }

        /**
         * Same lookup as getInfo, but opens CommentActivity; a response without deals opens
         * nothing.
         */
        private void goComment(String deal_id) {
            RequestParams params = new RequestParams("https://api.shop.example:6628/app/v3/deal_detail.php");
            params.addQueryStringParameter("deal_id", deal_id);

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
                    Gson gson = new Gson();
                    Business business = gson.fromJson(result, Business.class);
                    if (business.getDeals() == null || business.getDeals().isEmpty())
                        return;

                    Intent i = new Intent(OrderActivity.this, CommentActivity.class);
                    i.putExtra("data", business.getDeals().get(0));

                    startActivity(i);
                }
            });
        }

        //提交操作
        private void submit(String order_id, final TextView v, String status) {
            // Same request as the activity's submit: posts the new status for order_id, toasts the
            // server's msg and reloads through startRefresh. The button text is not changed here;
            // the reload redraws it.
            RequestParams params = new RequestParams("https://api.shop.example:6628/app/v3/order_status.php");
            params.addBodyParameter("order_id", order_id);
            params.addBodyParameter("user_id", base.user.getUser().getUser_id());
            params.addBodyParameter("status", status);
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
                    Log.d("Adapter", result);
                    try {
                        JSONObject json = new JSONObject(result);
                        Toast.makeText(OrderActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                        startRefresh();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Filled by x.view().inject from order_management_adapter, once per inflated row.
         */
        class Holder {
            @ViewInject(R.id.order_management_adapter_tv_username)
            TextView name;
            @ViewInject(R.id.order_management_adapter_tv_price)
            TextView price;
            @ViewInject(R.id.order_management_adapter_tv_time)
            TextView time;
            @ViewInject(R.id.order_management_adapter_tv_submit)
            TextView submit;
            @ViewInject(R.id.order_management_adapter_t_username)
            TextView t_username;
            @ViewInject(R.id.username)
            TextView username;
            @ViewInject(R.id.tel)
            TextView tel;
            @ViewInject(R.id.image)
            private ImageView image;
        }
    }

    /**
     * Reloads the list when the push action arrives with msg "order"; any other msg value is
     * ignored.
     */
    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.syneria.qingyou.business.TPUSH.0")) {
                String msg = intent.getStringExtra("msg");
                if ("order".equals(msg))
                startRefresh();
            }
        }
    }


    /**
     * Closes the screen without setting a result.
     */
    @Event(R.id.back)
    private void back(View v) {
        finish();
    }
}
