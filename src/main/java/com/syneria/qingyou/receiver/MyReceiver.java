/*
 * Handles callbacks from the XG push library. Most callbacks only write to the log; when a
 * notification is shown, its custom content is parsed as JSON and the "key1" value is rebroadcast
 * as the "msg" extra under the action com.syneria.qingyou.business.TPUSH.0 for any receiver
 * registered for it. Registration, tag and text-message events are logged always, click and show
 * details only under Base.DEBUG.
 */
package com.syneria.qingyou.receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;
import com.syneria.qingyou.base.Base;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends XGPushBaseReceiver {

    /**
     * @param context
     * @param xgPushClickedResult 通知被点击
     */
    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult xgPushClickedResult) {
        if (Base.DEBUG) {
            Log.e("MyReceiver", "点击");
            Log.e("MyReceiver", xgPushClickedResult.getContent());
        }
    }

    /**
     * @param context
     * @param xgPushShowedResult 通知被展示
     */
    @Override
    public void onNotifactionShowedResult(Context context, XGPushShowedResult xgPushShowedResult) {
        if (Base.DEBUG) {
            Log.e("MyReceiver", "展示");
            Log.e("MyReceiver", xgPushShowedResult.getCustomContent());
        }
        try {
            // A parse failure or a missing key1 prints the stack trace and sends no broadcast.
            JSONObject json = new JSONObject(xgPushShowedResult.getCustomContent());
            Intent intent = new Intent();
            intent.putExtra("msg", json.getString("key1"));
            intent.setAction("com.syneria.qingyou.business.TPUSH.0");
            // The intent sets only an action, so delivery goes to whatever receivers are
            // registered for that action.
            context.sendBroadcast(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param context
     * @param errorCode
     * @param xgPushRegisterResult 注册回调
     */
    @Override
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult xgPushRegisterResult) {
        // The event itself is always logged; the device token is logged only in debug builds.
        Log.e("MyReceiver", "注册");
        if (Base.DEBUG) {
            Log.e("MyReceiver", xgPushRegisterResult.getToken());
        }
    }

    /**
     * @param context
     * @param errorCode 反注册回调
     */
    @Override
    public void onUnregisterResult(Context context, int errorCode) {
        Log.e("MyReceiver", "反注册");
    }

    /**
     * @param context
     * @param errorCode
     * @param tagName   设置标签回调
     */
    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {
        // Logged whatever errorCode is, so failed tag changes look the same in the log.
        Log.e("MyReceiver", "设置标签");
        Log.e("MyReceiver", tagName);
    }

    /**
     * @param context
     * @param errorCode
     * @param tagName   删除标签回调
     */
    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {
        Log.e("MyReceiver", "删除标签");
        Log.e("MyReceiver", tagName);
    }

    /**
     * @param context
     * @param xgPushTextMessage 收到消息
     */
    @Override
    public void onTextMessage(Context context, XGPushTextMessage xgPushTextMessage) {
        Log.e("MyReceiver", "收到消息");
        // Message content is logged in every build, not only when Base.DEBUG is set.
        Log.e("MyReceiver", xgPushTextMessage.getContent());
    }
}
