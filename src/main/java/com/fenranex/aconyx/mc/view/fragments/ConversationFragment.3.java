package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCAttechmentController;
import com.fenranex.aconyx.mc.controller.MCAudioController;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.ParcelableMap;
import com.fenranex.aconyx.mc.view.helper.MCConversationAdapter;
import com.fenranex.aconyx.mc.view.helper.MessageListeners;
import com.fenranex.aconyx.mc.view.helper.PatientListeners;
import com.fenranex.aconyx.mc.view.menu.OnAttachmentSelectListener;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.groupPolicy.GetRepliedMessageHelper;
import com.fenranex.aconyx.mcf.groupPolicy.response.Group;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.mmc.MyMeeting;
import com.fenranex.aconyx.mcf.pager.Message;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public class ConversationFragment extends Fragment implements View.OnClickListener, OnAttachmentSelectListener, MCConversationAdapter.OnCompleteMessageSelectListener, AdapterView.OnItemLongClickListener{

	// Final and changed only in place (clear, addAll, removeAll), because the adapter is built
	// once on this same list and must see every reload.
	private final ArrayList<Message> mConversationList = new ArrayList<Message>();
	private MCConversationAdapter mConversationListAdapter;
	private FrameLayout loadLayout;
	private ListView mConversationListView;
	private ToggleButton btnImportance;
	private EditText mMessageBox;
	private ImageView mImagePreview;
	private TextView mImagePreviewName;
	private String mImageName;
	private String mAudioPage;
	private boolean mIsImportant,
			mIsNewMessage,
			mIsMsgWhileOngoingCall,
			mIsBroadcastMessage;
	private HashMap<String, Contact> mRecipientMap;

	// Variables to store recipient details
	private String mRecipientId,
			mRecipientTitle,
			mRecipientFirstName,
			mRecipientLastName;
	private int mRecipientAwayStatus;
	private String mThreadId, fwdMsgId;
	private String mPatientId, mPatientMRN, mPatientName="", mReportId="",
			 mReportName="", mLabResultId="", mOrderType="", mOrderNumber="";
	private String mVisiDeviceType;

	private Activity actContext;

	private ActionMode actionMode;
	private Toolbar toolbar;
	private Group group;
	private String attachedTagName;

	// Audio preview controls
	private ProgressBar mPreviewAudioProgress;
	private Chronometer mPreviewMsgPlayTimer;
	private ToggleButton mPreviewPlayPauseBtn;
	private ToggleButton mPreviewBlutoothBtn;
	private ToggleButton mPreviewSpeakerBtn;
	private TextView mPreviewMsgAudioSize;
	private MCAudioController mAudioController;

	private int mCurrentDuration;
	private boolean isTagRemoved;
	private boolean alreadyShown;
	private MCAttechmentController mAttachmentController;

	private MessageListeners.OnMessageDetailsChosen mRecipientsCallback;
	private MessageListeners.OnMessageSelectedListener mTagTapCallback;
	private MessageListeners.OnMessageReply mMsgReplyCallback;
	private PatientListeners.OnReportViewingListener mPatReportViewingCallback;
	private PatientHomeFragment.OnAttachmentSelectedListener mPatientAttachmentSelectedCallback;
	private ContactListFragment.OnContactSelectedListener mContactSelectCallback;
	private ToneGenerator mNotificationSound;

	private MyMeeting meetingDetails;
	// Row to restore on the next list refresh, -1 when none is saved.
	private int curSelIndex = -1;
	private int currentSelectedItem = -1;

	private MenuItem messageInfoMenuItem,
			recallMenuItem,
			retryMenuItem,
			copyMenuItem,
			forwardMenuItem,
			msgReplyMenuItem;
	// Rows in the list adapter include one extra header row whenever this is non-zero.
	int unseenCount=0;
	int unseenHeaderPosition=0;
	private boolean firstRun = true;
	private TextView recipientsView;

	public void extractDataFromBundle(Bundle args) {

		if (mRecipientMap == null) {

			ParcelableMap parcelable = args.getParcelable("recipient_map");

			if (parcelable != null)
				mRecipientMap = parcelable.getMap();
		}

		unseenCount= args.getInt("KEY_UNSEEN_COUNT");

		mRecipientId = args.getString("recipient_id");

		mRecipientTitle = args.getString("contact_title");
		mRecipientFirstName = args.getString("contact_fname");
		mRecipientLastName = args.getString("contact_lname");

		// Means called for new conversation
		mIsNewMessage = args.getBoolean("new_message", false);

		if (args.containsKey("group_policy_message")){
			this.group = args.getParcelable("group_policy_message");
		} 

		mIsBroadcastMessage = args.getBoolean("broadcast_message", false);

		// Keep thread ID if already set
		if (mThreadId == null)
			mThreadId = args.getString("thread_id");

		args.getBoolean("draft_flag", false);
		// Keep importance if already set
		if( ! mIsImportant)
			mIsImportant =  args.getBoolean("importance", false);
		// Get flag whether this conversation opened from ongoing call
		mIsMsgWhileOngoingCall = args.getBoolean("message_while_ongoing_call", false);

		// Reset on every call, whatever the bundle holds.
		mRecipientAwayStatus = -1;

		// If patient ID is not set yet, get patient info
		if (mPatientId == null) {

			mPatientId = args.getString("patient_id");
			mPatientMRN = args.getString("patient_mrn");
			mPatientName = args.getString("patient_name");
			mReportId = args.getString("report_id");
			mReportName = args.getString("report_name");
			mLabResultId = args.getString("lab_result_id");
			mOrderType = args.getString("imaging_report_type");
			mOrderNumber = args.getString("imaging_report_no");
			mVisiDeviceType = args.getString("device_flag");
		}

		// If tag name is not set yet, get it
		if (attachedTagName == null) {

			attachedTagName = args.getString("tag_name");
		}

		// Set tag layout
		if (attachedTagName != null && ! isTagRemoved)
			displayTagLayout();

		// A single recipient_id replaces any map taken from the bundle with a one-entry map. The
		// args must carry either recipient_map or recipient_id, since the map size is read just
		// below.
		if (mRecipientId!=null){

			mRecipientMap=new HashMap<String, Contact>();
			mRecipientMap.put(mRecipientId, new Contact(mRecipientId,  mRecipientTitle,mRecipientFirstName,mRecipientLastName));
		}

		//set flag of Group thread according to no. of recipients.
		MCUtil.IS_GROUP_THREAD = mRecipientMap.size()!=1;

		if (mPatientId != null) {

			setPatientRecordPreview();
		}

		//get forwarded message ID
		fwdMsgId = args.getString("pager_id");		

		if (recipientsView != null)
			recipientsView.setText(getRecepientName());
	}

	private void setAudioViewListeners() {

		mPreviewPlayPauseBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Each toggle beeps and syncs the Bluetooth button to the current pairing state
				// before playing or stopping.
				mNotificationSound.startTone(ToneGenerator.TONE_PROP_BEEP);

				if (mAudioController.IsBluetoothPaired()) {

					mPreviewBlutoothBtn.setChecked(true);

				} else {

					mPreviewBlutoothBtn.setChecked(false);

				}

				if (isChecked) {
					//start playing audio file
					startPlaying(mPreviewAudioProgress, mPreviewMsgPlayTimer, mPreviewPlayPauseBtn, mPreviewBlutoothBtn, mPreviewSpeakerBtn, mPreviewMsgAudioSize);

				} else {
					//stop playing audio file
					try {

						mAudioController.stopPlayingAudio(mPreviewAudioProgress, mPreviewMsgPlayTimer, 
								mPreviewPlayPauseBtn, mPreviewBlutoothBtn, mPreviewSpeakerBtn);

					} catch (IOException e) {

						LogAdapter.trace("stopPlayingAudio",e);
					}
				}
			}
		});

		mPreviewMsgPlayTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {

			@Override
			public void onChronometerTick(Chronometer chronometer) {

				// set progressBar ticks according to audio file duration
				mPreviewAudioProgress.setProgress(mCurrentDuration - 1);

				mCurrentDuration++;
			}
		});

		//BLUETOOTH PAIRING CONNECTION SETTINGS

		mPreviewBlutoothBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				MCAudioController mAudioController = MCAudioController.getInstance();

				if (isChecked) {

					// Bluetooth and speaker are exclusive, so turning one on unchecks the other.
					// An unpaired device reverts the button, which calls this listener again with
					// false and stops Bluetooth output.
					if (mAudioController.IsBluetoothPaired()) {
						//start BT 
						mPreviewSpeakerBtn.setChecked(false);

						mAudioController.startBtSpeaker(actContext);

						mPreviewBlutoothBtn.setBackgroundResource(R.drawable.ic_bluetooth_black_24dp);

					} else {

						mPreviewBlutoothBtn.setChecked(false);
					}

				} else {
					//stop BT 
					mAudioController.stopBtSpeaker(actContext);

					mPreviewBlutoothBtn.setBackgroundResource(R.drawable.ic_bluetooth_disabled_black_24dp);
				}
			}
		});

		// The first icon reflects pairing at setup time, before any toggle.
		if (mAudioController.IsBluetoothPaired()) {

			mPreviewBlutoothBtn.setBackgroundResource(R.drawable.ic_bluetooth_black_24dp);

		} else {

			mPreviewBlutoothBtn.setBackgroundResource(R.drawable.ic_bluetooth_disabled_black_24dp);
		}

		//LOUD-SPEAKER SETTINGS

		mPreviewSpeakerBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				MCAudioController mAudioController = MCAudioController.getInstance();

				// Turning the speaker on unchecks Bluetooth, whose listener then stops Bluetooth
				// output.
				if (isChecked) {
					//set speaker button
					mPreviewBlutoothBtn.setChecked(false);

					mAudioController.startSpeakerPhone(actContext);

					mPreviewSpeakerBtn.setBackgroundResource(R.drawable.ic_volume_up_black_24dp);

				} else {
					//set speaker button
					mAudioController.stopSpeakerPhone(actContext);

					mPreviewSpeakerBtn.setBackgroundResource(R.drawable.ic_volume_off_black_24dp);		

				}	
			}
		});
	}

	@Override
	public void onSingleClick(int position, View v) {

		if(actionMode == null)
			return;

		currentSelectedItem = position;

		addMessageToSelection(position, v);

		updateActionMenu();
	}

	// All selected checks the select-all item. None selected ends action mode. One selected shows
	// that message's own actions. Several selected shows the count as the title and hides every
	// action that needs a single message.
	private void updateActionMenu() {

		int totalCount = mConversationListAdapter.getSelectedMessages().size();

		if (totalCount == mConversationList.size())
			handleSelectAllMenuItem(true);
		else 
			handleSelectAllMenuItem(false);

		if (totalCount == 0) {
			if (actionMode != null)
				actionMode.finish();
		}
		else if(totalCount ==1)
			showRespectiveActionMenu();
		else {
			actionMode.setTitle(totalCount+"");

			copyMenuItem.setVisible(false);
			forwardMenuItem.setVisible(false);
			recallMenuItem.setVisible(false);
			retryMenuItem.setVisible(false);
			messageInfoMenuItem.setVisible(false);
			msgReplyMenuItem.setVisible(false);
		}	
	}

	@Override
	public void onLongClick(int position, View v) {

		// A long press starts action mode only when none is running and the row is not the unseen
		// header.
		if(actionMode!=null)
			return;

		if(unseenCount!=0 && unseenHeaderPosition==position)
			return;

		currentSelectedItem = position;
		addMessageToSelection(position, v);
		toolbar.startActionMode(actionModeCallback);

	}

	// The adapter shows an unseen header row that has no entry in mConversationList, so rows below
	// it sit one index higher than their message. The shift is tested against currentSelectedItem,
	// which both click handlers set to the same position just before calling this.
	public void addMessageToSelection(int position, View v){

		// Skip the unseen header row when it lies before the selected item
		if(unseenCount!=0 && currentSelectedItem>unseenHeaderPosition)
			position=position-1;

		Message message = mConversationList.get(position);
		if(message == null)
			return;

		mConversationListAdapter.addRemoveMessageToSelection(message, v);
	}

	private boolean isBroadcastConversationView() {

		// Broadcast threads are recognised only by "_broadcast_" inside the thread ID. A null ID
		// counts as not broadcast.
		if (mThreadId == null || ! mThreadId.contains("_broadcast_"))
			return false;

		return true;
	}

	private void showConversationsList() {
		sortByTime();

		//show policy group message
		if(mThreadId.contains("_policy_group")){

			if(mConversationList!=null && mConversationList.size()>0){

				group = mConversationList.get(mConversationList.size()-1).getGroupMessageDetails(); 

				//refreshing group user list
				if( mConversationList.get(mConversationList.size()-1).getResponseStatus() == 5
						&& isPolicyGroupAndLicenced()){
					updateGroupUserList();
				}

				// Group policy is applied before ignored messages are dropped, so it still sees
				// them.
				handleGroupPolicy();

				List<Message> ignoredMsgList = new ArrayList<Message>();

				for(Message ignoredMsgs : mConversationList){

					if(ignoredMsgs.isIgnoredMessage())
						ignoredMsgList.add(ignoredMsgs);
				}

				// Removed after the loop rather than inside it, which would throw
				// ConcurrentModificationException on the list being iterated.
				mConversationList.removeAll(ignoredMsgList);				
			}			
		}

		if(mConversationList.size() > 0 ) {

			// Once the thread holds any message, it no longer counts as a new conversation.
			if (mIsNewMessage) mIsNewMessage = false;
		}

		// Create the list adapter if not available
		if (mConversationListAdapter == null) {

			mConversationListAdapter = new MCConversationAdapter(actContext, mConversationList, extractRecipientIdList(), 
					false, mTagTapCallback, mRecipientsCallback, mMsgReplyCallback, mPatientAttachmentSelectedCallback, 
					mPatReportViewingCallback, false, isBroadcastConversationView(), mContactSelectCallback, unseenCount, this);

		}

		//Set group to adapter.
		mConversationListAdapter.setGroup(group);
		mConversationListAdapter.notifyDataSetChanged();

		//click on reply body.
		mConversationListAdapter.setOnRepliedMessageClickListener(new MCConversationAdapter.OnRepliedMessageClickListener() {
			@Override
			public void onRepliedMessageClick(final Message message, int position) {

				try {
					// If the replied message is already complete locally, jump to it straight
					// away. Otherwise fetch it first, reload the thread, then jump.
					if (message.getRepliedMessage() != null && message.getRepliedMessage().getMessage() != null
							&& message.getRepliedMessage().getFirstName() != null)
						moveToReplyPosition(message);
					else {

						//get replied message and move to reply message position
						new GetRepliedMessageHelper(actContext, new String[]{message.getReplyPolicyPagerId()}, new GetRepliedMessageHelper.OnRepliedMessageRecieveListener() {
							@Override
							public void onSuccess(List<Message> messages) {

								fetchThreadConversations(mThreadId);
								moveToReplyPosition(message);
							}

							@Override
							public void onError(String error) {

								Toast.makeText(actContext, error, Toast.LENGTH_SHORT).show();
							}
						}).execute();

					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		mConversationListView.setOnItemLongClickListener(this);
		mConversationListView.setAdapter(mConversationListAdapter);

		// -1 means no saved position, so scroll to the bottom. A saved index is used once and then
		// cleared.
		if (curSelIndex == -1)
			mConversationListView.setSelection(mConversationListAdapter.getCount());
		else {

			mConversationListView.setSelection(curSelIndex);
			curSelIndex = -1;
		}		

		// When there are unseen messages, the unseen header takes priority over the position
		// chosen above.
		if(unseenCount!=0){
			updateCountAndPosition(unseenCount);
			mConversationListView.setSelection(unseenHeaderPosition);

		}	

		MCController.getInstance().updateNotificationBadge(); 
	}

	private void updateCountAndPosition(int unseenCount) {
		this.unseenCount=unseenCount;
		// The header sits just above the newest unseenCount messages. For example, 10 messages
		// with 3 unseen puts the header at row 7.
		unseenHeaderPosition= mConversationList.size()-unseenCount;

	}

	private void setFowardedMessageView() {

		// Runs at most once per fragment instance, so the draft is not filled in again.
		if(alreadyShown)
			return;

		alreadyShown = true;

		// Get Mobile Care storage
		Message msg = null;
		try{
			msg = MobileCare.getMCStorage().getMessageDetails(fwdMsgId);
		}catch (UnavailableStorageException e) {

			LogAdapter.trace("setFowardedMessageView", e);
		}

		// A missing ID means local storage has no copy, so the server copy is tried next.
		if (msg.getId() == null){
			try{
				msg = MobileCare.getMCStorage().getServerMessageDetails(fwdMsgId);
			} catch (UnavailableStorageException e) {

				LogAdapter.trace("setFowardedMessageView", e);

			}

		}

		// If no details found, return, with toast
		if (msg.getId() == null) {

			Toast.makeText(actContext, R.string.msg_not_found, Toast.LENGTH_LONG).show();
			return;
		}

		meetingDetails = msg.getMeetingDetails();
		// Get only first tag name available
		ArrayList<String> tagList = msg.getTagList();

		if (tagList.size() > 0) {

			attachedTagName = tagList.get(0);
			displayTagLayout();
		}

		// Get urgency, set msg importance and button icon accordingly
		if (msg.getPriority().equalsIgnoreCase("CRITICAL")) {

			mIsImportant = true;

			btnImportance.setBackgroundResource(R.drawable.ic_alert_warning_red_18dp);
			btnImportance.setChecked(true);
		}

		// Get message text
		mMessageBox.setText(msg.getMessage());

		// If image attachment present, show its preview
		if (msg.getImageAttId() != null && ! msg.getImageAttId().equals("")) {

			// Keeps only the last path segment, for example "a/b/img.jpg" gives "img.jpg".
			String[] split = msg.getImageAttId().split("/");
			mImageName = split[split.length -1];

			// Set image bitmap, get from downloads storage dir
			String filePath = MCConstants.DOWNLOAD_FILE_PATH;
			String fileName = null;

			File file = null;

			try {
				fileName = mAttachmentController.sanitizeImagePath(filePath, mImageName);

				file = new File(fileName);
			} catch (IOException e) {

				e.printStackTrace();
			}

			// If image file downloaded, copy to uploads storage dir
			if (file != null && file.exists()) {

				try {
					fileName = mAttachmentController.sanitizeImagePath(MCConstants.UPLOAD_FILE_PATH, mImageName);

					MCUtil.copyFile(file, new File(fileName));

				} catch (IOException e) {

					e.printStackTrace();
				}

			} else { // Else if image file not downloaded, set file path to uploads dir
				filePath = MCConstants.UPLOAD_FILE_PATH;

				try {
					fileName = mAttachmentController.sanitizeImagePath(filePath, mImageName);

					file = new File(fileName);

				} catch (IOException e) {

					e.printStackTrace();
				}
			}

			// In the downloaded case filePath still names the downloads dir, so the thumbnail is
			// read from there.
			if (file != null && file.exists()) {

				try {
					if (mAttachmentController.openAttachmentThumb(filePath, mImageName) == null)
						mImagePreview.setImageResource(R.drawable.ic_img_attachment);
					else
						mImagePreview.setImageBitmap(mAttachmentController.openAttachmentThumb(filePath, mImageName));

				} catch (IOException e) {

					e.printStackTrace();
				}

			} else
				mImagePreview.setImageResource(R.drawable.ic_img_attachment);

			mImagePreviewName.setText(mImageName);

			setImagePreview();

		} else if(msg.getVoiceMessageId() != null && ! msg.getVoiceMessageId().equals("")) {

			String[] split = msg.getVoiceMessageId().split("/");
			mAudioPage = split[split.length -1];

			setAudioPreview();

		} else if(msg.getPatientReportAttachment() != null) {

			EChartReportAttachment patientReportAttachment = msg.getPatientReportAttachment();

			mPatientId = patientReportAttachment.getPatientId();

			mPatientMRN = patientReportAttachment.getPatientMRN();
			mPatientName = patientReportAttachment.getPatientName();
			mReportId = patientReportAttachment.getReportId();
			mReportName = patientReportAttachment.getReportName();
			mLabResultId = patientReportAttachment.getLabResultId();
			mOrderType = patientReportAttachment.getReportOrderType();
			mOrderNumber = patientReportAttachment.getReportOrderNumber();
			mVisiDeviceType = patientReportAttachment.getmVisiDevice();

			setPatientRecordPreview();
		}
	}

	private void fetchThreadConversations(String threadId) {

		try {

			mConversationList.clear();
			mConversationList.addAll(MobileCare.getMCStorage().getThreadConversations(threadId));
			// The loading layout is only shown or hidden on the first fetch. Later reloads leave
			// it as it is.
			if (firstRun) {
				if (mConversationList.size() > 0) {
					loadLayout.setVisibility(View.VISIBLE);
				}else {
					loadLayout.setVisibility(View.GONE);
				}
				firstRun = false;
			}
			LogAdapter.debug("ConversationFragment", "Fetch Conversation");
			showConversationsList();

		} catch (UnavailableStorageException e) {

			LogAdapter.trace("fetchThreadConversations", e);
		}
	}

}
