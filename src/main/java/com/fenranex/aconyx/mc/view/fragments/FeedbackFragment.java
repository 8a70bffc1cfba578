/*
 * Runs the feedback screen: the user picks a feedback type in a popup, types a comment, and
 * submits it through a background task. For a bug report, that task first appends a logcat dump to
 * the app log file and then passes the file's path to the controller's submitFeedback. Creating
 * the view also starts a background diagnosis, with the SIP adapter's forced-busy flag set for as
 * long as it runs. All view lookups, toasts and dialogs go through actContext, so onAttach must
 * run before onStart. The popup records a clicked row in tempPosition and copies it to
 * mFeedbackPosition only when OK is pressed.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import com.fenranex.aconyx.mc.custom.view.MCCustomDialog;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mcf.diagnostics.DiagnosticReport;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.sip.SIPAdapter;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class FeedbackFragment extends Fragment implements
		OnClickListener {

	
	private static final String TAG = "FeedbackFragment";
	
	
	private static final String ADB_LOG_FILE_NAME = "adb_logs";
	/**
	 * Computed once, when the class is first loaded, from the app's external files directory, so
	 * MobileCare.app must already be set by then.
	 */
	private static final String SD_CARD_STORAGE_PATH = MobileCare.app
			.getExternalFilesDir(null).getAbsolutePath();
	/**
	 * This one file is attached to bug reports, is the default target of appendADBLogs(), and is
	 * what deleteTempLogFile removes.
	 */
	private static final String LOG_FILE_PATH= SD_CARD_STORAGE_PATH+"/MobileCare.log";
	private static final String ADB_LOG_FILE_PATH= SD_CARD_STORAGE_PATH+"/"+ADB_LOG_FILE_NAME+".txt";
	

	private ListView feedbackList;
	private Button btnFeedbackType;
	private Button btnCancle;
	private TextView btnPopUpCancel;
	private TextView mOk;
	private EditText mComments;
	private EditText mOtherFeedback;
	private TextView mTextRemaining;
	private String mFeedbackType;
	/**
	 * -1 means no type has been committed yet; only the popup's OK handler changes it.
	 */
	private int mFeedbackPosition = -1;
	private Button btnSubmit;
	private TextView mBanner;
	private PopupWindow mFeedbackTypePopup;
	private Activity actContext;
	/**
	 * Holds the "other" text as it was at the last OK, so reopening the popup with "other"
	 * committed shows it again.
	 */
	private String mOtherTempValue;
	private SubmitFeedbackAsyncTask mFeedBackAsyncTask;
	private MCCustomDialog mFeedbackUserDialog;
	/**
	 * The last row clicked in the popup, not yet committed. It starts at 0 and keeps its value
	 * between popups.
	 */
	private int tempPosition;
	/**
	 * Set only by GetDiagnoseReport.onPostExecute when the diagnosis returns a report.
	 */
	DiagnosticReport diagnosticReport;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.feedback, container, false);
		Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.secondary_toolbar);
		toolbar.setTitle(R.string.feedback);
		if(!MobileCare.sIsTablet) {
			toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_black_24dp);
			toolbar.setNavigationOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MCUtil.performClickVibrate();
					actContext.finish();
				}
			});
		}


		LogAdapter.debug(TAG, "In FeedbackFragment");
		LogAdapter.debug("UserInfo : ",""+ new Gson().toJson(MobileCare.getAppUser()));
		LogAdapter.debug("AppVersion:", getString(R.string.app_version));
		// The diagnosis runs only while no report is stored. Once it succeeds, recreating the view
		// does not repeat it, but a null result leaves the field null, so the next onCreateView
		// tries again.
		if (diagnosticReport == null) {
			new GetDiagnoseReport().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		}
		return rootView;
	}

    @Override
    public void onStart() {
        super.onStart();
		// The views are looked up through the activity, so this waits until the fragment's layout
		// is part of the activity's hierarchy. It runs on every start and re-registers the
		// listeners each time.
		initViews();
    }
    
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.actContext = activity;
	}

	private void initViews() {

		mTextRemaining = (TextView) actContext
				.findViewById(R.id.feedback_text_remaining);
		mComments = (EditText) actContext
				.findViewById(R.id.feedback_screen_comments);
		mComments.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// The remaining count is 200 minus the current length. For example, 37 characters
				// show "163/200". Nothing here caps the input, so 205 characters show "-5/200".
				mTextRemaining.setText((200 - (s.length())) + "/200");
			}

		});
		btnFeedbackType = (Button) actContext
				.findViewById(R.id.feedback_screen_type);
		btnCancle = (Button) actContext.findViewById(R.id.feedback_screen_cancel2);
		btnSubmit = (Button) actContext
				.findViewById(R.id.feedback_screen_submit);

		btnFeedbackType.setOnClickListener(this);
		btnCancle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				mComments.setText("");
			}
		});
		btnSubmit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				String comments;
				String type;
				String logFilePath = LOG_FILE_PATH;
				comments = mComments.getText().toString().trim();
				type = btnFeedbackType.getText().toString();
				// If the button still shows its placeholder label, no type was committed. The
				// label is compared without regard to case.
				if (type.equalsIgnoreCase(getString(R.string.feedback_type))) {
					Toast.makeText(MobileCare.app, R.string.select_feedback_type,
							Toast.LENGTH_SHORT).show();
					return;
				}
				// The comment was trimmed above, so whitespace-only text counts as empty and shows
				// the enter-message toast.
				if (comments.length() > 0) {
					mFeedBackAsyncTask = new SubmitFeedbackAsyncTask();

					// Only bug reports carry the log file path. Every other type sends an empty
					// string, which doInBackground treats as "no logs to append".
					if (type.equalsIgnoreCase(getString(R.string.bug_report))) {
						mFeedBackAsyncTask.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, type, comments,
								logFilePath);
					} else {
						mFeedBackAsyncTask.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, type, comments,
								"");
					}
				} 
				else {
					Toast.makeText(MobileCare.app, R.string.enter_message,
							Toast.LENGTH_SHORT).show();
				}

			}
		});

	}

	/**
	 * Builds a new popup and rebinds its views each time it opens. It is focusable, so the "other"
	 * text box can take keyboard input. On a tablet it is centered and sized to its content; on a
	 * phone it is full width, at the bottom, offset 50 pixels upward.
	 */
	private void selectFeedBackTypePopUp() {
        LayoutInflater layoutInflater 
                = (LayoutInflater)actContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.feedback_popup, null);  

        if(MobileCare.sIsTablet) {
			mFeedbackTypePopup = new PopupWindow(
					popupView,
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT,
					true);
		} else {
			mFeedbackTypePopup = new PopupWindow(
					popupView,
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT,
					true);
		}
						 
		// A non-null background is what lets the PopupWindow react to outside touches and close.
		mFeedbackTypePopup.setBackgroundDrawable(new BitmapDrawable());
		mFeedbackTypePopup.setOutsideTouchable(true);
		if(MobileCare.sIsTablet) {
			mFeedbackTypePopup.showAtLocation(popupView, Gravity.CENTER, 0,0);
		} else {
			mFeedbackTypePopup.showAtLocation(popupView, Gravity.BOTTOM, 0,50);
		}

		mBanner = (TextView) popupView.findViewById(R.id.banner);
		mBanner.setText(R.string.select_feedback_type);
		mOtherFeedback = (EditText) popupView
				.findViewById(R.id.feedback_other_edtbx);
		feedbackList = (ListView) popupView.findViewById(R.id.feedback_list);
		feedbackList.setChoiceMode(feedbackList.CHOICE_MODE_SINGLE);
		feedbackList.setAdapter(new ArrayAdapter<String>(actContext,
				R.layout.single_choice_list, getResources().getStringArray(R.array.feedback_type)));
		// Re-checks the committed row, so reopening the popup shows the previous choice.
		feedbackList.setItemChecked(mFeedbackPosition, true);
		if (mFeedbackPosition != -1) {
			if (feedbackList.getItemAtPosition(mFeedbackPosition).toString()
					.equalsIgnoreCase(getString(R.string.feedback_other_small))) {
				mOtherFeedback.setVisibility(View.VISIBLE);
				mOtherFeedback.setText(mOtherTempValue);
			} else {
				mOtherFeedback.setVisibility(View.GONE);
			}
		}
		feedbackList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MCUtil.performClickVibrate();
				// A click only records the row and shows the "other" box or hides it; nothing is
				// committed until OK is pressed.
				tempPosition = position;
				if (feedbackList.getItemAtPosition(position).toString()
						.equalsIgnoreCase(getString(R.string.feedback_other_small))) {
					mOtherFeedback.setVisibility(View.VISIBLE);
				} else {
					mOtherFeedback.setVisibility(View.GONE);
				}

			}
		});

		btnPopUpCancel = (TextView) popupView
				.findViewById(R.id.feedback_cancel);
		btnPopUpCancel.setOnClickListener(this);

		mOk = (TextView) popupView.findViewById(R.id.feedback_ok);
		mOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				mOtherTempValue = mOtherFeedback.getText().toString();
				// Commits the clicked row, then requires it to be checked in the single-choice
				// list. If "other" is chosen with empty text, the popup stays open and a toast
				// asks for a type. Otherwise the type button shows the typed text in place of the
				// word "other", and submit later sends that text as the type.
				mFeedbackPosition = tempPosition;
				if (mFeedbackPosition != -1) {
					if (feedbackList.isItemChecked(mFeedbackPosition)) {
						mFeedbackType = feedbackList
								.getItemAtPosition(mFeedbackPosition)
								.toString();
						if (mFeedbackType
								.equalsIgnoreCase(getString(R.string.feedback_other_small))) {
							if (mOtherFeedback.getText().toString()
									.equals("")) {
								Toast.makeText(
										actContext,
										R.string.enter_feedback_type,
										Toast.LENGTH_LONG).show();
							} else {
								mFeedbackTypePopup.dismiss();
								btnFeedbackType.setText(mOtherFeedback.getText()
										.toString());
							}
						} else {
							mFeedbackTypePopup.dismiss();
							btnFeedbackType.setText(mFeedbackType);
						}
					} else {
						Toast.makeText(actContext, R.string.select_feedback_type,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(actContext, R.string.select_feedback_type,
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	/**
	 * Append ADB Logs to the existing log file
	 */
	public static void appendADBLogs() {
			// Writes into the app log file, the same file that bug reports attach.
			appendADBLogs(LOG_FILE_PATH);
		}

	/**
	 * Append ADB Logs to the given file
	 */
	public static boolean appendADBLogs(String filePath) {
		// Turns false only when opening, writing or closing the file throws IOException. A failed
		// logcat dump yields an empty section and still returns true.
		boolean result=true;
		
		try{
			File file = new File(filePath);
			//BufferedWriter for performance, true to set append to file flag
		    BufferedWriter buff = new BufferedWriter(new FileWriter(file, true)); 
		    try {
		    String logDmp = dumpLogs();
		  
		    buff.newLine();
		    buff.newLine();
		    buff.newLine();
		    buff.write("***************************************************************************************");
		    buff.newLine();
		    buff.write("***                ADB Logs: "+System.currentTimeMillis()+"                       ***");
		    buff.newLine();
		    buff.write("***************************************************************************************");
		    buff.newLine();
		    buff.write(logDmp);
		    buff.newLine();
		    buff.write("***************************************************************************************");
		    buff.newLine();
		    buff.write("***                ADB END                                                          ***");
		    buff.newLine();
		    buff.write("***************************************************************************************");
		    buff.newLine();
		    buff.newLine();
		    buff.newLine();
		    
		    buff.flush();
		    } finally {
		    // Closes the writer even when a write throws. The exception then reaches the outer
		    // catch, which sets the result to false.
		    buff.close();
		    }
		}catch(IOException ioe){
			LogAdapter.trace("Error appending/copying ADB Logs", ioe);
			result=false;
		}
		return result;		
	}

	/** The current ADB Log */
	private static String dumpLogs() {
		Process logcat = null;
		StringBuilder log = new StringBuilder();
		BufferedReader reader = null;

		try {
			// "-d" makes logcat dump the main buffer and exit instead of streaming. The two filter
			// specs allow every tag at verbose level. The output is read to EOF below.
			String[] commandLine = { "logcat", "-d", "-b", "main", "ActivityManager:V", "*:V" };

			logcat = Runtime.getRuntime().exec(commandLine);
			// The second argument is the reader's buffer size in characters.
			reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()), 5000);
			String line = "";
			while ((line = reader.readLine()) != null) {
				log.append(line);
				log.append('\n');
			}
			// Returning here still runs the finally block, so the reader is closed and the process
			// destroyed before the caller gets the text.
			return log.toString();
		} catch (IOException e) {
			LogAdapter.trace("Error dumping ADB Logs", e);
		} finally { // close the stream
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException i) {
					LogAdapter.trace("Error dumping ADB Logs", i);
				}
			}
			if (logcat != null) {
				logcat.destroy();
			}
		}
		// Reached only after an IOException from starting logcat or reading its output.
		return ""; // no ADB logs for some reason, just dump empty string
	}
	
	private void deleteTempLogFile(){
		 File file = new File(LOG_FILE_PATH); 
		    if(file.exists()){
		     file.delete();
		}
	}

	/**
	 * This async task is used for submitting the users feedback to the server.
	 **/
	public class SubmitFeedbackAsyncTask extends
			AsyncTask<String, Void, Boolean> {

		/**
		 * Stays false if submitFeedback throws, which leads to the failure toast.
		 */
		boolean result = false;

		@Override
		protected Boolean doInBackground(String... params) {

			try {
				LogAdapter.debug(TAG,"---------------------------------------------------");
				LogAdapter.debug(TAG,"Android Mobile Care " + MCController.getInstance().getAppVersion(MobileCare.app));
				LogAdapter.debug(TAG,"Android version: " + Build.VERSION.RELEASE);
				LogAdapter.debug(TAG,"Android device model: " + Build.MODEL);
				LogAdapter.debug(TAG,"---------------------------------------------------");
 
				// The parameters are, in order: type, comment and log path. A non-empty path gets
				// the logcat dump appended before submitFeedback receives it. The boolean from
				// appendADBLogs is ignored, so submission goes ahead even if the append failed.
				if (params[2].length() > 0) {
					FeedbackFragment.appendADBLogs(params[2]);
				}
				// Only this call's return value can turn the result true.
				result = MCController.getInstance().submitFeedback(params[0],
						params[1], params[2]);
			} catch (NetworkException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On success, clears the comment box and empties and deletes the log file, so the next
			// bug report starts from fresh logs. On failure, the file keeps the appended dump.
			if (!result) {
				Toast.makeText(actContext, R.string.feedback_failed, Toast.LENGTH_LONG)
						.show();
			} else {
				Toast.makeText(actContext, R.string.feedback_submitted, Toast.LENGTH_LONG).show();
				mComments.setText("");
				LogAdapter.debug(TAG, "onPostExecute: Removing log after feedback");
				LogAdapter.emptyLogFile();
				LogAdapter.deleteLogFile();
			}

			// The progress dialog is closed on success and on failure alike.
			if (mFeedbackUserDialog != null && mFeedbackUserDialog.isShowing()) {
				mFeedbackUserDialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// If a dialog from an earlier submission is still showing, it is reused. Its cancel
			// button cancels whatever task mFeedBackAsyncTask holds, which is the most recently
			// created one.
			if (mFeedbackUserDialog != null && mFeedbackUserDialog.isShowing()) {
				return;
			}
			mFeedbackUserDialog = new MCCustomDialog(actContext,MCCustomDialog.TYPE_PROGRESS,
					false, R.string.feedback_title, R.string.feedback_progress);
			mFeedbackUserDialog.setConfirmationText(R.string.cancel);
			mFeedbackUserDialog.setOnConfirmationListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					MCUtil.performClickVibrate();
					mFeedbackUserDialog.dismiss();
					// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so no
					// result toast appears and the log file is kept.
					mFeedBackAsyncTask.cancel(true);

				}
			});
			mFeedbackUserDialog.show();
		}

	}

	@Override
	public void onClick(View v) {
		MCUtil.performClickVibrate();
		// This listener is shared by the type button, which hides the keyboard and opens the
		// popup, and the popup's cancel label, which closes the popup without committing
		// tempPosition.
		switch (v.getId()) {
		case R.id.feedback_screen_type:
			MCUtil.hideKeyboard(actContext,btnFeedbackType);
			selectFeedBackTypePopUp();
			break;
		case R.id.feedback_cancel:
			mFeedbackTypePopup.dismiss();
			break;
		}
	}

	public class GetDiagnoseReport extends AsyncTask<Void, Void, DiagnosticReport> {
		SIPAdapter sipAdapter;
		public GetDiagnoseReport() {
			// Fetched when the task is constructed, so the pre- and post-execute hooks can use the
			// same adapter.
			this.sipAdapter = SIPAdapter.getInstance(actContext);
		}

		@Override
		protected DiagnosticReport doInBackground(Void... params) {
			DiagnosticReport diagnoseReport = null;
			// Runs on a pool thread. A null return is handled in onPostExecute.
			diagnoseReport = MCController.getInstance().diagnose(true);
			return diagnoseReport;
		}

		@Override
		protected void onPostExecute(DiagnosticReport diagnoseReport) {
			super.onPostExecute(diagnoseReport);
			if (diagnoseReport == null) {
				LogAdapter.error(TAG, "FeedbackFragment No Dignose Report Found");
			} else {
				diagnosticReport = diagnoseReport;
				LogAdapter.debug(TAG, "FeedbackFragment Diagnose result "
						+ new Gson().toJson(diagnoseReport));
			}
			// Clears the forced-busy flag set in onPreExecute, whether or not a report arrived, so
			// the flag is set only while the diagnosis runs.
			sipAdapter.setForcedBusyStatus(false);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			sipAdapter.setForcedBusyStatus(true);
		}

	}
	

}
