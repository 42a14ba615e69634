package com.syneria.qingyou.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.syneria.qingyou.R;

import dmax.dialog.SpotsDialog;

import org.xutils.x;

/**
 * Base of the app's screens: the application, the shared preferences, a loading dialog, and the
 * xUtils injection of the layout, views and events.
 */
public class BaseActivity extends Activity {
    protected Base base;
    protected SharedPreferences sharedPreferences;
    protected AlertDialog alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        base = (Base) getApplication();
        sharedPreferences = getSharedPreferences(Base.PREFERENCES, MODE_PRIVATE);
        alert = new SpotsDialog(this, getString(R.string.loading));
        x.view().inject(this);
    }
}
