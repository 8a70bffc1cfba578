/*
 * Keeps profile pictures in a local SQLite database, with one table keyed by user id and one keyed
 * by patient id; each row holds the image bytes and the time it was last updated. getInstance
 * builds a single shared instance and opens the database. Every read or write is wrapped in a
 * DbCallback and passed to the adapter's execute, with true for writes and false for reads.
 * StorageSchema gives the adapter the version number and the steps that bring an older database up
 * to it.
 */
package com.fenranex.aconyx.mc;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.logger.LogAdapter;
import com.fenranex.aconyx.mcf.storage.sqlite.DbCallback;
import com.fenranex.aconyx.mcf.storage.sqlite.SchemaDefinition;
import com.fenranex.aconyx.mcf.storage.sqlite.SqliteDbAdapter;
import com.fenranex.aconyx.mcf.storage.sqlite.UnavailableStorageException;

public class MCAvtarStorage
{
	/**
	 * A reference to interface to local DataStorage.
	 */
	private static MCAvtarStorage sUserAvtarStorage;

	/**
	 * Database adapter.
	 */
	private final SqliteDbAdapter dbAdapter;

	/**
	 * Database version. This number should be increased if new tables added or changed.
	 */
	private static final int DB_VERSION = 2;



	/**
	 * Returns database storage instance.
	 * 
	 * @param dbName
	 * @param dbPath
	 * @return data storage interface.
	 * @throws UnavailableStorageException
	 */
	public static synchronized MCAvtarStorage getInstance(String dbName, String dbPath) throws UnavailableStorageException
	{
		// Only the first successful call uses dbName and dbPath. Later calls return the same
		// instance whatever they pass, until delete clears it. If the constructor throws, the
		// field stays null and the next call tries again.
		if (sUserAvtarStorage == null)
		{
			sUserAvtarStorage = new MCAvtarStorage(dbName, dbPath);
		}
		return sUserAvtarStorage;
	}

	/**
	 * Only private constructor must be used at application to initialize storage.
	 * 
	 * @throws UnavailableStorageException
	 */
	private MCAvtarStorage(String userId, String dbPath) throws UnavailableStorageException
	{
		// The dbName given to getInstance becomes the adapter's first argument. The database is
		// opened here, so callers get an instance that is ready for queries.
		dbAdapter = new SqliteDbAdapter(userId, dbPath, new StorageSchema());
		dbAdapter.openDb();
	}

	/**
	 * Delete database and user data.
	 * 
	 * @throws UnavailableStorageException
	 */
	public synchronized void delete() throws UnavailableStorageException
	{

		dbAdapter.delete();
		// Clearing the shared field after the adapter deletes its data makes the next getInstance
		// build and open a new adapter.
		sUserAvtarStorage = null;
	}

	public Address fetchUserAvtar(final String userId) throws UnavailableStorageException
	{
		return dbAdapter.execute(false, new DbCallback<Address>()
		{
			@Override
			public Address doDbWork(SQLiteDatabase db)
			{
				Address address = null;
				Cursor cursor = null;
				try
				{
					// Each matching row replaces the previous Address, so the last row wins; with
					// userId as the primary key there is at most one. The result is null when no
					// row matches, or when the query or a column read throws, since the exception
					// is only logged.
					cursor = db.query("UserAvtar", null, "userId=?", new String[] { userId }, null, null, null);
					// here, we MUST have only one entry
					while (cursor.moveToNext())
					{
						address = new Address();
						address.setUserAvtar(cursor.getBlob(cursor.getColumnIndex("avtar")));
						address.setAvtarLastUpdatedTime(cursor.getLong(cursor.getColumnIndex("avtarLastUpdatedTime")));
					}
				} catch (Exception e)
				{
					LogAdapter.trace("fetchUserAvtar failed", e);
				}
				finally {
					if(cursor!=null)
					cursor.close();
				}
				return address;
			}
		});
	}


	/**
	 * Works like fetchUserAvtar but reads PatientAvtar by patientId. The image still goes into the
	 * Address through setUserAvtar.
	 */
	public Address fetchPatientAvatar(final String patientId) throws UnavailableStorageException
	{
		return dbAdapter.execute(false, new DbCallback<Address>()
		{
			@Override
			public Address doDbWork(SQLiteDatabase db)
			{
				Address address = null;
                Cursor cursor = null;
				try
				{
					cursor = db.query("PatientAvtar", null, "patientId=?", new String[]{patientId}, null, null, null);
					// here, we MUST have only one entry
					while (cursor.moveToNext())
					{
						address = new Address();
						address.setUserAvtar(cursor.getBlob(cursor.getColumnIndex("avtar")));
						address.setAvtarLastUpdatedTime(cursor.getLong(cursor.getColumnIndex("avtarLastUpdatedTime")));
					}
				} catch (Exception e)
				{
					LogAdapter.trace("fetchPatientAvtar failed", e);
				}
				finally {
					if(cursor!=null)
					cursor.close();
				}
				return address;
			}
		});
	}

	/**
	 * Deleting an id with no row changes nothing. Any exception inside the callback is printed and
	 * not passed to the caller.
	 */
	public void removeAvatar(final String AvatarPictureUserId) throws UnavailableStorageException
	{
		dbAdapter.execute(true, new DbCallback<Void>()
		{
			@Override
			public Void doDbWork(SQLiteDatabase db)
			{
				try
				{
					db.delete("UserAvtar", "userId=?", new String[] { AvatarPictureUserId });
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				return null;
			}
		});
	}

	public void removePatientAvatar(final String patientId) throws UnavailableStorageException {
		dbAdapter.execute(true, new DbCallback<Void>()
		{
			@Override
			public Void doDbWork(SQLiteDatabase db)
			{
				try
				{
					db.delete("PatientAvtar", "patientId=?", new String[] { patientId });
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				return null;
			}
		});

	}

	public void saveAvtarDetails(final Address address, final boolean makeNewEntry) throws UnavailableStorageException
	{
		dbAdapter.execute(true, new DbCallback<Void>()
		{
			@Override
			public Void doDbWork(SQLiteDatabase db)
			{
				ContentValues values = new ContentValues();
				// CONFLICT_REPLACE means an existing row with the same userId, the primary key, is
				// replaced whole instead of failing the insert.
				if (makeNewEntry)
				{

					values.put("userId", address.getUserId());
					values.put("avtarLastUpdatedTime", address.getAvtarLastUpdatedTime());
					values.put("avtar", address.getUserAvtar());
					db.insertWithOnConflict("UserAvtar", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				}
				else {
					// Only the time and image of an existing row change. If no row has this
					// userId, nothing is written and nothing is inserted.
					values.put("avtarLastUpdatedTime", address.getAvtarLastUpdatedTime());
					values.put("avtar", address.getUserAvtar());
					db.update("UserAvtar", values, "userId=?", new String[] { address.getUserId() });
				}

				return null;
			}
		});

	}

	public void savePatientAvatarDetails(final Address address, final boolean makeNewEntry) throws UnavailableStorageException {
		dbAdapter.execute(true, new DbCallback<Void>()
		{
			@Override
			public Void doDbWork(SQLiteDatabase db)
			{
				ContentValues values = new ContentValues();
				if (makeNewEntry)
				{

					// The patientId key is taken from the Address's user id.
					values.put("patientId", address.getUserId());
					values.put("avtarLastUpdatedTime", address.getAvtarLastUpdatedTime());
					values.put("avtar", address.getUserAvtar());
					db.insertWithOnConflict("PatientAvtar", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				}
				else {
					values.put("avtarLastUpdatedTime", address.getAvtarLastUpdatedTime());
					values.put("avtar", address.getUserAvtar());
					db.update("PatientAvtar", values, "patientId=?", new String[] { address.getUserId() });
				}

				return null;
			}
		});


	}

	/**
	 * Check whether Avatar for a given user is old or not from local storage.
	 *
	 * @param userId
	 * @param latestAvatarLUT
	 * @return true if avatar with given lastUpdate time is not stored else false
	 * @throws UnavailableStorageException
	 */
	public Boolean isUserAvatarOld(final String userId, final long latestAvatarLUT) throws UnavailableStorageException {
		return dbAdapter.execute(false, new DbCallback<Boolean>()
		{
			@Override
			public Boolean doDbWork(SQLiteDatabase db)
			{
				// Starts as true, so a missing row and a failed query both report the avatar as
				// old.
				boolean isAvatarOld = true;
				Cursor cursor = null;
				try
				{
					cursor = db.query("UserAvtar", null, "userId=?", new String[] { userId }, null, null, null);
					// here, we MUST have only one entry
					if (cursor.moveToFirst()) {
						// The stored copy counts as current when its time is at least
						// latestAvatarLUT. Stored 1000 with latest 1000 gives false; with latest
						// 1500 it gives true.
						if (cursor.getLong(cursor.getColumnIndex("avtarLastUpdatedTime")) >= latestAvatarLUT) {
							isAvatarOld = false;
						}
					}
				} catch (Exception e)
				{
					LogAdapter.trace("fetchUserAvtar failed", e);
				}
				finally {
					if(cursor!=null)
						cursor.close();
				}
				return isAvatarOld;
			}
		});

	}


	private class StorageSchema implements SchemaDefinition
	{

		@Override
		public void doDbUpgrade(SQLiteDatabase db)
		{
			// Each step raises the version before the next check. A new database at 0 therefore
			// passes through both steps in one call and ends at 2, while one already at 1 runs
			// only the patient table step.
			int version = db.getVersion();
			if (version == 0)
			{
				// new database creation
				LogAdapter.info("Creating new avatar database...");
				createDatabase(db);

				//upgrade database to default value
				version = 1;
				db.setVersion(version);
			}
			if (version == 1) {
				LogAdapter.info("Upgrading avatar database to version " + 2 + "...");
				upgradeToVersion2(db);
				version = 2;
				db.setVersion(version);
			}
		}

		/**
		 * Initial database creation.
		 * 
		 * @param db
		 */
		private void createDatabase(SQLiteDatabase db)
		{
			// The userId primary key is what lets saveAvtarDetails replace an existing row on
			// conflict.
			final String createUserAvatarTable = "CREATE TABLE UserAvtar(" + // create table
					"userId" + " text PRIMARY KEY," + // userId column
					"avtarLastUpdatedTime" + " long, " + // avatarLastUpdatedTime column
					"avtar" + " blob)"; // avtar column

			db.execSQL(createUserAvatarTable);
		}

		private void upgradeToVersion2(SQLiteDatabase db)
		{
			// IF NOT EXISTS makes this step do nothing when PatientAvtar is already present.
			final String createPatientAvatarTable = "CREATE TABLE IF NOT EXISTS PatientAvtar(" + // create table
					"patientId" + " text PRIMARY KEY," + // patientId column
					"avtarLastUpdatedTime" + " long, " + // avatarLastUpdatedTime column
					"avtar" + " blob)"; // avtar column
			db.execSQL(createPatientAvatarTable);
		}

		@Override
		public int getVersion()
		{
			return DB_VERSION;
		}
	}
}
