/*
 * Stand-in for the WeChat open SDK (libammsdk). There is no WeChat app to hand requests to, so the
 * last request sent through any handle is kept for whoever asks (e.g. a test):
 * WXAPIFactory.getLastReq().
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	private static SendMessageToWX.Req lastReq;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String appId) {
				return true;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				lastReq = req;
				return true;
			}
		};
	}

	public static SendMessageToWX.Req getLastReq() {
		return lastReq;
	}
}
