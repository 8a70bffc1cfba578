/*
 * Drives one screen for creating a conference meeting and for viewing, editing, rescheduling or
 * deleting a stored one. The chosen times live in two Calendars, the app-user invitees in a map
 * keyed by user id, and the repeat choice in several recurrence fields. On the first onStart,
 * initViews wires every widget and presets the start to the next half hour; an incoming conference
 * id then loads the meeting from local storage, fetchMeetingDetails picks an editable form or a
 * read-only view, and inflateMenu sets the toolbar actions. The done action either validates and
 * builds a new meeting in prepareMeeting, or compares the form with the stored meeting in
 * checkRescheduleValue and rescheduleConf. Server calls run in AsyncTasks; on success they adjust
 * local storage or meeting alarms and, when app-user invitees exist, chain a message task that
 * queues a text for them and sends it.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MCPBController;
import com.fenranex.aconyx.mc.custom.view.ContactLabelView;
import com.fenranex.aconyx.mc.custom.view.MCCustomDialog;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.custom.view.MeetingsCalenderFragment;
import com.fenranex.aconyx.mc.custom.view.OnContactRemoveListener;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.ParcelableMap;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mc.view.MCAddEmailToInviteActivity;
import com.fenranex.aconyx.mc.view.MCAddEventScreen;
import com.fenranex.aconyx.mc.view.MCAllContact;
import com.fenranex.aconyx.mc.view.tablet.MCTAddInviteesContainer;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.mmc.MyMeeting;
import com.fenranex.aconyx.mcf.mmc.MyMeetingsAdapter;
import com.fenranex.aconyx.mcf.mmc.Recurrence;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.pager.Message;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;
import com.fenranex.recurringLibrary.Recurring;
import com.fenranex.recurringLibrary.RecurringDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the click handler for most widgets, the remove handler for contact labels, the receiver
 * of participant maps from the add-event screen and the listener for the recurring dialog. All
 * state is held in fields that the UI callbacks and the inner AsyncTask classes share. The message
 * tasks read startCal, endCal, recString and mInviteeMap inside doInBackground, which runs on a
 * pool thread.
 */
public class AddEventFragment extends Fragment implements OnClickListener, OnContactRemoveListener, MCAddEventScreen.SetParticipantsLayout, RecurringDialog.OnRecurringClickListener {
	private static final String TAG = "AddEventFragment";
	private EditText edtTxtTitle;
	private TextView viewTitle;
	private TextView txtViewStartDate;
	private TextView txtViewEndTime;
	private TextView txtViewStartTime;
	private TextView txtViewPatient;
	private TextView txtViewUrl;
	private LinearLayout endTimeLayout;
	private TextView txtViewConfControl;
	private LinearLayout confcontrolLayout;

	private TextView txtViewConfType;
	private TextView txtViewAlert;
	private TextView txtViewDialPin;
	private EditText edtTxtPatient;
	private EditText edtTxtAgenda;
	private EditText edtTxtDialPin;
	private EditText edtTxtUrl;
	private EditText edtParticipantEmail;

	private TextView txtViewInvitees;
	private TextView txtViewTimeZone;
	private TextView txtViewRepeat;
	private TextView inviteesRightArrow;
	private TextView deleteEvent;
	private TextView viewAgenda;
	private TextView viewStartDate;
	private TextView viewStartTime;
	private TextView viewEndTime;
	private TextView viewAlert;
	private TextView viewTimeZone;
	private TextView viewConfType;
	private TextView viewRepeat;
	private TextView viewParticipantsEmail;
	private TextView mTextRemaining;
	private TextView viewConfControl;
	private ScrollView participantsScrollView;

	private Activity actContext;
	private Toolbar toolbar;
	/**
	 * Start and end of the meeting in the device's default zone. setCurrentDateTime creates both,
	 * so no method that reads them may run before initViews. The end may sit on the start's
	 * calendar day even when the meeting crosses midnight; several methods add a day later in that
	 * case.
	 */
	private Calendar startCal;
	private Calendar endCal;
	/**
	 * Invitees who are app users, keyed by user id. The keys become the participant list sent to
	 * the server and the tags and values of the contact labels, and onLabelRemove matches on them.
	 * Each insert with an existing key replaces the entry, so an id appears at most once.
	 */
	private HashMap<String, Contact> mInviteeMap;

	/**
	 * Display strings built by getAvailableTimezonesList in ascending raw-offset order.
	 * currentTimeZonePosition indexes into this array, and getSelectedTimeZone turns the displayed
	 * string back into a TimeZone.
	 */
	private CharSequence[] timeZonesList;
	/**
	 * Built once per instance from the application's string resources. The chosen entry is shown
	 * with the "before" text appended. prepareMeeting and the reschedule tasks split that text on
	 * whitespace and parse the first token with Integer.valueOf, so every entry has to start with
	 * its minute count followed by whitespace.
	 */
	private CharSequence[] alertArray = { MobileCare.app.getString(R.string.five_minutes),
			MobileCare.app.getString(R.string.ten_minutes), MobileCare.app.getString(R.string.fifteen_minutes),
			MobileCare.app.getString(R.string.thirty_minutes) };
	/**
	 * Position 0 is turned into the type string "Audio Only" and position 1 into "Audio/Video",
	 * both in the type dialog and in prepareMeeting.
	 */
	private CharSequence[] confTypeArray = { MobileCare.app.getString(R.string.audio_meeting), MobileCare.app.getString(R.string.video_meeting) };

	/**
	 * Index of the shown zone in timeZonesList; it preselects the zone dialog and is set first by
	 * getAvailableTimezonesList to the device's default zone.
	 */
	private int currentTimeZonePosition;
	private int alertPosition = 0;
	private int confTypePosition = 0;
	/**
	 * Server-side conference type string. The type dialog sets it, prepareMeeting overwrites it
	 * from confTypePosition, and checkRescheduleValue copies it when isConfTypeChange is set.
	 */
	private String confType;

	/**
	 * Display string of the default zone, shown in the zone field by setCurrentDateTime, which
	 * runs after getAvailableTimezonesList.
	 */
	private String currentTimeZoneString;
	private UserAvtarDownloader userAvtarDownloader;

	private LinearLayout participantsLayout;
	/**
	 * Pixel width used so far in the last label row, and the row limit computed once from the
	 * display width; appendLabelView uses both to wrap invitee labels.
	 */
	private int currentWidth;
	private int screenWidth;
	/**
	 * Menu items looked up in inflateMenu. onStart loads a stored meeting before calling
	 * inflateMenu, so updateEntireMeeting and updateSingleInstance may run while these are still
	 * null, which is why they null-check them.
	 */
	private MenuItem updateMenu;
	private MenuItem save;

	private LinearLayout parentArrow;
	private MeetingsCalenderFragment meetingCalenderFragment;
	private MyMeeting meetingDetails;
	/**
	 * Host activity cast in onAttach. It stays null when the activity does not implement the
	 * interface; only the phone branch of the date click dereferences it.
	 */
	private MeetingsDashboardFragment.ShowCalender showCalenderCallBack;
	/**
	 * Search flag and occurrence start time from the arguments. Together with conferenceId they
	 * are the keys for every getMeetingDetails lookup in this class.
	 */
	private boolean isSearchMode;
	private long meetingStartTime;
	/**
	 * Null while a new meeting is being composed. When set, the done action reschedules instead of
	 * creating, labels of saved participants get no remove icon, and the invitee screen receives
	 * the meeting start time.
	 */
	private String conferenceId;
	private RelativeLayout deleteLayout;
	LinearLayout inviteArrowEmails;

	// for Recurring
	private Recurring mRec;
	private RecurringDialog recurringDialog;
	/**
	 * Recurrence choice from the dialog. mRecurringDate holds the formatted until date and
	 * mRepeatUntilEvents the occurrence count; onRecurringClick keeps only one of them, clearing
	 * the other. mRepeatPattern holds "D", "W", "WD" or "Non Recurring", and prepareMeeting sends
	 * the last one as null.
	 */
	private String mRecurringDate;
	private int mRepeatUntilEvents;
	private String mRepeatPattern;

	/**
	 * Human-readable repeat text built by onRecurringClick, appended under the repeat heading in
	 * invite and reschedule messages.
	 */
	private String recString;
	protected static final int TIMEZONE_DIALOG = 100;
	protected static final int ALERT_TIME_DIALOG = 200;
	/**
	 * These literals are shown in the conf-control field, and that field's text is what
	 * prepareMeeting and checkRescheduleValue send. They are also compared with equalsIgnoreCase
	 * to detect the "Duration Expired" case.
	 */
	private CharSequence[] confControlArray = { "Last Participant Disconnect", "Duration Expired" };
	private int confControlPosition = 0;
	/**
	 * Result of checkRescheduleValue: null when nothing changed, otherwise a MyMeeting carrying
	 * only the changed fields. validateRescheduleMeetingTime and SendRescheduledInviteTask read
	 * its start and end times to tell whether timing changed.
	 */
	private MyMeeting updateMeeting = null;
	/**
	 * Time of day joined to the recurring until date when it is converted by
	 * MCUtil.getMeetingDateTimeFormat, for create and for reschedule.
	 */
	public static final String RECURRING_END_TIME = "11:59 PM";
	/**
	 * Set by checkRescheduleValue when the selected zone's display string differs from the device
	 * zone's. It forces time validation and the start and end strings in rescheduleConf even when
	 * no clock time changed.
	 */
	private boolean isTimeZoneUpdated = false;
	/**
	 * Millisecond value of the last selected day: the unrounded current time at first, then the
	 * day picked in onDateSelect. retrieveMeetingDate falls back to it for new meetings.
	 */
	private long dateInMillis;
	/**
	 * Set by updateSingleInstance. It makes setEndTime show an end derived from the original
	 * duration and sends rescheduleConf down the UpdateRecurringMeeting path.
	 */
	private boolean isSingleInstanceUpdate;
	/**
	 * True when the loaded meeting has a repeat pattern; the delete click then asks whether to
	 * delete one occurrence or all.
	 */
	private boolean isRec = false;
	/**
	 * Original meeting length captured by updateSingleInstance; after a single-occurrence move,
	 * UpdateRecurringMeeting rebuilds endCal as the new start plus this length.
	 */
	private long meetingDurationInMillis;
	/**
	 * Set only when the type dialog picks a type that differs, ignoring case, from the stored
	 * meeting's; checkRescheduleValue then copies confType into the diff.
	 */
	private boolean isConfTypeChange;

	/**
	 * Receives the contacts picked in the phone contact list. It is registered in onCreate only
	 * when the device is not a tablet.
	 */
	private final BroadcastReceiver mContactReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each address is keyed by user id. An id already in the map only raises a toast, so
			// duplicates never reach the labels.
			ArrayList<Address> addressList = intent.getParcelableArrayListExtra("addressList");

			Iterator<Address> iterator = addressList.iterator();
			while (iterator.hasNext()) {
				Address address = iterator.next();
				if (mInviteeMap.containsKey(address.getUserId())) {
					Toast.makeText(actContext, R.string.msg_contact_already_added, Toast.LENGTH_SHORT).show();
				} else {
					mInviteeMap.put(address.getUserId(),
									new Contact(address.getUserId(),
												address.getTitle(),
												address.getFirstName(),
												address.getLastName()));
					// Every new id clears all rows and re-adds every label, because addInvitees
					// restarts the row width at zero and expects an empty layout. Adding n new
					// contacts therefore rebuilds the rows n times.
					participantsLayout.removeAllViews();
					addInvitees(mInviteeMap);
				}
			}
		}
	};

	/**
	 * Inflates the layout and sets up the toolbar and its menu. The widgets are looked up later,
	 * in onStart, through the activity once the view is attached. The menu handler reads
	 * conferenceId when clicked, so a stored meeting loaded in onStart makes done reschedule
	 * instead of create.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.add_event_screen, container, false);
		toolbar = (Toolbar) view.findViewById(R.id.secondary_toolbar);
		toolbar.setTitle(R.string.lbl_add_event);
		if (!MobileCare.sIsTablet) {
			toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		}
		toolbar.inflateMenu(R.menu.add_event_menu);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				switch (item.getItemId()) {
					case R.id.action_done:
						if (conferenceId == null) {
							prepareMeeting();
						} else {
							rescheduleConf();
						}
						break;

					// Cancel closes the whole host activity, not only this fragment; on phones
					// inflateMenu hides this item and offers the back arrow instead.
					case R.id.action_cancel:
						actContext.finish();
						break;

					case R.id.action_update:
						showUpdateOptions();
						break;

				}

				return false;
			}

		});
		LogAdapter.debug(TAG, "In AddEventFragment ");

		return view;
	}

	/**
	 * Sets up the phone back arrow and the visibility of the update and done items. With no loaded
	 * meeting, the menu XML defaults stay. For an admin's non-recurring meeting, done shows only
	 * while status is 0. For an admin's recurring meeting, done is hidden and update shows except
	 * while the meeting is under way with a status other than 0. For a meeting the user does not
	 * administer, both are hidden.
	 */
	private void inflateMenu() {
		Menu menu = toolbar.getMenu();
		if (!MobileCare.sIsTablet) {
			toolbar.getMenu().findItem(R.id.action_cancel).setVisible(false);
			toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_black_24dp);
			toolbar.setNavigationOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MCUtil.performClickVibrate();
					actContext.finish();
				}
			});
		}
		updateMenu = menu.findItem(R.id.action_update);
		save = menu.findItem(R.id.action_done);
		if (meetingDetails != null) {
			if (meetingDetails.isAdminMeeting()) {
				// Reads the recurrence without a null check, so a stored admin meeting must carry
				// a Recurrence object here.
				if (meetingDetails.getRecurrence().getRepeatIntervalPattern() == null) {
					if (meetingDetails.getStatus() == 0) {
						updateMenu.setVisible(false);
						save.setVisible(true);
					} else {
						updateMenu.setVisible(false);
						save.setVisible(false);
					}
				} else {
					Calendar cal = Calendar.getInstance();
					// Three time windows against the meeting's start and end: before the start,
					// strictly between start and end, and any other time. The in-progress window
					// alone depends on status.
					if (cal.getTimeInMillis() < meetingDetails.getStartTime()) {
						updateMenu.setVisible(true);
					} else if (cal.getTimeInMillis() > meetingDetails.getStartTime() && cal.getTimeInMillis() < meetingDetails.getEndTime()) {
						if (meetingDetails.getStatus() == 0) {
							updateMenu.setVisible(true);
						} else {
							updateMenu.setVisible(false);
						}
					} else {
						updateMenu.setVisible(true);
					}
					save.setVisible(false);
				}
			} else {
				updateMenu.setVisible(false);
				save.setVisible(false);
			}
		}
	}

	/**
	 * onAttach has already stored actContext by the time this runs, which the
	 * LocalBroadcastManager lookups need. Both receivers are removed again in onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Local broadcast receiver
		if (!MobileCare.sIsTablet) {
			// Only phones listen for picked contacts here; tablets get participants through
			// setParticipants from the add-invitees container.
			IntentFilter filter = new IntentFilter("meeting_contact_name_from_list");
			LocalBroadcastManager.getInstance(actContext).registerReceiver(mContactReceiver, filter);
		}
		// Receives the email list edited in MCAddEmailToInviteActivity and replaces the whole
		// email field with it; a broadcast without the extra leaves the field untouched.
		inviteEmailReciever = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String emailAddress = intent.getStringExtra(MCAddEmailToInviteActivity.KEY_EMAIL_ADDRESS);
				if (emailAddress != null) {
					edtParticipantEmail.setText("");
					edtParticipantEmail.setText(emailAddress);
				}

			}
		};
		/**
		 * Local broadcast receiver for invitee's email addresses.
		 *
		 */
		LocalBroadcastManager.getInstance(actContext).registerReceiver(inviteEmailReciever,
				new IntentFilter(ACTION_BROADCAST_INVITE_EMAILS));

	}

	BroadcastReceiver inviteEmailReciever;
	/**
	 * Action string shared with the sender of the invitee email list; the receiver registered in
	 * onCreate filters on it.
	 */
	public static final String ACTION_BROADCAST_INVITE_EMAILS = "invite_Recieve_from_emails";

	/**
	 * participantsLayout is null only before the first initViews, so this setup runs once per
	 * fragment instance even though onStart repeats after each return to the screen.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (participantsLayout == null) {
			// initViews runs before the arguments are read, so during the first pass conferenceId
			// is still null inside it and the start-time field always gets its click listener.
			initViews();
			Bundle argument = getArguments();
			if (argument != null) {
				conferenceId = argument.getString("conference_id");
				isSearchMode = argument.getBoolean("search_mode");
				meetingStartTime = argument.getLong("meeting_time");

			}
			// A null or empty id means a new meeting. Otherwise the stored meeting is loaded and
			// one of the fill methods overwrites the defaults set by initViews.
			if (conferenceId != null && !conferenceId.equalsIgnoreCase("")) {
				fetchMeetingDetails(conferenceId);
			}
			// Tablets embed the calendar. It is built after the meeting is fetched so
			// retrieveMeetingDate can mark the meeting's date.
			if (MobileCare.sIsTablet) {
				showCurrentMonthView();
			}

			// Runs last so the menu logic sees meetingDetails as loaded above.
			inflateMenu();

		}
	}

	/**
	 * Stores the host activity as the context for all views, dialogs and tasks. The cast is
	 * optional: on a ClassCastException the callback stays null.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.actContext = activity;
		try {
			showCalenderCallBack = (MeetingsDashboardFragment.ShowCalender) activity;
		} catch (ClassCastException e) {

		}
	}

	/**
	 * Unregisters both local receivers; the contact receiver is removed here on tablets as well,
	 * although it was only registered on phones.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(actContext).unregisterReceiver(mContactReceiver);
		LocalBroadcastManager.getInstance(actContext).unregisterReceiver(inviteEmailReciever);
	}

	/**
	 * Drops focus from the title and agenda fields each time the screen resumes. Both fields exist
	 * by now because onStart, which runs before onResume, has called initViews.
	 */
	@Override
	public void onResume() {
		super.onResume();
		edtTxtTitle.clearFocus();
		edtTxtAgenda.clearFocus();
	}

	/**
	 * Finds most widgets through the activity rather than the fragment's own view, so this
	 * fragment's layout must already be attached to the activity when onStart calls this. Beyond
	 * wiring listeners, it creates the invitee map, builds the zone list and presets the date and
	 * times; no fill method can run before it.
	 */
	private void initViews() {
		viewTitle = (TextView) actContext.findViewById(R.id.txt_title);
		txtViewStartTime = (TextView) actContext.findViewById(R.id.txt_time);
		if (this.conferenceId == null) {
			txtViewStartTime.setOnClickListener(this);
		}

		txtViewStartDate = (TextView) actContext.findViewById(R.id.date);
		txtViewStartDate.setOnClickListener(this);

		txtViewEndTime = (TextView) actContext.findViewById(R.id.txt_end_time);
		txtViewEndTime.setOnClickListener(this);
		endTimeLayout = (LinearLayout) actContext.findViewById(R.id.end_time_layout);
		txtViewAlert = (TextView) actContext.findViewById(R.id.txt_alert);
		txtViewAlert.setOnClickListener(this);
		// Default alert is the first entry; alertPosition starts at 0 to match, and the text
		// begins with the minute count that later code parses.
		txtViewAlert.setText(alertArray[0] + " " + getString(R.string.before));

		confcontrolLayout = (LinearLayout) actContext.findViewById(R.id.conf_control_layout);

		txtViewConfType = (TextView) actContext.findViewById(R.id.txt_conf_type);
		viewConfType = (TextView) actContext.findViewById(R.id.view_conf_type);
		// the conference type can only be changed when the allowed type is not audio only
		String permissions = MCController.getInstance().getMeetingConferenceType();
		if (permissions == null || permissions.equalsIgnoreCase("") || permissions.equalsIgnoreCase("Audio Only")) {

		} else {
			// The arrow and the click listener are added only when the permitted conference type
			// is something other than audio only, so in that case the type row stays fixed at the
			// first entry.
			Drawable img = getResources().getDrawable(R.drawable.ic_navigation_arrow_right);
			final Drawable drawable = DrawableCompat.wrap(img);
			DrawableCompat.setTint(drawable, getResources().getColor(R.color.holo_blue_light));
			txtViewConfType.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
			txtViewConfType.setCompoundDrawablePadding(10);
			txtViewConfType.setOnClickListener(this);
		}

		// Shows the first entry by default, matching confTypePosition 0, which prepareMeeting maps
		// to "Audio Only".
		txtViewConfType.setText(confTypeArray[0]);

		txtViewConfControl = (TextView) actContext.findViewById(R.id.txt_conf_control);
		// Default control text is the first entry; prepareMeeting sends "Last Participant
		// Disconnect" as well when the control row is hidden.
		txtViewConfControl.setText(confControlArray[0]);
		txtViewConfControl.setOnClickListener(this);

		txtViewTimeZone = (TextView) actContext.findViewById(R.id.txt_time_zone);
		txtViewTimeZone.setOnClickListener(this);
		txtViewRepeat = (TextView) actContext.findViewById(R.id.txt_repeat);
		viewRepeat = (TextView) actContext.findViewById(R.id.view_repeat);
		// Opens the recurring dialog. For a stored recurring meeting it first seeds the dialog
		// from the stored recurrence; for a new meeting it proposes an until date one month after
		// the start.
		txtViewRepeat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				MCUtil.performClickVibrate();
				Calendar showCal = null;
				// An existing meeting takes the first branch when it is missing, has no
				// Recurrence, or has a repeat pattern. An existing meeting whose Recurrence has a
				// null pattern takes the new-meeting branch and gets the default until date.
				if (conferenceId != null && (meetingDetails == null || meetingDetails.getRecurrence() == null
						|| meetingDetails.getRecurrence().getRepeatIntervalPattern() != null)) {
					// Seeding from the stored meeting happens only while mRec is null. After the
					// user has confirmed the dialog once, mRec is reused and no until date is
					// forced.
					if (mRec == null) {
						Calendar meetingStartDate = Calendar.getInstance();
						if (meetingDetails != null && meetingDetails.getRecurrence() != null
								&& meetingDetails.getRecurrence().getRepeatIntervalPattern() != null) {
							// initialise the recurrence from the existing meeting
							mRec = new Recurring();
							Recurrence meetingRec = meetingDetails.getRecurrence();
							String recInterval = meetingRec.getRepeatIntervalPattern();
							// Inverse of the mapping in onRecurringClick: "Non Recurring" becomes
							// 1001, "D" 1002, "WD" 1004 and "W" 1003. Any other pattern leaves the
							// interval as the Recurring default.
							if (recInterval.equals("Non Recurring"))
								mRec.setRepeatInterval(1001);
							else if (recInterval.equals("D"))
								mRec.setRepeatInterval(1002);
							else if (recInterval.equals("WD"))
								mRec.setRepeatInterval(1004);
							else if (recInterval.equals("W"))
								mRec.setRepeatInterval(1003);
							// No positive occurrence count means the stored recurrence ends on a
							// date. That date is read as three dash-separated numbers, year first,
							// then month, then day.
							if (meetingRec.getRecurringOcurrence() <= 0) {
								String[] timeValue = meetingRec.getRecurringEndDate().split("-");
								// The stored month number is written directly into Calendar.MONTH,
								// which counts from zero; the clone below subtracts one before it
								// goes to the dialog. For a month field of 03, MONTH is first set
								// to 3 and the clone ends at 2.
								meetingStartDate.set(Calendar.YEAR, Integer.valueOf(timeValue[0]));
								meetingStartDate.set(Calendar.MONTH, Integer.valueOf(timeValue[1]));
								meetingStartDate.set(Calendar.DAY_OF_MONTH, Integer.valueOf(timeValue[2]));
								showCal = (Calendar) meetingStartDate.clone();
								int mnth = showCal.get(Calendar.MONTH);
								int yr = showCal.get(Calendar.YEAR);
								mnth = mnth - 1;
								showCal.set(Calendar.MONTH, mnth);
								showCal.set(Calendar.YEAR, yr);
								LogAdapter.debug(TAG, "initViews: UNTIL_DATE: " + showCal.get(Calendar.DAY_OF_MONTH)
										+ " month: " + showCal.get(Calendar.MONTH) + " Year: "
										+ showCal.get(Calendar.YEAR));
								// 2002 selects end-by-date and 2003 end-after-count;
								// onRecurringClick reads the same two codes back.
								mRec.setRepeatUntil(2002);
								mRec.setRepeatUntilDate(showCal);
							} else {
								mRec.setRepeatUntil(2003);
								mRec.setRepeatUntilEvents(meetingRec.getRecurringOcurrence());
								showCal = null;
							}

						}

					} else {
						showCal = null;
					}

				} else {
					// New meetings propose the same day one month after the start as the until
					// date.
					showCal = (Calendar) startCal.clone();
					int mnth = showCal.get(Calendar.MONTH);
					int yr = showCal.get(Calendar.YEAR);
					// December is MONTH 11, so it wraps to MONTH 0 of the next year; any other
					// month simply adds one. For example, MONTH 4 becomes MONTH 5 in the same
					// year.
					if (mnth == 11) {
						yr = yr + 1;
						mnth = 0;
					} else {
						mnth = mnth + 1;
					}
					showCal.set(Calendar.MONTH, mnth);
					showCal.set(Calendar.YEAR, yr);
					LogAdapter.debug(TAG, "initViews: UNTIL_DATE: " + showCal.get(Calendar.DAY_OF_MONTH) + " month: "
							+ showCal.get(Calendar.MONTH) + " Year: " + showCal.get(Calendar.YEAR));
				}

				// With no previous choice the dialog starts from a fresh Recurring; otherwise it
				// reopens with the last confirmed or seeded settings.
				if (mRec == null) {
					recurringDialog = new RecurringDialog(actContext, new Recurring());
				} else {
					recurringDialog = new RecurringDialog(actContext, mRec);
				}
				// showCal stays null when the dialog was seeded with an occurrence count, or when
				// it reopens with an earlier choice, so no until date is forced on it.
				if (showCal != null) {
					recurringDialog.setRecurringDate(showCal);
				}
				recurringDialog.show();
				recurringDialog.setOnRecurringClickListener(AddEventFragment.this);
				MCUtil.hideKeyboard(actContext, view);
			}

		});

		txtViewUrl = (TextView) actContext.findViewById(R.id.txt_url);
		txtViewDialPin = (TextView) actContext.findViewById(R.id.txt_pin);
		txtViewInvitees = (TextView) actContext.findViewById(R.id.lbl_invitees);
		txtViewInvitees.setText(getString(R.string.invitees_header_by_app_name, MCUtil.getAppNameByAppMode()));
		inviteesRightArrow = (TextView) actContext.findViewById(R.id.invitees_right_arrow);
		inviteesRightArrow.setOnClickListener(this);
		parentArrow = (LinearLayout) actContext.findViewById(R.id.parent_arrow);
		parentArrow.setOnClickListener(this);

		participantsLayout = (LinearLayout) actContext.findViewById(R.id.participants_layout);
		participantsScrollView = (ScrollView) actContext.findViewById(R.id.scroll_view);
		txtViewPatient = (TextView) actContext.findViewById(R.id.txt_patient_info);
		viewAgenda = (TextView) actContext.findViewById(R.id.txt_agenda);
		deleteEvent = (TextView) actContext.findViewById(R.id.delete);
		deleteEvent.setOnClickListener(this);
		deleteLayout = (RelativeLayout) actContext.findViewById(R.id.layout_delete);
		deleteLayout.setOnClickListener(this);
		edtTxtTitle = (EditText) actContext.findViewById(R.id.title);
		edtTxtUrl = (EditText) actContext.findViewById(R.id.edt_url);
		edtTxtDialPin = (EditText) actContext.findViewById(R.id.edt_pin);
		edtTxtPatient = (EditText) actContext.findViewById(R.id.edt_patient_info);
		mTextRemaining = (TextView) actContext.findViewById(R.id.agenda_text_remaining);

		edtTxtAgenda = (EditText) actContext.findViewById(R.id.edt_agenda);
		// Live counter under the agenda field.
		edtTxtAgenda.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Counts the raw, untrimmed length after every edit and shows it as count/200;
				// isDataValid checks the trimmed length separately.
				int count = 0;
				count = count + s.length();
				mTextRemaining.setText(count + "/200");

			}
		});

		// The email field and its arrow are looked up in the fragment's own view, unlike the other
		// widgets, which are looked up through the activity.
		edtParticipantEmail = (EditText) getView().findViewById(R.id.participants_email);

		viewStartDate = (TextView) actContext.findViewById(R.id.view_date);
		viewStartTime = (TextView) actContext.findViewById(R.id.view_start_time);
		viewEndTime = (TextView) actContext.findViewById(R.id.view_end_time);
		viewAlert = (TextView) actContext.findViewById(R.id.view_alert);
		viewTimeZone = (TextView) actContext.findViewById(R.id.view_time_zone);
		viewParticipantsEmail = (TextView) actContext.findViewById(R.id.view_participants_email);
		viewConfControl = (TextView) actContext.findViewById(R.id.view_conf_control);
		// Created here, so mContactReceiver and the label methods need initViews to have run
		// first.
		mInviteeMap = new HashMap<>();
		// Must run before setCurrentDateTime, which displays currentTimeZoneString, the value this
		// call sets.
		timeZonesList = getAvailableTimezonesList();

		setCurrentDateTime();
		inviteArrowEmails = (LinearLayout) getView().findViewById(R.id.layout_arrow__invite_email);
		inviteArrowEmails.setOnClickListener(this);

	}

	/**
	 * show option dialog to update meeting in case of recurring meeting.
	 */
	private void showUpdateOptions() {
		// Offered for recurring meetings from the update menu item. Option 0 switches to moving
		// one occurrence and option 1 to editing the whole series.
		CharSequence optionList[] = new CharSequence[]{
				getString(R.string.update_this_meeting),
				getString(R.string.update_all)};

		final AlertDialog dialog = new AlertDialog.Builder(actContext)
				.setItems(optionList, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int selectedIndex) {
						switch (selectedIndex) {
							case 0:
								updateSingleInstance();
								break;

							case 1:
								updateEntireMeeting();
						}
					}
				}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.show();

	}

	/**
	 * Presets a new meeting. The start is now rounded up to the next half hour, and the end is one
	 * hour after the start.
	 */
	private void setCurrentDateTime() {
		startCal = Calendar.getInstance();
		dateInMillis = startCal.getTimeInMillis();
		int minute = startCal.get(Calendar.MINUTE);
		// Minute 0 stays as it is, minutes 1 to 30 go to :30, and 31 to 59 go to the next hour at
		// :00. For example, 10:07 becomes 10:30 and 10:45 becomes 11:00. At 23:45, HOUR_OF_DAY is
		// set to 24, which the lenient Calendar carries into 00:00 of the next day. Seconds and
		// milliseconds are left as they were.
		if (minute > 0 && minute <= 30) {
			startCal.set(Calendar.MINUTE, 30);
		} else if (minute > 30) {
			startCal.set(Calendar.HOUR_OF_DAY, startCal.get(Calendar.HOUR_OF_DAY) + 1);
			startCal.set(Calendar.MINUTE, 0);
		}
		// Reads the adjusted instant and sets it back, so the fields read below come from one
		// recomputed time.
		startCal.setTimeInMillis(startCal.getTimeInMillis());
		String startTime = MCUtil.formatTimeString(startCal.get(Calendar.HOUR_OF_DAY), startCal.get(Calendar.MINUTE));
		txtViewStartTime.setText(startTime);
		// endCal must exist before setEndTime, which only sets its time from startCal.
		endCal = Calendar.getInstance();
		setEndTime(startCal.get(Calendar.HOUR_OF_DAY), startCal.get(Calendar.MINUTE));

		txtViewStartDate.setText(MCFHelper.getInstance(actContext).getMeetingDate(startCal.getTimeInMillis()));

		txtViewTimeZone.setText(currentTimeZoneString);

	}

	/**
	 * Derives the end as the start plus 3,600,000 ms (one hour), so the hour and minute arguments
	 * are not read. A start at 23:30 gives an end at 00:30 on the next day.
	 */
	private void setEndTime(int hourOfDay, int minute) {
		endCal.setTimeInMillis(startCal.getTimeInMillis() + 1000 * 3600);
		String endTime = MCUtil.formatTimeString(endCal.get(Calendar.HOUR_OF_DAY), endCal.get(Calendar.MINUTE));
		txtViewEndTime.setText(endTime);
		// For a stored meeting, the end is put back on the start's day unless the start is PM and
		// the end AM, which is the case of crossing midnight.
		if (this.conferenceId != null) {
			if (!(startCal.get(Calendar.AM_PM) == 1 && endCal.get(Calendar.AM_PM) == 0)) {
				endCal.set(Calendar.DAY_OF_MONTH, startCal.get(Calendar.DAY_OF_MONTH));
			}
		}
		// While one occurrence is being moved, the visible end label is the new start plus the
		// stored duration. For example, an original 45-minute slot moved to start at 14:00 shows
		// an end of 14:45.
		if (isSingleInstanceUpdate) {
			Calendar singleRecCal = Calendar.getInstance();
			long diffInMillis = meetingDetails.getEndTime() - meetingDetails.getStartTime();
			singleRecCal.setTimeInMillis(startCal.getTimeInMillis() + diffInMillis);
			viewEndTime.setText(MCUtil.formatTimeString(singleRecCal.get(Calendar.HOUR_OF_DAY), singleRecCal.get(Calendar.MINUTE)));
		}
	}

	/**
	 * Builds one display string per available zone id. Along the way it records where the default
	 * zone lands, so the zone dialog can preselect it.
	 */
	private CharSequence[] getAvailableTimezonesList() {
		CharSequence[] timeZones = new CharSequence[TimeZone.getAvailableIDs().length];
		String[] availableIds = TimeZone.getAvailableIDs();

		int i = 0;
		List<TimeZone> timeZoneList = new ArrayList<TimeZone>();
		for (String id : availableIds) {
			timeZoneList.add(TimeZone.getTimeZone(id));
		}
		// Collections.sort is stable, so zones with equal raw offsets keep the order that
		// getAvailableIDs returned them in.
		List<TimeZone> sortedList = sortedTimeZoneList(timeZoneList);
		for (TimeZone timeZone : sortedList) {
			if (timeZone.getID().equals(TimeZone.getDefault().getID())) {
				currentTimeZonePosition = i;
				currentTimeZoneString = getTimeZone(timeZone);
			}
			timeZones[i++] = getTimeZone(timeZone);
		}
		// Fallback to formatting the default zone directly when no entry in the sorted list had
		// its id.
		if (currentTimeZoneString.equals("")) {
			currentTimeZoneString = getTimeZone(TimeZone.getDefault());
		}

		return timeZones;
	}

	/**
	 * Sorts in place and returns the same list. Raw offsets are within a day in milliseconds, so
	 * the int subtraction cannot overflow.
	 */
	private List<TimeZone> sortedTimeZoneList(List<TimeZone> list) {
		Collections.sort(list, new Comparator<TimeZone>() {
			@Override
			public int compare(TimeZone firstTimeZone, TimeZone secondTimeZone) {
				return firstTimeZone.getRawOffset() - secondTimeZone.getRawOffset();
			}
		});
		return list;
	}

	/**
	 * Formats a zone as its raw offset, then a line break, then its id. Daylight saving is ignored
	 * because only the raw offset is used.
	 */
	private String getTimeZone(TimeZone timeZone) {
		String timeZoneToDisplay = "";
		long hours = TimeUnit.MILLISECONDS.toHours(timeZone.getRawOffset());
		// Hours are truncated toward zero, and minutes are the absolute remainder. An offset of
		// 19,800,000 ms gives 5 hours and 330 − 300 = 30 minutes, so "(GMT+5:30)". An offset of
		// −12,600,000 ms gives −3 hours and |−210 + 180| = 30 minutes, so "(GMT-3:30)".
		long minutes = Math.abs(TimeUnit.MILLISECONDS.toMinutes(timeZone.getRawOffset()) - TimeUnit.HOURS.toMinutes(hours));
		// Only a whole-hour part of zero lands in the plain "(GMT)" branch, so an offset smaller
		// than one hour in either direction prints no offset.
		if (hours > 0) {
			timeZoneToDisplay = String.format("(GMT+%d:%02d) \n %s", hours, minutes, timeZone.getID());
		} else if (hours < 0) {
			timeZoneToDisplay = String.format("(GMT%d:%02d) \n %s", hours, minutes, timeZone.getID());
		} else {
			timeZoneToDisplay = String.format("(GMT) \n %s", timeZone.getID());
		}
		return timeZoneToDisplay;
	}

	/**
	 * Turns the zone field's text back into a TimeZone by formatting every available id until one
	 * matches. The id is part of the string, so at most one id matches; with no match it returns
	 * the device default zone.
	 */
	private TimeZone getSelectedTimeZone() {
		String displayValue = txtViewTimeZone.getText().toString();
		String[] availableIds = TimeZone.getAvailableIDs();
		for (String id : availableIds) {
			TimeZone selectedTimeZone = MCUtil.getTimeZoneById(id);
			if (getTimeZone(selectedTimeZone).equals(displayValue)) {
				return selectedTimeZone;
			}
		}
		return TimeZone.getDefault();
	}

	/**
	 * The picker opens at startCal's current time in 12-hour mode and changes only the hour and
	 * minute, leaving the date.
	 */
	private void showStartTimePickerDialog() {
		final TimePickerDialog dialog = new TimePickerDialog(actContext, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				startCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
				startCal.set(Calendar.MINUTE, minute);
				String amPm = startCal.get(Calendar.AM_PM) == 0 ? "AM" : "PM";
				// HOUR is 0 for both midnight and noon, so it is shown as 12: 00:15 reads 12:15 AM
				// and 13:05 reads 01:05 PM, given the padding from MCUtil.pad.
				int hours = startCal.get(Calendar.HOUR) == 0 ? 12 : startCal.get(Calendar.HOUR);
				txtViewStartTime.setText(new StringBuilder().append(MCUtil.pad(hours)).append(":")
						.append(MCUtil.pad(minute)).append(" " + amPm));
				// The end follows the start only while the end row is visible; otherwise endCal
				// keeps its previous value.
				if (endTimeLayout.getVisibility() == View.VISIBLE) {
					setEndTime(startCal.get(Calendar.HOUR_OF_DAY), startCal.get(Calendar.MINUTE));
				}
			}
		}, startCal.get(Calendar.HOUR_OF_DAY), startCal.get(Calendar.MINUTE),false);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				MCUtil.hideKeyboard(actContext, mTextRemaining);
			}
		});
		dialog.show();
	}

	/**
	 * Changes only the hour and minute of endCal. The day is handled below and by the one-day
	 * offsets added at validation and send time.
	 */
	private void showEndTimePickerDialog() {
		final TimePickerDialog dialog = new TimePickerDialog(actContext, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				endCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
				endCal.set(Calendar.MINUTE, minute);
				String amPm = endCal.get(Calendar.AM_PM) == 0 ? "AM" : "PM";
				int hours = endCal.get(Calendar.HOUR) == 0 ? 12 : endCal.get(Calendar.HOUR);
				txtViewEndTime.setText(new StringBuilder().append(MCUtil.pad(hours)).append(":")
						.append(MCUtil.pad(minute)).append(" " + amPm));

				// Unless the start is PM and the new end AM, the end is put back on the start's
				// day of month. A 22:00 start with a 01:00 end keeps its day, and later code adds
				// DAY_IN_MILLIS.
				if (!(startCal.get(Calendar.AM_PM) == 1 && endCal.get(Calendar.AM_PM) == 0)) {
					endCal.set(Calendar.DAY_OF_MONTH, startCal.get(Calendar.DAY_OF_MONTH));
				}
			}
		}, endCal.get(Calendar.HOUR_OF_DAY), endCal.get(Calendar.MINUTE), false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				MCUtil.hideKeyboard(actContext, mTextRemaining);
			}
		});

		dialog.show();
	}

	/**
	 * Picking a zone only changes the displayed string and the preselected index;
	 * getSelectedTimeZone parses that string when the meeting is saved.
	 */
	private void showTimeZoneDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(actContext).setTitle(R.string.event_time_zone_label)
				.setSingleChoiceItems(timeZonesList, currentTimeZonePosition, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int position) {
						currentTimeZonePosition = position;
						txtViewTimeZone.setText(timeZonesList[position]);
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * The alert text keeps the entry's leading minute count, which prepareMeeting and the
	 * reschedule tasks parse back.
	 */
	private void showAlertTimeDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(actContext)
				.setTitle(R.string.alert_time_label)
				.setSingleChoiceItems(alertArray, alertPosition, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int position) {
						alertPosition = position;
						txtViewAlert.setText(alertArray[position] + " " + actContext.getString(R.string.before));
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

	}

	/**
	 * Picking "Duration Expired" reveals a hidden end-time row so an end can be set. Picking the
	 * other entry does not hide it again.
	 */
	private void showConfControlDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(actContext)
				.setTitle(R.string.conf_control_label)
				.setSingleChoiceItems(confControlArray, confControlPosition, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int position) {
						confControlPosition = position;
						txtViewConfControl.setText(confControlArray[position]);
						// The literal comparison ties this to the entries of confControlArray;
						// renaming an entry would stop the end row from appearing.
						if (confControlArray[position].toString().equalsIgnoreCase("Duration Expired") && endTimeLayout.getVisibility() == View.GONE) {
							endTimeLayout.setVisibility(View.VISIBLE);
						}
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

	}

	/**
	 * Stores the position and the matching server type string, and shows the label.
	 */
	private void showConfTypeDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(actContext)
				.setTitle(R.string.conf_type_label)
				.setSingleChoiceItems(confTypeArray, confTypePosition, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int position) {
						confTypePosition = position;
						if (confTypePosition == 0) {
							confType = "Audio Only";
						} else {
							confType = "Audio/Video";
						}
						// Only a stored meeting can register a change. meetingDetails is
						// dereferenced here, so with a conferenceId it must already be loaded.
						if (conferenceId != null && !confType.equalsIgnoreCase(meetingDetails.getConferenceType())) {
							isConfTypeChange = true;
						}
						txtViewConfType.setText(confTypeArray[position]);
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Appends one label per map entry in HashMap iteration order, not in insertion order. It
	 * resets the running row width, so callers clear participantsLayout first; otherwise the
	 * labels would go into the old last row with a wrong width count.
	 */
	public void addInvitees(HashMap<String, Contact> inviteeMap) {
		currentWidth = 0;
		if (inviteeMap != null) {
			Iterator<Entry<String, Contact>> iterator = inviteeMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<String, Contact> invitee = iterator.next();
				Contact value = invitee.getValue();
				String name = MCUtil.formatName(value.getTitle(), value.getFirstName(), value.getLastName());
				addInvitee(invitee.getKey(), name, value.getContactType());
			}
		}
	}

	/**
	 * Builds one removable contact label. The key serves as the label value and tag, and
	 * onLabelRemove later uses it to find the label and the map entry.
	 */
	private void addInvitee(String key, String value, Address.PhoneBookType contactType) {
		// Hides the empty-state invitee header as soon as the map has an entry;
		// resetLabelArrangement shows it again when the map empties.
		if (!mInviteeMap.isEmpty()) {
			txtViewInvitees.setVisibility(View.GONE);
		}
		userAvtarDownloader = UserAvtarDownloader.getInstance();
		Bitmap defaultBmp = BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar);
		userAvtarDownloader.setPlaceholder(defaultBmp);
		ContactLabelView labelView = new ContactLabelView(actContext, R.layout.contact_label_view_layout);
		labelView.setLabelText(value);
		// A null contact type means an app user whose avatar is fetched by user id. Any other type
		// goes to the phone-book photo loader, which needs the key to parse as a long.
		if (contactType == null) {
			userAvtarDownloader.fetchUserAvtar(key, labelView.getLabelIcon(), value);
		} else {
			MCPBController.getInstance().loadContactPhoto(actContext, Long.parseLong(key), contactType,
					labelView.getLabelIcon(), value);
		}
		labelView.setLabelTextColor(getResources().getColor(R.color.black));
		labelView.setLabelBackgroundResource(R.drawable.label_border);

		// Participants already saved on a stored meeting get no remove icon, so only newly added
		// ones can be removed while editing.
		if (!(conferenceId != null && meetingDetails.getUmcParticipants().contains(key))) {
			labelView.setRemoveIconResource(R.drawable.cross_icon);
		}

		labelView.setLabelIconVisibility(View.VISIBLE);
		labelView.setLabelValue(key);
		labelView.setTag(key);
		labelView.setOnContactRemoveListener(this);
		appendLabelView(labelView);
	}

	/**
	 * Lays labels out in horizontal rows inside the vertical participants layout, starting a new
	 * row once the running width reaches the limit.
	 */
	private void appendLabelView(ContactLabelView labelView) {
		LinearLayout parentLayout = null;
		if (participantsLayout.getChildCount() == 0) {
			parentLayout = new LinearLayout(actContext);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(5, 5, 5, 5);
			parentLayout.setLayoutParams(params);
			parentLayout.setOrientation(LinearLayout.HORIZONTAL);
			participantsLayout.addView(parentLayout);
		} else {
			parentLayout = (LinearLayout) participantsLayout.getChildAt(participantsLayout.getChildCount() - 1);
		}

		// Measures with UNSPECIFIED specs to get the label's natural width before it is attached;
		// 5 px is added per label for spacing.
		labelView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		currentWidth += labelView.getMeasuredWidth() + 5;
		// Computed once: the display width minus 290 dp on tablets or 70 dp on phones.
		if (screenWidth == 0) {
			DisplayMetrics metrics = new DisplayMetrics();
			actContext.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			if (MobileCare.sIsTablet) {
				screenWidth = metrics.widthPixels
						- (int) MCUtil.convertDpToPixel(290.0f, actContext);
			} else {
				screenWidth = metrics.widthPixels
						- (int) MCUtil.convertDpToPixel(70.0f, actContext);
			}
		}
		// Worked case with a 1,000 px limit and 400 px labels: the first label brings the width to
		// 405, the second to 810, the third to 1,215, which moves it to a new row whose width
		// restarts at 400, and the fourth brings that to 805.
		if (currentWidth >= screenWidth) {
			parentLayout = new LinearLayout(actContext);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(5, 5, 5, 5);
			parentLayout.setLayoutParams(params);
			parentLayout.setOrientation(LinearLayout.HORIZONTAL);
			parentLayout.addView(labelView);
			participantsLayout.addView(parentLayout);
			// The new row's width starts at the label's own width, without the 5 px added on the
			// normal path.
			currentWidth = labelView.getMeasuredWidth();
		} else {
			parentLayout.addView(labelView);
		}
	}

	/**
	 * Rebuilds every row from the map after a removal, so the remaining labels close up the gap.
	 */
	private void resetLabelArrangement() {
		if (mInviteeMap.isEmpty()) {
			txtViewInvitees.setVisibility(View.VISIBLE);
		}
		participantsLayout.removeAllViews();
		currentWidth = 0;
		Iterator<Entry<String, Contact>> iterator = mInviteeMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, Contact> invitee = iterator.next();
			Contact value = invitee.getValue();
			String name = MCUtil.formatName(value.getTitle(), value.getFirstName(), value.getLastName());

			addInvitee(invitee.getKey(), name, value.getContactType());
		}
	}

	// /////// Meeting API's (DB & Server Call) /////////////////////////

	private void prepareMeeting() {
		// Validates the form; only if it passes does it gather the form values and start
		// CreateConferenceTask.
		if (isDataValid()) {
			ArrayList<String> invitees = new ArrayList<String>(mInviteeMap.size());
			Iterator<String> iterator = mInviteeMap.keySet().iterator();
			while (iterator.hasNext()) {
				invitees.add(iterator.next());
			}
			// Splits on ';' or ',' without trimming the pieces. "p;q" gives ["p", "q"], and an
			// empty field gives a single empty string, because String.split returns the whole
			// input when it finds no separator.
			String[] mailIds = edtParticipantEmail.getText().toString().trim().split("[;,]");
			ArrayList<String> inviteesEmail = new ArrayList<String>(mailIds.length);
			for (String email : mailIds) {
				inviteesEmail.add(email);
			}

			// The zone id comes from parsing the zone field's display string, not from
			// currentTimeZonePosition.
			String timeZone = getSelectedTimeZone().getID();
			String title = edtTxtTitle.getText().toString().trim();
			String agenda = edtTxtAgenda.getText().toString().trim();
			String startTime = txtViewStartTime.getText().toString();
			String endTime = txtViewEndTime.getText().toString();
			// The first whitespace-separated token of the alert text is the minute count;
			// CreateConferenceTask parses it with Integer.valueOf.
			String[] alaramTime = txtViewAlert.getText().toString().split("\\s");
			// A hidden control row sends the default rather than whatever text the row holds.
			String confControl = "Last Participant Disconnect";
			if (confcontrolLayout.getVisibility() == View.VISIBLE) {
				confControl = txtViewConfControl.getText().toString().trim();
			}

			long when = 0;
			// Crossing midnight is detected as a PM start with an AM end, and then a day is added
			// to the end date. For a 22:00 start with a 01:00 end, the end date becomes the next
			// day. A start in the 11 PM hour is excluded because its default end, start plus one
			// hour, already lies on the next day in endCal.
			if (startCal.get(Calendar.AM_PM) == 1 && endCal.get(Calendar.AM_PM) == 0 && startCal.get(Calendar.HOUR) != 11) {
				when = DateUtils.DAY_IN_MILLIS;
			}
			String endDateString = MCUtil.formateDate(endCal.getTimeInMillis() + when);
			String dateString = MCUtil.formateDate(startCal.getTimeInMillis());
			if (confTypePosition == 0) {
				confType = "Audio Only";
			} else {
				confType = "Audio/Video";
			}
			// "Non Recurring" goes to the server as no pattern at all.
			if (mRepeatPattern != null) {
				if (mRepeatPattern.trim().equalsIgnoreCase("Non Recurring")) {
					mRepeatPattern = null;
				}
			}
			// Passes either the until date or the count alongside the pattern; onRecurringClick
			// keeps the other one cleared.
			CreateConferenceTask createConferenceTask = new CreateConferenceTask(title, agenda, dateString,
					startTime, endDateString, endTime, timeZone, invitees, inviteesEmail, alaramTime[0],
					confType, confControl, mRepeatPattern, mRecurringDate, mRepeatUntilEvents);
			// Runs on the thread-pool executor rather than the default serial one, so it does not
			// wait behind other AsyncTasks.
			createConferenceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Checks in a fixed order and stops at the first failure, with a toast. The order is:
	 * non-empty title, title characters, time rules, at least one invitee or email, email format,
	 * agenda of at most 100 trimmed characters, agenda characters.
	 */
	private boolean isDataValid() {
		if (edtTxtTitle.getText().toString().trim().length() == 0) {
			// The title message differs when the monitor feature is enabled and not expired; the
			// same license test picks the wording of the duration and delete messages elsewhere.
			if (MCLicenseManager.isMonitorFeatureEnabled() && !MCLicenseManager.isPatientMonitorFeatureExpired()) {
				Toast.makeText(actContext, R.string.err_msg_enter_appointment_title, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(actContext, R.string.err_msg_enter_meeting_title, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		if (!MCUtil.validateMeetingText(edtTxtTitle.getText().toString().trim())) {
			Toast.makeText(actContext, R.string.err_msg_meetings_title, Toast.LENGTH_SHORT).show();
			return false;
		}
		// A new meeting always has its times checked. A reschedule checks them only when the diff
		// changed timing or the zone.
		if (conferenceId == null) {
			if (!validateMeetingTime()) {
				return false;
			}
		} else {
			if (!validateRescheduleMeetingTime()) {
				return false;
			}
		}

		// A meeting needs at least one app-user invitee or some text in the email field.
		if (mInviteeMap.isEmpty() && edtParticipantEmail.getText().toString().trim().length() == 0) {
			Toast.makeText(actContext, R.string.err_msg_enter_invitees, Toast.LENGTH_SHORT).show();
			return false;
		}
		if (edtParticipantEmail.getText().toString().trim().length() != 0 && !validateParticipantsEmail()) {
			Toast.makeText(actContext, R.string.err_msg_invalid_email_id, Toast.LENGTH_SHORT).show();
			return false;
		}
		// The agenda limit applies to the trimmed text, while the on-screen counter shows the
		// untrimmed length.
		if (edtTxtAgenda.getText().toString().trim().length() > 100) {
			Toast.makeText(actContext, R.string.err_msg_agenda_length, Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!MCUtil.validateMeetingAgenda(edtTxtAgenda.getText().toString().trim())) {
			Toast.makeText(actContext, R.string.err_msg_meetings_agenda, Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	/**
	 * Every piece between ';' or ',' must pass MCUtil.isValidEmail once trimmed. Trailing empty
	 * pieces are dropped by String.split, so "p;" is checked as just "p".
	 */
	private boolean validateParticipantsEmail() {
		String[] mailIds = edtParticipantEmail.getText().toString().trim().split("[;,]");
		for (int index = 0; index < mailIds.length; index++) {
			if (!MCUtil.isValidEmail(mailIds[index].trim())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks a new meeting's times: a start on today's day of month must be at least ten minutes
	 * ahead, and the duration must be 10 to 720 minutes.
	 */
	private boolean validateMeetingTime() {
		Calendar currentCal = Calendar.getInstance();
		// The past-time checks apply only when the start's day of month equals today's.
		if (startCal.get(Calendar.DAY_OF_MONTH) == currentCal.get(Calendar.DAY_OF_MONTH)) {
			// Both checks use the start converted for the selected zone by
			// MCUtil.getMillisForTimezone. A start already past gets one message, and a start
			// within the next 600,000 ms (ten minutes) gets another.
			if (currentCal.getTimeInMillis() > MCUtil.getMillisForTimezone(startCal, getSelectedTimeZone())) {
				Toast.makeText(actContext, R.string.err_msg_prev_start_time, Toast.LENGTH_SHORT).show();
				return false;
			} else if (MCUtil.getMillisForTimezone(startCal, getSelectedTimeZone()) < currentCal.getTimeInMillis() + (10 * 60 * 1000)) {
				Toast.makeText(actContext, R.string.err_msg_meeting_create_time, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		// Same midnight rule as in prepareMeeting: a PM start with an AM end adds one day to the
		// end, except for a start in the 11 PM hour.
		if (startCal.get(Calendar.AM_PM) == 1 && endCal.get(Calendar.AM_PM) == 0) {
			long day = DateUtils.DAY_IN_MILLIS;
			if (startCal.get(Calendar.HOUR) == 11) {
				day = 0;
			}
			// The duration is in whole minutes, truncated. A 22:00 start with a 07:00 end gives (9
			// h) = 540 and passes; a 9 min 59 s span gives 9 and fails.
			long diff = ((endCal.getTimeInMillis() + day) - startCal.getTimeInMillis()) / 1000 / 60;
			if (diff < 10 || diff > 720) {
				if (MCLicenseManager.isMonitorFeatureEnabled() && !MCLicenseManager.isPatientMonitorFeatureExpired()) {
					Toast.makeText(actContext, R.string.err_msg_duration_appointment, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(actContext, R.string.err_msg_duration, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		} else {
			long diff = (endCal.getTimeInMillis() - startCal.getTimeInMillis()) / 1000 / 60;
			if (diff < 10 || diff > 720) {
				if (MCLicenseManager.isMonitorFeatureEnabled() && !MCLicenseManager.isPatientMonitorFeatureExpired()) {
					Toast.makeText(actContext, R.string.err_msg_duration_appointment, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(actContext, R.string.err_msg_duration, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks the times of an edited meeting. It reads updateMeeting, so it relies on
	 * rescheduleConf having set it just before calling isDataValid.
	 */
	private boolean validateRescheduleMeetingTime() {
		// Nothing is checked unless the start, the end or the zone changed, so editing only the
		// title skips the time rules.
		if (updateMeeting.getStartTime() > 0 || updateMeeting.getEndTime() > 0 || isTimeZoneUpdated) {
			Calendar currentCal = Calendar.getInstance();
			if (startCal.get(Calendar.DAY_OF_MONTH) == currentCal.get(Calendar.DAY_OF_MONTH)) {
				if (currentCal.getTimeInMillis() > MCUtil.getMillisForTimezone(startCal, getSelectedTimeZone())) {
					Toast.makeText(actContext, R.string.err_msg_prev_start_time, Toast.LENGTH_SHORT).show();
					return false;
				} else if (MCUtil.getMillisForTimezone(startCal, getSelectedTimeZone()) < currentCal.getTimeInMillis() + (10 * 60 * 1000)) {
					Toast.makeText(actContext, R.string.err_msg_meeting_create_time, Toast.LENGTH_SHORT).show();
					return false;
				}
			}
			// The duration is checked only while the end row is visible.
			if (endTimeLayout.getVisibility() == View.VISIBLE) {
				if (startCal.get(Calendar.AM_PM) == 1 && endCal.get(Calendar.AM_PM) == 0) {
					long day = DateUtils.DAY_IN_MILLIS;
					// With a changed clock time, a PM start with an AM end adds a day, except for
					// a start in the 11 PM hour. With only the zone changed, no day is added.
					if (updateMeeting.getStartTime() > 0 || updateMeeting.getEndTime() > 0) {

						if (startCal.get(Calendar.HOUR) == 11) {
							day = 0;
						}
					} else {
						day = 0;
					}
					long diff = ((endCal.getTimeInMillis() + day) - startCal.getTimeInMillis()) / 1000 / 60;
					if (diff < 10 || diff > 720) {
						if (MCLicenseManager.isMonitorFeatureEnabled() && !MCLicenseManager.isPatientMonitorFeatureExpired()) {
							Toast.makeText(actContext, R.string.err_msg_duration_appointment, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(actContext, R.string.err_msg_duration, Toast.LENGTH_SHORT).show();
						}
						return false;
					}
				} else {
					long diff = (endCal.getTimeInMillis() - startCal.getTimeInMillis()) / 1000 / 60;
					if (diff < 10 || diff > 720) {
						if (MCLicenseManager.isMonitorFeatureEnabled() && !MCLicenseManager.isPatientMonitorFeatureExpired()) {
							Toast.makeText(actContext, R.string.err_msg_duration_appointment, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(actContext, R.string.err_msg_duration, Toast.LENGTH_SHORT).show();
						}
						return false;
					}
				}
			}
		}
		return true;
	}

	// /////// Recurring Meeting API's /////////////////////////

	/**
	 *
	 * Recurring call back, when the dialog is dismissed it gives the recurring Object.
	 *
	 */
	@Override
	public void onRecurringClick(final Recurring rec) {
		// Called with the confirmed Recurring. It keeps that object for the next opening of the
		// dialog, stores the server pattern code and until value, and builds the text shown in the
		// repeat field and used in messages.
		mRec = rec;
		StringBuilder recurringString = new StringBuilder();
		// Codes map to patterns: 1001 to "Non Recurring", 1002 to "D", 1003 to "W" and 1004 to
		// "WD". An unknown code leaves mRepeatPattern as it was.
		switch (rec.getRepeatInterval()) {
			case 1001:
				mRepeatPattern = "Non Recurring";
				recurringString.append("Non Recurring");
				break;
			case 1002:

				recurringString.append(actContext.getString(R.string.daily) + ", ");
				mRepeatPattern = "D";
				break;
			case 1003:
				mRepeatPattern = "W";
				recurringString.append(actContext.getString(R.string.weekly) + ", ");
				break;
			case 1004:
				mRepeatPattern = "WD";
				recurringString.append(actContext.getString(R.string.week_days) + ", ");
				break;
		}
		// 2002 ends the series on a date and 2003 after a count, mirroring how the repeat click
		// seeds the dialog.
		int repeatUntil = rec.getRepeatUntil();
		switch (repeatUntil) {
			case 2002:
				Calendar calendar = rec.getRepeatUntilDate();
				if (mRepeatPattern != null) {
					if (!mRepeatPattern.trim().equalsIgnoreCase("Non Recurring")) {
						String untilString = MCFHelper.getInstance(actContext).getOnCallDate(calendar.getTimeInMillis());
						recurringString.append(actContext.getString(R.string.until) + ": " + untilString);
					}
				}
				mRecurringDate = MCUtil.formateDate(calendar.getTimeInMillis());
				// Choosing an until date zeroes the count, so the create and reschedule calls
				// never receive both.
				if (mRepeatUntilEvents != 0) {
					mRepeatUntilEvents = 0;
				}
				break;
			case 2003:
				mRepeatUntilEvents = rec.getRepeatUntilEvents();
				// Choosing a count drops the until date for the same reason.
				if (mRecurringDate != null) {
					mRecurringDate = null;
				}
				if (mRepeatPattern != null) {
					if (!mRepeatPattern.trim().equalsIgnoreCase("Non Recurring")) {
						recurringString.append(actContext.getString(R.string.until) + ": " + mRepeatUntilEvents);
						recurringString.append(" " + actContext.getString(R.string.events));
					}
				}
				break;
		}
		recString = recurringString.toString();
		txtViewRepeat.setText(recurringString.toString());
	}

	/**
	 * Returns a stored message thread for exactly this invitee list, or a fresh id when there is
	 * none. A storage failure is logged and treated as no thread.
	 */
	public static String checkForExistingThread(ArrayList<String> inviteeList) {
		String threadId = null;
		try {
			threadId = MobileCare.getMCStorage().fetchThreadId(inviteeList);
		} catch (UnavailableStorageException e) {
			LogAdapter.trace("checkForExistingThread", e);
		}

		// Several invitees get a group thread id. A single one gets a one-to-one id built from the
		// current user and that invitee, so the list must not be empty; every caller in this class
		// builds it from a non-empty invitee map.
		if (threadId == null) {
			if (inviteeList.size() > 1) {
				threadId = MCUtil.generateMessageThreadId(MobileCare.getAppUser().getUserId(), false);
			} else {
				threadId = MCUtil.generateOneToOneMessageThreadId(MobileCare.getAppUser().getUserId(), inviteeList.get(0));
			}
		}
		return threadId;
	}

	/**
	 * Builds an outgoing message from the current user's profile and the given content, and
	 * inserts it into local storage as pending. Sending happens separately through
	 * MCController.sendPager, which the message tasks call right after this.
	 */
	public static void addMessage(String threadId, String messageId, ArrayList<Contact> receiverList,
								  String priority, String message, String voiceMessageId, String attId,
								  boolean ecFlag, EChartReportAttachment eChartReportAttachment, MyMeeting meetingDetails) {
		UserProfile user = MobileCare.getAppUser();
		Message messageProfile = new Message();
		messageProfile.setThreadId(threadId);
		messageProfile.setId(messageId);
		messageProfile.setEscalationFlag(0);
		messageProfile.setSenderId(user.getUserId());
		messageProfile.setSenderTitle(user.getTitle());
		messageProfile.setSenderFirstName(user.getFirstName());
		messageProfile.setSenderLastName(user.getLastName());
		messageProfile.setSenderDepartment(user.getDepartment());
		messageProfile.setSenderPractice(user.getPractice());
		messageProfile.setSenderLocation(user.getLocation());
		messageProfile.setSenderRole(user.getRole());
		messageProfile.setTagList(new ArrayList<String>());
		messageProfile.setRecipientList(receiverList);
		messageProfile.setMessage(message);
		messageProfile.setPriority(priority);
		messageProfile.setVoiceMessageId(voiceMessageId);
		messageProfile.setImageAttId(attId);
		messageProfile.setNeedEscalation(ecFlag);
		messageProfile.setPatientReportAttachment(eChartReportAttachment);
		messageProfile.setMeetingDetails(meetingDetails);

		// A storage failure is logged and swallowed, so callers still go on to sendPager.
		try {
			MobileCare.getMCStorage().insertOutgoingMessage(messageProfile);
		} catch (UnavailableStorageException e) {
			LogAdapter.trace("insertOutgoingPager", e);
		}
	}

	/**
	 * Handles every widget click routed to the fragment, after vibrating and hiding the keyboard.
	 */
	@Override
	public void onClick(View view) {
		MCUtil.performClickVibrate();
		ParcelableMap<Contact> parcleableInvitees = null;
		int viewId = view.getId();
		MCUtil.hideKeyboard(actContext, view);

		switch (viewId) {
			case R.id.txt_time:
				showStartTimePickerDialog();
				break;

			case R.id.txt_end_time:
				showEndTimePickerDialog();
				break;

			case R.id.invitees_right_arrow:
			case R.id.parent_arrow:
				// Wraps the current invitee map so the picker can show who is already chosen.
				// Tablets open the add-invitees container and pass 0 or the stored meeting's start
				// time; phones open the contact list, whose picks come back through
				// mContactReceiver.
				parcleableInvitees = new ParcelableMap<Contact>(mInviteeMap);
				if (MobileCare.sIsTablet) {

					if (conferenceId == null) {
						MCTAddInviteesContainer
								.actionAddInvitees(actContext, parcleableInvitees, conferenceId, 0);
					} else {
						MCTAddInviteesContainer.actionAddInvitees(actContext, parcleableInvitees, conferenceId,
								meetingDetails.getStartTime());
					}
				} else {
					Intent intent = new Intent(actContext, MCAllContact.class);
					intent.putExtra("contact_type", MCConstants.MY_MEETING_CONTACT);
					startActivity(intent);
				}
				break;

			case R.id.txt_time_zone:
				showTimeZoneDialog();
				break;

			case R.id.txt_alert:
				showAlertTimeDialog();
				break;

			case R.id.date:
				if (!MobileCare.sIsTablet) {
					// Phones ask the host activity to show its calendar; tablets pick the date in
					// the embedded calendar, so the tap does nothing here.
					showCalenderCallBack.showCalender(-2);
				}
				break;

			case R.id.layout_delete:
			case R.id.delete:
				// Recurring meetings first ask whether to delete one occurrence or the whole
				// series.
				if (isRec) {
					showRecDeleteOptionsDialog();
				} else {
					confirmAndDeleteMeeting(false);
				}
				break;

			case R.id.txt_conf_type:
				showConfTypeDialog();
				break;

			case R.id.txt_conf_control:
				showConfControlDialog();
				break;
			// send intent here for invitee email

			case R.id.layout_arrow__invite_email:
				// Hands the current email text to the editor activity; its result returns through
				// inviteEmailReciever.
				String emailAddresses = edtParticipantEmail.getText().toString();
				MCAddEmailToInviteActivity.openActivity(actContext, emailAddresses);
		}
	}

	/**
	 * Confirmation dialog with yes and no buttons; yes runs deleteConference and no just closes.
	 */
	private void confirmAndProceed() {
		final MCCustomDialog alertDialog = new MCCustomDialog(actContext, MCCustomDialog.TYPE_CONFIRM, false, R.string.title_delete_event,
				R.string.msg_delete_event);
		alertDialog.setConfirmationText(R.string.yes);
		alertDialog.setCancelText(R.string.no);
		alertDialog.setOnConfirmationListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				alertDialog.dismiss();
				deleteConference();
			}
		});
		alertDialog.setOnCancelListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				alertDialog.dismiss();

			}
		});
		alertDialog.show();
	}

	/**
	 * Finds the removed label by comparing the tapped view's tag with each label's value across
	 * all rows. It drops that id from the map and rebuilds the rows, stopping after the first
	 * match.
	 */
	@Override
	public void onLabelRemove(View view) {
		boolean isRemoved = false;
		for (int parentIndex = 0; parentIndex < participantsLayout.getChildCount(); parentIndex++) {
			if (isRemoved) {
				break;
			}
			LinearLayout childLayout = (LinearLayout) participantsLayout.getChildAt(parentIndex);
			for (int childIndex = 0; childIndex < childLayout.getChildCount(); childIndex++) {
				ContactLabelView labelView = (ContactLabelView) childLayout.getChildAt(childIndex);
				if (view.getTag().equals(labelView.getLabelValue())) {
					childLayout.removeView(labelView);
					mInviteeMap.remove(labelView.getLabelValue());
					resetLabelArrangement();
					isRemoved = true;
					break;
				}
			}
		}
	}

	/**
	 * Builds the embedded tablet calendar as a child fragment, replacing any previous one in the
	 * calendar container.
	 */
	public void showCurrentMonthView()

	{
		Bundle args = new Bundle();
		ArrayList<String> dates = null;
		// No dates are marked for a new meeting; a stored meeting marks its start date.
		if (conferenceId == null || conferenceId.equalsIgnoreCase("")) {

		} else {
			dates = new ArrayList<String>();
			dates = retrieveMeetingDate();

		}
		args.putStringArrayList("selectedDates", dates);
		// The maximum date is today plus this fixed number of milliseconds; the minimum is today.
		// Both are passed as strings formatted by MCUtil.formateDate.
		long minusMonth = 7689600000L;

		args.putString("_minDateTime",
				MCUtil.formateDate(Calendar.getInstance().getTimeInMillis()));
		args.putString("_maxDateTime",
				MCUtil.formateDate(Calendar.getInstance().getTimeInMillis() + minusMonth));
		if (meetingDetails != null) {
			args.putString("conference_id", conferenceId);

		}
		// Uses the child fragment manager, so the calendar's lifetime is bound to this fragment.
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		meetingCalenderFragment = new MeetingsCalenderFragment();

		meetingCalenderFragment.setArguments(args);

		transaction.replace(R.id.frag_calender, meetingCalenderFragment);
		transaction.commit();
	}

	/**
	 * Returns a one-element list holding the stored meeting's start date, or otherwise the last
	 * selected day.
	 */
	private ArrayList<String> retrieveMeetingDate() {
		ArrayList<String> date = null;
		if (meetingDetails != null) {
			date = new ArrayList<String>();
			date.add(MCUtil.formateDate(meetingDetails.getStartTime()));
		} else {
			date = new ArrayList<String>();
			date.add(MCUtil.formateDate(dateInMillis));
		}
		return date;
	}

	/**
	 * Called when a day is picked. It copies the year, month and day into startCal, and into
	 * endCal while the end row is visible, keeping both clock times.
	 */
	public void onDateSelect(Calendar selectedCal) {
		dateInMillis = selectedCal.getTimeInMillis();
		txtViewStartDate.setText(MCFHelper.getInstance(actContext).getMeetingDate(selectedCal.getTimeInMillis()));
		startCal.set(Calendar.DAY_OF_MONTH, selectedCal.get(Calendar.DAY_OF_MONTH));
		startCal.set(Calendar.MONTH, selectedCal.get(Calendar.MONTH));
		startCal.set(Calendar.YEAR, selectedCal.get(Calendar.YEAR));
		if (endTimeLayout.getVisibility() == View.VISIBLE) {
			endCal.set(Calendar.DAY_OF_MONTH, selectedCal.get(Calendar.DAY_OF_MONTH));
			endCal.set(Calendar.MONTH, selectedCal.get(Calendar.MONTH));
			endCal.set(Calendar.YEAR, selectedCal.get(Calendar.YEAR));

			// A start in the 11 PM hour with an AM end puts the end on the next day. The lenient
			// Calendar carries a day past the month's end into the next month.
			if (startCal.get(Calendar.AM_PM) == 1 && endCal.get(Calendar.AM_PM) == 0 && startCal.get(Calendar.HOUR) == 11) {
				endCal.set(Calendar.DAY_OF_MONTH, startCal.get(Calendar.DAY_OF_MONTH) + 1);
			}
		}

	}

	/**
	 * Replaces the whole invitee map with the one from the tablet container and redraws all
	 * labels.
	 */
	@Override
	public void setParticipants(ParcelableMap<Contact> map) {
		participantsLayout.removeAllViews();
		mInviteeMap = map.getMap();
		addInvitees(mInviteeMap);

	}

	/**
	 * Loads the stored meeting's participant ids from storage and merges them into mInviteeMap,
	 * replacing entries with the same id.
	 */
	private void addParticipantsToMap(MyMeeting meetingDetails) {
		ArrayList<Address> participantList = null;
		try {
			participantList = MobileCare.getMCStorage().getUserDetails(meetingDetails.getUmcParticipants());
		} catch (UnavailableStorageException e) {
			LogAdapter.trace("fetchUmcParticipants", e);
		}
		Iterator<Address> iterator = participantList.iterator();
		while (iterator.hasNext()) {
			Address address = iterator.next();
			mInviteeMap.put(address.getUserId(),
							new Contact(address.getUserId(),
										address.getTitle(),
										address.getFirstName(),
										address.getLastName()));

		}
	}

	/**
	 * Loads the stored meeting, then decides between the editable form and the read-only view.
	 */
	private void fetchMeetingDetails(String conferenceId) {
		try {
			meetingDetails = MobileCare.getMCStorage().getMeetingDetails(conferenceId, isSearchMode, meetingStartTime);
			if (meetingDetails != null) {
				// Only a non-recurring meeting that the user administers and whose status is 0
				// opens for editing. A recurring meeting, a missing Recurrence, or any other
				// status opens read-only, and a recurring meeting is edited later through the
				// update menu.
				if (meetingDetails.getRecurrence() != null && meetingDetails.getRecurrence().getRepeatIntervalPattern() == null) {
					if (meetingDetails.isAdminMeeting() && meetingDetails.getStatus() == 0) {
						updateEntireMeeting();
					} else {
						viewMeeting();
					}
				} else {
					viewMeeting();
				}
			}

		} catch (UnavailableStorageException e) {
			LogAdapter.trace("fetchMeetingDetails", e);
		}
	}

	/**
	 * Fills the editable form from the stored meeting for editing the whole series. The form
	 * values then become the baseline that checkRescheduleValue compares against.
	 */
	private void updateEntireMeeting() {
		if (meetingDetails != null) {
			participantsLayout.removeAllViews();
			String minutes = " " + actContext.getString(R.string.minutes_before);
			startCal.setTimeInMillis(meetingDetails.getStartTime());
			if (meetingDetails.getEndTime() > 0) {
				endCal.setTimeInMillis(meetingDetails.getEndTime());
			}
			// startCal has the device default zone, so the zone shown is the device's zone, not
			// one stored with the meeting.
			TimeZone tz = startCal.getTimeZone();
			long mGMTOffset = tz.getRawOffset();
			// Splits the raw offset into signed hours and minutes for the "%s (GMT%+d:%02d)"
			// display. For example, 19,800,000 ms gives 5 and 30, shown as "<id> (GMT+5:30)".
			int hours = (int) (mGMTOffset / 1000) / 3600;
			int minutes1 = ((int) (mGMTOffset / 1000) % 3600) / 60;

			// Joins the stored email invitees, each followed by " ;". For example, ["p", "q"]
			// becomes "p ;q ;", which splitting on ';' turns back into "p " and "q " for trimming.
			String invitees = "";
			for (String invitee : meetingDetails.getInvitees()) {
				if (!invitee.equalsIgnoreCase("")) {
					invitees = invitees + invitee + " ;";
				}
			}
			toolbar.setTitle(R.string.lbl_event_details);
			Recurrence recurrence = meetingDetails.getRecurrence();
			// Marks a recurring series so the delete click offers single or all.
			if (recurrence.getRepeatIntervalPattern() != null) {
				isRec = true;
			}
			String recStr = createRecString(recurrence);
			// Focuses the title and forces the soft keyboard open for immediate editing.
			edtTxtTitle.requestFocus();
			actContext.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			edtTxtTitle.setText(meetingDetails.getTitle());
			edtTxtAgenda.setText(meetingDetails.getAgenda());
			txtViewStartTime.setText(MCUtil.formatTimeString(startCal.get(Calendar.HOUR_OF_DAY),
					startCal.get(Calendar.MINUTE)));
			txtViewTimeZone.setText(String.format("%s (GMT%+d:%02d)", tz.getID(), hours, minutes1));

			txtViewStartDate.setText(MCFHelper.getInstance(actContext).getMeetingDate(
					startCal.getTimeInMillis()));
			// A stored end of 0 falls back to start plus one hour.
			if (meetingDetails.getEndTime() == 0) {
				endCal.setTimeInMillis(startCal.getTimeInMillis() + 1000 * 3600);
			}
			txtViewEndTime.setText(MCUtil.formatTimeString(endCal.get(Calendar.HOUR_OF_DAY),
					endCal.get(Calendar.MINUTE)));
			// The stored number comes first, so the alert text still parses like the one built by
			// the alert dialog.
			txtViewAlert.setText(meetingDetails.getAlertTime() + minutes);
			// Only the video case sets confTypePosition, because the audio default is already 0.
			if (meetingDetails.getConferenceType().equalsIgnoreCase("Audio Only")) {
				txtViewConfType.setText(getResources().getString(R.string.lbl_audio));
			} else {
				txtViewConfType.setText(getResources().getString(R.string.lbl_video_meeting));
				confTypePosition = 1;
			}

			// Invites
			viewParticipantsEmail.setVisibility(View.GONE);
			edtParticipantEmail.setVisibility(View.VISIBLE);
			edtParticipantEmail.setText(invitees);

			txtViewConfControl.setText(meetingDetails.getConfControl());
			if (recStr != null) {
				txtViewRepeat.setText(recStr);
			}
			// participantsLayout was cleared at the top, so addInvitees starts from empty rows.
			addParticipantsToMap(meetingDetails);
			addInvitees(mInviteeMap);

			parentArrow.setVisibility(View.VISIBLE);
			viewTitle.setVisibility(View.GONE);
			viewAgenda.setVisibility(View.GONE);
			viewStartDate.setVisibility(View.GONE);
			viewStartTime.setVisibility(View.GONE);
			viewEndTime.setVisibility(View.GONE);
			viewTimeZone.setVisibility(View.GONE);
			viewAlert.setVisibility(View.GONE);
			viewConfType.setVisibility(View.GONE);
			viewRepeat.setVisibility(View.GONE);
			edtParticipantEmail.setVisibility(View.VISIBLE);
			edtTxtTitle.setVisibility(View.VISIBLE);
			edtTxtAgenda.setVisibility(View.VISIBLE);
			txtViewStartDate.setVisibility(View.VISIBLE);
			txtViewStartTime.setVisibility(View.VISIBLE);
			txtViewEndTime.setVisibility(View.VISIBLE);
			txtViewAlert.setVisibility(View.VISIBLE);
			txtViewTimeZone.setVisibility(View.VISIBLE);
			txtViewConfType.setVisibility(View.VISIBLE);
			txtViewRepeat.setVisibility(View.VISIBLE);
			edtTxtAgenda.setEnabled(true);
			edtTxtTitle.setEnabled(true);
			if (updateMenu != null) {
				updateMenu.setVisible(false);
			}
			if (save != null) {
				save.setVisible(true);
			}

			// Delete is shown only to the administrator, and only while status is 0 and the start
			// is still in the future.
			if (meetingDetails.isAdminMeeting()) {
				Calendar cal = Calendar.getInstance();
				if (meetingDetails.getStatus() == 0 && cal.getTimeInMillis() < meetingDetails.getStartTime()) {
					deleteLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Builds the repeat text for a stored recurrence. A null recurrence gives null; a missing
	 * pattern gives the non-recurring text. Otherwise it is the pattern's "until" prefix followed
	 * by the formatted end date, or by the occurrence count and the events word. A pattern other
	 * than D, W or WD gives an empty string.
	 */
	private String createRecString(Recurrence recurrence) {
		StringBuilder recString = null;
		String until = null;
		if (recurrence != null) {
			recString = new StringBuilder();
			if (recurrence.getRepeatIntervalPattern() != null) {
				String recoPatter = recurrence.getRepeatIntervalPattern();
				if (recoPatter.trim().equalsIgnoreCase("D")) {
					until = actContext.getString(R.string.daily_until);
				} else if (recoPatter.trim().equalsIgnoreCase("W")) {
					until = actContext.getString(R.string.weekly_until);
				} else if (recoPatter.trim().equalsIgnoreCase("WD")) {
					until = actContext.getString(R.string.week_days_until);
				}
				// A literal "null" end date string counts as no end date, so the occurrence count
				// is used instead.
				if (recurrence.getRecurringEndDate() != null && !recurrence.getRecurringEndDate().trim().equalsIgnoreCase("null")) {
					if (until != null) {
						String recDate = prepareRecurringDateString(recurrence.getRecurringEndDate());
						recString.append(until + recDate);
					}
				} else {
					if (recurrence.getRecurringOcurrence() > 0) {
						if (until != null) {
							recString.append(until + recurrence.getRecurringOcurrence() + " "
									+ actContext.getString(R.string.events));
						}
					}
				}
			} else {
				recString.append(actContext.getString(R.string.non_recurring));
			}

		}
		// The StringBuilder is null only when recurrence was null.
		return recString == null ? null : recString.toString();
	}

	/**
	 * Turns a year-month-day string into "day Mon year", using English month abbreviations. The
	 * month field must be two digits with a leading zero: "07" becomes Jul, while any other value
	 * yields an empty string.
	 */
	private String prepareRecurringDateString(String recurDate) {
		String[] dateTimeArray = recurDate.split("-");
		StringBuilder sb = new StringBuilder();
		String day = dateTimeArray[2];
		String month = dateTimeArray[1];
		String year = dateTimeArray[0];
		if (month.trim().equalsIgnoreCase("01")) {
			sb.append(day + " Jan " + year);
		} else if (month.trim().equalsIgnoreCase("02")) {
			sb.append(day + " Feb " + year);
		} else if (month.trim().equalsIgnoreCase("03")) {
			sb.append(day + " Mar " + year);
		} else if (month.trim().equalsIgnoreCase("04")) {
			sb.append(day + " Apr " + year);
		} else if (month.trim().equalsIgnoreCase("05")) {
			sb.append(day + " May " + year);
		} else if (month.trim().equalsIgnoreCase("06")) {
			sb.append(day + " Jun " + year);
		} else if (month.trim().equalsIgnoreCase("07")) {
			sb.append(day + " Jul " + year);
		} else if (month.trim().equalsIgnoreCase("08")) {
			sb.append(day + " Aug " + year);
		} else if (month.trim().equalsIgnoreCase("09")) {
			sb.append(day + " Sep " + year);
		} else if (month.trim().equalsIgnoreCase("10")) {
			sb.append(day + " Oct " + year);
		} else if (month.trim().equalsIgnoreCase("11")) {
			sb.append(day + " Nov " + year);
		} else if (month.trim().equalsIgnoreCase("12")) {
			sb.append(day + " Dec " + year);
		}
		return sb.toString();
	}

	/**
	 * Shows a stored meeting read-only: it hides every editable widget, shows the view labels and
	 * fills them from the meeting.
	 */
	private void viewMeeting() {
		if (meetingDetails != null) {
			startCal.setTimeInMillis(meetingDetails.getStartTime());
			if (meetingDetails.getEndTime() > 0) {
				endCal.setTimeInMillis(meetingDetails.getEndTime());
			}
			TimeZone tz = startCal.getTimeZone();
			long mGMTOffset = tz.getRawOffset();
			int hours = (int) (mGMTOffset / 1000) / 3600;
			int minutes1 = ((int) (mGMTOffset / 1000) % 3600) / 60;

			String invitees = "";
			for (String invitee : meetingDetails.getInvitees()) {
				if (!invitee.equalsIgnoreCase("")) {
					invitees = invitees + invitee + " ;";
				}
			}
			toolbar.setTitle(R.string.lbl_event_details);
			Recurrence recurrence = meetingDetails.getRecurrence();
			// Unlike the editable fills, this checks for a null Recurrence before reading its
			// pattern.
			if (recurrence != null && recurrence.getRepeatIntervalPattern() != null) {
				isRec = true;
			}
			String recStr = createRecString(recurrence);

			viewTitle.setVisibility(View.VISIBLE);
			viewAgenda.setVisibility(View.VISIBLE);
			viewStartDate.setVisibility(View.VISIBLE);
			viewStartTime.setVisibility(View.VISIBLE);
			viewEndTime.setVisibility(View.VISIBLE);
			viewTimeZone.setVisibility(View.VISIBLE);
			viewAlert.setVisibility(View.VISIBLE);
			viewConfType.setVisibility(View.VISIBLE);

			edtTxtTitle.setVisibility(View.GONE);
			edtTxtAgenda.setVisibility(View.GONE);
			txtViewStartDate.setVisibility(View.GONE);
			txtViewStartTime.setVisibility(View.GONE);
			txtViewEndTime.setVisibility(View.GONE);
			txtViewAlert.setVisibility(View.GONE);
			txtViewTimeZone.setVisibility(View.GONE);
			txtViewConfType.setVisibility(View.GONE);
			txtViewConfControl.setVisibility(View.GONE);
			txtViewRepeat.setVisibility(View.GONE);

			// Hiding the arrow row stops the invitee picker from being opened in read-only mode.
			parentArrow.setVisibility(View.GONE);
			viewAlert.setText(meetingDetails.getAlertTime() + " minutes before");
			viewTitle.setText(meetingDetails.getTitle());
			viewAgenda.setText(meetingDetails.getAgenda());
			viewStartDate.setText(MCFHelper.getInstance(actContext).getMeetingDate(
					startCal.getTimeInMillis()));

			viewStartTime.setText(MCUtil.formatTimeString(startCal.get(Calendar.HOUR_OF_DAY), startCal.get(Calendar.MINUTE)));
			if (meetingDetails.getEndTime() == 0) {
				endCal.setTimeInMillis(startCal.getTimeInMillis() + 1000 * 3600);
			}
			viewEndTime.setText(MCUtil.formatTimeString(endCal.get(Calendar.HOUR_OF_DAY), endCal.get(Calendar.MINUTE)));

			viewTimeZone.setText(String.format("%s (GMT%+d:%02d)", tz.getID(), hours, minutes1));
			if (meetingDetails.getConferenceType().equalsIgnoreCase("Audio Only")) {
				viewConfType.setText(getResources().getString(R.string.lbl_audio));
			} else {
				viewConfType.setText(getResources().getString(R.string.lbl_video_meeting));
			}
			// Invites
			viewParticipantsEmail.setText(invitees);
			viewParticipantsEmail.setVisibility(View.VISIBLE);
			viewParticipantsEmail.setEnabled(false);
			edtParticipantEmail.setVisibility(View.GONE);
			viewConfControl.setVisibility(View.VISIBLE);

			viewConfControl.setText(meetingDetails.getConfControl());
			viewRepeat.setVisibility(View.VISIBLE);
			if (recStr != null) {
				viewRepeat.setText(recStr);
			}
			// Labels are still drawn so the participants are visible. Saved participants get no
			// remove icon because their ids are in the meeting's participant list.
			addParticipantsToMap(meetingDetails);
			addInvitees(mInviteeMap);

			if (meetingDetails.isAdminMeeting()) {
				Calendar cal = Calendar.getInstance();
				if (meetingDetails.getStatus() == 0 && cal.getTimeInMillis() < meetingDetails.getStartTime()) {
					deleteLayout.setVisibility(View.VISIBLE);
				}
			}

		}
		// An agenda equal to the placeholder string from MyMeetingsAdapter is shown as blank. The
		// "" + prefix turns a null agenda into "null" instead of failing the comparison.
		if (("" + meetingDetails.getAgenda()).equalsIgnoreCase(MyMeetingsAdapter.getReversedStringOfAgenda())) {
			viewAgenda.setText("");
		}
	}

	/**
	 * Deletes the whole meeting: it reloads it from storage by the same keys used to open the
	 * screen, then refuses or starts DeleteConferenceTask depending on the cutoff.
	 */
	private void deleteConference() {
		if (conferenceId == null || conferenceId.equalsIgnoreCase("")) {
			return;
		}
		MyMeeting meeting = null;
		try {
			meeting = MobileCare.getMCStorage().getMeetingDetails(conferenceId, isSearchMode, meetingStartTime);
			meeting.setConferenceId(conferenceId);
		} catch (UnavailableStorageException e) {
			e.printStackTrace();
		}

		if (meeting != null) {
			// The cutoff is 300,000 ms (five minutes) before the start. A meeting starting at T
			// can be deleted only while the current time is at most T minus five minutes.
			long cutOffTime = meeting.getStartTime() - (300 * 1000);

			if (System.currentTimeMillis() > cutOffTime) {
				if (MCLicenseManager.isMonitorFeatureEnabled()
						&& !MCLicenseManager.isPatientMonitorFeatureExpired()) {
					Toast.makeText(actContext, R.string.msg_not_delete_appointment, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(actContext, R.string.msg_not_delete_event, Toast.LENGTH_LONG).show();
				}
			} else {
				DeleteConferenceTask task = new DeleteConferenceTask(meeting);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	/**
	 * Deletes the meeting on the server, then locally, then tells the invitees.
	 */
	private class DeleteConferenceTask extends AsyncTask<String, Void, MyMeeting> {

		private MCCustomProgressDialog conferenceProgressDialog;
		private MyMeeting meeting;

		public DeleteConferenceTask(MyMeeting meeting) {
			super();
			this.meeting = meeting;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (conferenceProgressDialog != null && conferenceProgressDialog.isShowing()) {
				return;
			}
			if (MCLicenseManager.isMonitorFeatureEnabled()
					&& !MCLicenseManager.isPatientMonitorFeatureExpired()) {
				conferenceProgressDialog = new MCCustomProgressDialog(actContext, false,
						R.string.msg_deleting_conference_appointment);
			} else {
				conferenceProgressDialog = new MCCustomProgressDialog(actContext, false,
						R.string.msg_deleting_conference);
			}
			conferenceProgressDialog.show();
		}

		@Override
		protected MyMeeting doInBackground(String... params) {
			MyMeeting meeting = null;
			try {
				// The local row and the scheduled notification are removed only when the server
				// reply carries a conference id. A NetworkException leaves meeting null, which
				// onPostExecute reports as a connection error.
				meeting = MCController.getInstance().deleteConference(this.meeting.getConferenceId());
				if (meeting.getConferenceId() != null) {
					try {
						MobileCare.getMCStorage().deleteMeeting(this.meeting.getConferenceId(),
								this.meeting.getStartTime());
						MCController.getInstance().cancelMeetingNotification(actContext, this.meeting.getConferenceId());
					} catch (UnavailableStorageException e) {
						e.printStackTrace();
					}

				}
			} catch (NetworkException e) {
				LogAdapter.error("DeleteConferenceTask", e.getNwErrorCode().getValue());
			}
			return meeting;
		}

		@Override
		protected void onPostExecute(MyMeeting meeting) {
			super.onPostExecute(meeting);
			// Three outcomes: no reply, a server status message, or success. On success with
			// app-user participants, a delete message is sent and that task finishes the activity;
			// with none, the activity finishes at once.
			if (meeting == null) {
				Toast.makeText(actContext, actContext.getString(R.string.server_connection_error) + ". "
						+ actContext.getString(R.string.internet_down_msg), Toast.LENGTH_LONG).show();
			} else if (meeting.getResponseStatus() != null) {
				Toast.makeText(actContext, meeting.getResponseStatus(), Toast.LENGTH_LONG).show();
			} else {
				// Copies the type from the server reply onto the local meeting so the delete
				// message carries it.
				this.meeting.setConferenceType(meeting.getConferenceType());
				if (!this.meeting.getUmcParticipants().isEmpty()) {
					SendDeleteConfMessage messageTask = new SendDeleteConfMessage(this.meeting, false);
					messageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					actContext.finish();
				}
			}
			// Dismissed last; the message task, if one started, has already shown its own dialog,
			// because executeOnExecutor runs onPreExecute synchronously.
			if (conferenceProgressDialog != null && conferenceProgressDialog.isShowing()) {
				conferenceProgressDialog.dismiss();
			}
		}
	}

	/**
	 * Compares the form with the stored meeting. It returns null when nothing differs, otherwise a
	 * new MyMeeting holding only the changed values, with unchanged numbers left at 0 and
	 * unchanged objects at null. If only the alert changes from 5 to 10, the result carries alert
	 * time 10 and zero start and end.
	 */
	private MyMeeting checkRescheduleValue(MyMeeting meeting) {
		MyMeeting newMeeting = null;
		String title = edtTxtTitle.getText().toString().trim();
		String agenda = edtTxtAgenda.getText().toString().trim();
		String startTime = txtViewStartTime.getText().toString();
		String endTime = txtViewEndTime.getText().toString();
		String confControl = txtViewConfControl.getText().toString();
		TimeZone timezone = getSelectedTimeZone();
		long mGMTOffset = timezone.getRawOffset();
		int hours = (int) (mGMTOffset / 1000) / 3600;
		int minutes = ((int) (mGMTOffset / 1000) % 3600) / 60;
		String timeZone = String.format("%s (GMT%+d:%02d)", timezone.getID(), hours, minutes);
		String[] alarmTime = txtViewAlert.getText().toString().split("\\s");
		// Email pieces are trimmed and empty ones dropped, so "p ;q ;" yields ["p", "q"] for
		// comparison with the stored list.
		String[] inviteesEmail = edtParticipantEmail.getText().toString().trim().split("[;,]");
		ArrayList<String> inviteesList = new ArrayList<String>(inviteesEmail.length);
		for (String invitee : inviteesEmail) {
			if (!invitee.equalsIgnoreCase("")) {
				invitee = invitee.trim();
				inviteesList.add(invitee);
			}
		}
		// Current app-user ids, compared below against the stored participants.
		ArrayList<String> umcParticipantList = new ArrayList<String>(mInviteeMap.size());
		Iterator<Entry<String, Contact>> iterator = mInviteeMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, Contact> key = iterator.next();
			umcParticipantList.add(key.getKey());
		}

		// Date and start time are compared as formatted strings, so a change of only seconds or
		// milliseconds does not count.
		String dateString = MCUtil.formateDate(meeting.getStartTime());
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(meeting.getStartTime());
		TimeZone dbTimezone = calendar.getTimeZone();
		// The stored-side zone string uses the device zone's hours but the minutes of the selected
		// zone, and is compared as text with the selected zone's string.
		int dbOffset = dbTimezone.getRawOffset();
		int dbHours = dbOffset / 1000 / 3600;
		String dbTimeZone = String.format("%s (GMT%+d:%02d)", dbTimezone.getID(), dbHours, minutes);
		Calendar calendar2 = Calendar.getInstance();
		calendar2.setTimeInMillis(meeting.getEndTime());
		ArrayList<String> addedPariticipantList = null;
		ArrayList<String> newInvitees = null;
		// Title and agenda changes are detected case-insensitively, so a change in letter case
		// alone is not sent.
		if (!title.equalsIgnoreCase(meeting.getTitle())) {
			if (newMeeting == null) {
				newMeeting = new MyMeeting();
			}
			newMeeting.setTitle(title);
		}
		if (!agenda.equalsIgnoreCase(meeting.getAgenda())) {
			if (newMeeting == null) {
				newMeeting = new MyMeeting();
			}
			newMeeting.setAgenda(agenda);
		}
		// A new date and a new start time both record startCal, and endCal as well while the end
		// row is visible, so a moved meeting keeps its end in step.
		if (!(dateString.equalsIgnoreCase(MCUtil.formateDate(startCal.getTimeInMillis())))) {
			if (newMeeting == null) {
				newMeeting = new MyMeeting();
			}
			newMeeting.setStartTime(startCal.getTimeInMillis());
			if (endTimeLayout.getVisibility() == View.VISIBLE) {
				newMeeting.setEndTime(endCal.getTimeInMillis());
			}
		}
		if (!(startTime.equalsIgnoreCase(MCUtil.formatTimeString(calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE))))) {
			if (newMeeting == null) {
				newMeeting = new MyMeeting();
			}
			newMeeting.setStartTime(startCal.getTimeInMillis());
			if (endTimeLayout.getVisibility() == View.VISIBLE) {
				newMeeting.setEndTime(endCal.getTimeInMillis());
			}
		}

		// The end is compared with the stored end's clock time only while the end row is visible.
		if (endTimeLayout.getVisibility() == View.VISIBLE) {
			if (!(endTime.equalsIgnoreCase(MCUtil.formatTimeString(calendar2.get(Calendar.HOUR_OF_DAY),
					calendar2.get(Calendar.MINUTE))))) {
				if (newMeeting == null) {
					newMeeting = new MyMeeting();
				}
				newMeeting.setEndTime(endCal.getTimeInMillis());
			}

		}

		// A zone change creates the diff but stores no zone in it; rescheduleConf reads
		// isTimeZoneUpdated and the zone field instead.
		if (!(timeZone.equalsIgnoreCase(dbTimeZone))) {
			if (newMeeting == null) {
				newMeeting = new MyMeeting();
			}
			isTimeZoneUpdated = true;
		}

		// The first token of the alert text is compared with the stored minutes; a changed value
		// is parsed back to an int.
		if (!alarmTime[0].equalsIgnoreCase("" + meeting.getAlertTime())) {
			if (newMeeting == null) {
				newMeeting = new MyMeeting();
			}
			newMeeting.setAlertTime(Integer.valueOf(alarmTime[0]));
		}
		// Only ids missing from the stored participant list are collected, so the diff lists added
		// app users, not the full set.
		if (umcParticipantList.size() > 0) {
			Iterator<String> newItr = umcParticipantList.iterator();
			while (newItr.hasNext()) {
				String participant = newItr.next();
				if (!meeting.getUmcParticipants().contains(participant)) {
					if (newMeeting == null) {
						newMeeting = new MyMeeting();
					}
					if (addedPariticipantList == null) {
						addedPariticipantList = new ArrayList<String>();
					}
					if (addedPariticipantList != null) {
						addedPariticipantList.add(participant);
					}
					newMeeting.setUmcParticipants(addedPariticipantList);
				}
			}
		}
		// Email invitees are collected the same way: only those not already stored.
		if (inviteesList.size() > 0) {
			Iterator<String> newItr = inviteesList.iterator();
			while (newItr.hasNext()) {
				String invitee = newItr.next();
				if (!meeting.getInvitees().contains(invitee)) {
					if (newMeeting == null) {
						newMeeting = new MyMeeting();
					}
					if (newInvitees == null) {
						newInvitees = new ArrayList<String>();
					}
					if (newInvitees != null) {
						newInvitees.add(invitee);
					}
					newMeeting.setInvitees(newInvitees);
				}
			}
		}

		// The type is sent only after the dialog flagged a real change.
		if (isConfTypeChange) {
			if (newMeeting == null) {
				newMeeting = new MyMeeting();
			}
			newMeeting.setConferenceType(confType);
		}

		// Choosing "Duration Expired" also sends the current end, since that control depends on an
		// end time.
		if ((!confControl.equalsIgnoreCase(meeting.getConfControl()))) {
			if (newMeeting == null) {
				newMeeting = new MyMeeting();
			}

			if (confControl.equalsIgnoreCase("Duration Expired")) {
				newMeeting.setEndTime(endCal.getTimeInMillis());
			}
			newMeeting.setConfControl(confControl);
		}
		// Recurrence changes only create the diff so that rescheduleConf proceeds; the new
		// pattern, date and count travel in the mRepeat fields. Adding a pattern to a
		// non-recurring meeting needs an until date or a positive count, and an existing series
		// counts as changed when its pattern, end date or occurrence count differs.
		if (meeting.getRecurrence() != null) {
			Recurrence rec = meeting.getRecurrence();
			if (rec.getRepeatIntervalPattern() == null) {
				if (mRepeatPattern != null) {
					if (mRecurringDate != null || mRepeatUntilEvents > 0) {
						if (newMeeting == null) {
							newMeeting = new MyMeeting();
						}
					}
				}
			} else {
				if (mRepeatPattern != null && !(rec.getRepeatIntervalPattern().equalsIgnoreCase(mRepeatPattern))) {
					if (newMeeting == null) {
						newMeeting = new MyMeeting();
					}
				} else if (mRecurringDate != null && rec.getRecurringEndDate() != null
						&& !rec.getRecurringEndDate().equalsIgnoreCase(mRecurringDate)) {
					if (newMeeting == null) {
						newMeeting = new MyMeeting();
					}
				} else {
					if (mRepeatUntilEvents > 0) {
						if (rec.getRecurringOcurrence() != mRepeatUntilEvents) {
							if (newMeeting == null) {
								newMeeting = new MyMeeting();
							}
						}
					}
				}
			}

		}

		return newMeeting;
	}

	/**
	 * Handles done for a stored meeting: it diffs the form, validates, then starts either the
	 * single-occurrence update or the full reschedule. With no diff, only a toast is shown.
	 */
	private void rescheduleConf() {
		if (meetingDetails != null) {
			updateMeeting = checkRescheduleValue(meetingDetails);
		}
		if (updateMeeting != null) {

			// When timing changed and the meeting does not cross midnight, the end is moved to the
			// start's date. The following set calls write back each time field's own value, so the
			// end's time of day stays. For example, a start moved to another day at 09:00 with an
			// end at 10:00 gives an end at 10:00 on the start's new day.
			if (((updateMeeting.getStartTime() > 0 || updateMeeting.getEndTime() > 0) && !(startCal.get(Calendar.AM_PM) == 1 && endCal
					.get(Calendar.AM_PM) == 0))) {
				endCal.set(Calendar.YEAR, startCal.get(Calendar.YEAR));
				endCal.set(Calendar.MONTH, startCal.get(Calendar.MONTH));
				endCal.set(Calendar.DAY_OF_MONTH, startCal.get(Calendar.DAY_OF_MONTH));
				endCal.set(Calendar.HOUR_OF_DAY, endCal.get(Calendar.HOUR_OF_DAY));
				endCal.set(Calendar.HOUR, endCal.get(Calendar.HOUR));
				endCal.set(Calendar.MINUTE, endCal.get(Calendar.MINUTE));
				endCal.set(Calendar.SECOND, endCal.get(Calendar.SECOND));
				endCal.set(Calendar.MILLISECOND, endCal.get(Calendar.MILLISECOND));
				endCal.set(Calendar.AM_PM, endCal.get(Calendar.AM_PM));
			}
			if (isDataValid()) {
				// Day offset added only to the end string sent to the server, using the same
				// midnight rule as creation, and only when timing changed.
				long when = 0;
				if (startCal.get(Calendar.AM_PM) == 1
						&& endCal.get(Calendar.AM_PM) == 0
						&& (updateMeeting.getStartTime() > 0 || updateMeeting.getEndTime() > 0)) {
					if (startCal.get(Calendar.HOUR) != 11) {
						when = DateUtils.DAY_IN_MILLIS;
					}
				}
				// A single occurrence can only be moved; with no new start and no zone change
				// there is nothing to send.
				if (isSingleInstanceUpdate) {
					if (updateMeeting.getStartTime() == 0 && !isTimeZoneUpdated) {
						Toast.makeText(actContext, actContext.getString(R.string.msg_not_updated_value),
								Toast.LENGTH_LONG).show();
					} else {
						// Identifies the occurrence by its stored date and time, and sends the new
						// date, time and zone id alongside.
						String date = MCUtil.formateDate(meetingDetails.getStartTime());
						String time = MCFHelper
								.getInstance(actContext).getOnCallTime(meetingDetails.getStartTime());
						String newDAte = MCUtil.formateDate(startCal.getTimeInMillis());
						String newTime = MCUtil.formatTimeString(startCal.get(Calendar.HOUR_OF_DAY),
								startCal.get(Calendar.MINUTE));
						UpdateRecurringMeeting updateTask = new UpdateRecurringMeeting(date, time, newDAte, newTime,
								getSelectedTimeZone().getID(), true);
						updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}

				} else {
					boolean isReschedule;
					String startTime = null;
					String endTime = null;
					// Start and end are sent as "date time zoneId" strings only when they changed
					// or the zone did; isReschedule records that timing changed, which selects the
					// rescheduled wording in the message.
					if (updateMeeting.getStartTime() != 0 || isTimeZoneUpdated) {
						startTime = MCUtil.formateDate(startCal.getTimeInMillis())
								+ " "
								+ MCUtil.formatTimeString(startCal.get(Calendar.HOUR_OF_DAY),
										startCal.get(Calendar.MINUTE)) + " " + getSelectedTimeZone().getID();
						isReschedule = true;
					} else {
						isReschedule = false;
					}
					if (endTimeLayout.getVisibility() == View.VISIBLE) {
						if (updateMeeting.getEndTime() != 0 || isTimeZoneUpdated) {
							endTime = MCUtil.formateDate(endCal.getTimeInMillis() + when)
									+ " "
									+ MCUtil.formatTimeString(endCal.get(Calendar.HOUR_OF_DAY),
											endCal.get(Calendar.MINUTE)) + " "
									+ getSelectedTimeZone().getID();
							isReschedule = true;
						}
					}
					// The until date is expanded with RECURRING_END_TIME in the selected zone, as
					// at creation.
					String recEndDate = null;
					if (mRecurringDate != null) {
						recEndDate = MCUtil.getMeetingDateTimeFormat(mRecurringDate, RECURRING_END_TIME,
								getSelectedTimeZone().getID());
					}
					// Unchanged fields stay null in the diff, so only changes reach the server
					// call.
					RescheduleConferenceTask task = new RescheduleConferenceTask(conferenceId,
							updateMeeting.getTitle(), updateMeeting.getAgenda(), startTime,
							endTime, updateMeeting.getUmcParticipants(), updateMeeting.getInvitees(),
							"" + updateMeeting.getAlertTime(), updateMeeting.getConferenceType(),
							updateMeeting.getConfControl(), mRepeatPattern, recEndDate, mRepeatUntilEvents,
							isReschedule);
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}

			}
		} else {
			Toast.makeText(actContext, actContext.getString(R.string.msg_not_updated_value), Toast.LENGTH_LONG)
					.show();
		}

	}

	/**
	 * Creates the meeting on the server from the values gathered in prepareMeeting. On success it
	 * sets the reminder alarms, stores the meeting locally and sends invites to app-user
	 * participants.
	 */
	public class CreateConferenceTask extends AsyncTask<String, Void, MyMeeting> {

		/**
		 * Prefix of a server status that triggers a fresh attempt; the reschedule and
		 * single-occurrence tasks check it too.
		 */
		private static final String INVALID_KEY = "Invalid key";

		private MCCustomProgressDialog conferenceProgressDialog;

		private String meetingTitle;

		private String meetingAgenda;

		private String startDate;

		private String startTime;

		private String endDate;

		private String endTime;

		private String timeZone;

		private ArrayList<String> umcParticipants;

		private ArrayList<String> inviteesEmail;

		private String alertTime;

		private String confType;

		private String confControl;

		private String recurrenceEndDate;

		private String recurrencePattern;

		/**
		 * Occurrence count, 0 when the series ends on a date or there is no recurrence.
		 */
		private int ocurrence;

		/**
		 * This field and the three after it are assigned in onPostExecute from the server reply;
		 * there the unqualified name conferenceId refers to this field, not the fragment's.
		 */
		private String conferenceId;

		private String accessNumber;

		private String adminPin;

		private String partyPin;

		public CreateConferenceTask(String meetingTitle, String meetingAgenda, String startDate,
									String startTime, String endDate, String endTime, String timeZone, ArrayList<String> umcParticipants,
									ArrayList<String> inviteesEmail, String alertTime, String confType, String confControl,
									String recurrencePattern, String recurrenceEndDate, int ocurrence) {

			this.meetingTitle = meetingTitle;
			this.meetingAgenda = meetingAgenda;
			this.umcParticipants = umcParticipants;
			this.startDate = startDate;
			this.startTime = startTime;
			this.endDate = endDate;
			this.endTime = endTime;
			this.timeZone = timeZone;
			this.inviteesEmail = inviteesEmail;
			this.alertTime = alertTime;
			this.confType = confType;
			this.confControl = confControl;
			this.recurrenceEndDate = recurrenceEndDate;
			this.recurrencePattern = recurrencePattern;
			this.ocurrence = ocurrence;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (conferenceProgressDialog != null && conferenceProgressDialog.isShowing()) {
				return;
			}

			conferenceProgressDialog = new MCCustomProgressDialog(actContext, false,
					R.string.msg_creating_meet_now);
			conferenceProgressDialog.show();
		}

		@Override
		protected MyMeeting doInBackground(String... params) {
			MyMeeting meeting;
			try {

				String recDate = null;
				// The until date is expanded here rather than in prepareMeeting, using the zone id
				// chosen there.
				if (recurrenceEndDate != null) {
					recDate = MCUtil.getMeetingDateTimeFormat(recurrenceEndDate, RECURRING_END_TIME, timeZone);
				}
				meeting = MCController.getInstance().scheduleConference(meetingTitle, meetingAgenda, startDate,
						startTime, endDate, endTime, timeZone, umcParticipants, inviteesEmail, Integer.valueOf(alertTime),
						confType, confControl, recurrencePattern, recDate, ocurrence);
			} catch (NetworkException e) {
				meeting = new MyMeeting();
				meeting.setResponseStatus(getString(R.string.error) + " " + e.getNwErrorCode().getValue());
				LogAdapter.error("CreateConferenceTask", e.getNwErrorCode().getValue());
			}
			return meeting;
		}

		@Override
		protected void onPostExecute(MyMeeting meeting) {
			super.onPostExecute(meeting);
			if (conferenceProgressDialog != null && conferenceProgressDialog.isShowing()) {
				conferenceProgressDialog.dismiss();
			}
			// A null reply gives a connection toast. A status starting with INVALID_KEY calls
			// prepareMeeting again, which revalidates the form and starts a new task; each such
			// reply leads to another attempt. Any other status is shown as is.
			if (meeting == null) {
				Toast.makeText(actContext, actContext.getString(R.string.server_connection_error) + ". "
						+ actContext.getString(R.string.internet_down_msg), Toast.LENGTH_LONG).show();
			} else if (meeting.getResponseStatus() != null) {
				if (meeting.getResponseStatus().startsWith(INVALID_KEY)) {
					prepareMeeting();
				} else {
					Toast.makeText(actContext, meeting.getResponseStatus(), Toast.LENGTH_LONG).show();
				}
			} else {

				conferenceId = meeting.getConferenceId();
				accessNumber = meeting.getAccessNumber();
				adminPin = meeting.getAdminPin();
				partyPin = meeting.getPartyPin();
				String confType = meeting.getConferenceType();
				// The alert is set at start minus alert minutes × 60,000 ms. For example, a start
				// S with a 15-minute alert gives S − 900,000.
				int alertTime = Integer.valueOf(this.alertTime);
				long startTimeInMillis = MCUtil.getMillisForTimezone(startCal, getSelectedTimeZone());
				long alertTimeInMillis = startTimeInMillis - alertTime * 60 * 1000;
				MCController.getInstance().setMeetingAlarm(alertTimeInMillis, meetingTitle,
						startTimeInMillis, conferenceId);
				// Adds a catch-up alarm when the alert moment is already past.
				checkIfMeetingIsStarted(startTimeInMillis, alertTime, meetingTitle, conferenceId);
				String title = edtTxtTitle.getText().toString().trim();
				String agenda = edtTxtAgenda.getText().toString().trim();

				// The locally stored copy is built from the form, with the app user as organizer
				// and admin, because the server reply does not carry these values.
				try {
					meeting.setAdminMeeting(true);
					meeting.setUmcParticipants(umcParticipants);
					meeting.setAgenda(agenda);
					meeting.setAlertTime(Integer.valueOf(alertTime));
					// The stored end gets the same next-day offset that prepareMeeting used for
					// the server.
					long nextDay = 0;
					if (startCal.get(Calendar.AM_PM) == 1 && endCal.get(Calendar.AM_PM) == 0 && startCal.get(Calendar.HOUR) != 11) {
						nextDay = DateUtils.DAY_IN_MILLIS;
					}
					meeting.setEndTime(endCal.getTimeInMillis() + nextDay);

					meeting.setInvitees(inviteesEmail);
					meeting.setOrganizerFirstName(MobileCare.getAppUser().getFirstName());
					meeting.setOrganizerLastName(MobileCare.getAppUser().getLastName());
					meeting.setStartTime(startCal.getTimeInMillis());
					meeting.setTitle(title);

					MobileCare.getMCStorage().insertMeeting(meeting);
				} catch (UnavailableStorageException e) {
					e.printStackTrace();
				}
				// Invites go only to app users in the map; email invitees are handled by the
				// server call. Without app users the activity closes at once.
				if (!mInviteeMap.isEmpty()) {
					SendInviteTask task = new SendInviteTask(title, agenda, conferenceId, accessNumber, adminPin,
							partyPin, confType);
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					actContext.finish();
				}
			}
		}
	}

	/**
	 * When the alert time already lies before now, sets an alarm 3,000 ms from now so the user is
	 * still alerted. Example: a start 8 minutes away with a 10-minute alert has an alert time 2
	 * minutes ago, so the alarm fires in 3 seconds.
	 */
	private void checkIfMeetingIsStarted(long startTimeInMillis, int alertTime, String meetingTitle,
										 String meetingId) {
		long currentTimeMillis = System.currentTimeMillis();
		if (((startTimeInMillis - (alertTime * 60 * 1000)) < currentTimeMillis)) {
			MCController.getInstance().setMeetingAlarm(currentTimeMillis + 3000, meetingTitle,
					startTimeInMillis, meetingId);
		}

	}

	/**
	 * Sends the meeting invitation to the app-user invitees as a message carrying the conference
	 * access data.
	 */
	public class SendInviteTask extends AsyncTask<Void, Void, Boolean> {

		private MCCustomProgressDialog sendInviteProgressDialog;

		private String meetingTitle;

		private String meetingAgenda;

		private String conferenceId;

		private String accessNumber;

		private String adminPin;

		private String partyPin;

		private String confType;

		public SendInviteTask(String meetingTitle, String meetingAgenda, String conferenceId, String accessNumber,
							  String adminPin, String partyPin, String confType) {
			super();
			this.meetingTitle = meetingTitle;
			this.meetingAgenda = meetingAgenda;
			this.conferenceId = conferenceId;
			this.accessNumber = accessNumber;
			this.adminPin = adminPin;
			this.partyPin = partyPin;
			this.confType = confType;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (sendInviteProgressDialog != null && sendInviteProgressDialog.isShowing()) {
				return;
			}
			sendInviteProgressDialog = new MCCustomProgressDialog(actContext, false,
					R.string.msg_sending_invite);
			sendInviteProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Recipients come from mInviteeMap as it is when the task runs; ids and Contacts are
			// added in the same order.
			ArrayList<String> receiverIdList = new ArrayList<String>(mInviteeMap.size());
			ArrayList<Contact> receiverList = new ArrayList<Contact>(mInviteeMap.size());
			Iterator<Entry<String, Contact>> iterator = mInviteeMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<String, Contact> entry = iterator.next();
				receiverIdList.add(entry.getKey());
				receiverList.add(entry.getValue());
			}
			// Reuses a thread with exactly these recipients when one exists.
			String threadId = checkForExistingThread(receiverIdList);
			// Same midnight offset as creation, applied to the end time placed in the message.
			long dayInMillis = 0;
			if (startCal.get(Calendar.AM_PM) == 1 && endCal.get(Calendar.AM_PM) == 0) {
				if (startCal.get(Calendar.HOUR) != 11) {
					dayInMillis = DateUtils.DAY_IN_MILLIS;
				}
			}
			String messageId = MCUtil.generateMessageId();
			// Message layout: an invite header, then the title, the agenda only when present, and
			// the repeat text only when present, each followed by a blank line.
			String messageText = actContext.getString(R.string.meeting_invite) + "\n\n";
			messageText = messageText + actContext.getString(R.string.title) + ":\n" + meetingTitle + " \n\n";
			if (meetingAgenda != null && meetingAgenda.length() > 0) {
				messageText = messageText + actContext.getString(R.string.agenda_colon) + "\n"
						+ meetingAgenda + " \n\n";
			}

			if (recString != null && recString.trim().length() > 0) {
				messageText = messageText + actContext.getString(R.string.repeats_on) + "\n" + recString + "\n\n";
			}

			// Start and end are converted for the selected zone, the same way as for the alarms.
			long startTimeInMillis = MCUtil.getMillisForTimezone(startCal, getSelectedTimeZone());
			long endTimeInMillis = MCUtil.getMillisForTimezone(endCal, getSelectedTimeZone());
			// Built with 2 as the first argument, while the reschedule message uses 4 and the
			// delete message uses 3.
			MyMeeting meetingDetails = new MyMeeting(2, accessNumber, conferenceId, adminPin, partyPin,
					startTimeInMillis, endTimeInMillis + dayInMillis, confType);
			addMessage(threadId, messageId, receiverList, "NORMAL", messageText, "", "", false, null,
					meetingDetails);
			boolean isInvitationSent = false;
			try {
				// addMessage only queued the text; sendPager performs the send, and any exception
				// counts as not sent.
				isInvitationSent = MCController.getInstance().sendPager();
			} catch (NetworkException | IOException e) {
				LogAdapter.trace("SendFutureMeetingInvite", e);
			}
			return isInvitationSent;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (sendInviteProgressDialog != null && sendInviteProgressDialog.isShowing()) {
				sendInviteProgressDialog.dismiss();
			}
			// Only a successful send closes the screen; a failure keeps it open with the error
			// toast.
			if (result) {
				Toast.makeText(actContext, R.string.msg_meeting_invite_sent, Toast.LENGTH_LONG).show();
				actContext.finish();
			} else {
				Toast.makeText(actContext, actContext.getString(R.string.server_connection_error) + ". "
						+ actContext.getString(R.string.internet_down_msg), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Tells the app-user invitees that a meeting, or one occurrence of it, was moved or changed.
	 */
	public class SendRescheduledInviteTask extends AsyncTask<Void, Void, Boolean> {

		private String meetingTitle;

		private String meetingAgenda;

		private String conferenceId;

		private String accessNumber;

		private String adminPin;

		private String partyPin;

		private String confType;

		private boolean isRescheduled;

		private MCCustomProgressDialog sendInviteProgressDialog;

		public SendRescheduledInviteTask(String meetingTitle, String meetingAgenda, String conferenceId,
										 String accessNumber, String adminPin, String partyPin, String confType, boolean isRescheduled) {

			this.meetingTitle = meetingTitle;
			this.meetingAgenda = meetingAgenda;
			this.conferenceId = conferenceId;
			this.accessNumber = accessNumber;
			this.adminPin = adminPin;
			this.partyPin = partyPin;
			this.confType = confType;
			this.isRescheduled = isRescheduled;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (sendInviteProgressDialog != null && sendInviteProgressDialog.isShowing()) {
				return;
			}
			sendInviteProgressDialog = new MCCustomProgressDialog(actContext, false,
					R.string.msg_sending_invite);
			sendInviteProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// Recipients are all app users now in the map, including ones added in this edit.
			ArrayList<String> receiverIdList = new ArrayList<String>(mInviteeMap.size());
			ArrayList<Contact> receiverList = new ArrayList<Contact>(mInviteeMap.size());
			Iterator<Entry<String, Contact>> iterator = mInviteeMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<String, Contact> entry = iterator.next();
				receiverIdList.add(entry.getKey());
				receiverList.add(entry.getValue());
			}
			String threadId = checkForExistingThread(receiverIdList);
			long dayInMillis = 0;
			// Reads updateMeeting, so it depends on rescheduleConf having set it. The offset
			// applies only when timing changed, matching the end string sent to the server.
			if (startCal.get(Calendar.AM_PM) == 1 && endCal.get(Calendar.AM_PM) == 0 && (updateMeeting.getStartTime() > 0 || updateMeeting.getEndTime() > 0)) {
				if (startCal.get(Calendar.HOUR) != 11) {
					dayInMillis = DateUtils.DAY_IN_MILLIS;
				}
			}
			String messageId = MCUtil.generateMessageId();
			String messageText = null;
			// The header depends on the path: a single-occurrence move first, then a time change,
			// then a plain edit.
			if (isSingleInstanceUpdate) {
				messageText = getString(R.string.meeting_instance_has_been_rescheduled);
			} else if (isRescheduled) {
				messageText = actContext.getString(R.string.meeting_has_been_rescheduled);
			} else {
				messageText = actContext.getString(R.string.meeting_has_been_updated);
			}

			messageText = messageText + actContext.getString(R.string.title) + ":\n" + meetingTitle + " \n\n";
			if (meetingAgenda != null && meetingAgenda.length() > 0) {
				messageText = messageText + actContext.getString(R.string.agenda_colon) + "\n"
						+ meetingAgenda + " \n\n";
			}

			// A stored series shows its stored recurrence text; otherwise the text from the
			// recurring dialog is used, if the user set one.
			if (meetingDetails.getRecurrence() != null && meetingDetails.getRecurrence().getRepeatIntervalPattern() != null) {
				Recurrence recurrence = meetingDetails.getRecurrence();

				messageText = messageText + actContext.getString(R.string.repeats_on) + "\n"
						+ createRecString(recurrence) + "\n\n";
			} else {
				if (recString != null) {
					messageText = messageText + actContext.getString(R.string.repeats_on) + "\n"
							+ recString + "\n\n";
				}
			}

			long startTimeInMillis = MCUtil.getMillisForTimezone(startCal, getSelectedTimeZone());
			long endTimeInMillis = MCUtil.getMillisForTimezone(endCal, getSelectedTimeZone());
			// 4 as the first argument marks this message apart from the invite (2) and the delete
			// (3).
			MyMeeting meetingDetails = new MyMeeting(4, accessNumber, conferenceId, adminPin, partyPin,
					startTimeInMillis, endTimeInMillis + dayInMillis, confType);
			addMessage(threadId, messageId, receiverList, "NORMAL", messageText, "", "", false, null,
					meetingDetails);
			boolean isInvitationSent = false;
			try {
				isInvitationSent = MCController.getInstance().sendPager();
			} catch (NetworkException | IOException e) {
				LogAdapter.trace("SendRescheduleMeetingInvite", e);
			}
			return isInvitationSent;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (sendInviteProgressDialog != null && sendInviteProgressDialog.isShowing()) {
				sendInviteProgressDialog.dismiss();
			}
			if (result) {
				Toast.makeText(actContext, R.string.msg_meeting_invite_sent, Toast.LENGTH_LONG).show();
				actContext.finish();
			} else {
				Toast.makeText(actContext, actContext.getString(R.string.server_connection_error) + ". "
						+ actContext.getString(R.string.internet_down_msg), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Sends the changed fields of a stored meeting to the server. On success it resets alarms,
	 * rewrites the local copy from the form and decides whether to message invitees.
	 */
	public class RescheduleConferenceTask extends AsyncTask<String, Void, MyMeeting> {

		private MCCustomProgressDialog conferenceProgressDialog;

		private String meetingTitle;

		private String meetingAgenda;

		private String startDateTime;

		private String endDateTime;

		private ArrayList<String> umcParticipants;

		private ArrayList<String> inviteesEmail;

		private String alertTime;

		private String confType;

		private String confControl;

		private String conferenceId;

		private String accessNumber;

		private String adminPin;

		private String partyPin;

		private String recPattern;

		private String recDate;

		private int recOccurence;

		private boolean isRescheduled;

		public RescheduleConferenceTask(String conferenceId, String meetingTitle, String meetingAgenda,
										String startDateTime, String endDateTime, ArrayList<String> umcParticipants,
										ArrayList<String> inviteesEmail, String alertTime, String confType, String confControl,
										String recPattern, String recDate, int recOccurence, boolean isRescheduled) {

			this.conferenceId = conferenceId;
			this.meetingTitle = meetingTitle;
			this.meetingAgenda = meetingAgenda;
			this.startDateTime = startDateTime;
			this.endDateTime = endDateTime;
			this.umcParticipants = umcParticipants;
			this.inviteesEmail = inviteesEmail;
			this.alertTime = alertTime;
			this.confType = confType;
			this.confControl = confControl;
			this.recPattern = recPattern;
			this.recDate = recDate;
			this.recOccurence = recOccurence;
			this.isRescheduled = isRescheduled;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (conferenceProgressDialog != null && conferenceProgressDialog.isShowing()) {
				return;
			}

			conferenceProgressDialog = new MCCustomProgressDialog(actContext, false,
					R.string.msg_creating_meet_now);
			conferenceProgressDialog.show();
		}

		@Override
		protected MyMeeting doInBackground(String... params) {
			MyMeeting meeting;
			try {
				// The alert string must parse as an integer; rescheduleConf builds it from the
				// diff's alert time.
				meeting = MCController.getInstance().rescheduleConference(conferenceId, meetingTitle, meetingAgenda,
						startDateTime, endDateTime, umcParticipants, inviteesEmail, Integer.valueOf(alertTime), confType,
						confControl, recPattern, recDate, recOccurence);
			} catch (NetworkException e) {
				meeting = new MyMeeting();
				meeting.setResponseStatus(getString(R.string.error) + " " + e.getNwErrorCode().getValue());
				LogAdapter.error("RescheduleConferenceTask", e.getNwErrorCode().getValue());
			}
			return meeting;
		}

		@Override
		protected void onPostExecute(MyMeeting meeting) {
			super.onPostExecute(meeting);
			if (conferenceProgressDialog != null && conferenceProgressDialog.isShowing()) {
				conferenceProgressDialog.dismiss();
			}
			if (meeting == null) {
				Toast.makeText(actContext, actContext.getString(R.string.server_connection_error) + ". "
						+ actContext.getString(R.string.internet_down_msg), Toast.LENGTH_LONG).show();
			} else if (meeting.getResponseStatus() != null) {
				// On an INVALID_KEY status it runs rescheduleConf again, which recomputes the diff
				// from the unchanged form and meeting and starts another task.
				if (meeting.getResponseStatus().startsWith(CreateConferenceTask.INVALID_KEY)) {
					rescheduleConf();
				} else {
					Toast.makeText(actContext, meeting.getResponseStatus(), Toast.LENGTH_LONG).show();
				}
			} else {

				// These names resolve to this task's own fields.
				conferenceId = meeting.getConferenceId();
				accessNumber = meeting.getAccessNumber();
				adminPin = meeting.getAdminPin();
				partyPin = meeting.getPartyPin();
				String conferenceType = meeting.getConferenceType();
				String title = edtTxtTitle.getText().toString().trim();
				String agenda = edtTxtAgenda.getText().toString().trim();
				// Alert minutes are parsed from the displayed text. A value of 0 leaves the
				// existing alarms alone; otherwise the old notification is cancelled before the
				// new alarm is set.
				int alertMinutes = Integer.valueOf(txtViewAlert.getText().toString().split("\\s")[0]);
				if (alertMinutes > 0) {
					long startCalMillis = MCUtil.getMillisForTimezone(startCal, getSelectedTimeZone());
					MCController.getInstance().cancelMeetingNotification(actContext, conferenceId);
					MCController.getInstance().setMeetingAlarm(startCalMillis - alertMinutes * 60 * 1000,
							title, startCalMillis, conferenceId);
					checkIfMeetingIsStarted(startCalMillis, alertMinutes, title, conferenceId);
				}

				// The local copy is rewritten as a whole from the form: every current app user,
				// every non-empty trimmed email, and the current times and texts.
				try {
					meeting.setAdminMeeting(true);
					meeting.setUmcParticipants(new ArrayList<String>(mInviteeMap.keySet()));
					meeting.setAgenda(agenda);
					meeting.setAlertTime(alertMinutes);
					meeting.setEndTime(endCal.getTimeInMillis());

					ArrayList<String> allInvitees = new ArrayList<String>();
					for (String invitee : edtParticipantEmail.getText().toString().trim().split("[;,]")) {
						if (!invitee.trim().equalsIgnoreCase("")) {
							allInvitees.add(invitee.trim());
						}
					}
					meeting.setInvitees(allInvitees);
					meeting.setOrganizerFirstName(MobileCare.getAppUser().getFirstName());
					meeting.setOrganizerLastName(MobileCare.getAppUser().getLastName());
					meeting.setStartTime(startCal.getTimeInMillis());
					meeting.setTitle(title);
					meeting.setConferenceType(conferenceType);
					MobileCare.getMCStorage().updateMeetingDetails(conferenceId, meeting);
				} catch (UnavailableStorageException e) {
					e.printStackTrace();
				}

				// Messages are considered when the map has app users or participants were added.
				if (mInviteeMap.size() > 0 || umcParticipants != null) {
					// When every change argument except alertTime is null, the edit touched only
					// values that this check treats as not worth a message, and the screen closes
					// without notifying.
					if (meetingTitle == null && meetingAgenda == null && startDateTime == null && endDateTime == null
							&& umcParticipants == null && inviteesEmail == null && alertTime != null && recPattern == null
							&& confType == null) {

						actContext.finish();

					} else {

						SendRescheduledInviteTask task = new SendRescheduledInviteTask(title, agenda, conferenceId,
								accessNumber, adminPin, partyPin, conferenceType, isRescheduled);
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				} else {
					actContext.finish();
				}

			}
		}

	}

	/**
	 * Moves one occurrence of a recurring series on the server, then resets the alarm and notifies
	 * the invitees.
	 */
	public class UpdateRecurringMeeting extends AsyncTask<String, Void, MyMeeting> {
		private MCCustomProgressDialog conferenceProgressDialog;

		private String currentDate;

		private String currentTime;

		private String newDate;

		private String newTime;

		private String timezone;

		private boolean isReschedule;

		public UpdateRecurringMeeting(String currentDate, String currentTime, String newDate, String newTime,
									  String timezone, boolean isReschedule) {

			this.currentDate = currentDate;
			this.currentTime = currentTime;
			this.newDate = newDate;
			this.newTime = newTime;
			this.timezone = timezone;
			this.isReschedule = isReschedule;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (conferenceProgressDialog != null && conferenceProgressDialog.isShowing()) {
				return;
			}

			conferenceProgressDialog = new MCCustomProgressDialog(actContext, false,
					R.string.msg_creating_meet_now);
			conferenceProgressDialog.show();
		}

		/**
		 * Uses the fragment's conferenceId, since this task declares no field of that name.
		 */
		@Override
		protected MyMeeting doInBackground(String... params) {
			MyMeeting meeting;
			try {
				meeting = MCController.getInstance().updateRecMeeting(conferenceId, currentDate, currentTime, newDate,
						newTime, timezone);
			} catch (NetworkException e) {
				meeting = new MyMeeting();
				meeting.setResponseStatus(actContext.getString(R.string.error) + " " + e.getNwErrorCode().getValue());
				LogAdapter.error("CreateConferenceTask", e.getNwErrorCode().getValue());
			}
			return meeting;
		}

		@Override
		protected void onPostExecute(MyMeeting meeting) {
			super.onPostExecute(meeting);
			if (conferenceProgressDialog != null && conferenceProgressDialog.isShowing()) {
				conferenceProgressDialog.dismiss();
			}
			if (meeting == null) {
				Toast.makeText(actContext, actContext.getString(R.string.server_connection_error) + ". "
						+ actContext.getString(R.string.internet_down_msg), Toast.LENGTH_LONG).show();
			} else if (meeting.getResponseStatus() != null) {
				// An INVALID_KEY status calls rescheduleConf again; isSingleInstanceUpdate is
				// still set, so it re-enters this path.
				if (meeting.getResponseStatus().startsWith(CreateConferenceTask.INVALID_KEY)) {
					rescheduleConf();
				} else {
					Toast.makeText(actContext, meeting.getResponseStatus(), Toast.LENGTH_LONG).show();
				}
			} else {

				String title = edtTxtTitle.getText().toString().trim();
				// Alarm handling matches RescheduleConferenceTask: parse the minutes, and when
				// they are positive, cancel the old notification and set a new alarm.
				int alertTime = Integer.valueOf(txtViewAlert.getText().toString().split("\\s")[0]);
				if (alertTime > 0) {
					long startCalMillis = MCUtil.getMillisForTimezone(startCal, getSelectedTimeZone());
					MCController.getInstance().cancelMeetingNotification(actContext, conferenceId);
					MCController.getInstance().setMeetingAlarm(startCalMillis - alertTime * 60 * 1000,
							title, startCalMillis, conferenceId);
					checkIfMeetingIsStarted(startCalMillis, alertTime, title, conferenceId);
				}

				// Rebuilds the end from the new start and the duration saved when
				// single-occurrence mode began, so the message carries the right end.
				endCal.setTimeInMillis(startCal.getTimeInMillis() + meetingDurationInMillis);
				// A move message goes out when app users exist; a call without any new date, time
				// or zone closes instead.
				if (mInviteeMap.size() > 0) {
					if (newDate == null && newTime == null && timezone == null) {
						actContext.finish();
					} else {
						SendRescheduledInviteTask task = new SendRescheduledInviteTask(title, meetingDetails.getAgenda(),
								conferenceId, meetingDetails.getAccessNumber(), meetingDetails.getAdminPin(),
								meetingDetails.getPartyPin(), meetingDetails.getConferenceType(), isReschedule);
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}

				} else {
					actContext.finish();
				}

			}
		}

	}

	/**
	 * Switches to moving a single occurrence, where only the start time stays editable and
	 * everything else is shown read-only.
	 */
	private void updateSingleInstance() {
		if (meetingDetails != null) {
			// Saves the duration before startCal and endCal are overwritten; setEndTime and
			// UpdateRecurringMeeting use it to derive the new end.
			meetingDurationInMillis = meetingDetails.getEndTime() - meetingDetails.getStartTime();
			String minutes = " " + actContext.getString(R.string.minutes_before);
			startCal.setTimeInMillis(meetingDetails.getStartTime());
			if (meetingDetails.getEndTime() > 0) {
				endCal.setTimeInMillis(meetingDetails.getEndTime());
			}
			TimeZone tz = startCal.getTimeZone();
			long mGMTOffset = tz.getRawOffset();
			int hours = (int) (mGMTOffset / 1000) / 3600;
			int minutes1 = ((int) (mGMTOffset / 1000) % 3600) / 60;

			String invitees = "";
			for (String invitee : meetingDetails.getInvitees()) {
				if (!invitee.equalsIgnoreCase("")) {
					invitees = invitees + invitee + " ;";
				}
			}
			Recurrence recurrence = meetingDetails.getRecurrence();
			if (recurrence.getRepeatIntervalPattern() != null) {
				isRec = true;
			}
			String recStr = createRecString(recurrence);

			// The start-time field is the only edit widget shown; the date picker and the other
			// fields are hidden, so only the time of day can change.
			viewTitle.setVisibility(View.VISIBLE);
			viewAgenda.setVisibility(View.VISIBLE);
			viewStartDate.setVisibility(View.VISIBLE);
			viewStartTime.setVisibility(View.GONE);
			viewEndTime.setVisibility(View.VISIBLE);
			viewTimeZone.setVisibility(View.VISIBLE);
			viewAlert.setVisibility(View.VISIBLE);
			viewConfType.setVisibility(View.VISIBLE);
			edtTxtAgenda.setVisibility(View.GONE);
			edtTxtTitle.setVisibility(View.GONE);
			txtViewStartDate.setVisibility(View.GONE);
			txtViewStartTime.setVisibility(View.VISIBLE);
			txtViewEndTime.setVisibility(View.GONE);
			txtViewAlert.setVisibility(View.GONE);
			txtViewTimeZone.setVisibility(View.GONE);
			txtViewConfType.setVisibility(View.GONE);
			txtViewConfControl.setVisibility(View.GONE);
			txtViewRepeat.setVisibility(View.GONE);

			viewAlert.setText(meetingDetails.getAlertTime() + minutes);
			viewTitle.setText(meetingDetails.getTitle());
			// Title, agenda and emails are copied into the hidden edit fields, because isDataValid
			// and the message tasks read those fields.
			edtTxtTitle.setText(meetingDetails.getTitle());
			viewAgenda.setText(meetingDetails.getAgenda());
			edtTxtAgenda.setText(meetingDetails.getAgenda());
			viewStartDate.setText(MCFHelper.getInstance(actContext).getMeetingDate(
					startCal.getTimeInMillis()));
			txtViewStartTime.setText(MCUtil.formatTimeString(startCal.get(Calendar.HOUR_OF_DAY), startCal.get(Calendar.MINUTE)));
			if (meetingDetails.getEndTime() == 0) {
				endCal.setTimeInMillis(startCal.getTimeInMillis() + 1000 * 3600);
			}
			viewEndTime.setText(MCUtil.formatTimeString(endCal.get(Calendar.HOUR_OF_DAY), endCal.get(Calendar.MINUTE)));
			viewTimeZone.setText(String.format("%s (GMT%+d:%02d)", tz.getID(), hours, minutes1));
			if (meetingDetails.getConferenceType().equalsIgnoreCase("Audio Only")) {
				viewConfType.setText(getResources().getString(R.string.lbl_audio));
			} else {
				viewConfType.setText(getResources().getString(R.string.lbl_video_meeting));
			}
			// Invites
			viewParticipantsEmail.setText(invitees);
			viewParticipantsEmail.setVisibility(View.VISIBLE);
			viewParticipantsEmail.setEnabled(false);
			edtParticipantEmail.setText(invitees);
			edtParticipantEmail.setVisibility(View.GONE);
			viewConfControl.setVisibility(View.VISIBLE);
			viewConfControl.setText(meetingDetails.getConfControl());
			viewRepeat.setVisibility(View.VISIBLE);
			if (recStr != null) {
				viewRepeat.setText(recStr);
			}
			if (updateMenu != null) {
				updateMenu.setVisible(false);
			}
			if (save != null) {
				save.setVisible(true);
			}
			// Set last so the fill above runs before setEndTime and rescheduleConf switch to
			// single-occurrence behaviour.
			isSingleInstanceUpdate = true;
		}
	}

	///////// Delete ConferenceAPI /////////////////////////

	/**
	 * confirm before deleting
	 */
	private void confirmAndDeleteMeeting(final boolean isSingleInstance) {
		// Asks for confirmation, with wording that depends on the monitor-license check, then
		// deletes one occurrence or the whole meeting. The dialog cannot be dismissed without
		// choosing yes or no.
		if (MCLicenseManager.isMonitorFeatureEnabled() && !MCLicenseManager.isPatientMonitorFeatureExpired()) {
			new AlertDialog.Builder(actContext)
					.setTitle(R.string.title_delete_event)
					.setMessage(R.string.msg_delete_appointment)
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (isSingleInstance) {
								deleteSingleRecConference();
							} else {
								deleteConference();
							}

						}
					})
					.setCancelable(false)
					.create()
					.show();
		} else {
			new AlertDialog.Builder(actContext)
					.setTitle(R.string.title_delete_event)
					.setMessage(R.string.msg_delete_event)
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (isSingleInstance) {
								deleteSingleRecConference();
							} else {
								deleteConference();
							}

						}
					})
					.setCancelable(false)
					.create()
					.show();
		}
	}

	/**
	 * dialog options to delete meeting.
	 */
	private void showRecDeleteOptionsDialog() {
		// Offered only for recurring meetings: option 0 deletes this occurrence and option 1 the
		// whole series, each after confirmation.
		CharSequence optionList[] = new CharSequence[]{
				actContext.getString(R.string.delete_this_meeting),
				actContext.getString(R.string.delete_all)
		};

		final AlertDialog dialog = new AlertDialog.Builder(actContext).setItems(optionList, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int selectedIndex) {
				switch (selectedIndex) {
					case 0:
						confirmAndDeleteMeeting(true);
						break;

					case 1:
						confirmAndDeleteMeeting(false);
						break;
				}
			}
		}).create();

		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * Deletes one occurrence, using the same storage reload and five-minute cutoff as
	 * deleteConference.
	 */
	private void deleteSingleRecConference() {
		if (conferenceId == null || conferenceId.equalsIgnoreCase("")) {
			return;
		}
		MyMeeting meeting = null;
		try {
			meeting = MobileCare.getMCStorage().getMeetingDetails(conferenceId, isSearchMode, meetingStartTime);
			meeting.setConferenceId(conferenceId);
		} catch (UnavailableStorageException e) {
			e.printStackTrace();
		}

		if (meeting != null) {
			// 300,000 ms before the occurrence's start is the last moment a delete is allowed.
			long cutOffTime = meeting.getStartTime() - (300 * 1000);

			if (System.currentTimeMillis() > cutOffTime) {
				if (MCLicenseManager.isMonitorFeatureEnabled()
						&& !MCLicenseManager.isPatientMonitorFeatureExpired()) {
					Toast.makeText(actContext, R.string.msg_not_delete_appointment, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(actContext, R.string.msg_not_delete_event, Toast.LENGTH_LONG).show();
				}
			} else {
				DeleteSingleRecConference task = new DeleteSingleRecConference(meeting);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	/**
	 * Deletes one occurrence on the server and locally, then notifies the invitees with the
	 * single-occurrence wording.
	 */
	private class DeleteSingleRecConference extends AsyncTask<String, Void, MyMeeting> {

		private MCCustomProgressDialog conferenceProgressDialog;
		private MyMeeting meeting;

		public DeleteSingleRecConference(MyMeeting meeting) {
			super();
			this.meeting = meeting;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (conferenceProgressDialog != null && conferenceProgressDialog.isShowing()) {
				return;
			}
			if (MCLicenseManager.isMonitorFeatureEnabled()
					&& !MCLicenseManager.isPatientMonitorFeatureExpired()) {
				conferenceProgressDialog = new MCCustomProgressDialog(actContext, false,
						R.string.msg_deleting_conference_appointment);
			} else {
				conferenceProgressDialog = new MCCustomProgressDialog(actContext, false,
						R.string.msg_deleting_conference);
			}
			conferenceProgressDialog.show();
		}

		@Override
		protected MyMeeting doInBackground(String... params) {
			// The occurrence is identified by its stored start, formatted into a date and a time.
			String recDate = MCUtil.formateDate(this.meeting.getStartTime());
			String recTime = MCFHelper.getInstance(actContext).getOnCallTime(this.meeting.getStartTime());

			MyMeeting meeting = null;
			try {
				meeting = MCController.getInstance().deleteSingleRecMeeting(conferenceId, recDate, recTime);
				if (meeting.getConferenceId() != null) {
					try {
						// Only the local row with this start time is removed, so the other
						// occurrences stay stored; the notification is cancelled by conference id.
						MobileCare.getMCStorage().deleteMeeting(conferenceId,
								this.meeting.getStartTime());
						MCController.getInstance().cancelMeetingNotification(actContext, conferenceId);
					} catch (UnavailableStorageException e) {
						e.printStackTrace();
					}

				}
			} catch (NetworkException e) {
				LogAdapter.error("DeleteSingleRecConference", e.getNwErrorCode().getValue());
			}
			return meeting;
		}

		@Override
		protected void onPostExecute(MyMeeting meeting) {
			super.onPostExecute(meeting);
			if (meeting == null) {
				Toast.makeText(actContext, actContext.getString(R.string.server_connection_error) + ". "
						+ actContext.getString(R.string.internet_down_msg), Toast.LENGTH_LONG).show();
			} else if (meeting.getResponseStatus() != null) {
				Toast.makeText(actContext, meeting.getResponseStatus(), Toast.LENGTH_LONG).show();
			} else {
				if (!this.meeting.getUmcParticipants().isEmpty()) {
					SendDeleteConfMessage messageTask = new SendDeleteConfMessage(this.meeting, true);
					messageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					actContext.finish();
				}
			}
			if (conferenceProgressDialog != null && conferenceProgressDialog.isShowing()) {
				conferenceProgressDialog.dismiss();
			}
		}
	}

	/**
	 * Tells the app-user participants that a meeting or one of its occurrences was deleted, then
	 * closes the screen.
	 */
	public class SendDeleteConfMessage extends AsyncTask<Void, Void, Boolean> {

		private MCCustomProgressDialog sendInviteProgressDialog;

		private MyMeeting meeting;

		private boolean isSingleInstanceDeleted;

		public SendDeleteConfMessage(MyMeeting meeting, boolean isSingleInstanceDeleted) {
			super();
			this.meeting = meeting;
			this.isSingleInstanceDeleted = isSingleInstanceDeleted;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (sendInviteProgressDialog != null && sendInviteProgressDialog.isShowing()) {
				return;
			}
			sendInviteProgressDialog = new MCCustomProgressDialog(actContext, false,
					R.string.msg_sending_invite);
			sendInviteProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			// Merges the meeting's stored participants into mInviteeMap so every one of them is
			// told, including any the form did not show.
			addParticipantsToMap(meeting);
			ArrayList<String> receiverIdList = new ArrayList<String>(mInviteeMap.size());
			ArrayList<Contact> receiverList = new ArrayList<Contact>(mInviteeMap.size());
			Iterator<Entry<String, Contact>> iterator = mInviteeMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<String, Contact> entry = iterator.next();
				receiverIdList.add(entry.getKey());
				receiverList.add(entry.getValue());
			}
			String threadId = checkForExistingThread(receiverIdList);
			String messageId = MCUtil.generateMessageId();
			String messageText = null;
			// The header is the occurrence text for single deletes; otherwise the monitor-license
			// check picks appointment or meeting wording.
			if (isSingleInstanceDeleted) {
				messageText = actContext.getString(R.string.meeting_instance_has_been_deleted) + " \n\n";
			} else if (MCLicenseManager.isMonitorFeatureEnabled()
					&& !MCLicenseManager.isPatientMonitorFeatureExpired()) {
				messageText = actContext.getString(R.string.appointment_has_been_deleted) + " \n\n";
			} else {
				messageText = actContext.getString(R.string.meeting_has_been_deleted) + " \n\n";
			}
			messageText = messageText + actContext.getString(R.string.title) + ":\n" + meeting.getTitle() + " \n\n";
			if (meeting.getAgenda() != null && meeting.getAgenda().length() > 0) {
				messageText = messageText + actContext.getString(R.string.agenda_colon) + "\n"
						+ meeting.getAgenda() + " \n\n";
			}

			if (meeting.getRecurrence() != null && meeting.getRecurrence().getRepeatIntervalPattern() != null) {
				Recurrence recurrence = meeting.getRecurrence();
				messageText = messageText + actContext.getString(R.string.repeats_on) + "\n"
						+ createRecString(recurrence) + "\n\n";
			}
			// Carries the meeting's stored access data and times, with 3 as the first argument,
			// unlike the invite (2) and the reschedule (4).
			MyMeeting meetingDetails = new MyMeeting(3, meeting.getAccessNumber(), meeting.getConferenceId(),
					meeting.getAdminPin(), meeting.getPartyPin(),
					meeting.getStartTime(), meeting.getEndTime(), meeting.getConferenceType());

			addMessage(threadId, messageId, receiverList, "NORMAL", messageText, "", "", false, null,
					meetingDetails);
			boolean isInvitationSent = false;
			try {
				isInvitationSent = MCController.getInstance().sendPager();
			} catch (NetworkException | IOException e) {
				LogAdapter.trace("SendDeleteMeetingInvite", e);
			}
			return isInvitationSent;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				Toast.makeText(actContext, R.string.msg_delete_meeting_invite_sent, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(actContext, actContext.getString(R.string.server_connection_error) + ". "
						+ actContext.getString(R.string.internet_down_msg), Toast.LENGTH_LONG).show();
			}
			if (sendInviteProgressDialog != null && sendInviteProgressDialog.isShowing()) {
				sendInviteProgressDialog.dismiss();
			}
			// The screen closes whether or not the send succeeded, because the delete itself is
			// already done.
			actContext.finish();
		}
	}

}
