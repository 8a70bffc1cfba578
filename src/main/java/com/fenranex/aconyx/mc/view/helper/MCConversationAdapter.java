/*
 * Backs a conversation list with one row per message, plus an optional header row that counts
 * unseen messages, and picks a sent or received row layout by comparing each sender id with the
 * logged-in user. getView reuses rows through a MessageRowHolder kept as the view tag, and
 * bindViews fills in text, image and report attachments, meeting times, reply previews and
 * delivery status. While any message is selected, most tappable parts hand the tap to the
 * selection listener instead of acting. Report and tag taps open patient chart screens through
 * handleEchartScreen, and voice rows are downloaded and then played through the shared audio
 * controller. Accept/decline and meeting-join run as AsyncTasks that update the row on the main
 * thread when they finish.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fenranex.aconyx.mc.MCLicenseManager;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCAttechmentController;
import com.fenranex.aconyx.mc.controller.MCAudioController;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.custom.view.MCCustomProgressDialog;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCStaticClasses.MessageRowHolder;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.UserAvtarDownloader;
import com.fenranex.aconyx.mc.view.MCCallScreen;
import com.fenranex.aconyx.mc.view.MCContactDetail;
import com.fenranex.aconyx.mc.view.MCImageViewer;
import com.fenranex.aconyx.mc.view.MCMessageReportScreen;
import com.fenranex.aconyx.mc.view.MCPatientClinicalNotes;
import com.fenranex.aconyx.mc.view.MCPatientDetails;
import com.fenranex.aconyx.mc.view.MCPatientHomeScreen;
import com.fenranex.aconyx.mc.view.MCPatientImagingDetail;
import com.fenranex.aconyx.mc.view.MCPatientImagingGroup;
import com.fenranex.aconyx.mc.view.MCPatientImagingReport;
import com.fenranex.aconyx.mc.view.MCPatientLabResult;
import com.fenranex.aconyx.mc.view.MCPatientLabResultDetail;
import com.fenranex.aconyx.mc.view.MCPatientLabResultHistory;
import com.fenranex.aconyx.mc.view.MCPatientMedication;
import com.fenranex.aconyx.mc.view.MCPatientVitalSignGraph;
import com.fenranex.aconyx.mc.view.MCPatientVitalSignTable;
import com.fenranex.aconyx.mc.view.MCPatientVitalSigns;
import com.fenranex.aconyx.mc.view.MCTagConversationScreen;
import com.fenranex.aconyx.mc.view.MyMeetingNativeCallScreen;
import com.fenranex.aconyx.mc.view.feature_monitor.PatientMonitorActivity;
import com.fenranex.aconyx.mc.view.feature_monitor.PatientMonitorOnGraphActivity;
import com.fenranex.aconyx.mc.view.feature_monitor.PatientMonitorOnTableActivity;
import com.fenranex.aconyx.mc.view.fragments.ContactListFragment;
import com.fenranex.aconyx.mc.view.fragments.PatientHomeFragment;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.echart.EChartReportAttachment;
import com.fenranex.aconyx.mcf.groupPolicy.GroupPolicy;
import com.fenranex.aconyx.mcf.groupPolicy.response.Group;
import com.fenranex.aconyx.mcf.helper.MCFHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.mmc.MyMeeting;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.pager.Message;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Rows are built from mData, and the position that getView and the listeners receive is a list
 * position that counts the unseen header row. It is not always an index into mData.
 */
public class MCConversationAdapter extends BaseAdapter {
    // to set on click listener for replied message
    private OnRepliedMessageClickListener onRepliedMessageClickListener;

    public void setOnRepliedMessageClickListener(OnRepliedMessageClickListener listener) {
        this.onRepliedMessageClickListener = listener;
    }


    /**
     * Receives taps on a row's reply preview. bindViews passes the row's own message, not the
     * message it replied to, along with the list position. The listener must be set before any
     * reply preview can be tapped, because the call is made without a null check.
     */
    public interface OnRepliedMessageClickListener {
        void onRepliedMessageClick(Message repliedMessage, int messagePosition);
    }


    private static final String TAG = "MCConversationAdapter";
    /**
     * Messages the user has marked in multi-select mode. Membership is checked with contains and
     * remove, so it follows Message.equals. While the list is non-empty, isSelectionModeOn sends
     * taps to the selection listener.
     */
    private final ArrayList<Message> selectedMessages;
    /**
     * Holds the caller's list itself, not a copy, so changes the caller makes appear after the
     * next notifyDataSetChanged. It is never null, because a null argument is replaced by an empty
     * list.
     */
    private final ArrayList<Message> mData;
    private final String mLoginUserId;
    private final Activity mActivity;
    private final boolean isTagConversationView;
    private final boolean isSearchMode;
    private final UserAvtarDownloader userAvtarDownloader;
    private final MCAttechmentController mAttachmentContoller;
    /**
     * Thumbnails keyed by the full attachment id, so a recycled row can show its image without
     * reading the file again. The constructor builds it in access order, and entries are only ever
     * added in this class.
     */
    private final HashMap<String, Bitmap> attachmentBitmapCache;
    private final boolean isBroadcastConversationView;
    private final OnCompleteMessageSelectListener completeMessageSelectListener;
    /**
     * While above zero, getCount adds one header row and getView shifts later messages by one.
     * notifyDataSetChanged resets it to zero, so any refresh removes the header.
     */
    private int unseenCount;
    /**
     * List position of the unseen header row. It is only read while unseenCount is above zero.
     */
    private int unseenHeaderPosition = 0;
    /**
     * Scratch reference that each getView call overwrites. The listeners capture the final copy
     * finalRowHolder instead, so a later getView cannot redirect them to another row.
     */
    private MessageRowHolder messageHolder;
    private String formatDate;
    private MessageListeners.OnMessageDetailsChosen msgRecipientCallback;
    private MessageListeners.OnMessageReply msgReplyCallback;
    private MessageListeners.OnMessageSelectedListener mTagTappedCallback;
    private PatientHomeFragment.OnAttachmentSelectedListener mAttSelCallback;
    private PatientListeners.OnReportViewingListener mPatReportViewingCallback;
    private ContactListFragment.OnContactSelectedListener mContactSelectCallBack;
    private ArrayList<String> mRecipientIdList;
    /**
     * Group whose policy id decides whether reply previews appear on sent messages (REPLY policy)
     * and whether received rows get a broadcaster label (BROADCAST policy). It stays null until
     * setGroup is called.
     */
    private Group group;
    private MCAudioController mAudioController;
    /**
     * Holder of the row whose audio was last started. When another row starts, it is used to stop
     * the earlier playback through its own progress bar, timer and toggles.
     */
    private MessageRowHolder previousRow;
    /**
     * Seconds of the current playback counted by the chronometer tick. It is static, so every
     * adapter instance shares it, and each play or stop toggle resets it to zero.
     */
    private static int mPlayingDuration;
    private LayoutInflater inflater;

    /**
     * Stores the callbacks and flags, and reads the logged-in user id once, so a later change of
     * user is not reflected in this adapter. Also sets the avatar placeholder on the shared
     * UserAvtarDownloader singleton.
     */
    public MCConversationAdapter(Activity activityContext, ArrayList<Message> list, ArrayList<String> recipientList,
                                 boolean isTagConversationView, MessageListeners.OnMessageSelectedListener onTagTappedListener,
                                 MessageListeners.OnMessageDetailsChosen recipientsCallBack, MessageListeners.OnMessageReply msgReplyCallback, PatientHomeFragment.OnAttachmentSelectedListener patientAttachmentCallback,
                                 PatientListeners.OnReportViewingListener onPatientReportViewingListener, boolean isSearchMode, boolean isBroadcastConversationView,
                                 ContactListFragment.OnContactSelectedListener onContactSelectedListener, OnCompleteMessageSelectListener completeMessageSelectListener) {
        selectedMessages = new ArrayList<>();
        // Every later mine/theirs decision compares sender ids against this value, ignoring case.
        mLoginUserId = MobileCare.getAppUser().getUserId();
        if (list != null) {
            mData = list;
        } else {
            mData = new ArrayList<>();
        }
        this.isBroadcastConversationView = isBroadcastConversationView;
        this.isTagConversationView = isTagConversationView;
        msgRecipientCallback = recipientsCallBack;
        this.msgReplyCallback = msgReplyCallback;
        mTagTappedCallback = onTagTappedListener;
        mAttSelCallback = patientAttachmentCallback;
        mPatReportViewingCallback = onPatientReportViewingListener;
        mContactSelectCallBack = onContactSelectedListener;
        this.isSearchMode = isSearchMode;
        mRecipientIdList = recipientList;
        mActivity = activityContext;
        this.completeMessageSelectListener = completeMessageSelectListener;
        // A single inflater is reused for the header, sent and received layouts.
        inflater = ((LayoutInflater) activityContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE));
        userAvtarDownloader = UserAvtarDownloader.getInstance();
        userAvtarDownloader.setPlaceholder(BitmapFactory.decodeResource(MobileCare.app.getResources(),
                R.drawable.avatar));

        mAttachmentContoller = MCAttechmentController.getInstance();
        // Initial capacity 5 and load factor 0.75; the third argument true orders iteration by
        // access rather than by insertion.
        attachmentBitmapCache = new LinkedHashMap<String, Bitmap>(5, 0.75f, true);

        mAudioController = MCAudioController.getInstance();
    }

    /**
     * Plays a short beep at volume 100 on the notification stream, before playback starts and
     * after it is stopped. Any exception from creating or starting the generator is printed and
     * ignored, so the beep is best effort.
     */
    private void playBeepTone() {
        try {
            final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
            // Released once the short beep has played; releasing at once would cut it off.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    toneGenerator.release();
                }
            }, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the first constructor, but also places the unseen header above the newest
     * unseenMessagesCount messages.
     */
    public MCConversationAdapter(Activity activityContext, ArrayList<Message> list, ArrayList<String> recipientList,
                                 boolean isTagConversationView, MessageListeners.OnMessageSelectedListener onTagTappedListener,
                                 MessageListeners.OnMessageDetailsChosen recipientsCallBack, MessageListeners.OnMessageReply msgReplyCallback, PatientHomeFragment.OnAttachmentSelectedListener patientAttachmentCallback,
                                 PatientListeners.OnReportViewingListener onPatientReportViewingListener, boolean isSearchMode, boolean isBroadcastConversationView,
                                 ContactListFragment.OnContactSelectedListener onContactSelectedListener,
                                 int unseenMessagesCount, OnCompleteMessageSelectListener completeMessageSelectListener) {
        this(activityContext, list, recipientList, isTagConversationView, onTagTappedListener, recipientsCallBack, msgReplyCallback, patientAttachmentCallback,
                onPatientReportViewingListener, isSearchMode, isBroadcastConversationView,
                onContactSelectedListener, completeMessageSelectListener);
        // The header sits just above the unseen messages at the end of the list. For example, 10
        // messages with 3 unseen give header position 7 and a count of 11; positions 0–6 show
        // messages 0–6, position 7 is the header, and positions 8–10 show messages 7–9.
        this.unseenCount = unseenMessagesCount;
        if (unseenCount > 0) {
            unseenHeaderPosition = mData.size() - unseenCount;
        }
    }

    /**
     * Returns the message count, plus one for the header row while unseenCount is above zero.
     */
    @Override
    public int getCount() {
        int count = 0;
        if (mData != null) {
            if (unseenCount == 0) {
                count = mData.size();
            } else {
                count = mData.size() + 1;
            }
        }
        return count;
    }

    /**
     * Clears the unseen header before refreshing. Every refresh, including clearSelection and
     * selectAll, therefore shows plain message rows only.
     */
    @Override
    public void notifyDataSetChanged() {
        unseenCount = 0;
        super.notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns either the unseen header or a message row. A recycled view is reused only when its
     * first child has the right mine/theirs layout. Click, toggle and chronometer listeners are
     * attached anew on every call, because a recycled row would otherwise keep listeners that
     * point at another message.
     */
    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // The header is always inflated fresh and never filled from convertView, so it carries no
        // MessageRowHolder tag.
        if (unseenCount > 0 && position == unseenHeaderPosition) {
            rowView = inflater.inflate(R.layout.conversation_unseen_header, null);
            TextView unseenMessageCount = (TextView) rowView.findViewById(R.id.unseen_count);
            if (unseenCount == 1) {
                unseenMessageCount.setText(unseenCount + mActivity.getString(R.string.unseen_message));
            } else {
                unseenMessageCount.setText(unseenCount + mActivity.getString(R.string.unseen_messages));
            }
            return rowView;
        }
        // A recycled header view cannot be cast into a message row layout, so it is dropped and a
        // new row is inflated below.
        if (rowView != null && rowView.getId() == R.id.unseen_header_layout) {
            rowView = null;
        }

        Message messageData = null;

        // Positions after the header point one slot past their message. With the header at 7,
        // position 8 reads mData.get(7).
        if (unseenCount > 0 && position > unseenHeaderPosition) {
            int messagePosition = position - 1;
            if (messagePosition < 0) {
                messagePosition = position;
            }

            if (mData.size() > 0) {
                messageData = mData.get(messagePosition);
            }
        } else {
            if (position >= 0 && mData.size() > 0) {
                messageData = mData.get(position);
            }
        }


        if (messageData != null) {
            // Sent and received rows use different layouts. Each FrameLayout root's first child id
            // tells which kind a recycled view is, so a mismatch forces a new inflate.
            if ((messageData.getSenderId()).equalsIgnoreCase(mLoginUserId)) {
                if (rowView == null
                        || ((FrameLayout) rowView).getChildAt(0).getId() == R.id.msg_row_their_layout) {
                    rowView = inflater.inflate(R.layout.conversation_row_mine, null);
                }
            } else {
                if (rowView == null
                        || ((FrameLayout) rowView).getChildAt(0).getId() == R.id.msg_row_our_layout) {
                    rowView = inflater.inflate(R.layout.conversation_row_their, null);
                }
            }

            // The background is set on every bind, so a reused row never keeps the highlight of a
            // message it showed earlier.
            if (selectedMessages.contains(messageData)) {
                rowView.setBackgroundResource(R.color.contact_filter_field_color);
            } else {
                rowView.setBackgroundResource(0);
            }

            final View parentView = rowView;

            // Both long press and single tap pass the list position and the row itself, and the
            // selection listener decides how to use them.
            rowView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    completeMessageSelectListener.onLongClick(position, parentView);
                    // Returning false reports the long click as not consumed to the view
                    // framework.
                    return false;
                }
            });

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    completeMessageSelectListener.onSingleClick(position, parentView);
                }
            });

            // A freshly inflated row has no tag yet. initialiseView looks up all its child views
            // once and stores them as the tag for later reuse.
            messageHolder = (MessageRowHolder) rowView.getTag();

            if (messageHolder == null) {
                messageHolder = new MessageRowHolder();
                View tempView = rowView;

                initialiseView(messageHolder, tempView);
            }
            final View rowV = rowView;
            final Message messageD = messageData;
            bindViews(messageHolder, messageData, position, parentView);

            // Final copy of the holder so the anonymous listeners below keep this row's views,
            // even after messageHolder is overwritten by later getView calls.
            final MessageRowHolder finalRowHolder = messageHolder;
            // Removes the label text from the displayed tag, then uses the first character: "*"
            // marks a patient measurement that opens a chart screen, and "#" marks a conversation
            // tag that opens that tag's conversation.
            messageHolder.messageTagText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MCUtil.performClickVibrate();
                    if (isSelectionModeOn(position, rowV)) return;
                    EChartReportAttachment patientAttachmentData = null;
                    String patientMeasurementsName = "";
                    // Removing the label string leaves just the tag text, such as "*Name" or
                    // "#Name", whose first character picks the branch below.
                    String messageText = finalRowHolder.messageTagText.getText().toString()
                            .replace(mActivity.getString(R.string.lbl_tag), "");
                    // The name after "*" is used only when a new attachment has to be built.
                    if (messageText.startsWith("*")) {
                        patientMeasurementsName = messageText.substring(1);
                        if (messageD.getPatientReportAttachment() != null) {
                            String mVisiDevice = messageD.getPatientReportAttachment().getmVisiDevice();
                            // With mVisiDevice "1" the message's own attachment is opened.
                            // Otherwise a minimal attachment carrying report id "1" is built,
                            // which handleEchartScreen sends to the case 1 screen on phones.
                            if (mVisiDevice != null && mVisiDevice.equals("1")) {
                                handleEchartScreen(messageD.getPatientReportAttachment());
                            } else {
                                // Every argument except the name and the report id is empty,
                                // because the case 1 screen only reads the patient id and MRN.
                                patientAttachmentData = new EChartReportAttachment(patientMeasurementsName, "", "", String.valueOf(1), "", "", "", "", null);
                                handleEchartScreen(patientAttachmentData);
                            }

                        } else {
                            patientAttachmentData = new EChartReportAttachment(patientMeasurementsName, "", "", String.valueOf(1), "", "", "", "", null);
                            handleEchartScreen(patientAttachmentData);
                        }
                    }
                    // Tag taps are ignored inside a tag conversation view. Otherwise the first tag
                    // of the message opens either through the host's callback or as a new tag
                    // conversation screen.
                    if (!isTagConversationView && messageText.startsWith("#")) {
                        if (mTagTappedCallback == null) {
                            MCTagConversationScreen
                                    .actionViewTagConversations(mActivity, messageD.getTagList().get(0));
                        } else {
                            mTagTappedCallback.onTagMessageSelect(messageD.getTagList().get(0));
                        }
                    }
                }
            });

            // Checking starts playback and unchecking stops it. Any code that calls
            // setChecked(false) on this toggle, such as a failed download, also runs the stop
            // branch and its beep.
            messageHolder.audioPlayPauseImage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isSelectionModeOn(position, rowV)) return;
                    // The chronometer tick counts up from this value, so each play or stop starts
                    // its progress from zero.
                    mPlayingDuration = 0;
                    if (isChecked) {
                        // setChecked on the bluetooth toggle fires its own listener when the state
                        // changes, which routes audio to the headset or back. This keeps the route
                        // in step with the current pairing.
                        if (mAudioController.IsBluetoothPaired()) {
                            finalRowHolder.bluetoothImageMore.setChecked(true);
                        } else {
                            finalRowHolder.bluetoothImageMore.setChecked(false);
                        }

                        // Only one clip plays at a time: whatever is playing is stopped through
                        // the views of the row that started it. The try catches any exception
                        // raised along the way.
                        if (MCAudioController.getMediaPlayer().isPlaying()) {
                            try {
                                mAudioController.stopPlayingAudio(previousRow.audioProgressBarMore,
                                        previousRow.audioTimerMore, previousRow.audioPlayPauseImage, previousRow.bluetoothImageMore, previousRow.speakerImageMore);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Sent clips are looked up under the upload folder and received clips
                        // under the download folder, and each task downloads the clip first if the
                        // file is not there yet.
                        if (messageD.getSenderId().equalsIgnoreCase(mLoginUserId)) {
                            new DownloadAndPlaySentAudio(finalRowHolder, messageD)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            new DownloadAndPlayAudio(finalRowHolder, messageD)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                        // Remembered so the next play on any row can stop this one.
                        previousRow = new MessageRowHolder();
                        previousRow = finalRowHolder;
                    } else {
                        // Stopping resets this row's progress views through the controller, and
                        // the beep confirms the stop.
                        try {
                            mAudioController.stopPlayingAudio(finalRowHolder.audioProgressBarMore,
                                    finalRowHolder.audioTimerMore, finalRowHolder.audioPlayPauseImage, finalRowHolder.bluetoothImageMore, finalRowHolder.speakerImageMore);
                            playBeepTone();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            // Bluetooth output can be turned on only when a headset is paired, and turning it on
            // clears the speaker toggle so only one output is active.
            messageHolder.bluetoothImageMore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isSelectionModeOn(position, parentView)) return;
                    if (isChecked) {
                        if (mAudioController.IsBluetoothPaired()) {
                            finalRowHolder.speakerImageMore.setChecked(false);
                            finalRowHolder.bluetoothImageMore.setBackgroundResource(R.drawable.ic_bluetooth_black_24dp);
                            mAudioController.startBtSpeaker(mActivity);
                        } else {
                            // Unchecking here fires this listener again with false, which stops
                            // bluetooth audio and shows the disabled icon.
                            finalRowHolder.bluetoothImageMore.setChecked(false);
                        }
                    } else {
                        mAudioController.stopBtSpeaker(mActivity);
                        finalRowHolder.bluetoothImageMore.setBackgroundResource(R.drawable.ic_bluetooth_disabled_black_24dp);
                    }

                }
            });

            // The icon follows the current pairing state on every bind, whatever the toggle's
            // checked state.
            if (mAudioController.IsBluetoothPaired()) {
                finalRowHolder.bluetoothImageMore.setBackgroundResource(R.drawable.ic_bluetooth_black_24dp);
            } else {
                finalRowHolder.bluetoothImageMore.setBackgroundResource(R.drawable.ic_bluetooth_disabled_black_24dp);
            }

            // Speakerphone and bluetooth are mutually exclusive. Checking the speaker unchecks
            // bluetooth, which in turn stops bluetooth audio through its listener.
            messageHolder.speakerImageMore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isSelectionModeOn(position, parentView)) return;

                    if (isChecked) {
                        // On tablets initialiseView hides the speaker toggle, but the listener is
                        // still attached.
                        finalRowHolder.bluetoothImageMore.setChecked(false);
                        finalRowHolder.speakerImageMore.setBackgroundResource(R.drawable.ic_volume_up_black_24dp);
                        mAudioController.startSpeakerPhone(mActivity);
                    } else {
                        mAudioController.stopSpeakerPhone(mActivity);
                        finalRowHolder.speakerImageMore.setBackgroundResource(R.drawable.ic_volume_off_black_24dp);
                    }
                }
            });

            // Opens the full image. Sent images are passed by file name only (the last "/"
            // segment) with mode 2, and received images by their full attachment id with mode 1.
            messageHolder.imageLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MCUtil.performClickVibrate();
                    if (isSelectionModeOn(position, parentView)) return;
                    if (messageD.getSenderId().equalsIgnoreCase(mLoginUserId)) {
                        String sentImageAttId = messageD.getImageAttId();
                        // For example, an id of "a/b/c.jpg" gives the file name "c.jpg". An id
                        // without "/" is used whole.
                        String[] array = sentImageAttId.split("/");
                        String filename = array[array.length - 1];
                        MCImageViewer.actionMCImageViewer(mActivity, filename, 2);
                    } else {
                        MCImageViewer.actionMCImageViewer(mActivity, messageD.getImageAttId(),
                                1);
                    }
                }
            });

            // Opens the patient screen named by the message's report attachment. The layout is
            // visible only when that attachment is non-null.
            messageHolder.reportLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MCUtil.performClickVibrate();
                    if (isSelectionModeOn(position, parentView)) return;
                    handleEchartScreen(messageD.getPatientReportAttachment());
                }
            });

            // Each tick moves the progress bar to one less than the tick count and then advances
            // the shared counter. The controller is given the clip length in whole seconds: a 7500
            // ms clip gives 7.
            messageHolder.audioTimerMore
                    .setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                        @Override
                        public void onChronometerTick(Chronometer chronometer) {
                            finalRowHolder.audioProgressBarMore.setProgress(mPlayingDuration - 1);
                            mPlayingDuration++;
                            mAudioController
                                    .configureProgress(finalRowHolder.audioProgressBarMore, MCAudioController.getMediaPlayer()
                                            .getDuration() / 1000, finalRowHolder.audioMsgLimitMore);
                        }
                    });

            // Accept and decline apply only to received messages. Each sends its status string to
            // AcknowledgeAccept, which updates the row when the server call finishes.
            if (!messageData.getSenderId().equalsIgnoreCase(mLoginUserId)) {
                messageHolder.accept.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        MCUtil.performClickVibrate();
                        if (isSelectionModeOn(position, rowV))
                            return;

                        // The task runs on the thread pool executor, so it does not queue behind
                        // the other AsyncTasks.
                        new AcknowledgeAccept(messageD, finalRowHolder.accept, finalRowHolder.decline,
                                finalRowHolder.pagerStatusText)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ACCEPTED");
                    }
                });

                messageHolder.decline.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        MCUtil.performClickVibrate();
                        if (isSelectionModeOn(position, rowV))
                            return;

                        new AcknowledgeAccept(messageD, finalRowHolder.accept, finalRowHolder.decline,
                                finalRowHolder.pagerStatusText)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "DECLINED");
                    }
                });
            }
        }
        return rowView;
    }

    /**
     * Helper function to check if the multiple select mode
     * is enabled or not when tapping on some component so
     * the user cannot directly handle the tap event
     * @param position the position of the data node in
     *                 the data list
     * @param currentView the current cell the tap was performed
     */
    private boolean isSelectionModeOn(int position, View currentView) {
        // Returns true when a selection exists, after passing the tap on as a single click. The
        // caller then skips its own action, so taps only toggle selection while anything is
        // selected.
        if (selectedMessages.size() > 0) {
            // click handler will handle
            completeMessageSelectListener.onSingleClick(position, currentView);
            return true;
        }
        return false;
    }

    /**
     * Function to handle single selection of message from the conversation
     * @param messageData the data for the message which was selected
     * @param parentView the current tapped cell
     */
    public void addRemoveMessageToSelection(Message messageData, View parentView) {
        // Toggles one message in or out of the selection and highlights its cell to match. For
        // example, with [A] selected, passing B adds it and highlights the cell, and passing A
        // again removes it and clears the highlight. The cell is highlighted exactly when the
        // message was not already selected.
        boolean messageContained;
        // if the selection is empty
        if (selectedMessages.size() == 0) {
            selectedMessages.add(messageData);
            messageContained = false;
        } else {
            // check if message is already in selected list
            messageContained = selectedMessages.contains(messageData);
            if (messageContained) {
                // remove the message from the selected list
                selectedMessages.remove(messageData);
            } else {
                selectedMessages.add(messageData);
            }
        }
        // highlight or un highlight the cell
        if (parentView != null) {
            highlightCell(!messageContained, parentView);
        }
    }

    /**
     * Function to return the selected messages
     * @return list of message data selected
     */
    public ArrayList<Message> getSelectedMessages() {
        // Returns the adapter's own list, not a copy, so changes made by the caller change the
        // selection itself.
        return selectedMessages;
    }

    /**
     * Function to clear the current selection and also
     * un highlight the selected cells
     */
    public void clearSelection() {
        // Refreshing rebinds every visible row, and getView clears the background of each row no
        // longer in the selection. The refresh also removes the unseen header.
        selectedMessages.clear();
        notifyDataSetChanged();
    }

    /**
     * Function to select all the messages
     */
    public void selectAll() {
        // Replaces the selection with every message in mData, then refreshes so all rows are
        // highlighted.
        selectedMessages.clear();
        selectedMessages.addAll(mData);

        notifyDataSetChanged();
    }

    /**
     * Function to add a shade to the background of the passed cell
     * @param select if cell should be highlighted or not
     * @param parentView the cell to be highlighted
     */
    public void highlightCell(boolean select, View parentView) {
        if (select) {
            parentView.setBackgroundResource(R.color.contact_filter_field_color);
        } else {
            parentView.setBackgroundResource(0);
        }
    }

    /**
     * Opens the patient screen for a report attachment. Nothing opens when patient linking is
     * disabled for the user. Tablets pass the attachment to the host callback, and phones launch
     * an activity chosen by the numeric report id. The report id must parse as an int, because
     * Integer.parseInt throws on anything else.
     */
    @SuppressWarnings("deprecation")
    private void handleEchartScreen(EChartReportAttachment messageD) {
        // This value is passed to every screen and callback below, and it is never set to anything
        // but true.
        boolean isEchartExpired = true;

        if (!MobileCare.getAppUser().isPatientLinkEnabled()) {
            Toast.makeText(mActivity, mActivity.getString(R.string.patient_disabled_msg), Toast.LENGTH_LONG)
                    .show();
            return;
        }
        String patientMRN = messageD.getPatientMRN();
        // On tablets the report callback is optional, but mAttSelCallback is called without a null
        // check, so it must be provided when the adapter is used on a tablet.
        if (MobileCare.sIsTablet) {

            if (mPatReportViewingCallback != null) {
                mPatReportViewingCallback.onReportViewing();
            }
            mAttSelCallback.onAttachmentSelectListener(messageD,
                    isEchartExpired,
                    false, Integer.parseInt(messageD.getReportId()), true);
            return;
        }
        // Each id below maps to the screen its case launches. Ids without a case fall to default
        // and do nothing.
        int screenId = Integer.parseInt(messageD.getReportId());

        // Every screen receives the host activity's class name, the patient id and the MRN. Some
        // also receive the device flag, lab result id or report order fields, as each case shows.
        switch (screenId) {
            case 3:
                MCPatientVitalSigns.actionMCPatientVitalSigns(mActivity, mActivity.getClass().getName(),
                        messageD.getPatientId(), patientMRN, isEchartExpired,
                        messageD.getmVisiDevice());
                break;
            case 4:
                MCPatientVitalSignGraph.actionMCPatientVitalSignDetails(mActivity, mActivity.getClass()
                                .getName(), messageD.getPatientId(), patientMRN,
                        isEchartExpired, messageD.getmVisiDevice());
                break;
            case 12:
                MCPatientVitalSignTable.actionMCPatientVitalSignDetails(mActivity, mActivity.getClass()
                                .getName(), messageD.getPatientId(), patientMRN, isEchartExpired,
                        messageD.getmVisiDevice());
                break;
            case 2:
                MCPatientDetails.actionMCPatientDetails(mActivity, mActivity.getClass().getName(),
                        messageD.getPatientId(), patientMRN, isEchartExpired);
                break;
            case 1:
                MCPatientHomeScreen.actionMCPatientHomeScreenAttachment(mActivity, null, messageD.getPatientId(),
                        patientMRN, isEchartExpired,
                        true);
                break;
            case 5:
                MCPatientLabResult.actionPatientLabResult(mActivity, mActivity.getClass().getName(),
                        messageD.getPatientId(), patientMRN,
                        isEchartExpired);
                break;

            case 7:
                MCPatientLabResultHistory.actionMCLabResultDetails(mActivity, messageD.getPatientId(),
                        patientMRN, messageD.getLabResultId(), isEchartExpired);
                break;
            case 6:
                MCPatientLabResultDetail.actionPatientLabResultDetail(mActivity, mActivity.getClass()
                                .getName(), messageD.getPatientId(), patientMRN,
                        messageD.getLabResultId(), isEchartExpired);
                break;
            case 8:
                MCPatientMedication.actionMCPatientMedication(mActivity, mActivity.getClass().getName(),
                        messageD.getPatientId(), patientMRN, isEchartExpired);
                break;
            case 9:
                MCPatientClinicalNotes.actionPatientClinicalNotes(mActivity, mActivity.getClass()
                                .getName(), messageD.getPatientId(), patientMRN,
                        isEchartExpired);
                break;
            case 10:
                MCPatientImagingReport.actionMCPatientReport(mActivity, mActivity.getClass().getName(),
                        messageD.getPatientId(), patientMRN, isEchartExpired);
                break;
            case 13:
                MCPatientImagingGroup.actionMCPatientReportGroup(mActivity, mActivity.getClass()
                                .getName(), messageD.getPatientId(), patientMRN,
                        messageD.getLabResultId(), isEchartExpired);
                break;
            case 11:
                MCPatientImagingDetail.actionPatientImageReportDetail(
                        mActivity, mActivity.getClass().getName(), messageD.getPatientId(),
                        patientMRN, messageD.getReportOrderType(), messageD.getReportOrderNumber(),
                        isEchartExpired);
                break;
            case 15:
                PatientMonitorActivity.openMonitorDetailsActivity(mActivity, mActivity.getClass().getName(),
                        messageD.getPatientId(), patientMRN, isEchartExpired, messageD.getmVisiDevice());
                break;
            case 16:
                PatientMonitorOnGraphActivity.openPatientMonitorOnGraphActivity(mActivity, mActivity
                                .getClass().getName(), messageD.getPatientId(), patientMRN,
                        isEchartExpired, messageD.getmVisiDevice());
                break;
            case 17:
                PatientMonitorOnTableActivity.openPatientMonitorOnTableActivity(mActivity,
                        mActivity.getClass().getName(), messageD.getPatientId(), patientMRN,
                        isEchartExpired, messageD.getmVisiDevice());
                break;

            // Ids 20, 21 and 22 share one screen, which receives the id itself to tell them apart.
            case 20:
            case 21:
            case 22:
                MCPatientHomeScreen.actionMicroBiologyHomeScreen(mActivity, screenId,
                        messageD.getPatientId(), patientMRN, messageD.getLabResultId(), isEchartExpired,
                        true);
                break;

            default:
                break;
        }

    }

    /**
     * Runs once per inflated row. The child views are looked up and stored in the holder, and the
     * holder is set as the row's tag, so later binds skip findViewById. Views that a layout lacks
     * come back null, and only the body text and the speaker toggle are checked for that here.
     */
    private void initialiseView(MessageRowHolder holder, View rowView) {
        holder.userFullNameText = (TextView) rowView.findViewById(R.id.user_name_text);
        holder.groupPolicyIndicationTv = (TextView) rowView.findViewById(R.id.group_policy_indicator_tv);
        holder.replyDetailsLayout = (LinearLayout) rowView.findViewById(R.id.reply_details_layout);
        holder.replyUserName = (TextView) rowView.findViewById(R.id.reply_username);
        holder.replyMsg = (TextView) rowView.findViewById(R.id.reply_msg);
        holder.repliedMessageDateTime = (TextView) rowView.findViewById(R.id.reply_msg_date_time);

        holder.messagePriority = (ImageView) rowView.findViewById(R.id.msg_priority);
        holder.messageTagText = (TextView) rowView.findViewById(R.id.tag_text);
        holder.messageBodyText = (TextView) rowView.findViewById(R.id.message_text);

        // Link detection is set up once when the row is created, for web addresses, email
        // addresses and phone numbers.
        if (holder.messageBodyText != null) {
            Linkify.addLinks(holder.messageBodyText,
                    Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        }

        holder.imgAttachment = (ImageView) rowView.findViewById(R.id.img_attachment);
        holder.imageLayout = (LinearLayout) rowView.findViewById(R.id.image_view_layout);
        holder.downloadImgAttachment = (TextView) rowView.findViewById(R.id.txt_download_image_att);

        holder.reportLayout = (RelativeLayout) rowView
                .findViewById(R.id.report_attachment_layout);
        holder.patientName = (TextView) rowView.findViewById(R.id.report_patient_name);
        holder.reportName = (TextView) rowView.findViewById(R.id.report_attachment_name);

        holder.mediaPlayerLayout = (RelativeLayout) rowView.findViewById(R.id.media_palyer_layout);
        holder.audioPlayPauseImage = (ToggleButton) rowView.findViewById(R.id.audio_play_pause_image);
        holder.audioProgressBarMore = (ProgressBar) rowView.findViewById(R.id.msg_progress);
        holder.bluetoothImageMore = (ToggleButton) rowView.findViewById(R.id.bluethooth_icon);
        holder.speakerImageMore = (ToggleButton) rowView.findViewById(R.id.speaker_icon);

        // Tablets never show the speaker toggle. When playback starts on a tablet with bluetooth
        // off, the download tasks switch speakerphone on.
        if (MobileCare.sIsTablet && holder.speakerImageMore != null) {
            holder.speakerImageMore.setVisibility(View.GONE);
        }

        holder.audioTimerMore = (Chronometer) rowView.findViewById(R.id.msg_time);
        holder.audioMsgLimitMore = (TextView) rowView.findViewById(R.id.msg_limit);

        holder.accdecLayout = (LinearLayout) rowView.findViewById(R.id.accept_decline_layout);
        holder.accept = (ImageView) rowView.findViewById(R.id.accept);
        holder.decline = (ImageView) rowView.findViewById(R.id.decline);

        holder.messageTimeText = (TextView) rowView.findViewById(R.id.time_text);
        holder.pagerStatusText = (TextView) rowView.findViewById(R.id.message_status);
        holder.statusLayout = (LinearLayout) rowView.findViewById(R.id.bottom_layout);
        holder.meetingJoinText = (ImageView) rowView.findViewById(R.id.join_meeting);

        // getView finds this tag on recycled rows and skips this method.
        rowView.setTag(holder);
    }

    /**
     * Fills a row from one message. Optional parts are hidden first, then each is shown only when
     * the message carries that content. The body text is built up from the message and any meeting
     * times, with tags colored at the end. The position and parentView arguments are needed so
     * that each listener here can check selection mode.
     */
    private void bindViews(MessageRowHolder holder, final Message messageInfo, final int position, final View parentView) {
        // Recycled rows may still show parts of another message, so every optional part is reset
        // before it is decided again.
        holder.messageTagText.setVisibility(View.VISIBLE);
        holder.imgAttachment.setVisibility(View.GONE);
        holder.imageLayout.setVisibility(View.GONE);
        holder.downloadImgAttachment.setVisibility(View.GONE);
        holder.reportLayout.setVisibility(View.GONE);
        holder.mediaPlayerLayout.setVisibility(View.GONE);
        holder.pagerStatusText.setVisibility(View.GONE);
        holder.meetingJoinText.setVisibility(View.GONE);
        String messageBodyStr = "";

        // Image rows show the cached thumbnail when present. Otherwise fetchImageAttachment reads
        // it from disk, from the upload folder for sent images and the download folder for
        // received ones.
        if (messageInfo.getImageAttId() != null && !messageInfo.getImageAttId().equalsIgnoreCase("")) {
            holder.imgAttachment.setVisibility(View.VISIBLE);
            holder.imageLayout.setVisibility(View.VISIBLE);
            holder.downloadImgAttachment.setVisibility(View.VISIBLE);
            // A cache hit also hides the download hint, because only a thumbnail that was read
            // successfully is ever cached.
            Bitmap bTemp = attachmentBitmapCache.get(messageInfo.getImageAttId());

            if (bTemp != null) {
                holder.imgAttachment.setImageBitmap(bTemp);
                holder.downloadImgAttachment.setVisibility(View.GONE);
            } else {
                if (messageInfo.getSenderId().equalsIgnoreCase(mLoginUserId)) {
                    fetchImageAttachment(MCConstants.UPLOAD_FILE_PATH, messageInfo.getImageAttId(),
                            holder.imgAttachment, holder.downloadImgAttachment);
                } else {
                    fetchImageAttachment(MCConstants.DOWNLOAD_FILE_PATH, messageInfo.getImageAttId(),
                            holder.imgAttachment, holder.downloadImgAttachment);
                }
            }
        }

        // The report card shows the report and patient names, and its tap is handled by
        // reportLayout's listener in getView.
        if (messageInfo.getPatientReportAttachment() != null) {
            holder.reportLayout.setVisibility(View.VISIBLE);
            holder.reportName.setText(messageInfo.getPatientReportAttachment().getReportName());
            holder.patientName.setText(messageInfo.getPatientReportAttachment().getPatientName());
        }

        // A voice message shows the player with its stored duration text, and playback begins only
        // when the play toggle is checked.
        if (messageInfo.getVoiceMessageId() != null
                && !messageInfo.getVoiceMessageId().equals("")) {
            holder.mediaPlayerLayout.setVisibility(View.VISIBLE);
            holder.audioMsgLimitMore.setText(messageInfo.getAudioDuration());
        }

        // Sender names appear only in broadcast or group threads, which global MCUtil flags mark,
        // or in a tag conversation. The user's own messages never show their name.
        if (MCUtil.IS_BROADCAST_THREAD
                || MCUtil.IS_GROUP_THREAD || isTagConversationView) {
            if (messageInfo.getSenderId().equals(mLoginUserId)) {
                holder.userFullNameText.setVisibility(View.GONE);
            } else {
                holder.userFullNameText.setVisibility(View.VISIBLE);
                holder.userFullNameText.setText(MCUtil.formatName(messageInfo.getSenderTitle(),
                        messageInfo.getSenderFirstName(), messageInfo.getSenderLastName()));
                holder.userFullNameText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        MCUtil.performClickVibrate();
                        if (isSelectionModeOn(position, parentView)) return;

                        Address contact = null;
                        try {
                            // A storage failure is printed and leaves contact null, so the
                            // branches below treat the sender as unknown.
                            contact = MobileCare.getMCStorage().getUserById(messageInfo.getSenderId());
                        } catch (UnavailableStorageException e) {
                            e.printStackTrace();
                        }
                        if (msgRecipientCallback != null) {
                            msgRecipientCallback.openUserDetails(true);
                        }

                        // Tablets report the chosen contact to the host fragment, and phones open
                        // the contact detail screen. Both take the same three branches.
                        if (MobileCare.sIsTablet) {
                            if (contact == null) {
                                String recepientId = messageInfo.getSenderId();
                                recepientId = MCUtil.extractPhoneNumber(recepientId);

                                mContactSelectCallBack.onContactSelected(null, recepientId, recepientId, true, recepientId, null);

                                return;
                            }

                            String fullName = MCUtil.formatName(contact.getTitle(), contact.getFirstName(), contact.getLastName());
                            // An unknown sender is shown by the phone number taken from its id. A
                            // user id containing "@" passes the contact itself. Otherwise the SIM
                            // phone book type decides the boolean passed along with the phone
                            // number and its type.
                            if (contact.getUserId().contains("@")) {
                                mContactSelectCallBack.onContactSelected(contact, contact.getUserId(), fullName, true, null, null);
                            } else if (contact.getPhnBookType().compareTo(Address.PhoneBookType.SIM) == 0) {
                                mContactSelectCallBack.onContactSelected(null, contact.getUserId(), fullName, true, contact.getPhoneNumber(), contact.getPhoneNumberType());
                            } else {
                                mContactSelectCallBack.onContactSelected(null, contact.getUserId(), fullName, false, contact.getPhoneNumber(), contact.getPhoneNumberType());
                            }
                        } else {
                            if (contact == null) {
                                String recepientId = messageInfo.getSenderId();
                                recepientId = MCUtil.extractPhoneNumber(recepientId);

                                MCContactDetail.actionMCPhoneContactDetail(mActivity, recepientId, recepientId, true, recepientId, null);

                                return;
                            }

                            String fullName = MCUtil.formatName(contact.getTitle(), contact.getFirstName(), contact.getLastName());
                            if (contact.getUserId().contains("@")) {
                                MCContactDetail.actionMCContactDetail(mActivity, contact, null, "", true, null, null);
                            } else if (contact.getPhnBookType().compareTo(Address.PhoneBookType.SIM) == 0) {
                                MCContactDetail.actionMCContactDetail(mActivity, null, contact.getUserId(), fullName, true, contact.getPhoneNumber(), contact.getPhoneNumberType());
                            } else {
                                MCContactDetail.actionMCContactDetail(mActivity, null, contact.getUserId(), fullName, false, contact.getPhoneNumber(), contact.getPhoneNumberType());
                            }
                        }
                    }
                });
            }
        }

        // The reply preview is hidden first, then shown for the user's own messages only in a
        // REPLY-policy group when the message records which message it replied to.
        holder.replyDetailsLayout.setVisibility(View.GONE);
        if (messageInfo.getSenderId().equalsIgnoreCase(mLoginUserId)) {
            // group.getPolicyId() must be non-null here, because equalsIgnoreCase is called on it.
            if (group != null && group.getPolicyId().equalsIgnoreCase(GroupPolicy.REPLY.getId())) {
                if (messageInfo.getReplyPolicyPagerId() != null) {
                    holder.replyDetailsLayout.setVisibility(View.VISIBLE);
                    if (messageInfo.getRepliedMessage() != null) {
                        holder.replyMsg.setText(messageInfo.getRepliedMessage().getMessage());
                        // A null replied text is shown as empty rather than being left as the
                        // previous text.
                        if (messageInfo.getRepliedMessage().getMessage() == null) {
                            holder.replyMsg.setText("");
                        }
                        holder.repliedMessageDateTime
                                .setText(""
                                        + MCFHelper.getInstance(MobileCare.app).formatConversationDateTime(
                                        messageInfo.getRepliedMessage().getDateTime()));

                        String name = MCUtil.formatName(messageInfo.getRepliedMessage()
                                        .getSenderTitle(), messageInfo.getRepliedMessage().getFirstName(),
                                messageInfo.getRepliedMessage().getLastName());
                        holder.replyUserName.setText(name);
                        // A formatted name that is null, empty or the literal "null" means the
                        // replied message's sender is not loaded, so the row asks the user to tap
                        // to load it.
                        if (name == null || name.isEmpty() || name.equalsIgnoreCase("null")) {
                            holder.replyUserName.setText(mActivity.getString(R.string.tap_to_load_replied_message));
                        }

                    } else {
                        holder.replyUserName.setText(mActivity.getString(R.string.tap_to_load_replied_message));
                    }

                }
            }
        }

        // The row time is always the server time, whatever the status shown below.
        setPriorityIcon(holder, messageInfo);
        formatDate = MCFHelper.getInstance(MobileCare.app).formatConversationDateTime(
                messageInfo.getServerTime());
        holder.messageTimeText.setText(formatDate);

        // In group threads that are not broadcasts, the user's own messages replace the status
        // with a link to per-recipient delivery details. All other rows get a status from
        // setMessageStatus.
        if (MCUtil.IS_GROUP_THREAD && messageInfo.getSenderId().equalsIgnoreCase(mLoginUserId)
                && !MCUtil.IS_BROADCAST_THREAD) {

            holder.pagerStatusText.setVisibility(View.VISIBLE);
            holder.pagerStatusText.setText(R.string.lbl_view_group_details);
            holder.pagerStatusText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MCUtil.performClickVibrate();
                    if (isSelectionModeOn(position, parentView)) return;
                    // In a tag conversation the stored recipient list may belong to another
                    // thread, so it is reloaded from storage for this message id first. If loading
                    // fails, the list already held is used.
                    if (isTagConversationView) {
                        try {
                            mRecipientIdList = MobileCare.getMCStorage().getMessageRecipientIds(messageInfo.getId());
                        } catch (UnavailableStorageException e) {
                            LogAdapter.trace("getMessageRecipientIds", e);
                        }
                    }

                    if (msgRecipientCallback == null) {
                        MCMessageReportScreen.actionMessageReport(mActivity,
                                messageInfo.getId(), mRecipientIdList);
                    } else {
                        msgRecipientCallback.onMessageRecipientsDeliveryStatusSelected(
                                messageInfo.getId(), mRecipientIdList);
                    }
                }
            });

        } else {
            // setMessageStatus shows the status text for own messages, and for received ones
            // decides the accept/decline controls and the reply preview.
            setMessageStatus(holder, messageInfo);
            if (messageInfo.getSenderId().equalsIgnoreCase(mLoginUserId)) {
                holder.pagerStatusText.setVisibility(View.VISIBLE);
                formatDate = MCFHelper.getInstance(MobileCare.app).formatDateTime(
                        messageInfo.getResponseTime());
            }
        }

        if (messageInfo.getMessage() != null)
            messageBodyStr = messageInfo.getMessage();

        final MyMeeting meetingDetails = messageInfo.getMeetingDetails();
        // Meeting rows need a conference id. Type 3 hides the join button, and types 2, 3 and 4
        // append start and end lines to the body.
        if (meetingDetails != null && meetingDetails.getConferenceId() != null) {
            if (meetingDetails.getMeetingType() == 3) {
                holder.meetingJoinText.setVisibility(View.GONE);
            } else {
                holder.meetingJoinText.setVisibility(View.VISIBLE);
            }

            // Each line is a label, the formatted time and a space. The end line is followed by a
            // blank line.
            if (meetingDetails.getMeetingType() == 2
                    || meetingDetails.getMeetingType() == 3
                    || meetingDetails.getMeetingType() == 4) {
                messageBodyStr = messageBodyStr + mActivity.getString(R.string.start)
                        + MCFHelper.getInstance(mActivity).getMeetingTime(meetingDetails.getStartTime()) + " "
                        + "\n";
                messageBodyStr = messageBodyStr + mActivity.getString(R.string.end_tag)
                        + MCFHelper.getInstance(mActivity).getMeetingTime(meetingDetails.getEndTime()) + " "
                        + "\n\n";
            }
            // 15 minutes in milliseconds (900000). For type 5 meetings the end time shown is the
            // start plus this value: a start of 1,000,000 ms shows an end of 1,900,000 ms.
            final long calculatedTime = 15 * 60 * 1000;
            if (MCUtil.isLoginAsDoctor() && meetingDetails.getMeetingType() == 5) {
                holder.meetingJoinText.setVisibility(View.GONE);
                messageBodyStr = messageBodyStr + mActivity.getString(R.string.start)
                        + MCFHelper.getInstance(mActivity).getMeetingTime(meetingDetails.getStartTime()) + " "
                        + "\n";
                messageBodyStr = messageBodyStr + mActivity.getString(R.string.end_tag)
                        + MCFHelper.getInstance(mActivity).getMeetingTime((meetingDetails.getStartTime() + calculatedTime)) + " "
                        + "\n\n";
            }
            if (!MCUtil.isLoginAsDoctor() && meetingDetails.getMeetingType() == 5) {
                holder.meetingJoinText.setVisibility(View.VISIBLE);
                messageBodyStr = messageBodyStr + mActivity.getString(R.string.start)
                        + MCFHelper.getInstance(mActivity).getMeetingTime(meetingDetails.getStartTime()) + " "
                        + "\n";
                messageBodyStr = messageBodyStr + mActivity.getString(R.string.end_tag)
                        + MCFHelper.getInstance(mActivity).getMeetingTime((meetingDetails.getStartTime() + calculatedTime)) + " "
                        + "\n\n";
            }
        }

        // Attached on every row. The button is clickable only when a meeting with a conference id
        // made it visible above, since bindViews hides it first. The sender of the meeting message
        // joins with the organizer pin, and anyone else joins with the party pin.
        holder.meetingJoinText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                if (isSelectionModeOn(position, parentView)) return;
                long startTime = meetingDetails.getStartTime();
                long endTime = meetingDetails.getEndTime();
                if (endTime == 0) {
                    endTime = startTime;
                }

                if (messageInfo.getSenderId().equals(mLoginUserId)) {
                    joinConference(meetingDetails.getConferenceId(),
                            meetingDetails.getAdminPin(), meetingDetails.getPartyPin(), true);
                } else {
                    joinConference(meetingDetails.getConferenceId(),
                            meetingDetails.getAdminPin(), meetingDetails.getPartyPin(), false);
                }
            }
        });

        ArrayList<String> tagListMsg = messageInfo.getTagList();
        // Only the first tag is shown. The label part is colored black and the tag name in its own
        // tag color, and rows with no tags hide the tag line.
        if (tagListMsg.size() > 0) {

            String StringTag = mActivity.getString(R.string.lbl_tag)
                    + MCUtil.getFullTagName(tagListMsg.get(0));
            String tag = MCUtil.getFullTagName(tagListMsg.get(0));
            Spannable spannableText = new SpannableString(StringTag);
            // Start from 0 as we want Lbl: to be every time of the same color
            // so we give the length of the word "Lbl:"
            spannableText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, mActivity.getString(R.string.lbl_tag).length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // indexOf finds the first occurrence of the tag name in the combined string, so the
            // span covers the first place where the name appears.
            spannableText.setSpan(new ForegroundColorSpan(MCUtil.getTagColor(tag)), StringTag
                    .indexOf(tag), StringTag.indexOf(tag) + tag.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.messageTagText.setText(spannableText);
            holder.messageTagText.setVisibility(View.VISIBLE);
        } else {
            holder.messageTagText.setVisibility(View.GONE);
        }

        // A body that is empty or only whitespace, after any meeting lines are added, hides the
        // text view. Otherwise tags are colored when any are found, and plain text is used when
        // highlightTags returns null.
        if (messageBodyStr.trim().length() == 0) {
            holder.messageBodyText.setVisibility(View.GONE);
        } else {
            holder.messageBodyText.setVisibility(View.VISIBLE);
            Spannable s = highlightTags(messageBodyStr);
            if (s == null) {
                holder.messageBodyText.setText(messageBodyStr);
            } else {
                holder.messageBodyText.setText(s);
            }
        }
        // Unlike the other listeners here, this one does not check selection mode.
        holder.replyDetailsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRepliedMessageClickListener.onRepliedMessageClick(messageInfo, position);
            }
        });


    }

    /**
     * Joins with the device id, on the thread pool. An "Invalid key" response runs this again from
     * onPostExecute.
     */
    private void joinConference(String conferenceId, String organizerPin, String partyPin, boolean isAdmin) {
        String deviceName = MCFHelper.getDeviceId(mActivity);

        new JoinConferenceTask(conferenceId, organizerPin, partyPin, isAdmin, deviceName)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns null when no tag is found, so the caller can fall back to plain text. Generic tags
     * are always colored. Patient tags are colored only when the e-chart license is enabled and
     * not expired, and never in a broadcast view. Each tag's span covers only its first occurrence
     * in the message.
     */
    private Spannable highlightTags(String messageIn) {
        Spannable spannableText = null;
        ArrayList<String> genericTags = (ArrayList<String>) MCUtil.getGenericTags(messageIn);
        if (!genericTags.isEmpty()) {
            for (String tag : genericTags) {
                if (spannableText == null) {
                    spannableText = new SpannableString(messageIn);
                }
                // The SpannableString is created only when the first tag is found, which is why an
                // untagged message returns null.
                spannableText.setSpan(new ForegroundColorSpan(MCUtil.getTagColor(tag)), messageIn
                                .indexOf(tag), messageIn.indexOf(tag) + tag.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // Patient tags are found only under a valid license, so a broadcast view or an expired
        // license leaves them uncolored.
        if (MCLicenseManager.isEchartEnabled() && !MCLicenseManager.isEchartExpired()) {

            if (!isBroadcastConversationView) {
                ArrayList<String> patientTags = (ArrayList<String>) MCUtil.getPatientTags(messageIn);
                if (!patientTags.isEmpty()) {
                    for (String tag : patientTags) {
                        if (spannableText == null) {
                            spannableText = new SpannableString(messageIn);
                        }
                        spannableText.setSpan(new ForegroundColorSpan(MCUtil.getTagColor(tag)), messageIn
                                        .indexOf(tag), messageIn.indexOf(tag) + tag.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }

        }

        return spannableText;
    }

    /**
     * Shows the thumbnail for an attachment from the given folder, or a placeholder icon with the
     * download hint when the file is missing or cannot be decoded. Only the last "/" segment of
     * the id is used as the file name, and the cache key is the full id.
     */
    private void fetchImageAttachment(String historyFolder, String messageAttachId,
                                      ImageView imgView, TextView downloadBtn) {
        String[] array = messageAttachId.split("/");
        String filename = array[array.length - 1];

        try {
            // check if file Exists
            File file = new File(mAttachmentContoller.sanitizeImagePath(
                    historyFolder, filename));
            // A file that exists but gives no thumbnail is treated like a missing file and is not
            // cached, so it is tried again on the next bind.
            if (file.exists()) {
                Bitmap b = mAttachmentContoller.openAttachmentThumb(historyFolder,
                        filename);
                if (b == null) {
                    imgView.setImageResource(R.drawable.ic_image_blue_24dp);
                    downloadBtn.setVisibility(View.VISIBLE);
                } else {
                    imgView.setImageBitmap(b);
                    downloadBtn.setVisibility(View.GONE);
                    // The full attachment id is the key, matching the lookup in bindViews.
                    attachmentBitmapCache.put(messageAttachId, b);
                }
            } else {
                imgView.setImageResource(R.drawable.ic_image_blue_24dp);
                downloadBtn.setVisibility(View.VISIBLE);
            }
        } catch (IOException e) {
            // On an IOException the hint stays visible, as bindViews set it, and the image view
            // keeps whatever it showed before.
            LogAdapter.trace("fetchImageAttachment", e);
        }
    }

    /**
     * The icon is shown only for priority "CRITICAL", ignoring case. Priority must be non-null,
     * because equalsIgnoreCase is called on it.
     */
    private void setPriorityIcon(MessageRowHolder holder, Message info) {
        if (info.getPriority().equalsIgnoreCase("CRITICAL")) {
            holder.messagePriority.setVisibility(View.VISIBLE);
        } else {
            holder.messagePriority.setVisibility(View.GONE);
        }
    }

    /**
     * For sent messages, maps the response status code to a label and color. For received
     * messages, sets the broadcaster label and reply preview from the group policy, and shows the
     * accepted/declined result or the accept/decline controls.
     */
    private void setMessageStatus(MessageRowHolder holder, Message info) {
        if (info.getSenderId().equalsIgnoreCase(mLoginUserId)) {
            holder.pagerStatusText.setVisibility(View.VISIBLE);
            // Codes 0 to 7 each have a label. The failure-type codes 2, 5 and 7 are red, 6 is
            // green, and the rest use the department color. Any other code leaves the text and
            // color as they were, which on a recycled row may be another message's.
            switch (info.getResponseStatus()) {

                case 1:
                    holder.pagerStatusText.setText(R.string.deliver);
                    holder.pagerStatusText.setTextColor(mActivity.getResources().getColor(
                            R.color.contact_department_color));
                    break;
                case 4:
                    holder.pagerStatusText.setText(R.string.read);
                    holder.pagerStatusText.setTextColor(mActivity.getResources().getColor(
                            R.color.contact_department_color));
                    break;
                case 3:
                    holder.pagerStatusText.setText(R.string.pending);
                    holder.pagerStatusText.setTextColor(mActivity.getResources().getColor(
                            R.color.contact_department_color));
                    break;
                case 0:
                    holder.pagerStatusText.setText(R.string.sending);
                    holder.pagerStatusText.setTextColor(mActivity.getResources().getColor(
                            R.color.contact_department_color));
                    break;
                case 2:
                    holder.pagerStatusText.setText(R.string.unreachable);
                    holder.pagerStatusText.setTextColor(mActivity.getResources().getColor(R.color.red));
                    break;
                case 5:
                    holder.pagerStatusText.setText(R.string.lbl_failed);
                    holder.pagerStatusText.setTextColor(mActivity.getResources().getColor(R.color.red));
                    break;
                case 6:
                    holder.pagerStatusText.setText(R.string.accepted);
                    holder.pagerStatusText.setTextColor(mActivity.getResources().getColor(R.color.green));
                    break;
                case 7:
                    holder.pagerStatusText.setText(R.string.declined);
                    holder.pagerStatusText.setTextColor(mActivity.getResources().getColor(R.color.red));
                    break;

            }
        } else {
            // A thread id containing "_broadcast_" returns at once, leaving the group label, reply
            // preview and accept/decline controls as they were.
            if (info.getThreadId().contains("_broadcast_")) {
                // this is when the broadcast message is viewed by the recipient
                // so status fields are not visible
                return;
            }

            holder.groupPolicyIndicationTv.setVisibility(View.GONE);
            holder.replyDetailsLayout.setVisibility(View.GONE);
            // Without a group, neither the broadcaster label nor the reply preview is shown for
            // received messages.
            if (group != null) {
                if (group.getPolicyId().equalsIgnoreCase(GroupPolicy.BROADCAST.getId())) {
                    holder.groupPolicyIndicationTv.setText(R.string.broadcaster);
                    holder.groupPolicyIndicationTv.setVisibility(View.VISIBLE);
                } else if (group.getPolicyId().equalsIgnoreCase(GroupPolicy.REPLY.getId())) {
                    if (info.getReplyPolicyPagerId() != null) {
                        holder.replyDetailsLayout.setVisibility(View.VISIBLE);
                        if (info.getRepliedMessage() != null) {
                            holder.replyMsg.setText(info.getRepliedMessage()
                                    .getMessage());
                            if (info.getRepliedMessage().getMessage() == null) {
                                holder.replyMsg.setText("");
                            }
                            holder.repliedMessageDateTime
                                    .setText(""
                                            + MCFHelper.getInstance(MobileCare.app)
                                            .formatConversationDateTime(
                                                    info.getRepliedMessage().getDateTime()));

                            String name = MCUtil.formatName(info.getRepliedMessage()
                                            .getSenderTitle(), info.getRepliedMessage().getFirstName(),
                                    info.getRepliedMessage().getLastName());
                            holder.replyUserName.setText(name);

                            if (name == null || name.isEmpty() || name.equalsIgnoreCase("null")) {
                                holder.replyUserName.setText(mActivity.getString(R.string.tap_to_load_replied_message));
                            }

                        } else {
                            holder.replyUserName.setText(mActivity.getString(R.string.tap_to_load_replied_message));
                        }

                    }
                }
            }

            // Statuses 6 and 7 show the final answer and hide the controls. Status 5 offers
            // accept/decline only when the user has an escalation path, escalation is licensed and
            // not expired, and the list is not in search mode. Other statuses leave the status
            // text hidden, as bindViews set it.
            switch (info.getResponseStatus()) {
                case 6:
                    holder.pagerStatusText.setText(R.string.accepted);
                    holder.pagerStatusText.setTextColor(mActivity.getResources().getColor(R.color.green));
                    holder.accdecLayout.setVisibility(View.GONE);
                    holder.pagerStatusText.setVisibility(View.VISIBLE);
                    break;
                case 7:
                    holder.pagerStatusText.setText(R.string.declined);
                    holder.pagerStatusText.setTextColor(mActivity.getResources().getColor(R.color.red));
                    holder.accdecLayout.setVisibility(View.GONE);
                    holder.pagerStatusText.setVisibility(View.VISIBLE);
                    break;
                // Controls shown here are wired to AcknowledgeAccept by getView.
                case 5:
                    if (MobileCare.getAppUser().isEscalationPathAvailable() && MCLicenseManager.isEscalationEnabled()
                            && !MCLicenseManager.isEscalationExpired()
                            && !isSearchMode) {

                        holder.accdecLayout.setVisibility(View.VISIBLE);
                    }
                    break;
            }

        }
    }

    /**
     * Sets both the count and the header position to the same value. For example,
     * setUnseenCount(3) puts the header at list position 3, unlike the constructor, which counts
     * from the end of the list. A refresh through notifyDataSetChanged clears it again.
     */
    public void setUnseenCount(int unseenCount) {
        this.unseenCount = unseenCount;
        this.unseenHeaderPosition = unseenCount;
    }

    /**
     * The group is read on each bind, so the caller must refresh for rows already shown to change.
     */
    public void setGroup(Group group) {
        this.group = group;
    }

    /**
     * Implemented by the host to drive multi-select. getView calls it for long press and single
     * tap, and isSelectionModeOn forwards other taps to onSingleClick while a selection exists.
     */
    public interface OnCompleteMessageSelectListener {
        /**
         * Function to be called when the message is tapped
         * for selection or multiple selection mode is on
         * @param messagePosition the position of the data node in
         *                        the data list
         * @param messageCell the current cell the tap was performed
         */
        void onSingleClick(int messagePosition, View messageCell);

        /**
         * Function to be called when the cell is long pressed
         * @param messagePosition the position of the data node in
         *                        the data list
         * @param messageCell the current cell the press was performed
         */
        void onLongClick(int messagePosition, View messageCell);
    }

    /**
     * Joins a conference with a progress dialog shown. A null result means no answer came back. A
     * non-null response status means an error, and "Invalid key" is retried. On success, doctors
     * get a dial string or the native call screen, and other users call the first recipient
     * directly.
     */
    public class JoinConferenceTask extends AsyncTask<String, Void, MyMeeting> {
        private MCCustomProgressDialog conferenceProgressDialog;
        String conferenceId;
        String orgPin, partyPin;
        boolean isAdminMeeting;
        String deviceName;

        public JoinConferenceTask(String conferenceId, String orgPin, String partyPin,
                                  boolean isAdmin, String deviceName) {
            this.conferenceId = conferenceId;
            this.orgPin = orgPin;
            this.partyPin = partyPin;
            isAdminMeeting = isAdmin;
            this.deviceName = deviceName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each task is a new object, so the dialog field is null here and a dialog is always
            // created and shown.
            if (conferenceProgressDialog != null && conferenceProgressDialog.isShowing()) {

            } else {
                conferenceProgressDialog = new MCCustomProgressDialog(mActivity, false,
                        R.string.msg_creating_meet_now);
                conferenceProgressDialog.show();
            }
        }

        @Override
        protected MyMeeting doInBackground(String... params) {
            MyMeeting outMyabook = null;
            try {
                // The organizer pin is used when the user sent the meeting message, and the party
                // pin otherwise.
                if (isAdminMeeting) {
                    outMyabook = MCController.getInstance().joinConference(conferenceId, orgPin, deviceName);
                } else {
                    outMyabook = MCController.getInstance().joinConference(conferenceId, partyPin, deviceName);
                }
            } catch (NetworkException e) {
                // A network failure is turned into a meeting whose response status holds "Error: "
                // and the error code, so onPostExecute shows it as a toast.
                outMyabook = new MyMeeting();
                outMyabook.setResponseStatus("Error: " + e.getNwErrorCode().getValue());
                LogAdapter.error("JoinConferenceTask", e.getNwErrorCode().getValue());

            }
            return outMyabook;
        }

        @Override
        protected void onPostExecute(MyMeeting out) {

            if (conferenceProgressDialog != null && conferenceProgressDialog.isShowing()) {
                conferenceProgressDialog.dismiss();
            }
            // A null result arrives when the controller returns none, and is shown as a connection
            // error.
            if (out == null) {
                Toast.makeText(
                        mActivity,
                        mActivity.getString(R.string.server_connection_error)
                                + ". "
                                + mActivity.getString(R.string.internet_down_msg), Toast.LENGTH_SHORT)
                        .show();
                return;
            } else if (out.getResponseStatus() != null) {
                if (out.getResponseStatus().startsWith("Invalid key")) {
                    // retry the call
                    joinConference(conferenceId, orgPin, partyPin, isAdminMeeting);
                } else {
                    Toast.makeText(mActivity, out.getResponseStatus(), Toast.LENGTH_SHORT).show();
                }
                return;
            }

            // show the call screen
            if (MCUtil.isLoginAsDoctor()) {
                // The dial string joins the access number, conference id and pin with "#". For
                // example, access "5550100", conference "42" and pin "7" give "5550100#42#7".
                String dialNumber;
                String pin;
                if (isAdminMeeting) {
                    dialNumber = out.getAccessNumber() + "#" + conferenceId + "#"
                            + orgPin;
                    pin = orgPin;
                } else {
                    dialNumber = out.getAccessNumber() + "#" + conferenceId + "#"
                            + partyPin;
                    pin = partyPin;
                }

                // With the native dialer licensed, the access number and pin are passed
                // separately. Otherwise the in-app call screen is used, with its two flags set
                // false for "Audio Only" conferences and true for any other type.
                if (MCLicenseManager.isNativeDialerEnabled()) {
                    MyMeetingNativeCallScreen.actionMeetingNativeCall(mActivity, conferenceId, pin,
                            out.getAccessNumber(), out.getTitle());
                } else {

                    if (out.getConferenceType().equalsIgnoreCase("Audio Only")) {
                        MCCallScreen.actionOutgoingCall(mActivity,
                                false, false, out.getTitle(), dialNumber,
                                conferenceId, orgPin, partyPin, isAdminMeeting);
                    } else {
                        MCCallScreen.actionOutgoingCall(mActivity,
                                true, true, out.getTitle(), dialNumber,
                                conferenceId, orgPin, partyPin, isAdminMeeting);
                    }
                }

            } else {

                // Non-doctors call the first recipient directly. The list must hold at least one
                // id, because get(0) is called on it.
                if (mRecipientIdList != null) {
                    Address contact;
                    try {
                        contact = MobileCare.getMCStorage().getUserById(mRecipientIdList.get(0));
                        if (contact != null) {
                            // Contacts with login device type 1 get no call here. Others need web
                            // calling enabled, and the conference type decides between an audio
                            // call and a call with video.
                            if (contact.getLoginDeviceType() == 1) {
                            } else {
                                if (!MCController.getInstance().isWebCallingEnabled()) {
                                    Toast.makeText(mActivity, R.string.msg_we_calling_enabled, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if (out.getConferenceType().equalsIgnoreCase("Audio Only")) {
                                    MCCallScreen.actionOutgoingCall(mActivity,
                                            false, contact.getFullName(), contact.getUserId());
                                } else {
                                    MCCallScreen.actionOutgoingCall(mActivity,
                                            true, contact.getFullName(), contact.getUserId());
                                }

                            }
                        }

                    } catch (UnavailableStorageException e) {
                        LogAdapter.trace("getUserById", e);
                    }
                }
            }
        }
    }

    /**
     * Plays a voice clip the user sent, stored under the upload folder. The clip is downloaded
     * first if the file is missing, with a cancellable progress dialog shown during the download.
     */
    public class DownloadAndPlaySentAudio extends AsyncTask<String, String, String> {
        Message messageToOperate;
        String audioFileName, fileToPlay;
        File file;
        boolean isDownload = false;
        MCCustomProgressDialog downloadAudioProgress;
        private DownloadAndPlaySentAudio task;
        MessageRowHolder pagerRowHolder;

        /**
         * The path is resolved once in the constructor, on the calling thread, and both
         * onPreExecute and doInBackground use it to decide whether a download is needed.
         */
        public DownloadAndPlaySentAudio(MessageRowHolder pagerRowHolder, Message message) {
            this.pagerRowHolder = pagerRowHolder;
            audioFileName = message.getVoiceMessageId();
            messageToOperate = message;
            try {
                fileToPlay = mAudioController.sanitizePath(MCConstants.UPLOAD_FILE_PATH, audioFileName);
                file = new File(fileToPlay);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // isDownload becomes true when the file was already present or the download
                // finished without an exception. Any failure leaves it false, and onPostExecute
                // then shows the download error.
                if (!file.exists()) {
                    MCController.getInstance().downloadVoicePage(audioFileName, fileToPlay);
                }
                isDownload = true;
            } catch (NetworkException | IOException e) {
                e.printStackTrace();
            }
            return audioFileName;
        }

        @Override
        protected void onPostExecute(String audioFileName) {
            super.onPostExecute(audioFileName);
            try {
                // On success the beep plays first and then the clip. On failure the play toggle is
                // unchecked, which also runs its stop branch in getView.
                if (isDownload) {
                    playBeepTone();
                    mAudioController.playSentAudio(messageToOperate, fileToPlay, mActivity, pagerRowHolder.audioProgressBarMore,
                            pagerRowHolder.audioTimerMore, pagerRowHolder.audioPlayPauseImage, pagerRowHolder.bluetoothImageMore, pagerRowHolder.speakerImageMore, pagerRowHolder.audioMsgLimitMore);
                } else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.unable_to_download), Toast.LENGTH_SHORT).show();
                    pagerRowHolder.audioPlayPauseImage.setChecked(false);
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                Toast.makeText(mActivity,
                        mActivity.getString(R.string.unable_to_play),
                        Toast.LENGTH_SHORT).show();
            }

            // Tablets have no speaker toggle, so speakerphone is turned on here unless bluetooth
            // output is checked.
            if (!pagerRowHolder.bluetoothImageMore.isChecked() && MobileCare.sIsTablet) {
                mAudioController.startSpeakerPhone(mActivity);
            }
            // Dismissing also runs the dismiss listener, which calls cancel on a task that has
            // already finished.
            if (downloadAudioProgress != null && downloadAudioProgress.isShowing()) {
                downloadAudioProgress.dismiss();
            }
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            task = this;
            // The dialog appears only when a download is needed. Clips already on disk play
            // without one.
            if (!file.exists()) {
                if (downloadAudioProgress != null && downloadAudioProgress.isShowing()) {

                } else {
                    downloadAudioProgress = new MCCustomProgressDialog(mActivity,
                            true, R.string.downloading_audio_progress);
                    downloadAudioProgress
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Dismissing the dialog while downloading cancels the task and
                                    // may interrupt its thread. A cancelled AsyncTask does not run
                                    // onPostExecute.
                                    task.cancel(true);
                                }
                            });
                    downloadAudioProgress.show();
                }

            }

        }
    }

    /**
     * Same flow as DownloadAndPlaySentAudio, but for received clips stored under the download
     * folder. Playback passes the folder and clip name to the controller rather than a full path.
     */
    public class DownloadAndPlayAudio extends AsyncTask<String, String, String> {
        Message messageToOperate;
        String audioFileName, fileName = null;
        File file;
        boolean isDownload = false;
        MCCustomProgressDialog downloadAudioProgress;
        private DownloadAndPlayAudio task;
        MessageRowHolder pagerRowHolder;

        public DownloadAndPlayAudio(MessageRowHolder pagerRowHolder, Message message) {
            this.pagerRowHolder = pagerRowHolder;
            audioFileName = message.getVoiceMessageId();
            messageToOperate = message;
            try {
                // If resolving the path throws, the error is printed and file stays null.
                fileName = mAudioController.sanitizePath(MCConstants.DOWNLOAD_FILE_PATH, audioFileName);
                file = new File(fileName);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @SuppressWarnings("static-access")
        @Override
        protected String doInBackground(String... params) {
            try {
                if (!file.exists()) {
                    MCController.getInstance().downloadVoicePage(audioFileName, fileName);
                }
                isDownload = true;
            } catch (NetworkException | IOException e) {
                e.printStackTrace();
            }
            return audioFileName;
        }

        @SuppressWarnings("static-access")
        @Override
        protected void onPostExecute(String audioFileName) {
            super.onPostExecute(audioFileName);
            try {
                if (isDownload) {
                    playBeepTone();
                    // doInBackground returns the clip name, which is passed here with the download
                    // folder for the controller to resolve.
                    mAudioController.playAudio(messageToOperate, MCConstants.DOWNLOAD_FILE_PATH, audioFileName, mActivity, pagerRowHolder.audioProgressBarMore,
                            pagerRowHolder.audioTimerMore, pagerRowHolder.audioPlayPauseImage, pagerRowHolder.bluetoothImageMore, pagerRowHolder.speakerImageMore, pagerRowHolder.audioMsgLimitMore);
                } else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.unable_to_download), Toast.LENGTH_SHORT).show();
                    pagerRowHolder.audioPlayPauseImage.setChecked(false);
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                Toast.makeText(mActivity,
                        mActivity.getString(R.string.unable_to_play),
                        Toast.LENGTH_SHORT).show();
            }

            if (!pagerRowHolder.bluetoothImageMore.isChecked() && MobileCare.sIsTablet) {
                mAudioController.startSpeakerPhone(mActivity);
            }

            if (downloadAudioProgress != null && downloadAudioProgress.isShowing()) {
                downloadAudioProgress.dismiss();
            }
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            task = this;
            if (!file.exists()) {
                if (downloadAudioProgress != null && downloadAudioProgress.isShowing()) {

                } else {
                    downloadAudioProgress = new MCCustomProgressDialog(mActivity,
                            true, R.string.downloading_audio_progress);

                    downloadAudioProgress
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    task.cancel(true);
                                }
                            });
                    downloadAudioProgress.show();
                }
            }
        }
    }

    /**
     * Sends an ACCEPTED or DECLINED answer for a received message. On success it updates the
     * in-memory message status and the row's status text and buttons. On failure nothing on screen
     * changes.
     */
    public class AcknowledgeAccept extends AsyncTask<String, String, Boolean> {
        String acceptStatus;
        String pagerId;
        Message messageToUpdate;
        ImageView acceptView, declineView;
        TextView statusView;
        boolean acceptAck = false;

        public AcknowledgeAccept(Message info, ImageView acceptBtn, ImageView declineBtn,
                                 TextView statusTextView) {
            messageToUpdate = info;
            pagerId = info.getId();
            acceptView = acceptBtn;
            declineView = declineBtn;
            statusView = statusTextView;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The status string comes from the executeOnExecutor argument that getView passed in.
            acceptStatus = params[0];
            try {
                MCController.getInstance().acknowledgePagerResponse(pagerId, acceptStatus);
                acceptAck = true;
            } catch (NetworkException | UnavailableStorageException | IOException e) {
                e.printStackTrace();
            }
            return acceptAck;
        }

        @Override
        protected void onPostExecute(Boolean ack) {
            super.onPostExecute(ack);
            // ack is true only when acknowledgePagerResponse returned without throwing.
            if (ack) {
                statusView.setVisibility(View.VISIBLE);
                if (acceptStatus.equals("ACCEPTED")) {
                    messageToUpdate.setResponseStatus(6);
                    // Status 6 (accepted) and 7 (declined) match the codes setMessageStatus shows,
                    // so the row stays correct when it is bound again. INVISIBLE hides the buttons
                    // but keeps their space in the layout.
                    acceptView.setVisibility(View.INVISIBLE);
                    declineView.setVisibility(View.INVISIBLE);
                    statusView.setText(R.string.accepted);
                    statusView.setTextColor(mActivity.getResources().getColor(R.color.green));
                } else {
                    messageToUpdate.setResponseStatus(7);
                    acceptView.setVisibility(View.INVISIBLE);
                    declineView.setVisibility(View.INVISIBLE);
                    statusView.setText(R.string.declined);
                    statusView.setTextColor(mActivity.getResources().getColor(R.color.red));
                }
            }
        }

    }

}
