/*
 * Resets a password through phone verification: the user enters the account number, requests an
 * SMS code, types it or receives it, and submits the new password twice. Text watchers keep the
 * password fields to letters, digits and underscores, and the code field to digits. ok_send_codes
 * acts as both a lock and a countdown: 0 allows a request, and after the server accepts, a
 * 60-second countdown runs on the shared Timer. The first request registers an SMS receiver that
 * copies the first six-digit run of each incoming message into the code field. onDestroy cancels
 * the timer and unregisters the receiver.
 */
package com.syneria.qingyou;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_forget_password)
public class ForgetPassword extends BaseActivity {

    @ViewInject(R.id.activity_forget_password_et_number)
    private EditText et_number;
    @ViewInject(R.id.activity_forget_password_et_password1)
    private EditText et_password1;
    @ViewInject(R.id.activity_forget_password_et_password2)
    private EditText et_password2;
    @ViewInject(R.id.activity_forget_password_et_codes)
    private EditText et_codes;
    @ViewInject(R.id.activity_forget_password_btn_codes)
    private Button btn_code;
    @ViewInject(R.id.activity_forget_password_iv_password1)
    private ImageView iv_password1;
    @ViewInject(R.id.activity_forget_password_iv_password2)
    private ImageView iv_password2;
    /**
     * State of the send button: 0 means a code may be requested, 1 marks a request in flight, and
     * during the countdown it holds the seconds left. Any non-zero value makes sendCode(View)
     * ignore taps.
     */
    private int ok_send_codes = 0;
    /**
     * Guards registerReceiver so the SMS receiver is added at most once, and so onDestroy
     * unregisters it only if it was added.
     */
    boolean receiverRegistered = false;
    /**
     * One Timer for the activity's whole life; each accepted send schedules a fresh task on it,
     * and cancelling it in onDestroy stops any running countdown.
     */
    final Timer timer = new Timer();
    SmsReceiver receiver;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init(){
        if (base.getSdk()<19){
            findViewById(R.id._title).setVisibility(View.GONE);
        }
        // On every edit, scans the whole text and cuts it at the first character that is not a
        // letter, digit or underscore, then moves the cursor to the cut. For example, pasting
        // "ab#cd" leaves "ab". The setText call re-enters this callback, but the shortened text
        // passes the scan, so it stops after one more round.
        et_password1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                for (int i = 0; i < s.length(); i++) {
                    final char c = s.charAt(i);
                    Pattern pattern = Pattern.compile("[A-Za-z]|\\d|_");
                    Matcher matcher = pattern.matcher(c + "");
                    if (!matcher.matches()) {
                        et_password1.setText(s.subSequence(0, i));
                        et_password1.setSelection(i);
                        break;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Same character filter for the confirmation field.
        et_password2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                for (int i = 0; i < s.length(); i++) {
                    final char c = s.charAt(i);
                    Pattern pattern = Pattern.compile("[A-Za-z]|\\d|_");
                    Matcher matcher = pattern.matcher(c+"");
                    if (!matcher.matches()) {
                        et_password2.setText(s.subSequence(0, i));
                        et_password2.setSelection(i);
                        break;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Keeps the code field to digits only by cutting at the first non-digit; for example,
        // "12a34" becomes "12".
        et_codes.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                for (int i = 0; i < s.length(); i++) {
                    final char c = s.charAt(i);
                    Pattern pattern = Pattern.compile("\\D");
                    Matcher matcher = pattern.matcher(c+"");
                    if (matcher.matches()) {
                        et_codes.setText(s.subSequence(0, i));
                        et_codes.setSelection(i);
                        break;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
    //确认提交
    @Event(R.id.activity_forget_password_bt_submit)
    private void submit(View v){
        //判断密码是否符合规范
        Pattern pattern = Pattern.compile("\\S{1,16}");
        // \S{1,16} requires 1 to 16 non-whitespace characters. Since the watcher already limits
        // which characters can appear, this check mainly rejects an empty or over-long password.
        Matcher matcher = pattern.matcher(et_password1.getText().toString());
        if (!matcher.matches()){
            Toast.makeText(this,R.string.wrong_format_of_password,Toast.LENGTH_SHORT).show();
        }else {
            // On a mismatch only the confirmation field is cleared, so the user retypes just that
            // field.
            if (!et_password1.getText().toString().equals(et_password2.getText().toString())) {
                Toast.makeText(this, R.string.the_two_passwords_do_not_match, Toast.LENGTH_SHORT).show();
                et_password2.setText("");
            } else {
                submit();
            }
        }
    }
    //提交
    private void submit(){
        // Sends the account number as user_id, together with the new password and the SMS code.
        RequestParams params = new RequestParams("https://api.example:6628/app/v3/password.php");
        params.addBodyParameter("user_id",et_number.getText().toString());
        params.addBodyParameter("password_new",et_password1.getText().toString());
        params.addBodyParameter("message_code",et_codes.getText().toString());
        Http.post(params, base, new HttpListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onSuccess(String result) {
                Log.e("ForgetPassword",result);
                try {
                    JSONObject json = new JSONObject(result);
                    // The server's msg is shown before the code check. Code 0 then adds the
                    // success toast and closes the screen; any other code shows msg a second time.
                    Toast.makeText(ForgetPassword.this,json.getString("msg"),Toast.LENGTH_SHORT).show();
                    if (json.getInt("code")==0){
                        Toast.makeText(ForgetPassword.this, R.string.reset_password_success,Toast.LENGTH_SHORT).show();
                        finish();
                    }else{
                        Toast.makeText(ForgetPassword.this,json.getString("msg"),Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A non-JSON reply is logged and the screen stays open.
                    e.printStackTrace();
                }
            }
        });
    }
    //发送验证码
    @Event(R.id.activity_forget_password_btn_codes)
    private void send_code(View v){
        sendCode(v);
    }
    //设置密码可见不可见
    @Event(R.id.activity_forget_password_iv_password1)
    private void password1(View v){
        // Toggles by comparing the exact input type: hidden text switches to visible with the
        // unlock icon, and any other type switches to hidden with the lock icon.
        if (et_password1.getInputType()==(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
            iv_password1.setImageResource(R.drawable.password_unlock);
            et_password1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            iv_password1.setImageResource(R.drawable.password_lock);
            et_password1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // Puts the cursor back at the end of the text after the input type changes.
        et_password1.setSelection(et_password1.getText().length());
    }
    @Event(R.id.activity_forget_password_iv_password2)
    private void password2(View v){
        // Same toggle for the confirmation field and its icon.
        if (et_password2.getInputType()==(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
            iv_password2.setImageResource(R.drawable.password_unlock);
            et_password2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            iv_password2.setImageResource(R.drawable.password_lock);
            et_password2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        et_password2.setSelection(et_password2.getText().length());
    }
    //返回
    @Event(R.id.user_center_fragment_iv_back)
    private void back(View view){
        finish();
    }
    //发送命令
    public void sendCode(View view){
        // Taps are ignored while a request is pending or a countdown runs; the button is greyed
        // before the request goes out.
        if (ok_send_codes == 0){
            ok_send_codes = 60;
            btn_code.setBackgroundResource(R.drawable.login_btn_un);
            send();
        }
    }
    //开启短信监听
    private void send(){
        //短信监听只注册一次，在onDestroy注销
        if (!receiverRegistered){
            receiver = new SmsReceiver();
            receiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            // Listens for the system's incoming-SMS broadcast so that a received code can fill
            // et_codes.
            intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
            registerReceiver(receiver, intentFilter);
        }
        // Runs on every accepted tap, whether or not the receiver was just registered.
        sendCode();
    }
    //短信广播
    public class SmsReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            //从intent获取短信对象
            Bundle bundle = intent.getExtras();
            // When the broadcast carries no extras, it is ignored.
            if (bundle != null){
                //通过pdus可以获得接受到的所有短信消息
                Object[] smsObj = (Object[]) bundle.get("pdus");
                //遍历短信
                for (Object object : smsObj){
                    // Each PDU is turned into one message whose body is searched below.
                    SmsMessage sms = SmsMessage.createFromPdu((byte[]) object);
                    String main = sms.getDisplayMessageBody();
                    //正则验证
                    Pattern pattern =  Pattern.compile("[0-9]{6}");
                    Matcher matcher = pattern.matcher(main);
                    // Takes the first run of six consecutive digits; for example, "Your code is
                    // 123456" yields "123456". When one broadcast holds several messages, a later
                    // match overwrites an earlier one. The digits pass the code field's watcher
                    // unchanged.
                    if (matcher.find()) {
                        et_codes.setText(matcher.group());
                    }
                }
            }
        }
    }
    //请求发送验证码
    private void sendCode(){
        // Marks a request as in flight so further taps are ignored until the reply arrives.
        ok_send_codes = 1;
        RequestParams params = new RequestParams("https://api.example:6628/app/v3/code_phone.php");
        // The account number is sent in the query string as user_id.
        params.addQueryStringParameter("user_id",et_number.getText().toString());
        Http.get(params, base, new HttpListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getInt("code") == 0) {
                        Toast.makeText(ForgetPassword.this, R.string.sent_successfully, Toast.LENGTH_SHORT).show();
                        // Starts the visible countdown at 60 seconds.
                        ok_send_codes = 60;
                        btn_code.setText(String.format(getString(R.string.send_verification_code_s),ok_send_codes));
                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                // Keeps a reference to this task so the UI-thread runnable can
                                // cancel just this task.
                                final TimerTask self = this;
                                // Timer tasks run on the timer's own thread, so the counter and
                                // button updates are posted to the UI thread.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Counts down once per second: 60 becomes 59 after the
                                        // first second and reaches 0 after 60 ticks, which
                                        // restores the button.
                                        ok_send_codes--;
                                        btn_code.setText(String.format(getString(R.string.send_verification_code_s),ok_send_codes));
                                        if (ok_send_codes == 0) {
                                            //只停止本次倒计时，计时器可再次使用
                                            self.cancel();
                                            btn_code.setBackgroundResource(R.drawable.selector_blue_btn);
                                            btn_code.setText(getString(R.string.send_verification_code));
                                        }
                                    }
                                });
                            }
                        };
                        // The first tick comes after one second, then one each second until the
                        // task cancels itself.
                        timer.schedule(task, 1000, 1000);
                    } else {
                        // A refused request releases the lock at once, so another tap sends a new
                        // request.
                        ok_send_codes = 0;
                        Toast.makeText(ForgetPassword.this, json.getString("msg"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged.
                    e.printStackTrace();
                }
            }
        });


    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops any countdown task, so no tick touches the button after the
        // activity is gone.
        timer.cancel();
        // Unregisters only if send registered the receiver, since unregistering a receiver that
        // was never registered throws.
        if (receiverRegistered){
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }
}
