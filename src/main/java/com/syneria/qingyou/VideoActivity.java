/*
 * Plays the video handed over as "data" under its title, with media controls, starting as soon as
 * the screen is created; the back button closes the screen.
 */
package com.syneria.qingyou;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.bean.Video;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * Plays the video handed over as "data", under its title.
 */
@ContentView(R.layout.activity_video)
public class VideoActivity extends BaseActivity {
    @ViewInject(R.id._title)
    private LinearLayout _title;
    @ViewInject(R.id.title)
    private TextView title;
    @ViewInject(R.id.video)
    private VideoView video;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (base.getSdk() < 19) {
            _title.setVisibility(View.GONE);
        }
        // The extra must be present: without it bean is null and the next line fails.
        Video.VideoBean bean = getIntent().getParcelableExtra("data");
        title.setText(bean.getTitle());
        // The MediaController adds play, pause and seek controls over the VideoView.
        video.setMediaController(new MediaController(this));
        video.setVideoURI(Uri.parse(bean.getUrl()));
        video.start();
    }

    @Event(R.id.back)
    private void back(View v) {
        finish();
    }
}
