/*
 * Creates four tables in version 1 of cloudeye.db and offers the reads and deletes used on them.
 * Device rows are read through one private query helper that maps each row to a DeviceRecord,
 * ordered by rowid; the other tables are deleted from whole or by uid. Each call gets its database
 * from SQLiteOpenHelper, which keeps the opened connection for reuse.
 */
package com.ml.cloudeye.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ml.cloudeye.model.DeviceRecord;

import java.util.ArrayList;

/**
 * The app's SQLite store: the added devices, their alarm records, server addresses and alarm
 * rules.
 */
public class CloudEyeDB extends SQLiteOpenHelper {
    public static final String NAME = "cloudeye.db";

    public CloudEyeDB(Context context) {
        // Version 1; raising it makes the helper call onUpgrade, which leaves existing tables
        // unchanged.
        super(context, NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // uid is the key, so one row per device; state defaults to 0 and channum to 1 when an
        // insert leaves them out.
        db.execSQL("CREATE TABLE device (uid TEXT PRIMARY KEY, name TEXT, username TEXT, password TEXT,"
                + " state INTEGER DEFAULT 0, channum INTEGER DEFAULT 1)");
        // alarm and alarm_rule have no key, so one uid may have many rows and delete by uid
        // removes them all.
        db.execSQL("CREATE TABLE alarm (uid TEXT, time TEXT, type INTEGER)");
        db.execSQL("CREATE TABLE server_addr (uid TEXT PRIMARY KEY, addr TEXT)");
        db.execSQL("CREATE TABLE alarm_rule (uid TEXT, rule TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Marks every device offline until it logs in again. */
    public void updateDeviceRecordState() {
        // No WHERE clause, so every device row gets state 0.
        getWritableDatabase().execSQL("UPDATE device SET state = 0");
    }

    public ArrayList<DeviceRecord> getDeviceRecords() {
        return query(null, null);
    }

    public DeviceRecord getDeviceRecordByUid(String uid) {
        ArrayList<DeviceRecord> records = query("uid = ?", uid);
        // uid is the primary key, so there is at most one match; null when the device is not
        // stored.
        return records.isEmpty() ? null : records.get(0);
    }

    public int getDeviceRecordCount() {
        // Counts the rows without reading them into records.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "device");
    }

    public boolean checkDevReocrdByName(String name) {
        // True when at least one device has exactly this name; names are not unique, so several
        // may match.
        return !query("name = ?", name).isEmpty();
    }

    public void delDeviceRecord(String uid) {
        getWritableDatabase().delete("device", "uid = ?", new String[]{uid});
    }

    public void delAlarmRecords() {
        getWritableDatabase().delete("alarm", null, null);
    }

    public void delServerAddr4Dev(String uid) {
        getWritableDatabase().delete("server_addr", "uid = ?", new String[]{uid});
    }

    public void delAlarmRuleRecord(String uid) {
        getWritableDatabase().delete("alarm_rule", "uid = ?", new String[]{uid});
    }

    /**
     * With where and arg both null every row is returned; the indexes 0 to 5 read below follow
     * this projection's order, so both must change together.
     */
    private ArrayList<DeviceRecord> query(String where, String arg) {
        ArrayList<DeviceRecord> records = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("device",
                new String[]{"uid", "name", "username", "password", "state", "channum"},
                where, arg == null ? null : new String[]{arg}, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                records.add(new DeviceRecord(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getInt(4), cursor.getInt(5)));
            }
        } finally {
            // Closing in finally frees the cursor even when reading a row throws.
            cursor.close();
        }
        return records;
    }
}
