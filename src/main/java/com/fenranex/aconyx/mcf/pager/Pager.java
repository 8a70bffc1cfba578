/*
 * Holds one pager message as a plain mutable data object: sender details, text, priority, times,
 * attachment ids, status flags, recipients, labels and tags. Most fields have a matching getter
 * and setter. Only getSenderFullName and isCoverPresent compute anything. Lists and arrays are
 * stored and returned as the same references, so a caller that changes a returned list also
 * changes this Pager.
 */
package com.fenranex.aconyx.mcf.pager;

import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.addressbook.ContactLabel;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;

import java.util.ArrayList;

public class Pager {

	private String mId;
	private String mSenderId;
	private String mThreadId;
	private String mSenderTitle;
	private String mSenderFirstName;
	private String mSenderLastName;
	private String mSenderRole;
	private String mSenderDepartment;
	private String mSenderPractice;
	private String mSenderLocation;
	private String mSenderHospital;
	private String mUserFirstName;
	private String mPhoneNumber;
	private String mMessage;
	private String mPriority;
	private long mExpiryDate;
	private String mVoicePageId;
	private String mAudioDuration = "";
	/**
	 * Defaults to a single space, not an empty string, so a test for an empty string finds a value
	 * here even when none was set.
	 */
	private String mImageAttId = " ";
	/**
	 * Empty by default, which isCoverPresent counts as no cover.
	 */
	private String mCoverId = "";
	private int mMcStatus;
	private int mIsReplied;
	/**
	 * Shared by setIsRead and setLocalReadFlag, so both pairs of accessors read and write this one
	 * value.
	 */
	private int mIsRead;
	private int mSipStatus;
	private int mOnCallStatus;
	private String mUserStatus;
	private long mLocalTime;
	private long mServerTime;
	private long mResponseTime;
	private int mType;
	/**
	 * The three recipient group fields start as empty strings rather than null, so their getters
	 * return "" until a setter changes them.
	 */
	private String mRecepientGroupType = "";
	private String mRecepientGroupName = "";
	private String mRecepientGroupId = "";
	private int mIsVoiceDownloaded;
	private int mIsAcknowledged;
	private int mIsImageAttDownloaded;
	private int mPagerFolder;
	private int mResponseStatus;
	private String mReceivers;
	private int mDeleteStatus = 0;
	private String mMessageStatus;

	private String[] mRecepientIdList;
	private String[] mRecepientNameList;

	private boolean isExpanded = false;
	private boolean mBroadcastMsg = false;
	/**
	 * Escalation counts as needed until setNeedEscalation(false) is called.
	 */
	private boolean mNeedEscalation = true;
	/**
	 * Read and written by getEscalationFlag and setEscalationFlag; it is separate from the boolean
	 * that isEscalationNeeded returns.
	 */
	private int mEscalationStatus;
	private ArrayList<ContactLabel> mLabelList;
	private ArrayList<PagerAddress> mToUserList;
	private long mSenderAvtarLUT;
	
	private EChartReportAttachment mPatientReportAttachment;

	private ArrayList<Contact> mRecipientList;
	private ArrayList<String> mTagList;
	
	public String getId() {
		return mId;
	}

	public void setId(String mId) {
		this.mId = mId;
	}

	public String getThreadId() {
		return mThreadId;
	}

	public void setThreadId(String mMsgThreadId) {
		this.mThreadId = mMsgThreadId;
	}

	public String getSenderId() {
		return mSenderId;
	}

	public void setSenderId(String mSenderNo) {
		this.mSenderId = mSenderNo;
	}

	public String getSenderTitle() {
		return mSenderTitle;
	}

	public void setSenderTitle(String mSenderTitle) {
		this.mSenderTitle = mSenderTitle;
	}

	public String getSenderFirstName() {
		return mSenderFirstName;
	}

	public void setSenderFirstName(String mSenderFirstName) {
		this.mSenderFirstName = mSenderFirstName;
	}

	public String getSenderLastName() {
		return mSenderLastName;
	}

	public void setSenderLastName(String mSenderLastName) {
		this.mSenderLastName = mSenderLastName;
	}

	public String getSenderRole() {
		return mSenderRole;
	}

	public void setSenderRole(String mSenderRole) {
		this.mSenderRole = mSenderRole;
	}

	public String getSenderDepartment() {
		return mSenderDepartment;
	}

	public void setSenderDepartment(String mSenderDepartment) {
		this.mSenderDepartment = mSenderDepartment;
	}

	public String getSenderPractice() {
		return mSenderPractice;
	}

	public void setSenderPractice(String mSenderPractice) {
		this.mSenderPractice = mSenderPractice;
	}

	public String getSenderLocation() {
		return mSenderLocation;
	}

	public void setSenderLocation(String mSenderLocation) {
		this.mSenderLocation = mSenderLocation;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String mMsgText) {
		this.mMessage = mMsgText;
	}

	public String getPriority() {
		return mPriority;
	}

	public void setPriority(String mMsgPriority) {
		this.mPriority = mMsgPriority;
	}

	public long getExpiryDate() {
		return mExpiryDate;
	}

	public void setExpiryDate(long mExpiryDate) {
		this.mExpiryDate = mExpiryDate;
	}

	public String getVoicePageId() {
		return mVoicePageId;
	}

	public void setVoicePageId(String mVoiceMsgId) {
		this.mVoicePageId = mVoiceMsgId;
	}

	public String getImageAttId() {
		return mImageAttId;
	}

	/**
	 * Replaces the single-space default with the given value.
	 */
	public void setImageAttId(String imageFilePath) {
		mImageAttId = imageFilePath;
	}

	public void setPagerFolder(int mPagerStatus) {
		this.mPagerFolder = mPagerStatus;
	}

	public int getPagerFolder() {
		return this.mPagerFolder;
	}

	public void setReceivers(String mReceivers) {
		this.mReceivers = mReceivers;
	}

	public String getReceivers() {
		return this.mReceivers;
	}

	/**
	 * Writes mIsRead, the same field that setIsRead writes.
	 */
	public void setLocalReadFlag(int isRead) {
		this.mIsRead = isRead;
	}

	public int getLocalReadFlag() {
		return this.mIsRead;
	}

	public String getRecepientGroupId() {
		return mRecepientGroupId;
	}

	public void setRecepientGroupId(String mRecepientGrpId) {
		this.mRecepientGroupId = mRecepientGrpId;
	}

	public String getRecepientGroupType() {
		return mRecepientGroupType;
	}

	public void setRecepientGroupType(String mRecepientGrpType) {
		this.mRecepientGroupType = mRecepientGrpType;
	}

	public String getRecepientGroupName() {
		return mRecepientGroupName;
	}

	public void setRecepientGroupName(String mRecepientName) {
		this.mRecepientGroupName = mRecepientName;
	}

	public long getLocalTime() {
		return mLocalTime;
	}

	public void setLocalTime(long localtime) {
		this.mLocalTime = localtime;
	}

	public long getServerTime() {
		return mServerTime;
	}

	public void setServerTime(long serverTime) {
		this.mServerTime = serverTime;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		this.mType = type;
	}

	public int getIsVoiceDownloaded() {
		return mIsVoiceDownloaded;
	}

	public void setIsVoiceDownloaded(int isDownloaded) {
		mIsVoiceDownloaded = isDownloaded;
	}

	public int getIsImageAttDownloaded() {
		return mIsImageAttDownloaded;
	}

	public void setIsImageAttDownloaded(int flag) {
		this.mIsImageAttDownloaded = flag;
	}

	public int getIsReplied() {
		return mIsReplied;
	}

	public void setIsReplied(int isReplied) {
		this.mIsReplied = isReplied;
	}

	public int getIsRead() {
		return mIsRead;
	}

	/**
	 * Same field as setLocalReadFlag, so the last call of either one wins.
	 */
	public void setIsRead(int isRead) {
		this.mIsRead = isRead;
	}

	public int getIsAcknowledged() {
		return mIsAcknowledged;
	}

	public void setIsAcknowledged(int isAcknowledged) {
		this.mIsAcknowledged = isAcknowledged;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public String[] getRecepientIdList() {
		return mRecepientIdList;
	}

	public void setRecepientIdList(String[] mRecepientIdList) {
		this.mRecepientIdList = mRecepientIdList;
	}

	public void setRecepientNameList(String[] mRecepientNameList) {
		this.mRecepientNameList = mRecepientNameList;
	}

	public String getSenderFullName() {
		
		// Builds "Last, First" and trims it; String.valueOf writes a null last name as the text
		// null. For example, Smith and Ann give "Smith, Ann", while Smith with an empty or blank
		// first name trims to "Smith," and takes the branch below.
		String senderFullName = new StringBuilder(String.valueOf(mSenderLastName)).append(", ").append(mSenderFirstName).toString().trim();
		
		if(senderFullName.endsWith(",")){
		
			// The fallback returns mSenderLastName as stored, so a null last name with a blank
			// first name gives null.
			senderFullName = mSenderLastName;
		}
		
		return senderFullName;
	}

	public int getMCStatus() {
		return mMcStatus;
	}

	public void setMCStatus(int status) {
		mMcStatus = status;
	}

	public String getCoverId() {
		return mCoverId;
	}

	public void setCoverId(String mCoverId) {
		this.mCoverId = mCoverId;
	}

	public int getOnCallStatus() {
		return mOnCallStatus;
	}

	public void setOnCallStatus(int mOnCallStatus) {
		this.mOnCallStatus = mOnCallStatus;
	}

	public void setUserStatus(String status) {
		this.mUserStatus = status;
	}

	public String getUSerStatus() {
		return mUserStatus;
	}

	public String getUserFirstName() {
		return mUserFirstName;
	}

	public void setUserFirstName(String userFirstName) {
		this.mUserFirstName = userFirstName;
	}

	public boolean isExpanded() {
		return isExpanded;
	}

	public void setExpanded(boolean isExpanded) {
		this.isExpanded = isExpanded;
	}

	public boolean isCoverPresent() {

		// Treats null, the literal text "null" and an empty string as no cover; any other value,
		// even a single space, counts as a cover.
		return (mCoverId != null && !mCoverId.equals("null") && !mCoverId
				.equals(""));
	}

	public void setSipStatus(int mSipStatus) {
		this.mSipStatus = mSipStatus;
	}

	public int getSipStatus() {
		return mSipStatus;
	}

	public int getDeleteStatus() {
		return mDeleteStatus;
	}

	public void setDeleteStatus(int mDeleteStatus) {
		this.mDeleteStatus = mDeleteStatus;
	}

	public boolean isBroadcastMsg() {
		return mBroadcastMsg;
	}

	/**
	 * The setter has a different name from isBroadcastMsg, but both use mBroadcastMsg.
	 */
	public void setBroadcastMsgStatus(boolean broadcastMsg) {
		this.mBroadcastMsg = broadcastMsg;
	}

	public void setSenderHospital(String mSenderHospital) {
		this.mSenderHospital = mSenderHospital;
	}

	public String getSenderHospital() {
		return mSenderHospital;
	}

	public void setSenderPhoneNumber(String mPhoneNumber) {
		this.mPhoneNumber = mPhoneNumber;
	}

	public String getSenderPhoneNumber() {
		return mPhoneNumber;
	}

	public void setResponseStatus(int acceptStatus) {
		this.mResponseStatus = acceptStatus;
	}

	public int getResponseStatus() {
		return mResponseStatus;
	}

	public long getResponseTime() {
		return mResponseTime;
	}

	public void setResponseTime(long mResponseTime) {
		this.mResponseTime = mResponseTime;
	}

	public boolean isEscalationNeeded() {
		return mNeedEscalation;
	}

	public void setNeedEscalation(boolean escalation) {
		this.mNeedEscalation = escalation;
	}

	/**
	 * Returned by reference, so a caller who edits the list changes this Pager's labels.
	 */
	public ArrayList<ContactLabel> getLabelList() {
		return mLabelList;
	}

	public void setLabelList(ArrayList<ContactLabel> mLabelList) {
		this.mLabelList = mLabelList;
	}

	/**
	 * Returned by reference; null until setToUserList is called.
	 */
	public ArrayList<PagerAddress> getToUserList() {
		return mToUserList;
	}

	public void setToUserList(ArrayList<PagerAddress> mToUserList) {
		this.mToUserList = mToUserList;
	}

	public void setAudioDuration(String mAudioDuration) {
		this.mAudioDuration = mAudioDuration;
	}

	public String getAudioDuration() {
		return mAudioDuration;
	}

	public void setPatientReportAttachment(
			EChartReportAttachment mPatientReportAttachment) {
		this.mPatientReportAttachment = mPatientReportAttachment;
	}

	public EChartReportAttachment getPatientReportAttachment() {
		return mPatientReportAttachment;
	}

	public int getEscalationFlag() {
		return mEscalationStatus;
	}

	public void setEscalationFlag(int mEscalationStatus) {
		this.mEscalationStatus = mEscalationStatus;
	}
	
	public String getMessageStatus() {
		return mMessageStatus;
	}

	public void setMessageStatus(String mMessageStatus) {
		this.mMessageStatus = mMessageStatus;
	}
	
	public long getSenderAvtarLUT() {
		return mSenderAvtarLUT;
	}

	public void setSenderAvtarLUT(long mSenderAvtarLUT) {
		this.mSenderAvtarLUT = mSenderAvtarLUT;
	}
	
	public ArrayList<Contact> getRecipientList() {
		return this.mRecipientList;
	}
	
	public void setRecipientList(ArrayList<Contact> recipientList) {
		// Stored as given; null is accepted and returned unchanged.
		this.mRecipientList = recipientList;
	}

	public ArrayList<String> getTagList() {
		return mTagList;
	}

	public void setTagList(ArrayList<String> tagList) {
		this.mTagList = tagList;
	}
}
