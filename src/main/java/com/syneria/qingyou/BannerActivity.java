/*
 * Shows the page named by the "url" intent extra in a ProgressWebView. init hides the _title bar
 * when base.getSdk() is below 19, enables JavaScript and zoom, picks a cache mode from
 * connectivity and loads the URL. Both the action-bar back button and the hardware back key
 * destroy the web view, then finish the activity.
 */
package com.syneria.qingyou;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.view.ProgressWebView;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_banner)
public class BannerActivity extends BaseActivity {

    @ViewInject(R.id.web)
    private ProgressWebView web;

    @ViewInject(R.id._title)
    private LinearLayout _title;

    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        if (base.getSdk() < 19) _title.setVisibility(View.GONE);

        url = getIntent().getStringExtra("url");

        WebSettings webSettings = web.getSettings();
        webSettings.setJavaScriptEnabled(true); // 设置WebView支持JavaScript
        webSettings.setSupportZoom(true); // 设置出现缩放工具

        //蜜汁缓存
        if (isNetworkConnected()) // 判断网络是否可用，设置缓存模式
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        else
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        web.loadUrl(url);
    }

    //判断网络是否可用
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // A null active network means offline, so the null check must precede
        // isConnectedOrConnecting.
        return ni != null && ni.isConnectedOrConnecting();
    }

    @Event(R.id.activity_banner_actionBar_left)
    private void back(View view) {
        web.destroy();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //如果是返回键,退出页面
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Other keys return false and are reported as not handled.
            web.destroy();
            finish();
            return true;
        }
        return false;
    }
}
