/*
 * Callbacks the presenter uses to show meeting and sharing results, plus the chronometer's tick
 * updates.
 */
package com.fenranex.aconyx.mcf.screenshare;

public interface LiveMeetView extends MvpView, Chronometer.OnChronometerTickListener{
        void onScreenShareEnded();

        void onMeetEnded();

        void setMeetId(String meetId);

        void onMeetLeft();

        void setLeaveButton(boolean end);

        void onMeetLeftFailed(String message);

}
