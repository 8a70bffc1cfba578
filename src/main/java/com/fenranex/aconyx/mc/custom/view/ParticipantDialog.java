/*
 * Dialog fragment that shows a conference's participants, fetched off the main thread. onStart
 * binds the views and reads the conference id and pin from the arguments. onResume then starts a
 * timer that re-fetches on the UI thread every 20 seconds, and the refresh icon starts the same
 * fetch on demand. Each result either closes the dialog with a toast or updates the header and the
 * list adapter. Cancel and back notify the host activity when it implements DialogCancelListener.
 */
package com.fenranex.aconyx.mc.custom.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.fragments.AudioCallScreenFragment;
import com.fenranex.aconyx.mc.view.helper.MCParticipantAdapter;
import com.fenranex.aconyx.mcf.mmc.ConferenceDetails;
import com.fenranex.aconyx.mcf.mmc.MyMeetingsException;

import java.util.Timer;
import java.util.TimerTask;

public class ParticipantDialog extends DialogFragment implements View.OnClickListener {
	private static final String TAG = ParticipantDialog.class.getSimpleName();

	/**
	 * Cached so the window is set up only once; dismissDialog and onClick close this same
	 * instance.
	 */
	private Dialog dialog;
	private Activity activity;
	/**
	 * Stays null unless the host activity implements the interface, and then cancel notifications
	 * are skipped.
	 */
	private DialogCancelListener mDialogCancel;

	/* Participants */
	private TextView participantHeader;
	private View view;
	private String conferenceId;
	private String conferencePin;
	private RelativeLayout headerLayout;
	private View separator;

	private ListView listView;
	/**
	 * Created on the first successful result; later results only replace its data.
	 */
	private MCParticipantAdapter participantAdapter = null;
	/**
	 * A new timer is made in each onResume and cancelled in onPause.
	 */
	private Timer mListRefreshTimer;
	private Animation rotation;

	/* Back button views */
	private FrameLayout layoutBack;
	private ImageView back;
	private FrameLayout layoutRefresh;
	private ImageView refresh;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Kept in a field because initViews finds all child views through it.
		view = inflater.inflate(R.layout.participant_dialog, null);
		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (dialog == null) {
			dialog = super.onCreateDialog(savedInstanceState);

			Window window = dialog.getWindow();
			window.requestFeature(Window.FEATURE_NO_TITLE);

			// The fullscreen flag is set only while the audio call screen is not visible.
			if (!AudioCallScreenFragment.isScreenVisible) {
				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
			}

			window.setBackgroundDrawableResource(R.drawable.background_participant_dialog);
		}
		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		try {
			// A host that does not implement the interface raises ClassCastException, which is
			// swallowed and leaves the listener null.
			mDialogCancel = (DialogCancelListener) activity;
		} catch (ClassCastException e) {
		}
	}

	public interface DialogCancelListener {
		void setCancel();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (mDialogCancel != null) {
			mDialogCancel.setCancel();
		}
	}

	@Override
	public void setStyle(int style, int theme) {
		// Ignores the requested style and always uses STYLE_NO_FRAME; only the theme is passed
		// through.
		super.setStyle(STYLE_NO_FRAME, theme);
	}

	@Override
	public void onResume() {
		super.onResume();

		mListRefreshTimer = new Timer();
		// A delay of 0 fetches as soon as the dialog resumes, then every 20000 ms. The timer
		// thread posts to the UI thread because toasts and task start must run there.
		mListRefreshTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// While the id or pin is missing, each tick shows a toast instead of
						// fetching.
						if (isDataValid()) {
							showParticipantList();
						}
					}
				});
			}
		}, 0, 20000);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Cancelling stops future ticks, but a fetch already started still finishes and delivers
		// its result.
		if (mListRefreshTimer != null) {
			mListRefreshTimer.cancel();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		initViews();

		Bundle bundle = getArguments();
		if (bundle != null) {
			// Missing keys leave the fields null, which isDataValid then rejects.
			conferenceId = bundle.getString("confId");
			conferencePin = bundle.getString("partyPin");
		}
	}

	private void initViews() {
		participantHeader = (TextView) view.findViewById(R.id.part_header);
		listView = (ListView) view.findViewById(R.id.list_view);
		headerLayout = (RelativeLayout) view.findViewById(R.id.header_layout);

		back = (ImageView) view.findViewById(R.id.back);
		back.setOnClickListener(this);

		layoutBack = (FrameLayout) view.findViewById(R.id.layout_back);
		layoutBack.setOnClickListener(this);

		layoutRefresh = (FrameLayout) view.findViewById(R.id.refresh_layout);
		layoutRefresh.setOnClickListener(this);

		refresh = (ImageView) view.findViewById(R.id.refresh);
		separator = view.findViewById(R.id.separator);

		// Tapping the icon vibrates and starts the spin. It disables both refresh controls until
		// onPostExecute re-enables them on a successful result.
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MCUtil.performClickVibrate();
				activity.runOnUiThread(new Runnable() {
					public void run() {
						rotation = AnimationUtils.loadAnimation(activity, R.anim.rotate);
						// fillAfter holds the last rotated frame until clearAnimation is called.
						rotation.setFillAfter(true);
						refresh.startAnimation(rotation);
						refresh.setEnabled(false);
						layoutRefresh.setEnabled(false);

						showParticipantList();
					}
				});

			}
		});
	}

	/**
	 * Fetches the conference details on a worker thread; params[0] is the conference id and
	 * params[1] the pin.
	 */
	private class ShowParticipantsList extends AsyncTask<String, Void, ConferenceDetails> {
		private ConferenceDetails confDetails;

		@Override
		protected ConferenceDetails doInBackground(String... params) {
			try {
				// On failure the stack trace is printed and the result stays null, which
				// onPostExecute treats as a connection error.
				confDetails = MCController.getInstance().getCurrentConfList(params[0], params[1]);
			} catch (MyMeetingsException e) {
				e.printStackTrace();
			}

			return confDetails;
		}

		@Override
		protected void onPostExecute(ConferenceDetails confDetails) {
			super.onPostExecute(confDetails);

			// A null result closes the dialog and shows the server error and internet messages
			// joined by ". ".
			if (confDetails == null) {
				dismissDialog();
				Toast.makeText(activity,
						activity.getString(R.string.server_connection_error) + ". " +
								activity.getString(R.string.internet_down_msg),
						Toast.LENGTH_LONG).show();
				return;
			}

			// Any non-null status counts as an error. A status beginning with "Invalid key" shows
			// a localized message; any other status text is shown as it is.
			if (confDetails.getResponseStatus() != null) {
				dismissDialog();
				if (confDetails.getResponseStatus().startsWith("Invalid key")) {
					Toast.makeText(activity, R.string.err_msg_invalid_key, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(activity, confDetails.getResponseStatus(), Toast.LENGTH_LONG).show();
				}
				return;
			}

			// The refresh controls are re-enabled only here, since both error paths close the
			// dialog instead.
			refresh.setEnabled(true);
			layoutRefresh.setEnabled(true);
			// rotation stays null until the refresh icon has been tapped once.
			if (rotation != null) {
				refresh.clearAnimation();
			}

			// Show Conference details
			showConferenceDetails(confDetails);
		}

	}

	public void showParticipantList() {
		// Runs on the thread pool executor, so a timer fetch and a button fetch can overlap
		// instead of queueing.
		new ShowParticipantsList().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, conferenceId, conferencePin);
	}

	private boolean isDataValid() {
		// The value is trimmed, so a whitespace-only id or pin counts as missing.
		if (conferenceId == null || conferenceId.trim().isEmpty()) {
			Toast.makeText(activity, R.string.msg_null_conference_id, Toast.LENGTH_LONG).show();
			return false;
		}

		if (conferencePin == null || conferencePin.trim().isEmpty()) {
			Toast.makeText(activity, R.string.msg_null_conference_pin, Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}

	/**
	 * Does nothing if the dialog was never created or is not showing; any exception from dismiss
	 * is printed and swallowed.
	 */
	private void dismissDialog() {
		try {
			if (dialog == null || !dialog.isShowing()) {
				return;
			}

			dialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showConferenceDetails(ConferenceDetails confDetails) {
		// Header and separator are hidden only when there is no organizer id and no participants.
		// For example, a blank organizer with 0 participants gives GONE, a blank organizer with 2
		// gives VISIBLE, and any organizer id gives VISIBLE.
		if (confDetails.getOrganizerId() == null ||
				confDetails.getOrganizerId().trim().isEmpty()) {
			if (confDetails.getParticipantList().size() == 0) {
				headerLayout.setVisibility(View.GONE);
				separator.setVisibility(View.GONE);
			} else {
				headerLayout.setVisibility(View.VISIBLE);
				separator.setVisibility(View.VISIBLE);
			}
		} else {
			headerLayout.setVisibility(View.VISIBLE);
			separator.setVisibility(View.VISIBLE);
		}

		if (participantAdapter == null) {
			participantAdapter = new MCParticipantAdapter(activity,
					confDetails, conferenceId, conferencePin);

			listView.setAdapter(participantAdapter);
		} else {
			participantAdapter.updateParticipantList(confDetails);
		}
	}

	@Override
	public void onClick(View view) {
		MCUtil.performClickVibrate();

		int id = view.getId();
		// Back and its frame share this handler, which notifies the host and then closes the
		// dialog. Other clicked ids only vibrate.
		if (id == R.id.back || id == R.id.layout_back) {
			if (mDialogCancel != null) {
				mDialogCancel.setCancel();
			}

			dialog.dismiss();
		}
	}

}
