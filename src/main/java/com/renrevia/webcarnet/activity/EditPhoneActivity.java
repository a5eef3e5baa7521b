/*
 * Shares a location with phone numbers the user types in. The coordinates and session sign come
 * from the intent, and an owner of 'pub' replaces the coordinates with fixed ones. The send button
 * shows a progress dialog and passes the input text to doShare on a worker thread. Each outcome
 * then goes through showToast, which hides the dialog and shows a message.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.handler.MessageHandler;
import com.renrevia.webcarnet.util.URLUtill;
import com.fennoza.android.framework.utils.StringUtils;

import org.json.JSONObject;

public class EditPhoneActivity extends Activity{

	private EditText edittext;
	private Button sharesub;
	private double lat;
	private double lon;
	private String sign;
	private String owner;
	private MessageHandler handler;
	
	private ProgressDialog waitDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editphone);
		Intent intent = getIntent();
		lat = intent.getDoubleExtra("lat", 0);
		lon = intent.getDoubleExtra("lon", 0);
		sign = intent.getStringExtra("sign");
		owner = intent.getStringExtra("owner");
		Log.i("web", "share得到的经纬度:" + lat+"  "+lon);
		if(!StringUtils.isNullOrBlank(owner) && owner.equals("pub")){
			lat = 30.800374984741210D;
	    	lon = 111.968132019042970D;
		}
		edittext = (EditText)findViewById(R.id.edittext);
		sharesub = (Button)findViewById(R.btn.sharesub);
		sharesub.setOnClickListener(new ShareListener());
		waitDialog = new ProgressDialog(this);
		waitDialog.setTitle(R.string.Dialog_Title);
		waitDialog.setMessage("正在发送您的分享信息，请稍候...");
		handler = new MessageHandler(this);
	}

	private class ShareListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			waitDialog.show();
			new Thread(){
				@Override
				public void run(){
					URLUtill urlUtill = new URLUtill();
					try {
						String phones = edittext.getText().toString();
						// The coordinates become strings by concatenation, the fourth argument is
						// empty, and the phone text is sent as typed.
						String json = urlUtill.doShare(sign, lat+"", lon+"", "", phones);
						if(!StringUtils.isNullOrBlank(json)){
							JSONObject js = new JSONObject(json);
							String b = js.getString("b");
							Log.i("web", "json -> " + json);
							// A 'b' of '0' means success. Any other value is reported as a wrong
							// number, a blank response as a timeout, and any exception as a busy
							// server.
							if(b.equalsIgnoreCase("0")){
								showToast("恭喜，您的位置已经分享给了您的好友");
							}else{
								showToast("抱歉，您输入的号码有误");
							}
						}else{
							showToast("网络连接超时！");
						}
					} catch (Exception e) {						
						showToast("抱歉，服务器忙，请稍候再试");
					}
				}
			}.start();
		}
	}
	
	/**
	 * All four outcomes end here, so the dialog is hidden before each message appears.
	 */
	private void showToast(final String str){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				waitDialog.hide();
				handler.showMessage(str);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		waitDialog.dismiss();
	}
}
