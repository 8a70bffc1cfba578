/*
 * Collects the app's shared helpers. They cover name and phone formatting, tag parsing, input
 * validation, relative-time text, image capture and gallery flows, notification counts, home menu
 * building and choosing the push channel. Many methods read shared singletons such as MobileCare's
 * app context and user profile, MCController and MCLicenseManager, so they expect the app and a
 * signed-in user to be set up. A few static fields hold state that every caller shares: the device
 * type, the cached time zone map, the left-menu list and a lazily created Vibrator. Image capture
 * spans several calls: showPictureChooserDialog or launchCamera starts it, the caller passes the
 * activity result to onCameraResult or onGalleryResult, and then passes the preview result to
 * onPreviewResult. Logout goes through LogoutAsyncTask, which waits, signs out, clears the log and
 * reopens the authentication screen.
 */
package com.fenranex.aconyx.mc.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCAttechmentController;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomDialog;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.view.MCAuthenticate;
import com.fenranex.aconyx.mc.view.MCHomeScreen;
import com.fenranex.aconyx.mc.view.MCImageViewer;
import com.fenranex.aconyx.mc.view.MCPatientHomeScreen;
import com.fenranex.aconyx.mc.view.freemium.MCSalesSupportActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mcf.addressbook.AddressbookSearchFilter;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.freemiumInvite.SalesContacsRequestHelper;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.storage.preferences.PreferenceAdapter;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import com.fenranex.aconyx.mcf.telemedicine.TeleMedicineFilter;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;
import com.amulyakhare.textdrawable.TextDrawable;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.pushy.sdk.Pushy;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Static helper method's throughout the application.
 */
public class MCUtil {

    /**
     * Log tag used by the static helpers; LogoutAsyncTask declares a local copy with the same
     * text.
     */
    private static final String TAG = "MCUtil";
    /**
     * Process-wide map of string keys to integers, shared through the class rather than per
     * instance, so entries stay until the process ends or a caller removes them.
     */
    public static HashMap<String, Integer> threadMap = new HashMap<String, Integer>();
    /**
     * Another process-wide string-to-integer map with the same lifetime as threadMap.
     */
    public static HashMap<String, Integer> alertPatientMap = new HashMap<String, Integer>();
    /**
     * Process-wide flags that any caller can set; the value persists across screens until someone
     * resets it.
     */
    public static boolean IS_GROUP_THREAD = false;
    public static boolean IS_BROADCAST_THREAD = false;
    /**
     * Non-final shared values, so a change by one caller is seen by every other caller.
     */
    public static int LABEL_LEFT_PADDING = 25;
    public static int LABEL_RIGHT_PADDING = 15;
    public static int DRAWER_DELAY = 250;
    /**
     * Holds the list passed to setLeftMenuListItem and returns the same instance from
     * getLeftMenuListItem; null until first set.
     */
    private static ArrayList<Object> mLeftMenuListItem;


    /**
     * Decodes image bytes at a reduced power-of-two sample size so large images fit in memory;
     * returns null if decoding fails or throws.
     */
    public static Bitmap decodeAndCompressBytes(byte[] data, int targetSize) {
        Bitmap originalBitmap = null;

        try {
            // Decode to get image information so we can scale it properly.
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only pass: fills outWidth and outHeight without allocating pixels, so the
            // sample size can be chosen before the real decode.
            options.inJustDecodeBounds = true;
            ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            // The default divisor of 2 means that even an image already within targetSize is
            // decoded at half width and half height.
            int scaleDivisor = 2;

            if (options.outHeight > targetSize || options.outWidth > targetSize) {
                // The exponent is log base 2 of the largest side divided by targetSize. For a
                // 4000-pixel side and a targetSize of 1000, log(0.25)/log(0.5) = 2, so the divisor
                // is 2^2 = 4 and the decoded side is 1000.
                double d = Math
                .log((double) targetSize / Math.max(options.outHeight, options.outWidth))
                        / Math.log(0.5);
                // Rounding picks the nearest power of two, so the decoded side can end up above or
                // below targetSize. A 3000-pixel side with target 1000 gives log2(3) ≈ 1.58, which
                // rounds to 2, so the divisor is 4 and the side is 750.
                scaleDivisor = (int) Math.pow(2, (int) Math.round(d));

                // Clamp: an image only slightly larger than targetSize can round to exponent 0,
                // and this keeps the minimum halving.
                if (scaleDivisor < 2) {
                    scaleDivisor = 2;
                }
            }

            // Decode again with inSampleSize so we don't run out of memory.
            BitmapFactory.Options finalOptions = new BitmapFactory.Options();
            finalOptions.inSampleSize = scaleDivisor;
            // A new stream is needed because the bounds pass consumed and closed the first one.
            originalBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data), null,
                    finalOptions);

        } catch (Exception ex) {

            // Any failure leaves originalBitmap null, and callers receive that null.
            ex.printStackTrace();
        }

        return originalBitmap;
    }

    /**
     * Reads an {@link InputStream} fully into a byte array
     *
     * @param inputStream
     *            : {@link InputStream} to be read
     * @return : byte array with the read data
     */
    public static byte[] convertToByteArray(InputStream inputStream) throws IOException {
        // Copies the stream in 1024-byte chunks until read returns -1. The stream is read to its
        // end but not closed here, so the caller still owns it.
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int buffersize = 1024;
        byte[] buffer = new byte[buffersize];

        int len = 0;
        while ((len = inputStream.read(buffer, 0, buffersize)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        byteBuffer.flush();

        return byteBuffer.toByteArray();
    }

    /**
     * Maps a presence label to a number, ignoring case: Available is 1 and Busy is 2. Away, null
     * and any unknown label all give 0.
     */
    public static int getMCStatus(String status) {

        if ("Available".equalsIgnoreCase(status)) {
            return 1;
        } else if ("Busy".equalsIgnoreCase(status)) {
            return 2;
        } else if ("Away".equalsIgnoreCase(status)) {
            return 0;
        }
        return 0;
    }

    /**
     * Builds a display name from an optional title, first name and last name, ordered by the
     * user's name mode. For title Dr, first Ann and last Lee, mode 1 gives "Lee, Ann, Dr" and any
     * other mode gives "Dr Ann Lee".
     */
    public static String formatName(String title, String firstName, String lastName) {
        String name = "";
        // Reads the signed-in user's profile, so this must run after a user is loaded.
        int nameFormat = MobileCare.getAppUser().getNameMode();
        // When all three parts are null the method returns an empty string.
        if (title != null || firstName != null || lastName != null) {
            // A first name that is empty, or is the literal word null or blank, counts as missing.
            // The last name then stands alone and is used as is, without the same emptiness
            // checks.
            if (firstName == null || firstName.equals("") ||  firstName.equalsIgnoreCase("null")
                || firstName.equalsIgnoreCase("blank")) {
                if (lastName != null) {
                    firstName = lastName;
                } else {
                    firstName = "";
                }
            } else if (lastName != null && !lastName.equals("") && !lastName.equalsIgnoreCase("null")
                        && !lastName.equalsIgnoreCase("blank")) {
                // The last name is merged into firstName here, so from this point firstName holds
                // the combined person name.
                if (nameFormat == 1) {
                    firstName = lastName + ", " + firstName;
                } else {
                    firstName = firstName + " " + lastName;
                }

            }

            // The title uses the same missing-value rules but is trimmed before the empty check,
            // so a title made only of spaces is also dropped.
            if (title == null || title.trim().equals("") || title.equalsIgnoreCase("null")
                || title.equalsIgnoreCase("blank")) {
                name = firstName;
            } else if (nameFormat == 1) {
                name = firstName + ", " + title;
            } else {
                name = title + " " + firstName;
            }
        }
        return name;
    }

    /**
     * Picks one name for the contact. Name mode 1 tries the last name first and other modes try
     * the first name first. Each falls back to the other name, then to the user id, when the value
     * is empty or the text null.
     */
    public static String getSingleName(Contact contact) {
        String contactName = "";
        int nameFormat = MobileCare.getAppUser().getNameMode();

        if (nameFormat == 1) {
            contactName = contact.getLastName();
            if (contactName == null || contactName.length() == 0
                    || contactName.equalsIgnoreCase("null")) {
                contactName = contact.getFirstName();
                if (contactName == null || contactName.length() == 0
                    || contactName.equalsIgnoreCase("null")) {
                    contactName = contact.getUserId();
                }
            }
        } else {

            contactName = contact.getFirstName();
            if (contactName == null || contactName.length() == 0
                    || contactName.equalsIgnoreCase("null")) {
                contactName = contact.getLastName();
                if (contactName == null || contactName.length() == 0
                    || contactName.equalsIgnoreCase("null")) {
                    contactName = contact.getUserId();
                }
            }
        }
        return contactName;
    }

    /**
     * Opens the patient home screen for a patient id and MRN, clearing any activities above an
     * existing instance. The result comes back to the caller's onActivityResult with request code
     * 1111.
     */
    public static void visitPatientHomeScreen(Activity context, String patientID, String mrn) {
        Intent intent = new Intent(context, MCPatientHomeScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("pat_rec_att", true);
        intent.putExtra("patient_id", patientID);
        intent.putExtra("patient_mrn", mrn);
        context.startActivityForResult(intent, 1111);
    }

    /**
     * Same launch as visitPatientHomeScreen but without FLAG_ACTIVITY_CLEAR_TOP, so the screen is
     * stacked on top of the current task.
     */
    public static void launchPatientHomeScreen(Activity context, String patientID, String pMrn) {
        Intent intent = new Intent(context, MCPatientHomeScreen.class);
        intent.putExtra("pat_rec_att", true);
        intent.putExtra("patient_id", patientID);
        intent.putExtra("patient_mrn", pMrn);
        context.startActivityForResult(intent, 1111);
    }

    /**
     * Returns a copy with every occurrence of value removed. The result is always one shorter than
     * vals, so value must appear exactly once for the other elements to fill it exactly; for
     * example, [4,7,9] without 7 gives [4,9].
     */
    public static int[] removeVluefromIntArray(int[] vals, int value) {
        int newIds[] = new int[vals.length - 1];
        int i = 0;
        for (int k : vals) {
            if (value == k) {
                continue;
            }
            newIds[i] = k;
            i++;
        }
        return newIds;
    }

    /**
     * Appends value as the last element after dropping any equal entries. The array grows by one
     * in every case, so if value was already present the unfilled slot stays null: [a,b] plus c
     * gives [a,b,c], while [a,b] plus a gives [b,null,a].
     */
    public static String[] addValueintoStringArray(String[] array, String value) {

        String newIds[] = new String[array.length + 1];
        int i = 0;
        for (String k : array) {
            if (value.equals(k)) {

                continue;
            }
            newIds[i] = k;
            i++;
        }

        newIds[array.length] = value;
        return newIds;
    }

    /**
     * Integer version of addValueintoStringArray. [1,2] plus 3 gives [1,2,3], while [1,2] plus 1
     * gives [2,0,1] because the unfilled slot keeps its default of 0.
     */
    public static int[] addValueintoIntArray(int[] array, int value) {

        int newIds[] = new int[array.length + 1];
        int i = 0;
        for (int k : array) {
            if (value == k) {

                continue;
            }
            newIds[i] = k;
            i++;
        }
        newIds[array.length] = value;
        return newIds;
    }

    /**
     * Created on first use by performClickVibrate and reused after that.
     */
    private static Vibrator vibrator;
    /**
     * Vibration length passed to Vibrator.vibrate, which takes milliseconds.
     */
    public static final int SOFT_TOUCH = 24;

    /**
     * Asks the user to confirm logout, with a different message while a call is active. It starts
     * LogoutAsyncTask only if the device has an active network.
     */
    public static void logOut(final Activity activityCtx) {
        boolean isOnCall = MCController.getInstance().isCallMode();
        int msg = isOnCall ? R.string.ongoing_call_log_out_msg : R.string.log_out_msg;
        final MCCustomDialog alertDialog = new MCCustomDialog(activityCtx,
                MCCustomDialog.TYPE_CONFIRM, false, R.string.logout_dialog_title, msg);
        alertDialog.setConfirmationText(R.string.yes);
        alertDialog.setCancelText(R.string.no);
        alertDialog.setOnConfirmationListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performClickVibrate();
                alertDialog.dismiss();
                ConnectivityManager cm = (ConnectivityManager) activityCtx.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                // Logout needs the network, so with no active network a toast reports the error
                // and the user stays signed in.
                if (cm.getActiveNetworkInfo() == null) {
                    Toast.makeText(activityCtx,
                            activityCtx.getString(R.string.logout_err) + activityCtx.getString(
                                    R.string.global_err), Toast.LENGTH_SHORT).show();
                } else {
                    LogoutAsyncTask logoutAsyncTask = new LogoutAsyncTask(activityCtx);
                    logoutAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        // The cancel button and outside taps both close the dialog without logging out.
        alertDialog.setCancelable(true);
        alertDialog.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performClickVibrate();
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Starts the logout task at once, with no confirmation dialog and no network check.
     */
    public static void logOutWithoutConfirmation(final Activity activityCtx) {
        LogoutAsyncTask logoutAsyncTask = new LogoutAsyncTask(activityCtx);
        logoutAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs the logout task in auto-login mode: the saved user id and password are read before
     * signing out and used to sign back in afterwards.
     */
    public static void forcedAutoLoginWithCleanData(final Activity activityCtx) {
        LogoutAsyncTask loginoutAsyncTask= new LogoutAsyncTask(activityCtx ,true);
        loginoutAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Signs the current user out off the main thread, then hands control to the authentication
     * screen. onPreExecute and onPostExecute run on the UI thread; doInBackground runs on the
     * thread-pool executor the callers pick.
     */
    public static class LogoutAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private final Activity activityCtx;

        /**
         * Progress dialog shown while the task runs and dismissed in onPostExecute.
         */
        private MCCustomProgressDialog logoutUserDialog;

        /**
         * When true, saved credentials are captured before logout and passed to the login screen
         * afterwards.
         */
        private boolean isAutoLogin=false;

        /**
         * Credentials captured in doInBackground and used in onPostExecute; both stay null for a
         * normal logout.
         */
        private String userId;

        private String password;

        public LogoutAsyncTask(Activity activityCtx) {
            this.activityCtx = activityCtx;
        }

        public LogoutAsyncTask(Activity mActivityCtx,boolean isAutoLogin){
            this.activityCtx=mActivityCtx;
            this.isAutoLogin=isAutoLogin;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Avoids showing a second dialog if this instance already has one visible.
            if (logoutUserDialog != null && logoutUserDialog.isShowing()) {
                return;
            }
            logoutUserDialog = new MCCustomProgressDialog(activityCtx, false,
                    R.string.logout_dialog_message);
            logoutUserDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Reads the saved credentials before signing out. A non-empty array must hold the user
            // id at index 0 and the password at index 1.
            if(isAutoLogin){
                String[] userInfo=MCController.getInstance().getSavedUserInfo();
                password=null;
                if(userInfo.length>0){
                    password=userInfo[1];
                    userId=userInfo[0];
                }
            }
            try {
                // Fixed 3-second pause before signing out; an interruption just ends the wait
                // early.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }
            // If registration is still running, logout blocks until it finishes so the two
            // operations never overlap. An interruption during the wait is logged and logout goes
            // ahead.
            Thread register = MCController.getInstance().getRegisterThread();
            if (register != null && register.isAlive()) {
                try {
                    LogAdapter.debug(TAG, "Waiting for register to finish");
                    register.join();
                } catch (InterruptedException e) {
                    LogAdapter.trace("Exception while joining register thread before starting logout",
                            e);
                }
            }
            // Signs out the current user id, then clears the forced password-change and
            // passcode-change flags on the profile object.
            MCController.getInstance().logoutUser(MobileCare.getAppUser().getUserId(), true);
            MobileCare.getAppUser().setChangePasswordRequired(false);
            MobileCare.getAppUser().setChangePasscodeRequired(false);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Errors while dismissing, for example when the activity window is already gone, are
            // ignored so the rest of the cleanup still runs.
            try {
                if (logoutUserDialog != null && logoutUserDialog.isShowing()) {
                    logoutUserDialog.dismiss();
                }
            } catch (Exception e) {
            }
            String TAG = "MCUtil";
            LogAdapter.debug(TAG, "onPostExecute: Deleting log after logout and creating new");
            // The log is emptied and then deleted, so the next session starts with a new log file.
            LogAdapter.emptyLogFile();
            LogAdapter.deleteLogFile();
            // The calling activity is finished before the authentication screen is started from
            // its context.
            activityCtx.finish();

            // Auto-login passes the captured credentials to the login screen; a normal logout just
            // opens the login flow.
            if(isAutoLogin){
                MCAuthenticate.actionMCLogoutWithUserIdPass(activityCtx,true,userId,password);
            }else{
                MCAuthenticate.actionMCLogout(activityCtx,true);
            }
        }
    }

    /**
     * Reports whether an address book filter narrows the results. It is true if the phone book,
     * on-call or available flag is non-zero, or if any practice, label or patient ids are present.
     * Department ids count only when the first id is above 0, and a null filter gives false.
     */
    public static boolean hasValue(AddressbookSearchFilter filter) {

        boolean filterPosConfigured = (filter != null)
                && ((filter.getPhoneBook() != 0 || filter.getOnCallOnly() != 0 || filter
                .getAvailableOnly() != 0
                || (filter.getDepartmentIds().length > 0 && filter
                .getDepartmentIds()[0] > 0) || (filter.getPracticeIds().length > 0)
                || filter
                .getLabelIds().length > 0 || filter.getPatientId().length > 0));
        return filterPosConfigured;
    }

    public static boolean hasValue(TeleMedicineFilter filter) {

        // True when the speciality or language is non-empty or a gender other than -1 is chosen.
        // Unlike the address book version, filter must not be null.
        boolean filterPosConfigured = (filter.getSpeciality() != null && !filter.getSpeciality()
                .equals("")) || ((filter.getLanguage() != null && !filter.getLanguage()
                .equals("")) || (filter.getGender() != -1));
        return filterPosConfigured;
    }

    /**
     * Set through setDeviceType; -1 means not set yet, and only the value 1 counts as a tablet.
     */
    public static int deviceType = -1;

    public static boolean isDeviceTablet() {
        return deviceType == 1;
    }

    public static void setDeviceType(int deviceType) {
        MCUtil.deviceType = deviceType;
    }

    public static void copyFile(File src, File dst) throws IOException {
        // Copies src into dst byte for byte in 4 KB chunks, overwriting dst. Both streams are
        // closed once the loop completes.
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }


    /**
     * Builds an id from the current time in milliseconds followed by a five-digit random number.
     * nextFloat lies in [0,1), so round(f * 89999) + 10000 lies between 10000 and 99999. The
     * method is synchronized on the class, so concurrent callers build ids one at a time.
     */
    public synchronized static String generateMessageId() {
        SecureRandom randomSource = new SecureRandom();
        long randomSuffix = Math.round(randomSource.nextFloat() * 89999) + 10000;
        return System.currentTimeMillis() + "" + randomSuffix;
    }

    /**
     * Builds the id the same way as generateMessageId and prefixes it with appPrefix plus either
     * _broadcast_ or a single underscore.
     */
    public static String generateMessageThreadId(String appPrefix,boolean isBroadCast) {
        SecureRandom mRandom = new SecureRandom();
        long randomSuffix = Math.round(mRandom.nextFloat() * 89999) + 10000;
        String messageID = System.currentTimeMillis() + "" + randomSuffix;
        if (isBroadCast) {
            return appPrefix + "_broadcast_" + messageID;

        } else {
            return appPrefix + "_" + messageID;
        }
    }

    /**
     * Sorting the two ids makes the result independent of argument order: (b, a) and (a, b) both
     * give a_b, so both participants get the same thread id.
     */
    public static String generateOneToOneMessageThreadId(String enterpriseId1, String enterpriseId2) {
        List<String> orderedList = new ArrayList<String>();
        orderedList.add(enterpriseId1);
        orderedList.add(enterpriseId2);
        Collections.sort(orderedList);
        return orderedList.get(0) + "_" + orderedList.get(1);
    }

    /**
     * Hides the soft keyboard attached to the view's window; a null view or activity makes the
     * call do nothing.
     */
    public static void hideKeyboard(Activity contex, View view) {
        if (view == null || contex == null)
            return;
        InputMethodManager imm = (InputMethodManager) contex
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideKeyboard(View view) {
        if (view == null)
            return;
        // Same as the two-argument version, but takes the input service from the view's own
        // context.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Toggles the soft keyboard: shows it implicitly if it is hidden and hides it if it is shown.
     */
    public static void toggleKeyboard(Activity contex) {
        if (contex == null)
            return;
        InputMethodManager imm = (InputMethodManager) contex
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /**
     * Returns -1 whenever SMS notifications are licensed and not expired, whatever the status id.
     * Otherwise it returns 1 for any status id other than 0 and 4, and 0 for those two.
     */
    public static int getUserAwayStatus(int awayStatusID) {
        boolean smsEnabled = MCLicenseManager.isSMSNotificationEnabled();
        boolean smsExpired = MCLicenseManager.isSMSNotificationExpired();
        if (smsEnabled && !smsExpired) {
            return -1;
        } else {
            if (awayStatusID != 0 && awayStatusID != 4) {
                return 1;
            }
            return 0;
        }

    }

    /**
     * With SMS notifications licensed, status ids other than 0 and 4 give 1; ids 0 and 4 give 0 if
     * the user has postponed and 1 otherwise. Without the licence, ids 0 and 4 give 0. Other ids
     * then give 1 unless postPoneCount is 0, userLabelKey is not 1 and the user has postponed,
     * which gives 0.
     */
    public static int getUserAwayStatus(int awayStatusID, int postPoneCount, boolean hasPostponeed,
            int userLabelKey) {
        boolean smsEnabled = MCLicenseManager.isSMSNotificationEnabled();
        boolean smsExpired = MCLicenseManager.isSMSNotificationExpired();
        if (smsEnabled && !smsExpired) {
            if (userLabelKey == 1) {
                if (awayStatusID != 0 && awayStatusID != 4) {
                    return 1;
                }
                if (hasPostponeed) {
                    return 0;
                }
                return 1;
            } else {
                if (awayStatusID != 0 && awayStatusID != 4) {
                    return 1;
                }
                if (hasPostponeed) {
                    return 0;
                }
                return 1;
            }
        } else {
            if (awayStatusID != 0 && awayStatusID != 4) {
                if (postPoneCount == 0 && userLabelKey != 1 && hasPostponeed) {
                    return 0;
                }
                return 1;
            }
            return 0;
        }
    }

    public static void clearNotificationById(Context context, int notificationId) {
        NotificationManager notificationManager;
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Acts only on the foreground notification id; other ids are left untouched. Below Android
        // O the notification is cancelled. On O and later it is posted again with the content from
        // MCController.foregroundNotification instead of being removed, and both paths clear the
        // call-in-background flag.
        if (notificationId == MCController.FOREGROUND_NOTIFICATION_ID) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                notificationManager.cancel(notificationId);
            } else {
                notificationManager.notify(notificationId, MCController.foregroundNotification(
                        context));
            }
            MCController.getInstance().setCallInBackground(false);
        }
    }

    /* Generic tags starts with # */
    public static List<String> getGenericTags(String text) {
        // Matches # followed by word characters at the start or after whitespace, so a hash inside
        // a word, as in a#b, is ignored. Matches keep the # and have surrounding whitespace
        // trimmed. filterTags then drops short tags, so #ab is removed and #abc is kept.
        List<String> genericTags = findMatchedWords(text, "(?:^|\\s)\\#(\\w+)");
        filterTags(genericTags, 2);
        return genericTags;
    }

    /**
     * Removes every non-null tag whose length is at most limit + 1, that is, with at most limit
     * characters after its one-character prefix. Tags to remove are collected first because
     * removing inside the for-each loop would throw ConcurrentModificationException. removeAll
     * drops every equal copy.
     */
    private static void filterTags(List<String> tags, int limit) {
        if (tags == null)
            return;

        try {
            List<String> removelist = new ArrayList<>();
            for (String tag : tags) {
                if (tag != null) {
                    if (tag.length() > (limit + 1))
                        continue;
                    removelist.add(tag);
                }
            }
            tags.removeAll(removelist);
        } catch (Exception ex) {
            LogAdapter.trace(TAG, ex);
        }
    }

    /* Patient tags starts with * */
    public static List<String> getPatientTags(String text) {
        // Matches * followed by word characters and an optional hyphenated suffix, so *12345 and
        // *12345-2 are both returned whole with the leading *. No length filter is applied here.
        List<String> matchedTags = findMatchedWords(text, "(?:^|\\s)\\*(\\w+)(-\\w+)?");
        return matchedTags;
    }

    /**
     * Returns the words of the given text that match the specified regex string
     *
     * @param text
     * @param regex
     * @return matched words, trimmed
     */
    public static List<String> findMatchedWords(String text, String regex) {
        List<String> tags = new ArrayList<>();

        // A null text returns an empty list. group(0) includes any leading whitespace consumed by
        // patterns such as (?:^|\s), and trim removes it.
        Pattern pattern = Pattern.compile(regex);
        if (pattern != null && text != null) {
            Matcher m = pattern.matcher(text);
            while (m.find()) {
                tags.add(m.group(0).trim());
            }
        }
        return tags;
    }

    /**
     * Strips the stored prefix: mrn::123 gives 123 and type::lab gives lab. Any other tag gives an
     * empty string, and a null tag throws.
     */
    public static String getTagName(String tag) {
        String text = "";
        tag = tag.trim();
        if (tag.startsWith("mrn::")) {
            text = tag.replaceFirst("mrn::", "");
        } else if (tag.startsWith("type::")) {
            text = tag.replaceFirst("type::", "");
        }
        return text;
    }

    /**
     * Converts a stored tag back to its typed form: mrn::123 becomes *123 and type::lab becomes
     * #lab. This reverses formatTags, and any other tag gives an empty string.
     */
    public static String getFullTagName(String tag) {
        String text = "";
        tag = tag.trim();
        if (tag.startsWith("mrn::")) {
            text = tag.replaceFirst("mrn::", "*");
        } else if (tag.startsWith("type::")) {
            text = tag.replaceFirst("type::", "#");
        }
        return text;
    }

    /**
     * Returns the localized label for the tag's kind: the patient label for mrn:: and the generic
     * label for type::. Anything else gives an empty string.
     */
    public static String getTagType(Context context, String tag) {
        String text = "";
        tag = tag.trim();
        if (tag.startsWith("mrn::")) {
            text = context.getString(R.string.lbl_tag_patient);
        } else if (tag.startsWith("type::")) {
            text = context.getString(R.string.lbl_tag_generic);
        }
        return text;
    }

    /**
     * Converts typed tags to their stored form: #lab becomes type::lab and *123 becomes mrn::123.
     * Other tags pass through unchanged, in the same order.
     */
    public static List<String> formatTags(ArrayList<String> tags) {
        List<String> formattedTags = new ArrayList<>();
        for (String tag : tags) {
            if (tag.startsWith("#")) {
                tag = "type::" + tag.replaceFirst("#", "");
            } else if (tag.startsWith("*")) {
                // The * is escaped because replaceFirst treats its first argument as a regular
                // expression.
                tag = "mrn::" + tag.replaceFirst("\\*", "");
            }
            formattedTags.add(tag);
        }
        return formattedTags;
    }

    /**
     * Red for patient tags starting with *; blue for # tags and for everything else.
     */
    public static int getTagColor(String tag) {
        int color = Color.BLUE;
        if (tag.startsWith("*")) {
            color = Color.RED;
        } else if (tag.startsWith("#")) {
            color = Color.BLUE;
        }
        return color;
    }

    public static void acknowledgeMissedCallRead(final String missedCallLogId) {
        // Runs the acknowledgement on a new thread so the request stays off the caller's thread.
        // Failures are only logged and the caller is not told.
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    MCController.getInstance().acknowledgeMissedCallRead(missedCallLogId);
                } catch (NetworkException ex) {
                    LogAdapter.trace("acknowledgeMissedCallRead", ex);
                } catch (IOException ex) {
                    LogAdapter.trace("acknowledgeMissedCallRead", ex);
                } catch (UnavailableStorageException ex) {
                    LogAdapter.trace("acknowledgeMissedCallRead", ex);
                }
            }
        };
        t.start();
    }

    /**
     * Compared, ignoring case, against the user's department and location in isLoginAsDoctor.
     */
    private static final String PATIENT_STRING = "patient";

    private static final String REMOTE_STRING = "remote";

    public static boolean validateText(String text) {
        // True only if the whole text is one or more ASCII letters; an empty string fails.
        Pattern patern = Pattern.compile("[a-zA-Z]+");
        Matcher matcher = patern.matcher(text);
        return matcher.matches();
    }

    public static boolean validateUserId(String subName) {

        // The whole string must be ASCII letters, digits and dots, with at least one character.
        Pattern patern = Pattern.compile("^[A-Za-z0-9.]+$");
        Matcher matcher = patern.matcher(subName);
        return matcher.matches();
    }

    public static boolean validateTitle(String title) {

        // matches() must cover the whole string, so this accepts a letters-only title with an
        // optional single trailing dot. Dr and Dr. pass; Dr.. and Dr1 fail.
        Pattern patern = Pattern.compile("^[a-zA-Z]+(?:\\.|\\b)");
        Matcher matcher = patern.matcher(title);
        return matcher.matches();
    }

    public static boolean validatePhone(String text) {
        // An empty string counts as valid. Otherwise the text must be a + or a digit followed by 7
        // to 16 digits, 8 to 17 characters in all, so +1234567890 passes and 12-345 fails.
        if (text != null && text.length() == 0) {
            return true;
        }
        String regex = "^[+0-9][0-9]{7,16}$";
        Pattern patern = Pattern.compile(regex);
        Matcher matcher = patern.matcher(text);
        return matcher.matches();
    }

    public static boolean validateAllNumbers(String text) {
        // Unlike validatePhone, empty or null text is rejected; otherwise every character must be
        // a digit.
        if (text == null || text.length() == 0) {
            return false;
        }
        Pattern patern = Pattern.compile("^\\d+$");
        Matcher matcher = patern.matcher(text);
        return matcher.matches();
    }

    public static boolean validateLabel(String text) {
        // Allows letters, digits, dot, underscore and hyphen; the * quantifier means an empty
        // label passes.
        Pattern patern = Pattern.compile("[0-9a-zA-Z._-]*");
        Matcher matcher = patern.matcher(text);
        return matcher.matches();
    }

    public static String decodePhoneNumber(String phone) {
        // URL-decodes a phone number so encoded characters such as %23 become #. URL decoding
        // turns + into a space, so a number that began with + is trimmed and given its + back:
        // +1%23 decodes to " 1#" and is returned as +1#. If decoding throws, only %23 is replaced,
        // and null becomes an empty string.
        if (phone == null) {
            phone = "";
        }
        // Decoding number to preserver # and + in number
        if (phone.startsWith("+")) {
            try {
                phone = URLDecoder.decode(phone, "UTF-8");
            } catch (Exception e) {
                phone = phone.replaceAll("%23", "#");
            }
            if (!phone.startsWith("+")) {
                phone = "+" + phone.trim();
            }
        } else {
            try {
                phone = URLDecoder.decode(phone, "UTF-8");
            } catch (Exception e) {
                phone = phone.replaceAll("%23", "#");
            }
        }

        return phone;
    }

    public static String getMimeType(String fileName) {
        // Returns the text after the last dot, with a dot in front: report.pdf gives .pdf and
        // a.b.png gives .png. Null or the text null gives an empty string, and a name without a
        // dot gives a dot followed by the whole name.
        if (fileName == null || fileName.equalsIgnoreCase("null")) {
            return "";
        }
        String[] extension = fileName.split("\\.");
        if (extension.length > 0) {
            return "." + extension[extension.length - 1];
        }
        return "";
    }

    /*
     * Method will return the seconds from the formated chronometer time. seconds = hours * 60*
     * 60 + minets * 60+ seconds
     */
    public static long convertChronoTextToSeconds(String chornoText) {
        long seconds = 0L, hours = 0L, minutes = 0L;

        // Splits on colons. MM:ss and HH:MM:ss are the two shapes handled, and any part that is
        // not an integer makes parseInt throw NumberFormatException.
        String[] consolidatedTime = chornoText.split(":");
        hours = Integer.parseInt(consolidatedTime[0]);
        hours = Integer.parseInt(consolidatedTime[0]);
        hours = Integer.parseInt(consolidatedTime[0]);

        /*
         * If call duration is less than a hour the chronomete text contains just "MM:ss" So length will be 2
         */

        if (consolidatedTime.length == 2) {
            // Two parts: 05:30 gives 5 * 60 + 30 = 330 seconds.
            minutes = Integer.parseInt(consolidatedTime[0]);
            seconds = Integer.parseInt(consolidatedTime[1]);

            if (minutes > 0) {
                seconds += minutes * 60;
            }
        } else { //format "HH:MM:ss
            // Three parts: 1:02:03 gives 3600 + 120 + 3 = 3723 seconds.
            hours = Integer.parseInt(consolidatedTime[0]);
            minutes = Integer.parseInt(consolidatedTime[1]);
            seconds = Integer.parseInt(consolidatedTime[2]);

            if (hours > 0) {
                seconds += hours * 60 * 60;
            }

            seconds += minutes * 60;
        }
        return seconds;
    }

    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by screen density relative to the 160 dpi baseline: 10 dp at 480 dpi gives 10 * 3
        // = 30 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    public static int getNumericMessageStatus(String strMessageStatus) {

        // Maps server status text by exact, case-sensitive match: DELIVERED is 1,
        // CANNOT_BE_DELIVERED is 2, READ is 4 and anything else is 3. A null status throws.
        int messageStatus = 3;

        if (strMessageStatus.equals("DELIVERED")) {
            messageStatus = 1;
        } else if (strMessageStatus.equals("CANNOT_BE_DELIVERED")) {
            messageStatus = 2;
        } else if (strMessageStatus.equals("READ")) {
            messageStatus = 4;
        } else {
            messageStatus = 3;
        }

        return messageStatus;
    }

    public static void removeContactPreference(Context context) {
        // Removes the stored patient, report, order and clinician filter keys in one edit; commit
        // writes them synchronously on the calling thread.
        SharedPreferences.Editor mEditor =
                PreferenceAdapter.getInstance(context).getPreferenceEditor();
        mEditor.remove("clinitian_data");
        mEditor.remove("patient_id");
        mEditor.remove("patient_mrn");
        mEditor.remove("patient_name");
        mEditor.remove("report_id");
        mEditor.remove("report_name");
        mEditor.remove("lab_report_id");
        mEditor.remove("order_type");
        mEditor.remove("order_number");
        mEditor.remove("clinitian_on_call");
        mEditor.remove("clinitian_available");
        mEditor.remove("clinitian_department");
        mEditor.remove("clinitian_label");
        mEditor.remove("clinitian_practice");
        mEditor.commit();
    }

    public static void saveClinicianFilter(AddressbookSearchFilter filter) {
        // Saves the filter to shared preferences through the application context. Id arrays are
        // stored as comma-joined text with a trailing comma: department ids [3,7] become "3,7,"
        // and an empty array becomes an empty string. String.split drops the trailing empty piece,
        // but an empty string splits into a single empty element.
        Context context = MobileCare.app;
        SharedPreferences.Editor mEditor =
                PreferenceAdapter.getInstance(context).getPreferenceEditor();
        mEditor.putInt("clinitian_on_call", filter.getOnCallOnly());
        mEditor.putInt("clinitian_available", filter.getAvailableOnly());
        int[] patientIds = new int[filter.getPatientId().length];
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < patientIds.length; i++) {
            sb.append(filter.getPatientId()[i]);
            sb.append(",");
        }
        mEditor.putString("filter_patient", sb.toString());
        int[] departmentIds = new int[filter.getDepartmentIds().length];
        sb = new StringBuilder();
        for (int i = 0; i < departmentIds.length; i++) {
            sb.append(filter.getDepartmentIds()[i]);
            sb.append(",");
        }
        mEditor.putString("clinitian_department", sb.toString());
        int[] labelIds = new int[filter.getLabelIds().length];
        sb = new StringBuilder();
        for (int i = 0; i < labelIds.length; i++) {
            sb.append(filter.getLabelIds()[i]);
            sb.append(",");
        }
        mEditor.putString("clinitian_label", sb.toString());
        int[] practiceIds = new int[filter.getPracticeIds().length];
        sb = new StringBuilder();
        for (int i = 0; i < practiceIds.length; i++) {
            sb.append(filter.getPracticeIds()[i]);
            sb.append(",");
        }
        mEditor.putString("clinitian_practice", sb.toString());
        // commit writes synchronously, so the values are stored when the method returns.
        mEditor.commit();
    }

    public static ArrayList<Object> getLeftMenuListItem() {
        return mLeftMenuListItem;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes by the caller are seen by
     * every reader.
     */
    public static void setLeftMenuListItem(ArrayList<Object> mLeftMenuListItem) {
        MCUtil.mLeftMenuListItem = mLeftMenuListItem;
    }

    public static int getAllNotifivationCount() {
        // Counts pending notifications. Missed calls count in every mode; unify mode adds only
        // chat notifications. Other modes add unread messages, unread alerts and, when the on-call
        // schedule feature is licensed and not expired, schedule switch notices. A storage failure
        // in any step is logged and that step adds 0. For example, 2 missed calls, 3 unread
        // messages and 1 alert in a non-unify mode give 6.
        int notificationCount = 0;

        // STEP 1. Display Missed Call Notifications
        ArrayList<MCNotificationDetails> mMissedCallDetails = null;
        try {
            mMissedCallDetails = MobileCare.getMCStorage().getMissedCallLogs();
        } catch (UnavailableStorageException ex) {
            LogAdapter.trace("displayNotifications::getMissedCallLogs", ex);
        }

        if (mMissedCallDetails != null && !mMissedCallDetails.isEmpty()) {
            notificationCount += mMissedCallDetails.size();
        }

        if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY) {
            // STEP 1. Get Chat Notifications
            List notifications = MCController.getInstance().getChatNotifications();
            // In unify mode the count is returned here, so message, alert and schedule counts are
            // not added.
            LogAdapter.debug("MCHomeScreen", "Chat notifications to display on HS :: "
                    + notifications.toString());

            if (notifications.size() > 0) {
                notificationCount += notifications.size();
                return notificationCount;
            } else {
                return notificationCount;
            }
        } else {
            ArrayList<MCNotificationDetails> mMessageDetails = null;
            try {
                mMessageDetails = MobileCare.getMCStorage().getUnreadMessages(
                        MobileCare.getAppUser().getUserId());
            } catch (UnavailableStorageException ex) {
                LogAdapter.trace("displayNotifications::getUnreadMessages", ex);
            }

            if (mMessageDetails != null && !mMessageDetails.isEmpty()) {
                notificationCount += mMessageDetails.size();
            }

            ArrayList<MCNotificationDetails> mAlertMessageDetails = null;
            try {
                mAlertMessageDetails = MobileCare.getMCStorage().getUnreadAlertMessages();
            } catch (UnavailableStorageException ex) {
                LogAdapter.trace("displayNotifications::getUnreadAlertMessages", ex);
            }

            if (mAlertMessageDetails != null && !mAlertMessageDetails.isEmpty()) {
                notificationCount += mAlertMessageDetails.size();
            }

            boolean scheduleEnabled = MCLicenseManager.isOCScheduleEnabled();
            boolean scheduleExpired = MCLicenseManager.isOCScheduleExpired();

            if (scheduleEnabled && !scheduleExpired) {
                ArrayList<MCNotificationDetails> scheduleSwitchList = null;
                try {
                    scheduleSwitchList =
                            MobileCare.getMCStorage().getOnCallScheduleSwitchNotifications();
                } catch (UnavailableStorageException ex) {
                    LogAdapter.trace("displayNotifications::scheduleSwitchList", ex);
                }
                if (scheduleSwitchList != null && !scheduleSwitchList.isEmpty()) {
                    notificationCount += scheduleSwitchList.size();
                }
            }
        }
        return notificationCount;
    }

    /**
     * Formats patient location.
     *
     * @param building
     * @param ward
     * @param roomNo
     * @param bedNo
     * @return string formatted location
     */

    public static String formatPatientLocation(String building, String ward, String roomNo,
            String bedNo) {

        // Building and ward are each followed by a comma and a space, the room by a hyphen, then
        // the bed: B1, W2, 12 and A give "B1, W2, 12-A". All four arguments must be non-null;
        // empty ones are skipped.
        StringBuilder location = new StringBuilder();

        if (!building.equalsIgnoreCase("")) {
            location.append(building + ", ");
        }

        if (!ward.equalsIgnoreCase("")) {
            location.append(ward + ", ");
        }

        if (!roomNo.equalsIgnoreCase("")) {
            location.append(roomNo + "-");
        }

        if (!bedNo.equalsIgnoreCase("")) {
            location.append(bedNo);
        }

        // Trimming removes the space after a trailing comma, so the check can drop one final comma
        // or hyphen. Building B1 alone becomes B1, and room 12 with no bed becomes 12.
        String rawLocation = location.toString().trim();
        if (rawLocation.endsWith(",") || rawLocation.endsWith("-")) {
            rawLocation = rawLocation.substring(0, rawLocation.length() - 1);
        }
        return rawLocation;
    }

    public static String formatPatientBedLocation(String roomNo, String bedNo) {

        // Joins room and bed with a hyphen: 12 and A give 12-A, 12 alone gives 12, and A alone
        // gives A.
        StringBuilder location = new StringBuilder();

        if (!roomNo.equalsIgnoreCase("")) {
            location.append(roomNo + "-");
        }

        if (!bedNo.equalsIgnoreCase("")) {
            location.append(bedNo);
        }

        String rawLocation = location.toString();
        if (rawLocation.endsWith(",") || rawLocation.endsWith("-")) {
            rawLocation = rawLocation.substring(0, location.toString().length() - 1);
        }
        return rawLocation;

    }

    public static ArrayList<Object> parseHomeMenuResource(Context context, int resId) {
        // Reads a menu XML resource and returns MCMenuItem entries for the items this user may
        // see. Whether an item is shown depends on its id, licence flags, app mode, device type
        // and role. On any exception the items collected so far are returned, and the parser is
        // closed whenever one was obtained.
        ArrayList<Object> menuItems = new ArrayList<>();
        XmlResourceParser parser = null;
        try {
            parser = context.getResources().getXml(resId);
            parser.next();
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String elementName = parser.getName();
                    if (elementName.equals("item")) {
                        // For resource references, the parser returns @ followed by the decimal
                        // resource id, which is why @ is stripped before Integer.valueOf.
                        String text = parser.getAttributeValue(
                                "http://schemas.android.com/apk/res/android", "title");
                        String icon = parser.getAttributeValue(
                                "http://schemas.android.com/apk/res/android", "icon");
                        String id = parser.getAttributeValue(
                                "http://schemas.android.com/apk/res/android", "id");
                        MCHomeMenuAdapter.MCMenuItem tmpItem = new MCHomeMenuAdapter.MCMenuItem();
                        // An item without an id throws here, which ends parsing through the catch
                        // block with the items gathered so far.
                        tmpItem.id = Integer.valueOf(id.replace("@", ""));
                        tmpItem.label = resourceIdToString(context, text);

                        // Items without an icon keep a null icon.
                        if (icon != null) {
                            tmpItem.icon =
                                    context.getResources().getDrawable(
                                            Integer.valueOf(icon.replace("@", "")));
                        } else {
                            tmpItem.icon = null;
                        }

                        // License check for each feature
                        if (tmpItem.id == R.id.menu_item_my_meetings) {
                            // The meetings item appears only when meetings are licensed and not
                            // expired. Its label depends on role: appointments for non-doctors, my
                            // appointments for doctors with monitoring licensed, and my meetings
                            // otherwise.
                            boolean enabled = MCLicenseManager.isMMCMeetingEnabled();
                            boolean expired = MCLicenseManager.isMMCMeetingExpired();
                            if (enabled && !expired) {
                                boolean isDoctor = MCUtil.isLoginAsDoctor();
                                if (!isDoctor) {
                                    tmpItem.label =
                                            context.getResources().getString(R.string.lbl_appointments);
                                } else if (MCLicenseManager.isMonitorFeatureEnabled()
                                        && !MCLicenseManager.isPatientMonitorFeatureExpired()) {
                                    tmpItem.label =
                                            context.getResources().getString(R.string.lbl__my_appointments);
                                } else {

                                    tmpItem.label =
                                            context.getResources().getString(R.string.lbl_my_meetings);
                                }
                                menuItems.add(tmpItem);
                            }
                        } else if (tmpItem.id == R.id.menu_item_ph_book_contacts) {
                            // Phone contacts require the AnyDoc licence; in mixed MC and unify
                            // mode the label switches to the unify wording.
                            boolean enabled = MCLicenseManager.isAnyDocEnabled();
                            boolean expired = MCLicenseManager.isAnyDocExpired();
                            if (enabled && !expired) {
                                if (MobileCare.isMCUnifyMixed()) {
                                    tmpItem.label = context.getResources().getString(
                                            R.string.lbl_phone_contacts_unify);
                                }
                                menuItems.add(tmpItem);
                            }
                        } else if (tmpItem.id == R.id.menu_item_oncall) {
                            // On-call, patients, staff assignment and alerts each appear only in
                            // app mode 0, and only when their own licence is enabled and not
                            // expired.
                            boolean enabled = MCLicenseManager.isOCScheduleEnabled();
                            boolean expired = MCLicenseManager.isOCScheduleExpired();
                            if (MobileCare.getAppMode() == 0) {
                                if (enabled && !expired) {
                                    menuItems.add(tmpItem);
                                }
                            }
                        } else if (tmpItem.id == R.id.menu_item_patients) {
                            boolean enabled = MCLicenseManager.isEchartEnabled();
                            boolean expired = MCLicenseManager.isEchartExpired();
                            if (MobileCare.getAppMode() == 0) {
                                if (enabled && !expired) {
                                    menuItems.add(tmpItem);
                                }
                            }
                        } else if (tmpItem.id == R.id.menu_item_staff_assignment) {
                            boolean enabled = MCLicenseManager.isStaffAssignmentEnabled();
                            boolean expired = MCLicenseManager.isStaffAssignmentExpired();
                            if (MobileCare.getAppMode() == 0) {
                                if (enabled && !expired) {
                                    menuItems.add(tmpItem);
                                }
                            }
                        } else if (tmpItem.id == R.id.menu_item_alerts) {

                            boolean enabled = MCLicenseManager.isAlertEnabled();
                            boolean expired = MCLicenseManager.isAlertsExpired();
                            if (MobileCare.getAppMode() == 0) {
                                if (enabled && !expired) {
                                    menuItems.add(tmpItem);
                                }
                            }
                        } else if (tmpItem.id == R.id.menu_item_video_visit) {
                            // Video visit also requires the role TCC STAFF or PHYSICIAN, compared
                            // ignoring case.
                            String role = MobileCare.getAppUser().getRole();
                            boolean enabled = MCLicenseManager.isVideoVisitEnabled();
                            boolean expired = MCLicenseManager.isVideoVisitExpired();
                            if (MobileCare.getAppMode() == 0) {
                                if (enabled && !expired && role != null
                                        && (role.equalsIgnoreCase("TCC STAFF")
                                        || role.equalsIgnoreCase("PHYSICIAN"))) {
                                    menuItems.add(tmpItem);
                                }
                            }

                        } else if (tmpItem.id == R.id.menu_item_phone) {
                            boolean enabled = MCLicenseManager.isIPBXEnabled();
                            boolean expired = MCLicenseManager.isIPBXExpired();
                            // Tablets always get the phone item; phones need the IPBX licence to
                            // be enabled and not expired.
                            if (MobileCare.sIsTablet) {
                                menuItems.add(tmpItem);
                            } else {
                                if (enabled && !expired) {
                                    menuItems.add(tmpItem);
                                }
                            }
                        } else if (tmpItem.id == R.id.menu_item_chat) {
                            // Chat appears only in unify mode; messages appear in MC mode or mixed
                            // mode.
                            if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY) {
                                menuItems.add(tmpItem);
                            }
                        } else if (tmpItem.id == R.id.menu_item_messages) {
                            if (MobileCare.getAppMode() == MobileCare.APP_MODE_MC
                                    || MobileCare.isMCUnifyMixed()) {
                                menuItems.add(tmpItem);
                            }
                        } else if (tmpItem.id == R.id.menu_item_personal_reach) {
                            if (MobileCare.getAppMode() == 0 || MobileCare
                                    .isMCUnifyMixed()) {
                                boolean enabled = MCLicenseManager.isPersonalReachEnabled();
                                boolean expired = MCLicenseManager.isPersonalReachExpired();
                                if (enabled && !expired) {
                                    menuItems.add(tmpItem);
                                }
                            }
                        } else if (tmpItem.id == R.id.menu_item_call_logs) {
                            // Call logs are hidden on tablets.
                            if (!MobileCare.sIsTablet) {
                                menuItems.add(tmpItem);
                            }
                        } else if (tmpItem.id == R.id.menu_item_workflow) {
                            boolean enabled = MCLicenseManager.isWorkFlowFeatureEnabled();
                            boolean expired = MCLicenseManager.isWorkflowFeatureExpired();
                            // Workflow also requires that the user is not flagged as
                            // patient-disabled.
                            boolean isPatientDisabled = MobileCare.getAppUser().isPatientDisabled();
                            if (MobileCare.getAppMode() == 0 && enabled
                                    && !expired && !isPatientDisabled) {
                                menuItems.add(tmpItem);
                            }
                        } else {
                            // Any item id not handled above is shown in every case.
                            menuItems.add(tmpItem);
                        }
                    }

                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
        return menuItems;
    }

    public static String resourceIdToString(Context context, String text) {

        // Check for reference to a resource id
        if (text.contains("@")) {
            int id = Integer.valueOf(text.replace("@", ""));
            return context.getResources().getString(id);
        } else {
            return text;
        }
    }

    /**
     * Converts a JSON object to a map, recursing into nested objects and turning JSONObject.NULL
     * into null. Arrays and primitive values are kept as their org.json values. The inner while
     * loop drains the key iterator, so the outer do-while body runs only once.
     */
    public static Map<String, Object> convertJsonToMap(JSONObject object) throws JSONException {
        Map<String, Object> map = null;
        Iterator<String> keysItr = object.keys();
        do {
            map = new HashMap<String, Object>();
            while (keysItr.hasNext()) {
                String key = keysItr.next();
                map.put(key, fromJson(object.get(key)));
            }
        } while (keysItr.hasNext());
        return map;
    }

    private static Object fromJson(Object json) throws JSONException {
        if (json == JSONObject.NULL) {
            return null;
        } else if (json instanceof JSONObject) {
            return convertJsonToMap((JSONObject) json);
        }
        return json;
    }

    public static void clearFileDirectory(final File dir) {

        // Deletes the directory's direct children on a new thread and returns at once. Deletion
        // failures, such as non-empty subdirectories, are silent, and the caller cannot tell when
        // the work finishes.
        new Thread(new Runnable() {

            @Override
            public void run() {

                if (dir.exists() && dir.isDirectory()) {

                    String[] allFiles = dir.list();
                    for (String mFile : allFiles) {
                        File m = new File(dir, mFile);
                        m.delete();
                    }
                }
            }
        }).start();
    }

    /**
     * Deletes all cached files from the upload file directory
     * Will not delete the image or voice page files
     * @param dir
     */
    public static void deleteLocalFilesFromDirectory(final File dir) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                if (dir.exists() && dir.isDirectory()) {
                    File[] allFiles = dir.listFiles();
                    for (File mFile : allFiles) {
                        String fileName = mFile.getName();
                        // Top-level files whose names start with Image or VoicePage are kept;
                        // every other top-level file is deleted.
                        if (fileName.startsWith("Image") || fileName.startsWith(
                                "VoicePage")) {
                            continue;
                        }
                        // Delete the file if and only if it is not a voice page or a captured image
                        mFile.delete();
                    }
                }
            }
        }).start();
    }

    public static void showHomeScreen(Context context, String deepLinkText) {
        MCHomeScreen.actionMCHomeScreen(context, deepLinkText, false);
    }

    public static void launchDeviceHomeScreen(Context context) {
        // Shows the launcher home screen, putting the app in the background.
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isValidEmail(String text) {
        String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        return text.matches(emailPattern);
    }

    public static boolean validateMobile(String subName) {

        // Exactly ten digits with a non-zero first digit: 2345678901 passes, while 0123456789 and
        // 12345 fail.
        Pattern patern = Pattern.compile("^[1-9][0-9]{9,9}$");
        Matcher matcher = patern.matcher(subName);
        return matcher.matches();
    }
    /**
     * Cache Map containing all available time zones
     */
    public static HashMap<String, TimeZone> timeZoneList = null;

    public static void cacheTimeZoneList() {
        // Builds a map from id to TimeZone for every id the runtime knows, replacing any earlier
        // map.
        timeZoneList = new HashMap<String, TimeZone>();
        String[] timeZoneIds = TimeZone.getAvailableIDs();
        for (String zoneID : timeZoneIds) {
            timeZoneList.put(zoneID, TimeZone.getTimeZone(zoneID));
        }
    }

    /**
     * This method returns the {@link TimeZone} object instance for the given time zone id
     *
     * @param zoneId
     * @return
     */
    public static TimeZone getTimeZoneById(String zoneId) {
        // Cache available time zone if not cached
        if (timeZoneList == null) {
            cacheTimeZoneList();
        }

        // Ids missing from the cache fall back to the device's default zone rather than to GMT,
        // which TimeZone.getTimeZone would return for an unknown id.
        if (timeZoneList.get(zoneId) == null) {
            return TimeZone.getDefault();
        }
        return timeZoneList.get(zoneId);
    }

    /**
     * @param dateTimeString in "yyyy-MM-dd hh:mm a" format
     * @return
     */
    public static long convertDateStringToMillis(String dateTimeString) {
        // Expects three parts separated by spaces: the date, a 12-hour time and AM or PM. Fewer
        // parts throw ArrayIndexOutOfBoundsException.
        String[] dateTimeArray = dateTimeString.split("\\s+");
        String[] date = dateTimeArray[0].split("-");
        String[] time = dateTimeArray[1].split(":");
        String timeMeridiem = dateTimeArray[2];
        // Hour 12 becomes 0 because Calendar's 12-hour HOUR field runs from 0 to 11. 12:30 AM
        // becomes 0:30 AM, half past midnight, and 12:30 PM becomes 0:30 PM, half past noon.
        if (Integer.valueOf(time[0]) == 12) {
            time[0] = "0";
        }

        // Uses the device's default time zone, so the result is that local wall-clock time on the
        // given date; seconds and milliseconds are set to zero.
        Calendar dateObj = Calendar.getInstance();
        dateObj.set(Calendar.YEAR, Integer.valueOf(date[0]));
        dateObj.set(Calendar.MONTH, Integer.valueOf(date[1]) - 1);
        dateObj.set(Calendar.DAY_OF_MONTH, Integer.valueOf(date[2]));
        // HOUR_OF_DAY is set first, but HOUR and AM_PM are set after it. Calendar resolves the
        // hour from the most recently set fields, so the final hour comes from HOUR and AM_PM: 03
        // PM gives 15.
        dateObj.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time[0]) + 12);
        dateObj.set(Calendar.HOUR, Integer.valueOf(time[0]));

        dateObj.set(Calendar.MINUTE, Integer.valueOf(time[1]));
        dateObj.set(Calendar.SECOND, 0);
        dateObj.set(Calendar.MILLISECOND, 0);
        if (timeMeridiem.equalsIgnoreCase("AM")) {
            dateObj.set(Calendar.AM_PM, Calendar.AM);
        } else {
            dateObj.set(Calendar.AM_PM, Calendar.PM);
        }

        return dateObj.getTimeInMillis();
    }

    public static long getMillisForTimezone(Calendar cal, TimeZone destTimeZone) {
        // Copies the wall-clock fields of cal into a calendar in destTimeZone, so the same local
        // date and time is read in that zone. 09:00 in cal yields the instant when it is 09:00 in
        // destTimeZone, and seconds and milliseconds are dropped.
        Calendar dateObj = Calendar.getInstance(destTimeZone);
        dateObj.set(Calendar.YEAR, cal.get(Calendar.YEAR));
        dateObj.set(Calendar.MONTH, cal.get(Calendar.MONTH));
        dateObj.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
        dateObj.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
        dateObj.set(Calendar.HOUR, cal.get(Calendar.HOUR));
        dateObj.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
        dateObj.set(Calendar.SECOND, 0);
        dateObj.set(Calendar.MILLISECOND, 0);
        dateObj.set(Calendar.AM_PM, cal.get(Calendar.AM_PM));

        return dateObj.getTimeInMillis();
    }

    public static String extractPhoneNumber(String phone) {
        // Numbers not starting with + are URL-decoded first. If the decoded text contains no
        // digits and no +, it is returned as is, so non-numeric text is kept.
        if (phone != null && !phone.startsWith("+")) {
            String decodedPhone = MCUtil.decodePhoneNumber(phone);
            if (decodedPhone.replaceAll("[\\D&&[^+]]", "").isEmpty()) {
                return decodedPhone;
            }
            phone = decodedPhone;
        }

        // The character class keeps only digits and +: (555) 123-4567 becomes 5551234567.
        String formattedNumber = phone.replaceAll("[\\D&&[^+]]", "");
        if (formattedNumber.startsWith("+")) {
            return formattedNumber;
        } else if (formattedNumber.startsWith("00")) {
            // A leading 00 is checked before a single leading 0. 00 followed by digits loses both
            // zeros and a single leading 0 loses one; in both cases the enterprise country code
            // takes their place.
            formattedNumber = formattedNumber.replaceFirst("00",
                    MCController.getInstance().getEnterpriseCountryCode());
        } else if (formattedNumber.startsWith("0")) {
            formattedNumber = formattedNumber.replaceFirst("0",
                    MCController.getInstance().getEnterpriseCountryCode());
        } else if (formattedNumber.startsWith("1") && formattedNumber.length() == 11) {
            // Eleven digits starting with 1 just gain a +: 15551234567 becomes +15551234567.
            formattedNumber = "+" + formattedNumber;
        } else if (formattedNumber.length() == 10) {
            // Ten digits with none of the prefixes above get the enterprise country code and the
            // number prefix code in front. Any other length is returned stripped but otherwise
            // unchanged.
            formattedNumber = MCController.getInstance().getEnterpriseCountryCode()
                    + MCController.getInstance().getNumberPrefixCode() + formattedNumber;
        }
        return formattedNumber;
    }

    public static String formateDate(long timestamp) {
        // Formats in the device's default time zone and locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(timestamp);
    }

    public static String formatTimeString(int hour, int minutes) {
        // Formats a 24-hour time as 12-hour hh:mm with AM or PM: (0, 5) gives 12:05 AM and (13,
        // 30) gives 01:30 PM.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minutes);
        String a = "AM";
        if (time.get(Calendar.AM_PM) != 0) {
            a = "PM";
        }

        // Calendar.HOUR is 0 at midnight and at noon, and both are shown as 12.
        return pad((time.get(Calendar.HOUR) != 0 ? time.get(Calendar.HOUR) : 12)) + ":" + pad(
                minutes) + " ".concat(a);
    }

    public static String formatTimeString(Calendar time) {
        Calendar now = Calendar.getInstance();
        // Builds a fresh calendar and copies time's AM_PM into it so the suffix can be read. The
        // hour shown comes from time's 12-hour HOUR field, with 0 shown as 12.
        now.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR));
        now.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        now.set(Calendar.AM_PM, time.get(Calendar.AM_PM));
        String a = "AM";
        if (now.get(Calendar.AM_PM) != 0) {
            a = "PM";
        }

        return pad((time.get(Calendar.HOUR) != 0 ? time.get(Calendar.HOUR) : 12)) + ":" + pad(time.get(
                Calendar.MINUTE)) + " ".concat(a);
    }

    public static String pad(int c) {
        // Adds one leading zero to values below 10: 7 gives 07 and 12 stays 12.
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }

    public static boolean validateMeetingText(String text) {
        // Allows letters, digits, dot, underscore, @, comma, whitespace and hyphen; empty text
        // passes.
        Pattern patern = Pattern.compile("[0-9a-zA-Z._@,\\s-]*");
        Matcher matcher = patern.matcher(text);
        return matcher.matches();
    }

    public static boolean validateMeetingAgenda(String text) {
        // Same character set as validateMeetingText plus ! and *.
        Pattern patern = Pattern.compile("[0-9a-zA-Z._@!,*\\s-]*");
        Matcher matcher = patern.matcher(text);
        return matcher.matches();
    }

    public static boolean validateFileName(String text) {
        // Letters, digits, hyphen, underscore and dot only, so path separators are rejected;
        // onCameraResult checks the captured file name with this.
        Pattern patern = Pattern.compile("[-_.A-Za-z0-9]*");
        Matcher matcher = patern.matcher(text);
        return matcher.matches();
    }

    /**
     * Sets user client type (Web or Mobile) on chat window for 1:1 user
     *
     * @param context
     * @param clientTypeTextView
     * @param clientType
     * @param color
     */
    public static void setUserClientType(Context context, TextView clientTypeTextView,
            int clientType, int color) {

        // Client type 1 shows the web label, 2 shows the mobile label, and any other value hides
        // the view.
        clientTypeTextView.setTextColor(color);

        if (clientType == 1) {
            clientTypeTextView.setText(context.getString(R.string.login_device_web));
            clientTypeTextView.setVisibility(View.VISIBLE);
        } else if (clientType == 2) {
            clientTypeTextView.setText(context.getString(R.string.login_device_mobile));
            clientTypeTextView.setVisibility(View.VISIBLE);
        } else {
            clientTypeTextView.setVisibility(View.GONE);
        }
    }

    /**
     * @param context
     * @param clientTypeTextView
     * @param clientType
     * @param color
     */
    public static void setUserClientTypeExpanded(Context context, TextView clientTypeTextView,
            int clientType, int color) {
        // Uses the same mapping as setUserClientType with the expanded wording. It only hides the
        // view for unknown types and never makes it visible, so for types 1 and 2 the caller must
        // make sure the view is visible.
        clientTypeTextView.setTextColor(color);

        if (clientType == 1) {
            clientTypeTextView.setText(context.getString(R.string.login_device_web_expanded));
        } else if (clientType == 2) {
            clientTypeTextView.setText(context.getString(R.string.login_device_mobile_expanded));
        } else {
            clientTypeTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Displays the last seen status of the user on the given view and toolbar
     *
     * @param context
     * @param lastSeenTextView
     * @param timestamp
     * @param color
     */
    public static void setLastSeenTime(Context context, TextView lastSeenTextView, long timestamp,
            int color, Toolbar toolbar) {
        // Elapsed seconds since the timestamp. A timestamp of 0 or less means unknown: the text is
        // cleared and hidden and the toolbar subtitle removed. Either target may be null and is
        // then skipped.
        long seconds = (System.currentTimeMillis() - timestamp) / 1000;

        if (timestamp <= 0) {
            if (lastSeenTextView != null) {
                lastSeenTextView.setText("");
                lastSeenTextView.setVisibility(View.GONE);
            }
            if (toolbar != null) {
                toolbar.setSubtitle(null);
            }
        } else {
            if (lastSeenTextView != null) {
                lastSeenTextView.setVisibility(View.VISIBLE);
            }

            // If last active time is less than 90 seconds then display "Active now"
            if (seconds <= 90) {
                // Up to 90 seconds since the last activity counts as active now. Older times show
                // "Seen" followed by getLastSeenTime's text, padded with trailing spaces.
                if (lastSeenTextView != null) {
                    lastSeenTextView.setText("Active now");
                    lastSeenTextView.setTextColor(color);
                }
                if (toolbar != null) {
                    toolbar.setSubtitle("Active now");
                    toolbar.setSubtitleTextColor(color);
                }
            } else {
                String lastSeenTime = MCUtil.getLastSeenTime(context, timestamp);
                if (lastSeenTextView != null) {
                    String lastSeenText = "Seen " + lastSeenTime + "     ";
                    lastSeenTextView.setText(lastSeenText);
                    lastSeenTextView.setTextColor(color);
                }

                if (toolbar != null) {
                    String lastSeenText = "Seen " + lastSeenTime + "    ";
                    toolbar.setSubtitle(lastSeenText);
                    toolbar.setSubtitleTextColor(color);
                }
            }
        }
    }

    /**
     * Crops the image to a square from its top left corner and rounds it
     *
     * @param avatarImage
     * @return
     */
    public static RoundedBitmapDrawable roundImage(Bitmap avatarImage) {
        if (avatarImage != null) {
            // The square's side is the smaller dimension, cut from the top-left corner: a 200 by
            // 300 image becomes 200 by 200 from its top rows.
            int height = avatarImage.getHeight();
            int width = avatarImage.getWidth();
            Bitmap croppedImage;
            if (height > width) {
                croppedImage = Bitmap.createBitmap(avatarImage, 0, 0, width, width);
            } else {
                croppedImage = Bitmap.createBitmap(avatarImage, 0, 0, height, height);
            }
            RoundedBitmapDrawable icon = RoundedBitmapDrawableFactory.create(MobileCare.app.getResources(),
                    croppedImage);

            // A corner radius equal to the full width is more than half the side, which rounds the
            // square into a circle.
            icon.setCornerRadius(croppedImage.getWidth());
            icon.setAntiAlias(true);
            return icon;
        }
        return null;
    }

    public static String getStringDate(long timestamp, String format) {
        // Formats the timestamp with the given SimpleDateFormat pattern in the default time zone
        // and locale.
        final DateFormat dateFormat = new SimpleDateFormat(format);

        final Calendar date = Calendar.getInstance();
        date.setTimeInMillis(timestamp);

        return (dateFormat.format(date.getTime()));
    }

    /**
     * Return past time for given timestamp
     *
     * @param context
     * @param timestamp
     *            in ms
     * @return
     */
    public static String getRelativeTime(Context context, long timestamp) {
        // Builds relative past-time text. Future timestamps give negative seconds and are shown as
        // 1 second. The steps are: seconds below 60, one minute from 60 to 119 seconds, minutes
        // below 60 minutes, one hour, hours with leftover minutes below 24 hours, then days.
        long seconds = (System.currentTimeMillis() - timestamp) / 1000;
        long minutes = (seconds) / 60;
        long hours = (minutes) / 60;
        long remainingMinutes = minutes % 60;
        long days = (hours) / 24;
        long remainingHours = hours % 24;

        String relativeTime = "";
        // > 0 to 60 seconds ago
        if (seconds < 60) {
            return (seconds <= 0 ? 1 : seconds) + " " + context.getString(
                    R.string.lbl_seconds_ago);
        }

        // 1 minute to 60 minutes ago
        // Add "1 minute ago" for seconds >= 60 & < 120
        if (seconds >= 60) {
            if (minutes == 1) {
                return 1 + " " + context.getString(R.string.lbl_minute_ago);
            } else if (minutes < 60) {
                return minutes + " " + context.getString(R.string.lbl_minutes_ago);
            }
        }

        // 1 hour to 24 hours ago
        if (minutes >= 60) {
            if (hours == 1) {
                return 1 + " " + context.getString(R.string.lbl_hour_ago);
            } else if (hours < 24) {
                // Whole hours leave out minutes: 3 hours 0 minutes gives "3 hours ago", and 3
                // hours 15 minutes gives "3 hours 15 minutes ago" using the hours and minutes-ago
                // labels.
                if (remainingMinutes == 0) {
                    return hours + " " + context.getString(R.string.lbl_hours_ago);
                } else {
                    return hours + " " + context.getString(R.string.lbl_hours) + " "
                            + remainingMinutes + " " + context.getString(R.string.lbl_minutes_ago);
                }
            } else if (hours >= 24) {
                // Days are whole 24-hour periods: 30 hours is "1 day ago", 2 to 7 days give "N
                // days ago", and 8 days or more switch to an absolute MMM dd yyyy date.
                if (days == 1) {
                    return "1 " + context.getString(R.string.lbl_day_ago);
                } else if (days > 7) {
                    return getStringDate(timestamp, "MMM dd yyyy");
                } else {
                    return days + " " + context.getString(R.string.lbl_days_ago);
                }
            }
        }

        return relativeTime;
    }
    public static String[] getRelativeMessageTime(Context context, long timestamp) {
        // Returns [amount, unit, year] using the same steps as getRelativeTime, split for separate
        // display; 5 minutes gives [5, minutes label, null]. Only times more than seven days old
        // fill the third slot, giving [day of month, short month name, year].
        String[] chatTime = new String[3];

        long seconds = (System.currentTimeMillis() - timestamp) / 1000;
        long minutes = (seconds) / 60;
        long hours = (minutes) / 60;
        long days = (hours) / 24;

        // > 0 to 60 seconds ago
        if (seconds < 60) {
            chatTime[0] = String.valueOf(seconds <= 0 ? 1 : seconds);
            chatTime[1] = context.getString(R.string.lbl_seconds);
        } else {
            if (seconds >= 60) {
                if (minutes == 1) {
                    chatTime[0] = String.valueOf(1);
                    chatTime[1] = context.getString(R.string.lbl_minute);
                } else if (minutes < 60) {
                    chatTime[0] = String.valueOf(minutes);
                    chatTime[1] = context.getString(R.string.lbl_minutes);
                } else if (minutes >= 60) {
                    if (hours == 1) {
                        chatTime[0] = String.valueOf(1);
                        chatTime[1] = context.getString(R.string.lbl_hour);
                    } else if (hours < 24) {

                        chatTime[0] = String.valueOf(hours);
                        chatTime[1] = context.getString(R.string.lbl_hours);
                    } else if (hours >= 24) {
                        if (days == 1) {
                            chatTime[0] = String.valueOf(1);
                            chatTime[1] = context.getString(R.string.lbl_day);
                        } else if (days > 7) {
                            Calendar date = Calendar.getInstance();
                            date.setTimeInMillis(timestamp);
                            chatTime[0] = String.valueOf(date.get(Calendar.DAY_OF_MONTH));
                            chatTime[1] = date.getDisplayName(Calendar.MONTH, Calendar.SHORT,
                                    Locale.getDefault());
                            chatTime[2] = String.valueOf(date.get(Calendar.YEAR));
                        } else {
                            chatTime[0] = String.valueOf(days);
                            chatTime[1] = context.getString(R.string.lbl_days);
                        }
                    }

                }
            }
        }
        return chatTime;
    }

    /**
     * Changes drawable icons color by applying color to drawable
     * @param resIc
     * @param color
     * @return
     */
    public static Drawable getTintDrawable(int resIc, int color){
        // color is a color resource id resolved through the app's resources. wrap makes tinting
        // work on older API levels, and SRC_IN paints the color only where the icon has pixels.
        Drawable drawable =  DrawableCompat.wrap(ContextCompat.getDrawable(MobileCare.app,resIc));
        DrawableCompat.setTint(drawable, MobileCare.app.getResources().getColor(color));
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    public static Drawable getTextDrawable(Context context,String text){
        // Returns a round badge with the uppercase first character on a blue background when that
        // character is an ASCII letter. Null or empty text, digits and accented or other
        // characters fall back to the avatar drawable.
        if(text == null || text.length() == 0){
            return MobileCare.app.getResources().getDrawable(R.drawable.avatar);
        }
        String firstletter = text.substring(0, 1).toUpperCase();
        if (MCUtil.validateText(firstletter)) {
            return  TextDrawable.builder().buildRound(firstletter,
                    context.getResources().getColor(R.color.background_blue));
        }else{
            return MobileCare.app.getResources().getDrawable(R.drawable.avatar);
        }
    }

    public static Drawable getReversedTextDrawable(Context context,String text){
        // Same rules as getTextDrawable with the colors reversed: a blue letter on a white circle.
        if(text == null || text.length() == 0){
            return MobileCare.app.getResources().getDrawable(R.drawable.avatar);
        }
        String firstletter = text.substring(0, 1).toUpperCase();
        if (MCUtil.validateText(firstletter)) {
            return
                    TextDrawable.builder()
                            .beginConfig()
                            .textColor(context.getResources().getColor(R.color.background_blue))
                            .endConfig()
                            .buildRound(firstletter,
                                    context.getResources().getColor(R.color.white));
        }else{
            return MobileCare.app.getResources().getDrawable(R.drawable.avatar);
        }

    }

    public static Uri getImageUrlWithAuthority(Context context, Uri uri) {
        InputStream is = null;
        // Only URIs with an authority are handled: the image is decoded, inserted again into
        // MediaStore through writeToTempImageAndGetPathUri, and the new URI returned. Any failure,
        // including an image that cannot be decoded, is logged and gives null; a URI without an
        // authority also gives null.
        if (uri.getAuthority() != null) {
            try {
                is = context.getContentResolver().openInputStream(uri);
                Bitmap mBitmap = BitmapFactory.decodeStream(is);
                return writeToTempImageAndGetPathUri(context, mBitmap);
            } catch (Exception e) {
                LogAdapter.trace(TAG, e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        LogAdapter.trace("getImageUrlWithAuthority", e);
                    }
                }
            }
        }
        return null;
    }

    public static Uri writeToTempImageAndGetPathUri(Context inContext,
            Bitmap inImage) {
        // Inserts the bitmap into the shared MediaStore images titled Title and returns its URI.
        // If that fails on Android P or later, it inserts a row holding only the title and an
        // empty description and returns that URI; on older versions it returns null.
        Uri result = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        try {
            result = Uri.parse(MediaStore.Images.Media.insertImage(inContext.getContentResolver(),
                    inImage, "Title", null));
        } catch (Exception ex) {
            LogAdapter.trace(TAG, ex);
        }
        if (result == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ContentValues img = new ContentValues();
            img.put(MediaStore.Images.Media.TITLE, "Title");
            img.put(MediaStore.Images.Media.DESCRIPTION, "");
            result = inContext.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, img);
        }
        return result;
    }

    /**
     * Removes the angle brackets from the provided string
     *
     * @param string text to be replaced
     * @return string with replaced text
     */
    public static String replaceAngleBrackets(String string) {
        // Removes every < and > character rather than whole tags: <b>hi</b> becomes bhi/b.
        if (string.contains("<") || string.contains(">")) {
            return string.replaceAll("<", "").replaceAll(">", "");
        }
        return string;
    }

    /**
     * @return true if any kind of network is connected (mobile data or wifi)
     * @return false if internet is not available
     */
    public static boolean isNetworkConnected() {
        // Reports only whether the system has an active default network; it does not test whether
        // any server is reachable.
        ConnectivityManager cm =
                (ConnectivityManager) MobileCare.app.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null;
    }

    public static Animation getBlinkAnimation(){
        // Fades from opaque to transparent over 500 ms and back, repeating forever, so one blink
        // lasts a second until the caller clears the animation from the view.
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(500); //You can manage the blinking time with this parameter
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        return anim;
    }

    /**
     * To display app name according to mc and unify app name
     * @return
     */
    public static String getAppNameByAppMode() {
        // App mode 1 and mixed mode use the unify name; every other mode uses the MC name.
        if (MobileCare.getAppMode() == 1 || MobileCare.isMCUnifyMixed()) {
            return MobileCare.app.getString(R.string.unify_app_name);
        } else {
            return MobileCare.app.getString(R.string.mc_app_name);
        }
    }

    public static boolean isAppIsInBackground(Context context) {
        // Treats the app as in the foreground when any running process at IMPORTANCE_FOREGROUND
        // lists this package. A missing service or process list counts as background.
        boolean isInBackground = true;
        ActivityManager am =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            if (runningProcesses != null) {
                for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        for (String activeProcess : processInfo.pkgList) {
                            if (activeProcess.equals(context.getPackageName())) {
                                isInBackground = false;
                            }
                        }
                    }
                }
            }
        }
        return isInBackground;
    }


    /**
     * Loads corresponding contact name for mobile number from phone contacts
     *
     * @param context
     * @param phoneNumber
     * @return
     */
    public static String getContactName(Context context,String phoneNumber) {
        // Returns an empty string without read-contacts permission, and null when the query
        // returns no cursor or no contact matches. Otherwise it returns the first matching display
        // name.
        if(!PermissionHelper.validateReadContacsPermission(context)){
            return "";
        }

        ContentResolver cr = context.getContentResolver();
        // The number is URL-encoded into the lookup path so characters such as + and # reach the
        // lookup intact.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = cr.query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor == null) {
            return null;
        }
        String contactName = null;
        if (cursor.moveToFirst()) {
            contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return contactName;
    }

    public static void performClickVibrate() {
        // Fires a 24 ms vibration, keeping the Vibrator after the first lookup; if the service is
        // unavailable the call does nothing.
        if (vibrator == null) {
            vibrator = (Vibrator) MobileCare.app.getSystemService(Context.VIBRATOR_SERVICE);
        }
        if(vibrator == null){
            return;
        }
        vibrator.vibrate(SOFT_TOUCH);
    }

    public static boolean deleteLastFromDCIM(Context mContext)
    {
        // Deletes the file of the newest MediaStore image, taken as the highest _ID, and requests
        // a media scan of the app's external files directory. It returns true whenever such a row
        // exists, even if its file was already gone, and false when the query finds nothing.
        boolean isDeleted = false;
        Cursor cursor = null;
        final String[] projection = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA};
        final String selection = null;
        final String[] selectionArgs = null;
        final String sortOrder = MediaStore.Images.ImageColumns._ID + " DESC";

        cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, selection, selectionArgs, sortOrder);

        if(cursor != null && cursor.moveToFirst())
        {
            final String filePathOfDelete = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
            final File uptoDate = new File(filePathOfDelete);
            if (uptoDate.exists())
                uptoDate.delete();

            isDeleted = true;

            MediaScannerConnection.scanFile(mContext, new String[] {
                    MobileCare.app.getExternalFilesDir(null).getAbsolutePath() }, null,
                    new MediaScannerConnection.OnScanCompletedListener(){

                        public void onScanCompleted(String path, Uri uri)
                        {
                        }

                    });

        }
        if (cursor != null) {
            cursor.close();
        }
        return isDeleted;
    }

    public static void showPictureChooserDialog(final Fragment fragment,
            final String capturedFileName) {

        // -1 means no explicit request code; launchCamera then uses MCConstants.CAMERA_REQUEST.
        int requestCode = -1;
        showPictureChooserDialog(fragment, capturedFileName, requestCode);
    }

    /**
     * @param fragment
     * @param capturedFileName
     * @param requestCode
     */
    public static void showPictureChooserDialog(final Fragment fragment,
            final String capturedFileName, int requestCode) {
        // Lets the user choose camera or gallery, or skips the choice when only one applies. The
        // second entry is filled only when gallery picking is allowed.
        String[] list = {"Open Camera", ""};
        Context context = fragment.getContext();

        if( MCController.getInstance().canPickFromGallery()) {

            // Can pick from gallery
            list[1] = "Open Gallery";
        } else if (MCController.isCameraOptionAvailableForView()) {
            // Picking from gallery is disabled but camera is available
            // Launch camera directly
            launchCamera(fragment, capturedFileName, requestCode);
            return;
        }

        // If the camera is unavailable at this point, the gallery opens directly, whatever
        // canPickFromGallery returned.
        if( !MCController.isCameraOptionAvailableForView()) {

            // If the option to click pictures is disabled then launch gallery directly.
            openGallery(fragment);
            return;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context,
                R.style.Theme_AppCompat_Light_Dialog_Alert);
        alertDialog.setTitle("Upload Image");
        alertDialog.setItems(list, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // which is the tapped entry's index in list: 0 for camera, 1 for gallery.
                switch (which) {

                    case 0: // Launch Camera
                        launchCamera(fragment, capturedFileName, requestCode);
                        break;

                    case 1: // Open Gallery
                        openGallery(fragment);
                        break;

                    default:
                        break;
                }
            }

        });
        alertDialog.create().show();
    }

    public static void launchCamera(final Fragment fragment, final String capturedFileName,
            final int requestCode) {
        // Starts the camera once camera permission is granted, asking it to write to a file under
        // the upload path named from capturedFileName. The result arrives in the fragment's
        // onActivityResult and should be passed to onCameraResult with the same file name.
        final Context context = fragment.getContext();

        PermissionHelper.checkCameraPermission(context, new PermissionHelper.MCPermissionListener() {
            @Override
            public void onPermissionGranted() {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                try {
                    final String fileUri =
                            MCAttechmentController.getInstance().sanitizeImagePath(MCConstants.UPLOAD_FILE_PATH, capturedFileName);
                    File file = new File(fileUri);

                    Uri attachedUri = null;

                    // Below Android M a plain file URI is passed. From M on a FileProvider URI is
                    // used, and read and write access to it is granted to the com.android.camera
                    // package.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        attachedUri = Uri.fromFile(file);
                    } else {
                        attachedUri = FileProvider.getUriForFile(context,
                                "com.fenranex.aconyx.mc.fileprovider", file);
                        context.grantUriPermission("com.android.camera", attachedUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, attachedUri);
                } catch (IOException e) {
                    // If the path cannot be built, the intent is still launched, just without
                    // EXTRA_OUTPUT.
                    LogAdapter.trace("launchCameraToCaptureImage", e);
                }
                try {
                    if (requestCode == -1) {

                        fragment.startActivityForResult(intent, MCConstants.CAMERA_REQUEST);
                    } else {
                        fragment.startActivityForResult(intent, requestCode);
                    }
                } catch (ActivityNotFoundException e) {
                    // If no app handles the capture intent, a toast is shown instead of a crash.
                    Toast.makeText(context,
                            R.string.access_to_camera_unavailable,
                            Toast.LENGTH_SHORT)
                            .show();
                }
            }

            @Override
            public void onPermissionReject() {
                return;
            }

        });

    }

    public static String onCameraResult(int resultCode, Fragment fragment, String capturedFileName) {

        // Rejects a result that is not OK, or a file name with characters outside letters, digits,
        // hyphen, underscore and dot. Otherwise it removes the newest MediaStore image, rotates
        // and saves the captured file under the upload path, and returns its absolute path. An I/O
        // error gives null.
        if (resultCode != Activity.RESULT_OK || !validateFileName(capturedFileName)) {
            return null;
        }

        try {
            deleteLastFromDCIM(fragment.getContext());
            MCAttechmentController.getInstance().RotateAndSaveBitmap(
                    MCConstants.UPLOAD_FILE_PATH, capturedFileName);
            File camFile = new File(MCAttechmentController.getInstance().sanitizeImagePath(
                        MCConstants.UPLOAD_FILE_PATH, capturedFileName));

            return camFile.getAbsolutePath();

        } catch (IOException e) {
            LogAdapter.trace("onActivityResult::CAMERA_REQUEST", e);
        }
        return null;
    }

    public static void openGallery(final Fragment fragment) {
        Context context = fragment.getContext();
        // Opens the system image picker once storage permission is granted; the result comes back
        // with MCConstants.GALLERY_REQUEST and should be passed to onGalleryResult.
        PermissionHelper.checkStoragePermission(context, new PermissionHelper.MCPermissionListener() {
            @Override
            public void onPermissionGranted() {
                try {
                    Intent getImageFromGalleryIntent = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    fragment.startActivityForResult(getImageFromGalleryIntent,
                            MCConstants.GALLERY_REQUEST);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, R.string.gallery_not_available, Toast.LENGTH_LONG)
                            .show();
                }
            }
            @Override
            public void onPermissionReject() {
                return;
            }
        });
    }

    /**
     * Gets Uri of the selected gallery pick and launches preview activity
     * @param resultCode
     * @param fragment
     * @param data
     */
    public static void onGalleryResult(int resultCode, Fragment fragment,
            Intent data) {

        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Resolves the picked content URI to a file path through the DATA column. A path opens the
        // preview screen; no path shows a toast instead.
        Uri selectedImageUri = data.getData();
        String[] projection = {MediaStore.Images.Media.DATA};

        Context context = fragment.getContext();
        Cursor cursor =
                context.getContentResolver().query(selectedImageUri, projection, null, null,
                        null);
        cursor.moveToFirst();

        int columnIndex = cursor.getColumnIndex(projection[0]);
        String picturePath = null;

        try {
            picturePath = cursor.getString(columnIndex);
        } catch (Exception ex) {
            LogAdapter.trace("Could not get picture path.", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (picturePath != null) {
            // Open image preview to confirm or attach additional info
            MCImageViewer.actionMCImagePreview(fragment, picturePath,
                    6, 1003);
        } else {
            Toast.makeText(context, R.string.err_msg_picasa_upload_avtar, Toast.LENGTH_LONG).show();
        }
    }

    public static String onPreviewResult(
            int resultCode, Fragment fragment, Intent data) {
        // Returns the IMAGENAME extra from a successful preview, and null for any other result
        // code.
        if (resultCode == Activity.RESULT_OK) {
            return data.getStringExtra("IMAGENAME");
        }
        return null;
    }

    public static String getMeetingDateTimeFormat(String date, String startTime, String endTime) {

        // Joins date, start time and end time with single spaces: d, 10:00 AM and 11:00 AM give "d
        // 10:00 AM 11:00 AM".
        String appointmentDateTime = date + " " + startTime + " " + endTime;
        return appointmentDateTime;
    }

    /*
     * Checks whether the user is login as a doctor or a patient in MC e-care mobile app.
     */
    public static boolean isLoginAsDoctor() {
        UserProfile mUserProfile = MobileCare.getAppUser();
        // A user counts as a patient only when the department is patient and the location is
        // remote, both compared ignoring case. Adding an empty string turns a null field into the
        // text null, which never matches, and a missing profile counts as a doctor.
        if (mUserProfile != null && ("" + mUserProfile.getDepartment()).equalsIgnoreCase(PATIENT_STRING)
                && ("" + mUserProfile.getLocation()).equalsIgnoreCase(REMOTE_STRING)) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isInternetConnected() {
        // check for Internet status
        ConnectivityManager cm = (ConnectivityManager) MobileCare.app.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null;
    }

    /**
     * Returns the time elapsed since the user was last active
     *
     * @param context
     * @param timestamp
     * @return last active time
     */
    public static String getLastSeenTime(Context context, long timestamp) {
        // Uses getRelativeTime's steps but shows whole hours only between 1 and 24 hours, so 3
        // hours 15 minutes gives "3 hours ago". It keeps counting days instead of switching to a
        // date after a week.
        long seconds = (System.currentTimeMillis() - timestamp) / 1000;
        long minutes = (seconds) / 60;
        long hours = (minutes) / 60;
        long remainingMinutes = minutes % 60;
        long days = (hours) / 24;
        long remainingHours = hours % 24;

        String relativeTime = "";
        // > 0 to 60 seconds ago
        if (seconds < 60) {
            return (seconds <= 0 ? 1 : seconds) + " " + context.getString(
                    R.string.lbl_seconds_ago);
        }

        // 1 minute to 60 minutes ago
        // Add "1 minute ago" for seconds >= 60 & < 120
        if (seconds >= 60) {
            if (minutes == 1) {
                return 1 + " " + context.getString(R.string.lbl_minute_ago);
            } else if (minutes < 60) {
                return minutes + " " + context.getString(R.string.lbl_minutes_ago);
            }
        }

        // 1 hour to 24 hours ago
        if (minutes >= 60) {
            if (hours == 1) {
                return 1 + " " + context.getString(R.string.lbl_hour_ago);
            } else if (hours < 24) {
                if (remainingMinutes == 0) {
                    return hours + " " + context.getString(R.string.lbl_hours_ago);
                } else {
                    return hours + " " + context.getString(R.string.lbl_hours_ago);
                }
            } else if (hours >= 24) {
                return (days == 1) ? 1 + " " + context.getString(R.string.lbl_day_ago)
                        : days + " " + context.getString(R.string.lbl_days_ago);
            }
        }

        return relativeTime;
    }

    public static boolean isFCMEnabledForDevice(final Context context){

        // Chooses the push channel. It returns true when Firebase messaging through Google Play
        // services should be used, and false when Pushy is started instead or neither is
        // available.
        LogAdapter.debug(TAG, "Device Name : " + MCFHelper.getDeviceName());
        try {
            // When the stored device list is not empty, an entry equal to this device's name
            // (ignoring case) or to ALL forces Pushy. Null entries and the text null are skipped.
            List<String> pushyOnlyList = MCController.getInstance().getPushyEnabledDeviceToPreference(context);
            boolean isPushyEnabled = false;

            if (pushyOnlyList != null && pushyOnlyList.size() > 0) {

                String currentDeviceName = MCFHelper.getDeviceName();
                boolean modelFound = false;
                for (String digit : pushyOnlyList) {
                    if(digit == null || digit.equalsIgnoreCase("null")){
                        continue;
                    }
                    digit = digit.toLowerCase();
                    currentDeviceName = currentDeviceName.toLowerCase();

                    if (digit.equalsIgnoreCase(currentDeviceName) || digit.equalsIgnoreCase("ALL")) {
                        isPushyEnabled = true;
                        modelFound = true;
                        LogAdapter.debug(TAG, "Forced Pushy Implementaion for : " + MCFHelper.getDeviceName());
                        break;
                    }
                }
                // If the list does not name this device, Play services decide. When they are
                // absent, isPushyEnabled stays false and the final check returns false without
                // starting Pushy.
                if(!modelFound){
                    if(MCUtil.checkPlayServices(context)){
                        return true;
                    }
                }
            } else {
                // With no list, Play services being available gives true, and their absence falls
                // back to Pushy.
                if(MCUtil.checkPlayServices(context)){
                    return true;
                }
                // No play services available, fall back to Pushy
                isPushyEnabled = true;
            }

            // Pushy starts on a new thread with direct connectivity enabled, and the method
            // returns false at once without waiting for it.
            if (isPushyEnabled) {
                // Start a new thread for network communication
                new Thread(new Runnable() {
                    public void run() {
                        Pushy.toggleDirectConnectivity(true, context);
                        // Start the service
                        Pushy.listen(context);
                    }
                }).start();
                return false;
            }
        } catch (Exception e) {
            // Any exception skips the Pushy start and leaves the answer to the final Play services
            // check.
            LogAdapter.trace("Pushy Play check:", e);
        }

        if(MCUtil.checkPlayServices(context)){
            return true;
        }else{
            return false;
        }
    }

    public static boolean checkPlayServices(Context context){
        boolean status = false;
        GoogleApiAvailabilityLight googleApiAvailability = GoogleApiAvailabilityLight.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context);
        LogAdapter.debug(TAG,"PLAY SERVICES AVAILABILITY: "+resultCode);
        // Only ConnectionResult.SUCCESS counts as available; states such as an update being
        // required give false.
        if (resultCode == ConnectionResult.SUCCESS) {
            status = true;
        }
        return status;
    }

    public static void showBatteryOptimisationDialog(Activity activity) {

        // Acts only on Android 6.0 to 7.1 (API 23 to 25), and only when the app is not yet exempt,
        // by asking the user to exempt it from battery optimization. Earlier and later versions
        // return at once.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1){
            return;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            return;
        }

        String EXISTING_BATTERY_PERMISSION = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS;

        try {
            if (!isBatteryOptimizationEnabled(activity)) {
                String packageName = activity.getPackageName();
                Intent intent = new Intent(EXISTING_BATTERY_PERMISSION);
                intent.setData(Uri.parse("package:" + packageName));
                // The request screen opens only if some activity resolves the intent; errors are
                // logged and ignored.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    // Do not force this to disable battery optimizations
                    // Permission to be asked
                    LogAdapter.debug(TAG,"showBatteryOptimisationDialog: Battery Permission asked");
                    activity.startActivity(intent);
                } else {
                    LogAdapter.debug(TAG,"showBatteryOptimisationDialog: Unable to optimise");
                }
            }else {
                LogAdapter.debug(TAG,"showBatteryOptimisationDialog: Already optimised");
            }
        }catch (Exception e){
            LogAdapter.debug(TAG,"showBatteryOptimisationDialog: "+e.getMessage());
        }
    }


    public static boolean isBatteryOptimizationEnabled(Activity activity)
    {

        // Returns PowerManager.isIgnoringBatteryOptimizations for this package, so true means the
        // app is already exempt. Below API 23 it returns true, and if the PowerManager cannot be
        // obtained it returns false.
        boolean isEnabled = true;
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1){
            return isEnabled;
        }
        String packageName = activity.getPackageName();
        PowerManager powerManager = null;
        try {
            powerManager = activity.getSystemService(PowerManager.class);
        }catch (Exception e){}
        if(powerManager == null){
            return false;
        }
        isEnabled = powerManager.isIgnoringBatteryOptimizations(packageName);
        return isEnabled;
    }

    public static void showErrorMessageForFreemiumService(final Context context,String errorCode,String errorMessage,
            String defaultMessage,int iconID){
        // Shows a dialog built from the freemium error layout: errorCode fills the title view,
        // errorMessage the error text and defaultMessage the feature text. A non-zero iconID
        // replaces the icon and tints it white.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View focusDialogView = inflater.inflate(R.layout.error_dialog_freemium, null);
        ImageView featureIcon = (ImageView)focusDialogView.findViewById(R.id.featureIcon);
        TextView errorcode = (TextView)focusDialogView.findViewById(R.id.error_message_tv);
        View lineView = focusDialogView.findViewById(R.id.line_view);
        TextView noDoctorsFound = (TextView)focusDialogView.findViewById(R.id.title);
        TextView oneOfDriversTV = (TextView)focusDialogView.findViewById(R.id.contact_support);
        TextView errorMessageTV = (TextView)focusDialogView.findViewById(R.id.feature_message_tv);
        Button doneButton = (Button)focusDialogView.findViewById(R.id.doneButton);
        noDoctorsFound.setText(errorCode);
        errorcode.setText(errorMessage);
        errorMessageTV.setText(defaultMessage);
        if(iconID!=0){
            featureIcon.setImageDrawable(context.getResources().getDrawable(iconID));
            featureIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }

        builder.setView(focusDialogView);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Listeners are attached after show, which works because they only run on later taps. Done
        // only closes the dialog; the support link closes it and opens the sales support screen.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        oneOfDriversTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                MCSalesSupportActivity.openActivity(context);
            }
        });
    }

    public static void displaySupportVideoActivity(final Context context){
        // Needs an active network; without one a toast is shown and no request is made.
        if(!MCUtil.isInternetConnected()){
            Toast.makeText(context,context.getString(R.string.no_internet),Toast.LENGTH_LONG).show();
            return;
        }
        SalesContacsRequestHelper salesContacsRequestHelper = new SalesContacsRequestHelper(context,new SalesContacsRequestHelper.OnSalesContactReciveListener() {
            @Override
            public void onSuccess(String[] emailID, String[] phoneNumber, String[] videoUrl) {
                // Only the first video URL is used, and only if it starts with http. A missing
                // list, a non-http URL or a failure to start a viewer each show their own toast,
                // and request errors show the error text.
                if(videoUrl !=null && videoUrl.length >0){

                    String url = videoUrl[0];
                    try{
                        if(url !=null && url.startsWith("http")){
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            context.startActivity(browserIntent);
                        }else{
                            Toast.makeText(context,R.string.video_link_can_not_accesed,Toast.LENGTH_LONG).show();
                        }

                    }catch(Exception e){
                        Toast.makeText(context,R.string.no_app_found_to_open,Toast.LENGTH_LONG).show();
                    }

                }else{
                    Toast.makeText(context,R.string.no_video_found,Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String error) {
                Toast.makeText(context,error,Toast.LENGTH_LONG).show();
            }
        });
        salesContacsRequestHelper.execute();
    }

    public static boolean isSimAvailable(Context context){
        // On API 22 and later, a SIM counts as present when slot 0 or slot 1 has an active
        // subscription; earlier versions test for a SIM serial number. Any exception, such as a
        // missing phone permission, is treated as a SIM being present.
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                SubscriptionManager subscriptionManager = (SubscriptionManager)context.
                        getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                SubscriptionInfo sim1Info = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(0);
                SubscriptionInfo sim2Info = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(1);
                if (sim1Info != null || sim2Info != null) {
                    return true;
                } else {
                    return false;
                }
            } else {
                TelephonyManager telemamanger = (TelephonyManager) context.getSystemService
                        (Context.TELEPHONY_SERVICE);
                String getSimSerialNumber = telemamanger.getSimSerialNumber();
                if (null != getSimSerialNumber) {
                    return true;
                } else {
                    return false;
                }
            }
        }catch (Exception e){
            return true;
        }
    }

    public static int getRandomNumber(int to){

        // Returns a value from 0 up to but not including to; to must be positive or nextInt throws
        // IllegalArgumentException.
        SecureRandom secureRandom = new SecureRandom();
        return secureRandom.nextInt(to);
    }

    public static boolean isSamsungGalaxyFold(Context context) {
        boolean isFold = false;
        // Returns false without phone-state permission. Otherwise it joins manufacturer, model,
        // product and brand, lowercases the result and returns true if it contains either listed
        // substring; any exception leaves the result false.
        if(!PermissionHelper.validateReadPhoneStatePermission(context)){
            return false;
        }
        try{

            String devicename = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.PRODUCT +" "+Build.BRAND;
            if(devicename.toLowerCase().contains("sm-f936u1")
                || devicename.toLowerCase().contains("fold")){
                isFold = true;
            }
        }catch(Exception e){

        }
        return isFold;
    }

}
