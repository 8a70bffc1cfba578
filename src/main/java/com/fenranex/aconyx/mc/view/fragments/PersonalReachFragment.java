/*
 * Shows a dial pad for editing the app user's phone number and saves the number through a
 * background task. On the first start, initDialPadView looks up the header and keypad views
 * through the host activity, sends their taps to onClick, and prefills the text box with the
 * current user's number. onClick appends keypad characters and removes the last one on backspace.
 * The right header button validates the number, writes it into the shared app user profile, and
 * runs EditprofileAsyncTask. That task reverts the number if the update does not succeed, then
 * stores the profile back as the app user.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;

import java.io.IOException;

/**
 * Fragment to display dial pad.
 */

public class PersonalReachFragment extends Fragment implements View.OnClickListener{

	private static final String TAG = "PersonalReachFragment";

	/**
	 * Host activity captured in onAttach; all view lookups, the header callback and the toasts go
	 * through it.
	 */
	private Activity actContext;

	/**
	 * Profile being saved, shared with EditprofileAsyncTask, which sends it, may revert it, and
	 * then stores it as the app user.
	 */
	private UserProfile mUserProfile;

	//Normal Views
	private Button mOne;

	private Button mTwo;

	private Button mThree;

	private Button mFour;

	private Button mFive;

	private Button mSix;

	private Button mSeven;

	private Button mEight;

	private Button mNine;

	private Button mStar;

	private Button mZero;

	private Button mHash;

	private ImageView mBackSpace;

	//Others Views

	private EditText mCalleeBox;

	private OnHeaderButtonTapListener mHeaderCallback;

	private TextView mTitleLeft;

	private TextView mTitleCentre;

	private TextView mTitleRight;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogAdapter.debug(TAG,"In PersonalReachFragment");
		View rootView = inflater.inflate(R.layout.personal_reach_screen, container, false);
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		actContext = activity;
		try {
			// If the activity does not implement the interface, the ClassCastException is
			// swallowed and mHeaderCallback stays null.
			mHeaderCallback = (OnHeaderButtonTapListener) actContext;
		} catch (ClassCastException e) {
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStart runs on every return to the foreground; a null mOne means the views have not
		// been wired yet, so setup happens once per instance.
		if(null == mOne){
			initDialPadView();
		}
	}

	/**
	 * Views are found through the activity rather than the fragment root, so the dial pad layout
	 * must already be in the activity's hierarchy by onStart.
	 */
	private void initDialPadView(){
		View view = getView();
		view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

		mTitleLeft = (TextView) actContext.findViewById(R.id.ic_tablet_header_left);
		mTitleLeft.setBackgroundResource(R.drawable.ic_menu_white_black_24dp);
		mTitleLeft.setOnClickListener(this);
		mTitleCentre = (TextView) actContext.findViewById(R.id.ic_tablet_header_centre);
		mTitleCentre.setText(R.string.lbl_personal_reach);
		mTitleRight = (TextView) actContext.findViewById(R.id.ic_tablet_header_right_most);
		mTitleRight.setText(R.string.save);
		mTitleRight.setOnClickListener(this);
		mCalleeBox = (EditText) actContext.findViewById(R.id.txt_add_contact);
		mBackSpace = (ImageView) actContext.findViewById(R.id.img_add_contact);
		mBackSpace.setOnClickListener(this);
		mBackSpace.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mCalleeBox.setText("");
				// Returning false leaves the long press unconsumed, so the release can still
				// deliver a click; backspace then finds the box empty and does nothing.
				return false;
			}
		});
		mCalleeBox.setText(MobileCare.getAppUser().getPhoneNumber());
		mOne = (Button) actContext.findViewById(R.id.dial_one);
		mTwo = (Button) actContext.findViewById(R.id.dial_two);
		mThree = (Button) actContext.findViewById(R.id.dial_three);
		mFour = (Button) actContext.findViewById(R.id.dial_four);
		mFive = (Button) actContext.findViewById(R.id.dial_five);
		mSix = (Button) actContext.findViewById(R.id.dial_six);
		mSeven = (Button) actContext.findViewById(R.id.dial_seven);
		mEight = (Button) actContext.findViewById(R.id.dial_eight);
		mNine = (Button) actContext.findViewById(R.id.dial_nine);
		mStar = (Button) actContext.findViewById(R.id.dial_star);
		mZero = (Button) actContext.findViewById(R.id.dial_zero);
		mHash = (Button) actContext.findViewById(R.id.dial_hash);

		mZero.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mCalleeBox.append("+");
				// Returning true consumes the long press, so holding zero gives "+" without the
				// click also appending "0".
				return true;
			}
		});

		//Listeners
		mOne.setOnClickListener(this);
		mTwo.setOnClickListener(this);
		mThree.setOnClickListener(this);
		mFour.setOnClickListener(this);
		mFive.setOnClickListener(this);
		mSix.setOnClickListener(this);
		mSeven.setOnClickListener(this);
		mEight.setOnClickListener(this);
		mNine.setOnClickListener(this);
		mStar.setOnClickListener(this);
		mZero.setOnClickListener(this);
		mHash.setOnClickListener(this);
	}

	/**
	 * Handles taps on the header buttons, the dial pad keys and backspace.
	 */
	@Override
	public void onClick(View view) {
		MCUtil.performClickVibrate();
		int viewID = view.getId();

		if(viewID == R.id.ic_tablet_header_left){
			mHeaderCallback.OnHeaderButtonTapped(R.id.ic_tablet_header_left);
		} else if(viewID == R.id.ic_tablet_header_right_most){
			// The number is trimmed before validation, and that trimmed value is what gets saved.
			String phoneNumber = mCalleeBox.getText().toString().trim();
			if(MCUtil.validatePhone(phoneNumber)) {
				mUserProfile = MobileCare.getAppUser();
				// The old number is kept before it is overwritten so the task can restore it if
				// the server rejects the update.
				String previousNumber = mUserProfile.getPhoneNumber();
				// The app user object is changed in place before the network call, so it holds the
				// new number while the task runs.
				mUserProfile.setPhoneNumber(phoneNumber);
				EditprofileAsyncTask asyncTask = new EditprofileAsyncTask();
				asyncTask.mPreviousPhoneNumber = previousNumber;
				// Runs on the shared thread pool rather than AsyncTask's default serial executor.
				asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUserProfile);
			}else{
				Toast.makeText(actContext,R.string.phone_number_not_valid,Toast.LENGTH_LONG).show();
			}
		}else if (viewID == R.id.dial_one) {
			mCalleeBox.append("1");
		} else if (viewID == R.id.dial_two) {
			mCalleeBox.append("2");
		} else if (viewID == R.id.dial_three) {
			mCalleeBox.append("3");
		} else if (viewID == R.id.dial_four) {
			mCalleeBox.append("4");
		} else if (viewID == R.id.dial_five) {
			mCalleeBox.append("5");
		} else if (viewID == R.id.dial_six) {
			mCalleeBox.append("6");
		} else if (viewID == R.id.dial_seven) {
			mCalleeBox.append("7");
		} else if (viewID == R.id.dial_eight) {
			mCalleeBox.append("8");
		} else if (viewID == R.id.dial_nine) {
			mCalleeBox.append("9");
		} else if (viewID == R.id.dial_zero) {
			mCalleeBox.append("0");

		} else if (viewID == R.id.dial_star) {
			mCalleeBox.append("*");
		} else if (viewID == R.id.dial_hash) {
			mCalleeBox.append("#");
		} else if (viewID == R.id.img_add_contact) {
			// Backspace drops the last character, for example "5551" becomes "555"; empty text is
			// skipped so substring never gets an end of -1.
			String currentText = mCalleeBox.getText().toString();
			//Don't do anything if size is zero
			if (!currentText.equalsIgnoreCase("") && currentText.length() > 0)
				mCalleeBox.setText(currentText.substring(0, currentText.length() - 1));
		}
	}

	/**
	 * Implemented by the host activity; here it is told only about the left header button, by its
	 * view ID.
	 */
	public interface OnHeaderButtonTapListener {
		/**
		 * @param buttonID to uniquely identify the button
		 * which is tapped.
		 */
		void OnHeaderButtonTapped(int buttonID);
	}

	/**
	 * AsyncTask to update user's edit profile.
	 */
	public class EditprofileAsyncTask extends AsyncTask<UserProfile, Void, Boolean> {

		/**
		 * Phone number the app user had before this update; restored if the update fails.
		 */
		private String mPreviousPhoneNumber;

		/**
		 * Ignores params and sends the outer mUserProfile, which is the same object passed in;
		 * network and IO errors are logged and yield false.
		 */
		@Override
		protected Boolean doInBackground(UserProfile... params) {
			boolean profileFlag = false;
			try {
				profileFlag = MCController.getInstance().editProfile(mUserProfile);
			} catch (NetworkException e) {
				LogAdapter.trace("EditprofileAsyncTask", e);
			} catch (IOException e) {
				LogAdapter.trace("EditprofileAsyncTask", e);
			}
			return profileFlag;
		}

		@Override
		protected void onPostExecute(Boolean profileFlag) {
			super.onPostExecute(profileFlag);
			// doInBackground always returns a boxed primitive, so this unboxing never meets null.
			if(profileFlag){
				Toast.makeText(actContext,R.string.personal_reach_updated,Toast.LENGTH_LONG).show();
			} else {
				// On failure the profile goes back to the number it had before the save tap.
				mUserProfile.setPhoneNumber(mPreviousPhoneNumber);
				Toast.makeText(actContext,R.string.err_msg_update_profile,Toast.LENGTH_LONG).show();
			}
			// The profile is stored as the app user in both outcomes, so after a failure the
			// reverted number is what gets stored.
			MobileCare.setAppUser(mUserProfile);
		}
	}
}
