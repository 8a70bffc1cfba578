/*
 * Hosts a JoinFragment on a tablet screen that also shows a fixed left menu panel and a sliding
 * home menu, and both route selections to onHomeMenuItemSelected. onCreate binds the panel views,
 * configures the sliding menu, fills the panel and then places the fragment. While the activity is
 * resumed, a listener registered with the MCController singleton rebuilds the panel on the UI
 * thread whenever a menu update is pushed, and onPause unregisters it. Each panel rebuild
 * refreshes the userProfile field, and the sliding menu's close handler reads it again.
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
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mc.view.MCAlertListScreen;
import com.fenranex.aconyx.mc.view.MCAllContact;
import com.fenranex.aconyx.mc.view.MCCallDialScreen;
import com.fenranex.aconyx.mc.view.MCChatHomeScreen;
import com.fenranex.aconyx.mc.view.MCHomeScreen;
import com.fenranex.aconyx.mc.view.MCOnCall;
import com.fenranex.aconyx.mc.view.MCPagerListScreen;
import com.fenranex.aconyx.mc.view.MCPatientListScreen;
import com.fenranex.aconyx.mc.view.MCPersonalReach;
import com.fenranex.aconyx.mc.view.MCSettings;
import com.fenranex.aconyx.mc.view.MCStaffAssignment;
import com.fenranex.aconyx.mc.view.MCVideoVisit;
import com.fenranex.aconyx.mc.view.MCVideoVisitDr;
import com.fenranex.aconyx.mc.view.fragments.JoinFragment;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuAppCompatActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.MCLeftMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.OnHomeMenuItemClickListener;
import com.fenranex.aconyx.mc.view.workflow.patientlist.PatientListWithWorkFlowActivity;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class MCTJoinContainer extends BaseLeftMenuAppCompatActivity implements
        OnHomeMenuItemClickListener {

    private JoinFragment joinFragment;
    private MCLeftMenuAdapter mLeftMenuAdapter;
    /**
     * Created on the first resume and reused afterwards; it is registered with the controller only
     * between onResume and onPause.
     */
    private LeftMenuRefreshListener mNotificationListener;
    private RelativeLayout mLeftMenu;
    private ImageView mLeftMenuProfIcon;
    private ImageView mLeftMenuOnCallIcon;
    private ImageView mLeftMenuStatusIcon;
    private TextView mAllAlertIcon;
    private ListView mLeftMenuListView;
    /**
     * Cached from MobileCare.getAppUser on each panel rebuild; the sliding menu's close handler
     * reads this copy rather than fetching the user again.
     */
    private UserProfile userProfile;

    public MCTJoinContainer() {
        super(R.menu.menu_home);

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_event_container);
        /* 
		 * Initializing reference of views 
		 */
        mLeftMenu = (RelativeLayout) findViewById(R.id.mc_left_menu_layout);
        mLeftMenuOnCallIcon = (ImageView) findViewById(R.id.img_user_oncall_status);
        mLeftMenuStatusIcon = (ImageView) findViewById(R.id.img_user_status);
        mLeftMenuProfIcon = (ImageView) findViewById(R.id.ic_tablet_left_icon);
        mLeftMenuListView = (ListView) findViewById(R.id.ic_tablet_left_menu_list);
        mAllAlertIcon = (TextView) findViewById(R.id.left_menu_all_count);

        // The view lookups above must run first, because both menu setups write to those views.
        prepareMenu();

        prepareLeftMenu();

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fm.beginTransaction();

        joinFragment = new JoinFragment();
        // replace puts the JoinFragment into the frag_add_event container and removes any fragment
        // already attached there.
        fragmentTransaction.replace(R.id.frag_add_event, joinFragment);
        fragmentTransaction.commit();


    }


    @Override
    public void onResume() {
        super.onResume();
        if (mNotificationListener == null)
            mNotificationListener = new LeftMenuRefreshListener();

        // The same listener instance is handed over on every resume, so controller updates reach
        // this screen only while it is in front.
        MCController.getInstance().setNotificationListener(mNotificationListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaches the controller's listener so that panel refreshes stop while this screen is
        // paused.
        MCController.getInstance().removeNotificationListener();
    }

    public class LeftMenuRefreshListener extends MCViewListener {

        @Override
        public void updateMenu() {
            // Posts the rebuild to the main thread because prepareLeftMenu changes views, and
            // Android views may only be changed on that thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    prepareLeftMenu();
                }
            });
        }
    }

    private void prepareLeftMenu() {

        // Writes 13 to the shared static selection field on MCHomeMenuAdapter; prepareMenu writes
        // the same value.
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 13;

        userProfile = MobileCare.getAppUser();

        // With no app user, the status icons and avatar keep whatever they last showed, but the
        // alert badge and the list are still rebuilt.
        if (userProfile != null) {
            /**
             * Set User Status, On Call Status, Teleconsultation Status in Menu
             */
            setStatus(userProfile);

            setUserAvatar();
        }

		/*
         * Refresh All Alert Count In Menu
		 */
        int alertCount = MCUtil.getAllNotifivationCount();
        // A positive count shows the badge with the number as text, so 3 displays "3"; zero or a
        // negative count hides it with GONE, which also frees its layout space.
        if (alertCount > 0) {
            mAllAlertIcon.setVisibility(View.VISIBLE);
            mAllAlertIcon.setText("" + alertCount);
        } else {
            mAllAlertIcon.setVisibility(View.GONE);
        }

		/*
				 * Prepare The Left Menu Items
		 */
        mLeftMenuAdapter = new MCLeftMenuAdapter(this, MCUtil.getLeftMenuListItem());
        // A new adapter is built on every call, so the list always reflects the items
        // MCUtil.getLeftMenuListItem returns at that moment.
        mLeftMenuListView.setAdapter(mLeftMenuAdapter);
        mLeftMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Panel taps map the position to the item's id and navigate directly, with no
                // toggle, because the panel is not the sliding menu.
                MCHomeMenuAdapter.MCMenuItem item = (MCHomeMenuAdapter.MCMenuItem) mLeftMenuAdapter.getItem(position);
                onHomeMenuItemSelected(item.id);

            }
        });

    }

    private void setUserAvatar() {
        String displayName = MCUtil.formatName(userProfile.getTitle(), userProfile.getFirstName(), userProfile.getLastName());
        // An empty avatar file name means there is no picture, so the icon gets a drawable
        // generated from the formatted display name.
        if (userProfile.getAvtarFileName().equalsIgnoreCase(""))

            mLeftMenuProfIcon.setImageDrawable(MCUtil.getReversedTextDrawable(this, displayName));
        else {
            // Otherwise the downloader gets the bundled avatar as a placeholder and loads the
            // user's picture into the icon by user id.
            UserAvtarDownloader userAvtar = UserAvtarDownloader.getInstance();
            userAvtar.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(),
                    R.drawable.avatar));
            userAvtar.fetchUserAvtarFromCacheOrDB(userProfile.getUserId(), mLeftMenuProfIcon, displayName, true);
        }
    }

    /**
     * Presence is chosen first: exactly "Available", "Busy" and "Away" are matched
     * case-sensitively, and any other value also shows the away icon. Teleconsultation is checked
     * last, so its icon overrides the presence icon; for example, a Busy user with telemedicine on
     * shows the telemed icon.
     */
    private void setStatus(UserProfile userProfile) {

        // On Call Status
        if (userProfile.isOnCall())
            mLeftMenuOnCallIcon.setVisibility(View.VISIBLE);
        else
            mLeftMenuOnCallIcon.setVisibility(View.GONE);

        if (userProfile.getCurrentMCStatus().equals("Available")) {
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_available);
        } else if (userProfile.getCurrentMCStatus().equals("Busy")) {
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_busy);
        } else if (userProfile.getCurrentMCStatus().equals("Away")) {
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_away);
        } else {
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_away);
        }

        // Show Teleconsultation status icon
        if (userProfile.isTeleMedicineStatus())
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_telemed);

    }


    /**
     * Sets up the left sliding menu so that it and the fixed panel are never shown together.
     */
    private void prepareMenu() {
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 13;

        setOnHomeMenuItemClickListener(this);
        final SlidingMenu sm = getSlidingMenu();
        sm.setMode(SlidingMenu.LEFT);
        sm.setTouchModeAbove(1);
        sm.setBehindWidthRes(R.dimen.slidingmenu_offset);
        // On opening, the keyboard is hidden, the home menu is built and shown, and the fixed
        // panel is hidden.
        sm.setOnOpenListener(new SlidingMenu.OnOpenListener() {

            @Override
            public void onOpen() {
                MCUtil.hideKeyboard(MCTJoinContainer.this, mLeftMenu);
                displayHomeMenu();
                mLeftMenu.setVisibility(View.GONE);
            }
        });

        sm.setOnClosedListener(new SlidingMenu.OnClosedListener() {

            @Override
            public void onClosed() {
                // On closing, the panel returns and its status icons are refreshed from the cached
                // profile, not from a fresh fetch.
                mLeftMenu.setVisibility(View.VISIBLE);
                setStatus(userProfile);
            }
        });

    }

    @Override
    public void onHomeMenuItemClick(int menuItemId) {
        // Clicks from the sliding menu toggle it closed before navigating; panel clicks skip this
        // step.
        toggle();
        onHomeMenuItemSelected(menuItemId);
    }

    /**
     * Every id first triggers a click vibration. Most branches finish this screen and then launch
     * the target, and the call logs and my meetings ids do nothing further. Logout and staff
     * assignment do not finish here, and workflow launches its activity before finishing.
     */
    public void onHomeMenuItemSelected(int menuItemId) {
        MCUtil.performClickVibrate();
        if (menuItemId == R.id.menu_item_home) {
            finish();
            MCHomeScreen.actionMCHomeScreen(this, getClass().getName(), false);
        } else if (menuItemId == R.id.menu_item_contacts) {
            finish();
            MCAllContact.actionMCAllContact(this, getClass().getName(), 0);
        } else if (menuItemId == R.id.menu_item_messages) {
            finish();
            MCPagerListScreen.actionMCMessage(this, getClass().getName());
        } else if (menuItemId == R.id.menu_item_chat) {
            finish();
            MCChatHomeScreen.actionMCChat(this, getClass().getName());
        } else if (menuItemId == R.id.menu_item_phone) {
            finish();
            MCCallDialScreen.actionMCCallDialScreen(this, getClass().getName());
        } else if (menuItemId == R.id.menu_item_call_logs
                || menuItemId == R.id.menu_item_my_meetings) {
        } else if (menuItemId == R.id.menu_item_oncall) {
            finish();
            MCOnCall.actionOnCall(this, getClass().getName());
        } else if (menuItemId == R.id.menu_item_patients) {
            finish();
            MCPatientListScreen.actionPatientList(this, getClass().getName());
        } else if (menuItemId == R.id.menu_item_video_visit) {
            finish();
            // A role equal to "TCC STAFF", ignoring case, opens MCVideoVisit; any other role,
            // including null, opens MCVideoVisitDr.
            String role = MobileCare.getAppUser().getRole();
            if (role != null && role.equalsIgnoreCase("TCC STAFF")) {
                MCVideoVisit.actionVideoVisit(this, getClass().getName());
            } else
                MCVideoVisitDr.actionMCVideoVisitDr(this, getClass().getName());
        } else if (menuItemId == R.id.menu_item_alerts) {
            finish();
            MCAlertListScreen.actionMCAlert(this, getClass().getName());
        } else if (menuItemId == R.id.menu_item_personal_reach) {
            finish();
            MCPersonalReach.actionMCPersonalReach(this, getClass().getName());
        } else if (menuItemId == R.id.menu_item_settings) {
            finish();
            MCSettings.actionSettings(this, getClass().getName());
        } else if (menuItemId == R.id.menu_item_logout) {
            MCUtil.logOut(this);
        } else if (menuItemId == R.id.menu_item_staff_assignment) {
            MCStaffAssignment.actionMCStaffAssignment(this);
        } else if (menuItemId == R.id.menu_item_workflow) {
            PatientListWithWorkFlowActivity.openActivity(this);
            finish();
        }
    }

    private void displayHomeMenu() {

        // The home menu is set up before it is shown, so it opens with its items already in place.
        setUpHomeMenu();
        showMenu();
    }


}
