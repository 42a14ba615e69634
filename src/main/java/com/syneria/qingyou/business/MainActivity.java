/*
 * Drives the merchant home screen. On creation it shows the loading dialog and fetches the
 * category config; afterwards init() switches the app into merchant mode and loads the shop. The
 * config reply is cached in SharedPreferences and parsed into base.categoryConfig; on failure the
 * cached copy is used, or a bundled asset when none exists. loadingShop fetches the signed-in
 * user's deal, fills the logo, title, counters and open state from its first deal, and keeps the
 * result in shops for the management screens. Results from those screens, and "order" broadcasts
 * caught by Receiver, start another loadingShop.
 */
package com.syneria.qingyou.business;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.syneria.qingyou.Main;
import com.syneria.qingyou.R;
import com.syneria.qingyou.base.Base;
import com.syneria.qingyou.base.BaseFragmentActivity;
import com.syneria.qingyou.bean.CategoryConfig;
import com.syneria.qingyou.bean.Shops;
import com.syneria.qingyou.business.activity.ReservationActivity;
import com.syneria.qingyou.business.activity.StatusActivity;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.business_activity_main)
public class MainActivity extends BaseFragmentActivity {

    @ViewInject(R.id.activity_me_miv_image)
    private ImageView image;
    @ViewInject(R.id.name)
    private TextView name;
    @ViewInject(R.id.browse_num)
    private TextView browse_num;
    @ViewInject(R.id.order_num)
    private TextView order_num;
    @ViewInject(R.id.order_money)
    private TextView order_money;
    /**
     * Despite its id, this view shows the open or suspended state written by loadingShop.
     */
    @ViewInject(R.id.user_id_tv)
    private TextView status;
    @ViewInject(R.id._title)
    private LinearLayout _title;

    /**
     * Null until the first deals_cnt reply; the navigation handlers return early while it or its
     * deals list is null.
     */
    private Shops shops;
    private Gson g;

    private Receiver receiver;
    /**
     * Handle for the config request; onDestroy cancels it and onFinished checks it.
     */
    private Callback.Cancelable config;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadConfig();
    }

    @Override
    protected void onDestroy() {
        // The config request goes with the screen, and init() with it. The receiver pairs with
        // the registration in init(), so it is there only once init() has run.
        config.cancel();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    private void loadConfig() {
        if (base.getSdk() < 19) {
            _title.setVisibility(View.GONE);
        }
        // Built before the request, because both config callbacks and loadingShop parse with it.
        g = new Gson();
        // The dialog is dismissed in loadingShop's onFinished, or in loading() without a user.
        alert.show();
        RequestParams params = new RequestParams("https://api.shop.example:6628/app/v3/category.php");
        params.addQueryStringParameter("language", base.language);
        config = x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The raw JSON is cached so that a later failed fetch can still parse the last
                // good config.
                sharedPreferences.edit().putString("category_config", result).apply();
                base.categoryConfig = g.fromJson(result, CategoryConfig.class);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Without a cached config, fall back to the bundled asset
                if (sharedPreferences.getString("category_config", "").length() == 0) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    try {
                        // Copies the asset one byte at a time; if opening or reading fails,
                        // whatever was read so far, possibly nothing, is stored.
                        InputStream in = getResources().getAssets().open("category_config.json");
                        int i;
                        while ((i = in.read()) != -1) {
                            baos.write(i);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Once the asset text is stored, a later failure takes the cached branch.
                    // baos.toString() decodes with the platform default charset.
                    sharedPreferences.edit().putString("category_config", baos.toString()).apply();
                }
                // Parses the cached server copy when one exists, and otherwise the asset text just
                // stored.
                base.categoryConfig = g.fromJson(sharedPreferences.getString("category_config", ""), CategoryConfig.class);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // init() runs after success or error, so the screen proceeds whether or not the
                // fetch worked; not once onDestroy has cancelled it.
                if (!config.isCancelled()) {
                    init();
                }
            }
        });
    }

    private void init() {
        // Merchant mode is set both in base and in the "mode" preference; back() and the no-user
        // path in loading() clear both.
        base.mode = true;
        sharedPreferences.edit().putBoolean("mode", true).apply();
        loading();

        // Registered after loading() even when that call finished the activity for lack of a user;
        // onDestroy removes it in either case.
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.syneria.qingyou.business.TPUSH.0");
        registerReceiver(receiver, filter);
    }

    public void loading() {
        // loadingShop reads base.user's id without a check, so a signed-out user is sent to Main
        // here before that can happen.
        if (base.user == null) {
            Toast.makeText(this, R.string.no_login, Toast.LENGTH_SHORT).show();
            base.mode = false;
            sharedPreferences.edit().putBoolean("mode", false).apply();
            alert.dismiss();
            Intent i = new Intent(this, Main.class);
            startActivity(i);
            finish();
        } else {
            loadingShop();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 2 with data copies the four switches onto the first deal, mapping status
        // true to 1 and false to 0, then reloads. On success loadingShop replaces shops with the
        // server's copy, so these local values last only until that reply. Request 1 with result 1
        // just reloads.
        if (resultCode == 2 && data != null) {
            shops.getDeals().get(0).setStatus(data.getBooleanExtra("status", false) ? 1 : 0);
            shops.getDeals().get(0).setAllow_pay(data.getBooleanExtra("pay_online", false));
            shops.getDeals().get(0).setAllow_purchase(data.getBooleanExtra("allow_purchase", false));
            shops.getDeals().get(0).setAllow_reserve(data.getBooleanExtra("allow_reserve", false));
            loadingShop();
        } else if (requestCode == 1 && resultCode == 1) {
            loadingShop();
        }
    }

    public void loadingShop() {
        RequestParams params = new RequestParams("https://api.shop.example:6628/app/v3/deals_cnt.php");
        params.addQueryStringParameter("user_id", base.user.getUser().getUser_id());
        Http.get(params, base, new HttpListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinished() {
                // Also closes the dialog opened in loadConfig when this is the first load.
                alert.dismiss();
            }

            @Override
            public void onSuccess(String result) {
                if (Base.DEBUG) {
                    Log.e("MainActivity", result);
                }
                // shops is replaced even when the reply has no deals; the views then keep their
                // old values and the navigation handlers do nothing.
                shops = g.fromJson(result, Shops.class);
                if (shops.getDeals() != null) {
                    x.image().bind(image, shops.getDeals().get(0).getLogo_url(), base.imageOptionsRNoCache);
                    name.setText(shops.getDeals().get(0).getTitle());
                    browse_num.setText("" + shops.getDeals().get(0).getViews_count());
                    order_num.setText("" + shops.getDeals().get(0).getOrders_count());
                    // order_money shows the deal's books count.
                    order_money.setText("" + shops.getDeals().get(0).getBooks_count());
                    // Status 0 shows the suspended text, and any other value counts as open, which
                    // matches the 1/0 mapping in onActivityResult.
                    if (shops.getDeals().get(0).getStatus() == 0) {
                        status.setText(R.string.suspend_business);
                        status.setTextColor(0xffff9800);
                    } else {
                        status.setText(R.string.open_now);
                        status.setTextColor(0xff42bd41);
                    }
                }
            }
        });
    }

    @Event(R.id.back)
    private void back(View v) {
        // Leaving clears merchant mode in memory and in preferences before returning to Main with
        // the "a" extra set.
        base.mode = false;
        sharedPreferences.edit().putBoolean("mode", false).apply();
        Intent i = new Intent(this, Main.class);
        i.putExtra("a", true);
        startActivity(i);
        finish();
    }

    @Event(R.id.shop_management)
    private void shop_management(View v) {
        if (shops == null || shops.getDeals() == null) {
            return;
        }
        // Started for a result with request code 1, so a result code of 1, or of 2 with data,
        // reloads the dashboard.
        Intent intent = new Intent(this, ShopActivity.class);
        intent.putExtra("shop", shops);
        startActivityForResult(intent, 1);
    }

    @Event(R.id.order_management)
    private void order_management(View v) {
        if (shops == null || shops.getDeals() == null) {
            return;
        }
        Intent intent = new Intent(this, OrderActivity.class);
        intent.putExtra("type", false);
        startActivityForResult(intent, 1);
    }

    @Event(R.id.reservation_management)
    private void reservation_management(View v) {
        if (shops == null || shops.getDeals() == null) {
            return;
        }
        Intent intent = new Intent(this, ReservationActivity.class);
        startActivityForResult(intent, 1);
    }

    @Event(R.id.announcement)
    private void announcement(View v) {
        if (shops == null || shops.getDeals() == null) {
            return;
        }
        // Started without a result, so nothing here reloads when it closes.
        Intent intent = new Intent(this, MerchantsBBSActivity.class);
        intent.putExtra("shop", shops);
        startActivity(intent);
    }

    @Event(R.id.comment)
    private void comment(View v) {
        if (shops == null || shops.getDeals() == null) {
            return;
        }
        Intent intent = new Intent(this, CommentActivity.class);
        intent.putExtra("shop", shops);
        startActivity(intent);
    }

    @Event(R.id.browse_num_ll)
    private void browse_num_ll(View v) {
    }

    @Event(R.id.order_num_ll)
    private void order_num_ll(View v) {
    }

    @Event(R.id.order_money_ll)
    private void order_money_ll(View v) {
    }

    @Event(R.id.user_ll)
    private void user_ll(View v) {
        if (shops == null || shops.getDeals() == null) {
            return;
        }
        // StatusActivity gets shops as "data"; if it returns result code 2 with data,
        // onActivityResult applies the switch values it carries.
        Intent i = new Intent(this, StatusActivity.class);
        i.putExtra("data", shops);
        startActivityForResult(i, 1);
    }

    /**
     * Static, so all instances share it and it outlives the activity; the Timer resets it 1000 ms
     * after the first press.
     */
    private static boolean isExit = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A second back press within 1000 ms saves base.location and finishes: presses at 0
            // and 600 ms exit, while presses at 0 and 1500 ms show the toast twice.
            if (!isExit) {
                isExit = true;
                Toast.makeText(this, getString(R.string.press_again_to_quit), Toast.LENGTH_SHORT).show();
                Timer tExit = new Timer();
                tExit.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        isExit = false;
                    }
                }, 1000);
            } else {
                sharedPreferences.edit().putString("location", base.location).apply();
                finish();
            }
        }
        return false;
    }


    /**
     * Registered in init and unregistered in onDestroy; only the TPUSH.0 action with msg "order"
     * reloads the shop, and other messages are ignored.
     */
    public class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.syneria.qingyou.business.TPUSH.0")) {
                String msg = intent.getStringExtra("msg");
                if (msg.equals("order")) {
                    loadingShop();
                }
            }
        }
    }
}
