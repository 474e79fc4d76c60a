/*
 * Receives broadcasts from the notification service and turns incoming notifications into
 * account-removal requests. When the service starts, it registers with an app id and secret. When
 * a new notification arrives, it queries the notification provider for rows not yet in process
 * state 2, ordered by notification id, and reads each payload as JSON with an "email" field. A
 * matching email starts AccountRemovalService, and afterwards every fetched row is marked as state
 * 2. onReceive stores the context in mContext before any helper runs, and the helpers depend on
 * it.
 */
package com.motorola.ccc.sso.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.ccc.notification.NotificationsContent;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsReceiver extends BroadcastReceiver implements IMotorolaAccountSetup {
    private final static String TAG = "MotAcct.NotifRcvr";

    private final static String APP_ID = "YOUR_APP_ID";
    private final static String APP_SECRET = "YOUR_APP_SECRET";

    private Context mContext = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Must be set first: register, handleNewNotifications and requestAccountRemoval all use
        // mContext.
        mContext = context;

        // On CCE Indigo devices every action is ignored, including registration.
        if (BSUtils.isCCEIndigo(context)) {
            return;
        }

        String action = intent.getAction();
        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "got " + action);
        if ("com.motorola.ccc.notification.SERVICE_STARTED".equals(action)) {
            register();
        } else if ("com.motorola.notification.REGISTRATION_COMPLETE".equals(action)) {
            // NOP
            // don't care if success or failure
        } else if ("com.motorola.notification.NEW_NOTIFICATION".equals(action)) {
            handleNewNotifications();
        }
    }

    private void register() {
        Log.d(TAG, "register");

        Intent regRequest = new Intent("com.motorola.notification.REGISTRATION");

        regRequest.putExtra("appid", APP_ID);
        regRequest.putExtra("appSecret", APP_SECRET);

        // Limiting the broadcast to the notification service package means only that package
        // receives the app secret.
        regRequest.setPackage("com.motorola.ccc.notification");

        BSUtils.sendBroadcast(mContext, regRequest);
    }

    private void handleNewNotifications() {
        Uri.Builder uriBuilder =
            NotificationsContent.CONTENT_URI.buildUpon()
                .appendQueryParameter("appid", APP_ID)
                .appendQueryParameter("appSecret", APP_SECRET);

        ContentResolver cr = mContext.getContentResolver();
        // Selects rows whose process state is not 2, the value markProcessed writes, so rows
        // already handled are not read again.
        Cursor cursor = cr.query(uriBuilder.build(),
                new String[] {
                    "_ID", // 0
                    "NOTIFICATION_ID", // 1
                    "NOTIFICATION_PAYLOAD" }, // 2
                "NOTIFICATION_PROCESS_STATE" + " != ?",
                new String[] {
                    Integer.toString(2) },
                    "NOTIFICATION_ID" + " ASC");

        if (cursor != null) {
            Log.d(TAG, "got " + cursor.getCount() + " notification(s)");

            if (cursor.moveToFirst()) {
                byte payload[] = null;
                do {
                    // Each row is handled in its own try, so one bad payload is logged and the
                    // loop continues to the next row.
                    try {
                        payload = cursor.getBlob(2);

                        processMessage(cursor.getLong(1), payload);
                    } catch(Exception e) {
                        Log.e(TAG, "got " + e);
                    }
                } while (cursor.moveToNext());

                // Runs after the loop, so every fetched row is marked, including rows whose
                // processing threw.
                markProcessed(uriBuilder.build(), cursor, 0);
            }
            cursor.close();
        }
    }

    private void markProcessed(Uri uri, Cursor cursor, int columnIndexId) {
        // Rewinds the cursor, which the processing loop left past its last row.
        if (cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("NOTIFICATION_PROCESS_STATE", 2);

            // Builds an IN list from the id column. Example: rows with ids 5 and 7 give "_ID IN
            // (5, 7)". The comma goes before every id except the first.
            StringBuilder where = new StringBuilder("_ID");
            where.append(" IN (");
            for (boolean first = true; ; first = false) {
                if (!first) {
                    where.append(", ");
                }
                where.append(cursor.getInt(columnIndexId));

                if (!cursor.moveToNext()) {
                    break;
                }
            }
            where.append(")");

            mContext.getContentResolver().update(uri, values, where.toString(), null);
        }
    }

    private void processMessage(long id, byte payload[]) {
        // Decodes the payload with the platform default charset.
        String message = (payload != null) ? new String(payload) : null;

        Log.d(TAG, "process notification (id=" + id + ")");
        try {
            JSONObject json = new JSONObject(message);
            // A missing "email" key throws JSONException, which is logged and leaves the account
            // alone.
            requestAccountRemoval(json.getString("email"));
        } catch(JSONException e) {
            Log.e(TAG, "got " + e);
        }
    }

    /**
     * Removal starts only when a Motorola account exists and its stored email equals the given
     * one, ignoring case.
     */
    private void requestAccountRemoval(String email) {
        if (TextUtils.isEmpty(email)) {
            Log.w(TAG, "email is not provided");
            return;
        }

        AccountManager am = AccountManager.get(mContext);
        Account account = MotorolaAccountUtility.Utils.getAccount(am);
        if (account != null &&
            email.equalsIgnoreCase(MotorolaAccountUtility.Utils.getAccountEmail(am, account))) {

            AccountRemovalService.activate(mContext);
        } else {
            Log.w(TAG, account == null ? "account doesn't exist" : "email doesn't match");
        }
    }
}
