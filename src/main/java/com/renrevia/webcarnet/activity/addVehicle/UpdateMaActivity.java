/*
 * Renames a vehicle. The edit field is prefilled with the `carname` extra. Save rejects an empty
 * name and otherwise sends `updateCar(Constants.sign, mdn, name)` on a worker thread. The shared
 * `handler` then posts a success, failure or network-error toast back to the UI thread, and the
 * screen closes only when the server returns `b` equal to "0".
 */
package com.renrevia.webcarnet.activity.addVehicle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.renrevia.webcarnet.contants.Constants;
import com.renrevia.webcarnet.util.URLUtill;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateMaActivity extends Activity {
	
	private int width;
	private int height;
	private EditText edit_login;
	private EditText edit_login1;
	private DisplayMetrics metrics;
	private TextView register_desc;
	private Button selectYZM;
	private String authcode;
	private String mdn;
	private String sign;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update);
		
		//----标题栏 点击事件----
		View back=findViewById(R.btn.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UpdateMaActivity.this.finish();
			}
		});
		
		Intent intent = this.getIntent();
		String carname=intent.getStringExtra("carname");
		mdn=intent.getStringExtra("mdn");
		sign=intent.getStringExtra("sign");
		

		edit_login = (EditText) findViewById(R.id.edit_login);
		edit_login.setText(carname);
		
		LinearLayout save=(LinearLayout)findViewById(R.btn.save);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String edit_login_str=edit_login.getText().toString();
				// Only an empty string is rejected; a name of only spaces is sent as is.
				if(edit_login_str==null||edit_login_str.equals("")){
					Toast.makeText(getApplicationContext(), "名称不能为空",
							Toast.LENGTH_SHORT).show();
				}else{
					new Thread(new Runnable(){
						@Override
						public void run() {
							URLUtill util=new URLUtill();
							// Reads the field again on the worker thread, so the name sent is the
							// field's content when the thread runs, not at the moment of the
							// click.
							String jsonStr=util.updateCar(Constants.sign, mdn, edit_login.getText().toString());
							if(jsonStr!=null){
								String b;
								try {
									b = new JSONObject(jsonStr).getString("b");
									if(b.equals("0")){
										handler.post(showUpdatedToast);
										// The toast uses the application context, so it still
										// appears after this activity has finished.
										UpdateMaActivity.this.finish();
									}else{
										// A `JSONException` from a reply without `b` is only
										// printed, so no toast is shown.
										handler.post(showUpdateFailedToast);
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
			}
		});
	}

	/**
	 * Although declared after `onCreate`, these fields are initialized at construction, before
	 * `onCreate` runs, so the click handler can use them.
	 */
	Handler handler=new Handler();
	Runnable showNetworkErrorToast=new Runnable() {
		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), "网络异常",
					Toast.LENGTH_SHORT).show();
		}
	};
	Runnable showUpdatedToast=new Runnable() {
		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), "修改成功",
					Toast.LENGTH_SHORT).show();
		}
	};
	Runnable showUpdateFailedToast=new Runnable() {
		@Override
		public void run() {
			Toast.makeText(getApplicationContext(), "修改失败",
					Toast.LENGTH_SHORT).show();
		}
	};
	
	
	
	// 设置输入框的值
	private void setEditText(EditText ediText, String text) {
		// A cursor index of -1, or one at the end of the text, appends; any other index inserts at
		// that position.
		int index = ediText.getSelectionStart();
		Editable editable = ediText.getEditableText();
		if (index < 0 || index >= editable.length()) {
			editable.append(text);
		} else {
			editable.insert(index, text);
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		UpdateMaActivity.this.finish();
		super.onDestroy();
	}
}
