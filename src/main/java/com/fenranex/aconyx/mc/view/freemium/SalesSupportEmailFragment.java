/*
 * Collects a free-text sales support message and submits it in the background through
 * MCController.submitFeedback. initViews runs on each start and wires a live character counter, a
 * cancel button that clears the text, and a submit button that chooses the request's third
 * argument. In the branch that matches the bug-report string, it builds a temp text file from an
 * existing log file plus a logcat dump. SubmitFeedbackAsyncTask shows a cancelable progress dialog
 * and submits off the main thread, then clears the input, deletes the temp file, shows a result
 * toast and on success pops back to the options screen.
 */
package com.fenranex.aconyx.mc.view.freemium;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomDialog;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.tablet.MCTSettingsContainer;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class SalesSupportEmailFragment extends Fragment implements View.OnClickListener {
    /**
     * Resolved once at class load from the application's app-specific external files directory;
     * the source and temp log paths below are built from it.
     */
    private static final String SD_CARD_STORAGE_PATH = MobileCare.app.getExternalFilesDir(null).getAbsolutePath();
    private static final String LOG_FILE_NAME = "adb_logs";
    /**
     * Temp copy with .txt appended, such as <dir>/adb_logs.txt, while the submit handler passes
     * the extensionless <dir>/adb_logs as the source to copy.
     */
    private static final String LOG_FILE_PATH = SD_CARD_STORAGE_PATH + "/" + LOG_FILE_NAME + ".txt";
    private static final String TAG = "SalesSupportEmailFragme";
    /**
     * Maximum length shown in the counter; the remaining count is derived from it on each edit.
     */
    private static final int FEEDBACK_LIMIT = 200;
    private static final String SUPPORT_TYPE = "freemium-support";
    private EditText messageEt;
    private TextView mTextRemaining;
    private SubmitFeedbackAsyncTask mFeedBackAsyncTask;
    private PopupWindow mFeedbackTypePopup;
    private MCCustomDialog mFeedbackUserDialog;
    private Button btnCancle, btnSubmit;

    /**
     * Host activity captured in onAttach; initViews looks up views through it and the task uses it
     * for toasts and the dialog, so it must be set before onStart.
     */
    private Activity actContext;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sales_support_email_fragment, container, false);

        androidx.appcompat.widget.Toolbar toolbar = (Toolbar) view.findViewById(R.id.secondary_toolbar);
        toolbar.setTitle(R.string.sales_support);
        if (!MobileCare.sIsTablet) {
            toolbar.setNavigationIcon(com.fenranex.aconyx.mc.R.drawable.ic_arrow_back_white_black_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Inside MCSalesSupportActivity this fragment sits on the back stack above the
                    // options screen, so popping returns there; any other phone host is closed
                    // instead.
                    if (getActivity() != null && getActivity() instanceof MCSalesSupportActivity) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    } else {
                        getActivity().finish();
                    }
                }
            });
        }

        LogAdapter.debug(TAG, "In SalesSupportEmailFragment");
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the views, listeners and counter are wired again each time the
        // fragment becomes visible.
        initViews();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        actContext = activity;
    }

    //Initialised views
    private void initViews() {
        // Views are found in the activity's hierarchy rather than the fragment's own view, which
        // works because the fragment's layout is attached to the activity by the time onStart
        // runs.
        mTextRemaining = (TextView) actContext.findViewById(R.id.text_remaining);
        messageEt = (EditText) actContext.findViewById(R.id.message);
        messageEt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // For example, 35 typed characters gives 200 - 35 = 165 and shows "165/200".
                mTextRemaining.setText((FEEDBACK_LIMIT - s.length()) + "/" + FEEDBACK_LIMIT);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        btnCancle = (Button) actContext.findViewById(R.id.cancel);
        btnSubmit = (Button) actContext.findViewById(R.id.submit);

        btnCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MCUtil.performClickVibrate();
                messageEt.setText("");
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MCUtil.performClickVibrate();
                String message = messageEt.getText().toString().trim();
                // Defaults to the extensionless source log path; only the bug-report branch swaps
                // it for the temp .txt file, and only when copying and appending succeeded.
                String logFilePath = SD_CARD_STORAGE_PATH + "/" + LOG_FILE_NAME;
                // The text was trimmed, so a message of only whitespace counts as empty; an empty
                // message shows a toast and no task starts.
                if (message.length() > 0) {
                    mFeedBackAsyncTask = new SubmitFeedbackAsyncTask();
                    // The branch depends on whether the feedback_type or bug_report string
                    // resource equals freemium-support, ignoring case. The first shows a toast and
                    // never runs the task it created, the second attaches logs, and otherwise an
                    // empty attachment path is sent.
                    if (SUPPORT_TYPE.equalsIgnoreCase(getString(R.string.feedback_type))) {
                        Toast.makeText(MobileCare.app, R.string.select_feedback_type, Toast.LENGTH_SHORT).show();
                    } else if (SUPPORT_TYPE.equalsIgnoreCase(getString(R.string.bug_report))) {
                        if (appendADBLogs(logFilePath)) {
                            logFilePath = LOG_FILE_PATH;
                        }
                        // Arguments map to params[0..2] in doInBackground: support type, message,
                        // attachment path. The thread-pool executor lets the task run alongside
                        // other AsyncTasks.
                        mFeedBackAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SUPPORT_TYPE, message, logFilePath);
                    } else {
                        mFeedBackAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SUPPORT_TYPE, message, "");
                    }
                } else {
                    Toast.makeText(MobileCare.app, R.string.enter_message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Copies the source log to LOG_FILE_PATH, then reopens the copy in append mode to add a banner
     * and the logcat dump. An IOException from copying or writing returns false, so the caller
     * keeps the original path.
     */
    private boolean appendADBLogs(String srcLogPath) {
        try {
            File srcFile = new File(srcLogPath);
            File destFile = new File(LOG_FILE_PATH);
            MCUtil.copyFile(srcFile, destFile);
            BufferedWriter bw = new BufferedWriter(new FileWriter(destFile, true));
            String logs = dumpLogs();
            bw.write("***************************************************************************************");
            bw.newLine();
            bw.write("***                ADB Logs                       ***");
            bw.newLine();
            bw.write("***************************************************************************************");
            bw.newLine();
            bw.write(logs);
            bw.flush();
            bw.close();
            return true;

        } catch (IOException exp) {
            LogAdapter.trace("Error appending/copying ADB Logs", exp);
            return false;
        }
    }

    /**
     * Runs logcat with -d so it dumps the main buffer and exits instead of streaming; every line
     * is read and rejoined with '\n'. On IOException an empty string comes back, and the reader
     * and process are released in finally on both paths.
     */
    public String dumpLogs() {
        Process logcatProcess = null;
        BufferedReader reader = null;
        try {
            StringBuilder log = new StringBuilder();
            String[] cmd = new String[]{"logcat", "-d", "-b", "main", "ActivityManager:V", "*:V"};
            logcatProcess = Runtime.getRuntime().exec(cmd);
            reader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()), 1024);
            String line;
            while ((line = reader.readLine()) != null) {
                log.append(line);
                log.append('\n');
            }
            return log.toString();

        } catch (IOException e) {
            LogAdapter.trace("Error dumping ADB Logs", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LogAdapter.trace("Error dumping ADB Logs", e);
                }
            }

            if (logcatProcess != null)
                logcatProcess.destroy();
        }
        return "";
    }

    /**
     * Removes the temp copy after the task finishes, so each bug report rebuilds it from scratch.
     */
    private void deleteTempLogFile() {
        File logFile = new File(LOG_FILE_PATH);
        if (logFile.exists())
            logFile.delete();
    }

    public class SubmitFeedbackAsyncTask extends AsyncTask<String, Void, Boolean> {
        private static final String TAG = "SubmitFeedbackAsyncTask";
        /**
         * Stays false if submitFeedback throws a NetworkException or IOException, so a failed
         * request is reported as failure.
         */
        boolean result = false;

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                LogAdapter.debug(TAG, "---------------------------------------------------");
                LogAdapter.debug(TAG, "Android Mobile Care " + MCController.getInstance().getAppVersion(MobileCare.app));
                LogAdapter.debug(TAG, "Android version: " + Build.VERSION.RELEASE);
                LogAdapter.debug(TAG, "Android device model: " + Build.MODEL);
                LogAdapter.debug(TAG, "---------------------------------------------------");
                // params holds exactly the three strings passed by the submit handler.
                result = MCController.getInstance().submitFeedback(params[0], params[1], params[2]);
            } catch (NetworkException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (mFeedbackUserDialog != null && mFeedbackUserDialog.isShowing())
                mFeedbackUserDialog.dismiss();
            messageEt.setText("");
            deleteTempLogFile();
            // onPostExecute runs only for tasks that were not cancelled, so after the dialog's
            // cancel button none of this cleanup happens.
            if (result.booleanValue() == false) {
                Toast.makeText(actContext, R.string.message_failes_email_sales, Toast
                        .LENGTH_LONG).show();
            } else {
                Toast.makeText(actContext, R.string.message_success_email_sales, Toast.LENGTH_LONG).show();
                // Both hosts keep this fragment on a back stack above the options screen, so
                // popping returns there.
                if (getActivity() != null && getActivity() instanceof MCSalesSupportActivity) {
                    getActivity().getSupportFragmentManager().popBackStack();
                } else if (getActivity() != null && getActivity() instanceof MCTSettingsContainer) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Skips building a second dialog when one from an earlier submit is still showing.
            if (mFeedbackUserDialog != null && mFeedbackUserDialog.isShowing())
                return;
            mFeedbackUserDialog = new MCCustomDialog(actContext,
                    MCCustomDialog.TYPE_PROGRESS, false, R.string
                    .title_support_email, R.string.support_email_message);
            mFeedbackUserDialog.setConfirmationText(R.string.cancel);
            mFeedbackUserDialog.setOnConfirmationListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MCUtil.performClickVibrate();
                    mFeedbackUserDialog.dismiss();
                    // cancel(true) may interrupt the background thread; the dialog is dismissed
                    // first so it does not stay on screen.
                    mFeedBackAsyncTask.cancel(true);
                }
            });
            mFeedbackUserDialog.show();
        }
    }

    @Override
    public void onClick(View view) {
        MCUtil.performClickVibrate();
        // Only the feedback_cancel view is handled, and it dismisses the feedback-type popup.
        if (view.getId() == R.id.feedback_cancel) {
            mFeedbackTypePopup.dismiss();
        }
    }
}
