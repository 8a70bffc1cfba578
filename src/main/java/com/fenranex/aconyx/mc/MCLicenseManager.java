/*
 * Turns a server-issued license key into per-feature enabled and expired flags, stores them in a
 * private SharedPreferences file, and answers feature checks from that file. initialize records
 * the server's current time, then parseLicenseKey splits the key into pipe-separated segments
 * whose 1-based position picks the feature. After that, calculateLicenseExpiryStatus compares each
 * parsed expiry with that server time, stores an expired flag and schedules an RTC wakeup alarm to
 * MCLicenseExpiryReceiver for each expiry still ahead. All state is static: parsed flags and
 * expiry times sit in fields only until they are committed, and every public getter reads the
 * stored preferences, so results change only after a commit.
 */
package com.fenranex.aconyx.mc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.logger.LogAdapter;

public class MCLicenseManager {
	/**
	 * Private feature ids 28 to 31, 34 and 35 use the same positional scheme as the public ones
	 * below; the thirty-first segment of the key is the one handled as FEATURE_MICRO_BIOLOGY.
	 */
	private static final int FEATURE_MICRO_BIOLOGY = 31;
	/**
	 * These 6xx codes are separate from the feature ids, for example FEATURE_AUDIOCONF is 12 while
	 * AUDIOCONF_LICENSE_NOT_AVAILABLE is 613; no method in this class reads them.
	 */
	public static final int AUDIOCONF_LICENSE_NOT_AVAILABLE = 613;
	public static final int VIDEOCONF_LICENSE_NOT_AVAILABLE = 614;
	public static final int IMAGING_FEATURE_LICENSE_NOT_AVAILABLE = 615;
	public static final int VIDEO_VISIT_FEATURE_LICENSE_NOT_AVAILABLE = 616;
	public static final int ONCALL_SCHEDULE_LICENSE_NOT_AVAILABLE = 617;
	public static final int MESSAGE_TEXT_SEARCH_LICENSE_NOT_AVAILABLE = 618;
	public static final int MMC_MEETING_LICENSE_NOT_AVAILABLE = 619;
	
	public static final int SMS_NOTIFICATION_LICENSE_NOT_AVAILABLE = 620;
	public static final int PATIENT_VITALS_LICENSE_NOT_AVAILABLE = 621;
	public static final int PATIENT_LABRESULT_LICENSE_NOT_AVAILABLE = 622;
	public static final int PATIENT_MEDICATION_LICENSE_NOT_AVAILABLE = 623;
	public static final int PATIENT_CLINICALNOTES_LICENSE_NOT_AVAILABLE = 624;
	public static final int PATIENT_FAVORITE_PATIENT_NOT_AVAILABLE = 625;
	public static final int PERSONAL_REACH_NOT_AVAILABLE = 626;


	/**
	 * No constant exists for position 32 or 33, so parseLicenseKey's switch has no case for those
	 * segments and reads past them without effect.
	 */
	private static final int FEATURE_OPERATOR_UPDATE = 34;

	private static final int FEATURE_GROUP_POLICY = 35;
	private static final int FEATURE_COLD_FEED = 30;
	private static final int FEATURE_WORKFLOW = 29;
	private static final int FEATURE_PATIENT_MONITOR = 28;

	/**
	 * Codes 601 to 612 follow the feature order from FEATURE_VOICE_CALL up to FEATURE_ECHART,
	 * except that voice call takes 601 and IPBX takes 602.
	 */
	public static final int IPBX_CALL_LICENSE_NOT_AVAILABLE = 602;
	public static final int VOICE_CALL_LICENSE_NOT_AVAILABLE = 601;
	public static final int VOICE_MESSAGE_LICENSE_NOT_AVAILABLE = 603;
	public static final int INTELLIGENT_ROUTING_LICENSE_NOT_AVAILABLE = 604;
	public static final int MC_PRESENCE_LICENSE_NOT_AVAILABLE = 605;
	public static final int SIP_PRESENCE_LICENSE_NOT_AVAILABLE = 606;
	public static final int ONCALL_PRESENCE_LICENSE_NOT_AVAILABLE = 607;
	public static final int ANDROID_LICENSE_NOT_AVAILABLE = 608;
	public static final int ALERTS_LICENSE_NOT_AVAILABLE = 609;
	public static final int ESCALATION_LICENSE_NOT_AVAILABLE = 610;
	public static final int VIDEO_LICENSE_NOT_AVAILABLE = 611;
	public static final int ECHART_LICENSE_NOT_AVAILABLE = 612;
	
	/**
	 * Each feature id equals the 1-based position of its segment in the license key: the first
	 * pipe-separated segment is voice call, the second IPBX, and so on, because parseLicenseKey
	 * switches on a running segment counter.
	 */
	public static final int FEATURE_VOICE_CALL = 1;
	public static final int FEATURE_IPBX_VOICE_CALL = 2;
	public static final int FEATURE_VOICE_MESSAGE = 3;
	public static final int FEATURE_INTELLIGENT_ROUTING = 4;
	public static final int FEATURE_PRESENCE = 5;
	/**
	 * The platform segment has no expiry; its third colon field is the Android flag, and
	 * calculateLicenseExpiryStatus schedules nothing for it.
	 */
	public static final int FEATURE_SUPPORTED_PLATFORM = 6;
	/**
	 * Position 7 has no case in parseLicenseKey, so the user-count segment is skipped and not
	 * stored anywhere.
	 */
	public static final int FEATURE_NUMBER_OF_USERS = 7;
	public static final int FEATURE_ALERTS = 8;
	public static final int FEATURE_ESCALATION = 9;
	public static final int FEATURE_VIDEO = 10;
	public static final int FEATURE_ECHART = 11;
	public static final int FEATURE_AUDIOCONF = 12;
	public static final int FEATURE_VIDEOCONF = 13;
	public static final int FEATURE_IMAGING_REPORT = 14;
	public static final int FEATURE_VIDEO_VISIT = 15;
	public static final int FEATURE_ONCALL_SCHEDULE = 16;
	public static final int FEATURE_MESSAGE_TEXT_SEARCH = 17;
	public static final int FEATURE_MMC_MEETINGS = 18;
	public static final int FEATURE_ANY_DOC = 19;
	public static final int FEATURE_SMS_NOTIFICATION = 20;
	public static final int FEATURE_PATIENT_VITALS = 21;
	public static final int FEATURE_PATIENT_LABRESULT = 22;
	public static final int FEATURE_PATIENT_MEDICATION = 23;
	public static final int FEATURE_PATIENT_CLINICALNOTES = 24;
	public static final int FEATURE_FAVORITE_PATIENT = 25;
	public static final int FEATURE_PERSONAL_REACH = 26;
	public static final int FEATURE_STAFF_ASSIGNMENT = 27;


	/**
	 * String.split takes a regular expression, and a bare "|" is an empty alternation that would
	 * split between every character, so the pipe is escaped.
	 */
	private static final String LICENSE_FEATURE_SEPARATOR = "\\|";
	/**
	 * Separates the fields inside one segment, e.g. "1:5000" gives the flag "1" and the expiry
	 * 5000.
	 */
	private static final String LICENSE_FEATURE_DETAIL_SEPARATOR = ":";
	/**
	 * Serves as "now" for every expiry comparison; it holds the device clock at class load until
	 * initialize replaces it with the server's time.
	 */
	private static long sServerTimeMs = System.currentTimeMillis();
	/**
	 * Backing store for every getter below; created when the class loads, using the application
	 * context held in MobileCare.app.
	 */
	private static SharedPreferences sLicensePrefs = MobileCare.app.getSharedPreferences("FenranexMC.License",
			Context.MODE_PRIVATE);
	/**
	 * Expiry fields hold absolute millisecond times on the server clock; -1, or any value not
	 * above 0, means the feature has no expiry and manageLicenseFeatureExpiry neither schedules an
	 * alarm nor marks it expired.
	 */
	private static long sVoiceCallExpireTimeMs = -1;
	private static long sIPBXExpireTimeMs = -1;
	private static long sVoiceMessageExpireTimeMs = -1;
	private static long sIntelligentRoutingExpireTimeMs = -1;
	private static long sPresenceExpireTimeMs = -1;
	private static long sAlertExpireTimeMs = -1;
	private static long sEscalationExpireTimeMs = -1;
	private static long sVideoExpireTimeMs = -1;
	private static long sEchartExpireTimeMs = -1;
	private static long sOCScheduleExpireTimeMs = -1;
	private static long sMessageTextSearchExpireTimeMs = -1;
	private static long sMMCMeetingExpireTimeMs = -1;
	private static long sAnyDocExpireTimeMs = -1;
	private static long sSMSNotificationExpireTimeMs = -1;
	private static long sPatientVitalsExpireTimeMs = -1;
	private static long sPatientLabresultsExpireTimeMs = -1;
	private static long sPatientMedicationExpireTimeMs = -1;
	private static long sPatientClinicalNotesExpireTimeMs = -1;
	private static long sFavoritePatientExpireTimeMs = -1;
	private static long sPersonalReachExpireTimeMs = -1;
	private static long sStaffAssignmentExpireTimeMs = -1;
	private static long sPatientMonitorExpireTimeMs = -1;
	/**
	 * Workflow, cold feed, microbiology, operator update and policy group expiries follow the same
	 * -1 convention as the fields above.
	 */
	private static long sFeatureWorkflowExpiredTimeMs=-1;
	private static long sFeatureColdExpiredTimeMs=-1;
	private static long sFeatureMicroBiologyTimeMs=-1;

	private static long sOperatorUpdateTimeMs=-1;
	private static long sPolicyGroupTimeMs=-1;



	

	private static long sAudioConfExpireTimeMs = -1;
	private static long sVideoConfExpireTimeMs = -1;
	private static long sImagingReportExpireTimeMs = -1;
	
	private static long sVideoVisitExpireTimeMs = -1;

	/**
	 * Fetched on the first call to manageLicenseFeatureExpiry and then reused for every later
	 * alarm.
	 */
	private static AlarmManager sAlarmManager;
	/**
	 * In-memory flags are written only by parseLicenseKey and removeLicense and read only by
	 * saveLicenseStatus; getters never read them.
	 */
	private static boolean sIsWorkflowFeatureEnabled;
	private static boolean sIsMonitorEnabled;
	private static boolean sIsColdfeedFeatureEnabled;
	private static boolean sIsMicroBiologyFeatureEnabled;



	/**
	 * Presence is split into three flags (MC, SIP, on-call) that share one expiry,
	 * sPresenceExpireTimeMs.
	 */
	private static boolean sVoiceCallEnabled;
	private static boolean sIPBXEnabled;
	private static boolean sVoiceMessageEnabled;
	private static boolean sIntelligentRoutingEnabled;
	private static boolean sMCPresenceEnabled;
	private static boolean sSipPresenceEnabled;
	private static boolean sOnCallPresenceEnabled;
	private static boolean sAndroidSupported;
	private static boolean sAlertEnabled;
	private static boolean sStaffAssignementEnabled;
	private static boolean sEscalationEnabled;
	private static boolean sVideoEnabled;
	private static boolean sEchartEnabled;
	private static boolean sAudioConfEnabled;
	private static boolean sVideoConfEnabled;
	private static boolean sImagingReportEnabled;
	private static boolean sVideoVisitEnabled;
	private static boolean sOCScheduleEnabled;
	private static boolean sMessageTextSearchEnabled;
	private static boolean sMMCMeetingEnabled;
	private static boolean sAnyDocEnabled;
	private static boolean sSMSNotificationEnabled;
	/**
	 * The five patient-related flags start true, so if the key has fewer segments than their
	 * positions (21 to 25), saveLicenseStatus stores them as enabled.
	 */
	private static boolean sPatientVitalsEnabled = true;
	private static boolean sPatientLabresultsEnabled = true;
	private static boolean sPatientMedicationEnabled = true;
	private static boolean sPatientClinicalNotesEnabled = true;
	private static boolean sFavoritePatientEnabled = true;
	private static boolean sPersonalReachEnabled;
	private static boolean sIsPoicyFeatureEnabled;
	private static boolean sIsOperatorUpdateFeatureEnabled;




	/**
	 * Only a string that parses to the integer 1 counts as enabled: "1" and "01" give true, "0"
	 * and "2" give false, and null, "" or " 1" throw NumberFormatException, which is logged and
	 * yields false.
	 */
	private static boolean isEnabled(String state) {
		boolean ret = false;
		try {
			if (Integer.parseInt(state) == 1)
				ret = true;
		} catch (NumberFormatException e) {
			LogAdapter.trace("License enable flag was not correct", e);
		}

		return ret;
	}

	/**
	 * Returns whether a feature has already expired at sServerTimeMs and, if it has not, schedules
	 * a wakeup alarm for its expiry; the result is what calculateLicenseExpiryStatus stores under
	 * the feature's expired key.
	 */
	private static boolean manageLicenseFeatureExpiry(Context contex,
			int featureId, long expireTimeinMs) {
		boolean expired = false;

		// getSystemService is called only once; later calls reuse the cached manager even if a
		// different context is passed.
		if (sAlarmManager == null)
			sAlarmManager = (AlarmManager) contex
					.getSystemService(Context.ALARM_SERVICE);

		// Values of 0 or below, including the -1 default, mean "never expires": the method returns
		// false and schedules nothing.
		if (expireTimeinMs>0) {
			// Example: server time 1,000,000 and expiry 1,060,000 give 60,000, so an alarm is set
			// for 1,060,000 and false is returned; an expiry of 900,000 gives -100,000, and an
			// expiry equal to server time gives 0, so both return true with no alarm.
			long expireInMs = expireTimeinMs - sServerTimeMs;
			if (expireInMs > 0) {
				// The explicit receiver class plus the feature id extra let the receiver tell
				// which license ran out.
				Intent mainIntent = new Intent(ALARMED_INTENT);
				mainIntent.setClass(MobileCare.app, MCLicenseExpiryReceiver.class);
				mainIntent.putExtra("licenseFeatureId", featureId);
				PendingIntent pendingIntent = MCController
						.getPendingIntentForBroadcast(contex,
								0, mainIntent,
								0);

				// From Android M on, setAndAllowWhileIdle lets the alarm fire while the device is
				// in Doze; plain set is used on older releases.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// sServerTimeMs + expireInMs equals expireTimeinMs, a server-clock time, and
					// it is handed to RTC_WAKEUP, which measures it against the device's wall
					// clock.
					sAlarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
							sServerTimeMs + expireInMs, pendingIntent);
				} else {
					sAlarmManager.set(AlarmManager.RTC_WAKEUP, sServerTimeMs
							+ expireInMs, pendingIntent);
				}
			} else
				expired = true;

		}

		return expired;
	}

	/**
	 * Must run after parseLicenseKey, because it reads the expiry fields that parsing fills. It
	 * writes one expired flag per feature and schedules alarms as a side effect. When no key was
	 * parsed, it works from whatever the fields still hold: -1 defaults, values from an earlier
	 * key, or -1 again after removeLicense.
	 */
	private static void calculateLicenseExpiryStatus(Context ctx) {

		// All expired flags go through one editor, so they are written together by the single
		// commit at the end.
		SharedPreferences.Editor edit = sLicensePrefs.edit();
		edit.putBoolean("voiceCallExpired",
				manageLicenseFeatureExpiry(ctx, FEATURE_VOICE_CALL,
						sVoiceCallExpireTimeMs));
		edit.putBoolean("ipbxExpired", manageLicenseFeatureExpiry(ctx,
				FEATURE_IPBX_VOICE_CALL, sIPBXExpireTimeMs));
		edit.putBoolean("voiceMessageExpired", manageLicenseFeatureExpiry(ctx,
				FEATURE_VOICE_MESSAGE, sVoiceMessageExpireTimeMs));
		edit.putBoolean("intelligentRoutingExpired", manageLicenseFeatureExpiry(
				ctx, FEATURE_INTELLIGENT_ROUTING, sIntelligentRoutingExpireTimeMs));
		// One expiry covers all three presence flags, so isPresenceExpired applies to MC, SIP and
		// on-call presence alike.
		edit.putBoolean("presenceExpired", manageLicenseFeatureExpiry(ctx,
				FEATURE_PRESENCE, sPresenceExpireTimeMs));
		edit.putBoolean("alertExpired", manageLicenseFeatureExpiry(ctx,
				FEATURE_ALERTS, sAlertExpireTimeMs));
		edit.putBoolean("staffAssignmentExpired", manageLicenseFeatureExpiry(ctx,
				FEATURE_STAFF_ASSIGNMENT, sStaffAssignmentExpireTimeMs));
		edit.putBoolean("escalationExpired", manageLicenseFeatureExpiry(ctx,
				FEATURE_ESCALATION, sEscalationExpireTimeMs));
		edit.putBoolean("videoExpired", manageLicenseFeatureExpiry(ctx,
				FEATURE_VIDEO, sVideoExpireTimeMs));
		edit.putBoolean("echartExpired", manageLicenseFeatureExpiry(ctx,
				FEATURE_ECHART, sEchartExpireTimeMs));
		
		edit.putBoolean("audioConfExpired", manageLicenseFeatureExpiry(ctx,
				FEATURE_AUDIOCONF, sAudioConfExpireTimeMs));
		edit.putBoolean("videoConfExpired", manageLicenseFeatureExpiry(ctx,
				FEATURE_VIDEOCONF, sVideoConfExpireTimeMs));
		edit.putBoolean("imagingReportExpired", manageLicenseFeatureExpiry(ctx,
				FEATURE_IMAGING_REPORT, sImagingReportExpireTimeMs));
		edit.putBoolean("videoVisitExpired", manageLicenseFeatureExpiry(ctx,
				FEATURE_VIDEO_VISIT, sVideoVisitExpireTimeMs));
		edit.putBoolean("ocScheduleExpired", manageLicenseFeatureExpiry(ctx,
				FEATURE_ONCALL_SCHEDULE, sOCScheduleExpireTimeMs));
		// The stored key reads "messageSearchTextExpired", in a different word order from the
		// enabled key; isMessageTextSearchExpired and removeLicense use this same spelling and
		// must stay in step with it.
		edit.putBoolean("messageSearchTextExpired", manageLicenseFeatureExpiry(ctx,
				FEATURE_MESSAGE_TEXT_SEARCH, sMessageTextSearchExpireTimeMs));
		edit.putBoolean("mmcMeetingExpired", manageLicenseFeatureExpiry(ctx,
				FEATURE_MMC_MEETINGS, sMMCMeetingExpireTimeMs));
		edit.putBoolean("anyDocExpired", manageLicenseFeatureExpiry(ctx,
				FEATURE_ANY_DOC, sAnyDocExpireTimeMs));
		edit.putBoolean("smsNotificationExpired", manageLicenseFeatureExpiry(ctx,
				FEATURE_SMS_NOTIFICATION, sSMSNotificationExpireTimeMs));
		edit.putBoolean("patientVitalsExpired", manageLicenseFeatureExpiry(ctx,
				FEATURE_PATIENT_VITALS, sPatientVitalsExpireTimeMs));
		edit.putBoolean("patientLabresultsExpired", manageLicenseFeatureExpiry(ctx,
				FEATURE_PATIENT_LABRESULT, sPatientLabresultsExpireTimeMs));
		edit.putBoolean("patientMedicationExpired", manageLicenseFeatureExpiry(ctx,
				FEATURE_PATIENT_MEDICATION, sPatientMedicationExpireTimeMs));
		edit.putBoolean("patientClinicalNotesExpired", manageLicenseFeatureExpiry(ctx,
				FEATURE_PATIENT_CLINICALNOTES, sPatientClinicalNotesExpireTimeMs));
		edit.putBoolean("favoritePatientExpired", manageLicenseFeatureExpiry(ctx,
				FEATURE_FAVORITE_PATIENT, sFavoritePatientExpireTimeMs));
		edit.putBoolean("personalReachExpired", manageLicenseFeatureExpiry(ctx,
				FEATURE_PERSONAL_REACH, sPersonalReachExpireTimeMs));
		// Patient monitor's expired key carries a "patient" prefix while its enabled key is plain
		// "monitorEnabled"; each getter uses the matching form.
		edit.putBoolean("patientMonitorExpired", manageLicenseFeatureExpiry(ctx,
				FEATURE_PATIENT_MONITOR, sPatientMonitorExpireTimeMs));
		edit.putBoolean("featureWorkflowExpired",manageLicenseFeatureExpiry(ctx,
				FEATURE_WORKFLOW, sFeatureWorkflowExpiredTimeMs));
		edit.putBoolean("featureColdfeedExpired",manageLicenseFeatureExpiry(ctx,
				FEATURE_COLD_FEED, sFeatureColdExpiredTimeMs));
		edit.putBoolean("featureMicroBiologyExpired",manageLicenseFeatureExpiry(ctx,
				FEATURE_MICRO_BIOLOGY, sFeatureMicroBiologyTimeMs));
		edit.putBoolean("OperatorUpdateExpired",manageLicenseFeatureExpiry(ctx,
				FEATURE_OPERATOR_UPDATE, sOperatorUpdateTimeMs));
		edit.putBoolean("PolicyGroupExpired",manageLicenseFeatureExpiry(ctx,
				FEATURE_GROUP_POLICY, sPolicyGroupTimeMs));
		
		// commit writes synchronously, so the expired getters see the new values as soon as
		// initialize returns.
		edit.commit();
	}

	/**
	 * Copies every in-memory enabled flag into the preferences; until this commit runs, the public
	 * enabled getters keep returning the previously stored values.
	 */
	private static void saveLicenseStatus() {
		SharedPreferences.Editor edit = sLicensePrefs.edit();
		edit.putBoolean("voiceCallEnabled", sVoiceCallEnabled);
		edit.putBoolean("ipbxEnabled", sIPBXEnabled);
		edit.putBoolean("voiceMessageEnabled", sVoiceMessageEnabled);
		edit.putBoolean("intelligentRoutingEnabled", sIntelligentRoutingEnabled);
		edit.putBoolean("mcPresenceEnabled", sMCPresenceEnabled);
		edit.putBoolean("sipPresenceEnabled", sSipPresenceEnabled);
		edit.putBoolean("onCallPresenceEnabled", sOnCallPresenceEnabled);
		edit.putBoolean("androidSupported", sAndroidSupported);
		edit.putBoolean("alertEnabled", sAlertEnabled);
		edit.putBoolean("staffAssignmentEnabled", sStaffAssignementEnabled);
		edit.putBoolean("escalationEnabled", sEscalationEnabled);
		edit.putBoolean("videoEnabled", sVideoEnabled);
		edit.putBoolean("echartEnabled", sEchartEnabled);
		
		edit.putBoolean("audioConfEnabled", sAudioConfEnabled);
		edit.putBoolean("videoConfEnabled", sVideoConfEnabled);
		edit.putBoolean("imagingReportEnabled", sImagingReportEnabled);
		edit.putBoolean("monitorEnabled", sIsMonitorEnabled);
		edit.putBoolean("videoVisitEnabled", sVideoVisitEnabled);
		// Key spelled with a capital C in "SChedule"; isOCScheduleEnabled and removeLicense use
		// the identical string, so a rename has to change all three places.
		edit.putBoolean("ocSCheduleEnabled", sOCScheduleEnabled);
		edit.putBoolean("messageTextSearchEnabled", sMessageTextSearchEnabled);
		edit.putBoolean("mmcMeetingEnabled", sMMCMeetingEnabled);
		edit.putBoolean("anyDocEnabled", sAnyDocEnabled);
		edit.putBoolean("smsNotificationEnabled", sSMSNotificationEnabled);
		edit.putBoolean("patientVitalsEnabled", sPatientVitalsEnabled);
		edit.putBoolean("patientLabresultsEnabled", sPatientLabresultsEnabled);
		edit.putBoolean("patientMedicationEnabled", sPatientMedicationEnabled);
		edit.putBoolean("patientClinicalNotesEnabled", sPatientClinicalNotesEnabled);
		edit.putBoolean("favoritePatientEnabled", sFavoritePatientEnabled);
		edit.putBoolean("personalReachEnabled", sPersonalReachEnabled);

		// The private-id features are stored under keys without a "feature" prefix, unlike their
		// expired keys such as "featureWorkflowExpired".
		edit.putBoolean("workflowEnabled",
				sIsWorkflowFeatureEnabled);
		edit.putBoolean("coldfeedEnabled",
				sIsColdfeedFeatureEnabled);
		edit.putBoolean("microBiologyEnabled",
				sIsMicroBiologyFeatureEnabled);
		edit.putBoolean("OperatorUpdateEnabled",
				sIsOperatorUpdateFeatureEnabled);
		edit.putBoolean("PolicyGroupEnabled",
				sIsPoicyFeatureEnabled);

		edit.commit();

	}

	/**
	 * Resets every in-memory flag and expiry and deletes every enabled and expired key, so each
	 * getter falls back to its default of false afterwards.
	 */
	private static void removeLicense() {

		sVoiceCallEnabled = false;
		sIPBXEnabled = false;
		sVoiceMessageEnabled = false;
		sIntelligentRoutingEnabled = false;
		sMCPresenceEnabled = false;
		sSipPresenceEnabled = false;
		sOnCallPresenceEnabled = false;
		sAndroidSupported = false;
		sAlertEnabled = false;
		sStaffAssignementEnabled = false;
		sEscalationEnabled = false;
		sVideoEnabled = false;
		sEchartEnabled = false;
		sAudioConfEnabled = false;
		sVideoConfEnabled = false;
		sImagingReportEnabled = false;
		sVideoVisitEnabled = false;
		sOCScheduleEnabled = false;
		sMessageTextSearchEnabled = false;
		sMMCMeetingEnabled = false;
		sAnyDocEnabled = false;
		sSMSNotificationEnabled = false;
		// These patient flags go back to their true starting value in memory, but their stored
		// keys are removed below, so the getters report false until a later saveLicenseStatus
		// writes them again.
		sPatientVitalsEnabled = true;
		sPatientLabresultsEnabled = true;
		sPatientMedicationEnabled = true;
		sPatientClinicalNotesEnabled = true;
		sFavoritePatientEnabled = true;
		sPersonalReachEnabled = false;
		sIsMonitorEnabled = false;
		sIsWorkflowFeatureEnabled = false;
		sIsColdfeedFeatureEnabled = false;
		sIsMicroBiologyFeatureEnabled = false;
		sIsOperatorUpdateFeatureEnabled = false;
		sIsPoicyFeatureEnabled = false;


		// Resetting to -1 means a following calculateLicenseExpiryStatus treats every feature as
		// having no expiry and stores false for each expired key.
		sVoiceCallExpireTimeMs = -1;
		sIPBXExpireTimeMs = -1;
		sVoiceMessageExpireTimeMs = -1;
		sIntelligentRoutingExpireTimeMs = -1;
		sPresenceExpireTimeMs = -1;
		sAlertExpireTimeMs = -1;
		sStaffAssignmentExpireTimeMs = -1;
		sEscalationExpireTimeMs = -1;
		sVideoExpireTimeMs = -1;
		sEchartExpireTimeMs = -1;
		sAudioConfExpireTimeMs = -1;
		sVideoConfExpireTimeMs = -1;
		sImagingReportExpireTimeMs = -1;
		
		sVideoVisitExpireTimeMs = -1;
		sOCScheduleExpireTimeMs = -1;
		sMessageTextSearchExpireTimeMs = -1;
		sMMCMeetingExpireTimeMs = -1;
		sAnyDocExpireTimeMs = -1;
		sSMSNotificationExpireTimeMs = -1;
		sPatientVitalsExpireTimeMs = -1;
		sPatientLabresultsExpireTimeMs = -1;
		sPatientMedicationExpireTimeMs = -1;
		sPatientClinicalNotesExpireTimeMs = -1;
		sFavoritePatientExpireTimeMs = -1;
		sPersonalReachExpireTimeMs = -1;
		sFeatureWorkflowExpiredTimeMs= -1;
		sPatientMonitorExpireTimeMs = -1;
		sFeatureColdExpiredTimeMs= -1;
		sFeatureMicroBiologyTimeMs = -1;
		sOperatorUpdateTimeMs=-1;
		sPolicyGroupTimeMs=-1;

		// Removing keys rather than writing false leaves the preferences file empty of license
		// entries, which getters read the same way as false.
		SharedPreferences.Editor edit = sLicensePrefs.edit();

		edit.remove("voiceCallEnabled");
		edit.remove("ipbxEnabled");
		edit.remove("voiceMessageEnabled");
		edit.remove("intelligentRoutingEnabled");
		edit.remove("mcPresenceEnabled");
		edit.remove("sipPresenceEnabled");
		edit.remove("onCallPresenceEnabled");
		edit.remove("androidSupported");
		edit.remove("alertEnabled");
		edit.remove("staffAssignmentEnabled");
		edit.remove("escalationEnabled");
		edit.remove("videoEnabled");
		edit.remove("echartEnabled");
		edit.remove("audioConfEnabled");
		edit.remove("videoConfEnabled");
		edit.remove("imagingReportEnabled");
		edit.remove("videoVisitEnabled");
		edit.remove("ocSCheduleEnabled");
		edit.remove("messageTextSearchEnabled");
		edit.remove("mmcMeetingEnabled");
		edit.remove("anyDocEnabled");
		edit.remove("smsNotificationEnabled");
		edit.remove("patientVitalsEnabled");
		edit.remove("patientLabresultsEnabled");
		edit.remove("patientMedicationEnabled");
		edit.remove("patientClinicalNotesEnabled");
		edit.remove("favoritePatientEnabled");
		edit.remove("personalReachEnabled");
		edit.remove("monitorEnabled");
		edit.remove("workflowEnabled");
		edit.remove("coldfeedEnabled");
		edit.remove("microBiologyEnabled");
		edit.remove("OperatorUpdateEnabled");
		edit.remove("PolicyGroupEnabled");


		edit.remove("voiceCallExpired");
		edit.remove("ipbxExpired");
		edit.remove("voiceMessageExpired");
		edit.remove("intelligentRoutingExpired");
		edit.remove("presenceExpired");
		edit.remove("alertExpired");
		edit.remove("staffAssignmentExpired");
		edit.remove("escalationExpired");
		edit.remove("videoExpired");
		edit.remove("echartExpired");
		edit.remove("audioConfExpired");
		edit.remove("videoConfExpired");
		edit.remove("imagingReportExpired");
		edit.remove("videoVisitExpired");
		edit.remove("ocScheduleExpired");
		edit.remove("messageSearchTextExpired");
		edit.remove("mmcMeetingExpired");
		edit.remove("anyDocExpired");
		edit.remove("smsNotificationExpired");
		edit.remove("patientVitalsExpired");
		edit.remove("patientLabresultsExpired");
		edit.remove("patientMedicationExpired");
		edit.remove("patientClinicalNotesExpired");
		edit.remove("favoritePatientExpired");
		edit.remove("personalReachExpired");
		edit.remove("patientMonitorExpired");
		edit.remove("featureWorkflowExpired");
		edit.remove("featureColdfeedExpired");
		edit.remove("featureMicroBiologyExpired");
		edit.remove("OperatorUpdateExpired");
		edit.remove("PolicyGroupExpired");
		edit.commit();
	}

	/**
	 * Reads a key such as "1:0|0:5000|…": the first segment enables voice call with no expiry, and
	 * the second disables IPBX with expiry 5000. Matching segments update the static fields, and
	 * the enabled flags are then saved. Every handled segment must carry at least two colon
	 * fields, presence needs four and platform three. A missing field or a non-numeric expiry
	 * throws out of this method before saveLicenseStatus runs.
	 */
	private static void parseLicenseKey(String licenseKey) {

		// A null or empty key leaves both the fields and the stored enabled flags as they were;
		// nothing is saved.
		if (licenseKey != null && !licenseKey.equals("")) {
			// Each segment maps to a feature by its position, not by any id written in the segment
			// itself.
			String licenseFeatures[] = licenseKey.split(LICENSE_FEATURE_SEPARATOR);
			if (licenseFeatures != null && licenseFeatures.length > 0) {

				// Counts segments so the switch can use 1-based positions.
				int index = 0;
				for (String feature : licenseFeatures) {
					String featureStatus[] = feature
							.split(LICENSE_FEATURE_DETAIL_SEPARATOR);

					// A segment such as "::" splits to an empty array because split drops trailing
					// empty strings; it is then skipped without advancing index, and every later
					// segment is matched to the feature one position lower.
					if (featureStatus != null && featureStatus.length > 0) {
						// Pre-increment makes the first segment position 1; positions 7, 32, 33
						// and anything past 35 match no case.
						switch (++index) {
						case FEATURE_VOICE_CALL:
							sVoiceCallEnabled = isEnabled(featureStatus[0]);
							sVoiceCallExpireTimeMs = Long
									.parseLong(featureStatus[1]);
							break;
						case FEATURE_IPBX_VOICE_CALL:
							sIPBXEnabled = isEnabled(featureStatus[0]);
							sIPBXExpireTimeMs = Long
									.parseLong(featureStatus[1]);
							break;
						case FEATURE_VOICE_MESSAGE:
							sVoiceMessageEnabled = isEnabled(featureStatus[0]);
							sVoiceMessageExpireTimeMs = Long
									.parseLong(featureStatus[1]);
							break;
						case FEATURE_INTELLIGENT_ROUTING:
							sIntelligentRoutingEnabled = isEnabled(featureStatus[0]);
							sIntelligentRoutingExpireTimeMs = Long
									.parseLong(featureStatus[1]);
							break;
						// Presence packs three flags and then the expiry into one segment, e.g.
						// "1:0:1:5000" enables MC and on-call presence and disables SIP presence.
						case FEATURE_PRESENCE:
							sMCPresenceEnabled = isEnabled(featureStatus[0]);
							sSipPresenceEnabled = isEnabled(featureStatus[1]);
							sOnCallPresenceEnabled = isEnabled(featureStatus[2]);
							sPresenceExpireTimeMs = Long
									.parseLong(featureStatus[3]);
							break;
						// Only the third field is read; the first two fields of this segment are
						// ignored, and it has no expiry.
						case FEATURE_SUPPORTED_PLATFORM:
							sAndroidSupported = isEnabled(featureStatus[2]);
							break;
						case FEATURE_ALERTS:
							sAlertEnabled = isEnabled(featureStatus[0]);
							sAlertExpireTimeMs = Long
									.parseLong(featureStatus[1]);
							break;
							
						case FEATURE_STAFF_ASSIGNMENT:
							sStaffAssignementEnabled = isEnabled(featureStatus[0]);
							sStaffAssignmentExpireTimeMs = Long
									.parseLong(featureStatus[1]);
							break;
							
						case FEATURE_ESCALATION:
							sEscalationEnabled = isEnabled(featureStatus[0]);
							sEscalationExpireTimeMs = Long
									.parseLong(featureStatus[1]);
							break;
						case FEATURE_VIDEO:
							sVideoEnabled = isEnabled(featureStatus[0]);
							sVideoExpireTimeMs = Long
									.parseLong(featureStatus[1]);
							break;
						case FEATURE_ECHART:
							sEchartEnabled = isEnabled(featureStatus[0]);
							sEchartExpireTimeMs = Long
									.parseLong(featureStatus[1]);
							break;
						case FEATURE_AUDIOCONF:
							sAudioConfEnabled = isEnabled(featureStatus[0]);
							sAudioConfExpireTimeMs = Long
									.parseLong(featureStatus[1]);
							break;
						case FEATURE_VIDEOCONF:
							sVideoConfEnabled = isEnabled(featureStatus[0]);
							sVideoConfExpireTimeMs = Long
									.parseLong(featureStatus[1]);
							break;
						case FEATURE_IMAGING_REPORT:
							sImagingReportEnabled = isEnabled(featureStatus[0]);
							sImagingReportExpireTimeMs = Long
									.parseLong(featureStatus[1]);
							break;
						
						case FEATURE_VIDEO_VISIT:
							sVideoVisitEnabled = isEnabled(featureStatus[0]);
							sVideoVisitExpireTimeMs = Long
									.parseLong(featureStatus[1]);
							break;
						case FEATURE_ONCALL_SCHEDULE:
							sOCScheduleEnabled = isEnabled(featureStatus[0]);
							sOCScheduleExpireTimeMs = Long
									.parseLong(featureStatus[1]);
							break;
						case FEATURE_MESSAGE_TEXT_SEARCH:
							sMessageTextSearchEnabled = isEnabled(featureStatus[0]);
							sMessageTextSearchExpireTimeMs = Long
									.parseLong(featureStatus[1]);
							break;
						case FEATURE_MMC_MEETINGS:
							sMMCMeetingEnabled = isEnabled(featureStatus[0]);
							sMMCMeetingExpireTimeMs = Long
									.parseLong(featureStatus[1]);
							break;
							
						case FEATURE_ANY_DOC:
							sAnyDocEnabled = isEnabled(featureStatus[0]);
							sAnyDocExpireTimeMs = Long
									.parseLong(featureStatus[1]);
							break;
						case FEATURE_SMS_NOTIFICATION:
							sSMSNotificationEnabled = isEnabled(featureStatus[0]);
							sSMSNotificationExpireTimeMs = Long
									.parseLong(featureStatus[1]);
							break;
						case FEATURE_PATIENT_VITALS:
							sPatientVitalsEnabled = isEnabled(featureStatus[0]);
							sPatientVitalsExpireTimeMs = Long
									.parseLong(featureStatus[1]);
							break;
						case FEATURE_PATIENT_LABRESULT:
							sPatientLabresultsEnabled = isEnabled(featureStatus[0]);
							sPatientLabresultsExpireTimeMs = Long
									.parseLong(featureStatus[1]);
							break;
						case FEATURE_PATIENT_MEDICATION:
							sPatientMedicationEnabled = isEnabled(featureStatus[0]);
							sPatientMedicationExpireTimeMs = Long
									.parseLong(featureStatus[1]);
							break;
						case FEATURE_PATIENT_CLINICALNOTES:
							sPatientClinicalNotesEnabled = isEnabled(featureStatus[0]);
							sPatientClinicalNotesExpireTimeMs = Long
									.parseLong(featureStatus[1]);
							break;
						case FEATURE_FAVORITE_PATIENT:
							sFavoritePatientEnabled = isEnabled(featureStatus[0]);
							sFavoritePatientExpireTimeMs = Long
									.parseLong(featureStatus[1]);
							break;
						case FEATURE_PERSONAL_REACH:
							sPersonalReachEnabled = isEnabled(featureStatus[0]);
							sPersonalReachExpireTimeMs = Long
									.parseLong(featureStatus[1]);
							break;
						case FEATURE_WORKFLOW:
							sIsWorkflowFeatureEnabled= isEnabled(featureStatus[0]);
							sFeatureWorkflowExpiredTimeMs= Long
									.parseLong(featureStatus[1]);
							break;

						case FEATURE_PATIENT_MONITOR:
							sIsMonitorEnabled = isEnabled(featureStatus[0]);
							sPatientMonitorExpireTimeMs = Long
									.parseLong(featureStatus[1]);
							break;

						case FEATURE_COLD_FEED:
							sIsColdfeedFeatureEnabled = isEnabled(featureStatus[0]);
							sFeatureColdExpiredTimeMs = Long
									.parseLong(featureStatus[1]);
							break;

						case FEATURE_MICRO_BIOLOGY:
							sIsMicroBiologyFeatureEnabled = isEnabled(featureStatus[0]);
							sFeatureMicroBiologyTimeMs = Long
									.parseLong(featureStatus[1]);
							break;
						case FEATURE_OPERATOR_UPDATE:
							sIsOperatorUpdateFeatureEnabled = isEnabled(featureStatus[0]);
							sOperatorUpdateTimeMs = Long
									.parseLong(featureStatus[1]);
							break;

						case FEATURE_GROUP_POLICY:
							sIsPoicyFeatureEnabled = isEnabled(featureStatus[0]);
							sPolicyGroupTimeMs = Long
									.parseLong(featureStatus[1]);
							break;
						}
					}

				}
			}

			// Runs whenever the key is non-empty, even if it had fewer segments than features;
			// features beyond the key's length keep their current in-memory values and are stored
			// with those.
			saveLicenseStatus();
		}
	}

	/**
	 * Entry point: the server time must be set first, then the key parsed, then expiry computed,
	 * because each step reads what the previous one wrote.
	 */
	public static void initialize(Context ctx, long ServerTimeMs,
			String licenseKey) {

		// Expiry is judged against this value rather than the device clock, so a wrong device
		// clock does not change which features count as expired.
		sServerTimeMs = ServerTimeMs;

		parseLicenseKey(licenseKey);

		// Runs even when the key is null or empty, recomputing expiry from whatever expiry fields
		// remain.
		calculateLicenseExpiryStatus(ctx);
	}

	/**
	 * Clears the license through removeLicense whenever the preferences handle is present.
	 */
	public static void disable() {
		if (sLicensePrefs != null)
			removeLicense();
	}


	/**
	 * Action of the alarm intent; together with the explicit receiver class set in
	 * manageLicenseFeatureExpiry it routes expiry alarms to MCLicenseExpiryReceiver.
	 */
	private static final String ALARMED_INTENT = "com.fenranex.BroadcastReceiver.licenseExpiryIntent";

	/**
	 * Each enabled getter reads the stored flag with a default of false, so before the first
	 * initialize, or after disable, every feature reads as not licensed.
	 */
	public static boolean isVoiceCallEnabled() {
		return sLicensePrefs.getBoolean("voiceCallEnabled", false);
	}

	public static boolean isIPBXEnabled() {
		return sLicensePrefs.getBoolean("ipbxEnabled", false);
	}

	public static boolean isVoiceMessageEnabled() {
		return sLicensePrefs.getBoolean("voiceMessageEnabled", false);
	}

	public static boolean isIntelligentRoutingEnabled() {
		return sLicensePrefs.getBoolean("intelligentRoutingEnabled", false);
	}

	public static boolean isMCPresenceEnabled() {
		return sLicensePrefs.getBoolean("mcPresenceEnabled", false) ;
	}

	public static boolean isSipPresenceEnabled() {
		return sLicensePrefs.getBoolean("sipPresenceEnabled", false);
	}

	public static boolean isOnCallPresenceEnabled() {
		return sLicensePrefs.getBoolean("onCallPresenceEnabled", false);
	}

	public static boolean isAndroidSupported() {
		return sLicensePrefs.getBoolean("androidSupported", false);
	}

	public static boolean isAlertEnabled() {
		return sLicensePrefs.getBoolean("alertEnabled", false);
	}
	
	public static boolean isStaffAssignmentEnabled() {
		return sLicensePrefs.getBoolean("staffAssignmentEnabled", false);
	}

	public static boolean isEscalationEnabled() {
		return sLicensePrefs.getBoolean("escalationEnabled", false);
	}

	public static boolean isVideoEnabled() {
		return sLicensePrefs.getBoolean("videoEnabled", false);
	}

	public static boolean isEchartEnabled() {
		return sLicensePrefs.getBoolean("echartEnabled", false);
	}
	
	public static boolean isAudioConfEnabled() {
		return sLicensePrefs.getBoolean("audioConfEnabled", false);
	}
	
	public static boolean isVideoConfEnabled() {
		return sLicensePrefs.getBoolean("videoConfEnabled", false);
	}
	
	public static boolean isImagingReportEnabled() {
		return sLicensePrefs.getBoolean("imagingReportEnabled", false);
	}
	/**
	 * Reads "monitorEnabled", the key saveLicenseStatus writes from sIsMonitorEnabled.
	 */
	public static boolean isMonitorFeatureEnabled() {
		return sLicensePrefs.getBoolean("monitorEnabled", false);
	}
	
	public static boolean isVideoVisitEnabled() {
		return sLicensePrefs.getBoolean("videoVisitEnabled", false);
	}
	
	public static boolean isOCScheduleEnabled() {
		return sLicensePrefs.getBoolean("ocSCheduleEnabled", false);
	}
	public static boolean isMessageTextSearchEnabled() {
		return sLicensePrefs.getBoolean("messageTextSearchEnabled", false);
	}
	
	public static boolean isMMCMeetingEnabled() {
		return sLicensePrefs.getBoolean("mmcMeetingEnabled", false);
	}
	
	public static boolean isAnyDocEnabled() {
		return sLicensePrefs.getBoolean("anyDocEnabled", false);
	}
	
	public static boolean isSMSNotificationEnabled() {
		return sLicensePrefs.getBoolean("smsNotificationEnabled", false);
	}
	
	/**
	 * Although the in-memory patient flags start true, this getter defaults to false, so it
	 * reports true only after a stored true exists.
	 */
	public static boolean isPatientVitalsEnabled() {
		return sLicensePrefs.getBoolean("patientVitalsEnabled", false);
	}
	
	public static boolean isPatientLabresultsEnabled() {
		return sLicensePrefs.getBoolean("patientLabresultsEnabled", false);
	}
	
	public static boolean isPatientMedicationoEnabled() {
		return sLicensePrefs.getBoolean("patientMedicationEnabled", false);
	}
	
	public static boolean isPatientClinicalNotesEnabled() {
		return sLicensePrefs.getBoolean("patientClinicalNotesEnabled", false);
	}
	
	public static boolean isFavoritePatientEnabled() {
		return sLicensePrefs.getBoolean("favoritePatientEnabled", false);
	}
	
	public static boolean isPersonalReachEnabled() {
		return sLicensePrefs.getBoolean("personalReachEnabled", false);
	}

	/**
	 * Each expired getter defaults to false, so a feature whose expiry was never computed, or that
	 * has no expiry, reads as not expired; callers need the enabled getter as well to tell if a
	 * feature is usable.
	 */
	public static boolean isVoiceCallExpired() {
		return sLicensePrefs.getBoolean("voiceCallExpired", false);
	}

	public static boolean isIPBXExpired() {
		return sLicensePrefs.getBoolean("ipbxExpired", false);
	}

	public static boolean isVoiceMessageExpired() {
		return sLicensePrefs.getBoolean("voiceMessageExpired", false);
	}

	public static boolean isIntelligentRoutingExpired() {
		return sLicensePrefs.getBoolean("intelligentRoutingExpired", false);
	}

	/**
	 * Shared by MC, SIP and on-call presence, since all three carry one expiry.
	 */
	public static boolean isPresenceExpired() {
		return sLicensePrefs.getBoolean("presenceExpired",false);
	}

	public static boolean isAlertsExpired() {
		return sLicensePrefs.getBoolean("alertExpired", false);
	}
	
	public static boolean isStaffAssignmentExpired() {
		return sLicensePrefs.getBoolean("staffAssignmentExpired", false);
	}

	public static boolean isEscalationExpired() {
		return sLicensePrefs.getBoolean("escalationExpired", false);
	}

	public static boolean isVideoExpired() {
		return sLicensePrefs.getBoolean("videoExpired", false);
	}

	public static boolean isEchartExpired() {
		return sLicensePrefs.getBoolean("echartExpired", false);
	}
	
	public static boolean isAudioConfExpired() {
		return sLicensePrefs.getBoolean("audioConfExpired", false);
	}
	
	public static boolean isVideoConfExpired() {
		return sLicensePrefs.getBoolean("videoConfExpired", false);
	}
	
	public static boolean isImagingReportExpired() {
		return sLicensePrefs.getBoolean("imagingReportExpired", false);
	}
	
	public static boolean isVideoVisitExpired() {
		return sLicensePrefs.getBoolean("videoVisitExpired", false);
	}
	
	public static boolean isOCScheduleExpired() {
		return sLicensePrefs.getBoolean("ocScheduleExpired", false);
	}
	
	public static boolean isMessageTextSearchExpired() {
		return sLicensePrefs.getBoolean("messageSearchTextExpired", false);
	}
	
	public static boolean isMMCMeetingExpired() {
		return sLicensePrefs.getBoolean("mmcMeetingExpired", false);
	}
	
	public static boolean isAnyDocExpired() {
		return sLicensePrefs.getBoolean("anyDocExpired", false);
	}
	
	public static boolean isSMSNotificationExpired() {
		return sLicensePrefs.getBoolean("smsNotificationExpired", false);
	}
	
	public static boolean isPatientVitalsExpired() {
		return sLicensePrefs.getBoolean("patientVitalsExpired", false);
	}
	
	public static boolean isPatientLabresultsExpired() {
		return sLicensePrefs.getBoolean("patientLabresultsExpired", false);
	}
	
	public static boolean isPatientMedicationoExpired() {
		return sLicensePrefs.getBoolean("patientMedicationExpired", false);
	}
	
	public static boolean isPatientClinicalNotesExpired() {
		return sLicensePrefs.getBoolean("patientClinicalNotesExpired", false);
	}
	
	public static boolean isFavoritePatientExpired() {
		return sLicensePrefs.getBoolean("favoritePatientExpired", false);
	}
	
	public static boolean isPersonalReachExpired() {
		return sLicensePrefs.getBoolean("personalReachExpired", false);
	}
	public static boolean isPatientMonitorFeatureExpired() {
		return sLicensePrefs.getBoolean("patientMonitorExpired",false);
	}

	/**
	 * The workflow expired key has a "feature" prefix while its enabled key below does not.
	 */
	public static boolean isWorkflowFeatureExpired() {
		return sLicensePrefs.getBoolean("featureWorkflowExpired",false);
	}
	public static boolean isWorkFlowFeatureEnabled() {
		return sLicensePrefs.getBoolean("workflowEnabled",false);
	}

	public static boolean isColdFeedFeatureExpired() {
		return sLicensePrefs.getBoolean("featureColdfeedExpired" ,false);
	}

	/**
	 * Reads the flag parsed from segment 30 of the key.
	 */
	public static boolean isColdFeatureEnabled() {
		return sLicensePrefs.getBoolean("coldfeedEnabled",false);
	}

	public static boolean isMicroBiologyEnabled() {
		return sLicensePrefs.getBoolean("microBiologyEnabled",false);
	}

	public static boolean isMicroBiologyFeatureExpired() {
		return sLicensePrefs.getBoolean("featureMicroBiologyExpired",false);
	}

	public static boolean isOperatorUpdateEnabled() {
		return sLicensePrefs.getBoolean("OperatorUpdateEnabled",false);
	}

	public static boolean isOperatorUpdateFeatureExpired() {
		return sLicensePrefs.getBoolean("OperatorUpdateExpired" ,false);
	}

	public static boolean isPolicyGroupFeatureExpired() {
		return sLicensePrefs.getBoolean("PolicyGroupExpired" ,false);
	}

	public static boolean isPolicyGroupEnabled() {
		return sLicensePrefs.getBoolean("PolicyGroupEnabled" ,false);
	}

	/**
	 * Not license-driven: reads the user configuration held by MCController and returns true only
	 * when the value is exactly "1", so null or any other value means disabled.
	 */
	public static boolean isNativeDialerEnabled() {
		String nativeDialFeature = MCController.getInstance().getUserConfigParam("NATIVE_DIAL_FEATURE");
		return (nativeDialFeature != null && nativeDialFeature.equalsIgnoreCase("1"));
	}

	/**
	 * Also read from user configuration rather than the license key; the raw value is logged at
	 * debug level before the same "1" check is applied.
	 */
	public static boolean isSelfAssignmentEnabled() {
		String selfAssignment = MCController.getInstance().getUserConfigParam("PATIENT_SELF_ASSIGNMENT");
		LogAdapter.debug("Licence","Self Assignment config is :"+selfAssignment);
		return (selfAssignment != null && selfAssignment.equalsIgnoreCase("1"));
	}

}
