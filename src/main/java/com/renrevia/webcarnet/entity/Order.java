/*
 * Plain holder for one order made of eight strings. It is not Parcelable.
 */
package com.renrevia.webcarnet.entity;

public class Order {
	private String orderId;
	private String tname;
	private String fname;
	private String contact;
	private String memo;
	private String desc;
	private String status;
	private String time;

	/**
	 * orderId has a setter but no getter, so once set it cannot be read back through this class.
	 */
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getTname() {
		return tname;
	}

	public void setTname(String tname) {
		this.tname = tname;
	}

	public String getFname() {
		return fname;
	}

	public void setFname(String fname) {
		this.fname = fname;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	/**
	 * desc is likewise write-only here. status and time are Strings with no format enforced.
	 */
	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
