/*
 * Owns one SQLite database stored at mDbPath/mDbName. openDb must run before execute or delete,
 * because both use the handle it sets. It opens the database with write-ahead logging, deletes and
 * recreates the file when opening fails, and then hands the database to the SchemaDefinition
 * whenever the stored version differs from the target version. execute runs a caller's callback
 * against the handle, optionally inside a transaction, and uses a per-thread flag so that nested
 * calls join the transaction that is already open.
 */
package com.fenranex.aconyx.mcf.storage.sqlite;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class SqliteDbAdapter {
	private String mDbPath;
	private String mDbName;
	private SchemaDefinition mSchemaDefinition;
	private SQLiteDatabase mDb;
	/**
	 * Non-null only while this thread's outermost transactional execute is running; because it is
	 * ThreadLocal, each thread starts its own transaction.
	 */
	private ThreadLocal<Boolean> mInTransaction = new ThreadLocal<Boolean>();
	
	public SqliteDbAdapter (String dbPath, String dbName, SchemaDefinition schemaDef){
		mDbPath = dbPath;
		mDbName = dbName;
		mSchemaDefinition = schemaDef;
	}
	
	/**
	 * Can be called again to reopen; any handle that is already open is closed first.
	 */
	public void openDb () throws UnavailableStorageException{
		File dbFile = getDatabaseFile();
		try {
			if (mDb != null) {
				mDb.close();
			}
			mDb = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null,
					SQLiteDatabase.CREATE_IF_NECESSARY
							| SQLiteDatabase.NO_LOCALIZED_COLLATORS
							| SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);

		} catch (Exception e) {
			// Unreadable database: discard it and start with a fresh file
			if (mDb != null) {
				mDb.close();
			}
			if (dbFile.exists()) {
				// The Android deleteDatabase call also removes the journal, WAL and shared-memory
				// side files, so the fresh database does not pick up stale logs.
				SQLiteDatabase.deleteDatabase(dbFile);
			}
			mDb = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null,
					SQLiteDatabase.CREATE_IF_NECESSARY
							| SQLiteDatabase.NO_LOCALIZED_COLLATORS
							| SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
		}
		// A newly created file reports version 0, so with a target of 3 doDbUpgrade runs; the
		// upgrade also runs on any mismatch, higher or lower.
		int version = mDb.getVersion();
		int targetVersion = mSchemaDefinition.getVersion();
		if (version != targetVersion) {
			mSchemaDefinition.doDbUpgrade(mDb);
		}
	}

	private File getDatabaseFile() throws UnavailableStorageException {
		File dbFolder = new File(mDbPath);
		// A plain file sitting at the folder path is removed so that mkdirs can create the
		// directory there.
		if (dbFolder.isFile()) {
			dbFolder.delete();
		}

		if (!dbFolder.exists()) {
			if (!dbFolder.mkdirs()) {
				throw new UnavailableStorageException(
						"Unable to access path: " + mDbPath);
			}
		}

		return new File(mDbPath, mDbName);
	}
	
	/**
	 * With useTransaction true, a nested call on the same thread sees the flag already set, so it
	 * neither begins, commits nor ends; only the outer callback's normal return commits. Any
	 * exception is rethrown as UnavailableStorageException that keeps only its message.
	 */
	public <T> T execute (boolean useTransaction, DbCallback<T> callback) throws UnavailableStorageException {
		T returnValue = null;
		// Only the outermost call on this thread opens and closes the transaction
		boolean beginTransaction = useTransaction && (mInTransaction.get() == null);
		try {
			if (beginTransaction) {
				mInTransaction.set(true);
				mDb.beginTransactionNonExclusive();
			}
			try {
				returnValue = callback.doDbWork(mDb);
				if (beginTransaction) {
					// Skipped when the callback throws, so endTransaction then rolls back all work
					// done by this callback and by any nested ones.
					mDb.setTransactionSuccessful();
				}
			} finally {
				if (beginTransaction) {
					mDb.endTransaction();
				}					
			}			
		} catch (Exception e) {
			throw new UnavailableStorageException("Storage is either full or not accessible \n Reason : " + e.getMessage());
		} finally {
			if (beginTransaction) {
				// Only the call that set the flag clears it, so nested calls leave the outer
				// transaction marked as open.
				mInTransaction.set(null);
			}
		}
		return returnValue;
	}
	
	public void delete () throws UnavailableStorageException {
		// The handle is closed before the file is deleted; openDb must run again before this
		// adapter is used further.
		mDb.close();
		File dbFile = getDatabaseFile();
		dbFile.delete();
	}

}
