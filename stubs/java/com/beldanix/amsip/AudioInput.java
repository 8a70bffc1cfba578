// Stand-in for the amsip engine's AudioInput (microphone capture): only the flags AmsipService sets.
package com.beldanix.amsip;

public class AudioInput {

	public static int mAudiomanager_audio_source = AudioCompatibility.mAudiomanager_audio_source_internal;
	public static boolean beready = false;
	public static boolean restart = false;
}
