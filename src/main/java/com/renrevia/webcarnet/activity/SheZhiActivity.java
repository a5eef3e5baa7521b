/*
 * Settings screen with a saved notification toggle, the app version label, about pages, an update
 * check, a support-line dial and a switch to the demo. The toggle state is kept in Shared under
 * "notifyflag" and written back on every click. The update check compares the version numbers held
 * in CarNetTool. When the server's number is higher, it starts UpdateService with the APK URL, id
 * 1 and a name taken from the URL's file name. When this activity is destroyed, onDestroy stops
 * the LocalCarServer service.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.activity.demo.MainDemoActivity;
import com.renrevia.webcarnet.broad.LocalCarServer;
import com.renrevia.webcarnet.broad.UpdateService;
import com.renrevia.webcarnet.util.CarNetTool;
import com.fennoza.android.framework.store.share.Shared;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SheZhiActivity extends Activity {
	private String sign;
	private String pwd;
	private String login_name;
	private String mdn;
	private String flag;
	private String owner;
	private String jsonStr;
	
	private ToggleButton setNotifyButton;
	
	private Handler handler = new Handler() ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shezhi);
		
		Intent intent = getIntent();
		sign= intent.getStringExtra("sign");
		pwd = intent.getStringExtra("pwd");
		login_name = intent.getStringExtra("loginname");
		mdn = intent.getStringExtra("mdn");
		flag = intent.getStringExtra("flag");
		owner = intent.getStringExtra("owner");
		jsonStr = intent.getStringExtra("jsonStr");
		
		setNotifyButton=(ToggleButton)findViewById(R.id.notifyflag);
		boolean notifyflag=Shared.getBooleanTrue(this, "notifyflag");
		setNotifyButton.setChecked(notifyflag);
		setNotifyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				// Saves the state after the tap has already flipped it, so the stored value
				// matches what the user sees.
				Shared.put(SheZhiActivity.this, "notifyflag",setNotifyButton.isChecked());
			}
		});
		
		findViewById(R.btn.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SheZhiActivity.this.finish();
			}
		});
		
		TextView version=(TextView)findViewById(R.id.ban);
		version.setText("车联网   版本号V-"+CarNetTool.localVersionName);
		
		findViewById(R.btn.about).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SheZhiActivity.this,CopyRightActivity1.class);
				startActivity(intent);
			}
		});
		
		findViewById(R.btn.about1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SheZhiActivity.this,CopyRightActivity1.class);
				startActivity(intent);
			}
		});
		
		findViewById(R.btn.version).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An update is offered only when the server version is strictly greater; equal
				// versions show the no-update toast.
				if(CarNetTool.localVersion < CarNetTool.servervesion){
					Intent apkintent = new Intent(SheZhiActivity.this,UpdateService.class);
					apkintent.putExtra("url", CarNetTool.serverHost + "/ddc/WebCarNet.apk");
					apkintent.putExtra("id", 1);
					// For a URL ending in "/ddc/WebCarNet.apk" this gives "WebCarNet".
					String name = getProjectName(CarNetTool.serverHost + "/ddc/WebCarNet.apk");
					apkintent.putExtra("name",name);
					startService(apkintent);	
				}else{
					Toast.makeText(getApplicationContext(), "APP暂无更新", Toast.LENGTH_SHORT).show();
				}		
			}
		});
		
		findViewById(R.btn.tel).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {					
					dial("4000000000");				
			}
		});
		
		findViewById(R.btn.demo).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(SheZhiActivity.this,MainDemoActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("sign", sign);
				bundle.putString("mdn", mdn);
				bundle.putString("jsonStr", jsonStr);
				bundle.putString("loginname", login_name);
				bundle.putString("pwd", pwd);
				// flag and owner are added as separate extras and the rest travel in the bundle;
				// putExtras merges both into the same intent extras.
				intent.putExtra("flag", "login");
				intent.putExtra("owner", owner);
				intent.putExtras(bundle);
				// CLEAR_TOP removes any activities above an existing MainDemoActivity in the task,
				// and finish() closes this screen in either case.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);		
				startActivity(intent);	
				finish();
			}
		});

	}   
	   
	/**
	 * Takes the last "/" segment and cuts it at ".apk". That segment must contain ".apk", because
	 * otherwise indexOf returns -1 and substring(0, -1) throws.
	 */
	private String getProjectName(String url){
		 String[] split = url.split("/");
		 String temp = split[split.length - 1];
		 return temp.substring(0, temp.indexOf(".apk"));
	}
	
	/**
	 * Gets the hidden getITelephony accessor of TelephonyManager by reflection, calls it on the
	 * system service, and passes num to the returned object's dial method.
	 */
	private void dial(String num) {
		Class<TelephonyManager> c = TelephonyManager.class;
		Method getITelephonyMethod = null;
		try {
			getITelephonyMethod = c.getDeclaredMethod("getITelephony",(Class[]) null);
			getITelephonyMethod.setAccessible(true);
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		}
		// If the accessor cannot be found, dialing is skipped without notice; reflection errors
		// below are only printed.
		if (getITelephonyMethod == null)
			return;

		try {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			Object iTelephony = null;
			iTelephony = getITelephonyMethod.invoke(telephonyManager,(Object[]) null);

			Method dial = iTelephony.getClass() .getDeclaredMethod("dial", String.class);
			dial.invoke(iTelephony, num);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}  
	
	@Override    
    protected void onDestroy() {    
        // Stops LocalCarServer every time this activity is destroyed, including after the back
        // button and the demo switch.
        super.onDestroy();    
        Intent intent = new Intent();
  		intent.setClass(this, LocalCarServer.class);	
  		stopService(intent);
    }
	
}
