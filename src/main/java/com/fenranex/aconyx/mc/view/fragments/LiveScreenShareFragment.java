/*
 * Shows a remote participant's shared screen during a live meeting, acting as the LiveMeetView for
 * a LiveMeetPresenterImpl it creates in onCreate. The fragment forwards its lifecycle to the
 * presenter: view creation, status checks on resume, view teardown and final cleanup. After
 * cleanup the presenter reference is nulled. When told the meeting was left or ended, the fragment
 * removes itself through the activity's fragment manager. Taps on the click area go to the host
 * activity through ScreenShareActions, and the PRESENTER_NAME argument labels the view.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.MCVideoCallActivity;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.screenshare.LiveMeetPresenter;
import com.fenranex.aconyx.mcf.screenshare.LiveMeetPresenterImpl;
import com.fenranex.aconyx.mcf.screenshare.LiveMeetView;

public class LiveScreenShareFragment extends Fragment implements LiveMeetView, View.OnClickListener {

    private static final String TAG = "LiveScreenShareFragment";
    /**
     * Null before onCreate and after onDestroy. Every use checks for null, so callbacks outside
     * that window do nothing.
     */
    private LiveMeetPresenter mPresenter;
    private TextView presenterName;
    private ScreenShareActions screenShareActions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new LiveMeetPresenterImpl();
        mPresenter.initialize(null);
    }

    private static final int ACTION_ID_BASE = 100;
    private static final int ACTION_ID_SCREEN_SHARE        = 4;
    private static final int ACTION_ID_QUIT_SCREEN_SHARING             = ACTION_ID_BASE + 6;
    private static final int ACTION_ID_FORCE_STOP_SCREEN_SHARING             = ACTION_ID_BASE + 7;

    private View mHeaderBar;
    private FrameLayout mFragmentContainer;
    private View mFooterBar;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogAdapter.debug(TAG, "In LiveScreenShareFragment");
        return inflater.inflate(R.layout.fragment_live_meet, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try{

            // If the host does not implement ScreenShareActions, the cast fails, the exception is
            // only printed, and screenShareActions stays null.
            screenShareActions = (ScreenShareActions) context;

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called immediately after {@link #onCreateView(LayoutInflater, ViewGroup,
     * Bundle)} has returned, but before any saved state has been restored in to the view.
     *
     * @param view               The View returned by {@link #onCreateView(LayoutInflater, ViewGroup,
     *                           Bundle)}.
     * @param savedInstanceState
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenterName = view.findViewById(R.id.presenter_name);
        if (mPresenter != null) {
            // The presenter is attached to this view only after presenterName has been looked up.
            mPresenter.onViewCreate(this);
        }
        // Called each time the view is created, after the presenter has been attached.
        MCVideoCallActivity.actionEndVideo();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPresenter != null) {
            // Re-checks the presenter's component status each time the fragment returns to the
            // foreground.
            mPresenter.checkComponentStatus();
        }
    }

    /**
     * Left empty, as are the progress, error, leave-button and chronometer callbacks below, so
     * those presenter updates have no effect on this screen.
     */
    @Override
    public void setMeetId(String meetId) {

    }

    @Override
    public void showProgress() {
    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void showError(String error) {
    }

    @Override
    public void setLeaveButton(boolean leaveAsHost) {
    }

    @Override
    public void onChronometerTick(long base, long current, long sessionTime) {

    }

    @Override
    public void onDestroyView() {
        if (mPresenter != null) {
            // The presenter is detached from the view before the superclass tears the view down.
            mPresenter.onViewDestroy();
        }
        super.onDestroyView();
    }
    @Override
    public void onDestroy() {
        if (mPresenter != null) {
            mPresenter.cleanup();
            // Nulling makes every later presenter call in this class a no-op.
            mPresenter = null;
            LogAdapter.debug(TAG, "LiveScreenFragment: Screen share fragment cleanup.");
        }
        super.onDestroy();
    }

    private void endOrLeaveMeet(boolean isEnd) {
        if (mPresenter != null) {
            if (!isEnd) {
                mPresenter.quitSession();
            } else {
                mPresenter.forceEndSession();
            }
        }
    }

    @Override
    public void onMeetLeft() {
        LogAdapter.debug(TAG, "LiveScreenFragment: Screen share left");
        try{

            // The removal is committed asynchronously. Exceptions, such as from a null activity
            // after detach or a commit after state is saved, are only printed.
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onMeetLeftFailed(String error) {

    }

    @Override
    public void onMeetEnded() {
        LogAdapter.debug(TAG, "LiveScreenFragment: Screen share ended");
        try{
            // Same self-removal as when the meeting is left, with the same exception handling.
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        LogAdapter.debug(TAG, "onStart: ");
        super.onStart();
        final View view = getView();
        if (view != null) {
            // The click listener is attached only when the view exists.
            FrameLayout forClick = view.findViewById(R.id.for_click);
            forClick.setOnClickListener(this);
        }
        Bundle arguments = getArguments();
        // Arguments must be set before this runs. Without a "PRESENTER_NAME" entry the label keeps
        // its layout visibility; with "Host" it reads "Host's Screen".
        String presentername =  arguments.getString("PRESENTER_NAME");
        if(presentername!=null){
            presenterName.setText(presentername+"'s Screen");
            presenterName.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onScreenShareEnded() {
        // Removes whatever child fragment occupies fragment_holder when the presenter reports the
        // screen share ended.
        FragmentUtil.removeFragmentById(getChildFragmentManager(), R.id.fragment_holder);
    }

    @Override
    public void onClick(View v) {
        // Vibrates on every click before checking which view was tapped.
        MCUtil.performClickVibrate();
        if (v.getId() == R.id.for_click) {
            screenShareActions.onScreenShareClick();
        }
    }

    public interface ScreenShareActions{
        void onScreenShareClick();
    }
}
