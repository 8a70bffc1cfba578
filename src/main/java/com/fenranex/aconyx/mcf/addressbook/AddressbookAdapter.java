/*
 * Keeps one shared address-book client per process; it turns each address-book operation into a
 * JSON request, sends it to a single server and turns the reply into model objects or a status
 * string. Each public operation builds its request from AddressbookRequests using the stored
 * account number and app user, logs it, and runs it through the shared NetworkAdapter with
 * REQUEST_TIMEOUT. A non-null reply goes to a private parser that first checks the expected
 * "message-type". Contact-shaped replies are built by getAddress, and write operations report
 * through processCommonJSONResponse. getInstance must run before any call, and its arguments only
 * count on the first call after the class loads or after clearInstance; formatName is static and
 * reads the name mode from the application user.
 */
package com.fenranex.aconyx.mcf.addressbook;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ingroup mcfremedyforcecontacts
 *          <p>
 *          Facilitates Search, Fetch of Contacts , Groups and other Address book
 *          related information
 */
public class AddressbookAdapter {
	/**
	 * Notification value for Call Forward Type None.
	 */
	protected static final int CALL_FORWARD_NONE = 0;
	/**
	 * Notification value for MC entity.
	 */
	protected static final int MC_USER = 0;
	/**
	 * Notification value for MC Status Available.
	 */
	public static final int USER_AVAILABLE = 1;
	/**
	 * Notification value for MC Status Available on only Message.
	 */
	public static final int USER_AVAILABLE_ON_MSG_ONLY = 2;
	/**
	 * Notification value for MC Status Not Available.
	 */
	public static final int USER_NOT_AVAILABLE = 3;
	/**
	 * Notification value for MC Status Offline.
	 */
	public static final int USER_OFFLINE = 0;
	
	public static final int USER_CLIENT_WEB = 1;
	
	public static final int USER_CLIENT_MOBILE = 2;

	private static final String TAG = "AddressbookAdapter";
	/**
	 * Passed once to the NetworkAdapter constructor, while REQUEST_TIMEOUT is passed again on
	 * every executeJSONRequest call, so changing one does not affect the other.
	 */
	private static final int CONNECTION_TIMEOUT = 5000;
	private static final int REQUEST_TIMEOUT = 20000;
	/**
	 * Error Code received if Server could not handle request successfully.
	 */
	public static final int ERROR_SERVER_REQUEST_FAIL = 111;

	/**
	 * Fixed at construction: mServer is the target of every request, and mAccountNo and mAppUser
	 * are placed in every request body alongside the per-call arguments.
	 */
	private String mServer, mAccountNo, mAppUser;
	/**
	 * Holds the single shared instance; it is read and replaced only inside the synchronized
	 * static methods below.
	 */
	private static AddressbookAdapter sAddressbookAdapterInstance;

	/**
	 * One adapter per instance, shared by every request this class sends.
	 */
	private final NetworkAdapter mNetworkAdapter;

	private AddressbookAdapter(String server, String accountNo, String appUser) {
		mServer = server;
		mAccountNo = accountNo;
		mAppUser = appUser;
		mNetworkAdapter = new NetworkAdapter(CONNECTION_TIMEOUT);
	}

	/**
	 * For internal use only.
	 * 
	 * @param server
	 * @param accountNo
	 * @param appUser
	 * @return
	 */
	public static synchronized AddressbookAdapter getInstance(String server,
			String accountNo, String appUser) {
		// Only the first call builds the adapter; later calls return it and ignore their
		// arguments. For example, getInstance with server A, then getInstance with server B, still
		// sends everything to A until clearInstance is called.
		if (sAddressbookAdapterInstance == null) {
			sAddressbookAdapterInstance = new AddressbookAdapter(server,
					accountNo, appUser);
		}
		return sAddressbookAdapterInstance;
	}

	/**
	 * For internal use only.
	 */
	public static synchronized void clearInstance() {
		// The next getInstance builds a fresh adapter with its own arguments; callers that kept
		// the old reference keep using the old server and account.
		sAddressbookAdapterInstance = null;
	}

	/**
	 * Searches the server for Contact details of specified text.
	 * 
	 * <p>
	 * Searching on first name, last name, user id, phone number, role. Search
	 * preference depends on contents specified in search text.
	 * <p>
	 * 
	 * @param searchText
	 *            .
	 * @param filter
	 * 
	 * @return ArrayList<Address> List of all addresses found.
	 * @throws NetworkException
	 * @throws IOException
	 * @throws AddressbookException
	 */
	public ArrayList<Address> searchServerAddress(String searchText,
			AddressbookSearchFilter filter) throws NetworkException,
			IOException, AddressbookException {
		// The search filter is passed straight into the request, so its fields decide which
		// contacts the server matches along with the search text.
		JSONObject jsonRequestObject = AddressbookRequests
				.getSearchContactsJSONRequest(mAccountNo, mAppUser, searchText,filter);
		LogAdapter.debug(TAG,
				"Search Contact request: " + jsonRequestObject.toString());
		JSONObject jsonResponceObject = mNetworkAdapter.executeJSONRequest(
				mServer, jsonRequestObject, REQUEST_TIMEOUT);

		// A null reply from the network layer is passed back as null, not as an empty list, so
		// callers must tell "no reply" apart from "no matches".
		if (jsonResponceObject != null) {
			LogAdapter.debug(TAG, "Search Contact response received.");
			return processSearchServerAddressResponse(jsonResponceObject);
		}
		return null;
	}

	/**
	 * Three outcomes: a "success" status gives the parsed list; any other status, including a
	 * missing one, which optString reads as an empty string, throws AddressbookException carrying
	 * the server's status-reason; and a different message type or any JSONException gives null.
	 */
	private ArrayList<Address> processSearchServerAddressResponse(
			JSONObject jsonResponseObject) throws AddressbookException {
		String messageType;
		try {
			// getString throws when "message-type" is absent, and the catch below turns that into
			// a null result.
			messageType = jsonResponseObject.getString("message-type");
			if (messageType != null
					&& messageType.equals("search_address_book_response")) {
				if (jsonResponseObject.getJSONObject("message-body")
						.optString("status").equals("success")) {
					return getAddressListFromJSONResponse(jsonResponseObject);
				} else {
					String message = jsonResponseObject
							.getJSONObject("message-body").optString(
									"status-reason");
					// AddressbookException is not a JSONException, so it escapes the catch below
					// and reaches the caller of searchServerAddress.
					throw new AddressbookException(ERROR_SERVER_REQUEST_FAIL,
							message);
				}
			}
		} catch (JSONException e) {
			LogAdapter.trace("processSearchServerAddressResponse", e);
		}
		return null;
	}

	/**
	 * Requires a "contact-detail" array inside "message-body"; an empty array gives an empty list.
	 * Any JSONException, from a missing array or from an element that is not an object, propagates
	 * to the calling parser, which logs it and returns null, so no partial list escapes.
	 */
	private ArrayList<Address> getAddressListFromJSONResponse(
			JSONObject jsonResponseObject) throws JSONException {
		ArrayList<Address> list = new ArrayList<Address>();
		JSONArray jsonArray = jsonResponseObject.getJSONObject("message-body")
				.getJSONArray("contact-detail");
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject object = jsonArray.getJSONObject(i);
			// Each element becomes one Address through the shared contact parser, keeping the
			// server's order.
			list.add(getAddress(object));
		}
		return list;
	}

	/**
	 * Adds Contact to Personal AddressBook List.
	 * <p>
	 * 
	 * @param addressBookUserName
	 *            , Personal addressbook user login id.
	 * @param contactUserName
	 *            , Contact user to move.
	 * 
	 * @return Success if Contact could be moved successfully, else Error
	 *         Message.
	 * @throws NetworkException
	 * @throws IOException
	 */
	public String addPersonalAddressbookUser(String addressBookUserName,
			String contactUserName) throws NetworkException, IOException {
		// Stays null when there is no reply or the reply cannot be parsed; otherwise it is
		// "success" or the server's reason text.
		String result = null;
		JSONObject jsonRequestObject = AddressbookRequests
				.getAddPersonalAddressbookUserJSONRequest(mAccountNo, mAppUser,
						addressBookUserName, contactUserName);
		LogAdapter.debug(TAG, "add Personal Addressbook User request:"
				+ jsonRequestObject.toString());
		JSONObject jsonResponceObject = mNetworkAdapter.executeJSONRequest(
				mServer, jsonRequestObject, REQUEST_TIMEOUT);

		if (jsonResponceObject != null) {
			LogAdapter.debug(TAG, "add Personal Addressbook User response:"
					+ jsonResponceObject.toString());
			// Does not throw on a server-side failure; failure shows up only as a returned string
			// other than "success".
			result = processCommonJSONResponse(jsonResponceObject);
		}
		return result;
	}

	/**
	 * Adds Contact to Personal AddressBook Group List.
	 * <p>
	 * 
	 * @param addressBookUserName
	 *            , Personal addressbook user login id.
	 * @param contactUserName
	 *            , Contact user to move.
	 * @param addressBookGroup
	 *            , Group name to add.
	 * 
	 * @return Success if Contact could be moved successfully, else Error
	 *         Message.
	 * @throws NetworkException
	 * @throws IOException
	 */
	public String addPersonalAddressbookGroup(String addressBookUserName,
			String contactUserName, String addressBookGroup)
			throws NetworkException, IOException {
		// Same flow as adding a user, with the group name added to the request; null means no
		// reply or an unparseable reply.
		String result = null;
		JSONObject jsonRequestObject = AddressbookRequests
				.getAddPersonalAddressbookGroupJSONRequest(mAccountNo,
						mAppUser, addressBookUserName, contactUserName,
						addressBookGroup);
		LogAdapter.debug(TAG, "add Personal Addressbook Group request:"
				+ jsonRequestObject.toString());
		JSONObject jsonResponceObject = mNetworkAdapter.executeJSONRequest(
				mServer, jsonRequestObject, REQUEST_TIMEOUT);

		if (jsonResponceObject != null) {
			LogAdapter.debug(TAG, "add Personal Addressbook Group response:"
					+ jsonResponceObject.toString());
			result = processCommonJSONResponse(jsonResponceObject);
		}
		return result;
	}

	/**
	 * Remove Contact from Personal AddressBook List.
	 * <p>
	 * 
	 * @param addressBookUserName
	 *            , Personal addressbook user login id.
	 * @param contactUserName
	 *            , Contact user to remove.
	 * 
	 * @return Success if Contact could be removed successfully, else Error
	 *         Message.
	 * @throws NetworkException
	 * @throws IOException
	 */
	public String removePersonalAddressbookUser(String addressBookUserName,
			String contactUserName) throws NetworkException, IOException {
		// null when no reply arrives or parsing fails; otherwise "success" or the server's reason.
		String result = null;
		JSONObject jsonRequestObject = AddressbookRequests
				.getRemovePersonalAddressbookUserJSONRequest(mAccountNo,
						mAppUser, addressBookUserName, contactUserName);
		LogAdapter.debug(TAG, "remove Personal Addressbook User request:"
				+ jsonRequestObject.toString());
		JSONObject jsonResponceObject = mNetworkAdapter.executeJSONRequest(
				mServer, jsonRequestObject, REQUEST_TIMEOUT);

		if (jsonResponceObject != null) {
			LogAdapter.debug(TAG, "remove Personal Addressbook User response:"
					+ jsonResponceObject.toString());
			result = processCommonJSONResponse(jsonResponceObject);
		}
		return result;
	}

	/**
	 * Remove Contact from Personal AddressBook Group List.
	 * <p>
	 * 
	 * @param addressBookUserName
	 *            , Personal addressbook user login id.
	 * @param contactUserName
	 *            , Contact user to remove.
	 * @param addressBookGroup
	 *            , Group name to remove.
	 * @return Success if Contact could be removed successfully, else Error
	 *         Message.
	 * @throws NetworkException
	 * @throws IOException
	 */
	public String removePersonalAddressbookGroup(String addressBookUserName,
			String contactUserName, String addressBookGroup)
			throws NetworkException, IOException {
		// Mirrors the add-group call; the three names together identify which group membership the
		// server removes.
		String result = null;
		JSONObject jsonRequestObject = AddressbookRequests
				.getRemovePersonalAddressbookGroupJSONRequest(mAccountNo,
						mAppUser, addressBookUserName, contactUserName,
						addressBookGroup);
		LogAdapter.debug(TAG, "remove Personal Addressbook group request:"
				+ jsonRequestObject.toString());
		JSONObject jsonResponceObject = mNetworkAdapter.executeJSONRequest(
				mServer, jsonRequestObject, REQUEST_TIMEOUT);

		if (jsonResponceObject != null) {
			LogAdapter.debug(TAG, "remove Personal Addressbook group response:"
					+ jsonResponceObject.toString());
			result = processCommonJSONResponse(jsonResponceObject);
		}
		return result;
	}

	/**
	 * Get Department List for given user from Server.
	 * <p>
	 * @throws IOException
	 * @throws NetworkException
	 */
	public ArrayList<Department> getDepartmentList(String userName)
			throws NetworkException, IOException {
		// Returns null both when no reply arrives and when the reply has the wrong message type or
		// a missing list.
		ArrayList<Department> list = null;
		JSONObject jsonRequestObject = AddressbookRequests
				.getDepartmentListJSONRequest(mAccountNo, mAppUser, userName);
		LogAdapter.debug(TAG,
				"get dept list request: " + jsonRequestObject.toString());
		JSONObject jsonResponceObject = mNetworkAdapter.executeJSONRequest(
				mServer, jsonRequestObject, REQUEST_TIMEOUT);
		if (jsonResponceObject != null) {
			LogAdapter.debug(TAG,
					"get dept list response: " + jsonResponceObject.toString());
			list = processDepartmentListJSONResponse(jsonResponceObject);
		}
		return list;
	}

	/**
	 * The list is only created after the message type matches and "department-list" is found. If a
	 * later element is not an object, getJSONObject throws inside the loop, and the departments
	 * read so far are returned. Missing fields come through as 0 for the id and as empty strings
	 * for the text fields.
	 */
	private ArrayList<Department> processDepartmentListJSONResponse(JSONObject obj) {
		ArrayList<Department> list = null;
		try {
			String messageType = obj
					.getString("message-type");
			if (messageType != null
					&& messageType
							.equals("get_department_list_response")) {
				// getJSONObject and getJSONArray throw when their keys are absent, which leaves
				// list null through the catch below.
				JSONObject jsonObject = obj.getJSONObject("message-body");
				JSONArray deplist = jsonObject.getJSONArray("department-list");
				// Sized to the reply array so the loop adds without growing the list.
				list = new ArrayList<Department>(deplist.length());
				for (int i = 0; i < deplist.length(); i++) {
					JSONObject depObj = deplist.getJSONObject(i);
					list.add(new Department(depObj.optInt("id"),
							depObj.optString("departmentCode"), depObj
									.optString("departmentName"), depObj
									.optString("description"), depObj
									.optString("locationId")));
				}
			}
		} catch (JSONException e) {
			LogAdapter.trace("processDepartmentListJSONResponse", e);
		}

		return list;
	}
	
	/**
	 * Get Practice List for given user from Server.
	 * <p>
	 * @throws IOException
	 * @throws NetworkException
	 */
	public ArrayList<ContactPractice> getPracticeList(String userName)
			throws NetworkException, IOException {
		// null covers both no reply and an unusable reply, as with departments.
		ArrayList<ContactPractice> list = null;
		JSONObject jsonRequestObject = AddressbookRequests
				.getPracticeListJSONRequest(mAccountNo, mAppUser, userName);
		LogAdapter.debug(TAG,
				"get practice list request: " + jsonRequestObject.toString());
		JSONObject jsonResponceObject = mNetworkAdapter.executeJSONRequest(
				mServer, jsonRequestObject, REQUEST_TIMEOUT);
		if (jsonResponceObject != null) {
			LogAdapter.debug(TAG,
					"get practice list response: " + jsonResponceObject.toString());
			list = processPracticeListJSONResponse(jsonResponceObject);
		}
		return list;
	}

	/**
	 * Expects a hyphenated message type, unlike the underscore style of the department and
	 * location replies. Each practice needs only an id and a name; a missing id becomes 0 through
	 * optInt.
	 */
	private ArrayList<ContactPractice> processPracticeListJSONResponse(JSONObject obj) {
		ArrayList<ContactPractice> list = null;
		try {
			String messageType = obj
					.getString("message-type");
			if (messageType != null
					&& messageType
							.equals("get-practice-list-response")) {
				JSONObject jsonObject = obj.getJSONObject("message-body");
				JSONArray deplist = jsonObject.getJSONArray("practice");
				// Created only after the "practice" array is found, so a null result means the
				// header or array was wrong, not that the user has no practices.
				list = new ArrayList<ContactPractice>(deplist.length());
				for (int i = 0; i < deplist.length(); i++) {
					JSONObject pObj = deplist.getJSONObject(i);
					list.add(new ContactPractice(pObj.optInt("practice-id"),
							pObj.optString("practice-name")));
				}
			}
		} catch (JSONException e) {
			LogAdapter.trace("processPracticeListJSONResponse", e);
		}

		return list;
	}

	/**
	 * Get Location List for given user from Server.
	 * <p>
	 * @throws IOException
	 * @throws NetworkException
	 */
	public ArrayList<Location> getLocationList(String userId) throws NetworkException,
			IOException {
		// null when no reply arrives or the location reply cannot be used.
		ArrayList<Location> list = null;
		JSONObject jsonRequestObject = AddressbookRequests
				.getLocationListJSONRequest(mAccountNo, mAppUser, userId);
		LogAdapter.debug(TAG,
				"get location list request: " + jsonRequestObject.toString());
		JSONObject jsonResponceObject = mNetworkAdapter.executeJSONRequest(
				mServer, jsonRequestObject, REQUEST_TIMEOUT);
		if (jsonResponceObject != null) {
			LogAdapter.debug(
					TAG,
					"get location list response: "
							+ jsonResponceObject.toString());
			list = processLocationListJSONResponse(jsonResponceObject);
		}
		return list;
	}

	/**
	 * Follows the department parser: created after the type check, and if an element is not an
	 * object the locations read so far are returned. The location id is read as a string here, not
	 * as an int.
	 */
	private ArrayList<Location> processLocationListJSONResponse(JSONObject obj) {
		ArrayList<Location> list = null;
		try {
			String messageType = obj
					.getString("message-type");
			if (messageType != null
					&& messageType
							.equals("get_location_list_response")) {
				JSONObject jsonObject = obj.getJSONObject("message-body");
				JSONArray deplist = jsonObject.getJSONArray("location-list");
				list = new ArrayList<Location>(deplist.length());
				for (int i = 0; i < deplist.length(); i++) {
					JSONObject depObj = deplist.getJSONObject(i);
									list.add(new Location(depObj
											.optString("locationId"), depObj
											.optString("locationCode"), depObj
											.optString("locationName")));
								}
			}
		} catch (JSONException e) {
			LogAdapter.trace("processLocationListJSONResponse", e);
		}

		return list;
	}
	
	/**
	 * Fetches the user's contact labels; null means no reply or an unusable one, and an empty list
	 * means the server sent an empty "label-list".
	 */
	public ArrayList<ContactLabel> getLabelList(String userId) throws NetworkException, IOException
	{
		ArrayList<ContactLabel> list = null;
		JSONObject jsonRequestObject = AddressbookRequests
				.getLabelListJSONRequest(mAccountNo, mAppUser, userId);
		LogAdapter.debug(TAG,
				"get lable list request: " + jsonRequestObject.toString());
		JSONObject jsonResponceObject = mNetworkAdapter.executeJSONRequest(
				mServer, jsonRequestObject, REQUEST_TIMEOUT);
		
		if (jsonResponceObject != null) {
			LogAdapter.debug(
					TAG,
					"get lable list response: "
							+ jsonResponceObject.toString());
			list = processLabelListJSONResponse(jsonResponceObject);
		}
		return list;
	}
	/**
	 * Each label is built from its name, numeric id and colour id; missing numbers default to 0
	 * and a missing name to an empty string.
	 */
	private ArrayList<ContactLabel> processLabelListJSONResponse(JSONObject obj) {
		ArrayList<ContactLabel> list = null;
		try {
			String messageType = obj
					.getString("message-type");
			if (messageType != null
					&& messageType
							.equals("label-list-response")) {
				JSONObject jsonObject = obj.getJSONObject("message-body");
				JSONArray deplist = jsonObject.getJSONArray("label-list");
				list = new ArrayList<ContactLabel>(deplist.length());
				for (int i = 0; i < deplist.length(); i++) {
					JSONObject depObj = deplist.getJSONObject(i);
									list.add(new ContactLabel(depObj.optString("label-name"),depObj.optInt("label-id"),depObj
											.optInt("label-color-id")));
								}
			}
		} catch (JSONException e) {
			LogAdapter.trace("processLocationListJSONResponse", e);
		}

		return list;
	}
	
	/**
	 * Unlike the list getters, null here means only that no reply arrived; any reply yields a
	 * filter object.
	 */
	public AddressbookSearchFilter getSearchFilter(String userId) throws NetworkException, IOException
	{
		AddressbookSearchFilter filter = null;
		JSONObject jsonRequestObject = AddressbookRequests
				.getSearchFilterJSONRequest(mAccountNo, mAppUser, userId);
		LogAdapter.debug(TAG,
				"get searchFilter request: " + jsonRequestObject.toString());
		JSONObject jsonResponceObject = mNetworkAdapter.executeJSONRequest(
				mServer, jsonRequestObject, REQUEST_TIMEOUT);
		
		if (jsonResponceObject != null) {
			LogAdapter.debug(
					TAG,
					"get searchFilter response: "
							+ jsonResponceObject.toString());
			filter = processSearchFilterJSONResponse(jsonResponceObject);
		}
		return filter;
	}
	/**
	 * The filter is created before parsing, so a wrong message type or a JSON error returns a
	 * default filter rather than null. The setters run only after all three id arrays have been
	 * read, so one missing array leaves every field at its default instead of half-applying the
	 * reply.
	 */
	private AddressbookSearchFilter processSearchFilterJSONResponse(JSONObject obj) {
		AddressbookSearchFilter filter = new AddressbookSearchFilter();
		try {
			String messageType = obj
					.getString("message-type");
			if (messageType != null
					&& messageType
							.equals("get-contact-filter-response")) {
				JSONObject jsonObject = obj.getJSONObject("message-body");
				
				// Missing flags read as 0 through optInt.
				int labalShow = jsonObject.optInt("oncall-filter");
				int availableFilter = jsonObject.optInt("available-filter");
				int phoneBook = jsonObject.optInt("phonebook-filter");
				
				
				JSONArray deplist = jsonObject.getJSONArray("dept-filter");
				
				// Element values come from optInt, so a non-numeric entry becomes 0. For example,
				// a "dept-filter" of [3, 7] gives deptIds {3, 7}, and an empty array gives a
				// zero-length array.
				int[] deptIds = new int[deplist.length()];
				for (int i = 0; i < deplist.length(); i++) {
									deptIds[i] = deplist.optInt(i);
								}
				
				deplist = jsonObject.getJSONArray("practice-filter");
				int[] practiceIds = new int[deplist.length()];
				for (int i = 0; i < deplist.length(); i++) {
					practiceIds[i] = deplist.optInt(i);
				}
				
				deplist = jsonObject.getJSONArray("label-filter");
				int[] labelIds = new int[deplist.length()];
				for (int i = 0; i < deplist.length(); i++) {
					labelIds[i] = deplist.optInt(i);
				}
				// All six values are applied together here, after every read above has succeeded.
				filter.setOnCallOnly(labalShow);
				filter.setAvailableOnly(availableFilter);
				filter.setPracticeIds(practiceIds);
				filter.setLabelIds(labelIds);
				filter.setDepartmentIds(deptIds);
				filter.setPhoneBook(phoneBook);
			}
		} catch (JSONException e) {
			LogAdapter.trace("processLocationListJSONResponse", e);
		}

		return filter;
	}
	
	/**
	 * Update filter details for given user to the server. 
	 * <p>
	 * @throws IOException
	 * @throws NetworkException
	 */
	public String setSearchFilter(String userId, AddressbookSearchFilter filter) throws NetworkException,
	IOException {
		// The filter object is passed to the request builder; the reply is read as a common status
		// response.
		String response = null;
		JSONObject jsonRequestObject = AddressbookRequests
				.setSearchFilterJSONRequest(mAccountNo, mAppUser, userId,filter);
		LogAdapter.debug(TAG,
				"set searchFilter request: " + jsonRequestObject.toString());
		JSONObject jsonResponceObject = mNetworkAdapter.executeJSONRequest(
				mServer, jsonRequestObject, REQUEST_TIMEOUT);
		if (jsonResponceObject != null) {
			LogAdapter.debug(
					TAG,
					"set searchFilter response: "
							+ jsonResponceObject.toString());
			response = processCommonJSONResponse(jsonResponceObject);
		}
		return response;
	}
	/**
	 * Set Lable to user
	 * @param accountNo
	 * @param label
	 * @param userName
	 * @return
	 * @throws NetworkException
	 * @throws IOException
	 */
	public String setLabelToUser(String accountNo, int label,String userName) throws NetworkException,IOException
	{
		// Two account numbers go into the request: the stored one for the app session and the
		// accountNo argument for the target user.
		String result = null;
		JSONObject jsonRequestObject = AddressbookRequests.setlabelToUserJSONRequest(mAccountNo, mAppUser, accountNo, label, userName);
		LogAdapter.debug(TAG,"set labeltoUser request: " + jsonRequestObject.toString());
		JSONObject jsonResponceObject = mNetworkAdapter.executeJSONRequest(
				mServer, jsonRequestObject, REQUEST_TIMEOUT);
		if (jsonResponceObject != null) {
			LogAdapter.debug(
					TAG,
					"set labeltouser response: "
							+ jsonResponceObject.toString());
			 // "success", the server's reason, or null when the reply does not fit the common
			 // response shape.
			 result = processCommonJSONResponse(jsonResponceObject);
		}
		return result;
	}
	
	/**
	 * Remove Lable from user
	 * @param accountNo
	 * @param label
	 * @param userName
	 * @return
	 * @throws NetworkException
	 * @throws IOException
	 */
	public String removeLabelToUser(String accountNo, int label,String userName) throws NetworkException,IOException
	{
		String result = null;
		// Same arguments as setLabelToUser, built by the removal request instead.
		JSONObject jsonRequestObject = AddressbookRequests.removeLabelFromUserJSONRequest(mAccountNo, mAppUser, accountNo, label, userName);
		LogAdapter.debug(TAG,"remove labelfromUser request: " + jsonRequestObject.toString());
		JSONObject jsonResponceObject = mNetworkAdapter.executeJSONRequest(
				mServer, jsonRequestObject, REQUEST_TIMEOUT);
		if (jsonResponceObject != null) {
			LogAdapter.debug(
					TAG,
					"remove labelfromUser response: "
							+ jsonResponceObject.toString());
			 result = processCommonJSONResponse(jsonResponceObject);
		}
		return result;
	}
	
	public String createLabel(String    accountNo, ContactLabel label) throws NetworkException, IOException
	{
		String result =null;
		// The label object is handed to the request builder; only the common status string comes
		// back, not a server-assigned id.
		JSONObject jsonRequestObject = AddressbookRequests.cateLabelJSONRequest(mAccountNo, mAppUser, accountNo, label);
		LogAdapter.debug(TAG, "craete label request: "
				+ jsonRequestObject.toString());
		JSONObject jsonResponceObject = mNetworkAdapter.executeJSONRequest(
				mServer, jsonRequestObject, REQUEST_TIMEOUT);

		if (jsonResponceObject != null) {
			LogAdapter.debug(TAG, "create label response: "
					+ jsonResponceObject.toString());
			result = processCommonJSONResponse(jsonResponceObject);
		}
		return result;
	}
	
	public String deleteLabel(String accountNo, ContactLabel label) throws NetworkException, IOException
	{
		String result = null;
		// Uses the same request shape as createLabel; the result is "success", a reason string, or
		// null.
		JSONObject jsonRequestObject = AddressbookRequests.deleteLabelJSONRequest(mAccountNo, mAppUser, accountNo, label);
		LogAdapter.debug(TAG, "delete label request: "
				+ jsonRequestObject.toString());
		JSONObject jsonResponceObject = mNetworkAdapter.executeJSONRequest(
				mServer, jsonRequestObject, REQUEST_TIMEOUT);

		if (jsonResponceObject != null) {
			LogAdapter.debug(TAG, "delete label response: "
					+ jsonResponceObject.toString());
			result = processCommonJSONResponse(jsonResponceObject);
		}
		return result;
	}

	/**
	 * Same three-way outcome as the search parser, for the personal address book message type: a
	 * list on success, an exception with the server's reason otherwise, or null for a wrong type
	 * or malformed JSON.
	 */
	private ArrayList<Address> processGetPersonalAddressbookResponse(
			JSONObject obj) throws AddressbookException {
		String messageType;
		try {
			messageType = obj.getString("message-type");
			if (messageType != null
					&& messageType
							.equals("get_personal_address_book_response")) {
				if (obj.getJSONObject("message-body").optString("status")
						.equals("success")) {
					return getAddressListFromJSONResponse(obj);
				} else {
					String message = obj.getJSONObject("message-body")
							.optString("status-reason");
					throw new AddressbookException(ERROR_SERVER_REQUEST_FAIL,
							message);
				}
			}
		} catch (JSONException e) {
			LogAdapter.trace("processGetPersonalAddressbookResponse", e);
		}
		return null;
	}
	
	/**
	 * Same shape again for contact status replies, so the statuses come back as Address objects
	 * built by getAddress.
	 */
	private ArrayList<Address> processGetContactStatusResponse(
			JSONObject obj) throws AddressbookException {
		String messageType;
		try {
			messageType = obj.getString("message-type");
			if (messageType != null
					&& messageType
							.equals("get-contact-status-response")) {
				if (obj.getJSONObject("message-body").optString("status")
						.equals("success")) {
					return getAddressListFromJSONResponse(obj);
				} else {
					String message = obj.getJSONObject("message-body")
							.optString("status-reason");
					throw new AddressbookException(ERROR_SERVER_REQUEST_FAIL,
							message);
				}
			}
		} catch (JSONException e) {
			LogAdapter.trace("processGetContactStatusResponse", e);
		}
		return null;
	}

	/**
	 * Fetches the Personal Address book for specified user for current
	 * MCFApplication User.
	 * <p>
	 * 
	 * @param addressBookUserName
	 *            , Personal AddressBook User to fetch.
	 * @return Returns List of all addresses the specified Personal AddressBook
	 *         User has.
	 * @throws AddressbookException
	 * @throws IOException
	 * @throws NetworkException
	 */
	public ArrayList<Address> getPersonalAddressbook(String addressBookUserName)
			throws NetworkException, IOException, AddressbookException {
		// Throws AddressbookException when the server reports a failure; returns null when no
		// reply arrives or the reply type is not the personal address book type.
		JSONObject jsonRequestObject = AddressbookRequests
				.getPersonalAddressbookJSONRequest(mAccountNo, mAppUser,
						addressBookUserName);
		LogAdapter.debug(TAG, "Personal Addressbook request: "
				+ jsonRequestObject.toString());
		JSONObject jsonResponceObject = mNetworkAdapter.executeJSONRequest(
				mServer, jsonRequestObject, REQUEST_TIMEOUT);
		if (jsonResponceObject != null) {
			LogAdapter.debug(TAG, "Personal Addressbook response: "
					+ jsonResponceObject.toString());
			return processGetPersonalAddressbookResponse(jsonResponceObject);
		}
		return null;
	}
	
	/**
	 * Fetches the status of specified contact buddies for current
	 * MCFApplication User.
	 * <p>
	 * 
	 * @param userId
	 *            , Parent contact requesting status.
	 * @param contactIds
	 *            , List of all contact ids to get the status of.
	 * @return Returns List of all addresses with respective contact status.
	 * @throws AddressbookException
	 * @throws IOException
	 * @throws NetworkException
	 */
	public ArrayList<Address> getContactStatus(String userId, ArrayList<String> contactIds)
			throws NetworkException, IOException, AddressbookException {
		// The contact ids go into one request, and the reply is read as a list of full Address
		// entries, not as bare status values.
		JSONObject jsonRequestObject = AddressbookRequests
				.getContactStatusJSONRequest(mAccountNo, mAppUser,
						userId,contactIds);
		LogAdapter.debug(TAG, "Contact status request: "
				+ jsonRequestObject.toString());
		JSONObject jsonResponceObject = mNetworkAdapter.executeJSONRequest(
				mServer, jsonRequestObject, REQUEST_TIMEOUT);
		if (jsonResponceObject != null) {
			LogAdapter.debug(TAG, "Contact status response: "
					+ jsonResponceObject.toString());
			return processGetContactStatusResponse(jsonResponceObject);
		}
		return null;
	}
	
	/**
	 * Fetches one contact and, before returning it, pushes it into local storage through
	 * updateUserPresence, so the stored presence follows each successful detail lookup.
	 */
	public Address getUserDetails(String user, String accoutNo) throws NetworkException, IOException, AddressbookException
	{
		try {
			JSONObject jsonRequestObject = AddressbookRequests.getUserDetailJSONRequest(mAccountNo, mAppUser, user, accoutNo);
			LogAdapter.debug(TAG, "Search ContactDetail request: "
			+ jsonRequestObject.toString());
			JSONObject jsonResponceObject;
			jsonResponceObject = mNetworkAdapter.executeJSONRequest(
			mServer, jsonRequestObject, REQUEST_TIMEOUT);			
			if (jsonResponceObject != null) {
				LogAdapter.debug(TAG, "Search ContactDetail response recieved");
				// Can be null when the reply carries a different message type; the value is handed
				// to storage and returned as it is.
				Address address = processContactDetailResponse(jsonResponceObject);
				try {
					// A storage that is unavailable is only printed; the fetched address is still
					// returned.
					MobileCare.getMCStorage().updateUserPresence(address);
				} catch (UnavailableStorageException e) {
				e.printStackTrace();
				}
				return address;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		return null;
}
	/**
	 * Returns the detailed contact on "success"; otherwise throws AddressbookException with the
	 * server's reason. A wrong message type or a JSONException, including one raised while reading
	 * escalation entries, gives null.
	 */
	private Address processContactDetailResponse(JSONObject jsonResponseObject) throws JSONException, AddressbookException {
		String messageType;
		try {
			messageType = jsonResponseObject.getString("message-type");
			if (messageType != null
					&& messageType
							.equals("contact-detail-response")) {
				if (jsonResponseObject.getJSONObject("message-body").optString("status")
						.equals("success")) {
					return getAddressDetailJSONResponse(jsonResponseObject);
				} else {
					String message = jsonResponseObject.getJSONObject("message-body")
							.optString("status-reason");
					throw new AddressbookException(ERROR_SERVER_REQUEST_FAIL,
							message);
				}
			}
		} catch (JSONException e) {
			LogAdapter.trace("processGetPersonalAddressbookResponse", e);
		}
		return null;
	}

	/**
	 * Reads the contact under the key "Contact-detail", with a capital C, unlike the list replies.
	 * A missing object throws AddressbookException("Invalid user"), which passes through the
	 * JSONException catch of the caller.
	 */
	private Address getAddressDetailJSONResponse(JSONObject jsonResponseObject) throws JSONException, AddressbookException {
		ArrayList<Address> list = new ArrayList<Address>();
		JSONObject object = jsonResponseObject.optJSONObject(
				"message-body").optJSONObject("Contact-detail");
		if (object == null) {
			throw new AddressbookException(ERROR_SERVER_REQUEST_FAIL,
					"Invalid user");
		}
		// The top-level contact is parsed the same way as a list entry; escalation data is layered
		// on top of it.
		Address runningAdd = getAddress(object);
		// An absent "escalation-path" leaves the path unset on the address, while an empty array
		// sets it to an empty list.
		JSONArray jsonArray = object.optJSONArray("escalation-path");
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject object2 = jsonArray.getJSONObject(i);
				Address address = getAddress(object2);
				// Each escalation entry is a full contact plus its "escalation-level" number,
				// which defaults to 0 when missing.
				address.setEscalationLabel(object2.optInt("escalation-level"));
				list.add(address);
			}
			runningAdd.setEscalationPath(list);
		}
		return runningAdd;
	}

	/**
	 * Builds one Address from a contact object and returns null for null input. Missing text
	 * fields become empty strings and missing numbers become 0, so callers get no field-level
	 * error for absent keys.
	 */
	private Address getAddress(JSONObject jsonObject) throws JSONException
	{
		if (jsonObject == null) 
			return null;
		ArrayList<ContactLabel> labelList = new ArrayList<ContactLabel>();
		// Labels are optional; without a "label-list" array the address gets an empty label list,
		// not null.
		JSONArray jsonLabelArray = jsonObject.optJSONArray("label-list");
		if(jsonLabelArray != null){
			for ( int i=0; i<jsonLabelArray.length(); i++){
				JSONObject labelObject = jsonLabelArray.optJSONObject(i);
					labelList.add(new ContactLabel(labelObject.optString("label-name"), labelObject.optInt("label-id"), labelObject.optInt("label-color-id")));
			}
		}
		Address runningAdd = new Address();
		runningAdd.setUserId(jsonObject.optString("user-name"));
		runningAdd.setTitle(jsonObject.optString("title"));
		runningAdd.setFirstName(jsonObject.optString("first-name"));
		runningAdd.setLastName(jsonObject.optString("last-name"));
		runningAdd.setDepartment(jsonObject.optString("department"));
		runningAdd.setPractice(jsonObject.optString("practice"));
		runningAdd.setRole(jsonObject.optString("role"));
		runningAdd.setLocation(jsonObject.optString("location"));
		runningAdd.setMCStatus(jsonObject.optInt("mc-status"));
		runningAdd.setSipStatus(jsonObject.optInt("sip-status"));
		runningAdd.setOnCallStatus(jsonObject.optInt("on-call-status"));
		runningAdd.setLoginDeviceType(jsonObject.optInt("login-device"));
		runningAdd.setBusyStatusReason(jsonObject
				.optString("user-status-reason"));
		runningAdd.setCoverUserId(jsonObject.optString("cover"));
		runningAdd.setPhoneNumber(jsonObject.optString("phone-number"));
		runningAdd.setContactType(jsonObject.optString("contact-type"));
		runningAdd.setHospitalName(jsonObject.optString("hospital-name"));
		// Read with optLong, so a missing timestamp becomes 0.
		runningAdd.setAvtarLastUpdatedTime(jsonObject.optLong("avatar-last-updated-time"));
		runningAdd.setClinitianType(jsonObject.optString("clinician-type"));
		JSONArray array = jsonObject.optJSONArray("on-call-shifts");
		ArrayList<String> onCallShifts;
		// Shifts always end up as a list, empty when the array is absent or has no entries, so
		// callers need no null check.
		if (array == null || array.length() == 0) {
			onCallShifts = new ArrayList<String>(0);
		} else {
			onCallShifts = new ArrayList<String>(array.length());
			for (int i2 = 0; i2 < array.length(); i2++) {
				// optString turns non-string entries into their string form.
				onCallShifts.add(array.optString(i2));
			}
		}
		runningAdd.setOnCallShifts(onCallShifts);
		runningAdd.setLabelList(labelList);
		runningAdd.setCallForwardType(jsonObject
				.optInt("unconditional-call-fwd"));
		// Cover data is applied only when "cover-007" equals exactly 1 and a "007-detail" object
		// is present. For example, cover-007 = 1 with no detail object leaves both setters
		// uncalled, so the Address keeps its own defaults.
		boolean isCovering007 = false;
		if (jsonObject.optInt("cover-007") == 1) {
			isCovering007 = true;
		}
		JSONObject user007Obj = jsonObject.optJSONObject("007-detail");
		if (isCovering007 && user007Obj != null) {
			User007 user007 = new User007(user007Obj.optString("user-name"),
					user007Obj.optString("first-name"),
					user007Obj.optString("last-name"),
					user007Obj.optString("department"));
			runningAdd.setCovering007(isCovering007);
			runningAdd.setUser007(user007);
		}
		// Missing values read as 0 for both the last active time and the user status.
		runningAdd.setLastActiveTime(jsonObject.optLong("last-active-time"));
		runningAdd.setUserStatus(jsonObject.optInt("user-status"));
		return runningAdd;

    }

	// For Common Json Response
	private String processCommonJSONResponse(JSONObject obj) {
		// Reply handler for every write call. A "Common-Response" with status "success" returns
		// "success"; any other status returns "status-reason", or an empty string when that key is
		// missing. A different message type, or a missing body or status, returns null. For
		// example, status "failed" with status-reason "busy" returns "busy".
		String messageType;
		String result = null;
		try {
			messageType = obj
					.getString("message-type");
			if (messageType != null
					&& messageType
							.equals("Common-Response")) {
				JSONObject jsonObject = obj.getJSONObject("message-body");
				// getString throws when "status" is missing, which drops into the catch and gives
				// null rather than a reason.
				String status = jsonObject.getString("status");
				if (status != null && status.equals("success")) {
					result = status;
				} else {
					result = jsonObject.optString("status-reason");
				}
			}
		} catch (JSONException e) {
			LogAdapter.trace("processCommonJSONResponse", e);
			// Set to null again so a parse error always reports as null, whatever was assigned
			// before the exception.
			result = null;
		}
		return result;
	}
	
	/**
	 * Get Language List for given user from Server.<br>
	 * @param userName The username.
	 * @throws IOException
	 * @throws NetworkException
	 */
	public ArrayList<Language> getLanguages(String userName) throws NetworkException,IOException {
		// null when no reply arrives or the language reply cannot be used.
		ArrayList<Language> list = null;
		JSONObject jsonRequestObject = AddressbookRequests.getLanguageJSONRequest(mAccountNo, mAppUser, userName);
		LogAdapter.debug(TAG, "Get language request: " + jsonRequestObject.toString());
		
		JSONObject jsonResponceObject = mNetworkAdapter.executeJSONRequest(mServer, jsonRequestObject, REQUEST_TIMEOUT);
		if (jsonResponceObject != null) {
			LogAdapter.debug(TAG, "Get language response: " + jsonResponceObject.toString());
			list = processLanguageListJSONResponse(jsonResponceObject);
		}
		return list;
	}

	/**
	 * Same pattern as the practice parser, for "languages" entries that pair a numeric id with a
	 * name; if an element is not an object, the languages read so far are returned.
	 */
	private ArrayList<Language> processLanguageListJSONResponse(JSONObject obj) {
		ArrayList<Language> list = null;
		try {
			String messageType = obj.getString("message-type");
			if (messageType != null && messageType.equals("get-languages-response")) {
				JSONObject jsonObject = obj.getJSONObject("message-body");
				JSONArray deplist = jsonObject.getJSONArray("languages");
				list = new ArrayList<Language>(deplist.length());
				for (int i = 0; i < deplist.length(); i++) {
					JSONObject pObj = deplist.getJSONObject(i);
					list.add(new Language(pObj.optInt("language-id"), pObj.optString("language")));
				}
			}
		} catch (JSONException e) {
			LogAdapter.trace("processLanguageListJSONResponse", e);
		}

		return list;
	}

	/**
	 * Get specialty list from the server. The List contains specialty names and
	 * their associated ID to get from the server<br>
	 * @param userName The username.
	 * @throws IOException
	 * @throws NetworkException
	 */
	public ArrayList<Speciality> getSpecialites(String userName) throws NetworkException,IOException {
		// Requests the specialty list for the user; null means no reply or an unusable reply.
		ArrayList<Speciality> list = null;
		JSONObject jsonRequestObject = AddressbookRequests.getSpecialitesJSONRequest(mAccountNo, mAppUser, userName);
		LogAdapter.debug(TAG, "Get specialites request: " + jsonRequestObject.toString());
		JSONObject jsonResponceObject = mNetworkAdapter.executeJSONRequest(mServer, jsonRequestObject, REQUEST_TIMEOUT);
		
		if (jsonResponceObject != null) {
			LogAdapter.debug(TAG, "Get specialites response: " + jsonResponceObject.toString());
			list = processSpecialtyListJSONResponse(jsonResponceObject);
		}
		return list;
	}

	/**
	 * Built after the type check and the "specialties" lookup; missing ids become 0 and missing
	 * names become empty strings.
	 */
	private ArrayList<Speciality> processSpecialtyListJSONResponse(JSONObject obj) {
		ArrayList<Speciality> list = null;
		try {
			String messageType = obj.getString("message-type");
			if (messageType != null
					&& messageType.equals("get-specialties-response")) {
				JSONObject jsonObject = obj.getJSONObject("message-body");
				JSONArray deplist = jsonObject.getJSONArray("specialties");
				list = new ArrayList<Speciality>(deplist.length());
				for (int i = 0; i < deplist.length(); i++) {
					JSONObject pObj = deplist.getJSONObject(i);
					list.add(new Speciality(pObj.optInt("specialty-id"), pObj.optString("specialty")));
				}
			}
		} catch (JSONException e) {
			LogAdapter.trace("processspecialtyListJSONResponse", e);
		}

		return list;
	}
	
	/**
	 * Get group list from the server. The List contains group names and
	 * their associated ID to get from the server<br>
	 * @param userName The username.
	 * @throws IOException
	 * @throws NetworkException
	 */
	public ArrayList<AddressGroup> getServerAddressGroups(String userName) throws NetworkException,IOException {
		// Group ids come back as strings here, not as ints as with the other lookup lists.
		ArrayList<AddressGroup> list = null;
		JSONObject jsonRequestObject = AddressbookRequests.getServerAddressGroupJSONRequest(mAccountNo, mAppUser, userName);
		LogAdapter.debug(TAG, "Get server group request: " + jsonRequestObject.toString());
		
		JSONObject jsonResponceObject = mNetworkAdapter.executeJSONRequest(mServer, jsonRequestObject, REQUEST_TIMEOUT);
		if (jsonResponceObject != null) {
			LogAdapter.debug(TAG, "Get server group response: " + jsonResponceObject.toString());
			list = processGroupListJSONResponse(jsonResponceObject);
		}
		return list;
	}
	
	/**
	 * Expects "fetch-group-response" with a "groups" array; if an element is not an object, the
	 * groups read so far are returned.
	 */
	private ArrayList<AddressGroup> processGroupListJSONResponse(JSONObject obj) {
		ArrayList<AddressGroup> list = null;
		try {
			String messageType = obj
					.getString("message-type");
			if (messageType != null
					&& messageType
							.equals("fetch-group-response")) {
				JSONObject jsonObject = obj.getJSONObject("message-body");
				JSONArray deplist = jsonObject.getJSONArray("groups");
				list = new ArrayList<AddressGroup>(deplist.length());
				for (int i = 0; i < deplist.length(); i++) {
					JSONObject pObj = deplist.getJSONObject(i);
					list.add(new AddressGroup(pObj.optString("group-id"), pObj
							.optString("group-name")));
				}
			}
		} catch (JSONException e) {
			LogAdapter.trace("processGroupListJSONResponse", e);
		}

		return list;
	}
	
	/**
	 * Formats Name as per user settings.
	 * <p>
	 * This Function formats the specification Name of Contact as specified in
	 * the Settings by the MCFApplication User. Will return Name in format
	 * <em>FirstName LastName</em> or <em>LastName FirstName</em> as per user
	 * settings.
	 * <p>
	 * 
	 * @param longName
	 *            , Long name of Contact. Can be <em>First Name, Last Name</em>.
	 * @param firstName
	 *            , First Name of Contact.
	 * @param lastName
	 *            , Last Name of Contact.
	 * 
	 * @return The formatted name as per user settings.
	 */
	public static String formatName(String longName, String firstName,
			String lastName) {
		// Stays empty only when all three inputs are null; the branches below overwrite it
		// otherwise.
		String name = "";
		// Read before the null check, so the application user must be available even when all
		// names are null. Mode 1 puts the last name first; any other value puts the first name
		// first.
		int nameMode = MobileCare.getAppUser().getNameMode();

		// Trace with long "X", first "F", last "L": mode 0 gives "X F L", and mode 1 gives "L, F,
		// X".
		if (longName != null || firstName != null || lastName != null) {
			name = firstName;
			// With no first name the last name is used as it is, without the "null" or "blank"
			// checks applied below.
			if (firstName == null || firstName.equals("")) {
				if (lastName != null) {
					name = lastName;
				} else {
					name = "";
				}

			} else if (lastName != null && !lastName.equals("")
					&& !lastName.equalsIgnoreCase("null") && !lastName.equalsIgnoreCase("blank")) {
				// This check always passes here because the outer condition already requires a
				// non-null last name.
				if (lastName != null) {
					// name mode 1: last name first
					if (nameMode == 1) {
						name = lastName + ", " + firstName;
					} else {
						name = firstName + " " + lastName;
					}
				} else {
					name = "";
				}
			}
			// The long name is added only when it is non-blank after trimming and is neither
			// "null" nor "blank", ignoring case. With an empty base name, mode 0 yields the long
			// name followed by a trailing space.
			if (longName != null && !longName.trim().equals("")
					&& !longName.equalsIgnoreCase("null") && !longName.equalsIgnoreCase("blank")) {
				if (nameMode == 1) {
					name = name + ", " + longName;
				} else {
					name = longName + " " + name;
				}
			}
		}
		return name;
	}

}
