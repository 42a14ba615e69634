/*
 * Stand-in for Umeng share (a share service): open() shows a board listing the display list's
 * platforms. SMS and email hand the text and target URL to the device's messaging or mail app
 * (ACTION_SENDTO) and report onResult; the other platforms can't be reached here and report
 * onError; dismissing the board reports onCancel, naming the board's first platform.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareAction {
    /** The share board's names of the platforms, in SHARE_MEDIA's order. */
    private static final String[] NAMES = {"微信", "微信朋友圈", "新浪微博", "QQ", "QQ空间", "邮件", "短信"};

    private final Activity activity;
    private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
    private UMShareListener[] listeners = new UMShareListener[0];
    private String text = "";
    private String title = "";
    private String targetUrl = "";

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... displayList) {
        this.displayList = displayList;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withTitle(String title) {
        this.title = title;
        return this;
    }

    public ShareAction withTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
        return this;
    }

    /**
     * The image is ignored, so no share made here carries it. Umeng's withMedia attaches it to the
     * shared content.
     */
    public ShareAction withMedia(UMImage image) {
        return this;
    }

    /**
     * This image is ignored too.
     */
    public ShareAction withExtra(UMImage image) {
        return this;
    }

    public ShareAction setListenerList(UMShareListener... listeners) {
        this.listeners = listeners;
        return this;
    }

    public void open() {
        String[] names = new String[displayList.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = NAMES[displayList[i].ordinal()];
        }
        new AlertDialog.Builder(activity)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        share(displayList[which]);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        for (UMShareListener listener : listeners) {
                            listener.onCancel(displayList[0]);
                        }
                    }
                })
                .show();
    }

    private void share(SHARE_MEDIA media) {
        String body = text + " " + targetUrl;
        Intent intent;
        if (media == SHARE_MEDIA.SMS) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).putExtra("sms_body", body);
        } else if (media == SHARE_MEDIA.EMAIL) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                    .putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, body);
        } else {
            // Every platform other than SMS and email reports onError at once in this stub. Umeng
            // hands such a share to that platform's app or site.
            Throwable error = new IllegalStateException(media + " can't be reached from this device");
            for (UMShareListener listener : listeners) {
                listener.onError(media, error);
            }
            return;
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            for (UMShareListener listener : listeners) {
                listener.onError(media, e);
            }
            return;
        }
        for (UMShareListener listener : listeners) {
            listener.onResult(media);
        }
    }
}
