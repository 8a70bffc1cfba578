/*
 * Runs a presence refresh off the main thread. doInBackground asks the controller to refresh the
 * listed users, then copies each stored entry into the matching cached chat session. Its boolean
 * result decides whether onPostExecute redraws the chat list on the main thread.
 */
package com.fenranex.aconyx.mcf.chat;

import android.content.Context;
import android.os.AsyncTask;

import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.view.MCChatHomeScreen;
import com.fenranex.aconyx.mcf.addressbook.AddressbookException;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Refreshes the presence of the given chat partners from the server, copies the refreshed entries
 * into the cached chat sessions and then redraws the chat list if it is shown. The argument tells
 * whether the refresh is forced.
 */
public class FetchContactStatusTask extends AsyncTask<Boolean, Void, Boolean> {

	private static final String TAG = "FetchContactStatusTask";

	private final Context context;
	private final List<String> userIds;

	public FetchContactStatusTask(Context context, List<String> userIds) {
		this.context = context;
		this.userIds = userIds;
	}

	@Override
	protected Boolean doInBackground(Boolean... params) {
		// Any missing, empty or null argument means the refresh is not forced: execute() and
		// execute((Boolean) null) both give false.
		boolean forced = params != null && params.length > 0 && params[0] != null && params[0];
		// Returning false here also skips the redraw in onPostExecute.
		if (userIds == null || userIds.isEmpty()) {
			return false;
		}
		try {
			// A copy of the ids is passed, so anything the call does to its argument never reaches
			// the list the loop below walks. Any of the three caught exceptions ends the task with
			// false.
			MCController.getInstance().refreshContactStatus(forced, new ArrayList<String>(userIds));
		} catch (NetworkException | IOException | AddressbookException e) {
			LogAdapter.trace(TAG, e);
			return false;
		}
		Map<String, ChatSession> sessions = MCController.getInstance().getChatHashMap();
		for (String userId : userIds) {
			// Each id is mapped through the controller before the session lookup, and ids with no
			// cached session are skipped.
			String completeUserId = MCController.getInstance().getUserFromMultipleDomainUser(userId);
			ChatSession session = sessions.get(completeUserId);
			if (session != null) {
				ChatUtil.setContactFromDBUser(session.getRecipient(), completeUserId);
			}
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean refreshed) {
		super.onPostExecute(refreshed);
		// The list is redrawn only after a true result and only while the home screen's static
		// instance is set.
		if (refreshed && MCChatHomeScreen.instance != null) {
			LogAdapter.debug(TAG, "Updating chat list after the contact status refresh.");
			MCChatHomeScreen.instance.populateChatSessions();
		}
	}
}
