/*
 * Holds three strings and a latitude/longitude pair for one entry and makes it Parcelable.
 * writeToParcel and CREATOR must agree on the order and type of every value.
 */
package com.renrevia.webcarnet.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class CircleLocationInfo implements Parcelable {
	private String itname;
	private String mdn;
	private String vtype;
	/**
	 * lat and lon are plain doubles, so an instance whose coordinates were never set reports 0.0
	 * for both rather than a missing value.
	 */
	private double lat;
	private double lon;

	public String getItname() {
		return itname;
	}

	public void setItname(String itname) {
		this.itname = itname;
	}

	public String getMdn() {
		return mdn;
	}

	public void setMdn(String mdn) {
		this.mdn = mdn;
	}

	public String getVtype() {
		return vtype;
	}

	public void setVtype(String vtype) {
		this.vtype = vtype;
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

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(itname);
		dest.writeString(mdn);
		dest.writeString(vtype);
		dest.writeDouble(lat);
		dest.writeDouble(lon);
	}

	/**
	 * The three readString calls come before the two readDouble calls to mirror writeToParcel.
	 * Reading a double where a string was written would misread the rest of the Parcel.
	 */
	public static final Parcelable.Creator<CircleLocationInfo> CREATOR = new Parcelable.Creator<CircleLocationInfo>() {
		public CircleLocationInfo createFromParcel(Parcel source) {
			CircleLocationInfo circleLocationInfo = new CircleLocationInfo();
			circleLocationInfo.itname = source.readString();
			circleLocationInfo.mdn = source.readString();
			circleLocationInfo.vtype = source.readString();
			circleLocationInfo.lat = source.readDouble();
			circleLocationInfo.lon = source.readDouble();
			return circleLocationInfo;
		}

		public CircleLocationInfo[] newArray(int size) {
			return new CircleLocationInfo[size];
		}
	};
}
