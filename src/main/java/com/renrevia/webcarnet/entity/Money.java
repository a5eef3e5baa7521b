/*
 * Plain holder of seven strings describing one entry. It is not Parcelable, and every field has a
 * getter and a setter with no checking.
 */
package com.renrevia.webcarnet.entity;

public class Money {
	private String id;
	/**
	 * add and my are Strings, so any arithmetic on them needs parsing first.
	 */
	private String add;
	private String my;
	private String myCode;
	private String time;
	private String pid;
	private String bid;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAdd() {
		return add;
	}

	public void setAdd(String add) {
		this.add = add;
	}

	public String getMy() {
		return my;
	}

	public void setMy(String my) {
		this.my = my;
	}

	public String getMyCode() {
		return myCode;
	}

	public void setMyCode(String myCode) {
		this.myCode = myCode;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getBid() {
		return bid;
	}

	public void setBid(String bid) {
		this.bid = bid;
	}
}
