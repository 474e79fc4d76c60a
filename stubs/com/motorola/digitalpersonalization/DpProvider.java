// Stand-in for the digital-personalization app's bootstrap provider (content://com.motorola.digitalpersonalization.dpprovider/bootstrap, columns bootstrap_id, bootstrap_secret).
package com.motorola.digitalpersonalization;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class DpProvider extends ContentProvider {
    public static final String AUTHORITY = "com.motorola.digitalpersonalization.dpprovider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/bootstrap");

    private ContentValues mBootstrap;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The one bootstrap the app got at its set-up, or no row. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : new String[] {"bootstrap_id", "bootstrap_secret"};
        MatrixCursor c = new MatrixCursor(columns);
        if (mBootstrap != null) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = mBootstrap.get(columns[i]);
            }
            c.addRow(row);
        }
        return c;
    }

    /** Stores the bootstrap (bootstrap_id, bootstrap_secret), replacing the one before. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        mBootstrap = new ContentValues(values);
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int n = mBootstrap != null ? 1 : 0;
        mBootstrap = null;
        return n;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.item/bootstrap";
    }
}
