/*
 * One named test with its list of SpecimenReport entries, filled by Gson from the test-name and
 * specimen-report-list keys and parcelled as the name followed by the typed list.
 */
package com.fenranex.aconyx.mcf.microbiology.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MicrobiologyReport implements Parcelable {

    public static final Creator<MicrobiologyReport> CREATOR = new Creator<MicrobiologyReport>() {
        @Override
        public MicrobiologyReport createFromParcel(Parcel in) {
            return new MicrobiologyReport(in);
        }

        @Override
        public MicrobiologyReport[] newArray(int size) {
            return new MicrobiologyReport[size];
        }
    };

    @SerializedName("test-name")
    @Expose
    private String testName;

    /**
     * Null when the JSON lacks the key; a parcel round trip keeps null distinct from an empty
     * list.
     */
    @SerializedName("specimen-report-list")
    @Expose
    private List<SpecimenReport> specimenReportList = null;

    /**
     * Reads the name and then the list, in the same order writeToParcel uses; each element is
     * rebuilt with SpecimenReport.CREATOR.
     */
    protected MicrobiologyReport(Parcel in) {
        testName = in.readString();
        specimenReportList = in.createTypedArrayList(SpecimenReport.CREATOR);
    }

    public String getTestName() {
        return testName;
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    public List<SpecimenReport> getSpecimenReportList() {
        return specimenReportList;
    }

    public void setSpecimenReportList(List<SpecimenReport> specimenReportList) {
        this.specimenReportList = specimenReportList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(testName);
        dest.writeTypedList(specimenReportList);
    }
}
