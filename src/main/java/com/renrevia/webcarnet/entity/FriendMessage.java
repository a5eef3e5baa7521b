/*
 * Carries one message between users as seven strings plus an int read field, and makes it
 * Parcelable. Every field has a getter and a setter. writeToParcel and CREATOR walk the fields in
 * the same order, so an instance survives a Parcel round trip unchanged.
 */
package com.renrevia.webcarnet.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class FriendMessage implements Parcelable {
	private String id;
	private String content;
	private String hisname;
	private String mtype;
	private String name;
	private String owner;
	private String username;
	/**
	 * read is an int rather than a boolean. The class places no range on it, so any int value is
	 * kept and parcelled as is.
	 */
	private int read;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getHisname() {
		return hisname;
	}

	public void setHisname(String hisname) {
		this.hisname = hisname;
	}

	public String getMtype() {
		return mtype;
	}

	public void setMtype(String mtype) {
		this.mtype = mtype;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public int getRead() {
		return read;
	}

	public void setRead(int read) {
		this.read = read;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(content);
		dest.writeString(hisname);
		dest.writeString(mtype);
		dest.writeString(name);
		dest.writeString(owner);
		dest.writeString(username);
		// The int goes last, after all seven strings, and CREATOR reads it last too. Moving it in
		// only one place would shift every value.
		dest.writeInt(read);
	}

	/**
	 * Fields are assigned directly rather than through setters, so any logic later added to a
	 * setter would be skipped when unparcelling.
	 */
	public static final Parcelable.Creator<FriendMessage> CREATOR = new Parcelable.Creator<FriendMessage>() {
		public FriendMessage createFromParcel(Parcel source) {
			FriendMessage friendMessage = new FriendMessage();
			friendMessage.id = source.readString();
			friendMessage.content = source.readString();
			friendMessage.hisname = source.readString();
			friendMessage.mtype = source.readString();
			friendMessage.name = source.readString();
			friendMessage.owner = source.readString();
			friendMessage.username = source.readString();
			friendMessage.read = source.readInt();
			return friendMessage;
		}

		public FriendMessage[] newArray(int size) {
			return new FriendMessage[size];
		}
	};
}
