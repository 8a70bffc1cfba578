/*
 * Routes the app launch to the right first screen. On creation it sets the theme and orientation,
 * starts a background thread that calls MCController.markPendingPagersFailed, and picks a launch
 * mode from configuration, authentication and user flags. It then starts the matching screen and
 * finishes itself. getLaunchMode ranks its checks so that configuration comes before
 * authentication, which comes before the auto-login branch, which comes before the password and
 * relock checks.
 */
package com.fenranex.aconyx.mc;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.view.MCAuthenticate;
import com.fenranex.aconyx.mc.view.MCChangePIN;
import com.fenranex.aconyx.mc.view.MCConfigApp;
import com.fenranex.aconyx.mc.view.MCHomeScreen;
import com.fenranex.aconyx.mc.view.MCLockApp;
import com.fenranex.aconyx.mcf.configuration.ConfigurationAdapter;
import com.fenranex.aconyx.mcf.pinsecurity.PINSecurityAdapter;

public class MCActivitySelector extends AppCompatActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setTheme must come before super.onCreate so the theme is in place when the window is set
        // up.
        setTheme(R.style.CustomTheme);
        super.onCreate(savedInstanceState);
        // Tablets are locked to landscape and phones to portrait.
        if (MobileCare.sIsTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // This call runs off the main thread and is not awaited, so it may still be running when
        // the next screen opens.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                MCController.getInstance().markPendingPagersFailed();
            }
        });
        thread.start();

        switch (getLaunchMode()) {
            case MCConstants.LAUNCH_MODE_CONFIGURATION:
                MCConfigApp.actionMCConfigApp(MCActivitySelector.this, MCActivitySelector.this.getClass().getName(), false);
                break;
            case MCConstants.LAUNCH_MODE_AUTHENTICATION:
                MCAuthenticate.actionMCAuthenticate(MCActivitySelector.this, MCActivitySelector.this.getClass().getName());
                break;
            case MCConstants.LAUNCH_MODE_CHANGE_PIN:
                MCChangePIN.actionChangePIN(MCActivitySelector.this, true);
                break;
            case MCConstants.LAUNCH_MODE_AUTO_LOGIN:
                MCController mcController = MCController.getInstance();
                // With app lock enabled, the lock state is set before the lock screen is shown,
                // and autoLogin is not called on this path.
                if (mcController.isApplockEnabled()) {
                    PINSecurityAdapter.getInstance(MobileCare.app).setAppLockStatus(true);
                    MCLockApp.actionMCLockApp(MCActivitySelector.this, true);
                } else {
                    mcController.autoLogin();
                    MCHomeScreen.actionMCHomeScreen(MCActivitySelector.this, MCActivitySelector.this.getClass().getName(), false, true);
                }
                break;
            case MCConstants.LAUNCH_MODE_CHANGE_PASSWORD:
                MCAuthenticate.actionMCAuthenticate(MCActivitySelector.this, MCActivitySelector.this.getClass().getName());
                break;
            case MCConstants.LAUNCH_MODE_APP_LOCK:
                MCLockApp.actionMCLockApp(MCActivitySelector.this, false);
                break;
            default:
                MCHomeScreen.actionMCHomeScreen(MCActivitySelector.this, this.getClass().getName(), false);
                break;
        }
        // finish runs after every branch, so this activity does not stay behind the screen it
        // launched.
        finish();
    }

    /**
     * Example: configured, authenticated, auto-login on and a PIN change required gives
     * LAUNCH_MODE_CHANGE_PIN; with auto-login off the PIN flag is not checked, so the same state
     * gives APP_LOCK if a relock is due and WELCOME otherwise.
     */
    private int getLaunchMode() {

        boolean mustConfigure = !isConfigurationDone();
        boolean mustAuthenticate = !MCController.getInstance().getAuthenticationStatus();
        boolean autoLogin = MCController.getInstance().getAutoLoginStatus();
        boolean lockWhenReEnter = MCController.getInstance().isAppLocked();
        // A relock applies only when isAppLocked is true and getAppMode returns 0.
        boolean mustRelock = lockWhenReEnter && MobileCare.getAppMode() == 0;
        boolean changePassword = MobileCare.getAppUser().isChangePasswordRequired();
        boolean changePIN = MobileCare.getAppUser().isChangePasscodeRequired();

        if (mustConfigure) {
            return MCConstants.LAUNCH_MODE_CONFIGURATION;
        } else if (mustAuthenticate) {
            return MCConstants.LAUNCH_MODE_AUTHENTICATION;
        }
        if (autoLogin) {
            if (changePassword) {
                return MCConstants.LAUNCH_MODE_CHANGE_PASSWORD;
            } else if (changePIN) {
                return MCConstants.LAUNCH_MODE_CHANGE_PIN;
            } else return MCConstants.LAUNCH_MODE_AUTO_LOGIN;
        }
        if (changePassword) {
            return MCConstants.LAUNCH_MODE_CHANGE_PASSWORD;
        } else if (mustRelock) {
            return MCConstants.LAUNCH_MODE_APP_LOCK;
        } else
            return MCConstants.LAUNCH_MODE_WELCOME;

    }

    private boolean isConfigurationDone() {

        // Configuration status comes from ConfigurationAdapter, built from the base context and a
        // fixed provisioning endpoint.
        String deviceURL = "https://cloud02.provisioning.example/commonprov/Device";
        ConfigurationAdapter configuration = ConfigurationAdapter.getInstance(getBaseContext(), deviceURL);
        return configuration.isConfigured();
    }
}
