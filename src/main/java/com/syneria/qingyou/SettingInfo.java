/*
 * Lets the signed-in user change one account detail (nickname, avatar or password) and send it to
 * the server. The "info" intent extra picks the mode in onCreate, and that mode's layout and type
 * constant decide what init pre-fills and what submit sends. For the avatar, select opens an image
 * editor and onActivityResult decodes the returned file into the bitmap field that submit later
 * uploads. A success reply updates the cached user and shared preferences, then finishes with
 * result 1.
 */
package com.syneria.qingyou;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;
import com.syneria.qingyou.tool.ImageEditActivity;
import com.syneria.qingyou.tool.Utils;

import dmax.dialog.SpotsDialog;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class SettingInfo extends BaseActivity {
    @ViewInject(R.id.activity_setting_et_username) private EditText et_username;
    @ViewInject(R.id.activity_setting_et_password1) private EditText et_password1;
    @ViewInject(R.id.activity_setting_et_password2) private EditText et_password2;
    @ViewInject(R.id.activity_setting_et_old_password) private EditText et_old_password;
    @ViewInject(R.id.activity_user_setting_iv_image) private ImageView image;
    /**
     * Mode constants; submit also sends the chosen one as the "type" body parameter, e.g. "1000"
     * for a nickname change.
     */
    private static final int user_type_username = 1000;
    private static final int user_type_image = 2000;
    private static final int user_type_password = 3000;
    private int type;
    private AlertDialog alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The "info" extra must be present, because equals is called on it directly; any value
        // other than "username" or "image" opens the password form.
        Intent i=getIntent();
        if(i.getStringExtra("info").equals("username")){
            type=user_type_username;
            setContentView(R.layout.activity_setting_username);
        }else if(i.getStringExtra("info").equals("image")){
            type=user_type_image;
            setContentView(R.layout.activity_setting_image);
        }else{
            type=user_type_password;
            setContentView(R.layout.activity_setting_password);
        }
        super.onCreate(savedInstanceState);
        init();
    }


    private void init(){
        if(base.getSdk() < Build.VERSION_CODES.KITKAT){
            findViewById(R.id._title).setVisibility(View.GONE);
        }
        // Loading dialog is shown and dismissed by the HTTP listener in submit.
        alert = new SpotsDialog(this, getString(R.string.loading));

        // The password mode has no case here, so its fields start empty.
        switch (type){
            case user_type_username:
                et_username.setText(base.user.getUser().getNickname());
                break;
            case user_type_image:
                x.image().bind(image,base.user.getUser().getAvatar(),base.imageOptions);
                break;
        }
    }

    @Event(R.id.activity_setting_bt_submit)
    private void submit(View v){
        RequestParams params=new RequestParams("https://api.example:6628/app/v3/modify.php");
        switch (type){
            case user_type_username:
                params.addBodyParameter("nickname",et_username.getText().toString());
                break;
            case user_type_password:
                // The new password must be typed the same way twice; on mismatch only the
                // confirmation field is cleared and no request is made.
                if(et_password1.getText().toString().equals(et_password2.getText().toString())){
                    params.addBodyParameter("password_old",et_old_password.getText().toString());
                    params.addBodyParameter("password_new",et_password1.getText().toString());
                }else{
                    Toast.makeText(this,R.string.the_two_passwords_do_not_match,Toast.LENGTH_SHORT).show();
                    et_password2.setText("");
                    return;
                }
                break;
            case user_type_image:
                // Nothing happens until an image has come back from the editor through
                // onActivityResult.
                if(bitmap==null){
                    return;
                }
                params.addBodyParameter("mb_icon", Utils.Bitmap2IS(bitmap), "file", "image.jpg");  //添加文件
                break;
        }
        // Common fields are appended after the mode-specific ones, so every request carries
        // user_id and type.
        params.addBodyParameter("user_id",base.user.getUser().getUser_id());
        params.addBodyParameter("type",""+type);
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
                    JSONObject json=new JSONObject(result);
                    // Success needs a non-null "code" equal to 0; any other reply shows the
                    // server's "msg" text instead.
                    if(!json.get("code").toString().equals("null") && json.getInt("code")==0){
                        if(json.getInt("code")==0){
                            if(type==user_type_username){
                                base.user.getUser().setNickname(et_username.getText().toString());
                                sharedPreferences.edit().putString("username",et_username.getText().toString()).apply();
                                base.user.getUser().setNickname(et_username.getText().toString());
                            }else if(type==user_type_image){
                                // The avatar address comes from the reply's "user" object, not
                                // from the local file, and the image memory cache is cleared so
                                // later binds load the new picture.
                                base.user.getUser().setAvatar(json.getJSONObject("user").getString("avatar"));
                                sharedPreferences.edit().putString("user_image",json.getJSONObject("user").getString("avatar")).apply();
                                x.image().clearMemCache();
                            }else{
                                sharedPreferences.edit().putString("password",et_password1.getText().toString()).apply();
                            }
                            Toast.makeText(SettingInfo.this,R.string.successfully_modified,Toast.LENGTH_SHORT).show();
                            // Result 1 tells the calling screen that a detail changed.
                            setResult(1);
                            finish();
                        }
                    }else{
                        Toast.makeText(SettingInfo.this,json.getString("msg"),Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A malformed reply is only printed; the dialog is still dismissed through
                    // onFinished.
                    e.printStackTrace();
                }
            }
        });
    }

    private Bitmap bitmap;

    @Event(R.id.activity_user_setting_bt_image)
    private void select(View v){
        Intent i=new Intent(this,ImageEditActivity.class);
        // Request code 3 is the one onActivityResult checks for.
        startActivityForResult(i, 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the presence of data is checked, not resultCode; the "image" extra is treated as a
        // file path.
        if(requestCode==3 && data!=null){
            System.gc();
            BitmapFactory.Options options=new BitmapFactory.Options();
            options.inPurgeable=true;
            // A sample size of 1 decodes at full resolution, and the kept bitmap is what submit
            // uploads.
            options.inSampleSize=1;
            bitmap= BitmapFactory.decodeFile(data.getStringExtra("image"),options);
            image.setImageBitmap(bitmap);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Event(R.id._left)
    private void back(View v){
        finish();
    }
}
