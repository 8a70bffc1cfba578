/*
 * SQLCipher-backed store of log messages in a single "logs" table, opened through a process-wide
 * singleton with the key from CryptoAdapter. Each insert runs on its own new thread, stamps the
 * row with the current time in milliseconds, and then calls deleteIfDbExceed, which drops the
 * oldest rows once the count passes a limit. getLogs reads the rows back as timestamped strings
 * for LogAdapter.writeLogFile, and clearLogs empties the table in the background.
 */
package com.fenranex.aconyx.mcf.logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.fenranex.aconyx.mcf.crypto.CryptoAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class LogDbHelper extends SQLiteOpenHelper {
   private static LogDbHelper instance;
    public static final int DATABASE_VERSION = 6;
    public static final String DATABASE_NAME = "Enlog.db";
    /**
     * When the row count passes 8000, 1000 of the oldest rows are deleted, so an 8001-row table
     * drops to 7001.
     */
    public static final int MAX_ROWS = 8000;
    public static final int DELETE_ROWS = 1000;

    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";

    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + LogsContract.LogEntry.TABLE_NAME + " (" +
                    LogsContract.LogEntry._ID + " INTEGER PRIMARY KEY," +
                    LogsContract.LogEntry.COLUMN_NAME_ENTRY_ID + INTEGER_TYPE + "," +
                    LogsContract.LogEntry.COLUMN_NAME_TITLE + TEXT_TYPE +
                    " )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + LogsContract.LogEntry.TABLE_NAME;

    public LogDbHelper(Context context) {
        super(context,  DATABASE_NAME, null, DATABASE_VERSION);
    }
    /**
     * The lock on the class keeps concurrent first calls from creating two helpers.
     */
    public static synchronized LogDbHelper getInstance(Context context) {

        if (instance == null) {
            instance = new LogDbHelper(context);
        }
        return instance;
    }


    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Discard the data and start over
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    /**
     * The lock covers only creating and starting the thread; the insert itself runs unlocked on
     * that thread, and trimming is serialised through the synchronized deleteIfDbExceed.
     */
    public static synchronized void insertLogToDb(final Context context, final String logMessage){
        final Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    SQLiteDatabase db = getInstance(context).getWritableDatabase(CryptoAdapter.getKey());
                    // Create a new map of values, where column names are the keys
                    ContentValues values = new ContentValues();
                    // log_id holds the insertion time in milliseconds; getLogs formats it and
                    // deleteIfDbExceed orders by it.
                    values.put(LogsContract.LogEntry.COLUMN_NAME_ENTRY_ID, System.currentTimeMillis());
                    values.put(LogsContract.LogEntry.COLUMN_NAME_TITLE, logMessage);

                    db.insert(
                            LogsContract.LogEntry.TABLE_NAME,
                            null,
                            values);
                    deleteIfDbExceed(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        thread.start();
    }

    public void clearLogs(final Context context) {
        Thread newThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    getInstance(context).getWritableDatabase(CryptoAdapter.getKey()).delete(LogsContract.LogEntry.TABLE_NAME, null, null);
                    LogAdapter.debug("LogDbHelper","Recent Log cleared");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        newThread.start();
    }
    /**
     * The query has no ORDER BY, so rows come back in whatever order SQLite returns. log_id is
     * read as a string and parsed back to a long before formatting.
     */
    public List<String> getLogs(Context context) {
        SQLiteDatabase db = getInstance(context).getWritableDatabase(CryptoAdapter.getKey());
        Cursor cursor = db.rawQuery("SELECT * FROM 'logs';", null);

        Log.d("LogDbHelper", "Rows count: " + cursor.getCount());
        List<String> logs = new ArrayList<String>();
        try {
            while (cursor.moveToNext()) {
                long logid = Long.parseLong(cursor.getString(cursor.getColumnIndex(LogsContract.LogEntry.COLUMN_NAME_ENTRY_ID)));
                String title = cursor.getString(cursor.getColumnIndex(LogsContract.LogEntry.COLUMN_NAME_TITLE));
                logs.add(getStringDateTime(logid + "") + " " + title);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return logs;
    }

    /**
     * Formats epoch milliseconds in the device's default time zone as year-month-day and
     * hours:minutes:seconds with milliseconds; a non-numeric string throws NumberFormatException.
     */
    public static String getStringDateTime(String time) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(Long.parseLong(time));
        return df.format(calendar.getTime());
    }

    /**
     * Shared by every call to deleteIfDbExceed, which closes it both before and after use; the
     * class lock keeps two trims from using it at once.
     */
    static Cursor cursor;
    /**
     * <p>delete from logs table if it's rows count exceeds limit
     */
    public static synchronized void deleteIfDbExceed(Context context) {
        try {
            try {
                if (cursor != null) cursor.close();
            } catch (Exception exe) {
                exe.printStackTrace();
            }
            cursor = null;
            SQLiteDatabase db = getInstance(context).getWritableDatabase(CryptoAdapter.getKey());
            int count = 0;
            cursor = db.rawQuery("SELECT COUNT(*) FROM " + LogsContract.LogEntry.TABLE_NAME + ";", null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
            try {
                if (cursor != null) cursor.close();
            } catch (Exception exe) {
                exe.printStackTrace();
            }
            if (count > MAX_ROWS) {
                Log.d("LogDbHelper", "Rows count: " + count);
                try {

                    // The subquery selects log_id values, so if other rows share a timestamp with
                    // the 1000th oldest, they are deleted too and slightly more than 1000 rows can
                    // go.
                    db.execSQL("DELETE FROM logs WHERE " + LogsContract.LogEntry.COLUMN_NAME_ENTRY_ID + "  IN (" +
                            "    SELECT " + LogsContract.LogEntry.COLUMN_NAME_ENTRY_ID + " FROM " + LogsContract.LogEntry.TABLE_NAME +
                            " ORDER BY " + LogsContract.LogEntry.COLUMN_NAME_ENTRY_ID + " ASC LIMIT " + DELETE_ROWS +
                            "  )");

                } catch (Exception exe) {
                    exe.printStackTrace();
                }

            }

        }catch (Exception exe){
            exe.printStackTrace();
        } finally {
            try{
                if(cursor != null)
                    cursor.close();
                cursor = null;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

}
