/*
 * Stores a requested marketing opt-in state for an email address and submits it to a web service,
 * retrying until it succeeds or is cancelled. A submit broadcast saves the email and flag in
 * EmailUtils.Prefs. Later broadcasts re-enter onReceive and reach a shared tail: service start, a
 * regained connection, a login, or an error response. That tail calls sendRequest when an email is
 * stored and no request is in flight. sendRequest either postpones, cancels through
 * CanceledException, or sends a SetOptInWS request and records its id; a matching successful
 * response or a matching account removal wipes all stored state.
 */
package com.motorola.ccc.cce.email;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.ccc.sso.accounts.AccountNotFoundException;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.ccc.util.DataConnectivity;
import com.motorola.ccc.util.StringUtils;

public class MarketingOptInSubmitter extends BroadcastReceiver {

    private static final String TAG = "Email.M7gOptInSubmit";

    private static final int MAX_RETRIES = 5;

    /**
     * Passed to sendWSRequest as the action the reply is broadcast under, so replies come back
     * into onReceive through the last branch.
     */
    private static final String ACTION_WS_RESPONSE =
        "com.motorola.ccc.cce.email.action.SET_M7G_OPTIN_WS_RESPONSE";

    /**
     * All pending state lives in EmailUtils.Prefs under these five keys, not in fields; resetState
     * removes every one of them.
     */
    private static final String KEY_EMAIL   = "setOptIn:email";
    private static final String KEY_OPTIN   = "setOptIn:optin";
    private static final String KEY_REQ_ID  = "setOptIn:reqId";
    private static final String KEY_ERR_COUNT = "setOptIn:errCount";
    private static final String KEY_NO_CONN = "setOptIn:noConn";

    /**
     * Set at the start of each onReceive; every preference helper reads through it, so no helper
     * may run before that assignment.
     */
    private Context mContext;

    private static boolean DEBUG() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;

        String action = intent.getAction();

        if (DEBUG()) {
            Log.d(TAG, "received " + action);
        }

        // Both extras are required; resetState then discards any earlier email, error count,
        // pending id and network flag, so a new submission starts with zero errors and falls
        // through to the send step below.
        if ("com.motorola.ccc.cce.email.action.SUBMIT_M7G_OPTIN_STATE".equals(action)) {
            if (!intent.hasExtra("email") ||
                    !intent.hasExtra("optin")) {
                Log.w(TAG, "no email or opt-in state provided, ignore");
                return;
            }

            String email = intent.getStringExtra("email");
            boolean optin =
                intent.getBooleanExtra(
                    "optin", EmailUtils.Utils.getOptInDefault());
            resetState();
            setEmail(email);
            setOptIn(optin);
            Log.i(
                TAG,
                "email: " + StringUtils.obfuscate(email)
                    + " opt-in state: " + optin);
        } else if ("com.motorola.blur.service.blur.Actions.SERVICES_STARTED".equals(action)) {
            /* reset the pending request id so that a new request gets sent */
            setPendingRequestId(null);
        } else if ("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY".equals(action)) {
            // The connectivity broadcast only matters after sendRequest postponed for lack of
            // network and set the flag.
            if (!isWaitingForNetwork()) {
                /* we are not waiting for network, ignore this msg */
                return;
            }

            boolean connected =
                intent.getBooleanExtra("com.motorola.blur.service.blur.pm.connectivity", false);

            if (!connected) {
                if (DEBUG()) Log.d(TAG, "no connection, postpone");
                return;
            }

            // Clears the flag and falls through to send; if the device is offline again by then,
            // sendRequest sets the flag once more.
            stopWaitingForNetwork();
        } else if ("com.motorola.ccc.sso.action.ACCOUNT_LOGIN_CHANGED".equals(action)) {
            boolean authenticated =
                intent.getBooleanExtra("authenticated", false);
            // A postponement for a missing token or an unverified account sets no flag, so a
            // successful login falling through here is one way such a submission gets retried.
            if (!hasUnprocessedData() || !authenticated) {
                /* nothing to be done if the user logged out
                 * or if we have nothing to process
                 */
                return;
            }
        } else if ("com.motorola.ccc.sso.action.ACCOUNT_REMOVED".equals(action)) {
            if (hasUnprocessedData()) {
                String login = intent.getStringExtra("login");
                String email = getEmail();
                // Only removal of the account whose login equals the stored email, compared
                // ignoring case, cancels the submission; this branch never sends.
                if ((email == null) || !email.equalsIgnoreCase(login)) {
                    /* non-relevant account removed */
                    return;
                }
                onComplete();
            }
            return;
        } else if (ACTION_WS_RESPONSE.equals(action)) {
            SetOptInWS.Response response =
                new SetOptInWS.Response(intent.getStringExtra("wsResponse"));
            String id = response.getId();
            if (DEBUG()) {
                Log.d(TAG, "handle response with id=" + id);
            }

            // Only a reply carrying the id of the request now awaited is handled; replies to
            // superseded requests, and replies whose id could not be parsed, are dropped.
            if (TextUtils.isEmpty(id) || !TextUtils.equals(id, getPendingRequestId())) {
                Log.w(TAG, "got unexpected response, ignore");
                return;
            }

            // A parse failure leaves the status code at -1, which counts as an HTTP error, so a
            // malformed reply with a matching id is retried like a failed one.
            if (response.hasHttpError() || response.hasAppError()) {
                // Clearing the pending id makes hasPendingRequest false, so the tail below sends a
                // new request with a new id.
                setPendingRequestId(null);
                incrementErrorCount();
                /* fall through request sending in order to retry */
            } else {
                onComplete();
                return;
            }
        }

        // Any CanceledException abandons the submission entirely by wiping its stored state,
        // rather than leaving it for a later retry.
        if (hasUnprocessedData() && !hasPendingRequest()) {
            try {
                sendRequest();
            } catch (CanceledException e) {
                Log.e(TAG, e.getMessage());
                onComplete();
            }
        }
    }

    private static class CanceledException extends Exception {

        public CanceledException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Checks run in a fixed order: retry limit, account match, credentials, connectivity, then
     * request building. Only the last step stores a pending id. Each retry increments the count
     * first, so sends happen at counts 0 through 5 and the check throws when the count reaches 6.
     */
    private void sendRequest() throws CanceledException {
        if (getErrorCount() > MAX_RETRIES) {
            throw new CanceledException("max number of retries exceeded");
        }
        String email = getEmail();

        String userId;
        String userToken;
        MotoAccountManager am = MotoAccountManager.get(mContext);
        MotoAccount account = am.getAccount();

        try {
            if (account == null) {
                throw new AccountNotFoundException();
            }

            // NOTE: the requested email must match the current account.
            // If it doesn't, fail without retrying.
            String login = account.getLogin();
            if ((email == null) || !email.equalsIgnoreCase(login)) {
                throw new CanceledException("email doesn't match account");
            }

            // A missing token or an unverified account returns without changing any state, so a
            // later broadcast will try again.
            userId = account.getUserId();
            userToken = account.getCachedProviderAuthToken();
            if (TextUtils.isEmpty(userToken) || !account.isVerified()) {
                if (DEBUG()) {
                    Log.d(TAG, "account not authenticated or verified, postpone");
                }
                return;
            }
        } catch (AccountNotFoundException e) {
            throw new CanceledException(e.getMessage());
        }

        // Unlike the credential case, this postponement sets a flag, so the next connected
        // POLLINGMGR_CONNECTIVITY broadcast resumes sending.
        if (!DataConnectivity.isConnected(mContext)) {
            if (DEBUG()) Log.d(TAG, "no connection, postpone");
            startWaitingForNetwork();
            return;
        }

        // The opt-in flag is sent as the string "true" or "false".
        SetOptInWS.Request request = new SetOptInWS.Request(
            Boolean.toString(getOptIn()),
            EmailUtils.Utils.getAppId(),
            EmailUtils.Utils.getAppSecret(),
            userId, userToken);
        if (!request.isValid()) {
            throw new CanceledException("failed to generate valid request");
        }

        String id = request.getId();

        if (DEBUG()) {
            Log.d(TAG, "send request with id=" + id);
        }
        EmailUtils.Utils.sendWSRequest(mContext, request.toString(), ACTION_WS_RESPONSE);

        // Stored only after sending; while set, later broadcasts skip sending until a matching
        // reply or SERVICES_STARTED clears it.
        setPendingRequestId(id);
    }

    private void onComplete() {
        resetState();
    }

    private void resetState() {
        EmailUtils.Prefs.removeValue(mContext, KEY_EMAIL);
        EmailUtils.Prefs.removeValue(mContext, KEY_OPTIN);
        EmailUtils.Prefs.removeValue(mContext, KEY_ERR_COUNT);
        EmailUtils.Prefs.removeValue(mContext, KEY_REQ_ID);
        EmailUtils.Prefs.removeValue(mContext, KEY_NO_CONN);
    }

    private void setEmail(String value) {
        EmailUtils.Prefs.setValue(mContext, KEY_EMAIL, value);
    }

    private String getEmail() {
        return EmailUtils.Prefs.getValue(mContext, KEY_EMAIL, null);
    }

    private void setOptIn(boolean value) {
        EmailUtils.Prefs.setValue(mContext, KEY_OPTIN, value);
    }

    private boolean getOptIn() {
        return EmailUtils.Prefs.getValue(
            mContext, KEY_OPTIN, EmailUtils.Utils.getOptInDefault());
    }

    /**
     * A non-empty stored email is the sole marker of an unfinished submission.
     */
    private boolean hasUnprocessedData() {
        return !TextUtils.isEmpty(getEmail());
    }

    private void incrementErrorCount() {
        int errCount = getErrorCount();
        errCount++;
        EmailUtils.Prefs.setValue(mContext, KEY_ERR_COUNT, errCount);
    }

    private int getErrorCount() {
        return EmailUtils.Prefs.getValue(mContext, KEY_ERR_COUNT, 0);
    }

    private void setPendingRequestId(String value) {
        EmailUtils.Prefs.setValue(mContext, KEY_REQ_ID, value);
    }

    private String getPendingRequestId() {
        return EmailUtils.Prefs.getValue(mContext, KEY_REQ_ID, null);
    }

    private boolean hasPendingRequest() {
        return !TextUtils.isEmpty(getPendingRequestId());
    }

    private void startWaitingForNetwork() {
        EmailUtils.Prefs.setValue(mContext, KEY_NO_CONN, true);
    }

    private void stopWaitingForNetwork() {
        EmailUtils.Prefs.removeValue(mContext, KEY_NO_CONN);
    }

    private boolean isWaitingForNetwork() {
        return EmailUtils.Prefs.getValue(mContext, KEY_NO_CONN, false);
    }
}
