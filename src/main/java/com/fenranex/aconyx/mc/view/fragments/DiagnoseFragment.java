/*
 * Runs a connection and call-server diagnosis in the background, shows each result in its own row
 * with a spinner until it arrives, and then lets the user add a comment and submit a report along
 * with a log file. On its first onStart the fragment binds its views and starts
 * SendDiagonoseRequesrAsyncTask. That task raises the SIP forced-busy status, shows a cancellable
 * progress dialog, calls MCController.diagnose(true) and fills the rows through
 * setDiagnositicsValue. The submit button's label doubles as the page state: "next" means the
 * results page and "submit" means the comment page. The back arrow and the button's click handler
 * both read that label. Submission runs SubmitDiagnoseAsyncTask, which calls
 * MCController.submitFeedback and deletes the log file on success.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomDialog;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mcf.diagnostics.DiagnosticReport;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.sip.SIPAdapter;

import java.io.IOException;

/**
 * The toolbar menu listener only matters on tablets, where the inflated menu's submit item sends
 * the report directly.
 */
public class DiagnoseFragment extends Fragment implements Toolbar.OnMenuItemClickListener {

    public Button submitBtn;
    private static final String TAG = "DiagnoseFragment";
    /**
     * setDiagnositicsValue appends to this buffer, and nothing in this class ever resets it.
     */
    private final StringBuffer reachableConnectionData = new StringBuffer();
    private TextView mReachableConnection;
    private TextView mSignalStrength;
    private TextView mMcServerConnectivity;
    private TextView mMinimumServerReachability;
    private TextView mMaximumServerReachability;
    private TextView mAverageServerReachability;
    private TextView mCallServerRegistration;
    private TextView mOutgoingCallStatus;
    private TextView mUserConnectivity;
    /**
     * Each result row has one spinner image. mProgressBar31 pairs with the signal-strength row,
     * row_right_text31. The images rotate while the diagnosis runs and are hidden once a report is
     * shown.
     */
    private ImageView mProgressBar1;
    private ImageView mProgressBar2;
    private ImageView mProgressBar3;
    private ImageView mProgressBar31;
    private ImageView mProgressBar4;
    private ImageView mProgressBar5;
    private ImageView mProgressBar6;
    private ImageView mProgressBar7;
    private ImageView mProgressBar8;

    private Activity actContext;
    private MCController mMCController = null;
    /**
     * This stays true until the first diagnosis task reaches its result handling with an activity
     * attached. While it is true, onResume resets to the results page and restarts the spinners.
     */
    private boolean showSpinnerFlag =  true;
    /**
     * The submission progress dialog lives here rather than in the task, so a later
     * SubmitDiagnoseAsyncTask can see and reuse one that is still showing.
     */
    private MCCustomProgressDialog mDiagnoseUserDialog;

    private EditText commentBox;
    private TextView mTextRemaining;

    public LinearLayout commentLayout;
    public ScrollView diagnosticScrollView;

    /**
     * This is assigned only when the host activity implements OnDiagnoseCancel; otherwise it stays
     * null.
     */
    private OnDiagnoseCancel onDiagnoseCancelListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is returned, but the row widgets are looked up later through the
        // activity in initViews, not through this view.
        View view = inflater.inflate(R.layout.diagnostic_screen, container, false);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.secondary_toolbar);
        toolbar.setTitle(R.string.diagnose_title);
        // Tablets get the menu with a submit item and no back arrow. Phones get the back arrow and
        // no menu.
        if (MobileCare.sIsTablet)
            toolbar.inflateMenu(R.menu.menu_diagnostics);
        toolbar.setOnMenuItemClickListener(this);
        if (!MobileCare.sIsTablet) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_black_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On the comment page (label equals "submit", ignoring case), back returns to
                    // the results page. On the results page, it vibrates and closes the activity.
                    if (submitBtn.getText().toString().equalsIgnoreCase(actContext.getString(R.string.submit))) {
                        showScrollView();
                    } else {
                        MCUtil.performClickVibrate();
                        actContext.finish();
                    }
                }
            });
        }

        LogAdapter.debug(TAG, "In DiagnoseFragment");
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // mProgressBar1 being null serves as a first-start guard, so views are bound and the
        // diagnosis runs once per fragment instance. Later onStart calls, such as returning from
        // the background, skip both. Views are found through the activity, which works because
        // onStart follows onCreateView and the fragment's view is attached by then.
        if (mProgressBar1 == null) {
            initViews();
            new SendDiagonoseRequesrAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * On tablets, the host activity is told through this interface when the user cancels the
     * diagnosis dialog.
     */
    public interface OnDiagnoseCancel {
        void onDiagnoseCancel();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This activity is the context for every view lookup, dialog, toast and string resource in
        // this class.
        actContext = activity;
        try {
            onDiagnoseCancelListener = (OnDiagnoseCancel) activity;
        } catch (ClassCastException e) {

        }
    }

    /**
     * Binds the result rows, spinners and comment page widgets from the activity's hierarchy. It
     * also installs the character counter and the submit-button handler that switches pages or
     * sends the report.
     */
    private void initViews() {
        mUserConnectivity = (TextView) actContext.findViewById(R.id.row_right_text1);
        mReachableConnection = (TextView) actContext.findViewById(R.id.row_right_text2);
        mSignalStrength = (TextView) actContext.findViewById(R.id.row_right_text31);
        mMcServerConnectivity = (TextView) actContext.findViewById(R.id.row_right_text3);
        mMinimumServerReachability = (TextView) actContext.findViewById(R.id.row_right_text4);
        mMaximumServerReachability = (TextView) actContext.findViewById(R.id.row_right_text5);
        mAverageServerReachability = (TextView) actContext.findViewById(R.id.row_right_text6);
        mCallServerRegistration = (TextView) actContext.findViewById(R.id.row_right_text7);
        mOutgoingCallStatus = (TextView) actContext.findViewById(R.id.row_right_text8);

        mProgressBar1 = (ImageView) actContext.findViewById(R.id.progressBar1);
        mProgressBar2 = (ImageView) actContext.findViewById(R.id.progressBar2);
        mProgressBar31 = (ImageView) actContext.findViewById(R.id.progressBar31);
        mProgressBar3 = (ImageView) actContext.findViewById(R.id.progressBar3);
        mProgressBar4 = (ImageView) actContext.findViewById(R.id.progressBar4);
        mProgressBar5 = (ImageView) actContext.findViewById(R.id.progressBar5);
        mProgressBar6 = (ImageView) actContext.findViewById(R.id.progressBar6);
        mProgressBar7 = (ImageView) actContext.findViewById(R.id.progressBar7);
        mProgressBar8 = (ImageView) actContext.findViewById(R.id.progressBar8);

        commentBox = (EditText) actContext.findViewById(R.id.commentBox);
        mTextRemaining = (TextView) actContext.findViewById(R.id.feedback_text_remaining);
        submitBtn = (Button) actContext.findViewById(R.id.submitBtn);
        commentLayout = (LinearLayout) actContext.findViewById(R.id.commentLayout);
        diagnosticScrollView = (ScrollView) actContext.findViewById(R.id.diagnosticScrollView);

        // The comment page starts hidden, so the results page shows first.
        commentLayout.setVisibility(View.GONE);

        commentBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                int length = editable.length();
                // This shows the characters left out of 200. For example, 35 characters shows
                // "165/200". The limit is not enforced here, so 205 characters shows "-5/200".
                mTextRemaining.setText(200 - length + "/200");
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label comparison picks the action. On "next" the user moves to the comment
                // page; any other label means the user is on the comment page and wants to submit.
                if (submitBtn.getText().toString().equalsIgnoreCase(actContext.getString(R.string.next))) {
                    hideScrollView();
                } else {
                    // An empty or whitespace-only comment asks for confirmation first. Yes submits
                    // without a comment; No only closes the dialog and keeps the user on the
                    // comment page.
                    if (commentBox.getText().toString().trim().isEmpty()) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(actContext);
                        builder.setMessage(actContext.getString(R.string.send_report_without_comment));
                        builder.setCancelable(true);
                        builder.setPositiveButton(actContext.getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                submitDiagnosticReport();
                            }
                        });
                        builder.setNegativeButton(
                                actContext.getString(R.string.no),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    } else {
                        submitDiagnosticReport();
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onStart, so the views are already bound here. Once the first result
        // has been handled, the flag is false and resuming leaves the current page and the hidden
        // spinners as they are.
        if (showSpinnerFlag) {
            showScrollView();
            startProgressSpinnerAnimation();
        }
    }

    /**
     * Switches to the results page and sets the button label to "next", which the click handlers
     * read as the page state.
     */
    public void showScrollView() {
        submitBtn.setText(actContext.getString(R.string.next));
        diagnosticScrollView.setVisibility(View.VISIBLE);
        commentLayout.setVisibility(View.GONE);
    }

    /**
     * Switches to the comment page and sets the button label to "submit".
     */
    public void hideScrollView() {
        submitBtn.setText(actContext.getString(R.string.submit));
        diagnosticScrollView.setVisibility(View.GONE);
        commentLayout.setVisibility(View.VISIBLE);
    }

    private void startProgressSpinnerAnimation() {
        RotateAnimation rotate;
        // One animation instance is shared by all nine images. It turns them a full circle about
        // their own centers every 3000 ms, at constant speed, repeating with no end.
        rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setDuration(3000);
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

        mProgressBar7.setAnimation(rotate);
        mProgressBar7.startAnimation(rotate);

        mProgressBar8.setAnimation(rotate);
        mProgressBar8.startAnimation(rotate);
    }

    /**
     * Each spinner is stopped and hidden before its row's text is set and made visible, so each
     * row switches from spinner to value. Only the outgoing-call row is left untouched here.
     */
    private void setDiagnositicsValue(DiagnosticReport report) {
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
        mProgressBar7.setVisibility(View.GONE);
        mProgressBar7.setAnimation(null);
        mProgressBar8.setVisibility(View.GONE);
        mProgressBar8.setAnimation(null);

        if (report.getConnectionStatus()) {
            mUserConnectivity.setText(R.string.available);
        } else {
            mUserConnectivity.setText(R.string.not_available);
        }
        mUserConnectivity.setVisibility(View.VISIBLE);

        // The connection type is shown as is. When it equals the mobile string resource (ignoring
        // case), the subtype is added after a slash; for example, subtype "LTE" gives
        // "<type>/LTE".
        reachableConnectionData.append(report.getConnectionType());

        if (report.getConnectionType().equalsIgnoreCase(actContext.getString(R.string.mobile))) {
            reachableConnectionData.append("/" + report.getConnectionSubType());
        }
        mReachableConnection.setText(reachableConnectionData);
        mReachableConnection.setVisibility(View.VISIBLE);

        mSignalStrength.setText(report.getSignalStrength());
        mSignalStrength.setVisibility(View.VISIBLE);

        // The server counts as available only when the highest latency is above zero. A report
        // with 0 ms highest latency shows not available.
        if (report.getHighestLatencyTimeMs() > 0) {
            mMcServerConnectivity.setText(R.string.available);
        } else {
            mMcServerConnectivity.setText(R.string.not_available);
        }
        mMcServerConnectivity.setVisibility(View.VISIBLE);

        // Each latency is the number followed by the ms string resource; for example, 42 gives
        // "42" plus that suffix.
        mMinimumServerReachability.setText(String.valueOf(report.getLowestLatencyTimeMs()) + getString(R.string.ms));
        mMinimumServerReachability.setVisibility(View.VISIBLE);

        mMaximumServerReachability.setText(String.valueOf(report.getHighestLatencyTimeMs()) + getString(R.string.ms));
        mMaximumServerReachability.setVisibility(View.VISIBLE);

        mAverageServerReachability.setText(String.valueOf(report.getAverageLatencyTimeMs()) + getString(R.string.ms));
        mAverageServerReachability.setVisibility(View.VISIBLE);

        if (report.getSipRegisterStatus()) {
            mCallServerRegistration.setText(R.string.registered);
        } else {
            mCallServerRegistration.setText(R.string.not_registered);
        }
        mCallServerRegistration.setVisibility(View.VISIBLE);
    }

    public void submitDiagnosticReport() {
        // getExternalFilesDir(null) gives the app-specific external files directory, and the log
        // file MobileCare.log is expected at its top level.
        String olderLogFilePath = MobileCare.app.getExternalFilesDir(null).getAbsolutePath() + "/MobileCare.log";

        String versionName = "";
        // If the package lookup fails, versionName stays empty and the message still goes out
        // without it.
        try {
            versionName = actContext.getPackageManager()
                    .getPackageInfo(actContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The trimmed comment follows a fixed prefix and the version name. When an empty comment
        // was confirmed, the message ends right after the prefix text.
        String message = "Diagnostic Results for Android Mobile Client " + versionName + " Report Message : " +
                commentBox.getText().toString().trim();
        // The parameters are passed in order as subject, message and log path;
        // SubmitDiagnoseAsyncTask reads them as params[0], params[1] and params[2].
        new SubmitDiagnoseAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{"Diagnostics Report", message, olderLogFilePath});

    }

    /**
     * sipAdapter is fetched when the task is constructed, which happens in onStart on the main
     * thread, before execution starts.
     */
    public class SendDiagonoseRequesrAsyncTask extends AsyncTask<Void, Void, DiagnosticReport> {
        SIPAdapter sipAdapter = SIPAdapter.getInstance(actContext);
        MCCustomDialog diagnoseDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Forced-busy status is set to true for the whole run. It is set back to false on each
            // exit path here: the cancel click, a result with no activity, and a handled result.
            sipAdapter.setForcedBusyStatus(true);
            if (diagnoseDialog != null && diagnoseDialog.isShowing())
                return;
            diagnoseDialog = new MCCustomDialog(actContext, MCCustomDialog.TYPE_PROGRESS, false,
                    R.string.diagnose_title, R.string.diagnose_progress);
            diagnoseDialog.setConfirmationText(R.string.cancel);
            diagnoseDialog.setOnConfirmationListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing the dialog does not stop doInBackground, so its result still
                    // reaches onPostExecute. On phones the activity finishes and onPostExecute
                    // takes the no-activity branch. On tablets the host is notified instead.
                    MCUtil.performClickVibrate();
                    if (MobileCare.sIsTablet) {
                        diagnoseDialog.dismiss();
                        sipAdapter.setForcedBusyStatus(false);
                        onDiagnoseCancelListener.onDiagnoseCancel();
                    } else {
                        diagnoseDialog.dismiss();
                        sipAdapter.setForcedBusyStatus(false);
                        actContext.finish();
                    }
                }
            });
            diagnoseDialog.show();
        }

        @Override
        protected DiagnosticReport doInBackground(Void... params) {
            // This runs on a worker thread and may take a while; the controller reference is also
            // kept in the fragment field.
            mMCController = MCController.getInstance();
            return mMCController.diagnose(true);
        }

        @Override
        protected void onPostExecute(DiagnosticReport diagnosticReport) {
            super.onPostExecute(diagnosticReport);
            try {
                // Any exception from dismissing the dialog is swallowed, so the activity check and
                // busy-status reset below still run.
                if (diagnoseDialog != null && diagnoseDialog.isShowing()) {
                    diagnoseDialog.dismiss();
                }
            } catch (Exception e) {
            }

            // If the fragment is detached, the UI is skipped but the SIP busy status is still
            // cleared.
            if (getActivity() == null) {
                sipAdapter.setForcedBusyStatus(false);
                return;
            }

            // A null report is logged only, and the flag is still cleared, so onResume will not
            // restart the spinners.
            showSpinnerFlag = false;
            if (diagnosticReport != null) {
                setDiagnositicsValue(diagnosticReport);
            } else {
                LogAdapter.error(TAG, "No Dignose Report Found");
            }
            sipAdapter.setForcedBusyStatus(false);
        }
    }


    /**
     * Sends the subject, message and log path through MCController.submitFeedback off the main
     * thread. It shows a shared progress dialog meanwhile and reports the outcome with a toast.
     */
    public class SubmitDiagnoseAsyncTask extends AsyncTask<String, Void, Boolean> {
        /**
         * result starts false, so any NetworkException or IOException is reported as a failed
         * submission.
         */
        boolean result = false;
        boolean isDialogVisible = true;

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                result = MCController.getInstance().submitFeedback(params[0], params[1], params[2]);
            } catch (NetworkException e) {
                e.printStackTrace();
                // On a session timeout, isDialogVisible becomes false, and onPostExecute then
                // leaves the progress dialog showing.
                if (e.getErrorCode() == NetworkAdapter.SESSION_TIMEOUT_ERROR)
                    isDialogVisible = false;
            } catch (IOException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean diagnosed) {
            super.onPostExecute(diagnosed);
            // doInBackground returns the primitive field boxed, so unboxing here never sees null.
            if (!diagnosed) {
                Toast.makeText(actContext, R.string.diagnose_failed, Toast.LENGTH_LONG).show();
            } else {
                // On success the screen returns to the results page, the comment is cleared and
                // the log file is deleted, so the next report starts with a fresh log.
                showScrollView();
                commentBox.setText("");
                Toast.makeText(actContext, R.string.diagnostic_submitted, Toast.LENGTH_LONG).show();
                LogAdapter.deleteLogFile();
            }
            if (isDialogVisible)
                if (mDiagnoseUserDialog != null && mDiagnoseUserDialog.isShowing())
                    mDiagnoseUserDialog.dismiss();
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // If an earlier submission's dialog is still showing, for instance after a session
            // timeout, it is reused instead of stacking a second one.
            if (mDiagnoseUserDialog != null && mDiagnoseUserDialog.isShowing())
                return;

            mDiagnoseUserDialog = new MCCustomProgressDialog(actContext, false, R.string.diagnose_submission);
            mDiagnoseUserDialog.show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int clickedItemId = item.getItemId();
        if (clickedItemId == R.id.submit) {
            submitDiagnosticReport();
        }
        return false;
    }

}
