/*
 * Shows a static information layout and finishes when its back button is pressed, which returns to
 * whatever screen started it.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.example.webcarnet.R;

/**
 * 关于信息界面.
 * 
 */
public class CopyRightActivity1 extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_copyright1);
		
		findViewById(R.btn.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
