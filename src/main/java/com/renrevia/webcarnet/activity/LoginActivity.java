/*
 * Shows the login screen, restores any saved credentials and can log in automatically, and runs a
 * background version check that may offer an app update. doLogin passes the credentials to
 * MyHandler on its own HandlerThread. MyHandler calls the server, stores the session data in the
 * static fields of Constants and in Shared, then starts SalarmServer and PhotoServer and opens
 * either DetailShareActivity1 or MainTabActivity. The version check posts runnableUi through the
 * main-thread handler, and runnableUi decides from the version gap whether to start UpdateService.
 * State passes between screens through Constants and CarNetTool static fields, such as shareId,
 * isRegister and isDownload.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.activity.addVehicle.FindPwdActivity;
import com.renrevia.webcarnet.broad.PhotoServer;
import com.renrevia.webcarnet.broad.SalarmServer;
import com.renrevia.webcarnet.broad.UpdateService;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.entity.ParseJSON;
import com.renrevia.webcarnet.util.CarNetTool;
import com.renrevia.webcarnet.util.URLUtill;
import com.fennoza.android.framework.adapter.ViewPagerAdapter;
import com.fennoza.android.framework.store.share.Shared;
import com.fennoza.android.framework.utils.StringUtils;
import com.fennoza.android.framework.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	private EditText login_edit;// 账号
	private EditText pwd_edit;// 密码
	private CheckBox check_pwd;
	private CheckBox zd_pwd;
	/**
	 * Value of "sign" from the last successful login response; it is forwarded to SalarmServer and
	 * MainTabActivity.
	 */
	private String sign;
	/**
	 * The "mdn" taken from the nested "v1" object of the login response.
	 */
	private String startmdn;
	/**
	 * Set from the "shareid" query parameter of the launching URI; when it is non-empty, a
	 * successful login opens DetailShareActivity1 instead of MainTabActivity.
	 */
	private String shareId;//分享车绑定的id
	/**
	 * Images for the help pager and the splash; with one entry, the pager has one page and the
	 * random splash pick is always index 0.
	 */
	private int[] resource = new int[] { R.drawable.welcome_1 };

	public static final int CMD_STOP_SERVICE = 0;

	/**
	 * Written by both LoginButtonListener and MyHandler, so it holds the most recently submitted
	 * password.
	 */
	private String password_text;

	private String login_text;

	private String status = null;

	private String jsonStr;

	private TextView user_login1;

	private ProgressDialog waitDialog;

	/**
	 * Replaced on each doLogin call, together with a new HandlerThread.
	 */
	private MyHandler myHandler = null;

	private boolean isLogin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, because window features cannot be requested once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		// Built before the auto-login branch further down, because doLogin shows this dialog.
		waitDialog = new ProgressDialog(this);
		waitDialog.setTitle(R.string.Dialog_Title);
		waitDialog.setMessage(getResources().getString(
				R.string.Dialog_Message_Wait_Login));
		waitDialog.setCancelable(false);
		
		// A deep-link launch carries shareid; it is also copied to Constants.shareId for other
		// screens.
		Uri uri = getIntent().getData();
		if (uri != null) {
			uri.getScheme();
			uri.getHost();
			shareId = uri.getQueryParameter("shareid");
			Constants.shareId = shareId;
		}
		user_login1 = (TextView) findViewById(R.id.user_login1);
		TextPaint tp = user_login1.getPaint();
		tp.setFlags(Paint.UNDERLINE_TEXT_FLAG);
		// The underline comes from the paint flag set just above, so the label looks like a link.
		user_login1.setText("找回密码");
		user_login1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, FindPwdActivity.class);
				startActivity(intent);
			}

		});

		login_edit = (EditText) findViewById(R.id.edit_login);
		findViewById(R.id.login_edit).setVisibility(View.GONE);
		findViewById(R.id.linear_register).setVisibility(View.GONE);
		// After registration, the new login name is pre-filled once, and isRegister is reset so
		// later launches skip this branch.
		if (Constants.isRegister.startsWith("reg")) {
			setEditText(login_edit, Constants.loginname);
			Constants.loginname = login_edit.getText().toString();
			Constants.isRegister = "no";
		} else {
			setEditText(login_edit, login_edit.getText().toString());
		}
		pwd_edit = (EditText) findViewById(R.id.pwd_edit);
		setEditText(pwd_edit, pwd_edit.getText().toString());
		// Swaps the left icons to show which field is active; returning false lets the EditText
		// still handle the touch for focus and cursor.
		login_edit.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				login_edit.setCompoundDrawables(getBoundedDrawable(R.drawable.user1),
						null, null, null);
				pwd_edit.setCompoundDrawables(getBoundedDrawable(R.drawable.pwd),
						null, null, null);
				return false;
			}

		});
		pwd_edit.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				login_edit.setCompoundDrawables(getBoundedDrawable(R.drawable.user),
						null, null, null);
				pwd_edit.setCompoundDrawables(getBoundedDrawable(R.drawable.pwd1),
						null, null, null);
				return false;
			}

		});
		check_pwd = (CheckBox) findViewById(R.id.check_pwd);
		zd_pwd = (CheckBox) findViewById(R.id.zd_pwd);
		// 获取保存的共享参数
		// 已保存密码是否选择？
		boolean savePwd = Shared.getBoolean(this, "savePwd");
		// 是否自动登录？
		boolean autoLogin = Shared.getBoolean(this, "autoLogin");
		// Either flag restores the saved name and password; blank stored values leave the fields
		// unchanged.
		if (savePwd || autoLogin) {
			String user = Shared.getString(this, "login_name");
			String pwd = Shared.getString(this, "pwd");
			if (!StringUtils.isNullOrBlank(user)) {
				login_edit.setText(user);
			}
			if (!StringUtils.isNullOrBlank(pwd)) {
				pwd_edit.setText(pwd);
			}
		}
		// 是否保存密码
		check_pwd.setChecked(savePwd);
		zd_pwd.setChecked(autoLogin);

		Button loginButton = (Button) findViewById(R.id.Button_test);
		loginButton.setOnClickListener(new LoginButtonListener());

		Button registerButton = (Button) findViewById(R.id.Button_login);
		registerButton.setOnClickListener(new RegisterButtonListener());

		// Runs only after the fields are filled from storage and the listeners are attached, and
		// only when both the name and the password are non-blank.
		if (autoLogin) {
			String name = login_edit.getText().toString();
			String pwd = pwd_edit.getText().toString();
			if (!StringUtils.isNullOrBlank(name)
					&& !StringUtils.isNullOrBlank(pwd)) {
				doLogin(name, pwd);
			}
		}
		setHelpPager();

		// If an update download is already running, it is stopped. Otherwise the version check
		// runs unless this process has already started a download (isDownload is "down").
		if (isServiceRunning()) {
			Intent intent = new Intent(this, UpdateService.class);
			stopService(intent);
		} else {
			boolean result = CarNetTool.isDownload.equalsIgnoreCase("down");
			if (!result) {
				// The version request runs on a plain thread to keep network I/O off the UI
				// thread; any result reaches the UI only through handler.post.
				new Thread(new Runnable() {
					public void run() {
						URLUtill urlUtil = new URLUtill();
						String content = urlUtil.getVersion();
						if (content != null) {
							try {
								double value = new JSONObject(content)
										.getDouble("value");
								// The server value is divided by 10 and passed through a string;
								// for example, 23 becomes 2.3.
								String valueStr = value / 10 + "";
								Double servervesion = Double
										.parseDouble(valueStr);
								CarNetTool.servervesion = servervesion;
								// 读取当前版本
								PackageInfo info = null;
								// 获取包管理对象
								PackageManager pm = getApplicationContext()
										.getPackageManager();
								try {
									// 获取包信息
									info = pm.getPackageInfo(getPackageName(),
											0);
									// The local version is versionCode plus 0.7; for example,
									// versionCode 1 gives 1.7, which runnableUi compares against
									// the server value.
									double localVersion = info.versionCode+0.7;
									CarNetTool.localVersion = localVersion;
									String localVersionName = info.versionName;
									CarNetTool.localVersionName = localVersionName;
									
									// The update dialog must be built on the main thread, so it is
									// posted to handler, which was created on that thread.
									handler.post(runnableUi);

								} catch (PackageManager.NameNotFoundException e) {
									e.printStackTrace();
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					}

				}).start();
			}
		}

	}

	/**
	 * Created while the Activity is constructed on the main thread, so posted runnables run on the
	 * UI thread.
	 */
	private Handler handler = new Handler();

	/**
	 * On the first launch, the stored hideHelp flag is false: the help pager is shown and the flag
	 * is set. On later launches a random splash image is shown for 1.5 seconds instead.
	 */
	private void setHelpPager() {
		boolean hideHelp = Shared.getBoolean(this, "hideHelp");
		if (!hideHelp) {
			Shared.put(this, "hideHelp", true);
			List<View> views = new ArrayList<View>();
			for (int i = 0; i < resource.length; i++) {
				ImageView iv = new ImageView(this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT);
				iv.setLayoutParams(lp);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setImageResource(resource[i]);
				// Only the last page closes the help pager and the splash view when tapped.
				if (i == resource.length - 1) {
					iv.setOnClickListener(new OnClickListener() {
						public void onClick(View arg0) {
							findViewById(R.id.start)
									.setVisibility(View.GONE);
							findViewById(R.id.first)
									.setVisibility(View.GONE);
						}
					});
				}
				views.add(iv);
			}
			ViewPager viewPager = (ViewPager) findViewById(R.id.start);
			ViewPagerAdapter adpater = new ViewPagerAdapter(views);
			viewPager.setAdapter(adpater);
		} else {
			findViewById(R.id.start).setVisibility(View.GONE);
			ImageView first = (ImageView) findViewById(R.id.first);
			Random r = new Random();
			first.setImageResource(resource[r.nextInt(resource.length)]);
			first.setVisibility(View.VISIBLE);

			handler.postDelayed(new Runnable() {
				public void run() {
					findViewById(R.id.first)
							.setVisibility(View.GONE);
				}
			}, 1500L);
		}
	}

	/**
	 * Chooses a dialog from the gap between server and local version. A gap of 1 or more gives a
	 * forced update with no cancel button. A gap above 0 and below 1 gives an optional update. A
	 * gap of 0 or less shows nothing. Example: server 2.3 and local 1.7 give a gap of 0.6, so the
	 * optional dialog appears.
	 */
	Runnable runnableUi = new Runnable() {
	    @Override
	    public void run() {
		AlertDialog.Builder alert = new AlertDialog.Builder(
				LoginActivity.this);
		alert.setMessage("检查到有新的车联网版本，现在就更新");

		double versionnum = CarNetTool.servervesion
				- CarNetTool.localVersion;
		if (versionnum >= 1) {
			alert.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Marking isDownload as "down" stops onCreate from repeating the
							// version check while this process lives.
							CarNetTool.isDownload = "down";
							Intent intent = new Intent(
									LoginActivity.this,
									UpdateService.class);

							intent.putExtra("url",
									CarNetTool.serverHost + "/ddc/WebCarNet.apk");
							intent.putExtra("id", 1);
							intent.putExtra(
									"name",
									getProjectName(CarNetTool.serverHost + "/ddc/WebCarNet.apk"));
							startService(intent);
							// On a forced update, the login screen closes once UpdateService is
							// found running.
							if (isServiceRunning()) {
								finish();
							}
						}
					});
			alert.create().show();
		} else if(versionnum < 1&&versionnum>0){
			alert.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							CarNetTool.isDownload = "down";
							Intent intent = new Intent(
									LoginActivity.this,
									UpdateService.class);

							intent.putExtra("url",
									CarNetTool.serverHost + "/ddc/WebCarNet.apk");
							intent.putExtra("id", 1);
							intent.putExtra(
									"name",
									getProjectName(CarNetTool.serverHost + "/ddc/WebCarNet.apk"));
							startService(intent);
						}
					});
			alert.setNegativeButton("取消",
					new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});
			alert.create().show();
		}

	    }
	};

	// 返回 项目名
	private String getProjectName(String url) {
		// Takes the last path segment and cuts it at ".apk"; for example, ".../ddc/WebCarNet.apk"
		// gives "WebCarNet". A segment without ".apk" makes indexOf return -1, and substring then
		// throws.
		String[] str = url.split("/");
		String str1 = str[str.length - 1];
		return str1.substring(0, str1.indexOf(".apk"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog from outliving the Activity window.
		waitDialog.dismiss();
	}

	/**
	 * Hides the keyboard, shows the wait dialog and sends the credentials to a new HandlerThread.
	 * The "flag" entry is written, but handleMessage never reads it.
	 */
	private void doLogin(String name, String pwd) {
		ViewUtils.hideSoftInput(this, login_edit);
		waitDialog.show();
		HandlerThread handlerThread = new HandlerThread("login Thread");
		handlerThread.start();
		myHandler = new MyHandler(handlerThread.getLooper());
		Message msg = myHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("flag", "login");
		bundle.putString("loginName", name);
		bundle.putString("pwd", pwd);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	/**
	 * Checks the name before the password, so at most one toast appears and doLogin runs only when
	 * both are non-blank.
	 */
	class LoginButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			password_text = pwd_edit.getText().toString();
			login_text = login_edit.getText().toString();

			if (StringUtils.isNullOrBlank(login_text)) {
				Toast.makeText(getApplicationContext(), "用户名不能为空",
						Toast.LENGTH_SHORT).show();
			} else if (StringUtils.isNullOrBlank(password_text)) {
				Toast.makeText(getApplicationContext(), "密码不能为空",
						Toast.LENGTH_SHORT).show();
			} else {
				doLogin(login_text, password_text);
			}

		}

	}

	class RegisterButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, RegisterActivity.class);
			startActivity(intent);
		}

	}

	/**
	 * Constructed with the HandlerThread's looper, so handleMessage runs on that thread, keeping
	 * the blocking login request off the UI thread.
	 */
	class MyHandler extends Handler {
		public MyHandler() {
		}

		public MyHandler(Looper looper) {
			super(looper);
		}

		// 使用handler处理耗时比较长的任务
		public void handleMessage(Message msg) {
			URLUtill urlUtil = new URLUtill();
			Bundle bundle = msg.getData();
			login_text = bundle.getString("loginName");
			password_text = bundle.getString("pwd");

			// A null result is treated as failure below.
			jsonStr = urlUtil.userLogin(null, login_text, password_text);

			// The dialog belongs to the UI thread, so it is hidden through runOnUiThread whatever
			// the outcome.
			runOnUiThread(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					waitDialog.hide();
				}
			});

			if (jsonStr == null) {
				Toast.makeText(getApplicationContext(), "登录失败，请稍候再试",
						Toast.LENGTH_SHORT).show();
			} else {
				try {
					sign = new JSONObject(jsonStr).getString("sign");
					// Field "b" equal to "0" means success; any other value leads to the "desc"
					// message or the generic failure toast.
					status = new JSONObject(jsonStr).getString("b");
					if (status.equalsIgnoreCase("0")) {
						String owner = new JSONObject(jsonStr)
								.getString("owner");
						Constants.loginname = login_text;
						Constants.pwd = password_text;
						Constants.sign = sign;
						Constants.jsonStr = jsonStr;
						Constants.owner = owner;
						// The car lists are cleared before carsall1 is replaced with the list
						// parsed from this response, so the previous account's cars are removed.
						Constants.cars.clear();
						Constants.carsall.clear();
						Constants.carsall1.clear();
						Constants.carsall1 = ParseJSON.parseLoginStr(jsonStr);
						// "v1" holds a JSON object encoded as a string, so it is parsed a second
						// time to read "mdn".
						startmdn = new JSONObject(
								new JSONObject(jsonStr).getString("v1"))
								.getString("mdn");
						Constants.startmdn = startmdn;
						isLogin = true;
						CarNetTool.isloadposition = "success";
						// The login name is always saved. The password is kept only if either
						// checkbox is ticked. autoLogin is first set to true, then set or removed
						// by the zd_pwd branch, so its final value follows that checkbox.
						Shared.put(LoginActivity.this, "login_name", login_text);
						if (check_pwd.isChecked() || zd_pwd.isChecked()) {
							Shared.put(LoginActivity.this, "pwd", password_text);
						} else {
							Shared.remove(LoginActivity.this, "pwd");
						}
						 Shared.put(LoginActivity.this, "autoLogin", true);
						if (check_pwd.isChecked()) {
							 Shared.put(LoginActivity.this, "savePwd", true);
						} else {
							 Shared.remove(LoginActivity.this, "savePwd");
						}
						if (zd_pwd.isChecked()) {
							 Shared.put(LoginActivity.this, "autoLogin", true);
						} else {
							 Shared.remove(LoginActivity.this, "autoLogin");
						}

						Intent service = new Intent(LoginActivity.this,
								SalarmServer.class);
						service.putExtra("jsonStr", jsonStr);
						service.putExtra("mdn", startmdn);
						service.putExtra("sign", sign);
						service.putExtra("loginname", login_text);
						// An owner of "pub" starts SalarmServer with sflag "demo"; any other owner
						// gets "true".
						if (owner.equals("pub")) {
							service.putExtra("sflag", "demo");
						} else {
							service.putExtra("sflag", "true");
						}
						startService(service);

						Intent intent11 = new Intent();
						intent11.putExtra("json", jsonStr);
						intent11.putExtra("loginname", login_text);
						intent11.setClass(LoginActivity.this,
								PhotoServer.class);
						startService(intent11);

						// A literal "null" string counts as no share id, like null or an empty
						// string.
						if (shareId != null && !shareId.equals("null") && !shareId.equals("")) {
							Intent intent = new Intent();
							intent.setClass(LoginActivity.this,
									DetailShareActivity1.class);
							startActivity(intent);
						} else {
							Intent intent = new Intent();
							intent.putExtra("jsonStr", jsonStr);
							intent.putExtra("mdn", startmdn);
							intent.putExtra("sign", sign);
							intent.putExtra("pwd", password_text);
							intent.putExtra("loginname", login_text);
							intent.putExtra("flag", "login");
							intent.putExtra("owner", owner);
							intent.setClass(LoginActivity.this,
									MainTabActivity.class);
							startActivity(intent);
						}

						// Finishing removes the login screen from the back stack after navigation.
						finish();
					} else {
						// The server's "desc" text is shown when present; otherwise the generic
						// failure message appears.
						JSONObject obj = new JSONObject(jsonStr);
						if (obj.has("desc")) {
							Toast.makeText(getApplicationContext(),
									obj.getString("desc"), Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(getApplicationContext(), "登录失败，请稍候再试",
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * setCompoundDrawables draws only within a drawable's bounds, so the bounds are set to the
	 * drawable's minimum size first.
	 */
	public Drawable getBoundedDrawable(int i) {
		Drawable drawable = getResources().getDrawable(i);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		return drawable;
	}

	/**
	 * Inserts at the cursor, but appends when there is no selection or the cursor is at the end of
	 * the text.
	 */
	private void setEditText(EditText ediText, String text) {
		int index = ediText.getSelectionStart();
		Editable edit = ediText.getEditableText();
		if (index < 0 || index >= edit.length()) {
			edit.append(text);
		} else {
			edit.insert(index, text);
		}
	}

	/**
	 * Shared by both exit-dialog buttons: the positive button finishes the Activity and the
	 * negative button only closes the dialog.
	 */
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case AlertDialog.BUTTON_POSITIVE:
				finish();
				break;
			case AlertDialog.BUTTON_NEGATIVE:
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Back dismisses the wait dialog and asks for confirmation. The method never calls super and
	 * returns false for every key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			waitDialog.dismiss();
			AlertDialog.Builder builder = new AlertDialog.Builder(
					LoginActivity.this);

			AlertDialog isExit = builder.create();

			isExit.setTitle("系统提示");

			isExit.setMessage("确定要退出吗");

			isExit.setButton("确定", listener);
			isExit.setButton2("取消", listener);

			isExit.show();
		}
		return false;
	}

	/**
	 * Searches all running services for UpdateService by its full class name; an empty list
	 * returns false right away.
	 */
	private boolean isServiceRunning() {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(Integer.MAX_VALUE);
		if (!(serviceList.size() > 0)) {
			return false;
		}
		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceList.get(i).service.getClassName().equals(
					"com.renrevia.webcarnet.broad.UpdateService") == true) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

}
