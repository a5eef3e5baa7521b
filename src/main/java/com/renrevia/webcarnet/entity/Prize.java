/*
 * Plain holder for one prize: pid, pname and a time String, with getters and setters and no
 * validation.
 */
package com.renrevia.webcarnet.entity;

public class Prize {
	private String pid;
	private String pname;
	private String time;

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getPname() {
		return pname;
	}

	public void setPname(String pname) {
		this.pname = pname;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
