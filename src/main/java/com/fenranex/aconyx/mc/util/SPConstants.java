/*
 * Gathers shared constant values: preference key labels with default server settings, server path
 * fragments that start with ":8080", request XML file names, numeric codes for SIP call states and
 * request types, and regular expressions for checking ports, IPv4 addresses, domains and user
 * input. The class only holds values; its private constructor and final modifier keep it from
 * being instantiated or extended, yet several fields lack final, so any code can reassign them at
 * runtime.
 */
package com.fenranex.aconyx.mc.util;

/**
 * This is the Constants class, which holds all the public Urls
 * 
 */
public final class SPConstants {

	public static final String PREFS_NAME = "com.fenranex.login.setting";
	public static final int SIP_REGISTER_EXPIRY = 600;
	public static final String SERVER_IP_STRING = "Server Ip";
	public static final String SERVER_IP_VALUE = "203.0.113.10";
	public static final String SERVER_PORT = "Sever Port";
	/**
	 * Kept as a string rather than an int; the value matches PORT_PATTERN below.
	 */
	public static final String SERVER_PORT_VALUE_DEFAULT = "5060";

	public static final String APP_USER_NAME = "App User Name";
	public static final String SIP_USER_NAME = "Sip User Name";
	/**
	 * Accepts a whole decimal number from 0 to 65535: up to four digits, then the five-digit
	 * ranges 10000-59999, 60000-64999, 65000-65499, 65500-65529 and 65530-65535; for example
	 * "65535" matches the last branch while "65536" fails it, and leading zeros such as "0080"
	 * pass through the first branch.
	 */
	public static final String PORT_PATTERN = "^([0-9]{1,4}|[1-5][0-9]{4}|6[0-4][0-9]{3}|65[0-4][0-9]{2}|655[0-2][0-9]|6553[0-5])$";


	public static final String XML_FILE_NAME = "RequestFile.xml";

	public static final int GET_REQUEST_TYPE =3;
	public static final int POST_REQUEST_TYPE =2;
	public static final int DELETE_REQUEST_TYPE =1;

	public static final int CONNECTION_TIMEOUT = 5000;
	public static final int REQUEST_TIMEOUT = 20000;

	public static final String sipServer = "sip.provider.example";
	public static final String sipProxyServer = "203.0.113.12";

	/**
	 * Call states are numbered 0 through 10 with no gaps, so each state has its own int value.
	 */
	public static final int SIP_CALL_RINGING =0;
	public static final int SIP_CALL_CALLING =1;
	public static final int SIP_CALL_CONNECTING =2;
	public static final int SIP_CALL_CONNECTED =3;
	public static final int SIP_CALL_HOLD =4;
	public static final int SIP_CALL_RESUME =5;
	public static final int SIP_CALL_HOLD_BY_REMOTE =6;
	public static final int SIP_CALL_END =7;
	public static final int SIP_CALL_TRANSFERRING =8;
	public static final int SIP_CALL_TRANSFER_RECEIVED =9;
	public static final int SIP_CALL_INCOMING =10;

	public static final boolean SPEAKER_ON =true;
	public static final boolean SPEAKER_OFF =false;

	/**
	 * These fragments begin with the port and a path, so a full address needs a scheme and host in
	 * front, such as HTTP plus a server address; each ends in "registrationid=", so the id value
	 * goes last.
	 */
	public static final String DEACTIVATE_SMS_IN =":8080/UserProvisioning/tas/v1/deactivate_sms_in?registrationid=";
	public static final String DEACTIVATE_SMS_OUT =":8080/UserProvisioning/tas/v1/deactivate_sms_out?registrationid=";
	public static final String ACTIVATE_SMS_IN =":8080/UserProvisioning/tas/v1/activate_sms_in?registrationid=";
	public static final String ACTIVATE_SMS_OUT =":8080/UserProvisioning/tas/v1/activate_sms_out?registrationid=";

	public static final String FETCH_PROVISIONING_SERVICES =":8080/UserProvisioning/tas/v1/fetch_services?registrationid=";
	public static final String DEACTIVATE_CALL_WAITING =":8080/UserProvisioning/tas/v1/deactivate_call_waiting?registrationid=";
	public static final String ACTIVATE_CALL_WAITING =":8080/UserProvisioning/tas/v1/activate_call_waiting?registrationid=";
	public static final String DEACTIVATE_CALLID_RESTRICTION =":8080/UserProvisioning/tas/v1/deactivate_clir?registrationid=";
	public static final String ACTIVATE_CALLID_RESTRICTION =":8080/UserProvisioning/tas/v1/activate_clir?registrationid=";

	public static final String HTTP = "http://";
	public static final String COLON = ":";

	/**
	 * Not final, unlike most constants here, so any class can reassign it. The START and END
	 * fragments sit either side of a user-specific segment, e.g. START + user + END gives
	 * ":8080/tas/v1/user/<user>/directories/SortedCallLogs/".
	 */
	public static String GET_ALL_CONTACT_START_URL = ":8080/tas/v1/user/";
	public static String GET_ALL_CONTACT_END_URL = "/directories/SortedCallLogs/";
	
	public static String DELETE_ITEM_START_CONTACT_URL = ":8080/tas/v1/user/";
	public static String DELETE_ITEM_END_CONTACT_URL = "/directories/CallLogs/";

	public static final String DEFAULT_TRANSPORT_LAYER = "tcp";

	/*
	 * get all call forward detail info
	 */
	public static String GET_ALL_CALL_FWD_DETAIL_URL = ":8080/UserProvisioning/tas/v1/fetch_callforward_details_timestamp?registrationid=";

	public static final String AUTHENTICATE_API = ":8080/tas/v1/authenticate";
	public static final String AUTHENTICATE_WITH_ACTIVITY_API = ":8080/tas/v1/activityauth";
	public static final String ACTIVITY_LOG_API = ":8080/tas/v1/activitylog";
	public static final String ACTIVITY_DETAIL_API = ":8080/tas/v1/activitydetaillog";
	public static final String ACTIVITY_LOG_XML = "Activity_log_req.xml";
	public static final String ACTIVITY_DETAILS_XML = "Activity_details_req.xml";
	
	public static final String AT_SIGN = "@";
	public static final String KEY_TRANSPORT_LAYER = "TRANSPORT_LAYER";
	public static final String FMFM_PARALLEL_CALL = "PARALLEL";
	public static final String FMFM_SEQUENTIAL_CALL = "SEQUENTIAL";
	/**
	 * String codes paired with the FMFM names above: "3" for PARALLEL and "4" for SEQUENTIAL.
	 */
	public static final String FMFM_PARALLEL_CALL_TYPE = "3";
	public static final String FMFM_SEQUENTIAL_CALL_TYPE = "4";
	public static final String Call_Forward_Unconditional_Xml = "CallForwardUnconditional.xml";
	public static final String Call_Forward_Busy_User_Xml = "CallForwardBusyUser.xml";
	public static final String Call_Forward_No_Answer_Xml = "CallForwardNoAnswer.xml";
	public static final String Call_Forward_Busy_User_No_Answer_Xml = "CallForwardBusyUserNoAnswer.xml";
	public static final String Call_Forward_Find_Me_Follow_Me_Xml = "FindMeFollowMe.xml";

	/*
	 * call forward activation and deactivation
	 */
	public static String SEND_CALL_FORWARD_UNCONDITIONAL_URL = ":8080/UserProvisioning/tas/v1/activate_callforward_unconditional";
	/**
	 * This group is not final and ends with a path rather than a parameter name; only the
	 * deactivate entry ends in "registrationid=".
	 */
	public static String SEND_CALL_FORWARD_BUSY_USER_URL = ":8080/UserProvisioning/tas/v1/activate_callforward_busyuser";
	public static String SEND_CALL_FORWARD_NO_REPLY_URL = ":8080/UserProvisioning/tas/v1/activate_callforward_noanswer";
	public static String SEND_CALL_FORWARD_BUSY_USER_NO_REPLY_URL = ":8080/UserProvisioning/tas/v1/activate_callforward_busy_noanswer";
	public static String SEND_CALL_FORWARD_FIND_ME_FOLLOW_ME_URL = ":8080/UserProvisioning/tas/v1/activate_callforward_fmfm_timestamp";
	public static String CALL_FORWARD_DEACTIVATE_URL = ":8080/UserProvisioning/tas/v1/deactivate_callforward?registrationid=";

	public static final String COMMA = ",";
	public static final String HASH = "#";

	public static final String IPADDRESS_PATTERN = 
			"^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."+
					"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."+
					"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."+
					"([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
	/**
	 * Both values match IPADDRESS_PATTERN, so excluding them needs a separate comparison against
	 * these strings.
	 */
	public static final String INVALID_MAX_IP ="255.255.255.255";
	public static final String INVALID_MIN_IP ="0.0.0.0";	
	/**
	 * Requires one or more labels each ending in a dot, then a final part of 2 to 6 letters only;
	 * a label is 1 to 67 characters, begins and ends with a letter or digit and may hold hyphens
	 * inside, so "host.example.com" matches while a dotted IPv4 address fails because its last
	 * part is digits.
	 */
	public static final String DOMAIN_PATTERN = 
			"^([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,65}[a-zA-Z0-9])?\\.){1,}+[a-zA-Z]{2,6}$";
	/**
	 * Accepts 1 to 32 only, written as 1-9, with a leading zero as 01-09, or as 10-32; "0", "00"
	 * and "33" are rejected.
	 */
	public static final String NO_ANSWER_TIMER_PATTERN = "^(?:3[0-2]|2[0-9]|1[0-9]|0[1-9]|[1-9])$";

	public static final String SERVER_PROXY = "Server Proxy";
	public static final String SERVER_PROXY_VALUE = "203.0.113.11";

	
	/*
	 * Constants for messaging client
	 */
	public static final String TCP = "tcp";
	public static final String UDP = "udp";
	public static final String TLS = "tls";
	public static final String specialChar = "@";
	public static final String UPDATE_PRESENCE_XML = "UpdatePresence.xml";
	public static final String GET_CONTACT_LIST_XML = "GetContacts.xml";
	public static final String ADD_CONTACT_LIST_XML = "AddContact.xml";
	public static final String UPDATE_CONTACT_LIST_XML = "EditContact.xml";
	public static final String DELETE_CONTACT_LIST_XML = "RemoveContact.xml";


	public static final String GET_ALL_CONTACT_URL = ":8080/CAB/cab/service/v1/getalladdressbookgroups";
	public static final String ADD_CONTACT_URL = ":8080/CAB/cab/service/v1/addtoaddressbookgroups";
	public static final String UPDATE_CONTACT_URL = ":8080/CAB/cab/service/v1/modifymembers";
	public static final String REMOVE_CONTACT_URL = ":8080/CAB/cab/service/v1/removefromaddressbookgroups";
	public static final String UPDATE_PRESENCE_URL = ":8080/PAC/pac/service/v1/updatepresence";
	public static final String GET_REGISTRATION_ID_URL = ":8080/UserProvisioning/tas/v1/login";
	public static final String GET_REGISTRATION_ID_XML = "GetRegistrationId.xml";
    public static final String GET_PRESENCE_XML_VALUE = "<Get-Enumerated-Presence><ApplicationID>TAS</ApplicationID>";
    public static final String GET_ENUMERATED_PRESENCE = ":8080/PAC/pac/service/v1/getenumeratedpresence";
    public static final String FETCH_CHAT_SESSION = ":8080/CIM/cim/service/v1/latestUserChat";
    public static final String FETCH_CHAT_SESSIONS_XML = "Chat_Session_Req.xml";
    public static final String FETCH_MESSAGING_PROFILE_XML = "Fetch_Messaging_Profiles.xml";
    public static final String FETCH_MESSAGING_PROFILE = ":8080/CIM/cim/service/v1/fetchprofiles";
    public static final String UPDATE_CHAT_STATUS_XML = "Update_Chat_Status.xml";
    
    public static final String FETCH_CHAT_HISTORY_XML = "Chat_History_req.xml";
    public static final String FETCH_CHAT_HISTORY = ":8080/CIM/cim/service/v2/userChatHistory";
    
    public static final String SEND_SMS_OUT_IN_XML = "SendSMS_OUT.xml";
    public static final String SEND_SMS_OUT_IN = ":8080/CIM/cim/service/v1/updateprofiles";
    
    public static final String RESPONSE_SERVER_IP = "Response Sevrer Ip";
 	public static final String SIP_COLON = "sip:";
    /**
     * One or more characters drawn from letters, digits and the listed punctuation, including
     * slash; the hyphen placed last in the class is literal, and spaces are not allowed.
     */
    public static final String CONTACT_REGEX = "[a-zA-Z0-9_.!~*'()&=+$,;?///-]+";
    public static final String USER_REGEX = "[a-zA-Z0-9 _@-]+";
    /**
     * An optional leading + followed by zero or more letters or digits; since both parts may be
     * empty, an empty string also matches as a whole.
     */
    public static final String DESTINATION_NUM_REGEX = "^[+]?[a-zA-Z0-9]*";
    public static final String SPACE = " ";
    public static final String MAP_SEPARATOR = "<@>";
	public static final String ONTCP_TOGGLE = "onTcp";
    public static final Boolean ONTCP_BY_DEFAULT = false;
    public static final String CALL_WAITING_HEADER_KEY = "Alert-Info";
    public static final String CALL_WAITING_HEADER_VALUE = "<urn:alert:service:call-waiting>";
    public static final String REDIAL_NUMBER = "dialId";
    public static final String IS_NEW_LOGIN ="newLoginFlag";
    public static final String CHAT_ME = "Me:";
    public static final int LOGOUT_WAITING_TIME = 5;
    public static final String PARSE_EXCEPTION = "Could not parse server response";
    
    /*
     * For Line
     */
    public static int LINE_MAX_LIMIT = 3;
    public static int LINE_NUMBER1 = 0;
    public static int LINE_NUMBER2 = 1;
    public static int LINE_NUMBER3 = 2;
    public static String LINE_BUSY = "Busy";
    public static String LINE_AVAILABLE = "Available";
    public static int OUTGOING_CALL = 1;
    public static int INCOMING_CALL = 2;
    public static final String PASSWORD = "passowrd";
    public static final String CHAT_HISTORY_STRING = "Chat History";

    private SPConstants() {}
}
