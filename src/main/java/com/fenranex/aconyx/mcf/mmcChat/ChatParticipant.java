package com.fenranex.aconyx.mcf.mmcChat;

/**
 * A member of a meeting chat room: the identity messages are addressed to and the name shown.
 */
public class ChatParticipant {

	private final String identityName;
	private final String displayName;

	public ChatParticipant(String identityName, String displayName) {
		this.identityName = identityName;
		this.displayName = displayName;
	}

	public String getIdentityName() {
		return identityName;
	}

	public String getDisplayName() {
		return displayName;
	}
}
