package com.fenranex.aconyx.mc.view.workflow.workflow_list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;
import com.fenranex.aconyx.mc.view.workflow.data.WorkFlowRepository;
import com.fenranex.aconyx.mc.view.workflow.questions.QuestionListFragment;
import com.fenranex.aconyx.mc.view.workflow.questions.QuestionListPresenter;
import com.fenranex.aconyx.mc.view.workflow.workflowRecord.WorkflowRecordFragment;
import com.fenranex.aconyx.mc.view.workflow.workflowRecord.WorkflowRecordListPresenter;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.logger.LogAdapter;

/**
 * Phone screen of the clinical workflows. Started with a patient it shows that patient's workflow
 * list; started by {@link WorkFlowPresenter} with a workflow it shows that workflow's assessment
 * questions or, for a historical workflow, its recorded answers. Each of these screens finishes
 * on its own, which returns to the one before.
 */
public class PatientWorkFlowActivity extends BaseActivity {

    private static final String TAG = "PatientWorkFlowActivity";
    private static final String EXTRA_SHOW_RECORD = "show_record";

    /**
     * Opens the workflow list of the given patient.
     */
    public static void action(Context context, EChartPatient patient) {
        Intent intent = new Intent(context, PatientWorkFlowActivity.class);
        intent.putExtra("patient_info", patient);
        context.startActivity(intent);
    }

    /**
     * Opens one workflow; arguments carry "patient_id" and the parcelable "WORKFLOW".
     */
    static void actionWorkflow(Context context, Bundle arguments, boolean showRecord) {
        Intent intent = new Intent(context, PatientWorkFlowActivity.class);
        intent.putExtras(arguments);
        intent.putExtra(EXTRA_SHOW_RECORD, showRecord);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_work_flow);

        Bundle arguments = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        WorkFlowRepository repository = new WorkFlowRepository(null,
                MCController.getInstance().getWorkFlowAdapter());
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a recreation the fragment manager brings the fragment back; it only needs a new
        // presenter.
        Fragment fragment = fragmentManager.findFragmentById(R.id.container);

        if (!arguments.containsKey("WORKFLOW")) {
            WorkFlowFragment workFlowFragment = fragment instanceof WorkFlowFragment
                    ? (WorkFlowFragment) fragment : new WorkFlowFragment();
            new WorkFlowPresenter(arguments, repository, workFlowFragment);
            fragment = workFlowFragment;
        } else if (arguments.getBoolean(EXTRA_SHOW_RECORD)) {
            WorkflowRecordFragment recordFragment = fragment instanceof WorkflowRecordFragment
                    ? (WorkflowRecordFragment) fragment : new WorkflowRecordFragment();
            new WorkflowRecordListPresenter(arguments, repository, recordFragment);
            fragment = recordFragment;
        } else {
            QuestionListFragment questionListFragment = fragment instanceof QuestionListFragment
                    ? (QuestionListFragment) fragment : new QuestionListFragment();
            new QuestionListPresenter(arguments, repository, questionListFragment);
            fragment = questionListFragment;
        }

        if (fragment instanceof QuestionListFragment) {
            // On a tablet the question list pops the back stack when it completes instead of
            // finishing; the screen then has nothing left to show and finishes.
            fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                        finish();
                    }
                }
            });
        }

        if (savedInstanceState == null) {
            fragment.setArguments(arguments);
            if (fragment instanceof QuestionListFragment) {
                fragmentManager.beginTransaction().add(R.id.container, fragment).addToBackStack(null).commit();
            } else {
                fragmentManager.beginTransaction().add(R.id.container, fragment).commit();
            }
        }
        LogAdapter.debug(TAG, "In PatientWorkFlowActivity");
    }

    /**
     * The question list asks before an open assessment is left; its answer finishes this screen.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof QuestionListFragment) {
            ((QuestionListFragment) fragment).onBackPress();
        } else {
            super.onBackPressed();
        }
    }
}
