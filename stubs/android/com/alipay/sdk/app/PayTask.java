/*
 * Stand-in for Alipay's PayTask (billing): Alipay can't be reached here, so every payment answers
 * unpaid (resultStatus 6001).
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showLoading) {
        return "resultStatus={6001};memo={支付宝不可用，未支付};result={}";
    }
}
