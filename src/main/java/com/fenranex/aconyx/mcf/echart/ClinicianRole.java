/*
 * Holds one clinician role assignment for a patient record as string fields with plain accessors.
 * It implements Parcelable, so it can travel inside a Parcel. EChartPatientDetails writes a list
 * of these with writeTypedList and reads the list back through CREATOR.
 */
package com.fenranex.aconyx.mcf.echart;

import android.os.Parcel;
import android.os.Parcelable;

public class ClinicianRole implements Parcelable {

    private String mrn;
    private String patientId;
    private String assignedStatus;
    private String roleId;

    /**
     * The transient modifier affects only Java serialization; writeToParcel and the Parcel
     * constructor still carry this field, as the last value in the sequence.
     */
    private transient String roleName;

    private String oldRoleId;

    public ClinicianRole() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: mrn, patientId, assignedStatus,
     * roleId, oldRoleId, roleName. Changing either method alone shifts every later value into the
     * wrong field.
     */
    protected ClinicianRole(Parcel source) {
        this.mrn = source.readString();
        this.patientId = source.readString();
        this.assignedStatus = source.readString();
        this.roleId = source.readString();
        this.oldRoleId = source.readString();
        this.roleName = source.readString();
    }

    /*
 * (non-Javadoc)
 * 
 * @see android.os.Parcelable#describeContents()
 */
    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.mrn);
        dest.writeString(this.patientId);
        dest.writeString(this.assignedStatus);
        dest.writeString(this.roleId);
        dest.writeString(this.oldRoleId);
        dest.writeString(this.roleName);
    }

    public String getMrn() {
        return mrn;
    }

    public void setMrn(String mrn) {
        this.mrn = mrn;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getAssignedStatus() {
        return assignedStatus;
    }

    public void setAssignedStatus(String assignedStatus) {
        this.assignedStatus = assignedStatus;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getOldRoleId() {
        return oldRoleId;
    }

    public void setOldRoleId(String oldRoleId) {
        this.oldRoleId = oldRoleId;
    }

    /**
     * This is to recreate custom object from Parcel
     */
    public static final Creator<ClinicianRole> CREATOR = new Creator<ClinicianRole>() {

        // Delegates to the Parcel constructor, so it reads the six strings in the order they were
        // written.
        @Override
        public ClinicianRole createFromParcel(Parcel source) {
            return new ClinicianRole(source);
        }

        @Override
        public ClinicianRole[] newArray(int size) {
            return new ClinicianRole[size];
        }
    };

}
