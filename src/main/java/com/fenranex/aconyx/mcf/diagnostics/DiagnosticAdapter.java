/*
 * Runs blocking device diagnostics and writes the results into a caller-supplied DiagnosticReport:
 * whether the device is connected and how strong the signal is, the latency range to a server, and
 * SIP registration. Each check polls with Thread.sleep, so a call can block for many seconds;
 * mobile signal strength also runs a Looper on the calling thread until the first signal callback
 * arrives. SIP results come back through inner listener classes. Those listeners set flags on the
 * shared singleton, and the diagnose methods reset the flags and then poll them. A single instance
 * per process keeps the first Context it was given.
 */
package com.fenranex.aconyx.mcf.diagnostics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.PermissionHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.sip.SIPAdapter;
import com.fenranex.aconyx.mcf.sip.SipCall;
import com.fenranex.aconyx.mcf.sip.SipCallListener;
import com.fenranex.aconyx.mcf.sip.SipRegistrationException;
import com.fenranex.aconyx.mcf.sip.SipRegistrationListener;
import com.fenranex.aconyx.mcf.sip.SipUserProfile;

import java.io.IOException;
import java.util.List;

public class DiagnosticAdapter {

    private static final int NEYWORK_CHECK_DELAY_MS = 2000;
    private static final int LATENCY_CHECK_DELAY_MS = 2000;
    private static final int SIGNAL_CHECK_DELAY_MS = 500;
    /**
     * 5 samples at 500 ms each, so a Wi-Fi signal check takes about 2.5 s.
     */
    private static final int SIGNAL_CHECK_COUNTS = 5;
    /**
     * 10 polls at 2 s each give a SIP registration at most about 20 s to report success.
     */
    private static final int SIP_REGISTER_CHECK_COUNTS = 10;
    private static final int SIP_REGISTER_CHECK_DELAY_MS = 2000;
    private static final int SIP_CALL_CHECK_COUNTS = 5;
    private static final int SIP_CALL_CHECK_DELAY_MS = 2000;
    private static final int SIP_CALL_DISCONNECT_DELAY_MS = 5000;
    private static final int SIP_REGISTER_EXPIRY = 100;
    /**
     * Thresholds apply to averaged Wi-Fi levels 0 to 9: above 6 is excellent, above 4 good, above
     * 2 average, above 0 poor, and 0 is no signal.
     */
    private static final int SIGNAL_THRESHOLD_NO_SIGNAL = 0;
    private static final int SIGNAL_THRESHOLD_POOR = 2;
    private static final int SIGNAL_THRESHOLD_AVERAGE = 4;
    private static final int SIGNAL_THRESHOLD_GOOD = 6;

    private static int LATENCY_CHECK_COUNTS = 5;
    private final static String TAG = "DiagnosticAdapter";
    private static DiagnosticAdapter sDiagnosticAdapterInstance;
    private Context mContext;

    /**
     * Set by the registration listener and polled by diagnoseSipRegistration; volatile makes the
     * listener's write visible to the polling loop.
     */
    private volatile boolean mSipRegistrationStatus = false;
    private String mSipRegistrationErrorMessage = null;
    private boolean mSipCallConnectionStatus = false;
    /**
     * Non-null only while a mobile signal measurement is waiting for its first callback.
     */
    private PhoneStateListener phoneStateListener;
    private TelephonyManager telephonyManager;

    private DiagnosticAdapter(Context context) {
        mContext = context;
    }

    /**
     * The context is stored only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static synchronized DiagnosticAdapter getInstance(Context context) {
        if (sDiagnosticAdapterInstance == null) {
            sDiagnosticAdapterInstance = new DiagnosticAdapter(context);
        }
        return sDiagnosticAdapterInstance;
    }

    public void diagnoseNetworkConnectivity(DiagnosticReport report) {
        NetworkInfo networkInfo = getNetorkInfo();
        // Null means no connected network was found after one check and a 2 s wait; the other
        // fields are then left untouched.
        if (networkInfo != null) {
            report.setConnectionStatus(true);
            report.setConnectionType(networkInfo.getTypeName());
            report.setConnectionSubType(networkInfo.getSubtypeName());
            // getTypeName gives names such as "WIFI" or "MOBILE", so the check ignores case; other
            // network types get no signal strength.
            if (report.getConnectionType().equalsIgnoreCase("wifi"))
                getWifiSignalStrength(report);
            else if (report.getConnectionType().equalsIgnoreCase("mobile"))
                getMobileSignalStrength(report);
        } else {
            report.setConnectionStatus(false);
        }
    }

    public void diagnoseServerConnectivity(final String serverIp, DiagnosticReport report) {
        int TIMEOUT = 5000;
        long highLatencyTime = 0;
        long lowLatencyTime = 0;
        // keeps the previous value when a check fails with a network error
        long latencyTime = 0;
        long averageLatencyTime = 0;
        long totalLatencyTime = 0;
        // Becomes the divisor for the average and drops by one for each sample lost to a
        // NetworkException.
        int latencyCheckCounts = LATENCY_CHECK_COUNTS;
        NetworkAdapter networkAdapter = new NetworkAdapter(TIMEOUT);
        for (int counter = 0; counter < LATENCY_CHECK_COUNTS; counter++) {
            try {
                latencyTime = networkAdapter.getNetworkLatencyTime(serverIp);
            } catch (NetworkException e) {
                LogAdapter.trace("getServerLatencyTime  Network", e);
                --latencyCheckCounts;
                // The sample is dropped entirely, and continue also skips the 2 s delay.
                continue;
            } catch (IOException e) {
                LogAdapter.trace("getServerLatencyTime IO", e);
                // A failed read counts as the full 5000 ms timeout, so it still enters the total
                // and the divisor.
                latencyTime = TIMEOUT;
            }
            // The first counted sample sets the low mark. It also sets the high mark, because the
            // high starts at 0. Example: samples 120, 80, 200, 90 and 150 give low 80, high 200,
            // and average 640/5 = 128.
            if (lowLatencyTime == 0)
                lowLatencyTime = latencyTime;
            totalLatencyTime += latencyTime;
            LogAdapter.debug(TAG, "latency: " + latencyTime);
            if (latencyTime > highLatencyTime)
                highLatencyTime = latencyTime;
            else if (latencyTime < lowLatencyTime)
                lowLatencyTime = latencyTime;

            delay(LATENCY_CHECK_DELAY_MS);
        }

        // When every sample threw NetworkException the divisor is 0 and the average stays 0.
        averageLatencyTime = ((latencyCheckCounts != 0) ? (totalLatencyTime / latencyCheckCounts) : 0);
        // If every sample timed out (5 × 5000 / 5 = 5000), all three figures are reported as 0;
        // any mix that averages exactly 5000 is treated the same way.
        if (averageLatencyTime == TIMEOUT) {
            averageLatencyTime = 0;
            lowLatencyTime = 0;
            highLatencyTime = 0;
        }

        report.setHighestLatencyTimeMs(highLatencyTime);
        report.setLowestLatencyTimeMs(lowLatencyTime);
        report.setAverageLatencyTimeMs(averageLatencyTime);
    }

    public void diagnoseSipConnectivity(SipUserProfile sipUserProfile, String serverIp, boolean isPortalRegister, DiagnosticReport report) {
        // No network means no SIP attempt, and the report keeps its previous SIP fields.
        if (getNetorkInfo() == null)
            return;
        boolean isRegistered = false;
        // Copies the controller's multi-domain setting onto the SIP adapter before registering.
        if (MCController.getInstance().isMultiDomainSupported())
            SIPAdapter.getInstance(mContext).supportMultipleDomain(true);
        else
            SIPAdapter.getInstance(mContext).supportMultipleDomain(false);

        MobileCare.getAppMode();

        String exceptionReason = null;
        try {
            // Registers with an expiry of 600 and waits up to about 20 s for success.
            isRegistered = diagnoseSipRegistration(sipUserProfile, 600, isPortalRegister);
        } catch (SipRegistrationException e) {
            exceptionReason = e.getMessage();
        }
        report.setSipRegisterStatus(isRegistered);
        if (!isRegistered) {
            // Reason priority: the exception message first, then the error from the listener, then
            // this timeout text.
            String reason = "Sip register timeout.";
            if (exceptionReason != null)
                reason = exceptionReason;
            else if (mSipRegistrationErrorMessage != null)
                reason = mSipRegistrationErrorMessage;
            report.setSipRegisterFailureReason(reason);
        }
        printReport(report);
    }

    private void printReport(DiagnosticReport report) {
        LogAdapter.debug(TAG, "Net status: " + report.getConnectionStatus());
        LogAdapter.debug(TAG, "Net Type: " + report.getConnectionType());
        LogAdapter.debug(TAG, "Net Sub Type: " + report.getConnectionSubType());
        LogAdapter.debug(TAG, "Wifi signal strength: " + report.getSignalStrength());
        LogAdapter.debug(TAG, "Highest Latency time: " + report.getHighestLatencyTimeMs() + " Milliseconds");
        LogAdapter.debug(TAG, "Lowest Latency time: " + report.getLowestLatencyTimeMs() + " Milliseconds");
        LogAdapter.debug(TAG, "Average Latency time: " + report.getAverageLatencyTimeMs() + " Milliseconds");
        LogAdapter.debug(TAG, "Sip Registration status: " + report.getSipRegisterStatus());
        LogAdapter.debug(TAG, "Sip Registration Failure reason: " + report.getSipRegisterFailureReason());
    }

    private NetworkInfo getNetorkInfo() {
        ConnectivityManager connectManager = null;
        connectManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        int counter = 0;
        // The loop body runs exactly once: it returns on a connected network, otherwise it sleeps
        // 2 s and returns null.
        while (counter < 1) {
            counter += 1;
            networkInfo = connectManager.getActiveNetworkInfo();
            // Requires both isConnected and a detailed state of CONNECTED.
            if (networkInfo != null && networkInfo.isConnected() && networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                return networkInfo;
            }
            delay(NEYWORK_CHECK_DELAY_MS);
        }
        return null;
    }

    private void getWifiSignalStrength(DiagnosticReport report) {

        WifiInfo wifiInfo;
        int signalLevel = 0, signalTotalLevel = 0, averageSignalStrength = 0;
        String signalStrength = null;
        WifiManager wManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // Connection info is fetched once before the loop, and each sample reads its RSSI.
        wifiInfo = wManager.getConnectionInfo();
        for (int counter = 0; counter < SIGNAL_CHECK_COUNTS; counter++) {
            // Maps RSSI onto 10 buckets, 0 to 9.
            signalLevel = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 10);
            signalTotalLevel += signalLevel;
            delay(SIGNAL_CHECK_DELAY_MS);
        }

        // Integer division: samples 7, 6, 6, 7 and 6 total 32, average 6, which is not above 6 and
        // so reports good.
        averageSignalStrength = signalTotalLevel / SIGNAL_CHECK_COUNTS;

        if (averageSignalStrength > SIGNAL_THRESHOLD_GOOD) {
            signalStrength = mContext.getString(R.string.excellent);
        } else if (averageSignalStrength > SIGNAL_THRESHOLD_AVERAGE) {
            signalStrength = mContext.getString(R.string.good);
        } else if (averageSignalStrength > SIGNAL_THRESHOLD_POOR) {
            signalStrength = mContext.getString(R.string.average);
        } else if (averageSignalStrength > SIGNAL_THRESHOLD_NO_SIGNAL) {
            signalStrength = mContext.getString(R.string.poor);
        } else {
            signalStrength = mContext.getString(R.string.no_signal);
        }
        report.setSignalStrength(signalStrength);
    }

    private void getWifiSignalStrength_Froyo(DiagnosticReport report) {
        WifiManager wifiManager;
        WifiInfo wifiInfo;
        List<ScanResult> wifiList;
        ScanResult scanResult;
        String SSID;
        int signalLevel = 0,
                signalTotalLevel = 0,
                averageSignalStrength = 0;
        String signalStrength = null;
        wifiManager = ((WifiManager) MobileCare.app.getSystemService(Context.WIFI_SERVICE));
        wifiInfo = wifiManager.getConnectionInfo();
        SSID = wifiInfo.getSSID();
        // Each pass sums the level of every scan result whose SSID matches, ignoring case.
        for (int counter = 0; counter < SIGNAL_CHECK_COUNTS; counter++) {
            wifiList = wifiManager.getScanResults();
            if (wifiList != null) {
                for (int index = 0; index < wifiList.size(); index++) {
                    scanResult = wifiList.get(index);
                    if (scanResult.SSID.equalsIgnoreCase(SSID)) {
                        signalLevel = wifiList.get(index).level;
                        signalTotalLevel += signalLevel;
                    }
                }
            }
            delay(SIGNAL_CHECK_DELAY_MS);
        }
        // Divides by the number of passes whatever the number of matches, and with no matches the
        // average is 0, which gives no signal.
        averageSignalStrength = signalTotalLevel / SIGNAL_CHECK_COUNTS;
        // Thresholds are scaled by ten here: above 60, 40 and 20, then above 0.
        if (averageSignalStrength > (SIGNAL_THRESHOLD_GOOD * 10)) {
            signalStrength = mContext.getString(R.string.excellent);
        } else if (averageSignalStrength > (SIGNAL_THRESHOLD_AVERAGE * 10)) {
            signalStrength = mContext.getString(R.string.good);
        } else if (averageSignalStrength > (SIGNAL_THRESHOLD_POOR * 10)) {
            signalStrength = mContext.getString(R.string.average);
        } else if (averageSignalStrength > SIGNAL_THRESHOLD_NO_SIGNAL) {
            signalStrength = mContext.getString(R.string.poor);
        } else {
            signalStrength = mContext.getString(R.string.no_signal);
        }
        report.setSignalStrength(signalStrength);
    }

    private void getMobileSignalStrength(DiagnosticReport report) {
        // Without READ_PHONE_STATE permission the report's signal strength is not set.
        if (!PermissionHelper.validateReadPhoneStatePermission(mContext))
            return;
        telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // The listener must be created after the looper exists, because PhoneStateListener
            // binds its callbacks to the looper of the thread that constructs it.
            if (Looper.myLooper() == null)
                Looper.prepare();
            prepareListener(report);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            // Blocks this thread until the listener quits the looper after its first signal
            // callback; if no callback ever arrives, this call does not return.
            Looper.loop();
        }
    }

    private void prepareListener(final DiagnosticReport report) {
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {

                LogAdapter.debug(TAG, "onSignalStrengthsChanged() called with: signalStrength = [" + signalStrength + "] " + signalStrength.getGsmSignalStrength());
                super.onSignalStrengthsChanged(signalStrength);
                int strength = signalStrength.getGsmSignalStrength();
                // Converts GSM ASU (0 to 31) to dBm as -113 + 2×ASU; for example, ASU 20 gives
                // -73, which is good. The value 99 means unknown and becomes the minimum int,
                // which gives no signal.
                strength = (strength == 99) ? Integer.MIN_VALUE : -113 + 2 * strength;
                String strengthString = "";
                if (strength > -60) {
                    strengthString = mContext.getString(R.string.excellent);
                } else if (strength > -75) {
                    strengthString = mContext.getString(R.string.good);
                } else if (strength > -100) {
                    strengthString = mContext.getString(R.string.average);
                } else if (strength > -110) {
                    strengthString = mContext.getString(R.string.poor);
                } else {
                    strengthString = mContext.getString(R.string.no_signal);
                }
                report.setSignalStrength(strengthString);

                // Only the first callback is used: it unregisters, clears the field, and quits the
                // looper so Looper.loop in getMobileSignalStrength returns.
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                phoneStateListener = null;
                if (Looper.myLooper() != null) {
                    Looper.myLooper().quit();
                }
            }
        };
    }

    /**
     * An interrupt ends the sleep early and is only logged.
     */
    private void delay(int timeInMS) {
        try {
            Thread.sleep(timeInMS);
        } catch (InterruptedException e) {
            LogAdapter.trace("getMobileSignalStrength", e);
        }
    }

    private boolean diagnoseSipRegistration(SipUserProfile sipUserProfile, int expiry, boolean isPortalRegister) throws SipRegistrationException {
        boolean isRegistered = false;
        // Resets both flags so a result left over from an earlier registration cannot count as
        // success.
        mSipRegistrationStatus = false;
        mSipRegistrationErrorMessage = null;
        SIPAdapter.getInstance(mContext).registerSipUser(sipUserProfile, expiry, isPortalRegister, null, new DiagnoseSipRegistrationListener());
        // Sleeps before each poll, so even an immediate success takes at least 2 s.
        for (int counter = 0; counter < SIP_REGISTER_CHECK_COUNTS; counter++) {
            delay(SIP_REGISTER_CHECK_DELAY_MS);
            if (mSipRegistrationStatus) {
                isRegistered = true;
                break;
            }
        }
        return isRegistered;
    }

    private boolean diagnoseSipCall(String isdn, int timeOutSeconds, String callType, String realm) {
        boolean callConnected = false;
        SIPAdapter sipAdapter = SIPAdapter.getInstance(mContext);
        // Only realm is passed on to the call; the flag polled below is set by
        // DiagnoseSipCallListener.
        SipCall currentCall = sipAdapter.initiateCall(realm, false, null, new DiagnoseSipCallListener());
        for (int i = 0; i < SIP_CALL_CHECK_COUNTS; i++) {
            delay(SIP_CALL_CHECK_DELAY_MS);
            // Polls up to 5 times at 2 s each, about 10 s, before the call is given up.
            if (mSipCallConnectionStatus) {
                callConnected = true;
                break;
            }
        }

        // Call was connected so leave the call running for sometime for
        // testing. Hung up after delay
        if (callConnected) {

            // A connected call is held for 5 s before hang-up.
            delay(SIP_CALL_DISCONNECT_DELAY_MS);
        }

        // Hang up the call unless it is in state 3
        if (currentCall != null && currentCall.mState != 3) {
            LogAdapter.info(TAG, "Ending diagnostic call!");
            currentCall.endCall();
        }
        return callConnected;
    }

    /**
     * Call events set mSipCallConnectionStatus, which diagnoseSipCall polls; messages are only
     * logged.
     */
    private class DiagnoseSipCallListener extends SipCallListener {
        private void showToast(final String message) {
            LogAdapter.info(message);
        }

        @Override
        public void onCallEnd(SipCall call) {
            showToast(mContext.getString(R.string.call_ended));
            mSipCallConnectionStatus = false;
        }

        @Override
        public void onCallEstablished(SipCall call) {
            showToast(mContext.getString(R.string.call_connected_with) + call.mRemoteUri);
            mSipCallConnectionStatus = true;
        }

        @Override
        public void onCallBusy(SipCall call) {
            showToast(mContext.getString(R.string.user_is_busy));
            // A busy answer also counts as a connection, so diagnoseSipCall reports success for a
            // busy line.
            mSipCallConnectionStatus = true;
        }

        @Override
        public void onError(SipCall call, int errorCode, String errorMessage) {
            showToast(mContext.getString(R.string.outgoing_call_error) + errorMessage);
            mSipCallConnectionStatus = false;
        }

    }

    /**
     * Registration events set the fields that diagnoseSipRegistration polls and that
     * diagnoseSipConnectivity reads for the failure reason.
     */
    private class DiagnoseSipRegistrationListener implements SipRegistrationListener {
        private void showToast(final String message, final String reason) {
            LogAdapter.info(message + reason);
        }

        @Override
        public void onRegistering(String message) {
            showToast("Registering with SIP Server... ", message);
        }

        @Override
        public void onRegistrationDone(String message) {
            showToast("Registraton done ", message);
            mSipRegistrationStatus = true;
        }

        @Override
        public void onRegistrationFailed(String message, int errorCode, String errorMessage) {
            showToast("Registration failed. ", errorCode + ": " + errorMessage);
            // Kept as the failure reason for diagnoseSipConnectivity when no exception was thrown.
            mSipRegistrationErrorMessage = errorMessage;
            mSipRegistrationStatus = false;
        }
    }

}
