/*
 * Shows a searchable list of physicians, optionally tied to a video visit session passed in the
 * starting intent. On each resume, refreshContact loads the stored filter and fetchPhysicians runs
 * a PopulateAllPhysicianAsyncTask on the thread pool; when the latest task finishes it sorts and
 * shows the results and draws the filter as removable labels in the list header. Removing a label
 * rebuilds the filter from mLabelMap, and SetPhysicianFilter stores it before refetching or
 * restarting the screen. The right sliding menu hosts the filter settings fragment, whose callback
 * restarts the activity. The search box can also drive fetches: on Enter, on three or more typed
 * characters, or when it is cleared.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.ContactLabelView;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.custom.view.OnContactRemoveListener;
import com.fenranex.aconyx.mc.custom.view.PullToRefreshListView;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.RightDrawableOnTouchListener;
import com.fenranex.aconyx.mc.view.helper.MCContactListAdapter;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.OnTeleMedFilterSetListener;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.PhysicianFilterLabel;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.storage.preferences.PreferenceAdapter;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import com.fenranex.aconyx.mcf.telemedicine.TeleMedicineException;
import com.fenranex.aconyx.mcf.telemedicine.TeleMedicineFilter;
import com.fenranex.aconyx.mcf.telemedicine.VideoVisitSession;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MCAllPhysician extends BaseLeftMenuActivity implements OnTeleMedFilterSetListener, View.OnClickListener,
        OnContactRemoveListener{
    /**
     * Fragment placed in the secondary (right) sliding menu; it is handed the current filter each
     * time the menu is opened.
     */
    private MCPhysicianFilterSetting mPhysicianFilterSetting;
    /**
     * Filter currently in force: read from storage in refreshContact, rebuilt from the remaining
     * labels in resetFilterView, and edited in place by the filter menu's remove icons.
     */
    private TeleMedicineFilter mPhysicianFilter;
    private TextView mTextLeft, mTextCentre,mTextRight;
    private PullToRefreshListView mAllContactList;
    private LayoutInflater mInflater;
    private LinearLayout mFilterDisplay;
    private EditText mSearchBox;
    protected MCContactListAdapter mStaffListAdapter;
    private Intent mDataIntent;
    private View mSpeciality, mLanguage, mGender;
    /**
     * Header labels keyed by display value plus label type, so the labels and the filter can both
     * be rebuilt after one is removed.
     */
    private HashMap<String, PhysicianFilterLabel> mLabelMap;
    /**
     * Running width of the labels in the current header row and the width they may fill before
     * wrapping; appendLabelView updates both.
     */
    private int currentWidth, screenWidth;
    /**
     * List position selected after each new adapter is set.
     */
    private final int mListRowFocus=2;
    /**
     * Last text typed or searched; with mIsSearched it lets refreshContact repeat the search after
     * the screen comes back.
     */
    private String mSearchString = "";
    private boolean mIsSearched = false;
    private static final String KEY_VIDEO_VISIT_SESSION = "VideoVisitSession";
    /**
     * Preference key that is removed whenever the user leaves this screen by the back key or the
     * title arrow.
     */
    private static final String PHYSICITIAN_DATA = "physicitian_data";

    private VideoVisitSession mVvSession;
    /**
     * Most recently started fetch; only this task may replace the list, so results from earlier,
     * slower tasks are dropped.
     */
    private PopulateAllPhysicianAsyncTask mLatestFetch;


    public MCAllPhysician() {
        super(R.menu.menu_home);

    }

    /**
     * Starts this screen with the session as a parcelable extra, which onCreate reads back when
     * present.
     */
    public static void actionMCAllPhysician(Context context, String callingclazz,
                                             VideoVisitSession mVvSession) {
        Intent mIntent = new Intent(context, MCAllPhysician.class);
        mIntent.putExtra(KEY_VIDEO_VISIT_SESSION, mVvSession);
        context.startActivity(mIntent);

    }

    @Override
    public void onBackPressed() {
        finish();

        // Same cleanup as the title arrow in onClick: the stored physician data is removed and
        // committed synchronously.
        SharedPreferences.Editor mPhysicitianPrefs = PreferenceAdapter.getInstance(MobileCare.app)
                .getPreferenceEditor();
        mPhysicitianPrefs.remove(PHYSICITIAN_DATA);
        mPhysicitianPrefs.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_physician_screen);

        // set title bar
        mTextLeft = (TextView) findViewById(R.id.title_left_view);
        Drawable mTitleDrawable = getResources().getDrawable(
                R.drawable.ic_arrow_back_white_black_24dp);
        mTextLeft.setCompoundDrawablesWithIntrinsicBounds(mTitleDrawable, null, null, null);
        mTextLeft.setCompoundDrawablePadding(5);
        mTextLeft.setOnClickListener(this);

        mTextCentre = (TextView) findViewById(R.id.title_centre_view);
        mTextCentre.setText(getString(R.string.lbl_physician));

        mTextRight = (TextView) findViewById(R.id.title_right_view);
        mTextRight.setText(R.string.filter);
        mTextRight.setOnClickListener(this);

        // set the main layout for the screen

        mAllContactList = (PullToRefreshListView) findViewById(R.id.all_physician_list);
        // refreshContact only starts an asynchronous fetch, so the pull indicator is closed at
        // once, before the results arrive.
        mAllContactList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Do work to refresh the list here.
                refreshContact();
                mAllContactList.onRefreshComplete();
            }
        });
        mInflater = getLayoutInflater();
        // The filter labels live in a list header, so they scroll with the list and sit above the
        // physician rows.
        mFilterDisplay = (LinearLayout) mInflater.inflate(R.layout.filter_display_layout, null);
        mAllContactList.addHeaderView(mFilterDisplay);

        mSearchBox = (EditText) findViewById(R.id.search_box_header);
        // Enter on key-up searches by the typed text alone, with a progress dialog, dropping the
        // stored speciality, language and gender. Key-down Enter and other keys are not consumed.
        mSearchBox.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    mSearchString = mSearchBox.getText().toString();
                    if (mSearchString.length() > 0) {
                        TeleMedicineFilter physicianFilter = new TeleMedicineFilter();
                        physicianFilter.setSearchString(mSearchString);
                        fetchPhysicians(true, physicianFilter);
                        mIsSearched = true;
                    } else {
                        Toast.makeText(MCAllPhysician.this, getString(R.string.enter_txt_to_search), Toast.LENGTH_SHORT)
                                .show();
                    }
                    return true;
                }
                return false;
            }
        });
        // Clearing the box after a search puts back the stored filter without its search text and
        // refetches without a progress dialog.
        mSearchBox.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (s.length() == 0 && mIsSearched) {
                    mIsSearched = false;
                    mPhysicianFilter.setSearchString("");
                    mSearchString = "";
                    fetchPhysicians(false, mPhysicianFilter);

                } else if ((s.length() > 0)) {
                    mSearchString = s.toString();
                    mSearchBox.requestFocus();

                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Each change that leaves 3 or more characters starts its own fetch, which drops the
            // stored speciality, language and gender. These tasks run in parallel on the pool, and
            // only the most recently started one replaces the list when it finishes.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() >= 3) {
                    TeleMedicineFilter physicianFilter = new TeleMedicineFilter();
                    physicianFilter.setSearchString(s.toString());
                    fetchPhysicians(false, physicianFilter);
                    mIsSearched = true;
                }
            }
        });

        mDataIntent = getIntent();

        // The session is optional; without it the adapter gets a null session.
        if (mDataIntent.hasExtra(KEY_VIDEO_VISIT_SESSION)) {
            mVvSession = mDataIntent.getParcelableExtra(KEY_VIDEO_VISIT_SESSION);
        }

        // Runs before the first refreshContact, so the filter handed to the menu fragment here is
        // not yet loaded; setupFilterMenu hands it the current filter again on every open.
        prepareMenu();

        // Created here, but first used when a fetch completes, which happens only after onResume
        // has started one.
        mLabelMap = new HashMap<String, PhysicianFilterLabel>();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on first start and each time the screen returns to the front, so the list and
        // labels are refetched every time.
        refreshContact();

    }

    /**
     * A new task is made per call; it is recorded as latest before it starts, so any task started
     * earlier that finishes later is ignored in onPostExecute. The pool executor lets tasks run in
     * parallel instead of one after another.
     */
    private void fetchPhysicians(boolean showProgress, TeleMedicineFilter physicianFilter) {
        PopulateAllPhysicianAsyncTask mPopulateAllPhysician = new PopulateAllPhysicianAsyncTask(
                showProgress);
        mLatestFetch = mPopulateAllPhysician;
        mPopulateAllPhysician.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, physicianFilter);
    }

    private void refreshContact() {
        //// get setting selected
        try {
            // If storage is unavailable, the previous filter stays, and on the first resume an
            // empty filter is used.
            mPhysicianFilter = MobileCare.getMCStorage().getTeleMedicineFilter();
        } catch (UnavailableStorageException e) {
            e.printStackTrace();
            if (mPhysicianFilter == null) {
                mPhysicianFilter = new TeleMedicineFilter();
            }
        }
        // An active search is repeated instead of the stored filter. setText fires the text
        // watcher, which for three or more characters starts its own fetch without a dialog; the
        // fetch started just after it becomes the latest, so its result is the one shown.
        if ((mSearchString.length() > 0) && mIsSearched) {
            mSearchBox.setText(mSearchString);
            // Moves the cursor to the end of the restored text.
            mSearchBox.setSelection(mSearchString.length());
            TeleMedicineFilter physicianFilter = new TeleMedicineFilter();
            physicianFilter.setSearchString(mSearchString);
            fetchPhysicians(true, physicianFilter);
        } else {
            fetchPhysicians(true, mPhysicianFilter);
        }
    }

    @Override
    public void onClick(View v) {
        // The title arrow behaves like the back key; the title filter text opens the same filter
        // menu as swiping it open.
        MCUtil.performClickVibrate();
        switch (v.getId()) {
            case R.id.title_left_view:
                finish();

                SharedPreferences.Editor mPhysicitianPrefs = PreferenceAdapter.getInstance(MobileCare.app)
                        .getPreferenceEditor();
                mPhysicitianPrefs.remove(PHYSICITIAN_DATA);
                mPhysicitianPrefs.commit();
                break;
            case R.id.title_right_view:
                MCUtil.hideKeyboard(this, mSearchBox);
                displayFilterMenu(mPhysicianFilter);
                break;


        }
    }


    /**
     * Redraws the header labels from the filter a fetch actually used, in the order gender,
     * speciality, language. The width counters and label map are reset first so wrapping starts
     * from an empty first row. Label types 17 to 20 must match the switch in resetFilterView.
     * Gender 0 shows male, 1 female, and any other value shows no gender label.
     */
    private void setPhysicianFilterView(TeleMedicineFilter mPhysicianFilter) {

        if (mPhysicianFilter != null) {
            String speciality = mPhysicianFilter.getSpeciality();
            String language = mPhysicianFilter.getLanguage();
            currentWidth = 0;
            screenWidth = 0;
            mFilterDisplay.removeAllViews();
            mLabelMap.clear();

            if (mPhysicianFilter.getGender() == 0) {
                addLabelView(19, getString(R.string.lbl_male),
                        getString(R.string.lbl_male), R.color.black, R.drawable.contact_filter_border,
                        R.drawable.cross_icon);
            } else if (mPhysicianFilter.getGender() == 1) {
                addLabelView(20, getString(R.string.lbl_female),
                        getString(R.string.lbl_female), R.color.black, R.drawable.contact_filter_border,
                        R.drawable.cross_icon);
            }
            // Null or empty speciality and language are skipped, unlike in setSpecialityView and
            // setLanguageView, which need a non-null value.
            if (speciality != null && !speciality.equals("")) {

                addLabelView(17, speciality, speciality, R.color.black,
                        R.drawable.contact_filter_border, R.drawable.cross_icon);
            }

            if (language != null && !language.equals("")) {
                addLabelView(18, language, language, R.color.black,
                        R.drawable.contact_filter_border, R.drawable.cross_icon);
            }

        }
    }

    private void prepareMenu() {
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 8;
        // configure the SlidingMenu
        getSlidingMenu().setMode(SlidingMenu.RIGHT);
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        getSlidingMenu().setBehindOffsetRes(R.dimen.slidingmenu_offset);
        // Opening the right menu by swipe refreshes its contents with the current filter, as the
        // title button does.
        getSlidingMenu().setSecondaryOnOpenListner(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                MCUtil.hideKeyboard(MCAllPhysician.this, mSearchBox);
                displayFilterMenu(mPhysicianFilter);
            }
        });
        mPhysicianFilterSetting = new MCPhysicianFilterSetting();

        getSlidingMenu().setSecondaryMenu(R.layout.menu_frame_two);
        // The filter fragment is placed in the secondary menu frame each time the activity is
        // created; commitAllowingStateLoss lets the commit go ahead even after the state has been
        // saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame_two, mPhysicianFilterSetting).commitAllowingStateLoss();
        mPhysicianFilterSetting.setOnTeleMedFilterSetListener(MCAllPhysician.this, mPhysicianFilter);

    }

    /**
     * The filter views are filled before the menu is shown, so it opens with the current values.
     */
    private void displayFilterMenu(TeleMedicineFilter mTeleMedicineFilter) {
        setupFilterMenu(mTeleMedicineFilter);
        showSecondaryMenu();
    }

    /**
     * The three containers are looked up from the activity's window once all three are found;
     * while any is still null, all three are looked up again.
     */
    private void initializeFilterView() {
        if (mSpeciality == null || mLanguage == null || mGender == null) {
            mSpeciality = findViewById(R.id.selected_speciality);
            mLanguage = findViewById(R.id.seleced_language);
            mGender = findViewById(R.id.selected_gender);
        }
    }

    /**
     * The fragment is given the same filter object that the remove icons below change, so both
     * work on one filter.
     */
    private void setupFilterMenu(TeleMedicineFilter mTeleMedicineFilter) {

        initializeFilterView();
        mPhysicianFilterSetting.setOnTeleMedFilterSetListener(MCAllPhysician.this, mTeleMedicineFilter);
        setFilterView(mTeleMedicineFilter);

    }

    private void setFilterView(TeleMedicineFilter mTeleMedicineFilter) {
        setSpecialityView(mTeleMedicineFilter);
        setLanguageView(mTeleMedicineFilter);
        setGenderView(mTeleMedicineFilter);
    }

    /**
     * Clears the gender container and, for gender 0 or 1, adds one label with a cross icon
     * followed by a 10-pixel spacer. -1 means no gender, and other values also leave the container
     * empty. Touching the icon sets the shared filter's gender to -1 and removes only the label,
     * leaving the spacer.
     */
    private void setGenderView(final TeleMedicineFilter searchFilter) {

        ((LinearLayout) mGender).removeAllViews();

        int selectedGender = searchFilter.getGender();
        if (selectedGender == -1) {
            return;
        }
        if (selectedGender == 0) {
            final TextView tv = new TextView(this);
            tv.setText(getString(R.string.lbl_male));
            tv.setTextColor(getResources().getColor(R.color.contact_filter_color));
            tv.setCompoundDrawablePadding(5);
            tv.setBackgroundResource(R.drawable.contact_filter_border);
            tv.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(
                    R.drawable.cross_icon), null);
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            ((LinearLayout) mGender).addView(tv);

            TextView margin = new TextView(this);
            margin.setHeight(10);
            ((LinearLayout) mGender).addView(margin);

            tv.setOnTouchListener(new RightDrawableOnTouchListener(tv) {
                @Override
                public boolean onDrawableTouch(final MotionEvent event) {
                    searchFilter.setGender(-1);
                    ((LinearLayout) mGender).removeView(tv);
                    return true;
                }
            });

        } else if (selectedGender == 1) {
            final TextView tv2 = new TextView(this);
            tv2.setText(getString(R.string.lbl_female));
            tv2.setTextColor(getResources().getColor(R.color.contact_filter_color));
            tv2.setCompoundDrawablePadding(5);
            tv2.setBackgroundResource(R.drawable.contact_filter_border);
            tv2.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(
                    R.drawable.cross_icon), null);
            tv2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            ((LinearLayout) mGender).addView(tv2);

            TextView margin2 = new TextView(this);
            margin2.setHeight(10);
            ((LinearLayout) mGender).addView(margin2);

            tv2.setOnTouchListener(new RightDrawableOnTouchListener(tv2) {
                @Override
                public boolean onDrawableTouch(final MotionEvent event) {
                    searchFilter.setGender(-1);
                    ((LinearLayout) mGender).removeView(tv2);
                    return true;
                }
            });
        }
    }

    /**
     * Redraws the language container from the filter. The language must be non-null; an empty
     * string leaves the container empty. Touching the cross icon clears the language on the shared
     * filter and calls this method again, which then empties the container.
     */
    private void setLanguageView(final TeleMedicineFilter searchFilter) {

        ((LinearLayout) mLanguage).removeAllViews();

        String selectedLanguage = searchFilter.getLanguage();

        TextView tv = new TextView(this);

        if (selectedLanguage.equals("")) {
            return;
        }
        tv.setText(selectedLanguage);
        tv.setTextColor(getResources().getColor(R.color.contact_filter_color));
        tv.setCompoundDrawablePadding(5);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setBackgroundResource(R.drawable.contact_filter_border);
        tv.setCompoundDrawablesWithIntrinsicBounds(null, null,
                getResources().getDrawable(R.drawable.cross_icon), null);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        ((LinearLayout) mLanguage).addView(tv);

        // A blank TextView 10 pixels high gives the gap below the label.
        TextView margin = new TextView(this);
        margin.setHeight(10);
        ((LinearLayout) mLanguage).addView(margin);

        tv.setOnTouchListener(new RightDrawableOnTouchListener(tv) {
            @Override
            public boolean onDrawableTouch(final MotionEvent event) {
                searchFilter.setLanguage("");
                setLanguageView(searchFilter);
                return true;
            }
        });

    }


    /**
     * Works like setLanguageView for the speciality: the container is rebuilt, and the cross icon
     * clears the value on the shared filter and redraws.
     */
    private void setSpecialityView(final TeleMedicineFilter searchFilter) {

        ((LinearLayout) mSpeciality).removeAllViews();

        String selectedSpecility = searchFilter.getSpeciality();

        TextView tv = new TextView(this);

        if (selectedSpecility.equals("")) {
            return;
        }
        tv.setText(selectedSpecility);
        tv.setTextColor(getResources().getColor(R.color.contact_filter_color));
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setCompoundDrawablePadding(5);
        tv.setBackgroundResource(R.drawable.contact_filter_border);
        tv.setCompoundDrawablesWithIntrinsicBounds(null, null,
                getResources().getDrawable(R.drawable.cross_icon), null);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        ((LinearLayout) mSpeciality).addView(tv);

        TextView margin = new TextView(this);
        margin.setHeight(10);
        ((LinearLayout) mSpeciality).addView(margin);

        tv.setOnTouchListener(new RightDrawableOnTouchListener(tv) {
            @Override
            public boolean onDrawableTouch(final MotionEvent event) {
                searchFilter.setSpeciality("");
                setSpecialityView(searchFilter);
                return true;
            }
        });

    }

    /**
     * Sorts the given list in place by the natural order of Address, puts it in a fresh adapter
     * and selects mListRowFocus. Every shown entry, including the single "no user found"
     * placeholder, is then passed to refreshDBContacts.
     */
    private void ShowContactList(ArrayList<Address> contactList, boolean islastItem) {
        Collections.sort(contactList);

        mStaffListAdapter = new MCContactListAdapter(this, contactList,
                4, mVvSession);
        mAllContactList.setAdapter(mStaffListAdapter);
        mStaffListAdapter.notifyDataSetChanged();
        mAllContactList.setSelection(mListRowFocus);

        refreshDBContacts(contactList);
    }

    /**
     * Runs on the UI thread from onPostExecute. Each address is updated on its own, so a storage
     * failure is logged and the loop carries on with the next one.
     */
    private void refreshDBContacts(ArrayList<Address> contactList) {
        for (Address address : contactList) {
            try {
                MobileCare.getMCStorage().updateUserPresence(address);
            } catch (UnavailableStorageException e) {

                LogAdapter.trace("refreshDBContacts", e);
            }
        }
    }

    /**
     * Builds one removable header label and records it in mLabelMap. The key is the display value
     * with the type number appended, e.g. "Cardiology" with type 17 gives "Cardiology17"; the same
     * key is set as the view's tag so onLabelRemove can find it. Putting an existing key again
     * replaces its entry. At every call site here both strings are equal, so the key and the shown
     * text come from the same value.
     */
    private void addLabelView(int labelType, String valueToDisplay, String labelIdToSet,
                              int textColorId, int backgroundDrawableId, int removeIconId) {
        String mLabelValue = valueToDisplay + labelType;
        ContactLabelView mDynamicLabel = new ContactLabelView(this, R.layout.filter_label_view_layout);

        mDynamicLabel.setLabelText(labelIdToSet);
        mDynamicLabel.setLabelTextColor(getResources().getColor(textColorId));
        mDynamicLabel.setLabelBackgroundResource(backgroundDrawableId);
        mDynamicLabel.setRemoveIconResource(removeIconId);
        mDynamicLabel.setLabelValue(mLabelValue);

        mDynamicLabel.setTag(mLabelValue);
        mDynamicLabel.setOnContactRemoveListener(MCAllPhysician.this);

        mLabelMap.put(mDynamicLabel.getLabelValue(), new PhysicianFilterLabel(labelType,
                labelIdToSet, valueToDisplay, textColorId, backgroundDrawableId, removeIconId));

        appendLabelView(mDynamicLabel);
    }

    /**
     * Lays labels out in horizontal rows, starting a new row when the running width reaches the
     * available width. Example: the header is not laid out yet and the screen is 1080 px, so 1030
     * px are available; labels 400, 400 and 300 wide give 400, 800, then 1100 ≥ 1030, so the third
     * starts a new row and the running width becomes 300.
     */
    private void appendLabelView(ContactLabelView mDynamicLabelView) {

        LinearLayout filterDisplayRow;
        // An empty header gets its first row here; otherwise labels go to the last row.
        if (mFilterDisplay.getChildCount() == 0) {
            filterDisplayRow = new LinearLayout(this);
            LinearLayout.LayoutParams linerLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linerLayoutParams.setMargins(0, 5, 5, 0);
            filterDisplayRow.setLayoutParams(linerLayoutParams);
            filterDisplayRow.setOrientation(LinearLayout.HORIZONTAL);
            mFilterDisplay.addView(filterDisplayRow);
        } else {
            filterDisplayRow = (LinearLayout) mFilterDisplay.getChildAt(mFilterDisplay.getChildCount() - 1);
        }

        mDynamicLabelView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        currentWidth = currentWidth + mDynamicLabelView.getMeasuredWidth();
        // Before the header is first laid out its width is 0, so this comes out negative and the
        // display width is used instead.
        screenWidth = mFilterDisplay.getWidth() - 30;


        if (screenWidth <= 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            screenWidth = metrics.widthPixels - 50;
        }

        if (currentWidth >= screenWidth) {
            LinearLayout filterDisplayNewRow = new LinearLayout(this);
            LinearLayout.LayoutParams linerLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linerLayoutParams.setMargins(0, 5, 5, 0);
            filterDisplayNewRow.setLayoutParams(linerLayoutParams);
            filterDisplayNewRow.setOrientation(LinearLayout.HORIZONTAL);
            filterDisplayNewRow.addView(mDynamicLabelView);
            mFilterDisplay.addView(filterDisplayNewRow);
            currentWidth = mDynamicLabelView.getMeasuredWidth();
        } else {
            filterDisplayRow.addView(mDynamicLabelView);
        }
    }

    /**
     * Called by a label when its remove icon is used. It scans the rows for the label whose value
     * matches the removed view's tag; the inner break and the outer loop condition stop at the
     * first match. The cast assumes that rows only hold ContactLabelViews, which holds because
     * only appendLabelView adds to them. After a removal the labels are rearranged and the filter
     * is rebuilt and saved.
     */
    @Override
    public void onLabelRemove(View removedTextView) {
        boolean removed = false;

        for (int mLayoutRowIndex = 0; mLayoutRowIndex < mFilterDisplay.getChildCount()
                && !removed; mLayoutRowIndex++) {

            LinearLayout currentRow = (LinearLayout) mFilterDisplay.getChildAt(mLayoutRowIndex);

            for (int mLayoutColumnIndex = 0; mLayoutColumnIndex < currentRow.getChildCount(); mLayoutColumnIndex++) {

                ContactLabelView currentContactLabelView = (ContactLabelView) currentRow
                        .getChildAt(mLayoutColumnIndex);

                if (removedTextView.getTag().equals(currentContactLabelView.getLabelValue())) {

                    currentRow.removeView(currentContactLabelView);
                    mLabelMap.remove(currentContactLabelView.getLabelValue());
                    removed = true;
                    break;
                }
            }
        }

        if (removed) {
            resetLabelArrangement();
            resetFilterView();
        }

    }

    /**
     * Re-adds the remaining labels so rows wrap again without gaps. HashMap order is unspecified,
     * so the labels may come back in a new order. Each re-added label puts its own key again,
     * which replaces an entry rather than adding one, so the iteration over the map is not
     * disturbed.
     */
    private void resetLabelArrangement() {
        mFilterDisplay.removeAllViews();
        currentWidth = 0;
        for (Map.Entry<String, PhysicianFilterLabel> entry : mLabelMap.entrySet()) {

            PhysicianFilterLabel currentLabelItem = entry.getValue();
            addLabelView(currentLabelItem.getLabelType(), currentLabelItem.getLabelId(),
                    currentLabelItem.getLabelName(), currentLabelItem.getLabelColorId(),
                    currentLabelItem.getLabelBackgroundResId(), currentLabelItem.getLabelRemoveIconResId());
        }
    }

    private void resetFilterView() {

        // A fresh filter holds only what the remaining labels describe, so no search text is
        // carried into it.
        mPhysicianFilter = new TeleMedicineFilter();
        for (Map.Entry<String, PhysicianFilterLabel> labelItem : mLabelMap.entrySet()) {

            PhysicianFilterLabel currentLabelItem = labelItem.getValue();
            switch (currentLabelItem.getLabelType()) {
                case 17:
                    mPhysicianFilter.setSpeciality(currentLabelItem.getLabelId());
                    break;
                case 18:
                    mPhysicianFilter.setLanguage(currentLabelItem.getLabelId());

                    break;
                case 19:
                    mPhysicianFilter.setGender(0);

                    break;
                case 20:
                    mPhysicianFilter.setGender(1);

                    break;
            }
        }
        // Saving and refetching happen in SetPhysicianFilter.
        SetPhysicianFilter mSetPhysicianFilter = new SetPhysicianFilter();
        mSetPhysicianFilter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                mPhysicianFilter);
    }


    /**
     * Restarts this screen rather than refetching in place; the new instance reads whatever filter
     * storage then holds. The passed filter is not used here, and the search state of this
     * instance is lost.
     */
    @Override
    public void onPhysicianFilterSet(TeleMedicineFilter mTeleMedicineFilter) {
        finish();
        actionMCAllPhysician(this,
                this.getClass().getName(), mVvSession);

    }


    // Searches physicians matching the given filter and shows them in the list
    public class PopulateAllPhysicianAsyncTask extends AsyncTask<TeleMedicineFilter, Void, ArrayList<Address>> {
        /**
         * Each task has its own dialog; the field is null in onPreExecute, so a dialog is shown
         * exactly when showProgress is true.
         */
        MCCustomProgressDialog mPopulateContactDialog;
        private boolean showProgress;

        /**
         * Every catch below sets this to 0, so a failure always produces the server-connection
         * message in onPostExecute.
         */
        int errorCode = 0;
        String errorMessage = null;
        /**
         * Cleared on a session timeout, in which case onPostExecute does not dismiss this task's
         * dialog.
         */
        boolean isDialogVisible = true;
        private TeleMedicineFilter newSearchFilter;

        public PopulateAllPhysicianAsyncTask(boolean showProgress) {
            this.showProgress = showProgress;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mPopulateContactDialog == null
                    || !mPopulateContactDialog.isShowing()) {
                if (showProgress) {
                    mPopulateContactDialog = new MCCustomProgressDialog(MCAllPhysician.this,
                            false, R.string.populate_physician_address_progress);
                    mPopulateContactDialog.show();
                }

            }
        }

        @Override
        protected ArrayList<Address> doInBackground(TeleMedicineFilter... physicianFilter) {
            ArrayList<Address> addressList = new ArrayList<>();
            try {
                // Kept so onPostExecute draws labels from the filter that this task actually
                // searched with.
                newSearchFilter = physicianFilter[0];
                // If the call throws, addressList stays the empty list made above; a null result
                // is handled in onPostExecute.
                addressList = MCController
                        .getInstance().searchTMPhysician(newSearchFilter);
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
            } catch (TeleMedicineException e) {
                e.printStackTrace();
                errorCode = 0;
                errorMessage = "TeleMedicineException";
            }

            return addressList;
        }

        @Override
        protected void onPostExecute(ArrayList<Address> addressList) {
            super.onPostExecute(addressList);
            // A newer fetch has started, so this result and its errors are dropped; only this
            // task's own dialog is closed.
            if (this != mLatestFetch) {
                if (mPopulateContactDialog != null
                        && mPopulateContactDialog.isShowing()) {
                    mPopulateContactDialog.dismiss();
                }
                return;
            }
            if (errorMessage != null) {
                if (errorCode > 0) {
                    Toast.makeText(
                            MCAllPhysician.this,
                            getString(R.string.contact_fetch_error) + "\n"
                                    + getString(R.string.errorCode) + " " + errorCode
                                    + getString(R.string.reason) + errorMessage, Toast.LENGTH_LONG)
                            .show();
                } else {
                    Toast.makeText(MCAllPhysician.this,
                            getString(R.string.server_connection_error) + getString(R.string.reason)
                                    + errorMessage, Toast.LENGTH_LONG).show();
                }
            }
            // A null or empty result is replaced by one Address whose last name is the "no user
            // found" text, so the list shows a single message row.
            if (addressList != null && addressList.size() > 0) {

                ShowContactList(addressList, false);
                setPhysicianFilterView(newSearchFilter);
            } else {
                ArrayList<Address> emptyContactList = new ArrayList<Address>();
                Address emptyAddress = new Address();
                emptyAddress.setLastName(getString(R.string.no_user_found));
                emptyContactList.add(emptyAddress);
                ShowContactList(emptyContactList, false);
                setPhysicianFilterView(newSearchFilter);
            }
            if (isDialogVisible) {
                if (mPopulateContactDialog != null
                        && mPopulateContactDialog.isShowing()) {
                    mPopulateContactDialog.dismiss();
                }
            }
        }
    }

    /**
     * Saves a filter off the UI thread, then refetches with it or restarts the screen.
     */
    public class SetPhysicianFilter extends AsyncTask<TeleMedicineFilter, Void, TeleMedicineFilter> {
        @Override
        protected TeleMedicineFilter doInBackground(TeleMedicineFilter... mPhysicianFilterArray) {

            try {
                // A storage failure is only printed; the filter is still returned and acted on.
                MobileCare.getMCStorage().insertTeleMedicineFilter(mPhysicianFilterArray[0]);
            } catch (UnavailableStorageException e) {
                e.printStackTrace();
            }

            return mPhysicianFilterArray[0];
        }

        @Override
        protected void onPostExecute(TeleMedicineFilter mPhysicianFilterArray) {
            super.onPostExecute(mPhysicianFilterArray);
            if (mPhysicianFilterArray != null) {
                // If MCUtil.hasValue accepts the filter, or a search is active, the list is
                // refetched with a progress dialog; otherwise the screen is restarted.
                if (MCUtil.hasValue(mPhysicianFilterArray) || mIsSearched) {
                    fetchPhysicians(true, mPhysicianFilterArray);
                } else {
                    finish();
                    actionMCAllPhysician(MCAllPhysician.this,
                            this.getClass().getName(), mVvSession);
                }
            }
        }
    }
}
