/*
 * Bundles a video visit session's id, creator, notes, TCC location and nested patient details so
 * it can travel between screens inside a Parcel. The patient is written with writeParcelable and
 * read back with TeleMedicine's class loader, so TeleMedicine's own CREATOR rebuilds it. The field
 * order in writeToParcel and in the Parcel constructor must match.
 */
package com.fenranex.aconyx.mcf.telemedicine;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video visit session: its id, the user who created it, its notes, the TCC location it was
 * created at and the patient details. Passed between screens as a parcelable extra.
 */
public class VideoVisitSession implements Parcelable {

    private final String mVVid;
    private final String mCreatedBy;
    private final String mNotes;
    private final String mTCCLocation;
    private final TeleMedicine mTeleMedicine;

    public static final Parcelable.Creator<VideoVisitSession> CREATOR = new Parcelable.Creator<VideoVisitSession>() {
        @Override
        public VideoVisitSession createFromParcel(Parcel source) {
            return new VideoVisitSession(source);
        }

        @Override
        public VideoVisitSession[] newArray(int size) {
            return new VideoVisitSession[size];
        }
    };

    public VideoVisitSession(String vvId, String createdBy, String notes, String tccLocation,
            TeleMedicine teleMedicine) {
        mVVid = vvId;
        mCreatedBy = createdBy;
        mNotes = notes;
        mTCCLocation = tccLocation;
        mTeleMedicine = teleMedicine;
    }

    /**
     * Reads the four strings first and the patient last, in the same order as writeToParcel.
     */
    protected VideoVisitSession(Parcel source) {
        mVVid = source.readString();
        mCreatedBy = source.readString();
        mNotes = source.readString();
        mTCCLocation = source.readString();
        // Passing TeleMedicine's class loader lets the nested parcelable class be resolved. A null
        // patient written by writeParcelable comes back as null.
        mTeleMedicine = source.readParcelable(TeleMedicine.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mVVid);
        dest.writeString(mCreatedBy);
        dest.writeString(mNotes);
        dest.writeString(mTCCLocation);
        // The flags are passed through, so the nested patient is written under the same write
        // flags as this session.
        dest.writeParcelable(mTeleMedicine, flags);
    }

    public String getVVid() {
        return mVVid;
    }

    public String getCreatedBy() {
        return mCreatedBy;
    }

    public String getNotes() {
        return mNotes;
    }

    public String getTCCLocation() {
        return mTCCLocation;
    }

    public TeleMedicine getTeleMedicine() {
        return mTeleMedicine;
    }
}
