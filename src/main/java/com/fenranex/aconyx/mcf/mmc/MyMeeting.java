package com.fenranex.aconyx.mcf.mmc;

import java.util.ArrayList;

/**
 * One meeting as the meeting server describes it: conference id, access number and pins, times,
 * invitees and recurrence. A reply that failed carries only a response status (an error text such
 * as "Invalid key..." or "Error: ..."); a meeting read without error has a null status.
 */
public class MyMeeting {

	/** Error text of the reply, null on success. */
	private String responseStatus;

	private String conferenceId;
	private String accessNumber;
	private String title;
	private String agenda;
	private String conferenceType;
	private String confControl;
	private String adminPin;
	private String partyPin;

	/** Start and end in epoch milliseconds. */
	private long startTime;
	private long endTime;

	private String organizerFirstName;
	private String organizerLastName;

	private ArrayList<String> invitees;
	private ArrayList<String> umcParticipants;

	/** True when the logged-in user organises the meeting. */
	private boolean adminMeeting;

	/** One of the MyMeetingsAdapter.CONFERENCE_STATUS_* values. */
	private int status;

	/** Reminder, in minutes before the start. */
	private int alertTime;

	/** One of the MyMeetingsAdapter meeting flags (scheduled, instant, PCR). */
	private int meetingFlag;

	/** One of the MyMeetingsAdapter.MEETING_TYPE_* values, as carried in a meeting invite message. */
	private int meetingType;

	/** Never null: a meeting that does not repeat has a Recurrence without a pattern. */
	private Recurrence recurrence = new Recurrence();

	public MyMeeting() {
	}

	/**
	 * Builds the meeting carried by an invite message: type, access number, conference id, admin
	 * pin, party pin, start, end and conference type.
	 */
	public MyMeeting(int meetingType, String accessNumber, String conferenceId, String adminPin,
			String partyPin, long startTime, long endTime, String conferenceType) {
		this.meetingType = meetingType;
		this.accessNumber = accessNumber;
		this.conferenceId = conferenceId;
		this.adminPin = adminPin;
		this.partyPin = partyPin;
		this.startTime = startTime;
		this.endTime = endTime;
		this.conferenceType = conferenceType;
	}

	public String getResponseStatus() {
		return responseStatus;
	}

	public void setResponseStatus(String responseStatus) {
		this.responseStatus = responseStatus;
	}

	public String getConferenceId() {
		return conferenceId;
	}

	public void setConferenceId(String conferenceId) {
		this.conferenceId = conferenceId;
	}

	public String getAccessNumber() {
		return accessNumber;
	}

	public void setAccessNumber(String accessNumber) {
		this.accessNumber = accessNumber;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAgenda() {
		return agenda;
	}

	public void setAgenda(String agenda) {
		this.agenda = agenda;
	}

	public String getConferenceType() {
		return conferenceType;
	}

	public void setConferenceType(String conferenceType) {
		this.conferenceType = conferenceType;
	}

	public String getConfControl() {
		return confControl;
	}

	public void setConfControl(String confControl) {
		this.confControl = confControl;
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

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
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

	public ArrayList<String> getInvitees() {
		return invitees;
	}

	public void setInvitees(ArrayList<String> invitees) {
		this.invitees = invitees;
	}

	public ArrayList<String> getUmcParticipants() {
		return umcParticipants;
	}

	public void setUmcParticipants(ArrayList<String> umcParticipants) {
		this.umcParticipants = umcParticipants;
	}

	public boolean isAdminMeeting() {
		return adminMeeting;
	}

	public void setAdminMeeting(boolean adminMeeting) {
		this.adminMeeting = adminMeeting;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getAlertTime() {
		return alertTime;
	}

	public void setAlertTime(int alertTime) {
		this.alertTime = alertTime;
	}

	public int getMeetingFlag() {
		return meetingFlag;
	}

	public void setMeetingFlag(int meetingFlag) {
		this.meetingFlag = meetingFlag;
	}

	public int getMeetingType() {
		return meetingType;
	}

	public Recurrence getRecurrence() {
		return recurrence;
	}

	public void setRecurrence(Recurrence recurrence) {
		this.recurrence = recurrence;
	}
}
