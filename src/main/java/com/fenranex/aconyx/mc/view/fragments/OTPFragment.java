/*
 * Lets a user confirm sign-up with a one-time code: the screen shows the user id passed in the
 * fragment arguments under "userId" and takes the code the user types. Pressing enter in the code
 * field or tapping the validate button hands the trimmed code to ValidateOTPTask, while the resend
 * button starts ResendOTPTask. Both tasks call MCController on a background thread and read the
 * user id from its field at that moment. Each task shows a progress dialog first and dismisses it
 * before reporting the outcome with a toast. A "success" reply to validation moves on to
 * MCAuthenticate.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.MCAuthenticate;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.IOException;

public class OTPFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "OTPFragment";
    /**
     * Set in onAttach and used for every dialog, toast and navigation call made by the two tasks.
     */
    private Activity actContext;
    private EditText etUserId, etOTP;
    private String userId;
    private Button mResendOTPBtn, mValidateOTPBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogAdapter.debug(TAG, "In OTPFragment");
        return inflater.inflate(R.layout.new_user_otp_screen, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Views are looked up only on the first start after the view exists. Later starts skip
        // this step, so the text already in the fields is kept and the listeners are not attached
        // a second time.
        if (etUserId == null) {
            initViews();
            userId = getArguments().getString("userId");
            etUserId.setText(userId);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        actContext = activity;
    }

    /**
     * Needs the view inflated in onCreateView, which is why it is called from onStart rather than
     * earlier.
     */
    private void initViews() {
        etUserId = (EditText) getView().findViewById(R.id.user_id_value);
        etOTP = (EditText) getView().findViewById(R.id.otp_value);
        etOTP.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Validate when the "enter" key is released
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    validateOTP();
                    return true;
                }
                // Other keys, and the key-down half of enter, are left to the default handling.
                return false;
            }
        });

        mResendOTPBtn = (Button) getView().findViewById(R.id.btn_resend_otp);
        mResendOTPBtn.setOnClickListener(this);

        mValidateOTPBtn = (Button) getView().findViewById(R.id.btn_validate_otp);
        mValidateOTPBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every click vibrates before it is dispatched by view id.
        MCUtil.performClickVibrate();
        switch (v.getId()) {
            case R.id.btn_resend_otp:
                // The thread pool executor lets a resend run alongside a validation instead of
                // queueing behind it on AsyncTask's serial default executor.
                new ResendOTPTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;

            case R.id.btn_validate_otp:
                validateOTP();
                break;
        }
    }

    private void validateOTP() {
        // Only a code that is blank after trimming stays local with a toast; any other text goes
        // to the server.
        if (etOTP.getText().toString().trim().equalsIgnoreCase(""))
            Toast.makeText(actContext, R.string.success_msg_otp_sent, Toast.LENGTH_SHORT).show();
        else {
            new ValidateOTPTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    etOTP.getText().toString().trim());
        }
    }

    public class ResendOTPTask extends AsyncTask<String, Void, String> {
        private MCCustomProgressDialog resendOTPProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (resendOTPProgressDialog != null && resendOTPProgressDialog.isShowing()) {
                return;
            }
            resendOTPProgressDialog = new MCCustomProgressDialog(actContext, false, R.string.msg_sending_otp);
            resendOTPProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The id comes from the field rather than from userId, so an id edited on screen
                // is the one used.
                return MCController.getInstance().resendSignUpOTP(etUserId.getText().toString().trim());
            } catch (NetworkException e) {
                LogAdapter.trace("ResendOTPTask", e);
            } catch (IOException e) {
                LogAdapter.trace("ResendOTPTask", e);
            }
            // Network and I/O failures are logged and turned into null, which onPostExecute
            // reports as a sending error.
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // The dialog is closed before any toast is shown.
            if (resendOTPProgressDialog != null && resendOTPProgressDialog.isShowing()) {
                resendOTPProgressDialog.dismiss();
            }
            // Three outcomes: null means the call failed, "success" in any letter case means the
            // code was sent, and any other text is shown as the server's message.
            if (response == null)
                Toast.makeText(actContext, R.string.err_msg_sending_otp, Toast.LENGTH_SHORT).show();
            else if (response.equalsIgnoreCase("success"))
                Toast.makeText(actContext, R.string.success_msg_otp_sent, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(actContext, response, Toast.LENGTH_SHORT).show();
        }
    }

    public class ValidateOTPTask extends AsyncTask<String, Void, String> {
        private MCCustomProgressDialog validateOTPProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (validateOTPProgressDialog != null && validateOTPProgressDialog.isShowing()) {
                return;
            }
            validateOTPProgressDialog = new MCCustomProgressDialog(actContext, false,
                    R.string.otp_validation_progress);
            validateOTPProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // params[0] is the trimmed code passed from validateOTP.
                return MCController.getInstance().validateSignUpOTP(etUserId.getText().toString().trim(), params[0]);
            } catch (NetworkException e) {
                LogAdapter.trace("ValidateOTPTask", e);
            } catch (IOException e) {
                LogAdapter.trace("ValidateOTPTask", e);
            }
            // Null makes onPostExecute show the connection and internet message.
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if (validateOTPProgressDialog != null && validateOTPProgressDialog.isShowing()) {
                validateOTPProgressDialog.dismiss();
            }
            // Uses the same three-way split as resend, but a reply that is the text "null" after
            // trimming, in any case, is shown as an internal server error instead of the raw
            // reply.
            if (response == null)
                Toast.makeText(actContext, actContext.getString(R.string.server_connection_error) + ". "
                        + actContext.getString(R.string.internet_down_msg), Toast.LENGTH_SHORT).show();
            else if (response.equalsIgnoreCase("success")) {
                Toast.makeText(actContext, R.string.msg_signup_success, Toast.LENGTH_LONG).show();
                // Passes the activity and the name of this task class to MCAuthenticate after the
                // success toast.
                MCAuthenticate.actionMCAuthenticate(actContext, getClass().getName());
            } else
                Toast.makeText(actContext,
                        (response.trim().equalsIgnoreCase("null")) ? actContext.getString(R.string.err_internal_server)
                                : response, Toast.LENGTH_SHORT).show();
        }
    }
}
