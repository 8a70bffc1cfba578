/*
 * Holds one alert as a mutable bean. Nothing here checks or converts values, so each getter
 * returns what the parser or caller last set, or the Java default.
 * AlertArchiveDeleteRequestController calls setArchived after the server accepts an archive or
 * unarchive and then writes the alert to storage, so the object its listener receives carries the
 * new value.
 */
package com.fenranex.aconyx.mcf.alerts;

import com.fenranex.aconyx.mcf.echart.EChartPatient;

/**
 * One alert (critical result, monitor, nurse call, radiology...) about a patient, as the alert
 * server sends it and AlertAdapter parses it. The reply-to user is the person who answers for the
 * alert; the presence fields (MC status, SIP status, on-call status, device type and avatar time)
 * are that user's, filled from the stored contacts.
 */
public class Alert {

	private String mId;
	private int mEscalationFlag;
	private long mSentTime;
	private String mSenderType;
	private String mSenderName;
	/**
	 * Category, criticality and link content type start as empty strings, so their getters give ""
	 * rather than null until set; passing null to a setter makes them null again.
	 */
	private String mCategory = "";
	private String mCriticality = "";
	private String mText;
	private String mLink;
	private String mLinkContentType = "";
	/**
	 * Nothing here clears the other reply-to fields or the presence fields when setReplyTo changes
	 * the user, so they keep whatever was last set.
	 */
	private String mReplyTo;
	private String mReplyToTitle;
	private String mReplyToFirstName;
	private String mReplyToLastName;
	private String mReplyToDepartment;
	private String mReplyToPractice;
	private String mReplyToRole;
	private String mReplyToLocation;
	private long mOccurredTime;
	private boolean mVisi;
	private boolean mResolved;
	private String mPatientAttachment;
	/** 1 when the alert's thread is archived, 0 otherwise. */
	private int mArchived;
	/**
	 * Holds the reference passed to setPatient; getPatient returns that same object, so changes
	 * made to it show in this alert.
	 */
	private EChartPatient mPatient;
	/** AlertAdapter.READ or AlertAdapter.UNREAD. */
	private int mReadStatus;
	/** AlertAdapter.ALERT_NO_RESPONSE, ALERT_RESPONSE_ACCEPTED or ALERT_RESPONSE_DECLINED. */
	private int mResponseStatus;

	/**
	 * The presence fields and the avatar time are 0 until set.
	 */
	private int mMCStatus;
	private int mSIPStatus;
	private int mOnCallStatus;
	private int mLoginDeviceType;
	private long mReplyToAvtarLUT;

	/** Marked in the alert screen for deletion; never stored. */
	private transient boolean mSelectedForDelete;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public int getEscalationFlag() {
		return mEscalationFlag;
	}

	public void setEscalationFlag(int escalationFlag) {
		mEscalationFlag = escalationFlag;
	}

	public long getSentTime() {
		return mSentTime;
	}

	public void setSentTime(long sentTime) {
		mSentTime = sentTime;
	}

	public void setSenderType(String senderType) {
		mSenderType = senderType;
	}

	public String getSenderName() {
		return mSenderName;
	}

	public void setSenderName(String senderName) {
		mSenderName = senderName;
	}

	public String getCategory() {
		return mCategory;
	}

	public void setCategory(String category) {
		mCategory = category;
	}

	public String getCriticality() {
		return mCriticality;
	}

	public void setCriticality(String criticality) {
		mCriticality = criticality;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}

	public String getLink() {
		return mLink;
	}

	public void setLink(String link) {
		mLink = link;
	}

	public String getLinkContentType() {
		return mLinkContentType;
	}

	public void setLinkContentType(String linkContentType) {
		mLinkContentType = linkContentType;
	}

	public String getReplyTo() {
		return mReplyTo;
	}

	public void setReplyTo(String replyTo) {
		mReplyTo = replyTo;
	}

	public String getReplyToTitle() {
		return mReplyToTitle;
	}

	public void setReplyToTitle(String replyToTitle) {
		mReplyToTitle = replyToTitle;
	}

	public String getReplyToFirstName() {
		return mReplyToFirstName;
	}

	public void setReplyToFirstName(String replyToFirstName) {
		mReplyToFirstName = replyToFirstName;
	}

	public String getReplyToLastName() {
		return mReplyToLastName;
	}

	public void setReplyToLastName(String replyToLastName) {
		mReplyToLastName = replyToLastName;
	}

	public String getReplyToDepartment() {
		return mReplyToDepartment;
	}

	public void setReplyToDepartment(String replyToDepartment) {
		mReplyToDepartment = replyToDepartment;
	}

	public void setReplyToPractice(String replyToPractice) {
		mReplyToPractice = replyToPractice;
	}

	public String getReplyToRole() {
		return mReplyToRole;
	}

	public void setReplyToRole(String replyToRole) {
		mReplyToRole = replyToRole;
	}

	public void setReplyToLocation(String replyToLocation) {
		mReplyToLocation = replyToLocation;
	}

	public long getOccurredTime() {
		return mOccurredTime;
	}

	public void setOccurredTime(long occurredTime) {
		mOccurredTime = occurredTime;
	}

	public boolean isVisi() {
		return mVisi;
	}

	public void setVisi(boolean visi) {
		mVisi = visi;
	}

	public boolean isResolved() {
		return mResolved;
	}

	public void setResolved(boolean resolved) {
		mResolved = resolved;
	}

	/**
	 * The attachment is kept as a string; nothing here parses it.
	 */
	public String getPatientAttachment() {
		return mPatientAttachment;
	}

	public void setPatientAttachment(String patientAttachment) {
		mPatientAttachment = patientAttachment;
	}

	public int getArchived() {
		return mArchived;
	}

	/**
	 * Takes the int form of the flag; the controller passes 1 when archiving and 0 when
	 * unarchiving.
	 */
	public void setArchived(int archived) {
		mArchived = archived;
	}

	public EChartPatient getPatient() {
		return mPatient;
	}

	public void setPatient(EChartPatient patient) {
		mPatient = patient;
	}

	public int getReadStatus() {
		return mReadStatus;
	}

	/**
	 * Nothing checks the value against the AlertAdapter constants; any int is stored.
	 */
	public void setReadStatus(int readStatus) {
		mReadStatus = readStatus;
	}

	public int getResponseStatus() {
		return mResponseStatus;
	}

	public void setResponseStatus(int responseStatus) {
		mResponseStatus = responseStatus;
	}

	public int getMCStatus() {
		return mMCStatus;
	}

	public void setMCStatus(int mcStatus) {
		mMCStatus = mcStatus;
	}

	public int getSIPStatus() {
		return mSIPStatus;
	}

	public int getOnCallStatus() {
		return mOnCallStatus;
	}

	public void setOnCallStatus(int onCallStatus) {
		mOnCallStatus = onCallStatus;
	}

	public int getLoginDeviceType() {
		return mLoginDeviceType;
	}

	public void setLoginDeviceType(int loginDeviceType) {
		mLoginDeviceType = loginDeviceType;
	}

	public long getReplyToAvtarLUT() {
		return mReplyToAvtarLUT;
	}

	/**
	 * The delete mark lives only in this object; transient keeps it out of Java serialization, and
	 * Gson skips transient fields by default.
	 */
	public boolean isSlectedForDelete() {
		return mSelectedForDelete;
	}

	public void setSlectedForDelete(boolean selectedForDelete) {
		mSelectedForDelete = selectedForDelete;
	}
}
