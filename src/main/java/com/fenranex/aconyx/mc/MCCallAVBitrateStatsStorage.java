/*
 * Records audio bitrate samples in a separate SQLite database, managed by the inner
 * SQLiteOpenHelper. Each sample is a time plus upload, download and loss values, stored as text in
 * one row with an auto-incremented id. Callers use the lazily built instance to append samples,
 * read them all back as AVBitrateStats objects, or wipe the table. Each of these operations gets
 * the database from the helper and closes it before returning.
 */
package com.fenranex.aconyx.mc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenranex.aconyx.mcf.logger.LogAdapter;

import java.util.ArrayList;
import java.util.List;

public final class MCCallAVBitrateStatsStorage {
	private static final String TAG = "MCCallAVBitrateStatsSto";

	public static final String TABLE_NAME = "AudioBitrateStats";

	public static final String COLUMN_NAME_ENTRY_ID = "entryid";

	public static final String COLUMN_NAME_TIME = "time";
	public static final String COLUMN_NAME_UPLOAD = "uploadbitrate";
	public static final String COLUMN_NAME_DOWNLOAD = "downloadbitrate";
	public static final String COLUMN_NAME_LOSSPCTS = "losspercentage";

	private static final String TEXT_TYPE = " TEXT";

	private static final String COMMA_SEP = ",";

	private static MCCallAVBitrateStatsStorage instance;
	private FeedBitrateDbHelper dbHelper;

	private MCCallAVBitrateStatsStorage() {
		dbHelper = new FeedBitrateDbHelper(MobileCare.app);
	}

	/**
	 * Built on first use; later calls return the same instance and its helper.
	 */
	public static MCCallAVBitrateStatsStorage getInstance() {
		if (instance == null) {
			instance = new MCCallAVBitrateStatsStorage();
		}
		return instance;
	}

	/**
	 * bitrates must hold at least three entries: index 0 is upload, 1 is download and 2 is loss
	 * percentage. A shorter array throws in the log line, before the database is opened.
	 */
	public void insertBitRateStats(String time, String[] bitrates) {
		LogAdapter.debug(TAG, "Insert time:: " + time + "val1 :: " + bitrates[0] + " , val2 :: " + bitrates[1] + ", val3 :: "
				+ bitrates[2]);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		if (db != null) {
			// Create a new map of values, where column names are the keys
			ContentValues values = new ContentValues();
			values.put(COLUMN_NAME_TIME, time);
			values.put(COLUMN_NAME_UPLOAD, bitrates[0]);
			values.put(COLUMN_NAME_DOWNLOAD, bitrates[1]);
			values.put(COLUMN_NAME_LOSSPCTS, bitrates[2]);

			db.insert(TABLE_NAME, null, values);
			db.close();

		} else {
			LogAdapter.debug(TAG, "Database Not created");
		}
	}

	public List<AVBitrateStats> getBitRateStats() {
		List<AVBitrateStats> data = new ArrayList<>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor ipList = null;
		if (db != null) {
			// There is no ORDER BY, so rows come back in whatever order SQLite returns. An empty
			// table gives an empty list.
			String query = "SELECT  * FROM " + TABLE_NAME;
			ipList = db.rawQuery(query, null);
			while (ipList.moveToNext()) {
				AVBitrateStats bitrateStats = new AVBitrateStats();
				bitrateStats.setmBitrateTime(ipList.getString(ipList.getColumnIndex(COLUMN_NAME_TIME)));
				bitrateStats.setUploadBitrate(ipList.getString(ipList.getColumnIndex(COLUMN_NAME_UPLOAD)));
				bitrateStats.setDownloadBitrate(ipList.getString(ipList.getColumnIndex(COLUMN_NAME_DOWNLOAD)));
				bitrateStats.setLossPercentage(ipList.getString(ipList.getColumnIndex(COLUMN_NAME_LOSSPCTS)));

				data.add(bitrateStats);
			}
			db.close();
		}
		if (ipList != null) {
			ipList.close();
		}
		return data;
	}

	public void deleteBitRateStats() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null) {
			// A null where clause removes every row but keeps the table.
			db.delete(TABLE_NAME, null, null);
			db.close();
		} else {
			LogAdapter.debug(TAG, "Database Not created");
		}
	}

	/**
	 * SQLite fills entryid, which is why insertBitRateStats never sets it.
	 */
	private static final String SQL_CREATE_ENTRIES = "CREATE TABLE " + TABLE_NAME + " ("
			+ COLUMN_NAME_ENTRY_ID + " INTEGER PRIMARY KEY autoincrement," + COLUMN_NAME_TIME + TEXT_TYPE + COMMA_SEP
			+ COLUMN_NAME_UPLOAD + TEXT_TYPE + COMMA_SEP + COLUMN_NAME_DOWNLOAD + TEXT_TYPE + COMMA_SEP
			+ COLUMN_NAME_LOSSPCTS + TEXT_TYPE + " )";

	private static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + TABLE_NAME;

	public class FeedBitrateDbHelper extends SQLiteOpenHelper {
		// If you change the database schema, you must increment the database
		// version.
		public static final int DATABASE_VERSION = 1;
		public static final String DATABASE_NAME = "AudioBitrateStats.db";

		public FeedBitrateDbHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		public void onCreate(SQLiteDatabase db) {
			db.execSQL(SQL_CREATE_ENTRIES);// createTable
		}

		/**
		 * Any version change, up or down, drops the table and creates it again, so all stored
		 * samples are lost.
		 */
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Discard the stored data and start over
			db.execSQL(SQL_DELETE_ENTRIES);
			onCreate(db);
		}

		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onUpgrade(db, oldVersion, newVersion);
		}
	}
}
