/*
 * Shows one order passed in through the intent: buyer name, phone, address, time, number, remark,
 * total, the ordered items and a horizontal progress track built from the order status and payment
 * method. The boolean "type" extra picks between two modes. When it is true, the item_ll block is
 * hidden, a cancel button appears for early statuses, and transfer details can be shown and
 * copied. When it is false, item_ll may be shown. Cancel, accept and refuse all go through
 * submit(), which posts the new status and closes with result 1 when the reply's code is 0; back
 * closes with result 0.
 */
package com.syneria.qingyou.business.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyachi.stepview.HorizontalStepView;
import com.syneria.qingyou.R;
import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.bean.BusinessOrder;
import com.syneria.qingyou.bean.OrderStatus;
import com.syneria.qingyou.bean.PaymentMethod;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_order_management_item)
public class OrderItemActivity extends BaseActivity {
    @ViewInject(R.id.activity_order_management_item_ll)
    private LinearLayout item_ll;
    @ViewInject(R.id.cancel)
    private TextView tv_cancel;
    @ViewInject(R.id.activity_order_management_item_tv_username)
    private TextView tv_username;
    @ViewInject(R.id.activity_order_management_item_tv_tel)
    private TextView tv_tel;
    @ViewInject(R.id.activity_order_management_item_tv_time)
    private TextView tv_time;
    @ViewInject(R.id.activity_order_management_item_tv_order_number)
    private TextView tv_order_number;
    @ViewInject(R.id.activity_order_management_item_tv_remark)
    private TextView tv_remark;
    @ViewInject(R.id.activity_order_management_item_tv_total)
    private TextView tv_total;
    @ViewInject(R.id.activity_order_management_item_tv_address)
    private TextView tv_address;
    @ViewInject(R.id.activity_order_management_item_lv_list)
    private ListView lv;
    @ViewInject(R.id.activity_order_management_item_ll_shipment)
    private LinearLayout ll_shipment;
    @ViewInject(R.id.step)
    private HorizontalStepView step;
    @ViewInject(R.id.pay)
    private LinearLayout pay;
    @ViewInject(R.id.ll_alipay)
    private LinearLayout ll_alipay;
    @ViewInject(R.id.ll_wechatpay)
    private LinearLayout ll_wechatpay;
    @ViewInject(R.id.alipay_content)
    private TextView alipay_content;
    @ViewInject(R.id.wechatpay_content)
    private TextView wechatpay_content;
    /**
     * Labels for the progress track, filled in init. The status and payment method decide how many
     * labels it gets and which ones.
     */
    private List<String> step_list;
    /**
     * Set once in init from the "data" extra. The click handlers, submit() and the adapter all
     * read it later, so they depend on init having run first.
     */
    private BusinessOrder.OrdersBean bean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All view setup happens in init, after super.onCreate has injected the annotated views.
        init();
    }

    private void init() {
        // Hides the _title view when base.getSdk() returns a value below 19.
        if (base.getSdk() < 19) {
            findViewById(R.id._title).setVisibility(View.GONE);
        }
        bean = getIntent().getParcelableExtra("data");
        // Defaults to false when the extra is absent, which selects the mode where item_ll is
        // shown.
        boolean type = getIntent().getBooleanExtra("type", false);
        step_list = new ArrayList<>();
        // The transfer panel appears only in type mode for TRANSFERS orders. Each row is hidden
        // when its text is null, so its copy handler cannot be tapped with nothing to copy.
        if (type && bean.getPayment_method().equals(PaymentMethod.TRANSFERS.getValue())) {
            pay.setVisibility(View.VISIBLE);
            if (bean.getDeal().getDeal_alipay() == null) {
                ll_alipay.setVisibility(View.GONE);
            } else {
                alipay_content.setText(bean.getDeal().getDeal_alipay());
            }
            if (bean.getDeal().getDeal_wechat() == null) {
                ll_wechatpay.setVisibility(View.GONE);
            } else {
                wechatpay_content.setText(bean.getDeal().getDeal_wechat());
            }
        }
        // The five in-progress statuses share one multi-step track. For example, a TRANSFERS order
        // gets confirm, receipt, evaluation and accomplish (four labels), while an ONLINE_PAY
        // order gets pay before them (five labels). Statuses outside every branch here get no
        // labels and no styling.
        if (bean.getStatus().equals(OrderStatus.WAIT_FOR_PAYMENT.getValue()) ||
                bean.getStatus().equals(OrderStatus.NOT_RECEIVED.getValue()) ||
                bean.getStatus().equals(OrderStatus.RECEIVED.getValue()) ||
                bean.getStatus().equals(OrderStatus.COMPLETED.getValue()) ||
                bean.getStatus().equals(OrderStatus.EVALUATIONED.getValue())) {
            if (bean.getPayment_method().equals(PaymentMethod.ONLINE_PAY.getValue())) {
                step_list.add(getString(R.string.status_pay));
            }
            step_list.add(getString(R.string.status_confirm));
            step_list.add(getString(R.string.status_receipt));
            step_list.add(getString(R.string.evaluation));
            step_list.add(getString(R.string.status_accomplish));
            // The completed and uncompleted line colours are the same value, so only the text
            // colours and icons show how far the order has progressed.
            step.setStepViewTexts(step_list)//总步骤
                    .setTextSize(12)//设置字体大小
                    .setStepsViewIndicatorCompletedLineColor(0xFF2E94E7)//设置StepsViewIndicator完成线的颜色
                    .setStepsViewIndicatorUnCompletedLineColor(0xFF2E94E7)//设置StepsViewIndicator未完成线的颜色
                    .setStepViewComplectedTextColor(ContextCompat.getColor(OrderItemActivity.this, R.color.black))//设置StepsView text完成线的颜色
                    .setStepViewUnComplectedTextColor(ContextCompat.getColor(OrderItemActivity.this, R.color.grey_600))//设置StepsView text未完成线的颜色
                    .setStepsViewIndicatorCompleteIcon(ContextCompat.getDrawable(OrderItemActivity.this, R.drawable._complted))//设置StepsViewIndicator CompleteIcon
                    .setStepsViewIndicatorDefaultIcon(ContextCompat.getDrawable(OrderItemActivity.this, R.drawable._default_icon))//设置StepsViewIndicator DefaultIcon
                    .setStepsViewIndicatorAttentionIcon(ContextCompat.getDrawable(OrderItemActivity.this, R.drawable._attention));//设置StepsViewIndicator AttentionIcon
        } else if (bean.getStatus().equals(OrderStatus.CANCEL_BUSINESS.getValue())) {
            // A cancelled-by-business order gets a one-label track, with the cancel drawable used
            // for all three icon states.
            step_list.add(getString(R.string.reservation_cancel_business));
            step.setStepViewTexts(step_list)//总步骤
                    .setTextSize(12)//设置字体大小
                    .setStepsViewIndicatorCompletedLineColor(0xFF2E94E7)//设置StepsViewIndicator完成线的颜色
                    .setStepsViewIndicatorUnCompletedLineColor(0xFF2E94E7)//设置StepsViewIndicator未完成线的颜色
                    .setStepViewComplectedTextColor(ContextCompat.getColor(OrderItemActivity.this, R.color.black))//设置StepsView text完成线的颜色
                    .setStepViewUnComplectedTextColor(ContextCompat.getColor(OrderItemActivity.this, R.color.grey_600))//设置StepsView text未完成线的颜色
                    .setStepsViewIndicatorCompleteIcon(ContextCompat.getDrawable(OrderItemActivity.this, R.drawable._cancel))//设置StepsViewIndicator CompleteIcon
                    .setStepsViewIndicatorDefaultIcon(ContextCompat.getDrawable(OrderItemActivity.this, R.drawable._cancel))//设置StepsViewIndicator DefaultIcon
                    .setStepsViewIndicatorAttentionIcon(ContextCompat.getDrawable(OrderItemActivity.this, R.drawable._cancel));
            // Position 0 marks the single label as the current step.
            step.setStepsViewIndicatorComplectingPosition(0);
        } else if (bean.getStatus().equals(OrderStatus.CANCEL_USER.getValue())) {
            // Same one-label cancel track as above, but labelled as cancelled by the buyer.
            step_list.add(getString(R.string.reservation_cancel_buyer));
            step.setStepViewTexts(step_list)//总步骤
                    .setTextSize(12)//设置字体大小
                    .setStepsViewIndicatorCompletedLineColor(0xFF2E94E7)//设置StepsViewIndicator完成线的颜色
                    .setStepsViewIndicatorUnCompletedLineColor(0xFF2E94E7)//设置StepsViewIndicator未完成线的颜色
                    .setStepViewComplectedTextColor(ContextCompat.getColor(OrderItemActivity.this, R.color.black))//设置StepsView text完成线的颜色
                    .setStepViewUnComplectedTextColor(ContextCompat.getColor(OrderItemActivity.this, R.color.grey_600))//设置StepsView text未完成线的颜色
                    .setStepsViewIndicatorCompleteIcon(ContextCompat.getDrawable(OrderItemActivity.this, R.drawable._cancel))//设置StepsViewIndicator CompleteIcon
                    .setStepsViewIndicatorDefaultIcon(ContextCompat.getDrawable(OrderItemActivity.this, R.drawable._cancel))//设置StepsViewIndicator DefaultIcon
                    .setStepsViewIndicatorAttentionIcon(ContextCompat.getDrawable(OrderItemActivity.this, R.drawable._cancel));
            step.setStepsViewIndicatorComplectingPosition(0);
        } else if (bean.getStatus().equals(OrderStatus.TIME_OUT.getValue())) {
            // Same one-label cancel track, labelled as timed out.
            step_list.add(getString(R.string.reservation_timeout));
            step.setStepViewTexts(step_list)//总步骤
                    .setTextSize(12)//设置字体大小
                    .setStepsViewIndicatorCompletedLineColor(0xFF2E94E7)//设置StepsViewIndicator完成线的颜色
                    .setStepsViewIndicatorUnCompletedLineColor(0xFF2E94E7)//设置StepsViewIndicator未完成线的颜色
                    .setStepViewComplectedTextColor(ContextCompat.getColor(OrderItemActivity.this, R.color.black))//设置StepsView text完成线的颜色
                    .setStepViewUnComplectedTextColor(ContextCompat.getColor(OrderItemActivity.this, R.color.grey_600))//设置StepsView text未完成线的颜色
                    .setStepsViewIndicatorCompleteIcon(ContextCompat.getDrawable(OrderItemActivity.this, R.drawable._cancel))//设置StepsViewIndicator CompleteIcon
                    .setStepsViewIndicatorDefaultIcon(ContextCompat.getDrawable(OrderItemActivity.this, R.drawable._cancel))//设置StepsViewIndicator DefaultIcon
                    .setStepsViewIndicatorAttentionIcon(ContextCompat.getDrawable(OrderItemActivity.this, R.drawable._cancel));
            step.setStepsViewIndicatorComplectingPosition(0);
        }
        // Step indexes depend on whether the pay step exists. With ONLINE_PAY the labels are pay,
        // confirm, receipt, evaluation, accomplish, so RECEIVED sits at 2. Without it every index
        // is one lower, so RECEIVED sits at 1. Changing the list above means changing every index
        // here too.
        if (bean.getStatus().equals(OrderStatus.WAIT_FOR_PAYMENT.getValue())) {
            // WAIT_FOR_PAYMENT stays at 0 in both layouts: the pay step for ONLINE_PAY orders, and
            // the confirm step otherwise.
            step.setStepsViewIndicatorComplectingPosition(0);
        } else if (bean.getStatus().equals(OrderStatus.NOT_RECEIVED.getValue())) {
            if (bean.getPayment_method().equals(PaymentMethod.ONLINE_PAY.getValue())) {
                // For example, an ONLINE_PAY order that is NOT_RECEIVED points at index 1, the
                // confirm label, because pay occupies index 0.
                step.setStepsViewIndicatorComplectingPosition(1);
            } else {
                step.setStepsViewIndicatorComplectingPosition(0);
            }
        } else if (bean.getStatus().equals(OrderStatus.RECEIVED.getValue())) {
            if (bean.getPayment_method().equals(PaymentMethod.ONLINE_PAY.getValue())) {
                step.setStepsViewIndicatorComplectingPosition(2);
            } else {
                step.setStepsViewIndicatorComplectingPosition(1);
            }
        } else if (bean.getStatus().equals(OrderStatus.COMPLETED.getValue())) {
            if (bean.getPayment_method().equals(PaymentMethod.ONLINE_PAY.getValue())) {
                step.setStepsViewIndicatorComplectingPosition(3);
            } else {
                step.setStepsViewIndicatorComplectingPosition(2);
            }
        } else if (bean.getStatus().equals(OrderStatus.EVALUATIONED.getValue())) {
            if (bean.getPayment_method().equals(PaymentMethod.ONLINE_PAY.getValue())) {
                step.setStepsViewIndicatorComplectingPosition(4);
            } else {
                step.setStepsViewIndicatorComplectingPosition(3);
            }
        }
        // In type mode the accept and refuse area (item_ll) is always hidden, and cancel is
        // offered instead.
        if (type) {
            item_ll.setVisibility(View.GONE);
            // Cancel is offered only for waiting-for-payment, received and not-received orders.
            // Every other status hides it.
            if (bean.getStatus().equals(OrderStatus.WAIT_FOR_PAYMENT.getValue())
                    || bean.getStatus().equals(OrderStatus.RECEIVED.getValue())
                    || bean.getStatus().equals(OrderStatus.NOT_RECEIVED.getValue())) {
                tv_cancel.setVisibility(View.VISIBLE);
            } else {
                tv_cancel.setVisibility(View.GONE);
            }
        } else {
            // Outside type mode, item_ll starts visible and cancel is hidden. The check below can
            // still hide item_ll.
            item_ll.setVisibility(View.VISIBLE);
            tv_cancel.setVisibility(View.GONE);
        }
        // The adapter reads bean on each call rather than copying it, so the list reflects bean as
        // it was when init finished.
        Adapter adapter = new Adapter();
        lv.setAdapter(adapter);
        // This runs after the type branch, so it overrides the visibility set there. item_ll stays
        // as set above only when the status equals NOT_RECEIVED's value or the literal "2"; any
        // other status hides it.
        if (!bean.getStatus().equals(OrderStatus.NOT_RECEIVED.getValue()) && !bean.getStatus().equals("2")) {
            item_ll.setVisibility(View.GONE);
        }
        tv_username.setText(bean.getAddress().getName());
        tv_tel.setText(bean.getAddress().getMobile());
        tv_time.setText(bean.getCreated_date());
        tv_order_number.setText(bean.getOrder_id());
        tv_remark.setText(bean.getRemarks());
        // The amount is shown as returned by bean, prefixed with the yuan sign, and is not
        // formatted.
        tv_total.setText("￥" + bean.getAmount());
        // The two address parts are joined with one space. Because this is string concatenation, a
        // null part would appear as the text "null".
        tv_address.setText(bean.getAddress().getLocation().getAddress1() + " " + bean.getAddress().getLocation().getAddress2());
        // The shipment section is hidden in every case.
        ll_shipment.setVisibility(View.GONE);
    }

    /**
     * Copies the getDeal_alipay text to the clipboard as plain text and shows a toast. The row is
     * visible only when that text is non-null.
     */
    @Event(R.id.ll_alipay)
    private void ll_alipay(View v) {
        ClipboardManager copy = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        copy.setPrimaryClip(ClipData.newPlainText("ShopApp", bean.getDeal().getDeal_alipay()));
        Toast.makeText(this, R.string.copy_success, Toast.LENGTH_SHORT).show();
    }

    /**
     * Same as the handler above, but copies the getDeal_wechat text.
     */
    @Event(R.id.ll_wechatpay)
    private void ll_wechatpay(View v) {
        ClipboardManager copy = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        copy.setPrimaryClip(ClipData.newPlainText("ShopApp", bean.getDeal().getDeal_wechat()));
        Toast.makeText(this, R.string.copy_success, Toast.LENGTH_SHORT).show();
    }

    /**
     * The buyer-side cancel posts CANCEL_USER as the new status.
     */
    @Event(R.id.cancel)
    private void cancel(View view) {
        submit(OrderStatus.CANCEL_USER.getValue());
    }

    /**
     * Accepting posts RECEIVED, which moves the order onto the receipt step of the track.
     */
    @Event(R.id.activity_order_management_item_tv_accept)
    private void accept(View v) {
        submit(OrderStatus.RECEIVED.getValue());
    }

    /**
     * Refusing posts CANCEL_BUSINESS, the status this screen shows with the business-cancel track.
     */
    @Event(R.id.activity_order_management_item_tv_refuse)
    private void refuse(View v) {
        submit(OrderStatus.CANCEL_BUSINESS.getValue());
    }

    /**
     * Posts order_id, the requested status and the current user's id as form fields. The user id
     * comes from base.user, so a logged-in user is needed before any of the three buttons can
     * submit.
     */
    private void submit(String status) {
        RequestParams params = new RequestParams("https://json.shopapp.example:6628/app/v3/order_status.php");
        params.addBodyParameter("order_id", bean.getOrder_id());
        params.addBodyParameter("status", status);
        params.addBodyParameter("user_id", base.user.getUser().getUser_id());
        // The alert dialog is shown when the request starts and dismissed in onFinished, so it
        // closes whether the request succeeds or fails.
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
                // The reply's msg is toasted before code is checked, so the user sees it even on
                // failure. Only code 0 sets result 1 and finishes. A reply that is not JSON, or
                // lacks msg or code, throws JSONException, which is only printed, and the screen
                // stays open.
                try {
                    JSONObject json = new JSONObject(result);
                    Toast.makeText(OrderItemActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                    if (json.getInt("code") == 0) {
                        setResult(1);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Event(R.id._back)
    private void back(View v) {
        // Result 0 lets the caller tell a plain back press apart from a successful status change,
        // which returns 1.
        setResult(0);
        finish();
    }

    /**
     * Backs the item list with bean.getFoods(): one row per food, with the row count taken from
     * the list size, so an empty list shows no rows.
     */
    private class Adapter extends BaseAdapter {
        LayoutInflater inflater;

        public Adapter() {
            inflater = LayoutInflater.from(OrderItemActivity.this);
        }

        @Override
        public int getCount() {
            return bean.getFoods().size();
        }

        @Override
        public Object getItem(int position) {
            return bean.getFoods().get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id, since the foods carry no id of their own
            // here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given. Otherwise it inflates a new row with no
            // parent, so the layout's root layout parameters are not applied.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.order_form_adapter, null);
            }
            // The screen width is read again on every row, and the title is given half of it. For
            // example, a 1080-pixel display gives a 540-pixel title.
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            int width = wm.getDefaultDisplay().getWidth();
            TextView title = (TextView) convertView.findViewById(R.id.order_form_adapter_title);
            TextView num = (TextView) convertView.findViewById(R.id.order_form_adapter_num);
            TextView price = (TextView) convertView.findViewById(R.id.order_form_adapter_price);
            title.getLayoutParams().width = width / 2;
            title.setText(bean.getFoods().get(position).getTitle());
            num.setText("×" + bean.getFoods().get(position).getCount());
            // The row price is count times unit price. For example, a count of 3 at a price of 4
            // shows 12 after the ￥ sign.
            price.setText("￥" + bean.getFoods().get(position).getCount() * bean.getFoods().get(position).getPrice());
            return convertView;
        }
    }
}
