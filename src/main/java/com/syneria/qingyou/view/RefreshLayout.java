package com.syneria.qingyou.view;

import android.content.Context;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * Pull-to-refresh layout that also loads more: when the user scrolls its list up to the last row
 * while nothing is loading, it sets loading and calls onLoad() once for that gesture. The caller
 * adds its own footer and clears loading when the page has arrived. The list's OnScrollListener
 * stays free for the caller.
 */
public class RefreshLayout extends SwipeRefreshLayout {
    private final int touchSlop;
    private AbsListView list;
    private OnLoadListener onLoadListener;
    private boolean loading;
    private boolean pullingUp;
    private float downY;

    public interface OnLoadListener {
        void onLoad();
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        list = findList(this);
        // A fling that reaches the last row after the finger is lifted counts too.
        if (list != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            list.setOnScrollChangeListener(new OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    loadIfAtEnd();
                }
            });
        }
    }

    private static AbsListView findList(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            AbsListView found = child instanceof AbsListView ? (AbsListView) child
                    : child instanceof ViewGroup ? findList((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                pullingUp = false;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                pullingUp = pullingUp || downY - event.getY() > touchSlop;
                loadIfAtEnd();
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    private void loadIfAtEnd() {
        if (pullingUp && !loading && !isRefreshing() && onLoadListener != null && list != null
                && list.getCount() > 0 && list.getLastVisiblePosition() == list.getCount() - 1) {
            pullingUp = false;
            setLoading(true);
            onLoadListener.onLoad();
        }
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
