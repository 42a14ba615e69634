/*
 * Base for the screens that hold support-library fragments. onCreate sets up the application, the
 * shared preferences and the loading dialog, and injects the layout, views and events. It then
 * calls setStatusBar(), which does nothing here.
 */
package com.syneria.qingyou.base;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.syneria.qingyou.R;

import dmax.dialog.SpotsDialog;

import org.xutils.x;

/**
 * Base of the screens that hold fragments; as BaseActivity, and setStatusBar() once the content
 * view is there.
 */
public class BaseFragmentActivity extends FragmentActivity {
    protected Base base;
    protected SharedPreferences sharedPreferences;
    protected AlertDialog alert;
    protected boolean isFullScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        base = (Base) getApplication();
        sharedPreferences = getSharedPreferences(Base.PREFERENCES, MODE_PRIVATE);
        alert = new SpotsDialog(this, getString(R.string.loading));
        x.view().inject(this);
        // Called after injection, so an override can already use the injected views.
        setStatusBar();
    }

    protected void setStatusBar() {
    }
}
