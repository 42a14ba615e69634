/*
 * Splash screen shown at startup. It registers the device for push, applies the saved or device
 * language, shows a guide image in that language, then asks the server for the current version. If
 * the version differs, the user can download the update with a progress bar; a package that names
 * this app and carries the installed app's signatures goes to the system installer. Every other
 * outcome goes to startLoading, including declining, errors and a rejected download. startLoading
 * signs a remembered user back in on a worker thread, waits at least three seconds and for that
 * login, then opens the next screen and finishes.
 */
package com.syneria.qingyou;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;
import com.syneria.qingyou.base.Base;
import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.bean.User;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(value = R.layout.activity_main)
public class MainActivity extends BaseActivity{
    @ViewInject(R.id.aa)
    private ImageView iv;
    /**
     * Created in init and reused by startUpdate as the download bar; DownloadCallback advances and
     * dismisses it.
     */
    private ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {

        XGPushConfig.enableDebug(this,Base.DEBUG);
        XGPushManager.registerPush(base);
        // This second registration adds the callback that logs either the device token or the
        // error code and message.
        XGPushManager.registerPush(this, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Log.d("TPush", "注册成功，设备token为：" + data);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.d("TPush", "注册失败，错误码：" + errCode + ",错误信息：" + msg);
            }
        });
        progressDialog = new ProgressDialog(this);
        // A stored "following", which is also the default when nothing is saved, means use the
        // device language, so it is replaced by the system language code.
        base.language = sharedPreferences.getString("language", "following");
        if (Base.DEBUG) Log.e("language",Locale.getDefault().getLanguage());
        if (base.language.equals("following")) base.language = Locale.getDefault().getLanguage();
        // Runs before any later string lookups, such as the update dialog's, so they come from the
        // chosen locale.
        switchLanguage(base.language);
        // The guide image follows the same rule as switchLanguage: only "ko" is Korean, anything
        // else gets Chinese.
        if (base.language.equals("ko")){
            x.image().bind(iv,"https://api.example:6628/app/img/guide_ko.png");
        }else {
            x.image().bind(iv,"https://api.example:6628/app/img/guide_zh.png");
        }
        // Read in startLoading to pick the next screen.
        base.mode = sharedPreferences.getBoolean("mode",false);
        RequestParams params = new RequestParams("https://api.example:6628/app/v3/version.php");
        // Each outcome of the version check ends in startLoading or startUpdate: a JSON error, a
        // network error or a cancelled request all go straight to loading.
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject version = jsonObject.getJSONObject("versions");
                    String now_version = base.getVersionName();
                    // Exact string match only; any difference, older or newer, offers the update.
                    if (version.getString("version").equals(now_version)){
                        startLoading();
                    }else {
                        // Back-press cannot dismiss this dialog, so the user must choose upgrade
                        // or cancel, and cancel continues normal startup.
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
                                .setMessage(R.string.update_ok)
                                .setCancelable(false)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        startLoading();
                                    }
                                })
                                .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startUpdate();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startLoading();
                                    }
                                });
                        builder.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    startLoading();
                }
            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                startLoading();
            }
            @Override
            public void onCancelled(CancelledException cex) {
                startLoading();
            }
            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Hands the downloaded file to the system installer through a plain file URI.
     */
    protected void installApk(File file) {
        Intent intent = new Intent();
        //执行动作
        intent.setAction(Intent.ACTION_VIEW);
        //执行的数据类型
        intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * Accepts the file only if it parses as a package, names this app's package and has signatures
     * equal, element by element and in order, to those of the installed app. Any missing part or
     * lookup failure returns false.
     */
    private boolean isUpdatePackage(File file) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)
                    || archive.signatures == null || archive.signatures.length == 0) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Listener for the update download. onFinished resumes normal startup unless the package was
     * accepted and passed to the installer. Its own cancel and isCancelled do nothing; stopping
     * the download goes through the handle in cancelable.
     */
    class DownloadCallback implements Callback.CommonCallback<File>,Callback.ProgressCallback<File>,Callback.Cancelable{
        /**
         * Last reported percent, so each progress event adds only the rise since the previous one.
         */
        private double lastPercent = 0;
        /**
         * Set only once the package passes isUpdatePackage; onFinished reads it to decide whether
         * startup continues.
         */
        private boolean success = false;
        @Override
        public void cancel() {
        }
        @Override
        public boolean isCancelled() {
            return false;
        }
        @Override
        public void onWaiting() {

        }
        @Override
        public void onStarted() {

        }
        @Override
        public void onLoading(long total, long current, boolean isDownloading) {
            // Example: with total 200, current 50 adds 25 - 0 = 25; current 100 then adds 50 - 25
            // = 25, so the bar tracks the whole percent of bytes received.
            progressDialog.incrementProgressBy((int) (current*100 / total -lastPercent));
            lastPercent = (current*100)/total;
        }
        @Override
        public void onSuccess(File result) {
            if (Base.DEBUG) Log.e("DownloadCallback", result.getAbsolutePath());
            if (Base.DEBUG) Log.e("DownloadCallback", result.getName());
            // A file that is not this app's signed package is deleted and a load error is shown;
            // success stays false, so onFinished resumes startup.
            if (!isUpdatePackage(result)) {
                result.delete();
                Toast.makeText(MainActivity.this,R.string.load_erro,Toast.LENGTH_SHORT).show();
                return;
            }
            success = true;
            installApk(result);
        }
        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            Toast.makeText(MainActivity.this,R.string.load_erro,Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }
        @Override
        public void onCancelled(CancelledException cex) {
        }
        @Override
        public void onFinished() {
            progressDialog.dismiss();
            // Covers errors, rejected packages and cancelled downloads alike.
            if (!success){
                startLoading();
            }
        }
    }
    /**
     * Set by startUpdate; the progress dialog's cancel button calls cancel on it to stop the
     * download.
     */
    private Callback.Cancelable cancelable;
    private void startUpdate() {
        // Back-press and outside touches cannot close the dialog, so its cancel button is the only
        // way out. The max of 100 matches the percent steps from DownloadCallback.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle(getString(R.string.update));
        progressDialog.setMax(100);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelable.cancel();
            }
        });
        progressDialog.setMessage(getString(R.string.downloading));
        progressDialog.show();
        RequestParams params = new RequestParams("https://api.example:6628/app/download/latest.php");

        // Fixed path on external storage, so each download writes to the same file.
        String savePath =  Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+ "update_qingplay"+"/"+ "QingPlay.apk";
        if (Base.DEBUG) Log.e("file",savePath);
        params.setSaveFilePath(savePath);
        cancelable = x.http().get(params,new DownloadCallback());
    }
    private void startLoading(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The next screen depends on the saved login's answer, so it is waited for
                final CountDownLatch loggedIn = new CountDownLatch(sharedPreferences.getBoolean("login",false) ? 1 : 0);
                if (sharedPreferences.getBoolean("login",false)){
                    RequestParams params = new RequestParams("https://api.example:6628/app/v3/login.php");
                    // Missing credentials are sent as empty strings.
                    params.addBodyParameter("user_id",sharedPreferences.getString("user_id",""));
                    params.addBodyParameter("password",sharedPreferences.getString("password",""));
                    Http.post(params, base, new HttpListener() {

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onFinished() {
                            // The latch is released here, not in onSuccess; the worker thread
                            // stays blocked until this runs.
                            loggedIn.countDown();
                        }

                        @Override
                        public void onSuccess(String result) {
                            if (Base.DEBUG) Log.e("MainActivity",result);
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                // Only code 0 counts as a successful login. The whole reply is
                                // then parsed into base.user, and the user is signed in for
                                // analytics.
                                if (jsonObject.getInt("code") == 0){
                                    MobclickAgent.onProfileSignIn( sharedPreferences.getString("user_id",""));
                                    Gson gson = new Gson();
                                    base.user = gson.fromJson(result, User.class);
                                    Log.e("MainActivity",base.user.getUser().getBooks_count());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // No signed-in user, nothing to register the push token for
                            if (base.user == null) return;
                            // Posts the device's push token with the user id; the reply is
                            // ignored.
                            RequestParams params = new RequestParams("https://api.example:6628/app/v3/modify.php");
                            params.addBodyParameter("registration_id",base.getToken());
                            params.addBodyParameter("system","android");
                            params.addBodyParameter("user_id",base.user.getUser().getUser_id());
                            params.addBodyParameter("type","4000");
                            Http.post(params, base, new HttpListener() {
                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onFinished() {

                                }

                                @Override
                                public void onSuccess(String result) {

                                }
                            });

                        }
                    });
                }
                try {
                    // The sleep keeps the splash up for at least three seconds. The await then
                    // holds routing until the login's onFinished has run, so base.user is settled.
                    Thread.sleep(3000);
                    loggedIn.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent();
                // The business screen opens only when mode is on and a user is logged in; every
                // other case opens Main.
                if (base.mode){
                    if (base.user==null){
                        intent.setClass(MainActivity.this,Main.class);
                    }else {
                        intent.setClass(MainActivity.this,com.syneria.qingyou.business.MainActivity.class);
                    }
                }else {
                    intent.setClass(MainActivity.this,Main.class);
                }
                startActivity(intent);
                // Finishing means back from the next screen does not return to the splash.
                finish();
            }
        }).start();

    }

    // 切换语言
    private void switchLanguage(String language) {
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // Only "ko" selects Korean. Any other code, such as "en" from the device, falls back to
        // Simplified Chinese.
        if (language.equals("ko")) {
            config.locale = Locale.KOREAN;
        } else {
            config.locale = Locale.SIMPLIFIED_CHINESE;
        }
        // Changes this Resources in place, so later lookups in this activity use the new locale.
        resources.updateConfiguration(config, dm);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
