/*
 * Stand-in for the Baidu map SDK 2.x: the listener given to BMapManager.init. Nothing here calls it,
 * as there is no network or key check to report on.
 */
package com.baidu.mapapi;

public interface MKGeneralListener {

	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
