/*
 * Wraps the SIP service that AmsipService exposes, so the app can register an account, place,
 * receive and transfer calls, switch the speaker, cap the call count and send instant messages.
 * getInstance keeps a single SipManager. Whenever AmsipService.getService() is null, getInstance
 * starts the service in the foreground and builds a ServiceConnection that adds a listener once
 * bound. Every instance method looks the service up again on each call and throws SipException
 * when it is absent. Static helpers read the intent extras defined here and check SIP contact
 * strings.
 */
package com.fenranex.aconyx.mcf.sip;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.beldanix.amsip.SipAccount;
import com.beldanix.vbyantisip.AmsipService;
import com.beldanix.vbyantisip.ISipService;
import com.beldanix.vbyantisip.ISipServiceListener;
import com.beldanix.vbyantisip.SipServiceBinder;

import java.util.regex.Pattern;

/**
 * Thin wrapper on Sip Service
 */
public class SipManager {

    /**
     * Intent extra keys read by the static helpers below. The call id is carried as a string, and
     * only receiveCall parses it to an int.
     */
    public static final String EXTRA_CALL_TRANSFER_ATTENDED = "sip:transferattended";
    public static final String EXTRA_CALL_ID = "sip:incomingCallId";
    public static final String EXTRA_VIDEO_CALL = "sip:incomingVideoCall";
    public static final String EXTRA_CALL_WAITING = "sip:callwaiting";
    public static final String EXTRA_IS_MISSED_CALL = "sip:isMissedCall";
    public static final String REPLACES_HEADER = "Replaces";
    public static final String CALL_ATTACHMENT_CONTEXT_HEADER = "P-MC-Context";
    public static final String CALL_ATTACHMENT_SUBJECT_HEADER = "P-MC-Subject";
    public static final String VIDEO_VISIT_CALL_HEADER = "P-MC-Virtual";
    public static final String WEB_VIDEO_CALL_HEADER = "XAPP_WEB_MEDIA";
    public static final String MMC_PARTY_CALL_HEADER = "XAPP-MMC-Party";

    public static final String WITH_REPLACES = "WITH_REPLACES";
    private static final String TAG = "SipManager";
    /**
     * Matches a whole contact string: an optionally quoted display name, optional angle brackets,
     * the sip or sips scheme, a user part and a host. Groups are 1 display name, 2 scheme, 3 user,
     * 4 host. For "\"Front Desk\" <sips:desk@host>" they are Front Desk, sips, desk and host. A
     * bare "sip:desk@host" matches with group 1 empty, while "desk@host" fails because the scheme
     * is required.
     */
    public static final Pattern SIP_CONTACT_FILTER = Pattern.compile(
            "^(?:\")?([^<\"]*)(?:\")?[ ]*(?:<)?(sip(?:s)?):([^@]*)@([^>]*)(?:>)?");
    private static final String DEFAULT_TRANSPORT = "tcp";
    private static final int DEFAULT_PORT = 5060;
    private static final int DEFAULT_REGISTER_INTERVAL = 300;
    private static final int DEFAULT_MIN_REGISTER_INTERVAL = 100;
    /**
     * Process-wide state. sContext is set by every constructor call, and sServiceconnection is
     * replaced each time startSipService runs; clearSipManger and stopSipManager reset only
     * sSipManager.
     */
    private static SipManager sSipManager = null;
    private static Context sContext = null;
    private static ServiceConnection sServiceconnection;

    private SipManager(Context context) {
        sContext = context;
    }

    /**
     * Starts AmsipService as a foreground service through sContext, so the constructor must
     * already have run, which getInstance ensures. A start failure is logged and not rethrown. It
     * also builds the ServiceConnection that adds a listener whose callbacks are empty.
     */
    private static void startSipService(Context context) {
        LogAdapter.debug(TAG, "startSipService() called with: context = [" + context + "]");
        Intent intent1 = new Intent(sContext, AmsipService.class);
        try {
            ContextCompat.startForegroundService(sContext, intent1);
        } catch (Exception exp) {
            LogAdapter.trace(SipManager.TAG, exp);
        }

        ISipServiceListener listener = new ISipServiceListener() {
            @Override
            public void onStatusSipCallEvent(SipCall call) {
            }

            @Override
            public void onRemoveSipCallEvent(SipCall call) {
            }

            @Override
            public void onNewSipCallEvent(SipCall call) {
            }

            @Override
            public void onRegistrationEvent(int status, String info, int sipMsgCode, String sipReason) {
            }
        };

        sServiceconnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                LogAdapter.info(TAG, "Connected!");
                // The cast expects the binder to be a SipServiceBinder, which holds only for a
                // binder from AmsipService in this process.
                SipServiceBinder binder = (SipServiceBinder) service;
                binder.getService().addListener(listener);
            }

            public void onServiceDisconnected(ComponentName className) {
                // is called when the connection to the service has been lost
                LogAdapter.info(TAG, "Disconnected!");
            }
        };
    }

    public static ServiceConnection getServiceConnection() {
        return sServiceconnection;
    }

    /**
     * Synchronized, so concurrent first calls create one instance. The service check runs on every
     * call, not only the first, so a call made while the service is down starts it again and
     * replaces sServiceconnection.
     */
    public static synchronized SipManager getInstance(Context context) {
        if (sSipManager == null) {
            sSipManager = new SipManager(context);
        }
        if (AmsipService.getService() == null) {
            startSipService(context);
        }
        return sSipManager;

    }

    /**
     * Drops the instance without stopping the service; the next getInstance builds a new one with
     * its own context.
     */
    public static void clearSipManger() {
        sSipManager = null;
    }

    /**
     * Stops the service only when it is running, then drops the instance either way. It needs
     * sContext from an earlier getInstance.
     */
    public static void stopSipManager() {
        LogAdapter.debug(TAG, "stopSipManager() called");
        if (AmsipService.getService() != null) {
            Intent intent1 = new Intent(Intent.ACTION_MAIN);
            intent1.setClass(sContext, AmsipService.class);
            sContext.stopService(intent1);
        }
        sSipManager = null;
    }

    /**
     * The extra only has to be present; receiveCall is where its value is checked.
     */
    public static boolean isIncomingCallIntent(Intent intent) {
        return intent.hasExtra(EXTRA_CALL_ID);
    }

    public static boolean isVideoCallIntent(Intent intent) {
        return intent.getBooleanExtra(EXTRA_VIDEO_CALL, false);
    }

    public static boolean isCallWaitingIntent(Intent intent) {
        return intent.getBooleanExtra(EXTRA_CALL_WAITING, false);
    }

    public static boolean isCallTransferAttendedIntent(Intent intent) {
        return intent.getBooleanExtra(EXTRA_CALL_TRANSFER_ATTENDED, false);
    }

    public static String getCallId(Intent intent) {
        return intent.getStringExtra(EXTRA_CALL_ID);
    }

    /**
     * Uses matches, so the whole string is tested, but text before the scheme counts as a display
     * name: "Desk sip:a@b" passes.
     */
    public static boolean isValidSipUri(String sipUri) {
        return SIP_CONTACT_FILTER.matcher(sipUri).matches();
    }

    /**
     * Changes the account in place. An interval at or below zero becomes 300, and any interval
     * still under 100 becomes 100, so 0 gives 300 and 50 gives 100. A port outside 1000 to 65535
     * becomes 5060, so 80 and 70000 both give 5060.
     */
    private void setDefaultValuesIfNotAvailable(SipAccount sipAccount) {
        if (sipAccount.getTransport() == null || sipAccount.getTransport().length() == 0) {
            sipAccount.setTransport(DEFAULT_TRANSPORT);
        }
        if (sipAccount.getRegisterInterval() <= 0) {
            sipAccount.setRegisterInterval(DEFAULT_REGISTER_INTERVAL);
        }
        if (sipAccount.getRegisterInterval() < DEFAULT_MIN_REGISTER_INTERVAL) {
            sipAccount.setRegisterInterval(DEFAULT_MIN_REGISTER_INTERVAL);
        }
        int port = sipAccount.getPort();
        if (port > 65535 || port < 1000) {
            sipAccount.setPort(DEFAULT_PORT);
        }
    }

    /**
     * A missing or undefined account gives null, not an exception; only an absent service throws.
     */
    public SipAccount getRegisteredUser() throws SipException {
        SipAccount sipAccount = null;
        ISipService sipService = AmsipService.getService();
        if (sipService != null) {

            sipAccount = sipService.getRegisteredUser();
            if (sipAccount == null || !sipAccount.isDefined()) {
                sipAccount = null;
            }
        } else {
            throw new SipException("getRegisteredUser Sip service is null.");
        }
        return sipAccount;
    }

    public void changeCallerDisplayName(String name) throws SipException {
        ISipService sipService = AmsipService.getService();
        if (sipService != null) {
            sipService.changeDisplayName(name);
        } else {
            throw new SipException("changeCallerDisplayName Sip service is null.");
        }
    }

    /**
     * The null checks run before the service lookup, so they throw even while the service is down.
     * Defaults are written into the caller's account before isDefined is tested, so that object
     * changes even when registration is refused.
     */
    public boolean register(SipAccount sipAccount, PendingIntent incomingcallpendingintent, SipRegistrationListener sipRegistrationListener) throws SipException {
        if (sipAccount == null) {
            throw new SipException("register Sip account is null");
        }

        if (incomingcallpendingintent == null) {
            throw new SipException("Incoming call pending intent can't be null");
        }

        ISipService sipService = AmsipService.getService();
        if (sipService != null) {
            setDefaultValuesIfNotAvailable(sipAccount);
            if (sipAccount.isDefined()) {
                return sipService.register(sipAccount, incomingcallpendingintent, sipRegistrationListener);
            } else {
                throw new SipException("Sip account does not have all required information");
            }
        } else {
            throw new SipException("register2 Sip service is null.");
        }
    }

    /**
     * Looper.prepare throws if the thread already has a Looper, hence the check before calling it.
     */
    public boolean unRegister(boolean flag) throws SipException {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        ISipService sipService = AmsipService.getService();
        if (sipService != null) {
            return sipService.unregister(flag);
        } else {
            throw new SipException("unRegister Sip service is null.");
        }
    }

    /**
     * The extra must exist and parse as an int: "42" gives call 42, while "abc" throws. A null
     * call from the service also becomes a SipException.
     */
    public SipCall receiveCall(Intent intent, SipCallListener listener) throws SipException {
        // Get call id
        if (intent == null) {
            throw new SipException("Incoming call intent is null.");
        }
        String id = getCallId(intent);
        if (id == null) {
            throw new SipException("Incoming call id is null.");
        }
        int callId = -1;
        try {
            callId = Integer.parseInt(id);
        } catch (NumberFormatException e1) {
            throw new SipException("Call id is not valid: " + id);
        }
        ISipService sipService = AmsipService.getService();
        if (sipService != null) {
            SipCall call = sipService.receiveCall(callId, listener);
            if (call != null) {
                return call;
            } else {
                throw new SipException("Incoming call is null.");
            }
        } else {
            throw new SipException("receiveCall Sip service is null.");
        }
    }

    /**
     * When the service returns no call, MCController.registerSip is called with an empty string
     * and null before throwing. A SipRegistrationException from that call is printed and
     * swallowed, so the caller always gets the SipException.
     */
    public SipCall makeCall(String number, SipCallListener listener,boolean bVideoCall) throws SipException {
        ISipService sipService = AmsipService.getService();
        if (sipService != null) {
            SipCall call = sipService.makeCall(number, listener, bVideoCall);
            if (call != null) {
                return call;
            } else {
                try {
                    MCController.getInstance().registerSip("", null);
                } catch (SipRegistrationException e) {
                    e.printStackTrace();
                }
                throw new SipException("Could not initiate outgoing call.");
            }
        } else {
            throw new SipException("makeCall Sip service is null.");
        }
    }

    /**
     * Checks run in order: the service, a non-null call with did above 0, mState at most 2, then
     * referBy against SIP_CONTACT_FILTER. transferTo is passed on unchecked. The result is true
     * only when the service returns a positive value.
     */
    public boolean transferCall(SipCall call, String transferTo, String referBy)
            throws SipException {
        ISipService sipService = AmsipService.getService();
        if (sipService != null) {
            if (call != null && call.did > 0) {
                if (call.mState <= 2) {
                    if (isValidSipUri(referBy)) {
                        return sipService.transferCall(call.did, transferTo, referBy) > 0;
                    } else {
                        throw new SipException("Invalid referBy: " + referBy);
                    }
                } else {
                    throw new SipException("Invalid call state: " + call.mState);
                }
            } else {
                throw new SipException("transferCall2 Sip call is null.");
            }
        } else {
            throw new SipException("transferCall Sip service is null.");
        }
    }

    public void setSpeakerMode(boolean setOn) throws SipException {
        ISipService sipService = AmsipService.getService();
        if (sipService != null) {
            if (setOn) {
                sipService.setSpeakerModeOn();
            } else {
                sipService.setSpeakerModeOff();
            }
        } else {
            throw new SipException("setSpeakerMode Sip service is null.");
        }
    }

    public void setMaxCallCount(int callCount) throws SipException {
        ISipService sipService = AmsipService.getService();
        if (sipService != null) {
            sipService.setMaxCallCount(callCount);
        } else {
            throw new SipException("setMaxCallCount Sip service is null.");
        }
    }

    public int getMaxCallCount() throws SipException {
        ISipService sipService = AmsipService.getService();
        if (sipService != null) {
            return sipService.getMaxCallCount();
        } else {
            throw new SipException("getMaxCallCount Sip service is null.");
        }
    }

    /**
     * Only a positive request id counts as success; zero or a negative id becomes a SipException.
     */
    public int sendSipIm(String to, String message) throws SipException {
        ISipService sipService = AmsipService.getService();
        int reqID;
        if (sipService != null) {
            reqID = sipService.sendSipIm(to, message);
            if (reqID > 0) {
                return reqID;
            } else {
                throw new SipException("Could not send Message.");
            }
        } else {
            throw new SipException("sendSipIm Sip service is null.");
        }
    }
}
