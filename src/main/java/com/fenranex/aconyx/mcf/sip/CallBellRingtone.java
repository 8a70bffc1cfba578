/*
 * Holds one ringtone: category, display name, sound type and an integer sound file id. All of
 * these are set once by the constructor and exposed only through getters.
 */
package com.fenranex.aconyx.mcf.sip;

public class CallBellRingtone {

	private String category;
	private String displayName;
	private String soundType;
	private int soundFileId;

	public CallBellRingtone(String category, String displayName,
			String soundType, int soundFileId) {
		this.category = category;
		this.displayName = displayName;
		this.soundType = soundType;
		this.soundFileId = soundFileId;
	}

	public String getCategory() {
		return category;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getSoundType() {
		return soundType;
	}

	public int getSoundFileId() {
		return soundFileId;
	}
}
