package com.fenranex.aconyx.mcf.echart;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Defines Patient Entry detail structure.
 */

public class EChartPatientDetails extends EChartPatient implements Parcelable {
    /**
     * mMRN is separate from the parent's mpatientMRN. setMrn and getMRN use this one;
     * setPatientMRN and getPatientMRN use the parent's.
     */
    private String mHomePhone, mContactPhone, mMRN, mPatientClass;
    private String mPatientNkName;
    private String mPatientNkRelation;
    private String mPatientNkPhone;
    private long mDOB; //Date of birth
    private String mOccupation;
    private String mRace;
    private String mRelation;
    /**
     * mAddress, mConfidential and the four assignment and role fields hide the same-named fields
     * of EChartPatient. The overriding accessors use only these copies, while super.writeToParcel
     * still writes the parent's copies, so both sets are parcelled and can hold different values.
     */
    private String mAddress;
    private String mConfidential;
    private String mLanguage;
    private long mAdmissionDate; //Admission date
    private String isSelfAssigned;
    private String isAssigned;
    private String clinicianRoleId;
    private String clinicianRoleName;

    /**
     * Only this class carries the role list; a plain EChartPatient has no place for it.
     */
    private List<ClinicianRole> clinicianRoles;

    /**
     * Default Constructor
     */
    public EChartPatientDetails() {
        super();
    }

    /**
     * super(source) reads the parent's fields first. These follow in the order writeToParcel
     * writes them after super.writeToParcel. A field added in either method must go at the same
     * spot in the other.
     */
    protected EChartPatientDetails(Parcel source) {
        super(source);
        this.mHomePhone = source.readString();
        this.mContactPhone = source.readString();
        this.mMRN = source.readString();
        this.mPatientClass = source.readString();
        this.mPatientNkName = source.readString();
        this.mPatientNkRelation = source.readString();
        this.mPatientNkPhone = source.readString();
        // Date of birth and admission date travel as longs of Unix time in milliseconds. They are
        // 0 when never set.
        this.mDOB = source.readLong();
        this.mOccupation = source.readString();
        this.mRace = source.readString();
        this.mRelation = source.readString();
        this.mAddress = source.readString();
        this.mConfidential = source.readString();
        this.mLanguage = source.readString();
        this.mAdmissionDate = source.readLong();
        this.isSelfAssigned = source.readString();
        this.isAssigned = source.readString();
        this.clinicianRoleId = source.readString();
        this.clinicianRoleName = source.readString();

        // A list written as null comes back null, not empty.
        this.clinicianRoles = source.createTypedArrayList(ClinicianRole.CREATOR);

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must come first, because the parcel constructor calls super(source) before reading these
        // fields.
        super.writeToParcel(dest, flags);

        dest.writeString(this.mHomePhone);
        dest.writeString(this.mContactPhone);
        dest.writeString(this.mMRN);
        dest.writeString(this.mPatientClass);
        dest.writeString(this.mPatientNkName);
        dest.writeString(this.mPatientNkRelation);
        dest.writeString(this.mPatientNkPhone);
        dest.writeLong(this.mDOB);
        dest.writeString(this.mOccupation);
        dest.writeString(this.mRace);
        dest.writeString(this.mRelation);
        dest.writeString(this.mAddress);
        dest.writeString(this.mConfidential);
        dest.writeString(this.mLanguage);
        dest.writeLong(this.mAdmissionDate);

        dest.writeString(this.isSelfAssigned);
        dest.writeString(this.isAssigned);
        dest.writeString(this.clinicianRoleId);
        dest.writeString(this.clinicianRoleName);
        // Each role is written through ClinicianRole.writeToParcel, so that class's field order
        // applies inside this list too.
        dest.writeTypedList(this.clinicianRoles);
    }

    /**
     * This is to recreate custom object from Parcel
     */
    public static final Creator<EChartPatientDetails> CREATOR = new Creator<EChartPatientDetails>() {

        // Hides EChartPatient.CREATOR. A parcelled details object has to be read with this one to
        // keep its extra fields.
        @Override
        public EChartPatientDetails createFromParcel(Parcel source) {
            return new EChartPatientDetails(source);
        }

        @Override
        public EChartPatientDetails[] newArray(int size) {
            return new EChartPatientDetails[size];
        }
    };

    /**
     * Returns patient's home phone
     * 
     * @return Patient phone number
     */
    public String getHomePhone() {
        return mHomePhone;
    }

    /**
     * Sets patient's home phone number
     * 
     * @param mHomePhone
     *            Patient phone number
     */
    public void setHomePhone(String mHomePhone) {
        this.mHomePhone = mHomePhone;
    }

    /**
     * Returns patient's contact phone number
     * 
     * @return Patient phone number
     */
    public String getContactPhone() {
        return mContactPhone;
    }

    /**
     * Sets patient's contact phone number
     * 
     * @param mContactPhone
     *            Patient contact number
     */
    public void setContactPhone(String mContactPhone) {
        this.mContactPhone = mContactPhone;
    }

    /**
     * Returns patient's unique MRN number
     * 
     * @return Patient MRN
     */
    public String getMRN() {
        return mMRN;
    }

    /**
     * Sets patient's unique MRN
     * 
     * @param mMRN
     *            Patient MRN
     */
    public void setMrn(String mMRN) {
        // Writes this class's mMRN only; getPatientMRN still returns the parent's value.
        this.mMRN = mMRN;
    }

    /**
     * Returns patient's class
     * 
     * @return Patient class
     */
    public String getPatientClass() {
        return mPatientClass;
    }

    /**
     * Sets patient class
     * 
     * @param mPatientClass
     *            Patient class
     */
    public void setPatientClass(String mPatientClass) {
        this.mPatientClass = mPatientClass;
    }

    /**
     * Returns patient's date of birth as unix time
     * 
     * @return Date of birth of patient
     */
    public long getDOB() {
        return mDOB;
    }

    /**
     * Sets date of birth of patient
     * 
     * @param mDOB
     *            Unix time to millisecond precision
     */
    public void setDOB(long mDOB) {
        this.mDOB = mDOB;
    }

    /**
     * Returns patients occupation.
     * 
     * @return Occupation name
     */
    public String getOccupation() {
        return mOccupation;
    }

    /**
     * Sets occupation name of patient.
     * 
     * @param mOccupation
     *            occupation of patient.
     */
    public void setOccupation(String mOccupation) {
        this.mOccupation = mOccupation;
    }

    /***
     * Returns race
     * 
     * @return Race
     */
    public String getRace() {
        return mRace;
    }

    /**
     * Sets race of user.
     * 
     * @param mRace
     *            Race of user
     */
    public void setRace(String mRace) {
        this.mRace = mRace;
    }

    /**
     * Returns address of the user.
     * 
     * @return Address of patient
     */
    @Override
    public String getAddress() {
        return mAddress;
    }

    /**
     * Sets address of user.
     * 
     * @param mPatientAddress
     *            Address of user
     */
    @Override
    public void setAddress(String mPatientAddress) {
        this.mAddress = mPatientAddress;
    }

    /**
     * Set relation.
     * 
     * @param relation
     *            Relation
     */
    public void setRelation(String relation) {
        this.mRelation = relation;
    }

    /**
     * Returns relation
     * 
     * @return Relation
     */
    public String getRelation() {
        return mRelation;
    }

    /***
     * Returns next of kin name.
     * 
     * @return Name of next of kin
     */
    public String getPatientNkName() {
        return mPatientNkName;
    }

    /**
     * Sets next of kin name.
     * 
     * @param patientNkName
     *            Name of kin.
     */
    public void setPatientNkName(String patientNkName) {
        this.mPatientNkName = patientNkName;
    }

    /***
     * Returns next of kin relationship
     * 
     * @return Relation of kin.
     */
    public String getPatientNkRelation() {
        return mPatientNkRelation;
    }

    /**
     * Sets next of kin relationship.
     * 
     * @param patientNkRelation
     *            Relation of next of kin.
     */
    public void setPatientNkRelation(String patientNkRelation) {
        this.mPatientNkRelation = patientNkRelation;
    }

    /**
     * Returns next of kin phone number.
     * 
     * @return Phone number of kin.
     */
    public String getPatientNkPhone() {
        return mPatientNkPhone;
    }

    /**
     * Sets next of kin phone number
     * 
     * @param patientNkPhone
     *            Phone number of kin
     */
    public void setPatientNkPhone(String patientNkPhone) {
        this.mPatientNkPhone = patientNkPhone;
    }

    /**
     * Returns confidential status (True or false)
     * 
     * @return true or false
     */
    @Override
    public String getConfidential() {
        // setConfidential, inherited from EChartPatient, writes the parent's field, which this
        // getter never reads. Only setConfidencial changes the value returned here.
        return mConfidential;
    }

    /**
     * Sets confidential status of user (True or false)
     * 
     * @param patientConfidencial
     *            Confidential status
     */
    public void setConfidencial(String patientConfidencial) {
        this.mConfidential = patientConfidencial;
    }

    public void setLanguage(String language) {
        this.mLanguage = language;
    }

    public String getLanguage() {
        return mLanguage;
    }

    /**
     * Gets admission date of patient
     * 
     * @return Admission date
     */
    public long getAdmissionDate() {
        return mAdmissionDate;
    }

    /**
     * Sets admission date of patient
     * 
     * @param mAdmissionDate
     *            Unix time to millisecond precision
     */
    public void setAdmissionDate(long mAdmissionDate) {
        this.mAdmissionDate = mAdmissionDate;
    }

    public List<ClinicianRole> getClinicianRoles() {
        return clinicianRoles;
    }

    public void setClinicianRoles(List<ClinicianRole> clinicianRoles) {
        this.clinicianRoles = clinicianRoles;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * These overrides apply even when the object is held as an EChartPatient, so such code sees
     * this class's values, not the parent's.
     */
    @Override
    public String getIsSelfAssigned() {
        return isSelfAssigned;
    }

    @Override
    public void setIsSelfAssigned(String isSelfAssigned) {
        this.isSelfAssigned = isSelfAssigned;
    }

    @Override
    public String getIsAssigned() {
        return isAssigned;
    }

    @Override
    public void setIsAssigned(String isAssigned) {
        this.isAssigned = isAssigned;
    }

    @Override
    public String getClinicianRoleId() {
        return clinicianRoleId;
    }

    @Override
    public void setClinicianRoleId(String clinicianRoleId) {
        this.clinicianRoleId = clinicianRoleId;
    }

    @Override
    public String getClinicianRoleName() {
        return clinicianRoleName;
    }

    @Override
    public void setClinicianRoleName(String clinicianRoleName) {
        this.clinicianRoleName = clinicianRoleName;
    }
}
