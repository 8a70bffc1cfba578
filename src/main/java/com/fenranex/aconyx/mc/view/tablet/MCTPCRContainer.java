/*
 * Tablet screen that hosts a PCRFragment in the frag_add_event container, next to a fixed left
 * menu panel and a sliding home menu. onCreate binds the panel views, configures the sliding menu,
 * fills the left panel, then commits the fragment. While the activity is resumed, a
 * LeftMenuRefreshListener is registered with the MCController singleton, and its callbacks rebuild
 * the panel on the UI thread. Picks from both the left list and the sliding menu go to
 * onHomeMenuItemSelected, which in most branches finishes this activity and starts another screen.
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
import com.fenranex.aconyx.mc.view.fragments.PCRFragment;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuAppCompatActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.MCLeftMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.OnHomeMenuItemClickListener;
import com.fenranex.aconyx.mc.view.workflow.patientlist.PatientListWithWorkFlowActivity;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class MCTPCRContainer extends BaseLeftMenuAppCompatActivity implements OnHomeMenuItemClickListener {
    /**
     * Created on the first onResume and reused on later resumes, so the controller is always
     * handed the same instance.
     */
    private LeftMenuRefreshListener mNotificationListener;
    private RelativeLayout mLeftMenu;
    private ImageView mLeftMenuOnCallIcon,mLeftMenuStatusIcon,mLeftMenuProfIcon;
    private TextView mAllAlertIcon;
    private ListView mLeftMenuListView;
    private MCLeftMenuAdapter mLeftMenuAdapter;
    /**
     * Set by prepareLeftMenu from MobileCare.getAppUser() and read again by the sliding menu's
     * close listener, which does not re-read the app user.
     */
    private UserProfile userProfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // the content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_event_container);
        mLeftMenu = (RelativeLayout) findViewById(R.id.mc_left_menu_layout);
        mLeftMenuOnCallIcon = (ImageView) findViewById(R.id.img_user_oncall_status);
        mLeftMenuStatusIcon = (ImageView)findViewById(R.id.img_user_status);
        mLeftMenuProfIcon = (ImageView)findViewById(R.id.ic_tablet_left_icon);
        mLeftMenuListView = (ListView) findViewById(R.id.ic_tablet_left_menu_list);
        mAllAlertIcon = (TextView) findViewById(R.id.left_menu_all_count);
        // The views must already be bound here, because prepareLeftMenu writes into them
        // immediately; both prepare methods set the same static selection index.
        prepareMenu();
        prepareLeftMenu();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        PCRFragment addEventFragment = new PCRFragment();
        // replace removes whatever fragment is already in the container before adding a fresh
        // PCRFragment.
        fragmentTransaction.replace(R.id.frag_add_event, addEventFragment);
        fragmentTransaction.commit();
    }

    /**
     * Passes the home menu resource to the base class, which builds the sliding home menu from it.
     */
    public MCTPCRContainer(){
        super(R.menu.menu_home);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null == mNotificationListener) {
            mNotificationListener = new LeftMenuRefreshListener();
        }
        // The controller keeps this listener only between onResume and onPause.
        MCController.getInstance().setNotificationListener(mNotificationListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the onResume registration, so controller notifications stop reaching this screen
        // while it is paused.
        MCController.getInstance().removeNotificationListener();
    }

    private void prepareLeftMenu() {
        // MENU_SELECTED_ITEM is a static shared by every screen, so it is written again on each
        // rebuild rather than only once in prepareMenu.
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 13;
        userProfile=MobileCare.getAppUser();
        // With no app user, the status and avatar views keep whatever they showed before, but the
        // badge and list are still rebuilt.
        if(userProfile!=null){
            setStatus(userProfile);
            setUserAvatar();
        }


        int total = MCUtil.getAllNotifivationCount();
        // The badge appears only for a positive count. For example, a total of 4 shows "4", while
        // 0 hides the view entirely with GONE.
        if (total > 0) {
            mAllAlertIcon.setVisibility(View.VISIBLE);
            // Concatenating with "" makes a String; setText(int) would treat the number as a
            // string resource id instead.
            mAllAlertIcon.setText("" + total);
        } else {
            mAllAlertIcon.setVisibility(View.GONE);
        }
        // A new adapter is built on every refresh from MCUtil.getLeftMenuListItem(), so the list
        // always reflects the current menu items.
        mLeftMenuAdapter = new MCLeftMenuAdapter(this, MCUtil.getLeftMenuListItem());
        mLeftMenuListView.setAdapter(mLeftMenuAdapter);
        mLeftMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's MCMenuItem id goes to the same dispatcher as the sliding menu, but
                // with no toggle, because the sliding menu is not open here.
                onHomeMenuItemSelected(((MCHomeMenuAdapter.MCMenuItem) mLeftMenuAdapter.getItem(position)).id);
            }
        });
    }

    private void setUserAvatar() {
        String userAlias= MCUtil.formatName(userProfile.getTitle(),userProfile.getFirstName(),userProfile.getLastName());
        // An empty avatar file name selects a text drawable built from the formatted name.
        // Otherwise the downloader looks up the stored avatar by user id.
        if(userProfile.getAvtarFileName().equalsIgnoreCase("")){
            Drawable myDrawable=MCUtil.getReversedTextDrawable(this,userAlias);
            mLeftMenuProfIcon.setImageDrawable(myDrawable);
        }else {
            UserAvtarDownloader avtarDownloader = UserAvtarDownloader.getInstance();
            // The placeholder bitmap is decoded again on every call and handed to the shared
            // downloader before the fetch.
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
        // The comparisons are exact and case-sensitive. "Available" and "Busy" get their own
        // icons, while "Away" and any other value share the away icon.
        if(userProfile.getCurrentMCStatus().equals("Available")){

            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_available);
        }else if(userProfile.getCurrentMCStatus().equals("Busy")){
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_busy);
        }else if(userProfile.getCurrentMCStatus().equals("Away")){
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_away);
        }else {
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_away);
        }
        // This check runs last, so the telemedicine icon replaces whichever status icon was chosen
        // above.
        if(userProfile.isTeleMedicineStatus()){
            mLeftMenuStatusIcon.setImageResource(R.drawable.ic_status_telemed);
        }
    }


    private void prepareMenu() {
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 13;
        // attach menu listener
        setOnHomeMenuItemClickListener(this);

        // get sliding menu instance and configure it
        SlidingMenu sm = getSlidingMenu();
        sm.setMode(SlidingMenu.LEFT);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        sm.setBehindWidthRes(R.dimen.slidingmenu_offset);

        // Opening the sliding menu hides the keyboard, builds and shows the home menu, then hides
        // the left panel so the two menus never show together.
        sm.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                MCUtil.hideKeyboard(MCTPCRContainer.this,mLeftMenu);
                displayHomeMenu();
                mLeftMenu.setVisibility(View.GONE);
            }
        });

        sm.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                mLeftMenu.setVisibility(View.VISIBLE);
                // The cached profile is used here, so a status change only appears after
                // prepareLeftMenu has re-read the app user.
                setStatus(userProfile);
            }
        });
    }

    @Override
    public void onHomeMenuItemClick(int menuItemId) {
        // dismiss menu
        toggle();
        onHomeMenuItemSelected(menuItemId);
    }

    /**
     * Vibrates on every call, including ids that match no branch. Call logs and my meetings do
     * nothing. Logout and staff assignment start their action without finishing this activity. The
     * other branches finish this activity and start their target, passing this class name as the
     * caller.
     */
    public void onHomeMenuItemSelected(int menuItemId) {
        MCUtil.performClickVibrate();
        if (menuItemId == R.id.menu_item_home) {
            // finish only marks the activity to close, so the launch below still runs with this
            // activity as its context.
            finish();
            MCHomeScreen.actionMCHomeScreen(this, getClass().getName(), false);
        }
        else if (menuItemId == R.id.menu_item_contacts) {
            finish();
            MCAllContact.actionMCAllContact(this,getClass().getName(),0);
        }
        else if (menuItemId == R.id.menu_item_messages) {
            finish();
            MCPagerListScreen.actionMCMessage(this,getClass().getName());
        }
        else if (menuItemId == R.id.menu_item_chat) {
            finish();
            MCChatHomeScreen.actionMCChat(this, getClass().getName());
        }
        else if (menuItemId == R.id.menu_item_phone) {
            finish();
            MCCallDialScreen.actionMCCallDialScreen(this,getClass().getName());
        } else if ((menuItemId == R.id.menu_item_call_logs)||(menuItemId == R.id.menu_item_my_meetings)) {
            // no action for these items
        } else if (menuItemId == R.id.menu_item_oncall) {
            finish();
            MCOnCall.actionOnCall(this, getClass().getName());
        }  else if (menuItemId == R.id.menu_item_patients) {
            finish();
            MCPatientListScreen.actionPatientList(this,getClass().getName());
        } else if (menuItemId == R.id.menu_item_video_visit) {
            finish();
            String role = MobileCare.getAppUser().getRole();
            // The role check ignores case. A null role or any role other than "TCC STAFF" opens
            // the doctor video visit screen.
            if (role != null && role.equalsIgnoreCase("TCC STAFF")) {
                MCVideoVisit.actionVideoVisit(this, getClass().getName());
            } else {
                MCVideoVisitDr.actionMCVideoVisitDr(this, getClass().getName());
            }
        } else if (menuItemId == R.id.menu_item_alerts) {
            finish();

            MCAlertListScreen.actionMCAlert(this, getClass().getName());

        }else if (menuItemId == R.id.menu_item_personal_reach) {
            finish();

            MCPersonalReach.actionMCPersonalReach(this, getClass().getName());

        }else if (menuItemId == R.id.menu_item_settings) {
            finish();
            MCSettings.actionSettings(this,getClass().getName());
        }else if(menuItemId == R.id.menu_item_logout){
            MCUtil.logOut(this);
        } else if (menuItemId == R.id.menu_item_staff_assignment) {
            MCStaffAssignment.actionMCStaffAssignment(this);
        } else if (menuItemId == R.id.menu_item_workflow) {

            // Here the launch comes before finish; both orders work, because finish does not stop
            // the current method.
            PatientListWithWorkFlowActivity.openActivity(this);
            finish();
        }
    }

    /**
     * home menu
     */
    private void displayHomeMenu() {
        // Rebuilds the home menu's contents before showing it.
        setUpHomeMenu();
        showMenu();
    }

    /**
     * Controller callbacks may arrive on another thread; runOnUiThread runs the rebuild at once on
     * the UI thread, or posts it there from any other thread.
     */
    public class LeftMenuRefreshListener extends MCViewListener {

        @Override
        public void updateMenu() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A full rebuild: profile, status, avatar, badge count and list adapter.
                    prepareLeftMenu();
                }
            });

        }
    }
}
