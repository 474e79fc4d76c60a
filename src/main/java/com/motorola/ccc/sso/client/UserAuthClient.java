/*
 * Sends authentication requests to a service and carries the service's responses back. Each public
 * request method builds a request object, passes it to sendServiceRequest, and returns it so the
 * caller can later pair an incoming response through matches. A null return means validation
 * failed and nothing was sent. Requests leave wrapped inside a broadcast with a fixed action.
 * Responses go out through BSUtils.sendLocalBroadcast and reach receivers registered through
 * registerResponseReceiver.
 */
package com.motorola.ccc.sso.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.ccc.cce.CCEUtils;
import com.motorola.ccc.sso.accounts.MotoAccount;

public class UserAuthClient {

    /**
     * Evaluated on each call, so a log level changed at runtime takes effect on the next message.
     */
    private static boolean VERBOSE() {
        return Log.isLoggable(TAG, Log.VERBOSE);
    }

    private static final String TAG = "UserAuthClient";

    private Context mContext;

    public UserAuthClient(Context context) {
        mContext = context;
    }

    /**
     * Returns null when validation fails, for example on an empty login or password or a missing
     * user name; the caller gets no exception.
     */
    public CreateUser.Request createUser(String userName, String login, String password) {
        final CreateUser.Request request = new CreateUser.Request(userName, login, password);
        return sendServiceRequest(request) ? request : null;
    }

    public CreateUser.Request createUser(String login, String providerAuthToken, MotoAccount.Provider provider) {
        final CreateUser.Request request = new CreateUser.Request(login, providerAuthToken, provider);
        return sendServiceRequest(request) ? request : null;
    }

    public LoginUser.Request loginUser(String login, String password) {
        final LoginUser.Request request = new LoginUser.Request(login, password);
        return sendServiceRequest(request) ? request : null;
    }

    public LoginUser.Request loginUser(String login, String providerAuthToken, MotoAccount.Provider provider) {
        final LoginUser.Request request = new LoginUser.Request(login, providerAuthToken, provider);
        return sendServiceRequest(request) ? request : null;
    }

    public LogoutUser.Request logoutUser() {
        final LogoutUser.Request request = new LogoutUser.Request();
        return sendServiceRequest(request) ? request : null;
    }

    public SyncUserInfo.Request syncUserInfo() {
        final SyncUserInfo.Request request = new SyncUserInfo.Request();
        return sendServiceRequest(request) ? request : null;
    }

    public VerifyUser.Request verifyUser() {
        final VerifyUser.Request request = new VerifyUser.Request();
        return sendServiceRequest(request) ? request : null;
    }

    public ResetPassword.Request resetPassword(String login) {
        final ResetPassword.Request request = new ResetPassword.Request(login);
        return sendServiceRequest(request) ? request : null;
    }

    public ChangePassword.Request changePassword(String password, String newPassword) {
        final ChangePassword.Request request = new ChangePassword.Request(password, newPassword);
        return sendServiceRequest(request) ? request : null;
    }

    /**
     * Validates before building any Intent, so an invalid request is logged and dropped. A true
     * result only means the broadcast call was made, not that a response will arrive.
     */
    private boolean sendServiceRequest(BaseClient.Request request) {
        boolean res = false;
        if (BaseClient.Request.isValid(request)) {
            final Intent intent = new Intent("com.motorola.ccc.sso.action.USER_AUTH_SERVICE_REQUEST");
            // The request travels as a nested Intent under "requestIntent": the outer Intent's
            // action is the same for every request type, and the inner Intent carries the type's
            // own action and extras.
            intent.putExtra("requestIntent", request.toIntent());
            if (CCEUtils.amIProxyApp(mContext)) {
                // Proxy app: restrict the broadcast to holders of the blur service permission
                BSUtils.sendPrivateBroadcast(mContext, intent,
                        "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE");

            } else {
                BSUtils.sendPrivateBroadcast(mContext, intent);
            }
            res = true;
            if (VERBOSE()) Log.v(TAG, request + " sent");
        } else {
            Log.e(TAG, request + " is invalid, sending dropped");
        }
        return res;
    }

    /**
     * Response Intents carry their type's ACTION constant, so a filter on those constants selects
     * which responses reach the receiver.
     */
    public void registerResponseReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        BSUtils.registerLocalReceiver(mContext, receiver, filter);
    }

    public void unregisterResponseReceiver(BroadcastReceiver receiver) {
        BSUtils.unregisterLocalReceiver(mContext, receiver);
    }

    public boolean sendServiceResponse(BaseClient.Response response) {
        return sendServiceResponse(mContext, response);
    }

    /**
     * Static so that a responder holding only a Context can reply; a null or invalid response is
     * logged and returns false.
     */
    public static boolean sendServiceResponse(Context context, BaseClient.Response response) {
        boolean res = false;
        if (BaseClient.Response.isValid(response)) {
            BSUtils.sendLocalBroadcast(context, response.toIntent());
            res = true;
            if (VERBOSE()) Log.v(TAG, response + " sent");
        } else {
            Log.e(TAG, response + " is invalid, sending dropped");
        }
        return res;
    }
}
