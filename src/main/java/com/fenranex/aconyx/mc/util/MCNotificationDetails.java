/*
 * Holds the details of one notification: sender identity and profile, message and thread ids,
 * status codes, labels, criticality and timing, filled through setters and read back through
 * getters. Several profile getters turn null into an empty string, so callers get text without a
 * null check. The sender's display name is rebuilt from title, first and last name. Group details
 * are kept as raw JSON and parsed on each getGroup call. Instances order newest first by
 * notification time.
 */
package com.fenranex.aconyx.mc.util;

import com.fenranex.aconyx.mcf.addressbook.ContactLabel;
import com.fenranex.aconyx.mcf.addressbook.UserStatus;
import com.fenranex.aconyx.mcf.groupPolicy.response.Group;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.pager.Message;
import com.google.gson.Gson;

import java.util.ArrayList;

public class MCNotificationDetails  implements Comparable<MCNotificationDetails> {
	
	private String senderId ;
	private int unseenCount ;
	private String senderName ;
	private String senderDeptName;
	private String senderTitle ;
	private String senderFirstName ;
	private String senderLastName ;
	private String senderPractice ;

	private String senderRole ;
	private String senderLocation ;
	private String messageText;
	private long notificationTime ;
	private int senderOnCallStatus;
	private int senderMCStatus;
	private int senderSIPStatus;
	private int mLoginDeviceType;
	private int notificationType;
	/**
	 * Defaults to the ACTIVE id, so an instance whose status is never set counts as active in
	 * isUserActive.
	 */
	private int userStatus = UserStatus.ACTIVE.getId();
	private boolean mIsBroadcast;

	
	private String messageId;

	private String messageThreadId;
	private ArrayList<ContactLabel> labelList;
	private String criticality;
	private int unReadAlertsCriticality;
	private long patientAvatarUpdatedTime=0;
	/**
	 * Raw JSON text from setGroup; getGroup parses it on each call.
	 */
	private String groupDetails;



	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	/**
	 * @return the senderTitle
	 */
	public String getSenderTitle() {
		return senderTitle;
	}

	/**
	 * @param senderTitle
	 *            the senderTitle to set
	 */
	public void setSenderTitle(String senderTitle) {
		this.senderTitle = senderTitle;
	}

	/**
	 * @return the senderFirstName
	 */
	public String getSenderFirstName() {
		return senderFirstName;
	}

	/**
	 * @param senderFirstName
	 *            the senderFirstName to set
	 */
	public void setSenderFirstName(String senderFirstName) {
		this.senderFirstName = senderFirstName;
	}

	/**
	 * @return the senderLastName
	 */
	public String getSenderLastName() {
		return senderLastName;
	}

	/**
	 * @param senderLastName
	 *            the senderLastName to set
	 */
	public void setSenderLastName(String senderLastName) {
		this.senderLastName = senderLastName;
	}

	/**
	 * @return the senderName
	 */
	public String getSenderName() {
		// Built from the title, first and last name fields; the value stored by setSenderName does
		// not feed into this result.
		return MCUtil.formatName(senderTitle, senderFirstName, senderLastName);
	}

	/**
	 * @param senderName
	 *            the senderName to set
	 */
	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	/**
	 * @return the senderDeptName
	 */
	public String getSenderDeptName() {
		// Null becomes an empty string; the practice, role and location getters below do the same.
		return senderDeptName==null?"":senderDeptName;
	}

	public void setSenderDeptName(String senderDeptName) {
		this.senderDeptName = senderDeptName;
	}

	public String getSenderPractice() {
		return senderPractice == null ?"" : senderPractice;
	}

	public void setSenderPractice(String senderPractice) {
		this.senderPractice = senderPractice;
	}

	public String getSenderRole() {
		return senderRole == null ?"" : senderRole;
	}

	public void setSenderRole(String senderRole) {
		this.senderRole = senderRole;
	}

	public String getSenderLocation() {
		return senderLocation==null?"":senderLocation;
	}

	public void setSenderLocation(String senderLocation) {
		this.senderLocation = senderLocation;
	}
	public String getMessageText() {
		return messageText;
	}
	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}
	
	public long getNotificationTime() {
		return notificationTime;
	}

	public void setNotificationTime(long notificationTime) {
		this.notificationTime = notificationTime;
	}
	
	public int getSenderOnCallStatus() {
		return senderOnCallStatus;
	}

	public void setSenderOnCallStatus(int senderOnCallStatus) {
		this.senderOnCallStatus = senderOnCallStatus;
	}
	
	/**
	 * @return the senderMCStatus
	 */
	public int getSenderMCStatus() {
		return senderMCStatus;
	}

	/**
	 * @param senderMCStatus the senderMCStatus to set
	 */
	public void setSenderMCStatus(int senderMCStatus) {
		this.senderMCStatus = senderMCStatus;
	}
	
	/**
	 * @return the senderSIPStatus
	 */
	public int getSenderSIPStatus() {
		return senderSIPStatus;
	}

	/**
	 * @param senderSIPStatus the senderSIPStatus to set
	 */
	public void setSenderSIPStatus(int senderSIPStatus) {
		this.senderSIPStatus = senderSIPStatus;
	}

	/**
	 * @return the mLoginDeviceType
	 */
	public int getLoginDeviceType() {
		return mLoginDeviceType;
	}

	/**
	 * @param senderLoginDeviceType the senderLoginDeviceType to set
	 */
	public void setLoginDeviceType(int senderLoginDeviceType) {
		this.mLoginDeviceType = senderLoginDeviceType;
	}

	/**
	 * @return the notificationType
	 */
	public int getNotificationType() {
		return notificationType;
	}

	/**
	 * @param notificationType the notificationType to set
	 */
	public void setNotificationType(int notificationType) {
		this.notificationType = notificationType;
	}

	public boolean isBroadcast() {
		return mIsBroadcast;
	}

	public void setBroadcast(boolean isBroadcast) {
		this.mIsBroadcast = isBroadcast;
	}

	public String getMessageId() {
		return messageId;
	}
	
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	
	public String getMessageThreadId() {
		return messageThreadId;
	}

	public void setMessageThreadId(String chatThreadId) {
		this.messageThreadId = chatThreadId;
	}


	public ArrayList<ContactLabel> getLabelList() {
		return labelList;
	}


	public void setLabelList(ArrayList<ContactLabel> labelList) {
		this.labelList = labelList;
	}


	public int getUnseenCount() {
		return unseenCount;
	}


	public void setUnseenCount(int unseenCount) {
		this.unseenCount = unseenCount;
	}

	public String getCriticality() {
		return criticality;
	}

	public void setCriticality(String criticality) {
		this.criticality = criticality;
	}


	
	public int getUnReadAlertsCriticality() {
		return unReadAlertsCriticality;
	}


	public void setUnReadAlertsCriticality(int unReadAlertsCriticality) {
		this.unReadAlertsCriticality = unReadAlertsCriticality;
	}

	public long getPatientAvatarUpdatedTime() {
		return patientAvatarUpdatedTime;
	}

	public void setPatientAvatarUpdatedTime(long patientAvatarUpdatedTime) {
		this.patientAvatarUpdatedTime = patientAvatarUpdatedTime;
	}

	public Group getGroup() {
		Group group = null;
		try {
			// An empty string or the literal text "null" in any case counts as missing and returns
			// null without parsing.
			if (groupDetails != null && !groupDetails.isEmpty()
					&& !groupDetails.equalsIgnoreCase("null")) {
				group = new Gson().fromJson(groupDetails, Group.class);
			} else {
				return null;
			}
		} catch (Exception e) {
			LogAdapter.trace("group details", e);
		}

		// A group is returned only when its groupId is non-null, non-empty and not the text
		// "null". For example, JSON with no groupId yields null.
		if (group == null || group.getGroupId() == null
				|| group.getGroupId().isEmpty()
				|| group.getGroupId().equalsIgnoreCase("null")) {
			return null;
		}
		return group;
	}

	public void setGroup(String groupDetails) {
		this.groupDetails = groupDetails;
	}

	public boolean isIgnoredMessage(){
		// The sender id is matched against Message.GROUP_POLICY_ADMIN ignoring case; a null sender
		// id is never ignored.
		if(senderId != null && senderId.equalsIgnoreCase(Message.GROUP_POLICY_ADMIN)){
			return true;
		}
		return false;
	}

	@Override
	public int compareTo(MCNotificationDetails other) {
		// The order is reversed so that sorting puts the newest first. For example, with times 200
		// and 100, the 200 instance compares as -1 and sorts ahead. Equal times give 0.
		if(notificationTime < other.notificationTime) {
			return 1;
		} else if(notificationTime > other.notificationTime) {
			return -1;
		}
		return 0;
	}

	public int getUserStatus() {
		return userStatus;
	}

	public void setUserStatus(int userStatus) {
		this.userStatus = userStatus;
	}

	public boolean isUserActive(){
		// Any status other than the INACTIVE and DELETED ids counts as active, including values
		// that match no UserStatus.
		if(userStatus!=UserStatus.INACTIVE.getId() && userStatus!= UserStatus.DELETED.getId()){
			return true;
		}
		return false;
	}
}
