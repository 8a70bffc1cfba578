/*
 * Lets the user edit their phone number and the order in which names are shown, then saves the
 * profile in the background. onStart loads the current app user into the phone field and the order
 * label. Tapping the label opens a popup list, and its OK button copies the pending pick into
 * mSelectedOrder and the label. The toolbar save item checks the phone, writes the phone and a
 * name mode into the shared UserProfile, and runs EditProfileAsyncTask, whose result may replace
 * the app user, shows a toast and closes the screen, by host callback or by finishing the
 * activity.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;

import java.io.IOException;

public class EditProfileFragment extends Fragment implements
		Toolbar.OnMenuItemClickListener {
	private static final String TAG = "EditProfileFragment";
	private Activity actContext;
	private EditText mPhoneNo;
	private TextView mDIsplayOrder;
	private UserProfile mUserProfile;

	/**
	 * Name order in effect: 0 for t_f_l, 1 for l_f_t, the same as the positions in mQuestionList.
	 */
	private int mSelectedOrder = 0;
	/**
	 * Pending pick inside the popup. It is copied to mSelectedOrder only on OK, so Cancel leaves
	 * the shown order as it was.
	 */
	private int mUserSelect = 0;
	private TextView mBanner;
	private TextView mCancel, mOk;
	private ListView mOrderList;
	private PopupWindow mOrderlistPopup;
	/**
	 * Positions 0 and 1 here match the name mode values 0 and 1. Built when the fragment is
	 * constructed from the application object, so MobileCare.app must be set before then.
	 */
	private final String[] mQuestionList = {
			MobileCare.app.getString(R.string.t_f_l),
			MobileCare.app.getString(R.string.l_f_t) };

	/**
	 * Stays null when the host activity does not implement OnHeaderBackListener. Each close path
	 * checks it to choose between finishing the activity and calling the host.
	 */
	private OnHeaderBackListener mEditCallbackListener;

	public interface OnHeaderBackListener {
		/**
		 * Interface to communicate with Editprofile fragment header to perform back operation
		 */
		public void onHeaderBackPressed();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		actContext = activity;

		try {
			// A host without the interface is accepted; the cast failure is swallowed and the
			// listener stays null.
			mEditCallbackListener = (OnHeaderBackListener) activity;
		} catch (ClassCastException e) {
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.edit_profile, container, false);
		final Toolbar secondaryToolbar = (Toolbar) rootView
				.findViewById(R.id.secondary_toolbar);
		secondaryToolbar.setTitle(R.string.edit_profile);

		secondaryToolbar.inflateMenu(R.menu.menu_profile_settings);
		secondaryToolbar.setOnMenuItemClickListener(this);
		secondaryToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_black_24dp);

		// With no listener the whole activity is finished. Otherwise the keyboard is hidden first
		// on tablets and the host handles going back.
		secondaryToolbar.setNavigationOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				if (mEditCallbackListener == null) {
					actContext.finish();
				} else {
					if (MobileCare.sIsTablet) {
						MCUtil.hideKeyboard(actContext, secondaryToolbar);
					}
					mEditCallbackListener.onHeaderBackPressed();
				}
			}
		});
		LogAdapter.debug(TAG, "In EditProfileFragment");
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Views are found through the activity, not rootView, so they must be attached by now.
		// This reruns on every start and reloads the values from the app user, overwriting text
		// typed before.
		initViews();
	}

	/**
	 * Method to initialize UI component
	 */
	private void initViews() {
		mPhoneNo = (EditText) actContext.findViewById(R.id.phone_number_value);
		mDIsplayOrder = (TextView) actContext.findViewById(R.id.display_order);
		mUserProfile = MobileCare.getAppUser();
		mPhoneNo.setText(mUserProfile.getPhoneNumber());

		mSelectedOrder = mUserProfile.getNameMode();
		// Any name mode other than 1 shows t_f_l.
		if (mSelectedOrder == 1)
			mDIsplayOrder.setText(R.string.l_f_t);
		else
			mDIsplayOrder.setText(R.string.t_f_l);

		mDIsplayOrder.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				MCUtil.hideKeyboard(actContext, mPhoneNo);
				orderlistPopup();
			}
		});

	}

	/**
	 * Method to display user preference as first name followed by last name or vice-versa
	 */
	private void orderlistPopup() {
		LayoutInflater layoutInflater = (LayoutInflater) actContext
				.getSystemService(actContext.LAYOUT_INFLATER_SERVICE);
		// A new popup view and window are built on each tap of the order label.
		View popupView = layoutInflater.inflate(R.layout.name_order_screen, null);
		// Tablets get a popup sized to its content; phones get a full-width one.
		if (MobileCare.sIsTablet) {
			mOrderlistPopup = new PopupWindow(popupView,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
		} else {
			mOrderlistPopup = new PopupWindow(popupView,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
		}

		mOrderlistPopup.setOutsideTouchable(true);
		// A background drawable is set so that touches outside the popup dismiss it.
		mOrderlistPopup.setBackgroundDrawable(new BitmapDrawable());
		mOrderlistPopup.showAtLocation(popupView, Gravity.CENTER, 0, 0);
		mBanner = (TextView) popupView.findViewById(R.id.banner);

		mOrderList = (ListView) popupView.findViewById(R.id.order_item_list);
		mOrderList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mOrderList.setItemsCanFocus(true);
		mOrderList.setAdapter(new ArrayAdapter<>(actContext,
				R.layout.single_choice_list, mQuestionList));
		// Start from the current order so OK without a new pick keeps it
		mUserSelect = mSelectedOrder;
		// mSelectedOrder is used as a list position here, which holds only while it is 0 or 1.
		mOrderList.setItemChecked(mSelectedOrder, true);
		mBanner.setText(R.string.select_display_order);
		mOrderList.setTextFilterEnabled(true);
		mOrderList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MCUtil.performClickVibrate();
				// The pick is only recorded; nothing changes on screen until OK.
				mUserSelect = position;

			}
		});

		mCancel = (TextView) popupView.findViewById(R.id.set_order_cancel);
		mCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				mOrderlistPopup.dismiss();
			}
		});

		mOk = (TextView) popupView.findViewById(R.id.set_order_ok);
		mOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				mOrderlistPopup.dismiss();
				// For example, picking position 1 and tapping OK sets mSelectedOrder to 1 and the
				// label to mQuestionList[1], the l_f_t text, which save later maps to name mode 1.
				mSelectedOrder = mUserSelect;
				mDIsplayOrder.setText(mQuestionList[mSelectedOrder]);

			}
		});
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {

		int id = item.getItemId();
		if (id == R.id.save) {
			if (MobileCare.sIsTablet) {
				MCUtil.hideKeyboard(actContext, mPhoneNo);
			}
			// On an invalid number only a toast is shown; the profile is untouched and the screen
			// stays open.
			boolean phone = MCUtil.validatePhone(mPhoneNo.getText().toString());
			if (!phone)
				Toast.makeText(actContext, R.string.phone_number_not_valid,
						Toast.LENGTH_LONG).show();
			else {
				mUserProfile.setPhoneNumber(mPhoneNo.getText().toString());
				// The mode comes from the label text, compared without case against the l_f_t
				// string, not from mSelectedOrder.
				if (mDIsplayOrder
						.getText()
						.toString()
						.equalsIgnoreCase(
								getResources().getString(R.string.l_f_t)))
					mUserProfile.setNameMode(1);
				else
					mUserProfile.setNameMode(0);

				// call to editprofileasynctask
				new EditProfileAsyncTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, mUserProfile);
				// With no listener the activity is finished right away, without waiting for the
				// task.
				if (mEditCallbackListener == null) {
					actContext.finish();
				}

			}
		}
		return false;
	}

	/**
	 * Asynctask to edit user details
	 *
	 */

	public class EditProfileAsyncTask extends AsyncTask<UserProfile, Void, Boolean> {
		/**
		 * Stays false if editProfile throws, so the task then reports failure.
		 */
		boolean status = false;

		@Override
		protected Boolean doInBackground(UserProfile... mUserProfile) {

			try {
				// The fragment's mUserProfile field is sent, not the varargs parameter, whose name
				// hides that field.
				status = MCController.getInstance().editProfile(
						EditProfileFragment.this.mUserProfile);

			} catch (NetworkException e) {
				// Todo:handle exception logic
				LogAdapter.trace("EditProfileAsyncTask", e);
			} catch (IOException e) {
				// Todo:handle exception logic
				LogAdapter.trace("EditProfileAsyncTask", e);
			}

			return status;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Only a successful save makes this object the app user.
			if (result) {
				MobileCare.setAppUser(mUserProfile);
			}
			// Both branches show the same success or error toast; they differ only in how the
			// screen is closed.
			if (mEditCallbackListener == null) {
				Toast.makeText(actContext, result ? R.string.user_profile_updated : R.string.err_msg_update_profile,
						Toast.LENGTH_LONG).show();
				actContext.finish();
			} else {
				Toast.makeText(actContext, result ? R.string.user_profile_updated : R.string.err_msg_update_profile,
						Toast.LENGTH_LONG).show();
				mEditCallbackListener.onHeaderBackPressed();

			}

		}

	}
}
