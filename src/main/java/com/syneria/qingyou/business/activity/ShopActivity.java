/*
 * Shows and edits a merchant's shop details in the business back office. The shop arrives as the
 * "shop" parcel extra, and initView fills the form from its first deal, including the district
 * spinner, the category label and both images. The district comes from a spinner, the category
 * from an expandable-list overlay, the hours from a time picker, and the logo and store photo from
 * ImageEditActivity. Submit validates the form, posts it as multipart together with the picked
 * bitmaps or the cached image files, and on server code 0 reloads the shop and runs initView
 * again. The back button or key then hands the refreshed shop to the caller.
 */
package com.syneria.qingyou.business.activity;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.gson.Gson;
import com.syneria.qingyou.Main;
import com.syneria.qingyou.R;
import com.syneria.qingyou.base.Base;
import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.bean.CategoryConfig;
import com.syneria.qingyou.bean.Shops;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;
import com.syneria.qingyou.tool.ImageEditActivity;
import com.syneria.qingyou.tool.Utils;

import java.io.File;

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
 * 商家后台商家信息页
 */

@ContentView(R.layout.fragment_shop)
public class ShopActivity extends BaseActivity {

    /**
     * Store photo; init gives it focus so the screen opens focused on the image rather than on an
     * edit field, and tapping it opens the editor with request code 4.
     */
    @ViewInject(R.id.activity_store_management_iv_store_photos)
    private ImageView iv_store_photos;

    /**
     * Shop logo; tapping it opens the editor with request code 3.
     */
    @ViewInject(R.id.activity_store_management_iv_avatar_shop)
    private ImageView iv_avatar_shop;

    @ViewInject(R.id.activity_store_management_et_store_name)
    private EditText et_store_name; // 门店名称

    @ViewInject(R.id.alipay_content)
    private EditText alipay_content; // 支付宝支付方式
    @ViewInject(R.id.wechatpay_content)
    private EditText wechatpay_content; // 微信支付方式

    @ViewInject(R.id.activity_store_management_et_contact_number)
    private EditText et_contact_number; // 联系电话

    @ViewInject(R.id.activity_store_management_et_address)
    private EditText et_address; // 地址

    @ViewInject(R.id.activity_store_management_et_business_introduction)
    private EditText et_business_introduction; //todo 营业介绍？

    @ViewInject(R.id.activity_store_management_et_business_profile)
    private EditText et_business_profile; //todo 营业简介？

    /**
     * Its labels come from base's position lists; choosing one writes the matching key to
     * base.location and to the "location" preference.
     */
    @ViewInject(R.id.activity_store_management_sp_hotel_downtown)
    private Spinner sp_hotel_downtown; //todo 旅馆商圈？

    /**
     * showTime parses this text at fixed character positions, and the picker listener writes it
     * back zero-padded, so it must stay in HH:mm form.
     */
    @ViewInject(R.id.activity_store_management_tv_starting_time)
    private TextView tv_starting_time; // 开门时间HH:mm

    @ViewInject(R.id.activity_store_management_tv_end_time)
    private TextView tv_end_time; // 关闭时间HH:mm

    /**
     * Replaced by the Gson-parsed reply after a successful submit; every read uses only
     * getDeals().get(0).
     */
    private Shops shops;

    /**
     * Submit requires both to be true; initView sets them once it has started loading the server
     * images, and onActivityResult sets them when a new picture is picked.
     */
    private boolean is_logo = false, is_image = false;

    /**
     * Decoded from the editor's result file; when not null they are uploaded instead of the cached
     * server files.
     */
    private Bitmap logo, image;

    /**
     * Filled by the loadFile callbacks in initView and null until a cache hit or download
     * completes.
     */
    private File logo_l, image_l;

    /**
     * Pinyin key of the top-level category, seeded from the deal and replaced by onChildClick;
     * submit refuses an empty value.
     */
    public String category = "";

    /**
     * Pinyin key of the subcategory, kept in step with category by initView and onChildClick.
     */
    public String sub_category = "";

    /**
     * Becomes true only when the server answers code 0, and tells back which result to return.
     */
    private boolean setted = false;

    @ViewInject(R.id.elv)
    private ExpandableListView elv;

    /**
     * Created in init before the adapter is attached, because every row view is inflated through
     * it.
     */
    private LayoutInflater inflater;

    /**
     * Overlay holding the category list; selectCategorie shows it, and tapping it or picking a
     * valid subcategory hides it.
     */
    @ViewInject(R.id.select_ll)
    private RelativeLayout select_ll;

    /**
     * Displays the chosen category as "group title - subcategory title".
     */
    @ViewInject(R.id.categorie)
    private TextView categorie;

    /**
     * Exposes base.categoryConfig.getCategories_1() as groups and each group's subcategories as
     * children, reading the config on every call so counts and titles follow its current contents.
     */
    private class Adapter extends BaseExpandableListAdapter{

        @Override
        public int getGroupCount() {
            return base.categoryConfig.getCategories_1().size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A null subcategory list counts as zero children, so such a group expands to nothing.
            return base.categoryConfig.getCategories_1().get(groupPosition).getSubcategories() == null ? 0 : base.categoryConfig.getCategories_1().get(groupPosition).getSubcategories().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return base.categoryConfig.getCategories_1().get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return base.categoryConfig.getCategories_1().get(groupPosition).getSubcategories().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are just positions, which is why hasStableIds reports false.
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
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
            // The recycled view is not reused; a fresh row is inflated on each call and its add
            // icon hidden, and group titles always use the default title even in Korean.
            view = inflater.inflate(R.layout.adapter_add_menu_activity_title, null);
            ImageView add = (ImageView) view.findViewById(R.id.add);
            TextView title = (TextView) view.findViewById(R.id.title);
            add.setVisibility(View.GONE);
            title.setText(base.categoryConfig.getCategories_1().get(groupPosition).getTitle());
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
            if (view == null){
                view = inflater.inflate(R.layout.double_main_adapter, null);
            }
            TextView title = (TextView) view.findViewById(R.id.title);
            StringBuilder sb = new StringBuilder();
            // Korean titles are used when base.language is "ko"; any other language gets the
            // default title.
            if(base.language.equals("ko")){
                sb.append(base.categoryConfig.getCategories_1().get(groupPosition).getSubcategories().get(childPosition).getTitle_ko());
            }else{
                sb.append(base.categoryConfig.getCategories_1().get(groupPosition).getSubcategories().get(childPosition).getTitle());

            }
            title.setText(sb.toString());
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init(){
        if(base.getSdk() < 19){
            findViewById(R.id._title).setVisibility(View.GONE);
        }
        // May be null; initView sends the user to Main in that case.
        shops = getIntent().getParcelableExtra("shop");
        iv_store_photos.setFocusable(true);
        iv_store_photos.setFocusableInTouchMode(true);
        iv_store_photos.requestFocus();
        iv_store_photos.requestFocusFromTouch();

        inflater = LayoutInflater.from(this);
        // initString must attach the spinner adapter before initView selects the shop's district
        // in it.
        initString();
        Adapter adapter = new Adapter();
        elv.setAdapter(adapter);
        initView();
    }

    /**
     * Builds the spinner labels for the current language and a listener that maps the chosen label
     * back to its district key.
     */
    private void initString(){
        String[] position ;
        position = new String[base.position_cn_list.size()];

        if(base.language.equals("zh")){
            for(int i = 0 ; i < base.position_cn_list.size(); i++){
                position[i] = base.position_cn_list.get(i);
            }
        }else{
            for(int i = 0; i < base.position_ko_list.size(); i++){
                position[i] = base.position_ko_list.get(i);
            }
        }

        ArrayAdapter<String> adapter_position = new ArrayAdapter<String>(this, R.layout.spinner_checked_text_light, position);
        adapter_position.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_hotel_downtown.setAdapter(adapter_position);

        // Inside the listener the int parameter named position shadows the array, so the array is
        // reached through this final copy.
        final String[] final_position = position;
        sp_hotel_downtown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if(base.language.equals("zh")){
                    // The label is the map key: choosing index 2 looks up final_position[2] in
                    // position_cn (or position_ko) and stores the resulting district value.
                    base.location = base.position_cn.get(final_position[position]);
                }else {
                    base.location = base.position_ko.get(final_position[position]);
                }
                // apply writes the preference in the background without blocking the UI thread.
                sharedPreferences.edit().putString("location",base.location).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Fills every field from the first deal and starts loading both images; it runs again after
     * each successful submit via loadingShop. Without a shop or deal list it opens Main and closes
     * this screen.
     */
    private void initView(){
        if(shops == null || shops.getDeals() == null){
            Intent intent = new Intent(this, Main.class);
            startActivity(intent);
            finish();
            return;
        }
        // The deal stores a district key; position_cn_r turns it into a Chinese label, whose index
        // in position_cn_list becomes the spinner selection. A label at index 3 selects 3, a
        // missing one makes the loop stop at size and falls back to 0, and an empty district
        // leaves the spinner as it is.
        String s = shops.getDeals().get(0).getLocation().getDistrict();
        int i = 0;
        if(s.length() != 0){
            while (i < base.position_cn_list.size() && !base.position_cn_list.get(i).equals(base.position_cn_r.get(s))){ i++; }
            i = i >= base.position_cn_list.size() ? 0 : i;
            sp_hotel_downtown.setSelection(i);
        }
        // s is reused here for the category label.
        s = "";
        if(shops.getDeals().get(0).getCategory().length() != 0){
            i = 0;
            // Finds the group whose pinyin equals the deal's category; i ends at size when none
            // matches.
            while(i < base.categoryConfig.getCategories_1().size() && !base.categoryConfig.getCategories_1().get(i).getPinyin().equals(shops.getDeals().get(0).getCategory())){ i++; }

            int j = 0;
            // Searches that group's subcategories for the deal's sub_category, and the i < size
            // guard keeps j at 0 when no group matched. With the group at 1 and the third child
            // matching, i = 1 and j = 2, and the label reads "group title - child title".
            while(i < base.categoryConfig.getCategories_1().size() && j < base.categoryConfig.getCategories_1().get(i).getSubcategories().size() && !base.categoryConfig.getCategories_1().get(i).getSubcategories().get(j).getPinyin().equals(shops.getDeals().get(0).getSub_category())){ j++; }
            // Keys that the config lacks leave the label empty.
            if(i == base.categoryConfig.getCategories_1().size() || j == base.categoryConfig.getCategories_1().get(i).getSubcategories().size()) {
                s = "";
            }else if(base.language.equals("ko")) {
                s = base.categoryConfig.getCategories_1().get(i).getTitle_ko() + " - " + base.categoryConfig.getCategories_1().get(i).getSubcategories().get(j).getTitle_ko();
            }else{
                s = base.categoryConfig.getCategories_1().get(i).getTitle() + " - " + base.categoryConfig.getCategories_1().get(i).getSubcategories().get(j).getTitle() ;
            }
        }
        // A deal with an empty category leaves the label blank.
        categorie.setText(s);

        et_store_name.setText(shops.getDeals().get(0).getTitle());
        tv_starting_time.setText(shops.getDeals().get(0).getOpening_time());
        tv_end_time.setText(shops.getDeals().get(0).getClosing_time());
        et_contact_number.setText(shops.getDeals().get(0).getTelephone());
        et_address.setText(shops.getDeals().get(0).getLocation().getAddress1());
        et_business_introduction.setText(shops.getDeals().get(0).getDeal_detail());
        et_business_profile.setText(shops.getDeals().get(0).getDeal_description());
        // Copied so that a submit without a new pick resends the deal's existing category keys.
        category = shops.getDeals().get(0).getCategory();
        sub_category = shops.getDeals().get(0).getSub_category();
        alipay_content.setText(shops.getDeals().get(0).getDeal_alipay());
        wechatpay_content.setText(shops.getDeals().get(0).getDeal_wechat());
        // Options for loadFile, which only fetches the image files for upload, with the memory
        // cache off and auto-rotation on.
        ImageOptions options = new ImageOptions.Builder()
                .setSize(0, 0)
                .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
                .setPlaceholderScaleType(ImageView.ScaleType.CENTER_CROP)
                .setLoadingDrawableId(R.drawable.loading2x)
                .setFailureDrawableId(R.drawable.add_image)
                .setUseMemCache(false).setIgnoreGif(false)
                .setAutoRotate(true)
                .build();
        // Options for showing the images, with the same crop and placeholders but its own request
        // cache settings.
        ImageOptions o = new ImageOptions.Builder()
                .setSize(0, 0)
                .setPlaceholderScaleType(ImageView.ScaleType.CENTER_CROP)
                .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
                .setLoadingDrawableId(R.drawable.loading2x)
                .setFailureDrawableId(R.drawable.add_image)
                .setUseMemCache(false).setIgnoreGif(false)
                .setAutoRotate(false)
                .setParamsBuilder(new ImageOptions.ParamsBuilder() {
                    @Override
                    public RequestParams buildParams(RequestParams requestParams, ImageOptions imageOptions) {
                        // 1000 * 3600 ms is 3,600,000 ms, so a cached response counts as fresh for
                        // one hour.
                        requestParams.setCacheMaxAge(1000 * 3600);
                        // 100 * 1024 * 1024 gives a 104,857,600-byte cache limit.
                        requestParams.setCacheSize(100 * 1024 * 1024);
                        return requestParams;
                    }
                })
                .build();
        // Displays the server's store photo and logo; these binds do not fill image_l or logo_l.
        x.image().bind(iv_store_photos, shops.getDeals().get(0).getImage_url(), o);
        x.image().bind(iv_avatar_shop, shops.getDeals().get(0).getLogo_url(), o);
        // 取得图片缓存文件，未重新选图时提交用
        x.image().loadFile(shops.getDeals().get(0).getImage_url(), options, new Callback.CacheCallback<File>() {
            @Override
            public boolean onCache(File file) {
                // Both onCache and onSuccess store into image_l, so whichever path delivers the
                // file supplies submit's fallback upload.
                image_l = file;
                return true;
            }

            @Override
            public void onSuccess(File file) {
                image_l = file;
                Log.e("ShopActivity", image_l.getAbsolutePath());
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                // On failure image_l stays null, so submit sends no store photo part unless a new
                // one is picked.
                throwable.printStackTrace();
            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });

        // Same loading as above for the logo, storing its file in logo_l.
        x.image().loadFile(shops.getDeals().get(0).getLogo_url(), options, new Callback.CacheCallback<File>() {
            @Override
            public boolean onCache(File file) {
                logo_l = file;
                return true;
            }

            @Override
            public void onSuccess(File file) {
                logo_l = file;
                Log.e("ShopActivity", logo_l.getAbsolutePath());
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                throwable.printStackTrace();
            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });
        // Set without waiting for the loads above, so a shop with existing images passes submit's
        // check at once.
        is_image = true;
        is_logo = true;
    }

    /**
     * 点击头像事件编辑头像&Logo
     */
    @Event(R.id.activity_store_management_iv_avatar_shop)
    private void avatar_shop(View v){
        // Request code 3 routes the editor's result to the logo branch of onActivityResult.
        Intent i = new Intent(this, ImageEditActivity.class);
        startActivityForResult(i, 3);
    }

    /**
     * 点击门店照片传照片
     */
    @Event(R.id.activity_store_management_iv_store_photos)
    private void store_phonos(View v){
        // Request code 4 routes the editor's result to the store photo branch of onActivityResult.
        Intent i = new Intent(this, ImageEditActivity.class);
        startActivityForResult(i, 4);
    }

    /**
     * 检查信息，上传信息
     */
    @Event(R.id.activity_store_management_btn_submit)
    private void submit(View v){
        // Text fields are trimmed, but the two times and both payment fields are sent as they
        // stand.
        String store_name = et_store_name.getText().toString().trim();
        String starting_time = tv_starting_time.getText().toString();
        String end_time = tv_end_time.getText().toString();
        String contact_number = et_contact_number.getText().toString().trim();
        // The spinner's selected row is read as a TextView and its shown label is what goes on, to
        // be turned into a district key later.
        TextView s = (TextView) sp_hotel_downtown.getSelectedView();
        String hotel_downtown = s.getText().toString().trim();
        String address = et_address.getText().toString().trim();
        String business_introduction = et_business_introduction.getText().toString().trim();
        String business_profile = et_business_profile.getText().toString().trim();
        String s_alipay = alipay_content.getText().toString();
        String s_wechatpay = wechatpay_content.getText().toString();
        // The business profile and both payment fields are optional; any other empty field, a
        // missing category or an image flag still false shows a toast and sends nothing.
        if(store_name.isEmpty() || starting_time.isEmpty() || end_time.isEmpty()
                || contact_number.isEmpty() || hotel_downtown.isEmpty() || address.isEmpty()
                || business_introduction.isEmpty() || category.isEmpty() || sub_category.isEmpty()
                || !is_image || !is_logo ){
            Toast.makeText(this, R.string.to_completed_yo, Toast.LENGTH_SHORT).show();
        }else {
            // All ten parameters are Strings, so this argument order must match the overload's
            // parameter order; a swap would still compile.
            submit(store_name,
                    contact_number,
                    address,
                    business_introduction,
                    business_profile,
                    hotel_downtown,
                    starting_time,
                    end_time,
                    s_alipay,
                    s_wechatpay
            );
        }
    }

    /**
     * 上传信息
     */
    private void submit(
            final String store_name,
            final String contact_number,
            final String address,
            final String business_introduction,
            final String business_profile,
            final String hotel_downtown,
            final String starting_time,
            final String end_time,
            final String s_alipay,
            final String s_wechatpay
    ){
        // Debug-only logging of the chosen label and its Chinese-map key.
        if(Base.DEBUG){
            Log.e("ShopActivity",hotel_downtown);
            Log.e("ShopActivity",base.position_cn.get(hotel_downtown));
        }
        // Multipart is needed so the image parts can travel as file uploads beside the text
        // fields.
        RequestParams params = new RequestParams("https://backend.example:6628/app/v3/deals_ok.php");
        params.setMultipart(true);
        // The current user's id from base.user identifies the owner.
        params.addBodyParameter("user_id", base.user.getUser().getUser_id());
        // 已有商店时上传其id
        if(shops != null){
            // The existing deal's id goes first in the string concatenation so the number is sent
            // as text.
            params.addBodyParameter("deal_id", "" + shops.getDeals().get(0).getDeal_id());
        }
        params.addBodyParameter("title", store_name);
        params.addBodyParameter("telephone", contact_number);
        params.addBodyParameter("address1", address);
        params.addBodyParameter("deal_detail", business_introduction);
        params.addBodyParameter("deal_description", business_profile);
        // The label is mapped to its district key through the map for the app's language resource,
        // either position_ko or position_cn.
        if(getString(R.string.language).equals("ko")) {
            params.addBodyParameter("district", base.position_ko.get(hotel_downtown));
        }else {
            params.addBodyParameter("district", base.position_cn.get(hotel_downtown));
        }
        params.addBodyParameter("opening_time", starting_time);
        params.addBodyParameter("closing_time", end_time);
        params.addBodyParameter("category", category);
        params.addBodyParameter("sub_category", sub_category);
        params.addBodyParameter("deal_alipay", s_alipay);
        params.addBodyParameter("deal_wechat", s_wechatpay);
        // A bitmap picked in this session takes priority; otherwise the cached server copy in
        // image_l is re-sent once it has loaded, and no store photo part is sent before that.
        // bf_file[1] carries the store photo.
        if(image != null){
            params.addBodyParameter("bf_file[1]", Utils.Bitmap2IS(image), "jpg", "image1.jpg");
        }else if(image_l != null){
            params.addBodyParameter("bf_file[1]", image_l, null, "image1.jpg");
        }
        // Same rule for the logo: a new bitmap wins, else the cached file in logo_l, once loaded,
        // is sent as bf_file[0].
        if(logo != null){
            params.addBodyParameter("bf_file[0]", Utils.Bitmap2IS(logo), "jpg", "image0.jpg");
        }else if(logo_l != null){
            params.addBodyParameter("bf_file[0]", logo_l, null, "image0.jpg");
        }

        // The shared alert dialog is shown while the request runs and dismissed when it finishes.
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
                    // The server's msg is shown whatever the code; a reply that is not valid JSON
                    // only prints a stack trace.
                    Toast.makeText(ShopActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                    // Code 0 marks the shop as saved and fetches it again so the form shows what
                    // the server stored.
                    if(json.getInt("code") == 0 ){
                        setted = true;
                        loadingShop(0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the user's shop with a GET carrying user_id, replaces shops with the Gson result and
     * reruns initView, which refills the fields, restarts the image loads and resets both image
     * flags.
     */
    private void loadingShop(final int index){
        RequestParams params = new RequestParams("https://backend.example:6628/app/v3/deals_cnt.php");
        params.addQueryStringParameter("user_id", base.user.getUser().getUser_id());
        Http.get(params, base, new HttpListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onSuccess(String result) {
                Gson g = new Gson();
                // If the reply carries no deal list, initView sends the user to Main.
                shops = g.fromJson(result, Shops.class);
                initView();
            }
        });
    }

    @Event(value = {R.id.activity_store_management_ll_starting_time, R.id.activity_store_management_ll_end_time})
    private void showTime(View v){
        // Seeds the picker from the tapped field's current text and records which field the
        // listener should write to.
        int hour;
        int minute;
        if(v.getId() == R.id.activity_store_management_ll_starting_time){
            // The text must be in HH:mm form: "09:30" gives hour 9 from characters 0-1 and minute
            // 30 from characters 3-4. A shop without hours starts the picker at 00:00.
            hour = tv_starting_time.length() == 0 ? 0 : Integer.parseInt(tv_starting_time.getText().toString().substring(0, 2));
            minute = tv_starting_time.length() == 0 ? 0 : Integer.parseInt(tv_starting_time.getText().toString().substring(3, 5));
        }else{
            hour = tv_end_time.length() == 0 ? 0 : Integer.parseInt(tv_end_time.getText().toString().substring(0, 2));
            minute = tv_end_time.length() == 0 ? 0 : Integer.parseInt(tv_end_time.getText().toString().substring(3, 5));
        }
        // The last argument true shows a 24-hour picker, matching the 00-23 hours the fields hold.
        TimePickerDialog tpd = new TimePickerDialog(this, setting, hour, minute, true);
        if(v.getId() == R.id.activity_store_management_ll_starting_time){
            // Set before show so the listener knows the target field when onTimeSet fires.
            select_time = "start";
        }else{
            select_time = "end";
        }
        tpd.show();

    }

    /**
     * Pads hour and minute to two digits, so 7 and 5 become "07:05", the form showTime's
     * substrings expect.
     */
    private TimePickerDialog.OnTimeSetListener setting = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
            if (select_time.equals("end")) {
                tv_end_time.setText((hourOfDay < 10 ? "0" : "") + hourOfDay + ":" + (minute < 10 ? "0" : "") + minute);
            } else {
                tv_starting_time.setText((hourOfDay < 10 ? "0" : "") + hourOfDay + ":" + (minute < 10 ? "0" : "") + minute);
            }
        }
    };

    /**
     * Only "end" selects the closing time; any other value writes to the opening time.
     */
    private String select_time = "start";

    /**
     * Stores the tapped child's group and subcategory pinyin, and for a non-empty subcategory
     * updates the label and closes the overlay.
     */
    @Event(value = R.id.elv, type = ExpandableListView.OnChildClickListener.class)
    private boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
        category = base.categoryConfig.getCategories_1().get(groupPosition).getPinyin();
        sub_category = base.categoryConfig.getCategories_1().get(groupPosition).getSubcategories().get(childPosition).getPinyin();
        // An empty subcategory key consumes the click and keeps the overlay open, but category and
        // sub_category have already changed, so submit refuses until another child is picked.
        if(sub_category.length() == 0 ){
            return true;
        }else{
            StringBuilder string = new StringBuilder();
            if(base.language.equals("ko")) {
                string.append(base.categoryConfig.getCategories_1().get(groupPosition).getTitle_ko()).append(" - ").append(base.categoryConfig.getCategories_1().get(groupPosition).getSubcategories().get(childPosition).getTitle_ko());
            }else{
                string.append(base.categoryConfig.getCategories_1().get(groupPosition).getTitle()).append(" - ").append(base.categoryConfig.getCategories_1().get(groupPosition).getSubcategories().get(childPosition).getTitle());
            }
            categorie.setText(string);
            // hide ignores its argument and just closes the overlay.
            hide(view);
        }
        return false;
    }

    /**
     * Opens the category overlay above the form.
     */
    @Event(R.id.activity_store_management_ll_activity_all)
    private void selectCategorie(View v){
        select_ll.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code and a non-null data decide what happens: code 3 replaces the logo
        // and code 4 the store photo, each decoded at full size (inSampleSize 1) from the file
        // path in the "image" extra.
        if(requestCode == 3 && data != null){
            System.gc();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inSampleSize = 1;
            logo = BitmapFactory.decodeFile(data.getStringExtra("image"), options);
            iv_avatar_shop.setImageBitmap(logo);
            is_logo = true;
        }else if(requestCode == 4 && data != null){
            System.gc();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inSampleSize = 1;
            image = BitmapFactory.decodeFile(data.getStringExtra("image"), options);
            iv_store_photos.setImageBitmap(image);
            is_image = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns to the caller and closes the screen, passing the reloaded shop when a submit
     * succeeded.
     */
    @Event(R.id.commodity_back)
    private void back(View v){
        // After a successful submit the caller gets result code 2 with the updated shop;
        // otherwise it gets 0.
        if(setted){
            Intent i = new Intent();
            // This is the shop as reloaded by loadingShop, not the parcel this screen started
            // with.
            i.putExtra("data", shops);
            setResult(2, i);
        }else{
            setResult(0);
        }
        finish();
    }

    @Event(R.id.select_ll)
    private void hide(View v){
        select_ll.setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through back, so it returns the same result as the back button; super
        // still handles the key afterwards.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            back(null);
        }
        return super.onKeyDown(keyCode, event);
    }
}
