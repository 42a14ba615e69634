/*
 * Shows the five main tabs in a pager, but only after a category config has been loaded.
 * loadConfig fetches the config from the server and caches the raw JSON in preferences on success.
 * On error it falls back to the cached copy, or to the bundled asset when nothing is cached.
 * onFinished then dismisses the dialog and calls initMap. initMap builds four lookup maps on the
 * shared base between Chinese or Korean titles and pinyin keys, then calls init, which creates the
 * fragments, requests permissions and wires the pager. Tab clicks and page changes highlight the
 * chosen tab, and a second back press within one second saves the location and exits.
 */
package com.syneria.qingyou;

import android.Manifest;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.syneria.qingyou.base.BaseFragmentActivity;
import com.syneria.qingyou.base.BaseFrament;
import com.syneria.qingyou.bean.CategoryConfig;
import com.syneria.qingyou.fragment.BusinessFragment;
import com.syneria.qingyou.fragment.IndexFragment;
import com.syneria.qingyou.fragment.MeFragment;
import com.syneria.qingyou.fragment.NewsFragment;
import com.syneria.qingyou.fragment.VideoFragment;
import com.syneria.qingyou.view.MyViewPager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.main)
public class Main extends BaseFragmentActivity {

    /**
     * These fragments are created in init, and Adapte.getItem creates any that is still null.
     */
    private IndexFragment indexFragment;//首页fragment
    private BusinessFragment businessFragment;//商城的fragment
    private NewsFragment newsFragment;//新闻
    private MeFragment meFragment;//我的fragment
    private VideoFragment videoFragment;//视频

    @ViewInject(R.id._title)
    private LinearLayout _title;

    @ViewInject(R.id.main_iv_index)
    private ImageView iv_index;
    @ViewInject(R.id.main_iv_business)
    private ImageView iv_business;
    @ViewInject(R.id.main_iv_news)
    private ImageView iv_news;
    @ViewInject(R.id.main_iv_me)
    private ImageView iv_me;
    @ViewInject(R.id.main_iv_video)
    private ImageView iv_video;

    @ViewInject(R.id.main_tv_index)
    private TextView tv_index;
    @ViewInject(R.id.main_tv_business)
    private TextView tv_business;
    @ViewInject(R.id.main_tv_news)
    private TextView tv_news;
    @ViewInject(R.id.main_tv_me)
    private TextView tv_me;
    @ViewInject(R.id.main_tv_video)
    private TextView tv_video;

    @ViewInject(R.id.pager)
    public MyViewPager vp;

    /**
     * Used as the pager's page count and as its offscreen limit.
     */
    static final int NUM_ITEMS = 5;

    /**
     * 第一个页面的分类
     */
    public String classification = "meishi";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadConfig();
    }

    private void loadConfig() {
        if (base.getSdk() < 19) {
            _title.setVisibility(View.GONE);
        }
        vp.setScrollble(false);
        // Shown for the whole config request and dismissed in onFinished.
        alert.show();
        RequestParams params = new RequestParams("https://api.server.example:6628/app/v3/category.php");
        params.addQueryStringParameter("language", base.language);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Only a config that reads is kept; xUtils hands a failure here on to onError
                base.categoryConfig = new Gson().fromJson(result, CategoryConfig.class);
                // Gson returns null for an empty body, so an empty response also ends up in this
                // throw.
                if (base.categoryConfig == null || base.categoryConfig.getCategories_1() == null) {
                    throw new JsonParseException("no categories");
                }
                // Only JSON that passed the check above is cached, so the onError fallback reuses
                // a config that parsed before.
                sharedPreferences.edit().putString("category_config", result).apply();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // 无缓存时使用assets中的默认配置
                if (sharedPreferences.getString("category_config", "").length() == 0) {
                    // Reads the bundled default one byte at a time into this buffer; toString
                    // decodes it with the platform default charset.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    try {
                        InputStream in = getResources().getAssets().open("category_config.json");
                        int i;
                        while ((i = in.read()) != -1) {
                            baos.write(i);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The default is cached, so later failures skip the asset and read preferences
                    // directly.
                    sharedPreferences.edit().putString("category_config", baos.toString()).apply();
                }
                // On every error path the config comes from preferences: either the copy from an
                // earlier good load or the asset default just stored.
                base.categoryConfig = new Gson().fromJson(sharedPreferences.getString("category_config", ""), CategoryConfig.class);
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // onFinished follows both success and error, so initMap runs whichever source
                // supplied the config.
                alert.dismiss();
                initMap();
            }
        });
    }

    private void initMap() {
        // All four maps are rebuilt from scratch. The plain maps go from title to pinyin for each
        // language, and the _r maps go from pinyin back to title; a repeated key keeps the last
        // bean's value.
        base.classification_cn = new HashMap<>();
        base.classification_cn_r = new HashMap<>();
        base.classification_ko = new HashMap<>();
        base.classification_ko_r = new HashMap<>();
        for (CategoryConfig.Categories1Bean bean : base.categoryConfig.getCategories_1()) {
            base.classification_cn.put(bean.getTitle(), bean.getPinyin());
            base.classification_cn_r.put(bean.getPinyin(), bean.getTitle());
            base.classification_ko.put(bean.getTitle_ko(), bean.getPinyin());
            base.classification_ko_r.put(bean.getPinyin(), bean.getTitle_ko());
        }

        // init is reached only through this path, so the pager is built after the config and maps
        // exist.
        init();
    }

    private void init() {
        indexFragment = new IndexFragment();
        businessFragment = new BusinessFragment();
        meFragment = new MeFragment();
        newsFragment = new NewsFragment();
        videoFragment = new VideoFragment();

        // The dialog's result arrives with request code 100; nothing shown here waits for it
        // before the pager is set up.
        String[] mPermissionList = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_LOGS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.SET_DEBUG_APP, Manifest.permission.SYSTEM_ALERT_WINDOW,
                Manifest.permission.GET_ACCOUNTS};
        //申请运行时权限
        ActivityCompat.requestPermissions(this, mPermissionList, 100);
        Adapte adapte = new Adapte(getSupportFragmentManager());
        vp.setAdapter(adapte);
        // A limit of five keeps all pages alive once they are created, since at most four
        // neighbours of any page exist.
        vp.setOffscreenPageLimit(NUM_ITEMS);
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each case first resets every tab to grey through initColor, then highlights one.
                // Page order is home 0, shop 1, news 2, video 3, me 4; the click handlers below
                // follow this order.
                switch (position) {
                    case 0:
                        initColor();
                        iv_index.setImageResource(R.drawable.tabbar_home_selected2x);
                        tv_index.setTextColor(Color.parseColor("#3a88c8"));
                        base.isIndexLoading = true;
                        break;
                    case 1:
                        initColor();
                        iv_business.setImageResource(R.drawable.tabbar_shop_selected2x);
                        tv_business.setTextColor(Color.parseColor("#3a88c8"));
                        base.isIndexLoading = true;
                        break;
                    case 2:
                        initColor();
                        iv_news.setImageResource(R.drawable.news_selected2x);
                        tv_news.setTextColor(Color.parseColor("#3a88c8"));
                        base.isIndexLoading = true;
                        break;
                    case 3:
                        initColor();
                        iv_video.setImageResource(R.drawable.video_selected2x);
                        tv_video.setTextColor(Color.parseColor("#3a88c8"));
                        base.isIndexLoading = true;
                        break;
                    case 4:
                        initColor();
                        iv_me.setImageResource(R.drawable.me_selected2x);
                        tv_me.setTextColor(Color.parseColor("#3a88c8"));
                        base.isIndexLoading = true;
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // An intent extra "a" set to true opens the "me" page, index 4, at start.
        if (getIntent().getBooleanExtra("a", false)) {
            vp.setCurrentItem(4);
        }
    }

    @Event(R.id.main_ll_index)
    private void goto1(View v) {
        // The flag is set before switching; onPageSelected and getItem set it again.
        base.isIndexLoading = true;
        vp.setCurrentItem(0);
    }

    @Event(R.id.main_ll_business)
    private void goto2(View v) {
        base.isIndexLoading = true;
        vp.setCurrentItem(1);
    }

    @Event(R.id.main_ll_news)
    private void goto3(View v) {
        base.isIndexLoading = true;
        vp.setCurrentItem(2);
    }

    @Event(R.id.main_ll_video)
    private void goto4(View v) {
        base.isIndexLoading = true;
        vp.setCurrentItem(3);
    }

    @Event(R.id.main_ll_me)
    private void goto5(View v) {
        base.isIndexLoading = true;
        vp.setCurrentItem(4);
    }

    private void initColor() {
        iv_index.setImageResource(R.drawable.tabbar_home_unselected2x);
        iv_business.setImageResource(R.drawable.tabbar_shop_unselected2x);
        iv_me.setImageResource(R.drawable.me_unselected2x);
        iv_news.setImageResource(R.drawable.news_unselected2x);
        iv_video.setImageResource(R.drawable.video_unselected2x);

        tv_index.setTextColor(Color.parseColor("#898988"));
        tv_business.setTextColor(Color.parseColor("#898988"));
        tv_me.setTextColor(Color.parseColor("#898988"));
        tv_news.setTextColor(Color.parseColor("#898988"));
        tv_video.setTextColor(Color.parseColor("#898988"));
    }

    /**
     * Static, so the flag is shared by every instance of this activity; the timer below clears it
     * after 1000 ms.
     */
    private static boolean isExit = false;

    /**
     * @param keyCode 按键
     * @param event   事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press arms the flag, shows the hint and starts a one-second timer. A
        // second press inside that window saves base.location and finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isExit) {
                isExit = true;
                Toast.makeText(Main.this, getString(R.string.press_again_to_quit), Toast.LENGTH_SHORT).show();
                Timer tExit = new Timer();
                tExit.schedule(new TimerTask() {
                    public void run() {
                        // Runs on the Timer's own thread, not the UI thread.
                        isExit = false; // 取消退出
                    }
                }, 1000);
            } else {
                sharedPreferences.edit().putString("location", base.location).apply();
                finish();
            }
        }
        return false;
    }

    /**
     * Hands the pager the fragment fields, creating any that is null, so the pager and this
     * activity share the same instances.
     */
    private class Adapte extends FragmentStatePagerAdapter {
        public Adapte(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Set on every call, including when the pager rebuilds a page it had released.
            base.isIndexLoading = true;
            BaseFrament frament = null;
            switch (position) {
                case 0:
                    if (indexFragment == null) {
                        indexFragment = new IndexFragment();
                    }
                    frament = indexFragment;
                    break;
                case 1:
                    if (businessFragment == null) {
                        businessFragment = new BusinessFragment();
                    }
                    frament = businessFragment;
                    break;
                case 2:
                    if (newsFragment == null) {
                        newsFragment = new NewsFragment();
                    }
                    frament = newsFragment;
                    break;
                case 3:
                    if (videoFragment == null) {
                        videoFragment = new VideoFragment();
                    }
                    frament = videoFragment;
                    break;
                case 4:
                    if (meFragment == null) {
                        meFragment = new MeFragment();
                    }
                    frament = meFragment;
                    break;
            }
            // A position outside 0 to 4 returns null; getCount keeps the pager within that range.
            return frament;
        }

        @Override
        public int getCount() {
            // Fixed at NUM_ITEMS, matching the five cases in getItem.
            return NUM_ITEMS;
        }
    }
}
