/*
 * Acts as a shop management hub that loads the menu of the first deal of the Shops passed as
 * "shop" into the public static menu field, showing the alert dialog while the request runs, and
 * opens editing and sorting screens for that deal. Screens that return steer what happens next by
 * result code alone: 2 swaps in an updated Shops from the "data" extra, and 1 reloads the menu.
 * Leaving through back() reports 1 to the caller if the shop was changed, and 0 otherwise.
 */
package com.syneria.qingyou.business;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.google.gson.Gson;
import com.syneria.qingyou.R;
import com.syneria.qingyou.base.Base;
import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.bean.Menu;
import com.syneria.qingyou.bean.Shops;
import com.syneria.qingyou.business.activity.EditCategoryActivity;
import com.syneria.qingyou.business.activity.EditFoodActivity;
import com.syneria.qingyou.business.activity.SortCategoryActivity;
import com.syneria.qingyou.business.activity.SortFoodActivity;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;

import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;

@ContentView(R.layout.activity_shop)
public class ShopActivity extends BaseActivity {

    /**
     * Public and static, so other classes read the latest parsed menu directly. It is null until
     * the first request succeeds and is overwritten by each reload.
     */
    public static Menu menu;
    private Shops shops;
    /**
     * Set once a screen returns result 2 and never cleared; it decides which result back()
     * reports.
     */
    private boolean shopChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        shops = getIntent().getParcelableExtra("shop");
        getMenu();
    }

    private void getMenu() {
        RequestParams params = new RequestParams("https://api.shop.example:6628/app/v3/menus.php");
        params.addQueryStringParameter("deal_id", shops.getDeals().get(0).getDeal_id());
        Http.get(params, base, new HttpListener() {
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
                if (Base.DEBUG)
                    Log.e("ShopActivity", result);
                Gson g = new Gson();
                menu = g.fromJson(result, Menu.class);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode is checked, not requestCode, so any launched screen returning 2 replaces
        // shops and any returning 1 fetches the menu again. Other codes do nothing.
        if (resultCode == 2) {
            shopChanged = true;
            shops = data.getParcelableExtra("data");
        } else if (resultCode == 1) {
            getMenu();
        }
    }

    @Event(R.id.shop_management)
    private void shop_management(View v) {
        // The fully qualified name is needed because the target class has the same simple name,
        // ShopActivity, as this one.
        Intent intent = new Intent(ShopActivity.this, com.syneria.qingyou.business.activity.ShopActivity.class);
        intent.putExtra("shop", shops);
        startActivityForResult(intent, 1);
    }

    @Event(R.id.sort_category)
    private void sort_category(View v) {
        Intent i = new Intent(ShopActivity.this, SortCategoryActivity.class);
        i.putExtra("deal_id", shops.getDeals().get(0).getDeal_id());
        startActivityForResult(i, 0);
    }

    @Event(R.id.sort_food)
    private void sort_food(View v) {
        Intent i = new Intent(ShopActivity.this, SortFoodActivity.class);
        i.putExtra("deal_id", shops.getDeals().get(0).getDeal_id());
        startActivityForResult(i, 1);
    }

    @Event(R.id.edit_category)
    private void edit_category(View v) {
        Intent i = new Intent(ShopActivity.this, EditCategoryActivity.class);
        i.putExtra("deal_id", shops.getDeals().get(0).getDeal_id());
        startActivityForResult(i, 2);
    }

    @Event(R.id.edit_food)
    private void edit_food(View v) {
        Intent i = new Intent(ShopActivity.this, EditFoodActivity.class);
        i.putExtra("deal_id", shops.getDeals().get(0).getDeal_id());
        startActivityForResult(i, 3);
    }

    @Event(R.id.back)
    private void back(View v) {
        if (shopChanged) {
            // Must be set before finish() so that the caller receives it.
            setResult(1);
        } else {
            setResult(0);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through back() and finishes the activity with its result set; other keys keep
        // their usual handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
        }
        return super.onKeyDown(keyCode, event);
    }
}
