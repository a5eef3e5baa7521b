/*
 * Hosts three embedded screens (contacts, company book and phone editing) behind a row of tabs.
 * The chosen screen is loaded into a container through the local activity manager and gets the
 * location, sign and owner this screen received. Each tab button id maps to its label and
 * underline, so a tap recolours every tab before the page loads. While the shared
 * CarNetTool1.isopen flag is "close", choosing the contacts tab first shows a confirmation dialog;
 * accepting it loads contacts and sets the flag to "open". onCreate taps the contacts tab itself,
 * so the dialog can appear as soon as the screen opens.
 */
package com.renrevia.webcarnet.activity;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.tool.CarNetTool1;
import com.fennoza.android.framework.utils.StringUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ShareActivity1 extends ActivityGroup implements
		android.view.View.OnClickListener {

	/**
	 * Keys are the tab button ids and values pair each tab's label with its underline, so onClick
	 * can restyle every tab in one pass.
	 */
	private Map<Integer, Pair<TextView, ImageView>> menuMap = new ConcurrentHashMap<Integer, Pair<TextView, ImageView>>();
	private LinearLayout container;

	private String owner;
	private String sign;

	private double lat;
	private double lon;

	private String isopen = "close";
	private AlertDialog.Builder alert;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);

		Intent intent = getIntent();
		// If the extras are missing, both coordinates fall back to 0.
		lat = intent.getDoubleExtra("lat", 0);
		lon = intent.getDoubleExtra("lon", 0);
		sign = intent.getStringExtra("sign");
		owner = intent.getStringExtra("owner");
		// For the "pub" owner, fixed coordinates replace the received ones, and every embedded
		// page then gets the fixed values.
		if (!StringUtils.isNullOrBlank(owner) && owner.equals("pub")) {
			lat = 30.80037498474121;
			lon = 111.96813201904297;
		}

		container = (LinearLayout) findViewById(R.id.container);

		Pair<TextView, ImageView> contactMenu = new Pair<TextView, ImageView>(
				(TextView) findViewById(R.txt.contact),
				(ImageView) findViewById(R.line.contact));
		// Each key must equal the id of the clickable view registered below, because onClick
		// compares keys with v.getId().
		menuMap.put(R.btn.contact, contactMenu);

		Pair<TextView, ImageView> companyMenu = new Pair<TextView, ImageView>(
				(TextView) findViewById(R.txt.company),
				(ImageView) findViewById(R.line.compay));
		menuMap.put(R.btn.company, companyMenu);

		Pair<TextView, ImageView> editphoneMenu = new Pair<TextView, ImageView>(
				(TextView) findViewById(R.txt.editphone),
				(ImageView) findViewById(R.line.editphone));
		menuMap.put(R.btn.editphone, editphoneMenu);

		findViewById(R.btn.contact).setOnClickListener(this);
		findViewById(R.btn.company).setOnClickListener(this);
		findViewById(R.btn.editphone).setOnClickListener(this);

		// One builder is reused on every contacts tap, and setting the buttons again replaces the
		// earlier listeners.
		alert = new AlertDialog.Builder(this);
		alert.setMessage("是否确定打开本机通讯录中通讯人的相关信息，便于快速的实现分享功能");

		// Selects the contacts tab at start-up through the same path as a user tap, including the
		// first-use dialog.
		onClick(findViewById(R.btn.contact));

		findViewById(R.btn.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareActivity1.this.finish();
			}
		});

	}

	@Override
	public void onClick(View v) {
		// Only the tab matching the tapped id gets the selected text and underline colours; every
		// other tab gets the plain text colour and a transparent underline.
		for (int id : menuMap.keySet()) {
			Pair<TextView, ImageView> menu = menuMap.get(id);
			if (id == v.getId()) {
				menu.first.setTextColor(getResources().getColor(
						R.color.Title_Text_Select_Color));
				menu.second.setBackgroundColor(getResources().getColor(
						R.color.Line_Select_Color));
			} else {
				menu.first.setTextColor(getResources().getColor(
						R.color.Title_Text_Color));
				menu.second.setBackgroundColor(getResources().getColor(
						android.R.color.transparent));
			}
		}

		Log.i("web", "点击: " + v.getId());

		// The flag is static in CarNetTool1, so once it is "open" the dialog is skipped for later
		// instances of this screen as well.
		if (CarNetTool1.isopen.equals("close")) {
			// 首次打开通讯录需要获取数据信息--弹出框进行提示系统
			if (v.getId() == R.btn.contact) {
				Log.i("web", "点击: " + v.getId());

				alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The page loads, and the flag changes, only on confirmation, so
						// cancelling leaves the flag at "close" and the dialog returns on the next
						// contacts tap.
						startActivity(v.getId());
						CarNetTool1.isopen = "open";
					}
				});

				alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// After cancelling, the contacts tab stays highlighted while the container
						// keeps its previous page, or stays empty at start-up.
						dialog.dismiss();
					}
				});
				alert.create().show();
			} else {
				startActivity(v.getId());
			}
		} else {
			startActivity(v.getId());
		}
	}

	/**
	 * Empties the container, starts the embedded activity under a fixed string id and adds its
	 * window's decor view; ids other than the three tabs do nothing.
	 */
	private void startActivity(int id) {
		Intent intent;
		switch (id) {
		case R.btn.contact:
			container.removeAllViews();
			intent = new Intent(this, ContactActivity.class);
			intent.putExtra("lat", lat);
			intent.putExtra("lon", lon);
			intent.putExtra("sign", sign);
			intent.putExtra("owner", owner);
			// The string id names this embedded activity inside the local activity manager, and
			// each tab uses its own id.
			container.addView(getLocalActivityManager().startActivity("contact", intent).getDecorView());
			break;
		case R.btn.company:
			container.removeAllViews();
			intent = new Intent(this, CompanyBookActivity.class);
			intent.putExtra("lat", lat);
			intent.putExtra("lon", lon);
			intent.putExtra("sign", sign);
			intent.putExtra("owner", owner);
			container.addView(getLocalActivityManager().startActivity(
					"company", intent).getDecorView());
			break;
		case R.btn.editphone:
			container.removeAllViews();
			intent = new Intent(this, EditPhoneActivity.class);
			intent.putExtra("lat", lat);
			intent.putExtra("lon", lon);
			intent.putExtra("sign", sign);
			intent.putExtra("owner", owner);
			container.addView(getLocalActivityManager().startActivity(
					"editphone", intent).getDecorView());
			break;
		}
	}
}
