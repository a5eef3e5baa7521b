/*
 * Holds one message record of ten strings, two ints and a coordinate pair, and makes it
 * Parcelable. Getters and setters expose every field. writeToParcel writes the strings first, then
 * the ints, then the doubles, and CREATOR reads them back in that same sequence.
 */
package com.renrevia.webcarnet.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Message implements Parcelable {
	private String content;
	/**
	 * time is kept as a String, so this class does no parsing or ordering by time.
	 */
	private String time;
	private String owner;
	private String vname;
	private String vnum;
	private String pubid;
	private String shareid;
	private String addrname;
	private String friend;
	private String shname;
	/**
	 * type and read are ints with no range enforced here. Both default to 0 on a new instance.
	 */
	private int type;
	private int read;
	/**
	 * lat and lon default to 0.0 when unset, and they are the last two values in the Parcel.
	 */
	private double lat;
	private double lon;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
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

	public String getPubid() {
		return pubid;
	}

	public void setPubid(String pubid) {
		this.pubid = pubid;
	}

	public String getShareid() {
		return shareid;
	}

	public void setShareid(String shareid) {
		this.shareid = shareid;
	}

	public String getAddrname() {
		return addrname;
	}

	public void setAddrname(String addrname) {
		this.addrname = addrname;
	}

	public String getFriend() {
		return friend;
	}

	public void setFriend(String friend) {
		this.friend = friend;
	}

	public String getShname() {
		return shname;
	}

	public void setShname(String shname) {
		this.shname = shname;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getRead() {
		return read;
	}

	public void setRead(int read) {
		this.read = read;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order is the contract with CREATOR: content, time, owner, vname, vnum, pubid, shareid,
	 * addrname, friend, shname, then type, read, lat, lon. Inserting a field means adding it at
	 * the same index in both lists.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(content);
		dest.writeString(time);
		dest.writeString(owner);
		dest.writeString(vname);
		dest.writeString(vnum);
		dest.writeString(pubid);
		dest.writeString(shareid);
		dest.writeString(addrname);
		dest.writeString(friend);
		dest.writeString(shname);
		dest.writeInt(type);
		dest.writeInt(read);
		dest.writeDouble(lat);
		dest.writeDouble(lon);
	}

	/**
	 * Assigns the private fields directly and skips the setters. A Parcel written with a different
	 * field order would misread every value after the first difference.
	 */
	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
		public Message createFromParcel(Parcel source) {
			Message message = new Message();
			message.content = source.readString();
			message.time = source.readString();
			message.owner = source.readString();
			message.vname = source.readString();
			message.vnum = source.readString();
			message.pubid = source.readString();
			message.shareid = source.readString();
			message.addrname = source.readString();
			message.friend = source.readString();
			message.shname = source.readString();
			message.type = source.readInt();
			message.read = source.readInt();
			message.lat = source.readDouble();
			message.lon = source.readDouble();
			return message;
		}

		public Message[] newArray(int size) {
			return new Message[size];
		}
	};
}
