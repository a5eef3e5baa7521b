/*
 * Mutable pair of float coordinates, longitude and latitude, each of which reads as 0 until it is
 * set.
 */
package com.fennoza.android.framework.entity;

/**
 * 坐标点
 */
public class Point {

	private float longitude;

	private float latitude;

	public float getLongitude() {
		return longitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public float getLatitude() {
		return latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}
}
