/*
 * Only in the proxy application, reacts to notification-service broadcasts. When the service
 * starts, it broadcasts a registration with the app credentials. When a new notification arrives,
 * it queries the provider for rows not yet in process state 2 and reads an "email" from each JSON
 * payload. It removes the account, with logout, through MotoAccountManager if that email matches
 * its login, and then sets every returned row to state 2 in one update.
 */
package com.motorola.ccc.sso.accounts;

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
import com.motorola.ccc.cce.CCEUtils;
import com.motorola.ccc.notification.NotificationsContent;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsReceiver extends BroadcastReceiver {

    private static final String TAG = "MotAcct.NotifHandler";

    /**
     * Set by each onReceive and read by every helper below, so the helpers only work when called
     * from inside onReceive.
     */
    private Context mContext = null;

    private static boolean DEBUG() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        mContext = context;

        // A broadcast reaching any other app is dropped before its action is read.
        if (!CCEUtils.amIProxyApp(context)) {
            Log.w(TAG, "should be only available in proxy application");
            return;
        }

        final String action = intent.getAction();
        if (DEBUG()) {
            Log.d(TAG, "got " + action);
        }

        if ("com.motorola.ccc.notification.SERVICE_STARTED".equals(action)) {
            register();
        } else if ("com.motorola.notification.REGISTRATION_COMPLETE".equals(action)) {
            // nothing to do
        } else if ("com.motorola.notification.NEW_NOTIFICATION".equals(action)) {
            handleNewNotifications();
        }
    }

    /**
     * Sent both as registration extras and as query parameters on the provider URI.
     */
    private static final String APP_ID = "YOUR_APP_ID";
    private static final String APP_SECRET = "YOUR_APP_SECRET";

    private void register() {
        if (DEBUG()) {
            Log.d(TAG, "register");
        }

        Intent intent = new Intent("com.motorola.notification.REGISTRATION");
        intent.putExtra("appid", APP_ID);
        intent.putExtra("appSecret", APP_SECRET);
        intent.setPackage("com.motorola.ccc.notification");
        BSUtils.sendBroadcast(mContext, intent);
    }

    private void handleNewNotifications() {
        final Uri uri = NotificationsContent.CONTENT_URI.buildUpon()
                .appendQueryParameter("appid", APP_ID)
                .appendQueryParameter("appSecret", APP_SECRET)
                .build();

        final ContentResolver cr = mContext.getContentResolver();
        final String[] projection = new String[] {
                "_ID",
                "NOTIFICATION_ID",
                "NOTIFICATION_PAYLOAD" };
        // Rows come back in ascending NOTIFICATION_ID order; the column indexes 0, 1 and 2 used
        // below follow this projection's order.
        final Cursor c = cr.query(uri, projection,
                "NOTIFICATION_PROCESS_STATE != ?",
                new String[] {
                    Integer.toString(2)
                },
                "NOTIFICATION_ID ASC");
        if (c == null) {
            return;
        }

        if (DEBUG()) {
            Log.d(TAG, "got " + c.getCount() + " notification(s)");
        }

        if (c.moveToFirst()) {
            do {
                // Column 1 is NOTIFICATION_ID, used only for logging; column 2 is the raw payload.
                final long id = c.getLong(1);
                final byte[] data = c.getBlob(2);
                try {
                    processMessage(id, data);
                } catch (Exception e) {
                    Log.e(TAG, "got " + e);
                }
            } while (c.moveToNext());

            // Runs after the loop and marks every returned row, including rows whose processing
            // threw, so none of them is queried again.
            markProcessed(uri, c, 0);
        }

        c.close();
    }

    /**
     * Rewinds the already-read cursor and builds a single IN clause from the given column. For _ID
     * values 3 and 7 the selection is "_ID IN (3, 7)". An empty cursor skips the update.
     */
    private void markProcessed(Uri uri, Cursor c, int column) {
        if (c.moveToFirst()) {
            final ContentValues cv = new ContentValues();
            cv.put("NOTIFICATION_PROCESS_STATE", 2);

            final StringBuilder selection = new StringBuilder("_ID");
            selection.append(" IN (");
            boolean first = true;
            do {
                if (!first) {
                    selection.append(", ");
                } else {
                    first = false;
                }
                selection.append(c.getInt(column));
            } while (c.moveToNext());
            selection.append(")");

            mContext.getContentResolver().update(uri, cv, selection.toString(), null);
        }
    }

    private void processMessage(long id, byte[] data) {
        final String body = (data != null) ? new String(data) : null;

        Log.i(TAG, "process notification (id=" + id + ")");

        try {
            // A payload without an "email" field throws JSONException, which is only logged here.
            final String login = new JSONObject(body).getString("email");
            requestAccountRemoval(login);
        } catch (JSONException e) {
            Log.e(TAG, "got " + e);
        }
    }

    private void requestAccountRemoval(String login) {
        if (TextUtils.isEmpty(login)) {
            Log.w(TAG, "login is not provided");
            return;
        }

        final MotoAccountManager am = MotoAccountManager.get(mContext);
        final MotoAccount account = am.getAccount();

        try {
            // With no account, the exception is thrown and caught just below, only to log its
            // message.
            if (account == null) {
                throw new AccountNotFoundException();
            } else if (login.equalsIgnoreCase(account.getLogin())) {
                am.requestAccountRemovalWithLogout();
            } else {
                Log.w(TAG, "login doesn't match");
            }
        } catch (AccountNotFoundException e) {
            Log.w(TAG, e.getMessage());
        }
    }

}
