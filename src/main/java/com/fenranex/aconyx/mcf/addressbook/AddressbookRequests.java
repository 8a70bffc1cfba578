/*
 * Builds the JSON messages for address book work: search, personal address book changes,
 * department, practice, location, label, language, specialty and server group lists, the contact
 * filter, labels, contact status and contact details. Each public builder fills a message body and
 * hands it to getFullJSONRequest, which wraps it in the common envelope. Builders with the same
 * body shape share a private helper, and the public methods on top of one helper differ only in
 * the message type string.
 */
package com.fenranex.aconyx.mcf.addressbook;

import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mcf.logger.LogAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returns JSON request objects for use by {@link AddressbookAdapter}. Each builder logs a
 * JSONException and returns null. Every request carries the session id of the logged-in user.
 */
public class AddressbookRequests {

	/**
	 * Builds the shared envelope around the given body.
	 */
	private static JSONObject getFullJSONRequest(String messageType, String accountNo,
			String userId, JSONObject body) throws JSONException {
		// The envelope keys are the same for every message; message-from is the app user, while
		// the body may name another user.
		JSONObject json = new JSONObject();
		json.put("message-type", messageType);
		json.put("message-ver", "1.0");
		json.put("message-priority", "P1");
		json.put("message-from", userId);
		// The session id is read when the request is built, so an object kept and sent later
		// carries the session that was current at build time.
		json.put("session-id", MCController.getInstance().getSessionId());
		// Id, expiry and timestamp are three separate readings of the clock in milliseconds,
		// turned into strings; they are usually equal but may differ by one, and two requests
		// built in the same millisecond get the same id.
		json.put("message-id", "" + System.currentTimeMillis());
		json.put("message-expiry-date", "" + System.currentTimeMillis());
		json.put("message-timestamp", "" + System.currentTimeMillis());
		// org.json drops a key whose value is null, so a null account number or user leaves
		// account-no or message-from out of the envelope instead of sending null.
		json.put("account-no", accountNo);
		json.put("message-body", body);
		return json;
	}

	private static JSONArray toJSONArray(int[] values) {
		JSONArray array = new JSONArray();
		// In both overloads a null array gives an empty JSON array, so the key is still sent, as
		// [].
		if (values != null) {
			for (int value : values) {
				array.put(value);
			}
		}
		return array;
	}

	private static JSONArray toJSONArray(String[] values) {
		JSONArray array = new JSONArray();
		if (values != null) {
			for (String value : values) {
				array.put(value);
			}
		}
		return array;
	}

	/**
	 * Puts the filter settings under the same keys the contact filter reply uses.
	 */
	private static void putFilter(JSONObject body, AddressbookSearchFilter filter) throws JSONException {
		// The filter must not be null: a null filter throws NullPointerException, which the
		// JSONException catch of the callers does not stop. The three id lists are always present,
		// empty when the filter has none.
		body.put("oncall-filter", filter.getOnCallOnly());
		body.put("available-filter", filter.getAvailableOnly());
		body.put("phonebook-filter", filter.getPhoneBook());
		body.put("dept-filter", toJSONArray(filter.getDepartmentIds()));
		body.put("practice-filter", toJSONArray(filter.getPracticeIds()));
		body.put("label-filter", toJSONArray(filter.getLabelIds()));
	}

	/**
	 * Search of the server address book for a text, narrowed by the filter (flags, departments,
	 * practices, labels and patients).
	 */
	public static JSONObject getSearchContactsJSONRequest(String accountNo, String appUser,
			String searchText, AddressbookSearchFilter filter) {
		JSONObject json = null;
		try {
			JSONObject body = new JSONObject();
			body.put("user-name", appUser);
			// A null search text is sent as "" because a null value would drop the key.
			body.put("search-text", searchText == null ? "" : searchText);
			// Without a filter the body holds only user-name and search-text: no search type,
			// flags, id lists or patient keys.
			if (filter != null) {
				body.put("search-type", filter.getSearchType());
				putFilter(body, filter);
				body.put("patient-id", toJSONArray(filter.getPatientId()));
				// patient-name is left out when unset, while patient-id is always sent, as [] when
				// there are no ids.
				if (filter.getPatientName() != null) {
					body.put("patient-name", filter.getPatientName());
				}
			}
			json = getFullJSONRequest("search_address_book", accountNo, appUser, body);
		} catch (JSONException e) {
			LogAdapter.trace("getSearchContactsJSONRequest", e);
		}
		return json;
	}

	public static JSONObject getPersonalAddressbookJSONRequest(String accountNo, String appUser,
			String addressBookUserName) {
		JSONObject json = null;
		try {
			JSONObject body = new JSONObject();
			// The body names the owner of the address book, which can differ from appUser in the
			// envelope's message-from.
			body.put("user-name", addressBookUserName);
			json = getFullJSONRequest("get_personal_address_book", accountNo, appUser, body);
		} catch (JSONException e) {
			LogAdapter.trace("getPersonalAddressbookJSONRequest", e);
		}
		return json;
	}

	private static JSONObject getPersonalAddressbookChangeJSONRequest(String messageType,
			String accountNo, String appUser, String addressBookUserName, String contactUserName,
			String addressBookGroup) throws JSONException {
		JSONObject body = new JSONObject();
		body.put("user-name", addressBookUserName);
		body.put("contact-user-name", contactUserName);
		// Only the group variants pass a group; the user variants pass null, so their body has
		// just user-name and contact-user-name.
		if (addressBookGroup != null) {
			body.put("group-name", addressBookGroup);
		}
		return getFullJSONRequest(messageType, accountNo, appUser, body);
	}

	public static JSONObject getAddPersonalAddressbookUserJSONRequest(String accountNo,
			String appUser, String addressBookUserName, String contactUserName) {
		JSONObject json = null;
		try {
			json = getPersonalAddressbookChangeJSONRequest("add_personal_address_book_user",
					accountNo, appUser, addressBookUserName, contactUserName, null);
		} catch (JSONException e) {
			LogAdapter.trace("getAddPersonalAddressbookUserJSONRequest", e);
		}
		return json;
	}

	public static JSONObject getAddPersonalAddressbookGroupJSONRequest(String accountNo,
			String appUser, String addressBookUserName, String contactUserName,
			String addressBookGroup) {
		JSONObject json = null;
		try {
			json = getPersonalAddressbookChangeJSONRequest("add_personal_address_book_group",
					accountNo, appUser, addressBookUserName, contactUserName, addressBookGroup);
		} catch (JSONException e) {
			LogAdapter.trace("getAddPersonalAddressbookGroupJSONRequest", e);
		}
		return json;
	}

	public static JSONObject getRemovePersonalAddressbookUserJSONRequest(String accountNo,
			String appUser, String addressBookUserName, String contactUserName) {
		JSONObject json = null;
		try {
			json = getPersonalAddressbookChangeJSONRequest("remove_personal_address_book_user",
					accountNo, appUser, addressBookUserName, contactUserName, null);
		} catch (JSONException e) {
			LogAdapter.trace("getRemovePersonalAddressbookUserJSONRequest", e);
		}
		return json;
	}

	public static JSONObject getRemovePersonalAddressbookGroupJSONRequest(String accountNo,
			String appUser, String addressBookUserName, String contactUserName,
			String addressBookGroup) {
		JSONObject json = null;
		try {
			json = getPersonalAddressbookChangeJSONRequest("remove_personal_address_book_group",
					accountNo, appUser, addressBookUserName, contactUserName, addressBookGroup);
		} catch (JSONException e) {
			LogAdapter.trace("getRemovePersonalAddressbookGroupJSONRequest", e);
		}
		return json;
	}

	/**
	 * A request whose body names only the user it is made for.
	 */
	private static JSONObject getUserJSONRequest(String messageType, String accountNo,
			String appUser, String userName) {
		// Errors are logged under the message type, so the log shows which of the list requests
		// failed.
		JSONObject json = null;
		try {
			JSONObject body = new JSONObject();
			body.put("user-name", userName);
			json = getFullJSONRequest(messageType, accountNo, appUser, body);
		} catch (JSONException e) {
			LogAdapter.trace(messageType, e);
		}
		return json;
	}

	public static JSONObject getDepartmentListJSONRequest(String accountNo, String appUser,
			String userName) {
		// The type strings mix underscore and hyphen styles and are sent exactly as written; each
		// public wrapper differs from the others only in this string.
		return getUserJSONRequest("get_department_list", accountNo, appUser, userName);
	}

	public static JSONObject getPracticeListJSONRequest(String accountNo, String appUser,
			String userName) {
		return getUserJSONRequest("get-practice-list-request", accountNo, appUser, userName);
	}

	public static JSONObject getLocationListJSONRequest(String accountNo, String appUser,
			String userId) {
		// The userId argument goes into the same user-name key the other list requests fill from
		// userName.
		return getUserJSONRequest("get_location_list", accountNo, appUser, userId);
	}

	public static JSONObject getLabelListJSONRequest(String accountNo, String appUser,
			String userId) {
		return getUserJSONRequest("label-list-request", accountNo, appUser, userId);
	}

	public static JSONObject getSearchFilterJSONRequest(String accountNo, String appUser,
			String userId) {
		return getUserJSONRequest("get-contact-filter-request", accountNo, appUser, userId);
	}

	public static JSONObject getLanguageJSONRequest(String accountNo, String appUser,
			String userName) {
		return getUserJSONRequest("get-languages-request", accountNo, appUser, userName);
	}

	public static JSONObject getSpecialitesJSONRequest(String accountNo, String appUser,
			String userName) {
		return getUserJSONRequest("get-specialties-request", accountNo, appUser, userName);
	}

	public static JSONObject getServerAddressGroupJSONRequest(String accountNo, String appUser,
			String userName) {
		return getUserJSONRequest("fetch-group-request", accountNo, appUser, userName);
	}

	/**
	 * Stores the user's contact filter on the server, under the keys of the filter reply.
	 */
	public static JSONObject setSearchFilterJSONRequest(String accountNo, String appUser,
			String userId, AddressbookSearchFilter filter) {
		JSONObject json = null;
		try {
			JSONObject body = new JSONObject();
			body.put("user-name", userId);
			// The same putFilter call as in search keeps the stored filter's keys identical to the
			// searched ones; no search type or patient keys are added.
			putFilter(body, filter);
			json = getFullJSONRequest("set-contact-filter-request", accountNo, appUser, body);
		} catch (JSONException e) {
			LogAdapter.trace("setSearchFilterJSONRequest", e);
		}
		return json;
	}

	/**
	 * A label request for one contact: the label id and the contact's user name and account.
	 */
	private static JSONObject getUserLabelJSONRequest(String messageType, String accountNo,
			String appUser, String contactAccountNo, int label, String userName) {
		JSONObject json = null;
		try {
			JSONObject body = new JSONObject();
			// Unlike the user-only requests, user-name here is always the app user; the contact
			// being labelled goes under contact-user-name and contact-account-no, and the label is
			// sent as its integer id.
			body.put("user-name", appUser);
			body.put("label-id", label);
			body.put("contact-user-name", userName);
			body.put("contact-account-no", contactAccountNo);
			json = getFullJSONRequest(messageType, accountNo, appUser, body);
		} catch (JSONException e) {
			LogAdapter.trace(messageType, e);
		}
		return json;
	}

	public static JSONObject setlabelToUserJSONRequest(String accountNo, String appUser,
			String contactAccountNo, int label, String userName) {
		return getUserLabelJSONRequest("set-label-to-user-request", accountNo, appUser,
				contactAccountNo, label, userName);
	}

	public static JSONObject removeLabelFromUserJSONRequest(String accountNo, String appUser,
			String contactAccountNo, int label, String userName) {
		return getUserLabelJSONRequest("remove-label-from-user-request", accountNo, appUser,
				contactAccountNo, label, userName);
	}

	/**
	 * A request about one of the user's labels: its name, id and colour id.
	 */
	private static JSONObject getLabelJSONRequest(String messageType, String accountNo,
			String appUser, String labelAccountNo, ContactLabel label) {
		JSONObject json = null;
		try {
			JSONObject body = new JSONObject();
			body.put("user-name", appUser);
			body.put("label-account-no", labelAccountNo);
			// label must not be null, or a NullPointerException escapes the JSONException catch;
			// its name, id and colour id are sent alike for creating and deleting.
			body.put("label-name", label.getLabelName());
			body.put("label-id", label.getLabelId());
			body.put("label-color-id", label.getLabelColorId());
			json = getFullJSONRequest(messageType, accountNo, appUser, body);
		} catch (JSONException e) {
			LogAdapter.trace(messageType, e);
		}
		return json;
	}

	public static JSONObject cateLabelJSONRequest(String accountNo, String appUser,
			String labelAccountNo, ContactLabel label) {
		return getLabelJSONRequest("create-label-request", accountNo, appUser, labelAccountNo,
				label);
	}

	public static JSONObject deleteLabelJSONRequest(String accountNo, String appUser,
			String labelAccountNo, ContactLabel label) {
		return getLabelJSONRequest("delete-label-request", accountNo, appUser, labelAccountNo,
				label);
	}

	/**
	 * Presence of the given contacts, asked for by userId.
	 */
	public static JSONObject getContactStatusJSONRequest(String accountNo, String appUser,
			String userId, ArrayList<String> contactIds) {
		JSONObject json = null;
		try {
			JSONObject body = new JSONObject();
			body.put("user-name", userId);
			JSONArray contacts = new JSONArray();
			// A null contact list gives an empty contact-list array rather than leaving the key
			// out.
			if (contactIds != null) {
				for (String contactId : contactIds) {
					contacts.put(contactId);
				}
			}
			body.put("contact-list", contacts);
			json = getFullJSONRequest("get-contact-status-request", accountNo, appUser, body);
		} catch (JSONException e) {
			LogAdapter.trace("getContactStatusJSONRequest", e);
		}
		return json;
	}

	/**
	 * Full details (with escalation path) of one contact of the given account.
	 */
	public static JSONObject getUserDetailJSONRequest(String accountNo, String appUser,
			String user, String contactAccountNo) {
		JSONObject json = null;
		try {
			JSONObject body = new JSONObject();
			// The asking user goes under user-name and the contact looked up under
			// contact-user-name with its own account number, which may differ from the envelope's
			// accountNo.
			body.put("user-name", appUser);
			body.put("contact-user-name", user);
			body.put("contact-account-no", contactAccountNo);
			json = getFullJSONRequest("contact-detail-request", accountNo, appUser, body);
		} catch (JSONException e) {
			LogAdapter.trace("getUserDetailJSONRequest", e);
		}
		return json;
	}
}
