/*
 * Shows a four-field PIN lock screen with an on-screen keypad and unlocks the app when the entered
 * PIN passes MCController.validatePIN. Keypad taps go through setPin into the field that
 * focusedEditText names, which onFocusChange keeps current; each field's text watcher then moves
 * focus on, and filling the fourth field triggers validatePin. The FocusTwo, FocusThree and
 * FocusFour flags work with the DEL key listeners so that deleting steps back through the fields.
 * A valid PIN clears MCConstants.mIsAppLockedInBackground, records the last-used time and finishes
 * the host activity; the header's log-out action instead logs out in the background and opens the
 * authentication screen.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.MCAuthenticate;
import com.fenranex.aconyx.mc.view.MCHomeScreen;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.pinsecurity.PINSecurityAdapter;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;

public class LockAppFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener, View.OnLongClickListener {

    private static final String TAG = "LockAppFragment";
    /**
     * Taken once when the fragment object is created; its title, first and last names fill the
     * full-name label.
     */
    private final UserProfile mUserProfile = MobileCare.getAppUser();
    private TextView mTitleCentre;
    private TextView mLockContactFullName;
    private TextView mTitleRight;
    private EditText mPscdValueOne;
    private EditText mPscdValueTwo;
    private EditText mPscdValueThree;
    private EditText mPscdValueFour;
    private Activity actContext;
    private boolean isAutoLogin;
    private boolean isFromNotification;
    private View mInitView;

    // Keypad pin fields
    private LinearLayout mOne;
    private LinearLayout mTwo;
    private LinearLayout mThree;
    private LinearLayout mFour;
    private LinearLayout mFive;
    private LinearLayout mSix;
    private LinearLayout mSeven;
    private LinearLayout mEight;
    private LinearLayout mNine;
    private LinearLayout mZero;
    private LinearLayout mHash;
    /**
     * Target of keypad input; initViews starts it on field one, and onFocusChange updates it when
     * a PIN field gains focus.
     */
    private EditText focusedEditText;
    private RelativeLayout dialPadLayout;

    /**
     * Each is set to 1 when its field receives a character and back to 0 by a DEL, so the DEL
     * listener can tell whether to stay on the field or step back to the previous one.
     */
    private int FocusTwo = 0;
    private int FocusThree = 0;
    private int FocusFour = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogAdapter.debug(TAG, "In LockAppFragment");
        return inflater.inflate(R.layout.lock_screen, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        actContext = activity;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The extras are read on every start, so they follow the activity's current intent.
        final Intent mIntent = actContext.getIntent();
        if (mIntent != null) {
            isAutoLogin = mIntent.getBooleanExtra("auto_login", false);
            isFromNotification = mIntent.getBooleanExtra("IS_FROM_NOTIFICATION", false);
        }
        // Comparing against the last seen view re-runs initViews only when the fragment's view has
        // been recreated, binding listeners to the new views.
        if (mInitView != getView()) {
            mInitView = getView();
            initViews();
        }
    }

    private void initViews() {
        mTitleCentre = (TextView) actContext.findViewById(R.id.title_centre_view);
        // The unify app name is used in unify mode or mixed mode; otherwise the MobileCare name.
        if (MobileCare.getAppMode() == MobileCare.APP_MODE_UNIFY || MobileCare.isMCUnifyMixed()) {
            mTitleCentre.setText(R.string.unify_app_name);
        } else {
            mTitleCentre.setText(R.string.mc_app_name);
        }

        mLockContactFullName = (TextView) actContext.findViewById(R.id.lock_screen_full_name);
        mLockContactFullName.setText(MCUtil.formatName(mUserProfile.getTitle(), mUserProfile.getFirstName(), mUserProfile.getLastName()));

        mTitleRight = (TextView) actContext.findViewById(R.id.title_right_view);
        mTitleRight.setText(R.string.log_out);
        mTitleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                ConnectivityManager cm = (ConnectivityManager) actContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // With no active network the log-out is refused with a toast and the user stays on
                // the lock screen.
                if (activeNetwork == null) {
                    Toast.makeText(actContext, actContext.getString(R.string.logout_err) + actContext.getString(R.string.global_err), Toast.LENGTH_SHORT).show();
                    return;
                }
                /**
                 * Logout user from server
                 */

                new Thread() {
                    @Override
                    public void run() {
                        MCController.getInstance().logoutUser(MobileCare.getAppUser().getUserId(), true);
                    }
                }.start();

                // The server log-out runs on its own thread and is not awaited: the lock flag is
                // cleared, the activity finished and the authentication screen opened right away,
                // whatever the server result.
                MCConstants.mIsAppLockedInBackground = false;
                actContext.finish();
                MCAuthenticate.actionMCAuthenticate(actContext, getClass().getName());
            }
        });

        mPscdValueOne = (EditText) actContext.findViewById(R.id.pin_lock_value_one);
        mPscdValueTwo = (EditText) actContext.findViewById(R.id.pin_lock_value_two);
        mPscdValueThree = (EditText) actContext.findViewById(R.id.pin_lock_value_three);
        mPscdValueFour = (EditText) actContext.findViewById(R.id.pin_lock_value_four);

        mPscdValueOne.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any single character moves focus to field two; clearing the field gives length 0
                // and leaves focus where it is, so resetPinFields causes no chain of focus moves.
                if (mPscdValueOne.getText().length() == 1) {
                    mPscdValueTwo.requestFocus();
                }
            }
        });

        mPscdValueOne.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts on key release; returning false leaves the key to the field's own handling
                // as well.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DEL:
                            mPscdValueOne.setText("");
                            break;
                    }
                }
                return false;
            }
        });

        // Second text box
        mPscdValueTwo.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mPscdValueTwo.getText().length() == 1) {
                    FocusTwo = 1;
                    mPscdValueThree.requestFocus();
                }
            }
        });

        mPscdValueTwo.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DEL:
                            // With the flag set, a DEL only clears it and keeps focus here; a DEL
                            // with the flag clear moves back to field one and empties it.
                            if (FocusTwo == 1) {
                                mPscdValueTwo.requestFocus();
                                FocusTwo = 0;
                            } else if (FocusTwo == 0) {
                                mPscdValueOne.requestFocus();
                                mPscdValueOne.setText("");
                            }
                            break;
                    }
                }
                return false;
            }
        });

        // Third text box
        mPscdValueThree.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mPscdValueThree.getText().length() == 1) {
                    FocusThree = 1;
                    mPscdValueFour.requestFocus();
                }
            }
        });

        mPscdValueThree.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DEL:
                            if (FocusThree == 1) {
                                mPscdValueThree.requestFocus();
                                FocusThree = 0;
                            } else if (FocusThree == 0) {
                                // Stepping back empties field two and clears its flag, so a
                                // further DEL there goes straight to field one.
                                mPscdValueTwo.requestFocus();
                                mPscdValueTwo.setText("");
                                FocusTwo = 0;
                            }
                            break;
                    }
                }
                return false;
            }
        });


        mPscdValueOne.setOnFocusChangeListener(this);
        mPscdValueTwo.setOnFocusChangeListener(this);
        mPscdValueThree.setOnFocusChangeListener(this);
        mPscdValueFour.setOnFocusChangeListener(this);


        // focusedEditText is assigned directly as well, so keypad input goes to field one even if
        // no focus change is reported.
        mPscdValueOne.requestFocus();
        focusedEditText = mPscdValueOne;

        // onTouch consumes touches on the fields, so entry comes from the keypad and the DEL and
        // ENTER keys rather than from tapping a field.
        mPscdValueOne.setOnTouchListener(this);
        mPscdValueTwo.setOnTouchListener(this);
        mPscdValueThree.setOnTouchListener(this);
        mPscdValueFour.setOnTouchListener(this);

        mPscdValueFour.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filling the fourth field validates at once; for example, keypad 1, 2, 3, 4 fills
                // fields one to four in turn and the last digit calls validatePin with "1234".
                if (mPscdValueFour.getText().length() == 1) {
                    FocusFour = 1;
					validatePin();
                }
            }
        });

        mPscdValueFour.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DEL:
                            if (FocusFour == 1) {
                                mPscdValueFour.requestFocus();
                                FocusFour = 0;
                            } else if (FocusFour == 0) {
                                mPscdValueThree.requestFocus();
                                mPscdValueThree.setText("");
                                FocusThree = 0;
                            }
                            break;
						// ENTER on field four also validates, even with some fields still empty;
						// the joined PIN is then shorter than four characters.
						case KeyEvent.KEYCODE_ENTER:
		                    validatePin();
		                    break;
                    }
                }
                return false;
            }
        });

        // Loading keypad pin views
        dialPadLayout = (RelativeLayout) getView().findViewById(R.id.layout_dial_pad);
        mOne = (LinearLayout) getView().findViewById(R.id.dial_one);
        mTwo = (LinearLayout) getView().findViewById(R.id.dial_two);
        mThree = (LinearLayout) getView().findViewById(R.id.dial_three);
        mFour = (LinearLayout) getView().findViewById(R.id.dial_four);
        mFive = (LinearLayout) getView().findViewById(R.id.dial_five);
        mSix = (LinearLayout) getView().findViewById(R.id.dial_six);
        mSeven = (LinearLayout) getView().findViewById(R.id.dial_seven);
        mEight = (LinearLayout) getView().findViewById(R.id.dial_eight);
        mNine = (LinearLayout) getView().findViewById(R.id.dial_nine);
        mZero = (LinearLayout) getView().findViewById(R.id.dial_zero);
        mHash = (LinearLayout) getView().findViewById(R.id.dial_hash);

        // Set listeners for keypad pin
        mOne.setOnClickListener(this);
        mTwo.setOnClickListener(this);
        mThree.setOnClickListener(this);
        mFour.setOnClickListener(this);
        mFive.setOnClickListener(this);
        mSix.setOnClickListener(this);
        mSeven.setOnClickListener(this);
        mEight.setOnClickListener(this);
        mNine.setOnClickListener(this);
        mZero.setOnClickListener(this);
        mHash.setOnClickListener(this);
        // The hash key erases on a tap and clears all four fields on a long press.
        mHash.setOnLongClickListener(this);
    }


    /**
     * Joins the four fields in order and checks the result; success unlocks the app and finishes
     * the host activity, while failure clears every field, returns focus to field one and shows a
     * toast.
     */
    private void validatePin() {
		
		String pin = mPscdValueOne.getText().toString() + mPscdValueTwo.getText().toString() + mPscdValueThree.getText().toString() +
            mPscdValueFour.getText().toString();

		if (MCController.getInstance().validatePIN(pin)) {
			MCConstants.mIsAppLockedInBackground = false;
			PINSecurityAdapter.setAppLastUsedTime();
			LogAdapter.info("Pin validated.");
			// The home screen is started only for an auto-login launch that did not come from a
			// notification; in other cases the activity is only finished.
			if (isAutoLogin && !isFromNotification) {
				/**
				 * Launch home screen
				 */
				MCHomeScreen.actionMCHomeScreen(actContext, getClass().getName(), false, true);
			}
			// Registration with the server is attempted only while a network connection exists.
			if (MCUtil.isNetworkConnected()) {
				MCController.getInstance().registerFCMtoServer();
			}
			actContext.finish();
		} else {
			resetPinFields();
			Toast.makeText(actContext, R.string.invalid_pin_error_msg, Toast.LENGTH_LONG).show();
			LogAdapter.info("Pin validation failed.");
		}
		
    }

    /**
     * Clearing the fields fires their watchers with empty text, which moves no focus and does not
     * validate field four; focus is then set on field one.
     */
    private void resetPinFields() {
        mPscdValueOne.setText("");
        mPscdValueTwo.setText("");
        mPscdValueThree.setText("");
        mPscdValueFour.setText("");
        mPscdValueOne.requestFocus();
    }

    @Override
    public void onClick(View v) {
        MCUtil.performClickVibrate();
        switch (v.getId()) {
            case R.id.dial_one:
                setPin("1");
                break;
            case R.id.dial_two:
                setPin("2");
                break;
            case R.id.dial_three:
                setPin("3");
                break;
            case R.id.dial_four:
                setPin("4");
                break;
            case R.id.dial_five:
                setPin("5");
                break;
            case R.id.dial_six:
                setPin("6");
                break;
            case R.id.dial_seven:
                setPin("7");
                break;
            case R.id.dial_eight:
                setPin("8");
                break;
            case R.id.dial_nine:
                setPin("9");
                break;
            case R.id.dial_zero:
                setPin("0");
                break;
            case R.id.dial_hash:
                setPin("#");
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.dial_hash:
                resetPinFields();
                break;
        }
        return false;
    }

    /**
     * A digit replaces the focused field's text, which fires its watcher and moves focus on. "#"
     * acts as backspace: it empties a filled field, or on an empty field moves back one field and
     * empties that; an empty field one falls to the default and stays cleared. For example, with
     * field three focused and empty, "#" focuses field two and clears it.
     */
    private void setPin(String value) {
        if (value.equals("#")) {
            if (focusedEditText.getText().toString().equals("")) {
                switch (focusedEditText.getId()) {
                    case R.id.pin_lock_value_two:
                        mPscdValueOne.requestFocus();
                        mPscdValueOne.setText("");
                        break;

                    case R.id.pin_lock_value_three:
                        mPscdValueTwo.requestFocus();
                        mPscdValueTwo.setText("");
                        break;

                    case R.id.pin_lock_value_four:
                        mPscdValueThree.requestFocus();
                        mPscdValueThree.setText("");
                        break;

                    default:
                        mPscdValueOne.requestFocus();
                        mPscdValueOne.setText("");
                        break;
                }
            } else {
                focusedEditText.setText("");
            }
        } else {
            focusedEditText.setText(value);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnFocusChangeListener#onFocusChange(android.view.View, boolean)
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // Only gaining focus updates the target, so keypad input follows the most recently
            // focused PIN field.
            focusedEditText = (EditText) v;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes every touch on the PIN fields before their own handling, so
        // tapping cannot move the cursor or shift focus to another field.
        return true;
    }
}
