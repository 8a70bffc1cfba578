/*
 * Shows a doctor's or patient's meetings for a date range or a text search, fetched from
 * MCController on background AsyncTasks and shown through MCMeetingDashboardAdapter. onStart looks
 * the views up once from the host activity. onResume then picks a range or re-runs a saved search,
 * loads it, and registers an auto-refresh listener that onPause removes. The current range lives
 * in listRange and in the shared fields startdate, startTime, endDate and endTimeString.
 * showMeetingsListByRange writes those fields and the refresh listener reads them again. A search
 * needs at least three characters, and each new search cancels the one before it.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.ListFragment;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.AutoRefreshListener;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.MCAddEventScreen;
import com.fenranex.aconyx.mc.view.MCAllContact;
import com.fenranex.aconyx.mc.view.MCInstantMeetingScreen;
import com.fenranex.aconyx.mc.view.MCJoin;
import com.fenranex.aconyx.mc.view.MCLocateDoctors;
import com.fenranex.aconyx.mc.view.MCPCRScreen;
import com.fenranex.aconyx.mc.view.helper.MCMeetingDashboardAdapter;
import com.fenranex.aconyx.mc.view.tablet.MCTContactContainer;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.mmc.MyMeeting;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as the click listener for every clickable view wired in initViews, so all taps pass
 * through onClick and are told apart by view id.
 */
public class MeetingsDashboardFragment extends ListFragment implements View.OnClickListener {
	/**
	 * Values for listRange. showMeetingsListByRange has a branch for every value except
	 * KEY_SEARCH_MEETING, which only records that the search layout was chosen.
	 */
	private static final int KEY_SELECTED_DATE = 5;
	private static final int KEY_SEARCH_MEETING = 4;
	private static final int KEY_MONTH_MEETING = 3;
	private static final int KEY_WEEK_MEETING = 1;
	private static final int KEY_TWO_WEEK_MEETING = 2;
	private static final int KEY_TODAY_MEETING = 0;
	private ImageView mClearText;
	private TextView meetingLabel;
	private EditText mSearchBox;
	private ArrayList<MyMeeting> meetingsList = new ArrayList<>();
	/**
	 * Passed into each new MCMeetingDashboardAdapter. The key and text listeners turn it on, and
	 * the search-cancel button or an emptied box turns it off.
	 */
	private boolean isSearchMode;
	private MCMeetingDashboardAdapter mMeetingsAdapter;
	private LinearLayout dateLayout;
	private ListView meetingsListView;
	private Activity actContext;
	private FrameLayout addEventLayout;
	private TextView mDate;
	/**
	 * Trimmed search text, kept across pause and resume so onResume can re-run the search when it
	 * is not empty. It is never null, which the length() checks rely on.
	 */
	private String mSearchString="";
	private RelativeLayout searchLayout;
	/**
	 * Formatted bounds of the range last requested. They are shared by showMeetingsListByRange,
	 * the refresh listener and the fetch tasks.
	 */
	private String startdate,endDate, startTime, endTimeString;
	/**
	 * Set in initViews to today at 00:00:00.000 and 23:59:00.000. Every range starts at startCal
	 * and ends at endCal's time of day.
	 */
	private Calendar startCal,endCal;
	/**
	 * Millisecond bounds of the last week, two-week or month range. selectMeetingsOptions formats
	 * them into the date label after showMeetingsListByRange has set them.
	 */
	private long currentTime,endTime;
	/**
	 * The last search task started, kept so that the next search can cancel it.
	 */
	private AsyncTask<String, Void, ArrayList<MyMeeting>> mSearchMeetingTask = null;
	private RelativeLayout clearTextLayout,relativeDay,relativeWeek,
	relativeAgenda,relativeSearch,relative_search_options,relativeTwoWeek,relativeAddIcon,relativeMonth;
	private RelativeLayout emptyMeetingLayout;
	private FrameLayout meetNowLayout;
	private FrameLayout pcrLayout;
	private TextView emptyTextView,meetByDay,meetByDayText,meetByweek,meetByweekText,meetTwoWeek,meetTwoWeekText,meetMonthly,
	meetMonthlyText,meetAgenda,meetAgendaText,search,searchText,join,addEvents,searchCancel;
	private LinearLayout doctorslayout,doctorLayout,specialtitylayout,optionsLayout,eventLayout;
	/**
	 * Date picked through refreshList. onResume reuses it for doctors when it is positive; 0 means
	 * no date has been picked.
	 */
	private long selectedDateInMills;
	/**
	 * Extra milliseconds the refresh listener adds to endCal when it rebuilds the day range.
	 * showDayMeetings resets it to 0.
	 */
	private long addedEndTime;
	private View joinParent;
	/**
	 * Created once and then reused, so onPause removes the same instance that onResume registered.
	 */
	private MeetingListRefreshListener mAutoRefreshListener;
	private TextView bookAnAppointmentTv;
	CardView joinMettingCardLayout;
	private Toolbar toolbar;

	public MeetingsDashboardFragment() {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Only the toolbar is wired here. The other views are looked up from the activity in
		// initViews, which runs from onStart.
		View root = inflater.inflate(R.layout.meetings_screen, container, false);
		toolbar = (Toolbar) root.findViewById(R.id.secondary_toolbar);
		
		// Doctors see the appointments title only while the monitor feature is enabled and not
		// expired. Non-doctors always see the appointments title.
		if(MCUtil.isLoginAsDoctor()){
		
			if(MCLicenseManager.isMonitorFeatureEnabled() && !MCLicenseManager.isPatientMonitorFeatureExpired()){
				toolbar.setTitle(R.string.lbl__my_appointments);
			}else{
				toolbar.setTitle(R.string.lbl_my_meetings);
			}
		}else{
			toolbar.setTitle(R.string.lbl_appointments);
		}
		
		toolbar.setNavigationIcon(R.drawable.ic_menu_white_black_24dp);
		
		
		// A navigation tap hides the keyboard first, then reports android.R.id.home to the host
		// through showCalenderCallBack.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				MCUtil.hideKeyboard(actContext,mSearchBox);
				showCalenderCallBack.headerButtonClickListener(android.R.id.home);
				
			}
		});

// Phones get the meeting menu inflated into the toolbar. On tablets the toolbar gets no menu, and
// the range buttons in options_layout take its place.
if(!MobileCare.sIsTablet){
	toolbar.inflateMenu(R.menu.meeting_menu);
	final Menu menu = toolbar.getMenu();
    // Menu items are addressed by position. Item 0 is hidden, and item 1 gets the filter icon and
    // is shown only to doctors.
    menu.getItem(1).setIcon(R.drawable.ic_filter_list_white_black_24dp);
    menu.getItem(0).setVisible(false);
    if(!MCUtil.isLoginAsDoctor()){
    	menu.getItem(1).setVisible(false);
    }
    
		
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Only action_cancel is acted on. Returning false reports each click as not
				// consumed.
				if (item.getItemId() == R.id.action_cancel) {
					MCUtil.hideKeyboard(actContext,mSearchBox);
					showCalenderCallBack.headerButtonClickListener(R.id.action_cancel);
				}
			return false; 
			}
		});
}
		return root;
	}

	@Override
	public void onStart() {
		super.onStart();

		// meetingLabel doubles as an "already set up" flag, so views and listeners are wired only
		// once even though onStart runs on every return. Setup has to finish before onResume,
		// which uses mSearchBox and the calendars.
		if (meetingLabel == null) {
			initViews();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// A saved search takes priority over the range. setText fires the TextWatcher, which
		// starts a search when the text has three or more characters. The explicit call after it
		// cancels that task, so only one result is delivered.
		if (mSearchString.length() > 0) {
			mSearchBox.setText(mSearchString);
			searchMeetings(mSearchString);
		}else{
			// Non-doctors are always reset to the month range starting today.
			if (!MCUtil.isLoginAsDoctor()) {
				listRange = KEY_MONTH_MEETING;
				showMeetingsListByRange(0);

			}else{
				// showMeetingsListByRange reads its argument only when listRange is
				// KEY_SELECTED_DATE. Passing the stored date therefore has no effect on the other
				// ranges.
				if (selectedDateInMills > 0) {
					showMeetingsListByRange(selectedDateInMills);
				}else{
					showMeetingsListByRange(0);
				}
			}
		}
		if (mAutoRefreshListener == null) {
			mAutoRefreshListener = new MeetingListRefreshListener();
		}
		// Registered on every resume and removed on every pause, so refreshes only reach a
		// fragment that is on screen.
		MCController.getInstance().setAutoRefreshListener(mAutoRefreshListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		MCController
		.getInstance().removeAutoRefreshListener(
				mAutoRefreshListener);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.actContext = activity;
		try {
			showCalenderCallBack = ((ShowCalender) activity);
		} catch (ClassCastException ignore) {
		}
	}


	private void initViews() {

		// Lays the content out as if the navigation bar were hidden, with stable insets.
		getView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

		// These ids are found on the activity rather than on this fragment's root, so they must
		// exist in the activity's current layout. Only the list view comes from getListView.
		meetingLabel = (TextView) actContext.findViewById(R.id.lbl_meeting_text);

		mDate = (TextView) actContext.findViewById(R.id.date);
		// The label starts with today's date. Range selections and refreshList overwrite it later.
		mDate.setText(MCFHelper.getInstance(actContext).getMeetingDashboardDate(System.currentTimeMillis()));
		mDate.setOnClickListener(this);

		addEventLayout = (FrameLayout) actContext.findViewById(R.id.add_event_layout);
		addEventLayout.setOnClickListener(this);

		meetNowLayout = (FrameLayout) actContext.findViewById(R.id.meet_layout);
		meetNowLayout.setOnClickListener(this);

		pcrLayout = (FrameLayout) actContext.findViewById(R.id.pcr_layout);
		pcrLayout.setOnClickListener(this);

		bookAnAppointmentTv = (TextView) actContext.findViewById(R.id.bookAnAppointmentTv);
		doctorslayout=(LinearLayout)actContext.findViewById(R.id.doctorslayout);
		eventLayout=(LinearLayout)actContext.findViewById(R.id.event_layout);
		doctorLayout=(LinearLayout)actContext.findViewById(R.id.doctor_layout);
		specialtitylayout=(LinearLayout)actContext.findViewById(R.id.specialtity_layout);
		doctorLayout.setOnClickListener(this);
		specialtitylayout.setOnClickListener(this);

		// The range buttons and their labels exist only in the tablet layout, so on phones these
		// fields stay null.
		if (MobileCare.sIsTablet) {

			relativeDay = (RelativeLayout) actContext.findViewById(R.id.relative_today);
			relativeDay.setOnClickListener(this);

			meetByDay = (TextView) actContext.findViewById(R.id.today_meet);
			meetByDay.setOnClickListener(this);

			meetByDayText = (TextView) actContext.findViewById(R.id.today_meet_text);

			relativeWeek = (RelativeLayout) actContext.findViewById(R.id.relative_week);
			relativeWeek.setOnClickListener(this);

			meetByweek = (TextView) actContext.findViewById(R.id.week_meet);
			meetByweek.setOnClickListener(this);

			meetByweekText = (TextView) actContext.findViewById(R.id.week_meet_text);

			relativeTwoWeek = (RelativeLayout) actContext.findViewById(R.id.relative_two_week);
			relativeTwoWeek.setOnClickListener(this);

			meetTwoWeek = (TextView) actContext.findViewById(R.id.two_week_meet);
			meetTwoWeek.setOnClickListener(this);

			meetTwoWeekText = (TextView) actContext.findViewById(R.id.two_week_meet_text);

			relativeMonth = (RelativeLayout) actContext.findViewById(R.id.relative_month);
			relativeMonth.setOnClickListener(this);

			meetMonthly = (TextView) actContext.findViewById(R.id.monthly_meet);
			meetMonthly.setOnClickListener(this);

			meetMonthlyText = (TextView) actContext.findViewById(R.id.monthly_meet_text);

			relativeAgenda = (RelativeLayout) actContext.findViewById(R.id.relative_agenda);
			relativeAgenda.setOnClickListener(this);

			meetAgenda = (TextView) actContext.findViewById(R.id.agenda);
			meetAgenda.setOnClickListener(this);

			meetAgendaText = (TextView) actContext.findViewById(R.id.agenda_meet_text);

			relativeSearch = (RelativeLayout) actContext.findViewById(R.id.relative_search);
			relativeSearch.setOnClickListener(this);

			search = (TextView) actContext.findViewById(R.id.search);
			search.setOnClickListener(this);

			searchText = (TextView) actContext.findViewById(R.id.search_meet_text);
			
			// The tablet search caption follows the same license check used for titles and hints
			// throughout this class.
			if(MCLicenseManager.isMonitorFeatureEnabled() && !MCLicenseManager.isPatientMonitorFeatureExpired()){
				searchText.setText(R.string.lbl_search_appointments);
			}else{
				searchText.setText(R.string.lbl_search_meetings);
			}
			optionsLayout=(LinearLayout)actContext.findViewById(R.id.options_layout);
		}

		joinParent = actContext.findViewById(R.id.join_meeting_layout);
		joinParent.setOnClickListener(this);

		join = (TextView) actContext.findViewById(R.id.join_meeting);
		
		// Doctors get the join-appointment wording only with the monitor feature enabled and not
		// expired. Non-doctors always get it.
		if (MCUtil.isLoginAsDoctor()) {
			if(MCLicenseManager.isMonitorFeatureEnabled() && !MCLicenseManager.isPatientMonitorFeatureExpired()){
				join.setText(R.string.join_appointment);
			}else{
				join.setText(R.string.join_meeting);
			}
		}else{
			join.setText(R.string.join_appointment);
		}
		
		join.setOnClickListener(this);

		searchCancel=(TextView)actContext.findViewById(R.id.search_cancel);
		searchCancel.setOnClickListener(this);

		dateLayout = (LinearLayout) actContext.findViewById(R.id.date_layout);
		meetingsListView = getListView();
		// Single choice mode lets one row at a time stay checked.
		meetingsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		searchLayout = (RelativeLayout) actContext.findViewById(R.id.search_layout);
		searchLayout.setOnClickListener(this);

		mSearchBox = (EditText) actContext.findViewById(R.id.search_box_meetings);
		if(MCLicenseManager.isMonitorFeatureEnabled() && !MCLicenseManager.isPatientMonitorFeatureExpired()){
			mSearchBox.setHint(R.string.appointment_search_hint);
		}else{
			mSearchBox.setHint(R.string.meeting_search_hint);
		}

		mClearText = (ImageView) actContext.findViewById(R.id.btn_clear_text);
		mClearText.setOnClickListener(this);
		clearTextLayout = (RelativeLayout) actContext.findViewById(R.id.layout_clear_text);
		clearTextLayout.setOnClickListener(this);

		mSearchBox.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Enter, on key-up, commits the search. The soft keyboard is toggled. With fewer
				// than three trimmed characters, only a toast is shown and search mode is switched
				// off.
				if ((event.getAction() == KeyEvent.ACTION_UP) && keyCode == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager inputManager = (InputMethodManager)
							actContext.getSystemService(Context.INPUT_METHOD_SERVICE); 
					inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

					mSearchString = mSearchBox.getText().toString().trim();
					if (mSearchString.length() >= 3) {
						isSearchMode = true;
						searchMeetings(mSearchString);
					} else {
						isSearchMode = false;
						Toast.makeText(actContext, R.string.msg_enter_min_chars_search, Toast.LENGTH_SHORT).show();
					}
					return true;
				}
				return false;
			}
		});

		mSearchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// A search starts as soon as the trimmed text reaches three characters. Each
				// further keystroke starts a new search, which cancels the previous one. Shorter
				// text starts nothing here.
				mSearchString = mSearchBox.getText().toString().trim();
				if (mSearchString.length() >= 3) {
					isSearchMode = true;
					searchMeetings(mSearchString);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// An emptied box leaves search mode and hides both the list and the empty view,
				// without reloading the range. Any text shows the clear button.
				if(s.toString().length() == 0){
					clearTextLayout.setVisibility(View.GONE);
					isSearchMode = false;
					mSearchString = "";
					if (meetingsListView.getVisibility() == View.VISIBLE) {
						meetingsListView.setVisibility(View.GONE);
					}
					if (emptyMeetingLayout.getVisibility() == View.VISIBLE) {
						emptyMeetingLayout.setVisibility(View.GONE);
					}
				}else{
					isSearchMode = true;
					mClearText.setVisibility(View.VISIBLE);
					clearTextLayout.setVisibility(View.VISIBLE);
				}

			}
		});



		// Assigned after the listeners are attached. The listeners only read it when the text
		// changes, and initViews itself never sets the text.
		emptyMeetingLayout = (RelativeLayout)actContext.findViewById(R.id.empty_list_layout);
		emptyTextView = (TextView)actContext.findViewById(R.id.empty_text_view);

		addEvents=(TextView)actContext.findViewById(R.id.search_add_icon);
		addEvents.setOnClickListener(this);

		relativeAddIcon=(RelativeLayout)actContext.findViewById(R.id.relative_add_icon);
		relativeAddIcon.setOnClickListener(this);

		// Midnight today. HOUR_OF_DAY, HOUR and AM_PM are all set so that the 12-hour and 24-hour
		// fields agree.
		startCal=Calendar.getInstance();	
		startCal.set(Calendar.HOUR_OF_DAY,0);
		startCal.set(Calendar.HOUR,0);
		startCal.set(Calendar.MINUTE,0);
		startCal.set(Calendar.SECOND, 0);
		startCal.set(Calendar.MILLISECOND, 0);
		startCal.set(Calendar.AM_PM, Calendar.AM);


		// 23:59:00 today. Seconds are zeroed, so every range ends at 23:59:00 rather than at the
		// day's last millisecond.
		endCal=Calendar.getInstance();
		endCal.set(Calendar.HOUR_OF_DAY,23);
		endCal.set(Calendar.HOUR,11);
		endCal.set(Calendar.MINUTE,59);
		endCal.set(Calendar.SECOND, 0);
		endCal.set(Calendar.MILLISECOND, 0);
		endCal.set(Calendar.AM_PM, Calendar.PM);

		relativeSearch = (RelativeLayout) actContext.findViewById(R.id.relative_search);
		relative_search_options=(RelativeLayout)actContext.findViewById(R.id.relative_search_options);

		// Runs before the role split below, so for non-doctors pcrLayout ends up hidden whatever
		// the app mode.
		hideShowPcrSearchOption();

		// Doctors lose the doctor and specialty search. Non-doctors lose the date row, event
		// creation, instant meeting, PCR, join and the label. On tablets, non-doctors also lose
		// the options row and see the empty view at once.
		if(MCUtil.isLoginAsDoctor()){
			doctorslayout.setVisibility(View.GONE);
			emptyTextView.setText(R.string.no_events);
		}else{
			eventLayout.setVisibility(View.GONE);
			dateLayout.setVisibility(View.GONE);
			addEventLayout.setVisibility(View.GONE);
			meetNowLayout.setVisibility(View.GONE);
			pcrLayout.setVisibility(View.GONE);
			addEventLayout.setVisibility(View.GONE);
if(optionsLayout!=null){
	optionsLayout.setVisibility(View.GONE);
	emptyMeetingLayout.setVisibility(View.VISIBLE);
}

if(meetingLabel!=null){
	meetingLabel.setVisibility(View.GONE);
}
if(joinParent!=null){
	joinParent.setVisibility(View.GONE);
}
			relativeAddIcon.setVisibility(View.GONE);
			mDate.setVisibility(View.GONE);
			emptyTextView.setText(R.string.no_appointments_available);
		}
	}

	private int listRange = KEY_TODAY_MEETING;
	/**
	 * Fills the shared range strings for listRange, then starts the fetch. Multi-day ranges run
	 * from today's midnight to endCal's 23:59 on the last day. For example, the week end is 6 ×
	 * 86,400,000 = 518,400,000 ms after midnight: today plus six days, seven days in all.
	 * KEY_SEARCH_MEETING matches no branch, so its fetch reuses the strings the previous range
	 * left behind.
	 */
	private void showMeetingsListByRange(long selectedDateInMills) {

		// The day range also resets the screen through showDayMeetings before fetching.
		if(listRange==KEY_TODAY_MEETING){
			startdate = MCUtil.formateDate(startCal.getTimeInMillis());
			startTime = MCUtil.formatTimeString(startCal);
			endDate = MCUtil.formateDate(endCal.getTimeInMillis());
			endTimeString = MCUtil.formatTimeString(endCal);
			showDayMeetings();

		}else if(listRange==KEY_WEEK_MEETING){
			currentTime=startCal.getTimeInMillis();
			endTime=currentTime+(6*24*3600*1000)+(0*60*60*1000); //period 6 days

			startdate=MCUtil.formateDate(currentTime);	
			startTime=MCUtil.formatTimeString(startCal);
			endDate=MCUtil.formateDate(endTime);
			endTimeString=MCUtil.formatTimeString(endCal);

		} else if(listRange==KEY_TWO_WEEK_MEETING) {
			currentTime=startCal.getTimeInMillis();
			endTime=currentTime+(13*24*3600*1000)+(0*60*60*1000); //period 13 days

			startdate=MCUtil.formateDate(currentTime);	
			startTime=MCUtil.formatTimeString(startCal);
			endDate=MCUtil.formateDate(endTime);
			endTimeString=MCUtil.formatTimeString(endCal);

		}else if(listRange==KEY_MONTH_MEETING){

			currentTime=startCal.getTimeInMillis();
			// The 29L suffix keeps the product in long arithmetic. 29 × 86,400,000 = 2,505,600,000
			// would exceed int's 2,147,483,647, while 13 days (1,123,200,000) still fits.
			endTime=currentTime+(29L*24*3600*1000)+(0*60*60*1000); //period 29 days

			startdate=MCUtil.formateDate(currentTime);	
			startTime=MCUtil.formatTimeString(startCal);
			endDate=MCUtil.formateDate(endTime);
			endTimeString=MCUtil.formatTimeString(endCal);

		}else if(listRange ==KEY_SELECTED_DATE){
			// A picked date uses the same day for both start and end, with the 00:00 and 23:59
			// times taken from the calendars.
			startdate = MCUtil.formateDate(selectedDateInMills);
			startTime= MCUtil.formatTimeString(startCal);
			endDate= MCUtil.formateDate(selectedDateInMills);
			endTimeString = MCUtil.formatTimeString(endCal);

		}
		// Always runs, even when listRange matched none of the branches.
		populateMeetingsList(startdate, startTime,endDate, endTimeString);
	}

	/**
	 * Returns null until initViews has run from onStart.
	 */
	public EditText getSearchBox(){
		return mSearchBox;
	}
	
	
	/**
	 * Rebuilt by setAlarmForMetting from each fetched result. Afterwards it holds the meetings
	 * that have an alert time and have not yet started.
	 */
	private List<MyMeeting> notifiedMeetingList = new ArrayList<>();
/**
 * Sorts the given list in place by start time, sets visibility and installs a new adapter. When
 * there are results, the list stays hidden while the search layout is open with a blank query. For
 * non-doctors the empty layout is shown either way: with the appointments label when there are
 * results, and the no-appointments text otherwise.
 */
public void showMeetingsList(ArrayList<MyMeeting> meetingsList){
	this.sortByTime(meetingsList);
	
	
	if(meetingsList.size()>0){
		if (searchLayout.getVisibility() == View.VISIBLE &&
				mSearchString.equalsIgnoreCase("")) {
			emptyMeetingLayout.setVisibility(View.GONE);
			meetingsListView.setVisibility(View.GONE);
			
		} else {
			emptyMeetingLayout.setVisibility(View.GONE);
			meetingsListView.setVisibility(View.VISIBLE);
		}
		
	}
	if(meetingsList.size()>0){
		if(!MCUtil.isLoginAsDoctor()){
			emptyMeetingLayout.setVisibility(View.VISIBLE);
			emptyTextView.setText(actContext.getString(R.string.lbl_appointments));
		}
	
	}else{
		
		if(!MCUtil.isLoginAsDoctor()){
			emptyMeetingLayout.setVisibility(View.VISIBLE);
			emptyTextView.setText(actContext.getString(R.string.no_appointments_available));
		}
	}
	// isSearchMode is read at this moment, so the adapter reflects the mode at the time results
	// arrive, not when the request was made.
	mMeetingsAdapter = new MCMeetingDashboardAdapter(actContext,isSearchMode,meetingsList);
	meetingsListView.setAdapter(mMeetingsAdapter);

}

/**
 * Clears notifiedMeetingList, then refills it from the fetched list. A meeting is added when its
 * alert time is positive and its start time is still ahead, unless an entry with the same
 * conference id is already in the list. Ids are compared as strings, ignoring case.
 */
private void setAlarmForMetting(ArrayList<MyMeeting> list){
	notifiedMeetingList.clear();

	//Incoming Meetings List
	List<MyMeeting> mMeetingListToBeRemovedFromIncoming = new ArrayList<MyMeeting>();
	List<MyMeeting> incomingMeetingList = new ArrayList<MyMeeting>();
	incomingMeetingList.addAll(list);

	//Logic for remove meetings that are notified earlier.

	for (MyMeeting notifiedMeeting : notifiedMeetingList) {
		String notifiedEventId = "" + notifiedMeeting.getConferenceId();
		for (MyMeeting incomingMeeting : incomingMeetingList) {

			if(notifiedEventId.equalsIgnoreCase("" + incomingMeeting.getConferenceId())){
				mMeetingListToBeRemovedFromIncoming.add(incomingMeeting);
				break;
			}
		}
	}

	incomingMeetingList.removeAll(mMeetingListToBeRemovedFromIncoming);

	//Logic to enable notification for those meetings which are not yet notified and alert time is not crosses the meeting start time;

	if(incomingMeetingList.size()>0){
		for (MyMeeting meeting : incomingMeetingList) {
			// For example, a meeting with alert time 10 that starts an hour from now qualifies.
			// One with alert time 0, or one whose start has already passed, is skipped.
			if(meeting.getAlertTime() > 0 && System.currentTimeMillis() < meeting.getStartTime()){
				boolean isAvailInNotifiedList = false;
				for (MyMeeting notifiedEvents : notifiedMeetingList) {
					String notifiedEventId = "" + notifiedEvents.getConferenceId();

					if(notifiedEventId.equalsIgnoreCase("" + meeting.getConferenceId())){
						isAvailInNotifiedList = true;
					}
				}

				if(!isAvailInNotifiedList){
					notifiedMeetingList.add(meeting);
					
				}
			}

		}
	}
}

	


/**
 * A null list is ignored. The method locks both the fragment and the list while Collections.sort
 * reorders the list in place. The sort is stable, so meetings with equal start times keep the
 * server's order.
 */
private synchronized void sortByTime(ArrayList<MyMeeting> meetingsList){
	if(meetingsList==null){
		return;
	}
	synchronized(meetingsList){
		Collections.sort(meetingsList,new TimeComparator());
		
	}
}

private void populateMeetingsList(String startdate,String startTime,String endDate,String endTimeString){
	
	// Runs on the thread pool, so several range fetches can be in flight at once, and each one
	// that finishes sets the list.
	new FetchMeetingListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, startdate,startTime,endDate,endTimeString);
}

/**
 * Cancels the previous search, with interruption, before starting the next. A cancelled task never
 * reaches onPostExecute, so only the last query typed within the one-second sleep reaches the
 * server and the screen. execute uses AsyncTask's serial executor, unlike the range fetches.
 */
private void searchMeetings(String searchString) {

	if (mSearchMeetingTask != null && !mSearchMeetingTask.isCancelled()) {
		mSearchMeetingTask.cancel(true);
	}
	SearchMeetingsTask mMeetingTask = new SearchMeetingsTask();
	mSearchMeetingTask = mMeetingTask.execute(searchString);
}

/**
 * Host callback set in onAttach. It is used for the calendar popup and the toolbar buttons.
 */
private ShowCalender showCalenderCallBack;

@Override
public void onClick(View v) {
	MCUtil.performClickVibrate();
	int id = v.getId();

	if (id == R.id.date) {
		// The popup width passed to the host is three times the add-event button's width; a 120 px
		// button gives 360.
		int width = addEventLayout.getRight() - addEventLayout.getLeft();
		showCalenderCallBack.showCalender(width*3);
	} else if (id == R.id.search || id==R.id.relative_search) {
		selectMeetingsOptions(id);
	} else if (id == R.id.today_meet || id==R.id.relative_today) {
		selectMeetingsOptions(id);
	} else if (id == R.id.relative_week || id==R.id.week_meet) {
		selectMeetingsOptions(id);
	} else if (id == R.id.relative_two_week || id==R.id.two_week_meet) {
		selectMeetingsOptions(id);
	} else if (id == R.id.relative_month || id==R.id.monthly_meet) {
		selectMeetingsOptions(id);
	}else if (id == R.id.search_add_icon || id == R.id.add_event_layout
			|| id == R.id.relative_add_icon) {
		MCUtil.hideKeyboard(actContext,mSearchBox);
		MCAddEventScreen.actionAddMeetings(actContext, null,false);
	} else if(id ==  R.id.btn_clear_text || id ==  R.id.layout_clear_text){
		// Only non-blank text is cleared. setText also fires the TextWatcher, which leaves search
		// mode.
		if(mSearchBox.getText().toString().trim().length() >0 ){
			mSearchBox.setText("");
			mSearchString = "";
			if (meetingsListView.getVisibility() == View.VISIBLE) {
				meetingsListView.setVisibility(View.GONE);
			}
			if (emptyMeetingLayout.getVisibility() == View.VISIBLE) {
				emptyMeetingLayout.setVisibility(View.GONE);
			}
		}
	}else if (id == R.id.meet_layout) {
		MCUtil.hideKeyboard(actContext,mSearchBox);
		MCInstantMeetingScreen.actionInstantMeeting(actContext,false,null);

	}
	else if (id == R.id.pcr_layout) {
		MCUtil.hideKeyboard(actContext,mSearchBox);
		MCPCRScreen.actionPermanentConference(actContext);
	}else if (id==R.id.search_cancel) {
		// Cancel leaves search mode and reloads listRange before closing the search layout. If the
		// range was KEY_SEARCH_MEETING, the reload reuses the previous range's strings.
		MCUtil.hideKeyboard(actContext,mSearchBox);
		mSearchString = "";
		isSearchMode=false;
		showMeetingsListByRange(0);
		makeSearchLayoutInvisible();
	}else if (id == R.id.join_meeting_layout || id == R.id.join_meeting) {
		selectMeetingsOptions(id);
	}else if (id == R.id.doctor_layout) {

		// Tablets open the contact container and phones the contact list; both receive the same
		// contact_type extra.
		Intent intent = new Intent();
		if(MobileCare.sIsTablet){
			intent.setClass(actContext, MCTContactContainer.class);
		}else{
			intent.setClass(actContext, MCAllContact.class);
		}
		intent.putExtra("contact_type", MCConstants.MY_MEETING_CONTACT);
		
		startActivity(intent);
	}else if (id == R.id.specialtity_layout) {
		MCLocateDoctors.actionMCLocate(actContext,10);
	}
}


/**
 * Switches the screen from search back to list mode. Label, box and list are reset only when the
 * search layout is open. The date row is always shown again, and the tablet options row only for
 * doctors.
 */
private void makeSearchLayoutInvisible(){
	if(searchLayout.getVisibility() == View.VISIBLE){
		emptyMeetingLayout.setVisibility(View.GONE);
		searchLayout.setVisibility(View.GONE);
		meetingsListView.setVisibility(View.VISIBLE);
		mSearchBox.setText("");
		if(MCLicenseManager.isMonitorFeatureEnabled() && !MCLicenseManager.isPatientMonitorFeatureExpired()){
			meetingLabel.setText(R.string.lbl_upcoming_appointments);
		}else{
			meetingLabel.setText(R.string.lbl_upcoming_meet);
		}
	}
	if(dateLayout.getVisibility()==View.GONE){
		this.dateLayout.setVisibility(View.VISIBLE);
	}
	
	if(MobileCare.sIsTablet){
		if(optionsLayout.getVisibility()==View.GONE){
			if(MCUtil.isLoginAsDoctor()){
				this.optionsLayout.setVisibility(View.VISIBLE);
			}
			
		}
	}
	
}

public void setDate(String data) {
	this.mDate.setText(data);
}
/**
 * Implemented by the host activity. showCalender receives the pixel width computed in onClick.
 * headerButtonClickListener receives android.R.id.home or R.id.action_cancel.
 */
public interface ShowCalender{

	void showCalender(int width);
	void headerButtonClickListener(int id);

}
/**
 * Takes a picked date in milliseconds. Updates the label, highlights the day button on tablets,
 * closes any open search, then loads that single day with KEY_SELECTED_DATE. The date is also
 * stored for onResume.
 */
public void refreshList(long selectedDateInMills) {
	
	this.mDate.setText(MCFHelper.getInstance(actContext).getMeetingDashboardDate(selectedDateInMills));
	
	this.selectedDateInMills=selectedDateInMills;
	if(MobileCare.sIsTablet){
		meetByDay.setBackgroundResource(R.drawable.icons_day_blue);
		meetByweek.setBackgroundResource(R.drawable.icons_week);
		meetTwoWeek.setBackgroundResource(R.drawable.icons_two_weeks);
		meetMonthly.setBackgroundResource(R.drawable.icons_month);
		search.setBackgroundResource(R.drawable.icons_search);
		meetByDayText.setTextColor(actContext.getResources().getColor(R.color.header_items_blue));
		meetByweekText.setTextColor(actContext.getResources().getColor(R.color.contact_name_color));
		meetTwoWeekText.setTextColor(actContext.getResources().getColor(R.color.contact_name_color));
		meetAgendaText.setTextColor(actContext.getResources().getColor(R.color.contact_name_color));
		meetMonthlyText.setTextColor(actContext.getResources().getColor(R.color.contact_name_color));
		searchText.setTextColor(actContext.getResources().getColor(R.color.contact_name_color));
	}

	if (searchLayout.getVisibility() == View.VISIBLE) {
		
		if(MCLicenseManager.isMonitorFeatureEnabled() && !MCLicenseManager.isPatientMonitorFeatureExpired()){
			meetingLabel.setText(R.string.lbl_upcoming_appointments);
		}else{
			meetingLabel.setText(R.string.lbl_upcoming_meet);
		}
	
			
		search.setBackgroundResource(R.drawable.icons_search);
		searchLayout.setVisibility(View.GONE);
		meetingsListView.setVisibility(View.VISIBLE);
		emptyMeetingLayout.setVisibility(View.GONE);
		mSearchBox.setText("");
	}

	listRange=KEY_SELECTED_DATE;
	showMeetingsListByRange(selectedDateInMills);
}

/**
 * Focuses the box and forces the keyboard open. Then it hides the list, empty view, date row and
 * tablet options so only the search layout remains. No search runs until text is entered.
 */
private void showSearchLayout() {
	mSearchBox.requestFocus();
	InputMethodManager mgr = (InputMethodManager)actContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	mgr.showSoftInput(mSearchBox, InputMethodManager.SHOW_FORCED);
	if(MCLicenseManager.isMonitorFeatureEnabled() && !MCLicenseManager.isPatientMonitorFeatureExpired()){
		meetingLabel.setText(R.string.lbl_search_appointments);
	}else{
		meetingLabel.setText(R.string.lbl_search_event);
	}

	searchLayout.setVisibility(View.VISIBLE);
	meetingsListView.setVisibility(View.GONE);
	emptyMeetingLayout.setVisibility(View.GONE);
	dateLayout.setVisibility(View.GONE);
	if(MobileCare.sIsTablet){
		optionsLayout.setVisibility(View.GONE);
	}
}



/**
 * Prepares the screen for the day range: highlights the day button on tablets, sets the label to
 * today, leaves search mode and clears the refresh end-time offset. It only changes views; the
 * caller starts the fetch afterwards.
 */
private void showDayMeetings(){
	if(MobileCare.sIsTablet){
		meetByDay.setBackgroundResource(R.drawable.icons_day_blue);
		meetByweek.setBackgroundResource(R.drawable.icons_week);
		meetTwoWeek.setBackgroundResource(R.drawable.icons_two_weeks);
		meetMonthly.setBackgroundResource(R.drawable.icons_month);
		search.setBackgroundResource(R.drawable.icons_search);
		meetByDayText.setTextColor(actContext.getResources().getColor(R.color.header_items_blue));
		meetByweekText.setTextColor(actContext.getResources().getColor(R.color.contact_name_color));
		meetTwoWeekText.setTextColor(actContext.getResources().getColor(R.color.contact_name_color));
		meetAgendaText.setTextColor(actContext.getResources().getColor(R.color.contact_name_color));
		meetMonthlyText.setTextColor(actContext.getResources().getColor(R.color.contact_name_color));
		searchText.setTextColor(actContext.getResources().getColor(R.color.contact_name_color));
	}

	MCUtil.hideKeyboard(actContext,mSearchBox);
	setDate(MCFHelper.getInstance(actContext).getMeetingDashboardDate(startCal.getTimeInMillis()));


	makeSearchLayoutInvisible();

	addedEndTime=0;
}

private void fetchMeetingsList() {	

	startdate=MCUtil.formateDate(startCal.getTimeInMillis());
	startTime=MCUtil.formatTimeString(startCal);
	endDate=MCUtil.formateDate(endCal.getTimeInMillis());
	endTimeString=MCUtil.formatTimeString(endCal);

	populateMeetingsList(startdate, startTime,endDate, endTimeString);	
}



/**
 * Maps a button id to listRange and runs that range. In the week, two-week and month branches, the
 * label is set after showMeetingsListByRange because that call computes currentTime and endTime.
 * Starting on the 1st of a 31-day month, the labels span 1st–7th, 1st–14th and 1st–30th.
 */
public void selectMeetingsOptions(int id) {

	if (id == R.id.search || id==R.id.relative_search) {
		listRange=KEY_SEARCH_MEETING;
		showSearchLayout();

	} else if (id == R.id.today_meet || id== R.id.relative_today) {	
		listRange=KEY_TODAY_MEETING;
		showMeetingsListByRange(0);

	} else if (id == R.id.relative_week || id== R.id.week_meet ) {	
		listRange=KEY_WEEK_MEETING;
		MCUtil.hideKeyboard(actContext,mSearchBox);
		if(MobileCare.sIsTablet){
			meetByweek.setBackgroundResource(R.drawable.icons_week_blue);
			meetByDay.setBackgroundResource(R.drawable.icons_day);
			meetTwoWeek.setBackgroundResource(R.drawable.icons_two_weeks);
			meetMonthly.setBackgroundResource(R.drawable.icons_month);
			search.setBackgroundResource(R.drawable.icons_search);
			meetByDayText.setTextColor(actContext.getResources().getColor(R.color.contact_name_color));
			meetByweekText.setTextColor(actContext.getResources().getColor(R.color.header_items_blue));
			meetTwoWeekText.setTextColor(actContext.getResources().getColor(R.color.contact_name_color));
			meetAgendaText.setTextColor(actContext.getResources().getColor(R.color.contact_name_color));
			meetMonthlyText.setTextColor(actContext.getResources().getColor(R.color.contact_name_color));
			searchText.setTextColor(actContext.getResources().getColor(R.color.contact_name_color));
		}

		makeSearchLayoutInvisible();

		showMeetingsListByRange(0);

	
		this.setDate(MCFHelper.getInstance(actContext).getMeetingDate(currentTime)+" - "+MCFHelper.getInstance(actContext).getMeetingDate(endTime));

	
	} else if (id == R.id.relative_two_week || id== R.id.two_week_meet) {
		listRange=KEY_TWO_WEEK_MEETING;
		showMeetingsListByRange(0);
		MCUtil.hideKeyboard(actContext,mSearchBox);

		if(MobileCare.sIsTablet){
			meetTwoWeek.setBackgroundResource(R.drawable.icons_two_weeks_blue);
			meetByweek.setBackgroundResource(R.drawable.icons_week);
			meetByDay.setBackgroundResource(R.drawable.icons_day);
			meetMonthly.setBackgroundResource(R.drawable.icons_month);
			search.setBackgroundResource(R.drawable.icons_search);
			meetByDayText.setTextColor(actContext.getResources().getColor(R.color.contact_name_color));
			meetByweekText.setTextColor(actContext.getResources().getColor(R.color.contact_name_color));
			meetTwoWeekText.setTextColor(actContext.getResources().getColor(R.color.header_items_blue));
			meetAgendaText.setTextColor(actContext.getResources().getColor(R.color.contact_name_color));
			meetMonthlyText.setTextColor(actContext.getResources().getColor(R.color.contact_name_color));
			searchText.setTextColor(actContext.getResources().getColor(R.color.contact_name_color));
		}

		makeSearchLayoutInvisible();
		
		this.setDate(MCFHelper.getInstance(actContext).getMeetingDate(currentTime) +" - "+ MCFHelper.getInstance(actContext).getMeetingDate(endTime));
	
	}else if (id == R.id.relative_month || id== R.id.monthly_meet) {	
		MCUtil.hideKeyboard(actContext,mSearchBox);
		listRange=KEY_MONTH_MEETING;
		showMeetingsListByRange(0);
		if(MobileCare.sIsTablet){
			meetMonthly.setBackgroundResource(R.drawable.icons_month_blue);
			meetTwoWeek.setBackgroundResource(R.drawable.icons_two_weeks);
			meetByweek.setBackgroundResource(R.drawable.icons_week);
			meetByDay.setBackgroundResource(R.drawable.icons_day);
			search.setBackgroundResource(R.drawable.icons_search);
			meetByDayText.setTextColor(actContext.getResources().getColor(R.color.contact_name_color));
			meetByweekText.setTextColor(actContext.getResources().getColor(R.color.contact_name_color));
			meetTwoWeekText.setTextColor(actContext.getResources().getColor(R.color.contact_name_color));
			meetAgendaText.setTextColor(actContext.getResources().getColor(R.color.contact_name_color));
			meetMonthlyText.setTextColor(actContext.getResources().getColor(R.color.header_items_blue));
			searchText.setTextColor(actContext.getResources().getColor(R.color.contact_name_color));
		}

		makeSearchLayoutInvisible();

		this.setDate(MCFHelper.getInstance(actContext).getMeetingDate(currentTime)+" - "+MCFHelper.getInstance(actContext).getMeetingDate(endTime));

	}
	else if (id == R.id.join_meeting|| id == R.id.join_meeting_layout) {
		
		MCUtil.hideKeyboard(actContext, mSearchBox);
		MCJoin.actionMCJoin(actContext);
	}

}

/**
 * Orders meetings by ascending start time, so 09:00 sorts before 14:00, and equal times compare as
 * 0. Comparing with < and > avoids narrowing a long difference to int.
 */
public static class TimeComparator implements Comparator<MyMeeting>{

	@Override
	public int compare(MyMeeting arg0, MyMeeting arg1) {
		if (arg1.getStartTime() < arg0.getStartTime()) {
			return 1;
		}
		if (arg1.getStartTime() > arg0.getStartTime()) {
			return -1;
		}
		return 0;
	}

}

private class SearchMeetingsTask extends
AsyncTask<String, Void, ArrayList<MyMeeting>> {

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

	@Override
	protected ArrayList<MyMeeting> doInBackground(String... params) {
		try {
			// The one-second sleep is the debounce window. A cancel(true) during the sleep
			// interrupts it, isCancelled() then returns true, and no network call is made.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}

		if (!isCancelled()) {
			try {
				// A NetworkException leaves the result null, which onPostExecute reports as a
				// connection error.
				return MCController.getInstance().searchMeetings(params[0]);
			} catch (NetworkException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(ArrayList<MyMeeting> result) {
		super.onPostExecute(result);

		if(result == null){
			Toast.makeText(actContext,
					actContext.getString(R.string.server_connection_error) + ". "+actContext.getString(R.string.internet_down_msg),
					Toast.LENGTH_LONG).show();
		}else{
			MCUtil.hideKeyboard(actContext,mSearchBox);
			if(result.size()==0){
				// An empty result shows nothing while the query is blank. Otherwise it shows the
				// empty view and the add-event shortcut.
				if (searchLayout.getVisibility() == View.VISIBLE &&
						mSearchString.equalsIgnoreCase("")) {
					emptyMeetingLayout.setVisibility(View.GONE);
					meetingsListView.setVisibility(View.GONE);

				} else if (searchLayout.getVisibility() == View.VISIBLE) {
					emptyMeetingLayout.setVisibility(View.VISIBLE);
					meetingsListView.setVisibility(View.GONE);
					addEvents.setVisibility(View.VISIBLE);
				}

			}else if(result.size()==1){
				if(result.get(0).getResponseStatus() != null){
					Toast.makeText(actContext,result.get(0).getResponseStatus(), Toast.LENGTH_LONG).show();
				}else{
					if (searchLayout.getVisibility() == View.VISIBLE) {
						showMeetingsList(result);
					}
				}

			}else{
				if (searchLayout.getVisibility() == View.VISIBLE) {
					showMeetingsList(result);
				}
			}
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

}

/**
 * Shows a progress dialog and fetches one range. The four arguments are copied into fields so a
 * retry can reissue exactly the same range, even if the fragment's shared strings have changed in
 * the meantime.
 */
private class FetchMeetingListTask extends AsyncTask<String, Void, ArrayList<MyMeeting>> {

	private MCCustomProgressDialog  mMeetingsProgressPopup;
	private String startTime;
	private String endTime;
	private String startDate;
	private String endDate;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		if(mMeetingsProgressPopup != null && mMeetingsProgressPopup.isShowing()){
			return;
		}

		if(MCLicenseManager.isMonitorFeatureEnabled() && !MCLicenseManager.isPatientMonitorFeatureExpired()){
			mMeetingsProgressPopup = new MCCustomProgressDialog(actContext, false, R.string.msg_fetch_appointment_list);
		}else{
			mMeetingsProgressPopup = new MCCustomProgressDialog(actContext, false, R.string.msg_fetch_meetings_list);
		}
		mMeetingsProgressPopup.show();
	}

	@Override
	protected ArrayList<MyMeeting> doInBackground(String... params) {
		startDate = params[0];
		startTime = params[1];
		endDate = params[2];
		endTime = params[3];
		ArrayList<MyMeeting> meetingsList = null;
		try {
			// The list is held in a variable local to this task. On NetworkException it stays
			// null, so onPostExecute shows the connection error.
			meetingsList = MCController.getInstance().fetchMeetingsListFromDashboard(params[0], params[1],params[2],params[3]);
		} catch (NetworkException e) {
			e.printStackTrace();
		}
		return meetingsList;

	}  

	@Override
	protected void onPostExecute(ArrayList<MyMeeting> result) {
		super.onPostExecute(result);

		if(result == null){
			Toast.makeText(actContext,
					actContext.getString(R.string.server_connection_error) + ". "+actContext.getString(R.string.internet_down_msg),
					Toast.LENGTH_LONG).show();
		}else{
			// The alert list is rebuilt from every successful result, including an empty one.
			setAlarmForMetting(result);
			if(result.size()==0){

					emptyMeetingLayout.setVisibility(View.VISIBLE);
					meetingsListView.setVisibility(View.GONE);
					addEvents.setVisibility(View.VISIBLE);

			}else if(result.size()==1){
				if(result.get(0).getResponseStatus() != null){
					// A single status row starting with "Invalid key" starts a new fetch for the
					// same range instead of being shown. Any other status text is shown as a
					// toast.
					if(result.get(0).getResponseStatus().startsWith("Invalid key")){
						populateMeetingsList(startDate, startTime,endDate, endTime);
					}else{
						Toast.makeText(actContext,result.get(0).getResponseStatus(), Toast.LENGTH_LONG).show();
					}
				}else{
					showMeetingsList(result);
				}

			}else{
				showMeetingsList(result);
			}

		}

		// Closed after the result is handled. A retry started above has already shown its own
		// dialog from its onPreExecute.
		if(mMeetingsProgressPopup != null && mMeetingsProgressPopup.isShowing()){
			mMeetingsProgressPopup.dismiss();
		}
	}
}

/**
 * Quiet variant used by the auto refresh. It has no progress dialog and no "Invalid key" retry, so
 * any single status row is shown as a toast.
 */
private class RefreshMeetingListTask extends AsyncTask<String, Void, ArrayList<MyMeeting>> {

	@Override
	protected ArrayList<MyMeeting> doInBackground(String... params) {

		ArrayList<MyMeeting> meetingsList = null;
		try {
			meetingsList = MCController.getInstance().fetchMeetingsListFromDashboard(params[0], params[1],params[2],params[3]);
		} catch (NetworkException e) {
			e.printStackTrace();
		}
		return meetingsList;

	}  

	@Override
	protected void onPostExecute(ArrayList<MyMeeting> result) {
		super.onPostExecute(result);

		if(result == null){
			Toast.makeText(actContext,
					actContext.getString(R.string.server_connection_error) + ". "+actContext.getString(R.string.internet_down_msg),
					Toast.LENGTH_LONG).show();
		}else{
			setAlarmForMetting(result);
			if(result.size()==0){

					emptyMeetingLayout.setVisibility(View.VISIBLE);
					meetingsListView.setVisibility(View.GONE);
					addEvents.setVisibility(View.VISIBLE);

			}else if(result.size()==1){
				if(result.get(0).getResponseStatus() != null){
					
						Toast.makeText(actContext,result.get(0).getResponseStatus(), Toast.LENGTH_LONG).show();
					
				}else{
					showMeetingsList(result);
				}

			}else{
				showMeetingsList(result);
			}

		}

	}
}
/**
 * Registered with MCController in onResume. The work is posted to the UI thread because it reads
 * views and starts AsyncTasks.
 */
public class MeetingListRefreshListener extends AutoRefreshListener {

	@Override
	public void refreshContactStatus() {
		actContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				// Only the day range is rebuilt here. Other ranges reuse the dates and times that
				// showMeetingsListByRange stored for the range on screen.
				if (listRange == KEY_TODAY_MEETING) {
					startdate = MCUtil.formateDate(startCal.getTimeInMillis());
					startTime = MCUtil.formatTimeString(startCal);
					
					// addedEndTime pushes the end date forward; it is 0 after showDayMeetings.
					endDate = MCUtil.formateDate(endCal.getTimeInMillis()+addedEndTime);
					endTimeString = MCUtil.formatTimeString(endCal);
				}
				
				// The background refresh only reloads the range when the search layout is hidden
				// and the box is empty. Any non-blank text re-runs that search instead, and an open
				// but empty search gets no refresh.
				if(searchLayout.getVisibility() == View.GONE && 
						mSearchBox.getText().toString().trim().length() == 0){
					
					new RefreshMeetingListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, startdate, startTime,endDate, endTimeString);
					
				}else if(mSearchBox.getText().toString().trim().length() > 0){
					searchMeetings( mSearchBox.getText().toString().trim());
				}
			
			}
		});
	}
}



private class GetMeetingsStatusTask extends AsyncTask<String, Void, String> {
	private MCCustomProgressDialog meetingStatusCustomDialog;
	private String status;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(meetingStatusCustomDialog != null && meetingStatusCustomDialog.isShowing()){
			return;
		}

		if(MCLicenseManager.isMonitorFeatureEnabled() && !MCLicenseManager.isPatientMonitorFeatureExpired()){
			meetingStatusCustomDialog = new MCCustomProgressDialog(actContext, false, R.string.msg_fetch_appointment_list);
		}else{
			meetingStatusCustomDialog = new MCCustomProgressDialog(actContext, false, R.string.msg_fetch_meetings_list);
		}	
		meetingStatusCustomDialog.show();

	}

	@Override
	protected String doInBackground(final String... params) {
		try {
			status = MCController.getInstance().getMeetingStatus(params[0],
					params[1]);
		} catch (NetworkException e) {
			e.printStackTrace();
		}
		return status;

	}

	@Override
	protected void onPostExecute(final String result) {
		super.onPostExecute(result);
		if(result == null){
			Toast.makeText(actContext,
					actContext.getString(R.string.server_connection_error) + ". "+actContext.getString(R.string.internet_down_msg),
					Toast.LENGTH_LONG).show();
		}else{
			if (result.equalsIgnoreCase("success")) {
				startdate = MCUtil.formateDate(startCal.getTimeInMillis());
				startTime = MCUtil.formatTimeString(startCal);
				endDate = MCUtil.formateDate(endCal.getTimeInMillis());
				endTimeString = MCUtil.formatTimeString(endCal);
				populateMeetingsList(startdate, startTime,endDate, endTimeString);
			} else if (result.equalsIgnoreCase("failed")) {
				Toast.makeText(actContext, R.string.update_meeting_status,
						Toast.LENGTH_LONG).show();
			} else if (result.startsWith("Error:")) {
				Toast.makeText(actContext, result, Toast.LENGTH_LONG).show();
			}
		}
		if (meetingStatusCustomDialog != null && meetingStatusCustomDialog.isShowing()) {
			meetingStatusCustomDialog.dismiss();
		}
	}
}

/**
 * Shows the PCR action and the search option in unify or mixed app mode and hides them otherwise.
 * Each view is null-checked because findViewById returns null when the current layout lacks that
 * id.
 */
private void hideShowPcrSearchOption() {
	if(MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY || MobileCare.isMCUnifyMixed())
	{
		if(pcrLayout!=null){
			pcrLayout.setVisibility(View.VISIBLE);
		}
		if(relativeSearch!=null){
			relativeSearch.setVisibility(View.VISIBLE);
		}

		if(relative_search_options!=null){
			relative_search_options.setVisibility(View.VISIBLE);
		}

	}
	else 
	{
		if(pcrLayout!=null){
			pcrLayout.setVisibility(View.GONE);
		}

		if(relativeSearch!=null){
			relativeSearch.setVisibility(View.GONE);
		}

		if(relative_search_options!=null){
			relative_search_options.setVisibility(View.GONE);
		}

	}

}
}
