/*
 * Presents session and screen-sharing actions for a LiveMeetView by handing each one to the
 * LiveMeetManager singleton. Each action shows progress, then hides it in the callback and reports
 * the outcome to the view. The view reference lives from onViewCreate to onViewDestroy.
 * LiveMeetManager.createInst must have run first, since getInst is dereferenced directly.
 */
package com.fenranex.aconyx.mcf.screenshare;

import android.view.View;

public class LiveMeetPresenterImpl implements LiveMeetPresenter{

    private static final String TAG = "LiveMeetPresenterImpl";

    /**
     * Null outside the create-destroy window; every callback checks it because a result may arrive
     * after the view is gone.
     */
    private LiveMeetView mView;

    @Override
    public void initialize(Void aVoid) {

    }

    @Override
    public void onViewCreate(LiveMeetView view) {
        mView = view;
    }

    @Override
    public void onViewDestroy() {
        // Dropping the view here stops late callbacks from touching a destroyed view.
        mView = null;
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void quitSession() {
        if(null!=mView) mView.showProgress();
        // Leaving a meeting reports onMeetLeft on success and onMeetLeftFailed with the message on
        // failure.
        LiveMeetManager.getInst().quitSession(new AppCallback<Void>() {
            @Override
            public void onComplete(Void aVoid) {
                if(null!=mView) {
                    mView.hideProgress();
                    mView.onMeetLeft();
                }
            }

            @Override
            public void onFailed(String message) {
                if(null!=mView) {
                    mView.hideProgress();
                    mView.onMeetLeftFailed(message);
                }
            }
        });
    }

    @Override
    public void forceEndSession() {
        if(null!=mView) mView.showProgress();
        // Reports to the view exactly as quitSession does.
        LiveMeetManager.getInst().forceEndSession(new AppCallback<Void>() {
            @Override
            public void onComplete(Void aVoid) {
                if(null!=mView) {
                    mView.hideProgress();
                    mView.onMeetLeft();
                }
            }

            @Override
            public void onFailed(String message) {
                if(null!=mView) {
                    mView.hideProgress();
                    mView.onMeetLeftFailed(message);
                }
            }
        });
    }

    @Override
    public void checkComponentStatus() {
        LiveMeetManager.getInst().checkComponentStatus();
    }

    @Override
    public void startScreenSharing(final View btnStart) {
        if(null!=mView) mView.showProgress();
         // Neither outcome notifies the view beyond hiding progress.
         LiveMeetManager.getInst().joinScreenShare(new AppCallback<Void>() {
            @Override
            public void onComplete(Void aVoid) {
                if(null!=mView) {
                    mView.hideProgress();
                }
            }

            @Override
            public void onFailed(String message) {
                if(null!=mView) {
                    mView.hideProgress();
                }
            }
        });
    }

    @Override
    public boolean isHost() {
        // Reports false unconditionally; no host state is kept in this presenter.
        return false ;
    }

    @Override
    public void quitSharing() {
        if(null!=mView) mView.showProgress();
        // On success the view receives onScreenShareEnded; a failure only hides progress and
        // passes no message.
        LiveMeetManager.getInst().quitShare(new AppCallback<Void>() {
            @Override
            public void onComplete(Void aVoid) {
                if(null!=mView) {
                    mView.hideProgress();
                    mView.onScreenShareEnded();
                }
            }

            @Override
            public void onFailed(String message) {
                if(null!=mView) {
                    mView.hideProgress();
                }
            }
        });
    }

    @Override
    public void forceEndSharing() {
        if(null!=mView) mView.showProgress();
        // Same reporting as quitSharing.
        LiveMeetManager.getInst().forceEndShare(new AppCallback<Void>() {
            @Override
            public void onComplete(Void aVoid) {
                if(null!=mView) {
                    mView.hideProgress();
                    mView.onScreenShareEnded();
                }
            }

            @Override
            public void onFailed(String message) {
                if(null!=mView) {
                    mView.hideProgress();
                }
            }
        });
    }

    @Override
    public boolean isScreenShareStarted() {
        // Reports false; sharing state is not tracked here.
        return false;
    }

}
