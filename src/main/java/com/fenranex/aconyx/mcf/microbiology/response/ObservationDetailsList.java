/*
 * Holds one observation row (a sequence number, a specimen name, its result text and an abnormal
 * flag), filled by Gson from hyphenated JSON keys and passed between Android components as a
 * Parcel. The Parcel constructor and writeToParcel must handle the four fields in the same order,
 * the int first and then the three strings, or values land in the wrong fields.
 */
package com.fenranex.aconyx.mcf.microbiology.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ObservationDetailsList implements Parcelable {
    @Expose
    @SerializedName("segment-sequence")
    private int segmentSequence;
    @Expose
    @SerializedName("specimen-name")
    private String specimenName;
    @Expose
    @SerializedName("specimen-result")
    private String specimenResult;
    @Expose
    @SerializedName("abnormal-flag")
    private String abnormalFlag;

    /**
     * Reads the fields in exactly the order writeToParcel writes them; readString gives null back
     * when a null string was written, so null fields survive the round trip.
     */
    protected ObservationDetailsList(Parcel in) {
        segmentSequence = in.readInt();
        specimenName = in.readString();
        specimenResult = in.readString();
        abnormalFlag = in.readString();
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel; newArray only
     * allocates an empty array of the requested size.
     */
    public static final Creator<ObservationDetailsList> CREATOR = new Creator<ObservationDetailsList>() {
        @Override
        public ObservationDetailsList createFromParcel(Parcel in) {
            return new ObservationDetailsList(in);
        }

        @Override
        public ObservationDetailsList[] newArray(int size) {
            return new ObservationDetailsList[size];
        }
    };

    public int getSegmentSequence() {
        return segmentSequence;
    }

    public void setSegmentSequence(int segmentSequence) {
        this.segmentSequence = segmentSequence;
    }

    public String getSpecimenName() {
        return specimenName;
    }

    public void setSpecimenName(String specimenName) {
        this.specimenName = specimenName;
    }

    public String getSpecimenResult() {
        return specimenResult;
    }

    public void setSpecimenResult(String specimenResult) {
        this.specimenResult = specimenResult;
    }

    public String getAbnormalFlag() {
        return abnormalFlag;
    }

    public void setAbnormalFlag(String abnormalFlag) {
        this.abnormalFlag = abnormalFlag;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(segmentSequence);
        dest.writeString(specimenName);
        dest.writeString(specimenResult);
        dest.writeString(abnormalFlag);
    }
}
