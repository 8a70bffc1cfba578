package com.fenranex.aconyx.mc.view.workflow.questions.modal;

import com.fenranex.aconyx.mc.view.workflow.BasePresenter;
import com.fenranex.aconyx.mc.view.workflow.BaseView;
import com.fenranex.aconyx.mc.view.workflow.questions.QuestionListAdapter;

/**
 * Question List contract between the {@link QuestionListContract.View}
 * and {@link QuestionListContract.Presenter}
 */

public interface QuestionListContract {

    interface View extends BaseView<Presenter> {

        /**
         * Show given question to the user
         * @param questionItem {@link QuestionListAdapter.QuestionItem} pre processed item for
         * the {@link com.fenranex.aconyx.mc.view.workflow.questions.QuestionListAdapter}
         */
        void showNextQuestion(QuestionListAdapter.QuestionItem questionItem);

        /**
         * Show or insert the placeholder for the item.
         * @param placeholderItem {@link QuestionListAdapter.QuestionItem}
         * that needs to show placeholder below the view. Its is removed
         * and updated with question with call to
         * {@link #removePlaceholder(QuestionListAdapter.QuestionItem)}
         * with the same item
         */
        void showPlaceholder(QuestionListAdapter.QuestionItem placeholderItem);

        /**
         * Removed the placeholder added by {@link #showPlaceholder(QuestionListAdapter.QuestionItem)}
         * @param placeholderItem {@link QuestionListAdapter.QuestionItem}
         * passed for {@link #showPlaceholder(QuestionListAdapter.QuestionItem)}
         */
        void removePlaceholder(QuestionListAdapter.QuestionItem placeholderItem);

        /**
         * Show error to user
         * @param messageId errorMessage id of the String resource.
         */
        void showError(int messageId);

        /**
         * Sets toolbar title
         */
        void setToolbar(String title);

        /**
         * Called when the backend returns no further question; undone by hideFinished at the start
         * of the next answer.
         */
        void showFinished();

        void hideFinished();

        /**
         * Called once the not-assessed reason is saved or the finished workflow is submitted.
         */
        void onComplete();

        /**
         * Shown instead of a reason question when the server returns no not-assessed reasons.
         */
        void showEmptyView();

        /**
         * The presenter's own onBackPress forwards here.
         */
        void onBackPress();
    }

    /**
     * onAnswer picks its route from the item's data type, so every item passed in must carry one
     * the presenter handles.
     */
    interface Presenter extends BasePresenter {

        /**
         * Callback when the answer for the question is prepared.
         *
         * @param questionItem {@link com.fenranex.aconyx.mc.view.workflow.questions.QuestionListAdapter.QuestionItem}
         *                     that was answered
         */
        void onAnswer(QuestionListAdapter.QuestionItem questionItem);

        /**
         * Submits the finished workflow.
         */
        void workflowFinished();
    }

}
