/*
 * Contract for the screen-sharing presenter: view lifecycle through MvpPresenter, plus session and
 * sharing commands and host and sharing-state queries.
 */
package com.fenranex.aconyx.mcf.screenshare;

import android.view.View;

public interface LiveMeetPresenter extends MvpPresenter<LiveMeetView, Void> {

    void checkComponentStatus();

    void startScreenSharing(final View btnStart);

    boolean isHost();

    void quitSharing();

    void forceEndSession();

    void forceEndSharing();

    void quitSession();

    boolean isScreenShareStarted();
}
