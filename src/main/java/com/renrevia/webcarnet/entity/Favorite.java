/*
 * Holds one saved place: name, content and owner text, coordinates, and a long time value. All of
 * it is flattened to a Parcel in a fixed order.
 */
package com.renrevia.webcarnet.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Favorite implements Parcelable {
	private String name;
	private String content;
	private String owner;
	private double lat;
	private double lon;
	/**
	 * time is a long here, written with writeLong and read with readLong, unlike the String time
	 * fields of other entities.
	 */
	private long time;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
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

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(content);
		dest.writeString(owner);
		dest.writeDouble(lat);
		dest.writeDouble(lon);
		dest.writeLong(time);
	}

	/**
	 * Reads three strings, two doubles and one long in the order writeToParcel writes them. A
	 * mismatch in order or type corrupts every later field.
	 */
	public static final Parcelable.Creator<Favorite> CREATOR = new Parcelable.Creator<Favorite>() {
		public Favorite createFromParcel(Parcel source) {
			Favorite favorite = new Favorite();
			favorite.name = source.readString();
			favorite.content = source.readString();
			favorite.owner = source.readString();
			favorite.lat = source.readDouble();
			favorite.lon = source.readDouble();
			favorite.time = source.readLong();
			return favorite;
		}

		public Favorite[] newArray(int size) {
			return new Favorite[size];
		}
	};
}
