/*
 * Holds an itname string, an mdn string and one coordinate pair for a single car, and makes it
 * Parcelable.
 */
package com.renrevia.webcarnet.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class FriendCar implements Parcelable {
	private String itname;
	private String mdn;
	/**
	 * Unset coordinates stay at the double default 0.0, which cannot be told apart from a real
	 * position at 0,0.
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
		dest.writeDouble(lat);
		dest.writeDouble(lon);
	}

	/**
	 * Reads itname, mdn, lat and lon in write order. The two strings must come before the two
	 * doubles, exactly as in writeToParcel.
	 */
	public static final Parcelable.Creator<FriendCar> CREATOR = new Parcelable.Creator<FriendCar>() {
		public FriendCar createFromParcel(Parcel source) {
			FriendCar friendCar = new FriendCar();
			friendCar.itname = source.readString();
			friendCar.mdn = source.readString();
			friendCar.lat = source.readDouble();
			friendCar.lon = source.readDouble();
			return friendCar;
		}

		public FriendCar[] newArray(int size) {
			return new FriendCar[size];
		}
	};
}
