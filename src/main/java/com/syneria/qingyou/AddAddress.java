/*
 * Form that creates a new address or edits one passed in as the parcelable "data" extra. When the
 * extra is present, init fills the fields, switches the title to edit mode and sets the gender
 * buttons. The sex field holds the chosen gender; man and woman switch it and restyle both
 * buttons. submit checks that all four text fields are non-empty, posts them with the user id (and
 * address_id when editing) through Http.post, shows a SpotsDialog during the request, and on
 * server code 0 returns result 1 and closes.
 */
package com.syneria.qingyou;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.bean.Address;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;

import dmax.dialog.SpotsDialog;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_add_address)
public class AddAddress extends BaseActivity {

    /**
     * These exact strings are sent as the gender parameter and compared against bean.getGender().
     */
    public static final String MAN = "male";
    public static final String WOMAN = "female";
    @ViewInject(R.id.activity_add_address_et_address1)
    private EditText et_address1;
    @ViewInject(R.id.activity_add_address_et_address2)
    private EditText et_address2;
    @ViewInject(R.id.activity_add_address_et_tel)
    private EditText et_tel;
    @ViewInject(R.id.activity_add_address_et_name)
    private EditText et_name;
    @ViewInject(R.id.activity_add_address_btn_sex_man)
    private Button btn_man;
    @ViewInject(R.id.activity_add_address_btn_sex_woman)
    private Button btn_woman;
    @ViewInject(R.id.add_address_tv_title)
    private TextView tv_title;
    /**
     * Starts at MAN, so man() does nothing until woman() has run; the buttons' first look comes
     * from the layout.
     */
    private String sex = MAN;

    /**
     * Non-null only when editing; it decides the title, the prefilled fields and whether
     * address_id is sent.
     */
    private Address.AddressesBean bean;
    private AlertDialog alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    private void init() {
        if (base.getSdk() < 19) {
            findViewById(R.id._title).setVisibility(View.GONE);
        }

        // One dialog is built here and reused by every submit's onStart and onFinished.
        alert = new SpotsDialog(this, getString(R.string.loading));

        bean = getIntent().getParcelableExtra("data");

        if (bean != null) {
            tv_title.setText(R.string.edit_address);
            et_name.setText(bean.getName());
            et_address1.setText(bean.getAddress1());
            et_address2.setText(bean.getAddress2());
            et_tel.setText(bean.getMobile());
            // Any gender other than "male" goes to woman(); man(null) changes nothing here because
            // sex is still MAN.
            if (bean.getGender().equals(MAN))
                man(null);
            else
                woman(null);
        } else {
            tv_title.setText(R.string.add_address);
        }
    }

    @Event(R.id.activity_add_address_btn_sex_man)
    private void man(View view) {
        // The guard makes repeated taps no-ops and keeps both buttons' styles in step with sex:
        // from MAN, woman() sets WOMAN with pink text and the woman background, and a later man()
        // turns it back.
        if (sex.equals(WOMAN)) {
            sex = MAN;
            btn_man.setTextColor(0xFF0690E9);
            btn_man.setBackgroundResource(R.drawable.add_address_btn_man);
            btn_woman.setTextColor(0xFF000000);
            btn_woman.setBackgroundResource(R.drawable.add_address_btn);
        }
    }

    @Event(R.id.activity_add_address_btn_sex_woman)
    private void woman(View view) {
        if (sex.equals(MAN)) {
            sex = WOMAN;
            btn_woman.setTextColor(0xFFFF4081);
            btn_woman.setBackgroundResource(R.drawable.add_address_btn_woman);
            btn_man.setTextColor(0xFF000000);
            btn_man.setBackgroundResource(R.drawable.add_address_btn);
        }
    }

    @Event(R.id.activity_add_address_actionBar_left)
    private void back(View view) {
        finish();
    }

    @Event(R.id.activity_add_address_actionBar_right)
    private void submit(View view) {
        // Any empty field shows a toast and stops before a request is built.
        if (et_name.getText().length() == 0
                || et_tel.getText().length() == 0
                || et_address1.getText().length() == 0
                || et_address2.getText().length() == 0) {
            Toast.makeText(this, R.string.to_completed_yo, Toast.LENGTH_SHORT).show();
            return;
        }

        RequestParams params = new RequestParams("https://json.app.example:6628/app/v3/address_ok.php");
        // editing an existing address sends its id
        if (bean != null) {
            params.addBodyParameter("address_id", bean.getAddress_id());
        }
        String address1 = et_address1.getText().toString();
        String address2 = et_address2.getText().toString();
        String gender = sex;
        String mobile = et_tel.getText().toString();
        String name = et_name.getText().toString();
        // The user id is read from base.user at submit time, not cached in the activity.
        String user_id = base.user.getUser().getUser_id();

        params.addBodyParameter("address1", address1);
        params.addBodyParameter("address2", address2);
        params.addBodyParameter("gender", gender);
        params.addBodyParameter("mobile", mobile);
        params.addBodyParameter("name", name);
        params.addBodyParameter("user_id", user_id);

        // onStart shows the dialog and onFinished dismisses it, so the spinner spans the whole
        // request.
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
                    // The server message is shown for every parsed response; only code 0 closes
                    // the form.
                    Toast.makeText(AddAddress.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                    if (json.getInt("code") == 0) {
                        // Result 1 is set only on success; leaving through back() finishes without
                        // a result.
                        setResult(1);
                        finish();
                    }
                } catch (JSONException e) {
                    // A reply that isn't valid JSON is only logged and the form stays open.
                    e.printStackTrace();
                }
            }
        });
    }
}
