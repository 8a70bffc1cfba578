/*
 * Opens the patient list in a sliding-menu activity and hosts a PatientListFragment in the frag
 * container. onCreate reads two launch extras into isMsgAttachment and patientSelectionType, then
 * calls prepareMenu. Those two values decide what back does, whether the left menu can be swiped
 * open, and whether the fragment gets selection arguments. A menu item click closes the drawer at
 * once and runs the matching navigation after MCUtil.DRAWER_DELAY through a shared Handler.
 * Favorite and flag callbacks from the list are passed back into the hosted fragment.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.fragments.PatientListFragment;
import com.fenranex.aconyx.mc.view.helper.PatientListeners;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuAppCompatActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.OnHomeMenuItemClickListener;
import com.fenranex.aconyx.mc.view.tablet.MCTPatientContainer;
import com.fenranex.aconyx.mc.view.workflow.patientlist.PatientListWithWorkFlowActivity;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;

public class MCPatientListScreen extends BaseLeftMenuAppCompatActivity implements View.OnClickListener,
        OnHomeMenuItemClickListener, PatientListeners.OnMenuButtonTappedListener,
        PatientListFragment.OnPatientRowClickListener {
    private PatientListFragment patientListFrag;
    private boolean isMsgAttachment;
    private String patientSelectionType;

    public MCPatientListScreen() {
        super(R.menu.menu_home);
    }

    /**
     * Entry point for other screens. A freemium user with patients disabled gets the
     * blocked-feature message and no navigation. Everyone else goes to MCTPatientContainer on
     * tablets (MobileCare.sIsTablet) or to this activity on phones. screenName is not forwarded in
     * the intent.
     */
    public static void actionPatientList(Context mContext, String screenName) {
        // The null check on the app user comes first, so a missing user skips the freemium block
        // and navigates.
        if (MobileCare.getAppUser() != null && MobileCare.getAppUser().isFreemiumUser()
                && MobileCare.getAppUser().isPatientDisabled()) {
            MCUtil.showErrorMessageForFreemiumService(mContext, mContext.getResources()
                    .getString(R.string.lbl_my_patient), mContext.getResources()
                    .getString(R.string.error_message_on_my_patient), mContext.getResources()
                    .getString(R.string.feature_message_on_my_patient_blocked),
                    R.drawable.ic_menu_patients_grey_24dp);
        } else {
            Intent intent = new Intent();
            if (MobileCare.sIsTablet) {
                intent.setClass(mContext, MCTPatientContainer.class);
            } else {
                intent.setClass(mContext, MCPatientListScreen.class);
            }
            mContext.startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // In message-attachment mode or staff selection mode, back returns to the caller through
        // the normal activity stack. In every other mode it goes to the home screen instead, so
        // the caller underneath is not resumed.
        if (isMsgAttachment) {
            super.onBackPressed();
        } else {
            if (patientSelectionType != null && patientSelectionType.equals(
                            "PATIENT_SELECTION_STAFF")) {
                super.onBackPressed();
            } else {
                MCUtil.showHomeScreen(this, this.getClass().getName());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A disabled user gets a toast and the activity finishes before any layout or fragment is
        // set up. patientListFrag then stays null, which is why the status setters below check it.
        if (MobileCare.getAppUser().isPatientDisabled()) {
            Toast.makeText(this, getString(R.string.patient_disabled_msg), Toast.LENGTH_LONG)
                    .show();
            finish();
        } else {
            setContentView(R.layout.frag_container);
            // check for message attachment feature
            Intent intent = getIntent();
            // hasExtra guards the read, so isMsgAttachment keeps its false default when the extra
            // is absent.
            if (intent.hasExtra("pat_rec_att")) {
                isMsgAttachment = intent.getBooleanExtra("pat_rec_att", false);
            }
            ArrayList<EChartPatient> mPatientSelectedList = null;
            ArrayList<EChartPatient> mEditablePatientList = null;
            // The two patient lists are read only when a selection type was passed; otherwise they
            // stay null.
            if (intent.hasExtra("PATIENT_SELECTION_TYPE")) {
                patientSelectionType = intent.getStringExtra("PATIENT_SELECTION_TYPE");
                mPatientSelectedList = intent.getParcelableArrayListExtra(
                        "SELECTED_EDITABLE_PATIENTS");
                mEditablePatientList = intent.getParcelableArrayListExtra(
                        "SELECTED_UNEDITABLE_PATIENTS");
            }

            FragmentManager fragmanger = getSupportFragmentManager();
            FragmentTransaction fragtrans = fragmanger.beginTransaction();
            patientListFrag = new PatientListFragment();
            // Arguments are attached only in staff selection mode. The two lists are forwarded
            // under the same keys they were read from, along with the department name. In any
            // other mode the fragment starts with no arguments.
            if (patientSelectionType != null && patientSelectionType.equals(
                    "PATIENT_SELECTION_STAFF")) {
                Bundle bundle = new Bundle();
                bundle.putString("PATIENT_SELECTION_TYPE", patientSelectionType);
                bundle.putString("SELECTED_DEPARTMENT_NAME", intent.getStringExtra(
                        "SELECTED_DEPARTMENT_NAME"));
                bundle.putParcelableArrayList("SELECTED_EDITABLE_PATIENTS", mPatientSelectedList);
                bundle.putParcelableArrayList("SELECTED_UNEDITABLE_PATIENTS", mEditablePatientList);
                patientListFrag.setArguments(bundle);
            }
            // replace swaps out whatever fragment currently sits in R.id.frag.
            fragtrans.replace(R.id.frag, patientListFrag);
            fragtrans.commit();
            // Must run after the fields above are set, because prepareMenu reads isMsgAttachment
            // and patientSelectionType.
            prepareMenu();
        }
    }

    private void prepareMenu() {
        // Writes a static field on the adapter, so the value is shared by every adapter reader in
        // the process. It is set again each time this screen prepares its menu.
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 7;
        setOnHomeMenuItemClickListener(MCPatientListScreen.this);
        final SlidingMenu homeMenu = getSlidingMenu();
        homeMenu.setMode(SlidingMenu.LEFT);
        // Swiping the menu open is disabled in attachment and staff selection modes. Only the
        // normal mode gets full-screen swipe and the open listener that builds the menu.
        if (!isMsgAttachment) {
            if (patientSelectionType != null && patientSelectionType.equals(
                    "PATIENT_SELECTION_STAFF")) {
                homeMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
            } else {
                homeMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
                SlidingMenu.OnOpenListener openListener = new SlidingMenu.OnOpenListener() {
                    @Override
                    public void onOpen() {
                        // Hides the keyboard before the menu is built and shown, so it does not
                        // stay over the drawer.
                        MCUtil.hideKeyboard(MCPatientListScreen.this, homeMenu);
                        displayHomeMenu();
                    }
                };
                homeMenu.setOnOpenListener(openListener);
            }
        } else {
            homeMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        }
        // The behind offset comes from a dimension resource, so it can differ by device
        // configuration.
        homeMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
    }

    @Override
    public void onClick(View v) {
        // Vibrates first, then hands the click to the base class.
        MCUtil.performClickVibrate();
        super.onClick(v);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1111 with RESULT_OK is handled. This screen passes the same result and
        // data on to its own caller and finishes. Any other code or result is left to the
        // superclass.
        if (requestCode == 1111 && resultCode == RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
    }

    /**
     * setUpHomeMenu runs before showMenu so the drawer holds current items when it appears.
     */
    private void displayHomeMenu() {
        setUpHomeMenu();
        showMenu();
    }

    /**
     * Created with the activity, so it posts to the looper of the thread that constructed the
     * activity. It is shared by every menu click.
     */
    private final Handler mDrawerHandler = new Handler();

    @Override
    public void onHomeMenuItemClick(final int menuItemId) {
        // Clearing pending callbacks first means that quick repeated taps navigate only for the
        // last item chosen.
        mDrawerHandler.removeCallbacksAndMessages(null);
        // Navigation is delayed by MCUtil.DRAWER_DELAY while toggle() below closes the drawer
        // immediately.
        mDrawerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (menuItemId == R.id.menu_item_home) {
                    MCHomeScreen.actionMCHomeScreen(MCPatientListScreen.this, MCPatientListScreen.this.getClass().getName(),
                            false);
                } else if (menuItemId == R.id.menu_item_contacts) {
                    MCAllContact.actionMCAllContact(MCPatientListScreen.this, MCPatientListScreen.this.getClass().getName(),
                            0);
                } else if (menuItemId == R.id.menu_item_ph_book_contacts) {
                    MCAnyDocContact.actionMCAnyDocContact(MCPatientListScreen.this,
                            MCPatientListScreen.this.getClass().getName(), 6);
                } else if (menuItemId == R.id.menu_item_messages) {
                    MCPagerListScreen.actionMCMessage(MCPatientListScreen.this, MCPatientListScreen.this.getClass()
                            .getName());
                } else if (menuItemId == R.id.menu_item_chat) {
                    MCChatHomeScreen.actionMCChat(MCPatientListScreen.this, MCPatientListScreen.this.getClass().getName());
                } else if (menuItemId == R.id.menu_item_phone) {
                    MCCallDialScreen.actionMCCallDialScreen(MCPatientListScreen.this, MCPatientListScreen.this.getClass()
                            .getName());
                } else if (menuItemId == R.id.menu_item_call_logs) {
                    MCCallLogScreen.actionMCCallLog(MCPatientListScreen.this, MCPatientListScreen.this.getClass()
                            .getName());
                } else if (menuItemId == R.id.menu_item_my_meetings) {
                    MCMyMeetingsScreen.actionMyMeetings(MCPatientListScreen.this);
                } else if (menuItemId == R.id.menu_item_oncall) {
                    MCOnCall.actionOnCall(MCPatientListScreen.this, MCPatientListScreen.this.getClass().getName());
                } else if (menuItemId == R.id.menu_item_patients) {
                    // Selecting Patients from here relaunches through actionPatientList, so the
                    // freemium check applies again.
                    MCPatientListScreen.actionPatientList(MCPatientListScreen.this, MCPatientListScreen.this.getClass()
                            .getName());
                }  else if (menuItemId == R.id.menu_item_video_visit) {
					// The role match is case-insensitive. A null role or any other role opens the
					// doctor video visit screen.
					String role = MobileCare.getAppUser().getRole();
					if (role != null && role.equalsIgnoreCase("TCC STAFF")) {
						MCVideoVisit.actionVideoVisit(MCPatientListScreen.this,MCPatientListScreen.this.getClass().getName());
					} else {
						MCVideoVisitDr.actionMCVideoVisitDr(MCPatientListScreen.this, MCPatientListScreen.this.getClass()
								.getName());
					}
				} else if (menuItemId == R.id.menu_item_alerts) {
                    MCAlertListScreen.actionMCAlert(MCPatientListScreen.this, MCPatientListScreen.this.getClass().getName
                            ());
                } else if (menuItemId == R.id.menu_item_personal_reach) {
                    MCPersonalReach.actionMCPersonalReach(MCPatientListScreen.this, MCPatientListScreen.this.getClass()
                            .getName());
                } else if (menuItemId == R.id.menu_item_settings) {
                    MCSettings.actionSettings(MCPatientListScreen.this, MCPatientListScreen.this.getClass().getName());
                } else if (menuItemId == R.id.menu_item_logout) {
                    MCUtil.logOut(MCPatientListScreen.this);
                } else if (menuItemId == R.id.menu_item_staff_assignment) {
                    MCStaffAssignment.actionMCStaffAssignment(MCPatientListScreen.this);
                } else if (menuItemId == R.id.menu_item_workflow) {
                    PatientListWithWorkFlowActivity.openActivity(MCPatientListScreen.this);
                }
            }
        }, MCUtil.DRAWER_DELAY);
        // Runs immediately, before the posted navigation fires.
        toggle();
    }

    @Override
    public void onMenuButtonTapped() {
        displayHomeMenu();
    }

    @Override
    public void setPatientFavoriteStatus(EChartPatient mPatientBean) {
        // Guards the case where onCreate finished early and never created the fragment.
        if (null == patientListFrag)
            return;
        patientListFrag.updatePatientFavoriteStatus(mPatientBean);
    }

    @Override
    public void setPatientFlagStatus(EChartPatient mPatientBean) {
        // Same guard as the favorite setter before the flag update is passed to the fragment.
        if (null == patientListFrag)
            return;
        patientListFrag.updatePatientFlagStatus(mPatientBean);
    }
}
