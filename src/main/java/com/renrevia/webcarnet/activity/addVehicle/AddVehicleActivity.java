/*
 * Binds a device to the logged-in account. The user picks a device type from a spinner and enters
 * an 11-digit SIM number, and a button press shows a progress dialog and starts a worker thread.
 * Types with one particular prefix go through URLUtill.addVehicle. On success that path either
 * opens an installed companion app through a custom URL carrying the login name and processed
 * password, or starts the installer for its cached APK. Every other type goes through
 * URLUtill.addVihicle1 and, on success, moves to NextAddVehicleActivity with the returned tid.
 * Leaving by the back button or key rebuilds the session extras from Constants and returns to the
 * main screen.
 */
package com.renrevia.webcarnet.activity.addVehicle;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.activity.MainTabActivity;
import com.renrevia.webcarnet.activity.demo.MainDemoActivity;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.tool.Md5Tool;
import com.renrevia.webcarnet.util.URLUtill;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AddVehicleActivity extends Activity {
	private Spinner  typeSpinner=null;
	private TextView msg = null;
	private EditText edit;
	/**
	 * SIM number read from the field on each click; the worker thread reads this field, so a later
	 * click replaces it.
	 */
	private String editStr;
	/**
	 * Text of the chosen spinner item. It starts as a fixed default until onItemSelected
	 * overwrites it, and the prefix test on it picks which request is sent.
	 */
	private String selectedType;
	private String url;
	private Handler handler = new Handler();
	private ProgressDialog mypDialog;
	/**
	 * The "desc" text from the latest reply, written by the worker thread and shown by
	 * showResultToast.
	 */
	private String result;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_vehicle);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		
		this.typeSpinner  = (Spinner) super.findViewById(R.id.city);
		typeSpinner.setOnItemSelectedListener(new OnItemSelectedListenerImpl());
		edit = (EditText) this.findViewById(R.id.edit);
		// The dialog is shown when a request begins and is dismissed by the toast Runnables or by
		// the input check.
		this.mypDialog = new ProgressDialog(AddVehicleActivity.this);    
		// 设置进度条风格，风格为圆形，旋转的  
		mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);   
		// 设置ProgressDialog 标题  
		mypDialog.setTitle("提示");    
		// 设置ProgressDialog 提示信息  
		mypDialog.setMessage("设备验证中");    
		// 设置ProgressDialog 的进度条是否不明确  
		mypDialog.setIndeterminate(false);    
		// 设置ProgressDialog 是否可以按退回按键取消  
		mypDialog.setCancelable(true);	 
		selectedType = "电摩安防版设备";
		findViewById(R.id.Button_test).setOnClickListener(new ButtonListener());
		//退出
		findViewById(R.btn.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The session values kept in Constants are copied into extras. An owner of "pub"
				// chooses MainDemoActivity instead of MainTabActivity; onKeyDown repeats these
				// same steps for the hardware back key.
				Intent intent = new Intent();
			    intent.putExtra("jsonStr", Constants.jsonStr);
			    intent.putExtra("mdn", Constants.startmdn);
			    intent.putExtra("sign", Constants.sign);
			    intent.putExtra("pwd", Constants.pwd);
			    intent.putExtra("loginname", Constants.loginname);
			    intent.putExtra("flag", "login");
			    intent.putExtra("owner",Constants.owner);
				if(Constants.owner.equals("pub")){
					intent.setClass(AddVehicleActivity.this, MainDemoActivity.class);
				}else{
					intent.setClass(AddVehicleActivity.this, MainTabActivity.class);
				}
				startActivity(intent);
				finish();
			}
		});
	}
	private class ButtonListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// The dialog is shown before validation, so the invalid-input branch below has to
			// dismiss it itself.
			mypDialog.show();
			editStr = edit.getText().toString();
			// Only exactly 11 characters pass. For example, a 10-digit entry shows the format
			// toast and sends no request.
			if(editStr!=null&&!editStr.equals("")&&editStr.length()==11){
				if(selectedType.startsWith("汽车360")){
					new Thread(new Runnable(){

						@Override
						public void run() {
							URLUtill util = new URLUtill();
							String resultStr = util.addVehicle(Constants.sign, editStr);
							if(resultStr!=null){
								try {
									// "desc" is shown before "b" is checked, so the user sees the
									// server message whatever the code is.
									result = new JSONObject(resultStr).getString("desc");
									handler.post(showResultToast);
									int b = new JSONObject(resultStr).getInt("b");
									// The nested prefix test runs only when b is 0; any other code
									// ends after the toast.
									if(b==0)
									if(selectedType.startsWith("汽车360")){
										url = "http://www.vendor.example/clients/Vehicle360.apk";
										// The APK base name is the text between "/clients/" and
										// ".apk" in url. A url ending in "/clients/Foo.apk" gives
										// "Foo", and the cached file is then Constants.apppath +
										// "Foo_1.apk".
										String [] appname = url.split("/clients/")[1].split(".apk");
										//判断是否安装过应用
										File myCaptureFile = new File(Constants.apppath+appname[0]+"_1"+".apk"); 
											// When the cached APK file does not exist, nothing is
											// opened or installed.
											if(myCaptureFile.exists()){
												// If the app is installed, it is opened through its
												// URL scheme with the login name and the
												// Md5Tool.MD5Encrypt output of Constants.pwd, and
												// this screen closes.
												if (isInstallByread(Constants.apppath+appname[0], 1 )) {
													String pwd = Constants.pwd;
													pwd = Md5Tool.MD5Encrypt(pwd);
													String urlstr = "com.cpsdna.vehicle360://login?username="+Constants.loginname+"&password="+pwd+"&originator=HubeiMobileIOV";
													start(urlstr);
													AddVehicleActivity.this.finish();
												}else{
													// If the app is not installed, the package installer
													// is started on the cached APK.
													install(getApplicationContext(),Constants.apppath+appname[0]+"_1"+".apk");
												}
											}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}else{
								handler.post(showNetworkErrorToast);
							}
						}
						
					}).start();
				}else{
					new Thread(new Runnable() {
						@Override
						public void run() {
							URLUtill util = new URLUtill();
							String json = util.addVihicle1(Constants.sign, editStr);
							if(json!=null){
								try {
									// On this path "b" is read as a string, and any value starting
									// with "0" counts as success. The tid, the SIM number and
									// "desc" are passed on to the next step.
									String b = new JSONObject(json).getString("b");
									result = new JSONObject(json).getString("desc");
									if(b.startsWith("0")){
										String tid =  new JSONObject(json).getString("tid");
										Intent intent = new Intent();
										intent.putExtra("tid", tid);
										intent.putExtra("mdn", editStr);
										intent.putExtra("desc", result);
										intent.setClass(AddVehicleActivity.this, NextAddVehicleActivity.class);
										startActivity(intent);
										finish();
									}else{
										handler.post(showResultToast);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}else{
								handler.post(showNetworkErrorToast);
							}
						}
						
					}).start();
				}
			}else{
				mypDialog.dismiss();
				Toast.makeText(getApplicationContext(),"SIM卡号格式不符要求", Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * Dismisses the progress dialog before telling the user the request got no reply.
	 */
	Runnable showNetworkErrorToast =new Runnable(){

		@Override
		public void run() {
			mypDialog.dismiss();
			//更新界面 
	   	 Toast.makeText(getApplicationContext(), "网络异常，请检查", Toast.LENGTH_SHORT).show();
		}
		
	};
	Runnable showResultToast = new Runnable(){  
        @Override  
        public void run() {  
          //更新界面 
        	mypDialog.dismiss();
        	 Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
        }  
          
    };
	private class OnItemSelectedListenerImpl implements AdapterView.OnItemSelectedListener{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			 // The item's toString becomes selectedType, which the prefix test in ButtonListener
			 // reads.
			 selectedType = parent.getItemAtPosition(position).toString();
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}//do nothing
		
	}
	/**
	 * An ACTION_VIEW intent on the parsed URL lets the system resolve whichever app handles that
	 * scheme.
	 */
	private void start(String url){
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}
	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because the caller passes the application context, which
	 * cannot start an activity outside a new task. The package-archive MIME type routes the file
	 * to the installer.
	 */
	private void install(Context context,String path){
		File file = new File(path);
    	Intent intent = new Intent(Intent.ACTION_VIEW);  
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
        intent.setAction(android.content.Intent.ACTION_VIEW);  
        intent.setDataAndType(Uri.fromFile(file),  
                "application/vnd.android.package-archive");  
        context.startActivity(intent);
	}
	/**
	 * The archive inspected is always pathname + "_1.apk". The result is true only when that
	 * archive parses and the package manager returns a launch intent for its package name.
	 */
	private boolean isInstallByread(String pathname,int position ) { 
    	boolean flag = false;
    	PackageManager pm = this.getPackageManager();
    	PackageInfo info = pm.getPackageArchiveInfo(pathname+"_"+1+".apk", PackageManager.GET_ACTIVITIES); 
    	if(info!=null){
    		ApplicationInfo appInfo = info.applicationInfo;
            String packageName = appInfo.packageName;   	
            if(pm.getLaunchIntentForPackage(packageName)!=null){  
                   flag = true; 
            } 
    	}
        return flag;  
    }  
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	       // The back key takes the same path as the on-screen back button. Both branches return
	       // false.
	       if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	   Intent intent = new Intent();
			    intent.putExtra("jsonStr", Constants.jsonStr);
			    intent.putExtra("mdn", Constants.startmdn);
			    intent.putExtra("sign", Constants.sign);
			    intent.putExtra("pwd", Constants.pwd);
			    intent.putExtra("loginname", Constants.loginname);
			    intent.putExtra("flag", "login");
			    intent.putExtra("owner",Constants.owner);
				if(Constants.owner.equals("pub")){
					intent.setClass(AddVehicleActivity.this, MainDemoActivity.class);
				}else{
					intent.setClass(AddVehicleActivity.this, MainTabActivity.class);
				}
				startActivity(intent);
				finish();
	    	   return false; 
	       } 
	       return false; 
	 }
}
