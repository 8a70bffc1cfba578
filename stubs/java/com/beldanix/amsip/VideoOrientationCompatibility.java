// Stand-in for the amsip engine's VideoOrientationCompatibility: turns the screen orientation the
// video screen stored into the camera display rotation.
package com.beldanix.amsip;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

public class VideoOrientationCompatibility {

	private final SharedPreferences mPreferences;

	public VideoOrientationCompatibility(SharedPreferences preferences) {
		mPreferences = preferences;
	}

	/**
	 * rotation is the requested screen orientation; -1 falls back to the stored key_video_orientation.
	 */
	public int getDisplayRotation(int rotation, boolean isFront) {
		int orientation = rotation;
		if (orientation < 0 && mPreferences != null) {
			orientation = mPreferences.getInt("key_video_orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		switch (orientation) {
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				return 0;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
				return 180;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
				return 270;
			default:
				return 90;
		}
	}
}
