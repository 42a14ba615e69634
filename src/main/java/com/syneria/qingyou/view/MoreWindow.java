package com.syneria.qingyou.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.syneria.qingyou.base.Base;

/**
 * A plain popup over the whole screen, dimming it; a tap anywhere closes it.
 */
public class MoreWindow extends PopupWindow {
    private final Activity activity;

    public MoreWindow(Activity activity, Base base) {
        super(activity);
        this.activity = activity;
    }

    public void init() {
        FrameLayout content = new FrameLayout(activity);
        content.setBackgroundColor(Color.argb(160, 0, 0, 0));
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
    }

    /**
     * Shows the popup over the anchor's window, fading in over duration milliseconds.
     */
    public void showMoreWindow(View anchor, int duration) {
        showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0);
        getContentView().setAlpha(0);
        getContentView().animate().alpha(1).setDuration(duration);
    }
}
