/*
 * Owns one SQLiteOpenHelper for report.db at schema version 1 behind a process-wide singleton, and
 * exposes thin wrappers for insert, delete, update and raw queries. The table is created when the
 * database is first opened. Each wrapper asks the helper for a database on every call and lets
 * exceptions reach the caller.
 */
package com.bridera.wifi.common.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ReportDatabase {
    private static ReportDatabase instance;
    private SQLiteOpenHelper dbHelper;

    /**
     * The first caller's context builds the helper; contexts passed later are ignored.
     */
    public static synchronized ReportDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new ReportDatabase(context);
        }
        return instance;
    }

    private ReportDatabase(Context context) {
        dbHelper = new SQLiteOpenHelper(context, "report.db", null, 1) {

            @Override
            public void onCreate(SQLiteDatabase db) {
                createTable(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion,
                                  int newVersion) {
            }

        };
    }

    /**
     * ID is the autoincrement key; report_id is a plain column with no unique constraint, so one
     * report id can match several rows.
     */
    private void createTable(SQLiteDatabase database) {
        String sql = "CREATE TABLE IF NOT EXISTS " + "report" + " ("
                + " ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + " report_id INTEGER,"
                + " count INTEGER,"
                + " time INTEGER,"
                + " reportType INTEGER,"
                + " product INTEGER,"
                + " sendType INTEGER,"
                + " extra TEXT,"
                + " data1 TEXT,"
                + " data2 TEXT,"
                + " data3 TEXT,"
                + " data4 TEXT,"
                + " data5 TEXT,"
                + " data6 TEXT,"
                + " data7 TEXT,"
                + " data8 TEXT,"
                + " data9 TEXT,"
                + " data10 TEXT)";
        database.execSQL(sql);
    }

    public long insert2(String tableName, ContentValues contentValues) {
        // SQLiteDatabase.insert returns -1 when the row is rejected.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.insert(tableName, null, contentValues);
    }

    public int delete2(String tableName, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.delete(tableName, whereClause, whereArgs);
    }

    public int update2(String tableName, ContentValues contentValues,
                       String whereClause, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.update(tableName, contentValues, whereClause, whereArgs);
    }

    // whereArgs is not passed on; the where clause must be complete
    public int deleteRows(String tableName, String whereClause,
                          String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.delete(tableName, whereClause, null);
    }

    /**
     * The caller must close the returned cursor; ReportDao does so in its finally blocks.
     */
    public Cursor query(String sql) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return db.rawQuery(sql, null);
    }

}
