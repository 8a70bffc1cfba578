/*
 * Shows the PCR conference details held by MCController and starts a call to that conference from
 * the audio or video button. onCreateView sets up the toolbar, onStart looks up the views and
 * fills them once, and onClick hands off to placeConference. placeConference rereads the details
 * from the controller and the numbers from the text fields. MCLicenseManager.isNativeDialerEnabled
 * decides both the audio button's label and which call screen is started.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.MCCallScreen;
import com.fenranex.aconyx.mc.view.MyMeetingNativeCallScreen;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.mmc.MyMeeting;

public class PCRFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = "PCRFragment";
	private TextView conferenceId, dialNumber, organiserPin, partyPin;
	private Activity actContext;
	private Button btnAudioCall, btnVideoCall;
	private String mConfType;
    private Toolbar toolbar;

	public PCRFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pcr_screen_layout, container,
				false);

        toolbar = (Toolbar)view.findViewById(R.id.secondary_toolbar);
        toolbar.setTitle(R.string.lbl_pcr);

        // Tablets get the meeting menu with the done item hidden, and phones get a back arrow;
        // cancel and back both close the activity.
        if(MobileCare.sIsTablet) {
			toolbar.inflateMenu(R.menu.meeting_menu);
			toolbar.getMenu().findItem(R.id.action_done).setVisible(false);
			toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if(item.getItemId()==R.id.action_cancel){
						actContext.finish();
					}
					return false;
				}
			});
		} else {
			toolbar.setTitleTextColor(getResources().getColor(R.color.white));
			toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_black_24dp);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MCUtil.performClickVibrate();
					actContext.finish();
				}
			});
		}

		LogAdapter.debug(TAG, "In PCRFragment");
		return view;
	}

	@Override
	public void onAttach(Activity actContext) {
		super.onAttach(actContext);
		this.actContext = actContext;
	}

	@Override
	public void onStart() {
		super.onStart();
		// initViews sets conferenceId, so the lookup and filling happen only on the first start,
		// and later starts keep the text already shown.
		if (conferenceId == null) {
			initViews();
			mConfType = MCController.getInstance().getMeetingConferenceType();
			setConferenceDetails(MCController.getInstance().getPCRDetails());
		}
	}

	/**
	 * Views are found through the activity, which works because the fragment's inflated layout is
	 * attached to it by onStart.
	 */
	private void initViews() {
		conferenceId = (TextView) actContext.findViewById(R.id.conference_id);
		dialNumber = (TextView) actContext.findViewById(R.id.dial_number);
		organiserPin = (TextView) actContext.findViewById(R.id.organiser_pin);
		partyPin = (TextView) actContext.findViewById(R.id.party_pin);

		btnAudioCall = (Button) actContext.findViewById(R.id.btn_audio_call);
		btnAudioCall.setOnClickListener(this);

		btnVideoCall = (Button) actContext.findViewById(R.id.btn_video_call);
		btnVideoCall.setOnClickListener(this);
	}

	private void setConferenceDetails(MyMeeting meetingDetails) {
		if (meetingDetails != null) {
			dialNumber.setText(meetingDetails.getAccessNumber());
			conferenceId.setText(meetingDetails.getConferenceId());
			organiserPin.setText(meetingDetails.getAdminPin());
			partyPin.setText(meetingDetails.getPartyPin());

			// With the native dialer on, the audio button is relabelled as a join button and the
			// video button keeps its layout visibility. Otherwise the video button is shown only
			// when the controller's conference type and the meeting's type both equal Audio/Video,
			// ignoring case.
			if (MCLicenseManager.isNativeDialerEnabled())
				btnAudioCall.setText(R.string.join_meeting);
			else if (mConfType != null && mConfType.equalsIgnoreCase("Audio/Video") 
					&& meetingDetails.getConferenceType().equalsIgnoreCase("Audio/Video"))
				btnVideoCall.setVisibility(View.VISIBLE);
		}
	}

	private void placeConference(boolean isVideoCall) {
		// Values come from the text fields filled by setConferenceDetails, with surrounding spaces
		// trimmed.
		String confId = conferenceId.getText().toString().trim();
		String adminPin = organiserPin.getText().toString().trim();
		String partyPinnumber = partyPin.getText().toString().trim();
		String dialnumber = dialNumber.getText().toString().trim();

		// The details are fetched again, and a null result means neither branch starts a call.
		MyMeeting meetingDetails = MCController.getInstance().getPCRDetails();
		if (MCLicenseManager.isNativeDialerEnabled()) {
			if (meetingDetails != null) {
				MyMeetingNativeCallScreen.actionMeetingNativeCall(actContext,
						confId, adminPin, dialnumber, meetingDetails.getTitle());
			}
		} else {
			// Builds the dial string for the call screen: dial number 100, conference 4321 and
			// organiser PIN 99 become 100#4321#99.
			dialnumber = dialnumber + "#" + confId + "#" + adminPin;
			if (meetingDetails != null) {
				// Both branches pass isVideoCall for the two video arguments, so only that flag
				// tells the call screen which button was pressed.
				if (isVideoCall) {
					MCCallScreen.actionOutgoingCall(actContext, isVideoCall,
							isVideoCall, meetingDetails.getTitle(), dialnumber,
							confId, adminPin, partyPinnumber, true);
				} else {
					MCCallScreen.actionOutgoingCall(actContext, isVideoCall,
							isVideoCall, meetingDetails.getTitle(), dialnumber,
							confId, adminPin, partyPinnumber, true);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		MCUtil.performClickVibrate();
		int id = v.getId();
		if (id == R.id.btn_audio_call) {
			placeConference(false);
		} else if (id == R.id.btn_video_call) {
			placeConference(true);
		}
	}
}
