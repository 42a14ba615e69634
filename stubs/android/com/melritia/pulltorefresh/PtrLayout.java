package com.melritia.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the pull-to-refresh library's PtrLayout (its R.java lies in src/main/java).
 * Pull to refresh around one content child (from XML), with a header above it and a footer below.
 * Pulling down while the content is at its top shows the header; letting go past the header's
 * release distance keeps the header shown and starts its refresh. Pulling up at the end of the
 * content does the same with the footer. onRefreshComplete() hides it again. A header's or
 * footer's view with id text shows the state.
 */
public class PtrLayout extends ViewGroup {
    private static final int MODE_HEADER = 1;
    private static final int MODE_FOOTER = 2;

    private final int touchSlop;
    private View content;
    private View header;
    private View footer;
    private int headerReleaseDist;
    private int footerReleaseDist;
    private int mode = MODE_HEADER | MODE_FOOTER;
    private PtrHandler headerHandler;
    private PtrHandler footerHandler;
    private float downY;
    /** Pull offset: positive shows the header, negative the footer. */
    private int offset;
    private boolean pulling;
    private boolean refreshing;
    /** Whether the current pull or refresh is the header's. */
    private boolean top;

    public PtrLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerReleaseDist = footerReleaseDist = (int) (60 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        content = getChildAt(0);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        setHeaderView(inflater.inflate(R.layout.header_default, this, false));
        setFooterView(inflater.inflate(R.layout.header_default, this, false));
    }

    public void setHeaderView(View view) {
        removeView(header);
        header = view;
        addView(view);
        setText(header, R.string.pull_down_to_refresh);
    }

    public void setFooterView(View view) {
        removeView(footer);
        footer = view;
        addView(view);
        setText(footer, R.string.pull_up_to_refresh);
    }

    public void setHeaderReleaseDist(int px) {
        headerReleaseDist = px;
    }

    public void setFooterReleaseDist(int px) {
        footerReleaseDist = px;
    }

    /**
     * Bit set of the sides that can be pulled: MODE_HEADER, MODE_FOOTER.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setHeaderPtrHandler(PtrHandler handler) {
        headerHandler = handler;
    }

    public void setFootererPtrHandler(PtrHandler handler) {
        footerHandler = handler;
    }

    /**
     * Ends a refresh that a pull started: hides its header or footer and calls its onRefreshEnd.
     */
    public void onRefreshComplete() {
        if (!refreshing) {
            return;
        }
        refreshing = false;
        setText(top ? header : footer, R.string.refresh_end);
        moveTo(0);
        PtrHandler handler = top ? headerHandler : footerHandler;
        if (handler != null) {
            handler.onRefreshEnd();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return track(ev) || ev.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    /**
     * Follows a pull; returns whether the event belongs to one.
     */
    private boolean track(MotionEvent ev) {
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!pulling && !refreshing && Math.abs(dy) > touchSlop
                        && (dy > 0 ? (mode & MODE_HEADER) != 0 && !content.canScrollVertically(-1)
                        : (mode & MODE_FOOTER) != 0 && !content.canScrollVertically(1))) {
                    pulling = true;
                    top = dy > 0;
                    downY = ev.getY();
                    dy = 0;
                }
                if (pulling) {
                    pull(dy);
                }
                return pulling;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    release();
                    return true;
                }
                return false;
        }
        return pulling;
    }

    /**
     * Moves by half the finger's travel, in the direction the pull started.
     */
    private void pull(float dy) {
        moveTo(top ? Math.max(0, (int) (dy / 2)) : Math.min(0, (int) (dy / 2)));
        if (offset == 0) {
            return;
        }
        View view = top ? header : footer;
        float percent = Math.abs(offset) / (float) (top ? headerReleaseDist : footerReleaseDist);
        setText(view, percent >= 1 ? R.string.release_to_refresh
                : top ? R.string.pull_down_to_refresh : R.string.pull_up_to_refresh);
        PtrHandler handler = top ? headerHandler : footerHandler;
        if (handler != null) {
            handler.onPercent(percent);
        }
    }

    private void release() {
        if (offset == 0 || Math.abs(offset) < (top ? headerReleaseDist : footerReleaseDist)) {
            moveTo(0);
            return;
        }
        refreshing = true;
        moveTo(top ? header.getHeight() : -footer.getHeight());
        setText(top ? header : footer, R.string.refresh_start);
        PtrHandler handler = top ? headerHandler : footerHandler;
        if (handler != null) {
            handler.onRefreshBegin();
        }
    }

    private void moveTo(int offset) {
        this.offset = offset;
        scrollTo(0, -offset);
    }

    private static void setText(View view, int resId) {
        TextView text = view == null ? null : (TextView) view.findViewById(R.id.text);
        if (text != null) {
            text.setText(resId);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(resolveSize(content.getMeasuredWidth(), widthMeasureSpec),
                resolveSize(content.getMeasuredHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        content.layout(0, 0, width, height);
        header.layout(0, -header.getMeasuredHeight(), width, 0);
        footer.layout(0, height, width, height + footer.getMeasuredHeight());
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }
}
