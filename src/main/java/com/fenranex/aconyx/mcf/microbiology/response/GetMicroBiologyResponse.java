/*
 * Top-level reply to a microbiology request, filled by Gson from hyphenated and camel-case JSON
 * keys, and Parcelable so it can be passed between Android components. Its patient data sits in
 * the nested MessageBody, whose status the adapter checks before passing it on. The Parcel
 * constructor and writeToParcel must read and write fields in the same order, which differs from
 * the declaration order. Nullable Booleans travel as one byte each: 0 for null, 1 for true, 2 for
 * false.
 */
package com.fenranex.aconyx.mcf.microbiology.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetMicroBiologyResponse implements Parcelable {

    /**
     * Android rebuilds instances through this creator; newArray supplies typed arrays when arrays
     * of this type are unparcelled.
     */
    public static final Creator<GetMicroBiologyResponse> CREATOR = new Creator<GetMicroBiologyResponse>() {
        @Override
        public GetMicroBiologyResponse createFromParcel(Parcel in) {
            return new GetMicroBiologyResponse(in);
        }

        @Override
        public GetMicroBiologyResponse[] newArray(int size) {
            return new GetMicroBiologyResponse[size];
        }
    };

    @SerializedName("message-type")
    @Expose
    private String messageType;

    @SerializedName("message-body")
    @Expose
    private MessageBody messageBody;

    @SerializedName("threadId")
    @Expose
    private String threadId;

    @SerializedName("message-ver")
    @Expose
    private String messageVer;

    @SerializedName("message-id")
    @Expose
    private String messageId;

    @SerializedName("message-priority")
    @Expose
    private String messagePriority;

    @SerializedName("message-expiry-date")
    @Expose
    private String messageExpiryDate;

    /**
     * Boxed rather than primitive, so a key missing from the JSON stays null instead of becoming
     * false, and the parcel code keeps that difference.
     */
    @SerializedName("loggingDisabled")
    @Expose
    private Boolean loggingDisabled;

    @SerializedName("accId")
    @Expose
    private String accId;

    @SerializedName("acknowledgement-needed")
    @Expose
    private Boolean acknowledgementNeeded;

    @SerializedName("attached")
    @Expose
    private Boolean attached;

    @SerializedName("message-timestamp")
    @Expose
    private String messageTimestamp;

    @SerializedName("message-to")
    @Expose
    private String messageTo;

    @SerializedName("soundEnabled")
    @Expose
    private Boolean soundEnabled;

    /**
     * Reads values in exactly the order writeToParcel writes them; adding, removing or moving a
     * field on one side only shifts every later read and corrupts the object.
     */
    protected GetMicroBiologyResponse(Parcel in) {
        messageType = in.readString();
        byte tmpLoggingDisabled = in.readByte();
        // Any byte other than 0 or 1 decodes to false, so 2 becomes false and 0 becomes null.
        loggingDisabled = tmpLoggingDisabled == 0 ? null : tmpLoggingDisabled == 1;
        accId = in.readString();
        threadId = in.readString();
        byte tmpSoundEnabled = in.readByte();
        soundEnabled = tmpSoundEnabled == 0 ? null : tmpSoundEnabled == 1;
        byte tmpAttached = in.readByte();
        attached = tmpAttached == 0 ? null : tmpAttached == 1;
        messageVer = in.readString();
        messageId = in.readString();
        messagePriority = in.readString();
        messageTimestamp = in.readString();
        messageTo = in.readString();
        messageExpiryDate = in.readString();
        byte tmpAcknowledgementNeeded = in.readByte();
        acknowledgementNeeded = tmpAcknowledgementNeeded == 0 ? null : tmpAcknowledgementNeeded == 1;
        // MessageBody's class loader lets the parcel find that class by name when unmarshalling; a
        // null body written by writeParcelable reads back as null.
        messageBody = in.readParcelable(MessageBody.class.getClassLoader());
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public Boolean getLoggingDisabled() {
        return loggingDisabled;
    }

    public void setLoggingDisabled(Boolean loggingDisabled) {
        this.loggingDisabled = loggingDisabled;
    }

    public String getAccId() {
        return accId;
    }

    public void setAccId(String accId) {
        this.accId = accId;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public Boolean getSoundEnabled() {
        return soundEnabled;
    }

    public void setSoundEnabled(Boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public Boolean getAttached() {
        return attached;
    }

    public void setAttached(Boolean attached) {
        this.attached = attached;
    }

    public String getMessageVer() {
        return messageVer;
    }

    public void setMessageVer(String messageVer) {
        this.messageVer = messageVer;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessagePriority() {
        return messagePriority;
    }

    public void setMessagePriority(String messagePriority) {
        this.messagePriority = messagePriority;
    }

    public String getMessageTimestamp() {
        return messageTimestamp;
    }

    public void setMessageTimestamp(String messageTimestamp) {
        this.messageTimestamp = messageTimestamp;
    }

    public String getMessageTo() {
        return messageTo;
    }

    public void setMessageTo(String messageTo) {
        this.messageTo = messageTo;
    }

    public String getMessageExpiryDate() {
        return messageExpiryDate;
    }

    public void setMessageExpiryDate(String messageExpiryDate) {
        this.messageExpiryDate = messageExpiryDate;
    }

    public Boolean getAcknowledgementNeeded() {
        return acknowledgementNeeded;
    }

    public void setAcknowledgementNeeded(Boolean acknowledgementNeeded) {
        this.acknowledgementNeeded = acknowledgementNeeded;
    }

    public MessageBody getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(MessageBody messageBody) {
        this.messageBody = messageBody;
    }

    @Override
    public int describeContents() {
        // No file descriptors are held, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(messageType);
        // Nested ternary: null maps to 0, true to 1 and false to 2; for loggingDisabled = false
        // the byte written is 2.
        dest.writeByte((byte) (loggingDisabled == null ? 0 : loggingDisabled ? 1 : 2));
        dest.writeString(accId);
        dest.writeString(threadId);
        dest.writeByte((byte) (soundEnabled == null ? 0 : soundEnabled ? 1 : 2));
        dest.writeByte((byte) (attached == null ? 0 : attached ? 1 : 2));
        dest.writeString(messageVer);
        dest.writeString(messageId);
        dest.writeString(messagePriority);
        dest.writeString(messageTimestamp);
        dest.writeString(messageTo);
        dest.writeString(messageExpiryDate);
        dest.writeByte((byte) (acknowledgementNeeded == null ? 0 : acknowledgementNeeded ? 1 : 2));
        // Writes the body's class name and then its contents, matching readParcelable at the end
        // of the constructor.
        dest.writeParcelable(messageBody, flags);
    }
}
