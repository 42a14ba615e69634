/*
 * Builds the home tab: a district spinner, a pull-to-refresh list of deals fetched ten at a time,
 * banners, two video slots, an icon pager, a category pager and a tabbed news pager, all filled
 * from JSON replies parsed with Gson. init sets up the spinner and the deals list, restores the
 * saved district and coordinates, starts a one-shot AMap location and then calls refresh(0).
 * refresh(0) reloads every section and restarts the deals at page 1, while refresh(1) appends the
 * next page. State is shared through base (language, location, categoryConfig, isIndexLoading) and
 * through preferences. loadCategoryConfig ends by rebuilding the icon pager through initIcon, and
 * is_loading lets only one deals request run at a time.
 */
package com.syneria.qingyou.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.bingoogolapple.bgabanner.BGABanner;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.melritia.pulltorefresh.PtrHandler;
import com.melritia.pulltorefresh.PtrLayout;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.umeng.analytics.MobclickAgent;
import com.syneria.qingyou.BannerActivity;
import com.syneria.qingyou.BbsActivity;
import com.syneria.qingyou.Main;
import com.syneria.qingyou.NewsItemActivity;
import com.syneria.qingyou.NoticeActivity;
import com.syneria.qingyou.R;
import com.syneria.qingyou.Search;
import com.syneria.qingyou.StoreActivity;
import com.syneria.qingyou.VideoActivity;
import com.syneria.qingyou.adapter.IndexLvAdapter;
import com.syneria.qingyou.base.BaseFrament;
import com.syneria.qingyou.bean.Banner;
import com.syneria.qingyou.bean.Business;
import com.syneria.qingyou.bean.CategoryConfig;
import com.syneria.qingyou.bean.News;
import com.syneria.qingyou.bean.Video;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpCacheListener;
import com.syneria.qingyou.tool.HttpListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * xUtils inflates the layout named in ContentView and binds each ViewInject field to the view with
 * that id, so these fields are usable only once the fragment's view exists.
 */
@ContentView(R.layout.fragment_index)
public class IndexFragment extends BaseFrament {

    /**
     * Created in init over the same list instance that refresh fills; refresh checks it for null
     * before notifying, because a spinner selection can reach refresh before init builds it.
     */
    private IndexLvAdapter adapter;

    @ViewInject(R.id.sv)
    private ScrollView sv;

    @ViewInject(R.id.index_lv)
    private ListView lv;

    @ViewInject(R.id.banner1)
    private BGABanner banner1;

    @ViewInject(R.id.banner2)
    private ImageView banner2;

    @ViewInject(R.id.banner3)
    private ImageView banner3;

    @ViewInject(R.id.index_gv)
    private ViewPager gv_category;

    @ViewInject(R.id.video_title1)
    private TextView video_title1;

    @ViewInject(R.id.video_title2)
    private TextView video_title2;

    @ViewInject(R.id.image1)
    private ImageView image1;

    @ViewInject(R.id.image2)
    private ImageView image2;

    @ViewInject(R.id.point_l)
    private LinearLayout point_l;

    @ViewInject(R.id.index_sp_location)
    private Spinner sp_location;

    @ViewInject(R.id.vp_category)
    private ViewPager vp_category;

    @ViewInject(R.id.video_ll1)
    private LinearLayout video_ll1;

    @ViewInject(R.id.video_ll2)
    private LinearLayout video_ll2;

    /**
     * One news page per categories_3 entry; mTabLayout mirrors these pages as tabs once
     * setupWithViewPager has run.
     */
    @ViewInject(R.id.viewpager)
    private ViewPager mViewPager;
    @ViewInject(R.id.tabs)
    private TabLayout mTabLayout;

    /**
     * Pulling the header calls refresh(0) and pulling the footer calls refresh(1); the deals
     * request's onFinished ends the pull through onRefreshComplete.
     */
    @ViewInject(R.id.index_pv_main)
    private PtrLayout mRefreshLayout;

    /**
     * Last value passed to setUserVisibleHint; the change-district dialog is shown only while this
     * is true.
     */
    private boolean visibleToUser = false;
    /**
     * Deals shown by lv; IndexLvAdapter gets this same instance, so refresh edits it in place and
     * then notifies the adapter, and item clicks index into it by position.
     */
    private List<Business.DealsBean> list;
    /**
     * Pages of up to three categories_2 entries, built by loadCategoryView and served by
     * CategoryPagerAdapter.
     */
    private List<View> category_list = new ArrayList<View>();
    /**
     * Pages of up to ten categories_1 icons, built by initIcon and served by
     * CategoryGvPagerAdapter; one indicator dot is drawn per page when there are two or more
     * pages.
     */
    private List<View> list_icon = new ArrayList<>();
    /**
     * Tab titles for the news pages, index-aligned with mViewList and with categories_3.
     */
    private List<String> mTitleList = new ArrayList<>();
    /**
     * News page views, one per categories_3 entry; MyPagerAdapter keeps this same list, so
     * clearing it in loadNewsView also empties the adapter's data.
     */
    private List<View> mViewList = new ArrayList<>();


    /**
     * Last parsed banner reply; the three banner click handlers read entries 0, 1 and 2 from it.
     */
    private Banner banner;

    /**
     * Deals page number sent with each request; refresh(0) resets it to 1 and refresh(1)
     * increments it.
     */
    private int page = 1;

    /**
     * Total number of deals reported by the last reply; while it is 0 the end-of-list check in
     * refresh never blocks paging.
     */
    private int total_count = 0;

    /**
     * True while a deals request runs; refresh drops every call made during that time, and
     * onFinished clears the flag.
     */
    private boolean is_loading = false;
    private boolean is_dingwei = false;
    /**
     * Set after the first successful deals reply, so the dialog check in onSuccess runs only for
     * that first reply.
     */
    private boolean is_shuaxin = false;

    /**
     * Created in initLocate, and only while base.isLocate is false.
     */
    public AMapLocationClient mLocationClient = null;
    public AMapLocationListener mLocationListener;
    public AMapLocationClientOption mLocationOption = null;
    /**
     * Builder for the change-district dialog; init creates it before initLocate so that the
     * location listener can fill and show it.
     */
    private AlertDialog.Builder alert;

    /**
     * The dot currently drawn as selected; onPageSelected resets it to point1 before marking the
     * dot of the new page.
     */
    private Button mPreSelectedBt;

    /**
     * Hosting activity; the cast in init requires this fragment to live in Main, and item() writes
     * its classification field and switches its vp pager.
     */
    private Main main;

    /**
     * init touches the injected views at once, so it runs here, after the fragment's view has been
     * created.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    /**
     * Starts Umeng page tracking under the home page name; onPause ends tracking with the
     * identical name, so the start and end of the page pair up.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("主页");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("主页");
    }

    /**
     * Remembers visibility so that a location result arriving while another tab is showing
     * prepares the dialog but does not pop it up.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visibleToUser = isVisibleToUser;
    }

    /**
     * The steps run in a set order: the config request first, then the spinner and its listener,
     * then restoring coordinates and district, the list adapter, the dialog builder, location, and
     * the first full load.
     */
    private void init() {
        main = (Main) getActivity();
        // Its onFinished calls initIcon, so the icon pager fills in once the server reply or the
        // fallback config has been parsed.
        loadCategoryConfig();
        list = new ArrayList<>();
        initView();
        // Spinner labels come from position_cn_list when the language is zh and from
        // position_ko_list otherwise.
        String[] mItems = new String[base.position_cn_list.size()];
        if (base.language.equals("zh")) {
            for (int i = 0; i < base.position_cn_list.size(); i++) {
                mItems[i] = base.position_cn_list.get(i);
            }
        } else {
            for (int i = 0; i < base.position_ko_list.size(); i++) {
                mItems[i] = base.position_ko_list.get(i);
            }
        }
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_checked_text, mItems);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_location.setAdapter(spinnerAdapter);
        // Kept final so that the listener can map the selected row's label back to a district key.
        final String[] finalMItems = mItems;
        // Each selection maps the label to a district key through position_cn or position_ko,
        // saves that key as the location preference, and reloads every section. Clearing
        // isIndexLoading first makes onCache in the deals request return false and store nothing.
        sp_location.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (base.language.equals("zh")) {
                    base.location = base.position_cn.get(finalMItems[pos]);
                } else {
                    base.location = base.position_ko.get(finalMItems[pos]);
                }
                // The key is saved rather than the label, so the saved preference maps back to a
                // row in either language through position_cn_r or position_ko_r.
                sharedPreferences.edit().putString("location", base.location).apply();

                base.isIndexLoading = false;
                refresh(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Both coordinates at 0 are taken as no coordinates yet. In that case the strings saved by
        // the location listener are parsed back, with 0 as the default when none are saved.
        if (base.latitude == 0 && base.longitude == 0) {
            base.latitude = Double.parseDouble(sharedPreferences.getString("latitude", "0"));
            base.longitude = Double.parseDouble(sharedPreferences.getString("longitude", "0"));
        }
        // A saved key is turned back into its display label through the reverse map for the
        // current language, and the spinner row with that label is selected. With no saved key the
        // district falls back to quancheng and the spinner stays on its first row.
        base.location = sharedPreferences.getString("location", "");
        if (base.location.length() != 0) {
            if (base.language.equals("zh")) {
                for (int i = 0; i < base.position_cn_list.size(); i++) {
                    if (base.position_cn_r.get(base.location).equals(base.position_cn_list.get(i))) {
                        // The spinner then reports this row through onItemSelected, which saves
                        // the key again and calls refresh(0).
                        sp_location.setSelection(i);
                        break;
                    }
                }
            } else {
                for (int i = 0; i < base.position_ko_list.size(); i++) {
                    if (base.position_ko_r.get(base.location).equals(base.position_ko_list.get(i))) {
                        sp_location.setSelection(i);
                        break;
                    }
                }
            }
        } else {
            base.location = "quancheng";
        }
        // The adapter wraps the same list that refresh clears and appends to.
        adapter = new IndexLvAdapter(getActivity(), list, base);
        lv.setAdapter(adapter);
        alert = new AlertDialog.Builder(getActivity());
        // Runs only after alert exists, because the location listener fills the builder and shows
        // it.
        initLocate();
        // First full load; type 0 also sets page to 1 and clears the list.
        refresh(0);
    }

    /**
     * Both ends of the pull use the refresh_header layout, and both release distances are 80 dp,
     * converted by base.dip2px.
     */
    private void initView() {
        mRefreshLayout.setHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.refresh_header, null));
        mRefreshLayout.setFooterView(LayoutInflater.from(getActivity()).inflate(R.layout.refresh_header, null));
        mRefreshLayout.setFooterReleaseDist(base.dip2px(80));
        mRefreshLayout.setHeaderReleaseDist(base.dip2px(80));
        mRefreshLayout.setMode(7);
        // The footer pull loads the next page of deals and does not reload the other sections.
        mRefreshLayout.setFootererPtrHandler(new PtrHandler() {
            @Override
            public void onPercent(float percent) {
            }

            @Override
            public void onRefreshBegin() {
                refresh(1);
            }

            @Override
            public void onRefreshEnd() {

            }
        });
        // The header pull reloads every section and restarts the deals at page 1.
        mRefreshLayout.setHeaderPtrHandler(new PtrHandler() {
            @Override
            public void onPercent(float percent) {
            }

            @Override
            public void onRefreshBegin() {
                refresh(0);
            }

            @Override
            public void onRefreshEnd() {

            }
        });
    }

    /**
     * Slot one shows the first video. Slot two shows the second when the reply holds two or more,
     * and is made invisible when it holds only one. A total_count of 0 leaves both slots
     * unchanged. Tapping a slot opens VideoActivity with that Video entry under "data".
     */
    private void loadVideo() {
        RequestParams params = new RequestParams("https://api.service.example:6628/app/v3/video.php");
        Http.get(params, base, new HttpListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onSuccess(String result) {
                Gson gson = new Gson();
                final Video video = gson.fromJson(result, Video.class);
                if (video.getTotal_count() != 0) {
                    x.image().bind(image1, video.getVideo().get(0).getImage_url(), base.imageOptions);
                    video_title1.setText(video.getVideo().get(0).getTitle());
                    if (video.getVideo().size() > 1) {
                        x.image().bind(image2, video.getVideo().get(1).getImage_url(), base.imageOptions);
                        video_title2.setText(video.getVideo().get(1).getTitle());
                    } else {
                        video_ll2.setVisibility(View.INVISIBLE);
                    }
                    video_ll1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), VideoActivity.class);
                            intent.putExtra("data", video.getVideo().get(0));
                            startActivity(intent);
                        }
                    });
                    video_ll2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), VideoActivity.class);
                            intent.putExtra("data", video.getVideo().get(1));
                            startActivity(intent);
                        }
                    });
                }

            }
        });
    }

    /**
     * Fetches the category config for the current language. A reply that reads is cached in
     * preferences. On error the cached copy is used, or the bundled category_config.json asset
     * when nothing is cached. onFinished then rebuilds the icon pages.
     */
    private void loadCategoryConfig() {
        RequestParams params = new RequestParams("https://api.service.example:6628/app/v3/category.php");
        // The language parameter asks for the config of the current language; the same value later
        // chooses between title and title_ko.
        params.addQueryStringParameter("language", base.language);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Only a config that reads is kept; xUtils hands a failure here on to onError
                base.categoryConfig = new Gson().fromJson(result, CategoryConfig.class);
                if (base.categoryConfig == null || base.categoryConfig.getCategories_1() == null) {
                    throw new JsonParseException("no categories");
                }
                sharedPreferences.edit().putString("category_config", result).apply();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // The bundled asset is copied into preferences only while nothing is cached, so a
                // cached server reply always takes precedence over the asset.
                if (sharedPreferences.getString("category_config", "").length() == 0) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    try {
                        InputStream input = getResources().getAssets().open("category_config.json");
                        int i;
                        // Copies the asset byte by byte into baos; on IOException, whatever was
                        // read before the error is the part that gets stored.
                        while ((i = input.read()) != -1) {
                            baos.write(i);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    sharedPreferences.edit().putString("category_config", baos.toString()).apply();
                }
                // Parses whichever string is cached at this point: the last good server reply or
                // the asset copy.
                base.categoryConfig = new Gson().fromJson(sharedPreferences.getString("category_config", ""), CategoryConfig.class);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // xUtils calls this after onSuccess or onError, so initIcon sees the config chosen
                // by either path.
                initIcon();
            }
        });
    }

    /**
     * Expects at least three banners in the reply. The first becomes the only page of the banner1
     * carousel, and the second and third are loaded into banner2 and banner3, which are then made
     * visible. The parsed reply is kept in banner for the click handlers.
     */
    private void loadBanner() {
        RequestParams params = new RequestParams("https://api.service.example:6628/app/v3/banner.php");
        Http.get(params, base, new HttpListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onSuccess(String result) {
                Gson gson = new Gson();
                banner = gson.fromJson(result, Banner.class);
                List<View> views = new ArrayList<>();
                // The carousel image uses center-crop, loading2x both as placeholder and on
                // failure, and no memory cache.
                ImageOptions options = new ImageOptions.Builder().setSize(0, 0)
                        .setPlaceholderScaleType(ImageView.ScaleType.CENTER_CROP).setImageScaleType(ImageView.ScaleType.CENTER_CROP)
                        .setLoadingDrawableId(R.drawable.loading2x).setFailureDrawableId(R.drawable.loading2x).setUseMemCache(false).setIgnoreGif(false)
                        .setAutoRotate(false).build();
                ImageView image1 = new ImageView(getActivity());
                x.image().bind(image1, banner.getBanners().get(0).getImage_url(), options);
                views.add(image1);
                banner1.setAllowUserScrollable(true);
                banner1.setData(views);

                // banner2 and banner3 use xUtils default image options, not the carousel's
                // options.
                x.image().bind(banner2, banner.getBanners().get(1).getImage_url());
                banner2.setVisibility(View.VISIBLE);
                x.image().bind(banner3, banner.getBanners().get(2).getImage_url());
                banner3.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Splits categories_2 into pages of three, each inflated from index_fragment_category_vp. For
     * 7 entries i takes the values 0, 3 and 6: two full pages hold entries 0-2 and 3-5, and a last
     * page shows entry 6 with slots two and three invisible, 3 pages in all. An empty list gives
     * no pages, and tapping a slot opens BbsActivity with that entry's index under "position".
     */
    private void loadCategoryView() {
        category_list.clear();
        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        int i;
        // i advances inside the body, by 3 after a full page; a page that holds the last entry in
        // slot one or two ends the loop by break instead.
        for (i = 0; i < base.categoryConfig.getCategories_2().size(); ) {
            View v = mInflater.inflate(R.layout.index_fragment_category_vp, null);
            LinearLayout l1 = (LinearLayout) v.findViewById(R.id.l1);
            LinearLayout l2 = (LinearLayout) v.findViewById(R.id.l2);
            LinearLayout l3 = (LinearLayout) v.findViewById(R.id.l3);
            TextView t1 = (TextView) v.findViewById(R.id.title1);
            TextView t2 = (TextView) v.findViewById(R.id.title2);
            TextView t3 = (TextView) v.findViewById(R.id.title3);
            ImageView iv1 = (ImageView) v.findViewById(R.id.image1);
            ImageView iv2 = (ImageView) v.findViewById(R.id.image2);
            ImageView iv3 = (ImageView) v.findViewById(R.id.image3);


            // title_ko is used only when the language is ko; every other language uses title.
            if (base.language.equals("ko")) {
                t1.setText(base.categoryConfig.getCategories_2().get(i).getTitle_ko());
            } else {
                t1.setText(base.categoryConfig.getCategories_2().get(i).getTitle());
            }
            x.image().bind(iv1, base.categoryConfig.getCategories_2().get(i).getImage_url(), base.imageOptionsNoCache);
            // Each listener captures its own final copy of the index, because i keeps changing
            // after the listener is built.
            final int finalI = i;
            l1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), BbsActivity.class);
                    intent.putExtra("position", finalI);
                    startActivity(intent);
                }
            });
            // When the final entry sits in slot one, slots two and three are hidden and the page
            // is added before the loop ends.
            if (i + 1 == base.categoryConfig.getCategories_2().size()) {
                l2.setVisibility(View.INVISIBLE);
                l3.setVisibility(View.INVISIBLE);
                category_list.add(v);
                break;
            }
            if (base.language.equals("ko")) {
                t2.setText(base.categoryConfig.getCategories_2().get(i + 1).getTitle_ko());
            } else {
                t2.setText(base.categoryConfig.getCategories_2().get(i + 1).getTitle());
            }
            x.image().bind(iv2, base.categoryConfig.getCategories_2().get(i + 1).getImage_url(), base.imageOptionsNoCache);
            final int finalI2 = i + 1;
            l2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), BbsActivity.class);
                    intent.putExtra("position", finalI2);
                    startActivity(intent);
                }
            });
            // When the final entry sits in slot two, only slot three is hidden.
            if (i + 2 == base.categoryConfig.getCategories_2().size()) {
                l3.setVisibility(View.INVISIBLE);
                category_list.add(v);
                break;
            }
            if (base.language.equals("ko")) {
                t3.setText(base.categoryConfig.getCategories_2().get(i + 2).getTitle_ko());
            } else {
                t3.setText(base.categoryConfig.getCategories_2().get(i + 2).getTitle());
            }
            x.image().bind(iv3, base.categoryConfig.getCategories_2().get(i + 2).getImage_url(), base.imageOptionsNoCache);
            final int finalI3 = i + 2;
            l3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), BbsActivity.class);
                    intent.putExtra("position", finalI3);
                    startActivity(intent);
                }
            });
            i = i + 3;
            category_list.add(v);
        }

        // 添加PagerAdapter的子类

        CategoryPagerAdapter adapter = new CategoryPagerAdapter();
        vp_category.setAdapter(adapter);
    }

    /**
     * Serves pre-built views from category_list. isViewFromObject relies on instantiateItem
     * returning the same view it added.
     */
    class CategoryPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return category_list.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the pre-built page to the pager and returns that same view as the page key.
            container.addView(category_list.get(position));

            return category_list.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            // Removes by position from category_list rather than through object; both refer to the
            // same view as long as the list has not been rebuilt in between.
            container.removeView(category_list.get(position));
        }
    }

    /**
     * Builds one index_news page and one tab per categories_3 entry, then loads a page's two news
     * cards each time that page is selected. The view and title lists are cleared first, so a
     * rerun replaces the old pages.
     */
    private void loadNewsView() {
        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        mViewList.clear();
        mTitleList.clear();
        mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        for (int i = 0; i < base.categoryConfig.getCategories_3().size(); i++) {
            final View v = mInflater.inflate(R.layout.index_news, null);
            mViewList.add(v);

            if (base.language.equals("ko")) {
                mTitleList.add(base.categoryConfig.getCategories_3().get(i).getTitle_ko());
            } else {
                mTitleList.add(base.categoryConfig.getCategories_3().get(i).getTitle());
            }
            mTabLayout.addTab(mTabLayout.newTab().setText(mTitleList.get(i)));
        }
        // The adapter holds mViewList itself, not a copy made here.
        MyPagerAdapter mAdapter = new MyPagerAdapter(mViewList);
        mViewPager.setAdapter(mAdapter);
        // The listener of an earlier load goes; setupWithViewPager adds the tabs' own again.
        mViewPager.clearOnPageChangeListeners();
        // setupWithViewPager builds the tabs from getPageTitle, which reads mTitleList, so the
        // titles must be filled before this call.
        mTabLayout.setupWithViewPager(mViewPager);
        // Every selection fetches the news of that page's category again by its pinyin; replies
        // are not kept between selections.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Captures the selected page so the reply fills that page even if another page is
                // selected before the reply arrives.
                final View view = mViewList.get(position);
                String pinyin = base.categoryConfig.getCategories_3().get(position).getPinyin();

                RequestParams params = new RequestParams("https://api.service.example:6628/app/v3/news.php");
                params.addQueryStringParameter("category", pinyin);
                Http.get(params, base, new HttpListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onFinished() {

                    }

                    @Override
                    public void onSuccess(String result) {
                        Gson gson = new Gson();
                        final News news = gson.fromJson(result, News.class);
                        // first and second become the indices of the first two news items of type
                        // 1 or 4. For example, types [2, 1, 3, 4] give first = 1 and second = 3.
                        // Each stays -1 when no match is found, and second is always greater than
                        // first once set.
                        int first = -1;
                        int second = -1;
                        // A null news list counts as size 0, which leaves first and second at -1.
                        for (int i = 0; i < (news.getNews() == null ? 0 : news.getNews().size()); i++) {
                            if (news.getNews().get(i).getType() == 1 || news.getNews().get(i).getType() == 4) {
                                if(first >= 0){
                                    second = i;
                                    break;
                                }
                                first = i;
                            }
                        }
                        FrameLayout fl1 = (FrameLayout) view.findViewById(R.id.fl1);
                        FrameLayout fl2 = (FrameLayout) view.findViewById(R.id.fl2);
                        TextView title1 = (TextView) view.findViewById(R.id.title1);
                        TextView title2 = (TextView) view.findViewById(R.id.title2);
                        ImageView image1 = (ImageView) view.findViewById(R.id.image1);
                        ImageView image2 = (ImageView) view.findViewById(R.id.image2);
                        // When total_count is 0 or less, both cards keep whatever they showed
                        // before.
                        if (news.getTotal_count() > 0) {
                                if (first >= 0) {
                                    title1.setText(news.getNews().get(first).getTitle());
                                    x.image().bind(image1, news.getNews().get(first).getImage_url(), base.imageOptions);
                                    final int finalFirst = first;
                                    fl1.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(getActivity(), NewsItemActivity.class);
                                            // The whole News entry is passed, under the key "url".
                                            intent.putExtra("url", news.getNews().get(finalFirst));
                                            startActivity(intent);
                                        }
                                    });
                                    fl1.setVisibility(View.VISIBLE);
                                    // second > 0 holds whenever a second match exists, because
                                    // second is found only after first >= 0.
                                    if (news.getNews().size() > 1 && second > 0) {
                                        title2.setText(news.getNews().get(second).getTitle());
                                        x.image().bind(image2, news.getNews().get(second).getImage_url(), base.imageOptions);
                                        final int finalSecond = second;
                                        fl2.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(getActivity(), NewsItemActivity.class);
                                                intent.putExtra("url", news.getNews().get(finalSecond));
                                                startActivity(intent);
                                            }
                                        });
                                        fl2.setVisibility(View.VISIBLE);
                                    } else {
                                        fl2.setVisibility(View.INVISIBLE);
                                    }
                                } else {
                                    fl1.setVisibility(View.INVISIBLE);
                                    fl2.setVisibility(View.INVISIBLE);
                                }

                        }
                        mAdapter.notifyDataSetChanged();
                    }
                });

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Moving to item 1 and then back to 0 makes item 0 a new selection, so onPageSelected
        // fetches the first tab's news; setCurrentItem on the item already current reports no
        // selection. This needs at least two pages.
        mViewPager.setCurrentItem(1);
        mViewPager.setCurrentItem(0);
    }

    /**
     * Serves the news page views from the list it was given and takes tab titles from the outer
     * mTitleList, so titles and views must stay index-aligned.
     */
    class MyPagerAdapter extends PagerAdapter {
        private List<View> mViewList;

        public MyPagerAdapter(List<View> mViewList) {
            this.mViewList = mViewList;
        }

        @Override
        public int getCount() {
            return mViewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns the view itself as the page key, which matches the identity check in
            // isViewFromObject.
            container.addView(mViewList.get(position));
            return mViewList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mViewList.get(position));
        }

        /**
         * TabLayout calls this when setupWithViewPager builds the tabs.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return mTitleList.get(position);
        }
    }

    /**
     * Serves the icon pages in list_icon by the same scheme as CategoryPagerAdapter; each run of
     * initIcon sets a new instance.
     */
    class CategoryGvPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return list_icon.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(list_icon.get(position));

            return list_icon.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            container.removeView(list_icon.get(position));
        }
    }

    /**
     * Splits categories_1 into pages of ten icons, filling cells l00-l04 and then l10-l14 of an
     * index_gv_pager layout. For 23 entries i takes the values 0, 10 and 20: two full pages, then
     * a third page with cells l00-l02 filled and l03, l04 and l1 hidden. Every tap goes through
     * item() with the entry's index into categories_1.
     */
    private void initIcon() {
        list_icon.clear();
        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        int i;
        // i advances by 10 only after a full page; a partial last page is added and then ends the
        // loop by break.
        for (i = 0; i < base.categoryConfig.getCategories_1().size(); ) {
            // finalI is the first index on this page, and each cell's listener adds its offset
            // from 0 to 9.
            final int finalI = i;
            View v = mInflater.inflate(R.layout.index_gv_pager, null);
            LinearLayout l1 = (LinearLayout) v.findViewById(R.id.l1);
            LinearLayout l00 = (LinearLayout) v.findViewById(R.id.l00);
            LinearLayout l01 = (LinearLayout) v.findViewById(R.id.l01);
            LinearLayout l02 = (LinearLayout) v.findViewById(R.id.l02);
            LinearLayout l03 = (LinearLayout) v.findViewById(R.id.l03);
            LinearLayout l04 = (LinearLayout) v.findViewById(R.id.l04);
            LinearLayout l10 = (LinearLayout) v.findViewById(R.id.l10);
            LinearLayout l11 = (LinearLayout) v.findViewById(R.id.l11);
            LinearLayout l12 = (LinearLayout) v.findViewById(R.id.l12);
            LinearLayout l13 = (LinearLayout) v.findViewById(R.id.l13);
            LinearLayout l14 = (LinearLayout) v.findViewById(R.id.l14);

            TextView t00 = (TextView) v.findViewById(R.id.tv00);
            TextView t01 = (TextView) v.findViewById(R.id.tv01);
            TextView t02 = (TextView) v.findViewById(R.id.tv02);
            TextView t03 = (TextView) v.findViewById(R.id.tv03);
            TextView t04 = (TextView) v.findViewById(R.id.tv04);
            TextView t10 = (TextView) v.findViewById(R.id.tv10);
            TextView t11 = (TextView) v.findViewById(R.id.tv11);
            TextView t12 = (TextView) v.findViewById(R.id.tv12);
            TextView t13 = (TextView) v.findViewById(R.id.tv13);
            TextView t14 = (TextView) v.findViewById(R.id.tv14);

            ImageView iv00 = (ImageView) v.findViewById(R.id.iv00);
            ImageView iv01 = (ImageView) v.findViewById(R.id.iv01);
            ImageView iv02 = (ImageView) v.findViewById(R.id.iv02);
            ImageView iv04 = (ImageView) v.findViewById(R.id.iv04);
            ImageView iv03 = (ImageView) v.findViewById(R.id.iv03);
            ImageView iv10 = (ImageView) v.findViewById(R.id.iv10);
            ImageView iv11 = (ImageView) v.findViewById(R.id.iv11);
            ImageView iv12 = (ImageView) v.findViewById(R.id.iv12);
            ImageView iv13 = (ImageView) v.findViewById(R.id.iv13);
            ImageView iv14 = (ImageView) v.findViewById(R.id.iv14);

            if (base.language.equals("ko")) {
                t00.setText(base.categoryConfig.getCategories_1().get(i).getTitle_ko());
            } else {
                t00.setText(base.categoryConfig.getCategories_1().get(i).getTitle());
            }
            x.image().bind(iv00, base.categoryConfig.getCategories_1().get(i).getImage_url(), base.imageOptionsRNoCache);
            l00.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item(finalI);
                }
            });
            // From here each check stops at the cell that holds the last entry. With one to five
            // entries on the page, l1 is hidden together with the unused top cells; with six to
            // nine, only the unused bottom cells are hidden.
            if (i + 1 == base.categoryConfig.getCategories_1().size()) {
                l1.setVisibility(View.INVISIBLE);
                l01.setVisibility(View.INVISIBLE);
                l02.setVisibility(View.INVISIBLE);
                l03.setVisibility(View.INVISIBLE);
                l04.setVisibility(View.INVISIBLE);
                list_icon.add(v);
                break;
            }
            if (base.language.equals("ko")) {
                t01.setText(base.categoryConfig.getCategories_1().get(i + 1).getTitle_ko());
            } else {
                t01.setText(base.categoryConfig.getCategories_1().get(i + 1).getTitle());
            }
            x.image().bind(iv01, base.categoryConfig.getCategories_1().get(i + 1).getImage_url(), base.imageOptionsRNoCache);
            l01.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item(finalI + 1);
                }
            });
            if (i + 2 == base.categoryConfig.getCategories_1().size()) {
                l1.setVisibility(View.INVISIBLE);
                l02.setVisibility(View.INVISIBLE);
                l03.setVisibility(View.INVISIBLE);
                l04.setVisibility(View.INVISIBLE);
                list_icon.add(v);
                break;
            }
            if (base.language.equals("ko")) {
                t02.setText(base.categoryConfig.getCategories_1().get(i + 2).getTitle_ko());
            } else {
                t02.setText(base.categoryConfig.getCategories_1().get(i + 2).getTitle());
            }
            x.image().bind(iv02, base.categoryConfig.getCategories_1().get(i + 2).getImage_url(), base.imageOptionsRNoCache);
            l02.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item(finalI + 2);
                }
            });
            if (i + 3 == base.categoryConfig.getCategories_1().size()) {
                l1.setVisibility(View.INVISIBLE);
                l03.setVisibility(View.INVISIBLE);
                l04.setVisibility(View.INVISIBLE);
                list_icon.add(v);
                break;
            }
            if (base.language.equals("ko")) {
                t03.setText(base.categoryConfig.getCategories_1().get(i + 3).getTitle_ko());
            } else {
                t03.setText(base.categoryConfig.getCategories_1().get(i + 3).getTitle());
            }
            x.image().bind(iv03, base.categoryConfig.getCategories_1().get(i + 3).getImage_url(), base.imageOptionsRNoCache);
            l03.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item(finalI + 3);
                }
            });
            if (i + 4 == base.categoryConfig.getCategories_1().size()) {
                l1.setVisibility(View.INVISIBLE);
                l04.setVisibility(View.INVISIBLE);
                list_icon.add(v);
                break;
            }
            if (base.language.equals("ko")) {
                t04.setText(base.categoryConfig.getCategories_1().get(i + 4).getTitle_ko());
            } else {
                t04.setText(base.categoryConfig.getCategories_1().get(i + 4).getTitle());
            }
            x.image().bind(iv04, base.categoryConfig.getCategories_1().get(i + 4).getImage_url(), base.imageOptionsRNoCache);
            l04.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item(finalI + 4);
                }
            });
            if (i + 5 == base.categoryConfig.getCategories_1().size()) {
                l1.setVisibility(View.INVISIBLE);
                list_icon.add(v);
                break;
            }
            if (base.language.equals("ko")) {
                t10.setText(base.categoryConfig.getCategories_1().get(i + 5).getTitle_ko());
            } else {
                t10.setText(base.categoryConfig.getCategories_1().get(i + 5).getTitle());
            }
            x.image().bind(iv10, base.categoryConfig.getCategories_1().get(i + 5).getImage_url(), base.imageOptionsRNoCache);
            l10.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item(finalI + 5);
                }
            });
            if (i + 6 == base.categoryConfig.getCategories_1().size()) {
                l11.setVisibility(View.INVISIBLE);
                l12.setVisibility(View.INVISIBLE);
                l13.setVisibility(View.INVISIBLE);
                l14.setVisibility(View.INVISIBLE);
                list_icon.add(v);
                break;
            }
            if (base.language.equals("ko")) {
                t11.setText(base.categoryConfig.getCategories_1().get(i + 6).getTitle_ko());
            } else {
                t11.setText(base.categoryConfig.getCategories_1().get(i + 6).getTitle());
            }
            x.image().bind(iv11, base.categoryConfig.getCategories_1().get(i + 6).getImage_url(), base.imageOptionsRNoCache);
            l11.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item(finalI + 6);
                }
            });
            if (i + 7 == base.categoryConfig.getCategories_1().size()) {
                l12.setVisibility(View.INVISIBLE);
                l13.setVisibility(View.INVISIBLE);
                l14.setVisibility(View.INVISIBLE);
                list_icon.add(v);
                break;
            }
            if (base.language.equals("ko")) {
                t12.setText(base.categoryConfig.getCategories_1().get(i + 7).getTitle_ko());
            } else {
                t12.setText(base.categoryConfig.getCategories_1().get(i + 7).getTitle());
            }
            x.image().bind(iv12, base.categoryConfig.getCategories_1().get(i + 7).getImage_url(), base.imageOptionsRNoCache);
            l12.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item(finalI + 7);
                }
            });
            if (i + 8 == base.categoryConfig.getCategories_1().size()) {
                l13.setVisibility(View.INVISIBLE);
                l14.setVisibility(View.INVISIBLE);
                list_icon.add(v);
                break;
            }
            if (base.language.equals("ko")) {
                t13.setText(base.categoryConfig.getCategories_1().get(i + 8).getTitle_ko());
            } else {
                t13.setText(base.categoryConfig.getCategories_1().get(i + 8).getTitle());
            }
            x.image().bind(iv13, base.categoryConfig.getCategories_1().get(i + 8).getImage_url(), base.imageOptionsRNoCache);
            l13.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item(finalI + 8);
                }
            });
            if (i + 9 == base.categoryConfig.getCategories_1().size()) {
                l14.setVisibility(View.INVISIBLE);
                list_icon.add(v);
                break;
            }
            if (base.language.equals("ko")) {
                t14.setText(base.categoryConfig.getCategories_1().get(i + 9).getTitle_ko());
            } else {
                t14.setText(base.categoryConfig.getCategories_1().get(i + 9).getTitle());
            }
            x.image().bind(iv14, base.categoryConfig.getCategories_1().get(i + 9).getImage_url(), base.imageOptionsRNoCache);
            l14.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item(finalI + 9);
                }
            });
            i = i + 10;
            list_icon.add(v);
        }
        // 添加PagerAdapter的子类
        CategoryGvPagerAdapter adapter = new CategoryGvPagerAdapter();
        gv_category.setAdapter(adapter);

        // initIcon runs again after every config load, so the old dots are removed before the new
        // ones are made.
        point_l.removeAllViews();
        //动态创建底部指示器并且设置他们的参数
        if (list_icon.size() > 1) {
            for (i = 0; i < list_icon.size(); i++) {
                Button bt = new Button(getActivity());
                // Each dot is a 10 dp square with 5 dp margins on every side, converted by
                // base.dip2px.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(base.dip2px(10), base.dip2px(10));
                layoutParams.setMargins(base.dip2px(5), base.dip2px(5), base.dip2px(5), base.dip2px(5));
                bt.setLayoutParams(layoutParams);
                bt.setBackgroundResource(R.drawable.point1);
                point_l.addView(bt);
            }

            // The first dot starts selected, matching page 0, which the pager shows after
            // setAdapter.
            mPreSelectedBt = (Button) point_l.getChildAt(0);
            mPreSelectedBt.setBackgroundResource(R.drawable.point2);

            //监听ViewPager的滑动状态，修改底部指示器的样式
            gv_category.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    //把前一个点设置回默认色,并修改当前点为选中色
                    if (mPreSelectedBt != null) {
                        mPreSelectedBt.setBackgroundResource(R.drawable.point1);
                    }
                    // point_l holds one dot per page in page order, so position picks the dot of
                    // the selected page.
                    Button currentBt = (Button) point_l.getChildAt(position);
                    currentBt.setBackgroundResource(R.drawable.point2);
                    mPreSelectedBt = currentBt;
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {
                }
            });
        }
    }

    /**
     * Stores the pinyin of the tapped categories_1 entry in main.classification, then switches
     * main.vp to page 1.
     */
    private void item(int finalI) {
        main.classification = base.categoryConfig.getCategories_1().get(finalI).getPinyin();
        main.vp.setCurrentItem(1);
    }

    /**
     * Opens NoticeActivity only when base.user is set; otherwise it shows the no_login toast.
     */
    @Event(R.id.index_message)
    private void message(View v) {
        if (base.user == null) {
            Toast.makeText(getActivity(), R.string.no_login, Toast.LENGTH_SHORT).show();
        } else {
            Intent i = new Intent(getActivity(), NoticeActivity.class);
            startActivity(i);
        }
    }

    /**
     * position indexes list directly, because lv's adapter is built on that same list.
     */
    @Event(value = R.id.index_lv, type = AdapterView.OnItemClickListener.class)
    private void onItemClickList(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), StoreActivity.class);
        intent.putExtra("data", list.get(position));
        startActivity(intent);
    }

    /**
     * The carousel holds a single page, so every click opens BannerActivity with the url of banner
     * entry 0.
     */
    @Event(value = R.id.banner1, type = BGABanner.OnItemClickListener.class)
    private void banner1(BGABanner banner, View view, Object model, int position) {
        Intent intent = new Intent(getActivity(), BannerActivity.class);
        intent.putExtra("url", this.banner.getBanners().get(0).getUrl());
        startActivity(intent);
    }

    /**
     * Opens BannerActivity with the url of banner entry 1, the image shown in banner2.
     */
    @Event(R.id.banner2)
    private void banner2(View v) {
        Intent intent = new Intent(getActivity(), BannerActivity.class);
        intent.putExtra("url", banner.getBanners().get(1).getUrl());
        startActivity(intent);
    }

    /**
     * Opens BannerActivity with the url of banner entry 2, the image shown in banner3.
     */
    @Event(R.id.banner3)
    private void banner3(View v) {
        Intent intent = new Intent(getActivity(), BannerActivity.class);
        intent.putExtra("url", banner.getBanners().get(2).getUrl());
        startActivity(intent);
    }

    /**
     * Asks AMap for a single low-power fix, skipped once base.isLocate is set. A successful fix
     * saves the coordinates. If its district maps to a key other than the current one and the city
     * matches R.string.qingdaoshi, a dialog offers to switch to that district.
     */
    private void initLocate() {
        if (!base.isLocate) {
            mLocationClient = new AMapLocationClient(getActivity().getApplicationContext());
            mLocationListener = new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation amapLocation) {
                    if (amapLocation != null) {
                        if (amapLocation.getErrorCode() == 0) {
                            base.latitude = amapLocation.getLatitude();
                            base.longitude = amapLocation.getLongitude();
                            // Stored as strings; init parses them back with Double.parseDouble.
                            sharedPreferences.edit().putString("latitude", base.latitude + "").putString("longitude", base.longitude + "").apply();

                            // position_cn maps the district name reported by AMap to a district
                            // key, the same kind of value base.location holds.
                            final String locationName = base.position_cn.get(amapLocation.getDistrict());
                            if (!base.location.equals(locationName)) {
                                // A fix in any other city returns here without offering a switch.
                                if (!amapLocation.getCity().equals(getString(R.string.qingdaoshi))) {
                                    return;
                                }
                                alert.setTitle(R.string.change_city);
                                alert.setMessage(String.format(getString(R.string.current_location), amapLocation.getDistrict()));
                                alert.setPositiveButton(getString(R.string.determine), new DialogInterface.OnClickListener() {
                                    @SuppressLint("NewApi")
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Confirming stores the new key and selects its spinner
                                        // row; when the row changes, onItemSelected saves the key
                                        // again and calls refresh(0).
                                        base.location = locationName;

                                        sharedPreferences.edit().putString("location", base.location).apply();
                                        if (base.language.equals("zh")) {
                                            for (int i = 0; i < base.position_cn_list.size(); i++) {
                                                String name = base.position_cn_r.get(base.location);
                                                if (name.equals(base.position_cn_list.get(i))) {
                                                    sp_location.setSelection(i);
                                                    break;
                                                }
                                            }
                                        } else {
                                            for (int i = 0; i < base.position_ko_list.size(); i++) {
                                                String name = base.position_ko_r.get(base.location);
                                                if (name.equals(base.position_ko_list.get(i))) {
                                                    sp_location.setSelection(i);
                                                    break;
                                                }
                                            }
                                        }
                                        // Cleared so that onCache in the next deals request
                                        // returns false.
                                        base.isIndexLoading = false;
                                    }
                                });
                                alert.setNegativeButton(R.string.cancel, null);
                                // Set here, before the dialog is shown, so later initLocate calls
                                // on the same base skip location entirely.
                                base.isLocate = true;
                                // While the tab is hidden, the dialog is prepared but not shown.
                                if (visibleToUser) {
                                    alert.show();
                                }
                            }
                        } else {
                            //定位失败
                            Log.e("AmapError", "location Error, ErrCode:"
                                    + amapLocation.getErrorCode() + ", errInfo:"
                                    + amapLocation.getErrorInfo());
                        }
                        // Reached after both success and error; the one-shot client is stopped and
                        // released here.
                        mLocationClient.stopLocation();
                        mLocationClient.onDestroy();
                    }
                }
            };

            mLocationClient.setLocationListener(mLocationListener);
            //初始化定位参数
            mLocationOption = new AMapLocationClientOption();
            //设置定位模式为低功耗模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
            //设置返回地址信息
            mLocationOption.setNeedAddress(true);
            //设置只定位一次
            mLocationOption.setOnceLocation(true);
            //设置强制刷新WIFI
            mLocationOption.setWifiActiveScan(true);
            //不允许模拟位置
            mLocationOption.setMockEnable(false);
            //给定位客户端对象设置定位参数
            mLocationClient.setLocationOption(mLocationOption);
            //启动定位
            mLocationClient.startLocation();
        }
    }

    /**
     * type 0 reloads every section and restarts the deals at page 1; type 1 asks for the next page
     * of ten deals. Calls made while is_loading is set are dropped.
     */
    private void refresh(int type) {
        if (!is_loading) {
            is_loading = true;
            // Paging stops once the list holds total_count deals. For example, with total_count 20
            // and 20 deals loaded over two pages, a footer pull ends the pull and shows
            // no_more_the without sending a request.
            if (type == 1 && total_count != 0 && total_count <= list.size()) {
                mRefreshLayout.onRefreshComplete();
                Toast.makeText(getActivity(), getString(R.string.no_more_the), Toast.LENGTH_SHORT).show();
                is_loading = false;
            } else {
                // loadCategoryView and loadNewsView read base.categoryConfig as it stands now. The
                // config request started just before them updates it only when its response
                // arrives, so a config must already be loaded here.
                if (type == 0) {
                    list.clear();
                    loadCategoryConfig();
                    loadBanner();
                    loadCategoryView();
                    loadNewsView();
                    loadVideo();
                }
                if (type == 1) {
                    page++;
                } else {
                    page = 1;
                    list.clear();
                    // The list shows the clearing at once. A saved district selects its spinner
                    // row, which reloads, before the adapter is made.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                // Sends the current district key; user_id is added only for a logged-in user.
                RequestParams params = new RequestParams("https://api.service.example:6628/app/v3/deals.php");
                params.addQueryStringParameter("page", page + "");
                params.addQueryStringParameter("district", base.location);
                params.addQueryStringParameter("limit", "10");
                if (base.user != null) {
                    params.addQueryStringParameter("user_id", base.user.getUser().getUser_id());
                }
                Http.get(params, base, new HttpCacheListener() {
                    String result = null;

                    @Override
                    public boolean onCache(String result) {
                        boolean b = base.isIndexLoading;
                        base.isIndexLoading = false;
                        if (b) {
                            this.result = result;
                        }
                        return b;
                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onFinished() {
                        mRefreshLayout.onRefreshComplete();
                        is_loading = false;
                        if (type == 0) {
                            sv.scrollTo(10, 0);
                        }
                    }

                    @Override
                    public void onSuccess(String result) {
                        Gson gson = new Gson();
                        // A null result falls back to the string kept by onCache.
                        Business business = gson.fromJson(result == null ? this.result : result, Business.class);
                        if (business.getDeals() != null) {
                            // Deals are appended; refresh(0) cleared the list before the request,
                            // so a full load replaces the contents and a page load extends them.
                            list.addAll(business.getDeals());
                        }
                        // Each reply overwrites total_count, which feeds the end-of-list check at
                        // the top of refresh.
                        total_count = business.getTotal_count();
                        adapter.notifyDataSetChanged();
                        if (!is_shuaxin) {
                            if (is_dingwei) {
                                alert.show();
                            }
                        }
                        is_shuaxin = true;
                    }
                });
            }
        }
    }

    /**
     * Opens Search with the current district key under "location".
     */
    @Event(R.id.index_search)
    private void search(View v) {
        Intent i = new Intent(getActivity(), Search.class);
        i.putExtra("location", base.location);
        startActivity(i);
    }
}
