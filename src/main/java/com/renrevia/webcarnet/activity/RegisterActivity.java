/*
 * Runs the first step of sign-up: the user enters a phone number, requests a verification code,
 * then moves to RegisterPwdActivity carrying that number. Tapping selectYZM starts the MyCount
 * timer and sends the number to MyHandler on a fresh HandlerThread. MyHandler fetches the code and
 * stores the server's authcode in a shared field. The timer locks the button while counting and
 * clears authcode when it finishes, so a code only passes until then. The register button compares
 * the typed code with authcode, ignoring case.
 */
package com.renrevia.webcarnet.activity;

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

public class RegisterActivity extends Activity
{
    private int width;
    private int height;
    private DisplayMetrics metrics;
    private TextView register_desc;
    private EditText edit_login;
    private EditText edit_login1;
    private Button selectYZM;
    MyCount count;
    
    /**
     * Replaced by a new handler on a new HandlerThread every time a code is requested.
     */
    private MyHandler myHandler = null;
    Handler handler = new Handler();

    /**
     * Null before any successful request and "" after the timer resets; the register check rejects
     * both.
     */
    private String authcode;

    protected void onCreate(Bundle savedInstanceState)
    {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        findViewById(R.id.back)
        		.setOnClickListener(new View.OnClickListener()
        		{
        			public void onClick(View v)
        			{
        	            finish();
        			}
        		});

        register_desc = (TextView)findViewById(R.id.register_desc);

        LinearLayout layout = (LinearLayout)findViewById(R.id.login_center);
		
		LinearLayout layout1 = (LinearLayout)findViewById(R.id.linear_editlogin1);
		
		edit_login = (EditText)findViewById(R.id.edit_login);
		LinearLayout layout2 = (LinearLayout)findViewById(R.id.login_center1);
		
		LinearLayout layout3 = (LinearLayout)findViewById(R.id.linear_editlogin2);
		
		edit_login1 = (EditText)findViewById(R.id.edit_login1);
		// Assigns a new GetRandom value to the static CarNetTool1.carId each time this screen is
		// created.
		CarNetTool1.carId = GetRandom.getRandom();
		LinearLayout layout4 = (LinearLayout)findViewById(R.id.linear_editlogin3);
		
		selectYZM = (Button)findViewById(R.id.selectYZM);
		selectYZM.setOnClickListener(new SelectYZMListener());
		LinearLayout layout5 = (LinearLayout)findViewById(R.id.login_all);
		
		LinearLayout layout6 = (LinearLayout)findViewById(R.id.login_center2);
		
		Button Button_test = (Button)findViewById(R.id.Button_test);
		Button_test.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	// Clears both inputs but leaves authcode, so the same code still passes until the
            	// timer ends.
            	edit_login.setText("");
            	edit_login1.setText("");
            }
        });
		LinearLayout layout7 = (LinearLayout)findViewById(R.id.login_center3);
		
		Button Button_register = (Button)findViewById(R.id.Button_register);
		Button_register.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	 // 验证码过期或未获取时为空，不能通过校验
            	 if(authcode != null && !authcode.equals("")
            			 && edit_login1.getText().toString().equalsIgnoreCase(authcode)) {
            		 Intent intent =new Intent();
                	 intent.putExtra("login_name", edit_login.getText().toString());
                	 intent.setClass(RegisterActivity.this, RegisterPwdActivity.class);
                     startActivity(intent);
                     // Calling onFinish directly re-enables the button and clears authcode, so
                     // returning here requires a new code; the timer itself keeps running.
                     count.onFinish();
            	 }else {
            		 Toast.makeText(getApplicationContext(), "亲，验证码输入不正确,请核查", Toast.LENGTH_SHORT).show();
            	 }
            }
        });
		
		LinearLayout layout8 = (LinearLayout)findViewById(R.id.login_all1);
		
		TextView tex_jieshao = (TextView)findViewById(R.id.tex_jieshao);
		tex_jieshao.setTextSize(15);
		
		// 60 seconds, ticking each second; onTick shows the remaining whole seconds on the button.
		count = new MyCount(60000, 1000);
    }
    	
		
    
private void setEditText(EditText editText, String text)
{
    // Inserts at the cursor, or appends when there is no cursor (-1) or it sits at the end; "abc"
    // with the cursor at 1 and text "X" becomes "aXbc".
    int startSelection = editText.getSelectionStart();
    Editable editable = editText.getEditableText();
    if ((startSelection < 0) || (startSelection >= editable.length()))
        editable.append(text);
    else
        editable.insert(startSelection, text);
}
    
    protected void onStop()
    {
        super.onStop();
    }
    
	protected void onDestroy()
    {
        this.finish();
        super.onDestroy();
    }
	
	private class SelectYZMListener implements View.OnClickListener {
		public void onClick(View v) {
			// An empty number shows a toast and starts neither the timer nor a request.
			if (edit_login.getText().toString() == null || edit_login.getText().toString().equals("")) {
				handler.post(emptyInputUI);
			}else {
				// The timer starts before the request is sent, so the button is locked even if the
				// request later fails.
				count.start();
				HandlerThread mHandThread = new HandlerThread("test Thread");
				mHandThread.start();
				myHandler = new MyHandler(mHandThread.getLooper());
				Message msg = myHandler.obtainMessage();
	            Bundle data = new Bundle();
	            // Stored under "phone", the key handleMessage reads back on the worker thread.
	            data.putString("phone", edit_login.getText().toString());
	            msg.setData(data);
	            msg.sendToTarget();
			}
		}
	}
	
	Runnable emptyInputUI = new Runnable() {  
		 public void run() {  
			 Toast.makeText(getApplicationContext(), "密码/验证码不能为空", Toast.LENGTH_SHORT).show();
		   }  
     };
	
	class MyHandler extends Handler {
		public MyHandler() {
		}
		
		public MyHandler(Looper looper) {
            super(looper);
        }
		
		@Override
		public void handleMessage(Message msg) {
			try {
				String loginname = msg.getData().getString("phone");
				URLUtill util = new URLUtill();
				String content = util.getYZM(loginname);
				if (content != null) {
					if (new JSONObject(content).getString("b").equals("0")) {
	        			 authcode = new JSONObject(content).getString("authcode");
		        	}else {
		        		// 该账户已注册：提示并停止倒计时
		        		handler.post(registeredUI);
		        		// Cancelling stops further ticks and the final onFinish, so the button
		        		// keeps the clickability the last tick set and shows the "log in directly"
		        		// text.
		        		count.cancel();
		        		handler.post(loginInsteadUI);
		        	}
				}else {
					count.onFinish();
				}	
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	Runnable registeredUI = new Runnable() {  
		 public void run() {  
			 Toast.makeText(getApplicationContext(), "该账户已注册", Toast.LENGTH_SHORT).show();
		   }  
    };
	
	Runnable resendUI = new Runnable() {  
		 public void run() {  
			 selectYZM.setText("重新验证");
		   }  
   };
   Runnable loginInsteadUI = new Runnable() {  
		 public void run() {  
			 selectYZM.setText("请直接登录");
		   }  
  };
	
	class MyCount extends CountDownTimer {

		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		public void onFinish() {
			// Posted to handler, which was created on the main thread, so the text change runs
			// there even when onFinish is called from MyHandler.
			handler.post(resendUI);
			selectYZM.setClickable(true);
			authcode = "";
		}

		public void onTick(long millisUntilFinished) {
			selectYZM.setClickable(false);
			// Whole seconds by integer division: 59500 ms remaining shows 59.
			selectYZM.setText("请等待("+millisUntilFinished/1000+")");
		}
	}
}
