package com.fenranex.aconyx.mc.view.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.ToneGenerator;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCAttechmentController;
import com.fenranex.aconyx.mc.controller.MCAudioController;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.helper.MCConversationAdapter;
import com.fenranex.aconyx.mc.view.menu.OnAttachmentSelectListener;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.pinsecurity.PINSecurityAdapter;

import java.io.File;
import java.io.IOException;

public class ConversationFragment extends Fragment implements View.OnClickListener, OnAttachmentSelectListener, MCConversationAdapter.OnCompleteMessageSelectListener, AdapterView.OnItemLongClickListener {

    private EditText mMessageBox;
    private ImageView sendMsg, close, mImagePreview, btnCancelPreview;
    private Activity actContext;
    private MCAttechmentController mAttachmentController;


    /**
     * Static, so every instance of this fragment shares it. A name set in one instance is still
     * seen by whichever instance receives the camera result.
     */
    private static String mCapturedFileName;
    private RelativeLayout mImageAttPreviewLayout;

    private TextView mAttPatName, mAttPatReportName;
    private RelativeLayout mAudioAttPreviewLayout, mPreviewLayout, mAudioRecAttLayout;
    private TextView mImagePreviewName;
    private String mImageName, mAudioPage, mPatientId;
    private MCAudioController mAudioController;

    private String mPatientName = "", mReportId = "", mReportName = "", mLabResultId = "", mOrderType = "", mOrderNumber = "";
    private String mPatientMRN, mVisiDeviceType;

    private AlertDialog alertDialog;
    /**
     * Public and static, so the pending state is shared across instances. Each set*Preview method
     * sets it to true and hidePreviewLayout sets it back to false.
     */
    public static boolean isPendingMessage = false;
    private boolean isOutside = false;

    private RelativeLayout mPatReportAttPreviewLayout;
    private RelativeLayout tagLayout;
    private boolean isTagRemoved = false;

    private Dialog audioRecPoup;
    private TextView mClose, mDone, mRecord, mStop;
    private Chronometer mRecTimer;
    private ToggleButton mPlayPauseBtn, mBlutoothBtn, mSpeakerBtn;
    private ProgressBar mRecProgress, mOnRecProgress;
    private TextView mAudioLimit;
    private int mCurrentDuration;
    private boolean isChronometerRunning = false;
    private FrameLayout layoutAudioRecording;
    private ToggleButton btnAudioRecording;
    private ToneGenerator mNotificationSound;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result can arrive while the controller field is still null, so the singleton is
        // fetched here.
        if (mAttachmentController == null) {
            mAttachmentController = MCAttechmentController.getInstance();
        }
        // Coming back from another activity counts as app use for PIN security timing.
        PINSecurityAdapter.setAppLastUsedTime();
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {

                File imgFile = null;
                // The capture name is required; without it the user sees an error and nothing is
                // attached.
                if ( mCapturedFileName == null) {
                    Toast.makeText(actContext,
                            R.string.err_msg_camera_attachment,
                            Toast.LENGTH_LONG).show();
                    return;
                } else if (MCUtil.validateFileName(mCapturedFileName)) {
                    try {

                        mImageName = mCapturedFileName;
                        // The name moves into mImageName and the shared field is cleared before
                        // any file work, so a later result does not reuse this capture.
                        mCapturedFileName = "";
                        MCUtil.deleteLastFromDCIM(actContext);
                        // Rotation rewrites the saved file, so it must run before openAttachment
                        // reads that file for the preview.
                        mAttachmentController.RotateAndSaveBitmap(MCConstants.UPLOAD_FILE_PATH, mImageName);
                        mImagePreview.setImageBitmap(mAttachmentController.openAttachment(
                                MCConstants.UPLOAD_FILE_PATH, mImageName));

                        imgFile = new File(
                                mAttachmentController.sanitizeImagePath(
                                        MCConstants.UPLOAD_FILE_PATH,
                                        mImageName));

                        // The label is the last path segment, for example "/x/y/pic.jpg" gives
                        // "pic.jpg".
                        String path = imgFile.getAbsolutePath();
                        String[] split = path.split("/");
                        String fileName = split[split.length - 1];
                        mImagePreviewName.setText(fileName);

                        setImagePreview();
                    } catch (IOException ioException) {
                        // Only logged. The preview may be partly updated when this is reached.
                        LogAdapter.trace("onActivityResult::CAMERA_REQUEST",
                                ioException);
                    }

                }

            }

        } else if (requestCode == 1002) {

            if (resultCode == Activity.RESULT_OK) {
                String selectedImagePath = null;
                // Let's read picked image data - its URI
                Uri pickedImage = data.getData();
                // Let's read picked image path using content resolver
                String[] filePath = {MediaStore.Images.Media.DATA};
                Cursor cursor = actContext.getContentResolver()
                        .query(pickedImage, filePath, null, null, null);
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(filePath[0]);

                try {
                    // Read inside try so a failure leaves the path null and falls through to the
                    // error toast. The cursor is closed either way.
                    selectedImagePath = cursor.getString(idx);
                } catch (Exception exception) {
                    LogAdapter.trace("Could not get picture path.", exception);
                } finally {
                    cursor.close();
                }

                if (selectedImagePath != null) {

                    String imgPath = selectedImagePath;
                    String[] split = imgPath.split("/");
                    String fileName = split[split.length - 1];
                    mImagePreviewName.setText(fileName);

                    // The stored copy is named after the current millisecond time, while the label
                    // keeps the original file name.
                    mImageName = String.valueOf(System.currentTimeMillis());

                    try {
                        // The order matters: the picked file is copied under the new name, that
                        // copy is rotated, and only then is it opened for the preview.
                        mAttachmentController.saveAttachmentImage(selectedImagePath, mImageName);
                        mAttachmentController.RotateAndSaveBitmap(MCConstants.UPLOAD_FILE_PATH, mImageName);
                        mImagePreview.setImageBitmap(mAttachmentController.openAttachment(
                                MCConstants.UPLOAD_FILE_PATH, mImageName));
                        setImagePreview();
                    } catch (IOException ioException) {
                        LogAdapter.trace("onActivityResult::GALLERY_REQUEST", ioException);
                    }

                } else {

                    Toast.makeText(actContext,
                            R.string.err_msg_picasa_upload_avtar,
                            Toast.LENGTH_LONG).show();

                    return;
                }
            }
        } else if (requestCode == 1111) {
            if (resultCode == Activity.RESULT_OK) {
                // Without data the previous patient fields are kept, yet the record preview is
                // still shown.
                if (data != null) {
                    mPatientId = data.getStringExtra("patient_id");
                    mPatientMRN = data.getStringExtra("patient_mrn");
                    mPatientName = data.getStringExtra("patient_name");
                    mReportId = data.getStringExtra("report_id");
                    mReportName = data.getStringExtra("report_name");
                    mLabResultId = data.getStringExtra("lab_result_id");
                    mOrderType = data.getStringExtra("imaging_report_type");
                    mOrderNumber = data.getStringExtra("imaging_report_no");
                    mVisiDeviceType = data.getStringExtra("device_flag");
                }
                setPatientRecordPreview();
            }
        }
    }

    /**
     * Clears every attachment kind and its id and the pending flag. On phones, the send button is
     * greyed only if the text box is blank.
     */
    private void hidePreviewLayout() {
        mPreviewLayout.setVisibility(View.GONE);
        mImageAttPreviewLayout.setVisibility(View.GONE);
        mPatReportAttPreviewLayout.setVisibility(View.GONE);
        mAudioAttPreviewLayout.setVisibility(View.GONE);
        // This layout may be absent, so it is null-checked everywhere it is used.
        if(mAudioRecAttLayout != null) {
            mAudioRecAttLayout.setVisibility(View.GONE);
        }
        mImageName = null;
        mPatientId = null;
        mAudioPage = null;
        // The tag row comes back only if the user has not removed it and it is currently hidden.
        if (!isTagRemoved) {
            if (tagLayout.getVisibility() == View.GONE) {
                displayTagLayout();
            }
        }
        if (!MobileCare.sIsTablet) {
            // Whitespace-only text counts as empty, for example "   ".
            if (mMessageBox.getText().toString().trim().isEmpty()) {
                sendMsg.setImageDrawable(getResources().getDrawable(R.drawable.ic_content_send_grey_24dp));
                sendMsg.setClickable(false);
            }
        }
        isPendingMessage = false;

    }

    /**
     * Shows only the image panel. It keeps mImageName and clears the other attachment ids, so just
     * one kind stays pending.
     */
    private void setImagePreview() {

        btnCancelPreview.setVisibility(View.VISIBLE);
        mPreviewLayout.setVisibility(View.VISIBLE);
        mImageAttPreviewLayout.setVisibility(View.VISIBLE);
        mPatReportAttPreviewLayout.setVisibility(View.GONE);
        mAudioAttPreviewLayout.setVisibility(View.GONE);
        if(mAudioRecAttLayout != null) {
            mAudioRecAttLayout.setVisibility(View.GONE);
        }
        if (!MobileCare.sIsTablet) {
            sendMsg.setClickable(true);
            sendMsg.setImageDrawable(MCUtil.getTintDrawable(R.drawable.ic_send_black_24dp, R.color.header_bg));
        }
        mPatientId = null;
        mAudioPage = null;
        isPendingMessage = true;

    }

    /**
     * Shows only the audio panel and keeps mAudioPage as the pending attachment.
     */
    private void setAudioPreview() {

        btnCancelPreview.setVisibility(View.VISIBLE);
        mPreviewLayout.setVisibility(View.VISIBLE);
        mImageAttPreviewLayout.setVisibility(View.GONE);
        mPatReportAttPreviewLayout.setVisibility(View.GONE);
        mAudioAttPreviewLayout.setVisibility(View.VISIBLE);
        if(mAudioRecAttLayout != null) {
            mAudioRecAttLayout.setVisibility(View.GONE);
        }

        if (!MobileCare.sIsTablet) {
            sendMsg.setClickable(true);
            sendMsg.setImageDrawable(MCUtil.getTintDrawable(R.drawable.ic_send_black_24dp, R.color.header_bg));
        }
        mImageName = null;
        mPatientId = null;
        isPendingMessage = true;

    }
    /**
     * Shows the recording panel and clears all three attachment ids.
     */
    private void setAudioRecordingPreview() {

        btnCancelPreview.setVisibility(View.VISIBLE);
        mPreviewLayout.setVisibility(View.VISIBLE);
        mImageAttPreviewLayout.setVisibility(View.GONE);
        mPatReportAttPreviewLayout.setVisibility(View.GONE);
        mAudioAttPreviewLayout.setVisibility(View.GONE);
        if(mAudioRecAttLayout != null) {
            mAudioRecAttLayout.setVisibility(View.VISIBLE);
        }

        if (!MobileCare.sIsTablet) {
            sendMsg.setClickable(true);
            sendMsg.setImageDrawable(MCUtil.getTintDrawable(R.drawable.ic_send_black_24dp, R.color.header_bg));
        }
        mImageName = null;
        mAudioPage = null;
        mPatientId = null;
        isPendingMessage = true;

    }

    /**
     * Shows only the patient record panel and keeps mPatientId. This is the only preview that also
     * hides the tag row.
     */
    private void setPatientRecordPreview() {

        btnCancelPreview.setVisibility(View.VISIBLE);
        mPreviewLayout.setVisibility(View.VISIBLE);
        mImageAttPreviewLayout.setVisibility(View.GONE);
        mPatReportAttPreviewLayout.setVisibility(View.VISIBLE);
        mAudioAttPreviewLayout.setVisibility(View.GONE);
        if(mAudioRecAttLayout != null) {
            mAudioRecAttLayout.setVisibility(View.GONE);
        }

        mAttPatName.setText(mPatientName);
        mAttPatReportName.setText(mReportName);
        if (!MobileCare.sIsTablet) {
            sendMsg.setClickable(true);
            sendMsg.setImageDrawable(MCUtil.getTintDrawable(R.drawable.ic_send_black_24dp, R.color.header_bg));
        }
        mImageName = null;
        mAudioPage = null;
        if (tagLayout != null) {
            tagLayout.setVisibility(View.GONE);
        }
        isPendingMessage = true;

    }

    private void showAudioRecordingPopup() {
        // The triggers are disabled while the dialog is rebuilt and re-enabled at the end, so a
        // second tap cannot start a second setup.
        btnAudioRecording.setClickable(false);
        layoutAudioRecording.setClickable(false);
        // Only one recording dialog is kept. An earlier one is dismissed before a new one is
        // built.
        if (audioRecPoup != null) {
            audioRecPoup.dismiss();
            audioRecPoup = null;
        }
        LayoutInflater inflater = (LayoutInflater) actContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View audioRecPopupLayout =
                inflater.inflate(R.layout.audio_recording_dialog, null);
        audioRecPoup = new Dialog(actContext);
        audioRecPoup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        audioRecPoup.addContentView(audioRecPopupLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        audioRecPoup.setCancelable(true);
        // Back cancels the dialog, but a tap outside it does not.
        audioRecPoup.setCanceledOnTouchOutside(false);
        audioRecPoup.getWindow().getAttributes().gravity = Gravity.TOP;

        initAudioRecordingPoupViews(audioRecPopupLayout);
        audioRecPoup.show();
        // Fires the record button's listener, so recording starts as soon as the dialog appears.
        // The views must already be bound and shown at this point.
        mRecord.performClick();
        isChronometerRunning = true;
        btnAudioRecording.setClickable(true);
        layoutAudioRecording.setClickable(true);

    }


    /* audio attachment popup code */
    private void initAudioRecordingPoupViews(View layout) {

        mClose = (TextView) layout.findViewById(R.id.btn_close);
        mDone = (TextView) layout.findViewById(R.id.rc_msg_done);
        mRecord = (TextView) layout.findViewById(R.id.rc_msg_record);
        mOnRecProgress = (ProgressBar) layout.findViewById(R.id.rec_on_progress);
        mStop = (TextView) layout.findViewById(R.id.rc_msg_stop);
        mPlayPauseBtn = (ToggleButton) layout.findViewById(R.id.rc_msg_play);
        mRecTimer = (Chronometer) layout.findViewById(R.id.rc_msg_time);
        mRecProgress = (ProgressBar) layout.findViewById(R.id.rc_msg_progress);
        mAudioLimit = (TextView) layout.findViewById(R.id.rc_msg_limit);


        mBlutoothBtn = (ToggleButton) layout.findViewById(R.id.rc_bluethooth_icon);
        mSpeakerBtn = (ToggleButton) layout.findViewById(R.id.rc_speaker_icon);
        // Tablets get no speaker toggle.
        if (MobileCare.sIsTablet) {
            mSpeakerBtn.setVisibility(View.GONE);
        }


        mClose.setOnClickListener(audioRecordListener);
        mDone.setOnClickListener(audioRecordListener);
        mRecord.setOnClickListener(audioRecordListener);
        mStop.setOnClickListener(audioRecordListener);
        mStop.setClickable(false);

        // The recording view is reset before the attachment ids are cleared and the listeners are
        // attached.
        resetAudioRecView();
        mImageName = null;
        mAudioPage = null;
        mPatientId = null;
        setAudioRecListeners();
    }


    /**
     * Inline version of the recording popup. It reuses views bound by an earlier
     * initAudioRecordingPoupViews call, so it depends on that call having run. It does not wire
     * mClose.
     */
    private void showAudioRecordingView() {
        btnAudioRecording.setClickable(false);
        layoutAudioRecording.setClickable(false);

        resetAudioRecView();
        setAudioRecordingPreview();
        mRecord.setVisibility(View.VISIBLE);
        mBlutoothBtn.setVisibility(View.VISIBLE);
        mDone.setOnClickListener(audioRecordListener);
        mRecord.setOnClickListener(audioRecordListener);
        mStop.setOnClickListener(audioRecordListener);
        mStop.setClickable(false);
        setAudioRecListeners();
        mRecord.performClick();
        isChronometerRunning = true;
        btnAudioRecording.setClickable(true);
        layoutAudioRecording.setClickable(true);

    }

    private void setAudioRecListeners() {
        mPlayPauseBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Before each play or stop, the Bluetooth toggle is synced to the pairing state.
                // setChecked also fires that toggle's own listener, which starts or stops the
                // Bluetooth speaker.
                if (mAudioController.IsBluetoothPaired()) {
                    mBlutoothBtn.setChecked(true);
                } else {
                    mBlutoothBtn.setChecked(false);
                }
                if (isChecked) {
                    mNotificationSound.startTone(ToneGenerator.TONE_PROP_BEEP);
                    startPlaying(mRecProgress, mRecTimer, mPlayPauseBtn, mBlutoothBtn, mSpeakerBtn, mAudioLimit);
                    isOutside = false;
                    // Stop becomes clickable only once playback starts. Until then it stays
                    // disabled, as set during setup.
                    mStop.setClickable(true);

                } else {

                    try {
                        // The stop beep is skipped only while isOutside is true. Each play start
                        // resets isOutside to false.
                        if (!isOutside) {
                            isOutside = false;
                            mNotificationSound.startTone(ToneGenerator.TONE_PROP_BEEP);
                        }
                        stopRecordingAudio(mRecTimer, mRecProgress, mPlayPauseBtn, mBlutoothBtn, mSpeakerBtn);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Runs once per chronometer tick. mCurrentDuration is reset to 0 in startPlaying and grows
        // by one per tick, even on the tick that stops. The stop branch first runs once the count
        // exceeds VOICE_PAGE_LENGTH, so a limit of 30 stops on the 32nd tick, with the count at
        // 31.
        mRecTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                try {
                    if (mCurrentDuration > MCController.VOICE_PAGE_LENGTH) {

                        stopRecordingAudio(mRecTimer, mRecProgress, mPlayPauseBtn, mBlutoothBtn, mSpeakerBtn);
                        mOnRecProgress.setVisibility(View.GONE);

                        mPlayPauseBtn.setVisibility(View.VISIBLE);


                        mRecord.setClickable(true);
                        mStop.setClickable(false);

                    } else {
                        // The first tick sets the progress to -1, which ProgressBar clamps to its
                        // minimum of 0.
                        mRecProgress.setProgress(mCurrentDuration - 1);
                    }

                    mCurrentDuration++;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // The progress bar's range is tied to the same VOICE_PAGE_LENGTH that the tick listener
        // uses as its cut-off.
        MCAudioController.getInstance().configureProgress(mRecProgress,
                MCController.VOICE_PAGE_LENGTH, mAudioLimit);

        if (mAudioController.IsBluetoothPaired()) {
            mBlutoothBtn.setBackgroundResource(R.drawable.ic_bluetooth_black_24dp);
        } else {
            mBlutoothBtn.setBackgroundResource(R.drawable.ic_bluetooth_disabled_black_24dp);
        }
        // Checking this toggle while no device is paired flips it back to unchecked, which fires
        // this listener again and calls stopBtSpeaker.
        mBlutoothBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MCAudioController controller = MCAudioController.getInstance();
                if (isChecked) {
                    if (controller.IsBluetoothPaired()) {
                        mSpeakerBtn.setChecked(false);
                        controller.startBtSpeaker(actContext);
                        mBlutoothBtn.setBackgroundResource(R.drawable.ic_bluetooth_black_24dp);
                    } else {
                        mBlutoothBtn.setChecked(false);
                    }
                } else {
                    controller.stopBtSpeaker(actContext);
                    mBlutoothBtn.setBackgroundResource(R.drawable.ic_bluetooth_disabled_black_24dp);
                }
            }
        });

        // Speaker and Bluetooth are kept mutually exclusive: checking the speaker unchecks
        // Bluetooth, which also stops the Bluetooth speaker.
        mSpeakerBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MCAudioController controller = MCAudioController.getInstance();
                if (isChecked) {
                    mBlutoothBtn.setChecked(false);
                    controller.startSpeakerPhone(actContext);
                    mSpeakerBtn.setBackgroundResource(R.drawable.ic_volume_up_black_24dp);
                } else {
                    controller.stopSpeakerPhone(actContext);
                    mSpeakerBtn.setBackgroundResource(R.drawable.ic_volume_off_black_24dp);
                }
            }
        });
    }

    /**
     * The dialog is built once and reused, and it is shown only if it is not already visible. The
     * title stays null when neither app-mode check matches.
     */
    private void showAudioRecAlert() {
        if (alertDialog == null) {
            String appName = null;
            if (MobileCare.getAppMode() == 0)
                appName = actContext.getString(R.string.mc_app_name);
            else if (MobileCare.isMCUnifyMixed())
                appName = actContext.getString(R.string.unify_app_name);
            alertDialog = new AlertDialog.Builder(actContext)
                    .setTitle(appName)
                    .setMessage(getString(R.string.msg_rec_disabled))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    }).create();
        }
        if (!alertDialog.isShowing()) {
            alertDialog.show();
        }
    }

    /**
     * Looks for mAudioPage in the upload folder first, then in the download folder. It plays from
     * whichever folder holds the file and shows a toast if neither does.
     */
    private void startPlaying(ProgressBar progressBar, Chronometer chronometer, ToggleButton tbPlayPause,
                              ToggleButton tbEnableBluetooth, ToggleButton tbEnableSpeaker, TextView tvPlayDuration) {

        // Both null and an empty name count as "nothing to play".
        if (mAudioPage == null || mAudioPage.equals("")) {
            Toast.makeText(actContext, R.string.nothing_to_play,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        File file = null;
        String dirPath = MCConstants.UPLOAD_FILE_PATH;
        // Reset before playback so the tick listener counts from zero.
        mCurrentDuration = 0;
        try {
            file = new File(mAudioController.sanitizePath(dirPath,
                    mAudioPage));
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!file.exists()) {
            dirPath = MCConstants.DOWNLOAD_FILE_PATH;
            try {
                file = new File(mAudioController.sanitizePath(dirPath,
                        mAudioPage));
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!file.exists()) {
                Toast.makeText(actContext,
                        R.string.lbl_audio_attachment_not_downloaded,
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }

        try {

            mAudioController.playAudio(dirPath, mAudioPage, this.actContext, progressBar,
                    chronometer, tbPlayPause, tbEnableBluetooth, tbEnableSpeaker, tvPlayDuration);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops audio through the controller's stopPlayingAudio, which also receives the playback
     * controls.
     */
    private void stopRecordingAudio(final Chronometer timer, final ProgressBar mProgressBar,
                                    final ToggleButton btnPlayPause,
                                    final ToggleButton btnBluetoothEnabled,
                                    final ToggleButton btnSpeakerEnabled) throws IOException {

        mAudioController.stopPlayingAudio(mProgressBar, timer,
                btnPlayPause, btnBluetoothEnabled, btnSpeakerEnabled);

    }
}
