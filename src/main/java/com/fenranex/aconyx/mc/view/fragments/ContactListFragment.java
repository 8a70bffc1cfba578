/*
 * Shows the signed-in user's contacts in tabs (favorites, recent, all, groups and a phone-book
 * tab) and reports the chosen contact, call target or selection back to the host activity. Tab
 * taps, searches and swipe refreshes set the static selectedId, call toggleUI to switch views, and
 * start background tasks. Those tasks read storage or the server, and their results reach the
 * single shared row adapter through ShowContactList or showContactsList. Filters live in
 * mClinicianFilter or mContatFilter, chosen by mContactType. The active filter is shown as
 * removable chips in a list header, and removing a chip rebuilds the filter and fetches again.
 * Callbacks are captured in onAttach, arguments are read on the first onStart before initViews,
 * and the auto-refresh listener is registered in onResume and removed in onPause.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.AutoRefreshListener;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.ContactLabelView;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.custom.view.OnContactRemoveListener;
import com.fenranex.aconyx.mc.util.Common;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.PermissionHelper;
import com.fenranex.aconyx.mc.view.MCLocateDoctors;
import com.fenranex.aconyx.mc.view.helper.MCAnyDocAdapter;
import com.fenranex.aconyx.mc.view.helper.MCContactListTabAdapter;
import com.fenranex.aconyx.mc.view.helper.MCLabelAdapter;
import com.fenranex.aconyx.mc.view.helper.MessageListeners;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuAppCompatActivity;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.AddressbookException;
import com.fenranex.aconyx.mcf.addressbook.AddressbookSearchFilter;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.addressbook.ContactLabel;
import com.fenranex.aconyx.mcf.addressbook.CustomLabel;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.storage.preferences.PreferenceAdapter;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The fragment is its own click, long-click, search, swipe-refresh, list-item and adapter-row
 * listener, so one instance is registered on many views and onClick and onLongClick switch on the
 * view id.
 */
public class ContactListFragment extends DialogFragment implements View.OnClickListener, OnContactRemoveListener, SearchView.OnQueryTextListener, SwipeRefreshLayout.OnRefreshListener, View.OnLongClickListener, AdapterView.OnItemClickListener, MCContactListTabAdapter.OnAdapterRowClickedListener
{
    private static final String TAG = "MCAllContact";

    /**
     * True while the contact list shows phone-book entries. PopulateAllContactAsyncTask reads it
     * to fetch from the local phone book instead of the server, and showContactsList skips writing
     * presence to storage while it is set. Being static, its value carries into the next instance
     * of the fragment.
     */
    public static boolean sIsShowingPB = false;
    /**
     * List position to scroll to on tablets. It starts at 1 because position 0 of mAllContactList
     * is the filter-chip header added in initViews. onCreate, onChange and ShowContactList pull it
     * back to 1 when it falls out of range.
     */
    public static int mListRowFocus = 1;
    /**
     * Contacts picked in message or meeting mode. It is static so the host can read it through
     * getCheckBoxList, it is created in initViews for those modes, and it is set to null in
     * onDestroy. The dial pad adds phone-only entries to it, and onAdapterRowClick shows the Done
     * item while it is non-empty.
     */
    public static ArrayList<Address> selectedEditableContactList;
    /**
     * Contacts passed in the "selected_non_editable_contact" argument. getExtraArguments loads
     * details for any of them missing from storage, and initViews creates an empty list when none
     * were passed in message or meeting mode.
     */
    public static ArrayList<Address> selectedNonEditableContactList;

    private TextView mOnCallFilter, mAvailableFilter, mMyDepartment, recentContacts, mPhoneBookFilter, anydoc;
    private TextView favouriteContacts;
    private TextView allContacts, groupContacts;
    private ListView mAllContactList;
    private ListView mAllLabelList;
    private TextView closeKeyboard;
    private EditText dialpadText;
    private LinearLayout dialpadLayout;
    private LinearLayout mFilterDisplay;
    /**
     * Running width in pixels of the chips in the last header row. appendLabelView compares it
     * against screenWidth to decide when to start a new row.
     */
    private int currentWidth;
    /**
     * Width used to wrap chips, also passed to adapters. The global layout listener in initViews
     * sets it to the list width, and appendLabelView falls back to the display width when it is
     * still 0.
     */
    private int screenWidth;
    private ActionBar bar;
    private LayoutInflater mInflater;
    /**
     * The panel shown when no filter is set. onStart also uses it as a marker: it is null only
     * before the first initViews, so the launch arguments are read only once per instance.
     */
    private LinearLayout mEmptyFilter;
    private ContactListRefreshListener mAutoRefreshListener;
    /**
     * Set at the end of each refreshContact. On phones the auto-refresh listener only refetches
     * after the controller's refresh interval has passed since this time.
     */
    private long mLastRefreshTime = 0;
    /**
     * Last search text. It is kept across refreshes so refreshContact can re-run the search, and
     * it is reset to "" when the search box is cleared. PopulateAnyDoc reads it directly as its
     * query.
     */
    private String mSearchString = "";
    /**
     * Maps each chip's key (label id followed by label type) to the data that built it. It is the
     * only source used to rebuild the chip rows and the filter after a chip is removed.
     */
    private HashMap<String, CustomLabel> mLabelMap;
    /**
     * True once a search has produced a fetch. Swipe and auto refresh then repeat the search
     * instead of reloading the tab's own content.
     */
    private boolean mIsSearched = false;
    /**
     * These keys serve as argument keys for the first five values and as shared-preference keys
     * for the clinician context written and read in filterFrmPreferance.
     */
    private static final String PATIENT_ID = "patient_id";
    private static final String PATIENT_MRN = "patient_mrn";
    private static final String PATIENT_NAME = "patient_name";
    private static final String REPORT_ID = "report_id";
    private static final String REPORT_NAME = "report_name";
    private static final String LAB_REPORT_ID = "lab_report_id";
    private static final String ORDER_TYPE = "order_type";
    private static final String ORDER_NUMBER = "order_number";
    private static final String VISI_DEVICE = "visi_device";
    /**
     * Patient, report and order context from the arguments or from preferences. It is forwarded to
     * the clinician adapter and seeds the patient part of mClinicianFilter.
     */
    private String mPatientId = "";
    private String mPatientMRN = "";
    private String mPatientName = "";
    private String mReportId = "";
    private String mReportName = "";
    private String mLabReportId = "";
    private String mOrderType = "";
    private String mOrderNumber = "";
    private String mVisiDevice = "";
    /**
     * Schedule id from the "oc_schedule_id" argument. It is written to preferences by
     * ocShceduleDataFromPreference and handed to the schedule-mode adapter.
     */
    private String mOCScheduleId = "";
    private boolean isFromLocate;
    /**
     * Created once per instance by showContactsList, with a constructor chosen by mContactType.
     * Later lists are pushed through updateList. Every tab except groups draws through it.
     */
    protected MCContactListTabAdapter mStaffListAdapter;
    /**
     * The latest contact fetch. fetchContacts and cancelExistingRequests cancel it before starting
     * or switching. A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a
     * superseded fetch does not redraw the list.
     */
    private AsyncTask mGetContactAsyncTask = null;
    private MenuItem searchItem;
    private FloatingActionButton fab;
    /**
     * Static cache of the id of the label named "Favorite". It stays -1 until storage returns that
     * label, and after that it is never looked up again while the process lives.
     */
    private static int favLabelId = -1;
    /**
     * The list object last handed to the adapter, not a copy. setSelectedListItem searches it, and
     * displayFilteredContacts and setNoFilterScreen clear it in place, which also empties the
     * adapter's rows.
     */
    private ArrayList<Address> mContactList = null;
    /**
     * Set by updateList so getPreferenceValues does not save the in-memory clinician filter over
     * the stored one before reloading it.
     */
    private boolean isUpdating = false;
    /**
     * Clinician mode only. It is set in PopulateAllContactAsyncTask when the filter holds nothing
     * but the patient and more than one row came back, and it is passed to the adapter.
     */
    private boolean isOnlyPatientFilter = false;
    /**
     * Read from the "isFilterUpdate" argument. onStart then runs displayFilteredContacts once and
     * clears the flag.
     */
    private boolean isFilterUpdated = false;
    /**
     * User ids mapped to the favorite label in storage. updateFavoriteContacts deletes ids the
     * server no longer returns.
     */
    private ArrayList<String> favUserIdList = null;
    private Activity actContext;
    /**
     * The last label-loading task. onStart only starts one on the group tab while this is still
     * null.
     */
    private GetLabelList getLabelList;
    private SwipeRefreshLayout swipeLayout;
    private MessageListeners.OnUserAddedListener mAddContactToGroup;
    /**
     * Set only in onCreateDialog, so it is non-null only when the fragment shows as a dialog. In
     * that case the filter item stays hidden, and Home and Done dismiss the dialog instead of
     * finishing the activity.
     */
    private Dialog dialog;
    private boolean isFwdMsg;
    private int mCurSelPosition = 1;
    /**
     * Static id of the active tab view. Every display method sets it and toggleUI switches on it.
     * It survives across instances and is overwritten by the "selectedId" argument, which
     * Bundle.getInt returns as 0 when absent.
     */
    public static int selectedId = R.id.my_favorite;
    /**
     * Server copy of the favorites, filled by the favorites fetch. updateFavoriteContacts compares
     * it with the storage copy held in mRecentContacts.
     */
    private ArrayList<Address> mFavoriteContactsList = new ArrayList<Address>();
    private static final String CLINITIAN_DATA = "clinitian_data";
    private static final String FILTER_PATIENT = "filter_patient";
    /**
     * Filter used when mContactType is the clinician type. It is built from preferences in
     * filterFrmPreferance.
     */
    private AddressbookSearchFilter mClinicianFilter;
    /**
     * Filter used in every other mode, loaded from storage. The onClick filter handlers modify
     * this object in place.
     */
    private AddressbookSearchFilter mContatFilter;
    /**
     * Toggled by showDialer and hideDialer. While it is true, a fab tap acts on the typed number
     * instead of opening the pad.
     */
    private boolean isDialerShown;
    private LinearLayout dialPadPhone;
    private MenuItem done;
    /**
     * From the "SHOW_SEARCH" argument. onCreateOptionsMenu expands the search view when it is set.
     */
    private boolean showSearch;
    /**
     * Host callbacks, each cast in onAttach. Each stays null if the host activity does not
     * implement that interface.
     */
    private OnHeaderButtonTapListener mHeaderCallback;
    private OnContactSelectedListener mContactCallback;
    private OnInviteeSelectedListener mInviteeCallback;
    /**
     * Mode from the "contact_type" argument, defaulting to All_CONTACT. It selects the adapter
     * constructor, the filter source, and which tabs and filters are visible.
     */
    private int mContactType;
    private boolean isVideo;
    private SearchView searchView;
    /**
     * Scroll state saved in onPause for the favorites list or the group list, and restored in
     * onResume if the same tab is still selected.
     */
    private Parcelable allContactListState, allLabelListState;
    /**
     * True between onResume and onPause. A finished favorites fetch only redraws the list while it
     * is true.
     */
    private boolean isVisible;
    private SetFilterVisibilityListener mFilterVisibilityCallBack;
    /**
     * User id selected on tablets. It is re-applied after each list draw and swipe refresh so the
     * checked row follows the contact.
     */
    private String selectedUserId;
    private MenuItem filter;
    /**
     * Set when the user switches to the all or favorites tab. It is passed once to the adapter's
     * updateList and then cleared.
     */
    private boolean selectFirstContact;

    /**
     * Null until onCreateOptionsMenu has inflated the menu.
     */
    public SearchView getSearchView()
    {
        return searchView;
    }

    /**
     * Handles the search submit. Non-empty text starts a fetch that shows the spinner, and empty
     * text only shows a toast. Returning false leaves the SearchView's default submit handling in
     * place.
     */
    @Override
    public boolean onQueryTextSubmit(String query)
    {
        mSearchString = query.trim();

        if (mSearchString.length() > 0)
        {
            mIsSearched = true;
            mEmptyFilter.setVisibility(View.GONE);
            swipeLayout.setVisibility(View.VISIBLE);

            // PopulateAnyDoc reads mSearchString rather than a parameter, so setting the field
            // above is what passes the query to it.
            if (selectedId == R.id.anydoc)
            {
                fetchAnydoc(false);
            }
            else
            {
                // The new filter carries only the search string, so the tab's department and
                // presence filters are not combined with the search. fetchContacts also switches
                // selectedId to the all-contacts tab.
                AddressbookSearchFilter contatFilter = new AddressbookSearchFilter();
                contatFilter.setSearchString(mSearchString);
                fetchContacts(true, contatFilter);
            }
        }
        else
        {
            Toast.makeText(actContext, R.string.enter_txt_to_search, Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Called on every keystroke. onChange applies a three-character minimum, and returning false
     * lets the SearchView keep its default behavior.
     */
    @Override
    public boolean onQueryTextChange(String query)
    {
        onChange(query);
        return false;
    }

    /**
     * Swipe-to-refresh handler. A search in progress or the all tab refetches from the filter,
     * recent and favorites refresh statuses in RefreshContactsTask, and the phone-book tab reloads
     * the phone book. The group tab starts nothing, and toggleUI hides the swipe layout there.
     */
    @Override
    public void onRefresh()
    {
        if (mIsSearched)
        {
            refreshContact(true);
        }
        else
        {
            if (selectedId == R.id.all_contacts)
            {
                refreshContact(true);
            }
            else
            {
                if (selectedId == R.id.recent || selectedId == R.id.my_favorite)
                {
                    // The cached lists are cleared and the adapter is notified before the task
                    // runs so stale rows disappear. With mRecentContacts empty,
                    // extractContactIdList returns null, so RefreshContactsTask skips the status
                    // call and reloads from storage instead.
                    if (mContactList != null)
                    {
                        mContactList.clear();
                    }

                    if (mFavoriteContactsList != null)
                    {
                        mFavoriteContactsList.clear();
                    }

                    if (favUserIdList != null)
                    {
                        favUserIdList.clear();
                    }

                    if (mRecentContacts != null)
                    {
                        mRecentContacts.clear();
                    }
                    if (mStaffListAdapter != null)
                    {
                        mStaffListAdapter.notifyDataSetChanged();
                    }

                    new RefreshContactsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else
                {
                    if (selectedId == R.id.anydoc)
                    {
                        fetchAnydoc(true);
                    }
                }
            }
        }

        // Re-checks the remembered row on tablets, because a refresh can redraw the list.
        if (MobileCare.sIsTablet && selectedUserId != null)
        {
            setSelectedListItem(selectedUserId);
        }
    }

    /**
     * Row tap in the phone-book list. The row's position indexes anydocList. The call request is
     * broadcast locally with the number as recipient and the full name as display name, then the
     * hosting activity finishes.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        MCUtil.performClickVibrate();
        this.selAnydocContact = anydocList.get(position);
        selAnydocContact.getPhnBookType().compareTo(Address.PhoneBookType.SIM);
        // The action string and extra keys must match the receiver registered elsewhere. The
        // dial-pad call path in onClick sends the same shape.
        Intent i = new Intent("call_contact_name_from_list");
        i.putExtra("recipient_id", this.selAnydocContact.getPhoneNumber());
        i.putExtra("contact_full_name", this.selAnydocContact.getFullName());
        i.putExtra("contact_type", MCConstants.CALLING_CONTACT);
        LocalBroadcastManager.getInstance(actContext).sendBroadcast(i);
        actContext.finish();
    }

    /**
     * Lets the host mirror the filter item's visibility. toggleFilterVisibility calls it only when
     * the fragment is not shown as a dialog.
     */
    public interface SetFilterVisibilityListener
    {
        public void setFilterVisibility(boolean isVisible);
    }

    /**
     * Notified when a contact is selected from the list.
     */
    public interface OnContactSelectedListener
    {
        /**
         * On tablets GetLabelList calls this with an Address whose user id is "-1" and null other
         * arguments when the group list appears, so the host can clear its detail pane.
         */
        public void onContactSelected(Address partecipants, String userID, String userName, boolean isUserFlag, String presenceStstus, String phoneBookUserName);
    }

    /**
     * Notified when a header or menu button is tapped.
     */
    public interface OnHeaderButtonTapListener
    {
        /**
         * Receives the id of the control that was tapped, for example ic_tablet_header_left for
         * Home and Done, and ic_tablet_header_right_most for the filter item.
         */
        public void OnHeaderButtonTapped(int buttonClickResID);
    }

    public interface OnInviteeSelectedListener
    {
        /**
         * Passed into the meeting-mode adapter, which reports invitees through it.
         */
        public void onInviteeSelected(Contact invitee);
    }

    /**
     * mListRowFocus is static and may hold a value from an earlier instance, so it is clamped to
     * at least 1, the first row after the header.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (mListRowFocus < 1)
        {
            mListRowFocus = 1;
        }
    }

    /**
     * Runs only when the fragment is shown as a dialog, and it records that in the dialog field.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Inflates the layout and, when the host is a BaseLeftMenuAppCompatActivity, installs the
     * layout's toolbar as the action bar. The bar field is assigned only in that case.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View contact_list = inflater.inflate(R.layout.contact_list, container, false);
        Toolbar toolbar = contact_list.findViewById(R.id.toolbar);

        if (getActivity() instanceof BaseLeftMenuAppCompatActivity)
        {
            ((BaseLeftMenuAppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            bar = ((BaseLeftMenuAppCompatActivity) getActivity()).getSupportActionBar();
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle(R.string.contacts);
        }

        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called, and searchItem, done and filter stay null.
        setHasOptionsMenu(true);

        LogAdapter.debug(TAG, "In ContactListFragment");
        // Requests a stable layout that extends behind the navigation area.
        contact_list.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        return contact_list;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The activity is kept for toasts, resources, broadcasts and finish(). Nearly every UI
        // method in this class uses it.
        this.actContext = activity;

        // The host activity may not implement every callback, so failed casts are ignored.
        try
        {
            mHeaderCallback = (OnHeaderButtonTapListener) this.actContext;
        }
        catch (ClassCastException e)
        {
        }

        try
        {
            mContactCallback = (OnContactSelectedListener) this.actContext;
        }
        catch (ClassCastException e)
        {
        }

        try
        {
            mInviteeCallback = (OnInviteeSelectedListener) this.actContext;
        }
        catch (ClassCastException e)
        {
        }

        try
        {
            mAddContactToGroup = (MessageListeners.OnUserAddedListener) this.actContext;
        }
        catch (ClassCastException e)
        {
        }

        try
        {
            mFilterVisibilityCallBack = (SetFilterVisibilityListener) this.actContext;
        }
        catch (ClassCastException e)
        {
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Arguments are read only before the first initViews, so later onStart calls keep the mode
        // and flags already loaded.
        Bundle bdl = getArguments();

        if (mEmptyFilter == null)
        {
            getExtraArguments(bdl);
        }

        // Initializing the UI Views
        initViews();

        // Clinician mode and the locate flow always open on the all-contacts tab, overriding the
        // static selectedId.
        if (mContactType == MCConstants.CLINITIAN_CONTACT || isFromLocate)
        {
            selectedId = R.id.all_contacts;
        }

        // A filter change requested through the arguments takes precedence over the tab-specific
        // loading below.
        if (isFilterUpdated)
        {
            displayFilteredContacts();
            isFilterUpdated = false;
        }
        else if (selectedId == R.id.my_favorite) // Get Favorite Contacts
        {
            // After a search on the favorites tab, refreshContact repeats the search instead of
            // loading favorites.
            if (mIsSearched)
            {
                refreshContact(true);
            }
            else
            {
                displayFavoriteContacts();
            }
        }
        else if (selectedId == R.id.all_contacts) // Get Contacts from Server
        {
            // On the all tab, only the locate flow and clinician mode refetch here. In other modes
            // onStart leaves the current list as it was.
            if (isFromLocate)
            {
                displayFilteredContacts();
            }

            if (mContactType == MCConstants.CLINITIAN_CONTACT && !isFromLocate)
            {
                displayFilteredContacts();
            }
        }
        else if (selectedId == R.id.recent) // Get Recent Contacts
        {
            displayRecentContacts();
        }
        else if (selectedId == R.id.group_contacts)
        {
            // Loads labels only if this instance has not started a label task yet.
            if (getLabelList == null)
            {
                showLabelList();
            }
        }
        else if (selectedId == R.id.anydoc)
        {
            displayAnyDoc();
        }

        // Syncs the Done item with the current selection, in case contacts were picked before a
        // restart.
        onAdapterRowClick();
    }

    /**
     * Copies the launch arguments into fields. The lab and imaging values use different keys here
     * ("lab_result_id", "imaging_report_type", "imaging_report_no") than the preference keys used
     * in filterFrmPreferance. A missing "selectedId" becomes 0, which matches no tab branch in
     * onStart unless the mode forces the all tab.
     */
    private void getExtraArguments(Bundle bdl)
    {
        if (bdl != null)
        {
            mContactType = bdl.getInt("contact_type", MCConstants.All_CONTACT);
            mPatientId = bdl.getString(PATIENT_ID);
            mPatientMRN = bdl.getString(PATIENT_MRN);
            mPatientName = bdl.getString(PATIENT_NAME);
            mReportId = bdl.getString(REPORT_ID);
            mReportName = bdl.getString(REPORT_NAME);
            mLabReportId = bdl.getString("lab_result_id");
            mOrderType = bdl.getString("imaging_report_type");
            mOrderNumber = bdl.getString("imaging_report_no");
            mVisiDevice = bdl.getString("device_flag");
            mOCScheduleId = bdl.getString("oc_schedule_id");
            isFromLocate = bdl.getBoolean("from_locate");
            showSearch = bdl.getBoolean("SHOW_SEARCH");
            isVideo = bdl.getBoolean("isVideoCall", false);
            isFilterUpdated = bdl.getBoolean("isFilterUpdate");
            selectedId = bdl.getInt("selectedId");
            selectedNonEditableContactList = bdl.getParcelableArrayList("selected_non_editable_contact");
            isFwdMsg = bdl.getBoolean("isFwdMsg");

            if (selectedNonEditableContactList != null)
            {
                // For each pre-selected contact missing from storage, the controller is asked to
                // fetch that user's details on a plain thread. Each contact has its own try, so
                // one failure does not stop the rest.
                Thread t = new Thread(() ->
                {
                    for (Address user : selectedNonEditableContactList)
                    {
                        try
                        {
                            if (MobileCare.getMCStorage().getUserById(user.getUserId() + "") == null)
                                MCController.getInstance().getUserDetails(user.getUserId() + "");
                        }
                        catch (Exception e)
                        {
                        }
                    }
                });
                t.start();
            }
        }
    }

    /**
     * Saves the scroll position of the list belonging to the current tab, then unregisters the
     * auto-refresh listener so timer ticks do not touch the list while paused.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        isVisible = false;

        if (selectedId == R.id.my_favorite)
        {
            allContactListState = mAllContactList.onSaveInstanceState();
        }
        else if (selectedId == R.id.group_contacts)
        {
            allLabelListState = mAllLabelList.onSaveInstanceState();
        }

        MCController.getInstance().removeAutoRefreshListener(mAutoRefreshListener);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Only the editable selection is reset, so the next instance starts with nothing picked.
        // The non-editable list keeps its last value.
        selectedEditableContactList = null;
    }

    /**
     * Marks the fragment visible and registers the auto-refresh listener, which is created once
     * per instance and reused.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        isVisible = true;

        if (mAutoRefreshListener == null)
        {
            mAutoRefreshListener = new ContactListRefreshListener();
        }

        MCController.getInstance().setAutoRefreshListener(mAutoRefreshListener);

        // A saved favorites state is checked first. The group list state is only restored when no
        // favorites state was ever saved.
        if (allContactListState != null)
        {
            if (selectedId == R.id.my_favorite)
            {
                mAllContactList.onRestoreInstanceState(allContactListState);
            }
        }
        else
        {
            if (allLabelListState != null)
            {
                if (selectedId == R.id.group_contacts)
                {
                    mAllLabelList.onRestoreInstanceState(allLabelListState);
                }
            }
        }
    }

    /**
     * Public entry point for the host after filters change. It reloads the filter for the mode,
     * refetches, and switches to the all tab.
     */
    public void updateList()
    {
        isUpdating = true;
        getPreferenceValues();// Get preference values and update UI
        refreshContact(true); // Fetch contacts from server
        selectedId = R.id.all_contacts;
        toggleUI();
    }

    /**
     * Binds views and listeners and decides which tabs and filter buttons show for the mode and
     * license flags. Because it runs on every onStart, one-time steps such as adding the list
     * header are guarded.
     */
    public void initViews()
    {
        mEmptyFilter = getView().findViewById(R.id.empty_filter);
        mOnCallFilter = getView().findViewById(R.id.oncall_filter);
        mAvailableFilter = getView().findViewById(R.id.available_filter);
        mMyDepartment = getView().findViewById(R.id.my_department);
        recentContacts = getView().findViewById(R.id.recent);
        mPhoneBookFilter = getView().findViewById(R.id.phonebook_filter);
        mPhoneBookFilter.setOnClickListener(this);

        favouriteContacts = getView().findViewById(R.id.my_favorite);
        allContacts = getView().findViewById(R.id.all_contacts);
        groupContacts = getView().findViewById(R.id.group_contacts);
        anydoc = getView().findViewById(R.id.anydoc);
        swipeLayout = getView().findViewById(R.id.swipe_layout);
        mAllLabelList = getView().findViewById(R.id.label_list);
        favouriteContacts.setOnClickListener(this);
        allContacts.setOnClickListener(this);
        groupContacts.setOnClickListener(this);
        anydoc.setOnClickListener(this);

        // for anydoc
        anydocListView = getView().findViewById(R.id.anydoc_list);
        anydocHolder = getView().findViewById(R.id.anydoc_holder);

        fab = (FloatingActionButton) getView().findViewById(R.id.fab);
        fab.setOnClickListener(this);

        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

        // Groups are offered in meeting and all modes. In meeting mode for a user not logged in as
        // doctor, the group tab is hidden and the all tab is relabeled.
        if (mContactType == MCConstants.MY_MEETING_CONTACT || mContactType == MCConstants.All_CONTACT)
        {
            groupContacts.setVisibility(View.VISIBLE);
            if (mContactType == MCConstants.MY_MEETING_CONTACT && !MCUtil.isLoginAsDoctor())
            {
                groupContacts.setVisibility(View.GONE);
                allContacts.setText(actContext.getString(R.string.lbl_all));
            }
        }
        else
        {
            groupContacts.setVisibility(View.GONE);
        }


        mOnCallFilter.setOnClickListener(this);
        mAvailableFilter.setOnClickListener(this);
        recentContacts.setOnClickListener(this);

        // In these app modes, users whose department is "patient" get no department filter, and
        // the phone-book filter is hidden for everyone.
        if (MobileCare.getAppMode() == MobileCare.APP_MODE_MC || MobileCare.isMCUnifyMixed())
        {
            if (MobileCare.getAppUser().getDepartment().equalsIgnoreCase("patient"))
            {
                mMyDepartment.setVisibility(View.GONE);
            }
            else
            {
                mMyDepartment.setOnClickListener(this);
            }

            mPhoneBookFilter.setVisibility(View.GONE);
        }
        else
        {
            mMyDepartment.setVisibility(View.GONE);
        }

        mAllContactList = getView().findViewById(R.id.all_contact_list);
        mAllContactList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Phone-book filter visibility is set by several blocks in turn, so the last matching
        // block wins. In calling mode it follows the IPBX license alone. In message and clinician
        // modes it is hidden. In other modes it follows the AnyDoc license.
        if (mContactType == MCConstants.CALLING_CONTACT)
        {
            if (MCLicenseManager.isIPBXEnabled() && !MCLicenseManager.isIPBXExpired())
            {
                showAnyDocOptions();
            }
            else
            {
                mPhoneBookFilter.setVisibility(View.GONE);
            }
        }
        else
        {
            if (mContactType == MCConstants.MESSAGE_CONTACT)
            {
                showAnyDocOptions();
            }
        }

        if (mContactType == MCConstants.MESSAGE_CONTACT)
        {
            mPhoneBookFilter.setVisibility(View.GONE);
        }

        if (MCLicenseManager.isAnyDocEnabled() && !MCLicenseManager.isAnyDocExpired())
        {
            if (mContactType == MCConstants.CLINITIAN_CONTACT || mContactType == MCConstants.MESSAGE_CONTACT)
            {
                mPhoneBookFilter.setVisibility(View.GONE);
            }
            else
            {
                mPhoneBookFilter.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            mPhoneBookFilter.setVisibility(View.GONE);
        }
        if (mContactType == MCConstants.CALLING_CONTACT)
        {
            if (MCLicenseManager.isIPBXEnabled() && !MCLicenseManager.isIPBXExpired())
            {
                mPhoneBookFilter.setVisibility(View.VISIBLE);
            }
            else
            {
                mPhoneBookFilter.setVisibility(View.GONE);
            }
        }

        // The list's width is not known until layout, so a one-shot global layout listener records
        // it and then removes itself.
        ViewTreeObserver vto = mAllContactList.getViewTreeObserver();
        if (vto.isAlive())
        {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout()
                {
                    screenWidth = mAllContactList.getWidth();
                    mAllContactList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

            });
        }

        mInflater = actContext.getLayoutInflater();

        // addHeaderView on every start would stack headers, so the chip header is inflated and
        // added only once per instance.
        if (mFilterDisplay == null)
        {
            mFilterDisplay = (LinearLayout) mInflater.inflate(R.layout.filter_display_layout, null);
            mAllContactList.addHeaderView(mFilterDisplay);
        }

        // A new map per initViews. The chip views it described are rebuilt by the next
        // setContactFilterView.
        mLabelMap = new HashMap<String, CustomLabel>();

        // All-contacts mode shows a menu icon for Home, and other modes show a back arrow. Quick
        // access is initialized with the matching flag.
        if (mContactType == MCConstants.All_CONTACT)
        {
            Common.initQuickAccess(0, actContext, false);
            bar.setHomeAsUpIndicator(R.drawable.ic_menu_white_black_24dp);
        }
        else
        {
            Common.initQuickAccess(0, actContext, true);
            bar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_black_24dp);
        }

        // The selection lists are static and may be null after another instance's onDestroy, so
        // they are created here for the two picking modes.
        if (mContactType == MCConstants.MESSAGE_CONTACT || mContactType == MCConstants.MY_MEETING_CONTACT)
        {
            if (selectedEditableContactList == null)
            {
                selectedEditableContactList = new ArrayList<>();
            }

            if (selectedNonEditableContactList == null)
            {
                selectedNonEditableContactList = new ArrayList<>();
            }
        }
    }

    /**
     * Enables the phone tab and wires the dial pad. initDialPad needs getView(), which exists here
     * because this runs from initViews after onCreateView.
     */
    private void showAnyDocOptions()
    {
        anydocListView.setOnItemClickListener(this);
        anydocListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        anydoc.setVisibility(View.VISIBLE);

        if (MobileCare.isMCUnifyMixed())
        {
            anydoc.setText(R.string.phone);
        }
        initDialPad();
    }

    /**
     * Handles each text change. Searching starts only at three or more characters. Clearing a
     * previous search restores the current tab. Shorter text is only remembered. For example "ab"
     * stores mSearchString and fetches nothing, while "abc" fetches without the spinner and is
     * then stored by the last branch.
     */
    private void onChange(CharSequence s)
    {
        String searchString = s.toString().trim();
        // Perform the search only if the length is > than 2
        if (searchString.length() >= 3)
        {
            mEmptyFilter.setVisibility(View.GONE);
            swipeLayout.setVisibility(View.VISIBLE);
            mIsSearched = true;

            if (selectedId == R.id.anydoc)
            {
                fetchAnydoc(false);
            }
            else
            {
                AddressbookSearchFilter contatFilter = new AddressbookSearchFilter();
                contatFilter.setSearchString(searchString);
                fetchContacts(false, contatFilter);
            }
        }

        // Runs once when the box is emptied after a search. It resets the scroll focus and search
        // state, removes the search text from the mode's filter, and redraws the current tab,
        // falling back to the empty-filter screen when the filter holds nothing.
        if (searchString.length() == 0 && mIsSearched)
        {
            mListRowFocus = 1;
            mIsSearched = false;
            mSearchString = "";

            if (mContactType == MCConstants.CLINITIAN_CONTACT)
            {
                if (mClinicianFilter == null)
                {
                    mClinicianFilter = new AddressbookSearchFilter();
                }
                mClinicianFilter.setSearchString("");
                if (selectedId == R.id.recent)
                {
                    displayRecentContacts();
                }
                else if (selectedId == R.id.my_favorite)
                {
                    displayFavoriteContacts();
                }
                else if (selectedId == R.id.group_contacts)
                {
                    showLabelList();
                }
                else if (MCUtil.hasValue(mClinicianFilter))
                {
                    fetchContacts(false, mClinicianFilter);
                }
                else
                {
                    setNoFilterScreen();
                }
            }
            else
            {
                try
                {
                    // The stored filter is loaded only if none is cached. If storage is
                    // unavailable a blank filter is used, so the code below never works on null.
                    if (mContatFilter == null)
                    {
                        mContatFilter = MobileCare.getMCStorage().getSearchFilter();
                    }
                }
                catch (UnavailableStorageException e)
                {
                    e.printStackTrace();
                }

                if (mContatFilter == null)
                {
                    mContatFilter = new AddressbookSearchFilter();
                }
                mContatFilter.setSearchString("");

                if (selectedId == R.id.recent)
                {
                    displayRecentContacts();
                }
                else if (selectedId == R.id.my_favorite)
                {
                    displayFavoriteContacts();
                }
                else if (selectedId == R.id.group_contacts)
                {
                    showLabelList();
                }
                else if (selectedId == R.id.anydoc)
                {
                    displayAnyDoc();
                }
                else if (MCUtil.hasValue(mContatFilter))
                {
                    fetchContacts(false, mContatFilter);
                }
                else
                {
                    setNoFilterScreen();
                }
            }
        }
        else if (searchString.length() > 0)
        {
            // Text of one or two characters, and text that has just been searched, are kept so a
            // later refresh or submit can use them.
            mSearchString = searchString;
            searchView.requestFocus();
        }
    }

    /**
     * Syncs the clinician context with preferences. When CLINITIAN_DATA is set, it reads the
     * stored context and rebuilds mClinicianFilter from the stored comma-separated lists.
     * Otherwise it clears old contact preferences, stores the context from the arguments with the
     * flag set, and builds a filter holding only the patient. The first call therefore writes, and
     * later calls read.
     */
    private void filterFrmPreferance()
    {
        SharedPreferences prefs = PreferenceAdapter.getInstance(MobileCare.app).getPreferences();

        if (prefs.getBoolean(CLINITIAN_DATA, false))
        {
            mPatientId = prefs.getString(PATIENT_ID, "");
            mPatientMRN = prefs.getString(PATIENT_MRN, "");
            mPatientName = prefs.getString(PATIENT_NAME, "");
            mReportId = prefs.getString(REPORT_ID, "");
            mReportName = prefs.getString(REPORT_NAME, "");
            mLabReportId = prefs.getString(LAB_REPORT_ID, "");
            mOrderType = prefs.getString(ORDER_TYPE, "");
            mOrderNumber = prefs.getString(ORDER_NUMBER, "");
            mOrderNumber = prefs.getString(ORDER_NUMBER, "");
            mClinicianFilter = new AddressbookSearchFilter();
            mClinicianFilter.setOnCallOnly((prefs.getInt("clinitian_on_call", 0)));
            mClinicianFilter.setAvailableOnly((prefs.getInt("clinitian_available", 0)));

            // Each list is stored as comma-separated text. For example "p1,,p2" splits into "p1",
            // "" and "p2", and the empty piece is skipped, so two patient ids are appended. An
            // empty preference yields one empty piece and adds nothing.
            String[] patientIdArr = prefs.getString(FILTER_PATIENT, "").split(",");
            for (int i = 0; i < patientIdArr.length; i++)
            {
                if (!patientIdArr[i].equals(""))
                {
                    mClinicianFilter.setPatientId(MCUtil.addValueintoStringArray(mClinicianFilter.getPatientId(), patientIdArr[i]));
                }
            }

            mClinicianFilter.setPatientName(mPatientName);

            String[] departmentArr = prefs.getString("clinitian_department", "").split(",");
            for (int i = 0; i < departmentArr.length; i++)
            {
                if (!departmentArr[i].equals(""))
                {
                    mClinicianFilter.setDepartmentIds(MCUtil.addValueintoIntArray(mClinicianFilter.getDepartmentIds(), Integer.parseInt(departmentArr[i])));
                }
            }
            String[] labelsArr = prefs.getString("clinitian_label", "").split(",");
            for (int i = 0; i < labelsArr.length; i++)
            {
                if (!labelsArr[i].equals(""))
                {
                    mClinicianFilter.setLabelIds(MCUtil.addValueintoIntArray(mClinicianFilter.getLabelIds(), Integer.parseInt(labelsArr[i])));
                }
            }

            String[] practiceArr = prefs.getString("clinitian_practice", "").split(",");
            for (int i = 0; i < practiceArr.length; i++)
            {
                if (!practiceArr[i].equals(""))
                {
                    mClinicianFilter.setPracticeIds(MCUtil.addValueintoIntArray(mClinicianFilter.getPracticeIds(), Integer.parseInt(practiceArr[i])));
                }
            }
        }
        else
        {
            // removing contact prefrence before clinician apply new filter
            MCUtil.removeContactPreference(MobileCare.app);
            SharedPreferences.Editor editorPreferences = PreferenceAdapter.getInstance(MobileCare.app).getPreferenceEditor();
            editorPreferences.putBoolean(CLINITIAN_DATA, true);
            editorPreferences.putString(PATIENT_ID, mPatientId);
            editorPreferences.putString(PATIENT_MRN, mPatientMRN);
            editorPreferences.putString(FILTER_PATIENT, mPatientId);
            editorPreferences.putString(PATIENT_NAME, mPatientName);
            editorPreferences.putString(REPORT_ID, mReportId);
            editorPreferences.putString(REPORT_NAME, mReportName);
            editorPreferences.putString(LAB_REPORT_ID, mLabReportId);
            editorPreferences.putString(ORDER_TYPE, mOrderType);
            editorPreferences.putString(ORDER_NUMBER, mOrderNumber);
            editorPreferences.putString(VISI_DEVICE, mVisiDevice);
            editorPreferences.commit();
            mClinicianFilter = new AddressbookSearchFilter();
            mClinicianFilter.setPatientId(MCUtil.addValueintoStringArray(mClinicianFilter.getPatientId(), mPatientId));
            mClinicianFilter.setPatientName(mPatientName);
        }
    }

    /**
     * Cancels the running fetch and stops its spinner, forces the all tab, then starts a new fetch
     * with the given filter. The thread-pool executor lets it run alongside other AsyncTasks
     * instead of queueing behind them.
     */
    private void fetchContacts(boolean showProgress, Object dataToPass)
    {
        if (mGetContactAsyncTask != null && !mGetContactAsyncTask.isCancelled())
        {
            mGetContactAsyncTask.cancel(true);
            swipeLayout.setRefreshing(false);
        }

        selectedId = R.id.all_contacts;
        mGetContactAsyncTask = new PopulateAllContactAsyncTask(showProgress);
        mGetContactAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataToPass);
    }

    /**
     * Refetches the current list. It first makes sure the mode's filter exists, building the
     * clinician one from the patient fields or reloading the other from storage. An active search
     * is replayed through the search view, and otherwise the filter decides between fetching and
     * the empty-filter screen.
     */
    private void refreshContact(boolean showProgress)
    {
        try
        {

            if (mContactType == MCConstants.CLINITIAN_CONTACT)
            {
                if (mClinicianFilter == null)
                {
                    mClinicianFilter = new AddressbookSearchFilter();
                    mClinicianFilter.setPatientId(MCUtil.addValueintoStringArray(mClinicianFilter.getPatientId(), mPatientId));
                    mClinicianFilter.setPatientName(mPatientName);
                }
            }
            else
            {
                mContatFilter = MobileCare.getMCStorage().getSearchFilter();
            }
        }
        catch (UnavailableStorageException e)
        {
            e.printStackTrace();
        }

        if (mSearchString.length() > 0 && mIsSearched)
        {
            // setQuery with submit true also runs onQueryTextSubmit, which starts its own fetch.
            // The fetch below cancels that one, so this fetch is the one that
            // completes.
            MenuItemCompat.expandActionView(searchItem);
            searchView.setQuery(mSearchString, true);
            if (selectedId == R.id.anydoc)
            {
                fetchAnydoc(showProgress);
            }
            else
            {
                AddressbookSearchFilter contatFilter = new AddressbookSearchFilter();
                contatFilter.setSearchString(mSearchString.trim());
                fetchContacts(showProgress, contatFilter);
            }
        }
        else
        {
            if (mContactType == MCConstants.CLINITIAN_CONTACT)
            {
                setRefreshContactView(mClinicianFilter, showProgress);
            }
            else
            {
                setRefreshContactView(mContatFilter, showProgress);
            }
        }

        mLastRefreshTime = System.currentTimeMillis();
    }

    /**
     * Loads the mode's filter state. In clinician mode the in-memory filter is saved first unless
     * updateList is running, then filterFrmPreferance reloads it. Schedule mode only writes its
     * schedule id, and other modes read the stored filter.
     */
    private void getPreferenceValues()
    {
        try
        {
            if (mContactType == MCConstants.CLINITIAN_CONTACT)
            {
                if (mClinicianFilter != null && !isUpdating)
                {
                    MCUtil.saveClinicianFilter(mClinicianFilter);
                }

                // Update filter views and preference by retrieving from preference
                filterFrmPreferance();
            }
            else if (mContactType == MCConstants.OC_SCHEDULE_CONTACT)
            {
                ocShceduleDataFromPreference();
            }
            else
            {
                mContatFilter = MobileCare.getMCStorage().getSearchFilter();
            }
        }
        catch (UnavailableStorageException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The parameter is whichever filter the caller chose for the mode. A filter with values shows
     * the contact list and fetches, and an empty one shows the empty-filter screen.
     */
    private void setRefreshContactView(AddressbookSearchFilter mContatFilter, boolean showProgress)
    {
        if (MCUtil.hasValue(mContatFilter))
        {
            mEmptyFilter.setVisibility(View.GONE);
            mAllLabelList.setVisibility(View.GONE);
            swipeLayout.setVisibility(View.VISIBLE);
            mAllContactList.setVisibility(View.VISIBLE);
            fetchContacts(showProgress, mContatFilter);
        }
        else
        {
            setNoFilterScreen();
        }
    }

    /**
     * SetContactFilter saves the filter, remotely or locally depending on the type, and then
     * fetches with it.
     */
    private void setContactFilter(int contactForFwd, AddressbookSearchFilter newSearchFilter)
    {
        new SetContactFilter(contactForFwd).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newSearchFilter);
    }

    /**
     * Adds the user's department to the filter and applies it. The onClick caller passes the live
     * mode filter, so that object is changed in place, and a new filter is used only when none
     * exists yet.
     */
    private void displayMyDepartmentUser(AddressbookSearchFilter newSearchFilter)
    {
        if (newSearchFilter == null)
        {
            newSearchFilter = new AddressbookSearchFilter();
        }
        int[] deptIds = new int[0];

        try
        {
            deptIds = MCUtil.addValueintoIntArray(deptIds, MobileCare.getMCStorage().getDepartmentID(MobileCare.getAppUser().getDepartment()));
        }
        catch (UnavailableStorageException e)
        {
        }

        // When the department lookup returns -1 the array is [-1], so the no-department snackbar
        // is shown and the department list is emptied instead of filtering on -1.
        if (deptIds.length == 1 && (deptIds[0]) == -1)
        {
            showSnack();
            newSearchFilter.setDepartmentIds(new int[0]);
        }
        else
        {
            newSearchFilter.setDepartmentIds(deptIds);
        }

        // A presence or department filter always leaves phone-book mode.
        newSearchFilter.setPhoneBook(0);
        mEmptyFilter.setVisibility(View.GONE);
        swipeLayout.setVisibility(View.VISIBLE);
        setContactFilter(mContactType, newSearchFilter);
    }

    /**
     * Anchored on the department button. The OK action only dismisses the snackbar.
     */
    private void showSnack()
    {
        final Snackbar snackbar = Snackbar.make(mMyDepartment, R.string.no_department_assigned, Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(getResources().getColor(R.color.green));
        snackbar.setAction(R.string.ok, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                MCUtil.performClickVibrate();
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    /**
     * Same pattern as the department filter, but it turns on the available-only flag of the live
     * filter object.
     */
    private void displayAvailableUsers(AddressbookSearchFilter newSearchFilter)
    {
        if (newSearchFilter == null)
        {
            newSearchFilter = new AddressbookSearchFilter();
        }

        newSearchFilter.setAvailableOnly(1);
        newSearchFilter.setPhoneBook(0);
        mEmptyFilter.setVisibility(View.GONE);
        swipeLayout.setVisibility(View.VISIBLE);
        setContactFilter(mContactType, newSearchFilter);
    }

    /**
     * Turns on phone-book mode in both the filter and the static flag, so the next fetch reads the
     * device phone book.
     */
    private void displayPhoneBookUsers(AddressbookSearchFilter newSearchFilter)
    {
        if (newSearchFilter == null)
        {
            newSearchFilter = new AddressbookSearchFilter();
        }

        newSearchFilter.setPhoneBook(1);
        sIsShowingPB = true;
        mEmptyFilter.setVisibility(View.GONE);
        swipeLayout.setVisibility(View.VISIBLE);
        setContactFilter(mContactType, newSearchFilter);
    }

    /**
     * Same pattern, turning on the on-call-only flag of the live filter object.
     */
    private void displayOnCallUsers(AddressbookSearchFilter newSearchFilter)
    {
        if (newSearchFilter == null)
        {
            newSearchFilter = new AddressbookSearchFilter();
        }

        newSearchFilter.setOnCallOnly(1);
        newSearchFilter.setPhoneBook(0);
        mEmptyFilter.setVisibility(View.GONE);
        swipeLayout.setVisibility(View.VISIBLE);
        setContactFilter(mContactType, newSearchFilter);
    }

    /**
     * Rebuilds the chip header from a filter. Each chip gets a type number that resetFilterView
     * maps back to a filter field: 11 patient, 12 available, 13 on call, 14 department, 15
     * practice, 16 label, 21 phone book.
     */
    private void setContactFilterView(AddressbookSearchFilter newSearchFilter)
    {
        if (newSearchFilter != null)
        {
            int[] deptIds;
            int[] prctIds;
            int[] tagNameIds;
            String[] patientIds;
            deptIds = newSearchFilter.getDepartmentIds();
            prctIds = newSearchFilter.getPracticeIds();
            tagNameIds = newSearchFilter.getLabelIds();
            patientIds = newSearchFilter.getPatientId();

            currentWidth = 0;

            mFilterDisplay.removeAllViews();
            mLabelMap.clear();

            // Phone-book mode shows a single chip and returns, so other values held in the filter
            // get no chips.
            if (newSearchFilter.getPhoneBook() == 1)
            {
                addLabelView(21, 54, getString(R.string.phonebook), R.color.black, R.drawable.contact_filter_border, R.drawable.cross_icon);
                return;
            }

            // The patient chip appears only in clinician mode when the filter holds at least one
            // patient id.
            if (mContactType == MCConstants.CLINITIAN_CONTACT && (patientIds.length > 0))
            {
                addLabelView(11, 53, newSearchFilter.getPatientName(), R.color.black, R.drawable.contact_filter_border, R.drawable.cross_icon);
            }

            if (newSearchFilter.getOnCallOnly() == 1)
            {
                addLabelView(13, 52, getString(R.string.oncall), R.color.black, R.drawable.contact_filter_border, R.drawable.cross_icon);
            }

            if (newSearchFilter.getAvailableOnly() == 1)
            {
                addLabelView(12, 51, getString(R.string.available), R.color.black, R.drawable.contact_filter_border, R.drawable.cross_icon);
            }

            if (deptIds.length > 0)
            {
                for (int id : deptIds)
                {
                    try
                    {
                        // Departments whose stored name is empty get no chip. A storage error
                        // skips that id and the loop continues with the rest.
                        String deptName = MobileCare.getMCStorage().getDepartmentName(id);

                        if (!deptName.equals(""))
                        {
                            addLabelView(14, id, deptName, R.color.black, R.drawable.contact_filter_border, R.drawable.cross_icon);
                        }
                    }
                    catch (UnavailableStorageException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            if (prctIds.length > 0)
            {
                for (int id : prctIds)
                {
                    try
                    {
                        String prctName = MobileCare.getMCStorage().getPracticeName(id);

                        if (!prctName.equals(""))
                        {
                            addLabelView(15, id, prctName, R.color.black, R.drawable.contact_filter_border, R.drawable.cross_icon);
                        }
                    }
                    catch (UnavailableStorageException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            if (tagNameIds.length > 0)
            {
                for (int labelId : tagNameIds)
                {
                    ContactLabel contactLabel = null;

                    try
                    {
                        // Label chips take their colors from the stored label through
                        // decorateLabelView. Labels missing from storage are skipped.
                        contactLabel = MobileCare.getMCStorage().getLabel(labelId);

                        if (contactLabel != null)
                        {
                            CustomLabel customLabel = new CustomLabel();
                            customLabel.setLabelType(16);
                            decorateLabelView(contactLabel, customLabel);
                            addLabelView(customLabel);
                        }
                    }
                    catch (UnavailableStorageException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Copies the label's id and name, then maps its color index 0 to 8 to a text color, a border
     * drawable and a remove icon. For any other index the switch sets none of the three.
     */
    private void decorateLabelView(ContactLabel contactLabel, CustomLabel customLabel)
    {
        customLabel.setLabelId(contactLabel.getLabelId());
        customLabel.setLabelName(contactLabel.getLabelName());

        switch (contactLabel.getLabelColorId())
        {
            case 0:
                customLabel.setLabelColorId(R.color.green);
                customLabel.setLabelBackgroundResId(R.drawable.filter_border_green);
                customLabel.setLabelRemoveIconResId(R.drawable.green_cross);
                break;
            case 1:
                customLabel.setLabelColorId(R.color.steel_green);
                customLabel.setLabelBackgroundResId(R.drawable.filter_border_steel_green);
                customLabel.setLabelRemoveIconResId(R.drawable.steel_green_cross);
                break;
            case 2:
                customLabel.setLabelColorId(R.color.royal_blue);
                customLabel.setLabelBackgroundResId(R.drawable.filter_border_sky_blue);
                customLabel.setLabelRemoveIconResId(R.drawable.royal_blue_cross);
                break;
            case 3:
                customLabel.setLabelColorId(R.color.purple);
                customLabel.setLabelBackgroundResId(R.drawable.filter_border_purple);
                customLabel.setLabelRemoveIconResId(R.drawable.purple_cross);
                break;
            case 4:
                customLabel.setLabelColorId(R.color.steel_blue);
                customLabel.setLabelBackgroundResId(R.drawable.filter_border_steel_blue);
                customLabel.setLabelRemoveIconResId(R.drawable.steel_blue_cross);
                break;
            case 5:
                customLabel.setLabelColorId(R.color.orange);
                customLabel.setLabelBackgroundResId(R.drawable.filter_border_orange);
                customLabel.setLabelRemoveIconResId(R.drawable.orange_cross);
                break;
            case 6:
                customLabel.setLabelColorId(R.color.orange);
                customLabel.setLabelBackgroundResId(R.drawable.filter_border_orange);
                customLabel.setLabelRemoveIconResId(R.drawable.yellow_cross);
                break;
            case 7:
                customLabel.setLabelColorId(R.color.red);
                customLabel.setLabelBackgroundResId(R.drawable.filter_border_red);
                customLabel.setLabelRemoveIconResId(R.drawable.red_cross);
                break;
            case 8:
                customLabel.setLabelColorId(R.color.grey);
                customLabel.setLabelBackgroundResId(R.drawable.filter_border_grey);
                customLabel.setLabelRemoveIconResId(R.drawable.cross_icon);
                break;
        }
    }

    /**
     * Writes the schedule id and an "oc_data" flag to preferences. It reads nothing back.
     */
    private void ocShceduleDataFromPreference()
    {
        SharedPreferences.Editor editorPreferences = PreferenceAdapter.getInstance(MobileCare.app).getPreferenceEditor();
        editorPreferences.putBoolean("oc_data", true);
        editorPreferences.putString("ocschedule_id", mOCScheduleId);
        editorPreferences.commit();
    }

    /**
     * Splits the list into contacts whose contact type is "1" and all others, sorts each part with
     * Address's natural ordering, and rewrites the caller's list in place with the first group on
     * top. Because the list is changed in place, a field passed in, such as mRecentContacts, ends
     * up in this order too.
     */
    private synchronized void ShowContactList(ArrayList<Address> addressList, boolean isCalledFromOnResume)
    {
        mAllContactList.setVisibility(View.VISIBLE);

        ArrayList<Address> availableList = new ArrayList<>();
        ArrayList<Address> offlineList = new ArrayList<>();

        for (Address address : addressList)
        {
            if (address.getContactType().equalsIgnoreCase("1"))
            {
                availableList.add(address);
            }
            else
            {
                offlineList.add(address);
            }
        }

        Collections.sort(availableList);
        Collections.sort(offlineList);
        addressList.clear();
        addressList.addAll(availableList);
        addressList.addAll(offlineList);

        // On tablets, a focus past the end is reset. For example, with mListRowFocus 5 and three
        // contacts, 3 <= 4 holds, so focus returns to row 1.
        if (MobileCare.sIsTablet && addressList.size() <= (mListRowFocus - 1))
        {
            mListRowFocus = 1;
        }
        showContactsList(addressList);
    }

    /**
     * Builds the adapter once for the mode, or hands the new list to the existing one. It then
     * reattaches and redraws, scrolls to the focus row on tablets, records presence in storage
     * unless phone-book rows are shown, and re-checks the remembered tablet row.
     */
    private void showContactsList(ArrayList<Address> addressList)
    {
        if (mStaffListAdapter == null)
        {
            if (mContactType == MCConstants.CLINITIAN_CONTACT)
            {
                mStaffListAdapter = new MCContactListTabAdapter(actContext, addressList, 3, mPatientId, mPatientMRN, mPatientName, mReportId, mReportName, mLabReportId, mOrderType, mOrderNumber, mVisiDevice, screenWidth, mContactCallback, false, null, isOnlyPatientFilter, dialog);
            }
            else if (mContactType == MCConstants.OC_SCHEDULE_CONTACT)
            {
                mStaffListAdapter = new MCContactListTabAdapter(actContext, addressList, mContactType, mOCScheduleId, screenWidth, mContactCallback, false, null, dialog);
            }
            else if (mContactType == MCConstants.MY_MEETING_CONTACT)
            {
                if (MobileCare.sIsTablet)
                {
                    mStaffListAdapter = new MCContactListTabAdapter(actContext, addressList, mContactCallback, false, this, dialog, mInviteeCallback);
                }
                else
                {
                    mStaffListAdapter = new MCContactListTabAdapter(actContext, addressList, mContactCallback, true, this, dialog, mInviteeCallback);
                }

                if (!MCUtil.isLoginAsDoctor())
                {
                    mStaffListAdapter.isForAppointmentSelectionLoginAsPatient = true;
                }
            }
            else if (mContactType == MCConstants.MESSAGE_CONTACT)
            {
                mStaffListAdapter = new MCContactListTabAdapter(actContext, addressList, mContactType, screenWidth, mContactCallback, true, this, isFwdMsg, dialog);
            }
            else if (mContactType == MCConstants.PICK_CONTACT_FROM_CALL_LOG_SCREEN)
            {
                mStaffListAdapter = new MCContactListTabAdapter(actContext, addressList, mContactType, screenWidth, mContactCallback, false, isVideo, dialog);
            }
            else
            {
                mStaffListAdapter = new MCContactListTabAdapter(actContext, addressList, mContactType, screenWidth, mContactCallback, false, null, isFwdMsg, dialog);
            }
        }
        else
        {
            // selectFirstContact is consumed here so only the first redraw after a tab switch
            // selects the top contact.
            mStaffListAdapter.updateList(addressList, isOnlyPatientFilter, dialog, selectFirstContact);
            selectFirstContact = false;
        }

        // The field refers to the same list the adapter shows, so clearing mContactList elsewhere
        // also empties the visible rows.
        mContactList = addressList;
        mAllContactList.setAdapter(mStaffListAdapter);
        mStaffListAdapter.notifyDataSetChanged();

        if (MobileCare.sIsTablet && mContactType != MCConstants.MY_MEETING_CONTACT)
        {
            mAllContactList.smoothScrollToPosition(mListRowFocus);
        }

        if (!sIsShowingPB)
        {
            refreshDBContacts(addressList);
        }

        if (MobileCare.sIsTablet && selectedUserId != null)
        {
            setSelectedListItem(selectedUserId);
        }
    }

    /**
     * Writes each contact's presence to storage. Rows whose last name contains the no-user-found
     * text are placeholders and are skipped. A storage error is traced for that row and the loop
     * continues.
     */
    private void refreshDBContacts(ArrayList<Address> addressList)
    {
        for (Address contact : addressList)
        {
            try
            {
                if (!contact.getLastName().contains(actContext.getString(R.string.no_user_found)))
                {
                    MobileCare.getMCStorage().updateUserPresence(contact);
                }
            }
            catch (UnavailableStorageException e)
            {
                LogAdapter.trace("refreshDBContacts", e);
            }
        }
    }

    /**
     * Builds one chip, keys it as label id followed by type, registers it in mLabelMap and lays it
     * out. For example department 7 (type 14) gets key "714", and the on-call chip (id 52, type
     * 13) gets "5213". The view's tag holds the same key so onLabelRemove can find it.
     */
    private void addLabelView(int labelType, int labelId, String labelName, int labelColorId, int labelBackgroundResId, int labelRemoveIconResId)
    {
        String labelValue = String.valueOf(labelId) + labelType;

        ContactLabelView contactLabelView = new ContactLabelView(actContext, R.layout.filter_label_view_layout);

        contactLabelView.setLabelText(labelName);
        contactLabelView.setLabelTextColor(actContext.getResources().getColor(labelColorId));
        contactLabelView.setLabelBackgroundResource(labelBackgroundResId);
        contactLabelView.setRemoveIconResource(labelRemoveIconResId);
        contactLabelView.setLabelValue(labelValue);
        contactLabelView.setTag(labelValue);
        contactLabelView.setOnContactRemoveListener(this);
        mLabelMap.put(contactLabelView.getLabelValue(), new CustomLabel(labelType, labelName, labelId, labelColorId, labelBackgroundResId, labelRemoveIconResId));
        appendLabelView(contactLabelView);
    }

    /**
     * Convenience form that unpacks a CustomLabel built by decorateLabelView.
     */
    private void addLabelView(CustomLabel customLabel)
    {
        addLabelView(customLabel.getLabelType(), customLabel.getLabelId(), customLabel.getLabelName(), customLabel.getLabelColorId(), customLabel.getLabelBackgroundResId(), customLabel.getLabelRemoveIconResId());
    }

    /**
     * Places a chip in the last header row, or starts a new row when the running width reaches
     * screenWidth - 50. For example with screenWidth 1000 and 300-pixel chips, the third chip
     * brings the total to 900, which is under 950, so it stays. The fourth brings it to 1200, so
     * it starts a new row and the running width restarts at 300.
     */
    private void appendLabelView(ContactLabelView contactLabelView)
    {
        LinearLayout mainLinearLayoutView = null;

        if (mFilterDisplay.getChildCount() == 0)
        {
            mainLinearLayoutView = new LinearLayout(actContext);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 5, 5, 0);
            mainLinearLayoutView.setLayoutParams(layoutParams);
            mainLinearLayoutView.setOrientation(LinearLayout.HORIZONTAL);
            mFilterDisplay.addView(mainLinearLayoutView);
        }
        else
        {
            mainLinearLayoutView = (LinearLayout) mFilterDisplay.getChildAt(mFilterDisplay.getChildCount() - 1);
        }

        // Measuring with UNSPECIFIED gives the chip's natural width before it is attached to any
        // row.
        contactLabelView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int labelviewWidth = contactLabelView.getMeasuredWidth();
        currentWidth += contactLabelView.getMeasuredWidth();

        // Fallback when the layout listener has not run yet: display width minus 50 pixels.
        if (screenWidth <= 0)
        {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            actContext.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            screenWidth = displaymetrics.widthPixels - 50;
        }

        if (currentWidth >= screenWidth - 50)
        {
            LinearLayout linearLayoutView = new LinearLayout(actContext);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 5, 5, 0);
            linearLayoutView.setLayoutParams(layoutParams);
            linearLayoutView.setOrientation(LinearLayout.HORIZONTAL);
            linearLayoutView.addView(contactLabelView);
            mFilterDisplay.addView(linearLayoutView);
            currentWidth = labelviewWidth;
        }
        else
        {
            mainLinearLayoutView.addView(contactLabelView);
        }
    }

    /**
     * Called by a chip's remove icon. It searches every row for the chip whose key matches the
     * tapped view's tag, removes the first match from its row and from mLabelMap, then re-lays out
     * the remaining chips and reapplies the filter they describe.
     */
    @Override
    public void onLabelRemove(View view)
    {
        boolean isLabelRemoved = false;

        for (int index = 0; index < mFilterDisplay.getChildCount() && !isLabelRemoved; index++)
        {
            LinearLayout linearLayoutView = (LinearLayout) mFilterDisplay.getChildAt(index);

            for (int linearLayoutViewTagIndex = 0; linearLayoutViewTagIndex < linearLayoutView.getChildCount(); linearLayoutViewTagIndex++)
            {
                ContactLabelView contactLabelView = (ContactLabelView) linearLayoutView.getChildAt(linearLayoutViewTagIndex);

                if (view.getTag().equals(contactLabelView.getLabelValue()))
                {
                    linearLayoutView.removeView(contactLabelView);
                    mLabelMap.remove(contactLabelView.getLabelValue());
                    isLabelRemoved = true;
                    break;
                }
            }
        }

        if (isLabelRemoved)
        {
            resetLabelArrangement();
            resetFilterView();
        }
    }

    /**
     * Re-lays out every remaining chip from mLabelMap. The order follows HashMap iteration, so
     * chips can appear in a different order after a removal.
     */
    private void resetLabelArrangement()
    {
        currentWidth = 0;
        mFilterDisplay.removeAllViews();

        for (Map.Entry<String, CustomLabel> label : mLabelMap.entrySet())
        {
            CustomLabel customLabel = label.getValue();
            addLabelView(customLabel.getLabelType(), customLabel.getLabelId(), customLabel.getLabelName(), customLabel.getLabelColorId(), customLabel.getLabelBackgroundResId(), customLabel.getLabelRemoveIconResId());
        }
    }

    /**
     * Builds a new filter from the remaining chips only, then saves it, fetches with it, and makes
     * it the mode's filter. Anything not represented by a chip, such as a search string, is
     * dropped. For example keys "5213" and "714" give on-call-only 1 and department ids [7].
     */
    private void resetFilterView()
    {
        int[] deptIds = new int[0];
        int[] prctIds = new int[0];
        int[] labelIds = new int[0];
        String[] patientIds = new String[0];

        AddressbookSearchFilter newSearchFilter = new AddressbookSearchFilter();

        for (Map.Entry<String, CustomLabel> label : mLabelMap.entrySet())
        {
            CustomLabel customLabel = label.getValue();

            switch (customLabel.getLabelType())
            {
                case 14:
                    deptIds = MCUtil.addValueintoIntArray(deptIds, customLabel.getLabelId());
                    newSearchFilter.setDepartmentIds(deptIds);
                    break;
                case 15:
                    prctIds = MCUtil.addValueintoIntArray(prctIds, customLabel.getLabelId());
                    newSearchFilter.setPracticeIds(prctIds);
                    break;
                case 16:
                    labelIds = MCUtil.addValueintoIntArray(labelIds, customLabel.getLabelId());
                    newSearchFilter.setLabelIds(labelIds);
                    break;
                case 12:
                    newSearchFilter.setAvailableOnly(1);
                    break;
                case 11:
                    // The patient chip's own id is the fixed 53, so the patient id comes from
                    // mPatientId and the name from the chip text.
                    patientIds = MCUtil.addValueintoStringArray(patientIds, mPatientId);
                    newSearchFilter.setPatientId(patientIds);
                    newSearchFilter.setPatientName(customLabel.getLabelName());
                    break;
                case 13:
                    newSearchFilter.setOnCallOnly(1);
                    break;
                case 21:
                    newSearchFilter.setPhoneBook(1);
                    break;
            }
        }

        setContactFilter(mContactType, newSearchFilter);

        if (mContactType == MCConstants.CLINITIAN_CONTACT)
        {
            mClinicianFilter = newSearchFilter;
        }
        else
        {
            mContatFilter = newSearchFilter;
        }
    }

    /**
     * Central click handler. The presence and department buttons modify the live mode filter and
     * leave phone-book mode. Tab buttons act only when a different tab is chosen, and cancel the
     * running fetch first. The group, favorites and phone tabs ignore taps while a refresh spinner
     * is showing.
     */
    @Override
    public void onClick(View v)
    {
        MCUtil.performClickVibrate();
        switch (v.getId())
        {
            case R.id.ic_tablet_header_right:
                mHeaderCallback.OnHeaderButtonTapped(R.id.ic_tablet_header_right);
                break;
            case R.id.oncall_filter:
                if (mContactType == MCConstants.CLINITIAN_CONTACT)
                {
                    displayOnCallUsers(mClinicianFilter);
                }
                else
                {
                    displayOnCallUsers(mContatFilter);
                }
                sIsShowingPB = false;
                break;
            case R.id.available_filter:
                if (mContactType == MCConstants.CLINITIAN_CONTACT)
                {
                    displayAvailableUsers(mClinicianFilter);
                }
                else
                {
                    displayAvailableUsers(mContatFilter);
                }
                sIsShowingPB = false;
                break;
            case R.id.my_department:
                if (mContactType == MCConstants.CLINITIAN_CONTACT)
                {
                    displayMyDepartmentUser(mClinicianFilter);
                }
                else
                {
                    displayMyDepartmentUser(mContatFilter);
                }
                sIsShowingPB = false;
                break;
            case R.id.recent:
                if (selectedId != R.id.recent)
                {
                    cancelExistingRequests();
                    displayRecentContacts();
                }
                break;
            case R.id.all_contacts:
                if (selectedId != R.id.all_contacts)
                {
                    cancelExistingRequests();
                    selectFirstContact = true;
                    displayFilteredContacts();
                }
                break;
            case R.id.group_contacts:
                if (!swipeLayout.isRefreshing())
                {
                    if (selectedId != R.id.group_contacts)
                    {
                        cancelExistingRequests();
                        showLabelList();
                    }
                }
                break;
            case R.id.my_favorite:
                if (!swipeLayout.isRefreshing())
                {
                    if (selectedId != R.id.my_favorite)
                    {
                        cancelExistingRequests();
                        selectFirstContact = true;
                        displayFavoriteContacts();
                    }
                }
                break;
            // The phone-book filter needs the read-contacts permission. If it is refused, nothing
            // changes.
            case R.id.phonebook_filter:
                PermissionHelper.checkReadContactsPermission(actContext, new PermissionHelper.MCPermissionListener()
                {
                    @Override
                    public void onPermissionGranted()
                    {
                        displayPhoneBookUsers(mContatFilter);
                    }

                    @Override
                    public void onPermissionReject()
                    {

                    }
                });
                break;
            // Digit keys insert at the cursor through setText.
            case R.id.dial_one:
                setText("1");
                break;
            case R.id.dial_two:
                setText("2");
                break;
            case R.id.dial_three:
                setText("3");
                break;
            case R.id.dial_four:
                setText("4");
                break;
            case R.id.dial_five:
                setText("5");
                break;
            case R.id.dial_six:
                setText("6");
                break;
            case R.id.dial_seven:
                setText("7");
                break;
            case R.id.dial_eight:
                setText("8");
                break;
            case R.id.dial_nine:
                setText("9");
                break;
            case R.id.dial_zero:
                setText("0");
                break;
            case R.id.dial_hash:
                setText("#");
                break;
            // Backspace deletes the character before the cursor, or the selected range, and keeps
            // the cursor in place.
            case R.id.dial_backspace:
                String temp = dialpadText.getText().toString();
                if (temp.length() > 0)
                {
                    int start = dialpadText.getSelectionStart();
                    int end = dialpadText.getSelectionEnd();
                    if (start == end)
                    {
                        int len = temp.length();
                        // A single character is cleared only when the cursor is after it. With the
                        // cursor at position 0 nothing is deleted.
                        if (len == 1)
                        {
                            if (start != 0)
                            {
                                dialpadText.setCursorVisible(false);
                                dialpadText.setText("");
                            }
                        }
                        else if (start == 0)
                        {
                            dialpadText.setText(temp);
                            dialpadText.setSelection(0);
                        }
                        else if (start == temp.length())
                        {
                            String str = temp.substring(0, temp.length() - 1);
                            dialpadText.setText(str);
                            dialpadText.setSelection(dialpadText.getText().toString().length());
                        }
                        else
                        {
                            temp = temp.substring(0, start - 1) + temp.substring(start);
                            dialpadText.setText(temp);
                            dialpadText.setSelection(start - 1);
                        }
                    }
                    else
                    {
                        // A full selection clears the field. A partial one is cut out, for example
                        // "12345" with selection 1..3 becomes "145" with the cursor at 1.
                        if (start == 0 && end == temp.length())
                        {
                            dialpadText.setText("");
                        }
                        else
                        {
                            temp = temp.substring(0, start) + temp.substring(end);
                            dialpadText.setText(temp);
                            dialpadText.setSelection(start);
                        }
                    }
                }
                break;
            // The first tap opens the dial pad. With the pad open, an empty number only shows a
            // toast. In calling mode the number is broadcast as a call and the activity finishes.
            // In message mode a phone-only recipient is added to the selection. Other modes do
            // nothing with the number.
            case R.id.fab:
                if (isDialerShown)
                {
                    String phoneNum = dialpadText.getText().toString().trim();
                    if (phoneNum.equals(""))
                    {
                        Toast.makeText(actContext, R.string.please_enter_phone_number, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        if (mContactType == MCConstants.CALLING_CONTACT)
                        {
                            Intent i = new Intent("call_contact_name_from_list");
                            i.putExtra("recipient_id", phoneNum);
                            i.putExtra("contact_full_name", phoneNum);
                            i.putExtra("contact_type", MCConstants.CALLING_CONTACT);
                            LocalBroadcastManager.getInstance(actContext).sendBroadcast(i);
                            actContext.finish();
                        }
                        else if (mContactType == MCConstants.MESSAGE_CONTACT)
                        {
                            phoneNum = MCUtil.extractPhoneNumber(phoneNum); // removes special character
                            // The recipient has the cleaned number as user id and last name, a
                            // null first name, and status and address type set to 6. It joins the
                            // static selection, and Done is re-evaluated.
                            Address groupMember = new Address();
                            groupMember.setPhoneNumber(phoneNum);
                            groupMember.setFirstName(null);
                            groupMember.setLastName(phoneNum);
                            groupMember.setUserId(phoneNum);
                            groupMember.setPhoneContactPhotoUri(null);
                            groupMember.setMCStatus(6);
                            groupMember.setAddressType(6);
                            selectedEditableContactList.add(groupMember);
                            hideDialer();
                            onAdapterRowClick();
                        }
                    }
                }
                else
                {
                    showDialer();
                }
                break;
            case R.id.close_keyboard:
                hideDialer();
                break;
            case R.id.back:
                actContext.finish();
                break;
            // Switches to the phone tab unless it is already selected or a refresh is in progress.
            case R.id.anydoc:
                if (!swipeLayout.isRefreshing())
                {
                    if (selectedId != R.id.anydoc)
                    {
                        displayAnyDoc();
                    }
                }
                break;
        }
    }

    /**
     * Selects the phone tab and loads the phone book with the spinner. The fab visibility is set
     * after toggleUI because toggleUI always shows it for this tab, while all-contacts mode must
     * hide it.
     */
    private void displayAnyDoc()
    {
        selectedId = R.id.anydoc;
        toggleUI();

        if (mContactType != MCConstants.All_CONTACT)
        {
            fab.setVisibility(View.VISIBLE);
        }
        else
        {
            fab.setVisibility(View.GONE);
        }

        mAllLabelList.setVisibility(View.GONE);
        mAllContactList.setVisibility(View.VISIBLE);

        fetchAnydoc(true);
    }

    /**
     * Reloads the all tab from the saved filter. It clears the visible rows and chips in place,
     * reloads the mode's filter, sets the phone-book flag from mContatFilter, refetches, and marks
     * the tab. mStaffListAdapter is non-null whenever mContactList is, since showContactsList sets
     * both.
     */
    private void displayFilteredContacts()
    {
        try
        {
            if (mContactList != null)
            {
                mContactList.clear();
                mStaffListAdapter.notifyDataSetChanged();
                mFilterDisplay.removeAllViews();
            }

            if (mContactType == MCConstants.CLINITIAN_CONTACT)
            {
                if (mClinicianFilter != null)
                {
                    MCUtil.saveClinicianFilter(mClinicianFilter);
                }

                // Update filter views and preference by retrieving patient filter from preference
                filterFrmPreferance();
            }
            else if (mContactType == MCConstants.OC_SCHEDULE_CONTACT)
            {
                ocShceduleDataFromPreference();
            }
            else
            {
                mContatFilter = MobileCare.getMCStorage().getSearchFilter();
            }

            // The static phone-book flag is taken from mContatFilter whatever the mode.
            if (mContatFilter != null && mContatFilter.getPhoneBook() > 0)
            {
                sIsShowingPB = true;
            }
            else
            {
                sIsShowingPB = false;
            }

            refreshContact(true); // Fetch contacts from server

            selectedId = R.id.all_contacts;
            toggleUI();
        }
        catch (UnavailableStorageException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows favorites. It resolves the favorite label id once, loads the favorite user ids and
     * their stored details, starts a server fetch for the same favorites, puts in a placeholder
     * row if nothing is stored, then reconciles and draws.
     */
    private void displayFavoriteContacts()
    {
        if (favLabelId == -1)
        {
            ContactLabel favLabelCheck = null;

            try
            {
                favLabelCheck = MobileCare.getMCStorage().getLabel("Favorite");

                if (favLabelCheck != null)
                {
                    favLabelId = favLabelCheck.getLabelId();
                }
            }
            catch (UnavailableStorageException e)
            {
                e.printStackTrace();
            }
        }

        try
        {

            if (favLabelId != -1)
            {
                favUserIdList = MobileCare.getMCStorage().getFavUserIdList(favLabelId);
            }

        }
        catch (UnavailableStorageException e)
        {
            e.printStackTrace();
        }

        getFavContactList();

        // The placeholder row carries the no-favorites text as its last name. RefreshContactsTask
        // recognises it by that text and does nothing.
        if (mRecentContacts == null || mRecentContacts.size() == 0)
        {
            mRecentContacts = new ArrayList<Address>();
            Address favoriteUser = new Address();
            favoriteUser.setLastName(actContext.getString(R.string.err_msg_no_favorite_user));
            mRecentContacts.add(favoriteUser);
        }
        updateFavoriteContacts();
    }

    /**
     * Loads stored details for the favorite ids into mRecentContacts and, when online, starts a
     * favorites-mode fetch whose filter holds label id 1. That fetch is stored in
     * mGetContactAsyncTask, so tab switches and new searches cancel it too.
     */
    private void getFavContactList()
    {
        AddressbookSearchFilter newSearchFilter = null;

        try
        {
            if (favUserIdList != null)
            {
                mRecentContacts = MobileCare.getMCStorage().getUserDetails(favUserIdList);

                if (MCUtil.isInternetConnected())
                {
                    newSearchFilter = new AddressbookSearchFilter();
                    newSearchFilter.setLabelIds(new int[]
                    { 1 });
                    mGetContactAsyncTask = new PopulateAllContactAsyncTask(false, true);
                    mGetContactAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newSearchFilter);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reconciles the stored favorites (mRecentContacts) with the server copy
     * (mFavoriteContactsList) and draws the result. Rows with a user id lacking "@", and the
     * signed-in user, are dropped first. Rows with a null id, such as placeholders, are kept.
     */
    private void updateFavoriteContacts()
    {
        ArrayList<String> finalFavListToDelete;

        for (Iterator<Address> iterator = mRecentContacts.iterator(); iterator.hasNext(); )
        {
            Address address = iterator.next();
            if (address != null && address.getUserId() != null)
            {
                if (!address.getUserId().contains("@") || address.getUserId().equalsIgnoreCase(MobileCare.getAppUser().getUserId()))
                {
                    // Remove the current element from the iterator and the list.
                    iterator.remove();
                }
            }
        }

        // Delete favorite from db if contact is not in server.
        if (favUserIdList != null && favUserIdList.size() > 0 && mFavoriteContactsList.size() > 0)
        {
            boolean isFound = false;
            finalFavListToDelete = new ArrayList<String>();

            for (String favUserId : favUserIdList)
            {
                isFound = false;

                for (Address contact : mFavoriteContactsList)
                {
                    if (favUserId.equalsIgnoreCase("" + contact.getUserId()))
                    {
                        isFound = true;
                        break;
                    }
                }

                if (!isFound)
                {
                    finalFavListToDelete.add(favUserId);
                }

            }

            favUserIdList.removeAll(finalFavListToDelete);

            try
            {
                for (String favUserId : finalFavListToDelete)
                {
                    MobileCare.getMCStorage().deleteLabelMap(favLabelId, favUserId);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // remove all inactive contact
        ArrayList<Address> list = new ArrayList<Address>();
        for (Address address : mFavoriteContactsList)
        {
            if (!address.isUserActive())
            {
                list.add(address);
            }
        }
        mFavoriteContactsList.removeAll(list);
        // Sync contact from server
        if (mFavoriteContactsList.size() > mRecentContacts.size())
        {
            // The server has more favorites, so its list replaces the stored one. For example two
            // stored and three from the server shows the three.
            mRecentContacts.clear();
            mRecentContacts.addAll(mFavoriteContactsList);
            ShowContactList(mRecentContacts, false);
            mStaffListAdapter.notifyDataSetChanged();
        }
        else if (mRecentContacts.size() > mFavoriteContactsList.size())
        {
            if (mFavoriteContactsList.size() > 0)
            {
                mRecentContacts.clear();
                mRecentContacts.addAll(mFavoriteContactsList);
                ShowContactList(mRecentContacts, false);
                mStaffListAdapter.notifyDataSetChanged();
            }
            else
            {
                mFavoriteContactsList.clear();
                mFavoriteContactsList.addAll(mRecentContacts);
                ShowContactList(mRecentContacts, false);
                mStaffListAdapter.notifyDataSetChanged();
            }
        }
        else if (mFavoriteContactsList.size() == mRecentContacts.size())
        {
            try
            {
                ArrayList<Address> sortContactsList = new ArrayList<Address>();

                for (Address favorite : mRecentContacts)
                {
                    for (Address server : mFavoriteContactsList)
                    {
                        if ((favorite.getUserId() + "").equalsIgnoreCase(server.getUserId() + ""))
                        {
                            sortContactsList.add(favorite);
                            break;
                        }
                    }
                }

                if (sortContactsList.size() != mFavoriteContactsList.size())
                {
                    mRecentContacts.clear();
                    mRecentContacts.addAll(mFavoriteContactsList);
                    ShowContactList(mRecentContacts, false);
                    mStaffListAdapter.notifyDataSetChanged();
                }

                if (mStaffListAdapter != null)
                {
                    if (mStaffListAdapter.getmData().size() > mFavoriteContactsList.size() || mStaffListAdapter.getmData().size() < mFavoriteContactsList.size())
                    {
                        mRecentContacts.clear();
                        mRecentContacts.addAll(mFavoriteContactsList);
                        ShowContactList(mRecentContacts, false);
                        mStaffListAdapter.notifyDataSetChanged();
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                // On any error, the server list is used if it has rows, and otherwise the stored
                // rows are redrawn.
                if (mFavoriteContactsList.size() > 0)
                {
                    mRecentContacts.clear();
                    mRecentContacts.addAll(mFavoriteContactsList);
                }

                ShowContactList(mRecentContacts, false);
                mStaffListAdapter.notifyDataSetChanged();

            }
        }

        // Whatever branch ran, the list area is shown, phone-book mode is left, and the favorites
        // tab is marked.
        mEmptyFilter.setVisibility(View.GONE);
        swipeLayout.setVisibility(View.VISIBLE);
        sIsShowingPB = false;

        selectedId = R.id.my_favorite;
        toggleUI();

        // Favorites never use the patient-only display.
        if (mStaffListAdapter != null)
        {
            isOnlyPatientFilter = false;
            mStaffListAdapter.setIsOnlyPatientFlag(false);
        }
    }

    /**
     * Cancels the current contact fetch without touching the spinner, which the next load sets
     * itself.
     */
    private void cancelExistingRequests()
    {
        if (mGetContactAsyncTask != null && !mGetContactAsyncTask.isCancelled())
        {
            mGetContactAsyncTask.cancel(true);
        }
    }

    /**
     * Rows of the recent or favorites tab, shared by both. While one of those tabs is shown, it is
     * also the adapter's list.
     */
    private ArrayList<Address> mRecentContacts;

    /**
     * Loads recent users from storage. A null result, or a single row that is the signed-in user
     * or a placeholder, is replaced by the no-user placeholder before filtering and drawing.
     */
    private void displayRecentContacts()
    {
        try
        {
            mRecentContacts = MobileCare.getMCStorage().getUsers();
        }
        catch (UnavailableStorageException e)
        {
            e.printStackTrace();
        }

        if (mRecentContacts == null)
        {
            showEmptyRecentContact();
        }
        else if (mRecentContacts.size() == 1 && (mRecentContacts.get(0).getUserId().equalsIgnoreCase(MobileCare.getAppUser().getUserId()) || mRecentContacts.get(0).getLastName().contains(actContext.getString(R.string.no_user_found))))
        {
            showEmptyRecentContact();
        }

        updateRecentContactList();
    }

    /**
     * The placeholder has only a last name. Its null user id keeps it through the "@" filter, and
     * refreshDBContacts skips it by its text.
     */
    private void showEmptyRecentContact()
    {
        mRecentContacts = new ArrayList<Address>();
        Address recentUser = new Address();
        recentUser.setLastName(actContext.getString(R.string.no_user_found));
        mRecentContacts.add(recentUser);
    }

    /**
     * Drops rows without "@" in the user id and the signed-in user, adds the placeholder if
     * nothing remains, then draws the list and marks the recent tab.
     */
    private void updateRecentContactList()
    {
        for (Iterator<Address> iterator = mRecentContacts.iterator(); iterator.hasNext(); )
        {
            Address address = iterator.next();
            if (address != null && address.getUserId() != null)
            {
                if (!address.getUserId().contains("@") || address.getUserId().equalsIgnoreCase(MobileCare.getAppUser().getUserId()))
                {
                    // Remove the current element from the iterator and the list.
                    iterator.remove();
                }
            }
        }

        mEmptyFilter.setVisibility(View.GONE);
        swipeLayout.setVisibility(View.VISIBLE);

        if (mRecentContacts != null && mRecentContacts.size() == 0)
        {
            showEmptyRecentContact();
        }

        ShowContactList(mRecentContacts, false);
        sIsShowingPB = false;

        selectedId = R.id.recent;
        toggleUI();
    }

    /**
     * Returns null rather than an empty list when there are no rows, so RefreshContactsTask skips
     * the status request. Rows with a null user id, such as placeholders, are left out.
     */
    private ArrayList<String> extractContactIdList(ArrayList<Address> mRecentContacts)
    {
        ArrayList<String> contactIdList = null;

        if (mRecentContacts != null && mRecentContacts.size() > 0)
        {
            contactIdList = new ArrayList<String>();
            for (Address contact : mRecentContacts)
            {
                if (contact.getUserId() != null)
                {
                    contactIdList.add(contact.getUserId());
                }
            }
        }
        return contactIdList;
    }

    /**
     * Applies the selected tab to the views. Groups show only the label list and hide search and
     * the dial pad. The phone tab shows the contact list, fab and search. Other tabs show the
     * contact list without the fab and close the dial pad. Tab text turns white, with the selected
     * one yellow.
     */
    private void toggleUI()
    {
        if (selectedId == R.id.group_contacts)
        {
            if (mAllLabelList.getVisibility() == View.GONE)
            {
                mAllLabelList.setVisibility(View.VISIBLE);
            }
            if (anydocListView.getVisibility() == View.VISIBLE)
                anydocListView.setVisibility(View.GONE);

            mEmptyFilter.setVisibility(View.GONE);
            swipeLayout.setVisibility(View.GONE);
            fab.setVisibility(View.GONE);

            if (searchItem != null)
            {
                searchItem.setVisible(false);
                if (MenuItemCompat.isActionViewExpanded(searchItem))
                {
                    MenuItemCompat.collapseActionView(searchItem);
                }
            }

            // The dial pad exists only after initDialPad, so the null check protects modes without
            // the phone tab.
            if (dialpadLayout != null)
            {
                hideDialer();
            }
        }
        else
        {
            if (selectedId == R.id.anydoc)
            {

                if (mAllLabelList.getVisibility() == View.VISIBLE)
                {
                    mAllLabelList.setVisibility(View.GONE);
                }

                mEmptyFilter.setVisibility(View.GONE);
                swipeLayout.setVisibility(View.VISIBLE);
                // Phone-book rows are drawn in mAllContactList through showAnyDocList, so that
                // list is the one made visible.
                mAllContactList.setVisibility(View.VISIBLE);
                fab.setVisibility(View.VISIBLE);

                if (searchItem != null)
                {
                    searchItem.setVisible(true);
                }

                if (selectedId == R.id.my_favorite)
                {
                    if (searchItem != null && MenuItemCompat.isActionViewExpanded(searchItem))
                    {
                        MenuItemCompat.collapseActionView(searchItem);
                    }
                }
            }
            else
            {
                if (mAllLabelList.getVisibility() == View.VISIBLE)
                {
                    mAllLabelList.setVisibility(View.GONE);
                }

                mAllContactList.setVisibility(View.VISIBLE);
                anydocListView.setVisibility(View.GONE);
                fab.setVisibility(View.GONE);

                if (searchItem != null)
                {
                    searchItem.setVisible(true);
                }

                if (selectedId == R.id.my_favorite)
                {
                    if (searchItem != null && MenuItemCompat.isActionViewExpanded(searchItem))
                    {
                        MenuItemCompat.collapseActionView(searchItem);
                    }
                }

                if (dialpadLayout != null)
                {
                    hideDialer();
                }
            }
        }

        favouriteContacts.setTextColor(actContext.getResources().getColor(R.color.white));
        recentContacts.setTextColor(actContext.getResources().getColor(R.color.white));
        allContacts.setTextColor(actContext.getResources().getColor(R.color.white));
        groupContacts.setTextColor(actContext.getResources().getColor(R.color.white));
        anydoc.setTextColor(actContext.getResources().getColor(R.color.white));

        // Only the all tab shows the chip header and the filter item, except in meeting mode for a
        // user not logged in as doctor. Recent, favorites and phone also discard the chips, while
        // groups only hide them.
        switch (selectedId)
        {
            case R.id.recent:
                recentContacts.setTextColor(actContext.getResources().getColor(R.color.yellow));
                mFilterDisplay.setVisibility(View.GONE);
                mFilterDisplay.removeAllViews();
                toggleFilterVisibility(View.GONE);
                break;
            case R.id.all_contacts:
                allContacts.setTextColor(actContext.getResources().getColor(R.color.yellow));
                mFilterDisplay.setVisibility(View.VISIBLE);
                toggleFilterVisibility(View.VISIBLE);

                if (mContactType == MCConstants.All_CONTACT || mContactType == MCConstants.MY_MEETING_CONTACT)
                {
                    if (mContactType == MCConstants.MY_MEETING_CONTACT && !MCUtil.isLoginAsDoctor())
                    {
                        toggleFilterVisibility(View.GONE);
                    }
                }
                break;
            case R.id.my_favorite:
                favouriteContacts.setTextColor(actContext.getResources().getColor(R.color.yellow));
                mFilterDisplay.setVisibility(View.GONE);
                mFilterDisplay.removeAllViews();
                toggleFilterVisibility(View.GONE);
                break;
            case R.id.group_contacts:
                groupContacts.setTextColor(actContext.getResources().getColor(R.color.yellow));
                mFilterDisplay.setVisibility(View.GONE);
                toggleFilterVisibility(View.GONE);
                break;
            case R.id.anydoc:
                anydoc.setTextColor(actContext.getResources().getColor(R.color.yellow));
                mFilterDisplay.setVisibility(View.GONE);
                mFilterDisplay.removeAllViews();
                toggleFilterVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing until the menu exists. When shown as a dialog the filter item is always hidden
     * and the host is not told. Otherwise the item and the host callback follow the requested
     * visibility.
     */
    private void toggleFilterVisibility(int visibility)
    {
        if (filter != null)
        {
            if (dialog != null)
            {
                filter.setVisible(false);
            }
            else if (visibility == View.VISIBLE)
            {
                filter.setVisible(true);

                if (mFilterVisibilityCallBack != null)
                {
                    mFilterVisibilityCallBack.setFilterVisibility(true);
                }
            }
            else
            {
                if (mFilterVisibilityCallBack != null)
                {
                    mFilterVisibilityCallBack.setFilterVisibility(false);
                }

                filter.setVisible(false);
            }
        }
    }

    /**
     * Called when the mode's filter is empty. Patient users get the available filter in meeting
     * mode, or otherwise leave for the locate screen. Others see the empty-filter panel with
     * filter buttons gated by license, and on tablets a placeholder row.
     */
    private void setNoFilterScreen()
    {
        String userDepartment = MobileCare.getAppUser().getDepartment();

        if (userDepartment.equalsIgnoreCase("patient"))
        {
            if (mContactType == MCConstants.MY_MEETING_CONTACT)
            {
                displayAvailableUsers(mContatFilter);
            }
            else
            {
                actContext.finish();
                MCLocateDoctors.actionMCLocate(actContext, mContactType);
            }
        }
        else
        {
            mEmptyFilter.setVisibility(View.VISIBLE);

            if (mContactList != null)
            {
                mContactList.clear();
            }

            // The on-call filter needs on-call integration for the user, the presence license
            // enabled, and presence not expired.
            if (MobileCare.getAppUser().isOnCallIntegrated() && MCLicenseManager.isOnCallPresenceEnabled() && !MCLicenseManager.isPresenceExpired())
            {
                mOnCallFilter.setVisibility(View.VISIBLE);
            }
            else
            {
                mOnCallFilter.setVisibility(View.GONE);
            }

            if (MCLicenseManager.isAnyDocEnabled() && !MCLicenseManager.isAnyDocExpired())
            {
                if (mContactType == MCConstants.CLINITIAN_CONTACT || mContactType == MCConstants.MESSAGE_CONTACT)
                {
                    mPhoneBookFilter.setVisibility(View.GONE);
                }
                else
                {
                    mPhoneBookFilter.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                mPhoneBookFilter.setVisibility(View.GONE);
            }
            // Same last-match order as in initViews, so calling mode follows the IPBX license
            // regardless of the AnyDoc result.
            if (mContactType == MCConstants.CALLING_CONTACT)
            {
                if (MCLicenseManager.isIPBXEnabled() && !MCLicenseManager.isIPBXExpired())
                {
                    mPhoneBookFilter.setVisibility(View.VISIBLE);
                }
                else
                {
                    mPhoneBookFilter.setVisibility(View.GONE);
                }
            }

            swipeLayout.setVisibility(View.GONE);

            if (MobileCare.sIsTablet)
            {
                ArrayList<Address> contactList = new ArrayList<>();
                Address noUserFound = new Address();
                noUserFound.setLastName(actContext.getString(R.string.no_user_found));
                contactList.add(noUserFound);
                ShowContactList(contactList, false);
            }

            sIsShowingPB = false;
        }
    }

    /**
     * Returns the static selection list itself, not a copy. It may be null outside message and
     * meeting modes or after onDestroy.
     */
    public ArrayList<Address> getCheckBoxList()
    {
        ArrayList<Address> selectedContacts = null;

        try
        {
            selectedContacts = selectedEditableContactList;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return selectedContacts;
    }

    /**
     * Inflates the menu and binds the search, done and filter items that toggleUI and
     * onAdapterRowClick check for null. The filter item starts hidden until a tab shows it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        menu.clear();
        inflater.inflate(R.menu.menu_contact_list, menu);

        searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);

        done = menu.findItem(R.id.done);
        filter = menu.findItem(R.id.filter);

        if (MobileCare.getAppUser().getDepartment().equalsIgnoreCase("patient"))
        {
            filter.setIcon(R.drawable.ic_locate_doctors);
        }

        if (showSearch)
        {
            MenuItemCompat.expandActionView(searchItem);
        }
        toggleFilterVisibility(View.GONE);

        onAdapterRowClick();

        // On tablets the filter option stays available while the empty-filter screen is shown.
        if (mEmptyFilter != null)
        {
            if (mEmptyFilter.getVisibility() == View.VISIBLE)
            {
                if (MobileCare.sIsTablet)
                {
                    if (filter != null)
                    {
                        filter.setVisible(true);
                    }
                }
            }
        }
    }

    /**
     * The filter item sends patients to the locate screen, except in meeting mode, and signals the
     * host for everyone else. Home and Done dismiss the dialog, finish the activity or notify the
     * host depending on mode. The superclass result is always returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        MCUtil.performClickVibrate();
        int id = item.getItemId();

        if (id == R.id.filter)
        {
            if (MobileCare.getAppUser().getDepartment().equalsIgnoreCase("patient"))
            {
                if (mContactType == MCConstants.MY_MEETING_CONTACT)
                {
                    return super.onOptionsItemSelected(item);
                }

                MCLocateDoctors.actionMCLocate(actContext, mContactType);
            }
            else
            {
                mHeaderCallback.OnHeaderButtonTapped(R.id.ic_tablet_header_right_most);
            }
        }
        else if (id == android.R.id.home)
        {
            if (mContactType == MCConstants.MESSAGE_CONTACT || mContactType == MCConstants.MY_MEETING_CONTACT)
            {
                if (dialog == null)
                {
                    actContext.finish();
                }
                else
                {
                    dialog.dismiss();
                }
            }
            else
            {
                mHeaderCallback.OnHeaderButtonTapped(R.id.ic_tablet_header_left);
            }
        }
        else if (id == R.id.done)
        {
            if (dialog != null)
            {
                dialog.dismiss();
            }

            // On tablets in message mode the picked contacts go to the host's group handler, and
            // otherwise the host is told as if Home was tapped.
            if (MobileCare.sIsTablet && mContactType == MCConstants.MESSAGE_CONTACT)
            {
                mAddContactToGroup.addContactToGroup();
            }
            else
            {
                mHeaderCallback.OnHeaderButtonTapped(R.id.ic_tablet_header_left);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches contacts either from the device phone book through storage or from the server
     * search. Error details are recorded in the background and reported in onPostExecute. With
     * isFav the result only updates the favorites comparison instead of redrawing directly.
     */
    public class PopulateAllContactAsyncTask extends AsyncTask<Object, Void, ArrayList<Address>>
    {
        /**
         * 0 for connection problems, 1 for other address-book errors, and 2 for the "No Users
         * Found" message, which shows no toast.
         */
        private int errorCode = 0;
        private String errorMessage = null;
        private AddressbookSearchFilter newSearchFilter;
        private boolean isDialogVisible = true;
        private boolean showProgress;
        private boolean isFav;
        private boolean searchQuery = false;

        public PopulateAllContactAsyncTask(boolean showProgress)
        {
            this.showProgress = showProgress;
        }

        public PopulateAllContactAsyncTask(boolean showProgress, boolean isFav)
        {
            this.showProgress = showProgress;
            this.isFav = isFav;
        }

        @Override
        public ArrayList<Address> doInBackground(Object... params)
        {
            ArrayList<Address> contactsList = new ArrayList<Address>();
            try
            {
                if (params != null && params.length > 0)
                {
                    try
                    {
                        newSearchFilter = (AddressbookSearchFilter) params[0];
                    }
                    catch (ClassCastException ex)
                    {

                    }
                }

                // The phone book is used outside favorites mode when the static flag or the filter
                // asks for it, with the filter's search string as the query if there is one.
                if (!isFav && (sIsShowingPB || (newSearchFilter != null && newSearchFilter.getPhoneBook() > 0)))
                {
                    if (params != null && params.length > 1)
                    {
                        ((Integer) params[1]).intValue();
                    }

                    try
                    {
                        if (newSearchFilter != null && newSearchFilter.getSearchString() != null && !newSearchFilter.getSearchString().isEmpty())
                        {
                            searchQuery = true;
                            contactsList = MobileCare.getMCStorage().fetchPhoneBookContacts(newSearchFilter.getSearchString());
                        }
                        else
                        {
                            contactsList = MobileCare.getMCStorage().fetchPhoneBookContacts(null);
                        }
                    }
                    catch (UnavailableStorageException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    try
                    {
                        // Waiting a second lets fetchContacts cancel this task while the user is
                        // still typing. cancel(true) interrupts the sleep, the exception is
                        // ignored, and the isCancelled check then skips the server call.
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                    }

                    if (!isCancelled())
                    {
                        contactsList = MCController.getInstance().searchServerUsers(newSearchFilter);
                    }
                }
            }
            catch (NetworkException e1)
            {
                e1.printStackTrace();
                errorCode = 0;
                errorMessage = "Network error";

                if (e1.getErrorCode() == NetworkAdapter.SESSION_TIMEOUT_ERROR)
                {
                    isDialogVisible = false;
                }
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
                errorCode = 0;
                errorMessage = "Either server or network is not reachable.";
            }
            catch (AddressbookException e1)
            {
                e1.printStackTrace();
                errorCode = 1;

                if (e1.getMessage() != null)
                {
                    if (e1.getMessage().equalsIgnoreCase("No Users Found"))
                    {
                        errorMessage = e1.getMessage();
                        errorCode = 2;
                    }
                    else
                    {
                        errorMessage = "Internal server error.";
                    }
                }
                else
                {
                    errorMessage = "Internal server error.";
                }
            }

            return contactsList;
        }

        /**
         * Skips all UI work once the fragment has no activity. Errors are toasted except in
         * favorites mode and for code 2. In clinician mode the patient-only flag is recomputed.
         * Non-empty results are drawn, and an empty result shows a single no-user row.
         */
        @Override
        public void onPostExecute(ArrayList<Address> result)
        {
            super.onPostExecute(result);
            if (ContactListFragment.this.getActivity() == null)
            {
                return;
            }

            if (errorMessage != null)
            {
                if (isFav)
                {
                    return;
                }

                if (errorCode == 0)
                {
                    Toast.makeText(actContext, actContext.getString(R.string.server_connection_error) + "\nReason: " + errorMessage, Toast.LENGTH_LONG).show();
                }
                else if (errorCode == 1)
                {
                    Toast.makeText(actContext, actContext.getString(R.string.contact_fetch_error) + "\n" + actContext.getString(R.string.errorCode) + " " + errorCode + actContext.getString(R.string.reason) + errorMessage, Toast.LENGTH_LONG).show();
                }
            }

            if (newSearchFilter != null)
            {
                mEmptyFilter.setVisibility(View.GONE);
                if (selectedId != R.id.group_contacts)
                {
                    swipeLayout.setVisibility(View.VISIBLE);
                }

                if (mContactType == MCConstants.CLINITIAN_CONTACT)
                {
                    // Patient-only means every other filter field is empty. For example five rows
                    // for a patient-only filter set the flag, and one row clears it.
                    if (newSearchFilter.getDepartmentIds().length == 0 && newSearchFilter.getAvailableOnly() == 0 && newSearchFilter.getLabelIds().length == 0 && newSearchFilter.getOnCallOnly() == 0 && newSearchFilter.getPhoneBook() == 0 && newSearchFilter.getPracticeIds().length == 0 && newSearchFilter.getSearchString().equalsIgnoreCase(""))
                    {
                        if (result != null && result.size() > 1)
                        {
                            isOnlyPatientFilter = true;
                        }
                        else
                        {
                            isOnlyPatientFilter = false;
                        }
                    }
                    else
                    {
                        isOnlyPatientFilter = false;
                    }

                    if (selectedId == R.id.my_favorite)
                    {
                        isOnlyPatientFilter = false;

                        if (mStaffListAdapter != null)
                        {
                            mStaffListAdapter.setIsOnlyPatientFlag(isOnlyPatientFilter);
                        }
                    }
                }
            }

            if (result != null && result.size() > 0)
            {
                // Favorites fetch: the server copy is stored. With the search view open only the
                // adapter is refreshed, and otherwise the list is reconciled only while the
                // fragment is visible.
                if (isFav)
                {
                    if (swipeLayout != null)
                    {
                        if (swipeLayout.isRefreshing())
                        {
                            swipeLayout.setRefreshing(false);
                        }
                    }

                    mFavoriteContactsList.clear();
                    mFavoriteContactsList.addAll(result);

                    if (searchItem != null && MenuItemCompat.isActionViewExpanded(searchItem) && mStaffListAdapter != null)
                    {
                        mStaffListAdapter.notifyDataSetChanged();
                        return;
                    }

                    if (isVisible)
                    {
                        updateFavoriteContacts();
                    }

                    return;
                }

                // A result that arrives after switching to groups does not replace the label list,
                // but the chips are still rebuilt.
                if (selectedId != R.id.group_contacts)
                {
                    ShowContactList(result, false);
                }

                setContactFilterView(newSearchFilter);
            }
            else
            {
                // ShowContactList makes mAllContactList visible again, so after this branch only
                // the placeholder row is shown.
                mAllLabelList.setVisibility(View.GONE);
                mAllContactList.setVisibility(View.GONE);
                ArrayList<Address> rawContactList = new ArrayList<>();
                Address noUserFound = new Address();
                noUserFound.setLastName(actContext.getString(R.string.no_user_found));
                rawContactList.add(noUserFound);
                ShowContactList(rawContactList, false);
                setContactFilterView(newSearchFilter);
            }
            if (selectedId != R.id.group_contacts)
            {
                mAllLabelList.setVisibility(View.GONE);
                toggleUI();
            }
            if (swipeLayout != null)
            {
                if (swipeLayout.isRefreshing())
                {
                    swipeLayout.setRefreshing(false);
                }
            }
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            // The spinner is started by posting to the swipe layout's queue, and only when it is
            // not already refreshing.
            if (showProgress && !swipeLayout.isRefreshing())
            {
                swipeLayout.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        swipeLayout.setRefreshing(true);
                    }
                });
            }
        }
    }

    /**
     * Loads all labels from storage in the background. A storage failure leaves labelList null,
     * which onPostExecute treats like an empty list and reports with a toast.
     */
    public class GetLabelList extends AsyncTask<String, Void, ArrayList<ContactLabel>>
    {
        ArrayList<ContactLabel> labelList;

        @Override
        protected ArrayList<ContactLabel> doInBackground(String... params)
        {
            try
            {
                labelList = MobileCare.getMCStorage().getLabelList();
            }
            catch (UnavailableStorageException e)
            {
                e.printStackTrace();
            }

            return labelList;
        }

        @Override
        protected void onPostExecute(ArrayList<ContactLabel> result)
        {
            super.onPostExecute(result);

            if (result != null && result.size() > 0)
            {
                MCLabelAdapter adapter = new MCLabelAdapter(actContext, result, mContactType);
                mAllLabelList.setAdapter(adapter);

                // On tablets the host is told to clear its selection with an Address whose user id
                // is "-1".
                if (MobileCare.sIsTablet && mContactCallback != null)
                {
                    Address selectNone = new Address();
                    selectNone.setUserId("-1");
                    mContactCallback.onContactSelected(selectNone, null, null, false, null, null);
                }
            }
            else
            {
                Toast.makeText(actContext, R.string.lbl_no_label_available, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Saves a filter and then fetches with it. For type 3 it is stored only through
     * saveClinicianFilter. For other types it is sent to the server, and only a "success" reply
     * stores it locally and reloads the mode's filter. Any failure returns null, and onPostExecute
     * then only stops the spinner.
     */
    public class SetContactFilter extends AsyncTask<AddressbookSearchFilter, Void, AddressbookSearchFilter>
    {
        private String status;
        private final int contacType;

        public SetContactFilter(int contacType)
        {
            this.contacType = contacType;
        }

        @Override
        protected AddressbookSearchFilter doInBackground(AddressbookSearchFilter... filterData)
        {
            try
            {
                if (contacType == 3)
                {
                    MCUtil.saveClinicianFilter(filterData[0]);
                    return filterData[0];
                }
                else
                {
                    status = MCController.getInstance().setSearchFilter(filterData[0]);

                    if (status.equals("success"))
                    {
                        MobileCare.getMCStorage().insertSearchFilter(filterData[0]);
                        try
                        {
                            if (mContactType == MCConstants.CLINITIAN_CONTACT)
                            {
                                filterFrmPreferance();
                            }
                            else
                            {
                                mContatFilter = MobileCare.getMCStorage().getSearchFilter();
                            }
                        }
                        catch (UnavailableStorageException e)
                        {
                            e.printStackTrace();
                        }

                        return filterData[0];
                    }
                }

            }
            catch (NetworkException | IOException | UnavailableStorageException e)
            {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(AddressbookSearchFilter result)
        {
            super.onPostExecute(result);
            if (result != null)
            {
                // A filter with values, or an active search, is fetched. Otherwise the
                // empty-filter screen is shown.
                if (MCUtil.hasValue(result) || mIsSearched)
                {
                    fetchContacts(true, result);
                }
                else
                {
                    setNoFilterScreen();
                }
            }

            if (swipeLayout != null)
            {
                if (swipeLayout.isRefreshing())
                {
                    swipeLayout.setRefreshing(false);
                }
            }
        }
    }

    /**
     * Loads device phone-book contacts through storage, filtered by mSearchString when it is
     * non-empty. The result replaces anydocList, which onItemClick indexes, and is drawn through
     * showAnyDocList.
     */
    public class PopulateAnyDoc extends AsyncTask<Void, Void, ArrayList<Address>>
    {
        private boolean showProgress;
        private MCCustomProgressDialog mPopulateContactDialog;

        public PopulateAnyDoc(boolean showProgress)
        {
            this.showProgress = showProgress;
        }

        @Override
        public ArrayList<Address> doInBackground(Void... params)
        {
            try
            {
                // The same one-second pause as the contact fetch, so fetchAnydoc can cancel a
                // pending task between keystrokes.
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
            }

            // anydocList is reset before the cancel check, so a cancelled task leaves it empty.
            anydocList = new ArrayList<Address>();

            if (!isCancelled())
            {
                if (mSearchString != null && !mSearchString.equalsIgnoreCase(""))
                {
                    try
                    {
                        anydocList = MobileCare.getMCStorage().fetchPhoneBookContacts(mSearchString);
                    }
                    catch (UnavailableStorageException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    try
                    {
                        anydocList = MobileCare.getMCStorage().fetchPhoneBookContacts(null);
                    }
                    catch (UnavailableStorageException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            return anydocList;
        }

        @Override
        public void onPostExecute(ArrayList<Address> result)
        {
            super.onPostExecute(result);
            if (getActivity() == null)
            {
                return;
            }

            // Results are sorted by last name and drawn. An empty or null result shows one no-user
            // row.
            if (result != null && result.size() > 0)
            {
                showAnyDocList(result);
            }
            else
            {
                ArrayList<Address> rawContactList = new ArrayList<>();
                Address noUserFound = new Address();
                noUserFound.setLastName(actContext.getString(R.string.no_user_found));
                rawContactList.add(noUserFound);
                showAnyDocList(rawContactList);
            }
            if (swipeLayout != null)
            {
                if (swipeLayout.isRefreshing())
                {
                    swipeLayout.setRefreshing(false);
                }
            }
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            if (showProgress)
            {
                // Unlike the contact fetch, the spinner is set directly rather than posted.
                swipeLayout.setRefreshing(true);
            }
        }
    }

    /**
     * Tablet and all-contacts mode only. It remembers the user id and checks that user's row on
     * the favorites or all tab. Rows are counted from 1 because the header is row 0, so the third
     * contact is row 3. A null or "-1" id checks row 1, and an unknown id changes nothing.
     */
    public void setSelectedListItem(String userId)
    {
        if (MobileCare.sIsTablet && mContactType == MCConstants.All_CONTACT)
        {
            selectedUserId = userId;
            if (selectedId == R.id.my_favorite)
            {
                if (mRecentContacts != null && userId != null && !userId.equalsIgnoreCase("-1"))
                {
                    int positon = 1;
                    for (Address contact : mRecentContacts)
                    {
                        if (userId.equalsIgnoreCase(contact.getUserId()))
                        {
                            mCurSelPosition = positon;
                            mAllContactList.setItemChecked(mCurSelPosition, true);
                            mAllContactList.smoothScrollToPosition(mCurSelPosition);
                            break;
                        }

                        positon++;
                    }
                }
                else
                {
                    mAllContactList.setItemChecked(1, true);
                }
            }
            else if (selectedId == R.id.all_contacts)
            {
                if (mContactList != null && userId != null && !userId.equalsIgnoreCase("-1"))
                {
                    int positon = 1;

                    for (Address contact : mContactList)
                    {
                        if (userId.equalsIgnoreCase(contact.getUserId()))
                        {
                            mCurSelPosition = positon;
                            mAllContactList.setItemChecked(mCurSelPosition, true);
                            mAllContactList.smoothScrollToPosition(mCurSelPosition);
                            break;
                        }

                        positon++;
                    }
                }
                else
                {
                    mAllContactList.setItemChecked(1, true);
                }
            }
        }
    }

    /**
     * Timer callback from the controller, moved onto the UI thread. Tablets refetch on every tick.
     * Phones wait until the refresh interval has passed since mLastRefreshTime, so with a 60000 ms
     * interval a tick 30 s after the last refresh does nothing. Recent and favorites refresh
     * statuses on every tick, and groups and phone do nothing.
     */
    public class ContactListRefreshListener extends AutoRefreshListener
    {
        @Override
        public void refreshContactStatus()
        {
            actContext.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mIsSearched)
                    {
                        if (MobileCare.sIsTablet)
                        {
                            refreshContact(false);
                        }
                        else if (System.currentTimeMillis() - mLastRefreshTime >= MCController.getInstance().getContactRefreshInterval())
                        {
                            refreshContact(false);
                        }
                    }
                    else
                    {
                        if (selectedId == R.id.all_contacts)
                        {
                            if (MobileCare.sIsTablet)
                            {
                                refreshContact(false);
                            }
                            else if (System.currentTimeMillis() - mLastRefreshTime >= MCController.getInstance().getContactRefreshInterval())
                            {
                                refreshContact(false);
                            }
                        }
                        else if (selectedId == R.id.recent || selectedId == R.id.my_favorite)
                        {
                            new RefreshContactsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            });
        }
    }

    /**
     * Asks the server to refresh presence for the users on the recent or favorites tab, then
     * reloads those rows from storage and redraws them.
     */
    private class RefreshContactsTask extends AsyncTask<Void, Void, Void>
    {
        boolean showProgress;

        public RefreshContactsTask(boolean showProgress)
        {
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            if (showProgress && !swipeLayout.isRefreshing())
            {
                swipeLayout.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        swipeLayout.setRefreshing(true);
                    }
                });
            }

        }

        @Override
        protected Void doInBackground(Void... params)
        {
            ArrayList<String> CurrentFavoriteContacts = null;

            if (selectedId == R.id.my_favorite || selectedId == R.id.recent)
            {
                // Current Contact ids from RECENTS and FAVORITES
                if (mRecentContacts != null)
                {
                    // Only the no-favorites placeholder is shown, so there is nothing to refresh.
                    if (mRecentContacts.size() == 1 && mRecentContacts.get(0).getLastName().contains(actContext.getString(R.string.err_msg_no_favorite_user)))
                    {
                        return null;
                    }

                    CurrentFavoriteContacts = extractContactIdList(mRecentContacts);
                }
                else
                {
                    // With no rows loaded yet, this pass only loads them, and
                    // CurrentFavoriteContacts stays null so no status request is sent.
                    if (selectedId == R.id.my_favorite)
                    {
                        getFavContactList();
                    }
                    else if (selectedId == R.id.recent)
                    {
                        try
                        {
                            mRecentContacts = MobileCare.getMCStorage().getUsers();
                        }
                        catch (UnavailableStorageException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }

            try
            {
                if (CurrentFavoriteContacts != null)
                {
                    if (selectedId == R.id.my_favorite || selectedId == R.id.recent)
                    {
                        // Status refresh runs before the reload below, so the rows read afterwards
                        // reflect the new presence.
                        MCController.getInstance().refreshContactStatus(true, CurrentFavoriteContacts);
                    }
                }

                if (selectedId == R.id.my_favorite)
                {
                    getFavContactList();
                }
                else if (selectedId == R.id.recent)
                {
                    try
                    {
                        mRecentContacts = MobileCare.getMCStorage().getUsers();
                    }
                    catch (UnavailableStorageException e)
                    {
                        e.printStackTrace();
                    }
                }

            }
            catch (NetworkException | AddressbookException | IOException ex)
            {
                LogAdapter.trace("RefreshContactsTask", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // Redraws only when rows exist, then stops the spinner whatever happened.
            if (mRecentContacts != null)
            {
                if (selectedId == R.id.my_favorite)
                {
                    displayFavoriteContacts();
                }
                else if (selectedId == R.id.recent)
                {
                    updateRecentContactList();
                }
            }

            if (swipeLayout != null)
            {
                if (swipeLayout.isRefreshing())
                {
                    swipeLayout.setRefreshing(false);
                }
            }
        }
    }

    /**
     * Contextual action mode whose Done item tells the host as if Home was tapped. Ending the mode
     * redraws the list.
     */
    public class ActionBarCallBack implements ActionMode.Callback
    {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            int id = item.getItemId();

            if (id == R.id.context_menu_item_done)
            {
                mHeaderCallback.OnHeaderButtonTapped(R.id.ic_tablet_header_left);
            }

            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.contect_menu_contacts, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            mStaffListAdapter.notifyDataSetChanged();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            return false;
        }

    }

    /**
     * Marks the group tab, hides the contact views through toggleUI, and starts a new label load
     * whose reference replaces the old one.
     */
    private void showLabelList()
    {
        selectedId = R.id.group_contacts;
        toggleUI();

        getLabelList = new GetLabelList();
        getLabelList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Long-pressing zero types "+", and long-pressing backspace clears the number. Returning true
     * consumes the long press, so the normal click does not also fire.
     */
    @Override
    public boolean onLongClick(View v)
    {
        switch (v.getId())
        {
            case R.id.dial_zero:
                setText("+");
                break;
            case R.id.dial_backspace:
                dialpadText.setText("");
                break;
        }
        return true;
    }

    /**
     * Wires the dial-pad keys and views. Returns early if there is no view yet. The touch listener
     * lets the field move its cursor, then hides the soft keyboard and consumes the event, so
     * digits come only from the on-screen pad.
     */
    private void initDialPad()
    {
        View v = getView();

        if (v == null)
        {
            return;
        }

        v.findViewById(R.id.dial_one).setOnClickListener(this);
        v.findViewById(R.id.dial_two).setOnClickListener(this);
        v.findViewById(R.id.dial_three).setOnClickListener(this);
        v.findViewById(R.id.dial_four).setOnClickListener(this);
        v.findViewById(R.id.dial_five).setOnClickListener(this);
        v.findViewById(R.id.dial_six).setOnClickListener(this);
        v.findViewById(R.id.dial_seven).setOnClickListener(this);
        v.findViewById(R.id.dial_eight).setOnClickListener(this);
        v.findViewById(R.id.dial_nine).setOnClickListener(this);
        v.findViewById(R.id.dial_hash).setOnClickListener(this);
        v.findViewById(R.id.dial_zero).setOnClickListener(this);
        v.findViewById(R.id.dial_zero).setOnLongClickListener(this);
        v.findViewById(R.id.dial_backspace).setOnClickListener(this);
        v.findViewById(R.id.dial_backspace).setOnLongClickListener(this);
        dialPadPhone = (LinearLayout) v.findViewById(R.id.dial_pad_phone);
        dialpadLayout = (LinearLayout) v.findViewById(R.id.dialpad_layout);
        closeKeyboard = (TextView) v.findViewById(R.id.close_keyboard);
        closeKeyboard.setOnClickListener(this);
        dialpadText = (EditText) v.findViewById(R.id.dialpad_text);
        dialpadText.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                v.onTouchEvent(event);
                MCUtil.hideKeyboard(actContext, v);
                return true;
            }
        });
    }

    /**
     * Collapses search and hides the soft keyboard before showing the pad. The fab becomes an add
     * button in message mode and a call button otherwise.
     */
    private void showDialer()
    {
        if (searchItem != null)
        {
            MenuItemCompat.collapseActionView(searchItem);
        }

        MCUtil.hideKeyboard(actContext, dialpadLayout);
        dialpadLayout.setBackgroundColor(actContext.getResources().getColor(R.color.white));
        dialpadLayout.setClickable(true);
        dialpadText.setVisibility(View.VISIBLE);
        dialPadPhone.setVisibility(View.VISIBLE);
        closeKeyboard.setVisibility(View.VISIBLE);

        if (mContactType == MCConstants.MESSAGE_CONTACT)
        {
            fab.setImageResource(R.drawable.ic_add_white_24dp);
        }
        else
        {
            fab.setImageResource(R.drawable.ic_call_white_24dp);
        }
        isDialerShown = true;
    }

    /**
     * Restores the closed state, puts back the dial-pad fab icon, and clears the typed number so a
     * reopened pad starts empty.
     */
    private void hideDialer()
    {
        dialpadLayout.setClickable(false);
        dialpadLayout.setBackgroundColor(actContext.getResources().getColor(R.color.transparent));
        dialpadText.setVisibility(View.GONE);
        dialPadPhone.setVisibility(View.GONE);
        closeKeyboard.setVisibility(View.GONE);
        fab.setImageResource(R.drawable.ic_dialpad_white_36dp);
        isDialerShown = false;
        dialpadText.setText("");
    }

    /**
     * Inserts at the cursor when it is inside the text, otherwise appends. For example "123" with
     * the cursor at 1 and key "9" becomes "1923" with the cursor at 2. The comparison uses the
     * trimmed length.
     */
    private void setText(String keyValue)
    {
        int cursorPosition = dialpadText.getSelectionStart();
        dialpadText.setCursorVisible(true);
        if (cursorPosition < dialpadText.getText().toString().trim().length())
        {
            dialpadText.getText().insert(cursorPosition, keyValue);
            dialpadText.setSelection(cursorPosition + 1);
        }
        else
            dialpadText.append(keyValue);
    }

    /**
     * Also called by the adapter after a row tap. Done is shown while the selection is non-empty,
     * except in meeting mode for users not logged in as doctor.
     */
    @Override
    public void onAdapterRowClick()
    {
        if (done != null)
        {
            if (selectedEditableContactList != null && selectedEditableContactList.size() > 0)
            {
                if (mContactType == MCConstants.MY_MEETING_CONTACT && !MCUtil.isLoginAsDoctor())
                    done.setVisible(false);
                else
                    done.setVisible(true);
            }
            else
            {
                done.setVisible(false);
            }
        }
    }

    /**
     * Latest phone-book result, replaced by each PopulateAnyDoc run and indexed by position in
     * onItemClick.
     */
    private ArrayList<Address> anydocList;
    private Address selAnydocContact;
    /**
     * Latest phone-book task. fetchAnydoc cancels it before starting another.
     */
    private AsyncTask<Void, Void, ArrayList<Address>> anydocTask;
    private ListView anydocListView;
    private FrameLayout anydocHolder;
    private MCAnyDocAdapter anydocAdapter;

    /**
     * Sorts by last name ignoring case, then draws through showContactsList directly, skipping
     * ShowContactList's available/offline split.
     */
    private synchronized void showAnyDocList(ArrayList<Address> addressList)
    {
        Collections.sort(addressList, new Comparator<Address>()
        {
            @Override
            public int compare(Address c1, Address c2)
            {
                return c1.getLastName().compareToIgnoreCase(c2.getLastName());
            }
        });
        showContactsList(addressList);
    }

    /**
     * Cancels any phone-book load still running, then starts a new one on the thread pool so rapid
     * typing leaves only the newest query active.
     */
    private void fetchAnydoc(boolean showProgress)
    {
        if (anydocTask != null)
        {
            if (!anydocTask.isCancelled())
            {
                anydocTask.cancel(true);
            }
        }

        anydocTask = new PopulateAnyDoc(showProgress).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
