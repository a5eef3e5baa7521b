/*
 * Plain holder for a contact's name, telephone string and pinYin string, all set and read through
 * accessors with no checking.
 */
package com.renrevia.webcarnet.entity;

public class Contact {
	private String name;
	private String telphone;
	private String pinYin;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTelphone() {
		return telphone;
	}

	public void setTelphone(String telphone) {
		this.telphone = telphone;
	}

	public String getPinYin() {
		return pinYin;
	}

	public void setPinYin(String pinYin) {
		this.pinYin = pinYin;
	}
}
