/*
 * Shows reservations in a paged, pull-to-refresh list filtered by four tabs, and lets each row be
 * accepted, cancelled, marked used or dialed. Each tab sets a status filter and calls
 * startRefresh, which posts refresh(0). Pulling down also reloads, and reaching the end calls
 * refresh(1) for the next page. refresh fetches one page of JSON, parses it with Gson into list,
 * and the inner Adapter renders list. is_loading, reload, page, total_count and is_null coordinate
 * these calls so that one list request runs at a time; row actions and a registered broadcast
 * reload the list afterwards.
 */
package com.syneria.qingyou.business.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.syneria.qingyou.R;
import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.bean.Reservation;
import com.syneria.qingyou.bean.ReservationStatus;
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

@ContentView(R.layout.activity_reservation)
public class ReservationActivity extends BaseActivity {

    @ViewInject(R.id.tabs)
    private TabLayout tab;
    @ViewInject(R.id.rl)
    private RefreshLayout rl;
    @ViewInject(R.id.lv)
    private ListView lv;

    private Adapter adapter;

    /**
     * Last parsed response; only its reservations and total_count are read.
     */
    private Reservation reservation;
    /**
     * Rows the adapter shows. A reload clears it and each successful page appends to it, so its
     * size can be compared with total_count to tell when every row has loaded.
     */
    private List<Reservation.ReservationsBean> list;
    private LayoutInflater inflater;

    /**
     * Status filter sent as the "phrase" query parameter: empty for all, otherwise WAITING,
     * UNDERWAY or HISTORY, as set by the tab handlers.
     */
    private String status = "";
    /**
     * Set once list holds total_count rows; while it is true, a load-more returns at once. A
     * reload clears it.
     */
    private boolean is_null = false;
    /**
     * True from the start of a list request until its onFinished, so overlapping pulls, tab
     * changes and pushes do not start parallel requests.
     */
    private boolean is_loading = false;
    // A reload asked for while a request is in flight (a tab, a push, a pull) runs when it ends.
    private boolean reload = false;

    /**
     * One-based number of the last requested page. A reload sets it to 1, and a load-more advances
     * it before the request.
     */
    private int page = 1;
    /**
     * Row count the server reported in the last response; 0 before any response.
     */
    private int total_count = 0;

    /**
     * Footer under the rows that shows a spinner with the loading text, switched to the no-more
     * text when every row is in.
     */
    private View mListViewFooter;
    /**
     * True until the first response that has rows, when the adapter is set again after the footer
     * is added.
     */
    private boolean first = true;
    private Receiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in init, so no broadcast reaches the activity after it is
        // destroyed.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void init() {
        // Hides the _title view on SDK levels below 19.
        if (base.getSdk() < 19) {
            findViewById(R.id._title).setVisibility(View.GONE);
        }

        mListViewFooter = LayoutInflater.from(this).inflate(R.layout.listview_footer, null, false);
        list = new ArrayList<>();

        // The tab order must match the positions in onTabSelected: 0 all, 1 waiting, 2 processing,
        // 3 history.
        List<String> mTitleList = new ArrayList<>();
        mTitleList.add(getString(R.string.all_order));
        mTitleList.add(getString(R.string.wait_process));
        mTitleList.add(getString(R.string.processing));
        mTitleList.add(getString(R.string.history_order));
        for (String s : mTitleList) {
            tab.addTab(tab.newTab().setText(s));
        }

        tab.setSelectedTabIndicatorHeight(base.dip2px(3));
        // Only a change of selection triggers a handler; reselecting the current tab does nothing.
        tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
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
                    default:
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        inflater = LayoutInflater.from(this);
        rl.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // A pull down reloads from page 1, and reaching the list end loads the next page.
        rl.setDistanceToTriggerSync(100);
        rl.setSize(SwipeRefreshLayout.DEFAULT);
        rl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(0);
            }
        });
        rl.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                refresh(1);
            }
        });

        adapter = new Adapter();
        lv.setAdapter(adapter);
        // The first load uses the "all" filter, because status starts empty.
        startRefresh();

        // Broadcasts with this action reload the list while the activity lives.
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.syneria.qingyou.business.TPUSH.0");
        registerReceiver(receiver, filter);
    }

    private void startRefresh() {
        // Posting to rl runs the spinner and the reload from the UI thread's queue after the
        // pending layout pass, so the spinner can show on first launch. Every reload path goes
        // through here.
        rl.post(new Runnable() {
            @Override
            public void run() {
                rl.setRefreshing(true);
                refresh(0);
            }
        });
    }

    // type 0: reload from the first page, type 1: load the next page
    private void refresh(final int type) {
        // Only one list request runs at a time. A load-more made while one is in flight is
        // dropped; a reload is kept for when it ends.
        if (is_loading) {
            // Once a reload is pending it stays pending; later load-more calls cannot clear it.
            reload = reload || type == 0;
            return;
        }

        // Once every row is in, a load-more only stops the spinners.
        if (is_null && type == 1) {
            rl.setLoading(false);
            rl.setRefreshing(false);
            return;
        }

        is_loading = true;
        // A reload resets the footer to its loading look, because it may still show the no-more
        // text from the previous list.
        if (type == 0) {
            mListViewFooter.findViewById(R.id.pull_to_refresh_load_progress).setVisibility(View.VISIBLE);
            ((TextView) mListViewFooter.findViewById(R.id.pull_to_refresh_loadmore_text))
                    .setText(R.string.loading);
            list.clear();
        }

        if (type == 1) {
            // Example: total_count 25 with 20 rows moves page from 1 to 2, and with 25 of 25
            // nothing is requested. A total_count of 0 (no response yet) advances the page.
            if (total_count == 0 || total_count != list.size()) {
                page++;
            } else {
                return;
            }
        } else {
            // Clearing and redrawing before the request empties the list on screen while page 1 of
            // the new filter loads.
            is_null = false;
            page = 1;
            list.clear();
            adapter.notifyDataSetChanged();
        }

        RequestParams params = new RequestParams("https://json.appserver.example:6628/app/v3/deals_books.php");
        params.addQueryStringParameter("user_id", base.user.getUser().getUser_id());
        params.addQueryStringParameter("phrase", status);
        params.addQueryStringParameter("page", page + "");
        Http.get(params, base, new HttpListener() {
            // Set in onSuccess and read in onFinished, which undoes a load-more's page advance
            // when no response arrived.
            private boolean loaded = false;

            @Override
            public void onStart() {

            }

            @Override
            public void onFinished() {
                rl.setLoading(false);
                rl.setRefreshing(false);
                is_loading = false;
                // A failed load-more asks for the same page next time.
                if (type == 1 && !loaded) {
                    page--;
                }
                // The deferred reload runs only now that is_loading is false, so refresh(0) does
                // not defer itself again.
                if (reload) {
                    reload = false;
                    startRefresh();
                }
            }

            @Override
            public void onSuccess(String result) {
                loaded = true;
                // The rows of a list that a reload replaces are not shown.
                if (reload) {
                    return;
                }
                Gson g = new Gson();
                // reservations may be absent (null), and total_count is read in either case.
                reservation = g.fromJson(result, Reservation.class);
                if (reservation.getReservations() != null) {
                    list.addAll(reservation.getReservations());
                    // The footer is added once, on the first page that has rows, and removed when
                    // a response has none.
                    if (lv.getFooterViewsCount() == 0) {
                        lv.addFooterView(mListViewFooter);
                    }
                    if (first) {
                        // Setting the adapter once more after the first footer is added lets the
                        // ListView wrap it together with the footer.
                        lv.setAdapter(adapter);
                        first = false;
                    }
                } else {
                    lv.removeFooterView(mListViewFooter);
                }

                total_count = reservation.getTotal_count();
                // When every reported row is loaded, the footer shows no more and is_null blocks
                // further load-more. Example: total_count 12 with 12 rows. A total of 0 never
                // counts as complete.
                if (0 != total_count && total_count == list.size()) {
                    mListViewFooter.findViewById(R.id.pull_to_refresh_load_progress).setVisibility(View.GONE);
                    ((TextView) mListViewFooter.findViewById(R.id.pull_to_refresh_loadmore_text))
                            .setText(R.string.no_more_the);
                    rl.setLoading(false);
                    rl.setRefreshing(false);
                    is_loading = false;
                    is_null = true;
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void order_all_ll() {
        // The tab handlers change the filter and reload only when the filter differs. If a request
        // is in flight, refresh turns the reload into a deferred one.
        if (status.length() != 0) {
            status = "";
            startRefresh();
        }
    }

    private void order_wait_ll() {
        if (!status.equals("WAITING")) {
            status = "WAITING";
            startRefresh();
        }
    }

    private void order_processing_ll() {
        if (!status.equals("UNDERWAY")) {
            status = "UNDERWAY";
            startRefresh();
        }
    }

    private void order_success_ll() {
        if (!status.equals("HISTORY")) {
            status = "HISTORY";
            startRefresh();
        }
    }

    @Event(R.id.back)
    private void back(View v) {
        finish();
    }

    /**
     * Binds each row of list. Holders are injected once for each inflated row and then reused.
     */
    private class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Reservation.ReservationsBean bean = list.get(position);
            Holder holder;
            if (convertView != null) {
                holder = (Holder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.reservation_adapter, parent, false);
                holder = new Holder();
                convertView.setTag(holder);
                x.view().inject(holder, convertView);
            }

            // Recycled rows are reset on every bind: 40dp header height, with title and image
            // hidden.
            holder.r_ll.getLayoutParams().height = base.dip2px(40);
            holder.title.setVisibility(View.GONE);
            holder.image.setVisibility(View.GONE);

            holder.create_time.setText(bean.getCreated_date());
            holder.mobile.setText(bean.getMobile());
            holder.reserve_date.setText(bean.getReserve_date());
            holder.remarks.setText(bean.getRemarks() == null ? "" : bean.getRemarks());

            // Status picks the label and the actions. WAIT_OK rows offer cancel (CANCEL_BUSINESS)
            // and determine (WAIT_USE). WAIT_USE rows offer only determine, which submits SUCCESS.
            // The other listed statuses hide the action bar. Listeners are set on every bind, so a
            // recycled row acts on its current bean.
            if (bean.getStatus().equals(ReservationStatus.WAIT_OK.getValue())) {
                holder.status.setText(R.string.reservation_wait_ok);
                holder.operating.setVisibility(View.VISIBLE);
                holder.cancel.setVisibility(View.VISIBLE);
                holder.cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submit(ReservationStatus.CANCEL_BUSINESS.getValue(), bean.getReservation_id());
                    }
                });
                holder.determine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submit(ReservationStatus.WAIT_USE.getValue(), bean.getReservation_id());
                    }
                });
            } else if (bean.getStatus().equals(ReservationStatus.WAIT_USE.getValue())) {
                holder.status.setText(R.string.wait_use);
                holder.operating.setVisibility(View.VISIBLE);
                holder.cancel.setVisibility(View.GONE);
                holder.determine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submit(ReservationStatus.SUCCESS.getValue(), bean.getReservation_id());
                    }
                });
            } else if (bean.getStatus().equals(ReservationStatus.SUCCESS.getValue())) {
                holder.status.setText(R.string.wait_evaluation);
                holder.operating.setVisibility(View.GONE);
            } else if (bean.getStatus().equals(ReservationStatus.EVALUATIONED.getValue())) {
                holder.status.setText(R.string.evaluationed);
                holder.operating.setVisibility(View.GONE);
            } else if (bean.getStatus().equals(ReservationStatus.CANCEL_BUSINESS.getValue())) {
                holder.status.setText(R.string.reservation_cancel_business);
                holder.operating.setVisibility(View.GONE);
            } else if (bean.getStatus().equals(ReservationStatus.CANCEL_BUYER.getValue())) {
                holder.status.setText(R.string.reservation_cancel_buyer);
                holder.operating.setVisibility(View.GONE);
            } else if (bean.getStatus().equals(ReservationStatus.TIMEOUT.getValue())) {
                holder.status.setText(R.string.reservation_timeout);
                holder.operating.setVisibility(View.GONE);
            }

            // The determine label depends on status: the consumed text for WAIT_USE, the accept
            // text otherwise.
            if (bean.getStatus().equals(ReservationStatus.WAIT_USE.getValue())) {
                holder.determine.setText(R.string.consumptioned);
            } else {
                holder.determine.setText(R.string.accept);
            }

            holder.call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // keep only the digits of the first number in the mobile field
                    String s = bean.getMobile();
                    StringBuilder tel = new StringBuilder();
                    for (int i = 0; i < s.length(); i++) {
                        char c = s.charAt(i);
                        if ('0' <= c && c <= '9') {
                            tel.append(s.charAt(i));
                        } else if (c == ',' || c == ' ' && tel.length() > 0) {
                            break;
                        }
                    }
                    Intent intent = new Intent();
                    // ACTION_DIAL opens the dialer with the number filled in and places no call.
                    intent.setAction(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + tel.toString()));
                    startActivity(intent);
                }
            });

            return convertView;
        }

        /**
         * Posts a new status for one reservation with the user id and shows the base activity's
         * alert while it runs. It then toasts the server's msg and reloads the list, whatever the
         * code. A reply without msg throws JSONException, so no reload follows.
         */
        private void submit(String status, String id) {
            RequestParams params = new RequestParams("https://json.appserver.example:6628/app/v3/book_status.php");
            params.addBodyParameter("status", status);
            params.addBodyParameter("reservation_id", id);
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
                    try {
                        JSONObject json = new JSONObject(result);
                        Toast.makeText(ReservationActivity.this,
                                json.getString("msg"), Toast.LENGTH_SHORT).show();
                        startRefresh();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Fields are filled by x.view().inject from the row layout.
         */
        class Holder {
            @ViewInject(R.id.create_time)
            TextView create_time;
            @ViewInject(R.id.title)
            TextView title;
            @ViewInject(R.id.image)
            ImageView image;
            @ViewInject(R.id.reserve_date)
            TextView reserve_date;
            @ViewInject(R.id.mobile)
            TextView mobile;
            @ViewInject(R.id.call_mobile)
            LinearLayout call;

            @ViewInject(R.id._call)
            ImageView _call;

            @ViewInject(R.id.remarks)
            TextView remarks;
            @ViewInject(R.id.r_ll)
            LinearLayout r_ll;
            @ViewInject(R.id.status)
            TextView status;
            @ViewInject(R.id.operating)
            LinearLayout operating;
            @ViewInject(R.id.cancel)
            TextView cancel;
            @ViewInject(R.id.determine)
            TextView determine;
        }
    }

    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads only when a broadcast of the registered action carries msg "book"; other
            // messages are ignored.
            if (intent.getAction().equals("com.syneria.qingyou.business.TPUSH.0")) {
                if (intent.getStringExtra("msg").equals("book")) {
                    startRefresh();
                }
            }
        }
    }
}
