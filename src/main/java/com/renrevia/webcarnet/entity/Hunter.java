/*
 * Plain holder for one point: an id, an address string and a latitude/longitude pair. It is not
 * Parcelable, so it cannot be put into a Parcel as a Parcelable.
 */
package com.renrevia.webcarnet.entity;

public class Hunter {
	private String id;
	private String addr;
	private double lat;
	private double lon;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}
}
