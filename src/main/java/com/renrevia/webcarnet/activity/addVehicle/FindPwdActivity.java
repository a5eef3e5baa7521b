/*
 * First step of password recovery. The user enters a phone number and requests a verification
 * code, which is fetched on a HandlerThread through URLUtill.getYZM1. Meanwhile a 60-second
 * MyCount timer locks the request button and shows the remaining seconds. The code from the server
 * is kept in authcode. The register button moves on to QFindPwdActivity with the phone number and
 * code only when the typed code matches it, ignoring case. Timer expiry or a failed request clears
 * authcode.
 */
package com.renrevia.webcarnet.activity.addVehicle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.tool.CarNetTool1;
import com.renrevia.webcarnet.tool.GetRandom;
import com.renrevia.webcarnet.util.URLUtill;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPwdActivity extends Activity {
	/**
	 * Last code received from the server: null before any request, and empty after the countdown
	 * ends.
	 */
	private String authcode;
	MyCount count ;
	private int width;
	private int height;
	private DisplayMetrics metrics;
private EditText edit_login;
private EditText edit_login1;
private TextView register_desc;
private Button selectYZM;
/**
 * Replaced on each code request with a handler on a freshly started HandlerThread looper.
 */
private MyHandler myHandler =null ;
/**
 * Main-thread handler through which worker code posts UI updates.
 */
Handler handler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.findpwd);
		

		//退出
		findViewById(R.btn.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		register_desc = (TextView)findViewById(R.id.register_desc);
		
		LinearLayout linear = (LinearLayout)findViewById(R.id.login_center);
		LinearLayout linear1 = (LinearLayout)findViewById(R.id.linear_editlogin1);
		edit_login = (EditText)findViewById(R.id.edit_login);
		
		LinearLayout linear2 = (LinearLayout)findViewById(R.id.login_center1);
		LinearLayout linear3 = (LinearLayout)findViewById(R.id.linear_editlogin2);
		edit_login1 = (EditText)findViewById(R.id.edit_login1);
		
		// Sets the shared CarNetTool1.carId from GetRandom before any request is made.
		CarNetTool1.carId = GetRandom.getRandom();
		LinearLayout linear4 = (LinearLayout)findViewById(R.id.linear_editlogin3);
		selectYZM = (Button)findViewById(R.id.selectYZM);
		selectYZM.setOnClickListener(new SelectYZMListener());
		LinearLayout login_all = (LinearLayout)findViewById(R.id.login_all);
		LinearLayout linear5 = (LinearLayout)findViewById(R.id.login_center2);
		Button Button_test = (Button)findViewById(R.id.Button_test);
		Button_test.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				edit_login.setText("");
				edit_login1.setText("");
			}
		});
		LinearLayout linear6 = (LinearLayout)findViewById(R.id.login_center3);
		Button Button_register = (Button)findViewById(R.id.Button_register);
		Button_register.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					String editText = edit_login.getText().toString();
					if(editText!=null&&!editText.equals("")){
						// an expired or missing code must not match an empty entry
						if(authcode!=null&&!authcode.equals("")&&(edit_login1.getText().toString().equalsIgnoreCase(authcode))){
							Intent intent = new Intent();
							intent.putExtra("login_name", edit_login.getText().toString());
							intent.putExtra("code", authcode);
							intent.setClass(FindPwdActivity.this,QFindPwdActivity.class);
							startActivity(intent);
							// Calling onFinish directly runs the expiry steps (restore the button
							// text, re-enable it, clear authcode) without cancelling the
							// underlying CountDownTimer.
							count.onFinish();
						}else{
							Toast.makeText(getApplicationContext(), "亲，验证码输入不正确,请核查", Toast.LENGTH_SHORT).show();
						}
					}else{
						Toast.makeText(getApplicationContext(), "亲，手机号码不能为空,请核查", Toast.LENGTH_SHORT).show();
					}
			}
		});
		// 60000 ms in total with a tick every 1000 ms. Each tick shows the whole seconds left by
		// integer division, so 42500 ms shows 42.
		count = new MyCount(60*1000, 1*1000); 
	}
	/**
	 * Inserts text at the cursor position, or appends it when the cursor is outside the text.
	 * @param ediText
	 * @param text
	 */
		private void setEditText(EditText ediText,String text){
			int  index = ediText.getSelectionStart();
			Editable editable =ediText.getEditableText();
			if (index < 0 || index >= editable.length()) {
				editable.append(text);
			} else {
				editable.insert(index, text);
			}
		}
		 class MyCount extends CountDownTimer{ 
		        public MyCount(long millisInFuture, long countDownInterval) { 
		            super(millisInFuture, countDownInterval); 
		        } 
		        @Override 
		        public void onFinish() { 
		        	// The text change goes through the main handler, while clickability and
		        	// authcode are set right here in whatever thread calls onFinish.
		        	handler.post(resendUI);
		        	selectYZM.setClickable(true);
		        	authcode = "";
		        } 
		          
		        @Override 
		        public void onTick(long millisUntilFinished) { 
		        	selectYZM.setClickable(false);
		        	selectYZM.setText("请等待("+millisUntilFinished/1000+")");
		        } 
		    } 
		 Runnable resendUI = new Runnable(){  
		        @Override  
		        public void run() {  
		          //更新界面  
		        	selectYZM.setText("重新验证");
		        }  
		          
		    };
		    Runnable loginInsteadUI = new Runnable(){  
		        @Override  
		        public void run() {  
		          //更新界面  
		        	selectYZM.setText("请直接登录");
		        }  
		          
		    };
		 private class SelectYZMListener implements View.OnClickListener{
				@Override
				public void onClick(View v) {
					// An empty phone number shows emptyInputUI, and neither the timer nor a
					// request starts.
					if(edit_login.getText().toString()!=null&&!edit_login.getText().toString().equals("")){
						// The timer starts before the request is sent, so the button is locked
						// while the network call is in progress.
						count.start();
						// Each click creates and starts a new HandlerThread. Its looper runs
						// MyHandler.handleMessage, so the network call stays off the main thread.
						HandlerThread handlerThread = new HandlerThread("test Thread");
						handlerThread.start();
						myHandler = new MyHandler(handlerThread.getLooper());
						// The phone number travels in the message Bundle under "phone", which
						// handleMessage reads back.
						Message msg = myHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putString("phone", edit_login.getText().toString());
						msg.setData(b);
						 msg.sendToTarget();
					}else{
						handler.post(emptyInputUI);
					}
				}
			}
		 class MyHandler extends Handler{
				public MyHandler() {}
				public MyHandler(Looper L) {super(L); }
				// runs on the worker looper: requests the verification code for the given phone number
				@Override
				public void handleMessage(Message msg) {
					try {
						String loginname = msg.getData().getString("phone");
						URLUtill util = new URLUtill();
						String content = util.getYZM1(loginname);
						Log.i("web", "得到的数据：  "+content );
							if(content!=null){
								// A "b" equal to the string "0" stores the returned authcode. Any
								// other value cancels the timer and posts loginInsteadUI.
								if(new JSONObject(content).getString("b").equals("0")){
									authcode = new JSONObject(content).getString("authcode");
								}else{
									count.cancel();
									handler.post(loginInsteadUI);
								}
							}else{
								// A null reply runs the expiry steps at once, re-enabling the
								// button and clearing authcode; a JSONException only prints a
								// stack trace.
								count.onFinish();
							}
					} catch (JSONException e) {
						e.printStackTrace();}
				}
			};
			 @Override
				protected void onStop() {
					super.onStop();
				}
				@Override
				protected void onDestroy() {
					finish();
					super.onDestroy();
				}
			 Runnable emptyInputUI = new Runnable(){  
			        @Override  
			        public void run() {  
			          //更新界面  
			        	Toast.makeText(getApplicationContext(), "密码/验证码不能为空", Toast.LENGTH_SHORT).show();
			        }  
			          
			    };
			    Runnable registeredUI = new Runnable(){  
			        @Override  
			        public void run() {  
			          //更新界面  
			        	Toast.makeText(getApplicationContext(), "该账户已注册", Toast.LENGTH_SHORT).show();
			        }  
			          
			    };
}
