package com.fenranex.aconyx.mcf.storage.sqlite;

import android.database.sqlite.SQLiteDatabase;

/**
 * The schema of a database opened by SqliteDbAdapter: its target version and the steps that bring
 * an older file up to it.
 */
public interface SchemaDefinition {

    int getVersion();

    void doDbUpgrade(SQLiteDatabase db);
}
