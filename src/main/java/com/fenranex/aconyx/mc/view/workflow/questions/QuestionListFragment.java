/*
 * Hosts the question list: it builds the RecyclerView and QuestionListAdapter, passes each
 * submitted item to the presenter through onAnswer, and carries out the contract's view calls that
 * append questions or placeholders, show errors and toggle the finished button. setPresenter must
 * be called before the view is created, because onViewCreated calls presenter.start(), and
 * setToolbar needs the toolbar found in onCreateView. The back arrow, the cancel menu item and
 * onBackPress each open a confirmation dialog whose YES calls onComplete.
 */
package com.fenranex.aconyx.mc.view.workflow.questions;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.workflow.questions.modal.QuestionListContract;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.google.android.material.snackbar.Snackbar;

public class QuestionListFragment extends Fragment implements QuestionListContract.View, View.OnClickListener, Toolbar.OnMenuItemClickListener {

    private static final String TAG = "QuestionListFragment";

    private RecyclerView recyclerView;

    private QuestionListAdapter adapter;

    /**
     * Null until setPresenter runs; onViewCreated, submits and the finished button all call into
     * it.
     */
    private QuestionListContract.Presenter presenter;
    private LinearLayoutManager layoutManager;
    private Button finishedButton;
    private Toolbar toolbar;

    /**
     * Uses the toolbar found in onCreateView, so this must run after the view has been created.
     */
    @Override
    public void setToolbar(String title) {

        toolbar.setTitle(title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MCUtil.performClickVibrate();
                showProgressLostDialog();

            }
        });

        toolbar.inflateMenu(R.menu.menu_workflow);
        toolbar.setOnMenuItemClickListener(this);
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public QuestionListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_question_list, container, false);

        Context context = view.getContext();
        recyclerView = view.findViewById(R.id.list);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new QuestionListAdapter(new QuestionListAdapter.QuestionRowListener() {

            @Override
            public void onSubmitClick(QuestionListAdapter.QuestionItem item) {
                // By this point the adapter has already stored the submitted answer, advanced the
                // state and dropped the later rows.
                presenter.onAnswer(item);
            }

            @Override
            public void showProgressLost(QuestionListAdapter.QuestionItem item, Button submitButton, int position) {

                showProgressLostDialogForSubmit(item,submitButton,position);
            }
        });

        recyclerView.setAdapter(adapter);

        toolbar = view.findViewById(R.id.toolbar);
        finishedButton = view.findViewById(R.id.finished);
        finishedButton.setOnClickListener(this);

        LogAdapter.debug(TAG, "In QuestionListFragment");

        return view;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        MCUtil.performClickVibrate();

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_cancel) {
            showProgressLostDialog();
        }

        // Returning false reports the click as not consumed.
        return false;
    }

    @Override
    public void showFinished() {
        finishedButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideFinished() {
        finishedButton.setVisibility(View.GONE);
    }

    @Override
    public void onComplete() {

        // On tablets only this fragment is popped off the back stack; otherwise the whole activity
        // is finished; both steps are skipped when the fragment has no activity.
        if (MobileCare.sIsTablet) {
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        } else {

            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void showError(int messageId) {

        // Rebinding every row makes submit buttons and text match the items' current state before
        // the error is shown; getView must be non-null for the snackbar.
        adapter.notifyDataSetChanged();

        Snackbar.make(getView(), messageId, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void showPlaceholder(QuestionListAdapter.QuestionItem item) {
        adapter.add(item);
        // Scrolls to the row just appended; with four rows after add, it scrolls to index 3.
        recyclerView.smoothScrollToPosition(adapter.getQuestions().size() - 1);
    }

    @Override
    public void removePlaceholder(QuestionListAdapter.QuestionItem item) {
        adapter.remove(item);
    }

    @Override
    public void onBackPress() {
        showProgressLostDialog();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The presenter starts only once the adapter, toolbar and finished button exist, so the
        // view calls it makes can use them.
        presenter.start();
    }

    @Override
    public void showNextQuestion(QuestionListAdapter.QuestionItem question) {
        adapter.add(question);
        recyclerView.smoothScrollToPosition(adapter.getQuestions().size() - 1);
    }

    @Override
    public void showEmptyView() {
        LogAdapter.debug(TAG, "onReasonsLoaded: No Reasons");
    }

    @Override
    public void setPresenter(QuestionListContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onClick(View v) {

        MCUtil.performClickVibrate();

        int id = v.getId();
        switch (id) {
            // Only the finished button registers this fragment as its click listener.
            case R.id.finished:
                presenter.workflowFinished();
                break;
            default:
                break;
        }

    }

    private void showProgressLostDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.assessment_incomplete)
                .setMessage(R.string.do_you_want_to_exit_assessment)
                .setCancelable(true)
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // YES leaves the assessment without submitting anything.
                        onComplete();
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    private void showProgressLostDialogForSubmit(final QuestionListAdapter.QuestionItem item, final Button submitButton, final int position) {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.assessment_incomplete)
                .setMessage(R.string.do_you_want_to_exit_assessment)
                .setCancelable(true)
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // YES submits exactly as the row's own submit button would.
                        adapter.performSubmit(item, submitButton,position);
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

}
