/*
 * Lays out a fixed list of three devices by sizing its title bar, back button, rows, labels and
 * tip icons as fractions of the screen, scaled from a 480 by 800 reference. All of the work
 * happens in onCreate. It reads the display size, stores it in CarNetTool1.Screen_width and
 * Screen_height for other code to read, and then sets each view's LayoutParams in turn. The three
 * rows repeat one pattern of container, label and centred tip icon, and they share a single
 * decoded tip bitmap.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.tool.CarNetTool1;

public class ListSheBeiActivity extends Activity {
	private DisplayMetrics metrics;
	private int width;
	private int height;

	private TextPaint tp;

	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listshebei);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Width and height are in pixels and drive every size below, and ratios such as 175/480
		// map the reference layout onto this screen.
		width = wm.getDefaultDisplay().getWidth();
		height = wm.getDefaultDisplay().getHeight();
		metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		CarNetTool1.Screen_height = height;
		CarNetTool1.Screen_width = width;

		LinearLayout button_titile = (LinearLayout) findViewById(R.id.listshebei_titile);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Multiplying before dividing keeps integer precision, so a 720-pixel width gives
		// 720*175/480 = 262.
		params.width = width * 175 / 480;// 适配会公布手机
		params.height = height * 72 / 800;// 适配会公布手机
		// setLayoutParams replaces the params from the layout file, so only these sizes apply,
		// with zero margins unless set.
		button_titile.setLayoutParams(params);

		Button back_button = (Button) findViewById(R.id.listshebei_backbutton);
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The top margin is a quarter of the title bar's scaled height, which is 72/4 = 18 pixels
		// on an 800-pixel screen.
		params1.topMargin = height * 72 / 800 / 4;// 适配会公布手机
		params1.leftMargin = width * 20 / 480;// 适配会公布手机
		params1.rightMargin = width * 10 / 480;// 适配会公布手机
		back_button.setLayoutParams(params1);

		TextView register_desc = (TextView) findViewById(R.id.listshebei_desc);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params2.topMargin = height * 72 / 800 / 4;// 适配会公布手机
		register_desc.setLayoutParams(params2);
		// The title is drawn in fake bold by changing the TextView's own paint.
		tp = register_desc.getPaint();
		tp.setFakeBoldText(true);

		// The bitmap is decoded once and read only for its height, which is used to centre each
		// row's tip icon.
		Bitmap tipBitmap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.tip);

		LinearLayout me1 = (LinearLayout) findViewById(R.id.me1);
		LinearLayout.LayoutParams me11 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The card spans 448 of 480 units with 16 on each side, so it fills the width: at 480
		// pixels, 448+16+16 = 480.
		me11.width = width * 448 / 480;// 适配会公布手机
		me11.height = height * 178 / 800;// 适配会公布手机
		me11.leftMargin = width * 16 / 480;
		me11.rightMargin = width * 16 / 480;
		me11.topMargin = height * 26 / 800;
		me1.setLayoutParams(me11);

		LinearLayout linear_sys11 = (LinearLayout) findViewById(R.id.linear_sys11);
		LinearLayout.LayoutParams sys11 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		sys11.width = width * 448 / 480;// 适配会公布手机
		// A row is 58 of 800 units high, which is 92 pixels on a 1280-pixel screen after integer
		// division.
		sys11.height = height * 58 / 800;// 适配会公布手机
		linear_sys11.setLayoutParams(sys11);

		TextView image_sys11 = (TextView) findViewById(R.id.image_salarm1);
		LinearLayout.LayoutParams sys211 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// 2688/7 equals 384, so the label takes 384/480 of the width, which is 576 pixels on a
		// 720-pixel screen.
		sys211.width = width * 2688 / 480 / 7;// 适配会公布手机
		sys211.leftMargin = width * 20 / 480;// 适配会公布手机
		sys211.topMargin = height * 12 / 800;
		image_sys11.setLayoutParams(sys211);
		image_sys11.setText(" 1.护车卫士电摩安防版");
		image_sys11.setLayoutParams(sys211);

		TextView systip11 = (TextView) findViewById(R.id.salarmtip11);
		LinearLayout.LayoutParams sys11tip = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// This vertically centres the tip icon in the 58-unit row, using the decoded bitmap's
		// pixel height. A 30-pixel bitmap on an 800-high screen gives (800*58/800-30)/2 = 14. Only
		// a bitmap taller than the scaled row makes the margin negative.
		sys11tip.topMargin = (height * 58 / 800 - tipBitmap.getHeight()) / 2;// 适配会公布手机
		systip11.setLayoutParams(sys11tip);

		LinearLayout linear_sys31 = (LinearLayout) findViewById(R.id.linear_sys31);
		LinearLayout.LayoutParams sys31 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		sys31.width = width * 448 / 480 / 7;// 适配会公布手机
		sys31.width = width * 448 / 480;// 适配会公布手机
		sys31.height = height * 58 / 800;// 适配会公布手机
		linear_sys31.setLayoutParams(sys31);

		TextView image_sys21 = (TextView) findViewById(R.id.image_salarm21);
		LinearLayout.LayoutParams sys211r = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		sys211r.width = width * 2688 / 480 / 7;// 适配会公布手机
		sys211r.leftMargin = width * 20 / 480;// 适配会公布手机
		sys211r.topMargin = height * 12 / 800;
		image_sys21.setLayoutParams(sys211r);
		image_sys21.setText(" 2.车卫士GPS-示例科技");
		image_sys21.setLayoutParams(sys211r);

		TextView systip21 = (TextView) findViewById(R.id.salarmtip21);
		LinearLayout.LayoutParams sys21tip = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Reuses tipBitmap, so all three icons get the same offset.
		sys21tip.topMargin = (height * 58 / 800 - tipBitmap.getHeight()) / 2;// 适配会公布手机
		systip21.setLayoutParams(sys21tip);

		LinearLayout linear_sys311 = (LinearLayout) findViewById(R.id.linear_sys311);
		LinearLayout.LayoutParams sys311 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Each row container matches the first row's 448 by 58 units, which keeps the three rows
		// aligned.
		sys311.width = width * 448 / 480;// 适配会公布手机
		sys311.height = height * 58 / 800;// 适配会公布手机
		linear_sys311.setLayoutParams(sys311);

		TextView image_sys211 = (TextView) findViewById(R.id.image_salarm211);
		LinearLayout.LayoutParams sys2111 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The label sizing matches the other two rows, so the three texts line up at the same
		// inset.
		sys2111.width = width * 2688 / 480 / 7;// 适配会公布手机
		sys2111.leftMargin = width * 20 / 480;// 适配会公布手机
		sys2111.topMargin = height * 12 / 800;
		image_sys211.setLayoutParams(sys2111);
		image_sys211.setText(" 3.护车卫士汽车版-样例电子");
		image_sys211.setLayoutParams(sys2111);

		TextView systip211 = (TextView) findViewById(R.id.salarmtip211);
		LinearLayout.LayoutParams sys211tip = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		sys211tip.topMargin = (height * 58 / 800 - tipBitmap.getHeight()) / 2;// 适配会公布手机
		systip211.setLayoutParams(sys211tip);

	}

}
