/*
 * Builds and runs the login screen, signing in with a typed account or a trial account and then
 * opening the main tabbed screen. onCreate sizes every view as a fraction of the display, treating
 * it as a 480x800 reference layout, and fills the fields from the "user" SharedPreferences file.
 * Both buttons hand their work to MyHandler on a fresh HandlerThread, so the server call runs off
 * the main thread. The handler saves the reply and the derived sign, mdn and login name in fields.
 * onStop then passes these fields to SalarmServer.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.broad.SalarmServer;
import com.renrevia.webcarnet.tool.CarNetTool1;
import com.renrevia.webcarnet.util.URLUtill;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity1 extends Activity {
	private DisplayMetrics metrics;
	private int Screen_width;
	private int Screen_height;
	/**
	 * Decoded from resources in onCreate; nothing in this class reads it afterwards.
	 */
	private Bitmap  useBitmap;
	private Bitmap loginUserBitmap;
	private LinearLayout login_title;
	private TextPaint tp;
	private TextView user_login;
	private LinearLayout linear_editlogin;
	private EditText login_edit;
	private LinearLayout linear_editpwd;
	private EditText pwd_edit;
	private ImageView image_user;
	private ImageView image_pwd;
	private LinearLayout line;
	private LinearLayout login_all;
	private LinearLayout linear_editlogin1;
	private LinearLayout check_pwd_linear;
	private CheckBox check_pwd;
	private LinearLayout zd_pwd_linear;
	private CheckBox zd_pwd;
	private TextView t_pwd;
    private String password_text;
    private String login_text;
    private Bitmap registerBitmap;
    private int width;
    private int height;
    /**
     * Replaced on every button click with a handler bound to that click's new HandlerThread.
     */
    private MyHandler myHandler = null;
    private String flag;
    /**
     * Raw reply from the last login or trial call; it is also forwarded to SalarmServer in onStop.
     */
    private String jsonStr;
    private String loginStatus = null;
    private String sign;
    private String startmdn;
    private android.app.ProgressDialog m_pDialog ;  
    private boolean isLogin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 去除title
		  requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before the content view is set, so
		// setContentView comes after requestWindowFeature.
		setContentView(R.layout.login);
		/*使用该方法在onCreate中获取activity的高和宽时，均为下面的值，并不是该activity的实际宽高*/
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE); 
		width = wm.getDefaultDisplay().getWidth(); 
		height = wm.getDefaultDisplay().getHeight(); 
		metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		
		// Publishes the raw display size through static fields of CarNetTool1 so code outside this
		// activity can read it.
		CarNetTool1.Screen_height = height;
		CarNetTool1.Screen_width = width; 
		
		useBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.user);
		loginUserBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.edit_login);
		int ButtonTextSize;
		int EditTextSize;
		if(height>=1280){
		}
		// Heights of 1280 or more skip this branch and the next one and land in the final else, so
		// they get size 15, the same as small screens. A height of 1000 gets 20 and 16.
		if(height>=900&&height<1280){
			ButtonTextSize = 20;
			EditTextSize = 16;
		}else if(height>480&&height<900){
			ButtonTextSize = 15;
			EditTextSize = 15;
		}else{
			ButtonTextSize = 15;
			EditTextSize = 15;
		}
		
		login_title = (LinearLayout)findViewById(R.id.login_title);
		LinearLayout.LayoutParams lo_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		lo_params.width = width;
		// Every size below is a reference pixel count scaled by width/480 or height/800.
		// Multiplying before dividing keeps integer precision, e.g. height 1280 gives 1280*72/800
		// = 115.
		lo_params.height = height*72/800;
		login_title.setLayoutParams(lo_params);
		
		BitmapFactory.decodeResource(getResources(),R.drawable.bregister);
		
		BitmapFactory.decodeResource(getResources(),R.drawable.back);
		
		user_login = (TextView)findViewById(R.id.user_login);
		LinearLayout.LayoutParams lo_params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		lo_params1.topMargin = height*72/800/4;
		lo_params1.leftMargin = width*20/480;
		user_login.setLayoutParams(lo_params1);
		tp =user_login .getPaint(); 
		tp.setFakeBoldText(true);
		
		linear_editlogin = (LinearLayout)findViewById(R.id.linear_editlogin);
		LinearLayout.LayoutParams lo_params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		lo_params2.width = width*446/480;
		lo_params2.height = height*119/800;
		lo_params2.leftMargin = width*17/480;
		lo_params2.topMargin = height*56/800;
		lo_params2.rightMargin = width*17/480;
		linear_editlogin.setLayoutParams(lo_params2);
		
		login_edit = (EditText)findViewById(R.id.login_edit);
		findViewById(R.id.edit_login).setVisibility(View.GONE);
		findViewById(R.id.user_login1).setVisibility(View.GONE);
		login_edit.setTextSize(EditTextSize);

		LinearLayout.LayoutParams lo_params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		lo_params3.width = width*446/480;
		// Each edit box takes half the height of its 119/800 container, e.g. 1280*119/800 = 190,
		// then /2 = 95.
		lo_params3.height = height*119/800/2;
		login_edit.setLayoutParams(lo_params3);
		
		// On an empty field the selection index is not below edit.length() = 0, so setEditText
		// appends.
		setEditText(login_edit,login_edit.getText().toString());
		
		pwd_edit = (EditText)findViewById(R.id.pwd_edit);
		
		LinearLayout.LayoutParams lo_params4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		lo_params4.width = width*446/480;
		lo_params4.height = height*119/800/2;
		pwd_edit.setLayoutParams(lo_params4);		
		
		pwd_edit.setTextSize(EditTextSize);
		setEditText(pwd_edit,pwd_edit.getText().toString());
		
		Drawable user1 = getResources().getDrawable(R.drawable.user1); 
		// 这一步必须要做,否则不会显示.   
		user1.setBounds( 0 , 0 ,user1.getMinimumWidth(),user1.getMinimumHeight());  
		
		getResources().getDrawable(R.drawable.user1); 
		user1.setBounds( 0 , 0 ,user1.getMinimumWidth(),user1.getMinimumHeight());  
		
		// Touching the account field shows the user1 icon on it and the plain pwd icon on the
		// password field. The password listener below does the reverse, so the two icons always
		// switch together. Returning false lets the EditText still handle the touch normally,
		// taking focus and placing the cursor.
		login_edit.setOnTouchListener(new View.OnTouchListener() { 
			//此处使用TouchListener   
			public boolean onTouch (View v, MotionEvent event) { 
				// 将图标画到EditText左侧   
				
				login_edit.setCompoundDrawables( getBoundedDrawable(R.drawable.user1) , null , null , null );  
				pwd_edit.setCompoundDrawables( getBoundedDrawable(R.drawable.pwd) , null , null , null );  
				return false; 
			}   
		});  
		
		pwd_edit.setOnTouchListener(new View.OnTouchListener() { 
			//此处使用TouchListener   
			public boolean onTouch (View v, MotionEvent event) { 
				// 将图标画到EditText左侧   
				login_edit.setCompoundDrawables( getBoundedDrawable(R.drawable.user) , null , null , null );  
				pwd_edit.setCompoundDrawables( getBoundedDrawable(R.drawable.pwd1) , null , null , null );  
				return false; 
			}   
		});  
		
		// getText().toString() never returns null, so this is just an emptiness test. Only when
		// the account field is empty are both fields filled from the stored "login_name" and "pwd"
		// values.
		if(login_edit.getText().toString() !=null && !login_edit.getText().toString().equalsIgnoreCase("")){
			login_edit.setText(login_edit.getText().toString());
			pwd_edit.setText(login_edit.getText().toString());
		}else{
			login_edit.setText(ReadSharedPreferences("login_name"));
			pwd_edit.setText(ReadSharedPreferences("pwd"));
		}
		
		check_pwd_linear = (LinearLayout)findViewById(R.id.check_pwd_linear);
		LinearLayout.LayoutParams lo_params7 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		lo_params7.width = width*130/480;
		lo_params7.height = height*44/800;
		lo_params7.leftMargin = width*65/480;
		lo_params7.topMargin = height*26/800;
		check_pwd_linear.setLayoutParams(lo_params7);
		
		check_pwd = (CheckBox)findViewById(R.id.check_pwd);
		LinearLayout.LayoutParams lo_params8 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		lo_params8.width = width*130/480;
		lo_params8.height = height*44/800;
		check_pwd.setLayoutParams(lo_params8);
		check_pwd.setTextSize(EditTextSize);
		// ReadSharedPreferences returns null when the key was never written. A stored empty string
		// counts the same as no saved password, so only a non-empty password shows the ticked
		// check1 icon.
		if(ReadSharedPreferences("pwd")!=null&&!ReadSharedPreferences("pwd").equalsIgnoreCase("")){
			check_pwd.setButtonDrawable(R.drawable.check1);
		}else{
			check_pwd.setButtonDrawable(R.drawable.check);
		}
		
		
		
		// Any toggle saves the current account name. Checking also saves the current password, and
		// unchecking overwrites it with an empty string, which the test above treats as not
		// remembered.
		check_pwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){  
	            public void onCheckedChanged(CompoundButton buttonView,boolean   
	                    isChecked) {  
					 WriteSharedPreferences("login_name",login_edit.getText().toString());
	            	 if(isChecked){  
	            		 WriteSharedPreferences("pwd",pwd_edit.getText().toString());
	            		  check_pwd.setButtonDrawable(R.drawable.check1);
	            	 }else{  
	            		  check_pwd.setButtonDrawable(R.drawable.check); 
	            		  WriteSharedPreferences("pwd","");
	            	 }
	            }  
	        }); 
		
		zd_pwd_linear = (LinearLayout)findViewById(R.id.zd_pwd_linear);
		LinearLayout.LayoutParams lo_params9 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		lo_params9.width = width*130/480;
		lo_params9.height = height*42/800;
		lo_params9.leftMargin = width*95/480;
		lo_params9.topMargin = height*26/800;
		zd_pwd_linear.setLayoutParams(lo_params9);		
		
		zd_pwd = (CheckBox)findViewById(R.id.zd_pwd);
		LinearLayout.LayoutParams lo_params10 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		lo_params10.width = width*130/480;
		lo_params10.height = height*42/800;
		zd_pwd.setLayoutParams(lo_params10);
		zd_pwd.setTextSize(EditTextSize);
		// This box writes the same "pwd" key and updates check_pwd's icon rather than its own.
		// Unlike check_pwd, it does not save the login name.
		zd_pwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){  
            public void onCheckedChanged(CompoundButton buttonView,boolean   
                    isChecked) {  
            	if(isChecked){ 
            		 WriteSharedPreferences("pwd",pwd_edit.getText().toString());
            		  check_pwd.setButtonDrawable(R.drawable.check1);
            	 }else{  
            		 check_pwd.setButtonDrawable(R.drawable.check); 
            		 WriteSharedPreferences("pwd","");
            	 }
            }  
        });
		
		
		line = (LinearLayout)findViewById(R.id.line);
		LinearLayout.LayoutParams lo_params11 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		lo_params11.height = 2;
		// The divider is a fixed 2 px tall and centred with 28/480 of the width on each side. At
		// width 480 it is 424 px wide with a 28 px left margin.
		lo_params11.width = width-width*56/480;
		
		lo_params11.topMargin = height*25/800;
		lo_params11.leftMargin = width*28/480;
		line.setLayoutParams(lo_params11);
		

		
		login_all = (LinearLayout)findViewById(R.id.login_all);
		LinearLayout.LayoutParams lo_params12 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		lo_params12.width = width;
		lo_params12.height = height*52/800;
		lo_params12.topMargin = height*45/800;
		login_all.setLayoutParams(lo_params12);
		
		LinearLayout login_center2 = (LinearLayout)findViewById(R.id.login_center2);
		LinearLayout.LayoutParams lo_params13 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		lo_params13.width = width*200/480;
		lo_params13.height = height*52/800;
		lo_params13.leftMargin = width*27/480;
		login_center2.setLayoutParams(lo_params13);
		
		Button Button_test = (Button)findViewById(R.id.Button_test);
		Button_test.setTextSize(ButtonTextSize);
		tp = Button_test .getPaint(); 
		tp.setFakeBoldText(true);
		Button_test.setOnClickListener(new ButtonTestListener());
		Button_test.setText("体验");
		
		LinearLayout login_center3 = (LinearLayout)findViewById(R.id.login_center3);
		LinearLayout.LayoutParams lo_params14 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		lo_params14.width = width*200/480;
		lo_params14.height = height*52/800;
		lo_params14.leftMargin = width*32/480;
		login_center3.setLayoutParams(lo_params14);
		
		Button Button_login = (Button)findViewById(R.id.Button_login);
		Button_login.setTextSize(ButtonTextSize);
		tp =Button_login .getPaint(); 
		tp.setFakeBoldText(true);
		Button_login.setOnClickListener(new LoginButtonListener());
		Button_login.setText("登录");
		
		registerBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.register);
		LinearLayout linear_register = (LinearLayout)findViewById(R.id.linear_register);
		LinearLayout.LayoutParams lo_params15 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	    lo_params15.width = width;
	    lo_params15.height = height*50/800;
	    // Centres the register row horizontally using the bitmap's pixel width. With width 480 and
	    // a 120 px bitmap, the left margin is 180.
	    lo_params15.leftMargin = (width-registerBitmap.getWidth())/2;
	    lo_params15.topMargin = height*250/800;
	    linear_register.setLayoutParams(lo_params15);
	    
	    Button button_register = (Button)findViewById(R.id.button_register);
	    LinearLayout.LayoutParams lo_params16 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	    lo_params16.width = width*103/480;
	    lo_params16.height = height*45/800;
	    button_register.setLayoutParams(lo_params16);
	    button_register.setOnClickListener(new RegisterListener());
	}
	
	/**
	 * Reads from the private "user" preferences file shared with WriteSharedPreferences. It
	 * returns null when the key is absent.
	 */
	public String ReadSharedPreferences(String key)
	{
		SharedPreferences user = this.getSharedPreferences("user",MODE_PRIVATE);
		String loginName = user.getString(key, null);
		return loginName;
	}
	
	/**
	 * commit writes synchronously on the calling thread. The checkbox listeners call this on the
	 * main thread on every toggle.
	 */
	public void WriteSharedPreferences(String key,String value)
	{
		 SharedPreferences user = this.getSharedPreferences("user",MODE_PRIVATE);
		 SharedPreferences.Editor editor = user.edit();//获取编辑器
		 editor.putString(key, value);
		 editor.commit();//提交修改
	}
	
	/**
	 * The touch listeners use this to swap field icons. setCompoundDrawables draws only within the
	 * drawable's bounds, so they are set to its minimum size here.
	 */
	public Drawable getBoundedDrawable(int id){
		Drawable user1 = getResources().getDrawable(id); 
		// 这一步必须要做,否则不会显示.   
		user1.setBounds( 0 , 0 ,user1.getMinimumWidth(),user1.getMinimumHeight());  
		return user1;
	}
	
	/**
	 * Inserts text at the cursor, or appends it when the cursor index is -1 or at or past the end.
	 * For "ab" with the cursor at 1, inserting "x" gives "axb".
	 */
	private void setEditText(EditText ediText,String text){
		int index = ediText.getSelectionStart();
		Editable edit = ediText.getEditableText();
		
		if(index <0 || index >= edit.length()){  
            edit.append(text) ;  
           }else{  
            edit.insert(index, text) ;  
        }  
	}
	
	/**
	 * The trial path sends only a "test" flag with no credentials. It therefore leaves login_text
	 * and password_text holding whatever an earlier login stored.
	 */
	class ButtonTestListener implements View.OnClickListener {
		public void onClick(View v) {
			// A new HandlerThread per click lets handleMessage, and the network call inside it,
			// run off the main thread.
			HandlerThread handlerThread = new HandlerThread("test Thread");
			handlerThread.start();
			myHandler = new MyHandler(handlerThread.getLooper());
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();// 存放数据
			b.putString("flag", "test");
			msg.setData(b);
			msg.sendToTarget();
		}
	}
    
    @Override  
  
    protected void onStop() {  
    	// Starts SalarmServer every time the activity stops. It passes whatever the last handled
    	// message stored in jsonStr, sign, startmdn and login_text, and these stay null if no
    	// reply has been parsed yet.
    	Intent intent = new Intent(this,SalarmServer.class);
    	intent.putExtra("jsonStr", jsonStr);
		intent.putExtra("mdn", startmdn);
		intent.putExtra("sign", sign);
		intent.putExtra("loginname", login_text);
		startService(intent);
  
        super.onStop();  
  
    }  
	
	class LoginButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			// The field text is read on the main thread and copied into the message bundle, so the
			// background handler never touches the views directly.
			password_text = pwd_edit.getText().toString();
			login_text = login_edit.getText().toString();
			HandlerThread handlerThread = new HandlerThread("login Thread");
			handlerThread.start();
			myHandler = new MyHandler(handlerThread.getLooper());
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();// 存放数据
			b.putString("flag", "login");
			b.putString("loginName", login_text);
			b.putString("pwd", password_text);
			msg.setData(b);
			msg.sendToTarget(); 
		}		
	}
	
	class MyHandler extends Handler {

		public MyHandler() {
		}

		public MyHandler(Looper L) {
			super(L);
		}

		// 子类必须重写此方法,接受数据
		@Override
		public void handleMessage(Message msg) {
			URLUtill urlUtil = new URLUtill();
			Bundle bundle = msg.getData();
			// Only the flags "login" and "test" trigger a call. Any other flag skips both branches
			// and reuses the previous jsonStr.
			flag = bundle.getString("flag");
			if(flag.equalsIgnoreCase("login")){
				login_text = bundle.getString("loginName");
				password_text = bundle.getString("pwd");
				jsonStr = urlUtil.userLogin(null, login_text, password_text);
			}else if(flag.equalsIgnoreCase("test")){
				jsonStr = urlUtil.userLoginTest("experiment", null);
			}
			
			// A null reply from either call is reported as an unknown user name.
			if(jsonStr == null){
				Toast.makeText(getApplicationContext(), "用户名不存在",  
				Toast.LENGTH_SHORT).show(); 
			}else{
				try {
					// The reply must contain the keys "sign", "b" and "owner". If any is missing,
					// JSONException is thrown, the stack trace is printed and no message is shown.
					sign = new JSONObject(jsonStr).getString("sign");
					loginStatus = new JSONObject(jsonStr).getString("b");
					String owner = new JSONObject(jsonStr).getString("owner");
					// A status "b" of "0" means success. Any other value shows the login-failed
					// message.
					if (loginStatus.equalsIgnoreCase("0")) {
						Intent intent = new Intent();
						intent.putExtra("jsonStr", jsonStr);
						// "v1" holds a nested JSON document as a string. It is parsed again to
						// pull out "mdn", which onStop later forwards as well.
						String v1 = new JSONObject(jsonStr).getString("v1");
						startmdn = new JSONObject(v1).getString("mdn");
						intent.putExtra("mdn", startmdn);
						intent.putExtra("sign", sign);
						intent.putExtra("pwd", password_text);
						intent.putExtra("loginname", login_text);
						intent.putExtra("flag", "login");
						intent.putExtra("owner", owner);
						// Starts the main tab screen with the reply, credentials and owner as
						// extras. This activity is not finished, so it stays on the back stack.
						intent.setClass(LoginActivity1.this,
								MainTabActivity.class);
						LoginActivity1.this.startActivity(intent);
						isLogin = true;
					} else {
						Toast.makeText(getApplicationContext(), "登录失败",  
						Toast.LENGTH_SHORT).show(); 
					}
				
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		}
	}
	
	/**
	 * Opens RegisterActivity on top of this screen without passing any data.
	 */
	private class RegisterListener implements View.OnClickListener {
		public void onClick(View v) {
			Intent intent = new Intent(); 
	        intent.setClass(LoginActivity1.this , RegisterActivity.class); 
	        startActivity(intent);
		}
	}

}
