/*
 * Second sign-in step for the user id and password passed in the intent. onCreate shows the id
 * without its domain, and on first creation a background task asks the server to send a one-time
 * password; the resend button repeats this. A second task checks the typed code against the same
 * stored credentials. On success, the sign-in screen for the device type is started with those
 * credentials and this screen closes; otherwise the field is cleared or a connection error is
 * shown.
 */
package com.fenranex.aconyx.mc.view;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.helper.BaseActivity;
import com.fenranex.aconyx.mc.view.tablet.MCTAuthenticateContainer;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.IOException;

/**
 * Second sign-in step when the server asks for a one-time password (authentication result 5). On
 * opening, the OTP server sends the user a password; once it is validated the sign-in screen
 * signs the user in again with the same credentials.
 */
public class MCOneTimePassword extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "MCOneTimePassword";
	/**
	 * These are the extra keys the sign-in screen reads, so the credentials pass straight through
	 * on success.
	 */
	private static final String EXTRA_USER_ID = "user-id";
	private static final String EXTRA_PASSWORD = "password";

	private String mUserId;
	private String mPassword;
	private EditText mUserIdView;
	private EditText mOTPView;

	public static void actionValidateOTP(Context context, String userId, String password) {
		Intent intent = new Intent(context, MCOneTimePassword.class);
		intent.putExtra(EXTRA_USER_ID, userId);
		intent.putExtra(EXTRA_PASSWORD, password);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_user_otp_screen);
		setTitle(R.string.lbl_validate_otp);

		mUserId = getIntent().getStringExtra(EXTRA_USER_ID);
		mPassword = getIntent().getStringExtra(EXTRA_PASSWORD);

		mUserIdView = (EditText) findViewById(R.id.user_id_value);
		// The field is display only and loses the domain; both server calls use mUserId as it
		// came.
		mUserIdView.setText(MCController.getInstance().removeDomainFromUser(mUserId));
		mUserIdView.setEnabled(false);

		mOTPView = (EditText) findViewById(R.id.otp_value);
		mOTPView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-up event acts, so one Enter press starts one validation; other keys
				// return false and reach the field.
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
					validateOTP();
					return true;
				}
				return false;
			}
		});
		((Button) findViewById(R.id.btn_validate_otp)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_resend_otp)).setOnClickListener(this);

		// A recreation, such as a rotation, does not send another password; only a first creation
		// or the resend button does.
		if (savedInstanceState == null) {
			new GenerateOTPTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public void onClick(View v) {
		MCUtil.performClickVibrate();
		int id = v.getId();
		if (id == R.id.btn_validate_otp) {
			validateOTP();
		} else if (id == R.id.btn_resend_otp) {
			new GenerateOTPTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private void validateOTP() {
		String otp = mOTPView.getText().toString().trim();
		// Blank or whitespace-only input starts no server call, and the code is trimmed before it
		// is sent.
		if (otp.length() == 0) {
			Toast.makeText(this, R.string.success_msg_otp_sent, Toast.LENGTH_SHORT).show();
		} else {
			MCUtil.hideKeyboard(this, mOTPView);
			// The code goes to the task as its single parameter and is read there as params[0].
			new ValidateOTPTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, otp);
		}
	}

	/**
	 * Asks the OTP server to send a one-time password to the user.
	 */
	private class GenerateOTPTask extends AsyncTask<Void, Void, Boolean> {
		private MCCustomProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new MCCustomProgressDialog(MCOneTimePassword.this, false, R.string.msg_sending_otp);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The controller's answer becomes the result; a NetworkException or IOException is
			// logged and ends as false.
			try {
				return MCController.getInstance().generateLoginOTP(mUserId, mPassword);
			} catch (NetworkException | IOException e) {
				LogAdapter.trace("GenerateOTPTask", e);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean sent) {
			super.onPostExecute(sent);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// A single toast reports either outcome with no automatic retry; the resend button is
			// the way to try again.
			Toast.makeText(MCOneTimePassword.this,
					sent ? R.string.success_msg_otp_sent : R.string.err_msg_sending_otp,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Checks the typed password with the OTP server; on success the sign-in screen signs the user
	 * in again and routes on from there.
	 */
	private class ValidateOTPTask extends AsyncTask<String, Void, Boolean> {
		private MCCustomProgressDialog progressDialog;
		/**
		 * Tells a failed connection apart from a rejected code, since both return false; each task
		 * instance starts with it cleared.
		 */
		private boolean networkError = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new MCCustomProgressDialog(MCOneTimePassword.this, false,
					R.string.otp_validation_progress);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				return MCController.getInstance().validateLoginOTP(mUserId, mPassword, params[0]);
			} catch (NetworkException | IOException e) {
				// Set on the worker thread and read in onPostExecute, which AsyncTask runs after
				// doInBackground returns.
				networkError = true;
				LogAdapter.trace("ValidateOTPTask", e);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean validated) {
			super.onPostExecute(validated);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (validated) {
				LogAdapter.debug(TAG, "OTP validated");
				// The sign-in screen below is started again with the credentials, which signs the
				// user in at once; CLEAR_TOP closes this screen and the old sign-in screen.
				Intent intent = new Intent(MCOneTimePassword.this,
						MobileCare.sIsTablet ? MCTAuthenticateContainer.class : MCAuthenticate.class);
				intent.putExtra(EXTRA_USER_ID, mUserId);
				intent.putExtra(EXTRA_PASSWORD, mPassword);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			} else if (networkError) {
				Toast.makeText(MCOneTimePassword.this, getString(R.string.server_connection_error) + ". "
						+ getString(R.string.internet_down_msg), Toast.LENGTH_SHORT).show();
			} else {
				// A rejected code is cleared so the user can type a new one, while a connection
				// error leaves the field as it is for another try.
				mOTPView.setText("");
				Toast.makeText(MCOneTimePassword.this, R.string.onb_err_msg_invalid_otp, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
