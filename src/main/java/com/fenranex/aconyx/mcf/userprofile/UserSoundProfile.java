/*
 * Mutable holder of the user's sound settings, with one getter and setter per field and no
 * validation or defaults beyond Java's 0 and false.
 * UserProfileRequests.setUserSoundProfileJSONRequest reads every field to build
 * set-sound-settings-request. It copies the ints as they stand and turns each boolean into 0 or 1.
 */
package com.fenranex.aconyx.mcf.userprofile;

/**
 * The user's sound settings as the server keeps them: sound, vibration and silent-mode alert as
 * 1 or 0, the tones and the message alert interval as indexes, the message indicator flags and
 * the video stream type.
 */
public class UserSoundProfile {

    /**
     * Sent under the key "sound" unchanged; the setter accepts any int.
     */
    private int mIsSound;
    private int mIsVibrate;
    /**
     * Sent under the key device_slient_mode_critical_msg_alert_tone, unchanged.
     */
    private int mSilentModeNotifactionSound;
    /**
     * The tone fields hold indexes; which tone an index names is decided outside this class.
     */
    private int mCallRingTone;
    private int mAlertRingTone;
    private int mMessageRingTone;
    /**
     * Holds a MessageInterval id, sent as msg_alert_interval.
     */
    private int mMessageAlertInterval;
    /**
     * Sent as msg_conv_tone: 1 when true, 0 when false.
     */
    private boolean mMsgConversationToneEnable;
    /**
     * This flag and the next three tone flags are sent inverted: true becomes 0, so a new profile,
     * still false, sends 1 for each.
     */
    private boolean mMsgCriticalToneEnable;
    private boolean mMsgNonCriticalToneEnable;
    private boolean mMsgGrpCriticalToneEnable;
    private boolean mMsgGrpNonCriticalToneEnable;
    /**
     * Both read report flags are sent as 1 when true and 0 when false.
     */
    private boolean mMsgCriticalReadReportEnable;
    private boolean mMsgNonCriticalReadReportEnable;
    /**
     * Sent as sms_alert with the inverted encoding: true becomes 0.
     */
    private boolean mOfflineSmsEnable;
    /**
     * Sent as video_stream_type unchanged.
     */
    private int mVideoStream;

    public int getIsSound() {
        return mIsSound;
    }

    public void setIsSound(int isSound) {
        mIsSound = isSound;
    }

    public int getIsVibrate() {
        return mIsVibrate;
    }

    public void setIsVibrate(int isVibrate) {
        mIsVibrate = isVibrate;
    }

    public int getSilentModeNotifactionSound() {
        return mSilentModeNotifactionSound;
    }

    public void setSilentModeNotifactionSound(int silentModeNotifactionSound) {
        mSilentModeNotifactionSound = silentModeNotifactionSound;
    }

    public int getCallRingTone() {
        return mCallRingTone;
    }

    public void setCallRingTone(int callRingTone) {
        mCallRingTone = callRingTone;
    }

    public int getAlertRingTone() {
        return mAlertRingTone;
    }

    public void setAlertRingTone(int alertRingTone) {
        mAlertRingTone = alertRingTone;
    }

    public int getMessageRingTone() {
        return mMessageRingTone;
    }

    public void setMessageRingTone(int messageRingTone) {
        mMessageRingTone = messageRingTone;
    }

    public int getMessageAlertInterval() {
        return mMessageAlertInterval;
    }

    public void setMessageAlertInterval(int messageAlertInterval) {
        mMessageAlertInterval = messageAlertInterval;
    }

    public boolean isMsgConversationToneEnable() {
        return mMsgConversationToneEnable;
    }

    public void setMsgConversationToneEnable(boolean enable) {
        mMsgConversationToneEnable = enable;
    }

    public boolean isMsgCriticalToneEnable() {
        return mMsgCriticalToneEnable;
    }

    public void setMsgCriticalToneEnable(boolean enable) {
        mMsgCriticalToneEnable = enable;
    }

    public boolean isMsgNonCriticalToneEnable() {
        return mMsgNonCriticalToneEnable;
    }

    public void setMsgNonCriticalToneEnable(boolean enable) {
        mMsgNonCriticalToneEnable = enable;
    }

    public boolean isMsgGrpCriticalToneEnable() {
        return mMsgGrpCriticalToneEnable;
    }

    public void setMsgGrpCriticalToneEnable(boolean enable) {
        mMsgGrpCriticalToneEnable = enable;
    }

    public boolean isMsgGrpNonCriticalToneEnable() {
        return mMsgGrpNonCriticalToneEnable;
    }

    public void setMsgGrpNonCriticalToneEnable(boolean enable) {
        mMsgGrpNonCriticalToneEnable = enable;
    }

    public boolean isMsgCriticalReadReportEnable() {
        return mMsgCriticalReadReportEnable;
    }

    public void setMsgCriticalReadReportEnable(boolean enable) {
        mMsgCriticalReadReportEnable = enable;
    }

    public boolean isMsgNonCriticalReadReportEnable() {
        return mMsgNonCriticalReadReportEnable;
    }

    public void setMsgNonCriticalReadReportEnable(boolean enable) {
        mMsgNonCriticalReadReportEnable = enable;
    }

    public boolean isOfflineSmsEnable() {
        return mOfflineSmsEnable;
    }

    public void setOfflineSmsEnable(boolean enable) {
        mOfflineSmsEnable = enable;
    }

    public int getVideoStream() {
        return mVideoStream;
    }

    public void setVideoStream(int videoStream) {
        mVideoStream = videoStream;
    }
}
