/*
 * Renders a list of on-call schedule rows and lets the user accept or decline a schedule from a
 * row. getView reuses row views through a holder kept in the view's tag, and bindView fills each
 * row with the person's name, avatar, presence and on-call icons, shift times and an
 * accept/decline area chosen by setSwitchStatus. Tapping accept or decline starts a
 * RespondScheduleRequest AsyncTask with response 1 or 2, the schedule id and the user id. On a
 * "success" reply the task notifies the switch listener, or reopens the pending screen when no
 * listener was given. mActivity supplies strings, colours and toasts to both the adapter and the
 * inner task.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCStaticClasses;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mc.view.MCContactDetail;
import com.fenranex.aconyx.mc.view.MCOnCallPending;
import com.fenranex.aconyx.mc.view.fragments.OnCallFragment;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.oncall.OnCallPendingSchedule;

import java.io.IOException;
import java.util.ArrayList;

/**
 * McOnCallPendingListAdapter
 * <p>
 * class used to render list view for pending and history list.
 */
public class McOnCallPendingListAdapter extends BaseAdapter {
    /**
     * Obtained once from the activity in the constructor and used by getView to inflate new rows.
     */
    private LayoutInflater inflater = null;
    /**
     * Row source; may be null, in which case getCount reports zero rows and getView is never asked
     * for a row.
     */
    private final ArrayList<OnCallPendingSchedule> mData;
    private final Activity mActivity;
    private final UserAvtarDownloader userAvtarDownloader;
    /**
     * Selects, together with a schedule's switch status, whether a pending row shows
     * accept/decline buttons or a "switch pending" label (see setSwitchStatus).
     */
    private final int mScheduleType;
    /**
     * When non-null, called after a successful response so the hosting screen can refresh;
     * otherwise the task reopens the pending screen itself.
     */
    private OnCallFragment.OnSwitchRequestListener mSwitchReqCallBack;

    public McOnCallPendingListAdapter(Activity activity, ArrayList<OnCallPendingSchedule> data, int
            scheduleType, OnCallFragment.OnSwitchRequestListener
                                              switchReqCallBack) {

        this.mData = data;
        this.mActivity = activity;
        this.mScheduleType = scheduleType;
        this.mSwitchReqCallBack = switchReqCallBack;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Sets the placeholder bitmap on the object returned by getInstance, so every construction
        // of this adapter replaces it with the default avatar resource.
        userAvtarDownloader = UserAvtarDownloader.getInstance();
        Bitmap imgBitmap = BitmapFactory.decodeResource(MobileCare.app
                .getResources(), R.drawable.avatar);
        userAvtarDownloader.setPlaceholder(imgBitmap);
       
    }

    /**
     * A null data list yields 0, so the list renders empty instead of failing in getView.
     */
    public int getCount() {
        if (mData != null) {
            return mData.size();
        } else {
            return 0;
        }

    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    /**
     * Returns the position itself, not the schedule; callers needing the schedule must index the
     * data list they passed in.
     */
    public Object getItem(int position) {
        return position;
    }

    public View getView(int position, View vi, ViewGroup parentViewGroup) {

        final OnCallPendingSchedule labResultRowData = mData.get(position);

        // The row is inflated without a parent, so the layout's root layout parameters are not
        // applied from the ListView.
        if (vi == null)
            vi = inflater.inflate(R.layout.on_call_pending_list_row, null);
        MCStaticClasses.OnCallPendingScheduleHolder holder = (MCStaticClasses
                .OnCallPendingScheduleHolder) vi.getTag();
        // A holder is missing only on a freshly inflated row; initializeView looks up the child
        // views once and stores the holder as the row's tag for later recycling.
        if (holder == null) {
            holder = new MCStaticClasses.OnCallPendingScheduleHolder();
            initializeView(holder, vi);
        }

        bindView(holder, labResultRowData);

        // Listeners are set on every call because a recycled row would otherwise keep a listener
        // that captured the schedule of the row it showed before.
        holder.onCallAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MCUtil.performClickVibrate();
                // Response 1 means accept; onPostExecute uses it to pick the "switch success"
                // toast. The varargs become params[0] = schedule id and params[1] = user id in
                // doInBackground.
                RespondScheduleRequest requestTask = new RespondScheduleRequest(
                        labResultRowData.getScheduleStartTime(), 1);
                requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        labResultRowData.getOncallScheduleId(), labResultRowData.getUserDetails().getUserId
                                ());

            }
        });

        holder.onCallDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();

                // Response 2 means decline; any value other than 1 makes onPostExecute show the
                // "declined" toast on success.
                RespondScheduleRequest requestTask = new RespondScheduleRequest(
                        labResultRowData.getScheduleStartTime(), 2);
                requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        labResultRowData.getOncallScheduleId(), labResultRowData.getUserDetails().getUserId
                                ());
            }
        });

        return vi;

    }

    /**
     * bindView
     * bind the view with correct data.
     *
     * @param holder       - on call pending view holder
     * @param listRowData - on call pending list row
     */
    private void bindView(MCStaticClasses.OnCallPendingScheduleHolder holder, final OnCallPendingSchedule listRowData) {


        // The formatted name is used both as the visible label and as the extra argument passed to
        // the avatar downloader.
        final String fullName = MCUtil.formatName(listRowData.getUserDetails().getTitle(), listRowData
                .getUserDetails()
                .getFirstName(), listRowData.getUserDetails().getLastName
                ());

        // The avatar download is requested only for users with an id; the avatar's last-updated
        // time is passed along with the id.
        if (listRowData.getUserDetails().getUserId() != null) {
            userAvtarDownloader.downloadUserAvtar(listRowData.getUserDetails().getUserId(), listRowData
                    .getUserDetails().getAvtarLastUpdatedTime(), holder.onCallProfilePic, fullName);
        }



        holder.onCallFullName.setText(fullName);

        holder.onCallRole.setText(listRowData.getUserDetails().getRole());

        holder.onCallDepartment.setText(listRowData.getUserDetails().getDepartment());
        holder.onCallProfilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();

                // On tablets tapping the avatar does nothing; otherwise the contact detail screen
                // opens for this row's user.
                if (!MobileCare.sIsTablet)
                    MCContactDetail.actionMCContactDetail(mActivity, listRowData.getUserDetails(),
                            null, "", true, null, null);

            }
        });

        // Presence value picks the status drawable and whether the client-type label shows; values
        // outside 0–4 leave both as set by the previous binding of a recycled row.
        switch (listRowData.getUserDetails().getMCStatus()) {
            case 0://offline
                holder.onCallMcStatus.setBackgroundResource(R.drawable.away_gray);
                holder.clientType.setVisibility(View.GONE);
                break;
            case 1://Online
                // In unify mode an online user is drawn like an offline one with no client type;
                // the client-type text is still set below in both modes.
                if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY) {
                    holder.onCallMcStatus.setBackgroundResource(R.drawable
                            .away_gray);
                    holder.clientType.setVisibility(View.GONE);
                }
                else {
                    holder.onCallMcStatus.setBackgroundResource(R.drawable.call_on);
                    holder.clientType.setVisibility(View.VISIBLE);
                }
                MCUtil.setUserClientType(mActivity, holder.clientType,
                        listRowData.getUserDetails().getLoginDeviceType(),
                        mActivity.getResources().getColor(R.color.green));

                break;
            case 2://Busy
                holder.onCallMcStatus.setBackgroundResource(R.drawable.red_busy);
                holder.clientType.setVisibility(View.VISIBLE);
                MCUtil.setUserClientType(mActivity, holder.clientType,
                        listRowData.getUserDetails().getLoginDeviceType(),
                        mActivity.getResources().getColor(R.color.red));

                break;
            case 3:
            case 4:
                holder.onCallMcStatus.setBackgroundResource(R.drawable.away_gray);
                holder.clientType.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        // Only 0 and 1 are handled: 0 hides the on-call icon, 1 shows it; other values leave its
        // previous state.
        switch (listRowData.getUserDetails().getOnCallStatus()) {
            case 0:
                holder.OnCallOnCallPic.setVisibility(View.GONE);
                break;
            case 1:// on call
                holder.OnCallOnCallPic.setBackgroundResource(R.drawable.online_icon);
                holder.OnCallOnCallPic.setVisibility(View.VISIBLE);
                break;

            default:
                break;

        }

        holder.onCallShiftName.setText(listRowData.getOncallShiftName());

        // The start label is the "from" string joined directly to the formatted time, while the
        // end label adds a space after the "to" string.
        holder.onCallScheduleStart.setText(mActivity.getString(R.string.from_colon) + MCFHelper
                .getInstance(mActivity).formatDateTime(listRowData
                        .getScheduleStartTime()));
        holder.onCallScheduleEnd.setText(mActivity.getString(R.string.lbl_to) + " " + MCFHelper
                .getInstance(mActivity).formatDateTime(listRowData.getScheduleEndTime()));

        // Runs last so the accept/decline area reflects this schedule's switch status after all
        // other fields are bound.
        setSwitchStatus(holder, listRowData);

    }

    /**
     * setSwitchStatus
     * here we are setting the on call switch status based on the {@link
     * com.fenranex.aconyx.mcf.oncall.OnCallPendingSchedule#getOncallSwitchStatus
     * ()} value.
     *
     * @param holder   - on call pending holder
     * @param schedule - schedule information
     */
    private void setSwitchStatus(MCStaticClasses.OnCallPendingScheduleHolder holder,
                                 OnCallPendingSchedule schedule) {
        // Each branch that changes visibility sets all three of accept, decline and status, so a
        // recycled row never mixes buttons with a status label. Example: status 0 with
        // mScheduleType 4 hides both buttons and shows the dark-yellow pending label; status 0
        // with type 3 or 0 shows both buttons; status 0 with any other type leaves visibility
        // untouched.
        switch (schedule.getOncallSwitchStatus()) {

            case 0:
                if (mScheduleType == 4) {
                    holder.onCallAccept.setVisibility(View.GONE);
                    holder.onCallStatus.setVisibility(View.VISIBLE);
                    holder.onCallDecline.setVisibility(View.GONE);
                    holder.onCallStatus.setText(mActivity.getText(R.string.lbl_switch_pending));
                    holder.onCallStatus.setTextColor(mActivity.getResources().getColor(R.color
                            .dark_yellow));
                } else if (mScheduleType == 3 || mScheduleType == 0) {
                    holder.onCallAccept.setVisibility(View.VISIBLE);
                    holder.onCallStatus.setVisibility(View.GONE);
                    holder.onCallDecline.setVisibility(View.VISIBLE);
                }
                break;
            case 1:// accepted
                holder.onCallAccept.setVisibility(View.GONE);
                holder.onCallStatus.setVisibility(View.VISIBLE);
                holder.onCallDecline.setVisibility(View.GONE);
                holder.onCallStatus.setText(mActivity.getText(R.string.accepted));
                holder.onCallStatus.setTextColor(mActivity.getResources().getColor(R.color
                        .steel_green));

                break;
            case 2:// declined
                holder.onCallAccept.setVisibility(View.GONE);
                holder.onCallStatus.setVisibility(View.VISIBLE);
                holder.onCallDecline.setVisibility(View.GONE);
                holder.onCallStatus.setText(mActivity.getText(R.string.declined));
                holder.onCallStatus.setTextColor(mActivity.getResources().getColor(R.color.red));
                break;

            // Any status other than 0, 1 or 2 falls back to showing both buttons.
            default:
                holder.onCallAccept.setVisibility(View.VISIBLE);
                holder.onCallStatus.setVisibility(View.GONE);
                holder.onCallDecline.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * setLabelBackGround
     * <p>
     * method will set the label background based on different cases
     */
    private void setLabelBackGround(int colorRange, TextView lableStatus) {
        // Maps a range value 0–8 to a text colour and matching box drawable; 5 and 6 share orange
        // text but use different boxes. The default case sets only the grey box and keeps the
        // current text colour.
        switch (colorRange) {
            case 0:
                lableStatus.setTextColor(mActivity.getResources().getColor(R.color.green));
                lableStatus.setBackgroundResource(R.drawable.steel_green_box);
                break;

            case 1:
                lableStatus.setTextColor(mActivity.getResources().getColor(R.color.green));
                lableStatus.setBackgroundResource(R.drawable.green_box);
                break;

            case 2:
                lableStatus.setTextColor(mActivity.getResources().getColor(R.color.royal_blue));
                lableStatus.setBackgroundResource(R.drawable.royal_blue_box);
                break;

            case 3:
                lableStatus.setTextColor(mActivity.getResources().getColor(R.color.purple));
                lableStatus.setBackgroundResource(R.drawable.purple_box);
                break;

            case 4:
                lableStatus.setTextColor(mActivity.getResources().getColor(R.color.steel_blue));
                lableStatus.setBackgroundResource(R.drawable.steel_blue_box);
                break;

            case 5:
                lableStatus.setTextColor(mActivity.getResources().getColor(R.color.orange));
                lableStatus.setBackgroundResource(R.drawable.orange_box);
                break;

            case 6:
                lableStatus.setTextColor(mActivity.getResources().getColor(R.color.orange));
                lableStatus.setBackgroundResource(R.drawable.yellow_box);
                break;

            case 7:
                lableStatus.setTextColor(mActivity.getResources().getColor(R.color.red));
                lableStatus.setBackgroundResource(R.drawable.red_box);
                break;

            case 8:
                lableStatus.setTextColor(mActivity.getResources().getColor(R.color.grey));
                lableStatus.setBackgroundResource(R.drawable.grey_box);
                break;

            default:
                lableStatus.setBackgroundResource(R.drawable.grey_box);

                break;
        }
    }

    /**
     * method Name: initializeView
     * <p>
     * set all views in text view holder class
     *
     * @param holder   OnCallPendingScheduleHolder
     * @param inflater View
     */
    private void initializeView(MCStaticClasses.OnCallPendingScheduleHolder holder,
                                View inflater) {
        holder.onCallProfilePic = (ImageView) inflater.findViewById(R.id
                .oncall_list_profile_icon);
        holder.onCallFullName = (TextView) inflater.findViewById(R.id.oncall_full_name);
        holder.onCallDepartment = (TextView) inflater.findViewById(R.id.oncall_department);
        holder.onCallRole = (TextView) inflater.findViewById(R.id.oncall_role);
        holder.onCallMcStatus = (ImageView) inflater.findViewById(R.id.msg_status_icon);
        holder.OnCallOnCallPic = (ImageView) inflater.findViewById(R.id.call_status_icon);
        holder.onCallShiftName = (TextView) inflater.findViewById(R.id.oncall_switch_shift_name);
        holder.onCallScheduleStart = (TextView) inflater.findViewById(R.id.oncall_switch_start_time);
        holder.onCallScheduleEnd = (TextView) inflater.findViewById(R.id.oncall_switch_end_time);
        holder.onCallAccept = (ImageView) inflater.findViewById(R.id.oncall_accept);
        holder.onCallDecline = (ImageView) inflater.findViewById(R.id.oncall_decline);
        holder.onCallStatus = (TextView) inflater.findViewById(R.id.oncall_status);
        holder.clientType = (TextView) inflater.findViewById(R.id.contact_client_type);

        // Storing the holder as the tag is what lets getView skip these lookups when the row is
        // recycled.
        inflater.setTag(holder);
    }

    /**
     * this class is respond to a schedule sent to current logged in user.
     */
    public class RespondScheduleRequest extends AsyncTask<String, Void, String> {


        /**
         * Schedule start time sent with the response, taken from the row when the task is created.
         */
        private final long startTime;
        private final int switchResponse;
        private final boolean showProgress = true;
        private MCCustomProgressDialog mPopulateContactDialog;
        /**
         * Reply from the controller; stays null when either exception is caught, which
         * onPostExecute treats as failure.
         */
        private String status = null;
        /**
         * Set only to 0 in the catch blocks shown; a positive value would select the toast that
         * includes the code.
         */
        private int errorCode = 0;
        private String errorMessage = null;
        /**
         * Guards the dismissal of the progress dialog in onPostExecute.
         */
        private boolean isDialogVisible = true;


        public RespondScheduleRequest(long time, int schduleResponse) {
            startTime = time;
            switchResponse = schduleResponse;

        }

        @Override
        protected String doInBackground(String... params) {

            try {
                // Runs off the UI thread; arguments are schedule id, user id, the response code (1
                // or 2) and the start time.
                status = MCController.getInstance().switchScheduleResponse(params[0], params[1], switchResponse, startTime);

            } catch (NetworkException e) {
                e.printStackTrace();
                errorCode = 0;
                // A fixed label is stored instead of the exception text; onPostExecute appends it
                // after the "reason" string.
                errorMessage = "NetworkException";

            } catch (IOException e) {
                e.printStackTrace();
                errorCode = 0;
                errorMessage = "UnknownHostException";
            }


            return status;
        }

        /**
         * Runs on the UI thread. After a caught exception the server-connection toast appears and,
         * because the result is null, the "switch failed" toast follows it.
         */
        protected void onPostExecute(String pendingList) {

            super.onPostExecute(pendingList);

            if (errorMessage != null) {
                if (errorCode > 0) {

                    Toast.makeText(mActivity, mActivity.getString(R.string.oc_response_failed) +
                            "\n" +
                            mActivity.getString(R.string.errorCode) + " " +
                            errorCode + mActivity
                            .getString(R.string.reason)
                            + errorMessage, Toast
                            .LENGTH_LONG).show();

                } else {

                    Toast.makeText(mActivity, mActivity.getString(R.string
                            .server_connection_error) +
                            mActivity.getString(R.string.reason) + errorMessage, Toast
                            .LENGTH_LONG).show();
                }

            }

            // Success requires the exact string "success"; any other reply, including null, shows
            // the failure toast.
            if (pendingList != null && pendingList.equals("success")) {
                if (switchResponse == 1) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.oc_switch_success),
                            Toast
                                    .LENGTH_LONG).show();
                } else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.oc_switch_declined),
                            Toast
                                    .LENGTH_LONG).show();

                }
                if (mSwitchReqCallBack != null) {
                    mSwitchReqCallBack.onSwitchListener();
                } else {
                    // Without a listener, the pending screen is opened with the current activity's
                    // class name and 0.
                    MCOnCallPending.actionOCPending(mActivity, mActivity.getClass().getName(), 0);
                }


            } else {
                Toast.makeText(mActivity, mActivity.getString(R.string.oc_switch_failed), Toast
                        .LENGTH_LONG).show();

            }
            // The dialog is dismissed after the toasts and callback, and only if it is still
            // showing.
            if (isDialogVisible && mPopulateContactDialog != null && mPopulateContactDialog
                    .isShowing()) {
                mPopulateContactDialog.dismiss();

            }


        }

        protected void onPreExecute() {
            super.onPreExecute();
            // A new dialog is created only if none exists or the existing one is hidden, so a
            // showing dialog is not stacked.
            if (mPopulateContactDialog == null || !(mPopulateContactDialog.isShowing())) {
                mPopulateContactDialog = new MCCustomProgressDialog(
                        mActivity, false,
                        R.string.populate_on_call_schedule_progress);

                mPopulateContactDialog.show();

            }

        }

        protected void onProgressUpdate(Void... params) {
            super.onProgressUpdate(params);
        }
    }

}
