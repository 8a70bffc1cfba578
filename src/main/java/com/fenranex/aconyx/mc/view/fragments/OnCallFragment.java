/*
 * Shows the on-call schedule for one chosen day and lets the user hand a schedule entry over to
 * another user. The views are built once on the first start. After that, each resume loads the
 * schedule for the date held in mCalendar through GetOnCallSchedule, which fills the list adapter.
 * The date changes through the Today button, a date picker or setCalenderListener. A switch starts
 * either from the contact popup or, on phones, from a local broadcast. In the popup, typed text
 * drives background server searches whose results come back through mHandler. Both paths run
 * SwitchSchedule, which reloads the list quietly on success. The host activity supplies callbacks
 * by implementing the nested listener interfaces. The controller's view listener is held only
 * between onResume and onPause.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MCViewListener;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mc.view.MCOnCallPending;
import com.fenranex.aconyx.mc.view.SetCalenderListener;
import com.fenranex.aconyx.mc.view.helper.MCUserTabAdapter;
import com.fenranex.aconyx.mc.view.helper.McOnCallListAdapter;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.AddressbookException;
import com.fenranex.aconyx.mcf.addressbook.AddressbookSearchFilter;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.oncall.OnCallSchedule;
import com.fenranex.aconyx.mcf.storage.preferences.PreferenceAdapter;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * This Fragment class contains code of OnCallSchedule screen
 *
 */
public class OnCallFragment extends ListFragment implements android.view.View.OnClickListener,
        SetCalenderListener {
    /**
     * Log tag passed to LogAdapter calls in this class.
     */
    private static final String TAG = "OnCallFragment";

    private ListView mOnCallList;
    private TextView mOnCallToday;
    private TextView mOnCallDate;
    private TextView mOnCallPending;
    private TextView mOCPendingCount;

    /**
     * Date whose schedule is shown. It is created in initViews, or in onResume if still null. The
     * Today button and setCalenderListener replace it with a new instance, while the date picker
     * and onStart arguments change it in place.
     */
    private Calendar mCalendar = null;
    /**
     * Last pending-schedule count read from storage, kept for the badge.
     */
    private int mOnCallCount;

    private McOnCallListAdapter mOnCallListAdapter;
    /**
     * Host activity stored in onAttach; used for view lookups, toasts, dialogs and as the target
     * of the listener casts.
     */
    private Activity actContext;

    private UserAvtarDownloader userAvtarDownloader;
    /**
     * Latest search result accepted by showUserList's posted runnable; mHandler reads it and it is
     * cleared once a contact is chosen.
     */
    private ArrayList<Address> serverUserList;
    /**
     * Contact popup dialog; set to null after it is dismissed by a pick or by the close button.
     */
    private Dialog contactSelectionPoup;
    private TextView btnClose;
    private AutoCompleteTextView userBox;
    private Address selectedContact;
    /**
     * User id of the picked contact, sent with the schedule id to SwitchSchedule.
     */
    private String mContactId;

    private TextView mHeaderLeft;
    private TextView mHeaderCentre;
    private TextView mHeaderRight,mHeaderRightMost;
    /**
     * Tablet-only header container, used to compute the filter anchor in onClick.
     */
    private RelativeLayout mParentLayout;
    
    /**
     * Host callbacks cast from the activity in onAttach; each stays null if the activity does not
     * implement that interface.
     */
    private OnCallPendingFragment.OnHeaderButtonTapListener mHeaderCallback;
    private OnHomeMenuUpdateListener mHomeMenuCallBack;
    private OnSwitchRequestListener mSwitchReqCallBack;
    private OnContactSelectListener mContactSelCallBack;
    private OnOCListRefreshListener mOcListCallBack;
    /**
     * Implemented by the host to refresh its home menu; called on resume and on each controller
     * refresh.
     */
    public interface OnHomeMenuUpdateListener {
    	void onHomeMenuUpdateListener();
    }
    
    /**
     * Implemented by the host; called when the pending button is tapped on a tablet.
     */
    public interface OnSwitchRequestListener{
    	void onSwitchListener();
    }
 
    /**
     * Handed to McOnCallListAdapter together with OnContactSelectListener so list rows can call
     * back into the host.
     */
    public interface OnOCListRefreshListener{
    	void onOCListRefreshListener();
    }
    
    public interface OnContactSelectListener{
    	void onContactSelectListener(String oc_schedule_id);
    }

    /**
     * On phones only, listens for "occontact_name_from_list" broadcasts; onDestroy unregisters
     * under the same sIsTablet check, so registration and removal stay paired.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(!MobileCare.sIsTablet){
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mOCSeheduleSwitchUserReceiver,
                    new IntentFilter("occontact_name_from_list"));	
        }	


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogAdapter.debug(TAG, "In OnCallFragment");
        // Inflated without attaching, since the fragment framework adds the view to the container
        // itself.
        return inflater.inflate(R.layout.oncall_schedule_screen, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // mOnCallList is assigned only in initViews, so null here marks the first start and the
        // views are looked up just once.
        boolean firstStart = mOnCallList == null;
        if (firstStart) {
            initViews();
        }
        Bundle args = getArguments();
        if (firstStart && args != null) {
            // getLong returns 0 when the key is absent, so 0 means no date was passed. This runs
            // only on the first start, so a date picked later is kept when the user returns.
            long dateMillis = args.getLong("oncall_selected_date");
            if (dateMillis != 0) {
                mCalendar.setTimeInMillis(dateMillis);
            }
        }
        // Cancels the controller's related notification every time this screen starts.
        MCController.getInstance().cancelOCSRNotification(actContext);
    }

    /**
     * Each cast is tried on its own, so a host that implements only some interfaces still gets
     * those callbacks. A failed cast is swallowed and leaves that field null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        actContext = activity;

        try {
            mHomeMenuCallBack = (OnHomeMenuUpdateListener) actContext;
        } catch (ClassCastException e) { }
        
        try{
        	mHeaderCallback = (OnCallPendingFragment.OnHeaderButtonTapListener)actContext;
        }catch(ClassCastException e){}
        
        try{
        	mSwitchReqCallBack = (OnSwitchRequestListener)actContext;
        }catch(ClassCastException e){}
        
        try{
        	mOcListCallBack = (OnOCListRefreshListener)actContext;
        }catch(ClassCastException e){}
        
        try{
        	mContactSelCallBack = (OnContactSelectListener)actContext;
        }catch(ClassCastException e){}
    }

    /**
     * Looks views up in the activity's hierarchy rather than the fragment's view. On tablets it
     * wires the header buttons; on phones it instead makes the date label open the picker.
     */
    private void initViews() {

        // Asks for a stable layout that may extend into the navigation bar area.
        getView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        mOnCallToday = (TextView) actContext.findViewById(R.id.oncall_today);
        mOnCallToday.setOnClickListener(this);

        mOnCallDate = (TextView) actContext.findViewById(R.id.oncall_day);

        mOnCallPending = (TextView) actContext.findViewById(R.id.oncall_pending);
        mOnCallPending.setOnClickListener(this);

        mOCPendingCount = (TextView) actContext.findViewById(R.id.oncall_pending_count);

        mOnCallList = getListView();
        // Starts at the current time; onStart may then move it to a date passed in the arguments.
        mCalendar = Calendar.getInstance();
        
        if(MobileCare.sIsTablet){
        	mHeaderLeft = (TextView) actContext.findViewById(R.id.ic_oncall_header_left);
        	mHeaderLeft.setBackgroundResource(R.drawable.ic_menu_white_black_24dp);
        	mHeaderCentre = (TextView) actContext.findViewById(R.id.ic_oncall_header_centre);
        	mHeaderCentre.setText(R.string.lbl_clinical_oncall);
        	mHeaderRight = (TextView) actContext.findViewById(R.id.ic_oncall_header_right);
        	mHeaderRightMost = (TextView) actContext.findViewById(R.id.ic_oncall_header_right_most);
        	mHeaderRightMost.setBackgroundResource(R.drawable.ic_filter_list_white_black_24dp);
        	mHeaderRightMost.setVisibility(View.VISIBLE);
        	mParentLayout = (RelativeLayout)actContext.findViewById(R.id.ic_oncall_parent_header_layout);
        	mHeaderRightMost.setOnClickListener(this);
        	mHeaderLeft.setOnClickListener(this);
        	mHeaderRight.setOnClickListener(this);
        }
        else{
        	mOnCallDate.setOnClickListener(this);
        }
        

    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the shared selected-item index before the host is asked to redraw its menu, so the
        // redraw reads the new value.
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 6;
        mHomeMenuCallBack.onHomeMenuUpdateListener();
        // Makes sure a calendar for today exists before it is used for loading and for the label.
        if (mCalendar == null) {
            mCalendar = Calendar.getInstance();
        }

        // Reloads the schedule on every resume, with a progress dialog.
        fetchOnCallSchedule(true);

        mOnCallDate.setText(MCFHelper.getInstance(actContext).getOnCallDayDate(
                mCalendar.getTimeInMillis()));

        updateOCPendingCount();

        // A fresh listener is registered on each resume so controller updates reach refreshView;
        // onPause removes it.
        MCController.getInstance().setOCSViewListener(new MessageViewListener());
    }

    @Override
    public void onPause() {
        super.onPause();
        MCController.getInstance().removeOCSViewListener();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(!MobileCare.sIsTablet){
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mOCSeheduleSwitchUserReceiver);
        }

    }

    /**
     * Runs on the thread-pool executor so it is not queued behind other AsyncTasks. The task gets
     * the mCalendar instance itself.
     */
    public void fetchOnCallSchedule(boolean showDialog) {
        new GetOnCallSchedule(showDialog).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,mCalendar);
    }
 
    /**
     * Reads the count from storage on the calling thread. Zero or less hides the badge with
     * INVISIBLE, which keeps its space. On a storage error the badge is left as it was.
     */
    private void updateOCPendingCount() {
        try {
            mOnCallCount = MobileCare.getMCStorage().getPendingSchedulesCount();
            if (mOnCallCount > 0) {
                mOCPendingCount.setVisibility(View.VISIBLE);
                mOCPendingCount.setText("" + mOnCallCount);

            } else {
                mOCPendingCount.setVisibility(View.INVISIBLE);
            }
        } catch (UnavailableStorageException e) {
            e.printStackTrace();
        }
    }

    /**
     * The picker opens on the currently shown date. Month values follow Calendar's zero-based
     * months, so the picker's month is passed and stored unchanged.
     */
    private void selectDate() {
        DatePickerDialog datePicker = new DatePickerDialog(actContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // Picking the date already shown does nothing; only a change of day, month or year
                // updates the label and reloads with a dialog.
                if ((mCalendar.get(Calendar.DAY_OF_MONTH) != day)
                        || (mCalendar.get(Calendar.MONTH) != month)
                        || (mCalendar.get(Calendar.YEAR) != year)) {
                    mCalendar.set(Calendar.DAY_OF_MONTH, day);
                    mCalendar.set(Calendar.MONTH, month);
                    mCalendar.set(Calendar.YEAR, year);
                    mOnCallDate.setText(MCFHelper.getInstance(actContext).getOnCallDayDate(
                            mCalendar.getTimeInMillis()));
                    fetchOnCallSchedule(true);
                }
            }
        }, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar
                .get(Calendar.DAY_OF_MONTH));
        datePicker.setCancelable(true);
        datePicker.setTitle(getString(R.string.select_date));
        datePicker.show();
    }

    /**
     * Builds a new adapter for every load instead of updating the old one. Row callbacks go to the
     * host through the two listeners.
     */
    private void setOCScheduleList(ArrayList<OnCallSchedule> ocList) {
        mOnCallListAdapter = new McOnCallListAdapter(actContext, ocList,mOcListCallBack,mContactSelCallBack);
        mOnCallList.setAdapter(mOnCallListAdapter);
        mOnCallListAdapter.notifyDataSetChanged();
    }

    /**
     * This will display the user selection screen
     *
     *  Dialog popup
     */
    public void showContactSelectionPopup(final String oc_schedule_id) {

        // Sets the placeholder avatar on the shared downloader before any search result row can
        // need it.
        userAvtarDownloader = UserAvtarDownloader.getInstance();
        Bitmap placeHolder = BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar);
        userAvtarDownloader.setPlaceholder(placeHolder);

        LayoutInflater inflater = (LayoutInflater) actContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with a null root because the layout params are supplied by addContentView
        // below.
        View customView = inflater.inflate(R.layout.contact_selection_screen, null);

        contactSelectionPoup = new Dialog(actContext);
        // A window feature must be requested before content is added to the dialog, hence this
        // order.
        contactSelectionPoup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        contactSelectionPoup.addContentView(customView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contactSelectionPoup.setCancelable(true);
        // Places the dialog at the top of the screen.
        contactSelectionPoup.getWindow().getAttributes().gravity = Gravity.TOP;

        // Must run before the listeners below are attached, because it assigns userBox.
        initContactSelPoupViews(customView);
        contactSelectionPoup.show();

        userBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                final String searchString = s.toString();
                // Searches start only from 3 characters. Each further keystroke starts another
                // thread; a result is shown only if its search text still matches the box.
                if (searchString.length() >= 3) {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            showUserList(searchString);
                        }
                    });
                    thread.start();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Handles a pick from the suggestion list. Entries whose contact type is "1" are refused,
        // as is the signed-in user's own id (compared ignoring case). In either case the box is
        // cleared and refocused so the user can search again.
        userBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long rowId) {
                MCUtil.performClickVibrate();
                selectedContact = (Address) adapterView.getAdapter().getItem(position);
                if (selectedContact.getContactType().equals("1")) // Department
                    // cannot be
                    // selected
                {
                    Toast.makeText(actContext,
                            actContext.getString(R.string.cannot_add_department),
                            Toast.LENGTH_SHORT).show();
                    userBox.setText("");
                    userBox.requestFocus();
                } else if (MobileCare.getAppUser().getUserId()
                        .equalsIgnoreCase(selectedContact.getUserId())) {
                    Toast.makeText(actContext, actContext.getString(R.string.self_message_error),
                            Toast.LENGTH_SHORT).show();
                    userBox.setText("");
                    userBox.requestFocus();
                } else {
                    // A valid pick closes the popup first, then starts the switch with the
                    // schedule id captured when the popup was opened.
                    contactSelectionPoup.dismiss();
                    contactSelectionPoup = null;
                    mContactId = selectedContact.getUserId();
                    new SwitchSchedule().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,oc_schedule_id,mContactId);
                    MCUtil.hideKeyboard(actContext, btnClose);
                    // Clears the pick and search state so the next popup starts empty.
                    selectedContact = null;
                    serverUserList = null;
                    
                }

            }
        });

    }

    /**
     * Fills the popup's header texts, binds userBox, and routes the close button to onClick.
     */
    private void initContactSelPoupViews(View customView) {
        ((TextView) customView.findViewById(R.id.header_title))
                .setText(R.string.lbl_on_call_user);
        ((TextView) customView.findViewById(R.id.header_message))
                .setText(R.string.title_select_user_on_call);
        userBox = (AutoCompleteTextView) customView
                .findViewById(R.id.recipient_box);
        btnClose = (TextView) customView.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(this);
    }

    /**
     * Runs on a worker thread, so the blocking server search stays off the main thread. A failed
     * search is logged and leaves found null.
     */
    private void showUserList(final String recipientTxt) {

        AddressbookSearchFilter filter = new AddressbookSearchFilter();
        filter.setSearchString(recipientTxt);
        ArrayList<Address> found = null;
        try {
            found = MCController.getInstance().searchServerUsers(filter);

        } catch (NetworkException | IOException | AddressbookException e) {
            LogAdapter.error(TAG, "showUserList->searchServerUsers");
        }
        // This is posted even when the search failed. A result whose text no longer matches the
        // box is dropped; otherwise the handler finds serverUserList null, empty or filled.
        final ArrayList<Address> result = found;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (userBox != null && recipientTxt.equals(userBox.getText().toString())) {
                    serverUserList = result;
                    mHandler.sendEmptyMessage(1);
                }
            }
        });
    }

    /**
     * Bound to the looper of the thread that creates the fragment. Message 1 comes only from
     * showUserList's runnable. It fills the box only when the accepted list is non-empty and the
     * box still has focus.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 1 && serverUserList != null && !serverUserList.isEmpty() && userBox.isFocused()) {
                MCUserTabAdapter adapter = new MCUserTabAdapter(actContext, serverUserList);

                userBox.setAdapter(adapter);
                userBox.bringToFront();
                // Shows the dropdown only while the popup is open and the activity is not
                // finishing.
                if(contactSelectionPoup != null && contactSelectionPoup.isShowing() && !actContext.isFinishing()) {
                    userBox.showDropDown();
                }
                // Stores the presence of each found user in local storage.
                refreshDBContacts(serverUserList);
            }
        }
    };

    /**
     * A storage failure for one address is logged and the loop moves on to the next.
     */
    private void refreshDBContacts(
            ArrayList<Address> serverUserList) {
        for (Address address : serverUserList) {
            try {
                MobileCare.getMCStorage().updateUserPresence(address);
            } catch (com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException e) {
                LogAdapter.trace("refreshDBContacts", e);
            }
        }

    }

    /**
     * Loads one day's schedule in the background. Error fields set in doInBackground are read in
     * onPostExecute on the main thread. errorCode 0 marks network or I/O failures; 1 marks address
     * book failures.
     */
    public class GetOnCallSchedule extends
            AsyncTask<Calendar, Void, ArrayList<OnCallSchedule>> {

        private int errorCode = 0;
        private String errorMessage = null;
        private MCCustomProgressDialog mPopulateContactDialog;
        private boolean showProgress;
        private boolean isDialogVisible = true;
        public GetOnCallSchedule(boolean showProgress) {
           this.showProgress = showProgress;
        }

        @Override
        protected ArrayList<OnCallSchedule> doInBackground(Calendar... params) {

            // Starts as an empty list, so any caught exception returns an empty list rather than
            // null.
            ArrayList<OnCallSchedule> onCallList = new ArrayList<OnCallSchedule>();

            try {
                onCallList = MCController.getInstance().getOCSchedule(params[0]);
            } catch (NetworkException e) {
                e.printStackTrace();
                errorCode = 0;
                errorMessage = "NetworkException";
                if (e.getErrorCode() == NetworkAdapter.SESSION_TIMEOUT_ERROR) {
                    // On a session timeout, onPostExecute skips dismissing the progress dialog.
                    isDialogVisible = false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                errorCode = 0;
                errorMessage = "UnknownHostException";
            } catch (AddressbookException e) {
                e.printStackTrace();
                errorCode = 1;
                errorMessage = "AddressBookException";
            }
            return onCallList;
        }

        @Override
        protected void onPostExecute(ArrayList<OnCallSchedule> result) {
            super.onPostExecute(result);
            if(errorMessage != null){
                if (errorCode > 0) {
                    Toast.makeText(actContext,
                            getString(R.string.oc_fetch_error)+"\n"+actContext.getString(R.string.errorCode)+" "+errorCode+actContext.getString(R.string.reason)+errorMessage,
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(actContext,
                            getString(R.string.server_connection_error)+actContext.getString(R.string.reason)+errorMessage,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }

            // A null or empty result is replaced by a single placeholder entry built from empty
            // strings, two zeros and -2, so the list still gets an adapter with one row.
            if (result != null && result.size() > 0) {
                setOCScheduleList(result);
            } else {
                result = new ArrayList<OnCallSchedule>();
                result.add(new OnCallSchedule("", "", "", 0, 0, -2));
                setOCScheduleList(result);
            }
            if(isDialogVisible){
                if (mPopulateContactDialog != null && mPopulateContactDialog.isShowing()) {
                    mPopulateContactDialog.dismiss();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mPopulateContactDialog != null && mPopulateContactDialog.isShowing()) {
                return;
            }
            // showProgress is false for background reloads after a successful switch and after
            // controller refreshes.
            if(showProgress) {
                mPopulateContactDialog = new MCCustomProgressDialog(
                        actContext, false, R.string.populate_on_call_schedule_progress);
                mPopulateContactDialog.show();
            }
        }
    }

    /**
     * Resolves which schedule to switch. A missing or blank "oc_schedule_id" extra falls back to
     * the stored "ocschedule_id", but only when the "oc_data" flag is true. Otherwise the blank or
     * null id is passed on unchanged with the "recipient_id" extra.
     */
    private final BroadcastReceiver mOCSeheduleSwitchUserReceiver = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            String sched_Id = intent.getStringExtra("oc_schedule_id");
            if (sched_Id == null || sched_Id.trim().length() == 0) {
                SharedPreferences prefs = PreferenceAdapter.getInstance(MobileCare.app).getPreferences();
                boolean data = prefs.getBoolean("oc_data", false);
                if (data) {
                    sched_Id = prefs.getString("ocschedule_id", "");
                }
            }

            new SwitchSchedule().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,sched_Id,
                    intent.getStringExtra("recipient_id"));
        }

    };

    /**
     * Sends a switch request; params[0] is the schedule id and params[1] the new user's id. A
     * progress dialog is always shown.
     */
    public class SwitchSchedule extends AsyncTask<String, Void, String> {

        private int errorCode = 0;
        private String errorMessage = null;
        private MCCustomProgressDialog mPopulateContactDialog;
        private final boolean showProgress = true;
        private boolean isDialogVisible = true;

        @Override
        protected String doInBackground(String... params) {
            String status = null;
            try {
                status = MCController.getInstance().switchScheduleRequest(params[0], params[1]);
            } catch (NetworkException e) {
                e.printStackTrace();
                errorCode = 0;
                errorMessage = "NetworkException";
                if (e.getErrorCode() == NetworkAdapter.SESSION_TIMEOUT_ERROR) {
                    isDialogVisible = false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                errorCode = 0;
                errorMessage = "UnknownHostException";
            } catch (AddressbookException e) {
                e.printStackTrace();
                errorCode = 1;
                errorMessage = "AddressBookException";
            }
            return status;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (errorMessage != null) {
                if (errorCode > 0) {
                    Toast.makeText(actContext,
                            getString(R.string.contact_fetch_error) + "\n" + actContext.getString(R.string.errorCode) + " " + errorCode + actContext.getString(R.string.reason) + errorMessage,
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(actContext,
                            getString(R.string.server_connection_error) + actContext.getString(R.string.reason) + errorMessage,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }

            // "success" reloads the list without a dialog. Any other non-blank text is shown as a
            // toast unless it reads "null" in any case. A null or blank result shows the generic
            // failure message, so a caught exception produces both an error toast and this one.
            if (result != null && result.equals("success")) {
                fetchOnCallSchedule(false);
            } else if (result != null && result.trim().length() != 0) {
                if(!result.equalsIgnoreCase("null")) {
                    Toast.makeText(actContext, result, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(actContext, R.string.oc_switch_failed, Toast.LENGTH_LONG).show();
            }

            if (isDialogVisible) {
                if (mPopulateContactDialog != null && mPopulateContactDialog.isShowing()) {
                    mPopulateContactDialog.dismiss();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mPopulateContactDialog != null && mPopulateContactDialog.isShowing()) {
                return;
            }
            if (showProgress) {
                mPopulateContactDialog = new MCCustomProgressDialog(
                        actContext, false, R.string.populate_on_call_schedule_progress);
                mPopulateContactDialog.show();
            }
        }
    }
    
	@Override
	public void onClick(View v) {
		// Every tap vibrates before the view id is matched.
		MCUtil.performClickVibrate();
		int id = v.getId();

		if(id== R.id.ic_oncall_header_left){
			mHeaderCallback.OnHeaderButtonTapped(R.id.ic_oncall_header_left,0,0,0);
		}
		else if(id == R.id.ic_oncall_header_right_most){
			// Computes where the host shows the filter view: x is the header's left edge in the
			// window and y is just below the right-most button. For example, a button top at y 40
			// with height 56 gives y 96. The width is the header's right minus its left.
			int x1[] = new int[2];
			mParentLayout.getLocationInWindow(x1);
			
			int x2[] = new int[2];
			mHeaderRightMost.getLocationInWindow(x2);
			
			Point p= new Point();
			p.x = x1[0];
			p.y = x2[1] + mHeaderRightMost.getHeight(); 
			int width = mParentLayout.getRight() - mParentLayout.getLeft();
			
			mHeaderCallback.OnHeaderButtonTapped(R.id.ic_oncall_header_right_most, width, p.x, p.y);
		}
		else if (id == R.id.oncall_today) {
			// Today replaces the calendar with the current time and reloads with a dialog.
			mCalendar = Calendar.getInstance();
			mOnCallDate.setText(MCFHelper.getInstance(actContext).getOnCallDayDate(
					mCalendar.getTimeInMillis()));
			fetchOnCallSchedule(true);
		} else if (id == R.id.oncall_day) {
			selectDate();
		} else if (id == R.id.oncall_pending) {
            // Tablets hand the pending view to the host; phones open the pending screen with this
            // class's name and 0.
            if(MobileCare.sIsTablet){
               mSwitchReqCallBack.onSwitchListener();
            }else{
			MCOnCallPending.actionOCPending(actContext, this.getClass().getName(),0);
            }
		} else if (id == R.id.btn_close) {
			// Closing the popup clears the reference so a new one is built next time.
			contactSelectionPoup.dismiss();
			contactSelectionPoup = null;
		}
	}
	
	/**
	 * The controller may call refreshView off the main thread, so the work is posted to the UI
	 * thread. It updates the badge, reloads without a dialog and refreshes the menu.
	 */
	public class MessageViewListener extends MCViewListener {

		@Override
		public void refreshView() {
			actContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateOCPendingCount();
					fetchOnCallSchedule(false);
					mHomeMenuCallBack.onHomeMenuUpdateListener();
				}
			});
		}

	}
	/**
	 * Replaces the calendar with the given time but does not reload or relabel; the next onResume
	 * uses the new date.
	 */
	@Override
	public void setCalenderListener(long timeInMillis) {
		mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(timeInMillis);
	}
	
	
}
