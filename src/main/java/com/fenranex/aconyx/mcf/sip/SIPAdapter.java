/*
 * Front end for one registered SIP account, built on SipManager and the AmsipService. It registers
 * and unregisters the user, builds SIP URIs from the stored local profile, and places, answers,
 * holds, transfers and conferences calls. It also sends SIP instant messages. Incoming calls
 * arrive through the PendingIntent handed to SipManager at registration and reach the receiver
 * registered here. receiveIncomingCall then rejects the call as busy, drops diagnostic callers, or
 * starts ringing, and stopRingtone undoes the ringing. The SipManager and local profile sit in
 * static fields shared by every adapter getInstance returns, so the call and IM methods need a
 * registration or a registered account before they can build targets. Static helpers send JSON
 * call-log and missed-call requests through NetworkAdapter and parse the replies, and received IM
 * text is filed into chat sessions and unread-notification state.
 */
package com.fenranex.aconyx.mcf.sip;

import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.net.sip.SipProfile;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.fenranex.aconyx.mc.MCLifecycleObserver;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCNotificationDetails;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.MCChatHomeScreen;
import com.fenranex.aconyx.mc.view.MCChatScreen;
import com.fenranex.aconyx.mc.view.fragments.AudioCallScreenFragment;
import com.fenranex.aconyx.mcf.chat.ChatMessage;
import com.fenranex.aconyx.mcf.chat.ChatSession;
import com.fenranex.aconyx.mcf.chat.IMResponseListener;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.SipAccount;
import com.beldanix.vbyantisip.AmsipService;
import com.beldanix.vbyantisip.ISipService;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from getInstance through the private constructor. Every instance field
 * starts at its default until a setter or registration fills it.
 */
public final class SIPAdapter {
	private static final String UNDERSCORE_SEPARATOR = "_";
	/**
	 * Action carried by the PendingIntent given to SipManager.register, and the only action the
	 * incoming call receiver's filter accepts. Both sides use this one constant, so changing it
	 * keeps them matched.
	 */
	private static final String INCOMING_CALL_INTENT_ACTION = "fenranex.mcf.SipAdapter.INCOMING_CALL";
	public static final String CONFERENCE_TARGET = "conference";
	public static final String DIAGNOSTIC_USER_NAME = "diagnostic";
	public static final int CALL_TYPE_MISSED = 0;
	public static final int CALL_TYPE_OUTGOING = 1;
	public static final int CALL_TYPE_INCOMING = 2;
	public static final int CALL_TYPE_ALL = 3;
	/**
	 * Floor for the register interval: registerSipUser raises any smaller value to this, so 30
	 * becomes 100, while 600 passes unchanged.
	 */
	private static final int DEFAULT_REGISTER_EXPIRY = 100;
	private static final String TAG = "SIPAdapter";
	public static final String CONF_HEADER = "X-Conference-Id";
	public static final String HOST_CONF_HEADER = "X-Host-Conference-Id";
	/**
	 * Extra ringer mode beside the platform's silent, vibrate and normal values. getRingerMode
	 * returns it when the app sound mode asks for both ring and vibration, and playRingtone then
	 * rings and vibrates together.
	 */
	private static final int RINGER_MODE_TONE_VIBRATE = 3;
    /**
     * Passed as the per-request timeout to NetworkAdapter.executeJSONRequest by every call-log and
     * missed-call request.
     */
    private static final int REQUEST_TIMEOUT = 20000;

    /**
     * Passed to the NetworkAdapter constructor; each of those requests builds its own adapter with
     * it.
     */
    private static final int CONNECTION_TIMEOUT = 5000;
	/**
	 * Singleton instance
	 */
	private static SIPAdapter sSipAdapterInstance = null;
	
	/**
	 * Object of SipManager
	 */
	private static SipManager mSipManager = null;
	
	/**Object of local SIP USER Profiel
	 * 
	 */
	private static SipUserProfile sLocalSipUserProfile = null;
	
	/**
	 * Context object
	 */
	protected Context mContext = null;
	
	 /**
	  * Fetched lazily by playRingtone and isHeadPhoneConnected; stopRingtone only touches it once
	  * one of those has set it.
	  */
	 private AudioManager mAudioManager;
	 
	 /**
	  * Cached on the first isNativeCallInProgress call and reused afterwards.
	  */
	 private TelephonyManager mTelephonyManager;

	private Vibrator mVibrator;

	/**
	 * Reused across rings: playRinger resets it instead of recreating it, and sets it to null
	 * whenever a setup step fails, so the next ring builds a new player.
	 */
	private MediaPlayer mRingtonePlayer;
	
	/**
	 * Set when the receiver is registered and cleared by unregisterIncomingCallReceiver. The
	 * non-null check makes a second registration a no-op.
	 */
	private SIPCallReceiver mIncomingCallReceiver = null;
	
	/**
	 * Set by vibrate and cleared by stopRingtone. It stops repeated rings from restarting the
	 * vibration pattern and tells stopRingtone whether cancel is needed.
	 */
	private boolean mIsVibrating = false;
	
    /**
     * When true, user ids get "_" plus the user domain in URIs and accounts.
     * prepareLocalSipUserProfile can restore it from the registered account.
     */
    private boolean mMultipleDomainSupport = false;
    
    /**
     * Listener to be called on registration event
     */
    private SipInitListener mInitListener = null;
    
    /**
     * Static, so it outlives the adapter replacement done by getInstance.
     */
    private static SipCallListener mIncomingCallListener;
    
    /**
     * While true, receiveIncomingCall rejects every incoming call with status 495 and marks it
     * missed.
     */
    private boolean mIsForcedBusy = false;
    
    /**
     * Once setAppSoundMode runs, this stays true for the instance, and getRingerMode ignores the
     * device ringer mode in favour of the two flags below.
     */
    private boolean mAppSoundMode = false;
    private boolean mAppModeRingtone = false;
    private boolean mAppModeVibrator = false;
    private Uri mAppRingtoneUri = null;
    
    /**
     * The one call tracked as on hold. holdCall sets it and unholdCall clears it only for that
     * same call, so holding a second call overwrites the reference.
     */
    private SipCall mSipHoldedCall;
    
    /**Instantiates SIPAdapter object
     * 
     * @param context
     */
	private SIPAdapter(Context context)
	{
		// Used for every system service lookup, the receiver registration and the files directory.
		mContext = context;
	}
	
	/**
	 * Appends the user domain to the user id when multiple domains are supported
	 * @param userId
	 * @param userDomain
	 * @return
	 */
	private String multipleDomainCompliantUser(String userId, String userDomain) {
		// Example: with multi-domain support on, user "bob" and domain "east" give "bob_east".
		// With support off, or a null or empty domain, "bob" comes back unchanged.
		if (mMultipleDomainSupport && userDomain != null && !userDomain.equals("")) {
			userId = userId + UNDERSCORE_SEPARATOR + userDomain;
		}
		return userId;
	}
	/**
	 * Prepare pending intent
	 * 
	 */
    @SuppressWarnings("deprecation")
	private PendingIntent prepareIncomingCallPendingIntent() {
        Intent intent = new Intent();
        intent.setAction(INCOMING_CALL_INTENT_ACTION);
        // Setting the package limits delivery of the broadcast to this app's receivers, which fits
        // the not-exported receiver registration used on newer releases.
        intent.setPackage(mContext.getPackageName());
        // Request code 0 and the fixed action mean repeated calls yield the same PendingIntent.
        // FLAG_MUTABLE lets the sender fill in the intent when it fires it.
        return PendingIntent.getBroadcast(mContext, 0, intent,
                Intent.FILL_IN_DATA | PendingIntent.FLAG_MUTABLE);
    }
    /**
     *Register receiver
     * 
     * @param context
     */
    public void registerIncomingCallReceiver(Context context) {
    	// Guard so repeated calls, such as one per registerSipUser, register only one receiver.
    	if(mIncomingCallReceiver != null) {
    		return;
    	}
        IntentFilter filter = new IntentFilter();
        filter.addAction(INCOMING_CALL_INTENT_ACTION);
        mIncomingCallReceiver = new SIPCallReceiver();
        // From TIRAMISU on, a runtime receiver must state whether it is exported;
        // RECEIVER_NOT_EXPORTED accepts only this app's broadcasts. Older releases take no such
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mIncomingCallReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mIncomingCallReceiver, filter);
        }
    }
    /**
     * Unregister receiver
     */
    private void unregisterIncomingCallReceiver() {
    	// Any exception from unregisterReceiver, such as for a receiver no longer registered, is
    	// ignored.
    	try {
    		if(mIncomingCallReceiver != null) {
				LogAdapter.info("Unregister incoming call receiver");
    			mContext.unregisterReceiver(mIncomingCallReceiver);
    		}
    	}catch (Exception e) {
    		
    	}
    	// Cleared even when unregistering failed, so the next registerIncomingCallReceiver
    	// registers a fresh receiver.
    	mIncomingCallReceiver = null;
    }
    /**
     * Returns true if a cellular call is active or ringing
     */
    private boolean isNativeCallInProgress() {
    	if(mTelephonyManager == null) {
    		mTelephonyManager = 
    				(TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);    		
    	}
    	// OFFHOOK means a cellular call is active or on hold and RINGING that one is arriving;
    	// only IDLE gives false.
    	int callState = mTelephonyManager.getCallState();
    	return (callState == TelephonyManager.CALL_STATE_OFFHOOK || 
    			callState == TelephonyManager.CALL_STATE_RINGING);
    }
    /**
     * Halts the program for passed time
     * @param seconds
     */
    private void waitForSeconds(int seconds) {
    	try {
			// Blocks the calling thread. An interrupt ends the wait early and is only logged.
			Thread.sleep(seconds * 1000);
		} catch (InterruptedException e) {
			LogAdapter.trace("Thread sleep failed", e);
		}
    }
    /***Get the instance of the SIPAdaptor. The method must be called 1st before 
     * the other SIPAdaptor functions are invoked
     * 
     * @param context
     * @return
     */
	public static synchronized SIPAdapter getInstance(Context context) 
	{
	   
		LogAdapter.debug(TAG, "sSipAdapterInstance: "+ sSipAdapterInstance);
		LogAdapter.debug(TAG, "mSipManager: "+ mSipManager);
		
        // A new adapter and SipManager are created whenever the amsip service is gone, even if an
        // instance exists. Instance fields such as forced busy, the init listener, the sound mode
        // and multi-domain support start over. The static incoming call listener and local profile
        // carry across; the replaced adapter's incoming call receiver is unregistered.
        if ((sSipAdapterInstance == null) || (AmsipService.getService() == null)) {
        	if (sSipAdapterInstance != null) {
        		sSipAdapterInstance.unregisterIncomingCallReceiver();
        	}
        	sSipAdapterInstance = new SIPAdapter(context);
            mSipManager = SipManager.getInstance(context);
        }
		return sSipAdapterInstance;
	}
	/**
	 * Set Initialization Listener
	 * @param listener
	 * @throws SipException
	 */
	protected void setInitListener(SipInitListener listener) throws SipException{
		// A null listener is rejected with SipException and the previous listener is kept.
		if(listener == null) {
			throw new SipException("Listener can not be NULL");
		}
		mInitListener = listener;
	}
	/**
	 * Returns the initializtaion listener
	 * @return
	 */
	public SipInitListener getInitListener() {
		return mInitListener;
	}
    /**
     * Returns true if service is running
     * 
     * @return
     */
    protected static boolean isServiceRunning() {
        ISipService service = AmsipService.getService();
        if (service == null) {
            return false;
        }
        // True only when the service exists and has created its task; a service without a task
        // counts as not running.
        return service.getAmsipTask() != null;
    }
    /**
     * Used for app generated ringtone
     * @param shouldRing 
     * @param shouldVibrate 
     * @param ringtoneUri 
     */
	public void setAppSoundMode(boolean shouldRing, boolean shouldVibrate, Uri ringtoneUri) {
		// No method of this class sets the flag back to false; it lasts until getInstance builds a
		// new adapter.
		mAppSoundMode = true;
		mAppModeRingtone = shouldRing;
		mAppModeVibrator = shouldVibrate;
		mAppRingtoneUri  = ringtoneUri;
		
	}
    /**
     * 
     * @param maxCallCount
	 * @throws SipException 
     */
	public void setMaxCallCount(int maxCallCount) throws SipException {
		// Without a SipManager, for example after unregisterSipUser, the value is dropped
		// silently.
		if(mSipManager != null) {
			mSipManager.setMaxCallCount(maxCallCount);
		}
	}
	/**
	 * 
	 * @return
	 */
	public int getMaxCallCount() throws SipException
	{
		// -1 signals that no SipManager exists.
		int max = -1;

		if(mSipManager != null) {
			max = mSipManager.getMaxCallCount();
		}
		return max;

	}
	/**
	 * Returns object of SipCall that represent SIP message and call state received from server.
	 * Returns NULL if the intent is not an incoming call intent or the call could not be received.
	 *  
	 * @param intent    The incoming call intent
	 * @param listener  SipCallListener to listen the call event
	 * @return incoming SipCall
	 */
    public SipCall getIncomingCall(Intent intent, SipCallListener listener) {
    	// receiveCall runs only with a manager and an intent SipManager recognises as an incoming
    	// call; anything else returns null.
    	if(mSipManager != null && SipManager.isIncomingCallIntent(intent)) {
    		try {
				SipCall call = mSipManager.receiveCall(intent, listener);
				return call;
			} catch (SipException e) {
				LogAdapter.trace("getIncomingCall", e);
				// endCall(null) has no call to end; it only turns the speaker off and stops any
				// ringing.
				endCall(null);
			}
		}
    	return null;
    }
    /**
     * 
     * @param intent
     * @param listener
     */
    public SipCall receiveIncomingCall(Intent intent, SipCallListener listener) {
    	SipCall call = null;
    	try {
    		// Checked before anything else, so a forced-busy or cellular-occupied device rejects
    		// the call before any ringing starts.
    		boolean nativeCallIsActive = isNativeCallInProgress();
    		if(mIsForcedBusy || nativeCallIsActive) {
				LogAdapter.info("Incoming call rejected. Forced busy: " + mIsForcedBusy + 
						" Native Call Active: " + nativeCallIsActive);
    			// auto light busy handling
    			if (nativeCallIsActive) {
    				// Forced busy alone rejects without sound; only an active cellular call also
    				// plays the waiting tone.
    				playCallWaitingTone();
    			}
    			// The call must be received from the intent before it can be answered. This busy
    			// path does not run the incoming-intent check made below.
    			call = mSipManager.receiveCall(intent, listener);
    			// The call is flagged missed, answered with status 495, and returned to the
    			// caller.
    			call.mMissedCall = true;
    			call.answer(495);
    			return call;
    		}
    		
    		
    		if(mSipManager != null && SipManager.isIncomingCallIntent(intent)) {
				LogAdapter.info("Inside receive call...");
    			call = mSipManager.receiveCall(intent, listener);
    			// Null when the remote URI is empty or does not match the contact pattern; the
    			// ringtone then gets an empty display name.
    			SipProfile p = parseSipContact(call.mRemoteUri);
    			
    			// Calls from users whose name starts with "diagnostic" are ended at once and null
    			// is returned, so nothing rings.
    			if(p != null && p.getUserName().startsWith(DIAGNOSTIC_USER_NAME)) {
    				LogAdapter.info("Incoming call from diagnostic user.");
    				endCall(call);
    				return null;
    			}
    			boolean isCallWaiting = SipManager.isCallWaitingIntent(intent);
    			boolean isCallTransferAttended = SipManager.isCallTransferAttendedIntent(intent);
    			// A call-waiting or attended-transfer intent is received without ringing; only a
    			// fresh incoming call rings.
    			if(!isCallWaiting && !isCallTransferAttended)
    			{
    				if(p != null) {
    					playRingtone(p.getDisplayName());
    				}
    				else {
    					playRingtone("");
    				}
    			}
			}
		} catch (SipException e) {
			LogAdapter.trace("receiveIncomingCall", e);
			// On either exception, the call received so far, possibly null, is ended and still
			// returned below.
			endCall(call);
		} catch (ParseException e) {
			LogAdapter.trace("parse exception receiveIncomingCall", e);
			endCall(call);
		}
    	// Null when the manager is missing or the intent is not an incoming call.
    	return call;
    }
 
    /**
     * Ends the call session forcefully.  Disconnects, and releases the call object.
     *
     * @param call
     */
    public void endCall(SipCall call) {
    	if(call != null) {
			call.endCall();
    	}
    	// Speaker and ringing are reset even for a null call, which the error paths above rely on.
    	setSpeakerMode(false);
    	stopRingtone();
    }
    /**
     * Parse the contact to SIP Profile
     * @param sipContactString
     * @return
     * @throws ParseException
     */
    
    public static SipProfile parseSipContact(String sipContactString) throws ParseException {
        SipProfile remoteProfile = null;
        // Null, empty or non-matching strings give null rather than an exception. ParseException
        // comes only from the SipProfile builder rejecting the extracted user name or server.
        if (!TextUtils.isEmpty(sipContactString)) {
        	Matcher callerInfoMatcher = 
            		SipManager.SIP_CONTACT_FILTER.matcher(sipContactString);
            if (callerInfoMatcher.matches()) {
            	// groups: 1 = display name, 3 = user name, 4 = server
            	SipProfile.Builder builder = 
                        new SipProfile.Builder(callerInfoMatcher.group(3).trim(),
                                callerInfoMatcher.group(4).trim());
            	// Every extracted part is trimmed of surrounding spaces before use.
            	builder.setDisplayName(callerInfoMatcher.group(1).trim());
            	remoteProfile = builder.build();            
            }
        }
        return remoteProfile;
    }
    /**
     * Start video call
     * @param call
     */
	public void startVideo(SipCall call) {		
		if(call == null) {
			return;
		}
		
		if(call.mIncomingCall) {
			// don't initiate the video streaming on incoming
			call.mVideoStarted = true;
		}
		
		// Only outgoing calls whose video has not started call startvideo. The flag set above
		// makes incoming calls skip it.
		if(!call.mVideoStarted && !call.mIncomingCall) {
			call.startvideo();
		}
	}
	/**
	 * Sets the Forced Busy Status. forcefully to change the busy status
	 * 
	 * @param isForcedBusy
	 */
	public void setForcedBusyStatus(boolean isForcedBusy)
	{
		// Read by receiveIncomingCall on each incoming call.
		mIsForcedBusy = isForcedBusy;
	}
	 /**
     *Gets the Forced Busy Status
     *@return boolean
     *
     */
	public boolean getForcedBusyStatus()
	{
		return mIsForcedBusy;
	}
	/**
	 *Method to control multiple domain support
	 * @param state
	 */
	public void supportMultipleDomain(boolean state) {
		// Affects URIs and accounts built afterwards. prepareLocalSipUserProfile may overwrite it
		// from the registered account.
		mMultipleDomainSupport = state;
	}
	
	public boolean isMultipleDomainSupported() {
		return mMultipleDomainSupport;
	}
	/**
	 * Builds a SIP address in angle brackets, with optional URI headers inside and parameters
	 * after. With multi-domain support off, ("bob", "d", "s", 5060, [X-Conference-Id=7], null)
	 * gives "<sip:bob@s?X-Conference-Id=7>", and ("bob", "d", "s", 5080, null, [transport=tcp])
	 * gives "<sip:bob@s:5080>;transport=tcp".
	 */
	private String createSipUri(String userId, String userDomain, 
			String server, int port, ArrayList<SipHeader> headers, ArrayList<SipHeader> params) {
		
		String uri;
		// A port other than 5060 always gives user@server:port with the domain suffix applied,
		// even for the conference target or an id containing "@". Port 5060 is left out of the
		// URI.
		if (port != 5060) {
			uri = String.format("<sip:%s@%s:%s", multipleDomainCompliantUser(userId, userDomain), 
					server, port);
		} else {
			// The conference target never gets the domain suffix. An id that already contains "@"
			// is used whole and the server is ignored, so "ann@other" gives "<sip:ann@other".
			if (userId.equals(CONFERENCE_TARGET)) {
				uri = String.format("<sip:%s@%s", userId, server);
			} else if (!userId.contains("@")){
				uri = String.format("<sip:%s@%s", multipleDomainCompliantUser(userId, userDomain), 
						server);
			} else {
				uri = "<sip:"+userId;
			}
		}
		
		// The first header is introduced by "?" and later ones by "&", as in "?A=1&B=2"; names and
		// values are inserted as given.
		if(headers != null && headers.size() > 0) {
			StringBuffer headerBuff = new StringBuffer();
			int i = 0;
			for( SipHeader header : headers ) {
				if (i == 0){
					headerBuff.append("?");
				}else{
					headerBuff.append("&");
				}
				headerBuff.append(header.getName());
				headerBuff.append("=");
				headerBuff.append(header.getValue());
				++i;
			}
			uri += headerBuff.toString();
		}
		// Headers sit inside the angle brackets and parameters after them, each as ";name=value".
		uri +=  ">";
		// append other parameters
		if(params != null && params.size() > 0) {
			StringBuffer other = new StringBuffer();
			for(SipHeader param : params) {
				other.append(";");
				other.append(param.getName());
				other.append("=");
				other.append(param.getValue());
			}
			uri += other.toString();
		}
		return uri+"";
	}
	private String createSipUri(String userId, String userDomain, 
			String server, int port, ArrayList<SipHeader> headers) {
		return createSipUri(userId, userDomain, server, port, headers, null);
	}
	private SipAccount convertToSipAccount(SipUserProfile profile, int registerInterval,
			boolean enableRport, ArrayList<SipHeader> extraSipHeaders) {
		// The identity URI includes the extra headers. The user id below gets the domain suffix
		// when multi-domain support is on.
		String identity = createSipUri(profile.getUserId(), profile.getUserDomain(), 
				profile.getServer(), profile.getPort(), extraSipHeaders);
		SipAccount account = new SipAccount();
		account.setDomain(profile.getServer());
		account.setUserDomain(profile.getUserDomain());
		account.setUserid(multipleDomainCompliantUser(profile.getUserId(),profile.getUserDomain()));
		account.setPasswd(profile.getPassword());
		account.setIdentity(identity);
		account.setDisplayName(profile.getDisplayName());
		account.setOutboundProxy(profile.getOutboundProxy());
		account.setTransport(profile.getTransport());
		account.setPort(profile.getPort());
		account.setRegisterInterval(registerInterval);
		// Echo cancellation is always on for accounts built here.
		account.setEchoCancellation(true);
		// Stored on the account so prepareLocalSipUserProfile can restore the flag from the
		// registered account later.
		account.setMultipleDomainSupport(mMultipleDomainSupport);
		account.setEnableRport(enableRport);
		return account;
	}
	private SipUserProfile convertToSipUserProfile(SipAccount account) throws SipException {
		// Copies the connection fields of a registered account into a fresh profile for
		// prepareLocalSipUserProfile.
		SipUserProfile profile = new SipUserProfile();
		profile.setUserDomain(account.getUserDomain());
		profile.setUserId(account.getUserid());
		profile.setPassword(account.getPasswd());
		profile.setServer(account.getDomain());
		profile.setOutboundProxy(account.getOutboundProxy());
		profile.setTransport(account.getTransport());
		profile.setPort(account.getPort());
		return profile;
	}
	private void prepareLocalSipUserProfile() throws SipException {
		// A profile already set, for example by registerSipUser, is kept as is; only a null
		// profile is rebuilt.
		if(sLocalSipUserProfile != null) {
			return;
		}
		
		SipAccount account;
		if(mSipManager != null) {
			// With no manager or no registered account the profile stays null. initiateCall, the
			// group and IPBX calls and sendImToPeer then return null or 0.
			account = mSipManager.getRegisteredUser();
			if(account != null) {
				sLocalSipUserProfile = convertToSipUserProfile(account);
				mMultipleDomainSupport = account.isMultipleDomainSupport();
			}
		}
	}
	/**
	 * Failures are logged, not thrown, and without a manager nothing happens.
	 */
	public void changeCallerDisplayName(String newDisplayName) {
		if(mSipManager == null) {
			return;
		}
		try {
			mSipManager.changeCallerDisplayName(newDisplayName);
		} catch (SipException e) {
			LogAdapter.error(TAG, "Could not change display name as " + e.getMessage());
		}
	}
	public SipCallListener getIncomingCallListener() {
		return mIncomingCallListener;
	}
	public void setIncomingCallListener(SipCallListener incomingCallListener) throws SipException {
		if(incomingCallListener == null) {
			throw new SipException("Incoming call listener can not set to null");
		}
		mIncomingCallListener = incomingCallListener;
	}
	/** Sends a registration request to the sip server
     * @param listener: The listener to be invoked on success or failure
     */
	public synchronized boolean registerSipUser(SipUserProfile profile, int registerInterval, boolean enableRport,
			ArrayList<SipHeader> extraSipHeaders, SipRegistrationListener listener)
	{
		// True means only that the register request reached SipManager without a SipException; the
		// outcome goes to the listener.
		boolean ret = true;
		
		//Set default expiry if provided value is less than expiry
		if(registerInterval < DEFAULT_REGISTER_EXPIRY) {
			registerInterval = DEFAULT_REGISTER_EXPIRY;
		}
		
		if(mSipManager == null)
		{
			// Recreates the manager that unregisterSipUser sets to null.
			mSipManager = SipManager.getInstance(mContext);
		}
		
		// Sleeps three seconds before registering. The method is synchronized on this adapter, as
		// are playRingtone and stopRingtone, so those wait for the pause and the registration, and
		// the calling thread blocks at least that long.
		waitForSeconds(3);
        try {
            SipAccount account = null;
            if(mSipManager != null ) {
            	account = convertToSipAccount(profile, registerInterval, enableRport,
            			extraSipHeaders);
            	// The PendingIntent is what later delivers incoming calls to the receiver
            	// registered on the next line.
            	mSipManager.register(account, prepareIncomingCallPendingIntent(), 
                		listener);
            	
            	registerIncomingCallReceiver(mContext);
            	
            	// The profile is stored only once register returned without exception, so a failed
            	// registration keeps the previous profile.
            	sLocalSipUserProfile = profile;
            } else {
            	ret = false;
            }
        } catch (SipException e) {
        	LogAdapter.trace("registerSipUser SipException", e);
			ret = false;
        }
		
       return ret;
	}
	

    /**Unregister SIP User
     * @param unRegisterTimer if true then send register with expiry=0 else local distroy
     */
    public void unregisterSipUser(boolean unRegisterTimer)
    {
    	LogAdapter.debug(TAG, "unregisterSipUser() called");
        try {
             LogAdapter.debug(TAG, "unregisterSipUser: unRegister");
             if(mSipManager != null){
                 mSipManager.unRegister(unRegisterTimer);               
             }
        } catch (SipException e) {
                LogAdapter.trace("unregisterSipUser", e);
        } finally {
        	// Runs whether or not unRegister threw. Afterwards the receiver is gone and the
        	// manager and local profile are null, so the call, IM and speaker methods return null,
        	// false or 0, or do nothing, until registerSipUser runs again.
        	unregisterIncomingCallReceiver();
        	SipManager.stopSipManager();
        	mSipManager = null;
        	sLocalSipUserProfile = null;

			//clear notification
			
			MCLifecycleObserver.clearNotification();
        }
    }

    /**Initiates a SIP call
     * 
     * @param target
     * @param extraSipHeaders
     * @param listener
     * @return SipCall object which contains the Call-ID, status and to and from identities of the call.
     */
	public SipCall initiateCall(String target, boolean isVideoCall,  ArrayList<SipHeader> extraSipHeaders, SipCallListener listener)
	{
		SipCall call = null;
		try {
			// The local profile supplies domain, server and port for the target. Without a
			// registered account the method returns null.
			prepareLocalSipUserProfile();
			if(sLocalSipUserProfile == null) {
				return null;
			}
			// A target already in "<sip:" form is dialled as given, without the extra headers.
			// Anything else is built against the local server, so "bob" with server "s" on port
			// 5060 gives "<sip:bob@s>".
			if(!target.startsWith("<sip:")) {
				target = 	createSipUri(target, sLocalSipUserProfile.getUserDomain(), 
						sLocalSipUserProfile.getServer(), sLocalSipUserProfile.getPort(), extraSipHeaders);
			}
			
			 if(mSipManager != null) {
				LogAdapter.info("Making call: " + target);
				// Null also comes back when the manager is gone or makeCall throws SipException,
				// which is logged.
				call = mSipManager.makeCall(target, listener, isVideoCall);
			 }
		} catch (SipException e) {
			LogAdapter.trace("SipAdapter-initiateCall: Could not initiate Call", e);
		}
		return call;
	}
	/**Initiate IPBX Call
	 * 
	 * @param ipbxNumber
	 * @param extraSipHeaders
	 * @param listener
	 * @return : SipCall object which contains the Call-ID, status and to and from identities of the call.
	 */
	public SipCall initiateIPBXCall(String  ipbxNumber, ArrayList<SipHeader> extraSipHeaders, SipCallListener listener,
			boolean isVideoCall) {
		
		SipCall call=null;
		try {
			prepareLocalSipUserProfile();
			if(sLocalSipUserProfile == null) {
				return null;
			}		

			String sipIpbxTarget = null;
				
				// Restores "#" from its encoded form "%23" before stripping, so "12%2334" becomes
				// "12#34".
				ipbxNumber=decodePhoneNumber(ipbxNumber);
				
				// A null domain means no domain suffix. For example, "+1 (555) 12%2334" decodes to
				// "+1 (555) 12#34" and is stripped to "+155512#34". On port 5060 that becomes
				// "<sip:+155512#34@server" plus any headers and ">".
				sipIpbxTarget = createSipUri(removeSplCharFromIPBXNum(ipbxNumber),
							null, sLocalSipUserProfile.getServer(),
							sLocalSipUserProfile.getPort(),	extraSipHeaders);
			
			if(mSipManager != null) {
				LogAdapter.info("Making IPBX call: " + sipIpbxTarget);
				call = mSipManager.makeCall(sipIpbxTarget, listener, isVideoCall);				
			}
			
		} catch (SipException e) {
			LogAdapter.trace("initiateIPBXCall", e);
		}
		
		return call;
	}
	
	private String removeSplCharFromIPBXNum(String number)
	{
		if(number != null)             
         number = number.replaceAll("[^0-9\\+\\*\\#]", "");
        
		return number;
		
	}

	/**
	 * decode # if present in phone number
	 * @param ipbxNumber
	 * @return
	 */
	private String decodePhoneNumber(String ipbxNumber) {
		
		return ipbxNumber.replaceAll("%23", "#");
	}

	/**Initiates a group call
     * @param groupId
     * @param extraSipHeaders
     * @param listener
     * @return SipCall object which contains the Call-ID, status and to and from identities of the call.
     */
	public SipCall initiateGroupCall(String groupId, ArrayList<SipHeader> extraSipHeaders, SipCallListener listener)
	{
		SipCall call = null;
		try {
			prepareLocalSipUserProfile();
			if(sLocalSipUserProfile == null) {
				return null;
			}
			// The group id is built like a user target on the local server, with the domain suffix
			// when enabled.
			String groupChatTarget = 
					createSipUri(groupId, sLocalSipUserProfile.getUserDomain(), 
					sLocalSipUserProfile.getServer(), sLocalSipUserProfile.getPort(), extraSipHeaders);
			
			if(mSipManager != null) {

				LogAdapter.info("Making group call: " + groupChatTarget);
				// Group calls are always placed with the video flag false.
				call = mSipManager.makeCall(groupChatTarget, listener, false);
				
			}
			
		} catch (SipException e) {
			LogAdapter.trace("initiateGroupCall", e);
		}
		
		return call;
	}
	
	/**
     * Answer Call
     *
     */
	public void answerCall(final SipCall call)
	{
		
		// The answer runs on a new thread, so answerCall returns before the 200 is sent. The
		// ringtone stops only after answer returns, and a null call does nothing.
		Thread t = new Thread() {
			@Override
			public void run() {
				if(call != null) {
					LogAdapter.info("Inside answer call...");
					call.answer(200);
					stopRingtone();
				}				
			}
		};
		t.start();
		
		
	}
	private boolean transferCall(SipCall call, String target) throws SipException {
		boolean ret = false;
		if(mSipManager != null) {
			// referTo is the local user's own URI. The local profile must already be set, since it
			// is read here without a check.
			String referTo = 	createSipUri(sLocalSipUserProfile.getUserId(), sLocalSipUserProfile.getUserDomain(), 
						sLocalSipUserProfile.getServer(), sLocalSipUserProfile.getPort(), null);
			ret = mSipManager.transferCall(call, target, referTo);
		}
		return ret;
	}

	/**
	 * Transfer Attended refer call to UserProfile 
	 * @param call
	 * @param target
	 * @param callId
	 * @param fromTag
	 * @param toTag
	 * @return
	 * @throws SipException
	 */
	public boolean transferCallAttended(SipCall call, String target,String callId,String fromTag,String toTag) throws SipException {
		boolean ret = false;
		if(mSipManager != null) {
			String referTo = 	createSipUri(sLocalSipUserProfile.getUserId(), sLocalSipUserProfile.getUserDomain(),
					sLocalSipUserProfile.getServer(), sLocalSipUserProfile.getPort(), null);
			String replaceParamStr = prepareReplaceParam(callId, fromTag, toTag);
			// Example: target "sip:x@s", call id "abc", from tag "f1" and an empty to tag give
			// "sip:x@s?Replaces=abc;from-tag=f1;". Without a call id the target goes unchanged.
			target = (replaceParamStr!= null && !replaceParamStr.isEmpty()) ? 
					(target+"?"+replaceParamStr) : target; 
			ret = mSipManager.transferCall(call, target, referTo);
		}
		return ret;
	}
	
	private String prepareReplaceParam(String callId, String fromTag, String toTag)
	{
		String str = null;
		
		// No call id means no Replaces value at all and null, whatever the tags. Each part that is
		// present ends with ";".
		if(callId != null && !callId.isEmpty())
		{
			StringBuilder strBuilder= new StringBuilder();
			strBuilder.append("Replaces=");
			strBuilder.append(callId);
			strBuilder.append(";");
			
			if(fromTag != null && !fromTag.isEmpty())
			{
				strBuilder.append("from-tag=");
		    	strBuilder.append(fromTag);
		    	strBuilder.append(";");
			}
			
			if(toTag != null && !toTag.isEmpty())
			{
				strBuilder.append("to-tag=");
		    	strBuilder.append(toTag);
		    	strBuilder.append(";");
			}
			
			str = strBuilder.toString();
		}
		
		return str;
	}
		
	/**Transfers a call to the passed user name
	 * @param call
	 * @param userName
	 * @return boolean value indicating true/false for transfer success/failure
	 */
	public boolean transferCallToUser(SipCall call , String userName) throws SipException
	{
		boolean ret=false;
		// A local profile must exist after this step, since both URIs below read it without a
		// check.
		prepareLocalSipUserProfile();
		if(mSipManager != null) {
			// The target is the named user on the local server and domain; the second address is
			// the local user.
			String target = 	createSipUri(userName, sLocalSipUserProfile.getUserDomain(), 
					sLocalSipUserProfile.getServer(), sLocalSipUserProfile.getPort(), null);
			String referTo = 	createSipUri(sLocalSipUserProfile.getUserId(), sLocalSipUserProfile.getUserDomain(), 
					sLocalSipUserProfile.getServer(), sLocalSipUserProfile.getPort(), null);
			ret = mSipManager.transferCall(call, target, referTo);
		}
		return ret;
	}
	/**Sends IM Data to the peer
	 * @param userName
	 * @param data
	 */
	public int sendImToPeer(String userName, String data) throws SipException {

		// This runs outside the try, so a SipException from it reaches the caller, while later
		// ones are logged.
		prepareLocalSipUserProfile();
		int status = 0;
		try {
			// 0 is returned when there is no profile, no manager, or sending throws; otherwise
			// SipManager's status is returned.
			if(sLocalSipUserProfile == null) {
				return status;
			}		
			String targetUri = 
					createSipUri(userName, sLocalSipUserProfile.getUserDomain(), 
					sLocalSipUserProfile.getServer(), sLocalSipUserProfile.getPort(), null);
			
			if(mSipManager != null) {
				status = mSipManager.sendSipIm(targetUri, data);
			}
		} catch (SipException e) {
			LogAdapter.trace("SipAdapter-initiateCall: Could not initiate chat", e);
		}
		
		return status;
	}
	
	/**Indicates call on hold or not
	 * Return true if called on hold
	 * 
	 */
	public boolean isCallOnhold()
	{		
		// Reflects only calls put on hold through holdCall and not yet taken off through
		// unholdCall.
		return mSipHoldedCall!= null;
	}

	/** 
	 * Plays tone
	 */
    public synchronized void playRingtone(String callerName) {
    	if( mAudioManager == null) {
    		mAudioManager =
                        (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
    	}
    	// During a cellular call only the waiting tone sounds; ringer, vibration and audio mode
    	// stay untouched.
    	if(isNativeCallInProgress()) {
    		playCallWaitingTone();
        }
    	else {
    		// Example: app mode with ring and vibrate both on yields the combined mode, which
    		// rings and vibrates. With both off, the silent case plays nothing.
    		switch(getRingerMode()) {
	        	case AudioManager.RINGER_MODE_SILENT:
	                break;
	        	case AudioManager.RINGER_MODE_VIBRATE:
	                vibrate();
	                break;
	        	case AudioManager.RINGER_MODE_NORMAL:
	                playRinger(callerName);
	                break;
	        	case RINGER_MODE_TONE_VIBRATE:
	                playRinger(callerName);
	                vibrate();
	        		break;
    		}

    		// The audio mode switches to MODE_RINGTONE in every ringer mode, silent included;
    		// stopRingtone puts it back to MODE_NORMAL.
    		mAudioManager.setMode(AudioManager.MODE_RINGTONE);
       	}
    }
    private void playRinger(String callerName) {
		// Play ringtone on the ringer channel
    	try {
			// An existing player is reset to idle so a new data source can be set on it.
			if(mRingtonePlayer == null)
			{
				mRingtonePlayer = new MediaPlayer();
			} else {
				mRingtonePlayer.reset();
			}
		} catch (Exception e) {
			LogAdapter.trace("Could not create Ringtone mediaplayer", e);
			// Null makes the later steps skip and the next ring create a fresh player.
			mRingtonePlayer = null;
		}
		try {
			if( mRingtonePlayer != null) {
				
				// For Bluetooth the ringtone is played on the voice call stream
				if( IsBluetoothPaired()) {
					// With a Bluetooth headset connected, the ring goes to the voice call stream
					// instead of the ring stream.
					mRingtonePlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				}
				else {
					mRingtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);;
				}
	    		// prepare loads the tone synchronously. Any failure here leaves no player, so this
	    		// ring stays silent.
	    		mRingtonePlayer.setDataSource(mContext, getRingerTone(callerName));
	    		mRingtonePlayer.prepare();
			}
		} catch (Exception e) {
			LogAdapter.trace("Could not prepare Ringtone mediaplayer", e);
			mRingtonePlayer = null;
		}

    	try{
    		if( mRingtonePlayer != null) {
    			// Loops until stopRingtone stops it.
    			mRingtonePlayer.setLooping(true);
    			mRingtonePlayer.start();
    		}
    	} catch(IllegalStateException e) {
			LogAdapter.trace("Could not start Ringtone mediaplayer", e);
    		mRingtonePlayer = null;
    	} catch (Exception e) {
			LogAdapter.trace("Could not start Ringtone mediaplayer", e);
			mRingtonePlayer = null;
		}
    }

	private Uri getRingerTone(String displayName) {
		// The user's chosen tone index applies when the modify flag is set; otherwise the index
		// stored for the caller's display name replaces it.
		int toneId = MobileCare.getAppUser().getCallRingTone();
		
		if (!MCController.getInstance().getCallRingtoneModifyFlag()) {
			int toneIdForDisplayName= MCController.getInstance().getCallerToneIdForDisplayName(displayName);
			toneId = toneIdForDisplayName;
		}
		
		// A blank Notification, used only to hold the chosen sound.
		Notification notification=new Notification();

		Uri uri=selectCallerTone(notification,toneId);

		// Falls back to the system default ringtone when no tone was selected.
		if(uri==null) {

			uri=Settings.System.DEFAULT_RINGTONE_URI;

		}
		return uri;
	}
	private int getRingerMode()
	{
		// Without app sound mode, the device ringer mode is returned as is.
		int mode = mAudioManager.getRingerMode();
		if(mAppSoundMode) {
			// Both flags give the combined mode, ring alone gives NORMAL, vibration alone gives
			// VIBRATE, and neither gives SILENT.
			if(mAppModeRingtone && mAppModeVibrator) {
				mode = RINGER_MODE_TONE_VIBRATE;
			} else if (mAppModeRingtone) {
				mode = AudioManager.RINGER_MODE_NORMAL;
			} else if (mAppModeVibrator) {
				mode = AudioManager.RINGER_MODE_VIBRATE;
			} else {
				mode = AudioManager.RINGER_MODE_SILENT;
			}
		}
		return mode;
	}
	private void vibrate() {
		if(mIsVibrating) {
			return;
		}
		
		if(mVibrator == null) {
			mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		}
		// Starts at once, vibrates 2000 ms and pauses 1000 ms. Repeat index 0 loops the whole
		// pattern until stopRingtone cancels it.
		long[] pattern = {0, 2000, 1000};

		mVibrator.vibrate(pattern, 0);
		mIsVibrating = true;
	}
	private void playCallWaitingTone() {
		try {
			// A new generator each time, on the voice call stream at volume 100, the top of the
			// 0–100 range.
			ToneGenerator toneGenerator =
	                new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);

			// Requests a 3000 ms tone and releases the generator right after. Any failure is
			// printed and ignored.
			toneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_CALLWAITING, 3000);
			
			toneGenerator.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
     * Stops ringtone  
     */
    public synchronized void stopRingtone() {
    	// The player is stopped but kept, so playRinger can reset and reuse it.
    	if(mRingtonePlayer != null && mRingtonePlayer.isPlaying()) {
    		mRingtonePlayer.stop();
    	}
    	
    	if(mVibrator != null && mIsVibrating) {
			mVibrator.cancel();
			mIsVibrating = false;
		}
		if(mAudioManager != null) {
			// Only MODE_RINGTONE is reset to normal; other modes, such as one set for an active
			// call, are left as they are.
			if(mAudioManager.getMode() == AudioManager.MODE_RINGTONE) {
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
			}
		}

    }
    public boolean isHeadPhoneConnected() {
    	if(mAudioManager == null) {
    		mAudioManager =
                        (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
    	}
    	// Reports wired headsets only; Bluetooth is checked by IsBluetoothPaired.
    	return mAudioManager.isWiredHeadsetOn();
    }
    /**Mutes the call
     * @param mute --> true if be are muting the call. false otherwise
     */
    public void muteCall(SipCall call, boolean mute)
    {
    	if(call != null)
    	{
    		if(mute)
    		{
    			call.mute();
    		}
    		else
    		{
    			call.unmute();
    		}
    	}
    }
    
    /**Toggles the status of hold
     * 
     * @param call
     */
    public void toggleHold(SipCall call)
    {
    	if(call != null) 
    	{
    		// Decides from the call's current hold state, not from mSipHoldedCall.
    		if (call.isOnHold()){
    			unholdCall(call);
    		}
    		else
    		{
    			holdCall(call);
    		}
    	}    	
    }
    
    public File getHoldTone()
    {
    	// Builds the path "<files dir>/rings/holdmusic.wav"; nothing here checks for or creates
    	// the file.
    	File f = new File(mContext.getFilesDir().getAbsolutePath() + "/rings");
    	File holdWav = new File(f, "holdmusic.wav");
    	
    	return holdWav;
    }
    
    /**Holds the current call
     * @return
     */
    public boolean holdCall(SipCall call)
    {
    	boolean ret = false;
    	if(call != null) {
    		int ret_code = call.hold("");
    		// Any non-negative code counts as success. Tracking depends on the call's state
    		// afterwards, not on the code.
    		if(ret_code >= 0) {
    			ret = true;
    		}
    		if(call.isOnHold()) {
    			mSipHoldedCall = call;
    		}
    	}
    	return ret;
    }
    /**Removes the call from hold
     * @return
     */
    public boolean unholdCall(SipCall call)
    {
    	boolean ret = false;
    	if(call != null) {
    		int ret_code = call.offhold();
    		if(ret_code >= 0) {
    			ret = true;
    		}
    		// Cleared only when this exact call was the tracked one and is no longer on hold.
    		if(!call.isOnHold() && call == mSipHoldedCall) {
    			mSipHoldedCall = null;
    		}
    	}
    	return ret;
    }

    public void setSpeakerMode(boolean isSpeakerOn)
    {
    	// Ignored without a manager; failures are logged.
    	if(mSipManager == null) {
    		return;
    	}
    	try {
    		mSipManager.setSpeakerMode(isSpeakerOn);
    	} catch (SipException e) {
			LogAdapter.trace("Could not set speaker mode.", e);
		}
    }
   
    /**
     * Check whether bluetooth is paired or not.
     * @return BluetoothPaired true in case of paired else false
     */
    
    public boolean IsBluetoothPaired(){
    	
    	boolean btIsPaired=false;
    	// Returns true only when the headset profile is connected. A device that is paired but not
    	// connected, or no Bluetooth adapter, gives false.
    	BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    	if(mBtAdapter == null){
    		return false;
    	}
    	int btState = mBtAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
    	if(btState == BluetoothProfile.STATE_CONNECTED)
    		btIsPaired= true;
    	else
    		btIsPaired= false;
    	

    	return btIsPaired;
    	
    }
    
    /**
     * ROUTE call audio to device in bluetooth car audio
     * @param enable : if true it enable the bluetooth car audio 
     * else if false disable the running bluetooth car audio.
     */
    public synchronized void setBluetoothMode(boolean enable){
    	
    	AudioManager mAudManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    	// Enabling and disabling both put the audio mode into MODE_IN_COMMUNICATION; only the A2DP
    	// and SCO flags and the SCO link follow the argument.
    	mAudManager.setBluetoothA2dpOn(enable);
    	mAudManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    	mAudManager.setBluetoothScoOn(enable);
    	// A NullPointerException from starting or stopping SCO is ignored.
    	try {
    		if(enable){
    			mAudManager.startBluetoothSco();
    		}
    		else{
    			mAudManager.stopBluetoothSco();
    		}

    	} catch (NullPointerException e) {
    		
    	}
    }
    
    
    /***
     * Send DTMF code on the given session
     * @param call
     * @param dtmfCode
     */
    public void sendDtmfCode(SipCall call, int dtmfCode)
    {
    	if(call == null) {
    		return;
    	}
    	// Codes 0–9 send the digit, 10 sends "*" and 11 sends "#"; codes outside 0–11 are ignored.
    	if(dtmfCode >=0 && dtmfCode <=11) {
    		if(dtmfCode == 10) {
    			call.sendrtprtmf("*");
    		} else if(dtmfCode == 11) {
    			call.sendrtprtmf("#");
    		}else {
    			call.sendrtprtmf(""+dtmfCode);
    		}

    	}
    }
    
    private String generateConfId() {
    	// The conference id is MCUtil.getRandomNumber(9999) as a decimal string; nothing checks it
    	// against ids already in use.
    	return ""+MCUtil.getRandomNumber(9999);
    }
    public SipCall initiateVideoConference(SipCallListener listener) {
    	String confId = generateConfId();
    	ArrayList<SipHeader> extraSipHeaders = new ArrayList<SipHeader>();
    	// The host header carries the new id; attachCallToConference sends CONF_HEADER with an id
    	// instead.
    	extraSipHeaders.add(new SipHeader(HOST_CONF_HEADER, confId));
    	// Example on port 5060: id 1234 targets
    	// "<sip:conference@server?X-Host-Conference-Id=1234>" as a video call, without the domain
    	// suffix.
    	SipCall hostCall = initiateCall(CONFERENCE_TARGET, true, extraSipHeaders, listener);
    	if(hostCall != null) {
    		// Conference state is stored only when a call was created, so a null result leaves
    		// none.
    		hostCall.mConfId = confId;
			hostCall.mConfHost = true;
    	}
    	return hostCall;
    }
    public void attachCallToConference(SipCall attachCall, String confId) throws SipException {
		
		ArrayList<SipHeader> extraSipHeaders = new ArrayList<SipHeader>(); 
		extraSipHeaders.add(new SipHeader(CONF_HEADER, confId));
		// The existing call is transferred to a conference URI such as
		// "<sip:conference@server?X-Conference-Id=1234>". The local profile must be set, since it
		// is read without a check.
		String confTarget = 	createSipUri(CONFERENCE_TARGET, null, 
				sLocalSipUserProfile.getServer(), sLocalSipUserProfile.getPort(), 
				extraSipHeaders);

		transferCall(attachCall, confTarget);
    }
    /**Gets the call logs threads before and after the times passed as parameters to 
     * the function
     * 
     * @param url
     * @param accountId
     * @param userId
     * @param sessionId
     * @param deliveryType
     * @param before
     * @param after
     * @return
     * @throws NetworkException
     * @throws IOException
     * @throws SipCallLogsException 
     */
    public static ArrayList<SipCallLogs> getCallLogsThread(String url, String accountId, String userId, String sessionId, 
    		int deliveryType, long before, long after) throws NetworkException, IOException, SipCallLogsException
    {
    	ArrayList<SipCallLogs> logs = null;
    	// The request is built and logged before any network work, then sent with a fresh
    	// NetworkAdapter.
    	JSONObject callLogsJsonRequest = getCallLogsThreadJSONRequest(accountId, userId, sessionId, before, after, deliveryType, null);
    	LogAdapter.debug(TAG, "Call logs Request: " + callLogsJsonRequest);
    	
        JSONObject resp = null;
		NetworkAdapter networkAdapter;
		// Each request creates its own adapter with the connection timeout and passes the request
		// timeout to the call.
		networkAdapter = new NetworkAdapter(CONNECTION_TIMEOUT);
		resp = networkAdapter.executeJSONRequest(url,
				callLogsJsonRequest, REQUEST_TIMEOUT);
		
        // No response gives null. Otherwise the parser returns the list, returns null for another
        // message type or malformed JSON, or throws SipCallLogsException with the server's reason.
        if(resp != null) {
        	LogAdapter.debug(TAG, "Call logs Response received");
        	logs = processCallLogsThreadJSONResponse(resp);
        }
        
        return logs;
    }
    public static ArrayList<SipCallLogs> getCallLogsRecords(String url, String accountId, String userId, String sessionId, 
    		int deliveryType, long before, long after) throws NetworkException, IOException, SipCallLogsException
    {
    	ArrayList<SipCallLogs> logs = null;
    	// The reply is parsed as a get-call-logs-response, and the request asks for rows 1 to 20.
    	JSONObject callRecordsJsonRequest = getCallRecordsJSONRequest(accountId, userId, sessionId, before, after, deliveryType, null);
    	LogAdapter.debug(TAG, "Call logs Request: " + callRecordsJsonRequest);
    	
        JSONObject resp = null;
		NetworkAdapter networkAdapter;
		networkAdapter = new NetworkAdapter(CONNECTION_TIMEOUT);
		resp = networkAdapter.executeJSONRequest(url,
				callRecordsJsonRequest, REQUEST_TIMEOUT);
		
        if(resp != null) {
        	LogAdapter.debug(TAG, "Call logs Response received ");
        	logs = processCallLogsThreadDetailJSONResponse(resp);
        }
        
        return logs;
    }
    public static ArrayList<SipCallLogs> getCallLogsThreadByRange(String url, String accountId, String userId, String sessionId, 
    		int deliveryType, long firstIndex, long count) throws NetworkException, IOException, SipCallLogsException
    {
    	ArrayList<SipCallLogs> logs = null;
    	// Paging by index: the dates go as empty strings, and firstIndex and count are sent as
    	// given.
    	JSONObject callLogsJsonRequest = getCallLogsThreadJSONRequestByRange(accountId, userId, sessionId, firstIndex, count, deliveryType, null);
    	LogAdapter.debug(TAG, "Call logs Request: " + callLogsJsonRequest);
    	
        JSONObject resp = null;
		NetworkAdapter networkAdapter;
		networkAdapter = new NetworkAdapter(CONNECTION_TIMEOUT);
		resp = networkAdapter.executeJSONRequest(url,
				callLogsJsonRequest, REQUEST_TIMEOUT);
		
        if(resp != null) {
        	LogAdapter.debug(TAG, "Call logs Response received ");
        	logs = processCallLogsThreadJSONResponse(resp);
        }
        
        return logs;
    }
    /**Gets the call logs thread detail with a contact before and after the times passed as parameters to 
     * the function
     * 
     * @param url
     * @param accountId
     * @param userId
     * @param sessionId
     * @param deliveryType
     * @param before
     * @param after
     * @param contactedUserId
     * @return
     * @throws NetworkException
     * @throws IOException
     * @throws SipCallLogsException 
     */
    public static ArrayList<SipCallLogs> getCallLogsThreadDetail(String url, String accountId, String userId, String sessionId, 
    		int deliveryType, long before, long after, String contactedUserId) throws NetworkException, IOException, SipCallLogsException{
    	ArrayList<SipCallLogs> logs = null;
    	// The reply goes to the detail parser, which returns a list only for message type
    	// get-call-logs-response.
    	JSONObject callLogsJsonRequest = getCallLogsThreadDetailJSONRequest(accountId, userId, sessionId, before, after, contactedUserId, deliveryType, null);
    	LogAdapter.debug(TAG, "Call logs detail Request: " + callLogsJsonRequest);
    	
        JSONObject resp = null;
		NetworkAdapter networkAdapter;
		networkAdapter = new NetworkAdapter(CONNECTION_TIMEOUT);
		resp = networkAdapter.executeJSONRequest(url,
		callLogsJsonRequest, REQUEST_TIMEOUT);
		
        if(resp != null) {
        	LogAdapter.debug(TAG, "Call logs detail Response received");
        	logs = processCallLogsThreadDetailJSONResponse(resp);
        }
        
        return logs;
    }
    public static ArrayList<SipCallLogs> getCallLogsThreadDetailByRange(String url, String accountId, String userId, String sessionId, 
    		int deliveryType, long firstIndex, long count, String contactedUserId) throws NetworkException, IOException, SipCallLogsException{
    	ArrayList<SipCallLogs> logs = null;
    	// Paging variant of the detail request, sending firstIndex and count with empty date
    	// strings.
    	JSONObject callLogsJsonRequest = getCallLogsThreadDetailByRangeJSONRequest(accountId, userId, sessionId, firstIndex, count, contactedUserId, deliveryType, null);
    	LogAdapter.debug(TAG, "Call logs detail Request: " + callLogsJsonRequest);
    	
        JSONObject resp = null;
		NetworkAdapter networkAdapter;
		networkAdapter = new NetworkAdapter(CONNECTION_TIMEOUT);
		resp = networkAdapter.executeJSONRequest(url,
		callLogsJsonRequest, REQUEST_TIMEOUT);
		
        if(resp != null) {
        	LogAdapter.debug(TAG, "Call logs detail Response received");
        	logs = processCallLogsThreadDetailJSONResponse(resp);
        }
        
        return logs;
    }
    
    public static ArrayList<SipCallLogs> getCallLogs(String url, String accountId, String userId, String sessionId, 
    		int deliveryType, long before, long after, String contactedUserId) throws NetworkException, IOException, SipCallLogsException{
    	ArrayList<SipCallLogs> logs = null;
    	// Builds the same request as getCallLogsThreadDetail and parses it the same way.
    	JSONObject callLogsJsonRequest = getCallLogsThreadDetailJSONRequest(accountId, userId, sessionId, before, after, contactedUserId, deliveryType, null);
    	LogAdapter.debug(TAG, "Call logs : " + callLogsJsonRequest);

        JSONObject resp = null;
		NetworkAdapter networkAdapter;
		networkAdapter = new NetworkAdapter(CONNECTION_TIMEOUT);
		resp = networkAdapter.executeJSONRequest(url,
		callLogsJsonRequest, REQUEST_TIMEOUT);
		
        if(resp != null) {
        	LogAdapter.debug(TAG, "Call logsResponse received ");
        	logs = processCallLogsThreadDetailJSONResponse(resp);
        }
        
        return logs;
    }
    private static JSONObject getFullJSONRequest(String messageType, String accountId, String userId, String sessionId, JSONObject body)
			throws JSONException
	{
    	JSONObject msg = new JSONObject();
		// Common envelope for every request here: type, version 1.0, priority P1, sender, session
		// and account, with the body nested under message-body.
		msg.put("message-type", messageType);
		msg.put("message-ver", "1.0");
		msg.put("message-priority", "P1");
		msg.put("message-from", userId);
		msg.put("session-id", sessionId);

		// message-id, expiry and timestamp each read the current time in milliseconds separately,
		// so they may differ by a millisecond.
		msg.put("message-id", System.currentTimeMillis() + "");
		msg.put("message-expiry-date", System.currentTimeMillis() + "");
		msg.put("message-timestamp", System.currentTimeMillis() + "");
		msg.put("account-no", accountId);

		msg.put("message-body", body);
		return msg;
	}
    /**Builds the get call logs thread JSON object
     * 
     * @param accountId
     * @param userId
     * @param sessionId
     * @param before Get all logs before this time if > 0
     * @param after Get all logs after this time if > 0
     * @param deliveryType
     * @param extraBodyParams
     * @return
     */
    private static JSONObject getCallLogsThreadJSONRequest(String accountId, String userId, String sessionId, 
    		long before, long after, int deliveryType, String[] extraBodyParams) {
    	JSONObject body = new JSONObject();
    	JSONObject msg = null;
    	try
		{
    		body.put("username", userId);
			// Bounds are sent only when positive; 0 or less sends JSON null. For example, before 0
			// and after 1700 give beforeThisDate null and afterThisDate 1700.
			if(before > 0) body.put("beforeThisDate", before);
			else body.put("beforeThisDate", JSONObject.NULL);
			if(after > 0) body.put("afterThisDate", after);
			else body.put("afterThisDate", JSONObject.NULL);

			msg = getFullJSONRequest("get-call-logs-thread", accountId, userId,
					sessionId, body);
		} catch (JSONException e)
		{
			LogAdapter.trace("getCallLogsJSONRequest", e);
		}
		
		return msg;
    }
    private static JSONObject getCallRecordsJSONRequest(String accountId, String userId, String sessionId, 
    		long before, long after, int deliveryType, String[] extraBodyParams) {
    	JSONObject body = new JSONObject();
    	JSONObject msg = null;
    	try
		{
    		body.put("username", userId);
			if(before > 0) body.put("beforeThisDate", before);
			else body.put("beforeThisDate", JSONObject.NULL);
			if(after > 0) body.put("afterThisDate", after);
			else body.put("afterThisDate", JSONObject.NULL);
			// Asks for rows 1 to 20, with delivery type 4 and no call-id filter.
			body.put("call-ids", JSONObject.NULL);
			body.put("rangeStart", 1);
			body.put("rangeEnd", 20);
			body.put("deliveryType", 4);

			msg = getFullJSONRequest("get-call-logs", accountId, userId,
					sessionId, body);
		} catch (JSONException e)
		{
			LogAdapter.trace("getCallLogsJSONRequest", e);
		}
		
		return msg;
    }
    private static JSONObject getCallLogsThreadJSONRequestByRange(String accountId, String userId, String sessionId, 
    		long firstIndex, long count, int deliveryType, String[] extraBodyParams) {
    	JSONObject body = new JSONObject();
    	JSONObject msg = null;
    	try
		{
    		body.put("username", userId);
    		// The range requests mark unused date bounds with empty strings, not JSON null.
    		body.put("beforeThisDate", "");
    		body.put("afterThisDate", "");

			body.put("firstIndex", firstIndex);
			body.put("count", count);

			msg = getFullJSONRequest("get-call-logs-thread", accountId, userId,
					sessionId, body);
		} catch (JSONException e)
		{
			LogAdapter.trace("getCallLogsJSONRequest", e);
		}
		
		return msg;
    }
    private JSONObject getCallLogs(String accountId, String userId, String sessionId, 
    		long firstIndex, long count, int deliveryType, String[] extraBodyParams) {
    	JSONObject body = new JSONObject();
    	JSONObject msg = null;
    	try
		{
    		body.put("username", userId);
    		body.put("beforeThisDate", "");
    		body.put("afterThisDate", "");

			body.put("firstIndex", firstIndex);
			body.put("count", count);

			msg = getFullJSONRequest("get-call-logs-thread", accountId, userId,
					sessionId, body);
		} catch (JSONException e)
		{
			LogAdapter.trace("getCallLogsJSONRequest", e);
		}
		
		return msg;
    }
    
    /**Builds the get call logs thread detail JSON object
     * 
     * @param accountId
     * @param userId
     * @param sessionId
     * @param before
     * @param after
     * @param contactedUserId contact's user ID
     * @param deliveryType
     * @param extraBodyParams
     * @return
     */
    private static JSONObject getCallLogsThreadDetailJSONRequest(String accountId, String userId, String sessionId, 
    		long before, long after, String contactedUserId, int deliveryType, String[] extraBodyParams) {
    	JSONObject body = new JSONObject();
    	JSONObject msg = null;
    	try
		{
    		body.put("username", userId);
    		body.put("contacted-username", contactedUserId);
			if(before > 0) body.put("beforeThisDate", before);
			else body.put("beforeThisDate", JSONObject.NULL);
			if(after > 0) body.put("afterThisDate", after);
			else body.put("afterThisDate", JSONObject.NULL);
			// Sends rangeStart 0 and rangeEnd 20 for the one contact.
			body.put("rangeStart", 0);
			body.put("rangeEnd", 20);
			
			msg = getFullJSONRequest("get-call-logs-thread-detail", accountId, userId,
					sessionId, body);
		} catch (JSONException e)
		{
			LogAdapter.trace("getCallLogsJSONRequest", e);
			msg = null;
		}
		
		return msg;
    }
    private static JSONObject getCallLogsThreadDetailByRangeJSONRequest(String accountId, String userId, String sessionId, 
    		long firstIndex, long count, String contactedUserId, int deliveryType, String[] extraBodyParams) {
    	JSONObject body = new JSONObject();
    	JSONObject msg = null;
    	try
		{
    		body.put("username", userId);
    		body.put("contacted-username", contactedUserId);
    		body.put("beforeThisDate", "");
    		body.put("afterThisDate", "");
			body.put("firstIndex", firstIndex);
			body.put("count", count);
			
			msg = getFullJSONRequest("get-call-logs-thread-detail", accountId, userId,
					sessionId, body);
		} catch (JSONException e)
		{
			LogAdapter.trace("getCallLogsJSONRequest", e);
			msg = null;
		}
		
		return msg;
    }
    
    /**Processes the get call logs JSON response
     * 
     * @param resp
     * @return
     */
    private static ArrayList<SipCallLogs> processCallLogsThreadJSONResponse(JSONObject resp) throws SipCallLogsException {
    	ArrayList<SipCallLogs> logs = null;
    	String messageType;
		try
		{
			messageType = resp.getString("message-type");
			// Another message type returns null without throwing. JSON lacking message-type or
			// message-body raises JSONException, which is logged, and null is returned.
			if (messageType != null && messageType.equals("get-call-logs-thread-response")) {
				String status = resp.getJSONObject("message-body").optString("status");
				
				// A missing status reads as "" and counts as failure; the thrown exception carries
				// status-reason, which may also be "".
				if (status.equals("success")) {
					logs = getCallLogsThreadsFromJSONResponse(resp);
				} else {
					String reason = resp.getJSONObject("message-body").optString("status-reason");
					throw new SipCallLogsException(reason);
				}
			}
		} catch (JSONException e)
		{
			LogAdapter.trace("processCallLogsJSONResponse", e);
		}
		return logs;
    }
    /**Processes the call logs thread detail JSON response
     * 
     * @param resp
     * @return
     */
    private static ArrayList<SipCallLogs> processCallLogsThreadDetailJSONResponse(JSONObject resp) throws SipCallLogsException {
    	ArrayList<SipCallLogs> logs = null;
    	String messageType;
		try
		{
			messageType = resp.getString("message-type");
			// Same rules as the thread parser, except the accepted message type is
			// get-call-logs-response.
			if(messageType != null && messageType.equals("get-call-logs-response")) {
				String status = resp.getJSONObject("message-body").optString("status");
				
				if (status.equals("success")) {
					logs = getCallLogsThreadsFromJSONResponse(resp);
				} else {
					String reason = resp.getJSONObject("message-body").optString("status-reason");
					throw new SipCallLogsException(reason);
				}
			}
		} catch (JSONException e)
		{
			LogAdapter.trace("processCallLogsJSONResponse", e);
		}
		
		return logs;
    }
    /**Extract JSON Message object form the JSON response for log thread
     * 
     * @param resp
     * @return an ArrayList of {@link SipCallLogs}
     * @throws JSONException
     */
    private static ArrayList<SipCallLogs> getCallLogsThreadsFromJSONResponse(
			JSONObject resp) throws JSONException
	{
		ArrayList<SipCallLogs> logs = new ArrayList<SipCallLogs>();
		// The list keeps server order, and an empty array gives an empty list. A missing call
		// array throws JSONException, which the caller logs and turns into null.
		JSONArray msgs = resp.getJSONObject("message-body").getJSONArray("call");
		for (int i = 0; i < msgs.length(); i++) {
			JSONObject msgsObject =  msgs.getJSONObject(i);
			SipCallLogs msg;
			// optString, optInt and optLong fill absent fields with "" or 0 instead of failing.
			msg = new SipCallLogs(msgsObject.optString("username"), msgsObject.optString("caller-no"),
					msgsObject.optString("display-name"), msgsObject.optString("title") , msgsObject.optString("first-name"),  msgsObject.optString("last-name"),
					msgsObject.optString("practice") , msgsObject.optString("department") , msgsObject.optString("location") , msgsObject.optString("role"),
					msgsObject.optString("call-id"), msgsObject.optInt("call-type"),msgsObject.optLong("call-time"), 
					msgsObject.optLong("call-duration"), msgsObject.optInt("seen-status"), msgsObject.optString("hospital-name") ,msgsObject.optString("phone-number"),
					msgsObject.optLong("last-active-time"));
			logs.add(msg);
		}
		return logs;
	}

	/**
     * Acknowledge missed calls as read
     * 
     * @param url
     * @param accountId
     * @param messageId
     * @param sessionId
     * @param callIds
     * @return
     * @throws IOException
     * @throws NetworkException
     */
    public boolean acknowledgeMissedCallRead(String url, String accountId, 
			String messageId, String sessionId, String[] callIds) throws NetworkException, IOException {
    	boolean ret = false;
    	// messageId goes into the envelope's message-from field, where the other requests put the
    	// user id.
    	JSONObject msg = getMissedCallAckJSONRequest(accountId, messageId, sessionId, callIds);
    	LogAdapter.debug(TAG, "Missed Call Ack Request: " + msg.toString());
        JSONObject resp = null;
		NetworkAdapter networkAdapter;
		networkAdapter = new NetworkAdapter(CONNECTION_TIMEOUT);
		resp = networkAdapter.executeJSONRequest(url,
				msg, REQUEST_TIMEOUT);
		

        // Success means only that a non-empty JSON object came back; its contents are logged but
        // not checked.
        if(resp != null && resp.length() > 0) {
        	LogAdapter.debug(TAG, "Missed Call Ack Response: " + resp.toString());
        	ret = true;
        }
    	return ret;
	}
    /**Ack missed call request
     * 
     * @param accountId
     * @param userId
     * @param sessionId
     * @param callIds
     * @return
     */
    private JSONObject getMissedCallAckJSONRequest(String accountId, String userId, String sessionId, String[] callIds)
	{
		JSONObject body = new JSONObject();
		JSONObject msg = null;

		try
		{
			JSONObject ackData = new JSONObject();
			// The body takes the form
			// {"acknowledge_Data":{"call_ids":[...]},"acknowledge_type":"missed_call_acknowledge"}.
			ackData.put("call_ids", new JSONArray(Arrays.asList(callIds)));
			body.put("acknowledge_Data", ackData);
			body.put("acknowledge_type", "missed_call_acknowledge");
			msg = getFullJSONRequest("acknowledge-message",
					accountId, userId, sessionId, body);
		} catch (JSONException e)
		{
			LogAdapter.trace("getPagerReadAckJSONRequest", e);
		}

		return msg;
	}
    /**Gets bandwidth details of upload and download bandwidth and packetloss.
     * All combined together in  a single array as [0]-up-bandwidth,
     * [1] down-bandwidth, [2] down-packetloss 
     * @return
     */
    protected float[] getVideoBandwidthDetails(int callId) {
    	// All three entries stay 0 when the service has no task.
    	float[] bandwidth = new float[3];
    	ISipService amsipService = AmsipService.getService();
    	AmsipTask amsipTask = amsipService.getAmsipTask();
    	if(amsipTask == null)
    	{
    		LogAdapter.error(TAG, "Video On/Off based on bandwidth will not work");
    	}
    	else {
    		bandwidth[0] = amsipTask.amsessiongetvideouploadbandwidth(callId);
			bandwidth[1] = amsipTask.amsessiongetvideodownloadbandwidth(callId);
			bandwidth[2] = amsipTask.amsessiongetInstantvideopacketloss(callId);
    	}
		return bandwidth;
    }
    protected void setVideoDisplay(Object object) {
    	
    	ISipService amsipService = AmsipService.getService();
    	if(amsipService == null ) {
    		return;
    	}
    	AmsipTask amsipTask = amsipService.getAmsipTask();
    	if(amsipTask == null)
    	{
    		return;
    	}
    	// Hands the display object to the task; without a service or task the call does nothing.
    	amsipTask.setvideodisplay(object);
    	
    	return;
    }
    /***
     * Returns the ringtone uri for the given tone index, the first tone by default
     */
   private Uri selectCallerTone(Notification notification, int index){
    	
      	switch(index){
    		case 0:
    			notification.sound = Uri.parse("android.resource://"
    	                +MobileCare.app.getResources().getResourcePackageName(
    	                		R.raw.after_hours)+"/2131820545");
    			break;
    		case 1:
    			notification.sound = Uri.parse("android.resource://"
 	                +MobileCare.app.getResources().getResourcePackageName(
 	                		R.raw.after_hours)+"/2131820593");
    			break;
    		case 2:
    			notification.sound = Uri.parse("android.resource://"
 	                +MobileCare.app.getResources().getResourcePackageName(
 	                		R.raw.after_hours)+"/2131820594");
    			break;
    		case 3:
    			notification.sound = Uri.parse("android.resource://"
 	                +MobileCare.app.getResources().getResourcePackageName(
 	                		R.raw.after_hours)+"/2131820597");
    			break;
    		case 4:
    			notification.sound = Uri.parse("android.resource://"
 	                +MobileCare.app.getResources().getResourcePackageName(
 	                		R.raw.after_hours)+"/2131820598");
    			break;
    		case 5:
    			notification.sound = Uri.parse("android.resource://"
 	                +MobileCare.app.getResources().getResourcePackageName(
 	                		R.raw.after_hours)+"/2131820601");
    			break;
    		case 6:
    			notification.sound = Uri.parse("android.resource://"
 	                +MobileCare.app.getResources().getResourcePackageName(
 	                		R.raw.after_hours)+"/2131820606");
    			break;
    		case 7:
    			notification.sound = Uri.parse("android.resource://"
 	                +MobileCare.app.getResources().getResourcePackageName(
 	                		R.raw.after_hours)+"/2131820610");
    			break;
    		case 8:
    			notification.sound = Uri.parse("android.resource://"
 	                +MobileCare.app.getResources().getResourcePackageName(
 	                		R.raw.after_hours)+"/2131820611");
    			break;
    		case 9:
    			notification.sound = Uri.parse("android.resource://"
 	                +MobileCare.app.getResources().getResourcePackageName(
 	                		R.raw.after_hours)+"/2131820612");
    			break;
    		case 10:
    			notification.sound = Uri.parse("android.resource://"
 	                +MobileCare.app.getResources().getResourcePackageName(
 	                		R.raw.after_hours)+"/2131820595");
    			break;
    		case 11:
    			notification.sound = Uri.parse("android.resource://"
 	                +MobileCare.app.getResources().getResourcePackageName(
 	                		R.raw.after_hours)+"/2131820605");
    			break;
    		case 12:
    			notification.sound = Uri.parse("android.resource://"
 	                +MobileCare.app.getResources().getResourcePackageName(
 	                		R.raw.after_hours)+"/2131820615");
    			break;
    		default:
    			notification.sound = Uri.parse("android.resource://"
 	                +MobileCare.app.getResources().getResourcePackageName(
 	                		R.raw.after_hours)+"/2131820545");
    			break;
    	}
      	// The Uri is also left on the passed Notification.
      	return notification.sound;
    }
public void imFailedResponse(int errorCode) {
	// Forwards the code to the registered IM listener; with none registered it is dropped.
	IMResponseListener listener = MCController.getInstance().getIMErrorListener();
	if (listener != null) listener.refreshIMListViewForError(errorCode);
}
public void imSuccessResponse(int successCode) {
	IMResponseListener listener = MCController.getInstance().getIMErrorListener();
	if (listener != null) listener.refreshIMListViewForSuccess(successCode);
}
public void receiveIMData(String sourceUrl, String data) {
	// The sender as stored: the user of the SIP address with the domain, the key of its chat.
	MCController controller = MCController.getInstance();
	String userId = controller.appendDomainToUser(controller.getUserFromMultipleDomainUser(
			AudioCallScreenFragment.getUserIdFromSipUri(sourceUrl)));
	// A sender's first message creates its session, with the recipient looked up by the stored id.
	ChatSession session = controller.getChatHashMap().get(userId);
	if (session == null) {
		session = new ChatSession();
		session.setRecipient(controller.getRemoteUser(userId));
		controller.getChatHashMap().put(userId, session);
	}
	ChatMessage message = new ChatMessage();
	message.setMessage(data);
	message.setDirection(ChatMessage.MessageStatus.RECEIVED_MESSAGE);
	message.setTimestamp(System.currentTimeMillis());
	session.getIMMessages().add(message);
	// With that user's chat screen open, the list is refreshed and no unread count, home refresh
	// or badge update happens.
	if (MCChatScreen.instance != null && userId.equals(MCChatScreen.instance.mRemoteUserId)) {
		MCChatScreen.instance.updateChatList(userId);
		return;
	}
	MCNotificationDetails unread = controller.getRecievedUnreadMsgsMap().get(userId);
	if (unread == null) {
		unread = new MCNotificationDetails();
		unread.setSenderId(userId);
		unread.setSenderTitle(session.getRecipient().getTitle());
		unread.setSenderFirstName(session.getRecipient().getFirstName());
		unread.setSenderLastName(session.getRecipient().getLastName());
		unread.setNotificationType(MCConstants.NOTIFICATION_CHAT);
		controller.getRecievedUnreadMsgsMap().put(userId, unread);
	}
	// Example: two messages while the chat is closed leave an unseen count of 2, with the second
	// message's text and time.
	unread.setUnseenCount(unread.getUnseenCount() + 1);
	unread.setMessageText(data);
	unread.setNotificationTime(message.getTimestamp());
	if (MCChatHomeScreen.instance != null) {
		MCChatHomeScreen.instance.populateChatSessions();
	}
	// The badge is refreshed after every message not shown in an open chat.
	controller.updateNotificationBadge();
}
}
