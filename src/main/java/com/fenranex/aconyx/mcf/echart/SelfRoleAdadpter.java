/*
 * Shows a RecyclerView list of clinician roles, with one row per role holding the role name and a
 * button labelled by the role's assigned status. Tapping the button first notifies the click
 * listener. It then flips the role's status in place and starts a SelfAssignHelper task carrying
 * the role and the self-assign listener. The list is stored without copying, so the flip changes
 * the caller's role objects.
 */
package com.fenranex.aconyx.mcf.echart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mcf.echart.selfAssignRequest.SelfAssignHelper;

import java.util.List;

public class SelfRoleAdadpter extends RecyclerView
        .Adapter<SelfRoleAdadpter.NotesViewHolder> {

    private List<ClinicianRole> clinicianRoleList;
    /**
     * Attached to a role only when that role is being assigned, not when it is de-assigned.
     */
    private String oldRoleId;
    private SelfAssignHelper.OnClickListener onClickListener;
    private SelfAssignHelper.OnSelfAssignListener onSelfAssignListener;
    Context context;

    public SelfRoleAdadpter(final Context context, String oldRoleId, List<ClinicianRole> results, SelfAssignHelper.OnClickListener clickListener, SelfAssignHelper.OnSelfAssignListener onSelfAssignListener) {
        this.context = context;
        this.oldRoleId = oldRoleId;
        this.clinicianRoleList = results;
        this.onClickListener = clickListener;
        this.onSelfAssignListener = onSelfAssignListener;
    }

    public class NotesViewHolder extends RecyclerView.ViewHolder {
        private TextView role;
        private Button assignBtn;

        private NotesViewHolder(View view) {
            super(view);
            role = (TextView) view.findViewById(R.id.role);
            assignBtn = (Button) view.findViewById(R.id.assign_btn);
        }
    }

    @Override
    public NotesViewHolder onCreateViewHolder(ViewGroup parent,
                                              int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_self_role, parent, false);

        return new NotesViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(NotesViewHolder holder, int position) {
        final ClinicianRole clinicianRole = clinicianRoleList.get(position);
        // Concatenating with "" shows the text "null" for a missing role name instead of throwing.
        holder.role.setText("" + clinicianRole.getRoleName());

        // Status "1" shows the de-assign label and any other value shows assign. A null status
        // would throw here.
        if (clinicianRole.getAssignedStatus().equalsIgnoreCase("1")) {
            holder.assignBtn.setText(context.getString(R.string.de_assign));
        } else {
            holder.assignBtn.setText(context.getString(R.string.assign));
        }

        // Status "0" is switched to "1" with the old role id attached; any other value becomes
        // "0". The status changes before the request is sent, and the button label is not
        // refreshed in this handler.
        holder.assignBtn.setOnClickListener(view -> {
            onClickListener.onClick();
            if (clinicianRole.getAssignedStatus().equalsIgnoreCase("0")) {
                clinicianRole.setOldRoleId(oldRoleId);
                clinicianRole.setAssignedStatus("1");
                new SelfAssignHelper(context, clinicianRole, onSelfAssignListener).execute();
            } else {
                clinicianRole.setAssignedStatus("0");
                new SelfAssignHelper(context, clinicianRole, onSelfAssignListener).execute();
            }
        });
    }

    @Override
    public int getItemCount() {
        return clinicianRoleList.size();
    }
}
