/*
 * Tablet screen that hosts a PersonalReachFragment next to a fixed left menu panel and a sliding
 * home menu. onCreate binds the panel views, configures the sliding menu, fills the panel, then
 * commits the fragment. A LeftMenuRefreshListener is registered with MCController in onResume and
 * removed in onPause; its callbacks rebuild the panel on the UI thread. Menu picks from the panel
 * list and the sliding menu share onHomeMenuItemSelected, which starts other screens without
 * finishing this one. The fragment reports header taps back through OnHeaderButtonTapped, and the
 * back key is redirected to the home screen.
 */
package com.fenranex.aconyx.mc.view.tablet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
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
import com.fenranex.aconyx.mc.view.MCAnyDocContact;
import com.fenranex.aconyx.mc.view.MCCallDialScreen;
import com.fenranex.aconyx.mc.view.MCChatHomeScreen;
import com.fenranex.aconyx.mc.view.MCHomeScreen;
import com.fenranex.aconyx.mc.view.MCMyMeetingsScreen;
import com.fenranex.aconyx.mc.view.MCOnCall;
import com.fenranex.aconyx.mc.view.MCPagerListScreen;
import com.fenranex.aconyx.mc.view.MCPatientListScreen;
import com.fenranex.aconyx.mc.view.MCSettings;
import com.fenranex.aconyx.mc.view.MCStaffAssignment;
import com.fenranex.aconyx.mc.view.MCVideoVisit;
import com.fenranex.aconyx.mc.view.MCVideoVisitDr;
import com.fenranex.aconyx.mc.view.fragments.PersonalReachFragment;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.MCLeftMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.OnHomeMenuItemClickListener;
import com.fenranex.aconyx.mc.view.workflow.patientlist.PatientListWithWorkFlowActivity;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class MCTPersonalReachContainer extends BaseLeftMenuActivity implements View.OnClickListener, OnHomeMenuItemClickListener, PersonalReachFragment.OnHeaderButtonTapListener {
    /**
     * Created lazily in onResume and then reused, so repeated resumes register the same listener
     * object.
     */
    private LeftMenuRefreshListener mNotificationListener;
    private RelativeLayout mLeftMenu;
    private ImageView mLeftMenuOnCallIcon,mLeftMenuStatusIcon,mLeftMenuProfIcon;
    private ListView mLeftMenuListView;
    private MCLeftMenuAdapter mLeftMenuAdapter;
    /**
     * Kept as a field after the commit; the back handler, however, looks the fragment up again
     * through the FragmentManager.
     */
    private PersonalReachFragment personalReachFragment;
    /**
     * Filled by prepareLeftMenu; the sliding menu's close listener passes this cached value to
     * setStatus.
     */
    private UserProfile userProfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.personal_reach_container);
        mLeftMenu = (RelativeLayout) findViewById(R.id.mc_left_menu_layout);
        mLeftMenuOnCallIcon = (ImageView) findViewById(R.id.img_user_oncall_status);
        mLeftMenuStatusIcon = (ImageView)findViewById(R.id.img_user_status);
        mLeftMenuProfIcon = (ImageView)findViewById(R.id.ic_tablet_left_icon);
        mLeftMenuListView = (ListView) findViewById(R.id.ic_tablet_left_menu_list);
        prepareMenu();
        // Both prepare steps need the views bound just above. prepareLeftMenu also sets the static
        // selection index to the same value as prepareMenu.
        prepareLeftMenu();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        personalReachFragment = new PersonalReachFragment();
        // replace clears the frag_personal_reach container before adding the new fragment.
        fragmentTransaction.replace(R.id.frag_personal_reach, personalReachFragment);
        fragmentTransaction.commit();
    }
    /**
     * Passes the home menu resource to BaseLeftMenuActivity, which builds the sliding menu from
     * it.
     */
    public MCTPersonalReachContainer(){
        super(R.menu.menu_home);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null == mNotificationListener) {
            mNotificationListener = new LeftMenuRefreshListener();
        }
        // The controller holds this listener only while the activity is resumed.
        MCController.getInstance().setNotificationListener(mNotificationListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, so notifications stop reaching this screen while it is in the
        // background.
        MCController.getInstance().removeNotificationListener();
    }

    private void prepareMenu() {
        // MENU_SELECTED_ITEM is a static shared by all screens, so each screen writes its own
        // value when it sets up its menus.
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 11;
        // attach menu listener
        setOnHomeMenuItemClickListener(this);

        // get sliding menu instance and configure it
        SlidingMenu sm = getSlidingMenu();
        sm.setMode(SlidingMenu.LEFT);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        sm.setBehindWidthRes(R.dimen.slidingmenu_offset);

        // Opening the sliding menu shows the refreshed home menu and hides the left panel. Unlike
        // the header path, this path does not hide the keyboard.
        sm.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                displayHomeMenu();
                mLeftMenu.setVisibility(View.GONE);
            }
        });

        sm.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                mLeftMenu.setVisibility(View.VISIBLE);
                // Restores the panel and repaints the status icons from the cached profile,
                // without re-reading the app user.
                setStatus(userProfile);
            }
        });
    }

    private void prepareLeftMenu() {

        // Written again here because the listener calls this method on every refresh, and another
        // screen may have changed the shared static meanwhile.
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 11;
        userProfile=MobileCare.getAppUser();
        // With no app user, the status and avatar views are left as they were, but the list is
        // still rebuilt.
        if(userProfile!=null){
            setStatus(userProfile);
            setUserAvatar();
        }


        // Each refresh builds a new adapter from MCUtil.getLeftMenuListItem().
        mLeftMenuAdapter = new MCLeftMenuAdapter(this, MCUtil.getLeftMenuListItem());
        mLeftMenuListView.setAdapter(mLeftMenuAdapter);
        mLeftMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's MCMenuItem id goes straight to the dispatcher, with no toggle,
                // because the sliding menu is not open.
                onHomeMenuItemSelected(((MCHomeMenuAdapter.MCMenuItem)mLeftMenuAdapter.getItem(position)).id);
            }
        });

    }

    private void setUserAvatar() {
        String userAlias= MCUtil.formatName(userProfile.getTitle(),userProfile.getFirstName(),userProfile.getLastName());
        // An empty avatar file name falls back to a text drawable made from the formatted name.
        // Otherwise the shared downloader fetches by user id, with the bundled avatar as
        // placeholder.
        if(userProfile.getAvtarFileName().equalsIgnoreCase("")){
            Drawable myDrawable=MCUtil.getReversedTextDrawable(this,userAlias);
            mLeftMenuProfIcon.setImageDrawable(myDrawable);
        }else {
            UserAvtarDownloader avtarDownloader = UserAvtarDownloader.getInstance();
            Bitmap placeholderBitmap = BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar);
            avtarDownloader.setPlaceholder(placeholderBitmap);
            avtarDownloader.fetchUserAvtarFromCacheOrDB(userProfile.getUserId(), mLeftMenuProfIcon,userAlias, true);
        }
    }


    private void setStatus(UserProfile userProfile) {
        if(userProfile.isOnCall()) {
            mLeftMenuOnCallIcon.setVisibility(View.VISIBLE);
        }
        else {
            mLeftMenuOnCallIcon.setVisibility(View.GONE);
        }
        // The matches are exact and case-sensitive. Any status other than "Available" or "Busy"
        // gets the away icon, including "Away" itself.
        if(userProfile.getCurrentMCStatus().equals("Available")){

            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_available);
        }else if(userProfile.getCurrentMCStatus().equals("Busy")){
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_busy);
        }else if(userProfile.getCurrentMCStatus().equals("Away")){
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_away);
        }else {
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_away);
        }
        // Applied last, so telemedicine status overrides the icon chosen above.
        if(userProfile.isTeleMedicineStatus()){
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_telemed);
        }
    }


    /**
     * Vibrates first, even for unmatched ids. No branch finishes this activity, so each target
     * opens on top of it. Call logs and personal reach do nothing; personal reach is this screen.
     */
    public void onHomeMenuItemSelected(int menuItemId) {
        MCUtil.performClickVibrate();
        if (menuItemId == R.id.menu_item_home) {
            MCHomeScreen.actionMCHomeScreen(this, getClass().getName(), false);
        } else if (menuItemId == R.id.menu_item_contacts) {
            MCAllContact.actionMCAllContact(this,getClass().getName(),0);
        } else if (menuItemId == R.id.menu_item_ph_book_contacts) {
            // The trailing 6 is passed through to the contact screen unchanged.
            MCAnyDocContact.actionMCAnyDocContact(MCTPersonalReachContainer.this,getClass().getName(),6);
        } else if (menuItemId == R.id.menu_item_messages) {
            MCPagerListScreen.actionMCMessage(this,getClass().getName());
        } else if (menuItemId == R.id.menu_item_chat) {
            MCChatHomeScreen.actionMCChat(this, getClass().getName());
        } else if (menuItemId == R.id.menu_item_phone) {
            MCCallDialScreen.actionMCCallDialScreen(this,getClass().getName());
        } else if (menuItemId == R.id.menu_item_call_logs) {
            // no action for call logs
        } else if (menuItemId == R.id.menu_item_my_meetings) {
            MCMyMeetingsScreen.actionMyMeetings(this);

        } else if (menuItemId == R.id.menu_item_oncall) {
            MCOnCall.actionOnCall(this, getClass().getName());
        } else if (menuItemId == R.id.menu_item_patients) {
            MCPatientListScreen.actionPatientList(this,getClass().getName());
        } else if (menuItemId == R.id.menu_item_video_visit) {
            String role = MobileCare.getAppUser().getRole();
            // The comparison ignores case. A null role, or any role other than "TCC STAFF", opens
            // the doctor variant.
            if (role != null && role.equalsIgnoreCase("TCC STAFF")) {
                MCVideoVisit.actionVideoVisit(this, getClass().getName());
            } else {
                MCVideoVisitDr.actionMCVideoVisitDr(this, getClass().getName());
            }
        } else if (menuItemId == R.id.menu_item_alerts) {

            MCAlertListScreen.actionMCAlert(this, getClass().getName());

        }else if (menuItemId == R.id.menu_item_personal_reach) {
            // already on this screen
        }else if (menuItemId == R.id.menu_item_settings) {
            MCSettings.actionSettings(this,getClass().getName());
        }else if(menuItemId == R.id.menu_item_logout){
            MCUtil.logOut(this);
        } else if (menuItemId == R.id.menu_item_staff_assignment) {
            MCStaffAssignment.actionMCStaffAssignment(this);
        } else if (menuItemId == R.id.menu_item_workflow) {
            PatientListWithWorkFlowActivity.openActivity(this);
        }
    }

    private void updateHomeMenu() {
        // homeMenuListView is inherited and stays null until the base class builds the home menu.
        // The null check makes the refresh a no-op before that.
        if (null != homeMenuListView) {
            ((MCHomeMenuAdapter) homeMenuListView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * home menu
     */
    private void displayHomeMenu() {
        // Builds the menu, then refreshes its adapter so its rows are redrawn before showMenu
        // displays it.
        setUpHomeMenu();
        updateHomeMenu();
        showMenu();
    }


    @Override
    public void onHomeMenuItemClick(int menuItemId) {
        // dismiss menu
        toggle();
        onHomeMenuItemSelected(menuItemId);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back never finishes this activity directly. It
        // goes to the home screen only while the container holds a PersonalReachFragment;
        // otherwise back does nothing.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frag_personal_reach);
        if (fragment instanceof PersonalReachFragment) {
            // go back to the home screen
            MCUtil.showHomeScreen(this, getClass().getName());
        }
    }

    @Override
    public void OnHeaderButtonTapped(int viewId) {

        if (viewId == R.id.ic_tablet_header_left) {
            // Does the same as the sliding menu's open listener, plus hiding the keyboard, using
            // the left list view to identify the window.
            MCUtil.hideKeyboard(MCTPersonalReachContainer.this, mLeftMenuListView);
            displayHomeMenu();
            mLeftMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Controller callbacks may come off the main thread, so the rebuild is routed through
     * runOnUiThread.
     */
    public class LeftMenuRefreshListener extends MCViewListener {

        @Override
        public void updateMenu() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rebuilds the whole panel: profile, status, avatar and list adapter.
                    prepareLeftMenu();
                }
            });

        }
    }
}
