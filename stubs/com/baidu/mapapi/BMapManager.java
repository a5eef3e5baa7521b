/*
 * Stand-in for the Baidu map SDK 2.x: the engine manager. The stand-in map needs no engine and
 * no key, so init has nothing to start and succeeds.
 */
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

	public BMapManager(Context context) {
	}

	public boolean init(MKGeneralListener listener) {
		return true;
	}
}
