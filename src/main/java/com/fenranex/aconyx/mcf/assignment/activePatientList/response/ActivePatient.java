/*
 * Receives one patient entry of the active patient list reply through Gson, each field read from
 * the hyphenated key in its @SerializedName. Keys absent from the reply leave the string fields
 * null and the avatar time 0. Every field except the avatar time is a string, so ages, flags and
 * ids are compared as text.
 */
package com.fenranex.aconyx.mcf.assignment.activePatientList.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One patient of the active patient list reply.
 */
public class ActivePatient {
    @SerializedName("patient-id")
    @Expose
    private String patientId;
    @SerializedName("first-name")
    @Expose
    private String firstName;
    @SerializedName("last-name")
    @Expose
    private String lastName;
    @SerializedName("patient-gender")
    @Expose
    private String patientGender;
    /**
     * Kept as a string; Gson's string reading also accepts a JSON number here and stores its text.
     */
    @SerializedName("patient-age")
    @Expose
    private String patientAge;
    @SerializedName("marital-status")
    @Expose
    private String maritalStatus;
    @SerializedName("patient-address")
    @Expose
    private String patientAddress;
    @SerializedName("patient-mrn")
    @Expose
    private String patientMrn;
    /**
     * The room location name and the room location arrive under separate keys and are kept apart.
     */
    @SerializedName("room-location-name")
    @Expose
    private String roomLocationName;
    @SerializedName("room-location")
    @Expose
    private String roomLocation;
    @SerializedName("room-id")
    @Expose
    private String roomId;
    @SerializedName("bed-id")
    @Expose
    private String bedId;
    /**
     * The only numeric field; a JSON null or a missing key leaves it at 0, because Gson does not
     * set null on a primitive.
     */
    @SerializedName("patient-avatar-last-updated-time")
    @Expose
    private long patientAvatarLastUpdatedTime;
    /**
     * A string, not a boolean, so any check of it is a text comparison.
     */
    @SerializedName("confidential")
    @Expose
    private String confidential;
    @SerializedName("device-flag")
    @Expose
    private String visiDeviceFlag;

    /**
     * The getters return the deserialized values as they are; nothing trims or defaults them.
     */
    public String getPatientId() {
        return patientId;
    }

    /**
     * The setters let code change an entry after parsing; the values are not validated.
     */
    public void setPatientId(String patientId) {
        this.patientId = patientId;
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

    public String getPatientGender() {
        return patientGender;
    }

    public void setPatientGender(String patientGender) {
        this.patientGender = patientGender;
    }

    public String getPatientAge() {
        return patientAge;
    }

    public void setPatientAge(String patientAge) {
        this.patientAge = patientAge;
    }

    public String getMaritalStatus() {
        return maritalStatus;
    }

    public void setMaritalStatus(String maritalStatus) {
        this.maritalStatus = maritalStatus;
    }

    /**
     * patientAddress has no setter, so only Gson's reflective reading fills it; visiDeviceFlag is
     * filled the same way.
     */
    public String getPatientAddress() {
        return patientAddress;
    }

    public String getPatientMrn() {
        return patientMrn;
    }

    public void setPatientMrn(String patientMrn) {
        this.patientMrn = patientMrn;
    }

    public String getRoomLocationName() {
        return roomLocationName;
    }

    public void setRoomLocationName(String roomLocationName) {
        this.roomLocationName = roomLocationName;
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

    public String getBedId() {
        return bedId;
    }

    public void setBedId(String bedId) {
        this.bedId = bedId;
    }

    public long getPatientAvatarLastUpdatedTime() {
        return patientAvatarLastUpdatedTime;
    }

    public void setPatientAvatarLastUpdatedTime(long patientAvatarLastUpdatedTime) {
        this.patientAvatarLastUpdatedTime = patientAvatarLastUpdatedTime;
    }

    public String getConfidential() {
        return confidential;
    }

    public void setConfidential(String confidential) {
        this.confidential = confidential;
    }

    public String getVisiDeviceFlag() {
        return visiDeviceFlag;
    }
}
