/*
 * Shows a list of Address contacts as rows with name, avatar, presence icons and department, and
 * opens a small call popup above a tapped row. getView reuses rows through a holder kept in the
 * view tag. bindViews then picks an avatar source: user ids containing "@" go through the shared
 * UserAvtarDownloader, while other ids are loaded through MCPBController and are given MC status 6
 * first, which setStatusIcons shows as the secure-message icon. Tapping an inactive or deleted
 * contact shows a toast and stops. Tapping an active one vibrates, places a point above the name
 * and calls showContactActionPopup, whose audio and video buttons start an outgoing call through
 * MCCallScreen unless web calling blocks it.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.controller.MCPBController;
import com.fenranex.aconyx.mc.util.MCStaticClasses;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mc.view.MCCallScreen;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.ContactLabel;
import com.fenranex.aconyx.mcf.addressbook.UserStatus;

import java.util.ArrayList;

public class MCMessageRecipientListAdapter extends BaseAdapter {

    /**
     * Never null after construction: a null list passed in becomes an empty list. The caller's
     * list is kept by reference, not copied.
     */
    private final ArrayList<Address> mData;
    private final LayoutInflater inflater;
    private final Activity mActivity;
    private final UserAvtarDownloader userAvtarDownloader;

    public MCMessageRecipientListAdapter(Activity activity, ArrayList<Address> myContacts) {
        super();
        if (myContacts != null) {
            mData = myContacts;
        } else {
            mData = new ArrayList<Address>();
        }
        mActivity = activity;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The placeholder avatar is set on the single downloader returned by getInstance each time
        // an adapter is built.
        userAvtarDownloader = UserAvtarDownloader.getInstance();
        userAvtarDownloader.setPlaceholder(BitmapFactory.decodeResource(MobileCare
                .app.getResources(), R.drawable.avatar));
    }

    @Override
    public int getCount() {

        if (mData != null) {
            return mData.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(final int position) {
        // Returns the boxed position, not the Address; callers that need the contact must index
        // the list themselves.
        return position;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView,
                        final ViewGroup parent) {
        // The contact is read before the row is bound so the click listener below captures the
        // Address for this position.
        final Address userDetails = mData.get(position);

        View vi = convertView;

        if (convertView == null) {
            vi = inflater.inflate(R.layout.all_contact_list_row, null);
        }

        // A recycled row already carries its holder, so initialiseView runs only for rows that
        // have none yet.
        MCStaticClasses.MyContactListHolder listRowHolder = (MCStaticClasses.MyContactListHolder) vi.getTag();
        if (listRowHolder == null) {
            listRowHolder = new MCStaticClasses.MyContactListHolder();
            initialiseView(listRowHolder, vi);
        }

        bindViews(listRowHolder, userDetails);

        // A final copy of the holder is needed for the anonymous click listener to capture it.
        final MCStaticClasses.MyContactListHolder finalRowHolder = listRowHolder;
        // The listener is replaced on every bind so that a recycled row acts on the contact it
        // currently shows.
        listRowHolder.contactRowParentLayout
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View view) {
                        // Inactive contacts never open the popup. Only the INACTIVE and DELETED
                        // statuses produce a toast; any other inactive status returns without
                        // feedback.
                        if (!userDetails.isUserActive()) {
                            if (userDetails.getUserStatus() == UserStatus.INACTIVE.getId()) {
                                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.user_inactive), Toast.LENGTH_SHORT).show();
                            } else if (userDetails.getUserStatus() == UserStatus.DELETED.getId()) {
                                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.user_deleted), Toast.LENGTH_SHORT).show();
                            }
                            return;
                        }

                        MCUtil.performClickVibrate();
                        // The location is taken in window coordinates, which is what
                        // showAtLocation with NO_GRAVITY expects.
                        final int[] pickerLocation = new int[2];
                        finalRowHolder.contactFullName
                                .getLocationInWindow(pickerLocation);
                        // The offset is two and a half times the name's height, using integer
                        // division. For a height of 40 px: 40*2 + 40/2 = 100; for 41 px: 82 + 20 =
                        // 102.
                        final int positionY = (finalRowHolder.contactFullName
                                .getHeight()) * 2 + (finalRowHolder.contactFullName.getHeight() / 2);
                        final Point p = new Point();
                        p.x = pickerLocation[0];

                        // The popup's top is placed that many pixels above the name, so it appears
                        // over the row rather than covering it.
                        p.y = pickerLocation[1] - (positionY);
                        showContactActionPopup(mActivity, p, userDetails);
                    }
                });

        return vi;
    }

    private void bindViews(final MCStaticClasses.MyContactListHolder listRowHolder,
                           final Address userDetails) {

        final String fullName = MCUtil.formatName(
                userDetails.getTitle(),
                userDetails.getFirstName(), userDetails.getLastName());
        // An "@" in the user id selects the downloader path; any other id is treated as a
        // phone-book contact.
        if (userDetails.getUserId().contains("@")) {
            userAvtarDownloader.downloadUserAvtar(userDetails.getUserId(),
                    userDetails.getAvtarLastUpdatedTime(), listRowHolder.profilePic,
                    fullName);
        } else {
            // This changes the Address in the list itself, before setStatusIcons reads it, so
            // these contacts show the secure-message icon when active.
            userDetails.setMCStatus(6);
            MCPBController.getInstance().loadContactPhoto(mActivity,
                    userDetails.getUserId(), listRowHolder.profilePic, fullName);
        }
        listRowHolder.contactFullName.setText(fullName);

        setStatusIcons(listRowHolder, userDetails);

        // The department text is set only when no doc license is enabled or the doc license has
        // expired.
        if (!MCLicenseManager.isAnyDocEnabled() || MCLicenseManager.isAnyDocExpired()) {
            setContactLabel(listRowHolder,
                    userDetails.getLabelList(), userDetails.getDepartment());
        }

        // On tablets the divider is hidden.
        if (MobileCare.sIsTablet)
            listRowHolder.listDivider.setVisibility(View.GONE);
        return;
    }

    private void showContactActionPopup(final Activity activity, final Point p,
                                        final Address userDetails) {
        final LayoutInflater layoutInflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(
                R.layout.contact_action_popup, null);
        // The window wraps its content and is focusable. A background drawable is set so that,
        // together with setOutsideTouchable, a touch outside the popup dismisses it.
        final PopupWindow mContactActionPopup = new PopupWindow(popupView,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);
        mContactActionPopup.setBackgroundDrawable(new BitmapDrawable());
        mContactActionPopup.setOutsideTouchable(true);
        // The window is shown first; the visibility of its buttons is adjusted afterwards, while
        // it is already on screen.
        mContactActionPopup.showAtLocation(popupView, Gravity.NO_GRAVITY,
                p.x, p.y);

        final RelativeLayout popup = (RelativeLayout) popupView.findViewById(R.id.popup);
        final ImageView audioCall = (ImageView) popupView
                .findViewById(R.id.ic_audio_call);
        final ImageView videoCall = (ImageView) popupView
                .findViewById(R.id.ic_video_call);
        final ImageView separator = (ImageView) popupView
                .findViewById(R.id.ic_separator1);
        final TextView ic_bottomArrow = (TextView) popupView
                .findViewById(R.id.ic_bottom_arrow);

        // The video button appears only when video is licensed and not expired and the contact has
        // an "@" id.
        if (MCLicenseManager.isVideoEnabled() && !MCLicenseManager.isVideoExpired() && userDetails.getUserId().contains("@")) {
            videoCall.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);
        }

        // For contacts without "@", the audio button appears only under a valid IPBX license.
        // Otherwise the popup body and arrow are hidden, so nothing visible remains in the shown
        // window.
        if (!userDetails.getUserId().contains("@")) {
            if (MCLicenseManager.isIPBXEnabled() && !MCLicenseManager.isIPBXExpired()) {
                audioCall.setVisibility(View.VISIBLE);
            } else {
                popup.setVisibility(View.GONE);
                ic_bottomArrow.setVisibility(View.GONE);
            }
        }

        audioCall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                MCUtil.performClickVibrate();
                // The popup is dismissed before the check, so it closes even when the call is
                // refused.
                mContactActionPopup.dismiss();
                // A contact logged in with device type 1 cannot be called while web calling is
                // disabled; the user gets a toast instead.
                if (userDetails.getLoginDeviceType() == 1
                        && !MCController.getInstance().isWebCallingEnabled()) {

                    Toast.makeText(mActivity, R.string.msg_we_calling_enabled,
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // The second argument is false here and true in the video handler; the name is
                // formatted again from the Address rather than reused from the row.
                MCCallScreen.actionOutgoingCall(
                        mActivity,
                        false,
                        MCUtil.formatName(
                                userDetails.getTitle(),
                                userDetails.getFirstName(),
                                userDetails.getLastName()),
                        userDetails.getUserId());

            }
        });

        videoCall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                MCUtil.performClickVibrate();
                mContactActionPopup.dismiss();
                if (userDetails.getLoginDeviceType() == 1
                        && !MCController.getInstance().isWebCallingEnabled()) {
                    Toast.makeText(mActivity, R.string.msg_we_calling_enabled,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                MCCallScreen.actionOutgoingCall(
                        mActivity,
                        true,
                        MCUtil.formatName(
                                userDetails.getTitle(),
                                userDetails.getFirstName(),
                                userDetails.getLastName()),
                        userDetails.getUserId());

            }
        });

    }

    /**
     * Sets the status of the contact
     *
     * @param listRowHolder The row view holder.
     * @param userDetail    The selected user from the list.
     */
    private void setStatusIcons(final MCStaticClasses.MyContactListHolder listRowHolder,
                                final Address userDetail) {
        // Inactive contacts lose all status icons and the department, and the role text shows the
        // reason. Any status other than INACTIVE is reported as deleted.
        if (!userDetail.isUserActive()) {
            listRowHolder.clientTypeView.setVisibility(View.GONE);
            listRowHolder.mcStatusPic.setVisibility(View.GONE);
            listRowHolder.contactOnCallPic.setVisibility(View.GONE);
            listRowHolder.contactDepartment.setVisibility(View.GONE);
            listRowHolder.role.setVisibility(View.VISIBLE);
            if (userDetail.getUserStatus() == UserStatus.INACTIVE.getId()) {
                listRowHolder.role.setText(mActivity.getResources().getString(R.string.user_inactive));
            } else {
                listRowHolder.role.setText(mActivity.getResources().getString(R.string.user_deleted));
            }
        } else {
            final int userMCStatus = userDetail.getMCStatus();
            // MC status codes pick the presence icon. Codes not listed, such as 5, leave the icon
            // and client-type view as the previous bind of this row left them.
            switch (userMCStatus) {
                case 1:
                    // In unify mode, status 1 shows the away icon and hides the client type, but
                    // setUserClientType still runs on the hidden view.
                    if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY) {
                        listRowHolder.mcStatusPic.setBackgroundResource(R.drawable.away_gray);
                        listRowHolder.clientTypeView.setVisibility(View.GONE);
                    } else {
                        listRowHolder.mcStatusPic.setBackgroundResource(R.drawable.call_on);
                        listRowHolder.clientTypeView.setVisibility(View.VISIBLE);
                    }
                    MCUtil.setUserClientType(mActivity, listRowHolder.clientTypeView, userDetail.getLoginDeviceType(), mActivity.getResources().getColor(R.color.green));
                    break;

                case 0:
                    listRowHolder.mcStatusPic.setBackgroundResource(R.drawable.away_gray);
                    listRowHolder.clientTypeView.setVisibility(View.GONE);
                    break;
                case 2:
                    listRowHolder.mcStatusPic.setBackgroundResource(R.drawable.red_busy);
                    listRowHolder.clientTypeView.setVisibility(View.VISIBLE);
                    MCUtil.setUserClientType(mActivity, listRowHolder.clientTypeView, userDetail.getLoginDeviceType(), mActivity.getResources().getColor(R.color.red));
                    break;

                case 3:
                case 4:
                    listRowHolder.mcStatusPic.setBackgroundResource(R.drawable.away_gray);
                    listRowHolder.clientTypeView.setVisibility(View.GONE);
                    break;

                case 6:
                    listRowHolder.mcStatusPic.setBackgroundResource(R.drawable.secure_msg);
                    listRowHolder.clientTypeView.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }

            final int userOnCallStatus = userDetail.getOnCallStatus();
            // On-call values other than 0 and 1 leave the on-call icon unchanged.
            switch (userOnCallStatus) {
                case 0:
                    listRowHolder.contactOnCallPic.setVisibility(View.GONE);
                    break;
                case 1:
                    listRowHolder.contactOnCallPic
                            .setBackgroundResource(R.drawable.online_icon);
                    listRowHolder.contactOnCallPic.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Only the department is written to the row.
     */
    private void setContactLabel(final MCStaticClasses.MyContactListHolder listRowHolder,
                                 final ArrayList<ContactLabel> arrayList, final String department) {

        listRowHolder.contactDepartment.setText(department);
        return;
    }

    private void initialiseView(final MCStaticClasses.MyContactListHolder listRowHolder, final View view) {
        listRowHolder.profilePic = (ImageView) view
                .findViewById(R.id.contact_list_profile_icon);
        listRowHolder.contactFullName = (TextView) view
                .findViewById(R.id.contact_full_name);
        listRowHolder.contactDepartment = (TextView) view
                .findViewById(R.id.contact_department);
        listRowHolder.mcStatusPic = (ImageView) view
                .findViewById(R.id.msg_status_icon);
        listRowHolder.contactOnCallPic = (ImageView) view
                .findViewById(R.id.call_status_icon);
        listRowHolder.contactRowParentLayout = (LinearLayout) view
                .findViewById(R.id.contact_row_parent_layout);
        listRowHolder.clientTypeView = (TextView) view.findViewById(R.id.contact_client_type);
        listRowHolder.listDivider = view.findViewById(R.id.list_divider);
        listRowHolder.role = (TextView) view.findViewById(R.id.contact_role);
        // The role text starts hidden; setStatusIcons shows it only for inactive contacts.
        listRowHolder.role.setVisibility(View.GONE);
        view.setTag(listRowHolder);
    }

}
