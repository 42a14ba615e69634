/*
 * Shows a web page in a ProgressWebView with a back control. onCreate runs init, which hides the
 * _title view when base.getSdk() is below 19, enables JavaScript and zoom, picks a cache mode from
 * the current connectivity, and loads the about page with the language string resource as a query
 * parameter. Both the action-bar back button and the hardware back key destroy the web view, then
 * finish the activity.
 */
package com.syneria.qingyou;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;

import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.view.ProgressWebView;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_about)
public class AboutActivity extends BaseActivity {

    @ViewInject(R.id.web)
    private ProgressWebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        if (base.getSdk() < 19) {
            findViewById(R.id._title).setVisibility(View.GONE);
        }

        //蜜汁缓存
        WebSettings webSettings = web.getSettings();
        webSettings.setJavaScriptEnabled(true); // 设置WebView支持JavaScript
        webSettings.setSupportZoom(true); // 设置出现缩放工具
        // Online, the page is always fetched fresh; offline, a cached copy is used if one exists,
        // else the network is tried.
        if (isNetworkConnected()) // 判断网络是否可用，设置缓存模式
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        else
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        //网络
        web.loadUrl("http://app.example/app/about.php?language=" + getString(R.string.language));
    }

    //判断网络是否可用
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, so the null check must come
        // first.
        return ni != null && ni.isConnectedOrConnecting();
    }

    @Event(R.id.activity_about_actionBar_left)
    private void back(View view) {
        web.destroy();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //如果是返回键,退出页面
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Other keys fall through to return false, so they are reported as not handled.
            web.destroy();
            finish();
            return true;
        }
        return false;
    }
}
