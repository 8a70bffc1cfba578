/*
 * Turns a list of ClinicalWorkflow items into RecyclerView rows inflated from one row layout and
 * reports taps back through an ItemListener. Each view holder remembers the workflow it was last
 * bound to, so a click reports the item the row currently shows, even after recycling. The
 * historical flag is fixed when the adapter is built and only decides whether the status tag is
 * hidden or handed to MCPatientListAdapter's status helper.
 */
package com.fenranex.aconyx.mc.view.workflow.workflow_list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.helper.MCPatientListAdapter;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.workflow.getWorkFlows.response.ClinicalWorkflow;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a patient's workflows: name, status tag and last assessment. A tap on a row opens the
 * workflow, the info icon asks for its details. The historical list shows when and by whom each
 * workflow was assessed instead of a status tag.
 */
public class WorkFlowListAdapter extends RecyclerView.Adapter<WorkFlowListAdapter.WorkFlowViewHolder> {

    private final List<ClinicalWorkflow> workflows;
    private final boolean isHistorical;
    private final ItemListener listener;

    public WorkFlowListAdapter(List<ClinicalWorkflow> workflows, ItemListener listener) {
        this(workflows, false, listener);
    }

    public WorkFlowListAdapter(List<ClinicalWorkflow> workflows, boolean isHistorical, ItemListener listener) {
        // A null list is replaced by an empty one, so getItemCount returns 0 instead of throwing;
        // a non-null list is kept as the same reference, not copied.
        this.workflows = workflows != null ? workflows : new ArrayList<ClinicalWorkflow>();
        this.isHistorical = isHistorical;
        this.listener = listener;
    }

    @Override
    public WorkFlowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_workflow, parent, false);
        return new WorkFlowViewHolder(view);
    }

    @Override
    public void onBindViewHolder(WorkFlowViewHolder holder, int position) {
        final ClinicalWorkflow workflow = workflows.get(position);
        // Set on every bind because holders are reused; without it a recycled row would report the
        // workflow it showed before.
        holder.workflow = workflow;
        holder.name.setText(workflow.getWorkflowName());

        if (isHistorical) {
            // isHistorical never changes for one adapter, so a holder hidden here is never bound
            // in the other branch and needs no reset to visible.
            holder.status.setVisibility(View.GONE);
        } else {
            MCPatientListAdapter.setWorkflowStatusBackground(holder.itemView.getContext(),
                    workflow.getWorkflowStatus(), holder.status);
        }

        // A workflow never assessed has no time; the row then shows no assessment line.
        if (workflow.getAssessedTime() > 0) {
            String assessed = holder.itemView.getContext().getString(R.string.workflow_last_assessed,
                    MCFHelper.getInstance(holder.itemView.getContext()).getMonthDateTime(workflow.getAssessedTime()));
            // A null or empty assessor adds nothing; with a name, the assessed-by text is appended
            // after one space to the last-assessed text.
            if (workflow.getAssessedBy() != null && workflow.getAssessedBy().length() > 0) {
                assessed = assessed + " " + holder.itemView.getContext().getString(R.string.workflow_assessed_by,
                        workflow.getAssessedBy());
            }
            holder.assessedTime.setText(assessed);
            // Visibility is set in both branches because a recycled holder may come from a row of
            // the other kind; an unassessed row reusing an assessed row's holder would otherwise
            // keep the old text.
            holder.assessedTime.setVisibility(View.VISIBLE);
        } else {
            holder.assessedTime.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return workflows.size();
    }

    public class WorkFlowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView name;
        private final TextView status;
        private final TextView assessedTime;
        private final ImageView info;
        private ClinicalWorkflow workflow;

        public WorkFlowViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.workflow_name);
            status = view.findViewById(R.id.workflow_status);
            assessedTime = view.findViewById(R.id.workflow_assessed_time);
            info = view.findViewById(R.id.workflow_info);
            view.setOnClickListener(this);
            info.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            MCUtil.performClickVibrate();
            // The row and the info icon share this listener; the view id tells them apart, and any
            // view other than the info icon opens the workflow.
            if (view.getId() == R.id.workflow_info) {
                listener.onOptionClick(workflow);
            } else {
                listener.onWorkFlowClicked(workflow);
            }
        }
    }

    /**
     * Row events, handled by the fragment that shows the list.
     */
    public interface ItemListener {
        void onWorkFlowClicked(ClinicalWorkflow clinicalWorkflow);

        void onOptionClick(ClinicalWorkflow workflow);
    }
}
