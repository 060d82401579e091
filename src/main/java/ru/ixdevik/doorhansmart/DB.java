/*
 * Keeps a local SQLite table mapping a controller's MAC address to the Wi-Fi SSID last read from
 * it. The constructor opens the writable database at once, which runs onCreate on first use, and
 * the device methods share that handle until close. deviceSsid returns null when no row matches,
 * and callers use that null to choose deviceAdd or deviceUpdate.
 */
package ru.ixdevik.doorhansmart;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DB extends SQLiteOpenHelper {

    private static String TABLE_DEVICES = "Devices";
    private static String TABLE_DEVICES_COLUMN_MAC = "mac";
    private static String TABLE_DEVICES_COLUMN_SSID = "ssid";

    private SQLiteDatabase sqLiteDatabase;

    DB(Context context) {
        super(context, "IxdeVik_Smart", null, 1);
        // Opened eagerly, so every method uses this handle directly until the owner calls close.
        this.sqLiteDatabase = this.getWritableDatabase();
    }

    /**
     * No unique constraint guards mac, so two calls for one MAC store two rows.
     */
    void deviceAdd(String mac, String ssid) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(DB.TABLE_DEVICES_COLUMN_MAC, mac);
        contentValues.put(DB.TABLE_DEVICES_COLUMN_SSID, ssid);
        this.sqLiteDatabase.insert(DB.TABLE_DEVICES, null, contentValues);
    }

    String deviceSsid(String mac) {
        Cursor cursor = this.sqLiteDatabase.query(DB.TABLE_DEVICES, null, DB.TABLE_DEVICES_COLUMN_MAC + " = ?", new String[] {mac}, null, null, null);

        String res = null;
        if(cursor.moveToFirst()) {
            // Only the first matching row is read; with no match res stays null.
            res = cursor.getString(cursor.getColumnIndex(TABLE_DEVICES_COLUMN_SSID));
        }
        cursor.close();
        return res;
    }

    void deviceUpdate(String mac, String ssid) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(DB.TABLE_DEVICES_COLUMN_SSID, ssid);
        // Changes the SSID of every row with this MAC; with no match nothing changes.
        this.sqLiteDatabase.update(DB.TABLE_DEVICES, contentValues, DB.TABLE_DEVICES_COLUMN_MAC + " = ?", new String[] {mac});
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + DB.TABLE_DEVICES
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + DB.TABLE_DEVICES_COLUMN_MAC
                + " TEXT NOT NULL"
                + ","
                + DB.TABLE_DEVICES_COLUMN_SSID
                + " TEXT NOT NULL"
                + ");");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
