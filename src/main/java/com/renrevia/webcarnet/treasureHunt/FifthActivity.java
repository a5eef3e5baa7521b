/*
 * Lists three fixed strings about one prize as rows of a ListView.
 */
package com.renrevia.webcarnet.treasureHunt;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.example.webcarnet.R;

/**
 * 奖品：50元年审代金券
 */
public class FifthActivity extends Activity {
	private String[] items = { "50元年审代金券", "兑换需要6枚金币", "在“我的金币”中兑换，无需收货地址" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fifth_main);
		ListView list = (ListView) findViewById(R.id.addlist);
		// This ArrayAdapter constructor needs adapter_fifth_main to be a layout whose root is a
		// TextView. Each string fills one row.
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.adapter_fifth_main, items));
	}
}
