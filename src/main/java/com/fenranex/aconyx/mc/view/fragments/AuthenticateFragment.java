/*
 * Runs the sign-in screen. When the view is created it clears several saved preferences and, if
 * root checking is enabled, tests for root on a background thread, closing the activity on a
 * rooted device. On start it sends the user to the configuration screen if the app is not
 * configured; otherwise it binds the views and may log in with credentials passed as arguments.
 * Every login path (button, Enter key, saved credentials on resume, the terms screen result, and
 * the forced-login and another-user dialogs) runs AuthenticateUserAsyncTask, whose onPostExecute
 * turns the controller's result code into the next screen, dialog or message. The fields
 * mUserId_Value and mUserPassword_Value keep the last credentials so that dialogs and the terms
 * screen can resend them.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomDialog;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.ImageDownloader;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.MCAuthenticate;
import com.fenranex.aconyx.mc.view.MCChangePIN;
import com.fenranex.aconyx.mc.view.MCConfigApp;
import com.fenranex.aconyx.mc.view.MCHomeScreen;
import com.fenranex.aconyx.mc.view.MCOneTimePassword;
import com.fenranex.aconyx.mc.view.MCPreDiagnoseScreen;
import com.fenranex.aconyx.mc.view.MCSecurityQuestion;
import com.fenranex.aconyx.mc.view.MCSetPwd;
import com.fenranex.aconyx.mc.view.MCSignUpScreen;
import com.fenranex.aconyx.mc.view.TermsAndConditions;
import com.fenranex.aconyx.mcf.configuration.ConfigurationAdapter;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import com.scottyab.rootbeer.RootBeer;

import java.io.IOException;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Implements View.OnClickListener so that one onClick handles taps on the login button and every
 * text link bound in initViews.
 */
public class AuthenticateFragment extends Fragment implements View.OnClickListener {

    /**
     * Request code for the terms screen; onActivityResult resends the stored credentials when the
     * returned result code equals this value.
     */
    public static final int REQUEST_CODE_AGREE = 1001;
    /**
     * Keys of activity-intent extras read on every onResume; DEVICE_NAME is also written back as
     * null once the forced-logout dialog is acknowledged.
     */
    private static final String EXTRA_SESSION_TIMEOUT = "sessionTimeout";
    private static final String FLAG_AUTO_LOGIN = "isConfigured";
    private static final String LOGOUT_STATUS = "logout_status";
    private static final String USER_NAME = "user_name";
    private static final String DEVICE_NAME = "device-name";
    private static final String TAG = "AuthenticateFragment";

    /**
     * Refreshed from the activity intent in each onResume, so they reflect whatever the intent
     * holds at that moment.
     */
    private boolean mSessionTimeout = false, isAutoLogin = false, isUserLoggedOut = false;
    private String loggedInUser = null, deviceName;
    private TextView txtSignup, mDiagonstic, mForgetPassword, mServiceSelection;
    private EditText mUserID, mPassword;
    private Button mLoginBtn;
    private ImageView mShowHidePassword, mHospitalImage;
    /**
     * Set in onAttach and used for every Toast, dialog and screen launch, including the preference
     * clearing and root check in onCreateView, which depend on onAttach having run first.
     */
    private Activity actContext;
    /**
     * One progress dialog is shared by all task instances; onPreExecute builds a new one only when
     * none is showing.
     */
    private MCCustomProgressDialog mAuthenticateUserDialog;
    private MCCustomDialog alertDialog;
    private MCController mMCController;
    /**
     * Last credentials sent or received. They are set by succesfullLogin, the another-user dialog
     * and onPostExecute's default branch, and read by showForcedLoginDialog and onActivityResult
     * to resend them.
     */
    private String mUserId_Value, mUserPassword_Value;
    /**
     * Forced-logout dialog, kept so that forcedLogout can skip building a second one while the
     * first is showing.
     */
    private AlertDialog dialog;
    /**
     * True from onPreExecute until onPostExecute ends; onResume checks it so a saved-credentials
     * login is not started while a task is in flight.
     */
    private boolean isAuthRunning = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Each time the view is created, message drafts, the push-enabled-device entry, notice
        // data and the last auto-config refresh interval are cleared from preferences before
        // anything else runs.
        MCController.getInstance().removeMessageDraftsfromPreference(actContext);
        MCController.getInstance().removePushyEnabledDeviceToPreference(actContext);
        MCController.getInstance().removeNoticeDataFromPreference(actContext);
        MCController.getInstance().removeLastAutoConfigRefreshIntervalFromPreference(actContext);
        // checking root check status from configs
        if (MCController.getInstance().isRootCheckEnabled()) {
            // The root check runs off the UI thread so the layout inflates without waiting. Only
            // the rooted case posts back to the UI thread, where the Toast and finish run.
            Thread thread = new Thread(() -> {
                RootBeer rootBeer = new RootBeer(actContext);
                final boolean isDeviceRooted = rootBeer.isRooted();
                if (isDeviceRooted) {
                    actContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //if the device is rooted , close the app.
                            LogAdapter.debug(TAG, "Device is Rooted");
                            Toast.makeText(actContext, actContext.getString(R.string.unable_to_execute_further), Toast.LENGTH_SHORT).show();
                            actContext.finish();
                        }
                    });
                }
            });

            thread.start();
        }
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.signin_screen, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        actContext = activity;
    }

    /**
     * Initialises the configuration adapter and loads its parameters from the database before
     * reading isConfigured, so the flag reflects the stored configuration.
     */
    private boolean isConfigurationDone() {
        ConfigurationAdapter configurationAdapter = ConfigurationAdapter.getInstance(actContext,
                "https://cloud.example/commonprov/Device");
        configurationAdapter.initConfigurations();
        configurationAdapter.loadConfigurationsParamsFromDB();
        boolean isConfigurationDone = configurationAdapter.isConfigured();
        return isConfigurationDone;
    }

    @Override
    public void onStart() {
        super.onStart();
        //checking whether the configuration is done or not.
        if (!isConfigurationDone()) {
            MCConfigApp.actionMCConfigApp(actContext,
                    this.getClass().getName(), false);
            getActivity().finish();
            return;
        }


        // getView() is non-null here because onStart runs after onCreateView has returned the
        // inflated layout.
        initViews();
        // Static maps held in MCUtil are emptied on every start; the null checks cover the case
        // where they were never created.
        if (MCUtil.threadMap != null) {
            MCUtil.threadMap.clear();
        }
        if (MCUtil.alertPatientMap != null) {
            MCUtil.alertPatientMap.clear();
        }
        MCController.getInstance().
                saveVersionCodeToPreference(actContext, 105);

        Bundle extras = getArguments();

        // Lazily fetched singleton; onResume performs the same check, so whichever runs first sets
        // it.
        if (mMCController == null) {
            mMCController = MCController.getInstance();
        }

        if (extras != null) {
            String userId = null;
            String password = null;
            if (extras.containsKey("user-id")) {
                userId = extras.getString("user-id");
            }
            if (extras.containsKey("password")) {
                password = extras.getString("password");
            }

            // Both arguments must be present to log in automatically. They are removed from the
            // arguments once used, so this runs only once.
            if (userId != null && password != null) {
                // perform user authentication with the credentials passed as arguments
                new AuthenticateUserAsyncTask(0, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        userId, password, "");
                // The task has already received the strings as parameters, so removing them here
                // does not affect the login in flight.
                extras.remove("user-id");
                extras.remove("password");
                actContext.getIntent().removeExtra("user-id");
                actContext.getIntent().removeExtra("password");
            }
        }
    }

    private void initViews() {
        // The logo is taken first from the locally stored bitmap. Only when that is missing is it
        // downloaded into the ImageView, with a transparent placeholder shown meanwhile.
        mHospitalImage = (ImageView) getView().findViewById(R.id.authscreen_top_image);

        Bitmap bitmap = MCController.getInstance().fetchBitmap(MCController.getInstance().getLogoName(),
                actContext.getString(R.string.directory));
        if (bitmap != null) {
            mHospitalImage.setImageBitmap(bitmap);
        } else {
            ImageDownloader imageDownloader = ImageDownloader.getInstance();
            imageDownloader.setPlaceholder(android.R.color.transparent);
            // This local shadows the field of the same name; both refer to the same controller
            // singleton.
            MCController mMCController = MCController.getInstance();
            imageDownloader.downloadImage(mMCController.getLogoURL(), mMCController.getLogoName(),
                    mHospitalImage);
        }

        mUserID = (EditText) getView().findViewById(R.id.user_id_value);
        mLoginBtn = (Button) getView().findViewById(R.id.loginBtn);
        mLoginBtn.setOnClickListener(this);
        mForgetPassword = (TextView) getView().findViewById(R.id.forget_password);
        // When forgot-password is disabled, the link is hidden and gets no listener, so it can
        // never reach onClick.
        if (MCController.getInstance().isForgotPwdDisabled()) {
            mForgetPassword.setVisibility(View.GONE);
        } else {
            mForgetPassword.setOnClickListener(this);
        }
        txtSignup = (TextView) getView().findViewById(R.id.signUp);
        txtSignup.setOnClickListener(this);

        mShowHidePassword = (ImageView) getView().findViewById(R.id.show_hide_password);
        // Press-and-hold reveal. ACTION_DOWN switches to the visible-password type, and ACTION_UP
        // or ACTION_CANCEL restore the masked type. The selection is moved to the end after each
        // switch so the cursor stays after the text. Returning true consumes every event, so the
        // view keeps receiving the matching UP. With an empty password nothing changes.
        mShowHidePassword.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mPassword.getText().length() > 0) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            mPassword.setInputType(InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            mPassword.setSelection(mPassword.getText().length());
                            break;
                        case MotionEvent.ACTION_DOWN:
                            mPassword
                                    .setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            mPassword.setSelection(mPassword.getText().length());
                            break;
                    }
                }
                return true;
            }
        });

        if (MCController.getInstance().isSignUpSupported()) {
            txtSignup.setVisibility(View.VISIBLE);
        } else {
            txtSignup.setVisibility(View.GONE);
        }
        mServiceSelection = (TextView) getView().findViewById(R.id.serviceSelection);
        mServiceSelection.setOnClickListener(this);
        mDiagonstic = (TextView) getView().findViewById(R.id.predignostic);
        mDiagonstic.setOnClickListener(this);
        // mPassword is bound after the touch listener above is set; this is fine because the
        // listener reads it only when touched, after initViews has finished.
        mPassword = (EditText) getView().findViewById(R.id.user_password_value);
        mPassword.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only the ACTION_UP of Enter starts a login, so one key press triggers one
                // attempt rather than one each for DOWN and UP.
                if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    succesfullLogin();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMCController == null) {
            mMCController = MCController.getInstance();
        }
        Intent intent = actContext.getIntent();
        mSessionTimeout = intent.getBooleanExtra(EXTRA_SESSION_TIMEOUT, false);
        isAutoLogin = intent.getBooleanExtra(FLAG_AUTO_LOGIN, false);
        isUserLoggedOut = intent.getBooleanExtra(LOGOUT_STATUS, false);
        loggedInUser = intent.getStringExtra(USER_NAME);
        deviceName = intent.getStringExtra(DEVICE_NAME);

        // In unify mode, after a logout that reported the user name, the ID field is prefilled
        // with it.
        if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY) {
            if (isUserLoggedOut && loggedInUser != null) {
                mUserID.setText(loggedInUser);
            }
        }
        // On session timeout the launcher badge count is cleared. If a forced logout is in effect,
        // the method returns early, skipping the timeout dialog, the forced-logout dialog and any
        // auto-login below.
        if (mSessionTimeout) {
            ShortcutBadger.removeCount(actContext);

            if (MCController.getInstance().isForcedLogout()) {
                return;
            }

            sessionTimeOutDialog();

        }
        // A device name in the intent triggers the forced-logout dialog, which shows that name in
        // its message.
        if (deviceName != null) {
            forcedLogout();
        }

        // The saved user ID is shown without its domain but sent in full. The relogin
        // constructor's lowercase copy only affects the progress text, because doInBackground
        // replaces userId with params[0]. isAuthRunning stops a second task if onResume runs again
        // before the first finishes.
        if (isAutoLogin && mMCController.isUserInfoStored() && !isAuthRunning) {
            String[] userInfo = mMCController.getSavedUserInfo();
            mUserID.setText(mMCController.removeDomainFromUser(userInfo[0]));
            mPassword.setText(userInfo[1]);
            new AuthenticateUserAsyncTask(userInfo[0], true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    userInfo[0], userInfo[1], "");
        } else if (MobileCare.getAppUser() != null && MobileCare.getAppUser().isChangePasswordRequired()) {
            // Reached only when no auto-login starts and the current app user still has the
            // change-password flag set.
            MCSetPwd.actionSetPwd(actContext);
        }

    }

    /**
     * Returns early if the timeout dialog is already showing, so repeated resumes with the timeout
     * flag set do not stack dialogs.
     */
    private void sessionTimeOutDialog() {

        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }

        alertDialog = new MCCustomDialog(actContext, MCCustomDialog.TYPE_INFO, true, getString(R.string.session_expired),
                getResources().getString(R.string.session_expired_error));
        alertDialog.setConfirmationText(R.string.ok);
        alertDialog.setOnConfirmationListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Params are the user ID, the password and a mode string; the mode "override" first logs out
     * the current app user. The Integer result is the controller's code, which onPostExecute maps
     * to the next step.
     */
    public class AuthenticateUserAsyncTask extends AsyncTask<String, Void, Integer> {


        private String userId = null, password = null;
        /**
         * Set only by the exception handlers in doInBackground; a non-null errorMessage in
         * onPostExecute marks a failed call.
         */
        int errorCode = 0;
        String errorMessage = null;
        private boolean isRelogin = false;
        private int agreementStatus, forcedLogin;

        public AuthenticateUserAsyncTask(String userId, boolean isRelogin) {
            agreementStatus = 0;
            forcedLogin = 0;
            this.userId = userId.toLowerCase();
            this.isRelogin = isRelogin;
        }

        /**
         * Leaves userId null until doInBackground assigns it and isRelogin false, so onPreExecute
         * shows the generic progress text.
         */
        public AuthenticateUserAsyncTask(int agreementStatus, int forcedLogin) {
            this.agreementStatus = agreementStatus;
            this.forcedLogin = forcedLogin;
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Stays 0 if an exception is caught. If a NetworkException carries a null message,
            // errorMessage stays null and onPostExecute treats code 0 through its default branch.
            int result = 0;
            userId = params[0];
            password = params[1];
            try {
                // Only the another-user dialog passes "override"; all other callers pass an empty
                // string.
                if (params[2].equals("override")) {
                    MCController.getInstance().logoutUser(MobileCare.getAppUser()
                            .getUserId(), true);
                }
                // The two calls differ only in the third argument, which follows whether FCM is
                // enabled for the device.
                if (MCUtil.isFCMEnabledForDevice(MobileCare.app))
                    result = mMCController.authenticateUser(userId, password, true,
                            agreementStatus, forcedLogin);
                else
                    result = mMCController.authenticateUser(userId, password, false,
                            agreementStatus, forcedLogin);
            } catch (NetworkException e) {
                e.printStackTrace();
                errorCode = e.getErrorCode();
                errorMessage = e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                // Falls back to a resource string when the exception has no message, so the error
                // branch of onPostExecute is still taken.
                if ((errorMessage = e.getMessage()) == null) {
                    errorMessage = actContext.getString(R.string.server_error);
                }
            } catch (UnavailableStorageException e) {
                e.printStackTrace();
                if ((errorMessage = e.getMessage()) == null) {
                    errorMessage = actContext.getString(R.string.check_storage_card);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            boolean dismissDialog = true;

            if (errorMessage != null) {
                // errorCode is above zero only when a NetworkException supplied one. In that case
                // the code and reason are shown; otherwise a generic login error is shown instead
                // of the caught message, for example after an IOException.
                if (errorCode > 0) {
                    Toast.makeText(
                            actContext,
                            actContext.getString(R.string.authentication_failed)
                                    + "\n"
                                    + actContext.getString(R.string.errorCode)
                                    + " " + errorCode
                                    + actContext.getString(R.string.reason)
                                    + errorMessage, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(actContext,
                            actContext.getString(R.string.login_err)
                                    + " "
                                    + actContext.getString(R.string.global_err),
                            Toast.LENGTH_LONG).show();
                }
                // dismiss is wrapped because it can throw if the activity's window has already
                // gone.
                if (mAuthenticateUserDialog != null && mAuthenticateUserDialog.isShowing()) {
                    try {
                        mAuthenticateUserDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // This branch resets isAuthRunning and returns before the configuration screen is
                // opened.
                isAuthRunning = false;
                return;
            } else {
                // Each result code leads to its own screen or dialog. Only case 4 leaves
                // dismissDialog true; every other listed case and every default branch set it
                // false.
                switch (result) {
                    case 1:
                        // Clears the shared authenticating flag before finishing the activity and
                        // opening the home screen.
                        MCAuthenticate.authenticating = false;
                        actContext.finish();
                        MCHomeScreen.actionMCHomeScreen(actContext,
                                this.getClass().getName(), true);
                        dismissDialog = false;
                        break;

                    // Handles 0 and any code not listed. The failure reason and forced-login
                    // option are read from the controller, and the credentials are stored so that
                    // the terms screen or forced-login dialog can resend them. Example: an option
                    // of " 1 " trims to "1" and opens the forced-login dialog.
                    default:

                        errorMessage = mMCController.getAuthFailureReason();
                        String forcedloginOption = mMCController.getForcedloginOption();
                        mUserId_Value = userId;
                        mUserPassword_Value = password;

                        // A reason matching the agreement string, ignoring case, opens the terms
                        // screen; its result comes back through onActivityResult.
                        if (errorMessage.equalsIgnoreCase(getString(R.string.stark_law_agreement))) {
                            showTermsAnsConditions();
                            dismissDialog = false;
                        } else if (forcedloginOption != null && forcedloginOption.trim().equals("1")) {
                            dismissDialog = false;
                            showForcedLoginDialog(errorMessage);
                        } else {
                            dismissDialog = false;
                            Toast.makeText(actContext, errorMessage, Toast.LENGTH_LONG).show();
                        }

                        break;
                    case 2:
                        dismissDialog = false;
                        MCSetPwd.actionSetPwd(actContext);
                        break;
                    case 5:
                        dismissDialog = false;
                        // The one-time-password screen receives the credentials, presumably so it
                        // can complete the login itself.
                        MCOneTimePassword.actionValidateOTP(actContext, userId, password);
                        break;
                    case 3:
                        dismissDialog = false;
                        showAnotherUserDialog();
                        break;
                    case 4:
                        // The same no-configuration message is shown with the app name chosen by
                        // mode. dismissDialog stays true here, so the configuration screen opens
                        // afterwards.
                        if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY || MobileCare.isMCUnifyMixed()) {
                            Toast.makeText(
                                    actContext,
                                    actContext
                                            .getString(
                                                    R.string.auth_failure_no_config,
                                                    actContext
                                                            .getString(R.string.unify_app_name)),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(
                                    actContext,
                                    actContext
                                            .getString(
                                                    R.string.auth_failure_no_config,
                                                    actContext
                                                            .getString(R.string.mc_app_name)),
                                    Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 6:
                        dismissDialog = false;
                        MCChangePIN.actionChangePIN(actContext, true);
                        break;
                    case 608:
                        dismissDialog = false;
                        // Clears the change-password flag and saves the user, so onResume does not
                        // later open the set-password screen for this user.
                        MobileCare.getAppUser().setChangePasswordRequired(false);
                        MCController.getInstance().saveUserInPreference(MobileCare.getAppUser());
                        Toast.makeText(actContext, R.string.android_license_not_available,
                                Toast.LENGTH_LONG).show();
                        break;
                }
            }

            // The progress dialog is dismissed for every result, including the ones that navigate
            // elsewhere.
            if (mAuthenticateUserDialog != null && mAuthenticateUserDialog.isShowing()) {
                mAuthenticateUserDialog.dismiss();
            }
            isAuthRunning = false;

            // Despite its name, this flag decides whether the configuration screen opens.
            if (dismissDialog)
                MCConfigApp.actionMCConfigApp(actContext, this.getClass().getName(), false);
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new progress dialog is built only when none is showing, so a task started from a
            // dialog while another's progress is still up reuses it. A relogin shows the user ID
            // without its domain.
            isAuthRunning = true;
            if (mAuthenticateUserDialog == null
                    || (mAuthenticateUserDialog != null && !mAuthenticateUserDialog
                    .isShowing())) {

                if (isRelogin) {
                    mAuthenticateUserDialog = new MCCustomProgressDialog(actContext, false, actContext.getString(R.string.relogin_progress) +
                            " " + mMCController.removeDomainFromUser(userId));
                } else {
                    mAuthenticateUserDialog = new MCCustomProgressDialog(actContext, false, R.string.authentication_progress);
                }
                mAuthenticateUserDialog.show();

            }
        }

    }

    /**
     * Hides the keyboard, then reads both fields. A login starts only when both are non-empty. The
     * ID is lowercased and trimmed; the password is sent exactly as typed.
     */
    private void succesfullLogin() {
        InputMethodManager imm = (InputMethodManager) actContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mUserID.getWindowToken(), 0);

        mUserId_Value = mUserID.getText().toString();
        mUserPassword_Value = mPassword.getText().toString();

        if (mUserId_Value.length() > 0 && mUserPassword_Value.length() > 0) {
            new AuthenticateUserAsyncTask(0, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    mUserId_Value.toLowerCase().trim(), mUserPassword_Value, "");
        } else {
            Toast.makeText(actContext, R.string.enter_user_detail,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The Yes button re-reads both fields rather than the stored values and sends "override". The
     * ID is trimmed but not lowercased. No simply dismisses the dialog.
     */
    private void showAnotherUserDialog() {
        final MCCustomDialog dlgAlert = new MCCustomDialog(actContext, MCCustomDialog.TYPE_CONFIRM,
                false, R.string.mobile_care,
                R.string.another_user_logged_in);
        dlgAlert.setConfirmationText(R.string.yes);
        dlgAlert.setCancelText(R.string.no);
        dlgAlert.setOnConfirmationListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                dlgAlert.dismiss();
                mUserId_Value = mUserID.getText().toString();
                mUserPassword_Value = mPassword.getText().toString();
                new AuthenticateUserAsyncTask(0, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        mUserId_Value.trim(), mUserPassword_Value, "override");
            }
        });
        dlgAlert.setOnCancelListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                dlgAlert.dismiss();
            }
        });

        dlgAlert.show();
    }

    @Override
    public void onClick(View view) {
        MCUtil.performClickVibrate();
        int id = view.getId();
        if (id == R.id.serviceSelection) {
            actContext.finish();
            MCConfigApp.actionMCConfigApp(actContext,
                    this.getClass().getName(), false);
        } else if (id == R.id.forget_password) {
            MCUtil.hideKeyboard(actContext, mUserID);
            MCSecurityQuestion.actionMCSecurityQuestion(actContext,
                    this.getClass().getName());
        } else if (id == R.id.predignostic) {
            MCPreDiagnoseScreen.actionMCDiagnoseScreen(actContext,
                    this.getClass().getName());
        } else if (id == R.id.loginBtn) {
            succesfullLogin();
        } else if (id == R.id.signUp) {
            MCSignUpScreen.actionSignUp(actContext);
        }
    }

    private void showTermsAnsConditions()
    {
        Intent serviceIntent = new Intent(actContext, TermsAndConditions.class);
        // Started from the fragment so the result is delivered to this fragment's
        // onActivityResult.
        startActivityForResult(serviceIntent, REQUEST_CODE_AGREE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            // Resends the last attempted credentials with agreementStatus 1 after the terms screen
            // returns. mUserId_Value is set before the terms screen is shown.
            case REQUEST_CODE_AGREE:
                new AuthenticateUserAsyncTask(1, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        mUserId_Value.trim(), mUserPassword_Value, "");
                break;
            default:
                break;
        }
    }

    private void showForcedLoginDialog(String reason) {
            // This local shadows the alertDialog field. No only dismisses the dialog. Yes resends
            // the stored credentials with forcedLogin 1 and agreementStatus 0.
            AlertDialog alertDialog = new AlertDialog.Builder(actContext)
                    .setTitle(R.string.title_already_login)
                    .setMessage(reason)
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new AuthenticateUserAsyncTask(0, 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                    mUserId_Value.toLowerCase().trim(), mUserPassword_Value, "");
                        }
                    })
                    .create();
            alertDialog.setCancelable(true);
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
    }

    /**
     * Returns early while the dialog is already showing, so it is not stacked.
     */
    private void forcedLogout() {
        // Force Logged Out
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        LogAdapter.debug(TAG, "In AuthenticateFragment Force Logout called ");

        dialog = new AlertDialog.Builder(actContext)
                .setTitle(R.string.logged_out)
                .setMessage(
                        getString(
                                R.string.force_logout_msg,
                                deviceName))
                .setPositiveButton(R.string.ok,
                        new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    DialogInterface dialogInterface,
                                    int i) {

                                // Writing null back into the intent means the next onResume reads
                                // no device name and does not show this dialog again.
                                deviceName = null;
                                actContext.getIntent().putExtra(DEVICE_NAME, deviceName);
                                dialogInterface.dismiss();
                            }
                        }).create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // Any exception from show is swallowed, so the screen continues without the dialog.
        try {
            dialog.show();
        } catch (Exception e) {
        }
    }
}
