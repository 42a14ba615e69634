/*
 * Lets the user write a forum post, or edit one passed in as the "data" extra, and upload it. The
 * district, category and sub-category come from one shared ExpandableListView picker whose
 * contents follow the type field. Images sit as square tiles in a FlexboxLayout ahead of a
 * trailing add tile. The bitmap list holds what will be uploaded. In edit mode it is filled from
 * the post's image URLs; new pictures come back from ImageEditActivity through onActivityResult.
 * submit checks that every field is filled, then posts them all with the bitmaps as multipart
 * files and closes with result 1 when the server replies code 0.
 */
package com.syneria.qingyou;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.flexbox.FlexboxLayout;
import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.bean.Bbs;
import com.syneria.qingyou.bean.CategoryConfig;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;
import com.syneria.qingyou.tool.ImageEditActivity;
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

@ContentView(R.layout.activity_bbs_add)
public class BbsAddActivity extends BaseActivity {
    @ViewInject(R.id.address)
    private TextView address;
    @ViewInject(R.id.category)
    private TextView category;
    @ViewInject(R.id.elv)
    private ExpandableListView elv;
    @ViewInject(R.id.title)
    private EditText title;
    @ViewInject(R.id.main)
    private EditText main;
    @ViewInject(R.id.select_ll)
    private RelativeLayout select_ll;
    @ViewInject(R.id.fl)
    private FlexboxLayout fl;
    @ViewInject(R.id.title_)
    private TextView title_;
    /**
     * Holds the images to upload, one entry per visible image tile; submit sends them in this
     * order as bf_file[0], bf_file[1], and so on.
     */
    private List<Uri> list;
    private List<Bitmap> bitmap;
    private LayoutInflater inflater;

    /**
     * Serves either the category tree or the flat district list, depending on type, so it must be
     * refreshed whenever type changes.
     */
    private Adapter adapter;
    private int type = 0; // 0: category 1: address

    /**
     * These three start empty and are filled only by the picker or from the edited post; submit
     * refuses to send while any is empty.
     */
    private String s_address = "";
    private String s_category1 = "";
    private String s_category2 = "";

    /**
     * Non-null only when editing an existing post; it switches the heading, pre-fills the form and
     * adds bbs_id to the upload.
     */
    private Bbs.BbsBean bean;
    private ImageView add_image;
    /**
     * Screen width in pixels, used to size every image tile.
     */
    private int width;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        // The display size is read once here, so tile sizes do not follow later size changes.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        width = size.x;

        bitmap = new ArrayList<>();
        list = new ArrayList<>();

        // The add tile is added to the flexbox first and stays last; every image tile is inserted
        // at getChildCount() - 1, just before it.
        add_image = new ImageView(this);
        // Three tiles per row: the width minus base.dip2px(60) (the tiles' side margins), split
        // three ways. If width is 1080 and base.dip2px(60) returns 180, each tile is 900 / 3 = 300
        // px square.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((width - base.dip2px(60)) / 3, (width - base.dip2px(60)) / 3);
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

        bean = getIntent().getParcelableExtra("data");

        if (bean != null) {
            title_.setText(R.string.edit);
            title.setText(bean.getTitle());
            s_address = bean.getDistrict();
            s_category1 = bean.getCategory();
            s_category2 = bean.getSub_category();

            int i;
            // Finds the index of the post's category by matching its pinyin key, then the
            // sub-category inside it, so their localized titles can be shown.
            for (i = 0; i < base.categoryConfig.getCategories_2().size(); i++) {
                if (base.categoryConfig.getCategories_2().get(i).getPinyin().equals(s_category1)) {
                    break;
                }
            }
            int j;
            for (j = 0; j < base.categoryConfig.getCategories_2().get(i).getSubcategories().size(); j++) {
                if (base.categoryConfig.getCategories_2().get(i).getSubcategories().get(j).getPinyin().equals(s_category2)) {
                    break;
                }
            }

            // Korean UI reads the *_ko names; any other language uses the default titles. The
            // address label is looked up from the stored district value through the reverse maps.
            if (base.language.equals("ko")) {
                address.setText(base.position_ko_r.get(s_address));
                category.setText(base.categoryConfig.getCategories_2().get(i).getTitle_ko() + " - " + base.categoryConfig.getCategories_2().get(i).getSubcategories().get(j).getTitle_ko());
            } else {
                address.setText(base.position_cn_r.get(s_address));
                category.setText(base.categoryConfig.getCategories_2().get(i).getTitle() + " - " + base.categoryConfig.getCategories_2().get(i).getSubcategories().get(j).getTitle());
            }

            main.setText(bean.getContent());

            // A post with no image list is treated as having zero images.
            for (i = 0; i < (bean.getImages() == null ? 0 : bean.getImages().size()); i++) {
                final ImageView imageView = new ImageView(this);
                LinearLayout.LayoutParams l = new LinearLayout.LayoutParams((width - base.dip2px(60)) / 3, (width - base.dip2px(60)) / 3);
                l.setMargins(base.dip2px(10), base.dip2px(10), base.dip2px(10), base.dip2px(10));
                imageView.setLayoutParams(l);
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

                // Each image becomes a bitmap for re-upload. It is appended only when its load
                // succeeds; a failed load is told and its tile removed, as the submit leaves it
                // out. Entries follow completion order, not list order.
                x.image().loadFile(bean.getImages().get(i).getImage(), options, new Callback.CacheCallback<File>() {
                    // Set when xUtils serves the file from its cache, so onSuccess decodes that
                    // cached file and does not overwrite it.
                    File result;

                    @Override
                    public boolean onCache(File result) {
                        this.result = result;
                        // Returning true takes the cached file as the result.
                        return true;
                    }

                    @Override
                    public void onSuccess(File result) {
                        if (this.result == null)
                            this.result = result;

                        Bitmap b = BitmapFactory.decodeFile(this.result.getAbsolutePath());
                        bitmap.add(b);
                        x.image().bind(imageView, this.result.getAbsolutePath(), options);
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        ex.printStackTrace();
                        Toast.makeText(BbsAddActivity.this, R.string.load_erro, Toast.LENGTH_SHORT).show();
                        fl.removeView(imageView);
                        // Removing a tile always leaves fewer than nine images, so the add tile is
                        // shown again.
                        add_image.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onCancelled(CancelledException cex) {

                    }

                    @Override
                    public void onFinished() {

                    }
                });
                // The tile is added at once, before its image loads, and shows the loading
                // drawable until bind runs.
                fl.addView(imageView, fl.getChildCount() - 1);

                // Ten children means nine image tiles plus the add tile, so no more images may be
                // added.
                if (fl.getChildCount() == 10) {
                    add_image.setVisibility(View.GONE);
                }
            }
        }
    }

    private void addImage (View v) {
        // At most nine images: the editor is opened only while fewer than nine bitmaps are held.
        // Request code 3 is matched in onActivityResult.
        if (bitmap.size() != 9) {
            Intent i = new Intent(this, ImageEditActivity.class);
            startActivityForResult(i, 3);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the editor's request code with returned data is handled; the editor returns the
        // chosen file's path in the "image" extra.
        if (requestCode == 3 && data != null) {
            System.gc();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            // Sample size 1 decodes the picture at full resolution.
            options.inSampleSize = 1;
            bitmap.add(BitmapFactory.decodeFile(data.getStringExtra("image"), options));

            ImageView imageView = new ImageView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((width - base.dip2px(60)) / 3, (width - base.dip2px(60)) / 3);
            lp.setMargins(base.dip2px(10), base.dip2px(10), base.dip2px(10), base.dip2px(10));
            imageView.setLayoutParams(lp);
            imageView.setPadding(base.dip2px(5), base.dip2px(5), base.dip2px(5), base.dip2px(5));
            imageView.setAdjustViewBounds(false);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The new tile shows the bitmap that was just appended, so bitmap order matches tile
            // order.
            imageView.setImageBitmap(bitmap.get(bitmap.size() - 1));

            fl.addView(imageView, fl.getChildCount() - 1);

            // Same nine-image limit as in init: ten children hides the add tile.
            if (fl.getChildCount() == 10) {
                add_image.setVisibility(View.GONE);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Event(R.id.address)
    private void address(View v) {
        // Switch the picker to districts before showing it; notifyDataSetChanged makes the adapter
        // rebuild its rows for the new type.
        type = 1;
        adapter.notifyDataSetChanged();

        select_ll.setVisibility(View.VISIBLE);
    }

    @Event(R.id.category)
    private void category(View v) {
        // Switch the picker to the two-level category tree.
        type = 0;
        adapter.notifyDataSetChanged();

        select_ll.setVisibility(View.VISIBLE);
    }

    @Event(value = R.id.elv, type = ExpandableListView.OnGroupClickListener.class)
    private boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        if (type == 1) {
            s_address = base.position_cn.get(base.position_cn_list.get(groupPosition));

            if (base.language.equals("ko")) {
                address.setText(base.position_ko_list.get(groupPosition));
            } else {
                address.setText(base.position_cn_list.get(groupPosition));
            }

            hide(v);

            // Returning true consumes the click and closes the picker. In category mode, false
            // lets the list expand or collapse the group.
            return true;
        }

        return false;
    }

    @Event(value = R.id.elv, type = ExpandableListView.OnChildClickListener.class)
    private boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        s_category1 = base.categoryConfig.getCategories_2().get(groupPosition).getPinyin();
        s_category2 = base.categoryConfig.getCategories_2().get(groupPosition).getSubcategories().get(childPosition).getPinyin();

        StringBuilder string = new StringBuilder();

        if (base.language.equals("ko")) {
            string.append(base.categoryConfig.getCategories_2().get(groupPosition).getTitle_ko()).append(" - ").append(base.categoryConfig.getCategories_2().get(groupPosition).getSubcategories().get(childPosition).getTitle_ko());
        } else {
            string.append(base.categoryConfig.getCategories_2().get(groupPosition).getTitle()).append(" - ").append(base.categoryConfig.getCategories_2().get(groupPosition).getSubcategories().get(childPosition).getTitle());
        }

        category.setText(string);
        hide(v);
        
        return false;
    }

    @Event({2131493041, 2131493065})
    private void submit(View v) {
        String s_title = title.getText().toString();
        String s_main = main.getText().toString();

        // All five values must be non-empty. The image count is not checked, so a post with no
        // images is allowed.
        if (s_address.length() != 0 && s_category1.length() != 0 && s_category2.length() != 0 && s_title.length() != 0 && s_main.length() != 0) {
            submit(s_title, s_main);
        } else {
            Toast.makeText(this, R.string.to_completed_yo, Toast.LENGTH_SHORT).show();
        }
    }

    private void submit(String s_title, String s_main) {
        // Field names match what the server expects. bbs_id is present only when editing.
        RequestParams params = new RequestParams("https://json.forum-service.example:6628/app/v3/bbs_ok.php");
        if (bean != null)
            params.addBodyParameter("bbs_id", bean.getBbs_id());

        params.addBodyParameter("user_id", base.user.getUser().getUser_id());
        params.addBodyParameter("title", s_title);
        params.addBodyParameter("content", s_main);
        params.addBodyParameter("district", s_address);
        params.addBodyParameter("category", s_category1);
        params.addBodyParameter("sub_category", s_category2);

        // Each bitmap is sent as a separate file part named image0.jpg, image1.jpg and so on.
        for (int i = 0; i < bitmap.size(); i++)
            params.addBodyParameter("bf_file[" + i + "]", Utils.Bitmap2IS(bitmap.get(i)), null, "image" + i + ".jpg");

        Http.post(params, base, new HttpListener() {
            @Override
            public void onStart() {
                // The shared progress dialog spans the whole request.
                alert.show();
            }

            @Override
            public void onFinished() {
                alert.dismiss();
            }

            @Override
            public void onSuccess(String result) {
                Log.e("BbsAddActivity", result);
                try {
                    JSONObject json = new JSONObject(result);
                    // The server's msg is shown for every parsed reply, success or not. Only code
                    // 0 sets result 1 and closes the screen.
                    Toast.makeText(BbsAddActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();

                    if (json.getInt("code") == 0) {
                        BbsAddActivity.this.setResult(1);
                        BbsAddActivity.this.finish();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Event(R.id.ll_alert)
    private void hide(View v) {
        select_ll.setVisibility(View.GONE);
    }

    @Event(R.id.back)
    private void back(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    private class Adapter extends BaseExpandableListAdapter {
        /**
         * Every method reads type, so a change of type must be followed by notifyDataSetChanged.
         */
        @Override
        public int getGroupCount() {
            return (type == 0 ? base.categoryConfig.getCategories_2().size() : base.position_cn_list.size());
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Districts are a flat list, so they never have children.
            return (type == 0 ? base.categoryConfig.getCategories_2().get(groupPosition).getSubcategories().size() : 0);
        }

        @Override
        public Object getGroup(int groupPosition) {
            return (type == 0 ? base.categoryConfig.getCategories_2().get(groupPosition) : base.position_cn_list.get(groupPosition));
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return (type == 0 ? base.categoryConfig.getCategories_2().get(groupPosition).getSubcategories().get(childPosition) : null);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View view;

            if (type == 0) {
                view = inflater.inflate(R.layout.adapter_add_menu_activity_title, null);
                // Category groups reuse a layout that has an add button, hidden here.
                view.findViewById(R.id.add).setVisibility(View.GONE);
            } else {
                view = inflater.inflate(R.layout.double_main_adapter, null);
            }

            TextView title = view.findViewById(R.id.title);

            if (type == 0) {
                if (base.language.equals("ko")) {
                    title.setText(base.categoryConfig.getCategories_2().get(groupPosition).getTitle_ko());
                } else {
                    title.setText(base.categoryConfig.getCategories_2().get(groupPosition).getTitle());
                }

            } else {
                if (base.language.equals("ko")) {
                    title.setText(base.position_ko_list.get(groupPosition));
                } else {
                    title.setText(base.position_cn_list.get(groupPosition));
                }
            }

            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            CategoryConfig.Categories2Bean.SubcategoriesBean bean = base.categoryConfig.getCategories_2().get(groupPosition).getSubcategories().get(childPosition);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.double_main_adapter, null);
            }
            TextView title = convertView.findViewById(R.id.title);

            if (base.language.equals("ko")) {
                title.setText(bean.getTitle_ko());
            } else {
                title.setText(bean.getTitle());
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
