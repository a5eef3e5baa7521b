/*
 * Shows the page named by the "url" Intent extra in a WebView with default settings, plus a back
 * button that finishes the screen.
 */
package com.renrevia.webcarnet.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.example.webcarnet.R;

/**
 * 系统消息中的链接
 */
public class DetailMessageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detailmessage);
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
		findViewById(R.btn.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
