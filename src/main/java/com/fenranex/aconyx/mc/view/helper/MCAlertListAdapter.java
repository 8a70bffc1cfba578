/*
 * Adapts a list of Alert objects to alert_list_row views; getView reuses a recycled row and its
 * holder, cached in the row's tag, and bindView fills it from the alert at that position. bindView
 * hides every detail for the placeholder row, otherwise sets patient, location, text, time,
 * category, criticality icon and an archive or unarchive action chosen by the list type. The
 * action starts an AlertArchiveDeleteRequestController request for that alert, whose outcome goes
 * to the listener passed in. Item ids are plain positions, so they change whenever the list does.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCPatientAvatarDownloader;
import com.fenranex.aconyx.mc.util.MCStaticClasses;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mcf.alerts.Alert;
import com.fenranex.aconyx.mcf.alerts.AlertAdapter;
import com.fenranex.aconyx.mcf.alerts.AlertArchiveDeleteRequestController;
import com.fenranex.aconyx.mcf.alerts.OnAlertArchiveDeleteListener;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.helper.MCFHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per patient alert thread (its latest alert): patient, latest alert text, time and
 * criticality. The row's action archives the thread (recent list, LIST_RECENT) or brings it back
 * (archived list, LIST_ARCHIVED); the listener hears the outcome. A row without alert id is the
 * "no alerts" placeholder and shows only its text.
 */
public class MCAlertListAdapter extends BaseAdapter {

    /**
     * List types; any value other than LIST_RECENT gives rows the unarchive action.
     */
    public static final int LIST_ARCHIVED = 0;
    public static final int LIST_RECENT = 1;

    private final Activity mActivity;
    private final List<Alert> mAlertList;
    private final OnAlertArchiveDeleteListener mArchiveListener;
    private final int mListType;
    private final Fragment mHostFragment;
    private final LayoutInflater mInflater;
    private final MCPatientAvatarDownloader mPatientAvatarDownloader;

    /**
     * The list is kept by reference, so getAlertList returns the caller's list; null becomes an
     * empty list. Archive requests start only while hostFragment is added.
     */
    public MCAlertListAdapter(Activity activity, List<Alert> alertList, OnAlertArchiveDeleteListener archiveListener,
                              int listType, Fragment hostFragment) {
        mActivity = activity;
        // The empty list made for null is not visible to the caller, so items it adds later are
        // not shown.
        mAlertList = alertList != null ? alertList : new ArrayList<Alert>();
        mArchiveListener = archiveListener;
        mListType = listType;
        mHostFragment = hostFragment;
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPatientAvatarDownloader = MCPatientAvatarDownloader.getInstance();
        // The placeholder is set on the shared downloader, so it applies wherever that instance is
        // used, and it is decoded again for each new adapter.
        mPatientAvatarDownloader.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(),
                R.drawable.avatar));
    }

    public List<Alert> getAlertList() {
        return mAlertList;
    }

    @Override
    public int getCount() {
        return mAlertList.size();
    }

    @Override
    public Object getItem(int position) {
        return mAlertList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions as ids: an id names a different alert after the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.alert_list_row, parent, false);
        }
        // A row inflated here gets its holder on first bind, so later reuses skip the view
        // lookups.
        MCStaticClasses.AlertListRowHolder holder = (MCStaticClasses.AlertListRowHolder) convertView.getTag();
        if (holder == null) {
            holder = new MCStaticClasses.AlertListRowHolder();
            holder.patientAvatar = (ImageView) convertView.findViewById(R.id.alert_patient_avatar);
            holder.patientName = (TextView) convertView.findViewById(R.id.alert_patient_name);
            holder.patientLocation = (TextView) convertView.findViewById(R.id.alert_patient_location);
            holder.alertText = (TextView) convertView.findViewById(R.id.alert_text);
            holder.alertTime = (TextView) convertView.findViewById(R.id.time_text);
            holder.alertCategory = (TextView) convertView.findViewById(R.id.alert_category_text);
            holder.alertCriticality = (ImageView) convertView.findViewById(R.id.alert_criticality);
            holder.archiveAction = (ImageView) convertView.findViewById(R.id.alert_archive_action);
            convertView.setTag(holder);
        }
        bindView(holder, mAlertList.get(position));
        return convertView;
    }

    private void bindView(MCStaticClasses.AlertListRowHolder holder, final Alert alert) {
        EChartPatient patient = alert.getPatient();
        // A missing patient gives an empty name. When the trimmed result ends in a comma it is cut
        // off, e.g. "Doe," becomes "Doe"; otherwise the name is used untrimmed.
        String patientName = patient != null ? MCUtil.formatName("", patient.getFirstName(), patient.getLastName()) : "";
        if (patientName.trim().endsWith(",")) {
            patientName = patientName.trim().substring(0, patientName.trim().length() - 1);
        }
        holder.patientName.setText(patientName);

        // The placeholder row of an empty list carries only its label.
        boolean placeholder = alert.getId() == null;
        // Every detail view's visibility is set on each bind because a recycled row may last have
        // shown the other kind of row.
        int detailsVisibility = placeholder ? View.GONE : View.VISIBLE;
        holder.patientAvatar.setVisibility(detailsVisibility);
        holder.patientLocation.setVisibility(detailsVisibility);
        holder.alertText.setVisibility(detailsVisibility);
        holder.alertTime.setVisibility(detailsVisibility);
        holder.alertCategory.setVisibility(detailsVisibility);
        holder.alertCriticality.setVisibility(detailsVisibility);
        holder.archiveAction.setVisibility(detailsVisibility);
        if (placeholder) {
            // Resets a bold typeface left by a recycled unread row.
            holder.patientName.setTypeface(null, Typeface.NORMAL);
            return;
        }

        mPatientAvatarDownloader.downloadPatientAvatar(patient.getPatientId(), patient.getPatientAvatarLUT(),
                holder.patientAvatar, patientName);
        // Each location part passes through emptyIfNull, so a missing value or the text "null"
        // adds nothing.
        holder.patientLocation.setText(MCUtil.formatPatientLocation("", emptyIfNull(patient.getRoomLocationName()),
                emptyIfNull(patient.getRoomId()), emptyIfNull(patient.getBedId())));
        holder.alertText.setText(alert.getText());
        holder.alertTime.setText(MCFHelper.getInstance(MobileCare.app).formatDateTime(alert.getSentTime()));
        // Nurse-call alerts, matched case-insensitively, show the localised label; other
        // categories show their raw text.
        if (AlertAdapter.ALERT_CATEGORY_NURSECALL.equalsIgnoreCase(alert.getCategory())) {
            holder.alertCategory.setText(R.string.nurse_call);
        } else {
            holder.alertCategory.setText(alert.getCategory());
        }
        // An unread latest alert shows the patient in bold.
        holder.patientName.setTypeface(null, alert.getReadStatus() == AlertAdapter.UNREAD ? Typeface.BOLD
                : Typeface.NORMAL);

        // A Visi alert shows the watch icon whatever its criticality; otherwise critical is red,
        // abnormal orange, and anything else, null included, green.
        if (alert.isVisi()) {
            holder.alertCriticality.setImageResource(R.drawable.ic_watch_black_24dp);
        } else if (AlertAdapter.ALERT_PRIORITY_CRITICAL.equalsIgnoreCase(alert.getCriticality())) {
            holder.alertCriticality.setImageResource(R.drawable.ic_alert_warning_red);
        } else if (AlertAdapter.ALERT_PRIORITY_ABNORMAL.equalsIgnoreCase(alert.getCriticality())) {
            holder.alertCriticality.setImageResource(R.drawable.ic_alert_warning_orange);
        } else {
            holder.alertCriticality.setImageResource(R.drawable.ic_alert_warning_green);
        }

        // Recent rows archive, any other list unarchives; captured for the click listener.
        final boolean archive = mListType == LIST_RECENT;
        holder.archiveAction.setImageResource(archive ? R.drawable.ic_archive_alert : R.drawable.ic_unarchive_alert);
        holder.archiveAction.setContentDescription(mActivity.getString(archive ? R.string.archive : R.string.unarchive));
        // Set anew on each bind, so the click acts on the alert currently in this recycled row.
        holder.archiveAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                // Without a host fragment the check is skipped and the request always starts.
                if (mHostFragment != null && !mHostFragment.isAdded()) {
                    return;
                }
                new AlertArchiveDeleteRequestController(mActivity,
                        archive ? AlertArchiveDeleteRequestController.REQUEST_ARCHIVE
                                : AlertArchiveDeleteRequestController.REQUEST_UNARCHIVE,
                        mArchiveListener, alert, null).execute();
            }
        });
    }

    private static String emptyIfNull(String text) {
        // Also matches "NULL" and other case variants, since the comparison ignores case.
        return text == null || text.equalsIgnoreCase("null") ? "" : text;
    }
}
