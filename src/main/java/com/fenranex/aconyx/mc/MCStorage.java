/*
 * Keeps the signed-in user's data in one SQLite database, reached through a process-wide instance
 * that getInstance opens once and delete removes. Most public methods pass a lambda to
 * dbAdapter.execute: true for calls that write, false for reads. The lambdas use the private
 * helpers to run queries and turn JSON back into objects. Most tables hold the whole object as
 * Gson JSON in a data column, next to copies of the fields that queries filter or sort on. For
 * that reason every change rewrites the row through a save helper, so the columns and the JSON
 * stay in step. Sorting, grouping by thread or tag, and the unread counts behind notifications are
 * done in Java over the decoded objects. StorageSchema creates every table when the database file
 * is new.
 */
package com.fenranex.aconyx.mc;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenranex.aconyx.mc.call.MCCallDetailRow;
import com.fenranex.aconyx.mc.call.MCCallLog;
import com.fenranex.aconyx.mc.call.MCCallThreadDetail;
import com.fenranex.aconyx.mc.util.MCConstants;
import com.fenranex.aconyx.mc.util.MCNotificationDetails;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.addressbook.AddressbookSearchFilter;
import com.fenranex.aconyx.mcf.addressbook.Contact;
import com.fenranex.aconyx.mcf.addressbook.ContactLabel;
import com.fenranex.aconyx.mcf.addressbook.ContactPractice;
import com.fenranex.aconyx.mcf.addressbook.Department;
import com.fenranex.aconyx.mcf.addressbook.Language;
import com.fenranex.aconyx.mcf.addressbook.Speciality;
import com.fenranex.aconyx.mcf.alerts.Alert;
import com.fenranex.aconyx.mcf.echart.EChartPatient;
import com.fenranex.aconyx.mcf.groupPolicy.response.Group;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.mmc.MyMeeting;
import com.fenranex.aconyx.mcf.oncall.OnCallPendingSchedule;
import com.fenranex.aconyx.mcf.pager.Message;
import com.fenranex.aconyx.mcf.pager.MessageAdapter;
import com.fenranex.aconyx.mcf.pager.MessageAddress;
import com.fenranex.aconyx.mcf.pager.MessageStatusReport;
import com.fenranex.aconyx.mcf.pager.MessageTemplate;
import com.fenranex.aconyx.mcf.sip.SipCallLogs;
import com.fenranex.aconyx.mcf.storage.sqlite.SchemaDefinition;
import com.fenranex.aconyx.mcf.storage.sqlite.SqliteDbAdapter;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;
import com.fenranex.aconyx.mcf.telemedicine.TeleMedicineFilter;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Singleton store of the signed-in user's data on this device: the address book (users, labels,
 * departments, practices, filters, phone book), messages with their reports and templates,
 * meetings, call logs, patient alerts, on-call schedule switches, policy groups, video visit notes
 * and patient avatar times.
 * <p>
 * Each table keeps the object as JSON (column "data") beside the columns the queries select on.
 */
public class MCStorage {

	private static final String TAG = "MCStorage";

	/**
	 * The one shared instance: getInstance sets it and delete clears it. Both hold the class lock,
	 * so they never run at the same time.
	 */
	private static MCStorage sMCStorage;

	/**
	 * Database version. This number should be increased if new tables added or changed.
	 */
	private static final int DB_VERSION = 1;

	/**
	 * Table names. The columns of each table are defined in StorageSchema.createDatabase. Tables
	 * with a data column keep the full object there as JSON, and the other columns only mirror
	 * fields for SQL filtering and ordering.
	 */
	private static final String T_USERS = "Users";
	private static final String T_LABELS = "Labels";
	private static final String T_LABEL_MAP = "LabelMap";
	private static final String T_DEPARTMENTS = "Departments";
	private static final String T_PRACTICES = "Practices";
	private static final String T_LANGUAGES = "Languages";
	private static final String T_SPECIALITIES = "Specialities";
	private static final String T_SETTINGS = "Settings";
	private static final String T_PHONE_BOOK = "PhoneBook";
	private static final String T_POLICY_GROUPS = "PolicyGroups";
	private static final String T_MESSAGES = "Messages";
	private static final String T_SERVER_MESSAGES = "ServerMessages";
	private static final String T_MESSAGE_REPORTS = "MessageReports";
	private static final String T_TEMPLATES = "Templates";
	private static final String T_MEETINGS = "Meetings";
	private static final String T_CALL_LOGS = "CallLogs";
	private static final String T_VISIT_NOTES = "VisitNotes";
	private static final String T_PATIENTS = "Patients";
	private static final String T_ALERTS = "Alerts";
	private static final String T_ONCALL_PENDING = "OnCallPending";

	/**
	 * Keys of rows in the Settings table, which works as a key/JSON store with one row per key
	 * through putSetting and getSetting.
	 */
	private static final String KEY_SEARCH_FILTER = "search_filter";
	private static final String KEY_TELEMEDICINE_FILTER = "telemedicine_filter";

	/**
	 * Prefixes that mark the two kinds of message tags. getMessagesByTags keeps tags with one
	 * prefix or the other according to searchType, and removes the prefix before matching the
	 * search text.
	 */
	private static final String TAG_PREFIX_GENERIC = "type::";
	private static final String TAG_PREFIX_PATIENT = "mrn::";

	/** Report states (MessageStatusReport.getMessageStatus) that mean the recipient has read the message. */
	private static final Set<String> READ_REPORT_STATES = new HashSet<String>();

	static {
		// getPendingReportMessageIds compares the status column of MessageReports rows against
		// these strings, so a recipient counts as a reader only when the stored text equals one of
		// them exactly.
		READ_REPORT_STATES.add("4");
		READ_REPORT_STATES.add("6");
		READ_REPORT_STATES.add("7");
	}

	/**
	 * Owns the open database. Every query in this class runs inside its execute call, which hands
	 * the lambda the SQLiteDatabase to use.
	 */
	private final SqliteDbAdapter dbAdapter;
	/**
	 * The single Gson used for all rows. It also copies a Message (toJson, then fromJson) in
	 * getMessagesByTags.
	 */
	private final Gson gson = new Gson();

	/**
	 * Returns the storage, opening the database file dbName in the folder dbPath on the first call.
	 */
	public static synchronized MCStorage getInstance(String dbPath, String dbName) throws UnavailableStorageException {
		// The first call fixes the database path and name. Later calls return the same instance
		// and ignore their arguments, until delete clears it.
		if (sMCStorage == null) {
			sMCStorage = new MCStorage(dbPath, dbName);
		}
		return sMCStorage;
	}

	private MCStorage(String dbPath, String dbName) throws UnavailableStorageException {
		// Opening the database right away lets StorageSchema.doDbUpgrade create the tables before
		// any query runs. If opening fails, UnavailableStorageException reaches the caller and
		// sMCStorage stays null, so the next getInstance tries again.
		dbAdapter = new SqliteDbAdapter(dbPath, dbName, new StorageSchema());
		dbAdapter.openDb();
	}

	/**
	 * Deletes the database and the user data; the next getInstance creates an empty one.
	 */
	public synchronized void delete() throws UnavailableStorageException {
		// Takes the class lock, the same one the static synchronized getInstance holds, so
		// getInstance cannot return this instance while it is being deleted. Callers that kept a
		// reference to the old instance still hold its deleted adapter.
		synchronized (MCStorage.class) {
			dbAdapter.delete();
			sMCStorage = null;
		}
	}

	// ------------------------------------------------------------------------------------------
	// helpers

	private String toJson(Object object) {
		return gson.toJson(object);
	}

	private <T> T fromJson(String json, Class<T> type) {
		try {
			// Gson throws runtime exceptions on malformed JSON. Turning them into null lets
			// queryList drop a damaged row instead of failing the whole read.
			return gson.fromJson(json, type);
		} catch (RuntimeException e) {
			LogAdapter.trace("MCStorage.fromJson", e);
			return null;
		}
	}

	private <T> ArrayList<T> queryList(SQLiteDatabase db, String table, Class<T> type, String selection,
			String[] args, String orderBy) {
		ArrayList<T> list = new ArrayList<T>();
		Cursor cursor = null;
		try {
			// Only the JSON column is read. Rows whose JSON cannot be decoded are skipped, so a
			// list can hold fewer items than the rows the selection matched.
			cursor = db.query(table, new String[]{"data"}, selection, args, null, null, orderBy);
			while (cursor.moveToNext()) {
				T item = fromJson(cursor.getString(0), type);
				if (item != null) {
					list.add(item);
				}
			}
		} finally {
			// The cursor is closed even when query or decoding throws. Otherwise the adapter would
			// leak open cursors on repeated errors.
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	private <T> T queryOne(SQLiteDatabase db, String table, Class<T> type, String selection, String[] args) {
		// Without an ORDER BY, the row chosen when several match is whatever order SQLite returns.
		// Callers use it with a key column, or where any match will do.
		ArrayList<T> list = queryList(db, table, type, selection, args, null);
		return list.isEmpty() ? null : list.get(0);
	}

	private ArrayList<String> queryStrings(SQLiteDatabase db, String sql, String[] args) {
		ArrayList<String> list = new ArrayList<String>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, args);
			while (cursor.moveToNext()) {
				// Rows whose first column is SQL NULL are left out. That is why an aggregate over
				// an empty table, such as MAX(labelId) with no labels, gives an empty list and not
				// a list holding null.
				if (!cursor.isNull(0)) {
					list.add(cursor.getString(0));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	private static boolean isEmpty(String text) {
		// Whitespace-only text counts as empty, so a search box holding "  " shows all rows, the
		// same as no search.
		return text == null || text.trim().length() == 0;
	}

	private static String lower(String text) {
		// Maps null to "" so comparisons and map keys never need a null check. It uses Locale.US
		// so lower-casing does not change with the device language.
		return text == null ? "" : text.toLowerCase(Locale.US);
	}

	/** Digits of a phone number (and a leading +), so numbers written differently compare equal. */
	private static String phoneDigits(String number) {
		// Keeps digits and "+" only. For example, "+1 (555) 010-2030" becomes "+15550102030". The
		// phone columns store this form, so an exact "phone=?" match finds a number however it was
		// typed.
		return number == null ? "" : number.replaceAll("[^0-9+]", "");
	}

	private static String myUserId() {
		// Null while no user is signed in. Callers lower-case it to "", so removing "self" from a
		// set of ids then removes nothing.
		return MobileCare.getAppUser() != null ? MobileCare.getAppUser().getUserId() : null;
	}

	private static boolean sameUser(String a, String b) {
		// A null on either side never matches, so a message with no sender is never treated as
		// this user's own.
		return a != null && b != null && a.equalsIgnoreCase(b);
	}

	private static ContentValues values(Object... keyValues) {
		ContentValues values = new ContentValues();
		// Arguments alternate key, value, key, value. An odd count ends with an
		// ArrayIndexOutOfBoundsException, and a non-String key with a ClassCastException.
		for (int i = 0; i < keyValues.length; i += 2) {
			String key = (String) keyValues[i];
			Object value = keyValues[i + 1];
			if (value == null) {
				values.putNull(key);
			} else if (value instanceof Integer) {
				values.put(key, (Integer) value);
			} else if (value instanceof Long) {
				values.put(key, (Long) value);
			} else if (value instanceof Boolean) {
				// Booleans are stored as 1 or 0. That is why queries pass the strings "1" or "0"
				// for the archived and searchMode columns.
				values.put(key, ((Boolean) value) ? 1 : 0);
			} else {
				// Any other type, such as a String or an enum, is stored through toString.
				values.put(key, value.toString());
			}
		}
		return values;
	}

	private String getSetting(SQLiteDatabase db, String key) {
		// The key column is the primary key, so at most one value exists per key. Null means the
		// setting was never stored.
		ArrayList<String> values = queryStrings(db, "SELECT data FROM " + T_SETTINGS + " WHERE key=?", new String[]{key});
		return values.isEmpty() ? null : values.get(0);
	}

	private void putSetting(SQLiteDatabase db, String key, String json) {
		// CONFLICT_REPLACE overwrites the earlier value for the key instead of failing on the
		// primary key.
		db.insertWithOnConflict(T_SETTINGS, null, values("key", key, "data", json), SQLiteDatabase.CONFLICT_REPLACE);
	}

	// ------------------------------------------------------------------------------------------
	// users of the address book

	private void saveUser(SQLiteDatabase db, Address address) {
		// userId is a NOCASE primary key, so saving "ABC" replaces a stored "abc". The phone
		// column keeps only the digit form so phone lookups compare equal.
		db.insertWithOnConflict(T_USERS, null, values("userId", address.getUserId(), "firstName",
				address.getFirstName(), "lastName", address.getLastName(), "phone",
				phoneDigits(address.getPhoneNumber()), "department", address.getDepartment(), "data",
				toJson(address)), SQLiteDatabase.CONFLICT_REPLACE);
	}

	private Address findUser(SQLiteDatabase db, String userId) {
		// The NOCASE collation makes the lookup ignore case, to match the table's key.
		return queryOne(db, T_USERS, Address.class, "userId=? COLLATE NOCASE", new String[]{userId});
	}

	/** A user as stored, or null. */
	public Address getUserById(final String userId) throws UnavailableStorageException {
		if (userId == null) {
			return null;
		}
		// A null id returns before reaching the database, because binding a null argument to the
		// query would fail.
		return dbAdapter.execute(false, db -> findUser(db, userId));
	}

	/** All stored users, by last and first name. */
	public ArrayList<Address> getUsers() throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> queryList(db, T_USERS, Address.class, null, null,
				"lastName COLLATE NOCASE, firstName COLLATE NOCASE"));
	}

	/** The stored users among the given ids, in the order of the ids. */
	public ArrayList<Address> getUserDetails(final List<String> userIds) throws UnavailableStorageException {
		// Ids not in the store, and null ids, are skipped. The result can be shorter than the
		// input and has no gaps. Each id is a separate lookup inside one execute call.
		return dbAdapter.execute(false, db -> {
			ArrayList<Address> users = new ArrayList<Address>();
			if (userIds != null) {
				for (String userId : userIds) {
					Address user = userId != null ? findUser(db, userId) : null;
					if (user != null) {
						users.add(user);
					}
				}
			}
			return users;
		});
	}

	/** The stored users with this phone number. */
	public ArrayList<Address> getUsersByPhoneNumber(final String phoneNumber) throws UnavailableStorageException {
		final String digits = phoneDigits(phoneNumber);
		// A number with no digits, such as null or "ext", would match every stored user whose
		// phone is empty, so it returns an empty list straight away.
		if (digits.length() == 0) {
			return new ArrayList<Address>();
		}
		return dbAdapter.execute(false, db -> queryList(db, T_USERS, Address.class, "phone=?", new String[]{digits}, null));
	}

	/**
	 * Stores the user as the server sent it (presence, names, avatar time); the labels kept for a
	 * stored user stay.
	 */
	public void updateUserPresence(final Address address) throws UnavailableStorageException {
		if (address == null || address.getUserId() == null) {
			return;
		}
		dbAdapter.execute(true, db -> {
			Address stored = findUser(db, address.getUserId());
			// The server's presence update may leave out labels. When it does, the stored label
			// list is copied over so saving the whole object does not erase the user's labels.
			if (stored != null && address.getLabelList() == null) {
				address.setLabelList(stored.getLabelList());
			}
			saveUser(db, address);
			return null;
		});
	}

	/** Stores the department of the user (the user itself when not stored yet). */
	public void updateUserDepartment(final Address address) throws UnavailableStorageException {
		if (address == null || address.getUserId() == null) {
			return;
		}
		dbAdapter.execute(true, db -> {
			Address stored = findUser(db, address.getUserId());
			// A user not yet stored is saved in full. A stored user keeps everything else and only
			// its department field changes.
			if (stored == null) {
				stored = address;
			} else {
				stored.setDepartment(address.getDepartment());
			}
			saveUser(db, stored);
			return null;
		});
	}

	/** Records the time of the user's avatar held on this device. */
	public void updateAvtarLUT(final String userId, final long avtarLUT) throws UnavailableStorageException {
		dbAdapter.execute(true, db -> {
			Address stored = findUser(db, userId);
			// Only a stored user gets the new time. For an unknown id this does nothing and adds
			// no row.
			if (stored != null) {
				stored.setAvtarLastUpdatedTime(avtarLUT);
				saveUser(db, stored);
			}
			return null;
		});
	}

	/** The user's avatar is gone: its time goes back to 0. */
	public void resetAvtarLUT(String userId) throws UnavailableStorageException {
		updateAvtarLUT(userId, 0);
	}

	/** A contact by phone number: the phone book entry, else a stored user with the number. */
	public Address fetchContactByPhoneNumber(final String phoneNumber) throws UnavailableStorageException {
		final String digits = phoneDigits(phoneNumber);
		// Without digits no phone lookup is attempted and null is returned.
		if (digits.length() == 0) {
			return null;
		}
		return dbAdapter.execute(false, db -> {
			// The device's phone book is checked first, so a number present in both comes back as
			// the device contact rather than the address book user.
			Address contact = queryOne(db, T_PHONE_BOOK, Address.class, "phone=?", new String[]{digits});
			if (contact == null) {
				contact = queryOne(db, T_USERS, Address.class, "phone=?", new String[]{digits});
			}
			return contact;
		});
	}

	private static Contact toContact(Address address) {
		// Copies name, title, both presence statuses, on-call status and login device type. The
		// other Address fields are not carried into the Contact.
		Contact contact = new Contact(address.getUserId(), address.getTitle(), address.getFirstName(),
				address.getLastName(), address.getMCStatus(), address.getSipStatus());
		contact.setOnCallStatus(address.getOnCallStatus());
		contact.setLoginDeviceType(address.getLoginDeviceType());
		return contact;
	}

	/**
	 * A recipient of a broadcast as a contact: the stored user or phone book entry, else the address
	 * book group a stored broadcast went to (named as it was picked), else null.
	 */
	public Contact fetchBroadcastUserDetails(final String userId) throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			Address address = findUser(db, userId);
			if (address == null) {
				// The phone book match on userId is exact and case-sensitive, unlike findUser,
				// whose NOCASE key ignores case.
				address = queryOne(db, T_PHONE_BOOK, Address.class, "userId=?", new String[]{userId});
			}
			if (address != null) {
				return toContact(address);
			}
			// Group recipients of a broadcast are not users, so their names are found in the
			// recipient lists of stored messages whose thread id contains "_broadcast_". The first
			// match found is returned.
			for (Message message : queryList(db, T_MESSAGES, Message.class, "instr(threadId, ?) > 0",
					new String[]{"_broadcast_"}, null)) {
				if (message.getRecipientList() != null) {
					for (Contact contact : message.getRecipientList()) {
						// The id comparison ignores case, the same way the Users key does.
						if (userId.equalsIgnoreCase(contact.getUserId())) {
							return contact;
						}
					}
				}
			}
			return null;
		});
	}

	// ------------------------------------------------------------------------------------------
	// labels

	private void saveLabel(SQLiteDatabase db, ContactLabel label) {
		// labelId is the primary key, so saving a label with an existing id replaces its name and
		// JSON.
		db.insertWithOnConflict(T_LABELS, null, values("labelId", label.getLabelId(), "name", label.getLabelName(),
				"data", toJson(label)), SQLiteDatabase.CONFLICT_REPLACE);
	}

	public ContactLabel getLabel(final int labelId) throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> queryOne(db, T_LABELS, ContactLabel.class, "labelId=?",
				new String[]{String.valueOf(labelId)}));
	}

	/** The label with this name (any case), or null. */
	public ContactLabel getLabel(final String labelName) throws UnavailableStorageException {
		// Matching is case-insensitive, so "Team" and "team" count as one label. isLabelExist
		// builds on this.
		return dbAdapter.execute(false, db -> queryOne(db, T_LABELS, ContactLabel.class, "name=? COLLATE NOCASE",
				new String[]{labelName}));
	}

	/** All labels, by name. */
	public ArrayList<ContactLabel> getLabelList() throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> queryList(db, T_LABELS, ContactLabel.class, null, null, "name COLLATE NOCASE"));
	}

	/** The highest label id in use, 0 without labels. */
	public int getMaxLabelId() throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			ArrayList<String> max = queryStrings(db, "SELECT MAX(labelId) FROM " + T_LABELS, null);
			// Parses the text of the MAX value. For an empty table queryStrings drops the NULL row
			// and the method gives 0, so a caller adding 1 gets id 1.
			return max.isEmpty() ? 0 : Integer.parseInt(max.get(0));
		});
	}

	public boolean isLabelExist(final String labelName) throws UnavailableStorageException {
		return getLabel(labelName) != null;
	}

	public void insertLabel(final ContactLabel label) throws UnavailableStorageException {
		dbAdapter.execute(true, db -> {
			saveLabel(db, label);
			return null;
		});
	}

	/** Replaces the labels with the server's list; the users' label entries of removed labels go too. */
	public void insertLabelList(final List<ContactLabel> labels) throws UnavailableStorageException {
		dbAdapter.execute(true, db -> {
			// Clears the table first so labels the server no longer lists disappear. The users'
			// entries are then trimmed to match.
			db.delete(T_LABELS, null, null);
			HashSet<String> ids = new HashSet<String>();
			for (ContactLabel label : labels) {
				saveLabel(db, label);
				// Ids are collected as text because the DISTINCT query below returns labelId as
				// text ("5" for 5), and both sides must compare as the same strings.
				ids.add(String.valueOf(label.getLabelId()));
			}
			for (String labelId : queryStrings(db, "SELECT DISTINCT labelId FROM " + T_LABEL_MAP, null)) {
				if (!ids.contains(labelId)) {
					// Only entries whose label is gone are deleted. Users under labels that still
					// exist keep their membership.
					db.delete(T_LABEL_MAP, "labelId=?", new String[]{labelId});
				}
			}
			return null;
		});
	}

	/** Deletes the label and its users' entries. */
	public void deleteLabel(final int labelId) throws UnavailableStorageException {
		dbAdapter.execute(true, db -> {
			String[] args = {String.valueOf(labelId)};
			db.delete(T_LABELS, "labelId=?", args);
			// Both tables are cleared for the id inside one execute call, so no user is left
			// pointing at the deleted label.
			db.delete(T_LABEL_MAP, "labelId=?", args);
			return null;
		});
	}

	/**
	 * Takes the label out of the stored contact filter.
	 *
	 * @return true when the filter named the label and was changed
	 */
	public boolean removeLabelFilter(final int labelId) throws UnavailableStorageException {
		return dbAdapter.execute(true, db -> {
			String json = getSetting(db, KEY_SEARCH_FILTER);
			AddressbookSearchFilter filter = json != null ? fromJson(json, AddressbookSearchFilter.class) : null;
			if (filter == null || filter.getLabelIds() == null) {
				return false;
			}
			int[] labelIds = filter.getLabelIds();
			// Counts the ids that stay. For example, with ids [3, 5, 3] and labelId 3, count is 1.
			// If count equals the array length, the label was not in the filter and nothing is
			// written.
			int count = 0;
			for (int id : labelIds) {
				if (id != labelId) {
					count++;
				}
			}
			if (count == labelIds.length) {
				return false;
			}
			// Builds a smaller array in the original order. Continuing the example, [3, 5, 3]
			// without 3 becomes [5], and the filter is saved again under the same settings key.
			int[] remaining = new int[count];
			int i = 0;
			for (int id : labelIds) {
				if (id != labelId) {
					remaining[i++] = id;
				}
			}
			filter.setLabelIds(remaining);
			putSetting(db, KEY_SEARCH_FILTER, toJson(filter));
			return true;
		});
	}

	/** Puts the user under the label. */
	public void insertLabelMap(final int labelId, final String userId) throws UnavailableStorageException {
		dbAdapter.execute(true, db -> {
			// The primary key is (labelId, userId), with userId compared without case. Adding a
			// user who is already under the label replaces the row instead of making a duplicate.
			db.insertWithOnConflict(T_LABEL_MAP, null, values("labelId", labelId, "userId", userId),
					SQLiteDatabase.CONFLICT_REPLACE);
			return null;
		});
	}

	/** Takes the user out of the label. */
	public void deleteLabelMap(final int labelId, final String userId) throws UnavailableStorageException {
		dbAdapter.execute(true, db -> {
			// The NOCASE collation removes the entry whatever case the caller uses for the user
			// id.
			db.delete(T_LABEL_MAP, "labelId=? AND userId=? COLLATE NOCASE", new String[]{String.valueOf(labelId), userId});
			return null;
		});
	}

	/** Ids of the users under the label (e.g. the favorites). */
	public ArrayList<String> getFavUserIdList(final int labelId) throws UnavailableStorageException {
		// Returns the ids exactly as stored when the label was added. No Address objects are
		// loaded, and ids with no stored user are included.
		return dbAdapter.execute(false, db -> queryStrings(db, "SELECT userId FROM " + T_LABEL_MAP + " WHERE labelId=?",
				new String[]{String.valueOf(labelId)}));
	}

	// ------------------------------------------------------------------------------------------
	// departments, practices, languages, specialities and filters

	public void insertDepartmentList(final List<Department> departments) throws UnavailableStorageException {
		dbAdapter.execute(true, db -> {
			// The Departments table has no primary key, so each insert adds a row. Emptying it
			// first is what keeps the list from growing with each refresh.
			db.delete(T_DEPARTMENTS, null, null);
			for (Department department : departments) {
				db.insert(T_DEPARTMENTS, null, values("id", department.getDepartmentId(), "name",
						department.getDepartmentName(), "data", toJson(department)));
			}
			return null;
		});
	}

	/** All departments, by name. */
	public ArrayList<Department> getDepartmentList() throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> queryList(db, T_DEPARTMENTS, Department.class, null, null, "name COLLATE NOCASE"));
	}

	public Department getDepartmentByID(final int departmentId) throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> queryOne(db, T_DEPARTMENTS, Department.class, "id=?",
				new String[]{String.valueOf(departmentId)}));
	}

	/** Id of the department with this name, -1 when unknown. */
	public int getDepartmentID(final String departmentName) throws UnavailableStorageException {
		if (departmentName == null) {
			return -1;
		}
		return dbAdapter.execute(false, db -> {
			ArrayList<String> ids = queryStrings(db, "SELECT id FROM " + T_DEPARTMENTS + " WHERE name=? COLLATE NOCASE",
					new String[]{departmentName});
			// The id column is INTEGER and comes back as text, which is parsed here. If two
			// departments share a name, the first row SQLite returns wins.
			return ids.isEmpty() ? -1 : Integer.parseInt(ids.get(0));
		});
	}

	/** Name of the department, or null. */
	public String getDepartmentName(final int departmentId) throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			ArrayList<String> names = queryStrings(db, "SELECT name FROM " + T_DEPARTMENTS + " WHERE id=?",
					new String[]{String.valueOf(departmentId)});
			return names.isEmpty() ? null : names.get(0);
		});
	}

	public void insertPracticeList(final List<ContactPractice> practices) throws UnavailableStorageException {
		dbAdapter.execute(true, db -> {
			// Practices also lack a key, so the table is cleared before the new list is written.
			db.delete(T_PRACTICES, null, null);
			for (ContactPractice practice : practices) {
				db.insert(T_PRACTICES, null, values("id", practice.getPracticeId(), "name", practice.gePracticeName(),
						"data", toJson(practice)));
			}
			return null;
		});
	}

	/** All practices, by name. */
	public ArrayList<ContactPractice> getPracticeList() throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> queryList(db, T_PRACTICES, ContactPractice.class, null, null, "name COLLATE NOCASE"));
	}

	/** Name of the practice, or null. */
	public String getPracticeName(final int practiceId) throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			ArrayList<String> names = queryStrings(db, "SELECT name FROM " + T_PRACTICES + " WHERE id=?",
					new String[]{String.valueOf(practiceId)});
			return names.isEmpty() ? null : names.get(0);
		});
	}

	public void insertLanguageList(final List<Language> languages) throws UnavailableStorageException {
		dbAdapter.execute(true, db -> {
			db.delete(T_LANGUAGES, null, null);
			for (Language language : languages) {
				// Only id and name are kept, with no JSON, so fetchLanguageList returns names and
				// not Language objects.
				db.insert(T_LANGUAGES, null, values("id", language.getLanguageId(), "name", language.getLanguageName()));
			}
			return null;
		});
	}

	/** Names of the languages, sorted. */
	public ArrayList<String> fetchLanguageList() throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> queryStrings(db, "SELECT name FROM " + T_LANGUAGES + " ORDER BY name COLLATE NOCASE", null));
	}

	public void insertSpecialityList(final List<Speciality> specialities) throws UnavailableStorageException {
		dbAdapter.execute(true, db -> {
			// Specialities keep only id and name, like languages, and the table is replaced in
			// full each time.
			db.delete(T_SPECIALITIES, null, null);
			for (Speciality speciality : specialities) {
				db.insert(T_SPECIALITIES, null, values("id", speciality.getSpecialityId(), "name",
						speciality.getSpecialityName()));
			}
			return null;
		});
	}

	/** Names of the specialities, sorted. */
	public ArrayList<String> fetchSpecialityList() throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> queryStrings(db, "SELECT name FROM " + T_SPECIALITIES + " ORDER BY name COLLATE NOCASE", null));
	}

	/** Stores the contact filter the user last chose. */
	public void insertSearchFilter(final AddressbookSearchFilter filter) throws UnavailableStorageException {
		dbAdapter.execute(true, db -> {
			// One filter is kept. Saving replaces the earlier one, and removeLabelFilter edits
			// this same row.
			putSetting(db, KEY_SEARCH_FILTER, toJson(filter));
			return null;
		});
	}

	/** The stored contact filter, or null. */
	public AddressbookSearchFilter getSearchFilter() throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			String json = getSetting(db, KEY_SEARCH_FILTER);
			return json != null ? fromJson(json, AddressbookSearchFilter.class) : null;
		});
	}

	/** Stores the physician filter of the video visit screen. */
	public void insertTeleMedicineFilter(final TeleMedicineFilter filter) throws UnavailableStorageException {
		dbAdapter.execute(true, db -> {
			putSetting(db, KEY_TELEMEDICINE_FILTER, toJson(filter));
			return null;
		});
	}

	/** The stored physician filter, or a filter with no criteria while none is stored. */
	public TeleMedicineFilter getTeleMedicineFilter() throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			String json = getSetting(db, KEY_TELEMEDICINE_FILTER);
			// With no stored filter, callers get an empty filter instead of null, so they can read
			// its fields without a check.
			return json != null ? fromJson(json, TeleMedicineFilter.class) : new TeleMedicineFilter();
		});
	}

	// ------------------------------------------------------------------------------------------
	// phone book of the device

	/**
	 * Replaces the stored device contacts of one kind: the phone's contacts (phoneContacts true) or
	 * the SIM's.
	 */
	public void insertPhoneBookContacts(final List<Address> contacts, final boolean phoneContacts)
			throws UnavailableStorageException {
		final String kind = phoneContacts ? Address.PhoneBookType.PHONE.name() : Address.PhoneBookType.SIM.name();
		dbAdapter.execute(true, db -> {
			// Only rows of the same kind are deleted, so refreshing the phone's contacts leaves
			// the SIM's stored contacts in place, and the other way round.
			db.delete(T_PHONE_BOOK, "kind=?", new String[]{kind});
			for (Address contact : contacts) {
				// The name column joins first and last name with missing parts left out. For
				// example, a null first name and last name "Lee" give "Lee", so name searches and
				// sorting work on one column.
				String name = ((contact.getFirstName() == null ? "" : contact.getFirstName()) + " "
						+ (contact.getLastName() == null ? "" : contact.getLastName())).trim();
				// The key is (userId, kind, phone), so the same contact id can appear once per
				// number and once per kind.
				db.insertWithOnConflict(T_PHONE_BOOK, null, values("userId", contact.getUserId(), "kind", kind, "name",
						name, "phone", phoneDigits(contact.getPhoneNumber()), "photoUri", contact.getPhoneContactPhotoUri(),
						"data", toJson(contact)), SQLiteDatabase.CONFLICT_REPLACE);
			}
			return null;
		});
	}

	/** The device contacts whose name or number contains the text (all of them for an empty text), by name. */
	public ArrayList<Address> fetchPhoneBookContacts(final String searchText) throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			if (isEmpty(searchText)) {
				return queryList(db, T_PHONE_BOOK, Address.class, null, null, "name COLLATE NOCASE");
			}
			String like = "%" + searchText.trim() + "%";
			// The phone match uses the digit form of the search text. "Ann" has no digits, so the
			// "? <> ''" condition is false and only names are searched. Without it, "%%" would
			// match every number. "555" matches any number containing 555.
			String digits = phoneDigits(searchText);
			return queryList(db, T_PHONE_BOOK, Address.class, "name LIKE ? OR (? <> '' AND phone LIKE ?)",
					new String[]{like, digits, "%" + digits + "%"}, "name COLLATE NOCASE");
		});
	}

	/** Photo URI of the device contact, or null. */
	public String fetchContactPhotoUri(final String userId) throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			// If the contact is stored under both kinds, the first row SQLite returns gives the
			// photo URI.
			ArrayList<String> uris = queryStrings(db, "SELECT photoUri FROM " + T_PHONE_BOOK + " WHERE userId=?",
					new String[]{userId});
			return uris.isEmpty() ? null : uris.get(0);
		});
	}

	// ------------------------------------------------------------------------------------------
	// policy groups

	public void deleteAllGroupsPolicyList() throws UnavailableStorageException {
		dbAdapter.execute(true, db -> {
			db.delete(T_POLICY_GROUPS, null, null);
			return null;
		});
	}

	public void insertGroupsPolicyList(final List<Group> groups) throws UnavailableStorageException {
		if (groups == null) {
			return;
		}
		dbAdapter.execute(true, db -> {
			for (Group group : groups) {
				// Adds or replaces groups by groupId and removes none. Replacing the whole list
				// takes deleteAllGroupsPolicyList first.
				db.insertWithOnConflict(T_POLICY_GROUPS, null, values("groupId", group.getGroupId(), "name",
						group.getGroupName(), "data", toJson(group)), SQLiteDatabase.CONFLICT_REPLACE);
			}
			return null;
		});
	}

	/** The policy groups whose name contains the text (all for an empty text), by name. */
	public ArrayList<Group> getGroupPolicyList(final String searchText) throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			if (isEmpty(searchText)) {
				return queryList(db, T_POLICY_GROUPS, Group.class, null, null, "name COLLATE NOCASE");
			}
			// LIKE compares ASCII letters without regard to case, so "card" finds "Cardiology".
			return queryList(db, T_POLICY_GROUPS, Group.class, "name LIKE ?", new String[]{"%" + searchText.trim() + "%"},
					"name COLLATE NOCASE");
		});
	}

	// ------------------------------------------------------------------------------------------
	// messages

	private static long messageTime(Message message) {
		// Server time is used once the server has assigned one, and local time only before that,
		// as for an outbox message. saveMessage writes this value to the time column, so ORDER BY
		// time sorts the same way as these comparators.
		return message.getServerTime() > 0 ? message.getServerTime() : message.getLocalTime();
	}

	private static final Comparator<Message> OLDEST_FIRST = new Comparator<Message>() {
		@Override
		public int compare(Message a, Message b) {
			return Long.compare(messageTime(a), messageTime(b));
		}
	};

	private static final Comparator<Message> NEWEST_FIRST = new Comparator<Message>() {
		@Override
		public int compare(Message a, Message b) {
			return Long.compare(messageTime(b), messageTime(a));
		}
	};

	/** A message this user received (not one the user sent). */
	private static boolean isReceived(Message message) {
		// Only the inbox counts as received. Messages in the sent box, the outbox or trash are
		// never unread for counting purposes.
		return message.getmMessageFolder() == MessageAdapter.MESSAGE_INBOX;
	}

	private static boolean isUnread(Message message) {
		return isReceived(message) && message.getIsRead() == MessageAdapter.MESSAGE_UNREAD;
	}

	/** Ids of everyone in the conversation of the message: sender and recipients. */
	private static LinkedHashMap<String, String> participants(Message message) {
		// Keys are lower-case ids, so the same person written in two cases appears once. The map
		// keeps the order in which each person was first seen, and each key's value holds the
		// spelling from the last source that listed that person.
		LinkedHashMap<String, String> ids = new LinkedHashMap<String, String>();
		if (message.getSenderId() != null) {
			ids.put(lower(message.getSenderId()), message.getSenderId());
		}
		if (message.getToUserList() != null) {
			for (MessageAddress address : message.getToUserList()) {
				if (address.getId() != null) {
					ids.put(lower(address.getId()), address.getId());
				}
			}
		}
		if (message.getRecepientIdList() != null) {
			for (String id : message.getRecepientIdList()) {
				if (id != null) {
					ids.put(lower(id), id);
				}
			}
		}
		if (message.getRecipientList() != null) {
			for (Contact contact : message.getRecipientList()) {
				if (contact.getUserId() != null) {
					ids.put(lower(contact.getUserId()), contact.getUserId());
				}
			}
		}
		return ids;
	}

	/** The other people of the conversation (everyone but this user), lower case. */
	private static Set<String> otherParticipants(Message message) {
		// Own id is removed so this set can be compared with another person list, such as
		// recipients picked by the user or readers from reports, without this user in it.
		Set<String> ids = new HashSet<String>(participants(message).keySet());
		ids.remove(lower(myUserId()));
		return ids;
	}

	private void saveMessage(SQLiteDatabase db, String table, Message message) {
		// Folder 0 means none was set. It is then worked out from the sender: this user's own
		// messages go to the sent box, all others to the inbox. The message object passed in is
		// changed.
		if (message.getmMessageFolder() == 0) {
			message.setMessageFolder(sameUser(message.getSenderId(), myUserId()) ? MessageAdapter.MESSAGE_SENTBOX
					: MessageAdapter.MESSAGE_INBOX);
		}
		// The columns copy the fields that SQL filters on. The JSON is written last, after the
		// folder default above, so both agree.
		db.insertWithOnConflict(table, null, values("id", message.getId(), "threadId", message.getThreadId(), "senderId",
				message.getSenderId(), "folder", message.getmMessageFolder(), "isRead", message.getIsRead(), "isAck",
				message.getIsAcknowledged(), "time", messageTime(message), "archived", message.isArchivedThread(), "data",
				toJson(message)), SQLiteDatabase.CONFLICT_REPLACE);
	}

	private Message findMessage(SQLiteDatabase db, String table, String messageId) {
		return queryOne(db, table, Message.class, "id=?", new String[]{messageId});
	}

	private ArrayList<Message> allMessages(SQLiteDatabase db) {
		// Ascending time order. latestPerThread and the tag grouping rely on it, because the later
		// message overwrites the earlier one.
		return queryList(db, T_MESSAGES, Message.class, null, null, "time");
	}

	/** Latest message of each thread among the messages (newest thread first), with its unread count. */
	private ArrayList<Message> latestPerThread(List<Message> messages) {
		LinkedHashMap<String, Message> latest = new LinkedHashMap<String, Message>();
		HashMap<String, Integer> unread = new HashMap<String, Integer>();
		for (Message message : messages) {
			// A message without a thread id forms its own thread under its own id.
			String threadId = message.getThreadId() != null ? message.getThreadId() : message.getId();
			Message current = latest.get(threadId);
			// Uses ">=" so that when two messages have equal times, the one that comes later in
			// the list becomes the thread's latest.
			if (current == null || messageTime(message) >= messageTime(current)) {
				latest.put(threadId, message);
			}
			if (isUnread(message)) {
				Integer count = unread.get(threadId);
				unread.put(threadId, count == null ? 1 : count + 1);
			}
		}
		// Counts are set on the chosen message objects themselves. For example, a thread with
		// messages at times 10, 20 and 30, two of them unread, returns the time-30 message with
		// unseen count 2.
		ArrayList<Message> threads = new ArrayList<Message>(latest.values());
		for (Message message : threads) {
			String threadId = message.getThreadId() != null ? message.getThreadId() : message.getId();
			Integer count = unread.get(threadId);
			message.setUnseenCount(count == null ? 0 : count);
		}
		Collections.sort(threads, NEWEST_FIRST);
		return threads;
	}

	/** Whether a name of the conversation (sender, recipients, group) contains the text. */
	private static boolean namesContain(Message message, String text) {
		// Matching is case-insensitive on the trimmed text. It checks sender name and id, group
		// name, the server's recipient list and picked contacts, and stops at the first match.
		String needle = lower(text.trim());
		if (lower(message.getSenderFullName()).contains(needle) || lower(message.getSenderId()).contains(needle)
				|| lower(message.getRecepientGroupName()).contains(needle)) {
			return true;
		}
		if (message.getToUserList() != null) {
			for (MessageAddress address : message.getToUserList()) {
				if (lower(address.getFullName()).contains(needle) || lower(address.getId()).contains(needle)) {
					return true;
				}
			}
		}
		if (message.getRecipientList() != null) {
			for (Contact contact : message.getRecipientList()) {
				// A contact missing a first or last name contributes the text "null" to this
				// string, so a search for "null" can match it.
				if (lower(contact.getFirstName() + " " + contact.getLastName()).contains(needle)
						|| lower(contact.getUserId()).contains(needle)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Stores messages from the server (received, sent, thread heads). A message read here before
	 * stays read, with its acknowledgement state. True when any of them was new or changed.
	 */
	public boolean insertMessages(final List<Message> messages) throws UnavailableStorageException {
		if (messages == null) {
			return false;
		}
		return dbAdapter.execute(true, db -> {
			boolean changed = false;
			for (Message message : messages) {
				if (message.getId() == null) {
					continue;
				}
				// Reads the stored copy before writing. It is needed both to keep the local read
				// state and to tell whether anything changed.
				Message stored = findMessage(db, T_MESSAGES, message.getId());
				// The server may still report a message unread after it was read here. The local
				// read flag, acknowledgement state and read time then override the server's
				// values, so a refresh never marks a message unread again.
				if (stored != null && stored.getIsRead() == MessageAdapter.MESSAGE_READ
						&& message.getIsRead() != MessageAdapter.MESSAGE_READ) {
					message.setIsRead(MessageAdapter.MESSAGE_READ);
					message.setIsAcknowledged(stored.getIsAcknowledged());
					message.setReadTime(stored.getReadTime());
				}
				saveMessage(db, T_MESSAGES, message);
				// Compares the JSON of the stored and the saved copy after the merge and after
				// saveMessage has filled in the folder. A refresh that repeats known data
				// therefore returns false.
				changed |= stored == null || !toJson(stored).equals(toJson(message));
			}
			return changed;
		});
	}

	/** Stores a message written here in the outbox, to be sent by MCController.sendPager. */
	public void insertOutgoingMessage(final Message message) throws UnavailableStorageException {
		// An outbox message is written by this user and counts as read, so it never adds to unread
		// counts. Local time places it in order until the server assigns its time.
		message.setMessageFolder(MessageAdapter.MESSAGE_OUTBOX);
		message.setIsRead(MessageAdapter.MESSAGE_READ);
		if (message.getLocalTime() == 0) {
			message.setLocalTime(System.currentTimeMillis());
		}
		// The recipients are also kept as the server lists them, which is what a resend reads.
		if (message.getToUserList() == null && message.getRecipientList() != null) {
			// Each picked contact becomes a MessageAddress holding only id, title and names. The
			// other fields stay null or 0.
			ArrayList<MessageAddress> to = new ArrayList<MessageAddress>();
			for (Contact contact : message.getRecipientList()) {
				to.add(new MessageAddress(contact.getUserId(), contact.getTitle(), contact.getFirstName(),
						contact.getLastName(), null, null, null, null, null, 0, null, 0));
			}
			message.setToUserList(to);
		}
		dbAdapter.execute(true, db -> {
			saveMessage(db, T_MESSAGES, message);
			return null;
		});
	}

	/** The messages waiting to be sent, oldest first. */
	public ArrayList<Message> getOutboxMessages() throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> queryList(db, T_MESSAGES, Message.class, "folder=?",
				new String[]{String.valueOf(MessageAdapter.MESSAGE_OUTBOX)}, "time"));
	}

	/** Moves a message the server took from the outbox to the sent messages, as the server returned it. */
	public void updateSentMessage(final Message sent) throws UnavailableStorageException {
		// The server's copy replaces the outbox row because it has the same id (the primary key).
		// Setting the folder here keeps it from being treated as a received message.
		sent.setMessageFolder(MessageAdapter.MESSAGE_SENTBOX);
		sent.setIsRead(MessageAdapter.MESSAGE_READ);
		dbAdapter.execute(true, db -> {
			Message stored = findMessage(db, T_MESSAGES, sent.getId());
			// The server's reply may carry no local time. The stored outbox copy's time is then
			// kept, so ordering still works before a server time is set.
			if (stored != null && sent.getLocalTime() == 0) {
				sent.setLocalTime(stored.getLocalTime());
			}
			saveMessage(db, T_MESSAGES, sent);
			return null;
		});
	}

	public void deleteMessages(final String[] messageIds) throws UnavailableStorageException {
		dbAdapter.execute(true, db -> {
			for (String messageId : messageIds) {
				db.delete(T_MESSAGES, "id=?", new String[]{messageId});
				// Recipients' reports go with each message, so no report rows are left without a
				// message.
				db.delete(T_MESSAGE_REPORTS, "messageId=?", new String[]{messageId});
			}
			return null;
		});
	}

	/** Marks (or unmarks) every message of the thread as archived. */
	public void archiveMessageThread(final String threadId, final boolean isArchived) throws UnavailableStorageException {
		dbAdapter.execute(true, db -> {
			// Each message is saved again so the archived column that getThreads filters on and
			// the archived flag in the JSON stay the same.
			for (Message message : queryList(db, T_MESSAGES, Message.class, "threadId=?", new String[]{threadId}, null)) {
				message.setArchivedThread(isArchived);
				saveMessage(db, T_MESSAGES, message);
			}
			return null;
		});
	}

	/** Records this user's answer ("ACCEPTED" or "DECLINED") to the message. */
	public void updateMessageResponseStatus(final String messageId, final String response) throws UnavailableStorageException {
		dbAdapter.execute(true, db -> {
			Message message = findMessage(db, T_MESSAGES, messageId);
			if (message != null) {
				// Only a match with MessageAdapter.MESSAGE_DECLINED, ignoring case, counts as
				// declined. Any other text, including null, is stored as accepted.
				message.setResponseStatus(MessageAdapter.MESSAGE_DECLINED.equalsIgnoreCase(response)
						? MessageAdapter.MESSAGE_RESPONSE_DECLINED : MessageAdapter.MESSAGE_RESPONSE_ACCEPTED);
				message.setResponseTime(System.currentTimeMillis());
				message.setIsReplied(1);
				saveMessage(db, T_MESSAGES, message);
			}
			return null;
		});
	}

	/**
	 * Marks the messages read; acknowledged tells whether the server has taken the read
	 * acknowledgement, else it is still to be sent (getPendingReadAckMessageIds).
	 */
	public void updateMessageReadStatus(final List<String> messageIds, final boolean acknowledged)
			throws UnavailableStorageException {
		dbAdapter.execute(true, db -> {
			for (String messageId : messageIds) {
				Message message = findMessage(db, T_MESSAGES, messageId);
				if (message != null) {
					// The read time is set only the first time a message becomes read. Marking it
					// read again, for example once the acknowledgement has gone through, keeps the
					// first time.
					if (message.getIsRead() != MessageAdapter.MESSAGE_READ) {
						message.setReadTime(System.currentTimeMillis());
					}
					message.setIsRead(MessageAdapter.MESSAGE_READ);
					// The acknowledgement flag is always overwritten, so calling again with
					// acknowledged true moves the message out of getPendingReadAckMessageIds.
					message.setIsAcknowledged(acknowledged ? 1 : 0);
					saveMessage(db, T_MESSAGES, message);
				}
			}
			return null;
		});
	}

	/** Received messages read here whose read acknowledgement the server has not taken yet. */
	public ArrayList<String> getPendingReadAckMessageIds() throws UnavailableStorageException {
		// isAck is written as 1 or 0 by saveMessage, so "isAck=0" selects the messages still
		// waiting for their read acknowledgement to be sent.
		return dbAdapter.execute(false, db -> queryStrings(db, "SELECT id FROM " + T_MESSAGES
				+ " WHERE folder=? AND isRead=? AND isAck=0", new String[]{String.valueOf(MessageAdapter.MESSAGE_INBOX),
				String.valueOf(MessageAdapter.MESSAGE_READ)}));
	}

	/** Stores the recipients' delivery / read reports (one per message and recipient). */
	public void updateMessageReports(final List<MessageStatusReport> reports) throws UnavailableStorageException {
		dbAdapter.execute(true, db -> {
			for (MessageStatusReport report : reports) {
				// The recipient is stored in lower case so it can be compared with the lower-case
				// keys from participants. The (messageId, userId) key means a newer report for the
				// same recipient replaces the older one.
				db.insertWithOnConflict(T_MESSAGE_REPORTS, null, values("messageId", report.getMessageId(), "userId",
						lower(report.getRecipient()), "status", report.getMessageStatus(), "data", toJson(report)),
						SQLiteDatabase.CONFLICT_REPLACE);
			}
			return null;
		});
	}

	/** The recipients' reports of the message. */
	public ArrayList<MessageStatusReport> fetchMessageReports(final String messageId) throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> queryList(db, T_MESSAGE_REPORTS, MessageStatusReport.class, "messageId=?",
				new String[]{messageId}, null));
	}

	/** Sent messages that not every recipient has read yet. */
	public ArrayList<String> getPendingReportMessageIds() throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			ArrayList<String> ids = new ArrayList<String>();
			for (Message message : queryList(db, T_MESSAGES, Message.class, "folder=?",
					new String[]{String.valueOf(MessageAdapter.MESSAGE_SENTBOX)}, "time")) {
				// Collects the recipients whose stored report status is one of READ_REPORT_STATES.
				Set<String> readers = new HashSet<String>();
				Cursor cursor = db.query(T_MESSAGE_REPORTS, new String[]{"userId", "status"}, "messageId=?",
						new String[]{message.getId()}, null, null, null);
				try {
					while (cursor.moveToNext()) {
						if (READ_REPORT_STATES.contains(cursor.getString(1))) {
							readers.add(cursor.getString(0));
						}
					}
				} finally {
					cursor.close();
				}
				// The message stays pending until every other participant has a read report. For
				// example, with participants this user, a and b, and a read report only from a,
				// readers is {a}, which does not contain b, so the id is returned. A message with
				// no other participants is never pending.
				if (!readers.containsAll(otherParticipants(message))) {
					ids.add(message.getId());
				}
			}
			return ids;
		});
	}

	/** Ids of the unread messages others sent in the thread. */
	public ArrayList<String> getUnreadMessageIds(final String threadId, final String userId) throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			ArrayList<String> ids = new ArrayList<String>();
			for (Message message : queryList(db, T_MESSAGES, Message.class, "threadId=?", new String[]{threadId}, "time")) {
				// userId is passed in by the caller instead of read from the signed-in user, and
				// the comparison ignores case.
				if (isUnread(message) && !sameUser(message.getSenderId(), userId)) {
					ids.add(message.getId());
				}
			}
			return ids;
		});
	}

	/** Ids of the unread messages others sent with the tag. */
	public ArrayList<String> getUnreadMessageIdsByTag(final String tagName, final String userId) throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			ArrayList<String> ids = new ArrayList<String>();
			for (Message message : allMessages(db)) {
				// Tags are filtered in Java because they live only in the JSON. The whole message
				// table is read on each call.
				if (hasTag(message, tagName) && isUnread(message) && !sameUser(message.getSenderId(), userId)) {
					ids.add(message.getId());
				}
			}
			return ids;
		});
	}

	/** The messages of the thread, oldest first. */
	public ArrayList<Message> getThreadConversations(final String threadId) throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> queryList(db, T_MESSAGES, Message.class, "threadId=?", new String[]{threadId}, "time"));
	}

	private static boolean hasTag(Message message, String tagName) {
		if (message.getTagList() == null || tagName == null) {
			return false;
		}
		for (String tag : message.getTagList()) {
			// Both sides are trimmed and compared without case, so " Lab" matches "lab".
			if (tag != null && tag.trim().equalsIgnoreCase(tagName.trim())) {
				return true;
			}
		}
		return false;
	}

	/** The messages with the tag, oldest first. */
	public ArrayList<Message> getTagConversations(final String tagName) throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			ArrayList<Message> messages = new ArrayList<Message>();
			for (Message message : allMessages(db)) {
				if (hasTag(message, tagName)) {
					messages.add(message);
				}
			}
			return messages;
		});
	}

	/** Ids of the other people of the message's conversation. */
	public ArrayList<String> getMessageRecipientIds(final String messageId) throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			ArrayList<String> ids = new ArrayList<String>();
			Message message = findMessage(db, T_MESSAGES, messageId);
			if (message != null) {
				for (Map.Entry<String, String> entry : participants(message).entrySet()) {
					// The own id is compared in lower case against the lower-case keys, while the
					// ids returned keep the spelling from the message.
					if (!entry.getKey().equals(lower(myUserId()))) {
						ids.add(entry.getValue());
					}
				}
			}
			return ids;
		});
	}

	/** The stored message; a message without id when none is stored. */
	public Message getMessageDetails(final String messageId) throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			Message message = messageId != null ? findMessage(db, T_MESSAGES, messageId) : null;
			// Returns an empty Message instead of null for a missing or null id, so callers can
			// read its getters without a check.
			return message != null ? message : new Message();
		});
	}

	/**
	 * Stored messages: the one with messageId (any when null), at most limit of them (all when 0)
	 * after skipping offset, of the folder (any when 0); only unread ones when unreadOnly is 1.
	 */
	public ArrayList<Message> getMessages(final String messageId, final int limit, final int offset, final int folder,
			final int unreadOnly) throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			// Starts from "1=1" so each optional filter can be added with " AND ...".
			StringBuilder selection = new StringBuilder("1=1");
			ArrayList<String> args = new ArrayList<String>();
			if (messageId != null) {
				selection.append(" AND id=?");
				args.add(messageId);
			}
			if (folder > 0) {
				selection.append(" AND folder=?");
				args.add(String.valueOf(folder));
			}
			if (unreadOnly == 1) {
				selection.append(" AND isRead=?");
				args.add(String.valueOf(MessageAdapter.MESSAGE_UNREAD));
			}
			ArrayList<Message> messages = queryList(db, T_MESSAGES, Message.class, selection.toString(),
					args.toArray(new String[0]), "time DESC");
			// Paging happens in Java after the query. For example, with 10 matching messages,
			// offset 8 and limit 5 give from 8 and to 10, so 2 messages. An offset of 12 is
			// clamped to 10 and gives an empty list.
			int from = Math.min(offset, messages.size());
			int to = limit > 0 ? Math.min(messages.size(), from + limit) : messages.size();
			return new ArrayList<Message>(messages.subList(from, to));
		});
	}

	/** The message of the search store (threads fetched from the server); a message without id when none. */
	public Message getServerMessageDetails(final String messageId) throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			// Reads only the search store, which is kept apart from the user's messages, so
			// results fetched for a search never appear in the inbox or the thread lists.
			Message message = messageId != null ? findMessage(db, T_SERVER_MESSAGES, messageId) : null;
			return message != null ? message : new Message();
		});
	}

	/** Fills the search store with threads fetched from the server. */
	public void insertServerMessages(final List<Message> messages) throws UnavailableStorageException {
		dbAdapter.execute(true, db -> {
			for (Message message : messages) {
				if (message.getId() != null) {
					// Goes through saveMessage, so these rows also get a default folder and the
					// same columns as Messages.
					saveMessage(db, T_SERVER_MESSAGES, message);
				}
			}
			return null;
		});
	}

	/** Empties the search store. */
	public void deleteMessageSearchData() throws UnavailableStorageException {
		dbAdapter.execute(true, db -> {
			db.delete(T_SERVER_MESSAGES, null, null);
			return null;
		});
	}

	/** Threads of the search store whose text or names contain the text, newest first. */
	public ArrayList<Message> getServerMessages(final String searchText) throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			ArrayList<Message> found = new ArrayList<Message>();
			for (Message message : queryList(db, T_SERVER_MESSAGES, Message.class, null, null, "time DESC")) {
				// An empty search text keeps every stored server thread. Otherwise the message
				// text or any name must contain it, without regard to case.
				if (isEmpty(searchText) || lower(message.getMessage()).contains(lower(searchText.trim()))
						|| namesContain(message, searchText)) {
					found.add(message);
				}
			}
			return found;
		});
	}

	/** Stored messages whose text contains the text, newest first. */
	public ArrayList<Message> searchMessagesByText(final String searchText) throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			ArrayList<Message> found = new ArrayList<Message>();
			for (Message message : allMessages(db)) {
				if (isEmpty(searchText) || lower(message.getMessage()).contains(lower(searchText.trim()))) {
					found.add(message);
				}
			}
			// Messages arrive oldest first and are sorted newest first here, by server time or,
			// without one, local time.
			Collections.sort(found, NEWEST_FIRST);
			return found;
		});
	}

	/** The threads (latest message each, not archived) with a person whose name contains the text. */
	public ArrayList<Message> getMessagesByRecipients(final String searchText) throws UnavailableStorageException {
		// Runs the same query as getUnArchivedMessagesByRecipients: threads not archived, filtered
		// by name.
		return getThreads(false, searchText);
	}

	/** The threads (latest message each) that are not archived, optionally those with a matching name. */
	public ArrayList<Message> getUnArchivedMessagesByRecipients(final String searchText) throws UnavailableStorageException {
		return getThreads(false, searchText);
	}

	/** The archived threads (latest message each), optionally those with a matching name. */
	public ArrayList<Message> getArchivedMessagesByRecipients(final String searchText) throws UnavailableStorageException {
		return getThreads(true, searchText);
	}

	private ArrayList<Message> getThreads(final boolean archived, final String searchText) throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			// Messages in trash are left out. The archived value matches the 1 or 0 that values()
			// writes.
			ArrayList<Message> messages = queryList(db, T_MESSAGES, Message.class, "archived=? AND folder<>?",
					new String[]{archived ? "1" : "0", String.valueOf(MessageAdapter.MESSAGE_TRASH)}, "time");
			// Threads are built before the name filter, so the name test runs on each thread's
			// latest message and its unseen count covers the whole thread.
			ArrayList<Message> threads = latestPerThread(messages);
			if (!isEmpty(searchText)) {
				ArrayList<Message> found = new ArrayList<Message>();
				for (Message message : threads) {
					if (namesContain(message, searchText)) {
						found.add(message);
					}
				}
				threads = found;
			}
			return threads;
		});
	}

	/**
	 * One row per tag (the latest message with it, its tag list holding just that tag, with the
	 * unread count of the tag). searchType 1 keeps generic tags (type::), 2 patient tags (mrn::),
	 * 0 both; a search text keeps the tags containing it.
	 */
	public ArrayList<Message> getMessagesByTags(final String searchText, final int searchType) throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			LinkedHashMap<String, Message> latest = new LinkedHashMap<String, Message>();
			HashMap<String, Integer> unread = new HashMap<String, Integer>();
			HashMap<String, String> names = new HashMap<String, String>();
			for (Message message : allMessages(db)) {
				if (message.getTagList() == null) {
					continue;
				}
				for (String tag : message.getTagList()) {
					if (tag == null) {
						continue;
					}
					String trimmed = tag.trim();
					// The prefix check is case-sensitive: with searchType 1 or 2, "TYPE::x" does
					// not count as a generic tag. Any other searchType keeps all tags.
					if (searchType == 1 && !trimmed.startsWith(TAG_PREFIX_GENERIC)) {
						continue;
					}
					if (searchType == 2 && !trimmed.startsWith(TAG_PREFIX_PATIENT)) {
						continue;
					}
					// The search text is matched against the tag without its prefix. For example,
					// "mrn::12345" matches the text "123", while the text "mrn" does not match it.
					String value = trimmed.replaceFirst("^(" + TAG_PREFIX_GENERIC + "|" + TAG_PREFIX_PATIENT + ")", "");
					if (!isEmpty(searchText) && !lower(value).contains(lower(searchText.trim()))) {
						continue;
					}
					// Tags that differ only in case are grouped together. The row shows the
					// spelling from the latest message, because names is overwritten as messages
					// come in oldest first.
					String key = lower(trimmed);
					names.put(key, trimmed);
					// Messages arrive oldest first, so the last put leaves the tag's newest
					// message. Insertion order does not matter, because rows are sorted
					// afterwards.
					latest.put(key, message);
					if (isUnread(message)) {
						Integer count = unread.get(key);
						unread.put(key, count == null ? 1 : count + 1);
					}
				}
			}
			ArrayList<Message> rows = new ArrayList<Message>();
			for (Map.Entry<String, Message> entry : latest.entrySet()) {
				// A JSON copy is made because one message carrying two tags becomes two rows, each
				// with its own one-tag list and count. Changing the shared object would mix them
				// up.
				Message row = fromJson(toJson(entry.getValue()), Message.class);
				ArrayList<String> tags = new ArrayList<String>();
				tags.add(names.get(entry.getKey()));
				row.setTagList(tags);
				Integer count = unread.get(entry.getKey());
				row.setUnseenCount(count == null ? 0 : count);
				rows.add(row);
			}
			Collections.sort(rows, NEWEST_FIRST);
			return rows;
		});
	}

	/** Everyone this user has messages with. */
	public ArrayList<String> getMessageUsers() throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			LinkedHashMap<String, String> users = new LinkedHashMap<String, String>();
			for (Message message : allMessages(db)) {
				// putAll merges the people of every message by lower-case id. The own id is
				// removed once at the end, and each person appears once.
				users.putAll(participants(message));
			}
			users.remove(lower(myUserId()));
			return new ArrayList<String>(users.values());
		});
	}

	/**
	 * The other people of the thread as contacts, with the stored details where known; none for a
	 * notification without a thread (a missed call).
	 */
	public ArrayList<Contact> fetchRecipientDetails(final String threadId) throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			LinkedHashMap<String, Contact> contacts = new LinkedHashMap<String, Contact>();
			// Returns before any query when there is no thread, so missed-call notifications get
			// an empty list.
			if (threadId == null) {
				return new ArrayList<Contact>();
			}
			for (Message message : queryList(db, T_MESSAGES, Message.class, "threadId=?", new String[]{threadId}, "time")) {
				HashMap<String, Contact> known = new HashMap<String, Contact>();
				// Builds a fallback for each person from what the message itself says about them.
				// Later sources overwrite earlier ones for the same id, so picked contacts win
				// over the server's recipient list.
				known.put(lower(message.getSenderId()), new Contact(message.getSenderId(), message.getSenderTitle(),
						message.getSenderFirstName(), message.getSenderLastName(), message.getMCStatus(), message.getSipStatus()));
				if (message.getToUserList() != null) {
					for (MessageAddress address : message.getToUserList()) {
						known.put(lower(address.getId()), new Contact(address.getId(), address.getTitle(),
								address.getFirstName(), address.getLastName()));
					}
				}
				if (message.getRecipientList() != null) {
					for (Contact contact : message.getRecipientList()) {
						known.put(lower(contact.getUserId()), contact);
					}
				}
				for (Map.Entry<String, String> entry : participants(message).entrySet()) {
					if (entry.getKey().equals(lower(myUserId()))) {
						continue;
					}
					Address user = findUser(db, entry.getValue());
					// A stored address book user is preferred. Otherwise the message's own details
					// are used, and as a last resort a placeholder with the id as first name.
					Contact contact = user != null ? toContact(user) : known.get(entry.getKey());
					if (contact == null) {
						contact = new Contact(entry.getValue(), "", entry.getValue(), "");
					}
					// Keyed by lower-case id over messages oldest first, so the newest message's
					// details win while each person keeps their first position.
					contacts.put(entry.getKey(), contact);
				}
			}
			return new ArrayList<Contact>(contacts.values());
		});
	}

	private static boolean isSpecialThread(Message message) {
		String threadId = message.getThreadId();
		// A thread counts as special when it has no id, is a broadcast or policy group thread by
		// its id, or names a recipient group. fetchThreadId never picks such threads.
		return threadId == null || threadId.contains("_broadcast_") || threadId.contains("_policy_group")
				|| !isEmpty(message.getRecepientGroupId());
	}

	private static Set<String> lowerSet(List<String> ids) {
		Set<String> set = new HashSet<String>();
		if (ids != null) {
			for (String id : ids) {
				if (id != null) {
					set.add(lower(id));
				}
			}
		}
		// The own id is removed so callers can pass recipient lists with or without this user and
		// still match otherParticipants.
		set.remove(lower(myUserId()));
		return set;
	}

	/** The thread with exactly these other people (no broadcast or group thread), or null. */
	public String fetchThreadId(final List<String> recipientIds) throws UnavailableStorageException {
		final Set<String> wanted = lowerSet(recipientIds);
		return dbAdapter.execute(false, db -> {
			for (Message message : latestPerThread(allMessages(db))) {
				// Set equality: order and case do not matter, and a thread with an extra person
				// does not match. For example, [A, b] matches a thread of this user, a and B.
				// Threads come newest first, so the most recently active match is returned.
				if (!isSpecialThread(message) && otherParticipants(message).equals(wanted)) {
					return message.getThreadId();
				}
			}
			return null;
		});
	}

	/** The broadcast thread this user sent to exactly these recipients, or null. */
	public String fetchThreadIdForBroadcast(final List<String> recipientIds, final String userId) throws UnavailableStorageException {
		final Set<String> wanted = lowerSet(recipientIds);
		return dbAdapter.execute(false, db -> {
			for (Message message : latestPerThread(allMessages(db))) {
				String threadId = message.getThreadId();
				// Besides the "_broadcast_" id and matching recipients, the thread's latest
				// message must have been sent by userId.
				if (threadId != null && threadId.contains("_broadcast_") && sameUser(message.getSenderId(), userId)
						&& otherParticipants(message).equals(wanted)) {
					return threadId;
				}
			}
			return null;
		});
	}

	/**
	 * The thread of the policy group: a stored thread with the group's id, else the thread named by
	 * groupKey if stored; null when the group has no thread here yet.
	 */
	public String fetchThreadIdForPolicyGroup(final Group group, final List<String> recipientIds, final String groupKey)
			throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			for (Message message : latestPerThread(allMessages(db))) {
				String threadId = message.getThreadId();
				if (threadId == null) {
					continue;
				}
				// A stored thread whose recipient group id equals the group's id is taken first.
				// Otherwise the thread id must equal groupKey exactly. Threads are checked newest
				// first.
				if ((group != null && group.getGroupId() != null && group.getGroupId().equals(message.getRecepientGroupId()))
						|| threadId.equals(groupKey)) {
					return threadId;
				}
			}
			return null;
		});
	}

	/** Tags of the latest message of the thread that has tags (empty when none). */
	public ArrayList<String> fetchThreadLatestTags(final String threadId) throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			ArrayList<Message> messages = queryList(db, T_MESSAGES, Message.class, "threadId=?", new String[]{threadId},
					"time DESC");
			// Messages are newest first, so the first one with a non-empty tag list supplies the
			// tags. Threads without tags give an empty list, not null.
			for (Message message : messages) {
				if (message.getTagList() != null && !message.getTagList().isEmpty()) {
					return new ArrayList<String>(message.getTagList());
				}
			}
			return new ArrayList<String>();
		});
	}

	/** Stores the policy group details (JSON of the group) on the thread's messages. */
	public void updateGroupDetails(final String threadId, final String groupDetails) throws UnavailableStorageException {
		dbAdapter.execute(true, db -> {
			for (Message message : queryList(db, T_MESSAGES, Message.class, "threadId=?", new String[]{threadId}, null)) {
				// Written into every message of the thread, so whichever message later becomes the
				// latest carries the group details into toNotification.
				message.setGroupDetails(groupDetails);
				saveMessage(db, T_MESSAGES, message);
			}
			return null;
		});
	}

	/** Replaces the message templates. */
	public void insertTemplates(final List<MessageTemplate> templates) throws UnavailableStorageException {
		dbAdapter.execute(true, db -> {
			// The table is emptied first, so the stored set always equals the last list.
			db.delete(T_TEMPLATES, null, null);
			for (MessageTemplate template : templates) {
				db.insertWithOnConflict(T_TEMPLATES, null, values("templateId", template.getTemplateId(), "text",
						template.getTemplateText()), SQLiteDatabase.CONFLICT_REPLACE);
			}
			return null;
		});
	}

	/** Texts of the message templates. */
	public ArrayList<String> getTemplateList() throws UnavailableStorageException {
		// Templates are inserted in list order into an emptied table, so rowid order returns them
		// in the order the server sent them.
		return dbAdapter.execute(false, db -> queryStrings(db, "SELECT text FROM " + T_TEMPLATES + " ORDER BY rowid", null));
	}

	private MCNotificationDetails toNotification(Message message, int type, int unseenCount) {
		MCNotificationDetails details = new MCNotificationDetails();
		details.setNotificationType(type);
		details.setSenderId(message.getSenderId());
		details.setSenderTitle(message.getSenderTitle());
		details.setSenderFirstName(message.getSenderFirstName());
		details.setSenderLastName(message.getSenderLastName());
		details.setSenderName(message.getSenderFullName());
		details.setSenderDeptName(message.getSenderDepartment());
		details.setSenderPractice(message.getSenderPractice());
		details.setSenderRole(message.getSenderRole());
		details.setSenderLocation(message.getSenderLocation());
		details.setMessageText(message.getMessage());
		// Uses the same server-or-local time as the message sort, so notification times match the
		// order of the lists.
		details.setNotificationTime(messageTime(message));
		details.setSenderOnCallStatus(message.getOnCallStatus());
		details.setSenderMCStatus(message.getMCStatus());
		details.setSenderSIPStatus(message.getSipStatus());
		details.setLoginDeviceType(message.getLoginDeviceType());
		details.setBroadcast(message.isBroadcastMsg());
		details.setMessageId(message.getId());
		details.setMessageThreadId(message.getThreadId());
		details.setLabelList(message.getLabelList());
		details.setUnseenCount(unseenCount);
		details.setCriticality(message.getPriority());
		if (message.getGroupDetails() != null) {
			// Group details are set only when present, leaving the notification's default when the
			// thread has none.
			details.setGroup(message.getGroupDetails());
		}
		return details;
	}

	private static boolean isEscalation(Message message) {
		return message.getEscalationFlag() > 0;
	}

	/** One notification (type 2) per thread with unread messages from others, newest first. */
	public ArrayList<MCNotificationDetails> getUnreadMessages(final String userId) throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			ArrayList<Message> unread = new ArrayList<Message>();
			for (Message message : allMessages(db)) {
				// Escalated messages are left out here because getUnreadMessageEscalations reports
				// each one on its own.
				if (isUnread(message) && !isEscalation(message) && !sameUser(message.getSenderId(), userId)) {
					unread.add(message);
				}
			}
			ArrayList<MCNotificationDetails> notifications = new ArrayList<MCNotificationDetails>();
			// Threads are built from unread messages only, so each notification shows the latest
			// unread message and its count covers only unread messages.
			for (Message message : latestPerThread(unread)) {
				notifications.add(toNotification(message, 2, message.getUnseenCount()));
			}
			return notifications;
		});
	}

	/** One notification (type 1) per unread escalated message, newest first. */
	public ArrayList<MCNotificationDetails> getUnreadMessageEscalations() throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			ArrayList<MCNotificationDetails> notifications = new ArrayList<MCNotificationDetails>();
			ArrayList<Message> messages = allMessages(db);
			// Sorted newest first, with one notification for each escalated message and a count of
			// 1, so escalations are never merged by thread.
			Collections.sort(messages, NEWEST_FIRST);
			for (Message message : messages) {
				if (isUnread(message) && isEscalation(message)) {
					notifications.add(toNotification(message, 1, 1));
				}
			}
			return notifications;
		});
	}

	// ------------------------------------------------------------------------------------------
	// meetings

	private void saveMeeting(SQLiteDatabase db, MyMeeting meeting, boolean searchMode) {
		// The key (confId, startTime, searchMode) keeps each occurrence of a recurring conference
		// separate, and stores dashboard and search copies side by side.
		db.insertWithOnConflict(T_MEETINGS, null, values("confId", meeting.getConferenceId(), "startTime",
				meeting.getStartTime(), "searchMode", searchMode, "data", toJson(meeting)), SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Stores a meeting scheduled here. */
	public void insertMeeting(final MyMeeting meeting) throws UnavailableStorageException {
		dbAdapter.execute(true, db -> {
			// Stored as a dashboard meeting (searchMode false), so it shows on the dashboard and
			// is seen by isMeetingExist.
			saveMeeting(db, meeting, false);
			return null;
		});
	}

	/**
	 * Replaces the meetings of the dashboard (searchMode false) or of the last search (true) that
	 * start from "from" up to before "to", the range they were fetched for.
	 */
	public void insertMeetingList(final List<MyMeeting> meetings, final boolean searchMode, final long from,
			final long to) throws UnavailableStorageException {
		dbAdapter.execute(true, db -> {
			// Only rows in the half-open range [from, to) of the same mode are removed. For
			// example, a dashboard refresh for one day leaves other days and the search results as
			// they were.
			db.delete(T_MEETINGS, "searchMode=? AND startTime>=? AND startTime<?", new String[]{searchMode ? "1" : "0",
					String.valueOf(from), String.valueOf(to)});
			for (MyMeeting meeting : meetings) {
				saveMeeting(db, meeting, searchMode);
			}
			return null;
		});
	}

	/** Replaces the stored occurrences of the conference with the changed meeting. */
	public void updateMeetingDetails(final String conferenceId, final MyMeeting meeting) throws UnavailableStorageException {
		dbAdapter.execute(true, db -> {
			// Every dashboard occurrence of the conference is removed and the one given is stored.
			// Search copies are left alone.
			db.delete(T_MEETINGS, "confId=? AND searchMode=0", new String[]{conferenceId});
			saveMeeting(db, meeting, false);
			return null;
		});
	}

	/** Deletes the occurrence of the conference starting at startTime. */
	public void deleteMeeting(final String conferenceId, final long startTime) throws UnavailableStorageException {
		dbAdapter.execute(true, db -> {
			// No searchMode condition, so the dashboard copy and the search copy at that start are
			// both deleted.
			db.delete(T_MEETINGS, "confId=? AND startTime=?", new String[]{conferenceId, String.valueOf(startTime)});
			return null;
		});
	}

	/** Whether the conference is still stored to start in the minute of startTime (alarms check it before notifying). */
	public boolean isMeetingExist(final String conferenceId, final long startTime) throws UnavailableStorageException {
		// Rounds down to the minute. For example, startTime 125000 gives minute 120000, and any
		// dashboard occurrence starting in [120000, 180000) counts as present, so an alarm a few
		// seconds off still matches.
		final long minute = startTime - startTime % 60000;
		return dbAdapter.execute(false, db -> queryOne(db, T_MEETINGS, MyMeeting.class,
				"confId=? AND startTime>=? AND startTime<? AND searchMode=0", new String[]{conferenceId,
						String.valueOf(minute), String.valueOf(minute + 60000)}) != null);
	}

	/** The occurrence of the conference at startTime, else any stored occurrence of it; null if none. */
	public MyMeeting getMeetingDetails(final String conferenceId, final boolean searchMode, final long startTime)
			throws UnavailableStorageException {
		final String mode = searchMode ? "1" : "0";
		return dbAdapter.execute(false, db -> {
			MyMeeting meeting = queryOne(db, T_MEETINGS, MyMeeting.class, "confId=? AND startTime=? AND searchMode=?",
					new String[]{conferenceId, String.valueOf(startTime), mode});
			if (meeting == null) {
				// When the exact start time is not stored, any occurrence of the conference in the
				// same mode is returned, whichever row SQLite gives first.
				meeting = queryOne(db, T_MEETINGS, MyMeeting.class, "confId=? AND searchMode=?",
						new String[]{conferenceId, mode});
			}
			return meeting;
		});
	}

	/** The stored meetings of the dashboard (or of the last search), by start time. */
	public ArrayList<MyMeeting> fetchMeetingList(final boolean searchMode) throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> queryList(db, T_MEETINGS, MyMeeting.class, "searchMode=?",
				new String[]{searchMode ? "1" : "0"}, "startTime"));
	}

	// ------------------------------------------------------------------------------------------
	// call logs

	/** Stores call logs from the server (one row per call). */
	public void insertCallLogs(final List<SipCallLogs> logs) throws UnavailableStorageException {
		dbAdapter.execute(true, db -> {
			for (SipCallLogs log : logs) {
				if (log.getCallId() == null) {
					continue;
				}
				// callId is the primary key, so a call sent again by the server replaces its row,
				// including the seen flag coming from the server.
				db.insertWithOnConflict(T_CALL_LOGS, null, values("callId", log.getCallId(), "caller", log.getCallerNumber(),
						"type", log.getCallType(), "seen", log.getSeenStatus(), "time", log.getCallTime(), "data", toJson(log)),
						SQLiteDatabase.CONFLICT_REPLACE);
			}
			return null;
		});
	}

	/** Everyone in the call logs. */
	public ArrayList<String> getCallers() throws UnavailableStorageException {
		// DISTINCT compares case-sensitively here, so one caller stored with two spellings appears
		// twice.
		return dbAdapter.execute(false, db -> queryStrings(db, "SELECT DISTINCT caller FROM " + T_CALL_LOGS, null));
	}

	/**
	 * One row per caller (the latest call), newest first, with the caller's presence from the address
	 * book; a name text keeps the SIP callers (user@domain) whose display, first or last name starts
	 * with it, as the call log screen adds phone-number callers from the rows it shows.
	 */
	public ArrayList<MCCallLog> getMCThreadCallLogs(final String nameText) throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			LinkedHashMap<String, SipCallLogs> latest = new LinkedHashMap<String, SipCallLogs>();
			for (SipCallLogs log : queryList(db, T_CALL_LOGS, SipCallLogs.class, null, null, "time DESC")) {
				String caller = lower(log.getCallerNumber());
				// Logs come newest first and the first log per lower-case caller is kept, which
				// gives each caller's latest call.
				if (!latest.containsKey(caller)) {
					latest.put(caller, log);
				}
			}
			ArrayList<MCCallLog> rows = new ArrayList<MCCallLog>();
			for (SipCallLogs log : latest.values()) {
				if (!isEmpty(nameText)) {
					String text = lower(nameText.trim());
					// A name search keeps only callers whose number contains "@". For those, at
					// least one of display, first or last name must start with the text, ignoring
					// case. For example, "jo" keeps "John Smith" but not "Mary Jones".
					if (!lower(log.getCallerNumber()).contains("@")
							|| !lower(log.getCallerDisplayName()).startsWith(text) && !lower(log.getCallerFirstName()).startsWith(text)
							&& !lower(log.getCallerLastName()).startsWith(text)) {
						continue;
					}
				}
				MCCallLog row = new MCCallLog();
				row.setSipCallLog(log);
				row.setName(log.getCallerDisplayName());
				// The caller's number is looked up as a user id. Presence fields are filled only
				// when the caller is a stored user, and otherwise stay at the row's defaults.
				Address user = log.getCallerNumber() != null ? findUser(db, log.getCallerNumber()) : null;
				if (user != null) {
					row.setMCStatus(user.getMCStatus());
					row.setSipStatus(user.getSipStatus());
					row.setOnCall(user.getOnCallStatus());
					row.setLoginDeviceType(user.getLoginDeviceType());
					row.setCover(user.getCoverUserId());
					row.setStatusReason(user.getBusyStatusReason());
					row.setUserStatus(user.getUserStatus());
				}
				rows.add(row);
			}
			return rows;
		});
	}

	/** The calls with one caller, newest first, with the caller's details and presence; null if none. */
	public MCCallThreadDetail getMCThreadCallLogsDetail(final String callerId) throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			// The caller match ignores case. An unknown caller gives null, not an empty detail.
			ArrayList<SipCallLogs> logs = queryList(db, T_CALL_LOGS, SipCallLogs.class, "caller=? COLLATE NOCASE",
					new String[]{callerId}, "time DESC");
			if (logs.isEmpty()) {
				return null;
			}
			// The header fields come from the newest call, so they reflect the caller's details as
			// last recorded.
			SipCallLogs last = logs.get(0);
			MCCallThreadDetail detail = new MCCallThreadDetail();
			detail.setUser(last.getUser());
			detail.setCallerNumber(last.getCallerNumber());
			detail.setCallerDisplayName(last.getCallerDisplayName());
			detail.setCallerTitle(last.getCallerTitle());
			detail.setCallerFirstName(last.getCallerFirstName());
			detail.setCallerLastName(last.getCallerLastName());
			detail.setCallerDepartment(last.getCallerDepartment());
			detail.setCallerLocation(last.getCallerLocation());
			detail.setCallerRole(last.getCallerRole());
			detail.setCallerPractice(last.getCallerPractice());
			detail.setCallerHospital(last.getCallerHospital());
			detail.setCallerPhoneNumnber(last.getCallerPhoneNumnber());
			detail.setCallerAvtarLUT(last.getCallerAvtarLUT());
			detail.setCallId(last.getCallId());
			detail.setSeenStatus(last.getSeenStatus());
			ArrayList<MCCallDetailRow> rows = new ArrayList<MCCallDetailRow>();
			// One row per call, newest first, with type, time, duration and seen flag.
			for (SipCallLogs log : logs) {
				rows.add(new MCCallDetailRow(log.getCallId(), log.getCallType(), log.getCallTime(), log.getCallDuration(),
						log.getSeenStatus()));
			}
			detail.setCallDetailRow(rows);
			// Presence and labels are added only when the caller id is a stored user.
			Address user = findUser(db, callerId);
			if (user != null) {
				detail.setMCStatus(user.getMCStatus());
				detail.setSipStatus(user.getSipStatus());
				detail.setOnCall(user.getOnCallStatus());
				detail.setLoginDeviceType(user.getLoginDeviceType());
				detail.setCover(user.getCoverUserId());
				detail.setStatusReason(user.getBusyStatusReason());
				detail.setUserStatus(user.getUserStatus());
				detail.setCallerLabel(user.getLabelList());
			}
			return detail;
		});
	}

	private static boolean isUnseenMissedCall(SipCallLogs log) {
		// The seen flag is read from the JSON, which updateCallLogsSeenStatus keeps in step with
		// the seen column.
		return log.getCallType() == SipCallLogs.CALL_TYPE_MISSED && log.getSeenStatus() == 0;
	}

	/** One notification (type 3) per caller with missed calls not seen yet, newest first. */
	public ArrayList<MCNotificationDetails> getMissedCallLogs() throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			LinkedHashMap<String, MCNotificationDetails> notifications = new LinkedHashMap<String, MCNotificationDetails>();
			for (SipCallLogs log : queryList(db, T_CALL_LOGS, SipCallLogs.class, "type=?",
					new String[]{String.valueOf(SipCallLogs.CALL_TYPE_MISSED)}, "time DESC")) {
				// The SQL selects missed calls by type only. Calls already seen are dropped here.
				if (!isUnseenMissedCall(log)) {
					continue;
				}
				String caller = lower(log.getCallerNumber());
				MCNotificationDetails details = notifications.get(caller);
				// Later logs for a caller only raise the count. For example, three unseen missed
				// calls from one caller give one notification with count 3, the text and time of
				// the latest call, and that call's id.
				if (details != null) {
					details.setUnseenCount(details.getUnseenCount() + 1);
					continue;
				}
				details = new MCNotificationDetails();
				details.setNotificationType(3);
				details.setSenderId(log.getCallerNumber());
				details.setSenderTitle(log.getCallerTitle());
				details.setSenderFirstName(log.getCallerFirstName());
				details.setSenderLastName(log.getCallerLastName());
				details.setSenderName(log.getCallerDisplayName());
				details.setSenderDeptName(log.getCallerDepartment());
				details.setSenderPractice(log.getCallerPractice());
				details.setSenderRole(log.getCallerRole());
				details.setSenderLocation(log.getCallerLocation());
				details.setNotificationTime(log.getCallTime());
				details.setMessageId(log.getCallId());
				details.setUnseenCount(1);
				// Presence comes from the address book when the caller number is a stored user id.
				// Otherwise those fields are not set.
				Address user = log.getCallerNumber() != null ? findUser(db, log.getCallerNumber()) : null;
				if (user != null) {
					details.setSenderMCStatus(user.getMCStatus());
					details.setSenderSIPStatus(user.getSipStatus());
					details.setSenderOnCallStatus(user.getOnCallStatus());
					details.setLoginDeviceType(user.getLoginDeviceType());
					details.setUserStatus(user.getUserStatus());
				}
				notifications.put(caller, details);
			}
			return new ArrayList<MCNotificationDetails>(notifications.values());
		});
	}

	/** Ids of the missed calls not seen yet, from the caller (all callers when null). */
	public ArrayList<String> getUnseenMissedCallIds(final String callerId) throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			ArrayList<String> ids = new ArrayList<String>();
			for (SipCallLogs log : queryList(db, T_CALL_LOGS, SipCallLogs.class, "type=?",
					new String[]{String.valueOf(SipCallLogs.CALL_TYPE_MISSED)}, "time")) {
				// A null callerId keeps missed calls from every caller. The others must match the
				// caller ignoring case. Ids come oldest first.
				if (isUnseenMissedCall(log) && (callerId == null || sameUser(callerId, log.getCallerNumber()))) {
					ids.add(log.getCallId());
				}
			}
			return ids;
		});
	}

	/** Marks the calls seen. */
	public void updateCallLogsSeenStatus(final String[] callIds) throws UnavailableStorageException {
		dbAdapter.execute(true, db -> {
			for (String callId : callIds) {
				SipCallLogs log = queryOne(db, T_CALL_LOGS, SipCallLogs.class, "callId=?", new String[]{callId});
				if (log != null) {
					log.setSeenStatus(1);
					// Both the seen column and the JSON are rewritten, so the SQL filters and the
					// decoded objects agree. Unknown call ids are skipped.
					db.update(T_CALL_LOGS, values("seen", 1, "data", toJson(log)), "callId=?", new String[]{callId});
				}
			}
			return null;
		});
	}

	// ------------------------------------------------------------------------------------------
	// video visit notes and patient avatars

	/** Stores the notes of a video visit session. */
	public void insertVisitNotes(final String sessionId, final String notes) throws UnavailableStorageException {
		dbAdapter.execute(true, db -> {
			// sessionId is the key, so saving again replaces the earlier notes.
			db.insertWithOnConflict(T_VISIT_NOTES, null, values("sessionId", sessionId, "notes", notes),
					SQLiteDatabase.CONFLICT_REPLACE);
			return null;
		});
	}

	/** The notes of the video visit session, or null. */
	public String fetchVisitNotes(final String sessionId) throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			ArrayList<String> notes = queryStrings(db, "SELECT notes FROM " + T_VISIT_NOTES + " WHERE sessionId=?",
					new String[]{sessionId});
			return notes.isEmpty() ? null : notes.get(0);
		});
	}

	/** Records the time of the patient's avatar held on this device. */
	public void updatePatientAvatarLUT(final String patientId, final long avatarLUT) throws UnavailableStorageException {
		dbAdapter.execute(true, db -> {
			// Keeps a row per patient. Reset writes 0 instead of deleting, which reads the same as
			// a patient never stored.
			db.insertWithOnConflict(T_PATIENTS, null, values("patientId", patientId, "avatarLUT", avatarLUT),
					SQLiteDatabase.CONFLICT_REPLACE);
			return null;
		});
	}

	/** The patient's avatar is gone: its time goes back to 0. */
	public void resetPatientAvatarLUT(String patientId) throws UnavailableStorageException {
		updatePatientAvatarLUT(patientId, 0);
	}

	/** Time of the patient's avatar held on this device, 0 when none. */
	public long getPatientAvatarLUT(final String patientId) throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			ArrayList<String> times = queryStrings(db, "SELECT avatarLUT FROM " + T_PATIENTS + " WHERE patientId=?",
					new String[]{patientId});
			// A missing row gives 0, the same value a reset stores.
			return times.isEmpty() ? 0L : Long.parseLong(times.get(0));
		});
	}

	// ------------------------------------------------------------------------------------------
	// patient alerts

	private static final int ALERT_READ = 1;

	private static String alertPatientId(Alert alert) {
		// Alerts without a patient get a null patientId column, so patient queries never return
		// them.
		return alert.getPatient() != null ? alert.getPatient().getPatientId() : null;
	}

	private void saveAlert(SQLiteDatabase db, Alert alert) {
		// Mirrors the fields that queries filter on (patient, read, archived, escalation, time)
		// beside the JSON. The reply-to user goes into senderId.
		db.insertWithOnConflict(T_ALERTS, null, values("id", alert.getId(), "patientId", alertPatientId(alert), "senderId",
				alert.getReplyTo(), "isRead", alert.getReadStatus(), "archived", alert.getArchived(), "escalation",
				alert.getEscalationFlag(), "time", alert.getSentTime(), "data", toJson(alert)), SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Stores alerts from the server; an alert archived here stays archived. */
	public void insertAlerts(final List<Alert> alerts) throws UnavailableStorageException {
		if (alerts == null) {
			return;
		}
		dbAdapter.execute(true, db -> {
			for (Alert alert : alerts) {
				if (alert.getId() == null) {
					continue;
				}
				Alert stored = queryOne(db, T_ALERTS, Alert.class, "id=?", new String[]{alert.getId()});
				// An alert archived here stays archived when the server sends it again without
				// that state. An archived flag from the server is stored as sent.
				if (stored != null && stored.getArchived() > 0 && alert.getArchived() == 0) {
					alert.setArchived(stored.getArchived());
				}
				saveAlert(db, alert);
			}
			return null;
		});
	}

	/** The alerts of the patient, newest first. */
	public ArrayList<Alert> getPatientAlerts(final String patientId) throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> queryList(db, T_ALERTS, Alert.class, "patientId=?", new String[]{patientId},
				"time DESC"));
	}

	/** The latest alert of each patient whose alerts are not archived, newest first. */
	public ArrayList<Alert> getRecentAlerts() throws UnavailableStorageException {
		// Only alerts not archived are read, newest first, so each patient's entry is their latest
		// such alert.
		return dbAdapter.execute(false, db -> latestAlertPerPatient(queryList(db, T_ALERTS, Alert.class, "archived=0", null,
				"time DESC")));
	}

	private static ArrayList<Alert> latestAlertPerPatient(List<Alert> alertsNewestFirst) {
		LinkedHashMap<String, Alert> latest = new LinkedHashMap<String, Alert>();
		for (Alert alert : alertsNewestFirst) {
			String patientId = alertPatientId(alert);
			// An alert without a patient is keyed by its own id, so it stays a separate entry
			// instead of joining other such alerts.
			String key = patientId != null ? patientId : alert.getId();
			// The input is newest first, so keeping the first alert per key keeps the latest one.
			if (!latest.containsKey(key)) {
				latest.put(key, alert);
			}
		}
		return new ArrayList<Alert>(latest.values());
	}

	/** The latest archived alert of each patient, newest first. */
	public ArrayList<Alert> getArchivedAlertsList() throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> latestAlertPerPatient(queryList(db, T_ALERTS, Alert.class, "archived>0", null,
				"time DESC")));
	}

	/** The archived alert threads: patient id to the patient's latest archived alert. */
	public HashMap<String, Alert> getArchivedAlertThreadsMap() throws UnavailableStorageException {
		HashMap<String, Alert> threads = new HashMap<String, Alert>();
		for (Alert alert : getArchivedAlertsList()) {
			// Keyed by patient id. Alerts with no patient all fall under the null key, and only
			// the last of them stays in the map.
			threads.put(alertPatientId(alert), alert);
		}
		return threads;
	}

	/** Deletes the alerts. */
	public void deleteAlerts(final List<Alert> alerts) throws UnavailableStorageException {
		dbAdapter.execute(true, db -> {
			for (Alert alert : alerts) {
				db.delete(T_ALERTS, "id=?", new String[]{alert.getId()});
			}
			return null;
		});
	}

	/** Gives the patient's alerts (the alert's thread) the archived state of the given alert. */
	public void updateAlertAsArchival(final Alert alert) throws UnavailableStorageException {
		final String patientId = alertPatientId(alert);
		dbAdapter.execute(true, db -> {
			// The whole patient thread takes the given archived value. Without a patient, only the
			// alert itself is updated by id.
			List<Alert> alerts = patientId != null
					? queryList(db, T_ALERTS, Alert.class, "patientId=?", new String[]{patientId}, null)
					: queryList(db, T_ALERTS, Alert.class, "id=?", new String[]{alert.getId()}, null);
			for (Alert stored : alerts) {
				stored.setArchived(alert.getArchived());
				saveAlert(db, stored);
			}
			return null;
		});
	}

	/** Ids of the patient's unread alerts. */
	public ArrayList<String> getUnreadAlerts(final String patientId) throws UnavailableStorageException {
		// Any read status other than 1 counts as unread.
		return dbAdapter.execute(false, db -> queryStrings(db, "SELECT id FROM " + T_ALERTS + " WHERE patientId=? AND isRead<>?",
				new String[]{patientId, String.valueOf(ALERT_READ)}));
	}

	/** Marks all the patient's alerts read (or unread). */
	public void updatePatientAlertsReadStatus(final String patientId, final boolean read) throws UnavailableStorageException {
		dbAdapter.execute(true, db -> {
			for (Alert alert : queryList(db, T_ALERTS, Alert.class, "patientId=?", new String[]{patientId}, null)) {
				// Every alert of the patient is saved again so the isRead column and the JSON
				// agree.
				alert.setReadStatus(read ? ALERT_READ : 0);
				saveAlert(db, alert);
			}
			return null;
		});
	}

	/** Everyone who sent alerts (their reply-to users). */
	public ArrayList<String> getAlertUsers() throws UnavailableStorageException {
		// Null and empty reply-to values are excluded.
		return dbAdapter.execute(false, db -> queryStrings(db, "SELECT DISTINCT senderId FROM " + T_ALERTS
				+ " WHERE senderId IS NOT NULL AND senderId<>''", null));
	}

	/** The patient of the patient's latest alert, or null. */
	public EChartPatient fetchAlertPatientInfo(final String patientId) throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			ArrayList<Alert> alerts = queryList(db, T_ALERTS, Alert.class, "patientId=?", new String[]{patientId}, "time DESC");
			// The newest alert holds the patient's most recent details. With no alerts the result
			// is null.
			return alerts.isEmpty() ? null : alerts.get(0).getPatient();
		});
	}

	private MCNotificationDetails toNotification(Alert alert, int type) {
		MCNotificationDetails details = new MCNotificationDetails();
		details.setNotificationType(type);
		EChartPatient patient = alert.getPatient();
		if (patient != null) {
			details.setSenderId(patient.getPatientId());
			details.setSenderFirstName(patient.getFirstName());
			details.setSenderLastName(patient.getLastName());
			details.setSenderName(patient.getFullName());
			details.setPatientAvatarUpdatedTime(patient.getPatientAvatarLUT());
		}
		// The title is set to empty because alerts carry no sender title. Without a patient, the
		// sender fields stay unset.
		details.setSenderTitle("");
		details.setMessageText(alert.getText());
		details.setMessageId(alert.getId());
		details.setNotificationTime(alert.getSentTime());
		details.setCriticality(alert.getCriticality());
		details.setUnseenCount(1);
		return details;
	}

	private static int criticalityRank(String criticality) {
		// Matching ignores case. Any other value, including null, ranks as normal.
		if ("CRITICAL".equalsIgnoreCase(criticality)) {
			return MCConstants.ALERT_PRIORITY_CRITICAL;
		}
		return "ABNORMAL".equalsIgnoreCase(criticality) ? MCConstants.ALERT_PRIORITY_ABNORMAL : MCConstants.ALERT_PRIORITY_NORMAL;
	}

	/**
	 * One notification (type 5) per patient with unread alerts, newest first, with the count and
	 * the highest criticality (2 critical, 1 abnormal, 0 other).
	 */
	public ArrayList<MCNotificationDetails> getUnreadAlertMessages() throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			LinkedHashMap<String, MCNotificationDetails> notifications = new LinkedHashMap<String, MCNotificationDetails>();
			// Escalated alerts are left out here and reported one by one by
			// getUnreadAlertEscalations.
			for (Alert alert : queryList(db, T_ALERTS, Alert.class, "isRead<>? AND escalation=0",
					new String[]{String.valueOf(ALERT_READ)}, "time DESC")) {
				String key = alertPatientId(alert) != null ? alertPatientId(alert) : alert.getId();
				MCNotificationDetails details = notifications.get(key);
				if (details == null) {
					details = toNotification(alert, 5);
					details.setUnReadAlertsCriticality(criticalityRank(alert.getCriticality()));
					notifications.put(key, details);
				} else {
					// Later, older alerts of the patient only raise the count and the criticality.
					// For example, unread NORMAL, CRITICAL and ABNORMAL alerts give one
					// notification with count 3, ranked critical, showing the newest alert's text
					// and time.
					details.setUnseenCount(details.getUnseenCount() + 1);
					details.setUnReadAlertsCriticality(Math.max(details.getUnReadAlertsCriticality(),
							criticalityRank(alert.getCriticality())));
				}
			}
			return new ArrayList<MCNotificationDetails>(notifications.values());
		});
	}

	/** One notification (type 4) per unread escalated alert, newest first. */
	public ArrayList<MCNotificationDetails> getUnreadAlertEscalations() throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			ArrayList<MCNotificationDetails> notifications = new ArrayList<MCNotificationDetails>();
			for (Alert alert : queryList(db, T_ALERTS, Alert.class, "isRead<>? AND escalation>0",
					new String[]{String.valueOf(ALERT_READ)}, "time DESC")) {
				// One notification for each unread escalated alert, newest first, each with count
				// 1.
				notifications.add(toNotification(alert, 4));
			}
			return notifications;
		});
	}

	// ------------------------------------------------------------------------------------------
	// on-call schedule switches

	/** Replaces the stored schedule switch requests (those sent to this user). */
	public void insertOnCallPendingSchedules(final List<OnCallPendingSchedule> schedules) throws UnavailableStorageException {
		dbAdapter.execute(true, db -> {
			// The table is emptied first, so answered requests the server no longer lists
			// disappear.
			db.delete(T_ONCALL_PENDING, null, null);
			for (OnCallPendingSchedule schedule : schedules) {
				db.insertWithOnConflict(T_ONCALL_PENDING, null, values("id", schedule.getOncallScheduleId(), "status",
						schedule.getOncallSwitchStatus(), "startTime", schedule.getScheduleStartTime(), "data",
						toJson(schedule)), SQLiteDatabase.CONFLICT_REPLACE);
			}
			return null;
		});
	}

	/** The stored schedule switch requests, by start time. */
	public ArrayList<OnCallPendingSchedule> getOnCallPendingSchedules() throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> queryList(db, T_ONCALL_PENDING, OnCallPendingSchedule.class, null, null,
				"startTime"));
	}

	/** Number of schedule switch requests still waiting for an answer. */
	public int getPendingSchedulesCount() throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			// COUNT(*) always returns one row, so the empty case is only a guard.
			ArrayList<String> count = queryStrings(db, "SELECT COUNT(*) FROM " + T_ONCALL_PENDING + " WHERE status=0", null);
			return count.isEmpty() ? 0 : Integer.parseInt(count.get(0));
		});
	}

	/** One notification (type 7) per schedule switch request waiting for an answer. */
	public ArrayList<MCNotificationDetails> getOnCallScheduleSwitchNotifications() throws UnavailableStorageException {
		return dbAdapter.execute(false, db -> {
			ArrayList<MCNotificationDetails> notifications = new ArrayList<MCNotificationDetails>();
			// Only requests with status 0 are listed, in start order, matching
			// getPendingSchedulesCount.
			for (OnCallPendingSchedule schedule : queryList(db, T_ONCALL_PENDING, OnCallPendingSchedule.class, "status=0",
					null, "startTime")) {
				MCNotificationDetails details = new MCNotificationDetails();
				details.setNotificationType(7);
				// The requesting user's details are set only when present. The shift name is used
				// as the text.
				Address user = schedule.getUserDetails();
				if (user != null) {
					details.setSenderId(user.getUserId());
					details.setSenderTitle(user.getTitle());
					details.setSenderFirstName(user.getFirstName());
					details.setSenderLastName(user.getLastName());
					details.setSenderDeptName(user.getDepartment());
					details.setSenderRole(user.getRole());
					details.setSenderMCStatus(user.getMCStatus());
					details.setSenderSIPStatus(user.getSipStatus());
					details.setSenderOnCallStatus(user.getOnCallStatus());
					details.setLoginDeviceType(user.getLoginDeviceType());
				}
				details.setMessageId(schedule.getOncallScheduleId());
				details.setMessageText(schedule.getOncallShiftName());
				details.setNotificationTime(schedule.getScheduleStartTime());
				details.setUnseenCount(1);
				notifications.add(details);
			}
			return notifications;
		});
	}

	// ------------------------------------------------------------------------------------------
	// schema

	private class StorageSchema implements SchemaDefinition {

		@Override
		public void doDbUpgrade(SQLiteDatabase db) {
			int version = db.getVersion();
			// Only a new database, at version 0, is handled: the tables are created and the
			// version is set. A database at any other version passes through unchanged.
			if (version == 0) {
				LogAdapter.info("Creating new storage database...");
				createDatabase(db);
				db.setVersion(DB_VERSION);
			}
		}

		private void createDatabase(SQLiteDatabase db) {
			// Users keys on a case-insensitive userId, so lookups and replacements ignore case.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + T_USERS + " (userId TEXT PRIMARY KEY COLLATE NOCASE, firstName TEXT, "
					+ "lastName TEXT, phone TEXT, department TEXT, data TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + T_LABELS + " (labelId INTEGER PRIMARY KEY, name TEXT, data TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + T_LABEL_MAP + " (labelId INTEGER, userId TEXT COLLATE NOCASE, "
					+ "PRIMARY KEY (labelId, userId))");
			// Departments, Practices, Languages and Specialities have no key, which is why each
			// insert method empties its table first.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + T_DEPARTMENTS + " (id INTEGER, name TEXT, data TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + T_PRACTICES + " (id INTEGER, name TEXT, data TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + T_LANGUAGES + " (id INTEGER, name TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + T_SPECIALITIES + " (id INTEGER, name TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + T_SETTINGS + " (key TEXT PRIMARY KEY, data TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + T_PHONE_BOOK + " (userId TEXT, kind TEXT, name TEXT, "
					+ "phone TEXT, photoUri TEXT, data TEXT, PRIMARY KEY (userId, kind, phone))");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + T_POLICY_GROUPS + " (groupId TEXT PRIMARY KEY, name TEXT, data TEXT)");
			// Both message tables share these columns so saveMessage and findMessage work on
			// either of them.
			String messageColumns = " (id TEXT PRIMARY KEY, threadId TEXT, senderId TEXT, folder INTEGER, isRead INTEGER, "
					+ "isAck INTEGER, time INTEGER, archived INTEGER, data TEXT)";
			db.execSQL("CREATE TABLE IF NOT EXISTS " + T_MESSAGES + messageColumns);
			db.execSQL("CREATE TABLE IF NOT EXISTS " + T_SERVER_MESSAGES + messageColumns);
			// Only the Messages thread column is indexed, to speed up the many threadId lookups.
			// Tag and name searches scan the table.
			db.execSQL("CREATE INDEX IF NOT EXISTS MessagesThread ON " + T_MESSAGES + " (threadId)");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + T_MESSAGE_REPORTS + " (messageId TEXT, userId TEXT, status TEXT, "
					+ "data TEXT, PRIMARY KEY (messageId, userId))");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + T_TEMPLATES + " (templateId TEXT PRIMARY KEY, text TEXT)");
			// The key includes searchMode so a meeting can be stored once for the dashboard and
			// once for search results.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + T_MEETINGS + " (confId TEXT, startTime INTEGER, searchMode INTEGER, "
					+ "data TEXT, PRIMARY KEY (confId, startTime, searchMode))");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + T_CALL_LOGS + " (callId TEXT PRIMARY KEY, caller TEXT, type INTEGER, "
					+ "seen INTEGER, time INTEGER, data TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + T_VISIT_NOTES + " (sessionId TEXT PRIMARY KEY, notes TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + T_PATIENTS + " (patientId TEXT PRIMARY KEY, avatarLUT INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + T_ALERTS + " (id TEXT PRIMARY KEY, patientId TEXT, senderId TEXT, "
					+ "isRead INTEGER, archived INTEGER, escalation INTEGER, time INTEGER, data TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + T_ONCALL_PENDING + " (id TEXT PRIMARY KEY, status INTEGER, "
					+ "startTime INTEGER, data TEXT)");
		}

		@Override
		public int getVersion() {
			// Gives the adapter the version this schema builds, the same value doDbUpgrade writes
			// on creation.
			return DB_VERSION;
		}
	}
}
