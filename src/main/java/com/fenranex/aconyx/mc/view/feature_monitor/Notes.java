package com.fenranex.aconyx.mc.view.feature_monitor;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One monitor note: its text, when it was added and that time as shown in the notes list.
 */
public class Notes {
    @SerializedName("note")
    @Expose
    private String note;
    @SerializedName("date-time")
    @Expose
    private long dateTimeInMilli;
    /**
     * Display text of dateTimeInMilli, filled by the notes screen; not part of the JSON.
     */
    private transient String formatedDateTime;

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public long getDateTimeInMilli() {
        return dateTimeInMilli;
    }

    public void setDateTimeInMilli(long dateTimeInMilli) {
        this.dateTimeInMilli = dateTimeInMilli;
    }

    public String getFormatedDateTime() {
        return formatedDateTime;
    }

    public void setFormatedDateTime(String formatedDateTime) {
        this.formatedDateTime = formatedDateTime;
    }
}
