/*
 * Turns send-email intents into web-service requests and reports each outcome to the caller by
 * broadcast. A SEND_EMAIL intent is combined with account, locale and config values into a
 * request, then checked, forwarded and remembered in mRequests under its id. The matching
 * WS_RESPONSE intent later removes that entry and relays the status and body to the caller's
 * responseAction. The nested Receiver routes broadcasts into the service. setWaitEnabled is
 * switched on only after a request is actually sent, and off only once its response has been
 * matched.
 */
package com.motorola.ccc.cce.email;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.ccc.cce.CCEUtils;
import com.motorola.ccc.cce.Manifest;
import com.motorola.ccc.sso.accounts.AccountException;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.ccc.util.WaitableIntentService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Service for sending email requests through the web-services.
 *
 */
public class EmailService extends WaitableIntentService {
    private static final String TAG = "EmailService";
    private static boolean DEBUG() {
            return Log.isLoggable(TAG, Log.DEBUG);
    }

    // API actions
    private static final String ACTION_SEND_EMAIL = "com.motorola.ccc.cce.email.action.SEND_EMAIL";
    private static final String ACTION_WS_RESPONSE = "com.motorola.ccc.cce.email.action.SEND_EMAIL_WS_RESPONSE";

    // result codes
    protected final static int ERROR_OK = 0;
    /**
     * ERROR_NOT_READY is what sendRequest reports when a request with the same id is still
     * outstanding.
     */
    protected final static int ERROR_BAD_REQUEST = -1;
    protected final static int ERROR_NOT_READY = -2;
    protected final static int ERROR_BAD_RESPONSE = -3;

    /**
     * Outstanding requests keyed by request id. An entry lives from a successful send until
     * handleResponse removes it, and exists only in this service instance.
     */
    private Map<String, SendEmailWS.Request> mRequests = new HashMap<String, SendEmailWS.Request>();

    public EmailService() {
        super(EmailService.class.getSimpleName());
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String action = intent.getAction();
        if (DEBUG())
            Log.d(TAG, "got " + action);

        if (ACTION_SEND_EMAIL.equals(action)) {
            // get user info from account
            String userId = null;
            String userToken = null;
            // A missing account or an AccountException leaves userId and userToken null. The
            // request is still built, and its own validity check decides whether it goes out.
            MotoAccountManager ama = MotoAccountManager.get(this);
            MotoAccount account = ama.getAccount();
            if (account != null) {
                try {
                    userId = account.getUserId();
                    userToken = account.getProviderAuthToken();
                } catch (AccountException e) {
                    Log.e(TAG, "got " + e);
                }
            }

            // initialize and send the request
            SendEmailWS.Request request = new SendEmailWS.Request(
                    intent.getStringExtra("requestId"),
                    intent.getStringExtra("payload"),
                    intent.getStringExtra("responseAction"),
                    Locale.getDefault().toString(),
                    EmailUtils.Utils.getCarrier(),
                    EmailUtils.Utils.getAppId(),
                    EmailUtils.Utils.getAppSecret(),
                    userId,
                    userToken);

            // Rejected requests are answered immediately inside sendRequest, so waiting starts
            // only for forwarded ones.
            if (sendRequest(request)) {
                setWaitEnabled(true);
            }
        } else if (ACTION_WS_RESPONSE.equals(action)) {
            SendEmailWS.Response response = new SendEmailWS.Response(intent.getStringExtra("wsResponse"));
            if (handleResponse(response)) {
                setWaitEnabled(false);
            }
        }
    }

    private boolean sendRequest(SendEmailWS.Request request) {
        boolean sent = false;
        String reqId = request.getId();
        // A second request with an id already in flight is refused rather than overwriting the
        // stored one, so the first request's response still finds its caller.
        if (mRequests.containsKey(reqId)) {
            Log.w(TAG, "already have a request in progress with id=" + reqId);
            sendResult(request.getResponseAction(), reqId, ERROR_NOT_READY, null);
        } else if (!request.isValid()) {
            sendResult(request.getResponseAction(), reqId, request.getStatus(), null);
        } else {
            if (DEBUG())
                Log.d(TAG, "send request with id=" + reqId);

            // send the request on to BS
            EmailUtils.Utils.sendWSRequest(this, request.toString(), ACTION_WS_RESPONSE);

            // take a note of the request
            mRequests.put(reqId, request);
            sent = true;
        }
        return sent;
    }

    private boolean handleResponse(SendEmailWS.Response response) {
        String reqId = response.getId();
        // Responses are matched only by id. One without a stored request returns false and is
        // dropped without notifying anyone, and waiting stays on.
        if (!mRequests.containsKey(reqId)) {
            Log.w(TAG, "don't have a request matching id=" + reqId);
            return false;
        } else if (DEBUG()) {
            Log.d(TAG, "handle response with id=" + reqId);
        }

        // get and remove the original request
        SendEmailWS.Request request = mRequests.remove(reqId);

        // send result to caller
        sendResult(request.getResponseAction(), reqId, response.getStatus(),
                response.toString());

        return true;
    }

    private void sendResult(String respAction, String reqId, int status, String response) {
        // Without a reply action or id the caller cannot be addressed, so the result is only
        // logged. The response extra is null for locally rejected requests.
        if (TextUtils.isEmpty(respAction) || TextUtils.isEmpty(reqId)) {
            Log.w(TAG, "unable to send result, no response action or id provided");
        } else {
            if (DEBUG())
                Log.d(TAG, "send result with id=" + reqId + ", status=" + status);
            Intent result = new Intent(respAction);
            result.putExtra("requestId", reqId);
            result.putExtra("status", status);
            result.putExtra("response", response);
            // The route depends on device type: a plain broadcast from the proxy app, a
            // permission-guarded one otherwise, and a local broadcast on other devices. If neither
            // device check passes, nothing is sent.
            if (CCEUtils.isMotoDevice(this)) {
                if (CCEUtils.amIProxyApp(this)) {
                    BSUtils.sendBroadcast(this, result);

                } else {
                    BSUtils.sendPrivateBroadcast(this, result,
                            Manifest.permission.INTERACT_BLUR_SERVICE);

                }
            } else if (CCEUtils.isNonMotoDevice(this)) {
                BSUtils.sendLocalBroadcast(this, result);
            }
        }
    }

    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Points the intent at EmailService and starts it with action and extras intact, so
            // both SEND_EMAIL and web-service responses reach onHandleIntent.
            intent.setClass(context, EmailService.class);
            context.startService(intent);
        }
    }
}
