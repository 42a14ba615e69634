/*
 * Collects a name, a phone number and a message and posts them to the feedback endpoint; the
 * screen closes only when the server replies with code 0. The fields are sent as typed, including
 * empty strings, and the alert dialog from BaseActivity is shown while the request runs.
 */
package com.syneria.qingyou;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_feedback)
public class Feedback extends BaseActivity{

    @ViewInject(R.id.feedback_et_name)
    private EditText name;
    @ViewInject(R.id.feedback_et_tel)
    private EditText tel;
    @ViewInject(R.id.feedback_et_main)
    private EditText main;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init(){
        // Same title hiding as the other screens: R.id._title is hidden when base.getSdk() is
        // below 19.
        if (base.getSdk()<19){
            findViewById(R.id._title).setVisibility(View.GONE);
        }
    }

    /**
     * Back and submit reuse ids named after the user centre fragment, so those ids must exist in
     * activity_feedback.
     */
    @Event(R.id.user_center_fragment_iv_back)
    private void back(View v){
        finish();
    }

    @Event(R.id.user_center_fragment_bt_out)
    private void submit(View v){
        RequestParams params = new RequestParams("https://api.example:6628/app/v3/request_ok.php");
        params.addBodyParameter("name",name.getText().toString());
        params.addBodyParameter("tel",tel.getText().toString());
        params.addBodyParameter("content",main.getText().toString());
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
                    // The server's msg is shown for every parsed reply, success or not; only code
                    // 0 closes the screen.
                    Toast.makeText(Feedback.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                    if (json.getInt("code") == 0){
                        finish();
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged, and the form stays open.
                    e.printStackTrace();
                }
            }
        });
    }
}
