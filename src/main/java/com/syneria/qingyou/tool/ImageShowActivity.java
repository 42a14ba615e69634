/*
 * Shows a swipeable gallery of images given by URL in the intent, with a page counter and an
 * optional caption for each image. init reads the extras "urls", "infos" and "sign" (the starting
 * index), creates one ImageView per URL up front and starts each one loading through the xUtils
 * image loader. The adapter adds and removes these prebuilt views. current, the zero-based page
 * index, is updated by the page listener and by the previous and next buttons, and the counter and
 * caption follow page selection.
 */
package com.syneria.qingyou.tool;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syneria.qingyou.R;
import com.syneria.qingyou.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_image_show)
public class ImageShowActivity extends BaseActivity {

    @ViewInject(R.id.image)
    private ViewPager image;

    @ViewInject(R.id.num)
    private TextView num;

    @ViewInject(R.id.info)
    private TextView info;
    /**
     * urls fixes the page count, and list holds the view for each page at the same index.
     */
    private List<String> urls;
    private List<String> infos;
    private List<View> list;
    private int current = 0;
    // 设置加载图片的ImageOptions
    private ImageOptions imageOptions = new ImageOptions.Builder()
            .setSize(0, 0) //图片大小
            .setPlaceholderScaleType(ImageView.ScaleType.FIT_CENTER) // 占位图的ScaleType
            .setImageScaleType(ImageView.ScaleType.FIT_CENTER)
            .setFailureDrawableId(R.drawable.loading_500) // 加载失败时显示的图片
            .setLoadingDrawableId(R.drawable.loading_500)
            .setUseMemCache(true) // 设置成使用内存缓存
            .setIgnoreGif(false) // 不忽略gif图片
            .setAutoRotate(false)
            .build(); // 生成新的ImageOptions对象

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        list = new ArrayList<>();
        urls = getIntent().getStringArrayListExtra("urls");
        infos = getIntent().getStringArrayListExtra("infos");
        // Taken as the zero-based starting page; defaults to 0 when absent.
        current = getIntent().getIntExtra("sign", 0);

        // Precondition: the urls extra must be present, since the loop below iterates over it.
        if (urls == null) {
            new NullPointerException().printStackTrace();
        }
        for (String url : urls) {
            ImageView photoView = new ImageView(this);
            // Loading starts here for every page at once, not when a page comes into view.
            x.image().bind(photoView, url, imageOptions);
            list.add(photoView);
        }
        Adapter adapter = new Adapter();
        image.setAdapter(adapter);
        image.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                current = position;
                // The counter is one-based: page index 2 of 5 shows "3/5".
                num.setText((current + 1) + "/" + urls.size());
                // If given, infos must have an entry for each page index reached; a null entry
                // leaves the previous caption on screen.
                if (infos != null && infos.get(current) != null) {
                    info.setText(infos.get(current));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The counter and caption for the starting page are also set directly below.
        image.setCurrentItem(current);
        num.setText((current + 1) + "/" + urls.size());
        if (infos != null && infos.get(current) != null) {
            info.setText(infos.get(current));
        }
    }

    @Event(R.id.close)
    private void close(View v) {
        finish();
    }

    @Event(R.id.previous)
    private void previous(View v) {
        // Stays at the first page; onPageSelected also keeps current in sync.
        if (current != 0) {
            image.setCurrentItem(--current);
        }
    }

    @Event(R.id.next)
    private void next(View v) {
        // Stops at the last page.
        if (current != urls.size() - 1) {
            image.setCurrentItem(++current);
        }
    }

    private class Adapter extends PagerAdapter {

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The identity check works because instantiateItem returns the page view itself as the
            // key.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(list.get(position));
            return list.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; it stays in list and is added back when the page is
            // instantiated again.
            container.removeView(list.get(position));
        }
    }
}
