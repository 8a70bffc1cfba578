/*
 * Base activity that places a sliding left menu behind its content and keeps the menu's user
 * header in step with the signed-in user's profile. onCreate installs the menu fragment and builds
 * the shared menu item list once. Subclasses then call setUpHomeMenu to fill the header from
 * MobileCare.getAppUser(). Tapping the status row opens a popup, and the chosen status is applied
 * to the profile and header at once, sent to the server by UpdateUserStatusTask, and undone
 * through mHandler if the call fails. onResume and onUserInteraction also drive the background
 * flag, the app lock and the root check.
 */
package com.fenranex.aconyx.mc.view.menu;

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
import com.scottyab.rootbeer.RootBeer;

import java.io.IOException;
import java.util.ArrayList;

public class BaseLeftMenuAppCompatActivity extends SlidingAppCompatActivity implements View.OnClickListener {
	/**
	 * Tag used for the debug log written when the root check finds root.
	 */
	private static String TAG = "BaseLeftMenuAppCompatActivity";


	private TextView location;
	private ImageView userAvtar;
	private TextView userName;
	private TextView deptName;
	private TextView lastLoginInfo;

	private ImageView userStatusPic;
	private ImageView userOnCallStatusPic;
	private TextView userStatus;

	private LinearLayout userStatusLayout;
	private OnStatusChangeListener onStatusChangeListener;
	/**
	 * Protected so subclasses can read it; the setter also hands it to the menu fragment.
	 */
	protected OnHomeMenuItemClickListener onHomeMenuItemClickListener;

	private ImageView mAwayStatusView;
	private ImageView mOnlineStatusView;
	private ImageView mBusyStatusView;
	private ImageView mTeleMedStatusView;
	private RelativeLayout mTeleMedStatusLayout;
	protected PopupWindow statusChangePopUp;
	protected ListView homeMenuListView;
	protected HomeMenuListFragment homeMenuFragment;
	private MCHomeMenuAdapter homeMenuAdapter;
	/**
	 * Stored by the constructor for subclasses; this class never reads it.
	 */
	protected int menuItemsId;

	/**
	 * Set by setUpHomeMenu and changed in place by the status methods, so the popup and
	 * changeUserStatus need setUpHomeMenu to have run first.
	 */
	private UserProfile userProfile;

	/**
	 * Receives the result of UpdateUserStatusTask. On failure the task has already put the old
	 * status back into userProfile, so setStatus redraws the header from it. On success only a
	 * toast is shown, because the header was updated before the request was sent.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MCConstants.USER_STATUS_CHANGE_FAILURE:
				setStatus(userProfile);
				break;

			case MCConstants.USER_STATUS_CHANGE_SUCCESS:
				Toast.makeText(MobileCare.app, getString(R.string.msg_status_change_success), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Subclasses pass the resource id of their menu items; nothing else is set up until onCreate.
	 */
	public BaseLeftMenuAppCompatActivity(int menuItemsId) {

		this.menuItemsId = menuItemsId;

	}

	protected void setOnStatusChangeListener(OnStatusChangeListener onStatusChangeListener) {
		this.onStatusChangeListener = onStatusChangeListener;
	}

	/**
	 * homeMenuFragment is assigned in onCreate, so this must be called after super.onCreate. The
	 * listener is kept here and also forwarded to the fragment, which handles the list clicks.
	 */
	protected void setOnHomeMenuItemClickListener(OnHomeMenuItemClickListener onHomeMenuItemClickListener) {
		this.onHomeMenuItemClickListener = onHomeMenuItemClickListener;
		homeMenuFragment.setOnHomeMenuItemClickListener(onHomeMenuItemClickListener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MCController.getInstance().setSecureScreenShots(this);
		FirebaseCrashlytics.getInstance().log(this.toString());
		// The menu layout must be set before the fragment transaction below, which puts the
		// fragment into R.id.menu_frame.
		setBehindContentView(R.layout.menu_frame);

		// The parsed menu is cached in MCUtil, so only the first activity that starts parses
		// R.menu.menu_home, and later ones reuse the list.
		if (MCUtil.getLeftMenuListItem() == null) {
			createLeftMenuList();
		}

		// On a fresh start a new fragment is added. After recreation the FragmentManager has
		// already restored the old one, so it is looked up instead of adding a second copy.
		if (savedInstanceState == null) {
			homeMenuFragment = new HomeMenuListFragment();
			FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
			t.replace(R.id.menu_frame, homeMenuFragment);
			t.commit();
		} else {
			homeMenuFragment = (HomeMenuListFragment) this.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		}

		// auto login after an app update
		if (MCController.getInstance().getVersionCodeFromPreference(BaseLeftMenuAppCompatActivity.this) != 105) {
			// sync data again on update
			if (MCController.getInstance().isAfterUpdateAutoLoginEnabled()) {
				// Runs only when the stored version code differs and the controller allows it: the
				// user is told, then signed in again with local data cleared.
				Toast.makeText(BaseLeftMenuAppCompatActivity.this, "App updated sucessfully.Trying to auto login", Toast.LENGTH_LONG).show();
				MCUtil.forcedAutoLoginWithCleanData(BaseLeftMenuAppCompatActivity.this);
			}
		}

	}

	/**
	 * Fills the menu header, so the menu fragment's views must already exist, because
	 * initializeHomeMenuView finds them by id. With no app user, only the menu list is refreshed.
	 */
	protected void setUpHomeMenu() {

		initializeHomeMenuView();

		userProfile = MobileCare.getAppUser();

		if (userProfile != null) {

			String name = MCUtil.formatName(userProfile.getTitle(), userProfile.getFirstName(), userProfile.getLastName());

			// An empty avatar file name shows a drawable built from the formatted name. Otherwise
			// the downloader shows the placeholder bitmap until it loads the avatar from cache or
			// the database.
			if (userProfile.getAvtarFileName().equalsIgnoreCase("")) {
				userAvtar.setImageDrawable(MCUtil.getReversedTextDrawable(this, name));
			} else {

				UserAvtarDownloader downloader = UserAvtarDownloader.getInstance();
				downloader.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar));
				downloader.fetchUserAvtarFromCacheOrDB(userProfile.getUserId(), userAvtar, name, true);
			}

			userName.setText(name);

			// In unify mode the department is removed from layout (GONE), while the location only
			// turns INVISIBLE and keeps its space.
			if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY) {
				deptName.setVisibility(View.GONE);
				location.setVisibility(View.INVISIBLE);

			} else {
				deptName.setText(userProfile.getDepartment());
				location.setText(userProfile.getLocation());

			}

			lastLoginInfo.setText(String.format(getString(R.string.msg_last_login), MCUtil.getRelativeTime(this.getBaseContext(), userProfile.getCurrentLoginTime())));

			// Same mapping as setStatus: Available is green, Busy red and Away gray, and any other
			// string falls back to the Away icon and label.
			if (userProfile.getCurrentMCStatus().equals("Available")) {
				userStatusPic.setBackgroundResource(R.drawable.ic_status_available);
				String lblStatus = String.format(getString(R.string.lbl_status_prefix), "<font color='" + getResources().getColor(R.color.online_green) + "'>" + getString(R.string.lbl_status_online) + "</font>");
				userStatus.setText(Html.fromHtml(lblStatus));
			} else if (userProfile.getCurrentMCStatus().equals("Busy")) {
				userStatusPic.setBackgroundResource(R.drawable.ic_status_busy);
				String lblStatus = String.format(getString(R.string.lbl_status_prefix), "<font color='" + getResources().getColor(R.color.busy_red) + "'>" + getString(R.string.lbl_status_busy) + "</font>");
				userStatus.setText(Html.fromHtml(lblStatus));
			} else if (userProfile.getCurrentMCStatus().equals("Away")) {
				userStatusPic.setBackgroundResource(R.drawable.ic_status_away);
				String lblStatus = String.format(getString(R.string.lbl_status_prefix), "<font color='" + getResources().getColor(R.color.away_gray) + "'>" + getString(R.string.lbl_status_away) + "</font>");
				userStatus.setText(Html.fromHtml(lblStatus));
			} else {
				userStatusPic.setBackgroundResource(R.drawable.ic_status_away);
				String lblStatus = String.format(getString(R.string.lbl_status_prefix), "<font color='" + getResources().getColor(R.color.away_gray) + "'>" + getString(R.string.lbl_status_away) + "</font>");
				userStatus.setText(Html.fromHtml(lblStatus));
			}

			if (userProfile.isOnCall()) {
				userOnCallStatusPic.setVisibility(View.VISIBLE);
				userOnCallStatusPic.setBackgroundResource(R.drawable.online_icon);
			} else {
				userOnCallStatusPic.setVisibility(View.GONE);
			}
			
			// Checked after the presence status, so an active video-visit status replaces the icon
			// and label set above.
			if (userProfile.isTeleMedicineStatus()) {
				userStatusPic.setBackgroundResource(R.drawable.ic_status_telemed);
				String lblStatus = String.format(getString(R.string.lbl_status_prefix), " " + getResources().getString(R.string.on) + " <font color='" + getResources().getColor(R.color.orange) + "'>" + getString(R.string.lbl_status_video_visit) + "</font>");
				userStatus.setText(Html.fromHtml(lblStatus));
			}

		}

	}

	private void initializeHomeMenuView() {
		// Views are looked up again if any cached reference is null, as on the first call; after
		// that the lookups are skipped. The status row gets this activity as its click listener so
		// onClick can open the popup.
		if (homeMenuListView == null || userAvtar == null || userName == null || deptName == null || location == null || lastLoginInfo == null || userOnCallStatusPic == null || userStatusPic == null || userStatus == null || userStatusLayout == null) {

			homeMenuListView = (ListView) findViewById(R.id.home_menu_listview);

			userAvtar = (ImageView) findViewById(R.id.img_user_profile);
			userName = (TextView) findViewById(R.id.user_name);
			deptName = (TextView) findViewById(R.id.dept_name);
			location = (TextView) findViewById(R.id.location_name);
			lastLoginInfo = (TextView) findViewById(R.id.last_login);
			userStatusPic = (ImageView) findViewById(R.id.img_user_status);
			userOnCallStatusPic = (ImageView) findViewById(R.id.img_user_oncall_status);

			userStatus = (TextView) findViewById(R.id.user_status);

			userStatusLayout = (LinearLayout) findViewById(R.id.status_layout);
			userStatusLayout.setOnClickListener(this);

		}

		// The adapter is the one the menu fragment attached to the list view. It is cached once
		// and refreshed on every call, so the list shows changes made since the last setup.
		if (homeMenuAdapter == null) {
			homeMenuAdapter = (MCHomeMenuAdapter) homeMenuListView.getAdapter();
		}
		homeMenuAdapter.notifyDataSetChanged();
	}

	private void showStatusChangePopup() {

		// A popup cannot be shown for an activity that is going away, so the request is dropped.
		if (this.isFinishing()) {
			return;
		}

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.drop_header, null);
		if (MobileCare.sIsTablet) {
			// On tablets the popup wraps its content; on phones it spans the screen width. The
			// last argument makes it focusable so it takes input.
			statusChangePopUp = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
		} else {
			statusChangePopUp = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
		}
		// The background drawable is set together with outside-touchable so that taps outside the
		// popup dismiss it.
		statusChangePopUp.setBackgroundDrawable(getResources().getDrawable(R.drawable.status_change_background));
		statusChangePopUp.setOutsideTouchable(true);

		// display the popup in the center
		statusChangePopUp.showAtLocation(popupView, Gravity.CENTER, 0, 0);

		// The icons belong to the newly inflated popup, so these fields are reassigned every time
		// it opens, and their clicks go to onClick.
		mAwayStatusView = (ImageView) popupView.findViewById(R.id.img_away_status);
		mAwayStatusView.setOnClickListener(this);

		mOnlineStatusView = (ImageView) popupView.findViewById(R.id.img_online_status);
		mOnlineStatusView.setOnClickListener(this);

		mBusyStatusView = (ImageView) popupView.findViewById(R.id.img_busy_status);
		mBusyStatusView.setOnClickListener(this);

		mTeleMedStatusView = (ImageView) popupView.findViewById(R.id.img_tm_status);
		mTeleMedStatusView.setOnClickListener(this);
		mTeleMedStatusLayout = (RelativeLayout) popupView.findViewById(R.id.tele_medicine_layout);
		String role =  MobileCare.getAppUser().getRole();
		// The video-visit option becomes visible only when every condition holds; the role test
		// ignores case, so "physician" also passes. Otherwise the option keeps the visibility set
		// in its layout.
		if (MobileCare.getAppMode() == 0 && MCLicenseManager.isVideoVisitEnabled() && !MCLicenseManager.isVideoVisitExpired() &&  role !=null && role.equalsIgnoreCase("PHYSICIAN")){
			mTeleMedStatusLayout.setVisibility(View.VISIBLE);
		}
		// Marks the current choice in the new popup. It reads the userProfile field, so
		// setUpHomeMenu must have run.
		showUserCurrentStatus(userProfile);

	}

	/**
	 * Applies the new status optimistically: the profile and header change first, then the request
	 * runs in the background. The old status and old video-visit flag go to the task so it can
	 * restore them if the server call fails.
	 */
	private void changeUserStatus(String status, boolean teleMedStatus) {

		String currentStatus = userProfile.getCurrentMCStatus();
		boolean currentTeleMedStatus = userProfile.isTeleMedicineStatus();
		userProfile.setCurrentMCStatus(status);
		userProfile.setTeleMedicineStatus(teleMedStatus);
		setStatus(userProfile);

		UpdateUserStatusTask task = new UpdateUserStatusTask(currentStatus, teleMedStatus);
		task.previousTelemedStatus = currentTeleMedStatus;
		// Runs on the thread pool so it does not wait behind other AsyncTasks queued on the
		// default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, status);

		// Listeners are told right away, passing false, before the server result is known.
		if (onStatusChangeListener != null)
			onStatusChangeListener.onStatusChange(false);

	}

	/**
	 * Redraws only the status icon and label from the given profile. Example: status "Busy" with
	 * video visit on ends with the video-visit icon and label, because that check runs last.
	 */
	private void setStatus(UserProfile userProfile) {
		if (userProfile.getCurrentMCStatus().equals("Available")) {
			userStatusPic.setBackgroundResource(R.drawable.ic_status_available);
			String lblStatus = String.format(getString(R.string.lbl_status_prefix), "<font color='" + getResources().getColor(R.color.online_green) + "'>" + getString(R.string.lbl_status_online) + "</font>");
			userStatus.setText(Html.fromHtml(lblStatus));
		} else if (userProfile.getCurrentMCStatus().equals("Busy")) {
			userStatusPic.setBackgroundResource(R.drawable.ic_status_busy);
			String lblStatus = String.format(getString(R.string.lbl_status_prefix), "<font color='" + getResources().getColor(R.color.busy_red) + "'>" + getString(R.string.lbl_status_busy) + "</font>");
			userStatus.setText(Html.fromHtml(lblStatus));
		} else if (userProfile.getCurrentMCStatus().equals("Away")) {
			userStatusPic.setBackgroundResource(R.drawable.ic_status_away);
			String lblStatus = String.format(getString(R.string.lbl_status_prefix), "<font color='" + getResources().getColor(R.color.away_gray) + "'>" + getString(R.string.lbl_status_away) + "</font>");
			userStatus.setText(Html.fromHtml(lblStatus));
		} else {
			userStatusPic.setBackgroundResource(R.drawable.ic_status_away);
			String lblStatus = String.format(getString(R.string.lbl_status_prefix), "<font color='" + getResources().getColor(R.color.away_gray) + "'>" + getString(R.string.lbl_status_away) + "</font>");
			userStatus.setText(Html.fromHtml(lblStatus));
		}

		if (userProfile.isTeleMedicineStatus()) {

			userStatusPic.setBackgroundResource(R.drawable.ic_status_telemed);
			String lblStatus = String.format(getString(R.string.lbl_status_prefix), " " + getResources().getString(R.string.on) + " <font color='" + getResources().getColor(R.color.orange) + "'>" + getString(R.string.lbl_status_video_visit) + "</font>");
			userStatus.setText(Html.fromHtml(lblStatus));
		}

	}

	/**
	 * Sets each popup icon to its selected or plain image, and an unrecognised status marks Away.
	 * When video visit is on, its icon is selected and all three presence icons are reset to
	 * plain.
	 */
	private void showUserCurrentStatus(UserProfile userProfile) {
		if (userProfile.getCurrentMCStatus().equals("Available")) {
			mAwayStatusView.setImageResource(R.drawable.home_status_away);
			mOnlineStatusView.setImageResource(R.drawable.home_status_online_selected);
			mBusyStatusView.setImageResource(R.drawable.home_status_busy);
		} else if (userProfile.getCurrentMCStatus().equals("Busy")) {
			mAwayStatusView.setImageResource(R.drawable.home_status_away);
			mOnlineStatusView.setImageResource(R.drawable.home_status_online);
			mBusyStatusView.setImageResource(R.drawable.home_status_busy_selected);
		} else if (userProfile.getCurrentMCStatus().equals("Away")) {
			mAwayStatusView.setImageResource(R.drawable.home_status_away_selected);
			mOnlineStatusView.setImageResource(R.drawable.home_status_online);
			mBusyStatusView.setImageResource(R.drawable.home_status_busy);
		} else {
			mAwayStatusView.setImageResource(R.drawable.home_status_away_selected);
			mOnlineStatusView.setImageResource(R.drawable.home_status_online);
			mBusyStatusView.setImageResource(R.drawable.home_status_busy);
		}
		
		if(userProfile.isTeleMedicineStatus()){
			mTeleMedStatusView.setImageResource(R.drawable.tele_medicine_selected);
			mAwayStatusView.setImageResource(R.drawable.home_status_away);
			mOnlineStatusView.setImageResource(R.drawable.home_status_online);
			mBusyStatusView.setImageResource(R.drawable.home_status_busy);
		}

	}

	@Override
	protected void onPause() {

		super.onPause();
		// Shared flag that onResume clears again.
		MCConstants.mIsAppInBackground = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MCController.getInstance().displayNoticeDialog(this);
		MCConstants.mIsAppInBackground = false;
		// If the app was locked while it was in the background, it is locked again on return
		// unless the PIN adapter reports an override.
		if(MCConstants.mIsAppLockedInBackground && !PINSecurityAdapter.getInstance(MobileCare.app).isOverrideLock()){
			MCController.getInstance().forcedLockApp();
		}

		if (MCController.getInstance().isRootCheckEnabled()) {

			// The RootBeer checks run on their own thread to keep them off the UI thread. Only the
			// toast and the logout go back to it through runOnUiThread.
			new Thread(() -> {
				RootBeer rootBeer = new RootBeer(BaseLeftMenuAppCompatActivity.this);
				if (rootBeer.isRooted()) {
					//we found indication of root
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							LogAdapter.debug(TAG, "Device is Rooted");
							Toast.makeText(BaseLeftMenuAppCompatActivity.this,getString(R.string.unable_to_execute_further),Toast.LENGTH_SHORT).show();
							MCUtil.logOut(BaseLeftMenuAppCompatActivity.this);
						}
					});
				}
			}).start();
		}

		MCController.getInstance().checkTrackerRunningProcesses(this);

	}

	@Override
	public void onUserInteraction() {
		// Called for each key, touch or trackball event the activity receives, so the stored time
		// follows the latest user input.
		super.onUserInteraction();

		// update timer last used time
		PINSecurityAdapter.setAppLastUsedTime();
	}

	/**
	 * Sends one status change to the server and holds the values needed to undo it. currentStatus
	 * is the status before the change, telemedStatus is the new video-visit flag, and
	 * previousTelemedStatus is the old flag, which changeUserStatus sets after construction.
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

			boolean success = false;

			try {
				// params[0] is the new status. Network and I/O errors are logged and leave success
				// false, so they are handled like a refusal from the server.
				success = MCController.getInstance().changeStatus(params[0], telemedStatus);
			} catch (NetworkException e) {
				LogAdapter.trace("UpdateStatusTask", e);
			} catch (IOException e) {
				LogAdapter.trace("UpdateStatusTask", e);
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// Runs on the UI thread. On failure the profile is put back to the saved values before
			// the handler redraws the header from them.
			if (result) {
				mHandler.sendEmptyMessage(MCConstants.USER_STATUS_CHANGE_SUCCESS);
			}

			else {
				userProfile.setCurrentMCStatus(this.currentStatus);
				userProfile.setTeleMedicineStatus(this.previousTelemedStatus);
				mHandler.sendEmptyMessage(MCConstants.USER_STATUS_CHANGE_FAILURE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		MCUtil.performClickVibrate();
		// The status row opens the popup, and each popup icon closes it and applies a status. The
		// video-visit icon sets Available with the video-visit flag on.
		switch (v.getId()) {

		case R.id.status_layout:
			showStatusChangePopup();
			break;

		case R.id.img_away_status:
			statusChangePopUp.dismiss();
			changeUserStatus("Away", false);
			break;

		case R.id.img_online_status:
			statusChangePopUp.dismiss();
			changeUserStatus("Available", false);
			break;

		case R.id.img_busy_status:
			statusChangePopUp.dismiss();
			changeUserStatus("Busy", false);
			break;

		case R.id.img_tm_status:
			statusChangePopUp.dismiss();
			changeUserStatus("Available", true);
			break;

		default:
			break;

		}

	}

	/**
	 * Parses R.menu.menu_home and stores the result in MCUtil, where every activity of this type
	 * reads it.
	 */
	private void createLeftMenuList() {
		ArrayList<Object> homeMenuItems = MCUtil.parseHomeMenuResource(this, R.menu.menu_home);
		MCUtil.setLeftMenuListItem(homeMenuItems);
	}

}
