/*
 * Shows a patient's favourite and flag icons and toggles either state on the server. initViews
 * sets each icon's visibility from the license checks and its image from the patient's current
 * state, then binds clicks to removePatientDialog. A confirmation dialog is shown only when an
 * icon would clear a state the patient already has; otherwise the task starts at once. The
 * AsyncTask asks the controller for the opposite of the current state off the main thread. Only
 * the reply "success" refreshes the patient list and calls a success callback; anything else calls
 * the matching failure callback.
 */
package com.fenranex.aconyx.mcf.echart;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomDialog;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.fragments.PatientListFragment;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.IOException;

import org.json.JSONException;

/**
 * Favourite flag patient task helper class
 */
public class FavouriteFlagPatientTaskHelper extends AsyncTask<String, Void, String> {
    /**
     * The patient is kept so that doInBackground reads its current favourite or flag state when
     * the task runs, not when it is built.
     */
    private final EChartPatient patient;
    @SuppressWarnings("FieldCanBeLocal")
    private final String patientId;
    @SuppressWarnings("FieldCanBeLocal")
    private final String patientMRN;
    private final boolean isForFav;
    /**
     * Stays null when the controller call throws, and onPostExecute treats null as a failure.
     */
    private String status;

    private final OnFavoriteFlagListener onFavoriteFlagListener;


    /**
     * Copies the id and MRN straight from the patient's fields; a null patient fails here.
     * Instances are created only from removePatientDialog.
     */
    private FavouriteFlagPatientTaskHelper(EChartPatient patient, boolean isForFav,
                                           OnFavoriteFlagListener onFavoriteFlagListener) {
        super();
        this.patient = patient;
        this.patientId = patient.mPatientId;
        this.patientMRN = patient.mpatientMRN;
        this.isForFav = isForFav;
        this.onFavoriteFlagListener = onFavoriteFlagListener;
      }

    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Requests the inverse state: 1 when the patient is not currently favourite or flagged, else
     * 0. The execute arguments are not read.
     */
    protected String doInBackground(String... params) {
        // the requested status is the opposite of the current one
        if (isForFav) {
            // fav
            int favStatus = !patient.isFavPatient() ? 1 : 0;
            // Listed exceptions are printed and swallowed, so the task still returns, with a null
            // status.
            try {
                status = MCController.getInstance().getPatientFavStatus(patientId, patientMRN, favStatus);
            } catch (NumberFormatException | IOException | JSONException | NetworkException e) {
                e.printStackTrace();
            }
        } else {
            // flag
            int flagStatus = !patient.isPatientFlagged() ? 1 : 0;
            try {
                status = MCController.getInstance().setPatientFlaggedStatus(patientId, patientMRN, flagStatus);
            } catch (NumberFormatException | IOException | JSONException | NetworkException e) {
                e.printStackTrace();
            }
        }
        return status;
    }

    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        // The comparison is exact and case-sensitive; a null or any other text selects the failure
        // callback for the chosen action.
        if (response == null || !response.equals("success")) {
            if (isForFav) {
                onFavoriteFlagListener.onFavoriteFailed();
            } else {
                onFavoriteFlagListener.onFlagFailed();
            }
        } else {

            // refresh patient list
            try {
                // The list refresh runs before the success callback, and any exception from it is
                // discarded so the callback still fires.
                PatientListFragment fragment = PatientListFragment.getInsance();
                if(fragment != null){
                    fragment.fetchPatients(MobileCare.getAppUser().getUserId());
                }
            }catch(Exception e){
            }

            if (isForFav) {
                onFavoriteFlagListener.onFavoriteSuccess();
            } else {
                onFavoriteFlagListener.onFlagSuccess();
            }
        }
    }


    /**
     * Returns without binding anything if the view lacks either icon. An icon hidden by its
     * license check still gets its click listener, but a gone view cannot be tapped.
     */
    public static void initViews(View view, final EChartPatient patient,
                                 final OnFavoriteFlagListener onFavoriteFlagListener) {
        ImageView favIcon = (ImageView) view.findViewById(R.id.fav_icon);
        ImageView flaggedIcon = (ImageView) view.findViewById(R.id.flagged_patient);


        if (favIcon == null || flaggedIcon == null) {
            return;
        }

        if (MCLicenseManager.isFavoritePatientEnabled() && !MCLicenseManager.isFavoritePatientExpired()) {
            favIcon.setVisibility(View.VISIBLE);
        } else {
            favIcon.setVisibility(View.GONE);
        }

        if (MCLicenseManager.isAlertEnabled() && !MCLicenseManager.isAlertsExpired()) {
            flaggedIcon.setVisibility(View.VISIBLE);
        } else {
            flaggedIcon.setVisibility(View.GONE);
        }

        if (patient.isFavPatient()) {
            favIcon.setImageResource(R.drawable.favorite);
        } else {
            favIcon.setImageResource(R.drawable.favourite_grey);
        }

        if (patient.isPatientFlagged()) {
            flaggedIcon.setImageResource(R.drawable.ic_content_flag);
        } else {
            flaggedIcon.setImageResource(R.drawable.ic_content_flag_gray);
        }

        favIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false marks a favourite request; the flag icon below passes true.
                removePatientDialog(v.getContext(), patient, false, onFavoriteFlagListener);

            }
        });

        flaggedIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removePatientDialog(v.getContext(), patient, true, onFavoriteFlagListener);

            }
        });

    }

    /**
     * isFlagRequest picks the dialog text and, further down, whether the task is built with
     * isForFav false (flag) or true (favourite).
     */
    private static void removePatientDialog(Context context, final EChartPatient patient,
                                            final boolean isFlagRequest,
                                            final OnFavoriteFlagListener onFavoriteFlagListener) {
        String msg;
        if (isFlagRequest) {
            msg = context.getResources().getString(R.string.flag_patient_dialog_msg, patient.getFullName());
        } else {
            msg = context.getResources().getString(R.string.fav_patient_dialog_msg, patient.getFullName());
        }

        // The dialog is built on every click but shown only when clearing an existing state.
        final MCCustomDialog alertDialog = new MCCustomDialog(context, MCCustomDialog.TYPE_CONFIRM, false,
                msg);
        alertDialog.setConfirmationText(R.string.yes);
        alertDialog.setCancelText(R.string.no);

        alertDialog.setOnConfirmationListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the task starts, so the listener callbacks arrive
                // after it has closed.
                MCUtil.performClickVibrate();
                alertDialog.dismiss();
                if (isFlagRequest) {
                    new FavouriteFlagPatientTaskHelper(patient, false, onFavoriteFlagListener)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new FavouriteFlagPatientTaskHelper(patient, true, onFavoriteFlagListener)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        alertDialog.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MCUtil.performClickVibrate();
                alertDialog.dismiss();
            }
        });


        // Clearing a flag or favourite needs confirmation; setting one starts the task directly
        // without a dialog.
        if (isFlagRequest) {
            if (patient.isPatientFlagged()) {
                alertDialog.show();
            } else {
                new FavouriteFlagPatientTaskHelper(patient, false, onFavoriteFlagListener)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        } else {
            // unfavorite
            if (patient.isFavPatient()) {
                alertDialog.show();
            } else {
                // already not favorite, do not show dialog
                new FavouriteFlagPatientTaskHelper(patient, true, onFavoriteFlagListener)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }


    /**
     * Callbacks are invoked from onPostExecute, so they run on the main thread and may update
     * views.
     */
    public interface OnFavoriteFlagListener {
        void onFavoriteSuccess();

        void onFlagSuccess();

        void onFavoriteFailed();

        void onFlagFailed();
    }
}
