/*
 * Holds one recipient's status row for a sent message, combining the message state with that
 * recipient's profile and presence details. The full constructor fills the message and profile
 * fields once. Setters exist only for the title, names, department, location, message status,
 * update and read times, and the presence and user-status integers, so every other field keeps its
 * constructed value. The read time and the presence integers start at zero until they are set, and
 * the user status starts as active.
 */
package com.fenranex.aconyx.mcf.pager;

import com.fenranex.aconyx.mcf.addressbook.UserStatus;

/**
 * One recipient's delivery, read or response state of a sent message, with that recipient's
 * profile details. The message status is kept as the numeric text of the state: "0" sending,
 * "1" delivered, "2" cannot be delivered, "3" pending, "4" read, "5" failed, "6" accepted and
 * "7" declined.
 */
public class MessageStatusReport {

    /**
     * The message id, thread id, priority and recipient have getters only, so they are fixed once
     * the full constructor has run.
     */
    private String mMessageId;
    private String mThreadId;
    private String mPriority;
    private String mRecipient;
    private String mTitle;
    private String mFirstName;
    private String mLastName;
    private String mDepartment;
    private String mPractice;
    private String mRole;
    private String mLocation;
    /**
     * Kept as text rather than an int, so callers that need the number parse it. It is null when
     * the no-argument constructor was used.
     */
    private String mMessageStatus;
    private long mStatusUpdateTime;
    private String mPhoneNumber;
    private String mHospitalName;
    /**
     * The full constructor does not set this field, so it stays 0 until setReadTime is called.
     */
    private long mReadTime;
    private int mMCStatus;
    private int mSipStatus;
    private int mOnCallStatus;
    private int mLoginDeviceType;
    /**
     * Starts as the active id, so a report built without any user data counts as active in
     * isUserActive.
     */
    private int mUserStatus = UserStatus.ACTIVE.getId();

    /**
     * Leaves every field null or zero except the user status, which is active. Afterwards only the
     * fields that have setters can be filled.
     */
    public MessageStatusReport() {
    }

    /**
     * Fills the message and profile fields only. The read time and the four presence integers stay
     * 0, and the user status stays active.
     */
    public MessageStatusReport(String messageId, String threadId, String priority, String recipient,
            String title, String firstName, String lastName, String department, String practice,
            String role, String location, String messageStatus, long statusUpdateTime,
            String phoneNumber, String hospitalName) {
        mMessageId = messageId;
        mThreadId = threadId;
        mPriority = priority;
        mRecipient = recipient;
        mTitle = title;
        mFirstName = firstName;
        mLastName = lastName;
        mDepartment = department;
        mPractice = practice;
        mRole = role;
        mLocation = location;
        mMessageStatus = messageStatus;
        mStatusUpdateTime = statusUpdateTime;
        mPhoneNumber = phoneNumber;
        mHospitalName = hospitalName;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public String getThreadId() {
        return mThreadId;
    }

    public String getPriority() {
        return mPriority;
    }

    public String getRecipient() {
        return mRecipient;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public String getDepartment() {
        return mDepartment;
    }

    public void setDepartment(String department) {
        mDepartment = department;
    }

    public String getPractice() {
        return mPractice;
    }

    public String getRole() {
        return mRole;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    public String getMessageStatus() {
        return mMessageStatus;
    }

    public void setMessageStatus(String messageStatus) {
        mMessageStatus = messageStatus;
    }

    public long getStatusUpdateTime() {
        return mStatusUpdateTime;
    }

    public void setStatusUpdateTime(long statusUpdateTime) {
        mStatusUpdateTime = statusUpdateTime;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public String getHospitalName() {
        return mHospitalName;
    }

    public long getReadTime() {
        return mReadTime;
    }

    public void setReadTime(long readTime) {
        mReadTime = readTime;
    }

    public int getMCStatus() {
        return mMCStatus;
    }

    public void setMCStatus(int mcStatus) {
        mMCStatus = mcStatus;
    }

    public int getSipStatus() {
        return mSipStatus;
    }

    public void setSipStatus(int sipStatus) {
        mSipStatus = sipStatus;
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

    public int getUserStatus() {
        return mUserStatus;
    }

    public void setUserStatus(int userStatus) {
        mUserStatus = userStatus;
    }

    /**
     * Same rule as Message.isUserActive: only an inactive or deleted user is not active.
     */
    public boolean isUserActive() {
        // Any id other than the two listed counts as active, including values that UserStatus does
        // not define. For example, the default active id returns true, while setUserStatus with
        // the inactive id makes this return false.
        return mUserStatus != UserStatus.INACTIVE.getId() && mUserStatus != UserStatus.DELETED.getId();
    }
}
