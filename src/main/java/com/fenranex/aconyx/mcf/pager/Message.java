/*
 * Holds one pager message: sender details, body, recipients, group data, timestamps and integer or
 * boolean status flags, mostly as plain get/set pairs. A few getters normalise server values:
 * null, empty strings and the literal text "null" (in any case) become "" or null, so callers test
 * only one form. setMessage decodes HTML entities as the body is stored. Group details are kept as
 * a JSON string and parsed with Gson on each request. Equality depends only on the message id. The
 * nested RepliedMessage carries the quoted message that a reply refers to.
 */
package com.fenranex.aconyx.mcf.pager;

import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.addressbook.ContactLabel;
import com.fenranex.aconyx.mcf.addressbook.UserStatus;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.groupPolicy.response.Group;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.mmc.MyMeeting;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Objects;

public class Message {


    private String mId;
    /**
     * This is the sender id that isIgnoredMessage compares against, ignoring case. The field is
     * public and not final, so other code can reassign it at runtime.
     */
    public static String GROUP_POLICY_ADMIN = "admin-account@company.example";
    private String mThreadId;
    private String mSenderId;
    private String mSenderTitle;
    private String mSenderFirstName;
    private String mSenderLastName;
    private String mSenderRole;
    private String mSenderDepartment;
    private String mSenderLocation;
    private String mSenderHospital;
    private String mSenderPractice;
    private String mMessage;
    /**
     * This defaults to the empty string rather than null, as do the three recipient-group fields
     * below and mCoverId, so string methods can be called on them before any setter runs.
     */
    private String mAudioDuration = "";
    private String mVoiceMessageId;
    /**
     * This defaults to a single space, not an empty string, so isEmpty() on an unset attachment id
     * returns false.
     */
    private String mImageAttId = " ";
    private int mMessageFolder;
    private String mReceivers;
    /**
     * Both setIsRead and setLocalReadFlag write this one field, and their getters read it, so the
     * two names are interchangeable.
     */
    private int mIsRead = 0;
    private String mRecepientGroupType = "";
    private String mRecepientGroupName = "";
    private String mRecepientGroupId = "";
    private String[] mRecepientIdList;
    private String[] mRecepientNameList;
    private String mUserFirstName = null;
    private long mLocalTime;
    private long mServerTime;
    private int mType;
    private int mIsVoiceDownloaded;
    private int mIsImageAttDownloaded;
    private int mIsReplied;
    private int mIsAcknowledged;
    private int mLoginDeviceType;
    private int mSipStatus;
    private int mMcStatus;
    private String mPriority;
    private long mExpiryDate;
    private String mPhoneNumber;
    private String mCoverId = "";
    private ArrayList<ContactLabel> mLabelList;
    private ArrayList<MessageAddress> mToUserList;
    private EChartReportAttachment mPatientReportAttachment;
    private int mDeleteStatus = 0;
    private int mOnCallStatus;
    /**
     * This is the text status set by setUserStatus(String). It is separate from the int userStatus
     * below, which setUserStatus(int) sets and isUserActive reads.
     */
    private String mUserStatus;
    private long mResponseTime;
    private int mResponseStatus;
    private boolean isExpanded = false;
    private int mEscalationStatus;
    private String mMessageStatus;
    private boolean mBroadcastMsg = false;
    private long mSenderAvtarLUT;
    /**
     * Escalation counts as needed until setNeedEscalation(false) is called.
     */
    private boolean mNeedEscalation = true;
    private ArrayList<Contact> mRecipientList;
    private ArrayList<String> mTagList;
    private MyMeeting mMeetingDetails;
    private long mReadTime;
    private boolean mIsArchivedThread;
    private boolean isToBeDelivered;
    /**
     * Raw JSON text for a Group. getGroupMessageDetails parses it on every call and does not cache
     * the result.
     */
    private String groupDetails;
    private RepliedMessage repliedMessage;
    private int pagerType = 0;
    /**
     * Starts as the ACTIVE id, so isUserActive returns true until setUserStatus(int) stores
     * INACTIVE or DELETED.
     */
    private int userStatus = UserStatus.ACTIVE.getId();


    /**
     * This is stored as given. Its getter turns empty and "null" values into null.
     */
    private String replyPolicyPagerId;
    private int unseenCount;

    public int getUnseenCount() {
        return unseenCount;
    }

    public void setUnseenCount(int unseenCount) {
        this.unseenCount = unseenCount;
    }


    public String getId() {
        return mId;
    }

    /**
     * Two messages are equal when their ids are equal. Two messages whose ids are both null also
     * compare equal, because Objects.equals(null, null) is true.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Message message = (Message) o;
        return Objects.equals(mId, message.mId);
    }


    public void setId(String mId) {
        this.mId = mId;
    }

    public String getThreadId() {
        return mThreadId;
    }

    public void setThreadId(String mThreadId) {
        this.mThreadId = mThreadId;
    }

    public String getSenderId() {
        return mSenderId;
    }

    public void setSenderId(String mSenderId) {
        this.mSenderId = mSenderId;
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

    /**
     * Returns "" for null or the text "null" in any case, so callers can concatenate the result
     * directly. getSenderPractice and getSenderLocation follow the same rule, while
     * getSenderDepartment returns the raw value.
     */
    public String getSenderRole() {
        if (mSenderRole != null && !mSenderRole.equalsIgnoreCase("null")) {
            return mSenderRole;
        } else {
            return "";
        }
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
        if (mSenderPractice != null && !mSenderPractice.equalsIgnoreCase("null")) {
            return mSenderPractice;
        } else {
            return "";
        }
    }

    public void setSenderPractice(String mSenderPractice) {
        this.mSenderPractice = mSenderPractice;
    }

    public String getSenderLocation() {
        if (mSenderLocation != null && !mSenderLocation.equalsIgnoreCase("null")) {
            return mSenderLocation;
        } else {
            return "";
        }
    }

    public void setSenderLocation(String mSenderLocation) {
        this.mSenderLocation = mSenderLocation;
    }

    public String getMessage() {
        return mMessage;
    }


    /**
     * Decodes four HTML entities in place. They are matched without the trailing ';', so "a &lt b"
     * becomes "a < b". A null message is stored unchanged.
     */
    public void setMessage(String mMessage) {

        // Each contains check only avoids a needless replaceAll scan; the result would be the same
        // without it. The search texts hold no regex metacharacters, so replaceAll matches them
        // literally.
        if (mMessage != null) {
            if (mMessage.contains("&lt")) {
                mMessage = mMessage.replaceAll("&lt", "<");
            }
            if (mMessage.contains("&gt")) {
                mMessage = mMessage.replaceAll("&gt", ">");
            }

            if (mMessage.contains("&quot")) {
                mMessage = mMessage.replaceAll("&quot", "\"");
            }

            if (mMessage.contains("&#x27")) {
                mMessage = mMessage.replaceAll("&#x27", "'");
            }
        }


        this.mMessage = mMessage;


    }

    public String getPriority() {
        return mPriority;
    }

    public void setPriority(String mPriority) {
        this.mPriority = mPriority;
    }

    public long getExpiryDate() {
        return mExpiryDate;
    }

    public void setExpiryDate(long mExpiryDate) {
        this.mExpiryDate = mExpiryDate;
    }

    public String getVoiceMessageId() {
        return mVoiceMessageId;
    }

    public void setVoiceMessageId(String mVoiceMessageId) {
        this.mVoiceMessageId = mVoiceMessageId;
    }

    public String getImageAttId() {
        return mImageAttId;
    }

    public void setImageAttId(String mImageAttId) {
        this.mImageAttId = mImageAttId;
    }

    public void setMessageFolder(int mMessageFolder) {
        this.mMessageFolder = mMessageFolder;
    }

    public int getmMessageFolder() {
        return mMessageFolder;
    }

    public void setReceivers(String mReceivers) {
        this.mReceivers = mReceivers;
    }

    public String getReceivers() {
        return mReceivers;
    }

    public void setLocalReadFlag(int mLocalReadFlag) {
        this.mIsRead = mLocalReadFlag;
    }

    public int getLocalReadFlag() {
        return mIsRead;
    }

    public String getRecepientGroupId() {
        return mRecepientGroupId;
    }

    public void setRecepientGroupId(String mRecepientGroupId) {
        this.mRecepientGroupId = mRecepientGroupId;
    }

    public String getRecepientGroupType() {
        return mRecepientGroupType;
    }

    public void setRecepientGroupType(String mRecepientGroupType) {
        this.mRecepientGroupType = mRecepientGroupType;
    }

    public String getRecepientGroupName() {
        return mRecepientGroupName;
    }

    public void setRecepientGroupName(String mRecepientGroupName) {
        this.mRecepientGroupName = mRecepientGroupName;
    }

    public long getLocalTime() {
        return mLocalTime;
    }

    public void setLocalTime(long mLocalTime) {
        this.mLocalTime = mLocalTime;
    }

    public long getServerTime() {
        return mServerTime;
    }

    public void setServerTime(long mServerTime) {
        this.mServerTime = mServerTime;
    }

    public int getType() {
        return mType;
    }

    public void setType(int mType) {
        this.mType = mType;
    }

    public int getIsVoiceDownloaded() {
        return mIsVoiceDownloaded;
    }

    public void setIsVoiceDownloaded(int mIsVoiceDownloaded) {
        this.mIsVoiceDownloaded = mIsVoiceDownloaded;
    }

    public int getIsImageAttDownloaded() {
        return mIsImageAttDownloaded;
    }

    public void setIsImageAttDownloaded(int mIsImageAttDownloaded) {
        this.mIsImageAttDownloaded = mIsImageAttDownloaded;
    }

    public int getIsReplied() {
        return mIsReplied;
    }

    public void setIsReplied(int mIsReplied) {
        this.mIsReplied = mIsReplied;
    }

    public int getIsRead() {
        return mIsRead;
    }


    public void setIsRead(int mIsRead) {
        this.mIsRead = mIsRead;
    }

    public int getIsAcknowledged() {
        return mIsAcknowledged;
    }

    public void setIsAcknowledged(int mIsAcknowledged) {
        this.mIsAcknowledged = mIsAcknowledged;
    }

    public String[] getRecepientIdList() {
        return mRecepientIdList;
    }

    public void setRecepientIdList(String[] mRecepientIdList) {
        this.mRecepientIdList = mRecepientIdList;
    }

    public void setRecepientNameList(String[] mRecepientNameList) {
        this.mRecepientNameList = mRecepientNameList;
    }

    /**
     * "Doe" and "Jane" give "Doe, Jane". An empty first name gives "Doe, ", which trims to "Doe,"
     * and falls back to "Doe". A null first name gives "Doe, null", because string concatenation
     * writes null as "null".
     */
    public String getSenderFullName() {
        String mFullName = (mSenderLastName + ", " + mSenderFirstName).trim();
        if (mFullName.endsWith(",")) {
            mFullName = mSenderLastName;

        }
        return mFullName;
    }

    public int getMCStatus() {
        return mMcStatus;
    }

    public void setMCStatus(int mMCStatus) {
        this.mMcStatus = mMCStatus;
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

    public void setOnCallStatus(int onCallStatus) {
        this.mOnCallStatus = onCallStatus;
    }

    public int getLoginDeviceType() {
        return mLoginDeviceType;
    }

    public void setLoginDeviceType(int mLoginDeviceType) {
        this.mLoginDeviceType = mLoginDeviceType;
    }

    /**
     * This overload sets the text status mUserStatus. The int overload further down sets the
     * separate field that isUserActive checks.
     */
    public void setUserStatus(String userStatus) {
        this.mUserStatus = userStatus;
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

    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }

    /**
     * Null, empty and the exact text "null" all count as no cover. The check for "null" here is
     * case-sensitive, unlike the sender getters.
     */
    public boolean isCoverPresent() {
        return mCoverId != null && !mCoverId.equals("null") && !mCoverId.equals("");
    }

    public void setSipStatus(int sipStatus) {
        this.mSipStatus = sipStatus;
    }

    public int getSipStatus() {
        return mSipStatus;
    }

    public int getDeleteStatus() {
        return mDeleteStatus;
    }

    public void setDeleteStatus(int deleteStatus) {
        this.mDeleteStatus = deleteStatus;
    }

    public boolean isBroadcastMsg() {
        return mBroadcastMsg;
    }

    public void setBroadcastMsgStatus(boolean mBroadcastMsg) {
        this.mBroadcastMsg = mBroadcastMsg;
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

    public void setResponseStatus(int mResponseStatus) {
        this.mResponseStatus = mResponseStatus;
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

    public void setNeedEscalation(boolean mNeedEscalation) {
        this.mNeedEscalation = mNeedEscalation;
    }

    public ArrayList<ContactLabel> getLabelList() {
        return mLabelList;
    }

    public void setLabelList(ArrayList<ContactLabel> mLabelList) {
        this.mLabelList = mLabelList;
    }

    public ArrayList<MessageAddress> getToUserList() {
        return mToUserList;
    }

    public void setToUserList(ArrayList<MessageAddress> mToUserList) {
        this.mToUserList = mToUserList;
    }

    public void setAudioDuration(String mAudioDuration) {
        this.mAudioDuration = mAudioDuration;
    }

    public String getAudioDuration() {
        return mAudioDuration;
    }

    public void setPatientReportAttachment(EChartReportAttachment mPatientReportAttachment) {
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
        return mRecipientList;
    }

    public void setRecipientList(ArrayList<Contact> mRecipientList) {
        this.mRecipientList = mRecipientList;
    }

    public ArrayList<String> getTagList() {
        return mTagList;
    }

    public void setTagList(ArrayList<String> mTagList) {
        this.mTagList = mTagList;
    }

    public MyMeeting getMeetingDetails() {
        return mMeetingDetails;
    }

    public void setMeetingDetails(MyMeeting mMeetingDetails) {
        this.mMeetingDetails = mMeetingDetails;
    }

    public long getReadTime() {
        return mReadTime;
    }

    public void setReadTime(long mReadTime) {
        this.mReadTime = mReadTime;
    }

    public boolean isArchivedThread() {
        return mIsArchivedThread;
    }

    public void setArchivedThread(boolean mIsArchivedThread) {
        this.mIsArchivedThread = mIsArchivedThread;
    }

    public boolean isToBeDelivered() {
        return isToBeDelivered;
    }

    public void setToBeDelivered(boolean toBeDelivered) {
        isToBeDelivered = toBeDelivered;
    }

    public String getGroupDetails() {
        return groupDetails;
    }

    public void setGroupDetails(String groupDetails) {
        this.groupDetails = groupDetails;
    }

    /**
     * Returns a Group only when the stored JSON is present, parses without error and yields a
     * group id that is neither empty nor "null". In every other case it returns null.
     */
    public Group getGroupMessageDetails() {
        Group groupDetails = null;
        try {
            if (getGroupDetails() != null && !getGroupDetails().isEmpty() && !getGroupDetails().equalsIgnoreCase("null")) {
                Gson gson = new Gson();
                groupDetails = gson.fromJson(this.groupDetails, Group.class);
                // A parsed object without a usable group id is treated the same as no group
                // details at all.
                if (groupDetails != null && groupDetails.getGroupId() != null && !groupDetails.getGroupId().isEmpty() && !groupDetails.getGroupId().equalsIgnoreCase("null")) {
                    return groupDetails;
                }
            }
        } catch (Exception e) {
            // Gson parse failures are logged and swallowed, so malformed JSON gives the same null
            // as missing JSON.
            LogAdapter.trace("group details", e);
        }
        return null;
    }

    public String getReplyPolicyPagerId() {
        // Empty and "null" ids are turned into null, so callers need only a null check.
        if (replyPolicyPagerId != null && !replyPolicyPagerId.isEmpty() && !replyPolicyPagerId.equalsIgnoreCase("null")) {
            return replyPolicyPagerId;
        }
        return null;
    }

    public void setReplyPolicyPagerId(String replyPolicyPagerId) {
        this.replyPolicyPagerId = replyPolicyPagerId;
    }

    public RepliedMessage getRepliedMessage() {
        if (repliedMessage == null) return null;
        return repliedMessage;
    }

    public void setRepliedMessage(RepliedMessage repliedMessage) {
        this.repliedMessage = repliedMessage;
    }

    public void setPagerType(int pagerType) {
        this.pagerType = pagerType;
    }

    public int getPagerType() {
        return pagerType;
    }

    /**
     * True only when the sender id matches GROUP_POLICY_ADMIN, ignoring case. A null sender is
     * never ignored.
     */
    public boolean isIgnoredMessage() {
        return mSenderId!=null && mSenderId.equalsIgnoreCase(GROUP_POLICY_ADMIN);
    }

    public void setUserStatus(int userStatus) {
        this.userStatus = userStatus;
    }

    /**
     * Any id other than INACTIVE and DELETED counts as active, including ids outside those defined
     * in UserStatus.
     */
    public boolean isUserActive() {
        return userStatus != UserStatus.INACTIVE.getId() && userStatus != UserStatus.DELETED.getId();
    }

    /**
     * An inner, non-static class, so creating one directly needs an enclosing Message instance.
     */
    public class RepliedMessage {
        String senderTitle;
        String firstName;
        String lastName;
        String message;
        long dateTime;

        /**
         * Trims the stored text and writes it back, so one call changes the field: "  ok  " is
         * stored as "ok". Null, blank and "null" then return null.
         */
        public String getMessage() {
            if (message != null) {
                message = message.trim();
            }
            if (message == null || message.isEmpty() || message.equalsIgnoreCase("null")) {
                return null;
            }
            return message;
        }


        public void setMessage(String message) {
            this.message = message;
        }

        public String getSenderTitle() {
            return senderTitle;
        }

        public void setSenderTitle(String senderTitle) {
            this.senderTitle = senderTitle;
        }

        public String getFirstName() {
            return firstName;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public void setLastName(String lastName) {
            this.lastName = lastName;
        }

        public long getDateTime() {
            return dateTime;
        }

        public void setDateTime(long dateTime) {
            this.dateTime = dateTime;
        }
    }
}
