/*
 * Runs a network diagnosis in the background and fills a table of result rows, each showing a
 * spinning placeholder until the report arrives. On the first start, initViews looks up the header
 * and row views through the host activity. SendDiagonoseRequesrAsyncTask then marks SIP as forced
 * busy, shows a progress dialog with a cancel button, and calls the controller's diagnose on a
 * worker thread. When it finishes, it clears the busy status, fills the rows via
 * setDiagnositicsValue, and dismisses the dialog. showSpinnerFlag decides whether onResume
 * restarts the spinners, and onStop unregisters SIP when the user is not authenticated.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomDialog;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mcf.diagnostics.DiagnosticReport;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.sip.SIPAdapter;

/**
 * Fragment to display all diagnosis values on UI.
 */
public class PreDiagnoseFragment extends Fragment {

	private static final String TAG = "PreDiagnoseFragment";
	/**
	 * Connection text is appended here and never reset; the diagnosis runs once per fragment
	 * instance, so it is filled once.
	 */
	private final  StringBuffer reachableConnectionData= new StringBuffer();
	private TextView mTitleLeft;
	private TextView mTitleCentre;
	private Activity actContext;
	private SendDiagonoseRequesrAsyncTask mAsyncTask;
	private TextView mUserConnectivity;
	private TextView mReachableConnection;
	private TextView mSignalStrength;
	private TextView mMcServerConnectivity;
	private TextView mMinimumServerReachability;
	private TextView mMaximumServerReachability;
	private TextView mAverageServerReachability;
	private ImageView mProgressBar1;
	private ImageView mProgressBar2;
	private ImageView mProgressBar3;
	private ImageView mProgressBar4;
	private ImageView mProgressBar5;
	private ImageView mProgressBar6;
	/**
	 * Spinner for the signal strength row, placed between the second and third rows.
	 */
	private ImageView mProgressBar31;
	/**
	 * Assigned on the worker thread in doInBackground.
	 */
	private MCController mMCController=null;
	/**
	 * Stays true until a result reaches an attached fragment, so each resume before then restarts
	 * the spinners.
	 */
	private boolean showSpinnerFlag=true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogAdapter.debug(TAG,"In PreDiagnosticFragment");
		View rootView = inflater.inflate(R.layout.pre_diagnostic_screen, container, false);
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		actContext = activity;
	}

	@Override
	public void onStart() {
		super.onStart();
		// A null first spinner means initViews has not run yet, which also limits the diagnosis
		// task to one start per instance.
		if(null == mProgressBar1){
			initViews();
			mAsyncTask=new SendDiagonoseRequesrAsyncTask();
			mAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume follows onStart, so the spinner views are already looked up by the time this
		// runs.
		if(showSpinnerFlag){
			startProgressSpinnerAnimation();
		}
	}

	/**
	 * Initialize the view of diagnosis result
	 */
	private void initViews(){
		mTitleLeft = (TextView) actContext.findViewById(R.id.title_left_view);
		Drawable drawable = getResources().getDrawable(R.drawable.ic_arrow_back_white_black_24dp);
		mTitleLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		// Leaves 10 pixels between the back arrow and the title text.
		mTitleLeft.setCompoundDrawablePadding(10);
		mTitleLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MCUtil.performClickVibrate();
				actContext.finish();
			}
		});

		mTitleCentre = (TextView) actContext.findViewById(R.id.title_centre_view);
		mTitleCentre.setText(R.string.diagnostic);

		mUserConnectivity = (TextView) actContext.findViewById(R.id.row_right_text1);
		mReachableConnection = (TextView) actContext.findViewById(R.id.row_right_text2);
		mSignalStrength = (TextView) actContext.findViewById(R.id.row_right_text31);
		mMcServerConnectivity = (TextView) actContext.findViewById(R.id.row_right_text3);
		mMinimumServerReachability = (TextView) actContext.findViewById(R.id.row_right_text4);
		mMaximumServerReachability = (TextView) actContext.findViewById(R.id.row_right_text5);
		mAverageServerReachability = (TextView) actContext.findViewById(R.id.row_right_text6);
		mProgressBar1 = (ImageView) actContext.findViewById(R.id.progressBar1);
		mProgressBar2 = (ImageView) actContext.findViewById(R.id.progressBar2);
		mProgressBar31 = (ImageView) actContext.findViewById(R.id.progressBar31);
		mProgressBar3 = (ImageView) actContext.findViewById(R.id.progressBar3);
		mProgressBar4 = (ImageView) actContext.findViewById(R.id.progressBar4);
		mProgressBar5 = (ImageView) actContext.findViewById(R.id.progressBar5);
		mProgressBar6 = (ImageView) actContext.findViewById(R.id.progressBar6);
	}

	/**
	 * Start Animation of the views
	 */
	private void startProgressSpinnerAnimation() {
		// One full turn about each view's own center every 3000 ms; the linear interpolator and
		// infinite repeat give a steady, endless spin.
		RotateAnimation rotate = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setInterpolator(new LinearInterpolator());
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setDuration(3000);
		// A single animation object is shared by all seven spinners, so they turn in step.
		mProgressBar1.setAnimation(rotate);
		mProgressBar1.startAnimation(rotate);
		mProgressBar2.setAnimation(rotate);
		mProgressBar2.startAnimation(rotate);
		mProgressBar31.setAnimation(rotate);
		mProgressBar31.startAnimation(rotate);
		mProgressBar3.setAnimation(rotate);
		mProgressBar3.startAnimation(rotate);
		mProgressBar4.setAnimation(rotate);
		mProgressBar4.startAnimation(rotate);
		mProgressBar5.setAnimation(rotate);
		mProgressBar5.startAnimation(rotate);
		mProgressBar6.setAnimation(rotate);
		mProgressBar6.startAnimation(rotate);
	}

	/**
	 * Unregisters SIP when the user is not authenticated.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if(!MCController.getInstance().getAuthenticationStatus()) {
			MCController.getInstance().unregisterSip(true);
		}
	}

	/**
	 * Set the diagnosis values on UI.
	 */
	private void setDiagnositicsValue(DiagnosticReport diagnosticReport){
		// Each spinner is hidden and its animation detached before the values are shown.
		mProgressBar1.setVisibility(View.GONE);
		mProgressBar1.setAnimation(null);
		mProgressBar2.setVisibility(View.GONE);
		mProgressBar2.setAnimation(null);
		mProgressBar31.setVisibility(View.GONE);
		mProgressBar31.setAnimation(null);
		mProgressBar3.setVisibility(View.GONE);
		mProgressBar3.setAnimation(null);
		mProgressBar4.setVisibility(View.GONE);
		mProgressBar4.setAnimation(null);
		mProgressBar5.setVisibility(View.GONE);
		mProgressBar5.setAnimation(null);
		mProgressBar6.setVisibility(View.GONE);
		mProgressBar6.setAnimation(null);

		if(diagnosticReport.getConnectionStatus()){
			mUserConnectivity.setText(R.string.available);
		}
		else{
			mUserConnectivity.setText(getString(R.string.not_available));
		}
		mUserConnectivity.setVisibility(View.VISIBLE);

		reachableConnectionData.append(diagnosticReport.getConnectionType());
		// A connection type equal to the localized R.string.mobile text gets "/" and its subtype
		// appended, so type T with subtype S shows "T/S"; other types show only the type.
		if(diagnosticReport.getConnectionType().equalsIgnoreCase(actContext.getString(R.string.mobile))){
			reachableConnectionData.append("/"+diagnosticReport.getConnectionSubType());
		}
		mReachableConnection.setText(reachableConnectionData);
		mReachableConnection.setVisibility(View.VISIBLE);

		mSignalStrength.setText(diagnosticReport.getSignalStrength());
		mSignalStrength.setVisibility(View.VISIBLE);

		// Server reachability is inferred from latency: a highest latency of 0 or below counts as
		// not available.
		if(diagnosticReport.getHighestLatencyTimeMs()>0){
			mMcServerConnectivity.setText(R.string.available);
		}
		else{
			mMcServerConnectivity.setText(R.string.not_available);
		}
		mMcServerConnectivity.setVisibility(View.VISIBLE);

		// Each latency is shown as the number followed by the R.string.ms text, so 42 becomes "42"
		// plus that unit.
		mMinimumServerReachability.setText(diagnosticReport.getLowestLatencyTimeMs()+actContext.getString(R.string.ms));
		mMinimumServerReachability.setVisibility(View.VISIBLE);

		mMaximumServerReachability.setText(diagnosticReport.getHighestLatencyTimeMs()+actContext.getString(R.string.ms));
		mMaximumServerReachability.setVisibility(View.VISIBLE);

		mAverageServerReachability.setText(diagnosticReport.getAverageLatencyTimeMs() +actContext.getString(R.string.ms));
		mAverageServerReachability.setVisibility(View.VISIBLE);
	}

	/**
	 * AsyncTask to run the diagnosis while showing a progress dialog.
	 */
    public class SendDiagonoseRequesrAsyncTask extends AsyncTask<Void, Void, DiagnosticReport> {

		MCCustomDialog diagnoseDialog;
		/**
		 * Obtained when the task is constructed, which happens on the main thread in onStart.
		 */
		SIPAdapter sipAdapter=SIPAdapter.getInstance(actContext);

		@Override
		protected DiagnosticReport doInBackground(Void... params) {
			DiagnosticReport diagnosticReport;
			mMCController=MCController.getInstance();

			// If the pool thread has no Looper, one is prepared before diagnose is called, and the
			// thread's Looper is quit afterwards.
			if(null==Looper.myLooper()) {
				Looper.prepare();
			}
			diagnosticReport=mMCController.diagnose(false);
			if(null!=Looper.myLooper()){
				Looper.myLooper().quit();
			}
			return diagnosticReport;
		}

		@Override
		protected void onPostExecute(DiagnosticReport diagnosticReport) {
			super.onPostExecute(diagnosticReport);
			// If the fragment is no longer attached, the result is dropped and no views are
			// touched; only the forced busy status is cleared.
			if(null==getActivity()){
				sipAdapter.setForcedBusyStatus(false);
				return;
			}
			// Cleared even when the report is null; the spinners then stay visible but are not
			// restarted on a later resume.
			showSpinnerFlag=false;
			if(null!=diagnosticReport) {
				setDiagnositicsValue(diagnosticReport);
			}
			else{
				LogAdapter.error(TAG,"No Dignose Report Found");
			}
			// Busy status is cleared on every exit path: here, in the detached branch above, and
			// in the dialog's cancel button.
			sipAdapter.setForcedBusyStatus(false);
			if(null!=diagnoseDialog&&diagnoseDialog.isShowing()){
				diagnoseDialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// SIP is marked forced busy before the diagnosis so the diagnosis does not compete
			// with calls.
			sipAdapter.setForcedBusyStatus(true);
			// If a dialog is already showing, it is reused instead of stacking a second one.
			if(null!=diagnoseDialog&&diagnoseDialog.isShowing()){
				return;
			}
			diagnoseDialog =new MCCustomDialog(actContext,
					MCCustomDialog.TYPE_PROGRESS,
					false,
					R.string.diagnose_title,
					R.string.diagnose_progress);
			diagnoseDialog.setConfirmationText(R.string.cancel);
			diagnoseDialog.setOnConfirmationListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MCUtil.performClickVibrate();
					diagnoseDialog.dismiss();
					sipAdapter.setForcedBusyStatus(false);
					// Cancel finishes the activity without cancelling the task; when the task
					// completes afterwards, it takes the detached branch if the fragment no longer
					// has an activity.
					actContext.finish();
				}
			});
			diagnoseDialog.show();
		}
	}
}
