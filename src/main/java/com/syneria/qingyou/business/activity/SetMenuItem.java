/*
 * Adds a food item to a menu, or edits one when a parcelable "data" extra is given, by posting
 * title, price, ids and an image in one multipart request. In edit mode init fills the form and
 * downloads the existing image to a local file, so saving without picking a new picture can still
 * send it. Tapping the image opens ImageEditActivity with request code 3, and onActivityResult
 * decodes the returned path into bitmap, which ok then sends instead. A reply with code 0 finishes
 * with result 1; back finishes with result 0.
 */
package com.syneria.qingyou.business.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syneria.qingyou.R;
import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.bean.Menu;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;
import com.syneria.qingyou.tool.ImageEditActivity;
import com.syneria.qingyou.tool.Utils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_add_menu_item)
public class SetMenuItem extends BaseActivity {
    @ViewInject(R.id.image)
    private ImageView image;
    @ViewInject(R.id.et_dishes)
    private EditText dishes;
    @ViewInject(R.id.et_price)
    private EditText price;
    @ViewInject(R.id.t)
    private TextView tv;

    /**
     * True once a picture has been picked. A new item cannot be saved without it.
     */
    private boolean is_image = false;
    private Bitmap bitmap;
    /**
     * deal_id and menu_id come from the starting intent and are sent unchanged.
     */
    private String deal_id;
    private String menu_id;
    /**
     * Item being edited; null means a new item is being added.
     */
    private Menu.MenusBean.FoodsBean bean;
    /**
     * Local copy of the existing image, filled by the download in init.
     */
    private File imageFile;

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
        menu_id = getIntent().getStringExtra("menu_id");
        bean = getIntent().getParcelableExtra("data");
        if (bean != null) {
            tv.setText(R.string.update_menu);

            // Shows the current image at once from its URL while the file copy loads.
            x.image().bind(image, bean.getImage_url(), base.imageOptions);

            dishes.setText(bean.getTitle());
            // Appending "" turns the price into text for the field.
            price.setText(bean.getPrice() + "");

            // keep a local copy of the existing image so it can be re-uploaded
            x.image().loadFile(bean.getImage_url(), base.imageOptionsNoCache, new Callback.CacheCallback<File>() {
                @Override
                public boolean onCache(File result) {
                    imageFile = result;
                    // In xUtils' CacheCallback, returning true accepts the cached file.
                    return true;
                }

                @Override
                public void onSuccess(File result) {
                    imageFile = result;
                    // Rebinds the image view from the downloaded local file.
                    x.image().bind(image, imageFile.getAbsolutePath(), base.imageOptionsNoCache);
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    ex.printStackTrace();
                }

                @Override
                public void onCancelled(CancelledException cex) {
                }

                @Override
                public void onFinished() {
                }
            });
        }
    }

    @Event(R.id.image_ll)
    private void selectImage(View v) {
        Intent i = new Intent(this, ImageEditActivity.class);
        // Request code 3 is the one onActivityResult checks.
        startActivityForResult(i, 3);
    }

    @Event(R.id.ok)
    private void ok(View v) {
        // Title and price are required in both modes; an image is required only when adding.
        if (dishes.getText().length() == 0 || price.getText().length() == 0) {
            Toast.makeText(this, R.string.complete_information, Toast.LENGTH_SHORT).show();
        } else if (bean == null && !is_image) {
            Toast.makeText(this, R.string.complete_information, Toast.LENGTH_SHORT).show();
        } else {
            RequestParams params = new RequestParams("https://json.appserver.example:6628/app/v3/menus_ok.php");
            params.addBodyParameter("user_id", base.user.getUser().getUser_id());
            params.addBodyParameter("deal_id", deal_id);
            params.addBodyParameter("title", dishes.getText().toString());
            params.addBodyParameter("price", price.getText().toString());
            params.addBodyParameter("menu_id", menu_id);
            if (bean != null) {
                // food_id identifies the item to update and is sent only in edit mode.
                params.addBodyParameter("food_id", bean.getFood_id());
            }
            // A newly picked image takes precedence over the stored file of the existing item. While
            // that file has not loaded (or failed to), no image is sent.
            if (is_image) {
                // The picked bitmap is sent as a stream named image.jpg.
                params.addBodyParameter("bf_file[0]", Utils.Bitmap2IS(bitmap), null, "image.jpg");
            } else if (imageFile != null) {
                params.addBodyParameter("bf_file[0]", imageFile);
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
                        JSONObject json = new JSONObject(result);
                        Toast.makeText(SetMenuItem.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                        // Only code 0 closes the screen. Any other code leaves the form open after
                        // the server's msg is shown.
                        if (json.getInt("code") == 0) {
                            // Result 1 reports a saved item to the caller; back returns 0.
                            setResult(1);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code and data are checked, not resultCode. The picked path arrives in
        // the "image" extra.
        if (requestCode == 3 && data != null) {
            System.gc();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            // An inSampleSize of 1 decodes the image at full resolution.
            options.inSampleSize = 1;
            bitmap = BitmapFactory.decodeFile(data.getStringExtra("image"), options);
            image.setImageBitmap(bitmap);
            is_image = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Event(R.id.back)
    private void back(View v) {
        setResult(0);
        finish();
    }
}
