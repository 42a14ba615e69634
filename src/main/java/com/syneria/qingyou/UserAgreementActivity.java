/*
 * Shows the user agreement page in a ProgressWebView and asks for the Korean version when
 * base.language is "ko"; the back handler closes the screen.
 */
package com.syneria.qingyou;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;

import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.view.ProgressWebView;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_user_agreement)
public class UserAgreementActivity extends BaseActivity {

    @ViewInject(R.id.wv)
    private ProgressWebView wv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }
    private void init() {
        if (base.getSdk() < Build.VERSION_CODES.KITKAT) {
            findViewById(R.id._title).setVisibility(View.GONE);
        }

        // A cached copy is used whenever one exists, even a stale one, and the network is used
        // only otherwise.
        wv.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        if (base.language.equals("ko")) {
            wv.loadUrl("https://json.service.example:6628/protocal.php?language=ko");
        } else {
            wv.loadUrl("https://json.service.example:6628/protocal.php");
        }
    }

    /**
     * Two views, given by raw resource ids, both close the screen.
     */
    @Event({2131493028, 2131493045})
    private void back(View v) {
        finish();
    }

}
