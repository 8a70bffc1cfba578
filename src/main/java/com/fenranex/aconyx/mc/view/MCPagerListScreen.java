/*
 * Shows the message list on phones inside an activity with a left sliding menu, and routes taps
 * from the list, the header and the menu to other screens. A static launcher starts either this
 * class or a tablet container. onCreate first checks lock and auto-login state and may hand off to
 * authentication or the lock screen. It then inflates the layout, prepares the sliding menu and
 * places a MessageListFragment. The fragment reports back through the listener interfaces: message
 * and tag selections open conversation screens, list refreshes redraw the menu, and the left
 * header button opens the menu.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.ParcelableMap;
import com.fenranex.aconyx.mc.view.fragments.MessageListFragment;
import com.fenranex.aconyx.mc.view.helper.MessageListeners;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuAppCompatActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.OnHomeMenuItemClickListener;
import com.fenranex.aconyx.mc.view.tablet.MCTMessageContainer;
import com.fenranex.aconyx.mc.view.workflow.patientlist.PatientListWithWorkFlowActivity;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.pinsecurity.PINSecurityAdapter;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;

/**
 * activity to display list of messages
 *
 */
public class MCPagerListScreen extends BaseLeftMenuAppCompatActivity implements View.OnClickListener,
        OnHomeMenuItemClickListener, MessageListeners.OnMessageSelectedListener,
        MessageListeners.OnMessageListRefreshListener, MessageListeners.OnHeaderButtonTapListener {

    /**
     * Null until onCreate places the fragment; onBackPressed checks for null before reading its
     * view type.
     */
    private MessageListFragment msgListFragment;
    /**
     * Main-thread handler that delays menu navigation; each menu tap clears its queue, so at most
     * one navigation is pending.
     */
    private final Handler mDrawerHandler = new Handler();

    /**
     * Starts Message Activity
     *
     * @param context    - context
     * @param callerName - caller activity name
     */
    public static void actionMCMessage(Context context, String callerName) {
        // On tablets the tablet container is launched instead of this screen.
        Intent intent = new Intent();
        if (MobileCare.sIsTablet)
            intent.setClass(context, MCTMessageContainer.class);
        else
            intent.setClass(context, MCPagerListScreen.class);

        // NEW_TASK lets the launch work from a non-activity context such as the application.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }

    @Override
    public void onBackPressed() {
        // view type 1002: leave the current sub view and reload the message list
        if ((msgListFragment != null) && (msgListFragment.viewType == 1002))
            msgListFragment.fetchMessages();
        else {
            // Any other back press goes to the home screen instead of simply closing this
            // activity.
            MCUtil.showHomeScreen(this,this.getClass().getName());
        }
    }
    public MCPagerListScreen() {
        // Passes the menu resource to the base activity, which owns the sliding home menu.
        super(R.menu.menu_home);
    }

    /**
     * sets up the message list on loading of this activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The gate applies only in MC app mode, and only when the app is locked or the auto-login
        // status is set.
        if((MobileCare.getAppMode() == MobileCare.APP_MODE_MC) && (MCController.getInstance().isAppLocked() || MCController.getInstance().getAutoLoginStatus())){
            // If the auto-login status is set but auto-login is disabled, this screen closes,
            // authentication opens and all setup below is skipped.
            if(MCController.getInstance().isAutoLoginEnable() == false && MCController.getInstance().getAutoLoginStatus()){
                finish();
                MCAuthenticate.actionMCAuthenticate(this, this.getClass().getName());
                return;
            }else if(MCController.getInstance().isApplockEnabled()){
                // With app lock enabled, the lock flag is persisted and a notice is shown. If the
                // auto-login status is set, this screen also closes; otherwise it stays under the
                // lock screen. This branch has no return, so the setup below still runs.
                PINSecurityAdapter.getInstance(MobileCare.app).setAppLockStatus(true);
                Toast.makeText(MobileCare.app, R.string.msg_app_locked, Toast.LENGTH_LONG).show();
                if(MCController.getInstance().getAutoLoginStatus()) {
                    finish();
                    MCLockApp.actionMCLockApp(this, true);
                }else {
                    MCLockApp.actionMCLockApp(this, false);
                }
            }
        }
        setContentView(R.layout.message_screen);
        prepareMenu();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (msgListFragment == null)
            msgListFragment = new MessageListFragment();
        // replace rather than add keeps a single list fragment in frag_message_list.
        fragmentTransaction.replace(R.id.frag_message_list, msgListFragment);
        fragmentTransaction.commit();

    }

    /**
     * clean up demo file directory if exist on loading message screen
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so test data in the external files directory is removed each time
        // the list comes back into view.
        MCUtil.clearFileDirectory(new File(MobileCare.app.getExternalFilesDir(null).getAbsolutePath(), MCConstants.TEST_DATA_PATH));
    }




    private void prepareMenu() {
        // Static selection shared with the adapter, so the menu highlights this entry whenever it
        // is drawn.
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 3;
        setOnHomeMenuItemClickListener(this);
        SlidingMenu menu = getSlidingMenu();
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        // Full-screen touch mode lets a swipe anywhere open the menu; the behind offset sets how
        // much of this screen stays visible.
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {

            @Override
            public void onOpen() {

                // Hides the soft keyboard, then rebuilds and shows the home menu each time it
                // opens, so its entries are current.
                MCUtil.hideKeyboard(MCPagerListScreen.this, new View(MCPagerListScreen.this));
                displayHomeMenu();
            }
        });
    }

    @Override
    public void onHomeMenuItemClick(final int menuItemId) {
        // Dropping pending callbacks means quick repeated taps launch only the last choice; for
        // example, tapping Chat and then Messages within DRAWER_DELAY opens only the message
        // screen.
        mDrawerHandler.removeCallbacksAndMessages(null);
        mDrawerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Ids matched by none of the branches below do nothing. Choosing Messages starts
                // another instance of this screen through actionMCMessage.
                if (menuItemId == R.id.menu_item_home)
                    MCHomeScreen.actionMCHomeScreen(MCPagerListScreen.this, getClass().getName(), false);
                else if (menuItemId == R.id.menu_item_contacts)
                    MCAllContact.actionMCAllContact(MCPagerListScreen.this, getClass().getName(), 0);
                else if (menuItemId == R.id.menu_item_ph_book_contacts)
                    MCAnyDocContact.actionMCAnyDocContact(MCPagerListScreen.this, getClass().getName(), 6);
                else if (menuItemId == R.id.menu_item_messages)
                    MCPagerListScreen.actionMCMessage(MCPagerListScreen.this, getClass().getName());
                else if (menuItemId == R.id.menu_item_chat)
                    MCChatHomeScreen.actionMCChat(MCPagerListScreen.this, getClass().getName());
                else if (menuItemId == R.id.menu_item_phone)
                    MCCallDialScreen.actionMCCallDialScreen(MCPagerListScreen.this, getClass().getName());
                else if (menuItemId == R.id.menu_item_call_logs)
                    MCCallLogScreen.actionMCCallLog(MCPagerListScreen.this, getClass().getName());
                else if (menuItemId == R.id.menu_item_my_meetings)
                    MCMyMeetingsScreen.actionMyMeetings(MCPagerListScreen.this);
                else if (menuItemId == R.id.menu_item_oncall)
                    MCOnCall.actionOnCall(MCPagerListScreen.this, getClass().getName());
                else if (menuItemId == R.id.menu_item_patients)
                    MCPatientListScreen.actionPatientList(MCPagerListScreen.this, getClass().getName());
                else if (menuItemId == R.id.menu_item_video_visit) {
                    // The role is compared case-insensitively; a null role or any other value
                    // opens the doctor video-visit screen.
                    String userRole = MobileCare.getAppUser().getRole();
                    if (userRole!=null&&userRole.equalsIgnoreCase("TCC STAFF")) {
                        MCVideoVisit.actionVideoVisit(MCPagerListScreen.this, getClass().getName());
                    } else {
                        MCVideoVisitDr.actionMCVideoVisitDr(MCPagerListScreen.this, getClass().getName());
                    }
                } else if (menuItemId == R.id.menu_item_alerts)
                    MCAlertListScreen.actionMCAlert(MCPagerListScreen.this, getClass().getName());
                else if (menuItemId == R.id.menu_item_personal_reach)
                    MCPersonalReach.actionMCPersonalReach(MCPagerListScreen.this, getClass().getName());
                else if (menuItemId == R.id.menu_item_settings)
                    MCSettings.actionSettings(MCPagerListScreen.this, getClass().getName());
                else if (menuItemId == R.id.menu_item_logout)
                    MCUtil.logOut(MCPagerListScreen.this);
                else if (menuItemId == R.id.menu_item_staff_assignment)
                    MCStaffAssignment.actionMCStaffAssignment(MCPagerListScreen.this);
                else if (menuItemId == R.id.menu_item_workflow)
                    PatientListWithWorkFlowActivity.openActivity(MCPagerListScreen.this);
            }
        }, MCUtil.DRAWER_DELAY);
        // The drawer is toggled at once, so its change of state begins before the delayed
        // navigation fires.
        toggle();
    }


    /**
     * Refreshes the home menu on arrival of new messages
     */
    private void updateMenuList() {
        // Does nothing until the base activity has built the menu list; after that, the adapter
        // redraws so menu entries reflect the new messages.
        if (homeMenuListView != null) {
            final MCHomeMenuAdapter adapter = (MCHomeMenuAdapter) homeMenuListView.getAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    private void displayHomeMenu() {
        // The menu entries are set up before the menu is shown, so the drawer opens with fresh
        // content.
        setUpHomeMenu();
        showMenu();
    }
    @Override
    public void onMessageListRefresh() {
        updateMenuList();
    }

    @Override
    public void onMessageSelect(ParcelableMap<Contact> jid, String messageId, String searchText, int contactId) {
        // A null searchText opens the normal conversation with contactId; any non-null text, even
        // an empty one, opens the search view, and contactId is not passed.
        if (searchText == null)
            MCConversationScreen.actionViewConversations(this, jid, messageId, contactId);
        else
            MCSearchConversationScreen.actionViewSearchConversations(this, jid, messageId, searchText);

    }

    @Override
    public void onTagMessageSelect(String taggedMessageId) {

        // A tagged message opens its own conversation view, found by its id alone.
        MCTagConversationScreen.actionViewTagConversations(this, taggedMessageId);

    }

    @Override
    public void OnHeaderButtonTapped(int id) {
        // Only the tablet header's left button reacts; other ids are ignored.
        if (id == R.id.ic_tablet_header_left) {
                displayHomeMenu();
        }
    }
}
