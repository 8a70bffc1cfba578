/*
 * Holds one message recipient's identity, organisational details, avatar timestamp and status text
 * with its time. The constructor fills every field at once, and setters can change each one later.
 * getFullName builds a "Last, First" display name from the two name fields.
 */
package com.fenranex.aconyx.mcf.pager;

public class MessageAddress {
    private String mId;
    private String mTitle;
    private String mFirstName;
    private String mLastName;
    private String mRole;
    private String mPractice;
    private String mDepartment;
    private String mLocation;
    private String mHospital;
    private long mAvtarLUT;
    private String mStatus;
    private long mStatusTime;

    /**
     * Arguments are positional. Practice comes before role here, unlike the order in which the
     * fields are declared, so callers must pass them in this sequence.
     */
    public MessageAddress(String id, String title, String firstName,
                          String lastName, String practice, String role, String department, String location,
                          String hospital, long avtarLUT, String status,
                          long statusTime) {

        mId = id;
        mTitle = title;
        mFirstName = firstName;
        mLastName = lastName;
        mPractice = practice;
        mRole = role;
        mDepartment = department;
        mLocation = location;
        mHospital = hospital;
        mAvtarLUT = avtarLUT;
        mStatus = status;
        mStatusTime = statusTime;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    /**
     * "Doe" and "Jane" give "Doe, Jane". An empty first name gives "Doe," after trimming, so the
     * method returns just "Doe". A null first name is written as "null" by the concatenation and
     * gives "Doe, null".
     */
    public String getFullName() {
        String mFullName = (mLastName + ", " + mFirstName).trim();
        if (mFullName.endsWith(",")) {
            mFullName = mLastName;

        }
        return mFullName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String mFirstName) {
        this.mFirstName = mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String mLastName) {
        this.mLastName = mLastName;
    }

    public String getDepartment() {
        return mDepartment;
    }

    public void setDepartment(String mDepartment) {
        this.mDepartment = mDepartment;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String mLocation) {
        this.mLocation = mLocation;
    }

    public void setHospital(String hospital) {
        this.mHospital = hospital;
    }

    public String getHospital() {
        return mHospital;
    }

    public long getAvtarLUT() {
        return mAvtarLUT;
    }

    public void setAvtarLUT(long avtarLUT) {
        this.mAvtarLUT = avtarLUT;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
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

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    public long getStatusTime() {
        return mStatusTime;
    }

    public void setStatusTime(long statusTime) {
        this.mStatusTime = statusTime;
    }
}
