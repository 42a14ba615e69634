/*
 * Lets the user write a post with a title, text and up to nine pictures for the deal named by the
 * "deal_id" extra, then uploads it. init fills nine placeholder bitmaps and shows the grid empty.
 * Each picture returned from ImageEditActivity under request code 3 replaces the next placeholder
 * and widens the grid by one, and imageCount counts the filled slots. submit posts the text fields
 * plus the first imageCount bitmaps. A reply with code 0 closes the screen with result 1, while
 * the back button closes it with result 0.
 */
package com.syneria.qingyou.business.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.jaeger.ninegridimageview.NineGridImageView;
import com.jaeger.ninegridimageview.NineGridImageViewAdapter;
import com.syneria.qingyou.R;
import com.syneria.qingyou.base.BaseActivity;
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

@ContentView(R.layout.activity_add_bbs)
public class AddBBSActivity extends BaseActivity {
    @ViewInject(R.id.activity_comment_et_comment)
    private EditText et_comment;
    @ViewInject(R.id.activity_comment_gl_images)
    private NineGridImageView gv_images;
    /**
     * Nine slots: the first imageCount hold picked pictures and the rest hold the add_image
     * placeholder.
     */
    private List<Bitmap> bitmap;
    private ImageAdapter adapter;
    private String deal_id;
    /**
     * Number of filled slots, from 0 to 9, and also the index of the next slot to fill.
     */
    private int imageCount = 0;
    @ViewInject(R.id.title)
    private EditText title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        if (base.getSdk() < 19) {
            findViewById(R.id._title).setVisibility(View.GONE);
        }
        deal_id = getIntent().getStringExtra("deal_id");
        bitmap = new ArrayList<>();
        adapter = new ImageAdapter();
        // The nine entries must exist before any pick, because onActivityResult uses bitmap.set,
        // and set on an index not yet in the list throws IndexOutOfBoundsException.
        for (int i = 0; i < 9; i++) {
            Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.add_image);
            bitmap.add(b);
        }
        gv_images.setMaxSize(1);
        gv_images.setAdapter(adapter);
        // With null data the grid shows no cells until the first picture arrives.
        gv_images.setImagesData(null);
    }

    @Event(R.id.activity_comment_tv_submit)
    private void submit(View v){
        RequestParams params = new RequestParams("https://api.example:6628/app/v3/tweets_ok.php");
        params.addBodyParameter("user_id", base.user.getUser().getUser_id());
        params.addBodyParameter("deal_id", deal_id);
        params.addBodyParameter("title",title.getText().toString());
        params.addBodyParameter("content", et_comment.getText().toString());
        // Only the first imageCount slots are sent, so placeholders never reach the server. Parts
        // are named bf_file[0], bf_file[1] and so on. With no images the request stays a plain
        // form post.
        for (int i = 0; i < imageCount; i++) {
            params.setMultipart(true);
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
                JSONObject json;
                try {
                    // The server's "msg" is toasted whatever the code, and only code 0 reports
                    // result 1 and closes. A non-JSON body or a missing key throws JSONException,
                    // which is only printed, so the screen stays open.
                    json = new JSONObject(result);
                    Toast.makeText(AddBBSActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                    if(json.getInt("code") == 0){
                        setResult(1);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Event(R.id.comment_img)
    private void addImage(View view) {
        // Keeps picks within the nine slots; a tenth set would index past the list.
        if (imageCount != 9) {
            Intent i = new Intent(this, ImageEditActivity.class);
            startActivityForResult(i, 3);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result carrying data is taken for request 3, and the picked file's path is read from
        // the "image" extra.
        if (requestCode == 3 && data != null) {
            System.gc();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;//内存不够时候用它
            //压缩倍数
            options.inSampleSize = 1;
            gv_images.setVisibility(View.VISIBLE);
            // Post-increment writes to the old imageCount. setMaxSize(imageCount) then hides the
            // unused placeholders: after two picks imageCount is 2 and only slots 0 and 1 show.
            bitmap.set(imageCount++, BitmapFactory.decodeFile(data.getStringExtra("image"), options));
            gv_images.setMaxSize(imageCount);
            gv_images.setAdapter(adapter);
            gv_images.setImagesData(bitmap);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Draws each Bitmap straight into its grid cell, with no loading or scaling.
     */
    private class ImageAdapter extends NineGridImageViewAdapter<Bitmap> {
        @Override
        protected void onDisplayImage(Context context, ImageView imageView, Bitmap bitmap) {
            imageView.setImageBitmap(bitmap);
        }

    }

    @Event(R.id.back)
    private void back(View v) {
        // Result 0 tells the caller nothing was posted, in contrast to the 1 set after a
        // successful submit.
        setResult(0);
        finish();
    }
}
