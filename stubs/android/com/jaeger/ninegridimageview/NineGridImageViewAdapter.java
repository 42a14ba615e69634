/*
 * Stand-in for jaeger's NineGridImageView: the adapter that puts one item into an image cell and
 * hears the cell's clicks.
 */
package com.jaeger.ninegridimageview;

import android.content.Context;
import android.widget.ImageView;

import java.util.List;

public abstract class NineGridImageViewAdapter<T> {

    protected abstract void onDisplayImage(Context context, ImageView imageView, T t);

    /**
     * A cell was clicked: index in the shown list. Does nothing unless overridden.
     */
    protected void onItemImageClick(Context context, int index, List<T> list) {
    }
}
