/*
 * Shows an order's amount and a list of two online payment methods, lets the user pick one, and
 * starts the chosen provider's payment flow. init reads the order and amount from the launching
 * intent, registers the WeChat API and selects the first method. Item clicks rewrite the shared
 * pay field and redraw the list. The pay button either uses the order's presigned Alipay data
 * directly or first fetches signing data from the server, then hands it to the AsyncTask for the
 * chosen method. Alipay results are reported back to the server and shown as a toast; full success
 * goes through a Handler that opens the order screen and finishes with result 1.
 */
package com.syneria.qingyou.pay;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.syneria.qingyou.R;
import com.syneria.qingyou.base.Base;
import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.bean.PayMethod;
import com.syneria.qingyou.bean.PayOrder;
import com.syneria.qingyou.business.OrderActivity;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_pay_online)
public class PayOnlineActivity extends BaseActivity {

    @ViewInject(R.id.money) private TextView money;
    @ViewInject(R.id.list) private ListView lv;

    private LayoutInflater inflater;
    /**
     * Fixed in init as Alipay then WeChat; row positions index this array directly.
     */
    private PayMethod[] list;
    private Adapter adapter;
    /**
     * Currently selected method, set to list[0] in init and read by getView, button and the HTTP
     * success callback.
     */
    private PayMethod pay;
    private PayOrder order;

    /* ALiPay */
    private String orderInfo;

    /* WeChatPay */
    private IWXAPI msgApi;

    /**
     * Sent as the order_id query parameter when signing data is fetched from the server.
     */
    private String order_id;
    /**
     * Amount string from the intent, shown with a yuan sign in front.
     */
    private String m;

    /**
     * Draws one row per entry of the outer list field and marks the one equal to pay; rows are
     * reused through a Holder kept as the view tag.
     */
    private class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.length;
        }

        @Override
        public Object getItem(int position) {
            return list[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;

            // A recycled row already carries its injected Holder, so inflation and injection run
            // only once per row view.
            if (convertView != null) {
                holder = (Holder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.pay_online_adapter, parent, false);
                holder = new Holder();
                convertView.setTag(holder);
                // xUtils fills the Holder fields from the row's child views by their ids.
                x.view().inject(holder, convertView);
            }

            // Only the row equal to pay shows the check mark, so each notifyDataSetChanged moves
            // the mark to the new selection.
            if (pay.equals(list[position])) {
                holder.select.setVisibility(View.VISIBLE);
            } else {
                holder.select.setVisibility(View.GONE);
            }

            if (list[position].equals(PayMethod.ALIPAY)) {
                holder.icon.setImageResource(R.drawable.alipay);
                holder.title.setText(R.string.alipay);
                holder.subtitle.setText(R.string.alipay_subtitle);
            } else if (list[position].equals(PayMethod.WECHAT)) {
                holder.icon.setImageResource(R.drawable.wechatpay);
                holder.title.setText(R.string.wechat);
                holder.subtitle.setText(R.string.wechat_subtitle);
            }

            return convertView;
        }

        private class Holder {
            @ViewInject(R.id.icon) ImageView icon;
            @ViewInject(R.id.select) ImageView select;
            @ViewInject(R.id.title) TextView title;
            @ViewInject(R.id.subtitle) TextView subtitle;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        // Below API level 19 the _title view is hidden.
        if (base.getSdk() < 19) {
            findViewById(R.id._title).setVisibility(View.GONE);
        }

        /*
         * 微信支付: 创建并注册 IWXAPI
         */
        msgApi = WXAPIFactory.createWXAPI(this, null);
        msgApi.registerApp("YOUR_WECHAT_APP_ID");

        // The intent must carry a PayOrder under "order"; the next line dereferences it without a
        // null check.
        order = getIntent().getParcelableExtra("order");
        order_id = order.getOrders().getOrder_id();
        // When this presigned data is non-empty, the Alipay path skips the server request
        // entirely.
        orderInfo = order.getSigned_data();
        m = getIntent().getStringExtra("money");
        money.setText("￥" + m);
        inflater = LayoutInflater.from(this);
        list = new PayMethod[]{PayMethod.ALIPAY, PayMethod.WECHAT};
        // Alipay is preselected, so pay is never null once init has run.
        pay = list[0];
        adapter = new Adapter();
        lv.setAdapter(adapter);
    }

    @Event(type = AdapterView.OnItemClickListener.class, value = R.id.list)
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Adapter ids equal positions, so position indexes list directly.
        pay = list[position];
        adapter.notifyDataSetChanged();
    }

    @Event(R.id.back)
    private void back(View v) {
        // RESULT_CANCELED tells the caller no payment was completed on this screen.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Event(R.id.button)
    private void button(View v) {
        RequestParams params;

        // Three routes: Alipay with presigned orderInfo runs ALiPayAsync at once; Alipay without
        // it asks the signing endpoint; any other method asks the WeChat prepay endpoint.
        if (pay.equals(PayMethod.ALIPAY)) {
            if (orderInfo != null && orderInfo.length() > 0) {
                ALiPayAsync async = new ALiPayAsync();
                async.execute(orderInfo);
                return;
            } else {
                params = new RequestParams("https://json.pay-host.example:6628/app/alipaysign/signatures_url.php");
            }
        } else {
            params = new RequestParams("https://json.pay-host.example:6628/app/wechatsign/example/app.php");
        }

        params.addQueryStringParameter("order_id", order_id);
        // The shared alert dialog stays up from start to finish of the request.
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
                // The branch follows pay as it is when the response arrives, not when the button
                // was pressed.
                if (pay.equals(PayMethod.ALIPAY)) {
                    ALiPayAsync async = new ALiPayAsync();
                    async.execute(result);
                } else if (pay.equals(PayMethod.WECHAT)) {
                    WechatPayAsync async = new WechatPayAsync();
                    async.execute(result);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        /**
         * 返回键
         */
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Sets RESULT_CANCELED and finishes before the default back handling runs.
            back(null);
        }
        return super.onKeyDown(keyCode, event);
    }

    /** alipay */

    private Handler handler = new Handler() {
        // Reached only from ALiPayAsync when resultStatus is 9000 and success is true; opens
        // OrderActivity with type=true and finishes with result code 1, which the caller can tell
        // apart from RESULT_CANCELED.
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(PayOnlineActivity.this, R.string.pay_success, Toast.LENGTH_SHORT).show();
            Intent i = new Intent(PayOnlineActivity.this, OrderActivity.class);
            i.putExtra("type", true);
            startActivity(i);
            setResult(1);
            finish();
            super.handleMessage(msg);
        }
    };

    /**
     * Runs the blocking PayTask.pay off the main thread; its input, either orderInfo or the server
     * response, is JSON whose "sign" field is the order string for the SDK.
     */
    private class ALiPayAsync extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String info = "";
            try {
                JSONObject json = new JSONObject(params[0]);
                info = json.getString("sign");
            } catch (JSONException e) {
                // On a parse error the stack trace is printed and pay still runs with info as
                // initialised above.
                e.printStackTrace();
            }

            PayTask payTask = new PayTask(PayOnlineActivity.this);
            // The true argument asks the SDK to show its loading indicator while it works.
            return payTask.pay(info, true);
        }

        @Override
        protected void onPostExecute(String s) {
            // Maps each known resultStatus to a toast case 0 to 5; any other code leaves -1 and
            // falls to the default toast.
            int r = -1; // flag

            if (Base.DEBUG) {
                Log.e("ALiPayAsync", s);
            }

            /**
             * 将支付结果回传服务端
             */
            RequestParams params = new RequestParams("https://json.pay-host.example:6628/app/alipaysign/return_url.php");
            // The raw SDK result is posted as the body for the server's records; the reply is only
            // logged, and the local parsing below does not wait for it.
            params.setBodyContent(s);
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
                    if (Base.DEBUG) {
                        Log.e("ALiPayAsync", result);
                    }
                }
            });

            /**
             * substring
             * resultStatus 4
             * success eg   true/false
             *
             */

            int ri = s.indexOf("resultStatus") + 14;
            // Each offset is the key's length plus two separator characters: for
            // resultStatus={9000} indexOf gives 0, ri is 14 and the four characters read are 9000;
            // for success="true" si lands on the t. If a key is absent, indexOf returns -1 and the
            // offset points into the start of the string instead.
            int si = s.indexOf("success") + 9;
            int ai = s.indexOf("sign") + 6;
            String resultStatus = s.substring(ri, ri + 4);
            boolean success = s.charAt(si) == 't';

            if (Base.DEBUG) {
                Log.d("ALiPayAsync", resultStatus);
                Log.d("ALiPayAsync", "success:" + success);
            }

            // Only these six codes are recognised; anything else keeps r at -1.
            switch (resultStatus) {
                case "9000":
                    r = 0;
                    break;
                case "8000":
                    r = 1;
                    break;
                case "4000":
                    r = 2;
                    break;
                case "6001":
                    r = 3;
                    break;
                case "6002":
                    r = 4;
                    break;
                case "6004":
                    r = 5;
                    break;
                default:
                    break;
            }

            // One toast per outcome, so a 9000 result always shows pay_success here before the
            // check below.
            switch (r) {
                case 0:
                    /** 订单支付成功 */
                    Toast.makeText(PayOnlineActivity.this, R.string.pay_success, Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    /** 正在处理中 */
                    Toast.makeText(PayOnlineActivity.this, R.string._results_unknown, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    /** 系统异常 */
                    Toast.makeText(PayOnlineActivity.this, R.string.pay_failure, Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    /** 用户中途取消 */
                    Toast.makeText(PayOnlineActivity.this, R.string.pay_cancel, Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    /** 网络连接出错 */
                    Toast.makeText(PayOnlineActivity.this, R.string.pay_network_error, Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    /** 支付结果未知 */
                    Toast.makeText(PayOnlineActivity.this, R.string.results_unknown, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    /** 其它状态 */
                    Toast.makeText(PayOnlineActivity.this, R.string.pay_other_erro, Toast.LENGTH_SHORT).show();
                    break;
            }

            /**
             * resultStatus=9000,
             * success=true,
             */

            if (resultStatus.equals("9000")) {
                // success must also be true for completion; 9000 with success false adds a failure
                // toast after the success toast above.
                if (success) {
                    // The empty message only triggers handleMessage on the main thread; its
                    // content is unused.
                    handler.sendEmptyMessage(0);
                } else {
                    Toast.makeText(PayOnlineActivity.this, R.string.pay_failure, Toast.LENGTH_SHORT).show();
                }
            }

            super.onPostExecute(s);
        }
    }

    /** wechat */

    private class WechatPayAsync extends AsyncTask<String, Void, String> {
        /**
         * Passes the server reply through unchanged; all real work happens in onPostExecute on the
         * main thread.
         */
        @Override
        protected String doInBackground(String... params) {
            return params[0];
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (Base.DEBUG) {
                    Log.e("WechatPayAsync", result);
                }

                JSONObject json = new JSONObject(result);
                PayReq req = new PayReq();

                // Each prepay field is copied from the server JSON; a missing key throws
                // JSONException and no request is sent.
                req.appId = json.getString("appid");
                req.partnerId = json.getString("partnerid");
                req.prepayId = json.getString("prepayid");
                req.packageValue = json.getString("package");
                req.nonceStr = json.getString("noncestr");
                // timestamp is read as an int and turned back into the string PayReq expects.
                req.timeStamp = json.getInt("timestamp") + "";
                req.sign = json.getString("sign");

                // sendReq reports whether the request was handed to WeChat; only then does this
                // screen close, otherwise it stays open for another try.
                boolean ok = msgApi.sendReq(req);

                if (ok) {
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }
}
