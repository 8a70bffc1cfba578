/*
 * Parcelable set of criteria for the telemedicine physician search: free text, specialty,
 * language, a gender code and a telemedicine status. A new filter starts with empty strings,
 * gender -1 and status 1. It travels between Android components through a Parcel. Reading a filter
 * back depends on readFromParcel taking the fields in exactly the order writeToParcel wrote them.
 */
package com.fenranex.aconyx.mcf.telemedicine;

import android.os.Parcel;
import android.os.Parcelable;

public class TeleMedicineFilter implements Parcelable {
    private String mSearchString = "";
    private String mSpeciality = "";
    private String mLanguage = "";
    /**
     * -1 means no gender is chosen; getGenderInitials maps 0 to "M", 1 to "F", and every other
     * value to "".
     */
    private int mGender = -1;
    private int mTeleMedicineStatus = 1;
    
    /**
     * Android locates the unparceling factory by this exact static field name; each parcel goes
     * through the Parcel constructor.
     */
    @SuppressWarnings("rawtypes")
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public TeleMedicineFilter createFromParcel(Parcel source) {
            return new TeleMedicineFilter(source);
        }

        @Override
        public TeleMedicineFilter[] newArray(int size) {
            return new TeleMedicineFilter[size];
        }
    };
    
    /**
     * Repeats the field initializers, so a default filter has empty text fields, gender -1 and
     * status 1.
     */
    public TeleMedicineFilter() {
        mSearchString = "";
        mSpeciality = "";
        mLanguage = "";
        mGender = -1;
        mTeleMedicineStatus = 1;
    }
    
    public TeleMedicineFilter(Parcel source) {
        readFromParcel(source);
    }
    
    /**
     * Must read three strings and then two ints in the same order writeToParcel writes them;
     * swapping any two on one side shifts values into the wrong fields.
     */
    protected void readFromParcel(Parcel source) {
        mSearchString = source.readString();
        mSpeciality = source.readString();
        mLanguage = source.readString();
        mGender = source.readInt();
        mTeleMedicineStatus = source.readInt();
    }
    
    @Override
    public int describeContents() {
        // 0 tells Android the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags argument is not used; the strings may be null, because Parcel.writeString
        // accepts null and readString returns it.
        dest.writeString(mSearchString);
        dest.writeString(mSpeciality);
        dest.writeString(mLanguage);
        dest.writeInt(mGender);
        dest.writeInt(mTeleMedicineStatus);
    }
    
    public String getSearchString() {
        return mSearchString;
    }
    public void setSearchString(String searchString) {
        mSearchString = searchString;
    }
    public String getSpeciality() {
        return mSpeciality;
    }
    public void setSpeciality(String mSpeciality) {
        this.mSpeciality = mSpeciality;
    }
    public String getLanguage() {
        return mLanguage;
    }
    public void setLanguage(String mLanguage) {
        this.mLanguage = mLanguage;
    }
    public int getGender() {
        return mGender;
    }
    /**
     * A filter with gender 1 gives "F", while the default -1 gives an empty string.
     */
    public String getGenderInitials() {
        String genderStr = "";
        if (mGender == 0) {
            genderStr = "M";
        } else if (mGender == 1) {
            genderStr = "F";
        }        
        return genderStr;
    }
    public void setGender(int gender) {
        mGender = gender;
    }
    public int getTeleMedicineStatus() {
        return mTeleMedicineStatus;
    }
    public void setTeleMedicineStatus(int mTeleMedicineStatus) {
        this.mTeleMedicineStatus = mTeleMedicineStatus;
    }    
}
