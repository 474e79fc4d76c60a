/*
 * Turns each client request into one web service call on MMApiWebService. In the callback it
 * updates the single MotoAccount through MotoAccountManager and the back-door setters, then
 * answers with the client response. getInstance creates one shared instance and shutdown clears
 * it. onStartCommand tries the request parsers in turn, and the first one that recognizes the
 * request runs its handler. Each handler checks its web request with isValid and, when that fails,
 * answers InvalidParamsError at once without calling the server. Login, create-user and logout
 * also send a legacy broadcast that carries the numeric status code.
 */
package com.motorola.ccc.sso.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.blur.service.blur.ws.MMApiWebService;
import com.motorola.ccc.sso.accounts.AccountNotFoundException;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.ccc.sso.accounts.Utils;
import com.motorola.ccc.sso.client.BaseClient;
import com.motorola.ccc.sso.client.ChangePassword;
import com.motorola.ccc.sso.client.CreateUser;
import com.motorola.ccc.sso.client.LoginUser;
import com.motorola.ccc.sso.client.LogoutUser;
import com.motorola.ccc.sso.client.ResetPassword;
import com.motorola.ccc.sso.client.SyncUserInfo;
import com.motorola.ccc.sso.client.UserAuthClient;
import com.motorola.ccc.sso.client.VerifyUser;

/**
 * Carries out the requests of UserAuthClient: each one becomes a web service request, and its
 * result is applied to the account and answered with the matching response. Requests arrive on
 * the main thread; the web service answers on its own threads.
 */
public class UserAuthService {
    private static final String TAG = Utils.LogTag.USER_AUTH + ".Service";

    /**
     * Passed to BSUtils.sendPrivateBroadcast with every legacy response.
     */
    private static final String PERMISSION = "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE";

    /** Responses of the older account screens, sent beside the client responses. */
    private static final String ACTION_LEGACY_NEW_SESSION = "com.motorola.blur.service.blur.accountsetup.newsession.resp";
    private static final String ACTION_LEGACY_LOGOUT = "com.motorola.blur.service.blur.accountsetup.logout.resp";
    /**
     * Extra key under which the legacy responses carry ErrorCodes.toValue().
     */
    private static final String KEY_LEGACY_STATUS_CODE = "statusCode";

    /**
     * Shared instance, read and written only under the class lock in getInstance and shutdown.
     */
    private static UserAuthService sInstance;

    private final Context mContext;
    private final MMApiWebService mWebService;

    /**
     * The arguments count only on the first call; later calls return the existing instance and
     * ignore env and webService until shutdown clears it.
     */
    public static synchronized UserAuthService getInstance(IPlatform env, MMApiWebService webService) {
        if (sInstance == null) {
            sInstance = new UserAuthService(env, webService);
        }
        return sInstance;
    }

    private UserAuthService(IPlatform env, MMApiWebService webService) {
        mContext = env.getContext();
        mWebService = webService;
    }

    public void shutdown() {
        synchronized (UserAuthService.class) {
            // The shared reference is cleared only if it still points here, so a newer instance
            // made after this one is left in place.
            if (sInstance == this) {
                sInstance = null;
            }
        }
        Log.i(TAG, "shut down");
    }

    /**
     * Takes the request out of the "requestIntent" extra. A request that fails its own checks has
     * no usable id, so it gets no response.
     */
    public void onStartCommand(Intent outer) {
        final Intent req = outer.getParcelableExtra("requestIntent");
        if (req == null) {
            Log.e(TAG, "no request in " + outer.getAction());
            return;
        }
        // Every fromIntent parses the same inner intent. A handler returns false only for a null
        // request, and || stops at the first true, so at most one handler runs, in this order. If
        // all seven parsers give null, the request is dropped.
        final boolean handled = createUser(CreateUser.Request.fromIntent(req))
                || loginUser(LoginUser.Request.fromIntent(req))
                || logoutUser(LogoutUser.Request.fromIntent(req))
                || syncUserInfo(SyncUserInfo.Request.fromIntent(req))
                || verifyUser(VerifyUser.Request.fromIntent(req))
                || resetPassword(ResetPassword.Request.fromIntent(req))
                || changePassword(ChangePassword.Request.fromIntent(req));
        if (!handled) {
            Log.e(TAG, "invalid request dropped: " + req.getAction());
        }
    }

    //-----------------------------------------------------------------------------------------------
    private boolean loginUser(final LoginUser.Request req) {
        if (req == null) {
            return false;
        }
        final String deviceId = mWebService.getDeviceId();
        // A Motorola login sends the password; any other provider sends its provider token
        // together with the provider.
        final LoginUserWS.Request wsReq = (req.getProvider() == MotoAccount.Provider.Motorola) ?
                new LoginUserWS.Request(req.getLogin(), req.getPassword(), deviceId) :
                new LoginUserWS.Request(req.getLogin(), req.getProviderAuthToken(), req.getProvider(), deviceId);
        if (!wsReq.isValid()) {
            // Invalid parameters are answered at once on this thread, with no token and no server
            // call; returning true still marks the request as handled.
            finishSession(req, ErrorCodes.InvalidParamsError, null);
            return true;
        }
        mWebService.initiateWebRequest(wsReq, new MMApiWebService.WSRequestCallback() {
            @Override
            public boolean handleResponse(MMApiWSResponse response) {
                final LoginUserWS.Response r = (LoginUserWS.Response) response;
                ErrorCodes error = r.getProcessedError();
                // On a server success the session is stored first, and a storage failure replaces
                // None in the answer.
                if (error == ErrorCodes.None) {
                    error = storeSession(req, r.getUserId(), r.getUserName(), r.getMotoAuthToken(), r.isVerified());
                }
                // The response's token goes out together with the final error code, followed by
                // the legacy new-session broadcast.
                finishSession(req, error, r.getMotoAuthToken());
                return true;
            }
        });
        return true;
    }

    private boolean createUser(final CreateUser.Request req) {
        if (req == null) {
            return false;
        }
        final String deviceId = mWebService.getDeviceId();
        // Same split as in loginUser: a Motorola account also sends the user name and password,
        // while other providers send login, provider token and provider.
        final CreateUserWS.Request wsReq = (req.getProvider() == MotoAccount.Provider.Motorola) ?
                new CreateUserWS.Request(req.getUserName(), req.getLogin(), req.getPassword(), deviceId) :
                new CreateUserWS.Request(req.getLogin(), req.getProviderAuthToken(), req.getProvider(), deviceId);
        if (!wsReq.isValid()) {
            finishSession(req, ErrorCodes.InvalidParamsError, null);
            return true;
        }
        mWebService.initiateWebRequest(wsReq, new MMApiWebService.WSRequestCallback() {
            @Override
            public boolean handleResponse(MMApiWSResponse response) {
                final CreateUserWS.Response r = (CreateUserWS.Response) response;
                ErrorCodes error = r.getProcessedError();
                if (error == ErrorCodes.None) {
                    // A newly created user is stored just as a login would be, which is why
                    // storeSession's LoginUser.Request parameter accepts this request.
                    error = storeSession(req, r.getUserId(), r.getUserName(), r.getMotoAuthToken(), r.isVerified());
                }
                finishSession(req, error, r.getMotoAuthToken());
                return true;
            }
        });
        return true;
    }

    /**
     * Creates the account from a new session, or refreshes it when it has the same login. An
     * account with another login stays, and the session is refused.
     */
    private ErrorCodes storeSession(LoginUser.Request req, String userId, String userName,
            String motoAuthToken, boolean verified) {
        final MotoAccountManager manager = MotoAccountManager.get(mContext);
        final MotoAccount account = manager.getAccount();
        // The provider token is kept only for accounts that do not use the Motorola provider.
        final boolean byProvider = req.getProvider() != MotoAccount.Provider.Motorola;
        try {
            if (account == null) {
                final MotoAccount.AccountData.Builder builder = new MotoAccount.AccountData.Builder(mContext)
                        .setProvider(req.getProvider())
                        .setLogin(req.getLogin())
                        .setUserName(userName)
                        .setUserId(userId)
                        .setMotoAuthToken(motoAuthToken)
                        .setVerified(verified);
                if (byProvider) {
                    builder.setProviderAuthToken(req.getProviderAuthToken());
                }
                // When the create fails, UnknownError is reported.
                if (!Utils.AccountBackDoor.createAccount(manager, builder.build())) {
                    return ErrorCodes.UnknownError;
                }
            } else if (req.getLogin().equalsIgnoreCase(account.getLogin())) {
                Utils.AccountBackDoor.setUserName(account, userName);
                Utils.AccountBackDoor.setVerified(account, verified);
                if (byProvider) {
                    manager.updateProviderAuthToken(account, req.getProviderAuthToken());
                }
                Utils.AccountBackDoor.setMotoAuthToken(account, motoAuthToken);
            } else {
                Log.w(TAG, "another account exists");
                // A device holds one account, so a different login is refused and the stored
                // account is left untouched.
                return ErrorCodes.AlreadyExists;
            }
        } catch (AccountNotFoundException e) {
            // Any of the account updates above that throws AccountNotFoundException ends up here.
            return ErrorCodes.AccountNotFound;
        }
        return ErrorCodes.None;
    }

    private void finishSession(LoginUser.Request req, ErrorCodes error, String motoAuthToken) {
        // The client response goes first and the legacy broadcast second, both carrying the same
        // error.
        UserAuthClient.sendServiceResponse(mContext, req.createResponse(error, motoAuthToken));
        sendLegacyResponse(ACTION_LEGACY_NEW_SESSION, error);
    }

    //-----------------------------------------------------------------------------------------------
    /**
     * Unlinks the device from the user on the server, then removes the account. A device that
     * was never provisioned has no link, so the account is removed at once.
     */
    private boolean logoutUser(final LogoutUser.Request req) {
        if (req == null) {
            return false;
        }
        final MotoAccountManager manager = MotoAccountManager.get(mContext);
        final MotoAccount account = manager.getAccount();
        try {
            if (account == null) {
                // A missing account goes through the catch below and is answered with
                // AccountNotFound.
                throw new AccountNotFoundException();
            }
            final String deviceId = mWebService.getDeviceId();
            if (TextUtils.isEmpty(deviceId)) {
                Utils.AccountBackDoor.removeAccount(manager);
                finishLogout(req, ErrorCodes.None);
                return true;
            }
            // The unlink needs the stored user id, the cached Moto token and the device id.
            final UnlinkUserWS.Request wsReq = new UnlinkUserWS.Request(account.getUserId(),
                    account.getCachedMotoAuthToken(), deviceId);
            if (!wsReq.isValid()) {
                finishLogout(req, ErrorCodes.InvalidParamsError);
                return true;
            }
            mWebService.initiateWebRequest(wsReq, new MMApiWebService.WSRequestCallback() {
                @Override
                public boolean handleResponse(MMApiWSResponse response) {
                    final ErrorCodes error = ((UnlinkUserWS.Response) response).getProcessedError();
                    // The account is removed only when the server confirms the unlink; on any
                    // error it stays, and the error is reported.
                    if (error == ErrorCodes.None) {
                        Utils.AccountBackDoor.removeAccount(manager);
                    }
                    finishLogout(req, error);
                    return true;
                }
            });
        } catch (AccountNotFoundException e) {
            finishLogout(req, ErrorCodes.AccountNotFound);
        }
        // Always true, because each path above sends its own response.
        return true;
    }

    private void finishLogout(LogoutUser.Request req, ErrorCodes error) {
        UserAuthClient.sendServiceResponse(mContext, req.createResponse(error));
        sendLegacyResponse(ACTION_LEGACY_LOGOUT, error);
    }

    //-----------------------------------------------------------------------------------------------
    /** Takes the user name and verification status from the server. */
    private boolean syncUserInfo(final SyncUserInfo.Request req) {
        if (req == null) {
            return false;
        }
        // The account is read once here, and the callback later updates this same object.
        final MotoAccount account = MotoAccountManager.get(mContext).getAccount();
        try {
            if (account == null) {
                throw new AccountNotFoundException();
            }
            final GetUserInfoWS.Request wsReq = new GetUserInfoWS.Request(account.getUserId(),
                    account.getCachedMotoAuthToken());
            if (!wsReq.isValid()) {
                reply(req.createResponse(ErrorCodes.InvalidParamsError));
                return true;
            }
            mWebService.initiateWebRequest(wsReq, new MMApiWebService.WSRequestCallback() {
                @Override
                public boolean handleResponse(MMApiWSResponse response) {
                    final GetUserInfoWS.Response r = (GetUserInfoWS.Response) response;
                    final ErrorCodes error = r.getProcessedError();
                    if (error != ErrorCodes.None) {
                        reply(req.createResponse(error));
                        return true;
                    }
                    try {
                        // changed is true when the server's name or verification status differs
                        // from the local one. For example, local Ann unverified against server Ann
                        // verified gives changed true, and only setVerified is called.
                        // TextUtils.equals treats two nulls as equal.
                        boolean changed = false;
                        if (!TextUtils.equals(r.getUserName(), account.getUserName())) {
                            Utils.AccountBackDoor.setUserName(account, r.getUserName());
                            changed = true;
                        }
                        if (r.isVerified() != account.isVerified()) {
                            Utils.AccountBackDoor.setVerified(account, r.isVerified());
                            changed = true;
                        }
                        reply(req.createResponse(ErrorCodes.None, changed));
                    } catch (AccountNotFoundException e) {
                        reply(req.createResponse(ErrorCodes.AccountNotFound));
                    }
                    return true;
                }
            });
        } catch (AccountNotFoundException e) {
            reply(req.createResponse(ErrorCodes.AccountNotFound));
        }
        return true;
    }

    /** Asks the server to send the verification e-mail again. */
    private boolean verifyUser(final VerifyUser.Request req) {
        if (req == null) {
            return false;
        }
        final MotoAccount account = MotoAccountManager.get(mContext).getAccount();
        try {
            if (account == null) {
                throw new AccountNotFoundException();
            }
            // The login is read before the request, so the response carries the login the e-mail
            // was asked for.
            final String login = account.getLogin();
            final VerifyUserWS.Request wsReq = new VerifyUserWS.Request(account.getUserId(),
                    account.getCachedMotoAuthToken());
            if (!wsReq.isValid()) {
                reply(req.createResponse(ErrorCodes.InvalidParamsError));
                return true;
            }
            mWebService.initiateWebRequest(wsReq, new MMApiWebService.WSRequestCallback() {
                @Override
                public boolean handleResponse(MMApiWSResponse response) {
                    // The server's error goes to the client unchanged; a verification request
                    // updates no local state.
                    reply(req.createResponse(((VerifyUserWS.Response) response).getProcessedError(), login));
                    return true;
                }
            });
        } catch (AccountNotFoundException e) {
            reply(req.createResponse(ErrorCodes.AccountNotFound));
        }
        return true;
    }

    private boolean resetPassword(final ResetPassword.Request req) {
        if (req == null) {
            return false;
        }
        // No local account is needed, because the login comes from the request itself.
        final ResetPasswordWS.Request wsReq = new ResetPasswordWS.Request(req.getLogin());
        if (!wsReq.isValid()) {
            reply(req.createResponse(ErrorCodes.InvalidParamsError));
            return true;
        }
        mWebService.initiateWebRequest(wsReq, new MMApiWebService.WSRequestCallback() {
            @Override
            public boolean handleResponse(MMApiWSResponse response) {
                reply(req.createResponse(((ResetPasswordWS.Response) response).getProcessedError()));
                return true;
            }
        });
        return true;
    }

    /** A new password ends the old sessions; the server returns a new Moto token. */
    private boolean changePassword(final ChangePassword.Request req) {
        if (req == null) {
            return false;
        }
        final MotoAccount account = MotoAccountManager.get(mContext).getAccount();
        try {
            if (account == null) {
                throw new AccountNotFoundException();
            }
            // The login and user id come from the stored account, and the old and new passwords
            // from the request.
            final ChangePasswordWS.Request wsReq = new ChangePasswordWS.Request(account.getLogin(),
                    account.getUserId(), req.getPassword(), req.getNewPassword());
            if (!wsReq.isValid()) {
                reply(req.createResponse(ErrorCodes.InvalidParamsError));
                return true;
            }
            mWebService.initiateWebRequest(wsReq, new MMApiWebService.WSRequestCallback() {
                @Override
                public boolean handleResponse(MMApiWSResponse response) {
                    final ChangePasswordWS.Response r = (ChangePasswordWS.Response) response;
                    ErrorCodes error = r.getProcessedError();
                    if (error == ErrorCodes.None) {
                        try {
                            // Only a successful change stores the returned token; if the account
                            // is gone by then, the success turns into AccountNotFound.
                            Utils.AccountBackDoor.setMotoAuthToken(account, r.getMotoAuthToken());
                        } catch (AccountNotFoundException e) {
                            error = ErrorCodes.AccountNotFound;
                        }
                    }
                    reply(req.createResponse(error));
                    return true;
                }
            });
        } catch (AccountNotFoundException e) {
            reply(req.createResponse(ErrorCodes.AccountNotFound));
        }
        return true;
    }

    //-----------------------------------------------------------------------------------------------
    private void reply(BaseClient.Response response) {
        UserAuthClient.sendServiceResponse(mContext, response);
    }

    private void sendLegacyResponse(String action, ErrorCodes error) {
        final Intent intent = new Intent(action);
        // Legacy receivers get the numeric code from toValue, not the enum.
        intent.putExtra(KEY_LEGACY_STATUS_CODE, error.toValue());
        BSUtils.sendPrivateBroadcast(mContext, intent, PERMISSION);
    }
}
