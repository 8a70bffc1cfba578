/*
 * Carries a video visit's patient details as plain strings and lets them cross screens inside a
 * Parcel. writeToParcel and the Parcel constructor must handle the nine fields in the same order,
 * because a Parcel is read back by position. CREATOR is what the platform calls to rebuild the
 * object. Every field is final, so an instance does not change once it is built.
 */
package com.fenranex.aconyx.mcf.telemedicine;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Patient details of a video visit: name, age, gender, complaint and vitals (temperature, heart
 * rate, blood pressure, height, weight), each as the text shown to the physician.
 */
public class TeleMedicine implements Parcelable {

    private final String mPatientName;
    private final String mPatientAge;
    private final String mPatientGender;
    private final String mComplaint;
    private final String mTemperature;
    private final String mHeartRate;
    private final String mBloodPressure;
    private final String mHeight;
    private final String mWeight;

    /**
     * Required by Parcelable: the platform looks up this static field to unparcel the object. It
     * is also used when a VideoVisitSession reads back its nested patient.
     */
    public static final Parcelable.Creator<TeleMedicine> CREATOR = new Parcelable.Creator<TeleMedicine>() {
        @Override
        public TeleMedicine createFromParcel(Parcel source) {
            return new TeleMedicine(source);
        }

        @Override
        public TeleMedicine[] newArray(int size) {
            return new TeleMedicine[size];
        }
    };

    public TeleMedicine(String patientName, String patientAge, String patientGender, String complaint,
            String temperature, String heartRate, String bloodPressure, String height, String weight) {
        mPatientName = patientName;
        mPatientAge = patientAge;
        mPatientGender = patientGender;
        mComplaint = complaint;
        mTemperature = temperature;
        mHeartRate = heartRate;
        mBloodPressure = bloodPressure;
        mHeight = height;
        mWeight = weight;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A new field must be added
     * at the same position in both methods, or every later field shifts into the wrong slot.
     */
    protected TeleMedicine(Parcel source) {
        mPatientName = source.readString();
        mPatientAge = source.readString();
        mPatientGender = source.readString();
        mComplaint = source.readString();
        mTemperature = source.readString();
        mHeartRate = source.readString();
        mBloodPressure = source.readString();
        mHeight = source.readString();
        mWeight = source.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString and readString both accept null, so any field may be null and comes back as
        // null.
        dest.writeString(mPatientName);
        dest.writeString(mPatientAge);
        dest.writeString(mPatientGender);
        dest.writeString(mComplaint);
        dest.writeString(mTemperature);
        dest.writeString(mHeartRate);
        dest.writeString(mBloodPressure);
        dest.writeString(mHeight);
        dest.writeString(mWeight);
    }

    public String getPatientName() {
        return mPatientName;
    }

    public String getPatientAge() {
        return mPatientAge;
    }

    public String getPatientGender() {
        return mPatientGender;
    }

    public String getComplaint() {
        return mComplaint;
    }

    public String getTemperature() {
        return mTemperature;
    }

    public String getHeartRate() {
        return mHeartRate;
    }

    public String getBloodPressure() {
        return mBloodPressure;
    }

    public String getHeight() {
        return mHeight;
    }

    public String getWeight() {
        return mWeight;
    }
}
