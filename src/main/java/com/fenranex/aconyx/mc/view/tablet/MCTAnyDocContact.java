/*
 * Tablet screen that shows a contact list fragment beside a contact details fragment, with a fixed
 * left menu panel and a sliding home menu. onCreate finds the left panel views, sets up both
 * menus, reads the launch extras and places both fragments in one transaction. When the list
 * fragment reports a selection, the details pane is replaced with a fresh fragment that carries
 * the chosen contact's fields. While the screen is resumed, a LeftMenuRefreshListener is
 * registered with the controller so that notification updates rebuild the left panel. Menu item
 * ids from both menus go through onHomeMenuItemSelected, which opens the matching screen.
 */
package com.fenranex.aconyx.mc.view.tablet;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MCViewListener;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mc.view.MCAlertListScreen;
import com.fenranex.aconyx.mc.view.MCAllContact;
import com.fenranex.aconyx.mc.view.MCAnyDocContact;
import com.fenranex.aconyx.mc.view.MCCallDialScreen;
import com.fenranex.aconyx.mc.view.MCChatHomeScreen;
import com.fenranex.aconyx.mc.view.MCHomeScreen;
import com.fenranex.aconyx.mc.view.MCMyMeetingsScreen;
import com.fenranex.aconyx.mc.view.MCOnCall;
import com.fenranex.aconyx.mc.view.MCPagerListScreen;
import com.fenranex.aconyx.mc.view.MCPatientListScreen;
import com.fenranex.aconyx.mc.view.MCPersonalReach;
import com.fenranex.aconyx.mc.view.MCSettings;
import com.fenranex.aconyx.mc.view.MCStaffAssignment;
import com.fenranex.aconyx.mc.view.MCVideoVisit;
import com.fenranex.aconyx.mc.view.MCVideoVisitDr;
import com.fenranex.aconyx.mc.view.fragments.AnyDocContactList;
import com.fenranex.aconyx.mc.view.fragments.ContactDetailsFragment;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuAppCompatActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.MCLeftMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.OnHomeMenuItemClickListener;
import com.fenranex.aconyx.mc.view.workflow.patientlist.PatientListWithWorkFlowActivity;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Acts as the listener for three sources: home menu item clicks, contact selection from the list
 * fragment, and header button taps from the list fragment.
 */
public class MCTAnyDocContact extends BaseLeftMenuAppCompatActivity implements
        OnHomeMenuItemClickListener,
        AnyDocContactList.OnAnyDocSelectListener, AnyDocContactList.OnHeaderButtonTapListener {

    /**
     * Compared against MCConstants.All_CONTACT and PHONE_BOOK_CONTACT in prepareMenu and
     * OnHeaderButtonTapped, and set in onCreate from the "contact_type" extra.
     */
    private int mContactType;
    private Bundle dataBundle;
    private UserProfile userProfile;
    private MCLeftMenuAdapter mLeftMenuAdapter;
    private ListView mLeftMenuListView;
    private RelativeLayout mLeftMenu;
    private ImageView mLeftMenuOnCallIcon;
    private ImageView mLeftMenuProfIcon;
    private ImageView mLeftMenuStatusIcon;
    private TextView mAllAlertIcon;
    /**
     * Created once in onResume and then reused on every later resume.
     */
    private LeftMenuRefreshListener mNotificationListener;
    private AnyDocContactList anyDocListFragment;
    /**
     * Replaced by a new instance each time a contact is selected.
     */
    private ContactDetailsFragment contactDetailsFragment;

    public MCTAnyDocContact() {
        // Hands the home menu resource to the base activity.
        super(R.menu.menu_home);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.all_contact_screen);

        mLeftMenu = (RelativeLayout) findViewById(R.id.mc_left_menu_layout);

        // Status icons
        mLeftMenuOnCallIcon = (ImageView) findViewById(R.id.img_user_oncall_status);
        mLeftMenuStatusIcon = (ImageView) findViewById(R.id.img_user_status);
        mLeftMenuProfIcon = (ImageView) findViewById(R.id.ic_tablet_left_icon);
        mLeftMenuListView = (ListView) findViewById(R.id.ic_tablet_left_menu_list);
        mAllAlertIcon = (TextView) findViewById(R.id.left_menu_all_count);

        // Both setup calls rely on the views found above: the sliding menu listeners toggle
        // mLeftMenu, and prepareLeftMenu fills the badge and the list view.
        prepareMenu();
        prepareLeftMenu();

        // The launching intent must carry extras; getInt returns 0 when "contact_type" is absent.
        dataBundle = getIntent().getExtras();
        mContactType = dataBundle.getInt("contact_type");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        anyDocListFragment = new AnyDocContactList();
        // The list fragment gets the same extras bundle, so it also sees "contact_type".
        anyDocListFragment.setArguments(dataBundle);
        fragmentTransaction.replace(R.id.frag_contact_list, anyDocListFragment);

        contactDetailsFragment = new ContactDetailsFragment();
        // The details fragment starts with no arguments, so nothing is selected until the list
        // reports a contact.
        fragmentTransaction.replace(R.id.frag_contact_details, contactDetailsFragment);

        // Both replace operations are committed together as one transaction.
        fragmentTransaction.commit();

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mNotificationListener == null) {
            mNotificationListener = new LeftMenuRefreshListener();
        }
        // Registered on resume and removed on pause, so menu refreshes reach this screen only
        // while it is in the foreground.
        MCController.getInstance().setNotificationListener(mNotificationListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MCController.getInstance().removeNotificationListener();
    }

    @Override
    public void onBackPressed() {
        // Back always returns to the home screen, passing this class name as the caller.
        MCUtil.showHomeScreen(this, this.getClass().getName());
    }

    private void prepareLeftMenu() {
        // Static selection index shared with the home menu adapter; prepareMenu sets the same
        // value.
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 14;
        userProfile = MobileCare.getAppUser();
        if (userProfile != null) {
            // Status icons and avatar are set only when an app user exists; without one, the left
            // panel keeps its layout defaults.
            setStatus(userProfile);

            //This will refresh the user avtar
            setUserAvatar();
        }

        // Alert Count
        int allNotifications = MCUtil.getAllNotifivationCount();
        // A positive count shows the badge with the number (for example 3 shows "3"); zero or less
        // hides it.
        if (allNotifications > 0) {
            mAllAlertIcon.setVisibility(View.VISIBLE);
            mAllAlertIcon.setText(allNotifications + "");
        } else
            mAllAlertIcon.setVisibility(View.GONE);

        // A new adapter is built on every call, so a refresh from the notification listener
        // replaces the whole list with fresh items.
        mLeftMenuAdapter = new MCLeftMenuAdapter(this, MCUtil.getLeftMenuListItem());
        mLeftMenuListView.setAdapter(mLeftMenuAdapter);
        mLeftMenuListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Turns the tapped row into its menu item id and uses the same dispatch as the
                // sliding menu.
                onHomeMenuItemSelected((((MCHomeMenuAdapter.MCMenuItem) mLeftMenuAdapter.getItem(position)).id));
            }
        });
    }

    private void setUserAvatar() {
        String name = MCUtil.formatName(userProfile.getTitle(), userProfile.getFirstName(),
                userProfile.getLastName());
        // An empty avatar file name gives a text drawable built from the formatted name; otherwise
        // the downloader shows the default avatar as a placeholder and loads the picture from
        // cache or database into the left icon.
        if (userProfile.getAvtarFileName().equalsIgnoreCase(""))
            mLeftMenuProfIcon.setImageDrawable(MCUtil.getReversedTextDrawable(this, name));

        else {
            //This will refresh the user avtar
            UserAvtarDownloader userAvtarDownloader = UserAvtarDownloader.getInstance();
            userAvtarDownloader.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar));
            userAvtarDownloader.fetchUserAvtarFromCacheOrDB(userProfile.getUserId(), mLeftMenuProfIcon, name, true);
        }
    }

    /**
     * The status string is matched case-sensitively: "Available", "Busy" and "Away" each have an
     * icon, and any other value falls back to the away icon.
     */
    private void setStatus(UserProfile profile) {
        if (userProfile.isOnCall())
            mLeftMenuOnCallIcon.setVisibility(View.VISIBLE);
        else
            mLeftMenuOnCallIcon.setVisibility(View.GONE);

        // Status Icon
        if (profile.getCurrentMCStatus().equals("Available"))
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_available);
        else if (profile.getCurrentMCStatus().equals("Busy"))
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_busy);
        else if (profile.getCurrentMCStatus().equals("Away"))
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_away);
        else // Default
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_away);

        // Telemedicine status overrides whichever status icon was chosen above; for example,
        // "Busy" plus telemedicine shows the telemed icon.
        if (profile.isTeleMedicineStatus())
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_telemed);
    }

    private void prepareMenu() {
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 14;
        setOnHomeMenuItemClickListener(this);
        SlidingMenu menu = getSlidingMenu();
        // Full-screen swipe opens the menu only for the all-contact and phone-book types; for
        // other types, touch opening is turned off and the menu opens only through
        // displayHomeMenu.
        if (mContactType == MCConstants.All_CONTACT || mContactType == MCConstants.PHONE_BOOK_CONTACT) {
            menu.setMode(SlidingMenu.LEFT);
            menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        } else {
            menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        }
        menu.setBehindWidthRes(R.dimen.slidingmenu_offset);

        // On open, hides the keyboard, builds the home menu and hides the tablet left panel;
        // onClosed below shows the panel again and refreshes the status icons.
        menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                MCUtil.hideKeyboard(MCTAnyDocContact.this, mLeftMenu);
                displayHomeMenu();
                mLeftMenu.setVisibility(View.GONE);
            }
        });

        menu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                mLeftMenu.setVisibility(View.VISIBLE);
                setStatus(userProfile);
            }
        });
    }

    @Override
    public void onHomeMenuItemClick(int id) {
        // Closes the sliding menu before navigating.
        toggle();
        onHomeMenuItemSelected(id);
    }

    /**
     * Every selection vibrates first. Each matched id opens another screen and, for most of them,
     * passes this class name as the caller; the call logs id and ids that match no branch do
     * nothing more.
     */
    public void onHomeMenuItemSelected(int id) {
        MCUtil.performClickVibrate();
        if (id == R.id.menu_item_home) {
            MCHomeScreen.actionMCHomeScreen(this, this.getClass().getName(), false);
        } else if (id == R.id.menu_item_contacts) {
            MCAllContact.actionMCAllContact(this, this.getClass().getName(), 0);
        } else if (id == R.id.menu_item_ph_book_contacts) {
            MCAnyDocContact.actionMCAnyDocContact(this, this.getClass().getName(), 6);
        } else if (id == R.id.menu_item_messages) {
            MCPagerListScreen.actionMCMessage(this, this.getClass().getName());
        } else if (id == R.id.menu_item_chat) {
            MCChatHomeScreen.actionMCChat(this, this.getClass().getName());
        } else if (id == R.id.menu_item_phone) {
            MCCallDialScreen.actionMCCallDialScreen(this, this.getClass().getName());
        } else if (id == R.id.menu_item_call_logs) {
            // Call logs open nothing here
        } else if (id == R.id.menu_item_my_meetings) {
            MCMyMeetingsScreen.actionMyMeetings(this);
        } else if (id == R.id.menu_item_oncall) {
            MCOnCall.actionOnCall(this, this.getClass().getName());
        } else if (id == R.id.menu_item_patients) {
            MCPatientListScreen.actionPatientList(this, this.getClass().getName());
        } else if (id == R.id.menu_item_video_visit) {
            // The app user must be non-null here. A role equal to "TCC STAFF", ignoring case,
            // opens MCVideoVisit; any other role, or a null role, opens MCVideoVisitDr.
            String roleOfUser = MobileCare.getAppUser().getRole();
            if (roleOfUser != null && roleOfUser.equalsIgnoreCase("TCC STAFF")) {
                MCVideoVisit.actionVideoVisit(this, this.getClass().getName());
            } else {
                MCVideoVisitDr.actionMCVideoVisitDr(this, this.getClass().getName());
            }
        } else if (id == R.id.menu_item_alerts) {
            MCAlertListScreen.actionMCAlert(this, this.getClass().getName());
        } else if (id == R.id.menu_item_personal_reach) {
            MCPersonalReach.actionMCPersonalReach(this, this.getClass().getName());
        } else if (id == R.id.menu_item_settings) {
            MCSettings.actionSettings(this, this.getClass().getName());
        } else if (id == R.id.menu_item_logout) {
            MCUtil.logOut(this);
        } else if (id == R.id.menu_item_staff_assignment) {
            MCStaffAssignment.actionMCStaffAssignment(this);
        } else if (id == R.id.menu_item_workflow) {
            PatientListWithWorkFlowActivity.openActivity(this);
        }
    }

    /**
     * The home menu content is set up before showMenu makes it visible.
     */
    private void displayHomeMenu() {
        setUpHomeMenu();
        showMenu();
    }


    @Override
    public void onAnyDocSelectCallBack(Address userDetails, String nativeContactId, String nativeContactName, boolean isSimContact, String nativeContactNo, String nativeContactNoType, int resultCode) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // A new details fragment and a new argument bundle are built for every selection, so
        // nothing from the earlier contact carries over.
        contactDetailsFragment = new ContactDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable("user_details", userDetails);
        args.putString("native_contact_id", nativeContactId);
        args.putString("native_contact_name", nativeContactName);
        args.putBoolean("native_is_sim_contact", isSimContact);
        args.putString("native_contact_no", nativeContactNo);
        args.putString("native_contact_no_type", nativeContactNoType);
        // A contact whose user id is "-1" gets a details fragment with null arguments. A null
        // userDetails still receives the bundle, so only the native contact fields are filled.
        if (userDetails != null && userDetails.getUserId().equalsIgnoreCase("-1")) {
            contactDetailsFragment.setArguments(null);
        } else {
            contactDetailsFragment.setArguments(args);
        }

        fragmentTransaction.replace(R.id.frag_contact_details, contactDetailsFragment);

        fragmentTransaction.commit();
    }

    /**
     * Refreshes the left panel when the controller reports a menu update.
     */
    public class LeftMenuRefreshListener extends MCViewListener {

        @Override
        public void updateMenu() {
            // prepareLeftMenu touches views, so it is posted to the UI thread; runOnUiThread runs
            // it at once if the caller is already on that thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    prepareLeftMenu();
                }
            });
        }
    }


    @Override
    public void OnHeaderButtonTapped(int tag) {
        // Only the left header button opens the home menu, and only for the phone-book contact
        // type; all other taps are ignored.
        if (tag == R.id.ic_tablet_header_left) {
            if (mContactType == MCConstants.PHONE_BOOK_CONTACT)
                displayHomeMenu();
        }

    }
}
