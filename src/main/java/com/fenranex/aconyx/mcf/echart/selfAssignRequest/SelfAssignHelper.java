/*
 * Runs the self-assign call for one clinician role off the main thread, reports the outcome to a
 * listener, and also shows the dialog used to pick a role. doInBackground turns any exception into
 * localized error text and returns null. onPostExecute then runs on the main thread and calls
 * onSuccess or onError, depending on whether a response came back.
 */
package com.fenranex.aconyx.mcf.echart.selfAssignRequest;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.view.fragments.PatientListFragment;
import com.fenranex.aconyx.mcf.echart.ClinicianRole;
import com.fenranex.aconyx.mcf.echart.SelfRoleAdadpter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.IOException;
import java.util.List;

public class SelfAssignHelper extends AsyncTask<Void, Void, ResponseSelfAssign> {
    private static final String TAG = "SelfAssignHelper";
    ClinicianRole role;
    private final Context context;
    ResponseSelfAssign responseSelfAssign;
    private final OnSelfAssignListener onSelfAssignListener;
    /**
     * Starts empty and is set only when doInBackground catches an exception; if the call returns
     * null without throwing, onError receives this empty string.
     */
    private String errorID = "";

    public SelfAssignHelper(Context context, ClinicianRole role, OnSelfAssignListener onSelfAssignListener) {
        this.role = role;
        this.context = context;
        this.onSelfAssignListener = onSelfAssignListener;
    }

    @Override
    protected ResponseSelfAssign doInBackground(Void... voids) {
        try {
            return MCController.getInstance().setSelfAssignStatus(role);

        } catch (NetworkException | IOException e) {
            {
                e.printStackTrace();
                errorID = context.getString(R.string.global_err);
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorID = context.getString(R.string.something_went_wrong);
        }
        return null;
    }

    @Override
    protected void onPostExecute(ResponseSelfAssign responseSelfAssign) {
        super.onPostExecute(responseSelfAssign);
        if (responseSelfAssign != null) {

            // The listener runs before the list refresh, so it still gets the response even if the
            // refresh below fails.
            onSelfAssignListener.onSuccess(role, responseSelfAssign);
            // After a success, this reloads the current patient list for the logged-in user. Any
            // failure here is swallowed, including a NullPointerException when getAppUser()
            // returns null, so a completed assignment never turns into a crash.
            try {
                PatientListFragment insance = PatientListFragment.getInsance();
                if (insance != null) {
                    insance.fetchPatients(MobileCare.getAppUser().getUserId());
                }
            } catch (Exception e) {
            }


        } else {
            onSelfAssignListener.onError(errorID);
        }
    }


    public static void showRoles(Context context, String title, List<ClinicianRole> role_list, OnSelfAssignListener onSelfAssignListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);

        // Not cancelable, so back presses and taps outside do not close it; only cancel_action or
        // the adapter's callback dismiss it.
        builder.setCancelable(false);
        View dialogView = inflater.inflate(R.layout.dialog_self_roles, null);
        builder.setView(dialogView);
        // Created before the click handlers so both lambdas can capture the same dialog instance.
        AlertDialog dialog = builder.create();

        TextView mTitle = dialogView.findViewById(com.hbb20.R.id.title);

        ((TextView) dialogView.findViewById(R.id.cancel_action)).setOnClickListener(v -> dialog.dismiss());

        RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // The adapter receives the caller's listener together with a callback that closes this
        // dialog.
        SelfRoleAdadpter adapter = new SelfRoleAdadpter(context, title, role_list, () -> dialog.dismiss(), onSelfAssignListener);
        recyclerView.setAdapter(adapter);


        dialog.show();
    }

    /**
     * Has a single no-argument method, so a lambda such as () -> dialog.dismiss() can implement
     * it.
     */
    @FunctionalInterface
    public interface OnClickListener {
        void onClick();
    }

    /**
     * onSuccess receives the role that was sent along with the reply; onError receives errorID,
     * which can be empty.
     */
    public interface OnSelfAssignListener {
        void onSuccess(ClinicianRole role, ResponseSelfAssign role2);

        void onError(String exception);
    }
}
