/*
 * Shows one news category as a swipe-refreshable, pageable list that feeds a NewsItemActivity on
 * tap. Loads start from init or setUserVisibleHint once the views exist, and from the swipe and
 * load-more listeners, all through refresh. refresh resets or advances page, tells the parent
 * through SetScroll to stop scrolling, and sends the category and page query. The callback parses
 * the body with Gson into news, appends its beans to list, lifts the first type-1 item to the top
 * and redraws. onFinished clears both spinners and lets the parent scroll again.
 */
package com.syneria.qingyou.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.syneria.qingyou.NewsItemActivity;
import com.syneria.qingyou.R;
import com.syneria.qingyou.base.BaseFrament;
import com.syneria.qingyou.bean.News;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpCacheListener;
import com.syneria.qingyou.view.RefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Paged news list for the category in the "category" argument. refresh(0) reloads from page 1,
 * and any other argument appends the next page.
 */
@ContentView(R.layout.fragment_new_item)
public class NewsItemFragment extends BaseFrament {
    @ViewInject(R.id.lv_list)
    private ListView lv;
    @ViewInject(R.id.rl)
    private RefreshLayout p_list;
    /**
     * Rows of every page fetched since the last reload, in display order; only refresh empties it.
     */
    private List<News.NewsBean> list;
    private Adapter adapter;
    /**
     * setUserVisibleHint can be called before the views are injected, when p_list is still null;
     * this flag keeps it from loading until then.
     */
    private boolean onViewCreated = false;
    /**
     * One-based page sent as the "page" query value; raised before each append request and set
     * back to 1 on reload.
     */
    private int page = 1;
    /**
     * Set the adapter once more after the footer is first added, so the ListView picks up the
     * footer along with the rows.
     */
    private boolean first = true;
    /**
     * Last parsed response; the adapter reports zero rows while it is null, so nulling it on
     * reload blanks the list until the first page arrives.
     */
    private News news;
    private View mListViewFooter;
    /**
     * Item total from the last response; once list holds that many, further appends stop without a
     * request.
     */
    private int total_count = 0;
    private LayoutInflater inflater;
    private SetScroll setScroll;
    /**
     * Counts the reloads, so that the answer of a request made before the latest reload is
     * dropped rather than appended to the cleared list.
     */
    private int reloads = 0;

    public NewsItemFragment() {
    }

    @SuppressLint("ValidFragment")
    public NewsItemFragment(SetScroll setScroll) {
        // A page the system restores is made without it, and takes its parent NewsFragment in
        // onViewCreated.
        this.setScroll = setScroll;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewCreated = true;
        // The parent must implement SetScroll, or this cast throws.
        if (setScroll == null) {
            setScroll = (SetScroll) getParentFragment();
        }
        init();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the page becomes visible after its views exist, it reloads from page 1.
        if (isVisibleToUser && onViewCreated) {
            // Posted so that the spinner and the request start after the layout is attached.
            p_list.post(new Runnable() {
                @Override
                public void run() {
                    p_list.setRefreshing(true);
                    refresh(0);
                }
            });
        }
    }

    private void init() {
        inflater = LayoutInflater.from(getActivity());
        list = new ArrayList<>();
        adapter = new Adapter();
        lv.setAdapter(adapter);
        p_list.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        p_list.setDistanceToTriggerSync(100);
        p_list.setSize(SwipeRefreshLayout.DEFAULT);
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
        mListViewFooter = LayoutInflater.from(getActivity()).inflate(R.layout.listview_footer, null, false);
        // If the page is already visible here, start the first load now, because an earlier
        // setUserVisibleHint(true) came before the views existed and did nothing.
        if (!getUserVisibleHint()) {
            return;
        }
        p_list.post(new Runnable() {
            @Override
            public void run() {
                p_list.setRefreshing(true);
                refresh(0);
            }
        });
    }

    @Event(type = AdapterView.OnItemClickListener.class, value = R.id.lv_list)
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // the last position is the footer view
        if (position != list.size()) {
            Intent i = new Intent(getActivity(), NewsItemActivity.class);
            // The whole NewsBean goes in as the extra, so it must be Serializable or Parcelable
            // for putExtra to accept it.
            i.putExtra("url", list.get(position));
            startActivity(i);
        }

    }

    private void refresh(int type) {
        if (type == 0) {
            mListViewFooter.findViewById(R.id.pull_to_refresh_load_progress).setVisibility(View.VISIBLE);
            ((TextView) mListViewFooter.findViewById(R.id.pull_to_refresh_loadmore_text)).setText(R.string.loading);
            list.clear();
        }
        // A reload has just emptied list, so this stop only fires on appends: with total_count 25
        // and 25 rows held, the footer shows the end text and no request is made.
        if (total_count != 0 && total_count == list.size()) {
            mListViewFooter.findViewById(R.id.pull_to_refresh_load_progress).setVisibility(View.GONE);
            ((TextView) mListViewFooter.findViewById(R.id.pull_to_refresh_loadmore_text)).setText(R.string.no_more_the);
            p_list.setLoading(false);
            p_list.setRefreshing(false);
            return;
        }
        if (type == 0) {
            news = null;
            list.clear();
            page = 1;
            // Bumped so any answer still pending from an earlier load is discarded in onSuccess.
            reloads++;
            adapter.notifyDataSetChanged();

        } else {
            page++;

        }
        // Disabled for the length of the request and enabled again in onFinished.
        setScroll.setScroll(false);
        RequestParams params = new RequestParams("https://json.api.example:6628/app/v3/news.php");
        params.addQueryStringParameter("category", getArguments().getString("category"));
        params.addQueryStringParameter("page", page + "");
        // Snapshot of the reload count for this request, compared when the answer arrives.
        final int reload = reloads;
        Http.get(params, base, new HttpCacheListener() {
            String result;

            @Override
            public boolean onCache(String result) {
                // Kept so onSuccess can fall back to the cached body when it is handed null.
                this.result = result;
                return true;
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFinished() {
                p_list.setLoading(false);
                p_list.setRefreshing(false);
                setScroll.setScroll(true);
            }

            @Override
            public void onSuccess(String result) {
                // Example: a request is sent while reloads is 3; the user pulls again and reloads
                // becomes 4; the first answer sees 3 != 4 and is ignored.
                if (reload != reloads) {
                    return;
                }
                if (result == null) {
                    result = this.result;
                }
                Gson g = new Gson();
                news = g.fromJson(result, News.class);
                total_count = news.getTotal_count();
                if (news.getNews() != null) {
                    list.addAll(news.getNews());
                    if (lv.getFooterViewsCount() == 0) {
                        lv.addFooterView(mListViewFooter);
                    }
                    if (first) {
                        lv.setAdapter(adapter);
                        first = false;
                    }
                    // move the first top item (type 1) to the head of the list
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getType() == 1) {
                            Collections.swap(list, i, 0);
                            break;
                        }
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    mListViewFooter.findViewById(R.id.pull_to_refresh_load_progress).setVisibility(View.GONE);
                    ((TextView) mListViewFooter.findViewById(R.id.pull_to_refresh_loadmore_text)).setText(R.string.no_more_the);
                    p_list.setLoading(false);
                    p_list.setRefreshing(false);
                }

            }
        });

    }

    /**
     * Inflates a new row on every call without reusing convertView; type-1 rows get the large top
     * layout, others the normal row.
     */
    private class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return news != null && list != null ? list.size() : 0;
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
            if (list.get(position).getType() == 1) {
                convertView = inflater.inflate(R.layout.news_top_adapter, null);
                ImageView image = (ImageView) convertView.findViewById(R.id.image);
                TextView title = (TextView) convertView.findViewById(R.id.title);
                x.image().bind(image, list.get(position).getImage_url(), base.imageOptions);
                title.setText(list.get(position).getTitle());
            } else {
                News.NewsBean bean = list.get(position);
                convertView = inflater.inflate(R.layout.news_fragment_adapter, parent, false);
                TextView num = (TextView) convertView.findViewById(R.id.num);
                ImageView image = (ImageView) convertView.findViewById(R.id.image);
                TextView title = (TextView) convertView.findViewById(R.id.title);
                TextView digest = (TextView) convertView.findViewById(R.id.digest);
                // Type-6 rows hide the picture, though the image load is still requested.
                if (bean.getType() == 6) {
                    image.setVisibility(View.GONE);
                }
                x.image().bind(image, bean.getImage_url(), base.imageOptions);
                title.setText(bean.getTitle());
                digest.setText(bean.getDigest());
                num.setText(bean.getHit() + "");
            }
            return convertView;
        }
    }

    /**
     * Implemented by the parent; it gets false when a request starts and true when it finishes.
     */
    public interface SetScroll {
        public void setScroll(boolean isScroll);
    }
}
