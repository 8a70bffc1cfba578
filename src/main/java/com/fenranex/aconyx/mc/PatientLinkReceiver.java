package com.fenranex.aconyx.mc;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.logger.LogAdapter;

/**
 * Receives the tap on the patient notification that NativeFcmBroadcastReceiver posts during a
 * call from the native dialer, and opens that patient's chart.
 */
public class PatientLinkReceiver extends BroadcastReceiver {

    private static final String TAG = "PatientLinkReceiver";

    /** Id of the patient notification posted by NativeFcmBroadcastReceiver. */
    private static final int PATIENT_LINK_NOTIFICATION_ID = 7;

    @Override
    public void onReceive(Context context, Intent intent) {
        String patientId = intent.getStringExtra(FCMIntentService.PATIENT_ID_LINK);
        LogAdapter.debug(TAG, "Patient link: " + patientId);
        if (patientId == null || patientId.trim().isEmpty()) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(PATIENT_LINK_NOTIFICATION_ID);
        }
        EChartReportAttachment attachment = MCController.getInstance().patientLinkToEchart(patientId);
        MCController.getInstance().handleEchartScreen(attachment);
    }
}
