/*
 * Stand-in for jaeger's NineGridImageView: a grid of square image cells, three to a row, showing
 * the first max size items (nine unless set); a single item gets one larger cell. The adapter
 * fills each cell and hears its clicks.
 */
package com.jaeger.ninegridimageview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class NineGridImageView<T> extends ViewGroup {
    private static final int COLUMNS = 3;

    private final int gap;
    private NineGridImageViewAdapter<T> adapter;
    private List<T> data;
    private int maxSize = 9;
    private int cell;

    public NineGridImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The gap is fixed at 4 dp and attrs go only to the superclass. The library instead reads
        // XML attributes such as imgGap, maxSize and singleImgSize from attrs.
        gap = (int) (4 * context.getResources().getDisplayMetrics().density);
    }

    public void setAdapter(NineGridImageViewAdapter<T> adapter) {
        this.adapter = adapter;
        show();
    }

    public void setImagesData(List<T> data) {
        this.data = data;
        show();
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        show();
    }

    private void show() {
        removeAllViews();
        if (adapter == null || data == null) {
            return;
        }
        final List<T> shown = new ArrayList<>(data.subList(0, Math.min(maxSize, data.size())));
        for (int i = 0; i < shown.size(); i++) {
            final int index = i;
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    adapter.onItemImageClick(getContext(), index, shown);
                }
            });
            addView(image);
            adapter.onDisplayImage(getContext(), image, shown.get(i));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int count = getChildCount();
        cell = (width - gap * (COLUMNS - 1)) / COLUMNS;
        if (count == 1) {
            cell = cell * 2 + gap;
        }
        int rows = (count + COLUMNS - 1) / COLUMNS;
        int spec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(spec, spec);
        }
        int height = rows == 0 ? 0 : rows * cell + (rows - 1) * gap + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            int left = getPaddingLeft() + (i % COLUMNS) * (cell + gap);
            int top = getPaddingTop() + (i / COLUMNS) * (cell + gap);
            getChildAt(i).layout(left, top, left + cell, top + cell);
        }
    }
}
