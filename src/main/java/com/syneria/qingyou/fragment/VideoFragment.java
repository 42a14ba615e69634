/*
 * Shows a paged, pull-to-refresh list of videos filtered by category, sort order and district,
 * with each filter picked from a drop-down that a single ListView fills in three ways. Tapping one
 * of the three header bars sets the type field, which both MenuTitleAdapter and select read to
 * decide what the menu lists and which filter a tapped row changes. A filter change or a pull goes
 * through startRefresh and refresh(0), which empty list and request page 1, while scrolling to the
 * end calls refresh(1) to fetch the next page as long as list is shorter than the server's
 * total_count. Each response is parsed with Gson, appended to list and drawn by MainAdapter, whose
 * rows open VideoActivity. Labels use the Korean titles when base.language is "ko" and the default
 * titles otherwise.
 */
package com.syneria.qingyou.fragment;

import android.content.Intent;
import android.os.Bundle;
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

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.syneria.qingyou.R;
import com.syneria.qingyou.VideoActivity;
import com.syneria.qingyou.base.BaseFrament;
import com.syneria.qingyou.bean.CategoryConfig;
import com.syneria.qingyou.bean.Video;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;
import com.syneria.qingyou.view.RefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_video)
public class VideoFragment extends BaseFrament {
    @ViewInject(R.id.business_sp_classification)
    private TextView business_sp_classification;
    @ViewInject(R.id.business_sp_sort)
    private TextView business_sp_sort;
    @ViewInject(R.id.business_sp_position)
    private TextView business_sp_position;
    @ViewInject(R.id.lv)
    private RefreshLayout lv;
    @ViewInject(R.id.lv_list)
    private ListView lv_list;
    @ViewInject(R.id.double_menu_ll)
    private LinearLayout double_menu_ll;
    @ViewInject(R.id.double_menu_title)
    private ListView double_menu_title;

    /**
     * Created in init and used by both adapters to inflate their rows.
     */
    private LayoutInflater inflater;
    private MainAdapter adapter;
    private MenuTitleAdapter menuAdapter;
    /**
     * Read by MenuTitleAdapter and select, so it must be set before the menu is shown or a row is
     * picked.
     */
    private int type = 1;//1:分类 2:排序 3:地区
    private String category;
    /**
     * Starts at 1, matching the sort label init shows and the row offset that MenuTitleAdapter
     * applies.
     */
    private int sort=1;
    private String location;
    /**
     * Every loaded video; a refresh empties it and each later page is appended to the end.
     */
    private List<Video.VideoBean> list;
    /**
     * 1-based page number sent with each request; a refresh resets it to 1 and each load-more
     * raises it by one before sending.
     */
    private int page = 1;
    private View mListViewFooter;
    /**
     * Stays true until the first page with videos arrives, so the adapter is set on the list again
     * only once.
     */
    private boolean first = true;
    /**
     * Total reported by the last response; 0 means no total is known yet, so loading is never
     * blocked.
     */
    private int total_count=0;
    private Video video;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause, so the analytics agent can time each visit to this
        // page.
        MobclickAgent.onPageStart("视频页面");
    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd("视频页面");
    }

    /**
     * Builds the adapters, shows the default filters, wires the pull and load-more listeners, then
     * starts the first load; the filters must be set before startRefresh because refresh reads
     * them.
     */
    private void init() {
        list = new ArrayList<>();
        inflater = LayoutInflater.from(getActivity());
        menuAdapter = new MenuTitleAdapter();
        adapter = new MainAdapter();
        double_menu_title.setAdapter(menuAdapter);
        lv_list.setAdapter(adapter);
        // The first category is the default filter, and its pinyin value is what gets sent to the
        // server.
        if (base.language.equals("ko")) {
            business_sp_classification.setText(base.categoryConfig.getCategories_4().get(0).getTitle_ko());
        } else {
            business_sp_classification.setText(base.categoryConfig.getCategories_4().get(0).getTitle());
        }
        category = base.categoryConfig.getCategories_4().get(0).getPinyin();
        // base.location holds the district code, and the position_*_r maps turn that code back
        // into the label shown on the bar.
        location = base.location;
        if (base.language.equals("ko")) {
            business_sp_sort.setText(base.sort_ko_list.get(1));
            business_sp_position.setText(base.position_ko_r.get(location));
        } else {
            business_sp_sort.setText(base.sort_cn_list.get(1));
            business_sp_position.setText(base.position_cn_r.get(location));
        }
        lv.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        lv.setDistanceToTriggerSync(100);
        // Inflated once and reused; refresh and onSuccess switch its progress view and text
        // between the loading and no-more states.
        mListViewFooter = LayoutInflater.from(getActivity()).inflate(R.layout.listview_footer, null, false);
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
        startRefresh();
    }


    /**
     * The three bar handlers differ only in the menu type; notifyDataSetChanged makes the shared
     * menu list rebuild its rows for the new type.
     */
    @Event(R.id.ll1)
    private void ll1(View v) {
        type = 1;
        double_menu_ll.setVisibility(View.VISIBLE);
        menuAdapter.notifyDataSetChanged();
        setLlHeight();
    }

    @Event(R.id.ll2)
    private void ll2(View v) {
        type = 2;
        double_menu_ll.setVisibility(View.VISIBLE);
        menuAdapter.notifyDataSetChanged();
        setLlHeight();
    }

    @Event(R.id.ll3)
    private void ll3(View v) {
        type = 3;
        double_menu_ll.setVisibility(View.VISIBLE);
        menuAdapter.notifyDataSetChanged();
        setLlHeight();

    }

    private void setLlHeight() {

    }
    /**
     * A tapped row sets the filter for the current type, updates that bar's label, reloads from
     * page 1 and closes the menu.
     */
    @Event(type = AdapterView.OnItemClickListener.class, value = R.id.double_menu_title)
    private void select(AdapterView<?> parent, View view, int position, long id) {
        switch (type) {
            case 1:
                CategoryConfig.Categories4Bean bean = base.categoryConfig.getCategories_4().get(position);
                category = bean.getPinyin();
                if (base.language.equals("ko")) {
                    business_sp_classification.setText(bean.getTitle_ko());
                } else {
                    business_sp_classification.setText(bean.getTitle());
                }
                break;
            case 2:
                // sort is always 1 or 2 and also indexes sort_ko_list and sort_cn_list directly.
                // The menu lists entries 1 and 2, so row 0 picks 1 and row 1 picks 2.
                sort = position + 1;
                if (base.language.equals("ko")) {
                    business_sp_sort.setText(base.sort_ko_list.get(sort));
                } else {
                    business_sp_sort.setText(base.sort_cn_list.get(sort));
                }
                break;
            case 3:
                if (base.language.equals("ko")) {
                    // The menu shows labels, so the label is looked up in position_ko or
                    // position_cn to get the district code sent to the server.
                    location = base.position_ko.get(base.position_ko_list.get(position));
                    business_sp_position.setText(base.position_ko_list.get(position));
                } else {
                    location = base.position_cn.get(base.position_cn_list.get(position));
                    business_sp_position.setText(base.position_cn_list.get(position));
                }
                break;
        }
        startRefresh();
        hide(null);
    }

    @Event(R.id.double_menu_ll)
    private void hide(View v) {
        double_menu_ll.setVisibility(View.GONE);
    }

    /**
     * Posted to the view's queue so it runs after the current work, such as the first layout,
     * before the spinner is turned on and page 1 is requested.
     */
    private void startRefresh() {
        lv.post(new Runnable() {
            @Override
            public void run() {
                lv.setRefreshing(true);
                refresh(0);
            }
        });
    }

    /**
     * The parameter hides the menu's type field: 0 is a full reload, 1 loads the next page.
     */
    private void refresh(int type) {
        // A reload puts the footer back into its loading state, since an earlier load may have
        // left it saying there is no more.
        if (type == 0) {
            mListViewFooter.findViewById(R.id.pull_to_refresh_load_progress).setVisibility(View.VISIBLE);
            ((TextView) mListViewFooter.findViewById(R.id.pull_to_refresh_loadmore_text)).setText(R.string.loading);
            list.clear();
        }

        // After a reload the list is empty, so this always passes when type is 0. For a load-more
        // with total_count 25 and 20 loaded, it passes; with 25 of 25 loaded, it falls to the else
        // branch.
        if (total_count == 0||total_count != list.size()) {
            // video and page are reset here so the request below asks for page 1.
            if (type == 0) {
                video = null;
                list.clear();
                page = 1;
                adapter.notifyDataSetChanged();
            } else {
                // Raised before the request, so with 20 items already loaded the next request asks
                // for page 3.
                page++;
            }
            RequestParams params = new RequestParams("https://json.videoapp.example:6628/app/v3/video.php");
            params.addQueryStringParameter("category", category);
            params.addQueryStringParameter("sort", sort + "");
            params.addQueryStringParameter("district", location);
            params.addQueryStringParameter("page", page + "");
            // Pages of 10 mean a total of 25 takes three requests, adding 10, 10 and then 5 items.
            params.addQueryStringParameter("limit", "10");
            Http.get(params, base, new HttpListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onFinished() {
                    // Clears both the load-more and the pull indicators when the request ends.
                    lv.setLoading(false);
                    lv.setRefreshing(false);
                }

                @Override
                public void onSuccess(String result) {
                    Log.d("VideoFragment", result);
                    Gson g = new Gson();
                    video = g.fromJson(result, Video.class);
                    // Each response overwrites the total, and the next load-more compares this
                    // value with list.size().
                    total_count = video.getTotal_count();

                    // A response with no video list is treated as the end, so the footer shows no
                    // more and both indicators stop.
                    if (video.getVideo() == null) {
                        mListViewFooter.findViewById(R.id.pull_to_refresh_load_progress).setVisibility(View.GONE);
                        ((TextView) mListViewFooter.findViewById(R.id.pull_to_refresh_loadmore_text)).setText(R.string.no_more_the);
                        lv.setLoading(false);
                        lv.setRefreshing(false);
                    } else {

                        list.addAll(video.getVideo());
                        // The footer is added on the first page that has videos and never added
                        // twice.
                        if (lv_list.getFooterViewsCount() == 0) {
                            lv_list.addFooterView(mListViewFooter);
                        }
                        // Setting the adapter again once, after the footer is in place, rebuilds
                        // the list so that it includes the footer.
                        if (first) {
                            lv_list.setAdapter(adapter);
                            first = false;
                        }
                        // Once every item is loaded, for example 25 of 25, the footer says there
                        // are no more items and both indicators stop.
                        if (total_count != 0&&total_count == list.size()) {
                            mListViewFooter.findViewById(R.id.pull_to_refresh_load_progress).setVisibility(View.GONE);
                            ((TextView) mListViewFooter.findViewById(R.id.pull_to_refresh_loadmore_text)).setText(R.string.no_more_the);
                            lv.setLoading(false);
                            lv.setRefreshing(false);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        } else {
            // Nothing is left to fetch, so no request is sent and the indicators are stopped here.
            mListViewFooter.findViewById(R.id.pull_to_refresh_load_progress).setVisibility(View.GONE);
            ((TextView) mListViewFooter.findViewById(R.id.pull_to_refresh_loadmore_text)).setText(R.string.no_more_the);
            lv.setLoading(false);
            lv.setRefreshing(false);
        }

    }

    /**
     * Fills the drop-down from the list chosen by type: the categories for 1, two sort entries for
     * 2, districts for 3.
     */
    class MenuTitleAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            switch (type) {
                case 1:
                    return base.categoryConfig.getCategories_4().size();
                case 2:
                    // Only sort entries 1 and 2 are offered, which is why getItem and getView add
                    // 1 to the row.
                    return 2;
                case 3:
                    return base.position_cn_list.size();
            }
            // An unknown type falls back to the category list, as in getItem.
            return base.categoryConfig.getCategories_4().size();
        }

        @Override
        public Object getItem(int position) {
            switch (type) {
                case 1:
                    return base.categoryConfig.getCategories_4().get(position);
                case 2:
                    return base.sort_cn_list.get(position + 1);
                case 3:
                    return base.position_cn_list.get(position);
            }
            return base.categoryConfig.getCategories_4().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused, so the title text is always set below for the current type.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.menu_title_adapter, null);
            }
            TextView text = (TextView) convertView.findViewById(R.id.title);
            switch (type) {
                case 1:
                    if (base.language.equals("ko")) {
                        text.setText(base.categoryConfig.getCategories_4().get(position).getTitle_ko());
                    } else {
                        text.setText(base.categoryConfig.getCategories_4().get(position).getTitle());
                    }
                    break;
                case 2:
                    if (base.language.equals("ko")) {
                        text.setText(base.sort_ko_list.get(position + 1));
                    } else {
                        text.setText(base.sort_cn_list.get(position + 1));
                    }
                    break;
                case 3:
                    if (base.language.equals("ko")) {
                        text.setText(base.position_ko_list.get(position));
                    } else {
                        text.setText(base.position_cn_list.get(position));
                    }
                    break;
            }
            return convertView;
        }
    }

    /**
     * Draws list as image-and-title rows; getCount returns 0 while list is null.
     */
    class MainAdapter extends BaseAdapter {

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
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Reused rows carry their Holder in the tag, so the views are looked up only when a
            // row is first inflated.
            if (convertView != null) {
                holder = (Holder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.fragment_video_adapter, parent, false);
                holder = new Holder();
                convertView.setTag(holder);
                x.view().inject(holder, convertView);
            }


            // The image and title are set on every bind, because a reused row still holds the data
            // of its previous video.
            x.image().bind(holder.image, list.get(position).getImage_url());
            holder.title.setText(list.get(position).getTitle());

            // The listener is replaced on each bind so that the click opens the video now at this
            // position, not the one the row showed before.
            holder.ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), VideoActivity.class);
                    // The video bean itself is put into the intent as the "data" extra.
                    i.putExtra("data", list.get(position));
                    startActivity(i);
                }
            });
            return convertView;
        }

        class Holder {
            @ViewInject(R.id.image)
            ImageView image;
            @ViewInject(R.id.title)
            TextView title;
            @ViewInject(R.id.ll)
            private LinearLayout ll;

        }
    }
}
