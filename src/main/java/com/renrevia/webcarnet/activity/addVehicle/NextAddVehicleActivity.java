/*
 * Collects a terminal identifier (and optionally an 8-character second value) for the vehicle
 * number `mdn` passed in the intent, and submits it to the server. The `tid` extra decides which
 * input fields appear. The request runs on a worker thread through `URLUtill`, and results come
 * back to the UI thread as toasts through `handler`. On success the new car is written into the
 * shared `Constants` state and `MainTabActivity` is started with the session values, replacing
 * this screen.
 */
package com.renrevia.webcarnet.activity.addVehicle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.activity.MainTabActivity;
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.entity.Car;
import com.renrevia.webcarnet.util.URLUtill;

import org.json.JSONException;
import org.json.JSONObject;

public class NextAddVehicleActivity extends Activity {

	/**
	 * Created during construction on the main thread, so runnables posted here from the worker
	 * thread run on the UI thread.
	 */
	private Handler handler=new Handler();
	private LinearLayout yedit;
	private EditText edit;
	private EditText edit1;
	private String tid;
	private String mdn;
	private String value;
	private String editStr;
	private String editStr1;
	private Button submitButton;
	/**
	 * Written by the worker thread from the server reply just before `showDescToast` is posted,
	 * which then displays it.
	 */
	private String desc;
	Runnable showDescToast=new Runnable(){
		@Override
		public void run() {
			Toast.makeText(NextAddVehicleActivity.this, desc, Toast.LENGTH_SHORT)
			.show();
		}
	};
	Runnable showNetworkErrorToast=new Runnable(){
		@Override
		public void run() {
			Toast.makeText(NextAddVehicleActivity.this, "网络异常", Toast.LENGTH_SHORT)
			.show();
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nextadd_vehicle);
		Intent intent=this.getIntent();
		tid=intent.getStringExtra("tid");
		mdn=intent.getStringExtra("mdn");
		String adesc=intent.getStringExtra("desc");
		edit=(EditText)findViewById(R.id.edit);

		yedit = (LinearLayout) findViewById(R.linear.yedit);
		edit1=(EditText)findViewById(R.id.edit1);
		// A `tid` of "0" shows the second input and clears it, "1" hides it and leaves the first
		// input empty, and any other value hides it and prefills the first input with `tid`
		// itself.
		if (tid.equals("0")) {
			yedit.setVisibility(View.VISIBLE);
			edit1.setText("");
		}else if (tid.equals("1")) {
			yedit.setVisibility(View.GONE);
		}else {
			yedit.setVisibility(View.GONE);
			edit.setText(tid);
		}
		

		final TextView txt=(TextView)findViewById(R.id.loginTxt);//标题

		txt.setText(adesc);

		submitButton = (Button) findViewById(R.id.Button_test);
		submitButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				editStr = edit.getText().toString();
				editStr1 = edit1.getText().toString();
				// The first input must be 1 to 11 characters: "12345678901" passes, while an empty
				// field or a 12-character entry only shows the format toast.
				if (editStr==null||editStr.equals("")||editStr.length()>11) {
					Toast.makeText(getApplicationContext(), "输入格式不符要求",
							Toast.LENGTH_SHORT).show();
				}else {
					new Thread(new Runnable(){
						@Override
						public void run() {
							URLUtill util=new URLUtill();
							String json=null;
							// The second value is sent only when it is exactly 8 characters; with
							// any other length, such as 7, the request falls back to `addCarTid`
							// without it.
							if (editStr1==null||editStr1.equals("")||editStr1.length()!=8) {
								json=util.addCarTid(Constants.sign, mdn, editStr);
							}else {
								json=util.addCarTid1(Constants.sign, mdn, editStr, editStr1);
							}
							if (json!=null) {
								String b;
								try {
									// The reply must carry `b`, `desc`, `name` and `tname`; if any
									// is missing, the `JSONException` is only printed and no toast
									// appears.
									b = new JSONObject(json).getString("b");
									desc=new JSONObject(json).getString("desc");
									String name=new JSONObject(json).getString("name");
									String tname=new JSONObject(json).getString("tname");
									// A `b` of "0" means the car was added. The car list is
									// refreshed and logged, the global flags and current car are
									// set, and a `Car` built from the reply is appended to
									// `carsall1` before the tab screen opens.
									if (b.equals("0")) {
										String json1=util.carRefresh(Constants.sign);
										Log.i("web", "添加后的车辆：  "+json1);
										handler.post(showDescToast);
										Constants.pflag="next";
										Constants.fflag="next";
										Constants.mdn=mdn;
										Constants.name=name;
										Constants.tname=tname;
										Car car=new Car();
										car.setTname(tname);
										car.setVname(name);
										car.setVnum(mdn);
										Constants.carsall1.add(car);
										Intent intent=new Intent();
										intent.putExtra("jsonStr", Constants.jsonStr);
										intent.putExtra("mdn", mdn);
										intent.putExtra("sign", Constants.sign);
										intent.putExtra("pwd", Constants.pwd);
										intent.putExtra("loginname", Constants.loginname);
										intent.putExtra("flag", "login");
										intent.putExtra("owner", Constants.owner);
										intent.setClass(NextAddVehicleActivity.this, MainTabActivity.class);
										startActivity(intent);
										NextAddVehicleActivity.this.finish();
									}else {
										handler.post(showDescToast);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}else {
								handler.post(showNetworkErrorToast);
							}
						}
					}).start();
				}
			}
		});
		// Closes the screen without sending anything.
		View back=findViewById(R.btn.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				NextAddVehicleActivity.this.finish();
			}
		});
	}

}
