package com.fenranex.aconyx.mcf.mmc;

/**
 * A party of a running conference as the conference details report it. Dial-out parties reuse
 * this class with their name as first name, SIP URI and phone number.
 */
public class Participant {

	/** The bridge's name of the party, used to drop, mute or listen to it. */
	private String participantId;
	private String firstName;
	private String lastName;
	/** Speak and listen states as sent by the server. */
	private String speakState;
	private String listenState;
	/** Device the party joined from. */
	private String loginDevice;
	private boolean presenter;
	private String sipUri;
	private String phNumber;

	public String getParticipantId() {
		return participantId;
	}

	public void setParticipantId(String participantId) {
		this.participantId = participantId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getSpeakState() {
		return speakState;
	}

	public void setSpeakState(String speakState) {
		this.speakState = speakState;
	}

	public String getListenState() {
		return listenState;
	}

	public void setListenState(String listenState) {
		this.listenState = listenState;
	}

	public String getLoginDevice() {
		return loginDevice;
	}

	public void setLoginDevice(String loginDevice) {
		this.loginDevice = loginDevice;
	}

	public boolean isPresenter() {
		return presenter;
	}

	public void setPresenter(boolean presenter) {
		this.presenter = presenter;
	}

	public String getSipUri() {
		return sipUri;
	}

	public void setSipUri(String sipUri) {
		this.sipUri = sipUri;
	}

	public void setPhNumber(String phNumber) {
		this.phNumber = phNumber;
	}
}
