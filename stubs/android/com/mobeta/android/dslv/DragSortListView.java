/*
 * Stand-in for mobeta's DragSortListView: a ListView whose rows are dragged by moving a finger
 * vertically from a row. An image of the row follows the finger; near the top or bottom quarter
 * the list scrolls at the drag scroll profile's speed (pixels per millisecond); letting go over
 * another row calls the drop listener with (from, to).
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    public interface DragScrollProfile {
        float getSpeed(float w, long t);
    }

    private final int touchSlop;
    private DropListener dropListener;
    private DragScrollProfile scrollProfile;
    private int from = INVALID_POSITION;
    private float downY;
    private float y;
    private Bitmap floating;
    private float floatingOffset;
    private long scrollStart;
    private long lastScroll;

    private final Runnable scroller = new Runnable() {
        @Override
        public void run() {
            if (floating == null) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            float edge = getHeight() / 4f;
            float w = y < edge ? (edge - y) / edge : y > getHeight() - edge ? (y - getHeight() + edge) / edge : 0;
            if (w > 0 && scrollProfile != null) {
                float speed = scrollProfile.getSpeed(Math.min(w, 1f), now - scrollStart);
                scrollListBy((int) (Math.signum(y - getHeight() / 2f) * speed * (now - lastScroll)));
            } else {
                scrollStart = now;
            }
            lastScroll = now;
            postOnAnimation(this);
        }
    };

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    /**
     * Rows are not removed by a gesture here (remove mode is off), so the listener is never called.
     */
    public void setRemoveListener(RemoveListener listener) {
    }

    public void setDragScrollProfile(DragScrollProfile profile) {
        scrollProfile = profile;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return drag(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return drag(ev) || super.onTouchEvent(ev);
    }

    /**
     * Tracks a drag; returns whether the event belongs to one.
     */
    private boolean drag(MotionEvent ev) {
        int action = ev.getActionMasked();
        y = ev.getY();
        if (action == MotionEvent.ACTION_DOWN) {
            downY = y;
            from = pointToPosition((int) ev.getX(), (int) y);
            return false;
        }
        if (floating == null) {
            if (action != MotionEvent.ACTION_MOVE || from == INVALID_POSITION || dropListener == null
                    || Math.abs(y - downY) <= touchSlop) {
                return false;
            }
            View row = getChildAt(from - getFirstVisiblePosition());
            floating = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
            row.draw(new Canvas(floating));
            floatingOffset = row.getTop() - downY;
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            scrollStart = lastScroll = SystemClock.uptimeMillis();
            postOnAnimation(scroller);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            floating = null;
            removeCallbacks(scroller);
            int to = rowAt(y);
            if (action == MotionEvent.ACTION_UP && to != from) {
                dropListener.drop(from, to);
            }
        }
        invalidate();
        return true;
    }

    /**
     * The row under y: the last shown row whose top is not below it.
     */
    private int rowAt(float y) {
        int row = 0;
        for (int i = 1; i < getChildCount(); i++) {
            if (getChildAt(i).getTop() <= y) {
                row = i;
            }
        }
        return Math.min(getFirstVisiblePosition() + row, getCount() - 1);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (floating != null) {
            canvas.drawBitmap(floating, 0, y + floatingOffset, null);
        }
    }
}
