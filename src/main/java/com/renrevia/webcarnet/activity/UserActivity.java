/*
 * Lets the user change the account password. Both entry fields must be non-empty and equal before
 * a background thread sends the new password, with the session sign, through
 * URLUtill.getupdatepwd. The reply is read as JSON, and its integer "b" chooses the outcome. Each
 * result is shown by posting one of the toast Runnables to the main-thread Handler. On success the
 * new password replaces Constants.pwd and is written to Shared storage when "savePwd" or
 * "autoLogin" is set, and then the screen closes.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.util.URLUtill;
import com.fennoza.android.framework.store.share.Shared;

import org.json.JSONException;
import org.json.JSONObject;

public class UserActivity extends Activity {
	/**
	 * Session token taken from the launching Intent's "sign" extra; it goes with every password
	 * update request.
	 */
	private String sign;
	private DisplayMetrics metrics;
	private int width;
	private int height;
	/**
	 * Created during construction on the main thread, so Runnables posted to it from the worker
	 * thread run where views and toasts may be used.
	 */
	private Handler handler = new Handler();
	private EditText edit_pwd;
	private EditText edit_pwd1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before setContentView, so this call comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updateuserpwd);
		
		Intent intent = getIntent();
		sign = intent.getStringExtra("sign");

		//退出
		findViewById(R.btn.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		edit_pwd = (EditText)findViewById(R.id.edit_pwd);
		edit_pwd1 = (EditText)findViewById(R.id.edit_pwd1);
		Button Button_test = (Button)findViewById(R.id.Button_test);
		// The clear button empties both password fields and sends nothing.
		Button_test.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				edit_pwd.setText("");
				edit_pwd1.setText("");
			}
		});
		
		Button Button_login = (Button)findViewById(R.id.Button_login);
		Button_login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty field shows emptyInputUI, and unequal fields show mismatchUI. Only
				// matching, non-empty input reaches the network request.
				if(edit_pwd1.getText().toString()!=null&&edit_pwd.getText().toString()!=null&&!edit_pwd1.getText().toString().equals("")&&!edit_pwd.getText().toString().equals("")){
					if(!edit_pwd.getText().toString().equals(edit_pwd1.getText().toString())){
						handler.post(mismatchUI);
					}else{
						// The request runs on a new plain thread, so the click handler returns at
						// once; every result comes back only through handler.post.
						new Thread(new Runnable() {
							@Override
							public void run() {
								URLUtill util = new URLUtill();
								String jsonStr = util.getupdatepwd(sign, edit_pwd1.getText().toString());
								Log.i("web", "修改密码： "+jsonStr);
								// A null reply from getupdatepwd is treated as a network failure.
								if(jsonStr==null){
									handler.post(netErrorUI);
								}else{
									try {
										// A "b" of 0 means success and any other value shows
										// failUI. A reply that is not JSON or has no "b" ends in
										// the catch with only a stack trace and no toast.
										int b = new JSONObject(jsonStr).getInt("b");
										if(b==0){
											handler.post(successUI);
											// Constants.pwd is read later by other screens, such
											// as AddVehicleActivity when it passes the session on,
											// so the in-memory password follows the change.
											Constants.pwd = edit_pwd.getText().toString();
											// The stored copy is overwritten only when the user
											// chose to keep the password or log in automatically;
											// otherwise the stored value is left as it was.
											if (Shared.getBoolean(UserActivity.this, "savePwd") || Shared.getBoolean(UserActivity.this, "autoLogin"))
												Shared.put(UserActivity.this, "pwd", Constants.pwd);
											finish();
										}else{
											handler.post(failUI);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}).start();
					}
				}else{
					handler.post(emptyInputUI);
				}
			}
		});
		
		
		
	}
	/**
	 * Inserts text at the cursor position, or appends it when the cursor is outside the text.
	 * @param ediText
	 * @param text
	 */
		private void setEditText(EditText ediText,String text){
			// getSelectionStart gives -1 when there is no cursor. That case and a cursor at the
			// very end both append. For example, a cursor at 3 in "abcd" inserts before "d".
			int  index = ediText.getSelectionStart();
			Editable editable =ediText.getEditableText();
			if (index < 0 || index >= editable.length()) {
				editable.append(text);
			} else {
				editable.insert(index, text);
			}
		}
		/**
		 * Each toast Runnable is a field, so the worker thread can post it by reference; each one
		 * only shows a fixed short message.
		 */
		Runnable emptyInputUI = new Runnable(){  
	        @Override  
	        public void run() {  
	          //更新界面  
	        	Toast.makeText(getApplicationContext(), "输入不能为空", Toast.LENGTH_SHORT).show();
	        }  
	          
	    };
	    Runnable mismatchUI = new Runnable(){  
	        @Override  
	        public void run() {  
	          //更新界面  
	        	Toast.makeText(getApplicationContext(), "密码不一致，请保持前后密码一致", Toast.LENGTH_SHORT).show();
	        }  
	          
	    };
	    Runnable successUI = new Runnable(){  
	        @Override  
	        public void run() {  
	          //更新界面  
	        	Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
	        }  
	          
	    };
	    Runnable netErrorUI = new Runnable(){  
	        @Override  
	        public void run() {  
	          //更新界面  
	        	Toast.makeText(getApplicationContext(), "网络异常，请检测", Toast.LENGTH_SHORT).show();
	        }  
	          
	    };
	    Runnable failUI = new Runnable(){  
	        @Override  
	        public void run() {  
	          //更新界面  
	        	Toast.makeText(getApplicationContext(), "修改失败", Toast.LENGTH_SHORT).show();
	        }  
	          
	    };
	   
}
