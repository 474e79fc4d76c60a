/*
 * Turns the raw responses of the account web-service calls into small result objects, each
 * carrying an ErrorTranslator error code. Each parse overload first calls getPayload, which throws
 * ServiceException on a transport-level error or when the payload's "error" string does not map to
 * None. The overload then reads the call-specific JSON fields and cross-checks them against the
 * originating request. JSON failures become ProtocolError and a ServiceException supplies its own
 * code. Every overload logs the status and the final code before returning, so callers receive a
 * result instead of an exception for these failures.
 */
package com.motorola.ccc.sso.service;

import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.MMApiError;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.util.StringUtils;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class WSResponseParser {
    private static final String TAG = "UserAuth";

    /**
     * Names the error strings the service puts in the payload's "error" field; UNKNOWN_ERROR
     * stands for anything unmatched.
     */
    private enum UMError {
        OK,
        UM_ACCOUNT_EXISTS,
        UM_ACCOUNT_LOCKED,
        UM_ACCOUNT_DISABLED,
        UM_ACCOUNT_NOT_FOUND,
        UM_INVALID_ARGUMENTS,
        UM_INVALID_NAME,
        UM_INVALID_CREDENTIALS,
        UM_INVALID_SESSION,
        UM_ACCOUNT_UNVERIFIED,
        UM_SERVER_ERROR,
        ACCESS_DENIED,
        UNKNOWN_ERROR;

        /**
         * Matches by a case-insensitive linear scan over the constant names, so
         * "um_account_locked" yields UM_ACCOUNT_LOCKED. Null, empty or unrecognised input yields
         * UNKNOWN_ERROR, never null.
         */
        public static UMError fromString(String name) {
            if (!TextUtils.isEmpty(name)) {
                for (UMError value : values()) {
                    if (value.toString().equalsIgnoreCase(name)) {
                        return value;
                    }
                }
            }
            return UNKNOWN_ERROR;
        }
    }

    /**
     * Base result. The error field stays null until a parse overload assigns it, and every result
     * an overload returns has it set, whether on success or in a catch block.
     */
    protected static class ResponseData {
        public ErrorTranslator.ErrorCodes error;

        protected ResponseData() {
        }
    }

    protected static class SessionData extends ResponseData {
        public String motoAuthToken;
        public String userId;

        protected SessionData() {
            super();
        }
    }

    /**
     * Session fields plus the user's login, name and verification status, filled by the login and
     * create-user parsers.
     */
    protected static class SessionExtendedData extends SessionData {
        public String login;
        public String userName;
        public MotoAccount.VerificationStatus verificationStatus;

        protected SessionExtendedData() {
            super();
        }
    }

    /**
     * User profile with no auth token, filled from the user-info response.
     */
    protected static class UserData extends ResponseData {
        public String login;
        public String userId;
        public String userName;
        public MotoAccount.VerificationStatus verificationStatus;

        protected UserData() {
            super();
        }
    }

    private WSResponseParser() {
    }

    /**
     * UM_INVALID_CREDENTIALS and ACCESS_DENIED both become InvalidCredsError. Only UNKNOWN_ERROR
     * reaches the default branch, so any unrecognised or missing-text string logs a warning and
     * becomes ProtocolError.
     */
    private static ErrorTranslator.ErrorCodes parseUMError(String errorStr) {
        switch (UMError.fromString(errorStr)) {
            case OK:
                return ErrorTranslator.ErrorCodes.None;
            case UM_ACCOUNT_EXISTS:
                return ErrorTranslator.ErrorCodes.AlreadyExists;
            case UM_ACCOUNT_LOCKED:
                return ErrorTranslator.ErrorCodes.AccountLockedError;
            case UM_ACCOUNT_DISABLED:
                return ErrorTranslator.ErrorCodes.AccountDisabledError;
            case UM_ACCOUNT_NOT_FOUND:
                return ErrorTranslator.ErrorCodes.AccountNotFound;
            case UM_INVALID_ARGUMENTS:
                return ErrorTranslator.ErrorCodes.InvalidParamsError;
            case UM_INVALID_NAME:
                return ErrorTranslator.ErrorCodes.InvalidNameFormatError;
            case UM_INVALID_CREDENTIALS:
            case ACCESS_DENIED:
                return ErrorTranslator.ErrorCodes.InvalidCredsError;
            case UM_INVALID_SESSION:
                return ErrorTranslator.ErrorCodes.InvalidTokenError;
            case UM_ACCOUNT_UNVERIFIED:
                return ErrorTranslator.ErrorCodes.AccountUnverifiedError;
            case UM_SERVER_ERROR:
                return ErrorTranslator.ErrorCodes.InternalServerError;
            default:
                Log.w(TAG, "unknown error: " + errorStr);
                return ErrorTranslator.ErrorCodes.ProtocolError;
        }
    }

    /**
     * Returns the parsed JSON body only when both the response's own error and the payload's
     * "error" field mean success; otherwise it throws ServiceException carrying the code to
     * report. A body that is not a JSON object, or one with no "error" key, throws JSONException,
     * which callers turn into ProtocolError.
     */
    private static JSONObject getPayload(BaseWS.Response response) throws ServiceException, JSONException {
        String payloadStr = response.getMessage();
        if (Log.isLoggable(response.logTag(), Log.DEBUG)) {
            Log.d(response.logTag(), "Response: " + payloadStr);
        }
        // The response's own error is checked first, so the body of a failed response is never
        // parsed as JSON.
        ErrorTranslator.ErrorCodes error = response.getError();
        if (error != ErrorTranslator.ErrorCodes.None) {
            // A forbidden response caused by an invalid session is reported as an invalid token
            if (response.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                switch (MMApiError.ErrorType.fromName(response.getErrorMsg())) {
                    case INVALID_SESSION:
                        error = ErrorTranslator.ErrorCodes.InvalidTokenError;
                        break;
                    default:
                        break;
                }
            }
            throw new ServiceException("response has error", error);
        }
        JSONObject payload = new JSONObject(payloadStr);
        // Example: {"error":"OK"} maps to None and the payload is returned, while
        // {"error":"UM_ACCOUNT_LOCKED"} throws with AccountLockedError.
        ErrorTranslator.ErrorCodes umError = parseUMError(payload.getString("error"));
        if (umError == ErrorTranslator.ErrorCodes.None) {
            return payload;
        }
        throw new ServiceException("response has error", umError);
    }

    /**
     * In the login response, userId and authToken sit inside "session", and login, userName and
     * verificationStatus sit in the nested userInfo and profile objects.
     */
    public static SessionExtendedData parse(LoginUserWS.Response response) {
        SessionExtendedData result = new SessionExtendedData();
        try {
            JSONObject root = getPayload(response);
            JSONObject session = root.getJSONObject("session");
            result.userId = session.getString("userId");
            result.motoAuthToken = session.getString("authToken");
            JSONObject userInfo = session.getJSONObject("userInfo");
            result.login = userInfo.getString("login");
            JSONObject profile = userInfo.getJSONObject("profile");
            result.userName = profile.getString("userName");
            result.verificationStatus = MotoAccount.VerificationStatus.fromString(profile.getString("verificationStatus"));
            // Casts back to the originating request to compare logins. The returned login must
            // equal the one sent, ignoring case, or the result is ProtocolError; an empty userId,
            // token or login fails the same way.
            String login = ((LoginUserWS.Request) response.getRequest()).getLogin();
            if (TextUtils.isEmpty(result.userId) || TextUtils.isEmpty(result.motoAuthToken) || TextUtils.isEmpty(result.login) || !StringUtils.equalsIgnoreCase(result.login, login)) {
                throw new ServiceException("unexpected params", ErrorTranslator.ErrorCodes.ProtocolError);
            }
            result.error = ErrorTranslator.ErrorCodes.None;
        } catch (JSONException e) {
            Log.e(response.logTag(), "Response: failed to parse: " + e);
            result.error = ErrorTranslator.ErrorCodes.ProtocolError;
        } catch (ServiceException e) {
            result.error = e.getError();
        }
        // Logs at info level on every path, after the error has been set by the success path or by
        // either catch block.
        Log.i(response.logTag(), "Response: statusCode=" + response.getStatusCode() + ", errorCode=" + result.error.toLogString());
        return result;
    }

    /**
     * Unlike login, this response keeps login, userName and verificationStatus at the top level of
     * the payload, with only userId and authToken inside "session".
     */
    public static SessionExtendedData parse(CreateUserWS.Response response) {
        SessionExtendedData result = new SessionExtendedData();
        try {
            JSONObject root = getPayload(response);
            JSONObject session = root.getJSONObject("session");
            result.userId = session.getString("userId");
            result.motoAuthToken = session.getString("authToken");
            result.login = root.getString("login");
            result.userName = root.getString("userName");
            result.verificationStatus = MotoAccount.VerificationStatus.fromString(root.getString("verificationStatus"));
            String login = ((CreateUserWS.Request) response.getRequest()).getLogin();
            if (TextUtils.isEmpty(result.userId) || TextUtils.isEmpty(result.motoAuthToken) || TextUtils.isEmpty(result.login) || !StringUtils.equalsIgnoreCase(result.login, login)) {
                throw new ServiceException("unexpected params", ErrorTranslator.ErrorCodes.ProtocolError);
            }
            result.error = ErrorTranslator.ErrorCodes.None;
        } catch (JSONException e) {
            Log.e(response.logTag(), "Response: failed to parse: " + e);
            result.error = ErrorTranslator.ErrorCodes.ProtocolError;
        } catch (ServiceException e) {
            result.error = e.getError();
        }
        Log.i(response.logTag(), "Response: statusCode=" + response.getStatusCode() + ", errorCode=" + result.error.toLogString());
        return result;
    }

    /**
     * The unlink response carries nothing beyond its status, so only getPayload's checks decide
     * the result.
     */
    public static ResponseData parse(UnlinkUserWS.Response response) {
        ResponseData result = new ResponseData();
        try {
            getPayload(response);
            result.error = ErrorTranslator.ErrorCodes.None;
        } catch (JSONException e) {
            Log.e(response.logTag(), "Response: failed to parse: " + e);
            result.error = ErrorTranslator.ErrorCodes.ProtocolError;
        } catch (ServiceException e) {
            result.error = e.getError();
        }
        Log.i(response.logTag(), "Response: statusCode=" + response.getStatusCode() + ", errorCode=" + result.error.toLogString());
        return result;
    }

    /**
     * Succeeds only when the session's userId equals the id the request asked about, compared
     * case-sensitively. For example, a request for "u7" answered with "u8" yields ProtocolError.
     */
    public static UserData parse(GetUserInfoWS.Response response) {
        UserData result = new UserData();
        try {
            JSONObject root = getPayload(response);
            result.userId = root.getJSONObject("session").getString("userId");
            result.login = root.getString("login");
            result.userName = root.getString("userName");
            result.verificationStatus = MotoAccount.VerificationStatus.fromString(root.getString("verificationStatus"));
            String userId = ((GetUserInfoWS.Request) response.getRequest()).getUserId();
            if (TextUtils.equals(result.userId, userId)) {
                result.error = ErrorTranslator.ErrorCodes.None;
            } else {
                throw new ServiceException("unexpected params", ErrorTranslator.ErrorCodes.ProtocolError);
            }
        } catch (JSONException e) {
            Log.e(response.logTag(), "Response: failed to parse: " + e);
            result.error = ErrorTranslator.ErrorCodes.ProtocolError;
        } catch (ServiceException e) {
            result.error = e.getError();
        }
        Log.i(response.logTag(), "Response: statusCode=" + response.getStatusCode() + ", errorCode=" + result.error.toLogString());
        return result;
    }

    /**
     * The verify response uses the same status-only handling as unlink.
     */
    public static ResponseData parse(VerifyUserWS.Response response) {
        ResponseData result = new ResponseData();
        try {
            getPayload(response);
            result.error = ErrorTranslator.ErrorCodes.None;
        } catch (JSONException e) {
            Log.e(response.logTag(), "Response: failed to parse: " + e);
            result.error = ErrorTranslator.ErrorCodes.ProtocolError;
        } catch (ServiceException e) {
            result.error = e.getError();
        }
        Log.i(response.logTag(), "Response: statusCode=" + response.getStatusCode() + ", errorCode=" + result.error.toLogString());
        return result;
    }

    /**
     * The reset-password response is likewise judged only by getPayload's status and "error"
     * checks.
     */
    public static ResponseData parse(ResetPasswordWS.Response response) {
        ResponseData result = new ResponseData();
        try {
            getPayload(response);
            result.error = ErrorTranslator.ErrorCodes.None;
        } catch (JSONException e) {
            Log.e(response.logTag(), "Response: failed to parse: " + e);
            result.error = ErrorTranslator.ErrorCodes.ProtocolError;
        } catch (ServiceException e) {
            result.error = e.getError();
        }
        Log.i(response.logTag(), "Response: statusCode=" + response.getStatusCode() + ", errorCode=" + result.error.toLogString());
        return result;
    }

    /**
     * Password change returns a new session. Its userId must match the request's and its token
     * must be non-empty; login and profile fields are not read.
     */
    public static SessionData parse(ChangePasswordWS.Response response) {
        SessionData result = new SessionData();
        try {
            JSONObject session = getPayload(response).getJSONObject("session");
            result.userId = session.getString("userId");
            result.motoAuthToken = session.getString("authToken");
            String userId = ((ChangePasswordWS.Request) response.getRequest()).getUserId();
            if (!TextUtils.equals(result.userId, userId) || TextUtils.isEmpty(result.motoAuthToken)) {
                throw new ServiceException("unexpected params", ErrorTranslator.ErrorCodes.ProtocolError);
            }
            result.error = ErrorTranslator.ErrorCodes.None;
        } catch (JSONException e) {
            Log.e(response.logTag(), "Response: failed to parse: " + e);
            result.error = ErrorTranslator.ErrorCodes.ProtocolError;
        } catch (ServiceException e) {
            result.error = e.getError();
        }
        Log.i(response.logTag(), "Response: statusCode=" + response.getStatusCode() + ", errorCode=" + result.error.toLogString());
        return result;
    }
}
