/*
 * Shows a device's product pages in a swipeable pager of three WebViews and lets the user send an
 * order request for that device type. The buy button works in two steps: the first press opens the
 * input form, and the second checks name, phone and note, closes the form, shows a progress dialog
 * and sends the request on a daemon thread. The worker thread reports every outcome through
 * showToast, which hides the dialog and shows the message on the UI thread. Pressing back while
 * the form is open closes the form instead of leaving the screen.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.entity.Device;
import com.renrevia.webcarnet.handler.MessageHandler;
import com.renrevia.webcarnet.util.URLUtill;
import com.renrevia.webcarnet.util.CarNetTool;
import com.fennoza.android.framework.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 设备详情，可提交订购请求
 */
public class DetailMoreDeviceActivity extends Activity {

	private Device device;
	private Button buy;
	/** 购买输入 */
	private EditText name;
	private EditText tel;
	private EditText bz;
	private MessageHandler handler;

	private String sign;
	private String loginname;
	private ProgressDialog waitDialog;

	private WebView webView;
	private WebView webView1;
	private WebView webView2;
	private ViewPager mViewPager;
	private View inputContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detailmoredevice2);
		handler = new MessageHandler(this);
		findViewById(R.btn.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		waitDialog = new ProgressDialog(this);
		waitDialog.setTitle(R.string.Dialog_Title);
		waitDialog.setMessage("正在提交您的订购请求，请稍候...");

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		device = bundle.getParcelable("device");
		sign = bundle.getString("sign");
		loginname = intent.getStringExtra("loginname");
		buy = (Button) findViewById(R.btn.buy);
		name = (EditText) findViewById(R.txt.name);
		tel = (EditText) findViewById(R.txt.tel);
		// The phone field is filled with the login name and made non-focusable, so the user cannot
		// type into it and the login name is what gets submitted.
		tel.setFocusable(false);
		bz = (EditText) findViewById(R.txt.bz);
		inputContainer = findViewById(R.id.inputContainer);

		tel.setText(loginname);
		
		initViewPage();

		buy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The form's visibility doubles as the button's state: if the form is visible,
				// this press is the confirmation.
				if (inputContainer.getVisibility() == View.VISIBLE) {//点击确定

					final String nameStr = name.getText().toString();
					final String telStr = tel.getText().toString();
					final String bzStr = bz.getText().toString();
					// Checks stop at the first field that StringUtils reports as null or blank, in
					// the order name, phone, note, and only that field's prompt is shown.
					if (StringUtils.isNullOrBlank(nameStr)) {
						handler.showMessage("请输入您的姓名");
					} else if (StringUtils.isNullOrBlank(telStr)) {
						handler.showMessage("请输入您的联系电话");
					} else if (StringUtils.isNullOrBlank(bzStr)) {
						handler.showMessage("请输入您的备注说明");
					} else {
						// The form is hidden and the label reset before the request starts, so the
						// next press reopens the form instead of sending again.
						inputContainer.setVisibility(View.GONE);
						buy.setText("我要订购");
					
						waitDialog.show();
						// The anonymous Thread subclass receives the field values through
						// startThread, which copies them into its own fields before starting, and
						// is marked daemon so it does not keep the process alive.
						new Thread() {
							private String name;
							private String tel;
							private String bz;
							public void startThread(String name, String tel,
									String bz) {
								this.name = name;
								this.tel = tel;
								this.bz = bz;
								setDaemon(true);
								start();
							}
							public void run() {
								URLUtill urlUtil = new URLUtill();
								try {
									String json = urlUtil.doSubscribe(sign,
											device.getType(), tel, name, bz);
									if (!StringUtils.isNullOrBlank(json)) {
										// Success needs field "b" to equal "0", ignoring case; any
										// other code, a blank reply or any exception, including a
										// missing "b", gives the same server-busy message.
										if ((new JSONObject(json)
												.getString("b"))
												.equalsIgnoreCase("0")) {
											showToast("恭喜，您的订购请求已提交，我们会在3个工作日你与您取得联系，谢谢");
										} else {
											
											showToast("抱歉，服务器忙，请稍候再试");
										}
									} else {
										showToast("抱歉，服务器忙，请稍候再试");
									}
								} catch (Exception e) {
									showToast("抱歉，服务器忙，请稍候再试");
								}
							}
						}.startThread(nameStr, telStr, bzStr);
					}
				}else{ //点击去购买---->点击确定
					inputContainer.setVisibility(View.VISIBLE);
					buy.setText("确定");
				}

			}
		});

		findViewById(R.id.clickRight).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				findViewById(R.id.inputContainer).setVisibility(View.GONE);
			}
		});

	}

	/**
	 * Builds three pages: the device's first and second URLs and a fixed page on the server host.
	 * Each page has JavaScript enabled, and its shouldOverrideUrlLoading returns false, so links
	 * open inside that WebView rather than in another app.
	 */
	private void initViewPage() {
		mViewPager = (ViewPager) findViewById(R.id.adv_pager);
		List<View> advPics = new ArrayList<View>();
		
		webView = new WebView(this);
		webView.setVerticalScrollBarEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
		});
		webView.loadUrl(this.device.getUrl());
		advPics.add(webView);
		
		webView1 = new WebView(this);
		webView1.setVerticalScrollBarEnabled(true);
		webView1.getSettings().setJavaScriptEnabled(true);
		webView1.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
		});
		webView1.loadUrl(this.device.getUrl1());
		advPics.add(webView1);
		
		webView2 = new WebView(this);
		webView2.setVerticalScrollBarEnabled(true);
		webView2.getSettings().setJavaScriptEnabled(true);
		webView2.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
		});
		webView2.loadUrl(CarNetTool.serverHost + "/img/9.html");
		advPics.add(webView2);
		
		mViewPager.setAdapter(new AdvAdapter(advPics));
	}
	
	/**
	 * Called from the worker thread, so the dialog and message are handled on the UI thread;
	 * hiding the dialog first means it never stays up after a result.
	 */
	private void showToast(final String text) {

		runOnUiThread(new Runnable() {
			public void run() {
				waitDialog.hide();
				handler.showMessage(text);
			}
		});
	}

	/**
	 * Dismissing the dialog as the activity is destroyed keeps its window from outliving the
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		waitDialog.dismiss();

	}

	@Override
	public void onBackPressed() {
		// While the form is open, back only closes it and restores the button label to its first
		// step.
		if (inputContainer.getVisibility() == View.VISIBLE) {
			inputContainer.setVisibility(View.GONE);
			buy.setText("我要订购");
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Pages are views built ahead of time: instantiateItem adds a page at child index 0 and
	 * returns the view itself as the page key, isViewFromObject checks identity, and destroyItem
	 * removes the view. saveState returns null, so no pager state is kept.
	 */
	private class AdvAdapter extends PagerAdapter {

		private List<View> views = null;

		public AdvAdapter(List<View> views) {

			this.views = views;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {

			((ViewPager) container).removeView(views.get(position));
		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public int getCount() {
		
			return views.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {

			ViewPager page = (ViewPager) container;
			page.addView(views.get(position), 0);

			return views.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {

			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {

			return null;
		}

		@Override
		public void startUpdate(View container) {

		}
	}
}
