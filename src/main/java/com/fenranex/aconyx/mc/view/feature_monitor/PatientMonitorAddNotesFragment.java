/*
 * Shows a patient's note history and lets the user add a note. getPatientMonitorAddNotesFragment
 * stores the patient id, MRN and device flag as arguments. onViewCreated wires the views and an
 * adapter over the shared mNotesList. onStart then reads the arguments and starts
 * PatientMonitorGetNotesTask, whose result replaces the list. The add button reveals the input,
 * and submit runs PatientMonitorAddNoteTask; on a success status the note is added locally with
 * the current time instead of fetching the list again. Both tasks show a progress dialog, call
 * MCController off the main thread, and on the main thread sort the list newest first before
 * notifying the adapter.
 */
package com.fenranex.aconyx.mc.view.feature_monitor;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.feature_monitor.response.MoniterNotesAddResponse;
import com.fenranex.aconyx.mc.view.feature_monitor.response.MoniterNotesListResponse;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PatientMonitorAddNotesFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "PatientMonitorAddNotesF";

    /**
     * Assigned from the view in onViewCreated; the tasks and selDeviceBack use it, so they depend
     * on that having run first.
     */
    private Context mContext;
    private TextView mPreviousNotes, cancel;
    private RecyclerView mNotesRecyclerView;
    private EditText mAddNoteEditText;
    private String mPatientId;
    private String mPatientMrn;
    private NotesViewAdapter mNotesViewAdapter;
    /**
     * Shared with the adapter by reference. Every update changes this same list and then calls
     * notifyDataSetChanged, so the field must never be pointed at a new list object.
     */
    private List<Notes> mNotesList = new ArrayList<>();
    private CardView mAddNoteCardview;
    private RelativeLayout mAddNoteButton;
    private TextView mSubmit,maxlengthTv;
    private  String deviceFlag;

    /**
     * Sends only the id and MRN extras, so the host activity's getStringExtra for device_flag
     * returns null.
     */
    public static void openPatientMonitorAddNotesActivity(Context mContext, String patientId, String patientMrn) {

        Intent patientMonitorIntent = new Intent(mContext, PatientMonitorAddNotesActivity.class);
        patientMonitorIntent.putExtra("patient_id", patientId);
        patientMonitorIntent.putExtra("patient_mrn", patientMrn);
        mContext.startActivity(patientMonitorIntent);

    }

    /**
     * The values go into setArguments rather than fields so that the system can rebuild the
     * fragment with the same values after it is destroyed and recreated.
     */
    public static PatientMonitorAddNotesFragment getPatientMonitorAddNotesFragment(Context context, String patientId, String patientMrn, String deviceFlag){

         Bundle args = new Bundle();
         args.putString("patient_id", patientId);
         args.putString("patient_mrn", patientMrn);
         args.putString("device_flag", deviceFlag);
         PatientMonitorAddNotesFragment fragment = new PatientMonitorAddNotesFragment();
         fragment.setArguments(args);
         return fragment;

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogAdapter.debug(TAG, "In MonitorAddNotesFragment ");
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_patient_monitor_add_notes, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs after onViewCreated, so the views and the adapter exist when the fetch
        // result arrives. onStart runs again each time the fragment becomes visible, and each run
        // refills the list from a new fetch result.
        getDataFromBundle();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContext = view.getContext();

        // initViews reads through getView(), which is non-null only once onCreateView has
        // returned, so the call belongs here.
        initViews();
    }

    private void getDataFromBundle() {
        Bundle args = getArguments();
        // Without arguments the fields stay null and no fetch starts, leaving the list empty.
        if (args != null) {
            mPatientId = args.getString("patient_id");
            mPatientMrn = args.getString("patient_mrn");
            deviceFlag = args.getString("device_flag");
            //Calling a network call to fetch list of notes
            PatientMonitorGetNotesTask getNotesTask = new PatientMonitorGetNotesTask();
            // The order must match doInBackground, which reads params[0] as the id and params[1]
            // as the MRN. An AsyncTask instance can execute only once, so each onStart builds a
            // new one.
            getNotesTask.execute(mPatientId, mPatientMrn);
        }
    }

    /*
      initialializing view components. setting layout managers. setting textwatcher to display characters entred in edit text
     */
    private void initViews() {
        mAddNoteEditText = (EditText) getView().findViewById(R.id.addNoteEditText);
        mAddNoteCardview = (CardView) getView().findViewById(R.id.addNoteCardview);
        mSubmit= (TextView) getView().findViewById(R.id.submit);
        maxlengthTv = (TextView) getView().findViewById(R.id.maxlengthTv);
        mAddNoteButton = (RelativeLayout) getView().findViewById(R.id.addNoteButton);
        mPreviousNotes = (TextView) getView().findViewById(R.id.previousNotes);
        mNotesRecyclerView = (RecyclerView) getView().findViewById(R.id.notesRecyclerView);
        cancel = (TextView) getView().findViewById(R.id.cancel);
        // Vertical and not reversed, so index 0, which the sort makes the newest note, is at the
        // top.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mNotesRecyclerView.setLayoutManager(linearLayoutManager);
        // The adapter receives mNotesList itself, so clear, addAll and add on the field reach the
        // screen once notifyDataSetChanged is called.
        mNotesViewAdapter = new NotesViewAdapter(getContext(), mNotesList);
        mNotesRecyclerView.setAdapter(mNotesViewAdapter);
        // Starting state: only the add button shows, and the input card, submit and history header
        // stay hidden until a note is added or a non-empty history arrives.
        mAddNoteEditText.setVisibility(View.GONE);
        mAddNoteCardview.setVisibility(View.GONE);
        mSubmit.setVisibility(View.GONE);
        mAddNoteButton.setVisibility(View.VISIBLE);
        mSubmit.setOnClickListener(this);
        mAddNoteButton.setOnClickListener(this);
        cancel.setOnClickListener(this);
        mPreviousNotes.setVisibility(View.GONE);
        // Both callbacks write the same counter from the text length, e.g. typing "hello" shows
        // "5/500". Length counts UTF-16 chars, so a character outside the Basic Multilingual Plane
        // counts as 2.
        mAddNoteEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                final String valueEntered = charSequence.toString();
                String text = valueEntered.length() + "/500";
                maxlengthTv.setText(text);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                final String valueEntered = editable.toString();
                String text = valueEntered.length() + "/500";
                maxlengthTv.setText(text);
            }
        });

    }
    /**
     * On tablets this goes back through onBackPressed, which lets the activity pop its back stack;
     * on phones the host activity is finished. The cast requires mContext to be an
     * AppCompatActivity, which holds when the view's context is the hosting activity.
     */
    public void selDeviceBack(){
        if (MobileCare.sIsTablet) {
            ((AppCompatActivity)this.mContext).onBackPressed();
        } else {
            ((AppCompatActivity)this.mContext).finish();
        }
    }


    @Override
    public void onClick(View view) {
        MCUtil.performClickVibrate();
        switch (view.getId()) {
            case R.id.cancel:
                selDeviceBack();
                break;

            case R.id.addNoteButton:
                mAddNoteEditText.setVisibility(View.VISIBLE);
                mAddNoteCardview.setVisibility(View.VISIBLE);
                // Wrapped so that a null context or a missing input service only prints a stack
                // trace, and the code after the try still runs to reveal the input.
                try {
                    mAddNoteEditText.setFocusable(true);
                    mAddNoteEditText.requestFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(mAddNoteEditText, InputMethodManager.SHOW_IMPLICIT);

                }catch (Exception e){
                    e.printStackTrace();
                }

                // Swapping the add button for submit means only one of the two actions is offered
                // at a time.
                mSubmit.setVisibility(View.VISIBLE);
                mAddNoteButton.setVisibility(View.GONE);
                break;

            case R.id.submit:
                // Because of trim, a note of only spaces counts as empty and shows the error
                // instead of submitting; the trimmed text is what gets sent and later shown.
                String addTextNote = mAddNoteEditText.getText().toString().trim();
                if (addTextNote.isEmpty()) {
                    mAddNoteEditText.setError(getString(R.string.please_add_note));
                    break;
                }
                // The keyboard hides before the request, but the input stays visible until a
                // success response clears and hides it, so a failed submit keeps the text for a
                // retry.
                MCUtil.hideKeyboard((AppCompatActivity)getContext(),mSubmit);
                PatientMonitorAddNoteTask addNoteTask = new PatientMonitorAddNoteTask();
                // The order must match doInBackground: params[0] is the id, params[1] the MRN and
                // params[2] the note text.
                addNoteTask.execute(mPatientId, mPatientMrn, addTextNote);

                break;

            default:
                break;
        }

    }


    /* onpost execute clears the edittext field. add the added note to top of list with current time.
    disable edittext view, submit button and show addnote button.
    displays note history header with textview.

     */
    private class PatientMonitorAddNoteTask extends AsyncTask<String, Void, MoniterNotesAddResponse> {

        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after
         * doInBackground returns, so the local entry uses exactly the text that was sent.
         */
        String noteText;
        private MCCustomProgressDialog addNoteDailog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (addNoteDailog != null && addNoteDailog.isShowing()) {
                return;
            }
            // Shown on the main thread before the request and dismissed in onPostExecute whatever
            // the outcome.
            addNoteDailog = new MCCustomProgressDialog(mContext, false, R.string.msg_add_note_request_dialog);
            addNoteDailog.show();

        }

        @Override
        protected MoniterNotesAddResponse doInBackground(String... params) {


            try {
                noteText = params[2];
                return MCController.getInstance().requestAddNoteToMoniter(params[0], params[1], params[2]);
            } catch (NetworkException e) {
                LogAdapter.trace(PatientMonitorAddNoteTask.class.getSimpleName(), e);
            } catch (IOException e) {
                LogAdapter.trace(PatientMonitorAddNoteTask.class.getSimpleName(), e);
            }

            // Network and IO failures are logged and become null, which onPostExecute reports as a
            // failure plus the internet-down message.
            return null;
        }

        @Override
        protected void onPostExecute(MoniterNotesAddResponse moniterNotesAddResponse) {
            super.onPostExecute(moniterNotesAddResponse);

            if (addNoteDailog != null && addNoteDailog.isShowing()) {
                addNoteDailog.dismiss();
            }

            // Three outcomes: a status of "success", compared ignoring case, adds the note; any
            // other non-null status shows the plain failure toast; a null response, body or status
            // shows the failure plus the internet-down text.
            if((moniterNotesAddResponse != null && moniterNotesAddResponse.getMessageBody()!= null && moniterNotesAddResponse.getMessageBody().getStatus() != null)) {
                if (moniterNotesAddResponse.getMessageBody().getStatus().equalsIgnoreCase("success")) {
                    Notes notes = new Notes();
                    notes.setNote(noteText);
                    // Stamped with the device's clock, not a server time, so where it sorts among
                    // fetched notes depends on the two clocks agreeing.
                    long currentTime = Calendar.getInstance().getTimeInMillis();
                    notes.setDateTimeInMilli(currentTime);
                    notes.setFormatedDateTime(MCFHelper.getInstance(mContext).getNotesAddDateTime(currentTime));
                    mNotesList.add(notes);
                    // With the latest timestamp the new note goes to index 0, e.g. existing times
                    // 1000 and 3000 plus a new 5000 become 5000, 3000, 1000.
                    sortNotesByAddedDateTime();
                    mAddNoteEditText.setText("");
                    mNotesViewAdapter.notifyDataSetChanged();
                    mAddNoteEditText.setVisibility(View.GONE);
                    mAddNoteCardview.setVisibility(View.GONE);
                    mSubmit.setVisibility(View.GONE);
                    maxlengthTv.setText("0/500");
                    mAddNoteButton.setVisibility(View.VISIBLE);
                    // Needed here because a fetch that returned no notes left the header hidden.
                    mPreviousNotes.setVisibility(View.VISIBLE);
                } else if((moniterNotesAddResponse.getMessageBody().getStatus() != null && !moniterNotesAddResponse.getMessageBody().getStatus().equalsIgnoreCase("success"))){

                    Toast.makeText(mContext, mContext.getString(R.string.msg_add_note_request_failed), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(mContext, mContext.getString(R.string.msg_add_note_request_failed) + " " + mContext.getString( R.string.internet_down_msg), Toast.LENGTH_LONG).show();
            }

        }

    }

    /*
    this class is for calling web services to get list of notes and display them.

     */
    private class PatientMonitorGetNotesTask extends AsyncTask<String, Void, MoniterNotesListResponse> {
        private MCCustomProgressDialog getNotesListDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (getNotesListDialog != null && getNotesListDialog.isShowing()) {
                return;
            }
            getNotesListDialog = new MCCustomProgressDialog(mContext, false, R.string.msg_fetch_note_history);
            getNotesListDialog.show();

        }

        @Override
        protected MoniterNotesListResponse doInBackground(String... params) {


            try {
                // The final catch of Exception also turns any other exception into a null result
                // rather than letting it escape the worker thread.
                return MCController.getInstance().fetchMonitorNotesList(params[0], params[1]);
            } catch (NetworkException e) {
                LogAdapter.trace(PatientMonitorGetNotesTask.class.getSimpleName(), e);
            } catch (IOException e) {
                LogAdapter.trace(PatientMonitorGetNotesTask.class.getSimpleName(), e);
            } catch (Exception e) {
                LogAdapter.trace(PatientMonitorGetNotesTask.class.getSimpleName(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(MoniterNotesListResponse moniterNotesListResponse) {
            super.onPostExecute(moniterNotesListResponse);

            if (getNotesListDialog != null && getNotesListDialog.isShowing()) {
                getNotesListDialog.dismiss();
            }

            if (moniterNotesListResponse != null && moniterNotesListResponse.getMessageBody() != null) {
                // A null list counts as a failure. An empty list counts as no history, which
                // leaves the current list, adapter and hidden header as they were.
                List<Notes> notes = moniterNotesListResponse.getMessageBody().getNotesList();

                if (notes == null) {
                    Toast.makeText(mContext, mContext.getString(R.string.msg_get_note_request_failed), Toast.LENGTH_LONG).show();
                } else {
                    if (notes.size() > 0 ) {
                        for (Notes note : notes) {
                            // Each display string is built here from the millisecond time, because
                            // the adapter only shows the formatted string.
                            note.setFormatedDateTime(MCFHelper.getInstance(mContext).getNotesAddDateTime(note.getDateTimeInMilli()));
                        }

                        // Replaces what is already in the list.
                        mNotesList.clear();
                        mNotesList.addAll(notes);
                        // Sorting does not rely on the server's order, e.g. times 100, 300, 200
                        // become 300, 200, 100.
                        sortNotesByAddedDateTime();
                        mNotesViewAdapter.notifyDataSetChanged();
                        mPreviousNotes.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                Toast.makeText(mContext, mContext.getString(R.string.msg_get_note_request_failed) + " " + mContext.getString( R.string.internet_down_msg), Toast.LENGTH_LONG).show();

            }

        }

    }

    // Sorts the notes by date-time in descending order, newest first.
    private void sortNotesByAddedDateTime() {
        Collections.sort(mNotesList,new Comparator<Notes>() {
            @Override
            public int compare(Notes notes, Notes t1) {
                // Comparing the second argument with the first makes the order descending.
                // Long.compare avoids the overflow that subtracting large millisecond values could
                // cause. Equal times give 0, and Collections.sort is stable, so such notes keep
                // their previous relative order.
                return Long.compare(t1.getDateTimeInMilli(), notes.getDateTimeInMilli());
            }
        });
    }
}
