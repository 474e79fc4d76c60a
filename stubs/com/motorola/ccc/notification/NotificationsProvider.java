// Stand-in for the notification app's (com.motorola.ccc.notification) provider: the notifications it received, and NEW_NOTIFICATION for each new one.
package com.motorola.ccc.notification;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class NotificationsProvider extends ContentProvider {
    private static final String TABLE = "notifications";
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE " + TABLE + " (_ID INTEGER PRIMARY KEY AUTOINCREMENT, NOTIFICATION_ID INTEGER,"
                + " NOTIFICATION_PAYLOAD BLOB, NOTIFICATION_PROCESS_STATE INTEGER DEFAULT 0)");
        return true;
    }

    /** Each app reads with its app id and secret; rows are those the notification service got. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        checkApp(uri);
        return mDb.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** A notification arrives from the cloud: it is kept and announced. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insert(TABLE, null, values);
        getContext().sendBroadcast(new Intent("com.motorola.notification.NEW_NOTIFICATION"));
        return ContentUris.withAppendedId(NotificationsContent.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkApp(uri);
        return mDb.update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(TABLE, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static void checkApp(Uri uri) {
        if (uri.getQueryParameter("appid") == null || uri.getQueryParameter("appSecret") == null) {
            throw new SecurityException("appid and appSecret are required");
        }
    }
}
