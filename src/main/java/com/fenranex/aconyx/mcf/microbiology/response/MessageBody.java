/*
 * Patient-level payload of a microbiology reply: demographics, room and bed placement, a status
 * string and a list of MicrobiologyReport entries, each holding further nested lists. Gson fills
 * the fields from hyphenated JSON keys, and the adapter counts a load as successful only when the
 * status equals "success", ignoring case. As a Parcelable, it writes and reads its fields in one
 * shared order and hands each report in the list to MicrobiologyReport's own parcel code.
 */
package com.fenranex.aconyx.mcf.microbiology.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MessageBody implements Parcelable {

    /**
     * Parcel readers, including createTypedArrayList, use this creator to rebuild instances.
     */
    public static final Creator<MessageBody> CREATOR = new Creator<MessageBody>() {
        @Override
        public MessageBody createFromParcel(Parcel in) {
            return new MessageBody(in);
        }

        @Override
        public MessageBody[] newArray(int size) {
            return new MessageBody[size];
        }
    };

    @SerializedName("marital-status")
    @Expose
    private String maritalStatus;

    /**
     * Stays null when the JSON has no such key, so callers must handle a null list as well as an
     * empty one.
     */
    @SerializedName("microbiology-report-list")
    @Expose
    private List<MicrobiologyReport> microbiologyReportList = null;

    @SerializedName("last-name")
    @Expose
    private String lastName;

    /**
     * The adapter reads this to decide success; any other value, apart from "success" in any
     * letter case, routes to onFailure.
     */
    @SerializedName("status")
    @Expose
    private String status;

    @SerializedName("room-location-name")
    @Expose
    private String roomLocationName;

    @SerializedName("bed-id")
    @Expose
    private String bedId;

    @SerializedName("room-location")
    @Expose
    private String roomLocation;

    /**
     * Primitive long, so an absent JSON key leaves 0, and a parcel always carries a number rather
     * than null.
     */
    @SerializedName("patient-avatar-last-updated-time")
    @Expose
    private long patientAvatarLastUpdatedTime;

    @SerializedName("patient-gender")
    @Expose
    private String patientGender;

    @SerializedName("confidential")
    @Expose
    private String confidential;

    @SerializedName("first-name")
    @Expose
    private String firstName;

    @SerializedName("room-id")
    @Expose
    private String roomId;

    @SerializedName("patient-id")
    @Expose
    private String patientId;

    @SerializedName("patient-mrn")
    @Expose
    private String patientMrn;

    @SerializedName("patient-age")
    @Expose
    private String patientAge;

    /**
     * Reads in the same order writeToParcel writes: the list comes third and the long tenth, so
     * changing either side alone misaligns every field after it.
     */
    protected MessageBody(Parcel in) {
        status = in.readString();
        confidential = in.readString();
        // Returns null when the written list was null, and otherwise a new ArrayList built with
        // MicrobiologyReport.CREATOR, so null and empty lists stay distinct across a round trip.
        microbiologyReportList = in.createTypedArrayList(MicrobiologyReport.CREATOR);
        maritalStatus = in.readString();
        patientAge = in.readString();
        roomLocation = in.readString();
        roomId = in.readString();
        patientGender = in.readString();
        firstName = in.readString();
        patientAvatarLastUpdatedTime = in.readLong();
        bedId = in.readString();
        roomLocationName = in.readString();
        lastName = in.readString();
        patientMrn = in.readString();
        patientId = in.readString();
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getConfidential() {
        return confidential;
    }

    public void setConfidential(String confidential) {
        this.confidential = confidential;
    }

    public List<MicrobiologyReport> getMicrobiologyReportList() {
        return microbiologyReportList;
    }

    public void setMicrobiologyReportList(List<MicrobiologyReport> microbiologyReportList) {
        this.microbiologyReportList = microbiologyReportList;
    }

    public String getMaritalStatus() {
        return maritalStatus;
    }

    public void setMaritalStatus(String maritalStatus) {
        this.maritalStatus = maritalStatus;
    }

    public String getPatientAge() {
        return patientAge;
    }

    public void setPatientAge(String patientAge) {
        this.patientAge = patientAge;
    }

    public String getRoomLocation() {
        return roomLocation;
    }

    public void setRoomLocation(String roomLocation) {
        this.roomLocation = roomLocation;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getPatientGender() {
        return patientGender;
    }

    public void setPatientGender(String patientGender) {
        this.patientGender = patientGender;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public long getPatientAvatarLastUpdatedTime() {
        return patientAvatarLastUpdatedTime;
    }

    public void setPatientAvatarLastUpdatedTime(long patientAvatarLastUpdatedTime) {
        this.patientAvatarLastUpdatedTime = patientAvatarLastUpdatedTime;
    }

    public String getBedId() {
        return bedId;
    }

    public void setBedId(String bedId) {
        this.bedId = bedId;
    }

    public String getRoomLocationName() {
        return roomLocationName;
    }

    public void setRoomLocationName(String roomLocationName) {
        this.roomLocationName = roomLocationName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPatientMrn() {
        return patientMrn;
    }

    public void setPatientMrn(String patientMrn) {
        this.patientMrn = patientMrn;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    @Override
    public int describeContents() {
        // No file descriptors are held, so zero.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        dest.writeString(confidential);
        // Writes a count followed by each element through its own writeToParcel, or a marker for a
        // null list; createTypedArrayList reverses this.
        dest.writeTypedList(microbiologyReportList);
        dest.writeString(maritalStatus);
        dest.writeString(patientAge);
        dest.writeString(roomLocation);
        dest.writeString(roomId);
        dest.writeString(patientGender);
        dest.writeString(firstName);
        // Written as a raw long between two strings; the constructor must call readLong at the
        // same position.
        dest.writeLong(patientAvatarLastUpdatedTime);
        dest.writeString(bedId);
        dest.writeString(roomLocationName);
        dest.writeString(lastName);
        dest.writeString(patientMrn);
        dest.writeString(patientId);
    }
}
