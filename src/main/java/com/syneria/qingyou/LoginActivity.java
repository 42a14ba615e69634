/*
 * Runs the sign-in screen. It filters what the user types, posts the account number, password and
 * an optional captcha to the login endpoint, and on success stores the parsed user on the shared
 * base object and in preferences. At start it asks the server whether a captcha is needed, and if
 * so it shows the captcha row and loads an image. After a successful login, a second POST
 * registers the device token, and the activity sets result 10086 and finishes only when that call
 * succeeds. A registration screen that returns 10086 triggers an automatic login with the
 * credentials it hands back.
 */
package com.syneria.qingyou;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.syneria.qingyou.base.Base;
import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.bean.User;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;

import dmax.dialog.SpotsDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity {

    @ViewInject(R.id.activity_login_et_number)
    private EditText et_number;
    @ViewInject(R.id.activity_login_et_password)
    private EditText et_password;
    @ViewInject(R.id.activity_login_ll_codes)
    private LinearLayout ll_code;
    @ViewInject(R.id.activity_login_et_codes)
    private EditText et_codes;
    @ViewInject(R.id.activity_login_iv_codes)
    private ImageView iv_codes;
    @ViewInject(R.id.activity_login_iv_password)
    private ImageView iv_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        // Below API level 19 the title view is hidden; from 19 up it stays visible.
        if (base.getSdk() < 19) {
            findViewById(R.id._title).setVisibility(View.GONE);
        }
        // The progress dialog is shown and dismissed by the login request's onStart and onFinished
        // callbacks.
        alert = new SpotsDialog(this, getString(R.string.logining));
        // setCode runs here and again after each rejected login, so the captcha row follows the
        // server's latest answer.
        setCode();
        et_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Scans from the left and, at the first character that is not a letter, digit or
                // underscore, cuts the text back to the part before it, so that character and
                // everything after it are dropped; typing "ab-c" leaves "ab". setText fires this
                // listener again, but the shortened text passes the scan, so it stops there.
                for (int i = 0; i < s.length(); i++) {
                    Pattern pattern = Pattern.compile("[A-Za-z]|\\d|_");
                    Matcher matcher = pattern.matcher(s.charAt(i) + "");
                    if (!matcher.matches()) {
                        et_password.setText(s.subSequence(0, i));
                        // Puts the cursor at the end of the kept part rather than letting setText
                        // move it.
                        et_password.setSelection(i);
                        break;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        et_codes.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same cut-back rule for the captcha, but it stops at the first non-digit, so
                // "12a3" becomes "12".
                for (int i = 0; i < s.length(); i++) {
                    Pattern pattern = Pattern.compile("\\D");
                    Matcher matcher = pattern.matcher(s.charAt(i) + "");
                    if (matcher.matches()) {
                        et_codes.setText(s.subSequence(0, i));
                        et_codes.setSelection(i);
                        break;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 设置验证码按钮是否显示
     */
    private void setCode() {
        RequestParams params = new RequestParams("https://api.server.example:6628/app/v3/code_lost.php");
        Http.get(params, base, new HttpListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onSuccess(String result) {

                try {
                    JSONObject json = new JSONObject(result);
                    // When "timelost" is true the captcha row is shown and the first image is
                    // fetched; when it is false nothing changes. A missing key makes getBoolean
                    // throw, and the catch below only prints it.
                    if (json.getBoolean("timelost")) {
                        ll_code.setVisibility(View.VISIBLE);
                        // codes does not read its View argument, so null is enough here.
                        codes(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * 登录
     */
    @Event(R.id.activity_login_bt_login)
    private void submit(View v) {
        String s_user_id = et_number.getText().toString();
        String s_password = et_password.getText().toString();
        String captcha = et_codes.getText().toString();
        login(s_user_id, s_password, captcha);
    }

    private void login(final String s_user_id, final String s_password, String captcha) {
        RequestParams params = new RequestParams("https://api.server.example:6628/app/v3/login.php");
        params.addBodyParameter("user_id", s_user_id);
        params.addBodyParameter("password", s_password);
        // The captcha is sent only while its row is visible, so an empty field is never posted
        // when no captcha was asked for.
        if (ll_code.getVisibility() == View.VISIBLE) {
            params.addBodyParameter("captcha", captcha);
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
                if (Base.DEBUG) Log.e("LoginActivity", result);
                try {
                    JSONObject json = new JSONObject(result);
                    // The server's "msg" is shown for success and failure alike, before the code
                    // is checked.
                    Toast.makeText(LoginActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                    // Any code other than 0 counts as a rejected login; setCode asks again whether
                    // a captcha is needed and reloads the image if so.
                    if (json.getInt("code") != 0) {
                        setCode();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not JSON or lacks "msg" or "code" shows the generic load
                    // error and stops, with no user stored.
                    Toast.makeText(LoginActivity.this, R.string.load_erro, Toast.LENGTH_SHORT).show();
                    return;
                }
                Gson g = new Gson();
                // The same response body is parsed a second time, into User, and kept on the
                // shared base for other screens.
                base.user = g.fromJson(result, User.class);
                MobclickAgent.onProfileSignIn(base.user.getUser().getUser_id());
                // Saves the profile fields and the typed password, and sets the "login" flag to
                // true.
                sharedPreferences.edit().putString("username", base.user.getUser().getNickname())
                        .putString("user_id", base.user.getUser().getUser_id())
                        .putString("password", s_password)
                        .putString("identity", base.user.getUser().getIdentity())
                        .putString("user_image", base.user.getUser().getAvatar())
                        .putBoolean("login", true).apply();
                // A second request sends the device registration id, the platform name and the
                // user id, so the account is linked to this device.
                RequestParams p = new RequestParams("https://api.server.example:6628/app/v3/modify.php");
                p.addBodyParameter("registration_id", base.getToken());
                p.addBodyParameter("system", "android");
                p.addBodyParameter("user_id", base.user.getUser().getUser_id());
                p.addBodyParameter("type", "4000");
                Http.post(p, base, new HttpListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onFinished() {

                    }

                    @Override
                    public void onSuccess(String result) {
                        // Only a successful token call closes the screen with result 10086; if it
                        // fails, the user stays here even though the login itself succeeded.
                        setResult(10086);
                        finish();
                    }
                });
            }
        });
    }

    /**
     * 获取验证码
     */
    @Event(R.id.activity_login_iv_codes)
    private void codes(View v) {
        // Clears the old answer so it is not sent with the new image.
        et_codes.setText("");
        RequestParams params = new RequestParams("https://api.server.example:6628/app/v3/code_num.php");
        params.addQueryStringParameter("language", base.language);
        // Fetches the image as raw bytes through xUtils directly and decodes them into a bitmap;
        // on error the image shown before stays.
        x.http().get(params, new Callback.CommonCallback<byte[]>() {
            @Override
            public void onSuccess(byte[] result) {
                Bitmap b = BitmapFactory.decodeByteArray(result, 0, result.length);
                iv_codes.setImageBitmap(b);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * 忘记密码
     */
    @Event(R.id.activity_login_tv_forget)
    private void forget(View v) {
        Intent i = new Intent(this, ForgetPassword.class);
        startActivity(i);
    }

    /**
     * 密码是否可见
     */
    @Event(R.id.activity_login_iv_password)
    private void see(View v) {
        // Switches only when the input type is exactly text plus password; any other value falls
        // to the else branch and hides the password.
        if (et_password.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
            iv_password.setImageResource(R.drawable.password_unlock);
            et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            iv_password.setImageResource(R.drawable.password_lock);
            et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // Puts the cursor back at the end of the text after the input type changes.
        et_password.setSelection(et_password.getText().length());
    }

    /**
     * 注册
     */
    @Event(R.id.activity_login_tv_registered)
    private void registered(View v) {
        Intent i = new Intent(this, RegisteredActivity.class);
        // Request code 1; onActivityResult looks only at the result code.
        startActivityForResult(i, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 10086) {
            // An empty captcha is passed; login adds it to the request only if the captcha row is
            // visible.
            login(data.getStringExtra("user_id"), data.getStringExtra("password"), "");
        }
    }

    @Event(R.id._title_iv_back)
    private void back(View v) {
        finish();
    }
}
