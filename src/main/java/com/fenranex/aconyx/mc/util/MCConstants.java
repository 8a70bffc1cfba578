/*
 * Gathers the app's shared literals (intent extra and preference keys, broadcast action names,
 * numeric codes, paths, limits and time spans) as static fields of one class with no methods. Most
 * members are compile-time constants (static final primitives and strings), which javac copies
 * into every class that reads them, so changing one takes effect only once those readers are
 * rebuilt. The others are non-final static fields, such as paths, tab colors, proximity settings,
 * background flags and chronometer bases, that any code can reassign at run time and that keep
 * their values only for the life of the process. The numeric code groups are plain ints, not
 * enums, so the chosen values alone keep each group's members apart.
 */
package com.fenranex.aconyx.mc.util;

import android.graphics.Color;

/**
 * App constants, user defined as well as system generated.
 */
public class MCConstants {

	// Provisioning server URLs
	public static final String CONFIG_SERVER_URL = "https://cloud02.provisioning.example/commonprov/Device";
	/**
	 * A full second endpoint next to CONFIG_SERVER_URL; both are compile-time strings, so pointing
	 * the app at another provisioning server means editing and rebuilding, and nothing in this
	 * class picks between the two.
	 */
	public static final String ALTERNATE_CONFIG_SERVER_URL = "https://lpnt.provisioning.example/commonprov/Device";

	public static final String KEY_IMPORTANCE_FLAG = "importance";
	// variable to store system's each message id
	public static final String KEY_MESSAGE_ID = "pager_id";
	/**
	 * The five native_ keys have values that all start with "native_", so entries stored under
	 * them cannot collide with the plain contact keys such as KEY_CONTACT_ID ("contact_id")
	 * declared below.
	 */
	public static final String KEY_NATIVE_CONTACT_ID = "native_contact_id";
	public static final String KEY_NATIVE_CONTACT_NAME = "native_contact_name";
	public static final String KEY_NATIVE_CONTACT_PHONE_NUMBER = "native_contact_no";
	public static final String KEY_NATIVE_CONTACT_PHONE_NUMBER_TYPE = "native_contact_no_type";
	public static final String KEY_NATIVE_IS_SIM_CONTACT = "native_is_sim_contact";
	// oncall search/related entries
	public static final int FILTER_ONCALL = 13;
	public static final String HAS_PATIENT_DATA = "HAS_PATIENT_DATA";
	/**
	 * 1 and 0 here match SIP_AVAILABLE/SIP_OFF_LINE and MC_AVAILABLE/MC_OFF_LINE, so in each of
	 * these three pairs 1 means available and 0 means offline.
	 */
	public static final int ONCALL_AVAILABLE = 1;
	public static final int ONCALL_OFF_LINE = 0;
	public static final String ON_CALL = "On Call";
	public static final String KEY_AUTO_LOGIN = "auto_login";
	public static final String KEY_FORCE_PIN_CHANGE = "force_change_pin";
	public static final String FILTER_OCCONTACT_RECEIVER = "occontact_name_from_list";
	// contact filter identifiers
	public static final int FILTER_PATIENT = 11;
	/**
	 * With FILTER_ONCALL (13) above and FILTER_PHONE_BOOK below, the filter ids run from 11 to 21
	 * with no repeats, so a new filter needs a value outside that run.
	 */
	public static final int FILTER_AVAILABILITY = 12;
	public static final int FILTER_LABEL = 16;
	public static final int FILTER_DEPARTMENT = 14;
	public static final int FILTER_PRACTICE = 15;
	public static final int FILTER_SPECIALITY = 17;
	public static final int FILTER_LANGUAGE = 18;
	// gender preference for clinician filter.
	public static final int FILTER_MALE_GENDER = 19;
	/**
	 * These gender filter ids, 19 and 20, are separate from MALE_ID/FEMALE_ID (0 and 1) and from
	 * PATIENT_MALE/PATIENT_FEMALE ("M" and "F"); each is its own encoding, so a value from one set
	 * means nothing in another.
	 */
	public static final int FILTER_FEMALE_GENDER = 20;
	public static final String KEY_FILTER_CLINICIAN = "clinician_filter";
	public static final String KEY_HIDE_CLINICIAN = "KEY_HIDE_CLINICIAN";
	public static final String IS_FROM_MESSAGE = "is_from_message";
	public static final String TAG_CONTACT_LIST = "TAG_CONTACT_LIST";
	public static final String FILTER_INIT_CALL_RECEIVER = "FILTER_INIT_CALL_RECEIVER";
	public static final String FILTER_REMOVE_CALL = "FILTER_REMOVE_CALL";
	public static final String FILTER_NETWORK_RECONNECT = "FILTER_NETWORK_RECONNECT";
	public static final String FINISH_ACTIVITY = "FINISH_ACTIVITY";
	public static final String CATEGORY_NORMAL = "NORMAL";
	public static final String CATEGORY_CRITICAL = "CRITICAL";

	public static final String KEY_PATIENT_REC_ATTACHMENT_FLAG = "pat_rec_att";
	// String that holds json for user details.
	public static final String KEY_USER_DETAILS_JSON = "user_details_json";
	/**
	 * Pairs with INVALID_USER (0), declared further down.
	 */
	public static final int VALID_USER = 1;
	/**
	 * MESSAGE_OTHER/MESSAGE_MINE and MESSAGE_READ/MESSAGE_UNREAD reuse the same 1 and 0, so a
	 * stored 1 is read as "other" or "read" depending only on which field it came from.
	 */
	public static final int MESSAGE_OTHER = 1;
	public static final int MESSAGE_MINE = 0;
	public static final int MESSAGE_UNREAD = 0;
	public static final String KEY_THREAD_ID = "thread_id";
	public static final String KEY_LL_DIALOG = "last_login";
	public static final String KEY_PATIENT_MRN = "patient_mrn";
	// device type.
	public static final String KEY_DEVICE_FLAG = "device_flag";
	/**
	 * -1 lies outside the real device values 1 (TABLET) and 2 (SMARTPHONE), so it cannot be taken
	 * for either.
	 */
	public static final int DEVICE_UNKNOWN = -1;
	public static final int TABLET = 1;
	public static final int SMARTPHONE = 2;
	public static final int MESSAGE_READ = 1;
	/**
	 * CT_50, CT_50_AND_EDA50 and ALL are digit strings, not ints, so they must be compared with
	 * equals rather than ==.
	 */
	public static final String CT_50 = "2";
	public static final String CT_50_AND_EDA50 = "3";
	public static final String ALL = "4";
	/**
	 * Same text as MC_AVAILABLE_STRING further down; both fields hold the same string.
	 */
	public static final String AVAILABLE = "Available";
	public static final int PATIENT_AVTAR_CHANGE_SUCCESS = 1;
	public static final int PATIENT_AVTAR_CHANGE_FAILURE = 0;
	public static final int USER_STATUS_CHANGE_SUCCESS = 1;
	public static final int USER_STATUS_CHANGE_FAILURE = 0;
	/**
	 * -1 is kept apart from the success (1) and failure (0) results above, so "not available" is
	 * never read as a failed status change.
	 */
	public static final int USER_STATUS_NOT_AVAILABLE = -1;
	/**
	 * Flag to indicate that listview filtering will display list of available
	 * filters..
	 */
	public static final int USER_LIST_FLAG = 1;
	/**
	 * The list flags run 1 to 4 with USER_LIST_FLAG above, one value for each list mode.
	 */
	public static final int SEARCH_PATIENT_LIST_FLAG = 2;
	public static final int USER_PATIENT_LIST_FLAG = 3;
	public static final int SEARCH_USER_LIST_FLAG = 4;
	public static final String NETWORK_AVAILABLE = "NETWORK_AVAILABLE";
	public static final String NETWORK_CHANGED = "NETWORK_CHANGED";
	public static final String FILTER_MSG_CONTACT_RECEIVER = "contact_name_from_message";
	// home screen logo file name.
	public static String HOME_SCREEN_LOGO_NAME = "homescreenlogo";
	// onCall Screen Selected Date
	public static final String KEY_ONCALL_SELECTED_DATE = "oncall_selected_date";
	// communicating audio page time to and fro
	public static final String KEY_AUDIOPAGE = "audio_page";
	// communicating audio page type to and fro
	public static final String KEY_AUDIOTYPE = "audio_type";
	public static final int SIP_AVAILABLE = 1;
	public static final int SIP_OFF_LINE = 0;
	/* Phone filter constants */
	public static final int FILTER_PHONE_BOOK = 21;
	/**
	 * Source types for a contact entry, 0 to 4, used alongside KEY_PHONE_BOOK_TYPE below.
	 */
	public static final int MC_USER = 0;
	public static final int MC_LABEL = 1;
	public static final int MC_PHONEBOOK = 2;
	public static final int MC_SIM = 3;
	public static final int MC_EMAIL = 4;
	public static final String KEY_PHONE_BOOK_TYPE = "phone_book_contact_type";
	// contact selection types
	public static final int All_CONTACT = 0;
	/**
	 * The contact selection types leave gaps at 2, 6 and 8, which MESSAGE_CONTACT,
	 * PHONE_BOOK_CONTACT and CHAT_CONTACT take further down, so the values 0 through 11 are all in
	 * use and a new type needs one outside them.
	 */
	public static final int SEARCH_CONTACT = 1;
	public static final int CLINITIAN_CONTACT = 3;
	public static final int PHYSICIAN_CONTACT = 4;
	public static final int OC_SCHEDULE_CONTACT = 5;
	public static final int CALLING_CONTACT = 7;
	public static final int PICK_CONTACT_FROM_PHONE_SCREEN = 9;
	public static final int MY_MEETING_CONTACT = 10;
	public static final int PICK_CONTACT_FROM_CALL_LOG_SCREEN = 11;
	public static final String FILTER_CONTACT_RECEIVER = "contact_name_from_list";
	public static final String FILTER_CALL_CONTACT_RECEIVER = "call_contact_name_from_list";
	public static final String FILTER_MEETING_CONTACT_RECEIVER = "meeting_contact_name_from_list";
	public static final String FILTER_ANYDOC_CONTACT_RECEIVER = "FILTER_ANYDOC_CONTACT_RECEIVER";
	// group selection
	public static final String FILTER_GROUP_RECEIVER = "group_list";
	/**
	 * A compile-time boolean: a branch such as if (SEND_DISPLAY_NAME_FLAG) is fixed when the
	 * reading class is compiled, so flipping this or IS_QUICK_ACCESS_ENABLED below needs those
	 * classes rebuilt.
	 */
	public static final boolean SEND_DISPLAY_NAME_FLAG = true;
	// main quick access option
	public static final boolean IS_QUICK_ACCESS_ENABLED = true;
	public static final String FAVOURITE = "Favorite";
	// minimum text length to start a user search.
	public static final int MIN_SEARCH_USER_LENGTH = 3;
	public static final String GROUP_PATIENT = "group";
	public static final String SELF_PATIENT = "self";
	public static final String FILTER_FCM_RECEIVER = "FILTER_FCM_RECEIVER";
	public static final String KEY_CHAT_TO_ALL = "togroup";
	// SIP ports.
	public static final int SIP_CHAT_PORT = 8085;
	/**
	 * 5060 is the standard default SIP port.
	 */
	public static final int SIP_PORT = 5060;
	/**
	 * Put in front of a number to form a tel: URI, e.g. TELEPHONY_PREFIX + "123" gives "tel:123".
	 */
	public static final String TELEPHONY_PREFIX = "tel:";

	public static final String KEY_DRAFT_FLAG = "draft_flag";
	public static final String KEY_DRAFT_TYPE = "draft_type";
	public static final int NO_GENDER_PREFERENCE = -1;
	public static final String KEY_GROUP_MESSAGE = "group_policy_message";

	public static final String KEY_SEARCH_TEXT = "search_text";
	public static final String SIMPLE_MSG = "SIMPLE_MSG";
	public static final String GROUP_MSG = "GROUP_MSG";
	public static final int SECURE_MESSGAE = 6;
	// microbiology screen
	public static final String KEY_MICROBIOLOGY_SCREEN = "KEY_MICROBIOLOGY_SCREEN";
	/**
	 * KEY_MICROBIOLOGY_TAG and KEY_LAB_RESULT_ID hold the same string, so a value put under one
	 * name is read back under the other.
	 */
	public static final String KEY_MICROBIOLOGY_TAG = "lab_result_id";
	public static final String KEY_LAB_RESULT_ID = "lab_result_id";
	public static final String KEY_OC_SCHEDULE_TYPE = "oc_schedule_type";
	public static final String KEY_OC_SCHEDULE_ID = "oc_schedule_id";
	public static final String KEY_OC_SCHEDULE_START = "oc_schedule_start";

	// on-call schedule switch states
	public static final int SWITCH_NF = -2;
	/**
	 * The negative states -2 and -1 sit below the 0 to 4 span from pending to sent, so a test such
	 * as state >= SWITCH_PENDING leaves both of them out.
	 */
	public static final int SWITCH_NA = -1;
	public static final int SWITCH_PENDING = 0;
	public static final int SWITCH_ACCEPTED = 1;
	public static final int SWITCH_REJECTED = 2;
	public static final int SWITCH_RECEIVED = 3;
	public static final int SWITCH_SENT = 4;
	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_CONTACT_ID = "contact_id";
	// keeping original broadcast message
	public static final String KEY_BROADCAST_MESSAGE = "broadcast_message";
	public static final String KEY_IMAGETYPE = "image_type";

	// 007 incorporation
	public static final String KEY_COVERING_007 = "covering_007";
	public static final String USER_007_MARKER = "VU-";
	/**
	 * A SimpleDateFormat-style pattern: MM is the month and mm the minute, and HH is the 24-hour
	 * clock, so afternoon hours appear as 13 to 23.
	 */
	public static final String DT_FORMAT_YMDHM = "yyyy-MM-dd HH:mm";
	public static final String AT_SIGN = "@";

	// **********************Alert Priority Constants*******************//
	public static final int ALERT_PRIORITY_NORMAL = 0;
	/**
	 * The values rise with severity (0 normal, 1 abnormal, 2 critical), so comparing two
	 * priorities also compares how severe they are.
	 */
	public static final int ALERT_PRIORITY_ABNORMAL = 1;
	public static final int ALERT_PRIORITY_CRITICAL = 2;

	// **********************Alert Constants*******************//
	public static final int ALERT_TIME_DIALOG = 200;
	/**
	 * In milliseconds this default is 5 × 60 × 1000 = 300,000, half of TEN_MIN_IN_MILLS below.
	 */
	public static final int ALERT_DEFAULT_TIME_MINUTES = 5;
	/**
	 * Continues CALL_TONE (0) and MESSAGE_TONE (1), declared further down, as the third tone kind.
	 */
	public static final int ALERT_TONE = 2;

	/**
	 * With BLANK as 0, these answer states take the values 0 through 6 without gaps, ending at
	 * SYNCED_WITH_SERVER.
	 */
	public static final int DEFAULT_ANS_NOT_SUB = 1;
	public static final int ANS_NOT_SUBMITTED = 2;
	public static final int ANS_AND_SUBMITTED = 3;
	public static final int UPDATED_NOT_SUBMITTED = 4;
	public static final int UPDATED_AND_SUBMITTED = 5;
	public static final int SYNCED_WITH_SERVER = 6;
	public static final int BLANK = 0;

	/**
	 * Avatar image file extension.
	 */
	public static final String AVTAR_FILE_EXTENSION = ".png";

	// not downloaded avtar image
	public static final int AVTAR_NOT_UPLOADED = 0;
	public static final int AVTAR_SIZE = 200;

	public static final String POLICY_GROUP = "_policy_group";

	// calendar argument keys
	public static final String _MIN_DATE_TIME = "_minDateTime";
	public static final String _MAX_DATE_TIME = "_maxDateTime";
	public static final String START_DAY_OF_WEEK = "startDayOfWeek";
	public static final String SIX_WEEKS_IN_CALENDAR = "sixWeeksInCalendar";
	public static final String DISABLE_DATES = "disableDates";
	public static final String SELECTED_DATES = "selectedDates";
	/**
	 * The key actually stored is the value "_backgroundForDateTimeMap", not the field name, so any
	 * code that reads the bundle without this constant must use that string.
	 */
	public static final String SHIFTS_LIST = "_backgroundForDateTimeMap";
	public static final String BROADCAST_USER_LIST = "broadcast_user_list";
	public static final String KEY_RECIPIENT_MAP = "recipient_map";
	public static final String ADDRESS_LIST = "addressList";
	/**
	 * This constant is used for holding string for invited users
	 */
	public static final String INVITEES_MAP = "invitees_map";

	// **********************Message Constants*******************//
	public static final int MESSAGE_TEXT_LIMIT = 5000;
	public static final String CHAT_TO_ALL = "To Everyone";
	/**
	 * A single semicolon; names joined with it read "a;b", and splitting on ";" gives back the
	 * parts.
	 */
	public static final String MESSAGE_USER_SEPARATOR = ";";
	public static final int CHAT_SESSION_REFRESH_INTERVAL = 15000;

	// **********************Phone Constants*******************//
	public static final String ANONYMOUS_CALLER = "anonymous";
	public static final String CONF_IDENTIFIER = "Conference";
	public static final String AUDIO_ONLY = "Audio Only";
	public static final String AUDIO_VIDEO = "Audio/Video";

	// **********************Intent Constants*******************//
	public static final String CALL_INTENT_TYPE = "call_intent_type";
	public static final String EXTRA_INCOMING_CALL = "incoming_call";
	/**
	 * Holds "partyPin", the same string as EXTRA_CONFERENCE_PARTY_PIN below, so both names address
	 * one intent extra.
	 */
	public static final String EXTRA_CONFERENCE_PIN = "partyPin";

	// contact detail keys
	public static final String KEY_CONTACT_FULL_NAME = "contact_full_name";
	public static final String KEY_CONTACT_FIRST_NAME = "contact_fname";
	public static final String KEY_CONTACT_LAST_NAME = "contact_lname";
	public static final String KEY_CONTACT_TITLE = "contact_title";
	public static final String KEY_MESSAGE_PRIORITY = "priority";
	public static final String KEY_CALL_ATTACHMENT = "call_attachment";
	/**
	 * Both headset action names are written out as literal strings so a receiver can register for
	 * them by name.
	 */
	public static final String BLUETOOTH_ACTION = "android.bluetooth.headset.action.STATE_CHANGED";
	/**
	 * This string is the value of the platform's BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.
	 */
	public static final String BLUETOOTH_ICS_ACTION = "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED";
	// headset states
	public static final int BLUETOOTH_HEADSET_DISCONNECTED = 0;
	/**
	 * The Bluetooth states use 0 to 3 and the wired states below reuse 0 and 1, so a raw 1 means
	 * connecting or plugged in depending on the source.
	 */
	public static final int BLUETOOTH_HEADSET_CONNECTING = 1;
	public static final int BLUETOOTH_HEADSET_PAIRED = 2;
	public static final int BLUETOOTH_HEADSET_UNPAIRED = 3;
	public static final int WIRED_HEADSET_PLUGGED_OUT = 0;
	public static final int WIRED_HEADSET_PLUGGED_IN = 1;

	public static final String KEY_DEFAULT  = "DEFAULT";
	
	// packet loss rate limits
	public static final int LOSS_RATE_LIMIT1 = 0;
	/**
	 * The limits rise 0, 3, 5, 10, 20; for example a rate of 7 falls between LOSS_RATE_LIMIT3 (5)
	 * and LOSS_RATE_LIMIT4 (10).
	 */
	public static final int LOSS_RATE_LIMIT2 = 3;
	public static final int LOSS_RATE_LIMIT3 = 5;
	public static final int LOSS_RATE_LIMIT4 = 10;
	public static final int LOSS_RATE_LIMIT5 = 20;

	/**
	 * Request codes in this class run 1001 to 1005 (CROP_REQUEST is 1004, COLD_FEED_CAMERA_REQUEST
	 * 1005), but COLD_FEED_RESULT reuses 1003 from TONE_SET_VIBRATE, so one result handler that
	 * checks both would match either.
	 */
	public static final int CAMERA_REQUEST = 1001;
	public static final int GALLERY_REQUEST = 1002;
	public static final int TONE_SET_VIBRATE = 1003;

	public static final String MEETING_STATUS = "meeting_status";
	/**
	 * Meeting response states 0 to 2, with 0 meaning the user has not answered yet.
	 */
	public static final int KEY_MEETING_NO_ACTION = 0;
	public static final int KEY_MEETING_ACCEPT = 1;
	public static final int KEY_MEETING_DECLINED = 2;
	public static final String KEY_MEETING_CONFERENCE_ID = "conference_id";
	public static final String MEETING_TITLE = "meeting_title";
	public static final String MEETING_START_TIME = "meeting_time";
	public static final String MEETING_SEARCH_MODE = "search_mode";
	public static final String KEY_PARTICIPANT_DIALOG_STATUS = "key_dialog_status";

	/**
	 * Integer constants identifying user set values for message alert.
	 * 
	 */
	public static final int CALL_TONE = 0;
	public static final int MESSAGE_TONE = 1;
	/**
	 * Dialog ids: TIMEZONE_DIALOG is 100 and ALERT_TIME_DIALOG is 200, so the two never clash.
	 */
	public static final int TIMEZONE_DIALOG = 100;

	// directory paths used for files.
	public static String DOWNLOAD_FILE_PATH = "/DownloadVoicePage";
	/**
	 * These paths are not final and each starts with "/", so adding one to a base directory
	 * without a trailing slash gives a valid path, e.g. "/base" + UPLOAD_FILE_PATH is
	 * "/base/UploadVoicePage".
	 */
	public static String UPLOAD_FILE_PATH = "/UploadVoicePage";
	public static String DOWNLOAD_COLD_FEED_IMAGE_PATH = "/DownloadColdFeedImage";
	public static String FULLIMAGE_FILE_PATH = "/FullImagepath";
	public static String TEST_DATA_PATH = "/TestData";
	/**
	 * Holds a key name, not a length, and is not final, so any code can reassign it at run time.
	 */
	public static String recordingLimit = "VOICEPAGE_RECORD_LENGTH";
	/**
	 * HOLD_BY_REMOTE and HOLD_BY_SELF are 1 and 2, leaving 0 free for no hold at all.
	 */
	public static final int HOLD_BY_REMOTE = 1;
	public static final int HOLD_BY_SELF = 2;

	/** Constant which indicates to play the user selected notification tone. */
	public static final int MESSAGE_TONE_PLAYER = 1001;
	/**
	 * Tone player ids run from CALL_TONE_PLAYER at 1000 through ALERT_TONE_PLAYER at 1002.
	 */
	public static final int ALERT_TONE_PLAYER = 1002;
	public static final int CALL_TONE_PLAYER = 1000;

	/**
	 * Holds literals for preference api.
	 */
	public static final String KEY_USER_AWAY_STATUS = "user_away_status";
	/**
	 * This away flag uses 0 for away and 1 for not away, a different scale from MC_AWAY (4), so
	 * the two kinds of value must not be mixed.
	 */
	public static final int USER_AWAY = 0;
	public static final int USER_NOT_AWAY = 1;


	public static final String KEY_CALL_LOG_TYPE = "call_log_type";
	public static final String KEY_PATIENT_ID = "patient_id";
	public static final String KEY_PATIENT_NAME = "patient_name";
	public static final String KEY_PATIENT_INFO = "patient_info";
	public static final String KEY_PATIENT_INFO_DETAIL = "patient_info_detail";
	public static final String KEY_TAG_VIEW = "tag_view";
	public static final String KEY_TAG_NAME = "tag_name";
	public static final String SELECTED_EDITABLE_PATIENT_INTENT_KEY = "SELECTED_EDITABLE_PATIENT_INTENT_KEY";
	public static final String SELECTED_UNEDITABLE_PATIENT_KEY = "SELECTED_UNEDITABLE_PATIENT_KEY";


	/** Constant used while showing tag list. */
	public static final String TAG_PATIENT_LIST = "TAG_PATIENT_LIST";

	/** Search modes of the search view. */
	public static final int TAG_SEARCH_TYPE_DEFAULT = 0;
	public static final int TAG_SEARCH_TYPE_GENERIC = 1;
	public static final int TAG_SEARCH_TYPE_PATIENT = 2;
	/**
	 * Patient gender as one-letter strings, unlike the int MALE_ID/FEMALE_ID codes.
	 */
	public static final String PATIENT_MALE = "M";
	public static final String PATIENT_FEMALE = "F";
	public static final String PATIENT_DEPT_NAME = "patient";
	public static final String PATIENT_DETAILS = "PATIENT_DETAILS";
	public static final String KEY_NEW_MESSAGE = "new_message";

	public static final String KEY_MSG_FROM_OTHER_SCREEN = "msg_other_screen";

	public static final int MC_OFF_LINE = 0;
	/**
	 * The presence codes are 0 to 4, but MC_DND is 3 and MC_AWAY is 4, so the order in which they
	 * are declared is not their numeric order.
	 */
	public static final int MC_AVAILABLE = 1;
	public static final int MC_BUSY = 2;
	public static final int MC_AWAY = 4;
	public static final int MC_DND = 3;
	/**
	 * Only available, busy and away have display strings here; DND and offline have none in this
	 * class.
	 */
	public static final String MC_AVAILABLE_STRING = "Available";
	public static final String MC_BUSY_STRING = "Busy";
	public static final String MC_AWAY_STRING = "Away";

	// used for add/remove user chat list
	public static final String KEY_USER_DETAILS = "user_details";

	public static final String KEY_CALLER_ID = "caller_id";

	/**
	 * Launch mode integers, based on current state of application.
	 */
	public static final int LAUNCH_MODE_CONFIGURATION = 1;
	/**
	 * With LAUNCH_MODE_CONFIGURATION at 1, the launch modes run 1 to 7 without gaps.
	 */
	public static final int LAUNCH_MODE_AUTHENTICATION = 2;
	public static final int LAUNCH_MODE_APP_LOCK = 3;
	public static final int LAUNCH_MODE_WELCOME = 4;
	public static final int LAUNCH_MODE_CHANGE_PASSWORD = 5;
	public static final int LAUNCH_MODE_AUTO_LOGIN = 6;
	public static final int LAUNCH_MODE_CHANGE_PIN = 7;

	// constant which indicats the currently selected contact position.
	public static final String POS_SEL_CONTACT = "selected_contact_position";

	public static final String BUNDLE_NAME = "BUNDLE_NAME";

	/**
	 * Screen constants.
	 */
	public static final int SCREEN_MSG_COMPOSE = 1;
	public static final int SCREEN_MSG_CONVERSATION = 2;
	public static final int SCREEN_MSG_CONVERSATION_SEARCH = 3;
	/**
	 * Fills the 13 gap in the MENU_ITEM_ run declared further down, which otherwise goes 1 to 12
	 * and 14 to 16.
	 */
	public static final int MENU_ITEM_MY_MEETINGS = 13;
	public static final int PHONE_BOOK_CONTACT = 6;
	public static final int CHAT_CONTACT = 8;
	/**
	 * Android's NotificationManager replaces a showing notification when another is posted with
	 * the same id, so the notification ids in this class (0 to 6, 101 and 2567) are each
	 * different.
	 */
	public static final int ALERT_NOTFICATION_ID = 4;
	public static final int PAGE_NOTFICATION_ID = 1;
	public static final int READ_PAGE_NOTFICATION_ID = 2;
	/**
	 * SIP status keys.
	 */
	public static final String KEY_SIP_STATUS = "user_sip_status";

	public static final String KEY_STATUS_AVAILABLE = "status_available";

	/**
	 * Constants related to message notification
	 */
	public static final int MESSAGE_ALERT_INTERVAL = 3;

	/**
	 * Screen related constants
	 */
	public static final int SCREEN_DIAL_CALL = 4;

	/**
	 * Enums defining contants related to types of navigation menu items
	 */
	public static final int MENU_ITEM_HOME = 1;
	/**
	 * Together with MENU_ITEM_HOME and MENU_ITEM_MY_MEETINGS, the menu item ids use every value
	 * from 1 to 16.
	 */
	public static final int MENU_ITEM_CONTACTS = 2;
	public static final int MENU_ITEM_MESSAGES = 3;
	public static final int MENU_ITEM_IM_CHAT = 4;
	public static final int MENU_ITEM_PHONE = 5;
	public static final int MENU_ITEM_ONCALL = 6;
	public static final int MENU_ITEM_PATIENT = 7;
	public static final int MENU_ITEM_VIDEO_VISIT = 8;
	public static final int MENU_ITEM_ALERTS = 9;
	public static final int MENU_ITEM_SETTINGS = 10;
	public static final int MENU_ITEM_PREACH = 11;
	public static final int MENU_ITEM_CALL_LOGS = 12;
	public static final int MENU_ITEM_PH_CONTACTS = 14;
	public static final int MENU_ITEM_STAFF_ASSIGNMENT = 15;
	public static final int MENU_ITEM_WORKFLOWS = 16;
	public static final String KEY_SELECTED_ID = "selectedId";
	public static final String SHOW_SEARCH = "SHOW_SEARCH";
	public static final String KEY_FROM_LOCATE = "from_locate";

	/**
	 * Enums indicating call forwarding type of the user.
	 */
	public static final int CALL_FORWARD_NONE = 0;
	/**
	 * Call forwarding types 0 to 3, where 0 means no forwarding.
	 */
	public static final int CALL_FORWARD_UNCONDITIONAL = 1;
	public static final int CALL_FORWARD_BUSY = 2;
	public static final int CALL_FORWARD_NOANSWER = 3;

	/**
	 * Enums used to indicate the type of user on call
	 */
	public static final int INVALID_USER = 0;

	/**
	 * Constants for error handling.
	 */
	public final static String RESULT_CODE = "resultCode";


	public static final String KEY_UNSEEN_COUNT = "KEY_UNSEEN_COUNT";

	public final static String KEY_TEXTMSG = "text_message";
	public final static String KEY_VOICEMSG = "voice_message";
	public final static String KEY_IMAGEPATH = "image_path";


	/**
	 * Constants for switching between oncall list and new Dr list or patient
	 * list.
	 */
	public final static String KEY_CONTACT_SELECTION_TYPE = "contact_type";

	/**
	 * Notification related ID's.
	 */

	public final static int CALL_NOTFICATION_ID = 0;
	/**
	 * See ALERT_NOTFICATION_ID above: a new id must avoid every existing notification id, or it
	 * will replace that notification.
	 */
	public final static int ONCALL_PENDING_NOTIFICATION_ID = 5;

	public final static int ONCALL_RECEIVED_NOTIFICATION_ID = 6;
	public static final int FAILED_MESSAGE_NOTIFICATION_ID = 101;
	public static final int BACKGROUND_CALL_NOTIFICATION_ID = 2567;

	/**
	 * Notification types.
	 */
	public static final int NOTIFICATION_MESSAGE_ESCALATION = 1;
	/**
	 * Notification types run 1 to 7; they are separate from the notification ids, so the same
	 * number can show up in both groups.
	 */
	public static final int NOTIFICATION_MESSAGE = 2;
	public static final int NOTIFICATION_MISSED_CALL = 3;
	public static final int NOTIFICATION_ALERT_ESCALATION = 4;
	public static final int NOTIFICATION_ALERT_MESSAGE = 5;
	public static final int NOTIFICATION_CHAT = 6;
	public static final int NOTIFICATION_ON_CALL_SCHEDULE_SWITCH = 7;

	/**
	 * gender identity.
	 */
	public final static String KEY_RECIPIENT_ID = "recipient_id";
	public final static int MALE_ID = 0;
	public final static int FEMALE_ID = 1;
	public final static int CONTACT_LABEL_MAX_EMS = 15;

	/**
	 * Online / offline status values.
	 */
	public final static String USER_LOGIN = "1";

	/**
	 * Login and logout states are the strings "1" and "0", not ints, so they must be compared with
	 * equals.
	 */
	public final static String USER_LOGOUT = "0";

	public static final int PHONE_BOOK_CONTACTS_LIMIT = 50;


	// key to find if meeting mode is enebled or not.
	public static final boolean MCONSULT_MODE = false;
	public static final int MISSED_CALL_NOTFICATION_ID = 3;
	public static final String DEFAULT_COUNTRY_CODE = "";

	/* For Key pad default country and phone number prefix and code */
	public static final String DEFAULT_PHONE_PREFIX = "";

	public static final String KEY_BLUETOOTH_STATUS = "key_bluetooth_status";
	public static final String KEY_MIC_STATUS = "key_speaker_status";
	public static final String KEY_CONTACT_TYPE = "KEY_CONTACT_TYPE";

	public static final String USER_ROLE_TCC_STAFF = "TCC STAFF";

	public static final String USER_ROLE_TELEMED_PHYSICIAN = "PHYSICIAN";

	public static final String ALERT_CATEGORY_LABRESULT = "Lab Result";

	public static final String KEY_VISIT_ID = "visit_id";
	public static final String KEY_REPORT_ID = "report_id";

	/**
	 * Report names are human-readable titles with spaces and hyphens, unlike the key-style strings
	 * elsewhere in this class.
	 */
	public static final String REPORT_PATIENT_DETAIL = "Patient details";
	public static final String REPORT_PATIENT_HOME = "Patient home";
	public static final String REPORT_PATIENT_CLINICAL_NOTES = "Clinical notes";
	public static final String REPORT_PATIENT_MEDICATION = "Medications";
	public static final String REPORT_PATIENT_VITAL_SIGN = "Vital signs";
	public static final String REPORT_PATIENT_VITAL_SIGN_TABLE = "Vital signs - Tabular trending";
	public static final String REPORT_PATIENT_VITAL_SIGN_DETAIL = "Vital signs - Graphical trending";
	public static final String REPORT_PATIENT_LAB_RESULT = "Lab results";
	public static final String REPORT_LAB_RESULT_HISTORY = "Lab result - trending";
	public static final String REPORT_PATIENT_LAB_RESULT_DETAIL = "Lab result details";
	public static final String REPORT_PATIENT_MONITER = "Monitor";
	public static final String REPORT_PATIENT_MONITER_TABLE = "Monitor - Tabular trending";
	public static final String REPORT_PATIENT_MONITER_DETAIL_GRAPHICAL = "Monitor - Graphical trending";
	public static final String REPORT_PATIENT_IMAGE_GROUP = "Radiology report groups";
	public static final String REPORT_PATIENT_IMAGE_REPORT = "Radiology";
	public static final String REPORT_PATIENT_IMAGE_REPORT_DETAIL = "Radiology report details";
	public static final String REPORT_MICROBIOLOGY = "Microbiology";

	// AVAILABILTY ID
	public static final int AVAILABILITY_ID = 51;

	/**
	 * Together with AVAILABILITY_ID (51), these ids take 51 to 54, above the 11 to 21 filter
	 * range.
	 */
	public static final int ONCALL_ID = 52;
	public static final int FILTER_PATIENT_ID = 53;
	public static final int PHONE_BOOK_ID = 54;

	public static final String KEY_REPORT_NAME = "report_name";
	public static final String KEY_REPORT_FILE_NAME = "report_file_name";

	public static final String KEY_IS_FILTER_UPDATED = "isFilterUpdate";


	/**
	 * Imaging report fragment Constant Keys
	 */
	public static final String KEY_IMAGING_REPORT_NO = "imaging_report_no";
	public static final String KEY_IMAGING_REPORT_URL = "imaging_report_url";
	public static final String KEY_IMAGING_REPORT_TYPE = "imaging_report_type";

	public static final int MESSAGE_CONTACT = 2;
	public static final String KEY_RECIPIENT_NAME = "recipient_name";
	public static final String KEY_SELECTED_NON_EDITABLE_CONTACTS = "selected_non_editable_contact";
	public static final String KEY_SELECTED_NON_EDITABLE_GROUPS = "selected_non_editable_group";

	/**
	 * Patient staff / workflow selection screen.
	 */
	public static final String PATIENT_SELECTION_TYPE = "PATIENT_SELECTION_TYPE";
	/**
	 * String keys for the patient staff and workflow selection screen; PATIENT_SELECTION_WORKFLOW
	 * and PATIENT_SELECTION_STAFF are the two values a selection type can take.
	 */
	public static final String CHECKBOX_LIST = "CHECKBOX_LIST";
	public static final String PATIENT_STAFF_SELECTED = "PATIENT_STAFF_SELECTED";
	public static final String WORKFLOW = "WORKFLOW";
	public static final String IS_MULTIPLE_ALLOWED = "IS_MULTIPLE_ALLOWED";
	public static final String PATIENT_SELECTION_WORKFLOW = "PATIENT_SELECTION_WORKFLOW";
	public static final String PATIENT_SELECTION_STAFF = "PATIENT_SELECTION_STAFF";
	public static final String SELECTED_UNEDITABLE_PATIENTS = "SELECTED_UNEDITABLE_PATIENTS";
	public static final String SELECTED_EDITABLE_PATIENTS = "SELECTED_EDITABLE_PATIENTS";
	public static final String SELECTED_DEPARTMENT_NAME = "SELECTED_DEPARTMENT_NAME";
	public static final String SELECTED_PATIENT_FILTER = "SELECTED_PATIENT_FILTER";
	public static final String IS_SELECTABLE = "IS_SELECTABLE";

	public static final String KEY_MESSAGE = "message";


	public static final String BROADCAST = "_broadcast_";

	public static final String IS_FROM_NOTIFICATION = "IS_FROM_NOTIFICATION";

	/** Constant which indicates call wait header key. */
	public static final String CALL_WAITING_HEADER_KEY = "Alert-Info";


	/** Constant which indicates call wait header value. */
	public static final String CALL_WAITING_HEADER_VALUE = "<urn:alert:service:call-waiting>";

	/**
	 * Base values used by Chronometer.
	 */
	public static long CALL_CHRONOMETER_BASE = -1;
	public static final int CALL_RESUMED = 0;
	/**
	 * These chronometer bases are not final and start at -1; a real base taken from
	 * SystemClock.elapsedRealtime() is never negative, so -1 cannot be confused with a started
	 * timer.
	 */
	public static long RECORD_PLAY_CHRONOMETER_BASE = -1;

	/**
	 * Background color indices.
	 */
	public static final int COLOR_STEEL_GREEN = 0;
	/**
	 * Color indices 0 to 8 without gaps, nine colors in all.
	 */
	public static final int COLOR_LIGHT_GREEN = 1;
	public static final int COLOR_SKY_BLUE = 2;
	public static final int COLOR_PURPLE = 3;
	public static final int COLOR_STEEL_BLUE = 4;
	public static final int COLOR_ORANGE = 5;
	public static final int COLOR_YELLOW = 6;
	public static final int COLOR_RED = 7;
	public static final int COLOR_GRAY = 8;

	public static final String ATTACHMENT_TYPE = "ATTACHMENT_TYPE"; 
	/**
	 * Message constants
	 */
	public static final int MESSAGE_ATTACHMENT_REQ_CODE = 1111;
	public static final int PATIENT_ATTACHMENT_CALL_ID = 7;

	// camera crop request code
	public static final int CROP_REQUEST = 1004;

	public static final String EXTRA_ADD_CONFERENCE_PARTICIPANTS = "addConferenceParticipants";
	public static final String EXTRA_TRANSFER_CALL = "transferCall";
	public static final String EXTRA_TRANSFER_CALL_TO = "transferCallTo";
	public static final String EXTRA_SHOW_VIDEO = "showVideo";
	public static final String EXTRA_CALL_ERROR_CODE = "callErrorCode";
	public static final String EXTRA_CALL_ERROR_MESSAGE = "callErrorMessage";
	public static final String EXTRA_IS_VIDEO_CALL = "isVideoCall";
	public static final String EXTRA_IS_OUTGOING_CALL = "isOutgoingCall";
	public static final String EXTRA_IS_INCOMING_CALL = "isIncomingCall";
	/**
	 * EXTRA_CONFERENCE_PIN above holds the same "partyPin" string, so both names address one
	 * extra.
	 */
	public final static String EXTRA_CONFERENCE_PARTY_PIN = "partyPin";
	public final static String EXTRA_CONFERENCE_ORG_PIN = "orgPin";
	public final static String EXTRA_CONFERENCE_ID = "confId";
	public final static String EXTRA_IS_ADMIN_MEETING = "isAdmin";
	public final static String EXTRA_IS_CALL_ESTABLISHED = "isCallEstablished";
	public final static String EXTRA_USER_ID = "userId";
	public final static String EXTRA_USER_FULL_NAME = "userFullName";
	
	
	// group extras
	public final static String EXTRA_GROUP_NAME = "groupName";
	public final static String EXTRA_GROUP_ID = "groupId";
 
	// report detail keys
	public static final String MICRO_BIOLOGY_DETAILS = "MICRO_BIOLOGY_DETAILS";
	public static final String ECHART_DETAILS = "ECHART_DETAILS";

	public static final String UNDER_SCORE = "_";

	/**
	 * STRING FORMAT
	 */

	public static final String SPACE = " ";
	public static final String COLON = ":";
	public static final String COMMA = ",";

	public static final String KEY_PREFRENCE_VIDEO_STREAM = "videostreamtype";
	public static final String KEY_IMAGE_PREVIEW_FLAG = "img_att_preview_flag";

	public static final String SEND_FCM_AGAIN = "SEND_FCM_AGAIN";

	// Settings Screen constant
	public static final int SETTING_ACCOUNT = 1;
	public static final int SETTING_ALERT = 2;
	public static final int SETTING_DIAGNOSE = 3;
	public static final int SETTING_VIDEO = 4;
	public static final int SETTING_FEEDBACK = 5;
	public static final int SETTING_SOUND = 6;
	public static final int SETTING_FLAGGED_PATIENT = 7;
	public static final int SETTING_USER_ACCOUNT = 8;


	public static final int SETTING_TUTORIAL = 9;
	public static final int SETTING_ABOUT = 10;
	public static final int SETTING_INVITE = 11;
	public static final int SETTING_CONTACT_SUPPORT = 12;
	public static final int SETTING_VIDEO_TUTORIAL = 13;
	public static final int SETTING_PROXIMITY = 14;
	public static final int SETTING_OPERATOR_UPDATE = 15;

	// tab title colors in preference settings.
	public static int selectedTextColor = Color.BLACK;
	/**
	 * The tab color fields are not final; -1 is the "no background" marker, and both drawable
	 * fields start with it.
	 */
	public static int selectedBackgroundDrawable = -1;
	// -1 is for no background
	public static int disabledBackgroundDrawable = -1;
	/**
	 * Color.BLACK and Color.GRAY are packed ARGB ints from android.graphics.Color, not resource
	 * ids.
	 */
	public static int disabledTextColor = Color.GRAY;
	// proximity sensor settings.
	public static boolean PROXIMITY_ENABLED = false;
	/**
	 * The proximity fields are not final and start disabled with 1.0f; they hold settings at run
	 * time rather than fixed values.
	 */
	public static float PROXIMITY_VALUE = 1.0f;

	// app lock in background.
	public static boolean mIsAppLockedInBackground = false;
	/**
	 * Both background flags are static and start false, so they go back to false whenever the
	 * process is recreated.
	 */
	public static boolean mIsAppInBackground = false;
	// handling message in progress of call.
	public static final String KEY_MSG_WHILE_ONGOING_CALL = "message_while_ongoing_call";
	public static final String IS_MSG_FWD = "isFwdMsg"; 


	/**
	 * The L suffix makes the arithmetic long: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	public static final long ONE_DAY_IN_MILLIS = 24L * 60 * 60 * 1000;
	/**
	 * Computed as int and then widened: 60 × 60 × 1000 = 3,600,000, well inside the int range.
	 */
	public static final long ONE_HOUR_IN_MILLS = 60 * 60 * 1000;
	/**
	 * 10 × 60 × 1000 = 600,000.
	 */
	public static final long TEN_MIN_IN_MILLS = 10 * 60 * 1000;
	
	/**
	 * 3600 × 1000 × 24 × 90 = 7,776,000,000, which is more than the int maximum of 2,147,483,647;
	 * the L on the first operand makes every step long, and without it the product would wrap
	 * around.
	 */
	public static final long NINETY_DAYS_IN_MILLS = 3600L * 1000 * 24 * 90;


	// file provider authority.
	public static final String FILE_PROVIDER_AUTHORITY = "com.fenranex.aconyx.mc.fileprovider";
	// eChart vital ranges
	public static final int MAX_RANGE_HEART_RATE = 180;
	/**
	 * Each vital sign has a MIN/MAX pair with the minimum below the maximum, e.g. heart rate 30 to
	 * 180 and oxygen 80 to 100.
	 */
	public static final int MIN_RANGE_HEART_RATE = 30;
	public static final int MAX_RANGE_BP = 200;
	public static final int MIN_RANGE_BP = 50;
	public static final int MAX_RANGE_TEMPERATURE = 106;
	public static final int MIN_RANGE_TEMPERATURE = 94;
	public static final int MAX_RANGE_OXYGEN = 100;
	public static final int MIN_RANGE_OXYGEN = 80;
	public static final int MAX_RANGE_RESPIRATION_RATE = 45;
	public static final int MIN_RANGE_RESPIRATION_RATE = 4;

	public static final int ECHART_VITAL_DATA_MIN_RANGE = 5;


	/**
	 * A shared range of 0 to 150 for vitals that have no pair of their own above.
	 */
	public static final int MAX_RANGE_OTHER_VITALS = 150;
	public static final int MIN_RANGE_OTHER_VITALS = 0;

	// broadcast messages
	public static final String BROADCAST_MSG = "BROADCAST_MSG";
	public static final int COLD_FEED_CAMERA_REQUEST = 1005; 
	/**
	 * Its value 1003 is the same as TONE_SET_VIBRATE.
	 */
	public static final int COLD_FEED_RESULT = 1003;
	
	/**
	 * The escape \" makes this a single double-quote character.
	 */
	public static final String DOUBLE_QUOTE = "\"";

}
