package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.ParcelableMap;
import com.fenranex.aconyx.mc.view.fragments.ConversationFragment;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;
import com.fenranex.aconyx.mc.view.menu.OnAttachmentSelectListener;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.groupPolicy.response.Group;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.pinsecurity.PINSecurityAdapter;

import java.util.HashMap;

/**
 * This Activity is used as a container screen of {@link ConversationFragment}
 * 
 */
public class MCConversationScreen extends BaseActivity implements
		OnAttachmentSelectListener {

	/**
	 * Tag used for every debug log line written by this screen.
	 */
	private static final String TAG = "MCConversationScreen";
	private ConversationFragment conversationFragment;
	private Bundle oldBundle;
	private Bundle bundle;
	private HashMap<String, Contact> mRecipientMap;
	private boolean mHideMessageOptions;
	private boolean mIsMsgWhileOngoingCall;
	private AlertDialog alertDialog;
	/**
	 * Set in onCreate and cleared in onDestroy, so this is null whenever no instance of the screen
	 * is alive.
	 */
	private static MCConversationScreen mcConversationScreen;

	/**
	 * This API is used to start this activity when user wants to send pager to
	 * User ID from Ongoing Call Screen
	 * 
	 * @param context
	 *            Activity Context
	 * @param recipientId
	 *            Recipient Id
	 * @param contactFname
	 *            Contact First Name
	 */
	public static void actionComposeNewMessageWhileOngoingCall(Context context, String recipientId, String contactFname, int userStatus) {
		final Intent messageIntent = new Intent(context, MCConversationScreen.class);
		// SINGLE_TOP with REORDER_TO_FRONT brings an existing instance forward instead of creating
		// a new one. The new extras then arrive through onNewIntent, which extracts them again.
		messageIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		messageIntent.putExtra("recipient_id", recipientId);
		messageIntent.putExtra("contact_fname", contactFname);
		messageIntent.putExtra("user_away_status", userStatus);
		messageIntent.putExtra("new_message", true);
		// Read back into mIsMsgWhileOngoingCall. It stops the home button from opening the pager
		// list over the call screen.
		messageIntent.putExtra("message_while_ongoing_call", true);
		// The thread-type flags are static and would otherwise still hold values from the last
		// conversation. extractDataFromBundle recomputes IS_GROUP_THREAD from the recipient count
		// anyway.
		MCUtil.IS_GROUP_THREAD = false;
		MCUtil.IS_BROADCAST_THREAD = false;
		context.startActivity(messageIntent);
	}

	/**
	 * This API is used to start this activity when user wants to send a tagged
	 * pager to User ID
	 * 
	 * @param context
	 *            Activity Context
	 * @param tagName
	 *            Tag Name
	 * @param recipientId
	 *            Recipient Id
	 * @param contactTitle
	 *            Contact Title
	 * @param contactFname
	 *            Contact First Name
	 * @param contactLname
	 *            Contact Last Name
	 * @param importantMsgFlag
	 *            High Importance of Pager
	 * @param userAwayStatus
	 *            Away Status
	 */
	public static void actionComposeNewTagMessage(Context context, final String tagName, final String recipientId, final String contactTitle, final String contactFname, final String contactLname, boolean importantMsgFlag,
			int userAwayStatus) {
		final Intent messageIntent = new Intent(context, MCConversationScreen.class);
		messageIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		messageIntent.putExtra("tag_name", tagName);
		messageIntent.putExtra("recipient_id", recipientId);
		messageIntent.putExtra("contact_title", contactTitle);
		messageIntent.putExtra("contact_fname", contactFname);
		messageIntent.putExtra("contact_lname", contactLname);
		messageIntent.putExtra("user_away_status", userAwayStatus);
		messageIntent.putExtra("importance", importantMsgFlag);
		messageIntent.putExtra("new_message", true);
		MCUtil.IS_GROUP_THREAD = false;
		MCUtil.IS_BROADCAST_THREAD = false;
		context.startActivity(messageIntent);
	}

	/**
	 * This API is used to start this activity when user wants to send pager to
	 * User ID
	 * 
	 * @param context
	 *            Activity Context
	 * @param recipientId
	 *            Recipient Id
	 * @param contactTitle
	 *            Contact Title
	 * @param contactFname
	 *            Contact First Name
	 * @param contactLname
	 *            Contact Last Name
	 * @param importantMsgFlag
	 *            High Importance of Pager
	 * @param userAwayStatus
	 *            Away Status
	 */
	public static void actionComposeNewMessage(Context context, final String recipientId, final String contactTitle, final String contactFname, final String contactLname, boolean importantMsgFlag,
			int userAwayStatus) {
		final Intent messageIntent = new Intent(context, MCConversationScreen.class);
		messageIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		messageIntent.putExtra("recipient_id", recipientId);
		messageIntent.putExtra("contact_title", contactTitle);
		messageIntent.putExtra("contact_fname", contactFname);
		messageIntent.putExtra("contact_lname", contactLname);
		messageIntent.putExtra("user_away_status", userAwayStatus);
		messageIntent.putExtra("importance", importantMsgFlag);
		messageIntent.putExtra("new_message", true);
		MCUtil.IS_GROUP_THREAD = false;
		MCUtil.IS_BROADCAST_THREAD = false;
		context.startActivity(messageIntent);
	}

	/**
	 * This API is used to start this activity when user wants compose new group
	 * message to selected Contacts
	 * 
	 * @param context
	 *            Activity Context
	 * @param recipientMap
	 *            Recipient Map
	 * @param importantMsgFlag
	 *            High Importance of Pager
	 * @param userAwayStatus
	 *            Away Status
	 * @param tagName
	 *            Tag Name
	 * 
	 */
	public static void actionComposeMessage(Context context, final ParcelableMap<Contact> recipientMap, boolean importantMsgFlag, int userAwayStatus,
			String tagName) {
		final Intent messageIntent = new Intent(context, MCConversationScreen.class);
		messageIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// The thread-type flags are not touched here. extractDataFromBundle sets IS_GROUP_THREAD
		// from the map size when the screen receives this intent.
		messageIntent.putExtra("recipient_map", recipientMap);
		messageIntent.putExtra("user_away_status", userAwayStatus);
		messageIntent.putExtra("importance", importantMsgFlag);
		messageIntent.putExtra("new_message", true);
		// The tag is only put when present, so the screen reads it as null otherwise.
		if (tagName != null) {
			messageIntent.putExtra("tag_name", tagName);
		}
		context.startActivity(messageIntent);
	}

	/**
	 * This API is used to start this activity when user wants compose new
	 * broadcast message to selected Contacts
	 * 
	 * @param context
	 *            Activity Context
	 * @param recipientMap
	 *            Recipient Map
	 * @param importantMsgFlag
	 *            High Importance of Pager
	 * @param userAwayStatus
	 *            Away Status
	 */
	public static void actionComposeBroadcastMessage(Context context, final ParcelableMap<Contact> recipientMap, boolean importantMsgFlag, int userAwayStatus) {
		final Intent messageIntent = new Intent(context, MCConversationScreen.class);
		messageIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		messageIntent.putExtra("recipient_map", recipientMap);
		messageIntent.putExtra("user_away_status", userAwayStatus);
		messageIntent.putExtra("importance", importantMsgFlag);
		messageIntent.putExtra("new_message", true);
		// The broadcast flag is set both statically and as an extra. The extra is what
		// extractDataFromBundle uses when no broadcast thread id is given.
		messageIntent.putExtra("broadcast_message", true);
		MCUtil.IS_BROADCAST_THREAD = true;
		context.startActivity(messageIntent);
	}

	/**
	 * This API is used to start this activity when user selects special types
	 * of group type
	 * 
	 * @param context
	 *            Activity Context
	 * @param recipientMap
	 *            Recipient Map
	 * @param group
	 *            {@link Group}
	 * @param importantMsgFlag
	 *            High Importance of Pager
	 * @param userAwayStatus
	 *            Away Status
	 */

	public static void actionComposePolicyGroup(Context context, final ParcelableMap<Contact> recipientMap, final Group group, boolean importantMsgFlag, int userAwayStatus) {
		final Intent messageIntent = new Intent(context, MCConversationScreen.class);
		messageIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		messageIntent.putExtra("recipient_map", recipientMap);
		messageIntent.putExtra("user_away_status", userAwayStatus);
		messageIntent.putExtra("importance", importantMsgFlag);
		messageIntent.putExtra("new_message", true);
		// A non-null policy group forces IS_GROUP_THREAD to true during extraction, even for a
		// single recipient.
		messageIntent.putExtra("group_policy_message", group);
		context.startActivity(messageIntent);
	}

	/**
	 * This API is used to start this activity when user wants to start
	 * conversation with contact /Group /Broadcast
	 * 
	 * @param context
	 *            Activity Context
	 * @param recipientMap
	 *            Recipient Map
	 * @param threadId
	 *            Thread ID
	 */
	public static void actionViewConversations(Context context, final ParcelableMap<Contact> recipientMap, final String threadId, int unseenCount) {
		final Intent convIntent = new Intent(context, MCConversationScreen.class);

		convIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		convIntent.putExtra("recipient_map", recipientMap);
		convIntent.putExtra("thread_id", threadId);
		// Forwarded to the fragment under the same key; it defaults to 0 when absent.
		convIntent.putExtra("KEY_UNSEEN_COUNT", unseenCount);
		context.startActivity(convIntent);
	}

	/**
	 * This API is used to build the intent that opens the conversation from a
	 * notification
	 * 
	 * @param context
	 *            Activity Contect
	 * @param recipientMap
	 *            Recipient Map
	 * @param threadId
	 *            Thread Id
	 */
	public static Intent actionSetNotificationViewConversations(Context context, final ParcelableMap<Contact> recipientMap, final String threadId,
			int unSeenCount) {
		// The intent is only built and returned here, not started, so the caller decides how it is
		// launched.
		final Intent convIntent = new Intent(context, MCConversationScreen.class);

		Bundle bd = new Bundle();
		convIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		bd.putParcelable("recipient_map", recipientMap);
		bd.putString("thread_id", threadId);
		bd.putInt("KEY_UNSEEN_COUNT", unSeenCount);
		// onCreate reads this flag and passes it to the lock screen when the app is locked.
		bd.putBoolean("IS_FROM_NOTIFICATION", true);
		convIntent.putExtras(bd);
		return convIntent;
	}

	/**
	 * This API is used to start this activity when user wants to send pager
	 * with EChart attachment to User ID
	 * 
	 * @param context
	 *            Activity Context
	 * @param recipientId
	 *            Recipient Id
	 * @param contactTitle
	 *            Contact Title
	 * @param contactFname
	 *            Contact First Name
	 * @param contactLname
	 *            Contact Last Name
	 * @param importantMsgFlag
	 *            High Importance of Pager
	 * @param userAwayStatus
	 *            Away Status
	 * @param attachment
	 *            EChart Attachment
	 */
	public static void actionComposeWithEChartAttachment(Context context, final String recipientId,
			final String contactTitle, final String contactFname, final String contactLname, boolean importantMsgFlag, int userAwayStatus,
			EChartReportAttachment attachment) {
		final Intent convIntent = new Intent(context, MCConversationScreen.class);
		convIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		convIntent.putExtra("recipient_id", recipientId);
		convIntent.putExtra("contact_title", contactTitle);
		convIntent.putExtra("contact_fname", contactFname);
		convIntent.putExtra("contact_lname", contactLname);
		convIntent.putExtra("user_away_status", userAwayStatus);
		convIntent.putExtra("importance", importantMsgFlag);
		convIntent.putExtra("new_message", true);
		// The attachment must be non-null; its getters are called without a check.
		convIntent.putExtra("patient_id", attachment.getPatientId());
		convIntent.putExtra("patient_mrn", attachment.getPatientMRN());
		convIntent.putExtra("patient_name", attachment.getPatientName());
		convIntent.putExtra("report_id", attachment.getReportId());
		convIntent.putExtra("report_name", attachment.getReportName());
		convIntent.putExtra("lab_result_id", attachment.getLabResultId());
		convIntent.putExtra("imaging_report_type", attachment.getReportOrderType());
		convIntent.putExtra("imaging_report_no", attachment.getReportOrderNumber());
		convIntent.putExtra("device_flag", attachment.getmVisiDevice());

		context.startActivity(convIntent);
	}

	/**
	 * This API is used to start this activity when user wants compose new group
	 * message to selected Contacts
	 * 
	 * @param context
	 *            Activity Context
	 * @param recipientMap
	 *            Recipient Map
	 * @param importantMsgFlag
	 *            High Importance of Pager
	 * @param userAwayStatus
	 *            Away Status
	 * @param attachment
	 *            EChart Attachment
	 * 
	 */
	public static void actionComposeWithEChartAttachment(Context context, final ParcelableMap<Contact> recipientMap, boolean importantMsgFlag, int userAwayStatus,
			EChartReportAttachment attachment) {
		final Intent convIntent = new Intent(context, MCConversationScreen.class);
		convIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		convIntent.putExtra("recipient_map", recipientMap);
		convIntent.putExtra("user_away_status", userAwayStatus);
		convIntent.putExtra("importance", importantMsgFlag);
		convIntent.putExtra("new_message", true);
		convIntent.putExtra("patient_id", attachment.getPatientId());
		convIntent.putExtra("patient_mrn", attachment.getPatientMRN());
		convIntent.putExtra("patient_name", attachment.getPatientName());
		convIntent.putExtra("report_id", attachment.getReportId());
		convIntent.putExtra("report_name", attachment.getReportName());
		convIntent.putExtra("lab_result_id", attachment.getLabResultId());
		convIntent.putExtra("imaging_report_type", attachment.getReportOrderType());
		convIntent.putExtra("imaging_report_no", attachment.getReportOrderNumber());
		convIntent.putExtra("device_flag", attachment.getmVisiDevice());
		context.startActivity(convIntent);
	}

	/**
	 * This API is used to forward selected pager to selected User ID
	 * 
	 * @param context
	 *            Activity Context
	 * @param recipientMap
	 *            Recipient MAP
	 * @param pagerId
	 *            Pager ID
	 * @param importantMsgFlag
	 *            High Importance of Pager
	 * @param userAwayStatus
	 *            Away Status
	 */
	public static void actionForwardMessage(Context context,
			final ParcelableMap<Contact> recipientMap, String pagerId,
			boolean importantMsgFlag, int userAwayStatus) {
		final Intent messageIntent = new Intent(context,
				MCConversationScreen.class);
		messageIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		messageIntent.putExtra("recipient_map", recipientMap);
		messageIntent.putExtra("pager_id", pagerId);
		messageIntent.putExtra("user_away_status", userAwayStatus);
		messageIntent.putExtra("importance", importantMsgFlag);
		messageIntent.putExtra("new_message", true);
		context.startActivity(messageIntent);
	}

	/**
	 * This API is used to get this Activity context
	 * 
	 * @return mcConversationScreen
	 */
	public static MCConversationScreen getMcConversationScreen() {
		// Returns null when the screen is not currently alive.
		return mcConversationScreen;
	}

	@Override
	public void onBackPressed() {
		// With an unsent message, back asks for confirmation instead of leaving.
		if (ConversationFragment.isPendingMessage) {
			showPendingMessageAlert();
		} else {
			// When nothing lies beneath this screen in the task, for example after opening it from
			// a notification, the home screen is shown so back does not drop the user out of the
			// app.
			if (isTaskRoot()) {
				MCUtil.showHomeScreen(this, "MCConversationScreen");
				finish();
			} else{
				super.onBackPressed();
			}

		}

	}

	/**
	 * This method is used to display the pending message alert
	 */
	private void showPendingMessageAlert() {
		String appName = null;
		// The dialog is built once and reused on later back presses.
		if( alertDialog == null){
			// The title stays null when the app mode is neither 0 nor mixed.
			if (MobileCare.getAppMode() == MobileCare.APP_MODE_MC) {
				appName = getString(R.string.mc_app_name);
			} else if (MobileCare.isMCUnifyMixed()) {
				appName = getString(R.string.unify_app_name);
			}

			alertDialog = new AlertDialog.Builder(
					MCConversationScreen.this)
					.setTitle(appName)
					.setMessage(getString(R.string.pendingMessage))
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();

								}
							}).setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									alertDialog.dismiss();
								}
							}).create();
		}
		// Guards against showing the same dialog twice when back is pressed again while it is up.
		if(!alertDialog.isShowing()) {
			alertDialog.show();
		}


	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static reference so getMcConversationScreen never hands out a destroyed
		// activity.
		mcConversationScreen = null;
		if (ConversationFragment.isPendingMessage) {
			showPendingMessageAlert();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mcConversationScreen = this;
		boolean isFromNotification = false;
		if (getIntent().hasExtra("IS_FROM_NOTIFICATION")) {
			isFromNotification = getIntent().getBooleanExtra("IS_FROM_NOTIFICATION", false);
		}
		// The lock checks run before any layout is set.
		boolean isAutoLogin = MCController.getInstance().getAutoLoginStatus();
		if (MobileCare.getAppMode() == MobileCare.APP_MODE_MC) {
			if (MCController.getInstance().isAppLocked() || isAutoLogin) {
				// When auto-login is on but no longer enabled, the screen closes and
				// authentication opens. The early return skips building the conversation.
				if (!MCController.getInstance().isAutoLoginEnable() && isAutoLogin) {
					finish();
					MCAuthenticate.actionMCAuthenticate(this, getClass().getName());
					return;
				} else 	if (MCController.getInstance().isApplockEnabled()) {
					// On this path the lock screen is opened on top, and this screen still goes on
					// to set up its conversation beneath it.
					PINSecurityAdapter.getInstance(MobileCare.app).setAppLockStatus(true);
					Toast.makeText(MobileCare.app, R.string.msg_app_locked, Toast.LENGTH_LONG).show();
					MCLockApp.actionMCLockApp(this, isAutoLogin, isFromNotification);
				}
			}
		}
		setContentView(R.layout.layout_conversation_screen);
		// If extraction returns null the activity is already finishing. The null bundle then
		// matches the initial null oldBundle, so no fragment is created.
		bundle = extractDataFromBundle(getIntent());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start. The identity check in changeFragmentData keeps a return from the
		// background from rebuilding the conversation.
		changeFragmentData();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Every extraction builds a new Bundle, so a fresh intent always fails the identity check
		// and replaces the fragment.
		bundle = extractDataFromBundle(intent);
		changeFragmentData();
		
	}
	
	private void changeFragmentData(){
		// This is a reference comparison, not a content comparison. The fragment is rebuilt only
		// when a new bundle was extracted since the last commit.
		if (bundle != oldBundle) {
			oldBundle = bundle;
			final FragmentManager fragmentManager = this
					.getSupportFragmentManager();
			final FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			// A new fragment replaces the old one, and the field is updated so attachment
			// callbacks reach the current conversation.
			conversationFragment = new ConversationFragment();
			conversationFragment.setArguments(bundle);
			fragmentTransaction.replace(R.id.frag_message, conversationFragment);
			fragmentTransaction.commit();
		}
	}

	/**
	 * Turns the launch extras into the fragment arguments and sets the static thread-type flags as
	 * a side effect. It returns null, after finishing and opening the pager list, when neither a
	 * recipient map nor a recipient id is given.
	 */
	public Bundle extractDataFromBundle(Intent mIntent) {
		final Bundle bundle = new Bundle();
		String recipientId = null;
		String contactTitle = null;
		String contactFname = null;
		String contactLname = null;
		String threadId = null;
		String pagerId = null;
		String patientId = null;
		String patientMRN = null;
		String patientName = null;
		String reportId = null;
		String reportName = null;
		String labResultId = null;
		String reportType = null;
		String reportNumber = null;
		String tagName = null;
		String mVisiDevice = null;

		Group group = null;
		boolean broadcastMessage = false;
		boolean newMessage = false;
		boolean importantMsgFlag = false;
		// -1 stands for "no away status passed".
		int userAwayStatus = -1;

		// mRecipientMap is a field, so without either recipient extra it keeps the recipients of
		// the previous intent.
		if (mIntent.hasExtra("recipient_map")) {
			ParcelableMap<Contact> recipientMapParcelable = mIntent.getParcelableExtra("recipient_map");
			mRecipientMap = recipientMapParcelable.getMap();
		}
		if (mIntent.hasExtra("recipient_id")) {
			recipientId = mIntent.getStringExtra("recipient_id");

		}
		if (mIntent.hasExtra("contact_title")) {
			contactTitle = mIntent.getStringExtra("contact_title");
		}
		if (mIntent.hasExtra("contact_fname")) {
			contactFname = mIntent.getStringExtra("contact_fname");
		}
		if (mIntent.hasExtra("contact_lname")) {
			contactLname = mIntent.getStringExtra("contact_lname");
		}
		if (mIntent.hasExtra("broadcast_message")) {
			broadcastMessage = mIntent.getBooleanExtra("broadcast_message", false);
		}
		if (mIntent.hasExtra("new_message")) {
			newMessage = mIntent.getBooleanExtra("new_message", false);
		}
		if (mIntent.hasExtra("thread_id")) {
			threadId = mIntent.getStringExtra("thread_id");
		}
		if (mIntent.hasExtra("draft_flag")) {
			mIntent.getBooleanExtra("draft_flag", false);
		}
		if (mIntent.hasExtra("importance")) {
			importantMsgFlag = mIntent.getBooleanExtra("importance", false);
		}
		// The value is only overwritten when the extra is present. Once true, it stays true for
		// later intents delivered to the same instance.
		if(mIntent.hasExtra("message_while_ongoing_call")){
			mIsMsgWhileOngoingCall = mIntent.getBooleanExtra("message_while_ongoing_call", false);
		}
		if (mIntent.hasExtra("user_away_status")) {
			userAwayStatus = mIntent.getIntExtra("user_away_status", -1);
		}
		if (mIntent.hasExtra("group_policy_message")) {
			group = mIntent.getParcelableExtra("group_policy_message");
		}
		if (mIntent.hasExtra("patient_id")) {
			patientId = mIntent.getStringExtra("patient_id");
		}
		if (mIntent.hasExtra("patient_mrn")) {
			patientMRN = mIntent.getStringExtra("patient_mrn");
		}
		// The attachment text fields fall back to an empty string when absent, while patient_id
		// and patient_mrn stay null.
		if (mIntent.hasExtra("patient_name")) {
			patientName = mIntent.getStringExtra("patient_name");
		} else {
			patientName = "";
		}
		if (mIntent.hasExtra("report_id")) {
			reportId = mIntent.getStringExtra("report_id");
		} else {
			reportId = "";
		}
		if (mIntent.hasExtra("report_name")) {
			reportName = mIntent.getStringExtra("report_name");
		} else {
			reportName = "";
		}
		if (mIntent.hasExtra("lab_result_id")) {
			labResultId = mIntent.getStringExtra("lab_result_id");
		} else {
			labResultId = "";
		}
		if (mIntent.hasExtra("imaging_report_type")) {
			reportType = mIntent.getStringExtra("imaging_report_type");
		} else {
			reportType = "";
		}
		if (mIntent.hasExtra("imaging_report_no")) {
			reportNumber = mIntent.getStringExtra("imaging_report_no");
		} else {
			reportNumber = "";
		}
		if (mIntent.hasExtra("device_flag")) {
			mVisiDevice = mIntent.getStringExtra("device_flag");
		} else {
			mVisiDevice = "";
		}

		if (mIntent.hasExtra("tag_name")) {
			tagName = mIntent.getStringExtra("tag_name");
		}

		// A single recipient id replaces any map read above with a one-entry map keyed by that id.
		if (recipientId != null) {
			mRecipientMap = new HashMap<String, Contact>();
			mRecipientMap.put(
					recipientId,
					new Contact(recipientId, contactTitle, contactFname,
							contactLname));
		}
		LogAdapter.debug(TAG, "recipient id=" + recipientId);
		LogAdapter.debug(TAG, "recipient map=" + mRecipientMap);
		if (mRecipientMap == null && recipientId == null) {
			LogAdapter.debug(TAG, "recipient id and recipient map null");
			finish();
			MCPagerListScreen.actionMCMessage(this, "");
			return null;
		} else {
			// Any count other than 1, including an empty map, marks a group thread. For example, 3
			// contacts give true and a single recipient id gives false.
			if (mRecipientMap.size() != 1) {
				MCUtil.IS_GROUP_THREAD = true;
			} else {
				MCUtil.IS_GROUP_THREAD = false;
			}
			// A thread id containing "_broadcast_" is a broadcast thread.
			if (threadId != null && threadId.contains("_broadcast_")) {
				// Message options stay visible only when the thread id begins with the current
				// user's id and that user has broadcasting enabled.
				MCUtil.IS_BROADCAST_THREAD = true;
				// block broadcast tray for non-broadcasting user
				mHideMessageOptions = !threadId.startsWith(MobileCare.getAppUser().getUserId()) || !MobileCare.getAppUser().isBroadcastEnabled();
			} else {
				// Without a broadcast thread id, the launch extra decides the flag. It defaults to
				// false, so a stale static value is cleared.
				MCUtil.IS_BROADCAST_THREAD = broadcastMessage;
			}
		}

		bundle.putParcelable("recipient_map", new ParcelableMap<Contact>(
				mRecipientMap));

		if (mIntent.hasExtra("pager_id")) {
			pagerId = mIntent.getStringExtra("pager_id");
		}
		// Checked after the size test so a policy group overrides it.
		if (group != null) {
			MCUtil.IS_GROUP_THREAD = true;
		}
		bundle.putString("recipient_id", recipientId);
		bundle.putString("contact_title", contactTitle);
		bundle.putString("contact_fname", contactFname);
		bundle.putString("contact_lname", contactLname);
		bundle.putBoolean("broadcast_message", broadcastMessage);
		bundle.putBoolean("new_message", newMessage);
		bundle.putString("thread_id", threadId);
		// The fragment always receives false here, whatever the intent carried.
		bundle.putBoolean("draft_flag", false);
		bundle.putBoolean("importance", importantMsgFlag);
		bundle.putBoolean("message_while_ongoing_call", mIsMsgWhileOngoingCall);
		bundle.putInt("user_away_status", userAwayStatus);
		bundle.putString("patient_id", patientId);
		bundle.putString("patient_mrn", patientMRN);
		bundle.putString("patient_name", patientName);
		bundle.putString("report_id", reportId);
		bundle.putString("report_name", reportName);
		bundle.putString("lab_result_id", labResultId);
		bundle.putString("imaging_report_type", reportType);
		bundle.putString("imaging_report_no", reportNumber);
		bundle.putString("device_flag", mVisiDevice);
		bundle.putString("tag_name", tagName);
		bundle.putString("pager_id", pagerId);

		bundle.putInt("KEY_UNSEEN_COUNT", mIntent.getIntExtra("KEY_UNSEEN_COUNT", 0));

		bundle.putParcelable("group_policy_message", group);
		return bundle;
	}

	@Override
	public void onAttachmentSelected(int attachType) {
		// Null until the first fragment commit, so selections made before that are dropped.
		if (conversationFragment != null) {
			conversationFragment.onAttachmentSelected(attachType);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu selection vibrates, including ones passed on to the superclass.
		MCUtil.performClickVibrate();
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				// A screen opened from an ongoing call just closes, leaving the call screen
				// beneath instead of opening the pager list.
				if (!mIsMsgWhileOngoingCall) {
					MCPagerListScreen.actionMCMessage(this, getClass().getName());
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
