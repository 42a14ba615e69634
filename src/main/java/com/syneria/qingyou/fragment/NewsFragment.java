/*
 * Shows news categories as scrollable tabs over a pager, with one NewsItemFragment per entry of
 * base.categoryConfig's third category list. Setup runs only when the fragment becomes visible
 * after its view exists; it builds the tab titles, using the Korean titles when the language is
 * "ko", and the pager adapter. The static pinyin field tracks the selected category, set to the
 * first at setup and updated on each page selection. Child pages call setScroll to turn pager
 * swiping on or off.
 */
package com.syneria.qingyou.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.syneria.qingyou.R;
import com.syneria.qingyou.base.BaseFrament;
import com.syneria.qingyou.view.MyViewPager;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_news)
public class NewsFragment extends BaseFrament implements NewsItemFragment.SetScroll {

    @ViewInject(R.id.tabs)
    private TabLayout tab;

    @ViewInject(R.id.viewpager)
    public MyViewPager vp;
    private List<String> mTitleList;

    /**
     * Static, so it is shared by all instances and readable without a reference; it holds the
     * pinyin of the current page.
     */
    public static String pinyin = "";

    /**
     * Page fragment cache sized to the category count and filled lazily by getItem.
     */
    private NewsItemFragment[] fragments;

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("新闻页面");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("新闻页面");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Keeps init from running before the injected views exist, since the visibility hint can
     * arrive before onViewCreated.
     */
    private boolean onViewCreated = false;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewCreated = true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each call that makes the fragment visible after view creation runs init again, creating
        // a fresh fragments array and adapter.
        if (isVisibleToUser && onViewCreated) {
            init();
        }
    }

    private void init() {
        mTitleList = new ArrayList<>();
        // Needs at least one category, because get(0) throws on an empty list.
        pinyin = base.categoryConfig.getCategories_3().get(0).getPinyin();
        fragments = new NewsItemFragment[base.categoryConfig.getCategories_3().size()];
        initView();
    }

    private void initView() {
        mTitleList.clear();
        tab.setTabMode(TabLayout.MODE_SCROLLABLE);
        tab.setSelectedTabIndicatorColor(0xFF0690E9);
        tab.setTabTextColors(0xFF000000, 0xFF0690E9);
        tab.setSelectedTabIndicatorHeight(base.dip2px(3));
        for (int i = 0; i < base.categoryConfig.getCategories_3().size(); i++) {
            // Korean titles are used only when the language is exactly "ko"; other languages use
            // the default title.
            if (base.language.equals("ko"))
                mTitleList.add(base.categoryConfig.getCategories_3().get(i).getTitle_ko());
            else
                mTitleList.add(base.categoryConfig.getCategories_3().get(i).getTitle());
            tab.addTab(tab.newTab().setText(mTitleList.get(i)));
        }
        MyPagerAdapter mAdapter = new MyPagerAdapter(getChildFragmentManager());
        vp.setAdapter(mAdapter);
        // Binding the pager makes the tab strip follow the adapter's page titles, which come from
        // mTitleList.
        tab.setupWithViewPager(vp);
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                pinyin = base.categoryConfig.getCategories_3().get(position).getPinyin();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Keeps one page on each side of the current page alive.
        vp.setOffscreenPageLimit(1);
    }

    @Override
    public void setScroll(boolean isScroll) {
        // Called by child pages through the SetScroll interface to lock or unlock swiping.
        vp.setScrollble(isScroll);
    }

    class MyPagerAdapter extends FragmentPagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page fragment is built once per fragments array and receives its category
            // pinyin as the "category" argument.
            if (fragments[position] == null) {
                fragments[position] = new NewsItemFragment(NewsFragment.this);
                Bundle args = new Bundle();
                args.putString("category", base.categoryConfig.getCategories_3().get(position).getPinyin());
                fragments[position].setArguments(args);
            }
            return fragments[position];
        }

        @Override
        public int getCount() {
            return base.categoryConfig.getCategories_3().size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitleList.get(position);
        }
    }
}
