// Stand-in for the amsip engine's AudioOutput (speaker playback): only the flags AmsipService sets.
package com.beldanix.amsip;

public class AudioOutput {

	public static boolean beready = false;
	public static boolean restart = false;
}
