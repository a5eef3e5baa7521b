/*
 * Shows toasts on the main thread on behalf of any thread.
 */
package com.renrevia.webcarnet.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 主线程上的 Handler，工作线程用它弹出提示
 */
public class MessageHandler extends Handler {
	private Context context;

	public MessageHandler(Context context) {
		// Binding to the main Looper means posted Runnables run on the UI thread, so showMessage
		// works from any thread.
		super(Looper.getMainLooper());
		this.context = context;
	}

	public void showMessage(final String msg) {
		post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
