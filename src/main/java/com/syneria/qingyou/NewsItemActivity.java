/*
 * Shows one news item in a web view. The item is taken from the intent and its title is shown.
 * JavaScript and zoom are turned on, and the cache mode is chosen by whether a network is present.
 * Both the on-screen back button and the hardware back key destroy the web view and finish the
 * activity.
 */
package com.syneria.qingyou;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.bean.News;
import com.syneria.qingyou.view.ProgressWebView;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(value = R.layout.activity_news_item)
public class NewsItemActivity extends BaseActivity {
    @ViewInject(R.id._title)
    private LinearLayout _title;
    @ViewInject(R.id.title)
    private TextView title;

    @ViewInject(R.id.web)
    private ProgressWebView web;
    private News.NewsBean bean;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        // The custom title bar is hidden when base.getSdk() reports a level below 19.
        if (base.getSdk() < 19){
            _title.setVisibility(View.GONE);
        }
        // Despite the "url" key, the extra is the whole parcelable bean, giving both title and
        // URL.
        bean = getIntent().getParcelableExtra("url");
        title.setText(bean.getTitle());
        WebSettings webSettings = web.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        // Online, pages always come from the network; offline, cached copies are used when
        // present, even if stale.
        if (isNetworkConnected()) {
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        web.loadUrl(bean.getUrl());
    }
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // A null NetworkInfo means no active network, which counts as offline.
        return ni != null && ni.isConnectedOrConnecting();
    }
    @Event(R.id.back)
    private void back(View view){
        web.destroy();
        finish();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled here; every other key returns false without being passed to
        // the superclass.
        boolean flag =false;
        if (keyCode == KeyEvent.KEYCODE_BACK){
            web.destroy();
            finish();
            flag = true;
        }
        return flag;
    }


}
