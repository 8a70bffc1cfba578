/*
 * Holds one group and its policy, read from JSON through Gson (only @Expose fields, under their
 * hyphenated keys) and passed between Android components as a Parcelable. The Parcel constructor
 * reads the fields in exactly the order writeToParcel writes them, and the user list goes through
 * GroupUser.CREATOR on both sides. Several getters do not return the raw field. Status and patient
 * access become booleans that are true only for "1". The policy id is concatenated onto "", so a
 * null id comes back as the text "null". The group id is replaced by the thread id whenever a
 * usable one is present.
 */
package com.fenranex.aconyx.mcf.groupPolicy.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Top level class encapsulating the group
 */
public class Group implements Parcelable {

	public Group() {
	}

	/**
	 * Reads the values in the same order writeToParcel writes them. Adding or moving a field means
	 * changing both methods, or every later value lands in the wrong field.
	 */
	protected Group(Parcel in) {
		this.groupId = in.readString();
		this.groupName = in.readString();
		this.policyId = in.readString();
		this.policyName = in.readString();
		this.patientAccess = in.readString();
		this.audioAccess = in.readString();
		this.videoAccess = in.readString();
		this.groupStatus = in.readString();
		// Builds a new list of GroupUser objects through their CREATOR, which pairs with the
		// writeTypedList call in writeToParcel.
		this.groupUsers = in.createTypedArrayList(GroupUser.CREATOR);
		this.groupThreadId = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.groupId);
		dest.writeString(this.groupName);
		dest.writeString(this.policyId);
		dest.writeString(this.policyName);
		dest.writeString(this.patientAccess);
		dest.writeString(this.audioAccess);
		dest.writeString(this.videoAccess);
		dest.writeString(this.groupStatus);
		dest.writeTypedList(this.groupUsers);
		dest.writeString(this.groupThreadId);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Parcel uses this creator to rebuild a Group, and createFromParcel hands the work to the
	 * protected constructor.
	 */
	public static final Creator<Group> CREATOR = new Creator<Group>() {
		@Override
		public Group createFromParcel(Parcel in) {
			return new Group(in);
		}

		@Override
		public Group[] newArray(int size) {
			return new Group[size];
		}
	};

	@Expose
	@SerializedName("group-id")
	private String groupId;

	@Expose
	@SerializedName("group-name")
	private String groupName;

	@Expose
	@SerializedName("policy-id")
	private String policyId;

	@Expose
	@SerializedName("policy-name")
	private String policyName;

	@Expose
	@SerializedName("patient-access")
	private String patientAccess;

	@Expose
	@SerializedName("audio-access")
	private String audioAccess;

	@Expose
	@SerializedName("video-access")
	private String videoAccess;

	@Expose
	@SerializedName("group-status")
	private String groupStatus;

	/**
	 * A Group made with the no-arg constructor starts with an empty list rather than null.
	 */
	@Expose
	@SerializedName("group-users")
	private List<GroupUser> groupUsers = new ArrayList<GroupUser>();

	@Expose
	@SerializedName("group-thread-id")
	private String groupThreadId;

	/**
	 * 
	 * @return The groupId
	 */
	public String getGroupId() {
		// A usable thread id is also stored into groupId, so the field itself changes on read and
		// a later writeToParcel writes the thread id. For example, groupId "7" with thread id
		// "abc" returns "abc" and leaves groupId as "abc"; with no thread id it returns "7".
		if (getGroupThreadId() != null) {
			return groupId = getGroupThreadId();
		} else {
			return groupId;
		}
	}

	/**
	 * 
	 * @param groupId
	 *            The group-id
	 */
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	/**
	 * 
	 * @return The groupName
	 */
	public String getGroupName() {
		return groupName;
	}

	/**
	 * 
	 * @param groupName
	 *            The group-name
	 */
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * 
	 * @return The policyId
	 */
	public String getPolicyId() {
		// String concatenation turns a null policyId into the four-character string "null" instead
		// of returning null.
		return "" + policyId;
	}

	/**
	 * 
	 * @param policyId
	 *            The policy-id
	 */
	public void setPolicyId(String policyId) {
		this.policyId = policyId;
	}

	/**
	 * 
	 * @return The policyName
	 */
	public String getPolicyName() {
		return policyName;
	}

	/**
	 * 
	 * @param policyName
	 *            The policy-name
	 */
	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	/**
	 * 
	 * @return The groupStatus
	 */
	public boolean getGroupStatus() {
		// Only "1" yields true. A null value, "0", "true" or any other text yields false.
		if (groupStatus != null) {
			if (groupStatus.equalsIgnoreCase("1")) {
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
	 * @param groupStatus
	 *            The group-status
	 */
	public void setGroupStatus(String groupStatus) {
		this.groupStatus = groupStatus;
	}

	/**
	 * 
	 * @return The patientAccess
	 */
	public boolean getPatientAccess() {
		// Follows the same rule as getGroupStatus: only "1" is true, and null is false.
		if (patientAccess != null) {
			if (patientAccess.equalsIgnoreCase("1")) {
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
	 * @param patientAccess
	 *            The patient-access
	 */
	public void setPatientAccess(String patientAccess) {
		this.patientAccess = patientAccess;
	}

	/**
	 * 
	 * @return The audioAccess
	 */
	public String getAudioAccess() {
		return audioAccess;
	}

	/**
	 * 
	 * @param audioAccess
	 *            The audio-access
	 */
	public void setAudioAccess(String audioAccess) {
		this.audioAccess = audioAccess;
	}

	/**
	 * 
	 * @return The videoAccess
	 */
	public String getVideoAccess() {
		return videoAccess;
	}

	/**
	 * 
	 * @param videoAccess
	 *            The video-access
	 */
	public void setVideoAccess(String videoAccess) {
		this.videoAccess = videoAccess;
	}

	/**
	 * 
	 * @return The groupUsers
	 */
	public List<GroupUser> getGroupUsers() {
		return groupUsers;
	}

	/**
	 * 
	 * @param groupUsers
	 *            The group-users
	 */
	public void setGroupUsers(List<GroupUser> groupUsers) {
		this.groupUsers = groupUsers;
	}

	public String getGroupThreadId() {
		// Treats null, the empty string and the literal text "null" in any case as absent and
		// returns null. For example, "NULL" gives null and "t9" gives "t9".
		return (groupThreadId != null && !groupThreadId.isEmpty() && !groupThreadId
				.equalsIgnoreCase("null")) ? groupThreadId : null;
	}

	public void setGroupThreadId(String groupThreadId) {
		this.groupThreadId = groupThreadId;
	}
}
