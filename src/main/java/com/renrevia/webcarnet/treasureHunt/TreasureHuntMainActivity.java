/*
 * Acts as a menu: four buttons each open a different screen, and all clicks go through one onClick
 * handler.
 */
package com.renrevia.webcarnet.treasureHunt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.example.webcarnet.R;

/**
 * 寻宝首页：活动介绍、寻宝地图、我的金币、金币排行
 */
public class TreasureHuntMainActivity extends Activity implements OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_treasurehunt);
		// All four buttons share this activity as their listener, so onClick must switch on the
		// view id to pick a target.
		findViewById(R.btn.hunt_activity).setOnClickListener(this);
		findViewById(R.btn.hunt_traveling).setOnClickListener(this);
		findViewById(R.btn.hunt_money).setOnClickListener(this);
		findViewById(R.btn.hunt_prize).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.btn.hunt_activity:
			intent.setClass(this, HuntActivity.class);
			break;
		case R.btn.hunt_traveling:
			intent.setClass(this, HuntOrderActivity.class);
			break;
		case R.btn.hunt_money:
			intent.setClass(this, MoneyActivity.class);
			break;
		case R.btn.hunt_prize:
			intent.setClass(this, PrizeActivity.class);
			break;
		}
		// Runs after the switch for every click. Only the four registered ids reach here, so each
		// intent has a target class set.
		startActivity(intent);
	}
}
