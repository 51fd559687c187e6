/*
 * Reads and writes saved networks in the wifis table, where rows are looked up, updated and
 * deleted by MAC address or listed by user id. open must run before any other call so that the
 * database field is set, and close releases the helper. Rows go in through createWifi and come
 * back through cursorToWifi, which depends on the column order in allColumns. beginTransaction,
 * successfulTransaction and endTransaction pass straight through to SQLiteDatabase, so a caller
 * can group many writes and commit them together.
 */
package com.cydero.goofii.Sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.cydero.goofii.Entities.Wifi;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class WifiDAO {

    // Database fields
    private SQLiteDatabase database;
    private MySQLiteHelper dbHelper;
    /**
     * cursorToWifi reads by index in this order, so here the MAC is index 1 and the user id index
     * 2, even though the table definition lists user_id before mac.
     */
    private String[] allColumns = {MySQLiteHelper.COLUMN_WIFI_ID, MySQLiteHelper.COLUMN_WIFI_MAC, MySQLiteHelper.COLUMN_WIFI_USERID,
            MySQLiteHelper.COLUMN_WIFI_PASSWORD, MySQLiteHelper.COLUMN_WIFI_PASSWORDTYPE, MySQLiteHelper.COLUMN_WIFI_LONGITUDE,
            MySQLiteHelper.COLUMN_WIFI_LATITUDE, MySQLiteHelper.COLUMN_WIFI_SUCCESSFULCONNECTIONS, MySQLiteHelper.COLUMN_WIFI_FAILEDCONNECTIONS,
            MySQLiteHelper.COLUMN_WIFI_LASTCONNECT, MySQLiteHelper.COLUMN_WIFI_NAME };



    public WifiDAO(Context context)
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

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    /**
     * Must be called between beginTransaction and endTransaction, or endTransaction rolls back
     * every write made since beginTransaction.
     */
    public void successfulTransaction() {
        database.setTransactionSuccessful();
    }

    /**
     * The id is left out so SQLite's autoincrement assigns it; mac has no unique constraint, so
     * inserting the same MAC twice adds a second row.
     */
    public void createWifi(Wifi w)
    {

        ContentValues values = new ContentValues();
        values.put(MySQLiteHelper.COLUMN_WIFI_MAC, w.getMac());
        values.put(MySQLiteHelper.COLUMN_WIFI_USERID, w.getUser_id());
        values.put(MySQLiteHelper.COLUMN_WIFI_PASSWORD, w.getPassword());
        values.put(MySQLiteHelper.COLUMN_WIFI_PASSWORDTYPE, w.getPassword_type());
        values.put(MySQLiteHelper.COLUMN_WIFI_LONGITUDE, w.getLongitude());
        values.put(MySQLiteHelper.COLUMN_WIFI_LATITUDE, w.getLatitude());
        values.put(MySQLiteHelper.COLUMN_WIFI_SUCCESSFULCONNECTIONS, w.getSuccessful_connections());
        values.put(MySQLiteHelper.COLUMN_WIFI_FAILEDCONNECTIONS, w.getFailed_connections());
        values.put(MySQLiteHelper.COLUMN_WIFI_LASTCONNECT, w.getLast_connect());
        values.put(MySQLiteHelper.COLUMN_WIFI_NAME, w.getName());

        database.insert(MySQLiteHelper.TABLE_WIFIS, null,
                values);

    }

    public void deleteAll()
    {
        database.delete(MySQLiteHelper.TABLE_WIFIS, null, null);
    }

    public Wifi getSpecificWifi(String mac)
    {
        // The MAC is bound through the ? placeholder, not pasted into the SQL text.
        Cursor cursor = database.query(MySQLiteHelper.TABLE_WIFIS,
                allColumns, MySQLiteHelper.COLUMN_WIFI_MAC+" = ?", new String[]{String.valueOf(mac)}, null, null, null);

        Wifi w = null;

        cursor.moveToFirst();
        // If several rows share the MAC, w is overwritten on each pass, so the last row returned
        // wins; with no match the method returns null.
        while (!cursor.isAfterLast()) {
            w = cursorToWifi(cursor);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return w;
    }

    public LatLng getUserFirstWifiLocation(int user_id)
    {
        // The id is wrapped in quotes so it is compared as text, e.g. user 7 becomes user_id =
        // '7'.
        Cursor cursor = database.query(MySQLiteHelper.TABLE_WIFIS,
                allColumns, MySQLiteHelper.COLUMN_WIFI_USERID+" = "+"'"+user_id+"'", null, null, null, null);

        Wifi w = null;

        cursor.moveToFirst();
        // Only the first matching row is read, in whatever order the query returns rows.
        if (!cursor.isAfterLast()) {
            w = cursorToWifi(cursor);
        }
        // make sure to close the cursor
        cursor.close();

        // Both values are parsed from text and LatLng takes latitude first, so latitude "52.1" and
        // longitude "4.3" give LatLng(52.1, 4.3).
        return new LatLng(Double.parseDouble(w.getLatitude()),Double.parseDouble(w.getLongitude()));
    }

    public Boolean isGoofiNetwork(String macaddress)
    {
        Cursor cursor = database.query(MySQLiteHelper.TABLE_WIFIS,
                allColumns, MySQLiteHelper.COLUMN_WIFI_MAC+" = ?", new String[]{String.valueOf(macaddress)}, null, null, null);

        Wifi w = null;

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            w = cursorToWifi(cursor);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();

        // True when at least one row has this MAC.
        if(w == null)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public void setSuccessfulConnect(String mac,int amount)
    {
        ContentValues args = new ContentValues();
        // last_connect holds epoch milliseconds as a decimal string.
        args.put(MySQLiteHelper.COLUMN_WIFI_LASTCONNECT, Long.toString(System.currentTimeMillis()));
        database.update(MySQLiteHelper.TABLE_WIFIS, args, MySQLiteHelper.COLUMN_WIFI_MAC+" = ?", new String[]{String.valueOf(mac)});

        ContentValues args2 = new ContentValues();
        // amount replaces the stored count rather than adding to it, so the caller passes the new
        // total, e.g. 4 to go from "3" to "4". Both updates touch every row with this MAC.
        args2.put(MySQLiteHelper.COLUMN_WIFI_SUCCESSFULCONNECTIONS, Integer.toString(amount));
        database.update(MySQLiteHelper.TABLE_WIFIS, args2, MySQLiteHelper.COLUMN_WIFI_MAC+" = ?", new String[]{String.valueOf(mac)});
    }

    public List<Wifi> getAllWifis()
    {
        List<Wifi> wifis = new ArrayList<Wifi>();

        Cursor cursor = database.query(MySQLiteHelper.TABLE_WIFIS,
                allColumns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Wifi wifi = cursorToWifi(cursor);
            wifis.add(wifi);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return wifis;
    }

    public List<Wifi> getUserWifis(int user_id)
    {
        List<Wifi> wifis = new ArrayList<Wifi>();

        Cursor cursor = database.query(MySQLiteHelper.TABLE_WIFIS,
                allColumns, MySQLiteHelper.COLUMN_WIFI_USERID+" = "+"'"+user_id+"'", null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Wifi wifi = cursorToWifi(cursor);
            wifis.add(wifi);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return wifis;
    }

    public void setWifiFailed(String mac)
    {
        ContentValues args = new ContentValues();
        // This overwrites any count with the fixed value "2", while setWifiNotFailed writes "0".
        args.put(MySQLiteHelper.COLUMN_WIFI_FAILEDCONNECTIONS, "2");
        database.update(MySQLiteHelper.TABLE_WIFIS, args, MySQLiteHelper.COLUMN_WIFI_MAC+" = ?", new String[]{String.valueOf(mac)});

    }

    public void setWifiNotFailed(String mac)
    {
        ContentValues args = new ContentValues();
        args.put(MySQLiteHelper.COLUMN_WIFI_FAILEDCONNECTIONS, "0");
        database.update(MySQLiteHelper.TABLE_WIFIS, args, MySQLiteHelper.COLUMN_WIFI_MAC+" = ?", new String[]{String.valueOf(mac)});

    }

    public void deleteSpecific(String mac)
    {
        // Removes every row with this MAC, not only the first one.
        database.delete(MySQLiteHelper.TABLE_WIFIS, MySQLiteHelper.COLUMN_WIFI_MAC+" = ?", new String[]{String.valueOf(mac)});
    }

    /**
     * Indexes follow allColumns; index 0, the id, is skipped, so the id is never copied into the
     * Wifi.
     */
    private Wifi cursorToWifi(Cursor cursor)
    {
        Wifi w = new Wifi();

        w.setMac(cursor.getString(1));
        w.setUser_id(cursor.getString(2));
        w.setPassword(cursor.getString(3));
        w.setPassword_type(cursor.getString(4));
        w.setLongitude(cursor.getString(5));
        w.setLatitude(cursor.getString(6));
        w.setSuccessful_connections(cursor.getString(7));
        w.setFailed_connections(cursor.getString(8));
        w.setLast_connect(cursor.getString(9));
        w.setName(cursor.getString(10));


        return w;
    }

}
