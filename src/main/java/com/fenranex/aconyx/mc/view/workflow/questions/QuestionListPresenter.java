/*
 * Runs a workflow assessment one question at a time. It reads the patient id and workflow from the
 * bundle, shows an opening yes/no question, then routes each answered item in onAnswer by its
 * dataType. A "no" loads the not-assessed reasons and later posts the chosen one. A "yes" requests
 * assessment questions one by one, each request carrying the next question number, the previous
 * answer and the server's processInstanceId. Every backend call puts a placeholder item in the
 * view until its callback removes it, and on failure the answered item's state is reverted. A run
 * ends when the server returns no question, after which workflowFinished submits it.
 */
package com.fenranex.aconyx.mc.view.workflow.questions;

import android.os.Bundle;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.view.workflow.data.WorkFlowRepository;
import com.fenranex.aconyx.mc.view.workflow.questions.modal.QuestionListContract;
import com.fenranex.aconyx.mcf.workflow.WorkFlowDataSource;
import com.fenranex.aconyx.mcf.workflow.getNotAssessedReason.response.Reason;
import com.fenranex.aconyx.mcf.workflow.getWorkFlowAssessment.response.AssessmentQuestion;
import com.fenranex.aconyx.mcf.workflow.getWorkFlows.response.ClinicalWorkflow;

import java.util.ArrayList;
import java.util.List;

/**
 * Presenter that walks the user through the questions of a workflow assessment.
 */

public class QuestionListPresenter implements QuestionListContract.Presenter {

    private static final String TAG = "QuestionListPresenter";

    // question types
    public static final String TEXT = "text";
    /**
     * Question types are compared with the lowercased assessment type in getNextQuestion, so these
     * values must stay in lower case.
     */
    public static final String CHECK_BOX = "checkbox";
    public static final String OPTION = "option";
    // answer values
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    /**
     * YES and NO are compared with currentAnswer.toLowerCase(), so the "Yes" and "No" choices of
     * the opening question match them.
     */
    public static final String YES = "yes";
    public static final String NO = "no";

    private final QuestionListContract.View view;
    private final WorkFlowRepository repository;
    private final Bundle bundle;

    private String workFlowID;
    private String title;
    private ClinicalWorkflow workFlow;
    private String patientID;

    /**
     * Process instance id taken from the last loaded question and sent back with the next request.
     * It is null for the first request of a run and after an item in state 5 is answered again.
     */
    private String processInstanceId;

    public QuestionListPresenter(Bundle bundle, WorkFlowRepository repository,
            QuestionListContract.View view) {
        this.bundle = bundle;
        this.repository = repository;
        this.view = view;
        // The bundle must carry a ClinicalWorkflow under "WORKFLOW"; workFlow is dereferenced on
        // the next line, so a missing entry throws NullPointerException here.
        this.patientID = bundle.getString("patient_id");
        this.workFlow = (ClinicalWorkflow) bundle.getParcelable("WORKFLOW");
        this.workFlowID = workFlow.getWorkflowId();
        this.title = workFlow.getWorkflowName();
        // Registers this presenter with the view so the view's answers come back through onAnswer.
        this.view.setPresenter(this);
    }

    @Override
    public void start() {
        // Starting makes no backend call; the first request waits until the opening question is
        // answered.
        view.setToolbar(title);

        QuestionListAdapter.QuestionItem questionItem = getDoYouWantToAssessedQuestion();
        view.showNextQuestion(questionItem);
    }

    /**
     * Builds the question that offers the given not-assessed reasons as answers.
     */
    private QuestionListAdapter.QuestionItem getNotAssessedQuestion(List<Reason> reasons) {
        // Reason texts become the choices in the order the server returned them. dataType 2002
        // sends the picked answer to setNotAssessedReason.
        List<String> ansList = new ArrayList<>();

        for (Reason r : reasons) {
            ansList.add(r.getReason());
        }

        Question question = Question.createQuestion("Choose Your Reason:", ansList);
        QuestionListAdapter.QuestionItem item = new QuestionListAdapter.QuestionItem
                (1001, 2002, question);
        return item;
    }

    private QuestionListAdapter.QuestionItem getSingleChoiceQuestion(AssessmentQuestion
                                                                             assessmentQuestion, int qNo) {
        // dataType 2003 sends the answer to getNextQuestion; qNo is stored so the next request
        // asks for qNo + 1.
        QuestionListAdapter.QuestionItem item = new QuestionListAdapter.QuestionItem
                (1001, 2003, assessmentQuestion);
        item.qNo = qNo;
        return item;
    }

    private QuestionListAdapter.QuestionItem getEditableQuestion(AssessmentQuestion assessmentQuestion, int qNo) {
        QuestionListAdapter.QuestionItem item = new QuestionListAdapter.QuestionItem
                (1004, 2003, assessmentQuestion);
        item.qNo = qNo;
        return item;
    }

    private QuestionListAdapter.QuestionItem getCheckBoxQuestion(AssessmentQuestion assessmentQuestion, int qNo) {
        QuestionListAdapter.QuestionItem item = new QuestionListAdapter.QuestionItem
                (1006, 2003, assessmentQuestion, 0);
        item.qNo = qNo;
        return item;
    }

    /**
     * Creates a {@link QuestionListAdapter.QuestionItem} for the question to continue with the assessment
     *
     * @return instance of {@link QuestionListAdapter.QuestionItem}.
     */
    private QuestionListAdapter.QuestionItem getDoYouWantToAssessedQuestion() {
        // qNo is 0 here, so answering "Yes" requests question 1, and no answer is sent with that
        // request.
        List<String> ansList = new ArrayList<>();
        ansList.add("Yes");
        ansList.add("No");
        Question question = Question.createQuestion("Do you want to continue with this assessment?", ansList);
        QuestionListAdapter.QuestionItem item = new QuestionListAdapter.QuestionItem
                (1001, 2001, question, 0);
        item.qNo = 0;
        return item;
    }

    @Override
    public void onAnswer(final QuestionListAdapter.QuestionItem item) {
        // Clears any finished state first, because a re-answered earlier question can reopen a run
        // that had reached its end.
        view.hideFinished();
        switch (item.dataType) {
            case 2001:
                // Example: "Yes" lowercases to "yes" and starts the question run. An answer that
                // is neither yes nor no matches no case and does nothing.
                switch (item.currentAnswer.toLowerCase()) {
                    case NO:
                        getNotAssessedReasonFromServer(item);
                        break;
                    case YES:
                        getFirstQuestionFromServer(item);
                        break;
                }
                break;
            case 2002:
                setNotAssessedReason(item);
                break;
            case 2003:
                // An item in state 5, which revertQuestionState maps back to 4, drops the process
                // instance id, so this request goes out with null.
                if (item.state == 5) {
                    processInstanceId = null;
                }
                getNextQuestion(item);
                break;
        }

    }

    /**
     * Set the Not assessed reason to the back end.
     */
    private void setNotAssessedReason(final QuestionListAdapter.QuestionItem item) {
        // On success the item moves to state 6 and the view is told the flow is complete. On
        // failure the item's state is reverted and an error is shown.
        repository.setNotAssessedReasons(patientID, item.currentAnswer, workFlowID, new
                WorkFlowDataSource.SetNotAssessedReasonCallback() {
                    @Override
                    public void onReasonsSet() {
                        item.state = 6;
                        view.onComplete();
                    }

                    @Override
                    public void onFailure() {
                        revertQuestionState(item);
                        view.showError(R.string.something_went_wrong);
                    }
                });
    }

    /**
     * Get not assessed reason from the server. In case of error we revert the questionItem state.
     */
    private void getNotAssessedReasonFromServer(final QuestionListAdapter.QuestionItem item) {
        // The same placeholder instance is passed to removePlaceholder in both callbacks, so the
        // view can find and remove it.
        final QuestionListAdapter.QuestionItem placeholderItem = createPlaceholderItem();
        view.showPlaceholder(placeholderItem);
        repository.getNotAssessedReasons(patientID, workFlowID, new WorkFlowDataSource
                .LoadNotAssessedReasonsCallback() {
            @Override
            public void onReasonsLoaded(List<Reason> reasonList) {
                view.removePlaceholder(placeholderItem);
                // State 6 is set before the emptiness check. An empty reason list shows the empty
                // view instead of a question with no choices.
                item.state = 6;
                if (reasonList.isEmpty()) {
                    view.showEmptyView();
                } else {
                    view.showNextQuestion(getNotAssessedQuestion(reasonList));
                }
            }

            @Override
            public void onFailure() {
                revertQuestionState(item);
                view.removePlaceholder(placeholderItem);
                view.showError(R.string.something_went_wrong);
            }
        });
    }

    /**
     * Gets the first workflow question from the backend
     *
     * @param item Item to be revert back to its original state
     */
    private void getFirstQuestionFromServer(final QuestionListAdapter.QuestionItem item) {
        // Resetting the id makes the request go out with null. Because the opening item has qNo 0,
        // the request asks for question 1.
        processInstanceId = null;
        getNextQuestion(item);
    }

    @Override
    public void workflowFinished() {
        submitFinishedWorkFlow();
    }


    /**
     * Gets the next workflow question from the backend
     *
     * @param item Item to be revert back to its original state
     */
    private void getNextQuestion(final QuestionListAdapter.QuestionItem item) {
        final QuestionListAdapter.QuestionItem placeholderItem = createPlaceholderItem();
        view.showPlaceholder(placeholderItem);
        // Example: answering question 3 requests number 4 and sends that item's currentAnswer; the
        // opening question gives 1 and sends null.
        final int nextQuesNo = item.qNo + 1;
        // since for first question there is no answer.
        String ans = nextQuesNo == 1 ? null : item.currentAnswer;

        repository.getWorkflowAssessmentQuestion(processInstanceId, workFlowID, patientID, nextQuesNo,
                ans, new WorkFlowDataSource.GetWorkflowAssessmentCallback() {

                    @Override
                    public void onQuestionLoaded(final AssessmentQuestion question) {
                        view.removePlaceholder(placeholderItem);
                        // Any loaded response clears the item's pending answer and marks it state
                        // 6, including the end-of-workflow case.
                        item.currentAnswer = null;
                        item.state = 6;

                        // A null question or null question text ends the run with showFinished.
                        // Only a real question updates processInstanceId. A type other than
                        // option, checkbox or text shows nothing.
                        if (question != null && question.getQuestion() != null) {
                            final String questionType = question.getAssesmentType();
                            processInstanceId = question.getProcessInstanceId();
                            switch (questionType.toLowerCase()) {
                                case OPTION:
                                    view.showNextQuestion(getSingleChoiceQuestion(question,
                                            nextQuesNo));
                                    break;
                                case CHECK_BOX:
                                    view.showNextQuestion(getCheckBoxQuestion(question, nextQuesNo));
                                    break;
                                case TEXT:
                                    view.showNextQuestion(getEditableQuestion(question, nextQuesNo));
                                    break;
                            }
                        } else {
                            view.showFinished();
                        }
                    }

                    @Override
                    public void onFailure() {
                        view.removePlaceholder(placeholderItem);
                        // On failure the submitted answer is cleared before the state is reverted,
                        // so the item can be answered again.
                        item.submittedAnswer = null;
                        revertQuestionState(item);
                        view.showError(R.string.something_went_wrong);
                    }
                });
    }

    private QuestionListAdapter.QuestionItem createPlaceholderItem() {
        // A placeholder carries no question. Its dataType 2004 has no case in onAnswer.
        return new QuestionListAdapter.QuestionItem
                (1005, 2004, null);
    }

    // Moves an item that was waiting on the backend back to its previous state.
    private void revertQuestionState(final QuestionListAdapter.QuestionItem item) {
        // States 3 and 5 step back to 2 and 4; any other state is left unchanged.
        if (item.state == 3) {
            item.state = 2;
        } else if (item.state == 5) {
            item.state = 4;
        }
    }

    private void submitFinishedWorkFlow() {
        // Submits with only the patient and workflow ids. Success completes the view; failure
        // shows an error and changes no state.
        repository.submitWorkFlow(patientID, workFlowID,
                new WorkFlowDataSource.SubmitWorkflowCallback() {

                    @Override
                    public void onSubmit() {
                        view.onComplete();
                    }

                    @Override
                    public void onFailure() {
                        view.showError(R.string.something_went_wrong);
                    }
                });
    }

    /**
     * Forwards back navigation straight to the view.
     */
    public void onBackPress() {
        view.onBackPress();
    }

}
