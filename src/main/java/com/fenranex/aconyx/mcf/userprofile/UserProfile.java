/*
 * A mutable holder for one user's profile and settings: identity and contact details, login
 * session and times, status and cover information, account flags, notification and ringtone
 * preferences, and feature switches. Nearly every member is a plain getter and setter pair with no
 * validation, so whatever a caller stores comes back unchanged. A few accessors normalize values:
 * getUserId and getPhoneNumber turn null into an empty string, setTitle maps the text "null" to
 * empty, and getFullName builds one display string from title, last and first name. There is no
 * constructor logic and no synchronization, so fields keep Java defaults or their initializers
 * until set, and threads that share an instance must coordinate among themselves.
 */
package com.fenranex.aconyx.mcf.userprofile;

import java.util.List;

public class UserProfile {
	
    /**
     * Intended values for mCoverType. setCoverType does not check against them and stores any int,
     * and a profile whose cover type was never set reads as COVER_TYPE_NONE because int fields
     * start at 0.
     */
    public static final int COVER_TYPE_NONE = 0;    
    public static final int COVER_TYPE_COVER = 1;
    public static final int COVER_TYPE_COVERING = 2;
    
    private String  mAddress;
    /**
     * Both login timestamps are in milliseconds and stay 0 until a setter runs.
     */
    private long    mCurrentLoginTimeMs;
    private String  mCurrentMCStatus;
    private String  mBusyStatusReason;
    private boolean mCurrentSIPStatus;
    private String  mDepartment;
    private String  mExpiryReminder;
    private String  mFirstName;
    private String  mGroup;
    private String  mHospital;
    private String  mLastName;
    private String  mLocation;
    private long    mLastLoginTimeMs;
    private String  mPhoneNumber;
    private String  mSessionId;
    /**
     * Starts as "" rather than null so getFullName does not print "null" before a title is set,
     * and setTitle keeps the literal text "null" out as well.
     */
    private String  mTitle = "";
    private String  mUserId;
    private String  mPromoMessage;
    private boolean mOnCall;
    private String  mPageNumber;
    
    private int     mCoverType;
    private String  mCoverUser;
    private String  mCoverFirstName;
    private String  mCoverLastName;
    private boolean mChangePasswordRequired;
    private boolean mChangePasscodeRequired;
    private boolean mLdapAuthenticationEnabled;
    private String  mLastLoginDevice;
    private boolean mRemoteWipe;
    private boolean mOnCallIntegrationStatus;
    
    private String  mAvtarFileName;
    private String  mPasscode;
    private boolean mEscalationPathAvailable;
    private String  mPractice;
    private String  mRole;
    /**
     * Default alert preferences: sound on, vibrate and silent-mode notification off, and every
     * ringtone index and the alert interval at 0.
     */
    private boolean mIsSound = true;
    private boolean mIsVibrate = false;
    private boolean mIsSilentModeNotification = false;
    private int  mCallRingTone = 0;
    private int  mAlertRingTone = 0;
    private int  mMessageRingTone = 0;
    private int  mMessageAlertInterval = 0;
    private boolean mTeleMedicineStatus;
    private String mTCCLocation;
    
    //Patient name setting
    private int mNameMode = 1;
    /**
     * Patient link, broadcast and MC auth flags all start false until set.
     */
    private boolean mPatientDisabled = false;
    private boolean patientLinkEnabled = false;
    // Enable broadcast
    private boolean mBroadcastEnabled = false;

    //MC AUTH FLAG
    private boolean mMCAuthEnabled = false;
    /**
     * Held as text and never parsed here, so any format the caller supplies is kept as-is.
     */
    private String shiftLength;
    // message indicator configuration flags
    private boolean mMsgConversationToneEnable;
    private boolean mMsgCriticalToneEnable;
    private boolean mMsgNonCriticalToneEnable;

    private boolean mMsgGrpCriticalToneEnable;
    private boolean mMsgGrpNonCriticalToneEnable;
    private boolean mMsgCriticalReadReportEnable;
    private boolean mMsgNonCriticalReadReportEnable;

    private boolean mSmsOfflineEnable;
    
    /**
     * Starts at 0. Its accessors are named getmVideoStreamType and setmVideoStreamType, with the
     * field prefix kept.
     */
    private int mVideoStreamType;

    private boolean isShiftLeader = false;

    private int lastSeenInfo;
    /**
     * Null until set. The setter stores the caller's list reference itself, so later changes to
     * that list show through the getter.
     */
    private List<String> pushyDeviceIdList;

    private boolean isFreemiumUser;

    /**
     * Screen capture starts enabled, unlike the other feature flags, which start false.
     */
    private boolean isScreenCaptureEnabled = true;
 


	/**
	 * Never returns null: a fresh profile or setUserId(null) yields "", so callers can compare or
	 * concatenate without a null check.
	 */
	public String getUserId() {
		return mUserId == null ? "" : mUserId;
	}

	/**
	 * Stores null as given; only the getter replaces it with "".
	 */
	public void setUserId(String userId) {
		this.mUserId = userId;
	}

	public String getTitle() {
		return mTitle;
	}

	/**
	 * Any casing of "null", such as "NULL", is stored as "". A null argument throws
	 * NullPointerException because equalsIgnoreCase is called on it, so pass "" to clear the
	 * title.
	 */
	public void setTitle(String title) {
		mTitle = title.equalsIgnoreCase("null") ? "" : title;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(String firstName) {
		this.mFirstName = firstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String lastName) {
		this.mLastName = lastName;
	}

	/**
	 * Joins as "title last, first" and trims only the outer spaces. With title "Dr", last "Lee"
	 * and first "Sam" it gives "Dr Lee, Sam", and with title "" the leading space is trimmed to
	 * give "Lee, Sam". Unset names appear as "null", as in "Dr null, null", and all-empty parts
	 * leave just ",".
	 */
	public String getFullName() {
		return (mTitle + " " + mLastName + ", " + mFirstName).trim();
	}

	public String getDepartment() {
		return mDepartment;
	}

	public void setDepartment(String department) {
		this.mDepartment = department;
	}

	public String getHospital() {
		return mHospital;
	}

	public void setHospital(String hospital) {
		this.mHospital = hospital;
	}

	/**
	 * Null or any casing of "null" gives "". Otherwise the value is trimmed on every read, so "
	 * 5551234 " returns "5551234", while the field keeps the raw text from setPhoneNumber.
	 */
	public String getPhoneNumber() {
		return mPhoneNumber == null || mPhoneNumber.equalsIgnoreCase("null") ? "" : mPhoneNumber.trim();
	}

	public void setPhoneNumber(String phoneNumber) {
		this.mPhoneNumber = phoneNumber;
	}
	public String getGroup() {
		return mGroup;
	}

	public void setGroup(String group) {
		this.mGroup = group;
	}

    public String getAddress(){
        return mAddress;
    }
    
    public void setAddress(String Address){
        this.mAddress = Address;
    }

	public String getCurrentMCStatus() {
		return mCurrentMCStatus;
	}

	public void setCurrentMCStatus(String currentMCStatus) {
		this.mCurrentMCStatus = currentMCStatus;
	}

	public String getBusyStatusReason() {
		return mBusyStatusReason;
	}

	public void setBusyStatusReason(String busyStatusReason) {
		this.mBusyStatusReason = busyStatusReason;
	}

	/**
	 * Read through a get-prefixed boolean accessor; it is false until set.
	 */
	public boolean getCurrentSIPStatus() {
		return mCurrentSIPStatus;
	}

	public void setCurrentSIPStatus(boolean mCurrentSIPStatus) {
		this.mCurrentSIPStatus = mCurrentSIPStatus;
	}

	public String getSessionId() {
		return mSessionId;
	}

	public void setSessionId(String sessionId) {
		this.mSessionId = sessionId;
	}

	public String getPromoMessage() {
		return mPromoMessage;
	}

	public void setPromoMessage(String promoMessage) {
		this.mPromoMessage = promoMessage;
	}

	public String getLocation() {
		return mLocation;
	}

	public void setLocation(String location) {
		this.mLocation = location;
	}

    public long getLastLoginTimeMs() {
        return mLastLoginTimeMs;
    }

	public void setLastLoginTimeMs(long lastLoginTimeMs) {
		this.mLastLoginTimeMs = lastLoginTimeMs;
	}
	public String getExpiryReminder() {
		return mExpiryReminder;
	}

	public void setExpiryReminder(String expiryReminder) {
		this.mExpiryReminder = expiryReminder;
	}

	public String getPageNumber() {
		return mPageNumber;
	}

	public void setPageNumber(String pageNumber) {
		this.mPageNumber = pageNumber;
	}

	/**
	 * Returns the raw stored int, which should be compared with the COVER_TYPE constants. Values
	 * outside 0 to 2 are passed through.
	 */
	public int getCoverType() {
		return mCoverType;
	}

	public void setCoverType(int coverType) {
		this.mCoverType = coverType;
	}

	public String getCoverUser() {
		return mCoverUser;
	}

	public void setCoverUser(String coverUser) {
		this.mCoverUser = coverUser;
	}

	public String getCoverFirstName() {
		return mCoverFirstName;
	}

	public void setCoverFirstName(String coverFirstName) {
		this.mCoverFirstName = coverFirstName;
	}

	public String getCoverLastName() {
		return mCoverLastName;
	}

	public void setCoverLastName(String coverLastName) {
		this.mCoverLastName = coverLastName;
	}

	public boolean isChangePasswordRequired() {
		return mChangePasswordRequired;
	}

	public void setChangePasswordRequired(boolean changePasswordRequired) {
		this.mChangePasswordRequired = changePasswordRequired;
	}

	public boolean isChangePasscodeRequired() {
		return mChangePasscodeRequired;
	}

	public void setChangePasscodeRequired(boolean changePasscodeRequired) {
		this.mChangePasscodeRequired = changePasscodeRequired;
	}

	public boolean isLdapAuthenticationEnabled() {
		return mLdapAuthenticationEnabled;
	}

	public void setLdapAuthenticationEnabled(boolean ldapAuthenticationEnabled) {
		this.mLdapAuthenticationEnabled = ldapAuthenticationEnabled;
	}

	public boolean isOnCall() {
		return mOnCall;
	}

	public void setOnCall(boolean oNCall) {
		this.mOnCall = oNCall;
	}

	public String getLastLoginDevice() {
		return mLastLoginDevice;
	}

	public void setLastLoginDevice(String lastLoginDevice) {
		this.mLastLoginDevice = lastLoginDevice;
	}

	public boolean isRemoteWipe() {
		return mRemoteWipe;
	}

	public void setRemoteWipe(boolean remoteWipe) {
		this.mRemoteWipe = remoteWipe;
	}

	/**
	 * Reads mOnCallIntegrationStatus; the matching setter is setOnCallIntegrationStatus, so the
	 * names differ.
	 */
	public boolean isOnCallIntegrated() {
		return mOnCallIntegrationStatus;
	}

	public void setOnCallIntegrationStatus(boolean onCallIntegrationStatus) {
		this.mOnCallIntegrationStatus = onCallIntegrationStatus;
	}

    public void setAvtarFileName(String avtar){
        this.mAvtarFileName = avtar;
    }
    
    public String getAvtarFileName(){
       return this.mAvtarFileName;
    }

    public String getPasscode() {
        return mPasscode;
    }

    public void setPasscode(String passcode) {
        this.mPasscode = passcode;
    }

    public void setEscalationPathAvailable(boolean status) {
        this.mEscalationPathAvailable = status;
    }
    
    public boolean isEscalationPathAvailable() {
    	return mEscalationPathAvailable;
    }

    /**
     * Returns milliseconds from mCurrentLoginTimeMs, although the accessor name has no Ms suffix,
     * unlike getLastLoginTimeMs.
     */
    public long getCurrentLoginTime() {
        return mCurrentLoginTimeMs;
    }

    public void setCurrentLoginTime(long CurrentLoginTime) {
        this.mCurrentLoginTimeMs = CurrentLoginTime;
    }

    public String getPractice() {
        return mPractice;
    }

    public void setPractice(String practice) {
        this.mPractice = practice;
    }

    public String getRole() {
        return mRole;
    }

    public void setRole(String role) {
        this.mRole = role;
    }
    
    /**
     * Defaults to true, so sound is on for a profile that never received this setting.
     */
    public boolean getIsSound() {
        return mIsSound;
    }

    public void setIsSound(boolean isSound) {
        this.mIsSound = isSound;
    }

    public boolean getIsVibrate() {
        return mIsVibrate;
    }

    public void setIsVibrate(boolean isVibrate) {
        this.mIsVibrate = isVibrate;
    }
    
    /**
     * Reads mIsSilentModeNotification; it is false until set.
     */
    public boolean getSilentModeNotification() {
        return mIsSilentModeNotification;
    }

    public void setSilentModeNotification(boolean silentModeNotification) {
        this.mIsSilentModeNotification = silentModeNotification;
    }

    /**
     * Ringtone values are stored as given with no range check, and 0 is both the default and a
     * possible real choice.
     */
    public int getCallRingTone() {
        return mCallRingTone;
    }

    public void setCallRingTone(int callRingTone) {
        this.mCallRingTone = callRingTone;
    }

    public int getMessageRingTone() {
        return mMessageRingTone;
    }

    public void setMessageRingTone(int messageRingTone) {
        this.mMessageRingTone = messageRingTone;
    }

    public int getAlertRingTone() {
        return mAlertRingTone;
    }

    public void setAlertRingTone(int alertRingTone) {
        this.mAlertRingTone = alertRingTone;
    }

    /**
     * Stored unchecked; 0 until set.
     */
    public int getMessageAlertInterval() {
        return mMessageAlertInterval;
    }

    public void setMessageAlertInterval(int messageAlertInterval) {
        this.mMessageAlertInterval = messageAlertInterval;
    }
    
    public void setTeleMedicineStatus(boolean status) {
    	mTeleMedicineStatus = status;
    }
    
    public boolean isTeleMedicineStatus() {
    	return mTeleMedicineStatus;
    }
    
    public void setTCCLocation(String tccLoc) {
    	mTCCLocation = tccLoc;
    }
    
    public String getTCCLocation() {
    	return mTCCLocation;
    }
    
    /**
     * Defaults to 1, not 0, so an unset profile reports mode 1.
     */
    public int getNameMode() {
    	return mNameMode;
    }
    
    public void setNameMode(int nameMode) {
    	mNameMode = nameMode;
    }
    
    public boolean isPatientDisabled() {
    	return mPatientDisabled;
    }
    
    public void setPatientDisabled(boolean PatientDisabled) {
    	mPatientDisabled = PatientDisabled;
    }
    
	public boolean isBroadcastEnabled() {
		return mBroadcastEnabled;
	}

	public void setBroadcastEnabled(boolean broadcastEnabled) {
		this.mBroadcastEnabled = broadcastEnabled;
	}

	/**
	 * MC auth is off until setMCAuthEnabled(true) is called.
	 */
	public boolean isMCAuthEnabled() {
		return mMCAuthEnabled;
	}
    
	public void setMCAuthEnabled(boolean mcAuthEnabled) {
		this.mMCAuthEnabled = mcAuthEnabled;
	}

 /**
  * This and the following message tone and read-report flags all start false, so each is off until
  * its setter runs.
  */
 public boolean isMsgConversationToneEnable() {
     return mMsgConversationToneEnable;
 }

  public void setMsgConversationToneEnable(boolean msgconvtone){
    this.mMsgConversationToneEnable = msgconvtone;
  }

 public boolean isMsgCriticalToneEnable() {
     return mMsgCriticalToneEnable;
 }

 public void setMsgCriticalToneEnable(boolean msgCriticaltone){
   this.mMsgCriticalToneEnable = msgCriticaltone;
 }

 public boolean isMsgNonCriticalToneEnable() {
     return mMsgNonCriticalToneEnable;
 }

  public void setMsgNonCriticalToneEnable(boolean msgnonCriticaltone){
    this.mMsgNonCriticalToneEnable = msgnonCriticaltone;
  }

  public boolean isMsgGrpCriticalToneEnable() {
      return mMsgGrpCriticalToneEnable;
  }

  public void setMsgGrpCriticalToneEnable(boolean msggrpCriticaltone){
    this.mMsgGrpCriticalToneEnable = msggrpCriticaltone;
  }

  public boolean isMsgGrpNonCriticalToneEnable() {
      return mMsgGrpNonCriticalToneEnable;
  }

   public void setMsgGrpNonCriticalToneEnable(boolean msggrpnonCriticaltone){
     this.mMsgGrpNonCriticalToneEnable = msggrpnonCriticaltone;
   }

   public boolean isMsgCriticalReadReportEnable() {
       return mMsgCriticalReadReportEnable;
   }

   public void setMsgCriticalReadReportEnable(boolean msgCriticalReadReport){
     this.mMsgCriticalReadReportEnable = msgCriticalReadReport;
   }

   public boolean isMsgNonCriticalReadReportEnable() {
       return mMsgNonCriticalReadReportEnable;
   }

   public void setMsgNonCriticalReadReportEnable(boolean msgnonCriticalReadReport){
     this.mMsgNonCriticalReadReportEnable = msgnonCriticalReadReport;
   }

   /**
    * Reads mSmsOfflineEnable; the accessor pair is named OfflineSms while the field is named
    * SmsOffline.
    */
   public boolean isOfflineSmsEnable() {
       return mSmsOfflineEnable;
   }

   public void setOfflineSmsEnable(boolean smsofflinEnable){
     this.mSmsOfflineEnable = smsofflinEnable;
   }

   public boolean isPatientLinkEnabled() {
   return patientLinkEnabled;
 }

 public void setPatientLinkEnabled(boolean patientLinkEnabled) {
   this.patientLinkEnabled = patientLinkEnabled;
 }

 public String getShiftLength() {
   return shiftLength;
 }

 public void setShiftLength(String shiftLength) {
   this.shiftLength = shiftLength;
 }

 /**
  * Returns 0 until setmVideoStreamType stores a value.
  */
 public int getmVideoStreamType() {
   return mVideoStreamType;
 }

 public void setmVideoStreamType(int mVideoStreamType) { this.mVideoStreamType = mVideoStreamType; }

  /**
   * Starts false; the field shares its name with this accessor.
   */
  public boolean isShiftLeader() { return isShiftLeader; }

  public void setShiftLeader(boolean shiftLeader) { isShiftLeader = shiftLeader; }
  
  /**
   * An int that starts at 0 and is stored unchecked.
   */
  public int getLastSeenInfo() {
    return lastSeenInfo;
  }
  
  public void setLastSeenInfo(int lastSeenInfo) {
    this.lastSeenInfo = lastSeenInfo;
  }

    /**
     * May return null, and returns the same list object passed to the setter, not a copy.
     */
    public List<String> getPushyDeviceIdList() {
        return pushyDeviceIdList;
    }

    public void setPushyDeviceIdList(List<String> pushyDeviceIdList) {
        this.pushyDeviceIdList = pushyDeviceIdList;
    }

    /**
     * Starts false; the setter is named setIsFreemiumUser, not setFreemiumUser.
     */
    public boolean isFreemiumUser(){ return isFreemiumUser; }

    public void setIsFreemiumUser(boolean isFreemiumUser) {
         this.isFreemiumUser = isFreemiumUser;
    }
    

    /**
     * Returns true until setScreenCaptureEnabled(false) is called.
     */
    public boolean isScreenCaptureEnabled() {
        return isScreenCaptureEnabled;
    }

    public void setScreenCaptureEnabled(boolean screenCaptureEnabled) {
        isScreenCaptureEnabled = screenCaptureEnabled;
    }


}
