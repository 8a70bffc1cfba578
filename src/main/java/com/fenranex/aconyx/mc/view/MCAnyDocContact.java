/*
 * Hosts the phone-book contact list fragment in one of two modes, chosen by the select_mode extra.
 * In normal mode it is a top-level screen: the left sliding menu works, the shared menu selection
 * is set to item 14, Back goes to the home screen, and a picked contact opens the contact detail
 * screen. In select mode the menu cannot be swiped open, Back and the header's left button close
 * the screen, and a pick is sent as a local broadcast just before the screen finishes. All intent
 * extras are passed unchanged to the fragment as its arguments.
 */
package com.fenranex.aconyx.mc.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.fragments.AnyDocContactList;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuAppCompatActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.OnHomeMenuItemClickListener;
import com.fenranex.aconyx.mc.view.tablet.MCTAnyDocContact;
import com.fenranex.aconyx.mc.view.workflow.patientlist.PatientListWithWorkFlowActivity;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Phone-book ("AnyDoc") contacts screen for phones, hosting {@link AnyDocContactList}. Opened from
 * the left menu it lists the device's contacts and shows a picked one on the contact card. Opened
 * with {@link #actionSelectAnyDocContact} it hands the picked number back to the screen that asked
 * for it, through the FILTER_ANYDOC_CONTACT_RECEIVER local broadcast, and closes.
 */
public class MCAnyDocContact extends BaseLeftMenuAppCompatActivity implements OnHomeMenuItemClickListener,
        AnyDocContactList.OnAnyDocSelectListener, AnyDocContactList.OnHeaderButtonTapListener {

    /**
     * Set only while this screen is resumed and cleared on pause.
     */
    public static MCAnyDocContact instance = null;

    /**
     * Only actionSelectAnyDocContact sets this extra. Any other launch, including
     * actionMCAnyDocContact, opens the normal mode.
     */
    private static final String EXTRA_SELECT_MODE = "select_mode";

    /**
     * Posts the delayed navigation from the home menu; one handler lets a newer tap cancel an
     * older one.
     */
    private final Handler mDrawerHandler = new Handler();
    /**
     * Read from the contact_type extra, with 6 when the extra is absent. The fragment gets the
     * same value through its arguments bundle.
     */
    private int mContactType;
    /**
     * Fixed in onCreate and read by prepareMenu, onResume, onBackPressed, the header tap and the
     * selection callback to choose between the two modes.
     */
    private boolean mIsSelectMode;
    private AnyDocContactList anyDocListFragment;

    /**
     * Opens the phone-book contacts (the tablet twin on tablets) once the read-contacts
     * permission is granted.
     */
    public static void actionMCAnyDocContact(final Context context, String className, int contactType) {
        // On tablets MCTAnyDocContact opens instead. FLAG_ACTIVITY_NEW_TASK lets a context that is
        // not an Activity start the screen.
        final Intent mIntent = new Intent();
        if (MobileCare.sIsTablet)
            mIntent.setClass(context, MCTAnyDocContact.class);
        else
            mIntent.setClass(context, MCAnyDocContact.class);
        mIntent.putExtra("contact_type", contactType);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MCAllContact.checkPermissionBeforeOpenAnyDoc(context, mIntent);
    }

    /**
     * Opens the phone-book contacts to pick a number for the calling screen. The pick comes back
     * as a FILTER_ANYDOC_CONTACT_RECEIVER local broadcast carrying resultCode.
     *
     * @param isSelectable with true a tapped contact goes to the dial pad first, with false it is
     *                     handed back at once
     */
    public static void actionSelectAnyDocContact(final Activity context, int contactType,
                                                 boolean isSelectable, int resultCode) {
        // This always opens this phone class, even on tablets, unlike actionMCAnyDocContact, and
        // sets no FLAG_ACTIVITY_NEW_TASK.
        final Intent mIntent = new Intent(context, MCAnyDocContact.class);
        mIntent.putExtra("contact_type", contactType);
        mIntent.putExtra("IS_SELECTABLE", isSelectable);
        mIntent.putExtra("resultCode", resultCode);
        mIntent.putExtra(EXTRA_SELECT_MODE, true);
        MCAllContact.checkPermissionBeforeOpenAnyDoc(context, mIntent);
    }

    public MCAnyDocContact() {
        super(R.menu.menu_home);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_contact_screen);

        Bundle dataBundle = getIntent().getExtras();
        // A launch without extras still gets an empty bundle. The defaults below then apply, and
        // the fragment receives non-null arguments.
        if (dataBundle == null) {
            dataBundle = new Bundle();
        }
        mContactType = dataBundle.getInt("contact_type", 6);
        mIsSelectMode = dataBundle.getBoolean(EXTRA_SELECT_MODE, false);

        // prepareMenu reads mIsSelectMode, so it has to run after the extras are read.
        prepareMenu();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        anyDocListFragment = new AnyDocContactList();
        // The whole intent bundle becomes the fragment's arguments; in select mode that includes
        // IS_SELECTABLE and resultCode.
        anyDocListFragment.setArguments(dataBundle);
        fragmentTransaction.replace(R.id.frag_contact_list, anyDocListFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        instance = this;
        // MENU_SELECTED_ITEM is a shared static, so normal mode sets it again on every resume.
        // Select mode leaves it as the calling screen set it.
        if (!mIsSelectMode) {
            MCHomeMenuAdapter.MENU_SELECTED_ITEM = 14;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        instance = null;
    }

    @Override
    public void onBackPressed() {
        // Picking a number returns to the calling screen; the left-menu screen goes home.
        if (mIsSelectMode) {
            super.onBackPressed();
        } else {
            MCUtil.showHomeScreen(this, this.getClass().getName());
        }
    }

    private void prepareMenu() {
        SlidingMenu menu = getSlidingMenu();
        // In select mode swiping cannot open the menu, and no menu item listener or left mode is
        // set.
        if (mIsSelectMode) {
            menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        } else {
            MCHomeMenuAdapter.MENU_SELECTED_ITEM = 14;
            setOnHomeMenuItemClickListener(this);
            menu.setMode(SlidingMenu.LEFT);
            menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        }
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        // Each time the menu opens, the keyboard is hidden and setUpHomeMenu rebuilds the menu
        // before showMenu.
        menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                MCUtil.hideKeyboard(MCAnyDocContact.this, findViewById(R.id.frag_contact_list));
                displayHomeMenu();
            }
        });
    }

    private void displayHomeMenu() {
        setUpHomeMenu();
        showMenu();
    }

    @Override
    public void onHomeMenuItemClick(final int menuItemId) {
        // Drop any navigation still pending from an earlier tap, so only the latest menu choice
        // runs once the drawer has closed.
        mDrawerHandler.removeCallbacksAndMessages(null);
        // The runnable waits MCUtil.DRAWER_DELAY while toggle() below closes the menu. An id that
        // matches no branch does nothing.
        mDrawerHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (menuItemId == R.id.menu_item_home) {
                    MCHomeScreen.actionMCHomeScreen(MCAnyDocContact.this, getClass().getName(), false);
                } else if (menuItemId == R.id.menu_item_contacts) {
                    MCAllContact.actionMCAllContact(MCAnyDocContact.this, getClass().getName(), 0);
                } else if (menuItemId == R.id.menu_item_ph_book_contacts) {
                    // This opens the phone-book screen again with type 6, the same default
                    // onCreate uses.
                    MCAnyDocContact.actionMCAnyDocContact(MCAnyDocContact.this, getClass().getName(), 6);
                } else if (menuItemId == R.id.menu_item_messages) {
                    MCPagerListScreen.actionMCMessage(MCAnyDocContact.this, getClass().getName());
                } else if (menuItemId == R.id.menu_item_chat) {
                    MCChatHomeScreen.actionMCChat(MCAnyDocContact.this, getClass().getName());
                } else if (menuItemId == R.id.menu_item_phone) {
                    MCCallDialScreen.actionMCCallDialScreen(MCAnyDocContact.this, getClass().getName());
                } else if (menuItemId == R.id.menu_item_call_logs) {
                    MCCallLogScreen.actionMCCallLog(MCAnyDocContact.this, getClass().getName());
                } else if (menuItemId == R.id.menu_item_my_meetings) {
                    MCMyMeetingsScreen.actionMyMeetings(MCAnyDocContact.this);
                } else if (menuItemId == R.id.menu_item_oncall) {
                    MCOnCall.actionOnCall(MCAnyDocContact.this, getClass().getName());
                } else if (menuItemId == R.id.menu_item_patients) {
                    MCPatientListScreen.actionPatientList(MCAnyDocContact.this, getClass().getName());
                } else if (menuItemId == R.id.menu_item_video_visit) {
                    // A role equal to TCC STAFF, in any letter case, opens MCVideoVisit. Any other
                    // role, or a null one, opens MCVideoVisitDr.
                    String staffRole = MobileCare.getAppUser().getRole();
                    if (staffRole != null && staffRole.equalsIgnoreCase("TCC STAFF"))
                        MCVideoVisit.actionVideoVisit(MCAnyDocContact.this, getClass().getName());
                    else
                        MCVideoVisitDr.actionMCVideoVisitDr(MCAnyDocContact.this, getClass().getName());
                } else if (menuItemId == R.id.menu_item_alerts) {
                    MCAlertListScreen.actionMCAlert(MCAnyDocContact.this, getClass().getName());
                } else if (menuItemId == R.id.menu_item_personal_reach) {
                    MCPersonalReach.actionMCPersonalReach(MCAnyDocContact.this, getClass().getName());
                } else if (menuItemId == R.id.menu_item_settings) {
                    MCSettings.actionSettings(MCAnyDocContact.this, getClass().getName());
                } else if (menuItemId == R.id.menu_item_logout) {
                    MCUtil.logOut(MCAnyDocContact.this);
                } else if (menuItemId == R.id.menu_item_staff_assignment) {
                    MCStaffAssignment.actionMCStaffAssignment(MCAnyDocContact.this);
                } else if (menuItemId == R.id.menu_item_workflow) {
                    PatientListWithWorkFlowActivity.openActivity(MCAnyDocContact.this);
                }
            }
        }, MCUtil.DRAWER_DELAY);
        toggle();
    }

    @Override
    public void OnHeaderButtonTapped(int tag) {
        // Only the left header button is handled; taps with any other tag are ignored.
        if (tag == R.id.ic_tablet_header_left) {
            if (mIsSelectMode) {
                finish();
            } else {
                displayHomeMenu();
            }
        }
    }

    /**
     * A pick made for another screen goes back to it by local broadcast; otherwise the contact
     * opens on the contact card.
     */
    @Override
    public void onAnyDocSelectCallBack(Address fSelContact, String sipUri, String name,
                                       boolean isLocalContact, String extPhoneNo,
                                       String phnNumberType, int resltCd) {
        if (mIsSelectMode) {
            // Each extra is stored under the key a FILTER_ANYDOC_CONTACT_RECEIVER receiver reads.
            // The fragment's resltCd goes under resultCode.
            Intent intentBroadcast = new Intent("FILTER_ANYDOC_CONTACT_RECEIVER");
            intentBroadcast.putExtra("userDetails", fSelContact);
            intentBroadcast.putExtra("contactId", sipUri);
            intentBroadcast.putExtra("contactName", name);
            intentBroadcast.putExtra("isSimContact", isLocalContact);
            intentBroadcast.putExtra("phoneNumber", extPhoneNo);
            intentBroadcast.putExtra("phoneNumberType", phnNumberType);
            intentBroadcast.putExtra("resultCode", resltCd);
            // LocalBroadcastManager delivers only within this app's process. If no receiver is
            // registered for the action, the pick is lost when the screen finishes.
            LocalBroadcastManager.getInstance(this).sendBroadcast(intentBroadcast);
            // The check skips a second finish call when the screen is already closing.
            if (!isFinishing()) {
                finish();
            }
        } else {
            // Normal mode stays open beneath the contact detail screen, so Back from there returns
            // to this list.
            MCContactDetail.actionMCPhoneContactDetail(this, sipUri, name, isLocalContact,
                    extPhoneNo, phnNumberType);
        }
    }
}
