/*
 * Lists the logged-in user's reservations page by page and lets the user act on each one according
 * to its status. Pull-to-refresh calls refresh(0), which starts again at page 1 with an empty
 * list. The RefreshLayout load callback calls refresh(1), which asks for the next page and appends
 * it. The fields page, list, total_count, is_null and is_loading are shared by these paths and by
 * the request callbacks, and they keep at most one list request in flight. Row buttons either post
 * a status change and then reload, or fetch the deal and open another screen with it.
 */
package com.syneria.qingyou;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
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
import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.bean.Business;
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
    @ViewInject(R.id.lv)
    private ListView lv;
    @ViewInject(R.id.tabs)
    private TabLayout tab;
    @ViewInject(R.id.rl)
    private RefreshLayout rl;
    private LayoutInflater inflater;
    private View mListViewFooter;
    private Reservation reservation;
    /**
     * Set once the list size reaches the server's total_count. While it is set, a load-more sends
     * no request. A reload clears it.
     */
    private boolean is_null = false;
    /**
     * Keeps requests from overlapping. It is cleared in onFinished, which runs whether or not the
     * request succeeded, and by a load-more that finds every reservation already loaded.
     */
    private boolean is_loading = false;
    private Adapter adapter;
    private List<Reservation.ReservationsBean> list;
    /**
     * Page number of the last list request, starting at 1. A load-more raises it before asking,
     * and steps it back if no answer came.
     */
    private int page = 1;
    /**
     * Taken from the latest response. The value 0 is treated as unknown, so the end-of-list checks
     * skip it.
     */
    private int total_count = 0;
    /**
     * Makes sure the adapter is set again only once, on the first response that brings
     * reservations, after the footer has been added.
     */
    private boolean first = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        if (base.getSdk() < 19) {
            findViewById(R.id._title).setVisibility(View.GONE);
        }
        // Inflated once and reused. It is added when a response has reservations and removed when
        // a response has none.
        mListViewFooter = LayoutInflater.from(this).inflate(R.layout.listview_footer, null);
        list = new ArrayList<>();
        tab.setVisibility(View.GONE);
        inflater = LayoutInflater.from(this);
        rl.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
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
        startRefresh();
    }

    /**
     * Posting to rl delays the work until the layout's message queue runs it. It shows the refresh
     * spinner and reloads from page 1. A successful status change also uses it.
     */
    private void startRefresh() {
        rl.post(new Runnable() {
            @Override
            public void run() {
                rl.setRefreshing(true);
                refresh(0);
            }
        });
    }

    // type: 0 reloads from the first page, 1 loads the next page
    private void refresh(int type) {
        // A call made while a request is in flight is ignored. The indicators are then cleared by
        // that request's onFinished.
        if (!is_loading) {
            // A load-more after the end of the list only stops both indicators and sends no
            // request.
            if (is_null && type == 1) {
                rl.setLoading(false);
                rl.setRefreshing(false);
            } else {
                is_loading = true;
                if (type == 0) {
                    // On a reload the footer goes back to its progress spinner and loading text,
                    // in case an earlier load set it to the end-of-list state.
                    mListViewFooter.findViewById(R.id.pull_to_refresh_load_progress).setVisibility(View.VISIBLE);
                    ((TextView) mListViewFooter.findViewById(R.id.pull_to_refresh_loadmore_text)).setText(R.string.loading);
                    list.clear();
                }
                if (type == 1) {
                    // Example: with total_count 25 and 25 rows loaded, no request is sent and page
                    // stays as it was. Otherwise page goes from, say, 2 to 3 before the request is
                    // made.
                    if (total_count != 0 && total_count == list.size()) {
                        rl.setLoading(false);
                        is_loading = false;
                        return;
                    } else {
                        page = page + 1;
                    }
                } else {
                    // A reload starts again at page 1 with an empty list, which the list shows at
                    // once, and clears the end-of-list flag.
                    is_null = false;
                    page = 1;
                    list.clear();
                    adapter.notifyDataSetChanged();
                }
                // Each request carries the current user's id, an empty phrase, and the page as a
                // decimal string. base.user must be set, since it is read here without a check.
                RequestParams params = new RequestParams("https://api.example:6628/app/v3/books.php");
                params.addQueryStringParameter("user_id", base.user.getUser().getUser_id());
                params.addQueryStringParameter("phrase", "");
                params.addQueryStringParameter("page", page + "");
                Http.get(params, base, new HttpListener() {
                    // Set when an answer arrives. A load-more that gets none steps page back, so
                    // the next load-more asks for the same page again.
                    private boolean answered = false;

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onFinished() {
                        // answered is still false only if onSuccess did not run. For a load-more
                        // this undoes the increment: if page 3 fails, page returns to 2, so the
                        // next load asks for 3 again.
                        if (!answered && type == 1) {
                            page = page - 1;
                        }
                        rl.setLoading(false);
                        rl.setRefreshing(false);
                        is_loading = false;
                    }

                    @Override
                    public void onSuccess(String result) {
                        answered = true;
                        Gson g = new Gson();
                        reservation = g.fromJson(result, Reservation.class);
                        // A response without reservations appends nothing and removes the footer.
                        if (reservation.getReservations() != null) {
                            list.addAll(reservation.getReservations());
                            // The footer count check means the footer is added only once, however
                            // many pages arrive.
                            if (lv.getFooterViewsCount() == 0) {
                                lv.addFooterView(mListViewFooter);
                            }
                            if (first) {
                                lv.setAdapter(adapter);
                                first = false;
                            }
                        } else {
                            lv.removeFooterView(mListViewFooter);
                        }
                        // Replaced on each response. Example: a total of 25 arriving as pages of
                        // 10, 10 and 5 reaches a list size of 25 on the third page, so the footer
                        // shows the no-more text and is_null is set.
                        total_count = reservation.getTotal_count();
                        if (total_count != 0 && total_count == list.size()) {
                            mListViewFooter.findViewById(R.id.pull_to_refresh_load_progress).setVisibility(View.GONE);
                            ((TextView) mListViewFooter.findViewById(R.id.pull_to_refresh_loadmore_text)).setText(R.string.no_more_the);
                            rl.setLoading(false);
                            rl.setRefreshing(false);
                            is_loading = false;
                            is_null = true;
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    @Event(R.id.back)
    private void back(View v) {
        finish();
    }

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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Declared final so that the click listeners below act on the reservation for this
            // position.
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
            holder.title.setText(bean.getDeal().getTitle());
            x.image().bind(holder.image, bean.getDeal().getImage_url(), base.imageOptions);
            holder.create_time.setText(bean.getCreated_date());
            holder.mobile.setText(bean.getMobile());
            holder.reserve_date.setText(bean.getReserve_date());
            holder.remarks.setText(bean.getRemarks() == null ? "" : bean.getRemarks());
            // Rows are recycled, so every bind first resets the shared views: white call
            // background, _call hidden, and the operating bar with both buttons shown. Each status
            // branch then hides what it does not use.
            holder.call.setBackgroundColor(Color.WHITE);
            holder._call.setVisibility(View.GONE);
            holder.operating.setVisibility(View.VISIBLE);
            holder.cancel.setVisibility(View.VISIBLE);
            holder.determine.setVisibility(View.VISIBLE);
            // The status is the receiver of equals, so it must not be null. The WAIT_OK and
            // WAIT_USE branches both hide determine and make cancel post CANCEL_BUYER for this
            // reservation.
            if (bean.getStatus().equals(ReservationStatus.WAIT_OK.getValue())) {
                holder.status.setText(R.string.reservation_wait_ok);
                holder.cancel.setText(R.string.cancel_reservation);
                holder.determine.setVisibility(View.GONE);
                // setOnClickListener replaces any listener left on a recycled row, so each click
                // acts on the reservation bound last.
                holder.cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submit(ReservationStatus.CANCEL_BUYER.getValue(), bean.getReservation_id());
                    }
                });
            } else if (bean.getStatus().equals(ReservationStatus.WAIT_USE.getValue())) {
                holder.status.setText(R.string.wait_use);
                holder.cancel.setText(R.string.cancel_reservation);
                holder.determine.setVisibility(View.GONE);
                holder.cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submit(ReservationStatus.CANCEL_BUYER.getValue(), bean.getReservation_id());
                    }
                });
            } else if (bean.getStatus().equals(ReservationStatus.SUCCESS.getValue())) {
                // For SUCCESS the cancel button is relabelled and opens CommentActivity with the
                // deal fetched by getInfo.
                holder.status.setText(R.string.wait_evaluation);
                holder.cancel.setText(R.string.go_evaluation);
                holder.determine.setVisibility(View.GONE);
                holder.cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getInfo(bean.getDeal().getDeal_id(), CommentActivity.class);
                    }
                });
            } else if (bean.getStatus().equals(ReservationStatus.EVALUATIONED.getValue())) {
                // For EVALUATIONED only determine is kept, and it opens StoreActivity with the
                // fetched deal.
                holder.status.setText(R.string.evaluationed);
                holder.determine.setText(R.string.see_evaluation);
                holder.cancel.setVisibility(View.GONE);
                holder.determine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getInfo(bean.getDeal().getDeal_id(), StoreActivity.class);
                    }
                });
            } else if (bean.getStatus().equals(ReservationStatus.CANCEL_BUSINESS.getValue())) {
                holder.status.setText(R.string.reservation_cancel_business);
                // For CANCEL_BUSINESS the whole operating bar is hidden, so the row offers no
                // action.
                holder.operating.setVisibility(View.GONE);
            } else if (bean.getStatus().equals(ReservationStatus.CANCEL_BUYER.getValue())) {
                // CANCEL_BUYER and TIMEOUT share the same action: cancel is hidden and determine
                // opens StoreActivity with the fetched deal.
                holder.status.setText(R.string.reservation_cancel_buyer);
                holder.determine.setText(R.string.again_order);
                holder.cancel.setVisibility(View.GONE);
                holder.determine.setVisibility(View.VISIBLE);
                holder.determine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getInfo(bean.getDeal().getDeal_id(), StoreActivity.class);
                    }
                });
            } else if (bean.getStatus().equals(ReservationStatus.TIMEOUT.getValue())) {
                holder.status.setText(R.string.reservation_timeout);
                holder.determine.setText(R.string.again_order);
                holder.cancel.setVisibility(View.GONE);
                holder.determine.setVisibility(View.VISIBLE);
                holder.determine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getInfo(bean.getDeal().getDeal_id(), StoreActivity.class);
                    }
                });
            }
            return convertView;
        }

        /**
         * Fetches the deal and opens screen with the first deal in the response. The
         * response must contain at least one deal, and that deal must be Parcelable.
         */
        private void getInfo(String deal_id, final Class<?> screen) {
            RequestParams params = new RequestParams("https://api.example:6628/app/v3/deal_detail.php");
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
                    Gson g = new Gson();
                    Business business = g.fromJson(result, Business.class);
                    // The activity is used as the Context because the adapter is not one. The deal
                    // is passed under the extra key "data".
                    Intent i = new Intent(ReservationActivity.this, screen);
                    i.putExtra("data", (Parcelable) business.getDeals().get(0));
                    startActivity(i);
                }
            });
        }

        /**
         * Posts the new status for a reservation together with the current user's id. On success
         * it shows the response's msg field and reloads from page 1 through startRefresh. If the
         * response is not JSON or has no msg, the JSONException is caught and printed, and neither
         * the toast nor the reload happens.
         */
        private void submit(String status, String id) {
            RequestParams params = new RequestParams("https://api.example:6628/app/v3/book_status.php");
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
                        Toast.makeText(ReservationActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                        startRefresh();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Holds the injected views of one reservation_adapter row. Each row gets its Holder
         * through its view tag.
         */
        private class Holder {
            @ViewInject(R.id.title)
            TextView title;
            @ViewInject(R.id.create_time)
            TextView create_time;
            @ViewInject(R.id.reserve_date)
            TextView reserve_date;
            @ViewInject(R.id.mobile)
            TextView mobile;
            @ViewInject(R.id.remarks)
            TextView remarks;
            @ViewInject(R.id.status)
            TextView status;
            @ViewInject(R.id.image)
            ImageView image;
            @ViewInject(R.id.cancel)
            TextView cancel;
            @ViewInject(R.id.determine)
            TextView determine;
            @ViewInject(R.id.operating)
            LinearLayout operating;
            @ViewInject(R.id.call_mobile)
            LinearLayout call;
            @ViewInject(R.id._call)
            ImageView _call;
        }
    }

}
