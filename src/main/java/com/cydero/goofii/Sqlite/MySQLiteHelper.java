/*
 * Defines the app's SQLite schema: the table and column name constants that both DAO classes use,
 * and the SQL that builds the wifis and connects tables. SQLiteOpenHelper calls onCreate the first
 * time the file is opened and onUpgrade when the stored version is lower than DATABASE_VERSION.
 * The upgrade drops both tables and recreates them, so any schema change here means raising the
 * version and losing every stored row.
 */
package com.cydero.goofii.Sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelper extends SQLiteOpenHelper {

    public static final String TABLE_WIFIS = "wifis";
    /**
     * Both tables name their key _id, the column name Android's CursorAdapter requires.
     */
    public static final String COLUMN_WIFI_ID = "_id";
    public static final String COLUMN_WIFI_MAC = "mac";
    public static final String COLUMN_WIFI_USERID = "user_id";
    public static final String COLUMN_WIFI_PASSWORD = "password";
    public static final String COLUMN_WIFI_PASSWORDTYPE = "password_type";
    public static final String COLUMN_WIFI_LONGITUDE = "longitude";
    public static final String COLUMN_WIFI_LATITUDE = "latitude";
    /**
     * Counts and the last connect time are declared as text columns, so the DAO writes them as
     * strings and readers must parse them.
     */
    public static final String COLUMN_WIFI_SUCCESSFULCONNECTIONS = "successful_connections";
    public static final String COLUMN_WIFI_FAILEDCONNECTIONS = "failed_connections";
    public static final String COLUMN_WIFI_LASTCONNECT = "last_connect";
    public static final String COLUMN_WIFI_NAME = "name";

    public static final String TABLE_CONNECTS = "connects";
    public static final String COLUMN_CONNECTS_ID = "_id";
    public static final String COLUMN_CONNECTS_MAC = "mac";
    public static final String COLUMN_CONNECTS_TYPE = "type";

    private static final String DATABASE_NAME = "goofi.db";
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on existing databases, which
     * empties both tables.
     */
    private static final int DATABASE_VERSION = 2;

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_WIFIS + "(" + COLUMN_WIFI_ID
            + " integer primary key autoincrement, " + COLUMN_WIFI_USERID
            + " text not null, " + COLUMN_WIFI_MAC + " text not null, " + COLUMN_WIFI_PASSWORD
            + " text not null, " + COLUMN_WIFI_PASSWORDTYPE + " text not null, " +
            COLUMN_WIFI_LONGITUDE + " text not null, " + COLUMN_WIFI_LATITUDE + " text not null, " +
            COLUMN_WIFI_SUCCESSFULCONNECTIONS + " text not null, " + COLUMN_WIFI_FAILEDCONNECTIONS +
            " text not null, " + COLUMN_WIFI_LASTCONNECT + " text not null, " +
            COLUMN_WIFI_NAME + " text not null); " ;

    /**
     * Every column except the id is not null, so SQLiteDatabase.insert returns -1 and adds no row
     * when one of them is missing or null.
     */
    private static final String DATABASE_CREATE2 = "create table "
            + TABLE_CONNECTS + "(" + COLUMN_CONNECTS_ID
            + " integer primary key autoincrement, " + COLUMN_CONNECTS_MAC +
            " text not null, " + COLUMN_CONNECTS_TYPE + " text not null); " ;

    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Each table gets its own execSQL call because execSQL runs only one statement at a time.
        database.execSQL(DATABASE_CREATE);
        database.execSQL(DATABASE_CREATE2);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(MySQLiteHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // IF EXISTS lets the drop go through even when a table is absent, before onCreate rebuilds
        // both tables.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_WIFIS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONNECTS);
        onCreate(db);
    }

}
