package com.fenranex.aconyx.mcf.telemedicine;

/**
 * One note of a video visit session ("note-id", "note").
 */
public class TeleMedicineNote {

    private final String mNoteId;
    private final String mNote;

    public TeleMedicineNote(String noteId, String note) {
        mNoteId = noteId;
        mNote = note;
    }

    public String getNote() {
        return mNote;
    }
}
