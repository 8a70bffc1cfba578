/*
 * Holds the table and column names LogDbHelper uses for the log store; LogEntry inherits _ID from
 * BaseColumns, which becomes the table's integer primary key.
 */
package com.fenranex.aconyx.mcf.logger;

import android.provider.BaseColumns;

public final class LogsContract {

        /* Inner class that defines the table contents */
        public static abstract class LogEntry implements BaseColumns {
            public static final String TABLE_NAME = "logs";
            public static final String COLUMN_NAME_TITLE = "title";
            public static final String COLUMN_NAME_ENTRY_ID = "log_id";
        }
    }
