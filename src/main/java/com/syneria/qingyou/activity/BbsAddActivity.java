/*
 * Lets the user compose a new forum post or edit an existing one, with a title, body text, a
 * category and subcategory, a district and image tiles, and sends it to the server as a multipart
 * form. The intent extra "name" picks the mode: "not" prefills every field and downloads the
 * post's images from the "data" parcelable, while "morewindow" takes the category index from
 * "myTypeId". One overlay list, select_ll with elv, serves both pickers. The type field switches
 * the Adapter between the subcategories of myTypeId and the district lists, and the item click
 * writes the chosen pinyin keys and labels back. Each image lives as a Bitmap in the bitmap list
 * and as a tile in the FlexboxLayout, placed before the trailing add tile, and submit uploads
 * every bitmap as a file part.
 */
package com.syneria.qingyou.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.flexbox.FlexboxLayout;
import com.syneria.qingyou.R;
import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.bean.Bbs;
import com.syneria.qingyou.bean.CategoryConfig;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;
import com.syneria.qingyou.tool.ImageEditActivity;
import com.syneria.qingyou.tool.ImageShowActivity;
import com.syneria.qingyou.tool.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Single-screen editor whose layout is injected through the xUtils ContentView annotation; its
 * fields tagged with ViewInject and its methods tagged with Event are bound to views in that
 * layout.
 */
@ContentView(R.layout.activity_bbs_add)
public class BbsAddActivity extends BaseActivity {

    /**
     * Index into base.categoryConfig.getCategories_2(); the Adapter, the item click and the
     * edit-mode label all read the category at this index.
     */
    private int myTypeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "name" extra must be present, or equals throws. myTypeId is read only for
        // "morewindow"; an edited post ("not") sets it to its own category in init; otherwise it
        // stays 0 and the category picker lists entry 0.
        if (getIntent().getStringExtra("name").equals("morewindow")) {
            myTypeId = getIntent().getIntExtra("myTypeId", -1);
        }
        // An incoming index of 4 is rewritten to 2 before init or the Adapter reads it.
        if (myTypeId == 4) {
            myTypeId = 2;
        }
        init();
    }
    @ViewInject(R.id.address)
    private TextView address;

    private Adapter adapter;

    @ViewInject(R.id.fl)
    private FlexboxLayout fl;

    /**
     * Built in code rather than injected, and added to fl before any image, so every later tile
     * inserted at getChildCount() - 1 lands before it and the add tile stays last.
     */
    private ImageView add_image;
    @ViewInject(R.id.elv)
    private ListView elv;

    @ViewInject(R.id.title_)
    private TextView title_;

    @ViewInject(R.id.select_ll)
    private RelativeLayout select_ll;

    /**
     * Screen width in pixels from init, kept so onActivityResult can size new tiles the same way
     * as the loaded ones.
     */
    private int width;

    @ViewInject(R.id.title)
    private EditText title;

    @ViewInject(R.id.category)
    private TextView category;

    @ViewInject(R.id.main)
    private EditText main;

    /**
     * Selects what the shared picker shows: 0 lists subcategories of myTypeId, 1 lists districts;
     * the Adapter and the item click both branch on it.
     */
    private int type = 0;

    /**
     * Holds the edit-mode district key, loaded from the post or picked. New posts use
     * s_address_new, and s_address_new2 holds the label shown for the loaded key.
     */
    private String s_address = "";
    private String s_address_new2;
    private String s_address_new = "";
    /**
     * Pinyin key of the top-level category; submit refuses to send while this or s_category2 is
     * empty.
     */
    private String s_category1 = "";
    private String s_category2 = "";

    /**
     * The post being edited, or null for a new post; submit sends bbs_id only when it is set, and
     * the image viewer builds its URL list from it.
     */
    private Bbs.BbsBean bean;
    // 点击的是本次新添加的图片时为true，此时弹出删除对话框而不是打开图片查看器
    private boolean isAddTime=false;

    private void init() {
        // Reads the default display size in pixels so three square tiles plus margins fit across
        // one row.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width_temp = size.x;
        width = width_temp;
        bitmap = new ArrayList<>();
        list = new ArrayList<>();
        add_image = new ImageView(this);
        // Tile side is (width - 40dp) / 3; for example, if dip2px(40) returns 120 on a 1080-pixel
        // screen, each tile is (1080 - 120) / 3 = 320 pixels square, with 10dp margins on every
        // side.
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams((width_temp - base
                .dip2px(40)) / 3, (width_temp - base.dip2px(40)) / 3);
        lp.setMargins(base.dip2px(10), base.dip2px(10), base.dip2px(10), base.dip2px(10));
        add_image.setLayoutParams(lp);
        add_image.setBackgroundResource(R.drawable.list_selector_white_stroke);
        add_image.setPadding(base.dip2px(5), base.dip2px(5), base.dip2px(5), base.dip2px(5));
        add_image.setAdjustViewBounds(false);
        add_image.setImageResource(R.drawable.add_image);
        add_image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        add_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addImage(v);
            }
        });
        fl.addView(add_image);

        inflater = LayoutInflater.from(this);
        adapter = new Adapter();
        elv.setAdapter(adapter);
        // Edit mode: only runs when the parcelable is present, otherwise the screen behaves like
        // an empty form but still takes the edit-mode checks in submit.
        if (getIntent().getStringExtra("name").equals("not")) {
            bean = getIntent().getParcelableExtra("data");
            if (bean != null) {
                title_.setText(R.string.edit);
                String title_temp = bean.getTitle();
                title.setText(bean.getTitle());
                s_address = bean.getDistrict();
                s_category1 = bean.getCategory();
                s_category2 = bean.getSub_category();

                int i=0;
                // Linear search for the category whose pinyin equals the post's category; on a
                // match i is its index, and with no match the loop leaves i equal to the list
                // size.
                for(i=0;i<base.categoryConfig.getCategories_2().size();i++)
                {
                    if(base.categoryConfig.getCategories_2().get(i).getPinyin().equals(s_category1)){
                        break;
                    }
                }
                // The category picker lists the subcategories of the post's own category.
                myTypeId = i;
                int v=0;
                // Same search inside category i for the post's subcategory, leaving v at the
                // matching index, or at the subcategory count when none matches.
                for(v=0;v<base.categoryConfig.getCategories_2().get(i).getSubcategories().size();v++)
                {
                    if(base.categoryConfig.getCategories_2().get(i).getSubcategories().get(v).getPinyin()
                            .equals(s_category2)){
                        break;
                    }
                }

                // The label is built from Korean titles only when base.language is "ko"; every
                // other language uses the default titles.
                if (base.language.equals("ko")) {

                    category.setText(base.categoryConfig.getCategories_2().get(i).getTitle_ko() + " - " + base
                            .categoryConfig.getCategories_2().get(i).getSubcategories().get(v).getTitle_ko());
                }else {

                    String t1 = base.categoryConfig.getCategories_2().get(i).getTitle();
                    String t2 = base.categoryConfig.getCategories_2().get(i).getSubcategories().get(v).getTitle();
                    String s = t1 + " - " + t2;
                    category.setText(s);
                }
                // Maps the stored district key to its position in position_cn_list, 0 for
                // "quancheng" through 10 for "laixi"; both language branches read the cn list.
                // This order must match the position-to-key table in the item click, or a
                // re-picked district sends a different key than the label shows. An unmatched key
                // leaves s_address_new2 unset.
                if (s_address.equals("quancheng")) {
                    if (!base.language.equals("ko")) {
                        s_address_new2 = base.position_cn_list.get(0);
                    } else {
                        s_address_new2 = base.position_cn_list.get(0);
                    }
                } else if (s_address.equals("chengyang")) {
                    if (!base.language.equals("ko")) {
                        s_address_new2 = base.position_cn_list.get(1);
                    } else {
                        s_address_new2 = base.position_cn_list.get(1);
                    }
                } else if (s_address.equals("shinan")) {
                    if (!base.language.equals("ko")) {
                        s_address_new2 = base.position_cn_list.get(2);
                    } else {
                        s_address_new2 = base.position_cn_list.get(2);
                    }
                } else if (s_address.equals("shibei")) {
                    if (!base.language.equals("ko")) {
                        s_address_new2 = base.position_cn_list.get(3);
                    } else {
                        s_address_new2 = base.position_cn_list.get(3);
                    }
                } else if (s_address.equals("laoshan")) {
                    if (!base.language.equals("ko")) {
                        s_address_new2 = base.position_cn_list.get(4);
                    } else {
                        s_address_new2 = base.position_cn_list.get(4);
                    }
                } else if (s_address.equals("licang")) {
                    if (!base.language.equals("ko")) {
                        s_address_new2 = base.position_cn_list.get(5);
                    } else {
                        s_address_new2 = base.position_cn_list.get(5);
                    }
                } else if (s_address.equals("huangdao")) {
                    if (!base.language.equals("ko")) {
                        s_address_new2 = base.position_cn_list.get(6);
                    } else {
                        s_address_new2 = base.position_cn_list.get(6);
                    }
                } else if (s_address.equals("jimo")) {
                    if (!base.language.equals("ko")) {
                        s_address_new2 = base.position_cn_list.get(7);
                    } else {
                        s_address_new2 = base.position_cn_list.get(7);
                    }
                } else if (s_address.equals("jiaozhou")) {
                    if (!base.language.equals("ko")) {
                        s_address_new2 = base.position_cn_list.get(8);
                    } else {
                        s_address_new2 = base.position_cn_list.get(8);
                    }
                } else if (s_address.equals("pingdu")) {
                    if (!base.language.equals("ko")) {
                        s_address_new2 = base.position_cn_list.get(9);
                    } else {
                        s_address_new2 = base.position_cn_list.get(9);
                    }
                } else if (s_address.equals("laixi")) {
                    if (!base.language.equals("ko")) {
                        s_address_new2 = base.position_cn_list.get(10);
                    } else {
                        s_address_new2 = base.position_cn_list.get(10);
                    }
                }


                address.setText(s_address_new2);
                main.setText(bean.getContent());
                // Reuses i as the image counter; a post with a null image list adds no tiles.
                for (i = 0; i < (bean.getImages() == null ? 0 : bean.getImages().size()); i++) {
                    final ImageView imageView = new ImageView(this);
                    android.widget.LinearLayout.LayoutParams lp_imageView = new android.widget.LinearLayout
                            .LayoutParams((width_temp - base.dip2px(40)) / 3, (width_temp - base.dip2px(40)) / 3);
                    lp_imageView.setMargins(base.dip2px(10), base.dip2px(10), base.dip2px(10), base.dip2px(10));
                    imageView.setLayoutParams(lp_imageView);
                    imageView.setPadding(base.dip2px(5), base.dip2px(5), base.dip2px(5), base.dip2px(5));
                    imageView.setAdjustViewBounds(false);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    final ImageOptions options = new ImageOptions.Builder()
                            .setSize(0, 0)
                            .setPlaceholderScaleType(ImageView.ScaleType.FIT_CENTER)
                            .setImageScaleType(ImageView.ScaleType.FIT_CENTER)
                            .setLoadingDrawableId(R.drawable.loading2x)
                            .setFailureDrawableId(R.drawable.loading2x)
                            .setUseMemCache(false)
                            .setIgnoreGif(false)
                            .setAutoRotate(false)
                            .build();
                    // Each image is fetched through the xUtils image loader as a file, so it can
                    // be decoded into the bitmap list and uploaded again on submit, not just
                    // displayed.
                    x.image().loadFile(bean.getImages().get(i).getImage(), options, new Callback
                            .CacheCallback<File>() {

                        File result;

                        @Override
                        public boolean onCache(File result) {
                            // Keeps the cached file and returns true to accept the cached result.
                            this.result = result;
                            return true;
                        }

                        @Override
                        public void onSuccess(File result) {
                            // Prefers the file from onCache when one arrived, otherwise uses the
                            // file delivered here.
                            if (this.result == null)
                                this.result = result;
                            Bitmap b = BitmapFactory.decodeFile(this.result.getAbsolutePath());
                            // Loaded images join the upload list only once their callback
                            // succeeds, in the order the callbacks arrive; an image whose load
                            // fails never enters the list or the upload.
                            bitmap.add(b);
                            x.image().bind(imageView, this.result.getAbsolutePath(), options);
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
                    // Inserted just before the add tile, so loaded images take children 0 to n-1
                    // in the post's order.
                    fl.addView(imageView, fl.getChildCount() - 1);

                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A delete dialog cancelled before may have left the flag set.
                            isAddTime=false;
                            showNormalDialog(imageView);
                        }
                    });
                    // Ten children means nine image tiles plus the add tile, the point where the
                    // add tile is hidden.
                    if (fl.getChildCount() == 10) {
                        add_image.setVisibility(View.GONE);
                    }


                }
            }
        }
        // One listener serves both pickers; type decides whether the tapped position is a
        // subcategory of myTypeId or a district.
        elv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (type == 0) {
                    s_category2 = base.categoryConfig.getCategories_2().get(myTypeId).getSubcategories().get(position)
                            .getPinyin();
                }
                // Only filled for the category picker; the district branch writes its label
                // straight into address.
                StringBuilder string = new StringBuilder();
                if (type == 0) {
                    if (base.language.equals("ko")) {
                        string.append(base.categoryConfig.getCategories_2().get(myTypeId).getTitle_ko()).append(" - ")
                                .append(base.categoryConfig.getCategories_2().get(myTypeId).getSubcategories().get
                                        (position).getTitle_ko());
                    } else {
                        string.append(base.categoryConfig.getCategories_2().get(myTypeId).getTitle()).append(" - ")
                                .append(base.categoryConfig.getCategories_2().get(myTypeId).getSubcategories().get
                                        (position).getTitle());
                    }
                } else {
                    if (base.language.equals("ko")) {
                        address.setText(base.position_ko_list.get(position));
                    } else {
                        address.setText(base.position_cn_list.get(position));
                    }
                    // Positions 0 to 10 map to district keys in the same order as the district
                    // lists and the key table in init. For example, tapping row 2 shows
                    // position_cn_list.get(2), or the ko entry, and sets the key "shinan". A
                    // position above 10 changes the label but keeps the previous key.
                    if (position==0){
                        s_address_new = "quancheng";
                    }else if (position==1){
                        s_address_new = "chengyang";
                    }else if (position==2){
                        s_address_new = "shinan";
                    }
                    else if (position==3){
                        s_address_new = "shibei";
                    }
                    else if (position==4){
                        s_address_new = "laoshan";
                    }
                    else if (position==5){
                        s_address_new = "licang";
                    }
                    else if (position==6){
                        s_address_new = "huangdao";
                    }
                    else if (position==7){
                        s_address_new = "jimo";
                    }
                    else if (position==8){
                        s_address_new = "jiaozhou";
                    }
                    else if (position==9){
                        s_address_new = "pingdu";
                    }
                    else if (position==10){
                        s_address_new = "laixi";
                    }
                    // An edited post sends s_address, so the picked key replaces the loaded one.
                    s_address = s_address_new;

                }

                // 只有选择分类时才更新分类，选择地区时保留已选分类
                if (type == 0) {
                    if (base.language.equals("ko")) {
                        s_category1 = base.categoryConfig.getCategories_2().get(myTypeId).getPinyin();
                        s_category2 = base.categoryConfig.getCategories_2().get(myTypeId).getSubcategories().get
                                (position).getPinyin();
                    } else {
                        s_category2 = base.categoryConfig.getCategories_2().get(myTypeId).getSubcategories().get
                                (position).getPinyin();
                        s_category1 = base.categoryConfig.getCategories_2().get(myTypeId).getPinyin();
                    }

                    category.setText(string);
                }
                // Any pick closes the overlay.
                hide(view);
            }
        });
    }

    /**
     * Opens the image editor with request code 3 unless the upload list already holds nine
     * bitmaps; loaded images count toward that limit only after their download succeeds.
     */
    private void addImage(View v) {
        if (bitmap.size() != 9) {
            Intent i = new Intent(this, ImageEditActivity.class);
            startActivityForResult(i, 3);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request code 3; resultCode is not checked, so any returned intent is read,
        // while a null intent adds nothing.
        if (requestCode == 3) {
            if (data != null) {
                // Asks for a collection before decoding a full-size bitmap.
                System.gc();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPurgeable = true;
                // Sample size 1 decodes at full resolution; inPurgeable is ignored by newer
                // Android versions.
                options.inSampleSize = 1;
                // The file path comes from the "image" extra, and the decoded bitmap is appended
                // at the end of the upload list.
                bitmap.add(BitmapFactory.decodeFile(data.getStringExtra("image"), options));

                final ImageView imageView = new ImageView(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((width - base.dip2px(40)) / 3, (width - base
                        .dip2px(40)) / 3);
                lp.setMargins(base.dip2px(10), base.dip2px(10), base.dip2px(10), base.dip2px(10));
                imageView.setLayoutParams(lp);
                imageView.setPadding(base.dip2px(5), base.dip2px(5), base.dip2px(5), base.dip2px(5));
                imageView.setAdjustViewBounds(false);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageBitmap(bitmap.get(bitmap.size() - 1));
                // The delete dialog removes this bitmap from the upload list.
                imageView.setTag(bitmap.get(bitmap.size() - 1));
                fl.addView(imageView, fl.getChildCount() - 1);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Marks this tile as a new image so showNormalDialog offers deletion
                        // instead of the viewer.
                        isAddTime=true;
                        showNormalDialog(imageView);



                    }
                });

                // Same ten-children rule as in init: nine images plus the add tile hides the add
                // tile.
                if (fl.getChildCount() == 10) {
                    add_image.setVisibility(View.GONE);
                }
            }
        }
        // Passed on to the superclass for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets type before notifyDataSetChanged so the list rebuilds from the district source before
     * the overlay appears.
     */
    @Event(R.id.address)
    private void address(View v) {
        type = 1;
        adapter.notifyDataSetChanged();
        select_ll.setVisibility(View.VISIBLE);
    }

    /**
     * Switches the shared list back to the subcategories of myTypeId and shows the overlay.
     */
    @Event(R.id.category)
    private void category(View v) {
        type = 0;
        adapter.notifyDataSetChanged();
        select_ll.setVisibility(View.VISIBLE);
    }

    /**
     * Validates and sends. Edit mode requires s_address, and new mode requires the address label,
     * which is only set by a district pick. Both modes need the title, body and both category
     * keys; any empty field shows a toast and returns.
     */
    @Event(R.id.sure)
    private void submit(View v) {
        String s_title = this.title.getText().toString();
        String s_main = main.getText().toString();
        if (getIntent().getStringExtra("name").equals("not")) {
            if (s_address.length() == 0 || s_category1.length() == 0 || s_category2.length() == 0 || s_title
                    .length() == 0 || s_main.length() == 0) {
                Toast.makeText(this, R.string.to_completed_yo, Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            if (address.length() == 0 || s_title.length() == 0 || s_main.length() == 0 || s_category1.length() == 0
                    || s_category2.length() == 0) {
                Toast.makeText(this, R.string.to_completed_yo, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        submit(s_title, s_main);
    }

    private void submit(String s_title, String s_main) {
        // Every field goes out as a body parameter of one multipart POST.
        RequestParams params = new RequestParams("https://api.forum-app.example:6628/app/v4/bbs_ok.php");
        if (bean != null) {
            params.addBodyParameter("bbs_id", bean.getBbs_id());
        }
        params.addBodyParameter("user_id", base.user.getUser().getUser_id());
        params.addBodyParameter("title", s_title);
        params.addBodyParameter("content", s_main);
        // Edit mode sends the post's district key, or the one picked since. A new post sends the
        // key chosen in the picker, which stays empty until a district row is tapped.
        if (getIntent().getStringExtra("name").equals("not")) {
            params.addBodyParameter("district", s_address);
            params.addBodyParameter("category", s_category1);
            params.addBodyParameter("sub_category", s_category2);
        } else {
            params.addBodyParameter("district", s_address_new);
            params.addBodyParameter("category", s_category1);
            params.addBodyParameter("sub_category", s_category2);
        }
        // Each bitmap becomes a file part; with two bitmaps the parts are bf_file[0] named
        // image0.jpg and bf_file[1] named image1.jpg, each read from the stream Utils.Bitmap2IS
        // returns, with no content type given.
        for (int i = 0; i < bitmap.size(); i++) {
            params.addBodyParameter("bf_file[" + i + "]", Utils
                    .Bitmap2IS(bitmap.get(i)), null, "image" + i + ".jpg");
        }
        // The alert dialog is shown in onStart and dismissed in onFinished, so it covers the whole
        // request.
        Http.post(params, base, new HttpListener() {
            @Override
            public void onSuccess(String result) {
                Log.e("BbsAddActivity", result);
                try {
                    JSONObject json = new JSONObject(result);
                    Toast.makeText(BbsAddActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                    // Code 0 sets result 1 and closes the screen; any other code only shows the
                    // server's msg and keeps the form open. A reply that is not valid JSON is just
                    // logged.
                    if (json.getInt("code") == 0) {
                        setResult(1);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStart() {
                alert.show();
            }

            @Override
            public void onFinished() {
                alert.dismiss();
            }
        });
    }

    /**
     * Bound to the R.id.all view and also called after each pick to close the overlay.
     */
    @Event(R.id.all)
    private void hide(View v) {
        select_ll.setVisibility(View.GONE);
    }

    @Event(R.id.back)
    private void back(View v) {
        // Result 0 tells the caller nothing was posted, unlike the 1 set after a successful
        // submit.
        setResult(0);
        finish();
    }

    /**
     * Serves the shared picker list; every method branches on type, so type and myTypeId must be
     * set before notifyDataSetChanged.
     */
    private class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            int i;
            if (type == 0) {
                i = base.categoryConfig.getCategories_2().get(myTypeId).getSubcategories().size();
                Log.e("sssssss", i + "");
            } else {
                // The district count always comes from position_cn_list, even for Korean, so
                // position_ko_list must be at least as long.
                i = base.position_cn_list.size();
                Log.e("aaa", i + "");
            }
            return i;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            if (type == 0) {
                return base.categoryConfig.getCategories_2().get(myTypeId).getSubcategories().get(position);
            } else {
                if (!base.language.equals("ko")) {
                    return base.position_cn_list.get(position);
                } else {
                    return base.position_ko_list.get(position);
                }
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh holder is made each call but replaced by the tag on reuse; both branches
            // inflate the same layout, so a recycled row works for either list.
            ViewHolder viewHolder = new ViewHolder();
            String s;
            if (type == 0) {

                CategoryConfig.Categories2Bean.SubcategoriesBean bean = base.categoryConfig.getCategories_2().get
                        (myTypeId).getSubcategories().get(position);
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.double_main_adapter, null);
                    viewHolder.itemTitle = (TextView) convertView.findViewById(R.id.title);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                if (base.language.equals("ko")) {
                    viewHolder.itemTitle.setText(bean.getTitle_ko());
                } else {
                    viewHolder.itemTitle.setText(bean.getTitle());
                }
            } else {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.double_main_adapter, null);
                    viewHolder.itemTitle = (TextView) convertView.findViewById(R.id.title);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                if (base.language.equals("ko")) {
                    s = base.position_ko_list.get(position);
                    viewHolder.itemTitle.setText(s);
                } else {
                    s = base.position_cn_list.get(position);
                    viewHolder.itemTitle.setText(s);
                }

            }
            return convertView;
        }

        private class ViewHolder {
            TextView itemTitle;

        }
    }

    private LayoutInflater inflater;
    private List<Bitmap> bitmap;
    private List<Bitmap> bitmap1;
    private List<Uri> list;
    /**
     * For a loaded image, where isAddTime is false, this opens the viewer; for a newly added one
     * it asks to delete. Only edit mode creates loaded tiles, so bean is set on the viewer path.
     */
    private void showNormalDialog(final ImageView imageView){
        if (!isAddTime){
            ArrayList<String> urls=new ArrayList<>();
            for (int i = 0; i < (bean.getImages() == null ? 0 : bean.getImages().size()); i++) {
                urls.add(bean.getImages().get(i).getImage());
            }
            Intent i = new Intent(this, ImageShowActivity.class);
            // Loaded tiles occupy children 0 to n-1 in post order, and new tiles are always
            // inserted after them, so u equals the tapped image's index in urls.
            for (int u=0;u<fl.getChildCount();u++){
                if (imageView==fl.getChildAt(u)){
                    i.putExtra("sign",u);
                    break;
                }
            }
            i.putStringArrayListExtra("urls", urls);
            startActivity(i);
            return;
        }

        AlertDialog.Builder normalDialog =
                new AlertDialog.Builder(BbsAddActivity.this);
        normalDialog.setMessage("确定要删除这张图片吗");
        normalDialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        normalDialog.setPositiveButton(R.string.determine,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes the tile from the layout and its bitmap from the upload list.
                        fl.removeView(imageView);
                        // Removes the tapped image's bitmap, so the upload count drops by one.
                        bitmap.remove(imageView.getTag());
                        // Below nine images the add tile shows again.
                        add_image.setVisibility(View.VISIBLE);
                        isAddTime=false;

                    }
                });
        normalDialog.show();
    }
}
