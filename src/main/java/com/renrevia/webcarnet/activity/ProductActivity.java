/*
 * Shows a fixed list of five entries, one per row, and a button that logs in again with the name
 * and password passed in by the caller. onCreate reads the intent extras and sizes every view by
 * scaling a 480x800 reference layout to the real display. It then wires the button, whose handler
 * runs userLogin on a new thread. The thread either starts MainTabActivity with fields parsed from
 * the response or posts one of two Toast runnables to uiHandler. uiHandler was created on the main
 * thread, so those toasts run there; the thread also writes the sign field.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.util.URLUtill;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductActivity extends Activity
{
    /**
     * Written by the login thread from the response's "sign" key, then forwarded to
     * MainTabActivity as an extra.
     */
    private String sign;
    private int width;
    private int height;
    private DisplayMetrics metrics;
    private Handler handler = new Handler();
    /**
     * Created during field initialisation, which happens on the thread constructing the activity,
     * so runnables posted here from the login thread run on that thread.
     */
    private Handler uiHandler = new Handler();
    private EditText edit_pwd;
    private EditText edit_pwd1;
    /**
     * Both values come straight from the starting intent and are null if the caller did not supply
     * them; they are passed unchanged to userLogin.
     */
    private String login_name;
    private String pwd;
    
    /**
     * Holds the Paint of register_desc, so turning on fake bold changes how that view's text is
     * drawn.
     */
    private TextPaint tp;
    
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before content is added, so this precedes
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product);
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        // Raw pixel size of the default display; every size below is value*width/480 or
        // value*height/800, so on 720x1280 a 448-wide row becomes 720*448/480 = 672 px.
        width = wm.getDefaultDisplay().getWidth();
        height = wm.getDefaultDisplay().getHeight();
        metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.bregister);
        Bitmap back = BitmapFactory.decodeResource(getResources(), R.drawable.back);

        Intent intent = getIntent();
        login_name = intent.getStringExtra("login_name");
        pwd = intent.getStringExtra("pwd");
        
        // Every branch leaves textSize at 224, so the height checks do not change it; with textAll
        // 6, a label on a 480-wide screen gets 480*224*10/480/6 = 373 px, and on a 720-wide one
        // 560 px.
        int textSize = 224;
        int textAll = 6;
        if (height >= 900) {
        	textSize = 224;
        }else if (height > 480 && height < 900) {
        	textSize = 224;
        }
        
        // 尺寸按 480x800 基准缩放
        LinearLayout button_titile = (LinearLayout)findViewById(R.id.button_titile);
        LinearLayout.LayoutParams lo_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Title area is 175 of 480 by 72 of 800 reference units; on 720x1280 that is 262 by 115 px
        // after integer truncation.
        lo_params.width = ((width * 175) / 480);
        lo_params.height = ((height * 72) / 800);
        button_titile.setLayoutParams(lo_params);
        button_titile.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Tapping the title area closes this screen and returns to whatever started it.
                finish();
            }
        });

        Button back_button = (Button)findViewById(R.id.back_button);
        LinearLayout.LayoutParams lo_params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A quarter of the scaled title height, both divisions truncating: on an 800-tall screen
        // 72/4 = 18 px.
        lo_params1.topMargin = ((height * 72) / 800 / 4);
        lo_params1.leftMargin = ((width * 20) / 480);
        lo_params1.rightMargin = ((width * 10) / 480);
        back_button.setLayoutParams(lo_params1);

        TextView register_desc = (TextView)findViewById(R.id.register_desc);
        LinearLayout.LayoutParams lo_params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lo_params2.topMargin = ((height * 72) / 800 / 4);
        register_desc.setLayoutParams(lo_params2);
        tp = register_desc.getPaint();
        tp.setFakeBoldText(true);
        
        // Decoded only for its pixel height, which the tip views use below to centre themselves in
        // a 58-unit row.
        Bitmap tipBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tip);
        LinearLayout me1 = (LinearLayout)findViewById(R.id.linear_center);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.width = ((width * 448) / 480);
        // Room for six rows of 58 units plus 30 units of padding, 378 in all; on a 1280-tall
        // screen that is 1280*378/800 = 604 px.
        params.height = ((height * (58 * 6 + 30)) / 800);
        params.leftMargin = ((width * 16) / 480);
        params.rightMargin = ((width * 16) / 480);
        params.topMargin = ((height * 26) / 800);
        me1.setLayoutParams(params);
        
        // First row: 448 units wide and 58 tall, the row height the tip-centring formula below
        // assumes.
        LinearLayout linear_sys11 = (LinearLayout)findViewById(R.id.linear_sys3);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params1.width = ((width * 448) / 480);
        params1.height = ((height * 58) / 800);
        linear_sys11.setLayoutParams(params1);
        // The listener body is empty, so a tap on this row has no effect.
        linear_sys11.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            }
        });
        
        TextView image_sys11 = (TextView)findViewById(R.id.image_salarm2);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Same label width formula as every other row, so all five labels line up.
        params2.width = ((width * textSize * 10) / 480 / textAll);
        params2.leftMargin = ((width * 20) / 480);
        params2.topMargin = ((height * 12) / 800);
        image_sys11.setLayoutParams(params2);
        image_sys11.setText("  1.护车卫士电摩安防版-安防版");
        image_sys11.setLayoutParams(params2);

        TextView systip11 = (TextView)findViewById(R.id.salarmtip2);
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Centres the tip vertically: scale the spare row height, halve it, then subtract half the
        // bitmap height. With a 20 px bitmap on an 800-tall screen, (38*800/800)/2 - 10 = 9; a 40
        // px bitmap gives 9 - 20 = -11, a negative margin.
        params3.topMargin = (((58 - tipBitmap.getHeight()) * height / 800) / 2 - tipBitmap.getHeight()/2);
        systip11.setLayoutParams(params3);
        
        // Second row, built exactly like the first: row size, empty click listener, label, then
        // centred tip.
        LinearLayout linear_sys4 = (LinearLayout)findViewById(R.id.linear_sys4);
        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params4.width = ((width * 448) / 480);
        params4.height = ((height * 58) / 800);
        linear_sys4.setLayoutParams(params4);
        linear_sys4.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            }
        });

        TextView image_sys3 = (TextView)findViewById(R.id.image_salarm3);
        LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params5.width = ((width * textSize * 10) / 480 / textAll);
        params5.leftMargin = ((width * 20) / 480);
        params5.topMargin = ((height * 12) / 800);
        image_sys3.setLayoutParams(params5);
        image_sys3.setText("  2.车卫士GPS-北京华创");
        image_sys3.setLayoutParams(params5);

        TextView systip3 = (TextView)findViewById(R.id.salarmtip3);
        LinearLayout.LayoutParams params6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params6.topMargin = (((58 - tipBitmap.getHeight()) * height / 800) / 2 - tipBitmap.getHeight()/2);
        systip3.setLayoutParams(params6);
        
        // Third row, same construction as the first.
        LinearLayout linear_sys6 = (LinearLayout)findViewById(R.id.linear_sys6);
        LinearLayout.LayoutParams params7 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params7.width = ((width * 448) / 480);
        params7.height = ((height * 58) / 800);
        linear_sys6.setLayoutParams(params7);
        linear_sys6.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            }
        });
        TextView image_sys6 = (TextView)findViewById(R.id.image_salarm6);
        LinearLayout.LayoutParams params8 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params8.width = ((width * textSize * 10) / 480 / textAll);
        params8.leftMargin = ((width * 20) / 480);
        params8.topMargin = ((height * 12) / 800);
        image_sys6.setLayoutParams(params8);
        image_sys6.setText("  3.护车卫士汽车版-湖北众景");
        image_sys6.setLayoutParams(params8);

        TextView systip6 = (TextView)findViewById(R.id.salarmtip6);
        LinearLayout.LayoutParams params9 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params9.topMargin = (((58 - tipBitmap.getHeight()) * height / 800) / 2 - tipBitmap.getHeight()/2);
        systip6.setLayoutParams(params9);
  //*************行车无忧******************************//
        LinearLayout linear_sys8 = (LinearLayout)findViewById(R.id.linear_sys8);
        LinearLayout.LayoutParams params10 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params10.width = ((width * 448) / 480);
        params10.height = ((height * 58) / 800);
        linear_sys8.setLayoutParams(params10);
        linear_sys8.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            }
        });
        TextView image_sys8 = (TextView)findViewById(R.id.image_salarm8);
        LinearLayout.LayoutParams params11 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params11.width = ((width * textSize * 10) / 480 / textAll);
        params11.leftMargin = ((width * 20) / 480);
        params11.topMargin = ((height * 12) / 800);
        image_sys8.setLayoutParams(params11);
        image_sys8.setText("  4.行车无忧-艾伯资讯");
        image_sys8.setLayoutParams(params11);

        TextView systip8 = (TextView)findViewById(R.id.salarmtip8);
        LinearLayout.LayoutParams params12 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params12.topMargin = (((58 - tipBitmap.getHeight()) * height / 800) / 2 - tipBitmap.getHeight()/2);
        systip8.setLayoutParams(params12);

        // Fifth row, same construction as the first.
        LinearLayout linear_sys91 = (LinearLayout)findViewById(R.id.linear_sys91);
        LinearLayout.LayoutParams params13 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params13.width = ((width * 448) / 480);
        params13.height = ((height * 58) / 800);
        linear_sys91.setLayoutParams(params13);
        linear_sys91.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            }
        });
        TextView image_sys91 = (TextView)findViewById(R.id.image_salarm91);
        LinearLayout.LayoutParams params14 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params14.width = ((width * textSize * 10) / 480 / textAll);
        params14.leftMargin = ((width * 20) / 480);
        params14.topMargin = ((height * 12) / 800);
        image_sys91.setLayoutParams(params14);
        image_sys91.setText("  5.GOL02-元征科技");
        image_sys91.setLayoutParams(params14);

        TextView systip91 = (TextView)findViewById(R.id.salarmtip91);
        LinearLayout.LayoutParams params15 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params15.topMargin = (((58 - tipBitmap.getHeight()) * height / 800) / 2 - tipBitmap.getHeight()/2);
        systip91.setLayoutParams(params15);
      	 
        // Matches the centre container's width and side margins and sits 26 units below it, one
        // row tall.
        LinearLayout linear_sys22 = (LinearLayout)findViewById(R.id.linear_sys22);
        LinearLayout.LayoutParams params16 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params16.width = ((width * 448) / 480);
        params16.height = ((height * 58) / 800);
        params16.leftMargin = ((width * 16) / 480);
        params16.rightMargin = ((width * 16) / 480);
        params16.topMargin = ((height * 26) / 800);
        linear_sys22.setLayoutParams(params16);
      
        Button testbutton = (Button) findViewById(R.id.testcar);
        testbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The login request runs on a new thread each tap; failures reach the UI only
				// through uiHandler posts.
				new Thread(new Runnable() {
				public void run() {
				URLUtill urlUtil = new URLUtill();
				// The first argument is passed as null; a null result is treated as "user does not
				// exist".
				String jsonStr = urlUtil.userLogin(null, login_name, pwd);
				if (jsonStr == null) {
					uiHandler.post(noUserUI);
				}else {
					try {
						// The response is parsed again for each key; a missing "sign" or "owner"
						// throws before "b" is checked, so the user sees no message.
						sign = new JSONObject(jsonStr).getString("sign");
						String owner = new JSONObject(jsonStr).getString("owner");
						// "b" equal to "0", ignoring case, counts as a successful login; any other
						// value shows the login-failed toast.
						if (new JSONObject(jsonStr).getString("b").equalsIgnoreCase("0")) {
							Intent intent = new Intent();
			        		intent.putExtra("jsonStr", jsonStr);
			        		// "v1" holds a JSON object encoded as a string, so it is parsed a
			        		// second time to read the device number "mdn".
			        		JSONObject json = new JSONObject(new JSONObject(jsonStr).getString("v1"));
			            	String startmdn = json.getString("mdn");
			        		
						    intent.putExtra("mdn", startmdn);// 设备号
			            	intent.putExtra("sign", sign);
			            	intent.putExtra("owner", owner);
			            	intent.putExtra("pwd",pwd);
			            	intent.putExtra("loginname", login_name);
			            	// Alongside the credentials, the receiving activity gets the fixed
			            	// value "login" under "flag".
			            	intent.putExtra("flag", "login");
			            	
			            	intent.setClass(ProductActivity.this, MainTabActivity.class);
			        		startActivity(intent);
						}else {
							//若登录失败则错误提示信息
							uiHandler.post(loginFailUI);
						}
						
					} catch (JSONException e) {
						// A malformed response is only printed; no toast is posted.
						e.printStackTrace();
					}
					
				}
				}
				}).start();
			}
		});
       
    }
    /**
     * Uses the application context so the toast does not depend on this activity's window.
     */
    Runnable noUserUI = new Runnable() {
        public void run() {
        	Toast.makeText(getApplicationContext(), "用户名不存在", Toast.LENGTH_SHORT).show();
         }
    };
    Runnable loginFailUI = new Runnable() {
        public void run() {
        	Toast.makeText(getApplicationContext(), "登录失败", Toast.LENGTH_SHORT).show();
         }
    };
}
