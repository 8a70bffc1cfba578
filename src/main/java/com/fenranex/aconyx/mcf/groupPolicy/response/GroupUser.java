/*
 * Describes one member of a group's user list, filled by Gson from "user-name" and
 * "message-sender" and carried in a Parcel as two strings. getMessageSender turns the stored text
 * into a boolean.
 */
package com.fenranex.aconyx.mcf.groupPolicy.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Holds the detail of a user in a group
 */
public class GroupUser implements Parcelable {
	public static final Creator<GroupUser> CREATOR = new Creator<GroupUser>() {
		@Override
		public GroupUser createFromParcel(Parcel in) {
			return new GroupUser(in);
		}

		@Override
		public GroupUser[] newArray(int size) {
			return new GroupUser[size];
		}
	};

	/**
	 * Reads the two strings in the order writeToParcel writes them; a change to one method must be
	 * matched in the other.
	 */
	protected GroupUser(Parcel in) {
		userName = in.readString();
		messageSender = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(userName);
		dest.writeString(messageSender);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Expose
	@SerializedName("user-name")
	private String userName;

	@Expose
	@SerializedName("message-sender")
	private String messageSender;

	/**
	 *
	 * @return The userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 *
	 * @param userName
	 *            The user-name
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 *
	 * @return The messageSender
	 */
	public boolean getMessageSender() {
		// True only when the stored value is "1". A null value or any other text gives false.
		if (messageSender != null) {
			if (messageSender.equalsIgnoreCase("1")) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 *
	 * @param messageSender
	 *            The message-sender
	 */
	public void setMessageSender(String messageSender) {
		this.messageSender = messageSender;
	}

}
