/*
 * Holds one static helper that turns a Bitmap into an InputStream; the image bytes sit in memory
 * twice, in the output buffer and in the copied array.
 */
package com.syneria.qingyou.tool;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class Utils {
    /**
     * The bitmap as JPEG bytes, for multipart uploads.
     */
    public static InputStream Bitmap2IS(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting. JPEG keeps no alpha channel.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return new ByteArrayInputStream(out.toByteArray());
    }
}
