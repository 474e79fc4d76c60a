/*
 * Stores one marketing opt-in choice and keeps trying to deliver it to a web service across
 * broadcasts and reboots. All task state (email, names, opt-in flag, pending request id, error
 * count, network-wait flag) lives in a private preference file, so each onReceive call works from
 * what is stored. An opt-in intent replaces that state. Connectivity, provisioning, boot and
 * response broadcasts update it and fall through to one shared check, which sends a request when
 * an email is cached and none is pending. A successful response, or too many failures, clears
 * everything.
 */
package com.motorola.ccc.cce.email;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.ccc.util.DataConnectivity;
import com.motorola.ccc.util.StringUtils;

public class ExternalOptInReceiver extends BroadcastReceiver {

    private static final String TAG = "Email.EXTMKTSERVICE";
    private static boolean DEBUG() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }
    /* Maximum retries before task fails */
    private static final int MAX_RETRIES = 5;
    /* Action to trigger the receiver with */
    private static final String ACTION_EXTERNAL_MARKETOPTIN =
            "com.motorola.ccc.cce.email.action.EXTERNAL_MARKETOPTIN";
    private static final String ACTION_MARKETOPTIN_RESPONSE =
            "com.motorola.ccc.cce.email.action.EXTERNAL_MARKETOPTIN_RESPONSE";

    /* task data shared pref file name */
    private static final String PREFS_NAME = "ExternalMarketOptIn";
    /* user's first name */
    private static final String KEY_FIRST_NAME = "MarketOptIn:firstName";
    /* user's last name */
    private static final String KEY_LAST_NAME = "MarketOptIn:lastName";
    /* user's email address */
    private static final String KEY_EMAIL = "MarketOptIn:email";
    /* user's opt-in state */
    private static final String KEY_OPTIN = "MarketOptIn:optin";
    /* pending request ID */
    private static final String KEY_REQ_ID = "MarketOptIn:reqId";
    /* error counter */
    private static final String KEY_ERR_COUNT = "MarketOptIn:errCount";
    /* waiting for a connection */
    private static final String KEY_NO_CONN = "MarketOptIn:noConn";

    /**
     * Both are set at the start of each onReceive and used by every helper below, so those helpers
     * only work within that call.
     */
    private Context mContext;
    private SharedPreferences mPref;
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            Log.e(TAG, "Null Intent or Action");
            return;
        }
        String action = intent.getAction();
        if (DEBUG()){
            Log.d(TAG, "received " + action);
        }

        mContext = context;
        mPref = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (ACTION_EXTERNAL_MARKETOPTIN.equals(action)) {
                // Both extras must be present, while firstName and lastName are optional and may
                // be stored as null.
                if (!intent.hasExtra("email") || !intent.hasExtra("optin")) {
                    Log.e(TAG, "no email or opt-in state provided, ignore");
                    return;
                }
                String email = intent.getStringExtra("email");
                // The extra's presence was checked above, so the config default only applies when
                // optin exists but is not a boolean.
                boolean optin = intent.getBooleanExtra("optin", EmailUtils.Utils.getOptInDefault());
                String firstName = intent.getStringExtra("firstName");
                String lastName = intent.getStringExtra("lastName");
                /* Clear any previous state */
                resetState();
                /* Cache all the new data locally */
                setEmail(email);
                // State was reset just before, so a new opt-in starts with a fresh retry budget
                // and no pending id. A late reply to the earlier request then no longer matches
                // and is ignored.
                setOptIn(optin);
                setFirstName(firstName);
                setLastName(lastName);

                Log.i(TAG,"email: " + StringUtils.obfuscate(email) + " opt-in state: " + optin);

        } else if ("com.motorola.blur.service.blur.Actions.SERVICES_STARTED".equals(action)) {
          /* Clear any pending request on boot */
            setPendingRequestId(null);
        } else if ("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY".equals(action)) {
            // Connectivity changes matter only while a send is postponed for lack of network.
            // Otherwise the broadcast returns before reaching the send check.
            if (!isWaitingForNetwork()) {
                return;
            }
            boolean hasConn = intent.getBooleanExtra("com.motorola.blur.service.blur.pm.connectivity", false);
            if (!hasConn) {
                if (DEBUG())
                    Log.d(TAG, "no connection, postpone");
                return;
            }
            // Clearing the flag and falling through lets the send check below retry now that a
            // connection is reported.
            stopWaitingForNetwork();
        } else if ("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE_RESPONSE".equals(action)) {
            // Nothing is updated here. The broadcast only reaches the send check below, which
            // retries a send postponed for lack of a device id.
            if (DEBUG()) {
                Log.d(TAG, "Device Provisioned, continue processing");
            }
        } else if (ACTION_MARKETOPTIN_RESPONSE.equals(action)) {
            /* Response from ws is received. */
            ExternalOptInWS.Response resp = new ExternalOptInWS.Response(
                                                intent.getStringExtra("wsResponse"));
            // The id must equal the stored pending id, so a reply to a replaced or cleared request
            // is dropped.
            String reqId = resp.getId();
            if (DEBUG())
                Log.d(TAG, "handle response with id = " + reqId);
            /* Expecting the response with the request ID that is being waited */
            if (TextUtils.isEmpty(reqId) || !TextUtils.equals(reqId, getPendingRequestId())) {
                Log.w(TAG, "got unexpected response, ignore");
                return;
            }
            /* On error, drop the pending request and count the failure */
            if (resp.hasHttpError() || resp.hasAppError()) {
                /* Clear the pending request ID */
                setPendingRequestId(null);
                /* Increment the error count */
                incrementErrorCount();
            } else {
                /* Remove the cache contents in case of success
                Clean and delete all the other variable local storage */
                onComplete();
                // Success clears all state, so there is nothing left to send.
                return;
            }
        } else {
            // Unknown actions are logged but still fall through to the send check.
            Log.e(TAG, "Unknown Action " + action);
        }
        /* Do we have data ? And is there an outstanding request ? */
        if (hasUnprocessedData() && !hasPendingRequest()) {
            /* Send the request */
            try {
                // After an error response the pending id was cleared above, so this check leads
                // straight to a retry.
                sendRequest();
            } catch (CanceledException e) {
                Log.e(TAG, e.getMessage());
                // Cancellation, from too many errors or an invalid request, discards the cached
                // opt-in entirely.
                onComplete();
            }
        }
    }

    private void sendRequest() throws CanceledException {
        // For example, after six error responses the count is 6, which exceeds 5, so the task is
        // cancelled.
        if (getErrorCount() > MAX_RETRIES) {
            throw new CanceledException("max number of retries exceeded");
        }
        if (!DataConnectivity.isConnected(mContext)) {
            if (DEBUG()) Log.d(TAG, "no connection, postpone");
            // No pending id is stored, so the next connectivity broadcast reporting a connection
            // clears the flag and retries.
            startWaitingForNetwork();
            return;
        }

        /* if Device is not provisioned, don't send the request and postpone it */
        if (!isProvisioned()) {
            if (DEBUG()) {
                Log.d(TAG, "Device not provisioned, postpone");
            }
            // Nothing is recorded here. A later broadcast, such as the provision response,
            // retries.
            return;
        }

        ExternalOptInWS.Request req = new ExternalOptInWS.Request(Boolean.toString(getOptIn()),
                                            EmailUtils.Utils.getAppId(),
                                            getEmail(),
                                            EmailUtils.Utils.getDeviceId(),
                                            getFirstName(),
                                            getLastName());
        // An invalid request cancels the task at once instead of counting as an error.
        if (!req.isValid()) {
            throw new CanceledException("failed to generate valid request");
        }
        // Once stored as pending, this id blocks further sends until a matching response or a boot
        // broadcast clears it.
        String reqId = req.getId();
        if (DEBUG())
            Log.d(TAG, "send request with id= " + reqId);
        /* Send the request to the BlurService */
        EmailUtils.Utils.sendWSRequest(mContext, req.toString(), ACTION_MARKETOPTIN_RESPONSE);
        /* set the current pending request id */
        setPendingRequestId(reqId);
    }

    private void onComplete() {
        resetState();
    }

    /**
     * Removes every key this receiver writes, so hasUnprocessedData and hasPendingRequest both
     * become false.
     */
    private void resetState() {
        /* Clear all shared prefs */
        removeValue(KEY_EMAIL);
        removeValue(KEY_OPTIN);
        removeValue(KEY_FIRST_NAME);
        removeValue(KEY_LAST_NAME);
        removeValue(KEY_ERR_COUNT);
        removeValue(KEY_REQ_ID);
        removeValue(KEY_NO_CONN);
    }

    // Local Setters/Getters
    private void setEmail(String email) {
        setValue(KEY_EMAIL, email);
    }

    private String getEmail() {
        return getValue(KEY_EMAIL, null);
    }

    private void setOptIn(boolean optin) {
        setValue(KEY_OPTIN, optin);
    }

    private boolean getOptIn() {
        // If the flag was never stored, the configured default is used, which is false unless the
        // config holds true.
        return getValue(KEY_OPTIN, EmailUtils.Utils.getOptInDefault());
    }

    private String getFirstName() {
        return getValue(KEY_FIRST_NAME, null);
    }

    private void setFirstName(String firstname) {
        setValue(KEY_FIRST_NAME, firstname);
    }

    private String getLastName() {
        return getValue(KEY_LAST_NAME, null);
    }

    private void setLastName(String lastname) {
        setValue(KEY_LAST_NAME, lastname);
    }

    private boolean hasUnprocessedData() {
        // The cached email alone marks an unsent task; the names and opt-in flag are not checked.
        return !TextUtils.isEmpty(getEmail());
    }

    private void incrementErrorCount() {
        // A missing count reads as 0, so the first failure stores 1.
        int errCnt = getErrorCount();
        errCnt ++;
        setValue(KEY_ERR_COUNT, errCnt);
    }

    private int getErrorCount() {
        return getValue(KEY_ERR_COUNT, 0);
    }

    private void setPendingRequestId(String reqId) {
        // A null id is passed to putString, which the preference editor treats as removing the
        // key, so hasPendingRequest becomes false.
        setValue(KEY_REQ_ID, reqId);
    }

    private String getPendingRequestId() {
        return getValue(KEY_REQ_ID, null);
    }

    private boolean hasPendingRequest() {
        return !TextUtils.isEmpty(getPendingRequestId());
    }

    private void startWaitingForNetwork() {
        // Only a connected connectivity broadcast or resetState clears this flag.
        setValue(KEY_NO_CONN, true);
    }

    private void stopWaitingForNetwork() {
        removeValue(KEY_NO_CONN);
    }

    private boolean isProvisioned() {
        return !TextUtils.isEmpty(EmailUtils.Utils.getDeviceId());
    }

    private boolean isWaitingForNetwork() {
        return getValue(KEY_NO_CONN,false);
    }


    /*
     * Shared Preferences operations
     */
    private boolean getValue(String key, boolean defValue) {
        // These helpers read and write mPref directly, so onReceive must have set it first.
        return mPref.getBoolean(key, defValue);
    }

    private void setValue(String key, boolean value) {
        mPref.edit().putBoolean(key, value).apply();
    }

    private int getValue(String key, int defValue) {
        return mPref.getInt(key, defValue);
    }

    private void setValue(String key, int value) {
        mPref.edit().putInt(key, value).apply();
    }

    private String getValue(String key, String defValue) {
        return mPref.getString(key, defValue);
    }

    private void setValue(String key, String value) {
        mPref.edit().putString(key, value).apply();
    }

    private void removeValue(String key) {
        mPref.edit().remove(key).apply();
    }

    /**
     * Signals that the task should be abandoned. onReceive catches it and clears all state.
     */
    private static class CanceledException extends Exception {
        public CanceledException(String msg) {
            super(msg);
        }
    }
}
