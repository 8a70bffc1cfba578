/*
 * Keeps the app's configuration in a private SQLite database and fetches configuration data from a
 * server. A single instance, created through getInstance, holds the context, a configuration
 * server address and an in-memory copy of the key/value table. That copy is loaded at construction
 * and reloaded by configure and initConfigurations. The key/value table and a second _params table
 * of ConfigurationParameter rows share one database; each access opens it through openDB, which
 * creates both tables when the stored version differs, and then closes it. The server methods post
 * JSON requests built by ConfigurationRequests and parse the typed replies; only user
 * configurations are written back to the database.
 */
package com.fenranex.aconyx.mcf.configuration;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.network.NetworkException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationAdapter {
	
	// Static Declarations.
	private static final int CONFIG_DB_VERSION = 2;
	/**
	 * Used both as the database file name and as the key/value table name; the parameters table
	 * adds a _params suffix.
	 */
	private static final String CONFIG_DB_NAME = "configuration_storage";
	/**
	 * Passed to NetworkAdapter's constructor, while REQUEST_TIMEOUT is passed to each request
	 * call.
	 */
	private static final int CONNECTION_TIMEOUT = 5000;
	private static final int REQUEST_TIMEOUT = 20000;
	private static final String TAG = "ConfigurationAdapter";
	
	private static ConfigurationAdapter sConfigAdapterInstance;
	private final Context mContext;
	private String mConfigServer;
	/**
	 * Cached copy of the key/value table; it is null only after configure is called with null.
	 */
	private HashMap<String, String> mConfigurations = null;
	
	private ConfigurationAdapter(Context context, String configServer) {
		this.mContext = context;
		if(configServer.endsWith("/")) {
			this.mConfigServer = configServer.substring(0, configServer.length() - 1);
		} else {
			this.mConfigServer = configServer;
		}
		this.mConfigurations = loadConfigurationsFromDB();
	}
	
	/**
	 * Only the first call's context and server are used; later arguments are ignored until
	 * clearInstance resets the singleton.
	 */
	public static synchronized ConfigurationAdapter getInstance(Context context, String configServer) {
		if(sConfigAdapterInstance == null) {
			sConfigAdapterInstance = new ConfigurationAdapter(context, configServer);
		}
		return sConfigAdapterInstance;
	}
	
	public static synchronized void clearInstance() {
		sConfigAdapterInstance = null;
	}
	
	public boolean configure(HashMap<String, String> configurations) {
		// Assigned before the null check, so configure(null) clears the cache and isConfigured
		// then returns false.
		this.mConfigurations = configurations;
		if(configurations == null) return false;
		boolean status = saveConfigurationsInDB(configurations);
		// Reloads the full table instead of keeping the argument, so the cache also holds rows
		// written earlier, such as user or login info.
		this.mConfigurations = loadConfigurationsFromDB();
		return status;
	}

	/**
	 * Writes into the same key/value table as configure but leaves mConfigurations unchanged until
	 * configure or initConfigurations reloads it.
	 */
	public void saveUserInfoInDB(HashMap<String, String> userInfoHashMap) {
		saveConfigurationsInDB(userInfoHashMap);
	}


	public void saveLoginInfoInDB(HashMap<String, String> loginInfoHashMap) {
		saveConfigurationsInDB(loginInfoHashMap);
	}

	public HashMap<String, String> getConfigurations() {
		return mConfigurations;
	}
	
	public boolean isConfigured() {
		return (mConfigurations != null && !mConfigurations.keySet().isEmpty());
	}

	/**
	 * configUrl only goes into the request body; the request itself is sent to the configuration
	 * server given at construction.
	 */
	public HashMap<String, HashMap<String, String>> getConfigOptionsFromServer(String configUrl) throws NetworkException, IOException {
		HashMap<String, HashMap<String, String>> hospitalConfigInfos = null;
		JSONObject config = ConfigurationRequests.getConfigurationListJSONRequest(configUrl);
		LogAdapter.debug(TAG, "Config Request: " + config);
		NetworkAdapter networkAdapter = new NetworkAdapter(CONNECTION_TIMEOUT);
		JSONObject response = networkAdapter.executeJSONRequest(mConfigServer, config, REQUEST_TIMEOUT);
		if (response != null) {
			try {
				LogAdapter.debug(TAG, "Config Response: " + response);
				hospitalConfigInfos = processConfigOptionsJSONResponse(response);
			} catch (JSONException e) {
				LogAdapter.trace("getConfigOptionsFromServer", e);
				// Malformed replies are rethrown as a NetworkException with code 101, so callers
				// handle a single failure type.
				throw new NetworkException(101, "Invalid JSON response error.");
			}
		}
		// Null when the server gives no response or the message type is not
		// configuration-list-response.
		return hospitalConfigInfos;
	}
	
	public HashMap<String, ConfigurationParameter> getUserConfigurationsFromServer(String configUrl, String userName, String password, String hospitalName) throws NetworkException, IOException {
		HashMap<String, ConfigurationParameter> params = null;
		JSONObject config = ConfigurationRequests.getUserConfigurationsJSONRequest(userName, password, hospitalName);
		LogAdapter.debug(TAG, "User Config Request: " + config);
		NetworkAdapter networkAdapter = new NetworkAdapter(CONNECTION_TIMEOUT);
		// Unlike the options call, this request is posted to the configUrl argument.
		JSONObject response = networkAdapter.executeJSONRequest(configUrl, config, REQUEST_TIMEOUT);
		if (response != null) {
			LogAdapter.debug(TAG, "User Config Response: " + response);
			try {
				params = processUserConfigJSONResponse(response);
				// Each successful parse is written to the _params table, where a row with the same
				// key replaces the older one.
				saveConfigurationsParamsInDB(params);
			} catch (JSONException e) {
				// A parse failure is only logged, so the method returns null instead of throwing.
				LogAdapter.trace("getUserConfigurationsFromServer", e);
			}
		}
		return params;
	}
	
	public String updateUserConfiguration(String configUrl, String userName, String password, String hospitalName,
			HashMap<String, String> parameters) throws NetworkException, IOException {
		String status = null;
		JSONObject config = ConfigurationRequests.getUpdateUserConfigurationsJSONRequest(userName, password, hospitalName, parameters);
		LogAdapter.debug(TAG, "Update User Config Request: " + config);
		NetworkAdapter networkAdapter = new NetworkAdapter(CONNECTION_TIMEOUT);
		JSONObject response = networkAdapter.executeJSONRequest(configUrl, config, REQUEST_TIMEOUT);
		if (response != null) {
			LogAdapter.debug(TAG, "Update User Config Response: " + response);
			// Yields "success", the server's status reason, or null when there is no response or
			// the reply cannot be read.
			status = processCommonJSONResponse(response);
		}
		return status;
	}
	
	private String processCommonJSONResponse(JSONObject jsonResponse) {
		String status = null;
		try {
			String messageType = jsonResponse.getString("message-type");
			if(messageType != null && messageType.equals("Common-Response")) {
				JSONObject bodyNode = jsonResponse.getJSONObject("message-body");
				status = bodyNode.getString("status");
				if(status == null || !(status.equals("success"))) {
					// optString gives an empty string when status-reason is absent.
					status = bodyNode.optString("status-reason");
				}
			}
		} catch (JSONException e) {
			LogAdapter.trace("processCommonJSONResponse", e);
		}
		return status;
	}
	
	private HashMap<String, HashMap<String, String>> processConfigOptionsJSONResponse(JSONObject jsonResponse) throws JSONException {
		HashMap<String, HashMap<String, String>> hospitalConfigInfos = null;
		String messageType = jsonResponse.getString("message-type");
		if(messageType != null && messageType.equals("configuration-list-response")) {
			hospitalConfigInfos = new HashMap<String, HashMap<String, String>>();
			JSONObject bodyNode = jsonResponse.getJSONObject("message-body");
			JSONArray array = bodyNode.getJSONArray("configuration-list");
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				hospitalConfigInfos.put(object.getString("hospital-name"), convertToHashMap(object));
			}
		}
		return hospitalConfigInfos;
	}
	
	private HashMap<String, ConfigurationParameter> processUserConfigJSONResponse(JSONObject jsonResponse) throws JSONException {
		HashMap<String, ConfigurationParameter> params = new HashMap<String, ConfigurationParameter>();
		String messageType = jsonResponse.getString("message-type");
		// Any other message type yields an empty map, which is then saved as no rows.
		if(messageType != null && messageType.equals("get-user-configuration-response")) {
			// All five arrays must be present; a missing one throws and discards everything parsed
			// so far.
			JSONObject bodyNode = jsonResponse.getJSONObject("message-body");
			JSONArray array = bodyNode.getJSONArray("user-read-only");
			// Arrays are read in the order 1, 3, 4, 2, 5, so a setting key that appears in several
			// arrays keeps the entry from the array read last.
			retrieveConfigParams(1, params, array);
			array = bodyNode.getJSONArray("hidden-parameter");
			retrieveConfigParams(3, params, array);
			array = bodyNode.getJSONArray("server-only-parameter");
			retrieveConfigParams(4, params, array);
			array = bodyNode.getJSONArray("user-editable");
			retrieveConfigParams(2, params, array);
			array = bodyNode.getJSONArray("license-parameter");
			retrieveConfigParams(5, params, array);
		} 
		return params;
	}
	
	private void retrieveConfigParams(int userType, HashMap<String, ConfigurationParameter> params, JSONArray array) throws JSONException {
		// Declared outside the loop and filled only for user-editable entries (type 2); for every
		// other type it stays null.
		String[] options = null;
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			if(userType == 2) {
				options = getSettingOptionValues(object); 
			}
			if(userType == 5) {
				// Every license entry uses the same fixed key, so only the last one in the array
				// remains in the map.
				params.put("license-value" , new ConfigurationParameter("license-value", "", "", userType, object.optString("license-value"), options));
			} else {
				params.put(object.optString("setting-key") , new ConfigurationParameter(object.optString("setting-key"), object.optString("setting-display-string"),
						object.optString("editable-mode"), userType, object.optString("setting-value"), options));
			}
		}
	}
	
	private String[] getSettingOptionValues(JSONObject object) throws JSONException {
		String[] settings = null;
		// Returns null when the object has no setting-option array; otherwise one value per option
		// in array order, with an empty string for any option lacking a value.
		JSONArray array = object.optJSONArray("setting-option");
		if(array != null) {
			settings = new String[array.length()];
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonObject = array.getJSONObject(i);
				String value = jsonObject.optString("value");
				settings[i] = value;
			}
		}
		return settings;
	}
	
	private HashMap<String, String> convertToHashMap(JSONObject object) throws JSONException {
		HashMap<String, String> map = new HashMap<String, String>();
		Iterator<String> iter = object.keys();
		while(iter.hasNext()) {
			String key = iter.next();
			// Copies every key of the hospital entry, including hospital-name itself.
			map.put(key, object.getString(key));
		}
		return map;
	}
	
	private SQLiteDatabase openDB(boolean createForced) {
		SQLiteDatabase db = mContext.openOrCreateDatabase(CONFIG_DB_NAME, Context.MODE_PRIVATE, null);
		int dbVer = db.getVersion();
		// CREATE TABLE IF NOT EXISTS keeps existing tables and their rows; once the version is
		// set, later opens skip this step unless createForced is true.
		if(dbVer != CONFIG_DB_VERSION || createForced) {
			String query = "CREATE TABLE IF NOT EXISTS " + CONFIG_DB_NAME 
					+ " (primkey TEXT PRIMARY KEY ON CONFLICT REPLACE, value TEXT)";
			db.execSQL(query);
			String query1 = "CREATE TABLE IF NOT EXISTS " + CONFIG_DB_NAME +"_params"
					+ " (primkey TEXT PRIMARY KEY ON CONFLICT REPLACE,  mId TEXT, mDisplayName TEXT, mDisplayType TEXT, mParameterType TEXT, mValue TEXT)";
			db.execSQL(query1);
			db.setVersion(CONFIG_DB_VERSION);
		}
		// The caller owns the returned database and must close it.
		return db;
	}

	private synchronized boolean saveConfigurationsInDB(Map<String, String> configurations) {
		SQLiteDatabase db = null;
		SQLiteStatement stmt = null;
		try {
			db = openDB(false);
			// All rows are written in one transaction; if any insert throws,
			// setTransactionSuccessful is skipped and endTransaction rolls every row back before
			// the exception propagates.
			db.beginTransaction();
			String query = "insert into " + CONFIG_DB_NAME + " (primkey, value) " + "VALUES (?, ?)";
			stmt = db.compileStatement(query);
			for(Map.Entry<String, String> entry : configurations.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				stmt.bindString(1, key);
				// Android's bindString throws on a null argument, so a null key or value aborts
				// the whole save.
				stmt.bindString(2, value);
				stmt.execute();
				// Bindings are cleared between rows so that one row's values never carry into the
				// next.
				stmt.clearBindings();
			}
			db.setTransactionSuccessful();
		} finally {
			if (stmt != null)
				stmt.close();
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
		// Returns true whenever no exception escaped.
		return true;
	}
	
	private synchronized HashMap<String, String> loadConfigurationsFromDB() {
		HashMap<String, String> configurations = new HashMap<String, String>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = openDB(false);
			cursor = db.rawQuery("SELECT primkey, value"
					+ " FROM " + CONFIG_DB_NAME, null);
			while(cursor.moveToNext()) {
				configurations.put(cursor.getString(0), cursor.getString(1));
			}
		} finally {
			if(cursor != null) cursor.close();
			if(db != null) db.close();
		}
		return configurations;
	}
	
	public synchronized void wipeConfigurationParams() {
		SQLiteDatabase db = null;
		try {
			db = openDB(false);
			// Removes only the key/value rows; the _params table and the in-memory map are left as
			// they are, so isConfigured stays true until the cache is reloaded.
			String query = "delete from " + CONFIG_DB_NAME;
			db.execSQL(query);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	public synchronized void initConfigurations() {
		// Replaces the cache with the current table contents, picking up rows written by
		// saveUserInfoInDB and saveLoginInfoInDB.
		mConfigurations = loadConfigurationsFromDB();
	}

	private synchronized boolean saveConfigurationsParamsInDB(
			Map<String, ConfigurationParameter> params) {
		SQLiteDatabase db = null;
		SQLiteStatement stmt = null;
		try {
			db = openDB(false);
			db.beginTransaction();
			String query = "insert into " + CONFIG_DB_NAME + "_params (primkey, mId, mDisplayName, mDisplayType, mParameterType, mValue) " + "VALUES (?, ?, ?, ?, ?, ?)";
			stmt = db.compileStatement(query);
			for(Map.Entry<String, ConfigurationParameter> entry : params.entrySet()) {
				String key = entry.getKey();
				ConfigurationParameter param = entry.getValue();
				stmt.bindString(1, key);
				stmt.bindString(2, param.getId());
				stmt.bindString(3, param.getDisplayName());
				stmt.bindString(4, param.getDisplayType());
				// The int parameter type is stored as text, for example 2 as "2", and is parsed
				// back with Integer.parseInt on load.
				stmt.bindString(5, param.getParameterType()+"");
				stmt.bindString(6, param.getValue());
				stmt.execute();
				stmt.clearBindings();
			}
			db.setTransactionSuccessful();
		} finally {
			if (stmt != null)
				stmt.close();
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
		return true;
	}

	public synchronized HashMap<String, ConfigurationParameter> loadConfigurationsParamsFromDB() {
		HashMap<String, ConfigurationParameter> configurations = new HashMap<String, ConfigurationParameter>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = openDB(false);
			cursor = db.rawQuery("SELECT primkey, mId, mDisplayName, mDisplayType, mParameterType, mValue" + " FROM " + CONFIG_DB_NAME+"_params", null);
			while(cursor.moveToNext()) {
				String key = cursor.getString(0);
				String id = cursor.getString(1);
				String name = cursor.getString(2);
				String type = cursor.getString(3);
				String pType = cursor.getString(4);
				String value = cursor.getString(5);
				// Setting options are not stored in this table, so they are not restored here.
				ConfigurationParameter cp = new ConfigurationParameter();
				cp.setId(id);
				cp.setDisplayName(name);
				cp.setDisplayType(type);
				cp.setParameterType(Integer.parseInt(pType));
				cp.setValue(value);
				configurations.put(key, cp);
			}
		} finally {
			if(cursor != null) cursor.close();
			if(db != null) db.close();
		}
		return configurations;
	}

}
