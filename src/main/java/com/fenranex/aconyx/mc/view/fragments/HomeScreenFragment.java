/*
 * Drives the signed-in user's home screen. It fills a header with the user's name, role,
 * department, avatar, last sign-in time and presence status, and lists pending notifications
 * gathered from local storage. onStart binds the views and may start SIP registration on a
 * one-shot thread. onResume registers listeners with MCController and starts background tasks
 * whose results redraw the list through displayNotifications; onPause removes those listeners.
 * Status changes are shown at once and then confirmed or rolled back by UpdateStatusTask through
 * mHandler. Avatar changes go from camera or gallery through cropping to a save step that backs up
 * the old picture, which UploadAvtarPictureAsynTask then commits or restores.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.AutoRefreshListener;
import com.fenranex.aconyx.mc.controller.MCAttechmentController;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MCViewListener;
import com.fenranex.aconyx.mc.custom.view.CustomFloatingActionsMenu;
import com.fenranex.aconyx.mc.custom.view.MCCustomDialog;
import com.fenranex.aconyx.mc.util.FirebaseAnalyticsWrapper;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCNotificationDetails;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.PermissionHelper;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mc.view.MCAlertListScreen;
import com.fenranex.aconyx.mc.view.MCAllContact;
import com.fenranex.aconyx.mc.view.MCAnyDocContact;
import com.fenranex.aconyx.mc.view.MCCallDialScreen;
import com.fenranex.aconyx.mc.view.MCCallLogScreen;
import com.fenranex.aconyx.mc.view.MCChatHomeScreen;
import com.fenranex.aconyx.mc.view.MCLocateDoctors;
import com.fenranex.aconyx.mc.view.MCMyMeetingsScreen;
import com.fenranex.aconyx.mc.view.MCOnCall;
import com.fenranex.aconyx.mc.view.MCPagerListScreen;
import com.fenranex.aconyx.mc.view.MCPatientListScreen;
import com.fenranex.aconyx.mc.view.MCPersonalReach;
import com.fenranex.aconyx.mc.view.MCSettings;
import com.fenranex.aconyx.mc.view.MCStaffAssignment;
import com.fenranex.aconyx.mc.view.MCVideoVisit;
import com.fenranex.aconyx.mc.view.MCVideoVisitDr;
import com.fenranex.aconyx.mc.view.freemium.MCInviteUserActivity;
import com.fenranex.aconyx.mc.view.freemium.MCSalesSupportActivity;
import com.fenranex.aconyx.mc.view.helper.MCNotificationAdapter;
import com.fenranex.aconyx.mc.view.menu.BaseLeftMenuAppCompatActivity;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;
import com.fenranex.aconyx.mc.view.menu.OnStatusChangeListener;
import com.fenranex.aconyx.mc.view.workflow.patientlist.PatientListWithWorkFlowActivity;
import com.fenranex.aconyx.mcf.addressbook.AddressbookException;
import com.fenranex.aconyx.mcf.chat.ChatSession;
import com.fenranex.aconyx.mcf.chat.ChatUtil;
import com.fenranex.aconyx.mcf.chat.FetchChatSessionsTask;
import com.fenranex.aconyx.mcf.chat.FetchContactStatusTask;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.sip.SipCallLogsException;
import com.fenranex.aconyx.mcf.sip.SipRegistrationException;
import com.fenranex.aconyx.mcf.sip.SipRegistrationListener;
import com.fenranex.aconyx.mcf.storage.preferences.PreferenceAdapter;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Receives clicks for the header views, the status popup icons and the avatar, all dispatched by
 * view id in onClick.
 */
public class HomeScreenFragment  extends Fragment implements View.OnClickListener{

    /**
     * Preference key under which saveSipStatus persists the outcome of the last SIP registration.
     */
    public static final String CURRENT_SIP_STATUS = "currentSIPStatus";
    /**
     * Points at this fragment only between onResume and onPause; onPause sets it back to null.
     */
    public static HomeScreenFragment instance;
    private static final String TAG = "HomeScreenFragment";
    private ActionBar bar;
    private Activity actContext;
    private OnStatusChangeListener mStatusChangeCallback;
    private UserAccountFragment.OnProfilePicUpdateListener mProfilePicCallBack;
    private OnHeaderButtonClickListener mHeaderCallBack;
    private ListView mNotificationListView;
    private ImageView mNoNotificationView;
    private TextView role;
    private TextView notificationCountView;
    private ImageView avatar;
    private TextView last_sign;
    private MCAttechmentController mAttechmentContoller;
    /**
     * mImageUri is the picture currently being processed: the camera output, then the gallery
     * pick, then the crop result. tempCropURI is the output target prepared in performCropping and
     * read back on CROP_REQUEST.
     */
    private Uri mImageUri, tempCropURI;
    /**
     * Holds the timestamp name of a camera capture until a save step replaces it with userId +
     * ".png"; UploadAvtarPictureAsynTask reads this field when it runs.
     */
    private String mImageName = "";

    private TextView name;
    private TextView department;
    private View roleDepartmentSeperator;
    private PopupWindow mStatusChangePopUp;
    private ImageView mStatusIcon;
    private ImageView mOnlineStatusView;
    private ImageView mAwayStatusView;
    private ImageView mBusyStatusView;
    private TextView mStatusHeaderText;
    private UserProfile mUserProfile;
    private LinearLayout parentLayout;
    /**
     * Window position of parentLayout, captured once on the first global layout;
     * showStatusChangePopup uses its x value as the popup's left edge.
     */
    private int[] locationParent;

    private RelativeLayout mTeleMedStatusLayout;
    private ImageView mTeleMedStatusView;

    private ArrayList<MCNotificationDetails> notificationList;
    private MCNotificationAdapter notificationAdapter;
    /**
     * True from onStart until onStop; background tasks and updateStatusIcon check it before
     * touching the views.
     */
    private boolean isFragmentVisible;
    private HomeRecipientsRefreshListener mAutoRefreshListener;
    /**
     * The position of each entry is the index that showImageChangePopup switches on. onCreateView
     * may rebuild this array without the camera entry, which shifts gallery to 0 and remove to 1.
     */
    private String[] imageOptions = {MobileCare.app.getString(R.string.take_photo), MobileCare.app.getString(R.string.choose_from_gallery),
            MobileCare.app.getString(R.string.remove_profile_picture)};

    private ImageView mLocateIcon;
    private TextView mLocateText;
    private TextView mLocateMsg;
    /**
     * Formatted last sign-in time, filled lazily by onStart, showStatusChangePopup or
     * showLastLoginDialog. The first of these to run decides which MCFHelper format is cached for
     * the others.
     */
    private String lastLoginTime;

    /**
     * Gallery image URI returned by getImageUrlWithAuthority; deleteTempImage removes it through
     * the content resolver after a cropped save.
     */
    private Uri tempImageUri;

    private FloatingActionButton fabFreemiumInvite;
    private FloatingActionButton fabContactSales;
    private FloatingActionButton fabLearnMore;
    private CustomFloatingActionsMenu fabMenu;

    /**
     * Request codes that onActivityResult uses to tell apart camera, gallery and system-crop
     * results; the cropping library uses its own request code.
     */
    private static final int CAMERA_REQUEST = 103;
    private static final int GALLERY_REQUEST = 104;
    private static final int CROP_REQUEST = 105;

    // 0: status update failed, restore the status view; 1: status update succeeded
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The no-argument Handler posts to the looper of the thread that built the fragment,
            // so both cases update views on that thread even though UpdateStatusTask posts them.
            switch (msg.what) {
                case 0:
                    // The profile has just been restored by UpdateStatusTask, so this redraws the
                    // header with the old status.
                    setUserStatus(mUserProfile);
                    break;
                case 1:
                    if (mStatusChangeCallback != null) {
                        mStatusChangeCallback.onStatusChange(false);
                    }
                    // Any adapter that is already set is refreshed so the visible rows redraw
                    // after a successful status change.
                    MCNotificationAdapter adapter = (MCNotificationAdapter) mNotificationListView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    Toast.makeText(MobileCare.app, R.string.msg_status_change_success, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Inflates the home layout, installs the toolbar, and starts a one-off background job for
     * account housekeeping and push registration. The views are not looked up here; initviews does
     * that in onStart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.home_screen, container, false);

        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // The toolbar becomes the action bar only when the host is a
        // BaseLeftMenuAppCompatActivity; with any other host, bar stays null and no title or home
        // indicator is set.
        if (getActivity() instanceof BaseLeftMenuAppCompatActivity) {
            ((BaseLeftMenuAppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            bar = ((BaseLeftMenuAppCompatActivity) getActivity()).getSupportActionBar();
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeAsUpIndicator(R.drawable.ic_menu_white_home_24dp);
            // Unify mode and mixed mode both use the unify app name; every other mode uses the mc
            // name.
            if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY || MobileCare.isMCUnifyMixed()) {
                bar.setTitle(R.string.unify_app_name);
            } else {
                bar.setTitle(R.string.mc_app_name);
            }
        }

        // Without this call, onOptionsItemSelected would not receive the home (menu) button press.
        setHasOptionsMenu(true);

        // The steps run in order inside a single try: clear the password and passcode flags, save
        // the user, update the badge, register for push, check auto-config, and log the user id.
        // An exception at any step skips the remaining steps and is only printed.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    MobileCare.getAppUser().setChangePasswordRequired(false);
                    MobileCare.getAppUser().setChangePasscodeRequired(false);
                    MCController.getInstance().saveUserInPreference(MobileCare.getAppUser());
                    MCController.getInstance().updateNotificationBadge();
                    // Devices without FCM register through Pushy and the others through FCM. Both
                    // registrations are skipped when there is no network, so a later launch has to
                    // try again.
                    if (!MCUtil.isFCMEnabledForDevice(actContext)) {
                        //if FCM not supported register for push notification
                        if (MCUtil.isNetworkConnected())
                            MCController.getInstance().registerPushy();
                    } else {
                        // register messaging client with FCM
                        if (MCUtil.isNetworkConnected())
                            MCController.getInstance().registerFCMtoServer();
                    }

                    // Refresh the auto-config from the server when it is due.
                    MCController.getInstance().checkForAutoConfigUpdateTime(actContext);
                    // mUserProfile is assigned in onStart; if it is still null when this line
                    // runs, the exception goes to the catch below and only the analytics call is
                    // lost.
                    FirebaseAnalyticsWrapper.logUserId("" + mUserProfile.getUserId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();

        // With the camera unavailable, the picker offers only gallery and remove, and
        // showImageChangePopup switches on this shorter layout.
        if(!MCController.isCameraOptionAvailableForView()){
            imageOptions = new String[] { MobileCare.app.getString(R.string.choose_from_gallery),
                    MobileCare.app.getString(R.string.remove_profile_picture)};
        }

        LogAdapter.debug(TAG, "In HomeScreenFragment");
        // Lays out the content as if the navigation bar were hidden, while keeping the layout
        // stable when system bars show or hide.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        return view;
    }

    /**
     * Keeps the activity as the context for every later dialog, toast and screen launch. It then
     * tries three optional callback casts; a host that lacks one of these interfaces leaves that
     * callback null instead of failing.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.actContext = activity;
        try {

            mHeaderCallBack = (OnHeaderButtonClickListener) activity;
        } catch (ClassCastException e) {
        }

        try {
            mStatusChangeCallback = (OnStatusChangeListener) actContext;
        } catch (ClassCastException e) {
        }

        try {
            mProfilePicCallBack = (UserAccountFragment.OnProfilePicUpdateListener) actContext;
        } catch (ClassCastException e) {
        }
    }


    /**
     * Runs each time the fragment becomes visible. It rebinds the views, starts SIP registration
     * at most once, fills the header from the profile, and redraws the notifications from storage.
     */
    @Override
    public void onStart() {
        super.onStart();
        isFragmentVisible = true;
        initviews();

        Bundle bundle = getArguments();
        // registerSipServer sets isRegistrationDone, so later onStart calls skip this block.
        // "last_login" also shows the last sign-in dialog, while "auto_login" registers without
        // it; both mark the SIP status true first.
        if(bundle != null && !isRegistrationDone){
            if(bundle.getBoolean("last_login", false)){
                MobileCare.getAppUser().setCurrentSIPStatus(true);
                showLastLoginDialog();
                registerSipServer();
            }else if(bundle.getBoolean("auto_login", false)){
                MobileCare.getAppUser().setCurrentSIPStatus(true);
                registerSipServer();
            }
        }

        if(mUserProfile == null){
            mUserProfile = MobileCare.getAppUser();
        }
        String username  
                = MCUtil.formatName(mUserProfile.getTitle(), mUserProfile.getFirstName(), mUserProfile.getLastName());
        name.setText(username);

        // An empty role or an empty department hides that field and the separator between them. If
        // either one is missing, the separator is gone.
        if (mUserProfile.getRole().equalsIgnoreCase(""))
        {
            roleDepartmentSeperator.setVisibility(View.GONE);
            role.setVisibility(View.GONE);
        }else {
            role.setText(mUserProfile.getRole());

        }
        if (mUserProfile.getDepartment().equalsIgnoreCase(""))
        {
            roleDepartmentSeperator.setVisibility(View.GONE);
            department.setVisibility(View.GONE);

        }else {
            department.setText(mUserProfile.getDepartment());

        }
        // With no avatar file name, the avatar is a drawable built from the formatted name.
        // Otherwise the downloader loads the user's picture from cache or DB and shows the bundled
        // avatar image as a placeholder.
        if(mUserProfile.getAvtarFileName().equalsIgnoreCase("")){
           avatar.setImageDrawable(MCUtil.getReversedTextDrawable(actContext, username));
        }else{
            UserAvtarDownloader avtarDownloader = UserAvtarDownloader.getInstance();
            avtarDownloader.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar));
            avtarDownloader.fetchUserAvtarFromCacheOrDB(mUserProfile.getUserId(), avatar, username, true);
        }
        if (lastLoginTime == null) {
            lastLoginTime =  MCFHelper.getInstance(actContext).getHomeScreenDateFormate(MobileCare.getAppUser().getLastLoginTimeMs());
        }

        // An empty formatted time hides the last-sign-in line altogether.
        if (lastLoginTime != null && lastLoginTime.equalsIgnoreCase("")){
            last_sign.setVisibility(View.GONE);
        }else {
            last_sign.setText(actContext.getString(R.string.last_signed_in) + " " + lastLoginTime);

        }
        // Reads local storage on the UI thread, so the list shows cached data before the onResume
        // tasks sync anything.
        displayNotifications();
    }

    /**
     * Clearing the flag makes updateStatusIcon and PopulateNotifications skip view updates once
     * the fragment is no longer visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        isFragmentVisible = false;
    }

    /**
     * Unregisters what onResume registered, passing the same listener object, so controller
     * callbacks stop reaching this fragment while it is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        MCController.getInstance().removeHomeViewListener();
        MCController.getInstance().removeAutoRefreshListener(mAutoRefreshListener);
        instance = null;
    }

    /**
     * Re-registers the controller listeners and starts a sync and a foreground contact refresh
     * each time the fragment resumes. On Android 9 and above it also asks for overlay permission,
     * and on 12 and above for phone-state and notification permission.
     */
    @Override
    public void onResume() {
        super.onResume();

        setNotificationBackground();
        if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY) {
            // Only in unify mode: fetches status for every user who appears in the unread-message
            // and chat maps.
            fetchLatestContactStatus();
        }
        instance = this;
        // Static field shared with the menu adapter, so its value applies to every screen that
        // reads it.
        MCHomeMenuAdapter.MENU_SELECTED_ITEM = 1;
        // The SIP status is forced true only on the path where the profile is loaded here.
        if(mUserProfile == null){
            mUserProfile = MobileCare.getAppUser();
            MobileCare.getAppUser().setCurrentSIPStatus(true);
        }
        setUserStatus(mUserProfile);
        MCController.getInstance().setHomeViewListener(new HomeViewListener());
        // PopulateNotifications syncs from the server and redraws when it finishes.
        // RefreshContactsTask copies the list that onStart already built, so its refresh covers
        // the senders shown before the sync.
        new PopulateNotifications().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new RefreshContactsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);	//from onResume
        // Creating the listener once keeps one object, which onPause can then remove by reference.
        if (mAutoRefreshListener == null) {
            mAutoRefreshListener = new HomeRecipientsRefreshListener();
        }
        MCController.getInstance().setAutoRefreshListener(mAutoRefreshListener);

        // Ask for overlay permission from user -- Req in Android 9.0 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (!PermissionHelper.validateDrawOverOtherApps(actContext)) {
                PermissionHelper.displayOverlayDetectDialog(actContext);
            }
            // Ask for Phone state read permission from user -- Req in Android 12 and above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PermissionHelper.checkPhoneStatePermissions(actContext, new PermissionHelper.MCPermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        PermissionHelper.checkPostNotificationPermission(new PermissionHelper.MCPermissionListener() {
                            @Override
                            public void onPermissionGranted() {

                            }
                            @Override
                            public void onPermissionReject() {

                            }
                        });
                    }

                    @Override
                    public void onPermissionReject() {

                    }
                });
            }
        }
    }

    /**
     * Looks up and wires the views from getView(), so it needs the view from onCreateView; onStart
     * calls it each time the fragment starts. Locate, patients, popup position and freemium
     * controls are set up according to the user and licence.
     */
    public void initviews() {
        mStatusIcon = (ImageView) getView().findViewById(R.id.user_status_icon);
        mStatusIcon.setOnClickListener(this);

        mLocateIcon = (ImageView)getView().findViewById(R.id.locate);
        mLocateIcon.setOnClickListener(this);
        mLocateText = (TextView)getView().findViewById(R.id.locate_text);
        mLocateText.setOnClickListener(this);
        mLocateMsg = (TextView)getView().findViewById(R.id.locate_msg);
        mLocateMsg.setOnClickListener(this);

        // Locate controls are made visible only for department "patient", in any letter case; for
        // other users they keep their layout default.
        if(MobileCare.getAppUser().getDepartment().equalsIgnoreCase("patient")){
            mLocateIcon.setVisibility(View.VISIBLE);
            mLocateText.setVisibility(View.VISIBLE);
            mLocateMsg.setVisibility(View.VISIBLE);
        }

        mStatusHeaderText = (TextView) getView().findViewById(R.id.status_header_text);

        parentLayout = (LinearLayout) getView().findViewById(R.id.home_screen_parent);

        mNotificationListView = (ListView) getView().findViewById(R.id.notification_list);
        mNoNotificationView = (ImageView) getView().findViewById(R.id.no_notification_view);
        name = (TextView) getView().findViewById(R.id.name);
        role = (TextView) getView().findViewById(R.id.role);
        department = (TextView) getView().findViewById(R.id.department_text);
        last_sign = (TextView) getView().findViewById(R.id.last_sign);

        notificationCountView = (TextView) getView().findViewById(R.id.notification_count);
        avatar = (ImageView) getView().findViewById(R.id.avatar);

        avatar.setOnClickListener(this);
        getView().findViewById(R.id.call).setOnClickListener(this);
        getView().findViewById(R.id.message).setOnClickListener(this);
        // The patients shortcut is active only in app mode 0 with eChart licensed and not expired;
        // otherwise it is removed from the layout.
        if(MobileCare.getAppMode() == 0
                && MCLicenseManager.isEchartEnabled() && !MCLicenseManager.isEchartExpired()){
            getView().findViewById(R.id.patients).setOnClickListener(this);
        }
        else
            getView().findViewById(R.id.patients).setVisibility(View.GONE);


        roleDepartmentSeperator = getView().findViewById(R.id.role_department_seperator);

        // Because initviews runs on every onStart, each start adds another listener. The null
        // check keeps the position captured at the first layout pass.
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (locationParent == null) {
                    locationParent = new int[2];
                    parentLayout.getLocationInWindow(locationParent);
                }
            }
        });

        fabMenu = (CustomFloatingActionsMenu) getView().findViewById(R.id.fab_menu);
        fabFreemiumInvite = (FloatingActionButton) getView().findViewById(R.id.fab_freemium_invite);
        fabContactSales = (FloatingActionButton) getView().findViewById(R.id.fab_contact_sales);
        fabLearnMore = (FloatingActionButton) getView().findViewById(R.id.fab_learn_more);

        // Only freemium users see the floating menu. Each action collapses the menu before opening
        // its screen, so the menu is closed on return.
        if(MobileCare.getAppUser().isFreemiumUser()){
            fabMenu.setVisibility(View.VISIBLE);

            fabFreemiumInvite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fabMenu.collapse();
                    MCInviteUserActivity.openActivity(actContext);
                }
            });

            fabContactSales.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fabMenu.collapse();
                    MCSalesSupportActivity.openActivity(actContext);
                }
            });

            fabLearnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fabMenu.collapse();

                    // Builds a two-card dialog. Each card cancels the dialog before opening either
                    // the tutorial file or the support video.
                    final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(actContext);
                    final View dialogLayout = actContext.getLayoutInflater().inflate(R.layout.dialog_layout_tutorial_video, null);

                    CardView learnMore = (CardView) dialogLayout.findViewById(R.id.learn_more);
                    CardView videoTutorial = (CardView) dialogLayout.findViewById(R.id.mobilecare_video);

                    dialogBuilder.setView(dialogLayout);
                    final AlertDialog alertDialog = dialogBuilder.create();

                    learnMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.cancel();
                            SettingsListFragment.showTutorialFile(actContext);
                        }
                    });

                    videoTutorial.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.cancel();
                            MCUtil.displaySupportVideoActivity(actContext);
                        }
                    });

                    alertDialog.show();
                }
            });

        }else{
            fabMenu.setVisibility(View.GONE);
        }
    }


    /**
     * SIP registration callbacks call this from a worker thread, so the work is posted to the UI
     * thread. It does nothing once the fragment has stopped. It tells the status listener with
     * true, and it redraws the header only for "Available", choosing the tele-medicine look if
     * that flag is set; other statuses leave the header as it was.
     */
    private void updateStatusIcon() {
        actContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!isFragmentVisible) {
                    return;
                }
                if(mStatusChangeCallback != null){
                    mStatusChangeCallback.onStatusChange(true);
                }
                if(actContext != null){
                    UserProfile mUserProfile = MobileCare.getAppUser();
                    if(mUserProfile.getCurrentMCStatus().equals("Available")){
                        if(mUserProfile.isTeleMedicineStatus()){
                            mStatusIcon.setImageResource(R.drawable.tele_medicine);
                            // lbl_status_prefix is a format string; the status word is wrapped in
                            // a font tag with the colour from resources, and Html.fromHtml turns
                            // the markup into styled text.
                            String statusText = String.format(actContext.getString(R.string.lbl_status_prefix)," "+actContext.getString(R.string.on)+" <font color='"+actContext.getResources().getColor(R.color.orange)+"'>"+actContext.getString(R.string.lbl_status_video_visit)+ "</font>");
                            mStatusHeaderText.setText(Html.fromHtml(statusText));
                        }else{
                            mStatusIcon.setImageResource(R.drawable.green_circle);
                            String statusText = String.format(actContext.getString(R.string.lbl_status_prefix),"<font color='"+actContext.getResources().getColor(R.color.online_green)+"'>"+actContext.getString(R.string.lbl_status_online)+"</font>");
                            mStatusHeaderText.setText(Html.fromHtml(statusText));

                        }
                    }

                }
            }
        });
    }

    /**
     * Applies the new status to the profile and header before the server confirms it. The task
     * gets the old status and old tele-medicine flag so it can roll back. Example: Available to
     * Busy shows red at once; if the server call fails, the task puts back "Available" and the old
     * flag, and mHandler case 0 redraws.
     */
    private void changeStatus(String currentStatus, boolean teleMedicine) {
        String previousStatus = mUserProfile.getCurrentMCStatus();
        boolean previousTeleMedicine = mUserProfile.isTeleMedicineStatus();
        mUserProfile.setCurrentMCStatus(currentStatus);
        mUserProfile.setTeleMedicineStatus(teleMedicine);
        setUserStatus(mUserProfile);
        // The constructor's first argument becomes the task's restore value, so the previous
        // status is passed here. The new status goes in as the execute parameter.
        UpdateStatusTask updateStatusTask = new UpdateStatusTask(previousStatus, teleMedicine);
        updateStatusTask.previousTelemedStatus = previousTeleMedicine;
        updateStatusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,currentStatus);
    }


    /**
     * Shows the status picker just under the window position of the status icon. The picker starts
     * at the parent layout's left edge, which locationParent records at the first layout. On
     * tablets its width is the screen width minus that x offset, for example 1200 - 300 = 900 px;
     * on phones it is full width.
     */
    public void showStatusChangePopup(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        actContext.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int[] location = new int[2];
        mStatusIcon.getLocationInWindow(location);

        Point mOffsetPoint = new Point();
        mOffsetPoint.x = locationParent[0];
        mOffsetPoint.y = location[1];

        // Fills the shared last-login cache with formatDateTime if it is still empty, so onStart
        // and showLastLoginDialog will reuse this format afterwards.
        if (lastLoginTime == null) {
            lastLoginTime = MCFHelper.getInstance(
                    actContext).formatDateTime(MobileCare
                    .getAppUser().getLastLoginTimeMs());        }

        LayoutInflater layoutInflater = (LayoutInflater) actContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = layoutInflater.inflate(R.layout.drop_header, null);
        if (MobileCare.sIsTablet) {
            // The fourth argument makes the popup focusable. Together with the background drawable
            // and outside-touchable, a tap outside the popup dismisses it.
            mStatusChangePopUp = new PopupWindow(v, displayMetrics.widthPixels - mOffsetPoint.x, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        }
        else {
            mStatusChangePopUp = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        }

        mStatusChangePopUp.setBackgroundDrawable(actContext.getResources().getDrawable(R.drawable.status_change_background));
        mStatusChangePopUp.setOutsideTouchable(true);
        mStatusChangePopUp.showAtLocation(v, Gravity.NO_GRAVITY, mOffsetPoint.x, mOffsetPoint.y);

        // The popup layout is inflated anew on each call, so these fields always point at the
        // latest popup. Their clicks go to onClick, which dismisses the popup before changing
        // status.
        mAwayStatusView = (ImageView) v.findViewById(R.id.img_away_status);
        mAwayStatusView.setOnClickListener(this);

        mOnlineStatusView = (ImageView) v.findViewById(R.id.img_online_status);
        mOnlineStatusView.setOnClickListener(this);

        mBusyStatusView = (ImageView) v.findViewById(R.id.img_busy_status);
        mBusyStatusView.setOnClickListener(this);

        mTeleMedStatusLayout = (RelativeLayout) v.findViewById(R.id.tele_medicine_layout);
        mTeleMedStatusView = (ImageView) v.findViewById(R.id.img_tm_status);
        mTeleMedStatusView.setOnClickListener(this);

        String role = MobileCare.getAppUser().getRole();
        // The tele-medicine option appears only in app mode 0 with video visit licensed and not
        // expired, and only for role PHYSICIAN in any case.
        if(MobileCare.getAppMode() == 0 && MCLicenseManager.isVideoVisitEnabled() && !MCLicenseManager.isVideoVisitExpired()){
            if(role != null && role.equalsIgnoreCase("PHYSICIAN")){
                mTeleMedStatusLayout.setVisibility(View.VISIBLE);
            }
        }

        showCurrentStatus(mUserProfile);
    }

    /**
     * Offers the picture options from imageOptions. The index is read against one of two layouts:
     * camera available is 0 camera, 1 gallery, 2 remove; camera unavailable is 0 gallery, 1
     * remove. Camera and gallery are refused with a toast while a call is active. Remove asks for
     * confirmation only when an avatar file name is set, and the dialog is dismissed after every
     * choice.
     */
    private void showImageChangePopup() {
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(actContext)
                .setItems(imageOptions, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                        if (!MCController.isCameraOptionAvailableForView()) {
                            switch (which) {
                                case 0:

                                     // for handling multi call
                                        if (MCController.getInstance().isCallMode() ) {
                                            Toast.makeText(actContext,
                                                    R.string.gallery_warning_during_call, Toast.LENGTH_SHORT).show();

                                        } else {

                                            openGallery();

                                        }

                                    break;

                                case 1:
                                    mUserProfile = MobileCare.getAppUser();
                                    if (!mUserProfile.getAvtarFileName().equalsIgnoreCase("")) {
                                        removeAvatar();
                                    }
                                    break;

                                default:
                                    break;
                            }
                        } else {

                            switch (which) {
                                case 0:

                                        if (MCController.getInstance().isCallMode() ) {
                                            Toast.makeText(actContext,
                                                    R.string.camera_warning_during_call, Toast.LENGTH_SHORT).show();

                                        } else {
                                            openCameraToCaptureImage();

                                        }

                                    break;
                                case 1:

                                        // for handling multi call
                                        if (MCController.getInstance().isCallMode() ) {
                                            Toast.makeText(actContext,
                                                    R.string.gallery_warning_during_call, Toast.LENGTH_SHORT).show();

                                        } else {

                                            openGallery();

                                        }

                                    break;
                                case 2:
                                    mUserProfile = MobileCare.getAppUser();
                                    if (!mUserProfile.getAvtarFileName().equalsIgnoreCase("")) {
                                        removeAvatar();
                                    }
                                    break;

                                default:
                                    break;
                            }
                        }

                        dialogInterface.dismiss();


                    }


                }).create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Starts the camera with a target file named by the current millisecond time in the upload
     * directory. Below Android M the file is passed as a file URI; on newer versions it goes
     * through the app's FileProvider with read and write granted to the camera package. If
     * building the path throws IOException, the error is logged and no camera is launched. The
     * result comes back as CAMERA_REQUEST.
     */
    private void openCameraToCaptureImage() {

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {
            mImageName = System.currentTimeMillis() + "";

            if (mAttechmentContoller == null) {
                mAttechmentContoller = MCAttechmentController.getInstance();
            }
            String sanitizeImagePath = mAttechmentContoller
                    .sanitizeImagePath(MCConstants.UPLOAD_FILE_PATH, mImageName);
            final File cameraFile = new File(sanitizeImagePath);
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                mImageUri = Uri.fromFile(cameraFile);
            } else {
                mImageUri = FileProvider.getUriForFile(actContext,
                        "com.fenranex.aconyx.mc.fileprovider", cameraFile);
                actContext.grantUriPermission("com.android.camera", mImageUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            // EXTRA_OUTPUT makes the camera write the full image to mImageUri, which
            // performCropping later reads.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
            cameraIntent.putExtra("return-data", true);
            try {
                startActivityForResult(cameraIntent, CAMERA_REQUEST);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(actContext,
                        R.string.access_to_camera_unavailable, Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            LogAdapter.trace("openCameraToCaptureImage", e);
        }
    }

    /**
     * Called after a camera or gallery result. A camera capture is first rotated and saved in
     * place, and on most manufacturers the last DCIM entry is removed. Whenever mImageUri is set,
     * the cropping library's activity is started with this fragment as the result target, so the
     * outcome returns under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void performCropping(int requestCode) {
        if (requestCode == CAMERA_REQUEST) {
            try {

                if (mAttechmentContoller == null) {
                    mAttechmentContoller = MCAttechmentController.getInstance();
                }
                mAttechmentContoller.RotateAndSaveBitmap(
                        MCConstants.UPLOAD_FILE_PATH, mImageName);

            } catch (IOException e) {
                LogAdapter.trace("performCropping", e);
            }
        }

        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setType("image/*");

        List<ResolveInfo> cropActivitiesList = actContext.getPackageManager().queryIntentActivities(cropIntent, 0);
        // After a camera capture, remove the last DCIM entry except on Samsung and ZTE devices.
        String mManufacturer = Build.MANUFACTURER;

        if ((requestCode == CAMERA_REQUEST) && (!mManufacturer.equalsIgnoreCase("samsung")) && (!mManufacturer.equalsIgnoreCase("zte"))) {
            MCUtil.deleteLastFromDCIM(actContext);
        }

        // The number of installed system crop activities picks the branch; either branch needs a
        // non-null mImageUri to crop anything.
        int size = cropActivitiesList.size();

        if (size == 0) {

            // With no crop activity installed and no image URI, a warning is shown and the
            // uncropped save finds no picture to save.
            if (mImageUri == null) {
                showToast(R.string.err_msg_crop_avtar);
                saveAvtarwithoutCropping(requestCode);
            }else {
                CropImage.activity(mImageUri).start(getView().getContext(), this);
            }

        } else {

            // With crop activities installed but no image URI, only an attachment error is shown
            // and nothing is saved.
            if (mImageUri == null) {
                Toast.makeText(actContext, R.string.err_msg_camera_attachment, Toast.LENGTH_LONG).show();
            } else {

                cropIntent.setData(mImageUri);
                cropIntent.putExtra("outputX", 200);
                cropIntent.putExtra("outputY", 200);
                cropIntent.putExtra("aspectX", 1);
                cropIntent.putExtra("aspectY", 1);
                cropIntent.putExtra("scale", true);
                cropIntent.putExtra("return-data", false);

                try {

                    if (mAttechmentContoller == null) {
                        mAttechmentContoller = MCAttechmentController.getInstance();
                    }

                    String sanitizeImagePath = mAttechmentContoller
                            .sanitizeImagePath(MCConstants.UPLOAD_FILE_PATH, System.currentTimeMillis() + "");

                    // Prepares tempCropURI the same way as the camera URI: a file URI below
                    // Android M, a FileProvider URI above.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        tempCropURI = Uri.fromFile(new File(sanitizeImagePath));
                    } else {
                        tempCropURI = FileProvider.getUriForFile(actContext,
                                "com.fenranex.aconyx.mc.fileprovider", new File(sanitizeImagePath));
                    }

                    cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempCropURI);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                CropImage.activity(mImageUri).start(getView().getContext(), this);
            }

        }
    }

    /*
     * Used when no crop activity is available: the image is only resized
     * to 200 x 200 before it is uploaded to the server.
     */

    private void saveAvtarwithoutCropping(int requestCode) {

        // A missing image URI ends the save here with no change to the profile or files.
        if (mImageUri == null) {
            return;
        }
        ByteArrayOutputStream stream = null;
        if (mAttechmentContoller == null) {
            mAttechmentContoller = MCAttechmentController.getInstance();
        }

        // A gallery URI is turned into a file path through the MediaStore DATA column. A null path
        // means the image has no local file, so a toast is shown and nothing is saved. For a
        // camera capture, the URI's path is used directly.
        if (requestCode == GALLERY_REQUEST && mImageUri != null) {

            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = actContext
                    .getContentResolver()
                    .query(mImageUri, filePathColumn, null,
                            null, null);
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            cursor.close();

            if (picturePath == null) {
                showToast(R.string.err_msg_picasa_upload_avtar);
                return;
            } else {
                // Both branches scale the source image to 200 x 200 before saving.
                stream = mAttechmentContoller.resizeGalleryImage(picturePath, 200, 200);
            }

        } else {
            stream = mAttechmentContoller.resizeGalleryImage(
                    mImageUri.getPath(), 200, 200);
        }

        // The saved name is fixed per user, for example user 42 gets "42.png", so the backup name
        // is "_42.png" whichever directory held the old picture.
        mImageName = MobileCare.getAppUser().getUserId() + ".png";

        try {

            File file = new File(mAttechmentContoller.sanitizeImagePath(
                    MCConstants.UPLOAD_FILE_PATH, MobileCare.getAppUser().getAvtarFileName()));

            boolean hadAvtarBefore = false;
            boolean isInUploadDir = false;

            // The previous avatar is kept as a backup by renaming it to "_" + the new avatar name,
            // in whichever directory holds it. The upload task later deletes this backup on
            // success, or renames it to the new avatar name on failure.
            if (file.exists()) {
                // User wanted to change the picture.
                hadAvtarBefore = true;
                isInUploadDir = true;
                file.renameTo(new File(mAttechmentContoller.sanitizeImagePath(
                        MCConstants.UPLOAD_FILE_PATH, "_" + mImageName)));
            } else {
                file = new File(mAttechmentContoller.sanitizeImagePath(
                        MCConstants.DOWNLOAD_FILE_PATH, MobileCare.getAppUser().getAvtarFileName()));

                if (file.exists()) {
                    // User wanted to change the picture.
                    hadAvtarBefore = true;
                    isInUploadDir = false;
                    file.renameTo(new File(mAttechmentContoller.sanitizeImagePath(
                            MCConstants.DOWNLOAD_FILE_PATH, "_" + mImageName)));
                }
            }

            // The stream is written under the new name; the path built next in the upload
            // directory is the file handed to the upload task.
            MCAttechmentController.getInstance().saveAvtarPicture(stream, mImageName);

            file = new File(mAttechmentContoller.sanitizeImagePath(
                    MCConstants.UPLOAD_FILE_PATH, mImageName));
            String filePath = file.getAbsolutePath();
            // The profile gets the new name before the upload, so the task and
            // updateProfilePicture resolve files under it even if the upload then fails.
            MobileCare.getAppUser().setAvtarFileName(mImageName);
            new UploadAvtarPictureAsynTask(hadAvtarBefore, isInUploadDir, mProfilePicCallBack)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filePath);
            // Redraws straight away; the upload task redraws again once it has finished.
            updateProfilePicture();
        } catch (IOException e) {
            LogAdapter.trace("saveAvtarwithoutCropping", e);
        }
    }

    /**
     * Posts the toast to the UI thread, so worker threads can call it too.
     */
    private void showToast(final int messageId) {
        actContext.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(MobileCare.app, messageId, Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    /**
     * Starts the system picker on external images; the choice comes back as GALLERY_REQUEST, and a
     * device with no picker gets a toast instead.
     */
    private void openGallery() {

        try {

            Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(pickPhoto, GALLERY_REQUEST);


        } catch (ActivityNotFoundException e) {
            Toast.makeText(actContext, R.string.gallery_app_not_available, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Routes each activity result by request code. Camera and gallery successes go on to
     * performCropping, and both refresh the avatar even when cancelled. Crop results store the
     * cropped URI, save and upload it, redraw, and delete the gallery temp copy. A
     * cropping-library error is logged and shown as a toast; a cancelled crop does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == CAMERA_REQUEST) {

            if (resultCode == Activity.RESULT_OK) {
                performCropping(requestCode);
            }
            updateProfilePicture();
        } else if (requestCode == GALLERY_REQUEST) {

            if (resultCode == Activity.RESULT_OK && data.getData() != null) {
                Uri imgUri = data.getData();
                // The picked URI is converted to one with a content authority; that converted URI
                // is the one cropped and later deleted by deleteTempImage.
                tempImageUri = MCUtil.getImageUrlWithAuthority(actContext, imgUri);

                mImageUri = tempImageUri;

                performCropping(requestCode);
            }
            updateProfilePicture();
        } else if (requestCode == CROP_REQUEST) {

            if (resultCode == Activity.RESULT_OK) {
                mImageUri = tempCropURI;
                saveCroppedAvtar(null);
                updateProfilePicture();
                deleteTempImage();
            }
        }
        else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The library result is read before checking resultCode, because the error branch
            // needs result.getError().
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                mImageUri = result.getUri();
                saveCroppedAvtar(null);
                updateProfilePicture();
                deleteTempImage();

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                LogAdapter.trace(TAG, result.getError());
                showToast(R.string.err_msg_crop_avtar);
            }
        }
    }

    /**
     * Saves the cropped image at mImageUri and starts the upload. It decodes the image into a
     * bitmap, compresses it, names it userId + ".png", backs up the old avatar with a "_" prefix
     * and sets the new name on the profile. Unlike saveAvtarwithoutCropping it does not redraw the
     * avatar itself; onActivityResult does that afterwards.
     */
    private void saveCroppedAvtar(Bundle onCreateBundle) {

        ByteArrayOutputStream stream = null;

        if (mAttechmentContoller == null) {
            mAttechmentContoller = MCAttechmentController.getInstance();
        }
        try {

            // compress the cropped image
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(actContext.getContentResolver(), mImageUri);
            // If reading the bitmap fails, nothing is saved or uploaded.
            stream = mAttechmentContoller.compressPhoto(bitmap);

        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // Fixed per-user name; the backup renames below and the upload task's rollback both rely
        // on this exact name.
        mImageName = MobileCare.getAppUser().getUserId() + ".png";

        try {

            File file = new File(mAttechmentContoller.sanitizeImagePath(
                    MCConstants.UPLOAD_FILE_PATH, MobileCare.getAppUser().getAvtarFileName()));

            boolean hadAvtarBefore = false;
            boolean isInUploadDir = false;

            // Same backup scheme as in saveAvtarwithoutCropping: rename to "_" + new name in the
            // upload directory first, otherwise in the download directory.
            if (file.exists()) {
                // User wanted to change the picture.
                hadAvtarBefore = true;
                isInUploadDir = true;
                file.renameTo(new File(mAttechmentContoller.sanitizeImagePath(
                        MCConstants.UPLOAD_FILE_PATH, "_" + mImageName)));
            } else {
                file = new File(mAttechmentContoller.sanitizeImagePath(
                        MCConstants.DOWNLOAD_FILE_PATH, MobileCare.getAppUser().getAvtarFileName()));

                if (file.exists()) {
                    // User wanted to change the picture.
                    hadAvtarBefore = true;
                    isInUploadDir = false;
                    file.renameTo(new File(mAttechmentContoller.sanitizeImagePath(
                            MCConstants.DOWNLOAD_FILE_PATH, "_" + mImageName)));
                }
            }

            /*This stream we get from compressPhoto() above in code*/
            MCAttechmentController.getInstance().saveAvtarPicture(stream, mImageName);

            file = new File(mAttechmentContoller.sanitizeImagePath(
                    MCConstants.UPLOAD_FILE_PATH, mImageName));
            String filePath = file.getAbsolutePath();
            // The profile is updated before the upload result is known; the task's rollback
            // restores files but leaves this name in place.
            MobileCare.getAppUser().setAvtarFileName(mImageName);
            new UploadAvtarPictureAsynTask(hadAvtarBefore, isInUploadDir, mProfilePicCallBack)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filePath);
        } catch (IOException e) {
            LogAdapter.trace("saveCroppedAvtar", e);
        }
    }

    /**
     * Reloads the profile from the app user, so changes made elsewhere, such as a new avatar name,
     * are shown. It draws either the name-based text drawable or the cached or stored picture.
     */
    private void updateProfilePicture() {
        mUserProfile = MobileCare.getAppUser();
        String username  
                = MCUtil.formatName(mUserProfile.getTitle(), mUserProfile.getFirstName(), mUserProfile.getLastName());

        if(mUserProfile.getAvtarFileName().equalsIgnoreCase("")){
            avatar.setImageDrawable(MCUtil.getReversedTextDrawable(actContext, username));
        }else{
            UserAvtarDownloader avtarDownloader = UserAvtarDownloader.getInstance();
            avtarDownloader.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(), R.drawable.avatar));
            avtarDownloader.fetchUserAvtarFromCacheOrDB(mUserProfile.getUserId(), avatar, username, true);
        }

    }

    /**
     * Uploads the new avatar and then settles the "_" backup made by the save step. The two flags
     * from the save step tell it whether a backup exists and which directory holds it. Worked
     * example for user 42 with an old picture in the upload directory: on success "_42.png" is
     * deleted; on failure the new "42.png" is deleted and "_42.png" is renamed back to "42.png".
     */
    public class UploadAvtarPictureAsynTask extends AsyncTask<String, Void, Boolean> {
        private boolean status = false;
        private boolean hadAvtarBefore;
        private boolean isInUploadDir;
        private UserAccountFragment.OnProfilePicUpdateListener mProfilePicCallBack;

        public UploadAvtarPictureAsynTask(
                boolean hadAvtarBefore,
                boolean isInUploadDir,
                UserAccountFragment.OnProfilePicUpdateListener callback){
            this.hadAvtarBefore = hadAvtarBefore;
            this.isInUploadDir = isInUploadDir;
            this.mProfilePicCallBack = callback;
        }

        /**
         * Sends the file at params[0] to the server under the outer mImageName, read when the task
         * runs. Any NetworkException or IOException leaves status false, which onPostExecute
         * treats as a failed upload.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                status = MCController.getInstance().changeUserAvatarPicture(params[0], mImageName);
            } catch (NetworkException | IOException e) {
                LogAdapter.trace("UploadAvtarPictureAsynTask", e);
            }
            return status;
        }

        /**
         * Runs on the UI thread. Success updates the avatar timestamp in storage and deletes the
         * backups in both directories. Failure deletes the new upload-directory file and restores
         * the backup, if any, into the directory it came from. After either outcome the user's
         * cache entry is rebuilt from whichever file now exists, the listener is told, and the
         * avatar is redrawn.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            String userId = MobileCare.getAppUser().getUserId();
            MCAttechmentController controller = MCAttechmentController.getInstance();
            if(result){
                Toast.makeText(MobileCare.app,
                        MobileCare.app.getString(R.string.success_msg_upload_avtar),
                        Toast.LENGTH_SHORT).show();

                try {
                    MobileCare.getMCStorage().updateAvtarLUT(userId, System.currentTimeMillis());

                    File file = new File(controller.sanitizeImagePath(
                            MCConstants.UPLOAD_FILE_PATH, "_" + MobileCare.getAppUser().getAvtarFileName()));
                    if (file.exists()) {
                        file.delete();
                    }

                    file = new File(controller.sanitizeImagePath(
                            MCConstants.DOWNLOAD_FILE_PATH, "_" + MobileCare.getAppUser().getAvtarFileName()));
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (UnavailableStorageException | IOException e) {
                    LogAdapter.trace("UploadAvtarPictureAsynTask", e);
                }

            }else{
                Toast.makeText(MobileCare.app,
                        MobileCare.app.getString(R.string.err_msg_upload_avtar),
                        Toast.LENGTH_SHORT).show();

                try {
                    String sanitizeImagePath = controller
                            .sanitizeImagePath(MCConstants.UPLOAD_FILE_PATH, MobileCare.getAppUser().getAvtarFileName());
                    File file = new File(sanitizeImagePath);
                    if (file.exists()) {
                        file.delete();
                    }

                    // With no earlier picture there is no backup to restore, so after a failed
                    // first upload no file remains under the profile's avatar name.
                    if (hadAvtarBefore) {
                        if (isInUploadDir) {
                            new File(controller.sanitizeImagePath(
                                    MCConstants.UPLOAD_FILE_PATH,
                                    "_" + MobileCare.getAppUser().getAvtarFileName()))
                                    .renameTo(new File(controller.sanitizeImagePath(
                                            MCConstants.UPLOAD_FILE_PATH,
                                            MobileCare.getAppUser().getAvtarFileName())));

                            file = new File(controller
                                    .sanitizeImagePath(MCConstants.DOWNLOAD_FILE_PATH,
                                            "_" + MobileCare.getAppUser().getAvtarFileName()));
                            if (file.exists()) {
                                file.delete();
                            }
                        } else {
                            new File(controller
                                    .sanitizeImagePath(MCConstants.DOWNLOAD_FILE_PATH,
                                            "_" + MobileCare.getAppUser().getAvtarFileName()))
                                    .renameTo(new File(controller.sanitizeImagePath(
                                            MCConstants.DOWNLOAD_FILE_PATH,
                                            MobileCare.getAppUser().getAvtarFileName())));

                            file = new File(controller.sanitizeImagePath(
                                    MCConstants.UPLOAD_FILE_PATH, "_" + MobileCare.getAppUser().getAvtarFileName()));
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                } catch (IOException e) {
                    LogAdapter.trace("UploadAvtarPictureAsynTask", e);
                }

            }

            // The cache entry is dropped first so a stale bitmap cannot survive. It is refilled
            // from the upload directory if the file is there, otherwise from the download
            // directory.
            UserAvtarDownloader avtarDownloader = UserAvtarDownloader.getInstance();
            avtarDownloader.removeAvtarFromCache(userId);

            try {
                File file = new File(controller.sanitizeImagePath(
                        MCConstants.UPLOAD_FILE_PATH, MobileCare.getAppUser().getAvtarFileName()));
                if(file.exists()){
                    avtarDownloader.addAvtarToCache(userId, controller.openAttachment(MCConstants.UPLOAD_FILE_PATH, MobileCare.getAppUser().getAvtarFileName()));
                }else{
                    file = new File(controller.sanitizeImagePath(
                            MCConstants.DOWNLOAD_FILE_PATH, MobileCare.getAppUser().getAvtarFileName()));
                    if(file.exists()){
                        avtarDownloader.addAvtarToCache(userId, controller.openAttachment(MCConstants.DOWNLOAD_FILE_PATH, MobileCare.getAppUser().getAvtarFileName()));
                    }
                }

            } catch (IOException e) {
                LogAdapter.trace("UploadAvtarPictureAsynTask", e);
            }
            if(mProfilePicCallBack != null){
                mProfilePicCallBack.onProfilePicUpdateListener();
            }

            updateProfilePicture();

        }
    }

    /**
     * Sends a presence change to the server and, on failure, restores the values captured by
     * changeStatus. currentStatus holds the status to restore, telemedStatus the new tele-medicine
     * flag sent to the server, and previousTelemedStatus the flag to restore.
     */
    public class UpdateStatusTask extends AsyncTask<String, Void, Boolean> {
        private String currentStatus;
        private boolean telemedStatus;
        private boolean previousTelemedStatus;

        public UpdateStatusTask(String currentStatus, boolean telemedStatus) {
            this.currentStatus = currentStatus;
            this.telemedStatus = telemedStatus;
        }

        /**
         * params[0] is the new status; a network or IO exception counts as a failed change.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;
            try {
                result = MCController.getInstance().changeStatus(params[0], telemedStatus);
            } catch (NetworkException | IOException e) {
                LogAdapter.trace("UpdateStatusTask", e);
            }
            return result;
        }

        /**
         * Success posts message 1, which notifies the listener, refreshes the adapter and shows a
         * toast, and then rebuilds the list from storage. Failure writes the old values back into
         * the profile and posts message 0 to redraw the header from them.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                mHandler.sendEmptyMessage(1);
                displayNotifications();
            } else {
                // restore the previous status
                mUserProfile.setCurrentMCStatus(currentStatus);
                mUserProfile.setTeleMedicineStatus(previousTelemedStatus);
                // Message 0 redraws the header from the restored profile.
                mHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Deletes the gallery temp URI through the content resolver. A null URI is skipped, and any
     * exception is only logged so the avatar flow goes on.
     */
    private void deleteTempImage(){
        try {
            if(tempImageUri != null) {
                actContext.getContentResolver().delete(tempImageUri, null, null);
            }
        }catch(Exception e){
            LogAdapter.trace(TAG, e);
        }
    }


    /**
     * Asks for confirmation before removing the avatar. Yes vibrates, dismisses the dialog and
     * starts the server removal in the background; No only vibrates and dismisses.
     */
    private void removeAvatar() {

        final MCCustomDialog alertDialog = new MCCustomDialog(actContext, MCCustomDialog.TYPE_CONFIRM, false, R.string.title_delete_picture, R.string.msg_delete_picture);
        alertDialog.setConfirmationText(R.string.yes);
        alertDialog.setCancelText(R.string.no);

        alertDialog.setOnConfirmationListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                alertDialog.dismiss();
                new RemoveAvatarPictureAsyncTask()
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        alertDialog.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Asks the server to remove the avatar and, when it succeeds, clears every local copy before
     * resetting the profile. A network or IO error leaves status false and only an error toast is
     * shown.
     */
    public class RemoveAvatarPictureAsyncTask extends AsyncTask<String, Void, Boolean> {
        boolean status = false;

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                status = MCController.getInstance().removeUserAvatarPicture();
            } catch (IOException | NetworkException ie) {
                LogAdapter.trace("RemoveAvatarPictureAsyncTask", ie);
            }
            return status;
        }

        /**
         * The files are deleted using the current avatar name, so this must happen before the name
         * is cleared further down. A storage exception skips the remaining cleanup inside the try,
         * but the profile name is still cleared and the success toast shown.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if(result){
                try {
                    String uId = MobileCare.getAppUser().getUserId();
                    UserAvtarDownloader.getInstance().removeAvtarFromCache(uId);
                    MobileCare.getMCAvtarStorage().removeAvatar(uId);
                    MobileCare.getMCStorage().resetAvtarLUT(uId);
                    //remove saved avatar file from app's dir
                    if (mAttechmentContoller == null) {
                        mAttechmentContoller = MCAttechmentController.getInstance();
                    }

                    try {
                        String sanitizeImagePath = mAttechmentContoller
                                .sanitizeImagePath(MCConstants.UPLOAD_FILE_PATH, MobileCare.getAppUser().getAvtarFileName());
                        File file = new File(sanitizeImagePath);
                        if (file.exists()) {
                            file.delete();
                        }

                        sanitizeImagePath = mAttechmentContoller
                                .sanitizeImagePath(MCConstants.DOWNLOAD_FILE_PATH, MobileCare.getAppUser().getAvtarFileName());
                        file = new File(sanitizeImagePath);
                        if (file.exists()) {
                            file.delete();
                        }

                    } catch (IOException e) {
                        LogAdapter.trace("RemoveAvatarPictureAsyncTask", e);
                    }

                } catch (UnavailableStorageException use) {
                    LogAdapter.trace("RemoveAvatarPictureAsyncTask", use);
                }

                Toast.makeText(actContext,
                        R.string.success_msg_remove_avtar, Toast.LENGTH_SHORT).show();
                // Setting the name to "" makes onStart and updateProfilePicture draw the
                // name-based text avatar from now on.
                mUserProfile = MobileCare.getAppUser();                // Updating user model again.
                mUserProfile.setAvtarFileName("");

                if(mUserProfile.getAvtarFileName().equalsIgnoreCase("")){
                avatar.setImageDrawable(MCUtil.getReversedTextDrawable(actContext,
                            MCUtil.formatName(mUserProfile.getTitle(),
                                    mUserProfile.getFirstName(),
                                    mUserProfile.getLastName())));
                }
                if(mProfilePicCallBack != null){
                    mProfilePicCallBack.onProfilePicUpdateListener();
                }

            }else{
                Toast.makeText(actContext,
                        R.string.err_msg_remove_avtar, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Maps left-menu item ids to their screens, passing the host activity's class name as the
     * caller where the target accepts one. Home does nothing because this is the home screen, and
     * ids not listed are ignored. Video visit opens one of two screens: role "TCC STAFF" in any
     * case gets MCVideoVisit, every other role the doctor view.
     */
    public void onHomeMenuItemClick(int menuItemId) {
        if (menuItemId == R.id.menu_item_home) {
            // already on the home screen
        } else if (menuItemId == R.id.menu_item_contacts) {
            MCAllContact.actionMCAllContact(actContext, actContext.getClass().getName(), 0);
        } else if (menuItemId == R.id.menu_item_ph_book_contacts) {
            MCAnyDocContact.actionMCAnyDocContact(actContext, actContext.getClass().getName(), 6);
        } else if (menuItemId == R.id.menu_item_messages) {
            MCPagerListScreen.actionMCMessage(actContext, actContext.getClass().getName());
        } else if (menuItemId == R.id.menu_item_chat) {
            MCChatHomeScreen.actionMCChat(actContext, actContext.getClass().getName());
        } else if (menuItemId == R.id.menu_item_phone) {
            MCCallDialScreen.actionMCCallDialScreen(actContext, actContext.getClass().getName());
        } else if (menuItemId == R.id.menu_item_call_logs) {
            MCCallLogScreen.actionMCCallLog(actContext, actContext.getClass().getName());
        } else if (menuItemId == R.id.menu_item_my_meetings) {
            MCMyMeetingsScreen.actionMyMeetings(actContext);
        } else if (menuItemId == R.id.menu_item_oncall) {
            MCOnCall.actionOnCall(actContext, actContext.getClass().getName());
        } else if (menuItemId == R.id.menu_item_patients) {
            MCPatientListScreen.actionPatientList(actContext, actContext.getClass().getName());
        } else if (menuItemId == R.id.menu_item_workflow) {
            PatientListWithWorkFlowActivity.openActivity(actContext);
        } else if (menuItemId == R.id.menu_item_video_visit) {
            String role = MobileCare.getAppUser().getRole();
            if(role != null && role.equalsIgnoreCase("TCC STAFF")){
                MCVideoVisit.actionVideoVisit(actContext, actContext.getClass().getName());
            }else{
                MCVideoVisitDr.actionMCVideoVisitDr(actContext, actContext.getClass().getName());
            }
        } else if (menuItemId == R.id.menu_item_alerts) {
            MCAlertListScreen.actionMCAlert(actContext, actContext.getClass().getName());
        } else if (menuItemId == R.id.menu_item_personal_reach) {
            MCPersonalReach.actionMCPersonalReach(actContext, actContext.getClass().getName());
        } else if (menuItemId == R.id.menu_item_settings) {
            MCSettings.actionSettings(actContext, actContext.getClass().getName());
        } else if (menuItemId == R.id.menu_item_logout) {
            MCUtil.logOut(actContext);
        } else if (menuItemId == R.id.menu_item_staff_assignment) {
            MCStaffAssignment.actionMCStaffAssignment(actContext);
        }
    }

    /**
     * Every click vibrates first. Each status icon dismisses the popup and calls changeStatus;
     * tele-medicine is sent as "Available" with the flag set. Call opens the dialer on tablets and
     * the call log on phones. The avatar asks for camera permission before showing any picture
     * option, so even gallery and remove need that grant.
     */
    @Override
    public void onClick(View v) {
        MCUtil.performClickVibrate();
        int id = v.getId();
        if (id == R.id.ic_tablet_header_left) {
            mHeaderCallBack.onHeaderButtonClikListener(R.id.ic_tablet_header_left);
        } else if (id == R.id.user_status_icon) {
            showStatusChangePopup();
        } else if (id == R.id.img_away_status) {
            mStatusChangePopUp.dismiss();
            changeStatus("Away", false);
        } else if (id == R.id.img_online_status) {
            mStatusChangePopUp.dismiss();
            changeStatus("Available", false);
        } else if (id == R.id.img_busy_status) {
            mStatusChangePopUp.dismiss();
            changeStatus("Busy", false);
        } else if (id == R.id.img_tm_status) {
            mStatusChangePopUp.dismiss();
            changeStatus("Available", true);
        } else if (id == R.id.locate || id == R.id.locate_text || id == R.id.locate_msg) {
            MCLocateDoctors.actionMCLocate(actContext, 0);
        } else if (id == R.id.call) {
            if(MobileCare.sIsTablet){
                MCCallDialScreen.actionMCCallDialScreen(actContext, getClass().getName());
            }else{
                MCCallLogScreen.actionMCCallLog(actContext, getClass().getName());
            }
        } else if (id == R.id.message) {
            MCPagerListScreen.actionMCMessage(actContext, getClass().getName());
        } else if (id == R.id.patients) {
            MCPatientListScreen.actionPatientList(actContext, getClass().getName());
        } else if (id == R.id.avatar) {
            PermissionHelper.checkCameraPermission(actContext, new PermissionHelper.MCPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    showImageChangePopup();
                }

                @Override
                public void onPermissionReject() {

                }
            });
        }

    }



    /**
     * The toolbar's home button is forwarded to the header callback with the same id the tablet
     * header button uses, so both take one path.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MCUtil.performClickVibrate();
        int id = item.getItemId();
        if (id == android.R.id.home) {
            mHeaderCallBack.onHeaderButtonClikListener(R.id.ic_tablet_header_left);
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Set when registration is started, and onStart checks it so registration happens at most once
     * per fragment instance.
     */
    private boolean isRegistrationDone;

    /**
     * A single Thread object per fragment; a Thread can be started only once, which is why
     * registerSipServer and onStart rely on isRegistrationDone. Looper.prepare gives this worker
     * thread a message queue before registerSip runs. A SipRegistrationException's message is
     * shown as a toast on the UI thread; other exceptions are only logged.
     */
    private Thread registerThread = new Thread(){

        @Override
        public void run() {
            try {
                Looper.prepare();
                MCController.getInstance().registerSip("", new RegistrationListener());

            } catch (SipRegistrationException sre) {
                LogAdapter.trace("Sip Registration exception", sre);
                showToast(sre.getMessage());
            } catch (Exception e) {
                LogAdapter.trace("Exception in Sip Registration", e);
            }
        }

    };

    /**
     * Called by the notification adapter after it drops a row. An out-of-range position or a list
     * that was never built is ignored. The unseen counts of the remaining items are summed again
     * for the header and launcher badge; for example, counts 2, 3 and 1 with index 1 removed give
     * 3. An empty list switches to the no-notifications view.
     */
    public void removeItemFromNotificationList(int position){
        if(notificationList == null || position >= notificationList.size())
            return;
        // Locks on the list object while removing and summing. displayNotifications replaces
        // notificationList with a new object, so the lock covers only the list in place at that
        // moment.
        synchronized (notificationList) {
            notificationList.remove(position);
            int count = 0;
            for(MCNotificationDetails details : notificationList){
                count += details.getUnseenCount();
            }

            notificationCountView.setText("" + count);
            ShortcutBadger.applyCount(MobileCare.app, count);
        }
        notificationAdapter.notifyDataSetChanged();

        if(notificationList.isEmpty())
            showNoNotificationView();
    }

    /**
     * Receives SIP registration progress. Each callback only logs its messages, joined, on the UI
     * thread. Done and failed both save the SIP outcome and call updateStatusIcon, and a
     * successful registration in unify mode also fetches chat sessions.
     */
    private class RegistrationListener implements SipRegistrationListener
    {
        /**
         * Despite its name, this method only writes an info log on the UI thread; no toast
         * appears.
         */
        private void showToast(final String message1, final String message2)
        {
            actContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogAdapter.info(message1 + message2);
                }
            });
        }

        @Override
        public void onRegistering(String message) {
            showToast(actContext.getString(R.string.registering_with_sip), message);
        }

        @Override
        public void onRegistrationDone(String message) {
            showToast(actContext.getString(R.string.registration_done), message);
            saveSipStatus(true);
            updateStatusIcon();

            if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY) {
                try {
                    new FetchChatSessionsTask(MobileCare.app.getApplicationContext(), false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {
                    LogAdapter.trace("Couldn't update chat sessions!", e);
                }
            }

        }

        @Override
        public void onRegistrationFailed(String message, int responseCode, String reason) {
            // Logs the response code and reason as "code: reason" before storing the failed
            // status.
            showToast(actContext.getString(R.string.registration_failed), responseCode + ": " + reason);
            saveSipStatus(false);
            updateStatusIcon();
        }
    }

    /**
     * Registers with the SIP server on a background thread.
     */
    public void registerSipServer()
    {
        // During a call the method returns before setting isRegistrationDone, so a later onStart
        // can still start registration.
        if(MCController.getInstance().isCallMode())
        {
        	return;
        }
        // The flag is set before start so onStart cannot start the same Thread a second time. The
        // thread is then handed to MCController for its own use.
        isRegistrationDone = true;
        registerThread.start();
        MCController.getInstance().setRegisterThread(registerThread);
    }

    /*
     * To show Toast on UI thread
     */
    private void showToast(final String message)
    {
        // String variant of showToast; worker threads such as registerThread use it to reach the
        // UI thread.
        actContext.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(MobileCare.app, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Refreshes presence for users who sent the listed notifications, then redraws the list if it
     * is still visible. The Boolean parameter tells the controller whether the refresh was asked
     * for in the foreground: onResume passes true and the auto-refresh listener false.
     */
    public class RefreshContactsTask extends AsyncTask<Boolean, Void, Void> {

        private ArrayList<MCNotificationDetails> notifications;

        @Override
        protected void onPreExecute() {
            // Copies the list on the UI thread so the background step reads a fixed copy even if
            // displayNotifications swaps notificationList meanwhile.
            super.onPreExecute();
            if (notificationList != null) {
                notifications = new ArrayList<>(notificationList);
            }
        }

        @Override
        protected Void doInBackground(Boolean... isForegroundRequest) {
            // This runs on a background thread and reads a copy of notificationList taken when the
            // task started. An empty or not-yet-built list skips the refresh entirely.
            if(notifications == null || notifications.size() == 0) {
                return null;
            }
            // Only sender ids containing "@" are sent, each once. For example, senders "a@x", "b",
            // "a@x" give ["a@x"].
            ArrayList<String> userIds = new ArrayList<>();
            for(MCNotificationDetails details : notifications){
                String senderId = details.getSenderId();
                if(senderId.contains("@") && !userIds.contains(senderId))
                    userIds.add(senderId);
            }

            try {
                MCController.getInstance().refreshContactStatus(isForegroundRequest[0], userIds);

                if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY) {
                    // In unify mode the chat contacts are also reloaded from the DB, here on the
                    // background thread.
                    updateChatUsersStatus();
                }
            } catch (NetworkException | AddressbookException | IOException e) {
                LogAdapter.trace("RefreshContactsTask", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Redraws only when the list is visible; with the empty view showing, the refreshed
            // data waits for the next redraw.
            if(mNotificationListView.getVisibility() == View.VISIBLE)
                displayNotifications();
        }
    }

    /**
     * Syncs messages and call logs from the server, and in MC mode with an active on-call schedule
     * licence also fetches the schedule. Any exception stops the rest of the sync and is logged.
     * Afterwards the list is redrawn from storage if the fragment is still visible.
     */
    public class PopulateNotifications extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                MCController controller = MCController.getInstance();

                controller.syncMessages(false);
                controller.getCallLogsThread();

                if (MobileCare.getAppMode() == MobileCare.APP_MODE_MC) {
                    if (MCLicenseManager.isOCScheduleEnabled() && !MCLicenseManager.isOCScheduleExpired()) {
                        controller.getIncomingSwitchSchedule(false);
                    }
                }

            } catch (NetworkException | IOException | SipCallLogsException | UnavailableStorageException e) {
                LogAdapter.trace("PopulateNotifications", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(isFragmentVisible)
                displayNotifications();
        }

    }

    /**
     * Rebuilds the notification list from storage as a new list object and a new adapter. The
     * order is message escalations, alert escalations and missed calls first. Unify mode then adds
     * chat notifications; other modes add unread messages, unread alerts and, when licensed,
     * on-call schedule switches. A storage read that fails is logged and its source is skipped.
     * The header count and launcher badge show the sum of unseen counts, for example 2 + 0 + 5 =
     * 7.
     */
    public void displayNotifications()
    {
        notificationList = new ArrayList<>();
        ArrayList<MCNotificationDetails> list = null;

        try
        {
            list = MobileCare.getMCStorage().getUnreadMessageEscalations();
        }
        catch (UnavailableStorageException use)
        {
            LogAdapter.trace("displayNotifications::getUnreadMessageEscalations", use);
            list = null;
        }

        if(list != null && !list.isEmpty())
        {
            notificationList.addAll(list);
        }

        try
        {
            list = MobileCare.getMCStorage().getUnreadAlertEscalations();
        }
        catch (UnavailableStorageException use)
        {
            LogAdapter.trace("displayNotifications::getUnreadAlertEscalations", use);
            list = null;
        }

        if(list != null && !list.isEmpty())
        {
            notificationList.addAll(list);
        }

        try
        {
            list = MobileCare.getMCStorage().getMissedCallLogs();
        }
        catch (UnavailableStorageException use)
        {
            LogAdapter.trace("displayNotifications::getMissedCallLogs", use);
            list = null;
        }

        if(list != null && !list.isEmpty())
        {
            notificationList.addAll(list);
        }

        // list is reset so an earlier result cannot be added again when unify mode skips the reads
        // below.
        list = null;

        if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY) {
            List<MCNotificationDetails> chatNotifications = MCController.getInstance().getChatNotifications();
            LogAdapter.debug("MCHomeScreen", "Chat notifications to display on HS :: " + chatNotifications.toString());
            if (chatNotifications.size() > 0) {
                notificationList.addAll(chatNotifications);
            }
        } else {
            try
            {
                // Unread messages are looked up by mUserProfile's id, so the profile must already
                // be set; onStart sets it before calling this method.
                list = MobileCare.getMCStorage().getUnreadMessages(mUserProfile.getUserId());
            }
            catch (UnavailableStorageException use)
            {
                LogAdapter.trace("displayNotifications::getUnreadMessages", use);
                list = null;
            }
            if(list != null && !list.isEmpty())
            {
                notificationList.addAll(list);
            }

            try
            {
                list = MobileCare.getMCStorage().getUnreadAlertMessages();
            }
            catch (UnavailableStorageException use)
            {
                LogAdapter.trace("displayNotifications::getUnreadAlertMessages", use);
                list = null;
            }
            if(list != null && !list.isEmpty())
            {
                notificationList.addAll(list);
            }

            if(MCLicenseManager.isOCScheduleEnabled() && !MCLicenseManager.isOCScheduleExpired()) {

                ArrayList<MCNotificationDetails> scheduleSwitchList = null;
                try {
                    scheduleSwitchList = MobileCare.getMCStorage().getOnCallScheduleSwitchNotifications();
                } catch (UnavailableStorageException use) {
                    LogAdapter.trace("displayNotifications::scheduleSwitchList", use);
                }

                if (scheduleSwitchList != null && !scheduleSwitchList.isEmpty())
                    notificationList.addAll(scheduleSwitchList);
            }
        }

        // With nothing to show, the empty view replaces the list and the badge is cleared, instead
        // of showing a count of 0.
        if(notificationList.isEmpty())
        {
            showNoNotificationView();
        }
        else
        {
            mNoNotificationView.setVisibility(View.GONE);
            mNotificationListView.setVisibility(View.VISIBLE);
            // A new adapter is built over the new list each time, so
            // removeItemFromNotificationList always works on the list this adapter shows.
            notificationAdapter = new MCNotificationAdapter(this, notificationList);
            mNotificationListView.setAdapter(notificationAdapter);
            notificationAdapter.notifyDataSetChanged();
            int count = 0;
            for(MCNotificationDetails details : notificationList){
                count += details.getUnseenCount();
            }
            notificationCountView.setText("" + count);

            ShortcutBadger.applyCount(MobileCare.app, count);
        }
    }

    /**
     * Called by the controller's auto-refresh. It starts a background-priority refresh (false)
     * only while the notification list is visible.
     */
    public class HomeRecipientsRefreshListener extends AutoRefreshListener {
        @Override
        public void refreshContactStatus() {
            if(mNotificationListView.getVisibility() == View.VISIBLE)
                new RefreshContactsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
        }
    }

    /**
     * The controller calls refreshView when its data changes; updateNotificationsList posts the
     * redraw to the UI thread.
     */
    public class HomeViewListener extends MCViewListener {
        @Override
        public void refreshView() {
                updateNotificationsList();
        }
    }

    /**
     * Shows the empty-state image, which may be the branding image, in place of the list. The
     * header count reads the "no" string and the launcher badge is removed.
     */
    private void showNoNotificationView(){
        mNoNotificationView.setVisibility(View.VISIBLE);
        mNotificationListView.setVisibility(View.GONE);
        setNotificationBackground();

        String noNotification = actContext.getString(R.string.lbl_no_notifications);
        SpannableString noNotificationString = new SpannableString(noNotification);
        noNotificationString.setSpan(
                new StyleSpan(Typeface.BOLD), 0, actContext.getString(R.string.lbl_no_notifications).length(), 0);
        notificationCountView.setText(R.string.no);

        ShortcutBadger.removeCount(actContext);
    }

    /**
     * Uses the branding PNG named HOME_SCREEN_LOGO_NAME from the app's external files download
     * directory when it exists, and the bundled no-notifications image otherwise. onResume and
     * showNoNotificationView both call it, so a branding file downloaded later appears on the next
     * redraw.
     */
    private void setNotificationBackground(){
        File directory = new File(MobileCare.app.getExternalFilesDir(null),
                MCConstants.DOWNLOAD_FILE_PATH);
        File file = new File(directory, MCConstants.HOME_SCREEN_LOGO_NAME + ".png");
        if(file.exists()){
            LogAdapter.info("Home branding image path: " + file.getPath());
            mNoNotificationView.setImageDrawable(
                    new BitmapDrawable(actContext.getResources(), file.getPath()));
        } else {
            LogAdapter.error(TAG, "Home branding image does not exists.");
            mNoNotificationView.setImageResource(R.drawable.no_pending_notifications);
        }
    }

    /**
     * Callback interface for header button clicks.
     *
     */
    public interface OnHeaderButtonClickListener {

        /**
         * <li>method to notify the caller that Header Button Click.
         *
         * @param viewId is the id of button in header which is clicked.
         */
        public void onHeaderButtonClikListener(int viewId);
    }

    /**
     * Matches the status strings exactly, case included: "Available" is green, "Busy" red and
     * "Away" grey. Any other value leaves the icon and text as they were. A set tele-medicine flag
     * is applied afterwards and overrides whichever status look was drawn.
     */
    private void setUserStatus(UserProfile mUserProfile) {
        if (mUserProfile.getCurrentMCStatus().equals("Available")) {
            mStatusIcon.setImageResource(R.drawable.green_circle);
            String statusText = String.format(actContext.getString(R.string.lbl_status_prefix),"<font color='"+getResources().getColor(R.color.online_green)+"'>"+actContext.getString(R.string.lbl_status_online)+"</font>");
            mStatusHeaderText.setText(Html.fromHtml(statusText));
        }else if (mUserProfile.getCurrentMCStatus().equals("Busy")) {
            mStatusIcon.setImageResource(R.drawable.red_circle);
            String statusText = String.format(actContext.getString(R.string.lbl_status_prefix),"<font color='"+getResources().getColor(R.color.busy_red)+"'>"+actContext.getString(R.string.lbl_status_busy)+"</font>");
            mStatusHeaderText.setText(Html.fromHtml(statusText));
        }else if (mUserProfile.getCurrentMCStatus().equals("Away")) {
            mStatusIcon.setImageResource(R.drawable.grey_circle);
            String statusText = String.format(actContext.getString(R.string.lbl_status_prefix),"<font color='"+getResources().getColor(R.color.grey)+"'>"+actContext.getString(R.string.lbl_status_away)+"</font>");
            mStatusHeaderText.setText(Html.fromHtml(statusText));
        }

        if (mUserProfile.isTeleMedicineStatus()) {
            mStatusIcon.setImageResource(R.drawable.tele_medicine);
            String statusText = String.format(actContext.getString(R.string.lbl_status_prefix)," "+actContext.getString(R.string.on)+" <font color='"+getResources().getColor(R.color.orange)+"'>"+actContext.getString(R.string.lbl_status_video_visit)+"</font>");
            mStatusHeaderText.setText(Html.fromHtml(statusText));
        }
    }

    /**
     * Marks the current status in the freshly inflated popup. An unknown status value highlights
     * Away. A set tele-medicine flag selects its own icon and clears the highlight on the other
     * three. When the flag is unset, the tele-medicine icon keeps its layout image, since the
     * popup is inflated anew each time.
     */
    private void showCurrentStatus(UserProfile mUserProfile) {
        if (mUserProfile.getCurrentMCStatus().equals("Available")) {
            mAwayStatusView.setImageResource(R.drawable.home_status_away);
            mOnlineStatusView.setImageResource(R.drawable.home_status_online_selected);
            mBusyStatusView.setImageResource(R.drawable.home_status_busy);
        } else if(mUserProfile.getCurrentMCStatus().equals("Busy")) {
            mAwayStatusView.setImageResource(R.drawable.home_status_away);
            mOnlineStatusView.setImageResource(R.drawable.home_status_online);
            mBusyStatusView.setImageResource(R.drawable.home_status_busy_selected);
        } else if (mUserProfile.getCurrentMCStatus().equals("Away")) {
            mAwayStatusView.setImageResource(R.drawable.home_status_away_selected);
            mOnlineStatusView.setImageResource(R.drawable.home_status_online);
            mBusyStatusView.setImageResource(R.drawable.home_status_busy);
        }else{
            mAwayStatusView.setImageResource(R.drawable.home_status_away_selected);
            mOnlineStatusView.setImageResource(R.drawable.home_status_online);
            mBusyStatusView.setImageResource(R.drawable.home_status_busy);
        }

        if (mUserProfile.isTeleMedicineStatus()) {
            mTeleMedStatusView.setImageResource(R.drawable.tele_medicine_selected);
            mAwayStatusView.setImageResource(R.drawable.home_status_away);
            mOnlineStatusView.setImageResource(R.drawable.home_status_online);
            mBusyStatusView.setImageResource(R.drawable.home_status_busy);
        }
    }

    /**
     * Save the SIP status after successful or failed registration
     *
     * @param sipStatus true if registration success else false if failed
     */
    private void saveSipStatus(boolean sipStatus) {
        // Updates the in-memory flag and the stored preference together; commit writes
        // synchronously and on the calling thread, which here can be the registration thread.
        MobileCare.getAppUser().setCurrentSIPStatus(sipStatus);
        SharedPreferences.Editor editor = PreferenceAdapter.getInstance(MobileCare.app).getPreferenceEditor();
        editor.putBoolean(CURRENT_SIP_STATUS, sipStatus);
        editor.commit();
    }

    /**
     * Collects the keys of the unread-message map and the chat map into one list; a user in both
     * maps appears twice. The status fetch is then started as a foreground request.
     */
    private void fetchLatestContactStatus() {
        List<String> userIds = new ArrayList<>();
        userIds.addAll(MCController.getInstance().getRecievedUnreadMsgsMap().keySet());
        userIds.addAll(MCController.getInstance().getChatHashMap().keySet());
        new FetchContactStatusTask(actContext, userIds).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
    }

    /**
     * Fetches the latest contact status of the given user.
     */
    public void fetchLatestContactStatus(String userId) {
        // Single-user variant of the status fetch, also sent as a foreground request; other
        // screens can call it through the static instance.
        List<String> userIds = new ArrayList<>();
        userIds.add(userId);

        new FetchContactStatusTask(actContext, userIds).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
    }

    /*** Update UI after contact status refresh complete
     */
    private void updateNotificationsList() {
        // Posted to the UI thread because the controller may call from any thread. It redraws from
        // storage at once, then starts a sync that redraws again when done. In MC mode it also
        // refreshes contact status.
        actContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayNotifications();
                new PopulateNotifications().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                if (MobileCare.getAppMode() == MobileCare.APP_MODE_MC) {
                    new RefreshContactsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);    //from updateNotificationsList
                }
            }
        });
    }

    /**
     * Update user basic details after chat message / unread list refresh complete
     */
    private void updateChatUsersStatus() {
        // Runs on RefreshContactsTask's background thread. Each user id from the unread and chat
        // maps is first expanded to its full multi-domain form. Only ids that have a chat session
        // get that session's recipient reloaded from the DB user record.
        List<String> chatNotificationUserId = new ArrayList<>();
        chatNotificationUserId.addAll(MCController.getInstance().getRecievedUnreadMsgsMap().keySet());
        chatNotificationUserId.addAll(MCController.getInstance().getChatHashMap().keySet());
        for (String userId : chatNotificationUserId) {
            String completeSenderId = MCController.getInstance().getUserFromMultipleDomainUser(userId);
            if (MCController.getInstance().getChatHashMap().containsKey(completeSenderId)) {
                ChatSession chatSession = MCController.getInstance().getChatHashMap().get(completeSenderId);
                ChatUtil.setContactFromDBUser(chatSession.getRecipient(), completeSenderId);
            }
        }
    }
    /**
     * Builds and shows the post-login info dialog. The message is the promo text, unless it is
     * null, the literal "null" or empty, followed by a blank line. Then comes either the last
     * sign-in time and device, when a previous login time exists, or the first-login greeting with
     * the app name. Example: promo "Hi" and a previous login give "Hi", a blank line, then the
     * time line and the device line.
     */
    public void showLastLoginDialog()
    {
        String message = "";
        String promoMessage = MobileCare.getAppUser().getPromoMessage();
        if(promoMessage != null && !promoMessage.equalsIgnoreCase("null")
                && promoMessage.length() > 0)
        {
            message += promoMessage +"\n\n";
        }

        if(MobileCare.getAppUser().getLastLoginTimeMs() > 0) {


            // Fills the shared last-login cache with formatDateTime if onStart has not already
            // cached its own format.
            if (lastLoginTime == null) {
                lastLoginTime = MCFHelper.getInstance(
                        actContext).formatDateTime(MobileCare
                        .getAppUser().getLastLoginTimeMs());
            }

            message += actContext.getString(R.string.lastlogintime) + " " + lastLoginTime
                    + "\n" + actContext.getString(R.string.from_device) + " " + MobileCare.getAppUser()
                    .getLastLoginDevice();
        }
        else
        {
             if(MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY || MobileCare.isMCUnifyMixed()) {
                 message += actContext.getString(R.string.firstloginMsg,
                        actContext.getString(R.string.unify_app_name));
            } else {
                 message += actContext.getString(R.string.firstloginMsg,
                        actContext.getString(R.string.mc_app_name));
             }
        }

        String title = "";
        if(MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY  || MobileCare.isMCUnifyMixed()) {
            title = actContext.getString(R.string.unify_app_name);
        } else {
            title = actContext.getString(R.string.mc_app_name);
        }

        final MCCustomDialog lastLoginDialog = new MCCustomDialog(actContext, MCCustomDialog.TYPE_INFO, true, title, message);
        lastLoginDialog.setConfirmationText(R.string.ok);

        // OK dismisses, shows the battery optimisation dialog, then asks for permissions in a
        // chain: storage first, then phone state on Android 12 and above, then notifications. Each
        // step runs only after the previous one is granted, and a rejection ends the chain.
        lastLoginDialog.setOnConfirmationListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                lastLoginDialog.dismiss();
                MCUtil.showBatteryOptimisationDialog(actContext);

                PermissionHelper.checkStoragePermission(actContext, new PermissionHelper.MCPermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        // Ask for Phone state read permission from user -- Req in Android 12 and above
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            PermissionHelper.checkPhoneStatePermissions(actContext, new PermissionHelper.MCPermissionListener() {
                                @Override
                                public void onPermissionGranted() {
                                    PermissionHelper.checkPostNotificationPermission(new PermissionHelper.MCPermissionListener() {
                                        @Override
                                        public void onPermissionGranted() {

                                        }

                                        @Override
                                        public void onPermissionReject() {

                                        }
                                    });
                                }

                                @Override
                                public void onPermissionReject() {

                                }
                            });
                        }
                    }

                    @Override
                    public void onPermissionReject() {

                    }
                });
            }
        });

        lastLoginDialog.setCanceledOnTouchOutside(false);

        // Freemium users see this dialog only when they have signed in before; other users always
        // see it.
        if(MobileCare.getAppUser().isFreemiumUser()) {
            if(MobileCare.getAppUser().getLastLoginTimeMs() > 0) {
                lastLoginDialog.show();
            }
        } else {
            lastLoginDialog.show();
        }

        // A first-time freemium user gets an invite prompt in place of the info dialog. Yes opens
        // the invite screen; No shows a non-cancelable note that only OK closes.
        if(MobileCare.getAppUser().isFreemiumUser()) {
            if(MobileCare.getAppUser().getLastLoginTimeMs() <= 0) {
                final MCCustomDialog inviteUserDialog = new MCCustomDialog(actContext, MCCustomDialog.TYPE_CONFIRM, false, actContext.getString(R.string.freemium_invite), actContext.getString(R.string.invite_by_email));
                inviteUserDialog.setConfirmationText(R.string.yes);
                inviteUserDialog.setCancelText(R.string.no);

                inviteUserDialog.setOnConfirmationListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        inviteUserDialog.dismiss();
                        MCInviteUserActivity.openActivity(actContext);
                    }
                });

                inviteUserDialog.setOnCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        inviteUserDialog.dismiss();
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(actContext);
                        builder.setTitle(actContext.getString(R.string.freemium_invite));
                        // Add the buttons
                        builder.setMessage(actContext.getString(R.string.invite_deny_message))
                                .setCancelable(false)
                                .setPositiveButton(actContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // User clicked OK button
                                        dialog.dismiss();
                                    }
                                });

                        android.app.AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });

                inviteUserDialog.setCanceledOnTouchOutside(false);
                inviteUserDialog.show();
            }
        }
    }
}
