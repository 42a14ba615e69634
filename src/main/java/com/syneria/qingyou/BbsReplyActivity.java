/*
 * Composes a comment on the post passed in as "data", with up to nine images picked through
 * ImageEditActivity. The `bitmap` list starts as nine placeholder bitmaps. `imageCount` tracks how
 * many leading slots hold real picks, and each new pick overwrites the slot at that index and
 * widens the grid's visible size. Submitting posts the text, post id, user id and the first
 * `imageCount` bitmaps as multipart files. On server code 0 the screen returns result code 1,
 * which the post screen treats as a cue to reload its comments.
 */
package com.syneria.qingyou;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.jaeger.ninegridimageview.NineGridImageView;
import com.jaeger.ninegridimageview.NineGridImageViewAdapter;
import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.bean.Bbs;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;
import com.syneria.qingyou.tool.ImageEditActivity;
import com.syneria.qingyou.tool.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/***
 * 回复帖子
 */
@ContentView(R.layout.activity_bbs_reply)
public class BbsReplyActivity extends BaseActivity {
    @ViewInject(R.id.activity_comment_gl_images)
    private NineGridImageView gv_images;
    @ViewInject(R.id.main)
    private EditText main;

    /**
     * Number of real images picked, from 0 to 9. It is also the index of the next slot to
     * overwrite and the number of files uploaded.
     */
    private int imageCount = 0;
    private List<Bitmap> bitmap;
    private ImageAdapter adapter;
    private Bbs.BbsBean bean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        if (base.getSdk() < 19){
            findViewById(R.id._title).setVisibility(View.GONE);
        }
        // Without a stored user id the login screen is opened, but this screen still finishes
        // setting up. submit() repeats the same check.
        if(sharedPreferences.getString("user_id","").length()==0){
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
        }
        bitmap = new ArrayList<>();
        // Nine slots match the nine-image limit enforced in addImage. Each slot starts with its
        // own decoded placeholder bitmap.
        for (int i = 0; i < 9; i++) {
            Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.add_image);
            bitmap.add(b);
        }
        adapter = new ImageAdapter();
        // A max size of 0 and null data start the grid empty, hiding the placeholders until a real
        // image is picked.
        gv_images.setMaxSize(0);
        gv_images.setAdapter(adapter);
        gv_images.setImagesData(null);
        bean = getIntent().getParcelableExtra("data");
    }

    @Event(R.id.submit)
    private void submit(View v) {
        if(sharedPreferences.getString("user_id","").length()==0){
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
        } else {
            String s_main = main.getText().toString();
            // Only an empty string is rejected, so text made of spaces is still sent.
            if (s_main.length() == 0) {
                Toast.makeText(this, R.string.to_completed_yo, Toast.LENGTH_SHORT).show();
            } else {
                submit(s_main);
            }
        }
    }

    private void submit(String s_main) {
        RequestParams params = new RequestParams("https://json.forum.example:6628/app/v3/bbs_comment_ok.php");
        params.addBodyParameter("bbs_id",bean.getBbs_id());
        params.addBodyParameter("user_id",sharedPreferences.getString("user_id",""));
        params.addBodyParameter("content", s_main);
        // Files are sent as bf_file[0] up to bf_file[imageCount-1], each converted by
        // Utils.Bitmap2IS and named image.jpg. Placeholder slots beyond imageCount are never
        // uploaded.
        for (int i = 0; i < imageCount; i++) {
            params.addBodyParameter("bf_file[" + i + "]", Utils.Bitmap2IS(bitmap.get(i)), null, "image.jpg");
        }
        Http.post(params, base, new HttpListener() {
            @Override
            public void onStart() {
                alert.show();
            }

            @Override
            public void onFinished() {
                alert.dismiss();
            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject j = new JSONObject(result);
                    if (j.getInt("code") == 0) {
                        Toast.makeText(BbsReplyActivity.this, R.string.comments_success, Toast.LENGTH_SHORT).show();
                        alert.dismiss();
                        // Result code 1 tells the calling post screen that a comment was added, so
                        // it reloads its comment list.
                        setResult(1);
                        finish();
                    } else {
                        Toast.makeText(BbsReplyActivity.this, j.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Event(R.id.add_image)
    private void addImage(View v) {
        // Once nine images are picked, the button does nothing.
        if (imageCount != 9) {
            Intent i = new Intent(this, ImageEditActivity.class);
            startActivityForResult(i, 3);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs only for the picker's request code and when it returned data, with the file path in
        // the "image" extra. For example, after two picks imageCount is 2, the third image fills
        // slot 2, and the grid's max size becomes 3.
        if (requestCode == 3 && data != null) {
            System.gc();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inSampleSize = 1;
            bitmap.set(imageCount++, BitmapFactory.decodeFile(data.getStringExtra("image"), options));
            gv_images.setMaxSize(imageCount);
            // The adapter and data are set again so the grid redraws using its new max size.
            gv_images.setAdapter(adapter);
            gv_images.setImagesData(bitmap);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Event(R.id.back)
    private void back(View v) {
        // The grid drops its reference to the list before the bitmaps are recycled, so it no
        // longer draws them.
        gv_images.setImagesData(null);
        // All nine slots are recycled, the unused placeholders as well as the picked images.
        for (int i = 0; i < bitmap.size(); i++) {
            bitmap.get(i).recycle();
        }
        System.gc();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The hardware back key goes through the same cleanup. The super call then still
            // handles the key normally.
            back(null);
        }
        return super.onKeyDown(keyCode, event);
    }

    private class ImageAdapter extends NineGridImageViewAdapter<Bitmap> {
        @Override
        protected void onDisplayImage(Context context, ImageView imageView, Bitmap bitmap) {
            imageView.setImageBitmap(bitmap);
        }

        @Override
        protected void onItemImageClick(Context context, int index, List<Bitmap> list) {
            super.onItemImageClick(context, index, list);
        }
    }
}
