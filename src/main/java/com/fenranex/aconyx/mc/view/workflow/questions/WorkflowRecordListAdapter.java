/*
 * Shows a read-only list of recorded question/answer pairs, one row per AssessmentQuestionAnswer,
 * numbered by position. A row whose question type is "checkbox" shows a disabled checkbox that is
 * ticked when the answer is "true". Any other row shows the question and answer as text under a
 * divider. The list is kept as passed and its size is the item count.
 */
package com.fenranex.aconyx.mc.view.workflow.questions;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mcf.workflow.getAssessmentRecord.response.AssessmentQuestionAnswer;

import java.util.List;

/**
 * Adapter class for the Questions and Answer List
 * with a single {@link RecyclerView.ViewHolder} type
 */
public class WorkflowRecordListAdapter extends RecyclerView.Adapter<WorkflowRecordListAdapter.RecordViewHolder> {

    /**
     * Held by reference; later changes to this list show only after the adapter is notified.
     */
    private final List<AssessmentQuestionAnswer> assessmentQuestionAnswerList;

    public WorkflowRecordListAdapter(List<AssessmentQuestionAnswer> assessmentQuestionAnswerList) {
        this.assessmentQuestionAnswerList = assessmentQuestionAnswerList;
    }

    @Override
    public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.workflow_record_display, parent, false);

        return new RecordViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecordViewHolder holder, int position) {
        final AssessmentQuestionAnswer assessmentQuestionAnswer = assessmentQuestionAnswerList.get(position);

        // Numbering comes from the adapter position, so position 0 shows "Q. 1".
        holder.questionNumber.setText("Q. " + (position + 1));

        // The type match ignores case; a null type falls through to the text layout.
        if (assessmentQuestionAnswer.getQuestionType() != null &&
                assessmentQuestionAnswer.getQuestionType().equalsIgnoreCase("checkbox")) {
            holder.checkedBoxQuestion.setVisibility(View.VISIBLE);
            holder.lineView.setVisibility(View.GONE);
            holder.questionText.setVisibility(View.GONE);
            holder.answerText.setVisibility(View.GONE);
            // Disabled so the recorded answer cannot be toggled from this list.
            holder.checkedBoxQuestion.setEnabled(false);
            holder.checkedBoxQuestion.setText(assessmentQuestionAnswer.getQuestion());

            // Any answer other than "true", in any case, leaves the box unticked.
            if (assessmentQuestionAnswer.getAnswer().equalsIgnoreCase("true")) {
                holder.checkedBoxQuestion.setChecked(true);
            } else {
                holder.checkedBoxQuestion.setChecked(false);
            }

        } else {
            // Each branch sets the visibility of every view, because a recycled holder may still
            // hold the other layout's visibility.
            holder.checkedBoxQuestion.setVisibility(View.GONE);
            holder.questionText.setText(assessmentQuestionAnswer.getQuestion());
            holder.answerText.setText(assessmentQuestionAnswer.getAnswer());
            holder.lineView.setVisibility(View.VISIBLE);
            holder.questionText.setVisibility(View.VISIBLE);
            holder.answerText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return assessmentQuestionAnswerList.size();
    }

    /**
     * {@link RecyclerView.ViewHolder} for the item type {@link AssessmentQuestionAnswer}
     */
    public class RecordViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final TextView questionNumber;
        public final TextView questionText;
        public final TextView answerText;
        public final AppCompatCheckBox checkedBoxQuestion;
        public final View lineView;

        /**
         * Views are looked up once per holder; lineView is the divider shown only with text rows.
         */
        public RecordViewHolder(View view) {
            super(view);
            this.view = view;
            questionNumber = (TextView) view.findViewById(R.id.question_number);
            questionText = (TextView) view.findViewById(R.id.question_text);
            answerText = (TextView) view.findViewById(R.id.answer_text);
            checkedBoxQuestion = (AppCompatCheckBox) view.findViewById(R.id.checkedBoxQuestion);
            lineView = view.findViewById(R.id.view);
        }

    }

}
