package com.syneria.qingyou.base;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.ImageView;

import com.syneria.qingyou.BuildConfig;
import com.syneria.qingyou.R;
import com.syneria.qingyou.bean.CategoryConfig;
import com.syneria.qingyou.bean.User;
import com.tencent.android.tpush.XGPushConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.util.FileUtil;
import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * The application: initialises xUtils and holds the state every screen shares (language, the
 * signed-in user, the category config, the chosen district and the user's position), the image
 * options and the district and sort lists.
 */
public class Base extends Application {
    public static boolean DEBUG = BuildConfig.DEBUG;
    /**
     * The cache folder xUtils keeps its image caches in (xUtils_img, xUtils_img_thumb).
     */
    public static String CACHEPATH;
    /**
     * The one preferences file all screens share.
     */
    public static final String PREFERENCES = "qingyou";

    public String language;
    public User user;
    public CategoryConfig categoryConfig;
    /**
     * District key, e.g. "quancheng" (the whole city).
     */
    public String location;
    public double latitude;
    public double longitude;
    /**
     * Merchant mode.
     */
    public boolean mode;
    public boolean isIndexLoading;
    public boolean isLocate;

    public ImageOptions imageOptions;
    public ImageOptions imageOptionsNoCache;
    public ImageOptions imageOptionsR;
    public ImageOptions imageOptionsRNoCache;

    public Map<String, String> classification_cn;
    public Map<String, String> classification_cn_r;
    public Map<String, String> classification_ko;
    public Map<String, String> classification_ko_r;

    /**
     * District display name to key; the Chinese names are the ones AMap reports.
     */
    public Map<String, String> position_cn = new HashMap<>();
    public Map<String, String> position_ko = new HashMap<>();
    public Map<String, String> position_cn_r = new HashMap<>();
    public Map<String, String> position_ko_r = new HashMap<>();
    public List<String> position_cn_list = Arrays.asList("全城", "城阳区", "市南区", "市北区", "崂山区", "李沧区",
            "黄岛区", "即墨区", "胶州市", "平度市", "莱西市");
    public List<String> position_ko_list = Arrays.asList("전체", "청양구", "스난구", "스베이구", "라오산구", "리창구",
            "황다오구", "지모구", "자오저우시", "핑두시", "라이시시");
    private static final String[] POSITION_KEYS = {"quancheng", "chengyang", "shinan", "shibei", "laoshan",
            "licang", "huangdao", "jimo", "jiaozhou", "pingdu", "laixi"};

    /**
     * Sort label to the sort code sent to the server; a label's index in the list is its code.
     */
    public Map<String, Integer> sort_cn = new HashMap<>();
    public Map<String, Integer> sort_ko = new HashMap<>();
    public List<String> sort_cn_list = Arrays.asList("距离最近", "默认排序", "人气最高", "评分最高");
    public List<String> sort_ko_list = Arrays.asList("가까운 순", "기본 정렬", "인기 순", "평점 순");

    @Override
    public void onCreate() {
        super.onCreate();
        x.Ext.init(this);
        x.Ext.setDebug(DEBUG);
        CACHEPATH = FileUtil.getCacheDir("xUtils_img").getParent();
        for (int i = 0; i < POSITION_KEYS.length; i++) {
            position_cn.put(position_cn_list.get(i), POSITION_KEYS[i]);
            position_cn_r.put(POSITION_KEYS[i], position_cn_list.get(i));
            position_ko.put(position_ko_list.get(i), POSITION_KEYS[i]);
            position_ko_r.put(POSITION_KEYS[i], position_ko_list.get(i));
        }
        for (int i = 0; i < sort_cn_list.size(); i++) {
            sort_cn.put(sort_cn_list.get(i), i);
            sort_ko.put(sort_ko_list.get(i), i);
        }
        imageOptions = imageOptions(false, true);
        imageOptionsNoCache = imageOptions(false, false);
        imageOptionsR = imageOptions(true, true);
        imageOptionsRNoCache = imageOptions(true, false);
    }

    private ImageOptions imageOptions(boolean circular, boolean memCache) {
        return new ImageOptions.Builder()
                .setCircular(circular)
                .setUseMemCache(memCache)
                .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
                .setLoadingDrawableId(R.drawable.loading2x)
                .setFailureDrawableId(R.drawable.loading2x)
                .build();
    }

    public int getSdk() {
        return Build.VERSION.SDK_INT;
    }

    public String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return BuildConfig.VERSION_NAME;
        }
    }

    /**
     * The push registration id.
     */
    public String getToken() {
        return XGPushConfig.getToken(this);
    }

    public int dip2px(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
