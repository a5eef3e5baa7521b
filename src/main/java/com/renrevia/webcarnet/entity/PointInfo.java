/*
 * Holds one reported position: mdn, coordinates, and speed, time and address as text, plus two int
 * status values. It is Parcelable, so a point can be passed as one object.
 */
package com.renrevia.webcarnet.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class PointInfo implements Parcelable {
	private String mdn;
	private double lat;
	private double lon;
	/**
	 * speed is a String, not a number, so no unit or range is applied here.
	 */
	private String speed;
	private String time;
	private String address;
	/**
	 * status and alarmStatus are ints that default to 0. The class gives no meaning to particular
	 * values.
	 */
	private int status;
	private int alarmStatus;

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

	public String getSpeed() {
		return speed;
	}

	public void setSpeed(String speed) {
		this.speed = speed;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getAlarmStatus() {
		return alarmStatus;
	}

	public void setAlarmStatus(int alarmStatus) {
		this.alarmStatus = alarmStatus;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Unlike most entities here, strings and doubles interleave: mdn, lat, lon, speed, time,
		// address, then the two ints. CREATOR must follow this exact mixed order.
		dest.writeString(mdn);
		dest.writeDouble(lat);
		dest.writeDouble(lon);
		dest.writeString(speed);
		dest.writeString(time);
		dest.writeString(address);
		dest.writeInt(status);
		dest.writeInt(alarmStatus);
	}

	public static final Parcelable.Creator<PointInfo> CREATOR = new Parcelable.Creator<PointInfo>() {
		// Each read matches the write at the same position. Reading lat as a string would consume
		// the wrong bytes and shift all later fields.
		public PointInfo createFromParcel(Parcel source) {
			PointInfo pointInfo = new PointInfo();
			pointInfo.mdn = source.readString();
			pointInfo.lat = source.readDouble();
			pointInfo.lon = source.readDouble();
			pointInfo.speed = source.readString();
			pointInfo.time = source.readString();
			pointInfo.address = source.readString();
			pointInfo.status = source.readInt();
			pointInfo.alarmStatus = source.readInt();
			return pointInfo;
		}

		public PointInfo[] newArray(int size) {
			return new PointInfo[size];
		}
	};
}
