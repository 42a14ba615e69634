/*
 * Shows a paged, pull-to-refresh list of board posts for one category, chosen by the list index
 * passed in the starting Intent, and lets the user narrow it by subcategory, sort order and
 * district through drop-down menus. Each filter change, and a result code of 1 from the add
 * screen, goes through startRefresh, which shows the spinner and calls refresh(0); reaching the
 * end of the list calls refresh(1) for the next page. refresh builds its query from the shared
 * fields category, sub_category, sort, location and page, and appends each answer's posts to bbs,
 * which MainAdapter draws. The reload counter lets a late answer to an older query be dropped, and
 * total_count stops paging once every post is held. Labels use the Korean lists when base.language
 * is "ko" and the cn lists otherwise.
 */
package com.syneria.qingyou;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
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

    @ViewInject(R.id.title)
    private TextView title;
    @ViewInject(R.id._title)
    private LinearLayout _title;
    @ViewInject(R.id.business_sp_position)
    private TextView business_sp_position;
    @ViewInject(R.id.business_sp_classification)
    private TextView business_sp_classification;
    @ViewInject(R.id.business_sp_sort)
    private TextView business_sp_sort;
    @ViewInject(R.id.menu_title)
    private ListView menu_title;
    @ViewInject(R.id.double_menu_title)
    private ListView double_menu_title;
    @ViewInject(R.id.double_menu_main)
    private ListView double_menu_main;
    @ViewInject(R.id.menu_ll)
    private LinearLayout menu_ll;
    @ViewInject(R.id.double_menu_ll)
    private LinearLayout double_menu_ll;
    @ViewInject(R.id.lv_list)
    private ListView lv_list;
    @ViewInject(R.id.lv)
    private RefreshLayout lv;

    private LayoutInflater inflater;
    private MenuTitleAdapter menuAdapter;
    private DoubleMenuTitleAdapter titleAdapter;
    private DoubleMenuMainAdapter mainAdapter;
    /**
     * Category index from the starting Intent; it must be a valid index into categories_2, because
     * init looks it up without a check.
     */
    private int position = -1;
    /**
     * Which menu is open: 1 is the category/subcategory double menu, 2 is sort, 3 is district;
     * MenuTitleAdapter reads it to choose its rows.
     */
    private int type = 1;
    private CategoryConfig.Categories2Bean bean;
    /**
     * Sort code sent to the server, only ever 2 or 3; its label sits at index sort - 1 in the sort
     * lists.
     */
    private int sort = 2;
    /**
     * Row highlighted in the left double-menu list, whose subcategories fill the right list; it
     * starts at the current category.
     */
    private int title_id = 0;
    /**
     * Next page to request; refresh(0) resets it to 1 and refresh(1) increments it.
     */
    private int page = 1;
    private String location;
    private String category;
    private String sub_category;
    /**
     * True until the first answer with posts adds the footer, when the adapter is set once more.
     */
    private boolean first = true;
    private MainAdapter adapter;
    private List<Bbs.BbsBean> bbs;
    /**
     * Footer row under the posts, holding a progress bar and a text that switches between loading
     * and no-more.
     */
    private View mListViewFooter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        if (base.getSdk() < 19) {
            _title.setVisibility(View.GONE);
        }
        position = getIntent().getIntExtra("position", -1);
        // Starts the double menu on the category the screen opened with.
        title_id = position;
        bean = base.categoryConfig.getCategories_2().get(position);
        inflater = LayoutInflater.from(this);
        bbs = new ArrayList<>();
        adapter = new MainAdapter();
        menuAdapter = new MenuTitleAdapter();
        titleAdapter = new DoubleMenuTitleAdapter();
        mainAdapter = new DoubleMenuMainAdapter();
        // The footer is only inflated here; it is added to lv_list after the first answer with
        // posts arrives.
        mListViewFooter = LayoutInflater.from(this).inflate(R.layout.listview_footer, null, false);
        lv_list.setAdapter(adapter);
        menu_title.setAdapter(menuAdapter);
        double_menu_title.setAdapter(titleAdapter);
        double_menu_main.setAdapter(mainAdapter);
        // District code; position_*_r maps the code back to its display label.
        location = base.location;

        category = base.categoryConfig.getCategories_2().get(position).getPinyin();
        sub_category = "";
        if (base.language.equals("ko")) {
            business_sp_classification.setText(base.categoryConfig.getCategories_2().get(position).getTitle_ko());
            // Index 1 is the label of the default sort code 2, since labels sit at sort - 1.
            business_sp_sort.setText(base.sort_ko_list.get(1));
            business_sp_position.setText(base.position_ko_r.get(location));
            title.setText(bean.getTitle_ko());
        } else {
            business_sp_classification.setText(base.categoryConfig.getCategories_2().get(position).getTitle());
            business_sp_sort.setText(base.sort_cn_list.get(1));
            business_sp_position.setText(base.position_cn_r.get(location));
            title.setText(bean.getTitle());

        }
        /**
         * 下拉刷新属性
         */
        lv.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        lv.setDistanceToTriggerSync(100);// 设置手指在屏幕下拉多少距离会触发下拉刷新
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
        // Loads the first page as soon as setup ends.
        startRefresh();
    }

    private void startRefresh() {
        // Posted so it runs once the pending layout pass is done, when SwipeRefreshLayout can show
        // the spinner.
        lv.post(new Runnable() {
            @Override
            public void run() {
                lv.setRefreshing(true);
                refresh(0);
            }
        });
    }

    /**
     * The parameter type shadows the menu field; 0 starts over from page 1 with an empty list,
     * anything else asks for the next page.
     */
    private void refresh(int type) {
        if (type == 0) {
            // Resets the footer from a possible "no more" state left by an earlier query.
            mListViewFooter.findViewById(R.id.pull_to_refresh_load_progress)
                    .setVisibility(View.VISIBLE);
            ((TextView) mListViewFooter
                    .findViewById(R.id.pull_to_refresh_loadmore_text))
                    .setText(R.string.loading);
            bbs.clear();
            adapter.notifyDataSetChanged();
            page = 1;
            // Marks every request still in flight as stale.
            reload++;
        } else {
            page++;
        }
        // Skips the request when every post is already held; for example, with total_count 20 and
        // 20 posts in bbs, a load-more only shows "no more". After a reload bbs is empty, so this
        // fails and the request goes out unless total_count was also 0.
        if (total_count != 0 && total_count == bbs.size()) {
            mListViewFooter.findViewById(R.id.pull_to_refresh_load_progress)
                    .setVisibility(View.GONE);
            ((TextView) mListViewFooter
                    .findViewById(R.id.pull_to_refresh_loadmore_text))
                    .setText(R.string.no_more_the);
            lv.setLoading(false);
            lv.setRefreshing(false);
        } else {
            RequestParams params = new RequestParams("https://json.bbs-service.example:6628/app/v3/bbs.php");
            params.addQueryStringParameter("category", category);
            params.addQueryStringParameter("sub_category", sub_category);
            params.addQueryStringParameter("sort", sort + "");
            params.addQueryStringParameter("district", location);
            params.addQueryStringParameter("page", page + "");
            // An answer to a request made before the latest reload is dropped.
            final int asked = reload;
            // The answer is handled by the listener below; onFinished clears both spinners
            // whatever the outcome.
            Http.get(params, base, new HttpListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFinished() {
                    lv.setLoading(false);
                    lv.setRefreshing(false);
                }

                @Override
                public void onSuccess(String result) {
                    // For example, a page asked under reload 3 returns after a sort change moved
                    // reload to 4; without this check its old posts would be appended to the new
                    // list.
                    if (asked != reload) {
                        return;
                    }
                    if (Base.DEBUG) Log.e("VideoFragment", result);
                    Gson g = new Gson();
                    Bbs b = g.fromJson(result, Bbs.class);
                    // Taken before the null check, so a page without posts still updates the limit
                    // used by the paging check.
                    total_count = b.getTotal_count();
                    // A null post list means the server has nothing more, so the footer switches
                    // to no-more.
                    if (b.getBbs() == null) {
                        mListViewFooter
                                .findViewById(R.id.pull_to_refresh_load_progress)
                                .setVisibility(View.GONE);
                        ((TextView) mListViewFooter
                                .findViewById(R.id.pull_to_refresh_loadmore_text))
                                .setText(R.string.no_more_the);
                        lv.setLoading(false);
                        lv.setRefreshing(false);
                    } else {
                        bbs.addAll(b.getBbs());
                        Log.e("BbsActivity", "bbs.size():" + bbs.size());
                        // Adds the footer only once, however many pages arrive.
                        if (lv_list.getFooterViewsCount() == 0) {
                            lv_list.addFooterView(mListViewFooter);
                        }
                        // ListView on older platform versions only shows footers added before
                        // setAdapter, so the adapter is set again once after the first footer is
                        // added.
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

    private int total_count = 0;
    /** Counts the reloads (refresh type 0), so that a request can tell it was made before one. */
    private int reload = 0;

    /**
     * The category button opens the double menu; menuAdapter is not refreshed because the double
     * menu uses its own adapters.
     */
    @Event(R.id.business_ll)
    private void ll1(View v) {
        type = 1;
        double_menu_ll.setVisibility(View.VISIBLE);
        setLlHeight();
    }

    /**
     * Switches the single menu to sort choices, and notifies so its row count and labels follow
     * the new type.
     */
    @Event(R.id.sort_ll)
    private void ll2(View v) {
        type = 2;
        menu_ll.setVisibility(View.VISIBLE);
        menuAdapter.notifyDataSetChanged();
        setLlHeight();
    }

    @Event(R.id.service_ll)
    private void ll3(View v) {
        type = 3;
        menu_ll.setVisibility(View.VISIBLE);
        menuAdapter.notifyDataSetChanged();
        setLlHeight();
    }

    private void setLlHeight() {
    }

    /**
     * Highlights the chosen category on the left and reloads its subcategories on the right; no
     * query is sent until a subcategory is picked.
     */
    @Event(value = R.id.double_menu_title, type = AdapterView.OnItemClickListener.class)
    private void onDoubleItemClick(AdapterView<?> parent, View view, int position, long id) {
        title_id = position;
        mainAdapter.notifyDataSetChanged();
        // Only visible children exist, so each is cleared here; rows drawn later get their color
        // from DoubleMenuTitleAdapter.getView through title_id.
        for (int i = 0; i < double_menu_title.getChildCount(); i++) {
            double_menu_title.getChildAt(i).setBackgroundResource(R.color.white);
        }
        view.setBackgroundResource(R.color.grey_50);
    }

    @Event(value = R.id.double_menu_main, type = AdapterView.OnItemClickListener.class)
    private void onMainItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Uses title_id, the highlighted category, not the one the screen opened with.
        CategoryConfig.Categories2Bean bean = base.categoryConfig.getCategories_2().get(title_id);
        category = bean.getPinyin();
        sub_category = bean.getSubcategories().get(position).getPinyin();
        if (base.language.equals("ko")) {
            business_sp_classification.setText(bean.getTitle_ko());
            title.setText(bean.getTitle_ko());
        } else {
            business_sp_classification.setText(bean.getTitle());
            title.setText(bean.getTitle());
        }
        double_menu_ll.setVisibility(View.GONE);
        startRefresh();
    }

    @Event(value = R.id.lv_list, type = AdapterView.OnItemClickListener.class)
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row at index bbs.size() is the footer, which has no post behind it.
        if (position != bbs.size()) {
            Intent i = new Intent(this, BbsItemActivity.class);
            // Handing the post to putExtra requires BbsBean to be Serializable or Parcelable.
            i.putExtra("data", bbs.get(position));
            startActivity(i);
        }
    }

    @Event(value = R.id.menu_title, type = AdapterView.OnItemClickListener.class)
    private void select(AdapterView<?> parent, View view, int position, long id) {
        switch (type) {
            case 2:
                // Menu row 0 is sort code 2 and row 1 is sort code 3, matching MenuTitleAdapter,
                // which shows list entries 1 and 2.
                sort = position == 1 ? 3 : 2;
                if (base.language.equals("ko")) {
                    business_sp_sort.setText(base.sort_ko_list.get(sort - 1));
                } else {
                    business_sp_sort.setText(base.sort_cn_list.get(sort - 1));
                }
                break;
            case 3:
                if (base.language.equals("ko")) {
                    // The label at the tapped row is mapped to its district code, which the query
                    // sends.
                    location = base.position_ko.get(base.position_ko_list.get(position));
                    business_sp_position.setText(base.position_ko_list.get(position));
                } else {
                    location = base.position_cn.get(base.position_cn_list.get(position));
                    business_sp_position.setText(base.position_cn_list.get(position));
                }
                break;
        }
        // Runs for either menu type, so picking any row reloads from page 1.
        startRefresh();
        hide(null);
    }


    @Event({R.id.top_ll, R.id.double_top_ll})
    private void hide(View v) {
        menu_ll.setVisibility(View.GONE);
        double_menu_ll.setVisibility(View.GONE);
    }

    @Event(R.id.back)
    private void back(View v) {
        finish();
    }

    /**
     * Without a logged-in user it opens the login screen; otherwise it opens the add-post screen
     * and waits for its result.
     */
    @Event(R.id.submit)
    private void submit(View v) {
        if (base.user == null) {
            Toast.makeText(this, R.string.no_login, Toast.LENGTH_SHORT).show();
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
        } else {
            Intent i = new Intent(this, BbsAddActivity.class);
            startActivityForResult(i, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 from the add screen triggers a reload; the request code is not checked.
        if (resultCode == 1) {
            startRefresh();
        }
    }

    /**
     * Feeds the single drop-down list, whose rows depend on type; type 2 skips sort list entry 0,
     * so row n shows entry n + 1.
     */
    class MenuTitleAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            int i;
            switch (type) {
                case 2:
                    i = 2;
                    break;
                case 3:
                    // The cn district list sets the row count for both languages, so the ko
                    // district list must have the same length.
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
            switch (type) {
                case 1:
                    if (base.language.equals("ko")) {
                        text.setText(base.categoryConfig.getCategories_2().get(position).getTitle_ko());
                    } else {
                        text.setText(base.categoryConfig.getCategories_2().get(position).getTitle());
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

    class DoubleMenuTitleAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Returns 0 when the category config is not yet loaded, so the list draws empty
            // instead of failing.
            return base == null || base.categoryConfig == null || base.categoryConfig.getCategories_2() == null ? 0 : base.categoryConfig.getCategories_2().size();
        }

        @Override
        public Object getItem(int position) {
            return base.categoryConfig.getCategories_2().get(position);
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
            // Recycled rows keep their old background, so every row is set to white or to the
            // highlight color.
            if (position != title_id) {
                convertView.setBackgroundResource(R.color.white);
            } else {
                convertView.setBackgroundResource(R.color.grey_50);
            }
            TextView title = (TextView) convertView.findViewById(R.id.title);
            if (base.language.equals("ko")) {
                title.setText(base.categoryConfig.getCategories_2().get(position).getTitle_ko());
            } else {
                title.setText(base.categoryConfig.getCategories_2().get(position).getTitle());
            }
            return convertView;
        }
    }

    /**
     * Lists the subcategories of the category at title_id; a category without subcategories gives
     * an empty list.
     */
    class DoubleMenuMainAdapter extends BaseAdapter {
        @Override
        public int getCount() {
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
                convertView = inflater.inflate(R.layout.menu_main_adapter, null);
            }
            TextView main = (TextView) convertView.findViewById(R.id.main);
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

    /**
     * Draws one row per post in bbs; the footer is added outside this adapter, so getCount leaves
     * it out.
     */
    public class MainAdapter extends BaseAdapter {
        @Override
        public int getCount() {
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
            // A recycled row keeps its Holder in its tag, so views are not looked up again.
            if (convertView != null) {
                holder = (Holder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.bbs_activity_adapter, parent, false);
                holder = new Holder();
                convertView.setTag(holder);
                // Fills the Holder fields from the new row through their ViewInject ids.
                x.view().inject(holder, convertView);
            }
            holder.title.setText(bbs.get(position).getTitle());
            holder.main.setText(bbs.get(position).getContent());
            holder.time.setText(bbs.get(position).getCreated_date());
            // The hit count is turned into a string so setText treats it as text, not as a
            // resource id.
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
}
