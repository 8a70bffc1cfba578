// Stand-in for the amsip engine's AudioCompatibility: the audio manager modes, stream type and
// record source the engine would pick per device, set to the platform's voice-call values.
package com.beldanix.amsip;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;

public class AudioCompatibility {

	public static int mAudiomanager_mode_internal = AudioManager.MODE_IN_COMMUNICATION;
	public static int mAudiomanager_mode_speakermode = AudioManager.MODE_IN_COMMUNICATION;
	public static int mAudiomanager_stream_type = AudioManager.STREAM_VOICE_CALL;
	public static int mAudiomanager_audio_source_internal = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
	public static int mAudiomanager_audio_source_speakermode = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
	/**
	 * Extra mode some devices needed before the in-call mode; -1 means none.
	 */
	public static int mAudiomanager_wa_galaxyS = -1;

	public static void configureAudioManagerMode(Context context) {
		mAudiomanager_mode_internal = AudioManager.MODE_IN_COMMUNICATION;
		mAudiomanager_mode_speakermode = AudioManager.MODE_IN_COMMUNICATION;
	}

	public static void configureAudioManagerStreamType() {
		mAudiomanager_stream_type = AudioManager.STREAM_VOICE_CALL;
	}

	public static void configureAudioRecordAudioSource() {
		mAudiomanager_audio_source_internal = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
		mAudiomanager_audio_source_speakermode = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
	}

	/**
	 * Sample rate to use for the wanted rate; the stand-in keeps the wanted one.
	 */
	public static int getRate(int wantedRate) {
		return wantedRate;
	}
}
