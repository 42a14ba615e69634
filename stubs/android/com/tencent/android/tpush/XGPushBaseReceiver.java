/*
 * Stand-in for Tencent XG push: the receiver base class. A delivered intent (action PUSH_MESSAGE
 * for messages and notifications, FEEDBACK for the results of operations) is turned into the
 * callback the SDK would call.
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
    public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
    /** PUSH_MESSAGE: "text" (a message), "showed" or "clicked" (a notification). */
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
    /** FEEDBACK: "register", "unregister", "set_tag" or "delete_tag". */
    public static final String EXTRA_OPERATION = "operation";
    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_TAG = "tag";
    public static final String OPERATION_REGISTER = "register";

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (ACTION_FEEDBACK.equals(intent.getAction())) {
            int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
            String operation = String.valueOf(intent.getStringExtra(EXTRA_OPERATION));
            switch (operation) {
                case OPERATION_REGISTER:
                    onRegisterResult(context, errorCode, new XGPushRegisterResult(intent.getStringExtra(EXTRA_TOKEN)));
                    break;
                case "unregister":
                    onUnregisterResult(context, errorCode);
                    break;
                case "set_tag":
                    onSetTagResult(context, errorCode, intent.getStringExtra(EXTRA_TAG));
                    break;
                case "delete_tag":
                    onDeleteTagResult(context, errorCode, intent.getStringExtra(EXTRA_TAG));
                    break;
                default:
                    break;
            }
        } else if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            String content = intent.getStringExtra(EXTRA_CONTENT);
            String type = String.valueOf(intent.getStringExtra(EXTRA_TYPE));
            if (type.equals("showed")) {
                // The showed result here carries only the custom content. The SDK's
                // XGPushShowedResult also gives the notification's title and content.
                onNotifactionShowedResult(context, new XGPushShowedResult(intent.getStringExtra(EXTRA_CUSTOM_CONTENT)));
            } else if (type.equals("clicked")) {
                // The clicked result here carries only the content. The SDK's XGPushClickedResult
                // also gives the title, the custom content and the action type.
                onNotifactionClickedResult(context, new XGPushClickedResult(content));
            } else {
                onTextMessage(context, new XGPushTextMessage(content));
            }
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult result);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult result);
}
