/*
 * Gives callers a screen-share API over a shared LiveMeetManager instance, which the constructor
 * creates with createInst and every other method reaches with getInst. The constructor therefore
 * has to run before any other call. The join methods convert the manager's AppCallback into the
 * caller's ScreenShareListener: onComplete becomes onSuccess and onFailed becomes onFailure with
 * the same reason. Each conversion is skipped when the listener is null. The quit methods pass the
 * caller's AppCallback to the manager unchanged.
 */
package com.fenranex.aconyx.mcf.screenshare;

import android.app.Application;

import com.fenranex.aconyx.mcf.logger.LogAdapter;

public class ScreenShareAdapter {

	private Application mApp = null;
	private ScreenShareClientListener mClientListener = null;

	private String screenShareId;

	/**
	 * A failure in createInst is only logged, so the adapter is still built and the client
	 * listener still stored; later calls then rely on getInst returning an instance.
	 */
	public ScreenShareAdapter(Application app, ScreenShareClientListener listener) {
		try {
			mApp = app;
			LiveMeetManager.createInst(mApp);
		} catch (Exception e) {
			LogAdapter.trace("ScreenShare: LiveMeetManager instance failed.", e);
		}

		this.mClientListener = listener;
	}

	public void startScreenShare(String screenShareId, ScreenShareListener listener) {

		// Starting a share joins with an empty session id, while joinScreenShare passes the
		// caller's session id to the same joinSession call.
		LiveMeetManager.getInst().joinSession("", screenShareId, new AppCallback<Void>() {

			@Override
			public void onComplete(Void rst) {
				if (listener != null)
					listener.onSuccess(ScreenShareAdapter.this.screenShareId);
			}

			@Override
			public void onFailed(String reason) {
				if (listener != null)
					listener.onFailure(reason);
			}
		});

	}

	public void joinScreenShare(String sessionId, String screenShareId, ScreenShareListener listener) {

		LiveMeetManager.getInst().joinSession(sessionId, screenShareId, new AppCallback<Void>() {

			@Override
			public void onComplete(Void rst) {
				if (listener != null)
					listener.onSuccess(ScreenShareAdapter.this.screenShareId);
			}

			@Override
			public void onFailed(String reason) {
				if (listener != null)
					listener.onFailure(reason);
			}
		});

	}

	/**
	 * Unlike the other join methods, success here reports the screenShareId argument of this call
	 * rather than the adapter's field.
	 */
	public void joinSessionAsAnonymousUser(String screenShareId, ScreenShareListener listener) {

		LiveMeetManager.getInst().joinSessionAsAnonymousUser(screenShareId, new AppCallback<Void>() {

			@Override
			public void onComplete(Void rst) {
				if (listener != null)
					listener.onSuccess(screenShareId);
			}

			@Override
			public void onFailed(String reason) {
				if (listener != null)
					listener.onFailure(reason);
			}
		});

	}

	/**
	 * Ends only the share through quitShare, while quitScreenShareSession leaves the whole session
	 * through quitSession.
	 */
	public void quitScreenShare(AppCallback<Void> listener) {

		LiveMeetManager.getInst().quitShare(listener);

	}

	public boolean isScreenShareInProgress() {
		return false;
	}

	public void quitScreenShareSession(AppCallback<Void> listener) {

		LiveMeetManager.getInst().quitSession(listener);

	}

	public boolean isSessionInProgress() {
		return false;
	}
}
