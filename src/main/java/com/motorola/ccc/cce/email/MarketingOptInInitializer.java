/*
 * Receives broadcasts so that, once the device is provisioned, it fetches the default marketing
 * opt-in state, stores it and then disables itself. Each broadcast resets or clears state, waits,
 * or consumes a reply, and every branch that does not return ends by calling sendRequest when no
 * request is pending. State survives between broadcasts only through three preference keys: a
 * failure count, the id of the request in flight, and a flag meaning a send was put off for lack
 * of network. onComplete runs on success, after too many failures, when no valid request can be
 * built, or when this is not the proxy app; it clears those keys and disables the component.
 */
package com.motorola.ccc.cce.email;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.DeviceInfo;
import com.motorola.ccc.cce.CCEUtils;
import com.motorola.ccc.util.DataConnectivity;
import com.motorola.ccc.util.PackageUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketingOptInInitializer extends BroadcastReceiver {
    private static final String TAG = "Email.M7gOptInInit";

    private static final String ACTION_WS_RESPONSE =
        "com.motorola.ccc.cce.email.action.GET_M7G_DEFAULT_OPTIN_WS_RESPONSE";
    private static final String KEY_ERR_COUNT = "getDefOptIn:errCount";
    private static final String KEY_REQ_ID = "getDefOptIn:reqId";
    private static final String KEY_NO_CONN = "getDefOptIn:noConn";
    private static final int MAX_RETRIES = 5;

    /**
     * Set at the start of each onReceive; every helper reads and writes preferences through it, so
     * none may run before it is set.
     */
    private Context mContext;

    static private boolean DEBUG() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;

        if (!CCEUtils.amIProxyApp(mContext)) {
            Log.w(TAG, "not proxy app, shutting down");
            // Disabling the receiver here keeps it from being woken again by any of these actions.
            onComplete(null);
            return;
        }

        String action = intent.getAction();
        if (DEBUG()) {
            Log.d(TAG, "received " + action);
        }

        if ("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE_RESPONSE".equals(action)) {
            String error = intent.getStringExtra("com.motorola.blur.service.blur.deviceprovisioning.error");
            if (DEBUG()) {
                Log.d(TAG, "provisioning status: " + error);
            }

            // A successful provisioning result starts over with zero failures, no pending id and
            // no network flag, so the code below sends a fresh request.
            if ("ERROR_OK".equals(error)) {
                resetState();
            } else {
                if (DEBUG()) {
                    Log.d(TAG, "device not provisioned, postpone");
                }
                // do not send the request yet
                return;
            }
        } else if ("com.motorola.blur.service.blur.Actions.SERVICES_STARTED".equals(action)) {
            // Dropping the pending id lets a new request go out; a late reply carrying the old id
            // then fails the match below and is ignored.
            if (EmailUtils.Utils.isDeviceProvisioned()) {
                // clear any pending request so a new one is sent
                setPendingRequestId(null);
            } else {
                if (DEBUG()) {
                    Log.d(TAG, "device not provisioned, postpone");
                }
                return;
            }
        } else if ("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY".equals(action)) {
            if (!isWaitingForNetwork()) {
                return; // ignored since no request is waiting for network
            }

            boolean connected =
                intent.getBooleanExtra("com.motorola.blur.service.blur.pm.connectivity",
                                       false);
            if (!connected) {
                if (DEBUG()) {
                    Log.d(TAG, "no connection, postpone");
                }
                // do not send the request yet
                return;
            }

            // The flag is cleared before falling through, so sendRequest can set it again if the
            // connection is gone by the time it checks.
            stopWaitingForNetwork();
        } else if (ACTION_WS_RESPONSE.equals(action)) {
            // get optin default
            GetDefaultOptInWS.Response response =
                new GetDefaultOptInWS.Response(intent.getStringExtra("wsResponse"));
            String reqId = response.getId();

            if (DEBUG()) {
                Log.d(TAG, "handle response with id=" + reqId);
            }

            // Matching against the stored id discards replies to requests that a newer one has
            // replaced, and any reply that arrives when nothing is pending.
            if (TextUtils.isEmpty(reqId)
                || !TextUtils.equals(reqId, getPendingRequestId())) {
                // not the response to the pending request. log and ignore.
                Log.w(TAG, "got unexpected response, ignore");
                return;
            }
            // On failure the pending id is cleared and the count raised, then control falls
            // through and sends a retry at once.
            if (response.hasHttpError() || response.hasAppError()) {
                setPendingRequestId(null);
                incrementErrorCount();
            } else {
                // got the default opt-in state; this is the last step in initialization
                onComplete(response.getOptIn());
                return;
            }
        }

        // Reached by every branch that did not return; a pending id means a reply is still
        // awaited, so no second request is sent.
        if (!hasPendingRequest()) {
            sendRequest();
        }
    }

    private void sendRequest() {
        // The test is strictly greater than, so a fresh start sends up to six requests: counts 0
        // through 5 each allow a send, and the sixth failure raises the count to 6 and ends the
        // flow with no default stored.
        if (getErrorCount() > MAX_RETRIES) {
            Log.e(TAG, "max number of retries exceeded");
            onComplete(null);
            return;
        }

        if (!DataConnectivity.isConnected(mContext)) {
            if (DEBUG()) {
                Log.d(TAG, "no connection, postpone");
            }
            // postpone and try when polling mgr signals connection is up
            startWaitingForNetwork();
            return;
        }

        String imei = "";
        String mcc = "";
        String mnc = "";
        try {
            // A JSONException from any get leaves that value and the ones after it at their
            // initial empty strings, and the request is still attempted.
            JSONObject devInfo = DeviceInfo.getDeviceInfoJsonObj(false);
            // drop a non-numeric IMEI
            imei = devInfo.get("imei").toString();
            if (!imei.matches("[0-9]+"))
                imei = null;
            mcc = devInfo.get("mcc").toString();
            // A placeholder for an unavailable network code becomes null, so GetDefaultOptInWS
            // leaves that parameter out.
            if (mcc.equals("MCC_NOT_AVAILABLE"))
                mcc = null;
            mnc = devInfo.get("mnc").toString();
            if (mnc.equals("MNC_NOT_AVAILABLE"))
                mnc = null;
        } catch (JSONException e) {
            if (DEBUG()) {
                Log.e(TAG, " Error while extracting json values" + e);
            }
        }

        GetDefaultOptInWS.Request request =
            new GetDefaultOptInWS.Request(EmailUtils.Utils.getCountry(),
                                          EmailUtils.Utils.getAppId(),
                                          imei,
                                          mcc,
                                          mnc);
        // Without a country code or app id no request can be built, so the flow ends as it does
        // after the last retry, with no default stored.
        if (!request.isValid()) {
            onComplete(null);
            return;
        }
        String reqId = request.getId();
        if (DEBUG()) {
            Log.d(TAG, "send request with id=" + reqId);
        }
        EmailUtils.Utils.sendWSRequest(mContext, request.toString(), ACTION_WS_RESPONSE);
        // A reply is accepted only when its id matches the one stored here.
        setPendingRequestId(reqId);
    }

    private void onComplete(String optIn) {
        // An empty or null optIn skips the settings update, but state is still reset and the
        // receiver disabled, so the flow does not run again until the component is enabled again.
        if (!TextUtils.isEmpty(optIn)) {
            Log.i(TAG, "update config with default opt-in state: " + optIn);
            EmailUtils.Utils.setOptInDefault(optIn);
            BSUtils.sendBroadcast(mContext, new Intent("com.motorola.cce.Actions.CCE_SETTINGS_UPDATED"));
        }

        resetState();

        // disable ourselves
        PackageUtils.setComponentEnabled(mContext,
                                         new ComponentName(mContext, MarketingOptInInitializer.class),
                                         false);
    }

    private void resetState() {
        EmailUtils.Prefs.removeValue(mContext, KEY_ERR_COUNT);
        EmailUtils.Prefs.removeValue(mContext, KEY_REQ_ID);
        EmailUtils.Prefs.removeValue(mContext, KEY_NO_CONN);
    }

    private void incrementErrorCount() {
        int errCount = getErrorCount();
        // The prefix increment stores the new count, e.g. a stored 2 becomes 3.
        EmailUtils.Prefs.setValue(mContext, KEY_ERR_COUNT, ++ errCount);
    }

    private int getErrorCount() {
        return EmailUtils.Prefs.getValue(mContext, KEY_ERR_COUNT, 0);
    }

    private void setPendingRequestId(String id) {
        EmailUtils.Prefs.setValue(mContext, KEY_REQ_ID, id);
    }

    private String getPendingRequestId() {
        return EmailUtils.Prefs.getValue(mContext, KEY_REQ_ID, null);
    }

    private boolean hasPendingRequest() {
        // An empty id counts as none, which is how setPendingRequestId(null) clears it.
        return !TextUtils.isEmpty(getPendingRequestId());
    }

    private void startWaitingForNetwork() {
        EmailUtils.Prefs.setValue(mContext, KEY_NO_CONN, true);
    }

    private void stopWaitingForNetwork() {
        EmailUtils.Prefs.removeValue(mContext, KEY_NO_CONN);
    }

    private boolean isWaitingForNetwork() {
        // Defaults to false when the key was never set or has been removed.
        return EmailUtils.Prefs.getValue(mContext, KEY_NO_CONN, false);
    }
}
