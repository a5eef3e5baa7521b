/*
 * Plain data holder for a handset's identity, software and display details. Values are filled
 * through setters and read back through getters, with no validation or derivation.
 */
package com.fennoza.android.framework.entity;

/**
 * 手机信息
 */
public class PhoneInfo {

	/**
	 * Every String field stays null until its setter is called; nothing in this class fills them.
	 */
	private String imei;

	private String imsi;

	private String msisdn;

	private String model;

	private String brand;

	private String sdk;

	private String release;

	private String incremental;

	/**
	 * width and height are plain ints that read as 0 until they are set, so a 0 may mean the value
	 * was never filled.
	 */
	private int width;

	private int height;

	private String mac;

	private String version;

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getImsi() {
		return imsi;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getSdk() {
		return sdk;
	}

	public void setSdk(String sdk) {
		this.sdk = sdk;
	}

	public String getRelease() {
		return release;
	}

	public void setRelease(String release) {
		this.release = release;
	}

	public String getIncremental() {
		return incremental;
	}

	public void setIncremental(String incremental) {
		this.incremental = incremental;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
