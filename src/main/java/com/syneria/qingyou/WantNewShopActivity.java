/*
 * Collects a merchant application (name, opening hours, phone, district, address, two
 * descriptions, category, identity type, payment accounts and up to six photos) and posts it as
 * one multipart request. The activity either shows the form or, when started with a true "status"
 * extra or after a successful submission, switches to a status view that hides the form and the
 * submit button. The shared field select_image records which target the time picker or the image
 * editor result belongs to, so every tap handler sets it before opening the dialog or starting
 * ImageEditActivity. The category comes from an expandable list built over base.categoryConfig,
 * and the district comes from a spinner built over base's position lists.
 */
package com.syneria.qingyou;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.bean.CategoryConfig;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;
import com.syneria.qingyou.tool.ImageEditActivity;
import com.syneria.qingyou.tool.Utils;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_want_new_shop)
public class WantNewShopActivity extends BaseActivity {
    @ViewInject(R.id.name)
    private EditText name;
    @ViewInject(R.id.start_time)
    private TextView start_time;
    @ViewInject(R.id.end_time)
    private TextView end_time;
    @ViewInject(R.id.tel_number)
    private EditText tel_number;
    @ViewInject(R.id.hotel_downtown)
    private Spinner hotel_downtown;
    @ViewInject(R.id.address)
    private EditText address;
    @ViewInject(R.id.profile)
    private EditText profile;
    @ViewInject(R.id.introduction)
    private EditText introduction;

    @ViewInject(R.id.elv)
    private ExpandableListView elv;
    @ViewInject(R.id.select_ll)
    private RelativeLayout select_ll;
    @ViewInject(R.id.categorie)
    private TextView categorie;

    @ViewInject(R.id.schedule)
    private ImageView schedule;
    @ViewInject(R.id.info_ll)
    private LinearLayout info_ll;
    @ViewInject(R.id.ll_info)
    private LinearLayout ll_info;
    @ViewInject(R.id._title)
    private LinearLayout _title;
    @ViewInject(R.id._submit)
    private TextView _submit;
    @ViewInject(R.id.type)
    private TextView type;
    @ViewInject(R.id.license_ll)
    private LinearLayout license_ll;

    /**
     * Built once in init and reused for both the start time and the end time; onTimeSet decides
     * which label to fill.
     */
    private TimePickerDialog tpd;

    /**
     * Shared selector. The time picker uses 0 for start and 1 for end, and the image taps use 1 to
     * 6 for logo, store photo, card, surroundings, license 1 and license 2; onTimeSet and
     * onActivityResult read it.
     */
    private int select_image = 0;

    /**
     * Each flag is set in onActivityResult once its slot receives a picture, and submit checks
     * these flags rather than the bitmaps.
     */
    private boolean is_logo = false;
    private boolean is_image = false;
    private boolean is_card = false;
    private boolean is_surroundings = false;
    private boolean is_license1 = false;
    private boolean is_license2 = false;

    @ViewInject(R.id.avatar_shop)
    private ImageView avatar_shop;
    @ViewInject(R.id.store_photos)
    private ImageView store_photos;
    @ViewInject(R.id.card_image)
    private ImageView card_image;
    @ViewInject(R.id.surroundings_image)
    private ImageView surroundings_image;
    @ViewInject(R.id.license1_image)
    private ImageView license1_image;
    @ViewInject(R.id.license2_image)
    private ImageView license2_image;

    private Bitmap logo;
    private Bitmap image;
    /**
     * Slots 3 to 6 (card, surroundings, license 1, license 2) are stored at indexes 0 to 3; the
     * array is allocated in init.
     */
    private Bitmap[] list;

    /**
     * Server-side district value, looked up from the spinner's display text each time an item is
     * selected.
     */
    private String location;

    /**
     * Pinyin keys of the chosen group and child category. category starts empty, so submit rejects
     * the form until a category is picked.
     */
    private String category = "";
    private String sub_category;

    @ViewInject(R.id.type_ll)
    private LinearLayout type_ll;
    @ViewInject(R.id.alipay_content)
    private EditText alipay_content;
    @ViewInject(R.id.wechatpay_content)
    private EditText wechatpay_content;

    /**
     * Identity codes sent as the "identity" parameter. individual starts as BUSINESS, so both
     * license images are required unless the user switches to personal.
     */
    private int BUSINESS = 0x01;
    private int PEOPLE = 0x02;
    private int individual = BUSINESS;

    /**
     * Created in init and used by Adapter to inflate group and child rows.
     */
    private LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        if (base.getSdk() < 19) {
            _title.setVisibility(View.GONE);
        }

        // The status path only shows the status view; it skips creating tpd, list, inflater and
        // the category adapter.
        if (getIntent().getBooleanExtra("status", false)) {
            changeStatus();
        } else {
            if (base.language.equals("ko"))
                schedule.setImageResource(R.drawable.shop_info_ko);
            else
                schedule.setImageResource(R.drawable.shop_info);

            // The picker opens at the current hour with minute 0, in 24-hour mode.
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            tpd = new TimePickerDialog(this, setting, hour, 0, true);
            list = new Bitmap[5];
            inflater = LayoutInflater.from(this);

            Adapter adapter = new Adapter();
            elv.setAdapter(adapter);
            initString();
        }
    }

    /**
     * 區域下拉選單初始化
     */
    private void initString() {
        // The array is sized by the Chinese list in both branches, so the Korean list is expected
        // to have the same length.
        String[] position = new String[base.position_cn_list.size()];

        if (base.language.equals("zh"))
            for (int i = 0; i < base.position_cn_list.size(); i++) {
                position[i] = base.position_cn_list.get(i);
            }
        else
            for (int i = 0; i < base.position_ko_list.size(); i++) {
                position[i] = base.position_ko_list.get(i);
            }

        ArrayAdapter<String> adapter_position = new ArrayAdapter<String>(this, R.layout.spinner_checked_text_light, position);
        adapter_position.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hotel_downtown.setAdapter(adapter_position);

        // The listener maps the selected display name back through base.position_cn or
        // base.position_ko. For example, picking index 2 looks up final_position[2] in the map of
        // the current language and stores the result in location.
        final String[] final_position = position;
        hotel_downtown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (base.language.equals("zh"))
                    location = base.position_cn.get(final_position[position]);
                else
                    location = base.position_ko.get(final_position[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }


    /**
     * 營業時間設定
     *
     * @param v
     */
    @Event({R.id.start_time_ll, R.id.end_time_ll})
    private void showTimeSelect(View v) {
        // The start row sets 0 and any other bound row sets 1, so the same dialog can fill either
        // label.
        if (v.getId() == R.id.start_time_ll) {
            select_image = 0;
        } else {
            select_image = 1;
        }
        tpd.show();
    }

    private TimePickerDialog.OnTimeSetListener setting = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
            // Both parts are padded to two digits, so 9:05 becomes "09:05" and 14:30 stays
            // "14:30".
            if (select_image == 0)
                start_time.setText((hourOfDay < 10 ? "0" : "") + hourOfDay + ":" + (minute < 10 ? "0" : "") + minute);
            else
                end_time.setText((hourOfDay < 10 ? "0" : "") + hourOfDay + ":" + (minute < 10 ? "0" : "") + minute);
        }
    };

    @Event(value = R.id.categorie)
    private void selectCategorie(View v) {
        // Shows the category picker overlay; hide closes it again.
        select_ll.setVisibility(View.VISIBLE);
    }

    @Event(value = R.id.avatar_shop)
    private void avatar_shop(View v) {
        select_image = 1;
        selectImage();
    }

    @Event(value = R.id.store_photos)
    private void store_photos(View v) {
        select_image = 2;
        selectImage();
    }

    @Event(value = R.id.card_image)
    private void card_image(View v) {
        select_image = 3;
        selectImage();
    }

    @Event(value = R.id.surroundings_image)
    private void surroundings_image(View v) {
        select_image = 4;
        selectImage();
    }

    @Event(value = R.id.license1_image)
    private void license1_image(View v) {
        select_image = 5;
        selectImage();
    }

    @Event(value = R.id.license2_image)
    private void license2_image(View v) {
        select_image = 6;
        selectImage();
    }

    /**
     * Every image slot uses request code 0, so onActivityResult tells the slots apart only through
     * select_image.
     */
    private void selectImage() {
        Intent i = new Intent(this, ImageEditActivity.class);
        startActivityForResult(i, 0x0);
    }

    /**
     * Tapping the parent view dismisses the category picker overlay.
     */
    @Event(value = R.id.parent)
    private void hide(View v) {
        select_ll.setVisibility(View.GONE);
    }

    @Event(value = R.id.elv, type = ExpandableListView.OnGroupClickListener.class)
    private boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // A group without subcategories is a final choice. It sets category and an empty sub
        // category, closes the picker, and returns true so the click is consumed and the group
        // does not expand. Groups with subcategories return false so they expand normally.
        if (base.categoryConfig.getCategories_1().get(groupPosition).getSubcategories() == null) {
            category = base.categoryConfig.getCategories_1().get(groupPosition).getPinyin();
            sub_category = "";
            if (base.language.equals("ko"))
                categorie.setText(base.categoryConfig.getCategories_1().get(groupPosition).getTitle_ko());
            else
                categorie.setText(base.categoryConfig.getCategories_1().get(groupPosition).getTitle());
            hide(v);
            return true;
        } else
            return false;
    }

    @Event(value = R.id.elv, type = ExpandableListView.OnChildClickListener.class)
    private boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // A child click sets both keys and builds a label of the form "group title - child title"
        // in the current language. It then closes the picker, and returning false leaves default
        // handling in place.
        category = base.categoryConfig.getCategories_1().get(groupPosition).getPinyin();
        sub_category = base.categoryConfig.getCategories_1().get(groupPosition).getSubcategories().get(childPosition).getPinyin();
        StringBuilder string = new StringBuilder();
        if (base.language.equals("ko"))
            string.append(base.categoryConfig.getCategories_1().get(groupPosition).getTitle_ko())
                    .append(" - ")
                    .append(base.categoryConfig.getCategories_1().get(groupPosition).getSubcategories().get(childPosition).getTitle_ko());
        else
            string.append(base.categoryConfig.getCategories_1().get(groupPosition).getTitle())
                    .append(" - ")
                    .append(base.categoryConfig.getCategories_1().get(groupPosition).getSubcategories().get(childPosition).getTitle());
        categorie.setText(string);
        hide(v);
        return false;
    }

    @Event(value = R.id.type_ll)
    private void type_ll(View v) {
        // Index 0 means personal and index 1 means business. Choosing personal hides the license
        // row and drops the license requirement checked in submit.
        final String[] items = new String[]{getString(R.string.personal), getString(R.string.business)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    individual = PEOPLE;
                    type.setText(R.string.personal);
                    license_ll.setVisibility(View.GONE);
                } else {
                    individual = BUSINESS;
                    type.setText(R.string.business);
                    license_ll.setVisibility(View.VISIBLE);
                }
            }
        });
        builder.show();
    }

    @Event(value = {R.id.submit, R.id._submit})
    private void submit(View v) {
        String s_name = name.getText().toString();
        String s_start_time = start_time.getText().toString();
        String s_end_time = end_time.getText().toString();
        String s_tel_number = tel_number.getText().toString();
        String s_address = address.getText().toString();
        String s_profile = profile.getText().toString();
        String s_introduction = introduction.getText().toString();

        // All text fields, the district, both category keys and the four base photos must be
        // present. Otherwise a toast is shown and nothing is sent.
        if (s_name.length() == 0 ||
                s_start_time.length() == 0 ||
                s_end_time.length() == 0 ||
                s_tel_number.length() == 0 ||
                location.length() == 0 ||
                s_address.length() == 0 ||
                s_profile.length() == 0 ||
                s_introduction.length() == 0 ||
                category.length() == 0 ||
                sub_category.length() == 0 ||
                !is_logo ||
                !is_image ||
                !is_card ||
                !is_surroundings
                ) {
            Toast.makeText(this, R.string.to_completed_yo, Toast.LENGTH_SHORT).show();
            return;
        }

        // Business applicants must also supply both license images.
        if (individual == BUSINESS && (!is_license1 || !is_license2)) {
            Toast.makeText(this, R.string.to_completed_yo, Toast.LENGTH_SHORT).show();
            return;
        }

        Log.e("WantNewShopActivity", "individual:" + individual);

        // Hands the collected strings to the overload that builds and sends the request.
        submit(s_name, s_start_time, s_end_time, s_tel_number,s_address, s_profile, s_introduction);
    }

    /**
     * Builds a multipart POST. The text fields go in as body parameters, and the photos are
     * converted with Utils.Bitmap2IS into bf_file[0] to bf_file[3] (logo, store photo, card,
     * surroundings). bf_file[4] and bf_file[5] (the licenses) are added only for business
     * applicants.
     */
    private void submit(String s_name, String s_start_time, String s_end_time, String s_tel_number, String s_address, String s_profile, String s_introduction) {
        RequestParams params = new RequestParams("https://json.shopapp.example:6628/app/v3/deals_ok.php");
        params.addBodyParameter("user_id", base.user.getUser().getUser_id());
        params.addBodyParameter("title", s_name);
        params.addBodyParameter("telephone", s_tel_number);
        params.addBodyParameter("address1", s_address);
        params.addBodyParameter("deal_detail", s_profile);
        params.addBodyParameter("deal_description", s_introduction);
        params.addBodyParameter("category", category);
        params.addBodyParameter("sub_category", sub_category);
        params.addBodyParameter("district", location);
        params.addBodyParameter("identity", "" + individual); //1 大公司  2 個人
        params.addBodyParameter("deal_alipay", alipay_content.getText().toString());
        params.addBodyParameter("deal_wechat", wechatpay_content.getText().toString());


        params.addBodyParameter("opening_time", s_start_time);
        params.addBodyParameter("closing_time", s_end_time);

        params.addBodyParameter("bf_file[0]", Utils.Bitmap2IS(logo), null, "image0.jpg");
        params.addBodyParameter("bf_file[1]", Utils.Bitmap2IS(image), null, "image1.jpg");

        params.addBodyParameter("bf_file[2]", Utils.Bitmap2IS(list[0]), null, "image2.jpg");
        params.addBodyParameter("bf_file[3]", Utils.Bitmap2IS(list[1]), null, "image3.jpg");

        if (individual == BUSINESS) {
            params.addBodyParameter("bf_file[4]", Utils.Bitmap2IS(list[2]), null, "image4.jpg");
            params.addBodyParameter("bf_file[5]", Utils.Bitmap2IS(list[3]), null, "image5.jpg");
        }

        // Http.post runs the request with base. The progress alert is shown on start and dismissed
        // on finish.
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
                // The server's msg is shown whatever the code. A code of 0 sets the user's
                // identity to "2" and switches to the status view, and a JSON parse error is only
                // printed.
                try {
                    JSONObject json = new JSONObject(result);
                    Toast.makeText(WantNewShopActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                    if (json.getInt("code") == 0) {
                        base.user.getUser().setIdentity("2");
                        changeStatus();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Swaps the form (info_ll) for the status panel (ll_info), changes the schedule image to the
     * check graphic for the current language, and hides the title-bar submit button.
     */
    private void changeStatus() {
        ll_info.setVisibility(View.VISIBLE);
        info_ll.setVisibility(View.GONE);

        if (base.language.equals("ko"))
            schedule.setImageResource(R.drawable.shop_check_ko);
        else
            schedule.setImageResource(R.drawable.shop_check);

        _submit.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request code 0 that carry data are handled. The picture path is read
        // from the "image" extra.
        if (requestCode == 0x0 && data != null) {
            System.gc();
            Bitmap bitmap;
            // An inSampleSize of 1 decodes the file at full resolution.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inSampleSize = 1;
            bitmap = BitmapFactory.decodeFile(data.getStringExtra("image"), options);

            // Routes the decoded bitmap to the slot chosen by the last image tap, shows it in that
            // view and marks the slot filled. Values outside 1 to 6 leave every slot unchanged.
            switch (select_image) {
                case 1:
                    logo = bitmap;
                    avatar_shop.setImageBitmap(bitmap);
                    is_logo = true;
                    break;
                case 2:
                    image = bitmap;
                    store_photos.setImageBitmap(bitmap);
                    is_image = true;
                    break;
                case 3:
                    list[0] = bitmap;
                    card_image.setImageBitmap(bitmap);
                    is_card = true;
                    break;
                case 4:
                    list[1] = bitmap;
                    surroundings_image.setImageBitmap(bitmap);
                    is_surroundings = true;
                    break;
                case 5:
                    list[2] = bitmap;
                    license1_image.setImageBitmap(bitmap);
                    is_license1 = true;
                    break;
                case 6:
                    list[3] = bitmap;
                    license2_image.setImageBitmap(bitmap);
                    is_license2 = true;
                    break;
            }
        }

        // The superclass still receives every result, including results this method ignores.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Event(value = R.id.back)
    private void back(View v) {
        finish();
    }

    /**
     * Two-level list over base.categoryConfig.getCategories_1(). Groups are the top categories and
     * children are their subcategories, and both ids are simply positions.
     */
    private class Adapter extends BaseExpandableListAdapter {

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return base.categoryConfig.getCategories_1().get(groupPosition).getSubcategories().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A null subcategory list counts as zero children, which matches onGroupClick treating
            // such a group as a final choice.
            return base.categoryConfig.getCategories_1().get(groupPosition).getSubcategories() == null ? 0 : base.categoryConfig.getCategories_1().get(groupPosition).getSubcategories().size();
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Child rows reuse convertView when one is given, while getGroupView inflates a fresh
            // row on every call.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.double_main_adapter, null);
            }

            TextView title = convertView.findViewById(R.id.title);
            StringBuilder sb = new StringBuilder();
            if (base.language.equals("ko"))
                sb.append(base.categoryConfig.getCategories_1().get(groupPosition).getSubcategories().get(childPosition).getTitle_ko());
            else
                sb.append(base.categoryConfig.getCategories_1().get(groupPosition).getSubcategories().get(childPosition).getTitle());
            title.setText(sb.toString());

            return convertView;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return base.categoryConfig.getCategories_1().get(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public int getGroupCount() {
            return base.categoryConfig.getCategories_1().size();
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            convertView = inflater.inflate(R.layout.adapter_add_menu_activity_title, null);
            ImageView add = (ImageView) convertView.findViewById(R.id.add);
            TextView title = (TextView) convertView.findViewById(R.id.title);
            // The add icon in the shared title layout is hidden because these rows only select a
            // category.
            add.setVisibility(View.GONE);

            if (base.language.equals("ko"))
                title.setText(base.categoryConfig.getCategories_1().get(groupPosition).getTitle_ko());
            else
                title.setText(base.categoryConfig.getCategories_1().get(groupPosition).getTitle());

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Ids are list positions, so they are not stable across data changes.
         */
        @Override
        public boolean hasStableIds() {
            return false;
        }

    }
}
