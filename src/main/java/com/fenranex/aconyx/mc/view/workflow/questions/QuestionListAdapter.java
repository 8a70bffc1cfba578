/*
 * Shows a growing list of question rows, each described by a QuestionItem that carries its row
 * kind, data kind, a payload object, the current and submitted answers and an integer state.
 * onCreateViewHolder picks a layout from the row kind, and onBindViewHolder fills the row by
 * holder class and then by data kind. User edits enable the row's submit button and move the
 * item's state forward through updateItemChangeState. performSubmit copies the current answer to
 * the submitted one, advances the state, drops every row after the submitted one and hands the
 * item to the QuestionRowListener.
 */
package com.fenranex.aconyx.mc.view.workflow.questions;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.workflow.OptionsAdapter;
import com.fenranex.aconyx.mcf.workflow.getWorkFlowAssessment.response.AssessmentQuestion;
import com.fenranex.aconyx.mcf.workflow.getWorkFlowAssessment.response.OptionKeyValue;

import io.supercharge.shimmerlayout.ShimmerLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Question}.
 *
 */
public class QuestionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These are the values getItemViewType returns, read from QuestionItem.viewType;
     * onCreateViewHolder has layouts only for single choice, edit text and checkbox, so every
     * other value, including multiple choice, rating bar and placeholder, gets the placeholder
     * layout.
     */
    public static final int VIEW_SINGLE_CHOICE = 1001;
    public static final int VIEW_MULTIPLE_CHOICE = 1002;
    public static final int VIEW_RATING_BAR = 1003;
    public static final int VIEW_EDIT_TEXT = 1004;
    public static final int VIEW_PLACEHOLDER = 1005;
    public static final int VIEW_CHECKBOX_CHOICE = 1006;

    public static final String VIEW_TYPE = "VIEW_TYPE";

    /**
     * The data kind decides how onBindViewHolder reads objectType: both assessed kinds cast it to
     * Question, DATA_NORMAL_QUESTION casts it to AssessmentQuestion.
     */
    public static final int DATA_ASSESSED_QUESTION = 2001;
    public static final int DATA_ASSESSED_REASON_QUESTION = 2002;
    public static final int DATA_NORMAL_QUESTION = 2003;
    public static final int DATA_PLACEHOLDER = 2004;

    public static final String DATA_TYPE = "DATA_TYPE";


    /**
     * getQuestions hands out this same list, so a caller that changes it directly must also notify
     * the adapter.
     */
    private final List<QuestionItem> questions = new ArrayList<>();


    /**
     * Receives each submitted item at the end of performSubmit.
     */
    private final QuestionRowListener listener;

    public QuestionListAdapter(QuestionRowListener listener) {
        this.listener = listener;
    }

    public List<QuestionItem> getQuestions() {
        return questions;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_SINGLE_CHOICE: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.single_choice, parent, false);
                return new SingleChoiceViewHolder(view);
            }
            case VIEW_EDIT_TEXT: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.editable_answer, parent, false);
                return new EditableViewHolder(view);
            }
            case VIEW_CHECKBOX_CHOICE: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.checkbox_choice, parent, false);
                return new CheckBoxChoiceViewHolder(view);
            }
            default: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.question_placeholder, parent, false);
                return new QuestionPlaceHolder(view);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The row kind comes straight from the item, so it must be one of the VIEW_* values to get
        // a matching layout.
        QuestionItem question = questions.get(position);
        return question.viewType;
    }

    public void add(QuestionItem item) {
        questions.add(item);
        // add only appends, so the new row is always the last index; after adding to two rows the
        // size is 3 and position 2 is notified.
        notifyItemInserted(questions.size() - 1);
    }

    public void remove(QuestionItem item) {
        // The index is read before removal because afterwards the item can no longer be found;
        // remove(Object) and indexOf both act on the first equal entry, so they refer to the same
        // row.
        int position = questions.indexOf(item);
        questions.remove(item);
        notifyItemRemoved(position);
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder  h, int position) {

        // The branch below is chosen by holder class, which follows the view type through
        // onCreateViewHolder.
        final QuestionItem item = questions.get(position);

        if (h instanceof SingleChoiceViewHolder) {
            final SingleChoiceViewHolder holder = (SingleChoiceViewHolder) h;

            holder.item = item;

            // Numbers are 1-based from the adapter position, so row 0 shows "Q. 1"; because
            // performSubmit drops all later rows, the numbers stay contiguous.
            holder.questionNumber.setText("Q. " + (position + 1));
            // Each bind gives the inner option list a fresh layout manager.
            holder.rvOptions.setLayoutManager(new LinearLayoutManager(holder.rvOptions.getContext()));

            // States 2 and 4 are the two values updateItemChangeState produces, meaning a change
            // that has not been submitted yet.
            if (item.state == 2 || item.state == 4) {
                holder.submitButton.setEnabled(true);

            } else {
                holder.submitButton.setEnabled(false);
            }

            switch (item.dataType) {
                case DATA_ASSESSED_QUESTION:
                case DATA_ASSESSED_REASON_QUESTION:

                    // objectType must be a Question here, otherwise the cast throws
                    // ClassCastException.
                    final Question question = (Question) item.objectType;

                    holder.questionText.setText(question.question);

                    //if there was no choice earlier, move to the in-progress state
                    if (item.state == 0) {
                        item.state = 1;
                    }

                    // The options adapter receives the option texts, the selected index (-1 when
                    // none has been chosen), a click callback and the item state; the
                    // normal-question branch below passes no state.
                    holder.rvOptions.setAdapter(new OptionsAdapter(question.options, item.currentAnswerId, new OptionsAdapter.optionClickListener() {
                        @Override
                        public void onOptionsClick() {
                        }

                        @Override
                        public void onOptionClick(int positionId) {
                            // positionId is used as an index into the options, so it is the chosen
                            // option's position in the list.
                            item.currentAnswerId = positionId;
                            item.currentAnswer = question.options.get(positionId);

                            //if modified or submitted simply return
                            if (item.state == 3 ||
                                    item.state == 5) {
                                return;
                            }

                            // equalsIgnoreCase returns false for a null argument, so the first
                            // choice before any submit always enables the button; if "Yes" was
                            // submitted and "yes" is picked, the button is disabled and the state
                            // stays as it is.
                            if (item.currentAnswer.equalsIgnoreCase(item.submittedAnswer)) {

                                holder.submitButton.setEnabled(false);

                            } else {
                                holder.submitButton.setEnabled(true);

                                updateItemChangeState(item);
                            }

                        }
                    }, item.state));

                    break;

                case DATA_NORMAL_QUESTION:

                    // objectType must be an AssessmentQuestion for this data kind.
                    final AssessmentQuestion normalQuestion = (AssessmentQuestion) item.objectType;

                    holder.questionText.setText(normalQuestion.getQuestion());

                    // Option texts are copied in their original order, so an index reported by
                    // OptionsAdapter maps back to the same entry of answerList.
                    List<OptionKeyValue> optionList = normalQuestion.getOptionKeyValue();
                    final List<String> answerList = new ArrayList<String>();

                    for(OptionKeyValue q :optionList){
                        answerList.add(q.getOption());
                    }

                    // Unlike the assessed branch, this one passes no state and does not move state
                    // 0 to 1.
                    holder.rvOptions.setAdapter(new OptionsAdapter(answerList,  item.currentAnswerId, new OptionsAdapter.optionClickListener() {
                        @Override
                        public void onOptionsClick() { }

                        @Override
                        public void onOptionClick(int positionId) {
                            item.currentAnswerId = positionId;
                            item.currentAnswer = answerList.get(positionId);

                            //if modified or submitted simply return
                            if (item.state == 3 ||
                                    item.state == 5) {
                                return;
                            }

                            if (item.currentAnswer.equalsIgnoreCase(item.submittedAnswer)) {
                                holder.submitButton.setEnabled(false);
                            } else {
                                holder.submitButton.setEnabled(true);
                                updateItemChangeState(item);
                            }
                        }
                    }));

                    break;
                default:
                    break;
            }

        } else if (h instanceof EditableViewHolder) {

            final EditableViewHolder holder = (EditableViewHolder) h;

            // item must be set before setText below, because the text watcher writes into
            // holder.item and would otherwise store this text in the previously bound item.
            holder.item = item;

            holder.questionNumber.setText("Q. " + (position + 1));

            // the submit button is enabled only while there is an unsubmitted change
            if (item.state == 2 || item.state == 4) {
                holder.submitButton.setEnabled(true);

            } else {
                holder.submitButton.setEnabled(false);
            }

            // The unsubmitted answer wins over the submitted one; the empty fallback keeps a
            // recycled view from showing another row's text.
            if (item.currentAnswer != null) {

                holder.editText.setText(item.currentAnswer);

            } else if (item.submittedAnswer != null) {

                holder.editText.setText(item.submittedAnswer);

            } else {
                holder.editText.setText("");
            }
            // setText above runs onTextChanged, which flags any non-empty text as changed;
            // resetting the flag keeps binding itself from counting as a user edit.
            holder.isEditTextChanged = false;

            // Only normal questions set the question text here; other data kinds leave whatever
            // text the view held before.
            switch (item.dataType) {
                case DATA_NORMAL_QUESTION:

                    final AssessmentQuestion normalQuestion = (AssessmentQuestion) item.objectType;

                    holder.questionText.setText(normalQuestion.getQuestion());

                    break;

                default:

            }

        }

        else if (h instanceof CheckBoxChoiceViewHolder) {

            final CheckBoxChoiceViewHolder holder = (CheckBoxChoiceViewHolder) h;

            // Checkbox rows always cast objectType to AssessmentQuestion, whatever the data kind.
            final AssessmentQuestion normalQuestion = (AssessmentQuestion) item.objectType;

            holder.item = item;
            holder.questionNumber.setText("Q. " + (position + 1));
            holder.questionTextCheckBox.setText("" + normalQuestion.getQuestion());
            // The checkbox answer is stored as the strings "true" and "false"; a null answer shows
            // unchecked.
            holder.questionTextCheckBox.setChecked("true".equals(item.currentAnswer));
            // The button is enabled when nothing has been submitted yet or the answer differs
            // ignoring case; with "true" submitted and a null current answer,
            // equalsIgnoreCase(null) is false, so it stays enabled.
            holder.submitButton.setEnabled(item.submittedAnswer == null || !item.submittedAnswer.equalsIgnoreCase(item.currentAnswer));

        }

        else if (h instanceof QuestionPlaceHolder) {
            QuestionPlaceHolder holder = (QuestionPlaceHolder) h;
            holder.item = item;
            // The shimmer is started on every bind and is not stopped anywhere in this adapter.
            holder.shimmerLayout.startShimmerAnimation();
        }

    }

    /**
     * Public mutable fields shared by the adapter, its holders and the listener; state starts at 0
     * and only the two update methods and the bind code change it here.
     */
    public static class QuestionItem {

        public int qNo;
        public int state = 0;
        public final int viewType;
        public final int dataType; // REASON , QUESTIONS, PLACE_HOLDER
        public final Object objectType;
        public int currentAnswerId;
        public String currentAnswer;
        public String submittedAnswer;
        public List<String> answerList;

        public QuestionItem(int viewType, int dataType, Object objectType) {
            // -1 marks that no option has been selected yet.
            this(viewType, dataType, objectType, -1);
        }


        public QuestionItem(int viewType, int dataType, Object objectType, int answerId) {
            this.viewType = viewType;
            this.dataType = dataType;
            this.objectType = objectType;
            this.currentAnswerId = answerId;
        }


    }

    // moves the item into its edited state after the answer changed
    private void updateItemChangeState(QuestionItem item) {
        // 0 or 1 becomes 2, and 3 or 6 becomes 4; any other state, such as 2, 4 or 5, is left
        // unchanged, so repeated edits do not move the state further.
        if (item.state == 0 ||
                item.state == 1) {
            item.state = 2;
        } else if (item.state == 3 ||
                item.state == 6) {
            item.state = 4;
        }
    }

    // moves an edited item into its submitted state
    private void updateItemSubmitState(QuestionItem item) {
        // Only 2 and 4 move forward; submitting from any other state leaves the state unchanged.
        if (item.state == 2) {
            item.state = 3;
        } else if (item.state == 4) {
            item.state = 5;
        }
    }

    /**
     * item is replaced on every bind, and the click handler reads it at click time, so it always
     * submits the row currently shown.
     */
    public class SingleChoiceViewHolder extends RecyclerView.ViewHolder {

        public final  TextView questionNumber;
        public final  TextView questionText;
        public final  RecyclerView rvOptions;
        public final  Button submitButton;
        public final View view;
        public QuestionItem item;

        public SingleChoiceViewHolder(View view) {
            super(view);
            this.view = view;
            this.questionNumber = view.findViewById(R.id.question_number);
            this.questionText = view.findViewById(R.id.question_text);
            this.submitButton = view.findViewById(R.id.submit);
            this.submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The position is read when the click happens, so it accounts for rows
                    // inserted or removed since binding.
                    performSubmit(item, submitButton, getAdapterPosition());
                }
            });
            this.rvOptions = view.findViewById(R.id.rv_options);
            // With no item animator, changes in the option list show at once.
            this.rvOptions.setItemAnimator(null);
        }

    }

    /**
     * Every submit path goes through here, whether from a row's button or from the fragment's
     * confirmation dialog.
     */
    public void performSubmit(QuestionItem item, Button submitButton, int position) {
        item.submittedAnswer = item.currentAnswer;
        submitButton.setEnabled(false);

        updateItemSubmitState(item);

        MCUtil.performClickVibrate();

        // The loop counts down from the last index to position + 1 so that lower indices stay
        // valid while removing; with five rows and a submit at position 1, rows 4, 3 and 2 are
        // removed.
        for (int i = getItemCount() - 1; i > position; i--) {
            questions.remove(i);
            notifyItemRemoved(i);
        }

        // The listener runs after trimming, so any row it adds through add lands directly after
        // the submitted one.
        listener.onSubmitClick(item);

        // This closes the soft keyboard opened for edit-text rows.
        MCUtil.hideKeyboard(submitButton);

    }

    public class QuestionPlaceHolder extends RecyclerView.ViewHolder {

        public final View view;
        public final ShimmerLayout shimmerLayout;
        public QuestionItem item;

        public QuestionPlaceHolder(View view) {
            super(view);
            this.view = view;
            shimmerLayout = view.findViewById(R.id.shimmer_layout);
        }

    }

    public class EditableViewHolder extends RecyclerView.ViewHolder {

        public final  TextView questionNumber;
        public final  TextView questionText;
        public final  Button submitButton;
        public final  EditText editText;
        public final View view;
        public QuestionItem item;
        /**
         * sendEditedText needs both flags, so text set while the field has no focus cannot enable
         * the button on its own.
         */
        private boolean isEditTextFocused;
        private boolean isEditTextChanged;

        public EditableViewHolder(View view) {
            super(view);
            this.view = view;
            this.questionNumber = view.findViewById(R.id.question_number);
            this.questionText = view.findViewById(R.id.question_text);
            this.submitButton = view.findViewById(R.id.submit);
            this.submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Clearing focus first fires onFocusChange with false, so that call to
                    // sendEditedText changes nothing before the submit.
                    editText.clearFocus();

                    performSubmit(item, submitButton, getAdapterPosition());

                }
            });
            this.editText = view.findViewById(R.id.edit_text);


            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    String editableText = s.toString();

                    // Every change, including deletion down to empty text, is written to
                    // currentAnswer.
                    item.currentAnswer = editableText;

                    if (s.length() > 0) {
                        isEditTextChanged = true;

                        //for modified or sumitted forms exit
                        if(item.state == 3 ||
                                item.state == 5) {
                            return;
                        }

                        // Typing back the submitted answer disables the button again; with "abc"
                        // submitted, typing "ABC" counts as unchanged.
                        if (editableText.equalsIgnoreCase(item.submittedAnswer)) {
                            isEditTextChanged = false;

                            submitButton.setEnabled(false);
                        } else {

                            sendEditedText();

                        }
                    } else {
                        // Empty text can never be submitted.
                        isEditTextChanged = false;
                        submitButton.setEnabled(false);
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    isEditTextFocused = hasFocus;

                    // Gaining focus re-checks a pending change, so text changed while unfocused
                    // enables the button once the field is focused.
                    sendEditedText();
                }
            });

        }

        private void sendEditedText() {

            // The flag is cleared after use, so one edit advances the state only once.
            if (isEditTextChanged && isEditTextFocused) {
                submitButton.setEnabled(true);
                isEditTextChanged = false;

                updateItemChangeState(item);

            }
        }

    }

    public class CheckBoxChoiceViewHolder extends RecyclerView.ViewHolder {

        public final TextView questionNumber;
        public final AppCompatCheckBox questionTextCheckBox;
        public final Button submitButton;
        public final View view;
        public QuestionItem item;

        public CheckBoxChoiceViewHolder(View view) {
            super(view);
            this.view = view;
            this.questionNumber = view.findViewById(R.id.question_number);
            this.questionTextCheckBox = view.findViewById(R.id.questionTextCheckBox);
            this.submitButton = view.findViewById(R.id.submit);
            this.submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // to fire the submit data

                    if(questionTextCheckBox.isChecked()){
                        // Before the first submit no change listener tracks the box, so the answer
                        // is read from the checkbox at click time.
                        item.currentAnswer = "true";
                    }else{
                        item.currentAnswer = "false";
                    }

                    // A view keeps only one checked-change listener, so each later submit replaces
                    // the previous listener with a new one.
                    performSubmit(item, submitButton,getAdapterPosition());

                    // the change listener is only attached after the first submit

                    questionTextCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {


                        // The same string encoding as at bind time.
                        if(questionTextCheckBox.isChecked()){
                            item.currentAnswer = "true";
                        }else{
                            item.currentAnswer = "false";
                        }

                        // The same enabling rule as in onBindViewHolder: enabled unless a
                        // submitted answer exists and matches ignoring case.
                        if (!(item.submittedAnswer == null) && item.submittedAnswer.equalsIgnoreCase(item.currentAnswer)) {
                            submitButton.setEnabled(false);
                        } else {
                            submitButton.setEnabled(true);
                        }
                        }
                    });


                }
            });

        }

    }

    /** These are call back actions from row event */
    public interface QuestionRowListener {
        /**
         * The fragment implements this with a confirmation dialog whose YES calls performSubmit
         * with the same arguments.
         */
        void showProgressLost(QuestionItem item,  Button submitButton, int position);
        void onSubmitClick(QuestionItem item);
    }
}
