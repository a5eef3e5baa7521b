/*
 * Hosts three tab screens inside one ActivityGroup: contacts, company book and company contacts.
 * Each tab button id maps to a pair of title text and underline in menuMap. onClick highlights the
 * chosen tab, then startActivity(int) embeds that tab's child activity view into container. The
 * child receives lat, lon, sign and owner. While the static CarNetTool1.isopen is "close", opening
 * the contacts tab first asks for confirmation. Confirming sets isopen to "open", so later taps
 * skip the dialog for the rest of the process.
 */
package com.renrevia.webcarnet.activity;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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

public class ShareActivity extends ActivityGroup implements View.OnClickListener
{
	/**
	 * Keyed by tab button id; the value holds the tab's label and underline views, which onClick
	 * recolours.
	 */
	private Map<Integer, Pair<TextView, ImageView>> menuMap = new ConcurrentHashMap<Integer, Pair<TextView, ImageView>>();

	private double lat, lon;
	private String sign;
	private String owner;
	private LinearLayout container;
	private AlertDialog.Builder alert;
	private String isopen = "close";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);

		Intent intent = getIntent();
		lat = intent.getDoubleExtra("lat", 0);
		lon = intent.getDoubleExtra("lon", 0);
		sign = intent.getStringExtra("sign");
		owner = intent.getStringExtra("owner");
		// For owner "pub", the Intent's coordinates are replaced with fixed values before they are
		// passed to any tab.
		if(!StringUtils.isNullOrBlank(owner) && owner.equals("pub"))
		{
			lat = 30.80037498474121;
			lon = 111.96813201904297;
		}
		container = (LinearLayout) findViewById(R.id.container);

		Pair<TextView, ImageView> menu = new Pair<TextView, ImageView>(
				(TextView) findViewById(R.txt.contact),
				(ImageView) findViewById(R.line.contact));
		menuMap.put(R.btn.contact, menu);

		menu = new Pair<TextView, ImageView>(
				(TextView) findViewById(R.txt.company),
				(ImageView) findViewById(R.line.compay));
		menuMap.put(R.btn.company, menu);

		menu = new Pair<TextView, ImageView>(
				(TextView) findViewById(R.txt.comcontact),
				(ImageView) findViewById(R.line.comcontact));
		menuMap.put(R.btn.comcontact, menu);

		findViewById(R.btn.contact).setOnClickListener(this);
		findViewById(R.btn.company).setOnClickListener(this);
		findViewById(R.btn.comcontact).setOnClickListener(this);
		
		alert = new AlertDialog.Builder(this);
		alert.setMessage("是否确定打开本机通讯录中通讯人的相关信息，便于快速的实现分享功能");
		
		// Selects the contacts tab at startup by going through the normal click path, so the
		// confirmation dialog can appear right away.
		onClick(findViewById(R.btn.contact));
		findViewById(R.btn.back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
				
			}});
		
	}

	@Override
	public void onClick(View v)
	{
		// Every tab is visited: the clicked one gets the selected colours and the rest are reset,
		// so exactly one looks active.
		for(int id : menuMap.keySet())
		{
			Pair<TextView, ImageView> menu = menuMap.get(id);
			if(id == v.getId())
			{
				menu.first.setTextColor(getResources().getColor(R.color.Title_Text_Select_Color));
				menu.second.setBackgroundColor(getResources().getColor(R.color.Line_Select_Color));
			}else
			{
				menu.first.setTextColor(getResources().getColor(R.color.Title_Text_Color));
				menu.second.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			}
		}
		
		// The dialog guards only the contacts tab; the other tabs, and contacts once isopen is
		// "open", load straight away.
		if(CarNetTool1.isopen.equals("close"))
		{
			if(v.getId()==R.btn.contact){
				alert.setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// The tab loads first, then the shared flag is set, so the next contacts
						// tap skips the dialog.
						startActivity(v.getId());
						CarNetTool1.isopen = "open";
					}
				});
				alert.setNegativeButton("取消", new DialogInterface.OnClickListener(){

					public void onClick(DialogInterface dialog, int which) {
						// Cancelling only closes the dialog; the tab stays highlighted but its
						// content is not loaded.
						dialog.dismiss();
					}
				});
				alert.create().show();
				
			}else
				startActivity(v.getId());
		}else
			startActivity(v.getId());
	}

	/**
	 * A private overload keyed by button id, separate from Activity.startActivity(Intent), that
	 * swaps the embedded tab content.
	 */
	private void startActivity(int id)
	{
		switch (id)
		{
		case R.btn.contact:
		{
			// Clears the previous tab's view so container holds a single child view at a time.
			container.removeAllViews();
			Intent intent = new Intent(ShareActivity.this,
					ContactActivity.class);
			intent.putExtra("lat", lat);
			intent.putExtra("lon", lon);
			intent.putExtra("sign", sign);
			intent.putExtra("owner", owner);
			// Each tab uses its own id with the group's LocalActivityManager, and its window's
			// decor view becomes the visible content.
			container
					.addView(getLocalActivityManager()
							.startActivity("contact", intent).getDecorView());
			break;
		}
		case R.btn.company:
		{
			container.removeAllViews();
			Intent intent = new Intent(ShareActivity.this,
					CompanyBookActivity.class);
			intent.putExtra("lat", lat);
			intent.putExtra("lon", lon);
			intent.putExtra("sign", sign);
			intent.putExtra("owner", owner);
			container.addView(getLocalActivityManager()
					.startActivity("company", intent).getDecorView());
			break;
		}
		case R.btn.comcontact:
		{
			container.removeAllViews();
			Intent intent = new Intent(ShareActivity.this,
					ComContactActivity1.class);
			intent.putExtra("lat", lat);
			intent.putExtra("lon", lon);
			intent.putExtra("sign", sign);
			intent.putExtra("owner", owner);
			container.addView(getLocalActivityManager()
					.startActivity("comcontact", intent).getDecorView());
			break;
		}
		
		// Ids other than the three tab buttons leave container unchanged.
		default:
			break;
		}
	}
}
