/*
 * Shows a device's web page and lets the user send an order for that device. The buy button works
 * in two states: it either reveals the input form or validates and submits it. Submission runs on
 * a background thread that calls URLUtill.doSubscribe with the sign and device type taken from the
 * starting intent. The outcome comes back through showToast, which moves to the UI thread to hide
 * the progress dialog and pass the message to the handler. onCreate relies on the intent carrying
 * extras with a parcelable "device" and a "sign".
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.entity.Device;
import com.renrevia.webcarnet.handler.MessageHandler;
import com.renrevia.webcarnet.util.URLUtill;
import com.fennoza.android.framework.utils.StringUtils;

import org.json.JSONObject;

/**
 * 查看详情
 */
public class DetailMoreDeviceActivity1 extends Activity{
	private Button buy;
	private EditText name,tel,bz;
	private View inputContainer;
	private Device device;
	private String sign,loginname;
	private MessageHandler handler;
	private ProgressDialog waitDialog;
	private WebView webView;
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detailmoredevice2);
		handler=new MessageHandler(this);
		findViewById(R.btn.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				finish();
			}
		});
		waitDialog=new ProgressDialog(this);
		waitDialog.setTitle(R.string.Dialog_Title);
		waitDialog.setMessage("正在提交您的订购请求，请稍候...");
		Intent intent=this.getIntent();
        Bundle bundle=intent.getExtras();
        device=bundle.getParcelable("device");
        sign=bundle.getString("sign");
        loginname=intent.getStringExtra("loginname");
        
        buy=(Button)findViewById(R.btn.buy);
        name=(EditText)findViewById(R.txt.name);
        tel=(EditText)findViewById(R.txt.tel);
		// The phone field is filled from loginname below and cannot take focus, so tapping it does
		// not let the user edit it.
		tel.setFocusable(false);
		
        bz=(EditText)findViewById(R.txt.bz);
        inputContainer=findViewById(R.id.inputContainer);
        
        tel.setText(loginname);
        webView = (WebView) findViewById(R.id.webView);
    	webView.getSettings().setJavaScriptEnabled(true);
    	// Returning false makes the WebView load every link itself instead of handing it to
    	// another app.
    	webView.setWebViewClient(new WebViewClient(){
    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	        return false;
    	    }
    	});
    	webView.loadUrl(device.getUrl());
    	Log.i("web", "得到的URL地址：   "+device.getUrl());
    	
        buy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the form is hidden, a tap only reveals it and relabels the button. When the
				// form is visible, the tap validates and submits.
				if(inputContainer.getVisibility()==View.VISIBLE){
					final String nameStr=name.getText().toString();
					final String telStr=tel.getText().toString();
					final String bzStr=bz.getText().toString();
					// Fields are checked in the order name, phone, note. Only the first blank one
					// is reported, and in that case nothing is sent and the form stays open.
					if(StringUtils.isNullOrBlank(nameStr)){
						handler.showMessage("请输入您的姓名");
					}
					else if(StringUtils.isNullOrBlank(telStr)){
						handler.showMessage("请输入您的联系电话");
					}else if(StringUtils.isNullOrBlank(bzStr)){
						handler.showMessage("请输入您的备注说明");
					}else{
						inputContainer.setVisibility(View.GONE);
						buy.setText("我要订购");
						waitDialog.show();
						
						// An anonymous Thread subclass carries the field values into run through
						// startThread. It is marked daemon, so it does not keep the process alive.
						new Thread(){
							private String name,tel,bz;
							public void startThread(String name,String tel,String bz){
								this.name=name;
								this.tel=tel;
								this.bz=bz;
								this.setDaemon(true);
								this.start();
							}
							public void run() {
								URLUtill urlUtil=new URLUtill();
								try{
									String result=urlUtil.doSubscribe(sign, device.getType(), tel, name, bz);
									if(!StringUtils.isNullOrBlank(result)){
										JSONObject json=new JSONObject(result);
										String b=json.getString("b");
										// Only a reply whose field b is "0", in any case, counts
										// as success. Any other value, a blank reply, or an
										// exception from the call or the JSON parsing shows the
										// busy message.
										if(b.equalsIgnoreCase("0")){
											showToast("恭喜，您的订购请求已提交，我们会在3个工作日你与您取得联系，谢谢");
										}else{
											showToast("抱歉，服务器忙，请稍候再试");
										}	
									}else{
										showToast("抱歉，服务器忙，请稍候再试");
									}
								}catch(Exception e){
									showToast("抱歉，服务器忙，请稍候再试");
								}
							}
						}.startThread(nameStr, telStr, bzStr);
					}
				}else{
					inputContainer.setVisibility(View.VISIBLE);
					buy.setText("确定");
				}
			}
		});
	}
	
	/**
	 * This is called from the worker thread. The dialog and the handler are reached through
	 * runOnUiThread, so both steps run on the UI thread.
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

	@Override
	public void onBackPressed() {
		// Back first collapses an open order form and restores the button label. The activity is
		// left only on the next press.
		if(inputContainer.getVisibility()==View.VISIBLE){
			inputContainer.setVisibility(View.GONE);
			buy.setText("我要订购");
		}else{
			super.onBackPressed();
		}
	}
}
