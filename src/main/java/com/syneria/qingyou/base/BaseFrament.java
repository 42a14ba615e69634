/*
 * Base for the app's fragments. onAttach takes the application, preferences and loading dialog
 * from the attaching context. onCreateView builds the view from the fragment's annotated layout.
 * Because onAttach runs before onCreateView, base is set before any view code runs.
 */
package com.syneria.qingyou.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syneria.qingyou.R;

import dmax.dialog.SpotsDialog;

import org.xutils.x;

/**
 * Base of the app's fragments: as BaseActivity, with the view injected from the fragment's
 * layout.
 */
public class BaseFrament extends Fragment {
    protected Base base;
    protected SharedPreferences sharedPreferences;
    protected AlertDialog alert;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The application object must be a Base, or this cast fails.
        base = (Base) context.getApplicationContext();
        sharedPreferences = context.getSharedPreferences(Base.PREFERENCES, Context.MODE_PRIVATE);
        alert = new SpotsDialog(context, context.getString(R.string.loading));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // xUtils inflates the layout named by the fragment's @ContentView, binds its @ViewInject
        // fields and @Event methods, and returns the root view.
        return x.view().inject(this, inflater, container);
    }
}
