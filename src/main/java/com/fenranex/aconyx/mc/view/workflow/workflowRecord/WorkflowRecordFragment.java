/*
 * Shows one patient's recorded assessment answers for a workflow as a vertical list and serves as
 * the view side of the record contract. A presenter is injected through setPresenter, and
 * onViewCreated calls its start, which asks for the data and sets the toolbar. The presenter then
 * calls back into showWorkFlowRecord to hide the spinner and fill the list, or into showError to
 * show a snackbar. Back navigation pops the back stack when the host is
 * MCTPatientListWithWorkFlowActivity and otherwise finishes the activity.
 */
package com.fenranex.aconyx.mc.view.workflow.workflowRecord;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.workflow.patientlist.MCTPatientListWithWorkFlowActivity;
import com.fenranex.aconyx.mc.view.workflow.questions.WorkflowRecordListAdapter;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.workflow.getAssessmentRecord.response.AssessmentQuestionAnswer;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

public class WorkflowRecordFragment extends Fragment implements WorkflowRecordContract.View {

    private static final String TAG = "WorkflowRecordFragment";

    /**
     * Must be set through setPresenter before onViewCreated runs, because that callback calls
     * start on it.
     */
    private WorkflowRecordContract.Presenter presenter;

    private RecyclerView recyclerView;

    private Toolbar toolbar;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_question_record_list, container, false);
        Context context = root.getContext();
        toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        recyclerView = (RecyclerView) root.findViewById(R.id.list);
        progressBar = (ProgressBar) root.findViewById(R.id.progressBar);

        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        LogAdapter.debug(TAG, "In WorkFlowRecordFragment");
        return root;
    }

    @Override
    public void setToolbar(String title) {
        toolbar.setTitle(title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_black_24dp);

        // Inside MCTPatientListWithWorkFlowActivity this fragment sits on that activity's back
        // stack, so popping returns to the previous pane. Any other host is closed.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Play click sound and vibrate
                MCUtil.performClickVibrate();
                if (getActivity() instanceof MCTPatientListWithWorkFlowActivity) {
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    getActivity().finish();
                }
            }
        });
    }

    @Override
    public void showError(int message) {
        // message is a string resource id. getView must not be null, so this only works while the
        // fragment's view exists.
        Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Start runs once for each view creation, so the record is fetched again only when the
        // view is rebuilt, not on every resume.
        presenter.start();
    }

    @Override
    public void setPresenter(WorkflowRecordContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showWorkFlowRecord(List<AssessmentQuestionAnswer> questionAnswer) {
        progressBar.setVisibility(View.GONE);
        // A new adapter is built on each call, replacing any earlier list.
        recyclerView.setAdapter(new WorkflowRecordListAdapter(questionAnswer));
    }
}
