/*
 * Holds one slot's label, start time and two flags, and carries them between activities as a
 * Parcelable. The parcel constructor reads the fields in the order writeToParcel writes them:
 * label, start, availability, then selection. Changing the order on one side without the other
 * shifts every later field.
 */
package com.fenranex.aconyx.mc.view.teleconsult_appointments;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One bookable 15-minute appointment slot: its label ("hh:mm a"), its start in epoch
 * milliseconds, whether it is free and whether the user picked it. Passed to the appointment type
 * screen as an intent extra.
 */
public class TimeSlot implements Parcelable {

    private String timeSlot;
    private long timeSlotInMilliSeconds;
    /**
     * A new slot counts as free until setTimeSlotAvailable(false) is called.
     */
    private boolean timeSlotAvailable = true;
    /**
     * Selection has only a setter here, but it is written to and read from the parcel along with
     * the other fields.
     */
    private boolean timeSlotSelected;

    public TimeSlot() {
    }

    protected TimeSlot(Parcel in) {
        timeSlot = in.readString();
        timeSlotInMilliSeconds = in.readLong();
        // Each boolean travels as one byte, 1 for true and 0 for false; any non-zero byte reads
        // back as true.
        timeSlotAvailable = in.readByte() != 0;
        timeSlotSelected = in.readByte() != 0;
    }

    public static final Creator<TimeSlot> CREATOR = new Creator<TimeSlot>() {
        @Override
        public TimeSlot createFromParcel(Parcel in) {
            return new TimeSlot(in);
        }

        @Override
        public TimeSlot[] newArray(int size) {
            return new TimeSlot[size];
        }
    };

    public String getTimeSlot() {
        return timeSlot;
    }

    public void setTimeSlot(String timeSlot) {
        this.timeSlot = timeSlot;
    }

    public long getTimeSlotInMilliSeconds() {
        return timeSlotInMilliSeconds;
    }

    public void setTimeSlotInMilliSeconds(long timeSlotInMilliSeconds) {
        this.timeSlotInMilliSeconds = timeSlotInMilliSeconds;
    }

    public boolean isTimeSlotAvailable() {
        return timeSlotAvailable;
    }

    public void setTimeSlotAvailable(boolean timeSlotAvailable) {
        this.timeSlotAvailable = timeSlotAvailable;
    }

    public void setTimeSlotSelected(boolean timeSlotSelected) {
        this.timeSlotSelected = timeSlotSelected;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(timeSlot);
        dest.writeLong(timeSlotInMilliSeconds);
        dest.writeByte((byte) (timeSlotAvailable ? 1 : 0));
        dest.writeByte((byte) (timeSlotSelected ? 1 : 0));
    }
}
