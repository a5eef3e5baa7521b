/*
 * Stand-in for the WeChat open SDK (libammsdk): the app's handle on WeChat.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean sendReq(SendMessageToWX.Req req);
}
