/*
 * Lets the current user view and edit an operator address and a no-answer time. onViewCreated
 * calls getOperatorDetails, which loads the stored values on a thread-pool AsyncTask and fills
 * both fields. The update button validates the input, sends it through
 * UpdateOperatorDetailsRequestHelper, and reloads the values after a successful save. The fragment
 * is also the address field's TextWatcher and keeps any '+' to the first character only. The load
 * and update callbacks share the progress bar and the button's enabled state.
 */
package com.fenranex.aconyx.mc.view.operatorUpdate;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.operatorUpdate.OperatorDetails;
import com.fenranex.aconyx.mcf.operatorUpdate.helpers.GetOperatorDetailsHelper;
import com.fenranex.aconyx.mcf.operatorUpdate.helpers.UpdateOperatorDetailsRequestHelper;

public class OperatorUpdateFragment extends Fragment implements TextWatcher {
    private static final String TAG = "OperatorUpdateFragment";
    /**
     * The Context.
     */
    Context context;
    /**
     * The View.
     */
    View view;
    /**
     * The Toolbar.
     */
    private Toolbar toolbar;

    /**
     * The EditText of Operator address.
     */
    private AppCompatEditText operatorEt;
    /**
     * The EditText of No Answer Time.
     */
    private AppCompatEditText noAnsTimeEt;

    /**
     * The Button for Operator update.
     */
    private AppCompatButton updateOperatorBtn;

    /**
     * The ProgressBar.
     */
    private ProgressBar progressBar;

    /**
     * The inflated view is kept in the view field, so if the fragment's view is created again the
     * same view and listeners are reused rather than inflated and wired a second time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_operator_update, container, false);
            context = view.getContext();
            initialisedViews();
        }
        LogAdapter.debug(TAG, "In OperatorUpdateFragment");
        return view;
    }

    /**
     * Used to initialised variables
     */
    private void initialisedViews() {
        toolbar = view.findViewById(R.id.toolbar);
        operatorEt = view.findViewById(R.id.operator_et);
        noAnsTimeEt = view.findViewById(R.id.no_ans_time_et);
        updateOperatorBtn = view.findViewById(R.id.update_operator_btn);
        progressBar = view.findViewById(R.id.progressBar);

        // The toolbar's navigation click is passed to the activity's back handling; the null check
        // covers a click that arrives after the fragment is detached.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        // On tablets the navigation icon is removed, so this back path is only reachable on
        // phones.
        if (MobileCare.sIsTablet) {
            toolbar.setNavigationIcon(null);
        }
        // The fragment itself is the watcher; only afterTextChanged does any work.
        operatorEt.addTextChangedListener(this);
        updateOperatorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String operatorAddress = operatorEt.getText().toString();
                String noAnsTime = noAnsTimeEt.getText().toString();

                // Checks run in order: an empty address is reported first; the no-answer time may
                // be left empty, otherwise it is rejected when it parses to 0 or above 60. For
                // example, "0" or "75" sets an error, while "30" or "" goes through to the
                // request.
                if (operatorAddress.isEmpty()) {
                    operatorEt.setError(getString(R.string.error_enter_operator_address));
                } else if (!noAnsTime.isEmpty() && (Integer.parseInt(noAnsTime) == 0 || Integer.parseInt(noAnsTime) > 60)) {
                    noAnsTimeEt.setError(getString(R.string.valid_operator_no_ans_time));
                } else {
                    // The button stays disabled while the request runs so it cannot be sent twice;
                    // both callbacks enable it again and hide the progress bar.
                    progressBar.setVisibility(View.VISIBLE);
                    updateOperatorBtn.setEnabled(false);
                    new UpdateOperatorDetailsRequestHelper(context, MobileCare.getAppUser().getUserId(),
                            operatorAddress, noAnsTime, new UpdateOperatorDetailsRequestHelper.OnOperatorDetailsUpdateListener() {
                        @Override
                        public void onSuccess() {
                            updateOperatorBtn.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                            // After a save the details are fetched again, so the fields show what
                            // the server stored rather than what was typed.
                            getOperatorDetails();
                            Toast.makeText(context, context.getString(R.string.operator_details_saved_sucessfully), Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onError(String error) {
                            updateOperatorBtn.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Because the view is cached but onViewCreated runs each time the view is attached, the
        // details are re-fetched on every attach.
        getOperatorDetails();
    }

    /**
     * Used to get Operator address & no answer time for current user.
     */
    private void getOperatorDetails() {
        // The progress bar is hidden in both callbacks. A null OperatorDetails on success leaves
        // both fields as they were.
        progressBar.setVisibility(View.VISIBLE);
        new GetOperatorDetailsHelper(context, MobileCare.getAppUser().getUserId(), new GetOperatorDetailsHelper.OnOperatorDetailsReceiveListener() {
            @Override
            public void onSuccess(OperatorDetails operatorDetails) {
                progressBar.setVisibility(View.GONE);
                if (operatorDetails != null) {
                    // A missing value can arrive as null or as the literal text "null" in any
                    // case; both become an empty string so the field does not show the word.
                    if (operatorDetails.getOperatorAddress() == null || operatorDetails.getOperatorAddress().equalsIgnoreCase("null")) {
                        operatorDetails.setOperatorAddress("");
                    }

                    if (operatorDetails.getNoAnswerTime() == null || operatorDetails.getNoAnswerTime().equalsIgnoreCase("null")) {
                        operatorDetails.setNoAnswerTime("");
                    }

                    // Prefixing "" turns each value into a String for setText.
                    operatorEt.setText("" + operatorDetails.getOperatorAddress());
                    noAnsTimeEt.setText("" + operatorDetails.getNoAnswerTime());
                }
            }

            @Override
            public void onError(String error) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(context, error, Toast.LENGTH_LONG).show();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Keeps '+' to the first character only. For "12+34" every '+' is stripped, giving "1234". For
     * "+1+2" there are two pluses, so all are stripped and one is put back in front, giving "+12".
     * setText runs this method again, but the new text breaks neither rule, so the second pass
     * changes nothing and the loop stops.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String address = s.toString();

        // This case covers text with a '+' but not at the start; because there is no leading '+',
        // every '+' is stripped.
        if (!address.startsWith("+") && address.contains("+")) {
            address = address.replace("+", "");
            Toast.makeText(context, "+ is not allowed in middle of Operator Address", Toast.LENGTH_SHORT).show();
            operatorEt.setText(address);
            // setText would otherwise leave the cursor at the start; it is moved to the end so
            // typing continues after the cleaned text.
            operatorEt.setSelection(address.length());

        } else if (address.startsWith("+") && address.length() > 1) {
            int countOfPlus = 0;
            for (int i = 0; i < address.length(); i++) {

                if (address.charAt(i) == '+') {
                    countOfPlus++;
                }
            }

            // A count above one means at least one '+' is past the start; removing all and adding
            // one in front keeps the leading plus.
            if (countOfPlus > 1) {
                address = address.replace("+", "");
                address = "+" + address;
                Toast.makeText(context, "+ is not allowed in middle of Operator Address", Toast.LENGTH_SHORT).show();
                operatorEt.setText(address);
                operatorEt.setSelection(address.length());
            }
        }
    }

}
