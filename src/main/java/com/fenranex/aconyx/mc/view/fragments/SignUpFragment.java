/*
 * Runs a sign-up form inside a fragment. The toolbar done button, or Enter in the zip code field,
 * checks every field and then sends twenty values to MCController.registerUser on a background
 * AsyncTask; when the server answers "success" it opens MCOTPScreen. initViews looks up the field
 * views from onStart, once the view exists. Each required field gets a TextWatcher that re-checks
 * only that field, and a focus change on most fields re-runs the whole form check. The date of
 * birth comes from the nested DatePickerFragment, which writes the static selectedDate and calls
 * back through the static listener, so both classes share that state. The race field is filled
 * from a dialog list backed by RaceTypeAdapter.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.MCOTPScreen;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The fragment is itself the listener for the DOB click, the toolbar menu, the date picker result,
 * editor actions and focus changes, so those callbacks are all methods of this class and not
 * separate objects.
 */
public class SignUpFragment extends Fragment implements  View.OnClickListener, Toolbar.OnMenuItemClickListener, DialogInteractionListener,TextView.OnEditorActionListener, View.OnFocusChangeListener{

    private static final String TAG = "SignUpFragment";
    /**
     * Host activity, stored in onAttach. Toasts, string lookups, dialogs and the back-arrow finish
     * all go through it, so none of them work before the fragment is attached.
     */
    private Activity actContext;
    private TextInputEditText mFirstName;
    private TextInputEditText mLastName;
    private TextInputEditText mEmailId;
    private TextInputEditText mMobileNumber;
    private TextInputEditText mUserId;
    private TextInputEditText mCity;
    private TextInputEditText mState;
    private TextInputEditText mZipCode;
    private TextInputEditText mAddLineTwo;
    private TextInputEditText mDob;
    private TextInputEditText mSSNNumber;
    private TextInputEditText mRaceTv;
    /**
     * Next of kin, relationship, emergency contact and the three insurance fields. Each one is
     * required, and both validators only check that its trimmed text is not blank.
     */
    private TextInputEditText mNokEt,mRelationShipToParentEt,mEmergencyContactEt,mInsuranceCompanyName,mPolicyNumberEt,mGroupNumberEt;
    private TextInputEditText maddLineOne;
    /**
     * Static so that DatePickerFragment, a static nested class, can write it. It holds the picked
     * day with the time of day from the moment of picking. onDialogInteraction and
     * SignUpTask.onPreExecute read it, onSaveInstanceState saves it, and onDestroy clears it.
     */
    private static Calendar selectedDate;
    /**
     * Supplies the dialing prefix that is joined to the mobile number and the country name that is
     * sent as its own argument.
     */
    private CountryCodePicker ccp;
    /**
     * Static target for date picks from DatePickerFragment. onCreateView sets it to this.
     * onDestroy clears it only while it still points to this instance, so an older instance being
     * destroyed does not unhook a newer one.
     */
    private static DialogInteractionListener listener;
    /**
     * Validation errors are shown on these wrapper layouts and not on the edit texts. They are
     * looked up at the end of initViews. Watchers and validators read them only when they fire
     * later, so by then all of them are assigned.
     */
    private TextInputLayout tilFirstName, tilLastName, tilEmail, tilMob, tilUserId, tilDob, tilSsn, tilAdd1, tilZipCode, tilRace,
           tilNok, tilRtp, tilEmergencyCon, tilInsurance, tilPolicy, tilGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.sign_up_screen,container,false);
        // A restored form shows the picked date again, so the date it stands for comes back too.
        if (savedInstanceState != null && savedInstanceState.containsKey("selected_date")) {
            selectedDate = Calendar.getInstance();
            selectedDate.setTimeInMillis(savedInstanceState.getLong("selected_date"));
        }
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.header_bg));
        // Registered here, so the most recently created sign-up view is the one that receives date
        // picks.
        listener = this;
        toolbar.setTitle(R.string.sign_up);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.inflateMenu(R.menu.menu_done);
        toolbar.setOnMenuItemClickListener(this);
        // The done item from menu_done gets a white check icon. Tapping it reaches
        // onMenuItemClick, which starts registration.
        final MenuItem currentMenu = toolbar.getMenu().findItem(R.id.menu_item_done);
        currentMenu.setIcon(R.drawable.ic_done_white_24dp);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // Back navigation finishes the whole host activity, so the form is left without popping
        // any fragment back stack.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                actContext.finish();
            }
        });
        LogAdapter.debug(TAG, "In SignUpFragment");
        return view;
    }

    /**
     * Only the done item does anything. The method returns false for every item, so the click is
     * reported as not consumed.
     */
    public boolean onMenuItemClick(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.menu_item_done) {
            registerUser();
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // initViews calls getView(), which is only non-null after onCreateView has returned, so it
        // runs here. The null check limits it to the first start of this instance; later starts
        // reuse the fields already looked up.
        if(mMobileNumber == null) {
            initViews();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectedDate != null) {
            outState.putLong("selected_date", selectedDate.getTimeInMillis());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        selectedDate = null;
        if (listener == this) {
            listener = null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        actContext = activity;
    }

    /**
     * Runs once per instance. For each field it looks up the view, attaches the fragment as editor
     * action listener, and for most fields adds the focus listener and a per-field watcher. It
     * then attaches the race dialog and looks up all the error layouts last.
     */
    private void initViews(){
        ccp = getView().findViewById(R.id.ccp);
        mMobileNumber = getView().findViewById(R.id.user_ph_number);
        mMobileNumber.setOnEditorActionListener(this);
        mMobileNumber.setOnFocusChangeListener(this);
        // The mobile watcher has two stages. Blank text shows the "enter" message, and non-blank
        // text that fails MCUtil.validateMobile shows the "invalid" message. Only the bare number
        // is checked here; the country prefix from ccp is added only at submit time.
        mMobileNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(mMobileNumber.getText().toString().trim().equalsIgnoreCase(""))
                {
                    focusView(mMobileNumber);
                    tilMob.setErrorEnabled(true);
                    tilMob.setError(actContext.getString(R.string.msg_enter_mobile_number));
                    return;
                }
                else if(!MCUtil.validateMobile(mMobileNumber.getText().toString().trim()))
                {
                    focusView(mMobileNumber);
                    tilMob.setErrorEnabled(true);
                    tilMob.setError(actContext.getString(R.string.msg_invalid_mobile_number));
                    return ;
                }else
                {
                    tilMob.setErrorEnabled(false);
                }
            }
        });
        mUserId = getView().findViewById(R.id.user_id);
        mUserId.setOnEditorActionListener(this);
        mUserId.setOnFocusChangeListener(this);
        // A blank value and a value rejected by MCUtil.validateUserId show the same message.
        mUserId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(mUserId.getText().toString().trim().equalsIgnoreCase("")
                        || !MCUtil.validateUserId(mUserId.getText().toString().trim())) {
                    focusView(mUserId);
                    tilUserId.setErrorEnabled(true);
                    tilUserId.setError(actContext.getString(R.string.msg_enter_user_id));
                    return;
                }else
                {
                    tilUserId.setErrorEnabled(false);
                }
            }
        });
        mFirstName = getView().findViewById(R.id.first_name);
        mFirstName.setOnEditorActionListener(this);
        mFirstName.setOnFocusChangeListener(this);
        // A blank value and a value rejected by MCUtil.validateText share one message. The last
        // name watcher below applies the same rule.
        mFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (mFirstName.getText().toString().trim().equalsIgnoreCase("")
                        || !MCUtil.validateText(mFirstName.getText().toString().trim())) {
                    focusView(mFirstName);
                    tilFirstName.setErrorEnabled(true);
                    tilFirstName.setError(actContext.getString(R.string.firstname_not_valid));
                    return;
                }else
                {
                    tilFirstName.setErrorEnabled(false);
                }
            }
        });
        mLastName = getView().findViewById(R.id.last_name);
        mLastName.setOnEditorActionListener(this);
        mLastName.setOnFocusChangeListener(this);
        mLastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (mLastName.getText().toString().trim().equalsIgnoreCase("")
                        || !MCUtil.validateText(mLastName.getText().toString().trim())) {
                    focusView(mLastName);
                    tilLastName.setErrorEnabled(true);
                    tilLastName.setError(actContext.getString(R.string.lastname_not_valid));
                    return;
                }else
                {
                    tilLastName.setErrorEnabled(false);
                }
            }
        });
        mEmailId = getView().findViewById(R.id.user_email);
        mEmailId.setOnEditorActionListener(this);
        mEmailId.setOnFocusChangeListener(this);
        // A blank value and one rejected by MCUtil.isValidEmail get separate messages. As
        // elsewhere, the text is trimmed before both tests.
        mEmailId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(mEmailId.getText().toString().trim().equalsIgnoreCase(""))
                {
                    focusView(mEmailId);
                    tilEmail.setErrorEnabled(true);
                    tilEmail.setError(actContext.getString(R.string.msg_enter_email_id));
                    return;
                }
                else if(!MCUtil.isValidEmail(mEmailId.getText().toString().trim()))
                {
                    focusView(mEmailId);
                    tilEmail.setErrorEnabled(true);
                    tilEmail.setError(actContext.getString(R.string.err_msg_invalid_email_id));
                    return ;
                }else
                {
                    tilEmail.setErrorEnabled(false);
                }
            }
        });
        maddLineOne = getView().findViewById(R.id.add_line_one);
        maddLineOne.setOnEditorActionListener(this);
        maddLineOne.setOnFocusChangeListener(this);
        // The first address line is only checked for blank text; there is no format rule.
        maddLineOne.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (maddLineOne.getText().toString().trim().equalsIgnoreCase("")) {
                    focusView(maddLineOne);
                    tilAdd1.setErrorEnabled(true);
                    tilAdd1.setError(actContext.getString(R.string.msg_enter_address));
                    return;
                }else
                {
                    tilAdd1.setErrorEnabled(false);
                }
            }
        });
        // The second address line, city and state get only the editor listener. They have no
        // watcher, no focus check and no rule in either validator, so they may be left blank.
        mAddLineTwo = getView().findViewById(R.id.add_line_two);
        mAddLineTwo.setOnEditorActionListener(this);
        mCity = getView().findViewById(R.id.city);
        mCity.setOnEditorActionListener(this);
        mState = getView().findViewById(R.id.state);
        mState.setOnEditorActionListener(this);
        mZipCode = getView().findViewById(R.id.zip_code);
        mZipCode.setOnEditorActionListener(this);
        mZipCode.setOnFocusChangeListener(this);
        // The zip code is only checked for blank text; there is no length or digit rule.
        mZipCode.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (mZipCode.getText().toString().trim().equalsIgnoreCase("")) {
                        focusView(mZipCode);
                        tilZipCode.setErrorEnabled(true);
                        tilZipCode.setError(actContext.getString(R.string.msg_enter_zip_code));
                        return;
                    }
                else
                    {
                        tilZipCode.setErrorEnabled(false);
                    }
            }
        });
        // The DOB field opens the date picker on click and has no focus listener. Its watcher
        // reacts to text set by onDialogInteraction, so clearing the field after a rejected date
        // shows the "select DOB" error.
        mDob = getView().findViewById(R.id.user_dob);
        mDob.setOnEditorActionListener(this);
        mDob.setOnClickListener(this);
        mDob.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (mDob.getText().toString().trim().equalsIgnoreCase("")) {
                    focusView(mDob);
                    tilDob.setErrorEnabled(true);
                    tilDob.setError(actContext.getString(R.string.msg_dob_select));
                    return;
                }
                else
                {
                    tilDob.setErrorEnabled(false);
                }
            }
        });
        mSSNNumber = getView().findViewById(R.id.ssn_number);
        mSSNNumber.setOnEditorActionListener(this);
        mSSNNumber.setOnFocusChangeListener(this);
        // The SSN is checked for blank text after trimming, then for a length under 4 on the
        // untrimmed text. For example "123" fails the second check and "1234" passes, while text
        // made only of spaces is caught by the blank check.
        mSSNNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (mSSNNumber.getText().toString().trim().equalsIgnoreCase("")) {
                    focusView(mSSNNumber);
                    tilSsn.setErrorEnabled(true);
                    tilSsn.setError(actContext.getString(R.string.msg_enter_ssn));
                    return;
                }
                else if (mSSNNumber.getText().toString().length() < 4)
                {
                    focusView(mSSNNumber);
                    tilSsn.setErrorEnabled(true);
                    tilSsn.setError(actContext.getString(R.string.msg_enter_valid_ssn));
                    return;
                }else
                {
                    tilSsn.setErrorEnabled(false);
                }
            }
        });
        // Submits on the key-up of Enter and returns true, consuming that event. The matching
        // key-down and all other keys return false and keep their normal handling.
        mZipCode.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    registerUser();
                    return true;
                }
                return false;
            }
        });
        // The race text is set only by picking from the dialog below, and setting it runs this
        // watcher, which clears the error.
        mRaceTv = getView().findViewById(R.id.raceTv);
        mRaceTv.setOnEditorActionListener(this);
        mRaceTv.setOnFocusChangeListener(this);
        mRaceTv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (mRaceTv.getText().toString().trim().equalsIgnoreCase("")) {
                    focusView(mRaceTv);
                    tilRace.setErrorEnabled(true);
                    tilRace.setError(actContext.getString(R.string.msg_please_select_race));
                    return;
                }else
                {
                    tilRace.setErrorEnabled(false);
                }
            }
        });

        // The next-of-kin, relationship, emergency contact and insurance watchers all follow the
        // same blank-only pattern, each with its own layout and message.
        mNokEt = getView().findViewById(R.id.nokEt);
        mNokEt.setOnEditorActionListener(this);
        mNokEt.setOnFocusChangeListener(this);
        mNokEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (mNokEt.getText().toString().trim().equalsIgnoreCase("")) {
                    focusView(mNokEt);
                    tilNok.setErrorEnabled(true);
                    tilNok.setError(actContext.getString(R.string.msg_please_fill_nok));
                    return;
                }else
                {
                    tilNok.setErrorEnabled(false);
                }
            }
        });
        mRelationShipToParentEt = getView().findViewById(R.id.relationShipToParentEt);
        mRelationShipToParentEt.setOnEditorActionListener(this);
        mRelationShipToParentEt.setOnFocusChangeListener(this);
        mRelationShipToParentEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (mRelationShipToParentEt.getText().toString().trim().equalsIgnoreCase("")) {
                    focusView(mRelationShipToParentEt);
                    tilRtp.setErrorEnabled(true);
                    tilRtp.setError(actContext.getString(R.string.msg_please_fill_relationship_with_patient));
                    return;
                }else
                {
                    tilRtp.setErrorEnabled(false);
                }
            }
        });
        mEmergencyContactEt = getView().findViewById(R.id.emergency_contact_et);
        mEmergencyContactEt.setOnEditorActionListener(this);

        mEmergencyContactEt.setOnFocusChangeListener(this);
        mEmergencyContactEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (mEmergencyContactEt.getText().toString().trim().equalsIgnoreCase("")) {
                    focusView(mEmergencyContactEt);
                    tilEmergencyCon.setErrorEnabled(true);
                    tilEmergencyCon.setError(actContext.getString(R.string.msg_fill_emergency_contact));
                    return;
                }else
                {
                    tilEmergencyCon.setErrorEnabled(false);
                }
            }
        });


        mInsuranceCompanyName = getView().findViewById(R.id.insurance_company_name);
        mInsuranceCompanyName.setOnEditorActionListener(this);

        mInsuranceCompanyName.setOnFocusChangeListener(this);
        mInsuranceCompanyName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (mInsuranceCompanyName.getText().toString().trim().equalsIgnoreCase("")) {
                    focusView(mInsuranceCompanyName);
                    tilInsurance.setErrorEnabled(true);
                    tilInsurance.setError(actContext.getString(R.string.msg_please_fill_insurance_company_name));
                    return;
                }else
                {
                    tilInsurance.setErrorEnabled(false);
                }
            }
        });

        mPolicyNumberEt = getView().findViewById(R.id.policy_number_et);
        mPolicyNumberEt.setOnEditorActionListener(this);
        mPolicyNumberEt.setOnFocusChangeListener(this);
        mPolicyNumberEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (mPolicyNumberEt.getText().toString().trim().equalsIgnoreCase("")) {
                    focusView(mPolicyNumberEt);
                    tilPolicy.setErrorEnabled(true);
                    tilPolicy.setError(actContext.getString(R.string.msg_please_fill_insurance_policy_number));
                    return;
                }else
                {
                    tilPolicy.setErrorEnabled(false);
                }
            }
        });

        mGroupNumberEt = getView().findViewById(R.id.groupNumberEt);
        mGroupNumberEt.setOnEditorActionListener(this);
        mGroupNumberEt.setOnFocusChangeListener(this);
        mGroupNumberEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (mGroupNumberEt.getText().toString().trim().equalsIgnoreCase("")) {
                    focusView(mGroupNumberEt);
                    tilGroup.setErrorEnabled(true);
                    tilGroup.setError(actContext.getString(R.string.msg_please_fill_insurance_group_number));
                    return;
                }else
                {
                    tilGroup.setErrorEnabled(false);
                }
            }
        });
        // Builds a new untitled, cancelable dialog on every tap, with a fixed list of seven names.
        // Picking a row writes the name into the race field, which clears its error through the
        // watcher, and then dismisses the dialog. Cancelling leaves the field unchanged.
        mRaceTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(actContext);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.dialog_layout_race_select);
                RecyclerView raceTypeList = dialog.findViewById(R.id.raceTypeList);
                raceTypeList.setLayoutManager(new LinearLayoutManager(actContext, LinearLayoutManager.VERTICAL, false));
                List<String> raceNameCollection = new ArrayList<>();
                raceNameCollection.add("American Indian");
                raceNameCollection.add("Asian");
                raceNameCollection.add("African American");
                raceNameCollection.add("Native Hawaiian");
                raceNameCollection.add("Hispanic or Latino");
                raceNameCollection.add("White");
                raceNameCollection.add("Others");
                raceTypeList.setAdapter(new RaceTypeAdapter(actContext, raceNameCollection, new RaceSelectListener() {
                    @Override
                    public void onRaceSelect(String raceName) {
                        mRaceTv.setText(raceName);
                        dialog.dismiss();
                    }
                }));
                dialog.show();

            }
        });
        // Error layouts are looked up after every watcher and listener is attached. Nothing here
        // reads them until an event fires.
        tilFirstName = getView().findViewById(R.id.til_first_name);
        tilLastName = getView().findViewById(R.id.til_last_name);
        tilUserId = getView().findViewById(R.id.til_user_id);
        tilDob = getView().findViewById(R.id.til_dob);
        tilSsn = getView().findViewById(R.id.til_ssn);
        tilEmail = getView().findViewById(R.id.til_email);
        tilMob = getView().findViewById(R.id.til_mob);
        tilAdd1 = getView().findViewById(R.id.til_add1);
        tilZipCode = getView().findViewById(R.id.til_zip_code);
        tilRace = getView().findViewById(R.id.til_race);
        tilNok = getView().findViewById(R.id.til_nok);
        tilRtp = getView().findViewById(R.id.til_rtp);
        tilEmergencyCon = getView().findViewById(R.id.til_emergency_con);
        tilInsurance = getView().findViewById(R.id.til_insurance);
        tilPolicy = getView().findViewById(R.id.til_policy);
        tilGroup = getView().findViewById(R.id.til_group);


    }
    @Override
    public void onClick(View v) {
        MCUtil.performClickVibrate();
        final int id = v.getId();
        if(id == R.id.user_dob){
            if(getView() != null) {
                MCUtil.hideKeyboard(actContext, getView());
            }
            showDatePickerDialog();
        }
    }

    /**
     * The picker is shown through the activity's fragment manager under the tag "datePicker". The
     * result does not come back here: it arrives later through onDateSet and the static listener.
     */
    public void showDatePickerDialog() {
        final DatePickerFragment newFragment = DatePickerFragment.newInstance();
        //noinspection ConstantConditions
        newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
    }

    @Override
    public void onDialogInteraction(String date) {
        if(selectedDate.getTimeInMillis() >= Calendar.getInstance().getTimeInMillis()){
            mDob.setText("");
            Toast.makeText(actContext,"Please select valid DOB",
                    Toast.LENGTH_LONG).show();
        } else {
            mDob.setText(date);
        }
    }

    /**
     * Checks the fields in a fixed order: first name, last name, user id, DOB, SSN, email, mobile,
     * first address line, zip, race, next of kin, relationship, emergency contact, insurance
     * company, policy, group. It stops at the first failure and shows a short toast for it. It
     * never touches the error layouts.
     */
    private boolean isDataValid() {

       if(mFirstName.getText().toString().trim().equalsIgnoreCase("")
                || !MCUtil.validateText(mFirstName.getText().toString().trim()))
        {
            Toast.makeText(actContext,R.string.firstname_not_valid,Toast.LENGTH_SHORT).show();
            return false;
        }
        if(mLastName.getText().toString().trim().equalsIgnoreCase("")
                || !MCUtil.validateText(mLastName.getText().toString().trim()))
        {
            Toast.makeText(actContext, R.string.lastname_not_valid, Toast.LENGTH_SHORT).show();
            return false;
        }
        if(mUserId.getText().toString().trim().equalsIgnoreCase("")
                || !MCUtil.validateUserId(mUserId.getText().toString().trim()))
        {
            Toast.makeText(actContext,
                    R.string.msg_enter_user_id,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        if (mDob.getText().toString().trim().equalsIgnoreCase("")) {
            Toast.makeText(actContext,
                    R.string.msg_dob_select,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        if (mSSNNumber.getText().toString().trim().equalsIgnoreCase("")) {
            Toast.makeText(actContext,
                    R.string.msg_enter_ssn,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        else if (mSSNNumber.getText().toString().length() < 4) {
            Toast.makeText(actContext,
                    R.string.msg_enter_valid_ssn,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        if(mEmailId.getText().toString().trim().equalsIgnoreCase(""))
        {
            Toast.makeText(actContext,
                    R.string.msg_enter_email_id,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        else if(!MCUtil.isValidEmail(mEmailId.getText().toString().trim()))
        {
            Toast.makeText(actContext,
                    R.string.err_msg_invalid_email_id,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        if(mMobileNumber.getText().toString().trim().equalsIgnoreCase(""))
        {
            Toast.makeText(actContext,
                    R.string.msg_enter_mobile_number,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        else if(!MCUtil.validateMobile(mMobileNumber.getText().toString().trim()))
        {
            Toast.makeText(actContext,
                    R.string.msg_invalid_mobile_number,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        if (maddLineOne.getText().toString().trim().equalsIgnoreCase("")) {
            Toast.makeText(actContext,
                    R.string.msg_enter_address,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        if (mZipCode.getText().toString().trim().equalsIgnoreCase("")) {
            Toast.makeText(actContext,
                    R.string.msg_enter_zip_code,
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        if (mRaceTv.getText().toString().trim().equalsIgnoreCase("")) {
            Toast.makeText(actContext,
                    R.string.msg_please_select_race,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        if (mNokEt.getText().toString().trim().equalsIgnoreCase("")) {
            Toast.makeText(actContext,
                    R.string.msg_please_fill_nok,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        if (mRelationShipToParentEt.getText().toString().trim().equalsIgnoreCase("")) {
            Toast.makeText(actContext,
                    R.string.msg_please_fill_relationship_with_patient,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        if (mEmergencyContactEt.getText().toString().trim().equalsIgnoreCase("")) {
            Toast.makeText(actContext,
                    R.string.msg_fill_emergency_contact,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        if (mInsuranceCompanyName.getText().toString().trim().equalsIgnoreCase("")) {
            Toast.makeText(actContext,
                    R.string.msg_please_fill_insurance_company_name,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        if (mPolicyNumberEt.getText().toString().trim().equalsIgnoreCase("")) {
            Toast.makeText(actContext,
                    R.string.msg_please_fill_insurance_policy_number,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        if (mGroupNumberEt.getText().toString().trim().equalsIgnoreCase("")) {
            Toast.makeText(actContext,
                    R.string.msg_please_fill_insurance_group_number,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
    /**
     * Applies the same rules in the same order as isDataValid, but reports the first failure on
     * its layout. Each field that passes before that failure has its error cleared. Fields after
     * the failure keep whatever error state they already had, because the method returns early.
     */
    private boolean isDataValidError() {

        if(mFirstName.getText().toString().trim().equalsIgnoreCase("")
                || !MCUtil.validateText(mFirstName.getText().toString().trim()))
        {
            focusView(mFirstName);
            tilFirstName.setErrorEnabled(true);
            tilFirstName.setError(actContext.getString(R.string.firstname_not_valid));
            return false;
        }else
        {
            tilFirstName.setErrorEnabled(false);
        }
        if(mLastName.getText().toString().trim().equalsIgnoreCase("")
                || !MCUtil.validateText(mLastName.getText().toString().trim()))
        {
            focusView(mLastName);
            tilLastName.setErrorEnabled(true);
            tilLastName.setError(actContext.getString(R.string.lastname_not_valid));
            return false;
        }else
        {
            tilLastName.setErrorEnabled(false);
        }

        if(mUserId.getText().toString().trim().equalsIgnoreCase("")
                || !MCUtil.validateUserId(mUserId.getText().toString().trim()))
        {
            //set error on EditText
            focusView(mUserId);
            tilUserId.setErrorEnabled(true);
            tilUserId.setError(actContext.getString(R.string.msg_enter_user_id));
            return false;
        }else
        {
            tilUserId.setErrorEnabled(false);
        }

        if (mDob.getText().toString().trim().equalsIgnoreCase("")) {
            focusView(mDob);
            tilDob.setErrorEnabled(true);
            tilDob.setError(actContext.getString(R.string.msg_dob_select));
            return false;
        }
        else
        {
            tilDob.setErrorEnabled(false);
        }

        // The SSN gets two separate checks here. A blank value stops at the first, and the second,
        // on untrimmed length, runs only for non-blank text.
        if (mSSNNumber.getText().toString().trim().equalsIgnoreCase("")) {

            focusView(mSSNNumber);
            tilSsn.setErrorEnabled(true);
            tilSsn.setError(actContext.getString(R.string.msg_enter_ssn));
            return false;
        }
        else
        {
            tilSsn.setErrorEnabled(false);
        }
        if (mSSNNumber.getText().toString().length() < 4) {
            focusView(mSSNNumber);
            tilSsn.setErrorEnabled(true);
            tilSsn.setError(actContext.getString(R.string.msg_enter_valid_ssn));
            return false;
        }else
        {
            tilSsn.setErrorEnabled(false);
        }

        if(mEmailId.getText().toString().trim().equalsIgnoreCase(""))
        {
            //set error on EditText
            focusView(mEmailId);
            tilEmail.setErrorEnabled(true);
            tilEmail.setError(actContext.getString(R.string.msg_enter_email_id));
            return false;
        }else
        {
            tilEmail.setErrorEnabled(false);
        }
        // Reached only for non-blank email, so the "invalid" message never replaces the "enter"
        // message for empty input.
        if (!MCUtil.isValidEmail(mEmailId.getText().toString().trim())) {
            //set error on EditText
            focusView(mEmailId);
            tilEmail.setErrorEnabled(true);
            tilEmail.setError(actContext.getString(R.string.err_msg_invalid_email_id));
            return false;
        }else
        {
            tilEmail.setErrorEnabled(false);
        }

        if(mMobileNumber.getText().toString().trim().equalsIgnoreCase(""))
        {
            //set error on EditText
            focusView(mMobileNumber);
            tilMob.setErrorEnabled(true);
            tilMob.setError(actContext.getString(R.string.msg_enter_mobile_number));
            return false;
        }else
        {
            tilMob.setErrorEnabled(false);
        }
        // As with email, the pattern check on the bare number runs only after the blank check has
        // passed.
        if(!MCUtil.validateMobile(mMobileNumber.getText().toString().trim()))
        {
            //set error on EditText
            focusView(mMobileNumber);
            tilMob.setErrorEnabled(true);
            tilMob.setError(actContext.getString(R.string.msg_invalid_mobile_number));
            return false;
        }else
        {
            tilMob.setErrorEnabled(false);
        }
        if (maddLineOne.getText().toString().trim().equalsIgnoreCase("")) {
            focusView(maddLineOne);
            tilAdd1.setErrorEnabled(true);
            tilAdd1.setError(actContext.getString(R.string.msg_enter_address));
            return false;
        }else
        {
            tilAdd1.setErrorEnabled(false);
        }
        if (mZipCode.getText().toString().trim().equalsIgnoreCase("")) {
            focusView(mZipCode);
            tilZipCode.setErrorEnabled(true);
            tilZipCode.setError(actContext.getString(R.string.msg_enter_zip_code));
            return false;
        }else
        {
            tilZipCode.setErrorEnabled(false);
        }
        if (mRaceTv.getText().toString().trim().equalsIgnoreCase("")) {
            focusView(mRaceTv);
            tilRace.setErrorEnabled(true);
            tilRace.setError(actContext.getString(R.string.msg_please_select_race));
            return false;
        }else
        {
            tilRace.setErrorEnabled(false);
        }
        if (mNokEt.getText().toString().trim().equalsIgnoreCase("")) {
            focusView(mNokEt);
            tilNok.setErrorEnabled(true);
            tilNok.setError(actContext.getString(R.string.msg_please_fill_nok));
            return false;
        }else
        {
            tilNok.setErrorEnabled(false);
        }
        if (mRelationShipToParentEt.getText().toString().trim().equalsIgnoreCase("")) {
            focusView(mRelationShipToParentEt);
            tilRtp.setErrorEnabled(true);
            tilRtp.setError(actContext.getString(R.string.msg_please_fill_relationship_with_patient));
            return false;
        }else
        {
            tilRtp.setErrorEnabled(false);
        }
        if (mEmergencyContactEt.getText().toString().trim().equalsIgnoreCase("")) {
            focusView(mEmergencyContactEt);
            tilEmergencyCon.setErrorEnabled(true);
            tilEmergencyCon.setError(actContext.getString(R.string.msg_fill_emergency_contact));
            return false;
        }else
        {
            tilEmergencyCon.setErrorEnabled(false);
        }
        if (mInsuranceCompanyName.getText().toString().trim().equalsIgnoreCase("")) {
            focusView(mInsuranceCompanyName);
            tilInsurance.setErrorEnabled(true);
            tilInsurance.setError(actContext.getString(R.string.msg_please_fill_insurance_company_name));
            return false;
        }else
        {
            tilInsurance.setErrorEnabled(false);
        }
        if (mPolicyNumberEt.getText().toString().trim().equalsIgnoreCase("")) {
            focusView(mPolicyNumberEt);
            tilPolicy.setErrorEnabled(true);
            tilPolicy.setError(actContext.getString(R.string.msg_please_fill_insurance_policy_number));
            return false;
        }else
        {
            tilPolicy.setErrorEnabled(false);
        }
        if (mGroupNumberEt.getText().toString().trim().equalsIgnoreCase("")) {
            focusView(mGroupNumberEt);
            tilGroup.setErrorEnabled(true);
            tilGroup.setError(actContext.getString(R.string.msg_please_fill_insurance_group_number));
            return false;
        }else
        {
            tilGroup.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Calls isDataValidError first, only for its inline error, and ignores its result. isDataValid
     * then decides whether to submit and shows a toast. Both use the same rules, so a failing form
     * gets the layout error and the toast for the same field.
     */
    private void registerUser() {
        isDataValidError();
        if(isDataValid()){
            final String userId = mUserId.getText().toString().trim();
            // The argument order is the index order read in SignUpTask.doInBackground: 0 user id,
            // 1 country code plus number, 2 first name, 3 last name, 4 email, 5 and 6 address
            // lines, 7 city, 8 state, 9 zip, 10 country name, 11 DOB text, 12 SSN, 13 race, 14
            // next of kin, 15 relationship, 16 emergency contact, 17 insurance company, 18 policy,
            // 19 group. Inserting or moving one argument shifts every later index. The mobile
            // number is appended trimmed to the prefix, so "+1" and "5551234567" give
            // "+15551234567". Fields from the DOB on are sent untrimmed. THREAD_POOL_EXECUTOR
            // lets tasks run in parallel rather than one after another.
            new SignUpTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userId,
                    ccp.getSelectedCountryCodeWithPlus() + mMobileNumber.getText().toString().trim(),
                    mFirstName.getText().toString().trim(),
                    mLastName.getText().toString().trim(),
                    mEmailId.getText().toString().trim(),
                   maddLineOne.getText().toString().trim(),
                    mAddLineTwo.getText().toString().trim(),
                    mCity.getText().toString().trim(),
                    mState.getText().toString().trim(),
                    mZipCode.getText().toString().trim(),
                    ccp.getSelectedCountryName(),
                    mDob.getText().toString(),
                    mSSNNumber.getText().toString(),
                    mRaceTv.getText().toString(),
                    mNokEt.getText().toString(),
                    mRelationShipToParentEt.getText().toString(),
                    mEmergencyContactEt.getText().toString(),
                    mInsuranceCompanyName.getText().toString(),
                    mPolicyNumberEt.getText().toString(),
                    mGroupNumberEt.getText().toString());
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        return false;
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        isDataValidError();
    }

    /**
     * Static, as a nested fragment must be, so the fragment manager can recreate it without an
     * outer instance. It reaches the form only through the static selectedDate and listener
     * fields.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        /**
         * Captured in onAttach and used only to get the MCFHelper that formats the picked date.
         */
        private Context context;

        @Override
        public void onAttach(Context activity) {
            super.onAttach(activity);
            context = activity;
        }

        public static DatePickerFragment newInstance(){
            return new DatePickerFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            // The fragment itself is the set listener, so confirming the dialog calls onDateSet
            // below.
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * Builds the pick on a fresh Calendar, so hour, minute and second stay those of the moment
         * of picking. The month from DatePicker is zero-based like Calendar.MONTH and is passed
         * through unchanged. When no listener is registered the date is still stored but no field
         * is updated.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            selectedDate = Calendar.getInstance();
            selectedDate.set(Calendar.DATE, day);
            selectedDate.set(Calendar.MONTH, month);
            selectedDate.set(Calendar.YEAR, year);
            final String meetingDate = MCFHelper.getInstance(context).getMeetingDate(selectedDate.getTimeInMillis());
            if (listener != null) {
                listener.onDialogInteraction(meetingDate);
            }

        }
    }
    /**
     * An inner class, so it reaches actContext and selectedDate of the enclosing fragment.
     * onPreExecute and onPostExecute run on the main thread and doInBackground on a pool thread.
     * Each submit creates a new task.
     */
    public class SignUpTask extends AsyncTask<String, Void, String> {

        /**
         * Progress dialog shown while the request runs and dismissed in onPostExecute.
         */
        private MCCustomProgressDialog signUpProgressDialog;

        /**
         * Copied from the first argument in doInBackground and passed to the OTP screen after a
         * successful response.
         */
        private String userId = "";
        /**
         * Snapshot of the picked date, taken on the main thread before the background work starts.
         */
        private long dobMillis;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Needs selectedDate to be non-null. The date picker sets it before the DOB field ever
            // gets text, and the DOB must be non-blank for submit to reach here.
            dobMillis = selectedDate.getTimeInMillis();
            // On a fresh task the dialog field is still null, so a new progress dialog with the
            // sending message is created and shown.
            if(signUpProgressDialog == null || !signUpProgressDialog.isShowing()) {
                signUpProgressDialog = new MCCustomProgressDialog(actContext, false, R.string.msg_sending_otp);
                signUpProgressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            String response = null;
            try {
                userId = strings[0];
                // strings[11], the formatted DOB text, is not sent. The date goes to the server as
                // selectedDate's epoch milliseconds written as decimal text. selectedDate is
                // read in onPreExecute on the main thread, so a later onDestroy that sets it to
                // null does not affect a running task.
                response = MCController.getInstance().registerUser(strings[0],
                        strings[1],
                        strings[2],
                        strings[3],
                        strings[4],
                        strings[5],
                        strings[6],
                        strings[7],
                        strings[8],
                        strings[9],
                        strings[10],
                        "" + dobMillis,
                        strings[12],
                        strings[13],
                        strings[14],
                        strings[15],
                        strings[16],
                        strings[17],
                        strings[18],
                        strings[19]);
            } catch (NetworkException | IOException e) {
                // NetworkException and IOException are logged, and response stays null, which
                // onPostExecute reports as a connection error. Any other exception is not caught
                // here.
                LogAdapter.trace("SignUpTask",e);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if(signUpProgressDialog != null && signUpProgressDialog.isShowing()) {
                signUpProgressDialog.dismiss();
            }
            if(s == null){
                Toast.makeText(actContext,
                        actContext.getString(R.string.server_connection_error) + ". "
                                + actContext.getString(R.string.internet_down_msg), Toast.LENGTH_LONG).show();
            } else {
                // The "success" test does not trim, while the "null" test below does. For example
                // " success " falls through and is shown as a toast, and " NULL " becomes the
                // internal server error message.
                if (s.equalsIgnoreCase("success")) {
                    MCOTPScreen.actionValidateOTP(actContext, userId);
                } else {
                    Toast.makeText(actContext,
                            s.trim().equalsIgnoreCase("null")?actContext.getString(R.string.err_internal_server): s,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    void focusView(View view)
    {
        // Intentionally does nothing; errors are shown through the input layouts.
    }

    /**
     * Lists the race names given by the caller, one row each. A tapped row reports its name
     * through the RaceSelectListener passed in.
     */
    private class RaceTypeAdapter extends RecyclerView.Adapter<RaceTypeAdapter.NotesViewHolder> {

        private List<String> raceTypeList;
        RaceSelectListener raceSelectListener;
        Context context;

        public RaceTypeAdapter(Context context, List<String> raceTypeList, RaceSelectListener raceSelectListener) {
            this.raceTypeList = raceTypeList;
            this.raceSelectListener = raceSelectListener;
            this.context = context;
        }

        @Override
        public RaceTypeAdapter.NotesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RaceTypeAdapter.NotesViewHolder holder = null;
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.race_type_list_row, parent, false);
            holder = new NotesViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(RaceTypeAdapter.NotesViewHolder holder, final int position) {
            final String raceTyeName = raceTypeList.get(position);
            // The empty-string join turns a null entry into the text "null"; other names are shown
            // unchanged.
            holder.receTypeTv.setText(""+raceTyeName);
            // A new click listener is set on every bind, replacing the old one when a row is
            // reused, so a tap always reports the name now bound to that row.
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    raceSelectListener.onRaceSelect(raceTyeName);
                }
            });
        }

        @Override
        public int getItemCount() {
            // One row per list entry, which is seven for the list built in initViews.
            return raceTypeList.size();
        }

        /**
         * Keeps the row view for click handling and its text view for the name, so binding needs
         * no new lookup.
         */
        public class NotesViewHolder extends RecyclerView.ViewHolder {
            private TextView receTypeTv;
            View view;

            private NotesViewHolder(View view) {
                super(view);
                this.view = view;
                receTypeTv = view.findViewById(R.id.receType);
            }
        }
    }

    /**
     * Callback from the adapter to the dialog code in initViews, carrying the name of the tapped
     * race row.
     */
    private interface RaceSelectListener {
        void onRaceSelect(String raceName);
    }
}
