/*
 * Stand-in for baoyachi's StepView: a row of steps, each an indicator icon above its text, joined
 * by lines. Steps before the complecting position show the complete icon, the step at it the
 * attention icon, later ones the default icon; texts up to it and lines reaching it take the
 * completed colours.
 */
package com.baoyachi.stepview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class HorizontalStepView extends LinearLayout {
    private final Paint linePaint = new Paint();
    private final int iconSize;
    private List<String> texts = new ArrayList<>();
    private int position;
    private int textSize = 14;
    private int completedLineColor = Color.WHITE;
    private int unCompletedLineColor = Color.WHITE;
    private int completedTextColor = Color.BLACK;
    private int unCompletedTextColor = Color.GRAY;
    private Drawable completeIcon;
    private Drawable defaultIcon;
    private Drawable attentionIcon;

    public HorizontalStepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        float density = context.getResources().getDisplayMetrics().density;
        iconSize = (int) (20 * density);
        linePaint.setStrokeWidth(2 * density);
    }

    public HorizontalStepView setStepViewTexts(List<String> texts) {
        this.texts = texts;
        return rebuild();
    }

    public HorizontalStepView setStepsViewIndicatorComplectingPosition(int position) {
        this.position = position;
        return rebuild();
    }

    public HorizontalStepView setTextSize(int textSize) {
        this.textSize = textSize;
        return rebuild();
    }

    public HorizontalStepView setStepsViewIndicatorCompletedLineColor(int color) {
        completedLineColor = color;
        invalidate();
        return this;
    }

    public HorizontalStepView setStepsViewIndicatorUnCompletedLineColor(int color) {
        unCompletedLineColor = color;
        invalidate();
        return this;
    }

    public HorizontalStepView setStepViewComplectedTextColor(int color) {
        completedTextColor = color;
        return rebuild();
    }

    public HorizontalStepView setStepViewUnComplectedTextColor(int color) {
        unCompletedTextColor = color;
        return rebuild();
    }

    public HorizontalStepView setStepsViewIndicatorCompleteIcon(Drawable icon) {
        completeIcon = icon;
        return rebuild();
    }

    public HorizontalStepView setStepsViewIndicatorDefaultIcon(Drawable icon) {
        defaultIcon = icon;
        return rebuild();
    }

    public HorizontalStepView setStepsViewIndicatorAttentionIcon(Drawable icon) {
        attentionIcon = icon;
        return rebuild();
    }

    private HorizontalStepView rebuild() {
        removeAllViews();
        for (int i = 0; i < texts.size(); i++) {
            LinearLayout step = new LinearLayout(getContext());
            step.setOrientation(VERTICAL);
            step.setGravity(Gravity.CENTER_HORIZONTAL);
            ImageView icon = new ImageView(getContext());
            icon.setImageDrawable(i < position ? completeIcon : i == position ? attentionIcon : defaultIcon);
            step.addView(icon, new LayoutParams(iconSize, iconSize));
            TextView text = new TextView(getContext());
            text.setText(texts.get(i));
            text.setGravity(Gravity.CENTER);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            text.setTextColor(i <= position ? completedTextColor : unCompletedTextColor);
            step.addView(text);
            addView(step, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        return this;
    }

    /**
     * Draws the line between each pair of neighbouring icons, beneath the steps.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 1; i < getChildCount(); i++) {
            View from = ((LinearLayout) getChildAt(i - 1)).getChildAt(0);
            View to = ((LinearLayout) getChildAt(i)).getChildAt(0);
            float y = getChildAt(i).getTop() + to.getTop() + to.getHeight() / 2f;
            linePaint.setColor(i <= position ? completedLineColor : unCompletedLineColor);
            canvas.drawLine(getChildAt(i - 1).getLeft() + from.getRight(), y,
                    getChildAt(i).getLeft() + to.getLeft(), y, linePaint);
        }
    }
}
