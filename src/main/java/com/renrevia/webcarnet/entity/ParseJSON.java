/*
 * Turns a login JSON reply into a list of Car objects.
 */
package com.renrevia.webcarnet.entity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseJSON {

	/**
	 * 解析登录返回的车辆：v1..vN，每个含 mdn、name、tname。mdn 为空的是占位，不算车辆。
	 */
	public static ArrayList<Car> parseLoginStr(String loginJson) {
		ArrayList<Car> cars = new ArrayList<Car>();
		try {
			JSONObject json = new JSONObject(loginJson);
			// Stops at the first missing key, so with v1 and v3 present but no v2, only v1 is
			// read.
			for (int i = 1; json.has("v" + i); i++) {
				JSONObject v = new JSONObject(json.getString("v" + i));
				String mdn = v.optString("mdn");
				if (mdn.length() == 0) {
					continue;
				}
				Car car = new Car();
				car.setVnum(mdn);
				car.setVname(v.optString("name"));
				car.setTname(v.optString("tname"));
				cars.add(car);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return cars;
	}
}
