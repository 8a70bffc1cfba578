/*
 * Mutable holder for one conference's state, filled through setters and read through getters by
 * other code. Every field starts null or false, and no setter checks a value or derives another
 * field from it. Some fields have only a setter here: recording status, conference type, presenter
 * id, video flag and screen share.
 */
package com.fenranex.aconyx.mcf.mmc;

import java.util.ArrayList;

/**
 * State of a running conference: organiser, pins, whether the organiser has joined, its parties
 * and dial-out parties, presenter and screen share. A failed reply carries only a response status.
 */
public class ConferenceDetails {

	/**
	 * Stays null unless setResponseStatus is called.
	 */
	private String responseStatus;
	private String organizerId;
	private String organizerFirstName;
	private String organizerLastName;
	private String confId;
	private String recordingStatus;
	/**
	 * Pins are kept as text, so any leading zeros are preserved.
	 */
	private String adminPin;
	private String partyPin;
	/** True once the organiser has joined and the conference is running. */
	private boolean confStatus;
	private String confType;
	/**
	 * Both lists are stored and returned by reference without copying, and they stay null until
	 * their setters run, so callers should check for null before iterating.
	 */
	private ArrayList<Participant> participantList;
	private ArrayList<Participant> dialOutParticipantList;
	private String presenterId;
	/**
	 * Kept as a String, not a boolean, so it holds whatever text the caller sets.
	 */
	private String isVideoConf;
	/**
	 * False until setScreenShared is called.
	 */
	private boolean screenShared;

	public String getResponseStatus() {
		return responseStatus;
	}

	public void setResponseStatus(String responseStatus) {
		this.responseStatus = responseStatus;
	}

	public String getOrganizerId() {
		return organizerId;
	}

	public void setOrganizerId(String organizerId) {
		this.organizerId = organizerId;
	}

	public String getOrganizerFirstName() {
		return organizerFirstName;
	}

	public void setOrganizerFirstName(String organizerFirstName) {
		this.organizerFirstName = organizerFirstName;
	}

	public String getOrganizerLastName() {
		return organizerLastName;
	}

	public void setOrganizerLastName(String organizerLastName) {
		this.organizerLastName = organizerLastName;
	}

	public String getConfId() {
		return confId;
	}

	public void setConfId(String confId) {
		this.confId = confId;
	}

	public void setRecordingStatus(String recordingStatus) {
		this.recordingStatus = recordingStatus;
	}

	public String getAdminPin() {
		return adminPin;
	}

	public void setAdminPin(String adminPin) {
		this.adminPin = adminPin;
	}

	public String getPartyPin() {
		return partyPin;
	}

	public void setPartyPin(String partyPin) {
		this.partyPin = partyPin;
	}

	/**
	 * Named get rather than is, it returns the stored boolean as is.
	 */
	public boolean getConfStatus() {
		return confStatus;
	}

	public void setConfStatus(boolean confStatus) {
		this.confStatus = confStatus;
	}

	public void setConfType(String confType) {
		this.confType = confType;
	}

	public ArrayList<Participant> getParticipantList() {
		return participantList;
	}

	public void setParticipantList(ArrayList<Participant> participantList) {
		this.participantList = participantList;
	}

	public ArrayList<Participant> getDialOutParticipantList() {
		return dialOutParticipantList;
	}

	public void setDialOutParticipantList(ArrayList<Participant> dialOutParticipantList) {
		this.dialOutParticipantList = dialOutParticipantList;
	}

	public void setPresenterId(String presenterId) {
		this.presenterId = presenterId;
	}

	public void setIsVideoConf(String isVideoConf) {
		this.isVideoConf = isVideoConf;
	}

	public void setScreenShared(boolean screenShared) {
		this.screenShared = screenShared;
	}
}
