/*
 * Shows a list of alerts as rows in an Android list and turns taps on each row into follow-up
 * actions. getView reuses row views through a holder kept in the view tag, fills the row through
 * bindViews and setLabResultViews, and then attaches click handlers. These handlers acknowledge
 * the alert, download and open its linked file, start a call or message to the sender, or open the
 * patient screen named by a pipe-separated attachment string. Network work runs in AsyncTask
 * subclasses, and their results come back on the main thread in onPostExecute. Selection for
 * deletion is held by an outside listener, which the adapter only asks and notifies.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCStaticClasses;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mc.view.MCCallScreen;
import com.fenranex.aconyx.mc.view.MCConversationScreen;
import com.fenranex.aconyx.mc.view.MCPatientClinicalNotes;
import com.fenranex.aconyx.mc.view.MCPatientDetails;
import com.fenranex.aconyx.mc.view.MCPatientHomeScreen;
import com.fenranex.aconyx.mc.view.MCPatientImagingDetail;
import com.fenranex.aconyx.mc.view.MCPatientImagingGroup;
import com.fenranex.aconyx.mc.view.MCPatientImagingReport;
import com.fenranex.aconyx.mc.view.MCPatientLabResult;
import com.fenranex.aconyx.mc.view.MCPatientLabResultDetail;
import com.fenranex.aconyx.mc.view.MCPatientLabResultHistory;
import com.fenranex.aconyx.mc.view.MCPatientMedication;
import com.fenranex.aconyx.mc.view.MCPatientVitalSignGraph;
import com.fenranex.aconyx.mc.view.MCPatientVitalSignTable;
import com.fenranex.aconyx.mc.view.MCPatientVitalSigns;
import com.fenranex.aconyx.mc.view.feature_monitor.PatientMonitorActivity;
import com.fenranex.aconyx.mc.view.feature_monitor.PatientMonitorOnGraphActivity;
import com.fenranex.aconyx.mc.view.feature_monitor.PatientMonitorOnTableActivity;
import com.fenranex.aconyx.mc.view.tablet.MCTMessageContainer;
import com.fenranex.aconyx.mc.view.workflow.workflow_list.PatientWorkFlowActivity;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.alerts.Alert;
import com.fenranex.aconyx.mcf.alerts.OnAlertArchiveDeleteListener;
import com.fenranex.aconyx.mcf.echart.EChartException;
import com.fenranex.aconyx.mcf.echart.EChartLabResultHistoryMain;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * List adapter bound to one Activity, which it uses to inflate rows, read resources and colors,
 * show toasts and start every follow-up screen. The two listener fields are public, so a caller
 * can replace them after construction; bindViews calls the delete-selection listener on every
 * bind, so it must not be null.
 */
public class MCAlertAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * The alert list passed to the constructor is kept by reference, not copied, so a caller that
     * changes that list changes what the rows show the next time the list view asks for them.
     */
    private final ArrayList<Alert> mData;
    /**
     * Shared avatar loader obtained from a static getInstance, so the placeholder set in the
     * constructor applies to every user of that instance.
     */
    private final UserAvtarDownloader userAvtarDownloader;
    public OnAlertArchiveDeleteListener onAlertArchivalListener;
    public OnAlertSelectForDeleteListener onAlertSelectForDeleteListener;
    private final Activity mActivity;
    private AlertAttachmentClickListener attachmentClickListener;
    /**
     * Declared but never read or written by any method of this class.
     */
    private boolean selectedForDelete;

    public MCAlertAdapter(Activity activity, ArrayList<Alert> alertsList,
                          AlertAttachmentClickListener mClickListener,
                          OnAlertArchiveDeleteListener archiveListener,
                          OnAlertSelectForDeleteListener alertToDelete) {
        onAlertArchivalListener = archiveListener;
        onAlertSelectForDeleteListener = alertToDelete;
        // A null list is replaced with an empty one, so getCount returns zero and getView is never
        // asked for a row.
        if (alertsList != null) {
            mData = alertsList;
        } else {
            mData = new ArrayList<Alert>();
        }
        // A null click listener leaves the field null; openPatientAttachment checks for that
        // before calling it on tablets, so a tablet with no listener does nothing when the patient
        // link is tapped.
        if (mClickListener != null) {
            attachmentClickListener = mClickListener;
        }
        mActivity = activity;
        inflater = (LayoutInflater) mActivity.getSystemService(mActivity.LAYOUT_INFLATER_SERVICE);
        userAvtarDownloader = UserAvtarDownloader.getInstance();
        // Placeholder bitmap shown by the avatar loader until a user's picture arrives; it is
        // decoded from the app's resources each time an adapter is built.
        userAvtarDownloader.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(),
                R.drawable.avatar));
    }

    @Override
    public int getCount() {
        // mData is final and set to a non-null list in the constructor, so this check never fails
        // here; the method returns the list size.
        if (mData != null) {
            return mData.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the Alert; code that needs the alert object should read
        // it from getAlertList.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so an id is not stable when alerts are inserted or removed
        // above a row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Read before anything else, so a position past the end of mData throws here before any
        // view work happens.
        final Alert alertRowData = mData.get(position);
        MCStaticClasses.AlertRowHolder alertRowHolder;
        View alertView = convertView;
        // A recycled convertView still carries the previous alert's text, visibility and
        // listeners; everything below must set each part of the row again, because anything left
        // unset shows the old alert.
        if (alertView == null) {
            alertView = inflater.inflate(R.layout.alert_details_list_row, null);
        }
        // The holder is stored as the view's tag by initialiseView, so findViewById runs only once
        // for each inflated row, and later binds reuse the cached references.
        alertRowHolder = (MCStaticClasses.AlertRowHolder) alertView.getTag();
        if (alertRowHolder == null) {
            alertRowHolder = new MCStaticClasses.AlertRowHolder();
            initialiseView(alertRowHolder, alertView);
        }
        bindViews(alertRowHolder, alertRowData);
        String attachment = alertRowData.getPatientAttachment();
        // The patient link strip is shown only when the attachment string parses into a report
        // attachment; a null string or one with fewer than four fields hides it.
        if (attachment == null) {
            alertRowHolder.labReportPatientLayout.setVisibility(View.GONE);
            LogAdapter.debug("MCAlertAdapter", "patientAttachment Not Found");
        } else {
            // split takes a regex, so the pipe must be escaped; unescaped, a pipe on its own would
            // match the empty string between every character. Java's split also drops trailing
            // empty fields, so "a|b|c|d||" gives four tokens, not six.
            String[] atachmentTokens = attachment.split("\\|");
            EChartReportAttachment reportAttachment = getEchartAttachment(atachmentTokens);
            if (reportAttachment != null) {
                alertRowHolder.labReportPatient.setText(reportAttachment.getLabResultId());
                alertRowHolder.labReportPatientLayout.setVisibility(View.VISIBLE);
            } else {
                alertRowHolder.labReportPatientLayout.setVisibility(View.GONE);
            }
        }
        // Anonymous click listeners can only capture effectively final locals, hence this copy of
        // the holder reference.
        final MCStaticClasses.AlertRowHolder finalRowHolder = alertRowHolder;
        alertRowHolder.accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                // The row updates at once, before the server answers; the alert's stored response
                // status changes only if the request succeeds. If it fails, the next bind reads
                // status 0 again and can show the accept and decline buttons again.
                new AcknowledgeAlertAction(alertRowData).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        "ACCEPTED");
                // Hides both buttons so the same alert cannot be acknowledged twice from this row
                // while the request is in flight.
                finalRowHolder.acceptLayout.setVisibility(View.GONE);
                finalRowHolder.alertStatusText.setVisibility(View.VISIBLE);
                finalRowHolder.alertStatusText.setText(R.string.accepted);
                finalRowHolder.alertStatusText.setTextColor(mActivity.getResources().getColor(
                        R.color.green));
            }
        });
        alertRowHolder.decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                new AcknowledgeAlertAction(alertRowData).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        "DECLINED");
                finalRowHolder.acceptLayout.setVisibility(View.GONE);
                finalRowHolder.alertStatusText.setVisibility(View.VISIBLE);
                finalRowHolder.alertStatusText.setText(R.string.declined);
                finalRowHolder.alertStatusText.setTextColor(mActivity.getResources().getColor(R.color.red));
            }
        });
        // Each tap builds a local file path from the alert id and a suffix chosen by the link
        // content type. DownloadAlertAttachmentTask skips the network when that file already
        // exists, so a second tap on the same alert opens the cached copy.
        alertRowHolder.labResultAttachmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                // The type is compared with case-sensitive equals; a value other than the four
                // listed leaves the click with no effect.
                String alertLinkType = alertRowData.getLinkContentType();
                // Files go into a subfolder, named by a string resource, of the app's external
                // files directory.
                File mDirectory = new File(MobileCare.app.getExternalFilesDir(null), mActivity
                        .getResources().getString(R.string.directory));

                if (alertLinkType.equals("IMAGE")) {
                    File linkFile = new File(mDirectory, alertRowData.getId() + ".png");
                    downloadAttachment(linkFile, alertRowData.getLink(), "image");
                } else if (alertLinkType.equals("TEXT")) {
                    // TEXT links are saved with a .pdf suffix and opened with the PDF MIME type,
                    // so the viewer chosen is a PDF reader.
                    File linkFile = new File(mDirectory, alertRowData.getId() + ".pdf");
                    downloadAttachment(linkFile, alertRowData.getLink(), "application/pdf");
                } else if (alertLinkType.equals("VIDEO")) {
                    File linkFile = new File(mDirectory, alertRowData.getId() + ".3gp");
                    downloadAttachment(linkFile, alertRowData.getLink(), "video");
                } else if (alertLinkType.equals("WAVEFORM")) {
                    // WAVEFORM links are handled the same way as IMAGE: a .png file opened as an
                    // image.
                    File linkFile = new File(mDirectory, alertRowData.getId() + ".png");
                    downloadAttachment(linkFile, alertRowData.getLink(), "image");
                }

            }
        });
        // IPBX call image click listener
        alertRowHolder.ipbxCallImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                // The reply-to id is passed both as the display name and as the number to dial.
                MCCallScreen.actionOutgoingCall(mActivity, false, alertRowData.getReplyTo(), alertRowData.getReplyTo());
            }
        });
        // Audio call
        alertRowHolder.audioCallImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                // The self-call check compares the signed-in user's id with the alert's reply-to
                // id, ignoring case, so a differently cased id still counts as the same user.
                if (MobileCare.getAppUser().getUserId().equalsIgnoreCase(alertRowData.getReplyTo()))
                    Toast.makeText(mActivity, R.string.you_cant_yourself, Toast.LENGTH_SHORT).show();
                else {
                    // Unlike the IPBX call, the display name here is built from the sender's title
                    // and first and last names, while the reply-to id is still the call target.
                    MCCallScreen.actionOutgoingCall(mActivity, false, MCUtil.
                            formatName(alertRowData.getReplyToTitle(),
                                    alertRowData.getReplyToFirstName(),
                                    alertRowData.getReplyToLastName())
                            ,
                            alertRowData.getReplyTo());
                }
            }
        });
        alertRowHolder.videoCallImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                // Same self check as the audio call; the second argument true asks the call screen
                // for a video call instead of audio.
                if (MobileCare.getAppUser().getUserId().equalsIgnoreCase(alertRowData.getReplyTo()))
                    Toast.makeText(mActivity, R.string.you_cant_yourself, Toast.LENGTH_SHORT).show();
                else
                    MCCallScreen.actionOutgoingCall(mActivity, true, MCUtil.
                                    formatName(alertRowData.getReplyToTitle(),
                                            alertRowData.getReplyToFirstName(),
                                            alertRowData.getReplyToLastName())
                            ,
                            alertRowData.getReplyTo());
            }
        });
        alertRowHolder.messageImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                if (MobileCare.getAppUser().getUserId().equalsIgnoreCase(alertRowData.getReplyTo()))
                    Toast.makeText(mActivity, R.string.err_msg_message_self, Toast.LENGTH_SHORT).show();
                else {
                    // Tablets open the shared message container with a Contact built from the
                    // alert's sender fields and presence values; phones open the compose screen
                    // directly with the same fields and an away status derived from the presence
                    // value.
                    if (MobileCare.sIsTablet) {
                        Contact contact = new Contact(alertRowData.getReplyTo(), alertRowData.getReplyToTitle(), alertRowData.getReplyToFirstName(), alertRowData.getReplyToLastName(),
                                alertRowData.getMCStatus(), alertRowData.getSIPStatus());
                        MCTMessageContainer.actionMCNewMsg(mActivity, contact);
                    } else
                        MCConversationScreen.actionComposeNewMessage(mActivity, alertRowData.getReplyTo(),
                                alertRowData.getReplyToTitle(), alertRowData.getReplyToFirstName(),
                                alertRowData.getReplyToLastName(), false,
                                MCUtil.getUserAwayStatus(alertRowData.getMCStatus()));
                }
            }
        });
        // The attachment string is read again on click rather than reusing the parse from above,
        // so a change to the alert between bind and tap is picked up.
        alertRowHolder.labReportPatientLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                openPatientAttachment(alertRowData.getPatientAttachment());
            }
        });
        return alertView;
    }

    private void downloadAttachment(File linkFile, String link, String type) {
        // The URL and the MIME type travel as the AsyncTask parameters, in that order;
        // doInBackground reads them as index 0 and index 1.
        new DownloadAlertAttachmentTask(linkFile, mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                link, type);
    }

    /**
     * Sets every part of a row from one alert. Because rows are recycled, each branch sets both
     * the shown and the hidden state rather than changing only one of them.
     */
    private void bindViews(MCStaticClasses.AlertRowHolder alertRowHolder, final Alert alert) {
        final String category = alert.getCategory();
        // The raw category code NURSECALL is replaced with a localized label; any other category
        // text is shown as it is.
        if (category.equalsIgnoreCase("NURSECALL"))
            alertRowHolder.alertCategoryText.setText(R.string.nurse_call);
        else
            alertRowHolder.alertCategoryText.setText(category);

        // The selection flag lives on the Alert itself, so the highlighted background follows the
        // alert and not the recycled view.
        if (alert.isSlectedForDelete()) {
            alertRowHolder.view.setBackground(mActivity.getResources().getDrawable(R.drawable.selected_delete_background));
        } else {
            alertRowHolder.view.setBackground(mActivity.getResources().getDrawable(R.drawable.white_curved_edges));
        }
        String mAlertFormattedTime = MCFHelper.getInstance(MobileCare.app).formatDateTime(alert.getSentTime());
        alertRowHolder.alertTimeText.setText(mAlertFormattedTime);
        // An occurred time of zero or less means none was recorded, and the line is hidden;
        // otherwise it is formatted the same way as the sent time.
        if (alert.getOccurredTime() > 0) {
            String mAlertOccurredTime = MCFHelper.getInstance(MobileCare.app).formatDateTime(alert.getOccurredTime());
            alertRowHolder.occurredTime.setText(mAlertOccurredTime);
            alertRowHolder.occurredTime.setVisibility(View.VISIBLE);
        } else {
            alertRowHolder.occurredTime.setVisibility(View.GONE);
        }
        alertRowHolder.alertText.setText(alert.getText());
        // The sender and attachment section needs a non-empty link; a null or empty link hides the
        // whole section, sender details included.
        if (alert.getLink() != null && !alert.getLink().isEmpty()) {
            setLabResultViews(alertRowHolder, alert);
        } else {
            alertRowHolder.labResultAttachmentLayout.setVisibility(View.GONE);
        }

        // The icon is made visible first, because a recycled row may have had it hidden by an
        // earlier NURSECALL alert.
        alertRowHolder.alertCriticality.setVisibility(View.VISIBLE);
        // Alerts flagged by isVisi get the watch icon as the background resource and skip both the
        // criticality choice and the nurse-call hiding below. A criticality other than the three
        // named values keeps whatever image the recycled view last had.
        if (alert.isVisi()) {
            alertRowHolder.alertCriticality.setBackgroundResource(R.drawable.ic_watch_black_24dp);

        } else {
            if (alert.getCriticality().equalsIgnoreCase("CRITICAL")) {
                alertRowHolder.alertCriticality.setImageResource(R.drawable.ic_alert_warning_red);
            } else if (alert.getCriticality().equalsIgnoreCase("ABNORMAL")) {
                alertRowHolder.alertCriticality.setImageResource(R.drawable.ic_alert_warning_orange);
            } else if (alert.getCriticality().equalsIgnoreCase("NORMAL")) {
                alertRowHolder.alertCriticality.setImageResource(R.drawable.ic_alert_warning_green);
            }
            // This check uses case-sensitive equals, unlike the label choice above, so only the
            // exact text NURSECALL hides the criticality icon.
            if (category.equals("NURSECALL"))
                alertRowHolder.alertCriticality.setVisibility(View.GONE);
        }

        if (alert.isResolved()) {
            alertRowHolder.resolved.setVisibility(View.VISIBLE);
        } else
            alertRowHolder.resolved.setVisibility(View.GONE);
        // Accept and decline appear only for an unanswered alert (status 0), and only when the
        // user has an escalation path and the escalation license is both enabled and not expired.
        if (alert.getResponseStatus() == 0 && MobileCare.getAppUser().isEscalationPathAvailable()
                && MCLicenseManager.isEscalationEnabled()
                && !MCLicenseManager.isEscalationExpired()) {
            alertRowHolder.acceptLayout.setVisibility(View.VISIBLE);
        } else
            alertRowHolder.acceptLayout.setVisibility(View.GONE);
        // Status 1 means accepted and 2 means declined, matching the values AcknowledgeAlertAction
        // stores on success. These branches hide the buttons even when the licence check above
        // showed them; any other status changes neither.
        if (alert.getResponseStatus() == 0) {
            alertRowHolder.alertStatusText.setVisibility(View.GONE);
        } else if (alert.getResponseStatus() == 2) {
            alertRowHolder.acceptLayout.setVisibility(View.GONE);
            alertRowHolder.alertStatusText.setVisibility(View.VISIBLE);
            alertRowHolder.alertStatusText.setText(R.string.declined);
            alertRowHolder.alertStatusText.setTextColor(mActivity.getResources().getColor(R.color.red));
        } else if (alert.getResponseStatus() == 1) {
            alertRowHolder.acceptLayout.setVisibility(View.GONE);
            alertRowHolder.alertStatusText.setVisibility(View.VISIBLE);
            alertRowHolder.alertStatusText.setText(R.string.accepted);
            alertRowHolder.alertStatusText.setTextColor(mActivity.getResources().getColor(R.color.green));
        }
        // A long press toggles the alert in or out of the delete selection through the listener,
        // and returning true uses up the event so no click fires after it.
        alertRowHolder.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                if (alert.isSlectedForDelete()) {
                    onAlertSelectForDeleteListener.onRemoveFromDeleteList(alert);
                } else {
                    onAlertSelectForDeleteListener.onAddToDeleteList(alert);
                }
                return true;
            }
        });
        // A short press toggles selection only while at least one alert is already selected. The
        // choice is made at bind time from the listener's current list, so rows bound before the
        // first selection have no click handler until they are bound again.
        if (onAlertSelectForDeleteListener.getSelecetdAlerts().size() > 0) {
            alertRowHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (alert.isSlectedForDelete())
                        onAlertSelectForDeleteListener.onRemoveFromDeleteList(alert);
                    else
                        onAlertSelectForDeleteListener.onAddToDeleteList(alert);
                }
            });
        } else
            alertRowHolder.view.setOnClickListener(null);
    }

    /**
     * Fills the sender details inside the attachment section. It is called only when the alert has
     * a non-empty link, so these views are stale on rows where that section is hidden.
     */
    private void setLabResultViews(MCStaticClasses.AlertRowHolder mRegularAlertRowHolder, Alert alertEntity) {
        // set lab result type and details and patient menu visibilty
        mRegularAlertRowHolder.labResultAttachmentLayout.setVisibility(View.VISIBLE);
        // The video call button needs the video license to be enabled and not expired.
        if (MCLicenseManager.isVideoEnabled() && !MCLicenseManager.isVideoExpired()) {

            mRegularAlertRowHolder.videoCallImage.setVisibility(View.VISIBLE);
        } else {

            mRegularAlertRowHolder.videoCallImage.setVisibility(View.GONE);
        }
        String userFullName = MCUtil.formatName(alertEntity.getReplyToTitle(), alertEntity.getReplyToFirstName(),
                alertEntity.getReplyToLastName());
        // The avatar loader gets the sender id and avatar update value and fills the image view
        // itself, with the full name given as well.
        userAvtarDownloader.downloadUserAvtar(alertEntity.getReplyTo(),
                alertEntity.getReplyToAvtarLUT(), mRegularAlertRowHolder.labUserAvtarImage, userFullName);
        mRegularAlertRowHolder.userNameText.setText(userFullName);
        mRegularAlertRowHolder.userDepartment.setText(alertEntity.getReplyToDepartment());
        mRegularAlertRowHolder.userRoleText.setText(alertEntity.getReplyToRole());
        // The content type is shown with a trailing space appended.
        mRegularAlertRowHolder.labResultReportName.setText(alertEntity.getLinkContentType() + " ");
        int status = alertEntity.getMCStatus();
        // Presence codes: 1 shows the online icon and a green client-type label, 2 shows the busy
        // icon and a red label, and 0, 3 and 4 show the away icon and hide the label. Any other
        // value leaves what the recycled row last showed.
        switch (status) {
            case 1:
                mRegularAlertRowHolder.messageStatusImage.setBackgroundResource(R.drawable.call_on);
                mRegularAlertRowHolder.clientType.setVisibility(View.VISIBLE);
                MCUtil.setUserClientType(mActivity, mRegularAlertRowHolder.clientType,
                        alertEntity.getLoginDeviceType(), mActivity.getResources().getColor(R.color.green));
                break;
            case 2:
                mRegularAlertRowHolder.messageStatusImage.setBackgroundResource(R.drawable.red_busy);
                mRegularAlertRowHolder.clientType.setVisibility(View.VISIBLE);
                MCUtil.setUserClientType(mActivity, mRegularAlertRowHolder.clientType,
                        alertEntity.getLoginDeviceType(), mActivity.getResources().getColor(R.color.red));
                break;
            case 0:
            case 3:
            case 4:
                mRegularAlertRowHolder.messageStatusImage.setBackgroundResource(R.drawable.away_gray);
                mRegularAlertRowHolder.clientType.setVisibility(View.GONE);
                break;
        }
        int onCallStatus = alertEntity.getOnCallStatus();
        // On-call value 0 hides the indicator and 1 shows the online icon; other values change
        // nothing, so a recycled row keeps its previous state.
        switch (onCallStatus) {
            case 0:
                mRegularAlertRowHolder.onCallStatusImage.setVisibility(View.GONE);
                break;
            case 1:
                mRegularAlertRowHolder.onCallStatusImage.setBackgroundResource(R.drawable.online_icon);
                mRegularAlertRowHolder.onCallStatusImage.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Looks up every child view once and stores the references in the holder. The holder is then
     * set as the view's tag, so getView finds it on the next reuse.
     */
    private void initialiseView(MCStaticClasses.AlertRowHolder alertRowHolder, View view) {
        alertRowHolder.labUserDetailsLayout = (LinearLayout) view.findViewById(R.id.lab_user_details_layout);
        alertRowHolder.alertCategoryText = (TextView) view.findViewById(R.id.alert_category_text);
        alertRowHolder.ipbxCallImage = (ImageView) view.findViewById(R.id.img_ipbx_call);
        alertRowHolder.alertTimeText = (TextView) view.findViewById(R.id.time_text);
        alertRowHolder.alertText = (TextView) view.findViewById(R.id.alert_text);
        alertRowHolder.labUserAvtarImage = (ImageView) view.findViewById(R.id.contact_list_profile_icon);
        alertRowHolder.userNameText = (TextView) view.findViewById(R.id.contact_full_name);
        alertRowHolder.userDepartment = (TextView) view.findViewById(R.id.contact_department);
        alertRowHolder.userRoleText = (TextView) view.findViewById(R.id.contact_role);
        alertRowHolder.audioCallImage = (FrameLayout) view.findViewById(R.id.contact_call);
        alertRowHolder.videoCallImage = (FrameLayout) view.findViewById(R.id.contact_video_call);
        alertRowHolder.messageImage = (FrameLayout) view.findViewById(R.id.contact_message);
        alertRowHolder.labResultAttachmentLayout = (LinearLayout) view.findViewById(R.id.attachment_layout);
        alertRowHolder.labResultReportName = (TextView) view.findViewById(R.id.lab_report_name);
        alertRowHolder.labReportPatientLayout = (LinearLayout) view
                .findViewById(R.id.lab_report_patient_layout);
        alertRowHolder.labReportPatient = (TextView) view.findViewById(R.id.lab_report_patient);
        alertRowHolder.alertCriticality = (ImageView) view.findViewById(R.id.alert_criticality);
        alertRowHolder.acceptLayout = (LinearLayout) view.findViewById(R.id.accept_decline_layout);
        alertRowHolder.accept = (ImageView) view.findViewById(R.id.accept);
        alertRowHolder.decline = (ImageView) view.findViewById(R.id.decline);
        alertRowHolder.alertStatusText = (TextView) view.findViewById(R.id.alert_status);
        alertRowHolder.messageStatusImage = (ImageView) view.findViewById(R.id.msg_status_icon);
        alertRowHolder.onCallStatusImage = (ImageView) view.findViewById(R.id.call_status_icon);
        alertRowHolder.clientType = (TextView) view.findViewById(R.id.contact_client_type);
        alertRowHolder.resolved = (ImageView) view.findViewById(R.id.resolved);
        alertRowHolder.occurredTime = (TextView) view.findViewById(R.id.occurred_time);
        // The root view is kept in the holder as well, because bindViews sets the background and
        // the click handlers on it.
        alertRowHolder.view = view;
        view.setTag(alertRowHolder);
    }

    private void openPatientAttachment(String attachment) {
        // The user-level patient link setting is checked before anything else, so a disabled user
        // sees the message even for a row whose attachment string is empty.
        if (!MobileCare.getAppUser().isPatientLinkEnabled()) {
            Toast.makeText(mActivity, mActivity.getString(R.string.patient_disabled_msg), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (attachment == null || attachment.trim().isEmpty()) {
            return;
        }
        // Parsed the same way as in getView. getEchartAttachment returns null for fewer than four
        // tokens, and the getters on the next lines are called on its result with no check.
        String[] atachmentTokens = attachment.split("\\|");

        EChartReportAttachment reportAttachment = getEchartAttachment(atachmentTokens);
        String patientMRN = reportAttachment.getPatientMRN();
        String mVisiDevice = reportAttachment.getmVisiDevice();

        // Tablets pass the whole parsed attachment to the host through the click listener and
        // return before the report id is parsed, so no phone screen is opened on a tablet.
        if (MobileCare.sIsTablet) {
            if (attachmentClickListener != null) {
                attachmentClickListener.onAttachmentClick(reportAttachment);
            }
            return;
        }

        // The report id must be decimal digits; a non-numeric value makes parseInt throw
        // NumberFormatException before any screen opens.
        int reportId = Integer.parseInt(reportAttachment.getReportId());
        // The calling activity's class name is passed to most target screens; cases 6 and 15 pass
        // this adapter's class name instead.
        String callerActivity = mActivity.getClass().getName();
        // Open the screen that matches the report id of the attachment
        switch (reportId) {
            case 1:
                MCPatientHomeScreen.actionMCPatientHomeScreen(mActivity,
                        reportAttachment.getPatientId(), patientMRN, true);
                break;

            case 2:
                MCPatientDetails.actionMCPatientDetails(mActivity, callerActivity,
                        reportAttachment.getPatientId(), patientMRN, true);

                break;
            case 3:

                MCPatientVitalSigns.actionMCPatientVitalSigns(mActivity, callerActivity,
                        reportAttachment.getPatientId(), patientMRN, true, mVisiDevice);
                break;
            case 4:

                MCPatientVitalSignGraph.actionMCPatientVitalSignDetails(mActivity, callerActivity,
                        reportAttachment.getPatientId(), patientMRN, true, mVisiDevice);
                break;
            case 5:
                MCPatientLabResult.actionPatientLabResult(mActivity, callerActivity,
                        reportAttachment.getPatientId(), patientMRN, true);
                break;
            case 6:

                // Report id 6 is shared: a report name equal to "Monitor details", ignoring case,
                // opens the monitor screen, and any other name, null included, opens the lab
                // result detail screen.
                if (reportAttachment.getReportName() != null && reportAttachment.getReportName().equalsIgnoreCase("Monitor details")) {
                    PatientMonitorActivity.openMonitorDetailsActivity(mActivity, this.getClass().getName(), reportAttachment.getPatientId(), patientMRN, true, mVisiDevice);
                    break;
                }
                MCPatientLabResultDetail.actionPatientLabResultDetail(mActivity, callerActivity,
                        reportAttachment.getPatientId(), patientMRN,
                        reportAttachment.getLabResultId(), true);
                break;
            case 7:
                MCPatientLabResultHistory.actionMCLabResultDetails(mActivity,
                        reportAttachment.getPatientId(), patientMRN, reportAttachment.getLabResultId(),
                        true);
                break;
            case 8:
                MCPatientMedication.actionMCPatientMedication(mActivity, callerActivity,
                        reportAttachment.getPatientId(), patientMRN, true);
                break;
            case 9:
                MCPatientClinicalNotes.actionPatientClinicalNotes(mActivity, callerActivity,
                        reportAttachment.getPatientId(), patientMRN, true);
                break;
            case 10:
                MCPatientImagingReport.actionMCPatientReport(mActivity, callerActivity,
                        reportAttachment.getPatientId(), patientMRN, true);
                break;
            case 11:
                MCPatientImagingDetail.actionPatientImageReportDetail(mActivity, callerActivity,
                        reportAttachment.getPatientId(), patientMRN,
                        reportAttachment.getReportOrderType(), reportAttachment.getReportOrderNumber(),
                        true);
                break;
            case 12:

               MCPatientVitalSignTable.actionMCPatientVitalSignDetails(mActivity, callerActivity,
                       reportAttachment.getPatientId(), patientMRN, true,
                       mVisiDevice);
                break;
            case 13:
                MCPatientImagingGroup.actionMCPatientReportGroup(mActivity, callerActivity,
                        reportAttachment.getPatientId(), patientMRN,
                        reportAttachment.getLabResultId(), true);
                break;

            // Report ids 14 and 18, and any other id not listed, fall to the default branch and
            // open nothing.
            case 15:

                PatientMonitorActivity.openMonitorDetailsActivity(mActivity, this.getClass().getName(), reportAttachment.getPatientId(), patientMRN, true, mVisiDevice);
                break;
            case 16:

                PatientMonitorOnGraphActivity.openPatientMonitorOnGraphActivity(mActivity, callerActivity,
                        reportAttachment.getPatientId(), patientMRN, true, mVisiDevice);
                break;
            case 17:

                PatientMonitorOnTableActivity.openPatientMonitorOnTableActivity(mActivity, callerActivity,
                        reportAttachment.getPatientId(), patientMRN, true, mVisiDevice);
                break;

            // Ids 20 to 22 share one entry point, which gets the report id itself so it can tell
            // them apart.
            case 20:
            case 21:
            case 22:

                MCPatientHomeScreen.actionMicroBiologyHomeScreen(mActivity, reportId,
                        reportAttachment.getPatientId(), patientMRN, reportAttachment.getLabResultId(), true, true);

                break;
            case 19:

                // The workflow screen needs the workflow license to be enabled and not expired.
                // Unlike the other ids, it first needs a server fetch to get the patient record,
                // handled by getPatientInfo.
                if (!MCLicenseManager.isWorkFlowFeatureEnabled()
                        || MCLicenseManager.isWorkflowFeatureExpired()) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.workflow_disabled_msg), Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                getPatientInfo(mActivity, reportAttachment, new OnPatientInfoRecievedListener() {
                    @Override
                    public void onSucess(EChartPatient patient) {
                        PatientWorkFlowActivity.action(mActivity, patient);
                    }

                    @Override
                    public void onError(String msg) {
                        Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Maps pipe-separated fields onto the attachment constructor by position. Tokens 0 to 3 always
     * fill constructor slots 1, 3, 4 and 5, and tokens 4 to 6 fill slots 6 to 8 when present.
     * Token 7 goes to the second slot, and token 8 to the last. Missing slots get empty strings,
     * and extra tokens beyond nine are ignored. For example, "a|b|c|d|e" has five tokens, so the
     * constructor receives a, "", b, c, d, e, "", "", "". Fewer than four tokens returns null.
     */
    private EChartReportAttachment getEchartAttachment(String[] atachmentTokens) {
        EChartReportAttachment reportAttachment = null;

        if (atachmentTokens.length == 4) {
            reportAttachment = new EChartReportAttachment(atachmentTokens[0], "", atachmentTokens[1],
                    atachmentTokens[2], atachmentTokens[3], "", "", "", "");
        } else if (atachmentTokens.length == 5) {
            reportAttachment = new EChartReportAttachment(atachmentTokens[0], "", atachmentTokens[1],
                    atachmentTokens[2], atachmentTokens[3], atachmentTokens[4], "", "", "");
        } else if (atachmentTokens.length == 6) {
            reportAttachment = new EChartReportAttachment(atachmentTokens[0], "", atachmentTokens[1],
                    atachmentTokens[2], atachmentTokens[3], atachmentTokens[4], atachmentTokens[5], "", "");
        } else if (atachmentTokens.length == 7) {
            reportAttachment = new EChartReportAttachment(atachmentTokens[0], "", atachmentTokens[1],
                    atachmentTokens[2], atachmentTokens[3], atachmentTokens[4], atachmentTokens[5], atachmentTokens[6], "");
        } else if (atachmentTokens.length == 8) {
            reportAttachment = new EChartReportAttachment(atachmentTokens[0], atachmentTokens[7],
                    atachmentTokens[1], atachmentTokens[2], atachmentTokens[3], atachmentTokens[4], atachmentTokens[5],
                    atachmentTokens[6], "");
        } else if (atachmentTokens.length >= 9) {
            reportAttachment = new EChartReportAttachment(atachmentTokens[0], atachmentTokens[7],
                    atachmentTokens[1], atachmentTokens[2], atachmentTokens[3], atachmentTokens[4], atachmentTokens[5],
                    atachmentTokens[6], atachmentTokens[8]);
        }
        return reportAttachment;
    }

    /**
     * Static, so it can be used outside an adapter instance. It shows a blocking progress dialog,
     * fetches lab result history on a background thread, and reports the patient record or an
     * error message through the listener on the main thread. Exactly one callback fires once the
     * task finishes; the early returns for a null context or no network fire none.
     */
    public static void getPatientInfo(final Context context, final EChartReportAttachment patientReportAttachment,
                                      final OnPatientInfoRecievedListener onPatientInfoRecievedListener) {

        if (context == null)
            return;

        // With no network the method returns after the toast and never calls the listener, so the
        // caller gets no error callback in that case.
        if (!MCUtil.isNetworkConnected()) {
            Toast.makeText(context, "Please Enable Internet", Toast.LENGTH_LONG).show();
            return;
        }
        final ProgressDialog mProgressDialog = new ProgressDialog(context);
        // The dialog cannot be cancelled by the user; it closes only in onPostExecute, so the
        // screen stays blocked until the fetch ends.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage("Please Wait..");
        mProgressDialog.show();

        AsyncTask<String, Void, EChartLabResultHistoryMain> async = new AsyncTask<String, Void, EChartLabResultHistoryMain>() {
            EChartLabResultHistoryMain mMonitorReports;

            @Override
            protected EChartLabResultHistoryMain doInBackground(String... params) {

                // Each listed exception is logged and swallowed, leaving mMonitorReports null,
                // which onPostExecute reports as an error.
                try {
                    mMonitorReports = MCController.getInstance().fetchLabResultHistory(
                            patientReportAttachment.getPatientId(),
                            patientReportAttachment.getPatientMRN(),
                            patientReportAttachment.getLabResultId());
                } catch (EChartException e) {
                    LogAdapter.trace("GetMonitorDetailsFromServerAsync", e);
                } catch (IOException e) {
                    LogAdapter.trace("GetMonitorDetailsFromServerAsync", e);
                } catch (NetworkException e) {
                    LogAdapter.trace("GetMonitorDetailsFromServerAsync", e);
                }

                return mMonitorReports;
            }


            @Override
            protected void onPostExecute(EChartLabResultHistoryMain mEChartLabResultHistoryMain) {
                super.onPostExecute(mEChartLabResultHistoryMain);
                // The dialog is dismissed before either callback runs, so a callback that opens a
                // new screen does not leave the dialog showing.
                mProgressDialog.dismiss();
                // Success needs the whole chain to be present: the result, its patient info, and a
                // patient MRN that is not blank after trimming. For example, an MRN of "  " trims
                // to length 0 and takes the error path.
                if (mEChartLabResultHistoryMain == null || mEChartLabResultHistoryMain.getPatientInfo() == null
                        || mEChartLabResultHistoryMain.getPatientInfo().getPatientMRN() == null
                        || !(mEChartLabResultHistoryMain.getPatientInfo().getPatientMRN().trim().length() > 0)) {
                    onPatientInfoRecievedListener.onError("Something went wrong.Try Again");
                    return;
                }
                if (mEChartLabResultHistoryMain.getPatientInfo() != null) {
                    onPatientInfoRecievedListener.onSucess(mEChartLabResultHistoryMain.getPatientInfo());
                } else {
                    onPatientInfoRecievedListener.onError("No Data Found for workflow");
                }
            }
        };
        // Runs on AsyncTask's default executor, not the thread pool used by the acknowledge and
        // download tasks in this file.
        async.execute();
    }

    /**
     * Returns the same list the adapter renders, not a copy.
     */
    public List<Alert> getAlertList() {
        return mData;
    }

    /**
     * Sends the user's accept or decline for one alert to the server, and on success records the
     * answer on the local Alert so that later binds show it.
     */
    public class AcknowledgeAlertAction extends AsyncTask<String, String, Boolean> {
        private final Alert alertToUpdate;
        private final String alertId;
        private String acceptStatus;

        public AcknowledgeAlertAction(Alert alertToUpdate) {
            this.alertToUpdate = alertToUpdate;
            // The id is read once at construction, so the request uses the id the alert had when
            // the button was tapped.
            this.alertId = alertToUpdate.getId();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The first parameter is the status string sent to the server and later compared with
            // "ACCEPTED"; getView passes "ACCEPTED" or "DECLINED".
            acceptStatus = params[0];
            try {
                MCController.getInstance().acknowledgeAlertResponse(alertId, acceptStatus);
                return true;
            } catch (NetworkException | IOException | UnavailableStorageException e) {
                LogAdapter.trace("AcknowledgeAlertAction", e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // Any status text other than ACCEPTED is stored as 2, the declined value, so a new
                // status string would need its own branch here.
                alertToUpdate.setResponseStatus((acceptStatus.equals("ACCEPTED")) ? 1 : 2);
            }
        }
    }

    /**
     * Downloads an alert's linked file to a given local path, unless that file already exists, and
     * then asks the system to open it with a viewer for the given MIME type.
     */
    public class DownloadAlertAttachmentTask extends AsyncTask<String, String, File> {
        File linkFile;
        String linkURL;
        String linkTYPE;
        Context mSourceActivity;
        /**
         * Set only in onPreExecute and only when a download is needed, so it stays null for cached
         * files.
         */
        MCCustomProgressDialog downloadAudioProgress;

        DownloadAlertAttachmentTask(File fileToDownload, Context mActivity) {
            linkFile = fileToDownload;
            mSourceActivity = mActivity;
        }

        @Override
        protected File doInBackground(String... urlsAndType) {
            linkURL = urlsAndType[0];
            linkTYPE = urlsAndType[1];
            // An existing file is used as it is, with no fresh download, which makes the path
            // built from the alert id act as a cache key.
            if (linkFile != null && !linkFile.exists()) {
                try {
                    MCController.getInstance().downloadAlertLink(linkURL,
                            linkFile.getAbsolutePath());
                } catch (NetworkException | IOException e) {
                    e.printStackTrace();
                }
            }
            return linkFile;
        }

        @Override
        protected void onPostExecute(File linkFile) {
            super.onPostExecute(linkFile);
            if (linkFile.exists()) {
                Intent attachmentIntent = new Intent(Intent.ACTION_VIEW);
                Uri uriFromFile;
                // Before Android M the raw file URI is used. From M on, the file is exposed
                // through the app's FileProvider authority with a one-time read grant, so the
                // outside viewer can open a file in app storage.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    uriFromFile = Uri.fromFile(linkFile);
                } else {
                    uriFromFile = FileProvider.getUriForFile(mSourceActivity,
                            "com.fenranex.aconyx.mc.fileprovider", linkFile);
                    attachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // The type passed in from getView is used as the intent's MIME type, which decides
                // which apps can take the view request.
                attachmentIntent.setDataAndType(uriFromFile, linkTYPE);
                mSourceActivity.startActivity(attachmentIntent);
            } else {
                Toast.makeText(MobileCare.app, R.string.msg_download_failed, Toast.LENGTH_SHORT).show();
            }
            // The progress dialog is dismissed after the viewer is started or the toast is shown,
            // whichever happened, and only if it exists and is still showing.
            if (downloadAudioProgress != null && downloadAudioProgress.isShowing()) {
                downloadAudioProgress.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A dialog appears only when a download will actually happen; opening a cached file
            // shows no progress.
            if (linkFile != null && !linkFile.exists()) {
                if (downloadAudioProgress != null && downloadAudioProgress.isShowing()) {
                    return;
                }
                downloadAudioProgress = new MCCustomProgressDialog(mActivity, false,
                        R.string.downloading_attachment_progress);
                downloadAudioProgress.show();
            }

        }

    }

    /**
     * Called on tablets instead of opening a phone screen, with the attachment parsed from the
     * row's pipe-separated string.
     */
    public interface AlertAttachmentClickListener {
        public void onAttachmentClick(EChartReportAttachment val);
    }

    /**
     * Owns the delete selection. The adapter calls add or remove on long press, and on short press
     * while a selection exists, and reads the selected list size on each bind to decide whether
     * short presses toggle selection.
     */
    public interface OnAlertSelectForDeleteListener {
        public void onAddToDeleteList(Alert alertEntity);

        public void onRemoveFromDeleteList(Alert alert);

        public List<Alert> getSelecetdAlerts();
    }

    /**
     * Result callback for getPatientInfo; it is invoked on the main thread from onPostExecute.
     */
    public interface OnPatientInfoRecievedListener {
        public void onSucess(EChartPatient patientLink);

        public void onError(String msg);
    }


}
