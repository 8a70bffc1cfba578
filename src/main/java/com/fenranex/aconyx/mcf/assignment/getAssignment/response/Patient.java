/*
 * Read-only Gson value for one patient of the shift. Every field is filled from the JSON key named
 * on it, and with no setters the values change only through deserialization. Unset strings stay
 * null, the avatar time stays 0, and the location keeps its initial empty object.
 */
package com.fenranex.aconyx.mcf.assignment.getAssignment.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A patient of the active shift, as the get-assignment reply lists it.
 */
public class Patient {

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("patient-name")
    private String patientName;

    @Expose
    @SerializedName("sex")
    private String sex;

    @Expose
    @SerializedName("age-with-units")
    private String ageWithUnits;

    @Expose
    @SerializedName("maritial-status")
    private String maritialStatus;

    @Expose
    @SerializedName("permanent-address")
    private String permanentAddress;

    @Expose
    @SerializedName("mrn")
    private String mrn;

    /**
     * The location starts as an empty Location, so when the key is missing getLocation returns
     * that object instead of null. The empty object's getters then return null.
     */
    @Expose
    @SerializedName("location")
    private Location location = new Location();

    @Expose
    @SerializedName("visi-device-flag")
    private String visiDeviceFlag;

    /**
     * This long stays 0 when the reply has no such key.
     */
    @Expose
    @SerializedName("patient-avatar-updated-time")
    private long patientAvatarUpdatedTime;

    @Expose
    @SerializedName("confidential")
    private String confidential;

    public String getId() {
        return id;
    }

    public String getPatientName() {
        return patientName;
    }

    public String getSex() {
        return sex;
    }

    public String getAgeWithUnits() {
        return ageWithUnits;
    }

    public String getMaritialStatus() {
        return maritialStatus;
    }

    public String getPermanentAddress() {
        return permanentAddress;
    }

    public String getMrn() {
        return mrn;
    }

    public Location getLocation() {
        return location;
    }

    public String getVisiDeviceFlag() {
        return visiDeviceFlag;
    }

    public long getPatientAvatarUpdatedTime() {
        return patientAvatarUpdatedTime;
    }

    public String getConfidential() {
        return confidential;
    }
}
