package com.fenranex.aconyx.mcf.chat;

import android.content.Context;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.MCChatScreen;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;

/**
 * Helpers shared by the chat screens: the name shown for a chat partner, the partner's stored
 * address book entry, and opening a conversation.
 */
public class ChatUtil {

	private static final String TAG = "ChatUtil";

	/**
	 * The formatted name of the contact, or its user id when it has no name.
	 */
	public static String getRemoteUserName(Contact contact) {
		if (contact == null) {
			return "";
		}
		String name = MCUtil.formatName(contact.getTitle(), contact.getFirstName(), contact.getLastName());
		if (name == null || name.trim().isEmpty()) {
			name = contact.getUserId();
		}
		return name;
	}

	/**
	 * Opens the conversation with the contact; its user id is the conversation id.
	 */
	public static void openChatScreen(Context context, Contact contact) {
		MCChatScreen.actionViewChat(context, contact, contact.getUserId());
	}

	/**
	 * The address book entry stored for the user id, or null when there is none.
	 */
	public static Address getDBUserForId(String userId) {
		if (userId == null) {
			return null;
		}
		try {
			return MobileCare.getMCStorage().getUserById(userId);
		} catch (UnavailableStorageException e) {
			LogAdapter.trace(TAG + ".getDBUserForId", e);
		}
		return null;
	}

	/**
	 * Copies the name and presence of the stored entry for the user id into the contact. The
	 * contact is left as it is when no entry is stored.
	 */
	public static void setContactFromDBUser(Contact contact, String userId) {
		Address address = getDBUserForId(userId);
		if (contact == null || address == null) {
			return;
		}
		contact.setTitle(address.getTitle());
		contact.setFirstName(address.getFirstName());
		contact.setLastName(address.getLastName());
		contact.setMCStatus(address.getMCStatus());
		contact.setSipStatus(address.getSipStatus());
		contact.setOnCallStatus(address.getOnCallStatus());
		contact.setLoginDeviceType(address.getLoginDeviceType());
	}
}
