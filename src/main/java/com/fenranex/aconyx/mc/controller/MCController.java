package com.fenranex.aconyx.mc.controller;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import androidx.core.app.NotificationCompat;
import com.beldanix.vbyantisip.AmsipService;
import com.fenranex.aconyx.mc.AutoUpdateConfigReceiver;
import com.fenranex.aconyx.mc.MCActivitySelector;
import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MCStorage;
import com.fenranex.aconyx.mc.MeetingAlertReceiver;
import com.fenranex.aconyx.mc.MessageReminderReceiver;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.call.IncomingCallListener;
import com.fenranex.aconyx.mc.custom.view.MCCustomDialog;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCNotificationDetails;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.NativeAddrBookUtil;
import com.fenranex.aconyx.mc.util.ParcelableMap;
import com.fenranex.aconyx.mc.util.PresenceManager;
import com.fenranex.aconyx.mc.view.MCAlertScreen;
import com.fenranex.aconyx.mc.view.MCAuthenticate;
import com.fenranex.aconyx.mc.view.MCConversationScreen;
import com.fenranex.aconyx.mc.view.MCLockApp;
import com.fenranex.aconyx.mc.view.MCMyMeetingsScreen;
import com.fenranex.aconyx.mc.view.MCOnCall;
import com.fenranex.aconyx.mc.view.MCOnCallPending;
import com.fenranex.aconyx.mc.view.MCPatientHomeScreen;
import com.fenranex.aconyx.mc.view.PermanentConferenceTask;
import com.fenranex.aconyx.mc.view.feature_monitor.response.MoniterNotesAddResponse;
import com.fenranex.aconyx.mc.view.feature_monitor.response.MoniterNotesListResponse;
import com.fenranex.aconyx.mc.view.tablet.MCTAlertContainer;
import com.fenranex.aconyx.mc.view.tablet.MCTMessageContainer;
import com.fenranex.aconyx.mc.view.tablet.MCTMyMeetingsContainer;
import com.fenranex.aconyx.mc.view.tablet.MCTOnCallContainer;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.AddressGroup;
import com.fenranex.aconyx.mcf.addressbook.AddressbookAdapter;
import com.fenranex.aconyx.mcf.addressbook.AddressbookException;
import com.fenranex.aconyx.mcf.addressbook.AddressbookSearchFilter;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.addressbook.ContactLabel;
import com.fenranex.aconyx.mcf.addressbook.ContactPractice;
import com.fenranex.aconyx.mcf.addressbook.Department;
import com.fenranex.aconyx.mcf.addressbook.Language;
import com.fenranex.aconyx.mcf.addressbook.Speciality;
import com.fenranex.aconyx.mcf.alerts.Alert;
import com.fenranex.aconyx.mcf.alerts.AlertAdapter;
import com.fenranex.aconyx.mcf.alerts.AlertSettings;
import com.fenranex.aconyx.mcf.alerts.PatientDetails;
import com.fenranex.aconyx.mcf.assignment.AssignmentAdapter;
import com.fenranex.aconyx.mcf.assignment.addPatient.response.AddPatientResponse;
import com.fenranex.aconyx.mcf.assignment.cancelAssignment.request.PatientToBeDeleted;
import com.fenranex.aconyx.mcf.assignment.cancelAssignment.response.CancelAssignmentResponse;
import com.fenranex.aconyx.mcf.assignment.createAssignment.request.PatientToBeAdded;
import com.fenranex.aconyx.mcf.assignment.createAssignment.response.CreateAssignmentResponse;
import com.fenranex.aconyx.mcf.assignment.getAssignment.response.GetAssignmentResponse;
import com.fenranex.aconyx.mcf.assignment.removePatient.request.PatientToBeRemoved;
import com.fenranex.aconyx.mcf.assignment.removePatient.response.RemovePatientResponse;
import com.fenranex.aconyx.mcf.assignment.shiftLeader.response.GetShiftLeaderResponse;
import com.fenranex.aconyx.mcf.authentication.AuthenticationAdapter;
import com.fenranex.aconyx.mcf.chat.ChatSession;
import com.fenranex.aconyx.mcf.chat.IMResponseListener;
import com.fenranex.aconyx.mcf.coldfeed.request.getColdfeed.ColdFeedListRequest;
import com.fenranex.aconyx.mcf.coldfeed.request.uploadColdfeed.ColdFeedUploadRequest;
import com.fenranex.aconyx.mcf.configuration.ConfigurationAdapter;
import com.fenranex.aconyx.mcf.configuration.ConfigurationParameter;
import com.fenranex.aconyx.mcf.diagnostics.DiagnosticAdapter;
import com.fenranex.aconyx.mcf.diagnostics.DiagnosticReport;
import com.fenranex.aconyx.mcf.echart.ClinicianRole;
import com.fenranex.aconyx.mcf.echart.EChartAdapter;
import com.fenranex.aconyx.mcf.echart.EChartClinicalNotesMain;
import com.fenranex.aconyx.mcf.echart.EChartException;
import com.fenranex.aconyx.mcf.echart.EChartImagingReportDetailMain;
import com.fenranex.aconyx.mcf.echart.EChartImagingReportMain;
import com.fenranex.aconyx.mcf.echart.EChartLabResultHistoryMain;
import com.fenranex.aconyx.mcf.echart.EChartLabResultMain;
import com.fenranex.aconyx.mcf.echart.EChartMedicationReportMain;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.echart.EChartPatientDetails;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.echart.EChartVitalHistoryMain;
import com.fenranex.aconyx.mcf.echart.EChartVitalReportMain;
import com.fenranex.aconyx.mcf.echart.RequestCarrier;
import com.fenranex.aconyx.mcf.echart.SendPatientAdapter;
import com.fenranex.aconyx.mcf.echart.selfAssignRequest.ResponseSelfAssign;
import com.fenranex.aconyx.mcf.fcm.FCMAdapter;
import com.fenranex.aconyx.mcf.fcm.PushyAdapter;
import com.fenranex.aconyx.mcf.fcm.sipStatus.SipStatusAdaptor;
import com.fenranex.aconyx.mcf.fcm.sipStatus.commonResponse.CommonResponse;
import com.fenranex.aconyx.mcf.fcm.sipStatus.notifyCall.NotifyCallRequestHelper;
import com.fenranex.aconyx.mcf.feedback.FeedbackAdapter;
import com.fenranex.aconyx.mcf.freemiumInvite.request.SalesContactDetailsRequest;
import com.fenranex.aconyx.mcf.freemiumInvite.request.SendInviteRequest;
import com.fenranex.aconyx.mcf.groupPolicy.request.GroupListWithDetailRequest;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.helper.MCFResponse;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.microbiology.MicroBiologyAdapter;
import com.fenranex.aconyx.mcf.mmc.ConferenceDetails;
import com.fenranex.aconyx.mcf.mmc.MyMeeting;
import com.fenranex.aconyx.mcf.mmc.MyMeetingsAdapter;
import com.fenranex.aconyx.mcf.mmc.MyMeetingsException;
import com.fenranex.aconyx.mcf.mmcChat.Chat;
import com.fenranex.aconyx.mcf.mmcChat.ChatParticipant;
import com.fenranex.aconyx.mcf.mmcChat.ChatRoomAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.oncall.OnCallAdapter;
import com.fenranex.aconyx.mcf.oncall.OnCallPendingSchedule;
import com.fenranex.aconyx.mcf.oncall.OnCallSchedule;
import com.fenranex.aconyx.mcf.operatorUpdate.request.GetOperatorDetailsRequest;
import com.fenranex.aconyx.mcf.operatorUpdate.updateRequest.UpdateOperatorDetailsRequest;
import com.fenranex.aconyx.mcf.otp.OTPAdapter;
import com.fenranex.aconyx.mcf.pager.Message;
import com.fenranex.aconyx.mcf.pager.MessageAdapter;
import com.fenranex.aconyx.mcf.pager.MessageAddress;
import com.fenranex.aconyx.mcf.pager.MessageStatusReport;
import com.fenranex.aconyx.mcf.pager.MessageTemplate;
import com.fenranex.aconyx.mcf.pinsecurity.PINSecurityAdapter;
import com.fenranex.aconyx.mcf.pinsecurity.PINSettings;
import com.fenranex.aconyx.mcf.screenshare.ScreenShareAdapter;
import com.fenranex.aconyx.mcf.screenshare.ScreenShareClientListener;
import com.fenranex.aconyx.mcf.sip.SIPAdapter;
import com.fenranex.aconyx.mcf.sip.SipCallLogs;
import com.fenranex.aconyx.mcf.sip.SipCallLogsException;
import com.fenranex.aconyx.mcf.sip.SipException;
import com.fenranex.aconyx.mcf.sip.SipRegistrationException;
import com.fenranex.aconyx.mcf.sip.SipRegistrationListener;
import com.fenranex.aconyx.mcf.sip.SipUserProfile;
import com.fenranex.aconyx.mcf.storage.preferences.PreferenceAdapter;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import com.fenranex.aconyx.mcf.telemedicine.TeleMedicineAdapter;
import com.fenranex.aconyx.mcf.telemedicine.TeleMedicineException;
import com.fenranex.aconyx.mcf.telemedicine.TeleMedicineFilter;
import com.fenranex.aconyx.mcf.telemedicine.VideoVisitSession;
import com.fenranex.aconyx.mcf.userprofile.SecurityQuestions;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;
import com.fenranex.aconyx.mcf.userprofile.UserProfileAdapter;
import com.fenranex.aconyx.mcf.userprofile.UserSoundProfile;
import com.fenranex.aconyx.mcf.userprofile.updateShiftTime.response.UpdateShiftTimeResponse;
import com.fenranex.aconyx.mcf.workflow.WorkFlowAdapter;
import com.google.gson.Gson;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import me.leolin.shortcutbadger.ShortcutBadger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hub between the screens and the mcf adapters: a singleton that keeps the session state,
 * calls the adapters for each feature and hands results back to the registered listeners.
 */
public class MCController {

    // ---- Foundation: singleton, session state, configuration, listener registries ----

    private static final String TAG = "MCController";

    /*
     * Keys of the configuration map that the provisioning server returns for a hospital (first entry
     * of "configuration-list") and that configure() stores through ConfigurationAdapter. Every value
     * is a string.
     */
    /** Main MCF server: the URL all JSON messages are posted to; upload/download paths are appended to it. */
    public static final String CONFIG_KEY_MCF_SERVER = "mcf-server-url";
    /** Account number of the organisation, sent as "account-no" in every message. */
    public static final String CONFIG_KEY_ACCOUNT_NO = "account-no";
    /** Name of the hospital the device is configured for. */
    public static final String CONFIG_KEY_HOSPITAL_NAME = "hospital-name";
    /** OTP server base URL (/generateOTP and /validateOTP are appended). */
    public static final String CONFIG_KEY_OTP_SERVER = "otp-server-url";
    /** Meetings (MMC) server base URL (/mmc/v1/... is appended; the chat websocket uses its host too). */
    public static final String CONFIG_KEY_MMC_SERVER = "mmc-server-url";
    /** Server for file upload and download; when absent the MCF server is used. */
    public static final String CONFIG_KEY_FILE_SERVER = "file-server-url";
    /** SIP registrar domain. */
    public static final String CONFIG_KEY_SIP_DOMAIN = "sip-domain";
    /** SIP outbound proxy. */
    public static final String CONFIG_KEY_SIP_PROXY = "sip-proxy";
    /** SIP port. */
    public static final String CONFIG_KEY_SIP_PORT = "sip-port";
    /** STUN server used by the SIP engine. */
    public static final String CONFIG_KEY_SIP_STUN_SERVER = "sip-stun-server";
    /** IM chat (CIM) server as host[:port], without scheme ("http://" + value + "/CIM/..."). */
    public static final String CONFIG_KEY_SIP_CHAT_SERVER = "sip-chat-server";
    /** Host[:port] of the meeting chat websocket; when absent the MMC server is used. */
    public static final String CONFIG_KEY_WEBSOCKET_HOST = "websocket-host";

    private static MCController sInstance;

    /** Session id of the logged-in user as returned by authentication. */
    private String mSessionId;
    /** Account number of the organisation (configuration CONFIG_KEY_ACCOUNT_NO). */
    private String mAccountNo;

    /** Left-menu/screen listener told about new notifications (one at a time: the screen in front). */
    private MCViewListener mNotificationListener;
    /** Home screen listener. */
    private MCViewListener mHomeViewListener;
    /** Screens showing contacts' presence. */
    private final List<AutoRefreshListener> mAutoRefreshListeners = new ArrayList<AutoRefreshListener>();
    /** Ticks the screens showing presence every contact refresh interval (on the main thread). */
    private final Handler mAutoRefreshHandler = new Handler(Looper.getMainLooper());
    private final Runnable mAutoRefreshTick = new Runnable() {
        @Override
        public void run() {
            notifyContactStatusRefreshed();
            scheduleAutoRefresh();
        }
    };

    private MCController() {
    }

    public static synchronized MCController getInstance() {
        if (sInstance == null) {
            sInstance = new MCController();
        }
        return sInstance;
    }

    /** The application context. */
    public Context getContext() {
        return MobileCare.app;
    }

    /** The logged-in user, or null. */
    public UserProfile getAppUser() {
        return MobileCare.getAppUser();
    }

    /** User name (id) of the logged-in user, or null. */
    public String getAppUserName() {
        UserProfile user = MobileCare.getAppUser();
        return user != null ? user.getUserId() : null;
    }

    public String getSessionId() {
        if (mSessionId == null && MobileCare.getAppUser() != null) {
            return MobileCare.getAppUser().getSessionId();
        }
        return mSessionId;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    public String getAccountNo() {
        if (mAccountNo == null) {
            mAccountNo = getConfigValue(CONFIG_KEY_ACCOUNT_NO);
        }
        return mAccountNo;
    }

    public void setAccountNo(String accountNo) {
        mAccountNo = accountNo;
    }

    /** Value sent as the Authorization header of file uploads and downloads: the session id, null before login. */
    public String getAuthToken() {
        return getSessionId();
    }

    // -- configuration --

    public ConfigurationAdapter getConfigurationAdapter() {
        return ConfigurationAdapter.getInstance(getContext(), MCConstants.CONFIG_SERVER_URL);
    }

    /** A value of the stored configuration map, or null. */
    public String getConfigValue(String key) {
        HashMap<String, String> configurations = getConfigurationAdapter().getConfigurations();
        return configurations != null ? configurations.get(key) : null;
    }

    public String getMCFServer() {
        return getConfigValue(CONFIG_KEY_MCF_SERVER);
    }

    public String getOTPServer() {
        return getConfigValue(CONFIG_KEY_OTP_SERVER);
    }

    public String getMMCServer() {
        return getConfigValue(CONFIG_KEY_MMC_SERVER);
    }

    public String getSipDomain() {
        return getConfigValue(CONFIG_KEY_SIP_DOMAIN);
    }

    public String getSipProxy() {
        return getConfigValue(CONFIG_KEY_SIP_PROXY);
    }

    public String getSipPort() {
        return getConfigValue(CONFIG_KEY_SIP_PORT);
    }

    public String getSipStunServer() {
        return getConfigValue(CONFIG_KEY_SIP_STUN_SERVER);
    }

    public String getSipChatServer() {
        return getConfigValue(CONFIG_KEY_SIP_CHAT_SERVER);
    }

    public String getWebSocketHost() {
        String host = getConfigValue(CONFIG_KEY_WEBSOCKET_HOST);
        return host != null && host.length() > 0 ? host : getMMCServer();
    }

    public String getHospitalName() {
        return getConfigValue(CONFIG_KEY_HOSPITAL_NAME);
    }

    /** Profile adapter for the logged-in user on the MCF server. */
    public UserProfileAdapter getUserProfileAdapter() {
        return new UserProfileAdapter(getMCFServer(), getAccountNo(), getSessionId(), MobileCare.getAppUser());
    }

    // -- listener registries --

    public void setNotificationListener(MCViewListener listener) {
        mNotificationListener = listener;
    }

    public void removeNotificationListener() {
        mNotificationListener = null;
    }

    public void setHomeViewListener(MCViewListener listener) {
        mHomeViewListener = listener;
    }

    public void removeHomeViewListener() {
        mHomeViewListener = null;
    }

    public void setAutoRefreshListener(AutoRefreshListener listener) {
        synchronized (mAutoRefreshListeners) {
            if (listener != null && !mAutoRefreshListeners.contains(listener)) {
                mAutoRefreshListeners.add(listener);
            }
        }
        scheduleAutoRefresh();
    }

    public void removeAutoRefreshListener(AutoRefreshListener listener) {
        synchronized (mAutoRefreshListeners) {
            mAutoRefreshListeners.remove(listener);
        }
        scheduleAutoRefresh();
    }

    /** Next auto-refresh tick one contact refresh interval from now, while any listener is registered. */
    private void scheduleAutoRefresh() {
        mAutoRefreshHandler.removeCallbacks(mAutoRefreshTick);
        synchronized (mAutoRefreshListeners) {
            if (!mAutoRefreshListeners.isEmpty()) {
                mAutoRefreshHandler.postDelayed(mAutoRefreshTick, getContactRefreshInterval());
            }
        }
    }

    /**
     * The auto-refresh tick: tells every registered AutoRefreshListener to refresh the presence of
     * the contacts it shows.
     */
    public void notifyContactStatusRefreshed() {
        List<AutoRefreshListener> listeners;
        synchronized (mAutoRefreshListeners) {
            listeners = new ArrayList<AutoRefreshListener>(mAutoRefreshListeners);
        }
        for (AutoRefreshListener listener : listeners) {
            listener.refreshContactStatus();
        }
    }

    /** Tells the screen in front (left menu counters) and the home screen that notifications changed. */
    public void notifyNotificationsChanged() {
        MCViewListener listener = mNotificationListener;
        if (listener != null) {
            listener.updateMenu();
        }
        MCViewListener home = mHomeViewListener;
        if (home != null) {
            home.refreshView();
        }
    }

    // -- configuration keys that are not server addresses --

    /** Organisation domain the device was configured with (the provisioning server echoes it in each entry). */
    public static final String CONFIG_KEY_DOMAIN = "domain";
    /** Sender id used to register for push (FCM / Pushy). */
    public static final String CONFIG_KEY_PUSH_SENDER_ID = "push-sender-id";

    /*
     * Keys of the user configuration (get-user-configuration-response "setting-key"), read with
     * getUserConfigParam.
     */
    /** "0" turns the app lock (PIN) off for the user; any other value or none keeps it on. */
    public static final String CONFIG_PARAM_APP_LOCK = "APP_LOCK_ENABLED";
    /** "0" signs the user out when the app restarts instead of resuming the session. */
    public static final String CONFIG_PARAM_AUTO_LOGIN = "AUTO_LOGIN_ENABLED";
    /** "1" makes the app refuse to run on a rooted device. */
    public static final String CONFIG_PARAM_ROOT_CHECK = "ROOT_CHECK_ENABLED";
    /** "0" hides the camera as a source of pictures. */
    public static final String CONFIG_PARAM_CAMERA_OPTION = "CAMERA_OPTION_ENABLED";
    /** "0" hides the gallery as a source of pictures. */
    public static final String CONFIG_PARAM_GALLERY_OPTION = "GALLERY_OPTION_ENABLED";
    /** Country code put in front of local numbers, e.g. "+1". */
    public static final String CONFIG_PARAM_COUNTRY_CODE = "ENTERPRISE_COUNTRY_CODE";
    /** Prefix put between the country code and a ten-digit number. */
    public static final String CONFIG_PARAM_NUMBER_PREFIX = "NUMBER_PREFIX_CODE";
    /** Hours between two automatic refreshes of the configuration; "0" or none: no refresh. */
    public static final String CONFIG_PARAM_AUTO_CONFIG_REFRESH = "AUTO_CONFIG_REFRESH_INTERVAL";
    /** Comma separated package names of screen tracking apps; while one runs, screens are secured. */
    public static final String CONFIG_PARAM_TRACKER_PROCESSES = "TRACKER_PROCESSES";

    /*
     * Keys of PreferenceAdapter's preferences.
     */
    /** The signed-in user (JSON of UserProfile). */
    public static final String PREF_KEY_APP_USER = "app_user";
    /** Devices (model names, or "ALL") that must use Pushy instead of FCM, comma separated. */
    public static final String PREF_KEY_PUSHY_DEVICES = "pushy_enabled_devices";
    /** Notice from the server (FCM "activity-notice") shown once on the next screen. */
    public static final String PREF_KEY_NOTICE_TYPE = "notice_type";
    public static final String PREF_KEY_NOTICE_CONTENT = "notice_content";
    /** Interval (hours) the configuration refresh alarm was last armed with. */
    public static final String PREF_KEY_AUTO_CONFIG_INTERVAL = "last_auto_config_refresh_interval";
    /** Version code of the app that last signed in. */
    public static final String PREF_KEY_VERSION_CODE = "version_code";

    /** The app lock feature is built in; whether it is on for the user is isApplockEnabled(). */
    public static boolean IS_LOCK_APP_ENABLED = true;

    /** Id of the notification channel all the app's notifications use. */
    public static final String NOTIFICATION_CHANNEL_ID = "mc_notifications";
    /** Id of the ongoing notification shown while a call runs in the background. */
    public static final int FOREGROUND_NOTIFICATION_ID = 2567;

    private static final int AUTO_CONFIG_REQUEST_CODE = 4101;

    private boolean mCallMode;
    private boolean mCallInBackground;
    private Thread mRegisterThread;
    private ContentObserver mContactsObserver;

    // -- user configuration --

    /** Value of a user configuration parameter, or null. */
    public String getUserConfigParam(String key) {
        ConfigurationParameter param = getConfigurationAdapter().loadConfigurationsParamsFromDB().get(key);
        return param != null ? param.getValue() : null;
    }

    private boolean isUserConfigParamOn(String key, boolean defaultValue) {
        String value = getUserConfigParam(key);
        if (value == null || value.trim().length() == 0) {
            return defaultValue;
        }
        value = value.trim();
        return !(value.equals("0") || value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no"));
    }

    /**
     * Fetches the signed-in user's configuration from the server (stored by ConfigurationAdapter);
     * without a connection the stored one is returned.
     */
    public HashMap<String, ConfigurationParameter> getAllUserConfigParams() throws NetworkException, IOException {
        String[] userInfo = getSavedUserInfo();
        HashMap<String, ConfigurationParameter> params = null;
        if (userInfo.length > 0 && getMCFServer() != null) {
            params = getConfigurationAdapter().getUserConfigurationsFromServer(getMCFServer(), userInfo[0],
                    userInfo[1], getHospitalName());
        }
        if (params == null || params.isEmpty()) {
            params = getConfigurationAdapter().loadConfigurationsParamsFromDB();
        }
        return params;
    }

    /**
     * Asks the provisioning server again for the configuration of the domain this device was
     * configured with, and stores the entry of the configured hospital.
     */
    public boolean updateConfigurations() throws NetworkException, IOException {
        String domain = getConfigValue(CONFIG_KEY_DOMAIN);
        if (domain == null || domain.length() == 0) {
            return false;
        }
        HashMap<String, HashMap<String, String>> options = getConfigurationAdapter().getConfigOptionsFromServer(domain);
        if (options == null || options.isEmpty()) {
            return false;
        }
        HashMap<String, String> configuration = options.get(getHospitalName());
        if (configuration == null) {
            configuration = options.values().iterator().next();
        }
        return configure(configuration);
    }

    /**
     * Arms (or re-arms, when the interval changed) the alarm that refreshes the configuration every
     * CONFIG_PARAM_AUTO_CONFIG_REFRESH hours; an interval of 0 cancels it.
     */
    public void checkForAutoConfigUpdateTime(Context context) {
        int hours = 0;
        String value = getUserConfigParam(CONFIG_PARAM_AUTO_CONFIG_REFRESH);
        if (value != null) {
            try {
                hours = Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                LogAdapter.trace("checkForAutoConfigUpdateTime", e);
            }
        }
        SharedPreferences prefs = PreferenceAdapter.getInstance(context).getPreferences();
        int lastHours = prefs.getInt(PREF_KEY_AUTO_CONFIG_INTERVAL, 0);
        if (hours == lastHours) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AutoUpdateConfigReceiver.class);
        PendingIntent pendingIntent = getPendingIntentForBroadcast(context, AUTO_CONFIG_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
        if (hours > 0) {
            long interval = hours * AlarmManager.INTERVAL_HOUR;
            alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, interval,
                    pendingIntent);
        }
        PreferenceAdapter.getInstance(context).getPreferenceEditor().putInt(PREF_KEY_AUTO_CONFIG_INTERVAL, hours).apply();
    }

    public String getEnterpriseCountryCode() {
        String code = getUserConfigParam(CONFIG_PARAM_COUNTRY_CODE);
        return code != null && code.trim().length() > 0 ? code.trim() : "+1";
    }

    public String getNumberPrefixCode() {
        String prefix = getUserConfigParam(CONFIG_PARAM_NUMBER_PREFIX);
        return prefix != null ? prefix.trim() : "";
    }

    public boolean isRootCheckEnabled() {
        return isUserConfigParamOn(CONFIG_PARAM_ROOT_CHECK, false);
    }

    public boolean canPickFromGallery() {
        return isUserConfigParamOn(CONFIG_PARAM_GALLERY_OPTION, true);
    }

    /** Pictures can be taken: the device has a camera and the user configuration allows it. */
    public static boolean isCameraOptionAvailableForView() {
        return MobileCare.app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                && getInstance().isUserConfigParamOn(CONFIG_PARAM_CAMERA_OPTION, true);
    }

    // -- signed-in user, saved in preferences --

    public void saveUserInPreference(UserProfile user) {
        if (user == null) {
            return;
        }
        SharedPreferences.Editor editor = PreferenceAdapter.getInstance(getContext()).getPreferenceEditor();
        editor.putString(PREF_KEY_APP_USER, new Gson().toJson(user));
        List<String> pushyDevices = user.getPushyDeviceIdList();
        if (pushyDevices != null && !pushyDevices.isEmpty()) {
            StringBuilder devices = new StringBuilder();
            for (String device : pushyDevices) {
                if (devices.length() > 0) {
                    devices.append(',');
                }
                devices.append(device);
            }
            editor.putString(PREF_KEY_PUSHY_DEVICES, devices.toString());
        }
        editor.apply();
    }

    /** The user saved by saveUserInPreference; an empty profile when none is saved. */
    public UserProfile getUserFromPreference() {
        String json = PreferenceAdapter.getInstance(getContext()).getPreferences().getString(PREF_KEY_APP_USER, null);
        UserProfile user = null;
        if (json != null) {
            try {
                user = new Gson().fromJson(json, UserProfile.class);
            } catch (RuntimeException e) {
                LogAdapter.trace("getUserFromPreference", e);
            }
        }
        return user != null ? user : new UserProfile();
    }

    public List<String> getPushyEnabledDeviceToPreference(Context context) {
        String devices = PreferenceAdapter.getInstance(context).getPreferences().getString(PREF_KEY_PUSHY_DEVICES, null);
        if (devices == null || devices.length() == 0) {
            return new ArrayList<String>();
        }
        return new ArrayList<String>(Arrays.asList(devices.split(",")));
    }

    public int getVersionCodeFromPreference(Context context) {
        return PreferenceAdapter.getInstance(context).getPreferences().getInt(PREF_KEY_VERSION_CODE, 0);
    }

    /** {userId, password} as saved at sign-in, or an empty array. */
    public String[] getSavedUserInfo() {
        String userId = getConfigValue(CONFIG_KEY_USER_ID);
        String password = getConfigValue(CONFIG_KEY_PASSWORD);
        if (userId == null || userId.length() == 0 || password == null) {
            return new String[0];
        }
        return new String[]{userId, password};
    }

    public int getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogAdapter.trace("getAppVersion", e);
            return 0;
        }
    }

    // -- session resume and app lock --

    /**
     * True while a signed-in user was restored from the preferences at start and the session has not
     * been resumed in this process yet (autoLogin and authenticateUser set the session).
     */
    public boolean getAutoLoginStatus() {
        return getAuthenticationStatus() && mSessionId == null;
    }

    /** The user configuration lets a restarted app resume the session. */
    public boolean isAutoLoginEnable() {
        return isUserConfigParamOn(CONFIG_PARAM_AUTO_LOGIN, true);
    }

    /** After an update, the app signs in again with the saved credentials when it may resume sessions. */
    public boolean isAfterUpdateAutoLoginEnabled() {
        return isAutoLoginEnable() && getSavedUserInfo().length > 0;
    }

    public boolean isApplockEnabled() {
        return IS_LOCK_APP_ENABLED && isUserConfigParamOn(CONFIG_PARAM_APP_LOCK, true);
    }

    public boolean isAppLocked() {
        return PINSecurityAdapter.getInstance(MobileCare.app).isAppLocked();
    }

    /** Locks the app now (screen off, return from background) when the app lock is on. */
    public void forcedLockApp() {
        if (isApplockEnabled() && getAuthenticationStatus()) {
            PINSecurityAdapter.getInstance(MobileCare.app).forcedLockApp();
        }
    }

    /** Screens of a user who may not capture the screen are kept out of screenshots and recordings. */
    public void setSecureScreenShots(Activity activity) {
        UserProfile user = MobileCare.getAppUser();
        if (user != null && !user.isScreenCaptureEnabled()) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * While one of the screen tracking apps the configuration names is running, the activity's window
     * is secured.
     */
    public void checkTrackerRunningProcesses(Activity activity) {
        String trackers = getUserConfigParam(CONFIG_PARAM_TRACKER_PROCESSES);
        if (trackers == null || trackers.trim().length() == 0) {
            return;
        }
        android.app.ActivityManager manager = (android.app.ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<android.app.ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return;
        }
        for (android.app.ActivityManager.RunningAppProcessInfo process : processes) {
            for (String tracker : trackers.split(",")) {
                if (tracker.trim().length() > 0 && process.processName.startsWith(tracker.trim())) {
                    LogAdapter.info(TAG, "Tracker running: " + process.processName);
                    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                            WindowManager.LayoutParams.FLAG_SECURE);
                    return;
                }
            }
        }
    }

    /** Shows the notice the server sent (saved by saveNoticeToPreference) once, then forgets it. */
    public void displayNoticeDialog(final Activity activity) {
        final SharedPreferences prefs = PreferenceAdapter.getInstance(activity).getPreferences();
        String content = prefs.getString(PREF_KEY_NOTICE_CONTENT, null);
        if (content == null || content.length() == 0 || activity.isFinishing()) {
            return;
        }
        String type = prefs.getString(PREF_KEY_NOTICE_TYPE, "");
        final MCCustomDialog dialog = new MCCustomDialog(activity, MCCustomDialog.TYPE_INFO, true, type, content);
        dialog.setConfirmationText(R.string.ok);
        dialog.setOnConfirmationListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        PreferenceAdapter.getInstance(activity).getPreferenceEditor().remove(PREF_KEY_NOTICE_TYPE)
                .remove(PREF_KEY_NOTICE_CONTENT).apply();
        dialog.show();
    }

    // -- calls --

    public boolean isCallMode() {
        return mCallMode;
    }

    /** Set by the call screens while a call is set up or connected. */
    public void setCallMode(boolean callMode) {
        mCallMode = callMode;
        if (!callMode) {
            mCallInBackground = false;
        }
    }

    public boolean isCallInBackground() {
        return mCallInBackground;
    }

    public void setCallInBackground(boolean callInBackground) {
        mCallInBackground = callInBackground;
    }

    public Thread getRegisterThread() {
        return mRegisterThread;
    }

    public void setRegisterThread(Thread registerThread) {
        mRegisterThread = registerThread;
    }

    /** Fetches the call log threads from the server and stores them, so missed calls are listed. */
    public ArrayList<SipCallLogs> getCallLogsThread()
            throws NetworkException, IOException, SipCallLogsException, UnavailableStorageException {
        ArrayList<SipCallLogs> logs = SIPAdapter.getCallLogsThread(getMCFServer(), getAccountNo(), getAppUserName(),
                getSessionId(), SIPAdapter.CALL_TYPE_ALL, 0, 0);
        if (logs != null) {
            MobileCare.getMCStorage().insertCallLogs(logs);
        }
        return logs;
    }

    /** The IM chat messages not read yet, one notification per chat. */
    public List<MCNotificationDetails> getChatNotifications() {
        return new ArrayList<MCNotificationDetails>(getRecievedUnreadMsgsMap().values());
    }

    // -- profile --

    /**
     * Changes the signed-in user's presence status ("Available", "Busy", "Away") and video visit
     * status on the server; on success the saved user follows.
     */
    public boolean changeStatus(String status, boolean telemedStatus) throws NetworkException, IOException {
        String result = getUserProfileAdapter().changeStatus(status, telemedStatus);
        boolean success = result != null && result.equalsIgnoreCase("success");
        UserProfile user = MobileCare.getAppUser();
        if (success && user != null) {
            user.setCurrentMCStatus(status);
            user.setTeleMedicineStatus(telemedStatus);
            saveUserInPreference(user);
        }
        return success;
    }

    /** Uploads the picture at filePath as the user's avatar; on success the user's avatar file is imageName. */
    public boolean changeUserAvatarPicture(String filePath, String imageName) throws NetworkException, IOException {
        String result = getUserProfileAdapter().uploadUserAvatarPicture(filePath);
        boolean success = result != null && result.equalsIgnoreCase("success");
        UserProfile user = MobileCare.getAppUser();
        if (success && user != null) {
            user.setAvtarFileName(imageName);
            saveUserInPreference(user);
        }
        return success;
    }

    public boolean removeUserAvatarPicture() throws NetworkException, IOException {
        String result = getUserProfileAdapter().removeUserAvatarPicture();
        boolean success = result != null && result.equalsIgnoreCase("success");
        UserProfile user = MobileCare.getAppUser();
        if (success && user != null) {
            user.setAvtarFileName("");
            saveUserInPreference(user);
        }
        return success;
    }

    /** An image (name + ".png") from the app's external files folder, or null. */
    public Bitmap createBitmap(String imageName, String folder) {
        File file = new File(new File(getContext().getExternalFilesDir(null), folder), imageName + ".png");
        if (!file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    // -- push and phone book --

    /** Registers for Pushy push messages and tells the MCF server the registration id (on a worker thread). */
    public void registerPushy() {
        PushyAdapter.getInstance(getContext()).startPushy(getMCFServer(), getAccountNo(), getAppUserName(),
                getSessionId(), getConfigValue(CONFIG_KEY_PUSH_SENDER_ID));
    }

    /** Observer of the device contacts: a change loads the phone book again. */
    public synchronized ContentObserver getObserver() {
        if (mContactsObserver == null) {
            mContactsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    LogAdapter.debug(TAG, "Device contacts changed");
                    new NativeAddrBookUtil(MobileCare.app).loadNativeAddrBook();
                }
            };
        }
        return mContactsObserver;
    }

    // -- notifications --

    public static PendingIntent getPendingIntentForBroadcast(Context context, int requestCode, Intent intent, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }

    /** Creates the app's notification channel (Android O and later). */
    public static void createNotificationChannel(Context context, NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null
                && notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /** A notification builder on the app's channel with the app icon. */
    public static NotificationCompat.Builder getNotificationBuilder(Context context) {
        createNotificationChannel(context, (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher);
    }

    /** The ongoing notification of the running call and SIP service; a tap opens the app. */
    public static Notification foregroundNotification(Context context) {
        Intent intent = new Intent(context, MCActivitySelector.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(context, FOREGROUND_NOTIFICATION_ID, intent, flags);
        return getNotificationBuilder(context)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(getInstance().isCallMode() ? R.string.notification_call_running
                        : R.string.notification_app_running))
                .setOngoing(true)
                .setContentIntent(contentIntent)
                .build();
    }

    /** Shows the number of pending notifications on the launcher icon and refreshes the menus. */
    public void updateNotificationBadge() {
        int count = MCUtil.getAllNotifivationCount();
        if (count > 0) {
            ShortcutBadger.applyCount(getContext(), count);
        } else {
            ShortcutBadger.removeCount(getContext());
        }
        notifyNotificationsChanged();
    }

    // ---- Onboarding, login and app security ----

    /*
     * Keys of the configuration map (provisioning) read before anyone has signed in.
     */
    /** App mode: "0" MC, "1" Unify, "2" MC and Unify mixed (see MobileCare.setAppMode). */
    public static final String CONFIG_KEY_APP_MODE = "app-mode";
    /** "1" shows the sign-up link on the sign-in screen. */
    public static final String CONFIG_KEY_SIGN_UP_SUPPORTED = "sign-up-supported";
    /** "1" hides the forgot-password link on the sign-in screen. */
    public static final String CONFIG_KEY_FORGOT_PASSWORD_DISABLED = "forgot-password-disabled";
    /** Domain appended to a user id typed without one ("user" becomes "user@domain"). */
    public static final String CONFIG_KEY_USER_DOMAIN = "user-domain";

    /*
     * Keys of the signed-in user's credentials, kept in the configuration storage beside the
     * configuration map (ConfigurationAdapter.saveLoginInfoInDB / saveUserInfoInDB).
     */
    public static final String CONFIG_KEY_USER_ID = "user-id";
    public static final String CONFIG_KEY_PASSWORD = "password";
    /** "1" once this user passed the one-time password check on this device. */
    public static final String CONFIG_KEY_OTP_STATUS = "otp-status";

    /** Key under which ConfigurationAdapter keeps the licence key of the user configuration. */
    public static final String CONFIG_PARAM_LICENSE = "license-value";
    /** User configuration key: seconds of idle time after which the app asks for the PIN. */
    public static final String CONFIG_PARAM_APP_LOCK_TIMEOUT = "APP_LOCK_TIMEOUT";
    private static final int DEFAULT_APP_LOCK_TIMEOUT_SECONDS = 300;

    /** responseCode of the OTP server for a generated or a valid one-time password. */
    private static final String OTP_RESPONSE_SUCCESS = "200";

    /** Adapter of the last authentication, kept for its failure reason, agreement URL and login option. */
    private AuthenticationAdapter mAuthAdapter;
    /** Session of an authentication that waits for the one-time password. */
    private String mPendingOTPSessionId;
    private String mPwdChangeFailureReason;
    private String mPINChangeFailureReason;
    /** Set while the server has signed this device out because the account signed in elsewhere. */
    private boolean mForcedLogout;

    /**
     * Stores the configuration map of the chosen hospital.
     */
    public boolean configure(HashMap<String, String> configurations) {
        boolean status = getConfigurationAdapter().configure(configurations);
        // The account number belongs to the configuration; read it again from the new one.
        setAccountNo(null);
        applyAppMode();
        return status;
    }

    /** Sets the app mode the configuration names, if it names one. */
    private void applyAppMode() {
        String mode = getConfigValue(CONFIG_KEY_APP_MODE);
        if (mode != null && mode.trim().length() > 0) {
            try {
                MobileCare.setAppMode(Integer.parseInt(mode.trim()));
            } catch (NumberFormatException e) {
                LogAdapter.trace("applyAppMode", e);
            }
        }
    }

    private String getLoginDeviceId() {
        return Settings.Secure.getString(MobileCare.app.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Signs the user in.
     *
     * @return 1 signed in, 2 the password must be changed, 3 another user is still signed in on
     * this device, 4 the app is not configured, 5 a one-time password is needed, 6 the PIN must be
     * changed, 608 the organisation has no licence for Android, 0 the server refused (see
     * getAuthFailureReason, getAgreementUrl, getForcedloginOption).
     */
    public int authenticateUser(String userId, String password, boolean fcmEnabled,
            int agreementStatus, int forcedLogin)
            throws NetworkException, IOException, UnavailableStorageException {
        ConfigurationAdapter configAdapter = getConfigurationAdapter();
        configAdapter.initConfigurations();
        String server = getMCFServer();
        if (!configAdapter.isConfigured() || server == null || server.length() == 0) {
            return 4;
        }
        applyAppMode();

        UserProfile current = MobileCare.getAppUser();
        if (getAuthenticationStatus() && current.getUserId() != null
                && !current.getUserId().equalsIgnoreCase(userId)) {
            return 3;
        }

        LogAdapter.debug(TAG, "authenticateUser: " + userId + " push: " + (fcmEnabled ? "FCM" : "Pushy"));
        mForcedLogout = false;
        mAuthAdapter = new AuthenticationAdapter(server, getAccountNo(), userId, password);
        boolean authenticated = mAuthAdapter.authenticate(getLoginDeviceId(), MobileCare.getAppMode(),
                "" + getAppVersion(MobileCare.app), agreementStatus, forcedLogin);
        if (!authenticated) {
            return 0;
        }
        UserProfile user = mAuthAdapter.getAuthUser();

        // The licence comes with the user configuration; a refused platform ends the sign-in here.
        HashMap<String, ConfigurationParameter> params = configAdapter.getUserConfigurationsFromServer(
                server, userId, password, getHospitalName());
        ConfigurationParameter license = (params != null) ? params.get(CONFIG_PARAM_LICENSE) : null;
        if (license == null) {
            license = configAdapter.loadConfigurationsParamsFromDB().get(CONFIG_PARAM_LICENSE);
        }
        try {
            MCLicenseManager.initialize(MobileCare.app, System.currentTimeMillis(),
                    license != null ? license.getValue() : null);
        } catch (RuntimeException e) {
            // A key that does not parse enables nothing: the stored licence stays as it was.
            LogAdapter.trace("authenticateUser licence", e);
        }
        if (!MCLicenseManager.isAndroidSupported()) {
            try {
                mAuthAdapter.logout(user.getSessionId());
            } catch (NetworkException | IOException e) {
                LogAdapter.trace("authenticateUser logout", e);
            }
            user.setSessionId("");
            MobileCare.setAppUser(user);
            return MCLicenseManager.ANDROID_LICENSE_NOT_AVAILABLE;
        }

        if (isOTPRequired(userId)) {
            mPendingOTPSessionId = user.getSessionId();
            return 5;
        }

        setSessionId(user.getSessionId());
        user.setCurrentLoginTime(System.currentTimeMillis());
        MobileCare.setAppUser(user);
        saveUserInPreference(user);

        HashMap<String, String> loginInfo = new HashMap<String, String>(2);
        loginInfo.put(CONFIG_KEY_USER_ID, userId);
        loginInfo.put(CONFIG_KEY_PASSWORD, password);
        configAdapter.saveLoginInfoInDB(loginInfo);
        configAdapter.initConfigurations();
        try {
            syncAddressbook();
        } catch (NetworkException | IOException e) {
            LogAdapter.trace("authenticateUser syncAddressbook", e);
        }

        initPinSecurity();
        if (user.getPasscode() != null && user.getPasscode().length() > 0) {
            // The server keeps the user's PIN; it unlocks the app on this device too.
            PINSecurityAdapter.getInstance(MobileCare.app).setPIN(user.getPasscode());
        }

        if (user.isChangePasswordRequired()) {
            return 2;
        } else if (user.isChangePasscodeRequired()) {
            return 6;
        }
        return 1;
    }

    /**
     * In Unify mode with an OTP server configured, a user must pass the one-time password check
     * once per device.
     */
    private boolean isOTPRequired(String userId) {
        String otpServer = getOTPServer();
        if (MobileCare.getAppMode() != MobileCare.APP_MODE_UNIFY || otpServer == null
                || otpServer.length() == 0) {
            return false;
        }
        return !(userId.equalsIgnoreCase(getConfigValue(CONFIG_KEY_USER_ID)) && "1".equals(getOTPFlag()));
    }

    private OTPAdapter getOTPAdapter(String userId, String password) {
        return new OTPAdapter(getOTPServer(), getAccountNo(), userId, password,
                mPendingOTPSessionId, getLoginDeviceId());
    }

    /** Asks the OTP server to send the signing-in user a one-time password. */
    public boolean generateLoginOTP(String userId, String password) throws NetworkException, IOException {
        return OTP_RESPONSE_SUCCESS.equals(getOTPAdapter(userId, password).generateOTP());
    }

    /**
     * Checks the one-time password; a valid one is remembered for this user, so the next sign-in
     * goes through.
     */
    public boolean validateLoginOTP(String userId, String password, String otp)
            throws NetworkException, IOException {
        if (!OTP_RESPONSE_SUCCESS.equals(getOTPAdapter(userId, password).validateOTP(otp))) {
            return false;
        }
        HashMap<String, String> userInfo = new HashMap<String, String>(3);
        userInfo.put(CONFIG_KEY_USER_ID, userId);
        userInfo.put(CONFIG_KEY_PASSWORD, password);
        userInfo.put(CONFIG_KEY_OTP_STATUS, "1");
        saveUserInfoInDB(userInfo);
        return true;
    }

    public String getAuthFailureReason() {
        if (mAuthAdapter == null) {
            return MobileCare.app.getString(R.string.authentication_failed);
        }
        return mAuthAdapter.getAuthFailureReason();
    }

    public String getAgreementUrl() {
        return mAuthAdapter != null ? mAuthAdapter.getAgreementUrl() : null;
    }

    public String getForcedloginOption() {
        return mAuthAdapter != null ? mAuthAdapter.getForcedLoginOption() : null;
    }

    /** True while a user is signed in: the stored user holds a session. */
    public boolean getAuthenticationStatus() {
        UserProfile user = MobileCare.getAppUser();
        return user != null && user.getSessionId() != null && user.getSessionId().length() > 0;
    }

    /**
     * Resumes the stored session when the app starts again: the session, the app mode and the PIN
     * lock are restored, and a heartbeat tells whether the server still knows the session.
     */
    public void autoLogin() {
        final UserProfile user = MobileCare.getAppUser();
        final String server = getMCFServer();
        if (!getAuthenticationStatus() || server == null) {
            return;
        }
        applyAppMode();
        setSessionId(user.getSessionId());
        initPinSecurity();
        new Thread() {
            @Override
            public void run() {
                try {
                    new AuthenticationAdapter(server, getAccountNo(), user.getUserId(), "")
                            .sendHearbeatRequest(user.getSessionId());
                } catch (NetworkException e) {
                    LogAdapter.trace("autoLogin heartbeat", e);
                    if (e.getErrorCode() == NetworkAdapter.SESSION_TIMEOUT_ERROR) {
                        logoutUser(user.getUserId(), false);
                        MCAuthenticate.actionSessionTimeout(MobileCare.app);
                    }
                } catch (IOException e) {
                    LogAdapter.trace("autoLogin heartbeat", e);
                }
            }
        }.start();
    }

    /**
     * Arms the idle PIN lock for the signed-in user when the app lock is enabled.
     */
    private void initPinSecurity() {
        PINSecurityAdapter pinAdapter = PINSecurityAdapter.getInstance(MobileCare.app);
        int timeout = DEFAULT_APP_LOCK_TIMEOUT_SECONDS;
        String value = getUserConfigParam(CONFIG_PARAM_APP_LOCK_TIMEOUT);
        if (value != null && value.trim().length() > 0) {
            try {
                timeout = Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                LogAdapter.trace("initPinSecurity", e);
            }
        }
        pinAdapter.setPinSettings(new PINSettings(MCLockApp.class, timeout));
        if (isApplockEnabled()) {
            pinAdapter.onApplicationIdleLock();
            PINSecurityAdapter.setAppLastUsedTime();
        } else {
            pinAdapter.offApplicationIdleLock();
        }
    }

    /**
     * Signs the user out: the server is told when notifyServer is set, then the session, the SIP
     * registration, the PIN lock, the saved password and the user's stored data are cleared. The
     * user id stays, to be filled in on the sign-in screen.
     */
    public void logoutUser(String userId, boolean notifyServer) {
        UserProfile user = MobileCare.getAppUser();
        String sessionId = (user != null) ? user.getSessionId() : getSessionId();
        String server = getMCFServer();
        if (notifyServer && server != null && sessionId != null && sessionId.length() > 0) {
            try {
                new AuthenticationAdapter(server, getAccountNo(), userId, "").logout(sessionId);
            } catch (NetworkException | IOException e) {
                LogAdapter.trace("logoutUser", e);
            }
        }
        try {
            unregisterSip(true);
        } catch (Exception e) {
            LogAdapter.trace("logoutUser unregisterSip", e);
        }
        PINSecurityAdapter.getInstance(MobileCare.app).offApplicationIdleLock();
        // These adapters keep the user they were made for; the next user gets new ones.
        AddressbookAdapter.clearInstance();
        MyMeetingsAdapter.clearInstance();
        TeleMedicineAdapter.clearInstance();
        setSessionId(null);
        if (user != null) {
            user.setSessionId("");
            saveUserInPreference(user);
        }
        HashMap<String, String> loginInfo = new HashMap<String, String>(1);
        loginInfo.put(CONFIG_KEY_PASSWORD, "");
        saveUserInfoInDB(loginInfo);
        try {
            MobileCare.deleteMCStorage();
        } catch (UnavailableStorageException e) {
            LogAdapter.trace("logoutUser deleteMCStorage", e);
        }
        LogAdapter.info("User logged out: " + userId);
    }

    public boolean isForcedLogout() {
        return mForcedLogout;
    }

    /** Marks (or clears) a sign-out the server forced because the account signed in elsewhere. */
    public void setForcedLogout(boolean forcedLogout) {
        mForcedLogout = forcedLogout;
    }

    /** The user id with the configured user domain appended when it has none. */
    public String appendDomainToUser(String userId) {
        String domain = getConfigValue(CONFIG_KEY_USER_DOMAIN);
        if (userId != null && !userId.contains("@") && domain != null && domain.trim().length() > 0) {
            return userId + "@" + domain.trim();
        }
        return userId;
    }

    public boolean isSignUpSupported() {
        return "1".equals(getConfigValue(CONFIG_KEY_SIGN_UP_SUPPORTED));
    }

    public boolean isForgotPwdDisabled() {
        return "1".equals(getConfigValue(CONFIG_KEY_FORGOT_PASSWORD_DISABLED));
    }

    /** Logo of the configured hospital, served by the MCF server. */
    public String getLogoURL() {
        String server = getMCFServer();
        if (server == null) {
            return null;
        }
        return server + "/LogoDownloadServlet?phoneType=ANDROID&accountNo=" + getAccountNo();
    }

    /** Name under which the hospital logo is cached (ImageDownloader adds ".png"). */
    public String getLogoName() {
        return "hospital_logo_" + getAccountNo();
    }

    /** A cached image (name + ".png") of the app's external files directory, or null. */
    public Bitmap fetchBitmap(String name, String directory) {
        return createBitmap(name, directory);
    }

    // -- saved credentials --

    public void saveUserInfoInDB(HashMap<String, String> userInfo) {
        ConfigurationAdapter configAdapter = getConfigurationAdapter();
        configAdapter.saveUserInfoInDB(userInfo);
        configAdapter.initConfigurations();
    }

    public boolean isUserInfoStored() {
        String userId = getConfigValue(CONFIG_KEY_USER_ID);
        String password = getConfigValue(CONFIG_KEY_PASSWORD);
        return userId != null && userId.length() > 0 && password != null && password.length() > 0;
    }

    /** "1" once the saved user passed the one-time password check. */
    public String getOTPFlag() {
        return getConfigValue(CONFIG_KEY_OTP_STATUS);
    }

    // -- passwords, security questions and PIN --

    /** Profile adapter that also works before sign-in, when no user is stored. */
    private UserProfileAdapter getProfileAdapter(String userId) {
        UserProfile user = MobileCare.getAppUser();
        if (user == null || (userId != null && !userId.equalsIgnoreCase(user.getUserId()))) {
            user = new UserProfile();
            user.setUserId(userId);
        }
        return new UserProfileAdapter(getMCFServer(), getAccountNo(), getSessionId(), user);
    }

    /**
     * Changes the password. The callers pass the new password, a mode or OTP status that the
     * request has no field for, and then a security question id and its answer (empty outside the
     * forced change, where the user picks them anew).
     *
     * @return 1 changed, 2 matches a previous password, 0 failed (see getPwdChangeFailureReason)
     */
    public int changePassword(String userId, String newPassword, String mode, String question,
            String answer) throws NetworkException, IOException {
        if (userId == null && MobileCare.getAppUser() != null) {
            userId = MobileCare.getAppUser().getUserId();
        }
        String oldPassword = "";
        if (userId != null && userId.equalsIgnoreCase(getConfigValue(CONFIG_KEY_USER_ID))
                && getConfigValue(CONFIG_KEY_PASSWORD) != null) {
            oldPassword = getConfigValue(CONFIG_KEY_PASSWORD);
        }
        LogAdapter.debug(TAG, "changePassword for " + userId + " mode " + mode);
        UserProfileAdapter adapter = getProfileAdapter(userId);
        int result = adapter.changePassword(userId, oldPassword, newPassword, question, answer);
        mPwdChangeFailureReason = adapter.getPasswordChangeFailureReason();
        return result;
    }

    public String getPwdChangeFailureReason() {
        return mPwdChangeFailureReason;
    }

    public ArrayList<SecurityQuestions> getSecurityQuestions() throws NetworkException, IOException {
        return getProfileAdapter(null).getSecurityQuestions();
    }

    /**
     * Checks the answer to a security question. The request names the user in its question field,
     * the only one it has for it; the server knows the question by its id.
     */
    public boolean validateSecurityQuestion(String userId, String questionId, String answer)
            throws NetworkException, IOException {
        String status = getProfileAdapter(userId).validateSqcQes(questionId, userId, answer);
        return status != null && status.equalsIgnoreCase("success");
    }

    /**
     * Changes the PIN on the server; once changed, the new PIN unlocks the app.
     *
     * @return 4 changed, 5 matches a previous PIN, 3 failed (see getPINChangeFailureReason)
     */
    public int changePasscode(String passcode) throws NetworkException, IOException {
        UserProfileAdapter adapter = getUserProfileAdapter();
        int result = adapter.changePasscode(passcode);
        mPINChangeFailureReason = adapter.getPINChangeFailureReason();
        if (result == UserProfileAdapter.PASSCODE_CHANGED) {
            PINSecurityAdapter.getInstance(MobileCare.app).setPIN(passcode);
            if (MobileCare.getAppUser() != null) {
                MobileCare.getAppUser().setPasscode(passcode);
                saveUserInPreference(MobileCare.getAppUser());
            }
        }
        return result;
    }

    public String getPINChangeFailureReason() {
        return mPINChangeFailureReason;
    }

    public boolean validatePIN(String pin) {
        return PINSecurityAdapter.getInstance(MobileCare.app).validatePIN(pin);
    }

    /** Idle-lock alarm: locks the app once the idle time has passed. */
    public void lockApp() {
        PINSecurityAdapter.getInstance(MobileCare.app).lockApp();
    }

    // -- sign-up --

    private UserProfileAdapter getSignUpAdapter() {
        return new UserProfileAdapter(getMCFServer(), getAccountNo(), "", new UserProfile());
    }

    /**
     * Registers a new user from the sign-up form; the server then sends a one-time password to
     * the user. The form's patient details (SSN, race, next of kin, relationship, emergency
     * contact, insurance) have no field in the sign-up request.
     *
     * @return "success", or the server's reason
     */
    public String registerUser(String userId, String mobileNo, String firstName, String lastName,
            String email, String addressLineOne, String addressLineTwo, String city, String state,
            String zipCode, String country, String dob, String ssn, String race, String nextOfKin,
            String relationship, String emergencyContact, String insuranceCompany,
            String policyNumber, String groupNumber) throws NetworkException, IOException {
        String address = addressLineTwo.length() > 0 ? addressLineOne + ", " + addressLineTwo : addressLineOne;
        return getSignUpAdapter().registerUser(userId, "", firstName, lastName, email, mobileNo,
                address, city, state, country, zipCode, "", dob,
                MobileCare.app.getResources().getConfiguration().locale.getLanguage(),
                TimeZone.getDefault().getID(), "", "", "ANDROID", getLoginDeviceId(), "");
    }

    public String validateSignUpOTP(String userId, String otp) throws NetworkException, IOException {
        return getSignUpAdapter().validateSignUpOTP(userId, otp);
    }

    public String resendSignUpOTP(String userId) throws NetworkException, IOException {
        return getSignUpAdapter().resendSignUpOTP(userId);
    }

    // -- preferences cleared on the sign-in screen --

    /** Drops the unsent conversation texts of the previous user. */
    public void removeMessageDraftsfromPreference(Context context) {
        context.getSharedPreferences(MESSAGE_DRAFTS_PREFERENCE, Context.MODE_PRIVATE).edit().clear().apply();
    }

    public void removePushyEnabledDeviceToPreference(Context context) {
        PreferenceAdapter.getInstance(context).getPreferenceEditor().remove(PREF_KEY_PUSHY_DEVICES).apply();
    }

    public void removeNoticeDataFromPreference(Context context) {
        PreferenceAdapter.getInstance(context).getPreferenceEditor().remove(PREF_KEY_NOTICE_TYPE)
                .remove(PREF_KEY_NOTICE_CONTENT).apply();
    }

    /** Forgets the refresh interval, so the next sign-in arms the configuration refresh anew. */
    public void removeLastAutoConfigRefreshIntervalFromPreference(Context context) {
        PreferenceAdapter.getInstance(context).getPreferenceEditor().remove(PREF_KEY_AUTO_CONFIG_INTERVAL).apply();
    }

    public void saveVersionCodeToPreference(Context context, int versionCode) {
        PreferenceAdapter.getInstance(context).getPreferenceEditor().putInt(PREF_KEY_VERSION_CODE, versionCode).apply();
    }

    /**
     * Outbox messages left by an earlier run were cut off while being sent: they are marked
     * failed, so the conversation offers to send them again.
     */
    public void markPendingPagersFailed() {
        try {
            MCStorage storage = MobileCare.getMCStorage();
            long now = System.currentTimeMillis();
            for (Message message : storage.getOutboxMessages()) {
                if (message.getResponseStatus() != MessageAdapter.MESSAGE_FAILED) {
                    message.setResponseStatus(MessageAdapter.MESSAGE_FAILED);
                    message.setResponseTime(now);
                    storage.insertOutgoingMessage(message);
                }
            }
        } catch (UnavailableStorageException e) {
            LogAdapter.trace("markPendingPagersFailed", e);
        }
    }

    /** The FCM registration token sent with sign-in and logout, or null before FCM gave one. */
    public String getFCMId(Context context) {
        return PreferenceAdapter.getInstance(context).getPreferences().getString(PREF_KEY_FCM_ID, null);
    }

    // ---- Directory and contacts ----

    /** User configuration key: seconds between two presence fetches of the same contact. */
    public static final String CONFIG_PARAM_CONTACT_REFRESH_INTERVAL = "CONTACT_REFRESH_INTERVAL";
    /** User configuration key: "1" lets calls go to users logged in on the web client. */
    public static final String CONFIG_PARAM_WEB_CALLING = "WEB_CALLING_FEATURE";
    /** Presence of a contact is fetched again after this long when the configuration sets nothing. */
    private static final long DEFAULT_CONTACT_REFRESH_INTERVAL_MS = 30000;

    /** Address book adapter of the logged-in user on the MCF server. */
    private AddressbookAdapter getAddressbookAdapter() {
        return AddressbookAdapter.getInstance(getMCFServer(), getAccountNo(), getAppUserName());
    }

    /**
     * Searches the server address book for the filter's search text, narrowed by its flags,
     * departments, practices, labels and patients.
     */
    public ArrayList<Address> searchServerUsers(AddressbookSearchFilter filter)
            throws NetworkException, IOException, AddressbookException {
        return getAddressbookAdapter().searchServerAddress(filter.getSearchString(), filter);
    }

    /**
     * Full details of a user (with escalation path) from the server; the adapter also stores the
     * user's presence.
     */
    public Address getUserDetails(String userId)
            throws NetworkException, IOException, AddressbookException {
        return getAddressbookAdapter().getUserDetails(userId, getAccountNo());
    }

    /** A user as stored on this device, or null. */
    public Address getUserDetailsById(String userId) {
        try {
            return MobileCare.getMCStorage().getUserById(userId);
        } catch (UnavailableStorageException e) {
            LogAdapter.trace("getUserDetailsById", e);
        }
        return null;
    }

    /**
     * Fetches the presence of the given users and stores it. Unless forced, users fetched within
     * the contact refresh interval are skipped.
     */
    public void refreshContactStatus(boolean forcedRefresh, ArrayList<String> userIds)
            throws NetworkException, IOException, AddressbookException {
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        ArrayList<Address> contacts = PresenceManager.getInstance(getMCFServer(), getAccountNo(),
                getAppUserName(), getSessionId()).getPresence(userIds, forcedRefresh);
        if (contacts == null) {
            return;
        }
        for (Address address : contacts) {
            try {
                MobileCare.getMCStorage().updateUserPresence(address);
            } catch (UnavailableStorageException e) {
                LogAdapter.trace("refreshContactStatus", e);
            }
        }
    }

    /** Milliseconds after which a contact's presence is fetched again. */
    public long getContactRefreshInterval() {
        String value = getUserConfigParam(CONFIG_PARAM_CONTACT_REFRESH_INTERVAL);
        if (value != null) {
            try {
                long seconds = Long.parseLong(value.trim());
                if (seconds > 0) {
                    return seconds * 1000;
                }
            } catch (NumberFormatException e) {
                LogAdapter.trace("getContactRefreshInterval", e);
            }
        }
        return DEFAULT_CONTACT_REFRESH_INTERVAL_MS;
    }

    /** Whether users logged in on the web client may be called; only "1" enables it. */
    public boolean isWebCallingEnabled() {
        String value = getUserConfigParam(CONFIG_PARAM_WEB_CALLING);
        return value != null && value.equalsIgnoreCase("1");
    }

    /** Stores the user's contact filter on the server; "success" or the server's reason. */
    public String setSearchFilter(AddressbookSearchFilter filter) throws NetworkException, IOException {
        return getAddressbookAdapter().setSearchFilter(getAppUserName(), filter);
    }

    /** Creates one of the user's labels on the server; "success" or the server's reason. */
    public String createLabel(ContactLabel label) throws NetworkException, IOException {
        return getAddressbookAdapter().createLabel(getAccountNo(), label);
    }

    /** Deletes one of the user's labels on the server; "success" or the server's reason. */
    public String deleteLabel(ContactLabel label) throws NetworkException, IOException {
        return getAddressbookAdapter().deleteLabel(getAccountNo(), label);
    }

    /** Tags a contact with a label; "success" or the server's reason. */
    public String setLabelToUser(int labelId, String userId) throws NetworkException, IOException {
        return getAddressbookAdapter().setLabelToUser(getAccountNo(), labelId, userId);
    }

    /** Takes a label off a contact; "success" or the server's reason. */
    public String removeLabelFrom(int labelId, String userId) throws NetworkException, IOException {
        return getAddressbookAdapter().removeLabelToUser(getAccountNo(), labelId, userId);
    }

    /** Practices of the organisation from the server, or null. */
    public ArrayList<ContactPractice> getPracticeList() throws NetworkException, IOException {
        return getAddressbookAdapter().getPracticeList(getAppUserName());
    }

    /** Groups of the server address book, or null. */
    public ArrayList<AddressGroup> getAddressGroupsFromServer() throws NetworkException, IOException {
        return getAddressbookAdapter().getServerAddressGroups(getAppUserName());
    }

    /**
     * Loads the directory settings of the logged-in user from the server into storage: labels,
     * departments, practices, languages, specialities and the contact filter, and the directory's
     * users. A list the server does not answer leaves the stored one as it is. Called once a login
     * has succeeded.
     */
    public void syncAddressbook() throws NetworkException, IOException {
        AddressbookAdapter adapter = getAddressbookAdapter();
        String user = getAppUserName();
        ArrayList<Address> users = null;
        try {
            users = adapter.searchServerAddress("", null);
        } catch (AddressbookException e) {
            LogAdapter.trace("syncAddressbook", e);
        }
        ArrayList<ContactLabel> labels = adapter.getLabelList(user);
        ArrayList<Department> departments = adapter.getDepartmentList(user);
        ArrayList<ContactPractice> practices = adapter.getPracticeList(user);
        ArrayList<Language> languages = adapter.getLanguages(user);
        ArrayList<Speciality> specialities = adapter.getSpecialites(user);
        AddressbookSearchFilter filter = adapter.getSearchFilter(user);
        try {
            MCStorage storage = MobileCare.getMCStorage();
            if (labels != null) {
                storage.insertLabelList(labels);
            }
            if (departments != null) {
                storage.insertDepartmentList(departments);
            }
            if (practices != null) {
                storage.insertPracticeList(practices);
            }
            if (languages != null) {
                storage.insertLanguageList(languages);
            }
            if (specialities != null) {
                storage.insertSpecialityList(specialities);
            }
            if (filter != null) {
                storage.insertSearchFilter(filter);
            }
            if (users != null) {
                for (Address address : users) {
                    storage.updateUserPresence(address);
                }
            }
        } catch (UnavailableStorageException e) {
            LogAdapter.trace("syncAddressbook", e);
        }
    }

    /** Asks the server to wake the user's device by push so that it registers for a call. */
    public CommonResponse initSipRegister(String userId) throws IOException {
        return new SipStatusAdaptor(getMCFServer(), getAccountNo(), getAppUserName(), getSessionId())
                .sendInitSipRegister(userId);
    }

    /**
     * A dialled number reduced to what a phone book lookup matches: digits, "+", "*" and "#";
     * spaces, dashes, dots and brackets go.
     */
    public String removeSplCharFromIPBXNum(String number) {
        if (number == null) {
            return null;
        }
        return number.replaceAll("[^0-9+*#]", "");
    }

    /** The user id without its "@domain" part. */
    public String removeDomainFromUser(String userId) {
        if (userId != null && userId.contains("@")) {
            return userId.substring(0, userId.indexOf('@'));
        }
        return userId;
    }

    /**
     * The user id of a user named by the SIP and chat servers. With multiple domains those name a
     * user "user_domain"; the user id is then "user@domain". Otherwise the name is the user id.
     */
    public String getUserFromMultipleDomainUser(String user) {
        if (user != null && isMultiDomainSupported() && !user.contains("@")) {
            int separator = user.lastIndexOf('_');
            if (separator > 0 && separator < user.length() - 1) {
                return user.substring(0, separator) + "@" + user.substring(separator + 1);
            }
        }
        return user;
    }

    // ---- Secure messaging: inbox, conversations, sending, reports, templates, drafts ----

    /**
     * Longest voice page in seconds, from the user configuration (MCConstants.recordingLimit);
     * 0 until reloadUserConfigParams has read it, and 0 means voice pages are not allowed.
     */
    public static int VOICE_PAGE_LENGTH = 0;

    /** User configuration key: "1" keeps message attachments encrypted on the device. */
    public static final String CONFIG_PARAM_FILE_ENCRYPTION = "FILE_ENCRYPTION";

    /** Notification ids of new messages and of message status (failed sends). */
    public static final int MESSAGE_NOTIFICATION_ID = MCConstants.NOTIFICATION_MESSAGE;
    public static final int MESSAGE_ESCALATION_NOTIFICATION_ID = MCConstants.NOTIFICATION_MESSAGE_ESCALATION;
    public static final int MESSAGE_STATUS_NOTIFICATION_ID = MCConstants.FAILED_MESSAGE_NOTIFICATION_ID;

    /** Actions of the six unread-message reminder alarms that MessageReminderReceiver plays. */
    public static final String MESSAGE_REMINDER_ACTION = "com.fenranex.aconyx.mc.BroadcastReceiver.messagereminder";
    public static final int MESSAGE_REMINDER_COUNT = 6;

    /** Preferences holding the unsent text of each conversation, keyed by thread id. */
    public static final String MESSAGE_DRAFTS_PREFERENCE = "FenranexMC.MessageDrafts";
    public static final String KEY_MESSAGE_DRAFTS = "message_drafts";

    /** Messages asked for at once when a conversation is paged from the server. */
    private static final int CONVERSATION_PAGE_SIZE = 20;

    /** Screens showing messages; each is told about new messages and status changes. */
    private final List<MCViewListener> mMessageViewListeners = new ArrayList<MCViewListener>();
    /** Thread id (or tag) of the conversation on screen, null when none is open. */
    private String mOpenedConversationThread;

    /** Message adapter of the logged-in user on the MCF server. */
    public MessageAdapter getMessageAdapter() {
        return new MessageAdapter(getMCFServer(), getAccountNo(), getAppUserName(), getSessionId());
    }

    public void setMessageViewListener(MCViewListener listener) {
        synchronized (mMessageViewListeners) {
            if (listener != null && !mMessageViewListeners.contains(listener)) {
                mMessageViewListeners.add(listener);
            }
        }
    }

    public void removeMessageViewListener(MCViewListener listener) {
        synchronized (mMessageViewListeners) {
            mMessageViewListeners.remove(listener);
        }
    }

    /** A copy of the registered message screens, safe to call back while they register. */
    public List<MCViewListener> getMessageViewListeners() {
        synchronized (mMessageViewListeners) {
            return new ArrayList<MCViewListener>(mMessageViewListeners);
        }
    }

    public void setOpenedConversationThread(String threadId) {
        mOpenedConversationThread = threadId;
    }

    /**
     * Reads the messaging settings of the stored user configuration: the voice page length.
     */
    public void reloadUserConfigParams() {
        String length = getUserConfigParam(MCConstants.recordingLimit);
        int seconds = 0;
        if (length != null) {
            try {
                seconds = Integer.parseInt(length.trim());
            } catch (NumberFormatException e) {
                LogAdapter.trace("reloadUserConfigParams", e);
            }
        }
        VOICE_PAGE_LENGTH = seconds;
    }

    /** Whether message attachments are kept encrypted on the device; only "1" turns it on. */
    public boolean isEncryptionRequired() {
        String value = getUserConfigParam(CONFIG_PARAM_FILE_ENCRYPTION);
        return value != null && value.trim().equals("1");
    }

    /**
     * Brings the stored messages up to date: the messages waiting for this user and the latest
     * message of every thread; the user's templates too when forced (pull to refresh) or when
     * none are stored. Failures are logged; the message screens are told when anything was stored.
     */
    public void syncMessages(boolean forced) {
        MessageAdapter adapter = getMessageAdapter();
        try {
            MCStorage storage = MobileCare.getMCStorage();
            ArrayList<Message> pending = adapter.fetchPendingMessages();
            boolean changed = !pending.isEmpty() && storage.insertMessages(pending);
            ArrayList<Message> threads = adapter.fetchMessageThreads(null);
            if (threads != null && !threads.isEmpty()) {
                changed |= storage.insertMessages(withSentStatus(threads));
            }
            // The screens reload from storage when told, so they are told once both are stored.
            ArrayList<Message> stored = new ArrayList<Message>(pending);
            if (threads != null) {
                stored.addAll(threads);
            }
            if (changed) {
                notifyNewMessages(stored);
            }
            if (forced || storage.getTemplateList().isEmpty()) {
                ArrayList<MessageTemplate> templates = adapter.fetchTemplates();
                if (templates != null) {
                    storage.insertTemplates(templates);
                }
            }
            // Only new messages are news for the home screen: it starts this sync itself on a
            // refresh, so telling it of every sync would refresh it without end.
            if (!pending.isEmpty()) {
                notifyNotificationsChanged();
            }
        } catch (NetworkException | IOException | UnavailableStorageException e) {
            LogAdapter.trace("syncMessages", e);
        }
    }

    /**
     * Fetches the delivery and read reports of the sent messages whose recipients have not all
     * read them yet. Failures are logged.
     */
    public void syncMessageReports(boolean forced) {
        try {
            ArrayList<String> ids = MobileCare.getMCStorage().getPendingReportMessageIds();
            if (ids == null || ids.isEmpty()) {
                return;
            }
            String[] messageIds = ids.toArray(new String[0]);
            fetchMessageDeliveryReports(messageIds);
            fetchMessageReadReports(messageIds);
        } catch (NetworkException | IOException | UnavailableStorageException e) {
            LogAdapter.trace("syncMessageReports", e);
        }
    }

    /**
     * Sends the read acknowledgements that were marked locally but not yet confirmed by the
     * server; a failed send leaves them marked for the next try.
     */
    public void acknowledgePendingReadMessages() {
        try {
            MCStorage storage = MobileCare.getMCStorage();
            ArrayList<String> ids = storage.getPendingReadAckMessageIds();
            if (ids == null || ids.isEmpty()) {
                return;
            }
            boolean acknowledged = getMessageAdapter().acknowledgeThreadRead(ids);
            storage.updateMessageReadStatus(ids, acknowledged);
        } catch (NetworkException | IOException | UnavailableStorageException e) {
            LogAdapter.trace("acknowledgePendingReadMessages", e);
        }
    }

    /**
     * Fetches the user's message threads that match searchText on the server (each with its latest
     * matching message) into the search store; the search screen then reads them from there
     * (getServerMessages).
     */
    public void fetchAllMessageThreads(String searchText)
            throws NetworkException, IOException, UnavailableStorageException {
        ArrayList<Message> threads = getMessageAdapter().fetchMessageThreads(null, searchText);
        MCStorage storage = MobileCare.getMCStorage();
        storage.deleteMessageSearchData();
        if (threads != null) {
            storage.insertServerMessages(threads);
        }
    }

    /**
     * Fetches one page of a conversation from the server (the messages at 1-based positions
     * rangeStart to rangeStart + 19, newest first) and stores it. Null when the server did not
     * answer with the thread.
     */
    public ArrayList<Message> fetchThreadConversations(String threadId, int rangeStart)
            throws NetworkException, IOException, UnavailableStorageException {
        ArrayList<Message> messages = getMessageAdapter().fetchThreadConversations(threadId, null,
                rangeStart, rangeStart + CONVERSATION_PAGE_SIZE - 1);
        if (messages != null && !messages.isEmpty()) {
            MobileCare.getMCStorage().insertMessages(withSentStatus(messages));
        }
        return messages;
    }

    /**
     * Fetches one page of the messages carrying the given tags, as fetchThreadConversations does
     * for a thread, and stores it.
     */
    public ArrayList<Message> fetchTagConversations(ArrayList<String> tags, int rangeStart)
            throws NetworkException, IOException, UnavailableStorageException {
        ArrayList<Message> messages = getMessageAdapter().fetchTagConversations(tags, rangeStart,
                rangeStart + CONVERSATION_PAGE_SIZE - 1);
        if (messages != null && !messages.isEmpty()) {
            MobileCare.getMCStorage().insertMessages(withSentStatus(messages));
        }
        return messages;
    }

    /**
     * Gives the messages this user sent the numeric status the conversation shows (see
     * getReportStatusCode), from the recipient status the server sent with them.
     */
    private ArrayList<Message> withSentStatus(ArrayList<Message> messages) {
        String me = getAppUserName();
        for (Message message : messages) {
            if (me != null && me.equalsIgnoreCase(message.getSenderId()) && message.getMessageStatus() != null
                    && message.getMessageStatus().length() > 0) {
                message.setResponseStatus(Integer.parseInt(getReportStatusCode(message.getMessageStatus().toUpperCase())));
            }
        }
        return messages;
    }

    /** The messages a reply policy refers to, in any delivery state; not stored. */
    public List<Message> fetchRepliedMessages(String[] messageIds) throws NetworkException, IOException {
        return getMessageAdapter().fetchRepliedMessagesWithId(messageIds);
    }

    /**
     * Sends every message waiting in the outbox. True when all of them reached the server.
     */
    public boolean sendPager() throws NetworkException, IOException {
        ArrayList<Message> outbox;
        try {
            outbox = MobileCare.getMCStorage().getOutboxMessages();
        } catch (UnavailableStorageException e) {
            LogAdapter.trace("sendPager", e);
            return false;
        }
        boolean allSent = true;
        for (Message message : outbox) {
            allSent &= sendStoredMessage(message);
        }
        return allSent;
    }

    /** Sends (again) the stored message with this id. True when the server took it. */
    public boolean sendSinglePager(String messageId) throws NetworkException, IOException {
        Message message;
        try {
            message = MobileCare.getMCStorage().getMessageDetails(messageId);
        } catch (UnavailableStorageException e) {
            LogAdapter.trace("sendSinglePager", e);
            return false;
        }
        return message != null && message.getId() != null && sendStoredMessage(message);
    }

    /**
     * Uploads the attachments of a stored message, sends it and records the server's time and
     * attachment ids. A message the server did not confirm stays in the outbox marked failed, so
     * the conversation offers to send it again.
     */
    private boolean sendStoredMessage(Message message) throws NetworkException, IOException {
        String[] recipients = getRecipientIds(message);
        boolean isBroadcast = message.getThreadId() != null && message.getThreadId().contains("_broadcast_");
        boolean encrypt = isEncryptionRequired();
        Message sent = getMessageAdapter().sendMessage(message, message.getId(), message.getThreadId(),
                recipients, message.getMessage(), message.getPriority(), message.getVoiceMessageId(),
                message.getImageAttId(), true, message.getPatientReportAttachment(), message.getTagList(),
                message.getMeetingDetails(), encrypt, isBroadcast);
        if (sent == null) {
            message.setResponseStatus(MessageAdapter.MESSAGE_FAILED);
            message.setResponseTime(System.currentTimeMillis());
            try {
                MobileCare.getMCStorage().insertOutgoingMessage(message);
            } catch (UnavailableStorageException e) {
                LogAdapter.trace("sendStoredMessage", e);
            }
            for (MCViewListener listener : getMessageViewListeners()) {
                listener.updateMessageDeliveryFailedStatus(message.getId(), System.currentTimeMillis());
            }
            return false;
        }
        message.setServerTime(sent.getServerTime());
        // Sending again clears an earlier failure; the reports set the status from here on.
        message.setResponseStatus(0);
        message.setVoiceMessageId(sent.getVoiceMessageId());
        message.setImageAttId(sent.getImageAttId());
        try {
            MobileCare.getMCStorage().updateSentMessage(message);
        } catch (UnavailableStorageException e) {
            LogAdapter.trace("sendStoredMessage", e);
        }
        for (MCViewListener listener : getMessageViewListeners()) {
            listener.removeOutboxMessage(message.getId());
        }
        return true;
    }

    /** Recipient user ids of an outgoing message, from its contacts or else its stored recipients. */
    private String[] getRecipientIds(Message message) {
        ArrayList<String> ids = new ArrayList<String>();
        if (message.getRecipientList() != null && !message.getRecipientList().isEmpty()) {
            for (Contact contact : message.getRecipientList()) {
                ids.add(contact.getUserId());
            }
        } else if (message.getToUserList() != null) {
            for (MessageAddress address : message.getToUserList()) {
                ids.add(address.getId());
            }
        }
        return ids.toArray(new String[0]);
    }

    /** Recalls a sent message from its recipients and removes it here. */
    public boolean recallMessage(String messageId)
            throws NetworkException, IOException, UnavailableStorageException {
        boolean recalled = getMessageAdapter().recallMessage(messageId);
        if (recalled) {
            MobileCare.getMCStorage().deleteMessages(new String[] { messageId });
        }
        return recalled;
    }

    /** Deletes the messages for this user on the server and here. */
    public boolean deleteMessage(String[] messageIds)
            throws NetworkException, IOException, UnavailableStorageException {
        boolean deleted = getMessageAdapter().deleteMessages(messageIds);
        if (deleted) {
            MobileCare.getMCStorage().deleteMessages(messageIds);
        }
        return deleted;
    }

    /** Archives (true) or unarchives a thread on the server and here. */
    public boolean archiveMessageThread(String threadId, boolean isArchived)
            throws NetworkException, IOException, UnavailableStorageException {
        boolean done = getMessageAdapter().archiveMessageThread(threadId, isArchived);
        if (done) {
            MobileCare.getMCStorage().archiveMessageThread(threadId, isArchived);
        }
        return done;
    }

    /** Tells the server that these received messages were read. */
    public boolean acknowledgeThreadRead(ArrayList<String> messageIds)
            throws NetworkException, IOException, UnavailableStorageException {
        boolean acknowledged = getMessageAdapter().acknowledgeThreadRead(messageIds);
        if (acknowledged) {
            notifyNotificationsChanged();
        }
        return acknowledged;
    }

    /** Sends the user's answer ("ACCEPTED" or "DECLINED") to a message and stores it. */
    public boolean acknowledgePagerResponse(String messageId, String response)
            throws NetworkException, IOException, UnavailableStorageException {
        boolean acknowledged = getMessageAdapter().acknowledgeMessageResponse(messageId, response);
        if (acknowledged) {
            MobileCare.getMCStorage().updateMessageResponseStatus(messageId, response);
        }
        return acknowledged;
    }

    public void fetchMessageDeliveryReports(String[] messageIds)
            throws NetworkException, IOException, UnavailableStorageException {
        updateMessageStatusReports(getMessageAdapter().fetchMessageDeliveryReports(messageIds));
    }

    public void fetchMessageReadReports(String[] messageIds)
            throws NetworkException, IOException, UnavailableStorageException {
        updateMessageStatusReports(getMessageAdapter().fetchMessageReadReports(messageIds));
    }

    /**
     * Stores recipient reports as they come from the server (status DELIVERED, READ,
     * CANNOT_BE_DELIVERED, TO_BE_DELIVERED, NOT_IN_QUEUE, ACCEPTED or DECLINED, turned into the
     * numeric text MessageStatusReport keeps), keeps the status on the stored message and tells
     * the message screens.
     */
    public void updateMessageStatusReports(ArrayList<MessageStatusReport> reports)
            throws UnavailableStorageException {
        if (reports == null || reports.isEmpty()) {
            return;
        }
        for (MessageStatusReport report : reports) {
            String status = report.getMessageStatus() == null ? "" : report.getMessageStatus().toUpperCase();
            if (status.equals(MessageAdapter.MESSAGE_READ_STR)) {
                report.setReadTime(report.getStatusUpdateTime());
            }
            report.setMessageStatus(getReportStatusCode(status));
        }
        MCStorage storage = MobileCare.getMCStorage();
        storage.updateMessageReports(reports);
        for (MessageStatusReport report : reports) {
            Message message = storage.getMessageDetails(report.getMessageId());
            if (message.getId() != null) {
                message.setResponseStatus(Integer.parseInt(report.getMessageStatus()));
                message.setResponseTime(report.getStatusUpdateTime());
                storage.insertMessages(java.util.Collections.singletonList(message));
            }
        }
        List<MCViewListener> listeners = getMessageViewListeners();
        for (MessageStatusReport report : reports) {
            String id = report.getMessageId();
            long time = report.getStatusUpdateTime();
            for (MCViewListener listener : listeners) {
                switch (report.getMessageStatus()) {
                    case "1":
                        listener.updateMessageDeliveredStatus(id, time);
                        break;
                    case "2":
                        listener.updateMessageDeliveryFailedStatus(id, time);
                        break;
                    case "3":
                        listener.updateMessageDeliveryPendingStatus(id, report);
                        break;
                    case "4":
                        listener.updateMessageReadStatus(id, time);
                        break;
                    case "6":
                        listener.updateMessageResponseStatus(id, MessageAdapter.MESSAGE_ACCEPTED, time);
                        break;
                    case "7":
                        listener.updateMessageResponseStatus(id, MessageAdapter.MESSAGE_DECLINED, time);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /** Numeric report state of a server status: 1 delivered, 2 cannot be delivered, 3 pending, 4 read, 5 failed, 6 accepted, 7 declined. */
    private static String getReportStatusCode(String status) {
        switch (status) {
            case MessageAdapter.MESSAGE_DELIVERED:
                return "1";
            case MessageAdapter.MESSAGE_CANNOT_DELIVERED:
                return "2";
            case MessageAdapter.MESSAGE_TO_BE_DELIVERED:
                return "3";
            case MessageAdapter.MESSAGE_READ_STR:
                return "4";
            case MessageAdapter.MESSAGE_ACCEPTED:
                return "6";
            case MessageAdapter.MESSAGE_DECLINED:
                return "7";
            default:
                return "5";
        }
    }

    /** Tells the message screens about messages that were just stored. */
    public void notifyNewMessages(List<Message> messages) {
        for (MCViewListener listener : getMessageViewListeners()) {
            listener.addNewMessages(messages);
        }
    }

    /** Downloads a voice page of a message to the given file. */
    public void downloadVoicePage(String fileName, String destinationPath) throws NetworkException, IOException {
        getMessageAdapter().downloadAudio(fileName, destinationPath, isEncryptionRequired());
    }

    /** Downloads a cold-feed image to the given file. */
    public void downloadAttachment(String fileName, String destinationPath) throws NetworkException, IOException {
        getMessageAdapter().downloadPicture(fileName, destinationPath, isEncryptionRequired());
    }

    /** Downloads the image of a message, compressed or full size, to the given file. */
    public void downloadAttachment(String fileName, String destinationPath, boolean isCompressed)
            throws NetworkException, IOException {
        getMessageAdapter().downloadPicture(fileName, destinationPath, isCompressed, isEncryptionRequired());
    }

    /** Fills the envelope of a group-list-with-details request for the logged-in user. */
    public void getGroupListRequest(GroupListWithDetailRequest request) {
        request.setServer(getMCFServer());
        request.setMessageFrom(getAppUserName());
        request.setSessionId(getSessionId());
        request.setAccountNo(getAccountNo());
    }

    public void cancelMessageNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(MESSAGE_NOTIFICATION_ID);
            manager.cancel(MESSAGE_ESCALATION_NOTIFICATION_ID);
        }
    }

    public void cancelMessageStatusNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(MESSAGE_STATUS_NOTIFICATION_ID);
        }
    }

    /** The broadcast of reminder alarm number index (1 to MESSAGE_REMINDER_COUNT). */
    public static PendingIntent getMessageReminderIntent(Context context, int index) {
        Intent intent = new Intent(MESSAGE_REMINDER_ACTION + index);
        intent.setClass(context, MessageReminderReceiver.class);
        return getPendingIntentForBroadcast(context, index, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Cancels the unread-message reminder alarms. */
    public void stopMessageReminder(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        for (int i = 1; i <= MESSAGE_REMINDER_COUNT; i++) {
            PendingIntent reminder = getMessageReminderIntent(context, i);
            alarmManager.cancel(reminder);
            reminder.cancel();
        }
    }

    /** Unsent text of each conversation, keyed by thread id; empty when none is saved. */
    public Map<String, String> getMessageDraftsFromPreference(Context context) {
        Map<String, String> drafts = new HashMap<String, String>();
        SharedPreferences prefs = context.getSharedPreferences(MESSAGE_DRAFTS_PREFERENCE, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_MESSAGE_DRAFTS, null);
        if (stored != null) {
            try {
                JSONObject json = new JSONObject(stored);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String threadId = keys.next();
                    drafts.put(threadId, json.getString(threadId));
                }
            } catch (JSONException e) {
                LogAdapter.trace("getMessageDraftsFromPreference", e);
            }
        }
        return drafts;
    }

    public void saveMessageDraftsToPreference(Context context, Map<String, String> drafts) {
        SharedPreferences prefs = context.getSharedPreferences(MESSAGE_DRAFTS_PREFERENCE, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_MESSAGE_DRAFTS, new JSONObject(drafts).toString()).apply();
    }

    // ---- SIP calling, call logs and IM chat ----

    /** User configuration parameter: "0" keeps the user from choosing the call ringtone. */
    public static final String CONFIG_PARAM_CALL_RINGTONE_MODIFY = "CALL_RINGTONE_MODIFY";
    /** User configuration parameter: "1" asks for the passcode when the network changes in background. */
    public static final String CONFIG_PARAM_PASSCODE_ON_NETWORK_CHANGE = "PASSCODE_ON_NETWORK_CHANGE";
    /** User configuration parameter: seconds between SIP registration refreshes. */
    public static final String CONFIG_PARAM_SIP_REGISTER_INTERVAL = "SIP_REGISTER_INTERVAL";
    /** User configuration parameter: "1" lets the SIP stack use rport for its contact. */
    public static final String CONFIG_PARAM_SIP_RPORT = "SIP_RPORT_ENABLE";

    private static final int DEFAULT_SIP_REGISTER_INTERVAL = 300;
    private static final int DEFAULT_SIP_PORT = 5060;
    /** How long registerSip waits for the SIP service to be created: 20 x 500 ms. */
    private static final int SIP_SERVICE_WAIT_COUNT = 20;
    /** How long checkOrWaitForStackToCompleteBoot waits for the stack: 30 x 500 ms. */
    private static final int SIP_STACK_WAIT_COUNT = 30;
    private static final int SIP_WAIT_STEP_MS = 500;
    /** Time the stack needs after it started before a call can be placed (registration). */
    private static final int SIP_STACK_BOOT_TIME_MS = 2000;
    private static final int DTMF_TONE_DURATION_MS = 150;

    /** The network the SIP service saw last; it tells real network changes from repeated broadcasts. */
    public static NetworkInfo previous_network;

    private CallWaitingListener mCallWaitingListener;
    private CallWaitingEstablishedListener mCallWaitingEstablishedListener;
    private DialOutListener mDialOutListener;
    private IMResponseListener mIMErrorListener;
    private ToneGenerator mDtmfToneGenerator;

    /** IM chat sessions by the partner's user id. */
    private final Map<String, ChatSession> mChatHashMap = new ConcurrentHashMap<String, ChatSession>();
    /** Unread received chat messages by the sender's user id. */
    private final Map<String, MCNotificationDetails> mRecievedUnreadMsgsMap = new ConcurrentHashMap<String, MCNotificationDetails>();

    // -- SIP registration --

    /**
     * Registers the logged-in user's SIP account with the SIP server of the configuration and
     * sets the listener for incoming calls. An empty password uses the SIP profile's default.
     * Blocks while the SIP service starts, so it must run off the UI thread.
     */
    public boolean registerSip(String password, SipRegistrationListener listener) throws SipRegistrationException {
        UserProfile user = MobileCare.getAppUser();
        if (user == null || user.getUserId() == null) {
            throw new SipRegistrationException("No user is logged in.");
        }
        if (!MCLicenseManager.isVoiceCallEnabled() || MCLicenseManager.isVoiceCallExpired()) {
            throw new SipRegistrationException("Voice calls are not licensed.");
        }
        String domain = getSipDomain();
        if (domain == null || domain.length() == 0) {
            throw new SipRegistrationException("SIP server is not configured.");
        }
        SipUserProfile profile = new SipUserProfile();
        String userId = user.getUserId();
        profile.setUserId(removeDomainFromUser(userId));
        if (userId.contains("@")) {
            profile.setUserDomain(userId.substring(userId.indexOf('@') + 1));
        }
        if (password != null && password.length() > 0) {
            profile.setPassword(password);
        }
        profile.setDisplayName(user.getFullName());
        profile.setServer(domain);
        profile.setOutboundProxy(getSipProxy());
        try {
            String port = getSipPort();
            profile.setPort(port != null && port.trim().length() > 0 ? Integer.parseInt(port.trim()) : DEFAULT_SIP_PORT);
            String transport = getUserConfigParam("TRANSPORT_LAYER");
            if (transport != null && transport.length() > 0) {
                profile.setTransport(transport);
            }
        } catch (SipException | NumberFormatException e) {
            throw new SipRegistrationException("Invalid SIP settings: " + e.getMessage());
        }

        String stunServer = getSipStunServer();
        if (stunServer != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            editor.putString("key_stunserver", stunServer);
            editor.commit();
        }

        SIPAdapter sipAdapter = SIPAdapter.getInstance(getContext());
        // The service is created on the UI thread; off it, wait until it is up.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            for (int i = 0; i < SIP_SERVICE_WAIT_COUNT && AmsipService.getService() == null; i++) {
                sleepQuietly(SIP_WAIT_STEP_MS);
            }
            sipAdapter = SIPAdapter.getInstance(getContext());
        }
        if (AmsipService.getService() == null) {
            throw new SipRegistrationException("SIP service is not running.");
        }
        try {
            sipAdapter.setIncomingCallListener(new IncomingCallListener());
        } catch (SipException e) {
            throw new SipRegistrationException(e.getMessage());
        }
        sipAdapter.supportMultipleDomain(isMultiDomainSupported());
        int interval = DEFAULT_SIP_REGISTER_INTERVAL;
        String intervalValue = getUserConfigParam(CONFIG_PARAM_SIP_REGISTER_INTERVAL);
        if (intervalValue != null) {
            try {
                interval = Integer.parseInt(intervalValue.trim());
            } catch (NumberFormatException e) {
                LogAdapter.trace("registerSip", e);
            }
        }
        boolean enableRport = "1".equals(getUserConfigParam(CONFIG_PARAM_SIP_RPORT));
        LogAdapter.debug(TAG, "Registering SIP user " + profile.getUserId() + " at " + domain);
        return sipAdapter.registerSipUser(profile, interval, enableRport, null, listener);
    }

    /**
     * Stops the SIP stack; with clearAccount the stored SIP account is removed too.
     */
    public void unregisterSip(boolean clearAccount) {
        if (AmsipService.getService() == null) {
            return;
        }
        SIPAdapter.getInstance(getContext()).unregisterSipUser(clearAccount);
    }

    /**
     * True once the SIP stack runs and has had time to register. Starts the registration when the
     * stack is not running. Blocks, so it runs off the UI thread.
     */
    public boolean checkOrWaitForStackToCompleteBoot() {
        AmsipService service = AmsipService.getService();
        if (service == null || !service.isSipLayerStarted) {
            try {
                registerSip("", null);
            } catch (SipRegistrationException e) {
                LogAdapter.trace("checkOrWaitForStackToCompleteBoot", e);
                return false;
            }
        }
        for (int i = 0; i < SIP_STACK_WAIT_COUNT; i++) {
            service = AmsipService.getService();
            if (service != null && service.isSipLayerStarted
                    && System.currentTimeMillis() - service.stackStartTime >= SIP_STACK_BOOT_TIME_MS) {
                return true;
            }
            sleepQuietly(SIP_WAIT_STEP_MS);
        }
        return false;
    }

    private static void sleepQuietly(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            LogAdapter.trace("sleep", e);
        }
    }

    /**
     * Whether the app asks for the passcode again after a network change in background.
     */
    public boolean isPasscodeOnNetworkChange() {
        return "1".equals(getUserConfigParam(CONFIG_PARAM_PASSCODE_ON_NETWORK_CHANGE));
    }

    // -- call notification --

    /**
     * Tells the server, in background, that the logged-in user is calling the user of the call
     * intent ("userId" extra), so that the callee's device is woken up for it.
     */
    public static void executeNotifyCallRequest(Intent intent) {
        String calleeId = intent.getStringExtra("userId");
        String callerId = getInstance().getAppUserName();
        if (calleeId == null || callerId == null) {
            return;
        }
        List<String> recipients = new ArrayList<String>();
        recipients.add(calleeId);
        new NotifyCallRequestHelper(callerId, recipients).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends notify-call-start-request on behalf of userId to the recipients; null when the server
     * gave no answer.
     */
    public CommonResponse notifyCallRequest(String userId, List<String> recipients) throws IOException {
        return new SipStatusAdaptor(getMCFServer(), getAccountNo(), getAppUserName(), getSessionId())
                .sendNotifyCallStartRequest(userId, recipients);
    }

    // -- call screen listeners --

    public void setCallWaitingListener(CallWaitingListener listener) {
        mCallWaitingListener = listener;
    }

    public CallWaitingListener getCallWaitingListener() {
        return mCallWaitingListener;
    }

    public void setCallWaitingEstablishedListener(CallWaitingEstablishedListener listener) {
        mCallWaitingEstablishedListener = listener;
    }

    public CallWaitingEstablishedListener getCallWaitingEstablishedListener() {
        return mCallWaitingEstablishedListener;
    }

    public void removeCallWaitingEstablishedListener() {
        mCallWaitingEstablishedListener = null;
    }

    public void setDialOutListener(DialOutListener listener) {
        mDialOutListener = listener;
    }

    public DialOutListener getDialOutListener() {
        return mDialOutListener;
    }

    public void removeDialOutListener() {
        mDialOutListener = null;
    }

    // -- ringtones and tones --

    /**
     * Whether the user may choose the call ringtone; when not, the ringtone follows the caller.
     */
    public boolean getCallRingtoneModifyFlag() {
        String value = getUserConfigParam(CONFIG_PARAM_CALL_RINGTONE_MODIFY);
        return value == null || !(value.trim().equals("0") || value.trim().equalsIgnoreCase("false"));
    }

    /**
     * The call ringtone named like the caller (e.g. a caller shown as "After Hours" rings with the
     * "After Hours" tone), or the first ringtone.
     */
    public int getCallerToneIdForDisplayName(String displayName) {
        String[] tones = getContext().getResources().getStringArray(R.array.call_ringtone);
        if (displayName != null) {
            for (int i = 0; i < tones.length; i++) {
                if (tones[i].equalsIgnoreCase(displayName.trim())) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Plays the local tone of a dial pad key: 0-9, 10 for '*' and 11 for '#'.
     */
    public void playDTMFTone(int code) {
        try {
            if (mDtmfToneGenerator == null) {
                mDtmfToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
            }
            mDtmfToneGenerator.startTone(code, DTMF_TONE_DURATION_MS);
        } catch (RuntimeException e) {
            LogAdapter.trace("playDTMFTone", e);
            mDtmfToneGenerator = null;
        }
    }

    // -- call logs --

    /**
     * Fetches count call log threads from index start, stores them and returns them.
     */
    public ArrayList<SipCallLogs> getCallLogsThreadByRange(int start, int count)
            throws NetworkException, IOException, SipCallLogsException, UnavailableStorageException {
        ArrayList<SipCallLogs> logs = SIPAdapter.getCallLogsThreadByRange(getMCFServer(), getAccountNo(),
                getAppUserName(), getSessionId(), SIPAdapter.CALL_TYPE_ALL, start, count);
        if (logs != null) {
            MobileCare.getMCStorage().insertCallLogs(logs);
        }
        return logs;
    }

    /**
     * Fetches count calls with one caller from index start, stores them and returns them.
     */
    public ArrayList<SipCallLogs> getCallLogsThreadDetailByRange(String callerId, int start, int count)
            throws NetworkException, IOException, SipCallLogsException, UnavailableStorageException {
        ArrayList<SipCallLogs> logs = SIPAdapter.getCallLogsThreadDetailByRange(getMCFServer(), getAccountNo(),
                getAppUserName(), getSessionId(), SIPAdapter.CALL_TYPE_ALL, start, count, callerId);
        if (logs != null) {
            MobileCare.getMCStorage().insertCallLogs(logs);
        }
        return logs;
    }

    /**
     * Acknowledges the unseen missed calls from the caller, or all of them when callerId is null,
     * and marks them seen once the server took the acknowledgement.
     */
    public void acknowledgeMissedCallRead(String callerId)
            throws NetworkException, IOException, UnavailableStorageException {
        ArrayList<String> callIds = MobileCare.getMCStorage().getUnseenMissedCallIds(callerId);
        if (callIds == null || callIds.isEmpty()) {
            return;
        }
        String[] ids = callIds.toArray(new String[callIds.size()]);
        boolean acknowledged = SIPAdapter.getInstance(getContext()).acknowledgeMissedCallRead(getMCFServer(),
                getAccountNo(), getAppUserName(), getSessionId(), ids);
        if (acknowledged) {
            MobileCare.getMCStorage().updateCallLogsSeenStatus(ids);
            updateNotificationBadge();
        }
    }

    // -- IM chat --

    public Map<String, ChatSession> getChatHashMap() {
        return mChatHashMap;
    }

    public Map<String, MCNotificationDetails> getRecievedUnreadMsgsMap() {
        return mRecievedUnreadMsgsMap;
    }

    /**
     * The chat partner as stored in the address book, or a contact with just the user id.
     */
    public Contact getRemoteUser(String userId) {
        String id = getUserFromMultipleDomainUser(userId);
        Address address = getUserDetailsById(id);
        if (address == null) {
            Contact contact = new Contact();
            contact.setUserId(id);
            return contact;
        }
        Contact contact = new Contact(id, address.getTitle(), address.getFirstName(), address.getLastName(),
                address.getMCStatus(), address.getSipStatus());
        contact.setOnCallStatus(address.getOnCallStatus());
        contact.setLoginDeviceType(address.getLoginDeviceType());
        return contact;
    }

    /**
     * Drops the unread chat notification of the user whose conversation is opened.
     */
    public void removeIncomingChatNotification(String userId) {
        if (userId != null && mRecievedUnreadMsgsMap.remove(userId) != null) {
            updateNotificationBadge();
        }
    }

    /**
     * Sends the text to the user as a SIP MESSAGE; returns its transaction id (above 0) or 0.
     */
    public int sendIM(String userId, String message) throws SipException, NetworkException, IOException {
        if (AmsipService.getService() == null) {
            throw new SipException("SIP service is not running.");
        }
        return SIPAdapter.getInstance(getContext()).sendImToPeer(userId, message);
    }

    /**
     * The chat screen in front, told how its sent messages were answered; null to stop.
     */
    public void setIMErrorListener(IMResponseListener listener) {
        mIMErrorListener = listener;
    }

    public IMResponseListener getIMErrorListener() {
        return mIMErrorListener;
    }

    // -- video visit --

    /**
     * Adds notes to the video visit session with the recipient; true when the server took them.
     */
    public boolean sendNotesToVVSession(String visitId, String notes, String recipientId)
            throws NetworkException, TeleMedicineException, IOException {
        String result = TeleMedicineAdapter.getInstance(getMCFServer(), getAccountNo(), getAppUserName())
                .sendNotesToVvSession(recipientId, visitId, notes, String.valueOf(System.currentTimeMillis()));
        return "success".equalsIgnoreCase(result);
    }

    // -- meeting dial-out --

    /**
     * Adds a party dialed out from a meeting call to the meeting on the meeting server.
     */
    public MCFResponse addDialoutParticipant(String conferenceId, String pin, String name, String sipUri,
            String phoneNumber) {
        try {
            return getMyMeetingsAdapter().addDialouParticipant(conferenceId, pin, name, sipUri, phoneNumber);
        } catch (MyMeetingsException e) {
            return new MCFResponse(100, e.getMessage());
        }
    }

    // ---- Meetings & conferencing ----

    /** Action of the meeting reminder alarm, as MeetingAlertReceiver expects it. */
    private static final String MEETING_ALERT_ACTION = "com.fenranex.aconyx.mc.BroadcastReceiver.meetingnotification";

    /** Chat screen of the running meeting, told about new messages and participants. */
    private UpdateChatListener mMMCChatListener;
    /** Native meeting call screen's chat head control. */
    private MMCNativeCallListener mMmcNativeCallListener;
    /** Chat room of the running meeting. */
    private ChatRoomAdapter mChatRoom;
    private ArrayList<Chat> mMMCChatList;
    private ArrayList<ChatParticipant> mMMCParticipants;
    /** Chat identity to display name of every party seen in the running meeting. */
    private final HashMap<String, String> mRecipientMap = new HashMap<String, String>();
    private boolean mIsMMCUnreadMsg;
    private String mPresenterSessionId;
    private boolean mIsScreenShareActive;
    private ScreenShareAdapter mScreenShareAdapter;
    /** The user's permanent conference room, once fetched. */
    private MyMeeting mPCRDetails;

    /**
     * The meeting server client for the logged-in user. Throws when no meeting server is
     * configured, so that no client is cached without a server.
     */
    private MyMeetingsAdapter getMyMeetingsAdapter() throws MyMeetingsException {
        String mmcServer = getMMCServer();
        if (mmcServer == null || mmcServer.length() == 0) {
            throw new MyMeetingsException("Error: MMC server url is not configured.");
        }
        String[] credentials = getSavedUserInfo();
        String user = (credentials != null && credentials.length > 0) ? credentials[0] : getAppUserName();
        String password = (credentials != null && credentials.length > 1) ? credentials[1] : null;
        return MyMeetingsAdapter.getInstance(mmcServer, user, password, false);
    }

    private static MyMeeting meetingWithStatus(String status) {
        MyMeeting meeting = new MyMeeting();
        meeting.setResponseStatus(status);
        return meeting;
    }

    /**
     * Keeps fetched meetings in storage, where the meeting screens read them back by conference id
     * and start time; they replace the stored ones starting from "from" up to before "to".
     */
    private void storeMeetings(ArrayList<MyMeeting> meetings, boolean isSearchMode, long from, long to) {
        if (meetings == null || (meetings.size() == 1 && meetings.get(0).getResponseStatus() != null)) {
            return;
        }
        try {
            MobileCare.getMCStorage().insertMeetingList(meetings, isSearchMode, from, to);
        } catch (UnavailableStorageException e) {
            LogAdapter.trace("storeMeetings", e);
        }
    }

    /** Meetings of the logged-in user between the start and end date and time, in this device's time zone. */
    public ArrayList<MyMeeting> fetchMeetingsListFromDashboard(String startDate, String startTime, String endDate,
                                                              String endTime) throws NetworkException {
        ArrayList<MyMeeting> meetings;
        try {
            meetings = getMyMeetingsAdapter().fetchMeetings(startDate, startTime, endDate, endTime,
                    TimeZone.getDefault().getID());
        } catch (MyMeetingsException e) {
            meetings = new ArrayList<MyMeeting>();
            meetings.add(meetingWithStatus(e.getMessage()));
            return meetings;
        }
        storeMeetings(meetings, false, MCUtil.convertDateStringToMillis(startDate + " " + startTime),
                MCUtil.convertDateStringToMillis(endDate + " " + endTime) + 60000);
        // The permanent conference room is fetched once the meeting server has answered.
        if (meetings != null && mPCRDetails == null) {
            createPermanentConference();
        }
        return meetings;
    }

    /** Meetings whose text matches; they are stored apart from the dashboard's. */
    public ArrayList<MyMeeting> searchMeetings(String searchText) throws NetworkException {
        ArrayList<MyMeeting> meetings;
        try {
            meetings = getMyMeetingsAdapter().searchMeetings(searchText, TimeZone.getDefault().getID());
        } catch (MyMeetingsException e) {
            meetings = new ArrayList<MyMeeting>();
            meetings.add(meetingWithStatus(e.getMessage()));
            return meetings;
        }
        storeMeetings(meetings, true, Long.MIN_VALUE, Long.MAX_VALUE);
        return meetings;
    }

    public String getMeetingStatus(String conferenceId, String status) throws NetworkException {
        try {
            return getMyMeetingsAdapter().getMeetingStatus(conferenceId, status);
        } catch (MyMeetingsException e) {
            return e.getMessage();
        }
    }

    /**
     * Schedules a meeting. The reply carries the conference id, dial-in number and pins, or an
     * error status.
     */
    public MyMeeting scheduleConference(String title, String agenda, String startDate, String startTime,
                                        String endDate, String endTime, String timeZone,
                                        ArrayList<String> umcParticipants, ArrayList<String> inviteesEmail,
                                        int alertTime, String confType, String confControl,
                                        String recurrencePattern, String recurrenceEndDate, int occurrence)
            throws NetworkException {
        try {
            return getMyMeetingsAdapter().scheduleConference(title, agenda, startDate, startTime, endDate,
                    endTime, timeZone, confType, confControl, umcParticipants, inviteesEmail, alertTime,
                    recurrencePattern, recurrenceEndDate, occurrence);
        } catch (MyMeetingsException e) {
            return meetingWithStatus(e.getMessage());
        }
    }

    public MyMeeting rescheduleConference(String conferenceId, String title, String agenda,
                                          String startDateTime, String endDateTime,
                                          ArrayList<String> umcParticipants, ArrayList<String> inviteesEmail,
                                          int alertTime, String confType, String confControl,
                                          String recurrencePattern, String recurrenceEndDate, int occurrence)
            throws NetworkException {
        try {
            return getMyMeetingsAdapter().rescheduleConference(conferenceId, title, agenda, startDateTime,
                    endDateTime, confType, confControl, umcParticipants, inviteesEmail, alertTime,
                    recurrencePattern, recurrenceEndDate, occurrence);
        } catch (MyMeetingsException e) {
            return meetingWithStatus(e.getMessage());
        }
    }

    /** Moves one occurrence of a recurring meeting to a new date and time. */
    public MyMeeting updateRecMeeting(String conferenceId, String currentDate, String currentTime,
                                      String newDate, String newTime, String timeZone) throws NetworkException {
        try {
            return getMyMeetingsAdapter().updateRecMeeting(conferenceId, currentDate, currentTime, newDate,
                    newTime, timeZone);
        } catch (MyMeetingsException e) {
            return meetingWithStatus(e.getMessage());
        }
    }

    /** Cancels a meeting, every occurrence of it when it recurs. */
    public MyMeeting deleteConference(String conferenceId) throws NetworkException {
        try {
            return getMyMeetingsAdapter().deleteConference(conferenceId, null, null, null);
        } catch (MyMeetingsException e) {
            return meetingWithStatus(e.getMessage());
        }
    }

    /** Cancels the occurrence of a recurring meeting on the given date and time. */
    public MyMeeting deleteSingleRecMeeting(String conferenceId, String date, String time)
            throws NetworkException {
        try {
            return getMyMeetingsAdapter().deleteConference(conferenceId, date, time,
                    TimeZone.getDefault().getID());
        } catch (MyMeetingsException e) {
            return meetingWithStatus(e.getMessage());
        }
    }

    /** Starts a meeting now, with the default duration. */
    public MyMeeting meetNowConference(String title, String agenda, ArrayList<String> umcParticipants,
                                       ArrayList<String> inviteesEmail, String confType, String confControl)
            throws NetworkException {
        try {
            return getMyMeetingsAdapter().meetNowConference(title, agenda,
                    MyMeetingsAdapter.MEETNOW_DEFAULT_DURATION_MINUTES, confType, confControl, umcParticipants,
                    inviteesEmail);
        } catch (MyMeetingsException e) {
            return meetingWithStatus(e.getMessage());
        }
    }

    /** Checks a conference id and pin; the reply carries the dial-in number, title and type. */
    public MyMeeting joinConference(String conferenceId, String pin, String deviceName) throws NetworkException {
        try {
            return getMyMeetingsAdapter().joinConference(conferenceId, pin, deviceName);
        } catch (MyMeetingsException e) {
            return meetingWithStatus(e.getMessage());
        }
    }

    /** Conference type the user may create: "Audio Only" or "Audio/Video"; null before the meeting server login. */
    public String getMeetingConferenceType() {
        try {
            MyMeetingsAdapter adapter = getMyMeetingsAdapter();
            if (adapter.getAuthKey() == null) {
                return null;
            }
            return adapter.mConfType == MyMeetingsAdapter.ConferenceType.AUDIOCONFERENCE ? "Audio Only"
                    : "Audio/Video";
        } catch (MyMeetingsException e) {
            return null;
        }
    }

    /** Slots already taken in the calendar of the given user, or null when they cannot be read. */
    public List<Long> getOccupiedTimeSlot(String userId) throws NetworkException {
        try {
            return getMyMeetingsAdapter().getOccupiedTimeSlots(userId);
        } catch (MyMeetingsException e) {
            LogAdapter.error("getOccupiedTimeSlot", e.getMessage());
            return null;
        }
    }

    // -- permanent conference room --

    /** The user's permanent conference room. */
    public MyMeeting permanentConference() throws NetworkException {
        try {
            return getMyMeetingsAdapter().permanentConference();
        } catch (MyMeetingsException e) {
            return meetingWithStatus(e.getMessage());
        }
    }

    /** Fetches the permanent conference room in the background and keeps it. */
    public void createPermanentConference() {
        new PermanentConferenceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void savePCRdetails(MyMeeting pcrDetails) {
        mPCRDetails = pcrDetails;
    }

    public MyMeeting getPCRDetails() {
        return mPCRDetails;
    }

    // -- running conference --

    public ConferenceDetails getCurrentConfList(String conferenceId, String pin) throws MyMeetingsException {
        return getMyMeetingsAdapter().fetchCurrentConfDetails(conferenceId, pin);
    }

    public ConferenceDetails dropParticipant(String conferenceId, String participantId) throws MyMeetingsException {
        return getMyMeetingsAdapter().dropParticipant(conferenceId, participantId);
    }

    public ConferenceDetails speakParticipant(String conferenceId, String participantId, String state)
            throws MyMeetingsException {
        return getMyMeetingsAdapter().speakParticipant(conferenceId, participantId, state);
    }

    public ConferenceDetails listenParticipant(String conferenceId, String participantId, String state)
            throws MyMeetingsException {
        return getMyMeetingsAdapter().listenParticipant(conferenceId, participantId, state);
    }

    /** Drops a dial-out party: code 200 with the server's text, otherwise an error code and text. */
    public MCFResponse deleteDialoutParticipant(String conferenceId, String pin, String sipUri) {
        try {
            return getMyMeetingsAdapter().deleteDialoutParticipant(conferenceId, pin, sipUri);
        } catch (MyMeetingsException e) {
            return new MCFResponse(100, e.getMessage());
        }
    }

    // -- meeting reminders --

    /** Sets the reminder alarm of a meeting; MeetingAlertReceiver shows the notification. */
    public void setMeetingAlarm(long alarmTime, String meetingTitle, long meetingTime, String conferenceId) {
        Context context = getContext();
        Intent intent = new Intent(context, MeetingAlertReceiver.class);
        intent.setAction(MEETING_ALERT_ACTION);
        intent.putExtra("conference_id", conferenceId);
        intent.putExtra("meeting_time", meetingTime);
        intent.putExtra("meeting_title", meetingTitle);
        PendingIntent pendingIntent = getPendingIntentForBroadcast(context, String.valueOf(conferenceId).hashCode(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
    }

    /** Cancels the reminder alarm and the reminder notification of a meeting. */
    public void cancelMeetingNotification(Context context, String conferenceId) {
        int requestCode = String.valueOf(conferenceId).hashCode();
        Intent intent = new Intent(context, MeetingAlertReceiver.class);
        intent.setAction(MEETING_ALERT_ACTION);
        PendingIntent pendingIntent = getPendingIntentForBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(requestCode);
    }

    /** Reminds of a meeting about to start; a tap opens the meetings dashboard. */
    public void showMeetingNotification(Context context, long meetingTime, String meetingTitle, String conferenceId) {
        Intent intent = new Intent();
        if (MobileCare.sIsTablet) {
            intent.setClass(context, MCTMyMeetingsContainer.class);
        } else {
            intent.setClass(context, MCMyMeetingsScreen.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = getPendingIntentForActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        String text = context.getString(R.string.meeting_reminder_msg, meetingTitle,
                MCFHelper.getInstance(context).getMeetingTime(meetingTime));
        Notification notification = getNotificationBuilder(context)
                .setSmallIcon(R.drawable.ic_menu_my_meetings_grey_24dp)
                .setContentTitle(MCUtil.getAppNameByAppMode())
                .setContentText(text)
                .setTicker(text)
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();
        createNotificationChannel(context, notificationManager);
        notificationManager.notify(String.valueOf(conferenceId).hashCode(), notification);
    }

    public static PendingIntent getPendingIntentForActivity(Context context, int requestCode, Intent intent,
                                                            int flags) {
        return PendingIntent.getActivity(context, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Brings back the running screen the intent names instead of starting a second one. */
    public static PendingIntent getPendingIntentForOngoingActivity(Context context, int requestCode, Intent intent,
                                                                   int flags) {
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return PendingIntent.getActivity(context, requestCode, intent,
                flags | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Opens the chart of the patient a report attachment points to. */
    public void handleEchartScreen(EChartReportAttachment attachment) {
        if (attachment == null) {
            return;
        }
        if (MobileCare.getAppUser() == null || !MobileCare.getAppUser().isPatientLinkEnabled()) {
            return;
        }
        MCPatientHomeScreen.actionOpenCallAttachment(getContext(), null, attachment.getPatientId(),
                attachment.getPatientMRN(), true, true);
    }

    // -- meeting chat --

    /**
     * Makes the chat room of a meeting. The chat identity is this device's id, which is how the
     * chat screens tell own messages apart.
     */
    public void connectChatRoom(String conferenceId) {
        String displayName = MobileCare.getAppUser() != null ? MobileCare.getAppUser().getFullName() : null;
        mChatRoom = new ChatRoomAdapter(getWebSocketHost(), conferenceId, MCFHelper.getDeviceId(getContext()),
                displayName);
    }

    public ChatRoomAdapter getChatRoom() {
        return mChatRoom;
    }

    public void removeChatRoom() {
        mChatRoom = null;
    }

    public void setMMCChatList(ArrayList<Chat> chatList) {
        mMMCChatList = chatList;
    }

    public ArrayList<Chat> getChatList() {
        return mMMCChatList;
    }

    public void clearChatList() {
        mMMCChatList = null;
    }

    /** Keeps the room's participants and remembers their names for messages they sent. */
    public void setMMCParticipant(ArrayList<ChatParticipant> participants) {
        mMMCParticipants = participants;
        if (participants != null) {
            for (ChatParticipant participant : participants) {
                mRecipientMap.put(participant.getIdentityName(), participant.getDisplayName());
            }
        }
    }

    public ArrayList<ChatParticipant> getParticipantsList() {
        return mMMCParticipants;
    }

    public void clearParticipantsList() {
        mMMCParticipants = null;
    }

    /** Display name of a chat identity, or null when the party was never in the room. */
    public String getRecipientNameById(String identityName) {
        return mRecipientMap.get(identityName);
    }

    public void clearRecipientMap() {
        mRecipientMap.clear();
    }

    public void setUnreadFlag(boolean unread) {
        mIsMMCUnreadMsg = unread;
    }

    public boolean isMMCUnreadMsg() {
        return mIsMMCUnreadMsg;
    }

    public void setMMCChatListener(UpdateChatListener listener) {
        mMMCChatListener = listener;
    }

    public UpdateChatListener getMMCChatListener() {
        return mMMCChatListener;
    }

    public void removeMMCChatListener() {
        mMMCChatListener = null;
    }

    public void setMmcNativeCallListener(MMCNativeCallListener listener) {
        mMmcNativeCallListener = listener;
    }

    public MMCNativeCallListener getMmcNativeCallListener() {
        return mMmcNativeCallListener;
    }

    public void removeMMCNativeListener() {
        mMmcNativeCallListener = null;
    }

    // -- screen share --

    /** The screen-share client, made anew when asked to or when there is none yet. */
    public ScreenShareAdapter initScreenShare(boolean createNew) {
        if (mScreenShareAdapter == null || createNew) {
            mScreenShareAdapter = new ScreenShareAdapter(MobileCare.app, new ScreenShareClientListener() {
                @Override
                public void onConnected() {
                    LogAdapter.debug(TAG, "Screen share client connected");
                }
            });
        }
        return mScreenShareAdapter;
    }

    public void setScreenShareActive(boolean active) {
        mIsScreenShareActive = active;
    }

    public boolean isScreenShareActive() {
        return mIsScreenShareActive;
    }

    public void setPresenterSessionId(String sessionId) {
        mPresenterSessionId = sessionId;
    }

    public String getPresenterSessionId() {
        return mPresenterSessionId;
    }

    // ---- Patient chart (eChart): patient detail, avatar, reports, monitor, microbiology, cold feed ----

    /** Every eChart message goes to the main MCF server; the avatar paths are appended to it. */
    private EChartAdapter getEChartAdapter() {
        return new EChartAdapter(getMCFServer());
    }

    /** A carrier with the envelope of the logged-in user and the patient a request is about. */
    private RequestCarrier getEChartCarrier(String patientId, String patientMRN) {
        RequestCarrier carrier = new RequestCarrier(getAccountNo(), getAppUserName(), getSessionId());
        carrier.setPatientId(patientId);
        carrier.setPatientMRN(patientMRN);
        return carrier;
    }

    /**
     * Demographics, clinicians and flags of one patient ("patient-detail-request"). A server
     * failure is logged and gives null, which the screens show as "no detail".
     */
    public EChartPatientDetails fetchEchartPatientDetail(String patientId, String patientMRN)
            throws NetworkException, IOException {
        try {
            return getEChartAdapter().getPatientDetails(getEChartCarrier(patientId, patientMRN));
        } catch (EChartException e) {
            LogAdapter.error(TAG, "fetchEchartPatientDetail: " + e.getMessage());
        }
        return null;
    }

    /** Uploads the avatar file of a patient, stored by the server as patientId.png. */
    public boolean changePatientAvatarPicture(String patientId, String filePath)
            throws NetworkException, IOException {
        try {
            String status = getEChartAdapter().uploadPatientAvatar(getEChartCarrier(patientId, null),
                    getAccountNo(), patientId, patientId, filePath);
            return "success".equals(status);
        } catch (EChartException e) {
            LogAdapter.error(TAG, "changePatientAvatarPicture: " + e.getMessage());
        }
        return false;
    }

    public boolean removePatientAvatarPicture(String patientId) throws IOException, NetworkException {
        String status = getEChartAdapter().removePatientAvatar(getEChartCarrier(patientId, null));
        return "success".equals(status);
    }

    /** The stream of a patient's avatar file; the caller reads and closes it. */
    public InputStream downloadPatientAvatar(String patientId, String fileName)
            throws NetworkException, IOException {
        return getEChartAdapter().downloadPatientAvatar(getEChartCarrier(patientId, null), fileName);
    }

    /**
     * Saves a report attachment (image or document) at path, encrypted when the configuration
     * asks for stored files to be encrypted.
     */
    public void downloadReportAttachment(String reportUrl, String path)
            throws NetworkException, IOException {
        getEChartAdapter().downloadReportAttachment(reportUrl, path, isEncryptionRequired());
    }

    public EChartVitalReportMain fetchEchartPatientVitalsReport(String patientId, String patientMRN)
            throws EChartException, IOException, NetworkException {
        return getEChartAdapter().getPatientVitals(getEChartCarrier(patientId, patientMRN));
    }

    public EChartVitalReportMain fetchEchartPatientMonitorVitalsReport(String patientId,
            String patientMRN) throws EChartException, IOException, NetworkException {
        return getEChartAdapter().getPatientMonitorVitals(getEChartCarrier(patientId, patientMRN));
    }

    public EChartVitalHistoryMain fetchPatientVitalHistory(String patientId, String patientMRN)
            throws NetworkException, EChartException, IOException {
        return getEChartAdapter().getPatientVitalsHistory(getEChartCarrier(patientId, patientMRN));
    }

    public EChartVitalHistoryMain fetchPatientMonitorHistory(String patientId, String patientMRN)
            throws NetworkException, EChartException, IOException {
        return getEChartAdapter().getPatientMonitorVitalsHistory(
                getEChartCarrier(patientId, patientMRN));
    }

    /** Lab results of a patient; a server failure is logged and gives null. */
    public EChartLabResultMain fetchPatientLabResult(String patientId, String patientMRN)
            throws NetworkException, IOException {
        try {
            return getEChartAdapter().getPatientLabResults(getEChartCarrier(patientId, patientMRN));
        } catch (EChartException e) {
            LogAdapter.error(TAG, "fetchPatientLabResult: " + e.getMessage());
        }
        return null;
    }

    /** The history of every component of one lab result (the lab result's description). */
    public EChartLabResultHistoryMain fetchLabResultHistory(String patientId, String patientMRN,
            String labResultId) throws NetworkException, EChartException, IOException {
        RequestCarrier carrier = getEChartCarrier(patientId, patientMRN);
        carrier.setLabResultId(labResultId);
        return getEChartAdapter().getLabResultHistory(carrier);
    }

    /** Medications and allergies of a patient; a server failure is logged and gives null. */
    public EChartMedicationReportMain fetchPatientMedicationReports(String patientId,
            String patientMRN) throws NetworkException, IOException {
        try {
            return getEChartAdapter().getMedications(getEChartCarrier(patientId, patientMRN));
        } catch (EChartException e) {
            LogAdapter.error(TAG, "fetchPatientMedicationReports: " + e.getMessage());
        }
        return null;
    }

    /** Clinical notes of a patient; a server failure is logged and gives null. */
    public EChartClinicalNotesMain fetchPatientClinicalNotes(String patientId, String patientMRN)
            throws NetworkException, IOException {
        try {
            return getEChartAdapter().getClinicalNotes(getEChartCarrier(patientId, patientMRN));
        } catch (EChartException e) {
            LogAdapter.error(TAG, "fetchPatientClinicalNotes: " + e.getMessage());
        }
        return null;
    }

    /** The imaging procedures of a patient. */
    public EChartImagingReportMain fetchPatientImagingListReport(String patientId,
            String patientMRN) throws NetworkException, EChartException, IOException {
        return getEChartAdapter().getImagingReports(getEChartCarrier(patientId, patientMRN));
    }

    /** The reports of one imaging procedure. */
    public EChartImagingReportMain fetchPatientImagingGroupReport(String patientId,
            String patientMRN, String procedure) throws NetworkException, EChartException,
            IOException {
        RequestCarrier carrier = getEChartCarrier(patientId, patientMRN);
        carrier.setLabResultId(procedure);
        return getEChartAdapter().getImagingReportGroups(carrier);
    }

    /** One imaging report, chosen by its order type and number. */
    public EChartImagingReportDetailMain fetchPatientImagingReportDetails(String patientId,
            String patientMRN, String orderType, String orderNo) throws NetworkException,
            IOException, EChartException {
        RequestCarrier carrier = getEChartCarrier(patientId, patientMRN);
        carrier.setOrderType(orderType);
        carrier.setOrderNo(orderNo);
        return getEChartAdapter().getImagingReportDetails(carrier);
    }

    public MoniterNotesListResponse fetchMonitorNotesList(String patientId, String patientMRN)
            throws NetworkException, IOException {
        return getEChartAdapter().getMoniterNotesList(patientId, getAccountNo(), getSessionId(),
                getAccountNo(), getAppUserName());
    }

    public MoniterNotesAddResponse requestAddNoteToMoniter(String patientId, String patientMRN,
            String note) throws NetworkException, IOException {
        return getEChartAdapter().addMonitorNotesRequest(patientId, getAppUserName(),
                getSessionId(), getAccountNo(), getAppUserName(), note);
    }

    /**
     * A patient link (the patient id a push or a tag carries) as an attachment that opens the
     * patient's home screen (report id 1).
     */
    public EChartReportAttachment patientLinkToEchart(String patientLink) {
        return new EChartReportAttachment(patientLink, "", "", String.valueOf(1), "", "", "", "",
                null);
    }

    public MicroBiologyAdapter getMicroBiologyAdapter() {
        return new MicroBiologyAdapter(getMCFServer(), getAccountNo(), getAppUserName(),
                getSessionId());
    }

    public String getmAccountNo() {
        return getAccountNo();
    }

    /** Fills the envelope of a cold feed list request; the caller sets its body. */
    public void getColdfeedListRequest(ColdFeedListRequest request) {
        long time = System.currentTimeMillis();
        request.setServer(getMCFServer());
        request.setAccountNo(getAccountNo());
        request.setMessageFrom(getAppUserName());
        request.setSessionId(getSessionId());
        request.setMessageId(time + "");
        request.setMessageTimestamp(time + "");
        request.setMessageExpiryDate(time + "");
    }

    /**
     * Fills the envelope of a cold feed upload request; the image itself goes to the same server's
     * upload path.
     */
    public void getColdfeedUploadRequest(ColdFeedUploadRequest request) {
        long time = System.currentTimeMillis();
        request.setServer(getMCFServer());
        request.setAccountNo(getAccountNo());
        request.setMessageFrom(getAppUserName());
        request.setSessionId(getSessionId());
        request.setMessageId(time + "");
        request.setMessageTimestamp(time + "");
        request.setMessageExpiryDate(time + "");
    }

    // ---- Patient lists, flagged patients, staff assignment, self-assignment, workflows ----

    /**
     * User configuration parameter that, when "1", rounds the staff assignment shift times to the
     * full hour.
     */
    public static final String CONFIG_PARAM_SHIFT_ROUND_FLAG = "SHIFT_ROUND_FLAG";

    /** A carrier for the patient list requests, sent in the name of the given user. */
    private RequestCarrier getPatientListCarrier(String userName, String patientType) {
        RequestCarrier carrier = new RequestCarrier(getAccountNo(), userName, getSessionId());
        carrier.setPatientType(patientType);
        return carrier;
    }

    /**
     * The user's patients ("patient-list-request"); patientType is "self" for the patients
     * assigned to the user, "group" for those of the user's group.
     */
    public List<EChartPatient> fetchEchartPatientsList(String userName, String patientType)
            throws NetworkException, EChartException, IOException {
        return getEChartAdapter().getPatientListResponse(getPatientListCarrier(userName, patientType));
    }

    /** Like fetchEchartPatientsList, with each patient's workflow status ("patient-list-workflow-request"). */
    public List<EChartPatient> fetchEchartPatientsWorkflowList(String userName, String patientType)
            throws NetworkException, EChartException, IOException {
        return getEChartAdapter().getPatientWorkflowListResponse(getPatientListCarrier(userName, patientType));
    }

    /** Patients matching the search text ("search-patient-request"). */
    public List<EChartPatient> fetchEchartPatientsSearchList(String searchText)
            throws NetworkException, EChartException, IOException {
        return getEChartAdapter().getPatientSearchListResponse(getEChartCarrier(searchText, null));
    }

    /** Patients matching the search text, with their workflow status ("search-patient-workflow-request"). */
    public List<EChartPatient> fetchEchartPatientsSearchListWorkFlow(String searchText)
            throws NetworkException, EChartException, IOException {
        return getEChartAdapter().getPatientSearchListWorkflowResponse(getEChartCarrier(searchText, null));
    }

    /**
     * The active patients of a department, offered when a shift leader picks the patients of a
     * staff assignment. Never null.
     */
    public ArrayList<EChartPatient> fetchActivePatientList(String userName, String department)
            throws NetworkException, IOException {
        return getEChartAdapter().getActivePatientList(getAccountNo(), userName, getSessionId(), department);
    }

    /**
     * Flags (1) or unflags (0) a patient. Returns "success", the server's reason, or null when the
     * request could not be built.
     */
    public String setPatientFlaggedStatus(String patientId, String patientMRN, int flagStatus)
            throws NetworkException, IOException, JSONException {
        RequestCarrier carrier = getEChartCarrier(patientId, patientMRN);
        carrier.setStatus(flagStatus);
        try {
            return getEChartAdapter().setFlaggedPatient(carrier);
        } catch (EChartException e) {
            LogAdapter.error(TAG, "setPatientFlaggedStatus: " + e.getMessage());
        }
        return null;
    }

    /**
     * Makes a patient a favourite (1) or not (0). Returns "success", the server's reason, or null
     * when the request could not be built.
     */
    public String getPatientFavStatus(String patientId, String patientMRN, int favStatus)
            throws NetworkException, IOException, JSONException {
        RequestCarrier carrier = getEChartCarrier(patientId, patientMRN);
        carrier.setStatus(favStatus);
        try {
            return getEChartAdapter().getFavPatientResponse(carrier);
        } catch (EChartException e) {
            LogAdapter.error(TAG, "getPatientFavStatus: " + e.getMessage());
        }
        return null;
    }

    private AlertAdapter getFlaggedPatientSettingsAdapter() {
        return new AlertAdapter(getMCFServer(), getAccountNo(), getAppUserName(), getSessionId());
    }

    /** The patients of the flagged patient settings, or null when the server sent none. */
    public ArrayList<PatientDetails> getFlaggedPatients() throws NetworkException, IOException {
        return getFlaggedPatientSettingsAdapter().getFlaggedPatients();
    }

    /** Stores the flagged patient settings; true when the server answered "success". */
    public boolean updateFlaggedPatientsSettings(ArrayList<PatientDetails> patients)
            throws NetworkException, IOException {
        String result = getFlaggedPatientSettingsAdapter().updateFlaggedPatientsSettings(patients);
        LogAdapter.debug(TAG, "updateFlaggedPatientsSettings: " + result);
        return "success".equals(result);
    }

    private AssignmentAdapter getAssignmentAdapter() {
        return new AssignmentAdapter(getMCFServer(), getAccountNo(), getAppUserName(), getSessionId());
    }

    private List<PatientToBeAdded> toPatientsToBeAdded(List<EChartPatient> patients) {
        List<PatientToBeAdded> list = new ArrayList<PatientToBeAdded>();
        for (EChartPatient patient : patients) {
            PatientToBeAdded item = new PatientToBeAdded();
            item.setPatientId(patient.getPatientId());
            item.setPatientMrn(patient.getPatientMRN());
            list.add(item);
        }
        return list;
    }

    /**
     * Opens a shift for the department with the given patients; start and end are epoch
     * milliseconds as text. Null when the server sent nothing.
     */
    public CreateAssignmentResponse createAssignment(int deptId, String startTime, String endTime,
            ArrayList<EChartPatient> patients) throws NetworkException, IOException, UnavailableStorageException {
        return getAssignmentAdapter().createAssignment(deptId, startTime, endTime, toPatientsToBeAdded(patients));
    }

    /** Adds patients to the active shift. */
    public AddPatientResponse addPatientToAssignment(String shiftId, ArrayList<EChartPatient> patients)
            throws NetworkException, IOException, UnavailableStorageException {
        return getAssignmentAdapter().addPatientToAssignment(shiftId, toPatientsToBeAdded(patients));
    }

    /** Takes patients off the active shift. */
    public RemovePatientResponse removePatientFromAssignment(String shiftId, ArrayList<EChartPatient> patients)
            throws NetworkException, IOException, UnavailableStorageException {
        List<PatientToBeRemoved> list = new ArrayList<PatientToBeRemoved>();
        for (EChartPatient patient : patients) {
            PatientToBeRemoved item = new PatientToBeRemoved();
            item.setPatientId(patient.getPatientId());
            item.setPatientMrn(patient.getPatientMRN());
            list.add(item);
        }
        return getAssignmentAdapter().removePatientFromAssignment(shiftId, list);
    }

    /** Cancels the shift, releasing all its patients. */
    public CancelAssignmentResponse cancelStaffAssignment(String shiftId, ArrayList<EChartPatient> patients)
            throws NetworkException, IOException, UnavailableStorageException {
        ArrayList<PatientToBeDeleted> list = new ArrayList<PatientToBeDeleted>();
        for (EChartPatient patient : patients) {
            PatientToBeDeleted item = new PatientToBeDeleted();
            item.setPatientId(patient.getPatientId());
            item.setPatientMrn(patient.getPatientMRN());
            list.add(item);
        }
        return getAssignmentAdapter().cancelAssignment(shiftId, list);
    }

    /** The active shift of the logged-in user with its patients. */
    public GetAssignmentResponse getAssignmentDetails()
            throws NetworkException, IOException, UnavailableStorageException {
        return getAssignmentAdapter().getAssignment();
    }

    /** The shift leaders on shift in the department; null on a network failure. */
    public GetShiftLeaderResponse getShiftLeaderResponse(int deptId)
            throws NetworkException, IOException, UnavailableStorageException {
        return getAssignmentAdapter().getAssignmentShiftLeaders(deptId);
    }

    /** "1" when shift times are rounded to the full hour, as the user configuration sets it. */
    public String getShiftRoundFlag() {
        return getUserConfigParam(CONFIG_PARAM_SHIFT_ROUND_FLAG);
    }

    /** Assigns the user to a patient in a clinician role, or takes the assignment back. */
    public ResponseSelfAssign setSelfAssignStatus(ClinicianRole role) throws NetworkException, IOException {
        return new SendPatientAdapter(getMCFServer(), getAccountNo(), getAppUserName(), getSessionId())
                .sendSelfRoleStatus(role);
    }

    /** The workflow requests of the logged-in user, posted to the main MCF server. */
    public WorkFlowAdapter getWorkFlowAdapter() {
        return new WorkFlowAdapter(getMCFServer(), getAccountNo(), getAppUserName(), getSessionId());
    }

    // ---- Alerts, on-call schedule and push ----

    /** Preference key of the FCM registration token of this device. */
    public static final String PREF_KEY_FCM_ID = "fcm_registration_id";
    /** Preference keys of the app update notice the server pushed ("app-update-notification"). */
    public static final String PREF_KEY_UPDATE_MESSAGE = "update_message";
    public static final String PREF_KEY_UPDATE_TYPE = "update_type";
    public static final String PREF_KEY_UPDATE_VERSION = "update_android_app_version";
    /** "0" while the update notice has not been shown yet, "1" once it was. */
    public static final String PREF_KEY_UPDATE_STATUS = "update_notice_status";

    /** Notification ids of the push notices (server notice, app update, forced sign-out). */
    private static final int NOTICE_NOTIFICATION_ID = 8;
    private static final int UPDATE_NOTIFICATION_ID = 9;
    private static final int LOGOUT_NOTIFICATION_ID = 10;

    /** Alerts of a patient asked for at once ("load more" pages). */
    private static final int PATIENT_ALERTS_PAGE_SIZE = 20;

    /** Minutes between the unread-message reminders, by the user's message alert interval (0-3). */
    private static final int[] MESSAGE_REMINDER_MINUTES = {1, 3, 5, 7};

    /**
     * Archived alert threads (patient id to the thread's latest alert), as last read from storage
     * by the alert list.
     */
    public HashMap<String, Alert> mArchivedAlertsThreads = new HashMap<String, Alert>();

    /** Screens showing alerts; each is told about new alerts. */
    private final List<MCViewListener> mAlertViewListeners = new ArrayList<MCViewListener>();
    /** The on-call screen in front, refreshed when a switch request or its answer arrives. */
    private MCViewListener mOCSViewListener;
    /** Player of the message and alert tones and of the reminders. */
    private MediaPlayer mMessageTonePlayer;

    // -- alerts --

    /** Alert adapter of the logged-in user on the MCF server. */
    public AlertAdapter getAlertAdapter() {
        return new AlertAdapter(getMCFServer(), getAccountNo(), getAppUserName(), getSessionId());
    }

    public void setAlertViewListener(MCViewListener listener) {
        synchronized (mAlertViewListeners) {
            if (listener != null && !mAlertViewListeners.contains(listener)) {
                mAlertViewListeners.add(listener);
            }
        }
    }

    public void removeAlertViewListener(MCViewListener listener) {
        synchronized (mAlertViewListeners) {
            mAlertViewListeners.remove(listener);
        }
    }

    private void notifyNewAlerts(List<Alert> alerts) {
        List<MCViewListener> listeners;
        synchronized (mAlertViewListeners) {
            listeners = new ArrayList<MCViewListener>(mAlertViewListeners);
        }
        for (MCViewListener listener : listeners) {
            listener.addNewAlerts(alerts);
        }
    }

    /**
     * Fetches the alerts waiting for this user and stores them. With ids (a push) only those alerts
     * are fetched; without (a refresh) the latest alert of every thread comes too, with its archive
     * state. New alerts are announced to the alert screens and by a notification.
     */
    public void fetchPendingAlerts(String[] ids) throws NetworkException, IOException, UnavailableStorageException {
        AlertAdapter adapter = getAlertAdapter();
        ArrayList<Alert> alerts;
        if (ids != null) {
            alerts = adapter.fetchAlertsWithId(ids);
        } else {
            alerts = adapter.fetchAlerts(0, 0, new String[]{AlertAdapter.ALERT_TO_BE_DELIVERED}, null);
        }
        MCStorage storage = MobileCare.getMCStorage();
        if (ids == null) {
            ArrayList<Alert> threads = adapter.fetchAlertThreads();
            if (threads != null && !threads.isEmpty()) {
                storage.insertAlerts(threads);
                for (Alert thread : threads) {
                    storage.updateAlertAsArchival(thread);
                }
            }
        }
        if (alerts != null && !alerts.isEmpty()) {
            storage.insertAlerts(alerts);
            notifyNewAlerts(alerts);
            showAlertNotification(alerts);
        }
        updateNotificationBadge();
    }

    /**
     * Fetches a page of a patient's alerts and stores it: from startPosition 1 the newest 20, from a
     * later position the 20 sent before the oldest alert stored for the patient. Null when the
     * server did not answer with the patient's alerts.
     */
    public ArrayList<Alert> fetchPatientAlerts(String patientId, int startPosition)
            throws NetworkException, IOException, UnavailableStorageException {
        MCStorage storage = MobileCare.getMCStorage();
        long dateEnd = 0;
        if (startPosition > 1) {
            for (Alert alert : storage.getPatientAlerts(patientId)) {
                if (dateEnd == 0 || (alert.getSentTime() > 0 && alert.getSentTime() < dateEnd)) {
                    dateEnd = alert.getSentTime();
                }
            }
        }
        ArrayList<Alert> alerts = getAlertAdapter().fetchPatientAlerts(patientId, 0, dateEnd);
        if (alerts != null && !alerts.isEmpty()) {
            storage.insertAlerts(alerts.size() > PATIENT_ALERTS_PAGE_SIZE
                    ? alerts.subList(0, PATIENT_ALERTS_PAGE_SIZE) : alerts);
        }
        return alerts;
    }

    /** Tells the server that the alerts were read; the caller marks them read in storage. */
    public boolean acknowledgePatientAlertsRead(ArrayList<String> alertIds)
            throws NetworkException, IOException, UnavailableStorageException {
        boolean acknowledged = getAlertAdapter().acknowledgePatientAlertsRead(alertIds);
        if (acknowledged) {
            cancelAlertNotification(getContext());
            updateNotificationBadge();
        }
        return acknowledged;
    }

    /** Sends the user's answer to an alert (ACCEPTED or DECLINED) and stores it. */
    public boolean acknowledgeAlertResponse(String alertId, String responseStatus)
            throws NetworkException, IOException, UnavailableStorageException {
        boolean acknowledged = getAlertAdapter().acknowledgeAlertResponse(alertId, responseStatus);
        if (acknowledged) {
            Alert stored = findStoredAlert(alertId);
            if (stored != null) {
                stored.setReadStatus(AlertAdapter.READ);
                stored.setResponseStatus(AlertAdapter.ALERT_ACCEPTED.equalsIgnoreCase(responseStatus)
                        ? AlertAdapter.ALERT_RESPONSE_ACCEPTED : AlertAdapter.ALERT_RESPONSE_DECLINED);
                ArrayList<Alert> alerts = new ArrayList<Alert>(1);
                alerts.add(stored);
                MobileCare.getMCStorage().insertAlerts(alerts);
            }
        }
        return acknowledged;
    }

    /** The stored alert with this id, looked up through the threads of the stored patients; or null. */
    private Alert findStoredAlert(String alertId) throws UnavailableStorageException {
        MCStorage storage = MobileCare.getMCStorage();
        ArrayList<Alert> threads = storage.getRecentAlerts();
        threads.addAll(storage.getArchivedAlertsList());
        for (Alert thread : threads) {
            if (thread.getPatient() == null) {
                continue;
            }
            for (Alert alert : storage.getPatientAlerts(thread.getPatient().getPatientId())) {
                if (alertId != null && alertId.equals(alert.getId())) {
                    return alert;
                }
            }
        }
        return null;
    }

    /** The user's filter of the other patients' alerts, or null. */
    public AlertSettings getAlertFilterSettings() throws NetworkException, IOException {
        return getAlertAdapter().getAlertFilterSettings();
    }

    /** Saves the user's filter of the other patients' alerts; true when the server took it. */
    public boolean updateAlertFilterSettings(AlertSettings settings) throws NetworkException, IOException {
        String result = getAlertAdapter().updateAlertFilterSettings(settings);
        return result != null && result.equalsIgnoreCase("success");
    }

    /** Downloads the file an alert links to. */
    public void downloadAlertLink(String link, String downloadedFilePath) throws NetworkException, IOException {
        getAlertAdapter().downloadAlertLink(link, downloadedFilePath);
    }

    public void cancelAlertNotification(Context context) {
        cancelPushNotification(context, MCConstants.ALERT_NOTFICATION_ID);
    }

    /** Announces new alerts: the latest one's patient and text, and the user's alert tone. */
    private void showAlertNotification(List<Alert> alerts) {
        Context context = getContext();
        Alert latest = alerts.get(0);
        for (Alert alert : alerts) {
            if (alert.getSentTime() > latest.getSentTime()) {
                latest = alert;
            }
        }
        EChartPatient patient = latest.getPatient();
        String patientId = patient != null ? patient.getPatientId() : null;
        String title = patient != null ? MCUtil.formatName("", patient.getFirstName(), patient.getLastName())
                : MCUtil.getAppNameByAppMode();
        Intent intent = MobileCare.sIsTablet ? MCTAlertContainer.actionViewAlertsFromNotification(context, patientId)
                : MCAlertScreen.actionViewAlertsFromNotification(context, patientId);
        String text = alerts.size() > 1 ? context.getString(R.string.notification_new_alerts, alerts.size())
                : latest.getText();
        UserProfile user = MobileCare.getAppUser();
        showPushNotification(context, MCConstants.ALERT_NOTFICATION_ID, R.drawable.ic_notification_alerts, title, text,
                intent, user != null ? user.getAlertRingTone() : 0);
        startMessageReminder(context);
    }

    // -- on-call schedule --

    private OnCallAdapter getOnCallAdapter() {
        return new OnCallAdapter(getMCFServer(), getAccountNo(), getAppUserName(), getSessionId());
    }

    public void setOCSViewListener(MCViewListener listener) {
        mOCSViewListener = listener;
    }

    public void removeOCSViewListener() {
        mOCSViewListener = null;
    }

    private void refreshOCSView() {
        MCViewListener listener = mOCSViewListener;
        if (listener != null) {
            listener.refreshView();
        }
    }

    /** The user's shifts on the day of the calendar, by start. */
    public ArrayList<OnCallSchedule> getOCSchedule(Calendar day)
            throws NetworkException, IOException, AddressbookException {
        Calendar start = (Calendar) day.clone();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DAY_OF_MONTH, 1);
        return getOnCallAdapter().fetchSchedules(start.getTimeInMillis(), end.getTimeInMillis());
    }

    /** The user's shifts in the month of the calendar, by start. */
    public ArrayList<OnCallSchedule> getOCMonthSchedule(Calendar month)
            throws NetworkException, IOException, AddressbookException {
        Calendar start = (Calendar) month.clone();
        start.set(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MONTH, 1);
        return getOnCallAdapter().fetchSchedules(start.getTimeInMillis(), end.getTimeInMillis());
    }

    /**
     * Asks the user recipientId to take the shift. The recipient's details are stored first (from
     * the server when not known here), so the sent requests can name them.
     *
     * @return "success", or the server's reason
     */
    public String switchScheduleRequest(String scheduleId, String recipientId)
            throws NetworkException, IOException, AddressbookException {
        if (getUserDetailsById(recipientId) == null) {
            // The address book stores the user it fetches.
            getUserDetails(recipientId);
        }
        return getOnCallAdapter().requestSwitch(scheduleId, recipientId);
    }

    /** Withdraws the user's switch request of the shift; "success" or the server's reason. */
    public String cancelSchedule(String scheduleId) throws NetworkException, IOException {
        return getOnCallAdapter().cancelSwitch(scheduleId);
    }

    /**
     * Confirms that the user saw the answer (1 accepted, 2 declined) to the switch request of the
     * shift; "success" or the server's reason.
     */
    public String ackSwitchSchedule(String scheduleId, int switchStatus) throws NetworkException, IOException {
        String status = getOnCallAdapter().acknowledgeSwitchStatus(scheduleId, switchStatus);
        if ("success".equals(status)) {
            cancelOCSRNotification(getContext());
        }
        return status;
    }

    /**
     * Answers the switch request of requesterId (1 accept, 2 decline); the stored requests are then
     * fetched again. "success" or the server's reason.
     */
    public String switchScheduleResponse(String scheduleId, String requesterId, int response, long startTime)
            throws NetworkException, IOException {
        String status = getOnCallAdapter().respondToSwitch(scheduleId, requesterId, response, startTime);
        if ("success".equals(status)) {
            cancelOCSPNotification(getContext());
            // The stored requests follow the server, which now holds the answer.
            getIncomingSwitchSchedule(false);
        }
        return status;
    }

    /**
     * Fetches the switch requests other users sent to this user and stores them as the pending
     * requests; with showNotification the pending requests are announced by a notification.
     */
    public void getIncomingSwitchSchedule(boolean showNotification) throws NetworkException, IOException {
        ArrayList<OnCallPendingSchedule> schedules;
        try {
            schedules = getOnCallAdapter().fetchIncomingSwitchRequests();
        } catch (AddressbookException e) {
            LogAdapter.trace("getIncomingSwitchSchedule", e);
            return;
        }
        if (schedules == null) {
            return;
        }
        int pending = 0;
        try {
            MCStorage storage = MobileCare.getMCStorage();
            for (OnCallPendingSchedule schedule : schedules) {
                Address stored = storage.getUserById(schedule.getUserDetails().getUserId());
                if (stored != null) {
                    schedule.setUserDetails(stored);
                }
            }
            storage.insertOnCallPendingSchedules(schedules);
            pending = storage.getPendingSchedulesCount();
        } catch (UnavailableStorageException e) {
            LogAdapter.trace("getIncomingSwitchSchedule", e);
        }
        if (pending == 0) {
            cancelOCSPNotification(getContext());
        } else if (showNotification) {
            Context context = getContext();
            showOnCallNotification(context, MCConstants.ONCALL_PENDING_NOTIFICATION_ID,
                    context.getString(R.string.notification_oc_pending, pending),
                    pendingSchedulesIntent(context));
        }
        updateNotificationBadge();
    }

    /**
     * The switch requests this user sent, each with the details of the user asked (stored ones,
     * else from the server).
     */
    public ArrayList<OnCallPendingSchedule> getSendOncallScheduleSwitch()
            throws NetworkException, IOException, AddressbookException {
        ArrayList<OnCallPendingSchedule> schedules = getOnCallAdapter().fetchSentSwitchRequests();
        if (schedules == null) {
            return new ArrayList<OnCallPendingSchedule>();
        }
        for (OnCallPendingSchedule schedule : schedules) {
            String userId = schedule.getUserDetails().getUserId();
            Address details = getUserDetailsById(userId);
            if (details == null && userId != null && userId.length() > 0) {
                details = getUserDetails(userId);
            }
            if (details != null) {
                schedule.setUserDetails(details);
            }
        }
        return schedules;
    }

    public void cancelOCSPNotification(Context context) {
        cancelPushNotification(context, MCConstants.ONCALL_PENDING_NOTIFICATION_ID);
    }

    public void cancelOCSRNotification(Context context) {
        cancelPushNotification(context, MCConstants.ONCALL_RECEIVED_NOTIFICATION_ID);
    }

    /** A push: ocSenderName asks this user to take a shift. */
    public void setIncomingOCNotification(String ocSenderName, String ocScheduleId) throws NetworkException, IOException {
        LogAdapter.debug(TAG, "Switch request " + ocScheduleId + " from " + ocSenderName);
        getIncomingSwitchSchedule(true);
        refreshOCSView();
    }

    /** A push: ocSenderName withdrew a switch request sent to this user. */
    public void setCancelCNotification(String ocSenderName, String ocScheduleId) throws NetworkException, IOException {
        LogAdapter.debug(TAG, "Switch request " + ocScheduleId + " withdrawn by " + ocSenderName);
        getIncomingSwitchSchedule(false);
        Context context = getContext();
        showOnCallNotification(context, MCConstants.ONCALL_PENDING_NOTIFICATION_ID,
                context.getString(R.string.notification_oc_cancelled, ocSenderName == null ? "" : ocSenderName),
                pendingSchedulesIntent(context));
        refreshOCSView();
    }

    /**
     * A push: ocResponseFrom answered this user's switch request of the shift starting at
     * ocScheduleStart. The status is "1" or "Accepted" for an accepted request; anything else was
     * declined. A tap shows the day of the shift.
     */
    public void setOCResponseNotification(String ocResponseFrom, String ocScheduleId, String ocResponseStatus,
                                          String ocScheduleStart) throws NetworkException, IOException {
        LogAdapter.debug(TAG, "Switch request " + ocScheduleId + " answered " + ocResponseStatus);
        Context context = getContext();
        boolean accepted = "1".equals(ocResponseStatus) || "Accepted".equalsIgnoreCase(ocResponseStatus);
        String from = ocResponseFrom == null ? "" : ocResponseFrom;
        String text = context.getString(accepted ? R.string.notification_oc_accepted : R.string.notification_oc_declined,
                from);
        Intent intent = new Intent(context, MobileCare.sIsTablet ? MCTOnCallContainer.class : MCOnCall.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (ocScheduleStart != null && ocScheduleStart.trim().matches("\\d+")) {
            intent.putExtra("oc_schedule_start", ocScheduleStart.trim());
        }
        showOnCallNotification(context, MCConstants.ONCALL_RECEIVED_NOTIFICATION_ID, text, intent);
        refreshOCSView();
        updateNotificationBadge();
    }

    private Intent pendingSchedulesIntent(Context context) {
        return MobileCare.sIsTablet ? MCTOnCallContainer.actionOCPendingFromNotification(context, 0)
                : MCOnCallPending.actionOCPendingFromNotification(context, 0);
    }

    private void showOnCallNotification(Context context, int notificationId, String text, Intent intent) {
        UserProfile user = MobileCare.getAppUser();
        showPushNotification(context, notificationId, R.drawable.ic_notification_oncall_grey,
                context.getString(R.string.lbl_clinical_oncall), text, intent,
                user != null ? user.getMessageRingTone() : 0);
    }

    // -- push: messages and reports --

    /**
     * Fetches the messages a push announced, stores them, tells the message screens and announces
     * them by a notification.
     */
    public void fetchMessages(String[] messageIds) throws NetworkException, IOException, UnavailableStorageException {
        ArrayList<Message> messages = getMessageAdapter().fetchMessagesWithId(messageIds);
        if (messages == null || messages.isEmpty()) {
            return;
        }
        MobileCare.getMCStorage().insertMessages(messages);
        notifyNewMessages(messages);
        showMessageNotification(messages, MESSAGE_NOTIFICATION_ID);
        updateNotificationBadge();
    }

    /** GCM name of fetchMessages. */
    public void fetchPagers(String[] pagerIds) throws NetworkException, IOException, UnavailableStorageException {
        fetchMessages(pagerIds);
    }

    /**
     * A thread of the user's sent messages was escalated: the sent messages are fetched again with
     * their reports and stored, and the escalation is announced.
     */
    public void fetchSentMessages(String[] messageIds) throws NetworkException, IOException {
        ArrayList<Message> messages = new ArrayList<Message>();
        ArrayList<MessageStatusReport> reports = new ArrayList<MessageStatusReport>();
        getMessageAdapter().fetchSentMessagesById(messageIds, messages, reports);
        try {
            if (!messages.isEmpty()) {
                MobileCare.getMCStorage().insertMessages(messages);
            }
            updateMessageStatusReports(reports);
        } catch (UnavailableStorageException e) {
            LogAdapter.trace("fetchSentMessages", e);
        }
        if (!messages.isEmpty()) {
            notifyNewMessages(messages);
            showMessageNotification(messages, MESSAGE_ESCALATION_NOTIFICATION_ID);
        }
        updateNotificationBadge();
    }

    public void fetchMessageResponseReports(String[] messageIds)
            throws NetworkException, IOException, UnavailableStorageException {
        updateMessageStatusReports(getMessageAdapter().fetchMessageResponseReports(messageIds));
    }

    /** GCM name of fetchMessageDeliveryReports. */
    public void fetchPagerDeliveryReports(String[] pagerIds)
            throws NetworkException, IOException, UnavailableStorageException {
        fetchMessageDeliveryReports(pagerIds);
    }

    /** GCM name of fetchMessageReadReports. */
    public void fetchPagerReadReports(String[] pagerIds)
            throws NetworkException, IOException, UnavailableStorageException {
        fetchMessageReadReports(pagerIds);
    }

    /** GCM name of fetchMessageResponseReports. */
    public void fetchPagerResponseReports(String[] pagerIds)
            throws NetworkException, IOException, UnavailableStorageException {
        fetchMessageResponseReports(pagerIds);
    }

    /**
     * The sender recalled a message: the recall is acknowledged, the message removed here and the
     * message screens told.
     */
    public void removeRecalledMessage(String messageId)
            throws NetworkException, IOException, UnavailableStorageException {
        getMessageAdapter().removeRecalledMessage(messageId);
        MobileCare.getMCStorage().deleteMessages(new String[]{messageId});
        for (MCViewListener listener : getMessageViewListeners()) {
            listener.removeRecalledMessage(messageId);
        }
        updateNotificationBadge();
    }

    /** Stores the note pushed for a video visit session. */
    public void insertVideoVisitDetails(String videoVisitId, String videoVisitNote)
            throws NetworkException, IOException, UnavailableStorageException {
        if (videoVisitId == null) {
            return;
        }
        MobileCare.getMCStorage().insertVisitNotes(videoVisitId, videoVisitNote);
    }

    /** Announces new messages: the latest one's sender and text, and the user's message tone. */
    private void showMessageNotification(List<Message> messages, int notificationId) {
        Context context = getContext();
        Message latest = messages.get(0);
        for (Message message : messages) {
            if (message.getServerTime() > latest.getServerTime()) {
                latest = message;
            }
        }
        String title = MCUtil.formatName(latest.getSenderTitle(), latest.getSenderFirstName(),
                latest.getSenderLastName());
        String text = messages.size() > 1 ? context.getString(R.string.notification_new_messages, messages.size())
                : latest.getMessage();
        ArrayList<Contact> recipients = new ArrayList<Contact>();
        try {
            recipients = MobileCare.getMCStorage().fetchRecipientDetails(latest.getThreadId());
        } catch (UnavailableStorageException e) {
            LogAdapter.trace("showMessageNotification", e);
        }
        HashMap<String, Contact> recipientMap = new HashMap<String, Contact>();
        for (Contact recipient : recipients) {
            recipientMap.put(recipient.getUserId(), recipient);
        }
        ParcelableMap<Contact> map = new ParcelableMap<Contact>(recipientMap);
        Intent intent = MobileCare.sIsTablet
                ? MCTMessageContainer.actionSetNotificationMCViewMsg(context, map, latest.getThreadId(), messages.size())
                : MCConversationScreen.actionSetNotificationViewConversations(context, map, latest.getThreadId(),
                messages.size());
        UserProfile user = MobileCare.getAppUser();
        showPushNotification(context, notificationId, R.drawable.ic_msg_notification_grey,
                title.trim().length() > 0 ? title : MCUtil.getAppNameByAppMode(), text, intent,
                user != null ? user.getMessageRingTone() : 0);
        startMessageReminder(context);
    }

    // -- push: tones and reminders --

    /**
     * Plays the message or alert tone at toneIndex of the message_ringtone list, and vibrates, as
     * the user's sound settings allow.
     */
    public synchronized void playMessageTone(Context context, int toneIndex) {
        UserProfile user = MobileCare.getAppUser();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean silent = audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
        if (user == null || user.getIsSound() && (!silent || user.getSilentModeNotification())) {
            if (mMessageTonePlayer != null) {
                mMessageTonePlayer.release();
                mMessageTonePlayer = null;
            }
            try {
                mMessageTonePlayer = MediaPlayer.create(context, getMessageToneResId(toneIndex));
                if (mMessageTonePlayer != null) {
                    mMessageTonePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            player.release();
                            synchronized (MCController.this) {
                                if (mMessageTonePlayer == player) {
                                    mMessageTonePlayer = null;
                                }
                            }
                        }
                    });
                    mMessageTonePlayer.start();
                }
            } catch (RuntimeException e) {
                LogAdapter.trace("playMessageTone", e);
                mMessageTonePlayer = null;
            }
        }
        if (user != null && user.getIsVibrate()) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(VIBRATE_MS);
            }
        }
    }

    /**
     * Arms the six unread-message reminders, one every message alert interval of the user (1, 3, 5
     * or 7 minutes); reading the messages or alerts stops them (stopMessageReminder).
     */
    private void startMessageReminder(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        UserProfile user = MobileCare.getAppUser();
        if (alarmManager == null || user == null) {
            return;
        }
        int interval = user.getMessageAlertInterval();
        int minutes = MESSAGE_REMINDER_MINUTES[interval >= 0 && interval < MESSAGE_REMINDER_MINUTES.length ? interval : 0];
        long now = SystemClock.elapsedRealtime();
        for (int i = 1; i <= MESSAGE_REMINDER_COUNT; i++) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, now + i * minutes * 60000L,
                    getMessageReminderIntent(context, i));
        }
    }

    // -- push: notifications --

    private void showPushNotification(Context context, int notificationId, int iconId, String title, String text,
                                  Intent intent, int toneIndex) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        PendingIntent pendingIntent = getPendingIntentForActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = getNotificationBuilder(context)
                .setSmallIcon(iconId)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(text)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();
        notificationManager.notify(notificationId, notification);
        playMessageTone(context, toneIndex);
    }

    private void cancelPushNotification(Context context, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
    }

    /** Keeps the notice the server pushed, for displayNoticeDialog on the next screen. */
    public void saveNoticeToPreference(Context context, String noticeType, String noticeContent) {
        PreferenceAdapter.getInstance(context).getPreferenceEditor().putString(PREF_KEY_NOTICE_TYPE, noticeType)
                .putString(PREF_KEY_NOTICE_CONTENT, noticeContent).apply();
    }

    /** Shows a notice as a notification; a tap opens the app, where the saved notice appears. */
    public void displayNoticeNotification(Context context, String title, String content) {
        Intent intent = new Intent(context, MCActivitySelector.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        showPushNotification(context, NOTICE_NOTIFICATION_ID, R.drawable.ic_launcher,
                title == null || title.length() == 0 ? MCUtil.getAppNameByAppMode() : title, content, intent, 0);
    }

    /** Keeps the app update the server pushed; status "0" until it was shown. */
    public void saveUpdateNotificationToPreference(Context context, String updateMessage, String updateType,
                                                   String updatedVersion, String status) {
        PreferenceAdapter.getInstance(context).getPreferenceEditor()
                .putString(PREF_KEY_UPDATE_MESSAGE, updateMessage)
                .putString(PREF_KEY_UPDATE_TYPE, updateType)
                .putString(PREF_KEY_UPDATE_VERSION, updatedVersion)
                .putString(PREF_KEY_UPDATE_STATUS, status).apply();
    }

    /**
     * Shows the saved app update as a notification unless this version is already that one or
     * newer, and marks it shown.
     */
    public void displayUpdateNotification(Context context) {
        SharedPreferences prefs = PreferenceAdapter.getInstance(context).getPreferences();
        String message = prefs.getString(PREF_KEY_UPDATE_MESSAGE, null);
        String version = prefs.getString(PREF_KEY_UPDATE_VERSION, null);
        if (message == null || version == null) {
            return;
        }
        try {
            if (Integer.parseInt(version.trim()) <= getAppVersion(context)) {
                return;
            }
        } catch (NumberFormatException e) {
            LogAdapter.debug(TAG, "Update version " + version);
        }
        Intent intent = new Intent(context, MCActivitySelector.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        showPushNotification(context, UPDATE_NOTIFICATION_ID, R.drawable.ic_launcher,
                context.getString(R.string.notification_app_update, version), message, intent, 0);
        PreferenceAdapter.getInstance(context).getPreferenceEditor().putString(PREF_KEY_UPDATE_STATUS, "1").apply();
    }

    // -- push: registration --

    /** Registers this device's FCM token with the MCF server for the signed-in user. */
    public void registerFCMtoServer() {
        String senderId = getConfigValue(CONFIG_KEY_PUSH_SENDER_ID);
        if (senderId == null || getMCFServer() == null || getAppUserName() == null) {
            LogAdapter.error(TAG, "registerFCMtoServer: push is not configured");
            return;
        }
        FCMAdapter.getInstance(getContext()).startFCM(getMCFServer(), getAccountNo(), getAppUserName(),
                getSessionId(), senderId);
    }

    public void saveFCMIdToPreference(Context context, String fcmId) {
        PreferenceAdapter.getInstance(context).getPreferenceEditor().putString(PREF_KEY_FCM_ID, fcmId).apply();
    }

    public void removeFCMfromPreference(Context context) {
        PreferenceAdapter.getInstance(context).getPreferenceEditor().remove(PREF_KEY_FCM_ID).apply();
    }

    /**
     * A caller asked by push that this device registers with the SIP server: the registration is
     * made and its outcome sent back to the caller (dialler callTo) through the server.
     */
    public void initiateRegister(String callTo) {
        if (!getAuthenticationStatus() || callTo == null) {
            return;
        }
        boolean registered = false;
        try {
            registered = registerSip("", null);
        } catch (SipRegistrationException e) {
            LogAdapter.trace("initiateRegister", e);
        }
        UserProfile user = MobileCare.getAppUser();
        try {
            new SipStatusAdaptor(getMCFServer(), getAccountNo(), getAppUserName(), getSessionId())
                    .sendSipRegisterAck(callTo, user != null ? user.getCurrentMCStatus() : "", registered ? "1" : "0",
                            registered);
        } catch (IOException e) {
            LogAdapter.trace("initiateRegister", e);
        }
    }

    // -- push: sign-out and wipe --

    /**
     * The account signed in on another device (deviceName): this device signs out without telling
     * the server, says why, and returns to the sign-in screen.
     */
    public void forcedLogout(String deviceName) throws NetworkException {
        UserProfile user = MobileCare.getAppUser();
        if (user == null || !getAuthenticationStatus()) {
            return;
        }
        setForcedLogout(true);
        logoutUser(user.getUserId(), false);
        Context context = getContext();
        Intent intent = new Intent(context, MCActivitySelector.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        showPushNotification(context, LOGOUT_NOTIFICATION_ID, R.drawable.ic_launcher, MCUtil.getAppNameByAppMode(),
                context.getString(R.string.notification_forced_logout, deviceName), intent, 0);
        MCAuthenticate.actionForcedLogout(context, deviceName);
    }

    /**
     * The server wiped this device remotely: the user is signed out and the user's data on the
     * device (messages, alerts, avatars, downloaded files, saved user and drafts) deleted; with
     * acknowledge the server is told.
     */
    public void remoteWipe(boolean acknowledge) {
        UserProfile user = MobileCare.getAppUser();
        String userId = user != null ? user.getUserId() : getAppUserName();
        if (acknowledge && userId != null && getMCFServer() != null) {
            try {
                new AuthenticationAdapter(getMCFServer(), getAccountNo(), userId, "").acknowledgeRemoteWipe(
                        android.provider.Settings.Secure.getString(getContext().getContentResolver(),
                                android.provider.Settings.Secure.ANDROID_ID));
            } catch (NetworkException | IOException e) {
                LogAdapter.trace("remoteWipe", e);
            }
        }
        if (userId != null) {
            logoutUser(userId, false);
        }
        Context context = getContext();
        try {
            MobileCare.getMCAvtarStorage().delete();
        } catch (UnavailableStorageException e) {
            LogAdapter.trace("remoteWipe", e);
        }
        File filesDir = context.getExternalFilesDir(null);
        if (filesDir != null) {
            deleteWipedFiles(new File(filesDir, context.getString(R.string.directory)));
            deleteWipedFiles(new File(filesDir, MCConstants.UPLOAD_FILE_PATH));
            deleteWipedFiles(new File(filesDir, MCConstants.DOWNLOAD_FILE_PATH));
        }
        removeMessageDraftsfromPreference(context);
        removeNoticeDataFromPreference(context);
        removeFCMfromPreference(context);
        PreferenceAdapter.getInstance(context).getPreferenceEditor().remove(PREF_KEY_APP_USER).apply();
        MobileCare.setAppUser(new UserProfile());
        cancelAllPushNotifications(context);
        Intent intent = new Intent(context, MCActivitySelector.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    private static void deleteWipedFiles(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteWipedFiles(child);
            }
        }
        if (file.exists() && !file.delete()) {
            LogAdapter.debug(TAG, "Could not delete " + file.getName());
        }
    }

    private static void cancelAllPushNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    // ---- Settings, profile, personal reach, telemedicine, feedback and support ----

    /** Configuration key: support phone number shown on the about screen. */
    public static final String CONFIG_KEY_SUPPORT_CONTACT_NUMBER = "support-contact-number";
    /** Configuration key: support e-mail address shown on the about screen. */
    public static final String CONFIG_KEY_SUPPORT_EMAIL_ID = "support-email-id";
    /** User configuration parameter: "1" when users and SIP accounts are named with their domain. */
    public static final String CONFIG_PARAM_MULTI_DOMAIN = "MULTI_DOMAIN_SUPPORT";

    /** Call ringtones by index, in the order of the call_ringtone array. */
    private static final int[] CALL_TONES = {R.raw.ringtone_default, R.raw.after_hours, R.raw.ringtone_alert,
            R.raw.ringtone_beacon, R.raw.ringtone_bell, R.raw.ringtone_chime, R.raw.ringtone_classic,
            R.raw.ringtone_digital, R.raw.ringtone_echo, R.raw.ringtone_harmony, R.raw.ringtone_marimba,
            R.raw.ringtone_pulse, R.raw.ringtone_ripple};
    /** Message and alert tones by index, in the order of the message_ringtone array. */
    private static final int[] MESSAGE_TONES = {R.raw.ringtone_default, R.raw.ringtone_alert, R.raw.ringtone_beacon,
            R.raw.ringtone_bell, R.raw.ringtone_chime, R.raw.ringtone_digital, R.raw.ringtone_echo,
            R.raw.ringtone_pulse, R.raw.ringtone_ripple};
    private static final int VIBRATE_MS = 500;

    /** Player of the tone previewed on the sound settings screen. */
    public MediaPlayer mediaPlayer;

    /** Raw resource of the message or alert tone at index; the first tone for an unknown index. */
    public static int getMessageToneResId(int index) {
        return index >= 0 && index < MESSAGE_TONES.length ? MESSAGE_TONES[index] : MESSAGE_TONES[0];
    }

    // -- profile and personal reach --

    /** Saves the user's editable profile values on the server; on success the saved user follows. */
    public boolean editProfile(UserProfile userProfile) throws NetworkException, IOException {
        String result = new UserProfileAdapter(getMCFServer(), getAccountNo(), getSessionId(), userProfile).editProfile();
        boolean success = result != null && result.equalsIgnoreCase("success");
        if (success) {
            saveUserInPreference(userProfile);
        } else {
            LogAdapter.debug(TAG, "editProfile failed: " + result);
        }
        return success;
    }

    public UpdateShiftTimeResponse updateShiftTime(String userId, String shiftLength) throws NetworkException, IOException {
        return getUserProfileAdapter().updateShiftTime(userId, shiftLength);
    }

    /** Keeps the shift length ("shift-length") in the configuration storage beside the user's data. */
    public void saveShiftTimeInDB(HashMap<String, String> shiftInfo) {
        saveUserInfoInDB(shiftInfo);
    }

    /** Sends the user configuration parameters (key to value) the user edited; true when saved. */
    public boolean updateUserConfigurations(HashMap<String, String> parameters) throws NetworkException, IOException {
        String[] userInfo = getSavedUserInfo();
        if (userInfo.length == 0) {
            return false;
        }
        String status = getConfigurationAdapter().updateUserConfiguration(getMCFServer(), userInfo[0], userInfo[1],
                getHospitalName(), parameters);
        LogAdapter.debug(TAG, "updateUserConfigurations: " + status);
        return status != null && status.equalsIgnoreCase("success");
    }

    public boolean isMultiDomainSupported() {
        return "1".equals(getUserConfigParam(CONFIG_PARAM_MULTI_DOMAIN));
    }

    // -- sound settings --

    /**
     * Saves the sound settings on the server; on success the signed-in user takes them.
     *
     * @return "success", the server's reason, or null without a valid reply
     */
    public String setUserSoundProfile(UserSoundProfile soundProfile) throws NetworkException, IOException {
        String result = getUserProfileAdapter().setUserSoundProfile(soundProfile);
        UserProfile user = MobileCare.getAppUser();
        if (result != null && result.equalsIgnoreCase("success") && user != null) {
            user.setIsSound(soundProfile.getIsSound() == 1);
            user.setIsVibrate(soundProfile.getIsVibrate() == 1);
            user.setSilentModeNotification(soundProfile.getSilentModeNotifactionSound() == 1);
            user.setCallRingTone(soundProfile.getCallRingTone());
            user.setAlertRingTone(soundProfile.getAlertRingTone());
            user.setMessageRingTone(soundProfile.getMessageRingTone());
            user.setMessageAlertInterval(soundProfile.getMessageAlertInterval());
            user.setMsgConversationToneEnable(soundProfile.isMsgConversationToneEnable());
            user.setMsgCriticalToneEnable(soundProfile.isMsgCriticalToneEnable());
            user.setMsgNonCriticalToneEnable(soundProfile.isMsgNonCriticalToneEnable());
            user.setMsgGrpCriticalToneEnable(soundProfile.isMsgGrpCriticalToneEnable());
            user.setMsgGrpNonCriticalToneEnable(soundProfile.isMsgGrpNonCriticalToneEnable());
            user.setMsgCriticalReadReportEnable(soundProfile.isMsgCriticalReadReportEnable());
            user.setMsgNonCriticalReadReportEnable(soundProfile.isMsgNonCriticalReadReportEnable());
            user.setOfflineSmsEnable(soundProfile.isOfflineSmsEnable());
            user.setmVideoStreamType(soundProfile.getVideoStream());
            saveUserInPreference(user);
        }
        return result;
    }

    /** Previews the call ringtone at position of the call_ringtone list. */
    public void playCallRingTone(Context context, int position) {
        playTone(context, position >= 0 && position < CALL_TONES.length ? CALL_TONES[position] : CALL_TONES[0]);
    }

    /** Previews the message or alert tone at position of the message_ringtone list. */
    public void playMessageToneFromSelector(Context context, int position) {
        playTone(context, getMessageToneResId(position));
    }

    private void playTone(Context context, int resId) {
        stopToneSetting(context);
        try {
            mediaPlayer = MediaPlayer.create(context, resId);
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
        } catch (RuntimeException e) {
            LogAdapter.trace("playTone", e);
            mediaPlayer = null;
        }
    }

    /** Stops the previewed tone (the player may already be released) and any vibration. */
    public void stopToneSetting(Context context) {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            } catch (IllegalStateException e) {
                LogAdapter.trace("stopToneSetting", e);
            }
            mediaPlayer = null;
        }
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    /** Vibrates once, as a preview of the vibration setting. */
    public void phoneVibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(VIBRATE_MS);
        }
    }

    // -- diagnostics, feedback and support --

    /**
     * Diagnoses the network connection, the latency of the MCF server and, with checkSip and a
     * signed-in user, a test registration with the SIP server. Blocks for several seconds, so it
     * runs off the UI thread.
     */
    public DiagnosticReport diagnose(boolean checkSip) {
        DiagnosticReport report = new DiagnosticReport();
        DiagnosticAdapter diagnosticAdapter = DiagnosticAdapter.getInstance(getContext());
        diagnosticAdapter.diagnoseNetworkConnectivity(report);
        String server = getMCFServer();
        if (server != null && server.length() > 0) {
            diagnosticAdapter.diagnoseServerConnectivity(server, report);
        }
        if (checkSip && getAuthenticationStatus()) {
            SipUserProfile profile = getDiagnoseSipUserProfile();
            if (profile != null) {
                diagnosticAdapter.diagnoseSipConnectivity(profile, getSipDomain(),
                        "1".equals(getUserConfigParam(CONFIG_PARAM_SIP_RPORT)), report);
            } else {
                report.setSipRegisterFailureReason("SIP server is not configured.");
            }
        }
        return report;
    }

    /** The signed-in user's SIP account on the configured SIP server, or null without one. */
    private SipUserProfile getDiagnoseSipUserProfile() {
        String domain = getSipDomain();
        UserProfile user = MobileCare.getAppUser();
        if (domain == null || domain.length() == 0 || user == null) {
            return null;
        }
        SipUserProfile profile = new SipUserProfile();
        String userId = user.getUserId();
        profile.setUserId(removeDomainFromUser(userId));
        if (userId.contains("@")) {
            profile.setUserDomain(userId.substring(userId.indexOf('@') + 1));
        }
        profile.setDisplayName(user.getFullName());
        profile.setServer(domain);
        profile.setOutboundProxy(getSipProxy());
        try {
            String port = getSipPort();
            profile.setPort(port != null && port.trim().length() > 0 ? Integer.parseInt(port.trim()) : DEFAULT_SIP_PORT);
        } catch (SipException | NumberFormatException e) {
            LogAdapter.trace("getDiagnoseSipUserProfile", e);
            return null;
        }
        return profile;
    }

    /**
     * Sends feedback (issue type and text); a log file path uploads that file with it.
     */
    public boolean submitFeedback(String issueType, String description, String logFile)
            throws NetworkException, IOException {
        return new FeedbackAdapter(getContext(), getMCFServer(), getAccountNo(), getAppUserName(), getSessionId())
                .submitFeedback(issueType, description, logFile);
    }

    public String getSupportContactNumber() {
        String number = getConfigValue(CONFIG_KEY_SUPPORT_CONTACT_NUMBER);
        return number != null ? number : "";
    }

    public String getSupportEmailId() {
        String email = getConfigValue(CONFIG_KEY_SUPPORT_EMAIL_ID);
        return email != null ? email : "";
    }

    /** Fills the envelope of the sales contact request: server, user, session and account. */
    public void getSalesSupportRequest(SalesContactDetailsRequest request) {
        request.setServer(getMCFServer());
        request.setMessageFrom(getAppUserName());
        request.setSessionId(getSessionId());
        request.setAccountNo(getAccountNo());
    }

    /** Fills the envelope of the invite request: server, user, session and account. */
    public void getSendInviteRequest(SendInviteRequest request) {
        request.setServer(getMCFServer());
        request.setMessageFrom(getAppUserName());
        request.setSessionId(getSessionId());
        request.setAccountNo(getAccountNo());
    }

    /** Fills the envelope of the operator details request: server, user, session and account. */
    public void getOperatorDetailsRequest(GetOperatorDetailsRequest request) {
        request.setServer(getMCFServer());
        request.setMessageFrom(getAppUserName());
        request.setSessionId(getSessionId());
        request.setAccountNo(getAccountNo());
    }

    /** Fills the envelope of the operator update request: server, user, session and account. */
    public void getUpdateOperatorDetailsRequest(UpdateOperatorDetailsRequest request) {
        request.setServer(getMCFServer());
        request.setMessageFrom(getAppUserName());
        request.setSessionId(getSessionId());
        request.setAccountNo(getAccountNo());
    }

    // -- telemedicine --

    private TeleMedicineAdapter getTeleMedicineAdapter() {
        return TeleMedicineAdapter.getInstance(getMCFServer(), getAccountNo(), getAppUserName());
    }

    /**
     * Physicians taking video visits who match the filter (its search text and criteria); a null
     * filter (none stored yet) searches with no criteria.
     */
    public ArrayList<Address> searchTMPhysician(TeleMedicineFilter filter)
            throws NetworkException, IOException, TeleMedicineException {
        return getTeleMedicineAdapter().searchTMPhysician(filter != null ? filter.getSearchString() : "", filter);
    }

    /** Creates the video visit session on the server; true when the server took it. */
    public boolean createVVSession(VideoVisitSession vvSession)
            throws NetworkException, TeleMedicineException, IOException {
        String result = getTeleMedicineAdapter().createVideoVisitSession(getAppUserName(), vvSession);
        return result != null && result.equalsIgnoreCase("success");
    }

    /** Closes the video visit session with id vvId; true when the server closed it. */
    public boolean closeVideoVisitSession(String vvId) throws NetworkException, IOException {
        String result = getTeleMedicineAdapter().closeVvSession(getAppUserName(), vvId);
        return result != null && result.equalsIgnoreCase("success");
    }
}
