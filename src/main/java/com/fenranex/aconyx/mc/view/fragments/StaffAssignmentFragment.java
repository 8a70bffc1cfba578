/*
 * Builds the screen where a user creates, views, changes and cancels a timed staff assignment made
 * of a department, a start and end time, and a set of patients. Creating the view loads
 * departments from local storage and then fetches any active assignment from the server.
 * Throughout, a null shiftID means no assignment exists yet, and it decides whether patient
 * changes stay local until Done or go to the server at once. Times live both in Calendar fields
 * and in millisecond fields, which the picker callbacks, validators and request tasks all share.
 * An optional rounding flag, fetched when the fragment is created, forces whole hours. Background
 * work runs in AsyncTask subclasses whose onPostExecute updates views on the main thread.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.MCPatientListScreen;
import com.fenranex.aconyx.mc.view.MCStaffAssignment;
import com.fenranex.aconyx.mc.view.helper.MCPatientListAdapter;
import com.fenranex.aconyx.mc.view.helper.PatientListeners;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.tablet.MCTStaffAssignment;
import com.fenranex.aconyx.mcf.addressbook.AddressbookSearchFilter;
import com.fenranex.aconyx.mcf.addressbook.Department;
import com.fenranex.aconyx.mcf.assignment.addPatient.response.AddPatientResponse;
import com.fenranex.aconyx.mcf.assignment.cancelAssignment.response.CancelAssignmentResponse;
import com.fenranex.aconyx.mcf.assignment.createAssignment.response.CreateAssignmentResponse;
import com.fenranex.aconyx.mcf.assignment.getAssignment.response.GetAssignmentResponse;
import com.fenranex.aconyx.mcf.assignment.getAssignment.response.Location;
import com.fenranex.aconyx.mcf.assignment.getAssignment.response.MessageBody;
import com.fenranex.aconyx.mcf.assignment.getAssignment.response.Patient;
import com.fenranex.aconyx.mcf.assignment.removePatient.response.RemovePatientResponse;
import com.fenranex.aconyx.mcf.assignment.shiftLeader.request.GetShiftLeadersRequest;
import com.fenranex.aconyx.mcf.assignment.shiftLeader.response.ShiftLeader;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;
import com.google.android.material.snackbar.Snackbar;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 'Staff Assignment' screen fragment
 * A simple {@link Fragment} subclass.
 */
public class StaffAssignmentFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemSelectedListener, MenuItem.OnMenuItemClickListener {

	/**
	 * Used as the log tag and also handed to MCPatientListAdapter as its identifying tag.
	 */
	private static final String TAG = "StaffAssignmentFragment";
	/**
	 * A start may lie at most this many minutes in the past; the check adds it, times
	 * millisInMinute, to the start and compares with the clock. Example: start 09:00 and now 09:31
	 * gives 09:30 < 09:31, so it is rejected.
	 */
	public static final int MAX_MIN_BEFORE_START_TIME_ = 30;
	/**
	 * Longest allowed shift in hours; end minus start must not exceed this times millisInHour,
	 * that is 86,400,000 ms.
	 */
	public static final int MAX_SHIFT_TIME = 24;
	/**
	 * Patterns handed to MCUtil.getStringDate; HH00 replaces HHMM whenever the rounding flag is
	 * on.
	 */
	public static final String MMM_DD_YYYY = "MMM dd, yyyy";
	public static final String HHMM = "HHmm";
	public static final String HH00 = "HH00";
	/**
	 * Value of shiftRoundFlag that switches on whole-hour times; every check tests for null before
	 * equals, so null or any other value keeps minute precision.
	 */
	public static final String DISABLE_CLOCK_TIME = "1";

	private MCPatientListAdapter adapter;
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Unit constants used to derive shift lengths and limits; one hour is 3,600,000 ms.
	 */
	private long millisInMinute = 1000 * 60;
	private long millisInHour = millisInMinute * 60;
	private long millisInDay = millisInHour * 24;
	/**
	 * Eight hours by default; onCreate replaces it with the profile's shift length when that
	 * parses to a positive number, e.g. "12" gives 12 * 3,600,000 = 43,200,000.
	 */
	private long shiftDurationInMillis = millisInHour * 8;
	/**
	 * Stays null until GetShiftRoundFlagTask finishes, so times set up before then use minute
	 * precision.
	 */
	private String shiftRoundFlag;
	/**
	 * Holds the indefinite validation snackbar so the pickers can dismiss it when they open.
	 */
	private Snackbar snackbarTimePickerAction;
	/**
	 * Replaced by prepareFragment each time the tablet side panel is filled or refilled.
	 */
	private PatientListFragment patientListFrag;

	// add your UI elements here
	private AppCompatActivity activity;
	private TextView selectPatientsText;
	private TextView selectPatientsHint;
	private TextView addMorePatientsText;
	private TextView startTime;
	private TextView startDate;
	private TextView endTime;
	private TextView endDate;
	private ImageView addMorePatients;
	private Spinner departmentSpinner;
	private ListView expandedListView;
	private CardView cardViewCancel;
	private MenuItem itemActionDone;

	/**
	 * deptList and departmentNameList are built in the same order, and both get the same sort when
	 * the default entry is added, so a spinner position indexes both lists.
	 */
	private ArrayList<Department> deptList;
	private ArrayList<String> departmentNameList;

	/**
	 * The Calendars and the millisecond fields mirror each other; validators and server requests
	 * read the millisecond fields.
	 */
	private Calendar startCal;
	private Calendar endCal;
	private long startTimeInMillis;
	private long endTimeInMillis;
	/**
	 * Null when no assignment exists on the server; set from the create response or the fetched
	 * details, and cleared by setNoShiftView.
	 */
	private String shiftID;

	/**
	 * Blank when the default entry is selected, which makes updateDepartmentInDatabase skip the
	 * profile update.
	 */
	private String deptName;
	private int deptID;

	/**
	 * allPatients is the list the adapter shows; syncedPatients holds those stored on the server;
	 * toBeSyncedPatients holds picks not yet sent, which before creation is the whole selection
	 * sent by CreateStaffAssignment.
	 */
	private ArrayList<EChartPatient> allPatients = new ArrayList<>();
	private ArrayList<EChartPatient> syncedPatients = new ArrayList<>(); // To keep track of patients for synced shift
	private ArrayList<EChartPatient> toBeSyncedPatients = new ArrayList<>();
	private ImageView addPatients;
	private ImageView patients;
	private CardView cardViewPatientList;
	private AlertDialog alertDialog;
	private View divider;
	/**
	 * Setting the spinner adapter fires onItemSelected once; this flag lets that first call
	 * through without counting as a user edit.
	 */
	private boolean isSpinnerAutoRunCompleted;

	private PatientListeners.OnPatientSelectedListener patientSelCallback;
	private OnFragmentInteractionListener interactionListener;

	/**
	 * Set by any user change; only read when a patient-picking click decides whether to take back
	 * the edit report.
	 */
	boolean isEdited = false;

	public StaffAssignmentFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// fragment; activity is already set because onAttach runs before onCreate.
		LocalBroadcastManager.getInstance(activity).registerReceiver(selectedPatientsReceiver, new IntentFilter("SELECTED_PATIENT_FILTER"));

		try {
			// A non-numeric shift length is caught and leaves the eight-hour default; zero or
			// negative values also leave it.
			int shiftLen = Integer.parseInt(MobileCare.getAppUser().getShiftLength()); // Set shift duration
			if (shiftLen > 0)
				shiftDurationInMillis = shiftLen * millisInHour;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// Getting the clock-time rounding flag
		LogAdapter.debug(TAG, "In StaffAsigmentFragment");
		// Runs on the default executor and sets shiftRoundFlag only when finished, so later time
		// handling picks up the rounding.
		new GetShiftRoundFlagTask().execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Records this screen as the selected entry in the home menu adapter's shared static
		// field.
		MCHomeMenuAdapter.MENU_SELECTED_ITEM = 15;
	}

	private void dismissSnackBarTimePicker() {
		if (snackbarTimePickerAction != null && snackbarTimePickerAction.isShown())
			snackbarTimePickerAction.dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_staff_assignment, container, false);
		// initViews must come first because setNoShiftView touches the views and the Done menu
		// item.
		initViews(v);
		registerForContextMenu(expandedListView);
		// Starts from the empty state with default times; the department task then fills the
		// spinner and chains the fetch of any existing assignment.
		setNoShiftView();
		new GetDepartmentList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
		return v;
	}

	/**
	 * Looks up every view, wires click and selection listeners to this fragment, and sets up the
	 * toolbar menu and swipe-to-refresh.
	 */
	private void initViews(View v) {
		// initialise UI elements
		Toolbar toolbar = v.findViewById(R.id.toolbar);
		toolbar.setTitle(activity.getString(R.string.assignments));
		setUpMenu(toolbar);

		startDate = v.findViewById(R.id.start_date);
		startDate.setOnClickListener(this);
		startTime = v.findViewById(R.id.start_time);
		startTime.setOnClickListener(this);
		endDate = v.findViewById(R.id.end_date);
		endDate.setOnClickListener(this);
		endTime = v.findViewById(R.id.end_time);
		endTime.setOnClickListener(this);

		selectPatientsText = v.findViewById(R.id.select_patients_text);
		selectPatientsText.setOnClickListener(this);

		selectPatientsHint = v.findViewById(R.id.select_patients_hint);
		selectPatientsHint.setOnClickListener(this);

		addMorePatientsText = v.findViewById(R.id.add_more_patients_text);
		addMorePatientsText.setOnClickListener(this);

		addMorePatients = v.findViewById(R.id.add_more_patients);
		addMorePatients.setOnClickListener(this);

		patients = v.findViewById(R.id.patients);

		addPatients = v.findViewById(R.id.add_patients);

		divider = v.findViewById(R.id.divider2);

		cardViewPatientList = v.findViewById(R.id.card_view_patient_list);

		cardViewCancel = v.findViewById(R.id.card_view_cancel);
		cardViewCancel.setOnClickListener(this);

		departmentSpinner = v.findViewById(R.id.department);
		departmentSpinner.setOnItemSelectedListener(this);
		departmentSpinner.setOnTouchListener(spinnerOnTouch);

		expandedListView = v.findViewById(R.id.expanded_list_view);

		swipeRefreshLayout = v.findViewById(R.id.swipe_refreshLayout);

		// listener to refresh layout
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// On swipe, a host that has flagged unsaved edits asks the user first; otherwise
				// the screen is rebuilt at once.
				if (activity instanceof MCStaffAssignment) {
					if (((MCStaffAssignment) activity).isFragmentEdited) {
						showAlertDialogForStopRefresh();
					} else {
						refreshAssignmentFragment();
					}
				} else if (activity instanceof MCTStaffAssignment) {
					if (((MCTStaffAssignment) activity).isFragmentEdited) {
						showAlertDialogForStopRefresh();
					} else {
						refreshAssignmentFragment();
					}
				}
			}
		});
		swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light, android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
	}

	/**
	 * Inflates the assignment menu, routes the navigation icon to the host, and hooks both menu
	 * items to onMenuItemClick.
	 */
	private void setUpMenu(Toolbar toolbar) {
		toolbar.inflateMenu(R.menu.menu_assignments);
		toolbar.setNavigationIcon(R.drawable.ic_menu_white_black_24dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				MCUtil.hideKeyboard(activity, v);
				// The host decides what a navigation click does; the fragment only passes the id.
				interactionListener.onFragmentInteraction(R.id.ic_tablet_header_left);
			}
		});

		Menu menu = toolbar.getMenu();
		itemActionDone = menu.findItem(R.id.action_done);
		MenuItem itemShiftLeader = menu.findItem(R.id.action_shiftLeader);
		// On tablets the shift-leader item gets an info icon in place of the menu's own icon.
		if (MobileCare.sIsTablet) {
			itemShiftLeader.setIcon(R.drawable.ic_info_outline_black_24dp);
		}
		itemShiftLeader.setOnMenuItemClickListener(this);

		itemActionDone.setOnMenuItemClickListener(this);
		// Sets Done's first visibility: with shiftID still null it shows only for shift leaders.
		hideActionDone();
	}


	/**
	 * Both Calendars start at the current moment; with rounding on, minutes and seconds are zeroed
	 * but milliseconds are left as they are. Example: at 09:41:27.350 the start becomes
	 * 09:00:00.350, displayStartTime then finds a remainder and moves it to 10:00:00.350.
	 */
	private void setInitialCalenderValues() {
		startCal = Calendar.getInstance();
		endCal = Calendar.getInstance();

		if (shiftRoundFlag != null && shiftRoundFlag.equals(DISABLE_CLOCK_TIME)) {
			startCal.set(Calendar.MINUTE, 0);
			startCal.set(Calendar.SECOND, 0);
		}
		if (shiftRoundFlag != null && shiftRoundFlag.equals(DISABLE_CLOCK_TIME)) {
			endCal.set(Calendar.MINUTE, 0);
			endCal.set(Calendar.SECOND, 0);
		}
		startTimeInMillis = startCal.getTimeInMillis();
		// displayStartTime may move the start, so it runs before the end is derived; e.g. a start
		// of 10:00 with an eight-hour shift gives an end of 18:00.
		displayStartTime();
		endTimeInMillis = startTimeInMillis + shiftDurationInMillis;
		endCal.setTimeInMillis(endTimeInMillis);
		displayEndTime();
	}

	/**
	 * Fills the start date and time labels from startTimeInMillis. With rounding on, a value that
	 * is not a whole multiple of an hour since the epoch is moved one hour later and written back
	 * to startCal. The date label is set before that move.
	 */
	private void displayStartTime() {
		String formattedStartDate = MCUtil.getStringDate(startTimeInMillis, MMM_DD_YYYY);
		startDate.setText(formattedStartDate);
		String formattedStartTime;

		if (shiftRoundFlag != null && shiftRoundFlag.equals(DISABLE_CLOCK_TIME)) {
			if (startTimeInMillis % millisInHour != 0)
				startTimeInMillis = startCal.getTimeInMillis() + millisInHour;
			formattedStartTime = MCUtil.getStringDate(startTimeInMillis, HH00);
			startCal.setTimeInMillis(startTimeInMillis);
		} else {
			formattedStartTime = MCUtil.getStringDate(startTimeInMillis, HHMM);
		}
		startTime.setText(formattedStartTime);
	}

	/**
	 * Fills the end date and time labels from endTimeInMillis, using HH00 when rounding is on.
	 */
	private void displayEndTime() {
		String formattedEndDate = MCUtil.getStringDate(endTimeInMillis, MMM_DD_YYYY);
		endDate.setText(formattedEndDate);
		String formattedEndTime;
		if (shiftRoundFlag != null && shiftRoundFlag.equals(DISABLE_CLOCK_TIME))
			formattedEndTime = MCUtil.getStringDate(endTimeInMillis, HH00);
		else
			formattedEndTime = MCUtil.getStringDate(endTimeInMillis, HHMM);
		endTime.setText(formattedEndTime);
	}

	@Override
	public void onAttach(Context context) {
		// activity is assigned before super so it is already set when onCreate and onCreateView
		// run.
		activity = (AppCompatActivity) context;
		super.onAttach(context);
		// A host that does not implement the patient-selection listener leaves patientSelCallback
		// null, and the list adapter receives it that way.
		try {
			patientSelCallback = (PatientListeners.OnPatientSelectedListener) activity;
		} catch (ClassCastException e) {
		}

		// Unlike the selection listener, this interaction listener is required, and attaching to
		// any other host fails at once.
		if (context instanceof OnFragmentInteractionListener) {
			interactionListener = (OnFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	/**
	 * Opens a 24-hour picker at startCal's hour and minute. The chosen time is applied to startCal
	 * on its current date. A valid start moves the end to start plus the shift duration. An
	 * invalid start resets both times to the defaults, while a snackbar offers to reopen the
	 * picker. Example: choosing 07:00 at 08:00 fails because 07:30 < 08:00.
	 */
	private void showStartTimePickerDialog() {
		int hour = startCal.get(Calendar.HOUR_OF_DAY);
		int minute = startCal.get(Calendar.MINUTE);

		TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
				startCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
				// With rounding on, the picked minute is ignored and the start is fixed to the top
				// of the hour.
				if (shiftRoundFlag != null && shiftRoundFlag.equals(DISABLE_CLOCK_TIME)) {
					startCal.set(Calendar.MINUTE, 0);
					startCal.set(Calendar.SECOND, 0);
				}
				else
					startCal.set(Calendar.MINUTE, minute);

				startTimeInMillis = startCal.getTimeInMillis();
				String formattedStartDate = MCUtil.getStringDate(startTimeInMillis, MMM_DD_YYYY);
				startDate.setText(formattedStartDate);

				// The date label has already changed at this point; the time label and the end are
				// only updated when validation passes.
				if (validateStartTime()) {
					String formattedStartTime;
					if (shiftRoundFlag != null && shiftRoundFlag.equals(DISABLE_CLOCK_TIME))
						formattedStartTime = MCUtil.getStringDate(startTimeInMillis, HH00);
					else
						formattedStartTime = MCUtil.getStringDate(startTimeInMillis, HHMM);

					startTime.setText(formattedStartTime);
					endTimeInMillis = startCal.getTimeInMillis() + shiftDurationInMillis;
					endCal.setTimeInMillis(endTimeInMillis);
					displayEndTime();
				} else
					setInitialCalenderValues();
			}
		}, hour, minute, true);

		timePickerDialog.setVersion(TimePickerDialog.Version.VERSION_1);

		// With rounding on, the picker offers hours only.
		if (shiftRoundFlag != null && shiftRoundFlag.equals(DISABLE_CLOCK_TIME))
			timePickerDialog.enableMinutes(false);

		timePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				MCUtil.hideKeyboard(activity, startTime);
			}
		});
		timePickerDialog.show(activity.getSupportFragmentManager(), "StartTimePicker");

		// Closes any earlier validation snackbar so its OK button cannot open a second picker.
		if (snackbarTimePickerAction != null && snackbarTimePickerAction.isShown())
			snackbarTimePickerAction.dismiss();
	}

	/**
	 * Builds the end from the start's date and the picked time. When the picked hour is earlier
	 * than the start hour, a day is added, giving an overnight shift. Example: start 20:00 and
	 * pick 04:00 gives 04:00 the next day, eight hours later. The labels only change when
	 * validateEndTime passes.
	 */
	private void showEndTimePickerDialog() {
		TimePickerDialog timePickerDialogEndTime = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
				endTimeInMillis = startCal.getTimeInMillis();
				// Only hours are compared, so start 20:30 and pick 20:10 stays on the same day and
				// ends before the start, which validateEndTime rejects.
				if (startCal.get(Calendar.HOUR_OF_DAY) > hourOfDay)
					endTimeInMillis += millisInDay; // Next day shift

				endCal.setTimeInMillis(endTimeInMillis);
				endCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
				if (shiftRoundFlag != null && shiftRoundFlag.equals(DISABLE_CLOCK_TIME)) {
					endCal.set(Calendar.MINUTE, 0);
					endCal.set(Calendar.SECOND, 0);
				}
				else
					endCal.set(Calendar.MINUTE, minute);
				endTimeInMillis = endCal.getTimeInMillis();
				if (validateEndTime())
					displayEndTime();
			}
		}, endCal.get(Calendar.HOUR_OF_DAY), endCal.get(Calendar.MINUTE), true);

		if (shiftRoundFlag != null && shiftRoundFlag.equals(DISABLE_CLOCK_TIME))
			timePickerDialogEndTime.enableMinutes(false);

		timePickerDialogEndTime.setVersion(TimePickerDialog.Version.VERSION_1);
		timePickerDialogEndTime.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				MCUtil.hideKeyboard(activity, startTime);
			}
		});
		timePickerDialogEndTime.show(activity.getSupportFragmentManager(), "EndTimePicker");
		if (snackbarTimePickerAction != null && snackbarTimePickerAction.isShown())
			snackbarTimePickerAction.dismiss();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing this lets CreateStaffAssignment detect, when its result arrives, that there is
		// no host to update.
		interactionListener = null;
	}

	/**
	 * Each click first reports the edit state to the host: true while no assignment exists, false
	 * once one does. It then dispatches on the view id.
	 */
	@Override
	public void onClick(View v) {
		MCUtil.performClickVibrate();
		int vID = v.getId();

		if (shiftID == null)
			interactionListener.onFragmentEditListener(true);
		else
			interactionListener.onFragmentEditListener(false);

		if (vID == R.id.start_date || vID == R.id.start_time) {
			showStartTimePickerDialog();
			isEdited = true;
		} else if (vID == R.id.end_date || vID == R.id.end_time) {
			showEndTimePickerDialog();
			isEdited = true;
		} else if (vID == R.id.card_view_cancel) {

			// An assignment whose end has passed cannot be cancelled; the form is reset to the
			// empty state.
			if (endTimeInMillis < System.currentTimeMillis()) {
				showSnack(activity.getString(R.string.assignment_has_expired), true);
				setNoShiftView();
			} else
				showCancelDialog();
			isEdited = true;

		} else if (vID == R.id.add_patients || vID == R.id.add_more_patients
				|| vID == R.id.select_patients_text || vID == R.id.select_patients_hint || vID == R.id.add_more_patients_text) {
			// Opening the patient picker alone does not count as an edit, so with no assignment
			// and nothing edited the earlier true report is taken back.
			if (shiftID == null && !isEdited )
				interactionListener.onFragmentEditListener(false);
			if (!MCLicenseManager.isEchartEnabled() || MCLicenseManager.isEchartExpired())
				showSnack(activity.getString(R.string.no_patient_access), true);
			else {
				// Being offline only shows a snackbar; the picker still opens.
				if (!MCUtil.isNetworkConnected())
					showSnack(getString(R.string.global_err), true);
				// On tablets the picker goes into the side holder; if a fragment is already there,
				// nothing more is added, so the picker never stacks.
				if (MobileCare.sIsTablet) {
					View rightHolder = activity.findViewById(R.id.staff_patient_list_holder);
					if (rightHolder!=null) {
						rightHolder.setVisibility(View.VISIBLE);
					}
					FragmentManager fm = activity.getSupportFragmentManager();
					Fragment rightFragment = fm.findFragmentById(R.id.staff_patient_list_holder);
					if (rightFragment != null) {
						return;
					}
					FragmentTransaction ft = prepareFragment(fm);
					ft.setCustomAnimations(
							R.anim.enter,
							R.anim.exit,
							R.anim.pop_enter,
							R.anim.pop_exit);
					ft.add(R.id.staff_patient_list_holder, patientListFrag).commit();

				} else {
					// On phones the picker is a separate activity; before creation it gets the
					// pending picks under the uneditable key, afterwards the stored patients.
					Intent intent = new Intent(activity, MCPatientListScreen.class);
					intent.putExtra("PATIENT_SELECTION_TYPE", "PATIENT_SELECTION_STAFF");
					intent.putExtra("SELECTED_DEPARTMENT_NAME", deptName);
					if (shiftID == null)
						intent.putExtra("SELECTED_UNEDITABLE_PATIENTS", toBeSyncedPatients);
					else
						intent.putExtra("SELECTED_UNEDITABLE_PATIENTS", syncedPatients);
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * Makes a new picker fragment with the same arguments the phone Intent carries, and returns an
	 * uncommitted transaction so the caller can choose add or replace.
	 */
	private FragmentTransaction prepareFragment(FragmentManager fm) {
		patientListFrag = new PatientListFragment();
		FragmentTransaction ft = fm.beginTransaction();
		Bundle bundle = new Bundle();
		bundle.putString("PATIENT_SELECTION_TYPE", "PATIENT_SELECTION_STAFF");
		bundle.putString("SELECTED_DEPARTMENT_NAME", deptName);
		if (shiftID == null)
			bundle.putParcelableArrayList("SELECTED_UNEDITABLE_PATIENTS", toBeSyncedPatients);
		else
			bundle.putParcelableArrayList("SELECTED_UNEDITABLE_PATIENTS", syncedPatients);
		patientListFrag.setArguments(bundle);
		return ft;
	}

	/**
	 * The first call, caused by setting the adapter, only sets the flag; later selections with no
	 * assignment count as edits. The position is then mapped through deptList.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (isSpinnerAutoRunCompleted) {
			if (shiftID == null) {
				isEdited = true;
				interactionListener.onFragmentEditListener(true);
			}

		} else {
			isSpinnerAutoRunCompleted = true;
		}
		if (deptList != null) {
			deptID = deptList.get(position).getDepartmentId();
			deptName = deptList.get(position).getDepartmentName();
			// The default entry is stored as a blank name, which updateDepartmentInDatabase
			// ignores.
			if (deptName.equalsIgnoreCase(activity.getString(R.string.default_string)))
				deptName = "";

			FragmentManager fm = activity.getSupportFragmentManager();
			Fragment rightFragment = fm.findFragmentById(R.id.staff_patient_list_holder);
			// An open side-panel picker is replaced so that it lists the newly chosen department.
			if (rightFragment != null) {
				FragmentTransaction ft = prepareFragment(fm);
				ft.replace(R.id.staff_patient_list_holder, patientListFrag).commit();
			}
		}

	}

	/**
	 * Losing the selection is also reported to the host as an edit.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		interactionListener.onFragmentEditListener(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(selectedPatientsReceiver);
	}


	/**
	 * Receives the patients chosen in the picker; an empty list is ignored. Before creation, they
	 * join the shown and pending lists and Done appears. After creation, they are sent to the
	 * server unless the assignment has expired or the device is offline.
	 */
	private BroadcastReceiver selectedPatientsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ArrayList<EChartPatient> selPatients = intent.getParcelableArrayListExtra("SELECTED_EDITABLE_PATIENT_INTENT_KEY");
			if (selPatients.size() <= 0)
				return;
			// Added to the pending list in both cases; AddPatientsToAssignment clears that list
			// once its request returns.
			toBeSyncedPatients.addAll(selPatients);
			if (shiftID == null) {
				isEdited = true;
				interactionListener.onFragmentEditListener(true);
				allPatients.addAll(selPatients);
				if (toBeSyncedPatients.size() > 0)
					itemActionDone.setVisible(true);
				updateList();
			} else {
				if (endTimeInMillis < System.currentTimeMillis()) {
					showSnack(activity.getString(R.string.assignment_has_expired), true);
					setNoShiftView();
				} else {
					if (MCUtil.isNetworkConnected())
						new AddPatientsToAssignment().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selPatients);
					else
						showSnack(getString(R.string.global_err), true);
				}
			}
		}
	};

	/**
	 * Reports an edit when the finger lifts off the spinner; returning false leaves the normal
	 * spinner touch handling in place.
	 */
	private View.OnTouchListener spinnerOnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				interactionListener.onFragmentEditListener(true);
			}
			return false;
		}
	};


	/**
	 * Done runs every check and, when online, creates the assignment; the shift-leader item
	 * fetches the department's leaders. Returning false leaves further handling of the item to the
	 * menu framework.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_done) {
			if (basicChecks()) {
				if (MCUtil.isNetworkConnected())
					new CreateStaffAssignment().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					showSnack(getString(R.string.global_err), true);
			}
		}
		if (id == R.id.action_shiftLeader) {
			getShiftLeaders();
		}
		return false;
	}

	/**
	 * Start check used right after picking a start time; it reopens the start picker from its
	 * snackbar.
	 */
	private boolean validateStartTime() {
		if (startTimeInMillis + (MAX_MIN_BEFORE_START_TIME_ * millisInMinute) < System.currentTimeMillis()) {
			showSnackForOpenTimePicker(activity.getString(R.string.string_not_begin_more_than_30_min_past), true, true);
			return false;
		}
		return true;
	}

	/**
	 * Checks run in order and only the first failure is shown. Example: start 20:00 and end 21:00
	 * the next day spans 25 hours and fails the last check.
	 */
	private boolean validateEndTime() {
		if (endTimeInMillis <= startTimeInMillis) {
			showSnackForOpenTimePicker(activity.getString(R.string.shift_end_time_must_be_more_than_start_time), true, false);
			return false;
		}
		if (endTimeInMillis <= System.currentTimeMillis()) {
			showSnackForOpenTimePicker(activity.getString(R.string.shift_end_time_must_be_more_than_current_time), true, false);
			return false;
		}
		if (endTimeInMillis - startTimeInMillis > MAX_SHIFT_TIME * millisInHour) {
			showSnackForOpenTimePicker(activity.getString(R.string.shift_not_more_than_24), true, false);
			return false;
		}
		return true;
	}

	/**
	 * Runs the start and end checks again before creating. It also requires that a user who is not
	 * a shift leader has at least one pending patient; a shift leader may create an assignment
	 * with none.
	 */
	private boolean basicChecks() {
		if (startTimeInMillis + (MAX_MIN_BEFORE_START_TIME_ * millisInMinute) < System.currentTimeMillis()) {
			showSnackForOpenTimePicker(activity.getString(R.string.string_not_begin_more_than_30_min_past), true, true);
			return false;
		}
		if (endTimeInMillis <= startTimeInMillis) {
			showSnackForOpenTimePicker(activity.getString(R.string.shift_end_time_must_be_more_than_start_time), true, false);
			return false;
		}
		if (endTimeInMillis <= System.currentTimeMillis()) {
			showSnackForOpenTimePicker(activity.getString(R.string.shift_end_time_must_be_more_than_current_time), true, false);
			return false;
		}
		if (endTimeInMillis - startTimeInMillis > MAX_SHIFT_TIME * millisInHour) {
			showSnackForOpenTimePicker(activity.getString(R.string.shift_not_more_than_24), true, false);
			return false;
		}
		if (!MobileCare.getAppUser().isShiftLeader() && toBeSyncedPatients.size() == 0) {
			showSnack(getString(R.string.msg_select_any_patient), true);
			return false;
		}
		return true;
	}

	/**
	 * Long snackbar anchored on the end-time view; the action colour shows error or success, and
	 * OK only dismisses it.
	 */
	private void showSnack(String text, boolean isError) {
		final Snackbar snackbar = Snackbar.make(endTime, text, Snackbar.LENGTH_LONG);

		if (isError)
			snackbar.setActionTextColor(getResources().getColor(R.color.err_dialog_text_color));
		else
			snackbar.setActionTextColor(getResources().getColor(R.color.green));

		snackbar.setAction(R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				snackbar.dismiss();
			}
		});
		snackbar.show();
	}

	/**
	 * Stays on screen until OK is pressed, then reopens the start or end picker that failed. The
	 * text may wrap to five lines, and a failed lookup of the text view is ignored.
	 */
	private void showSnackForOpenTimePicker(String text, boolean isError, final boolean isStartTimePicker) {
		snackbarTimePickerAction = Snackbar.make(endTime, text, Snackbar.LENGTH_INDEFINITE);

		try {
			TextView textView = snackbarTimePickerAction.getView().findViewById(R.id.snackbar_text);
			textView.setMaxLines(5);
		} catch (Exception e) {
		}


		if (isError)
			snackbarTimePickerAction.setActionTextColor(getResources().getColor(R.color.err_dialog_text_color));
		else
			snackbarTimePickerAction.setActionTextColor(getResources().getColor(R.color.green));

		snackbarTimePickerAction.setAction(R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				if (isStartTimePicker)
					showStartTimePickerDialog();
				else
					showEndTimePickerDialog();
				snackbarTimePickerAction.dismiss();
			}
		});
		snackbarTimePickerAction.show();
	}

	/**
	 * Long-press menu for the patient list, registered in onCreateView.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater menuInflater = activity.getMenuInflater();
		menuInflater.inflate(R.menu.staff_context_menu, menu);
	}

	/**
	 * The menu position indexes allPatients, the adapter's backing list. Before creation, the
	 * patient is removed locally; afterwards, only when the server confirms. Expired assignments
	 * reset the form instead.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (endTimeInMillis < System.currentTimeMillis()) {
			showSnack(activity.getString(R.string.assignment_has_expired), true);
			setNoShiftView();
		} else {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			int position = info.position;
			EChartPatient selectedPatient = allPatients.get(position);
			ArrayList<EChartPatient> selectedPatients1 = new ArrayList<>();
			selectedPatients1.add(selectedPatient);
			if (shiftID == null)
				removePatientLocally(selectedPatients1);
			else {
				if (MCUtil.isNetworkConnected())
					new RemovePatientFromAssignment().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedPatients1);
				else
					showSnack(getString(R.string.global_err), true);
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Posted to the UI thread because task callbacks also call it. It unlocks the inputs, empties
	 * all three patient lists, drops shiftID, and restores the default department and times.
	 */
	private void setNoShiftView() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				departmentSpinner.setEnabled(true);
				startDate.setEnabled(true);
				startTime.setEnabled(true);
				endDate.setEnabled(true);
				endTime.setEnabled(true);

				allPatients.clear();
				syncedPatients.clear();
				toBeSyncedPatients.clear();
				shiftID = null;
				setDefaultDepartment();
				setInitialCalenderValues();
				cardViewCancel.setVisibility(View.GONE);
				hideActionDone();
				updateList();
			}
		});
	}

	/**
	 * An existing assignment's department and times are locked, and the cancel card is shown.
	 */
	private void setShiftView() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				hideActionDone();
				departmentSpinner.setEnabled(false);
				startDate.setEnabled(false);
				startTime.setEnabled(false);
				endDate.setEnabled(false);
				endTime.setEnabled(false);
				cardViewCancel.setVisibility(View.VISIBLE);
				updateList();
			}
		});
	}

	/**
	 * Selects the profile's department by name; does nothing before the department list has
	 * loaded.
	 */
	private void setDefaultDepartment() {
		if (departmentNameList != null) {
			String dept = MobileCare.getAppUser().getDepartment();
			departmentSpinner.setSelection(departmentNameList.indexOf(dept));
		}
	}

	/**
	 * Removes each patient by equality from all three lists; patients missing from a list are
	 * skipped, and the view refreshes once at the end.
	 */
	private void removePatientLocally(ArrayList<EChartPatient> deletedPatients) {
		for (EChartPatient mPatient : deletedPatients) {
			allPatients.remove(mPatient);
			syncedPatients.remove(mPatient);
			toBeSyncedPatients.remove(mPatient);
			LogAdapter.debug(TAG, "removedPatients");
		}
		updateList();
	}

	/**
	 * Built once and reused, so repeated taps show the same dialog and never a second copy; Yes
	 * cancels on the server when online.
	 */
	private void showCancelDialog() {
		if (alertDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.cancel_assignment);
			builder.setMessage(R.string.cancel_assignment_warning);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (MCUtil.isNetworkConnected())
						new CancelStaffAssignment().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					else
						showSnack(getString(R.string.global_err), true);

				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog = builder.create();
		}
		if (!alertDialog.isShowing())
			alertDialog.show();
	}

	/**
	 * Reads departments from storage on the thread pool; a storage failure yields an empty list.
	 * onPostExecute fills the spinner and selects the default, and only then starts the assignment
	 * fetch, so the fetch can select a department in a filled spinner.
	 */
	private class GetDepartmentList extends AsyncTask<String, Void, ArrayList<Department>> {

		static final String TAG = "GetDepartmentList";

		@Override
		protected ArrayList<Department> doInBackground(String... params) {
			try {
				deptList = MobileCare.getMCStorage().getDepartmentList();
			} catch (UnavailableStorageException exce) {
				exce.printStackTrace();
				deptList = new ArrayList<>();
			}
			return deptList;
		}

		@Override
		protected void onPostExecute(ArrayList<Department> departments) {
			super.onPostExecute(departments);
			departmentNameList = new ArrayList<>();
			for (Department department : departments) {
				departmentNameList.add(department.getDepartmentName());
			}
			addDefaultDepartment();
			ArrayAdapter departmentAdapter = new ArrayAdapter<>(activity, R.layout.simple_list_item, departmentNameList);
			departmentSpinner.setAdapter(departmentAdapter);
			setDefaultDepartment();
			if (MCUtil.isNetworkConnected())
				new GetStaffAssignmentDetails().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				showSnack(getString(R.string.global_err), true);
		}
	}

	/**
	 * Sends the department id, the start and end as decimal millisecond strings, and the pending
	 * patients. Any caught failure returns null and shows the failure snackbar.
	 */
	private class CreateStaffAssignment extends AsyncTask<Void, Void, CreateAssignmentResponse> {

		static final String TAG = "CreateStaffAssignment";

		@Override
		protected CreateAssignmentResponse doInBackground(Void... params) {
			CreateAssignmentResponse createAssignmentResponse = null;
			try {
				createAssignmentResponse = MCController.getInstance().
						createAssignment(deptID, startTimeInMillis + "", endTimeInMillis + "",
								toBeSyncedPatients); // String date/time
			} catch (NetworkException | IOException | UnavailableStorageException e) {
				e.printStackTrace();
			}
			return createAssignmentResponse;
		}

		@Override
		protected void onPostExecute(CreateAssignmentResponse createAssignmentResponse) {
			super.onPostExecute(createAssignmentResponse);
			// After onDetach there is no screen left to update.
			if (interactionListener == null)
				return;
			if (createAssignmentResponse != null && createAssignmentResponse.getMessageBody() != null
					&& createAssignmentResponse.getMessageBody().getStatus() != null) {
				// On success the shift id is kept, pending patients become stored ones, the inputs
				// are locked, and the department is saved to the profile.
				if (createAssignmentResponse.getMessageBody().getStatus().equalsIgnoreCase("Success")) {
					shiftID = createAssignmentResponse.getMessageBody().getShiftId();
					syncedPatients.addAll(toBeSyncedPatients);
					toBeSyncedPatients.clear();
					showSnack(activity.getString(R.string.assignment_created), false);
					setShiftView();

					if (syncedPatients.size() >= 0)
						hideActionDone();
					else
						itemActionDone.setVisible(true);

					updateDepartmentInDatabase(deptID, deptName);

				} else if (createAssignmentResponse.getMessageBody().getStatus().equalsIgnoreCase("SHIFT ALREADY ACTIVE")) {
					showSnack(activity.getString(R.string.assignment_fetching), false);
					if (MCUtil.isNetworkConnected()) {
						allPatients.clear();
						toBeSyncedPatients.clear();
						updateList();
						new GetStaffAssignmentDetails().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else
						showSnack(getString(R.string.global_err), true);
				}
				// Any response that carries a status clears the host's edit flag, including
				// statuses handled by neither branch.
				interactionListener.onFragmentEditListener(false);
			} else
				showSnack(activity.getString(R.string.unable_to_create_assignment), true);
		}
	}

	/**
	 * Sends the shift id and every shown patient; on success the form returns to the empty state.
	 */
	private class CancelStaffAssignment extends AsyncTask<Void, Void, CancelAssignmentResponse> {

		static final String TAG = "CancelStaffAssignment";

		@Override
		protected CancelAssignmentResponse doInBackground(Void... params) {
			CancelAssignmentResponse cancelAssignmentResponse = null;
			try {
				cancelAssignmentResponse = MCController.getInstance().cancelStaffAssignment(shiftID, allPatients);
			} catch (NetworkException | IOException | UnavailableStorageException e) {
				e.printStackTrace();
			}
			return cancelAssignmentResponse;
		}

		@Override
		protected void onPostExecute(CancelAssignmentResponse cancelAssignmentResponse) {
			super.onPostExecute(cancelAssignmentResponse);
			if (cancelAssignmentResponse != null && cancelAssignmentResponse.getMessageBody() != null
					&& cancelAssignmentResponse.getMessageBody().getStatus() != null
					&& cancelAssignmentResponse.getMessageBody().getStatus().equalsIgnoreCase("Success")) {
				// Code to cancel successful assignment
				setNoShiftView();
				showSnack(activity.getString(R.string.assignment_canceled), false);
			} else
				showSnack(activity.getString(R.string.unable_to_cancel_assignment), true);
		}
	}

	/**
	 * Only when the profile's department equals the default string is it added as a placeholder
	 * with id 0 to both lists. Both lists are then sorted by name, ignoring case, so their
	 * positions still line up.
	 */
	private void addDefaultDepartment() {
		String deptName = MobileCare.getAppUser().getDepartment();
		if (deptName != null && deptName.equalsIgnoreCase(activity.getString(R.string.default_string))) {
			departmentNameList.add(deptName);
			Department dept = new Department(0, "", deptName, "", "");
			deptList.add(dept);
			Collections.sort(departmentNameList, String.CASE_INSENSITIVE_ORDER);

			sortDepartmentList(deptList);
		}
	}

	/**
	 * Orders departments by name, ignoring case, to match the order of the name list.
	 */
	private void sortDepartmentList(ArrayList<Department> deptList) {
		Collections.sort(deptList, new Comparator<Department>() {
			@Override
			public int compare(Department o1, Department o2) {
				return o1.getDepartmentName().compareToIgnoreCase(o2.getDepartmentName());
			}
		});
	}

	/**
	 * With an assignment, Done is hidden. Without one, Done is shown for shift leaders and
	 * otherwise left as it was, so a visibility set earlier by updateList or the receiver stays.
	 */
	private void hideActionDone() {
		if (shiftID == null) {
			if (MobileCare.getAppUser().isShiftLeader())
				itemActionDone.setVisible(true);
		} else
			itemActionDone.setVisible(false);
	}

	/**
	 * Fetches the user's current assignment. A "Success" message fills the shift id, department,
	 * times and patients. The view is then either locked around that assignment or given default
	 * times.
	 */
	private class GetStaffAssignmentDetails extends AsyncTask<Void, Void, GetAssignmentResponse> {

		MessageBody body;
		static final String TAG = "GetStaffAssignmentDetai";
		@Override
		protected GetAssignmentResponse doInBackground(Void... params) {
			GetAssignmentResponse getAssignmentResponse = null;
			try {
				getAssignmentResponse = MCController.getInstance().getAssignmentDetails();
			} catch (NetworkException | IOException | UnavailableStorageException e) {
				e.printStackTrace();
			}
			return getAssignmentResponse;
		}

		@Override
		protected void onPostExecute(GetAssignmentResponse getAssignmentResponse) {
			super.onPostExecute(getAssignmentResponse);
			if (getAssignmentResponse != null) {
				body = getAssignmentResponse.getMessageBody();
				if (body != null && body.getMessage() != null) {
					if (body.getMessage().equalsIgnoreCase("Success")) {
						shiftID = body.getShiftId();
						try {
							// The department row is looked up by id and found in deptList with
							// indexOf, so the spinner index depends on Department's equality.
							Department department = MobileCare.getMCStorage().getDepartmentByID(body.getDeptId());
							if (department != null) {
								int index = deptList.indexOf(department);
								departmentSpinner.setSelection(index);
								updateDepartmentInDatabase(department.getDepartmentId(), department.getDepartmentName());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// The server times are epoch milliseconds and replace the picked values
						// directly.
						startTimeInMillis = body.getStartTime();
						startCal.setTimeInMillis(startTimeInMillis);
						endTimeInMillis = body.getEndTime();
						List<Patient> patients = body.getPatients();
						// Each server patient is copied field by field into an EChartPatient so
						// the list adapter and later requests use the same type.
						for (Patient patient : patients) {
							EChartPatient usrProfile = new EChartPatient();
							usrProfile.setPatientId(patient.getId());
							usrProfile.setFirstName(patient.getPatientName());
							usrProfile.setGender(patient.getSex());
							usrProfile.setAge(patient.getAgeWithUnits());
							usrProfile.setMaritalStatus(patient.getMaritialStatus());
							usrProfile.setAddress(patient.getPermanentAddress());
							usrProfile.setPatientMRN(patient.getMrn());
							Location location = patient.getLocation();
							usrProfile.setRoomLocationName(location.getRoomLocationName());
							usrProfile.setRoomLocation(location.getRoomLocation());
							usrProfile.setRoomId(location.getId());
							usrProfile.setBedId(location.getBedId());
							usrProfile.setDeviceFlag(patient.getVisiDeviceFlag());
							usrProfile.setPatientAvatarLUT(patient.getPatientAvatarUpdatedTime());
							usrProfile.setConfidential(patient.getConfidential());
							syncedPatients.add(usrProfile);
						}
						allPatients.addAll(syncedPatients);
					} else
						LogAdapter.debug(TAG, "onPostExecute: "+body.getMessage());

					if (shiftID == null)
						setInitialCalenderValues();
					else {
						setShiftView();
						displayStartTime();
						displayEndTime();
					}
				}
				updateList();
			} else {
				updateList();
			}
		}
	}

	/**
	 * Switches between the empty "select patients" prompt and the card that holds the patient
	 * list.
	 */
	private void showPatientListView(boolean show) {
		if (show) {
			divider.setVisibility(View.GONE);
			addPatients.setVisibility(View.GONE);
			selectPatientsText.setVisibility(View.GONE);
			selectPatientsHint.setVisibility(View.GONE);
			patients.setVisibility(View.GONE);
			cardViewPatientList.setVisibility(View.VISIBLE);
		} else {
			divider.setVisibility(View.VISIBLE);
			addPatients.setVisibility(View.VISIBLE);
			selectPatientsText.setVisibility(View.VISIBLE);
			selectPatientsHint.setVisibility(View.VISIBLE);
			patients.setVisibility(View.VISIBLE);
			cardViewPatientList.setVisibility(View.GONE);
		}
	}

	/**
	 * Keeps the sent list in a field so onPostExecute can add exactly those patients when the
	 * server confirms.
	 */
	private class AddPatientsToAssignment extends AsyncTask<ArrayList<EChartPatient>, Void, AddPatientResponse> {

		static final String TAG = "AddPatientsToAssignment";
		private ArrayList<EChartPatient> newPatients;

		@Override
		protected AddPatientResponse doInBackground(ArrayList<EChartPatient>... params) {
			newPatients = params[0];
			AddPatientResponse addPatientResponse = null;
			try {
				addPatientResponse = MCController.getInstance().addPatientToAssignment(shiftID, newPatients);
			} catch (NetworkException | UnavailableStorageException | IOException e) {
				e.printStackTrace();
			}
			return addPatientResponse;
		}

		@Override
		protected void onPostExecute(AddPatientResponse addPatientResponse) {
			super.onPostExecute(addPatientResponse);
			if (addPatientResponse != null && addPatientResponse.getMessageBody() != null
					&& addPatientResponse.getMessageBody().getStatus() != null
					&& addPatientResponse.getMessageBody().getStatus().equalsIgnoreCase("Success")) {
				// Add the patient in AllList and synced list after success response
				allPatients.addAll(newPatients);
				syncedPatients.addAll(newPatients);
				updateList();
			} else {
				showSnack(activity.getString(R.string.unable_to_add_patient), true);
			}
			// The pending list is cleared on success and on failure alike, since these patients
			// were put there by the receiver.
			toBeSyncedPatients.clear();
		}
	}

	/**
	 * Keeps the sent list so that local removal happens only after the server confirms.
	 */
	private class RemovePatientFromAssignment extends AsyncTask<ArrayList<EChartPatient>, Void, RemovePatientResponse> {
		static final String TAG = "RemovePatientFromAssign";
		private ArrayList<EChartPatient> removedPatients;

		@Override
		protected RemovePatientResponse doInBackground(ArrayList<EChartPatient>... params) {
			removedPatients = params[0];
			RemovePatientResponse removePatientResponse = null;
			try {
				removePatientResponse = MCController.getInstance().removePatientFromAssignment(shiftID, removedPatients);
			} catch (NetworkException | UnavailableStorageException | IOException e) {
				e.printStackTrace();
			}
			return removePatientResponse;
		}

		@Override
		protected void onPostExecute(RemovePatientResponse removePatientResponse) {
			super.onPostExecute(removePatientResponse);

			if (removePatientResponse != null && removePatientResponse.getMessageBody() != null
					&& removePatientResponse.getMessageBody().getStatus() != null
					&& removePatientResponse.getMessageBody().getStatus().equalsIgnoreCase("Success")) {
				removePatientLocally(removedPatients);
			} else {
				showSnack(activity.getString(R.string.unable_to_deassign_patient), true);
			}
		}
	}

	/**
	 * The adapter is created on the first non-empty list and wraps allPatients itself, so later
	 * changes only need notifyDataSetChanged. Done is shown for a non-empty list, then
	 * hideActionDone hides it again whenever an assignment exists.
	 */
	private void updateList() {
		if (allPatients.size() > 0) {
			showPatientListView(true);
			if (adapter == null) {
				adapter = new MCPatientListAdapter(activity, allPatients, patientSelCallback, TAG);
				expandedListView.setAdapter(adapter);
			} else
				adapter.notifyDataSetChanged();
			itemActionDone.setVisible(true);
		} else {
			if(adapter!=null)
				adapter.notifyDataSetChanged();
			showPatientListView(false);
		}
		hideActionDone();
	}

	/**
	 * The result is assigned on the main thread; a null result keeps minute precision.
	 */
	private class GetShiftRoundFlagTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			return MCController.getInstance().getShiftRoundFlag();
		}

		@Override
		protected void onPostExecute(String shiftRoundFlag) {
			super.onPostExecute(shiftRoundFlag);
			StaffAssignmentFragment.this.shiftRoundFlag = shiftRoundFlag;
		}
	}

	/**
	 * Asks before discarding unsaved edits on refresh; it cannot be dismissed without an answer,
	 * and No stops the refresh spinner.
	 */
	private void showAlertDialogForStopRefresh() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle(R.string.msg_assignment_not_saved);
		alertDialog.setMessage(R.string.confirm_leave_assignment);
		alertDialog.setCancelable(false);

		alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				refreshAssignmentFragment();
			}
		});

		alertDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				swipeRefreshLayout.setRefreshing(false);
				dialog.dismiss();
			}

		});
		AlertDialog alert = alertDialog.create();
		alert.show();
	}

	/**
	 * Clears the host's edit flag, pops the current back-stack entry, and adds a new instance,
	 * which runs the whole load sequence again.
	 */
	private void refreshAssignmentFragment() {
		if (activity instanceof MCStaffAssignment) {
			((MCStaffAssignment) activity).isFragmentEdited = false;
			activity.getSupportFragmentManager().popBackStack();
			activity.getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.staff_fragment_holder, new StaffAssignmentFragment())
					.addToBackStack(null).commit();
		} else if (activity instanceof MCTStaffAssignment) {
			((MCTStaffAssignment) activity).isFragmentEdited = false;
			activity.getSupportFragmentManager().popBackStack();
			activity.getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.staff_fragment_holder, new StaffAssignmentFragment())
					.addToBackStack(null).commit();
		}
		swipeRefreshLayout.setRefreshing(false);
	}

	/**
	 * A blank name, meaning the default entry, changes nothing. Otherwise the address-book filter
	 * entry holding the user's old department id gets the new id. Example: ids [4, 7], old id 7,
	 * new id 9 gives [4, 9]. The profile is then saved with the new name.
	 */
	private void updateDepartmentInDatabase(int deptID, String deptName) {
		if (!deptName.equalsIgnoreCase("")) {
			UserProfile profile = MobileCare.getAppUser();

			//updateDepartmentInLocalStorage
			try {
				AddressbookSearchFilter filter = MobileCare.getMCStorage().getSearchFilter();
				if (filter.getDepartmentIds() != null && filter.getDepartmentIds().length > 0) {
					int i = 0;
					// The old id is read from the profile before the profile is changed below,
					// which is why this lookup comes first.
					int deptId = MobileCare.getMCStorage().getDepartmentID(profile.getDepartment());
					for (i = 0; i < filter.getDepartmentIds().length; i++) {
						if (filter.getDepartmentIds()[i] == deptId) {
							filter.getDepartmentIds()[i] = deptID;
							// Only the first matching entry is replaced, and the filter is sent to
							// the server in the background.
							new UpdateContactFilter().execute(filter);
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			profile.setDepartment(deptName);
			MCController.getInstance().saveUserInPreference(profile);
		}
	}


	/**
	 * Shows a progress dialog while the leaders of the selected department are requested. Success
	 * lists them in a dialog, with a singular heading for exactly one leader. An error shows a
	 * snackbar whose text is the string resource named by the error code.
	 */
	private void getShiftLeaders() {

		final MCCustomProgressDialog mcCustomProgressDialog = new MCCustomProgressDialog(getContext(),false,"Please wait..");
			mcCustomProgressDialog.show();
		GetShiftLeadersRequest.getShiftLeaders(deptID, getContext(), new GetShiftLeadersRequest.ShiftLeaderResponseListener() {
			@Override
			public void onSuccess(List<ShiftLeader> slotShiftLeader) {
				mcCustomProgressDialog.dismiss();
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(StaffAssignmentFragment.this.getView().getContext());
				LayoutInflater inflater = StaffAssignmentFragment.this.getActivity().getLayoutInflater();
				dialogBuilder.setCancelable(true);
				View dialogView = inflater.inflate(R.layout.dialog_shift_leaders, null);
				dialogBuilder.setView(dialogView);

				final AlertDialog alertDialog = dialogBuilder.create();

				RecyclerView notesListRecyclerView = (RecyclerView) dialogView.findViewById(R.id.shiftLeadersRecyclerView);
				TextView headingText = (TextView) dialogView.findViewById(R.id.headingText);

				if(slotShiftLeader.size()==1){
					headingText.setText(R.string.current_leader);
				}else {
					headingText.setText(R.string.current_leaders);
				}



				LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(StaffAssignmentFragment.this.getView().getContext(), LinearLayoutManager.VERTICAL, false);
				notesListRecyclerView.setLayoutManager(horizontalLayoutManager);

				ShiftLeadersListAdapter listAdapter = new ShiftLeadersListAdapter(slotShiftLeader);
				notesListRecyclerView.setAdapter(listAdapter);

				alertDialog.show();

			}

			@Override
			public void onError(int errorCode) {
				mcCustomProgressDialog.dismiss();
				Snackbar snackbar = Snackbar.make(getView(), errorCode, Snackbar.LENGTH_LONG);
				snackbar.show();
			}
		});
	}

	/**
	 * One row per leader, showing the leader's name in bold and the end of their slot formatted
	 * with HH00.
	 */
	class ShiftLeadersListAdapter extends RecyclerView.Adapter<ShiftLeadersListAdapter.ShiftLeaderListRowHolder> {

		private List<ShiftLeader> mNotesList;

		public ShiftLeadersListAdapter(List<ShiftLeader> notesList) {
			this.mNotesList = notesList;
		}

		@Override
		public ShiftLeaderListRowHolder onCreateViewHolder(ViewGroup parent,
														   int viewType) {
			View layoutView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.list_row_shift_leader, parent, false);
			ShiftLeaderListRowHolder rcv = new ShiftLeaderListRowHolder(layoutView);

			return rcv;
		}

		@Override
		public void onBindViewHolder(ShiftLeaderListRowHolder holder, int position) {
			ShiftLeader row = mNotesList.get(position);

			// The slot end time is parsed as epoch milliseconds; a non-numeric value throws
			// NumberFormatException.
			holder.leaderName.setText(Html.fromHtml("<b>" + row.getLeaderName() + "</b>  scheduled to go off shift at "+"<b>"+MCUtil.getStringDate(Long.parseLong(row.getSlotEndTime()), (HH00))+"</b> "));
		}

		@Override
		public int getItemCount() {
			return mNotesList.size();
		}


		class ShiftLeaderListRowHolder extends RecyclerView.ViewHolder {
			private TextView leaderName;
			private TextView endDateTime;

			private ShiftLeaderListRowHolder(View view) {
				super(view);
				this.leaderName = (TextView) view.findViewById(R.id.leaderName);
				this.endDateTime = (TextView) view.findViewById(R.id.dateTime);
			}
		}
	}

	/**
	 * Sends the changed address-book filter to the server and stores it locally only when the
	 * reply is exactly "success"; otherwise it returns null.
	 */
	private class UpdateContactFilter extends AsyncTask<AddressbookSearchFilter, Void, AddressbookSearchFilter> {

		private String resultMsg;

		@Override
		protected AddressbookSearchFilter doInBackground(AddressbookSearchFilter... params) {
			try {
				resultMsg = MCController.getInstance().setSearchFilter(params[0]);
				if (resultMsg.equals("success")) {
					MobileCare.getMCStorage().insertSearchFilter(params[0]);
					return params[0];
				}
			} catch (NetworkException | IOException | UnavailableStorageException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(AddressbookSearchFilter filter) {
			super.onPostExecute(filter);
		}
	}

	/**
	 * The host activity must implement this: onFragmentInteraction receives the id of the view
	 * that was clicked, and onFragmentEditListener reports whether the screen holds unsaved edits.
	 */
	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(int viewId);

		void onFragmentEditListener(boolean isFragmentEdited);
	}
}
