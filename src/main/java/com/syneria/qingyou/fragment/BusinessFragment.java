/*
 * Shows a paged list of deals from a remote service, filtered by category, subcategory, district
 * and sort order that the user picks in two popup menus. Each menu pick updates shared state on
 * base and main, then startRefresh posts refresh(0), which asks for page 1; pulling up at the list
 * end calls refresh(1) for the next page. Responses are parsed with Gson into Business and
 * appended to list, which IndexLvAdapter displays, and the footer switches to a no-more message
 * once list holds total_count items. The district choice is saved in sharedPreferences under
 * "location" and read back in init and whenever the fragment becomes visible.
 */
package com.syneria.qingyou.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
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

import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.syneria.qingyou.Main;
import com.syneria.qingyou.NearbyActivity;
import com.syneria.qingyou.R;
import com.syneria.qingyou.StoreActivity;
import com.syneria.qingyou.adapter.IndexLvAdapter;
import com.syneria.qingyou.base.BaseFrament;
import com.syneria.qingyou.bean.Business;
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

@ContentView(R.layout.fragment_business)
public class BusinessFragment extends BaseFrament {
    @ViewInject(R.id.business_rl)
    private RefreshLayout p_list;
    @ViewInject(R.id.business_lv_list)
    private ListView lv;
    private Main main;
    @ViewInject(R.id.menu_ll)
    private LinearLayout menu_ll;
    /**
     * Backing list shared with IndexLvAdapter: cleared by refresh(0), appended by each successful
     * response, and indexed by row id in onItem.
     */
    private List<Business.DealsBean> list;
    /**
     * Total number of deals reported by the last response; refresh and onSuccess compare it with
     * list.size() to tell when every page is loaded.
     */
    private int total_count = 0;
    /**
     * One-based page number sent to the server: reset to 1 by refresh(0) and incremented before
     * each load-more request.
     */
    private int page = 1;
    /**
     * Set when a request starts so refresh ignores calls while one is in flight; onFinished clears
     * it.
     */
    private boolean is_loading = false;
    /**
     * District key this fragment last took from base.location; setUserVisibleHint compares the two
     * to notice a change made while the fragment was hidden.
     */
    private String location = "";
    //查询区域
    @ViewInject(R.id.menu_title)
    private ListView menu_title;
    @ViewInject(R.id.business_sp_position)
    private TextView sp_position;
    //列表修饰
    @ViewInject(R.id.business_sp_sort)
    private TextView sp_sort;
    @ViewInject(R.id.business_sp_classification)
    private TextView sp_classification;
    /**
     * Sort code sent as the "sort" query parameter, replaced by the value mapped from the sort
     * label picked in the list menu.
     */
    public int sort = 1;
    /**
     * Cleared whenever a top category with no subcategories is picked, so an earlier subcategory
     * does not stay in the query.
     */
    private String sub_classification = "";
    /**
     * Index into getCategories_1 of the top category last tapped in the double menu;
     * MenuTitleAdapter highlights it and MenuMainAdapter lists its subcategories.
     */
    private int title_id = 0;
    @ViewInject(R.id.double_menu_title)
    private ListView double_menu_title;
    @ViewInject(R.id.double_menu_main)
    private ListView menu_main;
    @ViewInject(R.id.double_menu_ll)
    private LinearLayout double_menu_ll;

    private MenuTitleAdapter titleAdapter;
    private MenuMainAdapter mainAdapter;
    private MenuListAdapter menuAdapter;

    /**
     * Chooses the content of the shared list menu: 1 lists sort orders, 2 lists districts;
     * onMenuItemClick uses it to decide which filter a tap changes.
     */
    private int type = 1;

    private LayoutInflater inflater;

    @Override
    public void onResume() {
        super.onResume();
        // Page tracking start, paired with onPageEnd in onPause under the same page name.
        MobclickAgent.onPageStart("商家页面");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("商家页面");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // When base.location differs from what this fragment last saw, the old value is
            // remembered and the saved district is reloaded; an empty saved value falls back to
            // "quancheng" in both places so later checks see no change.
            if (!location.equals(base.location)) {
                location = base.location;
                base.location = sharedPreferences.getString("location", "");
                if (base.location.length() != 0) {
                    if (base.language.equals("zh")) {
                        sp_position.setText(base.position_cn_r.get(base.location));
                    } else {
                        sp_position.setText(base.position_ko_r.get(base.location));
                    }
                } else {
                    base.location = "quancheng";
                    location = "quancheng";
                }
            }
            // The category label is read from the reverse map keyed by main.classification, so a
            // category chosen in another screen shows here too.
            if (base.language.equals("ko")) {
                sp_classification.setText(base.classification_ko_r.get(main.classification));
            } else {
                sp_classification.setText(base.classification_cn_r.get(main.classification));
            }
            // Every time the fragment becomes visible, the list reloads from page 1, even when no
            // filter changed.
            startRefresh();
        }
    }

    private boolean first = true;

    /**
     * Called once from onViewCreated: wires the menu adapters and refresh listeners, creates the
     * list and footer, and restores the saved district.
     */
    private void init() {
        main = (Main) getActivity();
        if (base.location == null) {
            base.location = getString(R.string.all);
        }
        inflater = LayoutInflater.from(getActivity());
        titleAdapter = new MenuTitleAdapter();
        mainAdapter = new MenuMainAdapter();
        menuAdapter = new MenuListAdapter();
        double_menu_title.setAdapter(titleAdapter);
        menu_main.setAdapter(mainAdapter);
        menu_title.setAdapter(menuAdapter);
        p_list.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        p_list.setDistanceToTriggerSync(100);// 设置手指在屏幕下拉多少距离会触发下拉刷新
        p_list.setSize(SwipeRefreshLayout.DEFAULT);
        p_list.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-down reloads from page 1.
                refresh(0);
            }
        });
        p_list.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                // Reaching the list end asks for the next page.
                refresh(1);
            }
        });

        list = new ArrayList<>();
        // The adapter is not attached to lv here; onSuccess sets it after the first non-empty
        // response.
        adapter = new IndexLvAdapter(getActivity(), list, base);
        // Inflated once and reused: onSuccess adds or removes it from lv, and refresh and
        // onSuccess switch its spinner and text.
        mListViewFooter = LayoutInflater.from(getActivity()).inflate(R.layout.listview_footer, null, false);
        initString();
        // A saved district key overrides any value set earlier; the label is looked up in the
        // reverse map for the current language.
        base.location = sharedPreferences.getString("location", "");
        location = base.location;
        if (base.location.length() != 0) {
            if (base.language.equals("zh")) {
                sp_position.setText(base.position_cn_r.get(base.location));
            } else {
                sp_position.setText(base.position_ko_r.get(base.location));
            }
        } else {
            base.location = "quancheng";
            location = "quancheng";
        }
    }

    private View mListViewFooter;

    @Event(value = {R.id.business_lv_list}, type = AdapterView.OnItemClickListener.class)
    private void onItem(AdapterView<?> parent, View view, int position, long id) {
        // Clicking the footer gives a negative row id, so it shows the no-more toast instead of
        // opening a store; other ids are used as the index into list.
        if (id < 0L) {
            Toast.makeText(getActivity(), R.string.no_more, Toast.LENGTH_SHORT).show();
        } else {
            Intent i = new Intent(getActivity(), StoreActivity.class);
            // The deal object itself goes to StoreActivity under the extra name "data".
            i.putExtra("data", list.get((int) id));
            startActivity(i);
        }
    }

    /**
     * Sets the initial labels: the sort entry at index 1 and the title of the first top category,
     * so categoryConfig must hold at least one category here.
     */
    private void initString() {
        if (base.language.equals("zh")) {
            sp_sort.setText(base.sort_cn_list.get(1));
            sp_classification.setText(base.categoryConfig.getCategories_1().get(0).getTitle());
        } else {
            sp_sort.setText(base.sort_ko_list.get(1));
            sp_classification.setText(base.categoryConfig.getCategories_1().get(0).getTitle_ko());
        }
    }

    @Event(R.id.menu)
    private void showMenu(View v) {
        double_menu_ll.setVisibility(View.VISIBLE);
    }

    @Event(R.id.business_ll_sp_sort)
    private void showListMenu1(View v) {
        // type is set before notifyDataSetChanged so the shared menu redraws with sort entries
        // before it is shown.
        type = 1;
        menuAdapter.notifyDataSetChanged();
        menu_ll.setVisibility(View.VISIBLE);
    }

    @Event(R.id.business_ll_sp_positiom)
    private void showListMenu2(View v) {
        // Same popup as the sort menu, switched to district entries.
        type = 2;
        menuAdapter.notifyDataSetChanged();
        menu_ll.setVisibility(View.VISIBLE);
    }

    @Event(value = {R.id.double_menu_title}, type = AdapterView.OnItemClickListener.class)
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Updating title_id before notifying makes the right-hand list show the subcategories of
        // the tapped category.
        title_id = position;
        mainAdapter.notifyDataSetChanged();
        // Only rows currently on screen are repainted here; recycled rows get their colour in
        // MenuTitleAdapter.getView from title_id.
        for (int i = 0; i < double_menu_title.getChildCount(); i++) {
            double_menu_title.getChildAt(i).setBackgroundResource(R.color.white);
        }
        view.setBackgroundResource(R.color.grey_50);
        // A category without subcategories is applied at once and closes the menu; otherwise the
        // menu stays open for a pick in onMainItemClick.
        if (base.categoryConfig.getCategories_1().get(position).getSubcategories() == null || base.categoryConfig.getCategories_1().get(position).getSubcategories().size() == 0) {
            main.classification = base.categoryConfig.getCategories_1().get(position).getPinyin();
            sub_classification = "";
            if (base.language.equals("ko")) {
                sp_classification.setText(base.categoryConfig.getCategories_1().get(position).getTitle_ko());
            } else {
                sp_classification.setText(base.categoryConfig.getCategories_1().get(position).getTitle());
            }
            double_menu_ll.setVisibility(View.GONE);
            startRefresh();
        }
    }

    @Event(value = {R.id.double_menu_main}, type = AdapterView.OnItemClickListener.class)
    private void onMainItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The parent category is the one at title_id, and the label shows that parent's title, not
        // the subcategory's.
        CategoryConfig.Categories1Bean bean = base.categoryConfig.getCategories_1().get(title_id);
        main.classification = bean.getPinyin();
        sub_classification = bean.getSubcategories().get(position).getPinyin();
        if (base.language.equals("ko")) {
            sp_classification.setText(bean.getTitle_ko());
        } else {
            sp_classification.setText(bean.getTitle());
        }
        double_menu_ll.setVisibility(View.GONE);
        startRefresh();
    }

    @Event(value = {R.id.menu_title}, type = AdapterView.OnItemClickListener.class)
    private void onMenuItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For districts, the tapped label is mapped through position_ko or position_cn to a
        // district key, which is also saved so it survives restarts.
        if (type == 2) {
            if (base.language.equals("ko")) {
                sp_position.setText(base.position_ko_list.get(position));
                base.location = base.position_ko.get(base.position_ko_list.get(position));
            } else {
                sp_position.setText(base.position_cn_list.get(position));
                base.location = base.position_cn.get(base.position_cn_list.get(position));
            }
            sharedPreferences.edit().putString("location", base.location).apply();
        } else {
            if (base.language.equals("ko")) {
                sp_sort.setText(base.sort_ko_list.get(position));
                sort = base.sort_ko.get(base.sort_ko_list.get(position));
            } else {
                sp_sort.setText(base.sort_cn_list.get(position));
                sort = base.sort_cn.get(base.sort_cn_list.get(position));
            }
        }
        // Reload starts before the popup is hidden; both happen on this tap.
        startRefresh();
        menu_ll.setVisibility(View.GONE);
    }

    private void startRefresh() {
        // Posting runs the spinner change and the reload later on the UI thread instead of inside
        // the current call.
        p_list.post(new Runnable() {
            @Override
            public void run() {
                p_list.setRefreshing(true);
                refresh(0);
            }
        });
    }

    /**
     * Static, so the value is shared by every instance; set when all items are loaded and it
     * blocks load-more until a refresh(0) clears it.
     */
    private static boolean is_null = false;

    /**
     * type 0 restarts at page 1, type 1 loads the next page. With total_count 25 and limit 10:
     * pages 1 to 3 give 10, 20 and 25 items; at 25 the footer shows no-more and is_null is set, so
     * the next pull-up returns at once.
     */
    private void refresh(final int type) {
        if (!is_loading) {
            if (is_null && type == 1) {
                p_list.setLoading(false);
                p_list.setRefreshing(false);
                return;
            }
            is_loading = true;
            // A fresh load puts the footer back to its spinner and loading text, undoing an
            // earlier no-more state.
            if (type == 0) {
                mListViewFooter.findViewById(R.id.pull_to_refresh_load_progress).setVisibility(View.VISIBLE);
                ((TextView) mListViewFooter.findViewById(R.id.pull_to_refresh_loadmore_text)).setText(R.string.loading);
                list.clear();
            }
            if (type == 1) {
                // Load-more sends no request when list already holds all total_count items.
                if (total_count != 0 && total_count == list.size()) {
                    return;
                }
                page++;
            } else {
                is_null = false;
                page = 1;
                list.clear();
                adapter.notifyDataSetChanged();
            }
            if (base.location == null) {
                base.location = sharedPreferences.getString("location", "quancheng");
            }
            RequestParams params = new RequestParams("https://deals-api.example:6628/app/v3/deals.php");
            params.addQueryStringParameter("page", "" + page);
            params.addQueryStringParameter("category", main.classification);
            // This is an empty string unless a subcategory of the category has been picked.
            params.addQueryStringParameter("sub_category", sub_classification);
            params.addQueryStringParameter("district", base.location);
            params.addQueryStringParameter("latitude", "" + base.latitude);
            params.addQueryStringParameter("longitude", "" + base.longitude);
            params.addQueryStringParameter("sort", "" + sort);
            // Ten deals per page; onSuccess checks list.size() == 10 against the same number.
            params.addQueryStringParameter("limit", "10");
            // user_id is sent only when a user is logged in.
            if (base.user != null) {
                params.addQueryStringParameter("user_id", base.user.getUser().getUser_id());
            }
            Http.get(params, base, new HttpListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFinished() {
                    // Runs after each request, so the spinners stop and new requests are allowed
                    // again.
                    p_list.setLoading(false);
                    p_list.setRefreshing(false);
                    is_loading = false;
                }

                @Override
                public void onSuccess(String result) {
                    Gson g = new Gson();
                    Business business = g.fromJson(result, Business.class);
                    total_count = business.getTotal_count();
                    // A zero total removes the footer; list stays empty after the clear done in
                    // refresh(0).
                    if (total_count != 0) {
                        list.addAll(business.getDeals());
                        // The footer is added only once and before the first setAdapter, which
                        // older ListView versions require for footers.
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
                    if (list.size() == 10) {
                        lv.setAdapter(adapter);
                    }
                    // Once every item is loaded, the footer hides its spinner, shows the no-more
                    // text and is_null blocks further load-more calls.
                    if (total_count != 0 && total_count == list.size()) {
                        mListViewFooter.findViewById(R.id.pull_to_refresh_load_progress).setVisibility(View.GONE);
                        ((TextView) mListViewFooter.findViewById(R.id.pull_to_refresh_loadmore_text)).setText(R.string.no_more_the);
                        p_list.setLoading(false);
                        p_list.setRefreshing(false);
                        is_loading = false;
                        is_null = true;
                    }
                    adapter.notifyDataSetChanged();
                    is_loading = true;
                }
            });
        }
    }

    @Event(R.id.search)
    private void search(View v) {
        Intent i = new Intent(getActivity(), NearbyActivity.class);
        // The current district key goes to NearbyActivity under "location".
        i.putExtra("location", base.location);
        startActivity(i);
    }

    /**
     * Left list of the double menu: one row per top category, the row at title_id painted grey.
     */
    class MenuTitleAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Returns 0 while base or the category config is not available, so the list stays
            // empty instead of failing.
            return (base == null || base.categoryConfig == null || base.categoryConfig.getCategories_1() == null ? 0 : base.categoryConfig.getCategories_1().size());
        }

        @Override
        public Object getItem(int position) {
            return base.categoryConfig.getCategories_1().get(position);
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
            if (position != title_id) {
                convertView.setBackgroundResource(R.color.white);
            } else {
                convertView.setBackgroundResource(R.color.grey_50);
            }
            TextView title = (TextView) convertView.findViewById(R.id.title);
            String s;
            if (base.language.equals("ko")) {
                s = base.categoryConfig.getCategories_1().get(position).getTitle_ko();
            } else {
                s = base.categoryConfig.getCategories_1().get(position).getTitle();
            }
            title.setText(s);
            return convertView;
        }
    }

    /**
     * Right list of the double menu: the subcategories of the category at title_id, 0 rows when it
     * has none.
     */
    class MenuMainAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return (base.categoryConfig.getCategories_1().get(title_id).getSubcategories() == null ? 0 : base.categoryConfig.getCategories_1().get(title_id).getSubcategories().size());
        }

        @Override
        public Object getItem(int position) {
            return base.categoryConfig.getCategories_1().get(title_id).getSubcategories().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.menu_main_adapter, null);
            }
            TextView main = (TextView) convertView.findViewById(R.id.main);
            String s;
            if (base.language.equals("ko")) {
                s = base.categoryConfig.getCategories_1().get(title_id).getSubcategories().get(position).getTitle_ko();
            } else {
                s = base.categoryConfig.getCategories_1().get(title_id).getSubcategories().get(position).getTitle();
            }
            main.setText(s);
            return convertView;
        }
    }

    /**
     * Shared single-column menu whose rows depend on type: sort labels for 1, district labels for
     * 2, in the current language.
     */
    class MenuListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count comes from the Korean sort list or the Chinese district list whatever
            // the language, so each pair of lists must be the same length.
            return type == 1 ? base.sort_ko_list.size() : base.position_cn_list.size();
        }

        @Override
        public Object getItem(int position) {
            return base.language.equals("ko") ? type == 1 ? base.sort_ko_list.get(position) : base.position_ko_list.get(position) : type == 1 ? base.sort_cn_list.get(position) : base.position_cn_list.get(position);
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
            TextView title = (TextView) convertView.findViewById(R.id.title);
            if (type == 1) {
                if (base.language.equals("ko")) {
                    title.setText(base.sort_ko_list.get(position));
                } else {
                    title.setText(base.sort_cn_list.get(position));
                }
            } else {
                if (base.language.equals("ko")) {
                    title.setText(base.position_ko_list.get(position));
                } else {
                    title.setText(base.position_cn_list.get(position));
                }
            }
            return convertView;
        }
    }

    /**
     * Closes the category menu without changing any filter or reloading.
     */
    @Event(R.id.close)
    private void closeMenu(View v) {
        double_menu_ll.setVisibility(View.GONE);
    }
    /**
     * Closes the sort or district menu without changing any filter or reloading.
     */
    @Event(R.id.close_menu)
    private void hideMenu(View v) {
        menu_ll.setVisibility(View.GONE);
    }

    /**
     * Created in init over list, and attached to lv by onSuccess.
     */
    private IndexLvAdapter adapter;
}
