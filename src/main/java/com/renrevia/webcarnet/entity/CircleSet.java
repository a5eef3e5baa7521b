/*
 * Plain holder of six strings describing one member's settings. Unlike its neighbours, it is not
 * Parcelable.
 */
package com.renrevia.webcarnet.entity;

public class CircleSet {
	private String carName;
	/**
	 * isCenter and isLocation are stored as Strings, not booleans, and this class applies no
	 * format to them.
	 */
	private String isCenter;
	private String isLocation;
	private String itname;
	private String mdn;
	private String ower;

	public String getCarName() {
		return carName;
	}

	public void setCarName(String carName) {
		this.carName = carName;
	}

	public String getIsCenter() {
		return isCenter;
	}

	public void setIsCenter(String isCenter) {
		this.isCenter = isCenter;
	}

	public String getIsLocation() {
		return isLocation;
	}

	public void setIsLocation(String isLocation) {
		this.isLocation = isLocation;
	}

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

	/**
	 * ower can be set but has no getter here.
	 */
	public void setOwer(String ower) {
		this.ower = ower;
	}
}
