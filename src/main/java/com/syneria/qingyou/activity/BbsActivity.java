/*
 * Shows a paged, filterable list of board posts for one top-level category chosen by the launching
 * intent, and opens a post's detail screen when a row is tapped. Every load goes through refresh:
 * a pull or a filter change (type 0) empties the list and asks for page 1, while reaching the end
 * of the list (type 1) asks for page + 1. The filters sub_category, sort and location are set from
 * the drop-down panels and sent as query parameters. A shared request counter lets only the newest
 * request change page, bbs, total_count and the spinners. The field type records which menu is
 * open and decides what MenuTitleAdapter lists and what select changes.
 */
package com.syneria.qingyou.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.syneria.qingyou.BbsItemActivity;
import com.syneria.qingyou.R;
import com.syneria.qingyou.base.Base;
import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.bean.Bbs;
import com.syneria.qingyou.bean.CategoryConfig;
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

@ContentView(R.layout.activity_bbs)
public class BbsActivity extends BaseActivity {
    /**
     * The category config entry at the intent's index; onDoubleItemClick replaces it with the
     * entry at title_id.
     */
    private CategoryConfig.Categories2Bean bean;
    private int position = 0;
    /**
     * Which panel was opened last: 1 for subcategories, 2 for sort, 3 for districts;
     * MenuTitleAdapter and select both branch on it.
     */
    private int type = 1;

    private String sub_category = "";// 分类
    private String category;
    /**
     * Sent as the sort parameter; select only sets 2 or 3, and sort - 1 indexes the sort name
     * lists, so label index 1 matches the starting value 2.
     */
    private int sort = 2;
    /**
     * District key sent as the district parameter; it is also the key into position_ko_r or
     * position_cn_r for the label.
     */
    private String location;

    private LayoutInflater inflater;
    //加载更多图标
    private View mListViewFooter;

    @ViewInject(R.id.title)
    private TextView title;
    @ViewInject(R.id.menu_title)
    private ListView menu_title;
    @ViewInject(R.id.double_menu_title)
    private ListView double_menu_title;

    @ViewInject(R.id.lv)
    private RefreshLayout lv;
    @ViewInject(R.id.lv_list)
    private ListView lv_list;
    @ViewInject(R.id.menu_ll)
    private LinearLayout menu_ll;
    @ViewInject(R.id.double_menu_ll)
    private LinearLayout double_menu_ll;

    private DoubleMenuMainAdapter mainAdapter;
    private MenuTitleAdapter menuAdapter;

    private MainAdapter adapter;
    private List<Bbs.BbsBean> bbs;

    @ViewInject(R.id.business_sp_classification)
    private TextView business_sp_classification;
    @ViewInject(R.id.business_sp_sort)
    private TextView business_sp_sort;
    @ViewInject(R.id.business_sp_position)
    private TextView business_sp_position;

    /**
     * Category index that picks the server category in refresh: 0 to 3 map to four fixed values,
     * and any other value falls back to the first.
     */
    private int title_id = 0;
    // the last page in the list; 0 while a reload waits for page 1
    private int page = 0;
    /**
     * True until the first non-empty answer; the adapter is then set once, after the footer has
     * been added.
     */
    private boolean first = true;
    /**
     * Total posts reported by the latest answer; 0 until an answer arrives, which load-more reads
     * as not yet complete.
     */
    private int total_count = 0;
    /**
     * True from sending a request until its own onFinished; it blocks load-more only, and a reload
     * does not check it.
     */
    private boolean is_loading = false;
    // counts the requests; an answer to any but the last one is dropped
    private int request = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        // The same index becomes title_id, so the category sent to the server follows the row
        // chosen on the previous screen.
        position = getIntent().getIntExtra("bbsPosition", -1);
        title_id = position;
        bean = base.categoryConfig.getCategories_2().get(position);
        inflater = LayoutInflater.from(this);

        bbs = new ArrayList<>();
        adapter = new MainAdapter();

        mainAdapter = new DoubleMenuMainAdapter();
        menuAdapter = new MenuTitleAdapter();

        // The footer is inflated once and reused; refresh switches its progress bar and text
        // between the loading and no-more states.
        mListViewFooter = LayoutInflater.from(this).inflate(R.layout.listview_footer, null, false);
        lv_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Load-more fires only when scrolling stops with the last row in view, which is
                // the footer once it has been added.
                if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
                    refresh(1);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        menu_title.setAdapter(menuAdapter);
        double_menu_title.setAdapter(mainAdapter);

        location = base.location;
        category = base.categoryConfig.getCategories_2().get(position).getPinyin();
        sub_category = "";

        // The language value "ko" selects the Korean lists and any other value the Chinese ones;
        // sort label index 1 matches the default sort of 2.
        if (base.language.equals("ko")) {
            business_sp_classification.setText(base.categoryConfig.getCategories_2().get(position).getTitle_ko());
            business_sp_sort.setText(base.sort_ko_list.get(1));
            business_sp_position.setText(base.position_ko_r.get(location));

            title.setText(bean.getTitle_ko());
        } else {
            business_sp_classification.setText(base.categoryConfig.getCategories_2().get(position).getTitle());
            business_sp_sort.setText(base.sort_cn_list.get(1));
            business_sp_position.setText(base.position_cn_r.get(location));

            title.setText(bean.getTitle());
        }

        lv.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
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

        // The first page loads as soon as the screen is built, with the spinner showing.
        startRefresh();
    }

    private void startRefresh() {
        // The posted runnable runs later on the UI thread, so the spinner is turned on once the
        // layout has been attached, and then a full reload begins.
        lv.post(new Runnable() {
            @Override
            public void run() {
                lv.setRefreshing(true);
                refresh(0);
            }
        });
    }

    /*
     * 0是刷新，1是加载更多
     */
    private void refresh(int type) {
        // A reload puts the footer back into its loading state, empties the list so stale rows
        // disappear, and resets page so the next request asks for page 1.
        if (type == 0) {
            mListViewFooter.findViewById(R.id.pull_to_refresh_load_progress).setVisibility(View.VISIBLE);
            ((TextView) mListViewFooter.findViewById(R.id.pull_to_refresh_loadmore_text)).setText(R.string.loading);

            bbs.clear();
            adapter.notifyDataSetChanged();
            page = 0;
        } else {
            // A total_count of 0 means nothing has been loaded yet, so the list is never treated
            // as complete. Once the list holds total_count posts, or while a page is still on its
            // way, load-more stops without a request.
            if (is_loading || total_count != 0 && total_count == bbs.size())
                return;
        }
        if (total_count != 0 && total_count == bbs.size()) {
            mListViewFooter.findViewById(R.id.pull_to_refresh_load_progress).setVisibility(View.GONE);
            ((TextView) mListViewFooter.findViewById(R.id.pull_to_refresh_loadmore_text)).setText(R.string.no_more_the);
            lv.setLoading(false);
            lv.setRefreshing(false);
        } else {
            RequestParams params = new RequestParams("https://api.example:6628/app/v4/bbs.php");
            // The category parameter follows title_id, not the category field.
            if (title_id == 0) {
                params.addQueryStringParameter("category", "hr");
            } else if (title_id == 1) {
                params.addQueryStringParameter("category", "pr");
            } else if (title_id == 2) {
                params.addQueryStringParameter("category", "free");
            } else if (title_id == 3) {
                params.addQueryStringParameter("category", "job");
            } else {
                params.addQueryStringParameter("category", "hr");
            }
            params.addQueryStringParameter("sub_category", sub_category);
            params.addQueryStringParameter("sort", sort + "");
            params.addQueryStringParameter("district", location);
            // Example: with pages 1 and 2 loaded, p is 3; right after a reload, page is 0, so p is
            // 1. r keeps this request's number, and any later refresh raises request, which makes
            // this request's callbacks stale.
            final int p = page + 1;
            final int r = ++request;
            // Set before sending, so a load-more that fires while this request is still out
            // returns early.
            is_loading = true;
            params.addQueryStringParameter("page", p + "");
            Http.get(params, base, new HttpListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFinished() {
                    // A reload started since then is still running.
                    if (r != request)
                        return;
                    // Only the newest request releases the load-more lock and stops both the pull
                    // spinner and the load-more spinner.
                    is_loading = false;
                    lv.setLoading(false);
                    lv.setRefreshing(false);
                }

                @Override
                public void onSuccess(String result) {
                    if (Base.DEBUG) {
                        Log.e("VideoFragment", result);
                    }
                    // The answer to a request a reload has replaced belongs to the old list.
                    if (r != request)
                        return;
                    // A failed page stays unloaded, so the next load-more asks for it again.
                    page = p;

                    Gson g = new Gson();
                    Bbs b = g.fromJson(result, Bbs.class);
                    // Every answer overwrites total_count; load-more later compares it with
                    // bbs.size() to decide whether to ask again.
                    total_count = b.getTotal_count();
                    // An answer with no list shows the no-more text; page has already moved
                    // forward to p at this point.
                    if (b.getBbs() == null) {
                        mListViewFooter.findViewById(R.id.pull_to_refresh_load_progress).setVisibility(View.GONE);
                        ((TextView) mListViewFooter.findViewById(R.id.pull_to_refresh_loadmore_text)).setText(R.string.no_more_the);
                        lv.setLoading(false);
                        lv.setRefreshing(false);
                    } else {
                        // Pages are appended in the order they arrive; because stale answers are
                        // dropped, pages from an old and a new list never mix.
                        bbs.addAll(b.getBbs());

                        Log.e("BbsActivity", "bbs.size():" + bbs.size());

                        // The footer is added once, on the first non-empty page, and stays through
                        // later reloads because emptying bbs does not remove it.
                        if (lv_list.getFooterViewsCount() == 0) {
                            lv_list.addFooterView(mListViewFooter);
                        }
                        if (first) {
                            lv_list.setAdapter(adapter);
                            first = false;
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Opens the subcategory panel that DoubleMenuMainAdapter fills from the current title_id.
     */
    @Event(R.id.menu_ll_title1)
    private void ll1(View v) {
        type = 1;
        double_menu_ll.setVisibility(View.VISIBLE);
        setLlHeight();
    }

    /**
     * Opens the shared menu panel for the two sort choices; notifyDataSetChanged makes the adapter
     * count its rows again for the new type.
     */
    @Event(R.id.menu_ll_title2)
    private void ll2(View v) {
        type = 2;
        menu_ll.setVisibility(View.VISIBLE);
        Log.e("sss", menu_ll.toString());
        menuAdapter.notifyDataSetChanged();
        setLlHeight();
    }

    /**
     * Reuses the same panel for districts; the new type switches the adapter to the district
     * lists.
     */
    @Event(R.id.menu_ll_title3)
    private void ll3(View v) {
        type = 3;
        menu_ll.setVisibility(View.VISIBLE);
        menuAdapter.notifyDataSetChanged();
        setLlHeight();
    }

    private void setLlHeight() {
    }

    /**
     * All visible rows are reset to white before the tapped row is highlighted. The tapped
     * subcategory's pinyin under category title_id becomes sub_category, the labels follow the
     * language, the panel closes, and the list reloads.
     */
    @Event(type = AdapterView.OnItemClickListener.class, value = R.id.double_menu_title)
    private void onDoubleItemClick(AdapterView<?> parent, View view, int position, long id) {
        mainAdapter.notifyDataSetChanged();
        for (int i = 0; i < double_menu_title.getChildCount(); i++) {
            double_menu_title.getChildAt(i).setBackgroundResource(R.color.white);
        }
        view.setBackgroundResource(R.color.grey_50);

        bean = base.categoryConfig.getCategories_2().get(title_id);
        category = bean.getPinyin();
        sub_category = bean.getSubcategories().get(position).getPinyin();

        if (base.language.equals("ko")) {
            business_sp_classification.setText(bean.getSubcategories().get(position).getTitle_ko());
            title.setText(bean.getTitle_ko());
        } else {
            business_sp_classification.setText(bean.getSubcategories().get(position).getTitle());
            title.setText(bean.getTitle());
        }
        double_menu_ll.setVisibility(View.GONE);

        startRefresh();
    }

    @Event(type = AdapterView.OnItemClickListener.class, value = R.id.lv_list)
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // the last row is the footer
        if (position == bbs.size())
            return;
        // The tapped post goes to the detail screen as the "data" extra.
        Intent i = new Intent(this, BbsItemActivity.class);
        i.putExtra("data", bbs.get(position));
        startActivity(i);
    }

    class DoubleMenuMainAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Shows zero rows when the category has no subcategory list, so a panel with nothing
            // to offer opens empty.
            return base.categoryConfig.getCategories_2().get(title_id).getSubcategories() == null ? 0 : base.categoryConfig.getCategories_2().get(title_id).getSubcategories().size();
        }

        @Override
        public Object getItem(int position) {
            return base.categoryConfig.getCategories_2().get(title_id).getSubcategories().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A row is inflated only when there is no recycled view; otherwise its title text
                // is simply overwritten.
                convertView = inflater.inflate(R.layout.menu_title_adapter, null);
            }
            TextView main = (TextView) convertView.findViewById(R.id.title);
            String s;
            if (base.language.equals("ko")) {
                s = base.categoryConfig.getCategories_2().get(title_id).getSubcategories().get(position).getTitle_ko();
            } else {
                s = base.categoryConfig.getCategories_2().get(title_id).getSubcategories().get(position).getTitle();
            }
            main.setText(s);
            return convertView;
        }
    }

    class MenuTitleAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Type 2 always lists two sort choices, type 3 one row per district, and anything else
            // one row per top-level category.
            int i;
            switch (type) {
                case 2:
                    i = 2;
                    break;
                case 3:
                    i = base.position_cn_list.size();
                    break;
                default:
                    i = base.categoryConfig.getCategories_2().size();
                    break;
            }
            return i;
        }

        @Override
        public Object getItem(int position) {
            Object o;
            switch (type) {
                case 2:
                    // Sort entries are offset by one: row 0 shows list index 1 and row 1 shows
                    // index 2, so entry 0 is never offered.
                    o = base.sort_cn_list.get(position + 1);
                    break;
                case 3:
                    o = base.position_cn_list.get(position);
                    break;
                default:
                    o = base.categoryConfig.getCategories_2().get(position);
                    break;
            }
            return o;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.menu_title_adapter, null);
            }
            TextView text = (TextView) convertView.findViewById(R.id.title);
            // The ll methods only set type to 1, 2 or 3, so one of these cases always sets the
            // text.
            switch (type) {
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
                case 1:
                    if (base.language.equals("ko")) {
                        text.setText(base.categoryConfig.getCategories_2().get(position).getTitle_ko());
                    } else {
                        text.setText(base.categoryConfig.getCategories_2().get(position).getTitle());
                    }
                    break;
            }
            return convertView;
        }
    }

    @Event(type = AdapterView.OnItemClickListener.class, value = R.id.menu_title)
    private void select(AdapterView<?> parent, View view, int position, long id) {
        switch (type) {
            case 2:
                // Row 0 gives sort 2 and row 1 gives sort 3; the label index sort - 1 is then 1 or
                // 2, the same entry that row showed.
                sort = position == 1 ? 3 : 2;
                if (base.language.equals("ko")) {
                    business_sp_sort.setText(base.sort_ko_list.get(sort - 1));
                } else {
                    business_sp_sort.setText(base.sort_cn_list.get(sort - 1));
                }
                break;
            case 3:
                if (base.language.equals("ko")) {
                    // The district code is looked up by its displayed name in the map for the
                    // current language, then sent as the district filter.
                    location = base.position_ko.get(base.position_ko_list.get(position));
                    business_sp_position.setText(base.position_ko_list.get(position));
                } else {
                    location = base.position_cn.get(base.position_cn_list.get(position));
                    business_sp_position.setText(base.position_cn_list.get(position));
                }
                break;
            // Choosing from the category menu changes no filter, but the list still reloads.
            case 1:
                break;
        }
        // Every menu choice reloads from page 1 with the new filters, then both panels close.
        startRefresh();

        hide(null);
    }

    /**
     * A click on either panel container closes both panels.
     */
    @Event({R.id.menu_ll, R.id.double_menu_ll})
    private void hide(View v) {
        menu_ll.setVisibility(View.GONE);
        double_menu_ll.setVisibility(View.GONE);
    }

    @Event(R.id.back)
    private void back(View v) {
        finish();
    }

    public class MainAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list counts as empty.
            return bbs == null ? 0 : bbs.size();
        }

        @Override
        public Object getItem(int position) {
            return bbs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Recycled rows reuse the holder kept in their tag; new rows get their views injected
            // once.
            if (convertView != null) {
                holder = (Holder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.bbs_activity_adapter, parent, false);
                holder = new Holder();
                convertView.setTag(holder);
                x.view().inject(holder, convertView);
            }
            holder.title.setText(bbs.get(position).getTitle());
            holder.main.setText(bbs.get(position).getContent());
            holder.time.setText(bbs.get(position).getCreated_date());
            // The hit count is turned into a string so setText shows the number instead of reading
            // it as a resource id.
            holder.num.setText(bbs.get(position).getHit() + "");
            return convertView;
        }

        class Holder {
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 1 from a started screen reloads the list from page 1; any other code
        // leaves the list as it is.
        if (resultCode == 1) {
            startRefresh();
        }
    }
}
