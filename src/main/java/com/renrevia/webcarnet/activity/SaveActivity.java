/*
 * A screen for the save layout that reads "sign", "login_name" and "pwd" from the launching
 * Intent. Its back button finishes it. The chpwd button opens UserActivity, passing on only sign.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.example.webcarnet.R;

public class SaveActivity extends Activity implements View.OnClickListener
{
	private TextView shareCount;
	
	private String sign,login_name,pwd;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.save);
	    Intent intent = getIntent();
	    sign = intent.getStringExtra("sign");
	    login_name = intent.getStringExtra("login_name");
	    pwd = intent.getStringExtra("pwd");
	    findViewById(R.btn.back).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				finish();
			}});
	    // The activity itself handles chpwd clicks through onClick below, unlike the back button's
	    // inline listener.
	    findViewById(R.btn.chpwd).setOnClickListener(this);
	}
	

	@Override
	public void onClick(View v)
	{
		// Only chpwd is handled; clicks from any other view do nothing.
		switch(v.getId())
		{
			 case R.btn.chpwd:
		  	 {
		  	 Intent intent = new Intent();
			 intent.putExtra("sign", sign);
			 intent.setClass(SaveActivity.this, UserActivity.class);
			 startActivity(intent);
			 break;
		  	 }
		  		
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
