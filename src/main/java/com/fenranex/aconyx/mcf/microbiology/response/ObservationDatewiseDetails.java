/*
 * Groups the detail entries for one observation date, filled by Gson from the observation-date and
 * observation-details-list keys. It parcels the date string first and the typed list second, and
 * the Parcel constructor reads them back in that order.
 */
package com.fenranex.aconyx.mcf.microbiology.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ObservationDatewiseDetails implements Parcelable {

    public static final Creator<ObservationDatewiseDetails> CREATOR = new Creator<ObservationDatewiseDetails>() {
        @Override
        public ObservationDatewiseDetails createFromParcel(Parcel in) {
            return new ObservationDatewiseDetails(in);
        }

        @Override
        public ObservationDatewiseDetails[] newArray(int size) {
            return new ObservationDatewiseDetails[size];
        }
    };

    @SerializedName("observation-date")
    @Expose
    private String observationDate;

    /**
     * Null when absent from the JSON; writeTypedList and createTypedArrayList carry that null
     * through a parcel round trip.
     */
    @SerializedName("observation-details-list")
    @Expose
    private List<ObservationDetailsList> observationDetailsList = null;

    /**
     * Each list element is rebuilt with ObservationDetailsList.CREATOR, so that class must read
     * its own fields in the order it writes them.
     */
    protected ObservationDatewiseDetails(Parcel in) {
        observationDate = in.readString();
        observationDetailsList = in.createTypedArrayList(ObservationDetailsList.CREATOR);
    }

    public String getObservationDate() {
        return observationDate;
    }

    public void setObservationDate(String observationDate) {
        this.observationDate = observationDate;
    }

    public List<ObservationDetailsList> getObservationDetailsList() {
        return observationDetailsList;
    }

    public void setObservationDetailsList(List<ObservationDetailsList> observationDetailsList) {
        this.observationDetailsList = observationDetailsList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The date goes first as a plain string, unparsed, so whatever text the JSON held is what
        // the reader gets back.
        dest.writeString(observationDate);
        dest.writeTypedList(observationDetailsList);
    }
}
