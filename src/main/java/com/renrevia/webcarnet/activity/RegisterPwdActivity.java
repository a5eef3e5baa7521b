/*
 * Reads the phone number from the "login_name" extra and sends it with the entered password
 * through URLUtill.getRegsiter on a background thread. On success it records the login name and a
 * register flag in the shared Constants, then opens LoginActivity. Failures, including a null
 * response, become toasts posted back to the main thread through the Handler.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.util.URLUtill;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册第二步：为验证过的手机号设置密码，注册后回到登录页并填好账号
 */
public class RegisterPwdActivity extends Activity {
	private String login_name;
	private EditText edit_pwd;
	/**
	 * Created during construction on the main thread, so anything the worker thread posts runs on
	 * the UI thread.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must be called before setContentView, or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registerbypwd);
		login_name = getIntent().getStringExtra("login_name");

		findViewById(R.btn.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		edit_pwd = (EditText) findViewById(R.id.edit_pwd);
		findViewById(R.id.Button_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String pwd = edit_pwd.getText().toString();
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The network call runs off the UI thread, and a null result is treated as
						// a network failure.
						String content = new URLUtill().getRegsiter(login_name, pwd);
						if (content == null) {
							showToast("网络异常，请检测");
							return;
						}
						try {
							JSONObject json = new JSONObject(content);
							// A "b" value of "0" means success; a missing "b" throws
							// JSONException, which is handled only by printing the stack trace.
							if (json.getString("b").equals("0")) {
								Constants.isRegister = "register";
								Constants.loginname = login_name;
								Intent intent = new Intent();
								intent.setClass(RegisterPwdActivity.this, LoginActivity.class);
								startActivity(intent);
								finish();
							} else {
								// Shows the server's "desc" text, falling back to a fixed message
								// when that field is absent.
								showToast(json.optString("desc", "注册失败"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		});
	}

	private void showToast(final String text) {
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
