/*
 * Carries five strings describing one group, flattens them into a Parcel in a fixed order, and
 * rebuilds them through CREATOR.
 */
package com.renrevia.webcarnet.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class CarGroup implements Parcelable {
	private String gid;
	private String gname;
	private String creater;
	/**
	 * mypos and type have setters but no getters, so their values leave this object only through
	 * writeToParcel.
	 */
	private String mypos;
	private String type;

	public String getGid() {
		return gid;
	}

	public void setGid(String gid) {
		this.gid = gid;
	}

	public String getGname() {
		return gname;
	}

	public void setGname(String gname) {
		this.gname = gname;
	}

	public String getCreater() {
		return creater;
	}

	public void setCreater(String creater) {
		this.creater = creater;
	}

	public void setMypos(String mypos) {
		this.mypos = mypos;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(gid);
		dest.writeString(gname);
		dest.writeString(creater);
		dest.writeString(mypos);
		dest.writeString(type);
	}

	/**
	 * Reads the five strings back in write order: gid, gname, creater, mypos, type. Any added
	 * field must go at the same position in both methods.
	 */
	public static final Parcelable.Creator<CarGroup> CREATOR = new Parcelable.Creator<CarGroup>() {
		public CarGroup createFromParcel(Parcel source) {
			CarGroup carGroup = new CarGroup();
			carGroup.gid = source.readString();
			carGroup.gname = source.readString();
			carGroup.creater = source.readString();
			carGroup.mypos = source.readString();
			carGroup.type = source.readString();
			return carGroup;
		}

		public CarGroup[] newArray(int size) {
			return new CarGroup[size];
		}
	};
}
