/*
 * Plain holder for one alarm's description and time, both kept as Strings.
 */
package com.renrevia.webcarnet.entity;

public class Salarm {
	private String desc;
	private String time;

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
