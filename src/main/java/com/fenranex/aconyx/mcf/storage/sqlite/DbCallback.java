package com.fenranex.aconyx.mcf.storage.sqlite;

import android.database.sqlite.SQLiteDatabase;

/**
 * Work done on the database by SqliteDbAdapter.execute, inside a transaction when asked for.
 */
public interface DbCallback<T> {

    T doDbWork(SQLiteDatabase db);
}
