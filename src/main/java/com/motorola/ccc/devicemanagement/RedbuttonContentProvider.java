/*
 * Stores settings in one SQLite table that the helper opens when it is first used. query, insert,
 * update and delete pass their arguments straight to that table, ignoring the uri, and each write
 * notifies observers of CONTENT_URI. The UNIQUE setting column together with replace-on-conflict
 * is what makes a repeated insert overwrite.
 */
package com.motorola.ccc.devicemanagement;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The red-button settings: one row per setting path (brb_setting) with its value (brb_value), as
 * NotificationActivity applies them. Inserting a setting again replaces its value. Feature apps
 * read their rows with READ_BRBSETTINGS.
 */
public class RedbuttonContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.motorola.ccc.devicemanagement.redbutton";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/settings");

    private static final String TABLE = "brb_settings";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // Schema version 1; with an empty upgrade, a version bump leaves the existing table as it
        // is.
        mHelper = new SQLiteOpenHelper(getContext(), "redbutton.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " brb_setting TEXT UNIQUE, brb_value TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Replacing deletes the old row and inserts a new one, so the returned id changes:
        // inserting the same brb_setting twice leaves one row with a higher _id. A failed insert
        // returns -1, which ends up in the returned Uri.
        long id = mHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        // Sent on every write, even when no row changed.
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any uri.
        return null;
    }
}
