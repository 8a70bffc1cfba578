/*
 * Lists phone-book contacts from app storage, filters them by a search query, and passes a chosen
 * contact or typed number to the host activity through OnAnyDocSelectListener. Starting the
 * fragment or changing the query calls fetchContacts, which cancels any running
 * PopulateAllContactAsyncTask and starts a new one. That task waits one second, reads contacts
 * matching the shared mSearchString, then stores the result in mContactList and binds a sorted
 * adapter. When the IS_SELECTABLE argument is set, tapping a row opens an on-screen dial pad
 * filled with the number, and the floating button reports it and closes. onStart reads the
 * arguments before calling initViews, so isSelectable is known when the views are wired.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.PermissionHelper;
import com.fenranex.aconyx.mc.view.helper.MCAnyDocAdapter;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuAppCompatActivity;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * One instance handles dial pad keys, long presses, search text, menu taps and list taps, and
 * tells them apart by view id. The host activity supplies both nested listener interfaces, which
 * onAttach picks up by casting.
 */
public class AnyDocContactList extends DialogFragment implements View.OnClickListener,
        SearchView.OnQueryTextListener, View.OnLongClickListener, MenuItem.OnMenuItemClickListener,
        AdapterView.OnItemClickListener, Toolbar.OnMenuItemClickListener {
    private static final String TAG = "AnyDocContactList";
    /**
     * Set in onAttach and left null if the activity does not implement the interface. Only the
     * navigation button and the header id in onClick use it.
     */
    private OnHeaderButtonTapListener mHeaderCallback;
    /**
     * Left null when the activity does not implement the interface. onItemClick checks for null
     * before using it.
     */
    private OnAnyDocSelectListener mAnyDocSelectCallBack;
    private Activity actContext;
    private Toolbar toolbar;
    private ListView mAllContactList;
    private MCAnyDocAdapter mStaffListAdapter;
    private SearchView searchView;
    /**
     * Holds the exact list object the last task returned. showContactList sorts that same object,
     * so row positions match indexes here. When only the placeholder row is shown, this list is
     * null or empty.
     */
    private ArrayList<Address> mContactList;
    /**
     * Only the latest task is referenced. Each fetch cancels the previous task and replaces it
     * here.
     */
    private PopulateAllContactAsyncTask mGetContactAsyncTask = null;
    private Dialog dialog;
    private LinearLayout dialPadPhone;
    private EditText dialpadText;
    private TextView closeKeyboard;
    private FloatingActionButton fab;
    /**
     * Chooses what the floating button does: when true it reports the typed number, and when false
     * it opens the dial pad.
     */
    private boolean isDialerShown;
    /**
     * The last tapped row. The floating button uses it to choose the reported name, user id and
     * SIM flag.
     */
    private Address selContact;
    /**
     * Written on the UI thread by the search callbacks and read on a worker thread in
     * doInBackground when the task runs.
     */
    private String mSearchString;
    private MenuItem searchItem;
    private int resultCode;
    private LinearLayout dialpadLayout;
    /**
     * Reset to 0 on every new query, so on tablets showContactList selects the first row of the
     * new result.
     */
    private int curSelPosition = 0;
    private boolean isSelectable;

    /**
     * A blank or whitespace-only query only shows a toast. Any other query fetches without a
     * progress dialog. Returning true stops the search view from running its default submit
     * action.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        mSearchString = s.trim();
        curSelPosition = 0;
        if (mSearchString.length() > 0) {
            mAllContactList.setVisibility(View.VISIBLE);
            fetchContacts(false);
        } else {
            Toast.makeText(actContext, R.string.enter_txt_to_search, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Text of three or more characters triggers a fetch. One or two characters, such as "ab", only
     * store mSearchString and keep the search expanded, so the list is not refreshed. Clearing the
     * text resets the filter and fetches every contact. Typing closes the dial pad first in
     * selectable mode.
     */
    @Override
    public boolean onQueryTextChange(String s) {
        if (isSelectable) {
            hideDialer();
        }
        String newText = s.trim();
        if (newText.length() >= 3) {
            curSelPosition = 0;
            mSearchString = newText;
            fetchContacts(false);
        }
        if (newText.length() == 0) {
            curSelPosition = 0;
            mSearchString = "";
            fetchContacts(false);
        } else {
            mSearchString = newText;
            if (searchItem != null) {
                MenuItemCompat.expandActionView(searchItem);
            }
        }
        return false;
    }

    /**
     * Only runs when the fragment is shown as a dialog. The stored dialog then tells the other
     * methods to dismiss it rather than finish the activity. The no-title feature is requested
     * here because a window feature must be requested before the dialog content is set.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        LogAdapter.debug(TAG, "In AnyDocContactList ");
        return dialog;
    }

    /**
     * Long-pressing backspace clears the whole number, and long-pressing zero inserts "+".
     * Returning true consumes the press, so the ordinary click does not also add a "0" or delete
     * one character.
     */
    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        if (id == R.id.dial_backspace) {
            dialpadText.setText("");
        } else if (id == R.id.dial_zero) {
            setText("+");
        }
        return true;
    }

    /**
     * Needs the view and the toolbar from onCreateView. onStart calls it only while
     * mAllContactList is still null, so the views are wired once. In selectable mode the
     * navigation icon is a back arrow that closes; otherwise it is a menu icon that forwards to
     * the header listener.
     */
    public void initViews() {
        getView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        mAllContactList = (ListView) getView().findViewById(R.id.anydoc_list);
        mAllContactList.setOnItemClickListener(this);
        mAllContactList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        if (isSelectable) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_black_24dp);
            initDialPad();
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_menu_white_black_24dp);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                if (isSelectable) {
                    // A null dialog means the fragment sits inside an activity, so the whole
                    // activity is finished.
                    if (dialog == null) {
                        actContext.finish();
                    } else {
                        dialog.dismiss();
                    }
                } else {
                    mHeaderCallback.OnHeaderButtonTapped(R.id.ic_tablet_header_left);
                }
            }
        });
    }

    /**
     * Every key sends clicks to onClick. Zero and backspace also get long-click handling for "+"
     * and clear-all. It does nothing when there is no view yet.
     */
    private void initDialPad() {
        View rootView = getView();
        if (rootView == null) {
            return;
        }
        rootView.findViewById(R.id.dial_one).setOnClickListener(this);
        rootView.findViewById(R.id.dial_two).setOnClickListener(this);
        rootView.findViewById(R.id.dial_three).setOnClickListener(this);
        rootView.findViewById(R.id.dial_four).setOnClickListener(this);
        rootView.findViewById(R.id.dial_five).setOnClickListener(this);
        rootView.findViewById(R.id.dial_six).setOnClickListener(this);
        rootView.findViewById(R.id.dial_seven).setOnClickListener(this);
        rootView.findViewById(R.id.dial_eight).setOnClickListener(this);
        rootView.findViewById(R.id.dial_nine).setOnClickListener(this);
        rootView.findViewById(R.id.dial_hash).setOnClickListener(this);
        rootView.findViewById(R.id.dial_zero).setOnClickListener(this);
        rootView.findViewById(R.id.dial_zero).setOnLongClickListener(this);
        rootView.findViewById(R.id.dial_backspace).setOnClickListener(this);
        rootView.findViewById(R.id.dial_backspace).setOnLongClickListener(this);

        dialPadPhone = (LinearLayout) rootView.findViewById(R.id.dial_pad_phone);
        dialpadLayout = (LinearLayout) rootView.findViewById(R.id.dialpad_layout);
        closeKeyboard = (TextView) rootView.findViewById(R.id.close_keyboard);
        closeKeyboard.setOnClickListener(this);
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(this);
        fab.setVisibility(View.VISIBLE);

        dialpadText = (EditText) rootView.findViewById(R.id.dialpad_text);
        // The field still gets the touch so the cursor moves, but the soft keyboard is hidden, so
        // digits come only from the pad keys. Returning true stops the default focus handling.
        dialpadText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.onTouchEvent(event);
                MCUtil.hideKeyboard(actContext, v);
                return true;
            }
        });
    }

    /**
     * Tapping the search item closes the dial pad in selectable mode. Returning false lets the
     * item go on with its normal expand action.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        LogAdapter.debug(TAG, "onMenuItemClick: ");
        if (isSelectable) {
            hideDialer();
        }
        return false;
    }

    /**
     * Inside a BaseLeftMenuAppCompatActivity the toolbar becomes the action bar, and
     * onCreateOptionsMenu supplies the search item. Anywhere else the menu is inflated onto the
     * toolbar and the search item is wired here. The title depends on MobileCare.isMCUnifyMixed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.any_doc_contact_list, container, false);
        toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        if (getActivity() instanceof BaseLeftMenuAppCompatActivity) {
            ((BaseLeftMenuAppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((BaseLeftMenuAppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        } else {
            toolbar.inflateMenu(R.menu.menu_anydoc);
            initSearchItem(toolbar.getMenu());
        }
        if (MobileCare.isMCUnifyMixed()) {
            toolbar.setTitle(getResources().getString(R.string.lbl_phone_contacts_unify));
        } else {
            toolbar.setTitle(getResources().getString(R.string.lbl_ph_book_contacts));
        }
        setHasOptionsMenu(true);

        return root;
    }

    private void initSearchItem(Menu menu) {
        searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
        searchItem.setOnMenuItemClickListener(this);
    }

    /**
     * A failed cast is swallowed, so an activity may implement either listener, both or neither. A
     * callback it lacks stays null.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        actContext = activity;
        try {
            mHeaderCallback = (OnHeaderButtonTapListener) actContext;
        } catch (ClassCastException e) {
        }
        try {
            mAnyDocSelectCallBack = (OnAnyDocSelectListener) actContext;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A fetch still running keeps its progress dialog, which is closed before the activity goes.
        if (mGetContactAsyncTask != null && mGetContactAsyncTask.mPopulateContactDialog != null
                && mGetContactAsyncTask.mPopulateContactDialog.isShowing()) {
            mGetContactAsyncTask.mPopulateContactDialog.dismiss();
        }
    }

    /**
     * Runs on every start, so each return to the screen refetches with a progress dialog and keeps
     * the last mSearchString as the filter.
     */
    @Override
    public void onStart() {

        super.onStart();
        extractData();
        if (mAllContactList == null) {
            initViews();
        }
        fetchContacts(true);
    }

    /**
     * Without arguments, isSelectable and resultCode keep their current values, which start as
     * false and 0. resultCode is passed back unchanged in every select callback.
     */
    private void extractData() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            isSelectable = bundle.getBoolean("IS_SELECTABLE", false);
            resultCode = bundle.getInt("resultCode", 0);
        }
    }

    @Override
    public void onClick(View v) {
        MCUtil.performClickVibrate();
        int id = v.getId();
        if (id == R.id.ic_tablet_header_left) {
            mHeaderCallback.OnHeaderButtonTapped(R.id.ic_tablet_header_left);
        } else if (id == R.id.dial_one) {
            setText("1");
        } else if (id == R.id.dial_two) {
            setText("2");
        } else if (id == R.id.dial_three) {
            setText("3");
        } else if (id == R.id.dial_four) {
            setText("4");
        } else if (id == R.id.dial_five) {
            setText("5");
        } else if (id == R.id.dial_six) {
            setText("6");
        } else if (id == R.id.dial_seven) {
            setText("7");
        } else if (id == R.id.dial_eight) {
            setText("8");
        } else if (id == R.id.dial_nine) {
            setText("9");
        } else if (id == R.id.dial_zero) {
            setText("0");
        } else if (id == R.id.dial_hash) {
            setText("#");
        } else if (id == R.id.dial_backspace) {
            // With a plain cursor, the character before it is deleted. For example, "1234" with
            // the cursor at 2 becomes "134" with the cursor at 1. A cursor at position 0 deletes
            // nothing. A single character is removed only when the cursor sits after it.
            String text = dialpadText.getText().toString();
            if (text.length() > 0) {
                int selStart = dialpadText.getSelectionStart();
                int selEnd = dialpadText.getSelectionEnd();

                if (selStart == selEnd) {
                    if (text.length() == 1) {

                        if (selStart != 0) {
                            dialpadText.setCursorVisible(false);
                            dialpadText.setText("");
                        }
                    } else if (selStart == 0) {
                        // The cursor is at the start, so nothing is deleted; the same text is set
                        // again and the cursor is put back at 0.
                        dialpadText.setText(text);
                        dialpadText.setSelection(0);
                    } else if (selStart == text.length()) {
                        dialpadText.setText(text.substring(0, text.length() - 1));
                        dialpadText.setSelection(dialpadText.getText().toString().length());
                    } else {
                        String newTex = text.substring(0, selStart - 1)
                                + text.substring(selStart);
                        dialpadText.setText(newTex);
                        dialpadText.setSelection(selStart - 1);
                    }
                } else {
                    // With a range selected, only that range is removed. For example, "12345" with
                    // 1 to 3 selected becomes "145" with the cursor at 1. A full selection clears
                    // the field.
                    if (selStart == 0 && selEnd == text.length()) {
                        dialpadText.setText("");
                    } else {
                        dialpadText.setText(text.substring(0, selStart)
                                + text.substring(selEnd));
                        dialpadText.setSelection(selStart);
                    }
                }
            }
        } else if (id == R.id.fab) {
            // The first press opens the dial pad. Once it is open, a press reports the number, and
            // an empty number shows a toast and keeps the screen open.
            if (isDialerShown) {
                String phoneNumber = dialpadText.getText().toString().trim();
                if (phoneNumber.equals("")) {
                    Toast.makeText(actContext, R.string.please_enter_phone_number, Toast.LENGTH_SHORT).show();
                    return;
                }
                String name;
                String userId;
                // No row was tapped, so the typed number serves as user id and name. The number
                // type is the localized "other" label followed by a colon, and the contact is
                // reported as not local.
                if (selContact == null) {
                    name = phoneNumber;
                    userId = phoneNumber;//if user enter manually number..
                    mAnyDocSelectCallBack.onAnyDocSelectCallBack(null, userId, name, false, phoneNumber, actContext.getString(R.string.other) + ":", resultCode);
                } else {
                    // The contact's formatted name is kept only if the number still matches the
                    // contact's number, ignoring case. An edited number is reported under the
                    // number itself. SIM contacts are reported with isLocalContact true.
                    if (phoneNumber != null && phoneNumber.trim().equalsIgnoreCase(selContact.getPhoneNumber())) {
                        name = MCUtil.formatName(selContact.getTitle(), selContact.getFirstName(), selContact.getLastName());
                    } else {
                        name = phoneNumber;
                    }

                    if (selContact.getPhnBookType().compareTo(Address.PhoneBookType.SIM) == 0) {
                        mAnyDocSelectCallBack.onAnyDocSelectCallBack(null, selContact.getUserId(), name, true, phoneNumber, selContact.getPhoneNumberType(), resultCode);
                    } else {
                        mAnyDocSelectCallBack.onAnyDocSelectCallBack(null, selContact.getUserId(), name, false, phoneNumber, selContact.getPhoneNumberType(), resultCode);
                    }
                }
                // The screen closes after reporting, whether it is shown as a dialog or as an
                // activity.
                if (dialog == null) {
                    actContext.finish();
                } else {
                    dialog.dismiss();
                }
            } else {
                showDialer();
            }
        } else if (id == R.id.close_keyboard) {
            hideDialer();
        }
    }

    /**
     * Collapses the search and hides the soft keyboard so the pad is not covered. The floating
     * button switches to a call icon. These views exist only after initDialPad, which runs only in
     * selectable mode.
     */
    private void showDialer() {
        if (searchItem != null) {
            MenuItemCompat.collapseActionView(searchItem);
        }
        MCUtil.hideKeyboard(actContext, dialpadLayout);
        dialpadLayout.setBackgroundColor(actContext.getResources().getColor(R.color.white));
        dialpadText.setVisibility(View.VISIBLE);
        dialPadPhone.setVisibility(View.VISIBLE);
        closeKeyboard.setVisibility(View.VISIBLE);
        fab.setImageResource(R.drawable.ic_call_white_24dp);
        isDialerShown = true;
    }

    /**
     * Reverses showDialer and turns the floating button back into a dial pad opener. Callers only
     * get here in selectable mode, where initDialPad has assigned these views.
     */
    private void hideDialer() {
        dialpadLayout.setBackgroundColor(actContext.getResources().getColor(R.color.transparent));
        dialpadText.setVisibility(View.GONE);
        dialPadPhone.setVisibility(View.GONE);
        closeKeyboard.setVisibility(View.GONE);
        fab.setImageResource(R.drawable.ic_dialpad_white_36dp);
        isDialerShown = false;

    }

    /**
     * Sorts by last name, ignoring case, and binds a new adapter each time. On a tablet with no
     * dialog, the row at curSelPosition is checked and passed to onItemClick as if tapped. For the
     * placeholder row mContactList is null or empty, so that call selects nothing.
     */
    private synchronized void showContactList(ArrayList<Address> contactList) {
        // Sorting in place also reorders mContactList, because onPostExecute stored that same
        // list. This keeps onItemClick's mContactList.get(position) in line with the adapter rows.
        Collections.sort(contactList, new Comparator<Address>() {
            @Override
            public int compare(Address a, Address b) {
                return a.getLastName().compareToIgnoreCase(b.getLastName());
            }
        });
        mStaffListAdapter = new MCAnyDocAdapter(actContext, contactList);
        mAllContactList.setAdapter(mStaffListAdapter);
        mStaffListAdapter.notifyDataSetChanged();
        if (MobileCare.sIsTablet && dialog == null) {
            mAllContactList.setItemChecked(curSelPosition, true);
            mAllContactList.smoothScrollToPosition(curSelPosition);
            onItemClick(mAllContactList, null, curSelPosition, 0L);
        }
    }

    /**
     * Inserts at the cursor when it is before the end of the text; otherwise it appends. For
     * example, "123" with the cursor at 1 plus "9" gives "1923" with the cursor at 2. With the
     * cursor at 3 it gives "1239".
     */
    private void setText(String string) {
        int selStart = dialpadText.getSelectionStart();
        dialpadText.setCursorVisible(true);
        if (selStart < dialpadText.getText().toString().trim().length()) {
            dialpadText.getText().insert(selStart, string);
            dialpadText.setSelection(selStart + 1);
        } else {
            dialpadText.append(string);
        }
    }

    /**
     * Cancels the previous task before starting a new one. The new task sleeps a second first, so
     * a quick next keystroke cancels the old search before it reaches storage. A cancelled
     * AsyncTask gets onCancelled instead of onPostExecute, so stale results never replace the
     * list. The thread pool lets it run beside other tasks.
     */
    private void fetchContacts(boolean showProgressDialog) {
        if (mGetContactAsyncTask != null && !mGetContactAsyncTask.isCancelled()) {
            mGetContactAsyncTask.cancel(true);
        }
        mGetContactAsyncTask = new PopulateAllContactAsyncTask(showProgressDialog);
        mGetContactAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The position indexes mContactList, which matches the sorted adapter rows. In selectable mode
     * the tap only fills the dial pad and waits for the floating button. Otherwise the contact is
     * reported at once with its formatted name and SIM flag.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MCUtil.performClickVibrate();
        LogAdapter.debug(TAG, "onItemClick: ");
        curSelPosition = position;
        if (mContactList != null && mContactList.size() > 0) {

            selContact = mContactList.get(position);
            if (isSelectable) {
                if (mAnyDocSelectCallBack != null) {
                    showDialer();
                    dialpadText.setText(selContact.getPhoneNumber());
                }
            } else {
                if (mAnyDocSelectCallBack != null) {
                    String name = MCUtil.formatName(selContact.getTitle(), selContact.getFirstName(), selContact.getLastName());
                    String phoneNumber = selContact.getPhoneNumber();
                    boolean isSimNumber = selContact.getPhnBookType().compareTo(Address.PhoneBookType.SIM) == 0;
                    mAnyDocSelectCallBack.onAnyDocSelectCallBack(null, selContact.getUserId(), name, isSimNumber, phoneNumber, selContact.getPhoneNumberType(), resultCode);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_anydoc, menu);
        initSearchItem(menu);
    }

    /**
     * Reads contacts on a worker thread and updates the list on the UI thread. It owns the
     * progress dialog that onPostExecute, onCancelled and the fragment's onDetach close.
     */
    public class PopulateAllContactAsyncTask extends AsyncTask<Void, Void, ArrayList<Address>> {

        private boolean showProgress;
        private MCCustomProgressDialog mPopulateContactDialog;

        public PopulateAllContactAsyncTask(boolean showProgress) {
            this.showProgress = showProgress;
        }

        /**
         * The one-second pause delays the read so that newer keystrokes can cancel it first. A
         * blank search passes null to fetch every contact. A storage error leaves an empty list,
         * which produces the placeholder row.
         */
        @Override
        public ArrayList<Address> doInBackground(Void... params) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException localInterruptedException) {
            }

            ArrayList<Address> contacts = new ArrayList<Address>();
            if (!isCancelled()) {
                if (mSearchString != null && !mSearchString.equalsIgnoreCase("")) {
                    try {
                        contacts = MobileCare.getMCStorage().fetchPhoneBookContacts(mSearchString);
                    } catch (UnavailableStorageException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        contacts = MobileCare.getMCStorage().fetchPhoneBookContacts(null);
                    } catch (UnavailableStorageException e) {
                        e.printStackTrace();
                    }
                }
            }
            return contacts;
        }

        /**
         * A fetch cancelled while its progress dialog is up would otherwise leave the dialog on
         * screen, because onPostExecute does not run.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (mPopulateContactDialog != null && mPopulateContactDialog.isShowing()) {
                mPopulateContactDialog.dismiss();
            }
        }

        /**
         * Returns when the fragment is no longer attached. Without contacts permission the results
         * are cleared, and mContactList, which is the same object, empties with them. Empty or
         * null results show a single placeholder row whose last name is the "no user found" text.
         */
        @Override
        public void onPostExecute(ArrayList<Address> results) {
            super.onPostExecute(results);
            if (getActivity() == null) {
                return;
            }
            mContactList = results;
            if (!PermissionHelper.validateReadContacsPermission(actContext) && (results != null && results.size() > 0)) {
                results.clear();
            }
            if (results != null && results.size() > 0) {
                showContactList(results);
            } else {
                ArrayList<Address> noData = new ArrayList<Address>();
                Address address = new Address();
                address.setLastName(actContext.getString(R.string.no_user_found));
                noData.add(address);
                showContactList(noData);
            }
            // The dialog is dismissed after the list is bound, so the progress stays visible until
            // the rows appear.
            if (showProgress) {
                if (mPopulateContactDialog != null && mPopulateContactDialog.isShowing()) {
                    mPopulateContactDialog.dismiss();
                }
            }

        }

        /**
         * A progress dialog is created only for fetches that ask for one, which here means the
         * fetch from onStart. It is non-cancelable and shows the populate-address message.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (mPopulateContactDialog != null && mPopulateContactDialog.isShowing()) {
                return;
            }
            if (showProgress) {
                mPopulateContactDialog = new MCCustomProgressDialog(actContext, false, R.string.populate_user_address_progress);
                mPopulateContactDialog.show();
            }
        }
    }

    /**
     * The fragment passes R.id.ic_tablet_header_left from the menu-style navigation icon and from
     * a click on that id.
     */
    public interface OnHeaderButtonTapListener {
        void OnHeaderButtonTapped(int resourceId);
    }

    /**
     * In every call from this fragment the first argument is null. sipUri gets the contact's user
     * id or the typed number, isLocalContact is true for SIM contacts, and resltCd echoes the
     * resultCode argument.
     */
    public interface OnAnyDocSelectListener {
        void onAnyDocSelectCallBack(Address fSelContact, String sipUri, String name,
                                    boolean isLocalContact, String extPhoneNo,
                                    String phnNumberType, int resltCd);

    }

}
