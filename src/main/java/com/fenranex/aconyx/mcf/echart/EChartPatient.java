/*
 * Models one patient list entry that can be carried across Parcel boundaries; entries sort by last
 * name and compare equal by patient id. The long constructor routes most values through setters,
 * and setFirstName splits a comma-separated name into first and last name before setLastName
 * overwrites the last name. writeToParcel and readFromParcel move 22 values in one fixed order.
 * EChartPatientDetails calls the base parcel methods first and appends its own fields after them,
 * so this base sequence must stay intact. The group, favourite and flagged booleans are not
 * parceled and come back false on a recreated copy.
 */
package com.fenranex.aconyx.mcf.echart;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Defines patient entry structure
 */
public class EChartPatient implements Parcelable, Comparable<EChartPatient> {
    protected String mPatientId;
    protected String mGender;
    protected String mFirstName;
    protected String mLastName;
    protected String mAge;
    protected String mMaritalStatus;
    protected String mAddress;
    protected String mpatientMRN;
    protected String mRoomLocationName;
    protected String mRoomLocation;
    protected String mRoomId;
    protected String mBedId;
    private long mPatientAvatarLUT;

    private String mConfidential;
    private String deviceFlag;

    /**
     * The constructor sets these as tag, status, percentage, but they are parceled as percentage,
     * status, tag.
     */
    private String workFlowStatus, workFlowPercentage, workFlowTag;
    /**
     * Assignment and clinician role fields are not set by either constructor; they arrive only
     * through setters or a Parcel.
     */
    private String isSelfAssigned;
    private String isAssigned;
    private String clinicianRoleId;
    private String clinicianRoleName;

    /**
     * These three flags stay false after either constructor and after unparceling, since neither
     * parcel method touches them.
     */
    private boolean mIsGroupPatient;

    private boolean isFavPatient;
    private boolean isPatientFlagged;

    /***
     * Patient Entry constructor
     *
     * @param patientID             Contains patient id
     * @param fName                 Contains first name for patient
     * @param lName                 Contains last name for patient
     * @param gender                Contains gender for patient
     * @param age                   Contains age for patient
     * @param maritalStatus         Contains marital status for patient.
     * @param address               Contains address for patient
     * @param patientMRN            Contains MRN for patient
     * @param roomLocationName      Contains location name for patient.
     * @param roomLocation          Contains location for patient
     * @param roomID                Contains room id for patient.
     * @param bedID                 Contains bed id for patient
     * @param patientAvatarLut      Latest version of patient avatar
     * @param conifidential         Patient confidential status
     */
    public EChartPatient(String patientID, String fName, String lName, String gender, String age,
                         String maritalStatus, String address, String patientMRN, String roomLocationName,
                         String roomLocation, String roomID, String bedID, long patientAvatarLut, String conifidential, String deviceflag,
                         String workflowtag, String workflowstatus, String workflowpercentage) {



        // setFirstName also writes mLastName from the comma-split name, so setLastName must stay
        // after it; in this order lName always replaces the parsed last name. fName must be
        // non-null because setFirstName splits it.
        this.setPatientId(patientID);
        this.setFirstName(fName);
        this.setLastName(lName);
        this.setGender(gender);
        this.setAge(age);
        this.setMaritalStatus(maritalStatus);
        this.setAddress(address);
        this.setPatientMRN(patientMRN);
        this.setRoomLocationName(roomLocationName);
        this.setRoomLocation(roomLocation);
        this.setRoomId(roomID);
        this.setBedId(bedID);
        this.setPatientAvatarLUT(patientAvatarLut);
        // These fields bypass their setters, which only assign, so the result is the same as
        // calling them.
        this.mConfidential = conifidential;
        this.deviceFlag = deviceflag;
        this.workFlowTag = workflowtag;
        this.workFlowStatus = workflowstatus;
        this.workFlowPercentage = workflowpercentage;
    }


    /**
     * Used by CREATOR and by EChartPatientDetails through super(source); it must consume exactly
     * the values writeToParcel wrote.
     */
    public EChartPatient(Parcel source) {
        readFromParcel(source);
    }

    public EChartPatient() {

    }

    /**
     * Mirrors writeToParcel field for field: MRN comes after bed id, the avatar time is the only
     * long, and the workflow values come as percentage, status, tag. Reordering one side alone
     * misassigns every following value, including a subclass's appended fields.
     */
    protected void readFromParcel(Parcel source) {
        this.mPatientId = source.readString();
        this.mFirstName = source.readString();
        this.mLastName = source.readString();
        this.mGender = source.readString();
        this.mAge = source.readString();
        this.mMaritalStatus = source.readString();
        this.mAddress = source.readString();
        this.mRoomLocationName = source.readString();
        this.mRoomLocation = source.readString();
        this.mRoomId = source.readString();
        this.mBedId = source.readString();
        this.mpatientMRN = source.readString();
        this.mPatientAvatarLUT = source.readLong();
        this.mConfidential = source.readString();
        this.deviceFlag = source.readString();
        this.workFlowPercentage = source.readString();
        this.workFlowStatus = source.readString();
        this.workFlowTag = source.readString();
        this.isSelfAssigned = source.readString();
        this.isAssigned = source.readString();
        this.clinicianRoleId = source.readString();
        this.clinicianRoleName = source.readString();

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

    /*
     * (non-Javadoc)
     *
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings may be null; Parcel.writeString encodes null and readString returns it.
        dest.writeString(this.mPatientId);
        dest.writeString(this.mFirstName);
        dest.writeString(this.mLastName);
        dest.writeString(this.mGender);
        dest.writeString(this.mAge);
        dest.writeString(this.mMaritalStatus);
        dest.writeString(this.mAddress);
        dest.writeString(this.mRoomLocationName);
        dest.writeString(this.mRoomLocation);
        dest.writeString(this.mRoomId);
        dest.writeString(this.mBedId);
        dest.writeString(this.mpatientMRN);
        dest.writeLong(this.mPatientAvatarLUT);
        dest.writeString(this.mConfidential);
        dest.writeString(this.deviceFlag);

        dest.writeString(this.workFlowPercentage);
        dest.writeString(this.workFlowStatus);
        dest.writeString(this.workFlowTag);

        dest.writeString(this.isSelfAssigned);
        dest.writeString(this.isAssigned);
        dest.writeString(this.clinicianRoleId);
        dest.writeString(this.clinicianRoleName);

    }

    public String getAge() {
        // Removes the whole word Years and any whitespace around it, then stores the result back
        // into mAge; for example " 45 Years " becomes "45". mAge must be non-null here. Because
        // the change is kept, later calls and the parcel see the stripped value.
        mAge = mAge.replaceAll("\\s*\\bYears\\b\\s*", "");
        // If patient age in response contains "Years" then remove it and use only age part for display.
        return mAge.trim();
    }

    public void setAge(String age) {
        this.mAge = age;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        // Null input fails at split. Part [0] becomes the first name and part [1] the last name,
        // part [2] is appended after ", ", and any further parts are dropped; for example "A,B,C"
        // gives first "A" and last "B, C".
        String input = firstName;
        String[] splits = input.split(",");
        mFirstName = splits[0];
        try {
            mLastName = splits[1];
        } catch (ArrayIndexOutOfBoundsException e) {
            mLastName = "";
        }
        if (splits.length >= 3) {
            mLastName += ", " + splits[2];
        }
        // Reached only when part [2] is empty: "A,B,,C" gives last "B, ", which trims to end in a
        // comma and is cut to "B". A trailing comma as in "A,B," never gets here, because split
        // drops trailing empty parts.
        if (mLastName.trim().endsWith(",")) {
            mLastName = mLastName.substring(0, mLastName.lastIndexOf(","));
        }
    }

    public String getLastName() {
        // Holds either the constructor's lName or the value split out by the most recent
        // setFirstName, whichever was set last.
        return mLastName;
    }

    public void setLastName(String lastname) {
        this.mLastName = lastname;
    }

    public String getMaritalStatus() {
        return mMaritalStatus;
    }

    public void setMaritalStatus(String maritialStatus) {
        this.mMaritalStatus = maritialStatus;
    }

    public String getPatientId() {
        return mPatientId;
    }

    public void setPatientId(String patientID) {
        this.mPatientId = patientID;
    }

    public String getGender() {
        return mGender;
    }

    public void setGender(String gender) {
        this.mGender = gender;
    }

    /**
     * returns complete name
     */
    public String getFullName() {
        String fullName;
        // A null, empty or literal "null" string, in any case, counts as a missing name part.
        if (mFirstName == null || mFirstName.equalsIgnoreCase("null") || mFirstName.equalsIgnoreCase("")) {
            if (mLastName == null || mLastName.equalsIgnoreCase("") || mLastName.equalsIgnoreCase("null")) {
                fullName = "";
            } else {
                // Last name only is returned trimmed.
                return mLastName.trim();
            }
        } else {
            if (mLastName == null || mLastName.equalsIgnoreCase("null") || mLastName.equalsIgnoreCase("")) {
                // First name only is returned untrimmed.
                fullName = mFirstName;
            } else {
                // Both present join as "First, Last", so first "A" and last "B" give "A, B".
                fullName = (mFirstName + ", " + mLastName).trim();
            }
        }
        return fullName;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        this.mAddress = address;
    }

    public void setPatientMRN(String patientMRN) {
        this.mpatientMRN = patientMRN;
    }

    public String getPatientMRN() {
        return mpatientMRN;
    }

    public void setBedId(String bedID) {
        this.mBedId = bedID;
    }

    public String getBedId() {
        return mBedId;
    }

    public void setRoomLocationName(String roomLocationName) {
        this.mRoomLocationName = roomLocationName;
    }

    public String getRoomLocationName() {
        return mRoomLocationName;
    }

    public void setRoomLocation(String roomLocation) {
        this.mRoomLocation = roomLocation;
    }

    public String getRoomLocation() {
        return mRoomLocation;
    }

    public void setRoomId(String roomID) {
        this.mRoomId = roomID;
    }

    public String getRoomId() {
        return mRoomId;
    }

    @Override
    public int compareTo(EChartPatient another) {
        // Orders by last name ignoring case, so "adams" sorts before "Baker"; a null last name on
        // either side makes the pair compare as 0.
        if (mLastName == null)
            return 0;
        else if (another.mLastName == null)
            return 0;
        else
            return mLastName.compareToIgnoreCase(another.mLastName);
    }

    /**
     * Return patient avatar LUT timestamp
     *
     * @return avatar LUT timestamp
     */
    public long getPatientAvatarLUT() {
        return mPatientAvatarLUT;
    }

    /**
     * Set latest patient avatar LUT
     *
     * @param patientAvatarLUT avatar LUT timestamp.
     */
    public void setPatientAvatarLUT(long patientAvatarLUT) {
        this.mPatientAvatarLUT = patientAvatarLUT;
    }

    public String getConfidential() {
        return mConfidential;
    }

    public void setConfidential(String confidential) {
        this.mConfidential = confidential;
    }

    public boolean isGroupPatient() {
        return mIsGroupPatient;
    }

    /**
     * Sets whether EChart Patient belongs to a group
     *
     * @param isGroupPatient group patient status
     */
    public void setGroupPatient(boolean isGroupPatient) {
        this.mIsGroupPatient = isGroupPatient;
    }

    /**
     * Check if EChartPatient is fav patient or not.
     *
     * @return true if favourite patient else false.
     */
    public boolean isFavPatient() {
        return isFavPatient;
    }

    /**
     * Set favourite status of patient as true or false.
     *
     * @param isFavPatient patient fav status (true or false)
     */
    public void setFavPatient(boolean isFavPatient) {
        this.isFavPatient = isFavPatient;
    }

    /**
     * Check if EChartPatient is flagged or not.
     *
     * @return true if flagged patient else false.
     */
    public boolean isPatientFlagged() {
        return isPatientFlagged;
    }

    /**
     * Set flagged status of patient as true or false.
     *
     * @param isPatientFlagged patient flag (true or false)
     */
    public void setPatientFlagged(boolean isPatientFlagged) {
        this.isPatientFlagged = isPatientFlagged;
    }

    public String getDeviceFlag() {
        return deviceFlag;
    }

    public void setDeviceFlag(String deviceFlag) {
        this.deviceFlag = deviceFlag;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality rests on patient id alone: entries with the same id are equal whatever their
        // other fields, and two entries with null ids are equal too. Subclass instances pass the
        // instanceof check.
        if (obj == this) {
            return true;
        }
        if (obj instanceof EChartPatient) {
            EChartPatient other = (EChartPatient) obj;
            if (this.mPatientId == null) {
                if (other.getPatientId() == null) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return this.mPatientId.equals(other.getPatientId());
            }
        }
        return false;
    }

    public String getWorkFlowTag() {
        return workFlowTag;
    }

    public void setWorkFlowTag(String workFlowTag) {
        this.workFlowTag = workFlowTag;
    }

    public String getWorkFlowStatus() {
        return workFlowStatus;
    }

    public void setWorkFlowStatus(String workFlowStatus) {
        this.workFlowStatus = workFlowStatus;
    }

    public String getWorkFlowPercentage() {
        return workFlowPercentage;
    }

    public void setWorkFlowPercentage(String workFlowPercentage) {
        this.workFlowPercentage = workFlowPercentage;
    }

    public String getIsSelfAssigned() {
        return isSelfAssigned;
    }

    public void setIsSelfAssigned(String isSelfAssigned) {
        this.isSelfAssigned = isSelfAssigned;
    }

    public String getIsAssigned() {
        return isAssigned;
    }

    public void setIsAssigned(String isAssigned) {
        this.isAssigned = isAssigned;
    }

    public String getClinicianRoleId() {
        return clinicianRoleId;
    }

    public void setClinicianRoleId(String clinicianRoleId) {
        this.clinicianRoleId = clinicianRoleId;
    }

    public String getClinicianRoleName() {
        return clinicianRoleName;
    }

    public void setClinicianRoleName(String clinicianRoleName) {
        this.clinicianRoleName = clinicianRoleName;
    }

    /**
     * This is to recreate custom object from Parcel
     */
    public static final Creator CREATOR = new Creator() {

        @Override
        public EChartPatient createFromParcel(Parcel source) {
            return new EChartPatient(source);
        }

        @Override
        public EChartPatient[] newArray(int size) {
            return new EChartPatient[size];
        }
    };
}
