/*
 * Builds and sends an order for one deal from the foods picked on an earlier screen. init reads a
 * food-id-to-quantity map, the menu and the deal from the launching Intent. It keeps only foods
 * with a nonzero quantity, shows them in a list, and adds up price times quantity into num using
 * BigDecimal. getAddress loads the user's first address into address, and submit posts the items,
 * num, the chosen paymentMethod and that address id as JSON. Online-pay orders go on to
 * PayOnlineActivity with request code 4; other orders, or a result of 1 from that screen, finish
 * with result 1.
 */
package com.syneria.qingyou;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.syneria.qingyou.base.Base;
import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.bean.Address;
import com.syneria.qingyou.bean.Business;
import com.syneria.qingyou.bean.Menu;
import com.syneria.qingyou.bean.PayOrder;
import com.syneria.qingyou.bean.PaymentMethod;
import com.syneria.qingyou.pay.PayOnlineActivity;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_order_form)
public class OrderForm extends BaseActivity {


    @ViewInject(R.id.activity_order_form_tv_title)
    private TextView tv_title;
    @ViewInject(R.id.activity_store_tv_total_cost)
    private TextView tv_total_cost;
    @ViewInject(R.id.activity_order_form_lv_menu)
    private ListView lv_menu;
    @ViewInject(R.id.activity_order_form_address)
    private TextView tv_address;
    @ViewInject(R.id.activity_order_form_username)
    private TextView tv_username;
    @ViewInject(R.id.activity_order_form_tel)
    private TextView tv_tel;
    @ViewInject(R.id.activity_order_form_et_ps)
    private EditText ps;
    @ViewInject(R.id.pay)
    private LinearLayout pay;
    @ViewInject(R.id.ll_alipay)
    private LinearLayout ll_alipay;
    @ViewInject(R.id.ll_wechatpay)
    private LinearLayout ll_wechatpay;
    @ViewInject(R.id.pay_function_tv)
    private TextView pay_function_tv;
    @ViewInject(R.id.alipay_content)
    private TextView alipay_content;
    @ViewInject(R.id.wechatpay_content)
    private TextView wechatpay_content;

    /**
     * Order total, added to only in init, so the amount submitted and passed to the payment screen
     * is the one computed at startup.
     */
    private BigDecimal num = new BigDecimal(0);
    /**
     * Starts as ONLINE_PAY; init switches it to COD when the deal disallows paying, and the
     * pay_function dialog can change it later.
     */
    private PaymentMethod paymentMethod;
    /**
     * Food id to ordered quantity, from the "map" extra; read by init, the adapter and submit.
     */
    private HashMap<String, Integer> hash;
    /**
     * Only the selected foods, in menu order; this is the adapter's backing list.
     */
    private ArrayList<Menu.MenusBean.FoodsBean> list;
    private Business.DealsBean deal;
    /**
     * Empty until getAddress succeeds; submit reads the id of its first entry.
     */
    private Address address;
    JSONObject json;
    /**
     * Screen width in pixels; the adapter sets each row title to half of it.
     */
    private int width;
    private LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {

        // Below KitKat the _title view is hidden.
        if (base.getSdk() < Build.VERSION_CODES.KITKAT) {
            findViewById(R.id._title).setVisibility(View.GONE);
        }

        //获得屏幕宽度
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        width = wm.getDefaultDisplay().getWidth();
        inflater = LayoutInflater.from(this);
        address = new Address();
        list = new ArrayList<>();
        paymentMethod = PaymentMethod.ONLINE_PAY;

        //获得数据
        hash = (HashMap<String, Integer>) getIntent().getSerializableExtra("map");
        Menu bean_menu = getIntent().getParcelableExtra("list");
        deal = getIntent().getParcelableExtra("indexlist");

        //鉴别有哪些菜式被选中
        for (Menu.MenusBean menusBean : bean_menu.getMenus()) {
            // A menu group that has no foods is skipped; the groups after it are still examined.
            if (menusBean.getFoods() == null || menusBean.getFoods().size() == 0) {
                continue;
            }
            for (Menu.MenusBean.FoodsBean bean : menusBean.getFoods()) {
                // The quantity is unboxed and compared with 0, so foods left at zero are not
                // listed or charged.
                if (hash.get(bean.getFood_id()) == 0) {
                    continue;
                }
                else{
                    list.add(bean);
                }
            }
        }

        alipay_content.setText(deal.getDeal_alipay());
        wechatpay_content.setText(deal.getDeal_wechat());
        Adapter adapter = new Adapter();
        lv_menu.setAdapter(adapter);

        //计算总费用
        for (Menu.MenusBean.FoodsBean bean : list) {
            // Each price goes through its string form, so 12.5 becomes exactly 12.5; with quantity
            // 3 it adds 37.5 to num.
            BigDecimal n = new BigDecimal(hash.get(bean.getFood_id()));
            BigDecimal p = new BigDecimal(bean.getPrice() + "");
            num = num.add(p.multiply(n));
        }

        // Shows the BigDecimal's toString, e.g. ￥37.5 for the example above.
        tv_total_cost.setText("￥" + num);
        tv_title.setText(deal.getTitle());
        // Runs asynchronously, so address stays empty until the response arrives.
        getAddress();
        // When the deal disallows paying, the default ONLINE_PAY is replaced by COD and the
        // transfer panel is hidden.
        if (!deal.isAllow_pay()) {
            pay_function_tv.setText(R.string.cash_on_delivery);
            paymentMethod = PaymentMethod.COD;
            pay.setVisibility(View.GONE);
        }

    }

    @Event(R.id.pay_function_tv)
    private void pay_function(View v) {

        // Options are added in the order online, cash on delivery, transfer, each only if the deal
        // permits it. Transfer is offered when at least one of the two account strings is
        // non-empty.
        List<String> payOptions = new ArrayList<>();
        if(deal.isAllow_pay()) {
            payOptions.add(getString(R.string.pay_online));
        }
        if(deal.isAllow_purchase()){
            payOptions.add(getString(R.string.cash_on_delivery));
        }
        if(deal.getDeal_alipay().length() != 0 || deal.getDeal_wechat().length() != 0){
            payOptions.add(getString(R.string.pay_transfers));
        }
        final String [] items = new String [payOptions.size()];
        payOptions.toArray(items);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The choice is matched by its label, not by index, because which options appear
                // changes from deal to deal.
                if (items[which].equals(getString(R.string.pay_online))) {
                    pay_function_tv.setText(R.string.pay_online);
                    paymentMethod = PaymentMethod.ONLINE_PAY;
                    pay.setVisibility(View.GONE);
                } else if (items[which].equals(getString(R.string.cash_on_delivery))) {
                    pay_function_tv.setText(R.string.cash_on_delivery);
                    paymentMethod = PaymentMethod.COD;
                    pay.setVisibility(View.GONE);
                } else {
                    pay_function_tv.setText(R.string.pay_transfers);
                    paymentMethod = PaymentMethod.TRANSFERS;
                    pay.setVisibility(View.VISIBLE);
                    // An account row with an empty string is hidden. Nothing here makes ll_alipay
                    // or ll_wechatpay visible again.
                    if (deal.getDeal_alipay().length() == 0) {
                        ll_alipay.setVisibility(View.GONE);
                    }
                    if (deal.getDeal_wechat().length() == 0) {
                        ll_wechatpay.setVisibility(View.GONE);
                    }
                }
            }
        });
        builder.show();

    }


    private class Adapter extends BaseAdapter {
        /**
         * Reassigned on every getView call to the holder of the row being bound.
         */
        private Holder holder;

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row already carries its holder as a tag, so inflating and injection
            // happen only for new rows.
            if (convertView != null) {
                holder = (Holder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.order_form_adapter, parent, false);
                holder = new Holder();
                convertView.setTag(holder);
                // Injection fills the holder's three TextViews from the freshly inflated row.
                x.view().inject(holder, convertView);
            }
            BigDecimal p = new BigDecimal(list.get(position).getPrice() + "");

            holder.title.getLayoutParams().width = width / 2;
            holder.title.setText(list.get(position).getTitle());
            holder.num.setText("×" + hash.get(list.get(position).getFood_id()));
            // The row's line total is computed the same way as in init, e.g. 12.5 × 3 shows ￥37.5.
            holder.price.setText("￥" + p.multiply(new BigDecimal(hash.get(list.get(position).getFood_id()))));
            return convertView;
        }

        private class Holder {
            @ViewInject(R.id.order_form_adapter_title)
            TextView title;
            @ViewInject(R.id.order_form_adapter_num)
            TextView num;
            @ViewInject(R.id.order_form_adapter_price)
            TextView price;
        }
    }

    @Event(R.id.back)
    private void back(View v) {
        // Returns RESULT_OK, which is distinct from the 1 used after an order is placed.
        setResult(RESULT_OK);
        finish();
    }

    @Event(R.id.submit)
    private void submit(View v) {
        try {
            json = new JSONObject();
            JSONArray array = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                JSONObject j = new JSONObject();
                j.accumulate("count", hash.get(list.get(i).getFood_id()));
                j.accumulate("food_id", list.get(i).getFood_id());
                // The line price is sent as a string such as "37.5", while count and food_id keep
                // their own types.
                j.accumulate("price", new BigDecimal("" + list.get(i).getPrice()).multiply(new BigDecimal(hash.get(list.get(i).getFood_id()))).toString());
                array.put(i, j);
            }
            // Uses the first entry of the address list, which getAddress asks for with limit 1 or
            // which is reloaded after selectAddress.
            json.accumulate("address_id", address.getAddresses().get(0).getAddress_id());
            // Sends the total computed in init; it is not recomputed from the array above.
            json.accumulate("amount", num);
            json.accumulate("deal_id", deal.getDeal_id());
            json.accumulate("payment_method", paymentMethod.getValue());
            json.accumulate("remarks", ps.getText().toString());
            json.accumulate("user_id", base.user.getUser().getUser_id());
            json.accumulate("foods", array);
            json.accumulate("language", getString(R.string.language));

            RequestParams params = new RequestParams("https://json.shop.example:6628/app/v3/order_ok.php");
            // The JSON text is sent as the request body, not as form fields.
            params.setAsJsonContent(true);
            params.setBodyContent(json.toString());
            // The request body is logged only in debug builds.
            if (Base.DEBUG) {
                Log.e("OrderForm", json.toString());
            }
            Http.post(params, base, new HttpListener() {

                @Override
                public void onStart() {
                    // The shared alert is shown for the whole request and dismissed in onFinished.
                    alert.show();
                }

                @Override
                public void onFinished() {
                    alert.dismiss();
                }

                @Override
                public void onSuccess(String result) {

                    if (Base.DEBUG) {
                        Log.d("OrderForm", result);
                    }

                    try {
                        // Parsing serves only as a check: a result that is not a JSON object
                        // throws, which is caught below, so there is no toast and no navigation.
                        new JSONObject(result);
                        Toast.makeText(OrderForm.this, R.string.order_success, Toast.LENGTH_SHORT).show();

                        Gson g = new Gson();
                        PayOrder order = g.fromJson(result, PayOrder.class);

                        // Compares values rather than enum identity; only online pay continues to
                        // payment.
                        if (paymentMethod.getValue().equals(PaymentMethod.ONLINE_PAY.getValue())) {
                            Intent i = new Intent(OrderForm.this, PayOnlineActivity.class);
                            i.putExtra("order", order);
                            i.putExtra("money", num.toString());
                            // Request code 4 is matched in onActivityResult to pass a completed
                            // payment back.
                            startActivityForResult(i, 4);
                        } else {
                            // Result 1 tells the caller an order was placed without online
                            // payment.
                            setResult(1);
                            finish();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Event(R.id.selectAddress)
    private void selectAddress(View v) {
        Intent i = new Intent(this, SelectAddress.class);
        // Request code 0; onActivityResult reloads the address when this returns result 1.
        startActivityForResult(i, 0);
    }

    private void getAddress() {
        RequestParams params = new RequestParams("https://json.shop.example:6628/app/v3/address.php");
        params.addQueryStringParameter("user_id", base.user.getUser().getUser_id());
        // Only one address is requested, and every reader uses index 0.
        params.addQueryStringParameter("limit", "1");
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
                Log.d("OrderForm", result);
                try {
                    JSONObject jsonObject = new JSONObject(result);


                    // A JSON null addresses field prints as "null". In that case the user is sent
                    // to AddAddress and this screen closes, so no order can be built without an
                    // address.
                    if (jsonObject.get("addresses").toString().equals("null")) {
                        Intent i = new Intent(OrderForm.this, AddAddress.class);
                        startActivity(i);
                        finish();
                        return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Gson g = new Gson();
                // Replaces the whole address object, and the labels show its first entry.
                address = g.fromJson(result, Address.class);

                tv_username.setText(address.getAddresses().get(0).getName());
                tv_tel.setText(address.getAddresses().get(0).getMobile());
                tv_address.setText(address.getAddresses().get(0).getAddress1() + " " + address.getAddresses().get(0).getAddress2());
            }
        });
    }

    @Event(R.id.copy_alipay)
    private void copy_alipay(View v) {
        ClipboardManager copy = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the deal's transfer account text so it can be pasted elsewhere.
        copy.setPrimaryClip(ClipData.newPlainText("ShopApp", deal.getDeal_alipay()));
        Toast.makeText(this, R.string.copy_success, Toast.LENGTH_SHORT).show();
    }

    @Event(R.id.copy_wechatpay)
    private void copy_wechatpay(View v) {
        ClipboardManager copy = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        copy.setPrimaryClip(ClipData.newPlainText("ShopApp", deal.getDeal_wechat()));
        Toast.makeText(this, R.string.copy_success, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 4 comes from the payment screen, and result 1 there finishes this screen with 1.
        // Any other code, such as 0 from selectAddress, reloads the address when the result is 1.
        if(requestCode == 4){
            if(resultCode == 1){
                setResult(1);
                finish();
            }
        }else {
            if (resultCode == 1) {
                getAddress();
            }
        }
    }

}
