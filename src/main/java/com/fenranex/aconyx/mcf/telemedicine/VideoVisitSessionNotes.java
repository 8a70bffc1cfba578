/*
 * Holds one video visit id together with its notes. Both fields are final, but the list is stored
 * and returned as the same reference, so changes made through getNotes show up here.
 */
package com.fenranex.aconyx.mcf.telemedicine;

import java.util.ArrayList;

/**
 * The notes of one video visit session.
 */
public class VideoVisitSessionNotes {

    private final String mVVid;
    private final ArrayList<TeleMedicineNote> mNotes;

    public VideoVisitSessionNotes(String vvId, ArrayList<TeleMedicineNote> notes) {
        mVVid = vvId;
        mNotes = notes;
    }

    public String getVVid() {
        return mVVid;
    }

    public ArrayList<TeleMedicineNote> getNotes() {
        return mNotes;
    }
}
