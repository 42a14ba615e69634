/*
 * Shows the user's nickname and opens SettingInfo to edit the name, head image or password, each
 * with its own request code. Results from those screens set the set flag. Leaving by the back view
 * or the Back key then returns result code 10086. Logout clears the saved login, the shared base
 * session and the stored cookies, and also returns 10086.
 */
package com.syneria.qingyou;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.syneria.qingyou.base.BaseActivity;

import org.xutils.http.cookie.DbCookieStore;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_user_setting)
public class UserSetting extends BaseActivity {

    @ViewInject(R.id.activity_user_setting_tv_username)
    private TextView tv_username;
    /**
     * One Intent is reused for all three screens; each handler overwrites the info extra before
     * starting it.
     */
    private Intent i;
    /**
     * Becomes true once a setting screen counts as changed, and decides whether leaving returns
     * 10086.
     */
    private boolean set = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        if (base.getSdk() < Build.VERSION_CODES.KITKAT) {
            findViewById(R.id._title).setVisibility(View.GONE);
        }
        i = new Intent(this, SettingInfo.class);

        // base.user is dereferenced directly, so this screen needs a logged-in user.
        tv_username.setText(base.user.getUser().getNickname());
    }

    @Event(R.id.activity_user_setting_tv_logout)
    private void logout(View v) {

        MobclickAgent.onProfileSignOff();

        // apply() saves in the background, and login is set to false rather than removed.
        sharedPreferences.edit()
                .remove("username")
                .remove("user_id")
                .remove("password")
                .remove("identity")
                .remove("user_image")
                .putBoolean("login", false)
                .apply();

        base.mode = false;
        base.user = null;

        // Drops every cookie that xUtils has stored.
        DbCookieStore.INSTANCE.removeAll();

        Toast.makeText(this, R.string.exit_success, Toast.LENGTH_SHORT).show();
        this.setResult(10086);
        finish();
    }

    @Event(R.id.activity_user_setting_ll_username)
    private void username(View v) {
        i.putExtra("info", "username");
        startActivityForResult(i, 1000);
    }

    @Event(R.id.activity_user_setting_ll_head)
    private void image(View v) {
        i.putExtra("info", "image");
        startActivityForResult(i, 2000);
    }

    @Event(R.id.activity_user_setting_ll_password)
    private void password(View v) {
        i.putExtra("info", "password");
        startActivityForResult(i, 3000);
    }

    /**
     * Username and password returns count as changes whatever the result code, while the image
     * return counts only with result code 1. Only a username result of 1 refreshes the shown name
     * from sharedPreferences.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1000:
                set = true;
                if (resultCode == 1) {
                    String username = sharedPreferences.getString("username", "");
                    tv_username.setText(username);
                }
                break;
            case 2000:
                if (resultCode == 1) {
                    set = true;
                }
                break;
            case 3000:
                set = true;
                break;
        }
    }

    @Event(2131493028)
    private void back(View v) {
        if (set) {
            setResult(10086);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only Back finishes the screen.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // Same exit as back(): report 10086 only if something changed.
        if (set) {
            setResult(10086);
        }
        finish();
        return super.onKeyDown(keyCode, event);
    }
}
