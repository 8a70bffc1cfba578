/*
 * Base activity for screens with a sliding left menu that shows the signed-in user's avatar, name,
 * department, location, last login and presence status above a menu list fragment. onCreate sets
 * up the menu frame and its fragment, and subclasses then call setUpHomeMenu to bind the header
 * views. Tapping the status area opens a popup whose choices update the profile and header at
 * once, then send the change to the server in a background task. A failed call restores the old
 * values, and a main-thread handler redraws the header or shows a success toast.
 */
package com.fenranex.aconyx.mc.view.menu;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.pinsecurity.PINSecurityAdapter;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingAppCompatActivity;

import java.io.IOException;

public class BaseLeftMenuActivity extends SlidingAppCompatActivity implements View.OnClickListener {
    private TextView deptName;
    protected HomeMenuListFragment homeMenuFragment;
    protected ListView homeMenuListView;
    private TextView lastLoginInfo;
    private TextView location;
    private ImageView mAwayStatusView;
    private ImageView mBusyStatusView;
    private ImageView mOnlineStatusView;
    private RelativeLayout mTeleMedStatusLayout;
    private ImageView mTeleMedStatusView;
    protected OnHomeMenuItemClickListener onHomeMenuItemClickListener;
    private OnStatusChangeListener onStatusChangeListener;
    protected PopupWindow statusChangePopUp;
    private ImageView userAvtar;
    private TextView userName;
    private ImageView userOnCallStatusPic;
    private UserProfile userProfile;
    private TextView userStatus;
    private LinearLayout userStatusLayout;
    private ImageView userStatusPic;
    protected int menuItemsId;
    /**
     * Built with no looper argument, so it binds to the thread that constructs the activity and
     * handles the task's messages there. On failure it redraws the header from the profile, which
     * onPostExecute has already reverted. On success it only shows a toast, because the header was
     * updated before the call.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            if (what == MCConstants.USER_STATUS_CHANGE_FAILURE) {
                setStatus(userProfile);
            } else if (what == MCConstants.USER_STATUS_CHANGE_SUCCESS) {
                // The toast uses the application context.
                Toast.makeText(MobileCare.app, BaseLeftMenuActivity.this.getString(R.string.msg_status_change_success), Toast.LENGTH_SHORT).show();
            }
        }
    };

    public BaseLeftMenuActivity() {
    }

    /**
     * Stores the given id in menuItemsId for subclasses; the no-argument constructor leaves it 0.
     */
    public BaseLeftMenuActivity(int menuItems) {
        this.menuItemsId = menuItems;
    }

    protected void setOnStatusChangeListener(OnStatusChangeListener onStatusChangeListener) {
        this.onStatusChangeListener = onStatusChangeListener;
    }

    /**
     * Uses homeMenuFragment, which onCreate sets, so calling this before onCreate throws on a null
     * fragment.
     */
    protected void setOnHomeMenuItemClickListener(OnHomeMenuItemClickListener onHomeMenuClickListener) {
        this.onHomeMenuItemClickListener = onHomeMenuClickListener;
        this.homeMenuFragment.setOnHomeMenuItemClickListener(onHomeMenuClickListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseCrashlytics.getInstance().log(toString());
        MCController.getInstance().setSecureScreenShots(this);
        // The menu frame becomes the view behind the main content, and the menu fragment is placed
        // into it below.
        setBehindContentView(R.layout.menu_frame);
        // The parsed menu items are kept statically in MCUtil, so the resource is parsed only when
        // no earlier activity has stored them.
        if (MCUtil.getLeftMenuListItem() == null) {
            createLeftMenuList();
        }
        // On a fresh start a new fragment is placed in the frame. On re-creation the fragment
        // manager restores the old fragment itself, so it is looked up rather than replaced, which
        // would create a second instance.
        if (savedInstanceState == null) {
            this.homeMenuFragment = new HomeMenuListFragment();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.menu_frame, this.homeMenuFragment);
            ft.commit();
            return;
        }
        this.homeMenuFragment = (HomeMenuListFragment) getSupportFragmentManager().findFragmentById(R.id.menu_frame);
    }

    /**
     * Must run after the content view holding the header is set, because initializeHomeMenuView
     * finds those views by id.
     */
    protected void setUpHomeMenu() {
        initializeHomeMenuView();
        this.userProfile = MobileCare.getAppUser();
        String name = MCUtil.formatName(this.userProfile.getTitle(), this.userProfile.getFirstName(), this.userProfile.getLastName());
        if (this.userProfile != null) {
            // An empty avatar file name shows a drawable built from the formatted name. Otherwise
            // the downloader fills the image from its cache or database, showing the default
            // avatar as a placeholder.
            if (this.userProfile.getAvtarFileName().equalsIgnoreCase("")) {
                this.userAvtar.setImageDrawable(MCUtil.getReversedTextDrawable(this, name));
            } else {
                UserAvtarDownloader downloader = UserAvtarDownloader.getInstance();
                downloader.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar));
                downloader.fetchUserAvtarFromCacheOrDB(this.userProfile.getUserId(), this.userAvtar, name, true);
            }
            this.userName.setText(name);
            // In app mode 1 the department is GONE and the location is INVISIBLE, so the
            // location still keeps its space.
            if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY) {
                this.deptName.setVisibility(View.GONE);
                this.location.setVisibility(View.INVISIBLE);
            } else {
                this.deptName.setText(this.userProfile.getDepartment());
                this.location.setText(this.userProfile.getLocation());
            }
            this.lastLoginInfo.setText(String.format(getString(R.string.msg_last_login), MCUtil.getRelativeTime(getBaseContext(), this.userProfile.getCurrentLoginTime())));
            // Status strings are compared exactly, and any value other than Available, Busy or
            // Away is shown as away.
            if (this.userProfile.getCurrentMCStatus().equals("Available")) {
                this.userStatusPic.setBackgroundResource(R.drawable.ic_status_available);
                String onlineStatus = "<font color='" + getResources().getColor(R.color.online_green) + "'>" + getString(R.string.lbl_status_online) + "</font>";
                this.userStatus.setText(Html.fromHtml(String.format(getString(R.string.lbl_status_prefix), onlineStatus)));
            } else if (this.userProfile.getCurrentMCStatus().equals("Busy")) {
                this.userStatusPic.setBackgroundResource(R.drawable.ic_status_busy);
                String busyStatus = "<font color='" + getResources().getColor(R.color.busy_red) + "'>" + getString(R.string.lbl_status_busy) + "</font>";
                this.userStatus.setText(Html.fromHtml(String.format(getString(R.string.lbl_status_prefix), busyStatus)));
            } else if (this.userProfile.getCurrentMCStatus().equals("Away")) {
                this.userStatusPic.setBackgroundResource(R.drawable.ic_status_away);
                String awayStatus = "<font color='" + getResources().getColor(R.color.away_gray) + "'>" + getString(R.string.lbl_status_away) + "</font>";
                this.userStatus.setText(Html.fromHtml(String.format(getString(R.string.lbl_status_prefix), awayStatus)));
            } else {
                this.userStatusPic.setBackgroundResource(R.drawable.ic_status_away);
                String awayStatus2 = "<font color='" + getResources().getColor(R.color.away_gray) + "'>" + getString(R.string.lbl_status_away) + "</font>";
                this.userStatus.setText(Html.fromHtml(String.format(getString(R.string.lbl_status_prefix), awayStatus2)));
            }
            // The on-call icon is separate from the status icon and is shown or hidden on its own.
            if (this.userProfile.isOnCall()) {
                this.userOnCallStatusPic.setVisibility(View.VISIBLE);
                this.userOnCallStatusPic.setBackgroundResource(R.drawable.online_icon);
            } else {
                this.userOnCallStatusPic.setVisibility(View.GONE);
            }
            // Checked after the status branches, so telemedicine overrides both icon and text; for
            // example, Busy with telemedicine on shows the telemed icon and the video visit label.
            if (this.userProfile.isTeleMedicineStatus()) {
                this.userStatusPic.setBackgroundResource(R.drawable.ic_status_telemed);
                String videoVisitStatus = " " + getResources().getString(R.string.on) + " <font color='" + getResources().getColor(R.color.orange) + "'>" + getString(R.string.lbl_status_video_visit) + "</font>";
                this.userStatus.setText(Html.fromHtml(String.format(getString(R.string.lbl_status_prefix), videoVisitStatus)));
            }
        }
    }

    private void initializeHomeMenuView() {
        // Views are looked up again only while any of them is still null, so later calls reuse the
        // found views. The status layout gets this activity as its click listener only here.
        if (this.homeMenuListView == null || this.userAvtar == null || this.userName == null || this.deptName == null || this.location == null || this.lastLoginInfo == null || this.userOnCallStatusPic == null || this.userStatusPic == null || this.userStatus == null || this.userStatusLayout == null) {
            this.homeMenuListView = (ListView) findViewById(R.id.home_menu_listview);
            this.userAvtar = (ImageView) findViewById(R.id.img_user_profile);
            this.userName = (TextView) findViewById(R.id.user_name);
            this.deptName = (TextView) findViewById(R.id.dept_name);
            this.location = (TextView) findViewById(R.id.location_name);
            this.lastLoginInfo = (TextView) findViewById(R.id.last_login);
            this.userStatusPic = (ImageView) findViewById(R.id.img_user_status);
            this.userOnCallStatusPic = (ImageView) findViewById(R.id.img_user_oncall_status);
            this.userStatus = (TextView) findViewById(R.id.user_status);
            this.userStatusLayout = (LinearLayout) findViewById(R.id.status_layout);
            this.userStatusLayout.setOnClickListener(this);
        }
        // An attached menu adapter is told to redraw its rows; before an adapter is set this step
        // is skipped.
        MCHomeMenuAdapter adapter = (MCHomeMenuAdapter) this.homeMenuListView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Inflates a new popup on every call, so the status option fields always point at the views of
     * the latest popup.
     */
    private void showStatusChangePopup() {
        // The popup is inflated with no parent.
        View layout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.drop_header, null);
        if (MobileCare.sIsTablet) {
            // Tablets get a wrapped popup and phones a full-width one. The popup is focusable.
            this.statusChangePopUp = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        } else {
            this.statusChangePopUp = new PopupWindow(layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        }
        this.statusChangePopUp.setBackgroundDrawable(getResources().getDrawable(R.drawable.status_change_background));
        this.statusChangePopUp.setOutsideTouchable(true);
        this.statusChangePopUp.showAtLocation(layout, Gravity.CENTER, 0, 0);
        this.mAwayStatusView = (ImageView) layout.findViewById(R.id.img_away_status);
        this.mAwayStatusView.setOnClickListener(this);
        this.mOnlineStatusView = (ImageView) layout.findViewById(R.id.img_online_status);
        this.mOnlineStatusView.setOnClickListener(this);
        this.mBusyStatusView = (ImageView) layout.findViewById(R.id.img_busy_status);
        this.mBusyStatusView.setOnClickListener(this);
        this.mTeleMedStatusView = (ImageView) layout.findViewById(R.id.img_tm_status);
        this.mTeleMedStatusView.setOnClickListener(this);
        this.mTeleMedStatusLayout = (RelativeLayout) layout.findViewById(R.id.tele_medicine_layout);
        String userRole = MobileCare.getAppUser().getRole();
        // The telemedicine option appears only in app mode 0, with video visits licensed and not
        // expired, for a user whose role equals PHYSICIAN in any letter case. Otherwise the layout
        // keeps the visibility set in its XML.
        if (MobileCare.getAppMode() == 0 && MCLicenseManager.isVideoVisitEnabled() && !MCLicenseManager.isVideoVisitExpired() && userRole != null && userRole.equalsIgnoreCase("PHYSICIAN")) {
            this.mTeleMedStatusLayout.setVisibility(View.VISIBLE);
        }
        // Uses the activity's profile field set in setUpHomeMenu, while the role check above reads
        // the app user directly.
        showUserCurrentStatus(this.userProfile);
    }

    /**
     * The profile and the UI are updated before the server call. The previous status string and
     * telemedicine flag are kept so the task can put them back if the call fails.
     */
    private void changeUserStatus(String status, boolean isTelemed) {
        // Example: switching from Busy to the telemed option shows Available with telemedicine at
        // once, while the task keeps Busy and the old telemed flag to restore if the call fails.
        String currentStatus = this.userProfile.getCurrentMCStatus();
        boolean currentTelemed = this.userProfile.isTeleMedicineStatus();
        this.userProfile.setCurrentMCStatus(status);
        this.userProfile.setTeleMedicineStatus(isTelemed);
        setStatus(this.userProfile);
        // The constructor's second argument is the new telemed flag sent to the server; the old
        // flag goes into the field after construction.
        UpdateUserStatusTask task = new UpdateUserStatusTask(currentStatus, isTelemed);
        task.previousTelemedStatus = currentTelemed;
        // Runs on the thread pool executor, so it does not wait behind other AsyncTasks, which by
        // default run one at a time.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, status);
        // The listener receives false right after the task starts, before the server has answered.
        if (this.onStatusChangeListener != null) {
            this.onStatusChangeListener.onStatusChange(false);
        }
    }

    /**
     * Sends the status change off the main thread and undoes the early profile update when the
     * server refuses it or the call throws.
     */
    public class UpdateUserStatusTask extends AsyncTask<String, Void, Boolean> {
        private String currentStatus;
        private boolean telemedStatus;
        private boolean previousTelemedStatus;

        public UpdateUserStatusTask(String currentStatus, boolean telemedStatus) {
            this.currentStatus = currentStatus;
            this.telemedStatus = telemedStatus;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Network and IO errors are logged and count as a failed change; other exceptions are
            // not caught here.
            boolean statusChangeSucess = false;
            try {
                statusChangeSucess = MCController.getInstance().changeStatus(params[0], this.telemedStatus);
            } catch (NetworkException | IOException ex) {
                LogAdapter.trace("UpdateStatusTask", ex);
            }
            return Boolean.valueOf(statusChangeSucess);
        }

        @Override
        protected void onPostExecute(Boolean statusChangeStatus) {
            super.onPostExecute(statusChangeStatus);
            // Runs on the main thread; on success the profile already holds the new values, so
            // only the success message is needed.
            if (statusChangeStatus.booleanValue()) {
                BaseLeftMenuActivity.this.mHandler.sendEmptyMessage(MCConstants.USER_STATUS_CHANGE_SUCCESS);
                return;
            }
            // The profile is reverted before the failure message is sent, so that setStatus in the
            // handler draws the restored values.
            BaseLeftMenuActivity.this.userProfile.setCurrentMCStatus(this.currentStatus);
            BaseLeftMenuActivity.this.userProfile.setTeleMedicineStatus(this.previousTelemedStatus);
            BaseLeftMenuActivity.this.mHandler.sendEmptyMessage(MCConstants.USER_STATUS_CHANGE_FAILURE);
        }
    }

    //notify the user status on ui
    private void setStatus(UserProfile userProfile) {
        // Uses the same status mapping as the header code in setUpHomeMenu but draws only the icon
        // and text, leaving the on-call icon untouched.
        if (userProfile.getCurrentMCStatus().equals("Available")) {
            this.userStatusPic.setBackgroundResource(R.drawable.ic_status_available);
            String onlineStatus = "<font color='" + getResources().getColor(R.color.online_green) + "'>" + getString(R.string.lbl_status_online) + "</font>";
            this.userStatus.setText(Html.fromHtml(String.format(getString(R.string.lbl_status_prefix), onlineStatus)));
        } else if (userProfile.getCurrentMCStatus().equals("Busy")) {
            this.userStatusPic.setBackgroundResource(R.drawable.ic_status_busy);
            String busyStatus = "<font color='" + getResources().getColor(R.color.busy_red) + "'>" + getString(R.string.lbl_status_busy) + "</font>";
            this.userStatus.setText(Html.fromHtml(String.format(getString(R.string.lbl_status_prefix), busyStatus)));
        } else if (userProfile.getCurrentMCStatus().equals("Away")) {
            this.userStatusPic.setBackgroundResource(R.drawable.ic_status_away);
            String awayStatus = "<font color='" + getResources().getColor(R.color.away_gray) + "'>" + getString(R.string.lbl_status_away) + "</font>";
            this.userStatus.setText(Html.fromHtml(String.format(getString(R.string.lbl_status_prefix), awayStatus)));
        } else {
            this.userStatusPic.setBackgroundResource(R.drawable.ic_status_away);
            String awayStatus2 = "<font color='" + getResources().getColor(R.color.away_gray) + "'>" + getString(R.string.lbl_status_away) + "</font>";
            this.userStatus.setText(Html.fromHtml(String.format(getString(R.string.lbl_status_prefix), awayStatus2)));
        }
        // Telemedicine overrides the status branch above, matching setUpHomeMenu.
        if (userProfile.isTeleMedicineStatus()) {
            this.userStatusPic.setBackgroundResource(R.drawable.ic_status_telemed);
            String videoVisitStatus = " " + getResources().getString(R.string.on) + " <font color='" + getResources().getColor(R.color.orange) + "'>" + getString(R.string.lbl_status_video_visit) + "</font>";
            this.userStatus.setText(Html.fromHtml(String.format(getString(R.string.lbl_status_prefix), videoVisitStatus)));
        }
    }

    private void showUserCurrentStatus(UserProfile userProfile) {
        // Highlights exactly one of the three status choices, and an unknown status highlights
        // away.
        if (userProfile.getCurrentMCStatus().equals("Available")) {
            this.mAwayStatusView.setImageResource(R.drawable.home_status_away);
            this.mOnlineStatusView.setImageResource(R.drawable.home_status_online_selected);
            this.mBusyStatusView.setImageResource(R.drawable.home_status_busy);
        } else if (userProfile.getCurrentMCStatus().equals("Busy")) {
            this.mAwayStatusView.setImageResource(R.drawable.home_status_away);
            this.mOnlineStatusView.setImageResource(R.drawable.home_status_online);
            this.mBusyStatusView.setImageResource(R.drawable.home_status_busy_selected);
        } else if (userProfile.getCurrentMCStatus().equals("Away")) {
            this.mAwayStatusView.setImageResource(R.drawable.home_status_away_selected);
            this.mOnlineStatusView.setImageResource(R.drawable.home_status_online);
            this.mBusyStatusView.setImageResource(R.drawable.home_status_busy);
        } else {
            this.mAwayStatusView.setImageResource(R.drawable.home_status_away_selected);
            this.mOnlineStatusView.setImageResource(R.drawable.home_status_online);
            this.mBusyStatusView.setImageResource(R.drawable.home_status_busy);
        }
        // Telemedicine unselects all three choices so only its own option looks chosen. The
        // telemed image is set only when selected, because each popup is freshly inflated with its
        // layout default.
        if (userProfile.isTeleMedicineStatus()) {
            this.mTeleMedStatusView.setImageResource(R.drawable.tele_medicine_selected);
            this.mAwayStatusView.setImageResource(R.drawable.home_status_away);
            this.mOnlineStatusView.setImageResource(R.drawable.home_status_online);
            this.mBusyStatusView.setImageResource(R.drawable.home_status_busy);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is static and shared with other code that checks whether the app is in the
        // background.
        MCConstants.mIsAppInBackground = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MCConstants.mIsAppInBackground = false;
        // If the app was marked locked while in the background and the PIN adapter reports no
        // override, the app is locked again on return.
        if (MCConstants.mIsAppLockedInBackground && !PINSecurityAdapter.getInstance(MobileCare.app).isOverrideLock()) {
            MCController.getInstance().forcedLockApp();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Each key, touch or trackball event dispatched to this activity records the last-used
        // time in the PIN security adapter.
        PINSecurityAdapter.setAppLastUsedTime();
    }

    @Override
    public void onClick(View v) {
        MCUtil.performClickVibrate();
        int viewId = v.getId();
        // The popup choices can only be clicked after showStatusChangePopup has set
        // statusChangePopUp, so dismiss always has a popup to close.
        if (viewId == R.id.status_layout) {
            showStatusChangePopup();
        } else if (viewId == R.id.img_away_status) {
            this.statusChangePopUp.dismiss();
            changeUserStatus("Away", false);
        } else if (viewId == R.id.img_online_status) {
            this.statusChangePopUp.dismiss();
            changeUserStatus("Available", false);
        } else if (viewId == R.id.img_busy_status) {
            this.statusChangePopUp.dismiss();
            changeUserStatus("Busy", false);
        } else if (viewId == R.id.img_tm_status) {
            // The telemed choice sends Available with telemedicine on, which setStatus then shows
            // as a video visit.
            this.statusChangePopUp.dismiss();
            changeUserStatus("Available", true);
        }
    }

    private void createLeftMenuList() {
        // Parses the home menu resource into the item list that MCUtil keeps for the left menu.
        MCUtil.setLeftMenuListItem(MCUtil.parseHomeMenuResource(this, R.menu.menu_home));
    }
}
