/*
 * Groups date-wise observation details under a specimen id, filled by Gson from JSON and carried
 * between components as a Parcel. Writing puts the id first and then the list, and the Parcel
 * constructor reads them back in that same order, rebuilding each element through
 * ObservationDatewiseDetails.CREATOR.
 */
package com.fenranex.aconyx.mcf.microbiology.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SpecimenReport implements Parcelable {
    @Expose
    @SerializedName("specimen-id")
    private String specimenId;
    @Expose
    @SerializedName("observation-datewise-details-list")
    private List<ObservationDatewiseDetails> observationDatewiseDetailsList = null;


    protected SpecimenReport(Parcel in) {
        specimenId = in.readString();
        // A null list written by writeTypedList comes back as null here rather than as an empty
        // list.
        observationDatewiseDetailsList = in.createTypedArrayList(ObservationDatewiseDetails.CREATOR);
    }

    public static final Creator<SpecimenReport> CREATOR = new Creator<SpecimenReport>() {
        @Override
        public SpecimenReport createFromParcel(Parcel in) {
            return new SpecimenReport(in);
        }

        @Override
        public SpecimenReport[] newArray(int size) {
            return new SpecimenReport[size];
        }
    };

    public String getSpecimenId() {
        return specimenId;
    }

    public void setSpecimenId(String specimenId) {
        this.specimenId = specimenId;
    }

    public List<ObservationDatewiseDetails> getObservationDatewiseDetailsList() {
        return observationDatewiseDetailsList;
    }

    public void setObservationDatewiseDetailsList(List<ObservationDatewiseDetails> observationDatewiseDetailsList) {
        this.observationDatewiseDetailsList = observationDatewiseDetailsList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(specimenId);
        dest.writeTypedList(observationDatewiseDetailsList);
    }
}
