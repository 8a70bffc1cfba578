/*
 * Lets the user enter a meeting id and pin and join a conference by audio or, where allowed, by
 * video. onCreateView builds the toolbar, whose title depends on the login role and monitor
 * license state. On the first start of each instance, onStart reads the conference type and wires
 * the call buttons. A button click validates both fields, then JoinConferenceTask calls
 * MCController.joinConference on the thread pool behind a progress dialog. On success the task
 * opens either the native-dialer meeting screen or the in-app call screen, and an "Invalid key"
 * response starts the join again.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.MCCallScreen;
import com.fenranex.aconyx.mc.view.MyMeetingNativeCallScreen;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.mmc.MyMeeting;
import com.fenranex.aconyx.mcf.network.NetworkException;

public class JoinFragment extends Fragment implements View.OnClickListener{
	private final static String TAG = "JoinFragment";
	private Activity actContext;
	private String mConfType;
	private EditText meetingId, pin;
	private Button btnAudioCall,btnVideoCall;
	private Toolbar toolbar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.join_screen, container, false);
		toolbar = (Toolbar) view.findViewById(R.id.secondary_toolbar);
		toolbar.setTitle(R.string.join_meeting);

		// The appointment title is used only for a doctor login whose monitor feature is enabled
		// and not expired. Every other case keeps join_meeting.
		if(MCUtil.isLoginAsDoctor()){
			if(MCLicenseManager.isMonitorFeatureEnabled() && !MCLicenseManager.isPatientMonitorFeatureExpired()){
				toolbar.setTitle(R.string.join_appointment);
			}else{
				toolbar.setTitle(R.string.join_meeting);
			}
		}else{
			toolbar.setTitle(R.string.join_meeting);
		}

		toolbar.inflateMenu(R.menu.meeting_menu);
		Menu menu = toolbar.getMenu();
		MenuItem block = menu.findItem(R.id.action_cancel);
		MenuItem done = menu.findItem(R.id.action_done);
		// Only the cancel item is used from this menu; done stays hidden.
		done.setVisible(false);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId();
				// Cancel closes the hosting activity. On phones the item is hidden and the
				// navigation arrow does the same job.
				if (id == R.id.action_cancel) {
					actContext.finish();
				}
				return false;
			}
		});

		// On tablets the toolbar keeps its default title color and the cancel item, and gets no
		// navigation icon.
		if (!MobileCare.sIsTablet) {
			toolbar.setTitleTextColor(getResources().getColor(R.color.white));
			block.setVisible(false);
			toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_black_24dp);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					actContext.finish();
				}
			});
		}

		LogAdapter.debug(TAG, "In JoinFragment");
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		actContext = activity;
	}

	@Override
	public void onStart() {
		super.onStart();
		// meetingId doubles as an initialised flag, so the conference type is read and listeners
		// are attached only on the first start of this instance.
		if (meetingId == null) {
			mConfType = MCController.getInstance().getMeetingConferenceType();
			initViews();
		}
	}

	private void initViews() {
		// Views are looked up through the activity, not this fragment's view, so they are found
		// once onCreateView's layout is attached by the time onStart runs.
		meetingId = (EditText) actContext.findViewById(R.id.meeting_id);
		pin = (EditText) actContext.findViewById(R.id.pin);
		btnAudioCall = (Button) actContext.findViewById(R.id.btn_audio_call);
		btnAudioCall.setOnClickListener(this);
		btnVideoCall = (Button) actContext.findViewById(R.id.btn_video_call);
		btnVideoCall.setOnClickListener(this);

		// With the native dialer enabled, the audio button is relabelled and the video button
		// keeps its layout visibility. Otherwise video is shown only for the conference type
		// "Audio/Video", compared ignoring case.
		if(MCLicenseManager.isNativeDialerEnabled()){
			btnAudioCall.setText(R.string.join_meeting);
		}else if(mConfType!=null && mConfType.equalsIgnoreCase("Audio/Video")){
			btnVideoCall.setVisibility(View.VISIBLE);
		}

	}

	private boolean isDataValid() {
		// Whitespace-only input counts as empty. The meeting id is checked first, so at most one
		// toast appears.
		if (meetingId.getText().toString().trim().length() == 0) {
			Toast.makeText(actContext, R.string.err_msg_enter_meeting_id, Toast.LENGTH_SHORT).show();
			return false;
		} else if (pin.getText().toString().trim().length() == 0) {
			Toast.makeText(actContext, R.string.err_msg_enter_pin,Toast.LENGTH_SHORT).show();
			return false;
		}else{
			return true;
		}
	}

	/**
	 * One instance per join attempt, holding the trimmed id and pin taken from the fields at the
	 * moment of the click.
	 */
	public class JoinConferenceTask extends AsyncTask<String, Void, MyMeeting> {
		private boolean isVideo;
		private String conferenceId, pin,deviceName;
		private MCCustomProgressDialog conferenceProgressDialog;

		public JoinConferenceTask(String conferenceId, String pin,String deviceName,boolean isVideo) {
			this.conferenceId = conferenceId;
			this.pin = pin;
			this.deviceName = deviceName;
			this.isVideo = isVideo;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if(conferenceProgressDialog!=null && conferenceProgressDialog.isShowing()){
				return;
			}
			conferenceProgressDialog = new MCCustomProgressDialog(actContext, false,R.string.msg_creating_meet_now);
			conferenceProgressDialog.show();
		}

		@Override
		protected MyMeeting doInBackground(String... params) {
			MyMeeting myMeeting = null;
			try {
				myMeeting = MCController.getInstance().joinConference(conferenceId,pin,deviceName);
			} catch (NetworkException e) {
				// A network failure becomes a MyMeeting whose status is "Error: " plus the error
				// code value. onPostExecute then shows that status as a toast instead of the
				// generic connection message.
				myMeeting = new MyMeeting();
				myMeeting.setResponseStatus("Error: "+e.getNwErrorCode().getValue());
				LogAdapter.error("JoinConferenceTask", e.getNwErrorCode().getValue());
			}
			return myMeeting;
		}

		@Override
		protected void onPostExecute(final MyMeeting myMeeting) {
			if(conferenceProgressDialog!=null && conferenceProgressDialog.isShowing()){
				conferenceProgressDialog.dismiss();
			}
			// A null result arrives here only when joinConference returns null, because a caught
			// NetworkException already yields a non-null MyMeeting. Duration 0 is the value of
			// LENGTH_SHORT.
			if(myMeeting == null){
				Toast.makeText(
						actContext,
						actContext.getString(R.string.server_connection_error)
								+ ". "	+ actContext.getString(R.string.internet_down_msg), 0).show();
			} else if (myMeeting.getResponseStatus() != null) {
				// A non-null response status means the join did not succeed; success is signalled
				// by a null status.
				String response = myMeeting.getResponseStatus();
				if(response.startsWith("Invalid key")){
					// Starts a new task through joinConference, which re-reads the current field
					// contents.
					joinConference(isVideo);
				}else{
					Toast.makeText(actContext, myMeeting.getResponseStatus(),Toast.LENGTH_SHORT).show();
				}
			} else {
				if(MCLicenseManager.isNativeDialerEnabled()){
					MyMeetingNativeCallScreen.actionMeetingNativeCall(actContext, conferenceId, pin, myMeeting.getAccessNumber(),myMeeting.getTitle());
				}else{
					// The call screen gets the access number, conference id and pin joined by '#'.
					// For example, access number N, id 123 and pin 42 give "N#123#42"; isVideo is
					// passed for both video flags.
					String sessionInfo = myMeeting.getAccessNumber() + "#" + conferenceId + "#" + pin;
					MCCallScreen.actionJoinConferenceCall(actContext, isVideo, isVideo, myMeeting.getTitle(), sessionInfo, conferenceId, pin);
				}
			}
		}
	}

	private void joinConference(boolean isVideo) {
		String deviceName = MCFHelper.getDeviceId(actContext);
		// THREAD_POOL_EXECUTOR runs this join in parallel with other AsyncTasks instead of
		// queueing it on the default serial executor.
		new JoinConferenceTask(meetingId.getText().toString().trim(),
				pin.getText().toString().trim(), deviceName,isVideo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		if (viewId == R.id.btn_audio_call) {
			// Both buttons share the same validation; only the video flag passed to joinConference
			// differs.
			if (isDataValid()) {
				joinConference(false);
			}
		} else if (viewId == R.id.btn_video_call) {
			if (isDataValid()) {
				joinConference(true);
			}
		}
	}

}
