/*
 * Lists the per-recipient delivery reports of a message. Each row shows the recipient's name and
 * avatar, presence icons, a delivery status label, and the status and read times. getView reuses
 * holders through the view tag. bindViews resolves the name, loads the avatar from cache or
 * database for "@" ids or through MCPBController otherwise, then lets setRecipientStatus set
 * presence icons and visibility and setReportStatus set the label from the numeric message status.
 * The time fields are written last, so their visibility changes override those made by
 * setRecipientStatus.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCPBController;
import com.fenranex.aconyx.mc.util.MCStaticClasses;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mcf.addressbook.UserStatus;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.pager.MessageStatusReport;

import java.util.ArrayList;

public class MCMessageReportListAdapter extends BaseAdapter {

    /**
     * Never null after construction: a null list becomes an empty one. The caller's list is kept
     * by reference.
     */
    private final ArrayList<MessageStatusReport> mData;
    private final LayoutInflater inflater;
    private final Activity mActivity;
    private final UserAvtarDownloader userAvtarDownloader;

    public MCMessageReportListAdapter(Activity activity, ArrayList<MessageStatusReport> myContacts) {
        super();
        if (myContacts != null) {
            mData = myContacts;
        } else {
            mData = new ArrayList<MessageStatusReport>();
        }
        mActivity = activity;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // Returns the boxed position rather than the report; callers must index the list
        // themselves.
        return position;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView,
                        final ViewGroup parent) {
        // A recycled row already carries its holder, so the findViewById lookups run only once per
        // inflated row.
        final MessageStatusReport userDetails = mData.get(position);
        View vi = convertView;

        if (convertView == null) {
            vi = inflater.inflate(R.layout.message_report_row, null);
        }

        MCStaticClasses.MessageReportListHolder listRowHolder = (MCStaticClasses.MessageReportListHolder) vi.getTag();
        if (listRowHolder == null) {
            listRowHolder = new MCStaticClasses.MessageReportListHolder();
            initialiseView(listRowHolder, vi);
        }

        bindViews(listRowHolder, userDetails);

        return vi;
    }

    private void bindViews(final MCStaticClasses.MessageReportListHolder listRowHolder,
                           final MessageStatusReport userDetails) {

        String fullName = "";
        fullName = MCUtil.formatName(userDetails.getTitle(),
                userDetails.getFirstName(), userDetails.getLastName());
        // For "@" recipients the avatar comes only from the cache or database, with no download
        // timestamp. Other recipients get MC status 6, the secure-message icon, before their photo
        // is loaded.
        if (userDetails.getRecipient().contains("@")) {
            userAvtarDownloader.fetchUserAvtarFromCacheOrDB(userDetails.getRecipient(),
                    listRowHolder.profilePic,
                    fullName);
        } else {
            userDetails.setMCStatus(6);
            MCPBController.getInstance().loadContactPhoto(mActivity, userDetails.getRecipient(), listRowHolder.profilePic, fullName);
        }
        // A blank name, or the literal text "null", falls back to the recipient id and forces
        // status 6 and SIP status 0. This runs after the avatar call, which already received the
        // blank name.
        if (fullName == null || fullName.equalsIgnoreCase("null") || fullName.equalsIgnoreCase("")) {
            fullName = userDetails.getRecipient();
            userDetails.setMCStatus(6);
            userDetails.setSipStatus(0);
        }
        listRowHolder.contactFullName.setText(fullName);
        setRecipientStatus(listRowHolder, userDetails);
        // The message status is a numeric string; a null or non-numeric value makes parseInt throw
        // NumberFormatException and the row is not bound.
        final int msgStatus = Integer.parseInt(userDetails.getMessageStatus());
        setReportStatus(listRowHolder, msgStatus);

        String recipientReportTime;
        String localholderReportTime;
        recipientReportTime = MCFHelper.getInstance(MobileCare.app).formatDateTime(userDetails.getStatusUpdateTime());
        localholderReportTime = MCFHelper.getInstance(MobileCare.app).formatDateTime(userDetails.getReadTime());
        listRowHolder.reportTime.setText(recipientReportTime);
        // Only status 4 shows a read time. An empty status time then hides both the time and the
        // report label; otherwise both are made visible again, even if setRecipientStatus hid
        // them. Any other status clears the read time.
        if (msgStatus == 4) {
            listRowHolder.reportReadTime.setText(localholderReportTime);
            if (recipientReportTime == null || recipientReportTime.equals("")) {
                listRowHolder.reportTime.setVisibility(View.GONE);
                listRowHolder.report.setVisibility(View.GONE);
            } else {
                listRowHolder.reportTime.setVisibility(View.VISIBLE);
                listRowHolder.report.setVisibility(View.VISIBLE);
            }
        } else {
            listRowHolder.reportReadTime.setText("");
        }
        return;
    }

    /**
     * Updates the message status.
     *
     * @param msgStatus       message status.
     * @param localReportRead UI.
     */
    private void setReportStatus(final MCStaticClasses.MessageReportListHolder localReportRead, final int msgStatus) {
        // The accepted/declined text is hidden first, so only statuses 6 and 7 show it. Those two
        // leave the report label's text as it was.
        localReportRead.acceptedDeclined.setVisibility(View.GONE);
        switch (msgStatus) {
            case 1:
            // Statuses 1 and 4 share the delivered label; bindViews adds the read time for 4
            // alone.
            case 4:
                localReportRead.report.setText(R.string.deliver);
                break;
            case 2:
                localReportRead.report.setText(R.string.unreachable);
                break;
            case 3:
                localReportRead.report.setText(R.string.pending);
                break;
            case 0:
                localReportRead.report.setText(R.string.sending);
                break;
            case 5:
                localReportRead.report.setText(R.string.lbl_failed);
                break;
            case 6:
                localReportRead.acceptedDeclined.setVisibility(View.VISIBLE);
                localReportRead.acceptedDeclined.setText(R.string.accepted);
                localReportRead.acceptedDeclined.setTextColor(mActivity.getResources().getColor(R.color.green));
                break;
            case 7:
                localReportRead.acceptedDeclined.setVisibility(View.VISIBLE);
                localReportRead.acceptedDeclined.setText(R.string.declined);
                localReportRead.acceptedDeclined.setTextColor(mActivity.getResources().getColor(R.color.red));
                break;
        }
    }

    /**
     * Updates the recipient status such as on call or busy along with the contact state.
     *
     * @param listRowHolder  The row view holder.
     * @param userDetail The recipient selected from the list.
     */
    private void setRecipientStatus(final MCStaticClasses.MessageReportListHolder listRowHolder,
                                    final MessageStatusReport userDetail) {
        // Inactive recipients have their icons made INVISIBLE, keeping their layout space, while
        // the text fields are removed with GONE. Any status other than INACTIVE is reported as
        // deleted.
        if (!userDetail.isUserActive()) {

            listRowHolder.msgStatusPic.setVisibility(View.INVISIBLE);
            listRowHolder.clientType.setVisibility(View.INVISIBLE);
            listRowHolder.onCallStatusPic.setVisibility(View.INVISIBLE);
            listRowHolder.report.setVisibility(View.GONE);
            listRowHolder.localReportRread.setVisibility(View.VISIBLE);
            if (userDetail.getUserStatus() == UserStatus.INACTIVE.getId()) {
                listRowHolder.localReportRread.setText(mActivity.getResources().getString(R.string.user_inactive));
            } else {
                listRowHolder.localReportRread.setText(mActivity.getResources().getString(R.string.user_deleted));
            }
            listRowHolder.reportTime.setVisibility(View.GONE);
            listRowHolder.reportReadTime.setVisibility(View.GONE);
            listRowHolder.acceptedDeclined.setVisibility(View.GONE);
        } else {
            listRowHolder.msgStatusPic.setVisibility(View.VISIBLE);
            listRowHolder.report.setVisibility(View.VISIBLE);
            listRowHolder.reportTime.setVisibility(View.VISIBLE);
            listRowHolder.reportReadTime.setVisibility(View.VISIBLE);
            listRowHolder.localReportRread.setVisibility(View.GONE);
            final int userMCStatus = userDetail.getMCStatus();
            // Same presence mapping as the contact list, without a unify-mode case. Unlisted codes
            // leave the icon and client-type view as the previous bind left them.
            switch (userMCStatus) {
                case 0:
                    listRowHolder.msgStatusPic.setBackgroundResource(R.drawable.away_gray);
                    listRowHolder.clientType.setVisibility(View.GONE);
                    break;
                case 1:
                    listRowHolder.msgStatusPic.setBackgroundResource(R.drawable.call_on);
                    listRowHolder.clientType.setVisibility(View.VISIBLE);
                    MCUtil.setUserClientType(mActivity, listRowHolder.clientType, userDetail.getLoginDeviceType(), mActivity.getResources().getColor(R.color.green));
                    break;

                case 2:
                    listRowHolder.msgStatusPic.setBackgroundResource(R.drawable.red_busy);
                    listRowHolder.clientType.setVisibility(View.VISIBLE);
                    MCUtil.setUserClientType(mActivity, listRowHolder.clientType, userDetail.getLoginDeviceType(), mActivity.getResources().getColor(R.color.red));
                    break;

                case 3:
                case 4:
                    listRowHolder.msgStatusPic.setBackgroundResource(R.drawable.away_gray);
                    listRowHolder.clientType.setVisibility(View.GONE);
                    break;

                case 6:
                    listRowHolder.msgStatusPic.setBackgroundResource(R.drawable.secure_msg);
                    listRowHolder.clientType.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }
            final int userOnCallStatus = userDetail.getOnCallStatus();
            // On-call values other than 0 and 1 leave the on-call icon unchanged.
            switch (userOnCallStatus) {
                case 0:
                    listRowHolder.onCallStatusPic.setVisibility(View.GONE);
                    break;
                case 1:
                    listRowHolder.onCallStatusPic.setBackgroundResource(R.drawable.online_icon);
                    listRowHolder.onCallStatusPic.setVisibility(View.VISIBLE);
                    break;
            }
        }
        return;
    }

    /**
     * Initializes the UI components.
     *
     * @param listRowHolder the row view holder.
     * @param view          the row view.
     */
    private void initialiseView(final MCStaticClasses.MessageReportListHolder listRowHolder, final View view) {
        listRowHolder.profilePic = (ImageView) view
                .findViewById(R.id.contact_list_profile_icon);
        listRowHolder.contactFullName = (TextView) view
                .findViewById(R.id.contact_full_name);
        listRowHolder.msgStatusPic = (ImageView) view
                .findViewById(R.id.msg_status_icon);
        listRowHolder.onCallStatusPic = (ImageView) view
                .findViewById(R.id.call_status_icon);
        listRowHolder.acceptedDeclined = (TextView) view
                .findViewById(R.id.accepted_declined);
        listRowHolder.report = (TextView) view
                .findViewById(R.id.report);
        listRowHolder.localReportRread = (TextView) view
                .findViewById(R.id.local_report_read);
        listRowHolder.reportReadTime = (TextView) view
                .findViewById(R.id.report_read_time);
        listRowHolder.reportTime = (TextView) view
                .findViewById(R.id.report_time);
        listRowHolder.clientType = (TextView) view.findViewById(R.id.contact_client_type);

        // Storing the holder as the tag is what lets getView skip this setup for reused rows.
        view.setTag(listRowHolder);

    }

}
