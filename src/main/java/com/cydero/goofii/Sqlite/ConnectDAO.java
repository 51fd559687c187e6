/*
 * Stores and reads MAC and type pairs in the connects table that MySQLiteHelper creates. A caller
 * builds the object, calls open to fill the database field with a writable database, then uses
 * createConnect, deleteAll or getAllConnects, and calls close at the end. Every data method uses
 * the database field, so open must run first.
 */
package com.cydero.goofii.Sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.cydero.goofii.Entities.Connect;

import java.util.ArrayList;
import java.util.List;

public class ConnectDAO {

    // Database fields
    private SQLiteDatabase database;
    private MySQLiteHelper dbHelper;
    /**
     * Column order fixes the cursor indexes used by cursorToConnect: 0 is the id, 1 the MAC and 2
     * the type.
     */
    private String[] allColumns = {MySQLiteHelper.COLUMN_CONNECTS_ID,  MySQLiteHelper.COLUMN_CONNECTS_MAC, MySQLiteHelper.COLUMN_CONNECTS_TYPE};



    public ConnectDAO(Context context)
    {
        dbHelper = new MySQLiteHelper(context);
    }

    public void open() throws SQLException
    {
        database = dbHelper.getWritableDatabase();
    }

    public void close()
    {
        dbHelper.close();
    }

    public void createConnect(Connect con)
    {

        ContentValues values = new ContentValues();
        values.put(MySQLiteHelper.COLUMN_CONNECTS_MAC, con.getMac());
        values.put(MySQLiteHelper.COLUMN_CONNECTS_TYPE, con.getType());

        database.insert(MySQLiteHelper.TABLE_CONNECTS, null,
                values);

    }

    public void deleteAll()
    {
        database.delete(MySQLiteHelper.TABLE_CONNECTS, null, null);
    }

    public List<Connect> getAllConnects()
    {
        List<Connect> connects = new ArrayList<Connect>();

        Cursor cursor = database.query(MySQLiteHelper.TABLE_CONNECTS,
                allColumns, null, null, null, null, null);

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop body
        // never runs and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Connect connect = cursorToConnect(cursor);
            connects.add(connect);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return connects;
    }

    private Connect cursorToConnect(Cursor cursor)
    {
        Connect con = new Connect();

        // Index 0, the id, is not read, so returned Connect objects carry only MAC and type.
        con.setMac(cursor.getString(1));
        con.setType(cursor.getString(2));


        return con;
    }

}
