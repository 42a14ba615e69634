/*
 * Runs a sign-up screen. It filters what is typed into the username, password, phone, SMS code and
 * image code fields, and checks the username and phone with the server when those fields lose
 * focus. On start it asks the server whether an image captcha is needed, and if so it shows that
 * row and loads the image. The code button registers an SMS receiver, requests a code for the
 * chosen country and, on success, counts down 60 seconds on the shared Timer; an incoming SMS
 * fills in the code. The shared success flag gates submit, and a successful join hands the
 * username and password back with result code 10086.
 */
package com.syneria.qingyou;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syneria.qingyou.base.Base;
import com.syneria.qingyou.base.BaseActivity;
import com.syneria.qingyou.tool.Http;
import com.syneria.qingyou.tool.HttpListener;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_registered)
public class RegisteredActivity extends BaseActivity {
	
	@ViewInject(R.id.activity_registered_et_username)
	private EditText et_username;
	@ViewInject(R.id.activity_registered_et_number)
	private EditText et_number;
	@ViewInject(R.id.activity_registered_et_codes)
	private EditText et_codes;
	@ViewInject(R.id.activity_registered_et_password)
	private EditText et_password;
	@ViewInject(R.id.activity_registered_iv_password)
	private ImageView iv_password;
	@ViewInject(R.id.activity_registered_btn_codes)
	private Button btn_codes;

	@ViewInject(R.id._select)
	private TextView _select;
	@ViewInject(R.id.select_tv)
	private TextView select_tv;
	
	/**
	 * Row holding the image captcha; its visibility decides whether submit demands et_code and
	 * whether registered() sends a captcha parameter.
	 */
	@ViewInject(R.id.activity_registered_ll_code)
	private LinearLayout ll_code;
	@ViewInject(R.id.activity_registered_et_code)
	private EditText et_code;
	@ViewInject(R.id.activity_registered_iv_code)
	private ImageView iv_code;
	
	/**
	 * Sent as the "state" parameter to both code_phone.php and join.php; type_ll only ever sets
	 * "China" or "Korea", and the default matches that dialog's default branch.
	 */
	private String state="China";//所在国
	
	/**
	 * Guards codes() against starting a second captcha fetch; it is cleared only when a fetch
	 * succeeds.
	 */
	private boolean code_loading = false;
	/**
	 * Holds the outcome of whichever repeat.php check, username or phone, answered most recently;
	 * it starts true so submit works before any check has run.
	 */
	private boolean success =true;
	/**
	 * 0 means a new SMS code may be requested, 1 means a request is in flight, and 60 down to 1 is
	 * the countdown shown on the button.
	 */
	private int ok_send_codes = 0;//验证码倒计时
	/**
	 * Shared by every countdown task; onDestroy cancels it, after which nothing more can be
	 * scheduled on it.
	 */
	final Timer timer = new Timer();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		init();
	}

	private void init() {
		// On API levels below 19 the title view is hidden.
		if(base.getSdk() < 19){
			findViewById(R.id._title).setVisibility(View.GONE);
		}
		
		// Starts the captcha check before the listeners are wired, so the loading dialog may
		// already be showing while they are attached.
		code();
		

		//正则表达式判断用户名
		et_username.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Scans left to right and, at the first character that is not an ASCII letter or
				// digit, cuts the text back to the part before it; "ab_cd" becomes "ab". The
				// setText call fires this watcher again on the shorter text, which then passes.
				int i =0;
				for (i = 0; i < s.length(); i++) {
					Pattern p = Pattern.compile("[0-9]|[A-Za-z]");
					Matcher m = p.matcher(""+s.charAt(i));
					if (!m.matches()) {
						et_username.setText(s.subSequence(0, i));
						et_username.setSelection(i);
						break;
					}
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		//正则表达式判断密码
		et_password.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Same truncation as the username, but underscore is also allowed: "pa_s$x"
				// becomes "pa_s".
				for (int i = 0; i < s.length(); i++) {
					Pattern p = Pattern.compile("[A-Za-z]|\\d|_");
					Matcher m = p.matcher(""+s.charAt(i));
					if (!m.matches()) {
						et_password.setText(s.subSequence(0, i));
						et_password.setSelection(i);
						break;
					}
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		//正则表达式判断验证码
		et_codes.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// \D matches any single non-digit, so the SMS code is cut at its first non-digit:
				// "12a34" becomes "12".
				for (int i = 0; i < s.length(); i++) {
					Pattern p = Pattern.compile("\\D");
					Matcher m = p.matcher(""+s.charAt(i));
					if (m.matches()) {
						et_codes.setText(s.subSequence(0, i));
						et_codes.setSelection(i);
						break;
					}
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		//正则表达式判断手机号
		et_number.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				for (int i = 0; i < s.length(); i++) {
					Pattern p = Pattern.compile("\\D");
					Matcher m = p.matcher(""+s.charAt(i));
					if (m.matches()) {
						et_number.setText(s.subSequence(0, i));
						et_number.setSelection(i);
						break;
					}
				}
				// Each change sets or clears the code button's click listener, so a click reaches
				// sendCodes only while exactly 11 characters are present.
				if (s.length() == 11) {
					btn_codes.setBackgroundResource(R.drawable.login_btn);
					btn_codes.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							sendCodes(v);
						}
					});
				}else{
					btn_codes.setBackgroundResource(R.drawable.login_btn_un);
					btn_codes.setOnClickListener(null);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		
		et_code.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Same digit-only truncation, applied to the image captcha field.
				for (int i = 0; i < s.length(); i++) {
					Pattern p = Pattern.compile("\\D");
					Matcher m = p.matcher(""+s.charAt(i));
					if (m.matches()) {
						et_code.setText(s.subSequence(0, i));
						et_code.setSelection(i);
						break;
					}
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		//用户名输入判断
		et_username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On losing focus, asks repeat.php about the username; a non-zero code shows the
				// server's message and sets success to false, and code 0 sets it back to true.
				if (!hasFocus) {
					RequestParams params = new RequestParams("https://api.server.example:6628/app/v3/repeat.php");
					params.addQueryStringParameter("user_id",et_username.getText().toString());
					
					Http.get(params, base, new HttpListener() {
						@Override
						public void onSuccess(String result) {
							if (Base.DEBUG) {
								Log.e("RegisteredActivity", result);
							}
								
							try {
								JSONObject json = new JSONObject(result);
								if (json.getInt("code") != 0) {
									Toast.makeText(RegisteredActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
									success =false;
								}else{
									success =true;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						@Override
						public void onStart() {}
						@Override
						public void onFinished() {}
					});
				}
			}
		});
		
		//输入手机号
		et_number.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Same repeat.php check as the username, but keyed by mobile; it writes the same
				// success flag.
				if (!hasFocus) {
					RequestParams params = new RequestParams("https://api.server.example:6628/app/v3/repeat.php");
					params.addQueryStringParameter("mobile", et_number.getText().toString());
					
					Http.get(params, base, new HttpListener() {
						@Override
						public void onSuccess(String result) {
							if (Base.DEBUG) {
								Log.e("RegisteredActivity", result);
							}
								
							try {
								JSONObject json = new JSONObject(result);
								if (json.getInt("code") != 0) {
									Toast.makeText(RegisteredActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
									success = false;
								}else{
									success = true;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						@Override
						public void onStart() {}
						@Override
						public void onFinished() {}
					});
				}
			}
		});
	}

	/**
	 * 发送验证码
	 * @param v
	 */
	@Event(value=R.id.activity_registered_btn_codes)
	private void sendCodes(View v){
		// Only acts when no request or countdown is running; send() then sets the counter to 1
		// before the reply, so taps made while waiting are ignored.
		if (ok_send_codes == 0) {
			ok_send_codes = 60;
			btn_codes.setBackgroundResource(R.drawable.login_btn_un);
			send();
		}
		
	}

	private boolean receiverRegistered =false;
	/**
	 * receiverRegistered records that the receiver is registered, so onDestroy only calls
	 * unregisterReceiver when there is a registration to undo.
	 */
	private void send() {
		// Set before registering, so onDestroy's unregister always has a matching registration.
		receiverRegistered = true;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
		registerReceiver(receiver, intentFilter);
		sendCodes();
	}
	
	@Override
	protected void onDestroy() {
		// Stops any pending countdown ticks before the views go away.
		timer.cancel();
		if (receiverRegistered) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}
	
	/**
	 * 提交注册
	 * @param v
	 */
	@Event(value=R.id.activity_registered_btn_submit)
	private void submit(View v){
		// When the last availability check failed, submit returns silently; its toast has already
		// been shown.
		if (success) {
			if (et_number.getText().length() != 11 ) {
				Toast.makeText(this, R.string.wrong_format_of_phone_number, Toast.LENGTH_SHORT).show();
				return;
			}
			
			if (et_codes.getText().length() != 6) {
				Toast.makeText(this, R.string.please_enter_correct_verify_code, Toast.LENGTH_SHORT).show();
				return;
			}
			
			// The captcha length is checked only while the captcha row is shown, matching when
			// registered() sends it.
			if (ll_code.getVisibility() == View.VISIBLE) {
				if (et_code.getText().toString().length() != 6) {
					Toast.makeText(this, R.string.please_enter_verification_code, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			
			registered();
		}
	}
	
	/**
	 * 注册协议
	 * @param v
	 */
	@Event(value=R.id.activity_registered_tv_protocol)
	private void agreement(View v){
		Intent i = new Intent(this, UserAgreementActivity.class);
		startActivity(i);
	}
	
	/**
	 * 切换密码可见度
	 * @param v
	 */
	@Event(value=R.id.activity_registered_iv_password)
	private void switchingPassword(View v){
		// Compares against the exact hidden-password type; any other input type falls to the else
		// branch and becomes a hidden password.
		if (et_password.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
			iv_password.setImageResource(R.drawable.password_unlock);
			et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}else{
			iv_password.setImageResource(R.drawable.password_lock);
			et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		// Moves the cursor to the end of the text after the input type changes.
		et_password.setSelection(et_password.getText().length());
	}
	
	@Event(value=R.id.type_ll)
	private void type_ll(View v){
		// Index 0 is China and index 1 is Korea. In the click handler, which == 1 picks Korea and
		// "+82", and any other index picks China and "+86".
		final String[] data = {getString(R.string.china),getString(R.string.korea)};
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(this).setItems(data, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				
				String cn = getString(R.string.china);
				String ko = getString(R.string.korea);
				
				if (which == 1) {
					_select.setText(ko);
					select_tv.setText("+82");
					state ="Korea";
				}else{
					_select.setText(cn);
					select_tv.setText("+86");
					state ="China";
				}
			}
		});
			
		builder.show();
	}
	
	/**
	 * 加载图片验证码
	 * @param v
	 */
	@Event(value=R.id.activity_registered_iv_code)
	private void loadCode(View v){
		// Calls loadCode directly, skipping the code_loading guard, so each tap on the image
		// fetches a new one.
		loadCode();
	}
	
	public void codes(View v){
		// The flag stays true until loadCode's success callback clears it, so repeated calls
		// before then do nothing.
		if (!code_loading) {
			code_loading  = true;
			loadCode();
		}
	}
	
	private void code(){
		RequestParams params = new RequestParams("https://api.server.example:6628/app/v3/code_lost.php");
		
		Http.get(params, base, new HttpListener() {
			@Override
			public void onSuccess(String result) {
				try {
					JSONObject json = new JSONObject(result);
					// When "timelost" is true the row is shown and an image is loaded; when it is
					// false the row's visibility is left unchanged.
					if (json.getBoolean("timelost")) {
						ll_code.setVisibility(View.VISIBLE);
						codes(null);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onStart() {
				alert.show();
			}
			@Override
			public void onFinished() {
				alert.dismiss();
			}
		});
	}
	
	private void sendCodes(){
		RequestParams params = new RequestParams("https://api.server.example:6628/app/v3/code_phone.php");
		params.addQueryStringParameter("mobile", et_number.getText().toString());
		params.addQueryStringParameter("state", state);
		// Marks the request as in flight so sendCodes(View) ignores taps until a reply arrives.
		ok_send_codes=1;
		Http.get(params, base, new HttpListener() {
			@Override
			public void onSuccess(String result) {
				try {
					JSONObject json = new JSONObject(result);
					
					// Here the code is read as a string and compared with "0", unlike the getInt
					// checks used for the other replies.
					if (json.getString("code").equals("0")) {
						Toast.makeText(RegisteredActivity.this, R.string.sent_successfully, Toast.LENGTH_SHORT).show();
						
						ok_send_codes = 60;
						btn_codes.setText(String.format(getString(R.string.send_verification_code_s), ok_send_codes));
						
						final TimerTask task = new TimerTask() {
				            @Override
				            public void run() {
				            	runOnUiThread(new Runnable() {
				            		@Override
				            		public void run() {
				            			// Runs once per second on the UI thread: 60 becomes 59,
				            			// and so on, until 0 after about 60 ticks.
				            			ok_send_codes--;
				            			
				            			btn_codes.setText(String.format(getString(R.string.send_verification_code_s), ok_send_codes));
				            			
				            			// cancel() resolves to the enclosing TimerTask, so only
				            			// this task stops and the shared Timer keeps running.
				            			if (ok_send_codes == 0) {
				            				//只结束本次倒计时,计时器留给下次发送
				            				cancel();
				            				btn_codes.setBackgroundResource(R.drawable.login_btn);
				            				btn_codes.setText(getString(R.string.send_verification_code));
				            			}
				            		}
				            	});
				            }
				        };
				        
				        // The first tick comes one second after scheduling, and then one every
				        // second.
				        timer.schedule(task, 1000, 1000);
					} else {
						// Resets to 0 so the button can request a code again, and shows the
						// server's "reason" text.
						ok_send_codes = 0;
						Toast.makeText(RegisteredActivity.this, json.getString("reason"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			@Override
			public void onStart() {
				alert.show();
			}
			@Override
			public void onFinished() {
				alert.dismiss();
			}
		});
	}
	
	private void registered(){
		RequestParams params = new RequestParams("https://api.server.example:6628/app/v3/join.php");
		params.addBodyParameter("user_id", et_username.getText().toString());
		params.addBodyParameter("mobile", et_number.getText().toString());
		params.addBodyParameter("password", et_password.getText().toString());
		params.addBodyParameter("message_code",et_codes.getText().toString());
		params.addBodyParameter("state", state);
		
		// The captcha is sent only while its row is visible, in step with the check in submit.
		if (ll_code.getVisibility() == View.VISIBLE) {
			params.addBodyParameter("captcha", et_code.getText().toString());
		}
		
		Http.post(params, base, new HttpListener() {
			@Override
			public void onSuccess(String result) {
				if (Base.DEBUG) {
					Log.e("RegisteredActivity", result);
				}
				
				try {
					JSONObject json = new JSONObject(result);
					
					// On code 0 the typed credentials go back to the caller. Otherwise code() runs
					// again to refresh whether a captcha is needed, and the server's message is
					// shown.
					if (json.getInt("code") == 0) {
						getUserInfo(et_username.getText().toString(), et_password.getText().toString());
					}else{
						code();
						Toast.makeText(RegisteredActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onStart() {
				alert.show();
			}
			@Override
			public void onFinished() {
				alert.dismiss();
			}
		});
	}
	
	/**
	 * 把注册的账号和密码返回给上一页
	 */
	private void getUserInfo(String user_id,String password){
		// Reuses the launching intent as the result data; the caller must check result code 10086
		// to read user_id and password.
		Intent i = getIntent();
		i.putExtra("user_id", user_id);
		i.putExtra("password", password);
		setResult(10086, i);
		finish();
	}
	
	private void loadCode(){
		RequestParams params = new RequestParams("https://api.server.example:6628/app/v3/code_num.php");
		// Passes base.language to the server; the reply is taken as raw bytes and decoded straight
		// into a bitmap.
		params.addQueryStringParameter("language", base.language);
		
		x.http().get(params, new Callback.CommonCallback<byte[]>() {

			@Override
			public void onSuccess(byte[] result) {
				Bitmap b = BitmapFactory.decodeByteArray(result, 0, result.length);
				iv_code.setImageBitmap(b);
				// This is the only place code_loading is cleared, so codes() will not start
				// another fetch until one succeeds.
				code_loading = false;
			}
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {}
			@Override
			public void onCancelled(Callback.CancelledException cex) {}
			@Override
			public void onFinished() {}
		});
	}
	
	/**
	 * 关闭页面
	 * @param v
	 */
	@Event(value={R.id.title_close,R.id.title_close_ll})
	private void back(View v){
		finish();
	}
	
	/**
	 * One instance is used for both registerReceiver and unregisterReceiver, so the unregister
	 * matches the earlier registration.
	 */
	SmsReceiver receiver = new SmsReceiver();
	
	public class SmsReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Each element of "pdus" is the raw byte form of one SMS part; each part is
				// decoded and searched separately.
				Object[] smsObj = (Object[]) bundle.get("pdus");
				for (Object object : smsObj) {
					SmsMessage message = SmsMessage.createFromPdu((byte[]) object);
					String main = message.getDisplayMessageBody();
					
					// Takes the first run of six digits in the body: "code 1234567" gives
					// "123456". If several parts contain a match, the last part processed sets the
					// field.
					Pattern p = Pattern.compile("[0-9]{6}");// 正则判断
					Matcher m = p.matcher(main);// 匹配验证码
					
					if (m.find()) {
						et_codes.setText(m.group());
					}
				}
			}
		}
	}
}
