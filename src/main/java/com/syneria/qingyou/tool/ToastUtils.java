/*
 * Shows the given text as a short toast on the given context. It keeps nothing between calls.
 */
package com.syneria.qingyou.tool;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    /**
     * 加载Toast方法
     */
    public static void setToast(Context context, String content) {
        Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
    }
}
