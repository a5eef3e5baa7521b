/*
 * Shows a login screen that fills the account and password fields from shared preferences, and
 * logs in by itself when the saved auto-login flag and both saved values are present. A login,
 * whether automatic or from the button, packs the name and password into a Message for a MyHandler
 * running on a new HandlerThread. That handler calls the server, hides the wait dialog, and on a
 * success status opens MainTabActivity and rewrites the stored login preferences. Unless
 * CarNetTool.isDownload is already "down", a separate thread fetches the server version, stores
 * both versions in CarNetTool and posts runnableUi to offer an APK download through UpdateService.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.broad.UpdateService;
import com.renrevia.webcarnet.util.CarNetTool;
import com.renrevia.webcarnet.util.URLUtill;
import com.fennoza.android.framework.store.share.Shared;
import com.fennoza.android.framework.utils.StringUtils;
import com.fennoza.android.framework.utils.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity2 extends Activity {
	private CheckBox check_pwd, zd_pwd;
	private ProgressDialog waitDialog;
	private EditText login_edit;
	private EditText pwd_edit;
	private String login_text;
	private String password_text;
	/**
	 * Replaced on every login attempt, and each new instance is bound to the looper of a fresh
	 * HandlerThread.
	 */
	private MyHandler myHandler = null;
	private String status = null;
	private String jsonStr;
	private String sign;
	private String startmdn;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it,
	 * such as runnableUi, run where dialogs may be shown.
	 */
	private Handler handler = new Handler();
	private String isDownload = "undownload";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because window features cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		waitDialog = new ProgressDialog(LoginActivity2.this);
		waitDialog.setTitle(R.string.Dialog_Title);
		waitDialog.setMessage(getResources().getString(R.string.Dialog_Message_Wait_Login));
		// Not cancelable, so it stays up until MyHandler hides it after the server answers.
		waitDialog.setCancelable(false);

		login_edit = (EditText) findViewById(R.id.login_edit);
		findViewById(R.id.edit_login).setVisibility(View.GONE);
		findViewById(R.id.user_login1).setVisibility(View.GONE);
		findViewById(R.id.linear_register).setVisibility(View.GONE);
		// 填充账号的值
		setEditText(login_edit, login_edit.getText().toString());
		pwd_edit = (EditText) findViewById(R.id.pwd_edit);

		setEditText(pwd_edit, pwd_edit.getText().toString());
		login_edit.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the account field switches it to the user1 icon and the password field
				// to pwd; returning false still lets the EditText take focus and place the cursor.
				login_edit.setCompoundDrawables(getBoundedDrawable(R.drawable.user1), null, null, null);
				pwd_edit.setCompoundDrawables(getBoundedDrawable(R.drawable.pwd), null, null, null);
				return false;
			}
		});
		pwd_edit.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The mirror of the listener above: the password field gets pwd1 and the account
				// field goes back to user.
				login_edit.setCompoundDrawables(getBoundedDrawable(R.drawable.user), null, null, null);
				pwd_edit.setCompoundDrawables(getBoundedDrawable(R.drawable.pwd1), null, null, null);
				return false;
			}
		});
		check_pwd = (CheckBox) findViewById(R.id.check_pwd);
		zd_pwd = (CheckBox) findViewById(R.id.zd_pwd);

		boolean savePwd = Shared.getBoolean(this, "savePwd");
		autoLogin = Shared.getBoolean(this, "autoLogin");
		// Fields are restored if either box was checked last time, matching MyHandler, which
		// stores "pwd" under the same condition.
		if (savePwd || autoLogin) {
			String user = Shared.getString(this, "login_name");
			String pwd = Shared.getString(this, "pwd");
			// 填充账号的值
			if (!StringUtils.isNullOrBlank(user)) {
				login_edit.setText(user);
			}
			// 填充密码
			if (!StringUtils.isNullOrBlank(pwd)) {
				pwd_edit.setText(pwd);
			}
		}
		/**
		 * 设置自动登录监听事件
		 **/
		zd_pwd.setOnCheckedChangeListener(new AutoLoginListener());

		// The listener is attached before these calls, so restoring zd_pwd to true fires
		// AutoLoginListener once.
		check_pwd.setChecked(savePwd);
		zd_pwd.setChecked(autoLogin);

		Button loginButton = (Button) this.findViewById(R.id.Button_test);
		loginButton.setOnClickListener(new LoginButtonListener());

		Button registerButton = (Button) this.findViewById(R.id.Button_login);
		registerButton.setOnClickListener(new RegisterButtonListener());
		// Needs the auto-login flag plus non-blank text in both fields, such as the values
		// restored from preferences above.
		if (autoLogin && !StringUtils.isNullOrBlank(login_edit.getText().toString())
				&& !StringUtils.isNullOrBlank(pwd_edit.getText().toString())) {
			doLogin(login_edit.getText().toString(), pwd_edit.getText().toString());
		}
		if (!CarNetTool.isDownload.equalsIgnoreCase("down")) {
			// 后台检查服务器版本
			new Thread(new Runnable() {
				@Override
				public void run() {
					URLUtill urlUtil = new URLUtill();
					String content = urlUtil.getVersion();
					if (content != null) {
						try {

							// Example: value 23 gives 23 / 10 = 2 and 23 % 10 = 3, so "2.3", which
							// parses to 2.3; a value of 123 gives "12.3".
							int value = new JSONObject(content).getInt("value");
							String valueStr = value / 10 + "." + value % 10;
							double serverVersion = Double.parseDouble(valueStr);
							CarNetTool.servervesion=serverVersion;
							PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(
									getPackageName(), 0);
							// The integer versionCode is widened to double so that runnableUi can
							// subtract it from the server version.
							double localVersion = packageInfo.versionCode;
							CarNetTool.localVersion=localVersion;
							String localVersionName = packageInfo.versionName;
							CarNetTool.localVersionName=localVersionName;
							// Posted to the main-thread handler because the dialog in runnableUi
							// cannot be built on this worker thread.
							handler.post(runnableUi);

						} catch (JSONException e) {
							e.printStackTrace();
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
	}

	/**
	 * Returns the last path segment up to ".apk"; ".../ddc/WebCarNet.apk" gives "WebCarNet". A
	 * segment without ".apk" makes indexOf return -1, and substring then throws.
	 */
	private String getProjectName(String url) {
		String[] str = url.split("/");
		String str1 = str[str.length - 1];
		return str1.substring(0, str1.indexOf(".apk"));
	}

	Runnable runnableUi = new Runnable() {
		@Override
		public void run() {
			AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity2.this);
			alert.setMessage("'车联网'新版本" + CarNetTool.servervesion + "下载，敬请期待新特性");
			// Example: server 3.5 and local 2 give 1.5, so only a confirm button is shown and the
			// activity finishes. Server 2.3 and local 2 give 0.3, which offers confirm or cancel.
			// A difference of exactly 1, or zero or less, shows nothing.
			double versionnum = CarNetTool.servervesion - CarNetTool.localVersion;
			if (versionnum > 1) {
				alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						CarNetTool.isDownload="down";
						Intent intent = new Intent(LoginActivity2.this, UpdateService.class);
						// 向下载任务传参数
						intent.putExtra("url", CarNetTool.serverHost + "/ddc/WebCarNet.apk");
						intent.putExtra("id", 1);
						intent.putExtra("name", getProjectName(CarNetTool.serverHost + "/ddc/WebCarNet.apk"));
						// 开始下载
						startService(intent);
						// Only the branch with the larger gap closes the login screen after the
						// download starts.
						finish();
					}
				});
				alert.create().show();
			} else if (versionnum < 1 && versionnum > 0) {
				alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						CarNetTool.isDownload="down";
						Intent intent = new Intent(LoginActivity2.this, UpdateService.class);
						// 向下载任务传参数
						intent.putExtra("url", CarNetTool.serverHost + "/ddc/WebCarNet.apk");
						intent.putExtra("id", 1);
						intent.putExtra("name", getProjectName(CarNetTool.serverHost + "/ddc/WebCarNet.apk"));
						// 开始下载
						startService(intent);
					}
				});
				alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alert.create().show();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is created in onCreate, so it always exists here.
		waitDialog.dismiss();
	}

	/**
	 * Read from preferences in onCreate and reloaded by AutoLoginListener; the value stored on
	 * disk is written only after a successful login.
	 */
	private boolean autoLogin = false;

	private class AutoLoginListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			System.out.println("ischeck:  " + isChecked);
			if (isChecked) {
				autoLogin = Shared.getBoolean(LoginActivity2.this, "autoLogin");
				System.out.println("au: " + autoLogin);
				zd_pwd.setChecked(true);
			} else {
				autoLogin = Shared.getBoolean(LoginActivity2.this, "autoLogin");
				System.out.println("au: " + autoLogin);
				zd_pwd.setChecked(false);
			}
		}
	}

	/**
	 * 登录方法
	 * 
	 * @param name
	 * @param pwd
	 */
	private void doLogin(String name, String pwd) {

		// Used for the automatic login; it hides the keyboard and shows the wait dialog before
		// sending the same message that LoginButtonListener sends.
		ViewUtils.hideSoftInput(LoginActivity2.this, login_edit);

		waitDialog.show();
		// 创建一个HandlerThread对象
		HandlerThread handlerThread = new HandlerThread("login Thread");
		// 启动handlerThread
		handlerThread.start();
		// 创建handler
		myHandler = new MyHandler(handlerThread.getLooper());
		// 获取Message
		Message msg = myHandler.obtainMessage();
		// 封装loginName和pwd
		Bundle b = new Bundle();
		b.putString("flag", "login");
		b.putString("loginName", name);
		b.putString("pwd", pwd);
		msg.setData(b);
		// Delivers the message to handleMessage on the new thread; only "loginName" and "pwd" are
		// read there.
		msg.sendToTarget();
	}

	/**
	 * 加入监听
	 */
	class LoginButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Blank input stops here with a toast and never reaches the server; otherwise the same
			// message as in doLogin is sent, though this path does not show waitDialog.
			password_text = pwd_edit.getText().toString();
			login_text = login_edit.getText().toString();

			if (StringUtils.isNullOrBlank(login_text)) {
				Toast.makeText(getApplicationContext(), "用户名不能为空", Toast.LENGTH_SHORT).show();
			} else if (StringUtils.isNullOrBlank(password_text)) {
				Toast.makeText(getApplicationContext(), "密码不能为空", Toast.LENGTH_SHORT).show();
			} else {
				// 创建一个HandlerThread对象
				HandlerThread handlerThread = new HandlerThread("login Thread");
				// 启动handlerThread
				handlerThread.start();
				// 创建handler
				myHandler = new MyHandler(handlerThread.getLooper());
				// 获取Message
				Message msg = myHandler.obtainMessage();
				// 封装loginName和pwd
				Bundle b = new Bundle();
				b.putString("flag", "login");
				b.putString("loginName", login_text);
				b.putString("pwd", password_text);
				msg.setData(b);
				msg.sendToTarget();
			}
		}
	}

	/**
	 * 注册监听事件
	 */
	class RegisterButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(LoginActivity2.this, RegisterActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * 自定义Handler
	 */
	class MyHandler extends Handler {
		public MyHandler() {
		}

		public MyHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Runs on the HandlerThread's looper, so the blocking userLogin call stays off the main
		 * thread.
		 */
		public void handleMessage(Message msg) {
			URLUtill urlUtil = new URLUtill();
			// 获取Bundle
			Bundle bundle = msg.getData();
			login_text = bundle.getString("loginName");
			password_text = bundle.getString("pwd");

			jsonStr = urlUtil.userLogin(null, login_text, password_text);

			// Hiding the dialog is a view operation, so it is posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					waitDialog.hide();
				}
			});

			// A null reply ends the attempt; nothing is stored and the activity stays open.
			if (jsonStr == null) {
				Toast.makeText(getApplicationContext(), "用户名不存在", Toast.LENGTH_SHORT).show();
				return;
			} else {
				try {
					sign = new JSONObject(jsonStr).getString("sign");
					status = new JSONObject(jsonStr).getString("b");
					// Status "0" in field "b" means success; any other value shows the server's
					// "desc" if present, otherwise a generic failure toast.
					if (status.equalsIgnoreCase("0")) {
						String owner = new JSONObject(jsonStr).getString("owner");
						CarNetTool.owner=owner;
						Intent intent = new Intent();
						intent.putExtra("jsonStr", jsonStr);
						// 获取登录默认的MDN号码进行跳转填写登录信息
						JSONObject json = new JSONObject(jsonStr);
						// "v1" is read as a string and parsed again as its own JSON object, and
						// its "mdn" is passed on as the starting number.
						JSONObject v1Json = new JSONObject(json.getString("v1"));
						startmdn = v1Json.getString("mdn");

						intent.putExtra("mdn", startmdn);
						intent.putExtra("sign", sign);
						intent.putExtra("pwd", password_text);
						intent.putExtra("loginname", login_text);
						intent.putExtra("flag", "login");
						intent.putExtra("owner", owner);
						intent.setClass(LoginActivity2.this, MainTabActivity.class);
						startActivity(intent);
						// The login name is always remembered after a success, while the password
						// is kept only if either box is checked.
						Shared.put(LoginActivity2.this, "login_name", login_text);
						if (check_pwd.isChecked() || zd_pwd.isChecked()) {
							Shared.put(LoginActivity2.this, "pwd", password_text);
						} else {
							Shared.remove(LoginActivity2.this, "pwd");
						}
						// Each flag is written as true or removed, so a later getBoolean in
						// onCreate reflects this last successful login.
						if (check_pwd.isChecked()) {
							Shared.put(LoginActivity2.this, "savePwd", true);
						} else {
							Shared.remove(LoginActivity2.this, "savePwd");
						}
						if (zd_pwd.isChecked()) {
							Shared.put(LoginActivity2.this, "autoLogin", true);// 自动登录状态
						} else {
							Shared.remove(LoginActivity2.this, "autoLogin");// 删除自动登录的值
						}
						finish();
					} else {
						JSONObject obj = new JSONObject(jsonStr);
						if (obj.has("desc")) {
							Toast.makeText(getApplicationContext(), obj.getString("desc"), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), "登录失败", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * UserName和PassWord的图标布局
	 */
	public Drawable getBoundedDrawable(int icon_color) {
		// setBounds is needed because setCompoundDrawables draws nothing for a drawable without
		// bounds; the minimum size keeps its intrinsic dimensions.
		Drawable user1 = getResources().getDrawable(icon_color);
		user1.setBounds(0, 0, user1.getMinimumWidth(), user1.getMinimumHeight());
		return user1;
	}

	/**
	 * 初始化输入框的内容
	 * 
	 * @param ediText
	 * @param text
	 */
	private void setEditText(EditText ediText, String text) {
		// Inserts at the cursor when it lies inside the text, otherwise appends. With an empty
		// field the index 0 is not below length 0, so the text is appended.
		int index = ediText.getSelectionStart();
		Editable edit = ediText.getEditableText();
		if (index >= 0 && index < edit.length()) {

			edit.insert(index, text);
		} else {
			edit.append(text);
		}

	}

	public void onBackPressed() {
		// Finishing first ends this screen even if the default back handling would do otherwise.
		finish();
		super.onBackPressed();
	}
}
