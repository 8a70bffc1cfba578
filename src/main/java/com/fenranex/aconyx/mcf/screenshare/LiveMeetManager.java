/*
 * Holds a single process-wide manager bound to the Application, created by createInst and fetched
 * by getInst. LiveMeetPresenterImpl routes its session and sharing actions here, passing an
 * AppCallback for the result. The join methods write a debug log entry with the meeting id, and
 * cleanup stops and releases the recording chronometer.
 */
package com.fenranex.aconyx.mcf.screenshare;

import android.app.Application;

import com.fenranex.aconyx.mcf.logger.LogAdapter;

public class LiveMeetManager {

  private static final String TAG = "LiveMeetManager";


    private String mClientId = "YOUR_CLIENT_ID"; // need to replace with your client id.
    private String mClientSecret = "YOUR_CLIENT_SECRET";// need to replace with your secret key.
    private String mDomainUrl = "www.moxtra.com";
    private String mOrgId = "YOUR_ORG_ID"; // need to replace with your own org id.
    private boolean mIsAttendee = false;
  
    private Application mApp;
    protected static LiveMeetManager gInst;

    private Chronometer mRecChronometer;
    

    
    protected LiveMeetManager(Application app) {
        mApp = app;

    }

  /**
   * Double-checked creation: only the first call builds the instance, and later calls change
   * nothing, even with another Application. A null app throws before any check.
   */
  public static void createInst(Application app) throws Exception {
      if (app == null) {
          throw new IllegalArgumentException("<app> must not be null!");
      }
      if (gInst == null) {
          synchronized (LiveMeetManager.class) {
              if (gInst == null) {
                gInst = new LiveMeetManager(app);
              }
          }
      }
  }

	  /**
	   * Returns null until createInst has run, so callers must create the instance first.
	   */
	  public static LiveMeetManager getInst() {
	      return gInst;
	  }

    public void checkComponentStatus() {
        LogAdapter.debug(TAG, "LiveMeetManager - checkComponentStatus");
    }

    /**
     * Stopping the chronometer before dropping the reference removes its pending tick messages and
     * detaches its listener.
     */
    private void cleanup() {

        if (mRecChronometer != null) {
            mRecChronometer.stop();
            mRecChronometer = null;
        }
    }

    public void joinSession(String meetId, String clientId, final AppCallback<Void> callback) {
      LogAdapter.debug(TAG, "ddddd: joinSessionWithUniqueId " + meetId);
           
    }

    public void joinSessionAsAnonymousUser(String meetId, final AppCallback<Void> callback) {
      LogAdapter.debug(TAG, "ddddd: joinSessionAsAnonymousUser " + meetId);
    }

    public void joinScreenShare(final AppCallback<Void> callback) {
      LogAdapter.debug(TAG, "ddddd: joinScreenShare ");
      
    }

    public boolean isViewer() {
        return mIsAttendee;
    }

    public void forceEndSession(final AppCallback<Void> callback) {

    }

    public void forceEndShare(final AppCallback<Void> callback) {

    }

    public void quitSession(final AppCallback<Void> callback) {

       
    }

    public void quitShare(final AppCallback<Void> callback) {

      
    }
}
