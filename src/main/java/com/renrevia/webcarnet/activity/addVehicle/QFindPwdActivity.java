/*
 * Sets a new password for `login_name`, using the `code` received in the intent. Confirm compares
 * the two password fields, and then `getFindPwd` is called on a worker thread. A null reply shows
 * a network toast, `b` equal to "0" marks `Constants` and opens `LoginActivity`, and anything else
 * shows a failure toast. Reset clears both fields. The back key asks for confirmation, and
 * `onStop` finishes the activity, so leaving the screen by any route ends it.
 */
package com.renrevia.webcarnet.activity.addVehicle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.activity.LoginActivity;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.util.URLUtill;

import org.json.JSONException;
import org.json.JSONObject;

public class QFindPwdActivity extends Activity{

	private int width;
	private int height;
	private EditText edit_login,edit_pwd, edit_pwd1;
	private DisplayMetrics metrics;
	private String code,login_name;
	private TextView register_desc;
	
	// 更新UI的数据的Handler
	private Handler handler = new Handler();

	Runnable netErrorUI = new Runnable() {

		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), "网络异常，请检测",
					Toast.LENGTH_SHORT).show();
		}
	};
	Runnable findFailUI = new Runnable() {

		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), "密码找回失败",
					Toast.LENGTH_SHORT).show();
		}
	};
	Runnable mismatchUI = new Runnable() {

		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), "密码不一致，请验证",
					Toast.LENGTH_SHORT).show();
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pwdregister);
		
		Intent intent=this.getIntent();
		login_name=intent.getStringExtra("login_name");
		code=intent.getStringExtra("code");

		View back=findViewById(R.btn.back);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				QFindPwdActivity.this.finish();
			}
		});
		register_desc = (TextView) findViewById(R.id.register_desc);
		LinearLayout pwd_center = (LinearLayout) findViewById(R.id.pwd_center);
		edit_pwd = (EditText) findViewById(R.id.edit_pwd);
		edit_pwd1 = (EditText) findViewById(R.id.edit_pwd1);
		Button Button_login = (Button) findViewById(R.id.Button_login);
		Button Button_test = (Button) findViewById(R.id.Button_test);
		// 重置按钮设置监听，清空两个密码输入框的值##
		Button_test.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				edit_pwd.setText("");
				edit_pwd1.setText("");
			}
		});
		// 确认按钮设置监听，校验两次密码后提交新密码##
		Button_login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The comparison is exact text equality, so two empty fields also match and are
				// submitted.
				if(edit_pwd.getText().toString().equals(edit_pwd1.getText().toString())){
					new Thread(new Runnable(){
						@Override
						public void run() {
							URLUtill url=new URLUtill();
							// The password is read from `edit_pwd1` on the worker thread, so it is
							// whatever the field holds when the thread runs.
							String reply=url.getFindPwd(login_name,edit_pwd1.getText().toString(),code);
							if(reply==null){
								handler.post(netErrorUI);
							}else{
								try {
									// Success is `b` equal to "0", compared without regard to
									// case; `isRegister` and `loginname` are set before
									// `LoginActivity` starts.
									if(new JSONObject(reply).getString("b").equalsIgnoreCase("0")){
										Intent intent=new Intent();
										Constants.isRegister="register";
										Constants.loginname=login_name;
										intent.setClass(QFindPwdActivity.this, LoginActivity.class);
										startActivity(intent);
									}else{
										handler.post(findFailUI);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}).start();
				}else{
					handler.post(mismatchUI);
				}
			}
		});
	}
	//设置输入框的值
	private void setEditText(EditText ediText,String text) {
		// Inserts at the cursor, or appends when there is no cursor (index -1) or it sits at the
		// end: with "abc", cursor 1 plus "X" gives "aXbc", while cursor 3 equals the length and
		// gives "abcX".
		int index = ediText.getSelectionStart();
		Editable editable = ediText.getEditableText();
		if(index<0||index>=editable.length()){
			editable.append(text);
		}else{
			editable.insert(index, text);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Back does not close the screen directly; only the dialog's positive button does.
			AlertDialog isExit = new AlertDialog.Builder(this).create();
			// 设置对话框标题
			isExit.setTitle("系统提示");
			// 设置对话框消息
			isExit.setMessage("确定要取消密码重置");
			// 添加选择按钮并注册监听
			isExit.setButton("确定", listener);
			isExit.setButton2("取消", listener);
			// 显示对话框
			isExit.show();
		}
		// Returns false for every key, including back after the dialog has been shown.
		return false;
	}
	// 监听对话框里面的button点击事件
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			// Only the positive button finishes the activity; "取消" arrives as the negative button
			// and just dismisses the dialog.
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case AlertDialog.BUTTON_POSITIVE:// "确定"按钮关闭当前页面
					QFindPwdActivity.this.finish();
					break;
				default:
					break;
				}
			}
		};
		@Override
		protected void onStop() {
			// Finishing on stop means that once another screen such as `LoginActivity` covers this
			// one, it is destroyed and cannot be returned to.
			QFindPwdActivity.this.finish();
			super.onStop();
		}
}
