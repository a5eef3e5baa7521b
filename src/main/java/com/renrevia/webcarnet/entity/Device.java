/*
 * Holds five strings for one device and makes them Parcelable, so a Device can be passed as a
 * single object.
 */
package com.renrevia.webcarnet.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Device implements Parcelable {
	private String header;
	private String name;
	private String type;
	private String url;
	private String url1;

	/**
	 * header and name have no getters, yet they are still written to and restored from the Parcel.
	 */
	public void setHeader(String header) {
		this.header = header;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl1() {
		return url1;
	}

	public void setUrl1(String url1) {
		this.url1 = url1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(header);
		dest.writeString(name);
		dest.writeString(type);
		dest.writeString(url);
		dest.writeString(url1);
	}

	/**
	 * Restores header, name, type, url and url1 in the exact order writeToParcel wrote them. Keep
	 * the two lists aligned when adding fields.
	 */
	public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
		public Device createFromParcel(Parcel source) {
			Device device = new Device();
			device.header = source.readString();
			device.name = source.readString();
			device.type = source.readString();
			device.url = source.readString();
			device.url1 = source.readString();
			return device;
		}

		public Device[] newArray(int size) {
			return new Device[size];
		}
	};
}
