/*
 * Hosts SheBeiActivity inside this ActivityGroup's layout and forwards the group's own Intent
 * extras to it. It also publishes the running group through a static field that other classes can
 * reach.
 */
package com.renrevia.webcarnet.activity;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.example.webcarnet.R;

/**
 * 设备页的外壳：内嵌 SheBeiActivity，“返回地图”在本组中打开地图
 */
public class CarGroupActivity extends ActivityGroup {
	/**
	 * Overwritten on every onCreate and never cleared here, so it refers to the most recently
	 * created group.
	 */
	public static CarGroupActivity group;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		group = this;
		setContentView(R.layout.cargroup);
		Intent intent = new Intent(this, SheBeiActivity.class);
		intent.putExtras(getIntent());
		LinearLayout container = (LinearLayout) findViewById(R.id.myactivitygroup);
		// Adds the embedded activity's decor view to the container; "SheBeiActivity" is its id in
		// the local activity manager.
		container.addView(getLocalActivityManager().startActivity("SheBeiActivity", intent).getDecorView());
	}
}
