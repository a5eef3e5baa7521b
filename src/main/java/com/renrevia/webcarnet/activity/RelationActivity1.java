/*
 * Sizes and positions the views of the relation layout in proportion to the screen. It treats a
 * 480x800 screen as the reference, so each horizontal value is width*x/480 and each vertical value
 * is height*y/800. All the work happens once in onCreate, after the layout is inflated and the
 * screen size is stored in the fields. The screen has two sections built the same way: devices,
 * then friends. Each section has a title row and a panel of three rows, and every row holds a
 * label and a tip. Each tip's top margin is centred using the height of the position bitmap.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.example.webcarnet.R;

public class RelationActivity1 extends Activity {

	/**
	 * Screen width in pixels, read once in onCreate; every horizontal size below scales from it
	 * against the 480 reference.
	 */
	private int width;  
	/**
	 * Screen height in pixels; every vertical size below scales from it against the 800 reference.
	 */
	private int height; 
	private DisplayMetrics metrics;



	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because Android refuses window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.relation);
		WindowManager wm  = (WindowManager) getSystemService(WINDOW_SERVICE);   
		width  = wm.getDefaultDisplay().getWidth();    
		height = wm.getDefaultDisplay().getHeight();
		metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);

		LinearLayout login_center = (LinearLayout) findViewById(R.id.linear_editlogin1);	
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// The code multiplies before dividing so integer division does not lose the ratio. For
		// example, a 720px width gives 720*428/480 = 642, while 428/480 alone would truncate to 0.
		params.width = width*428/480;
		params.height = height*48/800;
		params.topMargin = height*37/800;
		params.leftMargin = width*26/480;
		login_center.setLayoutParams(params);	

		EditText edit_login = (EditText)findViewById(R.id.edit_login);
		LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// Four pixels narrower than the container, with a leftMargin of 2, which leaves a 2px gap
		// on each side of the edit box.
		params1.width = width*428/480-4;
		params1.height = height*47/800;
		params1.leftMargin = 2;
		edit_login.setLayoutParams(params1);

		LinearLayout shetxt = (LinearLayout) findViewById(R.id.shetxt);	
		LayoutParams params2 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// Gap between the input box and the devices title row; the friends title at 145 uses the
		// same value so both sections line up.
		params2.topMargin = height*20/800;
		params2.leftMargin = width*26/480;
		shetxt.setLayoutParams(params2);

		TextView desc = (TextView) findViewById(R.id.desc);
		desc.setText("我的设备");

		TextView shebutton = (TextView) findViewById(R.id.shebutton);	
		LayoutParams params3 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// Pushes the title's side button to the right; at the 480 reference it sits 270px from the
		// left.
		params3.leftMargin = width*270/480;
		shebutton.setLayoutParams(params3);

		//地址tip
		Bitmap tipBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.position);
		// The devices panel is 178 units tall, which fits its three 58-unit rows (174) with 4
		// units to spare.
		LinearLayout she1 = (LinearLayout) findViewById(R.id.she1);
		LayoutParams params4 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params4.width = width*448/480;
		params4.height = height*178/800;
		params4.leftMargin = width*16/480;
		params4.rightMargin = width*16/480;
		params4.topMargin = height*2/800;
		she1.setLayoutParams(params4);

		LinearLayout linear_sys11 = (LinearLayout)findViewById(R.id.linear_sys11);
		LayoutParams params5 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params5.width = width*448/480;
		params5.height = height*58/800;
		// Every row in both panels is 448 wide by 58 high, so the tip centring formula below
		// assumes this 58-unit height.
		linear_sys11.setLayoutParams(params5);

		TextView image_sys11 = (TextView) findViewById(R.id.image_relation1);
		LayoutParams params6 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params6.leftMargin = width*20/480;
		// Fixed 12-unit top offset for the label; unlike the tip, it is not computed from any
		// content size.
		params6.topMargin = height*12/800;
		image_sys11.setLayoutParams(params6);
		image_sys11.setText("\t阳光宝盒");
		image_sys11.setLayoutParams(params6);

		TextView systip11 = (TextView) findViewById(R.id.relationposition1);
		LayoutParams params7 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// All tips start at 230/480 of the width, so they form one column to the right of the
		// labels.
		params7.leftMargin = width*230/480;
		// Centres the tip inside a 58-unit row. Bitmap pixels are subtracted from the row scaled to
		// pixels. For example, with a 30px bitmap and a height of 800: (800*58/800-30)/2 =
		// 14. A bitmap taller than the scaled row gives a negative margin.
		params7.topMargin = (height*58/800-tipBitmap.getHeight())/2;
		systip11.setLayoutParams(params7);



		// Second device row, sized exactly like linear_sys11 so the rows stack evenly inside she1.
		LinearLayout linear_sys31 = (LinearLayout)findViewById(R.id.linear_sys31);
		LayoutParams params8 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params8.width = width*448/480;
		params8.height = height*58/800;
		linear_sys31.setLayoutParams(params8);

		TextView image_sys21 = (TextView) findViewById(R.id.image_relation21);
		LayoutParams params9 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params9.leftMargin = width*20/480;
		params9.topMargin = height*12/800;
		image_sys21.setLayoutParams(params9);
		image_sys21.setText("\t众景汽车");
		image_sys21.setLayoutParams(params9);

		TextView systip21 = (TextView) findViewById(R.id.relationtip21);
		LayoutParams params10 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params10.leftMargin = width*230/480;
		// Same centring as params7; each tip gets its own LayoutParams instance instead of sharing
		// one object.
		params10.topMargin = (height*58/800-tipBitmap.getHeight())/2;
		systip21.setLayoutParams(params10);


		// Third device row, the last of the three that fill the 178-unit panel.
		LinearLayout linear_sys311 = (LinearLayout)findViewById(R.id.linear_sys311);
		LayoutParams params11 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params11.width = width*448/480;
		params11.height = height*58/800;
		linear_sys311.setLayoutParams(params11);

		TextView image_sys211 = (TextView) findViewById(R.id.image_relation211);
		LayoutParams params12 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params12.leftMargin = width*20/480;
		params12.topMargin = height*12/800;
		image_sys211.setLayoutParams(params12);
		image_sys211.setText("\t南亿迪纳");
		image_sys211.setLayoutParams(params12);

		TextView systip211 = (TextView) findViewById(R.id.relationtip211);
		LayoutParams params13 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params13.leftMargin = width*230/480;
		params13.topMargin = (height*58/800-tipBitmap.getHeight())/2;
		systip211.setLayoutParams(params13);

		//好友标题
		LinearLayout shetxt1 = (LinearLayout) findViewById(R.id.shetxt1);	
		// Friends title row, with the same top and left margins as the devices title at 51-55.
		LayoutParams params14 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params14.topMargin = height*20/800;
		params14.leftMargin = width*26/480;
		shetxt1.setLayoutParams(params14);

		TextView desc1 = (TextView) findViewById(R.id.desc1);
		// The friend section's heading text is set in code, not taken from the layout.
		desc1.setText("我的好友");

		TextView shebutton1 = (TextView) findViewById(R.id.shebutton1);	
		LayoutParams params15 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params15.leftMargin = width*270/480;
		shebutton1.setLayoutParams(params15);

		//好友列表内容
		LinearLayout hshe1 = (LinearLayout) findViewById(R.id.hshe1);
		// Friends panel, a copy of she1's size and margins so both sections render identically.
		LayoutParams params16= new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params16.width = width*448/480;
		params16.height = height*178/800;
		params16.leftMargin = width*16/480;
		params16.rightMargin = width*16/480;
		params16.topMargin = height*2/800;
		hshe1.setLayoutParams(params16);

		LinearLayout hlinear_sys11 = (LinearLayout)findViewById(R.id.hlinear_sys11);
		LayoutParams params17 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params17.width = width*448/480;
		params17.height = height*58/800;
		hlinear_sys11.setLayoutParams(params17);

		TextView himage_sys11 = (TextView) findViewById(R.id.himage_relation1);
		LayoutParams params18 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params18.leftMargin = width*20/480;
		params18.topMargin = height*12/800;
		himage_sys11.setLayoutParams(params18);
		himage_sys11.setText("\t枭龙支付");
		himage_sys11.setLayoutParams(params18);

		TextView hsystip11 = (TextView) findViewById(R.id.hrelationposition1);
		LayoutParams params19 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params19.leftMargin = width*230/480;
		// Reuses the bitmap decoded for the device section; its height centres the friend tips the
		// same way.
		params19.topMargin = (height*58/800-tipBitmap.getHeight())/2;
		hsystip11.setLayoutParams(params19);



		LinearLayout hlinear_sys31 = (LinearLayout)findViewById(R.id.hlinear_sys31);
		LayoutParams params20 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params20.width = width*448/480;
		params20.height = height*58/800;
		hlinear_sys31.setLayoutParams(params20);

		TextView himage_sys21 = (TextView) findViewById(R.id.himage_relation21);
		LayoutParams params21 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params21.leftMargin = width*20/480;
		params21.topMargin = height*12/800;
		himage_sys21.setLayoutParams(params21);
		himage_sys21.setText("\t恐地方非");
		himage_sys21.setLayoutParams(params21);

		TextView hsystip21 = (TextView) findViewById(R.id.hrelationtip21);
		LayoutParams params22 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params22.leftMargin = width*230/480;
		params22.topMargin = (height*58/800-tipBitmap.getHeight())/2;
		hsystip21.setLayoutParams(params22);


		// Third friend row; together with the two above it, it fills the 178-unit hshe1 panel.
		LinearLayout hlinear_sys311 = (LinearLayout)findViewById(R.id.hlinear_sys311);
		LayoutParams params23 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params23.width = width*448/480;
		params23.height = height*58/800;
		hlinear_sys311.setLayoutParams(params23);

		TextView himage_sys211 = (TextView) findViewById(R.id.himage_relation211);
		LayoutParams params24 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params24.leftMargin = width*20/480;
		params24.topMargin = height*12/800;
		himage_sys211.setLayoutParams(params24);
		himage_sys211.setText("\t爽的肤水");
		himage_sys211.setLayoutParams(params24);

		TextView hsystip211 = (TextView) findViewById(R.id.hrelationtip211);
		LayoutParams params25 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params25.leftMargin = width*230/480;
		// Last tip. With a 30px bitmap on an 800px-high screen, it gets (58-30)/2 = 14px of top
		// margin.
		params25.topMargin = (height*58/800-tipBitmap.getHeight())/2;
		hsystip211.setLayoutParams(params25);

	}
}
