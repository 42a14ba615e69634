/*
 * Lets a signed-in user write a comment on the deal passed in the launching intent and attach up
 * to nine pictures before posting it. init fills a nine-slot list with placeholder bitmaps and
 * shows the deal's image and title. Each picture returned from ImageEditActivity overwrites the
 * next slot and widens the grid to show it. submit posts the text, a fixed rating and the first
 * imageCount bitmaps as form data, then finishes with result code 1 when the server answers code
 * 0. Without a stored user_id, init opens LoginActivity but still finishes its setup, while submit
 * opens LoginActivity instead of posting.
 */
package com.syneria.qingyou;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaeger.ninegridimageview.NineGridImageView;
import com.jaeger.ninegridimageview.NineGridImageViewAdapter;
import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.bean.Business;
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
import org.xutils.x;

@ContentView(R.layout.activity_comment)
public class CommentActivity extends BaseActivity{

    @ViewInject(R.id.activity_comment_iv_image)
    private ImageView iv_image;
    @ViewInject(R.id.activity_comment_tv_title)
    private TextView tv_title;
    @ViewInject(R.id.activity_comment_et_comment)
    private EditText et_comment;
    @ViewInject(R.id.activity_comment_gl_images)
    private NineGridImageView gv_images;
    /**
     * Read from the "data" parcelable extra; supplies the image URL and title shown in init and
     * the deal_id sent by submit.
     */
    private Business.DealsBean deal;
    private ImageAdapter adapter;
    /**
     * Always holds nine entries, prefilled with the add_image placeholder; only the first
     * imageCount entries are decoded user pictures, and only those are displayed and uploaded.
     */
    private List<Bitmap> bitmap;
    /**
     * Number of pictures picked so far, 0 to 9; it is also the index of the slot that the next
     * picked picture overwrites.
     */
    private int imageCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init(){
        // Hides the R.id._title view when base.getSdk() reports a level below 19.
        if (base.getSdk()<19) {
            findViewById(R.id._title).setVisibility(View.GONE);
        }
        //接收数据
        deal = getIntent().getParcelableExtra("data");
        //判断用户是否已登录
        if (sharedPreferences.getString("user_id","").length()==0){
            // No stored user_id means nobody is logged in, so LoginActivity is opened on top; the
            // rest of init still runs, so the deal is shown behind it.
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
        }

        adapter = new ImageAdapter();
        bitmap = new ArrayList<>();
        // Fills all nine slots up front so onActivityResult can overwrite by index with set()
        // instead of growing the list.
        for (int i=0; i<9 ;i++ ){
            Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.add_image);
            bitmap.add(b);
        }
        // With max size 1 and null data the grid starts empty; onActivityResult raises the limit
        // as pictures arrive.
        gv_images.setMaxSize(1);
        gv_images.setAdapter(adapter);
        gv_images.setImagesData(null);
        //展示展示数据
        x.image().bind(iv_image,deal.getImage_url(),base.imageOptions);
        tv_title.setText(deal.getTitle());
    }

    //提交评论
    @Event(R.id.activity_comment_bt_submit)
    private void submit(View v){
        if (sharedPreferences.getString("user_id","").length()==0){
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
        }else {
            // Posts deal_id, user_id and content to the comment endpoint; rating is always sent as
            // "5".
            RequestParams params = new RequestParams("https://api.example:6628/app/v3/comment_ok.php");
            params.addBodyParameter("deal_id",""+deal.getDeal_id());
            params.addBodyParameter("user_id",sharedPreferences.getString("user_id",""));
            params.addBodyParameter("content",et_comment.getText().toString());
            params.addBodyParameter("rating","5");
            // Sends only slots 0 to imageCount-1, as bf_file[0], bf_file[1] and so on, each with
            // the file name image.jpg. Example: two picks send bf_file[0] and bf_file[1]. With no
            // pictures the loop never runs and the request is not switched to multipart.
            for (int i=0; i<imageCount; i++) {
                params.setMultipart(true);
                params.addBodyParameter("bf_file[" + i + "]", Utils.Bitmap2IS(bitmap.get(i)),null,"image.jpg");
            }
            Log.e("CommentActivity",params.toString());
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
                        // Code 0 means the comment was accepted: result code 1 tells the caller,
                        // then the screen closes. Any other code shows the server's msg and keeps
                        // the typed text for editing.
                        if (j.getInt("code") == 0) {
                            Toast.makeText(CommentActivity.this, R.string.comments_success, Toast.LENGTH_SHORT).show();
                            alert.dismiss();
                            setResult(1);
                            finish();
                        } else {
                            Toast.makeText(CommentActivity.this,j.getString("msg"),Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // A reply that is not JSON, or that lacks code, is only logged and the
                        // user sees no message.
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    //添加图片
    @Event(R.id.activity_comment_tv_add)
    private void addImage(View v){
        // Stops offering the picker once all nine slots hold pictures; request code 3 is matched
        // in onActivityResult.
        if (imageCount!=9){
            Intent i = new Intent(this,ImageEditActivity.class);
            startActivityForResult(i,3);
        }
    }
    //返回展示图片
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the picker's request code with a returned intent is handled; the intent's "image"
        // extra is a file path that is decoded below.
        if (requestCode == 3 && data!=null) {
            // Asks the VM to collect garbage before a full-size decode, since inSampleSize stays
            // 1.
            System.gc();
            BitmapFactory.Options options = new BitmapFactory.Options();
        /*
         * inPurgeable 设为True时表示使用BitmapFactory创建的Bitmap用于存储Pixel的内存空间在系统内存不足时可以被回收
         * 在应用需要再次访问Bitmap的Pixel时（如绘制Bitmap或是调用getPixel），
         * 系统会再次调用BitmapFactory decoder重新生成Bitmap的Pixel数组
         *      为了能够重新解码图像，Bitmap要能够访问存储Bitmap的原始数据(如inputStream)
         *      由程序的Resources和资产提供的是可以像字节数组一样访问的，但其它的情况，
         *      则需要程序提供一个Uri使其可以使用ContentResolver来访问Bitmap的原始数据，
         *      如查询媒体内容(query on media content)
         * inputShareable 设为True表示存储Bitmap Pixel数组的byte[]可以被重复使用
         *      当inPurgeable设为True时inputShareable才有效
         * inInputShareable is useful in conjunction with inPurgeable */
            options.inPurgeable = true;
            options.inSampleSize = 1;
            /*
             * inSampleSize 图片的缩放大小
             * inSampleSize值为1表示原始大小，值为2表示原始大小的1/2，值为4表示原始大小的1/4
             * inSampleSize可以到达节省内存的目的
             *      BitmapFactory创建的Bitmap会尝试为已经构建的Bitmap分配内存(是存储Bitmap的pixel，而不是存储Bitmap对象本身)，
             *      这时就会导致VM的heap utilization上升(heap utilization为下面三者之和：
             *      已经被使用(createed objects)的内存，空闲内存及尚未使用的内存)，
             *      而inSampleSize就可以解决这一问题，另一个可以解决这一问题的选项是inPurgeable，
             *      那么为什么要使用系统还要提供inSampleSize，
             *      inPurgeable和inInputShareable呢？
             *      第一，如果使用了inSampleSize不仅可以节省内存及加速解码器也加速绘制操作
             *          （虽然绘制操作不会节省内存空间（最终Bitmap大小还是原来的大小），不过使用时间却可以降低）
             *          Bitmap的Pixel数组时直接在Native Code中分配的，因此不能用取得Density的方法来衡量Bitmap所占内存的大小
             *          Bitmap.getRowBuffer()*getHeight()
             *      第二，如果让Bitmap的Pixel存储在系统共享内存中就不需要连续分配堆内存，
             *          也不会耗费另一份需要重新分配heap内存空间(additional heap space)，这样也是起到了节省内存的作用
             *          （但是不要使用在应用程序内部，例如开方构建自己的service）*/
            bitmap.set(imageCount++,BitmapFactory.decodeFile(data.getStringExtra("image"),options));
            // Slot imageCount was just overwritten and the counter advanced, so the max size
            // equals the number of real pictures. For example, the third pick fills slot 2 and
            // sets max size 3, which keeps the six placeholders hidden.
            gv_images.setVisibility(View.VISIBLE);
            gv_images.setMaxSize(imageCount);
            // The adapter and data are set again so the grid redraws with the new limit.
            gv_images.setAdapter(adapter);
            gv_images.setImagesData(bitmap);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //返回事件
    @Event(R.id.activity_comment_iv_back)
    private void back(View v){
        finish();
    }
    //刷新图片
    private class ImageAdapter extends NineGridImageViewAdapter<Bitmap>{

        /**
         * Delegates to the library's default click handling; no preview of the tapped picture is
         * added here.
         */
        @Override
        protected void onItemImageClick(Context context, int index, List<Bitmap> list) {
            super.onItemImageClick(context, index, list);
        }

        @Override
        protected void onDisplayImage(Context context, ImageView imageView, Bitmap bitmap) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
