/*
 * Sets up process-wide state when the app process starts: Firebase analytics and crash reporting,
 * the log file, screen size and the tablet flag, the saved user, the two SQLite stores on external
 * storage, and a screen-off receiver. Other code reads this state through static fields and
 * getters, so onCreate has to run before them. The storage getters open a store on first use when
 * onCreate could not. setAppMode stores the mixed mode as MC plus a separate flag.
 */
package com.fenranex.aconyx.mc;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.FirebaseAnalyticsWrapper;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.sip.SIPAdapter;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class MobileCare extends MultiDexApplication {
    private static final String TAG = "MobileCare";

    /**
     * Both database files are created in the same directory, sDbPath.
     */
    private static String sDbName = "mc_storage.db";
    private static String sAvtarDbName = "mc_avtar_storage.db";
    /**
     * Set in onCreate only when external storage is mounted; otherwise it stays null until a
     * storage getter resolves it from the external files directory.
     */
    private static String sDbPath;

    /**
     * Cached store instances that stay null until opened; deleteMCStorage resets sMCStorage to
     * null, so the next getMCStorage call opens it again.
     */
    private static MCStorage sMCStorage;
    private static MCAvtarStorage sUserAvtarStorage;
    private static UserProfile appUser ;
    /**
     * Written only by setAppMode; it becomes true only for APP_MODE_MC_UNIFY, and in that case
     * appMode holds APP_MODE_MC.
     */
    private static boolean isMCUnifyMixed;
    private static int appMode;

    public static Application app;
    public static boolean sIsTablet;
    /**
     * Screen size in pixels, rewritten every time getDisplayMetrics runs.
     */
    public static int HEIGHT_PX;
    public static int WIDTH_PX;
    public static int ASPECT_WIDTH;
    public static int ASPECT_HEIGHT;

    /**
     * Values accepted by setAppMode; APP_MODE_MC_UNIFY is never stored in appMode itself.
     */
    public static final int APP_MODE_MC = 0;
    public static final int APP_MODE_UNIFY = 1;
    public static final int APP_MODE_MC_UNIFY = 2;



    /**
     * Registered in onCreate for screen-off only. The app is force-locked first, and then the
     * ringtone is stopped, but only while MCController reports call mode.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                MCController.getInstance().forcedLockApp();
                if (MCController.getInstance().isCallMode()) {
                    SIPAdapter.getInstance(context).stopRingtone();
                }
            }

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that static helpers such as the storage getters can use the
        // application context during the rest of startup.
        app = this;
        // Initialize the SDK
        FirebaseApp.initializeApp(this);

        FirebaseCrashlytics.getInstance();

        // Initialize Firebase Analytics
        FirebaseAnalyticsWrapper.startAnalytics(this);

        LogAdapter.initializeLogger("MobileCare.log", 10240);
        LogAdapter.info("The App MCF launch");



        sIsTablet = getResources().getBoolean(R.bool.isTablet);
        // Called for its side effect of filling WIDTH_PX and HEIGHT_PX; the returned metrics are
        // discarded.
        getDisplayMetrics();

        appUser = MCController.getInstance().getUserFromPreference();
        // The databases live under the app's external files directory, so they are opened here
        // only when that storage is mounted. A failed open is printed and leaves the store null,
        // so the lazy getters try again later.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            sDbPath = app.getExternalFilesDir(null).getAbsolutePath();

            try {
                sMCStorage = MCStorage.getInstance(sDbPath, sDbName);
                sUserAvtarStorage = MCAvtarStorage.getInstance(sDbPath, sAvtarDbName);
            } catch (UnavailableStorageException e) {
                e.printStackTrace();
            }
        } else {
            LogAdapter.error(TAG, "SD card is not present");
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mBroadcastReceiver, filter);
        // Label paddings of 20 dp and 10 dp, converted to pixels for this device and truncated to
        // int.
        MCUtil.LABEL_LEFT_PADDING =   (int)MCUtil.convertDpToPixel(20, this);
        MCUtil.LABEL_RIGHT_PADDING =   (int)MCUtil.convertDpToPixel(10, this);

        LogAdapter.info("The MCF Application onCreate");
        setupLifecycleListener();
    }

    private void setupLifecycleListener(){
        // The process lifecycle observer is added only above API 25 (N_MR1); on older versions no
        // observer is registered.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1){
            ProcessLifecycleOwner.get().getLifecycle()
                    .addObserver(new MCLifecycleObserver());
        }
    }
    /**
     * Computes the screen diagonal in inches as sqrt((width/xdpi)^2 + (height/ydpi)^2). For
     * example, 1200x1920 px at 213 dpi both ways gives about 5.63 and 9.01 inches, a diagonal near
     * 10.6, so the result is true.
     */
    private boolean isDeviceTablet() {


        DisplayMetrics dm = getDisplayMetrics();
        double x = Math.pow(WIDTH_PX / dm.xdpi, 2);
        double y = Math.pow(HEIGHT_PX / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);
        LogAdapter.debug(TAG, "dm.widthPixels=" + WIDTH_PX + " dm.xdpi=" + dm.xdpi);
        LogAdapter.debug(TAG, "dm.heightPixels=" + HEIGHT_PX + " dm.ydpi=" + dm.ydpi);
        LogAdapter.debug(TAG, "dm.densityDpi=" + dm.densityDpi);

        LogAdapter.debug(TAG, "x=" + x + " y=" + y);
        LogAdapter.debug(TAG, "screenInches=" + screenInches);

        // The cut-off is 7.1 inches, and the three listed models count as non-tablets whatever
        // their computed size.
        if (screenInches >= 7.1 && !Build.MODEL.equalsIgnoreCase("SPH-L710") && !Build.MODEL.equalsIgnoreCase("HM 1SW") && !Build.MODEL.equalsIgnoreCase("Lenovo A6000"))
            return true;


        return false;

    }

    /**
     * Writes width and height into the static fields as a side effect, so those fields are current
     * even when the caller ignores the return value.
     */
    private DisplayMetrics getDisplayMetrics() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        WIDTH_PX = dm.widthPixels;
        HEIGHT_PX = dm.heightPixels;
        return dm;
    }


    @Override
    public void onTerminate() {
        LogAdapter.debug(TAG, "onTerminate() called");
        // SIP is unregistered before the receiver is removed and before the superclass call.
        MCController.getInstance().unregisterSip(true);
        if(mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
        super.onTerminate();
    }

    /**
     * Opens the main database lazily. If sDbPath is still null, it is resolved from the external
     * files directory, and the instance is cached so later calls get the same one. An
     * UnavailableStorageException reaches the caller and leaves the cache null.
     */
    public static MCStorage getMCStorage() throws UnavailableStorageException {
        if(sMCStorage == null){
            if(sDbPath == null) {
                sDbPath = app.getExternalFilesDir(null).getAbsolutePath();
            }
            sMCStorage = MCStorage.getInstance(sDbPath, sDbName);
        }
        return sMCStorage;
    }

    /**
     * Opens the avatar database lazily, resolving the path as getMCStorage does.
     */
    public static MCAvtarStorage getMCAvtarStorage() throws UnavailableStorageException {
        if(sUserAvtarStorage == null){
            if(sDbPath == null) {
                sDbPath = app.getExternalFilesDir(null).getAbsolutePath();
            }
            sUserAvtarStorage = MCAvtarStorage.getInstance(sDbPath, sAvtarDbName);
        }
        return sUserAvtarStorage;
    }

    /**
     * Deletes the open database and then clears the cache, so the next getMCStorage call opens a
     * new instance. If delete throws, the cache keeps the old instance.
     */
    public static void deleteMCStorage() throws UnavailableStorageException {
        if(sMCStorage != null) {
            sMCStorage.delete();
        }
        sMCStorage = null;
    }

    /**
     * Loaded from preferences in onCreate; setAppUser replaces it for every caller of this getter.
     */
    public static UserProfile getAppUser() {
        return appUser;
    }

    public static void setAppUser(UserProfile user) {
        appUser = user;
    }

    public static int getAppMode() {
        return appMode;
    }

    /**
     * A mode outside the three constants falls through the switch and leaves both appMode and
     * isMCUnifyMixed unchanged. For example, setAppMode(2) makes getAppMode() return 0 and
     * isMCUnifyMixed() return true.
     */
    public static void setAppMode(int mode) {


        switch (mode) {
            case APP_MODE_MC:
            case APP_MODE_UNIFY:
                appMode = mode;
                isMCUnifyMixed = false;
                break;
            case APP_MODE_MC_UNIFY:
                // Mixed mode runs as MC with a separate flag
                appMode = APP_MODE_MC;
                isMCUnifyMixed = true;
            break;
        }

    }

    public static boolean isMCUnifyMixed() {
        return isMCUnifyMixed;
    }
}
