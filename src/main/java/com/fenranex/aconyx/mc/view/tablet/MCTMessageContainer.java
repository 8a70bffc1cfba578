/*
 * Runs a two-pane tablet messaging screen: a message list in the frag_message_list container and a
 * detail pane in frag_message that holds a conversation, a compose or group screen, a search list,
 * or patient record and contact screens stacked above them. The static launchers put extras into
 * an Intent, and onCreate turns those extras into the arguments of the first list and conversation
 * fragments. After that, the fragments call back through the listener interfaces, and each
 * callback either replaces a pane or adds a screen on top with addToBackStack. Navigation goes
 * through a Yes/No dialog while ConversationFragment.isPendingMessage is set or the compose box
 * holds a draft, and screenMode decides where a patient report attachment goes. A fixed left menu
 * and a sliding home menu both lead into the same selectMenu routing.
 */
package com.fenranex.aconyx.mc.view.tablet;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCClipboardController;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MCViewListener;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.ParcelableMap;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mc.view.MCAlertListScreen;
import com.fenranex.aconyx.mc.view.MCAllContact;
import com.fenranex.aconyx.mc.view.MCAnyDocContact;
import com.fenranex.aconyx.mc.view.MCAuthenticate;
import com.fenranex.aconyx.mc.view.MCCallDialScreen;
import com.fenranex.aconyx.mc.view.MCChatHomeScreen;
import com.fenranex.aconyx.mc.view.MCHomeScreen;
import com.fenranex.aconyx.mc.view.MCLockApp;
import com.fenranex.aconyx.mc.view.MCMyMeetingsScreen;
import com.fenranex.aconyx.mc.view.MCOnCall;
import com.fenranex.aconyx.mc.view.MCPagerListScreen;
import com.fenranex.aconyx.mc.view.MCPatientListScreen;
import com.fenranex.aconyx.mc.view.MCPersonalReach;
import com.fenranex.aconyx.mc.view.MCSettings;
import com.fenranex.aconyx.mc.view.MCStaffAssignment;
import com.fenranex.aconyx.mc.view.MCVideoVisit;
import com.fenranex.aconyx.mc.view.MCVideoVisitDr;
import com.fenranex.aconyx.mc.view.PolicyGroup.PolicyGroupListFragment;
import com.fenranex.aconyx.mc.view.feature_monitor.MonitorGraphFragment;
import com.fenranex.aconyx.mc.view.feature_monitor.MonitorTableFragment;
import com.fenranex.aconyx.mc.view.feature_monitor.PatientMonitorDetailsFragment;
import com.fenranex.aconyx.mc.view.fragments.BroadcastUserDetailsFragment;
import com.fenranex.aconyx.mc.view.fragments.ContactDetailsFragment;
import com.fenranex.aconyx.mc.view.fragments.ContactListFragment;
import com.fenranex.aconyx.mc.view.fragments.ConversationFragment;
import com.fenranex.aconyx.mc.view.fragments.ConversationSearchListFragment;
import com.fenranex.aconyx.mc.view.fragments.MessageComposeFragment;
import com.fenranex.aconyx.mc.view.fragments.MessageListFragment;
import com.fenranex.aconyx.mc.view.fragments.MessageRecipientsFragment;
import com.fenranex.aconyx.mc.view.fragments.MessageReportFragment;
import com.fenranex.aconyx.mc.view.fragments.MessageThreadSearchListFragment;
import com.fenranex.aconyx.mc.view.fragments.MicroBiologyFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientClinicalNotesFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientDetailFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientHomeFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientImagingDetailFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientImagingGroupFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientImagingReportFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientLabHistoryFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientLabResultDetailFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientLabResultFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientListFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientMedicationFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientVitalSignFragment;
import com.fenranex.aconyx.mc.view.fragments.TagConversationFragment;
import com.fenranex.aconyx.mc.view.fragments.VitalSignGraphFragment;
import com.fenranex.aconyx.mc.view.fragments.VitalSignTableFragment;
import com.fenranex.aconyx.mc.view.helper.MessageListeners;
import com.fenranex.aconyx.mc.view.helper.PatientListeners;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuAppCompatActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.MCLeftMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.OnHomeMenuItemClickListener;
import com.fenranex.aconyx.mc.view.workflow.patientlist.PatientListWithWorkFlowActivity;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.pinsecurity.PINSecurityAdapter;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This activity should contain fragment
 * {@link MessageComposeFragment} and also {@link MessageListFragment}
 */
public class MCTMessageContainer extends BaseLeftMenuAppCompatActivity implements
		View.OnClickListener, OnHomeMenuItemClickListener,
		MessageListeners.OnMessageSelectedListener, MessageListeners.OnMessageListRefreshListener,
		MessageListeners.OnHeaderButtonTapListener, MessageListeners.OnMessageSendListener,
		MessageListeners.OnMessageDetailsChosen, MessageListeners.OnBackButtonPressed,
		MessageListeners.OnMessageListScreenLoaded, MessageListeners.OnServerSearchListener,
		MessageListeners.OnUserAddedListener, MessageListeners.OnConversationLoaded, MessageListeners.OnMessageReply,
		MessageListeners.OnRemoveConversation, PatientListeners.OnPatientSelectedListener,
		PatientHomeFragment.OnAttachmentSelectedListener, PatientListeners.OnPatientReportAttachment,
		PatientListeners.OnPatientHeaderTappedListener, PatientListeners.OnReportViewingListener,
		MessageListeners.OnMessageRecalled, ContactListFragment.OnContactSelectedListener {
	private static final String TAG = "MCTMessageContainer";

	/** Constants to check the screen mode */
	private static final int MENU_SELECTION = 1;
	/**
	 * Each of these values does two jobs. It is a screenMode value that onPatientNotSelected and
	 * onPatientReportAttached switch on, and it is the type handed to showPendingMessageAlert so
	 * its Yes button knows which action to resume. HEADER_BUTTON_TAP is used only as an alert
	 * type.
	 */
	private static final int MESSAGE_SELECTION = 2;
	private static final int BACK_PRESS = 3;
	private static final int HEADER_BUTTON_TAP = 4;

	/**
	 * Method to call this activity for sending new message
	 * 
	 * @param ctx
	 *            the context
	 */
	public static void actionMCNewMsg(Context ctx, Contact details) {
		// With only user_details set, onCreate takes its last branch and opens a
		// ConversationFragment as a new message (new_message true) addressed to this single
		// contact.
		Intent intent = new Intent(ctx, MCTMessageContainer.class);
		intent.putExtra("user_details", details);
		ctx.startActivity(intent);
	}

	/**
	 * Method to call this activity for sending new message to the given
	 * recipients
	 * 
	 * @param ctx
	 *            the context
	 */
	public static void actionMCNewMsg(Context ctx, String threadId,
			ParcelableMap<Contact> recipientDetails) {
		// onCreate checks recipient_map before user_details, so this launch opens the existing
		// thread with new_message false and user_away_status -1.
		Intent intent = new Intent(ctx, MCTMessageContainer.class);
		intent.putExtra("recipient_map", recipientDetails);
		intent.putExtra("thread_id", threadId);
		ctx.startActivity(intent);
	}

	/**
	 * Method to call this activity for sending new tagged message
	 * 
	 * @param ctx
	 *            the context
	 */
	public static void actionMCNewTagMsg(Context ctx, String tagName, Contact details) {
		// tag_name is read only in onCreate's user_details branch, which is the branch this launch
		// reaches because it sets no patient_id or recipient_map.
		Intent intent = new Intent(ctx, MCTMessageContainer.class);
		intent.putExtra("tag_name", tagName);
		intent.putExtra("user_details", details);
		ctx.startActivity(intent);
	}

	/**
	 * Method to call this activity for viewing messages
	 * 
	 * @param ctx
	 *            the context
	 */
	public static void actionMCViewMsg(Context ctx,
			ParcelableMap<Contact> recipientDetails, String threadId, int unseenCount) {
		// onCreate copies KEY_UNSEEN_COUNT into the conversation arguments and reads it with a
		// default of 0, so launches that omit it behave as if nothing is unseen.
		Intent intent = new Intent(ctx, MCTMessageContainer.class);
		intent.putExtra("recipient_map", recipientDetails);
		intent.putExtra("thread_id", threadId);
		intent.putExtra("KEY_UNSEEN_COUNT", unseenCount);

		ctx.startActivity(intent);
	}

	/**
	 * Builds the intent to open this activity for viewing messages
	 * 
	 * @param ctx
	 *            the context
	 */
	public static Intent actionSetNotificationMCViewMsg(Context ctx,
			ParcelableMap<Contact> recipientDetails, String threadId, int unseenCount) {
		// Builds the Intent without starting it. It writes the same keys as actionMCViewMsg
		// through a Bundle and putExtras, so onCreate handles an Intent from this method exactly
		// like one from actionMCViewMsg.
		Intent intent = new Intent(ctx, MCTMessageContainer.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable(
				"recipient_map", recipientDetails);
		bundle.putString("thread_id", threadId);
		bundle.putInt("KEY_UNSEEN_COUNT", unseenCount);
		intent.putExtras(bundle);
		return intent;
	}

	public static void actionNewPatientAttachmentMsg(Context ctx,
			Contact details, String patId, String patMRN, String patName,
			String reportId, String reportName, String lab_result_id, String imaging_report_type, String imaging_report_no) {
		// Having patient_id present sends onCreate into its patient branch, which takes precedence
		// over the other two branches. That branch reads user_details for the recipient and copies
		// every report key into a new-message conversation.
		Intent intent = new Intent(ctx, MCTMessageContainer.class);

		intent.putExtra("user_details", details);
		intent.putExtra("patient_id", patId);
		intent.putExtra("patient_mrn", patMRN);
		intent.putExtra("patient_name", patName);
		intent.putExtra("report_id", reportId);
		intent.putExtra("report_name", reportName);
		intent.putExtra("lab_result_id", lab_result_id);
		intent.putExtra("imaging_report_type", imaging_report_type);
		intent.putExtra("imaging_report_no", imaging_report_no);

		ctx.startActivity(intent);
	}

	public static void actionNewPatientAttachmentMsg(Context ctx,
			ParcelableMap<Contact> recipientDetails,
			String patId, String patMRN, String patName, String reportId,
			String reportName, String lab_result_id,
			String imaging_report_type, String imaging_report_no, int userAwayStatus) {
		// Of all the launchers, only this one supplies user_away_status as an extra. The patient
		// branch of onCreate reads it with a default of 0 only when recipient_map is present, and
		// in that case it overwrites any status derived from user_details.
		Intent intent = new Intent(ctx, MCTMessageContainer.class);

		intent.putExtra("recipient_map", recipientDetails);
		intent.putExtra("user_away_status", userAwayStatus);

		intent.putExtra("patient_id", patId);
		intent.putExtra("patient_mrn", patMRN);
		intent.putExtra("patient_name", patName);
		intent.putExtra("report_id", reportId);
		intent.putExtra("report_name", reportName);
		intent.putExtra("lab_result_id", lab_result_id);
		intent.putExtra("imaging_report_type", imaging_report_type);
		intent.putExtra("imaging_report_no", imaging_report_no);

		ctx.startActivity(intent);
	}

	/**
	 * Method to call this activity for sending new message while on going call
	 * 
	 * @param ctx
	 *            the context
	 */
	public static void actionMCNewMsgWhileOngoingCall(Context ctx, Contact details) {
		// With this flag set, onCreate stores true in mIsMsgWhileOngoingCall, and onBackPressed
		// then leaves at once through the base back handling with no pending-message prompt.
		Intent intent = new Intent(ctx, MCTMessageContainer.class);
		intent.putExtra("user_details", details);
		intent.putExtra("message_while_ongoing_call", true);
		ctx.startActivity(intent);
	}

	/**
	 * Both onMessageSelect and showPendingMessageAlert use this dialog. A dialog that is already
	 * showing is kept as it is, and in every other case a new one is built, so only one prompt is
	 * visible at a time.
	 */
	private AlertDialog alertDialog;
	/**
	 * These left-menu views are bound in onCreate after setContentView. prepareLeftMenu and
	 * setStatus use them directly, so those methods must not run before that binding.
	 */
	private RelativeLayout mLeftMenu;
	private ImageView mLeftMenuOnCallIcon;
	private ImageView mLeftMenuStatusIcon;
	private ImageView mLeftMenuProfIcon;
	private ListView mLeftMenuListView;

	private MCLeftMenuAdapter mLeftMenuAdapter;
	/**
	 * This listener is created the first time onResume runs and is then reused. It is registered
	 * with the controller on each resume and removed on each pause.
	 */
	private LeftMenuRefreshListener mNotificationListener;
	private UserProfile userProfile;

	private MessageListFragment msgListFragment;
	private MCHomeMenuAdapter homeMenuAdapter;
	private String msgText;
	private String tagName;
	private String threadId;
	private String searchText;
	private boolean isMsgImportant;
	private boolean isFromMessage;
	/**
	 * The default 0 matches no case in onPatientNotSelected or onPatientReportAttached, so both do
	 * nothing until setScreenMode has been called with one of the mode constants.
	 */
	private int screenMode = 0;
	private boolean mIsMsgWhileOngoingCall;
	/**
	 * Holds the kind of compose screen chosen last: SIMPLE_MSG, BROADCAST_MSG or GROUP_MSG.
	 * onPatientReportAttached passes it back as BUNDLE_NAME, so a report attached from the menu
	 * flow opens the same kind of compose screen.
	 */
	private String currentFragment;

	// EChartReportAttachment member variables
	private String mPatientId;
	/**
	 * These attachment fields and mVisiDeviceType are only stored and returned through the public
	 * accessors below, and no method of this class reads them itself.
	 */
	private String mPatientMRN;
	private String mPatientName;
	private String mReportId;
	private String mReportName;
	private String mLabResultId;
	private String mOrderNumber;
	private String mOrderType;
	private ConversationFragment conversationFragment;
	/**
	 * This map is assigned only in onCreate's patient branch. The header-button handlers clear it
	 * in place rather than replace it, so any holder of the reference from getRecipientMap sees it
	 * empty afterwards.
	 */
	private HashMap<String, Contact> mRecipientMap;
	private TextView selectGroup;
	// single ton class;
	private static MCTMessageContainer mctMessageContainer;

	/**
	 * Returns the instance that was last passed through onCreate. Before any onCreate, or after
	 * any instance's onDestroy, it returns null, because onDestroy clears the field without
	 * checking which instance it holds.
	 */
	public static MCTMessageContainer getMctMessageContainer() {

		return mctMessageContainer;
	}

	private String mVisiDeviceType;
	private TagConversationFragment tagConversationFragment;

	/**
	 * Clearing the static reference here stops getMctMessageContainer from handing out an activity
	 * that has been destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mctMessageContainer = null;
	}

	@Override
	public void onBackPressed() {
		// When the screen was opened for messaging during a call, back leaves at once, without
		// checking for a pending message or a compose draft.
		if (mIsMsgWhileOngoingCall) {
			super.onBackPressed();
			return;
		}
		// isPendingMessage is a static flag on ConversationFragment. With unseenCount 0 the alert
		// uses the general pending-message text, and its Yes button clears the flag and calls this
		// method again, which then goes on to the fragment checks below.
		if (ConversationFragment.isPendingMessage) {
			showPendingMessageAlert(BACK_PRESS, 0, null, "", "", 0);
			return;
		} else {
			FragmentManager fragManager = getSupportFragmentManager();
			Fragment frag = fragManager.findFragmentById(R.id.frag_message);

			if (frag instanceof MessageComposeFragment) {
				MessageComposeFragment msgFrag = (MessageComposeFragment) frag;
				// A non-empty compose box or a visible preview counts as a draft. The 10 passed as
				// unseenCount only needs to be above zero: it selects the compose wording, and it
				// makes Yes call the base onBackPressed directly, because calling this method
				// again would find the same draft and prompt forever.
				if (!(msgFrag.messageBox.getText().toString().isEmpty())
						|| msgFrag.mPreviewLayout.getVisibility() == View.VISIBLE) {
					showPendingMessageAlert(BACK_PRESS, 0, null, "", "",
							10);
					return;
				}
			}
			// Conversation-type panes sit at the bottom of the detail container, so back from them
			// leaves for the home screen rather than popping anything.
			if (frag instanceof ConversationFragment
					|| frag instanceof TagConversationFragment
					|| frag instanceof ConversationSearchListFragment) {
				MCUtil.showHomeScreen(this, getClass().getName());

			} else if (frag instanceof PatientHomeFragment) {
				// The patient home screen handles back itself through selDeviceBack instead of
				// being popped here.
				PatientHomeFragment patientFrab = (PatientHomeFragment) frag;
				patientFrab.selDeviceBack();
			}
			else if (frag instanceof MicroBiologyFragment){
				MicroBiologyFragment microBiologyFragment = (MicroBiologyFragment) frag;
				// When the microbiology screen does not consume back (onBackPress returns false),
				// it is removed with its own transaction rather than by popping the back stack
				// entry it was added with.
				if(!microBiologyFragment.onBackPress()){
					getSupportFragmentManager().beginTransaction().remove(frag).commit();
				}
			} else {
				// Everything else, including recipient, report and contact overlays added with
				// addToBackStack, uses the default back handling, which pops them. If that throws,
				// the user is sent to the home screen.
				try {
					super.onBackPressed();
				} catch (Exception ex) {
					MCUtil.showHomeScreen(this, getClass().getName());
				}

			}
		}
	}

	/**
	 * The menu resource is handed to the base left-menu activity.
	 */
	public MCTMessageContainer() {
		super(R.menu.menu_home);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// In the MC app mode, a locked app or a set auto-login status blocks this screen. With
		// auto-login disabled but its status set, the activity finishes, opens authentication and
		// returns before any layout is built. Otherwise, if app lock is enabled, the lock is
		// recorded, a toast is shown and the lock screen opens, and the activity also finishes
		// when auto-login status is set.
		if (MobileCare.getAppMode() == MobileCare.APP_MODE_MC) {
			boolean isLocked = MCController.getInstance().isAppLocked()
					|| MCController.getInstance().getAutoLoginStatus();
			if (isLocked) {

				if (!MCController.getInstance().isAutoLoginEnable()
						&& MCController.getInstance().getAutoLoginStatus()) {
					finish();
					MCAuthenticate
							.actionMCAuthenticate(this, getClass().getName());
					return;
				} else if (MCController.getInstance().isApplockEnabled()) {

					PINSecurityAdapter securityAdapter = PINSecurityAdapter
							.getInstance(MobileCare.app);
					securityAdapter.setAppLockStatus(true);
					Toast.makeText(MobileCare.app, R.string.msg_app_locked,
							Toast.LENGTH_LONG).show();
					if (MCController.getInstance().getAutoLoginStatus()) {
						finish();
						MCLockApp.actionMCLockApp(this, true);
					} else {
						MCLockApp.actionMCLockApp(this, false);
					}
				}

			}

		}
		// The instance is registered only after the first lock pass, so an activity that finished
		// and returned there is never exposed through getMctMessageContainer.
		mctMessageContainer = this;

		// This pass repeats the same test after registration. In the lock-screen case it does not
		// finish the activity, so execution continues and the layout is set up underneath the lock
		// screen.
		if (MobileCare.getAppMode() == MobileCare.APP_MODE_MC) {
			boolean isLocked = MCController.getInstance().isAppLocked()
					|| MCController.getInstance().getAutoLoginStatus();
			if (isLocked) {

				if (!MCController.getInstance().isAutoLoginEnable()
						&& MCController.getInstance().getAutoLoginStatus()) {
					finish();
					MCAuthenticate
							.actionMCAuthenticate(this, getClass().getName());
					return;
				} else if (MCController.getInstance().isApplockEnabled()) {

					PINSecurityAdapter securityAdapter = PINSecurityAdapter
							.getInstance(MobileCare.app);
					securityAdapter.setAppLockStatus(true);
					Toast.makeText(MobileCare.app, R.string.msg_app_locked,
							Toast.LENGTH_LONG).show();
					if (MCController.getInstance().getAutoLoginStatus()) {
						MCLockApp.actionMCLockApp(this, true);
					} else {
						MCLockApp.actionMCLockApp(this, false);
					}
				}

			}

		}
		// setContentView must come first, because every findViewById call below depends on this
		// layout.
		setContentView(R.layout.message_screen);

		mLeftMenu = (RelativeLayout) findViewById(R.id.mc_left_menu_layout);
		mLeftMenuOnCallIcon = (ImageView) findViewById(R.id.img_user_oncall_status);
		mLeftMenuStatusIcon = (ImageView) findViewById(R.id.img_user_status);
		mLeftMenuProfIcon = (ImageView) findViewById(R.id.ic_tablet_left_icon);
		mLeftMenuListView = (ListView) findViewById(R.id.ic_tablet_left_menu_list);
		// prepareLeftMenu needs the list and icon views that were just bound.
		prepareLeftMenu();

		prepareMenu();
		// Obtain intent data
		Intent intent = getIntent();

		// The clipboard controller receives this pair of literal strings before any fragment is
		// created.
		MCClipboardController.getInstance().copyDataToClipBoard("MSG",
				"ClipBoard");
		/*
		 * Instantiate fragments if activity is not recreated from an existing
		 * state, If the activity is recreated from an existing state, then
		 * fragments will be instantiated by Android by using the defined IDs
		 * for these fragments
		 */
		if (savedInstanceState == null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();

			msgListFragment = new MessageListFragment();
			Bundle messageBundle = null;
			Bundle listBundle = null;

			// Only one branch runs, in this order: patient_id, then recipient_map, then
			// user_details. An Intent with none of these leaves both bundles null, so both
			// fragments start with null arguments.
			if (intent.hasExtra("patient_id")) {
				messageBundle = new Bundle();
				if (intent.hasExtra("user_details")) {
					Contact details = (Contact) intent
							.getParcelableExtra("user_details");
					// The contact cast from user_details must be non-null here, since its getters
					// are called directly. The away status comes from MCUtil.getUserAwayStatus
					// applied to the contact's status.
					messageBundle.putString("recipient_id", details.getUserId());
					messageBundle.putString("contact_title", details.getTitle());
					messageBundle.putString("contact_fname",
							details.getFirstName());
					messageBundle.putString("contact_lname",
							details.getLastName());
					messageBundle.putInt(
							"user_away_status",
							MCUtil.getUserAwayStatus(details
									.getMCStatus()));
				}
				// When both user_details and recipient_map are present, this block runs second.
				// Its user_away_status from the Intent, default 0, replaces the value derived from
				// the contact.
				if (intent.hasExtra("recipient_map")) {
					HashMap<String, Contact> tempSelectedContactListMap = ((ParcelableMap<Contact>) intent.getParcelableExtra("recipient_map")).getMap();
					mRecipientMap = tempSelectedContactListMap;
					messageBundle
							.putParcelable(
									"recipient_map",
									(ParcelableMap<Contact>) intent.getParcelableExtra("recipient_map"));
					messageBundle.putInt("user_away_status", intent.getIntExtra("user_away_status", 0));
				}

				messageBundle.putString("patient_id",
						intent.getStringExtra("patient_id"));

				messageBundle.putString("patient_mrn",
						intent.getStringExtra("patient_mrn"));
				messageBundle.putString("patient_name",
						intent.getStringExtra("patient_name"));
				messageBundle.putString("report_id",
						intent.getStringExtra("report_id"));
				messageBundle.putString("report_name",
						intent.getStringExtra("report_name"));
				messageBundle.putString("lab_result_id",
						intent.getStringExtra("lab_result_id"));
				messageBundle.putString("imaging_report_type",
						intent.getStringExtra("imaging_report_type"));
				messageBundle.putString("imaging_report_no",
						intent.getStringExtra("imaging_report_no"));
				messageBundle.putString("device_flag",
						intent.getStringExtra("device_flag"));
				
				// A patient attachment always starts a new message, whatever recipients were
				// given.
				messageBundle.putBoolean("new_message", true);

				// Every branch that builds a message bundle also marks the list with
				// msg_other_screen true.
				listBundle = new Bundle();
				listBundle.putBoolean("msg_other_screen", true);
			} else if (intent.hasExtra("recipient_map")) {
				messageBundle = new Bundle();

				messageBundle
						.putParcelable(
								"recipient_map",
								(ParcelableMap<Contact>) intent.getParcelableExtra("recipient_map"));
				messageBundle.putString("thread_id",
						intent.getStringExtra("thread_id"));
				// An existing thread gets -1 for away status and new_message false, the same
				// values openConversationScreen uses.
				messageBundle.putInt("user_away_status", -1);
				messageBundle.putInt("KEY_UNSEEN_COUNT", intent.getIntExtra("KEY_UNSEEN_COUNT", 0));

				messageBundle.putBoolean("new_message", false);

				listBundle = new Bundle();
				listBundle.putBoolean("msg_other_screen", true);

			} else if (intent.hasExtra("user_details")) {
				Contact details = (Contact) intent
						.getParcelableExtra("user_details");
				// This local variable shadows the tagName field, so the field keeps its value and
				// only the bundle receives the tag.
				String tagName = intent.getStringExtra("tag_name");

				messageBundle = new Bundle();
				messageBundle.putString("recipient_id", details.getUserId());
				messageBundle.putString("contact_title", details.getTitle());
				messageBundle.putString("contact_fname", details.getFirstName());
				messageBundle.putString("contact_lname", details.getLastName());
				messageBundle.putInt(
						"user_away_status",
						MCUtil.getUserAwayStatus(details
								.getMCStatus()));
				messageBundle.putBoolean("new_message", true);
				messageBundle.putString("tag_name", tagName);

				listBundle = new Bundle();
				listBundle.putBoolean("msg_other_screen", true);
			}
			// actionMCNewMsgWhileOngoingCall, which sets this extra, also sets user_details, so
			// the user_details branch has already created messageBundle before the flag is copied
			// into it.
			if (intent.hasExtra("message_while_ongoing_call")) {
				mIsMsgWhileOngoingCall = intent.getBooleanExtra(
						"message_while_ongoing_call", false);
				messageBundle.putBoolean("message_while_ongoing_call",
						mIsMsgWhileOngoingCall);
			}
			// setArguments accepts null, which happens when the Intent matched no branch.
			msgListFragment.setArguments(listBundle);

			fragmentTransaction.replace(R.id.frag_message_list, msgListFragment);

			// conversationFragment keeps the fragment for the detail pane, and the list and
			// conversation panes are committed together in one transaction.
			conversationFragment = new ConversationFragment();
			conversationFragment.setArguments(messageBundle);
			fragmentTransaction.replace(R.id.frag_message,
					conversationFragment);

			fragmentTransaction.commit();
		}
	}

	/**
	 * Listener that refreshes the left menu when notified of changes
	 */
	public class LeftMenuRefreshListener extends MCViewListener {

		@Override
		public void updateMenu() {
			// updateMenu may be called from a thread other than the UI thread, and prepareLeftMenu
			// changes views, so the call is posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					prepareLeftMenu();
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is built once and kept in the field, so later resumes register the same
		// object.
		if (mNotificationListener == null)
			mNotificationListener = new LeftMenuRefreshListener();
		MCController.getInstance().setNotificationListener(mNotificationListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removing the listener on pause stops menu refreshes while the screen is not in front.
		// onResume registers it again.
		MCController.getInstance().removeNotificationListener();
	}

	
	/**
	 * method to prepare the left menu view.
	 */
	private void prepareLeftMenu() {

		// Writes the home menu adapter's shared static selected index on every refresh, so the
		// highlighted item stays the same whichever of the two menus is used.
		MCHomeMenuAdapter.MENU_SELECTED_ITEM = 3;
		// Set user profile icon and status icon
		userProfile = MobileCare.getAppUser();
		// With no app user, the status and avatar icons keep their previous content, and only the
		// menu list is set up.
		if (userProfile != null) {
			setStatus(userProfile);
			setUserAvatar();
		}
		// The item list is fetched only when the adapter is created. Later calls just notify the
		// same adapter, so item text and counts refresh but the set of items does not change.
		if (mLeftMenuAdapter == null) {
			mLeftMenuAdapter = new MCLeftMenuAdapter(this,
					MCUtil.getLeftMenuListItem());
			mLeftMenuListView.setAdapter(mLeftMenuAdapter);
		} else
			mLeftMenuAdapter.notifyDataSetChanged();

		// The click listener is replaced on every refresh. It maps the clicked position to the
		// item id and goes through onHomeMenuItemSelected, so pending-draft prompts apply, but
		// unlike the sliding menu it does not toggle anything.
		mLeftMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				MCHomeMenuAdapter.MCMenuItem menuItem = (MCHomeMenuAdapter.MCMenuItem) mLeftMenuAdapter.getItem(position);
				onHomeMenuItemSelected(menuItem.id);
			}
		});
	}

	/**
	 * method to set the user avatar
	 */
	private void setUserAvatar() {
		// Set user profile icon
		String userFullName = MCUtil.formatName(userProfile.getTitle(), userProfile.getFirstName(), userProfile.getLastName());
		// An empty avatar file name gives a drawable built from the formatted full name. The file
		// name must be non-null, because equalsIgnoreCase is called on it.
		if ((userProfile.getAvtarFileName()).equalsIgnoreCase("")) {
			mLeftMenuProfIcon.setImageDrawable(MCUtil.getReversedTextDrawable(this, userFullName));

		} else {
			UserAvtarDownloader avtarDownloader = UserAvtarDownloader.getInstance();
			// The placeholder is set on the shared downloader before each fetch, and the fetch
			// tries the cache and then the database for this user's id.
			avtarDownloader.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(),R.drawable.avatar));
			avtarDownloader.fetchUserAvtarFromCacheOrDB(userProfile.getUserId(), mLeftMenuProfIcon, userFullName, true);
		}
	}
	/**
	 * method to set the status
	 * @param user
	 */
	private void setStatus(UserProfile user) {
		// Set user profile status icon
		if (userProfile.isOnCall()) {
			// The on-call badge is shown or removed to match the profile held in the field.
			mLeftMenuOnCallIcon.setVisibility(View.VISIBLE);
		} else {
			mLeftMenuOnCallIcon.setVisibility(View.GONE);
		}

		// Statuses are matched exactly and case-sensitively; any value other than Available, Busy
		// or Away also gets the away icon. The telemedicine check runs last and replaces whichever
		// icon was set, so a Busy user with telemedicine shows the telemedicine icon.
		if (user.getCurrentMCStatus().equals("Available")) {
			mLeftMenuStatusIcon
					.setImageResource(R.drawable.ic_status_available);
		} else if (user.getCurrentMCStatus().equals("Busy")) {
			mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_busy);
		} else if (user.getCurrentMCStatus().equals("Away")) {
			mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_away);
		} else {
			mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_away);
		}
		if (user.isTeleMedicineStatus()) {
			mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_telemed);
		}

	}

	private void prepareMenu() {
		// Registers this activity as the home-menu click target and sets the sliding menu to open
		// from the left with full-screen touch, at the width given by the slidingmenu_offset
		// dimension.
		MCHomeMenuAdapter.MENU_SELECTED_ITEM = 3;
		setOnHomeMenuItemClickListener(this);

		SlidingMenu menu = getSlidingMenu();
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setBehindWidthRes(R.dimen.slidingmenu_offset);

		menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {
				// On opening, the keyboard is hidden, the home menu is rebuilt and shown, and the
				// fixed left menu is hidden so the two menus never appear together.
				MCUtil.hideKeyboard(MCTMessageContainer.this, mLeftMenuListView);
				displayHomeMenu();
				mLeftMenu.setVisibility(View.GONE);
			}
		});

		menu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				// On closing, the fixed menu comes back and its status icon is refreshed from the
				// profile read during the last prepareLeftMenu call.
				mLeftMenu.setVisibility(View.VISIBLE);
				setStatus(userProfile);
			}
		});
	}

	public int getScreenMode() {
		return screenMode;
	}

	/**
	 * Only MENU_SELECTION, MESSAGE_SELECTION and BACK_PRESS are handled by the patient callbacks.
	 * Any other value, including HEADER_BUTTON_TAP, makes them do nothing.
	 */
	public void setScreenMode(int screenMode) {
		this.screenMode = screenMode;
	}

	/**
	 * msgText, isMsgImportant, threadId, tagName and searchText are only stored and returned by
	 * these accessors, and no method of this class reads them.
	 */
	public String getMsgText() {
		return msgText;
	}

	public void setMsgText(String msgText) {
		this.msgText = msgText;
	}

	public boolean isMsgImportant() {
		return isMsgImportant;
	}

	public void setMsgImportance(boolean isMsgImp) {
		this.isMsgImportant = isMsgImp;
	}

	public HashMap<String, Contact> getRecipientMap() {
		return mRecipientMap;
	}

	public void setRecipientMap(HashMap<String, Contact> mRecipientMap) {
		this.mRecipientMap = mRecipientMap;
	}

	public String getThreadId() {
		return threadId;
	}

	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}

	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public String getPatientId() {
		return mPatientId;
	}

	public void setPatientId(String mPatientId) {
		this.mPatientId = mPatientId;
	}

	public String getPatientMRN() {
		return mPatientMRN;
	}

	public void setPatientMRN(String mPatientMRN) {
		this.mPatientMRN = mPatientMRN;
	}

	public String getPatientName() {
		return mPatientName;
	}

	public void setPatientName(String mPatientName) {
		this.mPatientName = mPatientName;
	}

	public String getReportId() {
		return mReportId;
	}
	public void setReportId(String mReportId) {
		this.mReportId = mReportId;
	}
	public String getreportName() {
		return mReportName;
	}
	public void setreportName(String mReportName) {
		this.mReportName = mReportName;
	}
	public String getLabResultId() {
		return mLabResultId;
	}
	public void setLabResultId(String mLabResultId) {
		this.mLabResultId = mLabResultId;
	}
	public String getOrderNumber() {
		return mOrderNumber;
	}
	public void setOrderNumber(String mOrderNumber) {
		this.mOrderNumber = mOrderNumber;
	}
	public String getOrderType() {
		return mOrderType;
	}
	public void setOrdertype(String mOrderType) {
		this.mOrderType = mOrderType;
	}

	public String getmVisiDeviceType() {
		return mVisiDeviceType;
	}
	public void setmVisiDeviceType(String mVisiDeviceType) {
		this.mVisiDeviceType = mVisiDeviceType;
	}

	/**
	 * toggle closes the sliding menu before the item is handled, so the chosen screen is not
	 * opened behind an open menu.
	 */
	@Override
	public void onHomeMenuItemClick(int itemId) {
		toggle();
		onHomeMenuItemSelected(itemId);
	}

	public void onHomeMenuItemSelected(final int itemId){
		// The vibration fires on every selection, including ones that are then held back by a
		// pending-draft prompt.
		MCUtil.performClickVibrate();

		// Do the call back on home menu selecton
		if (ConversationFragment.isPendingMessage) {
			// The item id travels with the alert, so Yes clears the flag and calls selectMenu
			// directly, without checking the compose draft again.
			showPendingMessageAlert(MENU_SELECTION, itemId, null, "",
					"", 0);
			return;
		} else {

			FragmentManager fragManager = getSupportFragmentManager();
			Fragment frag = fragManager.findFragmentById(R.id.frag_message);

			if (frag instanceof MessageComposeFragment) {
				MessageComposeFragment msgFrag = (MessageComposeFragment) frag;
				// The unseenCount of 10 only selects the compose wording. Yes still goes straight
				// to selectMenu, which drops the draft.
				if (!(msgFrag.messageBox.getText().toString().isEmpty())
						|| msgFrag.mPreviewLayout.getVisibility() == View.VISIBLE) {
					showPendingMessageAlert(MENU_SELECTION, itemId, null,
							"", "",
							10);
					return;
				}
			}
			// No pending flag and no draft, so the chosen screen opens right away.
			selectMenu(itemId);

		}
	}
	private void selectMenu(int itemId){
		// Each id starts another screen and passes this class's name as the caller where the
		// launcher accepts it. The call-logs id and any id not listed here do nothing.
		if (itemId == R.id.menu_item_home) {
			MCHomeScreen.actionMCHomeScreen(this, getClass().getName(), false);
		} else if (itemId == R.id.menu_item_contacts) {
			MCAllContact.actionMCAllContact(this, getClass().getName(),
					0);
		} else if (itemId == R.id.menu_item_ph_book_contacts) {
			MCAnyDocContact.actionMCAnyDocContact(this, getClass().getName(),
					6);
		} else if (itemId == R.id.menu_item_messages) {
			MCPagerListScreen.actionMCMessage(this, getClass().getName());
		} else if (itemId == R.id.menu_item_chat) {
			MCChatHomeScreen.actionMCChat(this, getClass().getName());
		} else if (itemId == R.id.menu_item_phone) {
			MCCallDialScreen.actionMCCallDialScreen(this, getClass().getName());
		} else if (itemId == R.id.menu_item_call_logs) {

		} else if (itemId == R.id.menu_item_my_meetings) {
			MCMyMeetingsScreen.actionMyMeetings(this);
		} else if (itemId == R.id.menu_item_oncall) {
			MCOnCall.actionOnCall(this, getClass().getName());

		} else if (itemId == R.id.menu_item_patients) {
			MCPatientListScreen.actionPatientList(this, getClass()
					.getName());

		} else if (itemId == R.id.menu_item_video_visit) {
			// The app user must be non-null here. The role string is compared ignoring case, and a
			// null role opens the second video-visit screen.
			String userRole = MobileCare.getAppUser().getRole();
			if (userRole != null
					&& userRole.equalsIgnoreCase("TCC STAFF")) {

				MCVideoVisit.actionVideoVisit(this, getClass()
						.getName());
			} else {

				MCVideoVisitDr.actionMCVideoVisitDr(this,
						getClass().getName());
			}
		} else if (itemId == R.id.menu_item_alerts) {

			MCAlertListScreen.actionMCAlert(this, getClass().getName());

		} else if (itemId == R.id.menu_item_personal_reach) {

			MCPersonalReach.actionMCPersonalReach(this, getClass()
					.getName());

		} else if (itemId == R.id.menu_item_settings) {

			MCSettings.actionSettings(this, getClass().getName());

		} else if (itemId == R.id.menu_item_logout) {
			// Logging out is handed to MCUtil with this activity as context.
			MCUtil.logOut(this);
		} else if (itemId == R.id.menu_item_staff_assignment) {
			MCStaffAssignment.actionMCStaffAssignment(this);

		}
        else if (itemId == R.id.menu_item_workflow) {
            PatientListWithWorkFlowActivity.openActivity(this);
        }
    }

	/**
	 * homeMenuListView comes from the base activity and stays null until the home menu is set up,
	 * so before that this refresh does nothing. Its adapter must be an MCHomeMenuAdapter.
	 */
	private void updateMenuList() {
		if (homeMenuListView != null) {
			homeMenuAdapter = (MCHomeMenuAdapter) homeMenuListView.getAdapter();
			homeMenuAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The menu content is rebuilt before it is shown, so counts and selection are current each
	 * time it opens.
	 */
	private void displayHomeMenu() {
		setUpHomeMenu();
		showMenu();
	}

	@Override
	public void onMessageSelect(
			final ParcelableMap<Contact> recipientDetailsParcelableMap,
			final String messageThreadId, final String searchText, final int unseenCount) {
		// Unlike the other navigation paths, this one ignores isPendingMessage and checks only the
		// compose draft. It builds its own dialog into the shared alertDialog field, and the
		// dialog's Yes button opens the chosen thread.
		final FragmentManager fragManager = getSupportFragmentManager();
		final Fragment frag = fragManager.findFragmentById(R.id.frag_message);

		if (frag instanceof MessageComposeFragment) {
			MessageComposeFragment msgFrag = (MessageComposeFragment) frag;
			if (!(msgFrag.messageBox.getText().toString().isEmpty())
					|| msgFrag.mPreviewLayout.getVisibility() == View.VISIBLE) {
				// A dialog that is already showing is left alone. Otherwise a new one is built, so
				// its callbacks use this call's thread and recipients.
				if (alertDialog == null || !alertDialog.isShowing()) {
					String title = null;
					if (MobileCare.getAppMode() == MobileCare.APP_MODE_MC) {
						title = getString(R.string.mc_app_name);
					} else if (MobileCare.isMCUnifyMixed()) {
						title = getString(R.string.unify_app_name);
					}

					alertDialog = new AlertDialog.Builder(this)
							.setTitle(title)
							.setMessage(
									getString(R.string.pendingMessage_compose))
							.setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The pending flag is cleared before the conversation
											// opens, so later navigation is not prompted again for
											// the draft that was just dropped.
											ConversationFragment.isPendingMessage = false;
											openConversationScreen(fragManager,
													frag,
													recipientDetailsParcelableMap,
													messageThreadId, searchText, unseenCount);
										}
									})
							.setNegativeButton(R.string.no,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// No only dismisses the dialog. The compose screen and
											// its draft stay in place.
											alertDialog.dismiss();
										}
									}).create();
				}
				if (!(alertDialog.isShowing()))
					alertDialog.show();
				return;
			}
		}

		// Reached when the pane holds no compose screen, or when the compose screen has an empty
		// box and a hidden preview.
		openConversationScreen(fragManager, frag,
				recipientDetailsParcelableMap, messageThreadId, searchText, unseenCount);
	}

	private void openConversationScreen(FragmentManager fragManager,
			Fragment frag,
			ParcelableMap<Contact> recipientDetailsParcelableMap,
			String messageThreadId, String searchText, int unseenCount) {
		// A recipients or delivery-report overlay is removed first through onBackPressed. When no
		// pending message is flagged, that falls through to the default back handling, which pops
		// the overlay's back stack entry.
		if (frag instanceof MessageRecipientsFragment
				|| frag instanceof MessageReportFragment) {
			onBackButtonPressed();
		}

		FragmentTransaction fragTransaction = fragManager.beginTransaction();
		// Every key the conversation screen receives elsewhere is written here, mostly as null or
		// false, so none of the compose, patient or tag data from earlier launches is carried
		// over.
		Bundle bundle = new Bundle();
		bundle.putParcelable("recipient_map",
				recipientDetailsParcelableMap);
		bundle.putString("recipient_id", null);
		bundle.putString("contact_title", null);
		bundle.putString("contact_fname", null);
		bundle.putString("contact_lname", null);
		bundle.putBoolean("new_message", false);
		bundle.putString("thread_id", messageThreadId);
		bundle.putBoolean("draft_flag", false);
		bundle.putBoolean("importance", false);
		bundle.putInt("user_away_status", -1);
		bundle.putString("patient_id", null);
		bundle.putString("patient_mrn", null);
		bundle.putString("patient_name", null);
		bundle.putString("report_id", null);
		bundle.putString("report_name", null);
		bundle.putString("lab_result_id", null);
		bundle.putString("imaging_report_type", null);
		bundle.putString("imaging_report_no", null);
		bundle.putString("device_flag", null);
		bundle.putString("tag_name", null);
		bundle.putString("search_text", searchText);
		bundle.putInt("KEY_UNSEEN_COUNT", unseenCount);
		// Only null opens a plain conversation. Any other value, including the empty string that
		// the BACK_PRESS paths pass, opens the search list with that text.
		if (searchText == null) {
			conversationFragment = new ConversationFragment();
			conversationFragment.setArguments(bundle);
			fragTransaction.replace(R.id.frag_message,
					conversationFragment);
		} else {
			ConversationSearchListFragment searchListFragment = new ConversationSearchListFragment();
			searchListFragment.setArguments(bundle);
			fragTransaction.replace(R.id.frag_message, searchListFragment);
		}
		fragTransaction.commit();
	}

	@Override
	public void onMessageListRefresh() {
		// After the list changes, the home menu adapter is refreshed so the menu stays in step
		// with the list.
		updateMenuList();
	}

	@Override
	public void onTagMessageSelect(String selectedTagName) {

		// The detail-pane fragment is read before any overlay is popped, so the checks below test
		// the fragment that was on top when the tag was chosen.
		FragmentManager fragManager = getSupportFragmentManager();
		FragmentTransaction fragTransaction = fragManager.beginTransaction();

		Fragment frag = fragManager.findFragmentById(R.id.frag_message);

		if (frag instanceof MessageRecipientsFragment
				|| frag instanceof MessageReportFragment) {
			onBackButtonPressed();
		}

		// Coming from a search result pane, the list pane is rebuilt in tag-view mode for this
		// tag. From any other pane the existing list is kept.
		if (frag instanceof ConversationSearchListFragment) {
			msgListFragment = new MessageListFragment();
			Bundle bundle = new Bundle();
			bundle.putBoolean("msg_other_screen", true);
			bundle.putBoolean("tag_view", true);
			bundle.putString("tag_name", selectedTagName);
			msgListFragment.setArguments(bundle);
			fragTransaction.replace(R.id.frag_message_list, msgListFragment);
		}

		// Set the selected message.
		tagConversationFragment = new TagConversationFragment();
		Bundle bundle = new Bundle();

		// The tag conversation screen receives only the tag name, and it replaces whatever the
		// detail pane held, in the same commit as any list rebuild.
		bundle.putString("tag_name", selectedTagName);
		tagConversationFragment.setArguments(bundle);
		fragTransaction.replace(R.id.frag_message,
				tagConversationFragment);
		fragTransaction.commit();

		// The list fragment is told which tag was opened. Because commit is not immediate, the
		// lookup finds the list fragment that is showing at the moment of the call.
		onTagConversationLoaded(selectedTagName);

	}

	@Override
	public void OnHeaderButtonTapped(int buttonType) {
		if (buttonType == R.id.ic_tablet_header_right) {

		} else if (buttonType == R.id.ic_tablet_header_left) {
			// Hide soft keyboard is opened when sliding menu is opened
			MCUtil.hideKeyboard(this, mLeftMenuListView);
			// The keyboard is hidden first, because the sliding menu opens over the whole screen.
			displayHomeMenu();
		} else if (buttonType == R.id.ic_tablet_header_right_most) {
			// This button opens a plain compose screen only when broadcast is disabled for the app
			// user, and unlike the buttons below it does not check the pending flag.
			if (!(MobileCare.getAppUser().isBroadcastEnabled())) {
				removeBackStack();
				MCUtil.hideKeyboard(this, mLeftMenuListView);
				Bundle bundle = new Bundle();
				String mCurrentFragment = "SIMPLE_MSG";
				this.currentFragment = mCurrentFragment;
				bundle.putString("BUNDLE_NAME", mCurrentFragment);
				// Clearing the recipient map ensures a new compose screen does not start with the
				// recipients of a previous patient launch.
				if (mRecipientMap != null) {
					mRecipientMap.clear();
				}
				showMessageComposeView(bundle);
			}
		} else if (buttonType == R.id.group_message_fab) {
			// While a message is pending, the button id is stored in the alert. Yes clears the
			// flag and calls this method again with the same id, which then takes the else branch.
			if (ConversationFragment.isPendingMessage) {
				showPendingMessageAlert(HEADER_BUTTON_TAP, buttonType, null,
						"", "", 0);
			} else {
				removeBackStack();
				MCUtil.hideKeyboard(this, mLeftMenuListView);
				Bundle bundle = new Bundle();
				String mCurrentFragment = "SIMPLE_MSG";
				this.currentFragment = mCurrentFragment;
				bundle.putString("BUNDLE_NAME", mCurrentFragment);
				if (mRecipientMap != null) {
					mRecipientMap.clear();
				}
				showMessageComposeView(bundle);
			}
		} else if (buttonType == R.id.compose_broadcast) {
			if (ConversationFragment.isPendingMessage) {
				showPendingMessageAlert(HEADER_BUTTON_TAP, buttonType, null,
						"", "", 0);
			} else {

				// Broadcast compose follows the same steps as the plain compose, but the order of
				// bundle creation and back-stack clearing does not change the result.
				Bundle bundle = new Bundle();
				String mCurrentFragment = "BROADCAST_MSG";
				this.currentFragment = mCurrentFragment;
				bundle.putString("BUNDLE_NAME", mCurrentFragment);
				removeBackStack();
				MCUtil.hideKeyboard(this, mLeftMenuListView);
				if (mRecipientMap != null) {
					mRecipientMap.clear();
				}
				showMessageComposeView(bundle);
			}
		} else if (buttonType == R.id.compose_group) {
			if (ConversationFragment.isPendingMessage) {
				showPendingMessageAlert(HEADER_BUTTON_TAP, buttonType, null,
						"", "", 0);
			} else {
				Bundle bundle = new Bundle();
				String mCurrentFragment = "GROUP_MSG";
				this.currentFragment = mCurrentFragment;
				bundle.putString("BUNDLE_NAME", mCurrentFragment);
				removeBackStack();
				MCUtil.hideKeyboard(this, mLeftMenuListView);
				if (mRecipientMap != null) {
					mRecipientMap.clear();
				}
				// The group path opens the policy group list instead of a compose screen, and it
				// is always replaced, with no reuse check.
				showGroupMessageView(bundle);
			}
		}

	}

	/**
	 * The detail pane is replaced with a new group list fragment, and the list pane's selection is
	 * removed so no thread looks selected behind the group view.
	 */
	private void showGroupMessageView(Bundle bundle) {
		FragmentManager fragManager = getSupportFragmentManager();
		Fragment frag = fragManager.findFragmentById(R.id.frag_message);

		if (frag != null) {
			frag.getArguments();
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		PolicyGroupListFragment msgComposeFrag = new PolicyGroupListFragment();
		msgComposeFrag.setArguments(bundle);
		fragmentTransaction.replace(R.id.frag_message, msgComposeFrag);
		fragmentTransaction.commit();

		frag = fragManager.findFragmentById(R.id.frag_message_list);
		if (frag instanceof MessageListFragment)
			((MessageListFragment) frag).removeSelection();
	}

	@Override
	public void onMessageSent(boolean isNetwork) {
		FragmentManager fragManager = getSupportFragmentManager();
		Fragment frag = fragManager.findFragmentById(R.id.frag_message_list);

		if (frag instanceof MessageListFragment) {
			((MessageListFragment) frag).refreshMessages(isNetwork, true);
		}
		prepareLeftMenu();
	}

	/**
	 * The current compose screen is kept only when it is a compose fragment with arguments and the
	 * same BUNDLE_NAME. For example, with SIMPLE_MSG showing, tapping the plain compose button
	 * again keeps the draft, while tapping broadcast replaces it. A null bundle always replaces
	 * the screen.
	 */
	private void showMessageComposeView(Bundle bundle) {
		FragmentManager fragManager = getSupportFragmentManager();
		Fragment frag = fragManager.findFragmentById(R.id.frag_message);

		Bundle args = null;
		if (frag != null) {
			args = frag.getArguments();
		}
		if (!(frag instanceof MessageComposeFragment) || args == null
				|| bundle == null
				|| !(args.getString("BUNDLE_NAME").equals(bundle
						.getString("BUNDLE_NAME")))) {

			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			MessageComposeFragment msgComposeFrag = new MessageComposeFragment();
			msgComposeFrag.setArguments(bundle);
			fragmentTransaction.replace(R.id.frag_message, msgComposeFrag);
			fragmentTransaction.commit();

			frag = fragManager.findFragmentById(R.id.frag_message_list);
			if (frag instanceof MessageListFragment)
				((MessageListFragment) frag).removeSelection();
		}
	}

	@Override
	public void onMessageSentFromSearchScreen(
			ParcelableMap<Contact> recipients, String messageThreadId) {
		FragmentManager fragManager = getSupportFragmentManager();
		FragmentTransaction fragTransaction = fragManager.beginTransaction();
		msgListFragment = new MessageListFragment();
		fragTransaction.replace(R.id.frag_message_list, msgListFragment);

		Bundle messageBundle = null;
		if (recipients != null) {
			messageBundle = new Bundle();

			messageBundle
					.putParcelable(
							"recipient_map",
							recipients);
			messageBundle.putString("thread_id", messageThreadId);
			messageBundle.putInt("user_away_status", -1);
			messageBundle.putBoolean("new_message", false);
		}

		conversationFragment = new ConversationFragment();
		conversationFragment.setArguments(messageBundle);
		fragTransaction.replace(R.id.frag_message,
				conversationFragment);

		fragTransaction.commit();
	}

	@Override
	public void onMessageListUpdate(boolean isNetwork) {
		FragmentManager fragManager = getSupportFragmentManager();
		Fragment frag = fragManager.findFragmentById(R.id.frag_message_list);

		if (frag instanceof MessageListFragment) {
			((MessageListFragment) frag)
					.updateMessageList(isNetwork, true);
		}
		prepareLeftMenu();
	}

	@Override
	public void onMessageRecipientsDetailsSelected(ArrayList<String> idList,
			boolean isBroadcast) {
		Bundle bundle = new Bundle();

		if (isBroadcast) {

			BroadcastUserDetailsFragment broadcastUserDetailsFragment = new BroadcastUserDetailsFragment();
			bundle.putSerializable("broadcast_user_list", idList);
			broadcastUserDetailsFragment.setArguments(bundle);
			FragmentManager fragManager = getSupportFragmentManager();
			FragmentTransaction fragTransaction = fragManager
					.beginTransaction();
			fragTransaction.addToBackStack("Broadcast user details");
			fragTransaction.add(R.id.frag_message,
					broadcastUserDetailsFragment);
			fragTransaction.commit();

		} else {
			MessageRecipientsFragment msgRecipientsFragment = new MessageRecipientsFragment();
			bundle.putSerializable("recipient_id", idList);
			msgRecipientsFragment.setArguments(bundle);
			FragmentManager fragManager = getSupportFragmentManager();
			FragmentTransaction fragTransaction = fragManager
					.beginTransaction();
			fragTransaction.addToBackStack("Message recipients details");
			fragTransaction.add(R.id.frag_message, msgRecipientsFragment);
			fragTransaction.commit();
		}
	}

	@Override
	public void onMessageRecipientsDeliveryStatusSelected(String messageId,
			ArrayList<String> idList) {
		Bundle bundle = new Bundle();
		bundle.putString("pager_id", messageId);
		bundle.putSerializable("recipient_id", idList);
		MessageReportFragment msgRecipientsDeliveryStatusFragment = new MessageReportFragment();
		msgRecipientsDeliveryStatusFragment.setArguments(bundle);
		FragmentManager fragManager = getSupportFragmentManager();
		FragmentTransaction fragTransaction = fragManager.beginTransaction();
		fragTransaction.addToBackStack("Message recipients delivery status");
		fragTransaction.add(R.id.frag_message,
				msgRecipientsDeliveryStatusFragment);
		fragTransaction.commit();
	}

	@Override
	public void onBackButtonPressed() {
		onBackPressed();
	}

	@Override
	public void onServerSearch(String searchText) {
		Bundle bundle = new Bundle();
		bundle.putString("search_text", searchText);
		MessageThreadSearchListFragment messageThreadSearchListFragment = new MessageThreadSearchListFragment();
		messageThreadSearchListFragment.setArguments(bundle);

		FragmentManager fragManager = getSupportFragmentManager();
		FragmentTransaction fragTransaction = fragManager.beginTransaction();

		fragTransaction.replace(R.id.frag_message_list,
				messageThreadSearchListFragment);

		conversationFragment = new ConversationFragment();
		conversationFragment.setArguments(null);
		fragTransaction.replace(R.id.frag_message,
				conversationFragment);
		fragTransaction.commit();
	}

	@Override
	public void onUserAddedToGroup(ParcelableMap<Contact> recipientMap) {
		FragmentManager fragManager = getSupportFragmentManager();
		FragmentTransaction fragTransaction = fragManager.beginTransaction();

		Bundle messageBundle = new Bundle();
		messageBundle.putParcelable("recipient_map",
				recipientMap);
		messageBundle.putString("recipient_id", null);
		messageBundle.putString("contact_title", null);
		messageBundle.putString("contact_fname", null);
		messageBundle.putString("contact_lname", null);
		messageBundle.putBoolean("new_message", true);
		messageBundle.putString("thread_id", null);
		messageBundle.putBoolean("draft_flag", false);
		messageBundle.putBoolean("importance", false);
		messageBundle.putInt("user_away_status", -1);
		messageBundle.putString("patient_id", null);
		messageBundle.putString("patient_mrn", null);
		messageBundle.putString("patient_name", null);
		messageBundle.putString("report_id", null);
		messageBundle.putString("report_name", null);
		messageBundle.putString("lab_result_id", null);
		messageBundle.putString("imaging_report_type", null);
		messageBundle.putString("imaging_report_no", null);
		messageBundle.putString("device_flag", null);
		messageBundle.putString("tag_name", null);
		messageBundle.putString("search_text", null);

		conversationFragment = new ConversationFragment();
		conversationFragment.setArguments(messageBundle);
		fragTransaction.replace(R.id.frag_message,
				conversationFragment);

		fragTransaction.commit();
	}

	@Override
	public void onForwardMessage(ParcelableMap<Contact> recipientMap,
			String pagerId) {
		FragmentManager fragManager = getSupportFragmentManager();
		FragmentTransaction fragTransaction = fragManager.beginTransaction();

		Bundle bundle = new Bundle();
		bundle.putBoolean("msg_other_screen", true);
		msgListFragment = new MessageListFragment();
		msgListFragment.setArguments(bundle);
		fragTransaction.replace(R.id.frag_message_list, msgListFragment);

		Bundle messageBundle = new Bundle();
		messageBundle.putParcelable("recipient_map",
				recipientMap);
		messageBundle.putString("recipient_id", null);
		messageBundle.putString("contact_title", null);
		messageBundle.putString("contact_fname", null);
		messageBundle.putString("contact_lname", null);
		messageBundle.putBoolean("new_message", true);
		messageBundle.putString("thread_id", null);
		messageBundle.putBoolean("draft_flag", false);
		messageBundle.putBoolean("importance", false);
		messageBundle.putInt("user_away_status", -1);
		messageBundle.putString("patient_id", null);
		messageBundle.putString("patient_mrn", null);
		messageBundle.putString("patient_name", null);
		messageBundle.putString("report_id", null);
		messageBundle.putString("report_name", null);
		messageBundle.putString("lab_result_id", null);
		messageBundle.putString("imaging_report_type", null);
		messageBundle.putString("imaging_report_no", null);
		messageBundle.putString("device_flag", null);
		messageBundle.putString("tag_name", null);
		messageBundle.putString("search_text", null);
		messageBundle.putString("pager_id", pagerId);

		conversationFragment = new ConversationFragment();
		conversationFragment.setArguments(messageBundle);
		fragTransaction.replace(R.id.frag_message,
				conversationFragment);

		fragTransaction.commit();
	}

	@Override
	public void onConversationLoaded(String threadId) {
		FragmentManager fragManager = getSupportFragmentManager();
		Fragment frag = fragManager.findFragmentById(R.id.frag_message_list);

		if (frag instanceof MessageListFragment) {
			((MessageListFragment) frag).onConversationLoaded(threadId);
		}
	}

	/**
	 * The tag is passed on in the same way, so the list can mark the tag conversation that is
	 * open.
	 */
	@Override
	public void onTagConversationLoaded(String tagName) {
		FragmentManager fragManager = getSupportFragmentManager();
		Fragment frag = fragManager.findFragmentById(R.id.frag_message_list);

		if (frag instanceof MessageListFragment) {
			((MessageListFragment) frag).onTagConversationLoaded(tagName);
		}

	}

	@Override
	public void onMessageReply(String contactUserId, String contactTitle,
			String contactFirstName, String contactLastName, int userAwayStatus,
			String tagName) {

		FragmentManager fragManager = getSupportFragmentManager();
		FragmentTransaction fragTransaction = fragManager.beginTransaction();

		Bundle bundle = new Bundle();

		bundle.putString("recipient_id", contactUserId);
		bundle.putString("contact_title", contactTitle);
		bundle.putString("contact_fname", contactFirstName);
		bundle.putString("contact_lname", contactLastName);
		bundle.putInt("user_away_status", userAwayStatus);
		bundle.putBoolean("new_message", true);
		bundle.putString("tag_name", tagName);
		Fragment fragment = new ConversationFragment();
		fragment.setArguments(bundle);

		fragTransaction.replace(R.id.frag_message, fragment);
		fragTransaction.commit();

	}

	@Override
	public void onRemoveConversation() {
		FragmentManager fragManager = getSupportFragmentManager();
		FragmentTransaction fragTransaction = fragManager.beginTransaction();

		conversationFragment = new ConversationFragment();
		conversationFragment.setArguments(null);
		fragTransaction.replace(R.id.frag_message,
				conversationFragment);

		fragTransaction.commit();
	}

	@Override
	public void onRemoveSearchConversation() {

		FragmentManager fragManager = getSupportFragmentManager();
		FragmentTransaction fragTransaction = fragManager.beginTransaction();

		ConversationSearchListFragment searchListFragment = new ConversationSearchListFragment();
		searchListFragment.setArguments(null);
		fragTransaction.replace(R.id.frag_message, searchListFragment);

		fragTransaction.commit();
	}

	@Override
	public boolean onMessageListScreenLoaded() {
		FragmentManager fragManager = getSupportFragmentManager();
		Fragment frag = fragManager.findFragmentById(R.id.frag_message);

		if (frag instanceof ConversationFragment) {
			return ((ConversationFragment) frag).isConversationVisible();
		} else if (frag instanceof ConversationSearchListFragment) {
			return false;
		} else if (frag instanceof TagConversationFragment) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void onPatientSelected(String patientId, String patientMRN,
			String importantFlag, boolean isCallingEnabled, boolean isOverrideEnabled) {
		removeBackStack();

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		Bundle bundle = new Bundle();
		bundle.putString("patient_id", patientId);
		bundle.putString("patient_mrn", patientMRN);
		bundle.putBoolean("pat_rec_att", true);

		Fragment frag = fragmentManager
				.findFragmentByTag("TAG_PATIENT_LIST");
		if (frag instanceof PatientListFragment)
			((PatientListFragment) frag).closeDialog();

		// Only the string "1" counts as important. It skips the patient home and opens vital signs
		// as attachment type 3 with override true and no hiding of clinician data, and the
		// transaction begun above is never committed on this path.
		if (importantFlag != null && importantFlag.equals("1")) {
			// Go straight to the vital signs view
			onAttachmentSelectListener(new EChartReportAttachment(patientId,
					patientMRN, "", "", "", "", "", "", importantFlag),
					isCallingEnabled, true, 3, false);
		} else {
			PatientHomeFragment patientHomeFragment = new PatientHomeFragment();
			patientHomeFragment.setArguments(bundle);
			fragmentTransaction.add(R.id.frag_message, patientHomeFragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}
	}

	@Override
	public void onPatientNotSelected() {
		removeBackStack();
		switch (screenMode) {
		case MESSAGE_SELECTION:
			onMessageSelect(null, null, null, 0);
			break;
		case MENU_SELECTION:
			showMessageComposeView(null);
			break;
		case BACK_PRESS:
			onMessageSelect(null, null, "", 0);	
		default:
			break;
		}
	}

	@Override
	public void onAttachmentSelectListener(EChartReportAttachment attachment,
			boolean isCallingEnabled, boolean isOverrideEnabled, int attachmentType,
			boolean patDateAttached) {
		FragmentManager fragmentManager = null;
		FragmentTransaction fragmentTransaction = null;
		Bundle bundle = null;
		switch (attachmentType) {
		// Type 1 is the patient home screen, with the usual patient, calling, clinician-hiding and
		// override flags.
		case 1:
			fragmentManager = getSupportFragmentManager();
			fragmentTransaction = fragmentManager.beginTransaction();
			PatientHomeFragment patientHomeFragment = new PatientHomeFragment();
			bundle = new Bundle();
			bundle.putString("patient_id", attachment.getPatientId());
			bundle.putString("patient_mrn", attachment.getPatientMRN());
			bundle.putBoolean("call_attachment", isCallingEnabled);
			bundle.putBoolean("KEY_HIDE_CLINICIAN", patDateAttached);
			bundle.putBoolean("pat_rec_att", isOverrideEnabled);
			patientHomeFragment.setArguments(bundle);
			fragmentTransaction.add(R.id.frag_message, patientHomeFragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			break;
		case 2:
			fragmentManager = getSupportFragmentManager();
			fragmentTransaction = fragmentManager.beginTransaction();
			PatientDetailFragment patDetailFragment = new PatientDetailFragment();
			bundle = new Bundle();
			bundle.putString("patient_id", attachment.getPatientId());
			bundle.putString("patient_mrn", attachment.getPatientMRN());
			bundle.putBoolean("call_attachment", isCallingEnabled);
			bundle.putBoolean("KEY_HIDE_CLINICIAN", patDateAttached);
			bundle.putBoolean("pat_rec_att", isOverrideEnabled);
			patDetailFragment.setArguments(bundle);
			fragmentTransaction.add(R.id.frag_message, patDetailFragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			break;
		// Type 3 also passes the attachment's device flag, and onPatientSelected reaches this case
		// directly for important patients.
		case 3:
			fragmentManager = getSupportFragmentManager();
			fragmentTransaction = fragmentManager.beginTransaction();
			PatientVitalSignFragment patVitalFragment = new PatientVitalSignFragment();
			bundle = new Bundle();
			bundle.putString("patient_id", attachment.getPatientId());
			bundle.putString("patient_mrn", attachment.getPatientMRN());
			bundle.putBoolean("call_attachment", isCallingEnabled);
			bundle.putBoolean("KEY_HIDE_CLINICIAN", patDateAttached);
			bundle.putBoolean("pat_rec_att", isOverrideEnabled);
			bundle.putString("device_flag", attachment.getmVisiDevice());
			patVitalFragment.setArguments(bundle);
			fragmentTransaction.add(R.id.frag_message, patVitalFragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			break;
		case 4:
			fragmentManager = getSupportFragmentManager();
			fragmentTransaction = fragmentManager.beginTransaction();
			VitalSignGraphFragment graphFragment = new VitalSignGraphFragment();
			bundle = new Bundle();
			bundle.putString("patient_id", attachment.getPatientId());
			bundle.putString("patient_mrn", attachment.getPatientMRN());
			bundle.putBoolean("call_attachment", isCallingEnabled);
			bundle.putBoolean("KEY_HIDE_CLINICIAN", patDateAttached);
			bundle.putBoolean("pat_rec_att", isOverrideEnabled);
			bundle.putString("device_flag", attachment.getmVisiDevice());
			graphFragment.setArguments(bundle);
			fragmentTransaction.add(R.id.frag_message, graphFragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			break;
		case 5:  
			fragmentManager = getSupportFragmentManager();
			fragmentTransaction = fragmentManager.beginTransaction();
			PatientLabResultFragment labResultsFragment = new PatientLabResultFragment();
			bundle = new Bundle();
			bundle.putString("patient_id", attachment.getPatientId());
			bundle.putString("patient_mrn", attachment.getPatientMRN());
			bundle.putBoolean("call_attachment", isCallingEnabled);
			bundle.putBoolean("KEY_HIDE_CLINICIAN", patDateAttached);
			bundle.putBoolean("pat_rec_att", isOverrideEnabled);
			labResultsFragment.setArguments(bundle);
			fragmentTransaction.add(R.id.frag_message, labResultsFragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			break;
		case 6: 
			fragmentManager = getSupportFragmentManager();
			fragmentTransaction = fragmentManager.beginTransaction();
			PatientLabResultDetailFragment patientResultDetailFragment = new PatientLabResultDetailFragment();
			bundle = new Bundle();
			// Lab result detail and lab history both need the lab result id in addition to the
			// common patient keys.
			bundle.putString("lab_result_id", attachment.getLabResultId());
			bundle.putString("patient_id", attachment.getPatientId());
			bundle.putString("patient_mrn", attachment.getPatientMRN());
			bundle.putBoolean("call_attachment", isCallingEnabled);
			bundle.putBoolean("KEY_HIDE_CLINICIAN", patDateAttached);
			bundle.putBoolean("pat_rec_att", isOverrideEnabled);
			patientResultDetailFragment.setArguments(bundle);
			fragmentTransaction.add(R.id.frag_message,
					patientResultDetailFragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			break;
		case 7: 
			fragmentManager = getSupportFragmentManager();
			fragmentTransaction = fragmentManager.beginTransaction();
			PatientLabHistoryFragment patLabHistFragment = new PatientLabHistoryFragment();
			bundle = new Bundle();
			bundle.putString("lab_result_id", attachment.getLabResultId());
			bundle.putString("patient_id", attachment.getPatientId());
			bundle.putString("patient_mrn", attachment.getPatientMRN());
			bundle.putBoolean("call_attachment", isCallingEnabled);
			bundle.putBoolean("KEY_HIDE_CLINICIAN", patDateAttached);
			bundle.putBoolean("pat_rec_att", isOverrideEnabled);
			patLabHistFragment.setArguments(bundle);
			fragmentTransaction.add(R.id.frag_message, patLabHistFragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			break;
		case 8:
			fragmentManager = getSupportFragmentManager();
			fragmentTransaction = fragmentManager.beginTransaction();
			PatientMedicationFragment medicationFragment = new PatientMedicationFragment();
			bundle = new Bundle();
			bundle.putString("patient_id", attachment.getPatientId());
			bundle.putString("patient_mrn", attachment.getPatientMRN());
			bundle.putBoolean("call_attachment", isCallingEnabled);
			bundle.putBoolean("KEY_HIDE_CLINICIAN", patDateAttached);
			bundle.putBoolean("pat_rec_att", isOverrideEnabled);
			medicationFragment.setArguments(bundle);
			fragmentTransaction.add(R.id.frag_message, medicationFragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();

			break;
		case 9:
			fragmentManager = getSupportFragmentManager();
			fragmentTransaction = fragmentManager.beginTransaction();
			PatientClinicalNotesFragment clinicalNotesFragment = new PatientClinicalNotesFragment();
			bundle = new Bundle();
			bundle.putString("patient_id", attachment.getPatientId());
			bundle.putString("patient_mrn", attachment.getPatientMRN());
			bundle.putBoolean("call_attachment", isCallingEnabled);
			bundle.putBoolean("KEY_HIDE_CLINICIAN", patDateAttached);
			bundle.putBoolean("pat_rec_att", isOverrideEnabled);
			clinicalNotesFragment.setArguments(bundle);
			fragmentTransaction.add(R.id.frag_message, clinicalNotesFragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			break;
		case 10: 
			fragmentManager = getSupportFragmentManager();
			fragmentTransaction = fragmentManager.beginTransaction();
			PatientImagingReportFragment imagingReportFragment = new PatientImagingReportFragment();
			bundle = new Bundle();
			bundle.putString("patient_id", attachment.getPatientId());
			bundle.putString("patient_mrn", attachment.getPatientMRN());
			bundle.putBoolean("call_attachment", isCallingEnabled);
			bundle.putBoolean("KEY_HIDE_CLINICIAN", patDateAttached);
			bundle.putBoolean("pat_rec_att", isOverrideEnabled);
			imagingReportFragment.setArguments(bundle);
			fragmentTransaction.add(R.id.frag_message, imagingReportFragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			break;
		case 11: 
			fragmentManager = getSupportFragmentManager();
			fragmentTransaction = fragmentManager.beginTransaction();
			PatientImagingDetailFragment patImagingDetFragment = new PatientImagingDetailFragment();
			bundle = new Bundle();
			bundle.putString("patient_id", attachment.getPatientId());
			bundle.putString("patient_mrn", attachment.getPatientMRN());
			// Imaging detail is the only case that passes the report name, order type and order
			// number.
			bundle.putString("report_name", attachment.getReportName());
			bundle.putString("imaging_report_type", attachment.getReportOrderType());
			bundle.putString("imaging_report_no", attachment.getReportOrderNumber());
			bundle.putBoolean("call_attachment", isCallingEnabled);
			bundle.putBoolean("KEY_HIDE_CLINICIAN", patDateAttached);
			bundle.putBoolean("pat_rec_att", isOverrideEnabled);
			patImagingDetFragment.setArguments(bundle);
			fragmentTransaction.add(R.id.frag_message,
					patImagingDetFragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			break;

		case 12:
			fragmentManager = getSupportFragmentManager();
			fragmentTransaction = fragmentManager.beginTransaction();
			VitalSignTableFragment vitalTableFragment = new VitalSignTableFragment();
			bundle = new Bundle();
			bundle.putString("patient_id", attachment.getPatientId());
			bundle.putString("patient_mrn", attachment.getPatientMRN());
			bundle.putBoolean("call_attachment", isCallingEnabled);
			bundle.putBoolean("KEY_HIDE_CLINICIAN", patDateAttached);
			bundle.putBoolean("pat_rec_att", isOverrideEnabled);
			bundle.putString("device_flag", attachment.getmVisiDevice());
			vitalTableFragment.setArguments(bundle);
			fragmentTransaction.add(R.id.frag_message, vitalTableFragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			break;
		// All three codes build identical arguments, and the type itself is not put in the bundle,
		// so the microbiology screen cannot tell them apart from these arguments.
		case 20:
		case 21:
		case 22:
			fragmentManager = getSupportFragmentManager();
			fragmentTransaction = fragmentManager.beginTransaction();
			MicroBiologyFragment microBiologyFragment = new MicroBiologyFragment();
			bundle = new Bundle();
			bundle.putString("patient_id", attachment.getPatientId());
			bundle.putString("patient_mrn", attachment.getPatientMRN());
			bundle.putBoolean("call_attachment", isCallingEnabled);
			bundle.putBoolean("KEY_HIDE_CLINICIAN", patDateAttached);
			bundle.putBoolean("pat_rec_att", isOverrideEnabled);
			bundle.putString("device_flag", attachment.getmVisiDevice());
			bundle.putString("lab_result_id",attachment.getLabResultId());
			microBiologyFragment.setArguments(bundle);
			fragmentTransaction.add(R.id.frag_message, microBiologyFragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			break;
		case 13:
			fragmentManager = getSupportFragmentManager();
			fragmentTransaction = fragmentManager.beginTransaction();
			PatientImagingGroupFragment imagingGroupFragment = new PatientImagingGroupFragment();
			bundle = new Bundle();
			bundle.putString("patient_id", attachment.getPatientId());
			bundle.putString("patient_mrn", attachment.getPatientMRN());

			bundle.putString("report_name", attachment.getLabResultId());

			bundle.putBoolean("call_attachment", isCallingEnabled);
			bundle.putBoolean("KEY_HIDE_CLINICIAN", patDateAttached);
			bundle.putBoolean("pat_rec_att", isOverrideEnabled);
			imagingGroupFragment.setArguments(bundle);
			fragmentTransaction.add(R.id.frag_message, imagingGroupFragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			break;
		// The three monitor screens carry the device flag, like the vital-sign screens do.
		case 15:
			fragmentManager = getSupportFragmentManager();
			fragmentTransaction = fragmentManager.beginTransaction();
			PatientMonitorDetailsFragment patientMonitorDetailsFragment = new PatientMonitorDetailsFragment();
			bundle = new Bundle();
			bundle.putString("patient_id", attachment.getPatientId());
			bundle.putString("patient_mrn", attachment.getPatientMRN());
			bundle.putBoolean("call_attachment", isCallingEnabled);
			bundle.putBoolean("KEY_HIDE_CLINICIAN", patDateAttached);
			bundle.putBoolean("pat_rec_att", isOverrideEnabled);
			bundle.putString("device_flag", attachment.getmVisiDevice());
			patientMonitorDetailsFragment.setArguments(bundle);
			fragmentTransaction.add(R.id.frag_message, patientMonitorDetailsFragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			break;
		case 16:
			fragmentManager = getSupportFragmentManager();
			fragmentTransaction = fragmentManager.beginTransaction();
			MonitorGraphFragment monitorGraphFragment = new MonitorGraphFragment();
			bundle = new Bundle();
			bundle.putString("patient_id", attachment.getPatientId());
			bundle.putString("patient_mrn", attachment.getPatientMRN());
			bundle.putBoolean("call_attachment", isCallingEnabled);
			bundle.putBoolean("KEY_HIDE_CLINICIAN", patDateAttached);
			bundle.putBoolean("pat_rec_att", isOverrideEnabled);
			bundle.putString("device_flag", attachment.getmVisiDevice());
			monitorGraphFragment.setArguments(bundle);
			fragmentTransaction.add(R.id.frag_message, monitorGraphFragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			break;
		case 17:
			fragmentManager = getSupportFragmentManager();
			fragmentTransaction = fragmentManager.beginTransaction();
			MonitorTableFragment monitorTableFragment = new MonitorTableFragment();
			bundle = new Bundle();
			bundle.putString("patient_id", attachment.getPatientId());
			bundle.putString("patient_mrn", attachment.getPatientMRN());
			bundle.putBoolean("call_attachment", isCallingEnabled);
			bundle.putBoolean("KEY_HIDE_CLINICIAN", patDateAttached);
			bundle.putBoolean("pat_rec_att", isOverrideEnabled);
			bundle.putString("device_flag", attachment.getmVisiDevice());
			monitorTableFragment.setArguments(bundle);
			fragmentTransaction.add(R.id.frag_message, monitorTableFragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			break;
		default:
			break;
		}
	}

	@Override
	public void onPatientReportAttached(EChartReportAttachment attachment) {
		switch (screenMode) {
		case MESSAGE_SELECTION:
			showConversationScreen(null, attachment);
			removeBackStack();
			break;
		case MENU_SELECTION:
			Bundle bundle = new Bundle();
			// currentFragment is reused as BUNDLE_NAME, so the compose screen that receives the
			// attachment is of the same kind the user last chose.
			bundle.putString("BUNDLE_NAME", currentFragment);
			bundle.putString("patient_id", attachment.getPatientId());
			bundle.putString("patient_mrn", attachment.getPatientMRN());
			bundle.putString("patient_name", attachment.getPatientName());
			bundle.putString("report_id", attachment.getReportId());
			bundle.putString("report_name", attachment.getReportName());
			bundle.putString("lab_result_id", attachment.getLabResultId());
			bundle.putString("imaging_report_type", attachment.getReportOrderType());
			bundle.putString("imaging_report_no", attachment.getReportOrderNumber());
			bundle.putString("device_flag", attachment.getmVisiDevice());
			showMessageComposeView(bundle);
			removeBackStack();
			break;
		case BACK_PRESS:
			showConversationScreen("", attachment);
			removeBackStack();
			break;
		default:
			break;
		}
	}

	/**
	 * The attachment must be non-null. This resets the recipient and thread keys and fills every
	 * report key from it, and, as in openConversationScreen, a null search text opens the plain
	 * conversation while any other value opens the search list.
	 */
	public void showConversationScreen(String searchText, EChartReportAttachment attachment){
		FragmentManager fragManager = getSupportFragmentManager();
		FragmentTransaction fragTransaction = fragManager.beginTransaction();


		Bundle bundle = new Bundle();
		bundle.putParcelable("recipient_map", null);
		bundle.putString("recipient_id", null);
		bundle.putString("contact_title", null);
		bundle.putString("contact_fname", null);
		bundle.putString("contact_lname", null);
		bundle.putBoolean("new_message", false);
		bundle.putString("thread_id", null);
		bundle.putBoolean("draft_flag", false);
		bundle.putBoolean("importance", false);
		bundle.putInt("user_away_status", -1);

		bundle.putString("patient_id", attachment.getPatientId());
		bundle.putString("patient_mrn", attachment.getPatientMRN());
		bundle.putString("patient_name", attachment.getPatientName());
		bundle.putString("report_id", attachment.getReportId());
		bundle.putString("report_name", attachment.getReportName());
		bundle.putString("lab_result_id", attachment.getLabResultId());
		bundle.putString("imaging_report_type", attachment.getReportOrderType());
		bundle.putString("imaging_report_no", attachment.getReportOrderNumber());
		bundle.putString("device_flag", attachment.getmVisiDevice());

		bundle.putString("tag_name", null);
		bundle.putString("search_text", searchText);
		if (searchText == null) {
			conversationFragment = new ConversationFragment();
			conversationFragment.setArguments(bundle);
			fragTransaction.replace(R.id.frag_message,
					conversationFragment);
		} else {
			ConversationSearchListFragment searchListFragment = new ConversationSearchListFragment();
			searchListFragment.setArguments(bundle);
			fragTransaction.replace(R.id.frag_message, searchListFragment);
		}
		fragTransaction.commit();
	}

	@Override
	public void onReportViewing() {
		FragmentManager fragManager = getSupportFragmentManager();
		Fragment frag = fragManager
				.findFragmentById(R.id.frag_message);

		if (frag instanceof ConversationFragment) {
			((ConversationFragment) frag).saveScreenState();
		} else if (frag instanceof ConversationSearchListFragment) {
			((ConversationSearchListFragment) frag).saveScreenState();
		}
	}

	@Override
	public void onMessageRecalled() {
		FragmentManager fragManager = getSupportFragmentManager();
		Fragment frag = fragManager.findFragmentById(R.id.frag_message_list);

		if (frag instanceof MessageThreadSearchListFragment) {
			((MessageThreadSearchListFragment) frag).reloadServerMessages();
		}
	}

	@Override
	public void onPatientHeaderTapped(String patientId, String patientMRN,
									  boolean isCallingEnabled, boolean isOverrideEnabled) {

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		PatientHomeFragment patientHomeFragment = new PatientHomeFragment();
		Bundle bundle = new Bundle();
		bundle.putString("patient_id", patientId);
		bundle.putString("patient_mrn", patientMRN);
		bundle.putBoolean("call_attachment", isCallingEnabled);
		bundle.putBoolean("pat_rec_att", isOverrideEnabled);
		patientHomeFragment.setArguments(bundle);
		fragmentTransaction.add(R.id.frag_message, patientHomeFragment);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	/**
	 * popBackStackImmediate with a null name and the inclusive flag pops every entry before
	 * returning, so callers can commit their next screen onto an empty stack.
	 */
	private void removeBackStack() {
		FragmentManager fragManager = getSupportFragmentManager();
		fragManager.popBackStackImmediate(
				null,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	@Override
	public void onContactSelected(Address addressDetails, String nativeContactId,
			String nativeContactName, boolean isSimContact,
			String nativeContactNo, String nativeContactNoType) {
		FragmentManager fragManager = getSupportFragmentManager();
		FragmentTransaction fragTransaction = fragManager.beginTransaction();

		ContactDetailsFragment contactDetailsFragment = new ContactDetailsFragment();
		Bundle bundle = new Bundle();

		bundle.putParcelable("user_details", addressDetails);
		bundle.putString("native_contact_id", nativeContactId);
		bundle.putString("native_contact_name", nativeContactName);
		bundle.putBoolean("native_is_sim_contact", isSimContact);
		bundle.putString("native_contact_no", nativeContactNo);
		bundle.putString("native_contact_no_type", nativeContactNoType);
		bundle.putBoolean("is_from_message", isFromMessage);
		contactDetailsFragment.setArguments(bundle);

		fragTransaction.addToBackStack("user details");
		fragTransaction.add(R.id.frag_message, contactDetailsFragment);
		fragTransaction.commit();

	}

	@Override
	public void openUserDetails(boolean isFromMessage) {
		this.isFromMessage = isFromMessage;
	}

	@Override
	public void addContactToGroup() {
		FragmentManager fragManager = getSupportFragmentManager();
		Fragment frag = fragManager.findFragmentById(R.id.frag_message);
		if (frag instanceof ConversationFragment) {
			if (ContactListFragment.selectedEditableContactList == null) {
				finish();
				return;
			}
			((ConversationFragment) frag)
					.addContact(ContactListFragment.selectedEditableContactList);
		} else if (frag instanceof MessageComposeFragment) {
			if (ContactListFragment.selectedEditableContactList == null) {
				finish();
				return;
			}
			((MessageComposeFragment) frag)
					.addContact(ContactListFragment.selectedEditableContactList);
		}
	}

	/**
	 * A dialog that is already showing is kept, so a second prompt does not stack up. When
	 * unseenCount is above zero the compose-draft wording is used instead of the pending-message
	 * wording.
	 */
	private void showPendingMessageAlert(final int type, final int itemId,
			final ParcelableMap<Contact> recipients,
			final String messageThreadId, final String searchText, final int unseenCount) {
		if (alertDialog == null || !alertDialog.isShowing()) {
			String title = null;
			if (MobileCare.getAppMode() == MobileCare.APP_MODE_MC) {
				title = getString(R.string.mc_app_name);
			} else if (MobileCare.isMCUnifyMixed()) {
				title = getString(R.string.unify_app_name);
			}

			String msg = getString(R.string.pendingMessage);
			if(unseenCount > 0)
			{
				msg = getString(R.string.pendingMessage_compose);	
			}
			alertDialog = new AlertDialog.Builder(this)
					.setTitle(title)
					.setMessage(msg)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Clearing the flag first is what stops the resumed action
									// from prompting again. For example, HEADER_BUTTON_TAP calls
									// OnHeaderButtonTapped again, and this time it takes the else
									// branch.
									ConversationFragment.isPendingMessage = false;
									switch (type) {
									case MENU_SELECTION:
										selectMenu(itemId);
										break;
									case MESSAGE_SELECTION:
										break;
									case BACK_PRESS:
										if(unseenCount > 0)
										{
											// For a compose draft, the base class's back handling
											// runs directly and skips this class's draft check,
											// which would otherwise find the same text and prompt
											// again.
											MCTMessageContainer.super.onBackPressed();
										}
										else
										{
											// For a pending message, onBackPressed runs again.
											// With the flag now cleared, it goes on to the compose
											// and fragment checks.
											onBackPressed();
										}
										break;
									case HEADER_BUTTON_TAP:
										OnHeaderButtonTapped(itemId);
										break;
									default:
										break;
									}

								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// No leaves isPendingMessage set, so the next navigation
									// attempt prompts again.
									alertDialog.dismiss();
								}
							}).create();
		}
		// show is called only on a dialog that is not already visible, whether it is the one just
		// built or one kept from before.
		if (!(alertDialog.isShowing()))
			alertDialog.show();

	}
}
