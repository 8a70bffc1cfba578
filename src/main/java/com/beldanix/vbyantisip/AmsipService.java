/*
 * Runs the SIP stack behind the app's calling features and turns the stack's native events into
 * call and registration callbacks. onCreate initializes the native task, detects earpiece support
 * and registers broadcast receivers. On a connected network, or when register() is called,
 * startAmsipLayer configures codecs, media and transport, starts the network and registration, and
 * starts the task with messageHandler as its event sink. messageHandler sends each event to the
 * registration, call or instant-message handler, which update the shared mSipCalls list and notify
 * ISipServiceListener and SipCallListener objects. A nonzero registration_id marks a running
 * stack. StopAmsipLayer ends calls, cancels the refresh alarm and resets the stack.
 */
package com.beldanix.vbyantisip;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MCLifecycleObserver;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.view.fragments.FeedbackFragment;
import com.fenranex.aconyx.mcf.crypto.CryptoAdapter;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.pinsecurity.PINSecurityAdapter;
import com.fenranex.aconyx.mcf.sip.SIPAdapter;
import com.fenranex.aconyx.mcf.sip.SipCall;
import com.fenranex.aconyx.mcf.sip.SipCallListener;
import com.fenranex.aconyx.mcf.sip.SipRegistrationException;
import com.fenranex.aconyx.mcf.sip.SipRegistrationListener;
import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.AmsipWakeLock;
import com.beldanix.amsip.AudioCompatibility;
import com.beldanix.amsip.AudioInput;
import com.beldanix.amsip.AudioOutput;
import com.beldanix.amsip.H264MediaCodecDecoder;
import com.beldanix.amsip.H264MediaCodecEncoder;
import com.beldanix.amsip.SipAccount;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Bound service that also serves as a process-wide singleton. The instance is published through
 * getService() only after the native task initializes in onCreate, and it is cleared in onDestroy.
 */
public class AmsipService extends Service implements ISipService {
	
	private static final String VERSION = "1.2";
	
	private String mTag = "AmsipService";
	/**
	 * Assigned near the end of onCreate, after aminit succeeds. It stays null when aminit fails,
	 * because onCreate returns before that assignment, so callers of getService() must handle
	 * null.
	 */
	private static AmsipService mAmsipService;
	private static final int INCOMING_CALL_RESULT_CODE = 101;
	private static final int AMSIP_DEBUG_LEVEL = 6;
	private SipServiceBinder mBinder; 
	private AmsipTask mAmsipTask;
	/**
	 * Always true, so the evt<=0 early returns in the handlers never fire, and every dispatched
	 * event is passed to ameventrelease even when evt is 0.
	 */
	private static final boolean isART = true;
	/**
	 * Static, so it outlives a single service instance; register() sets it and onDestroy does not
	 * clear it. It receives registering, done and failed callbacks for the initial registration
	 * and for network loss.
	 */
	private static SipRegistrationListener sSipRegListener = null;
	/**
	 * Set by register() or created lazily on the first incoming call. Each incoming or rejected
	 * call is reported to the app by sending this intent with extras.
	 */
	private static PendingIntent sIncomingCallPendingIntent = null;
	/**
	 * Never reassigned in this class, so it stays true. With it true, a new incoming call is
	 * rejected only when two or more calls with state at most 2 already exist; with it false, one
	 * call would be enough.
	 */
	private static boolean callWaitingEnable = true;
	/**
	 * Bounds applied by setMaxCallCount. The limit is checked only for outgoing calls; incoming
	 * calls use the callWaitingEnable rule.
	 */
	private static final int DEFAULT_MAX_CALL_COUNT = 1;
	private static final int ALLOWED_MAX_CALL_COUNT = 5;
	
	private AudioManager mAManager;
	private Vibrator mVibrator;
	private ToneGenerator mRingbackTone;
	private SipAccount mAccount;
	private List<SipCall> mSipCalls;
	private SharedPreferences mConfiguration;
	private static final String KEY_DOMAIN = "key_domain";
	private static final String KEY_USER_DOMAIN = "key_user_domain";
	private static final String KEY_USER_NAME = "key_username";
	private static final String KEY_PASSWORD = "key_password";
	private static final String KEY_IDENTITY = "key_identity";
	private static final String KEY_OUTBOUND_PROXY = "key_outboundproxy";
	private static final String KEY_PROTOCOL = "key_protocol";
	private static final String KEY_PORT = "key_port";
	private static final String KEY_INTERVAL = "key_interval";
	private static final String KEY_ECHO_CANCELATION = "key_echocancellation";
	private static final String KEY_MULTI_DOMAIN = "key_multi_domain";
	private static final String KEY_RPORT_ENABLE = "key_rport_enable";
	private static final String KEY_DISPLAY_NAME = "key_display_name";
	private static final int CALL_RINGING_CODE = 180;
	private static final int CALL_BEING_FORWARD_CODE = 181;
	private static final int CALL_WAITING_CODE = 182;
	private static final int CALL_PROGRESS_CODE = 183;
	private static final int INVITE_SESSION_EXPIRES = 60;
	private static final String INCOMING_CALL_INTENT_ACTION = "fenranex.mcf.SipAdapter.INCOMING_CALL";
	/**
	 * Starts at the allowed maximum of 5, not the default of 1, so up to five unfinished calls may
	 * coexist until setMaxCallCount lowers it.
	 */
	private int mMaxConcurentCall = ALLOWED_MAX_CALL_COUNT;
	private PowerManager.WakeLock mScreenWakeLock = null;
	private KeyguardManager mKeyguardManager = null;
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	private WifiManager.WifiLock mWifiLock;
	private WifiManager mWifiManager;
	/**
	 * Stack run state: 0 means stopped and makes StopAmsipLayer return at once; a positive value
	 * is the native registration handle; a value of 0 or below from amregisterstart marks a failed
	 * registration, and startAmsipLayer may run again in that case.
	 */
	private int registration_id;
	/**
	 * True from the moment an incoming call is offered until any later call event for a known call
	 * or StopAmsipLayer clears it. While true, initiateOutgoingCall refuses with -998.
	 */
	private volatile boolean sIncomingCall = false;
	/**
	 * Passed to each amregisterrefresh. StopAmsipLayer resets it to 1. A successful registration
	 * raises it to 4 when the server grants a shorter expiry than configured and rport is enabled.
	 */
	private int registerRefreshCount = 1;
	private static final String REGISTER_REFRESH_INTENT = "com.fenranex.aconyx.mc.REGISTER_REFRESH";
	private SipRegistrationListener refreshRegisterListner;
	/**
	 * Keeps a second refresh alarm from being armed on each registration success. Only
	 * stopRegisterRefreshTimer clears it, and the refresh receiver re-arms the alarm on every
	 * delivery.
	 */
	private boolean registerRefreshRunning = false;
	/**
	 * Cleared after the first connectivity broadcast is handled, so the first CONNECTED network
	 * starts the stack without stopping it first.
	 */
	private boolean isFirstNetworkReceiver = true;
	/**
	 * Sent with every network broadcast; set to false only when a broadcast repeats the previous
	 * network description.
	 */
	private boolean isNetworkChanged = true;
	public boolean isSipLayerStarted = false;
	public long stackStartTime= 0;

	private  RegisterRefreshBroadcastReceiver registerRefreshReceiver = null;

	private EndAllCallsReceiver endAllCallsReceiver = null;

	public static final String END_ALL_CALLS_INTENT = "END_ALL_CALLS_INTENT";

	// for rate
	private static final int UPLOAD_RATE_WIFI = 384;
	private static final int DOWNLOAD_RATE_WIFI = 384;
	private static final int UPLOAD_RATE_3G = 128;
	private static final int DOWNLOAD_RATE_3G = 128;

	/**
	 * Makes setAudioInCallMode and setAudioNormalMode no-ops when repeated, so each mode switch
	 * and focus request happens once per transition.
	 */
	private boolean mInCallAudioMode = false;
	private boolean mSoloEnabled = false;
	/**
	 * Built once on the first switch to in-call mode and reused, so abandonAudioFocus releases the
	 * same listener that requested focus.
	 */
	private AudioManager.OnAudioFocusChangeListener afChangeListener = null;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the service, so every
	 * stack event is handled there. Events are routed by the first nonzero id, in this order:
	 * registration (rid), call (cid), incoming subscription (nid), outgoing subscription (sid),
	 * message transaction (tid). Each branch releases the native event once, after its handler
	 * returns, so the handlers must not keep evt.
	 */
	private Handler messageHandler = new Handler(){
    	
		public void handleMessage(Message msg){
			
			long evt;
			
			// Drops events that arrive after onDestroy has nulled mAmsipTask, or before the native
			// thread reports that it has started.
			if(mAmsipTask == null)
				return;
			if(mAmsipTask.thread_started == false)
				return;

			// A what of -1 carries no event object; each listener receives
			// onNewSipCallEvent(null), so listeners must accept a null call.
			if(msg.what== -1){
				synchronized (mListeners) {
					// on destroy, unknown call id but we know that it is deleted...
					Iterator<ISipServiceListener> itlist = mListeners.iterator();
					while (itlist.hasNext()) {
						ISipServiceListener l = itlist.next();
						l.onNewSipCallEvent(null);
					}
					return;
				}
			}

			// For a non-negative what, msg.obj must be a boxed Long native event handle; for any
			// other negative value, evt becomes 0 and is still queried and released.
			if(msg.what >= 0)
				evt = (Long)msg.obj;
			else
				evt = 0;

			if(evt<=0 && isART==false)
				return;

			LogAdapter.info(mTag,"AmsipEvent received (?"+msg.what+" "+msg.arg1+" "+msg.arg2+")\n");

			int cid = mAmsipTask.ameventgetcid(evt);
			int rid = mAmsipTask.ameventgetrid(evt);
			int nid = mAmsipTask.ameventgetnid(evt);
			int sid = mAmsipTask.ameventgetsid(evt);

			LogAdapter.info(mTag,"cid: "+cid+" rid: "+rid+" nid: "+nid+" sid: "+sid);

			int tid = mAmsipTask.ameventgettid(evt);

			// When an event carries more than one id, only the first match in this order is
			// handled. For example, an event with both rid and cid goes to the registration
			// handler only.
			if(rid>0)
			{
				AmsipService.this.onAmsipRegistrationEvent(msg);
				
				if(evt>0 || isART){
					mAmsipTask.ameventrelease(evt);
				}
				return;
			}
			if(cid>0)
			{
				AmsipService.this.onSipCallEvent(msg);
				
				if(evt>0 || isART){
					mAmsipTask.ameventrelease(evt);
				}
				return;
			}
			if(nid>0)
			{
				AmsipService.this.onIncomingSubscriptionEvent(msg);
				
				if(evt>0 || isART){
					mAmsipTask.ameventrelease(evt);
				}
				return;
			}
			if(sid>0)
			{
				AmsipService.this.onOutgoingSubscriptionEvent(msg);
				
				if(evt>0 || isART){
					mAmsipTask.ameventrelease(evt);
				}
				return;
			}

			if(tid>0)
			{
				AmsipService.this.onReceiveIMEvent(msg);
				
				if(evt>0 || isART){
					mAmsipTask.ameventrelease(evt);
				}
				return;
			}

			// Events that match no id are still released, so each native event is freed exactly
			// once on every path.
			if(evt>0 || isART){
				mAmsipTask.ameventrelease(evt);
			}
		}
    };

    /**
     * Synchronized list. Every iteration in this class also locks it explicitly, because a
     * synchronized list does not protect iterators.
     */
    private List<ISipServiceListener> mListeners;

	/**
	 * Adds the listener and replays every existing call to it under the same lock. A client that
	 * binds mid-call therefore learns about calls created before it attached, and no new call
	 * notification can slip in between.
	 */
	public void addListener(ISipServiceListener listener) {
		synchronized (mListeners) {
			LogAdapter.info(mTag,"mListeners -> addListener");
			mListeners.add(listener);
			Iterator<SipCall> itlist = mSipCalls.iterator();
			while(itlist.hasNext())
			{
				SipCall c = itlist.next();
	        	listener.onNewSipCallEvent(c);
			}
			LogAdapter.info(mTag,"mListeners <- addListener");
		}
	}
	
	/**
	 * onDestroy sets mListeners to null, so a client that unbinds after that returns here without
	 * effect.
	 */
	public void removeListener(ISipServiceListener listener) {
		if (mListeners == null)
			return;

		synchronized (mListeners) {
			LogAdapter.info(mTag,"mListeners -> removeListener");
			mListeners.remove(listener);
			LogAdapter.info(mTag,"mListeners <- removeListener");
		}		
	}
    		
	/**
	 * The order matters: audio compatibility and locks come first, then preferences (needed by
	 * loadSipAccount), then the native task. Receivers are registered only after aminit succeeds,
	 * so network broadcasts never reach an uninitialized stack.
	 */
	@Override
	public void onCreate() {
		LogAdapter.info(mTag,"lifecycle // onCreate");
		AmsipWakeLock.configureAmsipWakeLock(this.getApplicationContext());

		AudioCompatibility.configureAudioManagerMode(this);
		AudioCompatibility.configureAudioManagerStreamType();
		AudioCompatibility.configureAudioRecordAudioSource();
		// The capture source starts from the compatibility default (earpiece mode);
		// setSpeakerModeOn and setSpeakerModeOff switch it later.
		AudioInput.mAudiomanager_audio_source = AudioCompatibility.mAudiomanager_audio_source_internal;
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// Not reference counted, so the repeated acquire calls in turnKeepScreenActiveOn are
		// undone by a single release in turnKeepScreenActiveOff.
		mScreenWakeLock = pm.newWakeLock( PowerManager.SCREEN_DIM_WAKE_LOCK
		|    PowerManager.ACQUIRE_CAUSES_WAKEUP
		|    PowerManager.ON_AFTER_RELEASE, "AmsipServiceKeepScreenActive");
		mScreenWakeLock.setReferenceCounted(false);
		mKeyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		mKeyguardLock = mKeyguardManager.newKeyguardLock("com.vbyantsip.unlockforincomingcall");
		mWifiManager=(WifiManager) MobileCare.app.getSystemService(Context.WIFI_SERVICE);
		mWifiLock=mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "com.vbyantsip.wifi");
		if (mWifiLock != null) {
			mWifiLock.setReferenceCounted(false);
		}
		try{
			// Copies the hold music into app storage once; a failure is only printed and does not
			// stop service creation.
			createFileFromRessource("holdmusic.wav", "/rings", R.raw.holdmusic );
		} catch(Exception ex){
			ex.printStackTrace();
		}
		mVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		try
		{
			// Asks hasVibrator through reflection and drops the vibrator when it reports false.
			// Later code checks mVibrator for null; if reflection throws, the vibrator is kept.
			if (mVibrator.getClass().getMethod("hasVibrator").invoke(mVibrator).equals(Boolean.FALSE)) {
				mVibrator = null;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		mConfiguration = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// Earpiece detection runs once per install, because the marker key is written in the same
		// commit as the result. getBoolean returns a primitive, so only the false case matters
		// here.
		Boolean flag = mConfiguration.getBoolean("key_haveearpiecemode_set", false);
		if (flag==null || flag.booleanValue()==false)
		{
			SharedPreferences.Editor editor = mConfiguration.edit();
			editor.putBoolean("key_haveearpiecemode_set", true);
			boolean have_earpiece=false;
			
			// A proximity sensor alone counts as proof of an earpiece; the wake-lock check below
			// runs only when no such sensor exists.
			SensorManager manager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
			Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			if(sensor != null) {
				have_earpiece = true;
			}
						
			if(have_earpiece) {
				LogAdapter.info("AmsipService","smartphone detected");
		        editor.putBoolean("key_haveearpiecemode", true);
			} else {
				try {
	                // Reads the supported wake-lock flags and the proximity flag value through
	                // reflection and masks one with the other. A nonzero result, meaning proximity
	                // screen-off is supported, counts as having an earpiece. Any reflection
	                // failure lands in the catch and stores false.
	                int flags = ((Integer) pm.getClass().getDeclaredMethod("getSupportedWakeLockFlags").invoke(pm));                   
	                LogAdapter.info("AmsipService", ">>> Flags supported : "+flags);
	                flags &= PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
	                have_earpiece=(flags!=0);
	                if(have_earpiece)
	                {
	                	LogAdapter.info("AmsipService","smartphone detected");
	                	editor.putBoolean("key_haveearpiecemode", true);
	                }
	                else
	                {
	                	LogAdapter.info("AmsipService","smartphone not detected");
	                	editor.putBoolean("key_haveearpiecemode", false);
	                }
 				}
				catch(Exception ex) {
					// NoSuchMethodException NoSuchFieldException IllegalAccessException IllegalArgumentException   
		        	editor.putBoolean("key_haveearpiecemode", false);
					LogAdapter.info("AmsipService","smartphone not detected");
				}
			}
			editor.commit();			
		}
		
		mListeners = Collections.synchronizedList(new ArrayList<ISipServiceListener>());
		
		mAManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		
		// Keeps an existing call list rather than replacing it, so calls are not lost if the list
		// was already built.
		if (mSipCalls == null)
			mSipCalls = Collections.synchronizedList(new ArrayList<SipCall>());

		mAccount = new SipAccount();
		LogAdapter.info(mTag,"Load account from oncreate.");
		// Must run after mConfiguration is assigned above, since loadSipAccount reads every field
		// from those preferences.
		loadSipAccount();

		mBinder = new SipServiceBinder(this);
        
		mAmsipTask = AmsipTask.getAmsipTask();
		// On failure onCreate stops here: no receivers are registered, the service is not made
		// foreground, and getService() keeps returning null, so nothing later starts the stack.
		if (mAmsipTask.aminit(AMSIP_DEBUG_LEVEL) != 0)
		{
			LogAdapter.error(mTag,"AmSipTask init failed.");
			return;
		}

		mAmsipTask.registeraudio();

		// Hardware H264 codecs are registered only when the preference asks for them and
		// MediaCodec support was found; the registration result is only logged.
		if (mConfiguration.getBoolean("key_videocodec_h264_hw_encoder", false) == true)
		{
			if (H264MediaCodecEncoder.mMediaCodecInfo != null)
			{
				if (mAmsipTask.registermsh264mediaencoder(Build.VERSION.SDK_INT) >= 0)
				{
					LogAdapter.info(mTag,"MediaCodec Encoder H264 available!");
				}
			}
		}
		if (mConfiguration.getBoolean("key_videocodec_h264_hw_decoder", false) == true)
		{
			if (H264MediaCodecDecoder.mMediaCodecInfo != null)
			{
				if (mAmsipTask.registermsh264mediadecoder(Build.VERSION.SDK_INT) >= 0)
				{
					LogAdapter.info(mTag,"MediaCodec Decoder H264 available!");
				}
			}
		}

		mAmsipService = this;
		
		// register to network/headset state monitoring
		amsipBroadcastReceiver=new AmsipBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		registerReceiver(amsipBroadcastReceiver, intentFilter);

		/* receiver for the register refresh alarm */
		registerRefreshReceiver = new RegisterRefreshBroadcastReceiver();
		// Registered with the platform, not the local manager, because the refresh alarm delivers
		// REGISTER_REFRESH_INTENT through a system PendingIntent.
		IntentFilter intentFilter2 = new IntentFilter(REGISTER_REFRESH_INTENT);
		registerReceiver(registerRefreshReceiver, intentFilter2);


		endAllCallsReceiver = new EndAllCallsReceiver();
		IntentFilter intentFilter3 = new IntentFilter(END_ALL_CALLS_INTENT);
		// Local-only receiver: other parts of the app send END_ALL_CALLS_INTENT through
		// LocalBroadcastManager to hang up every call.
		LocalBroadcastManager.getInstance(MobileCare.app).registerReceiver(endAllCallsReceiver, intentFilter3);
		
		Notification notification = MCController.foregroundNotification(AmsipService.this);
		
		// startForeground is called only on API 26 and later; on older releases the notification
		// is built but not shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForeground(MCController.FOREGROUND_NOTIFICATION_ID, notification);
		}

		LogAdapter.debug("AmsipService","onCreate: Created");
	}


	/**
	 * Calls the given method reflectively on this service with args. The return value is
	 * discarded, and invocation failures are logged rather than thrown.
	 */
	void invokeMethod(Method method, Object[] args) {
		try{
			method.invoke(this, args);
		}catch (InvocationTargetException | IllegalAccessException e){
			LogAdapter.error(mTag, "Unable to invoke method", e);
		}
	}

	/**
	 * The interval is in seconds and is scaled to milliseconds; for example, 300 sets the first
	 * alarm 300000 ms from now. From API 23 a one-shot alarm that fires while idle is used and the
	 * refresh receiver re-arms it; older releases use a repeating alarm. Both use the same
	 * PendingIntent, so setting one replaces any earlier alarm.
	 */
	public void startRegisterRefreshTimer(Context context, int interval){

		AlarmManager tgtTime = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(REGISTER_REFRESH_INTENT);
		PendingIntent pendingIntent = MCController.getPendingIntentForBroadcast(context,0, intent, 0 );
		long currentTime = System.currentTimeMillis();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			tgtTime.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, currentTime + (1000 * interval), pendingIntent);
		}
		else{
			tgtTime.setRepeating(AlarmManager.RTC_WAKEUP, currentTime + (1000 * interval) , 1000 * interval, pendingIntent);
		}
		registerRefreshRunning = true;

		LogAdapter.debug("AmsipService","Register Refresh Timer set." );
	}

	/**
	 * Rebuilds a PendingIntent equal to the one used by startRegisterRefreshTimer, which cancel
	 * requires in order to match the scheduled alarm.
	 */
	public void stopRegisterRefreshTimer(Context context){
		Intent intent = new Intent(REGISTER_REFRESH_INTENT);
		PendingIntent pIntent = MCController.getPendingIntentForBroadcast(context,0, intent, 0 );
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pIntent);

		registerRefreshRunning = false;
		LogAdapter.debug("AmsipService","Register Refresh Timer cancelled." );

	}

	/**
	 * Two-stage shutdown used when a refresh finds the stack unregistered. After 2 minutes, if the
	 * app is still in the background and not in a call, a worker thread waits another 60 seconds.
	 * If the app still has not come to the foreground, StopAmsipLayer is posted to the main
	 * looper, about 3 minutes after arming.
	 */
	private void initiateAmsipStopTimer(){
		LogAdapter.debug("AmsipService","initiateAmsipStopTimer: ");
		final Timer timer=new Timer();
		TimerTask timerTask = new TimerTask(){
			@Override
			public void run() {
				// Cancelling the Timer from its own task ends its thread after this single run.
				timer.cancel();
				if(MCLifecycleObserver.isProcessInForeground==true){
					return;
				}


				if(MCController.getInstance()!=null && MCController.getInstance().isCallMode()){
					return;
				}

				Thread thread = new Thread(new Runnable() {
					public void run() {

						try {
							LogAdapter.debug("AmsipService","Sip Service : waiting app for 60 sec to come in foreground");
							Thread.sleep(60000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						if (MCLifecycleObserver.isProcessInForeground == true) {
							LogAdapter.debug("AmsipService","Sip Service :app come foreground ");
							return;
						}
						else{
							LogAdapter.debug("AmsipService","Sip Service : stopping after waiting 60 sec for app come foreground  ");
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								public void run() {
									StopAmsipLayer();
								}
							});
						}
					}
				});
				thread.start();
			}
		};
		timer.schedule(timerTask,2*60000);
	}

    /**
     * this method will create a file from raw resources
     * e.g : fileName = ring_tone.mp3
     *       filePath = /rings
     *       rawId = R.raw.ring_tone
     */	
	public void createFileFromRessource(String fileName, String filePath, int rawId){
		// The target directory is the app files directory plus filePath. mkdir creates only the
		// last directory level, so filePath must be a single level such as /rings.
		String path = getApplication().getApplicationContext().getFilesDir().getAbsolutePath()+filePath ;
		File file = new File(path, fileName);
	    try{
	    	File temp = new File(path);
	        if(!temp.exists()){
	            if(temp.mkdir()){
			        LogAdapter.info(mTag,filePath+" directory Created");
	            } else {
			        LogAdapter.error(mTag,filePath+" directory Not created");
	            }
	        }
	 
	        // An existing file is never overwritten, so a changed raw resource does not replace a
	        // copy made earlier.
	        if(!file.exists()){
	            if (file.createNewFile()){
	                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
	                BufferedInputStream bis = null;
	                try {
	                    bis = new BufferedInputStream(getResources().openRawResource(rawId));
	                    byte[] buffer = new byte[2048];
	                    int len=0;
	                    // Copies the resource in chunks of up to 2048 bytes until read reports no
	                    // more data.
	                    while((len = bis.read(buffer)) > 0){
	                        bos.write(buffer,0,len);
	                    }
	                    bos.flush();
	                } finally {
	                    // Nested finally blocks close the output even if closing the input fails,
	                    // and close the input even if closing the output throws.
	                    try {
	                        bos.close();
	                    } finally {
	                        if (bis != null)
	                            bis.close();
	                    }
	                }
				    LogAdapter.info(mTag,file.getAbsolutePath()+" Created");
	            }
	        } 
	    }catch(IOException e){
	        e.printStackTrace();
	    }
	}

	private AmsipBroadcastReceiver amsipBroadcastReceiver = null;
	/**
	 * Handles the three actions registered in onCreate. The connectivity branch stores the last
	 * seen network in MCController.previous_network and uses it to tell a network loss, a repeated
	 * broadcast and a real change apart.
	 */
	private class AmsipBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()))
			{
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
				int prevstate = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, 0);
				LogAdapter.info(mTag,"BluetoothAdapter.ACTION_STATE_CHANGED: "+prevstate+" -> "+state);
			}
			else if (AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals(intent.getAction()))
			{
				int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE , -1);
				
				LogAdapter.info(mTag,"AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED: "+state);
				if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED)
				{
					// audio on
					LogAdapter.info(mTag,"AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED: SCO_AUDIO_STATE_CONNECTED");
				}
				else if (state == AudioManager.SCO_AUDIO_STATE_CONNECTING)
				{
					LogAdapter.info(mTag,"AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED: SCO_AUDIO_STATE_CONNECTING");
				}
				else
				{
					// audio off
					LogAdapter.info(mTag,"AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED: SCO_AUDIO_STATE_DISCONNECTED");
				}
				return;
			}
			else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction()))
			{
				int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE , -1);
				int prevstate = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE , -1);
				
				LogAdapter.info(mTag,"AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED: "+prevstate+" -> "+state);
				if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED)
				{
					// audio on
					LogAdapter.info(mTag,"AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED: SCO_AUDIO_STATE_CONNECTED");
				}
				else if (state == AudioManager.SCO_AUDIO_STATE_CONNECTING)
				{
					LogAdapter.info(mTag,"AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED: SCO_AUDIO_STATE_CONNECTING");
				}
				else
				{
					// audio off
					LogAdapter.info(mTag,"AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED: SCO_AUDIO_STATE_DISCONNECTED");
				}
				return;
			}
			else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction()))
			{
				// Bluetooth connection changes are only logged, and only when the broadcast names
				// a device.
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device == null)
					return;
				
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0);
				int prevstate = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, 0);
				LogAdapter.info(mTag,"BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED: "+device.getName()+" state "+prevstate+" -> "+state);
			} 
			else if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()))
			{
			    try {
			        int state = intent.getIntExtra("state", -1);
			        int mic = intent.getIntExtra("microphone", -1);
			        String name = intent.getStringExtra("name");
					LogAdapter.info(mTag,"HeadsetStateReceiver: state="+state+" mic="+mic+" name="+name);
			    } catch (Exception e) {
			        e.printStackTrace();
			    }
			}
			else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {


				ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connectivityManager == null) {
					return;
				}
				else{
					NetworkInfo info = connectivityManager.getActiveNetworkInfo();
					NetworkInfo winfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
					NetworkInfo winfo2 = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					NetworkInfo minfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					if(info!=null){
						LogAdapter.debug("AmsipService","NetworkInfo active:"+ info.toString());
					}
					if(winfo!=null ){
						LogAdapter.debug("AmsipService","NetworkInfo WIMAX:"+ winfo.toString());
					}
					if(winfo2!=null ){
						LogAdapter.debug("AmsipService","NetworkInfo WIFI:"+ winfo2.toString());
					}
					if(minfo!=null ){
						LogAdapter.debug("AmsipService","NetworkInfo MOBILE:"+ minfo.toString());
					}

					/**
					 *  Completely ignore duplicate network changed broadcast.It happens sometimes whenwifi is switched .
					 */
					if(info==null && MCController.previous_network==null){
						LogAdapter.debug("AmsipService","No active network yet");
						isFirstNetworkReceiver = false;
						return;
					}
					else if(MCController.previous_network!=null){

						// The network has gone. The record is cleared, the app may be locked,
						// listeners hear that the network is unavailable and the registration
						// listener gets a failure. The stack is not stopped here; the next
						// CONNECTED broadcast restarts it.
						if(info==null){
							MCController.previous_network = null;
							LogAdapter.debug("AmsipService","Network is not active any more");
							lockApp();
							sendNetworkChangeBroadcast(false);
							if(sSipRegListener!=null) {
								sSipRegListener.onRegistrationFailed(mAccount.getIdentity(),registration_id, "Registration failed. Network is not available");
							}

							isFirstNetworkReceiver = false;
							return;
						}
						else if(info.toString().compareTo(MCController.previous_network.toString())==0){
							LogAdapter.debug("AmsipService","Duplicate network change broadcast");
							isFirstNetworkReceiver = false;
							isNetworkChanged = false;
							return;
						}
						else{
							isNetworkChanged = true;

						}
					}

					// Also reached when a network appears with no earlier record, since the
					// branches above handle only a recorded previous network.
					if(info.getState() == NetworkInfo.State.CONNECTED)
					{
						lockApp();
						MCController.previous_network = info;
						// Every CONNECTED broadcast after the first restarts the stack, so it
						// binds to the new interface and registers again.
						if (isFirstNetworkReceiver==false) {

							StopAmsipLayer();
						}
						if (mConfiguration != null) {
							SharedPreferences.Editor editor = mConfiguration.edit();
							// wifi_mode chooses the codec order, the rates and a codec attribute
							// in startAmsipLayer, so it is committed before startAmsipLayer runs
							// below.
							if (info.getType() == ConnectivityManager.TYPE_WIFI) {
								editor.putBoolean("wifi_mode",true);
							} else {
								editor.putBoolean("wifi_mode",false);
							}
							editor.commit();

							LogAdapter.debug("AmsipService","wifi mode: "+mConfiguration.getBoolean("wifi_mode", false));

						}
						// The stack starts only when the license enables voice calls; otherwise it
						// stays stopped after the restart above.
						if(MCLicenseManager.isVoiceCallEnabled()){
							startAmsipLayer();
						}
						isFirstNetworkReceiver = false;
					}
					else
					{
						// A network that is present but not connected is still recorded, so the
						// next CONNECTED broadcast for it differs from the record and counts as a
						// change.
						MCController.previous_network = info;
						LogAdapter.error(mTag,"Network is not available");
						isFirstNetworkReceiver = false;

					}
				}


			}
		}
	};

	/**
	 * Any unregister exception is swallowed and the field is nulled, so calling this more than
	 * once has no effect.
	 */
	private void unregisterAmsipBroadcastReceiver() {

		if (amsipBroadcastReceiver != null) {
			try {
				LogAdapter.info(mTag, "unregisterAmsipBroadcastReceiver start...");
				unregisterReceiver(amsipBroadcastReceiver);
			} catch (Exception ex) {
			}
			LogAdapter.info(mTag, "unregisterAmsipBroadcastReceiver DONE.");
			amsipBroadcastReceiver = null;
		}
	}

	private void unregisterEndAllCallsReceiver() {

		if (endAllCallsReceiver != null) {
			try {
				LogAdapter.info(mTag, "unregisterEndAllCallsReceiver start...");
				LocalBroadcastManager.getInstance(MobileCare.app).unregisterReceiver(endAllCallsReceiver);
			} catch (Exception ex) {
			}
			LogAdapter.info(mTag, "unregisterEndAllCallsReceiver DONE.");
			endAllCallsReceiver = null;
		}
	}


	private void unregisterRegisterRefreshReceiver() {

		if (registerRefreshReceiver != null) {
			try {
				unregisterReceiver(registerRefreshReceiver);
				LogAdapter.debug("AmsipService", "Stop Register refresh reciever.");
			} catch (Exception ex) {
			}
			registerRefreshReceiver = null;
		}
	}

	/**
	 * Receivers go first so no broadcast can restart the stack during teardown. StopAmsipLayer
	 * must run before amquit, and setAudioNormalMode must run before mAManager is nulled.
	 * Listeners are cleared under their lock before the list is dropped.
	 */
	@Override
	public void onDestroy() {
		LogAdapter.info(mTag,"lifecycle // onDestroy");
		unregisterAmsipBroadcastReceiver();

		unregisterRegisterRefreshReceiver();

		unregisterEndAllCallsReceiver();

		StopAmsipLayer();

		// the thread has already been stopped or we abort the thread
		// do not try to use the message queue anymore
		messageHandler = null;

		mAmsipTask.amquit();
		mAmsipService = null;
		mConfiguration = null;
		mAmsipTask = null;
		mAccount = null;
		// mSipCalls is nulled after this, so any code that runs later and touches the call list
		// would fail.
		mSipCalls.clear();
		mSipCalls = null;

		setAudioNormalMode();
		turnKeepScreenActiveOff();
			
		mAManager = null;
		
		stopPlayer();
		mVibrator = null;
        
		synchronized (mListeners) {
			mListeners.clear();	
		}
		mListeners = null;

		mBinder = null;
	}
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogAdapter.debug("AmsipService","onStartCommand() called with: intent = [" + intent + "], flags = [" + flags + "], startId = [" + startId + "]");
		// START_NOT_STICKY: if the system kills the service, it is not recreated until something
		// binds or starts it again.
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		LogAdapter.debug("AmsipService","onBind() called with: intent = [" + intent + "]");
		return mBinder;
	}

	public static AmsipService getService() {
		return mAmsipService;
	}

	/**
	 * Returns current AMSIP task.
	 * @return AMSIP task.
	 */
	public AmsipTask getAmsipTask() {
		return mAmsipTask;
	}

	/**
	 * tmp is true in earpiece mode unless key_apm_in_earpiecemode is set, which forces the speaker
	 * profile. Per the log lines, the earpiece profile turns echo cancellation, noise suppression,
	 * gain control and the high-pass filter off, and the speaker profile turns them on.
	 */
	private void webrtcapm_configure(Boolean value_earpiecemode) {
		Boolean tmp = value_earpiecemode;
		
		if (mConfiguration.getBoolean("key_apm_in_earpiecemode", false) == true) tmp = false;
		if(tmp == true) {
			mAmsipTask.amoptionenablewebrtcapm(0, 0, 1, 3, 0, 3, 0, 1,
										   15,9,0);
			LogAdapter.info(mTag,"earpiece_mode: audio processing (aec/ns/agc/hpf) disabled");
		}
		else {
			mAmsipTask.amoptionenablewebrtcapm(1, 1, 1, 3, 1, 3, 1, 1,
										   15,9,1);
			LogAdapter.info(mTag,"speaker_mode: audio processing (aec/ns/agc/hpf) enabled");
		}
	}
	
	/**
	 * Ignores its argument: the alternative processing path always enables the echo canceller with
	 * fixed settings.
	 */
	private void amsipapm_configure(Boolean value_earpiecemode) {
		mAmsipTask.amoptionenableechocanceller(1, 160, 3200);
		LogAdapter.info(mTag,"speaker_mode: echo canceller enabled");
	}

	public int getMaxCallCount() {
		return mMaxConcurentCall;
	}

	/**
	 * Clamps to the range 1 to 5: for example, 0 becomes 1, 9 becomes 5, and 3 stays 3.
	 */
	public void setMaxCallCount(int max) {
		if(max < 1) {
			mMaxConcurentCall = DEFAULT_MAX_CALL_COUNT;
		} else if(max > ALLOWED_MAX_CALL_COUNT) {
			mMaxConcurentCall = ALLOWED_MAX_CALL_COUNT;
		} else {
			mMaxConcurentCall = max;
		}
	}
	
	/**
	 * Returns -999 without an account, and -998 while an incoming call is being offered or when
	 * the limit is reached. Otherwise it returns the stack's call id; only a positive id leads to
	 * the call being stored, announced to listeners and the screen being kept on.
	 */
	public int initiateOutgoingCall(String to, boolean withVideo) {
        
		if (!mAccount.isDefined()) {
			LogAdapter.error("AmsipService","initiateOutgoingCall: account is not defined");
			return -999;
		}

		if(sIncomingCall) {
			LogAdapter.error("AmsipService","Existing incoming call, can't start another call");
			return -998;
		}

		int callCount = 0;
		Iterator<SipCall> itlist = mSipCalls.iterator();
		while (itlist.hasNext()) {
			SipCall c = itlist.next();
			// A call counts as unfinished while it has a stack id and state 0 to 2; state 3 marks
			// an ended call. For example, with a limit of 1 and one ringing call counted, a new
			// call is refused.
			if((c.cid  > 0) && (c.mState <= 2)) {
				callCount++;
			}
		}
		LogAdapter.debug("AmsipService", "Call count on initiating new outgoing call :: " + callCount);
		if(callCount >= mMaxConcurentCall ) {
			LogAdapter.error("AmsipService","initiateOutgoingCall: Too much call. Max count: " + mMaxConcurentCall + ", current count: " + callCount);
			return -998;
		}
		to = to.trim();
		// A bare number is wrapped as a SIP URI on the account domain: "1234" becomes "sip:1234@"
		// followed by the domain. Strings already starting with sip: or a quote, or ending in an
		// angle bracket, are used as they are.
		if (!to.startsWith("sip:") && !to.startsWith("\"") && !to.endsWith(">") && !to.endsWith("<"))
     		to = String.format("sip:%s@%s", to, mAccount.getDomain());
		LogAdapter.debug("AmsipService","Making call to: " + to);
	
		SipCall sipCall = new SipCall();
		sipCall.tid = 0;
		sipCall.cid = 0;
		sipCall.did = 0;
		sipCall.mState = 0;
		sipCall.mRemoteUri = to;
		String route = null;
		// A loose-routing route to the outbound proxy is sent only when one is configured;
		// otherwise route stays null.
		if (mAccount.getOutboundProxy() != null && mAccount.getOutboundProxy().length() != 0) {
			route = "<sip:"+mAccount.getOutboundProxy()+";lr>";
		}
		String from = mAccount.getIdentity();
		if (mAccount.getDisplayName() != null) {
			// The quoted display name is placed directly before the identity without a space, for
			// example "Desk" in quotes followed by sip:user@domain.
			from = "\"" + mAccount.getDisplayName() + "\"" + from;
		}
		int cid = 0;
		if(withVideo){
			cid = mAmsipTask.amsessionstartwithvideo(from, to, "sip:"+mAccount.getDomain(), route);
			sipCall.mVideoStarted = true;
		}
		else{
			cid = mAmsipTask.amsessionstart(from, to, "sip:"+mAccount.getDomain(), route);
		}

		LogAdapter.debug("AmsipService","Call started with video: " + sipCall.mVideoStarted);

		if(cid>0)
		{
			sipCall.cid = cid;
			mSipCalls.add(sipCall);	
	        synchronized (mListeners) {
	        	Iterator<ISipServiceListener> itlist2 = mListeners.iterator();
	        	while(itlist2.hasNext())
	        	{
	        		ISipServiceListener l = itlist2.next();
	        		l.onNewSipCallEvent(sipCall);
	        	}
	        }		
			turnKeepScreenActiveOn();
		}
		
		return cid;
	}

	/**
	 * Synchronized with startAmsipLayer so a start and a stop cannot interleave. Returns 0 when
	 * already stopped or after a clean stop, and -1 when the task is missing or the reset fails.
	 */
	public synchronized int StopAmsipLayer(){

		if (registration_id == 0){
			return 0;
		}

		LogAdapter.debug("AmsipService","Stopping Sip layer...");
		isSipLayerStarted = false;
		stackStartTime = 0 ;
		int err=0;
		if(mAmsipTask==null){
			return -1;
		}
		// Listeners hear about the network error first, while did is still set; then every call
		// with an active dialog is ended while the native thread can still send the requests.
		throwNetworkDisconnectError();
		if (mAmsipTask.thread_started)
		{
			Iterator<SipCall> itlist = mSipCalls.iterator();
			while (itlist.hasNext())
			{
				SipCall c = itlist.next();
				if (c.cid > 0 && c.did > 0) {
					c.endCall();
				}
			}
		}
		// The refresh count and alarm are reset before unregistering, so no refresh fires against
		// a registration that is being removed.
		registerRefreshCount = 1;
		stopRegisterRefreshTimer(getApplicationContext());

		if(registration_id > 0)
		{
			LogAdapter.debug("AmsipService","StopAmsipLayer() called amregisterstop Register_am");
			err = mAmsipTask.amregisterstop(registration_id);
			LogAdapter.debug("AmsipService","StopAmsipLayer:: register stop with status: " +err );

		}

		mAmsipTask.stop();
		LogAdapter.debug("AmsipService","StopAmsipLayer:: Amsip task stop");

		registration_id = 0;



		// Every remaining call is marked ended (state 3, no dialog) and each listener gets
		// onRemoveSipCallEvent before the list is cleared, so UI state matches the empty list.
		Iterator<SipCall> itlist=mSipCalls.iterator();
		while(itlist.hasNext())
		{
			SipCall c = itlist.next();
			c.did = 0;
			c.mState = 3;
			synchronized (mListeners) {
				Iterator<ISipServiceListener> itlist2 = mListeners.iterator();
				while (itlist2.hasNext()) {
					ISipServiceListener l = itlist2.next();
					l.onRemoveSipCallEvent(c);
				}
			}
		}

		mSipCalls.clear();
		sIncomingCall = false;
		LogAdapter.debug("AmsipService", "StopAmsipLayer:: calls cleared..");

		stopPlayer();

		setAudioNormalMode();

		turnKeepScreenActiveOff();

		// The stack is reset after all calls are cleared; a failure is returned as -1 even though
		// the rest of the teardown has already happened.
		err = mAmsipTask.amreset(AMSIP_DEBUG_LEVEL);
		if (err != 0)
		{
			LogAdapter.error(mTag, "amreset failed\n");
			return -1;
		}
		LogAdapter.debug("AmsipService", "Sip service layer stopped.");

		return err;
	}

	/**
	 * Returns 0 at once if already registered, -999 without an account, and -1 when reset or
	 * network start fails. Otherwise it returns the amnetworkstart result; a failed registration
	 * does not change the return value, so callers check registration_id instead.
	 */
	synchronized public int startAmsipLayer(){
		if(registration_id > 0){
			LogAdapter.debug("AmsipService"," sip layer already running");
			return 0;
		}

		LogAdapter.debug("AmsipService","Starting sip layer...");
		// The account is reloaded from preferences on each start, so saved changes take effect on
		// the next restart.
		loadSipAccount();
		int err = 0;

		if (!mAccount.isDefined()) {
			LogAdapter.error("AmsipService","StartAmsipLayer::Sip account is not defined.");
			return -999;
		}
		err = mAmsipTask.amreset(AMSIP_DEBUG_LEVEL);
		if (err != 0)
		{
			LogAdapter.error(mTag, "amreset failed\n");
			return -1;
		}

		// All five audio slots are first filled with a disabled PCMU entry. Enabled codecs are
		// then written from slot 0 in preference order, and codec_in counts them. For example, if
		// only G729 and PCMU are enabled, slot 0 is g729, slot 1 is PCMU and slots 2 to 4 stay
		// disabled.
		mAmsipTask.amcodecinfomodify(0,0,"PCMU/8000",0,0,0);
		mAmsipTask.amcodecinfomodify(1,0,"PCMU/8000",0,0,0);
		mAmsipTask.amcodecinfomodify(2,0,"PCMU/8000",0,0,0);
		mAmsipTask.amcodecinfomodify(3,0,"PCMU/8000",0,0,0);
		mAmsipTask.amcodecinfomodify(4,0,"PCMU/8000",0,0,0);
		int codec_in=0;

		// The Wi-Fi order prefers wideband codecs early (SILK/16000 second), while the mobile
		// order puts narrowband SILK/8000 second and wideband codecs near the end. The two lists
		// also pass different numeric settings for OPUS and speex.
		if (mConfiguration.getBoolean("wifi_mode", false)){

			if (AudioCodec.G729) {
				mAmsipTask.amcodecinfomodify(codec_in++,1,"g729/8000",0,0,0);
			}

			if (AudioCodec.SILKWB) {
				mAmsipTask.amcodecinfomodify(codec_in++,1,"SILK/16000",0,0,0);
			}

			if (AudioCodec.G722) {
				mAmsipTask.amcodecinfomodify(codec_in++,1,"g722/8000",0,0,0);
			}

			if (AudioCodec.OPUS) {
				mAmsipTask.amcodecinfomodify(codec_in++,1,"OPUS/48000",65,0,1);
			}

			if (AudioCodec.SPEEX16) {
				mAmsipTask.amcodecinfomodify(codec_in++,1,"speex/16000",6,0,0);
			}

			if (AudioCodec.ISAC16) {
				mAmsipTask.amcodecinfomodify(codec_in++,1,"isac/16000",0,0,0);
			}

			if (AudioCodec.SILKNB) {
				mAmsipTask.amcodecinfomodify(codec_in++,1,"SILK/8000",0,0,0);
			}

			if (AudioCodec.SPEEX8) {
				mAmsipTask.amcodecinfomodify(codec_in++,1,"speex/8000",6,0,0);
			}

			if (AudioCodec.ILBC) {
				mAmsipTask.amcodecinfomodify(codec_in++,1,"iLBC/8000",30,0,0);
			}

			if (AudioCodec.GSM) {
				mAmsipTask.amcodecinfomodify(codec_in++,1,"GSM/8000",0,0,0);
			}

			if (AudioCodec.PCMU) {
				mAmsipTask.amcodecinfomodify(codec_in++,1,"PCMU/8000",0,0,0);
			}

			if (AudioCodec.PCMA) {
				mAmsipTask.amcodecinfomodify(codec_in++,1,"PCMA/8000",0,0,0);
			}

		}
		else{

			if (AudioCodec.G729) {
				mAmsipTask.amcodecinfomodify(codec_in++,1,"g729/8000",0,0,0);
			}

			if (AudioCodec.SILKNB) {
				mAmsipTask.amcodecinfomodify(codec_in++,1,"SILK/8000",0,0,0);
			}

			if (AudioCodec.G722) {
				mAmsipTask.amcodecinfomodify(codec_in++,1,"g722/8000",0,0,0);
			}

			if (AudioCodec.OPUS) {
				mAmsipTask.amcodecinfomodify(codec_in++,1,"OPUS/48000",17,0,1);
			}

			if (AudioCodec.SPEEX8) {
				mAmsipTask.amcodecinfomodify(codec_in++,1,"speex/8000",2,0,0);
			}

			if (AudioCodec.ILBC) {
				mAmsipTask.amcodecinfomodify(codec_in++,1,"iLBC/8000",30,0,0);
			}

			if (AudioCodec.GSM) {
				mAmsipTask.amcodecinfomodify(codec_in++,1,"GSM/8000",0,0,0);
			}

			if (AudioCodec.SILKWB) {
				mAmsipTask.amcodecinfomodify(codec_in++,1,"SILK/16000",0,0,0);
			}

			if (AudioCodec.SPEEX16) {
				mAmsipTask.amcodecinfomodify(codec_in++,1,"speex/16000",2,0,0);
			}

			if (AudioCodec.ISAC16) {
				mAmsipTask.amcodecinfomodify(codec_in++,1,"isac/16000",0,0,0);
			}

			if (AudioCodec.PCMU) {
				mAmsipTask.amcodecinfomodify(codec_in++,1,"PCMU/8000",0,0,0);
			}

			if (AudioCodec.PCMA) {
				mAmsipTask.amcodecinfomodify(codec_in++,1,"PCMA/8000",0,0,0);
			}

		}

		// When no codec flag is enabled, a fixed five-codec list is enabled, so the stack always
		// has something to offer.
		if (codec_in==0) {
			mAmsipTask.amcodecinfomodify(0,1,"SILK/8000",0,0,0);
			mAmsipTask.amcodecinfomodify(1,1,"GSM/8000",0,0,0);
			mAmsipTask.amcodecinfomodify(2,1,"iLBC/8000",0,0,0);
			mAmsipTask.amcodecinfomodify(3,1,"PCMU/8000",0,0,0);
			mAmsipTask.amcodecinfomodify(4,1,"PCMA/8000",0,0,0);
		}

		if(mConfiguration.getBoolean("wifi_mode", false)){
			mAmsipTask.amcodecattrmodify(0,0);
		}
		else{
			mAmsipTask.amcodecattrmodify(0,30);
		}

		// Exactly one H264 encoder filter is enabled: OpenH264 when its flag is set, x264
		// otherwise.
		if (VideoCodec.OPENH264) {
			int mh264_filter_status = mAmsipTask.amoptiondisablefilter("MSX264Enc");
			LogAdapter.debug("AmsipService","H264 disable status: "+mh264_filter_status);

			mh264_filter_status = mAmsipTask.amoptionenablefilter("MSOPENH264Enc");
			LogAdapter.debug("AmsipService","Open H264 enable status: "+mh264_filter_status);
		}
		else{
			int mh264_filter_status = mAmsipTask.amoptiondisablefilter("MSOPENH264Enc");
			LogAdapter.debug("AmsipService","Open H264 disable status: "+mh264_filter_status);

			mh264_filter_status = mAmsipTask.amoptionenablefilter("MSX264Enc");
			LogAdapter.debug("AmsipService","H264 enable status: "+mh264_filter_status);
		}


		// Each video slot is written disabled first and then overwritten as enabled when its flag
		// is set. H264 uses VideoCodec.H264_PKT_MODE only in the enabled form.
		mAmsipTask.amvideocodecinfomodify(0, 0, "VP8/90000", 0, 0, 0);
		if (VideoCodec.VP8) {
			mAmsipTask.amvideocodecinfomodify(0, 1, "VP8/90000", 0, 0, 0);
		}
        mAmsipTask.amvideocodecinfomodify(1,0,"H264/90000",1,0,0);
		if (VideoCodec.H264) {
			mAmsipTask.amvideocodecinfomodify(1,1,"H264/90000",VideoCodec.H264_PKT_MODE,0,0);
			
		}
		mAmsipTask.amvideocodecinfomodify(2, 0, "MP4V-ES/90000", 0, 0, 0);
		if (VideoCodec.MP4V) {
			mAmsipTask.amvideocodecinfomodify(2, 1, "MP4V-ES/90000", 0, 0, 0);
		}
		mAmsipTask.amvideocodecinfomodify(3, 0, "H263-1998/90000", 0, 0, 0);
		if (VideoCodec.H263) {
			mAmsipTask.amvideocodecinfomodify(3, 1, "H263-1998/90000", 0, 0, 0);
		}

		int download_rate = UPLOAD_RATE_WIFI;
		int upload_rate = DOWNLOAD_RATE_WIFI;


		// Rates default to the Wi-Fi constants and switch to the 3G constants when wifi_mode is
		// false.
		if (! mConfiguration.getBoolean("wifi_mode", false)) {
			download_rate = DOWNLOAD_RATE_3G;
			upload_rate = UPLOAD_RATE_3G;
		}

		err = mAmsipTask.amvideocodecattrmodify(download_rate, upload_rate);

		// For example, "mcf/1.2 " followed by the device model, a slash and the OS release.
		mAmsipTask.amoptionsetuseragent("mcf/"+VERSION+ " " + Build.MODEL + "/" +
				Build.VERSION.RELEASE);


		mAmsipTask.amoptionsetaudiooptioninteger(5000, AudioCompatibility.getRate(16000));
		
		if (err != 0)
		{
			LogAdapter.error(mTag, "amoptionsetrate failed\n");
		}

		// Defaults to true if the key is missing, though onCreate always writes it on first run.
		Boolean value_earpiecemode = mConfiguration.getBoolean("key_haveearpiecemode", true);


		String value_apm_alternative = mConfiguration.getString("key_apm_alternative", "0");
		LogAdapter.info(mTag,"key_apm_alternative = "+value_apm_alternative);
		// "0" (the default) selects the WebRTC processing path; any other value selects the
		// stack's echo canceller.
		if (value_apm_alternative.equalsIgnoreCase("0"))
			webrtcapm_configure(value_earpiecemode.booleanValue());
		else
			amsipapm_configure(value_earpiecemode.booleanValue());
		
		err = mAmsipTask.amoptionsetoptioninteger(1003, 1); // enable rport
		if (err != 0) {
			LogAdapter.error(mTag, "amoptionenablerport failed\n");
		}
			err = mAmsipTask.ammasqueradecontact(mAccount.isRportEnable()?1:0);
			LogAdapter.debug(mTag, "rport enable: "+ (mAccount.isRportEnable()?1:0));
			
		if (err != 0) {
			LogAdapter.error(mTag, "ammasqueradecontact failed\n");
		}
		err = mAmsipTask.amoptionsetoptioninteger(1005, 1); // dns capabilities
		if (err != 0) {
			LogAdapter.error(mTag, "amoptionsetdnscapabilities failed\n");
		}
			err = mAmsipTask.amoptionsetinitialaudioport(18066);
				
		if (err != 0) {
			LogAdapter.error(mTag, "amoptionsetinitialaudioport failed\n");
		}
		// Sound card selection is retried once, and only a second failure is logged.
		err = mAmsipTask.amoptionselectinsoundcard(0);
		if (err != 0) {
			// retry once
			err = mAmsipTask.amoptionselectinsoundcard(0);
		}
		if (err != 0) {
			LogAdapter.error(mTag, "amoptionselectinsoundcard failed\n");
		}

		err = mAmsipTask.amoptionselectoutsoundcard(0);
		if (err != 0) {
			// retry once
			err = mAmsipTask.amoptionselectoutsoundcard(0);
		}
		if (err != 0) {
			LogAdapter.error(mTag, "amoptionselectoutsoundcard failed\n");
		}
				
		err = mAmsipTask.amoptionsetallowedmethods("INVITE, ACK, BYE, OPTIONS, CANCEL, REFER, SUBSCRIBE, NOTIFY");
		if(err != 0) {
			LogAdapter.error(mTag, "amoptionsetallowedmethods failed\n");
		}
		err = mAmsipTask.amoptionsetsupportedextensions("100rel, replaces, timer");
		if(err != 0) {
			LogAdapter.error(mTag, "amoptionsetsupportedextensions failed\n");
		}
		err = mAmsipTask.amoptionenablesessiontimers(INVITE_SESSION_EXPIRES);

		if(err != 0) {
			LogAdapter.error(mTag, "amoptionenablesessiontimers failed\n");
		}

		err = mAmsipTask.amoptionsetipv4forgateway(mAccount.getDomain());

		if(err != 0)
		{
			LogAdapter.error(mTag, "amoptionsetipv4forgateway failed\n");

		}
		LogAdapter.info(mTag, "amoptionsetipv4forgateway success\n");




		// The configured STUN server address is passed to the TURN setting when present; empty or
		// missing values skip it.
		String stun = mConfiguration.getString("key_stunserver", null);
		if (stun != null && stun.length() > 0) {
		    mAmsipTask.amoptionenableturnserver(stun, 1);
		}

        err = mAmsipTask.amoptionsetoptioninteger(1002, 1);  //enable symmetric rtp
		if (err != 0) {
			LogAdapter.error(mTag, "amoptionenablesymmetricrtp failed\n");
		}


		LogAdapter.info(mTag,"before password set\n");
      // Credentials use the account domain as the realm and "user@domain" as the login, for
      // example user 100 on domain d gives "100@d".
      err = mAmsipTask.amoptionsetpassword(mAccount.getDomain(), mAccount.getUserid()+"@"+mAccount.getDomain(), mAccount.getPasswd());
      if(err != 0)
      	LogAdapter.error(mTag,"amoptionsetpassword failed\n");
		LogAdapter.info(mTag,"amoptionsetpassword success\n");
    		  
		if (VideoCodec.RTCP_MUX){
		  	  mAmsipTask.amoptionsetoptioninteger(1035, 1);
		}
		else{
			mAmsipTask.amoptionsetoptioninteger(1035, 0);
		}
    		  
    mConfiguration.getString("key_encryption", "RTP");

    // Picks one of four profiles from the SRTP and TMMBR flags: both give RTP/SAVPF, SRTP alone
    // gives RTP/SAVP, TMMBR alone gives RTP/AVPF, and neither gives RTP/AVP.
    String forcedrtpprofile = null;  
    if(VideoCodec.SRTP){
    	if(VideoCodec.TMMBR){
	    	forcedrtpprofile = "RTP/SAVPF";
    	}
    	else{
    		forcedrtpprofile = "RTP/SAVP";
    	}
    }
    else{
    	if(VideoCodec.TMMBR){
	    	forcedrtpprofile = "RTP/AVPF";
    	}
    	else{
    		forcedrtpprofile = "RTP/AVP";
    	}
    }

    if (forcedrtpprofile.equalsIgnoreCase("RTP/AVP (+optional SRTP)")){
    	mAmsipTask.amoptionsetoptioninteger(1006, 1);  //enable srtp
    }
    else{
		mAmsipTask.amoptionsetoptioninteger(1006, 0);  //disable srtp
    }
    
    // The matching branch writes the same profile string to option 1014 and option 1015.
    if (forcedrtpprofile.equalsIgnoreCase("RTP/AVP (+optional SRTP)")){
	  	mAmsipTask.amoptionsetoptionstring(1014, "RTP/AVP");
	  	mAmsipTask.amoptionsetoptionstring(1015, "RTP/AVP");
    }
    else if (forcedrtpprofile.equalsIgnoreCase("RTP/AVP")){
	  	mAmsipTask.amoptionsetoptionstring(1014, "RTP/AVP");
	  	mAmsipTask.amoptionsetoptionstring(1015, "RTP/AVP");
    }
    else if (forcedrtpprofile.equalsIgnoreCase("RTP/AVPF")){
	  	mAmsipTask.amoptionsetoptionstring(1014, "RTP/AVPF");
	  	mAmsipTask.amoptionsetoptionstring(1015, "RTP/AVPF");
    }
    else if (forcedrtpprofile.equalsIgnoreCase("RTP/SAVP")){
	  	mAmsipTask.amoptionsetoptionstring(1014, "RTP/SAVP");
	  	mAmsipTask.amoptionsetoptionstring(1015, "RTP/SAVP");
    }
    else if (forcedrtpprofile.equalsIgnoreCase("RTP/SAVPF")){
	  	mAmsipTask.amoptionsetoptionstring(1014, "RTP/SAVPF");
	  	mAmsipTask.amoptionsetoptionstring(1015, "RTP/SAVPF");
    }
    else if (forcedrtpprofile.equalsIgnoreCase("UDP/TLS/RTP/SAVP")){
	  	mAmsipTask.amoptionsetoptionstring(1014, "UDP/TLS/RTP/SAVP");
	  	mAmsipTask.amoptionsetoptionstring(1015, "UDP/TLS/RTP/SAVP");
    }
    else if (forcedrtpprofile.equalsIgnoreCase("UDP/TLS/RTP/AVPF")){
	  	mAmsipTask.amoptionsetoptionstring(1014, "UDP/TLS/RTP/AVPF");
	  	mAmsipTask.amoptionsetoptionstring(1015, "UDP/TLS/RTP/AVPF");
    }
    else if (forcedrtpprofile.equalsIgnoreCase("UDP/TLS/RTP/SAVPF")){
	  	mAmsipTask.amoptionsetoptionstring(1014, "UDP/TLS/RTP/SAVPF");
	  	mAmsipTask.amoptionsetoptionstring(1015, "UDP/TLS/RTP/SAVPF");
    }
    
 	// A non-numeric stored value leaves the built-in 12600.
 	String rtp_range = mConfiguration.getString("key_rtp_port_range", "12600");
 	int value_rtp_range = 12600;
 	try{
 		value_rtp_range = Integer.valueOf(rtp_range);
 	}
 	catch(Exception ex)
 	{
 	}
	err=mAmsipTask.amoptionsetoptioninteger(1001, value_rtp_range);
 	if(err != 0)
 		LogAdapter.error(mTag, "amoptionsetinitialaudioport failed");

 	err=mAmsipTask.amoptionsetjittermode(-40);
 	if(err != 0)
 		LogAdapter.error(mTag, "amoptionsetjittermode failed");

 	err=mAmsipTask.amoptionvideosetjittermode(-20);
 	if(err != 0)
 		LogAdapter.error(mTag, "amoptionvideosetjittermode failed");
 	
 	
 // DSCP value for sip packets.
    
	String dscpSip = mConfiguration.getString("key_dscp_sip", "0");
	int value_dscpSip = 0;
	try{
		value_dscpSip = Integer.valueOf(dscpSip);
	}
	catch(Exception ex)
	{
	}
  	err=mAmsipTask.amoptionsetoptioninteger(1008, value_dscpSip);
	if(err != 0)
		LogAdapter.error(mTag, "amoptionsetdscpvalue failed");





	// DSCP value for audio packets.
    
	String dscpAudio = mConfiguration.getString("key_dscp_audio", "56");
	int value_dscpAudio = 0;
	try{
		value_dscpAudio = Integer.valueOf(dscpAudio);
	}
	catch(Exception ex)
	{
	}
  	err=mAmsipTask.amoptionsetoptioninteger(1009, value_dscpAudio);
	if(err != 0)
		LogAdapter.error(mTag, "amoptionsetaudiodscp failed");





	// DSCP value for video packets.
    
	String dscpVideo = mConfiguration.getString("key_dscp_video", "40");
	int value_dscpVideo = 0;
	try{
		value_dscpVideo = Integer.valueOf(dscpVideo);
	}
	catch(Exception ex)
	{
	}
  	err=mAmsipTask.amoptionsetoptioninteger(1010, value_dscpVideo);
	if(err != 0)
		LogAdapter.error(mTag, "amoptionsetvideodscp failed");


  	
    // needed before amnetworkstart()
    String trans = mAccount.getTransport();
    // The two TLS labels both map to "TLS". The verifying one also points the stack at roots.pem
    // in the app files directory as the CA bundle; other transport names pass through as they are.
    if (trans.equalsIgnoreCase("TLS (Accept all certificates)")) {
        trans = "TLS";
    }
    else if (trans.equalsIgnoreCase("TLS (Verify certificates)")) {
        File caCertificateFile = new File(AmsipService.this.getFilesDir(), "roots.pem");
        String caCertificatePath = caCertificateFile.getAbsolutePath();
        mAmsipTask.amoptionsettlscertificate(null, null, null, caCertificatePath);
        trans = "TLS";
    }

    int sipudp=0;
    // A fixed local port is requested only for TCP; 0 lets the stack choose.
    if (mAccount.getTransport().equalsIgnoreCase("tcp")){
    	sipudp = 58190;
    }
    
    err = mAmsipTask.amnetworkstart(trans, sipudp);
    LogAdapter.debug("AmsipService","dks transport: "+mAccount.getTransport()+":"+sipudp);

    // If binding the fixed port fails, the start is retried once with port 0, and only a second
    // failure aborts with -1.
    if (err < 0) {
    	LogAdapter.debug("AmsipService","dks Use random sip port");
        err = mAmsipTask.amnetworkstart(trans, 0);
    }
	
	  if(err < 0){
		  LogAdapter.error(mTag,"amnetworkstart failed\n");
    	  return -1;
      }
      String to = "sip:"+mAccount.getUserid()+"@"+mAccount.getDomain();
		LogAdapter.debug("AmsipService","StartAmsipLayer() called amregisterstart Register_am");

	  // Registration is queued before the native thread starts with messageHandler, so its result
	  // arrives as a registration event once the thread runs.
	  registration_id = mAmsipTask.amregisterstart(to, "sip:"+mAccount.getDomain(), mAccount.getOutboundProxy(), mAccount.getRegisterInterval());
	  mAmsipTask.start(messageHandler);

	  // A non-positive id is passed to the listener as the failure code; registration_id keeps
	  // that value, which lets a later startAmsipLayer try again.
	  if(registration_id>0){
		  LogAdapter.debug("AmsipService","Registered with RegistrationId: "+registration_id);
		  if(sSipRegListener!=null)
			  sSipRegListener.onRegistering(mAccount.getIdentity());
	  }else{
		  LogAdapter.debug("AmsipService","Registration failed for identitiy :: "+mAccount.getIdentity()+" ,domain ::  sip:"+mAccount.getDomain()+" ,proxy :: "+mAccount.getOutboundProxy()+" , reg interval :: "+ mAccount.getRegisterInterval());
		  if(sSipRegListener!=null){
			  sSipRegListener.onRegistrationFailed(mAccount.getIdentity(),registration_id, "Registration failed");
		  }
		  
	  }
			
	  setAudioNormalMode();
		
	  // The stack counts as started even when registration failed, and stackStartTime records
	  // when.
	  isSipLayerStarted = true;
		stackStartTime = System.currentTimeMillis();
	  LogAdapter.debug("AmsipService", "sip layer started");

	  return err;

	}
  
	/*
	 * Invoked on new call event to put an Intent with received call ID     
	 */
	private PendingIntent prepareIncomingCallPendingIntent() {
		
		// prepare Intent
		Intent incomingCallIntent = new Intent();
		// Used as the fallback callback when register() supplied none; MCController builds the
		// broadcast PendingIntent with request code 0.
		incomingCallIntent.setAction(INCOMING_CALL_INTENT_ACTION);
        return MCController.getPendingIntentForBroadcast(this, 0, incomingCallIntent, 2);
	}
		
	/**
	 * Uses its own tone generator, separate from mRingbackTone, and releases it on the main looper
	 * once the 3000 ms tone has finished.
	 */
	private void playCallWaitingTone() {
		try
		{
			final ToneGenerator tonegen = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
			tonegen.startTone(ToneGenerator.TONE_CDMA_NETWORK_CALLWAITING,3000);
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				public void run() {
					tonegen.release();
				}
			}, 3000);
		}
		catch(Exception e)
		{
			//Can not play Tone
			e.printStackTrace();
		}
	}

	/**
	 * Reads only the first occurrence of the header. It strips a "Name:" prefix and trims, so
	 * "Replaces: abc;to-tag=x" becomes "abc;to-tag=x". A value with no colon, or with the colon
	 * first, is returned unchanged, and null passes through.
	 */
	private String getEventHeader(long evt, String headerName){
		int index=0;
		String header = mAmsipTask.ameventgetrequestheader(evt, headerName, index++);
		if(header!=null && header.indexOf(":") > 0){
			String value = header.substring(header.indexOf(":")+1).trim();
			return value;
		}
		return header;
	}


	/**
	 * Finds the stored call by stack call id. An unknown id is handled only for what 2, which
	 * creates an incoming call; every other kind applies to a known call and updates its state,
	 * tones, audio mode and listeners.
	 */
	private int onSipCallEvent(Message msg) {
		
		long evt;
		if(msg.what >= 0)
			evt = (Long)msg.obj;
		else
			evt = 0;

		if(evt<=0 && isART==false)
		{
			LogAdapter.error("AmsipService","onSipCallEvent:: Invalid evt: " + evt);
			return -1;
		}
		
		int tid = mAmsipTask.ameventgettid(evt);
		int cid = mAmsipTask.ameventgetcid(evt);
		int did = mAmsipTask.ameventgetdid(evt);

		SipCall c = null;
		Iterator<SipCall> itlist=mSipCalls.iterator();		
		while(itlist.hasNext())
		{
			c = itlist.next();
			if((c.cid  > 0) && (c.cid == cid))
			{
				break;
			}
			c = null;
		}
		
		if(c==null){
			
			// Counts unfinished calls as initiateOutgoingCall does. With callWaitingEnable true, a
			// third call is refused: a waiting tone plays, 180 and then 495 are sent, and the app
			// receives a missed-call extra.
			if(msg.what == 2)
			{
				int callCount = 0;
				Iterator<SipCall> itlist2 = mSipCalls.iterator();
				while (itlist2.hasNext()) {
					SipCall c1 = itlist2.next();
					if((c1.cid  > 0) && (c1.mState <= 2)) {
						callCount++;
					}
				}
				LogAdapter.debug("AmsipService", "Call count on reciving new incoming call :: " + callCount);
				if((callWaitingEnable && callCount >= 2) || (!callWaitingEnable && callCount >= 1))
				{
					playCallWaitingTone();
					mAmsipTask.amsessionanswer(tid, did, CALL_RINGING_CODE, 0);
					mAmsipTask.amsessionanswer(tid, did, 495, 0);
					LogAdapter.error("AmsipService","onSipCallEvent:: Too much calls. Rejected new call. Max calls: " + mMaxConcurentCall + ", active calls: " + callCount);
					if(sIncomingCallPendingIntent!=null){
						try {
							Intent intent = new Intent();
							intent.putExtra("sip:isMissedCall", true);
							sIncomingCallPendingIntent.send(getBaseContext(), INCOMING_CALL_RESULT_CODE, intent);
						} catch (PendingIntent.CanceledException e) {}
					}
					return 0;
				}

				
				// When register() supplied no callback, a broadcast intent is created and its
				// receiver is registered through SIPAdapter the first time a call arrives.
				if(sIncomingCallPendingIntent==null)
				{
					sIncomingCallPendingIntent = prepareIncomingCallPendingIntent();
					SIPAdapter.getInstance(AmsipService.this).registerIncomingCallReceiver(AmsipService.this);
				}
				LogAdapter.info(mTag,"NEW CALL: "+mAmsipTask.ameventgetrequestheader(evt,"from",0)+"\n");
				c = new SipCall();
				c.tid = tid;
				c.cid = cid;
				c.did = did;
				c.mState = 0;
				c.mIncomingCall = true;
				c.mRemoteUri = mAmsipTask.ameventgetrequestheader(evt,"from",0);

				// Known custom headers are copied onto the call so the UI can read them; absent
				// headers are skipped.
				String tempMCHeader = getEventHeader(evt, "P-MC-Context");
				if(tempMCHeader!=null){
					c.mCustomHeaders.put("P-MC-Context", tempMCHeader);
				}

				tempMCHeader = getEventHeader(evt, "P-MC-Virtual");
				if(tempMCHeader!=null){
					c.mCustomHeaders.put("P-MC-Virtual", tempMCHeader);
				}

				// A value of "video" in XAPP_WEB_MEDIA forces a video call even when the offer has
				// no video stream.
				tempMCHeader = getEventHeader(evt, "XAPP_WEB_MEDIA");
				if(tempMCHeader!=null && tempMCHeader.trim().equalsIgnoreCase("video")){
					c.mCustomHeaders.put("XAPP_WEB_MEDIA", tempMCHeader);
					c.mForcedVideoCall=true;
				}

				String tranferHeader = getEventHeader(evt, "replaces");

				// A non-negative video direction in the offer marks the call as video.
				int videoFlag = mAmsipTask.ammessagegetrequestvideortpdirection(evt);
				if (videoFlag >= 0)
				{
					c.mVideoStarted = true;
				}
				if(c.mForcedVideoCall){
					c.mVideoStarted = true;
				}
				
				// Listeners learn about the call before the app's callback intent is sent, so the
				// UI already knows the call when it reacts to the intent.
				synchronized (mListeners) {
					Iterator<ISipServiceListener> listenerIt = mListeners.iterator();
					while(listenerIt.hasNext())
					{
						ISipServiceListener l = listenerIt.next();
						l.onNewSipCallEvent(c);
					}
					
					listenerIt = mListeners.iterator();
					while(listenerIt.hasNext())
					{
						ISipServiceListener l = listenerIt.next();
						l.onStatusSipCallEvent(c);
					}
				}
				
				// The call is answered and stored only inside this block. Without a callback
				// intent the call is neither answered nor added; if the intent was cancelled, the
				// call is ended.
				if(sIncomingCallPendingIntent!=null){
					try {
						Intent intent = new Intent();
						intent.putExtra("sip:incomingCallId", ""+c.cid);
						intent.putExtra("sip:incomingVideoCall", c.mVideoStarted);
						if(callCount >= 1){
							intent.putExtra("sip:callwaiting", true);
						}
						// An attended transfer (Replaces present) jumps straight to state 2. Every
						// existing call is ended and cleared, and the new call is answered with
						// 200 at once instead of ringing.
						if(tranferHeader!=null && !tranferHeader.isEmpty()) {
							intent.putExtra("sip:transferattended", true);
							c.withReplaces = true;
							c.mState = 2;
						}
						sIncomingCallPendingIntent.send(getBaseContext(), INCOMING_CALL_RESULT_CODE, intent);
			            
						LogAdapter.debug("AmsipService","Transfer - Replace = "+ tranferHeader);
						if(tranferHeader!=null && !tranferHeader.isEmpty()) {
							Iterator<SipCall> callIt = mSipCalls.iterator();
							while (callIt.hasNext()) {
								SipCall sipCall = callIt.next();
								sipCall.endCall();
							}
							mSipCalls.clear();
							mAmsipTask.amsessionanswer(tid, did, 200, 1);
						} else if(callCount >= 1){
							mAmsipTask.amsessionanswer(tid, did, CALL_WAITING_CODE, 0);
						} else {
							mAmsipTask.amsessionanswer(tid, did, CALL_RINGING_CODE, 0);
						}
						mSipCalls.add(c);

						sIncomingCall = true;
						turnKeepScreenActiveOn();
					} catch (PendingIntent.CanceledException e) {
						LogAdapter.error("AmsipService","PendingIntent is canceled, incoming call dropped");
						c.endCall();
					}
				}
			}
		}
		else
		{
			// Handled as a re-INVITE, and only on an established call (state 2). A positive audio
			// direction is treated as hold by the remote party; anything else resumes the call.
			if (msg.what == 3)
			{
				LogAdapter.info("AmsipService","CALL: REINVITE\n");
				sIncomingCall = false;

				if (c.mState == 2) {

					if (mAmsipTask.ammessagegetrequestvideortpdirection(evt) >= 0)
							c.mVideoStarted = true;

					int a = mAmsipTask.ammessagegetrequestaudiortpdirection(evt);
					// 1 means remote requires on-hold
					if (a > 0) {
						c.mOnHold = true;

						SipCallListener listener = c.getSipCallListener();
						if (listener != null)
							synchronized (listener) {
								listener.onCallHeldByRemote(c);
							}
						else
							LogAdapter.warn(mTag, "sipCalllistener.onCallHeldByRemote ");
					}
					else {
						c.mOnHold = false;
						SipCallListener listener = c.getSipCallListener();
						if (listener != null)
							synchronized (listener) {
								listener.onCallResume(c);
							}
						else
							LogAdapter.warn(mTag, "sipCalllistener.onCallResume ");
					}

				}
			}

			// Reports establishment of an incoming call once; mCallActive keeps repeated events
			// from firing onCallEstablished and switching audio again.
			if (msg.what == 12)
			{
				sIncomingCall = false;

				if (c.isIncomingCall() == true && c.mCallActive == false) {

					// we received ACK
					c.mCallActive = true;
					LogAdapter.info(mTag,"---incoming call established---");
					SipCallListener listener = c.getSipCallListener();
					if (listener != null)
						synchronized (listener) {
							listener.onCallEstablished(c);
						}
					else
						LogAdapter.warn(mTag,"sipCalllistener.onCallEstablished NULL");
					stopPlayer();

					// handle voice mode correctly
					setAudioInCallMode();
				}
			}
			
			// A call that closes before being established (state below 2) and that was incoming is
			// flagged as missed. onCallEnd fires only if the call was not already ended, then the
			// call is marked state 3 but stays in the list until the released event.
			if ((msg.what == 21) || (msg.what == 13))
			{
				
				sIncomingCall = false;
				LogAdapter.info(mTag,"CALL: CLOSED for call :: "+ c.mRemoteUri +" with state :: "+c.mState);
				c.cid=cid;
				c.did=did;

                // is this a missed call? 
                if (c.mState < 2 && c.isIncomingCall() == true) {
                	c.mMissedCall = true;
                	LogAdapter.info(mTag,"Missed call from user: "+ c.mRemoteUri);
                }
                else {
                	c.isIncomingCall();
                }


                if (c.mState < 3) {
                	
    				SipCallListener listener = c.getSipCallListener();
    				if (listener != null) {
    					synchronized (listener) {
    						listener.onCallEnd(c);
    					}
    				}
    				else
    					LogAdapter.warn(mTag,"sipCalllistener.onCallEnd NULL");

    			}
                c.mState = 3;

    			// Audio is kept in call mode while another established call remains; otherwise
    			// normal audio and the locks are restored only when no other call is still ringing
    			// or being set up.
    			int c3 = 0;
	            itlist = mSipCalls.iterator();		
	    		while(itlist.hasNext())
	    		{
					SipCall c2 = itlist.next();
					if((c2.cid  > 0) && (c2.mState == 2))
						c3++;
	    		}
	    		
	            if(c3 >= 1)
	            {
	        		stopPlayer();
	            }
	            else
	            {
	                int c4 = 0;
					Iterator<SipCall> itlist2 = mSipCalls.iterator();
					while (itlist2.hasNext()) {
						SipCall c2 = itlist2.next();
						if ((c2.cid > 0) && (c2.mState < 2))
							c4++;
					}

					if (c4 == 0) {
						setAudioNormalMode();
						turnKeepScreenActiveOff();
						stopPlayer();
					}
	            }
	            
	            synchronized (mListeners) {
	            	Iterator<ISipServiceListener> listenerIt = mListeners.iterator();
	               	while(listenerIt.hasNext())
	               	{
	               		ISipServiceListener l = listenerIt.next();
	               		l.onStatusSipCallEvent(c);
	               	}
	        	}	            
    		}

			// Removes the call for good. The same audio rule as for a closed call then decides
			// whether to leave call mode and release the locks.
			if (msg.what == 22)
			{
				sIncomingCall = false;
				LogAdapter.info(mTag,"CALL: RELEASED\n");
				c.cid=cid;
				c.did=did;
				c.mState = 3;
				mSipCalls.remove(c);

				synchronized (mListeners) {
					Iterator<ISipServiceListener> listenerIt = mListeners.iterator();
					while(listenerIt.hasNext())
					{
						ISipServiceListener l = listenerIt.next();
						l.onRemoveSipCallEvent(c);
					}
				}

				int c3 = 0;
				Iterator<SipCall> itlist2 = mSipCalls.iterator();
				while(itlist2.hasNext())
				{
					SipCall c2 = itlist2.next();
					if((c2.cid  > 0) && (c2.mState == 2))
						c3++;
				}

				if(c3 >= 1)
				{
					stopPlayer();
				}
				else
				{
					int c4 = 0;
					itlist2 = mSipCalls.iterator();
					while (itlist2.hasNext()) {
						SipCall c2 = itlist2.next();
						if ((c2.cid > 0) && (c2.mState < 2))
							c4++;
					}

					if (c4 == 0) {
						setAudioNormalMode();
						turnKeepScreenActiveOff();
						stopPlayer();
					}
				}
				return 0;
			}
			
			if(msg.what == 5 || msg.what == 6)
			{
				sIncomingCall = false;
				c.cid=cid;
				c.did=did;
				
				String reason = mAmsipTask.ameventgetreason(evt);
				int code = mAmsipTask.ameventgetstatuscode(evt);
				String hdr_to = mAmsipTask.ameventgetrequestheader(evt,"to",0);
				
				// The first provisional response above 100 moves a new call from state 0 to 1;
				// later responses do not change the state.
				if(c.mState == 0 && code>100)
					c.mState = 1;			

				LogAdapter.info(mTag,"CALL RINGING: "+c.mState+" "+hdr_to+" "+code+" "+reason+"\n");
				
				if (c.mState < 2)
				{
					synchronized (mListeners) {
						Iterator<ISipServiceListener> itlist2 = mListeners.iterator();
						while(itlist2.hasNext())
						{
							ISipServiceListener l = itlist2.next();
							l.onStatusSipCallEvent(c);
						}
					}

					// 180 and 183 start a local ringback tone, 182 plays a busy-style tone through
					// startCallWaitingTone, and 181 only notifies the listener.
					if (code==CALL_RINGING_CODE)
					{
						startRingbackTone();

						SipCallListener listener = c.getSipCallListener();
						if (listener != null)
							synchronized (listener) {
								listener.onRinging(c);
							}
						else
							LogAdapter.warn(mTag, "sipCalllistener.onRinging NULL");
					}
					else if (code==CALL_BEING_FORWARD_CODE)
					{
						SipCallListener listener = c.getSipCallListener();
						if (listener != null)
							synchronized (listener) {
								listener.onCallBeingForward(c);
							}
						else
							LogAdapter.warn(mTag,"sipCalllistener.onCallBeingForward NULL");
					}
					else if (code==CALL_PROGRESS_CODE)
					{
						startRingbackTone();

						SipCallListener listener = c.getSipCallListener();
						if (listener != null)
							synchronized (listener) {
								listener.onCallProgress(c);
							}
						else
							LogAdapter.warn(mTag,"sipCalllistener.onCallProgress NULL");
					}
					else if (code==CALL_WAITING_CODE)
					{
						startCallWaitingTone();

						SipCallListener listener = c.getSipCallListener();
						if (listener != null)
							synchronized (listener) {
								listener.onCallWaiting(c);
							}
						else
							LogAdapter.warn(mTag,"sipCalllistener.onCallWaiting NULL");
					}
				}
			}

			if(msg.what == 7)
			{
				sIncomingCall = false;
				c.cid=cid;
				c.did=did;
				
				String reason = mAmsipTask.ameventgetreason(evt);
				int code = mAmsipTask.ameventgetstatuscode(evt);
				String hdr_to = mAmsipTask.ameventgetrequestheader(evt,"to",0);
				// Dialog identifiers are stored from the answer before the state checks, including
				// for calls that are then ended.
				c.mDialogCallId = mAmsipTask.ameventgetrequestheader(evt,"Call-ID",0);
				c.mFromTag = mAmsipTask.ameventgetresponsefromparam(evt,"tag");
				c.mToTag = mAmsipTask.ameventgetresponsetoparam(evt,"tag");
				LogAdapter.info(mTag,"CALL ANSWERED: "+c.mState+" "+hdr_to+" "+code+" "+reason+"\n");
				
				// An answer for a call already ended locally (state 3) is closed with endCall
				// instead of being established.
				if (c.mState > 2)
				{
					c.endCall();
				}
				else {
					// On an established call, this answer completes a hold or resume that was
					// sent; the listener hears the outcome according to mOnHold, and the method
					// returns without re-announcing establishment.
					if(c.mState == 2){

						LogAdapter.debug(mTag,"For ongoing call 200 ok recieved.");
						SipCallListener listener = c.getSipCallListener();
						if (listener != null) {
							synchronized (listener) {

								if(c.mOnHold){
									listener.onCallHeld(c);
								}
								else{
									listener.onCallResume(c);
								}
							}
						}
						else {
							LogAdapter.warn(mTag, "sipCalllistener.onCallEstablished NULL");
						}

						return 0;
					}

					else {
						if (c.mState < 2) {
							c.mState = 2;
							synchronized (mListeners) {
								Iterator<ISipServiceListener> itlist2 = mListeners.iterator();
								while (itlist2.hasNext()) {
									ISipServiceListener l = itlist2.next();
									l.onStatusSipCallEvent(c);
								}
							}
							stopPlayer();

							// handle voice mode correctly
							setAudioInCallMode();
						}
					}
	                // Marks the call as part of a replacement when the To header of the answer
	                // contains "Replaces".
	                if (hdr_to.contains("Replaces")) {
	                	c.withReplaces = true;
	                }

					// outgoing call established
					SipCallListener listener = c.getSipCallListener();
					if (listener != null) {
						synchronized (listener) {
							listener.onCallEstablished(c);
						}
					}
					else
						LogAdapter.warn(mTag,"sipCalllistener.onCallEstablished NULL");

				}
			}
			
			// Failure handling: a missing code becomes 408 and a missing reason gets a default.
			// 491 (request pending) goes to onRequestPending, an established call gets onCallEnd,
			// and any other call gets onError.
			if(msg.what == 4 || msg.what==8 || msg.what==9 || msg.what==10 || msg.what==11 ) // timeout + removed
			{

				sIncomingCall = false;
				c.cid=cid;
				c.did=did;
				
				String reason = mAmsipTask.ameventgetreason(evt);
				int code = mAmsipTask.ameventgetstatuscode(evt);
				String hdr_to = mAmsipTask.ameventgetrequestheader(evt,"to",0);
				if(code<=0)
					code = 408;
				if(reason==null)
					reason = "Timeout - No Answer";
				
				int state = c.mState;
				if (c.mState < 3) {
					
					SipCallListener listener = c.getSipCallListener();
					if (listener != null) {
						synchronized (listener) {
							if (code == 491) {
								LogAdapter.debug("AmsipService","Request pending recieved for call :: "+c.mRemoteUri);
								listener.onRequestPending(c);
							} else {
								if(c.mState == 2) {
									listener.onCallEnd(c);
								} else {
									listener.onError(c, code, reason);
								}
							}
						}
					}
					else
						LogAdapter.warn(mTag,"sipCalllistener.onError NULL");
				}
				
				LogAdapter.info(mTag,"CALL: "+hdr_to+" "+code+" "+reason+"\n");

				// Calls not yet established are marked ended and their tones stopped, except for
				// 422 (session interval too small) and the 401 and 407 authentication challenges,
				// which leave the state unchanged.
				if (c.mState < 2 && code != 422  && code != 401  && code != 407)
				{
					c.mState = 3;

					synchronized (mListeners) {
						Iterator<ISipServiceListener> itlist2 = mListeners.iterator();
						while(itlist2.hasNext())
						{
							ISipServiceListener l = itlist2.next();
							l.onStatusSipCallEvent(c);
						}
					}						
        			stopPlayer();
				}
    		}

			if(msg.what==14)
			{
				String hdr_from = mAmsipTask.ameventgetrequestheader(evt,"from",0);
				LogAdapter.info(mTag,"REQUEST: "+hdr_from);

				String tranferHeader = getEventHeader(evt, "refer-to");
				String referredBy = getEventHeader(evt, "referred-by");

				String subscriptionState = getEventHeader(evt, "subscription-state");
				String event = getEventHeader(evt, "event");

				// An in-dialog REFER, which carries both Refer-To and Referred-By, is accepted
				// with 202 and followed by an active NOTIFY; a live call then gets
				// onCallTransferReceived with both values stored on it.
				if (tranferHeader!=null && referredBy!=null){
					mAmsipTask.amsessionanswerrequest(tid,did,202);

					// subscriptionState can be ignore because 202 means it is accepted.
					mAmsipTask.amsessionsendnotify(did, "active", "message/sipfrag", "", 0);

					if (c.mState < 3) {
						c.mTransferTo = tranferHeader;
						c.mTransferBy = referredBy;
						SipCallListener listener = c.getSipCallListener();
						if (listener != null) {
							synchronized (listener) {
								listener.onCallTransferReceived(c, tranferHeader, referredBy);
							}
						} else
							LogAdapter.warn(mTag, "sipCalllistener.onCallTransferReceived NULL");
					}
				}
				else if(subscriptionState!=null && subscriptionState.startsWith("active") && event!=null && event.equalsIgnoreCase("refer")){
					mAmsipTask.amsessionanswerrequest(tid,did,200);

					if (c.mState < 3) {

						SipCallListener listener = c.getSipCallListener();
						if (listener != null) {
							synchronized (listener) {
							}
						} else
							LogAdapter.warn(mTag, "sipCalllistener.onCallTransfer NULL");
					}
				}
				else {
					mAmsipTask.amsessionanswerrequest(tid, did, 200);
				}

			}

       		if(msg.what==16)
       		{
       			int code = mAmsipTask.ameventgetstatuscode(evt);
       			if(code==202)
       			{
   					if (c.mState < 3) {
   						
   	    				SipCallListener listener = c.getSipCallListener();
   	    				if (listener != null) {
	   	    				synchronized (listener) {
	   	    				}
   	    				}
   	    				else
   	    					LogAdapter.warn(mTag,"sipCalllistener.onCallTransferAccepted NULL");
   					}
       			}
       		}
       	}

		return 0;
	}

	private int onIncomingSubscriptionEvent(Message msg){
		return 0;
	}

	private int onOutgoingSubscriptionEvent(Message msg){
		return 0;
	}
	
	/**
	 * Case 0 is handled as success and case 1 as failure. Success notifies both listeners and arms
	 * the refresh alarm only if it is not already running; failure reports everything except 423
	 * and appends logs for feedback.
	 */
	private int onAmsipRegistrationEvent(Message msg) {
		
		long evt;
		if(msg.what >= 0)
			evt = (Long)msg.obj;
		else
			evt = 0;
		
		switch(msg.what){
		case 0:
			{
				String reason = mAmsipTask.ameventgetreason(evt);
				int code = mAmsipTask.ameventgetstatuscode(evt);
				String hdr_to = mAmsipTask.ameventgetrequestheader(evt,"from",0);
				LogAdapter.info(mTag,"REGISTRATION: "+hdr_to+" "+code+" "+reason+"\n");
				if(sSipRegListener != null)
					sSipRegListener.onRegistrationDone(hdr_to);
				if(refreshRegisterListner != null)
					refreshRegisterListner.onRegistrationDone(hdr_to);
				LogAdapter.info(mTag,"Registration Success. Code: " + code+ " Reason: "+reason);
					if(registerRefreshRunning==false){

						// Pulls the expires parameter from the Contact header: for
						// "<sip:u@h>;expires=120", splitting on ';' and removing "expires=" gives
						// "120". With a configured interval of 300 and rport enabled, the refresh
						// count becomes 4.
						String contactHeader = mAmsipTask.ameventgetresponseheader(evt, "contact", 0);
						String expire =null;
						if(contactHeader!=null && contactHeader.contains("expires")){
							for (String value :contactHeader.split(";")){
								if(value.contains("expires")){
									expire = value.replace("expires=","").trim();
								}
							}

							try {
								if(expire!=null && Integer.parseInt(expire)<mAccount.getRegisterInterval() && mAccount.isRportEnable()) {
									registerRefreshCount =4;
								}
							}
							catch (NumberFormatException nfe){
								LogAdapter.error("AmsipService", "Could not convert expire value in int. expire: " + expire);
							}
						}
						// The refresh alarm is armed only when the 200 OK carries a Contact
						// header; otherwise refreshes depend on a later registration success.
						if(contactHeader!=null) {
							LogAdapter.debug("AmsipService", "Received register expire: " + expire +" Set register refresh count: "+registerRefreshCount);
							startRegisterRefreshTimer(getApplicationContext(), mAccount.getRegisterInterval());
						}else{
							LogAdapter.debug("AmsipService","Contact header was not available in 200 OK of REGISTER");
						}
						sendNetworkAvailableBroadcast();
					}

			}
			break;
		case 1:
			{
				String reason = mAmsipTask.ameventgetreason(evt);
				int code = mAmsipTask.ameventgetstatuscode(evt);
				// A missing status code is reported as 408 with "Timeout" as the reason.
				if (code == 0)
					code = 408;
				if (reason == null)
					reason = "Timeout";

				String hdr_to = mAmsipTask.ameventgetrequestheader(evt,"from",0);
				LogAdapter.info(mTag,"REGISTRATION: "+hdr_to+" "+code+" "+reason+"\n");
				if(sSipRegListener != null)
				{
					if (code != 423) // dont populate expire interval error to ui
						sSipRegListener.onRegistrationFailed(hdr_to, code, reason);
				}
				if (refreshRegisterListner != null)
				{
					if (code != 423) // dont populate expire interval error to ui
						refreshRegisterListner.onRegistrationFailed(hdr_to, code, reason);
				}
				LogAdapter.error(mTag,"Registration failed. Code: "+code+ " Reason: "+reason);
				FeedbackFragment.appendADBLogs();
			}
			break;
		}
		return 0;
	}
	
	/**
	 * Handles message transactions. For 23, an inbound NOTIFY is ignored without an answer; any
	 * other request body is decoded as UTF-8, handed to SIPAdapter with its From header, and
	 * answered 200. For 27 the transaction is answered 200 and reported as failed; for 25 it is
	 * reported as successful.
	 */
	private int onReceiveIMEvent(Message msg) {
		if(msg.what==23)
		{
			long evt;
			evt = (Long)msg.obj;

			String method = mAmsipTask.ameventgetmethod(evt);
			if(method!=null && method.equalsIgnoreCase("notify"))
				return 0;

			byte [] dataArry =  mAmsipTask.ameventgetrequestbody(evt, 0);
			String from = mAmsipTask.ameventgetrequestheader(evt, "from", 0);
			if(dataArry!=null) {
				try {
					String json = new String(dataArry, StandardCharsets.UTF_8);
					SIPAdapter.getInstance(this).receiveIMData(from, json);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
			int _tid = mAmsipTask.ameventgettid(evt);
			mAmsipTask.ammessageanswer(_tid, 200);
		} if(msg.what == 27){

			long evt;
			if(msg.what >= 0)
				evt = (Long)msg.obj;
			else
				evt = 0;

			mAmsipTask.ameventgetrequestbody(evt, 0);
			mAmsipTask.ameventgetrequestheader(evt, "from", 0);
			try {
				int _tid = mAmsipTask.ameventgettid(evt);
				mAmsipTask.ammessageanswer(_tid, 200);
				SIPAdapter.getInstance(this).imFailedResponse(_tid);
			}catch (Exception e){
				e.printStackTrace();
			}
		}

		if(msg.what == 25){

			long evt;
			if(msg.what >= 0)
				evt = (Long)msg.obj;
			else
				evt = 0;

			mAmsipTask.ameventgetrequestbody(evt, 0);
			mAmsipTask.ameventgetrequestheader(evt, "from", 0);
			try {
				int _tid = mAmsipTask.ameventgettid(evt);
				SIPAdapter.getInstance(this).imSuccessResponse(_tid);
			}catch (Exception e){
				e.printStackTrace();
			}
		}

		return 0;
	}

	/**
	 * Stores the listener for later registration events. When registered, it sends a refresh with
	 * the current count and reports registering or failure; the registered path needs a non-null
	 * listener. When not registered, it asks the controller to register again and arms the delayed
	 * shutdown in case the app stays in the background.
	 */
	public int sendRefreshRegister(SipRegistrationListener listner) {

		int err = 0;
		this.refreshRegisterListner = listner;
		if (registration_id > 0) {
			LogAdapter.debug("AmsipService","before sending Register_am refresh.sendRefreshRegister WIfI: "+mConfiguration.getBoolean("wifi_mode", false)+" count: "+ registerRefreshCount);
			err = mAmsipTask.amregisterrefresh(registration_id, mAccount.getRegisterInterval(), registerRefreshCount);
			if (err >= 0) {
				refreshRegisterListner.onRegistering(mAccount.getIdentity());
			} else {
				refreshRegisterListner.onRegistrationFailed(mAccount.getIdentity() ,registration_id , "Registration failed");
			}
		}
		else{
			LogAdapter.debug("AmsipService","sendRefreshRegister: registration_id:"+registration_id+" called to reinit stack");
			try {
				MCController.getInstance().registerSip("",null);
				initiateAmsipStopTimer();

			} catch (SipRegistrationException e) {

				e.printStackTrace();
			}
		}
		return err;
	}

	/**
	 * Only announces availability once the native thread is running, so no broadcast reports a
	 * network the stack cannot use yet.
	 */
	private void sendNetworkAvailableBroadcast(){
		if (mAmsipTask.thread_started) {
			sendNetworkChangeBroadcast(true);
		}
	}

	/**
	 * Receivers get both whether a network is usable and whether it differs from the last one.
	 */
	private void sendNetworkChangeBroadcast(boolean available){
		Intent broadcast = new Intent("FILTER_NETWORK_RECONNECT");

		broadcast.putExtra("NETWORK_AVAILABLE", available);
		broadcast.putExtra("NETWORK_CHANGED", isNetworkChanged);
		LocalBroadcastManager.getInstance(MobileCare.app).sendBroadcast(broadcast);
	}
	/**
	 * Marks the app locked only when it is in the background and the passcode-on-network-change
	 * option is on.
	 */
	private void lockApp(){
		if(MCConstants.mIsAppInBackground && MCController.getInstance().isPasscodeOnNetworkChange()){

			MCConstants.mIsAppLockedInBackground = true;
			LogAdapter.debug("AmsipService","App was in background. Locked it.");
		}
	}

	/**
	 * This method is used for sending onError call back to all on going call on Network disconnected event
	 */
	private void throwNetworkDisconnectError() {

		if (mAmsipTask.thread_started)
		{
			Iterator<SipCall> itlist = mSipCalls.iterator();
			while (itlist.hasNext())
			{
				SipCall c = itlist.next();
				if (c.cid > 0 && c.did > 0) {
					SipCallListener listener = c.getSipCallListener();
					if (listener != null)
						synchronized (listener) {
							listener.onError(c,-10,"Network is not reachable");
						}
				}
			}
		}
	}
	/**
	 * Requests exclusive transient focus on the configured stream, applies the device workaround
	 * mode when it is non-negative, then switches to the in-call mode and solo stream unless solo
	 * is already on. The flags set at the end tell the audio input and output classes to become
	 * ready and restart.
	 */
	public void setAudioInCallMode() {
		
		if(mInCallAudioMode==true)
			return;
		LogAdapter.info(mTag,"AudioMode: MODE_IN_CALL" + " (using: "+AudioCompatibility.mAudiomanager_mode_internal+")");
        if (afChangeListener == null) {
    		// Define the callback method that receives audio focus change events
    		afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
    		    public void onAudioFocusChange(int focusChange) {
    		        // A transient loss drops solo and normal mode and pauses audio I/O; regaining
    		        // focus restores the in-call mode and solo stream. A permanent loss is only
    		        // logged.
    		        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
    		        {
    		        	LogAdapter.info(mTag,"OnAudioFocusChangeListener: AudioManager.AUDIOFOCUS_LOSS_TRANSIENT");
        				if (mSoloEnabled==true)
    					{
            				mAManager.setStreamSolo(AudioCompatibility.mAudiomanager_stream_type, false);
        					mAManager.setMode(AudioManager.MODE_NORMAL);
    					}
    					mSoloEnabled = false;

        				AudioInput.beready=false;
        				AudioOutput.beready=false;
    		        }
    		        else if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
    		        {
    		        	LogAdapter.info(mTag,"OnAudioFocusChangeListener: AudioManager.AUDIOFOCUS_GAIN");
    					if (mSoloEnabled==false)
    					{
	    					mAManager.setMode(AudioCompatibility.mAudiomanager_mode_internal);
					        mAManager.setStreamSolo(AudioCompatibility.mAudiomanager_stream_type, true);
    					}
    					mSoloEnabled = true;

        				AudioInput.beready=true;
        				AudioOutput.beready=true;
    		        }
    		        else if(focusChange == AudioManager.AUDIOFOCUS_LOSS) 
    		        {
    		        	LogAdapter.info(mTag,"OnAudioFocusChangeListener: AudioManager.AUDIOFOCUS_LOSS");

    		        }
    		    }
    		};
        }
        int result;
        
        try
        {
			// Request audio focus for playback
			result = mAManager.requestAudioFocus(afChangeListener,
			// Use the configured stream type.
					AudioCompatibility.mAudiomanager_stream_type,
			// Request exclusive transient focus.
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
			
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				LogAdapter.info(mTag,"AudioMode: requestAudioFocus granted");
			} 
        }
		catch (Exception e) {
			LogAdapter.info(mTag,"AudioMode: requestAudioFocus failure");
		}
				
		if (AudioCompatibility.mAudiomanager_wa_galaxyS >= 0) {
			mAManager.setMode(AudioCompatibility.mAudiomanager_wa_galaxyS);
		}
		
		if (mSoloEnabled==false)
		{
			mAManager.setMode(AudioCompatibility.mAudiomanager_mode_internal);

			AccessibilityManager accessibilityManager = (AccessibilityManager)this.getApplication().getApplicationContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
			// Accessibility MUST disable Solo mode... cool to pass to plain playback mode!
			if (!accessibilityManager.isEnabled())
		        mAManager.setStreamSolo(AudioCompatibility.mAudiomanager_stream_type, true);
		}
		mSoloEnabled = true;
				
		AudioInput.beready=true;
		AudioOutput.beready=true;
		AudioInput.restart=true;
		AudioOutput.restart=true;
		mInCallAudioMode=true;
	}
	
	/**
	 * Undoes setAudioInCallMode: the solo stream is released unless accessibility is on, the mode
	 * returns to normal, focus is abandoned and audio I/O is marked not ready.
	 */
	public void setAudioNormalMode() {
		
		if(mInCallAudioMode==false)
			return;

		LogAdapter.info(mTag,"AudioMode: MODE_NORMAL" + " (using: "+AudioCompatibility.mAudiomanager_mode_internal+")");
		
		if (mSoloEnabled==true)
		{
			AccessibilityManager accessibilityManager = (AccessibilityManager)this.getApplication().getApplicationContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
			// Accessibility MUST disable Solo mode... cool to pass to plain playback mode!
			if (!accessibilityManager.isEnabled())
				mAManager.setStreamSolo(AudioCompatibility.mAudiomanager_stream_type, false);
				
			mAManager.setMode(AudioManager.MODE_NORMAL);
		}
		
		mSoloEnabled = false;
		mInCallAudioMode=false;
		
        try
        {
        	mAManager.abandonAudioFocus(afChangeListener);
        }
		catch (Exception e) {
			LogAdapter.info(mTag,"AudioMode: requestAudioFocus failure");
		}
		
        AudioInput.beready=false;
		AudioOutput.beready=false;
	}
	
	/**
	 * Reads the earpiece gains from preferences. If the output value fails to parse, both gains
	 * stay 1.0; if only the input fails, the parsed output is kept. It then selects earpiece
	 * routing, earpiece audio processing and the compatibility capture source.
	 */
	public void setSpeakerModeOff() {

		LogAdapter.info(mTag,"AudioMode: setSpeakerModeOff");
		Float ampl_input = 1.0f;
		Float ampl_output = 1.0f;
		
		try
		{
			ampl_output = Float.valueOf(mConfiguration.getString("key_outputgain_speakeroff", "1.0"));
			ampl_input = Float.valueOf(mConfiguration.getString("key_inputgain_speakeroff", "1.0"));
		}
		catch(Exception ex)
		{
            LogAdapter.info(mTag,"setSpeakerModeOff: Exception for gain settings");
		}


		mAmsipTask.amoptionsetvolumegain(ampl_input.floatValue(), ampl_output.floatValue());
			
		if (ampl_output.floatValue() != 1.0f || ampl_input.floatValue() != 1.0f)
   			LogAdapter.info(mTag,"setSpeakerModeOff: amoptionsetvolumegain enabled (input="+ampl_input.floatValue()+"output="+ampl_output.floatValue()+")");
		
		if (AudioCompatibility.mAudiomanager_mode_internal != AudioCompatibility.mAudiomanager_mode_speakermode)
			mAManager.setMode(AudioCompatibility.mAudiomanager_mode_internal);
        
		mAManager.setSpeakerphoneOn(false);
		String value_apm_alternative = mConfiguration.getString("key_apm_alternative", "0");
		Boolean tmp = true;
		if (value_apm_alternative.equalsIgnoreCase("0"))
			webrtcapm_configure(tmp);
		else
			amsipapm_configure(tmp);

		if (AudioCompatibility.mAudiomanager_audio_source_internal != AudioInput.mAudiomanager_audio_source)
		{
    		LogAdapter.info(mTag,"setSpeakerModeOff:" + AudioCompatibility.mAudiomanager_audio_source_internal);
			AudioInput.mAudiomanager_audio_source = AudioCompatibility.mAudiomanager_audio_source_internal;
		}
		
	}
	
	/**
	 * Mirror of setSpeakerModeOff: speaker gains, speaker mode when it differs from the base mode,
	 * speakerphone on, speaker audio processing and the speaker capture source.
	 */
	public void setSpeakerModeOn() {

		LogAdapter.info(mTag,"AudioMode: setSpeakerModeOn");
		Float ampl_input = 1.0f;
		Float ampl_output = 1.0f;
		
		try
		{
			ampl_output = Float.valueOf(mConfiguration.getString("key_outputgain_speakeron", "1.0"));
			ampl_input = Float.valueOf(mConfiguration.getString("key_inputgain_speakeron", "1.0"));
		}
		catch(Exception ex)
		{
            LogAdapter.info(mTag,"setSpeakerModeOn: Exception for gain settings");
		}


		mAmsipTask.amoptionsetvolumegain(ampl_input.floatValue(), ampl_output.floatValue());
			
		if (ampl_output.floatValue() != 1.0f || ampl_input.floatValue() != 1.0f)
   			LogAdapter.info(mTag,"setSpeakerModeOn: amoptionsetvolumegain enabled (input="+ampl_input.floatValue()+"output="+ampl_output.floatValue()+")");
        
		if (AudioCompatibility.mAudiomanager_mode_internal != AudioCompatibility.mAudiomanager_mode_speakermode)
			mAManager.setMode(AudioCompatibility.mAudiomanager_mode_speakermode);

		mAManager.setSpeakerphoneOn(true);
		String value_apm_alternative = mConfiguration.getString("key_apm_alternative", "0");
		Boolean tmp = false;
		if (value_apm_alternative.equalsIgnoreCase("0"))
			webrtcapm_configure(tmp);
		else
			amsipapm_configure(tmp);
		if (AudioCompatibility.mAudiomanager_audio_source_speakermode != AudioInput.mAudiomanager_audio_source)
		{
    		LogAdapter.info(mTag,"setSpeakerModeOn:" + AudioCompatibility.mAudiomanager_audio_source_speakermode);
			AudioInput.mAudiomanager_audio_source = AudioCompatibility.mAudiomanager_audio_source_speakermode;
		}
		
	}
	
	 /**
     * Keep screen active, proximity sensor is inactive. Also, keep Wi-Fi from going to sleep.
     */
    public void turnKeepScreenActiveOn() {
    	
		PINSecurityAdapter.getInstance(MobileCare.app).overrideLock(true);

        try {
        	
            if (mScreenWakeLock != null && !mScreenWakeLock.isHeld()) {
                mScreenWakeLock.acquire();
            	if(mWifiLock!=null)
            		mWifiLock.acquire();
                
                if(mKeyguardLock!=null)
                	mKeyguardLock.disableKeyguard();
            }
        } catch (Exception e) {
        	LogAdapter.error(mTag,"turnKeepScreenActiveOn - exception\n",e);
        }
    }

    /**
     * Turn off keep screen active, allow proximity sensor to turn screen off.
     * Also, allow Wi-Fi to go to sleep.
     */
    public void turnKeepScreenActiveOff() {
    	
        // Releases the Wi-Fi lock and re-enables the keyguard only when the screen lock is held,
        // which pairs each release with the acquire in turnKeepScreenActiveOn.
        try {
        	
            if (mScreenWakeLock != null && mScreenWakeLock.isHeld()) {
                mScreenWakeLock.release();
            	if(mWifiLock!=null)
            		mWifiLock.release();
                
                if(mKeyguardLock!=null)
                	mKeyguardLock.reenableKeyguard();
            }
        } catch (Exception e) {
        	LogAdapter.error(mTag,"turnKeepScreenActiveOn - exception\n",e);
        }
    }

	/**
	 * Stops and releases any existing tone first, because ringback and waiting tones share
	 * mRingbackTone and only one generator is kept.
	 */
	private void startRingbackTone() {
		
		if(mRingbackTone!=null)
		{
			mRingbackTone.stopTone();
		}

		try
		{
			if(mRingbackTone!=null)
			{
				mRingbackTone.release();
				mRingbackTone = null;
			}
			mRingbackTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
			mRingbackTone.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK);
		}
		catch(Exception e)
		{
			//Can not play Tone
			e.printStackTrace();
		}
				
	}
	
	/**
	 * Same replacement rule as startRingbackTone, but plays a busy-style tone; it is used when the
	 * remote side reports 182.
	 */
	private void startCallWaitingTone() {
		
		if(mRingbackTone!=null)
		{
			mRingbackTone.stopTone();
		}

		try
		{
			if(mRingbackTone!=null)
			{
				mRingbackTone.release();
				mRingbackTone = null;
			}
			mRingbackTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
			mRingbackTone.startTone(ToneGenerator.TONE_SUP_BUSY);
		}
		catch(Exception e)
		{
			//Can not play Tone
			e.printStackTrace();
		}				
	}

	/**
	 * Stops vibration and any ringback or waiting tone; called after each call state change that
	 * should end local tones.
	 */
	public void stopPlayer() {
		if (mVibrator != null) {
			mVibrator.cancel();
		}

		if(mRingbackTone!=null)
		{
			mRingbackTone.stopTone();
			mRingbackTone.release();
			mRingbackTone = null;
		}
	}
	    
	/**
	 * Needs mConfiguration set and MCController available. Transport comes from the stored
	 * protocol, then the controller's TRANSPORT_LAYER, then "tcp". A missing interval keeps the
	 * account's current value, and a non-numeric one becomes 300.
	 */
	private void loadSipAccount() {
		
		mAccount.setDomain(mConfiguration.getString(KEY_DOMAIN, null));
		mAccount.setUserDomain(mConfiguration.getString(KEY_USER_DOMAIN, null));

		mAccount.setUserid(mConfiguration.getString(KEY_USER_NAME, null));
		try {
			mAccount.setPasswd(CryptoAdapter.decrypt(mConfiguration.getString(KEY_PASSWORD, null)));
		}
		catch (Exception e)
		{

		}

		// A failed or empty decryption falls back to the stored value as it is.
		if(mAccount.getPasswd() == null ||mAccount.getPasswd().isEmpty()) {
			// fall back to the stored value as is when it could not be decrypted
			mAccount.setPasswd(mConfiguration.getString(KEY_PASSWORD, null));
		}

		mAccount.setIdentity(mConfiguration.getString(KEY_IDENTITY, null));
		mAccount.setOutboundProxy(mConfiguration.getString(KEY_OUTBOUND_PROXY, null));

		String transportLayer = MCController.getInstance().getUserConfigParam("TRANSPORT_LAYER");
		LogAdapter.debug("AmsipService", "Transport layer from config is :"+transportLayer);
		if(transportLayer == null || transportLayer.isEmpty()) {
			transportLayer = "tcp";
		}
		LogAdapter.debug("AmsipService", "Final Transport layer is :"+transportLayer);
		mAccount.setTransport(mConfiguration.getString(KEY_PROTOCOL, transportLayer));

		mAccount.setPort(mConfiguration.getInt(KEY_PORT, 5060));
	
		String interval = mConfiguration.getString(KEY_INTERVAL, null);
		
		if (interval != null)
			try {
				mAccount.setRegisterInterval(Integer.valueOf(interval));
			} catch (Exception e) {
				mAccount.setRegisterInterval(300);
			}
		mAccount.setEchoCancellation(mConfiguration.getBoolean(KEY_ECHO_CANCELATION, false));
		mAccount.setMultipleDomainSupport(mConfiguration.getBoolean(KEY_MULTI_DOMAIN, false));
		mAccount.setEnableRport(mConfiguration.getBoolean(KEY_RPORT_ENABLE, false));
		mAccount.setDisplayName(mConfiguration.getString(KEY_DISPLAY_NAME, null));
	}
	
	/**
	 * Writes every account field; the password is encrypted and the interval is stored as a
	 * string, matching how loadSipAccount reads them.
	 */
	private void saveSipAccount(SipAccount account) {
		SharedPreferences.Editor editor = mConfiguration.edit();

		editor.putString(KEY_DOMAIN, account.getDomain());
		editor.putString(KEY_USER_DOMAIN, account.getUserDomain());

		editor.putString(KEY_USER_NAME, account.getUserid());
		editor.putString(KEY_PASSWORD, CryptoAdapter.encrypt(account.getPasswd()));
		editor.putString(KEY_IDENTITY, account.getIdentity());
		editor.putString(KEY_OUTBOUND_PROXY, account.getOutboundProxy());
		editor.putString(KEY_PROTOCOL, account.getTransport());
		editor.putInt(KEY_PORT, account.getPort());
		editor.putString(KEY_INTERVAL, "" + account.getRegisterInterval());
		editor.putBoolean(KEY_ECHO_CANCELATION, account.isEchoCancellation());
		editor.putBoolean(KEY_MULTI_DOMAIN, account.isMultipleDomainSupport());
		editor.putBoolean(KEY_RPORT_ENABLE, account.isRportEnable());
		editor.putString(KEY_DISPLAY_NAME, account.getDisplayName());
		
		editor.commit();
	}
	
	/**
	 * Removes exactly the keys that saveSipAccount writes, so a later load falls back to defaults.
	 */
	private void removeSipAccount() {
		SharedPreferences.Editor editor = mConfiguration.edit();

		editor.remove(KEY_DOMAIN);
		editor.remove(KEY_USER_DOMAIN);
		editor.remove(KEY_USER_NAME);
		editor.remove(KEY_PASSWORD);
		editor.remove(KEY_IDENTITY);
		editor.remove(KEY_OUTBOUND_PROXY);
		editor.remove(KEY_PROTOCOL);
		editor.remove(KEY_PORT);
		editor.remove(KEY_INTERVAL);
		editor.remove(KEY_ECHO_CANCELATION);
		editor.remove(KEY_MULTI_DOMAIN);
		editor.remove(KEY_RPORT_ENABLE);
		editor.remove(KEY_DISPLAY_NAME);
		
		editor.commit();
	}

	/**
	 * Updates the account in memory and in preferences; the next outgoing call's From header uses
	 * the new name.
	 */
	@Override
	public void changeDisplayName(String newDisplayName) {
		mAccount.setDisplayName(newDisplayName);
		SharedPreferences.Editor editor = mConfiguration.edit();
		editor.putString(KEY_DISPLAY_NAME, newDisplayName);
		editor.commit();
	}

	@Override
	public SipAccount getRegisteredUser() {
		return mAccount;
	}

	/**
	 * Saves the account and callbacks, then starts the stack. If the stack is already registered,
	 * startAmsipLayer returns at once, so the result reflects the existing registration.
	 */
	@Override
	public boolean register(SipAccount account, 
			PendingIntent callback,
			SipRegistrationListener listener) {
		mAccount = account;
		sIncomingCallPendingIntent = callback;

		sSipRegListener = listener;
		saveSipAccount(account);

		startAmsipLayer();

		return registration_id > 0;
	}

	@Override
	public boolean unregister(boolean clearAccountInfo) {
		// Success is any result of 0 or above from StopAmsipLayer, including the case where it was
		// already stopped.
		int err = StopAmsipLayer();
		if(clearAccountInfo)
			removeSipAccount();
		return err >= 0;
	}

	/**
	 * Attaches the listener to the stored call with this stack id and returns it, or returns null
	 * when no call matches.
	 */
	@Override
	public SipCall receiveCall(int callId, SipCallListener listener) {
		SipCall result = null;
		for (int i=0; i<mSipCalls.size();i++) {
			result = mSipCalls.get(i);
			if (result.cid == callId) {
				result = mSipCalls.get(i);
				result.setListener(listener);
				break;
			}
			result  =null;
		}
		return result;
	}

	/**
	 * Starts the call, then looks it up by the returned id to attach the listener; returns null
	 * when the call was refused or the stack failed.
	 */
	@Override
	public SipCall makeCall(String to, SipCallListener listener, boolean isVideoCall) {
		
		int callId=initiateOutgoingCall(to, isVideoCall);
		SipCall result = null;
		if (callId>0) {

			for (int i=0; i<mSipCalls.size();i++) {
				result = mSipCalls.get(i);
				if (result.cid == callId) {
					result = mSipCalls.get(i);
					result.setListener(listener);
					break;
				}
				result  =null;
			}

		}
		if (result != null && to.contains("Replaces")) {
			result.withReplaces = true;
		}


		return result;
	}

	/**
	 * Passes the REFER straight to the stack and returns its result code.
	 */
	@Override
	public int transferCall(int callId, String target, String replaces) {
		
		return mAmsipTask.amsessionrefer(callId, target, replaces);
	}

	/**
	 * Returns -999 without an account, otherwise the stack transaction id, which later arrives as
	 * a success or failure event. The target is normalized like an outgoing call address, except
	 * that a trailing "<" is not checked.
	 */
	@Override
	public int sendSipIm(String from, String baseMsg) {

		int tid = -1 ;
		if (!mAccount.isDefined()) {
			tid = -999;
			LogAdapter.debug(mTag,"failed response ");
			return tid;
		}

		from = from.trim();
		if (!from.startsWith("sip:") && !from.startsWith("\"") && !from.endsWith(">") )
			from = String.format("sip:%s@%s", from, mAccount.getDomain());


		String route = "";
		if (mAccount.getOutboundProxy() != null && mAccount.getOutboundProxy().length() != 0) {
			route = "<sip:"+mAccount.getOutboundProxy()+";lr>";
		}
		else {
			route = null;
		}

		tid = mAmsipTask.ammessagesend(mAccount.getIdentity(), from, "sip:"+mAccount.getDomain(), route, baseMsg);
		LogAdapter.debug(mTag,"chat IM value _tid in sendSipToIm "+tid);

		return tid;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		// Locks the app whenever its task is swiped away while the service keeps running.
		MCController.getInstance().forcedLockApp();
		LogAdapter.debug("AmsipService", "Task removed App lock initiate");
	}

	/**
	 * Sends a refresh only while registered, but always re-arms the alarm with the current
	 * interval, so refreshes keep being scheduled until stopRegisterRefreshTimer cancels them.
	 */
	public class RegisterRefreshBroadcastReceiver extends BroadcastReceiver
	{


		@Override
		public void onReceive(Context context, Intent intent) {

			LogAdapter.debug("AmsipService","Register refresh for registration id: "+registration_id );

			if(registration_id > 0){
				LogAdapter.debug("AmsipService","before sending Register_am refresh.RegisterRefreshBroadcastReceiver WIfI: "+mConfiguration.getBoolean("wifi_mode", false)+" count: "+ registerRefreshCount );
				mAmsipTask.amregisterrefresh(registration_id, mAccount.getRegisterInterval(), registerRefreshCount);
			}
			startRegisterRefreshTimer(context,mAccount.getRegisterInterval());
		}//onReceive
	}

	/**
	 * Ends every stored call. Their removal from the list comes later through the stack's release
	 * events.
	 */
	public class EndAllCallsReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {

			if (mSipCalls != null ) {
				Iterator<SipCall> itlist = mSipCalls.iterator();
				while (itlist != null && itlist.hasNext()) {
					SipCall c = itlist.next();
					c.endCall();
				}
			}

		}//onReceive

	}//class EndAllCallsReceiver

}
