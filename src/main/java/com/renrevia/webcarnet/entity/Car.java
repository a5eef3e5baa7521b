/*
 * Holds three strings for one vehicle and implements Parcelable, so an instance can be flattened
 * into a Parcel and rebuilt elsewhere. ParseJSON fills these objects from login data.
 */
package com.renrevia.webcarnet.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Car implements Parcelable {
	private String tname;
	private String vname;
	private String vnum;

	public String getTname() {
		return tname;
	}

	public void setTname(String tname) {
		this.tname = tname;
	}

	public String getVname() {
		return vname;
	}

	public void setVname(String vname) {
		this.vname = vname;
	}

	public String getVnum() {
		return vnum;
	}

	public void setVnum(String vnum) {
		this.vnum = vnum;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(tname);
		dest.writeString(vname);
		dest.writeString(vnum);
	}

	/**
	 * Reads tname, vname and vnum in the same order writeToParcel writes them. Changing one method
	 * without the other shifts values into the wrong fields.
	 */
	public static final Parcelable.Creator<Car> CREATOR = new Parcelable.Creator<Car>() {
		public Car createFromParcel(Parcel source) {
			Car car = new Car();
			car.tname = source.readString();
			car.vname = source.readString();
			car.vnum = source.readString();
			return car;
		}

		public Car[] newArray(int size) {
			return new Car[size];
		}
	};
}
