/*
 * Plain holder for one trip: start and end positions, times and speeds as text, province and city
 * names, and two double arrays la and lo.
 */
package com.renrevia.webcarnet.entity;

public class DriverLine {
	private String startPosition;
	private String endPosition;
	private String startTime;
	private String endTime;
	private String startSpeed;
	private String endSpeed;
	/**
	 * provinceName and cityName have no setter and are never assigned in this class, so their
	 * getters return null.
	 */
	private String provinceName;
	private String cityName;
	private double[] la;
	private double[] lo;

	public String getStartPosition() {
		return startPosition;
	}

	public void setStartPosition(String startPosition) {
		this.startPosition = startPosition;
	}

	public String getEndPosition() {
		return endPosition;
	}

	public void setEndPosition(String endPosition) {
		this.endPosition = endPosition;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setStartSpeed(String startSpeed) {
		this.startSpeed = startSpeed;
	}

	public void setEndSpeed(String endSpeed) {
		this.endSpeed = endSpeed;
	}

	public String getProvinceName() {
		return provinceName;
	}

	public String getCityName() {
		return cityName;
	}

	public double[] getLa() {
		return la;
	}

	/**
	 * setLa and setLo keep the caller's array reference rather than copying it, so later changes
	 * to that array show through getLa and getLo.
	 */
	public void setLa(double[] la) {
		this.la = la;
	}

	public double[] getLo() {
		return lo;
	}

	public void setLo(double[] lo) {
		this.lo = lo;
	}
}
