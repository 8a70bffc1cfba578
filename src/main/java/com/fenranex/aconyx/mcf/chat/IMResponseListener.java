package com.fenranex.aconyx.mcf.chat;

/**
 * Told how the SIP MESSAGE sent with a given transaction id was answered.
 */
public interface IMResponseListener {

	/**
	 * The message with this transaction id was not accepted by the peer.
	 */
	void refreshIMListViewForError(int tId);

	/**
	 * The message with this transaction id was accepted by the peer.
	 */
	void refreshIMListViewForSuccess(int tId);
}
