/*
 * Edits four on/off settings of a shop's first deal: open status, purchase, reservation and online
 * payment. Each switch change is posted immediately. The initial values come from the Shops
 * parcelable passed as "data", and calc() copies them onto the switches before any listeners
 * exist. Every toggle updates its field and posts all four flags at once. A code-0 reply marks the
 * screen as changed, so back() returns result 2 with the current flags; otherwise it returns
 * RESULT_CANCELED.
 */
package com.syneria.qingyou.business.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.syneria.qingyou.R;
import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.bean.Shops;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_status)
public class StatusActivity extends BaseActivity {

    @ViewInject(R.id._title)
    private LinearLayout _title;
    @ViewInject(value = R.id.type)
    private Switch type;
    @ViewInject(value = R.id.order_type)
    private Switch order_type;
    @ViewInject(value = R.id.reservation_type)
    private Switch reservation_type;
    @ViewInject(R.id.pay_online_type)
    private Switch pay_online_type;

    /**
     * Only getDeals().get(0) is ever read, both for the initial flags and for the deal_id sent
     * with each request.
     */
    private Shops shops;

    /**
     * Current values of the four switches; each listener writes its field before submit() sends
     * all four.
     */
    private boolean status;
    private boolean allow_purchase;
    private boolean allow_reserve;
    private boolean pay_online;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        if (base.getSdk() < 19)
            _title.setVisibility(View.GONE);
        shops = getIntent().getParcelableExtra("data");

        allow_reserve = shops.getDeals().get(0).isAllow_reserve();
        allow_purchase = shops.getDeals().get(0).isAllow_purchase();
        pay_online = shops.getDeals().get(0).isAllow_pay();
        // Status is on only when the deal's status equals 1; every other value counts as off.
        status = shops.getDeals().get(0).getStatus() == 1;

        Log.e("StatusActivity", "shops.getDeals().get(0).isAllow_pay():" + shops.getDeals().get(0).isAllow_pay());

        // calc() runs before the listeners are attached, so setting the initial checked states
        // does not fire submit() and post unchanged values.
        calc();

        type.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                status = isChecked;
                submit();
            }
        });

        order_type.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                allow_purchase = isChecked;
                submit();
            }
        });

        reservation_type.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                allow_reserve = isChecked;
                submit();
            }
        });

        pay_online_type.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                pay_online = isChecked;
                submit();
            }
        });

    }

    /**
     * Sets each switch from its field. The three sub-switches are visible only while status is
     * true, so switching the shop off hides the purchase, reservation and payment controls.
     */
    private void calc() {
        if (status) {
            type.setChecked(true);
            order_type.setVisibility(View.VISIBLE);
            pay_online_type.setVisibility(View.VISIBLE);
            reservation_type.setVisibility(View.VISIBLE);
        } else {
            type.setChecked(false);
            order_type.setVisibility(View.GONE);
            pay_online_type.setVisibility(View.GONE);
            reservation_type.setVisibility(View.GONE);
        }
        if (allow_purchase)
            order_type.setChecked(true);
        else order_type.setChecked(false);

        if (allow_reserve)
            reservation_type.setChecked(true);
        else reservation_type.setChecked(false);

        if (pay_online)
            pay_online_type.setChecked(true);
        else pay_online_type.setChecked(false);
    }

    /**
     * Sends every flag as "1" or "0", along with the deal id and user id, so the server always
     * receives the full state and not only the switch that changed.
     */
    private void submit() {
        RequestParams params = new RequestParams("https://api.service.example:6628/app/v3/deals_status.php");
        params.addBodyParameter("deal_id", shops.getDeals().get(0).getDeal_id());
        params.addBodyParameter("status", status ? "1" : "0");
        params.addBodyParameter("allow_pay", pay_online ? "1" : "0");
        params.addBodyParameter("allow_reserve", allow_reserve ? "1" : "0");
        params.addBodyParameter("allow_purchase", allow_purchase ? "1" : "0");
        params.addBodyParameter("user_id", base.user.getUser().getUser_id());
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
                    Toast.makeText(StatusActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                    if (json.getInt("code") == 0) {
                        // setted turns true only after a code-0 reply; the sub-switches are shown
                        // or hidden again here to match the status just saved.
                        setted = true;
                        if (status) {
                            order_type.setVisibility(View.VISIBLE);
                            pay_online_type.setVisibility(View.VISIBLE);
                            reservation_type.setVisibility(View.VISIBLE);
                        } else {
                            order_type.setVisibility(View.GONE);
                            pay_online_type.setVisibility(View.GONE);
                            reservation_type.setVisibility(View.GONE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Event(R.id.back)
    private void back(View v) {
        // The intent carries all four current flags, but it is only returned, with result code 2,
        // when at least one submit has succeeded.
        Intent i = new Intent();
        i.putExtra("status", status);
        i.putExtra("pay_online", pay_online);
        i.putExtra("allow_reserve", allow_reserve);
        i.putExtra("allow_purchase", allow_purchase);
        if (setted)
            setResult(2, i);
        else setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key runs back(), which sets the result and finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * False until the server accepts a change; it decides whether back() reports result 2 or
     * RESULT_CANCELED.
     */
    private boolean setted = false;
}
