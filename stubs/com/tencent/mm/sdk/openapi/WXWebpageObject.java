/*
 * Stand-in for the WeChat open SDK (libammsdk): a web page link to share.
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {

	public String webpageUrl;
}
