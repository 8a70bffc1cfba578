/*
 * Shows one caller's details and call history: a header with name, photo, presence, labels and
 * call, message and video buttons, above a paged call list with a load-more footer. onStart reads
 * the caller id and contact type from the arguments and builds the views once.
 * displayCallThreadDetails then fills the header and list from local storage and starts
 * GetCallLogThreadDetail to fetch pages from the network, using the static start and end values
 * that setCallThreadList advances. Background tasks write the shared mCallerDetail field, which
 * the header code and onClick read back on the main thread. RefreshContactsTask and
 * CallersRefreshListener refresh presence and redraw only the header, while a local
 * CALL_LOG_UPDATE_ACTION broadcast reloads the list from its first page. Caller ids containing "@"
 * get the full app-user header; other numbers are looked up in the phone book and get a reduced
 * one.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.call.MCCallDetailRow;
import com.fenranex.aconyx.mc.call.MCCallThreadDetail;
import com.fenranex.aconyx.mc.controller.AutoRefreshListener;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MCPBController;
import com.fenranex.aconyx.mc.util.FcmManager;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mc.view.MCCallScreen;
import com.fenranex.aconyx.mc.view.MCChatScreen;
import com.fenranex.aconyx.mc.view.MCConversationScreen;
import com.fenranex.aconyx.mc.view.helper.MCCallThreadAdapter;
import com.fenranex.aconyx.mc.view.tablet.MCTMessageContainer;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.AddressbookException;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.addressbook.ContactLabel;
import com.fenranex.aconyx.mcf.addressbook.UserStatus;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.sip.SipCallLogs;
import com.fenranex.aconyx.mcf.sip.SipCallLogsException;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import com.airbnb.lottie.LottieAnimationView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The host activity is expected to implement OnNewCallSelect. The fragment is also the click
 * listener for the call, message and video buttons, so all of them are routed through onClick.
 */
public class CallLogDetailFragment extends Fragment implements OnClickListener {

    private static final String TAG = "CallLogDetailFragment";
    /**
     * Shows the caller's login client type; hidden for statuses without an online indicator and
     * for inactive users.
     */
    private TextView mUserClinetType;
    private OnNewCallSelect mNewCallSelectCallBack;
    /**
     * Caller id from the "caller_id" argument; a value containing "@" marks an app user, and it
     * keys every storage and network lookup here.
     */
    private String mCallerId;
    /**
     * Latest stored thread detail; written by background tasks in doInBackground and read on the
     * main thread by the header code and onClick, so it is null until the first load finishes.
     */
    private MCCallThreadDetail mCallerDetail;
    private TextView staticTextViewLocation;
    private TextView staticTextViewPractice;
    /**
     * Created on the first setCallThreadList call and reused afterwards, so later pages replace
     * its list in place.
     */
    MCCallThreadAdapter mCallThreadAdapter;
    private ListView mCallThreadList;
    private UserAvtarDownloader mCallerAvtarDownloader;
    /**
     * Created once in onResume and registered with MCController only while the fragment is
     * resumed.
     */
    private CallersRefreshListener mAutoRefreshListener;
    private LinearLayout mContactDetailParent;
    private FrameLayout mVideoCallLayout;
    private Toolbar toolBar;
    private CardView mCallDetailOption;
    ProgressBar centerProgressBar;
    /**
     * Activity from onAttach; used for view lookups, toasts, broadcasts and finishing the screen.
     */
    private Activity actContext;
    /**
     * Keeps the FCM send in onStart to once per fragment instance, even though onStart runs every
     * time the screen returns.
     */
    private boolean isFcmAlreadySent;
    /**
     * Value of KEY_CONTACT_TYPE, "" when absent; "1" hides the message button, keeps the phone
     * number out of the role line and swaps the message icon for the department icon.
     */
    private String contactType;
    Button btnLoadMore;
    ProgressBar progressBar;
    private View view;
    /**
     * Action string that senders broadcast locally to make this screen reload its call list from
     * the first page.
     */
    public static String CALL_LOG_UPDATE_ACTION = "CALL_LOG_UPDATE_ACTION";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Unify mode has its own layout; both layouts must contain the toolbar and every id that
        // initViews and createUserDetailView look up.
        final View v;
        if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY) {
            v = inflater.inflate(R.layout.call_log_detail_unify,
                    container, false);
        } else {
            v = inflater.inflate(R.layout.call_log_detail, container, false);
        }
        toolBar = (Toolbar) v.findViewById(R.id.toolbar);
        toolBar.setTitle(R.string.details);
        LogAdapter.debug(TAG, "In CallLogDetailFragment");
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        actContext = activity;
        super.onAttach(activity);

        // If the activity does not implement OnNewCallSelect, the failed cast is ignored and the
        // callback stays null; only the tablet back arrow and the title_left_view click use it.
        try {
            mNewCallSelectCallBack = (OnNewCallSelect) activity;
        } catch (ClassCastException e) {
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // Arguments are read on each start, so caller_id must be present whenever arguments exist,
        // because contains is called on it directly.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mCallerId = bundle.getString("caller_id");
            contactType = bundle.getString("KEY_CONTACT_TYPE", "");
            // Only app-user ids (with "@") get an FCM send, and isFcmAlreadySent limits it to the
            // first start.
            if (mCallerId.contains("@") && !isFcmAlreadySent) {
                FcmManager
                        .getInstance()
                        .setUserId(mCallerId)
                        .send();
                isFcmAlreadySent = true;
            }
        }

        // mainView is null only before the first start, so initViews runs once per fragment
        // instance; later starts keep the existing views and any loads already running.
        if (mainView == null) {
            initViews();
            mainView = getView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the registration in onResume, so presence refreshes stop while the screen is
        // not in front.
        MCController.getInstance().removeAutoRefreshListener(mAutoRefreshListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-evaluated on each resume because the license state can change while the screen is
        // away; initViews in onStart has already set mVideoCallLayout before this runs.
        if (MCLicenseManager.isVideoEnabled()
                && !MCLicenseManager.isVideoExpired()) {
            mVideoCallLayout.setVisibility(View.VISIBLE);
        } else {
            mVideoCallLayout.setVisibility(View.GONE);
        }

        if (mAutoRefreshListener == null) {
            mAutoRefreshListener = new CallersRefreshListener();
        }

        MCController.getInstance().setAutoRefreshListener(mAutoRefreshListener);

        // Anonymous callers keep the favourite animation hidden after a resume.
        if (mCallerDetail != null
                && mCallerDetail
                .getCallerNumber().equalsIgnoreCase("anonymous")) {
            mCallerFavorite.setVisibility(View.GONE);
        }
        try {
            // The receiver is registered on every resume and unregistered only in onDestroy; any
            // failure is printed rather than thrown.
            final IntentFilter newCallScreenDismiss = new IntentFilter(
                    CALL_LOG_UPDATE_ACTION);
            LocalBroadcastManager.getInstance(actContext).registerReceiver(onCallScreenDismiss,
                    newCallScreenDismiss);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the id read from the arguments; null before the first onStart.
     */
    public String getCallerId() {
        return mCallerId;
    }

    /**
     * Views are looked up under the fragment's own view: while a tablet pane is being replaced, the
     * outgoing pane's views with the same ids are still attached to the activity.
     */
    private void initViews() {

        // On phones the arrow always appears and finishes the host activity; on tablets navigation
        // is handed to the host through OnNewCallSelect.
        if (MobileCare.sIsTablet) {
            //  On tablets, show the back arrow only when IPBX is licensed and not expired
            if (MCLicenseManager.isIPBXEnabled()
                    && !MCLicenseManager.isIPBXExpired()) {
                toolBar.setNavigationIcon(R.drawable.ic_arrow_back_white_black_24dp);
                toolBar.setNavigationOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MCUtil.performClickVibrate();
                        mNewCallSelectCallBack.onNewCallSelectListener();
                    }
                });
            }
        } else {
            toolBar.setNavigationIcon(R.drawable.ic_arrow_back_white_black_24dp);
            toolBar.setNavigationOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    MCUtil.performClickVibrate();
                    actContext.finish();
                }
            });
        }

        // The header starts hidden; setUserFullDetail reveals it once a detail has been loaded.
        mContactDetailParent = (LinearLayout) getView()
                .findViewById(R.id.call_detail_parent_view);
        mContactDetailParent.setVisibility(View.GONE);
        mVideoCallLayout = (FrameLayout) getView()
                .findViewById(R.id.contact_video_call);
        FrameLayout fl_contact_message = (FrameLayout) getView().findViewById(R.id.contact_message);
        FrameLayout fl_contact_call = (FrameLayout) getView().findViewById(R.id.contact_call);
        mCallDetailOption = (CardView) getView().findViewById(R.id.contact_call_msg_tag);
        fl_contact_call.setOnClickListener(this);
        // contactType was read from the arguments in onStart just before this runs; type "1" gets
        // no message button.
        if (contactType.equals("1")) {
            fl_contact_message.setVisibility(View.GONE);
        } else {
            fl_contact_message.setOnClickListener(this);
        }
        mVideoCallLayout.setOnClickListener(this);
        mUserClinetType = (TextView) getView().findViewById(
                R.id.contact_client_type_detail);
        mCallThreadList = (ListView) getView()
                .findViewById(R.id.phone_call_detail_list_view);
        centerProgressBar = (ProgressBar) getView().findViewById(R.id.centerProgressBar);

        //inflating footerview
        LayoutInflater inflater = (LayoutInflater) actContext.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The load-more footer is attached once here; its button and spinner are toggled later by
        // GetCallLogThreadDetail and setCallThreadList.
        View header = inflater
                .inflate(R.layout.footer_view_load_more, null);

        btnLoadMore = (Button) header.findViewById(R.id.load_more_btn);
        progressBar = (ProgressBar) header.findViewById(R.id.load_more_progress);

        // A click fetches the next page starting at start, which setCallThreadList set to the
        // number of rows already listed.
        btnLoadMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MCUtil.isInternetConnected())
                    new GetCallLogThreadDetail(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else {
                    Toast.makeText(
                            actContext,
                            actContext
                                    .getString(R.string.please_check_internet_connection),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        mCallThreadList.addFooterView(header);
        // The shared downloader shows this placeholder avatar until a caller photo arrives.
        mCallerAvtarDownloader = UserAvtarDownloader.getInstance();
        mCallerAvtarDownloader.setPlaceholder(BitmapFactory.decodeResource(
                MobileCare.app.getResources(), R.drawable.avatar));

        //  Set Up the Recent Call Detail, if available
        centerProgressBar.setVisibility(View.VISIBLE);

        // The forced refresh ends by redrawing the header through displayCallThreadDetails(false);
        // it runs in parallel with the first-time load below, which is the one that starts the
        // network page.
        if (MCUtil.isInternetConnected()) {
            //refresh status before displaying on view
            new RefreshContactsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // The first-time load fills the header and list from storage, then fetches the first
        // network page.
        displayCallThreadDetails(true);
    }

    /**
     * Called only with a non-null detail; swaps the center spinner for the header.
     */
    private void setUserFullDetail(MCCallThreadDetail callerDetail) {

        centerProgressBar.setVisibility(ProgressBar.GONE);
        mContactDetailParent.setVisibility(View.VISIBLE);

        createUserDetailView(callerDetail);
    }

    /**
     * Looks the header views up through the activity rather than getView(), and rebinds
     * mCallerFavorite on every call.
     */
    private void createUserDetailView(MCCallThreadDetail callerDetail) {

        ImageView user_icon = (ImageView) actContext
                .findViewById(R.id.contact_detail_profile_icon);
        TextView full_name = (TextView) actContext
                .findViewById(R.id.contact_detail_full_name);
        TextView practice = (TextView) actContext
                .findViewById(R.id.contact_details_practice);
        view = actContext.findViewById(R.id.view);

        staticTextViewPractice = (TextView) actContext
                .findViewById(R.id.textview_contact_details_practice);
        staticTextViewLocation = (TextView) actContext
                .findViewById(R.id.textview_contact_details_location);

        TextView departmentView = (TextView) actContext
                .findViewById(R.id.contact_detail_department);

        TextView role = (TextView) actContext
                .findViewById(R.id.contact_details_role);

        TextView location = (TextView) actContext
                .findViewById(R.id.contact_details_location);
        LinearLayout layout = (LinearLayout) actContext.findViewById(R.id.contact_detail_tag_layout);

        ImageView msg_status = (ImageView) actContext
                .findViewById(R.id.msg_status_icon_detail);
        ImageView call_status = (ImageView) actContext
                .findViewById(R.id.call_status_icon_detail);

        mCallerFavorite = (LottieAnimationView) actContext.findViewById(R.id.fav_animation_view);

        if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY) {
            // In unify mode a long name scrolls inside the name field.
            full_name.setMovementMethod(new ScrollingMovementMethod());
        }
        setUserDetail(callerDetail, user_icon, full_name, practice, role, departmentView, location, layout, msg_status,
                call_status, mCallerFavorite, mUserClinetType);

        // Runs after setUserDetail, so the favourite animation ends hidden even when
        // setContactLabel found a "Favorite" label.
        mCallerFavorite.setVisibility(View.GONE);
    }

    /**
     * Picks one of two header forms from the caller number: an app user ("@" present) gets
     * presence, client type, labels and video, all from callerDetail; any other number gets a
     * phone-book lookup on a background task and only name, number and photo. The shared tail then
     * applies the contact-type, anonymous and inactive rules to both forms synchronously, before
     * any phone-book result arrives.
     */
    private void setUserDetail(MCCallThreadDetail callerDetail, ImageView user_icon, TextView full_name, TextView practice,
                               TextView role, TextView departmentView, TextView location, LinearLayout layout,
                               ImageView msg_status, ImageView call_status, LottieAnimationView mCallerFavorite, TextView mCLientType) {
        final String name = MCUtil.formatName(callerDetail.getCallerTitle(),
                callerDetail.getCallerFirstName(),
                callerDetail.getCallerLastName());
        final String callerNumber = callerDetail.getCallerNumber();

        if (callerNumber.contains("@")) {
            call_status.setVisibility(View.VISIBLE);
            layout.setVisibility(View.VISIBLE);

            // Same license rule as onResume, repeated because the header is redrawn on each
            // refresh.
            if (MCLicenseManager.isVideoEnabled()
                    && !MCLicenseManager.isVideoExpired()) {
                mVideoCallLayout.setVisibility(View.VISIBLE);
            } else {
                mVideoCallLayout.setVisibility(View.GONE);
            }
            mCallerAvtarDownloader
                    .downloadUserAvtar(callerNumber,
                            callerDetail.getCallerAvtarLUT(), user_icon,
                            name);

            full_name.setText(name);

            //setting practice and location in all mode but only unify mode set it to gone.
            if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY) {
                practice.setVisibility(View.GONE);
                location.setVisibility(View.GONE);
                role.setVisibility(View.GONE);
            } else {

                // "DEFAULT" in any case and blank values hide both the practice value and its
                // caption; any other text is shown.
                if (callerDetail.getCallerPractice().equalsIgnoreCase("DEFAULT")) {
                    practice.setVisibility(View.GONE);
                    staticTextViewPractice.setVisibility(View.GONE);
                } else if (callerDetail.getCallerPractice().trim().length() > 0) {
                    practice.setVisibility(View.VISIBLE);
                    practice.setText(callerDetail.getCallerPractice());
                    staticTextViewPractice.setVisibility(View.VISIBLE);
                } else {
                    practice.setVisibility(View.GONE);
                    staticTextViewPractice.setVisibility(View.GONE);
                }

                // A role holding the text "null" counts as missing, as do null and empty roles.
                if (callerDetail.getCallerRole() != null &&
                        callerDetail.getCallerRole().length() > 0
                        && !callerDetail.getCallerRole().equalsIgnoreCase("null")) {
                    role.setVisibility(View.VISIBLE);
                    role.setText(callerDetail.getCallerRole());
                } else {
                    role.setVisibility(View.GONE);
                }
                location.setText(callerDetail.getCallerLocation());
            }


            // Runs in every mode: it sets the role text but never makes the view visible, so in
            // unify mode, or for a role of "null", the view stays hidden with its text set.
            if (callerDetail.getCallerRole() != null &&
                    callerDetail.getCallerRole().length() > 0) {
                role.setText(callerDetail.getCallerRole());
            } else {
                role.setVisibility(View.GONE);
            }
            // The title becomes the caller name and the subtitle is cleared; setLastSeenTime,
            // which receives the toolbar, and the inactive-user rule at the end come after.
            toolBar.setTitle("" + name);
            toolBar.setSubtitle("");

            // Statuses 1 and 2 show the client type, and status 2 (or 1 outside unify mode) also
            // the last-seen time of the stored user; 0, 3 and 4 show the gray icon with no client
            // type; any other value leaves both as they were.
            switch (callerDetail.getMCStatus()) {
                case 1:
                    if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY) {
                        msg_status
                                .setImageResource(R.drawable.away_gray);
                        mCLientType.setVisibility(View.GONE);
                    } else {
                        msg_status.setImageResource(R.drawable.call_on);
                        mCLientType.setVisibility(View.VISIBLE);
                        // A failure reading the stored user is printed and the rest of the header
                        // is still drawn.
                        try {
                            Address user = MobileCare.getMCStorage().getUserById(callerDetail.getCallerNumber());
                            if (user != null) {
                                MCUtil.setLastSeenTime(actContext, null, user.getLastActiveTime(), actContext.getResources().getColor(R.color.online_green), toolBar);
                            }
                        } catch (Exception ec) {
                            ec.printStackTrace();
                        }
                    }
                    // Runs for status 1 in both modes, including after the unify branch has hidden
                    // the client type.
                    MCUtil.setUserClientType(actContext, mCLientType, callerDetail.getLoginDeviceType(), actContext.getResources().getColor(R.color.green));
                    break;
                case 0:
                    msg_status
                            .setImageResource(R.drawable.away_gray);
                    mCLientType.setVisibility(View.GONE);
                    break;
                case 2:
                    msg_status
                            .setImageResource(R.drawable.red_busy);
                    mCLientType.setVisibility(View.VISIBLE);
                    MCUtil.setUserClientType(actContext, mCLientType, callerDetail.getLoginDeviceType(), actContext.getResources().getColor(R.color.red));
                    try {
                        Address user = MobileCare.getMCStorage().getUserById(callerDetail.getCallerNumber());
                        if (user != null) {
                            MCUtil.setLastSeenTime(actContext, null, user.getLastActiveTime(), actContext.getResources().getColor(R.color.busy_red), toolBar);
                        }
                    } catch (Exception ec) {
                        ec.printStackTrace();
                    }
                    break;
                case 3:
                case 4:
                    msg_status
                            .setImageResource(R.drawable.away_gray);
                    mCLientType.setVisibility(View.GONE);
                    break;
            }

            // Only 0 and 1 are handled; any other value leaves the call indicator unchanged.
            switch (callerDetail.getOnCall()) {
                case 0:
                    call_status.setVisibility(View.GONE);
                    break;
                case 1:
                    call_status.setImageResource(R.drawable.online_icon);
                    call_status.setVisibility(View.VISIBLE);
                    break;
            }


            // Department text is filled only in MC mode; labels are laid out in every mode.
            if (MobileCare.getAppMode() == MobileCare.APP_MODE_MC) {
                departmentView.setText(callerDetail.getCallerDepartment());
            }
            setContactLabel(callerDetail, layout, callerDetail.getCallerDepartment(), callerDetail.getCallerLabel(), mCallerFavorite);

        } else {
            // The phone-book lookup runs off the main thread through execute(), so it queues on
            // the serial executor behind other tasks started the same way; the views are updated
            // in onPostExecute.
            new AsyncTask<Void, Void, Address>() {
                @Override
                protected Address doInBackground(Void... params) {
                    return MCPBController.getInstance().getAddressDetails(actContext, callerNumber);
                }

                @Override
                protected void onPostExecute(Address address) {
                    super.onPostExecute(address);

                    if (address != null) {
                        long nativeContactId;
                        // A non-numeric user id becomes -1, which is passed as the native contact
                        // id to loadContactPhoto.
                        try {
                            nativeContactId = Long.valueOf(address.getUserId());
                        } catch (NumberFormatException e) {
                            LogAdapter.trace("Could not convert native contact id into number" + address.getUserId(), e);
                            nativeContactId = -1;
                        }

                        MCPBController.getInstance().loadContactPhoto(actContext, nativeContactId, address.getPhnBookType(), user_icon, name);

                        full_name.setText(address.getFirstName() + " " + address.getLastName());
                        // Type "1" leaves the role text untouched; other types show the phone
                        // number in the role line.
                        if (!contactType.equals("1")) {
                            role.setText(address.getPhoneNumber());
                        }
                        practice.setVisibility(View.GONE);
                        location.setVisibility(View.GONE);

                    } else {
                        // With no phone-book entry the decoded number becomes the name, and the
                        // call and message card appears unless the number is "anonymous".
                        full_name.setText(MCUtil.decodePhoneNumber(callerNumber));
                        role.setVisibility(View.VISIBLE);
                        if (!callerNumber.equalsIgnoreCase("anonymous")) {
                            mCallDetailOption.setVisibility(View.VISIBLE);
                        } else {
                            mCallDetailOption.setVisibility(View.GONE);
                        }
                        // A last name that is not null, empty or "null" keeps the formatted name
                        // as the photo label; otherwise the decoded number is used.
                        if (callerDetail.getCallerLastName() != null && !callerDetail.getCallerLastName().equals("") && !callerDetail.getCallerLastName().equals("null")) {
                            MCPBController.getInstance().loadContactPhoto(actContext, MCUtil.decodePhoneNumber(callerNumber), user_icon, name);
                        } else {
                            String locaPhoneNumber = MCUtil.decodePhoneNumber(callerNumber);
                            MCPBController.getInstance().loadContactPhoto(actContext, locaPhoneNumber, user_icon, locaPhoneNumber);
                        }

                    }
                }
            }.execute();

            //  Non-app numbers show the secure message icon unless anonymous
            if (callerNumber.equalsIgnoreCase("anonymous")) {
                msg_status.setVisibility(View.GONE);
            } else {
                msg_status.setVisibility(View.VISIBLE);
                msg_status.setImageResource(R.drawable.secure_msg);
            }

            //  Hide the fields that only apply to app users
            practice.setVisibility(View.GONE);
            staticTextViewPractice.setVisibility(View.GONE);
            location.setVisibility(View.GONE);
            view.setVisibility(View.GONE);
            staticTextViewLocation.setVisibility(View.GONE);
            call_status.setVisibility(View.GONE);
            layout.setVisibility(View.GONE);
            mVideoCallLayout.setVisibility(View.GONE);
        }
        // Type "1" overrides whichever icon either branch set with the department icon.
        if (contactType.equals("1")) {
            msg_status.setImageResource(R.drawable.ic_action_department);
        }
        if (callerDetail.getCallerNumber().equalsIgnoreCase("anonymous")) {
            mCallerFavorite.setVisibility(View.GONE);
        }

        // Inactive or deleted users lose every presence widget and the subtitle says which;
        // onClick also refuses actions for them. Any other non-active status clears the widgets
        // without a subtitle.
        if (!callerDetail.isUserActive()) {
            mCLientType.setVisibility(View.GONE);
            msg_status.setVisibility(View.GONE);
            call_status.setVisibility(View.GONE);
            mCallerFavorite.setVisibility(View.GONE);

            if (callerDetail.getUserStatus() == UserStatus.INACTIVE.getId()) {
                toolBar.setSubtitle(actContext.getResources()
                        .getString(R.string.user_inactive));
            } else if (callerDetail.getUserStatus() == UserStatus.DELETED.getId()) {
                toolBar.setSubtitle(actContext.getResources()
                        .getString(R.string.user_deleted));
            }
        }
    }


    /**
     * Example: a list of 35 rows gives start 35 and end 20, so the next load-more asks from row
     * 35; a null or empty list hides the load-more button and leaves start unchanged.
     */
    private void setCallThreadList(ListView mCallThreadList,
                                   ArrayList<MCCallDetailRow> arrayList) {

        if (mCallThreadAdapter == null) {
            mCallThreadAdapter = new MCCallThreadAdapter(actContext,
                    arrayList);
            mCallThreadList.setAdapter(mCallThreadAdapter);
        } else {
            mCallThreadAdapter.updateList(arrayList);
        }
        if (arrayList == null || arrayList.size() == 0) {
            btnLoadMore.setVisibility(View.GONE);
        } else {
            start = arrayList.size();
            end = 20;
        }
    }

    /**
     * Favourite animation, shown only through setContactLabel for a "Favorite" label; bound by
     * createUserDetailView, so null before the first header is drawn.
     */
    LottieAnimationView mCallerFavorite;

    /**
     * Rebuilds the label row on every header refresh: old tags are cleared, the list is sorted in
     * place by ContactLabel's natural order, and each label gets one single-line, ellipsized tag
     * at most 15 ems wide.
     */
    private void setContactLabel(MCCallThreadDetail item, LinearLayout layout, String callerDepartment, ArrayList<ContactLabel> callerLabel, LottieAnimationView mCallerFavorite) {
        layout.removeAllViews();
        mCallerFavorite.setVisibility(View.GONE);
        if (callerLabel != null && callerLabel.size() > 0) {
            Collections.sort(callerLabel);

            for (ContactLabel tag : callerLabel) {
                TextView textView = new TextView(actContext);
                textView.setSingleLine(true);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setMaxEms(15);
                textView.setText(tag.getLabelName());

                setLabelBackGround(tag.getLabelColorId(), textView);


                // The exact, case-sensitive name "Favorite" is not drawn as a tag; it turns on the
                // favourite animation instead.
                if (tag.getLabelName().equals("Favorite")) {
                    mCallerFavorite.setVisibility(View.VISIBLE);
                } else {
                    layout.addView(textView);
                }
            }
        }
    }

    /**
     * Colour ids 0 to 8 each set a text colour and a box drawable; any other id keeps the default
     * text colour on the grey box.
     */
    private void setLabelBackGround(int labelColorId, TextView textView) {

        switch (labelColorId) {
            case 0:
                textView.setTextColor(getResources().getColor(R.color.steel_green));
                textView.setBackgroundResource(R.drawable.steel_green_box);
                break;
            case 1:
                textView.setTextColor(getResources().getColor(R.color.green));
                textView.setBackgroundResource(R.drawable.green_box);
                break;
            case 2:
                textView.setTextColor(getResources().getColor(R.color.royal_blue));
                textView.setBackgroundResource(R.drawable.royal_blue_box);
                break;
            case 3:
                textView.setTextColor(getResources().getColor(R.color.purple));
                textView.setBackgroundResource(R.drawable.purple_box);
                break;
            case 4:
                textView.setTextColor(getResources().getColor(R.color.steel_blue));
                textView.setBackgroundResource(R.drawable.steel_blue_box);
                break;
            case 5:
                textView.setTextColor(getResources().getColor(R.color.orange));
                textView.setBackgroundResource(R.drawable.orange_box);
                break;
            case 6:
                textView.setTextColor(getResources().getColor(R.color.orange));
                textView.setBackgroundResource(R.drawable.yellow_box);
                break;
            case 7:
                textView.setTextColor(getResources().getColor(R.color.red));
                textView.setBackgroundResource(R.drawable.red_box);
                break;
            case 8:
                textView.setTextColor(getResources().getColor(R.color.grey));
                textView.setBackgroundResource(R.drawable.grey_box);
                break;
            default:
                textView.setBackgroundResource(R.drawable.grey_box);
                break;
        }
    }

    /**
     * Reads the thread from storage off the main thread and redraws the header; with isFirstTime
     * it also fills the list and starts the first network page. RefreshContactsTask calls it with
     * false, which only redraws the header.
     */
    private void displayCallThreadDetails(final boolean isFirstTime) {
        new AsyncTask<Void, Void, MCCallThreadDetail>() {

            @Override
            protected MCCallThreadDetail doInBackground(Void... params) {
                try {
                    // Writes the shared field directly; on a storage error the previous value
                    // stays and is returned.
                    mCallerDetail = MobileCare.getMCStorage()
                            .getMCThreadCallLogsDetail(mCallerId);
                } catch (UnavailableStorageException e) {
                    LogAdapter.trace("displayCallThreadDetails", e);
                }

                return mCallerDetail;
            }

            @Override
            protected void onPostExecute(MCCallThreadDetail result) {
                super.onPostExecute(result);
                // A tablet's list replaces this pane on each refresh; a replaced fragment shows nothing.
                if (getActivity() == null) {
                    return;
                }

                if (mCallerDetail != null) {
                    setUserFullDetail(mCallerDetail);

                    if (isFirstTime) {
                        progressBar.setVisibility(View.GONE);
                        btnLoadMore.setVisibility(View.GONE);
                        setCallThreadList(mCallThreadList,
                                mCallerDetail
                                        .getCallDetailRow());
                        // setCallThreadList has just set start to the stored row count; resetting
                        // it to 0 makes the network fetch begin at the first row, so 35 stored
                        // rows still fetch from row 0.
                        start = 0;
                        if (MCUtil.isInternetConnected()) {
                            new GetCallLogThreadDetail().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                } else if (isFirstTime) {
                    start = 0;
                    if (MCUtil.isInternetConnected()) {
                        new GetCallLogThreadDetail().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }

            }

        }.execute();
    }

    /**
     * Every button comes through here; for an inactive or deleted user it only shows a toast and
     * returns, so the guard also covers the title_left_view callback.
     */
    @Override
    public void onClick(View v) {
        if (!mCallerDetail.isUserActive()) {
            if (mCallerDetail.getUserStatus() == UserStatus.INACTIVE.getId()) {
                Toast.makeText(actContext, actContext.getResources().getString(R.string.user_inactive), Toast.LENGTH_SHORT).show();
            } else if (mCallerDetail.getUserStatus() == UserStatus.DELETED.getId()) {
                Toast.makeText(actContext, actContext.getResources().getString(R.string.user_deleted), Toast.LENGTH_SHORT).show();
            }
            return;
        } else {
            MCUtil.performClickVibrate();
            switch (v.getId()) {
                case R.id.title_left_view:
                    mNewCallSelectCallBack.onNewCallSelectListener();
                    break;
                case R.id.contact_video_call:
                    // When getLoginDeviceType is 1, the call starts only if MCController reports
                    // web calling as enabled; otherwise a toast is shown and nothing starts. The
                    // voice path applies the same rule.
                    if (mCallerDetail
                            .getLoginDeviceType() == 1) {
                        if (!MCController.getInstance().isWebCallingEnabled()) {

                            Toast.makeText(actContext, R.string.msg_we_calling_enabled, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    MCCallScreen.actionOutgoingCall(actContext,
                            true,
                            mCallerDetail.getCallerDisplayName(),
                            mCallerDetail.getCallerNumber());
                    break;

                // All four voice-call ids share one path; numbers without "@" are external and are
                // blocked for freemium users.
                case R.id.voice_call_layout_ph:
                case R.id.call_voice_call_ph:
                case R.id.contact_call:
                case R.id.call_voice_call:

                    if (mCallerDetail
                            .getCallerNumber().contains("@")) {
                        if (mCallerDetail
                                .getLoginDeviceType() == 1) {
                            if (!MCController.getInstance().isWebCallingEnabled()) {

                                Toast.makeText(actContext, R.string.msg_we_calling_enabled, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        MCCallScreen.actionOutgoingCall(actContext,
                                false,
                                mCallerDetail.getCallerDisplayName(),
                                mCallerDetail.getCallerNumber());
                    } else {
                        if (MobileCare.getAppUser() != null &&
                                MobileCare.getAppUser().isFreemiumUser()) {
                            MCUtil.showErrorMessageForFreemiumService(actContext, actContext.getResources().getString(
                                    R.string.lbl_anydoc), actContext.getResources().getString(
                                            R.string.error_message_on_any_doc), "",
                                    R.drawable.ic_call_white_36dp);
                            break;
                        }

                        // External numbers appear on the call screen under their decoded form
                        // rather than a stored display name.
                        String name = MCUtil.decodePhoneNumber(mCallerDetail.getCallerNumber());
                        MCCallScreen.actionOutgoingCall(actContext,
                                false, name,
                                mCallerDetail.getCallerNumber());
                    }
                    break;

                case R.id.contact_message:

                    // Freemium users may message app users but not external numbers.
                    if (!mCallerDetail
                            .getCallerNumber().contains("@")) {
                        if (MobileCare.getAppUser() != null &&
                                MobileCare.getAppUser().isFreemiumUser()) {
                            MCUtil.showErrorMessageForFreemiumService(actContext, actContext.getResources().getString(
                                    R.string.lbl_anydoc), actContext.getResources().getString(
                                            R.string.error_message_on_any_doc_messsage), "",
                                    R.drawable.ic_call_white_36dp);
                            break;
                        }
                    }
                    // Messaging oneself is refused by comparing the app user's id with the caller
                    // number, ignoring case.
                    if (MobileCare.getAppUser().getUserId().equalsIgnoreCase(mCallerDetail
                            .getCallerNumber())) {

                        Toast.makeText(actContext, R.string.err_msg_message_self, Toast.LENGTH_SHORT).show();

                    } else if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY) {

                        Contact contact = new Contact();
                        contact.setTitle(mCallerDetail
                                .getCallerTitle());
                        contact.setFirstName(mCallerDetail
                                .getCallerFirstName());
                        contact.setLastName(mCallerDetail
                                .getCallerLastName());
                        // In unify mode the chat opens with the id from
                        // getUserFromMultipleDomainUser and the away status derived from the MC
                        // status.
                        contact.setUserId(MCController.getInstance().getUserFromMultipleDomainUser(mCallerDetail
                                .getCallerNumber()));

                        int isAway = MCUtil.getUserAwayStatus(mCallerDetail
                                .getMCStatus());
                        contact.setMCStatus(isAway);
                        contact.setSipStatus(mCallerDetail
                                .getSipStatus());

                        MCChatScreen.actionViewChat(actContext, contact, contact.getUserId());
                    } else if (MobileCare.sIsTablet) {

                        // Tablets open the message pane with the raw MC status; phones compose
                        // through MCConversationScreen with the derived away status.
                        Contact contact = new Contact(mCallerDetail.getCallerNumber(), mCallerDetail
                                .getCallerTitle(), mCallerDetail
                                .getCallerFirstName(), mCallerDetail
                                .getCallerLastName(), mCallerDetail
                                .getMCStatus(), mCallerDetail
                                .getSipStatus());

                        MCTMessageContainer.actionMCNewMsg(actContext, contact);
                    } else {
                        MCConversationScreen
                                .actionComposeNewMessage(actContext,
                                        mCallerDetail
                                                .getCallerNumber(),
                                        mCallerDetail
                                                .getCallerTitle(),
                                        mCallerDetail
                                                .getCallerFirstName(),
                                        mCallerDetail
                                                .getCallerLastName(),
                                        false,
                                        MCUtil.getUserAwayStatus(mCallerDetail.getMCStatus()));
                    }
                    break;
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();


    }


    @Override
    public void onDestroy() {
        try {
            // Undoes the registration made in onResume; any exception is printed and destruction
            // continues.
            LocalBroadcastManager.getInstance(actContext).unregisterReceiver(onCallScreenDismiss);
        } catch (Exception ec) {
            ec.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Implemented by the host activity; called from the tablet back arrow and from the
     * title_left_view click.
     */
    public interface OnNewCallSelect {
        public void onNewCallSelectListener();
    }

    /**
     * Task to get the latest status information of all callers
     *
     */
    public class RefreshContactsTask extends AsyncTask<Boolean, Void, Void> {

        /**
         * true when started from initViews and false from the periodic listener; it is passed
         * straight to refreshContactStatus.
         */
        boolean forcedRefresh = false;

        public RefreshContactsTask(boolean forcedRefresh) {
            this.forcedRefresh = forcedRefresh;
        }

        @Override
        protected Void doInBackground(Boolean... params) {
            try {
                // Refreshes status for every stored caller, not only this one; each listed
                // exception is only logged.
                ArrayList<String> callers = MobileCare.getMCStorage()
                        .getCallers();
                MCController.getInstance().refreshContactStatus(forcedRefresh, callers);
            } catch (NetworkException exp) {
                LogAdapter.trace("RefreshContactsTask", exp);
            } catch (UnavailableStorageException exp) {
                LogAdapter.trace("RefreshContactsTask", exp);
            } catch (AddressbookException exp) {
                LogAdapter.trace("RefreshContactsTask", exp);
            } catch (IOException exp) {
                LogAdapter.trace("RefreshContactsTask", exp);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Skips the redraw when the fragment has been detached while the refresh ran.
            if (getActivity() == null) {
                return;
            }
            displayCallThreadDetails(false);
        }
    }

    /**
     * Registered with MCController while resumed; each callback starts an unforced
     * RefreshContactsTask when online, which then redraws the header.
     */
    public class CallersRefreshListener extends AutoRefreshListener {

        @Override
        public void refreshContactStatus() {
            if (MCUtil.isInternetConnected()) {
                new RefreshContactsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Fetches one page of call logs from the network starting at the static start, re-reads the
     * whole thread from storage and redisplays it. It serves the first page (no-argument
     * constructor), the load-more click and the broadcast reload.
     */
    private class GetCallLogThreadDetail extends AsyncTask<Void, Void, MCCallThreadDetail> {

        boolean isLoadMore;
        /**
         * Rows returned by the last fetch, compared with the page size 20 to decide whether the
         * load-more button stays.
         */
        int callLogsSize = 0;

        public GetCallLogThreadDetail(boolean isLoadMore) {
            this.isLoadMore = isLoadMore;
        }

        public GetCallLogThreadDetail() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared before the fetch, so a fetch that throws leaves it false and the button
            // hidden.
            isMoreDataAvailable = false;
            progressBar.setVisibility(View.VISIBLE);
            btnLoadMore.setVisibility(View.GONE);
        }

        @Override
        protected MCCallThreadDetail doInBackground(Void... params) {
            try {
                ArrayList<SipCallLogs> list = MCController.getInstance()
                        .getCallLogsThreadDetailByRange(mCallerId, start, end);
                if (list == null || list.size() == 0) {
                    isMoreDataAvailable = false;
                } else {
                    callLogsSize = list.size();
                    isMoreDataAvailable = true;
                }

                // The displayed list comes from this storage read, not from the fetched page,
                // which is only counted; if the fetch throws, this read and the acknowledgement
                // are skipped.
                mCallerDetail = MobileCare.getMCStorage()
                        .getMCThreadCallLogsDetail(mCallerId);

                // Marks the caller's missed calls as read after each successful fetch; the
                // notification badge is updated in onPostExecute.
                MCUtil.acknowledgeMissedCallRead(mCallerId);

            } catch (NetworkException exp) {
                exp.printStackTrace();
            } catch (UnavailableStorageException exp) {
                exp.printStackTrace();
            } catch (SipCallLogsException exp) {
                exp.printStackTrace();
            } catch (IOException exp) {
                exp.printStackTrace();
            }
            return mCallerDetail;
        }

        @Override
        protected void onPostExecute(MCCallThreadDetail result) {
            super.onPostExecute(result);
            // The button and spinner are reset before the detach check; the button is hidden again
            // below when no more data is expected.
            btnLoadMore.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            if (getActivity() == null) {
                return;
            }
            if (result != null) {
                setCallThreadList(mCallThreadList,
                        result
                                .getCallDetailRow());
                MCController.getInstance().updateNotificationBadge();
            } else {
                // A null result means storage still has no thread for this caller, so the screen
                // closes with an error toast.
                actContext.finish();
                Toast.makeText(actContext,
                        R.string.err_msg_call_log_detail, Toast.LENGTH_SHORT).show();
            }

            // Example: a 12-row page sets callLogsSize to 12, below 20, so the button hides; a
            // full 20-row page keeps it visible.
            if (isMoreDataAvailable && callLogsSize < 20) {
                btnLoadMore.setVisibility(View.GONE);
            }
            if (isMoreDataAvailable == false) {
                btnLoadMore.setVisibility(View.GONE);
            }

            // At most once per fragment instance, since the flag is never reset, a page with rows
            // triggers the footer click in code, which loads the next page when online; this also
            // happens after a short page has just hidden the button.
            if (isMoreDataAvailable && !isLoadMoreClickedBackground) {
                isLoadMoreClickedBackground = true;
                btnLoadMore.performClick();
            }
        }
    }

    /**
     * Static paging cursor shared by every instance of this fragment: start is the row to fetch
     * from, and end is set back to 20 wherever start is reset.
     */
    public static int end = 20;
    public static int start = 0;
    /**
     * Set by each fetch; true only when the last page returned rows.
     */
    boolean isMoreDataAvailable = true;
    /**
     * Root view saved after initViews; a non-null value marks the views as built.
     */
    View mainView;
    boolean isCallInitiated;

    /**
     * Reacts to CALL_LOG_UPDATE_ACTION by resetting paging and fetching from row 0, posted 1000 ms
     * later through a Handler on the receiving thread's looper.
     */
    private BroadcastReceiver onCallScreenDismiss = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogAdapter.debug(TAG, "Call Screen Destroy");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    start = 0;
                    end = 20;
                    new GetCallLogThreadDetail().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }, 1000);
        }
    };
    /**
     * Set by the first automatic load-more, so that click fires at most once per instance.
     */
    boolean isLoadMoreClickedBackground = false;

}
