/*
 * Stand-in for Umeng share: an image to share. Only the platforms that can't be reached here take
 * images, so it carries nothing.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    public UMImage(Context context, int resId) {
    }
}
