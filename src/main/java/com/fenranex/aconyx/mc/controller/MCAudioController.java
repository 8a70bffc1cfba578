/*
 * Plays, records and routes voice-message audio through a lazily created singleton and a
 * MediaPlayer held in a static field that every instance shares. The message playback methods
 * resolve a path with sanitizePath, decrypt it to a temporary file under TEST_DATA_PATH when
 * encryption is required, prepare and start the shared player, and then drive a ProgressBar,
 * Chronometer and toggle buttons. Playback completion, and most failures while preparing or
 * starting, end in stopPlayingAudio, which releases the player and recorder and resets the
 * widgets. recorAudio writes AMR narrowband under UPLOAD_FILE_PATH. The route methods move the
 * AudioManager between Bluetooth SCO, speakerphone and wired headset by setting flags and the
 * audio mode.
 */
package com.fenranex.aconyx.mc.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.widget.Chronometer;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.util.PermissionHelper;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.pager.Message;
import com.fenranex.aconyx.mcf.storage.file.FileAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;

/**
 * Audio controller handles all the audio related methods like playing, recording and all the on audio.
 */
public final class MCAudioController {
    private static final String TAG = "MCAudioController";
    /**
     * Static, so it outlives clearInstance; several methods release it and set it to null, and
     * getMediaPlayer then builds a fresh idle one.
     */
    private static MediaPlayer mPlayer;
    private static MCAudioController sMCAudioControllerInstance = null;
    /**
     * Created by recorAudio and released and nulled by either stopPlayingAudio overload; null
     * whenever nothing is recording.
     */
    private MediaRecorder mMessageRecorder;
    private AudioManager mAudioManager;

    /**
     * Static, but it is read again from MCController only when an instance is constructed, so a
     * change there takes effect after clearInstance and the next getInstance.
     */
    private static boolean sEncryptionEnabled;

    private MCAudioController() {
        mAudioManager = (AudioManager) MobileCare.app.getSystemService(Context.AUDIO_SERVICE);
        // MCController must already be usable here, because the first getInstance call on this
        // class runs this constructor.
        sEncryptionEnabled = MCController.getInstance().isEncryptionRequired();
    }

    //get the instance of the audio controller class
    public static synchronized MCAudioController getInstance() {
        if (sMCAudioControllerInstance == null) {
            sMCAudioControllerInstance = new MCAudioController();
        }
        return sMCAudioControllerInstance;
    }

    //remove pointer from audio controller
    public static synchronized void clearInstance() {
        // Only drops the singleton reference; the shared player is not released here, and the next
        // getInstance builds a new controller.
        sMCAudioControllerInstance = null;
    }

    //get media player instance
    public synchronized static MediaPlayer getMediaPlayer() {
        // A new MediaPlayer starts in the idle state, which is what setDataSource in the playback
        // methods needs.
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
        }
        return mPlayer;
    }

    //play the annoucement alert
    public void playAnnoucementFromRaw(final Context context, String fName, boolean isOnPhn) {
        if (mPlayer == null) {
            mPlayer = getMediaPlayer();
        }
        if (fName != null) {
            try {
                // Captured before any change so the completion listener can put the music stream
                // back to this level.
                final int initialVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                final int WAIT_TIME = 2000;
                // Despite the name this is the stream maximum; off a phone call playback uses a
                // third of it, for example a maximum of 15 gives 5 by integer division.
                int currentVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                if (!isOnPhn) {
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    // If device is Nexus 5, need to wait
                    // till AudioManager Model is set to MODE_NORMAL.
                    if (Build.MODEL.equalsIgnoreCase("Nexus 5")) {
                        // Blocks the calling thread for two seconds on that one model only; an
                        // interruption ends up in the catch below, which skips playback.
                        Thread.sleep(WAIT_TIME);
                    }
                }
                // Looks up the announcement by name among the raw resources of the given context's
                // package.
                int resID = context.getResources().getIdentifier(fName, "raw", context.getPackageName());
                if (mPlayer != null) {
                    // The previous player, whether idle or playing, is released before create
                    // replaces it, so two players are never held at once.
                    mPlayer.release();
                }
                mPlayer = MediaPlayer.create(context, resID);
                if (!isOnPhn) {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (currentVolume / 3), 0);
                } else {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, initialVolume, 0);
                }
                mPlayer.start();
                // The listener is registered after start, and it releases only the player it was
                // given.
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (mp != null) {
                            mp.reset();
                            mp.release();
                            // The shared field is cleared only if it still refers to this player,
                            // so a player created by a later call is not lost.
                            if (mPlayer == mp) {
                                mPlayer = null;
                            }
                            // Volume goes back to the level read before playback, even when it was
                            // changed only for the off-call case.
                            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, initialVolume, 0);
                        }

                    }
                });
            } catch (Exception e) {
                // Errors are printed and swallowed, so a failed announcement leaves the volume and
                // mode as they were at the moment of failure.
                e.printStackTrace();
            }

        }
    }

    /*
     * stop the play of audio messages
     */
    public void stopPlayingAudio(ProgressBar progress, Chronometer timer, ToggleButton audioPlayPauseImage, ToggleButton bluetoothImage, ToggleButton speakerImage) throws IOException {
        // Teardown with widget reset; the playback methods call it from their completion listeners
        // and when an error occurs.
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        if (mMessageRecorder != null) {
            try {
                // stop throws IllegalStateException if the recorder never started, and that is
                // ignored so that reset and release still run.
                mMessageRecorder.stop();
            } catch (IllegalStateException e) {
                // recorder was not recording
            }
            mMessageRecorder.reset();// set state to idle
            mMessageRecorder.release();
            mMessageRecorder = null;
        }

        if (mPlayer != null) {
            try {
                // A player that was prepared but never started, or that has already finished,
                // throws here; the catch lets release go ahead.
                mPlayer.stop();
            } catch (IllegalStateException e) {
                // player was not playing
            }
            mPlayer.release();
            mPlayer = null;
        }
        // Puts the chronometer, progress bar and play/stop toggle back to their idle look.
        stopProgress(timer, progress, audioPlayPauseImage);
        bluetoothImage.setChecked(false);
        speakerImage.setChecked(false);
        if (sEncryptionEnabled) {
            //clear the temp decrpyted file location after encrypted files are played.
            MCUtil.clearFileDirectory(new File(MobileCare.app.getExternalFilesDir(null).getAbsolutePath(), MCConstants.TEST_DATA_PATH));
        }
        // When a bonded device exists the Bluetooth toggle is checked again, so the next playAudio
        // call sends its output over SCO.
        if (IsBluetoothPaired()) {
            getAudioManager();
            bluetoothImage.setChecked(true);
        }
    }

    /* returns audio manager instance*/
    private AudioManager getAudioManager() {
        // Replaces the cached manager with a fresh system-service lookup; the caller above ignores
        // the return value.
        mAudioManager = null;
        mAudioManager = (AudioManager) MobileCare.app.getSystemService(Context.AUDIO_SERVICE);
        return mAudioManager;
    }

    /*
     *stop playing the audio
     */
    public void stopPlayingAudio() {
        // Same teardown as the widget overload, without touching any views or deleting temporary
        // files.
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        if (mMessageRecorder != null) {
            try {
                mMessageRecorder.stop();
            } catch (IllegalStateException e) {
                // recorder was not recording
            }
            mMessageRecorder.reset();// set state to idle
            mMessageRecorder.release();
            mMessageRecorder = null;
        }

        if (mPlayer != null) {
            try {
                mPlayer.stop();
            } catch (IllegalStateException e) {
                // player was not playing
            }
            mPlayer.release();
            mPlayer = null;
        }
    }

    //check if media player is playing
    public boolean isPlaying() {
        // Goes through getMediaPlayer, so with no player it creates an idle one and returns false
        // rather than failing on null.
        return getMediaPlayer().isPlaying();
    }

    /* play audio received by the call controller */
    public void playAudio(final String path, String fName, Context context, final ProgressBar progress, final Chronometer timer, final ToggleButton audioPlayPauseImage, final ToggleButton bluetoothImage, final ToggleButton speakerImage, TextView duration_tv) throws IOException {
        String filePath = fName;
        if (mPlayer == null) {
            mPlayer = getMediaPlayer();
        }
        // Registered before the data source is set, so natural completion always resets the UI
        // passed in here.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                try {
                    stopPlayingAudio(progress, timer, audioPlayPauseImage, bluetoothImage, speakerImage);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        try {
            // Relative names are made absolute; for example path "msgs" and name "abc" become
            // "<external files dir>/msgs//abc.amr".
            if (!fName.contains(path)) {
                filePath = sanitizePath(path, fName);
            }

            // The resolved path is passed as the source and the original name as the temporary
            // name; without encryption, or when the name lacks "VoicePage", the resolved path
            // comes back unchanged.
            String temp = decryptReceivedAudioFile(filePath, fName);

            if (filePath != null) {
                mPlayer.setDataSource(temp);
            } else {
                FileInputStream inStream = context.openFileInput(fName);
                mPlayer.setDataSource(inStream.getFD());
            }
            // A synchronous prepare; the duration in milliseconds is cut to whole seconds, for
            // example 75400 becomes 75, shown as "01:15".
            mPlayer.prepare();
            configureProgress(progress, mPlayer.getDuration() / 1000, duration_tv);

            // The named model gets MODE_INVALID; every other device switches to communication mode
            // before start.
            if (Build.MODEL.equalsIgnoreCase("MI PAD")) {
                mAudioManager.setMode(AudioManager.MODE_INVALID);
            } else {
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            mPlayer.start();
            startPlayProgress(timer, audioPlayPauseImage);
            // SCO is started only when the user toggle is on and IsBluetoothPaired finds a bonded
            // device.
            if (bluetoothImage.isChecked()) {
                if (IsBluetoothPaired()) {
                    startBtSpeaker(MobileCare.app);
                }
            }
        } catch (Exception e) {
            // Any exception, including a failed decryption, tears down and resets the UI; an
            // IOException from that teardown reaches the caller.
            stopPlayingAudio(progress, timer, audioPlayPauseImage, bluetoothImage, speakerImage);
        }
    }

    /* play audio receive from Chat */
    public void playAudio(final Message message, final String path, String fName, Context context, final ProgressBar progress, final Chronometer timer, final ToggleButton audioPlayPauseImage, final ToggleButton bluetoothImage, final ToggleButton speakerImage, TextView duration_tv) throws IOException {
        // Chat variant: it also stores the formatted duration on the message and starts Bluetooth
        // before the chronometer.
        String filePath = fName;
        if (mPlayer == null) {
            mPlayer = getMediaPlayer();
        }
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                try {
                    stopPlayingAudio(progress, timer, audioPlayPauseImage, bluetoothImage, speakerImage);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        try {
            if (!fName.contains(path)) {
                filePath = sanitizePath(path, fName);
            }

            String temp = decryptReceivedAudioFile(filePath, fName);

            if (filePath != null) {
                mPlayer.setDataSource(temp);
            } else {
                FileInputStream inStream = context.openFileInput(fName);
                mPlayer.setDataSource(inStream.getFD());
            }
            mPlayer.prepare();
            configureProgress(message, progress, mPlayer.getDuration() / 1000, duration_tv);
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mPlayer.start();

            if (bluetoothImage.isChecked()) {
                if (IsBluetoothPaired()) {
                    startBtSpeaker(MobileCare.app);
                }
            }
            // The timer starts after the audio route is chosen, so the SCO setup time is part of
            // the first counted second.
            startPlayProgress(timer, audioPlayPauseImage);
        } catch (Exception ex) {
            ex.printStackTrace();
            stopPlayingAudio(progress, timer, audioPlayPauseImage, bluetoothImage, speakerImage);
        }
    }

    /* play audio message sent by the current logged in user */
    public void playSentAudio(final String path, Context context, final ProgressBar progress, final Chronometer timer, final ToggleButton audioPlayPauseImage, final ToggleButton bluetoothImage, final ToggleButton speakerImage, TextView duration_tv) throws IOException {
        if (mPlayer == null) {
            mPlayer = getMediaPlayer();
        }
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                try {
                    stopPlayingAudio(progress, timer, audioPlayPauseImage, bluetoothImage, speakerImage);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // Decryption runs outside the try, so its IOException reaches the caller without a UI
        // reset.
        String fName = decryptSentAudioFile(path);

        try {
            // The sent path is used as given, with no sanitizePath step, so it must already be a
            // full path.
            mPlayer.setDataSource(fName);
            mPlayer.prepare();
            configureProgress(progress, mPlayer.getDuration() / 1000, duration_tv);
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mPlayer.start();
            startPlayProgress(timer, audioPlayPauseImage);
        } catch (Exception e) {
            stopPlayingAudio(progress, timer, audioPlayPauseImage, bluetoothImage, speakerImage);
        }
    }

    /* play audio message sent from chat */
    public void playSentAudio(final Message message, final String path, Context context, final ProgressBar progress, final Chronometer timer, final ToggleButton audioPlayPauseImage, final ToggleButton bluetoothImage, final ToggleButton speakerImage, TextView duration_tv) throws IOException {
        if (mPlayer == null) {
            mPlayer = getMediaPlayer();
        }
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                try {
                    stopPlayingAudio(progress, timer, audioPlayPauseImage, bluetoothImage, speakerImage);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // As in the non-chat overload, a decryption failure propagates before the player is given
        // a source.
        String fName = decryptSentAudioFile(path);

        try {
            mPlayer.setDataSource(fName);
            mPlayer.prepare();
            configureProgress(message, progress, mPlayer.getDuration() / 1000, duration_tv);
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mPlayer.start();
            startPlayProgress(timer, audioPlayPauseImage);
            if (bluetoothImage.isChecked()) {
                if (IsBluetoothPaired()) {
                    startBtSpeaker(MobileCare.app);
                }
            }
        } catch (Exception e) {
            stopPlayingAudio(progress, timer, audioPlayPauseImage, bluetoothImage, speakerImage);
        }
    }

    /* decrypt the sent audio file if encryption is enabled */
    private String decryptSentAudioFile(final String path) throws IOException {
        // Only paths containing "VoicePage" are decrypted; they go to the fixed name sentFile.amr
        // under TEST_DATA_PATH, so each sent playback reuses one temporary location.
        String freshPath = path;
        if (sEncryptionEnabled) {
            if (freshPath.contains("VoicePage")) {
                freshPath = sanitizePath(MCConstants.TEST_DATA_PATH, "sentFile.amr"); // to store temporary decrpyted file
                FileAdapter fadapter = new FileAdapter(freshPath);
                // The adapter is built on the temporary path and handed the original encrypted
                // path.
                fadapter.readFromSecureFile(path);
            }
        }
        return freshPath;
    }

    /* decrypt received audio file from broadcast if encryption is enabled */
    private String decryptReceivedAudioFile(String fName, String path) throws IOException {
        // The first argument is the default result; the second decides whether decryption happens
        // and also supplies the temporary file name.
        String freshPath = fName;
        if (sEncryptionEnabled) {
            if (path.contains("VoicePage")) {
                // to store temporary decrpyted file
                freshPath = sanitizePath(MCConstants.TEST_DATA_PATH, path);
                FileAdapter fadapter = new FileAdapter(freshPath);
                fadapter.readFromSecureFile(fName);
            }
        }
        return freshPath;
    }

    /*
     * sanitize the file path for playing audio and storing audio in sdcard
     */
    public String sanitizePath(String path, String fName) throws IOException {
        // prefix with a slash if not present
        if (!fName.startsWith("/")) {
            // Builds an absolute path under the app's external files directory; for example "rec1"
            // with path "up" gives "<dir>/up//rec1.amr".
            fName = "/" + fName;
        }
        // append with suffix if not present
        if (!(fName.contains("."))) {
            // Any dot in the name, even in a directory part, counts as an extension and stops
            // ".amr" from being added.
            fName = fName + ".amr";
        }
        // check for storage availability
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            // Names that already begin with the external files directory are left as they are,
            // apart from the slash and extension rules above.
            if (!fName.startsWith(MobileCare.app.getExternalFilesDir(null).getAbsolutePath())) {
                fName = MobileCare.app.getExternalFilesDir(null).getAbsolutePath() + "/" + path + "/" + fName;
            }
        } else {
            // When external storage is not mounted the result is an empty string, not null.
            fName = "";
        }

        return fName;
    }

    /* record audio*/
    public void recorAudio(final String fName, Context context, final ProgressBar progress, final Chronometer timer, TextView duration_tv) throws IOException {
        // Each call builds a new recorder; the MediaRecorder state machine requires source, format
        // and encoder to be set in this order before the output file and prepare.
        mMessageRecorder = new MediaRecorder();
        mMessageRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMessageRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mMessageRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // A missing extension in the name becomes ".amr", matching the AMR narrowband format set
        // above.
        String filePath = sanitizePath(MCConstants.UPLOAD_FILE_PATH, fName);
        if (filePath != null) {
            mMessageRecorder.setOutputFile(filePath);
        } else {
            FileOutputStream outStream = context.openFileOutput(fName, Context.MODE_PRIVATE);
            mMessageRecorder.setOutputFile(outStream.getFD());
        }
        try {
            mMessageRecorder.prepare();// Prepares the recorder for recording
            mMessageRecorder.start();
        } catch (IllegalStateException e) {
            LogAdapter.error(TAG, "Could not start audio recorder");
            mMessageRecorder.reset();
            mMessageRecorder.release();
            mMessageRecorder = null;
            throw e;
        }

        try {
            // Blocks the calling thread for one second after recording starts, before the progress
            // UI is set up.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // During recording the bar's maximum is the fixed voice page length, not a measured
        // duration.
        configureProgress(progress, MCController.VOICE_PAGE_LENGTH, duration_tv);
        startRecordProgress(timer);
    }

    private void startRecordProgress(Chronometer timer) {
        // Stopping and rebasing makes the chronometer count from zero even if it was already
        // running.
        timer.stop();
        timer.invalidate();
        timer.setBase(SystemClock.elapsedRealtime());
        timer.start();
    }

    private void startPlayProgress(Chronometer timer, ToggleButton audioPlayPauseImage) {
        timer.setBase(SystemClock.elapsedRealtime());
        timer.start();
        // The toggle shows a stop icon while playback runs; stopProgress puts the play icon back.
        audioPlayPauseImage.setBackgroundResource(R.drawable.ic_stop_black_24dp);
    }

    /* configure max duration of the progress dialog */
    public void configureProgress(ProgressBar progress, int duration, TextView duration_tv) {
        // Negative durations are clamped to 0, which shows "00:00" and sets the bar maximum to 0.
        if (duration < 0) {
            duration = 0;
        }
        progress.setMax(duration);
        int minutes = duration / 60;
        int seconds = duration % 60;
        String minutesStr = minutes + "";
        String secondsStr = seconds + "";
        // for one digit add 0 in front
        if (minutes < 10) {
            minutesStr = "0" + minutesStr;
        }
        if (seconds < 10) {
            secondsStr = "0" + secondsStr;
        }
        duration_tv.setText(minutesStr + ":" + secondsStr);
    }

    /* configure max duration of the progress dialog */
    public void configureProgress(Message message, ProgressBar progress, int duration, TextView duration_tv) {
        if (duration < 0) {
            duration = 0;
        }
        progress.setMax(duration);
        int minutes = duration / 60;
        int seconds = duration % 60;
        String minutesStr = minutes + "";
        String secondsStr = seconds + "";
        // for one digit add 0 in front
        if (minutes < 10) {
            minutesStr = "0" + minutesStr;
        }
        if (seconds < 10) {
            secondsStr = "0" + secondsStr;
        }
        duration_tv.setText(minutesStr + ":" + secondsStr);
        // Same formatting as the overload above, with the text also stored on the message for
        // later display.
        message.setAudioDuration(minutesStr + ":" + secondsStr);
    }

    /* stop progress view of the progress bar */
    private void stopProgress(Chronometer timer, ProgressBar progress, ToggleButton audioPlayPauseImage) {
        timer.stop();
        timer.invalidate();
        // Progress goes back to 0 but the maximum is kept, and the toggle goes back to unchecked
        // with the play icon.
        progress.setProgress(0);
        progress.invalidate();
        audioPlayPauseImage.setChecked(false);
        audioPlayPauseImage.setBackgroundResource(R.drawable.ic_play_circle_outline_black_24dp);
    }

    /* check if bluetooth is paired for the device  */
    public boolean IsBluetoothPaired() {
        // True only when the permission is held, an adapter exists and at least one bonded device
        // reports BOND_BONDED.
        if (PermissionHelper.validateBluetoothPermission(MobileCare.app)) {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                // Device does not support Bluetooth
                return false;
            }
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            // If there are paired devices
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            // Without permission it asks for it and returns false right away; both listener
            // callbacks are empty, so a grant only matters on a later call.
            PermissionHelper.checkBlueToothPermission(MobileCare.app, new PermissionHelper.MCPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    //do nothing
                }

                @Override
                public void onPermissionReject() {
                    //do nothing
                }
            });
        }
        return false;
    }

    /* start bluetooth interface for audio */
    public void startBtSpeaker(Context mContext) {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }
        // SCO is turned on in normal mode, then the mode moves through communication to in-call,
        // which is the mode left set.
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        mAudioManager.setBluetoothScoOn(true);
        try {
            // A NullPointerException from starting SCO is ignored, and the mode changes below
            // still run.
            mAudioManager.startBluetoothSco();
        } catch (NullPointerException e) {
            // ignored
        }
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        mAudioManager.setMode(AudioManager.MODE_IN_CALL);
    }

    /* stop bluetooth interface for audio */
    public void stopBtSpeaker(Context mContext) {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }
        // Turns SCO off and leaves the manager in communication mode, as the speakerphone methods
        // do.
        mAudioManager.setBluetoothScoOn(false);
        mAudioManager.stopBluetoothSco();
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    /* start speaker interface for audio */
    public void startSpeakerPhone(Context mContext) {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }
        // Each route method fetches the manager from the given context only if the cached one is
        // null.
        mAudioManager.setSpeakerphoneOn(true);
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    /* stop speaker interface for audio */
    public void stopSpeakerPhone(Context mContext) {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }
        mAudioManager.setSpeakerphoneOn(false);
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    /* start headset interface for audio */
    public void startHeadSetPhone(Context mContext) {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }
        // SCO is turned off first so that the wired headset flag is not overridden by a Bluetooth
        // route.
        mAudioManager.setBluetoothScoOn(false);
        mAudioManager.setWiredHeadsetOn(true);
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
    }

    /* stop headset interface for audio */
    public void stopHeadSetPhone(Context mContext) {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }
        mAudioManager.setBluetoothScoOn(false);
        mAudioManager.setWiredHeadsetOn(false);
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
    }
}
